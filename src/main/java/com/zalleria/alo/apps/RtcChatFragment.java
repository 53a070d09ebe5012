/*
 * Gives WebRTC chat screens a base that forwards chat commands to the hosting activity and owns
 * the shared video rendering context. On attach the fragment registers itself as the host's chat
 * sink, and on detach it clears that registration, so the host calls back only into an attached
 * fragment. An EglBase created in onCreate and released in onDestroy backs getEglContext, so
 * renderers must use that context only within this span. Subclasses supply the session callbacks
 * declared below.
 */
package com.zalleria.alo.apps;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zalleria.alo.network.ChatSpec;
import com.zalleria.alo.rtc.ChatSession;
import com.zalleria.alo.ui.RtcChatHost;
import com.zalleria.alo.ui.RtcChatSink;
import com.zalleria.alo.util.AppLog;

import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.RendererCommon;

/**
 * Web Rtc 채팅 클라이언트의 컨텍스트에서 Web Rtc 채팅실행호스트에 접근하기 위한 Fragment.<br/>
 * {@link RtcChatFragment}는 {@link RtcChatSink}의 호출을 {@link RtcChatHost}로 전달하는 매개(Mediator)역할을 한다.<br/>
 */
public abstract class RtcChatFragment extends Fragment implements RtcChatSink {

    /**
     * Set in onAttach from the activity. Every forwarding method below dereferences it, so those
     * methods must be called only after attach.
     */
    protected RtcChatHost mChatHost;

    /**
     * Session and RTC lifecycle callbacks that concrete chat screens implement; the host reaches
     * them through this fragment as its registered sink.
     */
    public abstract void onSessionConnected(@NonNull ChatSession session);
    public abstract void onRtcStart(@NonNull ChatSession session);
    public abstract void onRtcConnected(@NonNull ChatSession session);
    public abstract void onRtcFinish(@NonNull ChatSession session);
    public abstract void onTargetChatSuccess(@NonNull ChatSession session, @Nullable JSONObject custom);

    private EglBase mRootEglBase;
    private RendererCommon.ScalingType mScalingType;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throwing here means an activity that is not a chat host is caught at attach time rather
        // than at the first chat call.
        if (context instanceof RtcChatHost) {
            this.mChatHost = (RtcChatHost) context;
            this.mChatHost.setChatSink(this);
            return;
        }

        throw new ClassCastException("RtcChatFragment context must implement RtcChatHost to support WebRTC interaction.");
    }

    @Override
    public void onDetach() {
        if (this.mChatHost != null) {
            this.mChatHost.setChatSink(null);
        }
        super.onDetach();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scaling is fixed to aspect fill here and is never changed elsewhere in this class.
        mScalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
        mRootEglBase = EglBase.create();
    }

    @Override
    public void onDestroy() {
        AppLog.d("[ALO]", "WebRtcLifeCycle: RtcChatFragment.onDestroy()");
        this.mRootEglBase.release();
        super.onDestroy();
    }

    @Override
    public void startChat(@NonNull ChatSpec spec) {
        this.mChatHost.startChat(spec);
    }

    @Override
    public void finishChat(@NonNull ChatSession session, boolean byPeers) {
        this.mChatHost.finishChat(session, byPeers);
    }

    @Override
    public void finishChat() {
        this.mChatHost.finishChat();
    }

    @Override
    public void startVideo() {
        this.mChatHost.startVideo();
    }

    @Override
    public void stopVideo() {
        this.mChatHost.stopVideo();
    }

    @Override
    public boolean isAudioEnabled() {
        return this.mChatHost.isAudioEnabled();
    }

    @Override
    public void enableAudio(boolean enable) {
        this.mChatHost.enableAudio(enable);
    }

    @Override
    public EglBase.Context getEglContext() {
        return this.mRootEglBase.getEglBaseContext();
    }

    @Override
    public RendererCommon.ScalingType getScalingType() {
        return this.mScalingType;
    }
}
