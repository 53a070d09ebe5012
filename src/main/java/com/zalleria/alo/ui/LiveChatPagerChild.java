/*
 * Runs one page of a swipeable random video chat. The runner drives each chat through a fixed
 * order of callbacks. Selecting the page calls mRunner.newChat. Then onRtcStart binds the session,
 * adds the drawing layer and starts a carousel of match criteria on the waiting screen.
 * onSessionConnected arms a connect timeout, and onRtcConnected switches to the live view with the
 * remote video full screen and the local video as a small tile. onRtcFinish, onHangUpChat and
 * onQuitChat clear that state. mCurrentSession, mAlive, isRtcConnected and mPenEditMode are shared
 * by the click handlers, the Rx event handlers and the drawing code, so createView must have run
 * before any of these callbacks.
 */
package com.zalleria.alo.ui;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.antonyt.infiniteviewpager.InfinitePagerAdapter;
import com.antonyt.infiniteviewpager.InfiniteViewPager;
import com.avast.android.dialogs.fragment.ListDialogFragment;
import com.avast.android.dialogs.iface.IListDialogListener;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;
import com.knowlounge.firebase.analytics.LogEvent;
import com.zalleria.alo.AppCache;
import com.zalleria.alo.R;
import com.zalleria.alo.apps.AloVideoFragment;
import com.zalleria.alo.apps.ProfileUserFragment;
import com.zalleria.alo.apps.SkipViewFragment;
import com.zalleria.alo.apps.SoftInputBaseActivity;
import com.zalleria.alo.apps.StarStoreFragment;
import com.zalleria.alo.common.Common;
import com.zalleria.alo.common.MultipleSubscription;
import com.zalleria.alo.manager.AndroidContext;
import com.zalleria.alo.manager.ChatSoftService;
import com.zalleria.alo.model.FriendUserInfo;
import com.zalleria.alo.model.ParamSet;
import com.zalleria.alo.model.PenDataSet;
import com.zalleria.alo.network.LikeApiCommand;
import com.zalleria.alo.network.RandomChatSpec;
import com.zalleria.alo.network.SirenApiCommand;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.rtc.ChatSession;
import com.zalleria.alo.rtc.RtcChatClient;
import com.zalleria.alo.rtc.RtcRoom;
import com.zalleria.alo.rtc.RtcSurfaceView;
import com.zalleria.alo.rtc.WebSocketChatSession;
import com.zalleria.alo.ui.adapter.StickerGridAdapter;
import com.zalleria.alo.ui.adapter.StickerPagerAdapter;
import com.zalleria.alo.ui.emoticon.ImagePageControl;
import com.zalleria.alo.ui.event.ChatObsoletedEvent;
import com.zalleria.alo.ui.event.DecorViewVisibleEvent;
import com.zalleria.alo.ui.event.HistoryListEvent;
import com.zalleria.alo.ui.event.PeerMessageEvent;
import com.zalleria.alo.ui.event.RxEventFactory;
import com.zalleria.alo.ui.event.TargetChatLikeUpdateEvent;
import com.zalleria.alo.ui.view.ColorPickerView;
import com.zalleria.alo.ui.view.PagerContainer;
import com.zalleria.alo.ui.view.PainterLayout;
import com.zalleria.alo.ui.view.PenColorView;
import com.zalleria.alo.ui.view.PenSizeTransparentLayout;
import com.zalleria.alo.ui.view.PercentFrameLayout;
import com.zalleria.alo.ui.view.SlideDrawerLayout;
import com.zalleria.alo.ui.view.ToggleFabButton;
import com.zalleria.alo.ui.view.VideoChatHeaderLayout;
import com.zalleria.alo.util.AloApplicationPrefs;
import com.zalleria.alo.util.AppLog;
import com.zalleria.alo.util.EmoticonUtil;
import com.zalleria.alo.util.ImeUtil;
import com.zalleria.alo.util.Prefs;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Serves several roles at once. It is the chat client the runner drives, the listener for the
 * header, skip view, preferences, clicks, stickers and room, and both host and sink of its own
 * SoftInputManager.
 */
public class LiveChatPagerChild extends ChatPagerViewHolder implements
        LiveChatClient,
        VideoChatHeaderLayout.OnHeaderItemClickListener,
        SkipViewFragment.SkipViewListener,
        Prefs.OnPreferenceChangeListener,
        View.OnClickListener,
        SoftInputManager.InputHost,
        SoftInputManager.InputSink,
        StickerGridAdapter.StickerKeyClickListener,
        RtcRoom.RtcRoomListener {

    /**
     * Milliseconds that onSessionConnected waits for onRtcConnected before
     * TimeoutChatConnectRunner moves to the next page or quits.
     */
    private static final int CHAT_TIMEOUT_DURATION = 10000;
    /**
     * Minimum gap in milliseconds, measured with SystemClock.elapsedRealtime, between two profile
     * header clicks that are acted on.
     */
    private static final int CLICK_INTERVAL_DELAY = 1000;
    /**
     * Period in milliseconds of each PagerSwipeRunner tick. Each tick either shows the next
     * criterion text or advances the carousel by one page.
     */
    private static final int SWIPE_PAGER_DELAY = 1000;
    private Resources mResources;
    private RtcSurfaceView mLocalRender;
    private RtcSurfaceView mRemoteRender;
    private PercentFrameLayout mLocalRenderLayout;
    private PercentFrameLayout mRemoteRenderLayout;

    /**
     * Session this page is bound to. It is set in onRtcStart and nulled in onRtcFinish, and the
     * send, like and profile handlers read it directly.
     */
    private WebSocketChatSession mCurrentSession;
    /**
     * Insertion-ordered set of the sessions started here. onHangUpChat reports whether it is empty
     * after removing one.
     */
    private LinkedHashSet<ChatSession> mCurrentSessions = new LinkedHashSet<>();
    private View mDecorView;
    private View mAdsView;
    private AppCompatTextView mSwipeStateText;
    private AppCompatTextView mRtcWaitText;
    private AppCompatTextView mRtcWaitUserName;
    private AppCompatTextView mWaitCoin;
    private AppCompatTextView mDecorCoin;
    private ViewGroup mPainterContainer;

    private InfiniteViewPager mPager;

    private enum PagerChildViewState {ADS, CHAT}

    private Animator mOpenLiveAnimator;
    private Animator mCloseLiveAnimator;
    /**
     * Starts at ADS to match the connecting video layout applied in createView. setViewState
     * compares against it to skip repeated transitions.
     */
    private PagerChildViewState mViewState = PagerChildViewState.ADS;
    private PagerSwipeRunner mPagerSwipeRunner;
    private Handler mHandler = new Handler();
    private FloatingActionMenu mFamCamera;
    private ToggleFabButton mMicOnOffActionButton;
    private VideoChatHeaderLayout mHeaderLayout;
    private PainterLayout mRemotePenLayout;
    private PainterLayout mLocalPenLayout;
    private ProfileUserFragment mProfileUserFragment;
    /**
     * Kept as one instance so that removeCallbacks can cancel the pending timeout by identity.
     */
    private TimeoutChatConnectRunner mTimeoutChatConnectRunner = new TimeoutChatConnectRunner();
    private InfinitePagerAdapter mPagerAdapter;
    private Subscription mLikeSubscriber;
    private FirebaseAnalytics mFirebaseAnalytics;
    private final int mId;
    /**
     * True from showPenLayout until hidePenLayout or removePainterLayout. While true,
     * nextChatEnabled refuses to move on and PaintSenderListener forwards strokes.
     */
    private boolean mPenEditMode;
    private SlideDrawerLayout mSlideDrawerLayout;
    private View mAdsStopButton;
    private TextView mPenSizeText;
    private TextView mPenOpacityText;
    private PenColorView mPenColorView;
    private ColorPickerView mColorPickerView;
    private View mPenSettingLayout;
    private PenSizeTransparentLayout mPenSettingView;
    private LiveChatRunner mRunner;
    private CompositeSubscription mSubscription;
    private EditText mSayEditText;
    private TextView mSayTextView;
    private ImageView mSayStickerImageView;
    private ImageView mSayPreviewStickerImageView;
    private RelativeLayout mSayMsgLayout;
    private RelativeLayout mSayPreviewMsgLayout;
    private PopupWindow mPopupWindow;
    private View mStickerView;
    private LinearLayout mSayLayout;
    private LinearLayout mSayEmoticonLayout;
    private AppCompatTextView mSayHello;
    private View mPenPickerLayout;
    /**
     * Set in onRtcConnected and cleared in onRtcFinish. The sticker and camera callbacks use it to
     * pick the connected or connecting video layout when they lay out again.
     */
    private boolean isRtcConnected;
    private AdView mAdView;
    /**
     * Hides the greeting bubble. It is posted 3000 ms after the skip view hides and removed by
     * hideSkipView(true) and releaseChildViews.
     */
    private Runnable mHideTextBoxRunner = new Runnable() {
        @Override
        public void run() {
            mSayHello.setVisibility(View.GONE);
        }
    };

    /**
     * Per-instance flag, so the zoom guide animation plays at most once for each
     * LiveChatPagerChild. Nothing in this class sets it back to false.
     */
    private boolean sZoomGuideViewShown = false;
    private ImageView mZoomGuideView;
    private SoftInputManager mInputManager;

    /**
     * Only stores collaborators. Resources come from the application rather than the passed
     * context, so strings and dimensions do not depend on the activity.
     */
    public LiveChatPagerChild(Context context, FragmentManager manager, LiveChatRunner runner, int id,
                              FirebaseAnalytics firebaseAnalytics) {
        super(context, manager);
        mFirebaseAnalytics = firebaseAnalytics;
        mRunner = runner;
        mId = id;
        mResources = AndroidContext.instance().getApplication().getResources();
    }

    @Override
    protected View createView(ViewGroup container) {
        // Inflated without attaching, so the base class decides where the view goes. Every view
        // field the callbacks use is looked up below in this method.
        final View view = LayoutInflater.from(container.getContext())
                .inflate(R.layout.content_live_chat_layout, container, false);
        // Registered again in onRtcStart and unregistered in onRtcFinish. Any preference change
        // only refreshes the coin labels.
        AloApplicationPrefs.getPrefs().registerOnPreferenceChangeListener(this);
        RtcChatClient.instance().addCameraSwitchHandler(mCameraSwitchCallback);

        mLocalRender = ((RtcSurfaceView)view.findViewById(R.id.local_video_view));
        mRemoteRender = ((RtcSurfaceView)view.findViewById(R.id.remote_video_view));
        mLocalRenderLayout = (PercentFrameLayout)view.findViewById(R.id.local_video_layout);
        mRemoteRenderLayout = (PercentFrameLayout)view.findViewById(R.id.remote_video_layout);
        // Both surfaces share the runner's EGL context and must be initialised before any frames
        // are routed to them through getLocalRender or getRemoteRender.
        mLocalRender.init(mRunner.getEglContext(), null);
        mRemoteRender.init(mRunner.getEglContext(), null);
        // Lets the local surface draw above the remote one, which is needed once the local view
        // shrinks to a corner tile over the full-screen remote video.
        mLocalRender.setZOrderMediaOverlay(true);
        mRemoteRender.setZoomEnabled(true);

        mDecorView = view.findViewById(R.id.live_chat_decor_container);
        mAdsView = view.findViewById(R.id.live_chat_ads_container);

        // Starts in the connecting layout, with the local preview filling the frame and the remote
        // surface in its 1-percent box.
        updateVideoView(false, false);

        mDecorCoin = (AppCompatTextView) view.findViewById(R.id.decor_coin);
        mDecorCoin.setOnClickListener(this);
        mWaitCoin = (AppCompatTextView) view.findViewById(R.id.wait_coin);
        mWaitCoin.setOnClickListener(this);

        mPainterContainer = (ViewGroup) view.findViewById(R.id.decor_paint_container);
        mSayHello = (AppCompatTextView) view.findViewById(R.id.say_hello_text);
        // Must come after mDecorCoin and mWaitCoin are found, since it writes the stored coin
        // count into both.
        updateCoinText();

        view.findViewById(R.id.decor_report_button).setOnClickListener(this);
        view.findViewById(R.id.decor_action_switch_camera).setOnClickListener(this);
        view.findViewById(R.id.decor_sticker_button).setOnClickListener(this);
        view.findViewById(R.id.decor_stop_button).setOnClickListener(this);
        view.findViewById(R.id.decor_pen_button).setOnClickListener(this);

        mSlideDrawerLayout = (SlideDrawerLayout) view.findViewById(R.id.slide_drawer_layout);
        mSlideDrawerLayout.setOnDrawerLayoutListener(new SlideDrawerLayout.OnDrawerLayoutListener() {
            @Override
            public void onDrawerLayout(Rect drawerRect) {
                mRemoteRender.setDrawerRect(drawerRect);
            }
        });

        mMicOnOffActionButton = (ToggleFabButton) view.findViewById(R.id.decor_action_audio_onoff);
        mMicOnOffActionButton.setOnClickListener(this);

        mAdsStopButton = view.findViewById(R.id.wait_stop_button);
        mAdsStopButton.setOnClickListener(this);

        mZoomGuideView = (ImageView) view.findViewById(R.id.zoom_guide_view);

        // setUpAdView finds mRtcWaitText, mRtcWaitUserName and mSwipeStateText, and
        // setUpHeaderLayout finds mHeaderLayout. Later lifecycle callbacks write to these views.
        setUpViewPager(view);
        setUpHeaderLayout(view);
        setUpAdView(view);
        setUpFamCamera(view);
        setUpAnimator();
        updateAudioCheckState();
        // This subscription lives as long as the view and is cancelled in destroyView. A like
        // update only reaches the room while a session is bound.
        mLikeSubscriber = RxEventFactory.get().subscribe(TargetChatLikeUpdateEvent.class, new Action1<TargetChatLikeUpdateEvent>() {
            @Override
            public void call(TargetChatLikeUpdateEvent event) {
                if (null != mCurrentSession) {
                    updateRtcRoomLike(event.getLike());
                }
            }
        });
        // This object is passed as both input host and input sink. The context is cast to
        // ImeUtil.ImeStateHost, so the hosting activity must implement that interface.
        mInputManager = new SoftInputManager(getContext(),
                this, this, (ImeUtil.ImeStateHost) getContext(), null);

        // Order matters. initEmoticon creates mStickerView, which enablePopUpView needs before it
        // builds mPopupWindow. The handlers set up in setTextChat call mPopupWindow.
        initEmoticon();
        enablePopUpView();
        setTextChat(view);

        return view;
    }

    @Override
    public View destroyView() {
        AppLog.i("[ALO]", "WebRtcLifeCycle: LiveChatPagerChild.destroyView()");
        // Undoes what createView registered: the like subscription, the camera switch handler and
        // the ad view.
        mLikeSubscriber.unsubscribe();
        RtcChatClient.instance().removeCameraSwitchHandler(mCameraSwitchCallback);

        //adview
        mAdView.destroy();

        return super.destroyView();
    }

    @Override
    public void onPagerChildSelected() {
        AppLog.i("[ALO]", "WebRtcLifeCycle: LiveChatPagerChild.onPagerChildSelected");
        // The runner starts a new chat with this client, and the session callbacks below follow
        // from that. The mic button is also synced with the current audio state.
        mRunner.newChat(LiveChatPagerChild.this);
        updateAudioCheckState();
    }

    @Override
    public void onPagerChildUnselected() {
        AppLog.i("[ALO]", "WebRtcLifeCycle: LiveChatPagerChild.onPagerChildUnselected");
        // mCurrentSession may already be null here if onRtcFinish ran first. The runner receives
        // it as it is.
        mRunner.hangUpChat(LiveChatPagerChild.this, mCurrentSession);
        RxEventFactory.get().post(new DecorViewVisibleEvent(false));
    }

    @Override
    public boolean isAlive() {
        return mAlive;
    }

    @Override
    public int getId() {
        return mId;
    }

    @Override
    public ChatSession getSession() {
        return mCurrentSession;
    }

    @Override
    public void onSyncChat(LiveChatClient client) {
        // Assumes the other client is also a LiveChatPagerChild. It copies the remote zoom scale
        // and viewport so the zoom carries over when the chat moves between pages.
        final LiveChatPagerChild child = (LiveChatPagerChild) client;
        mRemoteRender.setScaleFactor(child.mRemoteRender.getScaleFactor());
        mRemoteRender.setCurrentViewport(child.mRemoteRender.getCurrentViewport());
    }

    @Override
    public void onNewChat() {
        // Cancels REST calls left from the previous chat and creates a new container, so that
        // addRestSubscriptions can track calls again.
        removeAllRestSubscriptions();
        mMultipleSubscription = new MultipleSubscription();
    }

    @Override
    public boolean onHangUpChat(ChatSession session) {
        // Returns true when this was the last tracked session, letting the caller know nothing is
        // left running on this page.
        resetPagerChild();
        mLocalRender.clearSurface();
        mRemoteRender.clearSurface();
        mCurrentSessions.remove(session);
        return mCurrentSessions.isEmpty();
    }

    @Override
    public void onQuitChat(ChatSession session) {
        // Same cleanup as onHangUpChat, but it reports nothing back.
        resetPagerChild();
        mLocalRender.clearSurface();
        mRemoteRender.clearSurface();
        mCurrentSessions.remove(session);
    }

    /**
     * True between onRtcStart and onRtcFinish. Header clicks and sendLike do nothing while it is
     * false.
     */
    private boolean mAlive;
    /**
     * Peer user id saved at RTC connect. The report button uses it, and alertSiren ignores it
     * while it is empty.
     */
    private String mUid;

    @Override
    public void onRtcStart(ChatSession session) {
        // Marks the page alive and binds the session before anything else. The calls that follow
        // read mCurrentSession: the carousel spec cast and the Rx handlers.
        AloApplicationPrefs.getPrefs().registerOnPreferenceChangeListener(this);
        mAlive = true;
        setSession((WebSocketChatSession) session);
        mCurrentSessions.add(session);

        addPainterLayout();
        // The empty display name clears the name line left over from an earlier peer.
        setRtcWaitStateText("",
                mResources.getString(R.string.meetingtopcomment));
        // The chat spec must be a RandomChatSpec. Its five criterion lists feed the waiting
        // carousel.
        startSwipeRunner((RandomChatSpec) mCurrentSession.getChatSpec());
        setUpRxEventsListener();
        LogEvent.logDiscoverCall(mFirebaseAnalytics);
    }

    @Override
    public void onSessionConnected(ChatSession session) {
        // While connecting, the wait stop button is disabled and the peer's display name is shown.
        // The timeout is then armed so a stalled connect does not keep the page waiting.
        mRunner.setSkipViewListener(this);
        mAdsStopButton.setEnabled(false);
        setRtcWaitStateText(((RtcRoom) mCurrentSession.getRoom()).mDisplayName,
                mResources.getString(R.string.discover_connecting));
        addTimeoutChatConnectRunner();
    }

    @Override
    public void onRtcConnected(ChatSession session) {
        // Cancels the connect timeout first, so it cannot fire after the media link is up.
        removeTimeoutChatConnectRunner();

        final RtcRoom room = (RtcRoom)session.getRoom();

        isRtcConnected = true;
        mUid = room.mUid;

        mHeaderLayout.updateUserMe(room.mUid, room.mDisplayName, room.mCountryName);
        mHeaderLayout.updateLike(String.valueOf(room.mLike));

        // Switches to the CHAT view without animation, then gives the remote video the full frame
        // and stops the carousel, whose texts are now hidden.
        setViewState(PagerChildViewState.CHAT);
        updateVideoView(true, false);
        stopSwipeRunner();

        //infobox
        AppCache.setGreeting(mSayHello, room.mLocale, room.mGender);
        mSayHello.setVisibility(View.VISIBLE);

        // The skip view's buttons come back through onViewClick because setSkipViewListener(this)
        // ran in onSessionConnected.
        mRunner.showSkipView(room);
    }

    @Override
    public boolean onRtcFinish(ChatSession session) {
        // Returns whether the session was tracked here. It clears the page flags and cancels the
        // connect timeout, the pending REST calls and the skip view. hideSkipView() passes true,
        // so the greeting hide task is removed as well.
        AloApplicationPrefs.getPrefs().unregisterOnPreferenceChangeListener(this);
        boolean result = mCurrentSessions.remove(session);
        isRtcConnected = false;
        mAlive = false;
        mCurrentSession = null;

        removeTimeoutChatConnectRunner();
        removeAllRestSubscriptions();
        hideSkipView();
        return result;
    }

    @Override
    public boolean nextChatEnabled() {
        // Refuses to move to the next chat while in pen mode. Otherwise it shows the slide drawer
        // again as a side effect before allowing the move.
        if (!mPenEditMode) {
            showSlideViews(true);
        }

        return !mPenEditMode;
    }

    @Override
    public void onStickerLayoutChange(boolean opened) {
        // Only the local tile moves when the sticker layout opens or closes. Whether the chat is
        // connected decides which layout branch is used.
        updateVideoView(isRtcConnected, opened);
    }

    /**
     * @return whether the remote renderer is zoomed in
     */
    @Override
    public boolean isZoomed() {
        // Guarded because releaseChildViews nulls the renderer.
        if (null != mRemoteRender) {
            return mRemoteRender.isZoomed();
        }
        return false;
    }

    @Override
    public boolean isHoldingDrawer() {
        return mRemoteRender.isHoldingDrawer();
    }

    @Override
    public void onHeaderItemClick(View view) {

        // Ignored outside a live session, since both cases dereference mCurrentSession.
        if (!isAlive())
            return;

        switch (view.getId()) {
            case R.id.header_profile_container:
                /** Ignore repeated clicks within CLICK_INTERVAL_DELAY. */
                if (SystemClock.elapsedRealtime() - mLastClickTime < CLICK_INTERVAL_DELAY) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                final RtcRoom room = (RtcRoom)mCurrentSession.getRoom();

                // Removes any existing profile fragment synchronously with commitNow, so the
                // replace below never leaves two fragments with the same tag.
                Fragment dpFragment = getSupportFragmentManager()
                        .findFragmentByTag(ProfileUserFragment.TAG);
                if (null != dpFragment) {
                    getSupportFragmentManager().beginTransaction()
                            .remove(dpFragment).commitNow();
                }

                // The fragment gets the peer's uid through a FriendUserInfo built from the room.
                // The fragment is kept in mProfileUserFragment so resetPagerChild can detach it.
                mProfileUserFragment = ProfileUserFragment.newInstance(getUserinfo(room).getUId(), null, 3, true);
                getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.profile_slide_in_down, R.anim.profile_slide_out_up,
                                R.anim.profile_slide_in_down, R.anim.profile_slide_out_up)
                        .replace(R.id.target_fragment_container, mProfileUserFragment, ProfileUserFragment.TAG)
                        .addToBackStack(ProfileUserFragment.TAG)
                        .commit();
                break;
            case R.id.remote_right_pane:
                // Tapping the right pane likes the current peer. Coin and count updates arrive
                // asynchronously in sendLike.
                sendLike(((RtcRoom) mCurrentSession.getRoom()).mUid);
                break;
        }
    }

    @Override
    public boolean isAudioEnabled() {
        return mRunner.isAudioEnabled();
    }

    @Override
    public void toggleAudioState() {
        final boolean current = mRunner.isAudioEnabled();
        mRunner.enableAudio(!current);
    }

    @Override
    public void onViewClick(View view) {
        // Handles the skip view buttons. Show and skip hide the view without cancelling the
        // greeting timer. Skip also moves the root pager to the next page, and stop quits the
        // chat.
        switch (view.getId()) {
            case R.id.btn_show:
                hideSkipView(false);
                break;
            case R.id.btn_skip:
                hideSkipView(false);
                mRunner.nextRootPagerChild();
                break;
            case R.id.btn_stop:
                mRunner.quitChat(this);
                break;
        }
    }

    @Override
    public void onSkipViewHiddenChange(boolean hidden) {

        // When the skip view disappears, the greeting is hidden 3000 ms later, and on the first
        // time only the zoom guide animation plays.
        if (hidden) {
            mHandler.postDelayed(mHideTextBoxRunner, 3000);

            if (!sZoomGuideViewShown) {
                sZoomGuideViewShown = true;
                showZoomGuideView();
            }
        }
    }

    @Override
    public void onPreferenceChanged(SharedPreferences prefs, String key) {
        updateCoinText();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Entering pen mode and closing the picker send the same command 1 to the peer. Undo
            // sends 2. These codes are the values sendPeerPenMessage receives.
            case R.id.decor_pen_button:
                showPenLayout();
                sendPenMessage(1, null);
                break;
            case R.id.decor_stop_button:
            case R.id.wait_stop_button:
                // Stops only while the root pager is idle, so a stop tap during a swipe is
                // ignored. Root paging is then disabled.
                if (mRunner.isRootPagerIdleState()) {
                    mRunner.quitChat(this);
                    mRunner.setRootPagingEnabled(false);
                }
                break;
            case R.id.decor_action_audio_onoff:
                final boolean current = mRunner.isAudioEnabled();
                mRunner.enableAudio(!current);
                break;
            case R.id.decor_action_switch_camera:
                RtcChatClient.instance().switchCamera();
                break;
            // Both coin labels open the store over the chat, with the same slide animations as the
            // profile fragment.
            case R.id.decor_coin:
            case R.id.wait_coin:
                getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.profile_slide_in_down, R.anim.profile_slide_out_up,
                                R.anim.profile_slide_in_down, R.anim.profile_slide_out_up)
                        .replace(R.id.target_fragment_container, StarStoreFragment.newInstance())
                        .addToBackStack(null).commit();
                break;
            case R.id.decor_sticker_button:
                RxEventFactory.get().post(new DecorViewVisibleEvent(true));
                break;
            // Uses the uid saved at RTC connect. alertSiren returns early when it is null or
            // empty.
            case R.id.decor_report_button:
                alertSiren(mUid);
                break;
            case R.id.picker_setting_button:
                showPenSettingLayout();
                break;
            case R.id.picker_close_button:
                hidePenLayout();
                sendPenMessage(1, null);
                break;
            // Undoes the last local stroke and tells the peer to undo with command 2.
            case R.id.picker_undo_button:
                mLocalPenLayout.undo();
                sendPenMessage(2, null);
                break;
        }
    }

    @Override
    public void dismissActionMode() {

    }

    @Override
    public void onStartNonSoftImeInput() {

    }

    @Override
    public View getSinkEditText() {
        return mSayEditText;
    }

    @Override
    public int getPageViewType() {
        // Fixed page type value that SoftInputManager reads from its host.
        return 2;
    }

    @Override
    public void invalidateActionBar() {

    }

    @Override
    public void stickerKeyClickedIndex(int stickerIndex) {
        mSayPreviewMsgLayout.setVisibility(View.VISIBLE);
        mSayPreviewMsgLayout.setTag(stickerIndex);
        mSayPreviewStickerImageView.setBackgroundResource(stickerIndex);

        // update a sticker key to auto send
        String sticker = EmoticonUtil.getStickerKey(stickerIndex);
        if (sticker != null) {
            mSayPreviewStickerImageView.setTag(sticker);
        }

    }

    /**
     * Supplies one image page per waiting-screen category drawable. It is wrapped by
     * InfinitePagerAdapter so the carousel can loop.
     */
    private static class WaitLivePagerAdapter extends PagerAdapter {

        int[] mResources;

        public WaitLivePagerAdapter(int[] resources) {
            mResources = resources;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without attaching and then added by hand. The view itself is returned as
            // the page key, so isViewFromObject is an identity check.
            final View view = LayoutInflater.from(container.getContext())
                    .inflate(R.layout.content_live_wait_pager_child_layout, container, false);
            ((ImageView)view.findViewById(R.id.pager_child_content))
                    .setImageResource(mResources[position]);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return mResources.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Shrinks and fades pages by their distance from centre, with a floor of 0.65 scale and 0.7
     * alpha. Pages beyond boundOffset fade out entirely. With five pages boundOffset is 2, so a
     * page at 2.25 gets scale 0.65 and alpha 0.7 − 0.7×0.5 = 0.35, and one at 2.5 or beyond is
     * invisible.
     */
    private static class ZoomOutPageTransformer implements ViewPager.PageTransformer {

        private float mBoundOffset = 0.0f;

        public ZoomOutPageTransformer(float boundOffset) {
            mBoundOffset = boundOffset;
        }

        private static final float MIN_SCALE = 0.65f;
        private static final float MIN_ALPHA = 0.7f;

        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            float extent = Math.abs(position);
            float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
            // Maps scale linearly onto alpha. At position 0.2, scale is 0.8 and alpha is 0.7 + 0.3
            // × (0.15 / 0.35) ≈ 0.83. At position 0.35 or beyond, scale bottoms out at 0.65 and
            // alpha at 0.7.
            float alphaFactor = MIN_ALPHA +
                    (1 - MIN_ALPHA) * ((scaleFactor - MIN_SCALE) / (1 - MIN_SCALE));

            if (position < -1 * mBoundOffset || position > mBoundOffset) {
                float fadeOut = Math.min(1.0f, (extent - mBoundOffset) * 2);
                alphaFactor -= alphaFactor * fadeOut;
            }

            // Pulls scaled pages back towards centre. For a 400 px page at position 0.2,
            // horzMargin is 80 and translationX is 40 − 0.2×80 = 24. At position −0.2 it is −40 +
            // 16 = −24.
            float horzMargin = pageWidth * (1 - scaleFactor);
            float translationX = (position == 0) ? 0 : extent * horzMargin;
            translationX = (position < 0) ? -(horzMargin / 2) + translationX : (horzMargin / 2) - translationX;

            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);
            view.setTranslationX(translationX);
            view.setAlpha(alphaFactor);
        }

    }

    private void addTimeoutChatConnectRunner() {
        // Removing before posting keeps at most one timeout pending, so a second connect notice
        // restarts the 10 s window.
        mHandler.removeCallbacks(mTimeoutChatConnectRunner);
        mHandler.postDelayed(mTimeoutChatConnectRunner, CHAT_TIMEOUT_DURATION);
    }

    private void removeTimeoutChatConnectRunner() {
        mHandler.removeCallbacks(mTimeoutChatConnectRunner);
    }

    /**
     * Layout constants in the percent units that PercentFrameLayout.setPosition takes for x, y,
     * width and height.
     */
    private final static int LOCAL_X_CONNECTING = 0;
    private final static int LOCAL_Y_CONNECTING = 0;
    private final static int LOCAL_WIDTH_CONNECTING = 100;
    private final static int LOCAL_HEIGHT_CONNECTING = 100;
    private final static int LOCAL_X_CONNECTED = 0;
    private final static int LOCAL_Y_CONNECTED = 75;
    private final static int LOCAL_WIDTH_CONNECTED = 25;
    private final static int LOCAL_HEIGHT_CONNECTED = 25;
    private final static int REMOTE_X = 0;
    private final static int REMOTE_Y = 0;
    private final static int REMOTE_WIDTH = 100;
    private final static int REMOTE_HEIGHT = 100;
    /**
     * While connecting, the remote surface gets a 1-by-1 percent box at −1,−1, so the local
     * preview has the frame.
     */
    private final static int REMOTE_X_CONNECTING = -1;
    private final static int REMOTE_Y_CONNECTING = -1;
    private final static int REMOTE_WIDTH_CONNECTING = 1;
    private final static int REMOTE_HEIGHT_CONNECTING = 1;

    /**
     * Local tile width in percent when connected. Its height percent is derived from it in
     * updateVideoView using the 3:4 aspect ratio below.
     */
    private final static int LOCAL_CONNECTED_WIDTH = 28;
    /**
     * Width over height of the local tile, so its height is width / 0.75.
     */
    private final static float VIDEO_ASPECT_RATIO = 0.75f;

    private void updateVideoView(boolean connected, boolean stickerlayoutOpened) {
        // Spacing in pixels kept between the local tile and the screen edges, converted to percent
        // below.
        final float FILTER_SPACE
            = mResources.getDimensionPixelSize(R.dimen.video_filter_space);
        if (connected) {
            final int width = getSurfaceViewWidth();
            final float height = (float)getSurfaceViewHeight();

            final float sticker_layout_height = (float)AloVideoFragment.getTotalHeight(getContext());
            final float sticker_layout_percentage = sticker_layout_height / height * 100;

            // Height of the local tile as a percent of the usable height. On a 1080×1848 area, 28
            // % of the width is 302.4 px, height is 302.4 / 0.75 = 403.2 px, and that is about
            // 21.8 %.
            final float local_width_percent
                    = width * LOCAL_CONNECTED_WIDTH / 100.0f / VIDEO_ASPECT_RATIO / height * 100;
            final int local_x
                    = (int) (FILTER_SPACE / width * 100);
            // Places the tile at the bottom edge. With a 30 px spacing, local_x is (int)2.78 = 2
            // and local_y is 100 − 21 − (int)1.62 = 78. A 600 px sticker layout (32.47 %) moves it
            // up to (int)45.53 = 45.
            final int local_y
                    = 100 - (int) local_width_percent
                                - (int) (FILTER_SPACE / height * 100);

            // The tile is LOCAL_CONNECTED_WIDTH wide, the width its height percent is computed for.
            // While the sticker layout is open, the tile moves up by the sticker layout's share of
            // the height.
            mLocalRenderLayout.setPosition(local_x,
                    stickerlayoutOpened? (int)(local_y - sticker_layout_percentage): local_y,
                    LOCAL_CONNECTED_WIDTH, (int)local_width_percent);

            mLocalRender.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            mRemoteRenderLayout.setPosition(REMOTE_X, REMOTE_Y, REMOTE_WIDTH, REMOTE_HEIGHT);
            mRemoteRender.setScalingType(mRunner.getScalingType());
            mRemoteRender.setMirror(false);
        } else {
            mLocalRenderLayout.setPosition(LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING,
                    LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING);
            mLocalRender.setScalingType(mRunner.getScalingType());
            mRemoteRenderLayout.setPosition(REMOTE_X_CONNECTING, REMOTE_Y_CONNECTING,
                    REMOTE_WIDTH_CONNECTING, REMOTE_HEIGHT_CONNECTING);
            mRemoteRender.setScalingType(mRunner.getScalingType());
            mRemoteRender.setMirror(false);
        }

        // Set in both branches and after a camera switch, so the local preview is mirrored only
        // while the front camera is active.
        mLocalRender.setMirror(RtcChatClient.instance().isFrontCamera());
        mLocalRender.requestLayout();
        mRemoteRender.requestLayout();
    }

    public void setRtcWaitStateText(String displayName, String state) {
        mRtcWaitUserName.setText(displayName);
        mRtcWaitText.setText(state);
    }

    private void setSession(WebSocketChatSession session) {
        // Makes this page the room's listener, which is how onUpdateLike reaches the header.
        mCurrentSession = session;
        ((RtcRoom)mCurrentSession.getRoom()).setListener(this);
    }

    private void updateRtcRoomLike(int like) {
        ((RtcRoom)mCurrentSession.getRoom()).updateLike(like);
    }

    private void updateLike(int like) {
        mHeaderLayout.updateLike(String.valueOf(like));
    }

    @Override
    public void onUpdateLike(int like) {
        updateLike(like);
    }

    public void setSwipeStateText(String text) {
        mSwipeStateText.setText(text);
    }

    /**
     * Hands the surfaces out as frame sinks. They are null after releaseChildViews.
     */
    VideoRenderer.Callbacks getLocalRender() {
        return mLocalRender;
    }

    VideoRenderer.Callbacks getRemoteRender() {
        return mRemoteRender;
    }

    /**
     * Stops the carousel and releases both surfaces, nulling them so the camera switch callback
     * and isZoomed skip them. It also cancels the connect timeout and greeting timers and destroys
     * the ad view.
     */
    public void releaseChildViews() {
        stopSwipeRunner();
        if (null != mLocalRender) {
            mLocalRender.release();
            mLocalRender = null;
        }
        if (null != mRemoteRender) {
            mRemoteRender.release();
            mRemoteRender = null;
        }
        removeTimeoutChatConnectRunner();
        mHandler.removeCallbacks(mHideTextBoxRunner);

        //adview
        mAdView.destroy();
    }

    private void showSlideViews(boolean show) {
        mSlideDrawerLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setAudioCheck(boolean check) {
        mMicOnOffActionButton.setSelected(check);
    }

    private void updateCoinText() {
        // Reads the coin count stored under star_coin, which defaults to 0. sendLike writes this
        // key, and the resulting preference change calls this method again.
        String coin = String.valueOf(AloApplicationPrefs.getPrefs().getInt("star_coin", 0));
        mDecorCoin.setText(coin);
        mWaitCoin.setText(coin);
    }

    private int getKeyboardHeight() {
        // Assumes the hosting context is a SoftInputBaseActivity.
        return ((SoftInputBaseActivity) getContext()).getKeyboardHeight();
    }

    private void enablePopUpView() {
        // Does nothing until initEmoticon has inflated mStickerView.
        if (mStickerView == null) {
            return;
        }

        // Sticker ids are taken as consecutive values from EmoticonUtil.STICKER_START, one for
        // each of NO_OF_EMOTICONS. The send handler checks against the same range.
        ArrayList<Integer> fragments = new ArrayList<>();
        for (short i = 0; i < (EmoticonUtil.NO_OF_EMOTICONS); ++i) {
            fragments.add(EmoticonUtil.STICKER_START + i);
        }

        ViewPager pager =
            (ViewPager)mStickerView.findViewById(R.id.sticker_pager);
        if (pager==null) return;

        // Sticker taps come back to stickerKeyClickedIndex because this object is passed as the
        // listener.
        PagerAdapter pagerAdapter = new StickerPagerAdapter((Activity)getContext(),
                fragments, this);

        pager.setAdapter(pagerAdapter);

        // Created once, at the keyboard height measured now. The emoticon button sets the height
        // again each time it shows the popup. The false argument makes the popup non-focusable, so
        // the edit text keeps input focus.
        if (mPopupWindow == null) {
            int height = getKeyboardHeight();
            mPopupWindow = new PopupWindow(mStickerView,
                    ViewGroup.LayoutParams.MATCH_PARENT, height, false);
        }

        if (mPopupWindow == null) {
            return;
        }

        // Closing the popup in any way also hides the footer that reserved space for it.
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                mSayEmoticonLayout.setVisibility(View.GONE);
            }
        });
    }

    private void initEmoticon() {
        // Inflated without a parent because it becomes the content of mPopupWindow rather than
        // part of this page's view tree.
        mStickerView =
                ((AppCompatActivity)getContext()).getLayoutInflater()
                        .inflate(R.layout.content_ecomticon_popup, null);

        final ImagePageControl emoticonPageControl;
        {

            emoticonPageControl
                    = new ImagePageControl(getContext());
            emoticonPageControl.setLayoutParams(
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            ((RelativeLayout.LayoutParams) emoticonPageControl
                    .getLayoutParams())
                    .addRule(RelativeLayout.CENTER_VERTICAL);
            ((LinearLayout)mStickerView.findViewById(R.id.emoticon_page_control))
                    .addView(emoticonPageControl);
        }

        ViewPager emoticonPager
                = (ViewPager)mStickerView.findViewById(R.id.sticker_pager);
        // Keeps three pages on each side of the current one alive while swiping through stickers.
        emoticonPager.setOffscreenPageLimit(3);
        emoticonPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int page) {
                // Keeps the indicator in step with the sticker page shown.
                emoticonPageControl.setPageIndex(page);
            }
        });

        final int NO_OF_EMOTICONS 	= EmoticonUtil.NO_OF_EMOTICONS;
        final int ITEMS_PER_PAGE	= 8;
        // Page count rounded up. 20 stickers at 8 per page give 20 / 8 + 1 = 3 pages, and 16 give
        // exactly 2.
        final int NO_OF_PAGES 		= NO_OF_EMOTICONS % ITEMS_PER_PAGE > 0 ?
                (NO_OF_EMOTICONS / ITEMS_PER_PAGE) + 1 :
                NO_OF_EMOTICONS % ITEMS_PER_PAGE == 0 ?
                        NO_OF_EMOTICONS / ITEMS_PER_PAGE : 0;
        emoticonPageControl.setPageSize(NO_OF_PAGES);
        emoticonPageControl.setPageIndex(0);

    }

    private void setTextChat(View view) {
        // Wires the text and sticker message bar. Outgoing text goes through
        // mCurrentSession.sendPeerChatMessage, and incoming messages are shown by
        // updateChatMessage.
        mSayLayout = (LinearLayout) view.findViewById(R.id.say_parant_layout);
        mSayMsgLayout = (RelativeLayout) view.findViewById(R.id.say_msg_layout);
        mSayEmoticonLayout = (LinearLayout) view.findViewById(R.id.footer_for_emoticons);

        mSayTextView = (TextView) view.findViewById(R.id.say_text);
        mSayStickerImageView = (ImageView) view.findViewById(R.id.say_sticker_imageview);

        mSayLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the input bar's background closes it along with the keyboard and the
                // sticker popup.
                v.setVisibility(View.GONE);
                if (mInputManager.getImeInput().isShowing()) {
                    mInputManager.showHideImeKeyboard(false, false);
                }
                if (mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
            }

        });

        mSayPreviewMsgLayout = (RelativeLayout) view.findViewById(R.id.say_preview_msg_layout);
        mSayPreviewMsgLayout.setOnClickListener(this);

        mSayPreviewStickerImageView = (ImageView) view.findViewById(R.id.say_preview_sticker_imageview);
        mSayPreviewStickerImageView.setOnClickListener(this);

        Button sayPreviewClose = (Button) view.findViewById(R.id.say_preview_sticker_closebtn);
        sayPreviewClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mSayPreviewMsgLayout.setVisibility(View.GONE);
            }
        });

        Button sayCloseBtn = (Button) view.findViewById(R.id.say_sticker_closebtn);
        sayCloseBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mSayMsgLayout.setVisibility(View.GONE);
            }
        });

        mSayEditText = (EditText) view.findViewById(R.id.send_edit_msg);
        mSayEditText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
            }
        });

        // Limit the input to three lines by restoring the previous text.
        mSayEditText.addTextChangedListener(new TextWatcher() {
            // Snapshot of the text taken before each edit. afterTextChanged restores it when the
            // edit exceeds three lines, and the restored text fits, so the watcher's second pass
            // leaves it alone.
            String before="";

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                before = s.toString();
            }

            @Override
            public void afterTextChanged(Editable ed_text) {
                if( mSayEditText.getLineCount() > 3 ){
                    mSayEditText.setText(before);
                    // Puts the cursor at the end, since setText resets the selection.
                    mSayEditText.setSelection(mSayEditText.length());
                }
            }
        });
        mSayEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The keyboard and the sticker popup never show together. Focusing the edit text
                // closes the popup.
                if (hasFocus && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
            }
        });
        Button emoticon = (Button) view.findViewById(R.id.emoticons_button);
        emoticon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mInputManager.showHideImeKeyboard(false, false);

                int keyBoardHeight = getKeyboardHeight();
                // A keyboard height equal to the status bar height is treated as having no real
                // keyboard measurement, and the keyboard_height dimension is used instead.
                if (keyBoardHeight == getStatusBarHeight()){
                    keyBoardHeight = (int) getContext().getResources().getDimension(R.dimen.keyboard_height);
                }

                if (mSayEmoticonLayout != null) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            keyBoardHeight);
                    // The footer is resized to the popup height and hidden first. The branch below
                    // decides whether it stays hidden.
                    mSayEmoticonLayout.setLayoutParams(params);
                    mSayEmoticonLayout.setVisibility(View.GONE);
                }

                if (!mPopupWindow.isShowing()) {
                    // If the keyboard is up, the popup takes its place and the footer stays
                    // hidden. Otherwise the footer is shown at the same height so the input bar
                    // sits above the popup. A second tap while the popup shows dismisses it.
                    if (mInputManager.getImeInput().isShowing()) {
                        mPopupWindow.setHeight(keyBoardHeight);
                        mSayEmoticonLayout.setVisibility(View.GONE);
                    } else {
                        mSayEmoticonLayout.setVisibility(View.VISIBLE);
                        mPopupWindow.setHeight(keyBoardHeight);
                    }
                    mPopupWindow.showAtLocation(mSayLayout, Gravity.BOTTOM, 0, 0);
                } else {
                    mPopupWindow.dismiss();
                }
            }
        });

        TextView sendBtn = (TextView) view.findViewById(R.id.say_send_btn);
        // Removes any text transformation, such as all caps from a style, so the label appears as
        // written.
        sendBtn.setTransformationMethod(null);
        sendBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Three outcomes. Text plus a sticker preview sends both. Text alone sends it with
                // an empty sticker key. A preview without text sends the sticker key only. A
                // sticker is sent only when its stored id lies between STICKER_START and
                // STICKER_END.
                if (mSayEditText.getText() != null) {
                    String strSpannd = "";
                    if (mSayEditText.getText().toString().length() > 0) {
                        strSpannd = mSayEditText.getText().toString();
                        strSpannd = strSpannd.trim();
                        mSayEditText.setText("");
                    }

                    if (strSpannd != null && strSpannd.length() != 0) {
                        if (strSpannd.length() > 0) {
                            mSayTextView.setText(strSpannd);
                            mSayTextView.setVisibility(View.VISIBLE);

                            if (mSayPreviewMsgLayout != null) {
                                if (mSayPreviewMsgLayout.isShown()) {
                                    mSayMsgLayout.setVisibility(View.VISIBLE);

                                    mSayPreviewMsgLayout.setVisibility(View.GONE);
                                    String sSticker = (String) mSayPreviewStickerImageView
                                            .getTag();
                                    mSayEditText.setText("");
                                    int sStkId = (Integer) mSayPreviewMsgLayout
                                            .getTag();
                                    // The preview tag holds the drawable id from
                                    // stickerKeyClickedIndex. An id outside the sticker range
                                    // sends nothing, yet the preview is still closed.
                                    if (sStkId >= EmoticonUtil.STICKER_START &&
                                            sStkId <= EmoticonUtil.STICKER_END) {
                                        mSayStickerImageView
                                                .setBackgroundResource(sStkId);
                                        mSayStickerImageView.setVisibility(View.VISIBLE);
                                        // Clears the key so a later preview whose drawable has no
                                        // key does not resend this one.
                                        mSayPreviewStickerImageView.setTag(null);

                                        mCurrentSession.sendPeerChatMessage(strSpannd, sSticker, mCurrentSession.getCallId());
                                    }
                                    // Returns early because the text box was already cleared
                                    // above.
                                    return;
                                } else {
                                    mSayStickerImageView.setVisibility(View.GONE);
                                    mSayMsgLayout.setVisibility(View.VISIBLE);

                                    mCurrentSession.sendPeerChatMessage(strSpannd, "", mCurrentSession.getCallId());
                                }
                            }

                            mSayEditText.setText("");
                        }
                    } else {
                        // Empty or whitespace-only text. Only a pending sticker preview is sent,
                        // with the text bubble hidden.
                        if (mSayPreviewMsgLayout != null
                                && mSayPreviewMsgLayout.isShown()) {
                            mSayTextView.setText("");
                            mSayMsgLayout.setVisibility(View.VISIBLE);

                            mSayPreviewMsgLayout.setVisibility(View.GONE);
                            String sSticker = (String) mSayPreviewStickerImageView
                                    .getTag();
                            mSayEditText.setText("");
                            int sStkId = (Integer) mSayPreviewMsgLayout
                                    .getTag();
                            if (sStkId >= EmoticonUtil.STICKER_START &&
                                    sStkId <= EmoticonUtil.STICKER_END) {
                                mSayStickerImageView
                                        .setBackgroundResource(sStkId);
                                mSayStickerImageView.setVisibility(View.VISIBLE);
                                mSayTextView.setVisibility(View.GONE);
                                mSayPreviewStickerImageView.setTag(null);

                                mCurrentSession.sendPeerChatMessage("", sSticker, mCurrentSession.getCallId());
                            }
                        }
                    }
                } else {
                    if (mSayPreviewMsgLayout != null
                            && mSayPreviewStickerImageView != null
                            && mSayPreviewMsgLayout.isShown()) {
                        mSayTextView.setText("");
                        mSayMsgLayout.setVisibility(View.VISIBLE);

                        mSayPreviewMsgLayout.setVisibility(View.GONE);
                        String sSticker = (String) mSayPreviewStickerImageView
                                .getTag();
                        mSayEditText.setText("");
                        int sStkId = (Integer) mSayPreviewMsgLayout
                                .getTag();
                        if (sStkId >= EmoticonUtil.STICKER_START &&
                                sStkId <= EmoticonUtil.STICKER_END) {
                            mSayStickerImageView
                                    .setBackgroundResource(sStkId);
                            mSayStickerImageView.setVisibility(View.VISIBLE);
                            mSayTextView.setVisibility(View.GONE);
                            mSayPreviewStickerImageView.setTag(null);

                            mCurrentSession.sendPeerChatMessage("", sSticker, mCurrentSession.getCallId());
                        }
                    }
                }
            }
        });

        ImageButton showTextBox = (ImageButton) view.findViewById(R.id.decor_chat_button);
        // Opens the input bar and hides both message bubbles so old messages do not cover it.
        showTextBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if( mSayPreviewMsgLayout !=null )
                    mSayPreviewMsgLayout.setVisibility(View.GONE);
                if( mSayMsgLayout !=null )
                    mSayMsgLayout.setVisibility(View.GONE);
                if( mSayLayout !=null )
                    mSayLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Shows an incoming peer message. The sticker key maps to a drawable id, and a result of 0 or
     * less hides the image. An empty text hides the text bubble.
     */
    private void updateChatMessage(String chat, String sticker) {
        mSayLayout.setVisibility(View.VISIBLE);
        mSayMsgLayout.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(sticker)) {
            int id = EmoticonUtil.getSticker(sticker);
            if (id > 0) {// The sticker id was exist.
                mSayStickerImageView.setBackgroundResource(id);
                mSayStickerImageView.setVisibility(View.VISIBLE);

            } else { // The sticker key was not exist.
                mSayStickerImageView.setVisibility(View.GONE);

            }
        } else {
            mSayStickerImageView.setVisibility(View.GONE);
            // Clears the old drawable so a later message without a sticker does not show it again.
            mSayStickerImageView.setBackground(null);
        }

        if (!TextUtils.isEmpty(chat)) {
            mSayTextView.setText(chat);
            mSayTextView.setVisibility(View.VISIBLE);
        } else {
            mSayTextView.setText("");
            mSayTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Replays the peer's drawing. drawstart carries the colour, an alpha given apart from RGB, a
     * dp diameter, the sender's board size and the first point. The scale factors map sender
     * coordinates onto this view: a 1080 px wide layer and a 720 px sender board give 1.5. JSON
     * errors are logged. Unknown commands are ignored.
     */
    private void updatePenMessage(String command, JSONObject penObject){
        try {
            if( command.equals("drawstart") ){
                JSONObject colorJson = penObject.getJSONObject("color");
                int penAlpha = colorJson.getInt("a");
                int penColor = Color.rgb(colorJson.getInt("r"), colorJson.getInt("g"), colorJson.getInt("b"));
                int penSize = penObject.getInt("diameter");
                JSONObject board = penObject.getJSONObject("board");
                int boardWidth = board.getInt("width");
                int boardHeight = board.getInt("height");
                JSONArray array = penObject.getJSONArray("line");
                JSONObject penStart = array.getJSONObject(0);
                int penX = penStart.getInt("x");
                int penY = penStart.getInt("y");

                mRemotePenLayout.setColor(penColor);
                mRemotePenLayout.setPaintAlpha(penAlpha);
                // The diameter arrives in dp, matching PaintSenderListener, which converts the
                // local stroke width back to dp before sending.
                mRemotePenLayout.setStrokeWidth(Common.dp2px(penSize));

                int boardViewWidth = mRemotePenLayout.getWidth();
                float pwt = ((float)boardViewWidth / (float)boardWidth);
                mRemotePenLayout.setPaintScaleX(pwt);
                int boardViewHeight = mRemotePenLayout.getHeight();
                float pht = ((float)boardViewHeight / (float)boardHeight);
                mRemotePenLayout.setPaintScaleY(pht);

                mRemotePenLayout.setUpPainterSize(boardWidth, boardHeight);
                mRemotePenLayout.startDraw(penX, penY);

            } else if( command.equals("drawmiddle") ){
                JSONArray array = penObject.getJSONArray("line");
                // Draws every point in the batch before a single invalidate, so the layer redraws
                // once per message instead of once per point.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject penLine = array.getJSONObject(i);
                    int penX = penLine.getInt("x");
                    int penY = penLine.getInt("y");

                    mRemotePenLayout.drawing(penX, penY, false);
                }
                mRemotePenLayout.invalidate();

            } else if( command.equals("drawend") ){
                JSONArray array = penObject.getJSONArray("line");
                // Only the first point of the line array ends the stroke.
                JSONObject penLine = array.getJSONObject(0);
                int penX = penLine.getInt("x");
                int penY = penLine.getInt("y");
                mRemotePenLayout.finishDraw(penX, penY);

            } else if( command.equals("clear") ){
                mRemotePenLayout.eraseAll();

            } else if( command.equals("undo") ){
                mRemotePenLayout.undo();

            }
        } catch (JSONException e) {
            AppLog.e("[ALO]", "LiveChatPagerChild exceptions while parsing pen json object.", e);
        }
    }

    private void setUpViewPager(View view) {
        PagerContainer pagerContainer
            = (PagerContainer)view.findViewById(R.id.wait_pager_container);
        mPager = (InfiniteViewPager)pagerContainer.getViewPager();

        // These five categories must stay in this order. PagerSwipeRunner.getSpec keys the
        // iterators 0 to 4 as ages, languages, interests, genders and regions.
        int[] resources = { R.drawable.ico_discovering_birth,
                R.drawable.ico_discovering_language, R.drawable.ico_discovering_interest,
                            R.drawable.ico_discovering_gender, R.drawable.ico_discovering_location};

        PagerAdapter pagerAdapter = new WaitLivePagerAdapter(resources);

        mPagerAdapter = new InfinitePagerAdapter(pagerAdapter);

        mPager.setAdapter(mPagerAdapter);
        // Keeps all five pages alive, so the looping carousel never inflates pages while it
        // animates.
        mPager.setOffscreenPageLimit(pagerAdapter.getCount());
        mPager.setClipChildren(false);
        mPager.setCurrentItem(2); /* initial start position. */

        // Pages more than floor(5 / 2) = 2 positions from centre are faded out by
        // ZoomOutPageTransformer.
        float boundOffset = (float) Math.floor(pagerAdapter.getCount() / 2.0f);
        mPager.setPageTransformer(true, new ZoomOutPageTransformer(boundOffset));

        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()  {

            @Override
            public void onPageSelected(int i) {
                AppLog.d("[ALO]", "InfiniteViewPager page selected position: " + i + " current: " + mPager.getCurrentItem());
            }

        });

        // Replace the pager's scroller to use a fixed scroll duration.
        try {
            // Swaps ViewPager's private mScroller through reflection. If the lookup or assignment
            // throws, the catch keeps the pager's own scroller.
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            Interpolator interpolator = new AccelerateDecelerateInterpolator();
            ViewPagerScroller scroller2 = new ViewPagerScroller(mPager.getContext(), interpolator);
            scroller.set(mPager, scroller2);
        } catch (Exception e) {
        }
    }

    private void setUpHeaderLayout(View view) {
        mHeaderLayout = (VideoChatHeaderLayout) view.findViewById(R.id.videochat_actionbar_frame);
        // Shows the current user in the header until onRtcConnected fills in the room's user data.
        mHeaderLayout.updateViewType(true);
        mHeaderLayout.updateUserMe(ChatSoftService.get().getCurrentUser());
        mHeaderLayout.setOnHeaderItemClickListener(this);
    }

    private void startSwipeRunner(RandomChatSpec spec) {
        // Created lazily and reused. startSwipe does nothing while a carousel is already running.
        if (mPagerSwipeRunner == null) {
            mPagerSwipeRunner = new PagerSwipeRunner();
        }
        mPagerSwipeRunner.startSwipe(spec);
    }

    private void stopSwipeRunner() {
        if (mPagerSwipeRunner != null) {
            mPagerSwipeRunner.stopSwipe();
        }
    }

    private void setUpAdView(View view) {
        mAdView = (AdView) view.findViewById(R.id.ads);
        mRtcWaitUserName = (AppCompatTextView) view.findViewById(R.id.ads_top_comment_display_name);
        mRtcWaitText = (AppCompatTextView) view.findViewById(R.id.ads_top_comment_description);
        mSwipeStateText = (AppCompatTextView) view.findViewById(R.id.ads_bottom_comment);
        // Loading is posted to the handler, so it runs after createView has returned and the view
        // exists.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
        });
    }

    private void resumeAdView() {
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    private void pauseAdView() {
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    private void setUpFamCamera(View view) {

        mFamCamera = (FloatingActionMenu) view.findViewById(R.id.decor_camera_actions);

        AnimatorSet set = new AnimatorSet();

        ObjectAnimator scaleOutX = ObjectAnimator.ofFloat(mFamCamera.getMenuIconView(), "scaleX", 1.0f, 0.2f);
        ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(mFamCamera.getMenuIconView(), "scaleY", 1.0f, 0.2f);

        ObjectAnimator scaleInX = ObjectAnimator.ofFloat(mFamCamera.getMenuIconView(), "scaleX", 0.2f, 1.0f);
        ObjectAnimator scaleInY = ObjectAnimator.ofFloat(mFamCamera.getMenuIconView(), "scaleY", 0.2f, 1.0f);

        scaleOutX.setDuration(50);
        scaleOutY.setDuration(50);

        scaleInX.setDuration(150);
        scaleInY.setDuration(150);

        set.play(scaleOutX).with(scaleOutY);
        set.play(scaleInX).with(scaleInY).after(scaleOutX);
        set.setInterpolator(new OvershootInterpolator(2));

        mFamCamera.setIconToggleAnimatorSet(set);

    }

    private void setUpPainterLayout(View view) {

        view.findViewById(R.id.picker_undo_button).setOnClickListener(this);
        view.findViewById(R.id.picker_setting_button).setOnClickListener(this);
        view.findViewById(R.id.picker_close_button).setOnClickListener(this);

        mPenPickerLayout = view.findViewById(R.id.paint_color_layout);

        mRemotePenLayout = (PainterLayout) view.findViewById(R.id.paint_remote_layout);
        // The remote layer is drawn only from peer messages in updatePenMessage.
        mRemotePenLayout.setInteractionMode(3);

        mLocalPenLayout = (PainterLayout) view.findViewById(R.id.paint_local_layout);
        // The local board takes the decor view's current pixel size.
        mLocalPenLayout.setUpPainterSize(mDecorView.getWidth(), mDecorView.getHeight());
        mLocalPenLayout.setOnPaintListener(new PaintSenderListener());

        mPenSizeText = (TextView) view.findViewById(R.id.pen_setting_size_text);
        mPenOpacityText = (TextView) view.findViewById(R.id.pen_setting_opacity_text);

        mColorPickerView = (ColorPickerView) view.findViewById(R.id.color_picker_view);
        mColorPickerView.setOnColorChangedListener(new ColorPickerView.OnColorChangedListener() {
            // A colour pick updates both previews and the runner and saves the hue, so the next
            // session's picker starts on it.
            @Override
            public void onColorChanged(int color, float hue) {
                mPenColorView.setColor(color);
                mPenSettingView.setColor(color);
                mRunner.setLocalPenColor(color);
                AloApplicationPrefs.getPrefs().putFloat("pen_hue", hue);
            }
        });

        mPenColorView = (PenColorView) view.findViewById(R.id.pen_color_view);
        mPenSettingView = (PenSizeTransparentLayout) view.findViewById(R.id.pen_setting_layout);
        // Size and alpha changes go through mRunner and are saved to preferences, where
        // setUpPainterLayout reads them back for the next session.
        mPenSettingView.setOnPenChangeListener(new PenSizeTransparentLayout.OnPenChangeListener() {
            @Override
            public void onPenSizeChange(int size) {
                AppLog.i("[ALO]", "Paint pen size change : " + size);
                mRunner.setLocalPenSize(size);
                AloApplicationPrefs.getPrefs().putInt("pen_size", size);
                setPenSizeText(String.valueOf(size));
            }

            @Override
            public void onPenAlphaChange(int alpha) {
                AppLog.i("[ALO]", "Paint pen alpha change : " + alpha);
                mRunner.setLocalPenAlpha(alpha);
                AloApplicationPrefs.getPrefs().putInt("pen_alpha", alpha);
                setPenOpacityText(alpha);
            }
        });

        mPenSettingLayout = view.findViewById(R.id.paint_settings_layout);
        mPenSettingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setVisibility(View.GONE);
            }
        });

        Prefs prefs = AloApplicationPrefs.getPrefs();
        // Saved pen settings are restored, with defaults of alpha 204 and size 5. They go straight
        // to this page's local layer, not through mRunner.
        final int alpha = prefs.getInt("pen_alpha", 204);
        final int size = prefs.getInt("pen_size", 5);

        setPenSizeText(String.valueOf(size));
        setPenOpacityText(alpha);
        mPenSettingView.setPenSize(size);
        mPenSettingView.setPenAlpha(alpha);
        setLocalPenAlpha(alpha);
        setLocalPenSize(size);

        // The saved hue, default 360, is cut to an int before it reaches the picker.
        mColorPickerView.setDefaultHue((int)AloApplicationPrefs.getPrefs().getFloat("pen_hue", 360.f));
    }

    private void setUpAnimator() {
        // Both animators are loaded from the application context. setViewState gives them their
        // targets, durations and listeners each time.
        final Context context = AndroidContext.instance().getApplication();
        mOpenLiveAnimator = AnimatorInflater.loadAnimator(context, R.animator.open_live_chat);
        mCloseLiveAnimator = AnimatorInflater.loadAnimator(context, R.animator.close_live_chat);
    }

    private void setUpRxEventsListener() {

        // Any earlier composite is dropped first, so a repeated onRtcStart does not deliver each
        // peer event twice.
        if (null != mSubscription) {
            mSubscription.unsubscribe();
            mSubscription = null;
        }

        mSubscription = new CompositeSubscription();
        mSubscription.add(RxEventFactory.get().subscribe(PeerMessageEvent.class, new Action1<PeerMessageEvent>() {
            @Override
            public void call(PeerMessageEvent event) {

                // Peer messages are dispatched by type. Other types are ignored.
                final String type = event.getType();
                if (type.equals("chat")) {
                    updateChatMessage(event.getChat(), event.getSticker());
                } else if (type.equals("pen")) {
                    updatePenMessage(event.getPenCommand(), event.getPenObject());
                }
            }
        }));

        // An obsolete-chat event quits this page's chat through the runner.
        mSubscription.add(RxEventFactory.get().subscribe(ChatObsoletedEvent.class, new Action1<ChatObsoletedEvent>() {
            @Override
            public void call(ChatObsoletedEvent event) {
                mRunner.quitChat(LiveChatPagerChild.this);
            }
        }));
    }

    /**
     * Puts the page back to waiting. It detaches the profile fragment, drops the peer event
     * subscriptions, returns to the ADS view and connecting video layout, stops the carousel and
     * removes the drawing layer, which turns root paging back on. Wait texts, the drawer, the
     * camera menu, the stop button, the input bar, the popup and the keyboard are reset as well.
     */
    private void resetPagerChild() {

        if (null != mProfileUserFragment) {
            final androidx.fragment.app.FragmentTransaction trx
                    = getSupportFragmentManager().beginTransaction();
            trx.detach(mProfileUserFragment).commit();
        }
        //RxEvent Unsubscribe:
        if (null != mSubscription) {
            mSubscription.unsubscribe();
            mSubscription = null;
        }

        setViewState(PagerChildViewState.ADS);
        updateVideoView(false, false);
        stopSwipeRunner();
        removePainterLayout();
        setRtcWaitStateText("", "");
        showSlideViews(false);
        mFamCamera.close(false);
        mAdsStopButton.setEnabled(true);
        mSayLayout.setVisibility(View.GONE);

        mPopupWindow.dismiss();
        mInputManager.showHideImeKeyboard(false, false);
    }

    private void setViewState(PagerChildViewState viewState) {
        setViewState(viewState, false);
    }

    /**
     * Does nothing when the state is unchanged. The animated path removes old listeners first
     * because both animators are shared between calls. The open animator targets the view being
     * left and the close animator the other one. Without animation, only visibilities flip. The
     * header is visible only in CHAT.
     */
    private void setViewState(PagerChildViewState viewState,  boolean animated) {
        AppLog.i("[ALORTC]", "LiveChatPagerChild view mode changed: " + viewState);
        if (mViewState == viewState) {
            return;
        }

        final boolean isAdsView = viewState == PagerChildViewState.ADS;
        if (animated) {
            mCloseLiveAnimator.removeAllListeners();
            mOpenLiveAnimator.removeAllListeners();
            mOpenLiveAnimator.setTarget(mViewState == PagerChildViewState.ADS ? mAdsView : mDecorView);
            mOpenLiveAnimator.setDuration(250);
            mOpenLiveAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animator) {
                    if (isAdsView) {
                        mAdsView.setVisibility(View.VISIBLE);
                    } else {
                        mDecorView.setVisibility(View.GONE);
                    }
                }
            });
            mCloseLiveAnimator.setTarget(mViewState == PagerChildViewState.ADS ? mDecorView : mAdsView);
            mCloseLiveAnimator.setDuration(200);
            mCloseLiveAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (isAdsView) {
                        mDecorView.setVisibility(View.GONE);
                    } else {
                        mAdsView.setVisibility(View.INVISIBLE);
                    }
                }
            });
            final AnimatorSet animator = new AnimatorSet();
            animator.playTogether(mOpenLiveAnimator, mCloseLiveAnimator);
            animator.setInterpolator(new OvershootInterpolator(2));
            animator.start();
        } else {
            mAdsView.setVisibility(isAdsView ? View.VISIBLE : View.INVISIBLE);
            mDecorView.setVisibility(isAdsView ? View.GONE : View.VISIBLE);
        }

        mHeaderLayout.setVisibility(isAdsView ? View.GONE : View.VISIBLE);

        mViewState = viewState;
    }

    private void updateAudioCheckState() {
        setAudioCheck(RtcChatClient.instance().isAudioEnabled());
    }

    /**
     * Builds the profile data from the room's peer fields. Only its uid is read, by
     * onHeaderItemClick.
     */
    private FriendUserInfo getUserinfo(RtcRoom room) {
        FriendUserInfo info = new FriendUserInfo();
        info.setUId(room.mUid);
        info.setDisplayname(room.mDisplayName);
        info.setLikeCount(room.mLike);
        info.setDisLikeCount(room.mDislike);
        info.setWhatsup(room.mWhatsup);
        info.setRegion(room.mCountryName);
        return info;
    }

    private void hideSkipView() {
        hideSkipView(true);
    }

    /**
     * Passing true also cancels the pending greeting hide, as onRtcFinish needs. The skip view
     * buttons pass false so the greeting still hides on schedule.
     */
    private void hideSkipView(boolean cancel) {
        mRunner.hideSkipView();
        if (cancel) {
            mHandler.removeCallbacks(mHideTextBoxRunner);
        }
    }

    private int getSurfaceViewWidth() {
        // Full display width, which the video surfaces span.
        return mResources.getDisplayMetrics().widthPixels;
    }

    private int getSurfaceViewHeight() {
        // Display height minus the status bar, which is the vertical space the percent layout of
        // the local tile is computed against.
        return mResources.getDisplayMetrics().heightPixels - getStatusBarHeight();
    }

    /**
     * Uses the top of the window's visible frame as the status bar height. It returns 0 when the
     * context is not an Activity.
     */
    int getStatusBarHeight() {
        int result = 0;
        if (getContext() instanceof Activity) {
            final Activity act = (Activity) getContext();
            final Rect rectgle = new Rect();
            final Window window = act.getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
            result = rectgle.top;
        }
        return result;
    }

    private void addPainterLayout() {
        // Inflated into mPainterContainer without attaching, then added and set up. A new layer is
        // built for every session.
        final View painter = LayoutInflater.from(getContext())
                .inflate(R.layout.content_live_chat_paint_layout, mPainterContainer, false);
        mPainterContainer.addView(painter);
        setUpPainterLayout(painter);
    }

    private void removePainterLayout() {
        // Turns root paging back on and leaves pen mode before the views go. Nulling the fields
        // makes setLocalPenSize, setLocalPenAlpha and setLocalPenColor no-ops until the next
        // addPainterLayout.
        mRunner.setRootPagingEnabled(true);
        mPenEditMode = false;
        mFamCamera.showMenu(true);
        mPainterContainer.removeAllViews();
        mRemotePenLayout = null;
        mLocalPenLayout = null;
        mPenPickerLayout = null;
        mPenSizeText = null;
        mPenOpacityText = null;
        mPenColorView = null;
        mColorPickerView = null;
        mPenSettingLayout = null;
        mPenSettingView = null;
    }

    /**
     * Needs the drawing layer from addPainterLayout. Root paging is disabled and the drawer hidden
     * so swipes draw rather than change pages.
     */
    public void showPenLayout() {

        mPenEditMode = true;
        mFamCamera.hideMenu(true);
        mPenPickerLayout.setVisibility(View.VISIBLE);
        mLocalPenLayout.setVisibility(View.VISIBLE);
        mRunner.setRootPagingEnabled(false);
        showSlideViews(false);
    }

    public void hidePenLayout() {

        eraseAllPenLayout();
        mPenPickerLayout.setVisibility(View.GONE);
        mPenSettingLayout.setVisibility(View.GONE);
        mLocalPenLayout.setVisibility(View.GONE);
        mRunner.setRootPagingEnabled(true);

        showSlideViews(true);
        mPenEditMode = false;
        mFamCamera.showMenu(true);
    }

    public void showPenSettingLayout() {
        mPenSettingLayout.setVisibility(View.VISIBLE);
    }

    private void eraseAllPenLayout() {
        if (null != mRemotePenLayout) {
            mRemotePenLayout.eraseAll();
        }
        if (null != mLocalPenLayout) {
            mLocalPenLayout.eraseAll();
        }
    }

    public void setLocalPenSize(int size) {

        if (null != mLocalPenLayout) {
            mLocalPenLayout.setStrokeWidth(Common.dp2px(size));
        }
    }

    public void setLocalPenAlpha(int alpha) {

        if (null != mLocalPenLayout) {
            mLocalPenLayout.setPaintAlpha(alpha);
        }
    }

    public void setLocalPenColor(int color) {

        if (null != mLocalPenLayout) {
            mLocalPenLayout.setColor(color);
        }
    }

    public void setPenSizeText(String sizeText) {
        mPenSizeText.setText(sizeText);
    }

    public void setPenOpacityText(int alpha) {
        // Maps alpha onto a 1 to 10 scale. 204 gives (int)7.73 + 1 = 8, 255 gives 11 and is
        // clamped to 10, and 0 gives −1 + 1 = 0 and is clamped to 1.
        int opacity = (int) ((alpha - 30) / 22.5F) + 1;
        opacity = Math.min(Math.max(opacity, 1), 10);
        mPenOpacityText.setText(String.valueOf(opacity));
    }

    /**
     * Forwards local strokes to the peer only in pen mode. The commands are 17 for start, 18 for
     * each point and 20 for finish.
     */
    private class PaintSenderListener implements PainterLayout.OnPaintListener {

        @Override
        public void onPaintStart(int x, int y) {

            if (!mPenEditMode) {
                return;
            }
            int boardWidth = mLocalPenLayout.getWidth();
            int boardHeight = mLocalPenLayout.getHeight();
            // Packs the settings alpha into the top byte over the layer's RGB. Alpha 204 (0xCC)
            // with colour 0xFF112233 gives 0xCC112233.
            int argb = mPenSettingView.getPenAlpha() << 24 | (mLocalPenLayout.getColor() & 0x00FFFFFF);
            int size = Common.px2dp((int)mLocalPenLayout.getStrokeWidth());
            sendPenMessage(17,
                    new PenDataSet(argb, size, boardWidth, boardHeight, x, y));
        }

        @Override
        public void onPainting(int x, int y) {

            if (!mPenEditMode) {
                return;
            }
            sendPenMessage(18, new PenDataSet(x, y));
        }

        @Override
        public void onPaintFinish(int x, int y) {

            if (!mPenEditMode) {
                return;
            }
            sendPenMessage(20, new PenDataSet(x, y));
        }
    }

    private void sendPenMessage(int cmd, PenDataSet dataSet){
        // Without a bound session the message is dropped.
        if (null != mCurrentSession) {
            mCurrentSession.sendPeerPenMessage(cmd, dataSet);
        }
    }

    /**
     * REST calls of the current chat, keyed by command class name. onNewChat creates it, and
     * onNewChat and onRtcFinish cancel and null it.
     */
    private MultipleSubscription mMultipleSubscription;
    private long mLastClickTime;

    private void removeAllRestSubscriptions() {
        if (mMultipleSubscription != null) {
            mMultipleSubscription.unsubscribe();
            mMultipleSubscription = null;
        }
    }

    private boolean addRestSubscriptions(String key, Subscription subscription) {
        // Returns false, leaving the call untracked, when no container exists, which is the case
        // between onRtcFinish and the next onNewChat.
        if (mMultipleSubscription != null) {
            mMultipleSubscription.add(key, subscription);
            return true;
        }
        return false;
    }

    private void showZoomGuideView() {

        mZoomGuideView.setVisibility(View.VISIBLE);
        mZoomGuideView.setAlpha(0.0f);

        final ObjectAnimator animator = ObjectAnimator.ofFloat(mZoomGuideView, View.ALPHA, 0.0f, 1.0f);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatMode(ObjectAnimator.REVERSE);
        animator.setRepeatCount(5);
        animator.setDuration(800);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mZoomGuideView.setVisibility(View.GONE);
            }
        });
        animator.start();
    }

    /**
     * Index-based iterator over one category's criteria. reset lets the carousel replay a category
     * from its start.
     */
    private static class ParamSetIterator implements Iterator<ParamSet> {

        int mLast = -1;
        int mPosition = -1;
        List<ParamSet> mParamSets;

        public ParamSetIterator(List<ParamSet> paramSets) {
            mParamSets = paramSets;
            reset();
        }

        @Override
        public boolean hasNext() {
            return (mPosition + 1) < mParamSets.size();
        }

        @Override
        public ParamSet next() {

            ParamSet paramSet;
            try {
                // Reads before advancing, so past the end the index stays put and
                // NoSuchElementException is thrown instead.
                paramSet = mParamSets.get(mPosition + 1);
                mLast = mPosition = mPosition + 1;
            } catch (IndexOutOfBoundsException ignore) {
                throw new NoSuchElementException();
            }
            return paramSet;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        public boolean isEmpty() {
            return mParamSets.isEmpty();
        }

        public void reset() {
            mLast = mPosition = -1;
        }

    }

    /**
     * Each second it shows the next criterion of the category under the pager's current item. Once
     * that category is used up, the text is cleared and the pager advances one page. For an ages
     * list of two entries, ticks show entry 1, entry 2, then an empty text with a page change.
     */
    private class PagerSwipeRunner implements Runnable {

        boolean isSwiping;
        SparseArray<ParamSetIterator> mCurrentIterator = new SparseArray<>();

        @Override
        public void run() {
            int offsetIndex = mPager.getOffsetItem();
            int position = mPager.getCurrentItem();
            if (!isEmptyChild(position) && hasNextChild(position)) {
                ParamSet paramSet = nextChild(position);
                setSwipeStateText(paramSet.display);
            } else {
                setSwipeStateText("");
                // The offset wraps with the adapter count, so the carousel keeps looping through
                // the categories.
                int off = (offsetIndex  + 1) % mPagerAdapter.getCount();
                mPager.setOffsetItem(off, true);
            }
            // Re-posts itself. Only stopSwipe ends the loop.
            mHandler.postDelayed(this, SWIPE_PAGER_DELAY);
        }

        private boolean isSwiping() {
            return isSwiping;
        }

        private void startSwipe(RandomChatSpec randomChatSpec) {
            // Iterators are rebuilt from the new spec on each start. Removing before posting keeps
            // one tick pending.
            if (!isSwiping()) {
                mCurrentIterator.clear();
                getSpec(randomChatSpec);
                mHandler.removeCallbacks(this);
                mHandler.postDelayed(this, SWIPE_PAGER_DELAY);
                isSwiping = true;

            }
        }

        private void stopSwipe() {
            // Removing the callback ends the loop. isSwiping is reset so the next startSwipe
            // rebuilds the iterators.
            if (isSwiping()) {
                mHandler.removeCallbacks(this);
                isSwiping = false;
            }
        }

        private boolean isEmptyChild(int position) {
            // Assumes getSpec stored an iterator under this position, since it dereferences the
            // lookup directly.
            return mCurrentIterator.get(position).isEmpty();
        }

        // Rewinds the category's iterator once all of its params were shown.
        private boolean hasNextChild(int position) {
            // A used-up iterator is rewound here, so the category starts again from its first
            // entry the next time the carousel reaches it.
            ParamSetIterator paramSets = mCurrentIterator.get(position);
            if (!paramSets.hasNext()) {
                paramSets.reset();
                return false;
            }
            return true;
        }

        private ParamSet nextChild(int position) {
            ParamSet paramSet = null;
            ParamSetIterator paramSetIterator = mCurrentIterator.get(position);
            if (paramSetIterator != null) {
                paramSet = paramSetIterator.next();
            }
            return paramSet;
        }

        private List<ArrayList<String>> getSpec(RandomChatSpec spec) {
            ParamSetIterator iterator;
            List<ArrayList<String>> params = new ArrayList<>();
            params.add(extractSpec(spec.getAges()));
            params.add(extractSpec(spec.getLanguages()));
            params.add(extractSpec(spec.getInterests()));
            params.add(extractSpec(spec.getGenders()));
            params.add(extractSpec(spec.getRegions()));

            // Keys 0 to 4 follow the drawable order in setUpViewPager, so each page shows its own
            // category's criteria.
            iterator = new ParamSetIterator(spec.getAges());
            mCurrentIterator.put(0, iterator);
            iterator = new ParamSetIterator(spec.getLanguages());
            mCurrentIterator.put(1, iterator);
            iterator = new ParamSetIterator(spec.getInterests());
            mCurrentIterator.put(2, iterator);
            iterator = new ParamSetIterator(spec.getGenders());
            mCurrentIterator.put(3, iterator);
            iterator = new ParamSetIterator(spec.getRegions());
            mCurrentIterator.put(4, iterator);
            return params;
        }

        private ArrayList<String> extractSpec(List<ParamSet> params) {
            // Collects the display text of each criterion in list order.
            Iterator<ParamSet> iterator = params.iterator();
            ArrayList<String> list = new ArrayList<>();
            while (iterator.hasNext()) {
                list.add(iterator.next().display);
            }
            return list;
        }
    }

    /**
     * Fires when a connection has not reached onRtcConnected within CHAT_TIMEOUT_DURATION. It
     * moves to the next page while the runner is running and quits the chat otherwise.
     */
    private class TimeoutChatConnectRunner implements Runnable {

        @Override
        public void run() {
            if (mRunner.isRunning()) {
                mRunner.nextRootPagerChild();
            } else {
                mRunner.quitChat(LiveChatPagerChild.this);
            }
        }
    }

    /**
     * Ignores the requested duration and always scrolls over 800 ms, so each carousel step
     * finishes inside the 1000 ms tick.
     */
    public class ViewPagerScroller extends Scroller {
        private int mScrollDuration = 800;

        public ViewPagerScroller(Context context) {
            super(context);
        }

        public ViewPagerScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, mScrollDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, mScrollDuration);
        }
    }

    /**
     * Siren
     */

    private static final int POPUP_REQUEST_CODE_ALERT_SIREN = 101;

    /**
     * Offers three report reasons. The picked label is compared back against the resource strings
     * to choose the type sent: word, behaviour or etc.
     */
    private void alertSiren(final String uId){
        if (TextUtils.isEmpty(uId)) return;

        final CharSequence[] items = new CharSequence[3];
        items[0] = mResources.getString(R.string.report_say);
        items[1] = mResources.getString(R.string.report_action);
        items[2] = mResources.getString(R.string.report_etc);

        ((ListDialogFragment.SimpleListDialogBuilder) ListDialogFragment.createBuilder(getContext(), getSupportFragmentManager())
                .useLightTheme()
                .setChoiceMode(1)
                .setIcon(R.drawable.ico_popheader_alert)
                .setTitle(R.string.report_title)
                .setItems(items)
                .setRequestCode(POPUP_REQUEST_CODE_ALERT_SIREN)
                .setConfirmButtonText(R.string.popup_ok)
                .setCancelButtonText(R.string.popup_cancel)
                .setListener(new IListDialogListener() {
                    @Override
                    public void onListItemSelected(CharSequence charSequence, int which, int requestCode) {
                        // Acts only for this dialog's request code and an index inside the item
                        // array.
                        if (requestCode == POPUP_REQUEST_CODE_ALERT_SIREN && items != null && items.length > which && which > -1){
                            if (mResources.getString(R.string.report_say).equals(items[which])) {
                                requestSiren(uId, "word");
                            } else if (mResources.getString(R.string.report_action).equals(items[which])) {
                                requestSiren(uId, "behaviour");
                            } else if (mResources.getString(R.string.report_etc).equals(items[which])) {
                                requestSiren(uId, "etc");
                            }
                        }
                    }
                })).show();
    }

    /**
     * Sends a like for the peer. The reply's result.star is stored as the coin count, which
     * refreshes the coin labels through the preference listener. result.like goes to the room only
     * if the chat is still alive, and HistoryListEvent is always posted.
     */
    private void sendLike(String targetUid) {

        if (!isAlive())
            return;

        final LikeApiCommand command = new LikeApiCommand();
        command
                .fid(targetUid)
                .credential(AloApplicationPrefs.getPrefs().getString("app_login_credential", ""))
                .event(new RestApiCommand.ApiCallEvent<JsonObject>() {
                    @Override
                    public void onApiCall(RestApiCommand<? extends JsonObject> command, Observable<JsonObject> observable) {
                        final String klass = command.getClass().getSimpleName();
                        AppLog.d("[ALOREST]", "sending like rest command");

                        // The call runs on the io scheduler and is delivered on the main thread.
                        // The subscription is tracked under the command class name so a new or
                        // finished chat cancels it.
                        final Subscription subscription
                                = observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber<JsonObject>() {
                                    @Override
                                    public void onCompleted() { }

                                    @Override
                                    public void onError(Throwable e) {
                                        AppLog.e("[ALOREST]", "<" + klass + "> onError()");
                                    }

                                    @Override
                                    public void onNext(JsonObject body) {
                                        final JsonObject result = body.get("result").getAsJsonObject();
                                        final int starCoin = result.get("star").getAsInt();
                                        final int likeCount = result.get("like").getAsInt();
                                        AloApplicationPrefs.getPrefs().putInt("star_coin", starCoin);
                                        if (LiveChatPagerChild.this.isAlive()) {
                                            LiveChatPagerChild.this.updateRtcRoomLike(likeCount);
                                        }
                                        RxEventFactory.get().post(new HistoryListEvent());
                                    }
                                });
                        LiveChatPagerChild.this.addRestSubscriptions(klass, subscription);
                    }
                })
                .execute();
    }


    private void requestSiren(String uid, String cmd) {

        final SirenApiCommand command = new SirenApiCommand();
        command
            .fid(uid)
            .type(cmd)
            .credential(AloApplicationPrefs.getPrefs().getString("app_login_credential", ""))
            .event(new RestApiCommand.ApiCallEvent<JsonObject>() {
                @Override
                public void onApiCall(RestApiCommand<? extends JsonObject> command, Observable<JsonObject> observable) {
                    final String klass = command.getClass().getSimpleName();
                    AppLog.d("[ALOREST]", "sending siren rest command");

                    // The report call is not tracked in mMultipleSubscription, so it runs to
                    // completion, and its reply is ignored.
                    observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Subscriber<JsonObject>() {
                                @Override
                                public void onCompleted() {
                                }

                                @Override
                                public void onError(Throwable e) {
                                    AppLog.e("[ALOREST]", "<" + klass + "> onError()");
                                }

                                @Override
                                public void onNext(JsonObject body) {
                                    //do nothing.
                                }
                            });
                }
            })
            .execute();
    }

    /**
     * After a camera switch the video layout is applied again so the local mirroring matches the
     * new camera. It is skipped once releaseChildViews has nulled the surfaces.
     */
    private CameraVideoCapturer.CameraSwitchHandler mCameraSwitchCallback
            = new CameraVideoCapturer.CameraSwitchHandler() {

        @Override
        public void onCameraSwitchDone(boolean isFrontCamera) {
            if (mLocalRender == null || mRemoteRender == null) return;
            final boolean isShown = mRunner.isStickerLayoutVisible();
            updateVideoView(isRtcConnected, isShown);
        }

        @Override
        public void onCameraSwitchError(String s) { }
    };
}
