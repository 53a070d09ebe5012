/*
 * Handles incoming call pushes in an IntentService, which processes each start intent on a worker
 * thread. Each intent is parsed into an AloChatSignal. A "call" request is rejected at once when
 * the local chat state is not idle; otherwise it is stored in mChats under its call id while call
 * info is fetched from the server. The reply arrives through onApiCall, which takes the pending
 * signal back out of mChats by call id and checks that the call is addressed to the signed-in
 * user. It then either broadcasts the call to a running AloActivity or launches the video chat
 * screen, and otherwise rejects it. A "cancel" request is only relayed as a local broadcast.
 */
package com.zalleria.alo.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalleria.alo.apps.AloActivity;
import com.zalleria.alo.apps.UiIntents;
import com.zalleria.alo.manager.AndroidContext;
import com.zalleria.alo.manager.ChatSoftService;
import com.zalleria.alo.model.TargetChatInfoApiResponse;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.network.commad.TargetChatInfoApiCommand;
import com.zalleria.alo.network.commad.TargetChatRejectApiCommand;
import com.zalleria.alo.util.AppLog;

import java.util.HashMap;

import rx.Observable;
import rx.Subscriber;

public class AloChatService extends IntentService implements RestApiCommand.ApiCallEvent<TargetChatInfoApiResponse> {

    public static final String TAG = "AloChatService";

    /**
     * Pending calls keyed by call id, filled in onHandleIntent before the info query and drained
     * in onNext. A second signal with the same cid replaces the first, and an entry whose reply
     * ends in onError is never removed.
     */
    private HashMap<String, AloChatSignal> mChats = new HashMap<>();

    public AloChatService() {
        super("AloChatService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.d("[GCM]", "AloChatService.onCreate().");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        AppLog.d("[GCM]", "AloChatService.onStart() start-id: " + startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.d("[GCM]", "AloChatService.onDestroy().");
    }

    @Override
    protected void onHandleIntent(Intent rawIntent) {
        AppLog.d("[GCM]", "AloChatService.onHandleIntent() begin.");

        // In the shown code these extras come from the target_call branch of
        // AloGcmListenerService, which copies the push bundle and adds the stored credential and
        // user id that isValidCallee checks next.
        AloChatSignal recv = AloChatSignal.create(rawIntent.getExtras());
        if (!recv.isValidCallee()) {
            AppLog.e("[GCM]", "AloChatService onHandleIntent() user info is invalid. not sign-in state.");
            return;
        }

        // Bundle defaults make request an empty string when the key is absent, so equals never
        // sees null. Values other than "call" and "cancel" fall through to the closing log only.
        if (recv.request.equals("call")) {

            AppLog.d("[GCM]", "AloChatService parsing call-id: " + recv.cid);

            // Any chat state other than idle (1) means the line is busy.
            if (ChatSoftService.get().getChatState() != 1) {
                AppLog.d("[GCM]", "target_call.call but the line is busy. just reject. cid: " + recv.cid);
                recv.reject();
            } else {
                // The signal must be stored before queryChat, because onNext finds it by the cid
                // in the server response and drops any reply whose cid is not in the map.
                mChats.put(recv.cid, recv);
                recv.queryChat(this);
            }
        } else if (recv.request.equals("cancel")) {
            // The cancel broadcast carries only the signal's push fields, since getData leaves out
            // the credential and own uid.
            Intent data = new Intent("action_target_chat_cancel");
            data.putExtras(recv.getData());
            LocalBroadcastManager.getInstance(this).sendBroadcast(data);
        }

        AppLog.d("[GCM]", "AloChatService.onHandleIntent() end.");

    }

    @Override
    public void onApiCall(RestApiCommand<? extends TargetChatInfoApiResponse> command, Observable<TargetChatInfoApiResponse> observable) {
        observable.subscribe(new Subscriber<TargetChatInfoApiResponse>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                AppLog.e("[GCM]", "AloChatService onError() while getting call info.", e);
            }

            @Override
            public void onNext(TargetChatInfoApiResponse response) {

                // Uses remove rather than get, so a repeated reply for the same cid finds nothing
                // the second time and is ignored.
                AloChatSignal origin = mChats.remove(response.getCid());
                if (origin == null) {
                    AppLog.d("[GCM]", "AloChatService onNext() no pending call for cid: " + response.getCid());
                    return;
                }

                // Short-circuit evaluation means getCallInfo is only read on a successful
                // response. A call counts as ours when the callee uid from the server equals the
                // uid that came with the push: with push uid "u1", callee "u1" proceeds and callee
                // "u2" is rejected.
                if (response.isSuccess() && origin.isValidSignal(response.getCallInfo().getCallee().getUid())) {
                    // When AloActivity is running, the call is handed to it by local broadcast.
                    // Otherwise the video chat screen is started directly, marked as the callee
                    // side and as reached from a push.
                    if (AndroidContext.instance().isRunning(AloActivity.class)) {
                        Intent data = new Intent("action_target_chat_call");
                        data.putExtras(origin.getData());

                        LocalBroadcastManager.getInstance(AloChatService.this).sendBroadcast(data);
                    } else {
                        Intent data = origin.getData();
                        data.putExtra("role", "callee");
                        data.putExtra("push_routed", true);

                        UiIntents.get().startVideoChatActivity(AloChatService.this, data);
                    }
                } else {
                    AppLog.d("[GCM]", "target_call.call but not my call. just reject. cid: " + origin.cid);
                    origin.reject();
                }
            }
        });
    }

    /**
     * Holds one push signal's string extras plus the signed-in user's credential and uid. parse
     * reads them from a Bundle, getData writes the push fields back into an Intent, and reject and
     * queryChat turn the cid and credential into server requests.
     */
    private static class AloChatSignal {

        static final String EXTRA_PUSH = "push";
        static final String EXTRA_TYPE = "type";
        static final String EXTRA_REQUEST = "request";
        static final String EXTRA_CODE = "code";
        static final String EXTRA_CID = "cid";
        static final String EXTRA_UID = "uid";
        static final String EXTRA_DISPLAYNAME = "display_name";
        static final String EXTRA_MESSAGE = "message";
        static final String EXTRA_URL = "url";


        static final String EXTRA_SPARAM_CREDENTIAL = "app_login_credential";
        static final String EXTRA_SPARAM_UID = "user_info_uid";

        String push;
        String type;
        String request;
        String cid;
        String uid;
        String code;
        String displayname;
        String msg;
        String url;

        String myCredential;
        String myUid;

        static AloChatSignal create(Bundle src) {
            return new AloChatSignal(src);
        }

        private AloChatSignal(Bundle src) {
            parse(src);
        }

        /**
         * Every field falls back to an empty string when its key is missing, so later equals and
         * isEmpty checks never hit null.
         */
        public void parse(Bundle src) {
            push = src.getString(EXTRA_PUSH, "");
            type = src.getString(EXTRA_TYPE, "");
            request = src.getString(EXTRA_REQUEST, "");
            cid = src.getString(EXTRA_CID, "");
            uid = src.getString(EXTRA_UID, "");
            code = src.getString(EXTRA_CODE, "");
            displayname = src.getString(EXTRA_DISPLAYNAME, "");
            msg = src.getString(EXTRA_MESSAGE, "");
            url = src.getString(EXTRA_URL, "");

            myCredential = src.getString(EXTRA_SPARAM_CREDENTIAL, "");
            myUid = src.getString(EXTRA_SPARAM_UID, "");
        }

        /**
         * Copies the nine push fields into a fresh Intent; myCredential and myUid are not copied.
         */
        public Intent getData() {
            Intent data = new Intent();

            data.putExtra(EXTRA_PUSH, push);
            data.putExtra(EXTRA_TYPE, type);
            data.putExtra(EXTRA_REQUEST, request);
            data.putExtra(EXTRA_CID, cid);
            data.putExtra(EXTRA_UID, uid);
            data.putExtra(EXTRA_CODE, code);
            data.putExtra(EXTRA_DISPLAYNAME, displayname);
            data.putExtra(EXTRA_MESSAGE, msg);
            data.putExtra(EXTRA_URL, url);

            return data;
        }

        public void getData(Intent intent) {

            intent.putExtra(EXTRA_PUSH, push);
            intent.putExtra(EXTRA_TYPE, type);
            intent.putExtra(EXTRA_REQUEST, request);
            intent.putExtra(EXTRA_CID, cid);
            intent.putExtra(EXTRA_UID, uid);
            intent.putExtra(EXTRA_CODE, code);
            intent.putExtra(EXTRA_DISPLAYNAME, displayname);
            intent.putExtra(EXTRA_MESSAGE, msg);
            intent.putExtra(EXTRA_URL, url);

        }

        /**
         * Both the credential and the own uid must be non-empty; if either is empty, no signed-in
         * user is assumed and the signal is dropped.
         */
        boolean isValidCallee() {

            if (TextUtils.isEmpty(myCredential) || TextUtils.isEmpty(myUid)) {
                return false;
            }

            return true;
        }

        /**
         * The comparison is exact. myUid is never empty here, because onHandleIntent already
         * returned when isValidCallee failed.
         */
        boolean isValidSignal(String calleeUid) {
            return myUid.equals(calleeUid);
        }

        /**
         * Sends the reject request with the cid and credential. No event sink is set, so its
         * outcome is not observed here.
         */
        void reject() {
            new TargetChatRejectApiCommand().cid(cid).credential(myCredential).execute();
        }

        /**
         * Passes the caller as the event sink, so the info request's observable reaches onApiCall.
         */
        void queryChat(RestApiCommand.ApiCallEvent<TargetChatInfoApiResponse> event) {
            new TargetChatInfoApiCommand().cid(cid).credential(myCredential).event(event).execute();
        }
    }
}
