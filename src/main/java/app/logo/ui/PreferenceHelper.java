package app.logo.ui;

import android.content.Context;
import android.content.SharedPreferences;

import app.printer.api.ConnectionType;

/**
 * Reads and writes string settings in the private "CITIZEN_POSUtility" preferences, and maps
 * interface labels to connection types.
 */
public class PreferenceHelper {
    public static final int defaultValue = 0;

    static {
        // the resolved name is not kept
        PreferenceHelperMarker.class.getEnclosingClass().getName();
    }

    /**
     * Matches exact labels only; any unknown text maps to USB, and a null label throws.
     */
    public static ConnectionType toInterfaceType(String str0) {
        ConnectionType r0;
        switch (str0) {
            case "Bluetooth (Insecure)":
                r0 = ConnectionType.BLUETOOTH_INSECURE;
                break;
            case "Bluetooth (Secure)":
                r0 = ConnectionType.BLUETOOTH_SECURE;
                break;
            case "Bluetooth":
                r0 = ConnectionType.BLUETOOTH;
                break;
            case "Wi-Fi":
                r0 = ConnectionType.WIFI;
                break;
            default:
                r0 = ConnectionType.USB;
                break;
        }
        return r0;
    }

    /**
     * With a null context, returns the given default without reading any stored value.
     */
    public static String getPreference(Context context, String k, String v) {
        String r0 = v;
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences("CITIZEN_POSUtility", context.MODE_PRIVATE);
            r0 = pref.getString(k, v);
        }
        return r0;
    }

    public static void setPreference(Context context, String k, String v) {
        if (context != null) {
            SharedPreferences.Editor edit = context.getSharedPreferences("CITIZEN_POSUtility", context.MODE_PRIVATE).edit();
            edit.putString(k, v);
            // apply() writes in the background, and a later read in the same process already sees
            // the new value.
            edit.apply();
        }
    }

    public static final class PreferenceHelperMarker {}
}
