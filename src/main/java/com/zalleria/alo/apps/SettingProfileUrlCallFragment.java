/*
 * Shows the user's call code on a settings screen and lets the user edit, regenerate, copy or
 * share it. The code is held in mUrlCallCode and in app prefs under "user_info_url_call_number". A
 * digit code is shown as a six-digit head split with dashes plus a four-character suffix, and edit
 * mode exposes only that suffix in an EditText. Change and reset requests go through REST commands
 * whose results arrive on the main thread. On success they update the field and the prefs, redraw
 * through refreshEvent and show an alert that a three-second timer clears. The TextWatcher decides
 * when confirm is enabled, and focus changes show or hide the soft keyboard through
 * SoftInputManager.
 */
package com.zalleria.alo.apps;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.google.gson.JsonObject;
import com.zalleria.alo.R;
import com.zalleria.alo.network.UrlCallChangeApiCommand;
import com.zalleria.alo.network.UrlCallResetApiCommand;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.ui.RestApiBasedFragment;
import com.zalleria.alo.ui.SoftInputManager;
import com.zalleria.alo.ui.event.ActionBarTitleEvent;
import com.zalleria.alo.ui.event.RxEventFactory;
import com.zalleria.alo.util.AloApplicationPrefs;
import com.zalleria.alo.util.AppLog;
import com.zalleria.alo.util.ImeUtil;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Acts as its own click, text, key and focus listener, and as the SoftInputManager host and sink,
 * so every listener callback reads and writes the same view fields.
 */
public class SettingProfileUrlCallFragment extends RestApiBasedFragment implements
        View.OnClickListener,
        TextWatcher,
        View.OnKeyListener,
        View.OnFocusChangeListener,
        SoftInputManager.InputHost,
        SoftInputManager.InputSink {

    /**
     * Result types passed to setAlert: the negative values pick red error texts and the positive
     * ones pick success texts.
     */
    private static final int ERROR_COMMON = -1;
    private static final int ERROR_CREATE_FAIL = -2;
    private static final int SUCCESS_CREATE = 1;
    private static final int SUCCESS_CHANGE = 2;

    /**
     * Request code attached to the dialog shown before a new code is requested.
     */
    private static final int POPUP_REQUEST_CODE_NEW_URL_CALL = 101;

    /**
     * Length of the editable suffix of a code; the suffix starts at index 6, so a full digit code
     * is 10 characters.
     */
    private static final int MAX_LENGTH = 4;

    // resources
    private AppCompatImageView mLoader;

    /**
     * View references, all bound in onCreateView; every other method assumes they are non-null.
     */
    private TextView mUrlCallTextView;
    private TextView mMakeTextView;
    private EditText mUrlCallEditText;
    private TextView mAlertTextView;
    private TextView mEditButton;
    private TextView mResetButton;
    private TextView mConfirmButton;
    private TextView mCancelButton;
    private TextView mMakeButton;
    private TextView mCopyButton;
    private TextView mShareButton;

    private SoftInputManager mInputManager;

    /**
     * Current saved code. It starts from prefs and is replaced only by a successful change or
     * reset response, and Cancel uses it to restore the display.
     */
    private String mUrlCallCode;


    public SettingProfileUrlCallFragment() {
        // required
    }

    public static SettingProfileUrlCallFragment newInstance() {
        return new SettingProfileUrlCallFragment();
    }

    /*========================================================================**
     * Public events
     **========================================================================*/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result =
                inflater.inflate(R.layout.fragment_setting_profile_urlcall, container, false);
        // The root view also gets the focus listener, so focus landing on it hides the keyboard as
        // well.
        result.setOnFocusChangeListener(this);

        mLoader = result.findViewById(R.id.loader);
        // Hides the loader at start; this has an effect only when its drawable is Animatable.
        waitFormView(false);

        mUrlCallTextView = result.findViewById(R.id.url_call_code);
        mMakeTextView = result.findViewById(R.id.make_url_call_code);

        mUrlCallEditText = result.findViewById(R.id.url_call_code_edit_text);
        mUrlCallEditText.addTextChangedListener(this);
        mUrlCallEditText.setOnKeyListener(this);
        mUrlCallEditText.setOnFocusChangeListener(this);

        mAlertTextView = result.findViewById(R.id.url_call_alert);

        mEditButton = result.findViewById(R.id.url_call_code_edit);
        mEditButton.setOnClickListener(this);

        mResetButton = result.findViewById(R.id.url_call_code_reset);
        mResetButton.setOnClickListener(this);

        mConfirmButton = result.findViewById(R.id.url_call_code_confirm);
        mConfirmButton.setOnClickListener(this);

        mCancelButton = result.findViewById(R.id.url_call_code_cancel);
        mCancelButton.setOnClickListener(this);

        mMakeButton = result.findViewById(R.id.empty_url_call_code);
        mMakeButton.setOnClickListener(this);

        mCopyButton = result.findViewById(R.id.url_call_link_copy);
        mCopyButton.setOnClickListener(this);

        mShareButton = result.findViewById(R.id.url_call_share);
        mShareButton.setOnClickListener(this);

        // The host context must implement ImeUtil.ImeStateHost, or this cast throws
        // ClassCastException.
        ImeUtil.ImeStateHost imeHost = (ImeUtil.ImeStateHost)getContext();
        mInputManager = new SoftInputManager(getContext(), this, this, imeHost, null);

        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AloApplicationPrefs prefs = AloApplicationPrefs.getPrefs();

        mUrlCallCode = prefs.getString("user_info_url_call_number", "");
        // Resets every code view to hidden and empty before setUiUrlCallCode shows the parts that
        // fit the stored value.
        clearUrlCallCode();
        setUiUrlCallCode(mUrlCallCode);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted on every resume, so the action bar gets this screen's title back when the user
        // returns to it.
        RxEventFactory.get().post(new ActionBarTitleEvent(getString(R.string.directcall_head)));
    }

    /*========================================================================**
     * On UI event
     **========================================================================*/
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.url_call_code_edit:
                // Fills the head text and suffix field from the saved code before switching
                // buttons. The focus request then reaches onFocusChange, which opens the keyboard.
                setEditUrlCallCode(mUrlCallCode);
                setEditMode(true);
                mUrlCallEditText.requestFocus();
                break;
            case R.id.url_call_code_reset:
                resetUrlCallCode();
                break;
            case R.id.url_call_code_confirm:
                confirmEvent();
                // Requests focus on the code text to move it off the edit field, so onFocusChange
                // can hide the keyboard.
                mUrlCallTextView.requestFocus();
                break;
            case R.id.url_call_code_cancel:
                // Cancel discards the typed suffix by redrawing from the saved code.
                refreshEvent(mUrlCallCode);
                mUrlCallTextView.requestFocus();
                break;
            case R.id.empty_url_call_code:
                // The dialog only shows the star balance; the reset request below is sent right
                // away, without waiting for a button in the dialog.
                alertNewUrlCallCode();
                resetUrlCallCode();
                break;
            case R.id.url_call_link_copy:
                copyToClipboard();
                break;
            case R.id.url_call_share:
                sendShareIntent();
                break;
        }
    }

    /*========================================================================**
     * TextWatcher
     **========================================================================*/
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // A new edit that is not exactly four characters long disables confirm early;
        // afterTextChanged makes the final decision.
        if(count != MAX_LENGTH) {
            mConfirmButton.setEnabled(false);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if(count != MAX_LENGTH) {
            mConfirmButton.setEnabled(false);
        }
        // Keeps the cursor at the end of the field after each change.
        mUrlCallEditText.setSelection(mUrlCallEditText.length());
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Confirm is enabled only for a four-character suffix that differs from the saved one. For
        // example, with saved code 1234567890, typing 7890 keeps it disabled and typing 7891
        // enables it. Any other length turns the text red.
        if(s.length() == MAX_LENGTH) {
            mUrlCallEditText.setTextColor(getResources().getColor(R.color.friendcolor));
            mUrlCallEditText.invalidate();
            if(s.toString().equals(getUrlCallLastNumber(mUrlCallCode))) {
                mConfirmButton.setEnabled(false);
            } else {
                mConfirmButton.setEnabled(true);
            }
        } else {
            mUrlCallEditText.setTextColor(getResources().getColor(R.color.Red));
            mUrlCallEditText.invalidate();
            mConfirmButton.setEnabled(false);
        }

    }

    /*========================================================================**
     * OnKeyListener, OnFocusChangeListener
     **========================================================================*/
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Enter enables nothing on its own: it acts only on key-up and only while confirm is
        // already enabled, so it follows the same rule as the button.
        if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP
                && mConfirmButton.isEnabled()) {
            mConfirmButton.performClick();
        }

        // Returns false so the key event still goes on to the EditText's own handling.
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if(hasFocus) {
            mInputManager.showHideImeKeyboard(true, false);
        } else {
            mInputManager.showHideImeKeyboard(false, false);
        }
    }

    /*========================================================================**
     * SoftInputManager InputHost, InputSink
     **========================================================================*/

    @Override
    public void onStartNonSoftImeInput() {

    }

    @Override
    public void dismissActionMode() {

    }

    @Override
    public void invalidateActionBar() {

    }

    /**
     * Get sink edit text.
     *
     * @return sink EditText
     */
    @Override
    public View getSinkEditText() {
        return mUrlCallEditText;
    }

    /*========================================================================**
     * Private implementations
     **========================================================================*/

    private void setEditMode(boolean editMode) {
        // In both modes the make button is hidden; only setUiUrlCallCode and setEditUrlCallCode
        // show it, when there is no code.
        final int enabled = View.VISIBLE;
        final int disabled = View.GONE;
        if (editMode) {
            mConfirmButton.setVisibility(enabled);
            mCancelButton.setVisibility(enabled);

            mEditButton.setVisibility(disabled);
            mResetButton.setVisibility(disabled);

            mMakeButton.setVisibility(disabled);
        } else {
            mConfirmButton.setVisibility(disabled);
            mCancelButton.setVisibility(disabled);

            mEditButton.setVisibility(enabled);
            mResetButton.setVisibility(enabled);

            mMakeButton.setVisibility(disabled);
        }
    }

    private void confirmEvent() {
        // Builds the full code from the stored head and the typed suffix. An unchanged result only
        // leaves edit mode; a changed one is sent to the server.
        String urlCallCode = getEditedNumber();

        if(urlCallCode.equals(mUrlCallCode)) {
            refreshEvent(mUrlCallCode);
        } else {
            changeUrlCallCode(urlCallCode);
        }
    }

    private void clearUrlCallCode() {
        mMakeTextView.setVisibility(View.GONE);
        mUrlCallTextView.setText("");
        mUrlCallTextView.setVisibility(View.GONE);
        mUrlCallEditText.setText("");
        mUrlCallEditText.setVisibility(View.GONE);
    }

    private void setUiUrlCallCode(String urlCallCode) {
        // Non-digit codes are shown as they are. Digit codes are split: 1234567890 becomes
        // 123-456-7890. A digit code shorter than 10 characters makes the substring calls throw.
        if(!TextUtils.isEmpty(urlCallCode)) {
            String code = urlCallCode;
            if(isNumber(urlCallCode)) {
                code = getUrlCallHeadNumber(code) + getUrlCallLastNumber(code);
            }

            mUrlCallTextView.setText(code);
            mUrlCallTextView.setVisibility(View.VISIBLE);

            setShareButton(true);
        } else {
            // With no code, only the make prompt and button are shown, and copy and share are
            // disabled because they would build a link with an empty code.
            mMakeTextView.setVisibility(View.VISIBLE);
            mMakeButton.setVisibility(View.VISIBLE);

            mEditButton.setVisibility(View.GONE);
            mConfirmButton.setVisibility(View.GONE);
            mCancelButton.setVisibility(View.GONE);
            mResetButton.setVisibility(View.GONE);

            setShareButton(false);
        }
    }

    private void setShareButton(boolean enable) {
        mCopyButton.setEnabled(enable);
        mShareButton.setEnabled(enable);
    }

    private void refreshEvent(String urlCallCode) {
        // Order matters: buttons go back to view mode, all code views are cleared, then the given
        // code is drawn as on first load.
        setEditMode(false);
        clearUrlCallCode();
        setUiUrlCallCode(urlCallCode);
    }

    private void setEditUrlCallCode(String urlCallCode) {
        if(!TextUtils.isEmpty(urlCallCode)) {
            // Only a digit code gets an editable suffix field. For any other code only the text is
            // set, and the edit field stays hidden.
            if(isNumber(urlCallCode)) {
                mUrlCallTextView.setText(getUrlCallHeadNumber(urlCallCode));
                mUrlCallTextView.setVisibility(View.VISIBLE);
                mUrlCallEditText.setText(getUrlCallLastNumber(urlCallCode));
                mUrlCallEditText.setVisibility(View.VISIBLE);

            } else {
                mUrlCallTextView.setText(urlCallCode);
            }
        } else {
            mMakeTextView.setVisibility(View.VISIBLE);
            mMakeButton.setVisibility(View.VISIBLE);

            mEditButton.setVisibility(View.GONE);
            mConfirmButton.setVisibility(View.GONE);
            mCancelButton.setVisibility(View.GONE);
            mResetButton.setVisibility(View.GONE);
        }
    }

    private void setAlert(boolean isVisible, int resultType) {
        // The timer starts for any visible alert, even when resultType matches no case and the
        // text stays as it was.
        if(isVisible) {
            switch (resultType) {
                case SUCCESS_CREATE:
                    mAlertTextView.setText(R.string.create_success_urlcallnum);
                    mAlertTextView.setTextColor(getResources().getColor(R.color.friend_color));
                    break;
                case SUCCESS_CHANGE:
                    mAlertTextView.setText(R.string.modify_success_urlcallnum);
                    mAlertTextView.setTextColor(getResources().getColor(R.color.friend_color));
                    break;
                case ERROR_CREATE_FAIL:
                    mAlertTextView.setText(R.string.create_fail_urlcallnum);
                    mAlertTextView.setTextColor(getResources().getColor(R.color.Red));
                    break;
                case ERROR_COMMON:
                    mAlertTextView.setText(R.string.used_urlcallnum);
                    mAlertTextView.setTextColor(getResources().getColor(R.color.Red));
                    break;
            }
            setTimerForAlert();
        }else{
            // Clearing only empties the text and starts no timer, so the timer's own call here
            // ends the cycle.
            mAlertTextView.setText("");
        }
    }

    private void setTimerForAlert() {
        Observable<Long> setAlert =
                Observable.timer(3, TimeUnit.SECONDS);

        Subscription subscription =
                getMultipleSubscription()
                        .getSubscription("setAlert");

        // Cancels a pending timer from an earlier alert so that only the latest alert gets a full
        // three seconds.
        if (subscription != null) {
            subscription.unsubscribe();
            getMultipleSubscription()
                    .remove("setAlert");
        }

        subscription = setAlert.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Long>() {
                    @Override
                    public void onCompleted() {
                        unsubscribe();
                    }

                    @Override
                    public void onError(Throwable e) {
                        unsubscribe();
                    }

                    @Override
                    public void onNext(Long aLong) {
                        // Runs on the main thread three seconds after the latest alert and clears
                        // it.
                        setAlert(false, 0);
                    }
                });

        // Stored under a fixed key so the next call can find and cancel it.
        getMultipleSubscription()
                .add("setAlert", subscription);
    }

    /**
     * Public so it can be called from outside; it does nothing when the loader drawable is not
     * Animatable.
     */
    public void waitFormView(boolean isWait) {
        Drawable loaderDrawable = mLoader.getDrawable();
        if (loaderDrawable instanceof Animatable) {
            Animatable loaderAnim = (Animatable) loaderDrawable;
            if (isWait) {
                mLoader.setVisibility(View.VISIBLE);
                loaderAnim.start();
            } else {
                loaderAnim.stop();
                mLoader.setVisibility(View.GONE);
            }
        }
    }

    private String getUrlCallHeadNumber(String number) {
        // Takes the first six characters as 3-3 with dashes: 1234567890 gives 123-456-.
        return number.substring(0, 3) + "-" + number.substring(3, 6) + "-";
    }

    private String getUrlCallLastNumber(String number) {
        // Takes characters 6 to 10: 1234567890 gives 7890.
        return number.substring(6, 6 + MAX_LENGTH);
    }

    private String getEditedNumber() {
        AloApplicationPrefs prefs = AloApplicationPrefs.getPrefs();
        // Reads the head from prefs, not from mUrlCallCode; both hold the same value after every
        // successful response. A stored value of six characters or fewer is used whole. For
        // example, stored 1234567890 with 5555 typed gives 1234565555.
        String headNum = prefs.getString("user_info_url_call_number", "");

        if(headNum.length() > 6) {
            headNum = headNum.substring(0, 6);
        }

        return headNum + mUrlCallEditText.getText().toString();
    }

    private boolean isNumber(String s) {
        // TextUtils.isDigitsOnly returns true for an empty string; callers check for empty first.
        return TextUtils.isDigitsOnly(s);
    }

    private void copyToClipboard() {
        // The link is built from the raw saved code, not the dashed display form.
        String copyMessage = String.format("https://www.callcode.example/%s", mUrlCallCode);
        try {
            final ClipboardManager clipboard =
                    (ClipboardManager)(getContext().getSystemService(Context.CLIPBOARD_SERVICE));
           if (clipboard != null) {
                ClipData currentClip = clipboard.getPrimaryClip();
                // Compares only the first item of the current clip. A matching link shows the
                // "already copied" toast and leaves the clipboard as it is.
                if (currentClip != null) {
                    ClipData.Item currentCopiedItem = currentClip.getItemAt(0);
                    if (TextUtils.equals(currentCopiedItem.getText(), copyMessage)) {
                        Toast.makeText(getContext(), getString(R.string.directcode_copy_already), Toast.LENGTH_LONG).show();
                    } else {
                        ClipData clip = ClipData.newPlainText("text", copyMessage);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(getContext(), getString(R.string.directcode_copy_copied), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // An empty clipboard gets the link without a toast.
                    ClipData clip = ClipData.newPlainText("text", copyMessage);
                    clipboard.setPrimaryClip(clip);
                }
            }
        } catch (Exception e) {
            // Any failure while reading or writing the clipboard is only printed, so the screen
            // stays as it was.
            e.printStackTrace();
        }
    }

    private void sendShareIntent() {
        String linkCode = "https://www.callcode.example/" + mUrlCallCode;
        // The localized share text takes the link as its format argument.
        String shareMessage = String.format(getString(R.string.direct_call_share), linkCode);

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getActivity().getResources().getText(R.string.direct_call_share_title));
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        shareIntent.setType("text/plain");

        // Wrapped in a chooser so the user picks the target app each time.
        getActivity().startActivity(Intent.createChooser(shareIntent, getActivity().getResources().getText(R.string.sharealo)));
    }

    private void shareFacebook() {

    }

    private void alertNewUrlCallCode() {
        String titleText = getString(R.string.popup_notice);
        // Formats the star_coin balance with Locale.US so the digits do not depend on the device
        // locale; it defaults to 0 when the key is absent.
        String goldPriceString = String.format(Locale.US, getString(R.string.popup_currentlystar), AloApplicationPrefs.getPrefs().getInt("star_coin", 0));

        titleText += " (" + goldPriceString + ")";

        SimpleDialogFragment.createBuilder(getContext(), getFragmentManager())
                .useLightTheme()
                .setIcon(R.drawable.ico_popheader_info)
                .setTitle(titleText)
                .setMessage(R.string.directcall_make_popup)
                .setCancelable(true)
                .setNegativeButtonText(R.string.popup_ok)
                .setRequestCode(POPUP_REQUEST_CODE_NEW_URL_CALL).show();
    }
    /*========================================================================**
     * API commands
     **========================================================================*/
    private void changeUrlCallCode(String code) {
        // The loader is hidden again only in onNext or onError, not in onCompleted.
        waitFormView(true);

        new UrlCallChangeApiCommand()
                .code(code)
                .accessUserToken(AloApplicationPrefs.getPrefs().getString("si_token", ""))
                .event(new RestApiCommand.ApiCallEvent<JsonObject>() {
                    @Override
                    public void onApiCall(RestApiCommand<? extends JsonObject> command, Observable<JsonObject> call) {

                        // The command's class name serves as the key for the request's
                        // subscription and as its log tag.
                        String apiCommandType = command.getClass().getCanonicalName();
                        AppLog.i("[INAPP]", "<CommonApiResponse> onApiCall(): api command type is " + apiCommandType);


                        // The request runs on the io scheduler and results are delivered on the
                        // main thread, where the views are touched.
                        Subscription s = call.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<JsonObject>() {
                            @Override
                            public void onCompleted() {
                                unsubscribe();
                            }

                            @Override
                            public void onError(Throwable e) {
                                errorEvent("changeUrlCallCode", e);

                                // Any failure shows the "code in use" text and restores the
                                // display to the previous saved code.
                                setAlert(true, ERROR_COMMON);
                                refreshEvent(mUrlCallCode);
                                mUrlCallTextView.requestFocus();
                                waitFormView(false);


                            }

                            @Override
                            public void onNext(JsonObject urlCallChangeResult) {
                                // The server's "code" field replaces both the field and the stored
                                // pref, so the new value survives restarts and getEditedNumber
                                // reads the new head.
                                mUrlCallCode = urlCallChangeResult.get("code").getAsString();
                                AloApplicationPrefs.getPrefs().putString("user_info_url_call_number", mUrlCallCode);
                                refreshEvent(mUrlCallCode);
                                setAlert(true, SUCCESS_CHANGE);
                                waitFormView(false);
                            }
                        });

                        getMultipleSubscription()
                                .add(apiCommandType, s);

                    }
                })
                .execute();
    }


    private void resetUrlCallCode() {

        // Shared by the Reset button and the make button; the server sends back a newly created
        // code.
        waitFormView(true);

        new UrlCallResetApiCommand()
                .accessUserToken(AloApplicationPrefs.getPrefs().getString("si_token", ""))
                .event(new RestApiCommand.ApiCallEvent<JsonObject>() {
                    @Override
                    public void onApiCall(RestApiCommand<? extends JsonObject> command, Observable<JsonObject> call) {

                        String apiCommandType = command.getClass().getCanonicalName();
                        AppLog.i("[INAPP]", "<CommonApiResponse> onApiCall(): api command type is " + apiCommandType);


                        Subscription s = call.subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber<JsonObject>() {

                            @Override
                            public void onCompleted() {
                                unsubscribe();
                            }

                            @Override
                            public void onError(Throwable e) {
                                errorEvent("resetUrlCallCode", e);

                                // Unlike a failed change, a failed reset leaves the current views
                                // as they are and only shows the failure alert.
                                setAlert(true, ERROR_CREATE_FAIL);
                                waitFormView(false);
                            }

                            @Override
                            public void onNext(JsonObject urlCallCreateResult) {
                                // Stores the new code the same way a successful change does, then
                                // redraws and shows the create alert.
                                mUrlCallCode = urlCallCreateResult.get("code").getAsString();
                                AloApplicationPrefs.getPrefs().putString("user_info_url_call_number", mUrlCallCode);
                                refreshEvent(mUrlCallCode);
                                setAlert(true, SUCCESS_CREATE);
                                waitFormView(false);
                            }
                        });

                        getMultipleSubscription()
                                .add(apiCommandType, s);

                    }
                })
                .execute();

    }
}
