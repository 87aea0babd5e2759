/*
 * Hosts AEPSFragment in a bare AppCompatActivity and fills its three Aadhaar boxes, four digits
 * each, to see how the form reacts once all 12 digits are in. Each fill idles the main looper so
 * that queued work has run before the alert dialog or the visibility of the customer info block is
 * read.
 */
package com.ralvario.finosdk.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.ralvario.finosdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AepsScreensTest {

    /** The Aadhaar boxes run validateUid at 12 digits: a wrong check digit is refused, a right one passes. */
    @Test
    public void aadhaarWithWrongVerhoeffCheckDigitIsRefused() {
        AppCompatActivity host = openForm("Cash Withdrawal");

        typeAadhaar(host, "2345", "6789", "0124");
        // No alert follows the valid number, so the alert read next can only come from the wrong
        // check digit.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        typeAadhaar(host, "2345", "6789", "0125");
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.getString(R.string.STR_UID_INVALID), shadowOf(refused).getMessage().toString());
    }

    /** A typo in box 3 hides the customer info block; correcting box 3 shows it again. */
    @Test
    public void correctedAadhaarShowsTheCustomerInfoAgain() {
        AppCompatActivity host = openForm("Cash Withdrawal");
        typeAadhaar(host, "2345", "6789", "0125");
        assertEquals(View.GONE, host.findViewById(R.id.ll_custinfo_all).getVisibility());

        ((EditText) host.findViewById(R.id.txtUidNumber3)).setText("0124");
        // Idles again so the fragment's reaction to the corrected box has run before the
        // visibility check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, host.findViewById(R.id.ll_custinfo_all).getVisibility());
    }

    private static AppCompatActivity openForm(String transactionType) {
        AppCompatActivity host = Robolectric.setupActivity(AppCompatActivity.class);
        AEPSFragment form = new AEPSFragment();
        Bundle args = new Bundle();
        args.putString("transactionType", transactionType);
        form.setArguments(args);
        // commitNow attaches the fragment synchronously, so its views can be found as soon as
        // openForm returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, form).commitNow();
        return host;
    }

    private static void typeAadhaar(AppCompatActivity host, String... parts) {
        int[] boxes = {R.id.txtUidNumber1, R.id.txtUidNumber2, R.id.txtUidNumber3};
        // Fills the boxes in order 1 to 3; parts must hold at least three values or the loop
        // throws.
        for (int i = 0; i < 3; i++) {
            ((EditText) host.findViewById(boxes[i])).setText(parts[i]);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
