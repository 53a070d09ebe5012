// Stand-in for com.avast.android.dialogs (styled dialogs library): listener for a dialog's
// positive button, called with the dialog's request code.
package com.avast.android.dialogs.iface;

public interface IPositiveButtonDialogListener {
    void onPositiveButtonClicked(int requestCode);
}
