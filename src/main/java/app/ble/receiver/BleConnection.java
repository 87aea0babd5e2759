package app.ble.receiver;

import com.zenrebex.pos.library.bluetooth4.BluetoothLeService;

/**
 * The BLE session of BlueManager: the address to connect and the GATT service that does it.
 */
public final class BleConnection {
    public String address;
    public BluetoothLeService bluetoothLeService;
}
