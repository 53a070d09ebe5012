/*
 * Process-wide store for the effect item catalog, the user's owned effect items and ticket data.
 * fetchFxItemList zips the catalog and owned-item API calls, builds the FxItemList, marks content
 * as loaded and then tells registered listeners. fetchMyFxItems refreshes only the owned items and
 * needs the catalog from an earlier fetchFxItemList; it announces the result through an
 * RxEventFactory event instead. Ticket inventory and shop info are plain holders set from outside.
 */
package com.zalleria.alo.manager;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalleria.alo.model.FxItemList;
import com.zalleria.alo.model.InAppTicketShopApiResponse;
import com.zalleria.alo.model.MyFxItemList;
import com.zalleria.alo.network.MyFxItemApiCommand;
import com.zalleria.alo.network.commad.FxItemListApiCommand;
import com.zalleria.alo.ui.event.MyFxItemsUpdateEvent;
import com.zalleria.alo.ui.event.RxEventFactory;
import com.zalleria.alo.util.AppLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

public class MediaContentManager
{
	private static MediaContentManager sInstance;

	public static final String OVERLAY_STICKER = "overlay_sticker";
	public static final String COLOR_FILTER = "color_filter";

	private FxItemList mFxItemList;

	private Set<FxItemChangeListener> mFxItemChangeListeners;

	private boolean isContentLoaded;

	private boolean isLoaderStarted;

	private Map<String, Long> mInventoryTicketInfo;
	private InAppTicketShopApiResponse mTicketShopInfo;

	private MediaContentManager()
	{
		mInventoryTicketInfo = new HashMap<>();
		mFxItemChangeListeners = new HashSet<>();
	}

	/**
	 * Creates the instance lazily on first use; after clearAll, the next call builds a new one.
	 */
	public static MediaContentManager get()
	{
		if (sInstance == null)
		{
			sInstance = new MediaContentManager();
		}
		return sInstance;
	}

	public void addFxItemChangeListener(FxItemChangeListener listener)
	{
		mFxItemChangeListeners.add(listener);
	}

	public void removeFxItemChangeListener(FxItemChangeListener listener)
	{
		mFxItemChangeListeners.remove(listener);
	}

	private synchronized void setContentLoaded(boolean contentLoaded)
	{
		isContentLoaded = contentLoaded;
	}

	public synchronized boolean isContentLoaded()
	{
		return isContentLoaded;
	}

	/**
	 * Drops ticket data and the singleton reference; anyone still holding the old instance keeps
	 * its catalog and listeners.
	 */
	public void clearAll()
	{
		mTicketShopInfo = null;
		mInventoryTicketInfo.clear();

		sInstance = null;
	}

	private void notifyFxItemChanged()
	{
		for (FxItemChangeListener l : mFxItemChangeListeners)
		{
			l.onFxItemChanged();
		}
	}

	private synchronized void setLoaderStarted(boolean loaderStarted)
	{
		isLoaderStarted = loaderStarted;
	}

	public synchronized boolean isLoaderStarted()
	{
		return isLoaderStarted;
	}

	public FxItemList getFxItemList()
	{
		return mFxItemList;
	}

	public void fetchFxItemList(String credential)
	{
		// Zip waits for both responses; the catalog and loaded flag are set only when both are
		// non-null, otherwise the old list stays.
		Observable.zip(new FxItemListApiCommand().credential(credential).buildApi(),
				new MyFxItemApiCommand().credential(credential).buildApi(),
				new Func2<JsonNode, JsonNode, Void>()
				{
					@Override
					public Void call(JsonNode fxList, JsonNode myFxList)
					{

						if (fxList != null && myFxList != null)
						{
							mFxItemList = FxItemList.create(fxList);
							mFxItemList.updateMyFxItems(MyFxItemList.create(myFxList));

							setContentLoaded(true);
						}
						return null;
					}
				})
		.subscribeOn(Schedulers.io())
		.observeOn(AndroidSchedulers.mainThread())
		.subscribe(new Subscriber<Void>()
		{
			@Override
			public void onStart()
			{
				setLoaderStarted(true);
			}

			@Override
			public void onCompleted()
			{
				setLoaderStarted(false);
				// Listeners hear about completion and error alike, so a screen can stop waiting
				// either way; on error they should check isContentLoaded.
				notifyFxItemChanged();
			}

			@Override
			public void onError(Throwable e)
			{
				setLoaderStarted(false);
				AppLog.e("[ALO]", "fetchFxItemList() failed to get fxitem list. " + e);
				notifyFxItemChanged();
			}

			@Override
			public void onNext(Void aVoid)
			{

			}
		});
	}

	public void fetchMyFxItems(String credential)
	{
		// Owned items are merged into an existing catalog, so without one there is nothing to
		// update.
		if (mFxItemList == null)
		{
			AppLog.e("[ALO]", "fetchMyFxItems() failed to get my fxitem. fxitem list null");

			return;
		}

		new MyFxItemApiCommand().credential(credential).buildApi().subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<JsonNode>()
				{
					@Override
					public void onCompleted()
					{
						RxEventFactory.get().post(new MyFxItemsUpdateEvent());
					}

					@Override
					public void onError(Throwable e)
					{
						AppLog.e("[ALO]", "fetchMyFxItems() failed to get my fxitem. " + e);
						RxEventFactory.get().post(new MyFxItemsUpdateEvent());
					}

					@Override
					public void onNext(JsonNode jsonNode)
					{

						if (jsonNode != null)
						{
							mFxItemList.updateMyFxItems(MyFxItemList.create(jsonNode));
						}
					}
				});
	}

	public boolean hasInventoryTicketInfo()
	{
		return mInventoryTicketInfo != null;
	}

	public boolean hasTicketShopInfo()
	{
		return mTicketShopInfo != null;
	}

	public Map<String, Long> getInventoryTicketInfo()
	{
		return mInventoryTicketInfo;
	}

	/**
	 * A null map is ignored; otherwise the contents are replaced in the same map object that
	 * getInventoryTicketInfo returns.
	 */
	public void setInventoryTicketInfo(Map<String, Long> info)
	{
		if (info != null)
		{
			mInventoryTicketInfo.clear();
			mInventoryTicketInfo.putAll(info);
		}
	}

	public InAppTicketShopApiResponse getTicketShopInfo()
	{
		return mTicketShopInfo;
	}

	public void setTicketShopInfo(InAppTicketShopApiResponse info)
	{
		mTicketShopInfo = info;
	}

	public interface FxItemChangeListener
	{
		void onFxItemChanged();
	}
}
