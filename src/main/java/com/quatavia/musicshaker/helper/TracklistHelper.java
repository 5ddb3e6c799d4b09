/*
 * Keeps the application's single in-memory tracklist, a list of Track objects created on first use
 * and filled at construction from the MediaStore playlist whose id is kept in preferences. Tracks
 * come in from MediaStore cursors or one at a time, either at a given index or at a random index
 * after the player's current position. With the duplicate flag set, a track equal to one already
 * listed is moved rather than added again. Other methods reorder the list by several keys, remove
 * tracks or delete their files, and write the list back to a MediaStore playlist by name.
 * Clearing, replacing and deleting tracks notify the player and screens through broadcasts.
 */
package com.quatavia.musicshaker.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.quatavia.musicshaker.R;
import com.quatavia.musicshaker.SensorMusicPlayer;
import com.quatavia.musicshaker.dialog.ConfirmationAlert;
import com.quatavia.musicshaker.fragment.LibraryFragment;
import com.quatavia.musicshaker.intent.MyIntentAction;
import com.quatavia.musicshaker.intent.MyIntents;
import com.quatavia.musicshaker.service.MusicPlayerService;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Locale;

//TODO the tracklist should implement an interface for basic operations on individual tracks or tracklist as a whole
public class TracklistHelper {
	private static TracklistHelper _instance = null;
	/**
	 * Positions here are the indexes the player's tracklist cursor position refers to; the whole
	 * list is replaced when restored from a playlist and is handed out by reference through
	 * getTrackList.
	 */
	private ArrayList<Track> trackList;
	private Context mContext;
	private SensorMusicPlayer smp;
	private SharedPreferences prefs;
	private MediastoreHelper mediastoreHelper;
	
	/**
	 * Guards only creation of the singleton; reads and edits of the list take no lock.
	 */
	final static Object sLock = new Object();
	
	/**
	 * The first call fixes the context for the life of the process, and it keeps the application
	 * context rather than the caller's, so a passed activity is not retained.
	 */
	public static TracklistHelper getInstance(Context c) {
		synchronized (sLock) {
	        if (_instance == null) {
	            _instance = new TracklistHelper(c.getApplicationContext());
	        }

	        return _instance;
		}
	}

	/**
	 * The application context must be the SensorMusicPlayer application or the cast throws;
	 * mediastoreHelper has to be set before the restore call, which reads through it, so the list
	 * exists as soon as the constructor returns.
	 */
	private TracklistHelper(Context c) {
		mContext = c;
		smp = (SensorMusicPlayer) c.getApplicationContext();
		prefs = smp.getPrefs();
		mediastoreHelper = MediastoreHelper.getInstance(c);
		restoreTrackListListFromPlaylist(PrefsHelper.getTracklistPlaylistId(smp));
	}
	
	/**
	 * Appends the cursor's rows (or scatters them when rdmInsert is set) and returns the cursor's
	 * row count, not the number of entries that were actually new.
	 */
	public int addToTrackList(Cursor c, boolean rdmInsert, boolean avoidDuplicates, boolean justAdd) {
		return addToTrackListAt(c, trackList.size(), rdmInsert, avoidDuplicates, justAdd);
	}

	public int addToTrackListAt(Cursor c, int pos, boolean rdmInsert, boolean avoidDuplicates, boolean justAdd) {
		// -1 and any index past the end both mean append; for example, with 4 tracks pos 9 becomes
		// 4.
		if(pos > trackList.size() || pos == -1)
			pos = trackList.size();
		if(rdmInsert)
		{
			addToTrackListRandomlyAfterPos(c, pos, avoidDuplicates, justAdd);
			// Random insertion does not keep the cursor's order; the count is reported the same
			// way as in the ordered branch.
			return c.getCount();
		}
		else
		{
			if(c != null) {
			    // Worked case: rows A, B, C inserted at pos 2 go in as C at 2, then B at 2 pushing
			    // C to 3, then A at 2, ending A, B, C from index 2. An empty cursor never enters
			    // the loop.
			    c.moveToLast();
			    while(!c.isBeforeFirst())
			    {
			    	// The last argument to getTrack is false here, while justAdd goes to the
			    	// insert below as its dup flag, so with justAdd set a track equal to one
			    	// already listed is moved to pos instead of added twice.
			    	Track t = Track.getTrack(c.getString(MediastoreHelper.DATA_COL_INDEX), 
			    			c.getString(MediastoreHelper.ARTIST_COL_INDEX),
							c.getString(MediastoreHelper.TITLE_COL_INDEX),
							c.getInt(MediastoreHelper.AUDIO_ID_COL_INDEX),
							c.getString(MediastoreHelper.ARTIST_ID_COL_INDEX),
							c.getInt(MediastoreHelper.ALBUM_ID_COL_INDEX),
							c.getInt(MediastoreHelper.TRACKNUM_COL_INDEX),
							c.getInt(MediastoreHelper.DATE_ADDED_COL_INDEX),
							avoidDuplicates, false);

					//iterating backwards and inserting each track at the same position keeps the cursor order
					addToTrackListAt(t, pos, justAdd);
			    	
				    c.moveToPrevious();
			    }
				//return the number of added track (e.g. for adding to favorites)
				return c.getCount();
			}
			return 0;
		}
	}
	
	private void addToTrackListEnd(Track currentTrack, boolean dup) {
		addToTrackListAt(currentTrack,trackList.size(),dup);
	}

	/**
	 * rdmInsert places the track somewhere after the player's current position; otherwise it goes
	 * to the end.
	 */
	public void addToTrackList(Track track, boolean rdmInsert, boolean dup) {
		if(rdmInsert)
			addToTrackListRandomlyAfterCurrentPos(track, dup);
		else
			addToTrackListEnd(track, dup);			
	}
	
	/**
	 * With dup set, a track equal (by equals) to one already listed is moved instead of inserted.
	 * Because moveSongTo removes it first, pos is then read against the shorter list: in [A, B,
	 * C], adding A at 3 removes A to give [B, C], index 3 is out of range there, so moveSongTo
	 * appends and the result is [B, C, A].
	 */
	public void addToTrackListAt(Track track, int pos, boolean dup) {
		if(pos > trackList.size() || pos == -1)
			pos = trackList.size();
		if(!dup) {
			trackList.add(pos,track);
		} else {
			int existingPos = trackList.indexOf(track);
			if(existingPos >= 0) {
				moveSongTo(existingPos,pos);
			} else {
				trackList.add(pos,track);
			}
		}
	}

	public void addToTrackListRandomlyAfterCurrentPos(Cursor c, boolean avoidDuplicates, boolean justAdd) {
		addToTrackListRandomlyAfterPos(c,smp.getCurrentTracklistCursorPos(),avoidDuplicates,justAdd);
	}

	public void addToTrackListRandomlyAfterCurrentPos(Track track, boolean dup) {
		addToTrackListRandomlyAfterPos(track,smp.getCurrentTracklistCursorPos(),dup);
	}

	/**
	 * Reads rows first to last and places each one independently, so the cursor's order is not
	 * kept; justAdd goes both to getTrack and, as dup, to the insert.
	 */
	private void addToTrackListRandomlyAfterPos(Cursor c, int pos, boolean avoidDuplicates, boolean justAdd) {
		if(c != null) {
		    c.moveToFirst();
		    while(!c.isAfterLast())
		    {
		    	Track currentTrack = Track.getTrack(
		    			c.getString(MediastoreHelper.DATA_COL_INDEX),
		    			c.getString(MediastoreHelper.ARTIST_COL_INDEX),
						c.getString(MediastoreHelper.TITLE_COL_INDEX),
						c.getInt(MediastoreHelper.AUDIO_ID_COL_INDEX),
						c.getString(MediastoreHelper.ARTIST_ID_COL_INDEX),
						c.getInt(MediastoreHelper.ALBUM_ID_COL_INDEX),
						c.getInt(MediastoreHelper.TRACKNUM_COL_INDEX),
						c.getInt(MediastoreHelper.DATE_ADDED_COL_INDEX),
						avoidDuplicates, justAdd);

		    	addToTrackListRandomlyAfterPos(currentTrack,pos,justAdd);
			    c.moveToNext();
		    }
		}
	}
	
	/**
	 * Picks an index from afterPos + 1 to size - 1, so the track lands after the current one but
	 * never after the present last track. Example: size 5 and afterPos 1 give 3 slots,
	 * floor(random * 3) is 0 to 2, plus 2 gives 2 to 4. When afterPos is the last index or beyond,
	 * the result is at least size and addToTrackListAt turns it into an append; with afterPos -1
	 * the whole list is eligible.
	 */
	private void addToTrackListRandomlyAfterPos(Track track, int afterPos, boolean dup) {
		//how many places can the new track goes
		int numberOfPosToBrowse = trackList.size() - (afterPos + 1);
		//select a random one
		int rdmPos = (int) Math.floor(Math.random()*numberOfPosToBrowse);
		//adding one to the random position retrieved above
		rdmPos += afterPos + 1;
		//add it at the right index now
		addToTrackListAt(track,rdmPos,dup);
	}
	
	/**
	 * Empties the list and Track's shared map together and resets the player's position, then
	 * tells listeners the tracklist was cleared; playback is stopped only on request.
	 */
	public void clearAll(boolean stopPlayback) {
		trackList.clear();
		Track.clearMap();
		smp.resetTracklistCursorPos();
		mContext.sendBroadcast(new Intent(MyIntentAction.IS_PLAYLIST_CLEARED));
		if(stopPlayback)
			mContext.sendBroadcast(new Intent(MusicPlayerService.DO_PLAYBACK_STOP));
	}
	
	public void clearAndPlay(Cursor tracks, Activity mActivity, ToastHelper toastHelper) {
		//first clear playlist, because a new query has been made
		if(tracks != null)
		{
			boolean avoidDuplicate;
			// Random insertion is used when the ordering preference equals 5; otherwise rows are
			// appended in cursor order.
			boolean rndInsert = PrefsHelper.getOrderingSpinnerPos(prefs) == 5;
			clearAll(true);
			SharedPreferences.Editor editor = prefs.edit();
			editor.commit();
			avoidDuplicate = PrefsHelper.isTracklistAvoidingDuplicates(mActivity);
			// The list is empty after clearAll, so the rows start at index 0; the toast shows the
			// cursor's row count.
			int currPlaylistSize = addToTrackList(tracks, rndInsert, avoidDuplicate, false);
			toastHelper.toastAddedTrack(currPlaylistSize);
			// Stop and then play/pause are broadcast only after the list is filled, so the play
			// request comes when the new tracks are already in place.
			mActivity.sendBroadcast(new Intent(MusicPlayerService.DO_PLAYBACK_STOP));
			mActivity.sendBroadcast(new Intent("do_play_pause_track"));
		}
	}

	/**
	 * Records which MediaStore playlist the new tracklist came from, then clears and plays. A
	 * locked playlist is stored as -1, and getCurrentPlaylistName maps negative ids to the
	 * application's own playlist name, so saveCurrentTracklist later writes there instead of into
	 * the locked playlist. The preference edit is committed before the list is rebuilt.
	 */
	public void clearAndPlay(Cursor tracks, Activity mActivity, ToastHelper toastHelper, int playlistID) {
		if(!PrefsHelper.isPlaylistLocked(prefs, playlistID))
			PrefsHelper.setTracklistPlaylistId(smp, playlistID);
		else
			//locked playlists are not overwritten, so no playlistid
			PrefsHelper.setTracklistPlaylistId(smp, -1);
			
		smp.getPrefEditor().commit();
		clearAndPlay(tracks,mActivity,toastHelper);
	}

	public void clearPlaylistWithConfirmation(final Activity activity) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
		// The dialog can't be dismissed by back or outside taps; only Yes clears the list, stops
		// playback and opens the library artist view.
		alertBuilder.setMessage(R.string.clear_tracklist)
		.setCancelable(false)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
				clearAll(true);
				MyIntents.displayLibraryArtist(smp,null);
		    }
		})
		.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		    	dialog.cancel();
		    }
		});
		AlertDialog alert = alertBuilder.create();
		// A failure to show the dialog is only printed; nothing is cleared in that case.
		try{alert.show();} catch(Exception e) {e.printStackTrace();}
	}

	public void deletePlaylist(int playlistId) {
		ContentResolver resolver = mContext.getContentResolver();
		Uri uri = MediaStore.Audio.Playlists.getContentUri("external");
		// Deletes only the playlist row on the external volume, matched by id; the in-memory
		// tracklist and the stored tracklist id are not changed.
		resolver.delete(uri, "_id==" + playlistId, null);
	}
	
	public int getCount() {
		return trackList.size();
	}
	
	public String getCurrentPlaylistName() {
		int playlistId = PrefsHelper.getTracklistPlaylistId(smp);
		//super playlist /songs tab: can have tracks from anywhere. no use to get real specific name here
		if(playlistId < 0)
			return getSMPPlaylistName();
		else
			return mediastoreHelper.nameForPlaylistId(mContext,playlistId);
	}
	
	public String getSMPPlaylistName() {
		return mContext.getResources().getText(R.string.current_playlist_name).toString();
	}
	
	/**
	 * Any failure, such as an index out of range, yields null instead of an exception.
	 */
	public Track getTrackAt(int pos) {
		Track res = null;
		try {
			res = trackList.get(pos);
		}
		catch(Exception e) {
			
		}
		return res;
	}
	
	/**
	 * destPos counts positions in the list after the track is taken out: moving 0 to 2 in [A, B,
	 * C, D] gives [B, C, A, D]. An invalid origPos leaves the list untouched; an invalid destPos
	 * appends the track.
	 */
	public void moveSongTo(int origPos, int destPos) {
		Track track;
		try {
			track = trackList.remove(origPos);
		} catch(Exception e) {return;}
		try {
			trackList.add(destPos, track);
		} catch(Exception e) {trackList.add(track);}
	}

	public void refreshPlaylistAndShuffleAfterPos(int position) {
		// Clamps to 0..size; for example, position 7 on 5 tracks becomes 5, an empty range that
		// shuffle leaves alone.
		final int pos = Math.min(Math.max(0, position),trackList.size());
		if(trackList.size() > 0) {
			// subList is a view, so shuffling it reorders trackList in place from pos on while
			// tracks before pos keep their places.
			List<Track> partToShuffle = trackList.subList(pos,trackList.size());
			try {
				Collections.shuffle(partToShuffle);
			} catch(ConcurrentModificationException e) {
				try {
					Thread.sleep(200);
					refreshPlaylistAndShuffleAfterPos(pos);
				} catch(InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}

	}

	/**
	 * Ends in artist, then album id, then track number order through orderByTrackNumber.
	 * Comparator failures, such as a null artist, count as equal, and any exception from the sort
	 * is dropped, leaving the list as the sort left it.
	 */
	public void orderByArtist() 
	{
		if(trackList.size() > 0) 
		{
			try {
				Collections.sort(trackList, new Comparator<Track>(){
			        @Override
			        public int compare(Track t1, Track t2) { 
			        	int i = 0;
			        	try {
			        		i = t1.getArtist().compareToIgnoreCase(t2.getArtist());
		        		}
			        	catch(Exception e) {					
		        		}
			        	return i;
			        }
			    });
			} catch(Exception e) {

			}
			orderByTrackNumber();
		}
	}

	/**
	 * Same ordering as orderByArtist but only over the last count tracks, leaving earlier ones in
	 * place; count must be between 0 and the list size.
	 */
	public void orderByArtist(int count) 
	{
		if(trackList.size() > 0) 
		{
			trackList.subList(trackList.size()-count,trackList.size());
			try {
				Collections.sort(trackList.subList(trackList.size()-count, trackList.size()), new Comparator<Track>(){
			        @Override
			        public int compare(Track t1, Track t2) { 
			        	int i = 0;
			        	try {
			        		i = t1.getArtist().compareToIgnoreCase(t2.getArtist());
		        		}
			        	catch(Exception e) {					
		        		}
			        	return i;
			        }
			    });
			} catch(Exception e) {

			}
			orderByTrackNumber(count);
		}
	}

	//only to be called from orderByArtist
	private void orderByTrackNumber() {
		if(trackList.size() > 0) {
			try {
				Collections.sort(trackList, new Comparator<Track>() {
			        @Override
			        public int compare(Track t1, Track t2) { 
			        	try {
			        		// artist, then album, then track number: a full order, so each album is grouped
			        		int res = t1.getArtist().compareToIgnoreCase(t2.getArtist());
			        		// Album ids are compared by subtraction, so within one artist albums
			        		// sort by ascending id, not by name.
			        		if(res == 0)
			        			res = t1.getAlbumId() - t2.getAlbumId();
			        		return res != 0 ? res : t1.getTrackNumber()-t2.getTrackNumber();
		        		}
			        	catch(Exception e) {		
		        		}
			        	return 0;
			        }
			    });
			} catch(Exception e) {
				
			}
		}
	}
	
	public void orderByDateAdded() 
	{
		if(trackList.size() > 0) 
		{
			try {
				Collections.sort(trackList, new Comparator<Track>(){
			        @Override
			        public int compare(Track t1, Track t2) { 
			        	// Worked cases: d1 0 with any d2 returns -1; d1 100 with d2 0 returns 1;
			        	// 50 and 100 give -50. Dated tracks thus sort oldest first after the
			        	// undated ones.
			        	int i = 1;
			        	int d1 = t1.getDateAdded();
			        	int d2 = t2.getDateAdded();
		        		//dates empty or zero: files without date go first
		        		if(d1 < 1) {
		        			i = -1;
		        		// both dates valid
		        		} else if(d2 >= 1) {
			        		i = d1-d2;
			        	}
			        	return i;
			        }
			    });
			} catch(Exception e) {

			}
		}
	}
	
	//only to be called from orderByArtist
	private void orderByTrackNumber(int count) {
		if(trackList.size() > 0) {
			List<Track> trackListTemp = trackList.subList(trackList.size()-count,trackList.size());
			try {
				Collections.sort(trackListTemp, new Comparator<Track>() {
			        @Override
			        public int compare(Track t1, Track t2) { 
			        	try {
			        		// artist, then album, then track number: a full order, so each album is grouped
			        		int res = t1.getArtist().compareToIgnoreCase(t2.getArtist());
			        		if(res == 0)
			        			res = t1.getAlbumId() - t2.getAlbumId();
			        		return res != 0 ? res : t1.getTrackNumber()-t2.getTrackNumber();
		        		}
			        	catch(Exception e) {					
		        		}
			        	return 0;
			        }
			    });
			} catch(Exception e) {
				
			}
		}
	}

	/**
	 * Compares whole paths case-insensitively; unlike the artist and date sorts there is no try
	 * here, so an exception from a comparison reaches the caller.
	 */
	public void orderByFolder() {
		if(trackList.size() > 0) {
			Collections.sort(trackList, new Comparator<Track>() {
		        @Override
		        public int compare(Track t1, Track t2) { 

		        	return t1.getPath().compareToIgnoreCase(t2.getPath());
		        }
		    });
		}
	}

	/**
	 * Sorts by file name alone, so equal names from different folders end up adjacent with their
	 * earlier order kept, since Collections.sort is stable.
	 */
	public void orderByFilename() {
		if(trackList.size() > 0) {
			Collections.sort(trackList, new Comparator<Track>() {
		        @Override
		        public int compare(Track t1, Track t2) { 
		        	return t1.getFilename().compareToIgnoreCase(t2.getFilename());
		        }
		    });
		}
	}

	/**
	 * Case-insensitive title order; like the path and file name sorts it has no exception guard.
	 */
	public void orderByTitle() {
		if(trackList.size() > 0) {
			Collections.sort(trackList, new Comparator<Track>() {
		        @Override
		        public int compare(Track t1, Track t2) { 
		        	return t1.getTitle().compareToIgnoreCase(t2.getTitle());
		        }
		    });
		}
	}
	
	/**
	 * An invalid index prints a stack trace and returns null. The player's cursor position is not
	 * adjusted here; removeTrackFromSD does that itself.
	 */
	public Track removeTrackAt(int pos) {
		Track res = null;
		try {
			res = trackList.remove(pos);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public void removeTrackFromSD(final int pos, FragmentManager fm, final Context ctxt, final boolean isCurrent) {
		// The deletion runs later inside the confirmation dialog's runnable, so pos and isCurrent
		// are the values captured at the time of the request.
		Runnable runnable = new Runnable() {
			public void run() {
				int oldPlaylistCursorPos = smp.getCurrentTracklistCursorPos();
				// Shifts the player's position down when an earlier track is removed so it still
				// points at the same track: cursor 4 with track 2 removed becomes 3.
				if(pos < oldPlaylistCursorPos)
					smp.setCurrentTracklistCursorPos(oldPlaylistCursorPos-1);
				if(isCurrent)
					ctxt.sendBroadcast(new Intent(MusicPlayerService.DO_PLAYBACK_STOP));
				// The track is taken out of the list first, then its file is deleted, its
				// MediaStore row is matched by path and removed, and listeners are told the song
				// list changed.
				Track removedTrack = removeTrackAt(pos);
				File file = new File(removedTrack.getPath());
				file.delete();
				ctxt.getContentResolver().delete(MediaStore.Audio.Media.getContentUriForPath(removedTrack.getPath()),
						MediaStore.MediaColumns.DATA + "=?",new String[] {removedTrack.getPath()});
				ctxt.sendBroadcast(new Intent("songlist changed"));
			}
		};

        //deletion should occur upon positive confirmation
        ConfirmationAlert.newInstance(R.string.warning_title,R.string.file_delete_warning_msg,R.string.yes,R.string.no,null,runnable).show(fm,"tag");
	}

	//return the name of the playlist restored
	private String restoreTrackListListFromPlaylist(int playlistId) {
		//a "null" playlistId as a special meaning : restore playlist from currentplaylist name
		if(playlistId == -1) {
			// -1 is first resolved to the application's own playlist by name; if that playlist
			// exists it is restored and its name returned.
			String name;
			name = getSMPPlaylistName();
			int smpPlaylistId = mediastoreHelper.idForPlayList(mContext,name);
			if(smpPlaylistId != -1) {
				restoreTrackListListFromPlaylist(smpPlaylistId);
				return name;
			}
		}
		// Any other negative id, or -1 whose named playlist doesn't exist, leaves an empty list.
		if(playlistId >= 0) {
			Cursor c = mediastoreHelper.getTracksFromPlaylist(mContext,playlistId);
			trackList = mediastoreHelper.getTrackListFromCursor(c);
		} else {
			trackList = new ArrayList<Track>();
		}
		return mediastoreHelper.nameForPlaylistId(mContext,playlistId);
	}

	private int restoreTrackListListFromPlaylist(String playlistName) {
		// The id version decides what a missing name means: if the lookup yields -1 it falls back
		// to the application's own playlist.
		int playlistId = mediastoreHelper.idForPlayList(mContext,playlistName);
		restoreTrackListListFromPlaylist(playlistId);
		return playlistId;
	}

	/**
	 * Writes by name: a missing playlist is created, an existing one has all its members deleted
	 * first, then the tracks are bulk-inserted with their play order. Returns the playlist id, or
	 * 0 when creation or insertion fails. An empty tracklist still clears an existing playlist and
	 * returns its id.
	 */
	public int saveTracklistToPlaylist(String playlistName) {
		Log.d("","savind Tracklist as "+playlistName);
		
		ContentResolver resolver = mContext.getContentResolver();
		int playlistId = mediastoreHelper.idForPlayList(mContext,playlistName);
		Uri uri;
		
		//no existing playlist, create from scratch
		if (playlistId < 0) {
			ContentValues playlistNameValues = new ContentValues(1);
			playlistNameValues.put(MediaStore.Audio.Playlists.NAME, playlistName);
			uri = null;
			try {
				uri = resolver.insert(mediastoreHelper.getUriForPlaylists(), playlistNameValues);
			} catch(Exception e) {
				return 0;
			}
			playlistId = mediastoreHelper.idForPlayList(mContext,playlistName);
		} 
		//otherwise, delete existing items and insert the current tracklist
		else {
			uri = MediaStore.Audio.Playlists.Members.getContentUri(mediastoreHelper.getVolumeForPlaylist(),playlistId);
			//delete all items
			resolver.delete(uri, null, null);
		}
		
		if (uri == null) {
			//the playlist could not be created
			return 0;
		}
		
		// create the content values for bulk insertion
		int size = trackList.size();
		ContentValues[] values = null;
		int errorCount = 0;
		if(size > 0 && mContext != null)
		{
			values = new ContentValues[size];
			for (int k = 0; k < size; k++) {
				Track t = trackList.get(k);
				if(t != null && Integer.valueOf(t.getTrackId()) != null) {
					values[k] = new ContentValues();
					// Skipped null entries leave no gaps in play order: with tracks at 0 and 2 and
					// a null at 1, the orders written are 0 and 1.
					values[k].put(
							MediaStore.Audio.Playlists.Members.PLAY_ORDER,
							Integer.valueOf(k - errorCount));
					values[k].put(MediaStore.Audio.Playlists.Members.AUDIO_ID,
							Integer.valueOf(t.getTrackId()));
				}
				else
					errorCount++;
			}

			// bulk insert, using content provider
			if (uri == null || values == null || values.length == 0) {
				// Nothing to do
				return 0;
			}
			try {
				resolver.bulkInsert(uri, values);
			} catch(Exception e) {
				return 0;
			}
		}
		return playlistId;
	}

	public void saveCurrentTracklist() {
		Log.d("","save current tracklist");
		// The name is resolved on the calling thread, so the target matches the stored playlist id
		// at call time; the write runs on a new thread and this call returns at once.
		final String savingAs = getCurrentPlaylistName();
		new Thread(new Runnable() {
			public void run() {
				saveTracklistToPlaylist(savingAs);
			}
		}).start();
	}

	/**
	 * Returns the live list, so changes made through it show up in every method here.
	 */
	public ArrayList<Track> getTrackList() {
		return trackList;
	}

	//accepts directories and files with a supported music extension
	public static FileFilter dirsAndMusic = new FileFilter() {
		public boolean accept(File path) {
			if (!path.isDirectory()) {
				String pathName = path.getName();
				String[] formats = LibraryFragment.getSupportedFormats();
				for (int i = 0; i < formats.length; i++) {
					// Only the file name is lowercased, with a fixed locale so the result doesn't
					// depend on the device language; entries from getSupportedFormats match only
					// if they are lowercase. Directories are accepted whatever their name.
					if (pathName.toLowerCase(Locale.US).endsWith("." + formats[i])) {
						return true;
					}
				}
				return false;
			} else {
				return true;
			}
		}
	};
}
