/*
 * Lists the users the local database marks as blocked, sorted by display name. Rows are read into
 * FriendModel objects each time the fragment resumes and whenever a block list event is posted on
 * the app's event bus. The event subscription lives from onCreate to onDestroy, but the adapter
 * exists only once the view has been created.
 */
package com.zalleria.alo.apps;

import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.zalleria.alo.AloSoftFactory;
import com.zalleria.alo.R;
import com.zalleria.alo.database.DataBase;
import com.zalleria.alo.model.FriendModel;
import com.zalleria.alo.ui.RestApiBasedFragment;
import com.zalleria.alo.ui.adapter.BlockBaseAdapter;
import com.zalleria.alo.ui.event.ActionBarTitleEvent;
import com.zalleria.alo.ui.event.BlockListEvent;
import com.zalleria.alo.ui.event.RxEventFactory;
import com.zalleria.alo.ui.view.DividerItemDecoration;
import com.zalleria.alo.ui.view.EndDividerItemDecoration;
import com.zalleria.alo.util.AppLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import rx.Subscription;
import rx.functions.Action1;

public class SettingBlockListFragment extends RestApiBasedFragment {
    private RecyclerView   mBlockList ;
    private BlockBaseAdapter mAdapter;
    private RequestManager mRequestManager;
    /**
     * Held so the bus subscription made in onCreate can be cancelled in onDestroy.
     */
    private Subscription mBlockListSubscriber;

    public static SettingBlockListFragment newInstance() {
        SettingBlockListFragment fragment = new SettingBlockListFragment();
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBlockListSubscriber = RxEventFactory.get().subscribe(BlockListEvent.class, new Action1<BlockListEvent>() {
            @Override
            public void call(BlockListEvent blockListEvent) {
                // Events can arrive before onViewCreated builds the adapter; those are skipped,
                // and the load in onResume covers them.
                if (mAdapter != null) {
                    mAdapter.setItemList(loadDBBlockList());
                }
            }
        });
        AppLog.i("[ALO]", "FriendsFragment onCreate()");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_block_list, container, false);

        // Image loads are tied to this fragment's lifecycle through Glide.
        mRequestManager = Glide.with(this);
        mBlockList = (RecyclerView) view.findViewById(R.id.block_list);
        mBlockList.setLayoutManager(new LinearLayoutManager(getContext()));
        mBlockList.addItemDecoration(new DividerItemDecoration(getContext().getResources()));
        mBlockList.addItemDecoration(new EndDividerItemDecoration(getContext().getResources()));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter starts with an empty list that onResume fills.
        mAdapter = new BlockBaseAdapter(getContext(), new ArrayList<FriendModel>(), mRequestManager, R.layout.list_item_block);
        mBlockList.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        RxEventFactory.get().post(new ActionBarTitleEvent(getString(R.string.blockedlist)));
        // Reloading on every resume picks up blocks or unblocks made on other screens.
        mAdapter.setItemList(loadDBBlockList());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mBlockListSubscriber.unsubscribe();
    }

    private ArrayList<FriendModel> loadDBBlockList() {
        ArrayList<FriendModel> arrayList = new ArrayList<>();

        DataBase db = AloSoftFactory.get().getDataBase();
        // Without a database, an empty list is shown instead of an error.
        if (db == null) {
            return arrayList;
        }
        Cursor c = null;

        try {
            c = db.getBlockUserAll();
            // moveToFirst returns false for an empty result, so no rows leaves the list empty.
            if (c != null && c.moveToFirst()) {
                do {
                    FriendModel friendModel = new FriendModel(
                            c.getString(c.getColumnIndex("uid")),
                            c.getString(c.getColumnIndex("display_name")),
                            c.getInt(c.getColumnIndex("like_point")),
                            c.getInt(c.getColumnIndex("dislike_point")),
                            c.getInt(c.getColumnIndex("state"))
                    );
                    friendModel.setTimestamp(c.getLong(c.getColumnIndex("timestamp")));
                    arrayList.add(friendModel);
                } while (c.moveToNext());
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return sortList(arrayList);
    }

    /**
     * List sorting - 친구이름 순으로 정렬
     */
    private ArrayList<FriendModel> sortList(ArrayList<FriendModel> friendsList) {

        // Sorts the given list in place and returns that same instance.
        Collections.sort(friendsList, new NameAscComparator());

        return friendsList;
    }

    /**
     * Compares display names with String.compareTo, which is case-sensitive: "bob", "Alice",
     * "alice" orders as "Alice", "alice", "bob".
     */
    static class NameAscComparator implements Comparator<FriendModel> {
        @Override
        public int compare(FriendModel leftSide, FriendModel rightSide) {
            return leftSide.getDisplayName().compareTo(rightSide.getDisplayName());
        }
    }

}
