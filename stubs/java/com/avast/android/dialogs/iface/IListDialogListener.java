// Stand-in for com.avast.android.dialogs (styled dialogs library): listener for the item chosen
// in a list dialog, called with the item, its index and the dialog's request code.
package com.avast.android.dialogs.iface;

public interface IListDialogListener {
    void onListItemSelected(CharSequence value, int number, int requestCode);
}
