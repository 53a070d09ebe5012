// Stand-in for com.avast.android.dialogs (styled dialogs library): listener for a dialog's
// negative button, called with the dialog's request code.
package com.avast.android.dialogs.iface;

public interface INegativeButtonDialogListener {
    void onNegativeButtonClicked(int requestCode);
}
