/*
 * Drag control for pen size and transparency. A touch starts a gesture, and once the finger moves
 * more than 30 px the main direction picks the value: horizontal changes the radius within 1..10,
 * vertical changes alpha within 30..255. Each change is measured from the value at that point and
 * reported through OnPenChangeListener. onSizeChanged sets the center and the pixel-per-step rates
 * the drag math needs. Until a direction is chosen, a preview bitmap is drawn; after that, a gray
 * bitmap and concentric circles in the pen color show the current radius.
 */
package com.zalleria.alo.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zalleria.alo.R;
import com.zalleria.alo.common.Common;

public class PenSizeTransparentLayout extends View {

	private Paint paint;
	private Paint previewPaint;
	private Bitmap previewBitmap;
	private Bitmap selectBitmap;

	private float width;
	private float centerX;
	private float centerY;
	private RectF touchRect;

	private TypePenConfig typePenConfig = TypePenConfig.TYPE_NOT_ASIGN;
	private Point mStartTouchPoint = null;

	/**
	 * Radius limits for horizontal drags; setPenSize does not apply them.
	 */
	private int MIN_RADIOUS_VALUE = 1;
	private int MAX_RADIOUS_VALUE = 10;
	private static final int DEFAULT_RADIOUS_VALUE = 5;
	private static final int DEFAULT_TRANSPARENT_VALUE = 55;

	private float radious = DEFAULT_RADIOUS_VALUE;
	private int transparent = DEFAULT_TRANSPARENT_VALUE;
	/**
	 * The radius or alpha when the drag direction was chosen; drag steps are added to this value.
	 */
	private float currentValue = 0;
	private float sizeLevel = -1;
	private float transparentLevel = -1;

	private OnPenChangeListener mOnPenChangeListener;

	private Paint guidePaint;
	private Paint guideSecondPaint;

	public enum TypePenConfig {
		TYPE_NOT_ASIGN, TYPE_PEN_SIZE, TYPE_PEN_TRANSPARENT
	}

	public PenSizeTransparentLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initialize();
	}

	public PenSizeTransparentLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize();
	}

	public PenSizeTransparentLayout(Context context)
	{
		super(context);
		initialize();
	}

	private void initialize() {
		Resources resource = getContext().getResources();
		// An OutOfMemoryError while decoding leaves the bitmaps and later paints null; onDraw
		// checks for null before drawing.
		try {
			previewBitmap = BitmapFactory.decodeResource(resource,
					R.drawable.bg_colorpen_setting);
			selectBitmap = BitmapFactory.decodeResource(resource,
					R.drawable.bg_colorpen_setting_gray);
			previewPaint = new Paint();
			previewPaint.setAntiAlias(true);
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStrokeWidth(1);
			paint.setColor(Color.WHITE);

			guidePaint = new Paint();
			guidePaint.setAntiAlias(true);
			guidePaint.setStrokeWidth(1);
			guidePaint.setStyle(Paint.Style.STROKE);
			guidePaint.setColor(Color.argb(255, 255, 255, 255));

			guideSecondPaint = new Paint();
			guideSecondPaint.setAntiAlias(true);
			guideSecondPaint.setStrokeWidth(1);
			guideSecondPaint.setStyle(Paint.Style.STROKE);
			guideSecondPaint.setColor(Color.argb(255, 0, 0, 0));

		} catch (OutOfMemoryError error) {
			error.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setColor(int intColor) {
		int alpha = Color.alpha(intColor);
		int red = Color.red(intColor);
		int green = Color.green(intColor);
		int blue = Color.blue(intColor);
		// Recreates the paint when initialize failed before building it.
		if (paint == null) {
			paint = new Paint();
			paint.setAntiAlias(true);
		}
		paint.setColor(Color.argb(alpha, red, green, blue));
	}

	@Override
	protected void onDetachedFromWindow() {
		try {
			// Bitmaps are recycled and set to null, so onDraw draws neither of them after the view
			// is detached.
			if (previewBitmap != null)
				previewBitmap.recycle();
			previewBitmap = null;

			if (selectBitmap != null)
				selectBitmap.recycle();
			selectBitmap = null;
		} catch (NullPointerException ex) {
			ex.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDetachedFromWindow();
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		return super.onTrackballEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Only a touch inside touchRect starts a gesture; touchRect covers the whole view.
			if (touchRect.contains(event.getX(), event.getY())) {
				mStartTouchPoint = new Point((int) event.getX(), (int) event
						.getY());
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mStartTouchPoint != null) {
				float xDiff = event.getX() - mStartTouchPoint.x;
				float yDiff = event.getY() - mStartTouchPoint.y;
				if (typePenConfig == TypePenConfig.TYPE_NOT_ASIGN) {
					// The direction is chosen once per gesture, after 30 px of travel; ties go to
					// size.
					if (Math.abs(xDiff) > 30 || Math.abs(yDiff) > 30) {
						if (Math.abs(xDiff) >= Math.abs(yDiff)) {
							typePenConfig = TypePenConfig.TYPE_PEN_SIZE;
							currentValue = radious;
						} else if (Math.abs(xDiff) < Math.abs(yDiff)) {
							typePenConfig = TypePenConfig.TYPE_PEN_TRANSPARENT;
							currentValue = transparent;
						}
					}
					return true;
				} else {
					if (typePenConfig == TypePenConfig.TYPE_PEN_SIZE) {
						// sizeLevel is w/20, so for w = 400 a 70 px drag right gives 3 steps and
						// radius 5 becomes 8 before clamping.
						int temp = (int) (xDiff / sizeLevel);
						radious = (int) (currentValue + temp);
						if (radious < MIN_RADIOUS_VALUE)
							radious = MIN_RADIOUS_VALUE;
						if (radious > MAX_RADIOUS_VALUE)
							radious = MAX_RADIOUS_VALUE;
						if (mOnPenChangeListener != null)
							mOnPenChangeListener
									.onPenSizeChange((int) radious);
					} else if (typePenConfig == TypePenConfig.TYPE_PEN_TRANSPARENT) {
						// transparentLevel is w/225, so for w = 450 a 40 px drag up (yDiff -40)
						// gives -20 steps and alpha 55 becomes 55 + 40 = 95; dragging up raises
						// alpha.
						int temp = (int) (yDiff / transparentLevel);
						transparent = (int) (currentValue + temp * -2);
						if (transparent < 30) {
							transparent = 30;
						}
						if (transparent > 255) {
							transparent = 255;
						}

						paint.setAlpha(transparent);

						if (mOnPenChangeListener != null)
							mOnPenChangeListener.onPenAlphaChange(transparent);
					}
					// True once a direction is set, which makes the view redraw and keep the
					// event.
					result = moveTrackersIfNeeded(event);
				}
			}

			break;
		// Cancel falls through to the same reset as up.
		case MotionEvent.ACTION_CANCEL:

		case MotionEvent.ACTION_UP:
			mStartTouchPoint = null;
			currentValue = 0;

			typePenConfig = TypePenConfig.TYPE_NOT_ASIGN;

			invalidate();
			break;
		}

		// When result stays false, as on up and cancel, the event also goes to the default View
		// handling.
		if (result) {
			invalidate();
		} else {
			return super.onTouchEvent(event);
		}
		return result;
	}

	private boolean moveTrackersIfNeeded(MotionEvent event) {
		if (mStartTouchPoint == null) {
			return false;
		}
		boolean result = false;
		if (typePenConfig != TypePenConfig.TYPE_NOT_ASIGN) {
			if (typePenConfig == TypePenConfig.TYPE_PEN_SIZE
					|| typePenConfig == TypePenConfig.TYPE_PEN_TRANSPARENT) {
				result = true;
			}
		}
		return result;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (typePenConfig == TypePenConfig.TYPE_NOT_ASIGN) {
			if (previewBitmap != null && previewPaint != null) {
				canvas.drawBitmap(previewBitmap, centerX
						- (previewBitmap.getWidth() / 2.0f), centerY
						- (previewBitmap.getHeight() / 2.0f), previewPaint);
			}
		} else {
			if (selectBitmap != null && previewPaint != null)
				canvas.drawBitmap(selectBitmap, centerX
						- (selectBitmap.getWidth() / 2.0f), centerY
						- (selectBitmap.getHeight() / 2.0f), previewPaint);
			drawBackground(paint, canvas);
		}
	}

	/**
	 * Draws the pen-color circle at the dp-converted radius, then a white outline 2 px beyond it
	 * and a black one 6 px beyond it.
	 */
	private void drawBackground(Paint paint, Canvas canvas)
	{
		// Set radius
		float radious = this.radious - 1;
		radious++;

		canvas.drawCircle(centerX, centerY, Common.dp2px((int)radious), paint);
		canvas.drawCircle(centerX, centerY, Common.dp2px((int)radious)
				+ 2, guidePaint);
		canvas.drawCircle(centerX, centerY, Common.dp2px((int)radious)
				+ 6, guideSecondPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Center of the view; touchRect spans from 0,0 to w,h.
		centerX = w / 2.0f;
		centerY = h / 2.0f;
		float left = centerX - centerX;
		float right = centerX + centerX;
		float top = centerY - centerY;
		float bot = centerY + centerY;

		touchRect = new RectF(left, top, right, bot);

		// Pixels of drag per step of size and alpha
		sizeLevel = (float) w / 10 / 2;
		transparentLevel = (float) w / 225.0f;
	}

	public void setOnPenChangeListener(OnPenChangeListener listener) {
		mOnPenChangeListener = listener;
	}

	public interface OnPenChangeListener {
		public void onPenSizeChange(int size);

		public void onPenAlphaChange(int alpha);
	}

	public int getPenSize()
	{
		return (int) radious;
	}

	public void setPenSize(int size)
	{
		radious = size;
	}

	public int getPenAlpha()
	{
		return transparent;
	}

	/**
	 * Stored as is; the 30..255 clamp applies only to drags.
	 */
	public void setPenAlpha(int alpha)
	{
		transparent = alpha;
	}
}
