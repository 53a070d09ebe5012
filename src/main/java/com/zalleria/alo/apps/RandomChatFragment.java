/*
 * Runs a two-page video chat pager whose adapter is built from the ready view and the live chat
 * view, in that order. RTC session callbacks are forwarded to the live chat child, and the pager
 * falls back to page 0 when a chat finishes or is asserted. Moving to page 1 first checks the
 * network, the profile_photo_enrolled preference and the camera and audio permissions, and any
 * failed check snaps the pager back to page 0. Network and profile listeners are registered only
 * between onResume and onPause, while Rx event subscriptions last from onCreate to onDestroy.
 */
package com.zalleria.alo.apps;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.avast.android.dialogs.fragment.ListDialogFragment;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.IListDialogListener;
import com.avast.android.dialogs.iface.IPositiveButtonDialogListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalleria.alo.R;
import com.zalleria.alo.manager.ProfileDataManager;
import com.zalleria.alo.rtc.ChatSession;
import com.zalleria.alo.rtc.RtcChatContext;
import com.zalleria.alo.rtc.RtcPeerChannel;
import com.zalleria.alo.ui.AloStickerLayoutContainer;
import com.zalleria.alo.ui.ChatPagerViewHolder;
import com.zalleria.alo.ui.LiveChatPagerRootChild;
import com.zalleria.alo.ui.ReadyChatPagerChild;
import com.zalleria.alo.ui.RuntimePermissionChecker;
import com.zalleria.alo.ui.SettingsEventHandler;
import com.zalleria.alo.ui.VideoChatPagerAdapter;
import com.zalleria.alo.ui.dispatcher.SettingsRootDispatcher;
import com.zalleria.alo.ui.event.ActionBarUpdateEvent;
import com.zalleria.alo.ui.event.ProfileUpdateEvent;
import com.zalleria.alo.ui.event.QuitRandomChatEvent;
import com.zalleria.alo.ui.event.RxEventFactory;
import com.zalleria.alo.ui.view.DynamicViewPager;
import com.zalleria.alo.util.AloApplicationPrefs;
import com.zalleria.alo.util.AppLog;
import com.zalleria.alo.util.NetworkConnectionChecker;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

public class RandomChatFragment extends RtcChatFragment
        implements NetworkConnectionChecker.OnNetworkConnectivityChangeListener,
        ProfileDataManager.ProfileInfoLoaderListener,
        AloStickerLayoutContainer.ContainerCallback {

    /**
     * Request codes given to the settings-rationale dialog and the profile-photo list dialog so
     * their callbacks can be told apart.
     */
    private static final int POPUP_REQUEST_CODE_PERMISSION = 101;
    private static final int POPUP_REQUEST_CODE_CHANGE_PROFILE = 102;

    /**
     * Taken from the attaching context only if it implements this, yet onCreateView and the scroll
     * listener call it without a null check, so the host context has to implement it.
     */
    public interface DynamicViewCallback {
        void bindDynamicView(DynamicViewPager viewPager);
        void onDynamicViewDragStart(DynamicViewPager viewPager, int position);
        void onDynamicViewDragEnd(DynamicViewPager viewPager, int position);
    }

    private FirebaseAnalytics mFirebaseAnalytics;

    private DynamicViewCallback mDynamicViewCallback;

    /**
     * Work deferred to the next onResume; onRequestPermissionsResult adds jobs here instead of
     * running them straight away, and onResume drains the queue in FIFO order.
     */
    private LinkedList<Runnable> mJobQueue = new LinkedList<>();
    private Handler mHandler = new Handler();

    private RtcChatContext mRtcChatContext;

    private CompositeSubscription mEventSubscribers;

    private View mRoot;

    /* fragment lifecycle */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        AppLog.i("[ALO]", "WebRtcLifeCycle: RandomChatFragment.onAttach");

        if(context instanceof DynamicViewCallback)
            mDynamicViewCallback = (DynamicViewCallback)context;

        if (context instanceof RtcChatContext)
            mRtcChatContext = (RtcChatContext) context;

        // Unconditional cast, so the host context must implement SettingsEventHandler or attaching
        // throws ClassCastException.
        mSettingsRootDispatcher = ((SettingsEventHandler)context).getDispatcher();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLog.i("[ALO]", "WebRtcLifeCycle: RandomChatFragment.onCreate");

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        // The checker and analytics instance must exist before onCreateView, because
        // setUpPagerAdapter hands both to the live chat child.
        mNetworkConnectionChecker = new NetworkConnectionChecker();
        mRuntimePermissionChecker = new RuntimePermissionChecker(this);
        // Snapshot of the connection state at creation; while resumed, networkConnectivityChanged
        // keeps it current.
        isNetworkConnected = mNetworkConnectionChecker.isConnectedNow();
        // Subscribed here and disposed in onDestroy, so events are still handled while the
        // fragment is paused.
        setUpEventSubscribers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_video_chat, container, false);
        mRoot = root;

        // Must be bound before waitFormView below, which reads this view's drawable.
        mLoader = (AppCompatImageView)root.findViewById(R.id.loader);

        // Creates both pager children; mPager is still null at this point, so the children must
        // not use it during construction.
        mPagerAdapter = setUpPagerAdapter();
        mPager = (DynamicViewPager) root.findViewById(R.id.video_chat_pager);
        mPager.setAdapter(mPagerAdapter);
        mPager.addOnPageChangeListener(new VideoChatChangeListener());
        mDynamicViewCallback.bindDynamicView(mPager);

        // The loader starts stopped and hidden until a profile upload event shows it.
        waitFormView(false);

        AppLog.i("[ALO]", "WebRtcLifeCycle: RandomChatFragment.onCreateView");

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AppLog.i("[ALO]", "WebRtcLifeCycle: RandomChatFragment.onActivityCreated()");

        FragmentActivity activity = getActivity();
        // The callback is registered only when the activity implements the container, which is why
        // onDestroy null-checks before removing it.
        if (activity instanceof AloStickerLayoutContainer) {
            mAloVideoContainer = (AloStickerLayoutContainer)activity;
            mAloVideoContainer.addContainerCallback(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        AppLog.i("[ALO]", "WebRtcLifeCycle: RandomChatFragment.onResume()");

        /* Add this fragment as a network status listener */
        mNetworkConnectionChecker.registerListener(this);

        /* Add this fragment as a profile upload listener */
        ProfileDataManager.get().registerListener(this);

        AppLog.i("[ALO]", "WebRtcLifeCycle: RandomChatFragment RtcChatClient start video");

        startVideo();

        /* update ready video view when video pager is on preview "ready chat" view */
        updateReadyVideo();

        /* Run any pending jobs if there is any */
        while(!mJobQueue.isEmpty()) {
            Runnable job = mJobQueue.removeFirst();
            mHandler.post(job);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        AppLog.i("[ALO]", "WebRtcLifeCycle: RandomChatFragment.onPause()");

        /* Remove this fragment as a network status listener */
        mNetworkConnectionChecker.unregisterListener(this);

        /* Remove this fragment as a profile upload listener */
        ProfileDataManager.get().unregisterListener(this);

        AppLog.i("[ALO]", "WebRtcLifeCycle: RandomChatFragment RtcChatClient stop video");

        stopVideo();

        // Stops and hides the loader whatever the upload state; a later finish event just hides it
        // again.
        waitFormView(false);

        mLiveChatRootView.onPause();
    }

    @Override
    public void onDestroy() {
        AppLog.i("[ALO]", "WebRtcLifeCycle: RandomChatFragment.onDestroy()");

        // Subscriptions are dropped first, so no Rx event reaches this fragment while its child
        // views are being released.
        disposeEventSubscribers();

        mReadyChatView.releaseChildViews();
        mLiveChatRootView.releaseChildViews();

        super.onDestroy();

        // Unregistering happens after super.onDestroy, and only if onActivityCreated registered
        // this fragment.
        if (mAloVideoContainer != null)
            mAloVideoContainer.removeContainerCallback(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 4 is the storage request issued from onPageSelected when no profile photo is
        // enrolled. On grant, the profile dialog is queued for onResume; on denial, the same check
        // runs again, and it shows the settings dialog or requests once more depending on what the
        // checker reports.
        switch(requestCode) {
            case 4:
                if(RuntimePermissionChecker.verifyPermissions(grantResults)) {
                    mJobQueue.addLast(new Runnable() {
                        public void run() {
                            changeMyProfile(1);
                        }
                    });
                } else {
                    String[] mPermissions = new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE };
                    startPermissionCheck(mPermissions, 4);
                }
                break;
        }

        // Handled cases fall through to the superclass as well; other codes are passed on
        // unchanged.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /* Implements Callbacks */
    @Override
    public void onTargetChatSuccess(ChatSession session, JSONObject result) {

    }

    @Override
    public void onRtcStart(ChatSession session) {
        mLiveChatRootView.onRtcStart(session);
    }

    @Override
    public void onSessionConnected(ChatSession session) {
        mLiveChatRootView.onRtcSessionConnected(session);
    }

    @Override
    public void onRtcConnected(ChatSession session) {
        mLiveChatRootView.onRtcConnected(session);
    }

    @Override
    public void onRtcFinish(ChatSession session) {
        // Returns the pager to page 0 only when the live child reports false for this finish.
        if(!mLiveChatRootView.onRtcFinish(session)) {
            moveToReadyChat();
        }
    }

    @Override
    public void onAssertChat(ChatSession session) {
        mLiveChatRootView.onAssertLiveChat(session);
        // Unlike onRtcFinish, an asserted chat always returns the pager to page 0 after the live
        // child has handled it.
        moveToReadyChat();
    }

    @Override
    public RtcChatContext getRtcContext(){
        return mRtcChatContext;
    }

    @Override
    public void bindChat(RtcChatContext context, ChatSession session) {
        // Connects the session to the live child's local and remote renderers using the shared EGL
        // context.
        RtcPeerChannel.create(context, session, getEglContext(), mLiveChatRootView.getLocalRender(), mLiveChatRootView.getRemoteRender());
    }

    @Override
    public void disposeRtcView() {
        mReadyChatView.releaseChildViews();
        mLiveChatRootView.releaseChildViews();
    }

    @Override
    public void networkConnectivityChanged(boolean networkConnected) {
        isNetworkConnected = networkConnected;
        mLiveChatRootView.networkConnectivityChanged(networkConnected);
        // Losing the network forces page 0; onPageSelected applies no guards to page 0, so the
        // move always goes through.
        if (!networkConnected)
            mPager.setCurrentItem(0);
    }

    @Override
    public void onFinished() {
        // Saves the active slot, refreshes the action bar, then posts ProfileUpdateEvent(1). This
        // fragment's own subscriber handles that event with finishProfileUpload, so the loader is
        // hidden twice.
        AloApplicationPrefs.getPrefs().putInt("multi_profile_current_slot", ProfileDataManager.get().getCurrentSlot());
        RxEventFactory.get().post(new ActionBarUpdateEvent());
        RxEventFactory.get().post(new ProfileUpdateEvent(1));
        finishProfileUpload();
    }

    @Override
    public void onStickerLayoutVisibleChanged(boolean isVisible) {
        mLiveChatRootView.onStickerLayoutVisibleChanged(isVisible);
    }

    private boolean isNetworkConnected;

    private AloStickerLayoutContainer mAloVideoContainer;

    private ReadyChatPagerChild mReadyChatView;
    private LiveChatPagerRootChild mLiveChatRootView;

    private DynamicViewPager mPager;

    private VideoChatPagerAdapter mPagerAdapter;

    private NetworkConnectionChecker mNetworkConnectionChecker;
    private RuntimePermissionChecker mRuntimePermissionChecker;

    private SettingsRootDispatcher mSettingsRootDispatcher;

    private AppCompatImageView mLoader;

    /**
     * Shows and starts (flag true) or stops and hides (flag false) the loader. If the drawable is
     * not Animatable, visibility is left untouched and only a layout pass is requested.
     */
    private void waitFormView(boolean flag) {
        Drawable d = mLoader.getDrawable();
        if (d instanceof Animatable) {
            Animatable a = (Animatable)d;
            if (flag) {
                mLoader.setVisibility(View.VISIBLE);
                a.start();
            } else {
                a.stop();
                mLoader.setVisibility(View.INVISIBLE);
            }
        }
        mLoader.requestLayout();
    }

    private VideoChatPagerAdapter setUpPagerAdapter() {
        mReadyChatView = new ReadyChatPagerChild(getContext(), getFragmentManager(), this);
        mLiveChatRootView = new LiveChatPagerRootChild(getContext(), getFragmentManager(), this, mNetworkConnectionChecker, mFirebaseAnalytics);
        // The array order sets the page indexes used throughout: ready view at 0 and live view at
        // 1.
        ChatPagerViewHolder[] holders = { mReadyChatView, mLiveChatRootView };
        return new VideoChatPagerAdapter(holders);
    }

    private void setUpEventSubscribers() {
        mEventSubscribers = new CompositeSubscription();
        // A quit event sends the pager back to page 0 and re-enables swiping.
        mEventSubscribers.add(RxEventFactory.get().subscribe(
                QuitRandomChatEvent.class, new Action1<QuitRandomChatEvent>() {
                    @Override
                    public void call(QuitRandomChatEvent quitRandomChatEvent) {
                        moveToReadyChat();
                    }
                }));
        // Delivered on the main thread because the handlers change the loader view.
        mEventSubscribers.add(RxEventFactory.get().subscribe(ProfileUpdateEvent.class, new Action1<ProfileUpdateEvent>() {
            @Override
            public void call(ProfileUpdateEvent profileUpdateEvent) {
                // Event 2 shows the loader, while 1 and -1 hide it; any other value is ignored.
                switch (profileUpdateEvent.getEvent()) {
                    case 1:
                        finishProfileUpload();
                        break;
                    case 2:
                        startProfileUpload();
                        break;
                    case -1:
                        finishProfileUpload();
                        break;
                }
            }
        }, AndroidSchedulers.mainThread()));
    }

    private void disposeEventSubscribers() {
        // The null check and reset make a second call do nothing.
        if(mEventSubscribers != null) {
            mEventSubscribers.unsubscribe();
            mEventSubscribers = null;
        }
    }

    private void moveToReadyChat() {
        // Paging is re-enabled every time because selecting a page whose view type is 1 turns
        // swiping off, and this is the shown place that turns it back on.
        if (mPager.getCurrentItem() != 0)
            mPager.setCurrentItem(0);
        mPager.setPagingEnabled(true);
    }

    private void updateReadyVideo() {
        // The preview restarts only if the pager is on the ready page; on the live page nothing
        // happens.
        if (mPager.getCurrentItem() == 0)
            mReadyChatView.startReadyVideo();
    }

    /**
     * mCurrent is the last page accepted by onPageSelected. mPrev is copied from it when a scroll
     * starts settling and is only logged.
     */
    private class VideoChatChangeListener implements ViewPager.OnPageChangeListener {

        private int mPrev;
        private int mCurrent;

        @Override
        public void onPageSelected(int position) {
            // Read on every selection and false when never set, so a fresh install counts as not
            // enrolled.
            boolean isProfileEnrolled = AloApplicationPrefs.getPrefs().getBoolean("profile_photo_enrolled", false);
            // Page 1 is allowed only when online, enrolled and holding camera and audio
            // permission. For example, when not enrolled but storage access is granted, the pager
            // snaps to 0 and the profile dialog for slot 1 opens at once; without storage access,
            // request code 4 brings that dialog later. Snapping back fires onPageSelected(0),
            // which passes these guards.
            if(position == 1) {
                if(!mNetworkConnectionChecker.isConnectedNow()) {
                    mPager.setCurrentItem(0, true);
                    return;
                }
                if(!isProfileEnrolled) {
                    mPager.setCurrentItem(0, true);
                    if (startPermissionCheck(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 4))
                        changeMyProfile(1);
                    return;
                } else if(!startPermissionCheck(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})){
                    mPager.setCurrentItem(0, true);
                    return;
                }
            }

            // The previously selected child is told it is unselected before mCurrent moves; a null
            // holder is skipped.
            ChatPagerViewHolder holder = mPagerAdapter.getViewHolder(mCurrent);
            if(holder != null) {
                holder.onPagerChildUnselected();
            }

            mCurrent = position;
            AppLog.i("[ALO]", "VideoChatPagerAdapter.onPageSelected(): selected: " + position);

            holder = mPagerAdapter.getViewHolder(position);
            // A page of view type 1 locks swiping; moveToReadyChat unlocks it.
            if(holder.getPageViewType() == 1)
                mPager.setPagingEnabled(false);

            holder.onPagerChildSelected();

            // Any page other than 0 drives the menu animation to 1.0, and page 0 drives it back to
            // 0.0.
            if (position != 0) {
                mPager.menuAnimation(0, 1.0f);
            } else {
                mPager.menuAnimation(0, 0.0f);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            AppLog.i("[ALO]", "VideoChatPagerAdapter.onPageScrollStateChanged state : " + state);
            // Idle reports drag end and dragging reports drag start, both with the currently
            // accepted page; settling only records mPrev.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                AppLog.i("[ALO]", "VideoChatPagerAdapter.onPageScrollStateChanged-idle() current : " + mCurrent + " prev: " + mPrev);
                mDynamicViewCallback.onDynamicViewDragEnd(mPager, mCurrent);
            } else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                AppLog.i("[ALO]", "VideoChatPagerAdapter.onPageScrollStateChanged-dragging() current : " + mCurrent);
                mDynamicViewCallback.onDynamicViewDragStart(mPager, mCurrent);
            } else if (state == ViewPager.SCROLL_STATE_SETTLING) {
                AppLog.i("[ALO]", "VideoChatPagerAdapter.onPageScrollStateChanged-settling() current: " + mCurrent);
                mPrev = mCurrent;
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
    }

    /**
     * Offers a one-item list holding the camera string. Picking that item passes the slot to the
     * settings dispatcher, and dismissing the dialog does nothing.
     */
    public void changeMyProfile(final int slot) {
        String[] data = new String[] {
                getString(R.string.camera)
        };

        ListDialogFragment
            .createBuilder(getContext(), getFragmentManager())
            .useLightTheme()
            .setIcon(R.drawable.ico_popheader_alert)
            .setTitle(R.string.selectphoto)
            .setItems(data)
            .setRequestCode(POPUP_REQUEST_CODE_CHANGE_PROFILE)
            .setListener(new IListDialogListener() {
                @Override
                public void onListItemSelected(CharSequence charSequence, int number, int requestCode) {
                    // Matches on the item text, not its index, so the check still holds if more
                    // items are added to data.
                    if (data[number].toString().equals(getString(R.string.camera))) {
                        mSettingsRootDispatcher.onChangeMenuClick(slot);
                    }
                }
            }).show();
    }

    /**
     * Returns true when the checker reports every permission granted. Otherwise it returns false,
     * and if the checker listed permissions it shows a dialog that can open app settings; this
     * overload never asks the system for permissions.
     */
    protected boolean startPermissionCheck(final String[] permissions) {
        List<String> permissionsToRequest = new ArrayList<>();
        if(!mRuntimePermissionChecker.checkSelfPermission(permissions, permissionsToRequest)) {
            AppLog.i("[AUTH]", "displaying contacts permission rationale to provide additional context.");
            // The dialog is posted with zero delay, so it opens after the current callback, such
            // as onPageSelected, has returned.
            Handler handler = new Handler(Looper.getMainLooper());

            if(!permissionsToRequest.isEmpty()) {
                StringBuilder message = new StringBuilder(getString(R.string.permission_alert_head_optional));

                // Each display name becomes one "- name" line between the header and footer
                // strings.
                for(String permissionName : mRuntimePermissionChecker.getPermissionDisplayName(permissionsToRequest)) {
                    message.append("- ").append(permissionName).append("\n");
                }
                message.append(getString(R.string.permission_alert_footer));

                final StringBuilder finalMessage = message;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SimpleDialogFragment.createBuilder(getContext(), getFragmentManager())
                            .useLightTheme()
                            .setIcon(R.drawable.ico_popheader_alert)
                            .setTitle(R.string.popup_notice)
                            .setMessage(finalMessage.toString())
                            .setPositiveButtonText(R.string.permission_alert_positive)
                            .setNegativeButtonText(R.string.popup_cancel)
                            .setRequestCode(POPUP_REQUEST_CODE_PERMISSION)
                            .setListener(new IPositiveButtonDialogListener() {
                                @Override
                                public void onPositiveButtonClicked(int requestCode) {
                                    Context context = getContext();
                                    // A package: URI with this app's package name opens this app's
                                    // details screen in system settings.
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                                    context.startActivity(intent);
                                }})
                            .show();
                    }
                }, 0);
            }
            return false;
        }
        return true;
    }

    /**
     * Same as the one-argument overload, except that when the checker lists nothing to explain, it
     * requests the permissions with requestCode; the result arrives in onRequestPermissionsResult.
     */
    protected boolean startPermissionCheck(final String[] permissions, int requestCode) {
        List<String> permissionsToRequest = new ArrayList<>();
        if(!mRuntimePermissionChecker.checkSelfPermission(permissions, permissionsToRequest)) {
            AppLog.i("[AUTH]", "displaying contacts permission rationale to provide additional context.");
            Handler handler = new Handler(Looper.getMainLooper());

            if(!permissionsToRequest.isEmpty()) {
                StringBuilder message = new StringBuilder(getString(R.string.permission_alert_head_optional));

                for(String permissionName : mRuntimePermissionChecker.getPermissionDisplayName(permissionsToRequest)) {
                    message.append("- ").append(permissionName).append("\n");
                }
                message.append(getString(R.string.permission_alert_footer));

                final StringBuilder finalMessage = message;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SimpleDialogFragment.createBuilder(getContext(), getFragmentManager())
                            .useLightTheme()
                            .setIcon(R.drawable.ico_popheader_alert)
                            .setTitle(R.string.popup_notice)
                            .setMessage(finalMessage.toString())
                            .setPositiveButtonText(R.string.permission_alert_positive)
                            .setNegativeButtonText(R.string.popup_cancel)
                            .setRequestCode(POPUP_REQUEST_CODE_PERMISSION)
                            .setListener(new IPositiveButtonDialogListener() {
                                @Override
                                public void onPositiveButtonClicked(int requestCode) {
                                    Context context = getContext();
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                                    context.startActivity(intent);
                                }})
                            .show();
                    }
                }, 0);
            } else {
                mRuntimePermissionChecker.requestPermissions(permissions, requestCode);
            }
            return false;
        }
        return true;
    }

    /**
     * The loader shows while an upload is running; event 2 starts it and events 1 and -1, or
     * onFinished, end it.
     */
    private void startProfileUpload() {
        waitFormView(true);
    }

    private void finishProfileUpload() {
        waitFormView(false);
    }
}
