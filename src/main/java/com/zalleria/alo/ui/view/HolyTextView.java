/*
 * A text view whose text paint can carry a moving gradient shader, driven by HolyTextAnimator.
 * TextShader holds the state: colors, shader type, offsets and the shown flag. The view forwards
 * text-color changes, size changes and draw calls to it. The shader is first built in
 * onSizeChanged because its geometry depends on width, and that first call marks it set up and
 * fires any pending callback once. Before each text draw, onDraw translates the shader by the
 * offsets, or removes it from the paint when it is hidden.
 */
package com.zalleria.alo.ui.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.zalleria.alo.R;

public class HolyTextView extends AppCompatTextView {
    public static final int SHADER_TYPE_LINEAR = 0;
    public static final int SHADER_TYPE_RADIAL = 1;

    private TextShader mTextShader;

    public HolyTextView(Context context) {
        this(context, null, 0);
    }

    public HolyTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HolyTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // getPaint is the paint the text is drawn with, so a shader on it recolors the glyphs. The
        // primary color starts as the current text color so the gradient fades into the normal
        // text.
        mTextShader = new TextShader(this, getPaint(), attrs);
        mTextShader.setPrimaryColor(getCurrentTextColor());
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        // The null check covers calls that arrive before the constructor has assigned mTextShader,
        // such as from the superclass constructor.
        if (mTextShader != null) {
            mTextShader.setPrimaryColor(getCurrentTextColor());
        }
    }

    @Override
    public void setTextColor(ColorStateList colors) {
        super.setTextColor(colors);
        if (mTextShader != null) {
            mTextShader.setPrimaryColor(getCurrentTextColor());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The gradient is rebuilt for the new width, and the first call also completes set-up.
        if (mTextShader != null) {
            mTextShader.onSizeChanged();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Shader state is updated before super draws the text, so each frame uses the current
        // offsets.
        if (mTextShader != null) {
            mTextShader.onDraw();
        }
        super.onDraw(canvas);
    }

    public boolean isSetUp() {
        return mTextShader.isSetUp();
    }

    /**
     * Only one callback is held, and a new one replaces the old. A callback set after set-up never
     * fires.
     */
    public void setAnimatorSetUpCallback(AnimatorSetUpCallback callback) {
        mTextShader.setAnimatorSetUpCallback(callback);
    }

    public int getShaderType() {
        return mTextShader.getShaderType();
    }

    public void setShaderType(int type) {
        // Types other than the two constants build nothing, so the previous shader stays on the
        // paint.
        mTextShader.setShaderType(type);
    }

    public float getOffsetX() {
        return mTextShader.getOffsetX();
    }

    public void setOffsetX(float offset) {
        mTextShader.setOffsetX(offset);
    }

    public float getOffsetY() {
        return mTextShader.getOffsetY();
    }

    public void setOffsetY(float offset) {
        mTextShader.setOffsetY(offset);
    }

    public int getPrimaryColor() {
        return mTextShader.getPrimaryColor();
    }

    public void setPrimaryColor(int color) {
        mTextShader.setPrimaryColor(color);
    }

    public int getTextAccentColor() {
        return mTextShader.getTextAccentColor();
    }

    public void setTextAccentColor(int color) {
        mTextShader.setTextAccentColor(color);
    }

    public boolean isShaderShown() {
        return mTextShader.isShaderShown();
    }

    /**
     * This only sets the flag; it takes effect at the next onDraw, with no invalidate here.
     */
    public void setShaderShown(boolean mIsShaderShown) {
        mTextShader.setShaderShown(mIsShaderShown);
    }

    /**
     * Called once, when the view is first sized and its shader exists.
     */
    public interface AnimatorSetUpCallback {
        void onSetUpComplete(View view);
    }

    static class TextShader {
        private static final int DEFAULT_ACCENT_COLOR = Color.WHITE;

        private int mShaderType;
        private Paint mPaint;
        private Matrix mMatrix;
        private Shader mShader;
        private View mView;
        private AnimatorSetUpCallback mCallback;

        private int mPrimaryColor;
        /**
         * White unless the layout attribute read in setUp supplies another color.
         */
        private int mAccentColor = DEFAULT_ACCENT_COLOR;
        private float mOffsetX;
        private float mOffsetY;
        private boolean isShaderShown;
        private boolean isSetUp;

        public TextShader(View view, Paint paint, AttributeSet attrs) {
            mView = view;
            mPaint = paint;
            setUp(attrs);
        }

        private void setUp(AttributeSet attrs) {
            mShaderType = SHADER_TYPE_LINEAR;
            mAccentColor = DEFAULT_ACCENT_COLOR;
            mMatrix = new Matrix();
            if (attrs != null) {
                // Reads index 0 of the HolyTextView styleable. Any exception is swallowed and the
                // accent keeps its default, while recycle always runs.
                TypedArray a = mView.getContext().obtainStyledAttributes(
                        attrs, R.styleable.HolyTextView, 0, 0);

                if (a != null) {
                    try {
                        mAccentColor = a.getColor(0, DEFAULT_ACCENT_COLOR);
                    } catch (Exception e) {

                    } finally {
                        a.recycle();
                    }
                }
            }
        }

        public boolean isSetUp() {
            return isSetUp;
        }

        public void setAnimatorSetUpCallback(AnimatorSetUpCallback callback) {
            mCallback = callback;
        }

        private void updateShader() {
            if (mShaderType == SHADER_TYPE_LINEAR) {
                // Primary, then accent, then primary, across x from -width to 0. CLAMP keeps every
                // point outside that band primary, so the text looks plain except where the band
                // is translated.
                mShader = new LinearGradient(-mView.getWidth(), 0f, 0f, 0f,
                        new int[]{mPrimaryColor, mAccentColor, mPrimaryColor},
                        new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);
            } else if (mShaderType == SHADER_TYPE_RADIAL) {
                // Centre (width, width) and radius width, accent at the centre fading to primary
                // by 0.89 of the radius, and primary beyond under CLAMP.
                float radius = mView.getWidth();
                mShader = new RadialGradient(radius, radius, radius,
                        new int[]{mAccentColor, mPrimaryColor, mPrimaryColor},
                        new float[]{0f, 0.89f, 1f}, Shader.TileMode.CLAMP);
            }

            mPaint.setShader(mShader);
        }

        public int getShaderType() {
            return mShaderType;
        }

        public void setShaderType(int shaderType) {
            mShaderType = shaderType;
            // Before set-up only the value is stored, and the first onSizeChanged builds the
            // shader.
            if (isSetUp) {
                updateShader();
            }
        }

        public float getOffsetX() {
            return mOffsetX;
        }

        public void setOffsetX(float offsetX) {
            mOffsetX = offsetX;
            // The animator calls this every frame; invalidate makes the next draw pick up the
            // offset.
            mView.invalidate();
        }

        public float getOffsetY() {
            return mOffsetY;
        }

        public void setOffsetY(float offsetY) {
            mOffsetY = offsetY;
            mView.invalidate();
        }

        public int getPrimaryColor() {
            return mPrimaryColor;
        }

        public void setPrimaryColor(int primaryColor) {
            mPrimaryColor = primaryColor;
            if (isSetUp) {
                updateShader();
            }
        }

        public int getTextAccentColor() {
            return mAccentColor;
        }

        public void setTextAccentColor(int color) {
            mAccentColor = color;
            if (isSetUp) {
                updateShader();
            }
        }

        public boolean isShaderShown() {
            return isShaderShown;
        }

        public void setShaderShown(boolean mIsShaderShown) {
            this.isShaderShown = mIsShaderShown;
        }

        protected void onSizeChanged() {
            // Rebuilt on every size change because the gradient coordinates are in pixels derived
            // from width.
            updateShader();

            // Only the first sizing reports set-up complete; later size changes just rebuild the
            // shader.
            if (!isSetUp) {
                isSetUp = true;
                if (mCallback != null) {
                    mCallback.onSetUpComplete(mView);
                }
            }
        }

        public void onDraw() {
            if (isShaderShown) {
                // A hidden frame sets the paint's shader to null, so it is restored when the
                // shader is shown again.
                if (mPaint.getShader() == null) {
                    mPaint.setShader(mShader);
                }
                // setTranslate replaces the matrix rather than adding to it, so offsets are
                // absolute and do not build up across frames.
                mMatrix.setTranslate(mOffsetX, mOffsetY);
                mShader.setLocalMatrix(mMatrix);
            } else {
                mPaint.setShader(null);
            }
        }
    }
}
