/*
 * Splits one list of the user's FxItem entries into pages for a ViewPager. Each page is a grid
 * RecyclerView backed by its own AloVideoMyPartialAdapter, which holds one slice of the list.
 * Every page shares one HostMultiSelector, so checked state is kept by position in the full list
 * and is not lost when a page is destroyed and rebuilt. Page adapters call back into this class
 * through the HostAdapter methods for check state and data lookups. setDataList replaces the list,
 * clears selections and rebuilds the pages.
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

public class AloVideoMyAdapter extends PagerAdapter
        implements AloVideoPartialAdapter.HostAdapter {

    private Context mContext;
    private AloVideoMyChooser mAloVideoChooser;

    private List<ModelEntry<FxItem>> mData = Collections.emptyList();
    /**
     * Page adapters that are currently instantiated, keyed by page index. Entries are added in
     * instantiateItem and removed in destroyItem, so clearCheck can only refresh pages that are
     * alive.
     */
    private SparseArrayCompat<AloVideoMyPartialAdapter> mPartialAdapters = new SparseArrayCompat<>();

    private HostMultiSelector mHostMultiSelector = new HostMultiSelector();

    private final int mCellSize;
    private final int mRows;
    private final int mColumns;

    public AloVideoMyAdapter(Context context, AloVideoMyChooser aloVideoChooser) {
        mContext = context;
        mAloVideoChooser = aloVideoChooser;

        final Resources resources = context.getResources();
        mRows = resources.getInteger(R.integer.chooser_partial_rows);
        mColumns = resources.getInteger(R.integer.chooser_partial_columns);

        int padding = resources.getDimensionPixelOffset(R.dimen.chooser_partial_recycler_padding);
        int margin = resources.getDimensionPixelOffset(R.dimen.chooser_partial_item_margin);
        // Cell width in pixels is the screen width minus the recycler padding on both sides,
        // divided among the columns, minus the item margin on both sides; e.g. 1080 px, padding
        // 16, 4 columns and margin 4 give (1080-32)/4-8 = 254.
        mCellSize = (resources.getDisplayMetrics().widthPixels - padding * 2) / mColumns - margin * 2;
    }

    @Override
    public int getCount() {
        return getChildAdapterCount();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        View view = LayoutInflater.from(mContext).inflate(R.layout.chooser_partial_recycler_layout, container, false);

        // Page p covers entries from p*cells up to p*cells+cells; e.g. with 12 cells, page 2
        // starts at 24. The size check ends the last page early when the list runs out.
        int feedsCount = getPageCellCount();
        int offset = position * feedsCount;
        List<ModelEntry<FxItem>> data = new ArrayList<>();
        for (int i=offset;i<offset+feedsCount && i < mData.size();i++) {
            data.add(mData.get(i));
        }

        GridLayoutManager layoutManager = new GridLayoutManager(mContext, mColumns);
        // offset is passed down so the page adapter can map its local positions back to positions
        // in mData.
        AloVideoMyPartialAdapter adapter = new AloVideoMyPartialAdapter(mContext, mHostMultiSelector, offset, mCellSize);
        adapter.bind(data, this);
        adapter.setOnItemClickListener(mAloVideoChooser);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.partial_recycler_list);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);

        container.addView(view);
        mPartialAdapters.put(position, adapter);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        mPartialAdapters.remove(position);
        container.removeView((View)object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes the ViewPager destroy and re-instantiate every page on
        // notifyDataSetChanged, which is how new slices are built after setDataList.
        return POSITION_NONE;
    }

    @Override
    public boolean isChecked(int position, long id) {
        return mHostMultiSelector.isSelected(position, id);
    }

    @Override
    public void setChecked(int position, long id, boolean checked) {
        // The selector is written only when the state actually changes, so a repeated call with
        // the same value does nothing.
        if (mHostMultiSelector.isSelected(position, id) != checked) {
            mHostMultiSelector.setSelected(position, id, checked);
        }
    }

    @Override
    public ModelResult contains(ModelEntry<?> object) {
        // Entries are matched by FxItem id, not by reference or key, and the first equal id wins.
        // The cast requires the entry to wrap an FxItem.
        final String objectId = ((FxItem) object.getModel()).getId();
        for (ModelEntry<FxItem> e : mData) {
            if (e.getModel().getId().equals(objectId)) {
                return new ModelResult(true, e);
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
        List<ModelEntry<?>> objects = new ArrayList<>();
        // Selected positions index mData directly, so they are only meaningful for the current
        // list; this is why setDataList clears them.
        List<Integer> positions = mHostMultiSelector.getSelectedPositions();
        int size = positions.size();
        for (int i=0;i<size;i++) {
            objects.add(mData.get(positions.get(i)));
        }

        return objects;
    }

    @Override
    public boolean hasCheckedObjects() {
        return mHostMultiSelector.getSelectedPositions().size() > 0;
    }

    @Override
    public void clearCheck() {
        mHostMultiSelector.clearSelections();

        // Walks the page indices and refreshes only the pages still held in mPartialAdapters, so
        // their check marks redraw from the cleared selector.
        int count = getChildAdapterCount();
        for (int i=0;i<count;i++) {
            AloVideoMyPartialAdapter adapter = mPartialAdapters.get(i);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public int getPageCellCount() {
        return mColumns * mRows;
    }
    public int getChildAdapterCount() {
        if (mData != null) {
            // Rounds up so a partly filled last page still counts; e.g. 25 entries with 12 cells
            // give 3 pages, and an empty list gives 0.
            return (int) Math.ceil((double)mData.size() / (double) getPageCellCount());
        } else {
            return 0;
        }
    }

    public int getChildAdapter(int position) {
        // Maps a position in the full list to its page index; e.g. position 25 with 12 cells lands
        // on page 2.
        int childPosition = (int) Math.floor((double) position / (double) getPageCellCount());
        if (childPosition < 0 && childPosition >= getChildAdapterCount()) {
            throw  new IllegalArgumentException();
        }

        return childPosition;
    }

    private AloVideoMyPartialAdapter getChildAdpater(int position) {
        final int child = getChildAdapter(position);
        return mPartialAdapters.get(child);
    }


    public void setDataList(List<ModelEntry<FxItem>> dataList) {
        // Selections are cleared before the swap because they are keyed by positions in the old
        // list.
        mHostMultiSelector.clearSelections();
        mData = dataList;
        notifyDataSetChanged();
    }

}
