package com.zalleria.alo.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.zalleria.alo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Swipe-aware adapter that groups its items under a header row per category. Items must arrive
 * grouped by category (see SectionGenerator). An empty list shows one empty row.
 * <p/>
 * View types: 0 for an item, 1 for a section header, 404 for the empty row. Subclasses create and
 * bind item and empty rows; the empty row is bound with a null item.
 */
public abstract class SectionedAdapter<T extends Categorizable> extends RecyclerSwipeAdapter<RecyclerView.ViewHolder> {
    public static final int TYPE_ITEM = 0;
    public static final int TYPE_SECTION_HEADER = 1;
    public static final int TYPE_EMPTY = 404;

    protected Context mContext;

    /**
     * Items and SectionHeaders in display order.
     */
    private List<Object> mItems = new ArrayList<>();
    private int mHeaderLayout;

    /**
     * A header row; its title is the category of the items below it.
     */
    public static class SectionHeader {
        private final String mTitle;

        public SectionHeader(String title) {
            mTitle = title;
        }

        public String getTitle() {
            return mTitle;
        }
    }

    private static class SectionHeaderHolder extends RecyclerView.ViewHolder {
        final TextView title;

        SectionHeaderHolder(View v) {
            super(v);
            // The header layout may show no title at all.
            title = (TextView) v.findViewById(R.id.title);
        }
    }

    public SectionedAdapter(Context context) {
        mContext = context;
    }

    /**
     * Replaces the items and rebuilds the section headers.
     */
    public void setItemList(ArrayList<T> items) {
        mItems = SectionGenerator.getSectionsForItems(items);
        notifyDataSetChanged();
    }

    /**
     * @param layout The layout inflated for each section header row.
     */
    public void setCustomHeaderLayout(int layout) {
        mHeaderLayout = layout;
    }

    @Override
    public int getItemCount() {
        return mItems.isEmpty() ? 1 : mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (mItems.isEmpty()) {
            return TYPE_EMPTY;
        }
        if (mItems.get(position) instanceof SectionHeader) {
            return TYPE_SECTION_HEADER;
        }
        return TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_SECTION_HEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(mHeaderLayout, parent, false);
            return new SectionHeaderHolder(v);
        }
        return onCreateItemViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        switch (viewType) {
            case TYPE_SECTION_HEADER:
                SectionHeaderHolder headerHolder = (SectionHeaderHolder) holder;
                if (headerHolder.title != null) {
                    headerHolder.title.setText(((SectionHeader) mItems.get(position)).getTitle());
                }
                break;
            case TYPE_EMPTY:
                onBindItemViewHolder(holder, null, viewType);
                break;
            default:
                onBindItemViewHolder(holder, (T) mItems.get(position), viewType);
                break;
        }
    }

    /**
     * Creates an item row (view type 0) or the empty row (view type 404).
     */
    public abstract RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType);

    /**
     * Binds an item row, or the empty row with a null item.
     *
     * @param viewType The row's view type (0 or 404).
     */
    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, T item, int viewType);
}
