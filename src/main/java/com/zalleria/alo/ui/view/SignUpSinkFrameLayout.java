/*
 * Frame layout hosting a sign-up form's email and password fields and acting as the soft-input
 * sink for whichever field last gained focus. Focus changes update that sink and inform the bound
 * host, the IME next action on either field asks the host to sign up, and a tap on the scroll
 * content hides the keyboard. bind must be called before either field gains focus or fires an
 * editor action, because the listeners call the host without a null check.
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

public class SignUpSinkFrameLayout extends FrameLayout implements SoftInputManager.InputSink,
        TextView.OnEditorActionListener {

    public interface ISinkViewHost {
        void onSinkEditTextFocused(EditText view);
        boolean onSignUpAction();
    }

    private ISinkViewHost mHost;
    private EditText mSinkEditText;
    private EditText mIdView;
    private EditText mPwView;

    public SignUpSinkFrameLayout(Context context) {
        super(context);
    }

    public SignUpSinkFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SignUpSinkFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findViewById(R.id.signup_scroll_content).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is hidden until one of the fields has gained focus at least once.
                if (mSinkEditText != null) {
                    ImeUtil.hideSoftInput(getContext(), mSinkEditText);
                }
            }
        });
        mIdView = (EditText) findViewById(R.id.email);
        mIdView.setOnFocusChangeListener(mOnFocusChangeListener);
        mIdView.setOnEditorActionListener(this);
        mPwView = (EditText) findViewById(R.id.password);
        mPwView.setOnFocusChangeListener(mOnFocusChangeListener);
        mPwView.setOnEditorActionListener(this);
    }

    /**
     * Created by the field initializer during construction, so it is already set when
     * onFinishInflate attaches it; losing focus leaves the sink unchanged.
     */
    private OnFocusChangeListener mOnFocusChangeListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (v == mIdView && hasFocus) {
                mSinkEditText = mIdView;
                mHost.onSinkEditTextFocused(mIdView);
            } else if (v == mPwView && hasFocus) {
                mSinkEditText = mPwView;
                mHost.onSinkEditTextFocused(mPwView);
            }
        }
    };

    @Override
    public View getSinkEditText() {
        return mSinkEditText;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the next action is consumed; other actions return false and fall through to default
        // handling.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            mHost.onSignUpAction();
            return true;
        }
        return false;
    }

    public void bind(ISinkViewHost host) {
        mHost = host;
    }

    public void unbind() {
        mHost = null;
    }
}
