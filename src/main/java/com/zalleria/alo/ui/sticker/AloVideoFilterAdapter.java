/*
 * Splits a flat list of filter entries into ViewPager pages, each holding a grid RecyclerView of
 * rows × columns cells driven by its own partial adapter. All page adapters share one selector, so
 * checks are stored by global position in the whole list. Each page adapter gets the global index
 * of its first cell to translate its local positions. Live page adapters are kept by page number
 * so that clearing checks can redraw the visible pages, and setDataList rebuilds all pages.
 */
package com.zalleria.alo.ui.sticker;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.SparseArrayCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.zalleria.alo.R;
import com.zalleria.alo.model.FxItem;
import com.zalleria.alo.model.ModelEntry;
import com.zalleria.alo.model.ModelResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AloVideoFilterAdapter extends PagerAdapter implements AloVideoPartialAdapter.HostAdapter {

    private final int mRows;
    private final int mColumns;
    private final int mPadding;
    private final int mCellMargin;
    /**
     * Square cell edge in pixels, derived from the screen width in the constructor.
     */
    private final int mCellSize;

    private Context mContext;
    private AloVideoFilterChooser mAloVideoChooser;
    private List<ModelEntry<FxItem>> mData = Collections.emptyList();
    /**
     * Shared by every page adapter, so a check made on one page is visible to all pages.
     */
    private HostMultiSelector mHostMultiSelector = new HostSingleSelector();
    /**
     * Holds only the pages the pager currently keeps; destroyItem removes them.
     */
    private SparseArrayCompat<AloVideoFilterPartialAdapter> mPartialAdapters = new SparseArrayCompat<>();

    public AloVideoFilterAdapter(Context context, AloVideoFilterChooser aloVideoChooser){
        mContext = context;
        mAloVideoChooser = aloVideoChooser;
        Resources res = context.getResources();
        mRows = res.getInteger(R.integer.chooser_partial_rows);
        mColumns = res.getInteger(R.integer.chooser_partial_columns);
        mPadding = res.getDimensionPixelOffset(R.dimen.chooser_partial_recycler_padding);
        mCellMargin = res.getDimensionPixelOffset(R.dimen.chooser_partial_item_margin);
        // For example, a 1080 px screen with 16 px padding, 4 columns and a 4 px margin gives 1048
        // / 4 - 8 = 254 px per cell.
        int swidth = res.getDisplayMetrics().widthPixels - mPadding * 2;
        mCellSize = swidth / mColumns - mCellMargin * 2;
    }

    @Override
    public int getCount() {
        return getChildAdapterCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View rootView = LayoutInflater.from(mContext).inflate(R.layout.chooser_partial_recycler_layout, container, false);

        // Page 2 with 8 cells per page takes indices 16 to 23, stopping early at the end of mData.
        int pageCellCount = getPageCellCount();
        int i = pageCellCount * position;
        int end = i + pageCellCount;
        List<ModelEntry<FxItem>> data = new ArrayList<>();
        for(;;) {
            if(i >= end) break;
            if(i >= mData.size()) break;
            data.add(mData.get(i));
            i++;
        }

        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(mContext, mColumns);
        // The offset is the global index of the page's first cell, which lets the page map its
        // local positions to the shared selector.
        AloVideoFilterPartialAdapter adapter = new AloVideoFilterPartialAdapter(mContext, mHostMultiSelector, pageCellCount * position, mCellSize);
        adapter.bind(data, this);
        adapter.setOnItemClickListener(mAloVideoChooser);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.partial_recycler_list);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);

        container.addView(rootView);
        // Replaces any adapter stored earlier for this page number.
        mPartialAdapters.put(position, adapter);
        return rootView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        mPartialAdapters.remove(position);
        View view = (View)object;
        container.removeView(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages hold a slice of mData, so every page is rebuilt when the data changes.
        return POSITION_NONE;
    }

    @Override
    public boolean isChecked(int position, long id) {
        return mHostMultiSelector.isSelected(position, id);
    }

    @Override
    public void setChecked(int position, long id, boolean checked) {
        // Writes to the selector only when the state actually changes.
        if(mHostMultiSelector.isSelected(position, id) != checked) {
            mHostMultiSelector.setSelected(position, id, checked);
        }
    }

    @Override
    public ModelResult contains(ModelEntry<?> entry) {
        // Matches by FxItem id rather than entry identity and returns this adapter's own entry,
        // found by a linear scan over the whole list.
        FxItem item = (FxItem)entry.getModel();
        String id = item.getId();

        for(ModelEntry<FxItem> me : mData) {
            FxItem i = (FxItem)me.getModel();
            if(i.getId().equals(id)) {
                return new ModelResult(true, (ModelEntry)me);
            }
        }
        return new ModelResult(false);
    }

    @Override
    public ModelEntry<?> getData(int position) {
        return mData.get(position);
    }

    @Override
    public List<Integer> getCheckedPositions() {
        return mHostMultiSelector.getSelectedPositions();
    }

    @Override
    public List<ModelEntry<?>> getCheckedObjects() {
        // Selected positions are used as global indices into mData.
        List<ModelEntry<?>> checked = new ArrayList<>();
        List<Integer> checkedPositions = mHostMultiSelector.getSelectedPositions();
        int size = checkedPositions.size();
        for (int i = 0; i< size; i++) {
            checked.add(mData.get(checkedPositions.get(i)));
        }
        return checked;
    }

    @Override
    public boolean hasCheckedObjects() {
        int size = mHostMultiSelector.getSelectedPositions().size();
        if(size > 0) {
            return true;
        }
        return false;
    }

    @Override
    public void clearCheck() {
        // Only pages currently held are redrawn; other pages read the cleared selector when they
        // are next built.
        mHostMultiSelector.clearSelections();
        int count = getChildAdapterCount();
        for (int i = 0; i< count; i++) {
            AloVideoFilterPartialAdapter adapter = mPartialAdapters.get(i);
            if(adapter!=null) adapter.notifyDataSetChanged();
        }
    }

    public int getPageCellCount(){
        return mColumns * mRows;
    }

    public int getChildAdapterCount() {
        if(mData != null) {
            // Rounds up so a partial last page counts: 17 entries at 8 per page give 3 pages, and
            // an empty list gives 0.
            return (int) Math.ceil((double) mData.size() / (double) getPageCellCount());
        }
        return 0;
    }

    public int getChildAdapter(int adapterPosition) {
        // Page index of a global position; for example, position 17 at 8 cells per page is on page
        // 2.
        int i = (int) Math.floor((double) adapterPosition / (double) getPageCellCount());
        if(i < 0 && i >= getChildAdapterCount()) {
            throw new IllegalArgumentException();
        }
        return i;
    }

    private AloVideoFilterPartialAdapter getChildAdpater(int hostPosition) {
        int i = getChildAdapter(hostPosition);
        return mPartialAdapters.get(i);
    }

    /**
     * The list is stored as given, and checks held in the selector are left as they are.
     */
    public void setDataList(List<ModelEntry<FxItem>> list) {
        mData = list;
        notifyDataSetChanged();
    }
}
