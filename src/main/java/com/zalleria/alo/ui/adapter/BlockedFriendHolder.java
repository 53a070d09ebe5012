/*
 * Caches the four views of a friend row, looked up once by id in the constructor, so binding code
 * can set them directly; the row layout must contain these ids with matching view types.
 */
package com.zalleria.alo.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.target.SimpleTarget;
import com.zalleria.alo.R;

public class BlockedFriendHolder extends RecyclerView.ViewHolder {

    public RelativeLayout container;

    public ImageView image;

    public TextView title;

    public ImageView unblock;

    /**
     * The adapter sets this on each bind so the next bind can cancel the load still in flight.
     */
    public SimpleTarget<GlideDrawable> simpleTarget;

    public BlockedFriendHolder(View itemView) {
        super(itemView);

        this.container = (RelativeLayout) itemView.findViewById(R.id.block_list_surface_container);
        this.image = (ImageView)itemView.findViewById(R.id.image);
        this.title = (TextView)itemView.findViewById(R.id.title);
        this.unblock = (ImageView)itemView.findViewById(R.id.btn_unblock);
    }

}
