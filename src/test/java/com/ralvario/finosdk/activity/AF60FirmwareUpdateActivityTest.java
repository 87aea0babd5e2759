/*
 * Starts the firmware update screen from an Intent carrying only a reader name and Bluetooth
 * address, with the Bluetooth adapter, bond state and a switched-on reader prepared under
 * Robolectric. The test waits for the screen to show the reader's firmware version and for the
 * firmware image file to be written, then confirms the update dialog and waits for the activity to
 * finish. Singletons and the device-type preference are reset first so no earlier connection is
 * reused.
 */
package com.ralvario.finosdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.ralvario.finosdk.fragments.BTDiscoveryFragmentTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.ralvario.finosdk.R;
import com.ralvario.finosdk.helpers.AppConstants;
import com.ralvario.finosdk.helpers.FinoApplication;
import com.ralvario.finosdk.fragments.BTDiscoveryFragmentTest;
import com.ralvario.finosdk.helpers.device.WatchTransHelper;
import com.ralvario.finosdk.models.prefs.PrefsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import standin.reader.ShadowReaderDevice;
import standin.reader.StandinReader;

/**
 * Firmware update of the WatchData AF60S, started by a client app with no transaction run before: the
 * screen connects the reader named by the extras, shows its firmware version, and on confirmation
 * sends the bundled image with progress.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReaderDevice.class)
public class AF60FirmwareUpdateActivityTest {
    /**
     * The same address is bonded, switched on and passed in the Intent, so all three refer to one
     * reader.
     */
    private static final String MAC = "00:11:22:33:44:A0";

    @After
    public void tearDown() {
        // Switches off every reader this test turned on so none stays connected into the next
        // test.
        StandinReader.switchAllOff();
    }


    @Test
    public void updatesFirmwareWithProgress() {
        // Clears the cached Bluetooth manager, reader device and application instance so the
        // screen builds its connection from the extras alone.
        ReflectionHelpers.setStaticField(app.bluetooth2.BlueManager.class, "instance", null);
        WatchTransHelper.getInstance().anfuDevice = null;
        ReflectionHelpers.setStaticField(FinoApplication.class, "instance", null);
        // Selects the device model whose firmware path the screen uses.
        PrefsManager.getInstance(RuntimeEnvironment.getApplication()).putString(PrefsManager.PrefKey.STR_DEVICE_TYPE, AppConstants.WD_DEVICE_MODEL);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getRemoteDevice(MAC)).setBondState(BluetoothDevice.BOND_BONDED);
        StandinReader reader = StandinReader.switchOn(MAC);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AF60FirmwareUpdateActivity.class)
                .putExtra("name", reader.name).putExtra("address", MAC);
        ActivityController<AF60FirmwareUpdateActivity> controller = Robolectric.buildActivity(AF60FirmwareUpdateActivity.class, intent);
        // The theme is set on the activity before setup() runs its lifecycle and inflates the
        // layout.
        controller.get().setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        AF60FirmwareUpdateActivity activity = controller.setup().get();
        // Lets posted main-thread work run for a simulated second so the connection started in
        // onCreate can proceed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        BTDiscoveryFragmentTest.settle(reader);
        TextView current = activity.findViewById(R.id.txtCurrentFirmwareVersion);
        // The displayed version must match the one the reader reports, showing the connect and
        // query finished.
        waitFor(() -> reader.firmwareVersion.equals(current.getText().toString()));
        File image = new File(WatchTransHelper.getAppFilePath(activity, AppConstants.AF60S_WD_FIRMWARE_FILE));
        // The image file must be longer than 45056 bytes before the update is started.
        waitFor(() -> image.length() > 45056);

        activity.findViewById(R.id.btnUpdateFirmware).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The progress dialog is captured while showing, since it is checked after the activity
        // has finished.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();

        // The activity finishing marks the end of the update.
        waitFor(activity::isFinishing);
        assertTrue(reader.firmwareInstalled);
        // The reader must have received exactly the image length minus 45056 bytes; for example a
        // 50000-byte file gives 4944 bytes.
        assertEquals(image.length() - 45056, reader.firmware.size());
        assertTrue(progress.getProgress() > 0);
        assertEquals("Firmware Updated Successfuly..", ShadowToast.getTextOfLatestToast());
    }
}
