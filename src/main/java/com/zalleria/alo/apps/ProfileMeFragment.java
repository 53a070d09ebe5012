/*
 * Shows the signed-in user's own profile screen: picture, display name, status text, country, like
 * and dislike counts, coin balance and a horizontal list of profile slots. User actions go to a
 * ProfileMeController built in onCreate, and its results arrive through the callback methods,
 * which hide the loader, reload the slot list and refresh the picture. ProfileUpdateEvent posts on
 * the Rx event bus drive the same refresh; that subscription lives from onCreate to onDestroy.
 * Photo capture for a slot is handed to the host's SettingsRootDispatcher taken in onAttach.
 * Closing by button or bottom swipe pops the back stack.
 */
package com.zalleria.alo.apps;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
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
import com.zalleria.alo.R;
import com.zalleria.alo.manager.ChatSoftService;
import com.zalleria.alo.model.ProfileApiResponse;
import com.zalleria.alo.model.User;
import com.zalleria.alo.ui.MultiProfileFragment;
import com.zalleria.alo.ui.RuntimePermissionChecker;
import com.zalleria.alo.ui.SettingsEventHandler;
import com.zalleria.alo.ui.controller.ProfileControllerFactory;
import com.zalleria.alo.ui.controller.ProfileMeController;
import com.zalleria.alo.ui.controller.ProfileMeControllerFactory;
import com.zalleria.alo.ui.dispatcher.SettingsRootDispatcher;
import com.zalleria.alo.ui.event.ActionBarUpdateEvent;
import com.zalleria.alo.ui.event.ProfileUpdateEvent;
import com.zalleria.alo.ui.event.RxEventFactory;
import com.zalleria.alo.ui.view.CustomSwipeBackLayout;
import com.zalleria.alo.ui.view.RecyclerViewOnItemClickListener;
import com.zalleria.alo.util.AloApplicationPrefs;
import com.zalleria.alo.util.AppLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class ProfileMeFragment extends MultiProfileFragment implements View.OnClickListener, CustomSwipeBackLayout.SwipeBackListener, ProfileMeController.ProfileMeControllerCallback {

    public static final String TAG = ProfileMeFragment.class.getCanonicalName();

    /**
     * Request codes tag each dialog this fragment opens; every dialog also gets its own listener
     * object, so these codes are not read anywhere in this class.
     */
    private static final int POPUP_REQUEST_CODE_PERMISSION = 101;
    private static final int POPUP_REQUEST_CODE_CHANGE_PROFILE = 102;
    private static final int POPUP_REQUEST_CODE_ADD_PROFILE = 103;
    private static final int POPUP_REQUEST_CODE_CHANGE_SLOT = 104;

    /**
     * Event bus subscription made in onCreate and released in onDestroy.
     */
    private Subscription mSubscription;
    private RecyclerView mMultiProfileList;
    private ProfileMeController mProfileController;
    private ViewGroup mContainer;
    private ImageView mProfileImage,mSettingProfileImage;
    protected TextView mProfileCoinMenu;
    private Button mLikePoint,mDislikePoint;
    private TextView mUserID,mWhatsUp,mLocation;
    /**
     * Bound to the main looper whatever thread creates it; used to run permission follow-up work.
     */
    private Handler mHandler;
    private AppCompatImageView mLoader;
    private ImageButton mProfileCloseButton;
    /**
     * Host dispatcher set in onAttach; every camera choice in the dialogs below calls its
     * onChangeMenuClick with the chosen slot.
     */
    private SettingsRootDispatcher mTaskListener;

    public static ProfileMeFragment newInstance(String uid, boolean isTemporary) {
        ProfileMeFragment fragment = new ProfileMeFragment();
        // Arguments are written through the inherited static helper, so the uid and temporary flag
        // travel in the fragment's argument bundle.
        setArguments(fragment, uid, isTemporary);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement SettingsEventHandler, otherwise this cast throws
        // ClassCastException at attach time.
        mTaskListener = ((SettingsEventHandler) context).getDispatcher();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //noinspection unchecked
        mProfileController = (ProfileMeController) ProfileControllerFactory.getController(new ProfileMeControllerFactory(this, new RuntimePermissionChecker(this)));
        // Events are observed on the main thread, so the handler may touch views directly.
        mSubscription = RxEventFactory.get().subscribe(ProfileUpdateEvent.class, new Action1<ProfileUpdateEvent>() {
            @Override
            public void call(ProfileUpdateEvent event) {
                switch(event.getEvent()) {
                    case -1: // upload failed
                        AppLog.i("[ALO]", ProfileMeFragment.TAG + " EVENT_UPLOAD_FAIL(); ");
                        waitFormView(false);
                        break;
                    case 1: // profile updated
                        AppLog.i("[ALO]", ProfileMeFragment.TAG + " EVENT_UPDATE(); ");
                        waitFormView(false);
                        RxEventFactory.get().post(new ActionBarUpdateEvent());
                        loadMultiProfile();
                        setProfileImage(getUId(), mProfileImage);
                        break;
                    case 2: // profile being created
                        waitFormView(true);
                        break;
                }
            }
        }, AndroidSchedulers.mainThread());

        // Created after the subscription; only onRequestPermissionsResult uses it.
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_profile, container, false);

        mContainer = (ViewGroup) layout.findViewById(R.id.multi_profile_container);

        // loader
        mLoader = (AppCompatImageView) layout.findViewById(R.id.loader);
        // The loader starts hidden and is shown only while a request is in flight.
        waitFormView(false);

        setSwipeBackEffect(layout);

        mProfileCloseButton = (ImageButton) layout.findViewById(R.id.close_button);
        mProfileCloseButton.setOnClickListener(this);

        mMultiProfileList = (RecyclerView) layout.findViewById(R.id.multi_profile_wrapper);
        mMultiProfileList.setAdapter(getRecyclerAdapter());
        mMultiProfileList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        mMultiProfileList.addOnItemTouchListener(new RecyclerViewOnItemClickListener(getContext(), mMultiProfileList, this));

        mProfileImage = (ImageView) layout.findViewById(R.id.image);
        mProfileImage.setOnClickListener(this);

        mSettingProfileImage = (ImageView) layout.findViewById(R.id.btn_setting_profile);
        // Only the settings icon's visibility is set here; no click listener is attached to it in
        // this class.
        mSettingProfileImage.setVisibility(View.VISIBLE);

        mProfileCoinMenu = (TextView) layout.findViewById(R.id.star_coin);

        mLikePoint = (Button)layout.findViewById(R.id.btn_like);
        mLikePoint.setVisibility(View.VISIBLE);
        // Counts come from the cached current user right away and are rewritten by updateLike once
        // fresh info is loaded.
        mLikePoint.setText(String.valueOf(ChatSoftService.get().getCurrentUser().getLike()));

        mDislikePoint = (Button)layout.findViewById(R.id.btn_dislike);
        mDislikePoint.setVisibility(View.VISIBLE);
        mDislikePoint.setText(String.valueOf(ChatSoftService.get().getCurrentUser().getDislike()));

        mUserID = (TextView)layout.findViewById(R.id.display_name);
        mWhatsUp = (TextView)layout.findViewById(R.id.whatsup);
        mLocation = (TextView)layout.findViewById(R.id.location);

        // Asks the controller for the current user's info; the callback methods below are where
        // this fragment reacts to controller results.
        mProfileController.requestUserInfo("me");

        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the bus subscription so events no longer reach this fragment after it is destroyed.
        mSubscription.unsubscribe();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AppLog.i("[AUTH]", "ProfileFragment.onRequestPermissionsResult comes.");

        // A non-null Runnable means the controller handled this request code; posting it with zero
        // delay runs it on the main thread after this callback returns instead of inside it. Only
        // codes the controller returns null for reach the superclass.
        final Runnable r = mProfileController.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(r != null) {
            mHandler.postDelayed(r, 0);
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onMultiProfileItemClick(int slot) {
        // Loader is shown before the request; onSlotChanged or onLoadError hides it again.
        waitFormView(true);
        mProfileController.requestProfileSlotToDefault(slot);
    }

    @Override
    protected void onMultiProfileAddItemClick() {
        mProfileController.addProfile();
    }

    @Override
    protected boolean onMultiProfileItemLongClick(int slot) {
        mProfileController.changeMultiProfile(slot);
        // Returning true consumes the long press so it is not also treated as a tap.
        return true;
    }

    @Override
    protected void onAloPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any preference change refreshes the coin text, whatever key changed.
        updateCoin();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.close_button:
                // Same path as finishing a swipe: the fragment is popped off the back stack.
                hideFragment();
                break;
            case R.id.image:
                mProfileController.changeProfile();
                break;
            default:
                break;
        }
    }

    /**
     * Swipe progress is ignored; only a completed swipe, via onFinish, closes the screen.
     */
    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {

    }

    @Override
    public void onFinish() {
        hideFragment();
    }


    /**
     * ProfileMeControllerCallback
     */

    @Override
    public void onUserInfoLoaded(ProfileApiResponse mProfile) {
        AppLog.i("[ALO]", TAG + " onUserInfoLoaded(); ");
        waitFormView(false);

        // Records the current time in milliseconds, stored as a string, under the profile-updated
        // key.
        AloApplicationPrefs.getPrefs().putString("timestamp_profile_updated", String.valueOf(System.currentTimeMillis()));

        loadProfile();
    }

    private void loadProfile() {
        refreshMyProfileDetail();
        setProfileImage(getUId(), mProfileImage);
    }

    @Override
    public void onSlotChanged(int slot) {
        AppLog.i("[ALO]", TAG + " onSlotChanged(); ");
        waitFormView(false);
        loadMultiProfile();
        setProfileImage(getUId(), mProfileImage);
    }

    @Override
    public void onDeleted() {
        AppLog.i("[ALO]", TAG + " onDeleted(); ");
        waitFormView(false);
        loadMultiProfile();
        setProfileImage(getUId(), mProfileImage);
    }

    @Override
    public void alertPermission(String message) {
        showAlertPermission(message);
    }

    @Override
    public void alertChangeDefaultProfile() {
        // The adapter's current slot is the one whose photo the dialog offers to change.
        changeMyProfile(getRecyclerAdapter().getCurrentSlot());
    }

    @Override
    public void alertAddProfile() {
        // With an empty remnants list no dialog opens; otherwise the first entry is the slot
        // handed to the add dialog.
        if(!getRemnants().isEmpty()) {
            showAddMultiProfile(getRemnants().get(0));
        }
    }

    @Override
    public void alertChangeMultiProfile(int slot) {
        changeMultiProfileSlot(slot);
    }

    @Override
    public void onLoadError() {
        AppLog.i("[ALO]", TAG + " onLoadError(); ");
        waitFormView(false);
    }

    public void waitFormView(boolean start) {
        // Only an Animatable drawable is toggled; with any other drawable the loader's visibility
        // is left unchanged.
        Drawable drawable = mLoader.getDrawable();
        if(drawable instanceof Animatable) {
            Animatable animatable = (Animatable)drawable;
            if(start) {
                mLoader.setVisibility(View.VISIBLE);
                animatable.start();
            } else {
                animatable.stop();
                mLoader.setVisibility(View.GONE);
            }
        }
    }

    private void setSwipeBackEffect(View layout) {
        CustomSwipeBackLayout swipeBackLayout = (CustomSwipeBackLayout) layout.findViewById(R.id.swipe_back_layout);
        // Dragging from the bottom edge, or a fling, dismisses the screen; this fragment receives
        // the swipe callbacks.
        swipeBackLayout.setDragEdge(CustomSwipeBackLayout.DragEdge.BOTTOM);
        swipeBackLayout.setEnableFlingBack(true);
        swipeBackLayout.setOnSwipeBackListener(this);
    }


    protected void hideFragment() {
        // Pops synchronously, so the fragment is removed before this call returns; it needs an
        // attached activity.
        getActivity().getSupportFragmentManager().popBackStackImmediate();
    }

    /**
     * Profile detail
     */

    private void refreshMyProfileDetail() {
        // Before onCreateView has run there are no views to fill, so nothing happens.
        if(mContainer == null) {
            return;
        }
        // update info
        User me = ChatSoftService.get().getCurrentUser();

        updateWhatsup(me.getWhatsup());
        updateDisplayName(me.getNameDisplay());
        // The country name is read from the user's property object.
        updateLocation(me.getProperty().getCountryName());
        updateLike();
        updateCoin();
    }

    private void updateLike() {
        mLikePoint.setText(String.valueOf(ChatSoftService.get().getCurrentUser().getLike()));
        mDislikePoint.setText(String.valueOf(ChatSoftService.get().getCurrentUser().getDislike()));
    }

    private void updateWhatsup(String whatsup) {
        // The view is looked up again inside the container on each call and the field reassigned;
        // null or empty text hides the view.
        mWhatsUp = (TextView) mContainer.findViewById(R.id.whatsup);
        if(whatsup != null && whatsup.length() > 0) {
            mWhatsUp.setVisibility(View.VISIBLE);
            mWhatsUp.setText(whatsup);
        } else {
            mWhatsUp.setVisibility(View.GONE);
        }
    }

    private void updateDisplayName(String displayName) {
        mUserID = (TextView) mContainer.findViewById(R.id.display_name);
        if(displayName != null && displayName.length() > 0) {
            mUserID.setVisibility(View.VISIBLE);
            mUserID.setText(displayName);
        } else {
            mUserID.setVisibility(View.GONE);
        }
    }

    private void updateLocation(String location) {
        mLocation = (TextView) mContainer.findViewById(R.id.location);
        if(location != null && location.length() > 0) {
            mLocation.setVisibility(View.VISIBLE);
            // A leading space is added in front of the country name.
            mLocation.setText(" " + location);
        } else {
            mLocation.setVisibility(View.GONE);
        }
    }


    private void updateCoin() {
        if(mProfileCoinMenu != null) {
            // Shows the stored star_coin integer, 0 when absent; the click listener is replaced on
            // every call.
            mProfileCoinMenu.setText(String.valueOf(AloApplicationPrefs.getPrefs().getInt("star_coin", 0)));
            mProfileCoinMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the star store in the target container and adds it to the back stack
                    // so Back returns to this profile.
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.target_fragment_container, StarStoreFragment.newInstance())
                            .addToBackStack(null)
                            .commit();
                }
            });
        }
    }
    /**
     * UI methods
     */

    private void showAlertPermission(String message) {
        // Permission notice whose positive button opens this app's system details screen, where
        // the user can grant the permission by hand.
        SimpleDialogFragment.createBuilder(getContext(), getFragmentManager())
                .setIcon(R.drawable.ico_popheader_alert)
                .setTitle(R.string.popup_notice)
                .setMessage(message)
                .setPositiveButtonText(R.string.permission_alert_positive)
                .setNegativeButtonText(R.string.permission_alert_negative_optional)
                .setCancelable(true)
                .setRequestCode(POPUP_REQUEST_CODE_PERMISSION)
                .setListener(new IPositiveButtonDialogListener() {
                    @Override
                    public void onPositiveButtonClicked(int requestCode) {
                        final Context context = getContext();
                        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // A package-scheme URI naming this app's package selects its own details
                        // page.
                        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                        i.setData(uri);
                        context.startActivity(i);
                    }
                })
                .show();
    }

    public  void  changeMyProfile(final int slot) {
        // Only one entry; the listener matches on item text, not position.
        final CharSequence[] items = {getString(R.string.camera)};

        ListDialogFragment.createBuilder(getContext(), getFragmentManager())
                .setIcon(R.drawable.ico_popheader_info)
                .setTitle(R.string.selectphoto)
                .setItems(items)
                .setRequestCode(POPUP_REQUEST_CODE_CHANGE_PROFILE)
                .setListener(new IListDialogListener() {
                    @Override
                    public void onListItemSelected(CharSequence value, int number, int requestCode) {
                        if(items[number].toString().equals(getString(R.string.camera))) {

                            // The camera choice hands the slot to the host dispatcher.
                            mTaskListener.onChangeMenuClick(slot);
                        }
                    }
                })
                .show();
    }

    public void showAddMultiProfile(final int slot) {
        final CharSequence[] items = {
                getString(R.string.camera),
                getString(R.string.cancel)
        };

        ListDialogFragment.createBuilder(getContext(), getFragmentManager())
                .setIcon(R.drawable.ico_popheader_info)
                .setTitle(R.string.selectphoto)
                .setItems(items)
                .setRequestCode(POPUP_REQUEST_CODE_ADD_PROFILE)
                .setListener(new IListDialogListener() {
                    @Override
                    public void onListItemSelected(CharSequence value, int number, int requestCode) {
                        // Choosing cancel matches no branch, so nothing runs beyond the dialog's
                        // own handling.
                        if(items[number].toString().equals(getString(R.string.camera))) {
                            mTaskListener.onChangeMenuClick(slot);
                        }
                    }
                })
                .show();
    }

    public void changeMultiProfileSlot(final int slot) {
        // only remain one. you can't delete it.

        final CharSequence[] items;
        // Menu depends on the remnants list: null, empty or a single entry gives four items
        // including delete; two or more gives only camera and cancel.
        final List<Integer> remnants = getRemnants();
        if (remnants == null || remnants.size() == 0) {
            items = new CharSequence[] {
                    getString(R.string.selectphoto),
                    getString(R.string.camera),
                    getString(R.string.delete),
                    getString(R.string.cancel)
            };
        } else {
            if(remnants.size() < 2) {
                items = new CharSequence[]{
                        getString(R.string.selectphoto),
                        getString(R.string.camera),
                        getString(R.string.delete),
                        getString(R.string.cancel)
                };
            }
            else {
                items = new CharSequence[]{
                        getString(R.string.camera),
                        getString(R.string.cancel)
                };
            }
        }

        ListDialogFragment.createBuilder(getContext(), getFragmentManager())
                .setIcon(R.drawable.ico_popheader_info)
                .setTitle(R.string.selectphoto)
                .setItems(items)
                .setRequestCode(POPUP_REQUEST_CODE_CHANGE_SLOT)
                .setListener(new IListDialogListener() {
                    @Override
                    public void onListItemSelected(CharSequence value, int number, int requestCode) {
                        // Branches compare item text, so the same listener works for either menu
                        // variant.
                        if (items[number].toString().equals(getString(R.string.camera))) {

                            mTaskListener.onChangeMenuClick(slot);

                        } else if (items[number].toString().equals(getString(R.string.selectphoto))) {
                            waitFormView(true);
                            // Select photo makes this slot the default profile; the loader stays
                            // until a callback hides it.
                            mProfileController.requestProfileSlotToDefault(slot);
                        } else if (items[number].toString().equals(getString(R.string.delete))) {
                            waitFormView(true);

                            final List <Integer> remnants = getRemnants();
                            final int current = getRecyclerAdapter().getCurrentSlot();

                            // Deleting the slot in use with fewer than two remnants first moves
                            // the default elsewhere. excepts starts as slots 1 to 3; remove(slot -
                            // 1) removes by index, dropping slot itself, while
                            // remove(remnants.get(0)) removes the Integer value. Example: slot 2,
                            // remnants [3] gives [1,3], then [1], so slot 1 becomes default and
                            // slot 2 is deleted. slot must be 1 to 3 or the index removal throws.
                            if(slot == current && remnants.size() < 2) {
                                final List<Integer> excepts = new ArrayList<>(Arrays.asList(1,2,3));
                                excepts.remove(slot - 1);
                                if(remnants.size() > 0) {
                                    excepts.remove(remnants.get(0));
                                }
                                mProfileController.requestProfileDefaultAndDelete(excepts.get(0), slot);
                            } else {
                                // Any other slot, or the current slot with two or more remnants,
                                // is deleted directly.
                                mProfileController.requestProfileDelete(slot);
                            }

                        }
                    }
                })
                .show();
    }
}
