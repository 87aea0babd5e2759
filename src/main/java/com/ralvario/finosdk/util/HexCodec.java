package com.ralvario.finosdk.util;

public class HexCodec {

	public HexCodec() {

	}

	/**
	 * Converts a hexadecimal string into a binary array
	 */
	public static byte[] hexToBytes(String buf) {
		return hexToBytesPadded(buf, buf.length());
	}

	/**
	 * Convert a hexadecimal string into a padded binary array
	 */
	public static byte[] hexToBytesPadded(String buf, int totalBytes) {
		byte[] bin;

		// pad to even # of nibbles at minimum
		totalBytes += (totalBytes % 2);

		while (buf.length() < totalBytes)
			buf = "0" + buf;

		char[] chars = buf.toCharArray();
		bin = new byte[buf.length() / 2];

		for (int i = 0, j = 0; i < chars.length; i += 2) {
			int byteval = 0;

			// First Nibble..
			if (chars[i] >= '0' && chars[i] <= '9') {
				byteval = (chars[i] - '0');
			} else {

				// if lowercase a to f, convert to uppercase
				if (chars[i] >= 'a' && chars[i] <= 'f')
					chars[i] -= 'a' - 'A';

				byteval = ((chars[i] - '0') - 7);
			}
			byteval = byteval << 4;

			// Second Nibble..
			if (chars[i + 1] >= '0' && chars[i + 1] <= '9') {
				byteval += (chars[i + 1] - '0');
			} else {

				// if lowercase a to f, convert to uppercase
				if (chars[i + 1] >= 'a' && chars[i + 1] <= 'f')
					chars[i + 1] -= 'a' - 'A';

				byteval += ((chars[i + 1] - '0') - 7);
			}
			bin[j++] = (byte) byteval;
		}
		return bin;
	}

	/**
	 * Converts a binary array into a hexadecimal string
	 */
	public static String bytesToHex(byte[] bin, int inputOffset, int inputLen) {
		StringBuffer strBuffer = new StringBuffer();
		for (int i = 0; i < inputLen; i++) {
			strBuffer.append(Integer.toHexString((bin[i + inputOffset] & 0xf0) >> 4));
			strBuffer.append(Integer.toHexString(bin[i + inputOffset] & 0x0f));
		}
		return strBuffer.toString().toUpperCase();
	}
}
