/*
 * Manages one RFCOMM serial link to a Bluetooth terminal and the byte-level request/response
 * exchange over it. connect or connectToDevice opens a socket using the standard Serial Port
 * Profile UUID and publishes its streams in AppConstants.inputStream and outputStream. It sets
 * AppConstants.connectionStatus to 0 on success. Every send and read method works on those shared
 * static streams, so they are usable only after a connection succeeds. transceive can wrap a
 * command in a frame (header, sequence byte, length, payload, XOR checksum) built by buildFrameA
 * or buildFrameB, then reads either a fixed byte count or one length-prefixed frame through
 * readFrame; most failures surface as a null result.
 */
package com.ralvario.finosdk.helpers.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;

import com.ralvario.finosdk.helpers.AppConstants;
import com.ralvario.finosdk.helpers.Constants;
import com.ralvario.finosdk.helpers.FrameBuffer;
import com.ralvario.finosdk.helpers.HexUtil;
import com.ralvario.finosdk.helpers.Logger;
import com.ralvario.finosdk.helpers.Utils;
import com.ralvario.finosdk.helpers.printer.PrinterManager;
import com.ralvario.finosdk.models.prefs.PrefsManager;
import com.ralvario.finosdk.models.prefs.PrefsManager.PrefKey;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.Vector;

/**
 * transceive and readSerialNumber call the static instance's delay, so getInstance must have run
 * before either is used.
 */
public class BluetoothConnection {

	public static BluetoothConnection instance;
	public BluetoothSocket socket = null;
	private BluetoothDevice device = null;
	private static BluetoothDevice connectedDevice = null;

	/**
	 * Scratch area shared by buildFrameA and buildFrameB; the checksum lands at index 3 plus the
	 * payload length, so payloads must stay at or below 252 bytes.
	 */
	byte[] buffer = new byte[256];
	/**
	 * Sequence byte of A frames, toggled between 0 and 64 after each frame and cleared by
	 * resetSendSeqA or sendReset.
	 */
	public byte sendSeqA = 0;
	byte headerA = 66;
	public byte sendSeqB = 0;
	byte headerB = 66;
	public static byte mode = 1;
	/**
	 * Holds the reply of sendReset or readSerialNumber; both send with readSize 0 and no ack
	 * flags, so transceive returns null and the reply is read from the stream separately.
	 */
	byte[] serialBuffer = null;
	public static int lastStatus = 0;
	
	public byte[] response = null;
	public static int retryCount = 0;
	public static int connectionState = 0;
	public static int errorCount = 0;
	private int maxRetries = 2;
	public static Vector<String> errorLog = new Vector<String>(1);
	public static boolean connected = false;
	private static final int sdkVersion = Build.VERSION.SDK_INT;

	static int[] crcTable = { 0, 8464, 16928, 25392, 33856, 42320, 50784, 59248,
			2177, 10641, 19105, 27569, 36033, 44497, 52961, 61425, 12562, 4098,
			29490, 21026, 46418, 37954, 63346, 54882, 14739, 6275, 31667,
			23203, 48595, 40131, 65523, 57059, 25124, 17204, 8196, 276, 58980,
			51060, 42052, 34132, 27301, 19381, 10373, 2453, 61157, 53237,
			44229, 36309, 21302, 29222, 4374, 12294, 55158, 63078, 38230,
			46150, 23479, 31399, 6551, 14471, 57335, 65255, 40407, 48327, 50248,
			58712, 34408, 42872, 16392, 24856, 552, 9016, 52425, 60889, 36585,
			45049, 18569, 27033, 2729, 11193, 62810, 54346, 46970, 38506, 28954,
			20490, 13114, 4650, 64987, 56523, 49147, 40683, 31131, 22667, 15291,
			6827, 42604, 34684, 58444, 50524, 8748, 828, 24588, 16668, 44781,
			36861, 60621, 52701, 10925, 3005, 26765, 18845, 38782, 46702, 54622,
			62542, 4926, 12846, 20766, 28686, 40959, 48879, 56799, 64719, 7103,
			15023, 22943, 30863, 34961, 43393, 51889, 60321, 3281, 11713, 20209,
			28641, 32784, 41216, 49712, 58144, 1104, 9536, 18032, 26464, 47491,
			39059, 64419, 55987, 15811, 7379, 32739, 24307, 45314, 36882, 62242,
			53810, 13634, 5202, 30562, 22130, 60085, 52133, 43157, 35205, 28405,
			20453, 11477, 3525, 57908, 49956, 40980, 33028, 26228, 18276, 9300,
			1348, 56231, 64183, 39303, 47255, 24551, 32503, 7623, 15575, 54054,
			62006, 37126, 45078, 22374, 30326, 5446, 13398, 19673, 28105, 3833,
			12265, 51353, 59785, 35513, 43945, 17496, 25928, 1656, 10088, 49176,
			57608, 33336, 41768, 32203, 23771, 16363, 7931, 63883, 55451, 48043,
			39611, 30026, 21594, 14186, 5754, 61706, 53274, 45866, 37434, 12029,
			4077, 27869, 19917, 43709, 35757, 59549, 51597, 9852, 1900, 25692,
			17740, 41532, 33580, 57372, 49420, 8175, 16127, 24015, 31967, 39855,
			47807, 55695, 63647, 5998, 13950, 21838, 29790, 37678, 45630, 53518,
			61470 };

	/**
	 * Returns 0 when connected or already connected, 1 on failure, or an AppConstants error code.
	 * The part after the first '-' must be at least 12 characters; with no '-' indexOf gives -1,
	 * so "00:11:22:33:44:55" is checked whole (17 characters).
	 */
	public int connect(Context context, String btAdd) {

		// 1 once the socket streams were obtained
		int opened = 0;

		// Adapter enabling on Android is asynchronous, so the 1 s pause gives it time before
		// isEnabled is checked below.
		setAdapterEnabled(true);
		delay(1000);
		try {
			String terNo = "";
			terNo = btAdd.substring(btAdd.indexOf('-') + 1).trim();
			if (terNo.length() == 0 || terNo.length() < 12
					|| terNo.equals("00000000000")) {
				return AppConstants.ERROR_INVALID_ADDRESS;
			}

		} catch (Exception e) {
			return AppConstants.ERROR_INVALID_ADDRESS;
		}

		// An existing socket with status 0 counts as connected, so no new socket is opened.
		if (socket != null && AppConstants.connectionStatus == 0) {
			return 0;
		}

		if (Utils.mBluetoothAdapter == null) {
			return 1;
		}

		if (!Utils.mBluetoothAdapter.isEnabled()) {
			return AppConstants.ERROR_BT_DISABLED;
		}

		if (Utils.mBluetoothAdapter.isEnabled()) {

			try {

				// The full btAdd string is used here, not the trimmed part; a malformed address
				// throws, the outer catch swallows it, opened stays 0 and the method returns 1.
				device = Utils.mBluetoothAdapter.getRemoteDevice(btAdd);
				connectedDevice = device;
				UUID uuid = UUID
						.fromString("00001101-0000-1000-8000-00805F9B34FB");
				try {
					socket = connectedDevice
							.createRfcommSocketToServiceRecord(uuid);
				} catch (Exception e) {
					opened = 0;
				}

				// One retry on a fresh socket after 2 s; a second failure marks the link down and
				// returns 1.
				try {
					socket.connect();
				} catch (Exception e) {
					getInstance().delay(2000);
					try {
						socket.close();
						socket = connectedDevice
								.createRfcommSocketToServiceRecord(uuid);
						socket.connect();
					} catch (Exception e1) {
						opened = 0;
						AppConstants.connectionStatus = 1;
						return 1;
					}
				}

				InputStream tmpIn = null;
				OutputStream tmpOut = null;

				try {
					tmpIn = socket.getInputStream();
					tmpOut = socket.getOutputStream();
					opened = 1;
				} catch (IOException e) {
					opened = 0;
				}

				// These globals are the only streams the send and read methods use.
				AppConstants.inputStream = tmpIn;
				AppConstants.outputStream = tmpOut;
			} catch (Exception e) {
			}

			if (opened != 0) {

				// the device is reset only on the first successful connection
				if(!PrefsManager.getInstance().getBoolean(PrefKey.BT_RESET_FLAG,false)) {
						// The reset is sent only when checkPrinterStatus returns 1, but the 10 s
						// wait and setting the flag happen either way.
						if(PrinterManager.getInstance().checkPrinterStatus() == 1)
							getInstance().sendReset();
						getInstance().delay(10000);
					PrefsManager.getInstance(context).putBoolean(PrefKey.BT_RESET_FLAG,true);
				}
				AppConstants.connectionStatus = 0;
				return 0;
			}
			AppConstants.connectionStatus = 1;
			return 1;
		}

		AppConstants.connectionStatus = 1;
		return 1;
	}
	
	/**
	 * Closes output, input, then socket, marks the link down and turns the adapter off; an
	 * exception from any close skips the remaining steps silently.
	 */
	public void disconnect() {
		try {
			if (AppConstants.outputStream != null) {
				AppConstants.outputStream.close();
				AppConstants.outputStream = null;
			}
			if (AppConstants.inputStream != null) {
				AppConstants.inputStream.close();
				AppConstants.inputStream = null;
			}
			if (socket != null) {
				socket.close();
				socket = null;
			}
			AppConstants.connectionStatus = 1;
			setAdapterEnabled(false);

		} catch (Exception e) {
		}
	}

	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static BluetoothConnection getInstance() {

		if (instance == null) {
			instance = new BluetoothConnection();
		} else {
			return instance;
		}

		return instance;
	}

	/**
	 * Sends the reset bytes unframed, discards whatever input is already buffered, then clears
	 * both sequence counters, mode and AppConstants.responseState so the next framed command
	 * starts at sequence 0.
	 */
	public void sendReset() {
		delay(200);
		serialBuffer = sendCommand("Reset", HexUtil.hexToBytes("8AC804"),
				(byte) 0, false, false);
		try {
			int attempts = AppConstants.inputStream.available();
			if (attempts > 0) {
				AppConstants.inputStream.skip(attempts);
			}
			resetSendSeqA();
			resetSendSeqB();
		} catch (Exception ex) {
		}
		resetMode();
		resetStatus();
	}

	/**
	 * If any close throws, including on a null socket, the catch still nulls all three references,
	 * so afterwards the status is 1 and nothing is referenced.
	 */
	public void forceClose() {
		try {
			AppConstants.connectionStatus = 1;
			socket.close();
			socket = null;
			AppConstants.inputStream.close();
			AppConstants.inputStream = null;
			AppConstants.outputStream.close();
			AppConstants.outputStream = null;
		} catch (Exception ex) {
			AppConstants.connectionStatus = 1;
			socket = null;
			AppConstants.inputStream = null;
			AppConstants.outputStream = null;
		}
	}
	
	/**
	 * An interrupt is caught and printed, which clears the thread's interrupted status, and the
	 * caller carries on.
	 */
	public void delay(int waitMs) {
		try {
			Thread.sleep(waitMs);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unframed transceive; any exception becomes a null return.
	 */
	public byte[] sendCommand(String command, byte[] data, byte readSize,
			boolean sendAck, boolean sendNAck) {

		byte[] cmd = null;
		try {
			cmd = transceive(command, data, readSize, sendAck, sendNAck, false,
					false);
		} catch (Exception e) {
		}
		return cmd;
	}

	/**
	 * Framing happens only when sendAck or sendNAck is set; Constants.lastStatus, not this class's
	 * lastStatus field, picks frame A when it is 1 and frame B otherwise. Without framing, command
	 * bytes are written as given.
	 */
	public byte[] transceive(String label, byte[] command, byte readSize,
			boolean sendAck, boolean sendNAck, boolean attemptRetry,
			boolean displayDuringRetry) {

		byte[] report = null;
		int count = 0;

		delay(200);
		if (sendAck || sendNAck) {

			if (Constants.lastStatus == 1) {
				command = buildFrameA(command);
			} else {
				command = buildFrameB(command);
			}
		}

		FrameBuffer fb = new FrameBuffer();

		try {

			AppConstants.outputStream.write(command);
			AppConstants.outputStream.flush();
			instance.delay(100);

			// readSize is a byte, so a fixed read covers 1 to 127 bytes and blocks until each
			// arrives; with readSize 0 a frame is read only when sendNAck is set, otherwise the
			// result is null.
			if (readSize > 0) {

				for (byte i = 0; i < readSize; i++) {
					// read returns -1 at end of stream, which this cast stores as 0xFF.
					byte data = (byte) AppConstants.inputStream.read();
					fb.append(data);
				}
				report = fb.getData();
			} else if (sendNAck) {
				report = readFrame();
			}

		} catch (Exception e) {
			// report is assigned only after all reads finish, so any I/O error returns null after
			// the connection is torn down.
			forceClose();
		}
		return report;
	}

	/**
	 * With seqA 0 and payload 01 02 the result is 42 00 02 01 02 43, the last byte being
	 * 0x42^0x00^0x02^0x01^0x02.
	 */
	public byte[] buildFrameA(byte[] lpcCmdReq) {

		int dataLen = 0;
		// Converting the length byte through hex yields its unsigned value: a 200-byte payload
		// gives byte -56, hex "C8", then 200.
		dataLen = Integer.valueOf(HexUtil.toHexString(new byte[]{(byte) lpcCmdReq.length}), 16);
		byte chk = (byte) lpcCmdReq.length;

		buffer[0] = this.headerA;
		buffer[1] = this.sendSeqA;
		buffer[2] = chk;

		for (int i = 0; i < dataLen; i++) {
			buffer[(3 + i)] = lpcCmdReq[i];
		}

		buffer = appendChecksum(buffer, 3 + dataLen);

		// Toggling after each build makes successive A frames carry 0x00, 0x40, 0x00 and so on.
		if (this.sendSeqA == 0)
			this.sendSeqA = 64;
		else {
			this.sendSeqA = 0;
		}

		// Three header bytes, the payload and one checksum byte.
		int sendLen = 4 + dataLen;
		byte[] outArray = new byte[sendLen];
		System.arraycopy(buffer, 0, outArray, 0, sendLen);
		return outArray;
	}

	// writes the XOR of the first lenFrame bytes right after them
	private static byte[] appendChecksum(byte[] frame, int lenFrame) {
		int lrc = 0;
		for (int i = 0; i < lenFrame; i++) {
			// Bytes are sign-extended into the int, but the cast when storing keeps only the low 8
			// bits, which match a plain byte XOR.
			lrc ^= frame[i];
		}
		frame[lenFrame] = (byte) lrc;
		return frame;
	}

	/**
	 * Same layout as buildFrameA, but with headerB and its own counter, so A and B sequences
	 * alternate independently.
	 */
	public byte[] buildFrameB(byte[] lpcCmdReq) {

		int dataLen = 0;
		dataLen = Integer.valueOf(HexUtil.toHexString(new byte[]{(byte) lpcCmdReq.length}), 16);
		byte chk = (byte) lpcCmdReq.length;

		buffer[0] = this.headerB;
		buffer[1] = this.sendSeqB;
		buffer[2] = chk;

		for (int i = 0; i < dataLen; i++) {
			buffer[(3 + i)] = lpcCmdReq[i];
		}

		buffer = appendChecksum(buffer, 3 + dataLen);

		if (this.sendSeqB == 0)
			this.sendSeqB = 64;
		else {
			this.sendSeqB = 0;
		}

		int sendLen = 4 + dataLen;
		byte[] outArray = new byte[sendLen];
		System.arraycopy(buffer, 0, outArray, 0, sendLen);
		return outArray;
	}

	/**
	 * Blocks until the whole frame arrives and returns it raw, header and checksum included. With
	 * a length byte of 2, i becomes 1+2+1=4 after the third read, giving three more reads: two
	 * payload bytes and the checksum, six in total.
	 */
	public byte[] readFrame() throws IOException {
		FrameBuffer fb = new FrameBuffer();
		int meLen = 0;
		int count = 0;
		boolean first = true;
		int remainder = 3;

		// the third byte holds the payload length; payload and checksum follow it
		for (int i = remainder; i > 0; i--) {
			byte data = (byte) AppConstants.inputStream.read();
			fb.append(data);
			if ((i == 1) && (first == true)) {
				i = i + (0xFF & data) + 1;
				first = false;
			}
		}

		return fb.getData();
	}

	/**
	 * Loops until a readAvailable call finds nothing buffered or fails.
	 */
	public void drain() {
		byte[] temp = null;
		do {
			temp = readAvailable();
		} while (temp != null);
	}

	/**
	 * Reads only what available() reports, so it never blocks on read. Because i is reset to 0 and
	 * available() is re-checked each pass, with 3 bytes buffered and nothing arriving it reads on
	 * checks of 3, 2 and 1 and then stops.
	 */
	public byte[] readAvailable() {
		int remainder = -1;
		int countByte = 0;
		byte[] report = null;
		FrameBuffer fb = new FrameBuffer();

		try {
			int attempts = AppConstants.inputStream.available();
			if (attempts == 0) {
				return null;
			}

			for (int i = remainder; i < countByte; i++) {
				countByte = AppConstants.inputStream.available();
				if (countByte == 0) {
					break;
				}
				i = 0;
				byte data = (byte) AppConstants.inputStream.read();
				fb.append(data);
			}
			report = fb.getData();
		} catch (Exception e) {
		}
		return report;
	}

	public void resetMode() {
		mode = 1;
	}

	public void resetSendSeqA() {
		sendSeqA = 0;
	}

	public void resetSendSeqB() {
		sendSeqB = 0;
	}

	private void resetStatus() {
		AppConstants.responseState = -1;
	}

	/**
	 * Returns an empty string on any exception; a reply shorter than 4 bytes makes the substring
	 * call throw.
	 */
	public String readSerialNumber() {
		delay(200);
		String serNo = "";
		serialBuffer = sendCommand("Serial Number",
				HexUtil.hexToBytes("8ACD9904"), (byte) 0, false, false);
		try {
			// Gives the reply 300 ms to arrive before reading starts.
			instance.delay(300);
			FrameBuffer fb = new FrameBuffer();
			int attempts = AppConstants.inputStream.available();
			int index = 0;
			byte[] serRes = null;

			// Keeps reading bursts until available() reports 0.
			while (attempts > 0) {
				for (int i = 0; i < attempts; i++) {
					byte data = (byte) AppConstants.inputStream.read();
					fb.append(data);
				}
				attempts = AppConstants.inputStream.available();
			}

			serRes = fb.getData();
			String serBuf = HexUtil.toHexString(serRes);
			// Drops the first 3 bytes (6 hex characters) and the last byte, matching the 3-byte
			// header and trailing checksum of the frame layout.
			serBuf = serBuf.substring(6, serBuf.length() - 2);
			serNo = HexUtil.hexToString(serBuf);

		} catch (Exception e) {
			Logger.log("Serial Number Exception-" + e.toString());
		}
		return serNo.trim();
	}

	/**
	 * Returns false with no adapter, true if it is already in the requested state, otherwise the
	 * result of enable() or disable().
	 */
	public boolean setAdapterEnabled(boolean enabled) {

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			return false;
		}
		boolean isEnabled = adapter.isEnabled();

		if (enabled && !isEnabled) {
			return adapter.enable();
		} else if (!enabled && isEnabled) {
			return adapter.disable();
		}

		return true; 
	}

	/**
	 * Like connect but with no address validation and no BT_RESET_FLAG check, returning true or
	 * false. retVal is already 1 once connect is attempted, so the status check and 10 s wait run
	 * after every success. Constants.lastStatus is set to -1, so the next framed transceive builds
	 * a B frame.
	 */
	public boolean connectToDevice(BluetoothDevice device) {

		this.device = device;
		int retVal = 0;
		connectedDevice = this.device;

		BluetoothSocket tmp = null;
		UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

		try {
			tmp = connectedDevice.createRfcommSocketToServiceRecord(uuid);
		} catch (Exception e) {
			return false;
		}
		socket = tmp;
		try {
			retVal = 1;
			socket.connect();
		} catch (Exception e) {
			// closeSocket nulls socket, so the null check below skips the second close.
			closeSocket();
			getInstance().delay(2000);
			try {
				if (socket != null) {
					socket.close();
				}
				socket = connectedDevice
						.createRfcommSocketToServiceRecord(uuid);
				socket.connect();
			} catch (Exception e1) {
				return false;
			}
		}

		InputStream tmpIn = null;
		OutputStream tmpOut = null;

		try {
			tmpIn = socket.getInputStream();
			tmpOut = socket.getOutputStream();
		} catch (IOException e) {
			return false;
		}
		
		AppConstants.inputStream = tmpIn;
		AppConstants.outputStream = tmpOut;		
		 
		AppConstants.connectionStatus = 0;
		if (retVal != 0) {
			Constants.lastStatus = -1;
			if(PrinterManager.getInstance().checkPrinterStatus() == 1)
				getInstance().sendReset();
			getInstance().delay(10000);
		}
		return true;
	}

	/**
	 * Each close is guarded on its own; an IOException from getInputStream or getOutputStream
	 * skips the remaining steps.
	 */
	private void closeSocket() {
		try {
			if (socket.getInputStream() != null) {
				try {
					socket.getInputStream().close();
				} catch (Exception e) {
				}
				AppConstants.inputStream = null;
			}
			if (socket.getOutputStream() != null) {
				try {
					socket.getOutputStream().close();
				} catch (Exception e) {
				}
				AppConstants.outputStream = null;
			}
			if (socket != null) {
				try {
					socket.close();
				} catch (Exception e) {
				}
				socket = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same teardown as disconnect but leaves the adapter enabled.
	 */
	public void closeQuietly() {
		try {
			if (AppConstants.outputStream != null) {
				AppConstants.outputStream.close();
				AppConstants.outputStream = null;
			}
			if (AppConstants.inputStream != null) {
				AppConstants.inputStream.close();
				AppConstants.inputStream = null;
			}
			if (socket != null) {
				socket.close();
				socket = null;
			}
			AppConstants.connectionStatus = 1;
		} catch (Exception e) {
		}
	}
}
