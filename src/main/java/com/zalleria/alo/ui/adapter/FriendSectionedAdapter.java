/*
 * Binds friend rows and an empty-state row in a sectioned RecyclerView, and connects each friend
 * row's swipe actions to friend commands, a hide confirmation dialog, a video call and a profile
 * screen. Binding a friend row runs swipe setup, state-driven layout, click handling, the Facebook
 * badge and the photo load in that order. Accept, reject and hide all go through
 * requestCommandFriend, which sends the command on an IO thread, then on the main thread updates
 * the FriendModel and the local database and posts a FriendListEvent so the list reloads. All rows
 * share mOpenLayoutList, so opening one swipe layout closes the one opened before it. The context
 * must be an activity, because click handlers cast it to FragmentActivity or AppCompatActivity.
 */
package com.zalleria.alo.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.IPositiveButtonDialogListener;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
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
import com.zalleria.alo.ui.event.GoDiscoverEvent;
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

public class FriendSectionedAdapter extends SectionedAdapter<FriendListItem> {
    /**
     * Set as the dialog's request code in alertHideFriend and matched again in the positive-button
     * callback, so only this dialog triggers a hide.
     */
    public final static int POPUP_REQUEST_CODE_HIDE_FRIEND = 101;

    public static final String TYPE_REQUEST = "request";
    public static final String TYPE_NORMAL = "normal";
    public static final String TYPE_NEW = "new";
    public static final String NOT_EXIST_DISPLAY_NAME = "No Name";

    /**
     * Built once in the constructor and reused for every row, so each photo load gets the same
     * round crop, no disk caching, the gray placeholder and no fade animation.
     */
    private DrawableRequestBuilder<Photo> mPhotoRequestManager;
    /**
     * Holds at most the one swipe layout opened last; onOpen closes every other entry and then
     * leaves only the new one.
     */
    private List<SwipeLayout> mOpenLayoutList = new ArrayList<>();

    /**
     * Layout inflated for any view type other than 0, which is bound as an EmptyHolder.
     */
    private int mEmptyResource;

    /**
     * The friend list is passed to the base class through setItemList, and headerResource becomes
     * the section header layout.
     */
    public FriendSectionedAdapter(Context context, ArrayList<FriendListItem> friendList, RequestManager manager, int headerResource, int emptyResource) {
        super(context);

        setItemList(friendList);
        setCustomHeaderLayout(headerResource);
        mEmptyResource = emptyResource;

        mPhotoRequestManager = manager.from(Photo.class).transform(new RoundCropTransformation(context))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(R.drawable.img_default_profile_man_gray)
                .dontAnimate();
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, FriendListItem listItem, int position) {
        // The position argument picks the binding: the value 404 binds the empty-state holder's
        // discover button, 0 binds a friend row, and any other value binds nothing here.
        switch(position){

            case 404:
                ((EmptyHolder)viewHolder).mGoDiscover.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Posts a GoDiscoverEvent instead of navigating directly, so whichever
                        // listener is subscribed to RxEventFactory handles the switch.
                        RxEventFactory.get().post(new GoDiscoverEvent());
                    }
                });
                break;

            case 0:
                FriendHolder friendHolder = (FriendHolder) viewHolder;
                FriendModel friendModel = listItem.getFriend();

                setSwipeLayout(friendHolder, friendModel);
                setTypeLayout(friendHolder, friendModel);
                setContainEvent(friendHolder, friendModel);
                setFacebookFriend(friendHolder, friendModel);
                setProfileImage(friendHolder, friendModel);

                // Runs after setTypeLayout, so this raw display name is the title that finally
                // appears.
                friendHolder.title.setText(listItem.getFriend().getDisplayName());
                break;
        }

    }

    private void setFacebookFriend(FriendHolder holder, FriendModel model)
    {
        // When no Facebook session exists, returns early and leaves the badge with whatever
        // visibility the recycled holder already had.
        if(AccessToken.getCurrentAccessToken() == null)
            return;
        Cursor cursor = AloSoftFactory.get().getDataBase().getFacebookFriendUser(model.getUid());
        // The badge is shown when the local database has at least one Facebook-friend row for this
        // uid, and hidden otherwise, including when the query returns null.
        if(cursor != null && cursor.moveToFirst())
            holder.facebookBadge.setVisibility(View.VISIBLE);
        else
            holder.facebookBadge.setVisibility(View.GONE);
        // The cursor is closed on both paths so recycled rows do not leak database cursors.
        if (cursor != null)
            cursor.close();
    }

    @Override
    public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v;

        // View type 0 inflates a friend row; every other type falls to the empty-state layout
        // given to the constructor.
        switch (viewType) {
            case 0:
                v = inflater.inflate(R.layout.list_item_friend, parent, false);
                return new FriendHolder(v);

            default:
                v = inflater.inflate(mEmptyResource, parent, false);
                return new EmptyHolder(v);

        }
    }

    private void setProfileImage(FriendHolder holder, FriendModel model)
    {
        // The thumbnail address is built from the friend's uid followed by the fixed file name,
        // then loaded through the shared request builder.
        String fullPath = String.format("https://profiles.example/profile/%s/%s", model.getUid(),"main_thumb.jpg");
        mPhotoRequestManager.load(new Photo(fullPath)).into(holder.image);

    }

    private void setContainEvent(final FriendHolder holder, final FriendModel userInfo)
    {
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager m = ((FragmentActivity) mContext).getSupportFragmentManager();
                // Looking up the "friend" tag stops a second tap from stacking another profile
                // screen on top of one already shown.
                Fragment profile = m.findFragmentByTag("friend");

                if (profile != null) // 이미 프로파일 화면을 띄웠다면 리턴.
                    return;

                // The profile fragment replaces the contents of target_fragment_container under
                // the same "friend" tag and is added to the back stack, so Back removes it and the
                // tag lookup succeeds until then.
                ProfileUserFragment frag = ProfileUserFragment.newInstance(userInfo.getUid(), null, 1, false);

                ((FragmentActivity) mContext).getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.profile_slide_in_down, R.anim.profile_slide_out_up,
                                R.anim.profile_slide_in_down, R.anim.profile_slide_out_up)
                        .replace(R.id.target_fragment_container, frag, "friend")
                        .addToBackStack("friend")
                        .commit();

            }
        });
    }

    private void setSwipeLayout(final FriendHolder holder, final FriendModel userInfo)
    {
        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.swipeLayout.findViewWithTag("Bottom_friend_right"));
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.swipeLayout.findViewWithTag("Bottom_friend_left"));
        // Holders are recycled and bound again, so the old listeners are removed first; without
        // this, each rebind would add one more onOpen handler.
        holder.swipeLayout.removeAllSwipeListener();
        holder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                super.onOpen(layout);


                // Every other open layout is closed with animation before the list is reset, so at
                // most one row stays swiped open.
                for(SwipeLayout swipe : mOpenLayoutList)
                {
                    if(swipe != layout)
                        swipe.close(true);
                }

                mOpenLayoutList.clear();
                mOpenLayoutList.add(layout);
            }
        });

        holder.accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each action button sends its command or starts its flow and then closes the
                // row's swipe layout.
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
                TargetChatCaller chat = (TargetChatCaller) TargetChatCaller.create().uid(userInfo.getUid()).displayname(userInfo.getDisplayName());
                // States 0 and 5 place a call of type "friend"; every other state uses "history".
                if (userInfo.getState() != 0 && userInfo.getState() != 5)
                    chat.type("history");
                else
                    chat.type("friend");

                UiIntents.get().startVideoChatActivity(mContext, chat.getData());

                holder.swipeLayout.close(true);
            }
        });

    }

    /**
     * Shows or hides the row's action buttons, badges and like count based on the friend's state,
     * and falls back to NOT_EXIST_DISPLAY_NAME when the display name is null or empty.
     */
    private void setTypeLayout(FriendHolder holder, FriendModel model)
    {
        //친구 이름
        if (model.getDisplayName() != null && model.getDisplayName().length() > 0)
            holder.title.setText(model.getDisplayName());
        else
            holder.title.setText(NOT_EXIST_DISPLAY_NAME);

        // States 0 and 5 both show the like count; only state 3 shows accept and refuse; only
        // states 0 and 4 show delete.
        switch(model.getState()){
            case 4:
                holder.newBadge.setVisibility(View.GONE);
                holder.accept.setVisibility(View.GONE);
                holder.refuse.setVisibility(View.GONE);
                holder.newFriend.setVisibility(View.GONE);
                holder.delete.setVisibility(View.VISIBLE);
                holder.likePoint.setVisibility(View.GONE);
                break;

            case 3: // 친구 요청 받음
                holder.newBadge.setVisibility(View.VISIBLE);
                holder.likePoint.setVisibility(View.GONE);
                holder.newFriend.setVisibility(View.VISIBLE);
                holder.accept.setVisibility(View.VISIBLE);
                holder.refuse.setVisibility(View.VISIBLE);
                holder.delete.setVisibility(View.GONE);
                break;

            case 0: // 친구 수락됨
                holder.newBadge.setVisibility(View.GONE);
                holder.accept.setVisibility(View.GONE);
                holder.refuse.setVisibility(View.GONE);
                holder.delete.setVisibility(View.VISIBLE);
                holder.likePoint.setVisibility(View.VISIBLE);
                holder.newFriend.setVisibility(View.GONE);
                holder.likePoint.setText(String.valueOf(model.getLike()));
                break;

            case 5:
                holder.newBadge.setVisibility(View.GONE);
                holder.accept.setVisibility(View.GONE);
                holder.refuse.setVisibility(View.GONE);
                holder.delete.setVisibility(View.GONE);
                holder.likePoint.setVisibility(View.VISIBLE);
                holder.newFriend.setVisibility(View.GONE);
                holder.likePoint.setText(String.valueOf(model.getLike()));
                break;
        }

        // Forces the new badge on for up to one day after the timestamp, whatever the state switch
        // set.
        if(isNewFriend(model.getTimestamp()))
            holder.newBadge.setVisibility(View.VISIBLE);
    }

    /**
     * One day in seconds; it is added to timestamps that are also in seconds.
     */
    private static final long LONG_ONE_DAY = 86400;

    /**
     * Returns true while the current time in seconds is still before timestamp plus one day. For
     * example, with timestamp 1000 the cutoff is 87400; at 50000 the difference is -37400, so the
     * result is true, and at 90000 it is false.
     */
    private boolean isNewFriend(long timestamp) {
        long NEW_MILLI_SECONDS = timestamp + LONG_ONE_DAY;
        long DIFF_MILLI_SECONDS = getCurrentTimeStamp() - NEW_MILLI_SECONDS;

        if (DIFF_MILLI_SECONDS < 0)
            return true;
        else
            return false;
    }

    private long getCurrentTimeStamp()
    {
        // Converts wall-clock milliseconds to whole seconds, which matches the unit of the stored
        // friend timestamps.
        return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
    }


    /**
     * Returns without a dialog when the uid is null or empty, because a hide command needs a
     * friend id.
     */
    private void alertHideFriend(final FriendModel userInfo)
    {
        if(userInfo.getUid() == null || userInfo.getUid().isEmpty())
            return;

        // The dialog is cancelable, and only the positive button sends "hide"; cancelling or the
        // negative button does nothing.
        SimpleDialogFragment.createBuilder(mContext, ((AppCompatActivity) mContext).getSupportFragmentManager())
                .useLightTheme()
                .setIcon(R.drawable.ico_popheader_alert)
                .setTitle(R.string.popup_notice)
                .setMessage(R.string.deletefriendalert)
                .setCancelable(true)
                .setPositiveButtonText(R.string.popup_ok)
                .setNegativeButtonText(R.string.popup_cancel)
                .setRequestCode(POPUP_REQUEST_CODE_HIDE_FRIEND)
                .setListener(
                        new IPositiveButtonDialogListener() {
                            @Override
                            public void onPositiveButtonClicked(int requestCode) {
                                switch (requestCode) {
                                    case POPUP_REQUEST_CODE_HIDE_FRIEND:
                                        requestCommandFriend(userInfo, "hide");
                                        break;
                                }
                            }
                        }
                ).show();

    }

    /**
     * Sends cmd for this friend using the stored login credential, with an empty string when none
     * is saved. The response is applied to the same FriendModel instance the row is bound to.
     */
    private void requestCommandFriend(final FriendModel userInfo, final String cmd)
    {
        new FriendsApiCommand()
                .fid(userInfo.getUid())
                .command(cmd)
                .credential(AloApplicationPrefs.getPrefs().getString("app_login_credential", ""))
                .event(new RestApiCommand.ApiCallEvent<FriendsApiResponse>() {
                    @Override
                    public void onApiCall(RestApiCommand<? extends FriendsApiResponse> command, Observable<FriendsApiResponse> observable) {

                        AppLog.i("[INAPP]", "<FriendsApiResponse> onApiCall(): api command type is " + command.getClass().getCanonicalName());

                        // The network call runs on the IO scheduler and results come back on the
                        // main thread, where the model, database and event bus are updated.
                        observable.subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber<FriendsApiResponse>() {
                                    @Override
                                    public void onCompleted() {
                                        unsubscribe();
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        // Errors are only logged; the model, database and list
                                        // stay unchanged.
                                        errorEvent("FriendsApiResponse", e);
                                    }

                                    @Override
                                    public void onNext(FriendsApiResponse response) {
                                        // The model change follows the server's reported action,
                                        // not cmd. Accept sets state 0 and resets the timestamp to
                                        // now, which makes isNewFriend show the new badge for the
                                        // next day. Reject sets -1 and hide sets 1, and each
                                        // result is written back with insertFriend.
                                        switch (response.getResult().getDo()) {
                                            case "accept": // 친구 수락 응답일때
                                                userInfo.setState(0); // 1) 친구관계로 변경후 디비에 갱신
                                                userInfo.setTimestamp(getCurrentTimeStamp()); // 1-1) 타임 갱싱

                                                AloSoftFactory.get().getDataBase().insertFriend(userInfo);
                                                break;
                                            case "reject": // 친구 거절 응답일때
                                                userInfo.setState(-1); // 친구아님 변경후 디비에 갱신
                                                AloSoftFactory.get().getDataBase().insertFriend(userInfo);
                                                break;

                                            case "hide"://숨긴친구 설정
                                                userInfo.setState(1);
                                                AloSoftFactory.get().getDataBase().insertFriend(userInfo);
                                                break;
                                        }

                                        // Refresh the friend list
                                        RxEventFactory.get().post(new FriendListEvent());
                                    }
                                });
                    }
                }).execute();
    }

    /**
     * Builds one log line: HTTP errors add their status code and text, other non-IO throwables add
     * their toString, and IO failures log only the command name.
     */
    protected void errorEvent(String requestCommand, Throwable e) {
        String errMsg = "<" + requestCommand + "> onError()";
        if (e instanceof HttpException) {
            HttpException error = (HttpException) e;
            errMsg += ": code " + error.code() + " response : " + error.toString();
        } else if (e instanceof IOException) {
            // A network error happened
        } else {
            errMsg += ": code " + e.toString();
        }
        AppLog.i("[ALOREST]", errMsg);
    }

    /**
     * Every section uses the same swipe view id, which matches the one HistoryHolder looks up.
     */
    @Override
    public int getSwipeLayoutResourceId(int section) {
        return R.id.swipe;
    }
}
