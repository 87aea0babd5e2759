/*
 * Blocks a thread until setResultKnown signals a bond outcome, the device reports BOND_BONDED, or
 * the deadline passes, checking once per wait on this object's monitor. Every normal exit leaves
 * resultKnown true, so setResultUnKnown must be called before each new wait.
 */
package com.pax.gl.commhelper.impl;

import android.bluetooth.BluetoothDevice;

class BondWaiter {

    private boolean resultKnown = false;

    public synchronized void setResultUnKnown() {
        resultKnown = false;
    }

    public synchronized void setResultKnown() {
        resultKnown = true;
        notifyAll();
    }

    public synchronized void waitForResult(int timeOutSeconds, BluetoothDevice device) {
        try {
            long timeNow = System.currentTimeMillis() + timeOutSeconds;
            while (!resultKnown) {
                // The one-second wait means the bond state and the deadline are rechecked at least
                // that often, even without a notify.
                wait(1000);
                if(device.getBondState() == BluetoothDevice.BOND_BONDED){
                    resultKnown = true;
                    break;
                }
                if (timeNow <= System.currentTimeMillis()) {
                    resultKnown = true;
                    break;
                }
            }
        } catch (InterruptedException e) {
            throw sneakyThrow(e);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
