package com.zalleria.alo.apps;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zalleria.alo.util.GplusLegacyLoginCallback;
import com.zalleria.alo.util.GplusLoginCallback;
import com.zalleria.alo.util.GplusLoginCallbackManager;
import com.zalleria.alo.util.GplusLoginManager;

/**
 * Base of the start screen: owns the Google sign-in helper for its lifetime and sets it up in
 * GplusLoginManager, so the login fragments can register for its events and authorize.
 */
public abstract class GplusLoginActivity extends AppCompatActivity implements GplusLoginCallbackManager {

    private GplusLegacyLoginCallback mGplusLoginCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set up before super.onCreate, which may already restore fragments that register.
        mGplusLoginCallback = new GplusLegacyLoginCallback(this, null);
        GplusLoginManager.get().setUpLoginCallback(mGplusLoginCallback);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mGplusLoginCallback.onStart();
    }

    @Override
    protected void onStop() {
        mGplusLoginCallback.onStop();
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mGplusLoginCallback.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        GplusLoginManager.get().releaseLoginCallback();
        super.onDestroy();
    }

    @Override
    public GplusLoginCallback getGplusLoginCallback() {
        return mGplusLoginCallback;
    }
}
