package app.common.util.log;

import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.printer.api.Printer;
import app.printer.api.PrinterResult;

/**
 * Small string and log helpers.
 */
public class Logger {
    /** Logs the message with the exception under the tag. */
    public static void error(Exception e, StringBuilder message, String tag) {
        // Appends the exception to the caller's own builder, so that builder is changed. The
        // logged text is the message followed by the exception's toString().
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

    /** The printer's message for the result with its code, the interface and, but for USB, the address. */
    public static String resultMessage(Printer printer, Context context, PrinterResult result, String interfaceName,
                                       String address) {
        // Builds "<error message> ( Error Code : 5 )\n\n<interface> : " for code 5. The error
        // message comes from the printer for the given result.
        String message = concatLabel(concat(concatWithCode(concat(printer.getErrorMessage(context, result),
            " ( Error Code : "), result.code, " )"), "\n\n"), interfaceName, " : ");
        // Only the exact string "USB" leaves the address out. Any other interface name, "usb"
        // included, gets "[ <address> ]" appended.
        return interfaceName.equals("USB") ? message : message + "[ " + address + " ]";
    }

    /** A radio group of the names with ids 0..n-1, one checked. */
    public static RadioGroup radioGroup(Context context, String[] names, int checked) {
        // Each button's id is its index in names, so checked must be such an index.
        RadioGroup group = new RadioGroup(context);
        for (int i = 0; i < names.length; i++) {
            RadioButton button = new RadioButton(context);
            button.setId(i);
            button.setText(names[i]);
            group.addView(button);
        }
        group.check(checked);
        return group;
    }

    /** Sets the layout's orientation and returns new params of the size. */
    public static LinearLayout.LayoutParams createLayoutParams(LinearLayout layout, int orientation, int width, int height) {
        // The layout passed in is changed as a side effect. The returned params are not attached
        // to it.
        layout.setOrientation(orientation);
        return new LinearLayout.LayoutParams(width, height);
    }
}
