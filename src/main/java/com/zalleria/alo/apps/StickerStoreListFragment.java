/*
 * Shows the store's goods as a vertical list, each row with an icon, an optional bullet badge, a
 * name, a price and a duration. The goods are read once in onCreate from the media content
 * manager, and each bind wraps one JSON node in Goods and loads images with Glide from cache media
 * URLs. The host activity must implement OnShopListListener, which onAttach enforces, and a row
 * tap reports its layout position to that listener.
 */
package com.zalleria.alo.apps;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.StringSignature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.zalleria.alo.AppCache;
import com.zalleria.alo.R;
import com.zalleria.alo.common.SizeUtil;
import com.zalleria.alo.manager.MediaContentManager;
import com.zalleria.alo.model.Goods;

import java.util.List;

public class StickerStoreListFragment extends Fragment {
    public static final String TAG = StickerStoreListFragment.class.getSimpleName();

    private MediaContentManager mManager;

    /**
     * Raw goods nodes captured in onCreate; the adapter indexes them by position, and a null list
     * shows as empty.
     */
    private List<JsonNode> mGoodsList;

    /**
     * Pixel size from a dimension resource, truncated to int and used as both width and height of
     * icon requests.
     */
    private int mIconSize;

    protected OnShopListListener mOnShopListListener;
    public interface OnShopListListener{
        public abstract void onItemClick(int position);
    }

    public static StickerStoreListFragment newInstance() {

        return new StickerStoreListFragment();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host must implement the listener; a failed cast is rethrown with a message
            // naming the context.
            mOnShopListListener = (OnShopListListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement onShopListListener");
        }
    }

    private BitmapRequestBuilder<String, Bitmap> mPhotoRequestManager;
    private BitmapRequestBuilder<String, Bitmap> mBulletRequestManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A single snapshot: this fragment never reloads the list, so later changes are not shown
        // until it is created again.
        mGoodsList = MediaContentManager.get().getFxItemList().goods();

        mIconSize = (int) getResources().getDimension(R.dimen.shop_sticker_icon_size);
        // Icons are decoded at a square mIconSize and kept in the disk cache as both source and
        // result, while bullets load at their own size with only animation turned off.
        mPhotoRequestManager = Glide.with(getContext()).fromString().asBitmap()
                .override(mIconSize, mIconSize)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate();

        mBulletRequestManager = Glide.with(getContext()).fromString().asBitmap()
                .dontAnimate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_shop_sticker_list, parent, false);

        mManager = MediaContentManager.get();


        RecyclerView recyclerView =(RecyclerView)view.findViewById(R.id.store_item_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);

        ShopListAdapter adapter = new ShopListAdapter();
        recyclerView.setAdapter(adapter);

        return view;
    }

    class ShopListAdapter extends RecyclerView.Adapter<ShopListAdapter.ShopListHolder> {

        @Override
        public ShopListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ShopListHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_shop_sticker, null));
        }

        @Override
        public void onBindViewHolder(ShopListHolder holder, int position) {
            // A fresh Goods wrapper is built on every bind from the node at this position.
            Goods goods = new Goods(mGoodsList.get(position));

            // The second entry of the list-size file names selects which icon file is requested.
            String[] icon = SizeUtil.getListSizeFileName();
            String mediaUrl = AppCache.getMediaUrl(goods.getId(), icon[1]);

            mPhotoRequestManager.load(mediaUrl)
                    .signature(new StringSignature(goods.getId()))
                    .into(holder.icon);

            ArrayNode bullet = goods.getBullet();
            if(bullet != null) {
                // Only the first bullet entry is used; path yields a missing node instead of null,
                // so an empty array gives empty text rather than an exception.
                String bulletId = bullet.path(0).path("id").asText();

                mediaUrl = AppCache.getMediaUrl(bulletId, SizeUtil.getBulletSizeFileName());

                // Recycled holders may have the bullet hidden from an earlier item
                holder.bullet.setVisibility(View.VISIBLE);
                mBulletRequestManager.load(mediaUrl).into(holder.bullet);
            } else {
                // Hiding is needed for the same reason as above, since a holder may still show a
                // bullet from its previous item.
                holder.bullet.setVisibility(View.GONE);
            }

            holder.updatePriceText(goods);
        }

        @Override
        public int getItemCount() {
            return mGoodsList == null? 0:mGoodsList.size();
        }

        class ShopListHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ImageView icon;
            ImageView bullet;
            TextView name;
            TextView price;
            TextView sale;
            TextView days;

            public ShopListHolder(View itemView) {
                super(itemView);
                icon = (ImageView) itemView.findViewById(R.id.icon);
                bullet = (ImageView) itemView.findViewById(R.id.bullet);
                name = (TextView) itemView.findViewById(R.id.goods_name);
                price = (TextView) itemView.findViewById(R.id.price);
                sale = (TextView) itemView.findViewById(R.id.sale_price);
                days = (TextView) itemView.findViewById(R.id.day);
                itemView.setOnClickListener(this);

            }

            /**
             * Called when a view has been clicked.
             *
             * @param v The view that was clicked.
             */
            @Override
            public void onClick(View v) {
                // Layout position is read at click time, so it matches the row as currently shown
                // to the user.
                int position = getLayoutPosition();
                mOnShopListListener.onItemClick(position);
            }

            void updatePriceText(Goods goods) {

                name.setText(goods.getName());
                // When price equals sale price only the price is shown and the sale text cleared;
                // for example price 100 and sale 80 show a struck-through "100Stars" next to
                // "80Stars".
                if (goods.getPrice().equals(goods.getSalePrice())) {
                    price.setText(formatWithStarsText(goods.getPrice().intValue()));
                    sale.setText("");
                } else {
                    String priceText = formatWithStarsText(goods.getPrice());
                    price.setText(priceText, TextView.BufferType.SPANNABLE);
                    // Setting the text as SPANNABLE makes the view hold a Spannable, so it can be
                    // read back and struck through across the whole string.
                    Spannable spannedPrice = (Spannable) price.getText();
                    spannedPrice.setSpan(new StrikethroughSpan(), 0,
                            priceText.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sale.setText(formatWithStarsText(goods.getSalePrice().intValue()));
                }
                // A duration of 30 shows as "30Days".
                days.setText(formatWithDaysText(goods.getDays().intValue()));
            }

            private String formatWithStarsText(int value) {
                // Number and unit are joined without a space, so 5 becomes "5Stars".
                return String.format("%dStars", value);
            }

            private String formatWithDaysText(int value) {
                return String.format("%dDays", value);
            }
        }


    }

}
