package com.ralvario.finosdk.helpers.device;

/**
 * Builds tag-length-value records in place in a caller's buffer and returns the next write
 * position, so calls can be chained.
 */
public class TlvEncoder {
    // Writes the low bytesLen bytes of n into data at start; returns start, or -1 on invalid arguments.
    private static int writeLong(long n, byte[] data, int start, int bytesLen, boolean littleEndian) {
        if (data == null || start < 0 || bytesLen < 1 || data.length < start + bytesLen) {
            return -1;
        }

        int endPos = start + bytesLen;
        if (littleEndian) {
            for (int i = start; i < endPos; i++) {
                data[i] = (byte) (n & 0xFF);
                n >>= 8;
            }
        } else {
            for (int i = endPos - 1; i >= start; i--) {
                data[i] = (byte) (n & 0xFF);
                n >>= 8;
            }
        }
        return start;
    }


    private static byte[] shortToBytes(short n) {
        byte[] data = new byte[2];
        // Big-endian, so tag 0x9F27 becomes {0x9F, 0x27}. The short is sign-extended to long, but
        // only its low two bytes are written.
        writeLong(n, data, 0, data.length, false);
        return data;
    }

    /**
     * 功能：写入参数为dst，Tag为Tag，offset为偏移量，Cal为Tag值
     *
     * @param Tag           1 or 2 byte tag
     * @param Cal           source of the value
     * @param offset        offset of the value in Cal
     * @param dst           destination buffer
     * @param off           write position in dst
     * @param Tag_Value_Len length of the value
     * @return position in dst after the written TLV
     */
    public static int writeTlv(short Tag, byte[] Cal, int offset, byte[] dst, int off, int Tag_Value_Len) {
        //!!! Tag field must be 1 or 2 bytes. !!!

        byte[] srcData = shortToBytes(Tag);
        // A high byte whose low nibble is 0x0F marks a two-byte tag such as 0x9F27 or 0x5F2A.
        // Otherwise only the low byte is written, so 0x0082 goes out as 82.
        if ((srcData[0] & 0x0F) != 0x0F) {
            dst[off++] = srcData[1];
        } else {
            System.arraycopy(srcData, 0, dst, off, 2);
            off += 2;
        }

        // Example: 100 is written as 64, 200 as 81 C8, and 300 as 82 01 2C.
        if (Tag_Value_Len <= 127) {
            dst[off++] = (byte) (Tag_Value_Len & 0xFF);
        } else if (Tag_Value_Len <= 255) {
            dst[off++] = (byte) 0x81;
            dst[off++] = (byte) (Tag_Value_Len & 0xFF);
        } else {
            dst[off++] = (byte) 0x82;
            dst[off++] = (byte) (Tag_Value_Len / 256);
            dst[off++] = (byte) (Tag_Value_Len % 256);

        }

        System.arraycopy(Cal, offset, dst, off, Tag_Value_Len);

        return off + Tag_Value_Len;
    }


}
