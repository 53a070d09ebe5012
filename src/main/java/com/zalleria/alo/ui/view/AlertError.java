/*
 * Shows error text in a short toast stretched across the top of the screen, reusing a single toast
 * and inflated view.
 */
package com.zalleria.alo.ui.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalleria.alo.R;

public class AlertError {
    private Toast mToast;
    private TextView mText;

    public void show(Context context, String text) {
        // The toast is built only on the first call, using that call's context; later calls only
        // replace the text.
        if(mToast == null) {
            mToast = new Toast(context);
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View mToastView = mInflater.inflate(R.layout.layout_error_toast, null);
            mText = mToastView.findViewById(R.id.toast_error);
            mToast.setGravity(Gravity.TOP|Gravity.FILL_HORIZONTAL,0,0);
            mToast.setDuration(Toast.LENGTH_SHORT);
            mToast.setView(mToastView);
        }
        mText.setText(text);
        mToast.show();
    }
}
