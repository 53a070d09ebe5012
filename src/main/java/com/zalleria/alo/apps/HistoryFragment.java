/*
 * Loads the list in a fixed order: loadHistoryList asks for the announcements, and only their
 * response or error starts the first history page, so the history request always follows the
 * announcement request. Each history response builds a new list, either the stored announcements
 * or the shown list followed by the new page, and hands it to the adapter through setHistoryList.
 * The fields mLoading, mHasMore, mShownList and mAnnouncementList are shared between the scroll
 * listener, the request callbacks and the clear action, all on the main thread. The views come
 * from onCreateView, the adapter from onViewCreated, and the first load starts only after both
 * have run.
 */
package com.zalleria.alo.apps;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.IPositiveButtonDialogListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.gson.JsonObject;
import com.zalleria.alo.R;
import com.zalleria.alo.model.AnnouncementApiResponse;
import com.zalleria.alo.model.HistoryApiResponse;
import com.zalleria.alo.model.HistoryModel;
import com.zalleria.alo.network.AnnouncementListApiCommand;
import com.zalleria.alo.network.HistoryClearApiCommand;
import com.zalleria.alo.network.HistoryListApiCommand;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.ui.RestApiBasedFragment;
import com.zalleria.alo.ui.SoftImeInputController;
import com.zalleria.alo.ui.SoftInputManager;
import com.zalleria.alo.ui.adapter.HistoryBaseAdapter;
import com.zalleria.alo.ui.event.GoDiscoverEvent;
import com.zalleria.alo.ui.event.HistoryDeleteEvent;
import com.zalleria.alo.ui.event.HistoryListEvent;
import com.zalleria.alo.ui.event.RxEventFactory;
import com.zalleria.alo.ui.view.DividerItemDecoration;
import com.zalleria.alo.ui.view.EndDividerItemDecoration;
import com.zalleria.alo.ui.view.RxSearchView;
import com.zalleria.alo.ui.view.SearchViewQueryTextEvent;
import com.zalleria.alo.util.AppLog;

import java.util.ArrayList;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Page 1 of AloActivity: the announcements, then the history rows, from the server. Rows are bound
 * and acted on (call, accept, add friend, profile, delete) by HistoryBaseAdapter. The list reloads
 * on pull-to-refresh and on every HistoryListEvent; scrolling to the end asks for the rows after
 * the last tid.
 */
public class HistoryFragment extends RestApiBasedFragment implements SwipeRefreshLayout.OnRefreshListener,
        SoftInputManager.InputSink, SoftImeInputController {
    /**
     * Next to the adapter's codes 101 to 103.
     */
    public static final int POPUP_REQUEST_CODE_CLEAR_HISTORY = 104;

    /**
     * Id of the clear-history item that onCreateOptionsMenu adds in code; onOptionsItemSelected
     * matches on it.
     */
    private static final int MENU_ITEM_CLEAR_HISTORY = Menu.FIRST;

    /**
     * Rows asked for per request. A page shorter than this is taken as the end of the history.
     */
    private static final int HISTORY_LIST_LIMIT = 20;

    private RecyclerView mHistoryList;

    private LinearLayoutManager mLayoutManager;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private View mEmptyView;

    private HistoryBaseAdapter mAdapter;

    private RequestManager mRequestManager;

    private SearchView mSearchView;

    private SoftInputManager mSoftInputManager;

    private Subscription mHistoryLoadSubscriber;

    private Subscription mHistoryDeleteSubscriber;

    /**
     * The running history page request. Each requestHistoryList and each successful clear cancels
     * it, so only the newest page response reaches the list.
     */
    private Subscription mHistoryListSubscription;

    /**
     * The running announcement request; each new loadHistoryList cancels it before starting
     * another.
     */
    private Subscription mAnnouncementSubscription;

    /**
     * The last announcements received; they lead the list on every rebuild.
     */
    private ArrayList<HistoryModel> mAnnouncementList = new ArrayList<>();

    /**
     * The list last handed to the adapter. The adapter removes deleted rows from this very list,
     * so a following page is appended to what is still shown.
     */
    private ArrayList<HistoryModel> mShownList = new ArrayList<>();

    /**
     * True from the start of a page request until its response or error, so the scroll listener
     * cannot start a second page while one is running.
     */
    private boolean mLoading;

    /**
     * Starts false, so no paging happens before the first page arrives. A page of 20 rows sets it
     * true; a page of 7 sets it false; a successful clear also sets it false.
     */
    private boolean mHasMore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any HistoryListEvent reloads the list on the main thread. Both subscriptions are
        // released in onDestroy.
        mHistoryLoadSubscriber = RxEventFactory.get().subscribe(HistoryListEvent.class, new Action1<HistoryListEvent>() {
            @Override
            public void call(HistoryListEvent event) {
                loadHistoryList();
            }
        }, AndroidSchedulers.mainThread());

        mHistoryDeleteSubscriber = RxEventFactory.get().subscribe(HistoryDeleteEvent.class, new Action1<HistoryDeleteEvent>() {
            @Override
            public void call(HistoryDeleteEvent event) {
                loadHistoryList();
            }
        }, AndroidSchedulers.mainThread());

        setHasOptionsMenu(true);

        AppLog.i("[ALO]", "HistoryFragment onCreate()");

        // The host must be an AloActivity; any other context fails this cast.
        AloActivity activity = (AloActivity) getContext();
        mSoftInputManager = new SoftInputManager(activity, activity, this, activity, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // menu_main must hold an item with id action_search whose action view is an appcompat
        // SearchView, or the cast that follows fails.
        inflater.inflate(R.menu.menu_main, menu);
        menu.add(Menu.NONE, MENU_ITEM_CLEAR_HISTORY, Menu.NONE, R.string.clearhistory);
        MenuItem item = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) item.getActionView();

        // Any text puts the adapter in search mode and turns pull-to-refresh off; an empty query
        // leaves search mode, turns it back on, and the filter with "" shows the full list again.
        RxSearchView.queryTextChangeEvents(mSearchView)
                .map(new Func1<SearchViewQueryTextEvent, String>() {
                    @Override
                    public String call(SearchViewQueryTextEvent searchViewQueryTextEvent) {
                        String query = searchViewQueryTextEvent.queryText().toString();
                        boolean searching = !TextUtils.isEmpty(query);
                        mSwipeRefreshLayout.setEnabled(!searching);
                        mAdapter.setSearchMode(searching);
                        return query;
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(String query) {
                        // The map step has already set search mode by the time the filter runs, so
                        // the adapter filters in the right mode.
                        mAdapter.filter(query);
                    }
                })
        ;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The history is not cleared here; it is cleared only after the user confirms the dialog.
        if (item.getItemId() == MENU_ITEM_CLEAR_HISTORY) {
            alertClearHistory();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.i("[ALO]", "HistoryFragment onCreateView()");
        View view = inflater.inflate(R.layout.fragment_history, container, false);

        mRequestManager = Glide.with(this);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        mEmptyView = view.findViewById(R.id.empty_view);
        view.findViewById(R.id.go_discover).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only posts the event on the shared bus; this fragment does not handle it.
                RxEventFactory.get().post(new GoDiscoverEvent());
            }
        });

        mHistoryList = (RecyclerView) view.findViewById(R.id.history_list);
        mLayoutManager = new LinearLayoutManager(getContext());
        mHistoryList.setLayoutManager(mLayoutManager);
        mHistoryList.addItemDecoration(new DividerItemDecoration(getContext().getResources()));
        mHistoryList.addItemDecoration(new EndDividerItemDecoration(getContext().getResources()));

        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.color_500, R.color.friend_color, R.color.history_color);

        mHistoryList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Any scroll state other than idle hides the keyboard.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    mSoftInputManager.showHideImeKeyboard(false, false);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Reaching the last row asks for the rows after the oldest tid, unless a request
                // is running, the last page was short, or a search filters the list.
                if (dy <= 0 || mLoading || !mHasMore || mAdapter.isSearchMode()) {
                    return;
                }
                // For example, with 2 announcements and 20 rows the adapter holds 22 items, and
                // the request fires once position 21 is the last visible one.
                if (mLayoutManager.findLastVisibleItemPosition() == mAdapter.getItemCount() - 1) {
                    // The adapter works out the tid; the new page is appended to mShownList in the
                    // history response handler.
                    requestHistoryList(mAdapter.getOldTid());
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter must exist before loadHistoryList, whose responses write into it.
        // mRequestManager is set in onCreateView, which runs first.
        mAdapter = new HistoryBaseAdapter(getContext(), getFragmentManager(), R.layout.list_item_history,
                mRequestManager, mShownList);
        mHistoryList.setAdapter(mAdapter);

        loadHistoryList();
    }

    @Override
    public void onResume() {
        super.onResume();

        AppLog.i("[ALO]", "HistoryFragment onResume()");
    }

    @Override
    public void onPause() {
        super.onPause();
        AppLog.i("[ALO]", "HistoryFragment onPause()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        AppLog.i("[ALO]", "HistoryFragment onDestroy()");
        // Unsubscribing the bus listeners stops later HistoryListEvent and HistoryDeleteEvent
        // posts from reloading a destroyed fragment.
        mHistoryLoadSubscriber.unsubscribe();
        mHistoryDeleteSubscriber.unsubscribe();
        // Both request fields stay null until a command calls back onApiCall, so they may not
        // exist yet.
        if (mHistoryListSubscription != null) {
            mHistoryListSubscription.unsubscribe();
        }
        if (mAnnouncementSubscription != null) {
            mAnnouncementSubscription.unsubscribe();
        }
        // Stops Glide requests tied to this fragment.
        mRequestManager.onDestroy();
    }

    @Override
    public void onRefresh() {
        // The spinner is stopped by the history response or error; an announcement error still
        // leads to a history request, so the spinner stops in that case too.
        loadHistoryList();
    }

    @Override
    public View getSinkEditText() {
        // Null until onCreateOptionsMenu has run.
        return mSearchView;
    }

    @Override
    public void enableSoftImeInput(boolean imeInput) {
        mSoftInputManager.showHideImeKeyboard(imeInput, true);
    }

    /**
     * Announcements first; the first history page is asked for when they arrive or fail.
     */
    private void loadHistoryList() {
        requestAnnouncementList();
    }

    /**
     * Replaces the shown list. The adapter keeps the given list itself, so a new one is made each
     * time.
     */
    private void setHistoryList(ArrayList<HistoryModel> list) {
        // mShownList is the same list the adapter holds, so the next page is built on top of any
        // rows the adapter has removed from it.
        mShownList = list;
        mAdapter.setUserInfoList(list);
        // The announcements count as rows, so the empty view stays hidden when only announcements
        // are shown.
        mEmptyView.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void alertClearHistory() {
        // Cancel and the negative button do nothing; only a positive click with this request code
        // starts the clear request.
        SimpleDialogFragment.createBuilder(getContext(), getFragmentManager())
                .useLightTheme()
                .setIcon(R.drawable.ico_popheader_alert)
                .setTitle(R.string.popup_notice)
                .setMessage(R.string.clearhistoryalert)
                .setPositiveButtonText(R.string.popup_ok)
                .setNegativeButtonText(R.string.popup_cancel)
                .setCancelable(true)
                .setRequestCode(POPUP_REQUEST_CODE_CLEAR_HISTORY)
                .setListener(new IPositiveButtonDialogListener() {
                    @Override
                    public void onPositiveButtonClicked(int requestCode) {
                        if (requestCode == POPUP_REQUEST_CODE_CLEAR_HISTORY) {
                            requestClearHistory();
                        }
                    }
                }).show();
    }

    /************************* REST API *********************************/

    private void requestAnnouncementList() {
        // Cancelling the previous request stops two fast refreshes from each starting their own
        // first-page request.
        if (mAnnouncementSubscription != null) {
            mAnnouncementSubscription.unsubscribe();
        }
        // The announcements are requested with the same limit of 20 as a history page.
        new AnnouncementListApiCommand()
                .limit(HISTORY_LIST_LIMIT)
                .credential(getLoginCredential())
                .event(new RestApiCommand.ApiCallEvent<JsonObject>() {
                    @Override
                    public void onApiCall(RestApiCommand<? extends JsonObject> command,
                                          Observable<JsonObject> apiCall) {
                        AppLog.i("[ALOREST]", "<AnnouncementApiResponse> onApiCall(): api command type is "
                                + command.getClass().getCanonicalName());

                        // The field is set only inside onApiCall, that is, once the command has
                        // called back after execute.
                        mAnnouncementSubscription = apiCall.subscribeOn(Schedulers.io())
                                .map(new Func1<JsonObject, AnnouncementApiResponse>() {
                                    @Override
                                    public AnnouncementApiResponse call(JsonObject jsonObject) {
                                        return new AnnouncementApiResponse(jsonObject).build();
                                    }
                                })
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber<AnnouncementApiResponse>() {
                                    @Override
                                    public void onCompleted() {
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        // The history rows still load, after the announcements
                                        // kept from before.
                                        errorEvent("requestAnnouncementList", e);
                                        requestHistoryList(null);
                                    }

                                    @Override
                                    public void onNext(AnnouncementApiResponse response) {
                                        // Stored before the history request, because that
                                        // request's handler copies mAnnouncementList to lead the
                                        // new list.
                                        mAnnouncementList = response.getAnnouncementList();
                                        requestHistoryList(null);
                                    }
                                });
                    }
                }).execute();
    }

    /**
     * With a null tid the first page replaces the history rows after the announcements; with a
     * tid the page is appended to the shown list. The previous request is cancelled first, so a
     * slower older response cannot overwrite a newer one.
     */
    private void requestHistoryList(final String tid) {
        if (mHistoryListSubscription != null) {
            mHistoryListSubscription.unsubscribe();
        }
        // Set before the command runs, so scrolling during the request does not start another one.
        mLoading = true;

        HistoryListApiCommand historyListCommand = new HistoryListApiCommand()
                .limit(HISTORY_LIST_LIMIT)
                .credential(getLoginCredential());
        // Without a tid the command asks for the first page; with one, for the page after that
        // row.
        if (tid != null) {
            historyListCommand.tid(tid);
        }

        historyListCommand
                .event(new RestApiCommand.ApiCallEvent<JsonObject>() {
                    @Override
                    public void onApiCall(RestApiCommand<? extends JsonObject> command,
                                          Observable<JsonObject> apiCall) {
                        AppLog.i("[ALOREST]", "<HistoryApiResponse> onApiCall(): api command type is "
                                + command.getClass().getCanonicalName());

                        mHistoryListSubscription = apiCall
                                .subscribeOn(Schedulers.io())
                                .map(new Func1<JsonObject, HistoryApiResponse>() {
                                    @Override
                                    public HistoryApiResponse call(JsonObject jsonObject) {
                                        // build() runs on the io scheduler, before the switch to
                                        // the main thread.
                                        return new HistoryApiResponse(jsonObject).build();
                                    }
                                })
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber<HistoryApiResponse>() {
                                    @Override
                                    public void onCompleted() {
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        mLoading = false;
                                        // The refresh spinner stops on failure too, and mLoading
                                        // is reset so paging can be tried again.
                                        mSwipeRefreshLayout.setRefreshing(false);
                                        errorEvent("requestHistoryList", e);
                                    }

                                    @Override
                                    public void onNext(HistoryApiResponse response) {
                                        mLoading = false;
                                        mSwipeRefreshLayout.setRefreshing(false);

                                        ArrayList<HistoryModel> page = response.getHistoryInfoList();
                                        // The page size alone decides this. A final page of
                                        // exactly 20 rows keeps it true, and the next request then
                                        // returns the short or empty page that ends paging.
                                        mHasMore = page.size() >= HISTORY_LIST_LIMIT;

                                        ArrayList<HistoryModel> list;
                                        // For example, 2 announcements and a first page of 20 give
                                        // 22 rows; a next page of 5 is appended to those 22,
                                        // giving 27, and sets mHasMore false.
                                        if (tid == null) {
                                            list = new ArrayList<>(mAnnouncementList);
                                        } else {
                                            // A copy of the shown list, which may be shorter than
                                            // what was loaded because the adapter removes deleted
                                            // rows from it.
                                            list = new ArrayList<>(mShownList);
                                        }
                                        list.addAll(page);
                                        setHistoryList(list);
                                        AppLog.i("[ALOREST]", "history list Complete");
                                    }
                                });
                    }
                }).execute();
    }

    /**
     * On success every history row goes; the announcements stay.
     */
    private void requestClearHistory() {
        new HistoryClearApiCommand()
                .credential(getLoginCredential())
                .event(new RestApiCommand.ApiCallEvent<JsonObject>() {
                    @Override
                    public void onApiCall(RestApiCommand<? extends JsonObject> command,
                                          Observable<JsonObject> apiCall) {
                        AppLog.i("[ALOREST]", "<JsonObject> onApiCall(): api command type is "
                                + command.getClass().getCanonicalName());

                        apiCall.subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber<JsonObject>() {
                                    @Override
                                    public void onCompleted() {
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        errorEvent("requestClearHistory", e);
                                    }

                                    @Override
                                    public void onNext(JsonObject response) {
                                        // Cancels a running page request so that its response
                                        // cannot append old rows after the clear.
                                        if (mHistoryListSubscription != null) {
                                            mHistoryListSubscription.unsubscribe();
                                        }
                                        mLoading = false;
                                        mSwipeRefreshLayout.setRefreshing(false);
                                        mHasMore = false;
                                        // A fresh copy, so the adapter never holds
                                        // mAnnouncementList itself.
                                        setHistoryList(new ArrayList<>(mAnnouncementList));
                                    }
                                });
                    }
                }).execute();
    }
}
