/*
 * Builds a device picker from a list screen: bonded devices are listed first, then each device
 * announced by discovery is added unless its address is already listed. Tapping a row stops
 * discovery, asks for a bond when the device is not yet bonded, saves its name and address to
 * shared preferences and closes with RESULT_OK. The receiver is registered only when an adapter
 * exists, and onDestroy uses the same null check to undo it.
 */
package com.ralvario.finosdk.helpers.visiontek;

import android.app.Activity;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ralvario.finosdk.helpers.bluetooth.BondHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Pairing screen for VisionTek pinpads (AppConstants.connectionType 2). Lists the bonded devices and
 * those found by discovery; the tapped one is bonded if needed and stored as the pinpad under the
 * "BTConnection" keys BT_NONPIN_NAME / BT_NONPIN_ADDRESS that the Micro ATM and EMV screens read.
 */
public class BluetoothVisionTek extends ListActivity {

    /**
     * Kept index-for-index with the rows adapter, so a clicked position picks the matching device.
     */
    private final List<BluetoothDevice> found = new ArrayList<>();
    private ArrayAdapter<String> rows;
    private BluetoothAdapter adapter;

    /**
     * Called for each discovery result; repeats of the same address are dropped by addDevice.
     */
    private final BroadcastReceiver foundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            addDevice((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Pair Device");
        rows = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        setListAdapter(rows);
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter the screen closes before the receiver is registered.
        if (adapter == null) {
            finish();
            return;
        }
        // Bonded devices go in first, so a bonded device later seen by discovery is not listed
        // twice.
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            addDevice(device);
        }
        registerReceiver(foundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        // Discovery is asynchronous; results arrive through foundReceiver.
        adapter.startDiscovery();
    }

    /**
     * Matches by address with a linear scan over the devices listed so far.
     */
    private void addDevice(BluetoothDevice device) {
        for (BluetoothDevice known : found) {
            if (known.getAddress().equals(device.getAddress())) return;
        }
        found.add(device);
        rows.add(device.getName() + "\n" + device.getAddress());
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        BluetoothDevice device = found.get(position);
        adapter.cancelDiscovery();
        try {
            // A failed bond attempt is only logged; the choice below is saved either way.
            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                BondHelper.createBond(device);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // commit() writes synchronously, so the values are stored before the result is returned.
        getSharedPreferences("BTConnection", Context.MODE_PRIVATE).edit()
                .putString("BT_NONPIN_NAME", device.getName())
                .putString("BT_NONPIN_ADDRESS", device.getAddress())
                .commit();
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // When the adapter was null, no receiver was registered, and unregistering it would throw
        // IllegalArgumentException.
        if (adapter != null) {
            adapter.cancelDiscovery();
            unregisterReceiver(foundReceiver);
        }
    }
}
