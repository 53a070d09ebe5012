/*
 * Shows the local camera preview and shortcut buttons on the pager page seen before a chat starts.
 * createView registers a preference listener, a camera switch handler and a sticker event
 * subscription, builds the dispatcher, and binds the renderer to the sink's EGL context. It then
 * lays out the preview and starts local video. destroyView undoes those registrations, and
 * releaseChildViews frees the renderer and closes the self channel. The interest, gender and
 * sticker buttons are re-checked from the chat spec and the current video filter whenever
 * preferences or sticker state change.
 */
package com.zalleria.alo.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zalleria.alo.R;
import com.zalleria.alo.SoftFactory;
import com.zalleria.alo.alortc.AloRtcOverlayVideoFilter;
import com.zalleria.alo.alortc.AloRtcVideoFilter;
import com.zalleria.alo.alortc.AloVideoManager;
import com.zalleria.alo.manager.ChatSoftService;
import com.zalleria.alo.network.RandomChatSpec;
import com.zalleria.alo.rtc.RtcChatClient;
import com.zalleria.alo.rtc.RtcPeerChannel;
import com.zalleria.alo.rtc.RtcSurfaceView;
import com.zalleria.alo.ui.dispatcher.ReadyChatDispatcher;
import com.zalleria.alo.ui.event.DecorViewVisibleEvent;
import com.zalleria.alo.ui.event.RxEventFactory;
import com.zalleria.alo.ui.event.UpdateStickerCheckStateEvent;
import com.zalleria.alo.ui.view.PercentFrameLayout;
import com.zalleria.alo.urlcall.UrlCallFragment;
import com.zalleria.alo.util.AppLog;
import com.zalleria.alo.util.Prefs;

import org.webrtc.CameraVideoCapturer;

import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

/**
 * [ALOUI]
 * 채팅 전에 노출되는 화면 전용 PagerChild 구현체.
 * ChatPagerViewHolder의 서브 타입이다.
 * Local 화면 비디오 렌더링을 담당한다
 */
public class ReadyChatPagerChild extends ChatPagerViewHolder
        implements View.OnClickListener, Prefs.OnPreferenceChangeListener {

    // Local preview screen position before call is connected.
    private static final int LOCAL_X_CONNECTING = 0;
    /**
     * These four values go to mLocalRenderLayout.setPosition on every updateVideoView call, so the
     * preview keeps the same placement after page selection and after camera switches.
     */
    private static final int LOCAL_Y_CONNECTING = 0;
    private static final int LOCAL_WIDTH_CONNECTING = 100;
    private static final int LOCAL_HEIGHT_CONNECTING = 100;

    /**
     * Taken from the fragment's context, not from the constructor's context argument.
     */
    private final Context mContext;
    private @Nullable FragmentManager mFragmentManager;
    /**
     * True only between createView and destroyView; startReadyVideo returns early when it is
     * false.
     */
    private boolean mViewCreated;

    /**
     * Set by startReadyVideo from RtcChatClient and cleared in destroyView.
     */
    private @Nullable RtcPeerChannel mSelfChat;
    /**
     * The constructor's fragment cast to RtcChatSink; it supplies the EGL context, RTC context and
     * scaling type for the preview.
     */
    private @Nullable RtcChatSink mSink;

    private @Nullable RtcSurfaceView mLocalRender;
    private @Nullable PercentFrameLayout mLocalRenderLayout;

    private @Nullable AppCompatCheckedTextView mInterestButton;
    private @Nullable AppCompatCheckedTextView mGenderButton;
    private @Nullable AppCompatCheckedTextView mStickerButton;

    private @Nullable CompositeSubscription mSubscriptions;
    private ReadyChatDispatcher mDispatcher;

    /**
     * The fragment must implement RtcChatSink or the cast throws ClassCastException.
     * mFragmentManager is set only when the fragment's context is a FragmentActivity.
     */
    public ReadyChatPagerChild(Context context, FragmentManager manager, Fragment fragment) {
        super(context, manager);
        mSink = (RtcChatSink)fragment;
        mContext = fragment.getContext();
        if ( mContext instanceof FragmentActivity )
            mFragmentManager = ((FragmentActivity)mContext).getSupportFragmentManager();
    }

    @Override
    public int getPageViewType() {
        return 0;
    }

    @Override
    protected View createView(ViewGroup container) {
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        // Registrations here are undone one for one in destroyView, so repeated create and destroy
        // cycles don't pile up listeners.
        setUpEventSubscribers();
        Prefs.getPrefs().registerOnPreferenceChangeListener(this);
        RtcChatClient.instance().addCameraSwitchHandler(mCameraSwitchCallback);
        View view = inflater.inflate(R.layout.content_ready_chat_layout, container, false);
        // A new dispatcher is made for each created view; its onCreate is paired with onDestroy in
        // destroyView.
        mDispatcher = new ReadyChatDispatcher(mContext);
        mDispatcher.onCreate();
        mLocalRender = (RtcSurfaceView)view.findViewById(R.id.local_video_view);
        mLocalRenderLayout = (PercentFrameLayout)view.findViewById(R.id.local_video_layout);
        // The renderer must be initialised before updateVideoView and startReadyVideo touch it.
        mLocalRender.init(mSink.getEglContext(), null);
        view.findViewById(R.id.switch_camera).setOnClickListener(this);
        setUpHeadUpButtons(view);
        // Must be set before startReadyVideo, which does nothing while the flag is false.
        mViewCreated = true;
        updateVideoView();
        startReadyVideo();
        AppLog.i("[ALO]", "WebRtcLifeCycle: ReadyChatPagerChild.createSelf()");
        return view;
    }

    @Override
    public View destroyView() {
        AppLog.i("[ALO]", "WebRtcLifeCycle: ReadyChatPagerChild.destroyView()");
        disposeEventSubscribers();
        Prefs.getPrefs().unregisterOnPreferenceChangeListener(this);
        RtcChatClient.instance().removeCameraSwitchHandler(mCameraSwitchCallback);
        mDispatcher.onDestroy();
        // Only the reference is dropped here; the self channel is closed in releaseChildViews.
        mSelfChat = null;
        View view = super.destroyView();
        mViewCreated = false;
        return view;
    }

    @Override
    public void onPagerChildSelected() {
        AppLog.d("[ALO]", "WebRtcLifeCycle: ReadyChatPagerChild.onPagerChildSelected()");
        // Reapplies position, scaling and mirroring each time the page is shown, then posts a
        // DecorViewVisibleEvent with false.
        updateVideoView();
        RxEventFactory.get().post(new DecorViewVisibleEvent(false));
    }

    @Override
    public void onPagerChildUnselected() {
        AppLog.d("[ALO]", "WebRtcLifeCycle: ReadyChatPagerChild.onPagerChildUnselected()");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.interest_shortcut_button:
                mDispatcher.onInterestButtonClick();
                break;
            case R.id.gender_shortcut_button:
                mDispatcher.onGenderButtonClick();
                break;
            case R.id.sticker_shortcut_button:
                // Unlike the other two shortcuts, the sticker button bypasses the dispatcher and
                // only posts a visibility event.
                RxEventFactory.get().post(new DecorViewVisibleEvent(true));
                break;
            case R.id.switch_camera:
                // The switch finishes asynchronously; onCameraSwitchDone then refreshes mirroring.
                RtcChatClient.instance().switchCamera();
                break;
        }
    }

    @Override
    public void onPreferenceChanged(SharedPreferences prefs, String key) {
        // The key is not checked, so any preference change refreshes both buttons.
        updateInterestButton();
        updateGenderButton();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Privates
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private CameraVideoCapturer.CameraSwitchHandler mCameraSwitchCallback
            = new CameraVideoCapturer.CameraSwitchHandler() {

        @Override
        public void onCameraSwitchDone(boolean isFront) {
            // mLocalRender is null after releaseChildViews, and updateVideoView would dereference
            // it.
            if (mLocalRender == null) return;
            updateVideoView();
        }

        @Override
        public void onCameraSwitchError(String s) {

        }
    };

    private void setUpEventSubscribers() {
        // An RxJava CompositeSubscription that was unsubscribed cancels anything added later, so
        // any previous one is disposed and a fresh one is created.
        disposeEventSubscribers();
        mSubscriptions = new CompositeSubscription();
        mSubscriptions.add(RxEventFactory.get().subscribe(UpdateStickerCheckStateEvent.class, new Action1<UpdateStickerCheckStateEvent>() {
            @Override
            public void call(UpdateStickerCheckStateEvent event) {
                updateStickerButton();
            }
        }));
    }

    private void disposeEventSubscribers() {
        if ( mSubscriptions != null && !mSubscriptions.isUnsubscribed() )
            mSubscriptions.unsubscribe();
    }

    private void setUpHeadUpButtons(View view) {
        mInterestButton = (AppCompatCheckedTextView)view.findViewById(R.id.interest_shortcut_button);
        mInterestButton.setOnClickListener(this);
        mGenderButton = (AppCompatCheckedTextView)view.findViewById(R.id.gender_shortcut_button);
        mGenderButton.setOnClickListener(this);

        mStickerButton = (AppCompatCheckedTextView)view.findViewById(R.id.sticker_shortcut_button);
        mStickerButton.setOnClickListener(this);

        // Replaces the target container with UrlCallFragment under the tag "dialpad" and adds it
        // to the back stack, so Back returns to this page.
        view.findViewById(R.id.urlcall_shortcut_button).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                mFragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.urlcall_slide_in_up, R.anim.urlcall_slide_out_down, R.anim.urlcall_slide_in_up, R.anim.urlcall_slide_out_down)
                        .replace(R.id.target_fragment_container, UrlCallFragment.newInstance(), "dialpad")
                        .addToBackStack("dialpad")
                        .commit();
            }
        });
        // Sets the initial checked states once the buttons are found; after that, listeners keep
        // them current.
        updateInterestButton();
        updateGenderButton();
        updateStickerButton();
    }

    private void updateInterestButton() {
        // The spec is rebuilt from the chat service on each call. The button is checked when the
        // interest setting differs from its default.
        RandomChatSpec spec = RandomChatSpec.newSpec((ChatSoftService) SoftFactory.get().getChatService());
        if ( mInterestButton != null ) {
            mInterestButton.setChecked(!spec.isDefaultSet());
        }
    }

    private void updateGenderButton() {
        RandomChatSpec spec = RandomChatSpec.newSpec((ChatSoftService) SoftFactory.get().getChatService());
        if ( mGenderButton != null ) {
            mGenderButton.setChecked(!spec.isGenderDefaultSet());
        }
    }

    private void updateStickerButton() {
        AloRtcVideoFilter current = AloVideoManager.get().getCurrentVideo();
        if ( mStickerButton != null ) {
            // Checked only for an overlay filter with at least one overlay; a null filter, another
            // filter type or a count of 0 leaves it unchecked.
            mStickerButton.setChecked(current instanceof AloRtcOverlayVideoFilter
                    && ((AloRtcOverlayVideoFilter)current).getOverlayCount() > 0);
        }
    }

    private void updateVideoView() {
        // Needs createView to have run, since both views are assigned there.
        mLocalRenderLayout.setPosition(LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING, LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING);
        mLocalRender.setScalingType(mSink.getScalingType());
        // Mirrors the preview only while the front camera is active.
        mLocalRender.setMirror(RtcChatClient.instance().isFrontCamera());
        mLocalRender.requestLayout();
    }

    public void startReadyVideo() {
        if ( !mViewCreated )
            return;

        // Starts local capture rendering into mLocalRender, then reads the resulting self channel
        // back from RtcChatClient.
        RtcPeerChannel.createSelf(mSink.getRtcContext(), mSink.getEglContext(), mLocalRender);
        mSelfChat = RtcChatClient.instance().getSelfChat();
    }

    public void releaseChildViews() {
        AppLog.i("[ALO]", "WebRtcLifeCycle: ReadyChatPagerChild.releaseChildViews()");
        // The null check lets this run more than once; later calls only close the self channel.
        if ( mLocalRender != null ) {
            mLocalRender.release();
            mLocalRender = null;
        }
        RtcPeerChannel.closeSelf();
    }
}
