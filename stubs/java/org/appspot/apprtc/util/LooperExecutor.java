// Stand-in for AppRTC's org.appspot.apprtc.util.LooperExecutor: a thread with its own Looper that
// runs the tasks given to execute, in order. requestStart starts it and waits until it is ready;
// requestStop lets it finish the tasks already queued, then quits. A task given from the executor's
// own thread runs at once.
package org.appspot.apprtc.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Executor;

public class LooperExecutor extends Thread implements Executor {
    private static final String TAG = "LooperExecutor";

    private final Object mLooperStartedEvent = new Object();
    private Handler mHandler;
    private boolean mRunning;
    private long mThreadId;

    @Override
    public void run() {
        Looper.prepare();
        synchronized (mLooperStartedEvent) {
            Log.d(TAG, "Looper thread started.");
            mHandler = new Handler();
            mThreadId = Thread.currentThread().getId();
            mLooperStartedEvent.notifyAll();
        }
        Looper.loop();
        Log.d(TAG, "Looper thread finished.");
    }

    public synchronized void requestStart() {
        if (mRunning) {
            return;
        }
        mRunning = true;
        mHandler = null;
        start();
        synchronized (mLooperStartedEvent) {
            while (mHandler == null) {
                try {
                    mLooperStartedEvent.wait();
                } catch (InterruptedException e) {
                    Log.e(TAG, "Can not start looper thread");
                    mRunning = false;
                    return;
                }
            }
        }
    }

    public synchronized void requestStop() {
        if (!mRunning) {
            return;
        }
        mRunning = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Looper.myLooper().quit();
                Log.d(TAG, "Looper thread quit.");
            }
        });
    }

    /** True when called on the executor's own thread. */
    public boolean checkOnLooperThread() {
        return Thread.currentThread().getId() == mThreadId;
    }

    @Override
    public synchronized void execute(Runnable runnable) {
        if (!mRunning) {
            Log.w(TAG, "Running looper executor without calling requestStart()");
            return;
        }
        if (checkOnLooperThread()) {
            runnable.run();
        } else {
            mHandler.post(runnable);
        }
    }
}
