/*
 * Wraps one named PowerManager wake lock, created on the first acquire and reused after that.
 * Opcode values appear only in log messages. Callers pair acquire with release and may check
 * isHeld or ensure in between. isHeld needs a prior acquire, because the lock object is created
 * there.
 */
package com.zalleria.alo.util;

import android.content.Context;
import android.os.Debug;
import android.os.PowerManager;

public class WakeLockHelper {

    private static final String TAG = WakeLockHelper.class.getSimpleName();

    private static final boolean VERBOSE = true;

    /**
     * Guards only the lazy creation of mWakeLock.
     */
    private final Object mLock;
    private final String mWakeLockId;
    private PowerManager.WakeLock mWakeLock;

    public WakeLockHelper(String wakeLockId) {
        mLock = new Object();
        mWakeLockId = wakeLockId;
    }

    public void acquire(Context context, int opcode) {
        synchronized (mLock) {
            if (mWakeLock == null) {
                if (VERBOSE) {
                    AppLog.d(TAG, "initializing wakelock");
                }

                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // A partial wake lock keeps the CPU running while the screen may turn off.
                mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, mWakeLockId);
            }
        }

        if (VERBOSE) {
            AppLog.d(TAG, "acquiring " + mWakeLockId + " for opcode " + opcode);
        }
        // Wake locks count acquisitions by default, so each acquire needs a matching release.
        mWakeLock.acquire();
    }

    public void acquire(Context context, int flags, int opcode) {
        synchronized (mLock) {
            if (mWakeLock == null) {
                if (VERBOSE) {
                    AppLog.d(TAG, "initializing wakelock");
                }

                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // flags take effect only when the lock is first created; later calls reuse the
                // existing lock whatever flags they pass.
                mWakeLock = powerManager.newWakeLock(flags, mWakeLockId);
            }
        }

        if (VERBOSE) {
            AppLog.d(TAG, "acquiring " + mWakeLockId + " for opcode " + opcode);
        }
        mWakeLock.acquire();
    }

    public boolean isHeld() {
        return mWakeLock.isHeld();
    }

    public boolean ensure(int opcode) {
        if (mWakeLock == null || !isHeld()) {
            // A missing or unheld lock is logged, and with VERBOSE set and no debugger attached an
            // assertion fails; true is returned on both paths.
            AppLog.e(TAG, "WakeLockHelper.ensure called opcode: " + opcode + " sWakeLock: " + mWakeLock + " isHeld: " + (mWakeLock == null ? "(null)" : mWakeLock.isHeld()));
            if (VERBOSE && !Debug.isDebuggerConnected()) {
                Assert.fail("WakeLock dropped prior to service starting");
            }
            return true;
        }
        return true;
    }

    public void release(int opcode) {
        try {
            mWakeLock.release();
        } catch (RuntimeException e) {
            // A RuntimeException from release, such as releasing more times than acquired, is
            // logged here rather than thrown.
            AppLog.e(TAG, "KeepAliveService.onHandleIntent exit crash opcode: " + opcode + " sWakeLock: " + mWakeLock + " isHeld: " + (mWakeLock == null ? "(null)" : mWakeLock.isHeld()));
        }
    }
}
