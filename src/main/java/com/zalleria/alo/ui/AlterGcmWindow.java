/*
 * Shows a push message's text in a small overlay window at the top of the screen, added straight
 * to the WindowManager, and removes it automatically after 3500 ms. Static state holds at most one
 * live window: a later show call finds the existing view, updates its text and restarts the timer
 * instead of adding a second view. Tapping the window opens the main activity only when the chat
 * service reports state 1. The dismiss runnable is posted on the caller's Handler, so the removal
 * runs on that handler's thread.
 */
package com.zalleria.alo.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.zalleria.alo.R;
import com.zalleria.alo.apps.UiIntents;
import com.zalleria.alo.gcm.AloGcmMessage;
import com.zalleria.alo.manager.AndroidContext;
import com.zalleria.alo.manager.ChatSoftService;

import java.lang.ref.WeakReference;

public final class AlterGcmWindow {
    private View mView;
    private TextView mTexts;
    private Handler mHandler;
    /**
     * One runnable per window, so runAutoExit can cancel the pending dismiss before posting a new
     * one.
     */
    private AuthExitRunner mAuthExitRunner = new AuthExitRunner();
    /**
     * Shared across all calls; together with isAlive it lets show find the single window currently
     * on screen.
     */
    private static WeakReference<View> mCurrentWindow;
    private static boolean isAlive;

    private AlterGcmWindow() {
    }

    public static AlterGcmWindow show(final Context context, AloGcmMessage message, Handler handler) {
        if (isAlive()) {
            // The window object is stored as the view's tag at creation, so the existing instance
            // is recovered from the view.
            AlterGcmWindow self = (AlterGcmWindow) getView().getTag();
            self.setAlterTexts(message);
            self.runAutoExit();
            return self;
        }

        // Inflated with the application context and no parent, because the view is handed directly
        // to the WindowManager instead of a layout.
        final Context app = AndroidContext.instance().getApplication();
        AlterGcmWindow self = new AlterGcmWindow();
        self.mView = LayoutInflater.from(app).inflate(R.layout.content_gcm_layout, null);
        self.mTexts = (TextView) self.mView.findViewById(R.id.alter_text);
        self.mView.setTag(self);
        self.mHandler = handler;
        self.setAlterTexts(message);
        mCurrentWindow = new WeakReference<>(self.mView);

        if (self.mView != null) {
            self.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ChatSoftService service = ChatSoftService.get();
                    if (service.getChatState() == 1) {
                        UiIntents.get().startAloActivity(context);
                    }
                }
            });
        }

        // A wrap-sized toast-type overlay that does not take key focus, using a translucent pixel
        // format.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_TOAST,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // Pinned to the top edge and pushed down by 50 through y.
        params.gravity = Gravity.TOP;
        params.x = 0;
        params.y = 50;
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(self.mView, params);

        isAlive = true;

        // The timer starts only after the view has been added, so the later dismiss removes a view
        // the WindowManager holds.
        self.runAutoExit();

        return self;
    }

    public static boolean isAlive() {
        return isAlive;
    }

    public static View getView() {
        if (mCurrentWindow != null) {
            return mCurrentWindow.get();
        }
        return null;
    }

    private void setAlterTexts(AloGcmMessage message) {
        mTexts.setText(message.getPushMessage());
    }

    /**
     * Guarded by mView, so a second call, for example the timer firing after a manual dismiss,
     * does nothing; clearing the tag and isAlive makes the next show build a fresh window.
     */
    public void dismiss() {
        if (mView != null) {
            WindowManager windowManager = (WindowManager) AndroidContext.instance().getApplication().getSystemService(Context.WINDOW_SERVICE);
            windowManager.removeView(mView);
            mView.setTag(null);
            mView = null;
            isAlive = false;
        }
    }

    private void runAutoExit() {
        // Removing the pending runnable first makes every show restart the full 3500 ms countdown
        // instead of queueing extra dismissals.
        mHandler.removeCallbacks(mAuthExitRunner);
        mHandler.postDelayed(mAuthExitRunner, 3500);
    }

    private class AuthExitRunner implements Runnable {
        @Override
        public void run() {
            dismiss();
        }
    }
}
