/*
 * Moves a single FaceGraphic on and off the overlay as the detector reports one face. A new face
 * only stores its data. Each update adds the graphic and stores the latest face. A missing frame
 * or the end of tracking removes the graphic. The graphic keeps its last face, so it can be shown
 * again when updates resume.
 */
package com.zalleria.alo.vision;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;

/**
 * Face tracker that shows the tracked face as a box on a GraphicOverlay, for debugging. The box
 * is in the detector's frame coordinates.
 */
public class DebugFaceTracker extends Tracker<Face> {
    private final GraphicOverlay mOverlay;
    private final FaceGraphic mFaceGraphic;

    public DebugFaceTracker(GraphicOverlay overlay) {
        mOverlay = overlay;
        mFaceGraphic = new FaceGraphic(overlay);
    }

    @Override
    public void onNewItem(int faceId, Face item) {
        mFaceGraphic.setFace(item);
    }

    @Override
    public void onUpdate(Detector.Detections<Face> detectionResults, Face face) {
        // Adding on every update brings the graphic back after onMissing removed it. The overlay's
        // HashSet keeps this instance from being listed twice.
        mOverlay.add(mFaceGraphic);
        mFaceGraphic.setFace(face);
    }

    @Override
    public void onMissing(Detector.Detections<Face> detectionResults) {
        mOverlay.remove(mFaceGraphic);
    }

    @Override
    public void onDone() {
        mOverlay.remove(mFaceGraphic);
    }

    private static class FaceGraphic extends GraphicOverlay.Graphic {
        private static final float BOX_STROKE_WIDTH = 5.0f;

        private final Paint mBoxPaint = new Paint();
        /**
         * Volatile because setFace is called from the detector's tracker callbacks while draw runs
         * when the overlay view draws.
         */
        private volatile Face mFace;

        FaceGraphic(GraphicOverlay overlay) {
            super(overlay);
            mBoxPaint.setColor(Color.GREEN);
            mBoxPaint.setStyle(Paint.Style.STROKE);
            mBoxPaint.setStrokeWidth(BOX_STROKE_WIDTH);
        }

        void setFace(Face face) {
            mFace = face;
            postInvalidate();
        }

        @Override
        public void draw(Canvas canvas) {
            // Reads the field once, so the null check and the drawing use the same face even if
            // setFace runs meanwhile.
            Face face = mFace;
            if (face == null) {
                return;
            }
            PointF position = face.getPosition();
            // For example, position (10, 20) with width 100 and height 50 gives a box from (10,
            // 20) to (110, 70).
            canvas.drawRect(position.x, position.y, position.x + face.getWidth(),
                    position.y + face.getHeight(), mBoxPaint);
        }
    }
}
