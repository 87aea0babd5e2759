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
}
