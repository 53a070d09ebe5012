// Stand-in for AppRTC's org.appspot.apprtc.AppRTCAudioManager (audio device handling for calls).
// init saves the phone's audio settings, takes audio focus for a voice call, switches to
// MODE_IN_COMMUNICATION with the microphone on and plays through the speaker unless a wired
// headset is plugged in (followed while the manager lives); close puts everything back.
// onPause returns to the mode saved by init, onResume switches back to the call's mode, and
// setAudioMode sets the mode in between (for example MODE_NORMAL while another screen is shown).
// The Runnable given to create hears every change of audio device.
package org.appspot.apprtc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

public class AppRTCAudioManager {
    private static final String TAG = "AppRTCAudioManager";

    private final Context mContext;
    private final Runnable mOnStateChangeListener;
    private final AudioManager mAudioManager;

    private boolean mInitialized;
    private int mSavedAudioMode = AudioManager.MODE_INVALID;
    private boolean mSavedIsSpeakerPhoneOn;
    private boolean mSavedIsMicrophoneMute;
    private int mCallAudioMode = AudioManager.MODE_IN_COMMUNICATION;
    private BroadcastReceiver mWiredHeadsetReceiver;

    private AppRTCAudioManager(Context context, Runnable deviceStateChangeListener) {
        mContext = context;
        mOnStateChangeListener = deviceStateChangeListener;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static AppRTCAudioManager create(Context context, Runnable deviceStateChangeListener) {
        return new AppRTCAudioManager(context, deviceStateChangeListener);
    }

    @SuppressWarnings("deprecation")
    public void init() {
        Log.d(TAG, "init");
        if (mInitialized) {
            return;
        }
        mSavedAudioMode = mAudioManager.getMode();
        mSavedIsSpeakerPhoneOn = mAudioManager.isSpeakerphoneOn();
        mSavedIsMicrophoneMute = mAudioManager.isMicrophoneMute();

        mAudioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        mAudioManager.setMode(mCallAudioMode);
        mAudioManager.setMicrophoneMute(false);
        mAudioManager.setSpeakerphoneOn(!mAudioManager.isWiredHeadsetOn());

        mWiredHeadsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean plugged = intent.getIntExtra("state", 0) == 1;
                Log.d(TAG, "wired headset " + (plugged ? "plugged" : "unplugged"));
                mAudioManager.setSpeakerphoneOn(!plugged);
                notifyStateChanged();
            }
        };
        mContext.registerReceiver(mWiredHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        mInitialized = true;
        notifyStateChanged();
    }

    @SuppressWarnings("deprecation")
    public void close() {
        Log.d(TAG, "close");
        if (!mInitialized) {
            return;
        }
        mContext.unregisterReceiver(mWiredHeadsetReceiver);
        mWiredHeadsetReceiver = null;
        mAudioManager.setSpeakerphoneOn(mSavedIsSpeakerPhoneOn);
        mAudioManager.setMicrophoneMute(mSavedIsMicrophoneMute);
        mAudioManager.setMode(mSavedAudioMode);
        mAudioManager.abandonAudioFocus(null);
        mInitialized = false;
    }

    public void onPause() {
        if (mInitialized) {
            mAudioManager.setMode(mSavedAudioMode);
        }
    }

    public void onResume() {
        if (mInitialized) {
            mAudioManager.setMode(mCallAudioMode);
        }
    }

    public void setAudioMode(int mode) {
        Log.d(TAG, "setAudioMode " + mode);
        mAudioManager.setMode(mode);
    }

    private void notifyStateChanged() {
        if (mOnStateChangeListener != null) {
            mOnStateChangeListener.run();
        }
    }
}
