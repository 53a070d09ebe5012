/*
 * Binds one page's slice of FxItem entries into grid cells that show a Glide thumbnail, a paid or
 * free marker, and remaining time for paid items. Each ViewHolder converts its position in the
 * page to a position in the host list through getOriginalPosition. Checked state is read and
 * written through the host adapter rather than stored in the holder. Clicks are throttled and
 * passed on only for free items or for paid items that have not expired.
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

public class AloVideoMyPartialAdapter extends AloVideoPartialAdapter<AloVideoMyPartialAdapter.ViewHolder> {

    private HostMultiSelector mMultiSelector;

    private final LayoutInflater mInflater;

    /**
     * One Glide request template, sized to a square cell, caching all variants on disk, and with
     * the fade-in removed. Each bind starts a load from it.
     */
    private BitmapRequestBuilder<String, Bitmap> mPhotoRequestManager;
    private Context mContext;

    private int mCellSize;

    private static final long ONCLICK_DELAY_DURATION = 300l;
    /**
     * Every holder on this page shares this timestamp, so the throttle applies across all cells of
     * the page rather than per cell. It starts at construction time, so a click within 300 ms of
     * creation is ignored.
     */
    private long mLastClickTimestamp = System.currentTimeMillis();

    public AloVideoMyPartialAdapter(Context context, HostMultiSelector multiSelector, int offset, int cellSize) {

        super(offset);
        mContext = context;
        mMultiSelector = multiSelector;
        mCellSize = cellSize;
        mInflater = LayoutInflater.from(context);

        mPhotoRequestManager = Glide.with(context)
                .fromString()
                .asBitmap()
                .override(mCellSize, mCellSize)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate(); // Fade 이펙트를 제거

    }

    @Override
    public int getItemCount() {
        return mData.size();
    }


    @Override
    public AloVideoMyPartialAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.chooser_partial_overlay_item_layout, parent, false);
        return new ViewHolder(view, mMultiSelector);
    }


    @Override
    public void onBindViewHolder(AloVideoMyPartialAdapter.ViewHolder holder, int position) {
        ModelEntry<FxItem> entry = mData.get(position);
        FxItem model = entry.getModel();

        // 해당 섬네일을 가져옴.
        String[] list = SizeUtil.getListSizeFileName();
        // Free items hide the cost marker and the time badge. Paid items are cast to MyFxItem, so
        // a non-free model must be of that type.
        if (model.getFree()) {    // 무료일때
            holder.setCharged(true);
        } else {
            MyFxItem myFxItem = (MyFxItem) model;
            if (false == myFxItem.isExpired()) {  // 유료인데 남았을때.
                // A paid item that is still valid shows a checked marker and its remaining time.
                // An expired paid item shows an unchecked marker and no time badge.
                holder.setCharged(false, true);
                holder.setRemnantTime(myFxItem.getRemnantTimeString());
            } else { // 기간이 지났을때.
                holder.setCharged(false, false);
            }
        }

        // The thumbnail URL is built from the item id and the first entry of the size-name list.
        // The id is also the cache signature, so the same id maps to the same cached bitmap.
        final String photoUrl = AppCache.getMediaUrl(model.getId(), list[0]);
        mPhotoRequestManager
                .load(photoUrl)
                .signature(new StringSignature(model.getId()))
                .into(holder.image);


        // The check mark is drawn from the shared selector at the host-list position, which
        // getOriginalPosition maps from this page's local position.
        holder.updateView(getOriginalPosition(position));
    }



    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);

        // Clearing cancels any pending thumbnail load, so a recycled holder does not receive an
        // image meant for its previous item.
        Glide.clear(holder.image);
    }

    public class ViewHolder extends HostViewHolder implements Checkable, View.OnClickListener  {

        ImageView image;
        ImageSwitcher switcher;
        CheckableImageButton cost;
        ImageView timeBackground;
        TextView timeText;

        public ViewHolder(View v, HostMultiSelector selector) {
            super(v, selector);

            image = (ImageView) v.findViewById(R.id.image);
            switcher = (ImageSwitcher) v.findViewById(R.id.switcher);
            cost = (CheckableImageButton) v.findViewById(R.id.cost);
            timeBackground = (ImageView) v.findViewById(R.id.remnant_bg);
            timeText = (TextView) v.findViewById(R.id.remnant_text);

            v.setOnClickListener(this);
        }

        @Override
        public int getHostPosition() {
            // Converts this holder's position within the page into its position in the host
            // adapter's list.
            return getOriginalPosition(getAdapterPosition());
        }

        @Override
        public void setSelectable(boolean selectable) {
            // The flag is ignored; holders are always selectable, and this call only redraws the
            // check mark.
            updateView();
        }

        @Override
        public boolean isSelectable() {
            return true;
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
        public void setChecked(boolean checked) {    // HostAdapter에게 선택 사실을 알려줌.

            switcher.setSelected(checked);
            // The state lives in the host adapter's shared selector, and the switcher only mirrors
            // it.
            mHostAdapter.setChecked(getHostPosition(), getItemId(), checked);
        }

        @Override
        public boolean isChecked() {    // 실제 상태를 불러옴
            return mHostAdapter.isChecked(getHostPosition(), getItemId()); // HostAdapter 내에서 실제 상태를 가져옴.
        }

        @Override
        public void toggle() {
            setChecked(! isChecked());
        }

        @Override
        public void onClick(View v) {

            long currentTimestamp = System.currentTimeMillis();
            // Clicks that arrive within 300 ms of the last accepted one are dropped; e.g. taps at
            // 1000 ms and 1200 ms keep only the first.
            if (currentTimestamp - mLastClickTimestamp < ONCLICK_DELAY_DURATION) {
                return;
            } else {
                mLastClickTimestamp = currentTimestamp;
            }

            // The local adapter position indexes this page's slice in mData. The listener is given
            // getHostPosition, the position in the full list.
            int hostPosition = getAdapterPosition();
            ModelEntry<FxItem> entry = mData.get(hostPosition);

            //데이터가 충전상태에 따라서 클릭이 활성화가 될때만 동작되게끔 조작한다.
            FxItem item = entry.getModel();
            // Expired paid items fall through without a click, which matches the disabled look set
            // in onBindViewHolder.
            if (item.getFree()) {    // 무료
                performItemClick(v, getHostPosition(), getItemId(), entry);
            } else {
                MyFxItem myFxItem = (MyFxItem) item;
                if (false == myFxItem.isExpired()) {  // 유료인데 남았을때.
                    performItemClick(v, getHostPosition(), getItemId(), entry);
                }
            }
        }


        public void updateView() {
            int hostPosition = getHostPosition();   // position in Host adapter
            switcher.setSelected(mHostAdapter.isChecked(hostPosition, getItemId()));
        }

        public void updateView(int hostPosition) {
            switcher.setSelected(mHostAdapter.isChecked(hostPosition, getItemId()));
        }

        void setCharged(boolean isCharged) {
            setCharged(isCharged,false);
        }

        void setCharged(boolean isCharged, boolean isEnable) {
            cost.setVisibility(isCharged? View.GONE : View.VISIBLE);
            // The time badge shows only for paid items that are still valid. For example, (false,
            // true) shows both the marker and the badge, (false, false) shows only the unchecked
            // marker, and (true, any) hides both.
            timeBackground.setVisibility(isCharged || !isEnable? View.GONE : View.VISIBLE);
            if (isCharged) {    // 무료상태.
                setRemnantTime("");
            } else {
                cost.setChecked(isEnable);
            }
        }

        void setRemnantTime(String text) {
            timeText.setText(text);
        }


    };



}
