/*
 * Wraps another camera capture observer, forwarding each start, stop and frame event to it
 * unchanged. After a capture call arms it, incoming frames are cloned and posted to a main-looper
 * Handler, which wraps each one in AloRtcSnapShot and passes it to the stored callback on the main
 * thread. A single-shot capture takes the next frame; a burst takes the first frame, then frames
 * spaced by at least the interval, until the count is reached. capture, reset and the frame check
 * share the object lock, so arming and disarming never interleave with a frame being handled.
 */
package com.zalleria.alo.alortc;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.RtcVideoFormat;
import org.webrtc.RtcVideoFrame;

public class AloRtcSnapShotObserver implements CameraVideoCapturer.VideoCaptureObserver
{
	private static final int SNAPSHOT_MSG_CAPTURE_VIDEO_FRAME = 1;
    /**
     * Burst size cap: capture(250, callback) takes 100 frames.
     */
    public static final int MAX_SHOT_COUNT = 100;

    /**
     * mCount counts frames posted in the current burst; mShotCount is its target.
     */
    private int mCount;
    private int mShotCount;
    private boolean mSnapShot = false;
    /**
     * Timestamp of the last burst frame posted, compared with the next frame's timeStamp against
     * mInterval.
     */
    private long mPrevTimeNano;
    private long mInterval;
    private SnapShotHandler mSnapShotHandler;
    private SnapShotCallback mSnapShotCallback;
    private CameraVideoCapturer.VideoCaptureObserver mVideoCaptureListener;

    public interface SnapShotCallback
    {
    	public void onSnapShotCaptured(AloRtcSnapShot snapShots);
    }

    public AloRtcSnapShotObserver(CameraVideoCapturer.VideoCaptureObserver videoCaptureListener)
	{
		if(videoCaptureListener == null)
			throw new NullPointerException("VideoCapturerAndroid.VideoCaptureListener can not be null");

		mVideoCaptureListener = videoCaptureListener;

		// The handler runs on the main thread; if no main looper is found it stays null and
		// postSnapShot drops frames.
		Looper mainLooper = Looper.getMainLooper();

		if(mainLooper != null)
		{
			mSnapShotHandler = new SnapShotHandler(mainLooper);
		}
	}

	@Override
	public void onVideoCaptureFrame(RtcVideoFrame videoFrame)
	{
		// The wrapped listener gets each frame before any snapshot check runs.
		mVideoCaptureListener.onVideoCaptureFrame(videoFrame);
		onSnapShot(videoFrame);
	}

    @Override
	public void onVideoCaptureStarted(RtcVideoFormat videoFormat, int width, int height)
	{
		mVideoCaptureListener.onVideoCaptureStarted(videoFormat, width, height);
	}

	@Override
	public void onVideoCaptureStopped()
	{
		mVideoCaptureListener.onVideoCaptureStopped();
	}

    /**
     * A count of 1 routes the next frame through the single-shot branch, which uses neither the
     * interval nor mCount.
     */
    public final synchronized void capture(SnapShotCallback callback)
    {
    	mSnapShotCallback = callback;
        mShotCount = 1;
        mInterval = -1;
    	mSnapShot = true;
    }

    public final synchronized void capture(int count, SnapShotCallback callback)
    {
    	// Bursts default to 500 ms between frames.
    	capture(count, 500, callback);
    }

    /**
     * Example: count 3 and 500 ms give mInterval 500,000,000 ns; mCount restarts at 0 for the new
     * burst.
     */
    public final synchronized void capture(int count, int intervalMillis, SnapShotCallback callback)
    {
    	mSnapShotCallback = callback;
        mShotCount = count > MAX_SHOT_COUNT ? MAX_SHOT_COUNT : count;
        mInterval = TimeUnit.MILLISECONDS.toNanos(intervalMillis);
        mCount = 0;
    	mSnapShot = true;
    }

    public synchronized void reset()
    {
    	mSnapShot = false;
    }

    private synchronized void onSnapShot(RtcVideoFrame videoFrame)
    {
    	if(mSnapShot == true && videoFrame != null)
        {
        	// The single-shot post leaves mCount and mPrevTimeNano unchanged.
        	if(mShotCount == 1)
        	{
        		postSnapShot(this, videoFrame.clone());
        		mSnapShot = false;
        	}
        	else if(mShotCount > 1)
        	{
        		// The first frame of a burst is posted whatever its timestamp.
        		if(mCount == 0)
        		{
        			postSnapShot(videoFrame.clone(), videoFrame.timeStamp);
        		}
        		else if(mInterval < 0)
        		{
        			// 인터벌이 없거나 잘못된 경우 무조건 리턴
        			postSnapShot(videoFrame.clone(), videoFrame.timeStamp);
        		}
        		else if((videoFrame.timeStamp - mPrevTimeNano) >= mInterval)
        		{
        			// 인터벌안에 들어왔다면 리턴
        			postSnapShot(videoFrame.clone(), videoFrame.timeStamp);
        		}

        		// Checked after posting, so the burst ends on the frame that reaches the count.
        		// With count 3, 500 ms and frames every 33 ms, frames go out at the start, about
        		// 500 ms later and about 1000 ms later, then capture stops.
        		if(mCount == mShotCount)
        		{
        			mSnapShot = false;
        			Log.d("alortc_jni", "take picture terminated Count " + mCount + " ShotCount " + mShotCount);
        		}
        	}
        }
    }

    public boolean isSnapShotTaking()
    {
    	return mSnapShot;
    }

    /**
     * Records the posted frame's timestamp as the new interval base and counts it toward the
     * burst.
     */
    private void postSnapShot(RtcVideoFrame videoFrame, long timeNano)
    {
    	postSnapShot(this, videoFrame);

    	mPrevTimeNano = timeNano;
    	mCount++;

    	Log.d("alortc_jni", "take picture " + mCount + " ShotCount " + mShotCount);
    }

	/**
	 * A null observer or a missing handler means the frame is never delivered; the object becomes
	 * msg.obj.
	 */
	public static void postSnapShot(AloRtcSnapShotObserver observer, Object obj)
	{
		Log.d("alortc_jni", "postSnapShot 1");
		if(observer == null)
		{
			Log.d("alortc_jni", "postSnapShot 2");
			return;
		}

		if (observer.mSnapShotHandler != null)
		{
			Log.d("alortc_jni", "postSnapShot 3");
			Message m = observer.mSnapShotHandler.obtainMessage(SNAPSHOT_MSG_CAPTURE_VIDEO_FRAME, obj);
			Log.d("alortc_jni", "postSnapShot 4");
			observer.mSnapShotHandler.sendMessage(m);
		}
		Log.d("alortc_jni", "postSnapShot 5");
	}

    /**
     * Reads the outer mSnapShotCallback when each message is handled, so frames still queued when
     * a new capture call replaces the callback go to the new callback.
     */
    private class SnapShotHandler extends Handler
	{
        public SnapShotHandler(Looper mainLooper)
		{
			super(mainLooper);
		}

    	@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case SNAPSHOT_MSG_CAPTURE_VIDEO_FRAME:
				{
					Log.d("alortc_jni", "got snapshot videoframe mssage: " + (mSnapShotCallback != null ? "not null" : "null"));
					// With no callback set, the posted frame is ignored.
					if(mSnapShotCallback != null)
					{
						RtcVideoFrame videoFrame = (RtcVideoFrame) msg.obj;
						AloRtcSnapShot snapShot = new AloRtcSnapShot(videoFrame, msg.arg1, msg.arg2);
						mSnapShotCallback.onSnapShotCaptured(snapShot);
					}
					break;
				}
            }
        }
    }
}
