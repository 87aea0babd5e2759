package com.ralvario.finosdk.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ralvario.finosdk.R;
import com.ralvario.finosdk.helpers.AppConstants;
import com.ralvario.finosdk.models.prefs.PrefsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingActivityTest {

    /**
     * No stored fingerprint device starts as the Evolute scanner; Morpho chosen without its RD
     * service is what the AEPS screens then read as the device, and outside pair mode the screen
     * answers RESULT_CANCELED.
     */
    @Test
    public void morphoWithoutRdServiceIsStoredAndCancelsTheResult() {
        AppConstants.deviceStatusCode = -1;
        DeviceSettingActivity activity = open(false);
        assertEquals(AppConstants.DEVICE_NONE, AppConstants.deviceStatusCode);

        activity.findViewById(R.id.rb_scannerMorpho).performClick();

        assertEquals(AppConstants.FP_MORPHO, PrefsManager.getInstance(activity).getInt(PrefsManager.PrefKey.SELECTED_FP_DEVICE, -1));
        assertEquals(AppConstants.FP_MORPHO, AppConstants.deviceStatusCode);
        activity.findViewById(R.id.btn_update).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    /** The device name is static: after an update the next screen's pairing result still names a device. */
    @Test
    public void nextScreenAfterAnUpdateStillNamesTheDevice() {
        open(true).findViewById(R.id.btn_update).performClick();
        DeviceSettingActivity next = open(true);
        next.findViewById(R.id.btn_update).performClick();
        assertEquals("failed|Evolute device not paired", shadowOf(next).getResultIntent().getStringExtra("DeviceConnectionDtls"));
    }

    private static DeviceSettingActivity open(boolean pairMode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceSettingActivity.class);
        intent.putExtra("IS_PAIR_DEVICE", pairMode);
        ActivityController<DeviceSettingActivity> controller = Robolectric.buildActivity(DeviceSettingActivity.class, intent);
        controller.get().setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        return controller.setup().get();
    }
}
