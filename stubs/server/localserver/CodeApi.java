// Part of the local replacement of the app's server (stubs/server; see LocalServer), not app code.
package localserver;

import com.google.gson.JsonObject;

import okhttp3.mockwebserver.MockResponse;

/**
 * The url-call code service of the code host (www.api.example:30443): a user's 10-digit code,
 * setting one of his choice and drawing a new one. Callers name themselves by si access token.
 */
final class CodeApi {

    private final Store store;

    CodeApi(Store store) {
        this.store = store;
    }

    MockResponse handle(Req r) {
        if (!r.path.startsWith("/si/user/code")) return null;
        String uid = store.siTokens.get(r.param("userAccessToken", ""));
        User me = uid == null ? null : store.users.get(uid);
        if (me == null) return Req.error(401, "invalid_token");
        switch (r.method + " " + r.path) {
            case "GET /si/user/code":
                if (me.code == null) me.code = store.newCode();
                return answer(me);
            case "POST /si/user/code/setWithNumeric10": {
                String code = r.param("code", "");
                if (!code.matches("\\d{10}")) return Req.error(400, "invalid_code");
                User owner = store.userByCode(code);
                if (owner != null && owner != me) return Req.error(409, "code_in_use");
                me.code = code;
                return answer(me);
            }
            case "POST /si/user/code/resetWithNumeric10":
                me.code = store.newCode();
                return answer(me);
            default:
                return Req.error(404, "not_found");
        }
    }

    private static MockResponse answer(User me) {
        JsonObject o = new JsonObject();
        o.addProperty("code", me.code);
        return Req.json(o);
    }
}
