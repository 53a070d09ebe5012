/*
 * Shrinks a TextView's font so its text fits on one line within the view's current width. It
 * starts from a pixel maximum and never goes below a pixel minimum.
 */
package com.zalleria.alo.urlcall.util;

import android.graphics.Paint;
import android.util.TypedValue;
import android.widget.TextView;

public class ViewUtil {
    private ViewUtil() {}

    public static void resizeText(TextView textView, int maxSize, int minSize) {
        Paint paint = textView.getPaint();
        int width = textView.getWidth();
        // A width of zero means the view has not been laid out yet, so nothing is changed.
        if(width == 0) return;

        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxSize);
        // Measured at maxSize, so the ratio is how far the text must scale. For example, width 200
        // and text 400 pixels wide at 40px gives 0.5, so the size becomes 20px unless minSize is
        // larger.
        float ratio = width / paint.measureText(textView.getText().toString());
        if(ratio <= 1.0f) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(minSize, maxSize * ratio));
        }
    }
}
