package com.ralvario.finosdk.helpers;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Application-wide constant values used across the SDK.
 */

public class AppConstants {
    /**
     * Every field is a mutable static shared by the whole SDK, so a write from one screen is seen
     * everywhere.
     */
    public static int deviceStatusCode = -1;
    public static int fingerStatusCode = -1;

    public static boolean networkReady = false;
    /**
     * 120000 ms is 2 minutes.
     */
    public static int sessionTimeoutMs = 120000;
    public static String errorPrefix = "Error:";
    public static int irisStatusCode = -1;
    public static int MODE_ONE = 1;
    public static int maxRetries = 3;
    public static boolean debugEnabled = false;
    public static boolean loggingEnabled = true;
    public static int lastErrorCode = -1;
    public static String statusMessage = "";
    public static String statusDetail = "";
    public static int lastResultCode = -1;
    public static long lastTimestamp;
    public static int connectionType = 2;
    public static String logLevel = "INFO";
    public static String btslNoKey = "Btslno";
    public static int retryAttempt = 0;
    public static int timeoutCode = 108;
    public static String serviceUnavailableMessage = "fail Service is currently unavailable.";
    public static String pendingMessage = "";
    public static boolean serviceAvailable = true;
    /**
     * 60000 ms is 1 minute.
     */
    public static int locationTimeoutMs = 60000;
    public static int locationMinUpdates = 1;
    public static String noNetworkLocationMessage = "No Network location system";
    public static String gpsDisabledMessage = "GPS not enabled";
    public static String networkDisabledMessage = "Network not enabled";
    public static String lastLocation = "";

    /**
     * The device states are 0, 2, 3, 4 and 5, and no state uses 1.
     */
    public static int DEVICE_STATE_IDLE = 0;

    public static int DEVICE_STATE_CAPTURING = 2;

    public static int DEVICE_STATE_CAPTURED = 3;

    public static int DEVICE_STATE_FAILED = 4;

    public static int DEVICE_STATE_CLOSED = 5;
    public static InputStream inputStream;
    public static OutputStream outputStream;

    // RD service app package names.
    public static String EVOLUTE_PACKAGE = "com.evolute.rdservice";
    public static String SCL_PACKAGE = "com.scl.rdservice";
    public static String MANTRA_PACKAGE = "com.rentevan.rdservice";
    public static String MANTRA_CLIENT_PACKAGE = "com.rentevan.clientmanagement";

    public static int REQUEST_CAPTURE = 101;
    public static int REQUEST_INFO = 102;
    public static int REQUEST_DEVICE_INFO = 103;
    public static boolean enabledFlag = false;
    public static Boolean cachedFlag;
    public static String SERVICE_AEPS = "AEPS";
    public static String SERVICE_MICRO_ATM = "MICRO_ATM";
    public static int keyLength = 8;

    /**
     * Firmware files and version strings come in WD and MT pairs that match by name with
     * WD_DEVICE_MODEL and MT_DEVICE_MODEL.
     */
    public static String AF60S_WD_FIRMWARE_FILE = "AF60S_WD_20211214_1732_Dev_sign.bin";
    public static String AF60S_WD_VERSION_STRING = "AF60S_T40_V1.1 WD   1.211214_1732";
    public static String AF60S_MT_FIRMWARE_FILE = "AF60S_MT_20220125_1659_sign.bin";
    public static String AF60S_MT_VERSION_STRING = "AF60S_T40_V1.1 MT   1.220125_1654";
    public static String WD_DEVICE_MODEL = "WDAF60";
    public static String MT_DEVICE_MODEL = "MNTAF60";

    // ---- Server and session protocol (core) ----
    /** Scheme, host and optional port of the backend, no trailing slash; each call adds its own path. */
    public static String BASE_URL = "https://partner.bankapi.example";
    /** The validation and every later call are encrypted; the two switches must stay equal. */
    public static boolean ENCRYPT_PAYLOAD = true;
    public static boolean ENCRYPTION_ENABLED = true;
    /** The IsEncrypt flag the requests carry. */
    public static boolean IS_ENCRYPT = true;
    /** AES password of ResponseData in plain mode (both switches off). */
    public static String RESPONSE_KEY = "YOUR_RESPONSE_KEY_HERE";
    /** AES password of RequestData in plain mode, and the transaction type of the AEPS calls. */
    public static String REQUEST_KEY = "AEPS";
    /** Transaction type of every other call (anything but "AEPS" signs with the second field set). */
    public static String DEFAULT_TXN_TYPE = "DEFAULT";
    public static String CHANNEL_ID = "SDK";
    /** Value of the "Authentication" header of every request. */
    public static String AUTH_TOKEN = "";
    public static String LOG_PREFIX = "HttpPoster";
    public static String GENERIC_ERROR_MESSAGE = "Unable to process the request. Please try again.";
    /** Key of the values RsmPreferences keeps. */
    public static String PREF_KEY = "RSM_VALUE";

    // ---- Bluetooth serial link to the pinpad/printer (easylink) ----
    /** 0 while BluetoothConnection holds an open link, 1 otherwise. */
    public static int connectionStatus = 1;
    /** State of the last framed reply; -1 when none is pending. */
    public static int responseState = -1;
    /** BluetoothConnection.connect results besides 0 (connected) and 1 (failed). */
    public static final int ERROR_INVALID_ADDRESS = 2;
    public static final int ERROR_BT_DISABLED = 3;

    // ---- AEPS screens (aeps) ----
    /** Fingerprint device stored in PrefKey.SELECTED_FP_DEVICE: the Bluetooth Evolute scanner. */
    public static int DEVICE_NONE = 0;
    public static int FP_MORPHO = 1;
    public static int FP_MANTRA = 2;
    /** Title of the AEPS screens' alerts. */
    public static String alertTitle = "Alert";
    /** Address of the paired Evolute scanner, as stored in "BTConnection" BTADDRESS. */
    public static String btAddress = "";

    // ---- Selected pinpad (easylink): set by DeviceSettingActivity, read by PinPadKeyLoader ----
    public static final int PINPAD_PAX = 1;
    /** Both AF60S readers (WatchData and Mantra); STR_DEVICE_TYPE tells them apart. */
    public static final int PINPAD_MEREPOS = 2;
    public static int selectedPinpadDevice = PINPAD_PAX;

    // ---- Device settings and Bluetooth pairing (settings) ----
    /** Started by the host app with IS_PAIR_DEVICE: the result carries DeviceConnectionDtls. */
    public static boolean pairDeviceMode = false;
    /** Opens the store page through redirectToPlayStore instead of the screen's own link. */
    public static boolean redirectToStore = false;
    /** Request codes of the pairing screen: scanner (Evolute names only) and pinpad. */
    public static int REQUEST_BT_DISCOVERY = 104;
    public static int REQUEST_SUNYARD = 105;
    public static int REQUEST_MANTRA_CLIENT = 106;
    /** Address of the Evolute scanner being paired over SPP. */
    public static String PINPAD_BT_ADDRESS = "";
    public static String DIALOG_TITLE = "Info";
    /** Writes fixed logon values instead of logging on and loading the keys after pairing. */
    public static boolean SKIP_KEY_LOADING = false;
}
