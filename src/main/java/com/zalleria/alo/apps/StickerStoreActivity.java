/*
 * Runs a sticker store screen on top of the RTC chat activity, where a goods list fragment and a
 * preview fragment share one screen and a star store fragment can be pushed onto the back stack.
 * On first creation, a goods id in the intent selects preview-only mode, which adds only the
 * preview; otherwise the list is added and the preview is added hidden. List clicks and preview
 * close swap which of the two is visible, and load and purchase callbacks from the fragments
 * toggle an animated loader. Camera capture start and stop are forwarded to the preview fragment,
 * video runs between resume and pause, and activity results go to an in-app dispatcher whose
 * finish event reloads the star store inventory.
 */
package com.zalleria.alo.apps;

import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;
import com.zalleria.alo.R;
import com.zalleria.alo.SoftFactory;
import com.zalleria.alo.alortc.AloVideoManager;
import com.zalleria.alo.network.ChatSpec;
import com.zalleria.alo.rtc.ChatSession;
import com.zalleria.alo.ui.InAppEventHandler;
import com.zalleria.alo.ui.dispatcher.InAppRootDispatcher;
import com.zalleria.alo.vision.FaceTrackerWorker;
import com.zalleria.alo.vision.GraphicFaceTracker;

import org.appspot.apprtc.util.LooperExecutor;
import org.json.JSONObject;
import org.webrtc.RtcVideoFormat;

public class StickerStoreActivity extends RtcChatActivity implements InAppEventHandler,
        StickerStoreListFragment.OnShopListListener,
        StickerStorePreviewFragment.OnStorePreviewListener {

    /**
     * Intent extra key; a non-empty value opens the store straight into the preview for that goods
     * id.
     */
    public static final String STICKER_ID = "sticker_id";


    private StickerStoreListFragment mListFragment;
    private StickerStorePreviewFragment mPreviewFragment;

    /**
     * True when launched with a goods id, in which case no list fragment exists and closing the
     * preview finishes the activity instead of returning to the list.
     */
    private boolean mPreviewOnly;


    private AppCompatImageView mLoader;

    private InAppRootDispatcher mInAppDispatcher;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sticker);

        mLoader = (AppCompatImageView) findViewById(R.id.loader);

        // The loader starts hidden and is shown only while a fragment reports a load or purchase
        // in progress.
        waitFormView(false);

        mInAppDispatcher = new InAppRootDispatcher(this);
        // The listener is attached before the dispatcher's own onCreate so its finish events are
        // received from the start.
        mInAppDispatcher.setListener(mInAppListener);
        mInAppDispatcher.onCreate();

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setElevation(0);
        }

        String goodsId = getIntent().getStringExtra(STICKER_ID);

        // Fragments are added only on first creation; after recreation the fragment manager
        // restores them, so only the references are looked up again by tag.
        if(savedInstanceState == null) {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction trxn = manager.beginTransaction();

            mPreviewFragment = new StickerStorePreviewFragment();
            trxn.replace(R.id.sticker_preview_fragment_container, mPreviewFragment,
                    StickerStorePreviewFragment.TAG);

            // A missing or empty extra means list mode: the list is shown and the preview is added
            // but hidden until an item is clicked.
            if(TextUtils.isEmpty(goodsId)) {
                mPreviewOnly = false;

                mListFragment = StickerStoreListFragment.newInstance();
                trxn.replace(R.id.sticker_list_fragment_container, mListFragment,
                        StickerStoreListFragment.TAG).hide(mPreviewFragment);

            } else {
                // mListFragment stays null here, which is why showPreviewFragment(false) finishes
                // before it can touch the list.
                mPreviewOnly = true;

                mPreviewFragment.setGoodsId(goodsId);
            }

            trxn.commit();
        } else {
            FragmentManager manager = getSupportFragmentManager();
            mPreviewFragment = (StickerStorePreviewFragment) manager.findFragmentByTag(
                    StickerStorePreviewFragment.TAG);
            mListFragment = (StickerStoreListFragment) manager.findFragmentByTag(
                    StickerStoreListFragment.TAG);
            // mPreviewOnly is not kept in the saved state, so it is derived again from the same
            // intent extra.
            mPreviewOnly = !TextUtils.isEmpty(goodsId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        startVideo();
    }

    @Override
    protected void onPause() {
        super.onPause();

        stopVideo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to the in-app dispatcher first, then to the superclass.
        mInAppDispatcher.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the whole activity rather than navigating to a parent screen.
        if(item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected FaceTrackerWorker.TrackerCreateCallback getTrackerCreateCallback() {
        return new FaceTrackerCreateCallback();
    }

    @Override
    public void onItemLoad() {

        waitFormView(true);
    }

    @Override
    public void onItemLoadDone() {

        waitFormView(false);
    }

    @Override
    public void onStarShopClick() {

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction trxn = manager.beginTransaction();
        // The star store goes into fragment_container, separate from the list and preview
        // containers, and is put on the back stack so Back returns to the previous content.
        trxn.replace(R.id.fragment_container, StarStoreFragment.newInstance()).addToBackStack(null).commit();
    }

    @Override
    public void onItemPurchase() {
        waitFormView(true);
    }

    @Override
    public void onItemPurchaseDone() {

        waitFormView(false);
    }

    // StickerStorePreviewFragment
    @Override
    public void onClosePreviewClick() {
        waitFormView(false);

        // Show product list
        showPreviewFragment(false);
    }

    // StickerStoreListFragment.OnShopListListener
    @Override
    public void onItemClick(int position) {
        // The list's layout position is passed as the goods selector, and the preview view is
        // refreshed before it is made visible.
        mPreviewFragment.setGoodsId(position);
        mPreviewFragment.updateGoodsView();

        showPreviewFragment(true);
    }

    /**
     * Does nothing unless the loader drawable is Animatable; showing sets it visible then starts
     * the animation, hiding stops it then removes it from layout.
     */
    private void waitFormView(boolean visible) {
        Drawable indicator = mLoader.getDrawable();
        if(indicator instanceof Animatable) {
            Animatable animatable = (Animatable)indicator;
            if(visible) {
                mLoader.setVisibility(View.VISIBLE);
                animatable.start();
            } else {
                animatable.stop();
                mLoader.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With show true the preview is shown and the list hidden; with false, preview-only mode
     * finishes the activity because there is no list, otherwise the list returns and the preview
     * is hidden, with a fade either way.
     */
    private void showPreviewFragment(boolean show) {
        FragmentManager manager = getSupportFragmentManager();

        FragmentTransaction trxn = manager.beginTransaction();

        if(show) {
            trxn.show(mPreviewFragment);
            trxn.hide(mListFragment);
        } else {
            if(mPreviewOnly) {
                finish();
                return;
            }

            trxn.show(mListFragment);
            trxn.hide(mPreviewFragment);
        }

        trxn.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        trxn.commit();

    }

    // Intercept RTC capture event.
    @Override
    protected void onCameraCaptureStart(RtcVideoFormat format, int orientation, boolean mirror) {
        super.onCameraCaptureStart(format, orientation, mirror);

        FragmentManager manager = getSupportFragmentManager();

        // Found by tag rather than through the field so the instance restored after recreation is
        // reached; nothing is forwarded when no fragment has that tag.
        StickerStorePreviewFragment fragment = (StickerStorePreviewFragment)manager.findFragmentByTag(
                StickerStorePreviewFragment.TAG);

        if(fragment != null) fragment.onCameraCaptureStart(format, orientation, mirror);
    }

    @Override
    protected void onCameraCaptureStop() {
        super.onCameraCaptureStop();

        FragmentManager manager = getSupportFragmentManager();

        StickerStorePreviewFragment fragment = (StickerStorePreviewFragment)manager.findFragmentByTag(
                StickerStorePreviewFragment.TAG);

        if(fragment != null) fragment.onCameraCaptureStop();
    }

    @Override
    public InAppRootDispatcher getInAppDispatcher() {
        return mInAppDispatcher;
    }

    /**
     * Initialised with the activity instance, so it already exists when onCreate hands it to the
     * dispatcher.
     */
    private InAppRootDispatcher.InAppListener mInAppListener = new InAppRootDispatcher.InAppListener() {

        @Override
        public void onFinished() {
            FragmentManager manager = getSupportFragmentManager();
            // Acts only when the star store occupies fragment_container, passing the stored login
            // credential preference (empty when absent) to requestInventory.
            Fragment fragment = manager.findFragmentById(R.id.fragment_container);
            if(fragment instanceof  StarStoreFragment) {
                StarStoreFragment storeFragment = (StarStoreFragment)fragment;

                String identifier = SoftFactory.get().getApplicationPrefs().getString("app_login_credential", "");
                storeFragment.requestInventory(identifier);
            }
        }
    };

    /**
     * These RTC chat hooks are no-ops on this screen, so chat start and call failure events are
     * ignored.
     */
    @Override
    protected void startAloChat(ChatSpec chat, LooperExecutor executor) {

    }

    @Override
    protected void onFailCallResponse(ChatSession chat, JSONObject res) {

    }

    @Override
    protected void onFailAnswerResponse(ChatSession chat, JSONObject res) {

    }

    @Override
    protected void onNotifyChatRejected(String userId, JSONObject payload) {

    }

    /**
     * The tracker factory is built on the first request and the same instance is returned after
     * that; onInit ignores the frame size, orientation and rate.
     */
    private class FaceTrackerCreateCallback implements FaceTrackerWorker.TrackerCreateCallback {
        private GraphicFaceTrackerFactory factory;

        @Override
        public void onInit(int width, int height, int orientation, int fps) {

        }

        @Override
        public MultiProcessor.Factory<Face> createTrackerFactory() {
            if(factory == null)
                factory = new GraphicFaceTrackerFactory();

            return factory;
        }
    }

    //==============================================================================================
    // Graphic Face Factory
    //==============================================================================================

    private class GraphicFaceTrackerFactory implements MultiProcessor.Factory<Face> {
        @Override
        public Tracker<Face> create(Face face) {
            // Each detected face gets its own tracker, all bound to the shared frame worker of the
            // video manager.
            GraphicFaceTracker tracker = new GraphicFaceTracker(AloVideoManager.get().getFrameWorker());
            return tracker;
        }
    }
}
