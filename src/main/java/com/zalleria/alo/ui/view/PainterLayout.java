/*
 * Custom view for freehand drawing. In draw mode, a touch-down starts a stroke, each move extends
 * it with a quadratic curve through the midpoints of successive touch points, and touch-up stores
 * the stroke in a history list and hands it to a BitmapPainter. onDraw paints that bitmap each
 * frame and the stroke in progress on top of it, both under a configurable scale and above a
 * blank, notebook or graph paper background. Undo and redo move strokes between two lists and
 * rebuild the bitmap from the strokes that remain. An optional OnPaintListener is told of each
 * stroke's start, moves and end.
 */
package com.zalleria.alo.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zalleria.alo.graphic.BitmapPainter;
import com.zalleria.alo.graphic.PathPainter;

import java.util.ArrayList;

public class PainterLayout extends View {
	// Drawing path
	private PathPainter mPath;

	// Defines paint initial values
	private Paint.Style mPaintStyle = Paint.Style.STROKE;
	/**
	 * These settings are read only when a stroke starts, in getDrawingPaint, so changing them
	 * mid-stroke affects the next stroke, not the current one.
	 */
	private int mColor = Color.BLACK;
	private int mAlpha = 255;
	private float mStrokeWidth = 5;
	private Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mBackgroundColor = Color.TRANSPARENT;
	/**
	 * Holds one of the BACKGROUND_STYLE_ constants below; any other value draws only the fill
	 * color.
	 */
	private int mBackgroundMode = BACKGROUND_STYLE_BLANK;
	private int mInteractionMode = DRAW_MODE;
	public static final int BACKGROUND_STYLE_BLANK = 0;
	public static final int BACKGROUND_STYLE_NOTEBOOK_PAPER = 1;
	public static final int BACKGROUND_STYLE_GRAPH_PAPER = 2;
	public static final int DRAW_MODE = 0;
	public static final int SELECT_MODE = 1;
	public static final int ROTATE_MODE = 2;
	public static final int LOCKED_MODE = 3;
	public static final int NOTEBOOK_LEFT_LINE_COLOR = Color.RED;
	public static final int NOTEBOOK_LEFT_LINE_PADDING = 120;

	// Boolean to store if background needs to be redrawn
	private boolean mRedrawBackground;

	// Area touched by the current stroke, used to invalidate only that part
	private final RectF mDrawingBounds = new RectF();

	/**
	 * Starts at 1x1; setUpPainterSize swaps in a painter of the needed size.
	 */
	private BitmapPainter mBitmapPainter = new BitmapPainter(1, 1);

	// Last touch position
	private float mTouchX;
	/**
	 * The previous touch point, used as the control point of the next curve segment.
	 */
	private float mTouchY;

	// Finished paths and undone paths
	private ArrayList<PathPainter> mPaths = new ArrayList<PathPainter>();
	/**
	 * mPaths keeps committed strokes, oldest first; mUndoPaths acts as a stack, so its last
	 * element is the first one redone.
	 */
	private ArrayList<PathPainter> mUndoPaths = new ArrayList<PathPainter>();

	// Paint scale
	private float mPaintScaleX = 1;
	private float mPaintScaleY = 1;

	// OnPaintListener
	private OnPaintListener mOnPaintListener;

	// Interface
	public interface OnPaintListener {
		public void onPaintStart(int x, int y);

		public void onPainting(int x, int y);

		public void onPaintFinish(int x, int y);
	}

	public PainterLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		setFocusableInTouchMode(true);
		// Goes through the overridden setBackgroundColor, which only stores the color for
		// drawBackground and does not set a View background.
		this.setBackgroundColor(mBackgroundColor);
		setUpBackgroundPaint();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The background is drawn first and unscaled; the stroke bitmap and the live stroke go
		// inside save/restore so the scale applies only to them.
		drawBackground(canvas, mBackgroundMode);
		canvas.save();
		canvas.scale(mPaintScaleX, mPaintScaleY);
		mBitmapPainter.draw(canvas);
		if (mPath != null)
			mPath.draw(canvas);
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Dispatches by interaction mode; setInteractionMode keeps the value in 0..3, so anything
		// unmatched here is LOCKED_MODE.
		if (getInteractionMode() == DRAW_MODE)
			return onTouchDrawMode(event);
		if (getInteractionMode() == SELECT_MODE)
			return onTouchSelectMode(event);
		if (getInteractionMode() == ROTATE_MODE)
			return onTouchRotateMode(event);
		else
			return onTouchLockedMode(event);
	}

	public boolean onTouchDrawMode(MotionEvent event) {
		// Touch coordinates are truncated to whole pixels before they reach the stroke methods.
		final int x = (int) event.getX();
		final int y = (int) event.getY();

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startDraw(x, y);
			return true;
		case MotionEvent.ACTION_MOVE:
			drawing(x, y, true);
			return true;
		case MotionEvent.ACTION_UP:
			finishDraw(x, y);
			return true;
		default:
			// Other actions, such as a second pointer going down, fall back to the default View
			// handling.
			return super.onTouchEvent(event);
		}
	}

	private boolean onTouchSelectMode(MotionEvent event) {
		// TODO : implements
		return false;
	}

	private boolean onTouchRotateMode(MotionEvent event) {
		// TODO : implements
		return false;
	}

	private boolean onTouchLockedMode(MotionEvent event) {
		// TODO : implements
		return false;
	}

	public void drawBackground(Canvas canvas, int style) {
		canvas.drawColor(mBackgroundColor);
		switch (style) {
		case BACKGROUND_STYLE_BLANK:
			break;
		case BACKGROUND_STYLE_NOTEBOOK_PAPER:
			drawNotebookPaperBackground(canvas, mBackgroundPaint);
			break;
		case BACKGROUND_STYLE_GRAPH_PAPER:
			drawGraphPaperBackground(canvas, mBackgroundPaint);
			break;
		default:
			break;
		}
		mRedrawBackground = false;
	}

	private void drawGraphPaperBackground(Canvas canvas, Paint paint) {
		boolean finishHeight = false;
		boolean finishWidth = false;
		int offset = 75;
		// Draws horizontal and vertical lines every 75 px until the step passes both sides; for
		// width 200 and height 100, rows go at 0 and 75, columns at 0, 75 and 150, and the loop
		// ends at 225.
		for (int i = 0; !finishHeight || !finishWidth; i += offset) {
			if (i < canvas.getHeight()) {
				canvas.drawLine(0, i, canvas.getWidth(), i, paint);
			} else {
				finishHeight = true;
			}
			if (i < canvas.getWidth())
				canvas.drawLine(i, 0, i, canvas.getHeight(), paint);
			else
				finishWidth = true;
		}
	}

	private void drawNotebookPaperBackground(Canvas canvas, Paint paint) {
		boolean finishHeight = false;
		final int offset = 75;
		// Ruled lines every 75 px from the top, stopping at the first step at or past the height.
		for (int i = 0; !finishHeight; i += offset) {
			if (i < canvas.getHeight()) {
				canvas.drawLine(0, i, canvas.getWidth(), i, paint);
			} else {
				finishHeight = true;
			}
		}

		// The paint is the shared background paint, so its grid color is saved and restored around
		// the red margin line at x = 120.
		final int lineColor = paint.getColor();
		paint.setColor(NOTEBOOK_LEFT_LINE_COLOR);
		final int padding = NOTEBOOK_LEFT_LINE_PADDING;
		canvas.drawLine(padding, 0, padding, canvas.getHeight(), paint);
		paint.setColor(lineColor);
	}

	public int getColor() {
		return mColor;
	}

	public void setColor(int color) {
		mColor = color;
	}

	public int getPaintAlpha() {
		return mAlpha;
	}

	public void setPaintAlpha(int alpha) {
		mAlpha = alpha;
	}

	public float getStrokeWidth() {
		return mStrokeWidth;
	}

	public void setStrokeWidth(int width) {
		mStrokeWidth = width;
	}

	public Paint.Style getPaintStyle() {
		return mPaintStyle;
	}

	public void setPaintStyle(Paint.Style paintStyle) {
		mPaintStyle = paintStyle;
	}

	public int getBackgroundColor() {
		return mBackgroundColor;
	}

	@Override
	public void setBackgroundColor(int color) {
		mBackgroundColor = color;
	}

	public int getBackgroundMode() {
		return mBackgroundMode;
	}

	public void setBackgroundMode(int mode) {
		mBackgroundMode = mode;
		invalidate();
	}

	public int getInteractionMode() {
		return mInteractionMode;
	}

	public void setInteractionMode(int mode) {
		// Out-of-range values become LOCKED_MODE; for example 7 and -1 both store 3.
		if (mode > LOCKED_MODE || mode < DRAW_MODE)
			mode = LOCKED_MODE;
		mInteractionMode = mode;
	}

	private Paint getDrawingPaint() {
		// A new Paint is built for each stroke from the current settings, with round joins and
		// caps for smooth freehand lines.
		Paint drawingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		drawingPaint.setDither(true);
		drawingPaint.setColor(mColor);
		drawingPaint.setAlpha(mAlpha);
		drawingPaint.setStrokeWidth(mStrokeWidth);
		drawingPaint.setStyle(mPaintStyle);
		drawingPaint.setStrokeJoin(Paint.Join.ROUND);
		drawingPaint.setStrokeCap(Paint.Cap.ROUND);
		return drawingPaint;
	}

	private void setUpBackgroundPaint() {
		mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Translucent black (alpha 50) lines; with the default stroke width of 5 they are 3 px
		// wide, set once from the constructor.
		mBackgroundPaint.setColor(Color.argb(50, 0, 0, 0));
		mBackgroundPaint.setStrokeWidth(mStrokeWidth - 2);
		mBackgroundPaint.setStyle(mPaintStyle);
		mBackgroundPaint.setStrokeJoin(Paint.Join.ROUND);
	}

	private void normalize(RectF rect) {
		// Grows the rectangle by 20 px on every side, e.g. (100,100,200,150) becomes
		// (80,80,220,170), so the redraw also covers paint that reaches past the path bounds.
		rect.inset(-20, -20);
	}

	public void eraseAll() {
		// Clears the redo history too, so nothing erased can be redone.
		mPaths.clear();
		mUndoPaths.clear();
		if (mBitmapPainter != null)
			mBitmapPainter.reset();
		invalidate();
	}

	public void undo() {
		// With no committed strokes this does nothing; otherwise the newest stroke moves to the
		// redo stack and the bitmap is reset and redrawn from the strokes that remain.
		int idx = mPaths.size();
		if (idx < 1)
			return;
		PathPainter path = mPaths.remove(idx - 1);
		mUndoPaths.add(path);
		if (mBitmapPainter != null) {
			mBitmapPainter.reset();
			mBitmapPainter.drawPaths(mPaths);
		}
		invalidate();
	}

	public int getUndoCount() {
		// The number of strokes undo can still remove, which is every committed stroke.
		return mPaths.size();
	}

	public void redo() {
		int idx = mUndoPaths.size();
		if (idx < 1)
			return;
		// Takes the most recently undone stroke back into the history, then rebuilds the bitmap
		// the same way undo does.
		PathPainter path = mUndoPaths.remove(idx - 1);
		mPaths.add(path);
		if (mBitmapPainter != null) {
			mBitmapPainter.reset();
			mBitmapPainter.drawPaths(mPaths);
		}
		invalidate();
	}

	public int getRedoCount() {
		return mUndoPaths.size();
	}

	public void setPaintScaleX(float scaleX) {
		mPaintScaleX = scaleX;
	}

	public void setPaintScaleY(float scaleY) {
		mPaintScaleY = scaleY;
	}

	public void startDraw(int x, int y) {
		// Starting a new stroke drops the redo history.
		mUndoPaths.clear();
		mPath = new PathPainter(getDrawingPaint());
		mPath.reset();
		mPath.moveTo(x, y);
		mTouchX = x;
		mTouchY = y;
		invalidate();
		notifyOnPaintStart(x, y);
	}

	public void drawing(int x, int y, boolean invalidate) {
		// Curves to the midpoint of the previous and current points, using the previous point as
		// the control; with mTouchX 20 and x 10 the end x is 30 >> 1 = 15.
		mPath.quadTo(mTouchX, mTouchY, (int) (x + mTouchX) >> 1,
				(int) (y + mTouchY) >> 1);
		// Callers can pass false to skip the partial redraw; when true, only the stroke's widened
		// bounds are invalidated.
		if (invalidate) {
			mPath.computeBounds(mDrawingBounds);
			normalize(mDrawingBounds);
			invalidate((int) mDrawingBounds.left, (int) mDrawingBounds.top,
					(int) mDrawingBounds.right, (int) mDrawingBounds.bottom);
		}
		mTouchX = x;
		mTouchY = y;
		notifyOnPainting(x, y);
	}

	public void finishDraw(int x, int y) {
		mPath.quadTo(mTouchX, mTouchY, (int) (x + mTouchX) >> 1,
				(int) (y + mTouchY) >> 1);
		// Bounds are taken before mPath is cleared; once the stroke is in mPaths and the bitmap,
		// onDraw shows it through the bitmap instead.
		mPath.computeBounds(mDrawingBounds);
		mPaths.add(mPath);
		mBitmapPainter.drawPath(mPath);
		mPath = null;
		normalize(mDrawingBounds);
		invalidate((int) mDrawingBounds.left, (int) mDrawingBounds.top,
				(int) mDrawingBounds.right, (int) mDrawingBounds.bottom);
		mTouchX = x;
		mTouchY = y;
		notifyOnPaintFinish(x, y);
	}

	public void setUpPainterSize(int width, int height) {
		// A new painter is made only when none exists or the size differs, so repeated calls with
		// the same size keep the current one.
		if (mBitmapPainter == null)
			mBitmapPainter = new BitmapPainter(width, height);
		else if (mBitmapPainter.getWidth() != width
				|| mBitmapPainter.getHeight() != height)
			mBitmapPainter = new BitmapPainter(width, height);
	}

	public void setOnPaintListener(OnPaintListener listener) {
		mOnPaintListener = listener;
	}

	private void notifyOnPaintStart(int x, int y) {
		if (mOnPaintListener != null)
			mOnPaintListener.onPaintStart(x, y);
	}

	private void notifyOnPainting(int x, int y) {
		if (mOnPaintListener != null)
			mOnPaintListener.onPainting(x, y);
	}

	private void notifyOnPaintFinish(int x, int y) {
		if (mOnPaintListener != null)
			mOnPaintListener.onPaintFinish(x, y);
	}
}
