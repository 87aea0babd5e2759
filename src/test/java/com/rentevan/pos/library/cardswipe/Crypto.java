/*
 * 3DES-ECB and hex conversion for the tests: keys are encrypted under a reader's master key, and
 * what the reader libraries return is decrypted.
 */
package com.rentevan.pos.library.cardswipe;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Double-length 3DES-ECB and hex, for checking what the reader libraries carry. */
public final class Crypto {
    private Crypto() {
    }

    /**
     * The 32-digit key is extended to K1K2K1 (48 digits). Data must be a multiple of 16 hex digits
     * because of NoPadding. Any failure becomes an AssertionError.
     */
    public static String des(boolean encrypt, String keyHex, String dataHex) {
        try {
            byte[] k = unhex(keyHex + keyHex.substring(0, 16));
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
            return hex(cipher.doFinal(unhex(dataHex)));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            // Masking gives 0 to 255, so byte -85 prints as AB: upper case, always two digits.
            sb.append(String.format("%02X", x & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Two hex digits per byte; an odd trailing digit is dropped, so "0A1" gives {0x0A}, and a
     * non-hex digit throws NumberFormatException.
     */
    public static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
