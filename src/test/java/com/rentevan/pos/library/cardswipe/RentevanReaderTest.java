package com.rentevan.pos.library.cardswipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import org.robolectric.RuntimeEnvironment;

import com.rentevan.pos.library.blue.BlueManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import standin.reader.ShadowReaderDevice;
import standin.reader.StandinReader;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReaderDevice.class)
public class RentevanReaderTest {
    private static final String MAC = "00:11:22:33:44:55";
    private StandinReader reader;
    private Recorder events;
    private SwipeController controller;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(BlueManager.class, "instance", null);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        reader = StandinReader.switchOn(MAC);
        events = new Recorder();
        controller = new SwipeController(RuntimeEnvironment.getApplication(), events.listener(CardSwipeCallback.class));
    }

    @After
    public void tearDown() {
        StandinReader.switchAllOff();
    }

    private void connect() {
        controller.connectDevice(1, MAC, 10);
        events.await("onConnected");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void connectsAndReadsDeviceInfo() {
        connect();
        assertTrue(controller.isDeviceReady());
        controller.getDeviceInfo();
        Map<String, String> info = (Map<String, String>) events.await("onKeyInfo")[0];
        assertEquals("AF60S20230001", info.get("TERMINALSN"));
        assertEquals(reader.ksn, info.get("KSN"));
    }
}
