/*
 * Drives BluetoothSettingActivity after opening it from MainActivity's Bluetooth row. It reads the
 * device name and PIN, edits them through the row dialogs and applies them, all against the
 * PrinterStandIn set up by Host.wifiPrinter. Each background step is finished by joining
 * connectThread and then idling the main looper so posted UI work runs. The edit and find helpers
 * fill the EditText of the dialog a row opens, and the standin.Host helpers read the latest
 * dialog's message and press OK.
 */
package com.norvazo.app.posprinterutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Host.dialog;
import static standin.Host.message;
import static standin.Host.ok;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import standin.Host;
import standin.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
public class BluetoothSettingActivityTest {
	Context context = RuntimeEnvironment.getApplication();
	PrinterStandIn printer;

	@Before
	public void setUp() throws Exception {
		printer = Host.wifiPrinter(context);
	}

	@After
	public void tearDown() throws Exception {
		printer.stop();
	}



	/** The first view of the class under the root. */
	static <T extends View> T find(View root, Class<T> type) {
		// Depth-first, checking each view before its children; the first match wins, and null
		// means no view of that type was found.
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Taps the row, types into the EditText of the dialog it opened, then presses OK.
	 */
	static void edit(BluetoothSettingActivity activity, int row, String text) {
		activity.listView.performItemClick(null, row, row);
		find(dialog().getWindow().getDecorView(), EditText.class).setText(text);
		ok();
	}

	@Test
	public void readsEditsAndSetsTheNameAndPin() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		BluetoothSettingActivity activity = Robolectric.buildActivity(BluetoothSettingActivity.class,
			MainActivityTest.open(main, R.string.title_activity_bluetooth_setting)).setup().get();
		// Joins the read thread, then idles the main looper so the results it posted reach the
		// rows and dialogs.
		activity.connectThread.join();
		shadowOf(Looper.getMainLooper()).idle();
		// the read commands are blank literals: the printer answers nothing, so the values are empty
		assertEquals("", activity.settingItems.get(0).value);
		// The not-supported message comes first, followed by a line break and further text.
		assertTrue(message().startsWith(context.getString(R.string.error_does_not_support_function) + "\n"));

		// A comma in the name is rejected and the name tooltip is shown.
		edit(activity, 0, "Front,Desk");
		assertEquals(context.getString(R.string.bluetooth_device_name_tooltip), message());
		edit(activity, 0, "Front Desk");
		// A two-digit PIN is rejected and the PIN tooltip is shown.
		edit(activity, 1, "12");
		assertEquals(context.getString(R.string.bluetooth_pin_code_tooltip), message());
		edit(activity, 1, "1234");
		assertEquals("Front Desk", activity.settingItems.get(0).value);
		assertEquals("1234", activity.settingItems.get(1).value);

		// Set asks for confirmation first; ok() confirms it and starts the write thread.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_set));
		ok();
		activity.connectThread.join();
		shadowOf(Looper.getMainLooper()).idle();
		// the write starts with the blank ping command, which gets no 3-byte answer
		assertEquals(context.getResources().getStringArray(R.array.library_return_message_9000)[2]
			+ " ( Error Code : 9002 )", message().substring(0, message().indexOf("\n")));
	}

}
