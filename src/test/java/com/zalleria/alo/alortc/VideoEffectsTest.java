/*
 * Drives the video-effects drawer of the main screen through real taps, then checks the effect
 * that AloVideoManager reports as current. Each test signs up a fresh account through TestApp,
 * opens the drawer, and finds grid cells by their adapter's class name. Purchases are checked
 * three ways: against the local star preference, the server's star count and the server's
 * inventory. Every tap goes through click(), which sleeps 300 ms of real time and then runs
 * settle() to advance the looper and draw. The @After step destroys the main screen, waits for the
 * shared RTC client to stop, and clears the MediaContentManager catalogue, so the next test starts
 * without a camera and with a fresh account's items.
 */
package com.zalleria.alo.alortc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.avast.android.dialogs.fragment.ListDialogFragment;
import com.zalleria.alo.R;
import com.zalleria.alo.TestApp;
import com.zalleria.alo.apps.AloActivity;
import com.zalleria.alo.apps.StickerStoreActivity;
import com.zalleria.alo.manager.MediaContentManager;
import com.zalleria.alo.rtc.RtcChatClient;
import com.zalleria.alo.util.Prefs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import localserver.LocalServer;
import localserver.OwnedItems;
import localserver.ServerState;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 12 and 30: colour filters and face stickers from the drawer of AloVideoFragment, the checks
 * in front of paid stickers, and the sticker store, on the camera frames of the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoEffectsTest {

    /** catalogue positions (stubs/server/localserver/Seed.java) */
    private static final int GRAY = 1;
    /**
     * The glasses cell's position in the overlay adapter. Its sticker attaches to the "eye"
     * overlay part.
     */
    private static final int GLASSES = 0;
    /**
     * The cat nose cell's position in the overlay adapter. It is a paid sticker from the Fun pack,
     * attached to the "facemiddle" part.
     */
    private static final int CAT_NOSE = 1;

    /**
     * Holds the controller of the current test's main screen so that closeMain can run its
     * lifecycle down. It stays null if sign-up never got that far.
     */
    private ActivityController<AloActivity> mMain;

    /**
     * The server must be up before sign-up builds any HTTP client.
     */
    @BeforeClass
    public static void server() {
        TestApp.server();
    }

    /** Closes the main screen as Android would, which stops the camera of the shared RTC client. */
    @After
    public void closeMain() {
        // Skipped when a test failed before openDrawer assigned the controller.
        if (mMain != null) {
            // pause, stop and destroy, in the order Android uses.
            mMain.pause().stop().destroy();
            // The RTC client is shared across tests. Without this wait, the next test could still
            // see the previous camera running.
            TestApp.await("camera stopped", () -> !RtcChatClient.instance().isWorking());
        }
        // the next account's catalogue and items, as after signing out
        MediaContentManager.get().clearAll();
    }

    /**
     * The filter tab turns the camera frames gray, and the filter reports the frame size in
     * display orientation.
     */
    @Test
    public void colourFilterFromTheDrawerFiltersTheCamera() {
        // A fresh account each time, so no sticker is owned beforehand.
        AloActivity main = openDrawer();
        // Tab 0 of the strip holds the colour filters, which are listed by the filter adapter
        // rather than the overlay adapter.
        clickTab(main, 0);
        // Position GRAY of the filter grid is the gray filter. It is free, so a single tap applies
        // it.
        click(main, cell(main, "AloVideoFilterPartialAdapter", GRAY));

        // The current filter is read right after the tap, because click() has already settled the
        // looper.
        AloRtcVideoFilter filter = AloVideoManager.get().getCurrentVideo();
        assertEquals(AloRtcVideoFilter.VIDEO_TYPE_GRAY, AloVideoManager.get().getCurrentVideoType());
        assertTrue(filter instanceof AloRtcDefaultVideoFilter);
        // the camera's 640x480 frames, turned upright (front camera, 270 degrees)
        assertEquals(480, filter.getDisplayOrientedVideoSize().width());
        // The width and height are swapped compared with the 640x480 landscape frame, so 480 wide
        // by 640 high.
        assertEquals(640, filter.getDisplayOrientedVideoSize().height());
    }

    /**
     * A free sticker applies on the first tap, and its glasses rectangle follows the tracked face.
     */
    @Test
    public void freeFaceStickerIsDrawnOnTheTrackedFace() {
        // The cell images arrive asynchronously, so the next wait keeps polling until the glasses
        // cell's image view has a drawable.
        final AloActivity main = openDrawer();
        // the cell's image: the density's list file (common.SizeUtil) from the media host
        TestApp.await("sticker images", () -> ((ImageView) cell(main, "AloVideoOverlayPartialAdapter", GLASSES)
                .findViewById(R.id.image)).getDrawable() != null);
        // A free cell needs no dialog: one tap makes the overlay filter current.
        click(main, cell(main, "AloVideoOverlayPartialAdapter", GLASSES));

        // Waits until the current filter is the overlay type and holds an "eye" child.
        final AloRtcOverlayVideoFilter overlay = awaitSticker("eye");
        // The overlay rectangle stays empty until a face has been tracked, so a positive width
        // means the glasses have been placed.
        TestApp.await("glasses drawn on the face", () -> overlay.getOverlayChild("eye").getOverlayRect().width() > 0);
        // the face of the vision stand-in, 160 px wide in the middle of the upright frame, is
        // (224,160)-(416,320) in the camera's landscape frame; the glasses are as wide as the face
        RectF face = new RectF(224, 160, 416, 320);
        RectF glasses = overlay.getOverlayChild("eye").getOverlayRect();
        // The message prints the actual rectangle when the centre falls outside the face box.
        assertTrue(glasses.toString(), face.contains(glasses.centerX(), glasses.centerY()));
        // The glasses are expected to be 160 px high, with 1 px of tolerance. The face box in the
        // comment above is 416-224 = 192 by 320-160 = 160.
        assertEquals(160f, glasses.height(), 1f);
    }

    /**
     * A paid sticker opens a purchase dialog instead of applying. Buying spends stars and then
     * allows the sticker.
     */
    @Test
    public void paidStickerIsBoughtFromItsDialogAndThenApplied() throws Exception {
        String email = TestApp.newEmail();
        AloActivity main = openDrawer(email);
        // The account owns nothing yet, so this tap opens the purchase dialog.
        click(main, cell(main, "AloVideoOverlayPartialAdapter", CAT_NOSE));
        // Passes if the current effect is not type 13, under which awaitSticker treats it as an
        // overlay filter, or if it is but has no "facemiddle" child.
        assertTrue("a paid sticker is not applied", AloVideoManager.get().getCurrentVideoType() != 13
                || !((AloRtcOverlayVideoFilter) AloVideoManager.get().getCurrentVideo()).hasOverlayChild("facemiddle"));

        // The dialog offers exactly Buy, Preview and Cancel, in that order. Each item is followed
        // by a space, as chooseInDialog joins them.
        assertEquals("Buy Preview Cancel ", chooseInDialog(main, "Buy"));
        // Waits for the stars to be spent, then checks the server's copy and the cell's time-left
        // label.
        assertFunPackBought(main, email);

        // The same cell, tapped again once owned, now applies the sticker.
        click(main, cell(main, "AloVideoOverlayPartialAdapter", CAT_NOSE));
        awaitSticker("facemiddle");
    }

    /**
     * The last tab opens the sticker store. The store lists the goods, previews a tapped one on
     * the camera and sells it. Returning to the main screen shows the purchase.
     */
    @Test
    public void stickerStoreListsGoodsPreviewsThemOnTheCameraAndSellsThem() throws Exception {
        String email = TestApp.newEmail();
        AloActivity main = openDrawer(email);
        // The tab strip's first child is the container that holds the tab views themselves.
        ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.alo_video_tabstrip)).getChildAt(0);
        // The last tab is the store entry, not a sticker page.
        strip.getChildAt(strip.getChildCount() - 1).performClick();
        // The started activity is only recorded, so the test reads the intent and builds the store
        // itself.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(StickerStoreActivity.class.getName(), intent.getComponent().getClassName());
        // The main screen pauses before the store starts, as it would when covered.
        mMain.pause();
        ActivityController<StickerStoreActivity> store = Robolectric.buildActivity(StickerStoreActivity.class, intent).setup();
        // the store turned (recreated) still previews and sells a tapped item
        store.recreate();
        final StickerStoreActivity activity = store.get();
        // The store turns on its own camera preview with an overlay filter. Type 13 here is the
        // type awaitSticker casts to an overlay filter.
        TestApp.await("camera on the store", () -> AloVideoManager.get().getCurrentVideoType() == 13);

        final RecyclerView list = activity.findViewById(R.id.store_item_list);
        // Each poll settles first, so the RecyclerView lays out its rows and the row images can
        // load.
        TestApp.await("goods with their images", () -> {
            settle(activity);
            View row = list.getChildAt(0);
            return row != null && ((ImageView) row.findViewById(R.id.icon)).getDrawable() != null
                    && ((ImageView) row.findViewById(R.id.bullet)).getDrawable() != null;
        });
        // texts() joins the shown texts of a row with spaces, so trim() only removes the trailing
        // one.
        assertEquals("Fun pack 30Days 100Stars 80Stars", texts(list.getChildAt(0)).trim());
        assertEquals("Winter filter 30Days 50Stars", texts(list.getChildAt(1)).trim());

        // Tapping a row shows its preview panel and applies the goods' sticker to the store's
        // camera.
        click(activity, list.getChildAt(0));
        View preview = activity.findViewById(R.id.preview_goods_name);
        assertTrue(preview.isShown());
        assertEquals("Fun pack", ((TextView) preview).getText().toString());
        assertEquals("100", ((TextView) activity.findViewById(R.id.preview_coin)).getText().toString());
        // The previewed Fun pack puts a sticker on the "facemiddle" part, the same part the cat
        // nose uses in the drawer.
        awaitSticker("facemiddle");

        // A successful purchase finishes the store and shows the completion toast.
        click(activity, activity.findViewById(R.id.buy));
        TestApp.await("bought", () -> activity.isFinishing());
        assertEquals("Purchase complete.", ShadowToast.getTextOfLatestToast());

        // The order mirrors returning from a finished activity: the store pauses, the main screen
        // resumes, and then the store stops and is destroyed.
        store.pause();
        mMain.resume();
        store.stop().destroy();
        // Resuming the main screen has to be enough for its drawer to show the bought sticker's
        // time left.
        assertFunPackBought(main, email);
    }

    /**
     * An owned sticker whose time has run out is offered for sale again; buying without enough
     * stars fails with the star-shop dialog and spends nothing.
     */
    @Test
    public void expiredStickerIsNotUsableAndBuyingWithoutEnoughStarsFails() throws Exception {
        // A second purchase of owned goods fails for lack of stars. After the server expires the
        // item, the cell offers it for sale again.
        String email = TestApp.newEmail();
        final AloActivity main = openDrawer(email);
        // Buys the Fun pack first, which leaves 100 - 80 = 20 stars.
        click(main, cell(main, "AloVideoOverlayPartialAdapter", CAT_NOSE));
        chooseInDialog(main, "Buy");
        assertFunPackBought(main, email);

        // a second purchase of the goods costs 80 of the 20 stars left
        Thread.sleep(300);
        // A long press on the owned cell opens the purchase dialog again.
        cell(main, "AloVideoOverlayPartialAdapter", CAT_NOSE).performLongClick();
        settle(main);
        chooseInDialog(main, "Buy");
        // The star-shop dialog is a plain Dialog, not a fragment, so it is found through
        // ShadowDialog and its text is read from its decor view.
        TestApp.await("star-shop dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("My stars: 20"));
        // The failed purchase added nothing on the server and spent nothing locally.
        assertEquals("fx_cat_nose,fx_crown", owned());
        assertEquals(20, Prefs.getPrefs().getInt("star_coin", 0));
        // Dismissed so that the later chooseInDialog only finds the purchase dialog.
        ShadowDialog.getLatestDialog().dismiss();

        // the days of the goods run out; the app reads its items again when it comes back
        OwnedItems.expire(email, "fx_cat_nose");
        // A pause followed by a resume makes the app read its items again, which picks up the
        // server-side expiry.
        mMain.pause().resume();
        // The time-left badge disappears once the item no longer counts as owned.
        TestApp.await("the cell shows no time left", () ->
                !cell(main, "AloVideoOverlayPartialAdapter", CAT_NOSE).findViewById(R.id.remnant_bg).isShown());
        // An expired sticker behaves like an unowned one: the tap opens the dialog and applies
        // nothing.
        click(main, cell(main, "AloVideoOverlayPartialAdapter", CAT_NOSE));
        assertTrue("expired sticker not applied", AloVideoManager.get().getCurrentVideoType() != 13
                || !((AloRtcOverlayVideoFilter) AloVideoManager.get().getCurrentVideo()).hasOverlayChild("facemiddle"));
        // Preview starts the store, passing the goods id of the sticker in the intent.
        chooseInDialog(main, "Preview");
        Intent preview = shadowOf(main).getNextStartedActivity();
        assertEquals(StickerStoreActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("goods_fun_pack", preview.getStringExtra(StickerStoreActivity.STICKER_ID));
    }

    /** Fun pack (80 of the 100 stars of a new account) holds the cat nose and the crown. */
    private void assertFunPackBought(final AloActivity main, String email) throws Exception {
        // The local star count is updated asynchronously after the purchase response, so it is
        // polled.
        TestApp.await("stars spent", () -> Prefs.getPrefs().getInt("star_coin", 0) == 20);
        assertEquals(20, ServerState.star(email));
        // owned() lists inventory keys in sorted order, so the two items compare as a fixed
        // string.
        assertEquals("fx_cat_nose,fx_crown", owned());
        TestApp.await("the cell shows the time left", () ->
                ((TextView) cell(main, "AloVideoOverlayPartialAdapter", CAT_NOSE).findViewById(R.id.remnant_text))
                        .getText().toString().endsWith("days"));
    }

    /**
     * Each shown, non-empty TextView contributes its text and a space, depth-first. A TextView
     * hidden by any ancestor is skipped, because isShown() checks the whole chain.
     */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append(' ');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** Picks an item of the drawer's purchase dialog; returns the items it offered. */
    private static String chooseInDialog(FragmentActivity activity, String item) {
        ListDialogFragment dialog = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ListDialogFragment) dialog = (ListDialogFragment) f;
        }
        assertNotNull("purchase dialog", dialog);
        // The dialog fragment wraps an AlertDialog, whose ListView holds the items as adapter
        // entries.
        ListView list = ((AlertDialog) dialog.getDialog()).getListView();
        StringBuilder items = new StringBuilder();
        int chosen = -1;
        // Every item is collected for the messages and the return value. The index of the last
        // item whose text equals the requested one is kept.
        for (int i = 0; i < list.getCount(); i++) {
            items.append(list.getItemAtPosition(i)).append(' ');
            if (list.getItemAtPosition(i).toString().equals(item)) chosen = i;
        }
        assertTrue("no " + item + " in " + items, chosen >= 0);
        // No row view is passed. Position and id are both the chosen index, which is enough for
        // the dialog's item listener.
        list.performItemClick(null, chosen, chosen);
        // The choice is handled through posted work, which settle runs.
        settle(activity);
        return items.toString();
    }

    /**
     * Waits until the current effect is type 13, the overlay filter, and has a child for this face
     * part. It then returns that filter for reading rectangles.
     */
    private static AloRtcOverlayVideoFilter awaitSticker(final String part) {
        TestApp.await("sticker on " + part, () -> AloVideoManager.get().getCurrentVideoType() == 13
                && ((AloRtcOverlayVideoFilter) AloVideoManager.get().getCurrentVideo()).hasOverlayChild(part));
        return (AloRtcOverlayVideoFilter) AloVideoManager.get().getCurrentVideo();
    }

    // ---- the screens ----

    private AloActivity openDrawer() {
        // A fresh e-mail, so each test has a new account with nothing bought.
        return openDrawer(TestApp.newEmail());
    }

    /** Signs up, opens the main screen and taps the ready screen's sticker button. */
    private AloActivity openDrawer(String email) {
        // Stored in the field so closeMain destroys this screen even when the test fails.
        mMain = TestApp.signUpAndStartMain(email);
        final AloActivity main = mMain.get();
        final View drawer = main.findViewById(R.id.video_manager_layout);
        // The drawer's cells need both the camera's own chat and the loaded media catalogue.
        TestApp.await("camera and catalogue", () -> RtcChatClient.instance().getSelfChat() != null
                && MediaContentManager.get().isContentLoaded());
        // The shortcut on the ready screen opens the effects drawer.
        main.findViewById(R.id.sticker_shortcut_button).performClick();
        // The drawer counts as ready once it is shown and the overlay grid has laid out its first
        // cell.
        TestApp.await("drawer with stickers", () -> drawer.isShown() && cellOrNull(main, "AloVideoOverlayPartialAdapter", 0) != null);
        return main;
    }

    /** The fx items the server holds for the signed-in account, by GET /v1/inventory/item. */
    private static String owned() throws Exception {
        // The account's stored login credential goes into the query. LocalServer.start() is called
        // again only to get the running server's REST address.
        String body = new OkHttpClient().newCall(new Request.Builder().url(LocalServer.start().restUrl()
                + "v1/inventory/item?login_credential=" + Prefs.getPrefs().getString("app_login_credential", ""))
                .build()).execute().body().string();
        java.util.List<String> ids = new java.util.ArrayList<>();
        // The keys of the "item" object are the item ids. Their JSON order is not fixed, so they
        // are sorted next.
        new JSONObject(body).getJSONObject("item").keys().forEachRemaining(ids::add);
        java.util.Collections.sort(ids);
        return String.join(",", ids);
    }

    /**
     * Taps a tab of the drawer's strip, whose first child holds the tab views, then settles.
     */
    private static void clickTab(AloActivity main, int index) {
        ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.alo_video_tabstrip)).getChildAt(0);
        strip.getChildAt(index).performClick();
        settle(main);
    }

    /** Taps a view; a sticker cell ignores taps within 300 ms (real time) of its page's last one. */
    private static void click(Activity activity, View view) {
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            // An interrupt is turned into a test failure rather than a skipped wait.
            throw new AssertionError(e);
        }
        view.performClick();
        settle(activity);
    }

    /**
     * Like cellOrNull, but fails with the adapter name and position when the cell is not laid out.
     */
    private static View cell(Activity activity, String adapter, int position) {
        View cell = cellOrNull(activity, adapter, position);
        assertNotNull(adapter + " cell " + position, cell);
        return cell;
    }

    /** The shown grid cell of the drawer whose adapter has that class name. */
    private static View cellOrNull(Activity activity, String adapter, int position) {
        settle(activity);
        return find(activity.findViewById(R.id.alo_video_pager), adapter, position);
    }

    /**
     * Searches depth-first for a shown RecyclerView whose adapter's simple class name matches. It
     * returns that view's holder for the position, or null when the position is not laid out, and
     * the search then goes on with the next sibling.
     */
    private static View find(View view, String adapter, int position) {
        if (view instanceof RecyclerView && view.isShown() && ((RecyclerView) view).getAdapter() != null
                && ((RecyclerView) view).getAdapter().getClass().getSimpleName().equals(adapter)) {
            RecyclerView.ViewHolder holder = ((RecyclerView) view).findViewHolderForAdapterPosition(position);
            return holder == null ? null : holder.itemView;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), adapter, position);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Lets layout, animations and the 300 ms click guard of the sticker cells pass. */
    private static void settle(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Both sides are at least 1 because Bitmap.createBitmap rejects a zero width or height,
        // which the decor view has before its first layout.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888));
        for (int step = 0; step < 8; step++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            root.draw(canvas);
        }
    }
}
