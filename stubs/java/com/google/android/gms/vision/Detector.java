// Stand-in for Google Mobile Vision (face detection, a device/native service): a detector finds
// items in each frame it receives and hands them, at once, to its processor.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {
    private Processor<T> mProcessor;

    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        void release();
    }

    public static class Detections<T> {
        private final SparseArray<T> mDetectedItems;

        public Detections(SparseArray<T> detectedItems) {
            mDetectedItems = detectedItems;
        }

        public SparseArray<T> getDetectedItems() {
            return mDetectedItems;
        }
    }

    /** Finds the items in the frame, keyed by tracking id. */
    protected abstract SparseArray<T> detect(Frame frame);

    public void setProcessor(Processor<T> processor) {
        mProcessor = processor;
    }

    public boolean isOperational() {
        return true;
    }

    public void receiveFrame(Frame frame) {
        SparseArray<T> items = detect(frame);
        if (mProcessor != null) {
            mProcessor.receiveDetections(new Detections<>(items));
        }
    }

    public void release() {
        if (mProcessor != null) {
            mProcessor.release();
            mProcessor = null;
        }
    }
}
