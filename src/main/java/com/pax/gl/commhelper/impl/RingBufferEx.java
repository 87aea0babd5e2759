/*
 * Keeps written bytes in a growable in-memory stream and tracks how much has been consumed with a
 * read index. write() appends; reads copy bytes from readPosition onward and advance it. Once
 * everything written has been read, the next write empties the stream so it does not keep growing.
 * Every public method is synchronized on the instance.
 */
package com.pax.gl.commhelper.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class RingBufferEx extends RingBuffer {

    private final  int CHUNK_SIZE = 1024;
    private final ByteArrayOutputStream buffer;
    /**
     * Stays between 0 and buffer.size(); reset() returns it to 0.
     */
    private int readPosition;//use an index to track read value

    public RingBufferEx(int size) {
        super(size);
        this.buffer = new ByteArrayOutputStream(size);
    }

    @Override
    public synchronized int available(){
        // toByteArray copies the whole stream, so each call costs time in proportion to everything
        // stored, not just the unread bytes.
        return buffer.toByteArray().length - readPosition;
    }


    @Override
    public synchronized  int read(byte[] outBytes, int off, int len) {
        int dataSize = available();
        // Reads the smaller of the request and the unread count, e.g. len 100 with 40 unread
        // copies 40 bytes.
        int size = len > dataSize ? dataSize : len;
        if (size == 0) {
            return 0;
        }
        byte[] data = readBytes(size);
        System.arraycopy(data, 0, outBytes, off, size );
        return size;
    }

    @Override
    public synchronized  byte[] read() {
        // A negative length makes readBytes drain all unread bytes in chunks.
        return readBytes(-1);
    }

    @Override
    public synchronized  void reset() {
        this.buffer.reset();
        readPosition = 0;
    }

    @Override
    public synchronized int write(byte[] bytes, int size) {
        //if all data has been read, clear the buffer first
        //so that it does not keep growing
        if (readPosition == buffer.size()) {
            reset();
        }
        this.buffer.write(bytes, 0, size);
        try {
            this.buffer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return size;
    }

    private byte[] readBytes(int len) {
        // A positive len means one read of at most len bytes; otherwise the loop reads 1024-byte
        // chunks until a chunk comes back short or the stream ends.
        boolean readOnce = len > 0 ? true : false;
        int leftLen = readOnce ? len : CHUNK_SIZE;
        byte[] data = new byte[leftLen];
        int totalLen = 0, one = 0;
        InputStream is = new ByteArrayInputStream(buffer.toByteArray());
        try {
            is.skip(readPosition);
            // With 2500 unread bytes, reads return 1024 and 1024, growing the array each time,
            // then 452, which is short and ends the loop with totalLen 2500.
            while ((one = is.read(data, totalLen, leftLen)) != -1) {
                totalLen += one;
                if (one < leftLen || readOnce) {
                    //finish receive
                    break;
                }
                //grow the byte array then continue to get left data
                data = Arrays.copyOf(data, data.length + CHUNK_SIZE);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Advances by the bytes actually copied, so the next read starts after them.
        this.readPosition = readPosition + totalLen;
        return Arrays.copyOf(data, totalLen);
    }

}
