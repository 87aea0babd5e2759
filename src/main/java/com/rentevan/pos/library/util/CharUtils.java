/*
 * Static helpers for a point-of-sale library. They convert between strings, byte arrays and hex
 * text, compute XOR checksums, decode BER-TLV buffers into TlvElement lists and then into
 * tag-keyed maps, pad amounts into fixed-width digit strings, and log only when debug is on.
 * parseTlv produces the hex-valued TlvElement list that tlvToMap consumes. Both rely on
 * bytesToHex, hexToBytes and stringToBytes for the byte and hex round trips. The methods keep no
 * state between calls and work only on their arguments.
 */
package com.rentevan.pos.library.util;

import android.util.Log;

import com.rentevan.pos.library.blue.TlvElement;
import com.rentevan.pos.library.cardswipe.ScannedDevice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>Title: 项目: 基础支撑类-一般字符操作方法Util</p>
 *
 */
public final class CharUtils {

    private static String datePatternLong = "yyyyMMdd";

    private static String datePatternShort = "yyMMdd";

    private static String timePattern = "HHmmss";

    /**
     * <p>
     * Description:输出DEBUG日志信息
     * </p>
     */
    public static void logDebug(String source, String msg) {
        // Every log helper checks DebugConfig.debug first, so when it is off nothing is written at
        // any level.
        if (DebugConfig.debug) {
            Log.d(source, msg);
        }
    }

    /**
     * <p>
     * Description:输出DEBUG日志信息<br>
     * </p>
     */
    public static void logDebugTrace(String source, String msg) {
        // Behaves exactly as logDebug; parseTlv and tlvToMap use it for their per-element output.
        if (DebugConfig.debug) {
            Log.d(source, msg);
        }
    }

    /**
     * <p>
     * Description:输出INFORMATION日志信息
     * </p>
     */
    public static void logInfo(String source, String msg) {
        if (DebugConfig.debug) {
            Log.i(source, msg);
        }
    }

    /**
     * <p>
     * Description:输出ERROR日志信息
     * </p>
     */
    public static void logError(String source, String msg) {
        if (DebugConfig.debug) {
            Log.e(source, msg);
        }
    }

    /**
     * <p>Description:String类型转换成byte[]类型</p>
     */
    public static byte[] stringToBytes(String value) {
        // Each char is cast to a byte, keeping only its low 8 bits, so characters above 0xFF do
        // not round trip; a null value throws NullPointerException.
        int iLen = value.length();
        byte[] bRet = new byte[iLen];
        for (int i = 0; i < iLen; i++) {
            bRet[i] = (byte) (value.charAt(i));
        }
        return bRet;
    }

    /**
     * <p>Description:byte[]转换成char[]型</p>
     */
    public static char[] bytesToChars(byte[] bs) {
        int lngLen = bs.length;
        char[] cs = new char[lngLen];
        for (int ii = 0; ii < lngLen; ii++) {
            char c = (char) bs[ii];
            // The byte-to-char cast sign-extends, so masking with 0xFF maps negative bytes to
            // 128–255; e.g. byte 0x9F becomes char 0x009F rather than 0xFF9F.
            c = (char) (c & 0x00FF);
            cs[ii] = c;
        }
        return cs;
    }

    /**
     * <p>Description:byte转换成char型</p>
     */
    public static char byteToChar(byte b) {
        char c = (char) b;
        c = (char) (c & 0x00FF);
        return c;
    }

    /**
     * <p>Description:String to byte[]: 16进制-byte[]</p>
     */
    public static byte[] hexToBytes(String hexString) {
        // The regex needs at least one hex digit, so an empty string returns null, as does any
        // string with a non-hex character.
        if (!hexString.matches("^[A-Fa-f0-9]+$")) {
            return null;
        }
        int len = hexString.length();
        // An odd length returns null; e.g. "A1B" fails here, while "A1B2" yields {0xA1, 0xB2}.
        if (len % 2 != 0) {
            return null;
        }
        byte[] bArray = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            String hex = hexString.substring(i, i + 2);
            int value = Integer.parseInt(hex, 16);
            bArray[i / 2] = (byte) value;
        }
        return bArray;
    }

    /**
     * <p>Description:byte[] to String: byte[] to 16进制String</p>
     */
    public static String bytesToHex(byte[] bArray) {
        if (bArray == null)
            return "";
        String str = "";
        for (byte b : bArray) {
            // toHexString of a byte sign-extends to int, so negative bytes print eight digits
            // ("ffffff9f") and only the last two are kept; single digits get a leading zero, so
            // each byte gives exactly two upper-case characters.
            String hex = Integer.toHexString(b);
            int l = hex.length();
            if (l > 2) {
                hex = hex.substring(l - 2).toUpperCase();
            } else if (l == 1) {
                hex = "0" + hex.toUpperCase();
            } else {
                hex = hex.toUpperCase();
            }
            str += hex;
        }
        return str;
    }

    /**
     * <p>Description:计算LRC校验</p>
     */
    public static char computeLrc(byte[] strbuf) {
        char lrc = 0;
        for (byte b : strbuf) {
            char c = (char) (b);
            // XOR of all bytes taken as unsigned; an empty array gives 0, and {0x01, 0x03} gives
            // 0x02.
            c = (char) (c & 0x00FF);
            lrc ^= c;
        }
        return lrc;
    }

    /**
     * <p>Description:LRC校验</p>
     */
    public static boolean checkLrc(String strbuf) {
        char lrc = 0;
        int iLen = strbuf.length();
        // At least three characters are needed; the last one is the expected LRC.
        if (iLen < 3) {
            return false;
        }
        String strCode = strbuf.substring(0, iLen - 1);
        String strLrc = strbuf.substring(iLen - 1, iLen);
        char[] code = strCode.toCharArray();
        // The fold covers code[0] through code[iLen - 3], so for "ABCx" only 'A' and 'B' are XORed
        // before the result is compared with 'x'.
        for (int i = 0; i < iLen - 2; i++) {
            lrc ^= code[i];
        }
        if (strLrc.charAt(0) == lrc) {
            return true;
        }
        return false;
    }

    /**
     * <p>Description:解析BER-TLV格式输入Buffer
     * @param strbuf */
    public static ArrayList<TlvElement> parseTlv(byte[] strbuf) {
        try {
            /** 返回实例: ArrayList<TlvElement> */
            ArrayList<TlvElement> sRet = new ArrayList<TlvElement>();
            /** 指针 */
            int curIndex = 0;
            /** 字符串长度 */
            int strLen = strbuf.length;
            // 第二位TAG: 单字节TAG时沿用上一个值
            char TT2 = 0;
            while (curIndex < strLen) {
                byte b1 = strbuf[curIndex++];
                char TT = (char) ((char) b1 & 0x00FF);
                int tlen = 1;
                // First bytes 0x5F, 0x9F and 0xDF take a second tag byte. Any other first byte is
                // a one-byte tag, and TT2 keeps the value from the last two-byte tag, or 0 if
                // there was none. tlvToMap ignores that value because tagLength is 1.
                if (TT == 0x5F || TT == 0x9F || TT == 0xDF) {
                    byte b2 = strbuf[curIndex++];
                    TT2 = (char) ((char) b2 & 0x00FF);
                    tlen = 2;
                }
                // A tag at the very end of the buffer with no length byte left returns null for
                // the whole parse, not the elements read so far.
                if (curIndex >= strLen) {
                    logError("AFCharUtils", "strLen::" + strLen + ">>>curIndex::" + curIndex);
                    return null;
                }
                /** L情况判断:0x82、0x81 */
                int l = 0;
                byte b4 = strbuf[curIndex++];
                l = (char) ((char) b4 & 0x00FF);
                // 0x81 means the next byte holds the length, and 0x82 means the next two bytes
                // hold it big-endian, e.g. 82 01 04 gives 260. Any other value is the length
                // itself.
                if (l == 0x0081) {
                    byte b5 = strbuf[curIndex++];
                    l = (char) ((char) b5 & 0x00FF);
                } else if (l == 0x0082) {
                    byte b5 = strbuf[curIndex++];
                    byte b6 = strbuf[curIndex++];
                    l = (((char) ((char) b5 & 0x00FF) << 8) + ((char) ((char) b6 & 0x00FF)));
                }
                /** V: 字符串长度 */
                logDebugTrace("AFCharUtils", "t::" + Integer.toHexString(TT) + ">>>l::" + l);
                // A value running past the buffer end returns null. Reads past the end inside the
                // 0x81/0x82 handling throw instead and are caught below, which also gives null.
                if ((curIndex + l) > strLen) {
                    logError("AFCharUtils", "strLen::" + strLen + ">>>curIndex::" + curIndex
                            + ">>>len::" + l);
                    return null;
                }
                // Example: input 9F 02 01 05 gives tag 0x9F, second tag 0x02, length 1 and value
                // "05", and curIndex ends at 4.
                byte[] v = new byte[l];
                System.arraycopy(strbuf, curIndex, v, 0, l);
                /** 十六进制 */
                String VV = bytesToHex(v);
                logDebugTrace("AFCharUtils", "v::" + VV);
                // 字节起始位置移动
                curIndex = curIndex + l;
                /** <p>TlvElement</p> */
                TlvElement tlv = new TlvElement();
                tlv.setTagLength(tlen);
                tlv.setTag(TT);
                tlv.setSecondTag(TT2);
                tlv.setLength(l);
                // The value is stored as upper-case hex text, two characters per byte.
                tlv.setValue(VV);
                // 归档数据
                sRet.add(tlv);
            }
            return sRet;
        } catch (Exception ex) {
            // Any runtime error during parsing lands here, so the caller gets null for both
            // malformed input and a null buffer.
            ex.printStackTrace();
            return null;
        }

    }

    /**
     * <p>Description:格式化金额: 分</p>
     */
    public static String formatAmount(String amount) {
        // The result is ten integer digits, zero-padded on the left, followed by two cent digits;
        // "123" gives "000000012300" and "12.5" gives "000000001250". Input with more than one dot
        // gives "".
        String strRet = "";
        String[] tmp = amount.split("\\.");
        int numLen = tmp.length;
        StringBuffer sb = new StringBuffer();
        if (numLen == 1) {
            int len = 10 - amount.length();
            for (int ii = 0; ii < len; ii++) {
                sb.append("0");
            }
            sb.append(tmp[0]);
            int lenCent = sb.toString().length();
            // Cents are appended only when the padded integer part is shorter than 12 characters,
            // so an integer input of 12 or more digits is returned without them.
            if (lenCent < 12) {
                for (int ii = 0; ii < 2; ii++) {
                    sb.append("0");
                }
            }
            strRet = sb.toString();
        } else if (numLen == 2) {
            int len = 10 - tmp[0].length();
            for (int i = 0; i < len; i++) {
                sb.append("0");
            }
            sb.append(tmp[0]);
            len = tmp[1].length();
            // More than two fraction digits are truncated, not rounded: "1.239" gives
            // "000000000123".
            if (len > 2) {
                sb.append(tmp[1].substring(0, 2));
            } else if (len == 1) {
                sb.append(tmp[1] + "0");
            } else if (len == 2) {
                sb.append(tmp[1]);
            }
            strRet = sb.toString();
        }
        return strRet;
    }

    /**
     * <p>Description:int to byte[]型</p>
     */
    public static byte[] intToBytes(int param) {
        // Counts leading zeros of the value, or of its complement when negative, so l = (40 - i) /
        // 8 is the number of low-order bytes needed, including a sign bit. For example, 300
        // (0x12C) has 23 leading zeros, so l = 2 and the result is {0x00, 0x00, 0x01, 0x2C}.
        int i = Integer.numberOfLeadingZeros(param < 0 ? ~param : param);
        int l = (40 - i) / 8;
        byte[] b = new byte[4];
        for (i = 0; i < l; i++) {
            // Bytes are written big-endian from b[3] downward; positions above the l written bytes
            // stay zero.
            b[3 - i] = (byte) (param >>> (i << 3));
        }
        return b;
    }

    /**
     * <p>Description:List<TlvElement>转换成Map<Tag,Value></p>
     * @param tlv
     * @param mode
     *            :0:字符; 1:单字节字符; 其他:十六进制
     */
    public static Map<String, String> tlvToMap(List<TlvElement> tlv, int mode) {
        // Null input returns null, matching parseTlv's failure result, so tlvToMap(parseTlv(buf),
        // mode) needs no check in between.
        if (tlv == null) {
            return null;
        }
        /** 返回实例: Map */
        Map<String, String> tlvMap = new HashMap<String, String>();
        int strLen = tlv.size();
        for (int i = 0; i < strLen; i++) {
            /** <p>TlvElement</p> */
            TlvElement vo = tlv.get(i);
            int tLen = vo.getTagLength();
            char TT = vo.getTag();
            char TT2 = vo.getSecondTag();
            int lLen = vo.getLength();
            String VV = "";
            // Mode 0 decodes the value bytes with the platform default charset, mode 1 maps each
            // byte to a char 0–255, and any other mode keeps the hex text. The empty-value check
            // comes first because hexToBytes returns null for "".
            if ((mode == 0 || mode == 1) && "".equals(vo.getValue())) {
                VV = "";
            } else if (mode == 0) {
                VV = new String(hexToBytes(vo.getValue()));
            } else if (mode == 1) {
                VV = new String(bytesToChars(hexToBytes(vo.getValue())));
            } else {
                VV = vo.getValue();
            }
            logDebugTrace("AFCharUtils", "tLen::" + tLen + ">>>T::" + Integer.toHexString(TT) + ">>>T2::" + Integer.toHexString(TT2) + ">>>L::" + lLen + ">>>V::" + VV);
            // Keys are the tag bytes in upper-case hex: tag 0x9F with second tag 0x02 becomes
            // "9F02", and 0x50 alone becomes "50". A repeated tag overwrites the earlier value.
            if (tLen == 1) {
                tlvMap.put(bytesToHex(stringToBytes(TT + "")), VV);
            } else if (tLen == 2) {
                tlvMap.put(bytesToHex(stringToBytes(TT + "" + TT2)), VV);
            }
        }
        return tlvMap;
    }

    /**
     * <p>Description:判断字符串src内容是否包含str(res)中的任一字符串</p>
     */
    public static boolean containsAny(final String src, List<String> res) {
        // A null or empty source never matches, a null list counts as a match, and an empty list
        // does not; the first entry found as a substring ends the loop.
        if (src == null || src.length() == 0) {
            return false;
        }
        if (res == null) {
            return true;
        }
        String strTemp;
        boolean bool = false;
        for (int i = 0; i < res.size(); i++) {
            strTemp = res.get(i);
            if (src.indexOf(strTemp) != -1) {
                bool = true;
                break;
            }
        }
        return bool;
    }

    /**
     * <p>Description:bleName是否包含在devices的地址中</p>
     * @param bleName
     * @param devices
     */
    public static boolean matchesAnyName(final String bleName, List<ScannedDevice> devices) {
        // An empty list returns false; a null bleName throws only once a device is checked.
        for (ScannedDevice device : devices) {
            // Callers pass the address, so it is compared with each listed address, ignoring case.
            if (bleName.equalsIgnoreCase(device.getAddress())) {
                return true;
            }
        }
        return false;
    }

    /**
     * <p>Description:double除法返回float</p>
     * @param x
     * @param y
     * @param scale
     */
    public static float divideToFloat(final double x, final double y, final int scale) {
        // Going through Double.toString uses the printed decimals rather than the exact binary
        // values. The result has scale places, rounded half-up, so 1 / 3 with scale 2 gives 0.33.
        // A zero divisor throws ArithmeticException.
        return new BigDecimal(Double.toString(x)).divide(new BigDecimal(Double.toString(y)), scale, BigDecimal.ROUND_HALF_UP).floatValue();
    }
}
