package com.rentevan.pos.library.cardswipe;

/**
 * A reader found by discovery or the one connected: its name, MAC address and signal strength.
 */
public class ScannedDevice {
    private final String name;
    private final String address;
    private final String rssi;

    public ScannedDevice(String name, String address, String rssi) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getRssi() {
        return rssi;
    }
}
