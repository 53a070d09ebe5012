// Part of the local replacement of the app's server (stubs/server; see LocalServer), not app code.
package localserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.mockwebserver.MockResponse;

/**
 * Shops and orders: the star shop (Play Store products), the ticket shop and the fx item
 * catalogue; tickets and items bought with stars; the Play Store developer payload and the check
 * of a purchase the billing library reports.
 */
final class ShopApi {

    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private final Store store;
    /** generated media files by path */
    private final Map<String, byte[]> media = new HashMap<>();

    ShopApi(Store store) {
        this.store = store;
    }

    MockResponse handle(Req r) {
        if (r.path.startsWith("/items/")) return media(r);
        switch (r.path) {
            case "/v1/shop/star_shop":
            case "/v1/shop/ticket_shop":
            case "/v1/item":
            case "/v1/order/starstore":
            case "/v1/order/itemstore":
            case "/v1/order/playstore/developer_payload":
            case "/v1/order/playstore":
                break;
            default:
                return null;
        }
        User me = store.userByCredential(r.param("login_credential"));
        if (me == null) return Req.error(401, "invalid_credential");
        JsonObject o = Req.ok();
        switch (r.path) {
            case "/v1/shop/star_shop":
                o.add("shop", Seed.starShop());
                return Req.json(o);
            case "/v1/shop/ticket_shop":
                o.add("shop", Seed.ticketShop());
                return Req.json(o);
            case "/v1/item":
                return Req.json(Seed.catalogue());
            case "/v1/order/starstore":
                return buyTicket(me, Seed.product(Seed.ticketShop(), r.param("product_id", "")));
            case "/v1/order/itemstore":
                return buyGoods(me, r.param("product_id", ""));
            case "/v1/order/playstore/developer_payload": {
                String productId = r.param("product_id", "");
                if (Seed.product(Seed.starShop(), productId) == null) return Req.json(Req.fail("not_found"));
                String payload = store.token();
                JsonObject issued = new JsonObject();
                issued.addProperty("uid", me.uid);
                issued.addProperty("product_id", productId);
                issued.addProperty("used", false);
                store.payloads.put(payload, issued);
                o.addProperty("product_id", productId);
                o.addProperty("developer_payload", payload);
                return Req.json(o);
            }
            default:
                return verifyPurchase(me, r.params("purchase_data"), r.params("data_signature"));
        }
    }

    private MockResponse buyTicket(User me, JsonObject product) {
        if (product == null) return Req.json(Req.fail("not_found"));
        int price = product.get("star").getAsInt();
        if (me.star < price) {
            JsonObject o = Req.fail("not_enough_star");
            o.addProperty("not_enough_star", price - me.star);
            o.addProperty("star", me.star);
            return Req.json(o);
        }
        me.star -= price;
        String subject = product.get("subject").getAsString();
        long now = System.currentTimeMillis();
        long end = Math.max(now, me.tickets.getOrDefault(subject, 0L)) + Long.parseLong(product.get("days").getAsString()) * DAY_MS;
        me.tickets.put(subject, end);
        JsonObject ticket = new JsonObject();
        ticket.addProperty("subject", subject);
        ticket.addProperty("end", end);
        JsonObject o = Req.ok();
        o.addProperty("star", me.star);
        o.add("ticket", ticket);
        return Req.json(o);
    }

    /** Buys goods of the catalogue: every fx item in its list is owned for its days. */
    private MockResponse buyGoods(User me, String goodsId) {
        JsonElement goods = Seed.catalogue().getAsJsonObject("item").get(goodsId);
        if (goods == null || !goods.getAsJsonObject().get("type").getAsString().equals("goods")) {
            JsonObject o = Req.fail("not_found");
            o.addProperty("star", me.star);
            return Req.json(o);
        }
        JsonObject g = goods.getAsJsonObject();
        int price = g.has("sale_price") ? g.get("sale_price").getAsInt() : g.get("price").getAsInt();
        if (me.star < price) {
            JsonObject o = Req.fail("not_enough_star");
            o.addProperty("not_enough_star", price - me.star);
            o.addProperty("star", me.star);
            return Req.json(o);
        }
        me.star -= price;
        long now = System.currentTimeMillis();
        long days = g.get("days").getAsLong();
        for (JsonElement e : g.getAsJsonArray("list")) {
            String id = e.getAsJsonObject().get("id").getAsString();
            me.items.put(id, Math.max(now, me.items.getOrDefault(id, 0L)) + days * DAY_MS);
        }
        JsonObject o = Req.ok();
        o.addProperty("star", me.star);
        return Req.json(o);
    }

    /**
     * Credits the stars of each purchase whose developer payload this server issued to this user
     * for that product and that was not credited before. A purchase that fails the check is
     * refused (HTTP 400) and nothing is credited.
     */
    private MockResponse verifyPurchase(User me, java.util.List<String> purchases, java.util.List<String> signatures) {
        if (purchases.isEmpty()) return Req.error(400, "no_purchase");
        // every purchase is checked before any is credited
        JsonObject[] issuedList = new JsonObject[purchases.size()];
        JsonObject[] products = new JsonObject[purchases.size()];
        for (int i = 0; i < purchases.size(); i++) {
            String signature = i < signatures.size() ? signatures.get(i) : "";
            JsonObject purchase;
            try {
                purchase = JsonParser.parseString(purchases.get(i)).getAsJsonObject();
            } catch (RuntimeException e) {
                return Req.error(400, "invalid_purchase");
            }
            String productId = purchase.has("productId") ? purchase.get("productId").getAsString() : "";
            String payload = purchase.has("developerPayload") ? purchase.get("developerPayload").getAsString() : "";
            int state = purchase.has("purchaseState") ? purchase.get("purchaseState").getAsInt() : -1;
            JsonObject issued = store.payloads.get(payload);
            JsonObject product = Seed.product(Seed.starShop(), productId);
            if (issued == null || product == null || state != 0 || signature.isEmpty()
                    || !issued.get("uid").getAsString().equals(me.uid)
                    || !issued.get("product_id").getAsString().equals(productId)
                    || issued.get("used").getAsBoolean()) {
                return Req.error(400, "invalid_purchase");
            }
            issuedList[i] = issued;
            products[i] = product;
        }
        com.google.gson.JsonArray results = new com.google.gson.JsonArray();
        for (int i = 0; i < purchases.size(); i++) {
            issuedList[i].addProperty("used", true);
            me.star += products[i].get("star").getAsInt();
            JsonObject result = new JsonObject();
            result.addProperty("star", me.star);
            result.addProperty("purchase_data", purchases.get(i));
            result.addProperty("data_signature", i < signatures.size() ? signatures.get(i) : "");
            results.add(result);
        }
        JsonObject o = Req.ok();
        o.add("results", results);
        return Req.json(o);
    }

    /**
     * The media host's files of the catalogue, /items/{palette or fx item id}/{file}: a PNG drawn
     * for each catalogue entry (the catalogue ships no art).
     */
    private MockResponse media(Req r) {
        String[] p = r.path.substring("/items/".length()).split("/");
        if (p.length != 2 || !Seed.catalogue().getAsJsonObject("item").has(p[0])) {
            return new MockResponse().setResponseCode(404);
        }
        byte[] data = media.get(r.path);
        if (data == null) {
            BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(Color.HSBtoRGB((p[0].hashCode() & 0xff) / 255f, 0.6f, 0.9f)));
            g.fillOval(8, 8, 112, 112);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", out);
            } catch (java.io.IOException e) {
                return Req.error(500, e.toString());
            }
            data = out.toByteArray();
            media.put(r.path, data);
        }
        return ProfileApi.file(r, data, "image/png");
    }
}
