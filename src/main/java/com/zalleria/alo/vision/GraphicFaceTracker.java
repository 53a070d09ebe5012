package com.zalleria.alo.vision;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;

/**
 * Face tracker for each detected individual. Forwards the tracking events to a
 * {@link TrackerWorker}.
 */
public class GraphicFaceTracker extends Tracker<Face> {

    private TrackerWorker<Face> mTrackerWorker;
    /**
     * One holder is reused for every event of this face, so receivers always get the same
     * instance, updated in place.
     */
    private TrackerObject<Face> mTrackerObject;

    public GraphicFaceTracker(TrackerWorker<Face> worker) {
        mTrackerWorker = worker;
        mTrackerObject = new TrackerObject<>();
    }

    /**
     * Start tracking the detected face instance.
     */
    @Override
    public void onNewItem(int faceId, Face item) {
        // The id is set only here; later events keep it.
        mTrackerObject.setId(faceId);
        mTrackerObject.setData(item);
        mTrackerWorker.onNewObject(mTrackerObject);
    }

    /**
     * Update the position/characteristics of the face.
     */
    @Override
    public void onUpdate(Detector.Detections<Face> detectionResults, Face face) {
        mTrackerObject.setData(face);
        mTrackerWorker.onUpdateObject(mTrackerObject);
    }

    /**
     * Called when the corresponding face was not detected in a frame.
     */
    @Override
    public void onMissing(Detector.Detections<Face> detectionResults) {
        // A face can be released here and again in onDone, or reappear through onUpdate, so
        // receivers must tolerate both.
        mTrackerWorker.onReleaseObject(mTrackerObject);
    }

    /**
     * Called when the face is assumed to be gone for good.
     */
    @Override
    public void onDone() {
        mTrackerWorker.onReleaseObject(mTrackerObject);
    }
}
