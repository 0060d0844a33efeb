package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * The Bluetooth host: Robolectric's adapter, which also reports the devices in range (address to
 * name) as found when a discovery starts. Registered in robolectric.properties.
 */
@Implements(BluetoothAdapter.class)
public class BluetoothPrinterShadow extends ShadowBluetoothAdapter {
	/**
	 * Insertion order is the order in which the ACTION_FOUND broadcasts go out.
	 */
	public static final Map<String, String> inRange = new LinkedHashMap<>();

	@Implementation
	@Override
	protected boolean startDiscovery() {
		// Calls super first, so the adapter already counts as discovering when receivers handle
		// the found devices.
		boolean started = super.startDiscovery();
		for (Map.Entry<String, String> found : inRange.entrySet()) {
			// getRemoteDevice throws on an address that is not in the colon form with uppercase
			// hex.
			BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(found.getKey());
			shadowOf(device).setName(found.getValue());
			RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		}
		return started;
	}
}
