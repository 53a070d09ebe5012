/*
 * Loads the thumbnail for each profile slot of one user: slot 0 for the main profile plus slots 1
 * to 3. It reports once all of them have produced a result. Each slot gets a one-shot observable
 * that builds the slot's image address, starts a Glide request and emits a (slot, drawable) pair;
 * the drawable is null when the request listener sees an exception. getMultiProfileInfo zips the
 * four observables, sorts the pairs into loaded profiles and empty extra slots, and hands both
 * lists to the listener. A slot whose target reports onLoadFailed raises an error instead, which
 * fails the whole zip, so the listener is not called.
 */
package com.zalleria.alo.ui.controller;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.zalleria.alo.glide.Photo;
import com.zalleria.alo.util.AppLog;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.FuncN;

public class MultiProfileController{

	/**
	 * This is the highest extra slot number. Slots run from 0 to MAX_PROFILE, so four requests are
	 * made.
	 */
	private static final int MAX_PROFILE = 3;

	private MultiProfileListener mMultiProfileListener;
	private final String mUId;
	private final DrawableRequestBuilder<Photo> mProfileRequestManager;

	public MultiProfileController(String uId, DrawableRequestBuilder<Photo> profileRequestManager, MultiProfileListener multiProfileListener) {
		mMultiProfileListener = multiProfileListener;
		mUId = uId;
		mProfileRequestManager = profileRequestManager;
	}

	public void getMultiProfileInfo() {

		List<Observable<Pair<Integer, GlideDrawable>>> observableList = new ArrayList<>(MAX_PROFILE + 1);

		for(int i = 0 ; i <= MAX_PROFILE; i++) {
			observableList.add(getPhotoObservable(i));
		}

		// zip waits for one item from each of the four sources before calling the combiner. The
		// subscription is made on the main thread, where Glide's into() expects to be called.
		Observable.zip(observableList, new FuncN<ProfileSlotInfo>() {
			@Override
			public ProfileSlotInfo call(Object... args) {
				List<Pair<Integer, GlideDrawable>> profileList = new ArrayList<>(MAX_PROFILE + 1);
				List<Integer> remnantList = new ArrayList<>();
				// zip passes the items in source order, so pairs arrive by slot. A pair with a
				// drawable is a filled slot. A pair without one is an empty slot, except for slot
				// 0, which is dropped rather than listed as a remnant.
				for(Object obj : args) {
					if(obj != null) {
						Pair<Integer, GlideDrawable> pair = (Pair<Integer, GlideDrawable>)obj;
						if(pair.second != null) {
							profileList.add(pair);
						} else{
							if(pair.first != 0) {
								remnantList.add(pair.first);
							}
						}
					}
				}
				return new ProfileSlotInfo(profileList, remnantList);
			}
		}).subscribeOn(
				AndroidSchedulers.mainThread()
		).subscribe(new Subscriber<ProfileSlotInfo>() {
			@Override
			public void onCompleted() {

			}

			@Override
			public void onError(Throwable e) {
				AppLog.e("[ALO]", "initializeMultiProfile: onError: " + e.getMessage(), e);
			}

			@Override
			public void onNext(ProfileSlotInfo profileSlotInfo) {
				AppLog.d("[ALO]", "initializeMultiProfile: onNext: ");
				// The listener gets the loaded pairs in slot order and the numbers of the empty
				// extra slots, e.g. [(0,d0),(2,d2)] and [1,3].
				mMultiProfileListener.LoadFinished(profileSlotInfo.getProfiles(), profileSlotInfo.getRemnantList());
			}
		});
	}

	private Observable<Pair<Integer, GlideDrawable>> getPhotoObservable(final int slot) {
		return Observable.create(
				new Observable.OnSubscribe<Pair<Integer, GlideDrawable>>() {
					@Override
					public void call(final Subscriber<? super Pair<Integer, GlideDrawable>> observer) {
						String profile_slot;
						// Slot 0 uses the user's root path. Other slots add the slot number as a
						// path segment, so slot 2 ends in /<uid>/2/main_thumb.jpg.
						if (slot != 0) {
							profile_slot = String.format(
									"https://profile-storage.example/profile/%s/%s/%s",
									mUId, String.valueOf(slot), "main_thumb.jpg"
							);
						} else {
							profile_slot = String.format(
									"https://profile-storage.example/profile/%s/%s",
									mUId, "main_thumb.jpg"
							);
						}

						if (TextUtils.isEmpty(profile_slot)) {
							AppLog.e("[ALO]", "Trying to load multi profile image, but the profile path is null.");
							return;
						}

						mProfileRequestManager
								.load(new Photo(profile_slot))
								.listener(
										new RequestListener<Photo, GlideDrawable>() {
											// This emits a null drawable instead of an error,
											// which keeps the zip alive and marks the slot as
											// empty. Returning true tells Glide that the failure
											// was handled, so the target's onLoadFailed is not
											// invoked for this exception.
											@Override
											public boolean onException(Exception e, Photo model, Target<GlideDrawable> target, boolean isFirstResource) {
												AppLog.e("[ALO]", "mProfileRequestManager.onException index: " + slot, e);
												Pair<Integer, GlideDrawable> pair = Pair.create(slot, null);
												observer.onNext(pair);
												observer.onCompleted();
												return true;
											}

											@Override
											public boolean onResourceReady(GlideDrawable resource, Photo model, Target<GlideDrawable> target, boolean
													isFromMemoryCache, boolean isFirstResource) {
												AppLog.i("[ALO]", "mProfileRequestManager.onResourceReady");
												// Returning false lets Glide deliver the drawable to
												// the SimpleTarget below, which emits the pair and
												// completes.
												return false;
											}
										}
								)
								.into(
										new SimpleTarget<GlideDrawable>() {
											@Override
											public void onResourceReady(final GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
												AppLog.i("[ALO]", "getPhotoObservable() onResourceReady index: " + slot + ", drawable: " + resource + "profile_slot: " + profile_slot);
												Pair<Integer, GlideDrawable> pair = Pair.create(slot, resource);
												observer.onNext(pair);
												observer.onCompleted();
											}

											@Override
											public void onLoadFailed(Exception e, Drawable errorDrawable) {
												AppLog.e("[ALO]", "getPhotoObservable() onLoadFailed index: " + slot, e);
												// An error emitted here fails the whole zip in
												// getMultiProfileInfo.
												observer.onError(e);
											}
										}
								);
					}
				}
		);
	}

	private class ProfileSlotInfo {
		private List<Pair<Integer, GlideDrawable>> mProfiles;	// first is slot number and second is photo data.
		/**
		 * Numbers of extra slots (never 0) whose image did not load.
		 */
		private List<Integer> mRemnantList;

		ProfileSlotInfo(List<Pair<Integer, GlideDrawable>> profiles, List<Integer> remnantList) {
			mProfiles = profiles;
			mRemnantList = remnantList;
		}

		List<Pair<Integer, GlideDrawable>> getProfiles() {
			return mProfiles;
		}

		List<Integer> getRemnantList() {
			return mRemnantList;
		}
	}

	public interface MultiProfileListener {
		void LoadFinished(List<Pair<Integer, GlideDrawable>> multiProfileList, List<Integer> remnantList);
	}
}
