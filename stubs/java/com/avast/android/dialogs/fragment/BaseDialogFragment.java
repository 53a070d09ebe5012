// Stand-in for com.avast.android.dialogs (styled dialogs library): the common part of its
// DialogFragments and builders. The dialog is an androidx.appcompat AlertDialog with the icon,
// title and buttons the builder was given; listeners are the one set on the builder, else the
// target fragment, else the hosting activity, when they implement the listener interface.
package com.avast.android.dialogs.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDialogFragment extends DialogFragment {
    static final String ARG_REQUEST_CODE = "request_code";
    static final String ARG_TITLE = "title";
    static final String ARG_ICON = "icon";
    static final String ARG_LIGHT_THEME = "light_theme";
    static final String ARG_CANCELABLE_ON_TOUCH_OUTSIDE = "cancelable_oto";

    static final int DEFAULT_REQUEST_CODE = -42;

    /** The listener given to the builder; it is not kept across re-creation of the fragment. */
    Object mListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // Unlike the library, which lays out its own styled dialog view, this stub uses an
        // AppCompat AlertDialog with the stock light or dark alert theme, so the dialog looks
        // different from the real one.
        int theme = args.getBoolean(ARG_LIGHT_THEME)
                ? androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert
                : androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert;
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), theme);
        CharSequence title = args.getCharSequence(ARG_TITLE);
        if (title != null) {
            builder.setTitle(title);
        }
        int icon = args.getInt(ARG_ICON);
        if (icon != 0) {
            builder.setIcon(icon);
        }
        build(builder);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(args.getBoolean(ARG_CANCELABLE_ON_TOUCH_OUTSIDE));
        return dialog;
    }

    /** Adds the message, items and buttons of the concrete dialog. */
    protected abstract void build(AlertDialog.Builder builder);

    protected int getRequestCode() {
        return requireArguments().getInt(ARG_REQUEST_CODE, DEFAULT_REQUEST_CODE);
    }

    /** The builder's listener, else the target fragment, else the activity, of the given type. */
    protected <T> List<T> getDialogListeners(Class<T> type) {
        List<T> listeners = new ArrayList<>();
        if (type.isInstance(mListener)) {
            listeners.add(type.cast(mListener));
            return listeners;
        }
        @SuppressWarnings("deprecation")
        Fragment target = getTargetFragment();
        // The library's version adds the target fragment and the activity independently, so both
        // can be called; here the activity is used only when there is no target fragment, and a
        // listener set on the builder replaces both.
        if (target != null) {
            if (type.isInstance(target)) {
                listeners.add(type.cast(target));
            }
        } else if (type.isInstance(getActivity())) {
            listeners.add(type.cast(getActivity()));
        }
        return listeners;
    }

    public abstract static class BaseDialogBuilder<T extends BaseDialogBuilder<T>> {
        protected final Context mContext;
        protected final FragmentManager mFragmentManager;
        private final Class<? extends BaseDialogFragment> mClass;

        private CharSequence mTitle;
        private int mIcon;
        private boolean mLightTheme;
        private boolean mCancelable = true;
        private int mRequestCode = DEFAULT_REQUEST_CODE;
        protected Object mListener;

        protected BaseDialogBuilder(Context context, FragmentManager fragmentManager,
                                    Class<? extends BaseDialogFragment> clazz) {
            mContext = context;
            mFragmentManager = fragmentManager;
            mClass = clazz;
        }

        protected abstract T self();

        /** Puts the concrete dialog's own values into its arguments. */
        protected abstract Bundle prepareArguments();

        public T useLightTheme() {
            mLightTheme = true;
            return self();
        }

        public T setIcon(int resourceId) {
            mIcon = resourceId;
            return self();
        }

        public T setTitle(int titleResourceId) {
            mTitle = mContext.getText(titleResourceId);
            return self();
        }

        public T setTitle(CharSequence title) {
            mTitle = title;
            return self();
        }

        public T setRequestCode(int requestCode) {
            mRequestCode = requestCode;
            return self();
        }

        public T setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return self();
        }

        protected BaseDialogFragment create() {
            Bundle args = prepareArguments();
            args.putInt(ARG_REQUEST_CODE, mRequestCode);
            args.putCharSequence(ARG_TITLE, mTitle);
            args.putInt(ARG_ICON, mIcon);
            args.putBoolean(ARG_LIGHT_THEME, mLightTheme);
            // The library has a separate setCancelableOnTouchOutside on the builder; this stub has
            // none and takes touch-outside cancelling from the same mCancelable flag as
            // back-button cancelling.
            args.putBoolean(ARG_CANCELABLE_ON_TOUCH_OUTSIDE, mCancelable);
            BaseDialogFragment fragment = (BaseDialogFragment) Fragment.instantiate(mContext,
                    mClass.getName(), args);
            fragment.setCancelable(mCancelable);
            fragment.mListener = mListener;
            return fragment;
        }

        public DialogFragment show() {
            BaseDialogFragment fragment = create();
            fragment.show(mFragmentManager, "simple_dialog");
            return fragment;
        }
    }
}
