package com.ralvario.finosdk.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.design.widget.TextInputLayout;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

/**
 * Checks behind the AEPS details form.
 */
public class FormUtils {

    /**
     * True when a Bluetooth scanner address has been stored by pairing ("BTConnection" BTADDRESS,
     * "0" when none).
     */
    public static boolean isBluetoothConfigured(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("BTConnection", Context.MODE_PRIVATE);
        String address = preferences.getString("BTADDRESS", "0");
        return address != null && !address.trim().equals("") && !address.trim().equals("0");
    }

    /**
     * The bank must be one of the names offered by the field's drop-down; otherwise the error is
     * shown on the layout and false is returned.
     */
    public static boolean validateBankName(Context context, TextInputLayout layout, AutoCompleteTextView bankName) {
        String name = bankName.getText().toString().trim();
        ListAdapter adapter = bankName.getAdapter();
        if (!name.equals("") && adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                if (name.equals(adapter.getItem(i))) {
                    layout.setError(null);
                    layout.setErrorEnabled(false);
                    return true;
                }
            }
        }
        layout.setErrorEnabled(true);
        layout.setError("Please select a bank from the list");
        bankName.requestFocus();
        return false;
    }
}
