package com.zalleria.alo.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.zalleria.alo.R;

/**
 * Looks up a friend row's views once per inflation. The SwipeLayout uses R.id.swipe, the id the
 * adapters report; the layout must supply every id with the matching view type, or the casts
 * throw.
 */
public class FriendHolder extends RecyclerView.ViewHolder {
    public final View container;
    public final SwipeLayout swipeLayout;
    public final ImageView image;
    public final TextView title;
    public final TextView likePoint;
    public final View newBadge;
    public final View newFriend;
    public final View facebookBadge;

    public final View accept;
    public final View refuse;
    public final View delete;
    public final View call;

    public FriendHolder(View v) {
        super(v);

        container = v.findViewById(R.id.friend_surface_container);
        swipeLayout = (SwipeLayout) v.findViewById(R.id.swipe);
        image = (ImageView) v.findViewById(R.id.image);
        title = (TextView) v.findViewById(R.id.title);
        likePoint = (TextView) v.findViewById(R.id.like_point);
        newBadge = v.findViewById(R.id.new_badge);
        newFriend = v.findViewById(R.id.new_friend);
        facebookBadge = v.findViewById(R.id.facebook_badge);

        accept = v.findViewById(R.id.accept);
        refuse = v.findViewById(R.id.refuse);
        delete = v.findViewById(R.id.delete);
        call = v.findViewById(R.id.call);
    }
}
