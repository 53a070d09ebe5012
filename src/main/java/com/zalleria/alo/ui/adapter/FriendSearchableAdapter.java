/*
 * Backs a RecyclerView of friends whose rows swipe open to reveal accept, reject, hide and call
 * actions, and shows a single empty-view row when no friend is listed. The caller's list becomes
 * the displayed list, while a second list keeps a copy of every friend so that filter can rebuild
 * the displayed list by a case-insensitive name match. Each row's view type is the friend's state,
 * and binding sets the name, action buttons, badges and a round profile photo for that state. Row
 * actions open the profile fragment or a video chat, or send a friend command. A successful
 * command updates the friend's state, saves it locally and posts a list event; a failed one is
 * only logged.
 */
package com.zalleria.alo.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.IPositiveButtonDialogListener;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.facebook.AccessToken;
import com.zalleria.alo.AloSoftFactory;
import com.zalleria.alo.R;
import com.zalleria.alo.apps.ProfileUserFragment;
import com.zalleria.alo.apps.UiIntents;
import com.zalleria.alo.glide.Photo;
import com.zalleria.alo.glide.RoundCropTransformation;
import com.zalleria.alo.model.FriendListItem;
import com.zalleria.alo.model.FriendModel;
import com.zalleria.alo.model.FriendsApiResponse;
import com.zalleria.alo.model.TargetChatCaller;
import com.zalleria.alo.network.FriendsApiCommand;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.ui.event.FriendListEvent;
import com.zalleria.alo.ui.event.RxEventFactory;
import com.zalleria.alo.util.AloApplicationPrefs;
import com.zalleria.alo.util.AppLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FriendSearchableAdapter extends RecyclerSwipeAdapter<RecyclerView.ViewHolder> {

    public static final String NOT_EXIST_DISPLAY_NAME = "No Name";

    private static final int TYPE_ITEM = 0;
    /**
     * View type of the placeholder row. Because getItemViewType returns the friend state as the
     * view type, this value has to differ from every state a friend can hold, or that friend would
     * get the empty layout.
     */
    private static final int TYPE_EMPTY = 404;

    /**
     * One day in seconds (86400), which is the same unit as the friend timestamps compared in
     * isNewFriend.
     */
    private static final long LONG_ONE_DAY = 60 * 60 * 24;

    private Context mContext;
    private int mResource;
    private DrawableRequestBuilder<Photo> mPhotoRequestManager;
    public static final int POPUP_REQUEST_CODE_HIDE = 101;
    /**
     * Holds at most the one row that opened last, so that opening another row can close it.
     */
    private List<SwipeLayout> mOpenLayoutList = new ArrayList<>();
    /**
     * Rows currently shown. After setUserInfoList this is the caller's own list object, and filter
     * clears and refills it in place.
     */
    private ArrayList<FriendListItem> mDataList = new ArrayList<FriendListItem>();
    /**
     * Full copy of every friend, which filter reads from so that narrowing the search can be
     * undone.
     */
    private ArrayList<FriendListItem> mArrayList = new ArrayList<FriendListItem>();

    public FriendSearchableAdapter(Context context, @LayoutRes int resFriendItem,
                                   RequestManager requestManager, ArrayList<FriendListItem> userInfoList) {
        super();
        setUserInfoList(userInfoList);
        mContext = context;
        mResource = resFriendItem;
        // The request is configured once and reused for every row. Skipping both the memory and
        // the disk cache means each bind loads the photo again instead of reusing a cached one.
        mPhotoRequestManager = requestManager.from(Photo.class)
                .transform(new RoundCropTransformation(context))
                .placeholder(R.drawable.img_default_profile_man_gray)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every friend row is bound here whatever its state. The empty row has nothing to bind.
        if (getItemViewType(position) != TYPE_EMPTY) {
            FriendHolder friendHolder = (FriendHolder) holder;
            FriendModel userInfo = mDataList.get(position).getFriend();

            setSwipeLayout(friendHolder, userInfo);
            setTypeLayout(friendHolder, userInfo);
            setContainEvent(friendHolder, userInfo);
            setProfileImage(friendHolder, userInfo);
            setFacebookFriend(friendHolder, userInfo);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater mInflater = LayoutInflater.from(parent.getContext());

        if (viewType == TYPE_EMPTY) {
            View view = mInflater.inflate(R.layout.empty_view_search, parent, false);
            return new EmptyHolder(view);
        }

        final View view = mInflater.inflate(mResource, parent, false);
        FriendHolder friendHolder = new FriendHolder(view);
        // Added once per holder rather than on each bind, so a recycled row never collects
        // duplicate listeners.
        friendHolder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                super.onOpen(layout);
                // Closes whichever row was open before, then remembers only the new one, so at
                // most one row stays swiped open.
                for (SwipeLayout openLayout : mOpenLayoutList) {
                    if (openLayout != layout)
                        openLayout.close(true);
                }
                mOpenLayoutList.clear();
                mOpenLayoutList.add(layout);
            }
        });
        return friendHolder;
    }

    @Override
    public int getItemCount() {

        // Reports one row when no friend is listed, so the empty-view row from getItemViewType
        // takes that single position.
        return (mDataList.size() > 0) ? mDataList.size() : 1;
    }

    @Override
    public int getItemViewType(int position) {

        // With no data, position 0 is the empty-view row and must not be read from the list.
        if (mDataList.size() == 0) {
            return TYPE_EMPTY;
        }

        FriendListItem item = mDataList.get(position);
        // The view type is the friend state itself, such as 0, 3, 4 or 5. onCreateViewHolder
        // inflates the friend layout for every type other than TYPE_EMPTY.
        return item != null ? item.getFriend().getState() : TYPE_ITEM;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }

    private void setProfileImage(final FriendHolder holder, FriendModel userInfo) {
        // The photo URL depends only on the uid, for example uid "abc" gives a path ending in
        // abc/main_thumb.jpg.
        String userProfileUrl = String.format("https://storage.example/profile/%s/%s",
                userInfo.getUid(), "main_thumb.jpg");

        mPhotoRequestManager
                .load(new Photo(userProfileUrl))
                .into(holder.image);
    }

    private void setContainEvent(final FriendHolder holder, final FriendModel userInfo) {
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Requires mContext to be a FragmentActivity. If a fragment tagged "friend" is
                // already present, the click is ignored so that a second profile cannot stack on
                // top of it.
                Fragment fragment = ((FragmentActivity)mContext).getSupportFragmentManager()
                        .findFragmentByTag("friend");
                if ( fragment != null ) {
                    return;
                }
                ((FragmentActivity)mContext).getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.profile_slide_in_down, R.anim.profile_slide_out_up,
                                R.anim.profile_slide_in_down, R.anim.profile_slide_out_up)
                        .replace(R.id.target_fragment_container,  ProfileUserFragment.newInstance(userInfo.getUid(), null, 1, false),
                                "friend")
                        .addToBackStack("friend")
                        .commit();
            }
        });
    }

    private void setSwipeLayout(final FriendHolder holder, final FriendModel userInfo) {
        // Runs on every bind and attaches the right and left bottom views by their tags. Each
        // setOnClickListener call below replaces the listener from the previous binding, so a
        // recycled row acts on its current friend.
        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.swipeLayout.findViewWithTag("Bottom_friend_right"));
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.swipeLayout.findViewWithTag("Bottom_friend_left"));

        // Every action also closes the row with an animation once it is triggered.
        holder.accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCommandFriend(userInfo, "accept");
                holder.swipeLayout.close(true);
            }
        });

        holder.refuse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCommandFriend(userInfo, "reject");
                holder.swipeLayout.close(true);
            }
        });

        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertHideFriend(userInfo);
                holder.swipeLayout.close(true);
            }
        });

        holder.call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callEvent(userInfo);
                holder.swipeLayout.close(true);
            }
        });
    }

    private void setTypeLayout(final FriendHolder holder, final FriendModel userInfo) {

        // A null or empty display name falls back to NOT_EXIST_DISPLAY_NAME.
        if (userInfo.getDisplayName() != null && userInfo.getDisplayName().length() > 0) {
            holder.title.setText(userInfo.getDisplayName());
        } else {
            holder.title.setText(NOT_EXIST_DISPLAY_NAME);
        }

        // State 3 shows accept and refuse, 4 shows only delete, 0 shows delete and the like count,
        // and 5 shows only the like count. Each branch registers the row with the swipe adapter's
        // item manager at its layout position.
        switch (userInfo.getState()) {
            case 3:
                holder.newBadge.setVisibility(View.VISIBLE);
                holder.likePoint.setVisibility(View.GONE);
                holder.newFriend.setVisibility(View.VISIBLE);
                holder.accept.setVisibility(View.VISIBLE);
                holder.refuse.setVisibility(View.VISIBLE);
                holder.delete.setVisibility(View.GONE);
                mItemManger.bindView(holder.itemView, holder.getLayoutPosition());
                break;
            case 4:
                holder.newBadge.setVisibility(View.GONE);
                holder.accept.setVisibility(View.GONE);
                holder.refuse.setVisibility(View.GONE);
                holder.newFriend.setVisibility(View.GONE);
                holder.delete.setVisibility(View.VISIBLE);
                holder.likePoint.setVisibility(View.GONE);
                mItemManger.bindView(holder.itemView, holder.getLayoutPosition());
                break;
            case 0:
                holder.newBadge.setVisibility(View.GONE);
                holder.accept.setVisibility(View.GONE);
                holder.refuse.setVisibility(View.GONE);
                holder.delete.setVisibility(View.VISIBLE);
                holder.likePoint.setVisibility(View.VISIBLE);
                holder.newFriend.setVisibility(View.GONE);
                holder.likePoint.setText(String.valueOf(userInfo.getLike()));
                mItemManger.bindView(holder.itemView, holder.getLayoutPosition());
                break;
            case 5:
                holder.newBadge.setVisibility(View.GONE);
                holder.accept.setVisibility(View.GONE);
                holder.refuse.setVisibility(View.GONE);
                holder.delete.setVisibility(View.GONE);
                holder.likePoint.setVisibility(View.VISIBLE);
                holder.newFriend.setVisibility(View.GONE);
                holder.likePoint.setText(String.valueOf(userInfo.getLike()));
                mItemManger.bindView(holder.itemView, holder.getLayoutPosition());
                break;
        }
        // Runs after the switch, so a friend added within the last day gets the new badge whatever
        // its state.
        if (isNewFriend(userInfo.getTimestamp())) {
            holder.newBadge.setVisibility(View.VISIBLE);
        }
    }

    private void setFacebookFriend(final FriendHolder holder, final FriendModel userInfo) {
        // Without a current Facebook login the method returns early and leaves the badge's
        // visibility as it was.
        if (AccessToken.getCurrentAccessToken() == null) {
            return;
        }
        Cursor cursor = AloSoftFactory.get().getDataBase().getFacebookFriendUser(userInfo.getUid());
        // The badge shows only when the database returns at least one row for this uid. The cursor
        // is closed in both cases.
        if(cursor != null && cursor.moveToFirst()) {
            holder.facebookBadge.setVisibility(View.VISIBLE);
        }else {
            holder.facebookBadge.setVisibility(View.GONE);
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    public void setUserInfoList(ArrayList<FriendListItem> userInfoList) {
        // Clears the old displayed list and the copy before the new list is taken as the displayed
        // list and copied into the full list.
        clearAllUserInfo();
        mDataList = userInfoList;
        mArrayList.addAll(userInfoList);
        notifyDataSetChanged();
    }

    public void clearAllUserInfo() {
        mDataList.clear();
        mArrayList.clear();
    }

    private void callEvent(@NonNull final FriendModel userInfo) {
        TargetChatCaller caller = (TargetChatCaller) TargetChatCaller.create()
                .uid(userInfo.getUid()).displayname(userInfo.getDisplayName());

        // States 0 and 5 start the chat with type "friend", and every other state uses "history".
        if (userInfo.getState() == 0 || userInfo.getState() == 5) {
            caller.type("friend");
        } else {
            caller.type("history");
        }
        UiIntents.get().startVideoChatActivity(mContext, caller.getData());
    }

    public void filter(String query) {
        // Lowercases with the default locale. For example, query "An" becomes "an" and matches
        // "Hana", while friends with a null or empty name never match a non-empty query.
        query = query.toLowerCase();
        mDataList.clear();
        if (TextUtils.isEmpty(query)) {
            // An empty query restores every friend. A query with no match leaves the list empty,
            // which shows the empty-view row.
            mDataList.addAll(mArrayList);
        } else {
            for (FriendListItem chatListItems : mArrayList) {
                String displayName = chatListItems.getFriend().getDisplayName();

                if (!TextUtils.isEmpty(displayName) && displayName.toLowerCase().contains(query)) {
                    mDataList.add(chatListItems);
                }
            }
        }
        notifyDataSetChanged();
    }

    // A friend counts as new until one day has passed since the timestamp (in seconds).
    private boolean isNewFriend(final long timeStamp) {
        // The friend is new while the current time is earlier than timestamp + 86400. For example,
        // a timestamp of 1000 and a current time of 50000 give 50000 - 87400 < 0, so the friend is
        // new.
        return getCurrentTimeStamp() - (timeStamp + LONG_ONE_DAY) < 0;
    }

    private long getCurrentTimeStamp() {
        // Converts the current time to seconds to match the stored friend timestamps.
        return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
    }

    private void alertHideFriend(@NonNull final FriendModel userInfo) {
        // Returns without showing a dialog when the friend has no uid.
        if (TextUtils.isEmpty(userInfo.getUid())) {
            return;
        }
        SimpleDialogFragment.SimpleDialogBuilder builder;
        // Requires mContext to be an AppCompatActivity, because the dialog is shown through its
        // fragment manager.
        builder = SimpleDialogFragment
                .createBuilder(mContext, ((AppCompatActivity) mContext).getSupportFragmentManager())
                .useLightTheme()
                .setIcon(R.drawable.ico_popheader_alert)
                .setTitle(R.string.popup_notice)
                .setMessage(R.string.deletefriendalert)
                .setCancelable(true)
                .setPositiveButtonText(R.string.popup_ok)
                .setNegativeButtonText(R.string.popup_cancel)
                .setRequestCode(POPUP_REQUEST_CODE_HIDE);

        builder.setListener(new IPositiveButtonDialogListener() {

            @Override
            public void onPositiveButtonClicked(int i) {
                // Sends "hide" only when the request code matches the one set on this builder,
                // which ignores clicks meant for other dialogs.
                if (i == POPUP_REQUEST_CODE_HIDE) {
                    requestCommandFriend(userInfo, "hide");
                }
            }
        }).show();
    }

    private void requestCommandFriend(final FriendModel userInfo, final String commandType) {
        // The login credential is read from preferences and defaults to an empty string. The
        // command hands back an observable that runs on an io thread and delivers its result on
        // the main thread.
        new FriendsApiCommand()
                .fid(userInfo.getUid())
                .command(commandType)
                .credential(AloApplicationPrefs.getPrefs().
                        getString("app_login_credential", ""))
                .event(new RestApiCommand.ApiCallEvent<FriendsApiResponse>() {
                    @Override
                    public void onApiCall(RestApiCommand<? extends FriendsApiResponse> command, Observable<FriendsApiResponse> observable) {

                        AppLog.i("[INAPP]",
                                "<FriendsApiResponse> onApiCall(): api command type is " + command.getClass().getCanonicalName());

                        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<FriendsApiResponse>() {

                            @Override
                            public void onCompleted() {
                                // Ends the subscription once the response stream completes.
                                unsubscribe();
                            }

                            @Override
                            public void onError(Throwable e) {
                                // On failure the friend's state and the database are left
                                // unchanged, and the error is only logged.
                                errorEvent("FriendsApiResponse", e);
                            }

                            @Override
                            public void onNext(FriendsApiResponse friendsApiResponse) {
                                // Maps the command to the new state: accept sets 0 and stamps the
                                // current time, so the new badge shows for a day; reject sets -1
                                // and hide sets 1.
                                if (commandType.equals("accept")) {
                                    userInfo.setState(0);
                                    userInfo.setTimestamp(getCurrentTimeStamp());
                                } else if (commandType.equals("reject")) {
                                    userInfo.setState(-1);
                                } else if (commandType.equals("hide")) {
                                    userInfo.setState(1);
                                }
                                // Saves the updated friend and posts FriendListEvent so that
                                // listeners can reload the list.
                                AloSoftFactory.get().getDataBase().insertFriend(userInfo);
                                RxEventFactory.get().post(new FriendListEvent());
                            }
                        });
                    }
                }).execute();
    }

    protected void errorEvent(String eventName, Throwable e) {
        String errorMessage = "<" + eventName + "> onError()";
        // HTTP errors add their status code and text, IO errors add nothing, and any other error
        // adds its toString.
        if (e instanceof HttpException) {
            HttpException error = (HttpException) e;
            errorMessage += ": code " + error.code() + " response : " + error.toString();
        } else if (e instanceof IOException) {
            // IO errors are logged without details
        } else {
            errorMessage += ": code " + e.toString();
        }
        AppLog.i("[ALOREST]", errorMessage);
    }
}
