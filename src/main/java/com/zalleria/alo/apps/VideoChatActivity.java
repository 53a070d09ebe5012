/*
 * Runs one direct video call, as either the caller or the callee, on top of RtcChatActivity.
 * onCreate turns the "role" extra into a TargetChatCaller or TargetChatCallee, wakes the screen,
 * and adds the call fragment and the video/sticker fragment; a callee also starts ringing. The
 * caller opens a websocket session in startAloChat and sends the target chat. The callee either
 * answers through answerTargetChat or rejects through a REST command, and these paths end in
 * finish(). Session callbacks are posted to the UI thread with runOnUiThread, where mChatSession,
 * mChatCache (session to call id) and mAlive are kept; the header, like requests and push
 * receivers read that shared state.
 */
package com.zalleria.alo.apps;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;
import com.knowlounge.firebase.analytics.LogEvent;
import com.zalleria.alo.R;
import com.zalleria.alo.alortc.AloVideoManager;
import com.zalleria.alo.gcm.AloGcmMessage;
import com.zalleria.alo.manager.AndroidContext;
import com.zalleria.alo.manager.RingtoneManager;
import com.zalleria.alo.model.FriendUserInfo;
import com.zalleria.alo.model.TargetChat;
import com.zalleria.alo.model.TargetChatCallee;
import com.zalleria.alo.model.TargetChatCaller;
import com.zalleria.alo.model.TargetChatRejectApiResponse;
import com.zalleria.alo.network.ChatSpec;
import com.zalleria.alo.network.LikeApiCommand;
import com.zalleria.alo.network.TargetChatSpec;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.network.commad.TargetChatRejectApiCommand;
import com.zalleria.alo.rtc.ChatSession;
import com.zalleria.alo.rtc.Room;
import com.zalleria.alo.rtc.RtcChatClient;
import com.zalleria.alo.rtc.RtcConnection;
import com.zalleria.alo.rtc.RtcRoom;
import com.zalleria.alo.rtc.WebSocketChatSession;
import com.zalleria.alo.ui.AloStickerLayoutContainer;
import com.zalleria.alo.ui.AloStickerLayoutContainerWrapper;
import com.zalleria.alo.ui.InAppEventHandler;
import com.zalleria.alo.ui.dispatcher.InAppRootDispatcher;
import com.zalleria.alo.ui.dispatcher.InventoryDispatcher;
import com.zalleria.alo.ui.event.FriendListEvent;
import com.zalleria.alo.ui.event.HistoryListEvent;
import com.zalleria.alo.ui.event.PeerMessageEvent;
import com.zalleria.alo.ui.event.RxEventFactory;
import com.zalleria.alo.ui.event.TargetChatLikeUpdateEvent;
import com.zalleria.alo.ui.view.EventRootLayout;
import com.zalleria.alo.ui.view.ImeDetectFrameLayout;
import com.zalleria.alo.ui.view.VideoChatHeaderLayout;
import com.zalleria.alo.util.AloApplicationPrefs;
import com.zalleria.alo.util.AppLog;
import com.zalleria.alo.util.Prefs;
import com.zalleria.alo.util.WakeLockHelper;
import com.zalleria.alo.vision.FaceTrackerWorker;
import com.zalleria.alo.vision.GraphicFaceTracker;

import java.util.HashMap;

import org.appspot.apprtc.util.LooperExecutor;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.RtcVideoFormat;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Chat room to handle video call.
 */
public class VideoChatActivity extends RtcChatActivity
        implements TargetChatFragment.TargetChatEvent,
        WebSocketChatSession.SessionConnectionEvents,
        VideoChatHeaderLayout.OnHeaderItemClickListener,
        TargetChatFragment.CoverViewStateObserver,
        InAppEventHandler,
        AloVideoFragment.OnItemListener,
        Prefs.OnPreferenceChangeListener,
        AloStickerLayoutContainer ,
        RtcRoom.RtcRoomListener {

    /**
     * Request code given to the push notice dialog, so that dialog's result can be told apart from
     * other dialogs.
     */
    public static final int POPUP_REQUEST_CODE_GCM = 101;

    /**
     * Operation code passed to both acquire and release of the wake lock, so each release pairs
     * with the acquire made for this call.
     */
    private static final int OP_TARGET_CALL = 400;

    private static final String WAKELOCK_ID = "target_chat_wakelock";
    /**
     * Minimum gap in milliseconds between accepted profile header taps; a tap within 1000 ms of
     * the last accepted one is ignored.
     */
    private static final int CLICK_INTERVAL_DELAY = 1000;
    private static final String TAG = VideoChatActivity.class.getSimpleName();
    private CoordinatorLayout mRootView;
    private AloStickerLayoutContainerWrapper mVideoContainerWrapper;
    private FrameLayout mVideoFragmentContainer;
    private ImeDetectFrameLayout mContentFrameLayout;
    private VideoChatHeaderLayout mHeaderLayout;
    /**
     * Set only by setSession when the socket opens, and cleared when it closes; it is null before
     * and after that window, so callers check it before touching the room.
     */
    private ChatSession mChatSession;
    private Handler mHandler = new Handler();
    /**
     * Set in setUpChats from the role extra. It decides cancel versus reject in destroyTargetChat
     * and whether the ringtone plays and stops.
     */
    private boolean isCaller;
    /**
     * True when the screen was opened from a push ("push_routed"). In that case a not_enough_star
     * failure shows a toast instead of setting a result intent.
     */
    private boolean isRouted;
    /**
     * True from onOpenSession until onCloseSession; header clicks and like requests do nothing
     * while it is false.
     */
    private boolean mAlive;
    /**
     * Holds a TargetChatCaller for the "caller" role or a TargetChatCallee for the "callee" role.
     * It is cast to the type matching isCaller, and it stays null for any other role value.
     */
    private TargetChat mChatArguments;
    /**
     * Maps each session to its call id. A caller entry is added in onTargetChatSuccess, and a
     * callee entry when the session opens. Cancel looks up the id here, and the profile header
     * reads the first key.
     */
    private HashMap<WebSocketChatSession, String> mChatCache = new HashMap<>();
    /**
     * Becomes true once the callee answers or rejects. After that, leaving the screen finishes the
     * chat instead of rejecting it.
     */
    private boolean mCalleeActionComplete;
    /**
     * Guards cancelTargetChat so the cancel and local finish happen at most once; it is set only
     * after a session existed.
     */
    private boolean isChatCanceled;
    /**
     * Set only when the REST reject completes. Later reject calls then return at once; an error
     * leaves it false.
     */
    private boolean isChatRejected;
    /**
     * elapsedRealtime of the last accepted profile tap, compared against CLICK_INTERVAL_DELAY.
     */
    private long mLastClickTime;
    /**
     * Reused for the sticker container hit rect on every touch down, so no Rect is allocated per
     * event.
     */
    private Rect mTmp = new Rect();
    /**
     * Collects REST subscriptions (like requests) so onDestroy can unsubscribe them. It is null
     * after removeAllRestSubscriptions.
     */
    private CompositeSubscription mSubscription;
    private InventoryDispatcher mInventoryDispatcher = new InventoryDispatcher(this);
    private InAppRootDispatcher mInAppRootDispatcher = new InAppRootDispatcher(this);
    private RingtoneManager mRingtoneManager = new RingtoneManager();
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Event bus subscription for like updates; it is unsubscribed in onDestroy.
     */
    private Subscription mLikeSubscriber;
    private AppCompatImageView mLoader;
    /**
     * Created on the first acquireWakeLock call. Released when the chat terminates and again on
     * destroy if still held.
     */
    private WakeLockHelper mWakeLock;

    /* Receiver for the push events */
    private final BroadcastReceiver mPushTargetChatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("action_target_chat_cancel")) {
                onPushTargetChatCancel(intent);
            }
        }
    };

    /**
     * Registered only between onResume and onPause for "action_push_event"; it dispatches on the
     * message's push kind, and unknown kinds are ignored.
     */
    private final BroadcastReceiver mPushEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AloGcmMessage message = AloGcmMessage.create(intent.getExtras());
            switch (message.push) {
                // A friend push only posts a FriendListEvent so subscribers reload their friend
                // lists.
                case "friend":
                    RxEventFactory.get().post(new FriendListEvent());
                    break;
                case "inventory":
                    // Only gift_star inventory pushes refresh the inbox; other inventory types
                    // fall through to break.
                    if (message.type.equals("gift_star")) {
                        mInventoryDispatcher.requestInbox(
                                AloApplicationPrefs.getPrefs().getString("app_login_credential", ""));
                    }
                    break;
                case "like":
                    // A like push shows the notice dialog and also requests the user's own profile
                    // with the stored credential.
                    showGcmDialog(message);
                    mInventoryDispatcher.requestProfileMe(
                            AloApplicationPrefs.getPrefs().getString("app_login_credential", ""));
                    break;
                case "warning":
                    showGcmDialog(message);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Setup runs in this order: receivers and the prefs listener, then window flags and the wake
     * lock so the call can show over the lock screen, then the layout and loader. Only then is the
     * role checked; a missing role logs, finishes and returns, skipping everything after it.
     * setUpChats runs before the isCaller check that starts the ringtone.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Register for the push events.
        LocalBroadcastManager.getInstance(this).registerReceiver(mPushTargetChatReceiver, new IntentFilter("action_target_chat_cancel"));
        // Prepare event listeners.
        AloApplicationPrefs.getPrefs().registerOnPreferenceChangeListener(this);
        // Turn the screen on and show the call over the lock screen.
        Window window = getWindow();
        window.addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        acquireWakeLock();
        setContentView(R.layout.activity_video_chat);
        mLoader = findViewById(R.id.loader);
        // Hides the loader at start; waitFormView only acts when the loader drawable is
        // Animatable.
        waitFormView(false);
        // The role check and setUpChats read directly from this bundle, so the launch intent is
        // expected to carry extras.
        final Bundle argBundle = getIntent().getExtras();
        // Should know currently chat state
        if (TextUtils.isEmpty(argBundle.getString("role"))) {
            AppLog.e("[ALO]", "VideoChatActivity: didn't get any caller or callee information.");
            finish();
            return;
        }
        isRouted = argBundle.getBoolean("push_routed", false);
        setUpChats(argBundle);
        // Created before any like request can run, because addRestSubscriptions only tracks
        // subscriptions while this is non-null.
        mSubscription = new CompositeSubscription();
        // init
        mInventoryDispatcher.onCreate(savedInstanceState);
        mInAppRootDispatcher.onCreate();
        // manage video layout
        mRootView = findViewById(R.id.content_container);
        mVideoFragmentContainer = findViewById(R.id.video_manager_layout);
        mContentFrameLayout = findViewById(R.id.content_frame_layout);
        // EventRootListener lets a touch outside the sticker container close it.
        mContentFrameLayout.setEventListener(new EventRootListener());
        // setUpHeaderLayout also runs again on star_coin changes, which rebinds the same header
        // view.
        setUpHeaderLayout();
        // Create video chatFragment when first execute
        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container,
                    TargetChatFragment.newInstance(argBundle));
            fragmentTransaction.add(R.id.video_manager_layout, AloVideoFragment.newInstance(), AloVideoFragment.TAG).commit();
        }

        // The wrapper backs the back-press check, the sticker toggle and every
        // AloStickerLayoutContainer method below.
        mVideoContainerWrapper = new AloStickerLayoutContainerWrapper(mVideoFragmentContainer);

        // Only a callee rings. The ringtone stops when the callee answers or rejects, or when the
        // screen is destroyed.
        if (!isCaller) {
            mRingtoneManager.start();
        }

        // Like updates from elsewhere reach the room only when a session exists, because
        // updateRtcRoomLike dereferences mChatSession.
        mLikeSubscriber = RxEventFactory.get().subscribe(TargetChatLikeUpdateEvent.class, new Action1<TargetChatLikeUpdateEvent>() {
            @Override
            public void call(TargetChatLikeUpdateEvent event) {
                if (mChatSession != null) {
                    updateRtcRoomLike(event.getLike());
                }
            }
        });

        AppLog.d("[ALO]", "WebRtcLifeCycle: VideoChatActivity.onCreate()");
        LogEvent.logScreen(mFirebaseAnalytics, TAG);
    }

    private void setUpEvents() {

    }

    @Override
    protected void onStart() {
        super.onStart();
        AppLog.d("[ALO]", "WebRtcLifeCycle: VideoChatActivity.onStart()");
    }

    /**
     * The push receiver is registered before super.onResume and removed in onPause, so push events
     * are handled only while the screen is in the foreground.
     */
    @Override
    protected void onResume() {
        registerPushEventReceiver();
        super.onResume();

        AppLog.d("[ALO]", "WebRtcLifeCycle: VideoChatActivity.onResume()");
    }

    @Override
    protected void onPause() {
        unregisterPushEventReceiver();
        super.onPause();
        AppLog.d("[ALO]", "WebRtcLifeCycle: VideoChatActivity.onPause()");

        // Each time the screen leaves the foreground, it asks the shared AloVideoManager to cancel
        // its video work.
        AloVideoManager.get().cancelVideo();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Logs whether the device is interactive when the screen stops.
        AppLog.d("[ALO]", "WebRtcLifeCycle: VideoChatActivity.onStop() isAwake: " + isAwake());
    }

    /**
     * Teardown unregisters the cancel receiver, releases the wake lock, drops the like and REST
     * subscriptions, stops a callee's ringtone, removes the prefs listener and clears the call id
     * cache.
     */
    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPushTargetChatReceiver);
        releaseWakeLock();
        super.onDestroy();
        AppLog.d("[ALO]", "WebRtcLifeCycle: VideoChatActivity.onDestroy()");

        mInventoryDispatcher.onDestroy();
        if (mLikeSubscriber != null) {
            mLikeSubscriber.unsubscribe();
        }

        // After this, mSubscription is null, so a like response that arrives later is no longer
        // tracked.
        removeAllRestSubscriptions();

        if (!isCaller) {
            mRingtoneManager.stop();
        }
        AloApplicationPrefs.getPrefs().unregisterOnPreferenceChangeListener(this);
        mChatCache.clear();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The in-app dispatcher sees every result before the base activity handles it.
        mInAppRootDispatcher.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open sticker container; only a second back press, with it closed,
        // leaves the screen.
        if (mVideoContainerWrapper.isVisible()) {
            mVideoContainerWrapper.setVisible(false);
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        AppLog.d("[ALO]", "WebRtcLifeCycle: VideoChatActivity.onUserLeaveHint()");

        // A caller, or a callee who has already answered or rejected, ends the chat through
        // finishChat when leaving via the home button.
        if (isCaller || mCalleeActionComplete) {
            finishChat();
            return;
        }

        // A callee leaving before answering or rejecting rejects the call.
        destroyTargetChat();
    }

    @Override
    public void onRoomConnected(ChatSession session, Room room) {
        super.onRoomConnected(session, room);
        // The room reports -1 when it has no star balance; any other value overwrites the stored
        // star_coin.
        int star = ((RtcRoom) room).mStar;
        if (star != -1) {
            Prefs.getPrefs().putInt("star_coin", star);
        }
    }

    /**
     * Caller path. It reads the websocket URL (falling back to a fixed default when empty) and
     * requires a stored credential, throwing IllegalArgumentException when it is empty. A spec
     * that is not a target chat throws IllegalStateException. It then creates a session and
     * registers this activity for signal, connection and session events before connecting.
     */
    @Override
    protected void startAloChat(ChatSpec chatSpec, LooperExecutor worker) {
        Prefs prefs = AloApplicationPrefs.getPrefs();
        String url = prefs.getString("app_websocket_url", "");
        if (TextUtils.isEmpty(url)) {
            url = "wss://alo.example:11443/v1/ws/alo";
        }
        String credential = prefs.getString("app_login_credential", "");
        if (TextUtils.isEmpty(credential)) {
            throw new IllegalArgumentException("Login credential should be loaded before you start random chat.");
        }
        if (!chatSpec.isTargetChat()) {
            throw new IllegalStateException("VideoChatActivity needs TargetChatSpec argument.");
        }

        TargetChatSpec targetChatSpec = (TargetChatSpec) chatSpec;
        final RtcChatClient rtcClient = RtcChatClient.instance();
        WebSocketChatSession session = (WebSocketChatSession) rtcClient.createChatSession(this, worker);

        session.addRtcSignalEventsListener(this);
        session.addRtcConnectionEventsListener(this);
        session.addSessionConnectionEventsListener(this);
        session.connect(RtcConnection.create(url, credential));
        // If the target chat request sends, the RTC flow starts; a false return ends the session
        // at once through finishChat(session, true).
        if (session.sendTargetChat(targetChatSpec)) {
            onRtcStart(session);
        } else {
            finishChat(session, true);
        }
    }

    @Override
    protected FaceTrackerWorker.TrackerCreateCallback getTrackerCreateCallback() {
        return new FaceTrackerCreateCallback();
    }

    @Override
    public void disposeRtcView() {
        super.disposeRtcView();
    }

    @Override
    protected void onSessionConnected(WebSocketChatSession session) {
        // Fills the header from the connected room: peer uid, display name, country and like
        // count.
        super.onSessionConnected(session);
        Room room = session.getRoom();
        RtcRoom rtcRoom = (RtcRoom) room;
        mHeaderLayout.updateUser(rtcRoom.mUid, rtcRoom.mDisplayName, rtcRoom.mCountryName);
        mHeaderLayout.updateLike(String.valueOf(rtcRoom.mLike));
    }

    /**
     * Caller success reply. The cid is cached for a later cancel, and history lists are told to
     * refresh. An empty cid logs and returns before super.onTargetChatSuccess, so no entry is
     * cached and the base handler is skipped. A JSONException, by contrast, is printed and still
     * falls through to super.
     */
    @Override
    protected void onTargetChatSuccess(ChatSession session, JSONObject body) {
        WebSocketChatSession s = (WebSocketChatSession) session;
        try {
            final String cid = body.getString("cid");
            final String type = body.getString("type");
            if (type.equals("friend")) {
            } else if (type.equals("history")) {
            } else if (type.equals("direct")) {
            }

            if (TextUtils.isEmpty(cid)) {
                AppLog.e("[ALORTC]", "VideoChatActivity onTargetChatSuccess() got invalid call-id: " + cid);
                return;
            }
            RxEventFactory.get().post(new HistoryListEvent());
            // This entry is what cancelTargetChat later reads to send the cancel for this call.
            mChatCache.put(s, cid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.onTargetChatSuccess(session, body);
    }

    /**
     * Maps a failed call's reason to feedback. not_enough_star shows a toast when routed from a
     * push; otherwise it sets a RESULT_CANCELED intent carrying the reason and balance. not_found,
     * self and busy each show their own toast, and other reasons show nothing. The finally block
     * runs assertChat on every path, including a parse error.
     */
    @Override
    protected void onFailCallResponse(ChatSession session, JSONObject body) {
        try {
            final String reason = body.getString("reason");
            if (!TextUtils.isEmpty(reason)) {
                if (reason.equals("not_enough_star")) {
                    if (isRouted) {
                        Toast.makeText(AndroidContext.instance().getApplication(), R.string.preference_discover_popup, Toast.LENGTH_LONG).show();
                    } else {
                        // balance, cost and lack must all be present in details. A missing one
                        // throws JSONException, which the catch below logs, and no result is set.
                        final JSONObject details = body.getJSONObject("details");
                        final int balance = details.getInt("balance");
                        final int cost = details.getInt("cost");
                        final int lack = details.getInt("lack");

                        // The extras tell whichever activity started this one for a result that
                        // the call request failed, and with what balance.
                        Intent intent = new Intent();
                        intent.putExtra("chat_response_type", "response_type_call");
                        intent.putExtra("chat_fail_call_reasion", reason);
                        intent.putExtra("chat_fail_call_balance", balance);
                        setResult(Activity.RESULT_CANCELED, intent);
                    }
                } else if (reason.equals("not_found")) {
                    Toast.makeText(getApplicationContext(), R.string.directcall_incorrect_number, Toast.LENGTH_LONG).show();
                } else if (reason.equals("self")) {
                    Toast.makeText(getApplicationContext(), R.string.self_direct_call, Toast.LENGTH_LONG).show();
                } else if (reason.equals("busy")) {
                    Toast.makeText(getApplicationContext(), R.string.directcall_decline_toast, Toast.LENGTH_LONG).show();
                }
            } else {
                AppLog.e("[ALOWEB]", "onFailCallResponse() has error. but no reason. body: " + body.toString());
            }
        } catch (JSONException e) {
            AppLog.e("[ALOWEB]", "onFailCallResponse() failed to parse reason why.: ", e);
        } finally {
            assertChat(session);
        }
    }

    /**
     * Same shape for a callee's failed answer, but every reason other than not_enough_star, and a
     * missing reason, shows the decline toast. The finally block always sends the REST reject
     * (skipped if it already completed) before assertChat, so a failed answer also ends the call
     * on the server side.
     */
    @Override
    protected void onFailAnswerResponse(ChatSession session, JSONObject body) {
        try {
            final String reason = body.getString("reason");
            if (!TextUtils.isEmpty(reason)) {
                if (reason.equals("not_enough_star")) {
                    if (isRouted) {
                        Toast.makeText(AndroidContext.instance().getApplication(), R.string.directcall_make_popup, Toast.LENGTH_LONG).show();
                    } else {
                        final JSONObject details = body.getJSONObject("details");
                        final int balance = details.getInt("balance");
                        final int cost = details.getInt("cost");
                        final int lack = details.getInt("lack");

                        Intent intent = new Intent();
                        intent.putExtra("chat_response_type", "response_type_answer");
                        intent.putExtra("chat_fail_answer_reason", reason);
                        intent.putExtra("chat_fail_answer_balance", balance);
                        setResult(Activity.RESULT_CANCELED, intent);
                    }
                } else if (reason.equals("not_found")) {
                    Toast.makeText(getApplicationContext(), R.string.decline_toast, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.decline_toast, Toast.LENGTH_LONG).show();
                }
            } else {
                AppLog.e("[ALOWEB]", "onFailAnswerResponse() has error. but no reason. body: " + body.toString());
                Toast.makeText(getApplicationContext(), R.string.decline_toast, Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            AppLog.e("[ALOWEB]", "onFailAnswerResponse() failed to parse reason why.: ", e);
        } finally {
            rejectTargetChat();
            assertChat(session);
        }
    }

    @Override
    protected void onNotifyChatRejected(String reason, JSONObject body) {
        // reason must not be null, since equals is called on it. direct_call gets the direct call
        // decline toast; anything else gets the generic one.
        if (reason.equals("direct_call")) {
            Toast.makeText(getApplicationContext(), R.string.directcall_decline_toast, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getApplicationContext(), R.string.decline_toast, Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void onPeerMessage(ChatSession session, final JSONObject data) {
        // Peer data is reposted on the UI thread as a PeerMessageEvent for event bus subscribers.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RxEventFactory.get().post(new PeerMessageEvent(data));
            }
        });
    }

    @Override
    public void onCancelChat(TargetChat chatArguments) {
        // Called from TargetChatFragment on the caller's side; arguments of any other type fail
        // the cast.
        cancelTargetChat((TargetChatCaller)chatArguments);
    }

    @Override
    public void onAnswerChat(TargetChat chatArguments) {
        TargetChatCallee callee = (TargetChatCallee) chatArguments;
        // The answer session is built on the websocket thread supplied by the base activity.
        answerTargetChat(callee, getWebSocketThread());

        // With this set, onUserLeaveHint finishes the chat instead of sending a reject.
        mCalleeActionComplete = true;
        if (!this.isCaller) {
            mRingtoneManager.stop();
        }
        AppLog.d("[ALOWEB]", "VideoChatActivity: target_call answer. call-id: " + callee.cid);
    }

    @Override
    public void onRejectChat(TargetChat chatArguments) {
        // Rejecting also counts as the callee's action, so later leave hints take the finishChat
        // path.
        rejectTargetChat((TargetChatCallee) chatArguments);
        mCalleeActionComplete = true;
        if (!this.isCaller) {
            mRingtoneManager.stop();
        }
    }

    @Override
    public void onActionStickerClick(final View v) {
        // The sticker button toggles the container between shown and hidden.
        mVideoContainerWrapper.setVisible(!mVideoContainerWrapper.isVisible());
    }

    @Override
    public void onOpenSession(final WebSocketChatSession session) {
        // On the UI thread it marks the chat alive, stores the session and registers the room
        // listener. A callee caches the call id from its launch arguments here, while a caller's
        // id is cached in onTargetChatSuccess.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAlive = true;
                VideoChatActivity.this.setSession(session);
                if (!VideoChatActivity.this.isCaller) {
                    mChatCache.put(session, ((TargetChatCallee)VideoChatActivity.this.mChatArguments).cid);
                }
            }
        });
    }

    @Override
    public void onCloseSession(final WebSocketChatSession session) {
        // Removing the cache entry, clearing state and detaching the listener happen before
        // finish(), so this activity receives no further session events.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mChatCache.remove(session);
                mAlive = false;
                mChatSession = null;
                session.removeSessionConnectionEventsListener(VideoChatActivity.this);
                finish();
            }
        });
    }

    /*
    * Push callback listeners
    * */
    private void onPushTargetChatCancel(final Intent intent) {
        // cid and display name are read only for the log line. finish() is posted to the Handler
        // created with the activity, so it runs on the main looper after onReceive returns.
        Bundle bundle = intent.getExtras();
        final String cid = bundle.getString("cid", "");
        final String from = bundle.getString("display_name", "");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
        AppLog.d("[ALOWEB]", "VideoChatActivity: target_call canceled from gcm. call-id: " + cid + ", from: " + from);
    }

    @Override
    public void onHeaderItemClick(View v) {
        // Header taps do nothing unless a session is open.
        if (!isAlive()) {
            return;
        }
        switch (v.getId()) {
            case R.id.header_profile_container:
                // Example: with the last accepted tap at 5000 ms, a tap at 5600 ms gives 600 <
                // 1000 and is ignored, while a tap at 6100 ms is accepted and becomes the new
                // mLastClickTime.
                if (SystemClock.elapsedRealtime() - mLastClickTime < CLICK_INTERVAL_DELAY) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(ProfileUserFragment.TAG);
                if (fragment != null) {
                    // commitNow removes the old profile synchronously, before the replace below
                    // adds the new one under the same tag.
                    getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
                }
                // Only the first cached session's peer profile is shown.
                for (WebSocketChatSession w : mChatCache.keySet()) {
                    // The peer profile is built from the cached session's room fields through
                    // getUserInfo.
                    Room room = w.getRoom();
                    FriendUserInfo userInfo = getUserInfo((RtcRoom) room);
                    Fragment f = ProfileUserFragment.newInstance(userInfo.getUId(), null, 3, true);
                    getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.profile_slide_in_down, R.anim.profile_slide_out_up,
                                    R.anim.profile_slide_in_down, R.anim.profile_slide_out_up)
                            .replace(R.id.target_fragment_container, f, ProfileUserFragment.TAG)
                            .addToBackStack(ProfileUserFragment.TAG)
                            .commit();
                    break;
                }
                break;

            case R.id.remote_right_pane:
                // Sends a like to the uid of the current session's room; sendLike itself returns
                // when the chat is not alive.
                sendLike(((RtcRoom) mChatSession.getRoom()).mUid);
                break;

            default:
                break;
        }
    }

    @Override
    public void onCoverViewVisibilityChanged(boolean cover) {
        // The header is hidden while the call cover view is shown, and shown again when it is
        // removed.
        mHeaderLayout.setVisibility(cover ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onUpdateLike(int like) {
        // Only the header text changes here; the room's like value is updated elsewhere.
        updateLike(like);
    }

    /**
     * Shows and starts, or stops and hides, the loader animation. If the drawable is not
     * Animatable, nothing changes and the loader keeps its current visibility.
     */
    private void waitFormView(boolean wait) {
        Drawable drawable = mLoader.getDrawable();
        if (drawable instanceof Animatable) {
            Animatable a = (Animatable) drawable;
            if (wait) {
                mLoader.setVisibility(View.VISIBLE);
                a.start();
            } else {
                a.stop();
                mLoader.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onItemLoad() {
        // Item loading and purchasing show the loader; each matching done or fail callback hides
        // it again.
        waitFormView(true);
    }

    @Override
    public void onItemLoadDone() {
        waitFormView(false);
    }

    @Override
    public void onItemShopClick() {
        UiIntents.get().startSettingsStickerActivity(this);
    }

    @Override
    public void onPurchase() {
        waitFormView(true);
    }

    @Override
    public void onFailPurchase(JsonNode err) {
        waitFormView(false);
        // Only a not_enough_star error adds a toast; other purchase errors just hide the loader.
        if (err.has("not_enough_star")) {
            Toast.makeText(AndroidContext.instance().getApplication(),
                    R.string.preference_discover_popup, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPurchaseDone() {
        waitFormView(false);
    }

    /**
     * Preference change listeners
     * */
    @Override
    public void onPreferenceChanged(SharedPreferences prefs, String key) {
        // Only star_coin changes rebind the header, and other keys are ignored. A null key would
        // throw, since Java switches on a String by calling its hashCode.
        switch (key) {
            case "star_coin":
                setUpHeaderLayout();
                break;
        }
    }

    /**
     * "caller" and "callee" select the argument type. Any other role leaves mChatArguments null
     * and isCaller false. The callee action flag is reset in every case.
     */
    private void setUpChats(Bundle arguments) {
        String role = arguments.getString("role");
        if (role.equals("caller")) {
            mChatArguments = TargetChatCaller.create(arguments);
            isCaller = true;
        } else if (role.equals("callee")) {
            mChatArguments = TargetChatCallee.create(arguments);
            isCaller = false;
        }
        mCalleeActionComplete = false;
    }

    /**
     * Unsubscribes every tracked REST call, then nulls the container so later additions are
     * refused.
     */
    private void removeAllRestSubscriptions() {
        if (mSubscription != null) {
            mSubscription.unsubscribe();
            mSubscription = null;
        }
    }

    /**
     * Returns false once the container has been removed; the subscription then runs untracked.
     */
    private boolean addRestSubscriptions(Subscription subscriber) {
        if (mSubscription != null) {
            mSubscription.add(subscriber);
            return true;
        }
        return false;
    }

    private void setUpHeaderLayout() {
        // Binds the action bar header, sets its view type and attaches this activity as the click
        // listener.
        mHeaderLayout = findViewById(R.id.videochat_actionbar_layout);
        mHeaderLayout.updateViewType(true);
        mHeaderLayout.setOnHeaderItemClickListener(this);
    }


    /**
     * Reads mAlive, which the session open and close callbacks set on the UI thread.
     */
    private boolean isAlive() {
        return mAlive;
    }


    /*
    * Chat control implementations
    * */
    private void destroyTargetChat() {
        // Caller and callee back out differently: the caller cancels over the socket, the callee
        // rejects over REST.
        if (isCaller) {
            cancelTargetChat();
        } else {
            rejectTargetChat();
        }
    }

    private void cancelTargetChat() {
        // Assumes the caller role; mChatArguments must be a TargetChatCaller.
        cancelTargetChat((TargetChatCaller)mChatArguments);
    }

    protected void cancelTargetChat(TargetChatCaller chatArguments) {
        // Runs at most once, and only with a session. If no cid has been cached yet, no cancel
        // message is sent but the chat still finishes locally. With no session nothing happens and
        // the flag stays false.
        if (!isChatCanceled && mChatSession != null) {
            // Cancel query 는 Response 를 대기하지 않고, 끊는다.
            WebSocketChatSession session = (WebSocketChatSession) mChatSession;
            String cid = mChatCache.get(session);
            AppLog.d("[ALO]", "WebRtcLifeCycle: VideoChatActivity.cancelTargetChat() cid: " + cid);
            if (!TextUtils.isEmpty(cid)) {
                session.sendTargetChatCancel(cid);
            }

            finishChat(mChatSession, true);
            isChatCanceled = true;
            AppLog.d("[ALOWEB]", "VideoChatActivity: canceling target_call. call-id: " + cid);
        }
    }

    /**
     * Callee path. It mirrors startAloChat's URL fallback, credential check and listener setup,
     * but sends an answer with the callee's type code and cid. A false send return finishes the
     * new session at once.
     */
    protected void answerTargetChat(TargetChatCallee chatArguments, LooperExecutor worker) {
        Prefs prefs = AloApplicationPrefs.getPrefs();
        String url = prefs.getString("app_websocket_url", "");
        if (TextUtils.isEmpty(url)) {
            url = "wss://alo.example:11443/v1/ws/alo";
        }
        String credential = prefs.getString("app_login_credential", "");
        if (TextUtils.isEmpty(credential)) {
            throw new IllegalArgumentException("Login credential should be loaded before you start random chat.");
        }


        final RtcChatClient rtcClient = RtcChatClient.instance();
        WebSocketChatSession session = (WebSocketChatSession) rtcClient.createChatSession(this, worker);
        session.addRtcSignalEventsListener(this);
        session.addRtcConnectionEventsListener(this);
        session.addSessionConnectionEventsListener(this);
        session.connect(RtcConnection.create(url, credential));
        if (session.sendTargetChatAnswer(chatArguments.getTypeCode(), chatArguments.cid)) {
            onRtcStart(session);
        } else {
            finishChat(session, true);
        }
    }

    protected void rejectTargetChat() {
        // Assumes the callee role; mChatArguments must be a TargetChatCallee.
        rejectTargetChat((TargetChatCallee)mChatArguments);
    }

    protected void rejectTargetChat(final TargetChatCallee chatArguments) {
        // Once a reject has completed, later calls from leave hints or a failed answer do nothing.
        if (isChatRejected) {
            return;
        }

        // An empty credential throws before any request is built.
        final String credential = AloApplicationPrefs.getPrefs().getString("app_login_credential", "");
        if (TextUtils.isEmpty(credential)) {
            throw new IllegalArgumentException("Login credential should be loaded before you reject target chat.");
        }

        // The reject goes through the REST API rather than the chat socket. The screen finishes
        // when it completes or fails.
        new TargetChatRejectApiCommand()
                .cid(chatArguments.cid)
                .credential(credential)
                .event(new RestApiCommand.ApiCallEvent<TargetChatRejectApiResponse>() {
                    @Override
                    public void onApiCall(RestApiCommand<? extends TargetChatRejectApiResponse> run, Observable<TargetChatRejectApiResponse> observable) {
                        //
                        // 실제 커맨드를 실행하고, 커맨드를 다양한 형태로 Post-Processing 하는 부분을 담당한다.
                        //
                        observable
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber<TargetChatRejectApiResponse>() {
                                    @Override
                                    public void onCompleted() {
                                        // The flag is set before finish(), so any later reject
                                        // call returns early. The error path below finishes
                                        // without setting it.
                                        isChatRejected = true;
                                        finish();
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        AppLog.e("[ALOWEB]", "VideoChatActivity: target_call reject failed. call-id: " + chatArguments.cid, e);
                                        finish();
                                    }

                                    @Override
                                    public void onNext(TargetChatRejectApiResponse targetChatRejectApiResponse) {
                                        // The response is only logged; completion or error is what
                                        // closes the screen.
                                        AppLog.d("[ALOWEB]", "VideoChatActivity: target_call rejected done. call-id: " + targetChatRejectApiResponse.getCid());
                                    }
                                });
                    }
                })
                .execute();
    }


    private void registerPushEventReceiver() {
        // Paired with unregisterPushEventReceiver in onPause; LocalBroadcastManager delivers only
        // broadcasts sent inside this app process.
        LocalBroadcastManager.getInstance(this).registerReceiver(mPushEventReceiver, new IntentFilter("action_push_event"));
    }

    private void unregisterPushEventReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPushEventReceiver);
    }

    /**
     * Device Check.
     */

    private boolean isAwake() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Below API 20 (KITKAT_WATCH) only isScreenOn exists; newer levels use isInteractive.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            return pm.isScreenOn();
        } else {
            return pm.isInteractive();
        }
    }

    /**
     * Push message dialog
     */

    private void showGcmDialog(AloGcmMessage message) {
        // Light-themed, cancelable notice showing the push text, tagged with
        // POPUP_REQUEST_CODE_GCM.
        final SimpleDialogFragment.SimpleDialogBuilder builder = SimpleDialogFragment.createBuilder(this, getSupportFragmentManager());
        builder.useLightTheme()
                .setIcon(R.drawable.ico_popheader_info)
                .setTitle(R.string.popup_notice)
                .setMessage(message.getPushMessage())
                .setCancelable(true)
                .setPositiveButtonText(R.string.popup_ok)
                .setRequestCode(POPUP_REQUEST_CODE_GCM)
                .show();
    }

    /**
     * Sends a like for the given uid only while the chat is alive. The response updates the stored
     * star balance, the room's like count, the header and the history lists.
     */
    private void sendLike(String uid) {
        if (!isAlive()) {
            return;
        }
        new LikeApiCommand()
                .fid(uid)
                .credential(AloApplicationPrefs.getPrefs().getString("app_login_credential", ""))
                .event(new RestApiCommand.ApiCallEvent<JsonObject>() {
                    @Override
                    public void onApiCall(RestApiCommand<? extends JsonObject> apiCommand,
                                          Observable<JsonObject> observable) {
                        // The command's class name is kept only for the error log.
                        final String cClass = apiCommand.getClass().getCanonicalName();
                        AppLog.d("[ALOREST]", "sending like rest command");
                        final Subscription[] self = new Subscription[1];
                        Subscription subscription = observable
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber<JsonObject>() {
                                    @Override
                                    public void onCompleted() {
                                        if (mSubscription != null) {
                                            mSubscription.remove(self[0]);
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        AppLog.e("[ALOREST]", "<" + cClass + "> onError()");
                                    }

                                    @Override
                                    public void onNext(JsonObject jsonObject) {
                                        // Expects a "result" object with integer star and like
                                        // fields; a missing field throws inside onNext.
                                        JsonObject result = jsonObject.get("result").getAsJsonObject();
                                        int star = result.get("star").getAsInt();
                                        int like = result.get("like").getAsInt();
                                        if (mChatSession != null) {
                                            updateRtcRoomLike(like);
                                        }
                                        // Stores the new balance in AloApplicationPrefs, the same
                                        // prefs whose star_coin changes trigger
                                        // onPreferenceChanged.
                                        AloApplicationPrefs.getPrefs().putInt("star_coin", star);
                                        if (isAlive()) {
                                            ((RtcRoom)mChatSession.getRoom()).mLike = like;
                                            mHeaderLayout.updateLike(String.valueOf(like));
                                        }
                                        RxEventFactory.get().post(new HistoryListEvent());
                                    }
                                });
                        self[0] = subscription;
                        // Tracked so onDestroy can unsubscribe it; once the container is gone this
                        // returns false and the call runs untracked.
                        addRestSubscriptions(subscription);
                    }

                }).execute();
    }

    private void setSession(WebSocketChatSession session) {
        // Stores the session and registers this activity as listener of its RtcRoom.
        mChatSession = session;
        ((RtcRoom)mChatSession.getRoom()).setListener(this);
    }


    /**
     * Needs mChatSession to be non-null; each caller checks that first.
     */
    private void updateRtcRoomLike(int like) {
        ((RtcRoom) mChatSession.getRoom()).updateLike(like);
    }

    private void updateLike(int like) {
        mHeaderLayout.updateLike(String.valueOf(like));
    }



    /**
     * Copies the room's peer fields (uid, name, likes, dislikes, status text, region) into a
     * FriendUserInfo for the profile view.
     */
    private FriendUserInfo getUserInfo(RtcRoom video) {
        FriendUserInfo userInfo = new FriendUserInfo();
        userInfo.setUId(video.mUid);
        userInfo.setDisplayname(video.mDisplayName);
        userInfo.setLikeCount(video.mLike);
        userInfo.setDisLikeCount(video.mDislike);
        userInfo.setWhatsup(video.mWhatsup);
        userInfo.setRegion(video.mCountryName);
        return userInfo;
    }

    @Override
    protected void onCameraCaptureStart(RtcVideoFormat remoteVideoFormat, int inputFrameWidth, boolean inputFrameMirror) {
        // Reset the video fragment's child layouts before capture starts.
        resetAloVideoFragment();
        super.onCameraCaptureStart(remoteVideoFormat, inputFrameWidth, inputFrameMirror);
    }

    @Override
    protected void onChatTerminate(WebSocketChatSession session) {
        // Releases the wake lock after the base class ends the chat, so the screen can turn off
        // once the call is over.
        super.onChatTerminate(session);
        releaseWakeLock();
    }

    @Override
    public InAppRootDispatcher getInAppDispatcher() {
        return mInAppRootDispatcher;
    }

    private void resetAloVideoFragment() {
        // Does nothing if the video fragment has not been added yet.
        AloVideoFragment f = (AloVideoFragment) getSupportFragmentManager().findFragmentByTag(AloVideoFragment.TAG);

        if (f != null) {
            // Resets layouts for Surface.ROTATION_0 and for ROTATION_0 + 1, which is
            // Surface.ROTATION_90.
            f.resetChildLayouts(Surface.ROTATION_0);
            f.resetChildLayouts(Surface.ROTATION_0 + 1);
        }
    }

    @Override
    public boolean isVisible() {
        // Each AloStickerLayoutContainer method from here on delegates directly to the sticker
        // container wrapper.
        return mVideoContainerWrapper.isVisible();
    }

    @Override
    public void setVisible(boolean visible) {
        mVideoContainerWrapper.setVisible(visible);
    }

    @Override
    public void setVisible(boolean visible, boolean keep) {
        mVideoContainerWrapper.setVisible(visible, keep);
    }

    @Override
    public void addContainerCallback(ContainerCallback callback) {
        mVideoContainerWrapper.addContainerCallback(callback);
    }

    @Override
    public void removeContainerCallback(ContainerCallback callback) {
        mVideoContainerWrapper.removeContainerCallback(callback);
    }

    @Override
    public void removeAllContainerCallbacks() {
        mVideoContainerWrapper.removeAllContainerCallbacks();
    }

    /**
     * Watches touches at the root without ever consuming them, since every path returns false. It
     * only closes the sticker container on a down event outside the container.
     */
    public class EventRootListener extends EventRootLayout.SimpleEventListener {

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev, boolean isInMultiWindowMode, float x, float y) {
            int action = ev.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    // The hit rect is in the container parent's coordinates and is compared with
                    // the event's x and y as the root layout delivers them.
                    mVideoFragmentContainer.getHitRect(mTmp);
                    int ex = (int) ev.getX();
                    int ey = (int) ev.getY();
                    // Hide the sticker container when touching outside of it.
                    if (mVideoContainerWrapper.isVisible()) {
                        if (!mTmp.contains(ex, ey)) {
                            mVideoContainerWrapper.setVisible(false);
                        }
                        return false;
                    }
                    return false;
                }
            }
            return false;
        }
    }


    /**
     * Creates the helper once and acquires only when it is not already held, so repeated calls do
     * not stack locks. The flags keep the screen bright, wake the device on acquire and keep it on
     * briefly after release.
     */
    private void acquireWakeLock() {
        if (mWakeLock == null) {
            mWakeLock = new WakeLockHelper(WAKELOCK_ID);
            mWakeLock.acquire(getApplicationContext(), PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, OP_TARGET_CALL);
        } else if (!mWakeLock.isHeld()) {
            mWakeLock.acquire(getApplicationContext(), PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, OP_TARGET_CALL);
        }
    }

    private void releaseWakeLock() {
        // Releases only a lock that exists and is still held, so onChatTerminate and onDestroy can
        // both call this.
        if (mWakeLock != null) {
            if (mWakeLock.isHeld()) {
                mWakeLock.release(OP_TARGET_CALL);
            }
        }
    }

    /**
     * onInit ignores its frame parameters. The tracker factory is created on first request and
     * reused for later requests on the same callback.
     */
    private class FaceTrackerCreateCallback implements FaceTrackerWorker.TrackerCreateCallback {
        private GraphicFaceTrackerFactory factory;

        @Override
        public void onInit(int size, int rotation, int colorFormat, int inputFrameWidth) {

        }

        @Override
        public MultiProcessor.Factory<Face> createTrackerFactory() {
            if (factory == null) {
                factory = new GraphicFaceTrackerFactory();
            }
            return factory;
        }
    }

    /**
     * MultiProcessor asks this factory for a new tracker per detected face; each tracker is bound
     * to AloVideoManager's shared frame worker.
     */
    private class GraphicFaceTrackerFactory implements MultiProcessor.Factory<com.google.android.gms.vision.face.Face> {
        @Override
        public Tracker<Face> create(com.google.android.gms.vision.face.Face face) {
            return new GraphicFaceTracker(AloVideoManager.get().getFrameWorker());
        }
    }
}
