// Part of the local replacement of the app's server (stubs/server; see LocalServer), not app code.
package localserver;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import com.google.gson.JsonObject;

/** One account with everything the server keeps about it. */
final class User {

    /** Photo set of one slot: key "" is the default set, "1".."3" the slots. */
    static final class Photos {
        byte[] main;
        byte[] back;
        byte[] thumb;
    }

    /** This user's view of another user: normal, hide, block, request or request_sent. */
    static final class Relation {
        String state;
        long timestamp;

        Relation(String state, long timestamp) {
            this.state = state;
            this.timestamp = timestamp;
        }
    }

    final String uid;
    String idType;
    String email = "";
    String password = "";
    String facebookId;
    String googleAccount;
    String name = "";
    String nameDisplay = "";
    String gender = "";
    String whatsup = "";
    int birthYear;
    int birthMonth;
    int birthDay;
    int like;
    int dislike;
    String locale = "";
    String timezone = "";
    String allowScreenshot = "on";
    String pushToken = "";
    int star;
    /** url-call code (10 digits), made on first request. */
    String code;
    /** ticket subject -> end (epoch ms) */
    final Map<String, Long> tickets = new HashMap<>();
    /** fx item id -> end (epoch ms) */
    final Map<String, Long> items = new LinkedHashMap<>();
    final Map<String, Photos> photos = new HashMap<>();
    final Map<String, Relation> relations = new LinkedHashMap<>();
    /** newest first */
    final LinkedList<JsonObject> history = new LinkedList<>();
    /** tid -> inbox entry */
    final Map<String, JsonObject> inbox = new LinkedHashMap<>();

    User(String uid) {
        this.uid = uid;
    }

    String countryCode() {
        String c = Locale.forLanguageTag(locale.replace('_', '-')).getCountry();
        return c == null ? "" : c;
    }

    String language() {
        return Locale.forLanguageTag(locale.replace('_', '-')).getLanguage();
    }

    /** Age in whole years from the birthday, 0 when unknown. */
    int age() {
        if (birthYear == 0) return 0;
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - birthYear;
        int month = now.get(Calendar.MONTH) + 1;
        if (birthMonth > month || (birthMonth == month && birthDay > now.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return Math.max(age, 0);
    }

    JsonObject property() {
        JsonObject p = new JsonObject();
        String cc = countryCode();
        p.addProperty("country_code", cc);
        p.addProperty("country_name", cc.isEmpty() ? "" : new Locale("", cc).getDisplayCountry(Locale.ENGLISH));
        // the city is the last part of the time zone id, e.g. Asia/Seoul -> Seoul
        p.addProperty("city_name", timezone.contains("/") ? timezone.substring(timezone.lastIndexOf('/') + 1).replace('_', ' ') : "");
        p.addProperty("locale", locale);
        p.addProperty("timezone", timezone);
        return p;
    }

    JsonObject setting() {
        JsonObject s = new JsonObject();
        s.addProperty("allow_screenshot", allowScreenshot);
        return s;
    }

    /** The public profile: /v1/profile result and partner_info of a connected call. */
    JsonObject profile() {
        JsonObject o = new JsonObject();
        o.addProperty("uid", uid);
        o.addProperty("name_display", nameDisplay);
        o.addProperty("gender", gender);
        o.addProperty("whatsup", whatsup);
        o.addProperty("like", like);
        o.addProperty("dislike", dislike);
        o.add("property", property());
        o.add("setting", setting());
        return o;
    }

    /** user_info of the auth answers. */
    JsonObject info() {
        JsonObject o = profile();
        o.addProperty("id", idType.equals("email") ? email : idType.equals("facebook") ? facebookId : googleAccount);
        o.addProperty("id_type", idType);
        o.addProperty("email", email);
        o.addProperty("email_verified", false);
        o.addProperty("name", name);
        o.addProperty("name_first", name.contains(" ") ? name.substring(0, name.indexOf(' ')) : name);
        o.addProperty("name_last", name.contains(" ") ? name.substring(name.indexOf(' ') + 1) : "");
        o.addProperty("birth_year", birthYear);
        o.addProperty("birth_month", birthMonth);
        o.addProperty("birth_day", birthDay);
        o.addProperty("age_min", age());
        return o;
    }

    /** A friend list entry. */
    JsonObject friendEntry() {
        JsonObject o = new JsonObject();
        o.addProperty("uid", uid);
        o.addProperty("name_display", nameDisplay);
        o.addProperty("like", like);
        o.addProperty("dislike", dislike);
        return o;
    }

    boolean hasTicket(String subject, long now) {
        Long end = tickets.get(subject);
        return end != null && end > now;
    }
}
