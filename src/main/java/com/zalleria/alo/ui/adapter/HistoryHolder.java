/*
 * Caches the views of one history list row, found by id once when the holder is created so that
 * binding does not look them up again. The fields are final, and the swipe layout id matches the
 * one the sectioned adapters return for swipe handling.
 */
package com.zalleria.alo.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.zalleria.alo.R;

public class HistoryHolder extends RecyclerView.ViewHolder {
    public final RelativeLayout container;
    public final SwipeLayout swipeLayout;
    public final ImageView image;
    public final TextView title;
    public final TextView subtitle;
    public final TextView time;

    public final TextView call;
    public final TextView delete;
    public final TextView add;

    /**
     * Each cast assumes the inflated row layout uses these ids with these view types.
     */
    public HistoryHolder(View v) {
        super(v);

        container = (RelativeLayout) v.findViewById(R.id.history_surface_container);
        swipeLayout = (SwipeLayout)v.findViewById(R.id.swipe);
        image = (ImageView) v.findViewById(R.id.image);
        title = (TextView) v.findViewById(R.id.title);
        subtitle = (TextView) v.findViewById(R.id.subtitle);
        time = (TextView) v.findViewById(R.id.time);

        call = (TextView)v.findViewById(R.id.call);
        delete = (TextView)v.findViewById(R.id.delete);
        add = (TextView)v.findViewById(R.id.add);
    }
}
