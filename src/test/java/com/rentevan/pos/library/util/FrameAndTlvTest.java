package com.rentevan.pos.library.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.rentevan.pos.library.blue.TlvElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** The request framing and the BER-TLV parsing that the card data rests on. */
@RunWith(RobolectricTestRunner.class)
public class FrameAndTlvTest {

    @Test
    public void requestLengthIsDecimalDigitsAndLrcCoversLengthToData() {
        byte[] data = new byte[21];
        byte[] frame = PackageOrderBuilder.buildOrderPacket('A', 'F', '/', '\u00f1', '\u0001', '\u0002', data, '\u0003');
        assertEquals(2 + 2 + 4 + 21 + 2, frame.length);
        assertEquals(0x00, frame[2]);
        assertEquals(0x25, frame[3]);
        assertEquals('/', frame[4]);
        assertEquals(0x03, frame[frame.length - 2]);
        byte lrc = 0;
        for (int i = 2; i < frame.length - 2; i++) {
            lrc ^= frame[i];
        }
        assertEquals(lrc, frame[frame.length - 1]);
    }

    @Test
    public void tlvTakesTwoByteTagsLongLengthsAndEmptyValues() {
        StringBuilder longValue = new StringBuilder();
        for (int i = 0; i < 200; i++) {
            longValue.append("AB");
        }
        String hex = "9F2608" + "1122334455667788" + "5A084761739001010119"
                + "DF3581C8" + longValue + "DF3100" + "01820003" + "0A0B0C";
        List<TlvElement> list = CharUtils.parseTlv(CharUtils.hexToBytes(hex));
        Map<String, String> map = CharUtils.tlvToMap(list, 2);
        assertEquals("1122334455667788", map.get("9F26"));
        assertEquals("4761739001010119", map.get("5A"));
        assertEquals(longValue.toString(), map.get("DF35"));
        assertEquals("0A0B0C", map.get("01"));
        assertEquals("", CharUtils.tlvToMap(list, 0).get("DF31"));
        assertEquals(5, list.size());
    }

    @Test
    public void truncatedTlvGivesNull() {
        assertNull(CharUtils.parseTlv(CharUtils.hexToBytes("9F2608112233")));
        assertNull(CharUtils.parseTlv(CharUtils.hexToBytes("9F26")));
    }
}
