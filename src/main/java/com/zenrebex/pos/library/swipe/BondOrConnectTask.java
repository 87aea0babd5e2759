/*
 * Bonds with or connects to a Bluetooth address on a worker thread for a SwipeController, using
 * its BlueManager. Action 0 connects at once if the device is already bonded; otherwise it starts
 * bonding and leaves the connect to the bond-state broadcast. Action 1 connects directly, and any
 * other value only records the address and timeout.
 */
package com.zenrebex.pos.library.swipe;

import android.bluetooth.BluetoothDevice;

import app.bluetooth2.BlueManager;
import app.pos.protocol.CharUtils;

import java.lang.reflect.Method;

public class BondOrConnectTask implements Runnable
{
    public final int action;
    public final String address;
    public final long timeout;
    public final SwipeController controller;

    public BondOrConnectTask(SwipeController controller, int action, String address, long timeout)
    {
        this.controller = controller;
        this.action = action;
        this.address = address;
        this.timeout = timeout;
    }

    @Override
    public void run()
    {
        BlueManager manager = SwipeController.getBlueManager(controller);
        // The timeout is given in seconds and stored in milliseconds, so 15 becomes 15000. It is
        // written to the manager first because BluetoothEventReceiver reads it when bonding
        // finishes.
        long timeoutMillis = timeout * 1000L;
        manager.address = address;
        manager.timeout = timeoutMillis;
        if (action == 0)
        {
            // Bond first when the device is not paired yet, else connect right away
            BluetoothDevice device = manager.adapter.getRemoteDevice(address);
            try
            {
                Boolean returnValue = Boolean.FALSE;
                // A device that is still bonding returns with nothing done here, since the bonded
                // broadcast starts the connect.
                if (device.getBondState() != BluetoothDevice.BOND_NONE)
                {
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED)
                    {
                        manager.startConnect(address, timeoutMillis);
                        CharUtils.logInfo("BlueManager", "设备已配对");
                    }
                    return;
                }
                Method method = BluetoothDevice.class.getMethod("createBond");
                CharUtils.logInfo("BlueManager", "开始配对");
                method.invoke(device);
                return;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return;
            }
        }
        if (action == 1)
        {
            manager.startConnect(address, timeoutMillis);
        }
    }
}
