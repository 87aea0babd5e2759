package com.ralvario.finosdk.helpers;

import com.paxsz.easylink.api.EasyLinkSdkManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import javax.crypto.Cipher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * Master-key download to the PAX pinpad: the new TMK, sent under the current one, must land in
 * the slot the working keys are then written under.
 */
@RunWith(RobolectricTestRunner.class)
public class PinPadKeyLoaderTest {

    private static final String NEW_TMK = "89ABCDEF01234567" + "76543210FEDCBA98";
    private EasyLinkSdkManager pad;

    @Before
    public void setUp() {
        FinoApplication.init(RuntimeEnvironment.getApplication());
        pad = PinpadSetup.connect(FinoApplication.getEasyLinkSdkManager());
        pad.loadMasterKey(0x1E, PinpadSetup.TMK);
    }

    private static byte[] kcv(String keyHex) {
        byte[] zeros = PinpadSetup.des(Cipher.ENCRYPT_MODE, keyHex, new byte[8]);
        return new byte[]{zeros[0], zeros[1], zeros[2]};
    }

    @Test
    public void downloadedMasterKeyCarriesTheWorkingKeys() {
        String tmkUnderOld = HexUtil.toHexString(PinpadSetup.des(Cipher.ENCRYPT_MODE, PinpadSetup.TMK, PinpadSetup.hex(NEW_TMK)));
        assertEquals(0, PinPadKeyLoader.writeTmkToPinPad(tmkUnderOld));
        assertArrayEquals(kcv(NEW_TMK), pad.getKcv(0x1E));

        // The logon's TPK comes under the new TMK and is written under slot 0x1E.
        byte[] tpkUnderNew = PinpadSetup.des(Cipher.ENCRYPT_MODE, NEW_TMK, PinpadSetup.hex(PinpadSetup.TPK));
        assertEquals(0, pad.writeKey(PinpadSetup.key(0x20, 3, tpkUnderNew), new com.paxsz.easylink.model.KcvInfo(), 60));
        assertArrayEquals(kcv(PinpadSetup.TPK), pad.getKcv(0x20));
    }
}
