package com.ralvario.finosdk.pbs;

import static org.junit.Assert.assertEquals;

import com.ralvario.finosdk.encryption.CryptoHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PbsCommonTest {

    /**
     * The request hashes: the first sequence part signs with uuid/session/key, the second with
     * the transaction fields (AEPS calls with the first field set, the others with the second).
     */
    @Test
    public void hashesFollowTheSequenceDigits() {
        PbsCommon pbs = PbsCommon.resetInstance();
        pbs.setSessionId("SID");
        pbs.setSessionKey("KEY");
        pbs.setSequence("31~24578");
        pbs.setTransactionDetails("name", "from", "payer", "full", "txn", "to", "amt", "mob");
        String uuid = pbs.getUuid();
        assertEquals(CryptoHelper.sha256Hex("KEY|" + uuid), pbs.computeHash(1, "DEFAULT"));
        assertEquals(CryptoHelper.sha256Hex("SID|txn|payer|amt|mob"), pbs.computeHash(2, "DEFAULT"));
        assertEquals(CryptoHelper.sha256Hex("SID|name|from|full|txn"), pbs.computeHash(2, "AEPS"));
    }
}
