/*
 * Turns touch gestures into pan and zoom of a viewport inside a fixed axis range from -1 to 1, and
 * maps between that viewport and the pixel bounds given by layout. onTouchEvent feeds each event
 * to a scale detector and a gesture detector; pinches and scrolls move mCurrentViewport directly,
 * while flings, pans and double taps start an OverScroller or Zoomer animation. Viewport changes
 * and animation starts ask the render thread to redraw through RenderThreadHandler, and the render
 * side must call onRenderScroll to step those animations into the viewport. Several mapping
 * methods divide by the bounds size, which isValidViewBounds checks.
 */
package com.zalleria.alo.rtc;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.OverScroller;

import androidx.core.view.GestureDetectorCompat;

import org.webrtc.Logging;

/**
 * Receives zoom-complete callbacks from its own Zoomer, which the constructor creates with this as
 * the listener.
 */
class RtcEglView implements Zoomer.OnZoomCompleteListener {
    // The current viewport. This rectangle represents the currently visible
    // part of the axis range.
    private RectF mCurrentViewport =
            new RectF(AXIS_X_MIN, AXIS_Y_MIN, AXIS_X_MAX, AXIS_Y_MAX);

    // The current destination rectangle (in pixel coordinates) into which the
    // content should be drawn.
    private final Rect mBounds = new Rect();

    private ScaleGestureDetector mScaleGestureDetector;
    private GestureDetectorCompat mGestureDetector;
    private OverScroller mScroller;
    /**
     * Zoom focus in axis units; set by zoom to the viewport center or to the hit point, then held
     * fixed while the zoom animates.
     */
    private PointF mZoomFocalPoint = new PointF();
    /**
     * Snapshot of the viewport taken by onDown, fling and both zoom methods; computeViewPortByZoom
     * measures the focal point's relative position against it.
     */
    private RectF mScrollerStartViewport = new RectF(); // Used only for zooms and flings.

    /**
     * Scratch point holding the content size in pixels at the current zoom, refilled by
     * computeScrollSurfaceSize before each use.
     */
    private Point mSurfaceSize = new Point();

    private Zoomer mZoomer;
    /**
     * Kept in [MIN_SCALE_FACTOR, MAX_SCALE_FACTOR]; 1 shows the whole axis range and 2 shows half
     * of it on each axis.
     */
    private float mScaleFactor = MIN_SCALE_FACTOR;
    /**
     * False by default, so onTouchEvent ignores all touches until setZoomEnabled(true) is called.
     */
    private boolean mZoomEnabled;
    private RenderThreadHandler mRenderThreadHandler;

    RtcEglView(Context context, RenderThreadHandler renderThreadHandler) {
        mScaleGestureDetector = new ScaleGestureDetector(context, mScaleGestureListener);
        mGestureDetector = new GestureDetectorCompat(context, mGestureListener);
        mScroller = new OverScroller(context);
        mZoomer = new Zoomer(context, this);
        mRenderThreadHandler = renderThreadHandler;
    }

    public Rect bounds() {
        return mBounds;
    }

    public int getWidth() {
        return mBounds.right - mBounds.left;
    }

    public int getHeight() {
        return mBounds.bottom - mBounds.top;
    }

    float getScaleFactor() {
        return mScaleFactor;
    }

    /**
     * Clamps into the allowed range, e.g. 3 becomes 2 and 0.5 becomes 1; the viewport itself is
     * not changed here.
     */
    void setScaleFactor(float scaleFactor) {
        mScaleFactor = Math.min(Math.max(MIN_SCALE_FACTOR, scaleFactor), MAX_SCALE_FACTOR);
    }

    public void setZoomEnabled(boolean enabled) {
        mZoomEnabled = enabled;
    }

    /**
     * Stores the new pixel bounds, then calls onLayout with whether width or height differed; a
     * pure move with the same size passes false.
     */
    public void layout(int left, int top, int right, int bottom) {
        boolean changed = setBounds(left, top, right, bottom);

        onLayout(changed, left, top, right, bottom);
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    private boolean setBounds(int left, int top, int right, int bottom) {
        final boolean sizeChanged;

        sizeChanged = (right - left) != (mBounds.right - mBounds.left)
                || (bottom - top) != (mBounds.bottom - mBounds.top);

        mBounds.set(left, top, right, bottom);

        return sizeChanged;
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (!mZoomEnabled) {
            return false;
        }

        boolean retVal = mGestureDetector.onTouchEvent(event);
        // The scale detector call sits on the left of || so it runs for every event, even when the
        // gesture detector already consumed it.
        retVal = mScaleGestureDetector.onTouchEvent(event) || retVal;

        return retVal;
    }

    // The scale listener, used for handling multi-finger scale gestures.
    private final ScaleGestureDetector.OnScaleGestureListener mScaleGestureListener
            = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

        private PointF viewportFocus = new PointF();

        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            // Applies the detector's incremental factor to the stored one and clamps, e.g. 1.5
            // times 1.6 gives 2.4, clamped to 2.
            float scaleFactor = Math.max(MIN_SCALE_FACTOR, mScaleFactor * scaleGestureDetector.getScaleFactor());
            scaleFactor = Math.min(scaleFactor, MAX_SCALE_FACTOR);

            // Viewport side length in axis units: 2 at scale 1, 1 at scale 2.
            float newWidth = AXIS_WIDTH / scaleFactor;
            float newHeight = newWidth;

            // 缩放焦点的屏幕坐标
            float focusX = scaleGestureDetector.getFocusX();
            float focusY = scaleGestureDetector.getFocusY();

            // 缩放焦点对应的viewport坐标
            hitTest(focusX, focusY, viewportFocus);

            log("scale factor " + scaleFactor
                    + " width: " + newWidth
                    + " height: " + newHeight + " focus_x: " + viewportFocus.x + " focus_y: " + viewportFocus.y);

            // Places the new viewport so the axis point under the fingers stays under them: with
            // bounds 0..1000, a full viewport and focusX 250, the focus is -0.5, and at scale 2
            // the left edge is -0.5 - 1 * 0.25 = -0.75, giving a right edge of 0.25.
            mCurrentViewport.set(viewportFocus.x - newWidth * (focusX - mBounds.left) / mBounds.width(),
                    viewportFocus.y - newWidth * (focusY - mBounds.top) / mBounds.height(),0,0);
            mCurrentViewport.right = mCurrentViewport.left + newWidth;
            mCurrentViewport.bottom = mCurrentViewport.top + newHeight;

            // Keeps the size and shifts the viewport back inside the axis range.
            setViewportLeftTop(mCurrentViewport.left, mCurrentViewport.top);

            mScaleFactor = scaleFactor;

            // Message code 1 is what every redraw request in this class sends.
            mRenderThreadHandler.sendMessageToRenderThread(1);

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
            // Returning true lets the detector go on to deliver onScale calls for this gesture.
            return true;
        }
    };

    // The gesture listener, used for handling simple gestures such as double touches, scrolls,
    // and flings.
    private final GestureDetector.SimpleOnGestureListener mGestureListener
            = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // A new touch stops any running fling where it is and snapshots the viewport;
            // returning true makes onTouchEvent report the down event as handled.
            mScrollerStartViewport.set(mCurrentViewport);
            mScroller.forceFinished(true);
            mRenderThreadHandler.sendMessageToRenderThread(1);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Toggles around the tapped point: any zoom above the minimum animates back to 1, and
            // the minimum animates to 2.
            if (mScaleFactor > MIN_SCALE_FACTOR) {
                zoom(MIN_SCALE_FACTOR, e.getX(), e.getY());
            } else if (mScaleFactor == MIN_SCALE_FACTOR){
                zoom(MAX_SCALE_FACTOR, e.getX(), e.getY());
            } else {
                return false;
            }

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Scrolling uses math based on the viewport (as opposed to math using pixels).
            /**
             * Pixel offset is the offset in screen pixels, while viewport offset is the
             * offset within the current viewport.
             */
            float viewportOffsetX = distanceX * mCurrentViewport.width() / mBounds.width();
            float viewportOffsetY = distanceY * mCurrentViewport.height() / mBounds.height();

            // Updates the viewport, refreshes the display.
            computeScrollSurfaceSize(mSurfaceSize);
            // setViewportLeftTop keeps the size and clamps, so scrolling stops at the axis edges
            // and has no effect at scale 1.
            setViewportLeftTop(
                    mCurrentViewport.left + viewportOffsetX,
                    mCurrentViewport.top + viewportOffsetY);

            log("onScroll() view_x: " + computeViewX() + " view_y: " + computeViewY()
            + " viewport width" + mCurrentViewport.width() + ", height" + mCurrentViewport.height());
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Velocities are negated because the scroller position is a content offset that moves
            // opposite to the finger.
            fling((int) -velocityX, (int) -velocityY);
            return true;
        }
    };

    // Maps a point in view coordinates to viewport coordinates; fails if it is outside the bounds.
    private boolean hitTest(float x, float y, PointF dest) {
        // Coordinates are truncated to int, and Rect.contains excludes the right and bottom edges.
        if (!mBounds.contains((int)x, (int)y)) {
            return false;
        }

        dest.set(computeViewPortXByViewX(x), computeViewPortYByViewY(y));

        return true;
    }

    // Starts a fling of the viewport with the given pixel velocities.
    private void fling(int velocityX, int velocityY) {
        computeScrollSurfaceSize(mSurfaceSize);
        mScrollerStartViewport.set(mCurrentViewport);
        // The scroll position is the viewport's offset into the zoomed content: at scale 2 on 1000
        // px bounds the surface is 2000 px, a left edge of -0.75 gives startX 250, and the maximum
        // is 1000; at scale 1 the maximum is 0, so a fling only overscrolls.
        int startX = (int)(mSurfaceSize.x * (mScrollerStartViewport.left - AXIS_X_MIN) / (AXIS_X_MAX - AXIS_X_MIN));
        int startY = (int)(mSurfaceSize.y * (mScrollerStartViewport.top - AXIS_Y_MIN) / (AXIS_Y_MAX - AXIS_Y_MIN));
        // Before flinging, aborts the current animation.
        mScroller.forceFinished(true);
        // Begins the animation
        mScroller.fling(
                // Current scroll position
                startX,
                startY,
                velocityX,
                velocityY,
                /*
                 * Minimum and maximum scroll positions. The minimum scroll
                 * position is generally zero and the maximum scroll position
                 * is generally the content size less the screen size. So if the
                 * content width is 1000 pixels and the screen width is 200
                 * pixels, the maximum scroll offset should be 800 pixels.
                 */
                0, mSurfaceSize.x - mBounds.width(),
                0, mSurfaceSize.y - mBounds.height(),
                // Allowed overscroll distance in each direction.
                mBounds.width() / 2,
                mBounds.height() / 2);

        // Asks the render thread to redraw.
        mRenderThreadHandler.sendMessageToRenderThread(1);
    }

    /**
     * Fills out with the content size in pixels at the current zoom, via computeViewPortWidth and
     * computeViewPortHeight.
     */
    private void computeScrollSurfaceSize(Point out) {
        out.set(computeViewPortWidth(),computeViewPortHeight());
    }

    // Ensures that current viewport is within bounds.
    private void constrainViewport() {
        // Clamps each edge into the axis range; nextUp keeps right above left and bottom above top
        // by at least one float step, so widths used as divisors never reach zero.
        mCurrentViewport.left = Math.max(AXIS_X_MIN, mCurrentViewport.left);
        mCurrentViewport.top = Math.max(AXIS_Y_MIN, mCurrentViewport.top);
        mCurrentViewport.bottom = Math.max(Math.nextUp(mCurrentViewport.top),
                Math.min(AXIS_Y_MAX, mCurrentViewport.bottom));
        mCurrentViewport.right = Math.max(Math.nextUp(mCurrentViewport.left),
                Math.min(AXIS_X_MAX, mCurrentViewport.right));
    }

    private void setViewportLeftTop(float left, float top) {
        float currentWidth = mCurrentViewport.width();
        float currentHeight = mCurrentViewport.height();

        // Shifts rather than shrinks: the width is kept and left is limited to [AXIS_X_MIN,
        // AXIS_X_MAX - width], e.g. left 0.5 with width 1 becomes 0.
        left = Math.max(AXIS_X_MIN, Math.min(left, AXIS_X_MAX - currentWidth));
        top = Math.max(AXIS_Y_MIN, Math.min(top, AXIS_Y_MAX - currentHeight));

        mCurrentViewport.set(left, top, left + currentWidth, top + currentHeight );
        mRenderThreadHandler.sendMessageToRenderThread(1);
    }


    public RectF getCurrentViewport() {
        // Returns a copy, so callers cannot change the viewport through it.
        return new RectF(mCurrentViewport);
    }

    public void setCurrentViewport(RectF viewport) {
        // The argument itself becomes the field, so constrainViewport edits the caller's rectangle
        // and later changes to it by either side are shared.
        mCurrentViewport = viewport;

        constrainViewport();
        mRenderThreadHandler.sendMessageToRenderThread(1);
    }

    public void zoom(float targetScaleFactor) {
        // Zooms around the viewport center; the animation only advances when onRenderScroll calls
        // computeZoom, and mZoomFocalPoint is set only if the zoomer accepts the start.
        mScrollerStartViewport.set(mCurrentViewport);
        mZoomer.forceFinished(true);
        if (mZoomer.startZoom(mScaleFactor, targetScaleFactor)) {
            mZoomFocalPoint.set(
                    (mCurrentViewport.right + mCurrentViewport.left) / 2,
                    (mCurrentViewport.bottom + mCurrentViewport.top) / 2);
            mRenderThreadHandler.sendMessageToRenderThread(1);
        }
    }

    public void zoom(float scaleFactor, float focusX, float focusY) {
        mScrollerStartViewport.set(mCurrentViewport);
        // The running zoom is stopped before the focus is checked, so a call with a focus outside
        // the bounds still cancels it.
        mZoomer.forceFinished(true);

        if (!hitTest(focusX, focusY, mZoomFocalPoint)) {
            log("Failed to zoom. focus(" + focusX + ", " + focusY + ") is not in the view bounds.");
            return;
        }

        // Only an accepted start asks the render thread to redraw.
        if (mZoomer.startZoom(mScaleFactor, scaleFactor)) {
            mRenderThreadHandler.sendMessageToRenderThread(1);
        }
    }

    public void panLeft() {
        // Pans by flinging at twice the view width per second; a negative velocity lowers the
        // scroll offset, moving the viewport toward AXIS_X_MIN.
        fling((int) (-2*getWidth()), 0);
    }

    public void panRight() {
        fling((int) (2*getWidth()), 0);
    }

    public void panUp() {
        fling(0, (int) (-2*getHeight()));
    }

    public void panDown() {
        fling(0, (int) (2*getHeight()));
    }


    /**
     * Callback through which viewport changes and animation starts ask for a redraw; this class
     * always passes 1.
     */
    interface RenderThreadHandler {
        void sendMessageToRenderThread(int what);
    }

    int computeViewPortWidth() {
        // Content size in pixels at the current zoom: bounds width times axis width over viewport
        // width, e.g. 1000 * 2 / 1 = 2000 at scale 2.
        return (int) (mBounds.width() * (AXIS_X_MAX - AXIS_X_MIN) / mCurrentViewport.width());
    }

    int computeViewPortHeight() {
        return (int) (mBounds.height() * (AXIS_Y_MAX - AXIS_Y_MIN) / mCurrentViewport.height());
    }

    float computeViewPortXByViewX(float viewX) {
        // Maps a view pixel into axis units: with bounds 0..1000 and viewport [-0.75, 0.25], x 500
        // gives -0.75 + 500 * 1 / 1000 = -0.25.
        return mCurrentViewport.left + (viewX - mBounds.left) * mCurrentViewport.width() / mBounds.width();
    }

    float computeViewPortYByViewY(float viewY) {
        return mCurrentViewport.top + (viewY - mBounds.top) * mCurrentViewport.height() / mBounds.height();
    }

    float computeViewX() {
        return computeViewXByViewPortX(mCurrentViewport.left);
    }

    float computeViewY() {
        return computeViewYByViewPortY(mCurrentViewport.top);
    }

    float computeViewXByViewPortX(float viewportX) {
        // Gives the pixel position of the content's left edge relative to the view: a viewport
        // left of -0.75 at width 1 on 1000 px bounds maps to 0 + 1000 * -0.25 / 1 = -250, so the
        // content starts 250 px off-screen.
        return mBounds.left + (mBounds.width() *  -(viewportX - AXIS_X_MIN)) / mCurrentViewport.width();
    }

    float computeViewYByViewPortY(float viewportY) {
        return mBounds.top + (mBounds.height() * (AXIS_Y_MIN - viewportY)) / mCurrentViewport.height();
    }

    boolean isValidViewBounds() {
        // Several mapping methods divide by the bounds width and height, so this should hold
        // before they run.
        return mBounds.width() != 0 && mBounds.height() != 0;
    }

    /**
     * Fills out with the whole content surface in view pixels; continuing the example, it spans
     * -250 to 1750 horizontally.
     */
    void getViewPortRect(Rect out) {
        int left = (int)computeViewXByViewPortX(mCurrentViewport.left);
        int top = (int)computeViewYByViewPortY(mCurrentViewport.top);

        out.set(left, top, left + computeViewPortWidth(), top + computeViewPortHeight());
    }

    // Viewport axis range.
    private static final float AXIS_X_MIN = -1f;
    private static final float AXIS_X_MAX = 1f;
    private static final float AXIS_Y_MIN = -1f;
    private static final float AXIS_Y_MAX = 1f;

    /**
     * Side length of the axis range, 2; divided by the scale factor it gives the viewport side
     * length.
     */
    private static final float AXIS_WIDTH = AXIS_X_MAX - AXIS_X_MIN;

    private static final float AXIS_HEIGHT = AXIS_Y_MAX - AXIS_Y_MIN;

    /**
     * Largest zoom: the viewport then covers half the axis range on each axis.
     */
    private static final float MAX_SCALE_FACTOR = 2f;

    private static final float MIN_SCALE_FACTOR = 1f;

    private static final float PAN_VELOCITY_FACTOR = 2f;



    private void log(String log) {
        Logging.d("RtcEglView", log);
    }

    void onRenderScroll() {
        // Steps a running fling; the pixel offset maps back to axis units, e.g. currX 250 on a
        // 2000 px surface gives -1 + 2 * 250 / 2000 = -0.75.
        if (mScroller.computeScrollOffset()) {
            computeScrollSurfaceSize(mSurfaceSize);
            int currX = mScroller.getCurrX();
            int currY = mScroller.getCurrY();

            setViewportLeftTop(
                    AXIS_X_MIN + ((AXIS_X_MAX - AXIS_X_MIN)  * currX) / mSurfaceSize.x,
                    AXIS_Y_MIN + ((AXIS_Y_MAX - AXIS_Y_MIN)  * currY) / mSurfaceSize.y );
            log("onRenderScroll() viewport width" + mCurrentViewport.width() + ", height" + mCurrentViewport.height());
        }

        // Scroll is applied before zoom, so a zoom step in the same call overwrites the viewport
        // from its own snapshot and focal point.
        if (mZoomer.computeZoom()) {
            computeViewPortByZoom();
        }
    }

    private void computeViewPortByZoom() {
        float currentZoom = mZoomer.getCurrentZoom();
        float newWidth = AXIS_WIDTH / currentZoom;
        float newHeight = newWidth;

        // Zooms toward the focal point, keeping its relative position in the viewport.
        if (currentZoom == MIN_SCALE_FACTOR) {
            // Exactly scale 1 resets to the full axis range instead of computing around the focal
            // point.
            mCurrentViewport.set(AXIS_X_MIN, AXIS_Y_MIN, AXIS_X_MAX, AXIS_Y_MAX);
        } else {
            // Fraction of the start viewport lying left of and above the focal point, which the
            // new viewport keeps: start [-1, 1] and focus -0.5 give 0.25, and at zoom 2 the edges
            // become -0.75 and 0.25.
            float hitX = ((mZoomFocalPoint.x - mScrollerStartViewport.left)) / mScrollerStartViewport.width();
            float hitY = ((mZoomFocalPoint.y - mScrollerStartViewport.top)) / mScrollerStartViewport.height();
            mCurrentViewport.set(
                    mZoomFocalPoint.x - newWidth * hitX,
                    mZoomFocalPoint.y - newHeight * hitY,
                    mZoomFocalPoint.x + newWidth * (1 - hitX),
                    mZoomFocalPoint.y + newHeight * (1 - hitY));
            // Clamping here can cut an edge off at the axis limit instead of shifting the
            // viewport.
            constrainViewport();

            log("computeScroll() computeZoom viewport width" + mCurrentViewport.width() + ", height" + mCurrentViewport.height());
        }

        // Stores the animated factor so later pinches and double taps start from it.
        mScaleFactor = currentZoom;
        mRenderThreadHandler.sendMessageToRenderThread(1);
    }

    @Override
    public void onZoomComplete() {
        // Applies the zoomer's final value once the animation reports completion.
        if (mZoomer != null) {
            computeViewPortByZoom();
        }
    }
}
