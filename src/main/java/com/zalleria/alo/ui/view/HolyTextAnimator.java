/*
 * Drives a sweeping gradient highlight across a HolyTextView by animating its "offsetX" property
 * with an ObjectAnimator. The setters return this so they can be chained, and their values are
 * read only when a runner builds the animator, not when start is called. start picks a runner from
 * the view's shader type. If the view has not been sized yet, the runner is handed to the view as
 * a set-up callback; otherwise it runs at once. Each runner shows the shader, positions it, then
 * builds and starts the animator. When the animation ends it hides the shader, posts a redraw and
 * clears mAnimator, so isAnimating reports false again.
 */
package com.zalleria.alo.ui.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class HolyTextAnimator {
    public static final int ANIMATOR_DIRECTION_LTR = 0;
    public static final int ANIMATOR_DIRECTION_RTL = 1;

    private static final int DEFAULT_DIRECTION = ANIMATOR_DIRECTION_LTR;
    /**
     * With the default infinite repeat count the sweep never finishes by itself, so only cancel or
     * end stop it.
     */
    private static final int DEFAULT_REPEAT_COUNT = ObjectAnimator.INFINITE;
    /**
     * Length of one sweep in milliseconds, passed to ObjectAnimator.setDuration.
     */
    private static final long DEFAULT_DURATION = 1500L;
    private static final long DEFAULT_START_DELAY = 0L;

    private int mRepeatCount = DEFAULT_REPEAT_COUNT;
    private long mDuration = DEFAULT_DURATION;
    private long mStartDelay = DEFAULT_START_DELAY;
    private int mDirection = DEFAULT_DIRECTION;
    /**
     * The animator that is running. A runner sets it and the runner's end listener clears it; null
     * means idle.
     */
    private ObjectAnimator mAnimator;
    /**
     * Attached only if it is set before a runner runs; a listener set during a sweep is picked up
     * on the next start.
     */
    private Animator.AnimatorListener mAnimatorListener;

    public HolyTextAnimator() {
    }

    public int getRepeatCount() {
        return mRepeatCount;
    }

    public HolyTextAnimator setRepeatCount(int repeatCount) {
        mRepeatCount = repeatCount;
        return this;
    }

    public long getDuration() {
        return mDuration;
    }

    public HolyTextAnimator setDuration(long duration) {
        mDuration = duration;
        return this;
    }

    public long getStartDelay() {
        return mStartDelay;
    }

    public HolyTextAnimator setStartDelay(long startDelay) {
        mStartDelay = startDelay;
        return this;
    }

    public int getDirection() {
        return mDirection;
    }

    public HolyTextAnimator setDirection(int direction) {
        // Only 0 and 1 are accepted; any other value throws and leaves the current direction
        // unchanged.
        if (direction != ANIMATOR_DIRECTION_LTR && direction != ANIMATOR_DIRECTION_RTL) {
            throw new IllegalArgumentException(
                    "The animation mDirection must be either "
                            + "ANIMATOR_DIRECTION_LTR or ANIMATOR_DIRECTION_RTL");
        }
        mDirection = direction;
        return this;
    }

    public Animator.AnimatorListener getAnimatorListener() {
        return mAnimatorListener;
    }

    public HolyTextAnimator setAnimatorListener(Animator.AnimatorListener animatorListener) {
        mAnimatorListener = animatorListener;
        return this;
    }

    public void start(HolyTextView view) {
        // A start while a sweep runs is ignored. Before the view is set up this stays false, so a
        // second start replaces the pending set-up callback.
        if (isAnimating()) {
            return;
        }

        int shaderType = view.getShaderType();
        Runnable runner = null;

        // Any other shader type leaves runner null, and on a view that is already set up nothing
        // runs.
        switch (shaderType) {
            case HolyTextView.SHADER_TYPE_RADIAL:
                runner = new RadialShaderRunner(view);
                break;
            case HolyTextView.SHADER_TYPE_LINEAR:
                runner = new LinearShaderRunner(view);
                break;
        }

        // Before the view's first onSizeChanged its width is 0 and no shader exists, so the runner
        // waits for the set-up callback.
        if (!view.isSetUp()) {
            view.setAnimatorSetUpCallback(new AnimatorSetUpCallback(runner));
        } else if (runner != null) {
            runner.run();
        }
    }

    public void cancel() {
        if (mAnimator != null) {
            // ObjectAnimator.cancel also delivers onAnimationEnd, so the runner's end listener
            // still hides the shader and clears mAnimator. end does the same after jumping to the
            // final offset.
            mAnimator.cancel();
        }
    }

    public void end() {
        if (mAnimator != null) {
            mAnimator.end();
        }
    }

    public boolean isAnimating() {
        return mAnimator != null && mAnimator.isRunning();
    }

    private static class AnimatorSetUpCallback implements HolyTextView.AnimatorSetUpCallback {
        Runnable mRunner;

        public AnimatorSetUpCallback(Runnable runner) {
            mRunner = runner;
        }

        @Override
        public void onSetUpComplete(View view) {
            mRunner.run();
        }
    }

    /**
     * The linear gradient spans x from -width to 0 with its accent at -width/2, so moving the
     * offset from 0 to 2*width carries the highlight across the text. For width 200 the highlight
     * goes from -100 to 300.
     */
    private class LinearShaderRunner implements Runnable {
        HolyTextView mView;

        public LinearShaderRunner(HolyTextView view) {
            mView = view;
        }


        @Override
        public void run() {
            mView.setShaderShown(true);

            float endX = mView.getWidth() * 2;
            float startX;

            // RTL swaps the endpoints so the highlight travels from 2*width back to 0.
            if(mDirection == ANIMATOR_DIRECTION_RTL){
                startX = mView.getWidth() * 2;
                endX = 0;
            }else{
                startX = 0;
            }

            // The band is horizontal, so the vertical offset is zeroed, which also clears any
            // offset left by a radial run.
            mView.setOffsetY(0);

            // "offsetX" resolves to HolyTextView.setOffsetX, which stores the value and
            // invalidates the view; the next onDraw applies it.
            mAnimator = ObjectAnimator.ofFloat(mView, "offsetX", startX, endX);
            mAnimator.setRepeatCount(mRepeatCount);
            mAnimator.setDuration(mDuration);
            mAnimator.setStartDelay(mStartDelay);
            mAnimator.setInterpolator(new LinearInterpolator());
            mAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    mView.setShaderShown(false);
                    // postInvalidateOnAnimation exists only from Jelly Bean on, so older devices
                    // fall back to postInvalidate. Either way the text is redrawn in its plain
                    // color.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        mView.postInvalidate();
                    } else {
                        mView.postInvalidateOnAnimation();
                    }
                    // Clearing the field lets isAnimating return false so start can run again.
                    mAnimator = null;
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });

            if (mAnimatorListener != null) {
                mAnimator.addListener(mAnimatorListener);
            }

            mAnimator.start();
        }
    }

    /**
     * The radial gradient is centred at (width, width) with radius width, and its accent fades out
     * at 0.89 of the radius. poschange is that accent radius. For width 100 and LTR, the offset
     * runs from -189 to 89, so the centre moves from -89 to 189. The bright disc starts just
     * touching the left edge and ends just past the right edge.
     */
    private class RadialShaderRunner implements Runnable {
        HolyTextView mView;

        public RadialShaderRunner(HolyTextView view) {
            mView = view;
        }

        @Override
        public void run() {
            mView.setShaderShown(true);
            final int width = mView.getWidth();
            final int height = mView.getHeight();
            final float poschange = width * 0.89f;
            float startX;
            float endX;

            if (mDirection == ANIMATOR_DIRECTION_LTR) {
                startX = -(width + poschange);
                endX = poschange;
            } else {
                startX = poschange;
                endX = -(width + poschange);
            }

            // This moves the centre's y from width to height/2. For height 40 and width 100 the
            // offset is -80, giving centre y 20.
            mView.setOffsetY(height / 2F - width);

            mAnimator = ObjectAnimator.ofFloat(mView, "offsetX", startX, endX);
            mAnimator.setRepeatCount(mRepeatCount);
            mAnimator.setDuration(mDuration);
            mAnimator.setStartDelay(mStartDelay);
            mAnimator.setInterpolator(new LinearInterpolator());
            mAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    mView.setShaderShown(false);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        mView.postInvalidate();
                    } else {
                        mView.postInvalidateOnAnimation();
                    }

                    mAnimator = null;
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });

            if (mAnimatorListener != null) {
                mAnimator.addListener(mAnimatorListener);
            }

            mAnimator.start();
        }
    }
}
