/*
 * Gives printer access over the shared Bluetooth connection through a lazily created singleton.
 * checkPrinterStatus calls drain on that connection and sends a fixed printer-mode command through
 * BluetoothConnection. It then reads one reply byte from the shared AppConstants.inputStream and
 * maps it to a small status code. The descriptive static fields stay at their initial empty or
 * zero values in the code shown.
 */
package com.ralvario.finosdk.helpers.printer;

import com.ralvario.finosdk.helpers.AppConstants;
import com.ralvario.finosdk.helpers.HexUtil;
import com.ralvario.finosdk.helpers.bluetooth.BluetoothConnection;

public class PrinterManager {
    public static PrinterManager instance;
    /**
     * Taken from BluetoothConnection.getInstance() once in the constructor and kept for the life
     * of this singleton.
     */
    private BluetoothConnection printerSdk;
    private static String modelName = "";
    private static String serialNumber = "";
    private static String firmwareVersion = "";
    private static String vendorName = "";
    private static String productName = "";
    private static int printerStatus = 0;

    private static byte[] encodedPayload1 = {-118, -58, -108, -16, 12, 94, 48, 37, 1, 94, 18, 36, 2, -1, -64, 94, 28, 37, 1, 94, 17, 36, 3, 3, -1, -16, 94, 28, 37, 1, 94, 17, 36, 3, 7, -32, 16, 94, 3, 36, 4, 30, 0, 0, 120, 94, 21, 37, 1, 94, 17, 36, 2, 31, -128, 94, 4, 36, 4, 30, 0, 0, 120, 94, 21, 37, 1, 94, 17, 36, 1, 63, 94, 5, 36, 4, 30, 0, 0, 120, 94, 21, 37, 1, 94, 17, 36, 1, 62, 94, 5, 36, 4, 30, 0, 0, 120, 94, 21, 37, 1, 94, 17, 36, 12, 124, 7, -32, 0, 1, -128, 62, 0, 0, -8, 63, -128, 94, 19, 37, 1, 94, 17, 36, 12, -8, 31, -1, -32, -1, -1, -2, 120, 31, -1, -1, -64, 94, 19, 37, 1, 94, 17, 36, 12, -8, 63, -1, -32, -1, -1, -2, 120, 31, -1, -1, -32, 94, 19, 37, 1, 94, 16, 36, 13, 1, -16, 127, -1, -32, -1, -1, -66, 120, 31, -1, -1, -16, 94, 19, 37, 1, 94, 16, 36, 13, 1, -16, 124, 63, -16, -1, -97, -98, 120, 30, 121, -32, -16, 94, 19, 37, 1, 94, 16, 36, 13, 1, -16, 120, 30, -16, -2, 7, -98, 120, 30, 121, -32, -8, 94, 19, 37, 1, 94, 16, 36, 13, 3, -16, 120, 30, -15, -2, 7, -98, 120, 30, 123, -32, 120, 94, 19, 37, 4};
    private static byte[] encodedPayload2 = {-118, -58, -108, -9, 1, 94, 16, 36, 13, 3, -16, 3, -2, -15, -2, 7, -34, 120, 30, 123, -1, -8, 94, 19, 37, 1, 94, 16, 36, 13, 3, -16, 3, -2, 121, -2, 7, -34, 120, 30, 123, -1, -8, 94, 19, 37, 1, 94, 16, 36, 13, 3, -16, 3, -2, 123, -2, 7, -34, 120, 30, 123, -1, -8, 94, 19, 37, 1, 94, 16, 36, 12, 3, -16, 120, 0, 123, -34, 7, -34, 120, 30, 123, -32, 94, 20, 37, 1, 94, 16, 36, 12, 1, -16, 120, 0, 63, -98, 7, -98, 120, 30, 121, -32, 94, 20, 37, 1, 94, 16, 36, 15, 1, -16, 124, 62, 63, -97, 15, -98, 124, 62, 121, -16, -8, 2, 16, 94, 17, 37, 1, 94, 17, 36, 14, -8, 127, -4, 63, -97, -97, -97, -1, -2, 125, -1, -15, -26, 40, 94, 17, 37, 1, 94, 17, 36, 14, -8, 63, -4, 31, 15, -1, 31, -1, -2, 127, -1, -31, -21, 72, 94, 17, 37, 1, 94, 17, 36, 14, -4, 31, -8, 31, 7, -2, 15, -1, -2, 127, -1, -63, -17, 72, 94, 17, 37, 1, 94, 17, 36, 14, 124, 15, -32, 14, 3, -4, 7, -1, -98, 31, -1, -128, -26, 56, 94, 17, 37, 1, 94, 17, 36, 1, 63, 94, 12, 36, 1, 16, 94, 17, 37, 1, 94, 17, 36, 1, 63, 94, 30, 37, 1, 94, 17, 36, 2, 15, -64, 94, 29, 37, 4};
    private static byte[] encodedPayload3 = {-118, -58, -108, -120, 1, 94, 17, 36, 3, 7, -8, 112, 94, 3, 36, 5, -128, 0, 16, 0, 24, 94, 20, 37, 1, 94, 17, 36, 3, 1, -1, -16, 94, 3, 36, 1, -64, 94, 3, 36, 2, 52, 3, 94, 19, 37, 1, 94, 18, 36, 13, 127, -64, 0, 0, 1, -13, -69, -105, 123, 27, 127, -17, -40, 94, 17, 37, 1, 94, 22, 36, 9, 1, -10, -5, -67, -5, 31, 94, -17, -72, 94, 17, 37, 1, 94, 22, 36, 9, 1, -9, -25, -81, 119, 45, -66, -49, -72, 94, 17, 37, 1, 94, 22, 36, 9, 1, 115, 53, -90, 118, 57, -78, 74, -80, 94, 17, 37, 1, 94, 23, 36, 1, 7, 94, 3, 36, 1, 3, 94, 20, 37, 13, 94, 48, 37, -2, 94, 48, 37, 4};

    private PrinterManager() {
        printerSdk = BluetoothConnection.getInstance();
    }

    /**
     * Lazy creation without locking: the first caller builds the instance, and later calls return
     * the same one.
     */
    public static PrinterManager getInstance() {
        if(instance != null) {
            return instance;
        }else {
            instance = new PrinterManager();
            return instance;
        }
    }

    public int checkPrinterStatus() {
        printerSdk.drain();
        printerSdk.sendCommand("Printer Mode", HexUtil.hexToBytes("8ac992045f"), (byte) 0, false, false);
        // Returns 0 on error, 2 when the reply byte is 0xFF, otherwise 1
        try {
            // available() is checked straight after sending, with no wait. A reply that has not
            // arrived yet therefore also yields 1, the same as a reply other than 0xFF.
            if (AppConstants.inputStream.available() > 0) {
                int response = AppConstants.inputStream.read();
                // Comparing as bytes makes 0xFF match: read() returns 255, and (byte) 255 is -1,
                // giving 2. An end-of-stream -1 also maps to 2.
                if ((byte) response == (byte) -1) {
                    return 2;
                } else {
                    return 1;
                }
            } else {
                return 1;
            }
        } catch (Exception e) {
            // Any exception ends here as 0, including a null shared stream.
            return 0;
        }
    }

}
