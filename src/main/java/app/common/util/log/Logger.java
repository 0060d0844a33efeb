package app.common.util.log;

import android.content.Context;
import android.util.Log;

/**
 * Small string and log helpers.
 */
public class Logger {
    /** Logs the message with the exception under the tag. */
    public static void error(Exception e, StringBuilder message, String tag) {
        Log.e(tag, message.append(e).toString());
    }

    public static StringBuilder builder(String text) {
        return new StringBuilder(text);
    }

    /** Whether the string resource equals the text. */
    public static boolean stringEquals(Context context, int resId, String text) {
        return context.getString(resId).equals(text);
    }
}
