/*
 * Splits a flat list of sticker resource ids into pages of eight and gives each page its own grid,
 * backed by a StickerGridAdapter over that page's slice. The page count comes from the list size.
 * Each page view is inflated fresh when the pager asks for it and added to the container. The view
 * itself is returned as the page key, so isViewFromObject can compare by identity. Every grid
 * adapter created here shares the one click listener passed in.
 */
package com.zalleria.alo.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalleria.alo.R;

import java.util.ArrayList;

/**
 * An adapter to handle multiple pages of stickers.
 */
public class StickerPagerAdapter extends PagerAdapter {

	public static final String TAG = "StickerPagerAdapter";

	public static final int NO_OF_STICKER_PER_PAGE = 8;

	ArrayList<Integer> emoticons; // will host all the emoticons
	Activity mActivity;
	StickerGridAdapter.StickerKeyClickListener mListener;

	public StickerPagerAdapter(Activity _activity, ArrayList<Integer> _emoticons, StickerGridAdapter.StickerKeyClickListener listener) {
		emoticons = _emoticons;
		this.mActivity = _activity;
		this.mListener = listener;
	}

	@Override
	public int getCount() {
		double i = emoticons.size();
		// Rounds up so that a partial last page still counts. For example, 17 stickers at 8 per
		// page give ceil(2.125) = 3 pages, and an empty list gives 0.
		return (int)Math.ceil(i/NO_OF_STICKER_PER_PAGE);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// This works because both instantiateItem overloads return the page view itself as the
		// key.
		return view == object;
	}

	/**
	 * Builds the same page as the ViewGroup overload below, but casts the container to ViewPager
	 * before adding the view.
	 */
	@Override
	public Object instantiateItem(View container, int pagePosition) {
		View view;

		view =  mActivity.getLayoutInflater().inflate(R.layout.view_sticker_grid, null);

		GridView grid = (GridView)view.findViewById(R.id.sticker_grid);

		int start = (pagePosition)*NO_OF_STICKER_PER_PAGE;
		ArrayList<Integer> stickers = new ArrayList<Integer>();

		// Page 2 starts at index 16 and takes at most 8 items. The size bound trims the last page,
		// so with 17 stickers page 2 holds only index 16.
		for (int i = start; i < start+NO_OF_STICKER_PER_PAGE && i < emoticons.size(); i++) {
			stickers.add(emoticons.get(i));
		}
		// The grid adapter gets the application context rather than the activity, and it gets the
		// page position as its page number.
		grid.setAdapter(new StickerGridAdapter(mActivity.getApplicationContext(), stickers, pagePosition, mListener));
		((ViewPager)container).addView(view);
		return view;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int pagePosition) {
		View view;

		view =  mActivity.getLayoutInflater().inflate(R.layout.view_sticker_grid, null);

		GridView grid = (GridView)view.findViewById(R.id.sticker_grid);

		int start = (pagePosition)*NO_OF_STICKER_PER_PAGE;
		ArrayList<Integer> stickers = new ArrayList<Integer>();

		for (int i = start; i < start+NO_OF_STICKER_PER_PAGE && i < emoticons.size(); i++) {
			stickers.add(emoticons.get(i));
		}
		grid.setAdapter(new StickerGridAdapter(mActivity.getApplicationContext(), stickers, pagePosition, mListener));
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View)object);
	}

}
