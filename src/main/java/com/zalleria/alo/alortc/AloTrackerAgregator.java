/*
 * Sets up face detection for video frames: load creates and initializes an AloTrackerAdapter,
 * copies the face and left-eye cascade resources into files in the app-private cascade directory,
 * and builds an AloFaceTracker from those paths with face sizes scaled to the display-oriented
 * frame height. process then feeds each frame through the adapter into the tracker, and getObjects
 * returns the tracker's results. If copying fails, the tracker stays null, so process returns 0
 * and getObjects an empty array.
 */
package com.zalleria.alo.alortc;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;

import com.zalleria.alo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AloTrackerAgregator {

    /**
     * Face size bounds as fractions of the oriented frame height; a height of 480 gives
     * round(72.0)=72 and round(384.0)=384 pixels.
     */
    private static final float MIN_FACE_SIZE = 0.15f;
    private static final float MAX_FACE_SIZE = 0.8f;
    private static final int MAX_FACE_NUM = 1;

    private AloTrackerAdapter mAdapter;
    private AloFaceTracker mTracker;

    public void release() {
        if(mAdapter != null) {
            mAdapter.release();
        }

        if(mTracker != null) {
            mTracker.release();
        }
    }

    /**
     * Calling load again releases the previous adapter and tracker first, so one instance can be
     * reloaded with a new size or orientation.
     */
    public void load(Context context, int width, int height, int displayOrientation, boolean mirror) {
        if(mAdapter != null) {
            release();
        }

        mAdapter = new AloTrackerAdapter();
        mAdapter.initVideo(width, height, displayOrientation, mirror);

        try {
            File cascadeDir = context.getDir("cascade", Context.MODE_PRIVATE);

            File cascadeFile = new File(cascadeDir, "lbpcascade_frontalface.xml");
            File eyeCascadeFile = new File(cascadeDir, "haarcascade_lefteye_2splits.xml");

            // Try-with-resources closes all four streams before the tracker is given the file
            // paths, so the copied files are complete when read.
            try (InputStream objInput = context.getResources().openRawResource(R.raw.lbpcascade_frontalface);
                 InputStream eyeInput = context.getResources().openRawResource(R.raw.haarcascade_lefteye_2splits);
                 FileOutputStream objectOutput = new FileOutputStream(cascadeFile);
                 FileOutputStream eyeOutput = new FileOutputStream(eyeCascadeFile)) {

            // One 4096-byte buffer serves both copies; each write uses only bytesRead bytes, so a
            // final partial chunk is copied exactly.
            byte[] buffer = new byte[4096];
            int bytesRead;

            while((bytesRead = objInput.read(buffer)) != -1) {
                objectOutput.write(buffer, 0, bytesRead);
            }

            while((bytesRead = eyeInput.read(buffer)) != -1) {
                eyeOutput.write(buffer, 0, bytesRead);
            }
            }

            Rect videoSize = AloRtcVideoFilter.getDisplayOrientedVideoSize(displayOrientation, width, height);

            mTracker = new AloFaceTracker(
                    new AloEyeTracker(eyeCascadeFile.getAbsolutePath()),
                    cascadeFile.getAbsolutePath(), 1);

            mTracker.setScaleFactor(1.3f);
            mTracker.setObjectSize(Math.round(videoSize.height() * MIN_FACE_SIZE), Math.round(videoSize.height() * MAX_FACE_SIZE));
            mTracker.start();
            cascadeDir.delete();
        }
        catch (IOException e) {
            mTracker = null;
            Log.d("alortc_jni", "error while load alotrackeragregator file");
        }
    }

    /**
     * Aligns the frame in the adapter first, because detect takes the adapter as its input, then
     * returns detect's result.
     */
    public int process(Object aloRtcVideoFrame) {
        if(mTracker == null) {
            return 0;
        }
        mAdapter.alignVideo(aloRtcVideoFrame);
        return mTracker.detect(mAdapter);
    }

    public AloFace[] getObjects() {
        if(mTracker == null) {
            return new AloFace[0];
        }
        return mTracker.getObjects();
    }

};
