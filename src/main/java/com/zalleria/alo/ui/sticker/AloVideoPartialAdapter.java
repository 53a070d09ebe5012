/*
 * Serves as the base for per-page grid adapters. bind hands the adapter a slice of the global list
 * and the host adapter, and the fixed offset given at construction converts between slice
 * positions and global ones. bind must run before holders touch mHostAdapter, which is null until
 * then. Clicks go through performItemClick to the optional listener.
 */
package com.zalleria.alo.ui.sticker;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zalleria.alo.model.FxItem;
import com.zalleria.alo.model.ModelEntry;
import com.zalleria.alo.model.ModelResult;

import java.util.Collections;
import java.util.List;

public abstract class AloVideoPartialAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    protected List<ModelEntry<FxItem>> mData = Collections.emptyList();
    private final int mOffset;
    protected HostAdapter mHostAdapter;
    private OnItemClickListener mOnItemClickListener;

    public interface HostAdapter {
        public boolean isChecked(final int position, final long id);
        public void setChecked(final int position, final long id, boolean checked);
        public ModelResult contains(ModelEntry<?> item);
        public ModelEntry<?> getData(int position);
        public List<Integer> getCheckedPositions();
        public List<ModelEntry<?>> getCheckedObjects();
        public boolean hasCheckedObjects();
        public void clearCheck();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int childPosition, long id, ModelEntry<?> item);
    }

    public AloVideoPartialAdapter(int offset) {
        mOffset = offset;
    }

    public void bind(List<ModelEntry<FxItem>> data, HostAdapter hostAdapter) {
        mData = data;
        mHostAdapter = hostAdapter;
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        mOnItemClickListener = l;
    }

    public int getOffset() {
        return mOffset;
    }

    public int getOriginalPosition(final int localPosition) {
        // For example, offset 16 with local position 3 gives global position 19.
        return mOffset + localPosition;
    }

    public int getOffsetPosition(final int globalPosition) {
        // The inverse mapping: global 19 with offset 16 gives 3, and a zero offset leaves the
        // position unchanged.
        return mOffset > 0 ? globalPosition - mOffset : globalPosition;
    }

    protected void performItemClick(View view, int childPosition, long id, ModelEntry<FxItem> item) {
        // Without a listener, a click is silently dropped.
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(view, childPosition, id, item);
        }
    }
}
