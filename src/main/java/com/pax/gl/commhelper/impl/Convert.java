/*
 * Shared singleton that assembles a 32-bit int from four bytes in either byte order.
 */
package com.pax.gl.commhelper.impl;

class Convert {

    private static final Convert instance = new Convert();

    enum EEndian {
        LITTLE_ENDIAN,
        BIG_ENDIAN
    }

    static Convert getInstance() {
        return instance;
    }

    int intFromByteArray(byte[] data, int offset, EEndian endian) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            // Bytes 01 02 03 04 give 0x04030201 as little endian and 0x01020304 as big endian.
            int index = endian == EEndian.LITTLE_ENDIAN ? offset + 3 - i : offset + i;
            value = (value << 8) | (data[index] & 0xFF);
        }
        return value;
    }
}
