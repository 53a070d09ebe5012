package com.zalleria.alo.urlcall;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zalleria.alo.R;

/**
 * A dial pad with the digits 0-9, * and #, a delete key, a hide key and a call key. The text being
 * dialled lives in the listener's field: a key press reports the new text to the listener, and
 * the listener reports every change of its field back through onUrlTextChanged.
 */
public class DialpadFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {

    public interface OnDialpadListener {
        /**
         * The dialled text changed on the dial pad.
         */
        void onDialpadQueryChanged(String query);

        /**
         * The user asked to put the dial pad away.
         */
        void hideDialpad();

        /**
         * The dial pad was hidden (true) or shown again (false).
         */
        void onDialpadHiddenChanged(boolean hidden);

        void onCallButtonClick();
    }

    private static final int[] DIGIT_KEY_IDS = new int[]{
            R.id.dialpad_0, R.id.dialpad_1, R.id.dialpad_2, R.id.dialpad_3, R.id.dialpad_4,
            R.id.dialpad_5, R.id.dialpad_6, R.id.dialpad_7, R.id.dialpad_8, R.id.dialpad_9,
            R.id.dialpad_star, R.id.dialpad_pound
    };
    private static final String DIGIT_KEYS = "0123456789*#";

    private OnDialpadListener mListener;
    private String mQuery = "";
    private boolean mAnimate;

    public static DialpadFragment newInstance(OnDialpadListener listener) {
        DialpadFragment fragment = new DialpadFragment();
        fragment.mListener = listener;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialpad, container, false);
        for (int id : DIGIT_KEY_IDS) {
            view.findViewById(id).setOnClickListener(this);
        }
        View deleteButton = view.findViewById(R.id.dialpad_delete);
        deleteButton.setOnClickListener(this);
        deleteButton.setOnLongClickListener(this);
        view.findViewById(R.id.dialpad_hide).setOnClickListener(this);
        view.findViewById(R.id.dialpad_call).setOnClickListener(this);
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (mListener != null) {
            mListener.onDialpadHiddenChanged(hidden);
        }
    }

    @Override
    public void onClick(View view) {
        if (mListener == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.dialpad_delete) {
            if (mQuery.length() > 0) {
                mListener.onDialpadQueryChanged(mQuery.substring(0, mQuery.length() - 1));
            }
        } else if (id == R.id.dialpad_hide) {
            mListener.hideDialpad();
        } else if (id == R.id.dialpad_call) {
            mListener.onCallButtonClick();
        } else {
            for (int i = 0; i < DIGIT_KEY_IDS.length; i++) {
                if (DIGIT_KEY_IDS[i] == id) {
                    mListener.onDialpadQueryChanged(mQuery + DIGIT_KEYS.charAt(i));
                    break;
                }
            }
        }
    }

    /**
     * A long press on delete clears the whole text.
     */
    @Override
    public boolean onLongClick(View view) {
        if (view.getId() == R.id.dialpad_delete) {
            clearDialpad();
            return true;
        }
        return false;
    }

    /**
     * The listener's field changed; key presses now continue from this text.
     */
    public void onUrlTextChanged(String text) {
        mQuery = text == null ? "" : text;
    }

    /**
     * Hook for special queries. This dial pad has none, so nothing happens.
     */
    public void process_quote_emergency_unquote(String query) {
    }

    public void clearDialpad() {
        mQuery = "";
        if (mListener != null) {
            mListener.onDialpadQueryChanged("");
        }
    }

    public void setAnimate(boolean animate) {
        mAnimate = animate;
    }

    public boolean getAnimate() {
        return mAnimate;
    }

    /**
     * Moves the dial pad down by the given fraction of its height (0 is its resting place).
     */
    public void setYFraction(float yFraction) {
        View view = getView();
        if (view != null) {
            view.setTranslationY(yFraction * view.getHeight());
        }
    }
}
