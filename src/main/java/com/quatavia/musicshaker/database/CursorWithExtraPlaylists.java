/*
 * Places a fixed array of extra playlist rows ahead of the rows of a wrapped cursor and keeps its
 * own position over the combined list. Positions below extras.length read id and name from the
 * Playlist array. Later positions move the wrapped cursor to the position minus the extras count
 * and read from it. Every move method goes through moveToPosition, so it alone keeps mPos and the
 * wrapped cursor in step.
 */
package com.quatavia.musicshaker.database;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.CursorWrapper;

/**
 * Cursor decorator adding extra playlists at the beginning of the cursor
 *
 */


public class CursorWithExtraPlaylists extends CursorWrapper {
    /**
     * These are the only columns answered for extra rows; any other column makes getExtraValue
     * return null.
     */
    private static final int ID_COLUMN_INDEX = 0;
    private static final int NAME_COLUMN_INDEX = 1;

    /**
     * Combined position: -1 is before the first row and getCount() is after the last, as with a
     * plain Cursor.
     */
    private int mPos = -1;
    private final Context mContext;
    private final Playlist[] extras;


    /**
     * One extra row: an id, plus a string resource id that is resolved to a name each time the
     * name is read.
     */
    public static class Playlist {
        private final int mId;
        private final int mNameResId;

        public Playlist(int id, int nameResId) {
            mId = id;
            mNameResId = nameResId;
        }

        public int getId() {
            return mId;
        }

        public String getName(Context context) {
            return context.getResources().getString(mNameResId);
        }
    }

    public CursorWithExtraPlaylists(Cursor cursor, Context context, Playlist[] extras) {
        super(cursor);
        mContext = context;
        this.extras = extras;
    }

    @Override
    public int getCount() {
        // For example, 10 wrapped rows and 2 extras give a count of 12.
        return super.getCount() + extras.length;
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
        // Targets out of range are clamped to the before-first or after-last position and report
        // false.
        if (position >= count) {
            mPos = count;
        } else if (position < 0) {
            mPos = -1;
        } else if (position == mPos) {
            result = true;
        } else {
            // With 2 extras, position 1 stays on extras[1], while position 3 moves the wrapped
            // cursor to its row 1.
            mPos = position;
            // Wrapped rows are reached at mPos minus the number of extras.
            if (mPos >= extras.length) {
                // Only need to actually move the internal cursor when we are pointing past the
                // extras.
                // Move back by the extras since the wrapped cursor is offset by the extra rows.
                if (!super.moveToPosition(mPos - extras.length)) {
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
     * Is the cursor pointing to one of the extra playlists?
     */
    private boolean isPointingOnExtras() {
        final int size = getCount();
        // Reading while before the first row or after the last throws, as a plain cursor does.
        if (-1 == mPos || size == mPos) {
            throw new CursorIndexOutOfBoundsException(mPos, size);
        }
        // True for positions 0 through extras.length - 1, which index directly into the extras
        // array.
        return mPos <= extras.length - 1;
    }

    private Object getExtraValue(int column) {
        switch (column) {
            case ID_COLUMN_INDEX:
                return extras[mPos].getId();
            case NAME_COLUMN_INDEX:
                return extras[mPos].getName(mContext);
        }
        return null;
    }

    @Override
    public int getInt(int columnIndex) {
        // Extra rows are answered from getExtraValue, whose column 0 is the Playlist id; other
        // rows are read from the wrapped cursor.
        return isPointingOnExtras() ? (Integer) getExtraValue(columnIndex) : super.getInt(columnIndex);
    }

    @Override
    public String getString(int columnIndex) {
        return isPointingOnExtras() ? getExtraValue(columnIndex).toString() : super.getString(columnIndex);
    }
}
