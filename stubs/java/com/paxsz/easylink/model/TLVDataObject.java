package com.paxsz.easylink.model;

/**
 * Stand-in for the PAX EasyLink SDK's tag/value pair (served by no registry), used to write
 * transaction data to the pinpad.
 */
public class TLVDataObject {

    private final int tag;
    private final byte[] value;

    public TLVDataObject(int tag, byte[] value) {
        this.tag = tag;
        this.value = value;
    }

    public int getTag() {
        return tag;
    }

    public byte[] getValue() {
        return value;
    }
}
