/*
 * A fragment that previews one store goods item and lets the user try its stickers on the live
 * video before buying. The goods are chosen through setGoodsId before the view is built.
 * updateGoodsView then fills the name, icon, bullet, price and days, and fills mFxItems for a
 * horizontal list. Tapping a list row toggles its selection in the shared MultiSelector and adds
 * or removes that item's overlay on the current overlay video filter, with one overlay per "part".
 * The buy button sends a purchase command whose result updates the stored star balance. The host
 * context must implement OnStorePreviewListener, which receives the close, star shop, load and
 * purchase events.
 */
package com.zalleria.alo.apps;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bignerdranch.android.multiselector.MultiSelector;
import com.bignerdranch.android.multiselector.SwappingHolder;
import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.signature.StringSignature;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalleria.alo.AppCache;
import com.zalleria.alo.R;
import com.zalleria.alo.alortc.AloRtcOverlayVideoFilter;
import com.zalleria.alo.alortc.AloVideoManager;
import com.zalleria.alo.alortc.VideoOverlayChild;
import com.zalleria.alo.common.SizeUtil;
import com.zalleria.alo.manager.MediaContentManager;
import com.zalleria.alo.model.FxItem;
import com.zalleria.alo.model.Goods;
import com.zalleria.alo.model.ModelEntry;
import com.zalleria.alo.network.InventoryPurchaseItemApiCommand;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.ui.RestApiBasedFragment;
import com.zalleria.alo.ui.sticker.AloVideoChooser;
import com.zalleria.alo.util.AloApplicationPrefs;
import com.zalleria.alo.util.AppLog;
import com.zalleria.alo.util.Prefs;
import com.zalleria.alo.util.PrefsImpl;

import java.util.Collections;
import java.util.List;

import org.webrtc.RtcVideoFormat;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Acts as a preference listener only between onResume and onPause, so any preference change
 * refreshes the star balance label while the fragment is in the foreground.
 */
public class StickerStorePreviewFragment extends RestApiBasedFragment
        implements Prefs.OnPreferenceChangeListener {
    public static final String TAG = StickerStorePreviewFragment.class.getSimpleName();

    /**
     * Of these codes only SUCCESS is compared, in updateGoodsView, to decide whether the item list
     * gets an adapter and is shown.
     */
    private final static int SUCCESS = 200;
    private final static int ERROR_UNKNOWN = 400;
    private final static int ERROR_DATA_SET_NOT_ENOUGH = 500;
    private RecyclerView mGoodsView;
    private TextView mGoodsName;
    private TextView mDaysView;
    private TextView mSalePrice;
    private ImageView mIconView;
    private ImageView mBulletView;
    private TextView mStarCoin;

    private OnStorePreviewListener mOnShopPreviewListener;

    /**
     * Glide builders: the photo builder caches everything on disk and is used for list thumbnails,
     * the main icon and overlay bitmaps; the bullet builder sets no disk cache strategy.
     */
    private BitmapRequestBuilder<String, Bitmap> mPhotoRequestManager;
    private BitmapRequestBuilder<String, Bitmap> mBulletRequestManager;
    /**
     * Starts as an empty list so getItemCount returns 0 before any goods load. Its indexes are the
     * adapter positions that the MultiSelector and the overlay code use.
     */
    private List<ModelEntry<FxItem>> mFxItems = Collections.emptyList();
    private DetailAdapter mAdapter;
    /**
     * Selection state shared by the adapter, every ViewHolder and the fragment's lifecycle
     * methods; onCreate makes it selectable.
     */
    private MultiSelector mMultiSelector = new MultiSelector();
    private int mErrorCode = SUCCESS;

    private Goods mGoods;
    private String mGoodsId;
    /**
     * Static, so it is shared by every instance: set true when an overlay bitmap starts loading
     * and false when it arrives or fails.
     */
    private static boolean isLoadingResource = false;
    private int mIconSize;
    private FirebaseAnalytics mFirebaseAnalytics;

    public static final String FRAG_PRODUCT_ID = "product_id";
    public static final String FRAG_GOODS_POSITION = "position";

    /**
     * -1 means no position; updatePreView sets it and onSaveInstanceState writes it out.
     */
    int mCurrentPosition = -1;
    private boolean fromMenu = false;

    /**
     * Binds mFxItems to thumbnails; selected rows are drawn at full alpha and the others at 0.5.
     */
    class DetailAdapter extends RecyclerView.Adapter<DetailAdapter.ViewHolder> {
        private final LayoutInflater inflater;

        public DetailAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public DetailAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(
                    R.layout.list_item_sticker_preview, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(DetailAdapter.ViewHolder holder, int position) {
            // Index 0 of the size file names is used for thumbnails here, while updateGoodsView
            // uses index 1 for the large icon.
            String[] listSizeFileName = SizeUtil.getListSizeFileName();
            String modelId = mFxItems.get(position).getModel().getId();
            // The model id is the cache signature, so each model's cached bitmap is keyed by its
            // id; override scales the image to the icon size read in onAttach.
            mPhotoRequestManager
                    .load(AppCache.getMediaUrl(modelId, listSizeFileName[0]))
                    .signature(new StringSignature(modelId))
                    .override(mIconSize, mIconSize)
                    .into(holder.item);
            if(mMultiSelector.isSelected(position,getItemId(position))){
                holder.itemView.setAlpha(1);
            }else{
                holder.itemView.setAlpha((float)0.5);
            }
            // The null drawable keeps SwappingHolder from painting a selection background; the
            // dimmed alpha alone marks unselected rows, and the checked flag is kept in step with
            // the selector.
            holder.setSelectionModeBackgroundDrawable(null);
            holder.setChecked(mMultiSelector.isSelected(position,
                    this.getItemId(position)));
        }

        @Override
        public int getItemCount() {
            return mFxItems.size();
        }

        /**
         * Uses the entry's key as the adapter position, so the key must match the entry's index in
         * mFxItems. The full refresh rebinds every row's alpha.
         */
        void deselect(ModelEntry<FxItem> entry){
            int position = entry.getKey();
            if(mMultiSelector.isSelected(position,
                    getItemId(position))) {
                mMultiSelector.setSelected(position,
                        getItemId(position), false);
            }
            notifyDataSetChanged();
        }

        public class ViewHolder extends SwappingHolder implements Checkable, View.OnClickListener {
            ImageView item;
            private boolean mChecked;

            /**
             * Rows start dimmed; onBindViewHolder then sets the alpha that matches the selection.
             */
            public ViewHolder(View itemView) {
                super(itemView, mMultiSelector);
                item = (ImageView) itemView.findViewById(R.id.goods_set_item);
                itemView.setAlpha((float)0.5);
                itemView.setOnClickListener(this);
            }

            /**
             * After select() the selector state decides the action: a now-selected row gets its
             * overlay, which replaces any overlay on the same part; a deselected row's overlay is
             * removed with animation.
             */
            @Override
            public void onClick(View view) {
                int position = getLayoutPosition();

                select();
                if(mMultiSelector.isSelected(position,getItemId())){
                    ensureOverlayFilter();
                    addOverlayByPart(mFxItems.get(position));
                    itemView.setAlpha(1);
                }else{
                    removeOverlay(mFxItems.get(position), true);
                    itemView.setAlpha((float)0.5);
                }
            }

            @Override
            public void setChecked(boolean checked) {
                mChecked = checked;
            }

            @Override
            public boolean isChecked() {
                return mChecked;
            }

            @Override
            public void toggle() {
               setChecked(!mChecked);
            }

            /**
             * Only when tapSelection returns true does the holder flip mChecked and write it back
             * as the selection, so the selector follows the checked flag. Every row is then
             * rebound.
             */
            public void select() {
                if (mMultiSelector.tapSelection(this)) {
                    toggle();
                    mMultiSelector.setSelected(ViewHolder.this, mChecked);
                    DetailAdapter.this.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stores the position in the arguments; onStart copies it into mCurrentPosition.
     */
    public static StickerStorePreviewFragment newInstance(int goodPosition) {
        StickerStorePreviewFragment shopPreviewFragment = new StickerStorePreviewFragment();

        Bundle args = new Bundle();
        args.putInt(FRAG_GOODS_POSITION, goodPosition);
        shopPreviewFragment.setArguments(args);

        return shopPreviewFragment;
    }

    /**
     * Fails fast with a ClassCastException naming the context if the host does not implement the
     * listener. The icon dimension is truncated to whole pixels.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mOnShopPreviewListener = (OnStorePreviewListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnStorePreviewListener");
        }

        mIconSize = (int)getContext().getResources().getDimension(R.dimen.shop_sticker_icon_size);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        // Must run before any tap, since the holders toggle through tapSelection.
        mMultiSelector.setSelectable(true);
        mPhotoRequestManager = Glide.with(getContext())
                .fromString()
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate();
        mBulletRequestManager = Glide.with(getContext())
                .fromString()
                .asBitmap()
                .dontAnimate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shop_sticker_preview, container, false);
        mIconView = (ImageView) view.findViewById(R.id.preview_icon);
        mGoodsName = (TextView) view.findViewById(R.id.preview_goods_name);
        mSalePrice = (TextView) view.findViewById(R.id.sale_price);
        mDaysView = (TextView) view.findViewById(R.id.preview_day);
        mBulletView = (ImageView) view.findViewById(R.id.preview_bullet);
        mGoodsView = (RecyclerView) view.findViewById(R.id.set_items_list);
        mStarCoin = (TextView) view.findViewById(R.id.preview_coin);

        view.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnShopPreviewListener != null) {
                    mOnShopPreviewListener.onClosePreviewClick();
                }
            }
        });
        // The star balance label also opens the star shop through the listener.
        view.findViewById(R.id.preview_coin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnShopPreviewListener.onStarShopClick();
            }
        });
        final View detail = view.findViewById(R.id.detail);
        // Toggles the detail panel. isShown is also false while an ancestor is hidden, and in that
        // case the panel is set to visible.
        view.findViewById(R.id.preview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (detail.isShown()) {
                    detail.setVisibility(View.GONE);
                } else {
                    detail.setVisibility(View.VISIBLE);
                }
            }
        });
        view.findViewById(R.id.buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Buys whatever mGoodsId holds at tap time, with the login credential from the
                // base class.
                requestPurchaseItem(mGoodsId, getLoginCredential());
            }
        });

        // Both calls need the views found above. updateGoodsView returns early while mGoodsId is
        // empty, so the goods must be set before the view is created for the content to appear.
        updateStar();
        updateGoodsView();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final LinearLayoutManager layout = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.HORIZONTAL, false);
        mGoodsView.setLayoutManager(layout);
        // setHasFixedSize tells the list that item changes do not change its own size.
        mGoodsView.setHasFixedSize(true);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reattaches the adapter built in updateGoodsView and resets the selection to the first
        // row only. For example, with 3 items, positions 0 to 2 are cleared and then 0 is
        // selected.
        if(mAdapter != null) {
            mGoodsView.setAdapter(mAdapter);
            for(int i = 0; i < mFxItems.size(); i++){
                mMultiSelector.setSelected(i, mAdapter.getItemId(i), false);
            }
            mMultiSelector.setSelected(0, mAdapter.getItemId(0), true);
            mAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // The arguments' position wins; mCurrentPosition is used only when the fragment has no
        // arguments.
        Bundle bundle = getArguments();
        if(bundle != null){
            int position = bundle.getInt(FRAG_GOODS_POSITION);
            updatePreView(position);
        }else if(mCurrentPosition != -1){
            updatePreView(mCurrentPosition);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause so the listener is not left registered while
        // paused.
        PrefsImpl.getPrefs().registerOnPreferenceChangeListener(this);
    }
    @Override
    public void onPause(){
        super.onPause();
        PrefsImpl.getPrefs().unregisterOnPreferenceChangeListener(this);
        // Clears all try-on overlays whenever the fragment leaves the foreground.
        removeOverlayAll();
    }   
    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(FRAG_GOODS_POSITION, mCurrentPosition);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden) {
            if (mAdapter != null) {
                mMultiSelector.setSelected(0, mAdapter.getItemId(0), true);
            }
            ensureOverlayFilter();
            // Casts right after ensureOverlayFilter; the first entry is added only when no overlay
            // exists and there is at least one item.
            if(((AloRtcOverlayVideoFilter)AloVideoManager.get().getCurrentVideo()).
                    getOverlayCount() == 0 && mFxItems.size() > 0) {
                ModelEntry<FxItem> entry = mFxItems.get(0);
                if (entry != null) {
                    addOverlayByPart(entry);
                }
            }
        }else{
            removeOverlayAll();
        }
    }

    @Override
    public void onPreferenceChanged(SharedPreferences pref, String key) {
        updateStar();
    }

    /**
     * Only records the position; nothing on screen changes.
     */
    public void updatePreView(int position){
        mCurrentPosition = position;
    }

    /**
     * Installs the given adapter and resets the selection to the first row, the same steps as in
     * onActivityCreated; a null adapter is ignored.
     */
    private void updateDetailAdapter(final DetailAdapter adapter) {
        if (adapter != null) {
            mAdapter = adapter;
            mGoodsView.setAdapter(mAdapter);
            for(int i = 0; i < mFxItems.size(); i++){
                mMultiSelector.setSelected(i, mAdapter.getItemId(i), false);
            }
            mMultiSelector.setSelected(0, mAdapter.getItemId(0), true);
            mAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Needs mAdapter, which updateGoodsView creates only when there are at least two items.
     */
    public void deselect(ModelEntry<FxItem> entry){
        mAdapter.deselect(entry);

    }

    /**
     * Seeds the first item's overlay when capture starts with an empty overlay filter, the same as
     * when the fragment becomes visible again.
     */
    public void onCameraCaptureStart(RtcVideoFormat failToAlphaFormat, int fps, boolean bCrop) {
        ensureOverlayFilter();
        if( ((AloRtcOverlayVideoFilter)AloVideoManager.get().getCurrentVideo()).getOverlayCount() == 0 && mFxItems.size() > 0) {
            ModelEntry<FxItem> entry = mFxItems.get(0);
            if (entry != null) {
                addOverlayByPart(entry);
            }
        }

    }

    public void onCameraCaptureStop() {

    }

    /**
     * The empty id makes updateGoodsView return early until goods are set again.
     */
    public void resetGoodsId(){
        mGoodsId = "";
        mGoods = null;
    }

    /**
     * Looks the goods up by id and sets fromMenu, which the int overload leaves as it was.
     */
    public void setGoodsId(String goodsId){
        resetGoodsId();
        fromMenu = true;
        mGoodsId = goodsId;
        mGoods = MediaContentManager.get().getFxItemList().getGoodsById(goodsId);
    }

    /**
     * Looks the goods up by the int and takes mGoodsId from the goods it finds.
     */
    public void setGoodsId(int cagegory){
        resetGoodsId();
        mGoods = MediaContentManager.get().getFxItemList().getGoodsById(cagegory);
        mGoodsId = mGoods.getId();
    }

    public void updateGoodsView(){
        if(TextUtils.isEmpty(mGoodsId)){
            return;
        }
        // If the goods data fails to parse, the empty default is kept, so the list is hidden and
        // no stickers can be tried.
        List<ModelEntry<FxItem>> entries = Collections.emptyList();
        try {
            entries = MediaContentManager.get().getFxItemList().fxitems(mGoods.data());
        } catch (JsonProcessingException e) {
        }
        // A set with fewer than two entries offers no choice, so the list is hidden. For example,
        // with 1 entry the list is gone but mFxItems still holds it, so the show and capture paths
        // can still overlay it.
        if( entries.size() < 2){
            mGoodsView.setVisibility(View.GONE);
        }else{
            if(mErrorCode == SUCCESS) {
                DetailAdapter adapter = new DetailAdapter(getContext());

                mGoodsView.setAdapter(adapter);
                mGoodsView.setVisibility(View.VISIBLE);
                mAdapter = adapter;
            }else{
                mGoodsView.setVisibility(View.GONE);
            }
        }
        // Assigned after the adapter is built; this is safe because the adapter reads mFxItems
        // each time it binds or counts.
        mFxItems = entries;

        mGoodsName.setText(mGoods.getName());
        String[] listSizeFileName = SizeUtil.getListSizeFileName();
        String modelId = mGoods.getId();
        String url = AppCache.getMediaUrl(modelId, listSizeFileName[1]);
        mPhotoRequestManager
                .load(url)
                .signature(new StringSignature(modelId))
                .into(mIconView);


        // Only the first bullet's "id" is used; path() returns a missing node instead of null when
        // the array or field is absent.
        ArrayNode node = mGoods.getBullet();
        if (node != null) {
            modelId = node.path(0).path("id").asText();
            url = AppCache.getMediaUrl(modelId, SizeUtil.getBulletSizeFileName());
            mBulletView.setVisibility(View.VISIBLE);
            mBulletRequestManager.load(url).into(mBulletView);
        } else {
            mBulletView.setVisibility(View.GONE);
        }
        // For example, a sale price of 120 and 30 days show as "120Stars" and "30Days".
        mSalePrice.setText(formatWithStarsText(mGoods.getSalePrice().intValue()));
        mDaysView.setText(formatWithDaysText(mGoods.getDays().intValue()));
    }

    public void updateStar() {
        // Reads the balance from AloApplicationPrefs with 0 as the default; it runs at view
        // creation and on every preference change.
        int starCoin = AloApplicationPrefs.getPrefs().getInt("star_coin", 0);

        mStarCoin.setText(Integer.toString(starCoin));
    }

    private String formatWithStarsText(int price) {
        return String.format("%dStars", price);
    }

    private String formatWithDaysText(int day) {
        return String.format("%dDays", day);
    }

    // Video type 13 is the overlay sticker filter
    private void ensureOverlayFilter() {
        AloVideoManager manager = AloVideoManager.get();
        // Applies the filter only when another type is current, so a filter that is already active
        // is not reapplied.
        if (manager.getCurrentVideoType() != 13) {
            manager.applyVideo(13, mFirebaseAnalytics);
        }
    }

    /**
     * Keeps one overlay per "part": an existing child on this entry's part is deselected in the
     * list and removed without animation before the new entry's bitmap is loaded.
     */
    public void addOverlayByPart(ModelEntry<FxItem> entry){
        AloVideoManager manager = AloVideoManager.get();
        AppLog.d("[ALO]", "video filter before preview type: " + manager.getCurrentVideoType() + " thread: " + Thread.currentThread().getName());
        AloRtcOverlayVideoFilter video = (AloRtcOverlayVideoFilter)manager.getCurrentVideo();
        AppLog.d("[ALO]", "video filter after overlay video " + video + " thread: " + Thread.currentThread().getName());
        String part = entry.getModel().getProperty("part").asText();
        if(video.hasOverlayChild(part)){
            VideoOverlayChild child = video.getOverlayChild(part);
            ModelEntry<FxItem> fitem = child.getModelEntry();
            deselect(fitem);
            removeOverlay(fitem);
        }
        addOverlay(entry);
    }
    /**
     * Public entry point that adds an overlay without a chooser.
     */
    public void addOverlay(ModelEntry<FxItem> entry){
        addOverlay(null, entry);
    }

    /**
     * Loading is asynchronous. The listener hears onItemLoad when loading starts and
     * onItemLoadDone on either success or failure, and the bitmap is attached only in
     * onResourceReady.
     */
    private void addOverlay(@Nullable AloVideoChooser videoChooser, final ModelEntry<FxItem> data) {
        final FxItem model = data.getModel();
        mPhotoRequestManager
                .load(AppCache.getMediaUrl(model.getId(), "overlay_sticker.png"))
                .signature(new StringSignature(model.getId()))
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        isLoadingResource = true;
                        if(mOnShopPreviewListener != null) {
                            mOnShopPreviewListener.onItemLoad();
                        }
                    }

                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        if(mOnShopPreviewListener != null) {
                            mOnShopPreviewListener.onItemLoadDone();
                        }
                        Object currentVideo = AloVideoManager.get().getCurrentVideo();
                        AloRtcOverlayVideoFilter overlayVideo = currentVideo instanceof AloRtcOverlayVideoFilter
                                ? (AloRtcOverlayVideoFilter) currentVideo : null;
                        // The current video may be gone or be another filter by the time the
                        // bitmap arrives. In that case the bitmap is simply not attached.
                        if (overlayVideo != null) {
                            // The child keeps its ModelEntry, which lets addOverlayByPart find and
                            // deselect it later by part.
                            overlayVideo.addOverlayChild(new VideoOverlayChild(resource, data), model.getProperty("part").asText(), true);
                        }
                        isLoadingResource = false;
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        if(mOnShopPreviewListener != null) {
                            mOnShopPreviewListener.onItemLoadDone();
                        }
                        isLoadingResource = false;
                    }
                });
    }

    public void removeOverlay(ModelEntry<FxItem> data) {
        removeOverlay(data, false);
    }

    /**
     * The early return means the cast below is reached only while video type 13 is current; the
     * child is removed by its part key.
     */
    private void removeOverlay(ModelEntry<FxItem> data, boolean animate) {
        if (AloVideoManager.get().getCurrentVideoType() != 13) {
            return;
        }

        AloRtcOverlayVideoFilter overlayVideo = (AloRtcOverlayVideoFilter)AloVideoManager.get().getCurrentVideo();
        overlayVideo.removeOverlayChild(data.getModel().getProperty("part").asText(), animate);
    }

    /**
     * Does nothing unless video type 13 is current; otherwise it drops every overlay child at
     * once.
     */
    private void removeOverlayAll() {
        if (AloVideoManager.get().getCurrentVideoType() != 13) {
            return;
        }

        AloRtcOverlayVideoFilter overlayVideo = (AloRtcOverlayVideoFilter) AloVideoManager.get().getCurrentVideo();
        overlayVideo.removeAllOverlayChild();
    }

    private void requestPurchaseItem(String productId, String credential) {
        // The listener hears about the purchase before the command is sent; onItemPurchaseDone is
        // called from onNext or onError.
        mOnShopPreviewListener.onItemPurchase();
        new InventoryPurchaseItemApiCommand()
                .productId(productId)
                .credential(credential)
                .event(new RestApiCommand.ApiCallEvent<JsonNode>() {
                    @Override
                    public void onApiCall(RestApiCommand<? extends JsonNode> command, Observable<JsonNode> observable) {
                        // Subscriptions are keyed by the command's class name, so an earlier
                        // in-flight purchase is unsubscribed and replaced and only one runs at a
                        // time.
                        final String key = command.getClass().getCanonicalName();
                        AppLog.i("[ALOREST]", "<JsonNode> onApiCall(): api command type is " + key);
                        Subscription subscription = getMultipleSubscription().getSubscription(key);
                        if (subscription != null) {
                            subscription.unsubscribe();
                            getMultipleSubscription().remove(key);
                        }

                        // The network work runs on the io scheduler, and results arrive on the
                        // main thread, where the views and Toast are touched.
                        subscription = observable
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber<JsonNode>() {
                                    @Override
                                    public void onCompleted() {
                                        // Completion only releases the keyed listener; the done
                                        // callback has already come from onNext.
                                        unSubscribeListener(key);
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        errorEvent("InventoryItem", e);
                                        mOnShopPreviewListener.onItemPurchaseDone();
                                    }

                                    @Override
                                    public void onNext(JsonNode item) {
                                        // The response must carry a "star" field; writing the new
                                        // balance to the preferences also triggers this fragment's
                                        // preference listener while it is resumed.
                                        Prefs.getPrefs().putInt("star_coin", item.get("star").asInt());
                                        Toast.makeText(getContext(), R.string.compelete_buy, Toast.LENGTH_SHORT).show();
                                        mOnShopPreviewListener.onItemPurchaseDone();
                                        // After a successful purchase the fragment closes itself
                                        // through the activity's back handling.
                                        getActivity().onBackPressed();
                                    }
                                });

                        getMultipleSubscription().add(key, subscription);
                    }
                }).execute();
    }

    /**
     * Host callbacks: onItemLoad and onItemLoadDone bracket each overlay bitmap load, and
     * onItemPurchase and onItemPurchaseDone bracket each purchase request.
     */
    public interface OnStorePreviewListener {

        void onClosePreviewClick();

        void onStarShopClick();

        void onItemLoad();
        void onItemLoadDone();

        void onItemPurchase();
        void onItemPurchaseDone();
    }
}
