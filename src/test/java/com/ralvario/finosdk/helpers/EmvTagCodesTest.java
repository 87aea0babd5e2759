/*
 * Checks the tag sets in EmvTagCodes against a pinpad that setUp connects, loads with keys and EMV
 * parameters, and has read a chip card. The read helper returns the raw reply for one tag set.
 * Configuration replies are checked from their fifth byte: the serial number, the device type,
 * track 2 decrypted under the data key, and a format 0 PIN block decrypted under the PIN key.
 * Chip-data replies are parsed by TlvParser after their two-byte length and checked against the
 * tags that were asked for. A last test checks that three-byte tags keep their full value both as
 * map keys and in lookups.
 */
package com.ralvario.finosdk.helpers;

import com.paxsz.easylink.api.EasyLinkSdkManager;
import com.paxsz.easylink.model.DataModel;
import com.ralvario.finosdk.helpers.device.TlvParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import javax.crypto.Cipher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The tag sets read back from the pinpad, and the offsets the EMV screens skip in each reply.
 */
@RunWith(RobolectricTestRunner.class)
public class EmvTagCodesTest {

    private final EmvTagCodes tags = new EmvTagCodes();
    private EasyLinkSdkManager pad;

    @Before
    public void setUp() throws Exception {
        // The steps run in a fixed order: connect, then load the master key, the working keys
        // under it and the EMV parameters, and only then read the card that every test reads back.
        pad = PinpadSetup.connect(EasyLinkSdkManager.getInstance(RuntimeEnvironment.getApplication()));
        pad.loadMasterKey(0x1E, PinpadSetup.TMK);
        PinpadSetup.writeWorkingKeys(pad);
        PinpadSetup.loadEmvParams(pad, RuntimeEnvironment.getApplication().getFilesDir());
        PinpadSetup.readChipCard(pad);
    }

    private byte[] read(DataModel.DataType type, byte[] tagSet) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // getData returning 0 is taken as success; any other code fails the test before the reply
        // is used.
        assertEquals(0, pad.getData(type, tagSet, out));
        return out.toByteArray();
    }

    @Test
    public void configurationReadsCarryTheValueFromByteFive() throws Exception {
        // Serial number: the pairing screen looks for 000B010108 and decodes the rest.
        String serial = HexUtil.toHexString(read(DataModel.DataType.CONFIGURATION_DATA, tags.getTagSetSeven()));
        assertTrue(serial.startsWith("000B010108"));
        // The part after the ten-digit prefix is hex pairs that decode to an eight-character
        // serial number.
        assertEquals(8, HexUtil.hexPairsToString(serial.substring(10)).length());

        byte[] type = read(DataModel.DataType.CONFIGURATION_DATA, tags.getTagSetEight());
        assertEquals(0x03, type[type.length - 1]);

        // Track 2 from byte 5, encrypted under the data key.
        byte[] track2 = read(DataModel.DataType.CONFIGURATION_DATA, tags.getTagSetSix());
        byte[] clear = PinpadSetup.des(Cipher.DECRYPT_MODE, PinpadSetup.TDK, java.util.Arrays.copyOfRange(track2, 5, track2.length));
        // TRACK2 uses 'D' as its separator where the decrypted text has '='; startsWith lets
        // padding follow the track data.
        assertTrue(new String(clear, "US-ASCII").startsWith(PinpadSetup.TRACK2.replace('D', '=')));

        // PIN block from byte 5: ISO 9564 format 0 under the PIN key.
        byte[] pin = read(DataModel.DataType.CONFIGURATION_DATA, tags.getTagSetThirteen());
        byte[] block = PinpadSetup.des(Cipher.DECRYPT_MODE, PinpadSetup.TPK, java.util.Arrays.copyOfRange(pin, 5, pin.length));
        // Format 0 XORs the clear PIN field with a PAN field of four zero digits followed by
        // twelve PAN digits; undoing that XOR leaves the PIN field.
        byte[] panField = PinpadSetup.hex("0000173900101011");
        for (int i = 0; i < 8; i++) block[i] ^= panField[i];
        // Decoded, this is format 0 with PIN length 4, PIN 1234, and F filling the rest.
        assertEquals("041234FFFFFFFFFF", HexUtil.toHexString(block));
    }

    @Test
    public void chipDataReadsAreTlvsAfterTheLength() {
        byte[] de55 = read(DataModel.DataType.TRANSACTION_DATA, tags.getTagSetTwelve());
        HashMap<Integer, byte[]> found = new HashMap<>();
        // The start offset 2 skips the two-byte length in front of the TLVs.
        TlvParser.collectTlvs("test", "", de55, 2, found, false);
        HashMap<Integer, byte[]> asked = new HashMap<>();
        byte[] set = tags.getTagSetTwelve();
        for (int i = 0; i < set.length; ) {
            // Under the BER-TLV rule, a first byte whose low five bits are all set continues into
            // a second byte: 0x9F gives the two-byte key 0x9F02, while a byte such as 0x5A stands
            // alone.
            boolean twoBytes = (set[i] & 0x1F) == 0x1F;
            asked.put(twoBytes ? ((set[i] & 0xFF) << 8) | (set[i + 1] & 0xFF) : set[i] & 0xFF, null);
            i += twoBytes ? 2 : 1;
        }
        // Every tag asked for comes back, and no others, so a tag the pinpad drops or adds fails
        // here.
        assertEquals(asked.keySet(), found.keySet());
        assertEquals("000000015000", HexUtil.toHexString(found.get(0x9F02)));
        assertEquals("80", HexUtil.toHexString(found.get(0x9F27)));

        // Card sequence number: the last two hex digits after byte 4.
        String seq = HexUtil.toHexStringSafe(read(DataModel.DataType.TRANSACTION_DATA, tags.getTagSetSeventeen()), 4, 2);
        assertEquals("01", seq.substring(seq.length() - 2));
    }

    @Test
    public void threeByteTagsKeepTheirValue() {
        // DF 81 01 is the int 0xDF8101, both as the map key and as the tag looked for.
        byte[] tlvs = PinpadSetup.hex("DF8101015A");
        HashMap<Integer, byte[]> found = new HashMap<>();
        TlvParser.collectTlvs("test", "", tlvs, 0, found, false);
        assertArrayEquals(new byte[]{0x5A}, found.get(0xDF8101));
        // The final true argument is passed to the lookup, which must find the same three-byte tag
        // as collectTlvs.
        assertArrayEquals(new byte[]{0x5A}, TlvParser.findTlvValue(tlvs, 0, 0xDF8101, true));
    }
}
