// Part of the local replacement of the app's server (stubs/server; see LocalServer), not app code.
package localserver;

import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import okhttp3.mockwebserver.MockResponse;

/** Inventory: stars, tickets, owned fx items, the gift inbox, receiving and giving stars. */
final class InventoryApi {

    private final Store store;

    InventoryApi(Store store) {
        this.store = store;
    }

    MockResponse handle(Req r) {
        switch (r.path) {
            case "/v1/inventory/star":
            case "/v1/inventory2":
            case "/v1/inventory2/inbox":
            case "/v1/inventory2/receive":
            case "/v1/inventory2/gift_star":
            case "/v1/inventory/item":
                break;
            default:
                return null;
        }
        User me = store.userByCredential(r.param("login_credential"));
        if (me == null) return Req.error(401, "invalid_credential");
        long now = System.currentTimeMillis();
        JsonObject o = Req.ok();
        switch (r.path) {
            case "/v1/inventory/star":
                o.addProperty("star", me.star);
                return Req.json(o);
            case "/v1/inventory2": {
                o.addProperty("star", me.star);
                JsonArray tickets = new JsonArray();
                for (Map.Entry<String, Long> t : me.tickets.entrySet()) {
                    if (t.getValue() <= now) continue;
                    JsonObject ticket = new JsonObject();
                    ticket.addProperty("subject", t.getKey());
                    ticket.addProperty("end", Long.toString(t.getValue()));
                    tickets.add(ticket);
                }
                o.add("tickets", tickets);
                o.add("ticket", tickets);
                o.add("inbox", inbox(me));
                return Req.json(o);
            }
            case "/v1/inventory2/inbox":
                o.add("inbox", inbox(me));
                return Req.json(o);
            case "/v1/inventory2/receive":
                return receive(me, r.param("tid", ""));
            case "/v1/inventory2/gift_star":
                return gift(me, store.users.get(r.param("to", "")), r.intParam("star", 0));
            default: {
                JsonObject items = new JsonObject();
                // expired ones too: the app shows them as expired (MyFxItem)
                for (Map.Entry<String, Long> e : me.items.entrySet()) {
                    JsonObject end = new JsonObject();
                    end.addProperty("end", e.getValue());
                    items.add(e.getKey(), end);
                }
                o.add("item", items);
                return Req.json(o);
            }
        }
    }

    private static JsonArray inbox(User me) {
        JsonArray a = new JsonArray();
        me.inbox.values().forEach(a::add);
        return a;
    }

    private MockResponse receive(User me, String tid) {
        JsonObject entry = me.inbox.remove(tid);
        JsonObject result = new JsonObject();
        int star = entry == null ? 0 : Integer.decode(entry.getAsJsonObject("object").get("star").getAsString());
        me.star += star;
        result.addProperty("star", star);
        result.addProperty("star_balance", me.star);
        JsonObject o = entry == null ? Req.fail("not_found") : Req.ok();
        o.add("result", result);
        return Req.json(o);
    }

    /** Moves stars from the sender's balance to the receiver's inbox. */
    private MockResponse gift(User me, User to, int star) {
        JsonObject result = new JsonObject();
        JsonObject o;
        if (to == null || to == me || star <= 0) {
            o = Req.fail("invalid_parameter");
            result.addProperty("star", 0);
        } else if (me.star < star) {
            o = Req.fail("not_enough_star");
            result.addProperty("star", 0);
        } else {
            me.star -= star;
            String tid = store.newTid();
            JsonObject object = new JsonObject();
            object.addProperty("display_name", me.nameDisplay);
            object.addProperty("star", Integer.toString(star));
            JsonObject entry = new JsonObject();
            entry.addProperty("tid", tid);
            entry.addProperty("type", "gift_star");
            entry.add("object", object);
            to.inbox.put(tid, entry);

            JsonObject sent = new JsonObject();
            sent.addProperty("do", "give");
            sent.addProperty("star", star);
            store.addHistory(me, "gift_star", to, sent);
            JsonObject received = new JsonObject();
            received.addProperty("do", "receive");
            received.addProperty("star", star);
            store.addHistory(to, "gift_star", me, received);

            JsonObject push = new JsonObject();
            push.addProperty("push", "inventory");
            push.addProperty("type", "gift_star");
            push.addProperty("display_name", me.nameDisplay);
            store.push(to, push);

            o = Req.ok();
            result.addProperty("star", star);
            result.addProperty("display_name", to.nameDisplay);
            result.addProperty("id", to.uid);
        }
        result.addProperty("star_balance", me.star);
        o.add("result", result);
        return Req.json(o);
    }
}
