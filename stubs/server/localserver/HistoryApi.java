// Part of the local replacement of the app's server (stubs/server; see LocalServer), not app code.
package localserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import okhttp3.mockwebserver.MockResponse;

/**
 * History (list, delete, clear, recent tid), announcements and abuse reports. History entries
 * are written by the areas where things happen (calls, likes, gifts).
 */
final class HistoryApi {

    private final Store store;
    /** reporter uid, reported uid, type, time */
    final List<String[]> reports = new ArrayList<>();

    HistoryApi(Store store) {
        this.store = store;
        JsonObject announcement = new JsonObject();
        announcement.addProperty("tid", store.newTid());
        announcement.addProperty("timestamp", System.currentTimeMillis());
        announcement.addProperty("type", "announcement");
        announcement.add("object", Seed.parse(Seed.WELCOME_ANNOUNCEMENT));
        store.announcements.add(announcement);
    }

    MockResponse handle(Req r) {
        switch (r.path) {
            case "/v1/history":
            case "/v1/history/recent_tid":
            case "/v1/announcement":
            case "/v1/abuse":
                break;
            default:
                return null;
        }
        User me = store.userByCredential(r.param("login_credential"));
        if (me == null) return Req.error(401, "invalid_credential");
        switch (r.path) {
            case "/v1/announcement":
                return list(store.announcements, r);
            case "/v1/history/recent_tid": {
                JsonObject o = Req.ok();
                o.addProperty("tid", me.history.isEmpty() ? "" : me.history.getFirst().get("tid").getAsString());
                return Req.json(o);
            }
            case "/v1/abuse": {
                User reported = store.users.get(r.param("uid", ""));
                if (reported == null) return Req.json(Req.fail("not_found"));
                reports.add(new String[]{me.uid, reported.uid, r.param("type", "etc"), Long.toString(System.currentTimeMillis())});
                return Req.json(Req.ok());
            }
            default:
                switch (r.param("do", "list")) {
                    case "delete":
                        Set<String> tids = new HashSet<>(r.params("tid"));
                        me.history.removeIf(h -> tids.contains(h.get("tid").getAsString()));
                        return Req.json(Req.ok());
                    case "clear":
                        me.history.clear();
                        return Req.json(Req.ok());
                    default:
                        return list(me.history, r);
                }
        }
    }

    /**
     * Entries newest first ("desc", the default) or oldest first ("asc"); a tid asks for the page
     * after that entry.
     */
    private static MockResponse list(List<JsonObject> entries, Req r) {
        boolean asc = r.param("order", "desc").equalsIgnoreCase("asc");
        int limit = r.intParam("limit", 50);
        String after = r.param("tid");
        List<JsonObject> ordered = new ArrayList<>(entries);
        if (asc) java.util.Collections.reverse(ordered);
        JsonArray list = new JsonArray();
        for (JsonObject e : ordered) {
            if (after != null) {
                long tid = Long.parseLong(e.get("tid").getAsString());
                long from = Long.parseLong(after);
                if (asc ? tid <= from : tid >= from) continue;
            }
            if (limit > 0 && list.size() >= limit) break;
            list.add(e);
        }
        JsonObject o = Req.ok();
        o.add("list", list);
        return Req.json(o);
    }
}
