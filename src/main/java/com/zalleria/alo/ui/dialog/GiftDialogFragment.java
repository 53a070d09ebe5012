/*
 * Shows a dialog for sending stars to the user id passed to newInstance. The user can tap a preset
 * amount or type one. The balance read from the "star_coin" preference when the view is built
 * decides the positive button's state as the text changes. The text watcher records the amount in
 * mInput, which onClick reads. On confirm the balance is read again: if it does not cover the
 * amount plus 50, a notice popup offers to open the star store; otherwise the gift request is
 * sent, and on success the returned balance is saved and a HistoryListEvent is posted.
 */
package com.zalleria.alo.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.IPositiveButtonDialogListener;
import com.zalleria.alo.R;
import com.zalleria.alo.SoftFactory;
import com.zalleria.alo.apps.StarStoreFragment;
import com.zalleria.alo.model.GiftInfo;
import com.zalleria.alo.model.InventoryGiftStarApiResponse;
import com.zalleria.alo.network.InventoryGiftStarApiCommand;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.ui.adapter.SendGiftArrayAdapter;
import com.zalleria.alo.ui.event.HistoryListEvent;
import com.zalleria.alo.ui.event.RxEventFactory;
import com.zalleria.alo.util.AppLog;

import java.util.ArrayList;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Acts as the click listener for both dialog buttons, which are looked up by id in the inflated
 * layout.
 */
public class GiftDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * The receiver's id is kept in the fragment arguments under this key, so it survives
     * re-creation of the fragment; onClick reads it back with "" as the default.
     */
    private static final String ARGS_UID = "uid";
    /**
     * Request code given to the not-enough-stars popup; its positive-button listener acts only
     * when this code comes back.
     */
    private static final int POPUP_REQUEST_CODE_NOT_ENOUGH_STAR = 101;

    /**
     * Balance snapshot taken in onCreateView and used only to enable or disable the positive
     * button; onClick rereads the preference instead.
     */
    private int mPrefStar;
    /**
     * Last non-zero amount typed or picked, kept as text. It stays null until the watcher sees
     * such an amount, and keeps its previous value when the field is cleared or set to zero.
     */
    private String mInput;

    /**
     * The given string is stored as the uid argument unchanged.
     */
    public static GiftDialogFragment newInstance(String name) {
        GiftDialogFragment dialogFragment = new GiftDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_UID, name);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must be called before the window's content is set, so the title bar is
        // removed here as the dialog is created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle contentValues) {
        View dialog = inflater.inflate(R.layout.dialog_fragment_gift, container);

        // Defaults to 0 when no balance was ever stored, so every typed amount then leaves the
        // positive button disabled.
        mPrefStar = SoftFactory.get().getApplicationPrefs().getInt("star_coin", 0);

        TextView sendMenu = dialog.findViewById(R.id.sendgiftcoinmenu);
        sendMenu.setText(String.valueOf(mPrefStar));

        ListView listView = dialog.findViewById(R.id.listview);

        final ArrayList<GiftInfo> giftList = new ArrayList<>();

        // Preset rows. Their labels use the same "N star" form that onTextChanged builds from
        // typed text, and their order matches the positions handled in onItemClick.
        giftList.add(new GiftInfo("100 star", false));
        giftList.add(new GiftInfo("500 star", false));
        giftList.add(new GiftInfo("1000 star", false));

        final SendGiftArrayAdapter adapter = new SendGiftArrayAdapter(getContext(), R.layout.list_item_send_gift, giftList);
        listView.setAdapter(adapter);

        EditText editText = dialog.findViewById(R.id.star);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Appends " star" so typed text such as "500" becomes "500 star", the form of the
                // preset labels, before it is handed to the adapter.
                String charSequenceStr = charSequence.toString() + " star";
                adapter.resetChecked(charSequenceStr);
            }

            @Override
            public void afterTextChanged(Editable editable) {

                String value = editable.toString();
                if(!TextUtils.isEmpty(value)) {
                    int numericValue = Integer.parseInt(value);
                    if(numericValue == 0) {
                        dialog.findViewById(R.id.button_positive).setEnabled(false);
                    } else {
                        // The button is enabled only when the balance covers the amount plus 50.
                        // With a balance of 550, typing 500 gives 550 < 550, which is false, so
                        // the button is enabled; with 549 it is disabled.
                        if(mPrefStar < numericValue + 50) {
                            dialog.findViewById(R.id.button_positive).setEnabled(false);
                        } else if(mPrefStar < numericValue) {
                            dialog.findViewById(R.id.button_positive).setEnabled(false);
                        } else {
                            dialog.findViewById(R.id.button_positive).setEnabled(true);
                        }
                        // Recorded for any non-zero amount, affordable or not, because onClick
                        // repeats the balance check itself.
                        mInput = value;
                    }
                } else {
                    // An empty field disables the button but leaves mInput as it was.
                    dialog.findViewById(R.id.button_positive).setEnabled(false);
                }

            }
        });

        // Each preset tap clears all checks and writes the amount into the field. That runs the
        // text watcher, which updates mInput and the button. The tapped row is checked after
        // setText, so its check follows whatever the watcher passed to the adapter.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                switch (i) {
                    case 0:
                        for(GiftInfo giftInfo: giftList) {
                            giftInfo.setChecked(false);
                        }
                        editText.setText("100");
                        giftList.get(i).setChecked(true);
                        break;
                    case 1:
                        for(GiftInfo giftInfo: giftList) {
                            giftInfo.setChecked(false);
                        }
                        editText.setText("500");
                        giftList.get(i).setChecked(true);
                        break;
                    case 2:
                        for(GiftInfo giftInfo: giftList) {
                            giftInfo.setChecked(false);
                        }
                        editText.setText("1000");
                        giftList.get(i).setChecked(true);
                        break;
                }
                // Redraws the rows so the new check marks show.
                adapter.notifyDataSetChanged();
            }
        });

        dialog.findViewById(R.id.button_positive).setOnClickListener(this);
        dialog.findViewById(R.id.button_negative).setOnClickListener(this);

        return dialog;
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.button_positive:

                // With nothing typed yet, or zero, the click is ignored and the dialog stays open.
                if(mInput == null || mInput.length() <= 0)
                    break;
                int input = Integer.parseInt(mInput);
                if(input == 0)
                    break;

                // Reads the stored balance again rather than mPrefStar, so a balance saved since
                // the dialog opened is used; the amount-plus-50 rule is the same as in the text
                // watcher.
                int pref = SoftFactory.get().getApplicationPrefs().getInt("star_coin", 0);
                if(pref < input + 50) {
                    // Captured once and used both to show the popup and, from its listener, to
                    // swap in the store.
                    final FragmentManager manager = getFragmentManager();
                    SimpleDialogFragment.createBuilder(getContext(), manager)
                            .useLightTheme()
                            .setIcon(R.drawable.ico_popheader_alert)
                            .setTitle(R.string.notice)
                            .setMessage(R.string.enoughstar_popup)
                            .setPositiveButtonText(R.string.popup_ok)
                            .setNegativeButtonText(R.string.popup_cancel)
                            .setCancelable(true)
                            .setRequestCode(POPUP_REQUEST_CODE_NOT_ENOUGH_STAR)
                            .setListener(new IPositiveButtonDialogListener() {
                                @Override
                                public void onPositiveButtonClicked(int requestCode) {
                                    if (requestCode == POPUP_REQUEST_CODE_NOT_ENOUGH_STAR) {
                                        // Replaces the content of target_fragment_container with
                                        // the star store and adds the change to the back stack, so
                                        // back returns to the previous screen.
                                        manager.beginTransaction()
                                                .replace(R.id.target_fragment_container, StarStoreFragment.newInstance())
                                                .addToBackStack(null).commit();
                                    }
                                }
                            })
                            .show();
                } else {
                    // Sends the gift to the id from the arguments, or to "" if none was stored.
                    requestSendGift(getArguments().getString(ARGS_UID, ""), input);
                }

                // Both outcomes hide the keyboard and dismiss the dialog; the popup or the network
                // request carries on without it.
                hideSoftKeyBoard();

                getDialog().dismiss();
                break;
            case R.id.button_negative:
                hideSoftKeyBoard();
                getDialog().dismiss();
                break;
        }
    }

    protected void hideSoftKeyBoard() {
        InputMethodManager imm =(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Takes the window token from the view that currently has focus in the dialog.
        imm.hideSoftInputFromWindow(getDialog().getCurrentFocus().getWindowToken(),0);
    }

    private void requestSendGift(String uid, int input) {
        // The credential and the application context are read now, while the fragment is attached,
        // because the dialog is dismissed right after this call returns and the callbacks run
        // later.
        final String token = SoftFactory.get().getApplicationPrefs().getString("app_login_credential", "");
        final Context appContext = getContext().getApplicationContext();

        // The observable for the command is handed to onApiCall, which subscribes to it.
        new InventoryGiftStarApiCommand().to(uid).star(input).credential(token).event(new RestApiCommand.ApiCallEvent<InventoryGiftStarApiResponse>() {
            @Override
            public void onApiCall(RestApiCommand<? extends InventoryGiftStarApiResponse> command, Observable<InventoryGiftStarApiResponse> observable) {
                AppLog.i("[INAPP]", "<JsonObject> onApiCall(): api command type is " + command.getClass().getCanonicalName());

                // Network work runs on the IO scheduler and results arrive on the main thread,
                // where the Toast and the preference write happen.
                observable.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<InventoryGiftStarApiResponse>() {
                            @Override
                            public void onCompleted() {
                                AppLog.i("[ALOREST]", "<GiftDialogFragment> onCompleted()");
                            }
                            @Override
                            public void onError(Throwable e) {
                                String errorMessage = "<LoginFragment> onError():" + e.toString();
                                // HTTP failures also log their status code; every failure shows
                                // the same connection-delay toast.
                                if (e instanceof HttpException) {
                                    errorMessage +=  ": code " + ((HttpException) e).code();
                                }
                                AppLog.i("[ALOREST]", errorMessage);
                                Toast.makeText(appContext, R.string.connection_delay, Toast.LENGTH_LONG).show();
                            }
                            @Override
                            public void onNext(InventoryGiftStarApiResponse response) {
                                // Saves the server's balance as the new star_coin value, which
                                // later dialogs and onClick read, then posts HistoryListEvent
                                // through RxEventFactory.
                                SoftFactory.get().getApplicationPrefs().putInt("star_coin", response.getResult().getStar_balance());
                                RxEventFactory.get().post(new HistoryListEvent());
                            }
                        });
            }
        }).execute();
    }
}
