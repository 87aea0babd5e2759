/*
 * Provides string encryption and decryption through a lazily created shared instance. The public
 * helpers call the org.apache.commons.ssl OpenSSL class with "AES256" and a password, either the
 * sessionID field in the boolean overloads, where a false flag returns the input unchanged, or a
 * key passed in. Each reads the resulting stream into a String with getStringFromInputStream. The
 * constructor also prepares two Bouncy Castle AES ciphers from fixed key bytes. Checked errors are
 * printed, and the method returns "" or its last result instead of throwing.
 */
package com.ralvario.finosdk.encryption;

import com.ralvario.finosdk.helpers.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import org.apache.commons.ssl.OpenSSL;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.json.JSONException;
import org.json.JSONObject;

public class AES_BC {
	private static AES_BC aesBC;

	public static AES_BC getInstance() {
		if (aesBC != null)
			return aesBC;
		aesBC = new AES_BC();
		return aesBC;
	}

	private String TAG = "AES_BC";

	String sessionID = "";
	PaddedBufferedBlockCipher encryptCipher, decryptCipher;
	byte[] buf = new byte[16];
	byte[] obuf = new byte[512];
	byte[] keyDecryption = null, keyEncryption = null;

	/**
	 * AESEngine accepts only 16, 24 or 32 byte keys, so key bytes of another length make
	 * InitCiphers, and with it this constructor and getInstance, throw.
	 */
	public AES_BC() {
		keyEncryption = "YOUR_ENCRYPTION_KEY_HERE".getBytes();
		System.out
				.println("keyEncryption length ::" + keyEncryption.length);
		keyDecryption = "YOUR_DECRYPTION_KEY_HERE".getBytes();
		System.out.println("kkeyDecryptioney length ::"
				+ keyDecryption.length);
		InitCiphers();
	}

	private void InitCiphers() {
		encryptCipher = new PaddedBufferedBlockCipher(new AESEngine());
		// true selects encryption and false decryption; each padded cipher keeps its own key.
		encryptCipher.init(true, new KeyParameter(keyEncryption));
		decryptCipher = new PaddedBufferedBlockCipher(new AESEngine());
		decryptCipher.init(false, new KeyParameter(keyDecryption));
	}

	/**
	 * Returns both ciphers to their initialised state with the same keys, dropping any partly
	 * buffered block.
	 */
	public void ResetCiphers() {
		if (encryptCipher != null) {
			encryptCipher.reset();
		}
		if (decryptCipher != null) {
			decryptCipher.reset();
		}
	}

	public String encryptEncode(String str, boolean isEncrypt) {
		String result = "";
		Logger.log(TAG + " Before Encryption :: isEncrypt :" + isEncrypt);
		if (!isEncrypt) {
			result = str;
		} else {
			try {
				InputStream rawData = new ByteArrayInputStream(
						str.getBytes());
				// The true argument asks for Base64 text, which is then wrapped as {"RequestData":
				// text}. If a later step throws, result keeps the unwrapped text or stays empty.
				InputStream enc = OpenSSL.encrypt("AES256",
						sessionID.toCharArray(), rawData, true);
				result = getStringFromInputStream(enc);
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("RequestData", result);
				result = jsonObject.toString();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (GeneralSecurityException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return result;
	}

	private static String getStringFromInputStream(InputStream is) {

		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();

		String responseByte64 = "";

		BufferedInputStream bis;
		bis = new BufferedInputStream(is);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();

		try {
			int result = bis.read();
			while (result != -1) {
				byte b = (byte) result;
				buf.write(b);
				result = bis.read();
			}
			// Bytes are gathered one read at a time and decoded as UTF-8 only at the end, so a
			// multi-byte character is never split.
			responseByte64 = buf.toString("UTF-8");

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return responseByte64;

	}

	public String decryptDecode(String str, boolean isDecrypt) {
		String result = "";

		if (!isDecrypt) {
			result = str;
		} else {

			try {
				InputStream rawData = new ByteArrayInputStream(
						str.getBytes());
				// Only the two checked exceptions are caught here, so a runtime exception from
				// decryption reaches the caller.
				InputStream enc = OpenSSL.decrypt("AES256",
						sessionID.toCharArray(), rawData);
				result = getStringFromInputStream(enc);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (GeneralSecurityException e) {
				e.printStackTrace();
			}

		}

		return result;
	}

	/**
	 * Like the boolean overload with encryption on, but the caller's key is the password and no
	 * RequestData wrapper is added.
	 */
	public String encryptEncode(String input, String key) {
		String result = "";
		try {
			InputStream rawData = new ByteArrayInputStream(
					input.getBytes());
			InputStream enc = OpenSSL.encrypt("AES256", key.toCharArray(),
					rawData, true);
			result = getStringFromInputStream(enc);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Needs the same key that encryptEncode(String, String) was given.
	 */
	public String decryptDecode(String str, String key) {
		String result = "";
		try {
			InputStream rawData = new ByteArrayInputStream(
					str.getBytes());
			InputStream enc = OpenSSL.decrypt("AES256", key.toCharArray(),
					rawData);
			result = getStringFromInputStream(enc);

			Logger.log("After Decryption");
		} catch (IOException e) {
			e.printStackTrace();
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		}
		return result;
	}

}
