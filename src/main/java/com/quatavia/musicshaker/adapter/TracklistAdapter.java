/*
 * Shows each Track of the tracklist as a row with its title and artist. It marks the row at the
 * tracklist service's current position as selected. It reuses DynamicArrayAdapter's list storage
 * and change notification but inflates and binds its own row layout.
 */
package com.quatavia.musicshaker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatavia.musicshaker.R;
import com.quatavia.musicshaker.helper.Track;
import com.quatavia.musicshaker.service.TracklistService;

import java.util.ArrayList;

public class TracklistAdapter extends DynamicArrayAdapter<Track> {

	final Context mContext;
	private final TracklistService tlService;

	public TracklistAdapter(Context context, int textViewResourceId, ArrayList<Track> tracklist, TracklistService tracklistService ) {
		super(context, textViewResourceId, tracklist);
		this.mContext = context;
		this.tlService = tracklistService;
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    	View layout = convertView;
    	
        if (layout == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            layout = inflater.inflate(R.layout.tracklist_item, parent, false);

    	}
        
        try {
	        final TextView titleTv = (TextView)layout.findViewById(R.id.tracklist_item_title);
	        final TextView artistTv = (TextView)layout.findViewById(R.id.tracklist_item_artist);
	        
	        Track track = getItem(position);
	    	
	        // The highlight is set on every bind, so a recycled row loses an old selection mark
	        // when it no longer shows the current position.
	        setItemVisibilySelected(layout, position == tlService.getCurrentPos());
	        
	        titleTv.setText(track.title);
	        artistTv.setText(track.artist);
	        // Tagging the row with its Track lets code that holds only the view find the item it
	        // shows.
	        layout.setTag(track);
        }
        catch (Exception e) {
        	// Any failure while binding is printed and the row is returned as it is, possibly
        	// still showing data from its previous use.
        	e.printStackTrace();
        }

        return layout;
    }
    
    /**
     * Static so callers can move the highlight on rows already on screen without rebuilding the
     * list; INVISIBLE keeps the frame's space, so the row size does not change.
     */
    public static void setItemVisibilySelected(View item, boolean selected) {

    	if (item != null) {
	    	if (selected) {
	        	item.findViewById(R.id.tracklist_item_selected_frame).setVisibility(View.VISIBLE); 
	        }
	        else {
	        	item.findViewById(R.id.tracklist_item_selected_frame).setVisibility(View.INVISIBLE); 
	        }
    	}
    }
    
}
