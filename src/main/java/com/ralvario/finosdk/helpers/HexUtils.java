/*
 * Converts between text and byte forms. toBcd packs pairs of characters into bytes, padding odd
 * input with a leading zero. hexToBytes parses strictly and throws on bad input. stringToHex and
 * toHex render each character as hex, and both toHexString overloads delegate to HexUtil.
 */
package com.ralvario.finosdk.helpers;

/**
 * Hex encoding/decoding utilities.
 */
public class HexUtils {
    /**
     * Packs two characters into each byte: "123" is padded to "0123" and gives the bytes 0x01 and
     * 0x23, while an empty string gives an empty array.
     */
    public static byte[] toBcd(String stringToBebcd) {

        if (stringToBebcd == null) {
            throw new IllegalArgumentException("strToBcd input arg is null");
        }
        String strToBcd = stringToBebcd;
        int len = strToBcd.length();
        if (len % 2 != 0) {
            // The pad is added on the left, so the value keeps its digits in place and a leading
            // zero nibble is added in front.
            strToBcd = "0" + strToBcd;
            len = strToBcd.length();
        }

        if (len >= 2) {
            len = len / 2;
        }
        byte bcdHex[] = new byte[len];

        byte ascii[] = strToBcd.getBytes();

        for (int i = 0; i < ascii.length / 2; i++) {
            bcdHex[i] = (byte) ((hexCharValue(ascii[2 * i]) << 4) + hexCharValue(ascii[2 * i + 1]));
        }

        return (bcdHex);
    }

    /**
     * There is no range check: letters map from 10 upward, so 'g' gives 16, and any other
     * character is taken as its distance from '0'.
     */
    private static int hexCharValue(byte charac) {
        int retval;
        if (charac >= 'a' && charac <= 'z') {
            retval = 10 + (charac - 'a');
        } else if (charac >= 'A' && charac <= 'Z') {
            retval = 10 + (charac - 'A');
        } else {
            retval = charac - '0';
        }
        return retval;
    }

    /**
     * "0aFF" gives the bytes 0x0A and 0xFF, and an empty string gives an empty array. An odd
     * length or any non-hex character throws a RuntimeException.
     */
    public static byte[] hexToBytes(String str) {
        int len = str.length();
        if (len > 0 && len % 2 != 0) {
            throw new RuntimeException("odd-length string");
        }

        byte[] buffer = new byte[len / 2];

        for (int i = 0; i < len; i += 2) {
            int high = Character.digit(str.charAt(i), 16);
            int low = Character.digit(str.charAt(i + 1), 16);
            if (high == -1 || low == -1) {
                throw new RuntimeException("non-hex digit");
            }
            buffer[i / 2] = (byte) ((high << 4) + low);
        }

        return buffer;
    }

    public static String stringToHex(String base) {
        char[] chars = base.toCharArray();
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < chars.length; i++) {
            // Integer.toHexString adds no leading zero and uses lower case, so 'A' gives "41" but
            // a line feed gives only "a".
            hex.append(Integer.toHexString((int) chars[i]));
        }
        return hex.toString();
    }

    /**
     * Each char becomes two upper-case hex digits: "A1" gives "4131".
     */
    public static String toHex(String text) {
        StringBuilder hex = new StringBuilder();
        for (char c : text.toCharArray()) {
            hex.append(String.format("%02X", (int) c));
        }
        return hex.toString();
    }

    public static String toHexString(byte[] buffer) {
        return HexUtil.toHexString(buffer);
    }

    public static String toHexString(byte[] buffer, int offset, int numbers) {
        return HexUtil.toHexString(buffer, offset, numbers);
    }
}
