/*
 * Drives a video chat header: after inflation it binds its child views and routes clicks on the
 * profile area and on the local and remote right panes to one optional listener. Callers fill it
 * through updateUser or updateUserMe, which load a rounded profile thumbnail and set the name and
 * subtitle, and through updateLike and updateCoin. A star coin preference change refreshes the
 * coin text, and updateViewType switches between the local and remote right panes and their
 * backgrounds. The child views are looked up only in onFinishInflate, so the update methods need
 * an inflated layout first.
 */
package com.zalleria.alo.ui.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.zalleria.alo.R;
import com.zalleria.alo.model.User;
import com.zalleria.alo.util.AloApplicationPrefs;
import com.zalleria.alo.util.Prefs;

public class VideoChatHeaderLayout extends LinearLayout implements Prefs.OnPreferenceChangeListener {
    private View mLeftPane;
    private AppCompatImageView mProfileView;
    private AppCompatTextView mTitle;
    private AppCompatTextView mSubTitle;
    private AppCompatTextView mCoinView;
    private AppCompatTextView mLikeView;
    /**
     * Holds the pending profile load from updateUser so the next call can cancel it; updateUserMe
     * does not store its request here.
     */
    private SimpleTarget<Bitmap> mUserTarget;

    private View mLocalPane;
    private View mRemotePane;

    private OnHeaderItemClickListener mOnHeaderItemClickListener;

    public VideoChatHeaderLayout(Context context) {
        super(context);
    }

    public VideoChatHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoChatHeaderLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Children exist only once inflation completes, so lookups happen here rather than in the
        // constructors; a header built in code without inflated children leaves these fields null.
        setUpView();
    }

    @Override
    public void onPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the star_coin key is handled: the count is reread from Prefs with 0 as default and
        // shown as decimal text, and other keys are ignored.
        switch (key) {
            case "star_coin":
                updateCoin(String.valueOf(Prefs.getPrefs().getInt("star_coin",0)));
                break;
        }
    }

    public void setOnHeaderItemClickListener(OnHeaderItemClickListener l){
        mOnHeaderItemClickListener = l;
    }


    private void setUpView() {
        mLeftPane = findViewById(R.id.header_profile_container);
        mProfileView = (AppCompatImageView) findViewById(R.id.header_profile);
        mTitle = (AppCompatTextView) findViewById(R.id.header_title);
        mSubTitle = (AppCompatTextView) findViewById(R.id.header_subtitle);
        mCoinView = (AppCompatTextView) findViewById(R.id.header_star_coin);
        mLikeView = (AppCompatTextView) findViewById(R.id.header_like_text);

        // All three panes share one listener and pass the clicked view, so the listener tells them
        // apart by id; clicks before a listener is set do nothing.
        mLeftPane.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOnHeaderItemClickListener != null) mOnHeaderItemClickListener.onHeaderItemClick(v);
            }
        });


        mLocalPane = findViewById(R.id.local_right_pane);
        mLocalPane.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOnHeaderItemClickListener != null) mOnHeaderItemClickListener.onHeaderItemClick(v);
            }
        });

        mRemotePane = findViewById(R.id.remote_right_pane);
        mRemotePane.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOnHeaderItemClickListener != null) mOnHeaderItemClickListener.onHeaderItemClick(v);
            }
        });
    }

    public void updateUser(String uid, String name, String stateName) {
        // Cancels the previous load so a slower earlier request cannot replace the newer user's
        // photo.
        if (mUserTarget != null) Glide.clear(mUserTarget);
        // Both the memory cache and the disk cache are skipped, so each call fetches the thumbnail
        // for uid again and a changed photo at the same address is shown.
        mUserTarget = Glide.with(getContext()).load(String.format("https://storage.example/profile/%s/%s", uid, "main_thumb.jpg"))
                .asBitmap().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(new SimpleTarget<Bitmap>(360, 360) {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        RoundedBitmapDrawable rd = RoundedBitmapDrawableFactory.create(getResources(), resource);
                        // Radius is half the longer side: for the 360 by 360 size requested above
                        // it is 180, which turns the square into a circle.
                        rd.setCornerRadius(Math.max(resource.getWidth(), resource.getHeight()) / 2.0f);
                        rd.setAntiAlias(true);
                        mProfileView.setImageDrawable(rd);
                    }
                });

        // An empty or null name shows the fallback text instead.
        mTitle.setText(TextUtils.isEmpty(name) ? "No name" : name);
        mSubTitle.setText(stateName);
    }

    public void updateUserMe(User me) {
        // Needs me and its property to be non-null; the subtitle becomes the country name.
        updateUserMe(me.getUid(), me.getNameDisplay(), me.getProperty().getCountryName());
    }

    public void updateUserMe(String vuid, String name, String stateName) {
        // Unlike updateUser, the request is not kept, so an earlier load still running is not
        // cancelled.
        Glide.with(getContext()).load(String.format("https://storage.example/profile/%s/%s", vuid, "main_thumb.jpg"))
                .asBitmap().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(new SimpleTarget<Bitmap>(360, 360) {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        // The enrolled flag is set only when the thumbnail actually arrives; a
                        // failed load leaves it unchanged.
                        AloApplicationPrefs.getPrefs().putBoolean("profile_photo_enrolled", true);
                        RoundedBitmapDrawable rd = RoundedBitmapDrawableFactory.create(getResources(), resource);
                        rd.setCornerRadius(Math.max(resource.getWidth(), resource.getHeight()) / 2.0f);
                        rd.setAntiAlias(true);
                        mProfileView.setImageDrawable(rd);
                    }
                });

        mTitle.setText(TextUtils.isEmpty(name) ? "No name" : name);
        mSubTitle.setText(stateName);
    }

    public void updateLike(String like) {
        mLikeView.setText(like);
    }

    public void updateCoin(String coin) {
        mCoinView.setText(coin);
    }

    /**
     * Exactly one right pane is visible. The remote branch also restyles the remote pane, while
     * the local branch only resets the left pane background.
     */
    public void updateViewType(boolean viewRemote) {
        mLocalPane.setVisibility( viewRemote ? View.GONE      : View.VISIBLE);
        mRemotePane.setVisibility(viewRemote ? View.VISIBLE   : View.GONE);

        if(viewRemote) {
            mLeftPane.setBackgroundResource(R.drawable.videochat_header_remote_left_background);
            mRemotePane.setBackgroundResource(R.drawable.videochat_header_remote_right_background);
        } else {
            mLeftPane.setBackgroundResource(R.drawable.videochat_header_left_background);
        }
    }

    public interface OnHeaderItemClickListener{
        void onHeaderItemClick( View view );
    }
}
