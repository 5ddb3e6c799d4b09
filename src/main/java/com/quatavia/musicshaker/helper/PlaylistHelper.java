/*
 * Keeps one shared, ordered in-memory list of Track objects as the current tracklist, filling it
 * on first getInstance from the MediaStore playlist named by a string resource and writing it back
 * there through saveCurrentTracklist. Tracks enter from MediaStore cursors or one at a time:
 * appended, placed at a given index, or dropped at random slots after the player's current
 * tracklist cursor position, with an option to move an existing equal entry instead of adding a
 * copy. Sorting, partial shuffling, removal and deletion from storage all change that same list in
 * place. The player's cursor position, held by the SensorMusicPlayer application object, is read
 * and adjusted alongside the list, and broadcasts tell other components about clears, stops and
 * deletions.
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

import com.quatavia.musicshaker.R;
import com.quatavia.musicshaker.SensorMusicPlayer;
import com.quatavia.musicshaker.fragment.ConfirmationAlert;
import com.quatavia.musicshaker.fragment.LibraryFragment;
import com.quatavia.musicshaker.intent.MyIntentAction;
import com.quatavia.musicshaker.service.MusicPlayerService;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * This class controls a list of tracks and helps with related functionality.
 */
public class PlaylistHelper {
    /**
     * Static and shared by every caller; it stays null until the first getInstance runs the
     * constructor, which replaces it with a restored or empty list.
     */
    public static ArrayList<Track> trackList;

    /**
     * Guards only the creation of the single instance; changes to trackList take no lock.
     */
    static final Object sLock = new Object();
    private MediastoreHelper mediastoreHelper;
    private SensorMusicPlayer smp;
    private SharedPreferences prefs;
    private Context mContext;
    private static PlaylistHelper _instance = null;

    /**
     * Accepts every directory, and a file only when its lowercased name ends in a dot plus a
     * supported format, so "Song.MP3" passes when the formats include "mp3".
     */
    public static FileFilter dirsAndMusic = new FileFilter() {
        @Override
        public boolean accept(File path) {
            boolean accepted = true;

            if (!path.isDirectory()) {
                String pathName = path.getName();
                String[] formats = LibraryFragment.getSupportedFormats();
                for (int i = 0; i < formats.length; i++) {
                    // Check if supported file extension
                    if (pathName.toLowerCase().endsWith("." + formats[i])) {
                        return accepted;
                    }
                }

                return false;
            }

            return accepted;
        }
    };

    /**
     * Creates the single helper on first call under sLock and hands back the same object
     * afterwards; the helper holds the application context, not the one passed in.
     */
    public static PlaylistHelper getInstance(Context c) {
        synchronized (sLock) {
            if (_instance == null)
                _instance = new PlaylistHelper(c.getApplicationContext());
            return _instance;
        }
    }

    /**
     * The application context must be a SensorMusicPlayer for the cast to succeed, and
     * mediastoreHelper has to be set before the restore call, which uses it.
     */
    private PlaylistHelper(Context c) {
        mContext = c;
        smp = (SensorMusicPlayer) c.getApplicationContext();
        prefs = smp.getPrefs();
        mediastoreHelper = MediastoreHelper.getInstance(c);
        restoreTrackListListFromPlaylist();
    }

    public int addToSongList(Cursor c, boolean rdmInsert, boolean avoidDuplicates, boolean justAdd) {
        // Passing the current size as the position makes the cursor rows append in order.
        return addToSongListAt(c, trackList.size(), rdmInsert, avoidDuplicates, justAdd);
    }

    /**
     * Inserts the rows of the cursor from pos on, in cursor order. A pos beyond the list or -1
     * means append. The cursor is closed afterwards on the
     * non-random path and inside the random path.
     */
    public int addToSongListAt(Cursor c, int pos, boolean rdmInsert, boolean avoidDuplicates, boolean checkForDuplicates) {
        // Normalises the position before branching, e.g. with 5 tracks a pos of 9 or -1 becomes 5,
        // an append.
        if (pos > trackList.size() || pos == -1)
            pos = trackList.size();

        if (rdmInsert) {
            // The count is read first because the random path closes the cursor.
            int count = c.getCount();
            addToSongListRandomlyAfterPos(c, pos, avoidDuplicates, checkForDuplicates);
            return count;
        }
        else if (c != null) {
            Track currentTrack;
            // Rows are inserted at pos, pos+1, and so on, so rows A and B given pos 2 land at
            // indices 2 and 3, keeping cursor order.
            c.moveToFirst();

            while (!c.isAfterLast()) {
                currentTrack =
                        Track.getTrack(
                                c.getString(MediastoreHelper.DATA_COL_INDEX),
                                c.getString(MediastoreHelper.ARTIST_COL_INDEX),
                                c.getString(MediastoreHelper.TITLE_COL_INDEX),
                                c.getInt(MediastoreHelper.ID_COL_INDEX),
                                c.getInt(MediastoreHelper.ALBUM_COL_INDEX),
                                c.getInt(MediastoreHelper.TRACKNUM_COL_INDEX),
                                avoidDuplicates, checkForDuplicates);

                addToSongListAt(currentTrack, pos++, checkForDuplicates);
                c.moveToNext();
            }

            // This is the number of cursor rows, not list growth: a row whose track is already
            // present is moved rather than added when duplicate checking is on.
            int count = c.getCount();
            c.close();

            return count;
        }

        // Reached only for a null cursor on the non-random path.
        return 0;
    }

    private void addToSongListEnd(Track currentTrack, boolean checkForDuplicates) {
        addToSongListAt(currentTrack, trackList.size(), checkForDuplicates);
    }

    public void addToSongList(Track track, boolean rdmInsert, boolean checkForDuplicates) {
        if (rdmInsert) {
            addToSongListRandomlyAfterCurrentPos(track, checkForDuplicates);
        } else {
            addToSongListEnd(track, checkForDuplicates);
        }
    }

    /**
     * With duplicate checking, indexOf relies on Track.equals; an equal entry is moved instead of
     * copied, e.g. [A,B,C] adding A at 2 removes index 0 giving [B,C], then inserts at 2 giving
     * [B,C,A].
     */
    public void addToSongListAt(Track track, int pos, boolean checkForDuplicates) {

        if (pos > trackList.size() || pos == -1)
            pos = trackList.size();

        if (!checkForDuplicates) {
            trackList.add(pos, track);
        } else {
            int existingPos = trackList.indexOf(track);
            if (existingPos >= 0) {
                moveSongTo(existingPos, pos);
            } else {
                trackList.add(pos, track);
            }
        }
    }

    public void addToSongListRandomlyAfterCurrentPos(Cursor c, boolean avoidDuplicates, boolean justAdd) {
        // Uses the player's current cursor position, so new tracks are placed only among the
        // tracks after it.
        addToSongListRandomlyAfterPos(c, smp.getCurrentTracklistCursorPos(), avoidDuplicates, justAdd);
    }

    public void addToSongListRandomlyAfterCurrentPos(Track track, boolean checkForDuplicates) {
        addToSongListRandomlyAfterPos(track, smp.getCurrentTracklistCursorPos(), checkForDuplicates);
    }

    /**
     * Each row gets its own random slot after pos, so cursor order is not kept; the cursor is
     * closed here, once all rows are read.
     */
    private void addToSongListRandomlyAfterPos(Cursor c, int pos, boolean avoidDuplicates, boolean checkForDuplicates) {
        if (c != null) {
            Track currentTrack;
            c.moveToFirst();

            while (!c.isAfterLast()) {
                currentTrack = Track.getTrack(
                        c.getString(MediastoreHelper.DATA_COL_INDEX),
                        c.getString(MediastoreHelper.ARTIST_COL_INDEX),
                        c.getString(MediastoreHelper.TITLE_COL_INDEX),
                        c.getInt(MediastoreHelper.ID_COL_INDEX),
                        c.getInt(MediastoreHelper.ALBUM_COL_INDEX),
                        c.getInt(MediastoreHelper.TRACKNUM_COL_INDEX),
                        avoidDuplicates, checkForDuplicates);

                addToSongListRandomlyAfterPos(currentTrack, pos, checkForDuplicates);
                c.moveToNext();
            }

            c.close();
        }
    }

    private void addToSongListRandomlyAfterPos(Track track, int afterPos, boolean checkForDuplicates) {
        // Slots after afterPos number size-(afterPos+1); e.g. size 10 and afterPos 3 give 6, so
        // rdmPos falls in 4..9 and never at the end index 10 while any slot exists.
        int numberOfPosToBrowse = trackList.size() - (afterPos+1);
        int rdmPos = (int) Math.floor( Math.random() * numberOfPosToBrowse );
        // With no slots left, e.g. size 4 and afterPos 3, rdmPos is 4 and the track is appended;
        // values beyond the size are clamped to an append by addToSongListAt.
        rdmPos += afterPos+1;

        addToSongListAt(track, rdmPos, checkForDuplicates);
    }

    /**
     * Empties both the list and Track's map, rewinds the player's cursor, and only then broadcasts
     * that the playlist was cleared, with a stop broadcast if requested.
     */
    public void clearAll(boolean stopPlayback) {
        trackList.clear();
        Track.clearMap();

        smp.resetTracklistCursorPos();

        mContext.sendBroadcast(new Intent(MyIntentAction.IS_PLAYLIST_CLEARED));
        if (stopPlayback)
            mContext.sendBroadcast(new Intent(MusicPlayerService.DO_PLAYBACK_STOP));
    }

    public void clearPlaylistWithConfirmation(Activity activity) {
        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        // The dialog cannot be dismissed by the back key; "yes" clears and also stops playback.
        alertBuilder.setMessage(R.string.clear_tracklist).setCancelable(false)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    PlaylistHelper.this.clearAll(true);
                }
            })
            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

        final AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    /**
     * Removes only the playlist row with this id from the external volume; the in-memory tracklist
     * is unchanged.
     */
    public void deletePlaylist(int playlistId) {
        ContentResolver resolver = mContext.getContentResolver();
        Uri uri = MediaStore.Audio.Playlists.getContentUri("external");
        resolver.delete(uri, MediaStore.Audio.Playlists._ID + "==" + playlistId, null);
    }

    public int getCount() {
        return trackList.size();
    }

    /**
     * This name selects the playlist that the constructor restores and the no-argument save
     * writes.
     */
    public String getOurPlaylistName() {
        return mContext.getResources().getText(R.string.current_playlist_name).toString();
    }

    /**
     * Any lookup error, including an index out of range, yields null instead of throwing.
     */
    public Track getTrackAt(int pos) {
        Track res = null;
        try {
            res = trackList.get(pos);
        } catch (Exception e) {
        }

        return res;
    }

    /**
     * The destination is an index into the list after removal, e.g. [A,B,C,D] moving 0 to 2 gives
     * [B,C,A,D]; a bad origin does nothing and a bad destination appends the track.
     */
    public void moveSongTo(int origPos, int destPos) {
        Track track;
        try {
            track = trackList.remove(origPos);
        } catch (Exception e) {
            return;
        }
        try {
            trackList.add(destPos, track);
        } catch (Exception e) {
            trackList.add(track);
        }
    }

    public void refreshPlaylistAndShuffleAfterPos(int position) {

        // Clamps into 0..size, e.g. 8 tracks and position 3 shuffle indices 3..7, while indices
        // 0..2 keep their order.
        int pos = Math.min(Math.max(0, position), trackList.size());

        if (trackList.size() > 0) {
            // subList is a view, so shuffling it reorders trackList itself.
            List<Track> partToShuffle = trackList.subList(pos, trackList.size());
            try {
                Collections.shuffle(partToShuffle);
            } catch (ConcurrentModificationException e) {
                try {
                    // Wait and retry once after a concurrent change.
                    Thread.sleep(200);
                    // The wait runs on the calling thread, and the retry passes the already
                    // clamped position; an interrupt ends it without shuffling.
                    refreshPlaylistAndShuffleAfterPos(pos);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * First a sort by artist, then a second sort by artist, album and track number. This orders
     * each album by track number and keeps the artist grouping. Comparator errors, such as a null
     * artist, count as equal.
     */
    public void orderByArtist() {
        if (trackList.size() > 0) {
            try {
                Collections.sort(trackList, new Comparator<Track> () {
                    public int compare(Track t1, Track t2) {
                        int res = 0;
                        try {
                            res = t1.getArtist().compareToIgnoreCase(t2.getArtist());
                        } catch (Exception e) {
                        }
                        return res;
                    }
                });
            } catch (Exception e) {
            }

            orderByTrackNumber();
        }
    }

    /**
     * Orders by artist, then album, then track number, so that each album is grouped in order.
     */
    private void orderByTrackNumber() {
        if (trackList.size() > 0) {
            try {
                Collections.sort(trackList, new Comparator<Track> () {
                    public int compare(Track t1, Track t2) {
                        int res = 0;
                        try {
                            // artist, then album, then track number: a full order
                            res = t1.getArtist().compareToIgnoreCase(t2.getArtist());
                            if (res == 0)
                                res = t1.getAlbumId() - t2.getAlbumId();
                            if (res == 0) {
                                res = t1.getTrackNumber() - t2.getTrackNumber();
                            }
                        } catch (Exception e) {
                        }
                        return res;
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    /**
     * Full paths are compared ignoring case, so tracks sharing a directory prefix sort together;
     * unlike the artist sorts, a comparator exception here leaves the sort and reaches the caller.
     */
    public void orderByFolder() {
        if (trackList.size() > 0) {
            Collections.sort(trackList, new Comparator<Track> () {
                public int compare(Track t1, Track t2) {
                    return t1.getPath().compareToIgnoreCase(t2.getPath());
                }
            });
        }
    }

    /**
     * Orders by file name alone, ignoring case, so equal names from different folders end up next
     * to each other.
     */
    public void orderByFilename() {
        if (trackList.size() > 0) {
            Collections.sort(trackList, new Comparator<Track> () {
                public int compare(Track t1, Track t2) {
                    return t1.getFilename().compareToIgnoreCase(t2.getFilename());
                }
            });
        }
    }

    /**
     * Orders by title ignoring case; nothing catches comparator errors here either.
     */
    public void orderByTitle() {
        if (trackList.size() > 0) {
            Collections.sort(trackList, new Comparator<Track> () {
                public int compare(Track t1, Track t2) {
                    return t1.getTitle().compareToIgnoreCase(t2.getTitle());
                }
            });
        }
    }

    public Track removeTrackAt(int pos) {
        // Throws for an index out of range and leaves the player's cursor position untouched;
        // callers adjust it.
        return trackList.remove(pos);
    }

    public void removeTrackFromSD(final int pos, FragmentManager fm, final Context ctxt,
            final boolean isCurrent) {
        // Nothing runs until the confirmation dialog runs this runnable, using the pos captured
        // when the dialog was shown.
        final Runnable runnable = new Runnable() {

            public void run() {
                int oldPlaylistCursorPos = smp.getCurrentTracklistCursorPos();
                // Keeps the cursor on the same track when an earlier one is removed, e.g. cursor 5
                // and pos 2 give cursor 4.
                if (pos < oldPlaylistCursorPos) {
                    smp.setCurrentTracklistCursorPos(oldPlaylistCursorPos - 1);
                }
                if (isCurrent) {
                    ctxt.sendBroadcast(new Intent(MusicPlayerService.DO_PLAYBACK_STOP));
                }

                Track removedTrack = removeTrackAt(pos);
                // The list entry goes first, then the file on storage, then the MediaStore row
                // whose data column equals that path.
                File file = new File(removedTrack.getPath());
                file.delete();
                ctxt.getContentResolver().delete(
                        MediaStore.Audio.Media.getContentUriForPath(removedTrack.getPath()),
                        MediaStore.MediaColumns.DATA + "=?", new String[] {
                            removedTrack.getPath()
                        });

                ctxt.sendBroadcast(new Intent("songlist changed"));
            }
        };

        ConfirmationAlert.newInstance(
                R.string.warning_title,
                R.string.track_delete_warning_msg,
                R.string.yes,
                R.string.no,
                runnable).show(fm, "tag");
    }

    private void restoreTrackListListFromPlaylist() {
        int ourPlaylistId = mediastoreHelper.idForPlayList(mContext, getOurPlaylistName());
        // A non-negative id means the playlist exists; otherwise the tracklist starts empty.
        if (ourPlaylistId >= 0) {
            Cursor c = mediastoreHelper.getTracksFromPlaylist(mContext, ourPlaylistId);
            trackList = mediastoreHelper.getTrackListFromCursor(c);
            c.close();
        } else {
            trackList = new ArrayList<Track>();
        }
    }

    public boolean saveCurrentTracklist(String playlistName) {
        ContentResolver resolver = mContext.getContentResolver();

        int playlistId = mediastoreHelper.idForPlayList(mContext, playlistName);

        Uri uri = null;
        // -1 means no playlist with this name, so a new playlist row is inserted and its returned
        // uri used; an insert error makes the save report failure.
        if (playlistId == -1) {
            ContentValues playlistNameValues = new ContentValues(1);
            playlistNameValues.put(MediaStore.Audio.Playlists.NAME, playlistName);
            try {
                uri = resolver.insert(mediastoreHelper.getUriForPlaylists(), playlistNameValues);
            } catch (Exception e) {
                return false;
            }
            playlistId = mediastoreHelper.idForPlayList(mContext, playlistName);
        } else {
            // For an existing playlist all current members are deleted first, so the save replaces
            // rather than merges.
            uri = MediaStore.Audio.Playlists.Members.getContentUri(
                    mediastoreHelper.getVolumeForPlaylist(), playlistId);
            resolver.delete(uri, null, null);
        }

        if (uri == null)
            return false;

        // With an empty list nothing is inserted and true is returned, which leaves an existing
        // playlist with no members.
        final int SIZE = trackList.size();
        if ((SIZE > 0) && (mContext != null)) {
            ContentValues[] values = new ContentValues[SIZE];

            int errorCount = 0;
            for (int k = 0; k < SIZE; k++) {
                Track track = trackList.get(k);
                if (track == null) {
                    errorCount += 1;
                    continue;
                } else {
                    values[k] = new ContentValues();
                    values[k].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, Integer
                            .valueOf(k - errorCount));
                    values[k].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, track.getTrackId());
                }
            }

            if (uri == null || values == null || values.length == 0) {
                return false;
            }
            resolver.bulkInsert(uri, values);
        }
        return true;
    }

    /**
     * Saves under the name that the constructor restores from on the next start.
     */
    public void saveCurrentTracklist() {
        saveCurrentTracklist(getOurPlaylistName());
    }

}
