// Part of the local replacement of the app's server (stubs/server; see LocalServer), not app code.
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Server configuration: the discover parameter lists, the shops, the fx item catalogue and the
 * prices. Nothing about users lives here.
 */
final class Seed {

    private Seed() {
    }

    static final int START_STAR = 100;
    /** stars a like or dislike costs */
    static final int COUNTER_STAR = 1;
    /** stars a discover call costs for each filter (gender, region, age) set without a ticket */
    static final int FILTER_STAR = 2;
    /** sender id the push messages carry (the app's placeholder) */
    static final String PUSH_SENDER = "YOUR_GCM_SENDER_ID";

    /** /v1/params/discover; the first entry of each list is the free default. */
    static final String PARAMS = "{"
            + "\"age\":{\"list\":["
            + "{\"display\":\"All ages\",\"value\":{\"min\":0,\"max\":200}},"
            + "{\"display\":\"18-24\",\"value\":{\"min\":18,\"max\":24}},"
            + "{\"display\":\"25-34\",\"value\":{\"min\":25,\"max\":34}},"
            + "{\"display\":\"35+\",\"value\":{\"min\":35,\"max\":200}}]},"
            + "\"gender\":{\"list\":["
            + "{\"display\":\"Everyone\",\"value\":\"all\"},"
            + "{\"display\":\"Male\",\"value\":\"male\"},"
            + "{\"display\":\"Female\",\"value\":\"female\"}]},"
            + "\"region\":{\"list\":["
            + "{\"display\":\"Worldwide\",\"value\":{\"type\":\"global\"}},"
            + "{\"display\":\"My country\",\"value\":{\"type\":\"local\",\"value\":[]}},"
            + "{\"display\":\"United States\",\"value\":{\"type\":\"include\",\"value\":[\"US\"]}},"
            + "{\"display\":\"Korea\",\"value\":{\"type\":\"include\",\"value\":[\"KR\"]}},"
            + "{\"display\":\"Japan\",\"value\":{\"type\":\"include\",\"value\":[\"JP\"]}},"
            + "{\"display\":\"Europe\",\"value\":{\"type\":\"include\",\"value\":[\"GB\",\"DE\",\"FR\",\"IT\",\"ES\"]}}]},"
            + "\"language\":{\"list\":["
            + "{\"display\":\"All languages\",\"value\":{\"type\":\"global\"}},"
            + "{\"display\":\"English\",\"value\":{\"type\":\"include\",\"value\":[\"en\"]}},"
            + "{\"display\":\"Korean\",\"value\":{\"type\":\"include\",\"value\":[\"ko\"]}},"
            + "{\"display\":\"Japanese\",\"value\":{\"type\":\"include\",\"value\":[\"ja\"]}},"
            + "{\"display\":\"Spanish\",\"value\":{\"type\":\"include\",\"value\":[\"es\"]}}]},"
            + "\"interest\":{\"list\":["
            + "{\"keywords\":[\"music\",\"movies\",\"games\",\"sports\",\"travel\",\"food\",\"books\",\"art\"]}]}}";

    static final String STAR_SHOP = "{\"id\":\"star_shop\",\"product_list\":["
            + "{\"type\":\"star\",\"id\":\"alo_star_100\",\"name_display\":\"100 stars\",\"price_display\":\"$0.99\",\"star\":100},"
            + "{\"type\":\"star\",\"id\":\"alo_star_550\",\"name_display\":\"550 stars\",\"price_display\":\"$4.99\",\"star\":550},"
            + "{\"type\":\"star\",\"id\":\"alo_star_1200\",\"name_display\":\"1200 stars\",\"price_display\":\"$9.99\",\"star\":1200}]}";

    static final String TICKET_SHOP = "{\"id\":\"ticket_shop\",\"product_list\":["
            + "{\"type\":\"ticket\",\"id\":\"ticket_gender_1\",\"name_display\":\"Gender filter, 1 day\",\"price_display\":\"10 stars\",\"subject\":\"gender\",\"star\":10,\"days\":\"1\"},"
            + "{\"type\":\"ticket\",\"id\":\"ticket_gender_7\",\"name_display\":\"Gender filter, 7 days\",\"price_display\":\"50 stars\",\"subject\":\"gender\",\"star\":50,\"days\":\"7\"},"
            + "{\"type\":\"ticket\",\"id\":\"ticket_region_1\",\"name_display\":\"Region filter, 1 day\",\"price_display\":\"10 stars\",\"subject\":\"region\",\"star\":10,\"days\":\"1\"},"
            + "{\"type\":\"ticket\",\"id\":\"ticket_region_7\",\"name_display\":\"Region filter, 7 days\",\"price_display\":\"50 stars\",\"subject\":\"region\",\"star\":50,\"days\":\"7\"},"
            + "{\"type\":\"ticket\",\"id\":\"ticket_age_1\",\"name_display\":\"Age filter, 1 day\",\"price_display\":\"10 stars\",\"subject\":\"age\",\"star\":10,\"days\":\"1\"},"
            + "{\"type\":\"ticket\",\"id\":\"ticket_age_7\",\"name_display\":\"Age filter, 7 days\",\"price_display\":\"50 stars\",\"subject\":\"age\",\"star\":50,\"days\":\"7\"}]}";

    /** /v1/item: palettes of colour filters and overlay stickers, and the goods that sell them. */
    static final String CATALOGUE = "{\"success\":true,"
            + "\"publish\":{\"palette_set\":\"palette_set_1\",\"goods_set\":\"goods_set_1\"},"
            + "\"item\":{"
            + "\"palette_set_1\":{\"list\":[{\"id\":\"palette_filter\"},{\"id\":\"palette_sticker\"}]},"
            + "\"palette_filter\":{\"type\":\"palette\",\"id\":\"palette_filter\",\"timestamp\":0,\"name\":\"Filters\",\"memo\":\"\",\"list\":["
            + "{\"id\":\"fx_original\",\"type\":\"color_filter\"},{\"id\":\"fx_gray\",\"type\":\"color_filter\"},"
            + "{\"id\":\"fx_sepia\",\"type\":\"color_filter\"},{\"id\":\"fx_winter\",\"type\":\"color_filter\"}]},"
            + "\"palette_sticker\":{\"type\":\"palette\",\"id\":\"palette_sticker\",\"timestamp\":0,\"name\":\"Stickers\",\"memo\":\"\",\"list\":["
            + "{\"id\":\"fx_glasses\",\"type\":\"overlay_sticker\"},{\"id\":\"fx_cat_nose\",\"type\":\"overlay_sticker\"},"
            + "{\"id\":\"fx_crown\",\"type\":\"overlay_sticker\"}]},"
            + "\"fx_original\":{\"type\":\"color_filter\",\"id\":\"fx_original\",\"timestamp\":0,\"name\":\"Original\",\"memo\":\"\",\"free\":true,\"property.json\":{}},"
            + "\"fx_gray\":{\"type\":\"color_filter\",\"id\":\"fx_gray\",\"timestamp\":0,\"name\":\"Gray\",\"memo\":\"\",\"free\":true,\"property.json\":{}},"
            + "\"fx_sepia\":{\"type\":\"color_filter\",\"id\":\"fx_sepia\",\"timestamp\":0,\"name\":\"Sepia\",\"memo\":\"\",\"free\":true,\"property.json\":{}},"
            + "\"fx_winter\":{\"type\":\"color_filter\",\"id\":\"fx_winter\",\"timestamp\":0,\"name\":\"Winter\",\"memo\":\"\",\"free\":false,\"property.json\":{}},"
            + "\"fx_glasses\":{\"type\":\"overlay_sticker\",\"id\":\"fx_glasses\",\"timestamp\":0,\"name\":\"Glasses\",\"memo\":\"\",\"free\":true,"
            + "\"property.json\":{\"version\":\"1.1\",\"properties\":[{\"engine_version\":\"1.1\",\"part\":\"eye\",\"width\":0,\"height\":-0.1,\"weight\":1,\"floating\":true,\"mime_type\":\"image/png\"}]}},"
            + "\"fx_cat_nose\":{\"type\":\"overlay_sticker\",\"id\":\"fx_cat_nose\",\"timestamp\":0,\"name\":\"Cat nose\",\"memo\":\"\",\"free\":false,"
            + "\"property.json\":{\"version\":\"1.1\",\"properties\":[{\"engine_version\":\"1.1\",\"part\":\"facemiddle\",\"width\":0,\"height\":0.1,\"weight\":0.4,\"floating\":true,\"mime_type\":\"image/png\"}]}},"
            + "\"fx_crown\":{\"type\":\"overlay_sticker\",\"id\":\"fx_crown\",\"timestamp\":0,\"name\":\"Crown\",\"memo\":\"\",\"free\":false,"
            + "\"property.json\":{\"version\":\"1.1\",\"properties\":[{\"engine_version\":\"1.1\",\"part\":\"headacc\",\"width\":0,\"height\":-0.8,\"weight\":0.9,\"floating\":true,\"mime_type\":\"image/png\"}]}},"
            + "\"goods_set_1\":{\"list\":[{\"id\":\"goods_fun_pack\"},{\"id\":\"goods_winter\"}]},"
            + "\"goods_fun_pack\":{\"type\":\"goods\",\"id\":\"goods_fun_pack\",\"timestamp\":0,\"name\":\"Fun pack\",\"memo\":\"Cat nose and crown\","
            + "\"bullet\":[{\"id\":\"goods_fun_pack\"}],\"days\":30,\"price\":100,\"sale_price\":80,\"list\":[{\"id\":\"fx_cat_nose\"},{\"id\":\"fx_crown\"}]},"
            + "\"goods_winter\":{\"type\":\"goods\",\"id\":\"goods_winter\",\"timestamp\":0,\"name\":\"Winter filter\",\"memo\":\"\","
            + "\"bullet\":[{\"id\":\"goods_winter\"}],\"days\":30,\"price\":50,\"sale_price\":50,\"list\":[{\"id\":\"fx_winter\"}]}}}";

    static final String WELCOME_ANNOUNCEMENT = "{\"display_name\":\"Alo\",\"message\":\"Welcome to Alo.\"}";

    static JsonObject params() {
        return parse(PARAMS).getAsJsonObject();
    }

    static JsonObject catalogue() {
        return parse(CATALOGUE).getAsJsonObject();
    }

    static JsonObject starShop() {
        return parse(STAR_SHOP).getAsJsonObject();
    }

    static JsonObject ticketShop() {
        return parse(TICKET_SHOP).getAsJsonObject();
    }

    /** A product of the named shop by id, or null. */
    static JsonObject product(JsonObject shop, String id) {
        JsonArray list = shop.getAsJsonArray("product_list");
        for (JsonElement e : list) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    /** The value of the first (free) entry of a params list. */
    static JsonElement defaultValue(String section) {
        return params().getAsJsonObject(section).getAsJsonArray("list").get(0).getAsJsonObject().get("value");
    }

    static JsonElement parse(String json) {
        return JsonParser.parseString(json);
    }
}
