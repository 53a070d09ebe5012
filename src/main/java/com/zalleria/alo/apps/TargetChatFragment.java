/*
 * Shows one side of a one-to-one video chat, for either the calling or the called user, and layers
 * text, sticker chat and shared drawing over the video. The bundle's role picks the caller or
 * callee cover screen, and a caller starts the chat itself. The inherited RtcChatFragment
 * callbacks then swap the cover for the live decor, bind the two render surfaces, attach the
 * painter overlay and subscribe to peer chat and pen events. Outgoing text, stickers and strokes
 * go through the current WebSocketChatSession, and incoming ones arrive as PeerMessageEvent and
 * are drawn into the same views. Profile pictures and chat info load through Glide and Rx
 * requests, and onDestroy undoes the preference, camera switch and container callback
 * registrations.
 */
package com.zalleria.alo.apps;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.avast.android.dialogs.fragment.ListDialogFragment;
import com.avast.android.dialogs.iface.IListDialogListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.github.clans.fab.FloatingActionMenu;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;
import com.knowlounge.firebase.analytics.LogEvent;
import com.zalleria.alo.R;
import com.zalleria.alo.common.Common;
import com.zalleria.alo.common.MultipleSubscription;
import com.zalleria.alo.manager.AndroidContext;
import com.zalleria.alo.model.PenDataSet;
import com.zalleria.alo.model.TargetChat;
import com.zalleria.alo.model.TargetChatCallee;
import com.zalleria.alo.model.TargetChatCaller;
import com.zalleria.alo.model.TargetChatInfoApiResponse;
import com.zalleria.alo.network.SirenApiCommand;
import com.zalleria.alo.network.TargetChatSpec;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.network.commad.TargetChatInfoApiCommand;
import com.zalleria.alo.rtc.ChatSession;
import com.zalleria.alo.rtc.RtcChatClient;
import com.zalleria.alo.rtc.RtcChatContext;
import com.zalleria.alo.rtc.RtcPeerChannel;
import com.zalleria.alo.rtc.RtcRoom;
import com.zalleria.alo.rtc.RtcSurfaceView;
import com.zalleria.alo.rtc.WebSocketChatSession;
import com.zalleria.alo.ui.AloStickerLayoutContainer;
import com.zalleria.alo.ui.SoftInputManager;
import com.zalleria.alo.ui.adapter.StickerGridAdapter;
import com.zalleria.alo.ui.adapter.StickerPagerAdapter;
import com.zalleria.alo.ui.emoticon.ImagePageControl;
import com.zalleria.alo.ui.event.PeerMessageEvent;
import com.zalleria.alo.ui.event.RxEventFactory;
import com.zalleria.alo.ui.view.ColorPickerView;
import com.zalleria.alo.ui.view.PainterLayout;
import com.zalleria.alo.ui.view.PenColorView;
import com.zalleria.alo.ui.view.PenSizeTransparentLayout;
import com.zalleria.alo.ui.view.PercentFrameLayout;
import com.zalleria.alo.ui.view.ToggleFabButton;
import com.zalleria.alo.util.AloApplicationPrefs;
import com.zalleria.alo.util.AppLog;
import com.zalleria.alo.util.EmoticonUtil;
import com.zalleria.alo.util.ImeUtil;
import com.zalleria.alo.util.Prefs;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.RendererCommon;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Acts as its own click listener for all decor, call-control and pen buttons. It is also the
 * soft-input host and sink for the chat box, the sticker key listener and a callback for the
 * sticker container activity.
 */
public class TargetChatFragment extends RtcChatFragment
    implements Prefs.OnPreferenceChangeListener, View.OnClickListener, SoftInputManager.InputHost,
    SoftInputManager.InputSink, StickerGridAdapter.StickerKeyClickListener,
    AloStickerLayoutContainer.ContainerCallback {
  public static final String TAG = TargetChatFragment.class.getSimpleName();
  /**
   * Request code given to the report list dialog and checked again in its listener, so selections
   * carrying another code are ignored.
   */
  public static final int POPUP_REQUEST_CODE_ALERT_SIREN = 101;

  /**
   * Build fragments through this factory so the arguments bundle is attached before creation;
   * onCreateView reads "role" and the caller or callee fields from it.
   */
  public static TargetChatFragment newInstance(Bundle arguments) {
    TargetChatFragment fragment = new TargetChatFragment();
    fragment.setArguments(arguments);

    return fragment;
  }

  /**
   * Implemented by a host that wants to know when the pre-call cover gives way to the live decor;
   * onAttach picks it up by instanceof.
   */
  public interface CoverViewStateObserver {
    void onCoverViewVisibilityChanged(boolean visible);
  }

  /**
   * Host-side handlers for the call buttons. onClick passes the tapped action along with the
   * parsed chat arguments and leaves the actual cancel, answer or reject work to the host.
   */
  public interface TargetChatEvent {
    void onActionStickerClick(View v);

    void onCancelChat(TargetChat chatArguments);
    void onAnswerChat(TargetChat chatArguments);
    void onRejectChat(TargetChat chatArguments);
  }

  /**
   * Each host callback is set in onAttach only if the context implements that interface, and stays
   * null otherwise.
   */
  private TargetChatEvent mChatEvent;
  private CoverViewStateObserver mCoverViewStateObserver;
  /**
   * Either a TargetChatCaller or a TargetChatCallee, chosen by the role argument; its displayname
   * feeds the status texts.
   */
  private TargetChat mChatArguments;

  /**
   * The live-chat overlay shown once the call is connected; showCoverView swaps it with the cover
   * view.
   */
  private View mDecorView;
  /**
   * Whichever of the caller or callee layouts the role selected in onCreateView.
   */
  private View mCoverView;
  private RtcChatContext mRtcChatContext;
  private ImageView mCallerProfileView;
  private ImageView mCalleeProfileView;
  private AppCompatTextView mDecorCoin;
  private AloStickerLayoutContainer mAloVideoContainer;

  private ToggleFabButton mMicOnOffActionButton;

  private FloatingActionMenu mFamCamera;
  private ViewGroup mPainterContainer;

  private PainterLayout mRemotePenLayout;
  private PainterLayout mLocalPenLayout;

  private TextView mPenSizeText;
  private TextView mPenOpacityText;
  private PenColorView mPenColorView;
  private ColorPickerView mColorPickerView;

  private PercentFrameLayout mLocalRenderLayout;
  private PercentFrameLayout mRemoteRenderLayout;

  private RtcSurfaceView mLocalRender;
  private RtcSurfaceView mRemoteRender;

  /**
   * Inflated once in setUpAnimator and retargeted on each cover swap, so their listeners are
   * cleared before each reuse.
   */
  private Animator mOpenLiveAnimator;
  private Animator mCloseLiveAnimator;

  /**
   * A separate copy of the open animation, used only to pop in the caller's cancel button.
   */
  private Animator mOpenCancelButtonAnimator;

  /**
   * Width over height of the local preview; the connected layout divides the preview width by this
   * to get its height.
   */
  private static final float VIDEO_ASPECT_RATIO = 0.75f; // 3:4
  /**
   * Positions and sizes in the percent units that PercentFrameLayout.setPosition takes, grouped
   * into the connected and connecting sets that updateVideoView uses.
   */
  private static final int REMOTE_X = 0;
  private static final int REMOTE_Y = 0;
  private static final int REMOTE_WIDTH = 100;
  private static final int REMOTE_HEIGHT = 100;
  private static final int LOCAL_X_CONNECTED = 0;
  private static final int LOCAL_Y_CONNECTED = 75;
  private static final int LOCAL_WIDTH_CONNECTED = 25;
  private static final int LOCAL_HEIGHT_CONNECTED = 25;
  private static final int LOCAL_CONNECTED_WIDTH = 28;
  private static final int REMOTE_X_CONNECTING = -1;
  private static final int REMOTE_Y_CONNECTING = -1;
  private static final int REMOTE_WIDTH_CONNECTING = 1;
  private static final int REMOTE_HEIGHT_CONNECTING = 1;
  private static final int LOCAL_X_CONNECTING = 0;
  private static final int LOCAL_Y_CONNECTING = 0;
  private static final int LOCAL_WIDTH_CONNECTING = 100;
  private static final int LOCAL_HEIGHT_CONNECTING = 100;

  /**
   * Mirrors the sticker container's visibility so that camera switches re-run updateVideoView with
   * the same offset.
   */
  private boolean mStickerLayoutVisible;

  /**
   * Starts true because the cover is what the layout shows first; showCoverView returns early when
   * asked for the state already recorded here.
   */
  private boolean mCoverViewShown = true;
  /**
   * True only while the user has the pen picker open; PaintSenderListener drops strokes while it
   * is false.
   */
  private boolean mPenEditMode;
  /**
   * Set in onRtcConnected and cleared in onRtcFinish. It selects the layout in updateVideoView and
   * decides whether onResume restarts video.
   */
  private boolean isRtcConnected;
  /**
   * Set from the role argument. A caller starts the chat itself, and a caller in a direct chat
   * gets no picture from setUpUser.
   */
  private boolean isCaller;

  /**
   * Points at the caller or callee info text depending on role, and is rewritten as the call
   * progresses.
   */
  private TextView mInfoText;
  /**
   * Set in onRtcStart and null until then; every outgoing chat, sticker and pen message goes
   * through it.
   */
  private WebSocketChatSession mCurrentSession;

  /**
   * Holds request subscriptions keyed by command class name. A new request of the same kind can
   * replace an old one this way, and onDestroy cancels them all.
   */
  private MultipleSubscription multipleSubscription = new MultipleSubscription();
  /**
   * Subscription to peer messages, live only between onRtcStart and onRtcFinish.
   */
  private Subscription mSubscription;

  /**
   * Re-runs the video layout after a camera flip, which also refreshes the local mirror flag from
   * the camera now in use. The guard skips this once disposeRtcView has released the renders.
   */
  private CameraVideoCapturer.CameraSwitchHandler mCameraSwitchCallback =
      new CameraVideoCapturer.CameraSwitchHandler() {
        @Override
        public void onCameraSwitchDone(boolean isFrontCamera) {
          if (mLocalRender == null || mRemoteRender == null) return;
          updateVideoView(mStickerLayoutVisible);
        }

        @Override
        public void onCameraSwitchError(java.lang.String errorDescription) {

        }
      };

  private FirebaseAnalytics mFirebaseAnalytics;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    // The host is only picked up by type; any interface the context lacks leaves its field null.
    if (context instanceof TargetChatEvent) mChatEvent = (TargetChatEvent) context;
    if (context instanceof RtcChatContext) mRtcChatContext = (RtcChatContext) context;
    if (context instanceof CoverViewStateObserver) {
      mCoverViewStateObserver = (CoverViewStateObserver) context;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

    // The coin text follows the star_coin preference through onPreferenceChanged; both
    // registrations here are undone in onDestroy.
    AloApplicationPrefs.getPrefs().registerOnPreferenceChangeListener(this);
    RtcChatClient.instance().addCameraSwitchHandler(mCameraSwitchCallback);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View targetChatFragmentView = inflater.inflate(R.layout.fragment_target_chat, container, false);

    mLocalRender = (RtcSurfaceView) targetChatFragmentView.findViewById(R.id.local_video_view);
    mRemoteRender = (RtcSurfaceView) targetChatFragmentView.findViewById(R.id.remote_video_view);
    mLocalRenderLayout = (PercentFrameLayout) targetChatFragmentView.findViewById(R.id.local_video_layout);
    mRemoteRenderLayout = (PercentFrameLayout) targetChatFragmentView.findViewById(R.id.remote_video_layout);

    // Both surfaces share the fragment's EGL context so RtcPeerChannel can render into them. The
    // local surface is ordered as a media overlay so it draws above the full-screen remote view.
    mLocalRender.init(getEglContext(), null);
    mRemoteRender.init(getEglContext(), null);
    mRemoteRender.setZoomEnabled(true);
    mLocalRender.setZOrderMediaOverlay(true);

    mDecorView = targetChatFragmentView.findViewById(R.id.live_chat_decor_container);
    mCallerProfileView = (ImageView) targetChatFragmentView.findViewById(R.id.profile_caller_image);
    mCalleeProfileView = (ImageView) targetChatFragmentView.findViewById(R.id.profile_callee_image);
    mDecorCoin = (AppCompatTextView) targetChatFragmentView.findViewById(R.id.decor_coin);
    mDecorCoin.setOnClickListener(this);
    mPainterContainer =
        (ViewGroup) targetChatFragmentView.findViewById(R.id.decor_paint_container);

    // Shows the stored coin count at once; later changes arrive through onPreferenceChanged.
    setCoin();

    final View callerLayout = targetChatFragmentView.findViewById(R.id.target_caller_layout);
    final View calleeLayout = targetChatFragmentView.findViewById(R.id.target_callee_layout);

    targetChatFragmentView.findViewById(R.id.decor_report_button).setOnClickListener(this);
    targetChatFragmentView.findViewById(R.id.decor_action_switch_camera).setOnClickListener(this);

    targetChatFragmentView.findViewById(R.id.decor_sticker_button).setOnClickListener(this);
    targetChatFragmentView.findViewById(R.id.decor_stop_button).setOnClickListener(this);
    targetChatFragmentView.findViewById(R.id.decor_pen_button).setOnClickListener(this);

    mMicOnOffActionButton =
        (ToggleFabButton) targetChatFragmentView.findViewById(R.id.decor_action_audio_onoff);
    mMicOnOffActionButton.setOnClickListener(this);

    // Each call-control tap is passed to the host, and the tapped group of buttons is then
    // disabled.
    mCallerCancelButton = targetChatFragmentView.findViewById(R.id.cancel_chat_button);
    mCallerCancelButton.setOnClickListener(this);

    mCalleeAnswerButton = targetChatFragmentView.findViewById(R.id.answer_chat_button);
    mCalleeAnswerButton.setOnClickListener(this);

    mCalleeRejectButton = targetChatFragmentView.findViewById(R.id.reject_chat_button);
    mCalleeRejectButton.setOnClickListener(this);

    Bundle arguments = getArguments();

    // The role decides which arguments class parses the bundle, which cover layout shows, which
    // info text is used and which profile view is filled. A role other than caller or callee
    // leaves mChatArguments and mInfoText unset.
    String role = arguments.getString("role");
    if (role.equals("caller")) {
      TargetChatCaller caller = TargetChatCaller.create(arguments);
      mChatArguments = caller;
      isCaller = true;
      callerLayout.setVisibility(View.VISIBLE);
      calleeLayout.setVisibility(View.GONE);

      mCoverView = callerLayout;

      // The caller sees the callee's display name followed by the calling string, joined by one
      // space.
      String infoText = String.format("%s %s", caller.displayname,
              getString(R.string.calling));
      mInfoText = (TextView) targetChatFragmentView.findViewById(R.id.caller_info_text);
      mInfoText.setText(infoText);

      setUpUser(caller.uid, caller.type, mCallerProfileView);

    } else if (role.equals("callee")) {
      TargetChatCallee callee = TargetChatCallee.create(arguments);
      mChatArguments = callee;
      isCaller = false;
      callerLayout.setVisibility(View.GONE);
      calleeLayout.setVisibility(View.VISIBLE);

      mCoverView = calleeLayout;

      // The callee shows the message carried in its arguments instead of a formatted name.
      String infoText = callee.getMessage();
      mInfoText = (TextView) targetChatFragmentView.findViewById(R.id.callee_info_text);
      mInfoText.setText(infoText);

      setUpUser(callee.uid, callee.type, mCalleeProfileView);
    }

    setUpFamCamera(targetChatFragmentView);

    // The animators must exist before showCoverView or showCancelButton can run, so they are built
    // ahead of the first showCoverView call.
    setUpAnimator();
    updateAudioCheckState();
    // Starts with the connecting layout because isRtcConnected is still false: the local preview
    // fills the screen and the remote view is shrunk.
    updateVideoView(false);

    showCoverView(true, false);

    // The host context is cast to ImeUtil.ImeStateHost here, so it must implement that interface.
    mInputManager = new SoftInputManager(getContext(), this, this, (ImeUtil.ImeStateHost) getContext(), null);

    // initEmoticon must come before enablePopUpView, which returns early while mStickerView is
    // null.
    initEmoticon();

    enablePopUpView();

    setTextChat(targetChatFragmentView);

    // Only the caller starts the chat, with a spec built from its arguments. Posting to a Handler
    // defers startChat to a later pass of the main loop, after onCreateView has returned the view.
    if(isCaller) {
      final TargetChatSpec spec = ((TargetChatCaller)mChatArguments).makeSpec();

      new Handler().post(new Runnable() {
        @Override
        public void run() {
          startChat(spec);
        }
      });
    }

    return targetChatFragmentView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    AppLog.i("[ALO]", "WebRtcLifeCycle: TargetChatFragment.onActivityCreated()");
    FragmentActivity activity = getActivity();

    // The container reports sticker layout visibility changes through
    // onStickerLayoutVisibleChanged; the callback is removed in onDestroy.
    if(activity instanceof AloStickerLayoutContainer) {
      mAloVideoContainer = (AloStickerLayoutContainer)activity;
      mAloVideoContainer.addContainerCallback(this);
    }
  }

  @Override public void onResume() {
    super.onResume();
    AppLog.i("[ALO]", "WebRtcLifeCycle: TargetChatFragment.onResume()");
    // Video resumes here only for an established call; before that point, onSessionConnected
    // starts it.
    if(isRtcConnected) {
      startVideo();
    }
  }

  @Override public void onPause() {
    super.onPause();
    AppLog.i("[ALO]", "WebRtcLifeCycle: TargetChatFragment.onPause()");
    AppLog.i("[ALO]", "WebRtcLifeCycle: TargetChatFragment RtcChatClient stop video");
    // Video is stopped on every pause, whether the call is connected or not.
    stopVideo();
  }

  @Override
  public void onDestroy() {
    AppLog.i("[ALO]", "WebRtcLifeCycle: TargetChatFragment.onDestroy()");
    // Renders are released first, which nulls them so the camera switch callback stops touching
    // them.
    disposeRtcView();
    AloApplicationPrefs.getPrefs().unregisterOnPreferenceChangeListener(this);
    RtcChatClient.instance().removeCameraSwitchHandler(mCameraSwitchCallback);

    // Cancels any requests still pending.
    multipleSubscription.unsubscribe();

    super.onDestroy();

    // The sticker popup is dismissed and dropped so it does not outlive the fragment.
    if (mPopupWindow != null && mPopupWindow.isShowing()) {
      mPopupWindow.dismiss();
    }
    mPopupWindow = null;

    // Stops the Glide loads bound to this fragment; the manager exists only after setUpUser has
    // run.
    if(mProfileRequestManager != null) mProfileRequestManager.onDestroy();
    if(mAloVideoContainer != null) mAloVideoContainer.removeContainerCallback(this);
  }

  @Override
  public void onTargetChatSuccess(final ChatSession session, JSONObject data) {
    // The caller's cancel button pops in with an animation once the server accepts the chat.
    showCancelButton(true, true);
    try {
      WebSocketChatSession webSocketChatSession = (WebSocketChatSession) session;
      // Only a direct chat carries a code. With a non-empty cid, the callee's info is fetched for
      // the caller's cover and the code is stored in the url_latest_code preference. A missing key
      // throws JSONException, which is only printed, and the cancel button is already showing by
      // then.
      String cid = data.getString("cid");
      String type = data.getString("type");
      if (type.equals("direct")) {
        String code = data.getString("code");
        if (!TextUtils.isEmpty(cid)) {
          tryToGetProfileImageFromChatInfo(cid, mCallerProfileView, mInfoText);
          AloApplicationPrefs.getPrefs().putString("url_latest_code", code);
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onSessionConnected(ChatSession session) {
    // Switches the status to the connecting text and starts video, the first point at which video
    // runs for this call.
    String infoText = String.format("%s %s", mChatArguments.displayname,
            getString(R.string.discover_connecting));

    mInfoText.setText(infoText);

    AppLog.i("[ALO]", "WebRtcLifeCycle: TargetChatFragment RtcChatClient start video");
    startVideo();
  }

  @Override
  public void onRtcStart(ChatSession session) {
    // The cast assumes the websocket implementation; later chat, sticker and pen sends use this
    // reference.
    mCurrentSession = (WebSocketChatSession) session;

    // Attach painter layout
    addPainterLayout();

    // Peer events are routed by type: chat carries text and a sticker key, and pen carries a
    // command and a JSON payload. Other types are ignored.
    mSubscription = RxEventFactory.get().subscribe(PeerMessageEvent.class, new Action1<PeerMessageEvent>() {
      @Override
      public void call(PeerMessageEvent event) {
        String type = event.getType();
        if (type.equals("chat")) {
          updateChatMessage(event.getChat(), event.getSticker());
        } else if (type.equals("pen")) {
          updatePenMessage(event.getPenCommand(), event.getPenObject());
        }
      }
    });

    // Records the start of a target call in analytics.
    LogEvent.logTargetCall(mFirebaseAnalytics);
  }

  @Override
  public void onAssertChat(ChatSession session) {
  }

  @Override
  public void onRtcConnected(ChatSession session) {
    // The flag must be set before updateVideoView so that it picks the connected
    // picture-in-picture layout; the cover is then swapped without animation.
    isRtcConnected = true;
    updateVideoView(false);
    showCoverView(false, false);
  }

  @Override
  public void onRtcFinish(ChatSession session) {
    // Clearing the flag first makes updateVideoView return to the connecting layout. Unsubscribing
    // keeps peer events away from the painter views that removePainterLayout is about to null.
    isRtcConnected = false;

    if(mSubscription != null) {
      mSubscription.unsubscribe();
      mSubscription = null;
    }

    updateVideoView(false);

    // Detach painter layout
    removePainterLayout();
  }

  @Override
  public RtcChatContext getRtcContext() {
    return mRtcChatContext;
  }

  @Override
  public void bindChat(RtcChatContext rtcContext, ChatSession session) {
    // Hands both render surfaces to a new peer channel for this session; the fragment keeps no
    // reference to the channel.
    RtcPeerChannel.create(rtcContext, session, getEglContext(), mLocalRender, mRemoteRender);
  }

  @Override
  public void disposeRtcView() {
    // Each render is released once and then nulled, so a second call does nothing and later code
    // can test for null.
    if(mLocalRender != null) {
      mLocalRender.release();
      mLocalRender = null;
    }

    if(mRemoteRender != null) {
      mRemoteRender.release();
      mRemoteRender = null;
    }
  }

  @Override
  public void onPreferenceChanged(SharedPreferences preferences, String key) {
    // Any preference change refreshes the coin label, whatever the key.
    setCoin();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.decor_action_switch_camera: {
        RtcChatClient.instance().switchCamera();
        break;
      }
      // Toggles against the current state; the enableAudio override also updates the mic button.
      case R.id.decor_action_audio_onoff: {
        enableAudio(!isAudioEnabled());
        break;
      }
      case R.id.decor_coin:
      case R.id.wait_coin: {
        // Opens the star store over the chat with slide animations; addToBackStack lets the back
        // key return to the chat.
        StarStoreFragment fragment = StarStoreFragment.newInstance();
        FragmentManager fm = getFragmentManager();
        fm.beginTransaction()
              .setCustomAnimations(
                  R.anim.profile_slide_in_down,
                  R.anim.profile_slide_out_up,
                  R.anim.profile_slide_in_down,
                  R.anim.profile_slide_out_up)
              .replace(R.id.target_fragment_container, fragment).addToBackStack(null).commit();
        break;
      }

      case R.id.decor_report_button: {
        // Reports the remote user of the current room, and does nothing before onRtcStart or when
        // there is no room.
        if(mCurrentSession != null) {
          RtcRoom room = (RtcRoom)mCurrentSession.getRoom();
          if(room != null) {
            alertSiren(room.mUid);
          }
        }

        break;
      }

      case R.id.decor_stop_button:
      case R.id.wait_stop_button: {
        finishChat();
        break;
      }

      case R.id.decor_sticker_button: {
        mChatEvent.onActionStickerClick(v);
        break;
      }

      // After the action is passed on, the buttons are disabled so repeated taps do not send the
      // same decision twice.
      case R.id.cancel_chat_button: {
        mChatEvent.onCancelChat(mChatArguments);
        setCallerButtonEnabled(false);
        break;
      }

      case R.id.answer_chat_button: {
        mChatEvent.onAnswerChat(mChatArguments);
        setCalleeButtonEnabled(false);
        break;
      }

      case R.id.reject_chat_button: {
        mChatEvent.onRejectChat(mChatArguments);
        setCalleeButtonEnabled(false);
        break;
      }

      // Each pen control also sends a pen message with a numeric action and no data. Undo removes
      // the last local stroke before the message goes out.
      case R.id.decor_pen_button:
        showPenLayout();
        sendPenMessage(1, null);
	      break;

      case R.id.picker_undo_button:
	      mLocalPenLayout.undo();
        sendPenMessage(2, null);
	      break;

      case R.id.picker_close_button:
	      hidePenLayout();
        sendPenMessage(1, null);
	      break;

      case R.id.picker_setting_button:
	      showPenSettingLayout();
	      break;

      default:
        break;
    }
  }

  @Override
  public void dismissActionMode() {
  }

  @Override
  public void invalidateActionBar() {

  }

  @Override
  public View getSinkEditText() {
    return mSayEditText;
  }

  @Override
  public void onStartNonSoftImeInput() {

  }

  /**
   * The resource id is kept on the preview layout's tag and the sticker key string on the preview
   * image's tag; the send button reads both back. A null key leaves the earlier tag in place.
   */
  @Override
  public void stickerKeyClickedIndex(int i) {
    mSayPreviewMsgLayout.setVisibility(View.VISIBLE);
    mSayPreviewMsgLayout.setTag(i);
    mSayPreviewStickerImageView.setBackgroundResource(i);
    String tagString = EmoticonUtil.getStickerKey(i);
    if (tagString != null) mSayPreviewStickerImageView.setTag(tagString);
  }

  @Override
  public void onStickerLayoutVisibleChanged(boolean show) {
    // Keeps the latest state so later layout passes, including those after camera switches, use
    // the same offset.
    mStickerLayoutVisible = show;
    updateVideoView(mStickerLayoutVisible);
  }

  private int getKeyboardHeight() {
    // Assumes the host is a SoftInputBaseActivity and returns the keyboard height that activity
    // reports.
    SoftInputBaseActivity activity = (SoftInputBaseActivity) getContext();
    return activity.getKeyboardHeight();
  }

  /**
   * Chat and sticker views wired in setTextChat and initEmoticon; the popup holds the sticker
   * pager and is sized to the keyboard.
   */
  private View mStickerView;
  private EditText mSayEditText;
  private LinearLayout mSayEmoticonLayout;
  private PopupWindow mPopupWindow;
  private LinearLayout mSayLayout;
  private RelativeLayout mSayMsgLayout;
  private RelativeLayout mSayPreviewMsgLayout;
  private TextView mSayTextView;
  private ImageView mSayStickerImageView;
  private ImageView mSayPreviewStickerImageView;
  private SoftInputManager mInputManager;
  /**
   * Call-control buttons from onCreateView, changed through setCallerButtonEnabled,
   * setCalleeButtonEnabled and showCancelButton.
   */
  private View mCallerCancelButton;
  private View mCalleeAnswerButton;
  private View mCalleeRejectButton;

  private void enablePopUpView() {
    // Does nothing until initEmoticon has inflated the sticker view.
    if (mStickerView == null) return;

    // Sticker ids are taken as consecutive values from STICKER_START, one per emoticon, so index i
    // maps to STICKER_START + i.
    ArrayList<Integer> stickerList = new ArrayList<>();
    for (short i = 0; i < EmoticonUtil.NO_OF_EMOTICONS; i++) {
      stickerList.add(EmoticonUtil.STICKER_START + i);
    }

    ViewPager pager = (ViewPager) mStickerView.findViewById(R.id.sticker_pager);
    if(pager == null) return;
    pager.setAdapter(new StickerPagerAdapter((Activity)getContext(), stickerList, this));

    // The popup is built only once: full width, keyboard height and not focusable. The emoticon
    // button resets its height each time it is shown.
    if (mPopupWindow == null) {
      mPopupWindow = new PopupWindow(mStickerView, ViewGroup.LayoutParams.MATCH_PARENT,
          getKeyboardHeight(), false);
    }

    if(mPopupWindow == null) return;
    // Closing the popup also hides the footer spacer that kept room for it.
    mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
      @Override
      public void onDismiss() {
        mSayEmoticonLayout.setVisibility(View.GONE);
      }
    });
  }

  private void initEmoticon() {
    // Inflated without a parent because the view becomes the popup's content rather than part of
    // the fragment layout.
    mStickerView = (
        (AppCompatActivity) getContext()).getLayoutInflater().inflate(R.layout.content_ecomticon_popup, null);

    final ImagePageControl emoticonPageControl = new ImagePageControl(getContext());
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    params.addRule(RelativeLayout.CENTER_VERTICAL);
    emoticonPageControl.setLayoutParams(params);
    ((LinearLayout) mStickerView.findViewById(R.id.emoticon_page_control)).addView(emoticonPageControl);

    ViewPager viewPager = (ViewPager) mStickerView.findViewById(R.id.sticker_pager);
    // Keeps three pages on each side of the current one, so swiping nearby does not rebuild
    // sticker grids.
    viewPager.setOffscreenPageLimit(3);
    viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

      }

      @Override
      public void onPageSelected(int position) {
        emoticonPageControl.setPageIndex(position);
      }

      @Override
      public void onPageScrollStateChanged(int state) {

      }
    });

    // Page count is the emoticon count divided by EMOTICONS_PER_PAGE, rounded up. 20 emoticons
    // leave 20 % 8 = 4, giving 20 / 8 + 1 = 3 pages, while 16 leave 0 and give exactly 2.
    final int EMOTICONS_PER_PAGE = 8;

    int pageSize = 0;
    pageSize = EmoticonUtil.NO_OF_EMOTICONS % EMOTICONS_PER_PAGE;
    if (pageSize > 0) {
      pageSize = EmoticonUtil.NO_OF_EMOTICONS / EMOTICONS_PER_PAGE + 1;
    } else if (pageSize == 0) {
      pageSize = EmoticonUtil.NO_OF_EMOTICONS / EMOTICONS_PER_PAGE;
    } else {
      pageSize = 0;
    }

    emoticonPageControl.setPageSize(pageSize);
    emoticonPageControl.setPageIndex(0);
  }

  private void setTextChat(View v) {
    mSayLayout = (LinearLayout) v.findViewById(R.id.say_parant_layout);
    mSayMsgLayout = (RelativeLayout) v.findViewById(R.id.say_msg_layout);
    mSayEmoticonLayout = (LinearLayout) v.findViewById(R.id.footer_for_emoticons);
    mSayTextView = (TextView) v.findViewById(R.id.say_text);
    mSayStickerImageView = (ImageView) v.findViewById(R.id.say_sticker_imageview);
    // Tapping the chat bar hides it and closes whichever of the keyboard or the sticker popup is
    // open.
    mSayLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        v.setVisibility(View.GONE);
        if(mInputManager.getImeInput().isShowing()) mInputManager.showHideImeKeyboard(false, false);
        if(mPopupWindow.isShowing()) mPopupWindow.dismiss();
      }
    });
    mSayPreviewMsgLayout = (RelativeLayout) v.findViewById(R.id.say_preview_msg_layout);
    mSayPreviewMsgLayout.setOnClickListener(this);
    mSayPreviewStickerImageView = (ImageView) v.findViewById(R.id.say_preview_sticker_imageview);
    mSayPreviewStickerImageView.setOnClickListener(this);
    Button closeButton = (Button) v.findViewById(R.id.say_preview_sticker_closebtn);
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mSayPreviewMsgLayout.setVisibility(View.GONE);
      }
    });
    Button closeButton2 = (Button) v.findViewById(R.id.say_sticker_closebtn);
    closeButton2.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mSayMsgLayout.setVisibility(View.GONE);
      }
    });
    mSayEditText = (EditText) v.findViewById(R.id.send_edit_msg);
    mSayEditText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mPopupWindow.isShowing()) {
          mPopupWindow.dismiss();
        }
      }
    });
    // Caps the box at three lines. An edit that wraps to a fourth line is undone by restoring the
    // text captured before it, and the cursor moves to the end.
    mSayEditText.addTextChangedListener(new TextWatcher() {
      String previousString = "";

      @Override
      public void beforeTextChanged(CharSequence seq, int start, int count, int after) {
        previousString = seq.toString();
      }

      @Override
      public void onTextChanged(CharSequence seq, int start, int count, int after) {

      }

      @Override
      public void afterTextChanged(Editable editable) {
        if (mSayEditText.getLineCount() > 3) {
          mSayEditText.setText(previousString);
          mSayEditText.setSelection(mSayEditText.length());
        }
      }
    });
    // Gaining focus closes the sticker popup so that the keyboard and the popup are not both up.
    mSayEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override public void onFocusChange(View view, boolean b) {
        if(b && mPopupWindow.isShowing()) {
          mPopupWindow.dismiss();
        }
      }
    });
    Button emoticonButton = (Button) v.findViewById(R.id.emoticons_button);
    emoticonButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The keyboard is hidden first, and the popup then takes its place at the same height.
        mInputManager.showHideImeKeyboard(false, false);

        int keyboardHeight = getKeyboardHeight();

        // if height is invalid, set default value.
        if (keyboardHeight == getStatusBarHeight()) {
          keyboardHeight = (int) getContext().getResources().getDimension(
              R.dimen.keyboard_height);
        }

        // The footer is sized to the keyboard height so the chat bar can sit above the popup; it
        // stays hidden until the branch below shows it.
        if (mSayEmoticonLayout != null) {
          LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, keyboardHeight);
          mSayEmoticonLayout.setLayoutParams(params);
          mSayEmoticonLayout.setVisibility(View.GONE);
        }

        if(mPopupWindow == null) return;

        // Tapping toggles: an open popup closes, otherwise the popup opens at the bottom over the
        // chat bar. The footer is shown only when the keyboard is down, because otherwise the
        // keyboard already reserves that space.
        if (!mPopupWindow.isShowing()) {
          if (mInputManager.getImeInput().isShowing()) {
            mPopupWindow.setHeight(keyboardHeight);
            mSayEmoticonLayout.setVisibility(View.GONE);
          } else {
            mSayEmoticonLayout.setVisibility(View.VISIBLE);
            mPopupWindow.setHeight(keyboardHeight);
          }

          mPopupWindow.showAtLocation(mSayLayout, Gravity.BOTTOM, 0, 0);
        } else {
          mPopupWindow.dismiss();
        }
      }
    });

    TextView sayButton = (TextView) v.findViewById(R.id.say_send_btn);
    sayButton.setTransformationMethod(null);
    sayButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Trimmed non-empty text is sent, together with the previewed sticker when that preview is
        // on screen. With no text, a visible sticker preview is sent alone, and otherwise nothing
        // is sent. A sticker is sent only if its resource id lies between STICKER_START and
        // STICKER_END.
        String msg = null;
        if (mSayEditText.getText() == null) {
          if (mSayPreviewMsgLayout != null && mSayPreviewStickerImageView != null) {
            if (mSayPreviewMsgLayout.isShown()) {
              mSayTextView.setText("");
              mSayMsgLayout.setVisibility(View.VISIBLE);
              mSayPreviewMsgLayout.setVisibility(View.GONE);

              String stickerTag =
                  (String) mSayPreviewStickerImageView.getTag();
              mSayEditText.setText("");

              int sticker = (int) mSayPreviewMsgLayout.getTag();

              if (sticker >= EmoticonUtil.STICKER_START && sticker <= EmoticonUtil.STICKER_END) {
                mSayStickerImageView.setBackgroundResource(sticker);
                mSayStickerImageView.setVisibility(View.VISIBLE);
                mSayTextView.setVisibility(View.GONE);
                mSayPreviewStickerImageView.setTag(null);

                mCurrentSession.sendPeerChatMessage("", stickerTag, mCurrentSession.getCallId());
              }
            }
          }
          return;
        }

        // Text is trimmed and the box cleared at once, so a whitespace-only entry becomes empty
        // and falls into the sticker-only branch.
        if (mSayEditText.getText().toString().length() > 0) {
          msg = mSayEditText.getText().toString();
          msg = msg.trim();
          mSayEditText.setText("");
        }
        if (msg == null || msg.length() == 0) {
          if (mSayPreviewMsgLayout != null && mSayPreviewMsgLayout.isShown()) {
            mSayTextView.setText("");
            mSayMsgLayout.setVisibility(View.VISIBLE);
            mSayPreviewMsgLayout.setVisibility(View.GONE);

            String stickerTag =
                (String) mSayPreviewStickerImageView.getTag();
            mSayEditText.setText("");

            int sticker = (int) mSayPreviewMsgLayout.getTag();

            if (sticker >= EmoticonUtil.STICKER_START && sticker <= EmoticonUtil.STICKER_END) {
              mSayStickerImageView.setBackgroundResource(sticker);
              mSayStickerImageView.setVisibility(View.VISIBLE);
              mSayTextView.setVisibility(View.GONE);
              mSayPreviewStickerImageView.setTag(null);

              mCurrentSession.sendPeerChatMessage("", stickerTag, mCurrentSession.getCallId());
            }
          }

          return;
        }
        // With text present, the local bubble shows it; a visible preview adds its sticker, and
        // the combined message is sent with the call id.
        if (msg.length() > 0) {
          mSayTextView.setText(msg);
          mSayTextView.setVisibility(View.VISIBLE);
          if (mSayPreviewMsgLayout != null) {
            if (mSayPreviewMsgLayout.isShown()) {
              mSayMsgLayout.setVisibility(View.VISIBLE);
              mSayPreviewMsgLayout.setVisibility(View.GONE);

              String stickerTag =
                  (String) mSayPreviewStickerImageView.getTag();
              mSayEditText.setText("");


              int sticker = (int) mSayPreviewMsgLayout.getTag();

              if (sticker >= EmoticonUtil.STICKER_START && sticker <= EmoticonUtil.STICKER_END) {
                mSayStickerImageView.setBackgroundResource(sticker);
                mSayStickerImageView.setVisibility(View.VISIBLE);
                mSayPreviewStickerImageView.setTag(null);
                mCurrentSession.sendPeerChatMessage(msg, stickerTag, mCurrentSession.getCallId());
              }
              return;
            } else {
              // Text without a preview hides the sticker image and sends an empty sticker key.
              mSayStickerImageView.setVisibility(View.GONE);
              mSayMsgLayout.setVisibility(View.VISIBLE);
              mCurrentSession.sendPeerChatMessage(msg, "", mCurrentSession.getCallId());

            }
          }
          mSayEditText.setText("");
        }
      }
    });

    // Reopens the chat bar with both the sticker preview and the last message bubble hidden.
    ImageButton chatButton = (ImageButton) v.findViewById(R.id.decor_chat_button);
    chatButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mSayPreviewMsgLayout != null) mSayPreviewMsgLayout.setVisibility(View.GONE);
        if (mSayMsgLayout != null) mSayMsgLayout.setVisibility(View.GONE);
        if (mSayLayout != null) mSayLayout.setVisibility(View.VISIBLE);
      }
    });
  }

  /**
   * Shows a received message. The sticker key is resolved to a resource id, and a key resolving to
   * zero or less hides the image; empty text hides the text view.
   */
  private void updateChatMessage(String chat, String sticker) {
    mSayLayout.setVisibility(View.VISIBLE);
    mSayMsgLayout.setVisibility(View.VISIBLE);
    if (!TextUtils.isEmpty(sticker)) {
      int stickerId = EmoticonUtil.getSticker(sticker);
      if (stickerId > 0) {
        mSayStickerImageView.setBackgroundResource(stickerId);
        mSayStickerImageView.setVisibility(View.VISIBLE);
      } else {
        mSayStickerImageView.setVisibility(View.GONE);
      }
    } else {
      mSayStickerImageView.setVisibility(View.GONE);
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
   * Replays a peer stroke on the remote painter. drawstart carries colour, alpha, diameter in dp,
   * the sender's board size and the first point, drawmiddle a batch of points and drawend the last
   * point. Unknown commands are ignored, and malformed JSON is logged.
   */
  private void updatePenMessage(String command, JSONObject penData) {
    try {
      if (command.equals("drawstart")) {
        JSONObject colorObject = penData.getJSONObject("color");
        int alpha = colorObject.getInt("a");
        int color = Color.rgb(
            colorObject.getInt("r"),
            colorObject.getInt("g"),
            colorObject.getInt("b")
        );
        int dp = penData.getInt("diameter");
        JSONObject boardObject = penData.getJSONObject("board");
        int width = boardObject.getInt("width");
        int height = boardObject.getInt("height");
        JSONArray lineArray = penData.getJSONArray("line");
        JSONObject pointObject = lineArray.getJSONObject(0);
        int x = pointObject.getInt("x");
        int y = pointObject.getInt("y");

        // Points arrive in the sender's board coordinates, so they are scaled by this view's size
        // over the board size. A 720 by 1280 board shown on a 1080 by 1920 layout scales both axes
        // by 1.5.
        mRemotePenLayout.setColor(color);
        mRemotePenLayout.setPaintAlpha(alpha);
        mRemotePenLayout.setStrokeWidth(Common.dp2px(dp));
        mRemotePenLayout.setPaintScaleX((float)mRemotePenLayout.getWidth() / (float)width);
        mRemotePenLayout.setPaintScaleY((float)mRemotePenLayout.getHeight() / (float)height);
        mRemotePenLayout.setUpPainterSize(width, height);
        mRemotePenLayout.startDraw(x, y);
      } else if (command.equals("drawmiddle")) {
        JSONArray lineArray = penData.getJSONArray("line");
        // Every point in the batch is drawn before a single invalidate is issued for the whole
        // message.
        for(int i=0; i<lineArray.length(); ++i) {
          JSONObject pointObject = lineArray.getJSONObject(i);
          int x = pointObject.getInt("x");
          int y = pointObject.getInt("y");
          mRemotePenLayout.drawing(x, y, false);
        }

        mRemotePenLayout.invalidate();
      } else if (command.equals("drawend")) {
        JSONArray lineArray = penData.getJSONArray("line");
        JSONObject pointObject = lineArray.getJSONObject(0);
        int x = pointObject.getInt("x");
        int y = pointObject.getInt("y");
        mRemotePenLayout.finishDraw(x, y);
      } else if (command.equals("clear")) {
        mRemotePenLayout.eraseAll();
      } else if (command.equals("undo")) {
        mRemotePenLayout.undo();
      }
    } catch (JSONException je) {
      AppLog.e("[ALO]", "LiveChatPagerChild exceptions while parsing pen json object.", je);
    }
  }

  private RequestManager mProfileRequestManager;

  private void setUpUser(final String uid, String type, final ImageView profileImageView) {
    // Created here and reused by tryToGetProfileImageFromChatInfo and onDestroy.
    mProfileRequestManager = Glide.with(this);

    // A caller in a direct chat gets no picture here; the callee's picture comes later from the
    // chat info request.
    if(isCaller && type.equals("direct")) {

    } else {
      // The default avatar is rounded the same way as loaded pictures and is used while loading
      // and on failure.
      Bitmap virtualProfileIcon =
              ((BitmapDrawable) getResources().getDrawable(R.drawable.img_noprofile_man2)).getBitmap();
      RoundedBitmapDrawable drawable =
              RoundedBitmapDrawableFactory.create(getResources(), virtualProfileIcon);
      // A corner radius of half the longer side makes a square bitmap a circle; a 200 by 200 image
      // gets a radius of 100.
      drawable.setCornerRadius(
              Math.max(virtualProfileIcon.getWidth(), virtualProfileIcon.getHeight()) / 2.0f);
      drawable.setAntiAlias(true);

      String profileURL =
              String.format("https://profiles.example/profile/%s/%s", uid,
                      "main.jpg");
      // Both Glide caches are skipped, so the picture is fetched again each time rather than read
      // from cache.
      mProfileRequestManager.load(profileURL)
              .error(drawable)
              .placeholder(drawable)
              .skipMemoryCache(true)
              .diskCacheStrategy(DiskCacheStrategy.NONE)
              .error(R.drawable.img_noprofile_man2)
              .placeholder(R.drawable.img_noprofile_man2)
              .into(new SimpleTarget<GlideDrawable>() {
                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                  super.onLoadFailed(e, errorDrawable);
                  profileImageView.setImageDrawable(errorDrawable);
                }

                @Override
                public void onLoadStarted(Drawable placeholder) {
                  super.onLoadStarted(placeholder);
                  profileImageView.setImageDrawable(placeholder);
                }

                @Override
                public void onResourceReady(GlideDrawable resource,
                                            GlideAnimation<? super GlideDrawable> glideAnimation) {
                  // Assumes Glide decoded a bitmap drawable; the bitmap is wrapped in a rounded
                  // drawable like the default avatar.
                  Bitmap sourceImage = ((GlideBitmapDrawable) resource).getBitmap();

                  RoundedBitmapDrawable resourceDrawable =
                          RoundedBitmapDrawableFactory.create(getResources(), sourceImage);
                  resourceDrawable.setCornerRadius(
                          Math.max(sourceImage.getWidth(), sourceImage.getHeight()) / 2.0f);
                  resourceDrawable.setAntiAlias(true);
                  profileImageView.setImageDrawable(resourceDrawable);
                }
              });
    }
  }

  private void tryToGetProfileImageFromChatInfo(String cid, final ImageView callerProfileView, final TextView infoText) {
    // Requires a stored login credential and throws IllegalArgumentException before any request is
    // made if there is none.
    String loginCredential =
            AloApplicationPrefs.getPrefs().getString("app_login_credential", "");

    if (TextUtils.isEmpty(loginCredential)) {
      throw new IllegalArgumentException("Login credential should be loaded before you start random chat.");
    }

    new TargetChatInfoApiCommand().cid(cid).credential(loginCredential)
            .event(new RestApiCommand.ApiCallEvent<TargetChatInfoApiResponse>() {
              @Override
              public void onApiCall(RestApiCommand<? extends TargetChatInfoApiResponse> command,
                                    Observable<TargetChatInfoApiResponse> observable) {
                // The subscription is stored under the command's class name so onDestroy can
                // cancel it. Results are observed on the main thread because they update views.
                multipleSubscription.add(command.getClass().getCanonicalName(),
                    observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<TargetChatInfoApiResponse>() {
                          @Override
                          public void onCompleted() {

                          }

                          @Override
                          public void onError(Throwable e) {

                          }

                          @Override
                          public void onNext(TargetChatInfoApiResponse targetChatInfoApiResponse) {
                            // The reply names the callee: the display name replaces the caller's
                            // status text, and the uid selects the picture to load.
                            String uid = targetChatInfoApiResponse.getCallInfo().getCallee()
                                    .getUid();
                            String calleeInfo = String.format("%s %s", targetChatInfoApiResponse.getCallInfo().getCallee().getDisplayName(), getString(R.string.calling));
                            infoText.setText(calleeInfo);

                            mProfileRequestManager.load(
                                    String.format("https://profiles.example/profile/%s/%s", uid,
                                                  "main.jpg"))
                                    .skipMemoryCache(true)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .into(new SimpleTarget<GlideDrawable>() {
                                      @Override
                                      public void onResourceReady(GlideDrawable resource,
                                                                  GlideAnimation<? super GlideDrawable> glideAnimation) {
                                        // The picture is dropped if the live decor has already
                                        // replaced the cover.
                                        if(!mCoverViewShown) return;

                                        Bitmap sourceImage = ((GlideBitmapDrawable) resource).getBitmap();
                                        RoundedBitmapDrawable resourceDrawable =
                                                RoundedBitmapDrawableFactory
                                                        .create(getResources(), sourceImage);
                                        resourceDrawable.setCornerRadius(
                                                Math.max(sourceImage.getWidth(), sourceImage.getHeight())
                                                        / 2.0f);
                                        resourceDrawable.setAntiAlias(true);
                                        callerProfileView.setImageDrawable(resourceDrawable);
                                      }
                                    });
                          }
                        }));
              }
            }).execute();
  }

  /**
   * While connected, the remote view fills the screen and the local one is a corner preview
   * LOCAL_CONNECTED_WIDTH percent wide. Its height comes from the 3:4 ratio, it is inset by the
   * filter space from the left and bottom, and it rises above the bottom bar when the sticker
   * container is open. Otherwise the local preview fills the screen.
   */
  public void updateVideoView(boolean fromVideoContainer) {
    if(isRtcConnected) {
      final float filterSpace = getResources().getDimensionPixelSize(
          R.dimen.video_filter_space);

      final int surfaceWidth = getSurfaceViewWidth();
      final float surfaceHeight = getSurfaceViewHeight();

      // Converts the pixel inset into a percent of each side, since setPosition takes percents.
      final float surfaceWidthSpace = filterSpace / surfaceWidth * 100;
      final float surfaceHeightSpace = filterSpace / surfaceHeight * 100;
      final float bottomHeight = AloVideoFragment.getTotalHeight(getContext());
      final float videoViewOffsetY = (float)bottomHeight / surfaceHeight * 100f;
      // Example with width 1080, height 1800 and a 30 px inset: x is (int) 2.78 = 2. The preview
      // is 1080 * 28 / 100 = 302.4 px wide and 302.4 / 0.75 = 403.2 px tall, which is 22 percent
      // of 1800. So y = 100 - 22 - (int) 1.67 = 77.
      final int videoViewHeight = (int) (surfaceWidth * LOCAL_CONNECTED_WIDTH / 100f / VIDEO_ASPECT_RATIO / surfaceHeight * 100f);

      int localX = (int) surfaceWidthSpace;
      int localY = 100
          - videoViewHeight
          - (int) surfaceHeightSpace;
      // When the sticker container is showing, the preview moves up by the bottom bar's height
      // expressed as a percent.
      if (fromVideoContainer) {
        localY = (int) (localY - videoViewOffsetY);
      }
      mLocalRenderLayout.setPosition(localX, localY, LOCAL_CONNECTED_WIDTH,
          videoViewHeight);
      mLocalRender.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);

      mRemoteRenderLayout.setPosition(REMOTE_X, REMOTE_Y, REMOTE_WIDTH, REMOTE_HEIGHT);
      mRemoteRender.setScalingType(getScalingType());
      mRemoteRender.setMirror(false);
    } else {
      mLocalRenderLayout.setPosition(LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING, LOCAL_WIDTH_CONNECTING,
              LOCAL_HEIGHT_CONNECTING);
      mLocalRender.setScalingType(getScalingType());
      mRemoteRenderLayout.setPosition(REMOTE_X_CONNECTING, REMOTE_Y_CONNECTING,
              REMOTE_WIDTH_CONNECTING, REMOTE_HEIGHT_CONNECTING);
      mRemoteRender.setScalingType(getScalingType());
      mRemoteRender.setMirror(false);
    }

    // The local preview is mirrored only for the front camera; the camera switch callback re-runs
    // this method to follow a change.
    mLocalRender.setMirror(RtcChatClient.instance().isFrontCamera());
    mLocalRender.requestLayout();
    mRemoteRender.requestLayout();
  }

  private void setUpFamCamera(View view) {
    mFamCamera =
        (FloatingActionMenu) view.findViewById(R.id.decor_camera_actions);
	  // When the camera menu toggles, its icon shrinks to 20 percent in 50 ms and then grows back
	  // in 150 ms with overshoot.
	  AnimatorSet toggleAni = new AnimatorSet();
	  ObjectAnimator scaleOutX =
			  ObjectAnimator.ofFloat(mFamCamera.getMenuIconView(), "scaleX", 1.0f, 0.2f);
	  ObjectAnimator scaleOutY =
			  ObjectAnimator.ofFloat(mFamCamera.getMenuIconView(), "scaleY", 1.0f, 0.2f);

	  ObjectAnimator scaleInX =
			  ObjectAnimator.ofFloat(mFamCamera.getMenuIconView(), "scaleX", 0.2f, 1.0f);
	  ObjectAnimator scaleInY =
			  ObjectAnimator.ofFloat(mFamCamera.getMenuIconView(), "scaleY", 0.2f, 1.0f);

	  scaleOutX.setDuration(50);
	  scaleOutY.setDuration(50);

	  scaleInX.setDuration(150);
	  scaleInY.setDuration(150);

	  toggleAni.play(scaleOutX).with(scaleOutY);
	  toggleAni.play(scaleInX).with(scaleInY).after(scaleOutX);
	  toggleAni.setInterpolator(new OvershootInterpolator(2f));

	  mFamCamera.setIconToggleAnimatorSet(toggleAni);
  }

  private void setUpAnimator() {
    // Both open animators come from the same resource; the cancel button's copy gets its own
    // overshoot interpolator.
    Context appContext = AndroidContext.instance().getApplication();
    mOpenLiveAnimator = AnimatorInflater.loadAnimator(appContext, R.animator.open_live_chat);
    mCloseLiveAnimator = AnimatorInflater.loadAnimator(appContext, R.animator.close_live_chat);

    mOpenCancelButtonAnimator = AnimatorInflater.loadAnimator(appContext, R.animator.open_live_chat);
    mOpenCancelButtonAnimator.setInterpolator(new OvershootInterpolator(2f));
  }

  private void updateAudioCheckState() {
    // Syncs the mic button with the client's current audio state when the view is built.
    setAudioCheck(RtcChatClient.instance().isAudioEnabled());
  }

  @Override
  public void enableAudio(boolean enabled) {
    // Keeps the mic button's selected state in step with every audio change made through this
    // fragment.
    super.enableAudio(enabled);
    setAudioCheck(enabled);
  }

  private void showCancelButton(boolean visible, boolean animate) {
    // Returns when the button already matches the request. Only VISIBLE counts as shown, so
    // INVISIBLE and GONE both count as hidden.
    if (((mCallerCancelButton.getVisibility() == View.VISIBLE) == visible)) {
      return;
    }

    if(visible && animate) {
      // The shared animator is cleared and retargeted each time so earlier listeners do not fire
      // again; the button becomes visible when the animation ends.
      mOpenCancelButtonAnimator.removeAllListeners();
      mOpenCancelButtonAnimator.setTarget(mCallerCancelButton);

      mOpenCancelButtonAnimator.setDuration(200);
      mOpenCancelButtonAnimator.addListener(new AnimatorListenerAdapter() {
        @Override public void onAnimationEnd(Animator animator) {
          mCallerCancelButton.setVisibility(View.VISIBLE);
        }
      });

      mOpenCancelButtonAnimator.start();
    } else {
      mCallerCancelButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
  }

  private void showCoverView(boolean visible) {
    // Animated by default.
    showCoverView(visible, true);
  }

  /**
   * When animated, the outgoing view plays the close animation for 200 ms and is then hidden. The
   * incoming view is then made visible and plays the open animation for 250 ms. The observer hears
   * of the change before any animation starts.
   */
  private void showCoverView(final boolean visible, boolean animate) {
    if (mCoverViewShown == visible) return;

    if(mCoverViewStateObserver != null) {
      mCoverViewStateObserver.onCoverViewVisibilityChanged(visible);
    }

    // Listeners from the previous swap are removed first, because the same two animators are
    // reused and their listeners capture the old visible value.
    if (animate && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
      mCloseLiveAnimator.removeAllListeners();
      mOpenLiveAnimator.removeAllListeners();

      mCloseLiveAnimator.setTarget(visible ? mDecorView : mCoverView);
      mCloseLiveAnimator.setDuration(200);
      mCloseLiveAnimator.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animator) {
          if(visible) {
            mDecorView.setVisibility(View.GONE);
          } else {
            mCoverView.setVisibility(View.INVISIBLE);
          }
        }
      });

      mOpenLiveAnimator.setTarget(visible ? mCoverView : mDecorView);
      mOpenLiveAnimator.setDuration(250);
      mOpenLiveAnimator.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationStart(Animator animator) {
          if(visible) {
            mCoverView.setVisibility(View.VISIBLE);
          } else {
            mDecorView.setVisibility(View.VISIBLE);
          }
        }
      });

      AnimatorSet set = new AnimatorSet();
      set.play(mOpenLiveAnimator).after(mCloseLiveAnimator);
      set.setInterpolator(new OvershootInterpolator(2f));
      set.start();

    } else {
      // Without animation both views switch at once, the cover to INVISIBLE and the decor to GONE,
      // the same states the animation listeners set.
      mCoverView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
      mDecorView.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    // Recorded as soon as the swap starts, so a second call with the same value during the
    // animation is ignored.
    mCoverViewShown = visible;
  }

  private int getSurfaceViewWidth() {
    return getResources().getDisplayMetrics().widthPixels;
  }

  private int getSurfaceViewHeight() {
    // Display height minus the status bar, used as 100 percent of the video area.
    return getResources().getDisplayMetrics().heightPixels - getStatusBarHeight();
  }

  private int getStatusBarHeight() {
    // The status bar height is taken as the top of the window's visible frame, so this needs an
    // attached activity.
    Rect r = new Rect();
    getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
    return r.top;
  }

  private void setAudioCheck(boolean check) {
    mMicOnOffActionButton.setSelected(check);
  }

  private void setCoin() {
    // Shows 0 when no star_coin value is stored.
    int coin = AloApplicationPrefs.getPrefs().getInt("star_coin", 0);
    mDecorCoin.setText(String.valueOf(coin));
  }

  private void setCallerButtonEnabled(boolean enabled) {
    mCallerCancelButton.setEnabled(enabled);
  }

  private void setCalleeButtonEnabled(boolean enabled) {
    mCalleeAnswerButton.setEnabled(enabled);
    mCalleeRejectButton.setEnabled(enabled);
  }

  /**
   * Wires a freshly inflated painter overlay. Picker buttons route to onClick, the remote layer
   * replays peer strokes, and the local layer reports strokes to PaintSenderListener. Stored pen
   * size, alpha and hue are applied to the controls and to the local paint.
   */
  private void setUpPainterLayout(View painterLayout) {
    painterLayout.findViewById(R.id.picker_undo_button).setOnClickListener(this);
    painterLayout.findViewById(R.id.picker_setting_button).setOnClickListener(this);
    painterLayout.findViewById(R.id.picker_close_button).setOnClickListener(this);
    mPenPickerLayout = painterLayout.findViewById(R.id.paint_color_layout);

    mRemotePenLayout = (PainterLayout)painterLayout.findViewById(R.id.paint_remote_layout);
    mRemotePenLayout.setInteractionMode(3);

    mLocalPenLayout = (PainterLayout)painterLayout.findViewById(R.id.paint_local_layout);
    // The local board size is taken from the decor view's current size.
    mLocalPenLayout.setUpPainterSize(mDecorView.getWidth(), mDecorView.getHeight());
    mLocalPenLayout.setOnPaintListener(new PaintSenderListener());

    mPenSizeText = (TextView) painterLayout.findViewById(R.id.pen_setting_size_text);
    mPenOpacityText = (TextView) painterLayout.findViewById(R.id.pen_setting_opacity_text);

    // Color Picker View.
    mColorPickerView = (ColorPickerView)painterLayout.findViewById(R.id.color_picker_view);
    // A colour choice updates both previews and the local paint, and the hue is stored so the next
    // overlay starts with it.
    mColorPickerView.setOnColorChangedListener(new ColorPickerView.OnColorChangedListener() {
      @Override
      public void onColorChanged(int color, float hue) {
        AppLog.i("[ALO]", "Paint color changed: "+color);
	      mPenColorView.setColor(color);
	      mPenSettingView.setColor(color);
        setLocalPenColor(color);

        AloApplicationPrefs.getPrefs()
                .putFloat("pen_hue", hue);
      }
    });

    // Pen Color View.
    mPenColorView = (PenColorView)painterLayout.findViewById(R.id.pen_color_view);

    // Pen Setting View.
	  mPenSettingView = (PenSizeTransparentLayout)painterLayout.findViewById(R.id.pen_setting_layout);
	  // Size and alpha changes go to the local paint, are stored in preferences and are echoed as
	  // text.
	  mPenSettingView.setOnPenChangeListener(new PenSizeTransparentLayout.OnPenChangeListener() {
		  @Override
		  public void onPenSizeChange(int size) {
        setLocalPenSize(size);

        AloApplicationPrefs.getPrefs()
                .putInt("pen_size", size);
        setPenSizeText(String.valueOf(size));
		  }

		  @Override
		  public void onPenAlphaChange(int alpha) {
        setLocalPenAlpha(alpha);

        AloApplicationPrefs.getPrefs()
                .putInt("pen_alpha", alpha);
        setPenOpacityText(alpha);
		  }
	  });


    mPenSettingLayout = painterLayout.findViewById(R.id.paint_settings_layout);
    // Tapping the settings panel itself closes it.
    mPenSettingLayout.setOnClickListener(new View.OnClickListener() {
	    @Override public void onClick(View v) {
		    v.setVisibility(View.GONE);
	    }
    });


	  Prefs prefs = AloApplicationPrefs.getPrefs();

	  // When nothing is stored, the defaults are alpha 204, size 5 dp and hue 360.
	  int penAlpha = prefs.getInt("pen_alpha", 204);
    int penSize = prefs.getInt("pen_size", 5);

    setPenSizeText(String.valueOf(penSize));
    setPenOpacityText(penAlpha);

    mPenSettingView.setPenSize(penSize);
    mPenSettingView.setPenAlpha(penAlpha);

    setLocalPenAlpha(penAlpha);
    setLocalPenSize(penSize);

    float penHue =
            AloApplicationPrefs.getPrefs()
                    .getFloat("pen_hue", 360f);

    mColorPickerView.setDefaultHue((int)penHue);
  }

  private void addPainterLayout() {
    // Inflated against the container for its layout params but attached separately at full size;
    // onRtcFinish removes it through removePainterLayout.
    View painterLayout = LayoutInflater.from(getContext())
            .inflate(R.layout.content_live_chat_paint_layout, mPainterContainer, false);

    ViewGroup.LayoutParams painterLayoutParam =
            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                       ViewGroup.LayoutParams.MATCH_PARENT);

    mPainterContainer.addView(painterLayout, painterLayoutParam);

    setUpPainterLayout(painterLayout);
  }

  private void removePainterLayout() {
    // Leaves pen mode, brings back the camera menu and drops every painter reference; the setters
    // below test these for null.
    mPenEditMode = false;
    mFamCamera.showMenu(true);

    mPainterContainer.removeAllViews();
    mPenPickerLayout = null;
    mRemotePenLayout = null;
    mLocalPenLayout = null;
    mPenSizeText = null;
    mPenOpacityText = null;
    mPenColorView = null;
    mColorPickerView = null;
    mPenSettingLayout = null;
    mPenSettingView = null;
  }

  private View mPenPickerLayout;
  private View mPenSettingLayout;
  private PenSizeTransparentLayout mPenSettingView;

  /**
   * Pen mode hides the camera menu and shows the picker and the local drawing layer; it relies on
   * the overlay added in onRtcStart.
   */
  public void showPenLayout() {
    mPenEditMode = true;
    mFamCamera.hideMenu(true);

    mPenPickerLayout.setVisibility(View.VISIBLE);
    mLocalPenLayout.setVisibility(View.VISIBLE);
  }

  /**
   * Leaving pen mode also erases both the local and the remote drawings.
   */
  public void hidePenLayout() {
    mPenEditMode = false;
    mFamCamera.showMenu(true);

    eraseAllPenLayout();

    mPenPickerLayout.setVisibility(View.GONE);
    mPenSettingLayout.setVisibility(View.GONE);
    mLocalPenLayout.setVisibility(View.GONE);
  }

  public void showPenSettingLayout() {
    mPenSettingLayout.setVisibility(View.VISIBLE);
  }

  private void eraseAllPenLayout() {
    if(mRemotePenLayout != null) mRemotePenLayout.eraseAll();
    if(mLocalPenLayout != null) mLocalPenLayout.eraseAll();
  }

  /**
   * Size is given in dp and converted to pixels. Like the alpha and colour setters, it skips
   * silently while no painter overlay exists.
   */
  public void setLocalPenSize(int size) {
    if(mLocalPenLayout != null) mLocalPenLayout.setStrokeWidth(Common.dp2px(size));
  }

  public void setLocalPenAlpha(int alpha) {
    if(mLocalPenLayout != null) mLocalPenLayout.setPaintAlpha(alpha);
  }


  public void setLocalPenColor(int color) {
    if(mLocalPenLayout != null) mLocalPenLayout.setColor(color);
  }

  public void setPenSizeText(String penSizeText) {
    mPenSizeText.setText(penSizeText);
  }

  /**
   * Maps alpha to a 1 to 10 level as (int)((alpha - 30) / 22.5) + 1, clamped. Alpha 204 gives
   * 7.73, truncated to 7, so level 8. Alpha 0 gives -1 + 1 = 0, raised to 1, and 255 gives 11,
   * lowered to 10.
   */
  public void setPenOpacityText(int alpha) {
    int opacity = (int)((alpha-30)/22.5f) + 1;
    opacity = Math.max(opacity, 1);
    opacity = Math.min(opacity, 10);
    mPenOpacityText.setText(String.valueOf(opacity));
  }

  /**
   * Pen messages are dropped until onRtcStart has set a session.
   */
  private void sendPenMessage(int action, PenDataSet data) {
    if(mCurrentSession != null) {
      mCurrentSession.sendPeerPenMessage(action, data);
    }
  }

  /**
   * Turns local strokes into outgoing pen messages, but only in pen mode. The start message
   * carries the colour with alpha, the stroke width in dp, the board size and the first point; the
   * later messages carry only points.
   */
  private class PaintSenderListener implements PainterLayout.OnPaintListener {
    @Override
    public void onPaintStart(int x, int y) {
      if(!mPenEditMode) return;

      int w = mLocalPenLayout.getWidth();
      int h = mLocalPenLayout.getHeight();
      // Packs the picker's alpha into the top byte of the RGB colour: alpha 204 (0xCC) with red
      // 0xFF0000 gives 0xCCFF0000.
      int a = mPenSettingView.getPenAlpha() << 24;
      int c = mLocalPenLayout.getColor() & 0xffffff;
      c = c | a;
      // The width goes out in dp, matching the diameter that updatePenMessage turns back into
      // pixels with dp2px.
      int d = Common.px2dp((int)mLocalPenLayout.getStrokeWidth());

      sendPenMessage(17,
          new PenDataSet(c, d, w, h, x, y));
    }

    @Override
    public void onPainting(int x, int y) {
      if(!mPenEditMode) return;
      sendPenMessage(18,
          new PenDataSet(x, y));
    }

    @Override
    public void onPaintFinish(int x, int y) {
      if(!mPenEditMode) return;
      sendPenMessage(20,
          new PenDataSet(x, y));
    }
  }

  /**
   * Asks which kind of report to file on the given user and then sends it; an empty uid shows no
   * dialog.
   */
  private void alertSiren(String uId) {
    if(TextUtils.isEmpty(uId)) return;

    final CharSequence[] items = new CharSequence[] {
        getString(R.string.report_say),
        getString(R.string.report_action),
        getString(R.string.report_etc)};

    final String _uId = uId;

    ListDialogFragment
        .createBuilder(getContext(), getFragmentManager())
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
          public void onListItemSelected(CharSequence value, int number, int requestCode) {
            // Only answers to this dialog's request code count, and an out-of-range index is
            // ignored. The chosen label is matched against the string resources to pick the report
            // type word, behaviour or etc.
            if(requestCode == POPUP_REQUEST_CODE_ALERT_SIREN) {
              if(items == null || items.length <= number || number <= -1) return;
              if(getResources().getString(R.string.report_say).equals(items[number])) {
                requestSiren(_uId, "word");
              } else if(getResources().getString(R.string.report_action).equals(items[number])) {
                requestSiren(_uId, "behaviour");
              } else if(getResources().getString(R.string.report_etc).equals(items[number])) {
                requestSiren(_uId, "etc");
              }
            }
          }
        })
        .show();
  }

  /**
   * Sends a report of the given type about fid, using the stored credential. A pending report
   * request is cancelled before the new one is stored under the same key, and a completed request
   * removes itself.
   */
  private void requestSiren(String fid, String type) {
    new SirenApiCommand()
        .fid(fid)
        .type(type)
        .credential(AloApplicationPrefs.getPrefs().getString("app_login_credential",""))
        .event(new RestApiCommand.ApiCallEvent<JsonObject>() {
          @Override public void onApiCall(RestApiCommand<? extends JsonObject> command, Observable<JsonObject> observable) {
            final String key = command.getClass().getCanonicalName();
            AppLog.i("[INAPP]", "<JsonObject> onApiCall(): api command type is " + key);

            Subscription subscription = multipleSubscription.getSubscription(key);
            if (subscription != null) {
              subscription.unsubscribe();
              multipleSubscription.remove(key);

              AppLog.i("[ALOREST]", "<" + key + "> onApiCall(): unsubscribing.");
            }

            subscription = observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<JsonObject>() {
                  @Override
                  public void onCompleted() {
                    Subscription subscription = multipleSubscription.getSubscription(key);
                    if (subscription != null) {
                      subscription.unsubscribe();
                      multipleSubscription.remove(key);
                    }
                  }

                  @Override
                  public void onError(Throwable e) {
                    String logMessage = "<" + key + "> onError()";
                    // HTTP failures log the status code and response, IO failures log only the
                    // key, and any other error logs the exception text.
                    if (e instanceof HttpException) {
                      HttpException he = (HttpException) e;
                      logMessage += ": code " + he.code() + " response : " + he.toString();
                    } else if (!(e instanceof IOException)) {
                      logMessage += ": code " + e.toString();
                    }

                    AppLog.i("[ALOREST]", logMessage);
                  }

                  @Override
                  public void onNext(JsonObject result) {
                  }
                });

            multipleSubscription.add(key, subscription);
          }
        })
        .execute();
  }
}
