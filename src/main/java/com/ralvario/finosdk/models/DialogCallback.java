/*
 * Single callback method that receives the DialogInterface it reports on.
 */
package com.ralvario.finosdk.models;

import android.content.DialogInterface;

public interface DialogCallback {
    void onDialogResult(DialogInterface dialog);
}
