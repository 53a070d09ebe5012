// Stand-in for Google Mobile Vision (face detection, a device/native service): an image frame
// given to a detector, with its size and rotation (quarter turns).
package com.google.android.gms.vision;

import java.nio.ByteBuffer;

public class Frame {
    private ByteBuffer mData;
    private int mWidth;
    private int mHeight;
    private int mFormat;
    private int mId;
    private long mTimestampMillis;
    private int mRotation;

    private Frame() {
    }

    public Metadata getMetadata() {
        return new Metadata();
    }

    public class Metadata {
        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        /** Quarter turns: 0 to 3. */
        public int getRotation() {
            return mRotation;
        }
    }

    public static class Builder {
        private final Frame mFrame = new Frame();

        /**
         * Keeps the buffer unchecked, while Mobile Vision rejects one smaller than width times
         * height.
         */
        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            mFrame.mData = data;
            mFrame.mWidth = width;
            mFrame.mHeight = height;
            mFrame.mFormat = format;
            return this;
        }

        public Builder setId(int id) {
            mFrame.mId = id;
            return this;
        }

        public Builder setTimestampMillis(long timestampMillis) {
            mFrame.mTimestampMillis = timestampMillis;
            return this;
        }

        public Builder setRotation(int rotation) {
            mFrame.mRotation = rotation;
            return this;
        }

        /**
         * Builds even without image data, where Mobile Vision throws.
         */
        public Frame build() {
            return mFrame;
        }
    }
}
