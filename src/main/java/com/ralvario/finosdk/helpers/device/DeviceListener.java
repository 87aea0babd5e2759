/*
 * Receives card-reader callbacks from the library's CardSwipeCallback, logs each one under the tag
 * "ttt", and forwards it to an optional Android Handler as an empty message whose what code
 * identifies the event. Most messages carry no payload, so the data for a callback is first
 * written into fields of the WatchTransHelper singleton, and only then is the code queued; the
 * handler reads those fields when it processes the message on its looper. Nothing is forwarded
 * until setHandler supplies a handler, but some callbacks still update WatchTransHelper fields
 * without one. Card numbers, tracks, PIN blocks and chip data pass through redact before reaching
 * Log.
 */
package com.ralvario.finosdk.helpers.device;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ralvario.finosdk.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import com.ralvario.finosdk.helpers.HexUtil;

public class DeviceListener implements com.rentevan.pos.library.cardswipe.CardSwipeCallback {

    /**
     * Target for all forwarded events; null until setHandler is called, and every send in this
     * class is guarded by a null check on it.
     */
    Handler handler;
    /**
     * Holds the list object from the last onDevicesFound call, the same reference that was passed
     * in; null until the first scan result arrives.
     */
    List<com.rentevan.pos.library.cardswipe.ScannedDevice> deviceList = null;
    /**
     * Used only to resolve the connect, connect-failure and disconnect texts from string
     * resources.
     */
    Context context;

    public DeviceListener(Context context){
        this.context = context;
    }

    /**
     * Receives the text lines built by the callbacks; the body is empty, so the strings passed
     * here have no effect unless a subclass overrides it.
     */
    public void logMessage(String message){
    }

    /**
     * Callbacks read this field at the moment they run, so events after the call go to the new
     * handler, and passing null stops forwarding.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    // keeps card and PIN data out of the log, only its length is shown
    private static String redact(String value) {
        if (value == null) {
            return null;
        }
        return "<" + value.length() + " chars hidden>";
    }

    @Override
    public void onScanFinished() {
        Log.i("ttt", ">>> onDeviceScanStopped....");
        logMessage("onDeviceScanStopped....");
        if(handler!=null) {
            // 1002 is only a signal; the end of a scan carries no data.
            handler.sendEmptyMessage(1002);
        }
    }

    @Override
    public void onDevicesFound(List<com.rentevan.pos.library.cardswipe.ScannedDevice> devices) {

        Log.i("ttt", ">>> onDeviceListRefresh....");
        // devices must be non-null; a null list throws at size() before anything is forwarded.
        for (int i = 0; i < devices.size(); i++) {
            Log.i("ttt", "   #" + i + "  Name="+ devices.get(i).getName() + " Mac="+devices.get(i).getAddress()+" Rssi="+devices.get(i).getRssi());
        }

        logMessage("onDeviceListRefresh....");
        if(handler!=null) {
            // The handler gets 1001 without a payload; the list itself is kept in deviceList just
            // below rather than in WatchTransHelper.
            handler.sendEmptyMessage(1001);
        }
        deviceList = devices;
        for (int i = 0; i < deviceList.size(); i++) {
            logMessage("[devicename: "  + devices.get(i).getName() + "]\n"
                    + "[deviceaddress: " + devices.get(i).getAddress() + "]");
        }

    }


    @Override
    public void onConnected() {
        Log.i("ttt", ">>> onDeviceConnected....");
        // context must be set because the connect, connect-failure and disconnect callbacks read
        // their text from resources; the other callbacks pass literals.
        logMessage(context.getResources().getString(R.string.listener_connect_device_success));
        if(handler!=null) {
            handler.sendEmptyMessage(1010);
        }
    }

    /**
     * Reached directly or through onSwipeStopped; either way the handler sees 1012.
     */
    public void onConnectFailed() {
        Log.i("ttt", ">>> onDeviceConnectedFailed....");
        logMessage(context.getResources().getString(R.string.listener_connect_device_fail));
        if(handler!=null) {
            handler.sendEmptyMessage(1012);
        }

    }

    @Override
    public void onDisconnected() {
        Log.i("ttt", ">>> onDeviceDisconnected....");
        logMessage(context.getResources().getString(R.string.listener_disconnected));
        if(handler!=null) {
            handler.sendEmptyMessage(1011);
        }
    }

    @Override
    public void onError3() {
        // Posts 1021, the same code onWaitingForCard sends, so the handler cannot tell these two
        // events apart by the what code alone.
        Log.i("ttt", ">>> onWaitingForDevice....");
        logMessage("onWaitingForDevice....");
        if(handler!=null) {
            handler.sendEmptyMessage(1021);
        }
    }

    /**
     * tagMap is set only when a handler exists. terminalSerial and pendingData are written on every
     * call, so they always hold the latest TERMINALSN and DEVRANDOM, or null when the key is
     * missing.
     */
    public void onTagsRead(Map<String,String> deviceInfos) {
        Log.i("ttt", ">>> onReturnDeviceInfo....");
        if(handler!=null) {
            WatchTransHelper.getInstance().tagMap = deviceInfos;
            handler.sendEmptyMessage(1064);
        }
        WatchTransHelper.getInstance().terminalSerial =deviceInfos.get("TERMINALSN");
        Log.i("ttt", "   TERMINALSN: " + WatchTransHelper.getInstance().terminalSerial);
        Log.i("ttt", "   KSN: " + deviceInfos.get("KSN"));
        Log.i("ttt", "   INIT: " + deviceInfos.get("INIT"));
        Log.i("ttt", "   MPOS: " + deviceInfos.get("MPOS"));
        // FIRMWARE_VERSION arrives as hex text; hexToBytes turns it into raw bytes and new String
        // decodes them with the platform default charset, e.g. "312E30" becomes "1.0".
        Log.i("ttt", "   FIRMWARE_VERSION: " + new String(HexUtil.hexToBytes(deviceInfos.get("FIRMWARE_VERSION"))));
        WatchTransHelper.getInstance().pendingData = deviceInfos.get("DEVRANDOM");
        Log.i("ttt", "   RANDOM: " + WatchTransHelper.getInstance().pendingData);
        Log.i("ttt", "   deviceInfos");
        for (Map.Entry<String, String> entry : deviceInfos.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            Log.i("ttt", "      key=" + key + " value=" + value);
        }
        // addFlags(1) on afHelper runs on every call, with or without a handler.
        WatchTransHelper.getInstance().afHelper.addFlags(1);

        logMessage("deviceInfos:");
        logMessage("\tTERMINALSN: "+deviceInfos.get("TERMINALSN"));
        logMessage("\tKSN: "+deviceInfos.get("KSN"));
        logMessage("\tINIT: "+deviceInfos.get("INIT"));
        logMessage("\tMPOS: "+deviceInfos.get("MPOS"));
        logMessage("\tFIRMWARE_VERSION: "+deviceInfos.get("FIRMWARE_VERSION"));
        logMessage("\tRANDOM: "+deviceInfos.get("DEVRANDOM"));
    }


    @Override
    public void onCounters(Map<String, Integer> deviceBatteryParam) {
        int status;
        Log.i("ttt", ">>> onDeviceBatteryParam....");
        logMessage("onDeviceBatteryParam....");
        if(handler!=null) {
            // lengthMap takes the battery map only when a handler exists, just before 1065 is
            // queued.
            WatchTransHelper.getInstance().lengthMap = deviceBatteryParam;
            handler.sendEmptyMessage(1065);
        }
        // BATTERY_CHARGE_STATUS must be present: get returns null for a missing key, and unboxing
        // that into the int status throws NullPointerException. Only 1 is logged as charging; 0 or
        // any other value is logged as not charging.
        status = deviceBatteryParam.get("BATTERY_CHARGE_STATUS");
        if (status == 1) {
            Log.i("ttt", "   charge status: " + status + " charging");
        }
        else {
            Log.i("ttt", "   charge status: " + status + " not charging");
        }
        Log.i("ttt", "   power: "+ deviceBatteryParam.get("BATTERY_POWER") + "  level:=[0,1,2,3]");
        Log.i("ttt", "   DeviceBatteryParam");
        for (Map.Entry<String, Integer> entry : deviceBatteryParam.entrySet()) {
            String key = entry.getKey();
            // Each value is unboxed into an int, so a null value in the map throws here as well.
            int value = entry.getValue();
            Log.i("ttt", "      key=" + key + " value=" + value);
        }
    }


    @Override
    public void onWaitingForCard() {
        Log.i("ttt", ">>> onWaitingForCardSwipe....");
        if(handler!=null) {
            handler.sendEmptyMessage(1021);
        }
        logMessage("WaitingForCardSwipe....");

    }

    /**
     * lastErrorCode and errorCodeType are set before 1051 is sent, so the handler finds them filled. Type 1
     * marks a device error code and 2 an EMV error code. The description lookup runs even with no
     * handler.
     */
    private void showError(String errCode, int type) {
        if (handler!=null) {
            WatchTransHelper.getInstance().lastErrorCode = errCode;
            WatchTransHelper.getInstance().errorCodeType = type;
            handler.sendEmptyMessage(1051);
        }
        Log.e("ttt", "   ** " + ErrorCodeTable.getInstance().getDescription(errCode, type));
    }

    @Override
    public void onStatusCode(int i) {
        Log.i("ttt", ">>> onError....");
        Log.i("ttt", "   errorCode="+i);
        // The int code becomes its decimal string, e.g. 5 becomes "5", and type 1 tags it as a
        // device error.
        showError(""+i, 1);
        logMessage("onError...."+i);
    }

    @Override
    public void onMessage(String s) {
        Log.i("ttt", ">>> onEMVErrorCode....");
        Log.i("ttt", "   errorMsg="+s);
        // Any exception thrown in showError is printed and swallowed, so logMessage still runs;
        // the text s is passed on unchanged as a type 2 code.
        try { showError(s, 2); } catch(Exception e) {e.printStackTrace();}
        logMessage("onError...."+s);
    }

    @Override
    public void onCardData(Map<String, String> cardInfos) {
        String status;
        Log.i("ttt", ">>> onReturnCardInfo....");

        if(handler!=null) {
            // extraFields keeps the map itself and is set before 1023 is queued; with no handler
            // it keeps the previous card's map.
            WatchTransHelper.getInstance().extraFields = cardInfos;
            handler.sendEmptyMessage(1023);
        }
        Log.i("ttt", "   isIC=" + cardInfos.get("ICCARDFLAG"));
        Log.i("ttt", "   CardNumber: "+ redact(cardInfos.get("CARDNUMBER")));
        Log.i("ttt", "   expired: " + cardInfos.get("EXPIRED"));
        Log.i("ttt", "   CRDSQN: " + cardInfos.get("CRDSQN"));
        Log.i("ttt", "   track1length: " + cardInfos.get("TRACK1LENGTH"));
        Log.i("ttt", "   track1: " + redact(cardInfos.get("TRACK1")));
        Log.i("ttt", "   track2length: " + cardInfos.get("TRACK2LENGTH"));
        Log.i("ttt", "   track2: " + redact(cardInfos.get("TRACK2")));
        Log.i("ttt", "   track3length: "+cardInfos.get("TRACK3LENGTH"));
        Log.i("ttt", "   track3: "+redact(cardInfos.get("TRACK3")));
        status = cardInfos.get("ICDATA");
        Log.i("ttt", "   icdata: " + redact(status));
        // The full TLV dump runs only when verbose logging is enabled for the tag, and only after
        // the null test on ICDATA.
        if (status != null && Log.isLoggable("ttt", Log.VERBOSE)) {
            TlvParser.collectTlvs("ttt", "          ", HexUtil.hexToBytes(status), 0, null, true);
        }

        if (cardInfos.get("ICCARDFLAG") != null) {
            // parseInt accepts leading zeros, so both "1" and "01" select the chip branch here.
            if (Integer.parseInt(cardInfos.get("ICCARDFLAG")) == 1) {
                Log.i("ttt", "     ** Please get the GAC1 result (ARQC/AAC/TC) by checking the 9F27 value in icdata");
                // Looks up EMV tag 9F27, the cryptogram information byte, in the decoded ICDATA
                // bytes; null means the tag was not found.
                byte[] _9F27 = TlvParser.findTlvValue(HexUtil.hexToBytes(status), 0, 0x9F27, true);
                if (_9F27 == null) {
                    Log.e("ttt", "       9F27=null");
                }
                else {
                    // The top two bits of the first byte choose the cryptogram type: mask with
                    // 0xC0, then shift by 6. So 0x80 gives 2 (ARQC), 0x40 gives 1 (TC) and 0x00
                    // gives 0 (AAC), while 0xC0 gives 3 and falls to the AAR branch.
                    byte cid = (byte) ((_9F27[0] & 0xC0) >> 6);
                    if (cid == 0x00) {
                        Log.d("ttt", "       9F27="+ HexUtil.toHexString(_9F27) + " (AAC)");
                    }
                    else if (cid == 0x01) {
                        Log.d("ttt", "       9F27="+ HexUtil.toHexString(_9F27) + " (TC)");
                    }
                    else if (cid == 0x02) {
                        Log.d("ttt", "       9F27="+ HexUtil.toHexString(_9F27) + " (ARQC)");
                    }
                    else {
                        Log.e("ttt", "       9F27="+ HexUtil.toHexString(_9F27) + " (AAR) unsupported !!!");
                    }
                    // Bit 0x08 of the same byte is the advice flag; e.g. 0x88 gives 1 and logs
                    // need advice, while 0x80 gives 0 and logs nothing.
                    cid = (byte)((_9F27[0] & 0x08) >> 3);
                    if (cid == 0x01) {
                        Log.d("ttt", "       need advice");
                    }
                }
            }
        }

        Log.i("ttt", "   needpin: "+ cardInfos.get("NEEDPIN"));
        // A missing or non-numeric NEEDPIN makes parseInt throw NumberFormatException; the catch
        // prints it so the remaining fields still get logged.
        try {
            if (cardInfos.get("ICCARDFLAG") != null && Integer.parseInt(cardInfos.get("ICCARDFLAG")) == 1) {
                if (Integer.parseInt(cardInfos.get("NEEDPIN")) == 1) {
                    Log.i("ttt", "     ** Need Online PIN of the CVM checking result");
                    Log.i("ttt", "     ** Now the ICS didn't support 'Bypass PIN Entry'");
                }
            }

        }
        catch(Exception e) { e.printStackTrace(); }

        Log.i("ttt", "   pinblock: "+ redact(cardInfos.get("PINBLOCK")));
        Log.i("ttt", "   ENCTRACK: "+ cardInfos.get("ENCTRACK"));
        Log.i("ttt", "   NEEDINSERTICC: " + cardInfos.get("NEEDINSERTICC"));
        try {
            // Same guard for NEEDINSERTICC: the null check skips a missing key, and the catch
            // handles non-numeric text.
            if (cardInfos.get("NEEDINSERTICC") != null && Integer.parseInt(cardInfos.get("NEEDINSERTICC")) == 1) {
                Log.i("ttt", "   ** There is chip on card, Please use MSR data for fallback, or show 'Please insert card'");
            }
        }
        catch(Exception e) { e.printStackTrace(); }

        Log.i("ttt", "   cardInfos");
        for (Map.Entry<String, String> entry : cardInfos.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            Log.i("ttt", "      key=" + key + " value=" + redact(value));
        }


        logMessage("onReturnCardInfo....");
        status = cardInfos.get("ICCARDFLAG");
        // Exact string match: only "01" takes the chip branch, which also passes ICDATA; a flag of
        // "1" parses as 1 above but lands in the else branch here.
        if (status != null && status.equals("01")) {
            logMessage("CardNumber: "+ cardInfos.get("CARDNUMBER"));
            logMessage("track2length: "+ cardInfos.get("TRACK2LENGTH"));
            logMessage("track2: "+ cardInfos.get("TRACK2"));
            logMessage("track3length: "+ cardInfos.get("TRACK3LENGTH"));
            logMessage("track3: "+ cardInfos.get("TRACK3"));
            logMessage("needpin: "+ cardInfos.get("NEEDPIN"));
            logMessage("icdata: "+ cardInfos.get("ICDATA"));
            logMessage("CRDSQN: "+ cardInfos.get("CRDSQN"));
            logMessage("expired: "+ cardInfos.get("EXPIRED"));
            logMessage("pinblock: "+ cardInfos.get("PINBLOCK"));
        }
        else {
            logMessage("CardNumber: "+ cardInfos.get("CARDNUMBER"));
            logMessage("track2length: "+ cardInfos.get("TRACK2LENGTH"));
            logMessage("track2: "+ cardInfos.get("TRACK2"));
            logMessage("track3length: "+ cardInfos.get("TRACK3LENGTH"));
            logMessage("track3: "+ cardInfos.get("TRACK3"));
            logMessage("needpin: "+ cardInfos.get("NEEDPIN"));
            logMessage("expired: "+ cardInfos.get("EXPIRED"));
            logMessage("pinblock: "+ cardInfos.get("PINBLOCK"));
        }
        logMessage("onReturnCardInfo..end.");
    }

    @Override
    public void onFailure(int i) {
        // Only posts 1050; the int argument is neither logged nor forwarded.
        Log.i("ttt", ">>> onTimeout....");
        if(handler!=null) {
            handler.sendEmptyMessage(1050);
        }
    }

    @Override
    public void onCardInserted() {
        Log.i("ttt", ">>> onNeedInsertICCard....");
        if(handler!=null) {
            handler.sendEmptyMessage(1020);
        }
        logMessage("Need to read IC card, please insert card");
    }

    @Override
    public void onEvent(int result, String chipdata) {
        Log.i("ttt", ">>> onPBOCTwo....");
        if (result == 1) {
            Log.i("ttt", "   result="+result + " (Approved)");
        }
        else {
            Log.i("ttt", "   result="+result + " (Declined)");
        }

        // emvResult and chipData are filled before 1040, so the handler reads this call's result.
        // Any result other than 1 is logged as declined.
        if ( handler!=null ) {
            WatchTransHelper.getInstance().emvResult = result;
            WatchTransHelper.getInstance().chipData = chipdata;
            handler.sendEmptyMessage(1040);
        }

        Log.i("ttt", "   chipdata="+ redact(chipdata));
        // chipdata is checked for null before each parse, since both the TLV dump and the DF31
        // lookup decode it from hex.
        if (chipdata != null && Log.isLoggable("ttt", Log.VERBOSE)) {
            TlvParser.collectTlvs("ttt", "          ", HexUtil.hexToBytes(chipdata), 0, null, true);
        }
        if (chipdata != null) {
            // DF31 is looked up for every result, approved or declined, and is logged as null when
            // the tag is absent.
            byte[] bytesDF31 = TlvParser.findTlvValue(HexUtil.hexToBytes(chipdata), 0, 0xDF31, true);
            if (bytesDF31 !=null) {
                Log.i("ttt", "   ** Issuer Script Result (DF31): " +HexUtil.toHexString(bytesDF31));
            }
            else {
                Log.i("ttt", "   ** Issuer Script Result (DF31): null");
            }
        }
    }

    @Override
    public void startCardRead(com.rentevan.pos.library.cardswipe.ReadMode readModel, boolean result, int pinType, int retriesNumber) {
        Log.i("ttt", ">>> onDetectedCard....");
        Log.i("ttt", "    cardType="+readModel);
        Log.i("ttt", "    needPinResult="+result);
        Log.i("ttt", "    pinType="+pinType);
        Log.i("ttt", "    retriesNumber="+retriesNumber);

        // A switch on a null readModel throws NullPointerException, as would the toString call
        // below, so a mode must always be passed.
        switch(readModel) {
            case IC_CARD:
                Log.i("ttt", "   cardType="+readModel + " (IC_CARD)");
                break;
            case MAGNETIC_CARD:
                Log.i("ttt", "   cardType="+readModel + " (MAGNETIC_CARD)");
                break;
            case RF_CARD:
                Log.i("ttt", "   cardType="+readModel + " (RF_CARD)");
                break;
            case ALL_CARD:
                Log.i("ttt", "   cardType="+readModel + " (ALL_CARD)");
                break;
            default:
                Log.i("ttt", "   cardType="+readModel + " (unknown)");
                break;
        }
        logMessage("Card detected:" + readModel.toString());

        if(handler!=null) {
            // mantraCardMode is updated on every detection that has a handler, but keyReady,
            // errorCode and maxRetries change only for IC_CARD. For magnetic, RF or all-card modes
            // those three keep the values from the last chip read.
            WatchTransHelper.getInstance().mantraCardMode = readModel;
            if(WatchTransHelper.getInstance().mantraCardMode == com.rentevan.pos.library.cardswipe.ReadMode.IC_CARD){
                WatchTransHelper.getInstance().keyReady = result;
                WatchTransHelper.getInstance().errorCode = pinType;
                WatchTransHelper.getInstance().maxRetries = retriesNumber;
            }
            // 1022 is sent for every card type, after the fields above are set.
            handler.sendEmptyMessage(1022);
        }
    }

    @Override
    public void onCardRemoved() {
        Log.i("ttt", ">>> onCancleSwipe....");
        if(handler!=null) {
            handler.sendEmptyMessage(1031);
        }
        logMessage("onCancleSwipe");
    }

    @Override
    public void onResponseMap(Map<String, String> infos) {

        Log.i("ttt", ">>> onReturnPinBlock....");
        Log.i("ttt", "   pinBlock: " + redact(infos.get("PINBLOCK")));
        if(handler!=null) {
            // responseFields takes the whole map before 1025 is queued.
            WatchTransHelper.getInstance().responseFields = infos;
            handler.sendEmptyMessage(1025);
        }
        // PINBLOCK must be present, since calling length on a missing key throws
        // NullPointerException; an empty string is logged as ENTER pressed with no digits.
        if (infos.get("PINBLOCK").length() == 0) {
            Log.i("ttt", "   *** Pressed ENTER directlly ***");
        }
        logMessage("pinBlock: "+ infos.get("PINBLOCK"));
        Log.i("ttt", "   pinInfo");
        for (Map.Entry<String, String> entry : infos.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            Log.i("ttt", "      key=" + key + " value=" + redact(value));
        }

    }


    @Override
    public void onUid(String uid) {
        Log.i("ttt", ">>> onReturnMoney....");
        // The value is only logged and passed to logMessage; the handler gets 1080 without it.
        Log.i("ttt", "   money=" + uid);
        if (handler!=null){
            handler.sendEmptyMessage(1080);
        }
        logMessage("money : "+uid+"\n");
    }

    @Override
    public void onProgress(float i) {
        Log.i("ttt", ">>> onUpdataFirmwareProcess....");
        Log.i("ttt", "   process=" + i);
        if (handler!=null){
            // Progress is the only payload sent inside the Message itself: it rides in obj as a
            // Float, so the handler must cast obj back to Float.
            Message msg = handler.obtainMessage(1071);
            msg.obj = Float.valueOf(i);
            handler.sendMessage(msg);
        }
        logMessage("process : "+i+"\n");
    }

    @Override
    public void onStart() {
        Log.i("ttt", ">>> onUpdataFirmwareSuccess....");
        if (handler!=null){
            handler.sendEmptyMessage(1070);
        }
    }

    @Override
    public void onTimeout3() {
        Log.i("ttt", ">>> onPressCancelKey....");
        if (handler!= null) {
            // Posts 1030, which differs from the 1031 that onCardRemoved sends.
            handler.sendEmptyMessage(1030);
        }
        logMessage("User clicks cancel button");
    }

    @Override
    public void onPinRequired() {
        Log.i("ttt", ">>> onGenerateQRCodeSuccess....");
        if (handler!= null) {
            handler.sendEmptyMessage(1061);
        }
        logMessage("QR code generated successfully!");

    }

    @Override
    public void onWarning(String signStr) {
        Log.i("ttt", ">>> onGetESignatureData....");
        // The string is logged and handed to logMessage but not stored in WatchTransHelper, so a
        // handler receiving 1060 cannot reach it through this class.
        Log.i("ttt", "   data=" + signStr);
        if (handler!=null) {
            handler.sendEmptyMessage(1060);
        }
        logMessage("data : ");
        logMessage(signStr+"\n");
    }

    @Override
    public void onRecords(ArrayList<String> mDevicelogs) {
        if (handler!=null) {
            // lines takes the list, even when it is null or empty, before 1069 is queued; the
            // null-or-empty check below only changes what is logged.
            WatchTransHelper.getInstance().lines = mDevicelogs;
            handler.sendEmptyMessage(1069);
        }

        Log.i("ttt", ">>> onReturnDeviceLog....");
        if (null == mDevicelogs || mDevicelogs.size() ==0) {
            Log.i("ttt", "   device log: null");
        } else {
            for (int i = 0; i < mDevicelogs.size(); i++) {
                Log.i("ttt", "   #" +i+": "+ mDevicelogs.get(i));
            }
            Log.i("ttt", "   device log: finished");
        }
    }

    @Override
    public void onResponse(String s) {
        Log.i("ttt", ">>> onGetEMVTlvDataList....");
        Log.i("ttt", "   s="+s);
        if (s != null) {
            // new String copies the text into lastMessage; a null s leaves the previous value in
            // place, yet 1082 is still posted.
            WatchTransHelper.getInstance().lastMessage = new String(s);
        }

        if (handler!=null) {
            handler.sendEmptyMessage(1082);
        }
    }

    @Override
    public void onPinVerified() {
        Log.i("ttt", ">>> onSetEMVTlvDataSuccess....");
        if (handler!=null) {
            handler.sendEmptyMessage(1083);
        }
    }

    @Override
    public void onFinish() {
        Log.i("ttt", ">>> onLoadParameterSuccess....");
        if (handler!=null) {
            handler.sendEmptyMessage(1084);
        }
    }

    @Override
    public void onReset() {
        Log.i("ttt", ">>> onLoadParameterFail....");
        if (handler!=null) {
            handler.sendEmptyMessage(1085);
        }
    }


    @Override
    public void onPinEntry() {
        // Only logs; nothing is forwarded to the handler.
        Log.i("ttt", ">>> onPinEntry....");
    }

    /**
     * The library reports a failed connect as onSwipeStopped; the app's listeners take
     * onConnectFailed.
     */
    @Override
    public void onSwipeStopped() {
        onConnectFailed();
    }

    /**
     * The library reports the device info as onKeyInfo; the app's listeners take onTagsRead.
     */
    @Override
    public void onKeyInfo(Map<String, String> deviceInfos) {
        onTagsRead(deviceInfos);
    }
}
