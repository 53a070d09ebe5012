// Stand-in for com.theartofdev.edmodo.cropper (Android-Image-Cropper). The picker and the crop
// screen are device UI, so this only starts them and reads their results:
// startPickImageActivity opens a chooser for images, getPickImageResultUri returns the picked
// image's uri, activity(uri)...start(activity) starts the crop screen for a result, and
// getActivityResult reads that result: the cropped image's uri is the result intent's data, the
// error (a Serializable Exception) and the rotation in degrees are the extras named below.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class CropImage {
    public static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = 200;
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    /** Extras of the crop screen's intent and of its result. */
    public static final String CROP_IMAGE_EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    private static final String CROP_IMAGE_EXTRA_ASPECT_RATIO_X = "CROP_IMAGE_EXTRA_ASPECT_RATIO_X";
    private static final String CROP_IMAGE_EXTRA_ASPECT_RATIO_Y = "CROP_IMAGE_EXTRA_ASPECT_RATIO_Y";
    private static final String CROP_IMAGE_EXTRA_FIX_ASPECT_RATIO = "CROP_IMAGE_EXTRA_FIX_ASPECT_RATIO";
    private static final String CROP_IMAGE_EXTRA_SCALE_TYPE = "CROP_IMAGE_EXTRA_SCALE_TYPE";
    public static final String CROP_IMAGE_EXTRA_ERROR = "CROP_IMAGE_EXTRA_ERROR";
    public static final String CROP_IMAGE_EXTRA_ROTATION = "CROP_IMAGE_EXTRA_ROTATION";

    private CropImage() {
    }

    /**
     * Offers only apps that return an image, unlike the library's chooser, which also lists camera
     * capture.
     */
    public static void startPickImageActivity(Activity activity) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(Intent.createChooser(pick, null), PICK_IMAGE_CHOOSER_REQUEST_CODE);
    }

    /**
     * Gives only the intent's data uri, where the library also returns the camera capture's uri
     * when no data came back.
     */
    public static Uri getPickImageResultUri(Context context, Intent data) {
        return data != null ? data.getData() : null;
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    public static ActivityResult getActivityResult(Intent data) {
        return data != null ? new ActivityResult(data) : null;
    }

    public static final class ActivityBuilder {
        private final Uri mSource;
        private int mAspectRatioX = 1;
        private int mAspectRatioY = 1;
        private boolean mFixAspectRatio;
        private CropImageView.ScaleType mScaleType = CropImageView.ScaleType.FIT_CENTER;

        private ActivityBuilder(Uri source) {
            mSource = source;
        }

        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            mAspectRatioX = aspectRatioX;
            mAspectRatioY = aspectRatioY;
            return this;
        }

        public ActivityBuilder setFixAspectRatio(boolean fixAspectRatio) {
            mFixAspectRatio = fixAspectRatio;
            return this;
        }

        public ActivityBuilder setScaleType(CropImageView.ScaleType scaleType) {
            mScaleType = scaleType;
            return this;
        }

        /**
         * Puts each option in its own extra, where the library passes them together in one options
         * object.
         */
        public void start(Activity activity) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(activity,
                    "com.theartofdev.edmodo.cropper.CropImageActivity"));
            intent.putExtra(CROP_IMAGE_EXTRA_SOURCE, mSource);
            intent.putExtra(CROP_IMAGE_EXTRA_ASPECT_RATIO_X, mAspectRatioX);
            intent.putExtra(CROP_IMAGE_EXTRA_ASPECT_RATIO_Y, mAspectRatioY);
            intent.putExtra(CROP_IMAGE_EXTRA_FIX_ASPECT_RATIO, mFixAspectRatio);
            intent.putExtra(CROP_IMAGE_EXTRA_SCALE_TYPE, mScaleType.name());
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {
        private final Uri mUri;
        private final Exception mError;
        private final int mRotation;

        /**
         * Reads the uri, error and rotation straight from the intent, where the library unpacks
         * one parcelled result extra.
         */
        private ActivityResult(Intent data) {
            mUri = data.getData();
            mError = (Exception) data.getSerializableExtra(CROP_IMAGE_EXTRA_ERROR);
            mRotation = data.getIntExtra(CROP_IMAGE_EXTRA_ROTATION, 0);
        }

        public Uri getUri() {
            return mUri;
        }

        public Exception getError() {
            return mError;
        }

        public int getRotation() {
            return mRotation;
        }
    }
}
