/*
 * Adds to a frame worker callbacks for when a tracked object appears, updates or is released.
 */
package com.zalleria.alo.vision;

import org.webrtc.FrameWorker;

public interface TrackerWorker<T> extends FrameWorker{

    void onNewObject(TrackerObject<T> object);
    void onUpdateObject(TrackerObject<T> object);
    void onReleaseObject(TrackerObject<T> object);
}
