/*
 * Drives the signed-in user's own profile: it reacts to the loaded profile, gates the image change
 * and add actions behind the storage permission, and sends slot requests to the server. Each image
 * action first calls startPermissionCheck and only tells the callback to show its dialog when the
 * permission is already granted. Otherwise a rationale is shown or the system is asked, and
 * onRequestPermissionsResult later returns a Runnable that resumes the action. Slot requests wrap
 * a REST command in a one-shot observable that emits (slot, json), so a make-default request and a
 * delete can be zipped and reported together. Results reach the screen through
 * ProfileMeControllerCallback and app-wide events.
 */
package com.zalleria.alo.ui.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import com.google.gson.JsonObject;
import com.zalleria.alo.R;
import com.zalleria.alo.manager.AndroidContext;
import com.zalleria.alo.manager.ProfileDataManager;
import com.zalleria.alo.model.ProfileApiResponse;
import com.zalleria.alo.network.ProfileDeleteApiCommand;
import com.zalleria.alo.network.ProfileSlotToDefaultApiCommand;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.ui.RuntimePermissionChecker;
import com.zalleria.alo.ui.event.ActionBarUpdateEvent;
import com.zalleria.alo.ui.event.ProfileUpdateEvent;
import com.zalleria.alo.ui.event.RxEventFactory;
import com.zalleria.alo.util.AloApplicationPrefs;
import com.zalleria.alo.util.AppLog;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.FuncN;
import rx.schedulers.Schedulers;

public class ProfileMeController extends ProfileController{

	public interface ProfileMeControllerCallback {
		void onUserInfoLoaded(ProfileApiResponse response);

		void onLoadError();

		void alertChangeMultiProfile(int selectedSlot);

		void alertChangeDefaultProfile();

		void alertAddProfile();

		void alertPermission(String message);

		void onSlotChanged(int slot);

		void onDeleted();
	}

	private static final String[] STORAGE_PERMISSION = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};

	// Permission request codes
	private static final int REQUEST_ADD_PROFILE = 3;
	/**
	 * These codes go to the system with the request and are matched again in
	 * onRequestPermissionsResult, so each must stay distinct.
	 */
	private static final int REQUEST_CHANGE_PROFILE = 4;
	private static final int REQUEST_CHANGE_MULTI_PROFILE = 5;

	private ProfileMeControllerCallback mCallback;
	private Context mContext;
	private RuntimePermissionChecker mRuntimePermissionChecker;

	/**
	 * The slot picked in changeMultiProfile, kept so its dialog can be shown for that slot after a
	 * later permission grant; it is -1 until a slot is picked.
	 */
	private int mSelectedSlot = -1;

	public ProfileMeController(ProfileMeControllerCallback callback, RuntimePermissionChecker runtimePermissionChecker) {
		mCallback = callback;
		mRuntimePermissionChecker = runtimePermissionChecker;
		mContext = AndroidContext.instance().getApplication();
	}

	@Override
	protected void onUserInfoLoadFinished(@NonNull ProfileApiResponse response) {
		// 프로필 이미지 업데이트
		AloApplicationPrefs.getPrefs().putString("timestamp_profile_updated",
		                                         String.valueOf(System.currentTimeMillis()));


		// The update time is stored before this check, so it changes even when the callback is
		// skipped. The callback is not told while ProfileDataManager reports that it is running.
		if (!ProfileDataManager.get().isRunning()) {
			mCallback.onUserInfoLoaded(response);
		}
	}

	@Override
	protected void onLoadError() {
		mCallback.onLoadError();
	}

	public void changeProfile() {
		if (startPermissionCheck(STORAGE_PERMISSION, REQUEST_CHANGE_PROFILE)) {
			mCallback.alertChangeDefaultProfile();
		}
	}

	public void changeMultiProfile(int selectedPosition) {
		if (startPermissionCheck(STORAGE_PERMISSION, REQUEST_CHANGE_MULTI_PROFILE)) {
			mCallback.alertChangeMultiProfile(selectedPosition);
		}

		// The slot is stored whether or not the alert was shown directly. It is set after
		// startPermissionCheck returns, which is early enough because the permission result only
		// arrives later.
		mSelectedSlot = selectedPosition;
	}

	public void addProfile() {
		if(startPermissionCheck(STORAGE_PERMISSION, REQUEST_ADD_PROFILE)) {
			mCallback.alertAddProfile();
		}
	}

	public void requestProfileSlotToDefault(final int slot) {
		// On success the callback gets the slot that became the default, and an
		// ActionBarUpdateEvent is posted. Errors go through errorEvent, which logs them and shows
		// a toast.
		getDefaultToSlotObservable(slot).subscribeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Pair<Integer, JsonObject>>() {
			@Override
			public void onCompleted() {

			}

			@Override
			public void onError(Throwable e) {
				errorEvent("requestProfileSlotToDefault", e);
			}

			@Override
			public void onNext(Pair<Integer, JsonObject> slotJsonObjectPair) {
				AppLog.i("[ALO]", "profile: changed default slot: " + slot);
				mCallback.onSlotChanged(slot);
				RxEventFactory.get().post(new ActionBarUpdateEvent());
			}
		});
	}

	public void requestProfileDelete(final int slot) {
		// On success the callback is told through onDeleted; errors are logged and toasted through
		// errorEvent.
		getDeleteSlotObservable(slot).subscribeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Pair<Integer, JsonObject>>() {
			@Override
			public void onCompleted() {

			}

			@Override
			public void onError(Throwable e) {
				errorEvent("requestProfileDelete", e);
			}

			@Override
			public void onNext(Pair<Integer, JsonObject> slotJsonObjectPair) {
				mCallback.onDeleted();
			}
		});
	}

	public void requestProfileDefaultAndDelete(int defalutSlot, int deleteSlot) {
		List<Observable<Pair<Integer, JsonObject>>> observableList = new ArrayList<>();
		observableList.add(getDefaultToSlotObservable(defalutSlot));
		observableList.add(getDeleteSlotObservable(deleteSlot));
		// Both requests start when zip subscribes, and the combined result is emitted only after
		// each has produced a response. If either request fails, onError receives the error and no
		// success is reported. On success a ProfileUpdateEvent(1) is posted before onDeleted.
		Observable.zip(observableList, new FuncN<List<Pair<Integer, JsonObject>>>() {
			@Override
			public List<Pair<Integer, JsonObject>> call(Object... slot) {
				List<Pair<Integer, JsonObject>> list = new ArrayList<>();
				for(Object o : slot) {
					if(o != null) {
						list.add((Pair<Integer, JsonObject>)o);
					}
				}
				return list;
			}
		}).subscribeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<List<Pair<Integer, JsonObject>>>() {
			@Override
			public void onCompleted() {

			}

			@Override
			public void onError(Throwable e) {
				errorEvent("requestProfileDefaultAndDelete", e);
			}

			@Override
			public void onNext(List<Pair<Integer, JsonObject>> result) {
				RxEventFactory.get().post(new ProfileUpdateEvent(1));
				mCallback.onDeleted();
			}
		});
	}

	/**
	 * The slot is sent as a decimal string, e.g. 2 becomes "2". Each JSON reply is paired with the
	 * slot, and completion and errors are forwarded to whoever subscribed.
	 */
	private Observable<Pair<Integer, JsonObject>> getDefaultToSlotObservable(final int slot) {
		return Observable.create(new Observable.OnSubscribe<Pair<Integer, JsonObject>>() {
			@Override
			public void call(final Subscriber<? super Pair<Integer, JsonObject>> observer) {

				new ProfileSlotToDefaultApiCommand()
						.slot(Integer.toString(slot))
						.credential(AloApplicationPrefs.getPrefs().getString("app_login_credential", ""))
						.event(new RestApiCommand.ApiCallEvent<JsonObject>() {
							@Override
							public void onApiCall(final RestApiCommand<? extends JsonObject> apiCommand, Observable<JsonObject> apiResponse) {
								AppLog.i("[ALO]", "<CommonApiResponse> onApiCall(): api command type is " + apiCommand.getClass().getCanonicalName());
								apiResponse.subscribeOn(Schedulers.io())
								           .observeOn(AndroidSchedulers.mainThread())
								           .subscribe(new Subscriber<JsonObject>() {
									           @Override
									           public void onCompleted() {
										           observer.onCompleted();
									           }

									           @Override
									           public void onError(Throwable t) {
										           observer.onError(t);
									           }

									           @Override
									           public void onNext(JsonObject json) {
										           observer.onNext(new Pair<>(slot, json));
									           }
								           });
							}
						}).execute();
			}
		});
	}

	/**
	 * Follows the same pattern as getDefaultToSlotObservable but uses the delete command.
	 */
	private Observable<Pair<Integer, JsonObject>> getDeleteSlotObservable(final int slot) {
		return Observable.create(new Observable.OnSubscribe<Pair<Integer, JsonObject>>() {
			@Override
			public void call(final Subscriber<? super Pair<Integer, JsonObject>> observer) {

				new ProfileDeleteApiCommand()
						.slot(Integer.toString(slot))
						.credential(AloApplicationPrefs.getPrefs().getString("app_login_credential", ""))
						.event(new RestApiCommand.ApiCallEvent<JsonObject>() {
							@Override
							public void onApiCall(final RestApiCommand<? extends JsonObject> apiCommand, Observable<JsonObject> apiResponse) {
								AppLog.i("[ALO]", "<CommonApiResponse> onApiCall(): api command type is " + apiCommand.getClass().getCanonicalName());
								apiResponse.subscribeOn(Schedulers.io())
								           .observeOn(AndroidSchedulers.mainThread())
								           .subscribe(new Subscriber<JsonObject>() {
									           @Override
									           public void onCompleted() {
										           observer.onCompleted();
									           }

									           @Override
									           public void onError(Throwable t) {
										           observer.onError(t);
									           }

									           @Override
									           public void onNext(JsonObject json) {
										           observer.onNext(new Pair<>(slot, json));
									           }
								           });
							}
						}).execute();
			}
		});
	}

	/**
	 * Returns true only when the checker reports that every permission is granted. Otherwise it
	 * returns false and does one of two things: it posts a rationale that lists the display names
	 * of the missing permissions, or, if the checker filled in no missing names, it asks the
	 * system directly using the request code.
	 */
	private boolean startPermissionCheck(@NonNull final String[] permissions, final int requestCode) {
		final List<String> notGrantedPermissions = new ArrayList<>();
		boolean grantAll = mRuntimePermissionChecker.checkSelfPermission(permissions, notGrantedPermissions);

		if (!grantAll) {
			AppLog.i("[AUTH]", "displaying contacts permission rationale to provide additional context.");

			final Handler handler = new Handler(Looper.getMainLooper());

			if (!notGrantedPermissions.isEmpty()) {
				final StringBuilder message = new StringBuilder(mContext.getString(R.string.permission_alert_head_optional));

				List<String> displayName = mRuntimePermissionChecker.getPermissionDisplayName(notGrantedPermissions);
				for (String permission : displayName) {
					message.append("- ").append(permission).append("\n");
				}

				message.append(mContext.getString(R.string.permission_alert_footer));

				// This is posted to the main looper with no delay, so the alert runs after the
				// current call returns rather than inside it.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mCallback.alertPermission(message.toString());
					}
				}, 0);
			} else {
				mRuntimePermissionChecker.requestPermissions(permissions, requestCode);
			}

			return false;
		}

		return true;
	}

	/**
	 * When every result is granted, this returns a Runnable for the caller to run, which reopens
	 * the matching dialog. On denial it runs the permission check again and returns null, as it
	 * also does for unknown request codes.
	 */
	public Runnable onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
			case REQUEST_CHANGE_PROFILE:
				if (RuntimePermissionChecker.verifyPermissions(grantResults)) {
					return new Runnable() {
						@Override
						public void run() {
							mCallback.alertChangeDefaultProfile();
						}
					};
				} else {
					startPermissionCheck(STORAGE_PERMISSION, REQUEST_CHANGE_PROFILE);
				}
				break;
			case REQUEST_CHANGE_MULTI_PROFILE:
				if (RuntimePermissionChecker.verifyPermissions(grantResults)) {
					return new Runnable() {
						@Override
						public void run() {
							// Uses the slot saved by the last changeMultiProfile call.
							mCallback.alertChangeMultiProfile(mSelectedSlot);
						}
					};
				} else {
					startPermissionCheck(STORAGE_PERMISSION, REQUEST_CHANGE_MULTI_PROFILE);
				}
				break;
			case REQUEST_ADD_PROFILE:
				if(RuntimePermissionChecker.verifyPermissions(grantResults)) {
					return new Runnable() {
						@Override
						public void run() {
							mCallback.alertAddProfile();
						}
					};
				} else {
					startPermissionCheck(STORAGE_PERMISSION, REQUEST_ADD_PROFILE);
				}
		}

		return null;
	}
}
