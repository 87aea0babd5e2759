package com.ralvario.finosdk.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.ralvario.finosdk.models.DialogCallback;
import com.ralvario.finosdk.models.DialogChoiceListener;
import com.ralvario.finosdk.models.ErrorSingletone;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Shared helpers of the SDK: network state, dialogs, text and the client reference check.
 */
public class Utils {

    /** ClientRefIDs whose transaction was sent in this process. */
    private static final Set<String> usedClientRefIds = new HashSet<>();

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Shows the message; OK closes the dialog and, with finishOnOk, ends the activity with
     * RESULT_OK and the stored error in "ErrorDtls", as PbsCommon.showResponseDialog does.
     */
    public static void showErrorDialogFinish(final Activity activity, String title, String msg, boolean cancelable, final boolean finishOnOk) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(msg).setCancelable(cancelable)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (finishOnOk) {
                            ErrorSingletone error = ErrorSingletone.getInstance();
                            String message = error.getErrorMessage() == null ? "" : error.getErrorMessage();
                            String details = error.getErrorDtlsMessage() == null ? "" : error.getErrorDtlsMessage();
                            Intent intent = new Intent();
                            intent.putExtra("ErrorDtls", message.isEmpty() && details.isEmpty() ? "" : message + " | " + details);
                            activity.setResult(Activity.RESULT_OK, intent);
                            activity.finish();
                        }
                    }
                }).show();
    }

    public static void showErrorDialog(Context context, String title, String msg, boolean cancelable) {
        showOneBtnDialog(context, title, msg, cancelable);
    }

    public static void showOneBtnDialog(Context context, String title, String msg, boolean cancelable) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setCancelable(cancelable)
                .setPositiveButton("OK", null).show();
    }

    /** OK closes the dialog and the activity it was shown over. */
    public static void showOneBtnDialogActDismiss(final Context context, String title, String msg, boolean cancelable) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setCancelable(cancelable)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (context instanceof Activity) {
                            ((Activity) context).finish();
                        }
                    }
                }).show();
    }

    public static void DialogTwoButton(Context context, final DialogChoiceListener listener, String title, String msg, String positive, String negative, boolean cancelable) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setCancelable(cancelable)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onPositive(dialog);
                    }
                })
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onNegative(dialog);
                    }
                }).show();
    }

    public static void DialogOneButton(Context context, final DialogCallback callback, String title, String msg, String button, boolean cancelable) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setCancelable(cancelable)
                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onDialogResult(dialog);
                    }
                }).show();
    }

    /** "fail" + the server's display message (callers strip the four characters again). */
    public static String handleFailResponse(Context context, String responseCode, String displayMessage) {
        if (TextUtils.isEmpty(displayMessage) || "null".equals(displayMessage)) {
            displayMessage = "Service is currently unavailable. (" + responseCode + ")";
        }
        return "fail" + displayMessage;
    }

    public static String replaceNewLine(String text) {
        return text == null ? null : text.replace("\r", "").replace("\n", "");
    }

    /** Splits at every occurrence of the literal separator. */
    public static String[] Split(String text, String separator) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        for (int at; (at = text.indexOf(separator, start)) >= 0; start = at + separator.length()) {
            parts.add(text.substring(start, at));
        }
        parts.add(text.substring(start));
        return parts.toArray(new String[0]);
    }

    public static String getTitleByTID(String serviceId) {
        switch (String.valueOf(serviceId)) {
            case "151": return "AEPS Cash Withdrawal";
            case "152": return "AEPS Balance Enquiry";
            case "154": return "AEPS Transaction Status";
            case "156": return "Micro ATM Cash Withdrawal";
            case "157": return "Micro ATM Balance Enquiry";
            case "158": return "Micro ATM Transaction Status";
            case "161": return "EMV Transaction Status";
            case "171": return "EMV Cash Withdrawal";
            case "172": return "EMV Balance Enquiry";
            default: return "";
        }
    }

    /**
     * True when a transaction was already sent under this ClientRefID in this process. The check
     * after validation (onlyCheck) records nothing; the check before a transaction is sent
     * records the reference.
     */
    public static boolean isClientRefID_Duplicate(Context context, String clientRefId, boolean onlyCheck) {
        synchronized (usedClientRefIds) {
            if (usedClientRefIds.contains(clientRefId)) {
                return true;
            }
            if (!onlyCheck) {
                usedClientRefIds.add(clientRefId);
            }
            return false;
        }
    }

    public static void setupToolbar(Context context, Toolbar toolbar, boolean showBack, String title) {
        toolbar.setTitle(title);
        toolbar.setTitleTextColor(Color.WHITE);
        if (context instanceof AppCompatActivity) {
            ActionBar bar = ((AppCompatActivity) context).getSupportActionBar();
            if (bar != null) {
                bar.setTitle(title);
                bar.setDisplayHomeAsUpEnabled(showBack);
            }
        }
    }

    public static void hideKeyboard(Context context) {
        if (context instanceof Activity) {
            View view = ((Activity) context).getCurrentFocus();
            if (view != null) {
                HideKeyboard(context, view);
            }
        }
    }

    public static void HideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static String getDeviceName() {
        String model = Build.MODEL == null ? "" : Build.MODEL;
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        return model.toLowerCase(Locale.ROOT).startsWith(maker.toLowerCase(Locale.ROOT)) ? model : maker + " " + model;
    }

    public static boolean appInstalledOrNot(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void redirectToPlayStore(Activity activity, String packageName) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static boolean isGPSEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /** A retrieval reference for a terminal request: the merchant id and the time to the millisecond. */
    public static String generateRefID(String merchantId) {
        return merchantId + new SimpleDateFormat("yyMMddHHmmssSSS", Locale.US).format(new Date());
    }

    public static String getDateTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public static String toHexString(byte[] bytes) {
        return HexUtil.toHexString(bytes);
    }

    // ---- Bluetooth serial link to the pinpad/printer (easylink) ----
    /** The device's Bluetooth adapter, null where it has none. */
    public static android.bluetooth.BluetoothAdapter mBluetoothAdapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();

    // ---------------------------------------------------------------------------------------
    // AEPS screens (AEPSFragment, AepsDetailsFragment, AepsSummaryFragment): Aadhaar checks,
    // RD-service PID data, scanner registration, double-tap guards.

    private static final long DOUBLE_CLICK_MS = 1000;
    private static long lastNoAuthClick;
    private static long lastRdServiceClick;

    /** True when called again within a second of the last call: the submit is dropped. */
    public static boolean isDoubleClickForNoAuth() {
        long now = android.os.SystemClock.elapsedRealtime();
        boolean repeated = now - lastNoAuthClick >= 0 && now - lastNoAuthClick < DOUBLE_CLICK_MS;
        lastNoAuthClick = now;
        return repeated;
    }

    /** As isDoubleClickForNoAuth, for launching the RD service. */
    public static boolean isDoubleClickForRDService() {
        long now = android.os.SystemClock.elapsedRealtime();
        boolean repeated = now - lastRdServiceClick >= 0 && now - lastRdServiceClick < DOUBLE_CLICK_MS;
        lastRdServiceClick = now;
        return repeated;
    }

    /** The number's value, 0 when it is not a number. */
    public static long getLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return 0L;
        }
    }

    private static final int[][] VERHOEFF_D = {
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {1, 2, 3, 4, 0, 6, 7, 8, 9, 5},
            {2, 3, 4, 0, 1, 7, 8, 9, 5, 6}, {3, 4, 0, 1, 2, 8, 9, 5, 6, 7},
            {4, 0, 1, 2, 3, 9, 5, 6, 7, 8}, {5, 9, 8, 7, 6, 0, 4, 3, 2, 1},
            {6, 5, 9, 8, 7, 1, 0, 4, 3, 2}, {7, 6, 5, 9, 8, 2, 1, 0, 4, 3},
            {8, 7, 6, 5, 9, 3, 2, 1, 0, 4}, {9, 8, 7, 6, 5, 4, 3, 2, 1, 0}};
    private static final int[][] VERHOEFF_P = {
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {1, 5, 7, 6, 2, 8, 3, 0, 9, 4},
            {5, 8, 0, 3, 7, 9, 6, 1, 4, 2}, {8, 9, 1, 6, 0, 4, 3, 5, 2, 7},
            {9, 4, 5, 3, 1, 2, 6, 8, 7, 0}, {4, 2, 8, 6, 5, 7, 3, 9, 0, 1},
            {2, 7, 9, 3, 8, 0, 6, 4, 1, 5}, {7, 0, 4, 6, 9, 1, 3, 2, 5, 8}};

    /** Verhoeff check of a number whose last digit is its check digit (Aadhaar). */
    public static boolean validateVerhoeff(String number) {
        if (number == null || !number.matches("[0-9]+")) {
            return false;
        }
        int check = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            check = VERHOEFF_D[check][VERHOEFF_P[i % 8][digit]];
        }
        return check == 0;
    }

    /** All but the last visible characters replaced by 'X'. */
    public static String getMaskNumber(String number, int visible) {
        if (number == null || number.length() <= visible) {
            return number == null ? "" : number;
        }
        StringBuilder masked = new StringBuilder();
        for (int i = 0; i < number.length() - visible; i++) {
            masked.append('X');
        }
        return masked.append(number.substring(number.length() - visible)).toString();
    }

    /** Letters and digits only; "" for null. */
    public static String removeSpecialChar(String value) {
        return value == null ? "" : value.replaceAll("[^A-Za-z0-9]", "");
    }

    /**
     * True when the Morpho scanner now attached (serial MORPHO_SL_NO, left by the RD service)
     * is not the one registered on this phone (PrefKey.MORPHO_RD_SL).
     */
    public static boolean isMorphoDeviceUpdated(Context context) {
        String current = removeSpecialChar(com.ralvario.finosdk.models.prefs.PrefsManager.getStoredValue(context,
                com.ralvario.finosdk.models.prefs.PrefsManager.MORPHO_SL_NO_KEY));
        String registered = com.ralvario.finosdk.models.prefs.PrefsManager.getInstance(context)
                .getString(com.ralvario.finosdk.models.prefs.PrefsManager.PrefKey.MORPHO_RD_SL, "");
        return !current.equals("") && !current.equals(registered);
    }

    /** As isMorphoDeviceUpdated, for the Mantra scanner (MANTRA_SL_NO, PrefKey.MANTRA_RD_SL). */
    public static boolean isMantraDeviceUpdated(Context context) {
        String current = com.ralvario.finosdk.models.prefs.PrefsManager.getStoredValue(context,
                com.ralvario.finosdk.models.prefs.PrefsManager.MANTRA_SL_NO_KEY);
        String registered = com.ralvario.finosdk.models.prefs.PrefsManager.getInstance(context)
                .getString(com.ralvario.finosdk.models.prefs.PrefsManager.PrefKey.MANTRA_RD_SL, "");
        return current != null && !current.equals("") && !current.equals(registered);
    }

    /**
     * Reads the Resp element of an RD service's PID_DATA: "success" when errCode is 0, else the
     * error text to show. Constants.countValue gets the captured finger's minutiae count
     * (nmPoints), -1 when the capture failed or gave none.
     */
    public static String parsePidData(String pidXml) {
        Constants.countValue = -1;
        if (pidXml == null || pidXml.trim().equals("")) {
            return "No PID data received from the RD service";
        }
        java.util.regex.Matcher resp = java.util.regex.Pattern.compile("<Resp\\b[^>]*>").matcher(pidXml);
        if (!resp.find()) {
            return "Invalid PID data received from the RD service";
        }
        String errCode = pidAttribute(resp.group(), "errCode");
        if (!errCode.trim().equals("0")) {
            String errInfo = pidAttribute(resp.group(), "errInfo");
            return errInfo.equals("") ? "Fingerprint capture failed (error " + errCode + ")" : errInfo;
        }
        try {
            Constants.countValue = Integer.parseInt(pidAttribute(resp.group(), "nmPoints").split(",")[0].trim());
        } catch (NumberFormatException e) {
            Constants.countValue = -1;
        }
        return "success";
    }

    private static String pidAttribute(String element, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(element);
        return m.find() ? m.group(1) : "";
    }

    // ---- EMV card screens (emv) ----
    /** True when today's logon and key load were stored for this merchant and pinpad (MerchantId|hardware number). */
    public static boolean checkLogonUserIdAndHwNumber(Context context) {
        com.ralvario.finosdk.models.prefs.PrefsManager prefs = com.ralvario.finosdk.models.prefs.PrefsManager.getInstance(context);
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        String userHw = com.ralvario.finosdk.models.StringHolderBean.getInstance().getAmount() + "|"
                + prefs.getString(com.ralvario.finosdk.models.prefs.PrefsManager.PrefKey.PINPAD_HW_NUMBER, null);
        return today.equals(prefs.getString(com.ralvario.finosdk.models.prefs.PrefsManager.PrefKey.LOGON_DATE, ""))
                && userHw.equals(prefs.getString(com.ralvario.finosdk.models.prefs.PrefsManager.PrefKey.USERID_HW_NUMBER, ""));
    }

    /** Forgets the stored logon, so the next transaction logs on and loads the keys again. */
    public static void clearLogonDtls(Context context) {
        com.ralvario.finosdk.models.prefs.PrefsManager prefs = com.ralvario.finosdk.models.prefs.PrefsManager.getInstance(context);
        prefs.putString(com.ralvario.finosdk.models.prefs.PrefsManager.PrefKey.LOGON_DATE, "");
        prefs.putString(com.ralvario.finosdk.models.prefs.PrefsManager.PrefKey.USERID_HW_NUMBER, "");
    }

    /** An account number with all but its last four characters masked. */
    public static String getMaskAccountNumber(String accountNo) {
        return getMaskNumber(accountNo, 4);
    }

    /** The date text re-written from one pattern to another; the text itself when it does not parse. */
    public static String changeDateFormat(String value, String inFormat, String outFormat) {
        try {
            return new SimpleDateFormat(outFormat, Locale.US).format(new SimpleDateFormat(inFormat, Locale.US).parse(value));
        } catch (Exception e) {
            return value;
        }
    }

    // ---- Device settings and Bluetooth pairing (settings) ----

    /** Loads the stored fingerprint device and pinpad into AppConstants. */
    public static void setSelectedDevice(Context context) {
        com.ralvario.finosdk.models.prefs.PrefsManager prefs = com.ralvario.finosdk.models.prefs.PrefsManager.getInstance(context);
        AppConstants.deviceStatusCode = prefs.getInt(com.ralvario.finosdk.models.prefs.PrefsManager.PrefKey.SELECTED_FP_DEVICE, AppConstants.DEVICE_NONE);
        AppConstants.selectedPinpadDevice = prefs.getInt(com.ralvario.finosdk.models.prefs.PrefsManager.PrefKey.SELECTED_PINPAD_DEVICE, AppConstants.PINPAD_PAX);
    }

    /** True when the chosen AF60S pinpad is the WatchData one (STR_DEVICE_TYPE "WDAF60"). */
    public static boolean isAF60SWatchDataDeviceSelected(Context context) {
        return com.ralvario.finosdk.models.prefs.PrefsManager.getInstance(context)
                .getString(com.ralvario.finosdk.models.prefs.PrefsManager.PrefKey.STR_DEVICE_TYPE, "").equalsIgnoreCase(AppConstants.WD_DEVICE_MODEL);
    }

    /** Sets mBluetoothAdapter and answers the phone's Bluetooth address ("" without an adapter). */
    public static String getPhoneMacID(Context context) {
        mBluetoothAdapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter == null ? "" : mBluetoothAdapter.getAddress();
    }

    /** The text of a PAX EasyLink response code. */
    public static String getResponseMessageForPax(int code) {
        return com.paxsz.easylink.api.ResponseCode.getRespCodeMsg(code);
    }
}
