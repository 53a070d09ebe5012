package com.zalleria.alo.vision;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.face.Face;

/**
 * Face tracker for each detected individual. Passes the tracking events to
 * {@link DebugFaceTracker} and forwards them to a {@link TrackerWorker}.
 */
public class GraphicFaceTrackerDebugger extends DebugFaceTracker {

    private TrackerWorker<Face> mTrackerWorker;
    /**
     * Reused for every event of this face, so the worker always receives this same instance.
     */
    private TrackerObject<Face> mTrackerObject;

    public GraphicFaceTrackerDebugger(TrackerWorker<Face> worker, GraphicOverlay overlay) {
        super(overlay);
        mTrackerWorker = worker;
        mTrackerObject = new TrackerObject<>();
    }

    /**
     * Start tracking the detected face instance.
     */
    @Override
    public void onNewItem(int faceId, Face item) {
        // The debug overlay is updated before the worker on every event.
        super.onNewItem(faceId, item);
        mTrackerObject.setId(faceId);
        mTrackerObject.setData(item);
        mTrackerWorker.onNewObject(mTrackerObject);
    }

    /**
     * Update the position/characteristics of the face.
     */
    @Override
    public void onUpdate(Detector.Detections<Face> detectionResults, Face face) {
        super.onUpdate(detectionResults, face);
        mTrackerObject.setData(face);
        mTrackerWorker.onUpdateObject(mTrackerObject);
    }

    /**
     * Called when the corresponding face was not detected in a frame.
     */
    @Override
    public void onMissing(Detector.Detections<Face> detectionResults) {
        super.onMissing(detectionResults);
        // Together with onDone, this can release the same object twice, and a later onUpdate can
        // revive it.
        mTrackerWorker.onReleaseObject(mTrackerObject);
    }

    /**
     * Called when the face is assumed to be gone for good.
     */
    @Override
    public void onDone() {
        super.onDone();
        mTrackerWorker.onReleaseObject(mTrackerObject);
    }
}
