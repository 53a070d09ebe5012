/*
 * Positions, resizes and animates a floating action button held inside a container view.
 * Horizontal placement is a translationX computed from the width given to setScreenWidth, so
 * alignment does nothing until that width is set; onPageScrolled moves the button in proportion
 * toward the end alignment as pages scroll. scaleIn and scaleOut animate the container's scale and
 * the button's alpha through AnimUtils, and resetIn restores the scaled-in state without
 * animation. Alignment and resizing can each be animated or applied at once.
 */
package com.zalleria.alo.urlcall;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageButton;

import com.zalleria.alo.R;

public class FloatingActionButtonController {
    /**
     * Alignment values accepted by align and getTranslationXForAlignment; each maps to a
     * horizontal translation, not to layout gravity.
     */
    public static final int ALIGN_MIDDLE = 0;
    public static final int ALIGN_QUARTER_END = 1;
    public static final int ALIGN_END = 2;

    // Floating Action Button animation constants.
    private static final int FAB_ICON_FADE_OUT_DURATION = 66;
    /**
     * Values in milliseconds; the icon fade starts 100 ms after the container starts scaling in.
     */
    private static final int FAB_SCALE_IN_DURATION      = 266;
    private static final int FAB_SCALE_IN_FADE_IN_DELAY = 100;

    private final View mFloatingActionButtonContainer;
    private final ImageButton mFloatingActionButton;
    /**
     * Stays null below Lollipop, where align keeps the animator's default interpolator.
     */
    private Interpolator mFabInterpolator;

    private final int mFloatingActionButtonWidth;
    private final int mFloatingActionButtonMarginRight;
    private final int mAnimationDuration;

    /**
     * Zero until setScreenWidth is called; align returns early while it is zero.
     */
    private int mScreenWidth;

    public FloatingActionButtonController(Activity activity, View container, ImageButton floatingActionButton) {
        Resources res = activity.getResources();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mFabInterpolator = AnimationUtils.loadInterpolator(
                    activity, android.R.interpolator.fast_out_slow_in);
        }
        mFloatingActionButtonWidth = res.getDimensionPixelSize(R.dimen.floating_action_button_width);
        mFloatingActionButtonMarginRight = res.getDimensionPixelOffset(R.dimen.floating_action_button_margin_right);
        mAnimationDuration = res.getInteger(R.integer.floating_action_button_animation_duration);

        mFloatingActionButtonContainer = container;
        mFloatingActionButton = floatingActionButton;
    }

    public void setScreenWidth(int w) {
        mScreenWidth = w;
    }

    public void setVisible(boolean visible) {
        mFloatingActionButtonContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public boolean isVisible() {
        return mFloatingActionButtonContainer.getVisibility() == View.VISIBLE;
    }

    public void changeIcon(Drawable icon, String contentDescription) {
        // Skips the update when both the drawable instance and the description are unchanged;
        // drawables are compared by identity, so an equal but different instance is still set.
        if (mFloatingActionButton.getDrawable() != icon
                || !mFloatingActionButton.getContentDescription().equals(contentDescription)) {
            mFloatingActionButton.setImageDrawable(icon);
            mFloatingActionButton.setContentDescription(contentDescription);
        }
    }

    public void onPageScrolled(float offset) {
        // With a 1080 px screen, a 168 px button and a 48 px margin the end translation is 408, so
        // offset 0.5 gives 204; the cast drops any fraction.
        int translationX = (int) (offset * getTranslationXForAlignment(ALIGN_END));
        mFloatingActionButtonContainer.setTranslationX(translationX);
    }

    public void align(int alignment, boolean animate) {
        align(alignment, 0, 0, animate);
    }

    public void align(int alignment, int offsetX, int offsetY, boolean animate) {
        if (mScreenWidth == 0) {
            // Can't align the view as the width of parent (screen) is unknown.
            return;
        }

        final int translationX = getTranslationXForAlignment(alignment);
        // isShown is false when the container or any ancestor is hidden or detached, and then the
        // translation is set at once instead of animated.
        if (animate && mFloatingActionButtonContainer.isShown()) {
            ViewPropertyAnimator animator = mFloatingActionButtonContainer
                    .animate()
                    .translationX(translationX + offsetX)
                    .translationY(offsetY)
                    .setDuration(mAnimationDuration);
            if (mFabInterpolator != null) {
                animator.setInterpolator(mFabInterpolator);
            }
            animator.start();
        } else {
            // offsetX is added on top of the alignment translation, while offsetY replaces the
            // vertical translation.
            mFloatingActionButtonContainer.setTranslationX(translationX + offsetX);
            mFloatingActionButtonContainer.setTranslationY(offsetY);
        }
    }

    public void resize(int size, boolean animate) {
        if (animate) {
            AnimUtils.changeDimensions(mFloatingActionButtonContainer, size, size);
        } else {
            // The existing params are changed in place, and requestLayout is needed for the new
            // size to be measured.
            ViewGroup.LayoutParams params = mFloatingActionButtonContainer.getLayoutParams();
            params.width = size;
            params.height = size;
            mFloatingActionButtonContainer.requestLayout();
        }
    }

    public void scaleIn(int delay) {
        setVisible(true);
        AnimUtils.scaleIn(mFloatingActionButtonContainer, FAB_SCALE_IN_DURATION, delay);
        // With delay 50 the container scales from 50 ms and the icon fades from 150 ms, both over
        // 266 ms.
        AnimUtils.fadeIn(mFloatingActionButton, FAB_SCALE_IN_DURATION, delay + FAB_SCALE_IN_FADE_IN_DELAY, null);
    }

    /**
     * Sets the end state of scaleIn directly, for example to undo a scaleOut without animating.
     */
    public void resetIn() {
        mFloatingActionButton.setAlpha(1f);
        mFloatingActionButton.setVisibility(View.VISIBLE);
        mFloatingActionButtonContainer.setScaleX(1);
        mFloatingActionButtonContainer.setScaleY(1);
    }

    public void scaleOut() {
        AnimUtils.scaleOut(mFloatingActionButtonContainer, mAnimationDuration);
        // The icon fades over 66 ms while the container scales over the duration read from
        // resources.
        AnimUtils.fadeOut(mFloatingActionButton, FAB_ICON_FADE_OUT_DURATION, null);
    }

    /**
     * Unknown alignment values fall through to 0, the same as ALIGN_MIDDLE.
     */
    public int getTranslationXForAlignment(int alignment) {
        int translationX = 0;

        switch (alignment) {
            case ALIGN_MIDDLE:
                // 0 is default.
                break;
            case ALIGN_QUARTER_END:
                translationX = mScreenWidth / 4;
                break;
            case ALIGN_END:
                // Half the screen minus half the button and the right margin: 540 - 84 - 48 = 408
                // for the numbers above; integer division drops odd halves.
                translationX = ((mScreenWidth / 2) - (mFloatingActionButtonWidth / 2)
                        - mFloatingActionButtonMarginRight);
                break;
        }

        return translationX;
    }
}
