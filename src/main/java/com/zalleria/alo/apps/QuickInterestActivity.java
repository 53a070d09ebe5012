/*
 * Hosts a single settings fragment chosen by the DISPLAY_TYPE intent extra and owns the two
 * dispatchers hosted fragments reach through getDispatcher and getInAppDispatcher. Activity
 * results go to the in-app dispatcher first, and when it reports finished, a StarStoreFragment in
 * the content container is asked to reload its inventory with the stored login credential.
 */
package com.zalleria.alo.apps;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.zalleria.alo.R;
import com.zalleria.alo.SoftFactory;
import com.zalleria.alo.manager.MediaContentManager;
import com.zalleria.alo.ui.InAppEventHandler;
import com.zalleria.alo.ui.SettingsEventHandler;
import com.zalleria.alo.ui.dispatcher.InAppRootDispatcher;
import com.zalleria.alo.ui.dispatcher.SettingsRootDispatcher;

public class QuickInterestActivity extends SoftInputBaseActivity implements SettingsEventHandler, InAppEventHandler {
    /**
     * Values for DISPLAY_TYPE; DISP_PARAMS has no case in onCreate, so it opens no fragment.
     */
    public static final int DISP_GENDER = 0;
    public static final int DISP_INTEREST = 1;
    public static final int DISP_PARAMS = 3;

    /**
     * Intent extra key; when the extra is absent onCreate uses DISP_GENDER.
     */
    public static final String DISPLAY_TYPE = "diplay_type";

    private Fragment mFragment;
    private SettingsRootDispatcher mDispatcher;
    private InAppRootDispatcher mInAppDispatcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_interest);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setElevation(0);
        }

        mDispatcher = new SettingsRootDispatcher(this);
        // The settings dispatcher receives the saved state here and is torn down in onDestroy.
        mDispatcher.onCreate(savedInstanceState);

        mInAppDispatcher = new InAppRootDispatcher(this);
        // The listener must be set before onCreate so finished events reach mInAppListener.
        mInAppDispatcher.setListener(mInAppListener);
        mInAppDispatcher.onCreate();

        final MediaContentManager mediaContentManager = MediaContentManager.get();

        int which = getIntent().getIntExtra(DISPLAY_TYPE, DISP_GENDER);
        switch (which) {
            case DISP_GENDER:
                // The gender screen opens only when both shop info and inventory info are present;
                // otherwise the container stays empty.
                if(mediaContentManager.hasTicketShopInfo() && mediaContentManager.hasInventoryTicketInfo()) {
                    mFragment = SettingGenderFragment.newInstance();
                }
                break;
            case DISP_INTEREST:
                mFragment = SettingParamsFragment.newInstance();
                break;
            default:
                break;
        }

        // With no fragment chosen nothing is committed and only the bare layout shows.
        if (mFragment != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.settings_content_container, mFragment).commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDispatcher.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The in-app dispatcher sees each result before the superclass passes it on.
        mInAppDispatcher.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up button closes this activity.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * SettingsEventHandler
     */
    @Override
    public SettingsRootDispatcher getDispatcher() {
        return mDispatcher;
    }

    /**
     * InAppEventHandler
     */

    @Override
    public InAppRootDispatcher getInAppDispatcher() {
        return mInAppDispatcher;
    }

    /**
     * A field initializer runs at construction, before onCreate, so this listener is already
     * non-null when passed to setListener.
     */
    private InAppRootDispatcher.InAppListener mInAppListener = new InAppRootDispatcher.InAppListener() {
        @Override
        public void onFinished() {
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.settings_content_container);
            // Only a StarStoreFragment currently in the container reacts; the credential is read
            // from application preferences.
            if (f instanceof StarStoreFragment) {
                ((StarStoreFragment)f).requestInventory(SoftFactory.get().getApplicationPrefs().getString("app_login_credential", ""));
            }
        }
    };
}
