/*
 * Unlike Android's media provider, which takes tags from each file's own metadata through its
 * scanner and accepts updates, this stub takes the tags from folder names alone and serves only
 * queries, a few kinds of insert and delete, and album art.
 */
package com.quatavia.musicshaker.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-in for the phone's media library (the MediaStore provider, authority "media"), part of
 * the app's host (stubs/, see README). It keeps audio media, artists, albums, genres and their
 * members, playlists and their members in SQLite, and serves album art. It indexes the audio
 * files under a music folder, tags taken from the path Genre/Artist/Album/NN Title.wav, and tells
 * Robolectric's MediaPlayer each file's duration from its WAV header.
 * As the real provider does, it puts a selection between parentheses after WHERE.
 */
public class MediaStoreStub extends ContentProvider {

    private static final String AUDIO_COLUMNS = "_data, _display_name, title, title_key, artist, artist_key, artist_id,"
            + " album, album_key, album_id, track, duration, date_added, is_music, mime_type";
    private static final String[] ART_NAMES = { "albumart", "cover", "folder", "front" };

    private static MediaStoreStub instance;
    private SQLiteDatabase db;

    /** Registers the library (empty without a folder) under the authority "media". */
    static MediaStoreStub install(File musicFolder) {
        instance = Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        if (musicFolder != null) {
            instance.index(musicFolder);
        }
        return instance;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _display_name TEXT,"
                + " title TEXT, title_key TEXT, artist TEXT, artist_key TEXT, artist_id INTEGER, album TEXT,"
                + " album_key TEXT, album_id INTEGER, track INTEGER, duration INTEGER, date_added INTEGER,"
                + " is_music INTEGER, mime_type TEXT)");
        db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
        db.execSQL("CREATE TABLE genres_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, audio_id INTEGER, genre_id INTEGER)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT,"
                + " date_added INTEGER, date_modified INTEGER)");
        db.execSQL("CREATE TABLE playlists_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, audio_id INTEGER,"
                + " playlist_id INTEGER, play_order INTEGER)");
        db.execSQL("CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)");
        db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist_key,"
                + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks"
                + " FROM audio WHERE is_music GROUP BY artist_id");
        db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, album_key, artist, artist_id, artist_key,"
                + " COUNT(*) AS numsongs FROM audio WHERE is_music GROUP BY album_id");
        db.execSQL("CREATE VIEW genre_members AS SELECT audio._id AS _id, audio_id, genre_id, " + AUDIO_COLUMNS
                + " FROM audio JOIN genres_map ON audio._id = genres_map.audio_id");
        db.execSQL("CREATE VIEW playlist_members AS SELECT playlists_map._id AS _id, audio_id, playlist_id,"
                + " play_order, " + AUDIO_COLUMNS + " FROM playlists_map JOIN audio ON audio._id = playlists_map.audio_id");
        return true;
    }

    /** Adds every audio file under a folder, and tells the MediaPlayer stand-in its duration. */
    public void index(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                index(file);
            } else if (file.getName().toLowerCase(Locale.US).endsWith(".wav")) {
                addTrack(file);
            }
        }
        getContext().getContentResolver().notifyChange(Uri.parse("content://media/external/audio/media"), null);
    }

    private void addTrack(File file) {
        List<String> parts = new ArrayList<>();
        for (File f = file.getParentFile(); f != null && parts.size() < 3; f = f.getParentFile()) {
            parts.add(0, f.getName());
        }
        String album = parts.size() > 2 ? parts.get(2) : "<unknown>";
        String artist = parts.size() > 1 ? parts.get(1) : "<unknown>";
        String genre = parts.size() > 2 ? parts.get(0) : null;
        String name = file.getName().substring(0, file.getName().lastIndexOf('.'));
        int track = 0;
        String title = name;
        int space = name.indexOf(' ');
        if (space > 0 && name.substring(0, space).matches("\\d+")) {
            track = Integer.parseInt(name.substring(0, space));
            title = name.substring(space + 1);
        }
        int duration = wavDuration(file);
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("_display_name", file.getName());
        values.put("title", title);
        values.put("title_key", key(title));
        values.put("artist", artist);
        values.put("artist_key", key(artist));
        values.put("artist_id", idFor("artist_key", key(artist), "artist_id"));
        values.put("album", album);
        values.put("album_key", key(artist + "/" + album));
        values.put("album_id", idFor("album_key", key(artist + "/" + album), "album_id"));
        values.put("track", track);
        values.put("duration", duration);
        values.put("date_added", file.lastModified() / 1000);
        values.put("is_music", 1);
        values.put("mime_type", "audio/x-wav");
        long audioId = db.insertWithOnConflict("audio", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (genre != null) {
            ContentValues genreValues = new ContentValues();
            genreValues.put("name", genre);
            db.insertWithOnConflict("genres", null, genreValues, SQLiteDatabase.CONFLICT_IGNORE);
            ContentValues member = new ContentValues();
            member.put("audio_id", audioId);
            member.put("genre_id", longFor("SELECT _id FROM genres WHERE name = ?", genre));
            db.insert("genres_map", null, member);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    /**
     * A key here is only the name lowercased and trimmed, whereas Android's
     * MediaStore.Audio.keyFor also drops a leading article and punctuation and encodes a collation
     * key. So keys, and the artist and album ids grouped by them, can differ from a phone's.
     */
    private static String key(String name) {
        return name.toLowerCase(Locale.US).trim();
    }

    /** The id that rows with this key already have, else a new one. */
    private long idFor(String keyColumn, String key, String idColumn) {
        long id = longFor("SELECT " + idColumn + " FROM audio WHERE " + keyColumn + " = ?", key);
        return id > 0 ? id : longFor("SELECT IFNULL(MAX(" + idColumn + "), 0) + 1 FROM audio") ;
    }

    private long longFor(String sql, String... args) {
        try (Cursor c = db.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    /** Duration in ms from a WAV header: the data chunk's size over the byte rate. */
    static int wavDuration(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] header = new byte[12];
            in.readFully(header);
            long byteRate = 0;
            byte[] chunk = new byte[8];
            while (in.getFilePointer() + 8 <= in.length()) {
                in.readFully(chunk);
                String id = new String(chunk, 0, 4, "US-ASCII");
                long size = (chunk[4] & 0xff) | (chunk[5] & 0xff) << 8 | (chunk[6] & 0xff) << 16 | (long) (chunk[7] & 0xff) << 24;
                if (id.equals("fmt ")) {
                    byte[] fmt = new byte[16];
                    in.readFully(fmt);
                    byteRate = (fmt[8] & 0xff) | (fmt[9] & 0xff) << 8 | (fmt[10] & 0xff) << 16 | (long) (fmt[11] & 0xff) << 24;
                    in.seek(in.getFilePointer() + size - 16);
                } else if (id.equals("data")) {
                    return byteRate == 0 ? 0 : (int) (size * 1000 / byteRate);
                } else {
                    in.seek(in.getFilePointer() + size);
                }
            }
        } catch (IOException e) {
            return 0;
        }
        return 0;
    }

    /** Table or view that a URI stands for, and the column its id in the URI is for (or null). */
    private static String[] target(Uri uri) {
        List<String> path = uri.getPathSegments();
        // path: volume, "audio", kind, [id, ["members"]]
        String kind = path.size() > 2 ? path.get(2) : "";
        boolean members = path.size() > 4 && path.get(4).equals("members");
        switch (kind) {
        case "media":
            return new String[] { "audio", "_id" };
        case "artists":
            return new String[] { "artists", "_id" };
        case "albums":
            return new String[] { "albums", "_id" };
        case "genres":
            return members ? new String[] { "genre_members", "genre_id" } : new String[] { "genres", "_id" };
        case "playlists":
            return members ? new String[] { "playlist_members", "playlist_id" } : new String[] { "playlists", "_id" };
        case "albumart":
            return new String[] { "album_art", "album_id" };
        default:
            throw new IllegalArgumentException("unknown URI " + uri);
        }
    }

    /** The id in a URI (its fourth segment), null when it has none. */
    private static String uriId(Uri uri) {
        return uri.getPathSegments().size() > 3 ? uri.getPathSegments().get(3) : null;
    }

    /** WHERE clause: the URI's id condition, then the selection between parentheses. */
    private static String where(String idColumn, String id, String selection) {
        String condition = id == null ? null : idColumn + " = ?";
        if (condition == null) {
            return selection == null ? "" : " WHERE (" + selection + ")";
        }
        return " WHERE " + condition + (selection == null ? "" : " AND (" + selection + ")");
    }

    /** The URI's id (if any) followed by the selection's arguments. */
    private static String[] args(String id, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        if (id != null) {
            args.add(id);
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return args.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] target = target(uri);
        String columns = projection == null ? "*" : String.join(", ", projection);
        String sql = "SELECT " + columns + " FROM " + target[0] + where(target[1], uriId(uri), selection)
                + (sortOrder == null ? "" : " ORDER BY " + sortOrder);
        Cursor c = db.rawQuery(sql, args(uriId(uri), selectionArgs));
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String table;
        switch (target(uri)[0]) {
        case "playlist_members":
            table = "playlists_map";
            row.put("playlist_id", Long.parseLong(uriId(uri)));
            break;
        case "playlists":
            if (uriId(uri) != null) {
                // as the phone's library does, rows put into a playlist are its members
                table = "playlists_map";
                row.put("playlist_id", Long.parseLong(uriId(uri)));
                break;
            }
            table = "playlists";
            row.put("date_added", System.currentTimeMillis() / 1000);
            break;
        case "album_art":
            table = "album_art";
            break;
        default:
            throw new UnsupportedOperationException("insert into " + uri);
        }
        long id = db.insertWithOnConflict(table, null, row, SQLiteDatabase.CONFLICT_REPLACE);
        getContext().getContentResolver().notifyChange(uri, null);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        switch (target(uri)[0]) {
        case "audio":
            count = deleteRows("audio", "_id", uriId(uri), selection, selectionArgs);
            break;
        case "playlists":
            count = deleteRows("playlists", "_id", uriId(uri), selection, selectionArgs);
            db.execSQL("DELETE FROM playlists_map WHERE playlist_id NOT IN (SELECT _id FROM playlists)");
            break;
        case "playlist_members":
            count = deleteRows("playlists_map", "playlist_id", uriId(uri), selection, selectionArgs);
            break;
        default:
            throw new UnsupportedOperationException("delete from " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    private int deleteRows(String table, String idColumn, String id, String selection, String[] selectionArgs) {
        db.execSQL("DELETE FROM " + table + where(idColumn, id, selection), args(id, selectionArgs));
        return (int) longFor("SELECT changes()");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Every update is refused here, where Android's media provider applies updates to its
        // rows.
        throw new UnsupportedOperationException("update " + uri);
    }

    @Override
    public String getType(Uri uri) {
        // This stub gives null for every URI, whereas Android's media provider returns a MIME type
        // for the URIs it serves, such as vnd.android.cursor.dir/audio.
        return null;
    }

    /**
     * Album art, as the phone's library finds it: an image stored for the album, else an image in
     * the folder of the album's tracks (one named album art, cover, folder or front first).
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        long albumId = ContentUris.parseId(uri);
        File art = null;
        try (Cursor c = db.rawQuery("SELECT _data FROM album_art WHERE album_id = ?", new String[] { "" + albumId })) {
            if (c.moveToFirst()) {
                art = new File(c.getString(0));
            }
        }
        if (art == null || !art.isFile()) {
            art = folderImage(albumId);
        }
        if (art == null) {
            throw new FileNotFoundException("no art for album " + albumId);
        }
        return ParcelFileDescriptor.open(art, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private File folderImage(long albumId) {
        Map<String, File> images = new HashMap<>();
        File chosen = null;
        try (Cursor c = db.rawQuery("SELECT _data FROM audio WHERE album_id = ? LIMIT 1", new String[] { "" + albumId })) {
            if (!c.moveToFirst()) {
                return null;
            }
            File[] files = new File(c.getString(0)).getParentFile().listFiles();
            if (files == null) {
                return null;
            }
            Arrays.sort(files);
            for (File f : files) {
                String name = f.getName().toLowerCase(Locale.US);
                if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                    images.put(name, f);
                    if (chosen == null) {
                        chosen = f;
                    }
                }
            }
        }
        for (String wanted : ART_NAMES) {
            for (Map.Entry<String, File> image : images.entrySet()) {
                if (image.getKey().startsWith(wanted)) {
                    return image.getValue();
                }
            }
        }
        return chosen;
    }
}
