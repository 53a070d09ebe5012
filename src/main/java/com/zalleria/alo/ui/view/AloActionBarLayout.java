/*
 * Hosts an app bar that switches between a toolbar with a centred title and a video-chat header.
 * After inflation it finds both children, starts on the FRIENDS page and forwards header item
 * clicks to an outside listener. setActionFrame shows the child for the target page and hides the
 * previous one, so pages that share the toolbar cause no change.
 */
package com.zalleria.alo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.zalleria.alo.R;
import com.zalleria.alo.ui.AloPagerChildType;

import java.lang.reflect.Field;

public final class AloActionBarLayout extends FrameLayout implements VideoChatHeaderLayout.OnHeaderItemClickListener{

    public interface OnActionItemClickListener{
        void onActionItemClick(View view);
    }

    private Toolbar mToolBar;
    private View mVideoChatChildView;
    /**
     * The page whose frame should be visible; setUpView sets it to FRIENDS, and setActionFrame
     * compares against it to ignore repeat calls.
     */
    private AloPagerChildType mCurrnetPagerChildType;

    private OnActionItemClickListener mOnActionItemClickListener;

    public AloActionBarLayout(@NonNull Context context) {
        this(context, null);
    }

    public AloActionBarLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AloActionBarLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Toolbar getToolBar() {
        return mToolBar;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children can only be found once inflation has finished, so the lookups happen here and
        // not in the constructors.
        setUpView();
    }

    @Override
    public void onHeaderItemClick(View v) {
        if(mOnActionItemClickListener != null){
            mOnActionItemClickListener.onActionItemClick(v);
        }
    }

    public void setOnActionItemClickListener(OnActionItemClickListener onActionItemClickListener) {
        mOnActionItemClickListener = onActionItemClickListener;
    }

    private void setUpView(){
        mToolBar = findViewById(R.id.alo_toolbar);
        setToolBarTitleCenter(mToolBar);

        mVideoChatChildView = findViewById(R.id.videochat_actionbar_frame);

        mCurrnetPagerChildType = AloPagerChildType.FRIENDS;
        setUpVideoChatView();
    }

    private void setToolBarTitleCenter(Toolbar toolBar){
        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        TextView title = getActionBarTextView(toolBar);
        if (title != null) title.setLayoutParams(layoutParams);
    }

    private TextView getActionBarTextView(Toolbar toolBar){
        TextView titleTextView = null;
        try {
            // Reads the title view through reflection, using a field declared on the toolbar's own
            // runtime class. If that field is missing or cannot be read, null is returned and the
            // title keeps its default layout.
            Field f = toolBar.getClass().getDeclaredField("mTitleTextView");
            f.setAccessible(true);
            titleTextView = (TextView) f.get(toolBar);
        } catch (NoSuchFieldException e){
        } catch (IllegalAccessException e){
        }
        return titleTextView;
    }

    private void setUpVideoChatView(){
        // The cast requires videochat_actionbar_frame to be a VideoChatHeaderLayout; any other
        // view type throws ClassCastException.
        VideoChatHeaderLayout headerLayout = (VideoChatHeaderLayout) mVideoChatChildView;
        headerLayout.setOnHeaderItemClickListener(this);
    }

    /**
     * Every page except VIDEOCHAT maps to the same toolbar instance.
     */
    public View getFrameViewByActionType(@NonNull AloPagerChildType pagerType){
        View view;
        switch (pagerType){
            case FRIENDS:
                view =  mToolBar;
                break;
            case HISTORY:
                view =  mToolBar;
                break;
            case VIDEOCHAT:
                view = mVideoChatChildView;
                break;
            case SETTINGS:
                view = mToolBar;
                break;
            default:
                view = null;
        }
        return view;
    }

    public void setActionFrame(AloPagerChildType targetPager){
        if(mCurrnetPagerChildType == targetPager) return;

        View oldActionFrame = getFrameViewByActionType(mCurrnetPagerChildType);
        View currentActionFrame = getFrameViewByActionType(targetPager);

        mCurrnetPagerChildType = targetPager;

        // For example, FRIENDS to HISTORY returns the toolbar both times, so nothing changes;
        // HISTORY to VIDEOCHAT shows the header and hides the toolbar.
        if(!currentActionFrame.equals(oldActionFrame)){
            currentActionFrame.setVisibility(VISIBLE);
            oldActionFrame.setVisibility(GONE);
        }
    }
}
