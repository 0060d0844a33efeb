/*
 * Static helpers that map a connection label to a ConnectionType and read or write string values
 * in one private SharedPreferences file.
 */
package app.logo.ui;

import android.content.Context;
import android.content.SharedPreferences;

import app.printer.api.ConnectionType;

public class PreferenceHelper {
    public static final int defaultValue = 0;

    static {
        // the resolved name is not kept
        PreferenceHelperMarker.class.getEnclosingClass().getName();
    }

    /**
     * Labels must match exactly, case included. Any unmatched label falls back to USB, while a
     * null label makes the string switch throw NullPointerException.
     */
    public static ConnectionType toInterfaceType(String label) {
        ConnectionType result;
        switch (label) {
            case "Bluetooth (Insecure)":
                result = ConnectionType.BLUETOOTH_INSECURE;
                break;
            case "Bluetooth (Secure)":
                result = ConnectionType.BLUETOOTH_SECURE;
                break;
            case "Bluetooth":
                result = ConnectionType.BLUETOOTH;
                break;
            case "Wi-Fi":
                result = ConnectionType.WIFI;
                break;
            default:
                result = ConnectionType.USB;
                break;
        }
        return result;
    }

    /**
     * With a null context no lookup happens and fallback is returned; fallback is also returned
     * when the key is absent.
     */
    public static String getPreference(Context context, String key, String fallback) {
        String result = fallback;
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences("CITIZEN_POSUtility", Context.MODE_PRIVATE);
            result = pref.getString(key, fallback);
        }
        return result;
    }

    public static void setPreference(Context context, String key, String value) {
        if (context != null) {
            SharedPreferences.Editor edit = context.getSharedPreferences("CITIZEN_POSUtility", Context.MODE_PRIVATE).edit();
            edit.putString(key, value);
            // apply saves in the background without reporting failure, and a read right after it
            // already sees the new value.
            edit.apply();
        }
    }

    /**
     * Nested so that getEnclosingClass in the static initializer returns PreferenceHelper.
     */
    public static final class PreferenceHelperMarker {}
}
