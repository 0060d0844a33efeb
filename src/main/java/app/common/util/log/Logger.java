package app.common.util.log;

import android.content.Context;
import android.util.Log;

import androidx.appcompat.widget.LinearLayoutCompat;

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

    public static StringBuilder newBuilder(String text, String more) {
        return new StringBuilder(text).append(more);
    }

    /** Whether the string resource equals the text. */
    public static boolean stringEquals(Context context, int resId, String text) {
        return context.getString(resId).equals(text);
    }

    public static String concat(String text, String more) {
        return text + more;
    }

    public static String concatWithCode(String text, int code, String more) {
        return text + code + more;
    }

    public static String concatLabel(String text, String label, String more) {
        return text + label + more;
    }

    /** Sets the layout's orientation and returns new params of the size. */
    public static LinearLayoutCompat.a_2 createLayoutParams(LinearLayoutCompat layout, int orientation, int width, int height) {
        layout.setOrientation(orientation);
        return new LinearLayoutCompat.a_2(width, height);
    }
}
