package com.pax.gl.baifutong.api;

class ByteUtils {

    /** Hex text of the bytes, e.g. {0x02, 0x1A} gives "021A". */
    static String bcd2Str(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /** Big-endian 16-bit value at offset. */
    static short byteArray2Short(byte[] data, int offset) {
        return (short) (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
    }
}
