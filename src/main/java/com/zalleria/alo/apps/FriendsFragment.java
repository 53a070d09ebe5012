/*
 * Shows the signed-in user's friends in one RecyclerView, built from the local database and
 * refreshed from the server. loadFriendList draws any cached rows first, then requestFriendsList
 * fetches changes since the stored timestamp and writes them to the database. If a Facebook access
 * token exists, the chain continues through requestFacebookFriend, lookUpFacebookId and
 * requestFriendInfo, each storing results before loadedFriendList rebuilds the adapters from the
 * database. A sectioned adapter (requests, new, normal) is swapped for a searchable adapter while
 * the search query is non-empty. mSavedTimeStamp is kept in step with preferences, and
 * FriendListEvent, BadgeCountEvent and BlockListEvent link the screen to the rest of the app.
 */
package com.zalleria.alo.apps;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.zalleria.alo.AloSoftFactory;
import com.zalleria.alo.R;
import com.zalleria.alo.database.DataBase;
import com.zalleria.alo.model.FacebookFriendModel;
import com.zalleria.alo.model.FriendListItem;
import com.zalleria.alo.model.FriendModel;
import com.zalleria.alo.model.FriendsApiResponse;
import com.zalleria.alo.model.FriendsListApiResponse;
import com.zalleria.alo.model.ProfileApiResponse;
import com.zalleria.alo.network.FriendsApiCommand;
import com.zalleria.alo.network.FriendsListApiCommand;
import com.zalleria.alo.network.LookupFacebookIdApiCommand;
import com.zalleria.alo.network.ProfileMultiApiCommand;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.ui.RestApiBasedFragment;
import com.zalleria.alo.ui.SoftImeInputController;
import com.zalleria.alo.ui.SoftInputManager;
import com.zalleria.alo.ui.adapter.FriendSearchableAdapter;
import com.zalleria.alo.ui.adapter.FriendSectionedAdapter;
import com.zalleria.alo.ui.event.BadgeCountEvent;
import com.zalleria.alo.ui.event.BlockListEvent;
import com.zalleria.alo.ui.event.FriendListEvent;
import com.zalleria.alo.ui.event.RxEventFactory;
import com.zalleria.alo.ui.view.EndDividerItemDecoration;
import com.zalleria.alo.ui.view.RxSearchView;
import com.zalleria.alo.ui.view.SearchViewQueryTextEvent;
import com.zalleria.alo.ui.view.SectionedDividerItemDecoration;
import com.zalleria.alo.util.AloApplicationPrefs;
import com.zalleria.alo.util.AppLog;
import com.zalleria.alo.util.Prefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Acts as the pull-to-refresh handler, the preference listener and the soft keyboard sink for its
 * own search view.
 */
public class FriendsFragment extends RestApiBasedFragment implements SwipeRefreshLayout.OnRefreshListener,
        Prefs.OnPreferenceChangeListener, SoftInputManager.InputSink, SoftImeInputController {
    /**
     * A day in seconds (86400), matching the second-based timestamps from getCurrentTimeStamp, not
     * milliseconds.
     */
    private static final long LONG_ONE_DAY = 60 * 60 * 24;

    private RecyclerView mFriendList;

    /**
     * Holds the in-flight friends-list call so that a newer requestFriendsList can cancel it
     * before starting another.
     */
    private Subscription mFriendListSubscription;

    /**
     * App-wide FriendListEvent subscription made in onCreate and released in onDestroy.
     */
    private Subscription mFriendLoadSubscriber;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private FriendSearchableAdapter mSearchAdapter;

    private FriendSectionedAdapter mSectionedAdapter;

    private RequestManager mRequestManager;

    private SearchView mSearchView;

    private SoftInputManager mSoftInputManager;

    /**
     * Server timestamp of the last friend-list sync in seconds; 0 means nothing is cached, so
     * loadFriendList asks for the full list.
     */
    private long mSavedTimeStamp;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any FriendListEvent reloads the list on the main thread with isSwipe true, the same path
        // as the first load.
        mFriendLoadSubscriber = RxEventFactory.get().subscribe(FriendListEvent.class, new Action1<FriendListEvent>() {
            @Override
            public void call(FriendListEvent event) {
                loadFriendList(true);
            }
        }, AndroidSchedulers.mainThread());

        // Registered here and unregistered in onDestroy, so timestamp changes reach
        // mSavedTimeStamp for the fragment's whole life.
        AloApplicationPrefs.getPrefs().registerOnPreferenceChangeListener(this);

        setHasOptionsMenu(true);

        AppLog.i("[ALO]", "FriendsFragment onCreate()");

        // The host must be an AloActivity, or this cast throws ClassCastException; it is passed
        // three times to the keyboard manager, with this fragment as the input sink.
        AloActivity activity = (AloActivity) getContext();
        mSoftInputManager = new SoftInputManager(activity, activity, this, activity, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_main, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) item.getActionView();

        // The filter both switches adapters and gates events: an empty query restores the
        // sectioned list and re-enables pull-to-refresh, then drops the event. A non-empty query
        // disables refresh and shows the search adapter before the text reaches onNext.
        RxSearchView.queryTextChangeEvents(mSearchView)
                .filter(new Func1<SearchViewQueryTextEvent, Boolean>() {
                    @Override
                    public Boolean call(SearchViewQueryTextEvent searchViewQueryTextEvent) {
                        if (TextUtils.isEmpty(searchViewQueryTextEvent.queryText())) {
                            mSwipeRefreshLayout.setEnabled(true);
                            mFriendList.setAdapter(mSectionedAdapter);
                            return false;
                        } else {
                            mSwipeRefreshLayout.setEnabled(false);
                            mFriendList.setAdapter(mSearchAdapter);
                            return true;
                        }
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<SearchViewQueryTextEvent>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(SearchViewQueryTextEvent event) {
                        // Only non-empty queries arrive here, because the filter above has already
                        // dropped empty ones.
                        mSearchAdapter.filter(event.queryText().toString());
                    }
                })
        ;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.i("[ALO]", "FriendsFragment onCreateView()");
        View view = inflater.inflate(R.layout.fragment_friends, container, false);

        mRequestManager = Glide.with(this);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        // Defaults to 0 when the key is absent, which makes loadFriendList skip the cached
        // display.
        mSavedTimeStamp = getPrefs().getLong("timestamp_friend_list", 0);
        mFriendList = (RecyclerView) view.findViewById(R.id.friend_list);
        mFriendList.setLayoutManager(new LinearLayoutManager(getContext()));
        mFriendList.addItemDecoration(new SectionedDividerItemDecoration(getContext().getResources()));
        mFriendList.addItemDecoration(new EndDividerItemDecoration(getContext().getResources()));

        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.color_500, R.color.friend_color, R.color.history_color);

        // Any drag or fling (any state other than idle) hides the keyboard so it does not cover
        // the list while scrolling.
        mFriendList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                int state = newState;
                if (state != RecyclerView.SCROLL_STATE_IDLE) {
                    mSoftInputManager.showHideImeKeyboard(false, false);
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both adapters start empty and must exist before loadFriendList runs, because
        // loadedFriendList returns early while either is null; mRequestManager was already set in
        // onCreateView.
        mSectionedAdapter = new FriendSectionedAdapter(getContext(), new ArrayList<FriendListItem>(),
                mRequestManager, R.layout.recycler_header_friend, R.layout.empty_view_friend_base);
        mSearchAdapter = new FriendSearchableAdapter(getContext(), R.layout.list_item_friend,
                mRequestManager, new ArrayList<FriendListItem>());
        mFriendList.setAdapter(mSectionedAdapter);

        loadFriendList(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        AppLog.i("[ALO]", "FriendsFragment onResume()");
    }

    @Override
    public void onPause() {
        super.onPause();
        AppLog.i("[ALO]", "FriendsFragment onPause()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        AppLog.i("[ALO]", "FriendsFragment onDestroy()");
        // The adapters are nulled after the listener and subscription are released, so async
        // callbacks that still arrive stop at the null check in loadedFriendList.
        AloApplicationPrefs.getPrefs().unregisterOnPreferenceChangeListener(this);
        mFriendLoadSubscriber.unsubscribe();
        mRequestManager.onDestroy();
        mSearchAdapter = null;
        mSectionedAdapter = null;
    }

    @Override
    public void onRefresh() {
        // A pull-to-refresh passes false, so getUiFriendList posts a request badge count of 0
        // instead of the number of pending requests.
        loadFriendList(false);
    }

    @Override
    public View getSinkEditText() {
        // Null until onCreateOptionsMenu has inflated the menu.
        return mSearchView;
    }

    @Override
    public void enableSoftImeInput(boolean imeInput) {
        mSoftInputManager.showHideImeKeyboard(imeInput, true);
    }

    @Override
    public void onPreferenceChanged(SharedPreferences preferences, String key) {
        // Only the sync timestamp key is tracked; every other key is ignored.
        switch (key) {
            case "timestamp_friend_list":
                mSavedTimeStamp = AloApplicationPrefs.getPrefs().getLong(key, 0);
                break;
            default:
        }
    }

    /**
     * Called at the end of every successful sync path, whether or not Facebook is used. The
     * refresh spinner always stops, but both adapters are rebuilt from the database only when
     * isUpdated is true.
     */
    public void loadedFriendList(boolean isUpdated, boolean isSwipe) {
        if (mSectionedAdapter == null || mSearchAdapter == null) {
            return;
        }
        mSwipeRefreshLayout.setRefreshing(false);
        if (isUpdated) {
            mSectionedAdapter.setItemList(getUiFriendList(isSwipe));
            mSearchAdapter.setUserInfoList(loadDBNormalList());
        }
    }

    private void loadFriendList(boolean isSwipe) {
        // With a stored timestamp, cached rows are shown at once and the server is asked only for
        // changes since then; with 0 the screen stays as it is until the full list arrives.
        if (mSavedTimeStamp != 0) {
            // 먼저 저장된 정보를 읽는다.
            loadedFriendList(true, isSwipe);
            requestFriendsList(isSwipe, mSavedTimeStamp, getLoginCredential());
        } else {
            requestFriendsList(isSwipe, 0, getLoginCredential());
        }
    }

    /**
     * 요청 목록, 새로운 친구, 일반 친구 정보를 읽어오는 메소드
     *
     * @return 리스트 아이템
     */
    private ArrayList<FriendListItem> getUiFriendList(boolean isSwipe) {
        // Section order is pending requests, then friends added in the last day, then all normal
        // friends. A recent friend therefore appears twice: once tagged "new" and once in the
        // normal section.
        ArrayList<FriendListItem> friendList = new ArrayList<>();
        // 1. 요청 친구 불러 오기
        ArrayList<FriendListItem> list = loadDBRequestList();
        if (list == null || list.isEmpty()) {
            // friendList is still empty here, so the badge count posted is 0.
            RxEventFactory.get().post(new BadgeCountEvent(0, friendList.size()));
        } else {
            friendList.addAll(list);
            // With three pending requests and isSwipe true, friendList holds 3 items and
            // BadgeCountEvent(0, 3) is posted; a pull-to-refresh posts (0, 0) instead.
            if (isSwipe) {
                RxEventFactory.get().post(new BadgeCountEvent(0, friendList.size()));
            } else {
                RxEventFactory.get().post(new BadgeCountEvent(0, 0));
            }
        }
        // 2. 일반 친구불러 오기
        list = loadDBNormalList();
        // 3. 최신 친구 불러 오기
        ArrayList<FriendListItem> filterList = loadRecentFriendList(list);
        // The recent list is derived from the normal list just read, so both sections come from
        // one database read.
        if (filterList != null && !filterList.isEmpty()) {
            friendList.addAll(filterList);
        }
        if (list != null && !list.isEmpty()) {
            friendList.addAll(list);
        }
        return friendList;
    }

    /**
     * Returns an empty list when no database is available. If a read fails midway, the exception
     * is printed and the rows read so far are still sorted and returned. The cursor is closed in
     * finally on every path.
     */
    private ArrayList<FriendListItem> loadDBRequestList() {
        ArrayList<FriendListItem> list = new ArrayList<>();
        DataBase dataBase = AloSoftFactory.get().getDataBase();
        Cursor c = null;
        if (dataBase == null) {
            return list;
        }
        try {
            c = dataBase.getRequestUserAll();
            if (c != null && c.moveToFirst()) {
                do {
                    final FriendModel model = new FriendModel(c.getString(c.getColumnIndex("uid")),
                            c.getString(c.getColumnIndex("display_name")),
                            c.getInt(c.getColumnIndex("like_point")),
                            c.getInt(c.getColumnIndex("dislike_point")),
                            c.getInt(c.getColumnIndex("state")));
                    model.setTimestamp(c.getLong(c.getColumnIndex("timestamp")));
                    // The "request" tag sets which section the sectioned adapter places this row
                    // in.
                    FriendListItem item = new FriendListItem(model, "request");
                    list.add(item);
                } while (c.moveToNext());
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) c.close();
        }
        return loadSortList(list);
    }

    private ArrayList<FriendListItem> loadRecentFriendList(ArrayList<FriendListItem> list) {
        // Copies each recent friend into a new item tagged "new", sharing the same FriendModel,
        // and leaves the input list unchanged.
        ArrayList<FriendListItem> newList = new ArrayList<>();
        for (FriendListItem item : list) {
            if (isNewFriend(item.getFriend().getTimestamp())) {
                FriendListItem newItem = new FriendListItem(item.getFriend(), "new");
                newList.add(newItem);
            }
        }
        return loadSortList(newList);
    }

    /**
     * A timestamp counts as new for 86400 seconds. For example, with now = 1000000 and timestamp =
     * 950000, refreshTime is 1036400 and diffTime is -36400, so the friend is new. Timestamps
     * later than now also count as new.
     */
    private boolean isNewFriend(long timestamp) {
        long currentTime = getCurrentTimeStamp();
        long refreshTime = timestamp + LONG_ONE_DAY;
        long diffTime = (currentTime - refreshTime);
        boolean isNew = diffTime < 0;
        return isNew;
    }

    private long getCurrentTimeStamp() {
        long now = System.currentTimeMillis();
        // Truncates to whole seconds, so 1500 ms becomes 1 s, matching the second-based timestamps
        // stored for friends.
        long currentTimeStamp = TimeUnit.MILLISECONDS.toSeconds(now);
        return currentTimeStamp;
    }

    /**
     * Same read-and-sort steps as loadDBRequestList, but over the friend table and tagging rows
     * "normal". It also feeds the search adapter in loadedFriendList.
     */
    private ArrayList<FriendListItem> loadDBNormalList() {
        ArrayList<FriendListItem> list = new ArrayList<>();
        DataBase dataBase = AloSoftFactory.get().getDataBase();
        Cursor c = null;
        if (dataBase == null) {
            return list;
        }
        try {
            c = dataBase.getFriendUserAll();
            if (c != null && c.moveToFirst()) {
                do {
                    final FriendModel model = new FriendModel(c.getString(c.getColumnIndex("uid")),
                            c.getString(c.getColumnIndex("display_name")),
                            c.getInt(c.getColumnIndex("like_point")),
                            c.getInt(c.getColumnIndex("dislike_point")),
                            c.getInt(c.getColumnIndex("state")));
                    model.setTimestamp(c.getLong(c.getColumnIndex("timestamp")));
                    FriendListItem item = new FriendListItem(model, "normal");
                    list.add(item);
                } while (c.moveToNext());
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) c.close();
        }

        return loadSortList(list);
    }

    /**
     * Sorts the given list in place and returns the same instance rather than a copy.
     */
    private ArrayList<FriendListItem> loadSortList(ArrayList<FriendListItem> list) {
        Collections.sort(list, new NameAscComparator());
        return list;
    }

    /**
     * Uses the Facebook SDK's current token to fetch the user's Facebook friends. An empty or null
     * result skips the lookup and rebuilds the UI from the database as it is.
     */
    private void requestFacebookFriend(final boolean isSwipe) {
        GraphRequest.newMyFriendsRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONArrayCallback() {
                    @Override
                    public void onCompleted(JSONArray array, GraphResponse response) {
                        if (array != null && array.length() > 0) {
                            // look up friend!!
                            lookUpFacebookId(array, isSwipe);
                            AppLog.i("[ALO]", FriendsFragment.class.getCanonicalName() + " Facebook SDk : " + response.toString());
                        } else {
                            loadedFriendList(true, isSwipe);
                        }
                    }
                }
        ).executeAsync();
    }

    /**
     * Sends the Facebook friend array to the server to find matching app users. Each match is
     * stored with insertFacebookFriend before its profiles are requested. No matches means the
     * list is rebuilt directly.
     */
    private void lookUpFacebookId(JSONArray array, final boolean isSwipe) {
        new LookupFacebookIdApiCommand()
                .facebookId(array)
                .event(new RestApiCommand.ApiCallEvent<List<FacebookFriendModel>>() {
                    @Override
                    public void onApiCall(RestApiCommand<? extends List<FacebookFriendModel>> command,
                                          Observable<List<FacebookFriendModel>> apiCall) {
                        AppLog.i("[ALOREST]", "<FriendsListApiResponse> onApiCall(): api command type is "
                                + command.getClass().getCanonicalName());

                        apiCall.subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber<List<FacebookFriendModel>>() {
                                    @Override
                                    public void onCompleted() {
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        // The error is reported under the "requestFriendsList"
                                        // tag, and loadedFriendList is not called on this path.
                                        errorEvent("requestFriendsList", e);
                                    }

                                    @Override
                                    public void onNext(List<FacebookFriendModel> list) {
                                        if (list != null && list.size() != 0) {
                                            for (FacebookFriendModel model : list) {
                                                AloSoftFactory.get().getDataBase().insertFacebookFriend(model);
                                            }
                                            // API를 호출해서 상세정보 요청(QUERY)
                                            requestFriendInfo(list, isSwipe);
                                        } else {
                                            loadedFriendList(true, isSwipe);
                                        }
                                    }
                                });
                    }
                }).execute();
    }

    /**
     * Fetches full profiles for the matched Facebook friends in one call, then saves each with
     * state 5.
     */
    private void requestFriendInfo(List<FacebookFriendModel> list, final boolean isSwipe) {
        new ProfileMultiApiCommand()
                .models(list)
                .credential(AloApplicationPrefs.getPrefs().getString("app_login_credential", ""))
                .event(new RestApiCommand.ApiCallEvent<List<ProfileApiResponse>>() {
                    @Override
                    public void onApiCall(RestApiCommand<? extends List<ProfileApiResponse>> command,
                                          Observable<List<ProfileApiResponse>> apiCall) {
                        AppLog.i("[ALOREST]", "<FriendsListApiResponse> onApiCall(): api command type is "
                                + command.getClass().getCanonicalName());

                        apiCall.subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber<List<ProfileApiResponse>>() {
                                    @Override
                                    public void onCompleted() {
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        errorEvent("requestFriendsList", e);
                                    }

                                    @Override
                                    public void onNext(List<ProfileApiResponse> responses) {
                                        for (ProfileApiResponse response : responses) {
                                            // A friend already in the database keeps its name and
                                            // timestamp; only the state and like/dislike counts
                                            // are replaced. An unknown uid is inserted as a new
                                            // row.
                                            FriendModel userInfo = getDBFriend(response.getUser().getUid());
                                            if (userInfo != null) {
                                                userInfo.setState(5);
                                                userInfo.setLike(response.getUser().getLike());
                                                userInfo.setDislike(response.getUser().getDislike());
                                                AloSoftFactory.get().getDataBase().updateFriend(userInfo);
                                            } else {
                                                userInfo = new FriendModel(response.getUser().getUid(),
                                                        response.getUser().getNameDisplay(),
                                                        response.getUser().getLike(),
                                                        response.getUser().getDislike(),
                                                        5);
                                                AloSoftFactory.get().getDataBase().insertFriend(userInfo);
                                            }
                                        }
                                        // Runs once after all responses are written, so the
                                        // rebuilt list sees every new row.
                                        loadedFriendList(true, isSwipe);
                                    }
                                });
                    }
                }).execute();

    }

    /**
     * Reads only the first row for the uid and returns null when none exists. The cursor is closed
     * either way.
     */
    private FriendModel getDBFriend(String uid) {
        Cursor c = AloSoftFactory.get().getDataBase().getFriendUser(uid);
        FriendModel userInfo = null;
        if (c != null && c.moveToFirst()) {
            String name = c.getString(c.getColumnIndex("display_name"));
            int likeCount = c.getInt(c.getColumnIndex("like_point"));
            int dislikeCount = c.getInt(c.getColumnIndex("dislike_point"));
            int state = c.getInt(c.getColumnIndex("state"));
            long timestamp = c.getLong(c.getColumnIndex("timestamp"));

            userInfo = new FriendModel(uid, name, likeCount, dislikeCount, state);
            userInfo.setTimestamp(timestamp);
        }
        if (c != null) c.close();
        return userInfo;
    }

    private void requestFriendsList(final boolean isSwipe, long timeStamp, String credential_clear) {
        // Cancels any earlier friends-list call so that a stale response cannot write to the
        // database or redraw the list after a newer request has started.
        if (mFriendListSubscription != null) {
            mFriendListSubscription.unsubscribe();
        }

        new FriendsListApiCommand()
                .timestamp(timeStamp)
                .credential(credential_clear)
                .event(new RestApiCommand.ApiCallEvent<FriendsListApiResponse>() {
                    @Override
                    public void onApiCall(RestApiCommand<? extends FriendsListApiResponse> command,
                                          Observable<FriendsListApiResponse> apiCall) {
                        AppLog.i("[ALOREST]", "<FriendsListApiResponse> onApiCall(): api command type is "
                                + command.getClass().getCanonicalName());

                        // The stored subscription is replaced when the API call fires, so the next
                        // requestFriendsList can cancel this one.
                        mFriendListSubscription = apiCall
                                .subscribeOn(Schedulers.io())
                                .map(new Func1<FriendsListApiResponse, FriendsListApiResponse>() {
                                    @Override
                                    public FriendsListApiResponse call(FriendsListApiResponse response) {
                                        // build() runs on the io thread, since map sits before
                                        // observeOn, keeping response parsing off the main thread.
                                        return response.build();
                                    }
                                })
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber<FriendsListApiResponse>() {
                                    @Override
                                    public void onCompleted() {
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        errorEvent("requestFriendsList", e);
                                    }

                                    @Override
                                    public void onNext(FriendsListApiResponse response) {
                                        // Accept가 일어난 요청에 show, accept 명령을 보낸다.
                                        HashMap<String, FriendModel> friendMap = response.getFriendModels();
                                        ArrayList<String> acceptList = response.getAcceptFriendList();
                                        // Each accepted uid gets a "show" command and then an
                                        // "accept" command. requestCommandFriend reads the uid
                                        // from the model, so every accepted uid must also be a key
                                        // in friendMap.
                                        if (acceptList != null && !acceptList.isEmpty()) {
                                            for (String uid : acceptList) {
                                                requestCommandFriend(friendMap.get(uid), "show");
                                                requestCommandFriend(friendMap.get(uid), "accept");
                                            }
                                        }
                                        // Every friend in the response is written to the database
                                        // before any UI rebuild, so loadedFriendList reads the
                                        // merged data.
                                        if (!friendMap.isEmpty()) {
                                            for (String uid : friendMap.keySet()) {
                                                FriendModel userInfo = friendMap.get(uid);
                                                AloSoftFactory.get().getDataBase().insertFriend(userInfo);
                                            }
                                        }
                                        // With a Facebook token the UI is rebuilt at the end of
                                        // the Facebook chain. Without one it is rebuilt now, and
                                        // only if the server reports a change.
                                        if (AccessToken.getCurrentAccessToken() != null) {
                                            // facebook 친구 가져오는 함수
                                            requestFacebookFriend(isSwipe);
                                        } else {
                                            loadedFriendList(response.isUpdated(), isSwipe);
                                        }
                                        // Posted after every friends-list response, whichever
                                        // branch ran above.
                                        RxEventFactory.get().post(new BlockListEvent());
                                        AppLog.i("[ALOREST]", "list Complete");
                                    }
                                });
                    }
                }).execute();
    }

    /**
     * Sends one friend command for userInfo's uid and updates the local row according to which
     * command the server echoes back. Any other echoed command changes nothing.
     */
    private void requestCommandFriend(final FriendModel userInfo, String requestCommand) {
        new FriendsApiCommand()
                .fid(userInfo.getUid())
                .command(requestCommand)
                .credential(AloApplicationPrefs.getPrefs().getString("app_login_credential", ""))
                .event(new RestApiCommand.ApiCallEvent<FriendsApiResponse>() {
                    @Override
                    public void onApiCall(RestApiCommand<? extends FriendsApiResponse> command,
                                          Observable<FriendsApiResponse> apiCall) {
                        AppLog.i("[ALOREST]", "<FriendsApiResponse> onApiCall(): api command type is "
                                + command.getClass().getCanonicalName());

                        apiCall
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber<FriendsApiResponse>() {
                                    @Override
                                    public void onCompleted() {

                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        errorEvent("FriendsApiResponse", e);
                                    }

                                    @Override
                                    public void onNext(FriendsApiResponse response) {
                                        // An accepted friend gets state 0 and the current time as
                                        // its timestamp. If that row is read back into the normal
                                        // list, isNewFriend treats it as new for 86400 seconds.
                                        // The friends list is then requested again, which cancels
                                        // any friends-list call still in flight.
                                        if (response.getResult().getDo().equals("accept")) {
                                            userInfo.setState(0);
                                            userInfo.setTimestamp(getCurrentTimeStamp());
                                            AloSoftFactory.get().getDataBase().insertFriend(userInfo);
                                            // 상태를 보고 리스트를 새로 불러옴
                                            requestFriendsList(false, mSavedTimeStamp, getLoginCredential());
                                        } else if (response.getResult().getDo().equals("show")) {
                                            // A shown request gets state 3 and a fresh timestamp.
                                            // No reload follows, because the paired "accept"
                                            // command triggers one.
                                            userInfo.setState(3);
                                            userInfo.setTimestamp(getCurrentTimeStamp());
                                            AloSoftFactory.get().getDataBase().insertFriend(userInfo);
                                        }
                                    }
                                });
                    }
                }).execute();
    }

    /**
     * Orders items by display name using String.compareTo, so the order is case-sensitive: "Zoe"
     * sorts before "adam".
     */
    static class NameAscComparator implements Comparator<FriendListItem> {
        @Override
        public int compare(FriendListItem item1, FriendListItem item2) {
            String name1 = item1.getFriend().getDisplayName();
            String name2 = item2.getFriend().getDisplayName();

            // 오름 차순(ASC)
            return name1.compareTo(name2);
        }
    }
}
