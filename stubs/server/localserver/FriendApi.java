// Part of the local replacement of the app's server (stubs/server; see LocalServer), not app code.
package localserver;

import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import okhttp3.mockwebserver.MockResponse;

/**
 * Friends: request, accept, reject, hide, show, block and unblock, and the list of relations
 * changed since a timestamp. Each user keeps his own view of each other user (User.relations).
 */
final class FriendApi {

    private final Store store;

    FriendApi(Store store) {
        this.store = store;
    }

    MockResponse handle(Req r) {
        if (!r.path.equals("/v1/friend")) return null;
        User me = store.userByCredential(r.param("login_credential"));
        if (me == null) return Req.error(401, "invalid_credential");
        if (r.param("do") == null) return list(me, Long.parseLong(r.param("timestamp", "0")));
        String what = r.param("do");
        User other = store.users.get(r.param("fid", ""));
        JsonObject o = new JsonObject();
        boolean done = other != null && other != me && command(me, other, what);
        o.addProperty("success", done);
        JsonObject result = new JsonObject();
        result.addProperty("do", what);
        result.addProperty("fid", r.param("fid", ""));
        o.add("result", result);
        return Req.json(o);
    }

    private boolean command(User me, User other, String what) {
        long now = System.currentTimeMillis();
        User.Relation mine = me.relations.get(other.uid);
        User.Relation theirs = other.relations.get(me.uid);
        String myState = mine == null ? "" : mine.state;
        String theirState = theirs == null ? "" : theirs.state;
        switch (what) {
            case "request":
                if (myState.equals("block") || theirState.equals("block")) return false;
                if (myState.equals("request")) {
                    // both asked: they are friends
                    set(me, other, "normal", now);
                    set(other, me, "normal", now);
                    return true;
                }
                if (!myState.isEmpty()) return false;
                set(me, other, "request_sent", now);
                set(other, me, "request", now);
                JsonObject push = new JsonObject();
                push.addProperty("push", "friend");
                push.addProperty("type", "request");
                push.addProperty("display_name", me.nameDisplay);
                store.push(other, push);
                return true;
            case "accept":
                if (!myState.equals("request")) return false;
                set(me, other, "normal", now);
                set(other, me, "normal", now);
                return true;
            case "reject":
                if (!myState.equals("request")) return false;
                me.relations.remove(other.uid);
                other.relations.remove(me.uid);
                return true;
            case "hide":
                if (!myState.equals("normal")) return false;
                set(me, other, "hide", now);
                return true;
            case "show":
                if (!myState.equals("hide")) return false;
                set(me, other, "normal", now);
                return true;
            case "block":
                set(me, other, "block", now);
                return true;
            case "unblock":
                if (!myState.equals("block")) return false;
                if (theirState.equals("normal") || theirState.equals("hide")) {
                    set(me, other, "normal", now);
                } else {
                    me.relations.remove(other.uid);
                    if (theirState.equals("request_sent")) other.relations.remove(me.uid);
                }
                return true;
            default:
                return false;
        }
    }

    private static void set(User owner, User other, String state, long now) {
        owner.relations.put(other.uid, new User.Relation(state, now));
    }

    private MockResponse list(User me, long since) {
        JsonObject result = new JsonObject();
        String[] states = {"normal", "hide", "block", "request", "request_sent"};
        for (String s : states) result.add(s, new JsonArray());
        long latest = since;
        for (Map.Entry<String, User.Relation> e : me.relations.entrySet()) {
            User.Relation rel = e.getValue();
            User other = store.users.get(e.getKey());
            if (other == null || rel.timestamp <= since) continue;
            result.getAsJsonArray(rel.state).add(other.friendEntry());
            latest = Math.max(latest, rel.timestamp);
        }
        result.addProperty("timestamp", latest);
        JsonObject o = Req.ok();
        o.add("result", result);
        return Req.json(o);
    }
}
