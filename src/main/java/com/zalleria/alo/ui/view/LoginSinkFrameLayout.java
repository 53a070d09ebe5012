/*
 * A FrameLayout that wraps a login form's email and password fields and serves as
 * SoftInputManager.InputSink by exposing the field that most recently gained focus. Focus gains
 * and IME next or done actions are forwarded to the bound ISinkViewHost. Tapping the layout itself
 * hides the soft keyboard for that field. bind is needed before a field takes focus or an editor
 * action arrives, because both paths call the host.
 */
package com.zalleria.alo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalleria.alo.R;
import com.zalleria.alo.ui.SoftInputManager;
import com.zalleria.alo.util.ImeUtil;

public class LoginSinkFrameLayout extends FrameLayout implements SoftInputManager.InputSink, TextView.OnEditorActionListener {
    private ISinkViewHost mHost;
    /**
     * Null until a field gains focus, then the last field that did.
     */
    private EditText mSinkEditText;
    private EditText mIdView;
    private EditText mPwView;

    public LoginSinkFrameLayout(Context context) {
        super(context);
    }

    public LoginSinkFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoginSinkFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Fires for taps on the layout itself; with no focused field yet there is nothing to hide.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSinkEditText != null) {
                    ImeUtil.hideSoftInput(getContext(), mSinkEditText);
                }
            }
        });
        // Runs after inflation so the children exist; the layout must contain EditTexts with ids
        // email and password.
        mIdView = (EditText) findViewById(R.id.email);
        mIdView.setOnFocusChangeListener(mOnFocusChangeListener);
        mIdView.setOnEditorActionListener(this);
        mPwView = (EditText) findViewById(R.id.password);
        mPwView.setOnFocusChangeListener(mOnFocusChangeListener);
        mPwView.setOnEditorActionListener(this);
    }

    @Override
    public View getSinkEditText() {
        return mSinkEditText;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Both next and done submit the login, and the host's boolean result is ignored. Other
        // actions return false so default handling runs.
        if(actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE){
            mHost.onLoginAction();
            return true;
        }else{
            return false;
        }
    }

    public void bind(ISinkViewHost host) {
        mHost = host;
    }

    public void unbind() {
        // After unbind, focus gains and editor actions need a new bind before they reach a host.
        mHost = null;
    }

    private OnFocusChangeListener mOnFocusChangeListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            // Losing focus is ignored, so the sink keeps pointing at the last focused field.
            if (v == mIdView && hasFocus) {
                mSinkEditText = mIdView;
                mHost.onSinkEditTextFocused(mIdView);
            } else if (v == mPwView && hasFocus) {
                mSinkEditText = mPwView;
                mHost.onSinkEditTextFocused(mPwView);
            }
        }
    };

    public interface ISinkViewHost {
        boolean onLoginAction();

        void onSinkEditTextFocused(EditText et);
    }
}
