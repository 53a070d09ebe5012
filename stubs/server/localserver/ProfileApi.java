// Part of the local replacement of the app's server (stubs/server; see LocalServer), not app code.
package localserver;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import javax.imageio.ImageIO;

import com.google.gson.JsonObject;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

/**
 * Profiles (me and others, display name, what's up, screenshot setting, like/dislike counters)
 * and profile photos: multipart upload of main and back per slot, copy to default, delete, and
 * the photo hosts' files main.jpg, main_thumb.jpg and back.jpg.
 */
final class ProfileApi {

    private static final int THUMB_SIZE = 160;

    private final Store store;

    ProfileApi(Store store) {
        this.store = store;
    }

    MockResponse handle(Req r) {
        if (r.path.startsWith("/profile/") || r.path.startsWith("/public.user.photos/profile/")) {
            return photoFile(r);
        }
        if (!r.path.startsWith("/v1/profile") && !r.path.startsWith("/v1/photo/profile/me/")) {
            return null;
        }
        User me = store.userByCredential(r.param("login_credential"));
        if (me == null) return Req.error(401, "invalid_credential");
        switch (r.path) {
            case "/v1/profile": {
                String fid = r.param("fid", "me");
                User user = fid.equals("me") ? me : store.users.get(fid);
                if (user == null) return Req.json(Req.fail("not_found"));
                JsonObject o = Req.ok();
                o.add("result", user.profile());
                return Req.json(o);
            }
            case "/v1/profile/counter":
                return counter(me, r.param("do", ""), store.users.get(r.param("fid", "")));
            case "/v1/profile/name_display":
                me.nameDisplay = r.param("name_display", me.nameDisplay);
                return Req.json(Req.ok());
            case "/v1/profile/whatsup":
                me.whatsup = r.param("whatsup", "");
                return Req.json(Req.ok());
            case "/v1/profile/setting":
                String allow = r.param("allow_screenshot", "");
                if (!allow.equals("on") && !allow.equals("off")) return Req.json(Req.fail("invalid_parameter"));
                me.allowScreenshot = allow;
                return Req.json(Req.ok());
            default:
                return photoCommand(me, r);
        }
    }

    /** A like or dislike: costs the sender stars, counts on the receiver. */
    private MockResponse counter(User me, String what, User target) {
        JsonObject o = new JsonObject();
        JsonObject result = new JsonObject();
        o.add("result", result);
        boolean like = what.equals("like");
        if (target == null || target == me || (!like && !what.equals("dislike"))) {
            o.addProperty("success", false);
        } else if (me.star < Seed.COUNTER_STAR) {
            o.addProperty("success", false);
            o.addProperty("error", "not_enough_star");
        } else {
            me.star -= Seed.COUNTER_STAR;
            if (like) target.like++;
            else target.dislike++;
            JsonObject sent = new JsonObject();
            sent.addProperty("do", "give");
            sent.addProperty("type", what);
            store.addHistory(me, "like_dislike", target, sent);
            JsonObject received = new JsonObject();
            received.addProperty("do", "receive");
            received.addProperty("type", what);
            store.addHistory(target, "like_dislike", me, received);
            if (like) {
                JsonObject push = new JsonObject();
                push.addProperty("push", "like");
                push.addProperty("display_name", me.nameDisplay);
                store.push(target, push);
            }
            o.addProperty("success", true);
        }
        result.addProperty("star", me.star);
        if (target != null) result.addProperty(like ? "like" : "dislike", like ? target.like : target.dislike);
        return Req.json(o);
    }

    /** /v1/photo/profile/me/{slot}/{main|back|copy_to_default|delete} */
    private MockResponse photoCommand(User me, Req r) {
        String[] p = r.path.substring("/v1/photo/profile/me/".length()).split("/");
        if (p.length != 2 || !p[0].matches("[1-9]")) return Req.error(404, "not_found");
        String slot = p[0];
        switch (r.method + " " + p[1]) {
            case "POST main":
            case "POST back": {
                if (r.files.isEmpty()) return Req.json(400, Req.fail("no_file"));
                User.Photos photos = me.photos.computeIfAbsent(slot, k -> new User.Photos());
                byte[] image = r.files.get(0);
                if (p[1].equals("main")) {
                    photos.main = image;
                    photos.thumb = thumbnail(image);
                } else {
                    photos.back = image;
                }
                return Req.json(Req.ok());
            }
            case "GET copy_to_default": {
                User.Photos photos = me.photos.get(slot);
                if (photos == null || photos.main == null) return Req.json(Req.fail("empty_slot"));
                User.Photos def = new User.Photos();
                def.main = photos.main;
                def.back = photos.back;
                def.thumb = photos.thumb;
                me.photos.put("", def);
                return Req.json(Req.ok());
            }
            case "GET delete":
                me.photos.remove(slot);
                return Req.json(Req.ok());
            default:
                return Req.error(404, "not_found");
        }
    }

    /** GET/HEAD [/public.user.photos]/profile/{uid}[/{slot}]/{main.jpg|main_thumb.jpg|back.jpg} */
    private MockResponse photoFile(Req r) {
        String rest = r.path.substring(r.path.indexOf("/profile/") + "/profile/".length());
        String[] p = rest.split("/");
        User user = p.length >= 2 ? store.users.get(p[0]) : null;
        String slot = p.length == 3 ? p[1] : "";
        User.Photos photos = user == null || p.length > 3 ? null : user.photos.get(slot);
        byte[] data = null;
        if (photos != null) {
            switch (p[p.length - 1]) {
                case "main.jpg":
                    data = photos.main;
                    break;
                case "main_thumb.jpg":
                    data = photos.thumb;
                    break;
                case "back.jpg":
                    data = photos.back;
                    break;
            }
        }
        if (data == null) return new MockResponse().setResponseCode(404);
        return file(r, data, "image/jpeg");
    }

    /** A file answer with its ETag; HEAD gets the headers only. */
    static MockResponse file(Req r, byte[] data, String type) {
        MockResponse response = new MockResponse()
                .setHeader("Content-Type", type)
                .setHeader("ETag", "\"" + etag(data) + "\"");
        if (r.method.equals("HEAD")) {
            return response.setHeader("Content-Length", data.length);
        }
        return response.setBody(new Buffer().write(data));
    }

    private static String etag(byte[] data) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return Integer.toHexString(java.util.Arrays.hashCode(data));
        }
    }

    /** A scaled copy of the main photo; the image itself when it cannot be decoded. */
    static byte[] thumbnail(byte[] image) {
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(image));
            if (src == null) return image;
            double scale = Math.min(1.0, (double) THUMB_SIZE / Math.max(src.getWidth(), src.getHeight()));
            int w = Math.max(1, (int) Math.round(src.getWidth() * scale));
            int h = Math.max(1, (int) Math.round(src.getHeight() * scale));
            BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = dst.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(src, 0, 0, w, h, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(dst, "jpg", out);
            return out.toByteArray();
        } catch (Exception e) {
            return image;
        }
    }
}
