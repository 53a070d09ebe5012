// Part of the local replacement of the app's server (stubs/server; see LocalServer), not app code.
package localserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * WebSocket signalling (/v1/ws/alo): random matching (discover_call), target calls (call, answer,
 * cancel; the callee is told by push, rejects over REST), relay of peer frames between the two
 * sides of a call, keepalive, and the notifications connected, rejected, obsoleted and error.
 * Every frame is a JSON array [header, body].
 */
final class Signalling {

    /** One socket, opened with a login credential. */
    final class Conn extends WebSocketListener {
        final String credential;
        final User user;
        WebSocket ws;
        /** filters of a waiting discover_call request, null when not waiting */
        JsonObject discover;
        int cost;
        Call call;

        Conn(String credential, User user) {
            this.credential = credential;
            this.user = user;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            synchronized (store) {
                ws = webSocket;
                opened(this);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            synchronized (store) {
                try {
                    frame(this, text);
                } catch (RuntimeException e) {
                    System.err.println("[localserver] bad frame from " + user.uid + ": " + text + " (" + e + ")");
                }
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            synchronized (store) {
                gone(this);
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            synchronized (store) {
                gone(this);
            }
        }
    }

    /** A call between two sockets; a target call has no callee socket until it is answered. */
    static final class Call {
        final String cid;
        final String proxy;
        final String type;
        final User callerUser;
        final User calleeUser;
        final String code;
        Conn caller;
        Conn callee;
        boolean connected;

        Call(String cid, String proxy, String type, User callerUser, User calleeUser, String code) {
            this.cid = cid;
            this.proxy = proxy;
            this.type = type;
            this.callerUser = callerUser;
            this.calleeUser = calleeUser;
            this.code = code;
        }
    }

    private final Store store;
    private final List<Conn> conns = new ArrayList<>();
    private final List<Conn> waiting = new ArrayList<>();
    private final Map<String, Call> calls = new HashMap<>();

    Signalling(Store store) {
        this.store = store;
    }

    /**
     * The upgrade answer for a socket request. The login credential comes in the query string
     * (login_credential or credential) or in a header (login_credential, credential, or
     * Authorization: Bearer ...). Called with the store locked.
     */
    MockResponse upgrade(Req r, RecordedRequest raw) {
        String credential = r.param("login_credential", r.param("credential"));
        if (credential == null) credential = raw.getHeader("login_credential");
        if (credential == null) credential = raw.getHeader("credential");
        String auth = raw.getHeader("Authorization");
        if (credential == null && auth != null) credential = auth.replaceFirst("^Bearer\\s+", "");
        User user = store.userByCredential(credential);
        if (user == null) return Req.error(401, "invalid_credential");
        return new MockResponse().withWebSocketUpgrade(new Conn(credential, user));
    }

    private void opened(Conn c) {
        // the same user logged in elsewhere (another credential): the older sockets are obsolete
        for (Conn old : new ArrayList<>(conns)) {
            if (old.user == c.user && !old.credential.equals(c.credential)) {
                JsonObject body = new JsonObject();
                body.addProperty("reason", "login_elsewhere");
                send(old, header("notify", "obsoleted", null, null), body);
                gone(old);
            }
        }
        conns.add(c);
    }

    private void gone(Conn c) {
        if (!conns.remove(c)) return;
        waiting.remove(c);
        c.discover = null;
        Call call = c.call;
        if (call == null) return;
        c.call = null;
        if (call.connected) {
            Conn other = call.caller == c ? call.callee : call.caller;
            if (other != null && other.call == call) {
                other.call = null;
                JsonObject body = new JsonObject();
                body.addProperty("reason", "peer_out");
                send(other, header("notify", "error", call.proxy, null), body);
            }
            calls.remove(call.cid);
        } else if (call.caller == c) {
            cancelTarget(call);
        }
    }

    private void frame(Conn c, String text) {
        JsonArray packet = JsonParser.parseString(text).getAsJsonArray();
        JsonObject header = packet.get(0).getAsJsonObject();
        JsonObject body = packet.size() > 1 && packet.get(1).isJsonObject() ? packet.get(1).getAsJsonObject() : new JsonObject();
        JsonArray to = header.has("to") ? header.getAsJsonArray("to") : new JsonArray();
        if (header.has("peer")) {
            relay(c, header.get("peer").getAsString(), to.size() > 2 ? to.get(2).getAsString() : "", packet.size() > 1 ? packet.get(1) : null);
            return;
        }
        if (!header.has("request")) return;
        String request = header.get("request").getAsString();
        String proxy = to.size() > 1 ? to.get(1).getAsString() : "";
        if (request.equals("keepalive")) {
            JsonObject message = new JsonObject();
            message.addProperty("message", "alive " + System.currentTimeMillis());
            send(c, header("response", "keepalive", null, null), message);
        } else if (proxy.equals("discover_call") && request.equals("call")) {
            discoverCall(c, body);
        } else if (proxy.equals("discover_call") && request.equals("cancel")) {
            waiting.remove(c);
            c.discover = null;
            send(c, header("response", "cancel", proxy, null), new JsonObject());
        } else if (proxy.equals("target_call") && request.equals("call")) {
            targetCall(c, body);
        } else if (proxy.equals("target_call") && request.equals("answer")) {
            targetAnswer(c, body.has("cid") ? body.get("cid").getAsString() : "");
        } else if (proxy.equals("target_call") && request.equals("cancel")) {
            Call call = calls.get(body.has("cid") ? body.get("cid").getAsString() : "");
            if (call != null && call.caller == c && !call.connected) {
                c.call = null;
                cancelTarget(call);
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("cid", call == null ? "" : call.cid);
            send(c, header("response", "cancel", proxy, null), answer);
        }
    }

    // ---- discover_call

    private void discoverCall(Conn c, JsonObject filters) {
        if (c.call != null || waiting.contains(c)) {
            send(c, header("response", "call", "discover_call", null), failure("busy"));
            return;
        }
        int cost = filterCost(c.user, filters);
        if (c.user.star < cost) {
            send(c, header("response", "call", "discover_call", null), notEnoughStar(c.user.star, cost));
            return;
        }
        c.discover = filters;
        c.cost = cost;
        waiting.add(c);
        JsonObject ok = new JsonObject();
        ok.addProperty("success", true);
        send(c, header("response", "call", "discover_call", null), ok);
        match(c);
    }

    /** Each of gender, region and age set off its free default costs stars unless a ticket covers it. */
    private static int filterCost(User user, JsonObject filters) {
        long now = System.currentTimeMillis();
        int cost = 0;
        for (String subject : new String[]{"gender", "region", "age"}) {
            JsonElement value = filters.get(subject);
            if (value != null && !value.equals(Seed.defaultValue(subject)) && !user.hasTicket(subject, now)) {
                cost += Seed.FILTER_STAR;
            }
        }
        return cost;
    }

    /** Pairs c with the longest waiting socket whose filters and c's accept each other. */
    private void match(Conn c) {
        for (Conn w : waiting) {
            if (w == c || w.user == c.user || store.blocked(w.user, c.user)) continue;
            if (!accepts(w.discover, w.user, c.user) || !accepts(c.discover, c.user, w.user)) continue;
            waiting.remove(w);
            waiting.remove(c);
            Call call = new Call(store.newId("c"), "discover_call", "discover", w.user, c.user, null);
            call.caller = w;
            call.callee = c;
            call.connected = true;
            calls.put(call.cid, call);
            w.call = call;
            c.call = call;
            w.user.star -= w.cost;
            c.user.star -= c.cost;
            JsonArray shared = sharedInterest(w.discover, c.discover);
            w.discover = null;
            c.discover = null;
            store.addHistory(w.user, "discover_call", c.user, null);
            store.addHistory(c.user, "discover_call", w.user, null);
            connected(call, shared, true);
            return;
        }
    }

    /** Whether the filters of 'self' accept 'other'. */
    private static boolean accepts(JsonObject filters, User self, User other) {
        JsonElement gender = filters.get("gender");
        if (gender != null && gender.isJsonPrimitive()) {
            String g = gender.getAsString();
            if (!g.equals("all") && !g.equals(other.gender)) return false;
        }
        JsonElement age = filters.get("age");
        if (age != null && age.isJsonObject() && !age.equals(Seed.defaultValue("age"))) {
            JsonObject a = age.getAsJsonObject();
            int otherAge = other.age();
            if (otherAge == 0 || (a.has("min") && otherAge < a.get("min").getAsInt())
                    || (a.has("max") && otherAge > a.get("max").getAsInt())) {
                return false;
            }
        }
        if (!inList(filters.get("region"), self.countryCode(), other.countryCode())) return false;
        return inList(filters.get("language"), self.language(), other.language());
    }

    /** {"type":"global"} takes anyone, "local" the own value, otherwise the listed values. */
    private static boolean inList(JsonElement filter, String own, String value) {
        if (filter == null || !filter.isJsonObject() || !filter.getAsJsonObject().has("type")) return true;
        JsonObject f = filter.getAsJsonObject();
        String type = f.get("type").getAsString();
        if (type.equals("global")) return true;
        JsonArray values = f.has("value") && f.get("value").isJsonArray() ? f.getAsJsonArray("value") : new JsonArray();
        if (type.equals("local") && values.size() == 0) return own.equalsIgnoreCase(value);
        for (JsonElement v : values) {
            if (v.getAsString().equalsIgnoreCase(value)) return true;
        }
        return false;
    }

    private static JsonArray sharedInterest(JsonObject a, JsonObject b) {
        Set<String> mine = new HashSet<>();
        JsonArray shared = new JsonArray();
        if (a.has("interest") && a.get("interest").isJsonArray()) {
            for (JsonElement e : a.getAsJsonArray("interest")) mine.add(e.getAsString());
        }
        if (b.has("interest") && b.get("interest").isJsonArray()) {
            for (JsonElement e : b.getAsJsonArray("interest")) {
                if (mine.contains(e.getAsString())) shared.add(e.getAsString());
            }
        }
        return shared;
    }

    /** notify connected to both sides; the caller side makes the SDP offer. */
    private void connected(Call call, JsonArray shared, boolean withStar) {
        String start = Long.toString(System.currentTimeMillis());
        for (Conn side : new Conn[]{call.caller, call.callee}) {
            User partner = side == call.caller ? call.calleeUser : call.callerUser;
            JsonObject body = new JsonObject();
            body.addProperty("cid", call.cid);
            body.add("partner_info", partner.profile());
            body.add("shared_interest", shared);
            if (withStar) body.addProperty("star", side.user.star);
            body.addProperty("offer", side == call.caller);
            body.addProperty("start", start);
            send(side, header("notify", "connected", call.proxy, null), body);
        }
    }

    // ---- target_call

    private void targetCall(Conn c, JsonObject body) {
        String type = body.has("type") ? body.get("type").getAsString() : "";
        User callee = null;
        String code = null;
        if (type.equals("friend") || type.equals("history")) {
            callee = store.users.get(body.has("uid") ? body.get("uid").getAsString() : "");
        } else if (type.equals("direct")) {
            code = body.has("code") ? body.get("code").getAsString() : "";
            callee = store.userByCode(code);
        }
        String reason = null;
        if (c.call != null || waiting.contains(c)) reason = "busy";
        else if (callee == null || store.blocked(c.user, callee)) reason = "not_found";
        else if (callee == c.user) reason = "self";
        else if (busy(callee)) reason = "busy";
        if (reason != null) {
            send(c, header("response", "call", "target_call", null), failure(reason));
            return;
        }
        Call call = new Call(store.newId("c"), "target_call", type, c.user, callee, code);
        call.caller = c;
        c.call = call;
        calls.put(call.cid, call);

        JsonObject ok = new JsonObject();
        ok.addProperty("success", true);
        ok.addProperty("cid", call.cid);
        ok.addProperty("type", type);
        if (code != null) ok.addProperty("code", code);
        else ok.addProperty("uid", callee.uid);
        send(c, header("response", "call", "target_call", null), ok);

        JsonObject push = new JsonObject();
        push.addProperty("push", "target_call");
        push.addProperty("request", "call");
        push.addProperty("type", type);
        push.addProperty("uid", c.user.uid);
        push.addProperty("cid", call.cid);
        push.addProperty("display_name", c.user.nameDisplay);
        if (code != null) push.addProperty("code", code);
        store.push(callee, push);
    }

    private boolean busy(User user) {
        for (Call call : calls.values()) {
            if (call.connected && (call.callerUser == user || call.calleeUser == user)) return true;
        }
        return false;
    }

    private void targetAnswer(Conn c, String cid) {
        Call call = calls.get(cid);
        if (call == null || call.connected || call.calleeUser != c.user || c.call != null) {
            JsonObject fail = failure("not_found");
            fail.addProperty("cid", cid);
            send(c, header("response", "answer", "target_call", null), fail);
            return;
        }
        call.callee = c;
        call.connected = true;
        c.call = call;
        JsonObject ok = new JsonObject();
        ok.addProperty("success", true);
        ok.addProperty("cid", cid);
        send(c, header("response", "answer", "target_call", null), ok);
        targetHistory(call, true);
        connected(call, new JsonArray(), false);
    }

    /** The caller gave up before an answer: the callee is told by push. */
    private void cancelTarget(Call call) {
        calls.remove(call.cid);
        JsonObject push = new JsonObject();
        push.addProperty("push", "target_call");
        push.addProperty("request", "cancel");
        push.addProperty("cid", call.cid);
        push.addProperty("display_name", call.callerUser.nameDisplay);
        store.push(call.calleeUser, push);
        targetHistory(call, false);
    }

    /** The callee declined (REST v1/target_call/{cid}?do=reject): the caller gets notify rejected. */
    private void rejectTarget(Call call, String reason) {
        calls.remove(call.cid);
        if (call.caller != null && call.caller.call == call) {
            call.caller.call = null;
            JsonObject body = new JsonObject();
            body.addProperty("cid", call.cid);
            body.addProperty("reason", reason);
            send(call.caller, header("notify", "rejected", "target_call", null), body);
        }
        targetHistory(call, false);
    }

    private void targetHistory(Call call, boolean success) {
        String type = call.type.equals("friend") ? "friend_call" : call.type.equals("history") ? "history_call" : "dircet_call";
        JsonObject out = new JsonObject();
        out.addProperty("do", "call");
        out.addProperty("success", success);
        store.addHistory(call.callerUser, type, call.calleeUser, out);
        JsonObject in = new JsonObject();
        in.addProperty("do", "receive");
        in.addProperty("success", success);
        store.addHistory(call.calleeUser, type, call.callerUser, in);
    }

    /** GET v1/target_call/{cid} (info) and ?do=reject&reason=... Called with the store locked. */
    MockResponse rest(Req r) {
        if (!r.path.startsWith("/v1/target_call/")) return null;
        User me = store.userByCredential(r.param("login_credential"));
        if (me == null) return Req.error(401, "invalid_credential");
        String cid = r.path.substring("/v1/target_call/".length());
        Call call = calls.get(cid);
        JsonObject o;
        if (call == null || (call.callerUser != me && call.calleeUser != me)) {
            o = Req.fail("not_found");
        } else if ("reject".equals(r.param("do"))) {
            if (call.connected || call.calleeUser != me) {
                o = Req.fail("not_found");
            } else {
                rejectTarget(call, r.param("reason", "reject"));
                o = Req.ok();
            }
        } else {
            o = Req.ok();
            o.addProperty("type", call.type);
            JsonObject info = new JsonObject();
            info.add("caller", party(call.callerUser));
            info.add("callee", party(call.calleeUser));
            o.add("call_info", info);
        }
        o.addProperty("cid", cid);
        return Req.json(o);
    }

    private static JsonObject party(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("uid", u.uid);
        o.addProperty("display_name", u.nameDisplay);
        return o;
    }

    // ---- peer relay

    private void relay(Conn c, String peer, String cid, JsonElement body) {
        Call call = calls.get(cid);
        if (call == null || !call.connected || (call.caller != c && call.callee != c)) return;
        Conn other = call.caller == c ? call.callee : call.caller;
        send(other, header("peer", peer, call.proxy, cid), body);
        if (peer.equals("bye")) {
            calls.remove(cid);
            call.caller.call = null;
            call.callee.call = null;
        }
    }

    // ---- frames

    private static JsonObject header(String kind, String name, String proxy, String cid) {
        JsonObject h = new JsonObject();
        h.addProperty(kind, name);
        JsonArray from = new JsonArray();
        from.add("proxy");
        if (proxy != null) from.add(proxy);
        if (cid != null) from.add(cid);
        h.add("from", from);
        return h;
    }

    private static JsonObject failure(String reason) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("reason", reason);
        return o;
    }

    private static JsonObject notEnoughStar(int balance, int cost) {
        JsonObject o = failure("not_enough_star");
        JsonObject details = new JsonObject();
        details.addProperty("balance", balance);
        details.addProperty("cost", cost);
        details.addProperty("lack", cost - balance);
        o.add("details", details);
        return o;
    }

    private static void send(Conn c, JsonObject header, JsonElement body) {
        if (c.ws == null) return;
        JsonArray packet = new JsonArray();
        packet.add(header);
        if (body != null) packet.add(body);
        c.ws.send(packet.toString());
    }
}
