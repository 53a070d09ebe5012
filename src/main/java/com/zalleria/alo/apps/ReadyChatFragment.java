/*
 * Shows only the local camera preview: it inflates the layout, initialises the local surface with
 * the shared EGL context, places it over the whole layout and creates a self-only peer channel. A
 * camera switch handler is registered in onCreate and removed in onDestroy, and it refreshes the
 * preview's mirroring after each switch. Every chat session callback is empty.
 */
package com.zalleria.alo.apps;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalleria.alo.R;
import com.zalleria.alo.rtc.ChatSession;
import com.zalleria.alo.rtc.RtcChatClient;
import com.zalleria.alo.rtc.RtcChatContext;
import com.zalleria.alo.rtc.RtcPeerChannel;
import com.zalleria.alo.rtc.RtcSurfaceView;
import com.zalleria.alo.ui.view.PercentFrameLayout;

import org.json.JSONObject;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;

public class ReadyChatFragment extends RtcChatFragment {
    /**
     * Passed to setPosition as x, y, width and height, which places the local view at 0,0 with
     * size 100 by 100.
     */
    private static final int LOCAL_X_CONNECTING = 0;
    private static final int LOCAL_Y_CONNECTING = 0;
    private static final int LOCAL_WIDTH_CONNECTING = 100;
    private static final int LOCAL_HEIGHT_CONNECTING = 100;

    private PercentFrameLayout mLocalRenderLayout;
    private RtcSurfaceView mLocalRender;

    private RtcChatContext mRtcChatContext;

    /**
     * A switch can finish after disposeRtcView has cleared mLocalRender, so the view is refreshed
     * only while it still exists.
     */
    private CameraVideoCapturer.CameraSwitchHandler mCameraSwitchCallback = new CameraVideoCapturer.CameraSwitchHandler() {

        @Override
        public void onCameraSwitchDone(boolean isFrontCamera) {
            if (mLocalRender != null)
                updateVideoView();
        }

        @Override
        public void onCameraSwitchError(String s) {

        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof RtcChatContext)
            mRtcChatContext = ((RtcChatContext)context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered on the shared client for the whole fragment lifetime and removed in
        // onDestroy.
        RtcChatClient.instance().addCameraSwitchHandler(mCameraSwitchCallback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.content_webrtc_chat_layout, container, false);

        mLocalRender = (RtcSurfaceView) root.findViewById(R.id.local_video_view);
        mLocalRenderLayout = (PercentFrameLayout)root.findViewById(R.id.local_video_layout);

        EglBase.Context eglContext = getEglContext();
        // Initialisation must come before updateVideoView and createSelf, which both use this
        // surface.
        mLocalRender.init(eglContext, null);
        updateVideoView();

        // Uses the context captured in onAttach, which is null when the host does not implement
        // RtcChatContext.
        RtcPeerChannel.createSelf(mRtcChatContext, eglContext, mLocalRender);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        disposeRtcView();
        RtcChatClient.instance().removeCameraSwitchHandler(mCameraSwitchCallback);

        super.onDestroy();
    }

    /* Implements Callbacks */
    @Override
    public void onTargetChatSuccess(ChatSession session, JSONObject result) {

    }

    @Override
    public void onRtcStart(ChatSession session) {
    }

    @Override
    public void onSessionConnected(ChatSession session) {

    }

    @Override
    public void onRtcConnected(ChatSession session) {

    }

    @Override
    public void onRtcFinish(ChatSession session) {

    }

    @Override
    public void onAssertChat(ChatSession session) {

    }

    @Override
    public RtcChatContext getRtcContext(){
        return mRtcChatContext;
    }

    @Override
    public void bindChat(RtcChatContext context, ChatSession session) {

    }

    @Override
    public void disposeRtcView() {
        // Clearing the field after release makes repeated calls do nothing.
        if(mLocalRender != null) {
            mLocalRender.release();
            mLocalRender = null;
        }
    }

    public void updateVideoView() {
        mLocalRenderLayout.setPosition(LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING, LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING);
        mLocalRender.setScalingType(getScalingType());
        // Mirrors the preview only while the front camera is active.
        mLocalRender.setMirror(RtcChatClient.instance().isFrontCamera());
        mLocalRender.requestLayout();
    }
}
