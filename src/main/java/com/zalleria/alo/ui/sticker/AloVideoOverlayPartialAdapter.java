/*
 * Renders one pager page's slice of effect entries as grid cells, each with a Glide-loaded
 * thumbnail, a cost badge and, for owned timed items, a remaining-time label. Selection is not
 * stored here: each holder converts its adapter position to a global one by adding the page
 * offset, then asks the host adapter. Taps are debounced by one timestamp shared by all holders of
 * the adapter. After that, free items and unexpired owned items fire the item click listener,
 * while all others post a BuyStickerEvent.
 */
package com.zalleria.alo.ui.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.StringSignature;
import com.google.android.material.internal.CheckableImageButton;
import com.zalleria.alo.AppCache;
import com.zalleria.alo.R;
import com.zalleria.alo.common.SizeUtil;
import com.zalleria.alo.model.FxItem;
import com.zalleria.alo.model.ModelEntry;
import com.zalleria.alo.model.MyFxItem;
import com.zalleria.alo.ui.event.BuyStickerEvent;
import com.zalleria.alo.ui.event.RxEventFactory;

public class AloVideoOverlayPartialAdapter extends AloVideoPartialAdapter<AloVideoOverlayPartialAdapter.ViewHolder> {
    private Context mContext;
    private HostMultiSelector mMultiSelector;
    private final LayoutInflater mInflater;
    private BitmapRequestBuilder<String, Bitmap> mPhotoRequestManager;
    /**
     * Starts at construction time, so taps within the first 300 ms after the page is built are
     * ignored.
     */
    private long mLastClickTimestamp = System.currentTimeMillis();

    private static final long ONCLICK_DELAY_DURATION = 300L;

    private int mCellSize;

    public class ViewHolder extends HostViewHolder implements Checkable, View.OnClickListener, View.OnLongClickListener {
        ImageView image;
        ImageSwitcher switcher;
        CheckableImageButton cost;
        ImageView timeBackground;
        TextView timeText;

        public ViewHolder(View view, HostMultiSelector multiSelector) {
            super(view, multiSelector);
            image = view.findViewById(R.id.image);
            switcher = view.findViewById(R.id.switcher);
            cost = view.findViewById(R.id.cost);
            timeBackground = view.findViewById(R.id.remnant_bg);
            timeText = view.findViewById(R.id.remnant_text);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public int getHostPosition() {
            // With page offset 16 and adapter position 3, this yields 19.
            return getOriginalPosition(getAdapterPosition());
        }

        @Override
        public boolean isSelectable() {
            return true;
        }

        @Override
        public void setSelectable(boolean selectable) {
            // Ignores the flag and only refreshes the selected look from the host.
            updateView();
        }

        @Override
        public void setActivated(boolean activated) {
            itemView.setActivated(activated);
        }

        @Override
        public boolean isActivated() {
            return itemView.isActivated();
        }

        @Override
        public void setChecked(boolean checked) {
            // The switcher's selected state is the visual check mark, while the host keeps the
            // actual state.
            switcher.setSelected(checked);
            mHostAdapter.setChecked(getHostPosition(), getItemId(), checked);
        }

        @Override
        public boolean isChecked() {
            return mHostAdapter.isChecked(getHostPosition(), getItemId());
        }

        @Override
        public void toggle() {
            setChecked(!isChecked());
        }

        @Override
        public void onClick(View v) {
            long cur = System.currentTimeMillis();
            // Any click or long click within 300 ms of the last accepted one is dropped, across
            // all cells of this page.
            if(cur - mLastClickTimestamp < ONCLICK_DELAY_DURATION) {
                return;
            }
            mLastClickTimestamp = cur;
            int pos = getAdapterPosition();
            ModelEntry<FxItem> data = mData.get(pos);

            FxItem fxitem = data.getModel();
            // Free items and owned items not yet expired go to the click listener with their
            // global position; every other item posts a BuyStickerEvent instead.
            if(fxitem.getFree()) {
                performItemClick(v, getHostPosition(), getItemId(), data);
            } else if(fxitem instanceof MyFxItem && !((MyFxItem)fxitem).isExpired()) {
                performItemClick(v, getHostPosition(), getItemId(), data);
            } else {
                RxEventFactory.get().post(new BuyStickerEvent(fxitem));
            }
        }

        @Override
        public boolean onLongClick(View v) {
            long cur = System.currentTimeMillis();
            if(cur - mLastClickTimestamp < ONCLICK_DELAY_DURATION) {
                return false;
            }
            mLastClickTimestamp = cur;
            int pos = getAdapterPosition();
            ModelEntry<FxItem> data = mData.get(pos);

            FxItem fxitem = data.getModel();
            // Any item not marked free, owned or not, posts a BuyStickerEvent and consumes the
            // long click; free items return false, so the long click is not consumed.
            if(!fxitem.getFree()) {
                RxEventFactory.get().post(new BuyStickerEvent(fxitem));
                return true;
            }
            return false;
        }

        public void updateView() {
            int pos = getHostPosition();
            switcher.setSelected(mHostAdapter.isChecked(pos, getItemId()));
        }

        void setCharged(boolean charged) {
            setCharged(charged, false);
        }

        /**
         * True is passed for free items: the cost badge and timer background hide and the time
         * text is cleared. Otherwise the badge shows, checked when timed, and the timer background
         * shows only when timed.
         */
        void setCharged(boolean charged, boolean timed) {
            cost.setVisibility(charged ? View.GONE : View.VISIBLE);
            timeBackground.setVisibility(!charged && timed ? View.VISIBLE : View.GONE);
            if(charged) {
                setRemnantTime("");
            } else {
                cost.setChecked(timed);
            }
        }

        void setRemnantTime(String time) {
            timeText.setText(time);
        }
    }

    public AloVideoOverlayPartialAdapter(Context context, HostMultiSelector multiSelector, int offset, int cellSize) {
        super(offset);
        mContext = context;
        mMultiSelector = multiSelector;
        mCellSize = cellSize;
        mInflater = LayoutInflater.from(mContext);

        // One request builder is reused for every bind; it decodes at the square cell size, uses
        // full disk caching and skips the fade-in.
        mPhotoRequestManager = Glide.with(mContext).fromString().asBitmap()
                .override(mCellSize, mCellSize).diskCacheStrategy(DiskCacheStrategy.ALL).dontAnimate();
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = mInflater.inflate(R.layout.chooser_partial_overlay_item_layout, parent, false);
        return new ViewHolder(view, mMultiSelector);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int pos) {
        ModelEntry<FxItem> data = mData.get(pos);
        FxItem fxitem = data.getModel();

        String sizeFileNames[] = SizeUtil.getListSizeFileName();

        // Free items show no badge; unexpired owned items show a checked badge with their
        // remaining time; expired owned items and unowned items show an unchecked badge with no
        // time.
        if(fxitem.getFree()) {
            holder.setCharged(true);
        } else if(fxitem instanceof MyFxItem) {
            if(!((MyFxItem)fxitem).isExpired()) {
                holder.setCharged(false, true);
                holder.setRemnantTime(((MyFxItem)fxitem).getRemnantTimeString());
            } else {
                holder.setCharged(false, false);
            }
        } else {
            holder.setCharged(false, false);
        }

        // Loads the variant named by the first size entry, and the id signature becomes part of
        // Glide's cache key for this load.
        String url = AppCache.getMediaUrl(fxitem.getId(), sizeFileNames[0]);

        mPhotoRequestManager.load(url)
                .signature(new StringSignature(fxitem.getId()))
                .into(holder.image);

        // Holders may be recycled from other positions, so the check mark is refreshed last from
        // the host.
        holder.updateView();
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
        // Cancels any pending load for the recycled holder, so a late thumbnail cannot land on the
        // cell's next item.
        Glide.clear(holder.image);
    }
}
