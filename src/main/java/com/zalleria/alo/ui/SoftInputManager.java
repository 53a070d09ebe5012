package com.zalleria.alo.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.zalleria.alo.util.ImeUtil;

/**
 * Shows and hides the soft keyboard for a sink's edit text and keeps track of whether it is
 * showing. The state follows the ImeStateHost, so a keyboard opened or closed by the user is seen
 * too.
 */
public class SoftInputManager {

    /**
     * The screen part that hosts the input.
     */
    public interface InputHost {
        /**
         * Called when the keyboard is hidden on request, so input goes on without the soft
         * keyboard.
         */
        void onStartNonSoftImeInput();

        /**
         * Called whenever the keyboard shows or hides.
         */
        void invalidateActionBar();

        /**
         * Called when the keyboard shows.
         */
        void dismissActionMode();
    }

    /**
     * The part that receives the typed text.
     */
    public interface InputSink {
        /**
         * @return The view the keyboard types into, or null while there is none.
         */
        View getSinkEditText();
    }

    /**
     * The soft keyboard as an input that is showing or not.
     */
    public class ImeInput {
        private boolean mShowing;

        ImeInput(boolean showing) {
            mShowing = showing;
        }

        public boolean isShowing() {
            return mShowing;
        }

        boolean show() {
            View view = mSink.getSinkEditText();
            if (view == null) {
                return false;
            }
            ImeUtil.get().showImeKeyboard(mContext, view);
            return true;
        }

        boolean hide() {
            View view = mSink.getSinkEditText();
            if (view == null) {
                return false;
            }
            ImeUtil.get().hideImeKeyboard(mContext, view);
            return true;
        }

        void onVisibilityChanged(boolean showing) {
            if (mShowing == showing) {
                return;
            }
            mShowing = showing;
            mHost.invalidateActionBar();
            if (showing) {
                mHost.dismissActionMode();
            }
        }
    }

    private final Context mContext;
    private final InputHost mHost;
    private final InputSink mSink;
    private final ImeInput mImeInput;

    private final ImeUtil.ImeStateObserver mImeStateObserver = new ImeUtil.ImeStateObserver() {
        @Override
        public void onImeStateChanged(boolean isOpen) {
            mImeInput.onVisibilityChanged(isOpen);
        }
    };

    /**
     * @param context      Context for the input method service.
     * @param host         The host told about keyboard changes.
     * @param sink         The sink whose edit text the keyboard serves.
     * @param imeStateHost Reports the keyboard state; the manager observes it from now on.
     * @param savedState   The saved instance state of the owner. No input state is kept in it, so
     *                     the keyboard state is taken from imeStateHost.
     */
    public SoftInputManager(Context context, InputHost host, InputSink sink,
                            ImeUtil.ImeStateHost imeStateHost, Bundle savedState) {
        mContext = context;
        mHost = host;
        mSink = sink;
        mImeInput = new ImeInput(imeStateHost.isImeOpen());
        imeStateHost.registerImeStateObserver(mImeStateObserver);
    }

    public ImeInput getImeInput() {
        return mImeInput;
    }

    /**
     * Shows or hides the soft keyboard.
     *
     * @param show    true to show, false to hide.
     * @param animate Whether the change may animate; the keyboard animates by itself.
     * @return false when the sink has no edit text to serve.
     */
    public boolean showHideImeKeyboard(boolean show, boolean animate) {
        boolean done = show ? mImeInput.show() : mImeInput.hide();
        if (done) {
            mImeInput.onVisibilityChanged(show);
            if (!show) {
                mHost.onStartNonSoftImeInput();
            }
        }
        return done;
    }
}
