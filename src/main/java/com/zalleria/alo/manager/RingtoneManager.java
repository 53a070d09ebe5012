/*
 * Alerts the user according to the device ringer mode: the default ringtone sound in normal mode,
 * a repeating vibration in vibrate mode, and nothing in silent mode. start chooses the behaviour
 * and can be called again while alerting. stop releases the player and cancels vibration. One
 * MediaPlayer is kept between start calls and is only replaced after stop.
 */
package com.zalleria.alo.manager;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

public class RingtoneManager {
    private MediaPlayer mPlayer;
    private AudioManager mAudioManager;
    private Vibrator mVibrator;
    private boolean isPlay = false;

    public RingtoneManager(){
         // The player is created by playRingtone and released by stop(). MediaPlayer.create returns
         // null when the ringtone cannot be opened, so every use of mPlayer checks for null.
         mAudioManager = (AudioManager) AndroidContext.instance().getApplication().getSystemService(Context.AUDIO_SERVICE);
         mVibrator =  (Vibrator) AndroidContext.instance().getApplication().getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Each mode also turns off the other output: normal mode cancels vibration, and vibrate mode
     * stops the sound. A ringer mode outside these three changes nothing.
     */
    public void start(){
        int silentMode = mAudioManager.getRingerMode();
        switch(silentMode){
            case AudioManager.RINGER_MODE_SILENT:
                stopSound();
                mVibrator.cancel();
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                stopSound();
                playVibrate();
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                playRingtone();
                mVibrator.cancel();
                break;
        }
    }

    public void stop(){
        if(null != mPlayer) {
            mPlayer.release();
            mPlayer = null;
        }
        mVibrator.cancel();
    }

    /**
     * Pauses and rewinds instead of releasing, so a later playRingtone reuses the player from the
     * start of the tone.
     */
    private void stopSound(){
        if(null != mPlayer && mPlayer.isPlaying()) {
            mPlayer.pause();
            mPlayer.seekTo(0);
        }
    }

    /**
     * The player from MediaPlayer.create is already prepared, so playback is started directly here.
     */
    private void playRingtone(){
        if(null == mPlayer)
            mPlayer =  MediaPlayer.create(AndroidContext.instance().getApplication(), android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_RINGTONE));
        // The isPlaying check keeps a repeated start from restarting a tone that is already
        // playing.
        if(null != mPlayer && !mPlayer.isPlaying()) {
            mPlayer.start();
        }
    }

    private void playVibrate(){
        // Durations are in milliseconds, alternating off and on and starting with off. Repeat
        // index 1 makes the vibration loop from the second entry until cancel is called.
        long[] pattern = {300,300,300,300,300,300};
        mVibrator.vibrate(pattern, 1);
    }
}
