package app.bluetooth;

/**
 * Listener slot of BlueSocket; the socket only checks whether one is set.
 */
public interface BluetoothListener {
}
