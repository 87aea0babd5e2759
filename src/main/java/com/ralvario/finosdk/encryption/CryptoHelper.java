/*
 * Offers two static helpers: RSA encryption of a text payload under the public key in
 * API_CLIENT_PUBLIC_CERT, returned as Base64, and a SHA-256 digest of a string as lowercase hex.
 * The only state is that static field, which encryptWithRsa reads on each call.
 */
package com.ralvario.finosdk.encryption;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.ssl.Base64;

public class CryptoHelper {

	/** X.509 RSA public key, Base64 on one line; settable so a run can point it at its own server. */
	public static String API_CLIENT_PUBLIC_CERT = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCf2eP31PcIzNfoPOcboDVi/e++BAD8scLxVhWD9JOVCaX1mUZXbFdfyluQkWlrD60uahK4ZT0JgOlUEhn7SiMR8uClMrtXC3OH/oRr/Dlf2JJLxjwYxuMp1zpZpsrn/ftCSfDhFJtKUlRn7uVKSuz0Y3unnBK25h5eIp95qObNxQIDAQAB";

	public static String encryptWithRsa(Context context, String payLoad) {

		InputStream in;
		in = null;
		// Read at call time, so a new value assigned to the field applies from the next call.
		String base64key = API_CLIENT_PUBLIC_CERT;
		String enc = "";
		try {
			final X509EncodedKeySpec X509KEY = new X509EncodedKeySpec(Base64.decodeBase64(base64key.getBytes()));
			KeyFactory kf = KeyFactory.getInstance("RSA");
			PublicKey publicKey = kf.generatePublic(X509KEY);
			System.out.println(publicKey);
			// PKCS#1 v1.5 padding caps the payload at the modulus length in bytes minus 11; a
			// longer payload makes doFinal throw.
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			byte[] plainTextBytes = payLoad.getBytes("UTF8");
			byte[] ciperTextBytes = cipher.doFinal(plainTextBytes);
			enc = new String(Base64.encodeBase64(ciperTextBytes));
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, from a malformed key to an oversized payload, is rethrown unchecked
			// with its cause.
			throw new RuntimeException("Could not intialize encryption module", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return enc;

	}


	/**
	 * to perform SHA-256 hashing algorithm.
	 */
	public static String sha256Hex(String data) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// Uses the platform default charset for the string's bytes.
			digest.update(data.getBytes());

			return toHex(digest.digest());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Convert digest byte array to hex string.
	 */
	private static String toHex(byte[] data) {
		StringBuffer hash = new StringBuffer();
		for (byte b : data) {
			// Adding 0x100 forces three hex digits and substring(1) drops the leading 1, keeping
			// the zero pad: byte 0x0A gives 266, "10a", then "0a". A 32-byte digest becomes 64
			// characters.
			hash.append(Integer.toString((b & 0xFF) + 0x100, 16).substring(1));
		}

		return hash.toString();
	}
}
