// Stand-in for com.avast.android.dialogs (styled dialogs library): a list dialog. With
// CHOICE_MODE_NONE a tap on an item reports it at once; with CHOICE_MODE_SINGLE (radio buttons)
// or CHOICE_MODE_MULTIPLE (check boxes) the confirm button reports the checked item(s), or -1 and
// null when nothing is checked in single mode. IListDialogListener gets the item, its index and
// the request code; the cancel button calls INegativeButtonDialogListener.
package com.avast.android.dialogs.fragment;

import android.content.Context;
import android.os.Bundle;
import android.widget.AbsListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.avast.android.dialogs.iface.IListDialogListener;
import com.avast.android.dialogs.iface.INegativeButtonDialogListener;

public class ListDialogFragment extends BaseDialogFragment {
    private static final String ARG_ITEMS = "items";
    private static final String ARG_CHOICE_MODE = "choice_mode";
    private static final String ARG_CONFIRM_BUTTON = "confirm_button";
    private static final String ARG_CANCEL_BUTTON = "cancel_button";

    private boolean[] mChecked;

    public static SimpleListDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
        return new SimpleListDialogBuilder(context, fragmentManager);
    }

    @Override
    protected void build(AlertDialog.Builder builder) {
        Bundle args = requireArguments();
        final CharSequence[] items = args.getCharSequenceArray(ARG_ITEMS);
        int choiceMode = args.getInt(ARG_CHOICE_MODE);
        mChecked = new boolean[items.length];

        if (choiceMode == AbsListView.CHOICE_MODE_SINGLE) {
            // The library's builder can preselect items with setSelectedItem and setCheckedItems;
            // this builder cannot, so mChecked is freshly all false here, nothing starts checked
            // and the second argument is always -1.
            builder.setSingleChoiceItems(items, indexOfFirstChecked(), (dialog, which) -> {
                mChecked = new boolean[items.length];
                mChecked[which] = true;
            });
        } else if (choiceMode == AbsListView.CHOICE_MODE_MULTIPLE) {
            builder.setMultiChoiceItems(items, mChecked,
                    (dialog, which, isChecked) -> mChecked[which] = isChecked);
        } else {
            builder.setItems(items, (dialog, which) -> notifySelected(items[which], which));
        }

        CharSequence confirm = args.getCharSequence(ARG_CONFIRM_BUTTON);
        if (confirm != null && choiceMode != AbsListView.CHOICE_MODE_NONE) {
            builder.setPositiveButton(confirm, (dialog, which) -> {
                if (choiceMode == AbsListView.CHOICE_MODE_SINGLE) {
                    int checked = indexOfFirstChecked();
                    notifySelected(checked >= 0 ? items[checked] : null, checked);
                } else {
                    // In multiple-choice mode the library reports all checked items in one call to
                    // IMultiChoiceListDialogListener, with arrays of values and positions; this
                    // stub instead calls IListDialogListener once for each checked item, in index
                    // order, and calls nothing when no item is checked.
                    for (int i = 0; i < items.length; i++) {
                        if (mChecked[i]) {
                            notifySelected(items[i], i);
                        }
                    }
                }
            });
        }
        CharSequence cancel = args.getCharSequence(ARG_CANCEL_BUTTON);
        if (cancel != null) {
            builder.setNegativeButton(cancel, (dialog, which) -> {
                for (INegativeButtonDialogListener listener : getDialogListeners(INegativeButtonDialogListener.class)) {
                    listener.onNegativeButtonClicked(getRequestCode());
                }
            });
        }
    }

    private int indexOfFirstChecked() {
        for (int i = 0; i < mChecked.length; i++) {
            if (mChecked[i]) {
                return i;
            }
        }
        return -1;
    }

    private void notifySelected(CharSequence value, int number) {
        for (IListDialogListener listener : getDialogListeners(IListDialogListener.class)) {
            listener.onListItemSelected(value, number, getRequestCode());
        }
    }

    public static class SimpleListDialogBuilder extends BaseDialogBuilder<SimpleListDialogBuilder> {
        private CharSequence[] mItems = new CharSequence[0];
        private int mChoiceMode = AbsListView.CHOICE_MODE_NONE;
        private CharSequence mConfirmButtonText;
        private CharSequence mCancelButtonText;

        protected SimpleListDialogBuilder(Context context, FragmentManager fragmentManager) {
            super(context, fragmentManager, ListDialogFragment.class);
        }

        @Override
        protected SimpleListDialogBuilder self() {
            return this;
        }

        public SimpleListDialogBuilder setItems(CharSequence[] items) {
            mItems = items;
            return this;
        }

        /** AbsListView.CHOICE_MODE_NONE, CHOICE_MODE_SINGLE or CHOICE_MODE_MULTIPLE. */
        public SimpleListDialogBuilder setChoiceMode(int choiceMode) {
            mChoiceMode = choiceMode;
            return this;
        }

        public SimpleListDialogBuilder setConfirmButtonText(int textResourceId) {
            mConfirmButtonText = mContext.getText(textResourceId);
            return this;
        }

        public SimpleListDialogBuilder setCancelButtonText(int textResourceId) {
            mCancelButtonText = mContext.getText(textResourceId);
            return this;
        }

        public SimpleListDialogBuilder setListener(IListDialogListener listener) {
            mListener = listener;
            return this;
        }

        @Override
        protected Bundle prepareArguments() {
            Bundle args = new Bundle();
            args.putCharSequenceArray(ARG_ITEMS, mItems);
            args.putInt(ARG_CHOICE_MODE, mChoiceMode);
            args.putCharSequence(ARG_CONFIRM_BUTTON, mConfirmButtonText);
            args.putCharSequence(ARG_CANCEL_BUTTON, mCancelButtonText);
            return args;
        }
    }
}
