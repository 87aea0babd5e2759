/*
 * Two callbacks, positive and negative, each given the dialog concerned.
 */
package com.ralvario.finosdk.models;

import android.content.DialogInterface;

public interface DialogChoiceListener {
	void onPositive(DialogInterface dialog);

	void onNegative(DialogInterface dialog);
}
