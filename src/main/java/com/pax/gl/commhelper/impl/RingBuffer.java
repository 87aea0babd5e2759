package com.pax.gl.commhelper.impl;

/**
 * Byte FIFO between a receive thread and recv(); RingBufferEx holds the implementation.
 */
public abstract class RingBuffer {

    public RingBuffer(int size) {
    }

    public abstract int available();

    public abstract int read(byte[] outBytes, int off, int len);

    public abstract byte[] read();

    public abstract void reset();

    public abstract int write(byte[] bytes, int size);
}
