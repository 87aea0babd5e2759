package com.rentevan.pos.library.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** <p>
 * Title: Digest报文摘要操作Util:MD5/SHA-1/SHA-256/SHA-512
 * </p>
 *
 */
public final class DigestUtils {

	/**
	 * <p>Description:Digest摘要：MD5/SHA-1/SHA-256/SHA-512</p>
	 * @param data
	 *            :byte[]
	 * @param type
	 *            :MD5/SHA-1/SHA-256/SHA-512
	 * @return digest:byte[]
	 */
	public static byte[] digest(byte[] data, String type) {
		try {
			/** 哈希算法类型:MD5/SHA-1/SHA-256/SHA-512 */
			String algorithmType = "";
			/** 默认:SHA-256 */
			if (type.equals("")) {
				algorithmType = "SHA-256";
			} else {
				algorithmType = type;
			}
			/** 获取哈希摘要Util */
			MessageDigest md = MessageDigest.getInstance(algorithmType);
			md.update(data);
			return md.digest();
		} catch (NoSuchAlgorithmException e) {
			// An unknown algorithm name returns null instead of throwing.
			return null;

		}
	}

}
