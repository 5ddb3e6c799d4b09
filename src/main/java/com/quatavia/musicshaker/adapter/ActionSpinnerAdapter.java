/*
 * Feeds an array of Action objects to a spinner, showing each one's labelID as text in both the
 * closed spinner and its drop-down list. Items are read straight from the array given to the
 * constructor, so position indexes that array. Closed-spinner rows also carry the Action's id as
 * their view tag.
 */
package com.quatavia.musicshaker.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quatavia.musicshaker.vo.Action;

public class ActionSpinnerAdapter extends ArrayAdapter<Action> {

	/**
	 * The constructor replaces this ten-slot array with the caller's array, so the adapter reads
	 * that array itself and has no separate copy.
	 */
	private Action[] actions = new Action[10];
	
	public ActionSpinnerAdapter(Context context, int textViewResourceId, Action[] objects) {
		super(context, textViewResourceId, objects);
		this.actions = objects;
	}
	
	@Override
	public Action getItem(int pos) {
		// Indexes the stored array directly; a position outside it throws
		// ArrayIndexOutOfBoundsException.
		return actions[pos];
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

        TextView v = (TextView)convertView;

        if (v == null) {

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            v = (TextView) inflater.inflate(android.R.layout.simple_spinner_item, null);

        }

        Action action = actions[position];

        // A null entry leaves the row unchanged, so a recycled view keeps the text and tag of
        // whatever it showed before.
        if (action != null) {

            v.setText(action.labelID);
            v.setTag(action.id);

        }

        return v;
	}
	
	@Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        TextView v = (TextView)convertView;

        if (v == null) {

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            v = (TextView) inflater.inflate(android.R.layout.simple_spinner_dropdown_item, null);

            // Converts 50 dp to pixels for this display, for example 100 px at density 2.0; it
            // runs only on fresh inflation, and recycled rows keep the height already set.
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getContext().getResources().getDisplayMetrics());
            v.setHeight(Math.round(px));
        }

        Action action = actions[position];

        if (action != null) {

            v.setText(action.labelID);

        }

        return v;
    }

}
