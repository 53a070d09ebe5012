/*
 * Process-wide static store of call settings: debug, loopback and tracing flags, video size, frame
 * rate, bitrate and codec, audio bitrate and codec, audio processing switches, and OpenSL ES or
 * built-in echo, gain and noise processing. Each value is a static field with a getter and setter,
 * so a value set once is seen by every later reader in the process until set again. Only the three
 * built-in audio-effect setters check the device before storing.
 */
package com.zalleria.alo.rtc;

import org.webrtc.voiceengine.WebRtcAudioUtils;

public final class RtcChatArguments {

    private static boolean debugEnabled = false;

    /**
     * No initializer, so loopback and tracing start false.
     */
    private static boolean loopback;
    private static boolean tracing;

    // Video defaults.
    private static int videoWidth = 0;
    private static int videoHeight = 0;
    private static int videoFps = 0;
    /**
     * Video size, frame rate and bitrate start at zero and keep whatever number a setter stores;
     * nothing here checks sign or range.
     */
    private static int videoMaxBitrate = 0;
    /**
     * VP8 is the starting video codec, and hardware acceleration starts off.
     */
    private static VideoCodec videoCodec = VideoCodec.VP8;
    private static boolean videoCodecHwAcceleration = false;
    /**
     * No initializer, so texture capture starts false.
     */
    private static boolean captureToTexture;

    // Audio defaults.
    private static int audioStartBitrate = 0;
    private static AudioCodec audioCodec = AudioCodec.OPUS;
    /**
     * Of all the boolean settings, only audio processing starts enabled.
     */
    private static boolean audioProcessingEnabled = true;
    private static boolean aecDumpEnabled = false;

    private static boolean useOpenSLES = false;
    /**
     * Built-in effects start off; their setters below change them only on devices that support
     * them.
     */
    private static boolean useBuiltInAEC = false;
    private static boolean useBuiltInAGC = false;
    private static boolean useBuiltInNS = false;

    private static boolean levelControlEnabled = false;

    // Video codec string constants.
    private static final String VIDEO_CODEC_H264 = "H264";
    private static final String VIDEO_CODEC_VP8 = "VP8";
    private static final String VIDEO_CODEC_VP9 = "VP9";

    // Audio codec string constants.
    private static final String AUDIO_CODEC_ISAC = "ISAC";
    /**
     * Lower-case, unlike the other codec strings.
     */
    private static final String AUDIO_CODEC_OPUS = "opus";

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static boolean isLoopBackEnabled() {
        return loopback;
    }

    public static boolean isTracingEnabled() {
        return tracing;
    }

    public static int getVideoWidth() {
        return videoWidth;
    }

    public static int getVideoHeight() {
        return videoHeight;
    }

    public static int getVideoFps() {
        return videoFps;
    }

    public static int getVideoMaxBitrate() {
        return videoMaxBitrate;
    }

    public static VideoCodec getVideoCodec() {
        return videoCodec;
    }

    public static boolean isVideoCodecHwAcceleration() {
        return videoCodecHwAcceleration;
    }

    public static int getAudioStartBitrate() {
        return audioStartBitrate;
    }

    public static AudioCodec getAudioCodec() {
        return audioCodec;
    }

    public static boolean isAudioProcessingEnabled() {
        return audioProcessingEnabled;
    }

    public static boolean isAecDumpEnabled() {
        return aecDumpEnabled;
    }

    public static boolean isUseOpenSLES() {
        return useOpenSLES;
    }

    public static boolean isUseBuiltInAEC() {
        return useBuiltInAEC;
    }

    public static boolean isUseBuiltInAGC() {
        return useBuiltInAGC;
    }

    public static boolean isUseBuiltInNS() {
        return useBuiltInNS;
    }

    public static boolean isLevelControlEnabled() {
        return levelControlEnabled;
    }

    public static boolean isCaptureFramesToTexture() {
        return captureToTexture;
    }

    public static void setDebugEnabled(boolean debugEnabled) {
        RtcChatArguments.debugEnabled = debugEnabled;
    }

    public static void setLoopBackEnabled(boolean loopback) {
        RtcChatArguments.loopback = loopback;
    }

    public static void setTracingEnabled(boolean tracing) {
        RtcChatArguments.tracing = tracing;
    }

    public static void setVideoWidth(int videoWidth) {
        RtcChatArguments.videoWidth = videoWidth;
    }

    public static void setVideoHeight(int videoHeight) {
        RtcChatArguments.videoHeight = videoHeight;
    }

    public static void setVideoFps(int videoFps) {
        RtcChatArguments.videoFps = videoFps;
    }

    public static void setVideoMaxBitrate(int videoMaxBitrate) {
        RtcChatArguments.videoMaxBitrate = videoMaxBitrate;
    }

    public static void setVideoCodec(VideoCodec videoCodec) {
        RtcChatArguments.videoCodec = videoCodec;
    }

    public static void setVideoCodecHwAcceleration(boolean videoCodecHwAcceleration) {
        RtcChatArguments.videoCodecHwAcceleration = videoCodecHwAcceleration;
    }

    public static void setAudioStartBitrate(int audioStartBitrate) {
        RtcChatArguments.audioStartBitrate = audioStartBitrate;
    }

    public static void setAudioCodec(AudioCodec audioCodec) {
        RtcChatArguments.audioCodec = audioCodec;
    }

    public static void setAudioProcessingEnabled(boolean audioProcessingEnabled) {
        RtcChatArguments.audioProcessingEnabled = audioProcessingEnabled;
    }

    public static void setAecDumpEnabled(boolean aecDumpEnabled) {
        RtcChatArguments.aecDumpEnabled = aecDumpEnabled;
    }

    public static void setUseOpenSLES(boolean useOpenSLES) {
        RtcChatArguments.useOpenSLES = useOpenSLES;
    }

    /**
     * Stores the value only when WebRtcAudioUtils reports acoustic echo canceler support;
     * otherwise the call is ignored, so setUseBuiltInAEC(true) on a device without it leaves
     * isUseBuiltInAEC() false.
     */
    public static void setUseBuiltInAEC(boolean useBuiltInAEC) {
        if (WebRtcAudioUtils.isAcousticEchoCancelerSupported()) {
            RtcChatArguments.useBuiltInAEC = useBuiltInAEC;
        }
    }

    /**
     * Same guard as setUseBuiltInAEC, checked against automatic gain control support.
     */
    public static void setUseBuiltInAGC(boolean useBuiltInAGC) {
        if (WebRtcAudioUtils.isAutomaticGainControlSupported()) {
            RtcChatArguments.useBuiltInAGC = useBuiltInAGC;
        }
    }

    /**
     * Same guard, checked against noise suppressor support.
     */
    public static void setUseBuiltInNS(boolean useBuiltInNS) {
        if (WebRtcAudioUtils.isNoiseSuppressorSupported()) {
            RtcChatArguments.useBuiltInNS = useBuiltInNS;
        }
    }

    public static void setLevelControlEnabled(boolean levelControlEnabled) {
        RtcChatArguments.levelControlEnabled = levelControlEnabled;
    }

    public static void setCaptureFramesToTexture(boolean captureToTexture) {
        RtcChatArguments.captureToTexture = captureToTexture;
    }

    /**
     * Maps each constant to the codec string stored with it; getValue and toString both return
     * that string.
     */
    public enum VideoCodec {
        VP8(VIDEO_CODEC_VP8),
        VP9(VIDEO_CODEC_VP9),
        H264(VIDEO_CODEC_H264);

        private final String codec;

        VideoCodec(String codec) {
            this.codec = codec;
        }

        public String getValue(){
            return codec;
        }

        /**
         * For video the strings equal the constant names (VP8, VP9, H264), so
         * VideoCodec.valueOf(codec.toString()) finds the constant.
         */
        @Override
        public String toString() {
            return codec;
        }
    }

    public enum AudioCodec {
        OPUS(AUDIO_CODEC_OPUS),
        ISAC(AUDIO_CODEC_ISAC);

        private final String codec;

        AudioCodec(String codec) {
            this.codec = codec;
        }

        public String getValue() {
            return codec;
        }

        /**
         * For OPUS the string opus differs from the name OPUS, so
         * AudioCodec.valueOf(AudioCodec.OPUS.toString()) throws IllegalArgumentException; look
         * constants up by name() instead.
         */
        @Override
        public String toString() {
            return codec;
        }
    }
}
