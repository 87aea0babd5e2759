/*
 * Receives the card reader library's SwipeListener callbacks, logs each payload, and turns every
 * event into a numeric message on an Android Handler. Results the handler's receiver needs are
 * written onto the WatchTransHelper singleton before the matching message is sent, so the receiver
 * reads them from there rather than from the message. Until setHandler is called, callbacks only
 * log, and most results are not stored; terminalSerial, pendingData and lastMessage are stored
 * either way. Card, track, PIN and chip values go through mask before reaching Log.
 */
package com.ralvario.finosdk.helpers.device;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zenrebex.pos.library.swipe.BlueDevice;
import com.zenrebex.pos.library.swipe.CardType;
import com.zenrebex.pos.library.swipe.SwipeListener;
import com.ralvario.finosdk.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import com.ralvario.finosdk.helpers.HexUtil;

public class DeviceCallback  implements SwipeListener {

    /**
     * Null until setHandler is called; every callback checks it before storing results or sending,
     * so it can be swapped or cleared between events.
     */
    Handler handler;
    /**
     * Holds the same list object last passed to onDevicesFound, and stays null until the first
     * scan result arrives.
     */
    List<BlueDevice> deviceList = null;

    Context context;

    /**
     * The context must be non-null, because the connect and disconnect callbacks read string
     * resources through it.
     */
    public DeviceCallback(Context context){
        this.context = context;
    }

    public void logMessage(String msg){
    }

    public void setHandler(Handler h) {
        handler = h;
    }

    // keeps card and PIN data out of the log
    private static String mask(String value) {
        // A null value stays null so the log still shows a missing key as "null"; any other value,
        // including an empty string, is logged as four asterisks.
        return value == null ? null : "****";
    }

    @Override
    public void onScanFinished() {
        Log.i("ttt", ">>> onDeviceScanStopped....");
        logMessage("onDeviceScanStopped....");

        if (handler!=null) {
            handler.sendEmptyMessage(1002);
        }
    }

    @Override
    public void onDevicesFound(List<BlueDevice> deviceAddressList) {

        Log.i("ttt", ">>> onDeviceListRefresh....");
        // The list must be non-null; size() is called on it for the logging loop before anything
        // else uses it.
        for(int i=0;i<deviceAddressList.size();i++) {
            Log.i("ttt", "   #" + i + "  Name=" + deviceAddressList.get(i).getName() + " Mac=" +deviceAddressList.get(i).getAddress() + " Rssi=" +deviceAddressList.get(i).getRssi());
        }

        logMessage("onDeviceListRefresh....");
        if (handler!=null) {
            handler.sendEmptyMessage(1001);
        }
        // Assigned after the notification is posted, and replaced on each refresh rather than
        // merged with earlier results.
        deviceList = deviceAddressList;

        for (int i = 0 ; i < deviceAddressList.size(); i++) {
            logMessage("[devicename: " + deviceAddressList.get(i).getName() + "]\n[deviceaddress: " + deviceAddressList.get(i).getAddress() + "]");
        }


    }

    @Override
    public void onConnected() {
        Log.i("ttt", ">>> onDeviceConnected....");
        // Resource lookups here and in the next two callbacks run whether or not a handler is set.
        logMessage(context.getResources().getString(R.string.listener_connect_device_success));

        if (handler!=null) {
            handler.sendEmptyMessage(1010);
        }

    }

    @Override
    public void onConnectFailed() {
        Log.i("ttt", ">>> onDeviceConnectedFailed....");
        logMessage(context.getResources().getString(R.string.listener_connect_device_fail));

        if (handler!=null) {

            handler.sendEmptyMessage(1012);
        }

    }

    @Override
    public void onDisconnected() {
        Log.i("ttt", ">>> onDeviceDisconnected....");
        logMessage(context.getResources().getString(R.string.listener_disconnected));

        if (handler!=null) {

            handler.sendEmptyMessage(1011);
        }
    }

    @Override
    public void onIdle() {
        Log.i("ttt", ">>> onWaitingForDevice....");
        logMessage("onWaitingForDevice....");
        if (handler!=null) {
            handler.sendEmptyMessage(1021);
        }
    }

    @Override
    public void onTagsRead(Map<String, String> deviceInfos) {
        Log.i("ttt", ">>> onReturnDeviceInfo....");

        if (handler!=null) {

            // tagMap is set only when a handler exists. terminalSerial and pendingData below are set
            // either way.
            WatchTransHelper.getInstance().tagMap = deviceInfos;
            handler.sendEmptyMessage(1064);
        }



        // The serial and the DEVRANDOM value below are stored even without a handler, so they are
        // available after any info read; a missing key stores null.
        WatchTransHelper.getInstance().terminalSerial = deviceInfos.get("TERMINALSN");
        Log.i("ttt", "   TERMINALSN: " +  WatchTransHelper.getInstance().terminalSerial);
        Log.i("ttt", "   KSN: " + deviceInfos.get("KSN"));
        Log.i("ttt", "   INIT: " + deviceInfos.get("INIT"));
        Log.i("ttt", "   MPOS: " + deviceInfos.get("MPOS"));
        // FIRMWARE_VERSION arrives as hex text and is decoded to bytes, then to a String with the
        // platform default charset for the log line.
        Log.i("ttt", "   FIRMWARE_VERSION: " + new String(HexUtil.hexToBytes(deviceInfos.get("FIRMWARE_VERSION"))));
        WatchTransHelper.getInstance().pendingData = deviceInfos.get("DEVRANDOM");
        Log.i("ttt", "   RANDOM: " + WatchTransHelper.getInstance().pendingData);

        Log.i("ttt", "   deviceInfos");
        // Raw iteration with casts works because the map's declared types are String to String;
        // values here are logged unmasked.
        Set entries = deviceInfos.entrySet();
        for (Iterator it = entries.iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry)it.next();
            String key = (String)entry.getKey();
            String value = (String)entry.getValue();
            Log.i("ttt", "      key=" + key + " value=" + value);
        }

        // Runs on every device-info read, after the serial and random value are stored,
        // independent of the handler.
        WatchTransHelper.getInstance().afHelper.addFlags(1);

        logMessage("deviceInfos:");
        logMessage("\tTERMINALSN: " + deviceInfos.get("TERMINALSN"));
        logMessage("\tKSN: " +deviceInfos.get("KSN"));
        logMessage("\tINIT: " + deviceInfos.get("INIT"));
        logMessage("\tMPOS: " +deviceInfos.get("MPOS"));
        logMessage("\tFIRMWARE_VERSION: " + deviceInfos.get("FIRMWARE_VERSION"));
        logMessage("\tRANDOM: " + deviceInfos.get("DEVRANDOM"));
    }

    @Override
    public void onNumbersRead(Map<String, Integer> deviceBatteryParams) {
        Log.i("ttt", ">>> onDeviceBatteryParam....");
        logMessage("onDeviceBatteryParam....");

        if (handler!=null) {

            WatchTransHelper.getInstance().lengthMap = deviceBatteryParams;
            handler.sendEmptyMessage(1065);
        }


        // Auto-unboxing needs BATTERY_CHARGE_STATUS in the map; a missing key makes get return
        // null and unboxing throws NullPointerException. The value 1 logs as charging and every
        // other value as not charging.
        int isCharging = deviceBatteryParams.get("BATTERY_CHARGE_STATUS");
        if (isCharging == 1) {
            Log.i("ttt", "   charge status: " + isCharging + " charging");
        } else {
            Log.i("ttt", "   charge status: " + isCharging + " not charging");
        }
        Log.i("ttt", "   power: " + deviceBatteryParams.get("BATTERY_POWER") + "  level:=[0,1,2,3]");

        Log.i("ttt", "   DeviceBatteryParam");
        Set entries = deviceBatteryParams.entrySet();
        for (Iterator it = entries.iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry)it.next();
            String key = (String)entry.getKey();
            int value = (Integer) entry.getValue();
            Log.i("ttt", "      key=" + key + " value=" + value);
        }
    }

    @Override
    public void onProgress() {
        Log.i("ttt", ">>> onWaitingForCardSwipe....");

        if (handler!=null) {
            handler.sendEmptyMessage(1021);
        }

        logMessage("WaitingForCardSwipe....");
    }

    /**
     * Shared by onStatusCode (type 1, numeric code as text) and onMessage (type 2, message text),
     * so the receiver tells the two apart by errorCodeType.
     */
    private void reportError(String s, int type) {
        // Reading the field once means the null check and the send use the same handler even if
        // setHandler runs in between.
        Handler sessionHandler = handler;

        if (sessionHandler!=null) {
            // Code and type are written before message 1051 is sent so the receiver finds them
            // already set.
            WatchTransHelper.getInstance().lastErrorCode = s;
            WatchTransHelper.getInstance().errorCodeType = type;
            sessionHandler.sendEmptyMessage(1051);
        }
        // The description lookup and error log happen even without a handler.
        String str = ErrorCodeTable.getInstance().getDescription(s, type);
        Log.e("ttt", "   ** " + str);
    }

    @Override
    public void onStatusCode(int errorCode) {
        Log.i("ttt", ">>> onError....");
        Log.i("ttt", "   errorCode=" + errorCode);

        reportError(String.valueOf(errorCode), 1);

        logMessage("onError...." + errorCode);
    }

    @Override
    public void onMessage(String errorMsg) {
        Log.i("ttt", ">>> onEMVErrorCode....");
        Log.i("ttt", "   errorMsg=" + errorMsg);

        try {
            // Any exception from storing or looking up the message is printed, and the log line
            // after it still runs.
            reportError(errorMsg, 2);
        }catch (Exception e) {
            e.printStackTrace();
        }

        logMessage("onError...." + errorMsg);
    }

    @Override
    public void onDataRead(Map<String, String> cardInfos) {
        Log.i("ttt", ">>> onReturnCardInfo....");

        if (handler!=null) {

            // The whole card map is stored unmasked for the receiver of message 1023.
            WatchTransHelper.getInstance().extraFields = cardInfos;
            handler.sendEmptyMessage(1023);
        }


        Log.i("ttt", "   isIC=" + cardInfos.get("ICCARDFLAG"));
        Log.i("ttt", "   CardNumber: " + mask(cardInfos.get("CARDNUMBER")));
        Log.i("ttt", "   expired: " + cardInfos.get("EXPIRED"));
        Log.i("ttt", "   CRDSQN: " + cardInfos.get("CRDSQN"));
        Log.i("ttt", "   track1length: " + cardInfos.get("TRACK1LENGTH"));
        Log.i("ttt", "   track1: " + mask(cardInfos.get("TRACK1")));
        Log.i("ttt", "   track2length: " + cardInfos.get("TRACK2LENGTH"));
        Log.i("ttt", "   track2: " + mask(cardInfos.get("TRACK2")));
        Log.i("ttt", "   track3length: " + cardInfos.get("TRACK3LENGTH"));
        Log.i("ttt", "   track3: " + mask(cardInfos.get("TRACK3")));

        String icdataStr = cardInfos.get("ICDATA");
        Log.i("ttt", "   icdata: " + mask(icdataStr));

        //indicates an IC card
        if (cardInfos.get("ICCARDFLAG")!=null && Integer.parseInt(cardInfos.get("ICCARDFLAG")) == 1) {
            Log.i("ttt", "     ** Please get the GAC1 result (ARQC/AAC/TC) by checking the 9F27 value in icdata");
            // icdata is hex text; it is turned into bytes so the TLV search can look for tag 9F27.
            byte[] buf = HexUtil.hexToBytes(icdataStr);
            byte[] GAC1Result = TlvParser.findTlvValue(buf, 0, 0x9F27, true);
            if (GAC1Result == null) {
                Log.e("ttt", "       9F27=null");
            } else {
                // The top two bits of the first 9F27 byte pick the result: 0x80 & 0xC0 = 0x80,
                // shifted by 6 gives 2 (ARQC); 0x40 gives 1 (TC); 0x00 gives 0 (AAC); 0xC0 gives 3
                // and falls to the last branch.
                byte GAC1Value = (byte) ((GAC1Result[0] & 0xC0) >> 6);
                if (GAC1Value == 0x00) {
                    Log.d("ttt", "       9F27=" + HexUtil.toHexString(GAC1Result) + " (AAC)");
                } else if (GAC1Value == 0x01) {
                    Log.d("ttt", "       9F27=" + HexUtil.toHexString(GAC1Result) + " (TC)");
                } else if (GAC1Value == 0x02) {
                    Log.d("ttt", "       9F27=" + HexUtil.toHexString(GAC1Result) + " (ARQC)");
                } else {
                    Log.e("ttt", "       9F27=" + HexUtil.toHexString(GAC1Result) + " (AAR) unsupported !!!");
                }
                // Bit 3 is tested on its own: 0x88 & 0x08 = 0x08, shifted by 3 gives 1, so an ARQC
                // byte of 0x88 also logs the advice line.
                GAC1Value = (byte) ((GAC1Result[0] & 0x08) >> 3);
                if (GAC1Value == 0x01) {
                    Log.d("ttt", "       need advice");
                }
            }
        }

        Log.i("ttt", "   needpin: " + cardInfos.get("NEEDPIN"));
        try {
            // NEEDPIN is parsed only after ICCARDFLAG equals 1 by short-circuit; if NEEDPIN is
            // absent, parseInt(null) throws and the catch below absorbs it.
            if (cardInfos.get("ICCARDFLAG")!=null && Integer.parseInt(cardInfos.get("ICCARDFLAG")) == 1 && Integer.parseInt(cardInfos.get("NEEDPIN")) == 1) {
                Log.i("ttt", "     ** Need Online PIN of the CVM checking result");
                Log.i("ttt", "     ** Now the ICS didn't support 'Bypass PIN Entry'");
            }
        }catch(Exception e) {
            //No NEEDPIN in cardInfos
            e.printStackTrace();
        }
        Log.i("ttt", "   pinblock: " + mask(cardInfos.get("PINBLOCK")));
        Log.i("ttt", "   ENCTRACK: " + mask(cardInfos.get("ENCTRACK")));
        Log.i("ttt", "   NEEDINSERTICC: " + cardInfos.get("NEEDINSERTICC"));
        try {
            // A non-numeric NEEDINSERTICC throws inside the try, so the rest of the method still
            // runs.
            if (cardInfos.get("NEEDINSERTICC")!=null && Integer.parseInt(cardInfos.get("NEEDINSERTICC")) == 1) {
                Log.i("ttt", "   ** There is chip on card, Please use MSR data for fallback, or show 'Please insert card'");
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        Log.i("ttt", "   cardInfos");
        Set entries = cardInfos.entrySet();
        for (Iterator it = entries.iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry)it.next();
            String key = (String)entry.getKey();
            String value = (String)entry.getValue();
            Log.i("ttt", "      key=" + key + " value=" + mask(value));
        }

        logMessage("onReturnCardInfo....");

        // This test compares the text to "01", unlike the numeric checks above: a flag of "1"
        // counts as IC for the 9F27 check but takes the else branch here. The two branches differ
        // only in the icdata and CRDSQN lines.
        if(cardInfos.get("ICCARDFLAG")!=null && cardInfos.get("ICCARDFLAG").equals("01")){ // this is for IC card
            logMessage("CardNumber: " + cardInfos.get("CARDNUMBER"));
            logMessage("track2length: " + cardInfos.get("TRACK2LENGTH"));
            logMessage("track2: " + cardInfos.get("TRACK2"));
            logMessage("track3length: " +cardInfos.get("TRACK3LENGTH"));
            logMessage("track3: " + cardInfos.get("TRACK3"));
            logMessage("needpin: " + cardInfos.get("NEEDPIN"));
            logMessage("icdata: " + cardInfos.get("ICDATA"));
            logMessage("CRDSQN: " + cardInfos.get("CRDSQN"));
            logMessage("expired: " + cardInfos.get("EXPIRED"));
            logMessage("pinblock: " + cardInfos.get("PINBLOCK"));

        }else {
            logMessage("CardNumber: " + cardInfos.get("CARDNUMBER"));
            logMessage("track2length: " + cardInfos.get("TRACK2LENGTH"));
            logMessage("track2: " + cardInfos.get("TRACK2"));
            logMessage("track3length: " +cardInfos.get("TRACK3LENGTH"));
            logMessage("track3: " + cardInfos.get("TRACK3"));
            logMessage("needpin: " + cardInfos.get("NEEDPIN"));
            logMessage("expired: " + cardInfos.get("EXPIRED"));
            logMessage("pinblock: " + cardInfos.get("PINBLOCK"));
        }
        logMessage("onReturnCardInfo..end.");

    }

    @Override
    public void onErrorCode(int code) {
        Log.i("ttt", ">>> onTimeout....");
        if (handler!=null)
            handler.sendEmptyMessage(1050);

    }

    @Override
    public void onProgress(float progress) {
        Log.i("ttt", ">>> onUpdataFirmwareProcess....");
        Log.i("ttt", "   process=" + progress);

        if (handler!=null) {
            // obtainMessage takes a pooled Message with what set to 1071; the progress float is
            // boxed into obj for the receiver.
            Message msg = handler.obtainMessage(1071);
            msg.obj = progress;
            handler.sendMessage(msg);
        }
        logMessage("process : " + progress + "\n");


    }

    @Override
    public void onStarted() {
        Log.i("ttt", ">>> onNeedInsertICCard....");
        if (handler!=null) {
            handler.sendEmptyMessage(1020);
        }
        logMessage("Need to read IC card, please insert card");
    }

    @Override
    public void onResult(int resultCode, String chipData) {
        Log.i("ttt", ">>> onPBOCTwo....");

        // Only result code 1 is logged as approved; every other value is logged as declined.
        if (resultCode == 1) {
            Log.i("ttt", "   result=" + resultCode + " (Approved)");
        } else {
            Log.i("ttt", "   result=" + resultCode + " (Declined)");
        }

        if (handler!=null) {

            // Result and chip data are stored before message 1040 so the receiver reads them with
            // the notification.
            WatchTransHelper.getInstance().emvResult = resultCode;
            WatchTransHelper.getInstance().chipData = chipData;
            handler.sendEmptyMessage(1040);
        }



        //chipData is TLV formatted
        Log.i("ttt", "   chipdata=" + mask(chipData));


        //get the Issuer Script Result (DF31) from chip data
        if (chipData != null) {
            // chipData is hex TLV text; the DF31 search runs only when it is non-null, so a null
            // chip result logs no DF31 line at all.
            byte[] DF31Value = TlvParser.findTlvValue(HexUtil.hexToBytes(chipData), 0, 0xDF31, true);
            if (DF31Value != null) {
                Log.i("ttt", "   ** Issuer Script Result (DF31): " + HexUtil.toHexString(DF31Value));
            } else {
                Log.i("ttt", "   ** Issuer Script Result (DF31): null");
            }
        }

    }

    @Override
    public void onSwipeResult(CardType cardType, boolean needPin, int pointerType, int pointerValue) {

        Log.i("ttt", ">>> onDetectedCard....");
        Log.i("ttt", "    cardType=" + cardType);
        Log.i("ttt", "    needPinResult=" + needPin);
        Log.i("ttt", "    pinType=" + pointerType);
        Log.i("ttt", "    retriesNumber=" + pointerValue);
        // Switching on an enum requires cardType to be non-null; a null value throws
        // NullPointerException here, before the handler is told.
        switch(cardType) {
            case ALL_CARD:
                Log.i("ttt", "   cardType=" + cardType + " (ALL_CARD)");
                break;
            case IC_CARD:
                Log.i("ttt", "   cardType=" + cardType + " (IC_CARD)");
                break;
            case MAGNETIC_CARD:
                Log.i("ttt", "   cardType=" + cardType + " (MAGNETIC_CARD)");
                break;
            case RF_CARD:
                Log.i("ttt", "   cardType=" + cardType + " (RF_CARD)");
                break;
            default:
                Log.i("ttt", "   cardType=" + cardType + " (unknown)");
        }

        logMessage("Card detected:"+cardType.toString());

        if (handler!=null) {

            // The card mode is stored for every detected type, but the PIN flag, PIN type and
            // retry count are stored only for IC_CARD, so after a magnetic or RF detection those
            // fields keep their earlier values.
            WatchTransHelper.getInstance().anfuCardMode = cardType;
            if(WatchTransHelper.getInstance().anfuCardMode == CardType.IC_CARD){
                WatchTransHelper.getInstance().keyReady = needPin;
                WatchTransHelper.getInstance().errorCode = pointerType;
                WatchTransHelper.getInstance().maxRetries = pointerValue;
            }

            handler.sendEmptyMessage(1022);
        }


    }

    @Override
    public void onCancelled() {
        Log.i("ttt", ">>> onCancleSwipe....");

        if (handler!=null) {

            handler.sendEmptyMessage(1031);
        }

        logMessage("onCancleSwipe");
    }

    @Override
    public void onExtraRead(Map<String, String> pinInfos) {
        Log.i("ttt", ">>> onReturnPinBlock....");
        Log.i("ttt", "   pinBlock: " + mask(pinInfos.get("PINBLOCK")));

        if (handler!=null) {

            // The PIN map is stored before message 1025 is sent so the receiver can read it with
            // the notification.
            WatchTransHelper.getInstance().responseFields = pinInfos;

            handler.sendEmptyMessage(1025);
        }


        // PINBLOCK must be present; a missing key throws NullPointerException on length(), while
        // an empty string means Enter was pressed without digits.
        if (pinInfos.get("PINBLOCK").length() == 0) {
            Log.i("ttt", "   *** Pressed ENTER directlly ***");
        }

        logMessage("pinBlock: " + pinInfos.get("PINBLOCK"));
        Log.i("ttt", "   pinInfo");
        Set entries = pinInfos.entrySet();
        for (Iterator it = entries.iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry)it.next();
            String key = (String)entry.getKey();
            String value = (String)entry.getValue();
            Log.i("ttt", "      key=" + key + " value=" + mask(value));
        }

    }

    @Override
    public void onInfo(String money) {
        Log.i("ttt", ">>> onReturnMoney....");
        Log.i("ttt", "   money=" + money);

        if (handler!=null) {

            // The amount string is only logged; the receiver of message 1080 gets no value through
            // the singleton.
            handler.sendEmptyMessage(1080);
        }

        logMessage("money : " + money + "\n");
    }

    @Override
    public void onDone() {
        Log.i("ttt", ">>> onUpdataFirmwareSuccess....");

        if (handler!=null) {
            handler.sendEmptyMessage(1070);
        }

    }


    @Override
    public void onWaiting() {

        Log.i("ttt", ">>> onPressCancelKey....");

        if (handler!=null) {

            handler.sendEmptyMessage(1030);
        }

        logMessage("User clicks cancel button");
    }

    @Override
    public void onTimeout2() {
        Log.i("ttt", ">>> onGenerateQRCodeSuccess....");

        if (handler!=null) {

            handler.sendEmptyMessage(1061);
        }

        logMessage("QR code generated successfully!");
    }

    @Override
    public void onWarning(String data) {
        Log.i("ttt", ">>> onGetESignatureData....");
        Log.i("ttt", "   data=" + data);

        if (handler!=null) {

            handler.sendEmptyMessage(1060);
        }

        logMessage("data : ");
        logMessage(data + "\n");
    }

    @Override
    public void onListRead(ArrayList<String> logLines) {

        if (handler!=null) {

            // The list is stored and message 1069 sent before the null and empty check, so the
            // receiver may see a null or empty list.
            WatchTransHelper.getInstance().lines = logLines;

            handler.sendEmptyMessage(1069);
        }

        Log.i("ttt", ">>> onReturnDeviceLog....");
        // A null or empty list logs one line and returns, so the finished line is logged only when
        // at least one entry was printed.
        if (null == logLines || logLines.size() == 0) {
            Log.i("ttt", "   device log: null");
            return;
        }

        for (int i = 0; i < logLines.size(); i++) {
            Log.i("ttt", "   #" + i + ": " + logLines.get(i));
        }
        Log.i("ttt", "   device log: finished");



    }

    @Override
    public void onError2(String tlvData) {
        Log.i("ttt", ">>> onGetEMVTlvDataList....");
        Log.i("ttt", "   s=" + mask(tlvData));

        if (tlvData != null) {
            // Stored even without a handler; a null argument leaves the previous lastMessage in
            // place rather than clearing it.
            WatchTransHelper.getInstance().lastMessage = new String(tlvData);
        }

        if (handler!=null) {

            handler.sendEmptyMessage(1082);
        }

    }

    @Override
    public void onUnlocked() {
        Log.i("ttt", ">>> onSetEMVTlvDataSuccess....");

        // This and the next two callbacks only log and post a fixed code, passing no data through
        // the singleton.
        if (handler!=null) {

            handler.sendEmptyMessage(1083);
        }

    }

    @Override
    public void onFinished() {
        Log.i("ttt", ">>> onLoadParameterSuccess....");

        if (handler!=null) {

            handler.sendEmptyMessage(1084);
        }

    }

    @Override
    public void onRetry() {
        Log.i("ttt", ">>> onLoadParameterFail....");

        if (handler!=null) {

            handler.sendEmptyMessage(1085);
        }

    }

    /**
     * Unlike the other callbacks, a reset only logs and sends nothing to the handler.
     */
    @Override
    public void onReset() {
        Log.i("ttt", ">>> onReset....");
    }
}
