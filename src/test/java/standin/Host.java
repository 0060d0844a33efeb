package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import app.logo.ui.PreferenceHelper;

import java.io.IOException;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The Android device under Robolectric: Wi-Fi, Bluetooth and USB host present, Wi-Fi connected,
 * Bluetooth on; and what the
 * tests read off its screen.
 */
public class Host {
	public static void setUp(Context context) {
		// Each feature is declared separately, because a feature that is never set is reported as
		// absent.
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Arguments: detailed state, Wi-Fi type, subtype 0, available, then state CONNECTED.
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
			NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** The printer stand-in on 127.0.0.1:9100, saved as the chosen Wi-Fi printer. */
	public static PrinterStandIn wifiPrinter(Context context) throws IOException {
		// Calls setUp itself, so callers of this method need not call it as well.
		setUp(context);
		PreferenceHelper.setPreference(context, "InterfaceType", "Wi-Fi");
		PreferenceHelper.setPreference(context, "WiFiAddress", "127.0.0.1");
		// Binds loopback port 9100, so a second call fails while the previous printer still
		// listens.
		return new PrinterStandIn().start(9100);
	}

	public static AlertDialog dialog() {
		// Null before any dialog is shown; message() and ok() assume one exists.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	public static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	/** Taps the latest dialog's OK and runs what it posts. */
	public static void ok() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Without idling the main looper, the tasks the click posts stay queued when the test
		// reads results.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
