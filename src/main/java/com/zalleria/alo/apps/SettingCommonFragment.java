/*
 * Shows the general settings screen: three switches for notifications, screenshot permission and
 * auto-slide, plus rows that open the block list and start sign-out. Each switch mirrors a boolean
 * preference through a field that its update method refreshes from Prefs, and every click goes
 * through the single onClick dispatcher. The notification and auto-slide toggles write the
 * preference locally and then re-read it. The screenshot toggle instead sends a server request and
 * stores the new value only once a response arrives. Sign-out asks for confirmation, calls the
 * sign-out API, then wipes local user data and opens the welcome screen whether the call succeeds
 * or fails.
 */
package com.zalleria.alo.apps;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.IPositiveButtonDialogListener;
import com.facebook.AccessToken;
import com.google.gson.JsonObject;
import com.zalleria.alo.AloSoftFactory;
import com.zalleria.alo.R;
import com.zalleria.alo.SoftFactory;
import com.zalleria.alo.manager.MediaContentManager;
import com.zalleria.alo.model.ApiResponse;
import com.zalleria.alo.network.ProfileScreenShotStateUpdateApiCommand;
import com.zalleria.alo.network.commad.AuthSignOutApiCommand;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.ui.RestApiBasedFragment;
import com.zalleria.alo.ui.event.ActionBarTitleEvent;
import com.zalleria.alo.ui.event.RxEventFactory;
import com.zalleria.alo.util.AppLog;
import com.zalleria.alo.util.Prefs;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SettingCommonFragment extends RestApiBasedFragment implements View.OnClickListener {
    /**
     * Request code given to the sign-out confirmation dialog; the positive-button listener runs
     * signOut only when the callback carries this code.
     */
    private static final int POPUP_REQUEST_CODE_SIGN_OUT = 101;

    /**
     * Resolved once when the fragment is constructed; the notification and auto-slide toggles and
     * all three update methods read and write through it.
     */
    private Prefs mPrefs = SoftFactory.get().getApplicationPrefs();

    private AppCompatImageView mLoader;
    private Switch mNotificationSwitch;
    private Switch mScreenSwitch;
    private Switch mAutoSlideSwitch;
    private RelativeLayout mBlockList;
    private RelativeLayout mLogOut;

    /**
     * Last values read from preferences. The toggles write their negation, so these must match
     * storage before any click arrives; onCreateView ensures this by calling the update methods.
     */
    private boolean isNotificationAllowed;
    private boolean isScreenShotAllowed;
    private boolean isAutoSlide;

    public static SettingCommonFragment newInstance() {
        return new SettingCommonFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_common, container, false);

        // dummy click to block ui touch
        view.findViewById(R.id.common_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        mLoader = (AppCompatImageView) view.findViewById(R.id.loader);
        // Hides the loader at start; the call does nothing unless the loader's drawable is
        // Animatable.
        waitFormView(false);

        mNotificationSwitch = (Switch) view.findViewById(R.id.notification_switch);
        // The switches use click listeners rather than checked-change listeners, so the setChecked
        // calls in the update methods do not feed back into the toggles.
        mNotificationSwitch.setOnClickListener(this);
        mScreenSwitch = (Switch) view.findViewById(R.id.screen_switch);
        mScreenSwitch.setOnClickListener(this);
        mAutoSlideSwitch = (Switch) view.findViewById(R.id.auto_slide_switch);
        mAutoSlideSwitch.setOnClickListener(this);
        mBlockList = (RelativeLayout)view.findViewById(R.id.block_list_container);
        mBlockList.setOnClickListener(this);
        mLogOut = (RelativeLayout)view.findViewById(R.id.logout_container);
        mLogOut.setOnClickListener(this);
        updateNotificationSwitch();
        updateScreenShotSwitch();
        updateAutoSlideSwitch();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted on every resume, so the action bar title is restored when coming back from a
        // screen pushed on the back stack, such as the block list.
        RxEventFactory.get().post(new ActionBarTitleEvent(getString(R.string.settings_common)));
    }


    @Override
    public void onClick(View view) {
        // Dispatches by view id; any id not listed is ignored.
        switch (view.getId())
        {
            case R.id.notification_switch:
                toggleNotificationSwitch();
                break;
            case R.id.screen_switch:
                toggleScreenShotSwitch();
                break;
            case R.id.auto_slide_switch:
                toggleAutoSlideSwitch();
                break;
            case R.id.block_list_container:
                showBlockList();
                break;
            case R.id.logout_container:
                createSignOutDialog();
                break;
        }
    }

    private void updateNotificationSwitch() {
        // When a key is absent the default is true, so that switch shows as on.
        isNotificationAllowed = mPrefs.getBoolean("options_notification", true);
        mNotificationSwitch.setChecked(isNotificationAllowed);
    }

    public void updateScreenShotSwitch() {
        isScreenShotAllowed = mPrefs.getBoolean("options_screens_allow", true);
        mScreenSwitch.setChecked(isScreenShotAllowed);
    }

    private void updateAutoSlideSwitch() {
        isAutoSlide = mPrefs.getBoolean("auto_slide", true);
        mAutoSlideSwitch.setChecked(isAutoSlide);
    }

    private void toggleNotificationSwitch() {
        // Writes the inverse of the cached value and then re-reads it. For example, a cached true
        // stores false and leaves the switch unchecked, which matches the state the click already
        // produced.
        mPrefs.putBoolean("options_notification", !isNotificationAllowed);
        updateNotificationSwitch();
    }

    private void toggleScreenShotSwitch() {
        // Neither the preference nor the switch is changed here. The request callbacks store the
        // new value on success, or restore the switch from the stored value on failure.
        requestUpdateScreenShotState(!isScreenShotAllowed, getLoginCredential());
    }

    private void toggleAutoSlideSwitch() {
        mPrefs.putBoolean("auto_slide", !isAutoSlide);
        updateAutoSlideSwitch();
    }

    private void showBlockList() {
        // Replaces this screen in the settings container and adds the transaction to the back
        // stack, so Back returns here.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.settings_content_container, SettingBlockListFragment.newInstance())
                .addToBackStack(null)
                .commit();
    }

    /**
     * Shows and starts the spinner when isWait is true, and stops and hides it otherwise. Callers
     * make a true call before a request and a false call in its callbacks.
     */
    private void waitFormView(boolean isWait) {
        Drawable spinner = mLoader.getDrawable();
        if (spinner instanceof Animatable) {
            Animatable waitSpinner = (Animatable) spinner;
            if (isWait) {
                mLoader.setVisibility(View.VISIBLE);
                waitSpinner.start();
            } else {
                waitSpinner.stop();
                mLoader.setVisibility(View.GONE);
            }
        }
    }

    private void createSignOutDialog() {
        SimpleDialogFragment.SimpleDialogBuilder builder = SimpleDialogFragment.createBuilder(getContext(), getFragmentManager())
                .useLightTheme()
                .setIcon(R.drawable.ico_popheader_alert)
                .setTitle(R.string.popup_notice)
                .setMessage(R.string.signoutnoti)
                .setPositiveButtonText(R.string.popup_ok)
                .setNegativeButtonText(R.string.popup_cancel)
                .setRequestCode(POPUP_REQUEST_CODE_SIGN_OUT);

        builder.setListener(new IPositiveButtonDialogListener() {
            @Override
            public void onPositiveButtonClicked(int requestCode) {
                if (requestCode == POPUP_REQUEST_CODE_SIGN_OUT) {
                    signOut();
                }
            }
        });
        builder.show();
    }

    private void signOut() {
        // The loader stays visible until one of the subscriber callbacks below runs.
        waitFormView(true);

        // Reads the credential straight from application prefs rather than from
        // getLoginCredential, which the screenshot request uses.
        String credential = SoftFactory.get().getApplicationPrefs().getString("app_login_credential", "");
        AppLog.i("[AUTH]", "sending signout");

        new AuthSignOutApiCommand()
                .credential(credential)
                .event(new RestApiCommand.ApiCallEvent<ApiResponse>() {

                    @Override
                    public void onApiCall(RestApiCommand<? extends ApiResponse> command, Observable<ApiResponse> response) {
                        // The command's canonical class name keys the subscription, so a repeated
                        // sign-out replaces the earlier one.
                        String key = command.getClass().getCanonicalName();
                        AppLog.i("[INAPP]", "<CommonApiResponse> onApiCall(): api command type is " + key);
                        // 동일한 API 호출을 구독 중이면 이를 해지, API command 별 동일 command fragment 내에서 최종 한번만 유효할 수 있도록 설정 필요
                        if (getMultipleSubscription().getSubscription(key) != null) {
                            getMultipleSubscription().getSubscription(key).unsubscribe();
                            getMultipleSubscription().remove(key);
                            AppLog.i("[INAPP]", "<" + key + "> onApiCall(): unsubscribing.");
                        }
                        long startTime = System.currentTimeMillis();
                        // The request runs on the IO scheduler and results are delivered on the
                        // main thread, because the callbacks touch views and start an activity.
                        Subscription subscription = response.subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber<ApiResponse>() {
                                    @Override
                                    public void onCompleted() {

                                        AppLog.i("[AUTH]", "<AuthSignOutApiCommand> onCompleted()");
                                        // Drops every subscription this fragment tracks, not only
                                        // the sign-out one, before local data is wiped.
                                        getMultipleSubscription().unsubscribe();
                                        waitFormView(false);
                                        emptyUser();
                                        UiIntents.get().startWelcomeActivity(getActivity());

                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        // Failure runs the same cleanup as success, so the user is
                                        // signed out locally even when the server call fails.
                                        waitFormView(false);
                                        emptyUser();
                                        UiIntents.get().startWelcomeActivity(getActivity());
                                    }

                                    @Override
                                    public void onNext(ApiResponse apiResponse) {
                                    }
                                });
                        // Registered so that a later call with the same key can find and cancel
                        // it.
                        getMultipleSubscription().add(key, subscription);
                    }
                })
                .execute();
    }


    /**
     * state is the requested new screenshot preference; it is stored only after the server returns
     * a response.
     */
    private void requestUpdateScreenShotState(final Boolean state, String credential) {
        waitFormView(true);

        new ProfileScreenShotStateUpdateApiCommand()
                .state(state)
                .credential(credential)
                .event(new RestApiCommand.ApiCallEvent<JsonObject>() {
                    @Override
                    public void onApiCall(RestApiCommand<? extends JsonObject> command, Observable<JsonObject> response) {
                        final String key = command.getClass().getCanonicalName();
                        AppLog.i("[INAPP]", "<CommonApiResponse> onApiCall(): api command type is " + key);
                        // 동일한 API 호출을 구독 중이면 이를 해지, API command 별 동일 command fragment 내에서 최종 한번만 유효할 수 있도록 설정 필요
                        if (getMultipleSubscription().getSubscription(key) != null) {
                            getMultipleSubscription().getSubscription(key).unsubscribe();
                            getMultipleSubscription().remove(key);
                            AppLog.i("[INAPP]", "<" + key + "> onApiCall(): unsubscribing.");
                        }
                        Subscription subscription = response.subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber<JsonObject>() {
                                    @Override
                                    public void onCompleted() {
                                        unSubscribeListener(key);
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        waitFormView(false);

                                        // Re-reading the unchanged preference moves the switch
                                        // back to its stored value, undoing the user's click.
                                        updateScreenShotSwitch();

                                        errorEvent("requestProfileDelete", e);
                                    }

                                    @Override
                                    public void onNext(JsonObject object) {
                                        waitFormView(false);

                                        // Saved through the base class prefs, then re-read so that
                                        // the cached flag and the switch show the accepted value.
                                        getPrefs().putBoolean("options_screens_allow", state);

                                        updateScreenShotSwitch();
                                    }
                                });
                        getMultipleSubscription().add(key, subscription);
                    }
                })
                .execute();
    }

    /**
     * Clears local session data in this order: notifications, the Facebook access token, the
     * database, every preference, then the media cache. getContext must return non-null here, so
     * the fragment must still be attached.
     */
    private void emptyUser() {
        NotificationManager nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        AccessToken.setCurrentAccessToken(null);
        AloSoftFactory.get().getDataBase().deleteAll();
        Prefs prefs = SoftFactory.get().getApplicationPrefs();
        prefs.removeAll();
        MediaContentManager.get().clearAll();
        // Reads the credential after removeAll, so the log shows whatever remains under that key
        // once prefs are cleared.
        AppLog.i("[AUTH]", "<AuthSignOutApiCommand> onNext() credential removed: " + prefs.getString("app_login_credential", ""));
    }

}
