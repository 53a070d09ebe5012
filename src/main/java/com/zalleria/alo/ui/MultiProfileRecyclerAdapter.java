/*
 * Recycler adapter over a list of (slot, drawable) pairs, where slot -1 stands for the add-new
 * entry and every other slot is an existing profile. The owner sets the current slot, then the
 * list. Binding shows the check mark only on the pair whose slot equals the current slot.
 * setSelectSlot also fetches that slot's thumbnail and swaps it into the list once Glide delivers
 * it.
 */
package com.zalleria.alo.ui;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.zalleria.alo.R;
import com.zalleria.alo.glide.Photo;
import com.zalleria.alo.util.AppLog;

import java.util.List;

public class MultiProfileRecyclerAdapter extends RecyclerView.Adapter<MultiProfileRecyclerAdapter.ProfileViewHolder> {

    /**
     * getItemViewType maps slot -1 to TYPE_NEW and every other slot to TYPE_SLOT.
     */
    private final static int TYPE_SLOT = 0;
    private final static int TYPE_NEW = 1;

    /**
     * updateData stores the caller's list by reference, and setSelectSlot replaces entries in that
     * same list.
     */
    private List<Pair<Integer, GlideDrawable>> mProfileData;
    /**
     * Slot that gets the check mark during binding.
     */
    private int mCurrentSlot;
    private String mUId;
    private boolean isSeleted = false;
    /**
     * Base builder shared with the fragment; in this class only setSelectSlot uses it.
     */
    private final DrawableRequestBuilder<Photo> mPhotoRequestManager;

    public MultiProfileRecyclerAdapter(String uid, DrawableRequestBuilder<Photo> requestBuilder) {
        mUId = uid;
        mPhotoRequestManager = requestBuilder;
    }

    public class ProfileViewHolder extends RecyclerView.ViewHolder {

        ImageView image;
        View check;

        public ProfileViewHolder(View itemView) {
            super(itemView);

            // Both lookups run for either view type, but TYPE_NEW holders never use the results.
            image = itemView.findViewById(R.id.profile_slot_image);
            check = itemView.findViewById(R.id.profile_slot_check);
        }
    }

    @Override
    public ProfileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = null;

        // Existing slots and the add-new entry inflate different item layouts.
        switch (viewType) {
            case TYPE_SLOT:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_multi_profile_item, parent, false);
                break;
            case TYPE_NEW:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_multi_profile_new, parent, false);
                break;
            default:
                break;
        }

        return new ProfileViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ProfileViewHolder holder, int position) {

        // A slot row shows its stored drawable and shows the check mark only when its slot equals
        // mCurrentSlot; the add-new row needs no binding.
        Pair<Integer, GlideDrawable> pair = mProfileData.get(position);
        int type = getItemViewType(position);

        switch (type) {
            case TYPE_SLOT:
                holder.image.setImageDrawable(pair.second);
                if (pair.first == mCurrentSlot) holder.check.setVisibility(View.VISIBLE);
                else holder.check.setVisibility(View.GONE);
                break;
            case TYPE_NEW:
                break;
        }
    }

    @Override
    public int getItemCount() {

        // A null or an empty list both report zero items, so nothing is bound before the first
        // updateData.
        return (mProfileData != null && !mProfileData.isEmpty()) ? mProfileData.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {

        Pair<Integer, GlideDrawable> pair = mProfileData.get(position);
        // -1 in the pair's slot marks the add-new entry.
        if (pair.first == -1) {
            return TYPE_NEW;
        }
        else {
            return TYPE_SLOT;
        }
    }

    public List<Pair<Integer, GlideDrawable>> getProfileData() {
        return mProfileData;
    }

    public void updateData(List<Pair<Integer, GlideDrawable>> profileData) {

        mProfileData = profileData;

        // A full refresh, since the new list may differ from the old one in length and order.
        notifyDataSetChanged();

    }

    public int getCurrentSlot() {
        return mCurrentSlot;
    }

    public void setCurrentSlot(int slot) {
        mCurrentSlot = slot;
    }

    /**
     * Marks the slot as current immediately, then reloads its thumbnail; no refresh is requested
     * here, only in the load callback.
     */
    public void setSelectSlot(final int currentSlot) {
        setCurrentSlot(currentSlot);

        String url = String.format("https://images.example/profile/%s/%s/%s", mUId, String.valueOf(currentSlot), "main_thumb.jpg");

        if (TextUtils.isEmpty(url)) {
            AppLog.e("[ALO]", "Trying to load multi profile image, but the profile path is null.");
            return;
        }

        mPhotoRequestManager
                .load(new Photo(url))
                .into(new SimpleTarget<GlideDrawable>() {
                    @Override
                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {

                        // Finds the pair by slot, not by position, and stores a new pair holding
                        // the loaded drawable. With [(0,a),(2,b),(-1,null)] and slot 2, index 1
                        // becomes (2,new). If no pair has the slot, the list is unchanged but the
                        // view is still refreshed.
                        int idx = 0;

                        // 선택된 slot 의 image 를 새로 load 한 image 로 교체함.
                        for (Pair<Integer, GlideDrawable> pair : mProfileData) {

                            if (pair.first == currentSlot) {
                                mProfileData.set(idx, new Pair<>(currentSlot, resource));
                                break;
                            }
                            ++idx;
                        }

                        notifyDataSetChanged();
                    }
                });

    }

    /**
     * List.get throws when the position is outside the list; the fragment's click handlers pass
     * positions reported by the recycler view.
     */
    public Pair<Integer, GlideDrawable> getItem(int position) {
        return mProfileData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the item id.
        return position;
    }
}
