package com.zalleria.alo.urlcall;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

import androidx.core.view.animation.PathInterpolatorCompat;

/**
 * Small view animations for the url call screen: fades, scales and size changes.
 */
public class AnimUtils {
    /**
     * Starts fast and settles slowly: for things coming in.
     */
    public static final Interpolator EASE_IN = PathInterpolatorCompat.create(0.0f, 0.0f, 0.2f, 1.0f);
    /**
     * Starts slowly and leaves fast: for things going out.
     */
    public static final Interpolator EASE_OUT = PathInterpolatorCompat.create(0.4f, 0.0f, 1.0f, 1.0f);

    private static final int DEFAULT_DURATION = 300;

    /**
     * Told when an animation has run to its end (not when it is cancelled).
     */
    public interface AnimationCallback {
        void onAnimationEnd();
    }

    private AnimUtils() {
    }

    /**
     * Makes the view visible and fades it in from transparent.
     */
    public static void fadeIn(View view, int duration, int delay, AnimationCallback callback) {
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        Animator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f));
        animator.setStartDelay(delay);
        start(animator, duration, EASE_IN, view, View.VISIBLE, callback);
    }

    /**
     * Fades the view out and makes it GONE at the end.
     */
    public static void fadeOut(View view, int duration, AnimationCallback callback) {
        Animator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0f));
        start(animator, duration, EASE_OUT, view, View.GONE, callback);
    }

    /**
     * Makes the view visible and scales it up from nothing.
     */
    public static void scaleIn(View view, int duration, int delay) {
        view.setScaleX(0f);
        view.setScaleY(0f);
        view.setVisibility(View.VISIBLE);
        Animator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 0f, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 0f, 1f));
        animator.setStartDelay(delay);
        start(animator, duration, EASE_IN, view, View.VISIBLE, null);
    }

    /**
     * Scales the view down to nothing and makes it GONE at the end.
     */
    public static void scaleOut(View view, int duration) {
        Animator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, view.getScaleX(), 0f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, view.getScaleY(), 0f));
        start(animator, duration, EASE_OUT, view, View.GONE, null);
    }

    /**
     * Animates the view's layout size from its current size to the given one.
     */
    public static void changeDimensions(final View view, final int targetWidth, final int targetHeight) {
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        final int startWidth = view.getWidth();
        final int startHeight = view.getHeight();
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();
                params.width = (int) (startWidth + (targetWidth - startWidth) * fraction);
                params.height = (int) (startHeight + (targetHeight - startHeight) * fraction);
                view.requestLayout();
            }
        });
        animator.setDuration(DEFAULT_DURATION);
        animator.start();
    }

    /**
     * Runs the animator; when it ends without being cancelled, the view gets endVisibility and the
     * callback is told.
     */
    private static void start(Animator animator, int duration, Interpolator interpolator,
                              final View view, final int endVisibility, final AnimationCallback callback) {
        animator.setDuration(duration);
        animator.setInterpolator(interpolator);
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean mCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mCancelled) {
                    return;
                }
                view.setVisibility(endVisibility);
                if (callback != null) {
                    callback.onAnimationEnd();
                }
            }
        });
        animator.start();
    }
}
