/*
 * Presents one palette, described by a JSON node, as a chooser tab. The constructor reads the
 * palette's id and name and builds the paging adapter. createView wires a ViewPager and underline
 * indicator and loads the palette's effects from MediaContentManager into that adapter, and
 * updateData reloads them later. Check queries and updates are forwarded to the adapter, and
 * setSyncCheck also reports changes to the mediator and the shared sync map. Item clicks from any
 * page reach the parent layout with this chooser as the source. destroyView relies on createView
 * having run, since mViewPager is only assigned there.
 */
package com.zalleria.alo.ui.sticker;

import android.util.Log;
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

public class AloVideoOverlayChooser extends AloVideoSyncChooser implements AloVideoPartialAdapter.OnItemClickListener {
    private boolean isLoading = false;
    private JsonNode mPalette;

    protected AloVideoOverlayAdapter mAdapter;
    protected ViewPager mViewPager;

    public AloVideoOverlayChooser(AloVideoLayout parent, AloVideoChooserMediator mediator, JsonNode entry) {
        super(parent, mediator);
        mPalette = entry;
        // The palette node must carry "id" and "name"; the id serves as both the chooser id and
        // the tab resource.
        String name = entry.get("id").asText();
        String displayName = entry.get("name").asText();
        setChooserId(name);
        setChooserName(displayName);
        setTabResource(name);

        setChooserType(1);

        mAdapter = new AloVideoOverlayAdapter(mParent.getContext(), this);
    }

    @Override
    protected View createView(ViewGroup container) {
        final View view = getLayoutInflater().inflate(R.layout.chooser_pager_layout, container, false);

        mViewPager = view.findViewById(R.id.chooser_pager);
        mViewPager.setAdapter(mAdapter);

        final UnderlinePageIndicator indicator = view.findViewById(R.id.indicator);
        indicator.setViewPager(mViewPager);
        indicator.setFades(false);

        long start = System.currentTimeMillis();

        try {
            // On a parse error the adapter keeps its earlier list, which is empty on first
            // creation, so the pager then shows no pages.
            List<ModelEntry<FxItem>> data = MediaContentManager.get().getFxItemList().getFxItemAsModelEntry(mPalette);
            mAdapter.setDataList(data);
            mAdapter.notifyPartialDataSetChanged();
        } catch (JsonProcessingException jpe) {
            AppLog.e("[ALOREST]", "AloVideoOverlayChooser failed to parse video filter data.");
        }

        AppLog.d("[ALO]", "AloVideoOverlayChooser loads data duration: " + (System.currentTimeMillis() - start) + "ms");

        // The indicator is hidden only when there is exactly one page.
        if (mAdapter.getCount() == 1) {
            indicator.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    @Override
    public View destroyView() {
        // Detaches the adapter so the pager releases its pages before the base view teardown.
        mViewPager.setAdapter(null);
        return super.destroyView();
    }

    @Override
    public void setSyncCheck(ModelEntry<?> item, boolean check) {
        // The entry key is used as the global list position, and 0 is passed as the id.
        int position = item.getKey();
        if (mAdapter.isChecked(position, 0) != check) {
            mAdapter.setChecked(position, 0, check);
            // The mediator is told only on a real change, while the base call below updates the
            // sync map every time.
            mMediator.setItemCheck(this, item, check);
        }

        super.setSyncCheck(item, check);
    }

    @Override
    public boolean isChecked(ModelEntry<?> item) {
        int position = item.getKey();
        return mAdapter.isChecked(position, position);
    }

    @Override
    public void setChecked(ModelEntry<?> item, boolean check) {
        int position = item.getKey();
        if (mAdapter.isChecked(position, 0) != check) {
            mAdapter.setChecked(position, 0, check);
        }
    }

    @Override
    public ModelResult contains(ModelEntry<?> item) {
        return mAdapter.contains(item);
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
        if(this.isLoading) {
            return;
        }
        mAdapter.clearCheck();
    }

    @Override
    public void onItemClick(View view, int position, long id, ModelEntry<?> item) {
        // The page-local position and id are not passed on; the parent receives only the entry.
        mParent.onAloVideoItemClick(this, item);
    }

    @Override
    public void updateData() {
        Log.d("AloVideoOverlayChooser", "OverlayChooser adapter.updateData executed");
        long start = System.currentTimeMillis();
        try {
            List<ModelEntry<FxItem>> data = MediaContentManager.get().getFxItemList().getFxItemAsModelEntry(mPalette);
            mAdapter.setDataList(data);
        } catch (JsonProcessingException jpe) {
            AppLog.e("[ALOREST]", "AloVideoOverlayChooser failed to parse video filter data.");
        }
        AppLog.d("[ALO]", "AloVideoOverlayChooser loads data duration: " + (System.currentTimeMillis() - start) + "ms");

        // Runs even when parsing failed, which rebinds the live pages to the previous list.
        mAdapter.notifyPartialDataSetChanged();
    }
}
