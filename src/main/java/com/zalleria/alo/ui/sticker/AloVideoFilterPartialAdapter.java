/*
 * Binds one page of filter entries to grid cells, loading each thumbnail through a shared Glide
 * request and showing a selection mark taken from the host adapter's check state. Local positions
 * are turned into global positions using the offset given at construction. As a result, checks,
 * clicks and host queries all use positions in the full list. Recycled cells cancel their pending
 * image request.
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

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.StringSignature;
import com.zalleria.alo.AppCache;
import com.zalleria.alo.R;
import com.zalleria.alo.common.SizeUtil;

public class AloVideoFilterPartialAdapter extends AloVideoPartialAdapter<AloVideoFilterPartialAdapter.ViewHolder> {

    /**
     * Only the first list-size file name is used for thumbnails.
     */
    private static String[] sListSizeFileName = SizeUtil.getListSizeFileName();
    private final LayoutInflater mInflater;
    private Context mContext;
    private HostMultiSelector mMultiSelector;
    private int mCellSize;
    private BitmapRequestBuilder<String, Bitmap> mPhotoRequestManager;

    public AloVideoFilterPartialAdapter(Context context, HostMultiSelector multiSelector, int hostOfffset, int cellSize) {
        super(hostOfffset);
        mContext = context;
        mMultiSelector = multiSelector;
        mCellSize = cellSize;
        mInflater = LayoutInflater.from(context);
        // Built once and reused for every cell: each load is decoded as a bitmap at the cell size,
        // fully disk cached and shown without animation.
        mPhotoRequestManager = Glide.with(context)
                .fromString()
                .asBitmap()
                .override(mCellSize, mCellSize)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate();
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layout = mInflater.inflate(R.layout.chooser_partial_filter_item_layout, parent, false);
        return new ViewHolder(layout, mMultiSelector);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        String id = mData.get(position).getModel().getId();
        String fileName = sListSizeFileName[0];
        String url = AppCache.getMediaUrl(id, fileName);

        // The item id, used as the signature, becomes part of Glide's cache key for the image.
        mPhotoRequestManager.load(url)
                .signature(new StringSignature(id))
                .into(viewHolder.mImage);

        // Redraws the mark on a reused holder from the host's stored state.
        viewHolder.updateView();
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
        // Cancels any pending load so a late image does not land in a cell that now shows another
        // item.
        Glide.clear(holder.mImage);
    }

    public class ViewHolder extends HostViewHolder
            implements Checkable, View.OnClickListener {

        ImageSwitcher mSelector;
        ImageView mImage;

        public ViewHolder(View itemView, HostMultiSelector multiSelector) {
            super(itemView, multiSelector);

            mImage = (ImageView) itemView.findViewById(R.id.video_image);
            mSelector = (ImageSwitcher) itemView.findViewById(R.id.video_selector);
            itemView.setOnClickListener(this);
        }

        @Override
        public int getHostPosition() {
            // The local adapter position is converted to a global one by the base class, using
            // this page's offset.
            return getOriginalPosition(getAdapterPosition());
        }

        @Override
        public boolean isSelectable() {
            return true;
        }

        @Override
        public void setSelectable(boolean selectable) {
            // Only redraws; the argument is ignored and cells stay selectable.
            this.updateView();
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
            if(getHostPosition()!=0){//The first cell never shows the selection mark
                mSelector.setSelected(checked);
            }
            // Also writes the state to the host, which skips the write when the state is
            // unchanged.
            mHostAdapter.setChecked(getHostPosition(), getItemId(), checked);
        }

        @Override
        public boolean isChecked() {
            return mHostAdapter.isChecked(getHostPosition(), getItemId());
        }

        @Override
        public void toggle() {
            // Flips the stored state without redrawing the mark.
            int position = getHostPosition();
            boolean activated = mHostAdapter.isChecked(position, getItemId());
            mHostAdapter.setChecked(position, getItemId(), !activated);
        }

        @Override
        public void onClick(View v) {
            int localPosition = getAdapterPosition();
            // The entry is read from this page's data by local position, while the click is
            // reported with the host position.
            performItemClick(v, getHostPosition(), getItemId(), mData.get(localPosition));
        }

        public void updateView() {
            // Reapplies the stored state; since it matches what is stored, only the mark can
            // change.
            boolean checked = mHostAdapter.isChecked(getHostPosition(), getItemId());
            setChecked(checked);
        }
    }
}
