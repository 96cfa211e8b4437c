package com.telvomex.studio.util;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class FileUtils {

    /**
     * The readable file behind a picked Uri, or null when there is none (no DATA column, or a
     * path this app may not read); the caller then copies the content by its Uri.
     */
    public static String getPath(Context context, Uri uri) {
        String path = null;
        if ("file".equals(uri.getScheme())) {
            path = uri.getPath();
        } else {
            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (index >= 0) path = cursor.getString(index);
                }
            }
        }
        return path != null && new File(path).canRead() ? path : null;
    }

    /**
     * Asks the media scanner to refresh the entry of a changed or deleted media file.
     */
    public static void scanMediaFiles(Context context, Uri uri) {
        MediaScannerConnection.scanFile(context, new String[]{uri.getPath()}, null, null);
    }
}
