package com.rentevan.pos.library.blue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;

import com.rentevan.pos.library.bluetooth.DeviceConnector;
import com.rentevan.pos.library.bluetooth4.BleDevice;
import com.rentevan.pos.library.cardswipe.BluetoothCallback;
import com.rentevan.pos.library.cardswipe.ScannedDevice;
import com.rentevan.pos.library.util.CharUtils;
import com.rentevan.pos.library.util.PackageOrderBuilder;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BlueManager
{
	private static BlueManager instance;
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd");
	private static SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
	
	List<String> pendingCommands = null;
	List<String> pendingResponses = null;
	
	//蓝牙设备列表
	List<ScannedDevice> devices = new ArrayList<>();
	private BluetoothAdapter bluetoothAdapter;
	DeviceConnector transport;
	BleDevice bleManager;
	boolean isBle = false;
	static WeakReference<Context> contextRef;
	BluetoothCallback callback;
	private boolean isDiscovering = false;
	ScannedDevice currentDevice;
	private char sequence = 0;
	private byte[] lastFrame = null;
	
	String address;
	long timeout;
	
	private int bufferSize = 256;
	
	private int mode = 1;
	private int status = 0;
	private int errorCount = 0;
	private int successCount = 0;
	private int retryCount = 0;
	
	private Map<String, String> tagValues = new HashMap<>();
	
	private boolean isRegistered;
	private BroadcastReceiver receiver = new DiscoveryReceiver(this);
	private Handler handler = new BluetoothHandler(this);
	
	
	private BlueManager()
	{
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}
	
	@Override
	protected final void finalize() throws Throwable
	{
		super.finalize();
	}
	
	public static BlueManager getInstance(Context context, BluetoothCallback callback)
	{
		contextRef = new WeakReference<Context>(context);
		if(null == instance )
		{
		    CharUtils.logDebugTrace("BlueManager", "blueManager is null and new instance");
			instance = new BlueManager();
			instance.isBle = false;
			CharUtils.logDebugTrace("BlueManager", "isBLE::" + instance.isBle);
			instance.transport = new DeviceConnector();
			
			if(instance.isRegistered)
			{
				instance.unregisterBluetoothReceiver();
			}
			instance.regisitBluetoothReceiver();
		}
		instance.callback = callback;
		return instance;
	}
	
	/**
	 * 停止搜索
	 */
	public void stopDiscovery()
	{
		CharUtils.logDebugTrace("BlueManager", "stopDiscovery...");
		if(isDiscovering)
		{
			isDiscovering = false;
			CharUtils.logDebugTrace("BlueManager", "\n\n *******************************  stopDiscovery...【1】");
			bluetoothAdapter.cancelDiscovery();
		}
	}
	
	
	
	/**
	 * 停止搜索并且连接设备
	 * 
	 * @param type
	 * @param addr
	 * @param timeoutInSec
	 */
	public void connect(int type, String addr, long timeoutInSec)
	{
		this.address = addr;
		this.timeout = timeoutInSec;
		switch(type)
		{
			case 0:
				BluetoothDevice dev = bluetoothAdapter.getRemoteDevice(addr);
				// 配对
				try
				{
					Boolean returnValue = false;
			        if (dev.getBondState() == BluetoothDevice.BOND_NONE) 
			        { 
			            // 利用反射方法调用BluetoothDevice.createBond(BluetoothDevice remoteDevice); 
			            Method createBondMethod = BluetoothDevice.class.getMethod("createBond"); 
			            CharUtils.logInfo("BlueManager", "开始配对");
			            createBondMethod.invoke(dev);
			        } 
			        else if (dev.getBondState() == BluetoothDevice.BOND_BONDED)
			        { 
			        	// 不进行配对
						startConnect(addr, timeoutInSec);
			        	CharUtils.logInfo("BlueManager", "设备已配对");
			        }
		        } catch (Exception e)
		        {
		            e.printStackTrace();
		        }
				break;
			case 1:
				// 不进行配对
				startConnect(addr, timeoutInSec);
				break;
			default:
				break;
		}
	}
	
	/**
	 * 连接设备
	 * 
	 * @param addr
	 * @param timeoutInSec
	 */
	public void startConnect(String addr, long timeoutInSec)
	{
		stopDiscovery();
		CharUtils.logDebugTrace("BlueManager", "startConnect>>>addStr::" + addr);
		new Thread(new ConnectTask(this, addr, timeoutInSec)).start();
	}
	
	/**
	 * 发送账户信息至蓝牙设备
	 * 
	 * @param issueID     发卡机构的ID
	 * @param userID      用户ID
	 * @param srcToken    商家数字签名Token
	 */
	public boolean sendTransaction(int keyID, byte[] issueID, byte[] userID, byte[] srcToken, int transType)
	{
		this.nextSequence();
		String strIssueID = buildTlvField("01", CharUtils.bytesToHex(issueID));
		String strUserID = buildTlvField("02", CharUtils.bytesToHex(userID));
		String strToken = buildTlvField("03", CharUtils.bytesToHex(srcToken));
		String strTransType = buildTlvField("04", String.format("%02d", transType));
		String strKey = buildTlvField("05", CharUtils.bytesToHex(CharUtils.stringToBytes((char) keyID + "")));
		String data = strIssueID + strUserID + strToken + strTransType + strKey;
		byte[] bytes = CharUtils.hexToBytes(data);
		lastFrame = PackageOrderBuilder.buildOrderPacket(
				'A',
				'F',
				'/',
				'\u001e',
				'\u0004',
				sequence, bytes, '\u0003');
		byte[] receiveRes = this.sendAndReceive(lastFrame, 0);
		CharUtils.logDebugTrace("BlueManager", "receiveRes::" + CharUtils.bytesToHex(receiveRes));
		return checkResponse(receiveRes, '\u001e', '\u0004');
	}
	
	/**
	 * 发送订单信息至蓝牙设备
	 * 
	 * @param keyID
	 * @param issueID
	 * @param money
	 */
	public boolean sendOrder(int keyID, byte[] issueID, int money)
	{
		this.nextSequence();
		String strIssueID = buildTlvField("01", CharUtils.bytesToHex(issueID));
		String strMoney = buildTlvField("02", String.format("%02d", money));
		String strKey = buildTlvField("03", CharUtils.bytesToHex(CharUtils.stringToBytes((char) keyID + "")));
		String data = strIssueID + strMoney + strKey;
		byte[] bytes = CharUtils.hexToBytes(data);
		lastFrame = PackageOrderBuilder.buildOrderPacket(
				'A',
				'F',
				'/',
				'\u001e',
				'\u0003',
				sequence, bytes, '\u0003');
		byte[] receiveRes = this.sendAndReceive(lastFrame, 0);
		CharUtils.logDebugTrace("BlueManager", "sendMsg::" + CharUtils.bytesToHex(lastFrame));
		CharUtils.logDebugTrace("BlueManager", "receiveRes::" + CharUtils.bytesToHex(receiveRes));
		return checkResponse(receiveRes, '\u001e', '\u0003');
	}
	
	/**
	 * 获取加密后的磁道信息以及KSN信息
	 * <br>pinBlock即pin + cardNo
	 * 
	 * @param pinBlock 需要加密的数据
	 * @param keyID 需要加密的密钥ID
	 * @return
	 * 			SUCCESS:
	 * 				encTrack2：加密后的2磁道数据 <br>
	 * 				encTrack3：加密后的3磁道数据<br>
	 * 				ResponseCode；0000 － 请求执行成功
	 * 				0001 －　请求执行错误
	 * 				0002 －　请求超时
	 */
	public Map<String, String> getEncTrack(byte[] pinBlock, int keyID)
	{
		CharUtils.logDebugTrace("BlueManager", "getEncTrack...");
		Map<String, String> backResult = new HashMap<String, String>();
		
		String pinBlockTemp = CharUtils.bytesToHex(pinBlock);
		this.nextSequence();
		String tlv01 = buildTlvField("01", pinBlockTemp);
		String tlv02 = buildTlvField("02", CharUtils.bytesToHex(CharUtils.stringToBytes((char) keyID + "")));
		String data = tlv01 + tlv02;
		byte[] bytes = CharUtils.hexToBytes(data);
		lastFrame = PackageOrderBuilder.buildOrderPacket(
				'A',
				'F',
				'/',
				'\u001e',
				'\u0002',
				sequence, bytes, '\u0003');
		
		byte[] receiveRes = this.sendAndReceive(lastFrame, 0);
		CharUtils.logDebugTrace("BlueManager", "receiveRes::" + CharUtils.bytesToHex(receiveRes));
		if(null == receiveRes || 0 == receiveRes.length)
		{
			backResult.put("0000", "0001");
			return backResult;
		}
		if(2 == receiveRes.length && '0' == CharUtils.byteToChar(receiveRes[0]) && '7' == CharUtils.byteToChar(receiveRes[1]))
		{
			backResult.put("0000", "0002");
			return backResult;
		}
		if(receiveRes.length > 5)
		{
			char code1 = CharUtils.byteToChar(receiveRes[4]);
			char code2 = CharUtils.byteToChar(receiveRes[5]);
			if('0' == code1 && '0' == code2)
			{
				backResult.put("0000", "0000");
				byte[] tempResponse = new byte[receiveRes.length - 6];
				System.arraycopy(receiveRes, 6, tempResponse, 0, tempResponse.length);
				List<TlvElement> result = CharUtils.parseTlv(tempResponse);
				Map<String, String> resultMap = CharUtils.tlvToMap(result, 2);
				if(resultMap == null)
				{
					backResult.put("0000", "0001");
					return backResult;
				}
				backResult.putAll(resultMap);
				return backResult;
			}
			else if('0' == code1 && '7' == code2)
			{
				backResult.put("0000", "0002");
				return backResult;
			}
		}
		backResult.put("0000", "0001");
		return backResult;
	}
	
	/**
	 * 获取蓝牙设备的相关信息
	 * 
	 * @return
	 * 			success:
	 * 				01 : 蓝牙设备名称
	 * 				02 : 蓝牙设备地址
	 * 				03 : 蓝牙设备的版本号
	 * 				04 : 蓝牙设备电量百分比
	 * 				05 : 当前是否正在充电
	 * 				06 : 蓝牙设备的厂商信息
	 * 			fail : ResponseCode
	 */
	public Map<String, String> getDeviceInfo()
	{
		CharUtils.logDebugTrace("BlueManager", "getDeviceInfo...");
		Map<String, String> backResult = new HashMap<String, String>();
		this.nextSequence();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String time = sdf.format(new Date());
		String tlv01 = buildTlvField("01", time);
		byte[] bytes = CharUtils.hexToBytes(tlv01);
		lastFrame = PackageOrderBuilder.buildOrderPacket(
				'A',
				'F',
				'/',
				'\u00f1',
				'\u0001',
				sequence, bytes, '\u0003');
		CharUtils.logDebugTrace("BlueManager", "sendMsg::" + CharUtils.bytesToHex(lastFrame));
		
		byte[] receiveRes = this.sendAndReceive(lastFrame, 0);
		CharUtils.logDebugTrace("BlueManager", "receiveRes::" + CharUtils.bytesToHex(receiveRes));
		if(null == receiveRes || 0 == receiveRes.length)
		{
			backResult.put("0000", "0001");
			return backResult;
		}
		if(2 == receiveRes.length && '0' == CharUtils.byteToChar(receiveRes[0]) && '7' == CharUtils.byteToChar(receiveRes[1]))
		{
			backResult.put("0000", "0002");
			return backResult;
		}
		if(receiveRes.length > 5)
		{
			char code1 = CharUtils.byteToChar(receiveRes[4]);
			char code2 = CharUtils.byteToChar(receiveRes[5]);
			if('0' == code1 && '0' == code2)
			{
				backResult.put("0000", "0000");
				//返回成功的信息
				byte[] tempResponse = new byte[receiveRes.length - 6];
				System.arraycopy(receiveRes, 6, tempResponse, 0, tempResponse.length);
				List<TlvElement> result = CharUtils.parseTlv(tempResponse);
				Map<String, String> responseMap = CharUtils.tlvToMap(result, 2);
				if(null == responseMap || !responseMap.containsKey("01") || !responseMap.containsKey("06"))
				{
					return null;
				}
				String deviceName = responseMap.get("01");
				deviceName = deviceName.replace("FF", "");
				responseMap.put("01", new String(CharUtils.bytesToChars(CharUtils.hexToBytes(deviceName))));
				String deviceValue = responseMap.get("06");
				deviceValue = deviceValue.replace("FF", "");
				responseMap.put("06", new String(CharUtils.bytesToChars(CharUtils.hexToBytes(deviceValue))));
				backResult.putAll(responseMap);
				return backResult;
			}
			else if('0' == code1 && '7' == code2)//超时
			{
				backResult.put("0000", "0002");
				return backResult;
			}
		}
		backResult.put("0000", "0001");
		return backResult;
	}
	
	/**
	 * 获取蓝牙设备电池信息
	 * 
	 * @return
	 * 			success:
	 * 				04 : 蓝牙设备电量百分比
	 * 				05 : 当前是否正在充电(此字段存在蓝牙设备电量补全的情况，切记不能直接转换)，0---无充电状态，1----充电状态
	 * 			fail : ResponseCode
	 */
	public Map<String, String> getBatteryInfo()
	{
		CharUtils.logDebugTrace("BlueManager", "getBatteryInfo...");
		Map<String, String> backResult = new HashMap<String, String>();
		this.nextSequence();
		lastFrame = PackageOrderBuilder.buildOrderPacket(
				'A',
				'F',
				'/',
				'\u00f1',
				'\u0001',
				sequence, null, '\u0003');
		CharUtils.logDebugTrace("BlueManager", "sendMsg::" + CharUtils.bytesToHex(lastFrame));
		
		byte[] receiveRes = this.sendAndReceive(lastFrame, 0);
		CharUtils.logDebugTrace("BlueManager", "receiveRes::" + CharUtils.bytesToHex(receiveRes));
		if(null == receiveRes || 0 == receiveRes.length)
		{
			backResult.put("0000", "0001");
			return backResult;
		}
		if(2 == receiveRes.length && '0' == CharUtils.byteToChar(receiveRes[0]) && '7' == CharUtils.byteToChar(receiveRes[1]))
		{
			backResult.put("0000", "0002");
			return backResult;
		}
		if(receiveRes.length > 5)
		{
			char code1 = CharUtils.byteToChar(receiveRes[4]);
			char code2 = CharUtils.byteToChar(receiveRes[5]);
			if('0' == code1 && '0' == code2)
			{
				backResult.put("0000", "0000");
				//返回成功的信息
				byte[] tempResponse = new byte[receiveRes.length - 6];
				System.arraycopy(receiveRes, 6, tempResponse, 0, tempResponse.length);
				List<TlvElement> result = CharUtils.parseTlv(tempResponse);
				Map<String, String> responseMap = CharUtils.tlvToMap(result, 2);
				if(null == responseMap || !responseMap.containsKey("04") || !responseMap.containsKey("05"))
				{
					return null;
				}
				backResult.put("04", String.valueOf(responseMap.get("04")));
				backResult.put("05", String.valueOf(responseMap.get("05")));
				return backResult;
			}
			else if('0' == code1 && '7' == code2)//超时
			{
				backResult.put("0000", "0002");
				return backResult;
			}
		}
		backResult.put("0000", "0001");
		return backResult;
	}
	
	/**
	 * 设置EMV参数
	 * 
	 * @param emvData
	 * @return
	 * 			success:
	 * 				01 : 00:未进行EMV配置参数更新或者更新失败
	 * 					 01:已经进行了EMV配置参数更新
	 * 			fail : ResponseCode
	 */
	public Map<String, String> setEMVTlvData(String emvData)
	{
		CharUtils.logDebugTrace("BlueManager", "setEMVTlvData...");
		Map<String, String> backResult = new HashMap<String, String>();
		this.nextSequence();
		String tlv02 = buildTlvField("01", emvData);
		byte[] bytes = CharUtils.hexToBytes(tlv02);
		lastFrame = PackageOrderBuilder.buildOrderPacket(
				'A',
				'F',
				'/',
				'\u001c',
				'\u0002', //设置EMV参数
				sequence, bytes, '\u0003');
		CharUtils.logDebugTrace("BlueManager", "sendMsg::" + CharUtils.bytesToHex(lastFrame));
		
		byte[] receiveRes = this.sendAndReceive(lastFrame, 0);
		CharUtils.logDebugTrace("BlueManager", "receiveRes::" + CharUtils.bytesToHex(receiveRes));
		if(null == receiveRes || 0 == receiveRes.length)
		{
			backResult.put("0000", "0001");
			return backResult;
		}
		if(2 == receiveRes.length && '0' == CharUtils.byteToChar(receiveRes[0]) && '7' == CharUtils.byteToChar(receiveRes[1]))
		{
			backResult.put("0000", "0002");
			return backResult;
		}
		if(receiveRes.length > 5)
		{
			char code1 = CharUtils.byteToChar(receiveRes[4]);
			char code2 = CharUtils.byteToChar(receiveRes[5]);
			if('0' == code1 && '0' == code2)
			{
				backResult.put("0000", "0000");
				//返回成功的信息
				byte[] tempResponse = new byte[receiveRes.length - 6];
				System.arraycopy(receiveRes, 6, tempResponse, 0, tempResponse.length);
				List<TlvElement> result = CharUtils.parseTlv(tempResponse);
				Map<String, String> responseMap = CharUtils.tlvToMap(result, 2);
				if(null == responseMap || !responseMap.containsKey("01"))
				{
					return null;
				}
				backResult.putAll(responseMap);
				return backResult;
			}
			else if('0' == code1 && '7' == code2)//超时
			{
				backResult.put("0000", "0002");
				return backResult;
			}
			else if('0' == code1 && '9' == code2)//参数错误
			{
				backResult.put("0000", "0005");
				return backResult;
			}
		}
		backResult.put("0000", "0001");
		return backResult;
	}
	
	/**
	 * 获取EMV参数
	 * 
	 * @param tagsString
	 * @return
	 * 			fail : ResponseCode
	 */
	public Map<String, String> getEMVTlvDataList(String tagsString)
	{
		CharUtils.logDebugTrace("BlueManager", "getEMVTlvDataList...");
		Map<String, String> backResult = new HashMap<String, String>();
		this.nextSequence();
		String tlv02 = buildTlvField("01", tagsString);
		byte[] bytes = CharUtils.hexToBytes(tlv02);
		lastFrame = PackageOrderBuilder.buildOrderPacket(
				'A',
				'F',
				'/',
				'\u001c',
				'\u0001', //获取EMV参数
				sequence, bytes, '\u0003');
		CharUtils.logDebugTrace("BlueManager", "sendMsg::" + CharUtils.bytesToHex(lastFrame));
		
		byte[] receiveRes = this.sendAndReceive(lastFrame, 0);
		CharUtils.logDebugTrace("BlueManager", "receiveRes::" + CharUtils.bytesToHex(receiveRes));
		if(null == receiveRes || 0 == receiveRes.length)
		{
			backResult.put("0000", "0001");
			return backResult;
		}
		if(2 == receiveRes.length && '0' == CharUtils.byteToChar(receiveRes[0]) && '7' == CharUtils.byteToChar(receiveRes[1]))
		{
			backResult.put("0000", "0002");
			return backResult;
		}
		if(receiveRes.length > 5)
		{
			char code1 = CharUtils.byteToChar(receiveRes[4]);
			char code2 = CharUtils.byteToChar(receiveRes[5]);
			if('0' == code1 && '0' == code2)
			{
				backResult.put("0000", "0000");
				//返回成功的信息
				byte[] tempResponse = new byte[receiveRes.length - 6];
				System.arraycopy(receiveRes, 6, tempResponse, 0, tempResponse.length);
				List<TlvElement> result = CharUtils.parseTlv(tempResponse);
				Map<String, String> responseMap = CharUtils.tlvToMap(result, 2);
				if(null == responseMap || !responseMap.containsKey("01"))
				{
					return null;
				}
				backResult.putAll(responseMap);
				return backResult;
			}
			else if('0' == code1 && '7' == code2)//超时
			{
				backResult.put("0000", "0002");
				return backResult;
			}
			else if('0' == code1 && '9' == code2)//参数错误
			{
				backResult.put("0000", "0005");
				return backResult;
			}
		}
		backResult.put("0000", "0001");
		return backResult;
	}
	
	
	/**
	 * 获取设备的日志信息
	 * 
	 * @return
	 * 			log
	 */
	public Map<String, String> getDeviceLog()
	{
		CharUtils.logDebugTrace("BlueManager", "getDeviceLog...");
		Map<String, String> backResult = new HashMap<String, String>();
		this.nextSequence();
		lastFrame = PackageOrderBuilder.buildOrderPacket(
				'A',
				'F',
				'/',
				'\u00d1',
				'\u0002',//获取设备日志
				sequence, null, '\u0003');
		CharUtils.logError("BlueManager", "sendMsg::" + CharUtils.bytesToHex(lastFrame));
		
		byte[] receiveRes = this.sendAndReceive(lastFrame, 0);
		CharUtils.logError("BlueManager", "receiveRes::" + CharUtils.bytesToHex(receiveRes));
		if(null == receiveRes || 0 == receiveRes.length)
		{
			backResult.put("0000", "0001");
			return backResult;
		}
		if(2 == receiveRes.length && '0' == CharUtils.byteToChar(receiveRes[0]) && '7' == CharUtils.byteToChar(receiveRes[1]))
		{
			backResult.put("0000", "0002");
			return backResult;
		}
		if(receiveRes.length > 5)
		{
			char code1 = CharUtils.byteToChar(receiveRes[4]);
			char code2 = CharUtils.byteToChar(receiveRes[5]);
			if('0' == code1 && '0' == code2)
			{
				backResult.put("0000", "0000");
				//返回成功的信息
				if(receiveRes.length > 6)
				{
					byte[] tempResponse = new byte[receiveRes.length - 6];
					System.arraycopy(receiveRes, 6, tempResponse, 0, tempResponse.length);
					backResult.put("LOG_DATA", CharUtils.bytesToHex(tempResponse));
				}
				else
				{
					backResult.put("LOG_DATA", "");
				}
				return backResult;
			}
			else if('0' == code1 && '7' == code2)//超时
			{
				backResult.put("0000", "0002");
				return backResult;
			}
		}
		backResult.put("0000", "0001");
		return backResult;
	}

	
	/**
	 * 开始刷卡
	 * @param swipeMode  想要刷的卡的类型
	 * @param amount  交易金额
	 * @param timeout 刷卡超时时间
	 * @return
	 */
	public Map<String, String> startCSwiper(int swipeMode, String amount, String cashbackAmount, int timeout, int transType, boolean tractsDec, int v)
	{
		CharUtils.logDebugTrace("BlueManager", "startCSwiper...");
		Map<String, String> backResult = new HashMap<String, String>();
		this.nextSequence();
		String transTypet = "";
		String formattedOtherAmount = "000000000000";
		String formattedAmount = "";
		String date = dateFormat.format(new Date());
		String time = timeFormat.format(new Date());
		if(v == 1)
		{
			if(transType == 4)
			{
				transTypet = "31";
				formattedOtherAmount = "000000000000";
				formattedAmount = "000000000000";
			}
			else if (transType == 2)
			{
				formattedAmount = CharUtils.formatAmount(amount);
				formattedOtherAmount = CharUtils.formatAmount(cashbackAmount);
				transTypet = "01";
				CharUtils.logDebugTrace("BlueManager", "dealPBOCStandTrans...v2::" + formattedAmount);
			}
			else if (transType == 3)
			{
				formattedAmount = CharUtils.formatAmount(amount);
				formattedOtherAmount = CharUtils.formatAmount(cashbackAmount);
				transTypet = "20";
			}
		}
		else
		{
			transTypet = String.format("%02d", transType);
			CharUtils.logDebugTrace("BlueManager", "transType 02 TAG 9C:" + transTypet);
			switch(transType)
			{
				case 0:
				case 1:
				case 9:
				case 20:
					transType = 2;
					formattedAmount = CharUtils.formatAmount(amount);
					formattedOtherAmount = CharUtils.formatAmount(cashbackAmount);
					//TAG 9F02 9F03
					break;
				case 30:
					transType = 4;
					formattedAmount = "000000000000";
					break;
			}
		}
		
		String strTag9A = "";
		if(date != null && !"".equals(date))
		{
			strTag9A = buildTlvField("9A", date);
		}
		String strTag9F21 = "";
		if(time != null && !"".equals(time))
		{
			strTag9F21 = buildTlvField("9F21", time);
		}
		String strTag9F02 = "";
		if(formattedAmount != null && !"".equals(formattedAmount))
		{
			strTag9F02 = buildTlvField("9F02", formattedAmount);
		}
		String strTag9F03 = "";
		if(formattedOtherAmount != null && !"".equals(formattedOtherAmount))
		{
			strTag9F03 = buildTlvField("9F03", formattedOtherAmount);
		}
		String strTag9C = "";
		if(transTypet != null && !"".equals(transTypet))
		{
			strTag9C = buildTlvField("9C", transTypet);
		}
		String tlv08 = strTag9A + strTag9F21 + strTag9F02 + strTag9F03 + strTag9C;		
		
		String tlv01 = buildTlvField("01", String.format("%02d", swipeMode));
		String hextemp = Integer.toHexString(timeout);
		int length = hextemp.length();
		if (length == 1){
			hextemp = "0" + hextemp;
		}else if (length > 2){
			hextemp = hextemp.substring(length - 2);
		}
		String tlv02 = buildTlvField("02", hextemp);
		if(amount == null || amount.length() == 0)
		{
			amount = "000000000000";
		}else
			amount = CharUtils.formatAmount(amount);
		String tlv03 = buildTlvField("03", amount);
		String tlv04 = buildTlvField("04", dateFormat.format(new Date()));
		String tlv05 = buildTlvField("05", (transType == 4)? "31" : "00");
		if(cashbackAmount == null || cashbackAmount.length() == 0)
		{
			cashbackAmount = "000000000000";
		}else
			cashbackAmount = CharUtils.formatAmount(cashbackAmount);
		String tlv06 = buildTlvField("06", cashbackAmount);
		String tlv07 = buildTlvField("07", tractsDec ? "00" : "01");
		String tlv08_1 = buildTlvField("08", tlv08);
		String data = tlv01 + tlv02 + tlv03 + tlv04 + tlv05+ tlv06+ tlv07+ tlv08_1;
		byte[] bytes = CharUtils.hexToBytes(data);
		lastFrame = PackageOrderBuilder.buildOrderPacket(
				'A',
				'F',
				'/',
				'\u00d1',
				'!',
				sequence, bytes, '\u0003');
		
		byte[] receiveRes = this.sendAndReceive(lastFrame, timeout + 10);
		CharUtils.logDebugTrace("BlueManager", "receiveRes::" + CharUtils.bytesToHex(receiveRes));
		if(null == receiveRes || 0 == receiveRes.length)
		{
			backResult.put("0000", "0001");
			return backResult;
		}
		if(2 == receiveRes.length && '0' == CharUtils.byteToChar(receiveRes[0]) && '7' == CharUtils.byteToChar(receiveRes[1]))
		{
			backResult.put("0000", "0002");
			return backResult;
		}
		if(receiveRes.length > 5)
		{
			byte[] bytesData = null;
			char code1 = CharUtils.byteToChar(receiveRes[1]);//特殊判断第一个字节和第二个字节   1D 08 512D02307030
			char code2 = CharUtils.byteToChar(receiveRes[2]);
			char code3 = CharUtils.byteToChar(receiveRes[4]);
			char code4 = CharUtils.byteToChar(receiveRes[5]);
			if(code1 == 0x1D && code2== 0x08)//跳过已经刷过卡
			{
				if('0' == code3 && '0' == code4)
				{
					backResult.put("0000", "0007");
					return backResult;
				}
				backResult.put("0000", "0001");
				return backResult;
			}
			if('0' == code3 && '0' == code4)
			{
				backResult.put("0000", "0000");
				bytesData = new byte[receiveRes.length - 6];
				System.arraycopy(receiveRes, 6, bytesData, 0, bytesData.length);
				List<TlvElement> resultTlv = CharUtils.parseTlv(bytesData);
				if(resultTlv == null)
				{
					return backResult;
				}
				Map<String, String> responseMap = CharUtils.tlvToMap(resultTlv, 2);
				if(responseMap == null)
				{
					return backResult;
				}
				backResult.putAll(responseMap);
				return backResult;
			}
			else if('0' == code3 && '7' == code4)//超时
			{
				backResult.put("0000", "0002");
				return backResult;
			}
			else if('0' == code3 && '8' == code4)//已经取消
			{
				backResult.put("0000", "0006");
				return backResult;
			}
			else if('0' == code3 && '6' == code4)//交易被拒绝
			{
				backResult.put("0000", "0006");
				return backResult;
			}
			bytesData = new byte[receiveRes.length - 4];
			System.arraycopy(receiveRes, 4, bytesData, 0, bytesData.length);
			List<TlvElement> tlv = CharUtils.parseTlv(bytesData);
			if(tlv == null)
			{
				return backResult;
			}
			Map<String, String> map = CharUtils.tlvToMap(tlv, 2);
			if(map == null || map.size() <= 1)
			{
				if(map.containsKey("DF75"))
				{
					backResult.put("0000", map.get("DF75"));
				}
				else 
				{
					backResult.put("0000", "0001");
				}
				return backResult;
			}
		}
		
		backResult.put("0000", "0001");
		return backResult;
	}

	/**
	 * 获取卡号（无PIN）
	 * 
	 * @return
	 * 			SUCCESS:
	 * 				4F： 期望返回申请的应用ID <br>
	 * 				50： 期望返回应用的其他信息<br>
	 * 				ResponseCode; 0000 － 请求执行成功
	 * 						   0001 －　请求执行错误
	 * 						   0002 －　请求超时
	 * 						   0003 －　手机蓝牙连接断开
	 */
	public Map<String, String> getCardNumber()
	{
		CharUtils.logDebugTrace("BlueManager", "getCardNumber...");
		Map<String, String> backResult = new HashMap<String, String>();
		String tlv02 = buildTlvField("01", "06");//选择交易接口 06---通用卡
		String tlv02_1 = buildTlvField("02", "00000000ffffff000000");//卡逻辑状态掩码
		String tlv02_2 = buildTlvField("03", "00");
		String data = tlv02 + tlv02_1 + tlv02_2;
		byte[] bytes = CharUtils.hexToBytes(data);
		lastFrame = PackageOrderBuilder.buildOrderPacket(
				'A',
				'F',
				'/',
				'\u00d1',
				'"',
				sequence, bytes, '\u0003');
		
		byte[] receiveRes = this.sendAndReceive(lastFrame, 0);
		CharUtils.logDebugTrace("BlueManager", "receiveRes::" + CharUtils.bytesToHex(receiveRes));
		if(null == receiveRes || 0 == receiveRes.length)
		{
			backResult.put("0000", "0001");
			return backResult;
		}
		if(2 == receiveRes.length && '0' == CharUtils.byteToChar(receiveRes[0]) && '7' == CharUtils.byteToChar(receiveRes[1]))
		{
			backResult.put("0000", "0002");
			return backResult;
		}
		if(receiveRes.length > 5)
		{
			char code1 = CharUtils.byteToChar(receiveRes[4]);
			char code2 = CharUtils.byteToChar(receiveRes[5]);
			if('0' == code1 && '0' == code2)
			{
				backResult.put("0000", "0000");
				//返回成功的信息
				byte[] tempResponse = new byte[receiveRes.length - 6];
				System.arraycopy(receiveRes, 6, tempResponse, 0, tempResponse.length);
				List<TlvElement> result = CharUtils.parseTlv(tempResponse);
				Map<String, String> resultMap = CharUtils.tlvToMap(result, 2);
				if(resultMap == null)
				{
					backResult.put("0000", "0001");
					return backResult;
				}
				backResult.putAll(resultMap);
				return backResult;
			}
			else if('0' == code1 && '7' == code2)//超时
			{
				backResult.put("0000", "0002");
				return backResult;
			}
			else if('0' == code1 && '6' == code2)//用户取消
			{
				backResult.put("0000", "0003");
				return backResult;
			}
			else if('0' == code1 && '9' == code2)//参数错误
			{
				backResult.put("0000", "0005");
				return backResult;
			}
		}
		backResult.put("0000", "0001");
		return backResult;
	}
	/**
	 * 获取加密后的pinBlock
	 * 
	 * @param keyID 需要加密的密钥ID
	 * @return
	 * 			success:
	 * 				encPin:加密后的pin <br>
	 * 				cardNo:即传入的cardNo <br>
	 * 				ResponseCode： 0000 － 请求执行成功
	 * 							 0001 －　请求执行错误
	 * 							 0002 －　请求超时
	 */
	public Map<String, String> getPinBlock(int keyID, int encryMode, int isBlockSeq, String data, int[] param, boolean bRandomKey, int pinInput_Mode)
	{
		CharUtils.logDebugTrace("BlueManager", "getPinBlock...");
		StringBuffer strBuff = new StringBuffer();
		String braces = "";
		// param[0] 之后的每个值取最低一个字节，按两位十六进制拼接
		for (int i = 1; i < param.length; i++)
		{
			braces = Integer.toHexString(param[i]);
			int length = braces.length();
			if (length == 1){
				braces = "0" + braces;
			}else if (length > 2){
				braces = braces.substring(length - 2);
			}
			strBuff.append(braces);
		}
		String volumePin = strBuff.toString();
		Map<String, String> backResult = new HashMap<String, String>();
		this.nextSequence();
		byte encryMode_n = 0x00;
		if (encryMode == 1)
			encryMode_n = 0x01;
		String data_n = data;
		if (isBlockSeq == 2 || isBlockSeq == 0 || isBlockSeq == 1)
		{
			data_n = CharUtils.formatAmount(data_n);
		}
		else
		{
			data_n = "000000000000";
		}
		byte ispiather;
		if(param[0] == 0)
		{
			ispiather = 0x00;
		}
		else
		{
			ispiather = 0x01;
		}
		byte encryMode2 = 0x00;
		if (isBlockSeq != 2 && isBlockSeq != 0 && isBlockSeq != 1)
		{
			encryMode2 = 0x01;
		}
		int maxInputLen = pinInput_Mode;

		String tlv01 = buildTlvField("01", CharUtils.bytesToHex(CharUtils.stringToBytes((char) keyID + "")));
		String tlv02 = buildTlvField("02", CharUtils.bytesToHex(CharUtils.stringToBytes((char) encryMode_n + "")));
		String tlv03 = buildTlvField("03", data_n);	
		String tlv04 = buildTlvField("04", CharUtils.bytesToHex(CharUtils.stringToBytes((char) encryMode2 + "")));
		String tlv05 = buildTlvField("05", CharUtils.bytesToHex(CharUtils.stringToBytes((char) ispiather + "")));
		String tlv06 = buildTlvField("06", volumePin);
		strBuff.setLength(0);
		String tlv07 = buildTlvField("07", bRandomKey ? "01" : "00");
		String tlv08 = buildTlvField("08", CharUtils.bytesToHex(CharUtils.stringToBytes((char) maxInputLen + "")));

		data = tlv01 + tlv02 + tlv03 + tlv04 + tlv05 + tlv06 + tlv07 + tlv08;

		byte[] bytes = CharUtils.hexToBytes(data);
		lastFrame = PackageOrderBuilder.buildOrderPacket(
				'A',
				'F',
				'/',
				'\u001e',
				'!',//加密pin 
				sequence, bytes, '\u0003');
		
		byte[] receiveRes = this.sendAndReceive(lastFrame, 0);
		byte[] bytesData =null;
		CharUtils.logDebugTrace("BlueManager", "receiveRes::" + CharUtils.bytesToHex(receiveRes));
		if(null == receiveRes || 0 == receiveRes.length)
		{
			backResult.put("0000", "0001");
			return backResult;
		}
		if(2 == receiveRes.length && '0' == CharUtils.byteToChar(receiveRes[0]) && '7' == CharUtils.byteToChar(receiveRes[1]))
		{
			backResult.put("0000", "0002");
			return backResult;
		}
		if(receiveRes.length > 5)
		{
			char code1 = CharUtils.byteToChar(receiveRes[1]);//特殊判断第一个字节和第二个字节   1D 08 512D02307030
			char code2 = CharUtils.byteToChar(receiveRes[2]);
			if(code1 == 0x1D && code2== 0x08)//跳过已经刷过卡
			{
				//已经输入过了获取过pin了，直接跳出去
				char code3 = CharUtils.byteToChar(receiveRes[4]);
				char code4 = CharUtils.byteToChar(receiveRes[5]);
				if('0' == code3 && '0' == code4)
				{
					backResult.put("0000", "0007");
					return backResult;
				}
				backResult.put("0000", "0001");
				return backResult;
			}
			
			char code3 = CharUtils.byteToChar(receiveRes[4]);
			char code4 = CharUtils.byteToChar(receiveRes[5]);
			if('0' == code3 && '0' == code4)
			{
				backResult.put("0000", "0000");
				//返回成功的信息
				bytesData = new byte[receiveRes.length - 6];
				System.arraycopy(receiveRes, 6, bytesData, 0, bytesData.length);
				List<TlvElement> result = CharUtils.parseTlv(bytesData);
				if(result == null)
				{
					backResult.put("0000", "0001");
					return backResult;
				}
				Map<String, String> responseMap = CharUtils.tlvToMap(result, 2);
				if(responseMap == null)
				{
					backResult.put("0000", "0001");
					return backResult;
				}
				backResult.putAll(responseMap);
				return backResult;
			}
			else if('0' == code3 && '7' == code4)//超时
			{
				backResult.put("0000", "0002");
				return backResult;
			}
			else if('0' == code3 && '8' == code4)//已经取消
			{
				backResult.put("0000", "0006");
				return backResult;
			}
		}
		backResult.put("0000", "0001");
		return backResult;
	}
	
	/**
	 * 开始固件升级（开始传输）
	 * 
	 * @param fileSize
	 * @return
	 * 		ResponseCode： 0000 － 请求执行成功
     *          		 0001 －　请求执行错误
     *          		 0002 －　请求超时
	 */
	public Map<String, String> updateFirmwareStart(int fileSize)
	{
		CharUtils.logDebugTrace("BlueManager", "updateFirmwareStart...size = " + fileSize);
		Map<String, String> backResult = new HashMap<String, String>();
		String tlv01 = buildTlvField("01", "00"); 
		String tlv02 = buildTlvField("02", String.format("%08x", fileSize));
		String data = tlv01 + tlv02;
		byte[] bytes = CharUtils.hexToBytes(data);
		this.nextSequence();
		lastFrame = PackageOrderBuilder.buildOrderPacket(
				'A',
				'F',
				'/',
				'\u00e1',
				'\u00eb',
				sequence, bytes, '\u0003');
		
		byte[] receiveRes = this.sendAndReceive(lastFrame, 0);
		CharUtils.logDebugTrace("BlueManager", "receiveRes::" + CharUtils.bytesToHex(receiveRes));
		if(null == receiveRes || 0 == receiveRes.length)
		{
			backResult.put("0000", "0001");
			return backResult;
		}
		if(2 == receiveRes.length && '0' == CharUtils.byteToChar(receiveRes[0]) && '7' == CharUtils.byteToChar(receiveRes[1]))
		{
			backResult.put("0000", "0002");
			return backResult;
		}
		if(receiveRes.length > 5)
		{
			char code1 = CharUtils.byteToChar(receiveRes[4]);
			char code2 = CharUtils.byteToChar(receiveRes[5]);
			if('0' == code1 && '0' == code2)
			{
				backResult.put("0000", "0000");
				//返回成功的信息
				return backResult;
			}
		}
		backResult.put("0000", "0001");
		return backResult;
	}

	/**
	 * 固件升级（传送每包数据）
	 * 
	 * @param needResponse 是否需要终端应答
	 * @param offset 偏移量
	 * @param blockData 发送的数据块
	 * @return
	 * 		ResponseCode： 0000 － 请求执行成功
     *          		 0001 －　请求执行错误
     *          		 0002 －　请求超时
	 */
	public Map<String, String> updateFirmwareDown(boolean needResponse, int offset, byte[] blockData)
	{
		CharUtils.logDebugTrace("BlueManager", "updateFirmwareDown...needResponse = " + true + ", offset = " + offset);
		Map<String, String> backResult = new HashMap<String, String>();
		byte[] bytes = null;
		String tlv01 = buildTlvField("01", "01"); 
		String tlv02 = buildTlvField("02", String.format("%08x", offset));
		String tlv03 = buildTlvField("03", CharUtils.bytesToHex(blockData));
		String data = tlv01 + tlv02 + tlv03;
		bytes = CharUtils.hexToBytes(data);
		this.nextSequence();
		lastFrame = PackageOrderBuilder.buildOrderPacket(
				'A',
				'F',
				'/',
				'\u00e1',
				'\u00eb',
				sequence, bytes, '\u0003');
		
		byte[] receiveRes = this.sendAndReceive(lastFrame, 0);
		CharUtils.logDebugTrace("BlueManager", "receiveRes::" + CharUtils.bytesToHex(receiveRes));
		if(null == receiveRes || 0 == receiveRes.length)
		{
			backResult.put("0000", "0001");
			return backResult;
		}
		if(2 == receiveRes.length && '0' == CharUtils.byteToChar(receiveRes[0]) && '7' == CharUtils.byteToChar(receiveRes[1]))
		{
			backResult.put("0000", "0002");
			return backResult;
		}
		if(2 == receiveRes.length && '0' == CharUtils.byteToChar(receiveRes[0]) && '@' == CharUtils.byteToChar(receiveRes[1]))
		{
			backResult.put("0000", "0002");
			return backResult;
		}
		if(receiveRes.length > 5)
		{
			char code1 = CharUtils.byteToChar(receiveRes[4]);
			char code2 = CharUtils.byteToChar(receiveRes[5]);
			if('0' == code1 && '0' == code2)
			{
				backResult.put("0000", "0000");
				//返回成功的信息
				return backResult;
			}
		}
		backResult.put("0000", "0001");
		return backResult;
	}

	/**
	 * 固件升级（传送hash及完成升级）
	 * 
	 * @param fileHash 固件的哈希
	 * @return
	 * 		ResponseCode： 0000 － 请求执行成功
     *          		 0001 －　请求执行错误
     *          		 0002 －　请求超时
	 */
	public Map<String, String> updateFirmwareHash(byte[] fileHash)
	{
		CharUtils.logDebugTrace("BlueManager", "updateFirmwareHash...");
		Map<String, String> backResult = new HashMap<String, String>();
		byte[] bytes = null;
		String tlv01 = buildTlvField("01", "02"); 
		String tlv02 = buildTlvField("02", CharUtils.bytesToHex(fileHash));
		String data = tlv01 + tlv02;
		bytes = CharUtils.hexToBytes(data);
		this.nextSequence();
		lastFrame = PackageOrderBuilder.buildOrderPacket(
				'A',
				'F',
				'/',
				'\u00e1', 
				'\u00eb',
				sequence, bytes, '\u0003');
		
		byte[] receiveRes = this.sendAndReceive(lastFrame, 0);
		if(null == receiveRes || 0 == receiveRes.length)
		{
			backResult.put("0000", "0001");
			return backResult;
		}
		if(2 == receiveRes.length && '0' == CharUtils.byteToChar(receiveRes[0]) && '7' == CharUtils.byteToChar(receiveRes[1]))
		{
			backResult.put("0000", "0002");
			return backResult;
		}
		if(2 == receiveRes.length && '0' == CharUtils.byteToChar(receiveRes[0]) && '@' == CharUtils.byteToChar(receiveRes[1]))
		{
			backResult.put("0000", "0002");
			return backResult;
		}
		if(receiveRes.length > 5)
		{
			char code1 = CharUtils.byteToChar(receiveRes[4]);
			char code2 = CharUtils.byteToChar(receiveRes[5]);
			if('0' == code1 && '0' == code2)
			{
				backResult.put("0000", "0000");
				//返回成功的信息
				return backResult;
			}
		}
		backResult.put("0000", "0001");
		return backResult;
	}
	
	/**
	 * 获取电子签名参数信息
	 * 
	 * @param dataPosition 信息的存储地址
	 * @param infoLen 需要获取的信息长度
	 * @return
	 * 		ResponseCode： 0000 － 请求执行成功
     *          		 0001 －　请求执行错误
     *          		 0002 －　请求超时
	 * 		04 ： 实际获取信息长度（2个字节）
	 * 		05 ： 获取到的信息内容
	 */
	public Map<String, String> getESignatureData(int dataPosition, int infoLen)
	{
		CharUtils.logDebugTrace("BlueManager", "getESignatureData...");
		Map<String, String> backResult = new HashMap<String, String>();
		String tlv01 = null;
		String tlv02 = null;
		this.nextSequence();
		
		byte[] tempPostion = new byte[2];
		byte[] tempInfoLen = new byte[2];
		// 两个字节，高字节在前
	    tempPostion[0] = (byte) (dataPosition >> 8);
	    tempPostion[1] = (byte) dataPosition;
	    
	    tempInfoLen[0] = (byte) (infoLen >> 8);
	    tempInfoLen[1] = (byte) infoLen;
	    
		String dataPositionStr = CharUtils.bytesToHex(tempPostion);
		String infoLenStr = CharUtils.bytesToHex(tempInfoLen);

		tlv01 = buildTlvField("01", dataPositionStr);
		tlv02 = buildTlvField("02", infoLenStr);
		String data = tlv01 + tlv02;
		byte[] bytes = CharUtils.hexToBytes(data);
		lastFrame = PackageOrderBuilder.buildOrderPacket(
				'A',
				'F',
				'/',
				'\u0095', 
				'\u0002',
				sequence, bytes, '\u0003');
		CharUtils.logDebugTrace("BlueManager", "sendMsg::" + CharUtils.bytesToHex(lastFrame));
		
		byte[] receiveRes = this.sendAndReceive(lastFrame, 0);
		CharUtils.logDebugTrace("BlueManager", "receiveRes::" + CharUtils.bytesToHex(receiveRes));
		if(null == receiveRes || 0 == receiveRes.length)
		{
			backResult.put("0000", "0001");
			return backResult;
		}
		if(2 == receiveRes.length && '0' == CharUtils.byteToChar(receiveRes[0]) && '7' == CharUtils.byteToChar(receiveRes[1]))
		{
			backResult.put("0000", "0002");
			return backResult;
		}
		if(receiveRes.length > 5)
		{
			char code1 = CharUtils.byteToChar(receiveRes[4]);
			char code2 = CharUtils.byteToChar(receiveRes[5]);
			if('0' == code1 && '0' == code2)
			{
				backResult.put("0000", "0000");
				byte[] bytesData = new byte[receiveRes.length - 6];
				System.arraycopy(receiveRes, 6, bytesData, 0, bytesData.length);
				List<TlvElement> result = CharUtils.parseTlv(bytesData);
				if(result == null)
				{
					return backResult;
				}
				Map<String, String> responseMap = CharUtils.tlvToMap(result, 2);
				if(responseMap == null)
				{
					return backResult;
				}
				backResult.putAll(responseMap);
				return backResult;
			}
			if('0' == code1 && '7' == code2)
			{
				backResult.put("0000", "0002");
				return backResult;
			}
			if('0' == code1 && '8' == code2)
			{
				backResult.put("0000", "0006");
				return backResult;
			}
		}
		backResult.put("0000", "0001");
		return backResult;
	}
	
	
	/**
	 * 第一次交易，需要调用的接口
	 * 
	 * @param money
	 * @return
	 * 			success:
	 * 				55 ： 刷卡后卡片返回的所有TLV数据 <br>
	 * 				5A ： 卡片号码  <br>
	 * 				9C ： 交易类型  <br>
	 * 				9F02 ： 交易金额 <br>
	 * 				ResponseCode
						0000 － 请求执行成功
						0001 －　请求执行错误
						0002 －　请求超时
						0003 －　手机蓝牙连接断开
			fail : ResponseCode
	 */
	public Map<String, String> dealPBOCStandTrans(int tradeType, String money, String cashBack, int v)
	{
		CharUtils.logDebugTrace("BlueManager", "dealPBOCStandTrans...tradeType::" + tradeType + "::money::" + money + "	TransTypeCase:" + v);
		Map<String, String> backResult = new HashMap<String, String>();
		String transType = "";
		String formattedOtherAmount = "000000000000";
		String formattedAmount = "";
		String strDFTagList		= "";
		String date = dateFormat.format(new Date());
		String time = timeFormat.format(new Date());
		
		String strDF7C_Def		= "01";//联机交易
		String strDF70_Def		= "00";//有PIN使用密文PIN，无PIN时要填0
		String strDF71_Def		= "06";//rfu
		String strDF72_Def		= "01";//Android
		String strDF73_Def		= "00";//正常EMV结果（暂用）
		String strDF74_Def		= "";//DUKPT（暂用）
		
		String ReqTLV_Def = "9F33959F1A9A9F37829F369F269F109C9F025F2A9F039F349F27849F74DF75DF785A575F245F349F359F419F069F07429F089F09";
		
		if(v == 1)
		{
			if(tradeType == 4)
			{
				formattedAmount = "000000000000";
				formattedOtherAmount = "000000000000";
				transType = "31";
				strDFTagList	= ReqTLV_Def;
			}
			else if (tradeType == 2)
			{
				formattedAmount = CharUtils.formatAmount(money);
				formattedOtherAmount = CharUtils.formatAmount(cashBack);
				transType = "01";
				CharUtils.logDebugTrace("BlueManager", "dealPBOCStandTrans...v2::" + formattedAmount);
				strDFTagList	= ReqTLV_Def;
			}
			else if (tradeType == 3)
			{
				formattedAmount = CharUtils.formatAmount(money);
				formattedOtherAmount = CharUtils.formatAmount(cashBack);
				transType = "20";
				strDFTagList	= ReqTLV_Def;
			}
		}
		else
		{
			transType = String.format("%02d", tradeType);
			CharUtils.logDebugTrace("BlueManager", "transType 02 TAG 9C:" + transType);
			strDFTagList = ReqTLV_Def;
			switch(tradeType)
			{
				case 0:
				case 1:
				case 9:
				case 20:
					formattedAmount = CharUtils.formatAmount(money);
					formattedOtherAmount = CharUtils.formatAmount(cashBack);
					//TAG 9F02 9F03
					break;
				case 30:
					formattedAmount = "000000000000";
					break;
			}
		}
		
		//标签为9A的请求实体
		String reqTag9A = "";
		if(date != null && !"".equals(date))
		{
			reqTag9A = buildTlvField("9A", date);
		}
		//标签为9F21的请求实体
		String strTag9F21 = "";
		if(time != null && !"".equals(time))
		{
			strTag9F21 = buildTlvField("9F21", time);
		}
		//标签为9F02的请求实体
		String reqTag9F02 = "";
		if(formattedAmount != null && !"".equals(formattedAmount))
		{
			reqTag9F02 = buildTlvField("9F02", formattedAmount);
		}
		//标签为9F03的请求实体
		String reqTag9F03 = "";
		if(formattedOtherAmount != null && !"".equals(formattedOtherAmount))
		{
			reqTag9F03 = buildTlvField("9F03", formattedOtherAmount);
		}
		//标签为9C的请求实体
		String reqTag9C = "";
		if(transType != null && !"".equals(transType))
		{
			reqTag9C = buildTlvField("9C", transType);
		}
		
		//标签为DF7C的请求实体
		String strTagDF7C = "";
		if (!strDF7C_Def.equals(""))
		{
			strTagDF7C = buildTlvField("DF7C", strDF7C_Def);	
		}
		//标签为DF70的请求实体
		String strTagDF70 = "";
		if (!strDF70_Def.equals(""))
		{
			strTagDF70 = buildTlvField("DF70", strDF70_Def);	
		}
		//标签为DF71的请求实体
		String strTagDF71 = "";
		if (!strDF71_Def.equals(""))
		{
			strTagDF71 = buildTlvField("DF71", strDF71_Def);	
		}
		//标签为DF72的请求实体
		String strTagDF72 = "";
		if (!strDF72_Def.equals(""))
		{
			strTagDF72 = buildTlvField("DF72", strDF72_Def);	
		}
		//标签为DF73的请求实体
		String strTagDF73 = "";
		if (!strDF73_Def.equals(""))
		{
			strTagDF73 = buildTlvField("DF73", strDF73_Def);	
		}
		//标签为DF74的请求实体
		String strTagDF74 = "";
		if (!strDF74_Def.equals(""))
		{
			strTagDF74 = buildTlvField("DF74", strDF74_Def);	
		}
		//标签为DF35的请求实体
		String strTagDF35 = "";
		if (!strDFTagList.equals(""))
		{
			strTagDF35 = buildTlvField("DF35", strDFTagList);	
		}
		
		String tlvStr =	reqTag9A + strTag9F21 + reqTag9F02 + reqTag9F03 + reqTag9C + 
						strTagDF7C + strTagDF70 + strTagDF71 + strTagDF72 + strTagDF73 + 
						strTagDF74 + strTagDF35;
		CharUtils.logDebugTrace("BlueManager", "tlvStr::"+ tlvStr);
		String data001 = buildTlvField("01", tlvStr);
		byte[] bytes = CharUtils.hexToBytes(data001);
		lastFrame = PackageOrderBuilder.buildOrderPacket(
				'A',
				'F',
				'/',
				'\u001c',
				'\u0005',
				sequence, bytes, '\u0003');		
		byte[] receiveRes = this.sendAndReceive(lastFrame, 0);
		CharUtils.logDebugTrace("BlueManager", "receiveRes::" + CharUtils.bytesToHex(receiveRes));
		if(null == receiveRes || 0 == receiveRes.length)
		{
			backResult.put("0000", "0001");
			return backResult;
		}
		if(2 == receiveRes.length && '0' == CharUtils.byteToChar(receiveRes[0]) && '7' == CharUtils.byteToChar(receiveRes[1]))
		{
			backResult.put("0000", "0002");
			return backResult;
		}
		//0000--00 00
		if(receiveRes.length > 5)
		{
			char code1 = CharUtils.byteToChar(receiveRes[4]);
			char code2 = CharUtils.byteToChar(receiveRes[5]);
			if('0' == code1 && '0' == code2)
			{
				backResult.put("0000", "0000");
				byte[] bytesData = new byte[receiveRes.length - 6];
				System.arraycopy(receiveRes, 6, bytesData, 0, bytesData.length);
				List<TlvElement> result = CharUtils.parseTlv(bytesData);
				if(result == null)
				{
					backResult.put("0000", "0001");
					return backResult;
				}
				String strData = result.get(0).getValue();
				if(strData == null || "".equals(strData))
				{
					backResult.put("0000", "0001");
					return backResult;
				}
				bytesData = CharUtils.hexToBytes(strData);

				List<TlvElement> tlv = CharUtils.parseTlv(bytesData);
				Map<String, String> map = CharUtils.tlvToMap(tlv, 2);
				if(map == null || map.size() <= 1)
				{
					if(map != null && map.containsKey("DF75"))
					{
						return map;
					}
					else 
					{
						backResult.put("0000", "0001");
						return backResult;
					}
				}
				String strTag5A = "";
				if(map.get("5A") != null)
				{
					strTag5A = map.get("5A");
					strTag5A = strTag5A.substring(0, 6);
				}
				
				String strTag82 = "";
				if(map.get("82") != null)
				{
					strTag82 = map.get("82");
				}
				String strTag84 = "";
				if(map.get("84") != null)
				{
					strTag84 = map.get("84");
				}
				String strTag95 = "";
				if(map.get("95") != null)
				{
					strTag95 = map.get("95");
				}
				String strTag9A = "";
				if(map.get("9A") != null)
				{
					strTag9A = map.get("9A");
				}
				String strTag9C = "";
				if(map.get("9C") != null)
				{
					strTag9C = map.get("9C");
				}
				String strTag5F2A = "";
				if(map.get("5F2A") != null)
				{
					strTag5F2A = map.get("5F2A");
				}
				String strTag9F02 = "";
				if(map.get("9F02") != null)
				{
					strTag9F02 = map.get("9F02");
				}
				String strTag9F03 = "";
				if(map.get("9F03") != null)
				{
					strTag9F03 = map.get("9F03");
				}
				String strTag9F10 = "";
				if(map.get("9F10") != null)
				{
					strTag9F10 = map.get("9F10");
				}
				String strTag9F1A = "";
				if(map.get("9F1A") != null)
				{
					strTag9F1A = map.get("9F1A");
				}
				String strTag9F26 = "";
				if(map.get("9F26") != null)
				{
					strTag9F26 = map.get("9F26");
				}
				String strTag9F27 = "";
				if(map.get("9F27") != null)
				{
					strTag9F27 = map.get("9F27");
				}
				String strTag9F33 = "";
				if(map.get("9F33") != null)
				{
					strTag9F33 = map.get("9F33");
				}
				String strTag9F34 = "";
				if(map.get("9F34") != null)
				{
					strTag9F34 = map.get("9F34");
				}
				String strTag9F36 = "";
				if(map.get("9F36") != null)
				{
					strTag9F36 = map.get("9F36");
				}
				String strTag9F37 = "";
				if(map.get("9F37") != null)
				{
					strTag9F37 = map.get("9F37");
				}
				String strTag9F35 = "";
				if(map.get("9F35") != null)
				{
					strTag9F35 = map.get("9F35");
				}
				String strTag9F41 = "";
				if(map.get("9F41") != null)
				{
					strTag9F41 = map.get("9F41");
				}
				String strTag5F24 = "";
				if(map.get("5F24") != null)
				{
					strTag5F24 = map.get("5F24");
				}
				String strTag9F06 = "";
				if(map.get("9F06") != null)
				{
					strTag9F06 = map.get("9F06");
				}
				String strTag9F07 = "";
				if(map.get("9F07") != null)
				{
					strTag9F07 = map.get("9F07");
				}
				String strTag42 = "";		
				if(map.get("42") == null || "".equals(map.get("42")))
				{
					strTag42 = strTag5A;
				}
				else
				{
					strTag42 = map.get("42");
				}
				
				String strTag9F08 = "";
				if(map.get("9F08") != null)
				{
					strTag9F08 = map.get("9F08");
				}
				String strTag9F09 = "";
				if(map.get("9F09") != null)
				{
					strTag9F09 = map.get("9F09");
				}

				//这里要拼装55的的数据
				String strTag55 = buildTlv("9F33", strTag9F33)
				+ buildTlv("95", strTag95)
				+ buildTlv("9F1A", strTag9F1A)
				+ buildTlv("9A", strTag9A)
				+ buildTlv("9F37", strTag9F37)
				+ buildTlv("82", strTag82)
				+ buildTlv("9F36", strTag9F36)
				+ buildTlv("9F26", strTag9F26)
				+ buildTlv("9F10", strTag9F10)
				+ buildTlv("9C", strTag9C)
				+ buildTlv("9F02", strTag9F02)
				+ buildTlv("5F2A", strTag5F2A)
				+ buildTlv("9F03", strTag9F03)
				+ buildTlv("9F34", strTag9F34)
				+ buildTlv("9F27", strTag9F27)
				+ buildTlv("84", strTag84)
				+ buildTlv("9F35", strTag9F35)
				+ buildTlv("9F41", strTag9F41)
				+ buildTlv("9F06", strTag9F06)
				+ buildTlv("9F07", strTag9F07)
				+ buildTlv("42", strTag42)
				+ buildTlv("9F08", strTag9F08)
				+ buildTlv("9F09", strTag9F09)
				+ "9F1E083132333435363738";
				map.put("55", strTag55);
				map.put("5F24", strTag5F24);
				
				
				backResult.putAll(map);
				return backResult;
			}
			else if('0' == code1 && '7' == code2)//超时
			{
				backResult.put("0000", "0002");
				return backResult;
			}
			else if('0' == code1 && '6' == code2)//用户取消
			{
				backResult.put("0000", "0003");
				return backResult;
			}
			else if('0' == code1 && '2' == code2)//用户取消
			{
				backResult.put("0000", "0003");
				return backResult;
			}
		}
		backResult.put("0000", "0001");
		return backResult;
	}
	public Map<String, String> dealPBOCStandTransRfCard(int tradeType, String money, String cashBack, int v)
	{
		CharUtils.logDebugTrace("BlueManager", "dealPBOCStandTrans_RFCard...tradeType::" + tradeType + "::money::" + money + "	TransTypeCase:" + v);
		Map<String, String> backResult = new HashMap<String, String>();
		String transType = "";
		String formattedOtherAmount = "000000000000";
		String formattedAmount = "";
		String strDFTagList		= "";
		String date = dateFormat.format(new Date());
		String time = timeFormat.format(new Date());
		
		String strDF7C_Def		= "01";//联机交易
		String strDF70_Def		= "00";//有PIN使用密文PIN，无PIN时要填0
		String strDF71_Def		= "06";//rfu
		String strDF72_Def		= "01";//Android
		String strDF73_Def		= "00";//正常EMV结果（暂用）
		String strDF74_Def		= "";//DUKPT（暂用）
		
		String ReqTLV_Def = "9F33959F1A9A9F37829F369F269F109C9F025F2A9F039F349F27849F74DF75DF785A575F245F349F359F419F069F07429F089F09";
		
		if(v == 1)
		{
			if(tradeType == 4)
			{
				formattedAmount = "000000000000";
				formattedOtherAmount = "000000000000";
				transType = "31";
				strDFTagList	= ReqTLV_Def;
			}
			else if (tradeType == 2)
			{
				formattedAmount = CharUtils.formatAmount(money);
				formattedOtherAmount = CharUtils.formatAmount(cashBack);
				transType = "01";
				CharUtils.logDebugTrace("BlueManager", "dealPBOCStandTrans...v2::" + formattedAmount);
				strDFTagList	= ReqTLV_Def;
			}
			else if (tradeType == 3)
			{
				formattedAmount = CharUtils.formatAmount(money);
				formattedOtherAmount = CharUtils.formatAmount(cashBack);
				transType = "20";
				strDFTagList	= ReqTLV_Def;
			}
		}
		else
		{
			transType = String.format("%02d", tradeType);
			CharUtils.logDebugTrace("BlueManager", "transType 02 TAG 9C:" + transType);
			strDFTagList = ReqTLV_Def;
			switch(tradeType)
			{
				case 0:
				case 1:
				case 9:
				case 20:
					formattedAmount = CharUtils.formatAmount(money);
					formattedOtherAmount = CharUtils.formatAmount(cashBack);
					//TAG 9F02 9F03
					break;
				case 30:
					formattedAmount = "000000000000";
					break;
			}
		}
		
		//标签为9A的请求实体
		String reqTag9A = "";
		if(date != null && !"".equals(date))
		{
			reqTag9A = buildTlvField("9A", date);
		}
		//标签为9F21的请求实体
		String strTag9F21 = "";
		if(time != null && !"".equals(time))
		{
			strTag9F21 = buildTlvField("9F21", time);
		}
		//标签为9F02的请求实体
		String reqTag9F02 = "";
		if(formattedAmount != null && !"".equals(formattedAmount))
		{
			reqTag9F02 = buildTlvField("9F02", formattedAmount);
		}
		//标签为9F03的请求实体
		String reqTag9F03 = "";
		if(formattedOtherAmount != null && !"".equals(formattedOtherAmount))
		{
			reqTag9F03 = buildTlvField("9F03", formattedOtherAmount);
		}
		//标签为9C的请求实体
		String reqTag9C = "";
		if(transType != null && !"".equals(transType))
		{
			reqTag9C = buildTlvField("9C", transType);
		}
		
		//标签为DF7C的请求实体
		String strTagDF7C = "";
		if (!strDF7C_Def.equals(""))
		{
			strTagDF7C = buildTlvField("DF7C", strDF7C_Def);	
		}
		//标签为DF70的请求实体
		String strTagDF70 = "";
		if (!strDF70_Def.equals(""))
		{
			strTagDF70 = buildTlvField("DF70", strDF70_Def);	
		}
		//标签为DF71的请求实体
		String strTagDF71 = "";
		if (!strDF71_Def.equals(""))
		{
			strTagDF71 = buildTlvField("DF71", strDF71_Def);	
		}
		//标签为DF72的请求实体
		String strTagDF72 = "";
		if (!strDF72_Def.equals(""))
		{
			strTagDF72 = buildTlvField("DF72", strDF72_Def);	
		}
		//标签为DF73的请求实体
		String strTagDF73 = "";
		if (!strDF73_Def.equals(""))
		{
			strTagDF73 = buildTlvField("DF73", strDF73_Def);	
		}
		//标签为DF74的请求实体
		String strTagDF74 = "";
		if (!strDF74_Def.equals(""))
		{
			strTagDF74 = buildTlvField("DF74", strDF74_Def);	
		}
		//标签为DF35的请求实体
		String strTagDF35 = "";
		if (!strDFTagList.equals(""))
		{
			strTagDF35 = buildTlvField("DF35", strDFTagList);	
		}
		
		String tlvStr =	reqTag9A + strTag9F21 + reqTag9F02 + reqTag9F03 + reqTag9C + 
						strTagDF7C + strTagDF70 + strTagDF71 + strTagDF72 + strTagDF73 + 
						strTagDF74 + strTagDF35;
		CharUtils.logDebugTrace("BlueManager", "tlvStr::"+ tlvStr);
		String data001 = buildTlvField("01", tlvStr);
		byte[] bytes = CharUtils.hexToBytes(data001);
		// 改请求帧类型
		lastFrame = PackageOrderBuilder.buildOrderPacket(
				'A',
				'F',
				'/',
				'\u001c',
				'\b',//second=8
				sequence, bytes, '\u0003');		
		byte[] receiveRes = this.sendAndReceive(lastFrame, 0);
		CharUtils.logDebugTrace("BlueManager", "receiveRes::" + CharUtils.bytesToHex(receiveRes));
		if(null == receiveRes || 0 == receiveRes.length)
		{
			backResult.put("0000", "0001");
			return backResult;
		}
		if(2 == receiveRes.length && '0' == CharUtils.byteToChar(receiveRes[0]) && '7' == CharUtils.byteToChar(receiveRes[1]))
		{
			backResult.put("0000", "0002");
			return backResult;
		}
		//0000--00 00
		if(receiveRes.length > 5)
		{
			char code1 = CharUtils.byteToChar(receiveRes[4]);
			char code2 = CharUtils.byteToChar(receiveRes[5]);
			if('0' == code1 && '0' == code2)
			{
				backResult.put("0000", "0000");
				byte[] bytesData = new byte[receiveRes.length - 6];
				System.arraycopy(receiveRes, 6, bytesData, 0, bytesData.length);
				List<TlvElement> result = CharUtils.parseTlv(bytesData);
				if(result == null)
				{
					backResult.put("0000", "0001");
					return backResult;
				}
				String strData = result.get(0).getValue();
				if(strData == null || "".equals(strData))
				{
					backResult.put("0000", "0001");
					return backResult;
				}
				bytesData = CharUtils.hexToBytes(strData);

				List<TlvElement> tlv = CharUtils.parseTlv(bytesData);
				Map<String, String> map = CharUtils.tlvToMap(tlv, 2);
				if(map == null || map.size() <= 1)
				{
					backResult.put("0000", "0001");
					return backResult;
				}
				String strTag5A = "";
				if(map.get("5A") != null)
				{
					strTag5A = map.get("5A");
					strTag5A = strTag5A.substring(0, 6);
				}
				
				String strTag82 = "";
				if(map.get("82") != null)
				{
					strTag82 = map.get("82");
				}
				String strTag84 = "";
				if(map.get("84") != null)
				{
					strTag84 = map.get("84");
				}
				String strTag95 = "";
				if(map.get("95") != null)
				{
					strTag95 = map.get("95");
				}
				String strTag9A = "";
				if(map.get("9A") != null)
				{
					strTag9A = map.get("9A");
				}
				String strTag9C = "";
				if(map.get("9C") != null)
				{
					strTag9C = map.get("9C");
				}
				String strTag5F2A = "";
				if(map.get("5F2A") != null)
				{
					strTag5F2A = map.get("5F2A");
				}
				String strTag9F02 = "";
				if(map.get("9F02") != null)
				{
					strTag9F02 = map.get("9F02");
				}
				String strTag9F03 = "";
				if(map.get("9F03") != null)
				{
					strTag9F03 = map.get("9F03");
				}
				String strTag9F10 = "";
				if(map.get("9F10") != null)
				{
					strTag9F10 = map.get("9F10");
				}
				String strTag9F1A = "";
				if(map.get("9F1A") != null)
				{
					strTag9F1A = map.get("9F1A");
				}
				String strTag9F26 = "";
				if(map.get("9F26") != null)
				{
					strTag9F26 = map.get("9F26");
				}
				String strTag9F27 = "";
				if(map.get("9F27") != null)
				{
					strTag9F27 = map.get("9F27");
				}
				String strTag9F33 = "";
				if(map.get("9F33") != null)
				{
					strTag9F33 = map.get("9F33");
				}
				String strTag9F34 = "";
				if(map.get("9F34") != null)
				{
					strTag9F34 = map.get("9F34");
				}
				String strTag9F36 = "";
				if(map.get("9F36") != null)
				{
					strTag9F36 = map.get("9F36");
				}
				String strTag9F37 = "";
				if(map.get("9F37") != null)
				{
					strTag9F37 = map.get("9F37");
				}
				String strTag9F35 = "";
				if(map.get("9F35") != null)
				{
					strTag9F35 = map.get("9F35");
				}
				String strTag9F41 = "";
				if(map.get("9F41") != null)
				{
					strTag9F41 = map.get("9F41");
				}
				String strTag5F24 = "";
				if(map.get("5F24") != null)
				{
					strTag5F24 = map.get("5F24");
				}
				String strTag9F06 = "";
				if(map.get("9F06") != null)
				{
					strTag9F06 = map.get("9F06");
				}
				String strTag9F07 = "";
				if(map.get("9F07") != null)
				{
					strTag9F07 = map.get("9F07");
				}
				String strTag42 = "";		
				if(map.get("42") == null || "".equals(map.get("42")))
				{
					strTag42 = strTag5A;
				}
				else
				{
					strTag42 = map.get("42");
				}
				
				String strTag9F08 = "";
				if(map.get("9F08") != null)
				{
					strTag9F08 = map.get("9F08");
				}
				String strTag9F09 = "";
				if(map.get("9F09") != null)
				{
					strTag9F09 = map.get("9F09");
				}

				//这里要拼装55的的数据
				String strTag55 = buildTlv("9F33", strTag9F33)
				+ buildTlv("95", strTag95)
				+ buildTlv("9F1A", strTag9F1A)
				+ buildTlv("9A", strTag9A)
				+ buildTlv("9F37", strTag9F37)
				+ buildTlv("82", strTag82)
				+ buildTlv("9F36", strTag9F36)
				+ buildTlv("9F26", strTag9F26)
				+ buildTlv("9F10", strTag9F10)
				+ buildTlv("9C", strTag9C)
				+ buildTlv("9F02", strTag9F02)
				+ buildTlv("5F2A", strTag5F2A)
				+ buildTlv("9F03", strTag9F03)
				+ buildTlv("9F34", strTag9F34)
				+ buildTlv("9F27", strTag9F27)
				+ buildTlv("84", strTag84)
				+ buildTlv("9F35", strTag9F35)
				+ buildTlv("9F41", strTag9F41)
				+ buildTlv("9F06", strTag9F06)
				+ buildTlv("9F07", strTag9F07)
				+ buildTlv("42", strTag42)
				+ buildTlv("9F08", strTag9F08)
				+ buildTlv("9F09", strTag9F09)
				+ "9F1E083132333435363738";
				map.put("55", strTag55);
				map.put("5F24", strTag5F24);
				
				
				backResult.putAll(map);
				return backResult;
			}
			else if('0' == code1 && '7' == code2)//超时
			{
				backResult.put("0000", "0002");
				return backResult;
			}
			else if('0' == code1 && '6' == code2)//用户取消
			{
				backResult.put("0000", "0003");
				return backResult;
			}
			else if('0' == code1 && '2' == code2)//用户取消
			{
				backResult.put("0000", "0003");
				return backResult;
			}
		}
		backResult.put("0000", "0001");
		return backResult;
	}
	private static String buildTlv(String tag, String tlv) 
	{
		StringBuffer sb = new StringBuffer();
		sb.append(tag);
		sb.append(CharUtils.bytesToHex(CharUtils.stringToBytes((char) (tlv.length() / 2) + "")));
		sb.append(tlv);
		return sb.toString();
	}
	/**
	 * 第二次HOST返回交易，需要调用的接口
	 * 
	 * @param value
	 * @return
	 * 			success:
	 * 				ResponseCode
						0000 － 请求执行成功
						0001 －　请求执行错误
						0002 －　请求超时
			fail : ResponseCode
	 */
	public Map<String, String> dealPBOCStandTransTwo(int isArpc, String value)
	{
		CharUtils.logDebugTrace("BlueManager", "dealPBOCStandTrans_Two..." );
		Map<String, String> backResult = new HashMap<String, String>();
		if(value == null || value.equals(""))
		{
			value = "";
		}
		if(isArpc == 1 || (value.compareTo("") == 0))
		{
			lastFrame = PackageOrderBuilder.buildOrderPacket(
					'A',
					'F',
					'/',
					'\u001c',
					'\u0006',
					sequence, null, '\u0003');
		}
		else
		{
			byte[] bytesData1 = null;
			String strTag71 = "";
			String strTag72 = "";
			String strTag91 = "";
			String strTag8A = "";
			String strTag89 = "";
			
			CharUtils.logDebugTrace("BlueManager", "tlvStr::"+ value);
			bytesData1 = CharUtils.hexToBytes(value);
			CharUtils.intToBytes(isArpc);
			//parse
			List<TlvElement> list = null;
			if(bytesData1 != null)
			{
				list = CharUtils.parseTlv(bytesData1);
				if(list == null)
				{
					backResult.put("0000", "0001");
					return backResult;
				}
				Map<String, String> map = CharUtils.tlvToMap(list, 2);
			
				String tag8A = map.get("8A");
				if(tag8A != null && !"".equals(tag8A))
				{
					strTag8A = tag8A;
				}
				String tag89 = map.get("89");
				if(tag89 != null && !"".equals(tag89))
				{
					strTag89 = tag89;
				}
				String tag71 = map.get("71");
				if(tag71 != null && !"".equals(tag71))
				{
					strTag71 = tag71;
				}
				String tag72 = map.get("72");
				if(tag72 != null && !"".equals(tag72))
				{
					strTag72 = tag72;
				}
				String tag91 = map.get("91");
				if(tag91 != null && !"".equals(tag91))
				{
					strTag91 = tag91;
				}
			}
			
			if(strTag8A == null || "".equals(strTag8A)){}
			else
			{
				strTag8A = buildTlvField("8A", strTag8A);
			}
			
			if(strTag89 == null || "".equals(strTag89)){}
			else
			{
				strTag89 = buildTlvField("89", strTag89);
			}
			
			if(strTag71 == null || "".equals(strTag71)){}
			else
			{
				strTag71 = buildTlvField("71", strTag71);
			}
			if(strTag72 == null || "".equals(strTag72)){}
			else
			{
				strTag72 = buildTlvField("72", strTag72);
			}
			if(strTag91 == null || "".equals(strTag91)){}
			else
			{
				strTag91 = buildTlvField("91", strTag91);
			}
			
			String tlvStr = value;

			String now01 = buildTlvField("01", tlvStr);
			byte[] bytes = CharUtils.hexToBytes(now01);
			lastFrame = PackageOrderBuilder.buildOrderPacket(
					'A',
					'F',
					'/',
					'\u001c',
					'\u0006',
					sequence, bytes, '\u0003');
			
		}
		
		byte[] receiveRes = this.sendAndReceive(lastFrame, 0);
		CharUtils.logDebugTrace("BlueManager", "receiveRes::" + CharUtils.bytesToHex(receiveRes));
		if(null == receiveRes || 0 == receiveRes.length)
		{
			backResult.put("0000", "0001");
			return backResult;
		}
		if(2 == receiveRes.length && '0' == CharUtils.byteToChar(receiveRes[0]) && '7' == CharUtils.byteToChar(receiveRes[1]))
		{
			backResult.put("0000", "0002");
			return backResult;
		}
		if(receiveRes.length > 5)
		{
			char code1 = CharUtils.byteToChar(receiveRes[4]);
			char code2 = CharUtils.byteToChar(receiveRes[5]);
			if('0' == code1 && '0' == code2)
			{
				backResult.put("0000", "0000");
				byte[] bytesData = new byte[receiveRes.length - 6];
				System.arraycopy(receiveRes, 6, bytesData, 0, bytesData.length);
				List<TlvElement> result = CharUtils.parseTlv(bytesData);
				if(result == null)
				{
					backResult.put("0000", "0001");
					return backResult;
				}
				Map<String, String> map = CharUtils.tlvToMap(result, 2);
				String strData = result.get(0).getValue();
				if(strData == null || "".equals(strData))
				{
					backResult.put("0000", "0001");
					return backResult;
				}

				bytesData = CharUtils.hexToBytes(strData);
				List<TlvElement> tlv = CharUtils.parseTlv(bytesData);
				if(tlv == null)
				{
					backResult.put("0000", "0001");
					return backResult;
				}

				Map<String, String> resultMap = CharUtils.tlvToMap(tlv, 2);
				backResult.putAll(resultMap);
				return backResult;
			}
			else if('0' == code1 && '7' == code2)//超时
			{
				backResult.put("0000", "0002");
				return backResult;
			}

		}
		backResult.put("0000", "0001");
		return backResult;
	}
	
	
	
	/**
	 * 取消交易
	 * 
	 * @return ResponseCode
	 */
	public boolean cancelTrans()
	{
		CharUtils.logDebugTrace("BlueManager", "cancleTrans()");
		this.nextSequence();
		String now00 = "00";
		byte[] bytes = CharUtils.hexToBytes(now00);
		lastFrame = PackageOrderBuilder.buildOrderPacket(
				'A',
				'F',
				'/',
				'\u001d',
				'\b', //取消交易
				sequence, bytes, '\u0003');
		
		final byte[] receiveRes = this.sendAndReceive(lastFrame, 10);
		CharUtils.logDebugTrace("BlueManager", "receiveRes::" + CharUtils.bytesToHex(receiveRes));
		return checkResponse(receiveRes, '\u001d', '\b');
	}
	
	/**
	 * 发送取消指令，发出之后立即返回，不等待
	 * 
	 * @return
	 */
	public boolean sendCancelOnly()
	{
		this.nextSequence();
		String now00 = "00";
		byte[] bytes = CharUtils.hexToBytes(now00);
		lastFrame = PackageOrderBuilder.buildOrderPacket(
				'A',
				'F',
				'/',
				'\u001d',
				'\b', //取消交易
				sequence, bytes, '\u0003');
		
		final byte[] bytesData = lastFrame;
		if(null != bytesData)
		{
			CharUtils.logDebugTrace("BlueManager", "sendOrder_onlySend::endBytes::" + CharUtils.bytesToHex(bytesData));
		}
		else
		{
			CharUtils.logError("BlueManager", "sendBytes is null...");
		}
		int sendCount = transport.sendCommand(bytesData, 30);
		CharUtils.logDebugTrace("BlueManager", "cancleTrans_onlySend::sendCount::" + sendCount);
		if(sendCount > 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * 判断当前Socket状态
	 * 
	 * @return
	 */
	public boolean isReady()
	{
		return transport.disconnect();
	}

	/**
	 * 注册BT接收器
	 */

	private void regisitBluetoothReceiver() {
			CharUtils.logDebugTrace("BlueManager", "regisitBluetoothReceiver...");
			isRegistered = true;
			final IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
			filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			contextRef.get().registerReceiver(receiver, filter);
	}
	
	
	/**
	 * 解注册BT接收器
	 */
	private void unregisterBluetoothReceiver()
	{
		CharUtils.logDebugTrace("BlueManager", "unRegistReceive...isRegist::" + isRegistered);
		if(isRegistered)
		{
			contextRef.get().unregisterReceiver(receiver);
		}
		isRegistered = false;
	}
	
	private void nextSequence()
	{
		if(0xff == sequence)
		{
			sequence = 0x01;
		}
		else
		{
			sequence += 2;
		}
	}
	
	private byte[] sendAndReceive(byte[] sendBytes, int timeout)
	{
			if(timeout <= 0)
			{
				timeout = 30;
			}
			final byte[] bytesData = sendBytes;
			
			if(null != bytesData)
			{
				CharUtils.logDebugTrace("BlueManager", "sendBytes::" + CharUtils.bytesToHex(bytesData));
			}
			else
			{
				CharUtils.logError("BlueManager", "sendBytes is null...");
			}
			byte[] revBytes = transport.sendAndReceive(bytesData, timeout);
			if(null != revBytes)
			{
				if(2 == revBytes.length && '0' == CharUtils.byteToChar(revBytes[0]) && '7' == CharUtils.byteToChar(revBytes[1]))
				{
					return revBytes;
				}
				CharUtils.logDebugTrace("BlueManager", "revBytes::" + CharUtils.bytesToHex(revBytes));
				revBytes = verifyFrame(revBytes);
			}
			else 
			{
				return null;
			}
			CharUtils.logDebugTrace("BlueManager", "verifyReVXXX return::" + CharUtils.bytesToHex(revBytes));
			return revBytes;
	}
	
	private static byte[] verifyFrame(byte[] receiveBytes)
	{
		if(null == receiveBytes || receiveBytes.length < 4)
		{
			return null;
		}
		char lenH = CharUtils.byteToChar(receiveBytes[2]);
		char lenL = CharUtils.byteToChar(receiveBytes[3]);
		
		CharUtils.logDebugTrace("BlueManager", "lenH::" + (int)lenH + ">>>" + "lenL::" + (int)lenL);
		
		//获取实际的数据长度
		int dataSize = (lenH << 8) + lenL;
		CharUtils.logDebugTrace("BlueManager", "dataLen::" + dataSize);
		if(dataSize < 0 || dataSize > receiveBytes.length - 6)
		{
			CharUtils.logDebugTrace("BlueManager", "frame length mismatch...");
			return null;
		}
		
		//截取LRC校验的数据
		byte[] lrcData = new byte[dataSize + 4];
		System.arraycopy(receiveBytes, 2, lrcData, 0, dataSize + 4);
		
		String lrcDataStr = new String(CharUtils.bytesToChars(lrcData));
		if(!CharUtils.checkLrc(lrcDataStr))
		{
			//校验失败
			CharUtils.logDebugTrace("BlueManager", "LRC 校验失败...");
			return null;
		}
		byte[] dataByte = new byte[dataSize];
		System.arraycopy(receiveBytes, 4, dataByte, 0, dataSize);
		return dataByte;
	}
	public List<ScannedDevice> getDevices() 
	{
		return devices;
	}
	public static String buildTlvField(String tag, String tlv)
	{
		int dataSize = tlv.length();
		String tlvString = "";
		if(dataSize <= 0xfe)
		{
			StringBuffer sb = new StringBuffer();
			sb.append(tag);
			sb.append(CharUtils.bytesToHex(CharUtils.stringToBytes((char) (dataSize/2) + "")));
			sb.append(tlv);
			tlvString = sb.toString();
		}
		else if(0x100 <= dataSize && dataSize <= 0x1fe)
		{
			StringBuffer sb = new StringBuffer();
			sb.append(tag);
			sb.append("81");
			sb.append(CharUtils.bytesToHex(CharUtils.stringToBytes((char) (dataSize/2) + "")));
			sb.append(tlv);
			tlvString = sb.toString();
		}
		else
		{
			StringBuffer sb = new StringBuffer();
			sb.append(tag);
			sb.append("82");
			int dataH = (dataSize/2) >> 8;
			int dataL = (dataSize/2) & 0xFF;
			sb.append(CharUtils.bytesToHex(CharUtils.stringToBytes((char) dataH + "")));
			sb.append(CharUtils.bytesToHex(CharUtils.stringToBytes((char) dataL + "")));
			sb.append(tlv);
			tlvString = sb.toString();
		}
		return tlvString;
	}

	private static boolean checkResponse(byte[] receiveBytes, char code1, char code2)
	{
		if(null == receiveBytes || receiveBytes.length < 6)
		{
			return false;
		}
		//校验ID
		byte[] id = new byte[]{receiveBytes[1], receiveBytes[2]};
		CharUtils.logDebugTrace("BlueManager", "id::" + CharUtils.bytesToHex(id));
		if(CharUtils.byteToChar(receiveBytes[1]) != code1 || CharUtils.byteToChar(receiveBytes[2]) != code2)
		{
			return false;
		}
		//执行结果00 00
		id = new byte[]{receiveBytes[4], receiveBytes[5]};
		CharUtils.logDebugTrace("BlueManager", "id::" + CharUtils.bytesToHex(id));
		if(CharUtils.byteToChar(receiveBytes[4]) != '0' || CharUtils.byteToChar(receiveBytes[5]) != '0')
		{
			return false;
		} 
		return true;
	}
}
