/*
 * Stores and reads typed settings in a private SharedPreferences file named "default_settings",
 * using the name() of a PrefKey constant as the stored key. One instance is created lazily and
 * shared for the process. Each put method opens an editor through startEdit, writes one value,
 * then calls commitEdit, which commits and clears the editor. getInstance(Context) must be called
 * once before the no-argument getInstance, which otherwise throws. A separate static helper reads
 * raw String keys from a second file named by PREF_FILE_NAME.
 */
package com.ralvario.finosdk.models.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsManager {

    /**
     * The shared instance. It is created on the first call to getInstance(Context) and kept for
     * the life of the process.
     */
    private static PrefsManager instance;
    private SharedPreferences preferences;
    /**
     * The editor that put methods are waiting to commit. It is null between edits, so startEdit
     * knows when to open a fresh one.
     */
    private SharedPreferences.Editor editor;
    /**
     * When true, startEdit and commitEdit do nothing. With the initial false value, every put
     * commits immediately.
     */
    private boolean batchEdit = false;

    /**
     * Name of the second preferences file read by getStoredValue. It is public and not final, so
     * callers can change it before the read.
     */
    public static String PREF_FILE_NAME = "SPREF";
    /**
     * Reassigned on every getStoredValue call to the file that was just opened.
     */
    static SharedPreferences legacyPrefs;

    /**
     * getInstance passes the application context, so the singleton never holds on to a
     * shorter-lived context.
     */
    private PrefsManager(Context context) {
        preferences = context.getSharedPreferences("default_settings",
                Context.MODE_PRIVATE);
    }

    /**
     * After the first call, the context argument is ignored and the instance built from the first
     * context is returned.
     */
    public static PrefsManager getInstance(Context context) {
        if (instance == null) {
            instance = new PrefsManager(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Behaves exactly like getInstance(Context), including lazy creation.
     */
    public static PrefsManager getInstance2(Context context) {
        return getInstance(context);
    }

    /**
     * Precondition: getInstance(Context) has already run. Otherwise this throws
     * IllegalArgumentException, not IllegalStateException.
     */
    public static PrefsManager getInstance() {
        if (instance != null) {
            return instance;
        }
        throw new IllegalArgumentException(
                "Should use getInstance(Context) at least once before using this method.");
    }

    /**
     * The stored key is key.name(), so renaming an enum constant leaves any value saved under the
     * old name unreachable.
     */
    public void putString(final PrefKey key, final String value) {
        startEdit();

        editor.putString(key.name(), value);

        commitEdit();
    }

    public void putInt(final PrefKey key, final int value) {
        startEdit();

        editor.putInt(key.name(), value);

        commitEdit();
    }

    public void putBoolean(final PrefKey key, final boolean value) {
        startEdit();

        editor.putBoolean(key.name(), value);

        commitEdit();
    }

    /**
     * Returns defValue when the key is absent. SharedPreferences throws ClassCastException if the
     * key holds a value of another type.
     */
    public String getString(final PrefKey key, final String defValue) {
        return preferences.getString(key.name(), defValue);
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    public String getString(final PrefKey key) {
        return preferences.getString(key.name(), null);
    }

    public int getInt(final PrefKey key, final int defValue) {
        return preferences.getInt(key.name(), defValue);
    }

    public boolean getBoolean(final PrefKey key, final boolean defValue) {
        return preferences.getBoolean(key.name(), defValue);
    }

    /**
     * Opens an editor only when none is pending, so one editor is reused until commitEdit clears
     * it.
     */
    private void startEdit() {
        if (!batchEdit && editor == null) {
            editor = preferences.edit();
        }
    }

    /**
     * commit writes synchronously on the calling thread. Setting editor to null afterwards makes
     * the next put start a new edit instead of reusing a committed one.
     */
    private void commitEdit() {
        if (!batchEdit && editor != null) {
            editor.commit();
            editor = null;
        }
    }

    /**
     * Reads a String by raw key from the PREF_FILE_NAME file. It returns null both when the key is
     * missing and when any exception is thrown, such as for a null context.
     */
    public static String getStoredValue(Context context, String key) {
        try {
            legacyPrefs = context.getSharedPreferences(PREF_FILE_NAME,
                    Context.MODE_PRIVATE);
            return legacyPrefs.getString(key, null);
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Raw String key names kept apart from PrefKey. Their type suits the String-keyed
     * getStoredValue, not the PrefKey methods.
     */
    public static String LAST_TXN_ID_KEY = "SPrefs.LAST_TXN_ID";
    public static String LAST_TXN_ID_GRT_KEY = "LAST_TXN_ID_GRT";
    public static String LAST_TXN_ID_RECGT_KEY = "LAST_TXN_ID_RECGT";
    public static String PREVIOUS_AGENT_NAME_KEY = "SPrefs.PREVIOUS_AGENT_NAME";

    public static String LAST_TXN_ID_SOLAR_KEY = "LAST_TXN_ID_SOLAR";
    public static String PREVIOUS_AGENT_NAME_SOLAR_KEY = "PREVIOUS_AGENT_NAME_SOLAR";
    public static String PREVIOUS_AGENT_NAME_HOUSEHOLD_KEY = "PREVIOUS_AGENT_NAME_HOUSEHOLD";
    public static String PREVIOUS_AGENT_NAME_RECGT_KEY = "PREVIOUS_AGENT_NAME_RECGT";
    public static String PREVIOUS_AGENT_NAME_GRT_KEY = "PREVIOUS_AGENT_NAME_GRT";
    public static String LAST_TXN_ID_HOUSEHOLD_KEY = "LAST_TXN_ID_HOUSEHOLD";
    public static String AGENT_MITRA_KEY = "AGENT_MITRA";
    public static String DOWNLOAD_DATE_MITRA_KEY = "DOWNLOAD_DATE_MITRA";
	
	public static String SET_LOGIN_APPID_KEY = "SET_LOGIN_APPID";

    public static String REGULAR_LAST_TXN_ID_KEY = "SPrefs.REGULAR_LAST_TXN_ID";
    public static String MATURITY_LAST_TXN_ID_KEY = "SPrefs.MATURITY_LAST_TXN_ID";
    public static String HOLIDAY_LAST_TXN_ID_KEY = "SPrefs.HOLIDAY_LAST_TXN_ID";
    public static String ENROLMENT_LAST_TXN_ID_KEY = "SPrefs.ENROLMENT_LAST_TXN_ID";
    public static String MORPHO_SL_NO_KEY = "MORPHO_SL_NO";
    public static String MANTRA_SL_NO_KEY = "MANTRA_SL_NO";

    /**
     * Keys for the typed put and get methods. Each constant's name() is written to disk, so
     * constant names are part of the saved data format.
     */
    public enum PrefKey {
        MICRO_ATM_RRN,
        TellerMobileNo,
        KYC_CERTIFICATE,
        KYC_CERT_EXP_DATE,
        LEDGERBALANCE,
        FundTransferCharges,
        EncryptionKey,
        UserId,
        OldUserId,
        SERVICE_DETAILS_DOWNLOADED,
        mobilePhoneNumber_customer,
        CASH_WITHDRAWAL_CHARGES_STR,
        DEPOSIT_WITHDRAWAL_AMOUNT_STR,
        DEPOSIT_WITHDRAWAL_REMARK_STR,
        MAX_CREDIT_AMOUNT_PERMONTH,
        REMIT_AMOUNT_CURRMONTH,
        REMIT_AMOUNT_CURRMONTH_SUVIDHA_DMT,
        DEBIT_AMOUNT_CURRMONTH,
        MONTHLY_AVG_BALANCE,
        SELECTED_PINPAD_DEVICE,
        BUCKET1_BALANCE,
        TXN_REFERENCE_NO,
        PREV_TXN_DATE,
        CLIENT_ID,
        WalkInMaxDailyLimit,
        WalkInCurrMonthAmount,
        IS_DownloadProductTrans,
        IS_DownloadIMPSMAPPING,
        LoginUserClassCode,
        PREVIOUS_USER_TYPE_ID,
        ismstAEPSTerminalDownloaded,
        TerminalId,
        CardAcceptorID,
        CardAcceptorNnamelocation,
        LoanRepaymentMasterdwnDate,
        LoanDisbursmentMasterDwnDate,
        probableCenterDownloadDate,
        LAST_TXN_ID,
        LoanRepayLastUser,
        LoanDisbursmentLastUser,
        ConfigSelection,
        REGULAR_LAST_TXN_ID ,
        MATURITY_LAST_TXN_ID ,
        HOLIDAY_LAST_TXN_ID ,
        ENROLMENT_LAST_TXN_ID ,
        PREVIOUS_BRANCH_DESC,
        AEPS_TXN_REFERENCE_NO,
        AEPS_PREV_TXN_DATE,
        PINPAD_HW_NUMBER,
        IS_PINPAD_LOGNON,
        USERID_HW_NUMBER,
        BT_RESET_FLAG,
        SELECTED_FP_DEVICE,
        LOGON_DATE,
        SELECTED_PRINTER_DEVICE,
        CACHE_MASTER_DOWNLOAD,
        CURRENT_VERSION,

        RUPAY_TXN_PREV_TIME,
        AEPS_TXN_TXNTYPE,
        AEPS_TXN_TXNTYPE_DESC,
        AEPS_TXN_MASK_AADHAR,
        AEPS_TXN_AMOUNT,
        AEPS_TXN_BANK_NAME,
        EVOLUTE_RD_SL,
        MORPHO_RD_SL,
        AEPS_TXN_REQUEST_ID,
        MICRO_ATM_REQUEST_ID,

        MICRO_TXN_REFERENCE_NO,
        MICRO_PREV_TXN_DATE,
        MICRO_TXN_AMOUNT,
        MICRO_TXN_TXNTYPE,

        IS_DB_COPIED,

        IS_CACHE_MASTER_SAVED_1,

        MANTRA_RD_SL,
        SGST,
        CGST,
        IGST,
        UGST,
        CHGIMPS,
        CHGIMPSC,


        STR_DEVICE_TYPE;

    }


}
