/*
 * Test helpers that take an EasyLinkSdkManager through the steps before a chip read. They connect
 * it, write working keys encrypted under TMK, download an AID file, set configuration and
 * transaction data, then insert a card and start the transaction. Each step asserts a zero return
 * code, so a failing step stops the test at that call. connect returns the same pad so later steps
 * can be chained on it, and des and hex serve the key step.
 */
package com.ralvario.finosdk.helpers;

import com.paxsz.easylink.api.EasyLinkSdkManager;
import com.paxsz.easylink.device.DeviceInfo;
import com.paxsz.easylink.model.DataModel;
import com.paxsz.easylink.model.KcvInfo;
import com.paxsz.easylink.model.KeyInfo;
import com.paxsz.easylink.model.TLVDataObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;

/**
 * Test fixture: brings the pinpad stand-in to a chip card read the way the EMV screen does
 * (working keys under the master key, key slots, amount, EMV parameters, card).
 */
public final class PinpadSetup {
    /**
     * Clear double-length keys as 32 hex digits; des makes a 24-byte key from them by appending
     * their first 8 bytes, so they must keep at least 16 digits.
     */
    public static final String TMK = "0123456789ABCDEFFEDCBA9876543210";
    /**
     * TPK and TDK each join two 16-digit halves into one 32-digit double-length key.
     */
    public static final String TPK = "1111111111111111" + "2222222222222222";
    public static final String TDK = "3333333333333333" + "4444444444444444";
    public static final String TRACK2 = "4761739001010119D22122011758928889";
    /**
     * The same AID is written to the AID file and passed to insertCard, so the card matches the
     * downloaded parameters.
     */
    public static final String AID = "A0000000031010";

    public static EasyLinkSdkManager connect(EasyLinkSdkManager pad) {
        // The link is marked up before connect is called, and connect must return 0 or the test
        // fails here.
        pad.setLinkUp(true);
        assertEquals(0, pad.connect(new DeviceInfo(DeviceInfo.CommType.BLUETOOTH, "PAX D180", "00:11:22:33:44:55")));
        return pad;
    }

    /** Working keys encrypted under the master key, written under slot 0x1E as at logon. */
    public static void writeWorkingKeys(EasyLinkSdkManager pad) {
        // Each clear key is 3DES-encrypted under TMK before writing, so the pad only receives the
        // encrypted form; TPK goes to slot 0x20 with type 3, TDK to 0x25 with type 5.
        assertEquals(0, pad.writeKey(key(0x20, 3, des(Cipher.ENCRYPT_MODE, TMK, hex(TPK))), new KcvInfo(), 60));
        assertEquals(0, pad.writeKey(key(0x25, 5, des(Cipher.ENCRYPT_MODE, TMK, hex(TDK))), new KcvInfo(), 60));
    }

    /**
     * The source index is fixed at 0x1E with source type 2; the destination length is taken from
     * the encrypted value (16 bytes for the keys here) and narrowed to a byte.
     */
    public static KeyInfo key(int slot, int type, byte[] value) {
        KeyInfo keyInfo = new KeyInfo();
        keyInfo.setSrcKeyIndex((byte) 0x1E);
        keyInfo.setSrcKeyType((byte) 2);
        keyInfo.setDstKeyIndex((byte) slot);
        keyInfo.setDstKeyLen((byte) value.length);
        keyInfo.setDstKeyType((byte) type);
        keyInfo.setDstKeyValue(value);
        return keyInfo;
    }

    /**
     * Writes a one-line AID file into dir, overwriting any earlier one; try-with-resources closes
     * the writer before downloadFile reads the path.
     */
    public static void loadEmvParams(EasyLinkSdkManager pad, File dir) throws IOException {
        File file = new File(dir, "test_aids.txt");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("AID=" + AID + "\n");
        }
        assertEquals(0, pad.downloadFile(file.getPath()));
    }

    /** Slots, amount 150.00 as a withdrawal, then a chip card with PIN 1234 is read. */
    public static void readChipCard(EasyLinkSdkManager pad) {
        EmvTagCodes tags = new EmvTagCodes();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Both configuration tag sets go in before the transaction data, set two first; the one
        // output stream collects whatever each setData call writes.
        assertEquals(0, pad.setData(DataModel.DataType.CONFIGURATION_DATA, tags.getTagSetTwo(), out));
        assertEquals(0, pad.setData(DataModel.DataType.CONFIGURATION_DATA, tags.getTagSetOne(), out));
        ArrayList<TLVDataObject> txn = new ArrayList<>();
        txn.add(new TLVDataObject(tags.getTagAmount(), hex("000000015000")));
        txn.add(new TLVDataObject(tags.getTagTransactionType(), new byte[]{0x01}));
        txn.add(new TLVDataObject(tags.getTagCurrencyCode(), new byte[]{0x03, 0x56}));
        assertEquals(0, pad.setData(DataModel.DataType.TRANSACTION_DATA, txn, out));
        // The card is inserted before startTransaction, so the transaction has a card, PIN and AID
        // to work with.
        pad.insertCard(EasyLinkSdkManager.CARD_CHIP, TRACK2, "01", "1234", AID);
        assertEquals(0, pad.startTransaction());
    }

    /**
     * 3DES-ECB without padding, so data must be a multiple of 8 bytes. A 32-digit key becomes
     * K1K2K1 by appending its first 16 digits: 48 digits, 24 bytes. Any cipher error becomes an
     * AssertionError, which fails the calling test.
     */
    public static byte[] des(int mode, String keyHex, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(hex(keyHex + keyHex.substring(0, 16)), "DESede"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Delegates to HexUtil; des uses it for both the key and the data.
     */
    public static byte[] hex(String s) {
        return HexUtil.hexToBytes(s);
    }
}
