/*
 * Checks that SignatureDialog reports a cancel through its result callback with a null, whether
 * the cancel comes from its cancel button or from Back.
 */
package com.ralvario.finosdk.helpers.watch.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ralvario.finosdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The signature pad of the card screens reports a cancel, by its button or by Back, as one null. */
@RunWith(RobolectricTestRunner.class)
public class SignatureDialogTest {

    @Test
    public void cancelButtonAndBackEachReportNothingSignedOnce() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        List<Object> results = new ArrayList<>();
        // Both dialogs share one results list, so a repeated or missing report changes its length.
        SignatureDialog byButton = new SignatureDialog(activity, results::add);
        byButton.show();
        byButton.findViewById(R.id.write_pad_cancel).performClick();
        SignatureDialog byBack = new SignatureDialog(activity, results::add);
        byBack.show();
        byBack.onBackPressed();
        // Idling runs any dismissal or callback work that was posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Arrays.asList(null, null) is a list of two nulls: one report per dialog and nothing
        // else.
        assertEquals(Arrays.asList(null, null), results);
        assertFalse(byButton.isShowing() || byBack.isShowing());
    }
}
