/*
 * Defines the sort options offered for the track list, each pairing a position index with a label
 * string, an icon and a Comparator over Track. The options exist only as the five entries of
 * trackSortingList, built from private static comparators; callers fetch the comparator with
 * getComparator and sort with it.
 */
package com.quatavia.musicshaker.vo;

import com.quatavia.musicshaker.R;
import com.quatavia.musicshaker.helper.Track;

import java.util.Comparator;

public class TrackSorting {
	
	public static final int ARTIST_ORDER_INDEX=0;
	public static final int TITLE_ORDER_INDEX=1;
	public static final int FOLDER_ORDER_INDEX=2;
	public static final int DATE_ORDER_INDEX=3;
	public static final int SHUFFLE_ORDER_INDEX=4;		
	
	public final int index; // Note : should match the index in the list - should even better be an enum
	
	
	private Comparator<Track> comparator;	
	
	public final int labelResId;
	public final int drawableResId;
	
	private TrackSorting(int index, int labelResId, int drawableResId,Comparator<Track> comp){
		this.index = index;
		comparator = comp;
		
		this.labelResId = labelResId;
		this.drawableResId = drawableResId;
	}
	
	/**
	 * This public constructor leaves comparator null, so getComparator returns null for the
	 * shuffle entry built with it.
	 */
	public TrackSorting(int index, int labelResId, int drawableResId){
		this.index = index;		
		
		this.labelResId = labelResId;
		this.drawableResId = drawableResId;
	}
	
	public Comparator<Track> getComparator(){
		return comparator;
	}
	
	/**
	 * Compares by artist, then album, both ignoring case, then by ascending track number.
	 */
	private static Comparator<Track> artistComparator = new Comparator<Track>() {
		@Override
		public int compare(Track t1, Track t2) {
			
			int res = t1.artist.compareToIgnoreCase(t2.artist);
			if(res ==0){
				res = t1.album.compareToIgnoreCase(t2.album);
				if(res==0){
					res = t1.trackNumber-t2.trackNumber;
				}
			}
			return res;
		}
	};

	private static Comparator<Track> titleComparator = new Comparator<Track>() {
		@Override
		public int compare(Track t1, Track t2) {
			return t1.title.compareToIgnoreCase(t2.title);
		}		
	};

	/**
	 * Sorts by folder path ignoring case, and within one path by file name.
	 */
	private static Comparator<Track> folderComparator= new Comparator<Track>() {
		@Override
		public int compare(Track t1, Track t2) {
			int res = t1.path.compareToIgnoreCase(t2.path);
			if(res==0){
				res = t1.getFilename().compareToIgnoreCase(t2.getFilename());
			}
			return res;
		}
	};

	private static Comparator<Track> dateAddedComparator = new Comparator<Track>() {
		@Override
		public int compare(Track t1, Track t2) {
			// A track with dateAdded below 1 sorts first; two such tracks are equal.
			int res = 1;
			if(t1.dateAdded < 1)
				res = (t2.dateAdded < 1) ? 0 : -1;
			else if (t2.dateAdded < 1)
				res = 1;
			else
				try{
					// Both dates are 1 or more here, so the earlier date sorts first; 100 against
					// 250 gives -150.
					res = t1.dateAdded-t2.dateAdded;
				}catch(Exception e){}
			
			return res;
		}
	};
	
	/**
	 * Entries are listed in the order of their index constants, 0 through 4, so
	 * trackSortingList[i].index equals i.
	 */
	public static TrackSorting[] trackSortingList ={
		new TrackSorting(ARTIST_ORDER_INDEX, R.string.order_by_artist_btn_label, R.drawable.order_by_artist, artistComparator),
		new TrackSorting(TITLE_ORDER_INDEX, R.string.order_by_title_btn_label, R.drawable.order_by_title, titleComparator),
		new TrackSorting(FOLDER_ORDER_INDEX, R.string.order_by_folder_btn_label, R.drawable.order_by_folder, folderComparator),
		new TrackSorting(DATE_ORDER_INDEX, R.string.order_by_date_added, R.drawable.order_by_date, dateAddedComparator),
		new TrackSorting(SHUFFLE_ORDER_INDEX, R.string.reshuffle_btn_label, R.drawable.ic_shuffle)
	};
	
	
	
}
