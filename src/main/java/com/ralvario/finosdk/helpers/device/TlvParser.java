/*
 * Walks BER-TLV encoded bytes, as used for EMV chip data, decoding tags of one to four bytes and
 * lengths of one byte or the 0x81 two-byte form. findTlv searches for one tag and returns either
 * its value or its whole encoding; findTlvValue is the value-only form of it. collectTlvs walks a
 * whole buffer, logging each element and storing its value by tag in a caller-supplied map. The
 * methods share no state, and findTlv and collectTlvs each carry their own copy of the tag and
 * length decoding, so a change to the encoding rules has to be made in both.
 */
package com.ralvario.finosdk.helpers.device;

import android.util.Log;

import java.util.HashMap;
import com.ralvario.finosdk.helpers.HexUtil;

public class TlvParser {


    /**
     * Returns the bytes of the first element whose tag equals tag, or null. With findMulti false
     * only the element starting at index is checked: after skipping it, i no longer equals index
     * and the loop ends. isCopy 1 returns the value bytes; any other value returns tag, length and
     * value together. Example: for bytes 5A 02 12 34 9F 02 01 00, tag 0x9F02 and findMulti true,
     * it skips 5A with its two value bytes and returns 00, or 9F 02 01 00 when isCopy is 0.
     * Truncated data raising an index exception is caught and also yields null.
     */
    public static byte[] findTlv(byte[] arr_byte, int index, int tag,
                                 int isCopy, boolean findMulti) {
        try {
            int i = index;
            while (i < arr_byte.length) {
                boolean intags = false;
                if (findMulti) {
                    intags = true;
                } else {
                    intags = i == index;
                }
                if (intags) {
                    int tagstart = i;
                    int v = 0;
                    byte one = arr_byte[(short) (v + i)];
                    // Low five bits all set mean the tag continues in further bytes, and each
                    // following byte with its high bit set means yet another tag byte comes after
                    // it.
                    byte two = (byte) (one & 0x1F);

                    if (two == 0x1F
                            && ((arr_byte[(short) (1 + i)] & 0x80) == 0x80)
                            && ((arr_byte[(short) (2 + i)] & 0x80) == 0x80)) {
                        int v1 = (((arr_byte[(short) (v + i)] & 0xFF) << 24)
                                + ((arr_byte[(short) (1 + i)] & 0xFF) << 16)
                                + ((arr_byte[(short) (2 + i)] & 0xFF) << 8) + (arr_byte[(short) (3 + i)] & 0xFF));
                        int mask = 0xffffffff;
                        v = v1 & mask;
                        i += 4;

                    } else if (two == 0x1F
                            && ((arr_byte[(short) (1 + i)] & 0x80) == 0x80)) {
                        int v1 = (((arr_byte[(short) (v + i)] & 0xFF) << 16)
                                + ((arr_byte[(short) (1 + i)] & 0xFF) << 8) + (arr_byte[(short) (2 + i)] & 0xFF));
                        int mask = 0x00ffffff;
                        v = v1 & mask;
                        i += 3;
                    } else if (two == (byte) 0x1F) {

                        // The second byte here has its high bit clear, so adding it signed is
                        // harmless, and the mask removes the sign of the first byte. Example: 9F
                        // 02 gives -24830, masked to 0x9F02.
                        int v1 = (short) ((arr_byte[(short) (v + i)] << 8) + (arr_byte[(short) (1 + i)]));
                        int mask = 0x0000ffff;
                        v = v1 & mask;
                        i += 2;
                    } else {
                        int v1 = (arr_byte[(short) (v + i)]);
                        int mask = 0x000000ff;
                        v = v1 & mask;
                        i += 1;
                    }
                    int t = v;
                    // 记录length的起始位置
                    int lenoff = i;

                    int len = arr_byte[i++] & 0x0ff;
                    // 0x81 means the real length is in the next byte, so 81 C8 gives 200. A first
                    // byte below 0x80 is the length itself.
                    if (len == 0x81) {
                        len = arr_byte[i++] & 0x0ff;
                    }
                    // 记录value的起始位置
                    int vstart = i;


                    if (t == tag) {
                        if (isCopy == 1) {
                            byte[] result = new byte[len];
                            System.arraycopy(arr_byte, vstart, result, 0, len);
                            return result;
                        } else {
                            // whole TLV: tag, length and value
                            byte[] result = new byte[vstart - tagstart + len];
                            System.arraycopy(arr_byte, tagstart, result, 0,
                                    vstart - tagstart + len);
                            return result;
                        }
                    } else {
                        i += len;
                    }
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }


    /**
     * Decodes every element from index to the end of arr_byte in sequence without descending into
     * constructed values, so a nested template is stored and logged as one opaque value. When tlvs
     * is not null, each element with a non-empty value is put under its tag, and a repeated tag
     * keeps the last value. Every path returns null, so results reach the caller only through tlvs
     * and the log. If decoding throws on truncated data, entries stored before that point remain
     * in tlvs.
     */
    public static byte[] collectTlvs(String tag, String indent,
                                     byte[] arr_byte,
                                     int index, HashMap<Integer, byte[]> tlvs, boolean doLogging) {

        try {

            int i = index;
            byte[] tlv = null;

            while (i < arr_byte.length) {
                // 记录tag的起始位置
                int tagstart = i;
                int v = 0;

                byte one = arr_byte[(short) (v + i)];
                byte two = (byte) (one & 0x1F);

                if (two == 0x1F
                        && ((arr_byte[(short) (1 + i)] & 0x80) == 0x80)
                        && ((arr_byte[(short) (2 + i)] & 0x80) == 0x80)) {
                    int v1 = (((arr_byte[(short) (v + i)] & 0xFF) << 24)
                            + ((arr_byte[(short) (1 + i)] & 0xFF) << 16)
                            + ((arr_byte[(short) (2 + i)] & 0xFF) << 8) + (arr_byte[(short) (3 + i)] & 0xFF));
                    int mask = 0xffffffff;

                    v = v1 & mask;
                    i += 4;

                } else if (two == 0x1F
                        && ((arr_byte[(short) (1 + i)] & 0x80) == 0x80)) {
                    int v1 = (((arr_byte[(short) (v + i)] & 0xFF) << 16)
                            + ((arr_byte[(short) (1 + i)] & 0xFF) << 8) + (arr_byte[(short) (2 + i)] & 0xFF));
                    int mask = 0x00ffffff;

                    v = v1 & mask;
                    i += 3;

                } else if (two == (byte) 0x1F) {

                    int v1 = (short) ((arr_byte[(short) (v + i)] << 8) + (arr_byte[(short) (1 + i)]));
                    int mask = 0x0000ffff;

                    v = v1 & mask;

                    i += 2;

                } else {
                    int v1 = (arr_byte[(short) (v + i)]);
                    int mask = 0x000000ff;

                    v = v1 & mask;
                    i += 1;
                }

                int t = v;

                // 记录length的起始位置
                int lenoff = i;
                int len = arr_byte[i++] & 0x0ff;
                // 81表示，下一个字节就是真正的长度
                if (len == 0x81) {
                    len = arr_byte[i++] & 0x0ff;
                }

                int vstart = i;
                tlv = new byte[len];
                System.arraycopy(arr_byte, vstart, tlv, 0, len);

                if (doLogging) {
                    // Tags up to two bytes print through %02X, which still widens to four digits
                    // for a value such as 0x9F02; longer tags use %04X.
                    if (t <= 0xFFFF) {
                        // up to 2 bytes tag
                        Log.i(tag, indent
                                + String.format("%02X  \t%02X", t, len)
                                + "  " + HexUtil.toHexString(tlv));
                    } else {
                        // 3 or 4 bytes tag
                        Log.i(tag, indent
                                + String.format("%04X  \t%02X", t, len)
                                + "  " + HexUtil.toHexString(tlv));
                    }
                }

                if (tlvs != null && len > 0) {
                    tlvs.put(t, tlv);
                }
                i += len; // 跳过value内容域
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

    public static byte[] findTlvValue(byte[] arr_byte, int index, int tag,
                                 boolean findMulti) {
        return findTlv(arr_byte, index, tag, 1, findMulti);
    }


}
