/*
 * Lets the user enter a direct-call code, either by typing into an auto-scaling edit field with
 * the soft keyboard or through a child dialpad fragment, and starts a video chat with that code. A
 * keyboard-visibility callback and the field's focus listener hide the dialpad when the keyboard
 * appears and show it when the keyboard goes away, and mIsDialpadShown records which of the two
 * was last requested. Text flows both ways: dialpad queries are written into the field, and every
 * edit of the field is forwarded to the dialpad through onUrlTextChanged. A header shows the
 * user's stored name, code and profile photo from app preferences, or a prompt when no code is
 * stored, and can copy the code as a link.
 */
package com.zalleria.alo.urlcall;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.txusballesteros.AutoscaleEditText;
import com.zalleria.alo.R;
import com.zalleria.alo.apps.AloActivity;
import com.zalleria.alo.apps.UiIntents;
import com.zalleria.alo.glide.Photo;
import com.zalleria.alo.glide.RoundCropTransformation;
import com.zalleria.alo.model.TargetChatCaller;
import com.zalleria.alo.ui.SoftInputManager;
import com.zalleria.alo.ui.event.RxEventFactory;
import com.zalleria.alo.ui.event.UrlCallClickEvent;
import com.zalleria.alo.util.AloApplicationPrefs;

import java.util.regex.Pattern;

import xyz.brimevia.keyboardstatecallback.KeyboardStateCallback;
import xyz.brimevia.keyboardstatecallback.KeyboardStateEvent;

public class UrlCallFragment extends Fragment implements SoftInputManager.InputSink, View.OnFocusChangeListener,  TextWatcher, View.OnClickListener,  DialpadFragment.OnDialpadListener{
    private static final String TAG = UrlCallFragment.class.getCanonicalName();
    /**
     * Holds the same value as the literal tag used when the dialpad is added in
     * showDialpadFragment.
     */
    public static final String TAG_DIALPAD_FRAGMENT = "dialpad";
    /**
     * Guards showDialpadFragment and hideDialpadFragment so repeated calls do nothing; it changes
     * before the transaction commits, so it reflects the requested state rather than what is on
     * screen yet.
     */
    private boolean mIsDialpadShown = false;

    /**
     * Drives this fragment's call button: scaled out or hidden while the dialpad is shown, since
     * the dialpad reports its own call button through onCallButtonClick, and scaled back in when
     * the dialpad is hidden.
     */
    private FloatingActionButtonController mFloatingActionButtonController;

    private SoftInputManager mSoftInputManager;
    private Animation mSlideIn;
    private Animation mSlideOut;

    private DialpadFragment mDialpadFragment;

    /**
     * These header views are bound in onCreateView, and setHasUrlCode or setDontHasUrlCode decides
     * which of them are visible.
     */
    private @Nullable
    View mFormNext;
    private @Nullable View mCopyLink;

    private @Nullable View mUserInfoContainer;
    private @Nullable ImageView mProfileImageView;
    private @Nullable TextView mUserId;
    private @Nullable TextView mMyUrlCode;
    private @Nullable View mUserInfoMessage;
    /**
     * Built once in onCreate with a round crop, and with both memory and disk caching turned off,
     * so each setProfileImage call fetches the photo again.
     */
    private DrawableRequestBuilder<Photo> mPhotoRequestManager;

    private AutoscaleEditText mDigitEdit;

    public static UrlCallFragment newInstance() {
        UrlCallFragment fragment = new UrlCallFragment();
        return fragment;
    }

    public UrlCallFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AloActivity activity = (AloActivity)getContext();
        // The host must be an AloActivity, otherwise this cast throws; the activity fills three of
        // the manager's collaborator roles.
        mSoftInputManager = new SoftInputManager(activity, activity, this, activity, savedInstanceState);

        mSlideIn = AnimationUtils.loadAnimation(getContext(), R.anim.dialpad_slide_in_bottom);
        mSlideOut = AnimationUtils.loadAnimation(getContext(), R.anim.dialpad_slide_out_bottom);

        mSlideIn.setInterpolator(AnimUtils.EASE_IN);
        mSlideOut.setInterpolator(AnimUtils.EASE_OUT);

        mPhotoRequestManager = Glide.with(this)
                .from(Photo.class)
                .transform(new RoundCropTransformation(getContext()))
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_urlcall, container, false);

        mDigitEdit = rootView.findViewById(R.id.directcallkey);
        mDigitEdit.setOnFocusChangeListener(this);

        rootView.findViewById(R.id.container).setOnClickListener(this);

        rootView.findViewById(R.id.keyboard_show_button).setOnClickListener(this);

        rootView.findViewById(R.id.url_call_close_button).setOnClickListener(this);

        View floatingActionButtonContainer = rootView.findViewById(R.id.floating_action_button_container);
        ImageButton floatingActionButton = (ImageButton) rootView.findViewById(R.id.floating_action_button);
        floatingActionButton.setOnClickListener(this);
        mFloatingActionButtonController = new FloatingActionButtonController(getActivity(),
                floatingActionButtonContainer, floatingActionButton);

        mUserInfoContainer = rootView.findViewById(R.id.user_info_container);
        mProfileImageView = (ImageView) rootView.findViewById(R.id.image);
        mUserId = (TextView) rootView.findViewById(R.id.user_id);
        mMyUrlCode = (TextView) rootView.findViewById(R.id.url_call_code);
        mFormNext = rootView.findViewById(R.id.image_form_next);
        mCopyLink = rootView.findViewById(R.id.image_copy);
        rootView.findViewById(R.id.image_copy).setOnClickListener(this);
        mUserInfoMessage = rootView.findViewById(R.id.title_generate);

        // Registering the watcher on the next UI-thread message keeps afterTextChanged, which uses
        // mDialpadFragment without a null check, from firing during the remaining synchronous
        // setup; the dialpad is only created in onActivityCreated.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                mDigitEdit.addTextChangedListener(UrlCallFragment.this);
            }
        });


        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The header mode depends only on whether a non-empty code is stored in preferences.
        if (hasUrlCode()){
            setHasUrlCode();
        } else {
            setDontHasUrlCode();
        }

        setProfileImage();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The first call creates and adds the dialpad, without animation.
        showDialpadFragment(false);

        KeyboardStateEvent.setEventListener(getActivity(), new KeyboardStateCallback() {

            @Override
            public void onKeyboardStateChanged(boolean isVisible) {
                //if called when context is null, return to prevent crash
                if(getContext() == null)
                    return;
                // If the keyboard opens while the dialpad is up, the dialpad is hidden at once; if
                // the keyboard closes while it is down, it slides back in.
                if (isVisible){
                    if (mIsDialpadShown){
                        hideDialpadFragment(false, false);
                    }
                } else {
                    if (!mIsDialpadShown) {
                        showDialpadFragment(true);
                    }
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the registration posted in onCreateView.
        mDigitEdit.removeTextChangedListener(this);

    }

    /**
     * SoftInputManager.InputSink
     */
    @Override
    public View getSinkEditText() {
        return mDigitEdit;
    }

    /**
     * EditText.TextWatcher
     */
    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }
    /**
     * Text containing the base URL string is stripped and set again; setText re-enters this method
     * with the stripped text, which is then forwarded, and the return stops the unstripped text
     * from also reaching the dialpad. For example, pasting the base URL followed by "abc" leaves
     * "abc" in the field and sends "abc" to the dialpad.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        if (editable.toString().contains(getString(R.string.profile_urlcall_baseurl))){
            mDigitEdit.setText(editable.toString().replace(getString(R.string.profile_urlcall_baseurl), ""));
            return;
        }
        mDialpadFragment.onUrlTextChanged(editable.toString());
        // setText resets the cursor, so it is moved back to the end.
        mDigitEdit.setSelection(mDigitEdit.length());
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            hideDialpadFragment(false, false);
        }
    }
    @Override
    public void onClick(View view) {
        // A click on user_info_container only arrives when no code is stored, because
        // setDontHasUrlCode is the only place that registers this listener on it.
        switch (view.getId()){
            case R.id.keyboard_show_button:
                // Passing false hides the soft keyboard, and the keyboard-state callback then
                // brings the dialpad back.
                showHideSoftInput(false);
                break;
            case R.id.floating_action_button:
                callButtonEvent();
                break;
            case R.id.image_copy:
                copyToClipboard();
                break;
            case R.id.url_call_close_button:
                closeButtonEvent();
                break;
            case R.id.user_info_container:
                onUrlCallCodeClick();
                break;
        }
    }


    /**
     * DialpadFragment.OnDialpadListener
     */
    @Override
    public void onDialpadQueryChanged(String query) {
        Log.i("dialpad", "onDialpadQueryChanged : " + query);

        // Setting the text re-enters afterTextChanged, which hands the same query back to the
        // dialpad through onUrlTextChanged.
        mDigitEdit.setText(query);
        try{
            if (mDialpadFragment != null && mDialpadFragment.isVisible()){
                // Called with an empty string only while the dialpad is attached and visible; any
                // exception it throws is caught and dropped.
                mDialpadFragment.process_quote_emergency_unquote("");
            }
        } catch (Exception e){

        }
    }
    @Override
    public void hideDialpad() {
        hideDialpadFragment(false, false);
    }

    @Override
    public void onDialpadHiddenChanged(boolean animate) {
        // With animate false, the dialpad's entry is finished through onDialpadShown; otherwise
        // the field takes focus and the keyboard is shown.
        if (!animate){
            onDialpadShown();
        } else {
            mDigitEdit.requestFocus();
            showHideSoftInput(true);
        }
    }
    @Override
    public void onCallButtonClick() {
        callButtonEvent();
    }

    /**
     * Methods
     */
    private void showDialpadFragment(boolean animate) {
        if (mIsDialpadShown) {
            return;
        } else {
            mIsDialpadShown = true;
        }

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // On the first call the dialpad is added to the container; after that it is only shown
        // again, so one instance is reused.
        if (mDialpadFragment == null) {
            mDialpadFragment = DialpadFragment.newInstance(this);
            transaction.add(R.id.dialtacts_container, mDialpadFragment, "dialpad");
        } else {
            transaction.show(mDialpadFragment);
        }


        // Set before the commit so that onDialpadShown can later read the same flag through
        // getAnimate.
        mDialpadFragment.setAnimate(animate);
        transaction.commit();

        if (animate) {
            mFloatingActionButtonController.scaleOut();
        } else {
            mFloatingActionButtonController.setVisible(false);
        }
    }

    private void closeButtonEvent(){
        // The keyboard is hidden first, then this fragment's back stack entry is popped
        // synchronously.
        if (mSoftInputManager.getImeInput().isShowing()) {
            showHideSoftInput( false);
        }
        getFragmentManager().popBackStackImmediate();
    }

    private void callButtonEvent(){
        // With an empty field the first press only fills in the last code saved under
        // "url_latest_code", and a second press places the call; if nothing was saved, the field
        // stays empty.
        if (!TextUtils.isEmpty(mDigitEdit.getEditableText().toString())){
            onCallButtonEvent();
        } else {
            String last = AloApplicationPrefs.getPrefs().getString("url_latest_code", "");
            mDigitEdit.setText(last);
        }
    }

    public void hideDialpadFragment(boolean animate, boolean clearInputText) {
        // Clearing the dialpad input happens even when it is already hidden, because that check
        // comes after the clear.
        if (mDialpadFragment == null || mDialpadFragment.getView() == null) {
            return;
        }
        if (clearInputText) {
            mDialpadFragment.clearDialpad();
        }
        if (!mIsDialpadShown) {
            return;
        } else {
            mIsDialpadShown = false;
        }
        mDialpadFragment.setAnimate(animate);

        mFloatingActionButtonController.align(0,
                animate);


        // With animation only the slide-out is started here; the hide transaction and the button
        // scale-in run only on the non-animated path.
        if (animate) {
            mDialpadFragment.getView().startAnimation(mSlideOut);
        } else {
            commitDialpadFragmentHide();
        }
    }
    private void commitDialpadFragmentHide() {
        // The isHidden check avoids committing a redundant hide, while the call button is scaled
        // in either way.
        if (mDialpadFragment != null && !mDialpadFragment.isHidden()) {
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.hide(mDialpadFragment);
            transaction.commit();
        }
        mFloatingActionButtonController.scaleIn(0);
    }


    public void onDialpadShown() {
        // Reads the flag stored by showDialpadFragment: slide the dialpad view in, or set its Y
        // fraction to 0 directly.
        if (mDialpadFragment.getAnimate()) {
            mDialpadFragment.getView().startAnimation(mSlideIn);
        } else {
            mDialpadFragment.setYFraction(0);
        }
    }
    void showHideSoftInput(boolean show){
        // The keyboard change is always animated, whichever direction is requested.
        mSoftInputManager.showHideImeKeyboard(show, true /* animate */);
    }

    private void setProfileImage() {
        String uid = AloApplicationPrefs.getPrefs().getString("user_info_uid", "");
        String path = "profile/%s/%s";
        String REQUEST_HOST_URL = "https://storage.photos.example/public.user.photos";
        // For a stored uid "u1" the path part becomes "profile/u1/main_thumb.jpg"; with no stored
        // uid the segment is empty.
        String url = String.format(REQUEST_HOST_URL + "/" + path, uid, "main_thumb.jpg");
        mPhotoRequestManager.load(new Photo(url)).into(mProfileImageView);
    }

    private boolean hasUrlCode() {
        String urlcall = AloApplicationPrefs.getPrefs().getString("user_info_url_call_number", "");
        return !TextUtils.isEmpty(urlcall);
    }

    private void setDontHasUrlCode() {
        // Only in this state does the header become clickable, leading to onUrlCallCodeClick.
        mUserInfoContainer.setOnClickListener(this);
        mUserInfoMessage.setVisibility(View.VISIBLE);
        mFormNext.setVisibility(View.VISIBLE);
        mUserId.setVisibility(View.GONE);
        mMyUrlCode.setVisibility(View.GONE);
        mCopyLink.setVisibility(View.GONE);
    }

    private void setHasUrlCode() {
        mUserId.setText(AloApplicationPrefs.getPrefs().getString("user_info_name_display", ""));
        mMyUrlCode.setText(AloApplicationPrefs.getPrefs().getString("user_info_url_call_number", ""));
        mUserInfoMessage.setVisibility(View.GONE);
        mFormNext.setVisibility(View.GONE);
        mUserId.setVisibility(View.VISIBLE);
        mMyUrlCode.setVisibility(View.VISIBLE);
        mCopyLink.setVisibility(View.VISIBLE);
    }

    /**
     * Matches a whole string of one or more non-whitespace characters: "abc" passes, while "" and
     * "a b" fail. The pattern is compiled on every call, and a null code makes matcher throw.
     */
    public static boolean isValidDirectCallPattern(String code) {
        Pattern pattern = Pattern.compile("^[\\S]+$");
        return pattern.matcher(code).matches();
    }

    public void onUrlCallCodeClick() {
        // The fragment is removed by a transaction rather than popped, and the event is posted
        // right after the commit is scheduled.
        getFragmentManager().beginTransaction().remove(this).commit();
        RxEventFactory.get().post(new UrlCallClickEvent());
    }

    /**
     * Builds a link from the stored code and compares it with the first item of the current clip.
     * A match only shows the "already copied" toast, a difference replaces the clip and shows the
     * "copied" toast, and when there is no clip at all the link is set without a toast. Any
     * exception, such as an empty clip, is printed and ignored.
     */
    private void copyToClipboard() {
        String urlCall = AloApplicationPrefs.getPrefs().getString("user_info_url_call_number", "");
        String text = String.format("https://www.videocall.example/%s", urlCall);
        try {
            ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null) {
                ClipData clip = cm.getPrimaryClip();
                if (clip != null) {
                    CharSequence current = clip.getItemAt(0).getText();
                    if (current != null && current.toString().equals(text)) {
                        Toast.makeText(getContext(), getString(R.string.directcode_copy_already), Toast.LENGTH_LONG).show();
                    } else {
                        ClipData data = ClipData.newPlainText("text", text);
                        cm.setPrimaryClip(data);
                        Toast.makeText(getContext(), getString(R.string.directcode_copy_copied), Toast.LENGTH_LONG).show();
                    }
                } else {
                    ClipData newClip = ClipData.newPlainText("text", text);
                    cm.setPrimaryClip(newClip);
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onCallButtonEvent(){
        // The keyboard is closed before the code is sent, as type "direct", to the video chat
        // activity.
        showHideSoftInput(false);
        Intent intent = TargetChatCaller.create().urlCode(mDigitEdit.getEditableText().toString()).type("direct").getData();
        UiIntents.get().startVideoChatActivity(getActivity(), intent);
    }
}
