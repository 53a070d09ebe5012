/*
 * Resolves picked URIs to file system paths and writes bitmaps to JPEG files in the cache
 * directory. getRealPath decides by URI kind: document URIs by provider authority, plain content
 * URIs through getDataColumn, which reads the data column of the first matching row, and file URIs
 * directly. Any case that yields null falls back to uri.getPath().
 */
package com.zalleria.alo.common;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.zalleria.alo.manager.AndroidContext;
import com.zalleria.alo.util.AppLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Turns picked image URIs into files the upload can read.
 */
public class RealPathUtil {

    /**
     * Compares the authority exactly; a null authority gives false rather than throwing.
     */
    public static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    /**
     * Writes bitmap as JPEG to folder/name.jpg under the app's cache directory. The file is
     * returned even when writing failed; it then does not exist.
     */
    public static File saveBitmapToJpeg(Bitmap bitmap, String folder, String name) {
        // mkdirs returns false when the folder already exists, so its result is not checked; a
        // folder that can't be made surfaces as an IOException from the stream.
        File dir = new File(AndroidContext.instance().getApplication().getCacheDir(), folder);
        dir.mkdirs();
        File file = new File(dir, name + ".jpg");

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Quality 100 is the highest JPEG quality; an earlier file with the same name is
            // overwritten.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            AppLog.e("[ALO]", "RealPathUtil failed to save bitmap: " + file, e);
        } finally {
            // The stream is closed on every path, and a failing close is only logged.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    AppLog.e("[ALO]", "RealPathUtil failed to close: " + file, e);
                }
            }
        }
        return file;
    }

    /**
     * The file system path behind a picked URI: document URIs of the external storage, downloads
     * and media providers, other content URIs through their data column, file URIs as they are.
     * Falls back to the URI's own path when none of these applies.
     */
    public static String getRealPath(Context context, Uri uri) {
        String path = null;

        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            String authority = uri.getAuthority();

            if ("com.android.externalstorage.documents".equals(authority)) {
                // E.g. docId "primary:DCIM/a.jpg" gives the external storage directory plus
                // "/DCIM/a.jpg"; other volumes get no path here and fall back.
                String[] split = docId.split(":");
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                    path = Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if ("com.android.providers.downloads.documents".equals(authority)) {
                try {
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                    path = getDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    AppLog.e("[ALO]", "RealPathUtil non-numeric download id: " + docId, e);
                }
            } else if ("com.android.providers.media.documents".equals(authority)) {
                // E.g. "image:17" selects the images table and queries the row with _id 17; other
                // prefixes leave contentUri null and fall back.
                String[] split = docId.split(":");
                Uri contentUri = null;
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                if (contentUri != null && split.length > 1) {
                    path = getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
                }
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // Content URIs that are not document URIs are queried for their data column as they
            // are.
            path = getDataColumn(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            path = uri.getPath();
        }

        // The fallback is the URI's own path, which for a content URI need not name a real file.
        return path != null ? path : uri.getPath();
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        final String column = MediaStore.MediaColumns.DATA;
        Cursor cursor = null;
        try {
            // Projects only the data column and returns the first row's value.
            cursor = context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(column));
            }
        } catch (Exception e) {
            // Any exception from the query is logged and yields null, which getRealPath turns into
            // its fallback.
            AppLog.e("[ALO]", "RealPathUtil failed to query " + uri, e);
        } finally {
            // The cursor is closed on every path, including the return from inside the try.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
