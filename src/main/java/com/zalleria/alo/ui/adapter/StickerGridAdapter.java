/*
 * Supplies the cells of one sticker page's grid. Each position shows the drawable resource id
 * found at that index of the given list, and a tap reports that same id to the listener. Cells are
 * inflated once and then reused through a tag holder, so getView rebinds both the background and
 * the click handler on every call. The page number is only stored and returned.
 */
package com.zalleria.alo.ui.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zalleria.alo.R;

import java.io.InputStream;
import java.util.ArrayList;

public class StickerGridAdapter extends BaseAdapter {
	public static final String TAG = "StickerGridAdapter";

	Context mContext;

	private ArrayList<Integer> resourceArray;
	private int pageNumber; // Page number, 어느 페이지에 해당하는 것인가
	StickerKeyClickListener mListener;

	public interface StickerKeyClickListener {
		void stickerKeyClickedIndex(int stickId);
	}

	public StickerGridAdapter(Context context, ArrayList<Integer> _resourceArray, int pageNumber, StickerKeyClickListener listener) {
		this.mContext = context;
		this.resourceArray = _resourceArray;
		this.pageNumber = pageNumber;
		this.mListener = listener;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View gridView = convertView;
		ViewHolder viewHolder;

		// A null convertView means there is no cell to recycle, so a new one is inflated and its
		// holder is stored as the tag. Otherwise the holder saved earlier is reused, which avoids
		// another findViewById.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			gridView = inflater.inflate(R.layout.view_sticker_item, null);
			viewHolder = new ViewHolder();
			viewHolder.image = (ImageView) gridView.findViewById(R.id.item);
			gridView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) gridView.getTag();
		}
		// A failed drawable load is logged and the cell's background is cleared, so a recycled cell
		// does not keep the previous sticker.
		try {
			viewHolder.image.setBackgroundResource(this.resourceArray.get(position));
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			viewHolder.image.setBackgroundResource(0);
		} catch (Exception e) {
			e.printStackTrace();
			viewHolder.image.setBackgroundResource(0);
		}

		// The handler is replaced on every bind because a recycled cell may now stand for a
		// different position. It sends the resource id at that position, not the position itself.
		viewHolder.image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clickedView) {
				mListener.stickerKeyClickedIndex((int)resourceArray.get(position));
			}
		});

		return gridView;
	}

	public class ViewHolder {
		ImageView image;  
	}

	@Override
	public int getCount() {
		return this.resourceArray.size();
	}

	@Override
	public Object getItem(int position) {
		return this.resourceArray.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are only unique within one page's adapter.
		return position;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	/* Uses InputStream to read image from Assets.
	 * 
	 */
	private Bitmap getImage(String url) {
		AssetManager mngr = mContext.getAssets();
		InputStream input = null;
		try {
			// The given name is resolved under the stickers folder of the app's assets.
			input = mngr.open("stickers/"+url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Bitmap bitmap = BitmapFactory.decodeStream(input, null, null);
		return bitmap;
	}
}
