/*
 * Text view that behaves like a spinner: tapping it opens a list dialog of its entries, and
 * picking one shows that entry as its text and notifies an optional listener. Entries, prompt and
 * dialog icon come from XML attributes or setters. The selection index is -1 until something is
 * picked, and any negative selection shows the prompt.
 */
package com.zalleria.alo.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.avast.android.dialogs.fragment.ListDialogFragment;
import com.avast.android.dialogs.iface.IListDialogListener;
import com.zalleria.alo.R;

public class SpinnerTextView extends AppCompatTextView implements View.OnClickListener {

    /**
     * Identifies this view's list dialog in the dialog library's callbacks.
     */
    private static final int POPUP_REQUEST_CODE_SPINNER = 101;

    public interface OnItemSelectedListener {
        void onItemSelected(int selection);
    }

    private CharSequence[] mEntries;
    private int mSelection;
    private String mPrompt;
    private int mIconResource;

    private OnItemSelectedListener mListener;

    public SpinnerTextView(Context context) {
        super(context);
        init(null);
    }

    public SpinnerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public SpinnerTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @Override
    public void onClick(View v) {
        show();
    }

    private void init(AttributeSet set) {
        if (set != null) {
            TypedArray a = getContext().obtainStyledAttributes(set, R.styleable.SpinnerTextView);
            // Styleable indices: 1 is the prompt, 0 the entries and 2 the dialog icon; -1 for the
            // icon means none is set.
            mPrompt = a.getString(1);
            mEntries = a.getTextArray(0);
            mIconResource = a.getResourceId(2,
                    -1);
            a.recycle();
        }
        mSelection = -1;
        // A missing prompt becomes an empty string, so the dialog title and setSelection with a
        // negative index never get null.
        mPrompt = mPrompt == null ? "" : mPrompt;
        this.setOnClickListener(this);
    }

    public void setEntries(CharSequence[] entries) {
        mEntries = entries;
    }

    public String getItem(int position) {
        // Positions outside the entries yield null rather than an exception.
        if (position < 0 || position >= mEntries.length) {
            return null;
        }
        return mEntries[position].toString();
    }

    public String getSelectedItem() {
        if (mSelection < 0 || mSelection >= mEntries.length) {
            return null;
        }
        return mEntries[mSelection].toString();
    }

    public int getSelectedItemPosition() {
        return mSelection;
    }

    public void setSelection(int position) {
        mSelection = position;
        // A position past the end is stored but leaves the text unchanged, and getSelectedItem
        // then returns null.
        if (position < 0) {
            setText(mPrompt);
        } else if (position < mEntries.length) {
            setText(mEntries[position]);
        }
    }

    public void setListener(OnItemSelectedListener listener) {
        mListener = listener;
    }

    public void show() {
        // The view's context must be an AppCompatActivity, because the dialog is shown through its
        // support fragment manager.
        ListDialogFragment.SimpleListDialogBuilder builder = ListDialogFragment.createBuilder(getContext(),
                ((AppCompatActivity) getContext()).getSupportFragmentManager())
                .useLightTheme()
                .setTitle(mPrompt)
                .setItems(mEntries)
                .setRequestCode(POPUP_REQUEST_CODE_SPINNER)
                .setListener(new IListDialogListener() {
                    @Override
                    public void onListItemSelected(CharSequence value, int number, int requestCode) {
                        // The picked index becomes the selection before the listener runs, so the
                        // listener can read it back through getSelectedItemPosition.
                        mSelection = number;
                        setText(mEntries[mSelection]);
                        if (mListener != null) {
                            mListener.onItemSelected(mSelection);
                        }
                    }
                });
        if (mIconResource != -1) {
            builder.setIcon(mIconResource);
        }
        builder.show();
    }

}
