/*
 * Base fragment that loads a user's profile slots, shows them through a recycler adapter, and
 * loads profile and background images into views that subclasses supply. onCreate reads the uid
 * and the my-profile flag, builds the Glide request builders and wires a controller and a model to
 * this fragment. The controller's LoadFinished result goes into the model. The model's update call
 * then pushes the current slot and the pair list into the adapter. Subclasses receive slot clicks,
 * the add-entry click and preference changes through the abstract hooks.
 */
package com.zalleria.alo.ui;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.zalleria.alo.glide.Photo;
import com.zalleria.alo.glide.RoundCropTransformation;
import com.zalleria.alo.model.MultiProfileModel;
import com.zalleria.alo.ui.controller.MultiProfileController;
import com.zalleria.alo.ui.view.RecyclerViewOnItemClickListener;
import com.zalleria.alo.util.AloApplicationPrefs;
import com.zalleria.alo.util.AppLog;
import com.zalleria.alo.util.Prefs;

import java.util.List;
import java.util.Random;

public abstract class MultiProfileFragment extends Fragment
        implements MultiProfileModel.Observer,
                MultiProfileController.MultiProfileListener,
                RecyclerViewOnItemClickListener.OnItemClickListener,
                Prefs.OnPreferenceChangeListener {
    private static final String TAG = MultiProfileFragment.class.getCanonicalName();

    // Fragment 기본 arguments key
    private static final String ARGS_USER_ID = "args_uid";
    /**
     * Both keys serve the arguments bundle and the saved instance state, so onCreate reads either
     * source with the same names.
     */
    private static final String ARGS_MY_PROFILE_FLAG = "args_profile_mode";


    /**
     * Prefix for the fallback background name; getRandomImageResourceId appends a digit from 1 to
     * 4.
     */
    private static final String DEFAULT_BACKGROUND = "@drawable/default_bg0";


    // profile 목록 data controller
    private MultiProfileController mMultiController;
    // profile slot controller
    private MultiProfileModel mMultiModel;
    // profile 목록용 adapter
    private MultiProfileRecyclerAdapter mRecyclerAdapter;
    // Normal Glide Request For using profile
    private DrawableRequestBuilder<Photo> mPhotoRequestManager;
    // 주로 사용하고 있는 화면 비율 request
    private DrawableRequestBuilder<Photo> mProfileRequestManager;
    // thumb 비율 Request
    private DrawableRequestBuilder<Photo> mThumbRequestManager;
    // 배경 사진용 request
    private DrawableRequestBuilder<Photo> mBackgroundRequestManager;

    // List Data
    private List<Integer> mRemnants;

    // Parameter
    private String mUId;
    /**
     * Passed to MultiProfileModel and exposed to subclasses; onCreate overwrites it from saved
     * state or arguments, where a missing key reads as false.
     */
    private boolean isMyProfile = false;


    // In order to support creating instances of your fragment with arguments, the following are required:

    // 1. Your Fragment MUST provide an empty constructor.
    // 2. Your Fragment MAY provide a static “creator method” for creating instances of your class with appropriate arguments.
    // 3. A Fragment’s arguments can be set by calling setArguments(Bundle) on the fragment instance.
    // 4. A fragment’s arguments can be accessed by calling getArguments() from the fragment instance.

    protected static void setArguments(MultiProfileFragment fragment, String uid, boolean profileMode) {
        // A fresh bundle is created, so arguments the fragment already had are replaced, not
        // merged.
        Bundle args = new Bundle();
        args.putString(ARGS_USER_ID, uid);
        args.putBoolean(ARGS_MY_PROFILE_FLAG, profileMode);
        fragment.setArguments(args);
    }

    /**
     * Writes the same two keys into a bundle the caller owns and does not attach it to the
     * fragment, so the caller must pass it to setArguments for onCreate to see these keys.
     */
    protected static void setArguments(Bundle bundle, MultiProfileFragment fragment, String uid, boolean profileMode) {
        bundle.putString(ARGS_USER_ID, uid);
        bundle.putBoolean(ARGS_MY_PROFILE_FLAG, profileMode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle bundle = getArguments();
        // The arguments check runs before saved state is consulted, so even a restored fragment
        // needs arguments; without them creation aborts with IllegalArgumentException.
        if (bundle == null)
            throw new IllegalArgumentException("MultiProfileFragment's arguments(uid) must be set before running.");

        // set request
        mPhotoRequestManager = Glide.with(this)
                .from(Photo.class)
                .transform(new RoundCropTransformation(getContext()))
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate();

        // The thumb and profile builders start as copies of the round-crop builder and share its
        // transform, cache bypass and disabled animation; the base builder itself goes to the
        // controller and the adapter.
        mThumbRequestManager = mPhotoRequestManager.clone();
        mProfileRequestManager = mPhotoRequestManager.clone();

        // Backgrounds use a separate builder without the round crop that fades in over 150 ms and
        // also bypasses both caches.
        mBackgroundRequestManager = Glide.with(this)
                .from(Photo.class)
                .crossFade(150)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE);

        // Saved state wins over arguments, so a recreated fragment uses the values written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            mUId = savedInstanceState.getString(ARGS_USER_ID);
            isMyProfile = savedInstanceState.getBoolean(ARGS_MY_PROFILE_FLAG);
        }
        else {
            mUId = bundle.getString(ARGS_USER_ID);
            isMyProfile = bundle.getBoolean(ARGS_MY_PROFILE_FLAG);
        }
        // init Data
        mMultiController = new MultiProfileController(mUId, mPhotoRequestManager, this);
        // The fragment is handed to the model as its observer, and the model's update call then
        // refreshes the adapter.
        mMultiModel = new MultiProfileModel(isMyProfile, this);
        // The adapter shares the controller's base request builder and must exist before
        // loadMultiProfile runs below, because update writes into it.
        mRecyclerAdapter = new MultiProfileRecyclerAdapter(mUId, mPhotoRequestManager);

        // add preference listener
        AloApplicationPrefs.getPrefs().registerOnPreferenceChangeListener(this);

        // load multi Profile
        loadMultiProfile();
    }

    /**
     * Removes the listener added in onCreate, so preference changes stop reaching
     * onAloPreferenceChanged once the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // remove preference listener
        AloApplicationPrefs.getPrefs().unregisterOnPreferenceChangeListener(this);
    }

    /**
     * Stores the uid and the flag under the argument keys, which onCreate checks first on
     * recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARGS_USER_ID, mUId);
        outState.putBoolean(ARGS_MY_PROFILE_FLAG, isMyProfile);
    }

    // MultiProfileController Listener

    @Override
    public void LoadFinished(List<Pair<Integer, GlideDrawable>> profileData, List<Integer> remnants) {
        // Model을 통해 Data를 다시 재조합 함.
        mMultiModel.setModel(profileData, remnants);
    }

    // Model Observer
    @Override
    public void update(MultiProfileModel data) {
        // Called by the model: keeps its remnants for subclasses through getRemnants and passes
        // its current slot and pair list to the adapter.
        AppLog.i("[ALO]", "MultiProfileFragment update Notification!");

        final List<Pair<Integer, GlideDrawable>> multiProfiles = data.getMultiProfileData();
        // 신규 Profile 추가 가능 항목
        mRemnants = data.getRemnants();
        // Update Profile
        setMultiProfile(data.getSlot(), multiProfiles);
    }


    // RecyclerView Item Click Listener
    @Override
    public void onItemClick(View view, int position) {
        // The pair at this position decides the action: slot -1 is the add-new entry and any other
        // slot is an existing profile. For example, in [(0,a),(3,b),(-1,null)] a click at position
        // 2 calls onMultiProfileAddItemClick.
        Pair<Integer, GlideDrawable> pair = mRecyclerAdapter.getItem(position);
        if (pair != null) {
            int slot = pair.first;
            if (slot != -1) {
                onMultiProfileItemClick(slot);
            }
            else {
                onMultiProfileAddItemClick();
            }
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {
        Pair<Integer, GlideDrawable> pair = mRecyclerAdapter.getItem(position);
        if (pair != null) {
            int slot = pair.first;
            // Long presses on the add-new entry are ignored; only real slots reach the subclass.
            if (slot != -1) {
                onMultiProfileItemLongClick(slot);
            }
        }
    }

    @Override
    public void onPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Every change is forwarded unfiltered, and subclasses decide which keys matter.
        onAloPreferenceChanged(sharedPreferences, key);
    }


    protected String getUId() { return mUId; }
    protected boolean isMyProfile() { return  isMyProfile; }
    protected MultiProfileRecyclerAdapter getRecyclerAdapter() { return mRecyclerAdapter; }
    /**
     * Null until the model's first update arrives.
     */
    protected List<Integer> getRemnants()  { return mRemnants; }


    /**
     * Subclass hooks; click hooks receive the slot number, not the adapter position.
     */
    protected abstract void onMultiProfileItemClick(int slot);
    protected abstract boolean onMultiProfileItemLongClick(int slot);
    protected abstract void onMultiProfileAddItemClick();
    protected abstract void onAloPreferenceChanged(SharedPreferences sharedPreferences, String key);

    /**
     * Asks the controller for the slot list; the result comes back through LoadFinished, so
     * calling this again reloads the list.
     */
    protected void loadMultiProfile() {
        mMultiController.getMultiProfileInfo();
    }

    private void setMultiProfile(int slot, List<Pair<Integer, GlideDrawable>> multiList) {
        // The slot is set before updateData because updateData calls notifyDataSetChanged, and
        // rebinding reads the current slot to place the check mark.
        mRecyclerAdapter.setCurrentSlot(slot);
        // Recycler View Setting
        mRecyclerAdapter.updateData(multiList);
    }

    // fragment
    protected void setProfileImage(String uid, ImageView target) {

        // Builds the main and thumbnail image paths for the user's top-level profile from the uid
        // alone.
        final String path = String.format("https://images.example/profile/%s/%s", uid, "main.jpg");
        final String thumbPath = String.format("https://images.example/profile/%s/%s", uid, "main_thumb.jpg");

        // Logs the problem and leaves the view untouched when either path is empty.
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(thumbPath)) {
            AppLog.e("[ALO]", "Trying to load profile image, but the image(thumb,profile) path is null.");
            return;
        }

        // 원본 image 를 load 하는 동안 thumb image 를 먼저 보여줌.
        mProfileRequestManager
                .load(new Photo(path))
                .thumbnail(mThumbRequestManager.load(new Photo(thumbPath)))
                .into(new GlideDrawableImageViewTarget(target));
    }

    // view pager
    protected void setProfileImage(String uid, int slot, ImageView target) {

        // Like the uid-only variant, but the slot number sits between the uid and the file name:
        // uid u1 and slot 2 give .../u1/2/main.jpg.
        final String path = String.format("https://images.example/profile/%s/%s/%s", uid, slot, "main.jpg");
        final String thumbPath = String.format("https://images.example/profile/%s/%s/%s", uid, slot, "main_thumb.jpg");

        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(thumbPath)) {
            AppLog.e("[ALO]", "Trying to load profile image, but the image(thumb,profile) path is null.");
            return;
        }

        // The thumbnail request shows the small image first, and the full image replaces it when
        // loaded; both are rounded by the shared transform.
        mProfileRequestManager
                .load(new Photo(path))
                .thumbnail(mThumbRequestManager.load(new Photo(thumbPath)))
                .into(new GlideDrawableImageViewTarget(target));
    }

    // load background fragment version
    protected void setProfileBgImage(String uid, ImageView target) {

        // Background path for the user's top-level profile.
        final String bgPath = String.format("https://images.example/profile/%s/%s", uid, "back.jpg");

        if (TextUtils.isEmpty(bgPath)) {
            AppLog.e("[ALO]", "Trying to load profile background image, but the image path is null.");
            return;
        }

        // If the background fails to load, Glide shows a randomly picked default resource as the
        // error image.
        mBackgroundRequestManager
                .load(new Photo(bgPath))
                .error(getRandomImageResourceId())
                .into(new GlideDrawableImageViewTarget(target));
    }

    // load background view Pager version
    protected void setProfileBgImage(String uid, int slot, ImageView target) {

        // Slot-specific background, with the slot between the uid and the file name.
        final String bgPath = String.format("https://images.example/profile/%s/%s/%s", uid, slot, "back.jpg");

        if (TextUtils.isEmpty(bgPath)) {
            AppLog.e("[ALO]", "Trying to load profile background image, but the image path is null.");
            return;
        }

        mBackgroundRequestManager
                .load(new Photo(bgPath))
                .error(getRandomImageResourceId())
                .into(new GlideDrawableImageViewTarget(target));
    }

    /**
     * Picks one of four default background names and resolves it to a resource id.
     */
    private int getRandomImageResourceId() {

        // nextInt(4) gives 0 to 3, so the suffix is 1 to 4; a draw of 2 yields DEFAULT_BACKGROUND
        // followed by 3.
        String resName = DEFAULT_BACKGROUND + (new Random().nextInt(4) + 1);

        Resources res = getResources();
        String uri = resName;

        // Resolves the name against the app package with "id" as the default type, and returns 0
        // when no resource matches.
        int imageResource = res.getIdentifier(uri, "id", getContext().getPackageName());

        return imageResource;
    }
}
