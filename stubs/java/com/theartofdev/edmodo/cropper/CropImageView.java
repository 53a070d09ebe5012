// Stand-in for com.theartofdev.edmodo.cropper (Android-Image-Cropper): only the scale type the
// crop screen is started with; the crop view itself is device UI and not part of this stand-in.
package com.theartofdev.edmodo.cropper;

public final class CropImageView {
    private CropImageView() {
    }

    public enum ScaleType {
        FIT_CENTER
    }
}
