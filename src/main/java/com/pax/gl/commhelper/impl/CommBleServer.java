/*
 * Runs an Android Bluetooth LE peripheral that advertises itself, publishes a device information
 * service and a serial service, and turns each bonded peer into a BleConnection. start() runs on a
 * worker thread: it checks the adapter, opens the GATT server, adds the information service, then
 * blocks for up to 1500 ms while advertiseCallback reports the advertising result through a latch.
 * The serial service is added only from onServiceAdded, after the first service is registered.
 * Incoming writes are routed by device through the clients map. Every listener callback is posted
 * to the main looper, so listeners see events in the order they were posted.
 */
package com.pax.gl.commhelper.impl;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.IServer;
import com.pax.gl.commhelper.exception.CommException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@TargetApi(18)
class CommBleServer implements IServer {

    /**
     * Device information service and its three read-only characteristics, published first and
     * filled with fixed strings by createDeviceInfoService.
     */
    private static final UUID DEVICE_INFO_SERVICE_UUID = UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB");
    private static final UUID MANUFACTURER_NAME_CHAR_UUID = UUID.fromString("00002A29-0000-1000-8000-00805F9B34FB");
    private static final UUID HARDWARE_REVISION_CHAR_UUID = UUID.fromString("00002A27-0000-1000-8000-00805F9B34FB");
    private static final UUID FIRMWARE_REVISION_CHAR_UUID = UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB");
    /**
     * Client configuration descriptor attached to the notify characteristic in
     * createSerialService.
     */
    static final UUID CLIENT_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Serial service: peers write data to WRITE_CHAR_UUID and get notifications from
     * NOTIFY_CHAR_UUID.
     */
    static final UUID SERIAL_SERVICE_UUID = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
    static final UUID WRITE_CHAR_UUID = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
    static final UUID NOTIFY_CHAR_UUID = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");

    /**
     * Holds only connected, bonded peers, keyed by device. Compound steps (look up then append,
     * remove then disconnect, the shutdown loop) run inside synchronized(clients) so they do not
     * interleave with each other.
     */
    private final Map<BluetoothDevice, BleConnection> clients = new ConcurrentHashMap<>();
    /**
     * Per-device buffer for queued write pieces. It is filled by prepared writes and removed on
     * execute, cancel or disconnect.
     */
    private final Map<BluetoothDevice, ByteArrayOutputStream> preparedWrites = new ConcurrentHashMap<>();
    private final IServer.IBleServerListener listener;
    private final Context appContext;
    /**
     * Cap used when the factory is given a max of zero or less.
     */
    private final int DEFAULT_MAX_CLIENTS = 6;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGattServer gattServer;
    private BluetoothLeAdvertiser advertiser;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothManager bluetoothManager;
    /**
     * addClient compares the map size against this limit before adding a peer.
     */
    private int maxClients = DEFAULT_MAX_CLIENTS;

    /**
     * Holds the one process-wide server created by getInstance.
     */
    private volatile static CommBleServer instance;
    /**
     * Handoff between start() and advertiseCallback. A new latch is made on each start, and the
     * result is 0 on success and -1 on failure.
     */
    private CountDownLatch advertiseLatch;
    private AtomicInteger advertiseResult = new AtomicInteger(0);
    /**
     * Bound to the main looper, so postEvent runs every listener call on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private BroadcastReceiver bondStateReceiver;

    /**
     * Synchronized on the class, so only the first successful call builds the server. Later calls
     * return that same object and ignore their context, max and listener. If the constructor
     * throws on a null listener, instance stays null and the next call tries again.
     */
    public static synchronized CommBleServer getInstance(Context context, int max, IServer.IBleServerListener listener){
        if (instance == null){
            instance = new CommBleServer(context, max, listener);
        }
        return instance;
    }
    private CommBleServer(Context context, int max, IServer.IBleServerListener listener){
        // Keeps the application context so the singleton does not hold a shorter-lived context
        // such as an activity.
        appContext = context.getApplicationContext();
        // With a max of 0 or -3, maxClients stays at DEFAULT_MAX_CLIENTS, which is 6.
        if (max > 0){
            maxClients = max;
        }
        this.listener = requireNonNull(listener);
    }

    /**
     * Throws at construction time, so dispatchEvent never has to deal with a missing listener
     * later on.
     */
    private static <T> T requireNonNull(T obj) {
        if (obj == null) {
            throw new NullPointerException("IBleServerListener can not be null");
        }
        return obj;
    }

    @TargetApi(18)
    @Override
    public synchronized void start() {
        GLCommDebug.logDebug("CommBleServer", ">>>start");
        // has started
        if (advertiser != null) {
            reportError(EServerError.ERR_START, "ERR_SERVER_ALREADY_STARTED");
            return;
        }
        // check ble support
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            reportError(EServerError.ERR_START, "ERR_NO_MODULE");
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            reportError(EServerError.ERR_START, "ERR_INIT_MODULE isEnabled:false Please turn on Bluetooth");
            return;
        }
        if (!appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
            reportError(EServerError.ERR_START, "ERR_BLE_UNSUPPORTED");
            return;
        }
        bluetoothManager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            reportError(EServerError.ERR_START,"ERR_INIT_MODULE bluetoothManager == null");
            return;
        }

        // check isMultipleAdvertisementSupported
        boolean isMultipleAdvertisementSupported = bluetoothAdapter.isMultipleAdvertisementSupported();
        GLCommDebug.logDebug("CommBleServer", "isMultipleAdvertisementSupported: " + isMultipleAdvertisementSupported);
        if (!isMultipleAdvertisementSupported) {
            reportError(EServerError.ERR_START,"isMultipleAdvertisementSupported false");
            return;
        }
        // This check runs before anything is opened, because start() later blocks on
        // advertiseLatch for up to 1.5 s.
        if(isMainThread()){
            reportError(EServerError.ERR_START,"can not start in main thread");
            return;
        }
        advertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
        if (advertiser == null) {

            reportError(EServerError.ERR_START,"ERR_INIT_MODULE advertiser == null");
            return;
        }
        //open gattServer
        gattServer = bluetoothManager.openGattServer(appContext, gattServerCallback);
        if (gattServer == null) {
            advertiser = null;
            reportError(EServerError.ERR_START,"ERR_INIT_MODULE gattServer == null");
            return;
        }
        // Only the information service is added here. onServiceAdded adds the serial service once
        // this one is registered.
        gattServer.addService(createDeviceInfoService());
        // The latch and result must be reset before startAdvertising, because the callback may
        // fire before await is reached.
        advertiseLatch = new CountDownLatch(1);
        advertiseResult.set(0);
        startAdvertising(advertiser);

        try {
            // If no callback arrives in time, the result stays at the 0 set above and start
            // continues as if advertising had started.
            advertiseLatch.await(1500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        int result = advertiseResult.get();
        GLCommDebug.logDebug("CommBleServer", "start result:" + result);
        // On failure the GATT server is closed and both references are cleared, so the server is
        // back in its stopped state.
        if (result != 0){
            gattServer.close();
            gattServer = null;
            advertiser = null;
            reportError(EServerError.ERR_START,"start advertising error");
            return;
        }

        // register receiver in start()
        if(bondStateReceiver == null){
            bondStateReceiver = new BondStateReceiver();
            IntentFilter  filter = new IntentFilter ();
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            appContext.registerReceiver(bondStateReceiver, filter);
        }

        postEvent(CommUtil.ServerEvent.STARTED, null,null,null);
    }

    /**
     * Sends errors to the listener with no client or device, after a warning log.
     */
    private void reportError(EServerError error, String logString){
        GLCommDebug.logWarn("CommBleServer", logString);
        postEvent(CommUtil.ServerEvent.ERROR, null, null, error);
    }

    @TargetApi(18)
    @Override
    public synchronized void stop() {
        GLCommDebug.logDebug("CommBleServer", ">>>stop");
        // unregister Receiver
        if(bondStateReceiver != null){
            appContext.unregisterReceiver(bondStateReceiver);
            bondStateReceiver = null;
        }

        // Read once. When Bluetooth is off, the advertiser and GATT calls below are skipped, but
        // both references are still cleared so start() can run again.
        boolean isEnabled = bluetoothAdapter != null && bluetoothAdapter.isEnabled();
        GLCommDebug.logDebug("CommBleServer", "isEnabled:" + isEnabled);

        // SHUTTINGDOWN and STOPPED are both posted even when the server was never started.
        postEvent(CommUtil.ServerEvent.SHUTTINGDOWN, null,null,null);

        if (advertiser != null && isEnabled) {
            // The same advertiseCallback object given to startAdvertising identifies which
            // advertisement to stop.
            advertiser.stopAdvertising(advertiseCallback);
        }
        advertiser = null;
        synchronized (clients) {
            // A failed disconnect is reported as ERROR_IS_SHUTTING_DOWN and the loop goes on to
            // the next client.
            for (Map.Entry<BluetoothDevice, BleConnection> entry : clients.entrySet()) {
                BleConnection client = entry.getValue();
                try {
                    client.disconnect();
                } catch (CommException e) {
                    e.printStackTrace();
                    postEvent(CommUtil.ServerEvent.ERROR, null, null, EServerError.ERROR_IS_SHUTTING_DOWN);
                }
            }
            // After the clear, a later disconnect callback finds no client and posts no
            // DISCONNECTED event for it.
            clients.clear();
        }
        if (gattServer != null && isEnabled) {
            gattServer.clearServices();
            gattServer.close();
        }
        gattServer = null;
        GLCommDebug.logDebug("CommBleServer", "ble server stopped");

        postEvent(CommUtil.ServerEvent.STOPPED, null,null,null);
    }

    /**
     * Records the advertising outcome in advertiseResult and releases the latch that start() waits
     * on.
     */
    private final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            GLCommDebug.logDebug("CommBleServer", "BLE broadcasting:" + settingsInEffect.toString());
            advertiseResult.set(0);
            advertiseLatch.countDown();
        }

        @Override
        public void onStartFailure(int errorCode) {
            GLCommDebug.logDebug("CommBleServer", "BLE broadcast failed:" + errorCode);
            advertiseResult.set(-1);
            advertiseLatch.countDown();
        }
    };

    /**
     * Advertises in low-latency mode at high power, accepts connections, and uses a timeout of 0,
     * which means no time limit. The data carries the device name and TX power but no service
     * UUID.
     */
    private void startAdvertising(BluetoothLeAdvertiser advertiser) {
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(true)
                .setTimeout(0)
                .build();
        AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(true)
                .setIncludeTxPowerLevel(true)
                .build();
        // the result is delivered to advertiseCallback
        advertiser.startAdvertising(settings, data, advertiseCallback);
    }

    @TargetApi(18)
    private BluetoothGattService createDeviceInfoService() {
        // Each characteristic uses encrypted read permission, so the stack answers reads only over
        // an encrypted link.
        BluetoothGattService service = new BluetoothGattService(DEVICE_INFO_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);

        BluetoothGattCharacteristic manufacturerName = new BluetoothGattCharacteristic(MANUFACTURER_NAME_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED);
        // The values are set once here, and onCharacteristicReadRequest returns them as stored.
        manufacturerName.setValue("PAX".getBytes());

        BluetoothGattCharacteristic hardwareVersion = new BluetoothGattCharacteristic(HARDWARE_REVISION_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED);
        hardwareVersion.setValue("1.0.0".getBytes());

        BluetoothGattCharacteristic firmwareVersion = new BluetoothGattCharacteristic(FIRMWARE_REVISION_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED);
        firmwareVersion.setValue("0".getBytes());


        service.addCharacteristic(manufacturerName);
        service.addCharacteristic(hardwareVersion);
        service.addCharacteristic(firmwareVersion);

        return service;
    }

    @TargetApi(18)
    private BluetoothGattService createSerialService() {
        BluetoothGattService serialService = new BluetoothGattService(SERIAL_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);

        // Stored in a field because addClient gives this same characteristic to every
        // BleConnection it creates.
        notifyCharacteristic = new BluetoothGattCharacteristic(NOTIFY_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED | BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED);
        BluetoothGattDescriptor readConfigDescriptor = new BluetoothGattDescriptor(CLIENT_CONFIG_DESCRIPTOR_UUID,
                BluetoothGattDescriptor.PERMISSION_READ_ENCRYPTED | BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED);

        // Preset to enable-notification. Descriptor writes are acknowledged but never stored, so
        // reads keep returning this value.
        readConfigDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        notifyCharacteristic.addDescriptor(readConfigDescriptor);


        // Accepts writes with and without response. Both kinds are handled in
        // onCharacteristicWriteRequest.
        BluetoothGattCharacteristic writeCharacteristic = new BluetoothGattCharacteristic(WRITE_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED);

        serialService.addCharacteristic(notifyCharacteristic);
        serialService.addCharacteristic(writeCharacteristic);

        return serialService;
    }

    /**
     * Runs on a Bluetooth binder thread, not the main thread. Results reach the listener through
     * postEvent.
     */
    private final BluetoothGattServerCallback gattServerCallback = new BluetoothGattServerCallback() {
        @TargetApi(19)
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int oldConnectState, int newConnectState) {
            GLCommDebug.logDebug("CommBleServer", "onConnectionStateChange state: old:" + oldConnectState + " new :" + newConnectState);
            if(device == null){
                GLCommDebug.logDebug("CommBleServer", "onConnectionStateChange device == null");
                return;
            }

            // A peer that connects while still bonding is not added here. BondStateReceiver adds
            // it once bonding reaches BOND_BONDED while it is still connected.
            if (newConnectState == BluetoothGatt.STATE_CONNECTED) {
                GLCommDebug.logDebug("CommBleServer", " connected to GATT server");
                // only bonded devices become clients
                int bond = device.getBondState();
                if (bond == BluetoothDevice.BOND_NONE) {
                    GLCommDebug.logDebug("CommBleServer", "device:" + device.getName() + " do not bond to server " + device);
                } else if (bond == BluetoothDevice.BOND_BONDED) {
                    GLCommDebug.logDebug("CommBleServer", device + " bonded to server");
                    addClient(device);
                }
            } else if(newConnectState == BluetoothGatt.STATE_DISCONNECTED){
                GLCommDebug.logDebug("CommBleServer", device + " disconnected from GATT server.");
                if(bluetoothManager != null){
                    // Used only for logging. It shows whether the manager agrees the link is gone.
                    int realConnectionState = bluetoothManager.getConnectionState(device, BluetoothGatt.GATT_SERVER);
                    GLCommDebug.logDebug("CommBleServer", Thread.currentThread() + " state from bluetoothManager Disconnected from GATT server.[" + (realConnectionState == BluetoothGatt.STATE_DISCONNECTED) + "]");
                }
                // Drops any half-received queued write, so a reconnect starts with an empty
                // buffer.
                preparedWrites.remove(device);
                BleConnection client  = clients.get(device);
                // Peers that never became clients, because they were unbonded or over the cap,
                // produce no DISCONNECTED event.
                if (client == null) return;
                synchronized (clients) {
                    // Removing again under the lock means stop() and this callback cannot both
                    // disconnect the same connection.
                    BleConnection tmp = clients.remove(device);
                    if (tmp != null) {
                        try {
                            tmp.disconnect();
                        } catch (CommException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Uses the client read before the lock. The listener gets the gattServer value
                // current when the event runs.
                postEvent(CommUtil.ServerEvent.DISCONNECTED, client, device, null);

            } else if (newConnectState == BluetoothGatt.STATE_CONNECTING) {
                GLCommDebug.logDebug("CommBleServer", device + " connecting to GATT server.");
            } else if (newConnectState == BluetoothGatt.STATE_DISCONNECTING) {
                GLCommDebug.logDebug("CommBleServer", device + " disconnecting from GATT server.");
            }
        }
        @TargetApi(18)
        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            GLCommDebug.logDebug("CommBleServer", "onServiceAdded: | " + status + " | " + service.getUuid());
            // Chains the service additions: when the information service is confirmed, the serial
            // service is added next.
            if (DEVICE_INFO_SERVICE_UUID.equals(service.getUuid())) {
                gattServer.addService(createSerialService());
            }
        }

        @TargetApi(18)
        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId,
                                                int offset, BluetoothGattCharacteristic characteristic) {
            GLCommDebug.logDebug("CommBleServer", "onCharacteristicReadRequest: | " + device.toString()
                    + " | " + requestId + " | " + offset + " | " + characteristic.getUuid()
                    + " | " + Arrays.toString(characteristic.getValue()));
            // Replies with the characteristic's stored value and echoes the requested offset.
            gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS,
                    offset, characteristic.getValue());
        }

        @TargetApi(18)
        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                                                 BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded,
                                                 int offset, byte[] value) {
            GLCommDebug.logDebug("CommBleServer", "onCharacteristicWriteRequest:" + device.toString()
                    + " | " + requestId + " | " + characteristic.getUuid()
                    + " | " + preparedWrite + " | " + responseNeeded + " | " + offset + " | " + value.length);
            // Prepared pieces for the serial write characteristic are joined in arrival order. The
            // offset is not used to place them.
            if (preparedWrite && WRITE_CHAR_UUID.equals(characteristic.getUuid())) {
                // Queued pieces are held until the peer executes or cancels the write.
                ByteArrayOutputStream pending = preparedWrites.get(device);
                if (pending == null) {
                    pending = new ByteArrayOutputStream();
                    preparedWrites.put(device, pending);
                }
                pending.write(value, 0, value.length);
            } else if (WRITE_CHAR_UUID.equals(characteristic.getUuid())) {
                synchronized (clients) {
                    BleConnection client = clients.get(device);
                    if (client != null) {
                        try {
                            client.append(value);
                        } catch (IOException e) {
                            e.printStackTrace();
                            GLCommDebug.logError("CommBleServer", "onCharacteristicWriteRequest client append error");
                            GLCommDebug.logError("CommBleServer", e.getMessage());
                        }
                    }
                }
            }

            // Every write gets a success reply. Prepared writes echo their bytes back, and plain
            // writes reply with no value.
            gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, preparedWrite ? value : null);
        }

        @TargetApi(18)
        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset,
                                            BluetoothGattDescriptor descriptor) {
            GLCommDebug.logDebug("CommBleServer", "onDescriptorReadRequest: | " + device.toString()
                    + " | " + requestId + " | " + offset + " | "
                    + descriptor.getUuid() + " | " + Arrays.toString(descriptor.getValue()));
            // Returns the stored descriptor value, which is the enable-notification value set at
            // creation.
            gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset,
                    descriptor.getValue());
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId,
                                             BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded,
                                             int offset, byte[] value) {
            GLCommDebug.logDebug("CommBleServer", "onDescriptorWriteRequest: | " + device.toString()
                    + " | " + requestId + " | " + descriptor.getUuid()
                    + " | " + preparedWrite + " | " + responseNeeded + " | "
                    + offset + " | " + Arrays.toString(value));
            // Acknowledges without storing the value, so the notify state kept here never changes.
            gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null);
        }

        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
            GLCommDebug.logDebug("CommBleServer", "onExecuteWrite: | " + device.toString()
                    + " | " + requestId + " | " + execute);
            // The buffer is removed in every case. A cancel (execute false) discards it, and an
            // execute hands the joined bytes to the client in one append.
            ByteArrayOutputStream pending = preparedWrites.remove(device);
            if (execute && pending != null) {
                synchronized (clients) {
                    BleConnection client = clients.get(device);
                    if (client != null) {
                        try {
                            client.append(pending.toByteArray());
                        } catch (IOException e) {
                            e.printStackTrace();
                            GLCommDebug.logError("CommBleServer", "onExecuteWrite client append error");
                        }
                    }
                }
            }
            // Answers with success and offset 0 even when there was nothing buffered.
            gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
        }

        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            GLCommDebug.logDebug("CommBleServer", "onNotificationSent: | " + device.toString()
                    + " | " + status);
        }

        @Override
        public void onMtuChanged(BluetoothDevice device, int mtu) {
            GLCommDebug.logDebug("CommBleServer", "onMtuChanged: | " + device.toString()
                    + " | " + mtu);
            // Passes the new MTU to that peer's connection. For devices that are not clients it is
            // only logged.
            synchronized (clients) {
                BleConnection client = clients.get(device);
                if (client != null) {
                    client.onUpdateMTU(mtu);
                }
            }
        }
    };

    /**
     * Reached from a bonded connect or from a bond that completes while the device is connected.
     * With maxClients 6 and six clients already held, a seventh device is disconnected and
     * ERROR_MAX_CONNECTION is posted. Adding a device that is already a client replaces its entry
     * and posts CONNECTED again.
     */
    private void addClient(BluetoothDevice mDevice){
        BleConnection client;
        if (clients.size() >= maxClients) {
            if (gattServer != null) {
                gattServer.cancelConnection(mDevice);
            }
            GLCommDebug.logDebug("CommBleServer", "clients size:" + clients.size() + " maxTaskNum:" + maxClients);
            postEvent(CommUtil.ServerEvent.ERROR, null, null, EServerError.ERROR_MAX_CONNECTION);
            return;
        }

        // The connection shares the server's GATT handle and notify characteristic to talk to this
        // one device.
        client = new BleConnection(appContext,gattServer, mDevice, notifyCharacteristic);
        clients.put(mDevice, client);
        GLCommDebug.logDebug("CommBleServer", "onConnected deviceName:" + mDevice.getName() + " deviceAddress: " + mDevice.getAddress());
        postEvent(CommUtil.ServerEvent.CONNECTED, client, mDevice, null);
    }

    /**
     * The filter set up in start() registers only ACTION_BOND_STATE_CHANGED. Only its BOND_BONDED
     * case does more than log.
     */
    private class BondStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                switch(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
                    case BluetoothAdapter.STATE_OFF:
                        GLCommDebug.logDebug("CommBleServer", "STATE_OFF");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        GLCommDebug.logDebug("CommBleServer", "STATE_TURNING_OFF");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        GLCommDebug.logDebug("CommBleServer", "STATE_ON");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        GLCommDebug.logDebug("CommBleServer", "STATE_TURNING_ON");
                        break;
                    default:
                        break;
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                final int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);

                GLCommDebug.logDebug("CommBleServer", "ACTION_BOND_STATE_CHANGED from " + prevState + " to " + state);

                switch(state) {
                    case BluetoothDevice.BOND_NONE:
                        GLCommDebug.logDebug("CommBleServer", "BOND_NONE");
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        GLCommDebug.logDebug("CommBleServer", "BOND_BONDING");
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        GLCommDebug.logDebug("CommBleServer", "BOND_BONDED " + device);
                        // The device must still be connected to this GATT server, so a bond that
                        // finishes after the link dropped does not create a client.
                        if(bluetoothManager != null  && bluetoothManager.getConnectionState(device, BluetoothGatt.GATT_SERVER) == BluetoothGatt.STATE_CONNECTED){
                            addClient(device);
                        }
                        break;
                    default:
                        break;
                }
            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                GLCommDebug.logDebug("CommBleServer", "ACTION_PAIRING_REQUEST");
            }
        }
    };

    /**
     * Compares threads directly, so it is true only on the main looper's own thread.
     */
    private boolean isMainThread(){
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    /**
     * Maps each event to one listener method. Client and device are passed only for CONNECTED and
     * DISCONNECTED, and error only for ERROR.
     */
    private void dispatchEvent(CommUtil.ServerEvent eventId, IComm client, BluetoothDevice mDevice, EServerError error){
        if (listener == null) return;
        switch (eventId){
            case STARTED:
                listener.onStarted();
                break;
            case STOPPED:
                listener.onStopped();
                break;
            case SHUTTINGDOWN:
                listener.onShuttingDown();
                break;
            case ERROR:
                listener.onError(error);
                break;
            case CONNECTED:
                listener.onPeerConnected(client, gattServer, mDevice);
                break;
            case DISCONNECTED:
                listener.onPeerDisconnected(client, gattServer, mDevice);
                break;
        }
    }

    //change event to UI's mainThread
    private void postEvent(final CommUtil.ServerEvent eventId, final IComm client, final BluetoothDevice mDevice, final EServerError error){
        // The arguments are captured when posting, but gattServer is read when the Runnable runs.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                dispatchEvent(eventId, client, mDevice, error);
            }
        });
    }

}
