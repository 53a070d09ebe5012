package com.zalleria.alo.ui.sticker;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A holder whose selection lives in a HostMultiSelector shared by several page adapters. The
 * selector refreshes the holder through setSelectable and setActivated when the selection
 * changes.
 */
public abstract class HostViewHolder extends RecyclerView.ViewHolder {
    private final HostMultiSelector mMultiSelector;

    public HostViewHolder(View itemView, HostMultiSelector multiSelector) {
        super(itemView);
        mMultiSelector = multiSelector;
        mMultiSelector.bindHolder(this);
    }

    /**
     * @return The position of this holder's item across all pages.
     */
    public abstract int getHostPosition();

    public abstract boolean isSelectable();

    public abstract void setSelectable(boolean selectable);

    public abstract boolean isActivated();

    public abstract void setActivated(boolean activated);
}
