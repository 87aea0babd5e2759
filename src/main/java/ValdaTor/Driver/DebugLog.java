/*
 * Logging wrapper where logError writes to the Android log at error level, using the subsystem as
 * tag, and logInfo discards its message.
 */
package ValdaTor.Driver;

import android.util.Log;

public class DebugLog {
    public static void logInfo(String subsystem, String msg) {
	// informational messages are not logged
    }

    public static void logError(String subsystem, String msg) {
	Log.e(subsystem, msg);
    }
}
