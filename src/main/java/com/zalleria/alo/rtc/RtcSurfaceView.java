package com.zalleria.alo.rtc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.webrtc.EglBase;
import org.webrtc.Logging;
import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;

/**
 * Video view for a local or remote track: a SurfaceView that renders the frames it gets as a
 * VideoRenderer.Callbacks on its own render thread (started by init, stopped by release). Frames
 * are drawn into the viewport that RtcEglView keeps, so pinch zoom, double tap and pan work when
 * zoom is enabled; a touch that starts inside the drawer rectangle is left to the drawer.
 */
public class RtcSurfaceView extends SurfaceView
        implements SurfaceHolder.Callback, VideoRenderer.Callbacks, RtcEglView.RenderThreadHandler {

    private static final String TAG = "RtcSurfaceView";
    private static final int MSG_RENDER = 1;
    private static final int MSG_CLEAR = 2;
    private static final int RENDER_INTERVAL_MS = 16;
    private static final int FRAME_COLOR = Color.DKGRAY;

    private final Object mLock = new Object();
    private final RtcEglView mEglView;
    private final Paint mFramePaint = new Paint();
    private final Rect mFrameRect = new Rect();
    private final Rect mDrawerRect = new Rect();

    private HandlerThread mRenderThread;
    private Handler mRenderHandler;
    private RendererCommon.RendererEvents mRendererEvents;
    private RendererCommon.ScalingType mScalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
    private boolean mMirror;
    private boolean mSurfaceReady;
    private boolean mHasFrame;
    private boolean mFirstFrameRendered;
    private int mFrameWidth;
    private int mFrameHeight;
    private int mFrameRotation;
    private boolean mHoldingDrawer;

    public RtcSurfaceView(Context context) {
        this(context, null);
    }

    public RtcSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mEglView = new RtcEglView(context, this);
        mFramePaint.setColor(FRAME_COLOR);
        getHolder().addCallback(this);
    }

    /**
     * Starts the render thread. The view draws without EGL, so the shared context is not used.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        synchronized (mLock) {
            if (mRenderThread != null) {
                Logging.d(TAG, "Already initialized");
                return;
            }
            mRendererEvents = rendererEvents;
            mFirstFrameRendered = false;
            mRenderThread = new HandlerThread(TAG);
            mRenderThread.start();
            mRenderHandler = new Handler(mRenderThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == MSG_RENDER) {
                        mEglView.onRenderScroll();
                    }
                    renderOnSurface();
                }
            };
        }
    }

    /**
     * Stops the render thread; frames that arrive afterwards are dropped until init is called again.
     */
    public void release() {
        HandlerThread thread;
        synchronized (mLock) {
            thread = mRenderThread;
            mRenderThread = null;
            mRenderHandler = null;
            mRendererEvents = null;
            mHasFrame = false;
        }
        if (thread != null) {
            thread.quitSafely();
        }
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        synchronized (mLock) {
            mScalingType = scalingType;
        }
        sendMessageToRenderThread(MSG_RENDER);
    }

    public void setMirror(boolean mirror) {
        synchronized (mLock) {
            mMirror = mirror;
        }
        sendMessageToRenderThread(MSG_RENDER);
    }

    /**
     * Forgets the last frame and paints the surface black until the next frame arrives.
     */
    public void clearSurface() {
        synchronized (mLock) {
            mHasFrame = false;
        }
        sendMessageToRenderThread(MSG_CLEAR);
    }

    public void setZoomEnabled(boolean enabled) {
        mEglView.setZoomEnabled(enabled);
    }

    public float getScaleFactor() {
        return mEglView.getScaleFactor();
    }

    public void setScaleFactor(float scaleFactor) {
        mEglView.setScaleFactor(scaleFactor);
        sendMessageToRenderThread(MSG_RENDER);
    }

    public RectF getCurrentViewport() {
        return mEglView.getCurrentViewport();
    }

    public void setCurrentViewport(RectF viewport) {
        mEglView.setCurrentViewport(viewport);
    }

    public boolean isZoomed() {
        return mEglView.getScaleFactor() > 1f;
    }

    /**
     * The drawer's bounds in screen coordinates; the rectangle is copied.
     */
    public void setDrawerRect(Rect drawerRect) {
        synchronized (mLock) {
            mDrawerRect.set(drawerRect);
        }
    }

    /**
     * True while the current touch went down inside the drawer rectangle.
     */
    public boolean isHoldingDrawer() {
        synchronized (mLock) {
            return mHoldingDrawer;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            synchronized (mLock) {
                mHoldingDrawer = mDrawerRect.contains((int) event.getRawX(), (int) event.getRawY());
            }
        }
        if (isHoldingDrawer()) {
            return false;
        }
        return mEglView.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        mEglView.layout(0, 0, right - left, bottom - top);
        sendMessageToRenderThread(MSG_RENDER);
    }

    @Override
    public void renderFrame(VideoRenderer.I420Frame frame) {
        RendererCommon.RendererEvents events;
        boolean first;
        boolean resolutionChanged;
        synchronized (mLock) {
            if (mRenderHandler == null) {
                VideoRenderer.renderFrameDone(frame);
                return;
            }
            events = mRendererEvents;
            first = !mFirstFrameRendered;
            resolutionChanged = frame.width != mFrameWidth || frame.height != mFrameHeight
                    || frame.rotationDegree != mFrameRotation;
            mFirstFrameRendered = true;
            mFrameWidth = frame.width;
            mFrameHeight = frame.height;
            mFrameRotation = frame.rotationDegree;
            mHasFrame = true;
        }
        VideoRenderer.renderFrameDone(frame);
        if (events != null) {
            if (resolutionChanged) {
                events.onFrameResolutionChanged(frame.width, frame.height, frame.rotationDegree);
            }
            if (first) {
                events.onFirstFrameRendered();
            }
        }
        sendMessageToRenderThread(MSG_RENDER);
    }

    /**
     * Requests are merged: while one is pending, another of the same kind is not queued. Renders
     * are paced to the display rate, so zoom and fling animations advance one step per frame.
     */
    @Override
    public void sendMessageToRenderThread(int what) {
        synchronized (mLock) {
            if (mRenderHandler == null || mRenderHandler.hasMessages(what)) {
                return;
            }
            mRenderHandler.sendEmptyMessageDelayed(what, what == MSG_RENDER ? RENDER_INTERVAL_MS : 0);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        synchronized (mLock) {
            mSurfaceReady = true;
        }
        sendMessageToRenderThread(MSG_RENDER);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        sendMessageToRenderThread(MSG_RENDER);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (mLock) {
            mSurfaceReady = false;
        }
    }

    /**
     * Runs on the render thread: black background, and the frame as one plain colour over the
     * visible part of the viewport (mirrored around the view's centre when mirroring is on). The
     * only scaling type, SCALE_ASPECT_FILL, fills the whole view at scale factor 1.
     */
    private void renderOnSurface() {
        boolean hasFrame;
        boolean mirror;
        synchronized (mLock) {
            if (!mSurfaceReady) {
                return;
            }
            hasFrame = mHasFrame;
            mirror = mMirror;
        }
        Canvas canvas = getHolder().lockCanvas();
        if (canvas == null) {
            return;
        }
        try {
            canvas.drawColor(Color.BLACK);
            if (hasFrame && mEglView.isValidViewBounds()) {
                mEglView.getViewPortRect(mFrameRect);
                if (mirror) {
                    canvas.scale(-1f, 1f, mEglView.getWidth() / 2f, mEglView.getHeight() / 2f);
                }
                canvas.drawRect(mFrameRect, mFramePaint);
            }
        } finally {
            getHolder().unlockCanvasAndPost(canvas);
        }
    }
}
