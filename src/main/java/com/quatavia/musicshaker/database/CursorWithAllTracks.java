package com.quatavia.musicshaker.database;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;

import com.quatavia.musicshaker.R;

/**
 * Presents the wrapped cursor with one extra row at position 0 for the "all tracks" entry; wrapped
 * row n appears at position n + 1.
 */
public class CursorWithAllTracks extends CursorWrapper {

	/**
	 * Own position over the extended range: -1 is before the first row, getCount() is after the
	 * last.
	 */
	private int mPos = -1;
	private Context mContext;

	public CursorWithAllTracks(Cursor cursor, Context context) {
		super(cursor);
		mContext = context;
	}

	// //////////////////////////////////////////
	// Overriding CursorWrapper methods
	// //////////////////////////////////////////

	@Override
	public int getCount() {
		// one extra "all tracks" row in front of the wrapped rows
		return 1 + super.getCount();
	}

	@Override
	public int getPosition() {
		return mPos;
	}

	@Override
	public boolean moveToFirst() {
		return moveToPosition(0);
	}

	@Override
	public boolean moveToLast() {
		return moveToPosition(getCount() - 1);
	}

	@Override
	public boolean move(int offset) {
		return moveToPosition(mPos + offset);
	}

	@Override
	public boolean moveToPosition(int position) {

		// Make sure position isn't past the end of the cursor
		final int count = getCount();
		// Out-of-range moves park the position one past the end or one before the start, as the
		// framework cursor does, so getPosition stays consistent.
		if (position >= count) {
			mPos = count;
			return false;
		}

		// Make sure position isn't before the beginning of the cursor
		if (position < 0) {
			mPos = -1;
			return false;
		}

		// Check for no-op moves, and skip the rest of the work for them
		if (position == mPos) {
			return true;
		}

		mPos = position;

		// Position 0 is the extra row and has no wrapped row; position p maps to wrapped row p -
		// 1, e.g. position 3 reads wrapped row 2.
		if (mPos > 0) {
			return super.moveToPosition(mPos - 1);
		}

		return true;
	}

	@Override
	public boolean moveToNext() {
		return moveToPosition(mPos + 1);
	}

	@Override
	public boolean moveToPrevious() {
		return moveToPosition(mPos - 1);
	}

	// //////////////////////////////////////////
	// Helper methods
	// //////////////////////////////////////////

	private boolean isPointingOnExtras() {
		// Reading columns before the first or after the last row throws, matching normal cursor
		// behaviour.
		if (-1 == mPos || getCount() == mPos) {
			throw new android.database.CursorIndexOutOfBoundsException(mPos,
					getCount());
		}
		return mPos <= 0;
	}

	// //////////////////////////////////////////
	// Retrieving all tracks labels
	// //////////////////////////////////////////

	private String getAllTrackLabel() {
		return mContext.getResources().getString(R.string.all_tracks_item);
	}

	// //////////////////////////////////////////
	// Fake tracks getters
	// //////////////////////////////////////////

	private Object get(int columnIndex) {
		
		String label = null;
		
		// Only columns 0 and 1 have values on the extra row; any other column gives null.
		switch (columnIndex) {
		case 0:
			label = "xdfgg65543dfz63875h";
			break;
		case 1:
			label = getAllTrackLabel();
			break;				
		}
		return label;
	}
	
	@Override
	public int getInt(int columnIndex) {
		// The extra row holds text only: an int read there is 0, as SQLite reads a text that is
		// no number.
		return (isPointingOnExtras()) ? 0
				: super.getInt(columnIndex);
	}

	@Override
	public String getString(int columnIndex) {
		// On the extra row a column other than 0 or 1 yields null, and calling toString on it
		// throws NullPointerException.
		return (isPointingOnExtras()) ? get(columnIndex).toString()
				: super.getString(columnIndex);
	}

}
