/*
 * Turns a frame's RGBA bytes into an Android bitmap rotated by the stored rotation, and offers a
 * static pass-through to a native colour-space converter.
 */
package com.zalleria.alo.alortc;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.nio.ByteBuffer;

import org.webrtc.RtcVideoFrame;

public class AloRtcSnapShot {

    private RtcVideoFrame mFrame;
    private int mRotation;
    private int mFacing;

    public AloRtcSnapShot(RtcVideoFrame frame, int rotation, int facing) {
        mFrame = frame;
        mRotation = rotation;
        mFacing = facing;
    }

    public Bitmap getSnapShot() {
        byte[] rgbaByteArray = mFrame.rgba();

        int rgbaArrayLength = rgbaByteArray.length;
        int rgbaPlanes = mFrame.channels;

        // Throws ArrayStoreException when the buffer holds fewer than width*height*channels bytes.
        if (rgbaArrayLength < (mFrame.width*mFrame.height*rgbaPlanes)) throw new ArrayStoreException();

        // Holds one int per group of channels bytes; a trailing partial group is dropped.
        int[] intArray = new int[(int)Math.floor(rgbaArrayLength/rgbaPlanes)];

        int i = 0;

        // pack RGBA bytes into ARGB ints
        for(;i <= (rgbaArrayLength-rgbaPlanes);i += rgbaPlanes) {
            // Reads each group as R,G,B,A and packs it as ARGB; for example, bytes
            // 0x10,0x20,0x30,0xFF become 0xFF102030. The i+3 index requires at least 4 channels.
            intArray[i/rgbaPlanes] = ((int)(rgbaByteArray[i + 3] & 0xff) << 24) + ((int)(rgbaByteArray[i] & 0xff) << 16) + ((int)(rgbaByteArray[i + 1] & 0xff) <<8) + (int)(rgbaByteArray[i + 2] & 0xff);

        }

        Bitmap snapShotBitmap;

        if (mRotation == 0) {
            snapShotBitmap= Bitmap.createBitmap(intArray, mFrame.width, mFrame.height, Bitmap.Config.ARGB_8888);
        } else {
            Bitmap rotatedBitmap = Bitmap.createBitmap(intArray, mFrame.width, mFrame.height, Bitmap.Config.ARGB_8888);

            Matrix rotationMatrix = new Matrix();
            rotationMatrix.postRotate(mRotation);

            // Rotating the whole frame gives a bitmap whose bounds follow the rotation, such as
            // height by width for 90 degrees. The unrotated source is then recycled.
            snapShotBitmap = Bitmap.createBitmap(rotatedBitmap, 0,0, mFrame.width, mFrame.height, rotationMatrix, true);

            rotatedBitmap.recycle();
        }


        return snapShotBitmap;
    }

    public static void convertColorSpaceNv21ToRgba(ByteBuffer nv21, ByteBuffer rgba, int width, int height, int strides) {
        nativeConvertColorSpaceNv21ToRgba(nv21, rgba, width, height, strides);
    }

    private static native void nativeConvertColorSpaceNv21ToRgba(ByteBuffer nv21, ByteBuffer rgba, int width, int height, int strides);
}
