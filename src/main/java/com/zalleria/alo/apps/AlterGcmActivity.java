/*
 * Shows the text of a push message on a short-lived screen that can appear over the lock screen
 * and turn the screen on. It closes itself 3.5 seconds after each resume. Both the launch intent
 * and any new intent are parsed into a message, and one without a push field is rejected: at
 * launch the activity finishes, and later the intent is ignored and the current text is kept.
 */
package com.zalleria.alo.apps;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalleria.alo.R;
import com.zalleria.alo.gcm.AloGcmMessage;
import com.zalleria.alo.util.AppLog;

public class AlterGcmActivity extends AppCompatActivity {

    private TextView mTexts;
    /**
     * The no-argument Handler binds to the thread that constructs the activity, so the delayed
     * finish runs there.
     */
    private Handler mHandler = new Handler();
    private AuthExitRunner mAuthExitRunner = new AuthExitRunner();

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        // The lock-screen and turn-on flags are added once the window is attached.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        AloGcmMessage message = AloGcmMessage.create(extras);

        // Finishing before setContentView means mTexts is never set, and the return keeps
        // setAlterTexts from running.
        if (extras == null || TextUtils.isEmpty(message.push)) {
            AppLog.e("[ALO]", "AlterGcmActivity: doesn't have appropriate argument intent.");
            finish();
            return;
        }

        setContentView(R.layout.activity_alter_gcm);
        mTexts = (TextView)findViewById(R.id.alter_text);
        setAlterTexts(message);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();
        AloGcmMessage message = AloGcmMessage.create(extras);
        // An invalid new intent leaves the previous message on screen.
        if (extras == null || TextUtils.isEmpty(message.push)) {
            AppLog.e("[ALO]", "AlterGcmActivity: doesn't have appropriate argument intent.");
            return;
        }

        setAlterTexts(message);
    }

    @Override
    protected void onResume() {
        super.onResume();

        runAutoExit();
    }

    @Override
    protected void onDestroy() {
        // Removing the pending runnable stops finish from being called after destroy.
        mHandler.removeCallbacks(mAuthExitRunner);
        super.onDestroy();
    }

    private void setAlterTexts(AloGcmMessage message) {
        mTexts.setText(message.getPushMessage());
    }

    private void runAutoExit() {
        // Removing first means each resume restarts the 3500 ms countdown instead of stacking a
        // second one.
        mHandler.removeCallbacks(mAuthExitRunner);
        mHandler.postDelayed(mAuthExitRunner, 3500);
    }

    private class AuthExitRunner implements Runnable {

        @Override
        public void run() {
            finish();
        }
    }
}
