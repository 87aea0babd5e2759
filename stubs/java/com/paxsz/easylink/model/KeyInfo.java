package com.paxsz.easylink.model;

/**
 * Stand-in for the PAX EasyLink SDK's key description (served by no registry): the key to write
 * (slot, type, length, value) and the slot/type of the key it is encrypted under.
 * Key types: 2 master key, 3 PIN key, 5 data key.
 */
public class KeyInfo {

    private byte srcKeyIndex;
    private byte srcKeyType;
    private byte dstKeyIndex;
    private byte dstKeyLen;
    private byte dstKeyType;
    private byte[] dstKeyValue;

    public void setSrcKeyIndex(byte srcKeyIndex) {
        this.srcKeyIndex = srcKeyIndex;
    }

    public void setSrcKeyType(byte srcKeyType) {
        this.srcKeyType = srcKeyType;
    }

    public void setDstKeyIndex(byte dstKeyIndex) {
        this.dstKeyIndex = dstKeyIndex;
    }

    public void setDstKeyLen(byte dstKeyLen) {
        this.dstKeyLen = dstKeyLen;
    }

    public void setDstKeyType(byte dstKeyType) {
        this.dstKeyType = dstKeyType;
    }

    public void setDstKeyValue(byte[] dstKeyValue) {
        this.dstKeyValue = dstKeyValue;
    }

    public byte getSrcKeyIndex() {
        return srcKeyIndex;
    }

    public byte getSrcKeyType() {
        return srcKeyType;
    }

    public byte getDstKeyIndex() {
        return dstKeyIndex;
    }

    public byte getDstKeyLen() {
        return dstKeyLen;
    }

    public byte getDstKeyType() {
        return dstKeyType;
    }

    public byte[] getDstKeyValue() {
        return dstKeyValue;
    }
}
