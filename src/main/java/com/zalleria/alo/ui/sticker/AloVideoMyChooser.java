/*
 * Hosts the "my sticker" chooser. It builds a ViewPager with an underline page indicator over an
 * AloVideoMyAdapter and fills it from MediaContentManager's list of the user's FxItems.
 * Check-state calls from the mediator go to the adapter using the entry's key as the position.
 * Cell clicks come back through onItemClick and are passed to the parent layout. create builds the
 * view once until destroy clears it, and updateData reloads the list.
 */
package com.zalleria.alo.ui.sticker;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.viewpagerindicator.UnderlinePageIndicator;
import com.zalleria.alo.R;
import com.zalleria.alo.manager.MediaContentManager;
import com.zalleria.alo.model.FxItem;
import com.zalleria.alo.model.ModelEntry;
import com.zalleria.alo.model.ModelResult;
import com.zalleria.alo.util.AppLog;

import java.util.List;

public class AloVideoMyChooser extends AloVideoSyncChooser implements AloVideoPartialAdapter.OnItemClickListener {

    protected ViewPager mViewPager;
    private UnderlinePageIndicator mIndicator;
    private View mRoot;
    protected AloVideoMyAdapter mAdapter;



    public AloVideoMyChooser(AloVideoLayout parentLayout, AloVideoChooserMediator mediator) {
        super(parentLayout, mediator);
        setChooserId("my_chooser");
        setChooserName("my_sticker");
        setChooserType(2);
        // The adapter is built here so it already exists when createView attaches it to the pager.
        mAdapter = new AloVideoMyAdapter(mParent.getContext(), this);
    }

    @Override
    public void onCreateTabButton(LayoutInflater inflater, ViewGroup parent) {
    }

    @Override
    protected View createView(ViewGroup parent) {

        // Inflated with attachToRoot set to true, so the returned root is the parent itself with
        // this layout added to it.
        View root = getLayoutInflater().inflate(R.layout.chooser_pager_layout, parent, true);
        mViewPager = (ViewPager) root.findViewById(R.id.chooser_pager);
        mViewPager.setAdapter(mAdapter);
        mIndicator = (UnderlinePageIndicator) root.findViewById(R.id.indicator);
        mIndicator.setViewPager(mViewPager);
        mIndicator.setFades(false);
        long start = System.currentTimeMillis();
        try {
            List<ModelEntry<FxItem>> data = MediaContentManager.get().getFxItemList().getMyFxItemAsModelEntry();
            // If parsing fails the adapter keeps its previous list (empty on the first load) and
            // the view is still returned.
            mAdapter.setDataList(data);
        } catch (JsonProcessingException e) {
            AppLog.e("[ALOREST]", "AloVideoMyChooser failed to parse video filter data.");
        }
        long end = System.currentTimeMillis();
        AppLog.d("[ALO]", "AloVideoMyChooser loads data duration: " + (end - start) +"ms");

        // A single page needs no indicator; INVISIBLE rather than GONE keeps the indicator's space
        // in the layout.
        if (mAdapter.getCount()==1) {
            mIndicator.setVisibility(View.INVISIBLE);
        }

        return root;
    }



    @Override
    public View destroyView() {
        // Detaching the adapter lets the pager destroy its pages before the base class tears down
        // the view.
        mViewPager.setAdapter(null);
        return super.destroyView();
    }

    @Override
    public void setSyncCheck(ModelEntry<?> object, boolean checked) {
        // The entry's key serves as the selector position, and the item id passed along is 0.
        int objectId = object.getKey();
        if (mAdapter.isChecked(objectId, 0) != checked) {
            mAdapter.setChecked(objectId, 0, checked);
            // The mediator is told only when the state really changes, but the base class is
            // called in either case.
            mMediator.setItemCheck(this, object, checked);
        }
        super.setSyncCheck(object, checked);
    }

    @Override
    public boolean isChecked(ModelEntry<?> object) {
        int objectId = object.getKey();
        return mAdapter.isChecked(objectId, objectId);
    }

    @Override
    public void setChecked(ModelEntry<?> object, boolean checked) {
        int objectId = object.getKey();
        if (mAdapter.isChecked(objectId, 0) != checked) {
            mAdapter.setChecked(objectId, 0, checked);
        }
    }

    @Override
    public ModelResult contains(ModelEntry<?> object) {
        return mAdapter.contains(object);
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
        mAdapter.clearCheck();
    }

    @Override
    public void onItemClick(View v, int hostPosition, long itemId, ModelEntry<?> entry) {
        mParent.onAloVideoItemClick(this, entry);
    }

    public final AloVideoMyChooser create(ViewGroup parent) {
        // The null check makes create build the view only once; later calls reuse it until destroy
        // resets mRoot.
        if (mRoot == null) {
            mRoot = createView(parent);
        }
        return this;
    }

    public final void destroy() {
        destroyView();
        mRoot = null;
    }


    @Override
    public void updateData() {
        long start = System.currentTimeMillis();
        try {
            List<ModelEntry<FxItem>> data = MediaContentManager.get().getFxItemList().getMyFxItemAsModelEntry();
            mAdapter.setDataList(data);
        } catch (JsonProcessingException e) {
            AppLog.e("[ALOREST]", "AloVideoMyChooser failed to parse video filter data.");
        }
        long end = System.currentTimeMillis();
        AppLog.d("[ALO]", "AloVideoMyChooser loads data duration: " + (end - start) +"ms");

        // This notifies the adapter a second time after setDataList, and it still runs when
        // parsing failed and the list was kept.
        mAdapter.notifyDataSetChanged();
    }
}
