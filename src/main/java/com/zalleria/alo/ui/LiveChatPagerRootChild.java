/*
 * Hosts a two-page swipe pager of live chat children and turns WebRTC lifecycle callbacks into
 * paging decisions. createView inflates the layout, builds both children around one shared
 * LiveChatRunner, and wires up the page-change listener and the skip-view fragment, so it must run
 * before any method that touches mPager, mPagerAdapter or mSkipViewFragment. RTC callbacks are
 * forwarded to the runner, which replays them on the main thread. Meanwhile this class flips
 * mPagingEnabled to block swiping while a connection starts and to allow it after a delay or a
 * finish. After each completed swipe the listener swaps the two children, so the active chat
 * returns to the page index it started from.
 */
package com.zalleria.alo.ui;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalleria.alo.R;
import com.zalleria.alo.apps.SkipViewFragment;
import com.zalleria.alo.manager.ChatSoftService;
import com.zalleria.alo.model.ParamsApiResponse;
import com.zalleria.alo.rtc.ChatSession;
import com.zalleria.alo.rtc.RtcRoom;
import com.zalleria.alo.ui.view.PagingEventAwareViewPager;
import com.zalleria.alo.util.AppLog;
import com.zalleria.alo.util.NetworkConnectionChecker;

import org.webrtc.VideoRenderer;

public class LiveChatPagerRootChild
        extends ChatPagerViewHolder
        implements PagingEventAwareViewPager.PagingCallback
{
    /**
     * Milliseconds after an RTC connection before mNextPagingRunner may re-enable swiping to the
     * next chat.
     */
    private static final int DISCOVER_TIME_DELAY = 2000;

    /**
     * Created with the no-argument constructor, so the delayed paging and skip-view runnables run
     * on the looper of the thread that constructs this object.
     */
    private Handler mHandler = new Handler();

    private PagingEventAwareViewPager mPager;

    private FirebaseAnalytics mFirebaseAnalytics;

    private LiveChatPagerAdapter mPagerAdapter;

    private LiveChatRunner mRunner;

    private RtcChatSink mSink;

    /**
     * Shared gate read by isPagingEnabled. It starts false, so swiping stays blocked until an
     * abandoned swipe, a finished RTC session, the delayed runner or the runner turns it on.
     */
    private boolean mPagingEnabled = false;

    private NetworkConnectionChecker mNetworkConnectionChecker;

    private SkipViewFragment mSkipViewFragment;

    public LiveChatPagerRootChild(Context context,
                                  FragmentManager supportFragmentManager,
                                  Fragment sink,
                                  NetworkConnectionChecker checker,
                                  FirebaseAnalytics analytics) {
        super(context, supportFragmentManager);

        mFirebaseAnalytics = analytics;

        // The sink fragment must implement RtcChatSink, otherwise this cast throws
        // ClassCastException.
        mSink = (RtcChatSink) sink;
        mNetworkConnectionChecker = checker;
        // The runner is built here, before createView, because setUpPagerAdapter hands it to both
        // children.
        mRunner = new LiveChatRunner(this, mSink, mNetworkConnectionChecker);
    }

    @Override
    protected View createView(ViewGroup parent)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.content_live_chat_root_layout, parent, false);

        mPagerAdapter = setUpPagerAdapter();

        mPager = (PagingEventAwareViewPager) view.findViewById(R.id.pager);
        mPager.setAdapter(mPagerAdapter);
        mPager.addOnPageChangeListener(new LiveChatChangeListener());
        mPager.setPagingCallback(this);

        setUpSkipView();

        return view;
    }

    @Override
    public void onPagerChildSelected()
    {
        AppLog.i("[ALO]", "WebRtcLifeCycle: LiveChatPagerRootChild.onPagerChildSelected");
        // Parameters arrive asynchronously, and the chat starts only in the callback, on whichever
        // child sits at the current page at that moment.
        ChatSoftService.get().getParameters(new ChatSoftService.OnParseParamsListener()
        {
            @Override
            public void onParseParamsComplete(ParamsApiResponse params)
            {
                int index = mPager.getCurrentItem();

                LiveChatPagerChild chatChild = (LiveChatPagerChild) mPagerAdapter.getViewHolder(index);
                mRunner.newChat(chatChild);
            }
        });
    }

    @Override
    public void onPagerChildUnselected()
    {
        AppLog.i("[ALO]", "WebRtcLifeCycle: LiveChatPagerRootChild.onPagerChildUnselected");
    }

    @Override
    public boolean isPagingEnabled()
    {
        // A closed gate wins outright; zoom and drawer state only matter once the gate is open.
        if(!mPagingEnabled) {
            return false;
        }

        Log.d("SlideDrawerLayout", "PagerRootChild isPagingEnabled RtcSurfaceView drawer:" + mRunner.isHoldingDrawer() + " zoomed:" + mRunner.isZoomed());
        // Allowed when the current client holds the drawer or is not zoomed. For example, zoomed
        // and not holding the drawer gives false. With no current client both runner checks return
        // false, so the result is true.
        return (mRunner.isHoldingDrawer() || !mRunner.isZoomed());
    }

    @Override
    public int getPageViewType()
    {
        return 1;
    }

    private LiveChatPagerAdapter setUpPagerAdapter()
    {
        FragmentManager activity = getSupportFragmentManager();
        // Both children share the same runner and are registered with it, so audio and pen
        // settings reach each of them.
        LiveChatPagerChild[] childs = new LiveChatPagerChild[] {
                new LiveChatPagerChild(getContext(), activity, mRunner, LiveChatRunner.PAGER_CHILD_INDEX0, mFirebaseAnalytics),
                new LiveChatPagerChild(getContext(), activity, mRunner, LiveChatRunner.PAGER_CHILD_INDEX1, mFirebaseAnalytics)
        };
        mRunner.setUpPagerChildArray(childs);
        return new LiveChatPagerAdapter(childs);
    }

    /**
     * Tracks selection across a swipe; mPrev and mCurrent both start at 0, matching the pager's
     * initial item.
     */
    private class LiveChatChangeListener
            implements ViewPager.OnPageChangeListener
    {
        private int mCurrent;
        private int mPrev;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position)
        {
            // Only records the target page; all child work waits until the scroll becomes idle.
            mCurrent = position;
            AppLog.i("[ALO]", "LiveChatChangeListener.onPageSelected(): selected: " + position);
        }

        @Override
        public void onPageScrollStateChanged(int state)
        {
            switch (state)
            {
                case ViewPager.SCROLL_STATE_SETTLING:
                    AppLog.i("[ALO]",
                             "LiveChatChangeListener.onPageScrollStateChanged-settling() current: " +
                                     mCurrent + " prev: " + mPrev);
                    // Copies the page being left into mPrev and blocks paging while settling. This
                    // relies on settling being reported before onPageSelected for the new page,
                    // otherwise mCurrent would already equal mPrev at idle.
                    mPrev = mCurrent;
                    mPagingEnabled = false;
                    break;
                case ViewPager.SCROLL_STATE_IDLE:
                    // Swiping from 0 to 1 gives prev 0 and current 1. The child at 1 syncs from
                    // the child at 0, the lifecycles switch, then the adapter swaps the two and
                    // the pager jumps back to 0 without animation.
                    if (mCurrent != mPrev)
                    {
                        // 현재 child 가 움직이기 전에 현재 part갖고 있는 커넥션을 sync 시킨다.
                        LiveChatPagerChild prevChild = (LiveChatPagerChild) mPagerAdapter.getViewHolder(mPrev);
                        LiveChatPagerChild currentChild = (LiveChatPagerChild) mPagerAdapter.getViewHolder(mCurrent);
                        // The sync runs before the selection callbacks, so the current child
                        // already holds the previous child's state when it is selected.
                        mRunner.syncChat(prevChild, currentChild);

                        prevChild.onPagerChildUnselected();
                        currentChild.onPagerChildSelected();

                        // The swap needs mPrev to be a valid adapter index; otherwise the pager
                        // stays on the new page.
                        if (mPagerAdapter.isValidIndex(mPrev))
                        {
                            AppLog.i("[ALO]",
                                     "LiveChatChangeListener.onPageScrollStateChanged-idle() swaping prev: " +
                                             mPrev + " current: " + mCurrent);
                            mPagerAdapter.swap(mPrev, mCurrent);
                            mPager.setCurrentItem(mPrev, false);
                        }

                        AppLog.i("[ALO]",
                                 "LiveChatChangeListener.onPageScrollStateChanged-idle() current: " +
                                         mPager.getCurrentItem() + " prev: " + mPrev +
                                         " selected: " + mCurrent);
                    }
                    else
                    {
                        // Settled back on the same page, so the swipe was abandoned and paging
                        // reopens.
                        mPagingEnabled = true;
                    }
                    break;
            }

            // Every state change updates the runner, not only settle and idle, so dragging also
            // marks the root pager as not idle.
            mRunner.setRootPagerIdleState((state == ViewPager.SCROLL_STATE_IDLE));
        }
    }

    public final void onPause()
    {
        // Leaving the screen ends any running chat.
        mRunner.quitChat();
    }

    public void onRtcStart(ChatSession session)
    {
        mRunner.addRtcStartEvent(session);
        // Blocks swiping while a new RTC session starts.
        mPagingEnabled = false;
    }

    public void onRtcSessionConnected(ChatSession session)
    {
        mRunner.addSessionConnectedEvent(session);
    }

    public void onRtcConnected(ChatSession session)
    {
        mRunner.addRtcConnectedEvent(session);
        mPagingEnabled = false;
        // Paging reopens only after DISCOVER_TIME_DELAY, and only if the runner then allows a next
        // chat.
        mHandler.postDelayed(mNextPagingRunner, DISCOVER_TIME_DELAY);
    }

    public boolean onRtcFinish(ChatSession session)
    {
        mRunner.addRtcFinishEvent(session);
        // Cancels pending paging and skip-view timers so they cannot fire after this session ends.
        // The returned running flag is read before the posted finish event is handled.
        mPagingEnabled = true;
        mHandler.removeCallbacks(mNextPagingRunner);
        mHandler.removeCallbacks(mHideSkipViewRunner);
        return mRunner.isRunning();
    }

    public void onAssertLiveChat(ChatSession session)
    {
        mRunner.quitChat();
    }

    public void onStickerLayoutVisibleChanged(boolean visible)
    {
        mRunner.addStickerLayoutChangeEvent(visible);
    }

    public VideoRenderer.Callbacks getLocalRender()
    {
        // Uses the child shown now, so after a swap it follows whichever child was moved to the
        // current index.
        int index = mPager.getCurrentItem();
        return mPagerAdapter.getViewHolder(index).getLocalRender();
    }

    public VideoRenderer.Callbacks getRemoteRender()
    {
        int index = mPager.getCurrentItem();
        return mPagerAdapter.getViewHolder(index).getRemoteRender();
    }

    public void releaseChildViews()
    {
        int count = mPagerAdapter.getCount();
        for (int i = 0; i < count; i++)
        {
            AppLog.i("[ALO]", "WebRtcLifeCycle: LiveChatPagerChild.releaseChildViews() index: " + i);
            mPagerAdapter.getViewHolder(i).releaseChildViews();
        }
        // After this the runner holds no children, and audio and pen settings need
        // setUpPagerChildArray to run again first.
        mRunner.clearPagerChildArray();
        mHandler.removeCallbacks(mHideSkipViewRunner);
    }

    public void networkConnectivityChanged(boolean availableNow)
    {
        // Acts only on a loss of connectivity during a running chat; regaining the network does
        // nothing here.
        if (!availableNow && mRunner.isRunning())
        {
            mRunner.quitChat();
        }
    }

    private Runnable mNextPagingRunner = new Runnable()
    {
        @Override
        public void run()
        {
            // Rechecks the runner when the timer fires, so a chat that has ended or disallows a
            // next chat keeps paging closed.
            if (mRunner != null && mRunner.nextChatEnabled())
            {
                mPagingEnabled = true;
            }
        }
    };

    private Runnable mHideSkipViewRunner = new Runnable()
    {
        @Override
        public void run()
        {
            hideSkipView();
        }
    };

    private void setUpSkipView() {
        mSkipViewFragment = SkipViewFragment.newInstance();

        FragmentManager manager = getSupportFragmentManager();

        // Added hidden so the fragment exists for later updateProfile and show calls. This commit
        // is asynchronous, unlike the immediate commits used to show and hide.
        manager.beginTransaction()
               .setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout)
               .replace(R.id.skipview_container, mSkipViewFragment, SkipViewFragment.TAG)
               .hide(mSkipViewFragment)
               .commit();
    }

    public void nextPagerChild()
    {
        // Animates to the second page; once idle, the page-change listener swaps that child back
        // to the first index.
        mPager.setCurrentItem(LiveChatRunner.PAGER_CHILD_INDEX1, true);
    }

    void setPagingEnabled(boolean enabled) {
        mPagingEnabled = enabled;
    }

    void showSkipView(RtcRoom roomInfo) {
        mSkipViewFragment.updateProfile(roomInfo);

        FragmentManager manager = getSupportFragmentManager();
        manager.beginTransaction()
               .setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout)
               .show(mSkipViewFragment)
               .commitNowAllowingStateLoss();
        // Restarting the timer keeps a single pending hide, 3000 ms after the latest show, so
        // repeated shows extend the display.
        mHandler.removeCallbacks(mHideSkipViewRunner);
        mHandler.postDelayed(mHideSkipViewRunner, 3000);

    }

    void hideSkipView() {
        FragmentManager manager = getSupportFragmentManager();
        // Commits immediately and tolerates state loss, so the delayed runnable can hide the view
        // even after the fragment manager has saved its state.
        manager.beginTransaction()
               .hide(mSkipViewFragment)
               .commitNowAllowingStateLoss();
    }

    void setSkipViewListener(SkipViewFragment.SkipViewListener listener) {
        // Needs createView to have run, since the fragment is created in setUpSkipView.
        mSkipViewFragment.setListener(listener);
    }
}
