// Part of the local replacement of the app's server (stubs/server; see LocalServer), not app code.
package localserver;

import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Everything the server keeps, in memory. Callers hold the lock of the store (synchronized on it)
 * while they read or change it.
 */
final class Store {

    private final SecureRandom random = new SecureRandom();
    private long counter = System.currentTimeMillis();

    final Map<String, User> users = new LinkedHashMap<>();
    /** login credential -> uid */
    final Map<String, String> credentials = new HashMap<>();
    /** si access token -> uid */
    final Map<String, String> siTokens = new HashMap<>();
    /** push token -> messages not yet polled */
    final Map<String, Deque<JsonObject>> pushQueues = new HashMap<>();
    /** developer payload -> {uid, product_id, used} */
    final Map<String, JsonObject> payloads = new HashMap<>();
    /** announcements, newest first */
    final List<JsonObject> announcements = new ArrayList<>();

    String newId(String prefix) {
        return prefix + Long.toString(++counter, 36);
    }

    String token() {
        byte[] b = new byte[20];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** A new tid; tids grow with time, so their order is the order of creation. */
    String newTid() {
        return Long.toString(++counter);
    }

    String newCode() {
        while (true) {
            String code = String.format("%010d", (long) (random.nextDouble() * 1e10));
            if (userByCode(code) == null) return code;
        }
    }

    User userByCredential(String credential) {
        String uid = credential == null ? null : credentials.get(credential);
        return uid == null ? null : users.get(uid);
    }

    User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.idType.equals("email") && u.email.equalsIgnoreCase(email)) return u;
        }
        return null;
    }

    User userByFacebookId(String id) {
        for (User u : users.values()) {
            if (id.equals(u.facebookId)) return u;
        }
        return null;
    }

    User userByGoogleAccount(String account) {
        for (User u : users.values()) {
            if (account.equals(u.googleAccount)) return u;
        }
        return null;
    }

    User userByCode(String code) {
        for (User u : users.values()) {
            if (code.equals(u.code)) return u;
        }
        return null;
    }

    User newUser(String idType) {
        User u = new User(newId("u"));
        u.idType = idType;
        u.star = Seed.START_STAR;
        users.put(u.uid, u);
        return u;
    }

    String newCredential(User u) {
        String c = token();
        credentials.put(c, u.uid);
        return c;
    }

    /** Queues a push message for the user's registered push token. */
    void push(User to, JsonObject data) {
        if (to.pushToken == null || to.pushToken.isEmpty()) return;
        JsonObject m = new JsonObject();
        m.addProperty("from", Seed.PUSH_SENDER);
        m.add("data", data);
        pushQueues.computeIfAbsent(to.pushToken, k -> new ArrayDeque<>()).add(m);
    }

    JsonArray pollPush(String token) {
        JsonArray a = new JsonArray();
        Deque<JsonObject> q = pushQueues.remove(token);
        if (q != null) q.forEach(a::add);
        return a;
    }

    /** Adds a history entry about 'other' to the history of 'owner'; extra fields go to object. */
    JsonObject addHistory(User owner, String type, User other, JsonObject object) {
        JsonObject o = object == null ? new JsonObject() : object;
        o.addProperty("id", other.uid);
        o.addProperty("display_name", other.nameDisplay);
        JsonObject h = new JsonObject();
        h.addProperty("tid", newTid());
        h.addProperty("timestamp", System.currentTimeMillis());
        h.addProperty("type", type);
        h.add("object", o);
        owner.history.addFirst(h);
        return h;
    }

    boolean blocked(User a, User b) {
        User.Relation ab = a.relations.get(b.uid);
        User.Relation ba = b.relations.get(a.uid);
        return (ab != null && ab.state.equals("block")) || (ba != null && ba.state.equals("block"));
    }
}
