/*
 * Backs a swipeable RecyclerView list of history entries, rendering each HistoryModel by its
 * state: states 100 and 101 are announcements with their own layout, and states 1 to 6 show a
 * profile photo, an icon subtitle and a delete action. Binding runs four steps in order (base
 * text, swipe menu, state layout, tap handling), and each later step overwrites what the earlier
 * ones set. mDataList is the shown list and mArrayList is the full copy that filter() searches.
 * Swipe-menu buttons open confirm dialogs or send REST commands whose results update the local
 * database and then rebind or remove rows on the main thread.
 */
package com.zalleria.alo.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.IPositiveButtonDialogListener;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.google.gson.JsonObject;
import com.zalleria.alo.AloSoftFactory;
import com.zalleria.alo.R;
import com.zalleria.alo.apps.ProfileUserFragment;
import com.zalleria.alo.apps.UiIntents;
import com.zalleria.alo.glide.Photo;
import com.zalleria.alo.glide.RoundCropTransformation;
import com.zalleria.alo.model.FriendModel;
import com.zalleria.alo.model.FriendsApiResponse;
import com.zalleria.alo.model.HistoryModel;
import com.zalleria.alo.model.TargetChatCaller;
import com.zalleria.alo.network.FriendsApiCommand;
import com.zalleria.alo.network.HistoryDeleteApiCommand;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.ui.event.FriendListEvent;
import com.zalleria.alo.ui.event.RxEventFactory;
import com.zalleria.alo.util.AloApplicationPrefs;
import com.zalleria.alo.util.AppLog;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Uses the swipe library's adapter base so each row's SwipeLayout, found through
 * getSwipeLayoutResourceId, can be dragged open to reveal left and right option menus.
 */
public class HistoryBaseAdapter extends RecyclerSwipeAdapter<RecyclerView.ViewHolder> {

    /**
     * Request codes passed to the dialogs; each positive-button listener checks its own code
     * before acting.
     */
    public static final int POPUP_REQUEST_CODE_ANNOUNCEMENT = 101;
    public static final int POPUP_REQUEST_CODE_ACCEPT_FRIEND = 102;
    public static final int POPUP_REQUEST_CODE_ADD_FRIEND = 103;
    /**
     * Command strings sent to FriendsApiCommand; requestCommandFriend also switches on them to
     * pick the friend state stored after success.
     */
    public static final String COMMAND_ACCEPT = "accept";
    public static final String COMMAND_SHOW = "show";
    public static final String COMMAND_ADD = "request";

    /**
     * View type for the single placeholder row shown in search mode when nothing matches. It must
     * differ from every state that getItemViewType returns, or a model with that state would be
     * drawn as the empty view.
     */
    private static final int TYPE_EMPTY = 404;

    public static final String NOT_EXIST_DISPLAY_NAME = "No Name";

    /**
     * Holds at most one layout, the last one opened; the swipe listener closes any other entry
     * when a new row opens, so only one row's menu is open at a time.
     */
    private List<SwipeLayout> mOpenLayoutList = new ArrayList<>();
    private Context mContext;
    private FragmentManager mFragmentManager;
    private int mResource;
    private boolean mSearchMode = false;
    /**
     * The list that is shown, held by reference to the caller's list and emptied and refilled in
     * place by filter().
     */
    private ArrayList<HistoryModel> mDataList = new ArrayList<>();
    /**
     * Unfiltered copy of the last list given to setUserInfoList; filter() rebuilds mDataList from
     * it, and getOldTid reads its last entry.
     */
    private ArrayList<HistoryModel> mArrayList = new ArrayList<>();
    /**
     * Shared Glide request with a placeholder, round crop, no disk cache and cross-fade, so each
     * bind only supplies the Photo to load.
     */
    private DrawableRequestBuilder<Photo> mPhotoRequestManager;
    /**
     * Decoded once here and wrapped in a new BitmapDrawable on every announcement bind, so rows
     * share one bitmap.
     */
    private Bitmap mAnnouncementBitmap;

    public HistoryBaseAdapter(Context context, FragmentManager fragmentManager, @LayoutRes int resource, RequestManager requestManager , ArrayList<HistoryModel> dataList) {
        // Runs before mContext is set, which works because setUserInfoList only touches the lists
        // and notifies. The caller's list becomes mDataList itself, so later filtering or deletion
        // changes that list too.
        setUserInfoList(dataList);
        mContext = context;
        mFragmentManager = fragmentManager;
        mResource = resource;
        mPhotoRequestManager = requestManager
                .from(Photo.class)
                .placeholder(R.drawable.img_default_profile_man_gray)
                .transform(new RoundCropTransformation(context))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .crossFade();
        mAnnouncementBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_profile_alo);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = null;

        // Only search mode with no matches yields TYPE_EMPTY, and the EmptyHolder it returns is
        // skipped by onBindViewHolder.
        if(viewType == TYPE_EMPTY){
            v = inflater.inflate(R.layout.empty_view_search, parent, false);
            return new EmptyHolder(v);
        }

        // Announcement types use their own layout
        if(viewType == 100 || viewType == 101){
            v = inflater.inflate(R.layout.list_item_announcement, parent, false);
        }else{
            v = inflater.inflate(mResource, parent, false);
        }

        // Regular and announcement rows share HistoryHolder, so both layouts must contain every
        // view the holder binds.
        HistoryHolder holder = new HistoryHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // EmptyHolder rows carry no data, so only HistoryHolder rows are bound.
        if(viewHolder instanceof HistoryHolder) {
            HistoryModel userInfo = mDataList.get(position);
            HistoryHolder holder = (HistoryHolder) viewHolder;

            // The order matters: setTypeLayout overwrites the title and colors set earlier, for
            // example replacing the display name with the message for announcements.
            setDefaultLayout(holder, userInfo);
            setSwipeLayout(holder, userInfo);
            setTypeLayout(holder, userInfo);
            setContainEvent(holder,userInfo);
        }

    }

    @Override
    public int getItemCount() {

        // Outside search mode an empty list shows no rows; in search mode it reports one row so
        // the empty-result view can appear.
        if(!isSearchMode()){
            return mDataList.size() > 0 ? mDataList.size() : 0;
        }
        return mDataList.size() > 0 ? mDataList.size() : 1;
    }

    @Override
    public int getItemViewType(int position) {
        if(mDataList == null){
            return 0;


        }else if (mDataList.size() == 0){
            return TYPE_EMPTY;
        }

        // The model's state doubles as the view type, so states 100 and 101 get the announcement
        // layout in onCreateViewHolder and every other state gets mResource.
        HistoryModel historyModel = mDataList.get(position);
        return  historyModel != null ? historyModel.getState() : 0;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);

        if(holder instanceof HistoryHolder){
            // Cancels any pending photo load so a recycled view does not later receive the image
            // meant for its previous row.
            Glide.clear(((HistoryHolder) holder).image);
        }
    }

    @Override
    public int getSwipeLayoutResourceId(int i) {
        return R.id.swipe;
    }

    /**
     * Sets the fields every row shows; announcement states later replace the title with their
     * message.
     */
    private void setDefaultLayout(HistoryHolder holder, HistoryModel userInfo){

        // History time , title
        if(!TextUtils.isEmpty(userInfo.getDisplayName())){
            holder.title.setText(userInfo.getDisplayName());
        }else{
            holder.title.setText(NOT_EXIST_DISPLAY_NAME);
        }
        // The timestamp is read as epoch milliseconds by Date and shown in the device locale's
        // short date and time format.
        holder.time.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(userInfo.getTimestamp())));

    }

    private void setSwipeLayout(HistoryHolder holder, HistoryModel userInfo){

        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        // The drag edges are found by tag, so each row layout must tag its right and left menus
        // with these exact strings.
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.swipeLayout.findViewWithTag("Bottom_history_right"));
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.swipeLayout.findViewWithTag("Bottom_history_left"));
        // Holders are rebound many times; clearing first keeps listeners from piling up on the
        // same SwipeLayout.
        holder.swipeLayout.removeAllSwipeListener();
        holder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                super.onOpen(layout);
                // Closes every previously opened row except the one just opened, then keeps only
                // this layout as the open one.
                for(SwipeLayout swipeLayout : mOpenLayoutList){
                    if(swipeLayout != layout){
                        swipeLayout.close(true);
                    }
                }
                mOpenLayoutList.clear();
                mOpenLayoutList.add(layout);
            }
        });
        setLeftOptionMenu(holder,userInfo);
    }

    /**
     * Chooses the left menu from the friend type stored in the local database, not from the
     * history state, so it changes once a friend command updates the database and the row is
     * rebound.
     */
    private void setLeftOptionMenu(HistoryHolder holder,final HistoryModel userInfo ){
        int friendType = AloSoftFactory.get().getDataBase().getFriendType(userInfo.getId());
        // These friend states show the call option.
        if(friendType == 0 || friendType == 4){
            holder.call.setVisibility(View.VISIBLE);
            holder.call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callEvent(userInfo);
                    holder.swipeLayout.close(true);
                }
            });
            holder.add.setVisibility(View.GONE);
            return;
        // Accept
        } else if(friendType == 3 ){
            holder.call.setVisibility(View.GONE);
            holder.add.setVisibility(View.VISIBLE);
            holder.add.setText("Accept");
            holder.add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertAcceptFriend(userInfo);
                    holder.swipeLayout.close(true);
                }
            });
            return;
        }
        // Announcement types
        if(userInfo.getState() == 100 || userInfo.getState() == 101){
            return;
        }

        // Every remaining friend type offers Add, which opens the add-friend dialog.
        holder.add.setVisibility(View.VISIBLE);
        holder.call.setVisibility(View.GONE);
        holder.add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertAddFriend(userInfo);
                holder.swipeLayout.close(true);
            }
        });
    }

    /**
     * Each state from 1 to 6 first gets the common history layout (photo, delete, small subtitle),
     * then its own subtitle icon and title color. Any state not listed falls to the default
     * branch, which clears the subtitle icon and text.
     */
    private void setTypeLayout(HistoryHolder holder, HistoryModel userInfo){

        switch (userInfo.getState()){
            case 100:
                holder.title.setText(userInfo.getMessage());
                holder.title.setTextColor(mContext.getResources().getColor(R.color.list_title_text_color));
                // Announcements show the shared app bitmap instead of loading a profile photo.
                holder.image.setImageDrawable(new BitmapDrawable(mContext.getResources(),mAnnouncementBitmap));
                break;
            case 101:
                holder.title.setText(userInfo.getMessage());
                holder.title.setTextColor(mContext.getResources().getColor(R.color.list_title_text_color));
                holder.image.setImageDrawable(new BitmapDrawable(mContext.getResources(),mAnnouncementBitmap));
                break;

            case 4:
                setHistoryItemLayout(holder,userInfo);
                setFriendCallLayout(holder,userInfo);
                break;
            case 5:
                setHistoryItemLayout(holder,userInfo);
                setHistoryCallLayout(holder,userInfo);
                break;
            case 3:
                setHistoryItemLayout(holder,userInfo);
                setDiscoverCallLayout(holder,userInfo);
                break;
            case 2:
                setHistoryItemLayout(holder,userInfo);
                setLikeLayout(holder,userInfo);
                break;
            case 1:
                setHistoryItemLayout(holder,userInfo);
                setGiftStarLayout(holder,userInfo);
                break;
            case 6:
                setHistoryItemLayout(holder,userInfo);
                break;
            default:
                holder.title.setTextColor(mContext.getResources().getColor(R.color.list_title_text_color));
                holder.subtitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                holder.subtitle.setText("");
                holder.subtitle.setTextSize(13);
                holder.subtitle.setTextColor(Color.rgb(95, 95, 95));
                break;

        }
    }

    /**
     * The click handler reads the state when tapped, so it acts on the model bound to this holder.
     */
    private void setContainEvent(HistoryHolder holder, final HistoryModel userInfo){

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (userInfo.getState()){
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        // Skips the tap if a profile fragment tagged history is already showing,
                        // so quick repeated taps do not stack profiles. The cast requires mContext
                        // to be a FragmentActivity.
                        if(((FragmentActivity)mContext).getSupportFragmentManager().findFragmentByTag("history") != null){
                            return;
                        }

                        ((FragmentActivity)mContext).getSupportFragmentManager()
                                .beginTransaction()
                                .setCustomAnimations(R.anim.profile_slide_in_down, R.anim.profile_slide_out_up,
                                        R.anim.profile_slide_in_down, R.anim.profile_slide_out_up)
                                .replace(R.id.target_fragment_container, ProfileUserFragment.newInstance(userInfo.getId(),userInfo.getTid(), 2,false),"history")
                                .addToBackStack("history")
                                .commit();
                        break;
                    case 101:
                    case 100:
                        // Announcement taps show the full message in a dialog with only an OK
                        // button.
                        SimpleDialogFragment.createBuilder(mContext,mFragmentManager)
                                .useLightTheme()
                                .setIcon(R.drawable.ico_popheader_info)
                                .setTitle(R.string.history_noti)
                                .setMessage(userInfo.getMessage())
                                .setCancelable(true)
                                .setRequestCode(POPUP_REQUEST_CODE_ANNOUNCEMENT)
                                .setPositiveButtonText(R.string.popup_ok)
                                .show();
                        break;
                    default:
                        break;
                }
            }
        });

    }

    /**
     * Shared by states 1 to 6: loads the profile photo and wires the delete button, which sends
     * the delete request and closes the menu before any reply arrives.
     */
    private void setHistoryItemLayout(HistoryHolder holder, final HistoryModel userInfo){
        setProfileImage(holder,userInfo);
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestDeleteHistory(userInfo);
                holder.swipeLayout.close(true);
            }
        });
        holder.subtitle.setVisibility(View.VISIBLE);
        holder.subtitle.setTextSize(11);
    }

    private void setProfileImage(HistoryHolder holder, HistoryModel userInfo){
        mPhotoRequestManager.load(new Photo(userInfo.getPhotoUrl())).into(holder.image);
    }

    private void setGiftStarLayout(HistoryHolder holder, HistoryModel userInfo){
        holder.title.setTextColor(mContext.getResources().getColor(R.color.list_title_text_color));

        // A switch on a String throws NullPointerException when getDo() returns null, so the model
        // must always carry a value here.
        switch (userInfo.getDo()){
            case "give":
                holder.subtitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_historylist_sendstar, 0, 0,0);
                break;
            case "receive":
                holder.subtitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_historylist_receivestar, 0, 0,0);
                break;
            default:
                holder.subtitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,0);
                break;
        }
        holder.subtitle.setTextColor(Color.rgb(170,170,170));
        // Formats the star count with Locale.US so the digits stay ASCII; a count of 5 gives "5
        // Star".
        holder.subtitle.setText(String.format(Locale.US,"%d Star",userInfo.getStar()));
    }

    /**
     * Only like/give, like/receive and dislike/give get icons; every other pair clears the icon,
     * and the subtitle text is always blank.
     */
    private void setLikeLayout(HistoryHolder holder, HistoryModel userInfo){
        holder.title.setTextColor(mContext.getResources().getColor(R.color.list_title_text_color));

        switch (userInfo.getLikeType()){
            case "like":
                switch (userInfo.getDo()){
                    case "give":
                        holder.subtitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_historylist_sendlike,
                                0, 0,0);
                        break;
                    case "receive":
                        holder.subtitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_historylist_receivelike,
                                0, 0,0);
                        break;
                    default:
                        holder.subtitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,0);
                        break;
                }
                break;
            case "dislike":
                // equals is called on getDo(), so a dislike entry with no action value would
                // throw.
                if(userInfo.getDo().equals("give")){
                    holder.subtitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_historylist_senddislike,
                            0, 0,0);
                }else{
                    holder.subtitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,0);
                }
                break;
            default:
                holder.subtitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,0);
        }
        holder.subtitle.setTextColor(Color.rgb(170,170,170));
        holder.subtitle.setText("");
    }


    /**
     * Outgoing calls always get the normal title color. Answered calls get the normal color only
     * when isSuccess() is true and the history color otherwise, marking calls that did not
     * succeed.
     */
    private void setFriendCallLayout(HistoryHolder holder, HistoryModel userInfo){
        switch (userInfo.getDo()){
            case "call":
                holder.title.setTextColor(mContext.getResources().getColor(R.color.list_title_text_color));
                holder.subtitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_historylist_sendcall, 0, 0,0);
                holder.subtitle.setTextColor(Color.rgb(170,170,170));
                break;
            case "answer":
                holder.subtitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_historylist_receivecall, 0, 0,0);
                // success call
                if(userInfo.isSuccess()){
                    holder.title.setTextColor(mContext.getResources().getColor(R.color.list_title_text_color));
                // fail call
                }else{
                    holder.title.setTextColor(mContext.getResources().getColor(R.color.history_color));
                }
                break;
            default:
                holder.title.setTextColor(mContext.getResources().getColor(R.color.list_title_text_color));
                holder.subtitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,0);
                holder.subtitle.setTextColor(Color.rgb(170,170,170));
                break;
        }
        holder.subtitle.setText("");
    }

    /**
     * Discover calls always show the same icon and colors, whatever the action value.
     */
    private void setDiscoverCallLayout(HistoryHolder holder, HistoryModel userInfo){
        holder.title.setTextColor(mContext.getResources().getColor(R.color.list_title_text_color));
        holder.subtitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_historylist_discover, 0, 0,0);
        holder.subtitle.setTextColor(Color.rgb(170,170,170));
        holder.subtitle.setText("");
    }

     /**
      * Same rules as setFriendCallLayout, applied to history calls of state 5.
      */
     private void setHistoryCallLayout(HistoryHolder holder, HistoryModel userInfo){
        switch (userInfo.getDo()){
            case "call":
                holder.title.setTextColor(mContext.getResources().getColor(R.color.list_title_text_color));
                holder.subtitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_historylist_sendcall, 0, 0,0);
                holder.subtitle.setTextColor(Color.rgb(170,170,170));
                break;
            case "answer":
                holder.subtitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_historylist_receivecall, 0, 0,0);
                // success call
                if(userInfo.isSuccess()){
                    holder.title.setTextColor(mContext.getResources().getColor(R.color.list_title_text_color));
                    // fail call
                }else{
                    holder.title.setTextColor(mContext.getResources().getColor(R.color.history_color));
                }
                break;
            default:
                holder.title.setTextColor(mContext.getResources().getColor(R.color.list_title_text_color));
                holder.subtitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,0);
                holder.subtitle.setTextColor(Color.rgb(170,170,170));
                break;
        }
        holder.subtitle.setText("");
    }

    /**
     * Passing a different list first empties the old mDataList and mArrayList. Because mDataList
     * is the caller's earlier list, that list is emptied too. Passing the same list keeps it and
     * refreshes only the copy.
     */
    public void setUserInfoList(ArrayList<HistoryModel> dataList){
        if (dataList != mDataList) {
            clearAllUserInfo();
        }
        mDataList = dataList;
        mArrayList.clear();
        mArrayList.addAll(dataList);
        notifyDataSetChanged();
    }

    /**
     * ArrayList.remove(Object) matches by equals and removes only the first match, taking the item
     * out of both the shown and the full list.
     */
    private void deleteHistoryItem(HistoryModel userInfo){
        mArrayList.remove(userInfo);
        mDataList.remove(userInfo);
        notifyDataSetChanged();
    }

    private void clearAllUserInfo(){
        mDataList.clear();
        mArrayList.clear();
    }

    // Starts a video chat, typed by the stored friend state of the user.
    private void callEvent(HistoryModel userInfo){
        TargetChatCaller caller = (TargetChatCaller) TargetChatCaller.create()
                .uid(userInfo.getId())
                .displayname(userInfo.getDisplayName());

        // The call type follows the stored friend state: from the call button, type 0 is sent as
        // "friend" and type 4 as "history".
        int friendState = AloSoftFactory.get().getDataBase().getFriendType(userInfo.getId());
        if (friendState == 5 || friendState == 0) {
            caller.type("friend");
        } else {
            caller.type("history");
        }

        UiIntents.get().startVideoChatActivity(mContext,caller.getData());
    }

    public boolean isSearchMode() {
        return mSearchMode;
    }

    public void setSearchMode(boolean searchMode) {
        mSearchMode = searchMode;
    }


    /**
     * Rebuilds mDataList in place from mArrayList using a case-insensitive substring match on
     * display names; an empty query restores every item, and entries with no name never match. For
     * example, the query "an" keeps "Daniel" and "Ann". The query must not be null, since
     * toLowerCase is called on it first.
     */
    public void filter(String query) {
        query = query.toLowerCase();

        mDataList.clear();
        if (TextUtils.isEmpty(query)) {
            mDataList.addAll(mArrayList);
        } else {
            for (HistoryModel historyModel : mArrayList) {
                String displayName = historyModel.getDisplayName();
                if (!TextUtils.isEmpty(displayName) && displayName.toLowerCase().contains(query)) {
                    mDataList.add(historyModel);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Reads the last entry of the unfiltered list whatever the current filter is, and throws
     * IndexOutOfBoundsException when that list is empty.
     */
    public String getOldTid(){
        return mArrayList.get(mArrayList.size()-1).getTid();
    }

    /**
     * Converts epoch milliseconds to whole seconds by truncation, so 90500 ms becomes 90.
     */
    private long getCurrentTimeStamp(){
        return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
    }

    /***** List Item Event *******************************/

    private void alertAcceptFriend(final HistoryModel userInfo){
        SimpleDialogFragment.createBuilder(mContext,mFragmentManager)
                .useLightTheme()
                .setIcon(R.drawable.ico_popheader_info)
                .setTitle(R.string.popup_notice)
                .setMessage(R.string.acceptalert)
                .setCancelable(true)
                .setPositiveButtonText(R.string.popup_ok)
                .setNegativeButtonText(R.string.popup_cancel)
                .setRequestCode(POPUP_REQUEST_CODE_ACCEPT_FRIEND)
                .setListener(new IPositiveButtonDialogListener() {
                    @Override
                    public void onPositiveButtonClicked(int requestCode) {
                        if (requestCode == POPUP_REQUEST_CODE_ACCEPT_FRIEND) {
                            requestCommandFriend(userInfo,COMMAND_ACCEPT);
                        }
                    }
                })
                .show();
    }

    /**
     * Confirming sends two independent commands, show and then request; each subscribes on its
     * own, so their replies may arrive in either order.
     */
    private void alertAddFriend(final HistoryModel userInfo){
        SimpleDialogFragment.createBuilder(mContext,mFragmentManager)
                .useLightTheme()
                .setIcon(R.drawable.ico_popheader_info)
                .setTitle(R.string.popup_notice)
                .setMessage(R.string.addalert)
                .setCancelable(true)
                .setPositiveButtonText(R.string.popup_ok)
                .setNegativeButtonText(R.string.popup_cancel)
                .setRequestCode(POPUP_REQUEST_CODE_ADD_FRIEND)
                .setListener(new IPositiveButtonDialogListener() {
                    @Override
                    public void onPositiveButtonClicked(int requestCode) {
                        if (requestCode == POPUP_REQUEST_CODE_ADD_FRIEND) {
                            requestCommandFriend(userInfo,COMMAND_SHOW);
                            requestCommandFriend(userInfo,COMMAND_ADD);
                        }
                    }
                })
                .show();
    }

    /************************* REST API *********************************/

    private void requestCommandFriend(final HistoryModel userInfo, final String commandType){
        // The credential comes from app preferences and defaults to an empty string when none is
        // stored.
        new FriendsApiCommand().fid(userInfo.getId())
                .command(commandType)
                .credential(AloApplicationPrefs.getPrefs().getString("app_login_credential", ""))
                .event(new RestApiCommand.ApiCallEvent<FriendsApiResponse>() {
                    @Override
                    public void onApiCall(RestApiCommand<? extends FriendsApiResponse> restApiCommand, Observable<FriendsApiResponse> observable) {
                        AppLog.i("[INAPP]", "<FriendsApiResponse> onApiCall(): api command type is " + restApiCommand.getClass().getCanonicalName());

                        // The network call runs on the io scheduler and its result is handled on
                        // the main thread, where the database write and adapter refresh happen.
                        observable.subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber<FriendsApiResponse>() {
                                    @Override
                                    public void onCompleted() {
                                        unsubscribe();
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        errorEvent("FriendsApiResponse",e);
                                    }

                                    @Override
                                    public void onNext(FriendsApiResponse response) {
                                        // Builds a local friend record from the history entry. The
                                        // switch only sets a state for add (4) and accept (0, plus
                                        // a timestamp in seconds), so a show command stores the
                                        // record as the constructor built it.
                                        FriendModel addFriendModel = new FriendModel(userInfo.getId(),
                                                userInfo.getDisplayName(),0, 0,0);



                                        switch (commandType){

                                            // Add Friend
                                            case COMMAND_ADD:
                                                addFriendModel.setState(4);
                                                break;

                                            // Accept friend
                                            case COMMAND_ACCEPT:
                                                addFriendModel.setState(0);
                                                addFriendModel.setTimestamp(getCurrentTimeStamp());
                                                break;
                                        }
                                        AloSoftFactory.get().getDataBase().insertFriend(addFriendModel);

                                        // Update contact list
                                        RxEventFactory.get().post(new FriendListEvent());

                                        // Rebinding makes setLeftOptionMenu read the new friend
                                        // type, so an added friend shows the call button and an
                                        // accepted request stops showing Accept.
                                        if(addFriendModel.getState() == 0 ||
                                                addFriendModel.getState() == 3 ||
                                                addFriendModel.getState() == 4){
                                            notifyDataSetChanged();

                                        }
                                    }
                                });
                    }
                })
                .execute();
    }

    private void requestDeleteHistory(final HistoryModel userInfo){
        new HistoryDeleteApiCommand()
                .tid(new String[]{userInfo.getTid()})
                .credential(AloApplicationPrefs.getPrefs().getString("app_login_credential", ""))
                .event(new RestApiCommand.ApiCallEvent<JsonObject>() {
                    @Override
                    public void onApiCall(RestApiCommand<? extends JsonObject> restApiCommand, Observable<JsonObject> observable) {
                        AppLog.i("[INAPP]", "<JsonObject> onApiCall(): api command type is " + restApiCommand.getClass().getCanonicalName());

                        observable.subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber<JsonObject>() {
                                    @Override
                                    public void onCompleted() {
                                        unsubscribe();
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        errorEvent("JsonObject",e);
                                    }

                                    @Override
                                    public void onNext(JsonObject response) {
                                        // Only a successful reply removes the entry, first from
                                        // the local database and then from both in-memory lists;
                                        // on error the row stays.
                                        AloSoftFactory.get().getDataBase().deleteHistoryUser(userInfo.getTid());
                                        deleteHistoryItem(userInfo);
                                    }
                                });
                    }
                })
                .execute();
    }

    /**
     * Logs a failed call with its tag. An HttpException adds its status code, a plain IOException
     * adds nothing, and any other error adds its toString(); for example, a 404 on delete logs
     * "<JsonObject> onError(): code 404 response : ...".
     */
    protected void errorEvent(String tag, Throwable e){
        String prefix = "<" + tag + "> onError()";
        String trailer;
        if (e instanceof HttpException) {
            HttpException error = ((HttpException)e);
            trailer = ": code "+ error.code() +" response : " + error.toString();

        } else if(e instanceof IOException){
            trailer = "";
        } else {
            trailer = ": code "+ e.toString();
        }

        AppLog.i("[ALOREST]", prefix + trailer);
    }

}
