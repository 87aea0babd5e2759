package com.ralvario.finosdk.helpers;

/**
 * Known performance issue - StringBuffer is synchronized.
 * To aid in performance, consider using a StringBuilder, which is not.
 */
public class HexUtil {
    // public hex digit value field; hexToBytes keeps its digit value in a local variable
	public static int digitValue;
    // mapping table from 4-bit nibble offset to hex character
    private static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    /**
     * convert byte array to a uppercase hex-ascii string: 5A 8B 00 FF...
     *
     * @param buffer
     * @return Upper case hex-ascii string
     */
    public static String toHexString(byte[] buffer) {
        // A null buffer throws NullPointerException on buffer.length. An empty buffer gives "".
        return toHexString(buffer, 0, buffer.length);
    }

    /**
     * convert bytearray to a uppercase hex-ascii string: 5A 8B 00 FF...
     *
     * @param buffer  byte array with data to convert.
     * @param offset  start byte of buffer
     * @param numbers number of bytes
     * @return Upper case hex-ascii string
     */
    public static String toHexString(byte[] buffer, int offset, int numbers) {
        // No separator is inserted, so {0x5A, 0x8B} gives "5A8B". There is no range check: offset
        // + numbers past the buffer end throws ArrayIndexOutOfBoundsException.
        StringBuffer sb = new StringBuffer(2 * numbers);
        int end = offset + numbers;
        for (int i = offset; i < end; i++) {
            appendHexByte(buffer[i], sb);
        }
        return sb.toString();
    }

    /**
     * Like toHexString, but a null buffer or a range outside it gives "" instead of throwing.
     */
    public static String toHexStringSafe(byte[] buffer) {
        return buffer == null ? "" : toHexString(buffer, 0, buffer.length);
    }

    public static String toHexStringSafe(byte[] buffer, int offset, int numbers) {
        if (buffer == null || offset < 0 || numbers < 0 || offset + numbers > buffer.length) {
            return "";
        }
        return toHexString(buffer, offset, numbers);
    }

    /**
     * convert hex-ascii string to string: 5A 00 ... -> 'Z' 0x00 ..
     *
     * @param hexStr Hex-ascii input
     * @return output string
     */
    public static String hexToString(String hexStr) {
        byte[] b = HexUtil.hexToBytes(hexStr);
        // Decodes with the platform default charset, so bytes above 0x7F can map differently than
        // in hexPairsToString.
        String result = new String(b);
        return result;
    }

    /**
     * convert hex-ascii string to byte array: 5A 8B 00 FF...
     *
     * @param s hex string input string may not be parseable.
     * @return array of bytes
     */
    public static byte[] hexToBytes(String s) {
        int numbers = s.length();
        // Odd lengths round up. For example, "ABC" gives 2 bytes, 0x0A and 0xBC.
        byte[] buf = new byte[(numbers + 1) / 2];
        boolean isOdd = (numbers % 2 == 1);
        boolean marker = true;
        byte b = 0;
        // with an odd length the first digit is the low nibble of the first byte
        if (isOdd) {
            marker = false;
        }

        for (int i = 0, j = 0; i < numbers; i++) {
            char ch = s.charAt(i);
            int digitValue;
            if (ch >= '0' && ch <= '9') {
                digitValue = ch - '0';
            } else if (ch >= 'A' && ch <= 'F') {
                digitValue = ch - 'A' + 10;
            } else if (ch >= 'a' && ch <= 'f') {
                digitValue = ch - 'a' + 10;
            } else {
                // Spaces and other separators are rejected too, so "5A 8B" throws. The input must
                // be hex digits only.
                throw new NumberFormatException("Invalid hex digit '" + ch + "'.");
            }

            if (marker) {
                b = (byte) (digitValue << 4);
            } else {
                // The low nibble of b is still zero here, so adding equals OR-ing. Byte wraparound
                // gives the right bits: 0xF0 (-16) + 15 = -1 = 0xFF.
                b += (byte) digitValue;
                buf[j++] = b;
            }
            marker = !marker;
        }

        return buf;
    }

    /**
     * append byte to hex-ascii and add result to strbuffer. example 0x5A -> "5A"
     *
     * @param b  byte to convert to hex-ascii
     * @param sb strbuffer to append converted byte.
     */
    private static void appendHexByte(byte b, StringBuffer sb) {
        char low = HEX_DIGITS[b & 0x0f];
        // Masking before the shift drops sign extension. For -1, (-1 & 0xf0) >> 4 = 15, whereas -1
        // >> 4 would be -1 and index out of range.
        char high = HEX_DIGITS[(b & 0xf0) >> 4];
        sb.append(high);
        sb.append(low);
    }

    // decodes each pair of hex digits into one character
    public static String hexPairsToString(String str) {
        StringBuilder sb = new StringBuilder("");

        for (int i = 0; i < str.length(); i = i + 2) {
            // An odd-length input throws StringIndexOutOfBoundsException at the last digit. Each
            // pair becomes a char from 0 to 255, with no charset decoding.
            sb.append((char) Integer.parseInt(str.substring(i, i + 2), 16));
        }

        return sb.toString();
    }

}
