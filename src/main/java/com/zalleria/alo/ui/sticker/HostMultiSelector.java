package com.zalleria.alo.ui.sticker;

import android.util.SparseBooleanArray;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Selection shared by the pages of a chooser. Selections are kept by host position (the position
 * across all pages); the item id is not used. The view holders made with this selector are
 * refreshed whenever the selection changes.
 */
public class HostMultiSelector {
    private final SparseBooleanArray mSelections = new SparseBooleanArray();
    private final List<WeakReference<HostViewHolder>> mHolders = new ArrayList<WeakReference<HostViewHolder>>();

    public HostMultiSelector() {
    }

    void bindHolder(HostViewHolder holder) {
        mHolders.add(new WeakReference<HostViewHolder>(holder));
    }

    public boolean isSelected(int position, long id) {
        return mSelections.get(position);
    }

    public void setSelected(int position, long id, boolean selected) {
        mSelections.put(position, selected);
        refreshHolders();
    }

    /**
     * @return The selected host positions in ascending order.
     */
    public List<Integer> getSelectedPositions() {
        List<Integer> positions = new ArrayList<Integer>();
        for (int i = 0; i < mSelections.size(); i++) {
            if (mSelections.valueAt(i)) {
                positions.add(mSelections.keyAt(i));
            }
        }
        return positions;
    }

    public void clearSelections() {
        mSelections.clear();
        refreshHolders();
    }

    /**
     * Lets every live holder that shows an item re-read its state. Holders gone or not attached to
     * an item are skipped.
     */
    protected void refreshHolders() {
        // A copy, because a refreshed holder may write the selection back.
        List<WeakReference<HostViewHolder>> holders = new ArrayList<WeakReference<HostViewHolder>>(mHolders);
        for (WeakReference<HostViewHolder> ref : holders) {
            HostViewHolder holder = ref.get();
            if (holder == null || holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                continue;
            }
            holder.setSelectable(holder.isSelectable());
            holder.setActivated(isSelected(holder.getHostPosition(), holder.getItemId()));
        }
        // Drop the references whose holders are gone.
        Iterator<WeakReference<HostViewHolder>> it = mHolders.iterator();
        while (it.hasNext()) {
            if (it.next().get() == null) {
                it.remove();
            }
        }
    }
}
