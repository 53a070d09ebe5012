/*
 * Hosts the app's main screen: a four-page pager of friends, history, random chat and settings
 * fragments driven by a bottom tab bar, a custom action bar header, a floating video container and
 * a loader image. Cross-screen updates mostly travel over the RxEventFactory bus; subscriptions
 * made in onCreate react to title, page, badge and header events and are released together in
 * onDestroy. Local broadcasts carry push messages while the activity is resumed and incoming
 * target-chat calls from creation to destruction. Random chats start through a WebSocket chat
 * session, and failure callbacks turn server reasons into toasts or a star-shortage dialog that
 * can open the star store. The star balance lives in the "star_coin" preference, filled by
 * fetchStar and by connected rooms, and the header re-reads it whenever it is refreshed.
 */
package com.zalleria.alo.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.knowlounge.firebase.analytics.LogEvent;
import com.zalleria.alo.R;
import com.zalleria.alo.SoftFactory;
import com.zalleria.alo.alortc.AloVideoManager;
import com.zalleria.alo.gcm.AloGcmMessage;
import com.zalleria.alo.manager.AlertManager;
import com.zalleria.alo.manager.ChatSoftService;
import com.zalleria.alo.manager.ProfileDataManager;
import com.zalleria.alo.model.StarApiResponse;
import com.zalleria.alo.network.ChatSpec;
import com.zalleria.alo.network.RandomChatSpec;
import com.zalleria.alo.network.StarApiCommand;
import com.zalleria.alo.rtc.ChatSession;
import com.zalleria.alo.rtc.Room;
import com.zalleria.alo.rtc.RtcChatClient;
import com.zalleria.alo.rtc.RtcConnection;
import com.zalleria.alo.rtc.RtcRoom;
import com.zalleria.alo.rtc.WebSocketChatSession;
import com.zalleria.alo.ui.AloPagerChildType;
import com.zalleria.alo.ui.AloStickerLayoutContainer;
import com.zalleria.alo.ui.AloStickerLayoutContainerWrapper;
import com.zalleria.alo.ui.HeaderPagerAdapter;
import com.zalleria.alo.ui.InAppEventHandler;
import com.zalleria.alo.ui.SettingsEventHandler;
import com.zalleria.alo.ui.SoftImeInputController;
import com.zalleria.alo.ui.SoftInputManager;
import com.zalleria.alo.ui.dispatcher.InAppRootDispatcher;
import com.zalleria.alo.ui.dispatcher.InventoryDispatcher;
import com.zalleria.alo.ui.dispatcher.SettingsRootDispatcher;
import com.zalleria.alo.ui.event.ActionBarTitleEvent;
import com.zalleria.alo.ui.event.ActionBarUpdateEvent;
import com.zalleria.alo.ui.event.BackPressedEvent;
import com.zalleria.alo.ui.event.BadgeCountEvent;
import com.zalleria.alo.ui.event.ChatObsoletedEvent;
import com.zalleria.alo.ui.event.DecorViewVisibleEvent;
import com.zalleria.alo.ui.event.FriendListEvent;
import com.zalleria.alo.ui.event.GoDiscoverEvent;
import com.zalleria.alo.ui.event.HistoryListEvent;
import com.zalleria.alo.ui.event.PeerMessageEvent;
import com.zalleria.alo.ui.event.RxEventFactory;
import com.zalleria.alo.ui.event.UrlCallClickEvent;
import com.zalleria.alo.ui.view.AloActionBarLayout;
import com.zalleria.alo.ui.view.AppBarPagerAnimator;
import com.zalleria.alo.ui.view.DynamicViewPager;
import com.zalleria.alo.ui.view.EventRootLayout;
import com.zalleria.alo.ui.view.ImeDetectFrameLayout;
import com.zalleria.alo.ui.view.TabBarLayout;
import com.zalleria.alo.ui.view.TabBarPagerAnimator;
import com.zalleria.alo.ui.view.VideoChatHeaderLayout;
import com.zalleria.alo.ui.view.ViewPagerAnimator;
import com.zalleria.alo.util.AloApplicationPrefs;
import com.zalleria.alo.util.AppLog;
import com.zalleria.alo.util.Prefs;
import com.zalleria.alo.util.PrefsImpl;
import com.zalleria.alo.vision.FaceTrackerWorker;
import com.zalleria.alo.vision.GraphicFaceTracker;
import com.zalleria.alo.vision.GraphicOverlay;

import java.util.ArrayList;

import org.appspot.apprtc.util.LooperExecutor;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.RtcVideoFormat;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Implements several host interfaces so fragments and dispatchers can call back into it; many of
 * those methods only delegate to the sticker container wrapper or return dispatchers created in
 * onCreate.
 */
public class AloActivity extends RtcChatActivity implements RandomChatFragment.DynamicViewCallback,
        SettingsEventHandler, AloVideoFragment.OnItemListener, InAppEventHandler,
        AloActionBarLayout.OnActionItemClickListener, SoftInputManager.InputHost,
        Prefs.OnPreferenceChangeListener, AloStickerLayoutContainer {

    /**
     * Request codes given to SimpleDialogFragment so the push notice dialog and the obsolete-login
     * dialog can be told apart.
     */
    public static final int POPUP_REQUEST_CODE_GCM = 101;
    public static final int POPUP_REQUEST_CODE_CHAT_OBSOLETED = 102;

    private static final String TAG = AloActivity.class.getSimpleName();

    private FirebaseAnalytics mFirebaseAnalytics;

    private AloActionBarLayout mAloActionBarLayout;
    private ArrayList<TabBarLayout.Model> mTabBarModels;
    private RandomChatFragment mRandomChatView;

    private GraphicOverlay mGraphicOverlay;

    private TabBarLayout mTabBar;
    private DynamicViewPager mPager;
    private HeaderPagerAdapter mPagerAdapter;
    private ImeDetectFrameLayout mPagerLayout;

    private FrameLayout mVideoFragmentContainer;
    private AloStickerLayoutContainerWrapper mVideoContainerWrapper;

    private FriendsFragment mFriendsView;
    private HistoryFragment mHistoryView;
    private SettingsContainerFragment mSettingsView;

    private SettingsRootDispatcher mSettingsRootDispatcher;
    private InAppRootDispatcher mInAppRootDispatcher;
    /**
     * Created at field initialisation, unlike the other dispatchers, so it already exists when
     * onCreate forwards the saved state to it; it then receives onResume, onPause and
     * onSaveInstanceState as well.
     */
    private InventoryDispatcher mInventoryDispatcher = new InventoryDispatcher(this);
    private static final String SAVED_STATE_STAR_FETCHED = "save_state_star_fetched";
    /**
     * True once a star fetch has completed; it makes fetchStar return early and is stored in the
     * saved state under SAVED_STATE_STAR_FETCHED.
     */
    private boolean isStarFetched;

    /**
     * Time in milliseconds of the last back press that showed the exit toast; it starts at zero,
     * so the first such press always takes the toast branch.
     */
    private long mBackKeyPressedTime;

    /**
     * Scratch rectangle reused by EventRootListener for every touch-down hit test instead of
     * allocating a new one each time.
     */
    private Rect mTmp = new Rect();

    /**
     * When an in-app flow finishes while the settings content area shows the star store, the store
     * reloads its inventory with the stored login credential; with any other fragment there
     * nothing happens.
     */
    private InAppRootDispatcher.InAppListener mInAppListener = new InAppRootDispatcher.InAppListener() {
        @Override
        public void onFinished() {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.settings_content_container);
            if (fragment instanceof StarStoreFragment) {
                StarStoreFragment storeFragment = (StarStoreFragment) fragment;
                String cred = SoftFactory.get().getApplicationPrefs().getString("app_login_credential", "");
                storeFragment.requestInventory(cred);
            }
        }
    };

    /**
     * Builds the page fragments in a fixed order whose indexes 0 to 3 are the page numbers used
     * elsewhere, such as 2 for GoDiscoverEvent and 3 for UrlCallClickEvent; the order must stay in
     * step with the tab models from setUpTabModels.
     */
    private HeaderPagerAdapter setUpPagerAdapter() {
        mFriendsView = new FriendsFragment();
        mHistoryView = new HistoryFragment();
        mRandomChatView = new RandomChatFragment();
        mSettingsView = new SettingsContainerFragment();

        Fragment[] pageChildFragments = {mFriendsView, mHistoryView, mRandomChatView, mSettingsView};
        return new HeaderPagerAdapter(AloActivity.this, getSupportFragmentManager(), pageChildFragments);
    }

    private AloActionBarLayout setUpActionBarLayout() {
        // Registers this activity for header item clicks and fills the video chat frame with the
        // current user and the stored star count, which is 0 when "star_coin" is unset.
        AloActionBarLayout ab = (AloActionBarLayout) findViewById(R.id.alo_actionbar_layout);
        ab.setOnActionItemClickListener(this);

        VideoChatHeaderLayout videoChatFrame = (VideoChatHeaderLayout) ab.getFrameViewByActionType(AloPagerChildType.VIDEOCHAT);
        videoChatFrame.updateUserMe(ChatSoftService.get().getCurrentUser());
        videoChatFrame.updateCoin(String.valueOf(AloApplicationPrefs.getPrefs().getInt("star_coin", 0)));

        return ab;
    }

    private void setUpActionBarTitle(String title) {
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(title);
    }

    public int getCurrentPage() {
        return mPager.getCurrentItem();
    }

    /**
     * Re-reads the user and star count into the header; the null check makes it do nothing if an
     * event or preference change arrives before onCreate has built the header.
     */
    private void updateActionBarLayout() {
        if (mAloActionBarLayout != null) {
            VideoChatHeaderLayout videoChatFrame = (VideoChatHeaderLayout) mAloActionBarLayout.getFrameViewByActionType(AloPagerChildType.VIDEOCHAT);
            videoChatFrame.updateUserMe(ChatSoftService.get().getCurrentUser());
            videoChatFrame.updateCoin(String.valueOf(AloApplicationPrefs.getPrefs().getInt("star_coin", 0)));
        }
    }

    /**
     * One model per page in the same order as the pager fragments, all tinted with colorPrimary;
     * updateTabBarBadge and hideTabBarBadge index this list directly.
     */
    private ArrayList<TabBarLayout.Model> setUpTabModels() {
        int color = ResourcesCompat.getColor(getResources(), R.color.colorPrimary, getTheme());
        ArrayList<TabBarLayout.Model> models = new ArrayList<>();

        models.add(new TabBarLayout.Model.Builder(ResourcesCompat.getDrawable(getResources(), R.drawable.btn_bottommenu_friend, getTheme()), color)
                .title(getText(R.string.friend).toString()).build());
        models.add(new TabBarLayout.Model.Builder(ResourcesCompat.getDrawable(getResources(), R.drawable.btn_bottommenu_history, getTheme()), color)
                .title(getText(R.string.history).toString()).build());
        models.add(new TabBarLayout.Model.Builder(ResourcesCompat.getDrawable(getResources(), R.drawable.btn_bottommenu_encounter, getTheme()), color)
                .title(getText(R.string.discover).toString()).build());
        models.add(new TabBarLayout.Model.Builder(ResourcesCompat.getDrawable(getResources(), R.drawable.btn_bottommenu_more, getTheme()), color)
                .title(getText(R.string.more).toString()).build());

        return models;
    }

    /**
     * Reached through bindDynamicView for the inner video chat pager: it attaches one animator for
     * the app bar and one for the tab bar, each with a page animator for page 0, and listens to
     * tab bar selection.
     */
    private void setUpVideoChatPager(final DynamicViewPager pager) {
        ViewPagerAnimator appBarAnimator = new ViewPagerAnimator(mAppBar);
        appBarAnimator.addPageAnimator(new AppBarPagerAnimator(0, mAppBar));
        pager.addAnimator(appBarAnimator);

        ViewPagerAnimator tabBarAnimator = new ViewPagerAnimator(mTabBar);
        tabBarAnimator.addPageAnimator(new TabBarPagerAnimator(0, mPagerLayout, mTabBar));
        pager.addAnimator(tabBarAnimator);

        mTabBar.setOnTabBarSelectedIndexListener(new TabBarLayout.OnTabBarSelectedIndexListener() {
            @Override
            public void onStartTabSelected(TabBarLayout.Model model, int index) {
            }

            @Override
            public void onEndTabSelected(TabBarLayout.Model model, int index) {
                // Once a tab switch ends, paging on the inner pager is turned back on unless that
                // pager currently shows item 1.
                if (pager.getCurrentItem() != 1) {
                    pager.setPagingEnabled(true);
                }

                // Remove the badge of the selected tab.
                hideTabBarBadge(index);
            }

            @Override
            public void onTapStateChanged(boolean tapped) {
                // A tap disables paging on the inner pager and, if the soft keyboard is open,
                // switches the current page's soft input off; releasing the tap restores paging
                // only when the tab bar is not animating, otherwise onEndTabSelected does it
                // later.
                if (tapped) {
                    pager.setPagingEnabled(false);
                    updateSoftImeInput();
                } else {
                    if (mTabBar.isAnimating()) {
                        return;
                    }

                    if (pager.getCurrentItem() != 1) {
                        pager.setPagingEnabled(true);
                    }
                }
            }
        });
    }

    /**
     * Acts only while the keyboard is open, and only on a current page fragment that implements
     * SoftImeInputController.
     */
    private void updateSoftImeInput() {
        if (isImeOpen()) {
            int index = mPager.getCurrentItem();
            Fragment fragment = mPagerAdapter.getItem(index);
            if (fragment instanceof SoftImeInputController) {
                SoftImeInputController coming = (SoftImeInputController) fragment;
                coming.enableSoftImeInput(false);
            }
        }
    }

    /**
     * Registered in onResume and unregistered in onPause, so push events that arrive while the
     * activity is not in the foreground are not handled here.
     */
    private void registerPushEventReceiver() {
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mPushEventReceiver, new IntentFilter("action_push_event"));
    }

    private void unregisterPushEventReceiver() {
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(mPushEventReceiver);
    }

    /**
     * Shows the push text in a light-themed notice dialog tagged with POPUP_REQUEST_CODE_GCM.
     */
    private void showGcmDialog(AloGcmMessage message) {
        SimpleDialogFragment.createBuilder(getApplicationContext(), getSupportFragmentManager())
                .useLightTheme()
                .setIcon(R.drawable.ico_popheader_info)
                .setTitle(R.string.notice)
                .setMessage(message.getPushMessage())
                .setPositiveButtonText(R.string.popup_ok)
                .setRequestCode(POPUP_REQUEST_CODE_GCM)
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.d("[ALO]", "WebRtcLifeCycle: AloActivity.onCreate()");

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The target-chat receiver lives from here until onDestroy, unlike the push receiver, so
        // incoming calls are still forwarded while the activity is paused or stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(mPushTargetChatReceiver,
                new IntentFilter("action_target_chat_call"));

        // The camera switch handler is removed again in onDestroy.
        RtcChatClient.instance().addCameraSwitchHandler(mCameraSwitchCallback);

        // The chat service is made ready before setUpActionBarLayout reads the current user from
        // it.
        ChatSoftService.get().createIfNotReady();
        setContentView(R.layout.activity_alo);

        // Action Bar
        mAloActionBarLayout = setUpActionBarLayout();
        mAloActionBarLayout.setActionFrame(AloPagerChildType.VIDEOCHAT);
        setSupportActionBar(mAloActionBarLayout.getToolBar());

        ProfileDataManager.get().initialize();

        // The loader has to be found before waitFormView runs at the end of onCreate, because that
        // method reads its drawable.
        mLoader = (AppCompatImageView) findViewById(R.id.loader);
        mAppBar = (AppBarLayout) findViewById(R.id.appbar);
        mGraphicOverlay = (GraphicOverlay) findViewById(R.id.tracker_overlay);
        mVideoFragmentContainer = (FrameLayout) findViewById(R.id.video_manager_layout);
        mVideoContainerWrapper = new AloStickerLayoutContainerWrapper(mVideoFragmentContainer);

        mSettingsRootDispatcher = new SettingsRootDispatcher(this);
        mSettingsRootDispatcher.onCreate(savedInstanceState);

        mInventoryDispatcher.onCreate(savedInstanceState);

        mInAppRootDispatcher = new InAppRootDispatcher(this);
        // The listener is set before the in-app dispatcher's onCreate, so it is already in place
        // for anything that call starts.
        mInAppRootDispatcher.setListener(mInAppListener);
        mInAppRootDispatcher.onCreate();

        mPagerLayout = (ImeDetectFrameLayout) findViewById(R.id.content_pager_layout);
        // The pager layout's touch listener hides the video container on touches outside it; see
        // EventRootListener.
        mPagerLayout.setEventListener(new EventRootListener());

        mPagerAdapter = setUpPagerAdapter();
        mPager = (DynamicViewPager) findViewById(R.id.content_pager);
        mPager.setAdapter(mPagerAdapter);
        // An offscreen limit equal to the page count keeps every page fragment alive while another
        // page is shown, and paging on the main pager starts disabled.
        mPager.setOffscreenPageLimit(mPagerAdapter.getCount());
        mPager.setPagingEnabled(false);

        mTabBarModels = setUpTabModels();
        mTabBar = (TabBarLayout) findViewById(R.id.tabbar);
        ViewGroup.LayoutParams layoutParams = mTabBar.getLayoutParams();
        // Adds the badge radius to the declared tab bar height, for example 150 px plus a 12 px
        // radius gives 162 px, before badges are switched on.
        layoutParams.height = (int) (layoutParams.height + getResources().getDimension(R.dimen.tabbar_badge_radius));
        mTabBar.setLayoutParams(layoutParams);
        mTabBar.setIsBadged(true);
        mTabBar.setBadgeBgColor(Color.RED);
        mTabBar.setModels(mTabBarModels);
        mTabBar.setViewPager(mPager, AloPagerChildType.VIDEOCHAT.value());

        // The video fragment is added under AloVideoFragment.TAG, which resetAloVideoFragment uses
        // to find it again.
        AloVideoFragment frame = AloVideoFragment.newInstance();
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(R.id.video_manager_layout, frame, AloVideoFragment.TAG).commit();

        // On every page change a BackPressedEvent is posted on the bus, the header switches to the
        // frame whose value equals the new position, and the title is taken from the adapter.
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                RxEventFactory.get().post(new BackPressedEvent());
                mAloActionBarLayout.setActionFrame(AloPagerChildType.fromValue(position));

                if (getSupportActionBar() != null)
                    getSupportActionBar().setTitle(mPagerAdapter.getPageTitle(position));
            }
        });

        // Subscribing also triggers fetchStar; the loader is then stopped and hidden until a video
        // item load or purchase shows it.
        setUpEventSubscribers();
        waitFormView(false);
        LogEvent.logScreen(mFirebaseAnalytics, TAG);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppLog.d("[ALO]", "WebRtcLifeCycle: AloActivity.onStart()");
    }

    @Override
    protected void onResume() {
        // The push receiver is registered before super.onResume and unregistered before
        // super.onPause.
        registerPushEventReceiver();
        super.onResume();

        mInventoryDispatcher.onResume();

        // Registration comes before the onSharedPreferenceChanged call, so this activity is
        // already a listener when that call runs.
        PrefsImpl.getPrefs().registerOnPreferenceChangeListener(this);
        PrefsImpl.getPrefs().onSharedPreferenceChanged();

        AppLog.d("[ALO]", "WebRtcLifeCycle: AloActivity.onResume()");
    }

    @Override
    protected void onPause() {
        unregisterPushEventReceiver();
        super.onPause();
        mInventoryDispatcher.onPause();

        AppLog.d("[ALO]", "WebRtcLifeCycle: AloActivity.onPause()");
        PrefsImpl.getPrefs().unregisterOnPreferenceChangeListener(this);

        // Pending video work in AloVideoManager is cancelled whenever the activity leaves the
        // foreground.
        AloVideoManager.get().cancelVideo();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        mInventoryDispatcher.onSaveInstanceState(outState);
        outState.putBoolean(SAVED_STATE_STAR_FETCHED, isStarFetched);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restores the fetch flag written in onSaveInstanceState; the framework calls this only
        // with a saved state, so the Bundle is not null here.
        isStarFetched = savedInstanceState.getBoolean(SAVED_STATE_STAR_FETCHED);
    }

    @Override
    protected void onDestroy() {
        AppLog.d("[ALO]", "WebRtcLifeCycle: AloActivity.onDestroy()");
        // All bus subscriptions made in setUpEventSubscribers are released together here, before
        // the dispatcher and camera handler are torn down.
        mEventSubscribers.unsubscribe();
        mSettingsRootDispatcher.onDestroy();
        RtcChatClient.instance().removeCameraSwitchHandler(mCameraSwitchCallback);
        super.onDestroy();

        // The target-chat receiver registered in onCreate is removed last, after super.onDestroy.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPushTargetChatReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both dispatchers see every result before super forwards it to fragments; a result for
        // request code 47 that is not RESULT_OK and carries data is then read as a failed target
        // chat.
        mSettingsRootDispatcher.onActivityResult(requestCode, resultCode, data);
        mInAppRootDispatcher.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 47 &&
                resultCode != RESULT_OK && data != null) {
            dispatchTargetChatResult(data);
        }
    }

    /**
     * An open video container is closed first and consumes the press. With an empty back stack the
     * press becomes a two-step exit: a press more than 2000 ms after the recorded time shows a
     * toast and records the time, and a press within that window finishes; presses at 10000 and
     * 11500 ms exit, while 10000 and 12500 ms show the toast twice. A non-empty back stack falls
     * through to super, which pops it.
     */
    @Override
    public void onBackPressed() {
        AppLog.i("[ALO]", "onBackPressed");

        if (mVideoContainerWrapper.isVisible()) {
            mVideoContainerWrapper.setVisible(false);
            return;
        } else if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            if (System.currentTimeMillis() > mBackKeyPressedTime + 2000) {
                mBackKeyPressedTime = System.currentTimeMillis();
                Toast.makeText(this, getText(R.string.exitoncemore), Toast.LENGTH_SHORT).show();
                return;
            }
            if (System.currentTimeMillis() <= mBackKeyPressedTime + 2000) {
                finish();
            }
        }
        super.onBackPressed();
    }

    /**
     * Holds every bus subscription so onDestroy can release them with one unsubscribe call.
     */
    private CompositeSubscription mEventSubscribers = new CompositeSubscription();

    /**
     * Each subscription stays active until onDestroy; only the UrlCallClickEvent handler is given
     * AndroidSchedulers.mainThread explicitly.
     */
    private void setUpEventSubscribers() {
        //ActionBar Title change
        mEventSubscribers.add(RxEventFactory.get().subscribe(ActionBarTitleEvent.class, new Action1<ActionBarTitleEvent>() {
            @Override
            public void call(ActionBarTitleEvent actionBarTitleEvent) {
                // Empty or null titles are ignored, leaving the current title in place.
                if (!TextUtils.isEmpty(actionBarTitleEvent.getTitle()))
                    setUpActionBarTitle(actionBarTitleEvent.getTitle());
            }
        }));

        //Move to the discover page
        mEventSubscribers.add(RxEventFactory.get().subscribe(GoDiscoverEvent.class, new Action1<GoDiscoverEvent>() {
            @Override
            public void call(GoDiscoverEvent actionBarTitleEvent) {
                // Page 2 is the RandomChatFragment in setUpPagerAdapter's order.
                mPager.setCurrentItem(2, true);
            }
        }));

        //ActionBar update
        mEventSubscribers.add(RxEventFactory.get().subscribe(ActionBarUpdateEvent.class, new Action1<ActionBarUpdateEvent>() {
            @Override
            public void call(ActionBarUpdateEvent actionBarTitleEvent) {
                updateActionBarLayout();
            }
        }));

        mEventSubscribers.add(RxEventFactory.get().subscribe(DecorViewVisibleEvent.class, new Action1<DecorViewVisibleEvent>() {
            @Override
            public void call(DecorViewVisibleEvent decorViewVisibleEvent) {
                // The event's visible flag drives the floating video container directly.
                mVideoContainerWrapper.setVisible(decorViewVisibleEvent.visible);
            }
        }));

        mEventSubscribers.add(RxEventFactory.get().subscribe(BadgeCountEvent.class, new Action1<BadgeCountEvent>() {
            @Override
            public void call(BadgeCountEvent badgeEvent) {
                // A count of 0 hides the badge for that tab; any other count, such as 7, is shown
                // as the text "7". The index has to be a valid position in mTabBarModels.
                if (badgeEvent.getCount() != 0) {
                    updateTabBarBadge(badgeEvent.getIndex(), badgeEvent.getCount());
                } else {
                    hideTabBarBadge(badgeEvent.getIndex());
                }
            }
        }));

        mEventSubscribers.add(RxEventFactory.get().subscribe(UrlCallClickEvent.class, new Action1<UrlCallClickEvent>() {
            @Override
            public void call(UrlCallClickEvent urlcallClickEvent) {
                // Switches to page 3, the settings container, then replaces its content with the
                // direct-call profile screen on the back stack, with the directcall_head string as
                // the entry name.
                mPager.setCurrentItem(3, true);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.settings_content_container, SettingProfileUrlCallFragment.newInstance())
                        .addToBackStack(getString(R.string.directcall_head))
                        .commit();
            }
        }, AndroidSchedulers.mainThread()));

        // fetchStar runs here, after the subscriptions exist, so its ActionBarUpdateEvent already
        // has a subscriber.
        fetchStar();
    }

    /**
     * A room star value of -1 leaves the stored balance unchanged; any other value overwrites
     * "star_coin". The history refresh is posted through runOnUiThread so its subscribers run on
     * the main thread.
     */
    @Override
    public void onRoomConnected(ChatSession session, Room room) {
        super.onRoomConnected(session, room);

        RtcRoom rtcRoom = (RtcRoom) room;
        if (rtcRoom.mStar != -1) {
            Prefs prefs = Prefs.getPrefs();
            prefs.putInt("star_coin", rtcRoom.mStar);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RxEventFactory.get().post(new HistoryListEvent());
            }
        });
    }

    /**
     * Requires a non-empty stored login credential and a random chat spec, and throws before
     * creating any session otherwise. The WebSocket URL comes from the "app_websocket_url"
     * preference, with a built-in address used when that is empty.
     */
    @Override
    protected void startAloChat(ChatSpec spec, LooperExecutor looper) {
        Prefs prefs = AloApplicationPrefs.getPrefs();
        String wsUrl = prefs.getString("app_websocket_url", "");
        if (TextUtils.isEmpty(wsUrl)) {
            wsUrl = "wss://videochat.example:11443/v1/ws/alo";
        }

        String cred = prefs.getString("app_login_credential", "");
        if (TextUtils.isEmpty(cred)) {
            throw new IllegalArgumentException("Login credential should be loaded before you start random chat.");
        }

        if (!spec.isRandomChat()) {
            throw new IllegalStateException("AloActivity needs RandomChatSpec argument.");
        }
        RandomChatSpec chatSpec = (RandomChatSpec) spec;

        // Listeners are attached before connect so events from the connection reach this activity
        // from the start.
        WebSocketChatSession chatSession = (WebSocketChatSession) RtcChatClient.instance().createChatSession(this, looper);
        chatSession.addRtcSignalEventsListener(this);
        chatSession.addRtcConnectionEventsListener(this);
        chatSession.connect(RtcConnection.create(wsUrl, cred));

        // If the random chat request cannot be sent, the session is finished at once; otherwise
        // onRtcStart keeps the screen on until onChatTerminate clears the flag.
        if (!chatSession.sendRandomChat(chatSpec)) {
            // protocol failed
            finishChat(chatSession, true);
        } else {
            onRtcStart(chatSession);
        }
    }

    @Override
    protected FaceTrackerWorker.TrackerCreateCallback getTrackerCreateCallback() {
        return new FaceTrackerCreateCallback();
    }

    /**
     * Supplies the face tracker factory to FaceTrackerWorker, creating it on the first request and
     * returning that same instance afterwards.
     */
    private class FaceTrackerCreateCallback implements FaceTrackerWorker.TrackerCreateCallback {
        private GraphicFaceTrackerFactory factory;

        @Override
        public MultiProcessor.Factory<Face> createTrackerFactory() {
            if (factory == null) {
                factory = new GraphicFaceTrackerFactory();
            }
            return factory;
        }

        @Override
        public void onInit(int width, int height, int readWidth, int readHeight) {
            int max = Math.max(width, height);
            int min = Math.min(width, height);
        }
    }

    /**
     * Creates a separate GraphicFaceTracker for every detected face, each bound to the frame
     * worker AloVideoManager holds at that moment.
     */
    private class GraphicFaceTrackerFactory implements MultiProcessor.Factory<Face> {
        @Override
        public Tracker<Face> create(Face face) {
            GraphicFaceTracker tracker = new GraphicFaceTracker(AloVideoManager.get().getFrameWorker());
            return tracker;
        }
    }

    /**
     * Maps the server's failure reason to UI: "not_enough_star" opens the star error dialog with
     * the stored balance and an action that pushes StarStoreFragment onto the back stack,
     * "not_found", "self" and "busy" show toasts, and any other reason shows nothing. A missing
     * reason or details object throws JSONException, which is only logged. assertChat sits in
     * finally, so every path reaches it, including the early return for an empty reason.
     */
    @Override
    protected void onFailCallResponse(ChatSession chatSession, JSONObject body) {
        try {
            String reason = body.getString("reason");
            if (TextUtils.isEmpty(reason)) {
                AppLog.e("[ALOWEB]", "onFailCallResponse() has error. but no reason. body: " + body.toString());
                return;
            }

            if (reason.equals("not_enough_star")) {
                // lack of star
                JSONObject details = body.getJSONObject("details");
                int balance = details.getInt("balance");
                int cost = details.getInt("cost");
                int lack = details.getInt("lack");

                AlertManager.showStarErrorMessage(
                        this,
                        AloApplicationPrefs.getPrefs().getInt("star_coin", 0),
                        R.string.preference_discover_popup,
                        null,
                        new Runnable() {
                            @Override
                            public void run() {
                                getSupportFragmentManager().beginTransaction()
                                        .replace(R.id.target_fragment_container, StarStoreFragment.newInstance())
                                        .addToBackStack(null)
                                        .commit();
                            }
                        });
            } else if (reason.equals("not_found")) {
                Toast.makeText(getApplicationContext(), R.string.directcall_incorrect_number, Toast.LENGTH_LONG).show();
            } else if (reason.equals("self")) {
                Toast.makeText(getApplicationContext(), R.string.self_direct_call, Toast.LENGTH_LONG).show();
            } else if (reason.equals("busy")) {
                Toast.makeText(getApplicationContext(), R.string.directcall_decline_toast, Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            AppLog.e("[ALOWEB]", "onFailCallResponse() failed to parse reason why.: ", e);
        } finally {
            assertChat(chatSession);
        }
    }

    /**
     * Unlike the call failure handler, every outcome other than "not_enough_star" and parse errors
     * ends in the decline toast, including an empty reason and unknown reasons; the star dialog
     * here uses the directcall_make_popup text. As with calls, assertChat always runs last.
     */
    @Override
    protected void onFailAnswerResponse(ChatSession chatSession, JSONObject body) {
        try {
            String reason = body.getString("reason");
            if (TextUtils.isEmpty(reason)) {
                AppLog.e("[ALOWEB]", "onFailAnswerResponse() has error. but no reason. body: " + body.toString());
                Toast.makeText(getApplicationContext(), R.string.decline_toast, Toast.LENGTH_LONG).show();
                return;
            }

            if (reason.equals("not_enough_star")) {
                // lack of star
                JSONObject details = body.getJSONObject("details");
                int balance = details.getInt("balance");
                int cost = details.getInt("cost");
                int lack = details.getInt("lack");

                AlertManager.showStarErrorMessage(
                        this,
                        AloApplicationPrefs.getPrefs().getInt("star_coin", 0),
                        R.string.directcall_make_popup,
                        null,
                        new Runnable() {
                            @Override
                            public void run() {
                                getSupportFragmentManager().beginTransaction()
                                        .replace(R.id.target_fragment_container, StarStoreFragment.newInstance())
                                        .addToBackStack(null)
                                        .commit();
                            }
                        });
            } else if (reason.equals("not_found")) {
                Toast.makeText(getApplicationContext(), R.string.decline_toast, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), R.string.decline_toast, Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            AppLog.e("[ALOWEB]", "onFailAnswerResponse() failed to parse reason why.: ", e);
        } finally {
            assertChat(chatSession);
        }
    }

    /**
     * Every rejection type shows the same decline toast.
     */
    @Override
    protected void onNotifyChatRejected(String type, JSONObject body) {
        if (type.equals("direct_call")) {
            Toast.makeText(getApplicationContext(), R.string.decline_toast, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getApplicationContext(), R.string.decline_toast, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both the ChatObsoletedEvent post and the notice dialog run on the main thread; the dialog
     * carries POPUP_REQUEST_CODE_CHAT_OBSOLETED.
     */
    @Override
    public void onChatObsoleted(final ChatSession chatSession, JSONObject body) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RxEventFactory.get().post(new ChatObsoletedEvent(chatSession));
                SimpleDialogFragment.createBuilder(getApplicationContext(), AloActivity.this.getSupportFragmentManager())
                        .useLightTheme()
                        .setIcon(R.drawable.ico_popheader_info)
                        .setTitle(R.string.popup_notice)
                        .setMessage(R.string.loginlobsoletednoti)
                        .setPositiveButtonText(R.string.popup_ok)
                        .setRequestCode(POPUP_REQUEST_CODE_CHAT_OBSOLETED)
                        .show();
            }
        });
    }

    /**
     * Peer messages are forwarded unchanged to the bus as PeerMessageEvent, on the main thread.
     */
    @Override
    public void onPeerMessage(ChatSession chatSession, final JSONObject data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RxEventFactory.get().post(new PeerMessageEvent(data));
            }
        });
    }

    /**
     * The pager's view id decides: only the pager with id video_chat_pager is set up, and any
     * other pager gets nothing.
     */
    @Override
    public void bindDynamicView(DynamicViewPager pager) {
        int index = pager.getId();
        if (index == R.id.video_chat_pager)
            setUpVideoChatPager(pager);
    }

    /**
     * Tab clicks are blocked while the inner pager is dragged and enabled again when the drag
     * ends.
     */
    @Override
    public void onDynamicViewDragStart(DynamicViewPager pager, int index) {
        mTabBar.setModelClickEnabled(false);
    }

    @Override
    public void onDynamicViewDragEnd(DynamicViewPager pager, int index) {
        mTabBar.setModelClickEnabled(true);

        // Each animator snaps with a second value of 0 when the drag ends on index 0 and 1 for any
        // other index; ending on index 2, for example, calls snap(2, 1).
        for (ViewPagerAnimator animator : pager.getAnimators()) {
            if (index == 0) animator.snap(index, 0);
            else animator.snap(index, 1);
        }
    }

    @Override
    public SettingsRootDispatcher getDispatcher() {
        return mSettingsRootDispatcher;
    }

    @Override
    public InAppRootDispatcher getInAppDispatcher() {
        return mInAppRootDispatcher;
    }

    /**
     * The profile screen is only added when no fragment tagged ProfileMeFragment.TAG exists, so
     * repeated taps do not stack copies; the star pane always pushes a new StarStoreFragment. Both
     * slide into target_fragment_container and are removed again by back.
     */
    @Override
    public void onActionItemClick(View view) {
        switch (view.getId()) {
            case R.id.header_profile_container:
                if (getSupportFragmentManager().findFragmentByTag(ProfileMeFragment.TAG) != null) {
                    return;
                }
                getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.profile_slide_in_down, R.anim.profile_slide_out_up,
                                R.anim.profile_slide_in_down, R.anim.profile_slide_out_up)
                        .replace(R.id.target_fragment_container,
                                ProfileMeFragment.newInstance(
                                        ChatSoftService.get().getCurrentUser().getUid(),
                                        true),
                                ProfileMeFragment.TAG)
                        .addToBackStack(ProfileMeFragment.TAG)
                        .commit();
                break;
            case R.id.local_right_pane:
                getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.profile_slide_in_down, R.anim.profile_slide_out_up,
                                R.anim.profile_slide_in_down, R.anim.profile_slide_out_up)
                        .replace(R.id.target_fragment_container, StarStoreFragment.newInstance())
                        .addToBackStack(null)
                        .commit();
                break;
        }
    }

    /**
     * Shows the count as text on the tab at that index, for example count 12 on index 0 sets "12"
     * on the friend tab; an index outside 0 to 3 throws from ArrayList.get.
     */
    private void updateTabBarBadge(int index, int count) {
        String badgeText = String.valueOf(count);
        TabBarLayout.Model model = mTabBarModels.get(index);

        model.setBadgeTitle(badgeText);
        model.showBadge();
    }

    /**
     * Only a shown badge is hidden and its text cleared, so calling this for a tab without a badge
     * changes nothing.
     */
    private void hideTabBarBadge(int index) {
        TabBarLayout.Model model = mTabBarModels.get(index);
        if (model.isBadgeShowed()) {
            model.hideBadge();
            model.setBadgeTitle("");
        }
    }

    private AppBarLayout mAppBar;
    private AppCompatImageView mLoader;

    /**
     * The request runs on the io scheduler and its results arrive on the main thread. A successful
     * response stores the balance in "star_coin" and posts ActionBarUpdateEvent so the header
     * re-reads it. Completion sets isStarFetched, making later calls return early; an error leaves
     * it false so a later call tries again.
     */
    private void fetchStar() {
        if (isStarFetched) {
            return;
        }

        final Prefs prefs = AloApplicationPrefs.getPrefs();
        String credential = prefs.getString("app_login_credential", "");

        new StarApiCommand()
                .credential(credential)
                .buildApi()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<StarApiResponse>() {
                    @Override
                    public void onCompleted() {
                        isStarFetched = true;
                    }

                    @Override
                    public void onError(Throwable e) {
                        isStarFetched = false;
                    }

                    @Override
                    public void onNext(StarApiResponse response) {
                        // A null or unsuccessful response leaves the stored balance untouched.
                        if (response != null && response.isSuccess()) {
                            prefs.putInt("star_coin", response.getStar());
                            RxEventFactory.get().post(new ActionBarUpdateEvent());
                        }
                    }
                });
    }

    /**
     * Video item loading and purchases show the loader while they run and hide it when they finish
     * or fail.
     */
    @Override
    public void onItemLoad() {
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

    /**
     * Hides the loader first, then shows the star error dialog only when the body has a
     * "not_enough_star" field; other failures show nothing further here.
     */
    @Override
    public void onFailPurchase(JsonNode body) {
        waitFormView(false);

        if (body.has("not_enough_star")) {
            int reason = body.get("not_enough_star").asInt();

            AlertManager.showStarErrorMessage(
                    this,
                    AloApplicationPrefs.getPrefs().getInt("star_coin", 0),
                    R.string.preference_discover_popup,
                    null,
                    new Runnable() {
                        @Override
                        public void run() {
                            getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.target_fragment_container, StarStoreFragment.newInstance())
                                    .addToBackStack(null)
                                    .commit();
                        }
                    });
        }
    }

    @Override
    public void onPurchaseDone() {
        waitFormView(false);
    }

    /**
     * Does nothing unless the loader's drawable is Animatable. Hiding uses INVISIBLE, so the
     * loader keeps its place in the layout.
     */
    private void waitFormView(boolean isWait) {
        Drawable drawable = mLoader.getDrawable();
        if (drawable instanceof Animatable) {
            Animatable animatable = (Animatable) drawable;
            if (isWait) {
                mLoader.setVisibility(View.VISIBLE);
                animatable.start();
            } else {
                animatable.stop();
                mLoader.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Finds the video fragment by tag and resets its child layouts 0 and 1; without such a
     * fragment nothing happens. onCameraCaptureStart calls this before super.
     */
    private void resetAloVideoFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(AloVideoFragment.TAG);
        if (fragment != null) {
            ((AloVideoFragment) fragment).resetChildLayouts(0);
            ((AloVideoFragment) fragment).resetChildLayouts(1);
        }
    }

    /**
     * Only "star_coin" changes are acted on, refreshing the header; this listener is registered
     * between onResume and onPause.
     */
    @Override
    public void onPreferenceChanged(SharedPreferences prefs, String key) {
        switch (key) {
            case "star_coin":
                updateActionBarLayout();
                break;
        }
    }

    /**
     * Registered in onCreate for "action_target_chat_call"; any other action is ignored.
     */
    private final BroadcastReceiver mPushTargetChatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "action_target_chat_call":
                    onPushTargetChat(intent);
                    break;
            }

        }
    };

    /**
     * Turns the push extras into an AloGcmMessage and switches on its push type: "friend"
     * refreshes the friend list through the bus, an "inventory" push of type "gift_star" requests
     * the inbox, "warning" shows the notice dialog, and "like" shows it and reloads the user's
     * profile; other types are ignored. Requests pass the stored login credential.
     */
    private final BroadcastReceiver mPushEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            AloGcmMessage newMessage = AloGcmMessage.create(extras);
            String pushType = newMessage.push;

            switch (pushType) {
                case "friend":
                    RxEventFactory.get().post(new FriendListEvent());
                    break;
                case "inventory":
                    if (newMessage.type.equals("gift_star")) {
                        mSettingsRootDispatcher.requestInbox(
                                AloApplicationPrefs.getPrefs().getString("app_login_credential", ""));
                    }
                    break;
                case "warning":
                    showGcmDialog(newMessage);
                    break;
                case "like":
                    showGcmDialog(newMessage);
                    // Update profile.
                    mSettingsRootDispatcher.requestProfileMe(
                            AloApplicationPrefs.getPrefs().getString("app_login_credential", ""));
                    break;
            }
        }
    };

    /**
     * Reads a failed target chat's extras: a call or answer failure with reason "not_enough_star"
     * shows the star error dialog with the call or direct-call text, whose action opens
     * StarStoreFragment; other reasons and response types show nothing.
     */
    private void dispatchTargetChatResult(Intent data) {
        String responseType = data.getStringExtra("chat_response_type");
        if (responseType.equals("response_type_call")){
            String reason = data.getStringExtra("chat_fail_call_reasion");
            if (reason.equals("not_enough_star")) {
                int balance = data.getIntExtra("chat_fail_call_balance", 0);

                AlertManager.showStarErrorMessage(
                        this,
                        AloApplicationPrefs.getPrefs().getInt("star_coin", 0),
                        R.string.preference_discover_popup,
                        null,
                        new Runnable() {
                            @Override
                            public void run() {
                                getSupportFragmentManager().beginTransaction()
                                        .replace(R.id.target_fragment_container, StarStoreFragment.newInstance())
                                        .addToBackStack(null)
                                        .commit();
                            }
                        });
            }
        } else if (responseType.equals("response_type_answer")) {
            String reason = data.getStringExtra("chat_fail_answer_reason");
            if (reason.equals("not_enough_star")) {
                int balance = data.getIntExtra("chat_fail_answer_balance", 0);

                AlertManager.showStarErrorMessage(
                        this,
                        AloApplicationPrefs.getPrefs().getInt("star_coin", 0),
                        R.string.directcall_make_popup,
                        null,
                        new Runnable() {
                            @Override
                            public void run() {
                                getSupportFragmentManager().beginTransaction()
                                        .replace(R.id.target_fragment_container, StarStoreFragment.newInstance())
                                        .addToBackStack(null)
                                        .commit();
                            }
                        });
            }
        }
    }

    /**
     * Marks the incoming intent with role "callee" and starts the video chat activity with that
     * same intent and all its extras.
     */
    private void onPushTargetChat(Intent data) {
        AppLog.i("[AUTH]", "WebRtcLifeCycle onPushTargetChat target_chat.call requested");
        data.putExtra("role", "callee");
        UiIntents.get().startVideoChatActivity(this, data);
    }

    /**
     * Registered with RtcChatClient in onCreate and removed in onDestroy.
     */
    private CameraVideoCapturer.CameraSwitchHandler mCameraSwitchCallback = new CameraVideoCapturer.CameraSwitchHandler() {
        @Override
        public void onCameraSwitchDone(boolean isFrontState) {
            RtcVideoFormat videoFormat = AloVideoManager.get().getFrameSource().getVideoFormat();
        }

        @Override
        public void onCameraSwitchError(String errorDescription) {
        }
    };

    /**
     * Watches touches on the pager layout without taking them: on each touch-down outside the
     * video container's hit rectangle, a visible container is hidden. It always returns false, so
     * the gesture still reaches child views.
     */
    public class EventRootListener extends EventRootLayout.SimpleEventListener {

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event, boolean intercepted, float distanceX, float distanceY) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                mVideoFragmentContainer.getHitRect(mTmp);
                int x = (int) event.getX();
                int y = (int) event.getY();

                if (mVideoContainerWrapper.isVisible() && !mTmp.contains(x, y)) {
                    mVideoContainerWrapper.setVisible(false);
                }
            }

            return false;
        }
    }

    /**
     * Keeps the screen on for the duration of a chat; onChatTerminate clears the same flag.
     */
    @Override
    protected void onRtcStart(WebSocketChatSession chatSession) {
        super.onRtcStart(chatSession);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Resets the video fragment's child layouts before the base class starts capture.
     */
    @Override
    protected void onCameraCaptureStart(RtcVideoFormat videoFormat, int delayMillis, boolean isFrontState) {
        resetAloVideoFragment();
        super.onCameraCaptureStart(videoFormat, delayMillis, isFrontState);
    }

    @Override
    protected void onChatTerminate(WebSocketChatSession chatSession) {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * These InputHost hooks are left empty in this activity.
     */
    @Override
    public void invalidateActionBar() {
        // nothing
    }

    @Override
    public void dismissActionMode() {
        // nothing
    }

    /**
     * Sticker container calls are passed straight to mVideoContainerWrapper, which wraps
     * video_manager_layout; visibility and callbacks are kept there, not in this activity.
     */
    @Override
    public boolean isVisible() {
        return mVideoContainerWrapper.isVisible();
    }

    @Override
    public void setVisible(boolean visible) {
        mVideoContainerWrapper.setVisible(visible);
    }

    @Override
    public void setVisible(boolean visible, boolean notify) {
        mVideoContainerWrapper.setVisible(visible, notify);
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

    @Override
    public void onStartNonSoftImeInput() {
        // nothing
    }
}
