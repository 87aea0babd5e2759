package com.ralvario.finosdk.activity;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import com.paxsz.easylink.api.EasyLinkSdkManager;
import com.ralvario.finosdk.R;
import com.ralvario.finosdk.helpers.FinoApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The download screen connects the pinpad and sends it the package, UI, class and parameter files
 * in that order.
 */
@RunWith(RobolectricTestRunner.class)
public class EmvFileDownloadActivityTest {

    @Test
    public void downloadsAllFourFilesInOrder() throws Exception {
        FinoApplication.init(RuntimeEnvironment.getApplication());
        EasyLinkSdkManager pad = FinoApplication.getEasyLinkSdkManager();
        pad.setLinkUp(false);
        pad.setLinkUp(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EmvFileDownloadActivity.class)
                .putExtra("isParamFileDownload", true).putExtra("name", "PAX D180").putExtra("address", "00:11:22:33:44:55");
        ActivityController<EmvFileDownloadActivity> controller = Robolectric.buildActivity(EmvFileDownloadActivity.class, intent);
        controller.get().setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        EmvFileDownloadActivity activity = controller.setup().get();
        String[] labels = {activity.getString(R.string.mtm_file_emv_pkg), activity.getString(R.string.mtm_file_emv_ui),
                activity.getString(R.string.mtm_file_emv_class), activity.getString(R.string.mtm_file_emv_param)};
        File dir = new File(activity.getFilesDir(), "emv");
        long end = System.nanoTime() + 30_000_000_000L;
        while (!new File(dir, labels[3]).exists()) {
            assertTrue("the EMV files were not unpacked within 30 s", System.nanoTime() < end);
            Thread.sleep(10);
        }

        activity.findViewById(R.id.btnDownload).performClick();
        CheckBox param = (CheckBox) activity.findViewById(R.id.cbParamFile);
        end = System.nanoTime() + 30_000_000_000L;
        while (!(param.isChecked() && pad.getFileNames().containsAll(Arrays.asList(labels))) && System.nanoTime() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        ArrayList<String> sent = new ArrayList<>(pad.getFileNames());
        sent.retainAll(Arrays.asList(labels));
        assertEquals(Arrays.asList(labels), sent);
        assertTrue(param.isChecked());
    }
}
