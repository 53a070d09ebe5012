/*
 * Tests one-to-one calls between the app and second users created over the local server's REST and
 * push endpoints. Each second user's device is a Peer: an OkHttp WebSocket on the server's
 * signalling channel that answers connection notices with fixed SDP and echoes candidates. The
 * tests sign up through TestApp, then drive dialling, the caller and callee screens of
 * VideoChatActivity, and the URL-call code screens by tapping views. They check the results
 * through pushes polled per token, frames the Peer records, toasts and preferences. The static
 * helpers are also used by PushJobsTest, which shares the one OkHttp client created before the
 * class.
 */
package com.zalleria.alo.apps;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalleria.alo.R;
import com.zalleria.alo.TestApp;
import com.zalleria.alo.manager.ChatSoftService;
import com.zalleria.alo.model.TargetChatCaller;
import com.zalleria.alo.rtc.RtcChatState;
import com.zalleria.alo.ui.event.RxEventFactory;
import com.zalleria.alo.ui.event.UrlCallClickEvent;
import com.zalleria.alo.util.AloApplicationPrefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 25, 26, 28 and 3: one-to-one calls between the app and a second user on the
 * local server. The second user's device is a {@link Peer}: a plain socket speaking the server's
 * protocol that answers SDP like the WebRTC stand-in would.
 */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {

    /**
     * The REST base address can be overridden by a system property. Peer builds its socket address
     * separately, with the port fixed.
     */
    static final String REST = System.getProperty("alo.push.url", "http://127.0.0.1:18080");
    /**
     * Indexed by digit value, so DIGITS[3] is the dial-pad key for '3'.
     */
    static final int[] DIGITS = {R.id.dialpad_0, R.id.dialpad_1, R.id.dialpad_2, R.id.dialpad_3, R.id.dialpad_4,
            R.id.dialpad_5, R.id.dialpad_6, R.id.dialpad_7, R.id.dialpad_8, R.id.dialpad_9};
    /**
     * A minimal session description. The Peer sends it as its offer, and it is enough for the
     * app's signalling to move on.
     */
    static final String SDP = "v=0\r\no=- 1 1 IN IP4 localhost\r\ns=-\r\nt=0 0\r\na=ice-ufrag:peer\r\na=ice-pwd:peerpeerpeer\r\n";
    /**
     * Created once in the BeforeClass method. The helpers and every Peer socket use it.
     */
    static OkHttpClient sHttp;

    @BeforeClass
    public static void server() {
        TestApp.server();
        sHttp = new OkHttpClient();
    }

    // ---- helpers shared with PushJobsTest

    static String http(String pathAndQuery, FormBody form) throws Exception {
        // A GET when no form is given, a POST of the form otherwise. The body is returned as text
        // whatever the status code.
        Request.Builder request = new Request.Builder().url(REST + pathAndQuery);
        return sHttp.newCall(form == null ? request.build() : request.post(form).build()).execute().body().string();
    }

    static JSONObject get(String pathAndQuery) throws Exception {
        return new JSONObject(http(pathAndQuery, null));
    }

    /**
     * Fetches the push messages queued under this token as a JSON array.
     */
    static JSONArray pollPush(String token) throws Exception {
        return new JSONArray(http("/push/poll?token=" + token, null));
    }

    /** A user signed up over REST; its push messages queue under pushToken. */
    static JSONObject signUp(String pushToken) throws Exception {
        // Each call creates a new account with a fresh e-mail. An empty push token gives a user
        // that receives no pushes.
        return new JSONObject(http("/v1/users", new FormBody.Builder().add("id", TestApp.newEmail())
                .add("password", "secret1").add("id_type", "email").add("push_token", pushToken).build()));
    }

    static String uid(JSONObject user) throws Exception {
        return user.getJSONObject("user_info").getString("uid");
    }

    static String name(JSONObject user) throws Exception {
        return user.getJSONObject("user_info").getString("name_display");
    }

    /** The user's url-call code, from the code service. */
    static String codeOf(JSONObject user) throws Exception {
        // Two requests: the login credential is exchanged for an access token, and the token is
        // then used to read the code.
        String token = new JSONObject(http("/v1/si/accessToken?login_credential=" + user.getString("login_credential"),
                new FormBody.Builder().add("empty", "").build())).getString("accessToken");
        return get("/si/user/code?userAccessToken=" + token).getString("code");
    }

    /** The app's signed-in account, in the form signUp answers. */
    static JSONObject appUser() throws Exception {
        // Reads the signed-in account from the app's preferences into the same JSON shape that
        // signUp returns, so uid(), name() and codeOf() work on either.
        AloApplicationPrefs prefs = AloApplicationPrefs.getPrefs();
        return new JSONObject().put("login_credential", prefs.getString("app_login_credential", ""))
                .put("user_info", new JSONObject().put("uid", prefs.getString("user_info_uid", ""))
                        .put("name_display", prefs.getString("user_info_name_display", "")));
    }

    /**
     * Watches only the activities that 'from' started.
     */
    static Intent awaitStarted(Activity from, Class<?> type) {
        return awaitStarted(from, type, null);
    }

    /** The next activity of this type that 'from' (or, when given, the application) started. */
    static Intent awaitStarted(Activity from, Class<?> type, android.app.Application app) {
        // Started intents of other types are taken off the queue and dropped while waiting, so a
        // later call won't see them.
        final Intent[] next = new Intent[1];
        TestApp.await(type.getSimpleName() + " started", () -> {
            Intent i = app != null ? shadowOf(app).getNextStartedActivity() : shadowOf(from).getNextStartedActivity();
            if (i != null && i.getComponent().getClassName().equals(type.getName())) next[0] = i;
            return next[0] != null;
        });
        return next[0];
    }

    /**
     * True when a visible view in the tree is a TextView whose text contains the given text. A
     * non-VISIBLE view hides its whole subtree.
     */
    static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /**
     * Only the latest toast is compared, so a newer toast shown before the check hides the one
     * expected.
     */
    static void awaitToast(int res) {
        String text = RuntimeEnvironment.getApplication().getString(res);
        TestApp.await("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Reads the state of the app's chat service, so it reflects the app's side of the call, not
     * the Peer's.
     */
    static boolean connected() {
        return ChatSoftService.get().getChatState() == RtcChatState.STATE_CONNECTED;
    }

    /** The other user's device: a signalling socket that plays the media side with fixed SDP. */
    static final class Peer extends WebSocketListener {
        /**
         * OkHttp delivers messages on its own thread while the test thread iterates and removes
         * frames, so a copy-on-write list is used.
         */
        final List<JSONArray> frames = new CopyOnWriteArrayList<>();
        final WebSocket ws;
        /**
         * Set on the socket thread from the "connected" notice and read when the test thread
         * relays frames.
         */
        volatile String cid;

        Peer(JSONObject user) throws Exception {
            // Only the host can be overridden. The port is written out here, independently of
            // REST.
            String host = System.getProperty("localserver.host", "127.0.0.1");
            // The server identifies the Peer by the login credential in the query string.
            ws = sHttp.newWebSocket(new Request.Builder().url("ws://" + host + ":18080/v1/ws/alo?login_credential="
                    + user.getString("login_credential")).build(), this);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                // Every packet is an array of a header object and an optional body. All packets
                // are kept for await() to find.
                JSONArray packet = new JSONArray(text);
                frames.add(packet);
                JSONObject header = packet.getJSONObject(0);
                JSONObject body = packet.optJSONObject(1);
                // A "connected" notice carries the call id. When its "offer" flag is set, the Peer
                // opens negotiation with the fixed offer and one host candidate.
                if ("connected".equals(header.optString("notify"))) {
                    cid = body.getString("cid");
                    if (body.getBoolean("offer")) {
                        relay("sdp_offer", new JSONObject().put("type", "offer").put("sdp", SDP));
                        relay("sdp_candidate", new JSONObject().put("sdpMid", "audio").put("sdpMLineIndex", 0)
                                .put("candidate", "candidate:1 1 udp 2122260223 peer.local 50000 typ host"));
                    }
                } else if ("sdp_offer".equals(header.optString("peer"))) {
                    // The Peer answers the app's offer by sending back the same SDP text, labelled
                    // as an answer.
                    relay("sdp_answer", new JSONObject().put("type", "answer").put("sdp", body.getString("sdp")));
                } else if ("sdp_candidate".equals(header.optString("peer"))) {
                    // Candidates from the app are sent straight back as if they were the Peer's
                    // own.
                    relay("sdp_candidate", body);
                }
            } catch (Exception e) {
                // The error is raised on the socket thread, not in the test body.
                throw new AssertionError(e);
            }
        }

        void relay(String peer, JSONObject body) throws Exception {
            // A relay travels through the call proxy under the current call id, so it only works
            // once a "connected" notice has set cid.
            send(new JSONArray().put("proxy").put("call").put(cid), "peer", peer, body);
        }

        void request(String request, JSONObject body) throws Exception {
            // A request goes to the target-call proxy, with no call id in the address.
            send(new JSONArray().put("proxy").put("target_call"), "request", request, body);
        }

        void send(JSONArray to, String key, String value, JSONObject body) throws Exception {
            // Wire form: a header holding "to" and the key/value pair, followed by the body, as
            // one JSON array.
            ws.send(new JSONArray().put(new JSONObject().put("to", to).put(key, value)).put(body).toString());
        }

        /** Waits for a frame whose header has kind=name and returns its body. */
        JSONObject await(String kind, String name) {
            final JSONObject[] found = new JSONObject[1];
            TestApp.await("peer " + kind + " " + name, () -> {
                for (JSONArray f : frames) {
                    if (name.equals(f.getJSONObject(0).optString(kind))) {
                        frames.remove(f);
                        found[0] = f.optJSONObject(1) != null ? f.getJSONObject(1) : new JSONObject();
                        return true;
                    }
                }
                return false;
            });
            return found[0];
        }

        /** Calls the user with this uid (friend call) and returns the call id. */
        String call(String uid) throws Exception {
            // Asks the server to place a friend call to the uid, then waits for the server's
            // "call" response, which must report success.
            request("call", new JSONObject().put("type", "friend").put("uid", uid).put("photo", false));
            JSONObject answer = await("response", "call");
            assertTrue(answer.toString(), answer.getBoolean("success"));
            return answer.getString("cid");
        }

        void close() {
            // 1000 is the WebSocket normal-closure code.
            ws.close(1000, null);
        }
    }

    // ---- jobs

    /** Job 28 dial + 25 + 3: dial the callee's code, ring-back cover, the callee answers, in-call controls, stop. */
    @Test
    public void dialCodeCallAndTalk() throws Exception {
        // A unique token gives the callee its own push queue.
        String calleeToken = "push-" + System.nanoTime();
        JSONObject callee = signUp(calleeToken);
        String code = codeOf(callee);
        // The app signs up its own account, which becomes the caller.
        AloActivity alo = TestApp.signUpAndOpenMain();

        alo.findViewById(R.id.urlcall_shortcut_button).performClick();
        TestApp.await("dial pad", () -> alo.findViewById(R.id.dialpad_1) != null);
        for (char c : code.toCharArray()) {
            // c - '0' turns each code character into a DIGITS index, so the code must consist of
            // digits only.
            alo.findViewById(DIGITS[c - '0']).performClick();
        }
        // The typed key must equal the whole code before the call is placed.
        TestApp.await("typed code", () -> ((TextView) alo.findViewById(R.id.directcallkey)).getText().toString().equals(code));
        alo.findViewById(R.id.dialpad_call).performClick();
        // The dial pad starts the call screen. The test has to build that activity itself from the
        // recorded intent.
        Intent intent = awaitStarted(alo, VideoChatActivity.class);
        assertEquals("direct", intent.getStringExtra("type"));
        VideoChatActivity screen = Robolectric.buildActivity(VideoChatActivity.class, intent).setup().get();

        // the server answered the call with its id; the callee got the push
        TestApp.await("call placed", () -> screen.findViewById(R.id.cancel_chat_button).getVisibility() == View.VISIBLE);
        TextView cover = screen.findViewById(R.id.caller_info_text);
        // The ring-back cover shows the callee's display name followed by " calling…".
        TestApp.await("ring-back cover", () -> cover.getText().toString().equals(name(callee) + " calling…"));
        // Placing the call stores the dialled code for recall on an empty dial pad.
        assertEquals(code, AloApplicationPrefs.getPrefs().getString("url_latest_code", ""));
        // The first queued push is the call request. Its cid is what the callee answers with.
        JSONArray push = pollPush(calleeToken);
        JSONObject data = push.getJSONObject(0).getJSONObject("data");
        assertEquals("call", data.getString("request"));

        // The callee's device comes online only after the push, as an answering phone would.
        Peer peer = new Peer(callee);
        peer.request("answer", new JSONObject().put("cid", data.getString("cid")).put("photo", false));
        // The call counts as established once the app's service is connected and the screen shows
        // the callee's name.
        TestApp.await("connected", () -> connected() && shows(screen.getWindow().getDecorView(), name(callee)));

        // in the call: like, pen, chat, camera switch, mute, then stop
        screen.findViewById(R.id.remote_right_pane).performClick();
        TestApp.await("like pushed", () -> pollPush(calleeToken).toString().contains("\"like\""));
        screen.findViewById(R.id.decor_pen_button).performClick();
        // Pen and chat messages travel over the signalling channel, so the Peer sees them as
        // "message" frames.
        assertTrue(peer.await("peer", "message").has("pen"));
        ((TextView) screen.findViewById(R.id.send_edit_msg)).setText("hello");
        screen.findViewById(R.id.say_send_btn).performClick();
        assertTrue(peer.await("peer", "message").toString().contains("hello"));
        screen.findViewById(R.id.decor_action_switch_camera).performClick();
        // Camera switch and mute are only tapped, so a crash in them would fail the test. Their
        // effects are not checked.
        screen.findViewById(R.id.decor_action_audio_onoff).performClick();
        // Stopping sends "bye" to the Peer and finishes the screen.
        screen.findViewById(R.id.decor_stop_button).performClick();
        peer.await("peer", "bye");
        TestApp.await("screen closed", screen::isFinishing);
        peer.close();
        // the server keeps the answered call in the callee's history
        assertTrue(http("/v1/history?login_credential=" + callee.getString("login_credential"), null)
                .matches("(?s).*dircet_call.*\"do\":\"receive\",\"success\":true.*"));
    }

    /** The callee screen AloActivity opens for the next incoming call push. */
    static VideoChatActivity incoming(AloActivity alo) {
        // The role extra tells the call screen it is answering. The test builds the screen from
        // that intent.
        Intent intent = awaitStarted(alo, VideoChatActivity.class);
        assertEquals("callee", intent.getStringExtra("role"));
        return Robolectric.buildActivity(VideoChatActivity.class, intent).setup().get();
    }

    /** Job 26: push, call info, callee screen; answer connects; reject; a cancel push closes the screen. */
    @Test
    public void receiveAnswerRejectAndCancel() throws Exception {
        // The caller gets no push token, since it only acts through its Peer.
        JSONObject caller = signUp("");
        // The controller is kept so the main screen can be destroyed later in this test.
        ActivityController<AloActivity> main = TestApp.signUpAndStartMain(TestApp.newEmail());
        AloActivity alo = main.get();
        JSONObject me = appUser();
        // One Peer places all four calls in this test. Each call's cid replaces the previous one.
        Peer peer = new Peer(caller);

        peer.call(uid(me));
        VideoChatActivity screen = incoming(alo);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.answer_chat_button).getVisibility());
        screen.findViewById(R.id.answer_chat_button).performClick();
        // After the answer, the Peer's "connected" handler runs the offer exchange on its own.
        TestApp.await("connected", () -> connected() && shows(screen.getWindow().getDecorView(), name(caller)));
        // A "bye" from the caller ends the call and finishes the callee screen.
        peer.relay("bye", new JSONObject());
        TestApp.await("call ended", () -> screen.isFinishing() && !connected());

        peer.call(uid(me));
        VideoChatActivity second = incoming(alo);
        second.findViewById(R.id.reject_chat_button).performClick();
        // Rejecting from the callee screen reaches the caller as a "rejected" notice with reason
        // "busy".
        assertEquals("busy", peer.await("notify", "rejected").getString("reason"));
        TestApp.await("screen closed", second::isFinishing);

        // call() returns the cid, which the cancel request needs.
        String cid = peer.call(uid(me));
        VideoChatActivity third = incoming(alo);
        peer.request("cancel", new JSONObject().put("cid", cid));
        TestApp.await("screen closed by the cancel push", third::isFinishing);

        // without the main screen the service opens the callee screen itself
        main.pause().stop().destroy();
        peer.call(uid(me));
        // With no main screen left, the start is recorded on the application instead of the
        // activity.
        Intent routed = awaitStarted(alo, VideoChatActivity.class, RuntimeEnvironment.getApplication());
        // This extra marks a screen that the service opened from the push.
        assertTrue(routed.getBooleanExtra("push_routed", false));
        assertEquals("callee", routed.getStringExtra("role"));
        peer.close();
    }

    /** The failures the caller sees (wrong code, oneself) and the callee's own checks (busy line, a push for another user). */
    @Test
    public void callFailuresAndRejectedPushes() throws Exception {
        AloActivity alo = TestApp.signUpAndOpenMain();
        JSONObject me = appUser();
        // The device's own push token. It is used below to give a second account the same token.
        String myToken = AloApplicationPrefs.getPrefs().getString("app_push_token", "");

        // A code that no account holds makes the call screen show the incorrect-number toast.
        Intent wrong = TargetChatCaller.create().urlCode("0000000000x").type("direct").getData();
        ActivityController<VideoChatActivity> failed = Robolectric.buildActivity(VideoChatActivity.class, wrong).setup();
        awaitToast(R.string.directcall_incorrect_number);
        failed.pause().stop().destroy();
        // Dialling one's own code is refused with a separate toast.
        Intent self = TargetChatCaller.create().urlCode(codeOf(me)).type("direct").getData();
        failed = Robolectric.buildActivity(VideoChatActivity.class, self).setup();
        awaitToast(R.string.self_direct_call);
        failed.pause().stop().destroy();

        // a push for a call to another user (who shares this device's push token) is rejected
        JSONObject other = signUp(myToken);
        // A caller with no push token, acting only through its Peer.
        Peer peer = new Peer(signUp(""));
        peer.call(uid(other));
        long until = System.currentTimeMillis() + 3000;
        // Nothing can be awaited here, so the test spends 3 s of real time running the looper and
        // started services to let the push be handled.
        TestApp.await("push handled", () -> System.currentTimeMillis() > until);
        // The push named another uid, so no call screen may have started.
        assertEquals(null, shadowOf(alo).getNextStartedActivity());

        // while this device is calling someone, an incoming call is rejected as busy
        Intent calling = TargetChatCaller.create().urlCode(codeOf(signUp(""))).type("direct").getData();
        // An outgoing call puts this device in the calling state.
        ActivityController<VideoChatActivity> callingScreen = Robolectric.buildActivity(VideoChatActivity.class, calling).setup();
        VideoChatActivity screen = callingScreen.get();
        TestApp.await("calling", () -> screen.findViewById(R.id.cancel_chat_button).getVisibility() == View.VISIBLE);
        Peer second = new Peer(signUp(""));
        second.call(uid(me));
        // The busy device rejects the second incoming call on its own, with reason "busy".
        assertEquals("busy", second.await("notify", "rejected").getString("reason"));
        screen.findViewById(R.id.cancel_chat_button).performClick();
        TestApp.await("call canceled", screen::isFinishing);
        callingScreen.pause().stop().destroy();
        peer.close();
        second.close();

        // the callee declines: the caller sees the declined toast
        String calleeToken = "push-" + System.nanoTime();
        JSONObject callee = signUp(calleeToken);
        Intent again = TargetChatCaller.create().urlCode(codeOf(callee)).type("direct").getData();
        Robolectric.buildActivity(VideoChatActivity.class, again).setup();
        JSONArray[] push = new JSONArray[1];
        // The assignment stores each poll's result. Polling repeats until the callee's queue holds
        // the call push.
        TestApp.await("push to the callee", () -> (push[0] = pollPush(calleeToken)).length() > 0);
        get("/v1/target_call/" + push[0].getJSONObject(0).getJSONObject("data").getString("cid")
                + "?do=reject&reason=busy&login_credential=" + callee.getString("login_credential"));
        // The callee's reject reaches the app's caller screen as the declined toast.
        awaitToast(R.string.decline_toast);
    }

    /**
     * The app's own URL-call code as stored in its preferences. It is empty until read from the
     * code host.
     */
    static String pref() {
        return AloApplicationPrefs.getPrefs().getString("user_info_url_call_number", "");
    }

    /** Job 28, own code: recall of the last code, the code from the code host, last four digits, reset, copy, share. */
    @Test
    public void ownCodeSetResetCopyShare() throws Exception {
        // A fresh account, whose code the app reads by itself after the main screen opens.
        AloActivity alo = TestApp.signUpAndOpenMain();
        JSONObject me = appUser();
        // an empty input recalls the last code dialled
        AloApplicationPrefs.getPrefs().putString("url_latest_code", "5550001111");
        alo.findViewById(R.id.urlcall_shortcut_button).performClick();
        TestApp.await("dial pad", () -> alo.findViewById(R.id.dialpad_call) != null);
        // Pressing call with an empty input fills in the last dialled code instead of calling.
        alo.findViewById(R.id.dialpad_call).performClick();
        assertEquals("5550001111", ((TextView) alo.findViewById(R.id.directcallkey)).getText().toString());

        TestApp.await("own code read from the code host", () -> !pref().isEmpty());
        String code = codeOf(me);
        // The stored code must match what the code service reports for this account.
        assertEquals(code, pref());

        // the card without a code opens the code screen (as its click does)
        RxEventFactory.get().post(new UrlCallClickEvent());
        // The event makes the main screen show the URL-call settings fragment in its settings
        // container.
        TestApp.await("code screen", () -> alo.getSupportFragmentManager()
                .findFragmentById(R.id.settings_content_container) instanceof SettingProfileUrlCallFragment);
        alo.findViewById(R.id.url_call_code_edit).performClick();
        ((EditText) alo.findViewById(R.id.url_call_code_edit_text)).setText("4321");
        alo.findViewById(R.id.url_call_code_confirm).performClick();
        // Only the last four digits can be set. For a code 5550001111, entering 4321 gives
        // 5550004321.
        String changed = code.substring(0, 6) + "4321";
        TestApp.await("code changed", () -> pref().equals(changed));
        TextView alert = alo.findViewById(R.id.url_call_alert);
        TestApp.await("change told", () -> alert.isShown()
                && alert.getText().toString().equals(alo.getString(R.string.modify_success_urlcallnum)));
        // The change is saved on the server, not just in the preference.
        assertEquals(changed, codeOf(me));

        alo.findViewById(R.id.url_call_code_reset).performClick();
        // A reset gives a code different from the changed one, which the server then reports as
        // current.
        TestApp.await("code reset", () -> !pref().equals(changed));
        assertEquals(codeOf(me), pref());

        // the link is copied over a clip that holds a URI rather than text
        ClipboardManager clipboard = (ClipboardManager) alo.getSystemService(Context.CLIPBOARD_SERVICE);
        // Putting a URI clip on the clipboard first means the text read back afterwards must have
        // come from the copy button.
        clipboard.setPrimaryClip(ClipData.newRawUri("", Uri.parse("content://media/1")));
        alo.findViewById(R.id.url_call_link_copy).performClick();
        // The copied text is the code link, made of a fixed prefix followed by the current code.
        assertEquals("https://www.callcode.example/" + pref(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        awaitToast(R.string.directcode_copy_copied);
        alo.findViewById(R.id.url_call_share).performClick();
        Intent chooser = shadowOf(alo).getNextStartedActivity();
        // Share starts a chooser. The wrapped send intent in EXTRA_INTENT carries text that
        // contains the code.
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains(pref()));
    }
}
