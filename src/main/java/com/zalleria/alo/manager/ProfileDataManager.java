/*
 * Finds out which of the current user's four profile image slots hold an image by sending an HTTP
 * HEAD request for each slot's thumbnail. Slot 0 is the main image and slots 1 to MAX_PROFILE are
 * the numbered ones. updateProfileImageInfo zips the four probes, and putData records each answer
 * as a SlotInfo in the shared map. checkFinish then works out the current slot from matching ETags
 * and builds the list of empty slots, and only then tells the registered listeners. The map, the
 * empty-slot list, the current slot and the running flag are shared state read back through the
 * getters, which see partial results until an update finishes.
 */
package com.zalleria.alo.manager;

import android.text.TextUtils;

import com.zalleria.alo.util.AppLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func4;
import rx.schedulers.Schedulers;

public class ProfileDataManager {

	/**
	 * Result of one probe: the ETag header of the answer and whether the slot counts as empty. The
	 * constructor sets both, so the field default of isEmpty is never what a caller sees.
	 */
	public class SlotInfo {
		String mEtag;
		boolean isEmpty = true;

		public SlotInfo(String else_tag, boolean empty) {
			mEtag = else_tag;
			isEmpty = empty;
		}

		public String getEtag() {
			return mEtag;
		}

		public boolean isEmpty() {
			return isEmpty;
		}
	}

	/**
	 * Highest numbered slot; getMainSlot and setRemnantList walk slots 1 to 3, while slot 0 is
	 * only probed as the main image.
	 */
	public static final int MAX_PROFILE = 3;

	/**
	 * Keys are slot numbers 0 to 3. getSlotInfoHashMap hands out this same map, so callers see it
	 * emptied when an update starts.
	 */
	private HashMap<Integer, SlotInfo> mSlotInfoHashMap = new HashMap<Integer, SlotInfo>();
	/**
	 * Empty numbered slots in ascending order, rebuilt by setRemnantList; for example, if slots 1
	 * and 3 answered 404 it holds [1, 3].
	 */
	private List<Integer> mRemnantList = new ArrayList<Integer>();
	/**
	 * Stays 0 until the first successful update; getCurrentSlot reports 0 as slot 1.
	 */
	private int mCurrentSlot;
	private int mSelectedSlot;

	/**
	 * Starts true, so isRunning() reports true even before initialize has run.
	 */
	private boolean isRunning = true;

	/**
	 * Creates the shared instance on the first call and returns that same instance afterwards.
	 */
	public static ProfileDataManager get() {

		if (sInstance == null) {
			sInstance = new ProfileDataManager();
		}
		return sInstance;
	}

	private static ProfileDataManager sInstance;

	/**
	 * Notified through onFinished after each update, whether it ended in onNext or onError.
	 */
	private ArrayList<ProfileInfoLoaderListener> mListeners = new ArrayList<>();

	public void initialize() {
		updateProfileImageInfo();
	}

	public void registerListener(ProfileInfoLoaderListener listener) {
		this.mListeners.add(listener);
	}

	public void unregisterListener(ProfileInfoLoaderListener listener) {
		this.mListeners.remove(listener);
	}

	private void onFinished() {
		for (final ProfileInfoLoaderListener listener : mListeners) {
			if (listener != null)
				listener.onFinished();
		}
	}

	public static interface ProfileInfoLoaderListener {
		public abstract void onFinished();
	}

	/**
	 * Each subscription sends one blocking HEAD request on an io thread and emits a single value,
	 * then completes. The value is the Response, or null when the request throws IOException.
	 */
	private Observable<Response> getProfileObservable(final int slot) {
		Observable<Response> observable = Observable.create(new Observable.OnSubscribe<Response>() {
					// One client per returned observable, so each update builds four clients.
					OkHttpClient client = new OkHttpClient();

					@Override
					public void call(Subscriber<? super Response> subscriber) {

						// The uid is read at subscription time, so the probe targets whichever
						// user is current when the request runs.
						String url = "";
						// slot 0 is the main profile image, the others live in numbered folders
						if (slot != 0)
							url = String.format("https://profile-images.example/profile/%s/%s/%s",
									ChatSoftService.get().getCurrentUser().getUid(), String.valueOf(slot), "main_thumb.jpg");
						else
							url = String.format("https://profile-images.example/profile/%s/%s",
									ChatSoftService.get().getCurrentUser().getUid(), "main_thumb.jpg");

						try {
							Request request = new Request.Builder()
									.url(url)
									.head()
									.build();
							// HEAD asks for status and headers only; the ETag and status code are
							// all that putData reads.
							Response response = client.newCall(request).execute();
							subscriber.onNext(response);
							subscriber.onCompleted();
							// The body is closed after the value is handed on; putData still reads
							// the code and headers, which the Response object keeps.
							response.body().close();
						} catch (IOException e) {
							// Turning IOException into a null value keeps zip from failing, so the
							// other slots still get recorded; putData stores such a slot as empty
							// with an empty ETag.
							subscriber.onNext(null);
							subscriber.onCompleted();
						}
					}
				}
		);
		return observable.subscribeOn(Schedulers.io());
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public HashMap<Integer, SlotInfo> getSlotInfoHashMap() {
		return mSlotInfoHashMap;
	}

	/**
	 * Maps the unset value 0 to slot 1, so callers get slot 1 before any update has finished.
	 */
	public int getCurrentSlot() {
		return (mCurrentSlot != 0) ? mCurrentSlot : 1;
	}

	/**
	 * Same rule as getCurrentSlot: a stored 0, including one set through setSelectedSlot(0), reads
	 * back as 1.
	 */
	public int getSelectedSlot() {
		return (mSelectedSlot != 0) ? mSelectedSlot : 1;
	}

	public void setSelectedSlot(int slot) {
		this.mSelectedSlot = slot;
	}

	/**
	 * Returns the live list that setRemnantList clears and refills.
	 */
	public List<Integer> getRemnantList() {
		return mRemnantList;
	}

	/**
	 * The map is cleared before the probes run. The four probes run in parallel on io threads, and
	 * zip waits for all four before putData fills keys 0 to 3 on the main thread. isRunning goes
	 * back to false in checkFinish, or in onError when a probe fails.
	 */
	public void updateProfileImageInfo() {
		mSlotInfoHashMap.clear();
		isRunning = true;
		// zip emits once all four probes have emitted, and since each emits a single value, onNext
		// runs once per update. observeOn puts putData, checkFinish and the listener calls on the
		// main thread.
		Observable.zip(getProfileObservable(0), getProfileObservable(1), getProfileObservable(2), getProfileObservable(3), new Func4<Response, Response, Response, Response, List<Response>>() {
			@Override
			public List<Response> call(Response r0, Response r1, Response r2, Response r3) {
				return Arrays.asList(r0, r1, r2, r3);
			}

		})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<List<Response>>() {
					@Override
					public void onCompleted() {
						AppLog.i("[ALO]", "updateProfileImageInfo() Complete()");
						unsubscribe();
					}
					@Override
					public void onError(Throwable e) {
						AppLog.i("[ALO]", "updateProfileImageInfo() Error : " + e.getMessage());
						unsubscribe();
						// No putData or checkFinish runs on this path. The current slot and the
						// empty-slot list keep their values from the previous update, while the
						// map stays cleared.
						isRunning = false;
						onFinished();
					}
					@Override
					public void onNext(List<Response> responses) {
						AppLog.i("[ALO]", "updateProfileImageInfo() onNext()");
						// The list index is the slot number because Arrays.asList keeps the r0 to
						// r3 order.
						for (int i = 0; i < responses.size(); i++)
							putData(i, responses.get(i));
						// Runs only after all four slots are stored, since getMainSlot reads keys
						// 0 to 3.
						checkFinish();
					}
				});
	}

	/**
	 * The current slot and empty-slot list are set, and isRunning drops to false, before listeners
	 * are called. A listener reading the getters therefore sees the finished state.
	 */
	private void checkFinish() {
		mCurrentSlot = getMainSlot();
		setRemnantList();
		isRunning = false;
		onFinished();
	}

	public boolean isRunning() {
		return isRunning;
	}

	// the main slot is the numbered slot whose image has the same ETag as the main image
	private int getMainSlot() {
		// Example: if slot 0 and slot 2 share an ETag, the result is 2. With no match, or no ETag
		// on the main image, the result is 1.
		String main = mSlotInfoHashMap.get(0).getEtag();
		if (TextUtils.isEmpty(main)) {
			return 1;
		}

		for (int i = 1; i <= MAX_PROFILE; i++) {
			String slotEtag = mSlotInfoHashMap.get(i).getEtag();
			if (TextUtils.isEmpty(slotEtag))
				continue;

			if (main.equals(slotEtag))
				return i;
		}

		return 1;
	}

	/**
	 * A null response from a failed request becomes an empty slot with an empty ETag. Otherwise
	 * only a 404 marks the slot empty, so an answer such as 500 counts as occupied. The ETag is
	 * whatever the header holds, possibly null.
	 */
	private void putData(int slot, Response response) {
		if (response == null) {
			mSlotInfoHashMap.put(slot, new SlotInfo("", true));
			return;
		}
		String etag = response.header("Etag");
		boolean isEmpty = (response.code() == 404) ? true : false;
		mSlotInfoHashMap.put(slot, new SlotInfo(etag, isEmpty));
	}

	private void setRemnantList() {

		mRemnantList.clear();
		for (int slot = 1; slot <= MAX_PROFILE; slot++) {

			// A slot without an entry is left out rather than counted as empty.
			if (!mSlotInfoHashMap.containsKey(slot))
				continue;

			if (mSlotInfoHashMap.get(slot).isEmpty())
				mRemnantList.add(slot);
		}

		Collections.sort(mRemnantList);
	}

}
