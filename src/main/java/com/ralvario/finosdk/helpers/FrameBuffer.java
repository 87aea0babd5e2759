/*
 * Collects bytes in an array that is null until the first append, with size reporting zero while
 * it is null. Each append allocates a new array one byte longer and copies the old contents into
 * it. toByteArray returns that internal array itself.
 */
package com.ralvario.finosdk.helpers;

/**
 * Growable byte buffer that appends bytes one at a time.
 */

public class FrameBuffer {
    public FrameBuffer() {
    }

    private static byte[] ZERO_BYTE = new byte[1];

    static {
        ZERO_BYTE[0] = 0;
    }

    private byte[] data = null;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public int size() {
        if (data == null) {
            return 0;
        }
        return data.length;
    }

    public void append(byte b) {
        byte array[] = new byte[1];
        array[0] = b;
        appendBytes(array, 1);
    }

    /**
     * Copies the existing s bytes, then places i bytes from array after them. After three appends
     * the array has length 3, and n appends copy on the order of n squared bytes in total.
     */
    private void appendBytes(byte[] array, int i) {

        int s = size();

        byte[] data = new byte[size() + i];

        if (s > 0) {
            System.arraycopy(this.data, 0, data, 0, s);
        }

        System.arraycopy(array, 0, data, s, i);
        setData(data);
    }

    public byte[] toByteArray() {
        return getData();
    }
}
