/*
 * A filter tab built from one palette JSON node. The palette's id serves as both the chooser id
 * and the tab image key, and its name serves as the chooser name. When its page view is created,
 * it fills a paged grid adapter with the palette's entries and forwards item clicks to the layout.
 * All check queries and changes are passed to that adapter, with each entry's key used as its
 * global position.
 */
package com.zalleria.alo.ui.sticker;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.viewpagerindicator.UnderlinePageIndicator;
import com.zalleria.alo.R;
import com.zalleria.alo.manager.MediaContentManager;
import com.zalleria.alo.model.FxItem;
import com.zalleria.alo.model.ModelEntry;
import com.zalleria.alo.model.ModelResult;
import com.zalleria.alo.util.AppLog;

import java.util.List;

public class AloVideoFilterChooser extends AloVideoChooser
        implements AloVideoPartialAdapter.OnItemClickListener {

    private JsonNode mPalette;
    private boolean isLoading = false;

    protected AloVideoFilterAdapter mAdapter;
    protected ViewPager mViewPager;

    public AloVideoFilterChooser(AloVideoLayout layout, JsonNode palette) {
        super(layout);

        mPalette = palette;
        // The palette must have id and name fields; if one is missing, get returns null and asText
        // throws.
        String id = mPalette.get("id").asText();
        String name = mPalette.get("name").asText();
        setChooserId(id);
        setChooserName(name);
        setTabResource(id);
        setChooserType(CHOOSER_TYPE_VIDEO_FILTER);
        // The adapter exists before createView, so check calls also work before any view is built,
        // against an empty list.
        mAdapter = new AloVideoFilterAdapter(mParent.getContext(), this);
    }

    @Override
    protected View createView(ViewGroup container) {

        View contentView = getLayoutInflater().inflate(R.layout.chooser_pager_layout, container, false);
        mViewPager = (ViewPager)contentView.findViewById(R.id.chooser_pager);
        mViewPager.setAdapter(mAdapter);

        UnderlinePageIndicator indicator = (UnderlinePageIndicator)contentView.findViewById(R.id.indicator);
        indicator.setViewPager(mViewPager);
        indicator.setFades(false);

        //loadData
        long time = System.currentTimeMillis();
        // Data is loaded synchronously on the calling thread; on a parse failure only a log line
        // is written and the adapter keeps its earlier list.
        try {
            List<ModelEntry<FxItem>> data = MediaContentManager.get().getFxItemList().getFxItemAsModelEntry(mPalette);
            mAdapter.setDataList(data);
        } catch (JsonProcessingException e) {
            AppLog.e("[ALOREST]", "AloVideoFilterAdapter failed to parse video filter data.");
        }
        time = System.currentTimeMillis() - time;
        AppLog.d("[ALO]", "AloVideoFilterAdapter loads data duration: "+time+"ms");

        // A single page needs no indicator; with zero pages the indicator stays visible.
        if(mAdapter.getCount() == 1) {
            indicator.setVisibility(View.INVISIBLE);
        }
        return contentView;
    }

    @Override
    public View destroyView() {
        // Detaches the adapter so the pager destroys its pages before the base class tears down
        // the view.
        mViewPager.setAdapter(null);
        return super.destroyView();
    }

    @Override
    public boolean isChecked(ModelEntry<?> entry) {
        // The entry's key is taken as its global position in the adapter's list.
        int key = entry.getKey();
        return mAdapter.isChecked(key, key);
    }

    @Override
    public void setChecked(ModelEntry<?> entry, boolean check) {
        int key = entry.getKey();
        if(mAdapter.isChecked(key, 0) != check) {
            mAdapter.setChecked(key, 0, check);
        }
    }

    @Override
    public ModelResult contains(ModelEntry<?> entry)  {
        return mAdapter.contains(entry);
    }

    @Override
    public List<ModelEntry<?>> getCheckedObjects() {
        return mAdapter.getCheckedObjects();
    }

    @Override
    public boolean hasCheckedObjects() {
        return mAdapter.hasCheckedObjects();
    }

    @Override
    public void clearCheck() {
        if(isLoading) return;
        mAdapter.clearCheck();
    }

    @Override
    public void onItemClick(View view, int position, long id, ModelEntry<?> entry) {
        // Forwards the clicked entry with this chooser as its source; the check state is not
        // changed here.
        mParent.onAloVideoItemClick(this, entry);
    }

    @Override
    public void updateData() {
        // Rebuilds every page through the adapter while the selector keeps its checks.
        mAdapter.notifyDataSetChanged();
    }
}
