/*
 * Hosts the video effect picker: a tabbed pager of filter and overlay-sticker choosers, a separate
 * "my" chooser, a clear button and a store tab. build() turns the palettes from
 * MediaContentManager into choosers, tabs and a pager adapter, and it runs again each time the
 * manager reports an item change. A filter click applies one video type through AloVideoManager.
 * An overlay click switches to the overlay video and loads a sticker bitmap with Glide, which is
 * attached by its "part". Purchase prompts arrive as Rx events, which are subscribed only between
 * onResume and onPause.
 */
package com.zalleria.alo.apps;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.viewpager.widget.ViewPager;

import com.avast.android.dialogs.fragment.ListDialogFragment;
import com.avast.android.dialogs.iface.IListDialogListener;
import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.signature.StringSignature;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.knowlounge.firebase.analytics.LogEvent;
import com.zalleria.alo.AppCache;
import com.zalleria.alo.R;
import com.zalleria.alo.alortc.AloRtcOverlayVideoFilter;
import com.zalleria.alo.alortc.AloRtcVideoFilter;
import com.zalleria.alo.alortc.AloVideoManager;
import com.zalleria.alo.alortc.VideoOverlayChild;
import com.zalleria.alo.manager.MediaContentManager;
import com.zalleria.alo.model.FxItem;
import com.zalleria.alo.model.Goods;
import com.zalleria.alo.model.ModelEntry;
import com.zalleria.alo.network.InventoryPurchaseItemApiCommand;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.ui.FixedViewPagerAdapter;
import com.zalleria.alo.ui.RestApiBasedFragment;
import com.zalleria.alo.ui.event.BuyStickerEvent;
import com.zalleria.alo.ui.event.MyFxItemsUpdateEvent;
import com.zalleria.alo.ui.event.RxEventFactory;
import com.zalleria.alo.ui.event.UpdateStickerCheckStateEvent;
import com.zalleria.alo.ui.sticker.AloVideoChooser;
import com.zalleria.alo.ui.sticker.AloVideoChooserMediator;
import com.zalleria.alo.ui.sticker.AloVideoFilterChooser;
import com.zalleria.alo.ui.sticker.AloVideoLayout;
import com.zalleria.alo.ui.sticker.AloVideoMyChooser;
import com.zalleria.alo.ui.sticker.AloVideoOverlayChooser;
import com.zalleria.alo.ui.sticker.AloVideoSyncChooser;
import com.zalleria.alo.ui.sticker.TabViewHost;
import com.zalleria.alo.util.AppLog;
import com.zalleria.alo.util.Prefs;
import com.zalleria.alo.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class AloVideoFragment extends RestApiBasedFragment implements AloVideoLayout, ViewPager.OnPageChangeListener,View.OnClickListener, MediaContentManager.FxItemChangeListener {
    public static final String TAG = AloVideoFragment.class.getSimpleName();

    private static final String SAVED_STATE_ONCE = "saved_state_once";
    private static final String PALETTE_TYPE_COLOR_FILTER = "color_filter";
    private static final String PALETTE_TYPE_OVERLAY_STICKER = "overlay_sticker";
    /**
     * Static, so it is shared by every instance; while it is true, clicks on overlay stickers are
     * ignored until the current bitmap load ends.
     */
    private static boolean isLoadingResource = false;
    private static final int POPUP_REQUEST_CODE_PURCHASE_STICKER = 101;

    private AloVideoManager mAloVideoManager = AloVideoManager.get();

    private BitmapRequestBuilder<String, Bitmap> mMediaRequestManager;

    private ViewPager mViewPager;
    /**
     * Stays null until build() runs, so the pager first gets a null adapter in onCreateView and a
     * real one after the build.
     */
    private FixedViewPagerAdapter<AloVideoChooser> mAdapter;

    private TabViewHost mTabStrip;
    private ImageButton mClearButton;
    private ViewGroup mMyChooserContainer;
    private AloVideoMyChooser mMyChooser;
    private ImageButton mMyChooserButton;
    private AloVideoFilterChooser mFilterChooser;

    /**
     * Pager pages in tab order; the "my" chooser and the store tab are never added here.
     */
    private List<AloVideoChooser> mChoosers = new ArrayList<>();
    /**
     * Subset of mChoosers holding only the overlay-sticker choosers, so that clearing and data
     * refresh can reach all of them.
     */
    private ArrayList<AloVideoOverlayChooser> mOverlayChoosers = new ArrayList<>();

    private AloVideoChooser mCurrentChooser;
    private boolean mBuildDone = false;
    /**
     * Keeps the sync map of checked overlay entries across choosers; its size decides whether the
     * clear button is shown.
     */
    private AloVideoChooserMediator mChooserMediator = new AloVideoChooserMediator(this);

    private FirebaseAnalytics mFirebaseAnalytics;
    private CompositeSubscription mSubscriptions;
    private OnItemListener mOnItemListener;
    /**
     * Pixel height computed once in onCreate and applied to both the pager and the "my" chooser
     * container.
     */
    private int mContentViewHeight;

    /**
     * Callbacks to the host activity for the store tab, sticker loading and purchase progress; set
     * only when the attaching context implements it.
     */
    public interface OnItemListener {
        void onItemShopClick();
        void onItemLoad();
        void onItemLoadDone();
        void onPurchase();
        void onPurchaseDone();
        void onFailPurchase(JsonNode jsonNode);
    }

    public static AloVideoFragment newInstance() {

        AloVideoFragment fragment = new AloVideoFragment();

        return fragment;

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnItemListener) {
            mOnItemListener = (OnItemListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        // Registered here and removed in onDestroy; each change notification rebuilds all choosers
        // through onFxItemChanged.
        MediaContentManager.get().addFxItemChangeListener(this);
        mContentViewHeight = getContentViewHeight(getContext());

        // One shared Glide builder for overlay bitmaps, caching both source and result on disk;
        // addOverlay adds the URL and signature per item.
        mMediaRequestManager = Glide.with(this).fromString().asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).dontAnimate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_alo_video, container, false);

        mMyChooserButton = (ImageButton) view.findViewById(R.id.alo_video_my_chooser);
        mMyChooserButton.setOnClickListener(this);
        mTabStrip = (TabViewHost) view.findViewById(R.id.alo_video_tabstrip);
        mTabStrip.setSelectedUnderlineEnabled(false);

        mClearButton = (ImageButton) view.findViewById(R.id.alo_video_clear);
        mClearButton.setOnClickListener(this);

        mViewPager = (ViewPager) view.findViewById(R.id.alo_video_pager);
        mViewPager.addOnPageChangeListener(this);
        mViewPager.setAdapter(mAdapter);

        ViewGroup.LayoutParams lp = mViewPager.getLayoutParams();
        lp.height = mContentViewHeight;
        mViewPager.setLayoutParams(lp);

        mMyChooserContainer = (ViewGroup) view.findViewById(R.id.alo_video_my_chooser_container);
        lp = mMyChooserContainer.getLayoutParams();
        lp.height = mContentViewHeight;
        mMyChooserContainer.setLayoutParams(lp);


        // If the loader is already running, nothing happens here and the build waits for
        // onFxItemChanged. Otherwise, loaded content is built at once, or a fetch is started with
        // the stored login credential.
        MediaContentManager manager = MediaContentManager.get();
        if (!manager.isLoaderStarted()) {
            if(manager.isContentLoaded()) {
                Log.d("[ALO]", "MediaContentManager start building from AloVideoFragment");
                onFxItemChanged();
            } else {
                Log.d("[ALO]", "MediaContentManager start fetching from AloVideoFragment");
                manager.fetchFxItemList(Prefs.getPrefs().getString("app_login_credential", ""));
            }
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Event subscriptions live only while resumed, so purchase prompts and item updates posted
        // while paused are not handled here.
        setUpEventSubscribers();
    }

    @Override
    public void onPause() {
        disposeEventSubscribers();
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        MediaContentManager.get().removeFxItemChangeListener(this);

        // Clearing the sync map before the "my" chooser is destroyed drops every cross-chooser
        // check reference this fragment holds.
        mChooserMediator.clearSyncMap();

        if (mMyChooser != null) {
            mMyChooser.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public Context getContext() {
        return getActivity();
    }

    @Override
    public void select(AloVideoChooser chooser) {
        // The pager is made visible even when the same chooser is selected again.
        mViewPager.setVisibility(View.VISIBLE);

        if (mCurrentChooser == chooser) {
            return;
        }

        if (mCurrentChooser != null) {
            mCurrentChooser.setSelected(false);
            // The old chooser is closed before the new one opens, so onOpenedChanged can hide the
            // "my" chooser container before it may be shown again.
            onOpenedChanged(mCurrentChooser, false);
        }

        mCurrentChooser = chooser;

        if (mCurrentChooser != null) {
            mCurrentChooser.setSelected(true);
            onOpenedChanged(mCurrentChooser, true);
        }

        // The "my" chooser is not in mChoosers, so selecting it gives -1 and leaves the pager page
        // unchanged.
        int index = mChoosers.indexOf(chooser);
        if (mViewPager != null) {
            if (index != -1) {
                mViewPager.setCurrentItem(index, true);
            }
        }

    }

    @Override
    public AloVideoChooser findChooser(String name) {
        // "my_chooser" is a reserved name for the separate chooser; other names are matched
        // linearly against chooser ids, and null is returned when none match.
        if ("my_chooser".equals(name)) {
            return mMyChooser;
        }

        for (AloVideoChooser chooser : mChoosers) {
            if (chooser.getChooserId().equals(name)) {
                return chooser;
            }
        }

        return null;
    }

    @Override
    public void onAloVideoItemClick(final AloVideoChooser chooser, final ModelEntry<?> modelEntry) {
        // Type 0 choosers act as single-choice filters; types 1 and 2 are cast to
        // AloVideoSyncChooser and toggle overlay stickers.
        switch (chooser.getChooserType()) {
            case 0: {
                // A click on the entry that is already checked does nothing, so a filter cannot be
                // unchecked by clicking it again.
                if (chooser.isChecked(modelEntry)) return;
                chooser.setChecked(modelEntry, !chooser.isChecked(modelEntry));
                // While video type 13 is active, picking a filter first clears every overlay
                // check, because applyVideo then replaces that video.
                if (mAloVideoManager.getCurrentVideoType() == 13) {
                    clearCheckState(1);
                }
                String typeName = ((FxItem)modelEntry.getModel()).getName().toLowerCase();
                // The filter's video type is looked up from the item name in lower case.
                mAloVideoManager.applyVideo(AloRtcVideoFilter.getVideoType(typeName), mFirebaseAnalytics);
                updateTabView();
            }
            break;
            case 1:
            case 2: {
                if (isLoadingResource)
                    return;

                // 현재 클릭한 스티커
                ModelEntry<FxItem> syncModelEntry = (ModelEntry<FxItem>) chooser.contains(modelEntry).entry;

                // The state is read before it is toggled: an unchecked sticker is added and a
                // checked one is removed with animation.
                boolean isOn = chooser.isChecked(syncModelEntry);
                AloVideoSyncChooser syncChooser = (AloVideoSyncChooser) chooser;
                syncChooser.setSyncCheck(syncModelEntry, !isOn);

                if (!isOn) {
                    // Switches to the overlay video first, because addOverlayByPart casts the
                    // current video to AloRtcOverlayVideoFilter.
                    ensureOverlayVideo();
                    addOverlayByPart(chooser, syncModelEntry);
                } else {
                    removeOverlay(syncModelEntry, true);
                    updateTabView();
                }
            }
            break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mTabStrip.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        mTabStrip.onPageSelected(position);
        // In right-to-left mode the pager positions run backwards. For example, with 5 choosers,
        // position 0 maps to index 4.
        int realPosition = position;
        if (UiUtils.isRtlMode()) {
            realPosition = mChoosers.size() - 1 - position;
        }
        AloVideoChooser chooser = mChoosers.get(realPosition);
        select(chooser);
        if(chooser != null) AppLog.d("[ALO]", "AloVideoFragment onPageSelected: " + chooser.getChooserName());
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        mTabStrip.onPageScrollStateChanged(state);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.alo_video_my_chooser) {
            select(mMyChooser);
        } else if (id == R.id.alo_video_clear) {
            // Clear button: drops all overlay checks and applies video type 0, but leaves the
            // filter check as it is.
            resetChildLayouts(1);
        }
    }

    @Override
    public void onFxItemChanged() {
        build();
    }

    /**
     * Height that fits the given number of rows of square-ish items plus the indicator and
     * padding. Since itemHeight + 2*space equals itemWidth, this is rows*itemWidth + indicator +
     * 2*padding. For example, with width 1080, padding 16, 4 columns, space 4, 2 rows and
     * indicator 20: itemWidth 262, so the result is 2*262 + 20 + 32 = 576.
     */
    public static int getContentViewHeight(Context context) {
        Resources resources = context.getResources();

        int rows = resources.getInteger(R.integer.chooser_partial_rows);
        int columns = resources.getInteger(R.integer.chooser_partial_columns);
        int indicatorHeight = resources.getDimensionPixelOffset(R.dimen.chooser_pager_indicator_height);
        int padding = resources.getDimensionPixelOffset(R.dimen.chooser_partial_recycler_padding);
        int space = resources.getDimensionPixelOffset(R.dimen.chooser_partial_item_margin);
        int w = resources.getDisplayMetrics().widthPixels;
        int itemWidth = (w - (padding * 2)) / columns;
        int itemHeight = itemWidth - (space * 2);
        return (rows * (itemHeight + (space * 2))) + indicatorHeight + (padding * 2);
    }

    /**
     * Adds the tab strip height to the content height, giving the full height the picker occupies.
     */
    public static int getTotalHeight(Context context) {
        return context.getResources().getDimensionPixelOffset(R.dimen.chooser_tab_layout_height)
                + getContentViewHeight(context);
    }

    private void setUpEventSubscribers() {
        // A fresh composite is made on each resume, because disposeEventSubscribers unsubscribes
        // the old one and sets the field to null.
        mSubscriptions = new CompositeSubscription();
        mSubscriptions.add(RxEventFactory.get().subscribe(BuyStickerEvent.class, new Action1<BuyStickerEvent>() {
            @Override
            public void call(BuyStickerEvent event) {
                alertPurchaseSticker(event.getSticker());
            }
        }));
        mSubscriptions.add(RxEventFactory.get().subscribe(MyFxItemsUpdateEvent.class, new Action1<MyFxItemsUpdateEvent>() {
            @Override
            public void call(MyFxItemsUpdateEvent myFxItemsUpdateEvent) {
                // Owned items changed, so the overlay choosers and the "my" chooser reload their
                // data.
                onDataChange(1);
            }
        }));
    }

    private void disposeEventSubscribers() {
        if (mSubscriptions != null) {
            mSubscriptions.unsubscribe();
            mSubscriptions = null;
        }
    }

    private void build() {
        // The list is cleared before the loaded check, so a build attempted too early leaves no
        // pages behind.
        removeAllChildLayouts();

        if(!MediaContentManager.get().isContentLoaded()) {
            AppLog.e("[ALO]", "AloVideoFragment app content is not loaded yet before build");
            return;
        }
        // The "my" chooser is rebuilt into its own container on each build and uses the existing
        // mChooserMediator.
        mMyChooser = new AloVideoMyChooser(this, mChooserMediator).create(mMyChooserContainer);
        mMyChooser.setTabButton(mMyChooserButton);

        addChildLayouts(configChildLayouts());
        final int pageCount = mChoosers.size();
        AloVideoChooser[] allCoolers = new AloVideoChooser[pageCount];
        mChoosers.toArray(allCoolers);

        AloVideoChooser startChooser = null;

        // Tabs are rebuilt in chooser order, so tab i matches pager page i; choosers without a tab
        // button get no tab.
        mTabStrip.clearAllTab();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < pageCount; i++) {
            AloVideoChooser chooser = allCoolers[i];
            chooser.onCreateTabButton(inflater, mTabStrip);

            ImageButton v = chooser.getTabButton();
            if (v != null) {
                mTabStrip.addTab(v);
            }

            if(chooser.isStartChooser()) {
                startChooser = chooser;
            }
        }

        mAdapter = new FixedViewPagerAdapter<AloVideoChooser>(allCoolers);
        if (mViewPager != null) {
            mViewPager.setAdapter(mAdapter);
        }

        // The chooser flagged as the start chooser wins; otherwise the first page is picked. The
        // tab strip is also told the start index directly.
        if (startChooser != null) {
            select(startChooser);
            final int index = mChoosers.indexOf(startChooser);
            mTabStrip.onPageSelected(index);
        } else {
            if(pageCount > 0) {
                select(allCoolers[0]);
            }
        }

        // The store button is appended after every chooser tab, so it has no pager page and only
        // calls the host listener.
        ImageButton shopBtn = (ImageButton) inflater.inflate(R.layout.chooser_tab_button, mTabStrip, false);
        shopBtn.setImageResource(R.drawable.tab_overlaysticker_store);
        mTabStrip.addTab(shopBtn);

        shopBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mOnItemListener != null) {
                    mOnItemListener.onItemShopClick();
                }
            }

        });
        // Set last. resetChildLayouts and onDataChange do nothing until a build has finished.
        mBuildDone = true;
    }

    /**
     * Each palette's type is read from the first element of its "list"; path(0) on an empty list
     * gives text that matches neither known type.
     */
    public AloVideoChooser[] configChildLayouts() {
        mOverlayChoosers.clear();
        final List<JsonNode> palettes = MediaContentManager.get().getFxItemList().palettes();
        AloVideoChooser[] chooserLayouts = new AloVideoChooser[palettes.size()];

        String paletteType;
        JsonNode palette, item;
        AloVideoOverlayChooser overlayChooser;
        for (int i = 0; i < chooserLayouts.length; ++i) {
            palette = palettes.get(i);
            item = palette.get("list").path(0);
            paletteType = item.path("type").asText();
            if (paletteType.equals(PALETTE_TYPE_COLOR_FILTER)) {
                // Only the last color-filter palette stays in mFilterChooser, which is the one
                // that clearCheckState(0) and onDataChange(0) act on.
                mFilterChooser = new AloVideoFilterChooser(this, palette);
                chooserLayouts[i] = mFilterChooser;
            } else if (paletteType.equals(PALETTE_TYPE_OVERLAY_STICKER)) {
                overlayChooser = new AloVideoOverlayChooser(this, mChooserMediator, palette);
                mOverlayChoosers.add(overlayChooser);
                chooserLayouts[i] = overlayChooser;
            }
        }
        // The second palette is marked as the start chooser, so at least two palettes must be
        // present.
        chooserLayouts[1].setSelectWhenStart(true);
        return chooserLayouts;

    }

    public void removeAllChildLayouts() {
        mChoosers.clear();
    }

    public void addChildLayout(AloVideoChooser layout) {
        mChoosers.add(layout);
    }

    public void addChildLayouts(AloVideoChooser[] layouts) {
        for (AloVideoChooser layout : layouts) {
            mChoosers.add(layout);
        }
    }

    /**
     * Full reset: clears the filter and overlay checks, applies video type 0 and refreshes the
     * clear button.
     */
    public void resetChildLayouts() {
        if (!mBuildDone) return;

        clearCheckState(0);
        clearCheckState(1);
        mAloVideoManager.applyVideo(0, mFirebaseAnalytics);

        updateTabView();
    }

    public void resetChildLayouts(int id) {
        if (!mBuildDone) return;

        // Id 0 clears only the filter checks without changing the video. Id 1 clears overlays,
        // applies type 0 and refreshes the tabs. Other ids do nothing.
        if (id == 0) {
            clearCheckState(id);
        } else if (id == 1) {
            clearCheckState(id);
            mAloVideoManager.applyVideo(0, mFirebaseAnalytics);
            updateTabView();
        }
    }

    /*package*/
    void onOpenedChanged(AloVideoChooser layout, boolean isOpened) {
        layout.onOpenedChanged(isOpened);
        // Opening a type 2 chooser shows the "my" chooser container, and closing it hides the
        // container; the visibility checks avoid setting the same state again.
        if (layout.getChooserType() == 2) {
            if (isOpened && !isMyChooserShown()) {
                mMyChooserContainer.setVisibility(View.VISIBLE);
            } else if (!isOpened && isMyChooserShown()) {
                mMyChooserContainer.setVisibility(View.GONE);
            }
        }
    }

    public AloVideoChooser getCurrentChooser() {
        return mCurrentChooser;
    }

    private boolean isMyChooserShown() {
        return mMyChooserContainer.getVisibility() == View.VISIBLE;
    }

    private void showClearButton() {
        if (mClearButton.getVisibility() != View.VISIBLE)
            mClearButton.setVisibility(View.VISIBLE);
    }

    private void hideClearButton() {
        if (mClearButton.getVisibility() != View.GONE)
            mClearButton.setVisibility(View.GONE);
    }

    private void updateTabView() {
        // The clear button is visible exactly while at least one overlay entry is in the sync map.
        // The posted event lets choosers redraw their check marks.
        if (mChooserMediator.getSyncMapSize() > 0) {
            showClearButton();
        } else {
            hideClearButton();
        }
        RxEventFactory.get().post(new UpdateStickerCheckStateEvent());
    }

    public void clearCheckState(int id) {
        if (id == 0) {
            mFilterChooser.clearCheck();
        } else if (id == 1) {
            // The mediator's map is emptied before each chooser's checks are cleared, so
            // updateTabView afterwards sees size 0.
            mChooserMediator.clearSyncMap();
            for (AloVideoOverlayChooser chooser : mOverlayChoosers) {
                chooser.clearCheck();
            }
            mMyChooser.clearCheck();
        }
    }

    private void ensureOverlayVideo() {
        // Entering type 13 drops the filter checks; if that type is already active, existing
        // overlays are kept.
        if (mAloVideoManager.getCurrentVideoType() != 13) {
            clearCheckState(0);
            mAloVideoManager.applyVideo(13, mFirebaseAnalytics);
        }
    }

    public void removeOverlay(ModelEntry<FxItem> syncModelEntry) {
        removeOverlay(syncModelEntry, false);
    }

    /**
     * Overlays are keyed by the item's "part" property, so removal is by part rather than by
     * entry.
     */
    private void removeOverlay(ModelEntry<FxItem> syncModelEntry, boolean aniOn) {
        final AloRtcOverlayVideoFilter videoFilter = (AloRtcOverlayVideoFilter) mAloVideoManager.getCurrentVideo();
        videoFilter.removeOverlayChild(syncModelEntry.getModel().getProperty("part").asText(), aniOn);
    }

    /**
     * One overlay per part. If the part is taken, the previous entry is unchecked in whichever
     * chooser the mediator maps it to and removed without animation, then the new one is loaded.
     * The replaced entry, or null, is returned.
     */
    private ModelEntry<FxItem> addOverlayByPart(final AloVideoChooser syncChooser, final ModelEntry<FxItem> syncModelEntry) {
        final AloRtcOverlayVideoFilter videoFilter = (AloRtcOverlayVideoFilter) mAloVideoManager.getCurrentVideo();
        final String part = syncModelEntry.getModel().getProperty("part").asText();
        ModelEntry<FxItem> removedModelEntry = null;
        if (videoFilter.hasOverlayChild(part)) {
            removedModelEntry = videoFilter.getOverlayChild(part).getModelEntry();
            mChooserMediator.getSyncChooser(removedModelEntry)
                .setSyncCheck(removedModelEntry, false);
            removeOverlay(removedModelEntry);
        }
        addOverlay(syncChooser, syncModelEntry);
        return removedModelEntry;
    }

    public void addOverlay(final ModelEntry<FxItem> entry) {
        addOverlay(null, entry);
    }

    private void addOverlay(final AloVideoChooser syncChooser, final ModelEntry<FxItem> entry) {
        final FxItem item = entry.getModel();

        // The analytics event is logged when the load starts, before it is known whether the
        // bitmap arrives.
        LogEvent.logOverlayFilter(mFirebaseAnalytics, item.getName());

        // The item id is used as the Glide signature, so cached bitmaps are keyed per item.
        mMediaRequestManager
        .load(AppCache.getMediaUrl(item.getId(), "overlay_sticker.png"))
        .signature(new StringSignature(item.getId()))
        .into(new SimpleTarget<Bitmap>() {

            @Override
            public void onLoadStarted(Drawable placeHolder) {
                // Blocks further overlay clicks until this load reaches onResourceReady or
                // onLoadFailed.
                isLoadingResource = true;
                if (mOnItemListener != null) {
                    mOnItemListener.onItemLoad();
                }
            }

            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                if (mOnItemListener != null) {
                    mOnItemListener.onItemLoadDone();
                }
                // The video may have changed while the bitmap loaded, so the bitmap is attached
                // only if the current video is still an overlay filter.
                final Object currentVideo = mAloVideoManager.getCurrentVideo();
                final AloRtcOverlayVideoFilter videoFilter = currentVideo instanceof AloRtcOverlayVideoFilter
                        ? (AloRtcOverlayVideoFilter) currentVideo : null;
                if (videoFilter != null) {
                    videoFilter.addOverlayChild(new VideoOverlayChild(resource, entry), item.getProperty("part").asText(), true);
                    isLoadingResource = false;
                    updateTabView();
                }
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                if (mOnItemListener != null) {
                    mOnItemListener.onItemLoadDone();
                }
                isLoadingResource = false;
            }

    	});

    }

    public void onDataChange(int type) {
        if (!mBuildDone) return;
        // Type 0 refreshes the filter chooser. Type 1 refreshes every overlay chooser and the "my"
        // chooser.
        if (type == 0) {
            mFilterChooser.updateData();
        } else if (type == 1) {
            for (AloVideoOverlayChooser chooser : mOverlayChoosers) {
                chooser.updateData();
            }
            mMyChooser.updateData();
        }
    }

    private void alertPurchaseSticker(final FxItem item) {
        // Items without matching goods only log an error and show no dialog.
        final Goods goods = MediaContentManager.get().getFxItemList().getGoodsByFxItem(item);
        if (goods == null) {
            AppLog.e("[ALO]", "cannot find goods node by fxitem.");
            return;
        }
        final String goodsId = goods.getId();

        // With a goods id, the dialog offers buy, preview and cancel. With an empty id, a single
        // cancel option is shown under the not-for-sale title, with no listener.
        if (!TextUtils.isEmpty(goodsId)) {
            final CharSequence[] items = {
                getContext().getText(R.string.sticker_buy),
                getContext().getText(R.string.sticker_preview),
                getContext().getText(R.string.sticker_buy_cancel)
            };

            ListDialogFragment.createBuilder(getContext(), getFragmentManager())
            .useLightTheme()
            .setIcon(R.drawable.ico_popheader_star)
            .setTitle(item.getName())
            .setItems(items)
            .setRequestCode(POPUP_REQUEST_CODE_PURCHASE_STICKER)
            .setListener(new IListDialogListener() {
                @Override
                public void onListItemSelected(CharSequence value, int number, int requestCode) {
                    if (requestCode == POPUP_REQUEST_CODE_PURCHASE_STICKER) {
                        // The number is the index in items, so 0 is buy, 1 opens the store screen
                        // for this goods id, and cancel falls through to default.
                        switch (number) {
                            case 0: {
                                // 구매
                                requestPurchaseItem(goodsId, getLoginCredential());
                            }
                            break;
                            case 1: {
                                // 미리보기
                                Intent intent = new Intent(getContext(), StickerStoreActivity.class);
                                intent.putExtra("sticker_id", goodsId);
                                startActivity(intent);
                            }
                            break;
                            default:
                            break;
                        }
                    }
                }
            })
            .show();
        } else {

            final CharSequence[] items = {
                getContext().getText(R.string.sticker_buy_cancel)
            };

            ListDialogFragment.createBuilder(getContext(), getFragmentManager())
            .useLightTheme()
            .setIcon(R.drawable.ico_popheader_star)
            .setTitle(R.string.do_not_sale)
            .setItems(items)
            .setRequestCode(POPUP_REQUEST_CODE_PURCHASE_STICKER)
            .show();

        }
    }

    private void requestPurchaseItem(final String productId, final String credential) {
        // The host is told a purchase has started before the request is built.
        mOnItemListener.onPurchase();

        new InventoryPurchaseItemApiCommand()
        .productId(productId)
        .credential(credential)
        .event(new RestApiCommand.ApiCallEvent<JsonNode>() {
            @Override
            public void onApiCall(RestApiCommand<? extends JsonNode> cmd, Observable<JsonNode> observable) {
                // The command class name keys the subscription, so a new purchase call cancels and
                // replaces one that is still in flight.
                final String key = cmd.getClass().getCanonicalName();
                AppLog.i("[ALOREST]", "<JsonNode> onApiCall(): api command type is " + key);

                Subscription sub = getMultipleSubscription().getSubscription(key);
                if (sub != null) {
                    sub.unsubscribe();
                    getMultipleSubscription().remove(key);
                }

                // The request runs on the io scheduler, and the result is delivered on the main
                // thread, where the prefs and listener updates happen.
                sub = observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<JsonNode>() {

                    @Override
                    public void onCompleted() {
                        unSubscribeListener(key);
                    }

                    @Override
                    public void onError(Throwable e) {
                        errorEvent("InventoryItem", e);
                    }

                    @Override
                    public void onNext(JsonNode item) {
                        // On success the new "star" balance is stored as star_coin and owned items
                        // are fetched again, which later reaches onDataChange(1) through
                        // MyFxItemsUpdateEvent. On failure the whole response goes to the host.
                        if(item.get("success").asBoolean(false)) {
                            Prefs.getPrefs().putInt("star_coin", item.get("star").asInt());
                            MediaContentManager.get().fetchMyFxItems(getLoginCredential());
                            mOnItemListener.onPurchaseDone();
                        } else {
                            mOnItemListener.onFailPurchase(item);
                        }

                    }
                });

                // Stored under the same key, so onCompleted and the next call can find and release
                // it.
                getMultipleSubscription().add(key, sub);
            }
        })
        .execute();
    }
}
