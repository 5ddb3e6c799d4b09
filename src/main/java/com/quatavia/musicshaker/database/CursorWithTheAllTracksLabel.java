/*
 * Puts one added "All tracks" row ahead of a wrapped cursor's rows and keeps its own position over
 * the combined list. Position 0 is the added row, whose columns come from a fixed value and a
 * string resource. Position n reads wrapped row n - 1. All move methods route through
 * moveToPosition.
 */
package com.quatavia.musicshaker.database;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.CursorWrapper;

import com.quatavia.musicshaker.R;

/**
 * Cursor Decorator that adds an "All tracks" entry at the begining of the cursor
 *
 */

public class CursorWithTheAllTracksLabel extends CursorWrapper {
    /**
     * -1 means before the first row and getCount() means after the last.
     */
    private int mPos = -1;
    private final Context mContext;


    public CursorWithTheAllTracksLabel(Cursor cursor, Context context) {
        super(cursor);
        mContext = context;
    }

    @Override
    public int getCount() {
        // One more than the wrapped cursor, so an empty wrapped cursor still gives a count of 1.
        return super.getCount() + 1;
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
        boolean result = false;
        int count = getCount();
        // Targets past either end are clamped and return false, as with a plain cursor.
        if (position >= count) {
            mPos = count;
        } else if (position < 0) {
            mPos = -1;
        } else if (position == mPos) {
            result = true;
        } else {
            mPos = position;
            // Position 0 leaves the wrapped cursor where it is, while position 3 moves it to row
            // 2.
            if (mPos > 0) {
                // Only need to actually move the internal cursor when we are pointing past the 0
                // position.
                // Move one back since the wrapped cursor is offset by the extra row.
                if (!super.moveToPosition(mPos - 1)) {
                    return false;
                }
            }
            result = true;
        }
        return result;
    }

    @Override
    public boolean moveToNext() {
        return moveToPosition(mPos + 1);
    }

    @Override
    public boolean moveToPrevious() {
        return moveToPosition(mPos - 1);
    }

    /**
     * Is the cursor pointing to the All Tracks "Playlist"?
     */
    private boolean isPointingOnExtras() {
        final int size = getCount();
        // Reading before the first row or after the last throws instead of returning a value.
        if (-1 == mPos || size == mPos) {
            throw new CursorIndexOutOfBoundsException(mPos, size);
        }
        // Only position 0 is the added row, since -1 has already been rejected above.
        return mPos <= 0;
    }

    private String getAllTrackLabel() {
        return mContext.getResources().getString(R.string.all_tracks_item);
    }

    /**
     * Column 0 gives a fixed string and column 1 the label from resources; other columns give
     * null.
     */
    private Object get(int column) {
        switch (column) {
            case 0:
                return "xdfgg65543dfz63875h";
            case 1:
                return getAllTrackLabel();
        }
        return null;
    }

    @Override
    public int getInt(int columnIndex) {
        return isPointingOnExtras() ? (Integer) get(columnIndex) : super.getInt(columnIndex);
    }

    @Override
    public String getString(int columnIndex) {
        // On the added row the text comes from get; otherwise it comes from the wrapped cursor's
        // current row.
        return isPointingOnExtras() ? get(columnIndex).toString() : super.getString(columnIndex);
    }
}
