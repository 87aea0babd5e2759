/*
 * Static helpers for a card-reader protocol layer: logging that is gated on DebugConfig.debug,
 * conversions between bytes, chars and hex text, an XOR checksum with a matching check, and amount
 * formatting. Raw TLV bytes go through parseTlv into TlvEntry records with hex values. buildTlvMap
 * then turns those records into a map keyed by the hex of each tag. Both steps rely on bytesToHex
 * and hexToBytes, so hex text is uppercase with two characters per byte.
 */
package app.pos.protocol;

import android.util.Log;

import app.bluetooth2.TlvEntry;
import com.zenrebex.pos.library.swipe.BlueDevice;
import com.zenrebex.pos.library.util.DebugConfig;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CharUtils
{

    /**
     * Each log helper writes only when DebugConfig.debug is true; otherwise the message is
     * dropped.
     */
    public static void logDebug(String tag, String msg)
    {
        if (DebugConfig.debug)
            Log.d(tag, msg);
    }

    public static void logDebugMessage(String tag, String msg)
    {
        if (DebugConfig.debug)
            Log.d(tag, msg);
    }

    public static void logInfo(String tag, String msg)
    {
        if (DebugConfig.debug)
            Log.i(tag, msg);
    }

    public static void logError(String tag, String msg)
    {
        if (DebugConfig.debug)
            Log.e(tag, msg);
    }

    /**
     * Keeps only the low 8 bits of each char, so 'A' (0x41) becomes byte 0x41 and any char above
     * 0xFF loses its high byte.
     */
    public static byte[] toBytes(String str)
    {
        byte[] bytes=new byte[str.length()];
        for (int i=0; i<bytes.length; i++)
        {
            bytes[i]=(byte)(str.charAt(i));
        }
        return bytes;
    }

    /**
     * The &255 undoes sign extension, so byte -1 becomes char 0xFF instead of 0xFFFF.
     */
    public static char[] toChars(byte[] data)
    {
        char[] chars=new char[data.length];
        for (int i=0;i<chars.length;i++)
            chars[i]=(char)((char)data[i]&255);
        return chars;
    }

    /**
     * Returns null for an empty string (the regex needs at least one char), for any non-hex
     * character, or for an odd length; "0A1f" gives {0x0A, 0x1F}.
     */
    public static byte[] hexToBytes(String str){
        byte[] bytes;
        if(!str.matches("^[A-Fa-f0-9]+$"))
            return null;
        int len = str.length();
        if(len%2!=0)
            return null;
        bytes= new byte[len/2];
        for(int i=0;i<len;i+=2) {
            bytes[i/2] = (byte) Integer.parseInt(str.substring(i, i + 2), 16);
        }
        return bytes;
    }

    /**
     * Integer.toHexString widens a negative byte to eight digits, e.g. -1 gives "ffffffff", so
     * only the last two are kept ("FF"). A one-digit value gets a leading zero, so 5 gives "05".
     */
    public static String bytesToHex(byte[] data)
    {
        if(data==null)
            return "";

        String str="";
        for (byte b : data) {
            String hv, hex = Integer.toHexString(b);
            int len;
            if ((len = hex.length()) > 2)
                hv = hex.substring(len - 2).toUpperCase();
            else {
                if (len == 1)
                    hv = "0"+hex.toUpperCase();
                else
                    hv = hex.toUpperCase();
            }
            str = str + hv;
        }

        return str;
    }

    /**
     * The result stays in 0..255 and an empty array gives 0; {0x02, 0x31, 0x03} gives
     * 0x02^0x31^0x03 = 0x30.
     */
    public static char calculateLrc(byte[] bytes)
    {
        char chLrc = 0;
        for(byte b : bytes)
            chLrc ^= ((char)b&255);

        return chLrc;
    }

    // The last character is the expected LRC; it is compared against the XOR of all
    // preceding characters except the one directly before it.
    public static boolean checkLrc(String str) {
        // Fewer than three characters cannot hold data plus a checksum, so false is returned.
        int size = str.length();
        if(size<3)
            return false;

        String temp = str.substring(0, size - 1);
        String strLrc = str.substring(size - 1, size);
        char[] cs = temp.toCharArray();
        char bcc = 0;
        for (int i = 0; i < cs.length - 1; i++) {
            bcc ^= cs[i];
        }
        if(strLrc.charAt(0) == bcc)
            return true;
        else
            return false;
    }

    public static ArrayList<TlvEntry> parseTlv(byte[] data) {
        ArrayList<TlvEntry> list = new ArrayList<>();
        try {
            int tagLength = 1;
            int dataLen = data.length;
            char hexTag = 0,hexTag2=0, byteLen = 0;
            int i = 0, len = 0, j = 0,cur=-1;

            while (i < dataLen) {
                //Get Tag
                cur = i++;
                hexTag = (char)((char) data[cur] & 0xFF);
                // First tag bytes 0x5F, 0x9F and 0xDF mark two-byte tags. hexTag2 is set only
                // here, so a later one-byte entry keeps the previous value; buildTlvMap reads tag2
                // only when tagLength is 2.
                if (hexTag == 0x5F || hexTag == 0x9F || hexTag == 0xDF )
                {
                    tagLength=2;
                    cur = i++;
                    hexTag2 = (char)((char) data[cur] & 0xFF);
                }
                else {
                    tagLength=1;
                }

                // Stops before reading a length byte that would lie past the end of data.
                if(i>=dataLen)
                {
                    logError("AFCharUtils", "strLen::"+dataLen+">>>curIndex::"+i);
                    return null;
                }

                //Get length
                byteLen = (char)((char) data[i++] & 0xFF);
                // A length byte of 0x81 means the next byte holds the length, and 0x82 means the
                // next two bytes hold it big-endian, so 82 01 04 gives 260. If those bytes run
                // past the end, the exception is caught below and null is returned.
                if (byteLen == 0x81) {
                    byteLen = (char)((char) data[i++] & 0xFF);
                } else if (byteLen == 0x82) {
                    byteLen = (char)((((char) data[i++] & 0xFF) << 8) + ((char) data[i++] & 0xFF));
                }
                logDebugMessage("AFCharUtils", "t::"+Integer.toHexString(hexTag)+">>>"+"l::"+(int)byteLen);
                len = byteLen;
                // Rejects a value that would extend past the end of data.
                if(i+len>dataLen)
                {
                    logError("AFCharUtils", "strLen::"+dataLen+">>>curIndex::"+i+">>>len::"+len);
                    return null;
                }

                //Get value
                byte[] ld = new byte[len];
                System.arraycopy(data, i, ld, j, len);
                // Stored as hex, so entry.length counts bytes while value holds twice as many
                // characters.
                String lv = bytesToHex(ld);
                logDebugMessage("AFCharUtils", "v::"+lv);

                //Construct TlvEntry
                TlvEntry entry = new TlvEntry();
                entry.tagLength=tagLength;
                entry.tag=hexTag;
                entry.tag2=hexTag2;
                entry.length=len;
                entry.value=lv;

                list.add(entry);

                //Point to the next entry
                i += len;
            }
        } catch (Exception e) {
            // Any exception drops the entries already parsed and yields null.
            e.printStackTrace();
            list = null;
        }
        return list;
    }

    // Pads the amount to 10 integer digits followed by 2 fraction digits
    public static String formatAmount(String amt) {
        // If the split gives neither one nor two parts, as with "1.2.3", the initial "" is
        // returned.
        String value = "";

        String amt_tmp[] = amt.split("\\.");
        int cnt = amt_tmp.length;
        StringBuffer sb = new StringBuffer();
        int len;
        if (cnt == 1)//no point
        {
            // For "125": 7 zeros plus "125" gives "0000000125", then "00" gives "000000012500". An
            // integer part of 12 or more digits gets no "00".
            len = 10-amt.length();
            for (int j = 0; j < len; j++)
                sb.append("0");
            sb.append(amt_tmp[0]);
            if (sb.toString().length()<12)//no frac
                sb.append("00");
            value = sb.toString();
        } else if (cnt == 2)//point
        {
            len = 10-amt_tmp[0].length();
            for (int j = 0; j < len; j++)
                sb.append("0");
            sb.append(amt_tmp[0]);

            // The fraction is cut, not rounded: "12.345" gives "0000000012" + "34", and "12.5"
            // gives "0000000012" + "50".
            if (amt_tmp[1].length() > 2)
                value = amt_tmp[1].substring(0, 2);
            else if (amt_tmp[1].length() == 1)
                value = amt_tmp[1] + "0";
            else if (amt_tmp[1].length() == 2)
                value = amt_tmp[1];
            sb.append(value);

            value = sb.toString();
        }

        return value;
    }

    /**
     * Option 0 decodes the value bytes with the platform default charset. Option 1 maps each byte
     * to a char in 0..255, and any other option keeps the hex text. Values that are empty stay "".
     * A later entry with the same tag replaces the earlier one.
     */
    public static Map<String, String> buildTlvMap(ArrayList<TlvEntry> tlv, int option) {
        if(tlv==null)
            return null;
        Map<String, String> map=new HashMap<>();
        int size = tlv.size();
        for (int i = 0; i < size; i++) {
            TlvEntry entry = tlv.get(i);
            int tLen = entry.tagLength;
            char t = entry.tag;
            char t2 = entry.tag2;
            int l = entry.length;
            String v="";
            if (option==0 && entry.value.length()>0)
                v= new String(hexToBytes(entry.value));
            else if (option==1 && entry.value.length()>0)
                v= new String(toChars(hexToBytes(entry.value)));
            else
                v=entry.value;
            logDebugMessage("AFCharUtils","tLen::"+tLen+">>>T::"+Integer.toHexString(t)+">>>T2::"+Integer.toHexString(t2)+">>>L::"+l+">>>V::"+v);
            if (tLen==1)
            {
                // Going from char to string to bytes to hex turns tag 0x5A into the key "5A"; the
                // two-byte case turns 9F 02 into "9F02".
                map.put(bytesToHex(toBytes(""+t)), v);
            }
            else if (tLen==2){
                map.put(bytesToHex(toBytes(""+t+t2)), v);
            }
        }
        return map;
    }

    /**
     * Null or empty text gives false, and a null list gives true. Otherwise the result is true if
     * any entry occurs in text as a substring, so an empty list gives false.
     */
    public static boolean containsAny(String text,java.util.List<String> strs) {
        if ((text == null) || (text.length() == 0)) {
            return false;
        }

        boolean contains=false;
        if (strs==null)
            return true;

        for(int i=0; i<strs.size(); i++)
        {
            if(text.indexOf(strs.get(i))!=-1) {
                contains=true;
                break;
            }
        }

        return contains;
    }

    public static  boolean containsNameIgnoreCase(String name, List<BlueDevice> items) {
        for(BlueDevice item : items) {
            // Callers pass the address, so it is compared with each listed address. A null
            // argument throws here.
            if(name.equalsIgnoreCase(item.getAddress())) {
                return true;
            }
        }
        return false;
    }

    public static float divide2(double v1, double v2,int v) {
        // Going through Double.toString keeps the short decimal form, not the exact binary value
        // of the double. divide2(10, 3, n) gives 3.33 and divide2(2, 3, n) gives 0.67. A v2 of
        // zero throws ArithmeticException.
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        return b1.divide(b2, 2, BigDecimal.ROUND_HALF_UP).floatValue();
    }

}
