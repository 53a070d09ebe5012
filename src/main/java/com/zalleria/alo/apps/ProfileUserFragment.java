/*
 * Shows another user's profile as a swipe-dismissable fragment and lets the viewer like, dislike,
 * block, hide, report, befriend, gift, call or delete that user. onCreateView binds every view and
 * then asks the ProfileUserController for the user's data. The controller answers through the
 * ProfileUserControllerCallback methods below, which fill the views, store coin and friend state,
 * and post events for other screens. The user actions open confirmation dialogs whose positive
 * buttons send commands to the same controller, and each response hides the loader again. Which
 * buttons appear depends on the layout type passed to newInstance and on the friend type stored in
 * the local database.
 */
package com.zalleria.alo.apps;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.avast.android.dialogs.fragment.ListDialogFragment;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.IListDialogListener;
import com.avast.android.dialogs.iface.IPositiveButtonDialogListener;
import com.google.gson.JsonObject;
import com.zalleria.alo.AloSoftFactory;
import com.zalleria.alo.R;
import com.zalleria.alo.SoftFactory;
import com.zalleria.alo.model.FriendModel;
import com.zalleria.alo.model.FriendsApiResponse;
import com.zalleria.alo.model.ProfileApiResponse;
import com.zalleria.alo.model.ProfileUser;
import com.zalleria.alo.model.TargetChatCaller;
import com.zalleria.alo.ui.MultiProfileFragment;
import com.zalleria.alo.ui.controller.ProfileControllerFactory;
import com.zalleria.alo.ui.controller.ProfileUserController;
import com.zalleria.alo.ui.controller.ProfileUserControllerFactory;
import com.zalleria.alo.ui.dialog.GiftDialogFragment;
import com.zalleria.alo.ui.event.HistoryListEvent;
import com.zalleria.alo.ui.event.RxEventFactory;
import com.zalleria.alo.ui.event.TargetChatLikeUpdateEvent;
import com.zalleria.alo.ui.view.CustomSwipeBackLayout;
import com.zalleria.alo.ui.view.RecyclerViewOnItemClickListener;
import com.zalleria.alo.util.AloApplicationPrefs;
import com.zalleria.alo.util.AppLog;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

/**
 * Acts as its own click listener, swipe-back listener and controller callback, so the views, the
 * swipe layout and the controller all report back into this one object.
 */
public class ProfileUserFragment extends MultiProfileFragment implements View.OnClickListener, CustomSwipeBackLayout.SwipeBackListener, ProfileUserController.ProfileUserControllerCallback {

    /**
     * Used as the log prefix in every lifecycle message.
     */
    public static final String TAG = ProfileUserFragment.class.getCanonicalName();
    /**
     * Request codes for the dialogs. Each alert method sets one on its builder and then checks for
     * it in its positive listener, so a listener acts only for the dialog it belongs to.
     */
    public static final int POPUP_REQUEST_CODE_BLOCK = 101;
    public static final int POPUP_REQUEST_CODE_HIDE = 102;
    public static final int POPUP_REQUEST_CODE_ACCEPT_FRIEND = 103;
    public static final int POPUP_REQUEST_CODE_ADD_FRIEND = 104;
    public static final int POPUP_REQUEST_CODE_DELETE_HISTROY = 105;
    public static final int POPUP_REQUEST_CODE_ALERT_SIREN = 106;

    /**
     * Bundle keys shared by newInstance, onCreate and onSaveInstanceState, so arguments and saved
     * state are read back the same way.
     */
    private static final String ARGS_TID = "args_tid";
    private static final String ARGS_LAYOUT_TYPE = "args_layout_type";
    /**
     * Layout types decide which buttons show and what delete does: 1 and 2 show call and delete, 3
     * hides delete and sends like updates to the chat screen, 4 hides call and the add button.
     */
    public static final int LAYOUT_TYPE_FRIEND = 1;
    public static final int LAYOUT_TYPE_HISTORY = 2;
    public static final int LAYOUT_TYPE_VIDEO = 3;
    public static final int LAYOUT_TYPE_BLOCKED = 4;
    /**
     * Id passed to requestDeleteHistory when a history entry is deleted; it is only checked for
     * emptiness, in alertDeleteHistoryItem.
     */
    private String mTId;
    private int mLayoutType;
    private ViewGroup mContainer;
    private AppCompatImageView mLoader;
    private RecyclerView mMultiProfileList;

    private ImageView mProfileImage;
    private ImageView mProfileBgImage;
    private ImageButton mProfileCloseButton;

    protected TextView mProfileCoinMenu;
    private Button mLikePoint;
    private Button mDislikePoint;

    private TextView mUserID;
    private TextView mWhatsUp;
    private TextView mLocation;

    private ImageButton mCallButton;
    private ImageButton mBlockButton;
    private ImageButton mAddButton;
    /**
     * Created in onCreate, so it exists before onCreateView issues the first request.
     */
    private ProfileUserController mProfileController;
    /**
     * Null until onUserInfoLoaded runs, which is why onClick guards it before reading the display
     * name.
     */
    private ProfileUser mUserInfo;
    private ImageButton mDeleteButton;

    /**
     * The profile id and multi-profile flag go through the inherited static setArguments helper
     * with the same Bundle object, and that Bundle is then attached to the fragment, so the tid
     * and layout type travel with it.
     */
    public static ProfileUserFragment newInstance(String profileId, String tId, int layoutType, boolean supportMultiProfile) {
        ProfileUserFragment fragment = new ProfileUserFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_TID, tId);
        args.putInt(ARGS_LAYOUT_TYPE, layoutType);
        setArguments(args, fragment, profileId, supportMultiProfile);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle saveInstanceState) {
        // Arguments are required even when state is restored. Without them the fragment throws
        // here rather than running with no layout type.
        super.onCreate(saveInstanceState);
        AppLog.i("[ALO]", TAG + " onCrate() instance:" + hashCode());

        Bundle bundle = getArguments();
        if (bundle == null)
            throw new IllegalArgumentException("ProfileUserFragment's arguments(uid, layout type, iscall) must be set before running.");

        // Saved state takes precedence over the original arguments. The two sources hold the same
        // keys because onSaveInstanceState writes exactly these two values.
        if (saveInstanceState != null) {
            mTId = saveInstanceState.getString(ARGS_TID);
            mLayoutType = saveInstanceState.getInt(ARGS_LAYOUT_TYPE);
        }
        else {
            mTId = bundle.getString(ARGS_TID);
            mLayoutType = bundle.getInt(ARGS_LAYOUT_TYPE);
        }

        // The controller is built with this fragment as its callback, so every response method
        // below is called on this instance.
        mProfileController = (ProfileUserController) ProfileControllerFactory.getController(new ProfileUserControllerFactory(this));


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up in the order the later code needs them. The request at the end of
        // this method must come after every view field is set, because onUserInfoLoaded writes to
        // them.
        AppLog.i("[ALO]", TAG + " onCrateView() instance:" + hashCode());

        View view = inflater.inflate(R.layout.fragment_profile_user, container, false);
        mContainer = (ViewGroup) view.findViewById(R.id.multi_profile_container);
        mLoader = (AppCompatImageView) view.findViewById(R.id.loader);
        // Hides the loader at start. The shown code never turns it on, and every response callback
        // turns it off again.
        waitFormView(false);

        setSwipeBackEffect(view);

        mProfileCloseButton = (ImageButton) view.findViewById(R.id.close_button);
        mProfileCloseButton.setOnClickListener(this);

        mMultiProfileList = (RecyclerView) view.findViewById(R.id.multi_profile_wrapper);
        mMultiProfileList.setAdapter(getRecyclerAdapter());
        mMultiProfileList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        mMultiProfileList.addOnItemTouchListener(new RecyclerViewOnItemClickListener(getContext(), mMultiProfileList, this));

        mProfileImage = (ImageView) view.findViewById(R.id.image);
        mProfileImage.setOnClickListener(this);

        mProfileBgImage = (ImageView) view.findViewById(R.id.profile_background);
        mProfileBgImage.setVisibility(View.VISIBLE);


        mProfileCoinMenu = (TextView) view.findViewById(R.id.star_coin);
        mProfileCoinMenu.setOnClickListener(this);


        mLikePoint = (Button) view.findViewById(R.id.btn_like);
        mLikePoint.setVisibility(View.VISIBLE);
        mLikePoint.setOnClickListener(this);

        mDislikePoint = (Button) view.findViewById(R.id.btn_dislike);
        mDislikePoint.setVisibility(View.VISIBLE);
        mDislikePoint.setOnClickListener(this);

        mUserID = (TextView) view.findViewById(R.id.display_name);
        mWhatsUp = (TextView) view.findViewById(R.id.whatsup);
        mLocation = (TextView) view.findViewById(R.id.location);

        mCallButton = (ImageButton) view.findViewById(R.id.btn_video_call);
        mCallButton.setOnClickListener(this);

        mBlockButton = (ImageButton) view.findViewById(R.id.btn_profile_block);
        // The block button only gets its click listener through this call, and only if the stored
        // friend type is not 5.
        setLayoutWithFacebookState(mBlockButton);

        mAddButton = (ImageButton) view.findViewById(R.id.btn_profile_add);

        View sirenButton = view.findViewById(R.id.btn_siren);
        sirenButton.setOnClickListener(this);

        View sendGiftButton = view.findViewById(R.id.btn_profile_gift);
        sendGiftButton.setOnClickListener(this);

        mDeleteButton = (ImageButton) view.findViewById(R.id.btn_profile_delete);
        // setDeleteButton runs first. For every layout except video, setLayoutWithFacebookState
        // then runs on the same button, so its visibility and listener are the ones that hold. In
        // video layout the button is made INVISIBLE instead of GONE, so it keeps its space.
        setDeleteButton();


        if (mLayoutType != LAYOUT_TYPE_VIDEO) {
            setLayoutWithFacebookState(mDeleteButton);
        }
        else {
            mDeleteButton.setVisibility(View.INVISIBLE);
        }

        // Calling stays disabled until onUserInfoLoaded sets mUserInfo. requestCall relies on that
        // name when the user has no database row.
        mCallButton.setEnabled(false);
        // The result arrives asynchronously in onUserInfoLoaded, or in onLoadError on failure.
        mProfileController.requestUserInfo(getUId());

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AppLog.i("[ALO]", TAG + " onActivityCreated();");

        // The call button is made visible only for friend and history layouts. For video and
        // blocked layouts its visibility is left as the layout inflated it.
        if (mLayoutType != LAYOUT_TYPE_VIDEO && mLayoutType != LAYOUT_TYPE_BLOCKED)
            mCallButton.setVisibility(View.VISIBLE);

    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.i("[ALO]", TAG + " onResume() instance:" + hashCode());

    }

    @Override
    public void onPause() {
        super.onPause();
        AppLog.i("[ALO]", TAG + " onPause() instance:" + hashCode());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Mirrors the keys read in onCreate so a recreated fragment restores the same tid and
        // layout type.
        outState.putString(ARGS_TID, mTId);
        outState.putInt(ARGS_LAYOUT_TYPE, mLayoutType);
    }

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {

    }


    @Override
    protected void onMultiProfileItemClick(int slotIndex) {
        // Selecting a slot highlights it in the horizontal list and reloads both images for that
        // slot index.
        setSlotProfile(slotIndex);
    }

    @Override
    protected void onMultiProfileAddItemClick() {

    }


    @Override
    protected boolean onMultiProfileItemLongClick(int slotIndex) {
        return false;
    }

    @Override
    protected void onAloPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        // Any change to the app preferences refreshes the coin label, including the star_coin
        // writes made in onLikeResponse and onDislikeResponse.
        updateCoin();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.star_coin:
                // Replaces the content of target_fragment_container with the star store and puts
                // the transaction on the back stack, so Back returns to this profile.
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.target_fragment_container, StarStoreFragment.newInstance())
                        .addToBackStack(null)
                        .commit();
                break;

            case R.id.btn_profile_gift:

                alertSendGift(getUId());
                break;

            case R.id.close_button:
                hideFragment();
                break;

            case R.id.btn_dislike:
                mProfileController.requestDislike(getUId());
                break;

            case R.id.btn_like:
                mProfileController.requestLike(getUId());
                break;

            case R.id.btn_profile_block:
                // Passes a null name when the profile has not loaded yet, which makes alertBlock
                // fall back to its generic message.
                alertBlock(getUId(), mUserInfo != null ? mUserInfo.getNameDisplay() : null, mProfileController.isBlocked(getUId()));
                break;

            case R.id.btn_profile_delete:
                deleteUser(getUId());
                break;

            case R.id.btn_video_call:
                requestCall();
                break;

            case R.id.btn_siren:
                alertSiren(getUId());
                break;
        }

    }


    @Override
    public void onFinish() {
        // A completed swipe-back closes the fragment the same way as the close button.
        hideFragment();
    }

    @Override
    public void onUserInfoLoaded(ProfileApiResponse model) {

        AppLog.i("[ALO]", TAG + " onUserInfoLoaded(); ");

        // Stores the user before any use, since the background task and the later helpers all read
        // mUserInfo.
        mUserInfo = model.getUser();
        mCallButton.setEnabled(true);

        // Runs updateFriend on an io-scheduler thread instead of the main thread. The Observable
        // emits nothing and the subscription has no callbacks, so only the side effect of
        // updateFriend matters.
        Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                mProfileController.updateFriend(mUserInfo);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe();

        // refreshMyProfileDetail checks mContainer itself. The image loaders below run even when
        // the container is null.
        refreshMyProfileDetail(model.getUser());
        setProfileImage(getUId(), mProfileImage);
        setProfileBgImage(getUId(), mProfileBgImage);

        // Without the container the name, whatsup, location, add and block views are not
        // refreshed, because the update helpers look up their views through mContainer.
        if (mContainer == null)
            return;

        setAddButton(getUId());
        setDisplayName(mUserInfo.getNameDisplay());
        updateWhatsup(mUserInfo.getWhatsup());
        // Expects getProperty() to be present on every loaded user.
        updateLocation(mUserInfo.getProperty().getCountryName());
        setProfileComponent(model);
        // The block icon reflects the controller's view of the block state for this user, not a
        // field of the loaded model.
        setBlockButton(mProfileController.isBlocked(getUId()));

    }

    @Override
    public void onLoadError() {
        waitFormView(false);
    }

    @Override
    public void onLikeResponse(JsonObject model) {
        waitFormView(false);

        // Expects a body shaped like {success, result:{star, like}}. When success is false, result
        // is not read.
        boolean isSuccess = model.get("success").getAsBoolean();
        if (isSuccess) {
            int starCoin = model.get("result").getAsJsonObject().get("star").getAsInt();
            // Stored under the same key that updateCoin reads, so the coin label can show the new
            // balance.
            AloApplicationPrefs.getPrefs().putInt("star_coin", starCoin);

            int likePoint = model.get("result").getAsJsonObject().get("like").getAsInt();
            setLikePoint(likePoint);
            // Keeps the cached user and its stored friend record in step with the new like count.
            // This is skipped if the profile has not loaded.
            if (mUserInfo != null) {
                mUserInfo.setLike(likePoint);
                mProfileController.updateFriend(mUserInfo);
            }

            // refresh the history list
            RxEventFactory.get().post(new HistoryListEvent());

            // Only the video layout notifies the chat screen. The history list is refreshed for
            // every layout.
            if (mLayoutType == LAYOUT_TYPE_VIDEO)
                RxEventFactory.get().post(new TargetChatLikeUpdateEvent(likePoint));

        }
        else {
            // A false success is always treated as running out of stars; no other failure reason
            // is read from the body.
            alertNotEnoughStar();
        }

    }

    @Override
    public void onDislikeResponse(JsonObject model) {
        waitFormView(false);

        boolean isSuccess = model.get("success").getAsBoolean();

        if (isSuccess) {
            // Same shape as the like response, with a dislike count. Unlike onLikeResponse, no
            // events are posted and mUserInfo is not updated.
            int starCoin = model.get("result").getAsJsonObject().get("star").getAsInt();
            AloApplicationPrefs.getPrefs().putInt("star_coin", starCoin);

            int dislikePoint = model.get("result").getAsJsonObject().get("dislike").getAsInt();
            setDislikePoint(dislikePoint);


        }
        else {
            alertNotEnoughStar();
        }

    }

    @Override
    public void onFriendResponse(String command, FriendsApiResponse model) {

        waitFormView(false);

        // Each confirmed command stores a friend state for this user and updates the matching
        // button: accept 0, unblock -1, hide 1, request 4, block 2. For example, "request" saves
        // 4, and setTypeAddButton with 4 hides the add button. Any other command only hides the
        // loader.
        switch (command) {
            case "accept":
                mProfileController.saveFriendState(0, getUId());
                setTypeAddButton(getUId(), 0);
                break;

            case "unblock":
                // Unblock and block change only the block icon. The add button keeps whatever
                // state it had.
                mProfileController.saveFriendState(-1, getUId());
                setBlockButton(false);
                break;

            case "hide":
                mProfileController.saveFriendState(1, getUId());
                setTypeAddButton(getUId(), 1);

                break;

            case "request":
                mProfileController.saveFriendState(4, getUId());
                setTypeAddButton(getUId(), 4);

                break;

            case "block":
                mProfileController.saveFriendState(2, getUId());
                setBlockButton(true);
                break;
        }
    }

    @Override
    public void onSirenResponse(JsonObject model) {
        waitFormView(false);
        //do nothing
    }

    @Override
    public void onDeleteResponse(JsonObject model) {
        waitFormView(false);
        // After a delete the profile closes, because the entry it showed no longer exists.
        hideFragment();
    }


    /**
     * Acts only when the loader drawable is Animatable. With any other drawable, neither
     * visibility nor animation changes.
     */
    private void waitFormView(boolean turn) {

        Drawable d = mLoader.getDrawable();
        if (d instanceof Animatable) {
            Animatable avd = (Animatable) d;
            if (turn) {
                mLoader.setVisibility(View.VISIBLE);
                avd.start();
            }
            else {
                avd.stop();
                mLoader.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Dragging from the bottom edge, or flinging, dismisses the profile through onFinish.
     */
    private void setSwipeBackEffect(View view) {
        CustomSwipeBackLayout swipeBackLayout = (CustomSwipeBackLayout) view.findViewById(R.id.swipe_back_layout);
        swipeBackLayout.setDragEdge(CustomSwipeBackLayout.DragEdge.BOTTOM);
        swipeBackLayout.setEnableFlingBack(true);
        swipeBackLayout.setOnSwipeBackListener(this);

    }

    protected void hideFragment() {
        // Pops synchronously, so the fragment is removed before this call returns; this needs a
        // live activity.
        getActivity().getSupportFragmentManager().popBackStackImmediate();
    }

    /**
     * The slot index overloads of the inherited image setters load that slot's images for the same
     * user id.
     */
    private void setSlotProfile(int slotIndex) {
        setMultiProfileSlot(slotIndex);
        setProfileImage(getUId(), slotIndex, mProfileImage);
        setProfileBgImage(getUId(), slotIndex, mProfileBgImage);
    }

    private void setMultiProfileSlot(int slotIndex) {
        getRecyclerAdapter().setSelectSlot(slotIndex);
    }
    
    private void setDeleteButton() {
        // Delete is offered only for friend and history layouts, which are the two cases
        // deleteUser handles.
        if (mLayoutType != LAYOUT_TYPE_VIDEO && mLayoutType != LAYOUT_TYPE_BLOCKED) {
            mDeleteButton.setVisibility(View.VISIBLE);
            mDeleteButton.setOnClickListener(this);
        }
        else
            mDeleteButton.setVisibility(View.GONE);
    }

    /**
     * Returns early without a container because each update helper looks up its view through
     * mContainer.
     */
    private void refreshMyProfileDetail(ProfileUser mMyProfile) {
        if (mContainer == null)
            return;

        updateWhatsup(mMyProfile.getWhatsup());
        // Sets the same display_name view that setDisplayName later sets again in
        // onUserInfoLoaded, with the same name.
        updateDisplayName(mMyProfile.getNameDisplay());
        updateLocation(mMyProfile.getProperty().getCountryName());
        setLikePoint(mMyProfile.getLike());
        setDislikePoint(mMyProfile.getDislike());
        updateCoin();

    }

    private void setLikePoint(int pointValue) {
        mLikePoint.setText(String.valueOf(pointValue));
    }

    private void setDislikePoint(int pointValue) {
        mDislikePoint.setText(String.valueOf(pointValue));
    }

    /**
     * Shows the unblock image while the user is blocked, so tapping it offers the opposite action.
     */
    private void setBlockButton(boolean isBlocked) {
        if (!isBlocked)
            mBlockButton.setBackgroundResource(R.drawable.btn_buddy_profile_block);
        else
            mBlockButton.setBackgroundResource(R.drawable.btn_buddy_profile_unblock);
    }


    /**
     * Friend types 0, 1, 2, 4 and 5 hide the add button. Every other value, including 3 and the -1
     * saved on unblock, shows it. For example, type 3 shows the button and a click opens the
     * accept dialog, while type -1 shows it and a click opens the add dialog.
     */
    private void setTypeAddButton(final String uid, final int friendType) {

        final String uId = uid;
        switch (friendType) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 5:
                mAddButton.setVisibility(View.GONE);
                break;

            default:
                mAddButton.setVisibility(View.VISIBLE);
                break;
        }

        // The listener is set even when the button is hidden, and it captures the friend type from
        // this call. A later change in state needs another call to refresh it.
        mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // friend type 3 is a pending request to accept
                if (friendType == 3)
                    alertAcceptFriend(uId);
                else
                    alertAddFriend(uId);
            }
        });
    }

    /**
     * A stored friend type of 5 hides the target but keeps its space. Any other value shows it and
     * routes its clicks to onClick.
     */
    private void setLayoutWithFacebookState(View target) {
        // validate facebook friend state
        int facebookFriend = AloSoftFactory.get().getDataBase().getFriendType(getUId());
        if (facebookFriend != 5) {

            target.setVisibility(View.VISIBLE);
            target.setOnClickListener(this);
        }
        else
            target.setVisibility(View.INVISIBLE);
    }

    private void setAddButton(String uid) {

        // Blocked layouts never offer adding a friend, whatever the database says.
        if (mLayoutType == LAYOUT_TYPE_BLOCKED) {
            mAddButton.setVisibility(View.GONE);
            return;
        }

        // Reads the friend type through SoftFactory, while the other database lookups in this
        // class go through AloSoftFactory.
        setTypeAddButton(uid, SoftFactory.get().getDataBase().getFriendType(uid));
    }

    private void setDisplayName(String displayName) {
        if (displayName != null && displayName.length() > 0) {
            mUserID.setVisibility(View.VISIBLE);
            mUserID.setText(displayName);
        }
        else {
            mUserID.setVisibility(View.GONE);
        }
    }

    private void updateWhatsup(String whatsup) {

        // Looks the view up again in the container on each call and replaces the field, so the
        // container must be non-null when this is called.
        mWhatsUp = (TextView) mContainer.findViewById(R.id.whatsup);
        if (whatsup != null && whatsup.length() > 0) {
            mWhatsUp.setVisibility(View.VISIBLE);
            mWhatsUp.setText(whatsup);
        }
        else {
            mWhatsUp.setVisibility(View.GONE);
        }
    }

    private void updateDisplayName(String name) {
        mUserID = (TextView) mContainer.findViewById(R.id.display_name);
        if (name != null && name.length() > 0) {
            mUserID.setVisibility(View.VISIBLE);
            mUserID.setText(name);
        }
        else {
            mUserID.setVisibility(View.GONE);
        }
    }


    private void updateLocation(String location) {

        mLocation = (TextView) mContainer.findViewById(R.id.location);
        if (location != null && location.length() > 0) {
            mLocation.setVisibility(View.VISIBLE);
            // The leading space separates the country name from whatever precedes it in the
            // layout.
            mLocation.setText(" " + location);
        }
        else {
            mLocation.setVisibility(View.GONE);
        }
    }

    private void setProfileComponent(ProfileApiResponse v) {

        setLikePoint(v.getUser().getLike());
        setDislikePoint(v.getUser().getDislike());

    }

    private void updateCoin() {
        if (mProfileCoinMenu != null) {
            // Shows 0 until a balance has been stored under star_coin.
            int coin = AloApplicationPrefs.getPrefs().getInt("star_coin", 0);
            mProfileCoinMenu.setText(String.valueOf(coin));
        }
    }
    
        /**
         * In the friend layout, hiding is offered only for friend types 0 and 2, and other types
         * do nothing. The history layout deletes by transaction id. Other layouts do nothing,
         * matching setDeleteButton, which shows the button only for those two layouts.
         */
        private void deleteUser(String uid) {

        switch (mLayoutType) {
            case LAYOUT_TYPE_FRIEND:

                int friendtype = AloSoftFactory.get().getDataBase().getFriendType(getUId());

                if (friendtype == 0 || friendtype == 2) {
                    alertHide(uid);
                }

                break;

            case LAYOUT_TYPE_HISTORY:
                alertDeleteHistoryItem(uid, mTId);
                break;

            default:
                break;

        }

    }
    
    private void requestCall() {

        // A stored friend record supplies both the state and the name. Without one, the state
        // stays -1 and the name comes from the loaded profile.
        FriendModel friendModel = getDBFriend(getUId());
        int friendType = -1;
        String nameDisplay = null;

        if (friendModel != null) {
            friendType = friendModel.getState();
            nameDisplay = friendModel.getDisplayName();
        }
        else
            nameDisplay = mUserInfo.getNameDisplay();

        TargetChatCaller caller = (TargetChatCaller) TargetChatCaller.create().uid(getUId()).displayname(nameDisplay);
        // Only states 0 and 5 place a friend call. A missing record (-1) or any other state places
        // a history call.
        if (friendType == 0 || friendType == 5) {
            caller.type("friend");
            AppLog.i("[ALO]", "TargetChat FriendCall");
        }
        else {
            caller.type("history");
            AppLog.i("[ALO]", "TargetChat HistoryCall");
        }

        // The caller's data is handed to the video chat activity. This fragment stays on the back
        // stack.
        UiIntents.get().startVideoChatActivity(getActivity(), caller.getData());
    }

    private FriendModel getDBFriend(String uid) {

        String display_name = null;
        int like_point = 0, dislike_point = 0, state = 0;
        long timestamp = 0;
        FriendModel friendModel = null;

        // Reads only the first row. Column lookups by name expect the cursor to contain all five
        // columns.
        Cursor cursor = AloSoftFactory.get().getDataBase().getFriendUser(uid);
        if (cursor != null && cursor.moveToFirst()) {
            display_name = cursor.getString(cursor.getColumnIndex("display_name"));
            like_point = cursor.getInt(cursor.getColumnIndex("like_point"));
            dislike_point = cursor.getInt(cursor.getColumnIndex("dislike_point"));
            state = cursor.getInt(cursor.getColumnIndex("state"));
            timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
            friendModel = new FriendModel(uid, display_name, like_point, dislike_point, state);
            friendModel.setTimestamp(timestamp);
        }
        // The cursor is closed whether or not a row was found. A null result means the user is not
        // stored locally.
        if (cursor != null)
            cursor.close();
        return friendModel;
    }

    private void alertBlock(final String uid, String display_name, final boolean isBlock) {

        if (TextUtils.isEmpty(uid))
            return;

        // A blocked user gets the unblock confirmation. Otherwise a non-empty name is formatted
        // into history_reject, and without a name the generic block alert is used.
        String message = isBlock ? getString(R.string.blockcancelalert) : (!TextUtils.isEmpty(display_name) ? String.format(this.getString(R.string.history_reject), display_name) : getString(R.string.blockalert));

        SimpleDialogFragment.createBuilder(getContext(), getFragmentManager())
                .useLightTheme()
                .setIcon(R.drawable.ico_popheader_alert)
                .setTitle(R.string.popup_notice)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButtonText(R.string.popup_ok)
                .setNegativeButtonText(R.string.popup_cancel)
                .setRequestCode(POPUP_REQUEST_CODE_BLOCK)
                .setListener(new IPositiveButtonDialogListener() {
                    @Override
                    public void onPositiveButtonClicked(int requestCode) {
                        switch (requestCode) {
                            case POPUP_REQUEST_CODE_BLOCK:
                                // The captured isBlock value decides the command, so the dialog
                                // always performs the opposite of the state it was opened with.
                                if (isBlock)
                                    mProfileController.requestCommandFriend(uid, "unblock");
                                else
                                    mProfileController.requestCommandFriend(uid, "block");
                                break;
                        }
                    }
                }).show();
    }

    private void alertSiren(final String uid) {

        if (TextUtils.isEmpty(uid))
            return;

        // The items are built from the same three resource strings that the listener compares
        // against below.
        final CharSequence[] items = {getString(R.string.report_say), getString(R.string.report_action), getString(R.string.report_etc)};

        ListDialogFragment.createBuilder(getContext(), getFragmentManager())
                .useLightTheme()
                .setChoiceMode(1)
                .setIcon(R.drawable.ico_popheader_alert)
                .setTitle(R.string.report_title)
                .setItems(items)
                .setRequestCode(POPUP_REQUEST_CODE_ALERT_SIREN) // code to identify the dialog in callbacks
                .setConfirmButtonText(R.string.popup_ok)
                .setCancelButtonText(R.string.popup_cancel)
                .setListener(new IListDialogListener() {
                    @Override
                    public void onListItemSelected(CharSequence text, int itemID, int requestCode) {
                        // The chosen item is matched back by its text, not its position, and
                        // mapped to a report type: word, behaviour or etc. The bounds check
                        // ignores any itemID outside the array.
                        if (requestCode == POPUP_REQUEST_CODE_ALERT_SIREN) {
                            if (items != null && items.length > itemID && itemID > -1) {
                                if (getResources().getString(R.string.report_say).equals(items[itemID])) {
                                    mProfileController.requestSiren(uid, "word");
                                }
                                else if (getResources().getString(R.string.report_action).equals(items[itemID])) {
                                    mProfileController.requestSiren(uid, "behaviour");
                                }
                                else if (getResources().getString(R.string.report_etc).equals(items[itemID])) {
                                    mProfileController.requestSiren(uid, "etc");
                                }
                            }
                        }
                    }
                }).show();

    }
    
        private void alertHide(final String uid) {

        if (TextUtils.isEmpty(uid))
            return;

        SimpleDialogFragment.createBuilder(getContext(), getFragmentManager())
                .useLightTheme()
                .setIcon(R.drawable.ico_popheader_alert)
                .setTitle(R.string.popup_notice)
                .setMessage(R.string.delete_friend)
                .setPositiveButtonText(R.string.popup_ok)
                .setNegativeButtonText(R.string.popup_cancel)
                .setCancelable(true)
                .setRequestCode(POPUP_REQUEST_CODE_HIDE) // code to identify the dialog in callbacks
                .setListener(new IPositiveButtonDialogListener() {
                    @Override
                    public void onPositiveButtonClicked(int requestCode) {
                        switch (requestCode) {
                            case POPUP_REQUEST_CODE_HIDE:
                                // The response to "hide" stores friend state 1, which hides the
                                // add button.
                                mProfileController.requestCommandFriend(uid, "hide");
                                break;
                        }
                    }
                }).show();

    }

    private void alertAcceptFriend(final String uid) {

        if (TextUtils.isEmpty(uid))
            return;

        SimpleDialogFragment.createBuilder(getContext(), getFragmentManager())
                .setIcon(R.drawable.ico_popheader_info)
                .setTitle(R.string.popup_notice)
                .setMessage(R.string.acceptalert)
                .setPositiveButtonText(R.string.popup_ok)
                .setNegativeButtonText(R.string.popup_cancel)
                .setRequestCode(POPUP_REQUEST_CODE_ACCEPT_FRIEND)
                .setCancelable(true)
                .setListener(new IPositiveButtonDialogListener() {
                    @Override
                    public void onPositiveButtonClicked(int requestCode) {
                        switch (requestCode) {
                            case POPUP_REQUEST_CODE_ACCEPT_FRIEND:
                                // Confirming sends "accept". onFriendResponse then stores state 0
                                // and hides the add button.
                                mProfileController.requestCommandFriend(uid, "accept");
                                break;
                        }
                    }
                }).show();
    }

        private void alertAddFriend(final String uid) {

        if (TextUtils.isEmpty(uid))
            return;

        SimpleDialogFragment.createBuilder(getContext(), getFragmentManager())
                .setIcon(R.drawable.ico_popheader_info)
                .setTitle(R.string.popup_notice)
                .setMessage(R.string.addalert)
                .setPositiveButtonText(R.string.popup_ok)
                .setNegativeButtonText(R.string.popup_cancel)
                .setCancelable(true)
                .setRequestCode(POPUP_REQUEST_CODE_ADD_FRIEND)
                .setListener(new IPositiveButtonDialogListener() {
                    @Override
                    public void onPositiveButtonClicked(int requestCode) {
                        switch (requestCode) {
                            case POPUP_REQUEST_CODE_ADD_FRIEND:
                                // Confirming sends "request". onFriendResponse then stores state
                                // 4.
                                mProfileController.requestCommandFriend(uid, "request");
                                break;
                        }
                    }
                }).show();
    }
        private void alertDeleteHistoryItem(final String uid, final String tid) {

        if (TextUtils.isEmpty(uid))
            return;

        // Both ids must be present, because the delete request is keyed by the tid while the uid
        // only gates the dialog.
        if (TextUtils.isEmpty(tid))
            return;

        SimpleDialogFragment.createBuilder(getContext(), getFragmentManager())
                .useLightTheme()
                .setIcon(R.drawable.ico_popheader_alert)
                .setTitle(R.string.popup_notice)
                .setMessage(R.string.deletehistoryalert)
                .setPositiveButtonText(R.string.popup_ok)
                .setNegativeButtonText(R.string.popup_cancel)
                .setCancelable(true)
                .setRequestCode(POPUP_REQUEST_CODE_DELETE_HISTROY) // code to identify the dialog in callbacks
                .setListener(new IPositiveButtonDialogListener() {
                    @Override
                    public void onPositiveButtonClicked(int requestCode) {
                        switch (requestCode) {
                            case POPUP_REQUEST_CODE_DELETE_HISTROY:
                                // On success, onDeleteResponse closes this profile.
                                mProfileController.requestDeleteHistory(tid);
                                break;
                        }
                    }
                }).show();

    }

    private void alertSendGift(final String uid) {

        if (TextUtils.isEmpty(uid))
            return;

        // The gift dialog receives only the user id and is shown without a tag.
        GiftDialogFragment
                .newInstance(uid)
                .show(getFragmentManager(), null); // tag is not necessary.

    }

    private void alertNotEnoughStar() {

        // The positive listener checks the same request code that is set on this builder, so OK
        // opens the star store on the back stack and cancel just closes the dialog.
        SimpleDialogFragment.createBuilder(getContext(), getFragmentManager())
                .useLightTheme()
                .setIcon(R.drawable.ico_popheader_info)
                .setTitle(R.string.popup_notice)
                .setMessage(R.string.enoughstar_popup)
                .setPositiveButtonText(R.string.popup_ok)
                .setNegativeButtonText(R.string.popup_cancel)
                .setCancelable(true)
                .setRequestCode(POPUP_REQUEST_CODE_DELETE_HISTROY) // code to identify the dialog in callbacks
                .setListener(new IPositiveButtonDialogListener() {
                    @Override
                    public void onPositiveButtonClicked(int requestCode) {
                        switch (requestCode) {
                            case POPUP_REQUEST_CODE_DELETE_HISTROY:
                                // Uses getFragmentManager() here, where the star_coin click uses
                                // the activity's support manager. Both replace
                                // target_fragment_container.
                                getFragmentManager()
                                        .beginTransaction()
                                        .replace(R.id.target_fragment_container, StarStoreFragment.newInstance())
                                        .addToBackStack(null)
                                        .commit();
                                break;
                        }
                    }
                }).show();

    }
}
