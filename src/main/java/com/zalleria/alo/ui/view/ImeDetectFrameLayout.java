package com.zalleria.alo.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.zalleria.alo.util.ImeUtil;

/**
 * EventRootLayout that tells its ImeStateHost context when its measured height changes, which
 * is how an opening or closing soft keyboard is noticed (same measure logic as
 * ImeDetectRelativeLayout).
 */
public class ImeDetectFrameLayout extends EventRootLayout {
    public ImeDetectFrameLayout(Context context) {
        super(context);
    }

    public ImeDetectFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImeDetectFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // As in ImeDetectRelativeLayout: the first measure always reports, and the host receives
        // the encoded heightMeasureSpec, not pixels.
        int originalHeight = getMeasuredHeight();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (originalHeight != getMeasuredHeight()) {
            if (getContext() instanceof ImeUtil.ImeStateHost) {
                ((ImeUtil.ImeStateHost) getContext()).onDisplayHeightChanged(heightMeasureSpec);
            }
        }
    }
}
