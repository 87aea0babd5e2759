/*
 * Listens for broadcast intents and logs, at error level under one tag, which of four GATT event
 * action strings arrived; any other action is ignored.
 */
package app.ble.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BleGattReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action matches no branch, because equals is called on each literal rather than on
        // the action.
        final String action = intent.getAction();
        if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
            Log.e("BleDevice", "ACTION_GATT_CONNECTED");
        } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"
                .equals(action)) {
            Log.e("BleDevice", "ACTION_GATT_DISCONNECTED");
        } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
                .equals(action)) {
            Log.e("BleDevice", "ACTION_GATT_SERVICES_DISCOVERED");
        } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
            Log.e("BleDevice", "ACTION_DATA_AVAILABLE");
        }
    }
}
