/*
 * Creates uniquely named image files in named folders under the external storage's dcim directory,
 * and asks the media scanner to index files so they show up in galleries. The JPEG, PNG and GIF
 * helpers all funnel into createTempFileByAlbum. That method asks getAlbum for the folder and then
 * lets File.createTempFile pick a free name.
 */
package com.zalleria.alo.alortc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Class which provides Album access.
 */

public class AloRtcAlbumFactory {
    private static final String ALBUM_NAME = "ALO";

    private static final String CAMERA_DIR = "/dcim/";

    private static final String GIF_FILE_SUFFIX = ".gif";
    private static final String PNG_FILE_SUFFIX = ".png";
    private static final String JPEG_FILE_SUFFIX = ".jpg";

    private static final String IMAGE_FILE_PREFIX = "img_";

    /**
     * Returns null when storage is not mounted writable, or when the folder can neither be created
     * nor already exists. mkdirs returns false for an existing folder too, which is why existence
     * is checked before giving up.
     */
    public static File getAlbum(String name) {
        if (!isExternalStorageWritable()) return null;

        File aloAlbum = new File(Environment.getExternalStorageDirectory()
                + CAMERA_DIR + name);

        if (!aloAlbum.mkdirs()) {
            if (!aloAlbum.exists()) return null;
        }

        return aloAlbum;
    }

    public static File createJpegTempFile() throws IOException {
        return createJpegTempFileByAlbum(ALBUM_NAME);
    }

    public static File createJpegTempFileByAlbum(String name) throws IOException {
        return createTempFileByAlbum(name, IMAGE_FILE_PREFIX, JPEG_FILE_SUFFIX);
    }

    public static File createPngTempFile() throws IOException {
        return createPngTempFileByAlbum(ALBUM_NAME);
    }

    public static File createPngTempFileByAlbum(String name) throws IOException {
        return createTempFileByAlbum(name, IMAGE_FILE_PREFIX, PNG_FILE_SUFFIX);
    }

    public static File createGifTempFile() throws IOException {
        return createGifTempFileByAlbum(ALBUM_NAME);
    }

    public static File createGifTempFileByAlbum(String name) throws IOException {
        return createTempFileByAlbum(name, IMAGE_FILE_PREFIX, GIF_FILE_SUFFIX);
    }

    /**
     * Name is the prefix plus a second-resolution yyyyMMdd_HHmmss stamp and an underscore.
     * File.createTempFile then appends a random part and the suffix, so two calls in the same
     * second still get distinct files.
     */
    public static File createTempFileByAlbum(String name, String prefix, String suffix) throws IOException {
        @SuppressLint("SimpleDateFormat") String timeStamp = new
                SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        String imageFileName = prefix + timeStamp + "_";

        // If getAlbum returns null, File.createTempFile uses the system default temporary
        // directory instead of failing.
        File aloAlbumFile = getAlbum(name);

        return File.createTempFile(imageFileName, suffix, aloAlbumFile);
    }

    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Unlike the writable check, a read-only mount also counts.
     */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }


    /**
     * Sends a broadcast carrying the file URI so the scanner indexes that one file; this returns
     * without waiting for the scan.
     */
    public static void scanAlbumFile(Context context, String path) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(path);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    public static void scanAlbumFile(Context context, File file) {
        scanAlbumFile(context, file.getAbsolutePath());
    }

    public static void scanAlbumFiles(Context context, File[] files) {
        String[] paths = new String[files.length];

        for (int i = 0; i < files.length; i++) {
            paths[i] = files[i].getAbsolutePath();
        }

        // Null MIME types let the scanner infer each type from the file extension. The completion
        // callback ignores its results, so callers get no notice when scanning ends.
        MediaScannerConnection.scanFile(context,
                paths,
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
    }

    /**
     * True when at least one activity resolves an intent with this action under default matching.
     */
    public static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> resolveInfo =
                packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo.size() > 0;
    }
}
