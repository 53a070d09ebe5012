/*
 * Settings screen for the current user's own profile, with a horizontal strip of up to three
 * profile slots, the profile photo and background, and a three-row list (call number, display
 * name, one-line status). Taps and dialog choices are forwarded to a ProfileMeController, and
 * results come back through the ProfileMeControllerCallback methods. Those methods, like
 * ProfileUpdateEvent messages received while the fragment is resumed, hide the loader, reload the
 * slot strip and redraw the images. Photo capture is handed to the host's SettingsRootDispatcher,
 * and text edits open child fragments in the settings container.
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
import android.widget.ArrayAdapter;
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
import com.zalleria.alo.ui.MultiProfileFragment;
import com.zalleria.alo.ui.ProfileHandler;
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
import com.zalleria.alo.ui.view.FullListView;
import com.zalleria.alo.ui.view.RecyclerViewOnItemClickListener;
import com.zalleria.alo.util.AloApplicationPrefs;
import com.zalleria.alo.util.AppLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * 사용자 프로필 편집 및 설정 화면
 * 프로필 사진 변경, 전화번호 호출코드, 알로 별명 보기/수정, 프로필 대문구(한줄표현) 수정하는 화면
 *
 */
public class SettingProfileFragment extends MultiProfileFragment
    implements View.OnClickListener, CustomSwipeBackLayout.SwipeBackListener,
           ProfileMeController.ProfileMeControllerCallback {

    private static final String TAG = SettingProfileFragment.class.getCanonicalName();

    /**
     * Each dialog gets its own request code, but every dialog also gets its own listener, so
     * nothing in this class checks these codes.
     */
    private static final int POPUP_REQUEST_CODE_PERMISSION = 101;
    private static final int POPUP_REQUEST_CODE_CHANGE_PROFILE = 102;
    private static final int POPUP_REQUEST_CODE_ADD_PROFILE = 103;
    private static final int POPUP_REQUEST_CODE_CHANGE_SLOT = 104;

    /**
     * Subscribed in onResume and released in onPause, so profile events reach this fragment only
     * while it is in the foreground.
     */
    private Subscription mSubscription;

    private ProfileMeController mProfileController;
    private Handler mHandler;

    private ImageView mProfileImage;
    private ImageView mSettingProfileImage;
    private ImageView mProfileBg;
    private RecyclerView mMultiProfileList;

    private AppCompatImageView mLoader;

    /**
     * Taken from the host activity in onAttach; the camera choice in each photo dialog is passed
     * to it with the target slot.
     */
    private SettingsRootDispatcher mTaskListener;

    public static SettingProfileFragment newInstance(String uId, boolean immediate) {
        SettingProfileFragment phto = new SettingProfileFragment();
        SettingProfileFragment.setArguments(phto, uId, immediate);
        return phto;
    }

    // Lifecycle Interfaces

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement SettingsEventHandler; any other host makes this cast
        // throw ClassCastException while the fragment attaches.
        mTaskListener = ((SettingsEventHandler) context).getDispatcher();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The factory gets this fragment as the controller callback and a permission checker bound
        // to this fragment, so permission requests return through onRequestPermissionsResult
        // below.
        ProfileHandler factory = new ProfileMeControllerFactory(this,
                new RuntimePermissionChecker(SettingProfileFragment.this));
        mProfileController = (ProfileMeController) ProfileControllerFactory.getController(factory);
        // Runnables returned by the controller after a permission result are posted to this
        // main-thread handler.
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        View rootView;
        rootView = inflater.inflate(R.layout.fragment_setting_profile, group, false);

        mLoader = (AppCompatImageView) rootView.findViewById(R.id.loader);
        // This must come after mLoader is found, or waitFormView would dereference null; it makes
        // sure the loader starts hidden and not animating.
        waitFormView(false);

        mMultiProfileList = (RecyclerView) rootView.findViewById(R.id.multi_profile_wrapper);
        mMultiProfileList.setAdapter(getRecyclerAdapter());
        mMultiProfileList.setLayoutManager(
                new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        mMultiProfileList.addOnItemTouchListener(new RecyclerViewOnItemClickListener(getContext(),
                mMultiProfileList, this));

        mProfileImage = (ImageView) rootView.findViewById(R.id.image);
        mProfileImage.setOnClickListener(this);
        mSettingProfileImage = (ImageView) rootView.findViewById(R.id.btn_setting_profile);
        mSettingProfileImage.setVisibility(View.VISIBLE);
        mProfileBg = (ImageView) rootView.findViewById(R.id.profile_background);

        // Loads the user's own profile; onUserInfoLoaded is the callback that then redraws the
        // images and stamps the update time.
        mProfileController.requestUserInfo("me");

        // The rows are read once here from prefs and the current user, so edits made in the child
        // screens appear only when this view is built again.
        ProfileAdapter profileAdapter = new ProfileAdapter(getContext(), getListData());
        FullListView listView = (FullListView) rootView.findViewById(R.id.content_profile_list);
        listView.setAdapter(profileAdapter);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        mSubscription = RxEventFactory.get().subscribe(ProfileUpdateEvent.class,
                new Action1<ProfileUpdateEvent>() {
                    @Override
                    public void call(ProfileUpdateEvent event) {
                        // Code 2 shows the loader, 1 clears it and refreshes the action bar, slots
                        // and images, and -1 only clears the loader; any other code is ignored.
                        switch (event.getEvent()) {
                            case 2:
                                waitFormView(true);
                                break;
                            case 1:
                                // update finished
                                AppLog.i("[ALO]", TAG + " EVENT_UPDATE(); ");
                                waitFormView(false);
                                RxEventFactory.get().post(new ActionBarUpdateEvent());
                                loadMultiProfile();
                                refreshMyProfileDetail();
                                break;
                            case -1:
                                // upload failed
                                AppLog.i("[ALO]", TAG + " EVENT_UPLOAD_FAIL(); ");
                                waitFormView(false);
                                break;
                        }
                    }
                }, AndroidSchedulers.mainThread());
    }

    @Override
    public void onPause() {
        super.onPause();

        // This assumes onResume has run first; without unsubscribing, every resume would add one
        // more live subscription.
        mSubscription.unsubscribe();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        AppLog.i("[AUTH]", "ProfileFragment.onRequestPermissionsResult comes.");

        Runnable actionInRuntimeThread =
                mProfileController.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A null runnable means the controller did not handle this result, so the request goes to
        // the superclass instead.
        if (actionInRuntimeThread != null) {
            // Performs action in response to the result of requesting permissions.
            mHandler.postDelayed(actionInRuntimeThread, 0);
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // MultiProfile Event handler

    @Override
    protected void onMultiProfileItemClick(int slot) {
        // The loader stays visible until a callback such as onSlotChanged or onLoadError, or an
        // update event, hides it again.
        waitFormView(true);
        mProfileController.requestProfileSlotToDefault(slot);
    }

    @Override
    protected void onMultiProfileAddItemClick() {
        mProfileController.addProfile();
    }

    @Override
    protected boolean onMultiProfileItemLongClick(int slot) {
        // Returning true consumes the long press; the controller answers through
        // alertChangeMultiProfile, which opens the slot menu.
        mProfileController.changeMultiProfile(slot);
        return true;
    }

    @Override
    protected void onAloPreferenceChanged(SharedPreferences pref, String key) {
    }

    // Event handler

    @Override
    public void onClick(View view){
        switch (view.getId()) {
            case R.id.image:
                mProfileController.changeProfile();
                break;
        }
    }

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {

    }

    @Override
    public void onFinish() {
        // Called when the swipe-back gesture completes; popping the back stack at once removes
        // this screen.
        hideFragment();
    }

    // ProfileMeController.ProfileMeControllerCallback methods

    @Override
    public void onUserInfoLoaded(ProfileApiResponse rsp) {
        AppLog.i("[ALO]", TAG + " onUserInfoLoaded(); ");
        waitFormView(false);
        // 프로필 내역이 업데이트 되었으므로 타입스탬프를 업데이트한다.
        AloApplicationPrefs.getPrefs().putString(
                "timestamp_profile_updated",
                String.valueOf(System.currentTimeMillis()));
        refreshMyProfileDetail();
    }

    @Override
    public void onSlotChanged(int slot) {
        AppLog.i("[ALO]", TAG + " onSlotChanged(); ");
        waitFormView(false);
        loadMultiProfile();
        refreshMyProfileDetail();
    }

    @Override
    public void onDeleted() {
        AppLog.i("[ALO]", TAG + " onDeleted(); ");
        waitFormView(false);
        loadMultiProfile();
        refreshMyProfileDetail();
    }

    @Override
    public void onLoadError() {
        AppLog.i("[ALO]", TAG + " onLoadError(); ");
        waitFormView(false);
        // Unlike the success callbacks, this leaves the photo and background unchanged and reloads
        // only the slot strip.
        loadMultiProfile();
    }

    @Override
    public void alertPermission(String message) {
        showAlertPermission(message);
    }

    @Override
    public void alertChangeDefaultProfile() {
        // The photo dialog is opened for the slot the strip adapter reports as current.
        changeMyProfile(getRecyclerAdapter().getCurrentSlot());
    }

    @Override
    public void alertAddProfile() {
        // getRemnants lists slots that are still available; the first one becomes the slot for the
        // new profile, and when the list is empty no dialog opens.
        if (!getRemnants().isEmpty()) {
            showAddMultiProfile((Integer) getRemnants().get(0));
        }
    }

    @Override
    public void alertChangeMultiProfile(int slot) {
        changeMultiProfileSlot(slot);
    }

    // Event handler

    /**
     * 전화번호, 호출코드 변경하는 화면으로 이동
     */
    public void onUrlCallCodeClick() {
        // Each of these three navigation methods replaces this fragment in the settings container
        // and names the back-stack entry after the row title, so Back returns here.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.settings_content_container, SettingProfileUrlCallFragment.newInstance())
                .addToBackStack(getString(R.string.directcall_head))
                .commit();
    }

    /**
     * 닉네임 변경하는 화면으로 이동
     */
    public void onNickNameClick(){
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.settings_content_container, SettingProfileDisplayNameFragment.newInstance())
                .addToBackStack(getString(R.string.displayname))
                .commit();
    }

    /**
     * 프로필 대문구(한줄표현) 변경하는 화면으로 이동
     */
    public void onWhatsUpClick() {
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.settings_content_container, SettingProfileWhatsUpFragment.newInstance())
                .addToBackStack(getString(R.string.whatsup))
                .commit();
    }

    // Optional interfaces

    public void refreshMyProfileDetail(){
        // Both images are redrawn for this fragment's uId; this is the refresh step shared by the
        // success callbacks and the update event.
        setProfileImage(getUId(), mProfileImage);
        setProfileBgImage(getUId(), mProfileBg);
    }

    public void waitFormView(boolean isLoading) {
        // Only an Animatable drawable is controlled; with any other drawable the loader keeps its
        // visibility and this method does nothing.
        Drawable icon = mLoader.getDrawable();

        if (icon instanceof Animatable) {
            Animatable animatable = (Animatable) icon;

            if (isLoading) {
                // The loader is made visible before it starts animating, and it stops before it is
                // hidden, so it never animates while out of sight.
                mLoader.setVisibility(View.VISIBLE);
                animatable.start();
            }
            else {
                animatable.stop();
                mLoader.setVisibility(View.GONE);
            }
        }
    }

    // Private interfaces

    protected void hideFragment() {
        getActivity().getSupportFragmentManager().popBackStackImmediate();
    }

    private void showAlertPermission(String message) {
        SimpleDialogFragment.createBuilder(getContext(), getFragmentManager())
                .setIcon(R.drawable.ico_popheader_alert)
                .setTitle(R.string.popup_notice)
                .setMessage(message)
                .setPositiveButtonText(R.string.permission_alert_positive)
                .setNegativeButtonText(R.string.permission_alert_negative_optional)
                .setRequestCode(POPUP_REQUEST_CODE_PERMISSION)
                .setListener(new IPositiveButtonDialogListener() {
                    @Override
                    public void onPositiveButtonClicked(int requestCode) {
                        Context context = getContext();
                        // The positive button opens the system App info page for this app, built
                        // from a package: URI of its own package name.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                        intent.setData(uri);
                        context.startActivity(intent);
                    }
                })
                .show();
    }

    private List<ProfileSettingData> getListData() {
        List<ProfileSettingData> data = new ArrayList<>();
        // The explicit indices 0 to 2 fix the row order as call number, display name, status; a
        // missing call number shows as an empty string.
        data.add(0, new ProfileSettingData(R.string.directcall_head,
                AloApplicationPrefs.getPrefs().getString(
                        "user_info_url_call_number", "")));
        data.add(1, new ProfileSettingData(R.string.displayname,
                ChatSoftService.get().getCurrentUser().getNameDisplay()));
        data.add(2, new ProfileSettingData(R.string.whatsup,
                ChatSoftService.get().getCurrentUser().getWhatsup()));

        return data;
    }

    /**
     * Serves the three rows and routes taps on them, using each row's title resource ID as its
     * tag.
     */
    private class ProfileAdapter extends ArrayAdapter<ProfileSettingData> implements View.OnClickListener {

        public ProfileAdapter(Context context, List<ProfileSettingData> data) {
            super(context, R.layout.list_item_settings_profile, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is inflated on every call and convertView is never reused, which is
            // workable only because the list has three rows.
            ProfileSettingData listData = getItem(position);
            LayoutInflater inflater = LayoutInflater.from(getContext());

            // Every row except the status row shows its stored value; the status row uses its own
            // layout.
            if (listData.getTitle() != R.string.whatsup) {
                convertView = inflater.inflate(R.layout.list_item_settings_profile, parent, false);
                TextView contentText = (TextView) convertView.findViewById(R.id.content_text);
                contentText.setVisibility(View.VISIBLE);
                contentText.setText(listData.getValue());
            }
            else {
                convertView = inflater.inflate(
                        R.layout.list_item_settings_profile_whatsup, parent, false);
                // The status text is read fresh from the current user, not from the stored row
                // value, and its view is made visible only when the text is non-empty.
                String whatsUpText = ChatSoftService.get().getCurrentUser().getWhatsup();
                TextView whatsUpTextView = (TextView) convertView.findViewById(R.id.whatsup_text);
                if (whatsUpText != null && whatsUpText.length() > 0) {
                    whatsUpTextView.setText(whatsUpText);
                    whatsUpTextView.setVisibility(View.VISIBLE);
                }
            }

            TextView contentTitle = (TextView) convertView.findViewById(R.id.content_title);
            contentTitle.setText(listData.getTitle());

            // The title ID saved here is what onClick unboxes from the tag to decide which edit
            // screen to open.
            convertView.setTag(listData.getTitle());
            convertView.setOnClickListener(this);

            return convertView;
        }

        @Override
        public void onClick(View v) {
            int viewTag = (int) v.getTag();

            switch (viewTag) {
                case R.string.directcall_head:
                    onUrlCallCodeClick();
                    break;
                case R.string.displayname:
                    onNickNameClick();
                    break;
                case R.string.whatsup:
                    onWhatsUpClick();
                    break;
            }
        }
    }

    /**
     * A title string resource ID paired with the text displayed for it; the ID is also the key for
     * routing row clicks.
     */
    private class ProfileSettingData {
        int mTitle;
        String mValue;

        public ProfileSettingData(int title, String value) {
            mTitle = title;
            mValue = value;
        }

        public int getTitle() {
            return mTitle;
        }

        public String getValue() {
            return mValue;
        }
    }

    public void changeMyProfile(final int slot) {
        // A one-item menu; choosing camera hands the slot to the host dispatcher, which the other
        // photo dialogs do too.
        final CharSequence[] array = {getString(R.string.camera)};
        ListDialogFragment.createBuilder(getContext(), getFragmentManager())
                .setIcon(R.drawable.ico_popheader_info)
                .setTitle(R.string.selectphoto)
                .setItems(array)
                .setRequestCode(POPUP_REQUEST_CODE_CHANGE_PROFILE)
                .setListener(new IListDialogListener() {
                    @Override
                    public void onListItemSelected(CharSequence value, int index, int requestCode) {

                        // The choice is matched by comparing the item text with the camera string,
                        // not by index, so the check holds if the menu order changes.
                        if (array[index].toString().equals(getString(R.string.camera))) {
                            mTaskListener.onChangeMenuClick(slot);
                        }
                    }
                })
                .show();
    }

    public void showAddMultiProfile(final int slot) {
        // Picking cancel matches no branch, so the dialog just closes with nothing requested.
        final CharSequence[] array = { getString(R.string.camera), getString(R.string.cancel)};
        ListDialogFragment.createBuilder(getContext(), getFragmentManager())
                .setIcon(R.drawable.ico_popheader_info)
                .setTitle(R.string.selectphoto)
                .setItems(array)
                .setRequestCode(POPUP_REQUEST_CODE_ADD_PROFILE)
                .setListener(new IListDialogListener() {
                    @Override
                    public void onListItemSelected(CharSequence value, int index, int requestCode) {

                        if (array[index].toString().equals(getString(R.string.camera))) {
                            mTaskListener.onChangeMenuClick(slot);
                        }
                    }
                })
                .show();
    }

    public void changeMultiProfileSlot(final int slot) {
        List<Integer> remnants = getRemnants();
        final CharSequence[] array;
        // With fewer than two available slots (none, null or one) the menu adds select-as-default
        // and delete; with two or more it offers only camera and cancel.
        if (remnants == null || remnants.size() == 0) {
            array = new CharSequence[]{getString(R.string.selectphoto), getString(R.string.camera), getString(R.string.delete), getString(R.string.cancel)};
        }
        else if (remnants.size() < 2) {
            array = new CharSequence[]{getString(R.string.selectphoto), getString(R.string.camera), getString(R.string.delete), getString(R.string.cancel)};
        }
        else {
            array = new CharSequence[]{getString(R.string.camera), getString(R.string.cancel)};
        }

        ListDialogFragment.createBuilder(getContext(), getFragmentManager())
                .setIcon(R.drawable.ico_popheader_info)
                .setTitle(R.string.selectphoto)
                .setItems(array)
                .setRequestCode(POPUP_REQUEST_CODE_CHANGE_SLOT)
                .setListener(new IListDialogListener() {
                    @Override
                    public void onListItemSelected(CharSequence value, int index, int requestCode) {

                        if (array[index].toString().equals(getString(R.string.camera))) {
                            mTaskListener.onChangeMenuClick(slot);
                        }
                        else if (array[index].toString().equals(getString(R.string.selectphoto))) {
                            // Like a plain tap on the strip, this shows the loader and asks for
                            // this slot to become the default profile.
                            waitFormView(true);
                            mProfileController.requestProfileSlotToDefault(slot);
                        }
                        else if (array[index].toString().equals(getString(R.string.delete))) {
                            waitFormView(true);
                            List<Integer> remnants = getRemnants();
                            int slotCurrent = getRecyclerAdapter().getCurrentSlot();
                            // Deleting the current slot while fewer than two slots are available
                            // first needs another slot made default; that slot is chosen from
                            // slots 1 to 3.
                            if (slot == slotCurrent && remnants.size() < 2) {
                                List<Integer> slots = new ArrayList<>(Arrays.asList(1, 2, 3));
                                // remove(int) deletes by position, so slot - 1 drops this slot;
                                // for example slot 2 turns [1, 2, 3] into [1, 3].
                                slots.remove(slot - 1);
                                if (remnants.size() > 0) {
                                    // Here the argument is an Integer, so remove(Object) deletes
                                    // by value; with remnant 3 the list [1, 3] becomes [1], and
                                    // slot 1 is made default before slot 2 is deleted.
                                    slots.remove(remnants.get(0));
                                }
                                mProfileController.requestProfileDefaultAndDelete(slots.get(0), slot);
                            }
                            else {
                                // In every other case the slot is deleted without first changing
                                // the default profile.
                                mProfileController.requestProfileDelete(slot);
                            }
                        }
                    }
                })
                .show();
    }
}
