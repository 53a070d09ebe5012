// Part of the local replacement of the app's server (stubs/server; see LocalServer), not app code.
package localserver;

import com.google.gson.JsonObject;

import okhttp3.mockwebserver.MockResponse;

/**
 * Accounts: e-mail sign-up and log-in, log-in by the Facebook ("fb.") and Google ("g.") sign-in
 * tokens and by a stored credential, sign-out, the si access token, the Facebook id look-up and
 * the discover params.
 */
final class AuthApi {

    private final Store store;
    private final String restUrl;
    private final String websocketUrl;

    AuthApi(Store store, String restUrl, String websocketUrl) {
        this.store = store;
        this.restUrl = restUrl;
        this.websocketUrl = websocketUrl;
    }

    MockResponse handle(Req r) {
        switch (r.method + " " + r.path) {
            case "GET /v1/auth":
                return auth(r);
            case "POST /v1/users":
                return signUp(r);
            case "GET /v1/signout":
                store.credentials.remove(r.param("login_credential"));
                return Req.json(Req.ok());
            case "POST /v1/si/accessToken":
                return siToken(r);
            case "GET /v1/users/facebook":
                return lookUpFacebook(r);
            case "GET /v1/params/discover":
                JsonObject params = Seed.params();
                params.addProperty("success", true);
                return Req.json(params);
            default:
                return null;
        }
    }

    private MockResponse auth(Req r) {
        String type = r.param("type", "");
        User user;
        String credential;
        switch (type) {
            case "email":
                user = store.userByEmail(r.param("id", ""));
                if (user == null || !user.password.equals(r.param("password", ""))) {
                    return Req.error(401, "invalid_user");
                }
                credential = store.newCredential(user);
                break;
            case "login":
                credential = r.param("login_credential");
                user = store.userByCredential(credential);
                if (user == null) {
                    return Req.error(401, "invalid_credential");
                }
                break;
            case "facebook":
            case "google":
                user = oAuthUser(type, r.param("access_token", ""));
                if (user == null) {
                    return Req.error(401, "invalid_token");
                }
                credential = store.newCredential(user);
                break;
            default:
                return Req.error(400, "invalid_type");
        }
        return Req.json(answer(user, credential, r));
    }

    /** The account of a sign-in stand-in token, made on first use. */
    private User oAuthUser(String type, String token) {
        String prefix = type.equals("facebook") ? "fb." : "g.";
        if (!token.startsWith(prefix) || token.length() == prefix.length()) return null;
        String id = token.substring(prefix.length());
        User user = type.equals("facebook") ? store.userByFacebookId(id) : store.userByGoogleAccount(id);
        if (user == null) {
            user = store.newUser(type);
            if (type.equals("facebook")) {
                user.facebookId = id;
                user.name = id;
            } else {
                user.googleAccount = id;
                user.email = id.contains("@") ? id : "";
                user.name = id.contains("@") ? id.substring(0, id.indexOf('@')) : id;
            }
            user.nameDisplay = user.name;
        }
        return user;
    }

    private MockResponse signUp(Req r) {
        String email = r.param("id", "");
        if (email.isEmpty() || r.param("password", "").isEmpty()) {
            return Req.error(400, "invalid_parameter");
        }
        if (store.userByEmail(email) != null) {
            JsonObject error = new JsonObject();
            error.addProperty("error", "registered_email");
            return Req.json(400, error);
        }
        User user = store.newUser(r.param("id_type", "email"));
        user.email = email;
        user.password = r.param("password");
        user.name = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
        user.nameDisplay = user.name;
        user.gender = r.param("gender", "");
        String birthday = r.param("birthday", "");
        if (birthday.matches("\\d{8}")) {
            user.birthYear = Integer.parseInt(birthday.substring(0, 4));
            user.birthMonth = Integer.parseInt(birthday.substring(4, 6));
            user.birthDay = Integer.parseInt(birthday.substring(6, 8));
        }
        return Req.json(answer(user, store.newCredential(user), r));
    }

    /** Stores the device values sent with every auth call and builds the AuthApiResponse. */
    private JsonObject answer(User user, String credential, Req r) {
        String pushToken = r.param("push_token", "");
        if (!pushToken.isEmpty()) user.pushToken = pushToken;
        if (!r.param("locale", "").isEmpty()) user.locale = r.param("locale");
        if (!r.param("timezone", "").isEmpty()) user.timezone = r.param("timezone");
        JsonObject o = Req.ok();
        o.addProperty("login_credential", credential);
        o.addProperty("rest", restUrl);
        o.addProperty("websocket", websocketUrl);
        o.add("user_info", user.info());
        return o;
    }

    private MockResponse siToken(Req r) {
        User user = store.userByCredential(r.param("login_credential"));
        if (user == null) return Req.error(401, "invalid_credential");
        String token = store.token();
        store.siTokens.put(token, user.uid);
        JsonObject o = new JsonObject();
        o.addProperty("accessToken", token);
        return Req.json(o);
    }

    private MockResponse lookUpFacebook(Req r) {
        User user = store.userByFacebookId(r.param("id", ""));
        if (user == null) return Req.error(404, "not_found");
        JsonObject o = Req.ok();
        o.addProperty("uid", user.uid);
        return Req.json(o);
    }
}
