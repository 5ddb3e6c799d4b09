/*
 * Asks the Android media scanner to index every file under the external storage root as audio. The
 * constructor records the root and creates the connection only when the root is a directory.
 * scan() opens the connection, and the onMediaScannerConnected callback then walks the tree and
 * submits each file.
 */
package com.quatavia.musicshaker.helper;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class MediaScannerWrapper implements MediaScannerConnection.MediaScannerConnectionClient {
    private MediaScannerConnection mConnection;
    private final String mPath;

    public MediaScannerWrapper(final Context ctx) {
        // Scans the whole external storage folder
        final File sdCard = Environment.getExternalStorageDirectory();

        if (sdCard != null && sdCard.isDirectory()) {
            mPath = sdCard.getAbsolutePath();
            mConnection = new MediaScannerConnection(ctx, this);
        } else {
            mPath = "";
        }
    }

    public void scan() {
        // An empty mPath means the constructor created no connection, so there is nothing to
        // connect.
        if (mPath.length() <= 0)
            return; // Prevent possible NPE, if Mediascanner wasn't initialized (sdcard was not mounted).

        if (mConnection != null) {
            mConnection.connect();
        }
    }

    public void onMediaScannerConnected() {
        final String mimeType = "audio/*";
        if (mPath.length() > 0) {
              // The scanner takes one file at a time, so each file under the storage root is
              // scanned.
              scanFolder(new File(mPath), mimeType);
        }
        Log.w("MediaScannerWrapper", "media file scanned: " + mPath);     
    }

    private void scanFolder(final File folder, final String mimeType) {
        final File[] files = folder.listFiles();
        if (files == null)
            return;
        for (final File file : files) {
            if (file.isDirectory())
                scanFolder(file, mimeType);
            else
                mConnection.scanFile(file.getAbsolutePath(), mimeType);
        }
    }

    public void onScanCompleted(final String path, final Uri uri) {
    }

}
