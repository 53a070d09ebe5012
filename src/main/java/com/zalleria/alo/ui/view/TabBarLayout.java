package com.zalleria.alo.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.zalleria.alo.R;

import java.util.ArrayList;

/**
 * Bottom tab bar: one equal-width tab per Model (icon above title), bound to a ViewPager so a tap
 * selects the page and a page change selects the tab. A selection change fades the old tab out
 * and the new one in; onStartTabSelected is called when it begins and onEndTabSelected when the
 * fade ends. When badged, a strip of the badge radius is kept above the tabs and each Model can
 * show a badge (rounded label) at the top right of its icon.
 */
public class TabBarLayout extends View {

    public interface OnTabBarSelectedIndexListener {
        void onStartTabSelected(Model model, int index);

        void onEndTabSelected(Model model, int index);

        /**
         * true when a finger goes down on the bar, false when it is lifted or the touch is
         * cancelled. On a tap that changes the tab, onStartTabSelected comes before the false.
         */
        void onTapStateChanged(boolean tapped);
    }

    public static class Model {
        private Drawable mIcon;
        private int mColor;
        private String mTitle = "";
        private String mBadgeTitle = "";
        private boolean mIsBadgeShowed;
        private View mParent;

        private Model(Builder builder) {
            mIcon = builder.mIcon;
            mColor = builder.mColor;
            mTitle = builder.mTitle;
        }

        public void setBadgeTitle(String badgeTitle) {
            mBadgeTitle = badgeTitle;
            invalidateParent();
        }

        public void showBadge() {
            mIsBadgeShowed = true;
            invalidateParent();
        }

        public void hideBadge() {
            mIsBadgeShowed = false;
            invalidateParent();
        }

        public boolean isBadgeShowed() {
            return mIsBadgeShowed;
        }

        private void invalidateParent() {
            if (mParent != null) {
                mParent.postInvalidate();
            }
        }

        public static class Builder {
            private Drawable mIcon;
            private int mColor;
            private String mTitle = "";

            /**
             * @param icon  tab icon; a state list icon shows its selected state on the current tab
             * @param color colour of the current tab's title
             */
            public Builder(Drawable icon, int color) {
                mIcon = icon != null ? icon.mutate() : null;
                mColor = color;
            }

            public Builder title(String title) {
                mTitle = title;
                return this;
            }

            public Model build() {
                return new Model(this);
            }
        }
    }

    private static final long ANIMATION_DURATION = 300;
    private static final int INACTIVE_ICON_ALPHA = 128;
    private static final int INACTIVE_TITLE_COLOR = Color.GRAY;
    private static final float ICON_SIZE_FRACTION = 0.5f;
    private static final float TITLE_SIZE_FRACTION = 0.2f;
    private static final int[] STATE_SELECTED = {android.R.attr.state_selected};
    private static final int[] STATE_NORMAL = {};

    private ArrayList<Model> mModels = new ArrayList<>();
    private OnTabBarSelectedIndexListener mOnTabBarSelectedIndexListener;
    private ViewPager mViewPager;

    private int mIndex = 0;
    private int mLastIndex = -1;
    // Progress of the current selection change, 1 when none is running.
    private float mFraction = 1f;
    private final ValueAnimator mAnimator = ValueAnimator.ofFloat(0f, 1f);

    private boolean mIsBadged;
    private float mBadgeRadius;
    private boolean mIsModelClickEnabled = true;
    private boolean mIsTapped;
    private int mTouchIndex = -1;

    private final Paint mTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBadgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBadgeTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBadgeRect = new RectF();
    private final ArgbEvaluator mArgbEvaluator = new ArgbEvaluator();

    private final ViewPager.SimpleOnPageChangeListener mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // Pages changed by code (not by a tap) select their tab too.
            if (position != mIndex && position < mModels.size()) {
                startSelection(position);
            }
        }
    };

    public TabBarLayout(Context context) {
        super(context);
        init();
    }

    public TabBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TabBarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mBadgeRadius = getResources().getDimension(R.dimen.tabbar_badge_radius);

        mTitlePaint.setTextAlign(Paint.Align.CENTER);
        mBadgePaint.setColor(Color.RED);
        mBadgeTitlePaint.setColor(Color.WHITE);
        mBadgeTitlePaint.setTextAlign(Paint.Align.CENTER);
        mBadgeTitlePaint.setTypeface(Typeface.DEFAULT_BOLD);
        mBadgeTitlePaint.setTextSize(mBadgeRadius * 1.2f);

        mAnimator.setDuration(ANIMATION_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mFraction = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mFraction = 1f;
                invalidate();
                if (mOnTabBarSelectedIndexListener != null) {
                    mOnTabBarSelectedIndexListener.onEndTabSelected(mModels.get(mIndex), mIndex);
                }
            }
        });
    }

    public void setOnTabBarSelectedIndexListener(OnTabBarSelectedIndexListener listener) {
        mOnTabBarSelectedIndexListener = listener;
    }

    public boolean isAnimating() {
        return mAnimator.isRunning();
    }

    /**
     * Reserves the badge strip above the tabs; the view's height must include it.
     */
    public void setIsBadged(boolean isBadged) {
        mIsBadged = isBadged;
        invalidate();
    }

    public void setBadgeBgColor(int color) {
        mBadgePaint.setColor(color);
        invalidate();
    }

    public void setModels(ArrayList<Model> models) {
        mModels = models;
        for (Model model : models) {
            model.mParent = this;
        }
        invalidate();
    }

    /**
     * While disabled, taps on the bar are ignored.
     */
    public void setModelClickEnabled(boolean enabled) {
        mIsModelClickEnabled = enabled;
    }

    /**
     * Binds the pager and shows page and tab index without animation or callbacks.
     */
    public void setViewPager(ViewPager viewPager, int index) {
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mPageChangeListener);
        }
        mViewPager = viewPager;
        mIndex = index;
        mLastIndex = -1;
        mFraction = 1f;
        mViewPager.addOnPageChangeListener(mPageChangeListener);
        mViewPager.setCurrentItem(index, false);
        invalidate();
    }

    private void setModelIndex(int index) {
        if (index == mIndex) {
            return;
        }
        startSelection(index);
        if (mViewPager != null) {
            mViewPager.setCurrentItem(index, true);
        }
    }

    private void startSelection(int index) {
        // A change still running ends first, so every start gets its end.
        if (mAnimator.isRunning()) {
            mAnimator.end();
        }
        mLastIndex = mIndex;
        mIndex = index;
        mFraction = 0f;
        if (mOnTabBarSelectedIndexListener != null) {
            mOnTabBarSelectedIndexListener.onStartTabSelected(mModels.get(index), index);
        }
        mAnimator.start();
    }

    private int indexAt(float x) {
        int index = (int) (x / ((float) getWidth() / mModels.size()));
        return Math.max(0, Math.min(mModels.size() - 1, index));
    }

    private void setTapped(boolean tapped) {
        mIsTapped = tapped;
        if (mOnTabBarSelectedIndexListener != null) {
            mOnTabBarSelectedIndexListener.onTapStateChanged(tapped);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!mIsModelClickEnabled || mModels.isEmpty() || mAnimator.isRunning()) {
                    return false;
                }
                mTouchIndex = indexAt(event.getX());
                setTapped(true);
                return true;
            case MotionEvent.ACTION_UP:
                if (!mIsTapped) {
                    return false;
                }
                // A tap selects the tab it went down on, if it is lifted on the same tab.
                boolean inside = event.getY() >= 0 && event.getY() <= getHeight()
                        && event.getX() >= 0 && event.getX() <= getWidth();
                if (mIsModelClickEnabled && inside && indexAt(event.getX()) == mTouchIndex) {
                    setModelIndex(mTouchIndex);
                }
                setTapped(false);
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mIsTapped) {
                    setTapped(false);
                }
                return true;
        }
        return mIsTapped;
    }

    /**
     * How much tab i shows as selected, 0..1.
     */
    private float selection(int i) {
        if (i == mIndex) {
            return mFraction;
        } else if (i == mLastIndex) {
            return 1f - mFraction;
        }
        return 0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = mModels.size();
        if (count == 0) {
            return;
        }

        float top = mIsBadged ? mBadgeRadius : 0f;
        float contentHeight = getHeight() - top;
        float modelWidth = (float) getWidth() / count;
        float iconSize = contentHeight * ICON_SIZE_FRACTION;
        float titleSize = contentHeight * TITLE_SIZE_FRACTION;
        mTitlePaint.setTextSize(titleSize);
        Paint.FontMetrics metrics = mTitlePaint.getFontMetrics();
        float titleHeight = metrics.descent - metrics.ascent;
        // Icon and title are centred together in the content area.
        float iconTop = top + (contentHeight - iconSize - titleHeight) / 2f;
        float titleBaseline = iconTop + iconSize - metrics.ascent;

        for (int i = 0; i < count; i++) {
            Model model = mModels.get(i);
            float selection = selection(i);
            float centerX = modelWidth * i + modelWidth / 2f;

            if (model.mIcon != null) {
                model.mIcon.setBounds((int) (centerX - iconSize / 2f), (int) iconTop,
                        (int) (centerX + iconSize / 2f), (int) (iconTop + iconSize));
                model.mIcon.setState(selection > 0.5f ? STATE_SELECTED : STATE_NORMAL);
                model.mIcon.setAlpha((int) (INACTIVE_ICON_ALPHA + (255 - INACTIVE_ICON_ALPHA) * selection));
                model.mIcon.draw(canvas);
            }

            if (model.mTitle != null) {
                mTitlePaint.setColor((Integer) mArgbEvaluator.evaluate(selection, INACTIVE_TITLE_COLOR, model.mColor));
                canvas.drawText(model.mTitle, centerX, titleBaseline, mTitlePaint);
            }

            if (mIsBadged && model.mIsBadgeShowed) {
                drawBadge(canvas, model, centerX + iconSize / 2f, top);
            }
        }
    }

    private void drawBadge(Canvas canvas, Model model, float centerX, float centerY) {
        String title = model.mBadgeTitle != null ? model.mBadgeTitle : "";
        // A round badge, widened into a pill for longer titles.
        float width = Math.max(mBadgeRadius * 2f, mBadgeTitlePaint.measureText(title) + mBadgeRadius);
        mBadgeRect.set(centerX - width / 2f, centerY - mBadgeRadius, centerX + width / 2f, centerY + mBadgeRadius);
        canvas.drawRoundRect(mBadgeRect, mBadgeRadius, mBadgeRadius, mBadgePaint);

        Paint.FontMetrics metrics = mBadgeTitlePaint.getFontMetrics();
        float baseline = centerY - (metrics.ascent + metrics.descent) / 2f;
        canvas.drawText(title, centerX, baseline, mBadgeTitlePaint);
    }
}
