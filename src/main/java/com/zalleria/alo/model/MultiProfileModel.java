/*
 * Holds profile images as pairs of a key and a drawable, plus a list of integers that is stored
 * and returned as given. setModel stores the list, picks the key whose image equals the main one,
 * then notifies the observer, so the observer must be non-null. getMultiProfileData hands out the
 * stored list itself, and for the user's own profile it may also append a placeholder to that
 * list.
 */
package com.zalleria.alo.model;

import android.graphics.Bitmap;

import androidx.core.util.Pair;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import java.util.List;

public class MultiProfileModel {

	private List<Pair<Integer, GlideDrawable>> mProfileData;
	private List<Integer> mRemnants;
	/**
	 * -1 means no slot matched or setModel has not run yet.
	 */
	private int mSlot = -1;
	private final boolean isMyProfile;
	private static final int MAX_PROFILE_COUNT = 3;

	public MultiProfileModel(boolean isMyProfile, Observer o) {
		this.isMyProfile = isMyProfile;
		this.mObserver = o;
	}

	public void setModel(List<Pair<Integer, GlideDrawable>> list, List<Integer> remnants) {
		mRemnants = remnants;
		setProfileData(list);
		// The default slot is computed here, before getMultiProfileData drops the main image,
		// because it needs entry 0.
		mSlot = getDefaultSlot(list);
		mObserver.update(this);
	}

	/**
	 * Index 0 is the main image; the entries after it are compared by pixels and the first
	 * match's key is returned, else -1 (also without a main image). All are GlideBitmapDrawable.
	 */
	private int getDefaultSlot(List<Pair<Integer, GlideDrawable>> list) {
		if (list.isEmpty() || list.get(0).first != 0) return -1;
		GlideBitmapDrawable mainDrawable = (GlideBitmapDrawable) list.get(0).second;
		Bitmap mainBitmap = mainDrawable.getBitmap();

		for (int i = 1; i < list.size(); i++) {
			Pair<Integer, GlideDrawable> item = list.get(i);
			GlideBitmapDrawable itemDrawable = (GlideBitmapDrawable) item.second;
			Bitmap itemBitmap = itemDrawable.getBitmap();

			if (mainBitmap.sameAs(itemBitmap)) {
				return item.first;
			}
		}
		return -1;
	}

	public List<Integer> getRemnants() {
		return mRemnants;
	}

	private void setProfileData(List<Pair<Integer, GlideDrawable>> list) {
		mProfileData = list;
	}

	public List<Pair<Integer, GlideDrawable>> getMultiProfileData() {
		List<Pair<Integer, GlideDrawable>> list = mProfileData;
		// This edits the stored list itself: the main image (key 0) is dropped the first time.
		if (!list.isEmpty() && list.get(0).first == 0) list.remove(0);

		return isMyProfile ? setMyProfileData(list) : list;
	}

	public int getSlot() {
		return mSlot;
	}

	/**
	 * Appends a (-1, null) placeholder when there are fewer than three entries and the last one is
	 * not already a placeholder. Example: keys [1, 2] become [1, 2, -1]; a second call sees -1
	 * last and adds nothing.
	 */
	private List<Pair<Integer, GlideDrawable>> setMyProfileData(List<Pair<Integer, GlideDrawable>> list) {
		if (list.size() < MAX_PROFILE_COUNT
				&& (list.isEmpty() || list.get(list.size() - 1).first != -1))
			list.add(new Pair<>(-1, null));

		return list;
	}

	public interface Observer {
		void update(MultiProfileModel m);
	}
	private Observer mObserver;

}
