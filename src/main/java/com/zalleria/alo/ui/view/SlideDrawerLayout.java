/*
 * Linear layout that reports its on-screen bounds after every layout pass and, once inflated,
 * styles and starts an animated text label inside it. The listener is optional; with none set,
 * layout proceeds without computing the bounds.
 */
package com.zalleria.alo.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalleria.alo.R;
import com.zalleria.alo.manager.AndroidContext;

public class SlideDrawerLayout extends LinearLayout {

    public interface OnDrawerLayoutListener {
        void onDrawerLayout(Rect drawerRect);
    }

    private ImageView mSlideDrawer;
    private HolyTextView mSlideText;
    private OnDrawerLayoutListener mOnDrawerLayoutListener;

    public SlideDrawerLayout(Context context) {
        super(context);
    }

    public SlideDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideDrawerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private boolean isActionDown = false;
    /**
     * Reused on every layout pass, so listeners receive the same Rect instance each time and must
     * copy it if they keep it.
     */
    private Rect mDrawerRect = new Rect();

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mOnDrawerLayoutListener != null) {
            // The rect is in root-view coordinates and clipped to the part of the layout that is
            // currently visible.
            getGlobalVisibleRect(mDrawerRect);
            mOnDrawerLayoutListener.onDrawerLayout(mDrawerRect);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mSlideDrawer = (ImageView) findViewById(R.id.slide_drawer);
        mSlideText= (HolyTextView) findViewById(R.id.slide_text);
        setUpSlideText(mSlideText);
    }

    private void setUpSlideText(HolyTextView slideText) {
        // Loads the bold font from the application's assets each time the layout is inflated, then
        // starts a text animation with direction 1 lasting 1700 ms.
        Typeface typeface = Typeface.createFromAsset(AndroidContext.instance().getApplication().getResources().getAssets(), "fonts/moon_bold.otf");
        slideText.setShaderType(1);
        slideText.setTypeface(typeface);
        new HolyTextAnimator().setDirection(1).setDuration(1700L).start(slideText);
    }

    public boolean isActionDown() {
        return isActionDown;
    }

    public void setOnDrawerLayoutListener(OnDrawerLayoutListener listener) {
        mOnDrawerLayoutListener = listener;
    }
}
