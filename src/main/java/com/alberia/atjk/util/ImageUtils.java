/*
 * Static helpers for a picked picture: finding the file path behind a chosen Uri, shrinking a
 * bitmap by re-encoding it as JPEG, and writing a bitmap to a cache file. The methods share no
 * state and can be called in any order. compressImage returns a new decoded bitmap, and
 * saveBitmapFile reuses one file name.
 */
package com.alberia.atjk.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

    /**
     * True only for the mounted read-write state; a read-only or removed card gives false.
     */
    public static boolean hasSdcard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** The file path behind a file:// or media content:// Uri, or null. */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Only the DATA column is asked for, so column 0 of the first row holds the path; no
        // matching row gives null.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** Lowers the JPEG quality until the picture fits in 100 KB. */
    public static Bitmap compressImage(Bitmap image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        image.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // Quality falls in steps of ten and stops at 10 even if the result is still too big; e.g.
        // 250 KB at 100, then 140 KB at 90, then 95 KB at 80 ends the loop at 80.
        while (out.size() > 100 * 1024 && quality > 10) {
            out.reset();
            quality -= 10;
            image.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        byte[] data = out.toByteArray();
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /** Writes the picture as a JPEG in the cache folder and returns the file. */
    public static File saveBitmapFile(Bitmap bitmap, Context context) {
        // The name is fixed, so each call overwrites the previous file.
        File file = new File(context.getCacheDir(), "head_upload.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }
}
