// Stand-in for Google Mobile Vision (face detection, a device/native service). No image is
// analysed: every frame holds one face (id 0) in the middle of the upright frame, a third of its
// width wide and 1.2 times as tall, so the face-tracking path runs.
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

public class FaceDetector extends Detector<Face> {
    public static final int ALL_CLASSIFICATIONS = 1;

    private FaceDetector() {
    }

    @Override
    protected SparseArray<Face> detect(Frame frame) {
        Frame.Metadata metadata = frame.getMetadata();
        boolean sideways = metadata.getRotation() % 2 == 1;
        int width = sideways ? metadata.getHeight() : metadata.getWidth();
        int height = sideways ? metadata.getWidth() : metadata.getHeight();
        float faceWidth = width / 3f;
        float faceHeight = faceWidth * 1.2f;
        SparseArray<Face> faces = new SparseArray<>();
        faces.put(0, new Face(0, new PointF((width - faceWidth) / 2f, (height - faceHeight) / 2f),
                faceWidth, faceHeight));
        return faces;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setProminentFaceOnly(boolean prominentFaceOnly) {
            return this;
        }

        public Builder setClassificationType(int classificationType) {
            return this;
        }

        public Builder setMinFaceSize(float proportionalMinFaceSize) {
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector();
        }
    }
}
