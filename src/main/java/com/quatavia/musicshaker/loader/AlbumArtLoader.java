/*
 * Loads a track's album art as a bitmap on a background thread through Android's loader framework,
 * with loadInBackground handing the loader's track and requested size to the static getArtwork.
 * The lookup tries the media provider's album-art entry for the album id, then a JPG or PNG image
 * in the track's folder, then a custom default image picked in the preferences. When art found in
 * a folder belongs to a track that is in the media store, it is saved as a JPEG under an
 * albumthumbs folder on external storage and registered with the provider, so later lookups for
 * that album can be served from there. The static methods read no instance fields, so they can be
 * called without a loader.
 */
package com.quatavia.musicshaker.loader;

import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Loader;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.quatavia.musicshaker.helper.PrefsHelper;
import com.quatavia.musicshaker.helper.Track;
import com.quatavia.musicshaker.util.Log;
import com.quatavia.musicshaker.util.MiscUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AlbumArtLoader extends AsyncTaskLoader<Bitmap> {

    public static final int ID = 1337;

    private static Track lastTrackArtRetrieved;
    private static final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
    private static final String sExternalMediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString();
    private int sArtId = -2;

    /**
     * Read once per loadInBackground call, so the setters below change what the next load fetches,
     * not one already running.
     */
    private Track track;
    private int reqWidth;
    private int reqHeight;

    public AlbumArtLoader(Context context, Track track, int reqWidth, int reqHeight) {
        super(context);

        this.track = track;
        this.reqWidth = reqWidth;
        this.reqHeight = reqHeight;

        Log.d("new AlbumArtLoader created");
    }

    @Override
    public void registerListener(int id, Loader.OnLoadCompleteListener<Bitmap> listener) {
        super.registerListener(id, listener);
    }

    /**
     * This method must be implemented in a loader
     */
    @Override
    public Bitmap loadInBackground() {
        assert track != null;

        Log.d("");

        // go get the album art
        return getArtwork(getContext(), track, reqWidth, reqHeight);
    }

    /**
     * The track must be non-null, since its path and albumId are read directly.
     */
    public static Bitmap getArtwork(Context context, Track track, int reqWidth, int reqHeight) {
        return getArtwork(context, track.path, track.albumId, reqWidth, reqHeight);
    }

    /**
     * Same lookup for a track known by its file path (null when unknown) and album id.
     */
    public static Bitmap getArtwork(Context context, String path, int albumId, int reqWidth, int reqHeight) {
        Bitmap bm = null;

        Log.d("for " + path);

        // if album id is < 0 it means the track is not in the media store
        if (albumId < 0) {
            // Tracks outside the media store are never cached, and the result can be null when no
            // folder image exists and getDefaultArtwork yields nothing.
            bm = getArtworkFromFile(context, path, reqWidth, reqHeight);
            if (bm == null) {
                // set default art
                bm = getDefaultArtwork(context, reqWidth, reqHeight);
            }
            return bm;
        }
        ContentResolver res = context.getContentResolver();
        // The album id is appended as the last path segment, so album 42 maps to the albumart URI
        // ending in /42.
        Uri uri = ContentUris.withAppendedId(sArtworkUri, albumId);
        if (uri != null) {
            InputStream in = null;
            try {
                // readBitmap logs its own failures and returns null, so the null check sends a
                // missing image down the same fallback path as a missing provider entry. This
                // image is decoded at full size, while folder images are decoded with the
                // requested width and height.
                bm = readBitmap(uri, res);
                if (null == bm) {
                    // there is a uri but no image
                    throw new FileNotFoundException();
                }
            } catch (FileNotFoundException ex) {
                // nothing in the album art cache. try to get from the file.
                bm = getArtworkFromFile(context, path, reqWidth, reqHeight);
                if (bm == null) {
                    // nothing from the file either. set default
                    bm = getDefaultArtwork(context, reqWidth, reqHeight);
                    return bm;
                }

                String albumArtPath = Environment.getExternalStorageDirectory()
                        + "/albumthumbs/"
                        + String.valueOf(System.currentTimeMillis());
                // If the thumbnail file cannot be created, the folder image is still returned,
                // just without caching it.
                if (!ensureFileExists(albumArtPath)) {
                    return bm;
                }
                try {
                    // save the album art
                    OutputStream outstream = new FileOutputStream(albumArtPath);
                    // The copy drops the alpha channel before JPEG compression at quality 75. Copy
                    // can return null, which the else branch handles by falling back to the
                    // default artwork.
                    bm = bm.copy(Bitmap.Config.RGB_565, false);
                    if (bm != null) {
                        boolean success = bm.compress(Bitmap.CompressFormat.JPEG, 75, outstream);
                        outstream.close();
                        if (success) {
                            ContentValues values = new ContentValues();
                            values.put("album_id", albumId);
                            values.put("_data", albumArtPath);
                            // Registering the file under this album id lets a later lookup for the
                            // same album find it through the provider.
                            Uri newuri = res.insert(sArtworkUri, values);
                            if (newuri == null) {
                                success = false;
                            }
                        }
                        // A failed compress or insert deletes the written file so no unregistered
                        // thumbnail remains, but the bitmap is still returned to the caller.
                        if (!success) {
                            File f = new File(albumArtPath);
                            f.delete();
                        }
                    } else {
                        outstream.close();
                        bm = getDefaultArtwork(context, reqWidth, reqHeight);
                    }
                } catch (FileNotFoundException ex1) {
                    // Write errors are only logged; bm still holds the folder image or its copy,
                    // so the caller gets art either way.
                    Log.e("error creating file" + ex1);

                } catch (IOException ex1) {
                    Log.e("error creating file" + ex1);
                }
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException ex) {
                    Log.e(ex.getMessage());
                }
            }
        }
        return bm;
    }

    /**
     * Opens the provider entry read-only and decodes it with default options. A null Uri or a
     * missing entry is logged and gives null; other I/O errors print a stack trace and also give
     * null.
     */
    private static Bitmap readBitmap(Uri selectedImage, ContentResolver cr) {
        Bitmap bm = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            if (selectedImage == null) {
                throw new NullPointerException(); // caught below
            }
            AssetFileDescriptor fileDescriptor = cr.openAssetFileDescriptor(selectedImage, "r");
            bm = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
            fileDescriptor.close();

        } catch (FileNotFoundException e) {
            Log.e("album art not found in files");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            Log.e("album art not found in files");
        }
        return bm;
    }

    private static Bitmap getArtworkFromFile(Context context, String path, int reqWidth, int reqHeight) {
        if (path != null) {
            // try to look for an image file
            if (path.startsWith(sExternalMediaUri)) {
                // this file came from android's music database,
                // so look up its real file path first.
                Cursor c = query(context, Uri.parse(path),
                        new String[]{"_data"}, null, null, null);
                if (c != null) {
                    c.moveToFirst();
                    if (!c.isAfterLast()) {
                        path = c.getString(0);
                    }
                    c.close();
                }
            }
            int lastSlashPos = path.lastIndexOf('/');
            // A position above zero means there is a directory part; "song.mp3" or "/song.mp3"
            // search no folder.
            if (lastSlashPos > 0) {
                File songPath = new File(path.substring(0, lastSlashPos));
                File file = null;
                String[] imgFiles = songPath.list(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        String dirLowerCase = name.toLowerCase();
                        // support JPG and PNG
                        return dirLowerCase.endsWith(".jpg") || dirLowerCase.endsWith(".png");
                    }
                });
                if (imgFiles != null && imgFiles.length != 0) {
                    // A lone image is used as is. Otherwise the first name containing front, cover
                    // or art wins, and if none does, the last name in the listing is kept. For
                    // example, ["back.jpg", "front.jpg"] picks front.jpg and ["a.png", "b.jpg"]
                    // picks b.jpg. File.list gives no guaranteed order.
                    if (imgFiles.length == 1) {
                        file = new File(songPath, imgFiles[0]);
                    } else {
                        for (String string : imgFiles) {
                            String stringLowerCase = string.toLowerCase();
                            if (stringLowerCase.contains("front")
                                    || stringLowerCase.contains("cover")
                                    || stringLowerCase.contains("art")) {
                                file = new File(songPath, string);
                                break;
                            }
                            file = new File(songPath, string);
                        }
                    }
                }
                if (file != null && file.exists()) {
                    // Decoding is handed the requested width and height rather than reading the
                    // full image.
                    return MiscUtils.decodeSampledBitmapFromFile(context, file, reqWidth, reqHeight);
                }
            }
        }
        return null;
    }

    /**
     * Returns null unless the preference is on and the stored Uri opens and decodes; decodeStream
     * itself returns null for data that is not an image.
     */
    private static Bitmap getDefaultArtwork(Context context, int reqWidth, int reqHeight) {
        Log.d("set default album art");

        Bitmap bm = null;

        // get album art image from settings if user wants this image over the default one
        if (PrefsHelper.isUseDefaultArtwork(context)) {
            String customImgPath = PrefsHelper.getDefaultAlbumArt(context);
            // An empty stored path means no custom image, so null is returned just as when the
            // preference is off. The picked image is stored as its Uri.
            if (customImgPath.length() > 0) {
                try {
                    InputStream in = context.getContentResolver().openInputStream(Uri.parse(customImgPath));
                    bm = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (IOException e) {
                    // Only the failure is logged, and bm stays null.
                    Log.e("default album art not readable: " + customImgPath);
                }
            }
        }
        return bm;
    }

    /**
     * Returns true at once if the file already exists. For "/storage/x/albumthumbs/123", the first
     * segment "/storage" must already exist; the missing parent folders are then created and an
     * empty file is made.
     */
    private static boolean ensureFileExists(String path) {
        // will return true if file already exists
        File file = new File(path);
        if (!file.exists()) {
            // the first directory of the path must already exist in order to create the file
            int secondSlash = path.indexOf('/', 1);
            // A path with no slash after its first character has no first segment to check, so
            // creation is refused.
            if (secondSlash < 1) {
                return false;
            }
            File directory = new File(path.substring(0, secondSlash));
            if (!directory.exists()) {
                return false;
            }
            file.getParentFile().mkdirs();
            try {
                return file.createNewFile();
            } catch (IOException ioe) {
                Log.e("File creation failed " + ioe);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns null when there is no resolver or the provider throws UnsupportedOperationException,
     * so every caller must check for null.
     */
    private static Cursor query(Context context, Uri uri, String[] projection,
                                String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = null;
        try {
            ContentResolver resolver = context.getContentResolver();

            if (resolver == null) {
                return null;
            }
            c = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (UnsupportedOperationException ex) {
        }

        return c;
    }

    /**
     * These setters only store values and do not restart the loader; they take effect on the next
     * load.
     */
    public void setTrack(Track track) {
        this.track = track;
    }

    public void setReqWidth(int reqWidth) {
        this.reqWidth = reqWidth;
    }

    public void setReqHeight(int reqHeight) {
        this.reqHeight = reqHeight;
    }
}
