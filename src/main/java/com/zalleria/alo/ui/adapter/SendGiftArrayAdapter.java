/*
 * ArrayAdapter for a list of gifts in which each row shows the gift's star text and a radio-style
 * selected or unselected background. The adapter keeps its own reference to the list it hands to
 * the superclass, and resetChecked changes the checked flags in that list before asking the view
 * to redraw.
 */
package com.zalleria.alo.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalleria.alo.R;
import com.zalleria.alo.model.GiftInfo;

import java.util.ArrayList;

public class SendGiftArrayAdapter extends ArrayAdapter<GiftInfo> {

    private Context _context;
    private ArrayList<GiftInfo> dataList;


    public SendGiftArrayAdapter(Context context, int resource, ArrayList<GiftInfo> objects) {
        super(context, resource, objects);
        this._context = context;
        this.dataList = objects;
    }

    /**
     * Reads the size from the adapter's own list reference and reports 0 when that list is null.
     */
    @Override
    public int getCount() {
        return (dataList == null ? 0 : dataList.size());
    }

    @Override
    public GiftInfo getItem(int position) {
        return super.getItem(position);
    }

    /**
     * Recycled views carry their Holder in the view tag, so the two child views are looked up only
     * when a row is first inflated. A null item leaves the recycled row's previous contents as
     * they were.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        View v = convertView;

        Holder holder;
        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.list_item_send_gift, parent, false);
            holder = new Holder(v);
            v.setTag(holder);
        } else {
            holder = (Holder) v.getTag();
        }

        GiftInfo item = dataList.get(position);
        if (item != null) {
            if(item.isChecked())
            {
                holder.accessory.setBackgroundResource(R.drawable.btn_list_select_radio);
            }else{
                holder.accessory.setBackgroundResource(R.drawable.btn_list_unselect_radio);
            }
            holder.title.setText(item.getStar());
        }
        return v;
    }

    /**
     * Marks as checked exactly the items whose star equals gift, and unchecks all the others. For
     * example, gift "B" on items A, B, C leaves only B checked, and an unmatched value leaves none
     * checked. A null or empty list returns without a redraw.
     */
    public void resetChecked(String gift)
    {
        if(dataList == null || dataList.size() == 0)
            return;

        for(GiftInfo item : dataList)
        {
            if(item.getStar().equals(gift))
                item.setChecked(true);
            else
                item.setChecked(false);
        }

        notifyDataSetChanged();
    }

    private class Holder {
        public ImageView accessory;
        public TextView title;

        public Holder(View v) {
            accessory = (ImageView)v.findViewById(R.id.accessory);
            title = (TextView)v.findViewById(R.id.title);
        }
    }
}
