/*
 * Checks AES_BC string encryption with a fixed key. The output is base64 in the salted format,
 * wraps onto several lines, and still decrypts after Utils.replaceNewLine removes the breaks. The
 * same input encrypts differently on each call, and a different key does not give the plain text
 * back.
 */
package com.ralvario.finosdk.encryption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ralvario.finosdk.helpers.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AesBcTest {

    private static final String KEY = "3f1c2a4e-6b7d-4c8e-9f00-112233445566";

    /** The server exchange: OpenSSL-salted base64 with its line breaks stripped decrypts back. */
    @Test
    public void roundTripOfWrappedBase64WithLineBreaksRemoved() {
        // Twenty extra fields make the JSON long enough for the base64 output to wrap, which the
        // contains check below relies on.
        StringBuilder text = new StringBuilder("{\"ClientRefID\":\"REF1\",\"Amount\":\"100.00\"");
        for (int i = 0; i < 20; i++) {
            text.append(",\"k").append(i).append("\":\"value ").append(i).append('"');
        }
        String plain = text.append('}').toString();
        String wrapped = AES_BC.getInstance().encryptEncode(plain, KEY);
        assertTrue(wrapped.startsWith("U2FsdGVkX1"));
        assertTrue(wrapped.contains("\n"));
        String sent = Utils.replaceNewLine(wrapped);
        assertEquals(plain, AES_BC.getInstance().decryptDecode(sent, KEY));
        assertNotEquals(sent, Utils.replaceNewLine(AES_BC.getInstance().encryptEncode(plain, KEY)));
        assertNotEquals(plain, AES_BC.getInstance().decryptDecode(sent, KEY + "x"));
    }
}
