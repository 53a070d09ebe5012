/*
 * Holds the placeholder row shown for an empty list, keeping a reference to its go_discover text
 * view.
 */
package com.zalleria.alo.ui.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalleria.alo.R;

public class EmptyHolder extends RecyclerView.ViewHolder {

    public TextView mGoDiscover;

    public EmptyHolder(View itemView) {
        super(itemView);

        mGoDiscover = (TextView)itemView.findViewById(R.id.go_discover);
    }

}
