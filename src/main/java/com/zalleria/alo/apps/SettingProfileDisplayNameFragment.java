/*
 * Lets the user edit their display name: the editor is prefilled from the current user held by
 * ChatSoftService, a counter shows the length, and the save button sends the name through
 * ProfileDisplayNameUpdateApiCommand. The command hands back an observable, which is subscribed on
 * an IO thread and observed on the main thread. The subscription is stored under the command's
 * class name, so a new save cancels an unfinished one. On success the local user's name is
 * updated, an action bar refresh is posted and the fragment leaves the back stack; on error the
 * loader is hidden and errorEvent gets the failure.
 */
package com.zalleria.alo.apps;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.google.gson.JsonObject;
import com.zalleria.alo.R;
import com.zalleria.alo.manager.ChatSoftService;
import com.zalleria.alo.network.ProfileDisplayNameUpdateApiCommand;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.ui.RestApiBasedFragment;
import com.zalleria.alo.ui.event.ActionBarTitleEvent;
import com.zalleria.alo.ui.event.ActionBarUpdateEvent;
import com.zalleria.alo.ui.event.RxEventFactory;
import com.zalleria.alo.util.AppLog;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SettingProfileDisplayNameFragment extends RestApiBasedFragment {
    /**
     * Used three ways: as the LengthFilter limit, in the counter text and as the line-count limit
     * in the text watcher.
     */
    private static final int MAX_DISPLAYNAME_LENGTH = 20;

    private AppCompatImageView mLoader;
    private EditText mDisplayNameEditor;
    private View mSaveButton;
    private TextView mDisplayNameState;
    /**
     * For a count of 7 this gives "(7/20)".
     */
    private static String sDisplayNameStateFormat = "(%d/" + MAX_DISPLAYNAME_LENGTH + ")";

    private static final int POPUP_REQUEST_CODE_INVALID_NICK = 101;

    public static SettingProfileDisplayNameFragment newInstance(){
        SettingProfileDisplayNameFragment fragment = new SettingProfileDisplayNameFragment();
        return fragment;
    }

    public SettingProfileDisplayNameFragment () {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_profile_displayname, container, false);

        mLoader = view.findViewById(R.id.loader);
        // Runs right after mLoader is found, so the loader starts hidden.
        waitFormView(false);

        mDisplayNameState = view.findViewById(R.id.display_name_state);
        mDisplayNameEditor = view.findViewById(R.id.display_name_input);
        mSaveButton = view.findViewById(R.id.save_button);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String displayname = mDisplayNameEditor.getText().toString();
                // Only empty text is stopped here, with a dialog, and no request is sent.
                if (TextUtils.isEmpty(displayname)) {
                    alertInvalidNickName();
                    return;
                }

                hideSoftKeyBoard();
                requestUpdateDisplayName(displayname, getLoginCredential());
            }
        });
        String displayname = ChatSoftService.get().getCurrentUser().getNameDisplay();
        // The watcher is added only after setText, so it does not fire for the stored name; this
        // call sets the first counter value instead.
        updateTextState(displayname.length());
        mDisplayNameEditor.setText(displayname);
        // The filters are installed after setText, so they apply to later edits only, not to the
        // stored name shown at start.
        mDisplayNameEditor.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(MAX_DISPLAYNAME_LENGTH), new WhiteSpaceInputFilter()
        });
        mDisplayNameEditor.addTextChangedListener(new TextWatcher() {
            // Holds the text from before each edit so that afterTextChanged can put it back.
            String mPreviousText = "";
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                mPreviousText = s.toString();
            }
            public void afterTextChanged(Editable s) {
                // Save is enabled only from two characters on: "a" disables it and "ab" enables
                // it.
                mSaveButton.setEnabled(mDisplayNameEditor.getText().length() > 1);

                // Revert to the previous text when the input spans too many lines
                if (mDisplayNameEditor.getLineCount() > MAX_DISPLAYNAME_LENGTH) {
                    // This setText calls the watcher again, so the counter is refreshed in that
                    // nested call; setSelection then puts the cursor at the end.
                    mDisplayNameEditor.setText(mPreviousText);
                    mDisplayNameEditor.setSelection(mDisplayNameEditor.length());
                } else {
                    mDisplayNameState.setText(String.format(sDisplayNameStateFormat, s.length()));
                    mDisplayNameState.invalidate();
                }
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        RxEventFactory.get().post(new ActionBarTitleEvent(getString(R.string.displayname)));

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    /**
     * When the drawable is not Animatable, nothing happens and the loader keeps its current
     * visibility.
     */
    public void waitFormView(boolean show) {
        Drawable d = mLoader.getDrawable();
        if (d instanceof Animatable) {
            Animatable animatable = (Animatable) d;
            if (show) {
                mLoader.setVisibility(View.VISIBLE);
                animatable.start();
            } else {
                animatable.stop();
                mLoader.setVisibility(View.GONE);
            }
        }
    }

    public void updateTextState(int count) {
        mDisplayNameState.setText(String.format(sDisplayNameStateFormat, count));
    }

    /**
     * Shows the loader first; it is hidden again only in onNext or onError.
     */
    private void requestUpdateDisplayName(final String displayname, String credential) {
        waitFormView(true);
        new ProfileDisplayNameUpdateApiCommand().displayname(displayname).credential(credential)
                .event(new RestApiCommand.ApiCallEvent<JsonObject>() {
                    @Override
                    public void onApiCall(final RestApiCommand<? extends JsonObject> command, Observable<JsonObject> observable) {
                        // All display name updates share this key, so any earlier subscription is
                        // unsubscribed and removed before the new one is added, and only the
                        // latest request's callbacks run.
                        final String key = command.getClass().getCanonicalName();
                        AppLog.i("[INAPP]", "<CommonApiResponse> onApiCall(): api command type is " + key);
                        Subscription subscriber = getMultipleSubscription().getSubscription(key);
                        if (subscriber != null) {
                            subscriber.unsubscribe();
                            getMultipleSubscription().remove(key);
                            AppLog.i("[INAPP]", "<" + key + "> onApiCall(): unsubscribing.");

                        }
                        Subscription subscription = observable.subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<JsonObject>() {
                                    @Override
                                    public void onCompleted() {
                                        // Only drops the stored subscription; the loader was
                                        // already hidden in onNext.
                                        unSubscribeListener(key);
                                    }

                                    @Override
                                    public void onError(Throwable error) {
                                        waitFormView(false);
                                        errorEvent("requestProfileDelete", error);
                                    }

                                    @Override
                                    public void onNext(JsonObject response) {
                                        waitFormView(false);
                                        // The final parameter is captured here, so the local name
                                        // changes only after the server accepts it.
                                        ChatSoftService.get().getCurrentUser().setNameDisplay(displayname);
                                        RxEventFactory.get().post(new ActionBarUpdateEvent());
                                        // Pops the back stack synchronously, returning to the
                                        // previous settings screen.
                                        getFragmentManager().popBackStackImmediate();
                                    }
                                });
                        getMultipleSubscription().add(key, subscription);
                    }
                }).execute();
    }

    /**
     * Shows a cancelable light-themed notice tagged with POPUP_REQUEST_CODE_INVALID_NICK.
     */
    private void alertInvalidNickName() {
        SimpleDialogFragment.createBuilder(getContext(), getFragmentManager())
                .useLightTheme()
                .setIcon(R.drawable.ico_popheader_alert)
                .setTitle(R.string.popup_notice)
                .setMessage(R.string.profile_invalid_display_name)
                .setCancelable(true)
                .setRequestCode(POPUP_REQUEST_CODE_INVALID_NICK).show();
    }

    /**
     * Rejects a whole insertion if it contains any whitespace: returning "" drops the inserted
     * text, and returning null keeps it. Pasting "Ann Lee" adds nothing, while "AnnLee" is
     * accepted.
     */
    protected class WhiteSpaceInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                if (Character.isWhitespace(source.charAt(i)))
                    return "";
            }
            return null;
        }
    }
}
