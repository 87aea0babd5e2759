/*
 * Frames a command payload into a packet made of the ASCII prefix "AF", a six-byte header, the
 * payload, ETX 0x03 and an XOR check char. The header starts with the packet length, taken as 4
 * plus the payload size, followed by '/' and the format, length and reserve chars passed in.
 * CharUtils supplies the byte conversions and the LRC.
 */
package com.rentevan.pos.library.util;

/**
 * <p>
 * Title: Package业务
 * </p>
 *
 */
public final class PackageOrderBuilder {

	/**
	 * <p>
	 * Description:构造指令数据包
	 * </p>
	 */
	public static byte[] buildOrderPacket(char cOrderMainType,
			char cOrderSubType, char cAttributeType, char cFormatType,
			char cLengthType, char cReserveType, byte[] order, char cPacketLrc) {
		/** 包长度 */
		int buffLen = 4;
		if (order != null) {
			buffLen += order.length;
		}
		/** 包长度-16进制 */
		String hexDataLth = buffLen + "";
		// The length is written as four decimal digits and then read as hex, so its digits are
		// packed two per byte: a 16-byte payload gives 20, then "0020", then bytes 0x00 0x20.
		int iHexLen = hexDataLth.length();
		if (iHexLen < 4) {
			for (int i = iHexLen; i < 4; i++) {
				hexDataLth = "0" + hexDataLth;
			}
		}
		/** 4位包长度 */
		char[] chDataLths = CharUtils.bytesToChars(CharUtils
				.hexToBytes(hexDataLth));
		/** 指令标识 */
		char chLth1 = chDataLths[0];
		char chLth2 = chDataLths[1];
		/** 指令报头(含包长度) */
		String strHead = chLth1 + "" + chLth2 + "/" + cFormatType
				+ cLengthType + cReserveType;
		byte[] bHead = CharUtils.stringToBytes(strHead);
		/** 包头(含指令) */
		int iHeadLth = bHead.length;
		/** 包数据-指令 */
		int iDataLth = 0;
		if (order != null) {
			iDataLth = order.length;
		}
		/** 包数据(含指令) */
		byte[] bbytes = new byte[iHeadLth + iDataLth];
		// The LRC is taken over header and payload only, so the "AF" prefix and the trailing ETX
		// are left out of it.
		System.arraycopy(bHead, 0, bbytes, 0, iHeadLth);
		if (order != null) {
			System.arraycopy(order, 0, bbytes, iHeadLth, iDataLth);
		}
		/** 包LRC计算 */
		char cLrc = CharUtils.computeLrc(bbytes);
		CharUtils
				.logDebug(
						"AFPackageOrder",
						"cLrc::" + cLrc + ">>>(int) cLrc::"
								+ (int) cLrc);
		/** 包头标识 */
		String strOrderExpand = 'A' + "" + 'F';
		byte[] bOrderExpand = CharUtils.stringToBytes(strOrderExpand);
		int iOrderExpand = bOrderExpand.length;
		/** ETX=0x03 */
		String str04 = "" + (char) 0x03 + cLrc;
		byte[] bOrder04 = CharUtils.stringToBytes(str04);
		int iOrder04 = bOrder04.length;
		/** 总Package数据包 */
		byte[] byts = new byte[iOrderExpand + iHeadLth + iDataLth + iOrder04];
		// The layout is AF, header, payload, 0x03, LRC, so the packet is 10 bytes longer than the
		// payload, and a null order gives a 10-byte packet.
		System.arraycopy(bOrderExpand, 0, byts, 0, iOrderExpand);
		System.arraycopy(bHead, 0, byts, iOrderExpand, iHeadLth);
		if (order != null) {
			System.arraycopy(order, 0, byts, iOrderExpand + iHeadLth, iDataLth);
		}
		System.arraycopy(bOrder04, 0, byts, iOrderExpand + iHeadLth + iDataLth,
				iOrder04);
		return byts;
	}


}
