/*
 * A RelativeLayout that compares its measured height before and after each measure pass. When the
 * height changes it tells the hosting Context, if that Context implements ImeUtil.ImeStateHost.
 */
package com.zalleria.alo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.zalleria.alo.util.ImeUtil;

public class ImeDetectRelativeLayout extends RelativeLayout {
    public ImeDetectRelativeLayout(Context context) {
        super(context);
    }

    public ImeDetectRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImeDetectRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height from the previous pass; it is 0 on the first pass, so a first measure with a
        // nonzero height is also reported.
        int originalHeight = getMeasuredHeight();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (originalHeight != getMeasuredHeight()){
            // The raw height measure spec is passed on, so it carries the mode as well as the
            // size.
            if (getContext() instanceof ImeUtil.ImeStateHost) {
                ((ImeUtil.ImeStateHost)getContext()).onDisplayHeightChanged(heightMeasureSpec);
            }
        }
    }
}
