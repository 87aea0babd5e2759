/*
 * Pushes values held in a LargeStringBean to the card reader through the EasyLink SDK manager,
 * asks it to complete the EMV transaction, and reports the outcome code back through a Handler.
 * AsyncTask runs doInBackground off the UI thread, which goes through runInBackground to
 * performCompletion; onPostExecute then hands the code to showResult on the UI thread.
 * performCompletion sends tag 91 data, tag 8A, tag 89 and configuration tag 0308 in that order,
 * stops at the first nonzero setData code, and only then calls completeTransaction. A loading
 * dialog is shown in onPreExecute and dismissed in showResult.
 */
package com.ralvario.finosdk.controllers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.ralvario.finosdk.R;
import com.ralvario.finosdk.customviews.progressbar.LoadingDialog;
import com.ralvario.finosdk.helpers.EmvTagCodes;
import com.ralvario.finosdk.helpers.FinoApplication;
import com.ralvario.finosdk.helpers.HexUtil;
import com.ralvario.finosdk.helpers.HexUtils;
import com.ralvario.finosdk.helpers.Logger;
import com.ralvario.finosdk.models.LargeStringBean;
import com.ralvario.finosdk.models.prefs.PrefsManager;
import com.paxsz.easylink.model.DataModel;

import java.io.ByteArrayOutputStream;

public class CompleteTransactionTask extends AsyncTask<Object, Void, Integer> {
    private Handler handler;
    private LoadingDialog progressDialog;
    private Context context;
    private LargeStringBean transactionDetails;
    /**
     * A value of 1 selects configuration value 00 for tag 0308 in performCompletion; every other
     * value selects 01.
     */
    private int mode;
    /**
     * Only used to supply the tag list read back after completion for logging.
     */
    private EmvTagCodes settings;
    private PrefsManager sessionManager;

    /**
     * Only stores the arguments; the dialog and the prefs instance are created later, in
     * onPreExecute.
     */
    public CompleteTransactionTask(Context context, LargeStringBean transactionDetails, int mode, EmvTagCodes settings, Handler handler) {
        this.context = context;
        this.mode = mode;
        this.transactionDetails = transactionDetails;
        this.settings = settings;
        this.handler = handler;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        sessionManager = PrefsManager.getInstance(context);
        // Created here on the UI thread so that showResult can dismiss it once the background work
        // is done.
        progressDialog = new LoadingDialog(context, context.getString(R.string.STR_PLEASE_WAIT));
        progressDialog.show();
    }

    /**
     * Runs on the UI thread through onPostExecute. The result is 0 only if every setData call and
     * completeTransaction returned 0; otherwise it is the first nonzero code met.
     */
    protected void showResult(Integer result) {
        super.onPostExecute(result);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // The handler must be non-null; the message carries no what or obj, so the receiver can
        // only read arg1.
        Message msg = new Message();
        // arg1 carries the result code of the completion
        msg.arg1 = result;
        // sending the result code to caller thread
        handler.sendMessage(msg);
    }

    protected Integer runInBackground(Object... params) {
        return performCompletion(transactionDetails, mode);
    }

    /**
     * The steps are strictly ordered and each setData code is checked before the next one runs, so
     * a failing tag stops the chain and completeTransaction is never reached. The fields read here
     * are the ones CreditDebitTransactionTask.parseResponse fills: ChipData into mobileNo,
     * AuthCode into latitude and returnCode into ifsc.
     */
    public int performCompletion(LargeStringBean transactionDetails, int mode) {

        int result = 0;

        // tag 91 data, falling back to a zero-filled default
        byte[] issuerAuthData = null;
        // Empty, blank or literal "null" values use the default. A value that does not start with
        // "91" also uses it, so only data already beginning with that tag is sent, with any dots
        // removed.
        if (transactionDetails.getMobileNo() != null && !transactionDetails.getMobileNo().trim().isEmpty() && !transactionDetails.getMobileNo().equalsIgnoreCase("null")) {
            if (transactionDetails.getMobileNo().startsWith("91"))
                issuerAuthData = HexUtils.hexToBytes(transactionDetails.getMobileNo().replace(".", ""));
            else
                issuerAuthData = HexUtils.hexToBytes("91050000000000");
        } else
            issuerAuthData = HexUtils.hexToBytes("91050000000000");

        ByteArrayOutputStream os3 = new ByteArrayOutputStream();
        int result91 = FinoApplication.getEasyLinkSdkManager().setData(DataModel.DataType.TRANSACTION_DATA, issuerAuthData, os3);
        Logger.log("EMVCompleteTransectionController callCompleteTxn: " + "result91->" + result91);
        // Returning here skips the remaining tags and the completion call.
        if (result91 != 0) {
            result = result91;
            return result;
        }

        // tag 8A with the hex-encoded value
        String responseCodeTlv = toHex(transactionDetails.getIfsc());
        responseCodeTlv = "8A02" + responseCodeTlv.replace(".", "");
        byte[] transAuth = HexUtils.hexToBytes(responseCodeTlv);
        ByteArrayOutputStream os12 = new ByteArrayOutputStream();
        int result8A = FinoApplication.getEasyLinkSdkManager().setData(DataModel.DataType.TRANSACTION_DATA, transAuth, os12);
        Logger.log("EMVCompleteTransectionController callCompleteTxn: " + "result8A->" + result8A);
        if (result8A != 0) {
            result = result8A;
            return result;
        }

        // tag 89: "89" + two-digit length of the raw value + the value as hex characters
        byte[] authCodeTlv;
        // Unlike the mobileNo check, the "null" comparison here is made on the trimmed value.
        if (transactionDetails.getLatitude() != null && !transactionDetails.getLatitude().trim().isEmpty() && !transactionDetails.getLatitude().trim().equalsIgnoreCase("null")) {
            String authCodeDigits = transactionDetails.getLatitude().replace(".", "");
            String authCodeHex = toHex(authCodeDigits);
            int len = authCodeDigits.length();
            String tlv = "";
            // The length is written in hex and zero-padded to two characters. For example,
            // "12.345" becomes "12345", length 5, and the tlv is "8905" + "3132333435".
            if (len < 10)
                tlv = "890" + authCodeDigits.length() + authCodeHex;
            else
                tlv = "89" + String.format("%02X", authCodeDigits.length()) + authCodeHex;
            // Uses this class's hexToBytes rather than HexUtils.
            authCodeTlv = hexToBytes(tlv);
        } else
            authCodeTlv = HexUtils.hexToBytes("89050000000000");

        ByteArrayOutputStream os4 = new ByteArrayOutputStream();
        int result89 = FinoApplication.getEasyLinkSdkManager().setData(DataModel.DataType.TRANSACTION_DATA, authCodeTlv, os4);
        Logger.log("EMVCompleteTransectionController callCompleteTxn: " + "result89->" + result89);

        if (result89 != 0) {
            result = result89;
            return result;
        }

        // configuration tag 0308: value 00 for mode 1, 01 otherwise
        byte[] pinBypassData;
        if (mode == 1)
            pinBypassData = HexUtils.hexToBytes("03080100");
        else
            pinBypassData = HexUtils.hexToBytes("03080101");

        ByteArrayOutputStream os5 = new ByteArrayOutputStream();
        // Sent as CONFIGURATION_DATA, unlike the three tags before it, which go as
        // TRANSACTION_DATA.
        int result0308 = FinoApplication.getEasyLinkSdkManager().setData(DataModel.DataType.CONFIGURATION_DATA, pinBypassData, os5);
        Logger.log("EMVCompleteTransectionController callCompleteTxn: " + "result0308->" + result0308);
        if (result0308 != 0) {
            result = result0308;
            return result;
        }
        // From here on only this code is returned; the read-back below does not change it.
        result = FinoApplication.getEasyLinkSdkManager().completeTransaction();
        Logger.log("EMVCompleteTransectionController complete trans: " + "ret = " + result);

        ByteArrayOutputStream trashLog = new ByteArrayOutputStream();
        // Reads the tags listed by settings.getTagSetFourteen() into trashLog only for logging;
        // both log lines skip the first 5 bytes of the output.
        FinoApplication.getEasyLinkSdkManager().getData(DataModel.DataType.TRANSACTION_DATA, settings.getTagSetFourteen(), trashLog);
        Logger.log("EMVCompleteTransectionController TrashLog: " + result + " TrashLog->>" + HexUtil.toHexString(trashLog.toByteArray(), 5, trashLog.toByteArray().length - 5));

        Logger.log("EMVCompleteTransectionController TrashLog2: " + HexUtil.toHexString(trashLog.toByteArray(), 5, trashLog.toByteArray().length - 5));
        return result;
    }

    /**
     * Encodes each byte of arg, taken in the platform default charset, as two uppercase hex
     * digits, high nibble first. For example "A1" gives the bytes 0x41 and 0x31 and so "4131".
     */
    public String toHex(String arg) {
        char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();
        StringBuilder hex = new StringBuilder();
        byte[] byteBuffer = arg.getBytes();
        for (int i = 0; i < byteBuffer.length; i++) {
            hex.append(HEX_CHARS[(byteBuffer[i] & 0xFF) >> 4]);
            hex.append(HEX_CHARS[byteBuffer[i] & 0x0F]);
        }
        return hex.toString().trim();
    }

    /**
     * The array size is computed before padding, so an odd-length string gets a trailing 0: "ABC"
     * becomes "ABC0" and the bytes 0xAB, 0xC0. Characters that are not hex digits count as 0
     * through hexNibble, and null in gives null out.
     */
    public byte[] hexToBytes(String hexString) {
        if (hexString == null) return null;
        byte[] ret = new byte[(hexString.length() + 1) / 2];
        if ((hexString.length() & 1) == 1) hexString += '0';
        for (int i = 0; i < ret.length; i++) {
            ret[i] = (byte) ((hexNibble(hexString.charAt(i * 2 + 1))) | (hexNibble(hexString.charAt(i * 2)) << 4));
        }
        return ret;
    }

    /**
     * Maps one hex digit of either case to 0 to 15; any other character gives 0 instead of an
     * error.
     */
    public byte hexNibble(char chKar) {
        if ((chKar <= 'f') && (chKar >= 'a'))
            return (byte) (chKar - 'a' + 10);
        else if ((chKar <= 'F') && (chKar >= 'A'))
            return (byte) (chKar - 'A' + 10);
        else if ((chKar <= '9') && (chKar >= '0'))
            return (byte) (chKar - '0');
        else
            return 0;
    }

    /**
     * Called on the UI thread after doInBackground returns.
     */
    @Override
    protected void onPostExecute(Integer o) {
        showResult(o);
    }

    /**
     * Runs on a worker thread.
     */
    @Override
    protected Integer doInBackground(Object... params) {
        return runInBackground(params);
    }
}
