/*
 * An IComm whose BLE writes can use the default or no-response type, and which reports the write
 * types it supports.
 */
package com.pax.gl.commhelper;

public interface ICommBt extends IComm {

    enum WriteType {
        WRITE_TYPE_DEFAULT,
        WRITE_TYPE_NO_RESPONSE
    }

    interface IBleClientListener {
    }

    void setBleWriteType(WriteType writeType);

    int getBleWriteTypeSupported();
}
