/*
 * Base page for one tab of the chooser layout: it holds the chooser's identity (id, name, type,
 * tab image key) and its selected and opened flags, and builds the tab button that reports clicks
 * back to the owning layout. Subclasses supply the page content through createView and the check
 * logic required by AloVideoChecker. Selecting a chooser also marks it opened. Once the tab button
 * exists, it mirrors the selected flag.
 */
package com.zalleria.alo.ui.sticker;

import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.zalleria.alo.R;
import com.zalleria.alo.common.SizeUtil;
import com.zalleria.alo.ui.BasePagerViewHolder;

public abstract class AloVideoChooser extends BasePagerViewHolder implements AloVideoChecker {

    public static final String CHOOSER_NAME_MY_CHOOSER = "my_sticker";
    /**
     * The id constant is the key the mediator passes to findChooser to locate the user's own
     * chooser.
     */
    public static final String CHOOSER_ID_MY_CHOOSER = "my_chooser";

    /**
     * Values for mChooserType; the mediator branches on OVERLAY and MY_CHOOSER, and NONE stays in
     * place until setChooserType is called.
     */
    public static final int CHOOSER_TYPE_VIDEO_FILTER = 0;
    public static final int CHOOSER_TYPE_VIDEO_OVERLAY = 1;
    public static final int CHOOSER_TYPE_MY_CHOOSER = 2;
    public static final int CHOOSER_TYPE_NONE = -1;

    public static final int NO_LOADER_REQUIRED = -1;

    protected final AloVideoLayout mParent;
    protected boolean mOpen;
    protected boolean mSelected;
    private boolean mSelectWhenStart = false;
    private ImageButton mTabButton;
    private int mChooserType = CHOOSER_TYPE_NONE;
    private String mChooserId = "";
    private String mChooserName = "";
    private String mTabResource;
    /**
     * Tab image file names: index 0 is used for the selected state and index 1 for every other
     * state, so the array needs at least two entries.
     */
    private String[] mTabFiles = SizeUtil.getTabSizeFileName();

    /**
     * Leaves id and name empty, so a subclass must set them through the setters, as the filter
     * chooser does from its palette.
     */
    public AloVideoChooser(AloVideoLayout parent) {
        super();
        mParent = parent;
        mSelected = false;
    }

    public AloVideoChooser(AloVideoLayout parent, String id, String name, String tab_resource){
        // A null or empty id is rejected because choosers are looked up by id.
        if(TextUtils.isEmpty(id)){
            throw new IllegalArgumentException("Chooser name can never be null. Try to put unique string name");
        }
        mParent = parent;
        mChooserId = id;
        mChooserName = name;
        mSelected = false;
        mTabResource = tab_resource;
    }

    public String getIconResource(){
        return mTabResource;
    }

    /**
     * Selecting also opens the chooser, but deselecting leaves mOpen unchanged; the tab button
     * follows the flag only if it has already been created.
     */
    public void setSelected(boolean selected){
        mSelected = selected;
        if(selected){
            mOpen = true;
        }
        if(mTabButton!=null)mTabButton.setSelected(mSelected);
    }

    public void setChooserName(String chooserName){
        mChooserName = chooserName;
    }

    public void setChooserId(String chooserId){
        mChooserId = chooserId;
    }

    public void setTabResource(String tabResource){
        mTabResource = tabResource;
    }

    public void setTabButton(ImageButton tabButton){
        mTabButton = tabButton;
    }

    public ImageButton getTabButton(){
        return mTabButton;
    }

    /**
     * Must run before getTabButton is used; the images load asynchronously, so the button shows no
     * image until both requests finish.
     */
    public void onCreateTabButton(LayoutInflater inflater, ViewGroup parent) {

        final StateListDrawable stateListDrawable = new StateListDrawable();
        mTabButton = (ImageButton)inflater.inflate(R.layout.chooser_tab_button, parent, false);

        // The selected-state image is loaded first and the default image only after it arrives.
        // StateListDrawable picks the first matching state, and the empty state set matches every
        // state, so adding it first would hide the selected image.
        Glide.with(mParent.getContext())
                .load("https://media.example/items/"+mTabResource+"/"+mTabFiles[0])
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(new SimpleTarget<GlideDrawable>() {
                    @Override
                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, resource);
                        Glide.with(mParent.getContext())
                                .load("https://media.example/items/"+mTabResource+"/"+mTabFiles[1])
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(new SimpleTarget<GlideDrawable>() {
                            @Override
                            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                                stateListDrawable.addState(new int[]{}, resource);
                                // The drawable is set only once both states exist.
                                mTabButton.setImageDrawable(stateListDrawable);
                            }
                        });
                    }
        });

        // Reapplies the current flag so a chooser selected before its button existed shows as
        // selected.
        setSelected(mSelected);

        mTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click only asks the layout to select this chooser; the flag itself changes
                // through setSelected.
                mParent.select(AloVideoChooser.this);
            }
        });
    }

    @Override
    protected View createView(ViewGroup container) {
        // The base class builds no content view; subclasses override this to inflate their page.
        return null;
    }

    protected LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(mParent.getContext());
    }

    public int getChooserType(){
        return mChooserType;
    }

    public void setChooserType(int chooserType){
        mChooserType = chooserType;
    }

    public String getChooserId(){
        return mChooserId;
    }

    public String getChooserName(){
        return mChooserName;
    }

    public boolean isSelected(){
        return mSelected;
    }

    public void setSelectWhenStart(boolean select){
        mSelectWhenStart = select;
    }

    public boolean isStartChooser(){
        return mSelectWhenStart;
    }

    /**
     * Updates only the opened flag, not the selection or the tab button.
     */
    public void onOpenedChanged(boolean opened) {
        mOpen = opened;
    }

    public boolean isOpened() {
        return mOpen;
    }

    /**
     * Does nothing by default; subclasses refresh their displayed data here.
     */
    public void updateData() {
    }
}
