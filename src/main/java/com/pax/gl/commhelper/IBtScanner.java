/*
 * Runs a Bluetooth scan for a given number of seconds, reporting each device found with its name
 * and identifier, then a finish callback.
 */
package com.pax.gl.commhelper;

public interface IBtScanner {

    interface IBtDevice {
        String getName();

        String getIdentifier();
    }

    interface IBtScannerListener {
        void onDiscovered(IBtDevice device);

        void onFinished();
    }

    void start(IBtScannerListener listener, int seconds);

    void stop();
}
