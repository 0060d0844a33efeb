package app.common.util.log;

import android.util.Log;

/**
 * Small string and log helpers.
 */
public class Logger {
    /** Logs the message with the exception under the tag. */
    public static void logError(Exception e, StringBuilder message, String tag) {
        Log.e(tag, message.append(e).toString());
    }
}
