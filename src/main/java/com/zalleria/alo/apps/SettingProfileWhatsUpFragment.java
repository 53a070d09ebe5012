/*
 * Edits and saves the current user's "what's up" status line of at most 40 characters. When the
 * view is built, a TextWatcher is attached and the stored text is then set into the editor, so the
 * watcher both keeps the text within the limit and updates the "(n/40)" counter. Save hides the
 * keyboard and sends the text with the login credential through a REST command whose observable
 * result is subscribed under the command's class name. A successful response copies the text into
 * the in-memory current user and pops this screen. The loader animation is shown while the request
 * runs and hidden on success or error.
 */
package com.zalleria.alo.apps;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.google.gson.JsonObject;
import com.zalleria.alo.R;
import com.zalleria.alo.manager.ChatSoftService;
import com.zalleria.alo.network.ProfileWhatsUpUpdateApiCommand;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.ui.RestApiBasedFragment;
import com.zalleria.alo.ui.event.ActionBarTitleEvent;
import com.zalleria.alo.ui.event.RxEventFactory;
import com.zalleria.alo.util.AppLog;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SettingProfileWhatsUpFragment extends RestApiBasedFragment {

    /**
     * Counter text pattern; with a length of 12 it renders "(12/40)".
     */
    private static String sWhatsUpStateFormat = "(%d/40)";
    private static final int MAX_WHATSUP_LENGTH = 40;
    private TextView mWhatsUpState;
    private EditText mWhatsUpEditor;
    private AppCompatImageView mLoader;

    public static SettingProfileWhatsUpFragment newInstance() {
        return new SettingProfileWhatsUpFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_setting_profile_whatsup, container, false);

        mLoader = (AppCompatImageView) root.findViewById(R.id.loader);
        // Hides the loader while the form is idle. This only takes effect when the image's
        // drawable is Animatable.
        waitFormView(false);

        mWhatsUpState = (TextView) root.findViewById(R.id.limit);

        String whatsUp = ChatSoftService.get().getCurrentUser().getWhatsup();
        // Sets the counter from the stored text before the editor exists. The setText call below
        // updates it again through the watcher.
        updateTextState(whatsUp.length());

        mWhatsUpEditor = (EditText) root.findViewById(R.id.whatsup_input);
        mWhatsUpEditor.addTextChangedListener(new TextWatcher() {

            // Holds the editor text from just before the current change, so an edit that goes over
            // the limit can be undone.
            String previous = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previous = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Revert to the previous text when the length limit is exceeded
                if (MAX_WHATSUP_LENGTH < s.length()) {
                    // setText runs the watcher again with the restored text. That text is within
                    // the limit, so the nested pass takes the else branch and refreshes the
                    // counter.
                    mWhatsUpEditor.setText(previous);
                    // Moves the cursor to the end, because setText would otherwise leave it at the
                    // start.
                    mWhatsUpEditor.setSelection(mWhatsUpEditor.length());
                } else {
                    // With 25 characters the counter reads "(25/40)".
                    mWhatsUpState.setText("(" + s.length() + "/" + MAX_WHATSUP_LENGTH + ")");
                    mWhatsUpState.invalidate();
                }
            }
        });
        // Set after the listener is attached so the watcher runs on the initial value and formats
        // the counter.
        mWhatsUpEditor.setText(whatsUp);

        root.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyBoard();
                // Sends whatever is in the editor, which the watcher keeps at no more than
                // MAX_WHATSUP_LENGTH characters.
                requestUpdateWhatsUp(mWhatsUpEditor.getText().toString(), getLoginCredential());
            }
        });

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        RxEventFactory.get().post(new ActionBarTitleEvent(getString(R.string.whatsup)));
    }

    public void updateTextState(int text_size) {
        mWhatsUpState.setText(String.format(sWhatsUpStateFormat, text_size));
    }

    public void waitFormView(boolean isProcessing) {
        // The loader is only started or stopped when its drawable can animate. For any other
        // drawable, visibility is left unchanged.
        Drawable loaderDrawable = mLoader.getDrawable();
        if (loaderDrawable instanceof Animatable) {
            Animatable loader = (Animatable)loaderDrawable;
            if (isProcessing) {
                mLoader.setVisibility(View.VISIBLE);
                loader.start();
            } else {
                loader.stop();
                mLoader.setVisibility(View.GONE);
            }
        }
    }

    private void requestUpdateWhatsUp(final String whatsup, String credential) {
        // Shows the loader before the request. Only onNext and onError hide it again.
        waitFormView(true);

        new ProfileWhatsUpUpdateApiCommand()
                .whatsup(whatsup)
                .credential(credential)
                .event(new RestApiCommand.ApiCallEvent<JsonObject>() {

                    @Override
                    public void onApiCall(RestApiCommand<? extends JsonObject> apiCommand, final Observable<JsonObject> o) {

                        // Subscriptions are tracked by the command's class name, so all calls of
                        // this command share one slot.
                        final String key = apiCommand.getClass().getCanonicalName();
                        AppLog.i("[INAPP]", "<CommonApiResponse> onApiCall(): api command type is " +key);

                        // Drop a previous subscription for the same command type
                        Subscription s = getMultipleSubscription().getSubscription(key);
                        // A second Save tap while the first request is still pending cancels the
                        // earlier subscription, so only the latest response is handled.
                        if (s != null) {
                            s.unsubscribe();
                            getMultipleSubscription().remove(key);
                            AppLog.i("[INAPP]", "<" + key + "> onApiCall(): unsubscribing.");
                        }

                        // The request runs on the IO scheduler and results arrive on the main
                        // thread, which the view and fragment-manager calls below require.
                        final Subscription subscription = o.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

                                .subscribe(new Subscriber<JsonObject>() {
                                    @Override
                                    public void onCompleted() {
                                        // Releases the tracking entry for this key once the stream
                                        // ends normally.
                                        unSubscribeListener(key);
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        // Hides the loader so the form can be used again. The
                                        // throwable goes to the shared error handler.
                                        waitFormView(false);
                                        errorEvent("requestProfileDelete", e);
                                    }

                                    @Override
                                    public void onNext(JsonObject rawResponse) {
                                        waitFormView(false);
                                        // Updates only the cached current user with the text that
                                        // was sent, so the next time this screen opens it shows
                                        // the saved value.
                                        ChatSoftService.get().getCurrentUser().setWhatsup(whatsup);
                                        // Closes this screen right away after a successful save.
                                        getFragmentManager().popBackStackImmediate();
                                    }
                                });

                        // Registered after subscribing so that the next call for the same key can
                        // find and cancel it.
                        getMultipleSubscription().add(key, subscription);

                    }
                }).execute();
    }
}
