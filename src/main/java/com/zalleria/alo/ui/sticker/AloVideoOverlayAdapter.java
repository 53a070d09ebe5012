/*
 * Splits one flat list of effect entries into ViewPager pages of rows times columns cells. Each
 * page is a RecyclerView grid driven by its own partial adapter, which sees only its slice plus
 * its starting offset. Selection lives in one shared HostMultiSelector keyed by global list
 * position, and the partial adapters read and write it back through the HostAdapter methods here.
 * Callers set the list with setDataList and then call notifyPartialDataSetChanged, which rebinds
 * the live pages and refreshes the page count.
 */
package com.zalleria.alo.ui.sticker;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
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

public class AloVideoOverlayAdapter extends PagerAdapter implements AloVideoPartialAdapter.HostAdapter {
    private Context mContext;
    private AloVideoOverlayChooser mAloVideoChooser;
    /**
     * Shared by every page's partial adapter, so a check made on one page can be seen from any
     * other page by its global position.
     */
    private HostMultiSelector mHostMultiSelector = new HostMultiSelector();

    /**
     * Starts empty so that page counting and slicing work before any list is set.
     */
    private List<ModelEntry<FxItem>> mData = Collections.emptyList();

    private final int mRows;
    private final int mColumns;
    private final int mPadding;
    private final int mCellSize;
    /**
     * Square edge of a grid cell in pixels, derived once from the screen width in the constructor.
     */
    private final int mCellMargin;

    /**
     * Holds the partial adapters of the pages currently instantiated, keyed by page index. Entries
     * are added in instantiateItem and dropped in destroyItem, so a lookup for a page off screen
     * returns null.
     */
    private SparseArrayCompat<AloVideoOverlayPartialAdapter> mPartialAdapters = new SparseArrayCompat<>();

    public AloVideoOverlayAdapter(Context context, AloVideoOverlayChooser adapter) {
        mContext = context;
        mAloVideoChooser = adapter;

        final Resources resources = mContext.getResources();
        mRows = resources.getInteger(R.integer.chooser_partial_rows);
        mColumns = resources.getInteger(R.integer.chooser_partial_columns);
        mPadding = resources.getDimensionPixelOffset(R.dimen.chooser_partial_recycler_padding);
        mCellMargin = resources.getDimensionPixelOffset(R.dimen.chooser_partial_item_margin);

        // Takes the screen width less both side paddings, splits it evenly across the columns,
        // then subtracts a margin on each side of the cell. For example, 1080 px with padding 16,
        // four columns and margin 4 gives (1080 - 32) / 4 = 262, and a cell of 254.
        int columnWidth = (resources.getDisplayMetrics().widthPixels - (mPadding * 2)) / mColumns;
        mCellSize = columnWidth - (mCellMargin * 2);
    }

    @Override
    public int getCount() {
        return getChildAdapterCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final View view = LayoutInflater.from(mContext).inflate(R.layout.chooser_partial_recycler_layout, container, false);

        // Page slice bounds in global positions; with 4 columns and 2 rows, page 2 covers 16 up to
        // but not including 24.
        final int itemPerAdapter = getPageCellCount();
        final int fromIdx = position * itemPerAdapter;
        final int toIdx = fromIdx + itemPerAdapter;

        // Collect data for child adapter
        final List<ModelEntry<FxItem>> partialData = new ArrayList<>();
        // Stops at the list end, so the last page may hold fewer cells; with 20 entries, page 2
        // gets only entries 16 to 19.
        for (int i = fromIdx; i < toIdx; i++) {
            if (i < mData.size()) {
                partialData.add(mData.get(i));
            } else {
                break;
            }
        }

        final GridLayoutManager lm = new GridLayoutManager(mContext, mColumns);
        // The offset fromIdx lets the page map its local adapter positions back to global ones.
        final AloVideoOverlayPartialAdapter pa = new AloVideoOverlayPartialAdapter(mContext, mHostMultiSelector, fromIdx, mCellSize);
        pa.bind(partialData, this);
        pa.setOnItemClickListener(mAloVideoChooser);

        final RecyclerView rv = view.findViewById(R.id.partial_recycler_list);
        rv.setAdapter(pa);
        rv.setLayoutManager(lm);

        container.addView(view);

        mPartialAdapters.put(position, pa);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        mPartialAdapters.remove(position);
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public boolean isChecked(int position, long id) {
        return mHostMultiSelector.isSelected(position, id);
    }

    @Override
    public void setChecked(int position, long id, boolean checked) {
        // Writes to the shared selector only when the state actually changes.
        if (mHostMultiSelector.isSelected(position, id) != checked) {
            mHostMultiSelector.setSelected(position, id, checked);
        }
    }

    @Override
    public ModelResult contains(ModelEntry<?> item) {
        // Matches by effect id with a linear scan over the whole list; the item's model must be an
        // FxItem or the cast fails.
        String filename = ((FxItem) item.getModel()).getId();
        for (ModelEntry<FxItem> entry : mData) {
            FxItem fi = entry.getModel();
            if (fi.getId().equals(filename)) {
                return new ModelResult(true, entry);
            }
        }
        return new ModelResult(false);
    }

    @Override
    public ModelEntry<?> getData(int position) {
        // Takes a global position, not a page-local one.
        return mData.get(position);
    }

    @Override
    public List<Integer> getCheckedPositions() {
        return mHostMultiSelector.getSelectedPositions();
    }

    @Override
    public List<ModelEntry<?>> getCheckedObjects() {
        List<ModelEntry<?>> selecteds = new ArrayList<>();
        for (int position : mHostMultiSelector.getSelectedPositions()) {
            // Drops selected positions that fall outside the current list, such as ones recorded
            // before a shorter list was set.
            if (position >= 0 && position < mData.size()) {
                selecteds.add(mData.get(position));
            }
        }
        return selecteds;
    }

    @Override
    public boolean hasCheckedObjects() {
        return mHostMultiSelector.getSelectedPositions().size() > 0;
    }

    @Override
    public void clearCheck() {
        // Clears the shared selection first, then rebinds each live page so its holders re-read
        // the now empty state. Pages not instantiated pick up the cleared state when they are
        // created.
        mHostMultiSelector.clearSelections();
        int count = getChildAdapterCount();
        for (int i = 0; i < count; i++) {
            AloVideoOverlayPartialAdapter pa = mPartialAdapters.get(i);
            if (pa != null) {
                pa.notifyDataSetChanged();
            }
        }
    }

    int getPageCellCount() {
        return mColumns * mRows;
    }

    private int getChildAdapterCount() {
        if (mData != null) {
            // Rounds up so that a partly filled last page still counts; 20 entries with 8 cells
            // per page give 3 pages, and an empty list gives 0.
            return (int) Math.ceil(mData.size() / (double) getPageCellCount());
        }
        return 0;
    }

    public int getChildAdapter(int position) {
        // Maps a global position to its page by integer division; position 17 with 8 cells per
        // page lands on page 2.
        int childAdapter = (int) Math.floor((double) position / getPageCellCount());
        if (childAdapter < 0 && childAdapter >= getChildAdapterCount()) {
            throw new IllegalArgumentException();
        }
        return childAdapter;
    }

    /**
     * Returns null when the page holding that position is not currently instantiated.
     */
    private AloVideoOverlayPartialAdapter getChildAdpater(int position) {
        int adapter = getChildAdapter(position);
        return mPartialAdapters.get(adapter);
    }

    public void setDataList(List<ModelEntry<FxItem>> data) {
        this.mData = data;
    }

    /**
     * Rebuilds the same slices as instantiateItem for each live page and rebinds them. This is
     * needed because the final notifyDataSetChanged alone leaves existing pages in place under the
     * default PagerAdapter position policy, so their grids would keep the old slice.
     */
    public void notifyPartialDataSetChanged() {
        int count = getChildAdapterCount();
        int itemPerAdapter = getPageCellCount();

        Log.i("AloVideoOverlayAdapter", "notifyPartialDataSetChanged, mPartialAdapters count : " + count);

        for(int i = 0; i < count; i++) {
            AloVideoOverlayPartialAdapter pa = mPartialAdapters.get(i);
            if(pa != null) {
                final int fromIdx = i * itemPerAdapter;
                final int toIdx = fromIdx + itemPerAdapter;

                // Collect data for child adapter
                final List<ModelEntry<FxItem>> partialData = new ArrayList<>();
                for (int j = fromIdx; j < toIdx; j++) {
                    if (j < mData.size()) {
                        partialData.add(mData.get(j));
                    } else {
                        break;
                    }
                }
                pa.bind(partialData, this);
                pa.notifyDataSetChanged();

                Log.i("AloVideoOverlayAdapter", "notifyPartialDataSetChanged, mPartialAdapters i : " + i + ", count : " +
                        count + " palette id: " + mAloVideoChooser.getChooserId());
            }
        }
        // Lets the ViewPager pick up a changed page count.
        notifyDataSetChanged();
    }
}
