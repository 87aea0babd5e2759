package com.paxsz.easylink.device;

/**
 * Stand-in for the PAX EasyLink SDK's device descriptor (the SDK is served by no registry): the
 * link type, name and address of the pinpad to connect to. Written from this project's callers.
 */
public class DeviceInfo {

    public enum CommType {BLUETOOTH}

    private final CommType commType;
    private final String name;
    private final String address;

    public DeviceInfo(CommType commType, String name, String address) {
        this.commType = commType;
        this.name = name;
        this.address = address;
    }

    public CommType getCommType() {
        return commType;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}
