/*
 * Tests printer search for the Wi-Fi, Bluetooth and USB interfaces under Robolectric. setUp
 * prepares the host through Host.setUp and starts a PrinterStandIn on port 9100. Wi-Fi tests point
 * discovery at it through the discovery.address system property, Bluetooth tests fill
 * BluetoothPrinterShadow.inRange, and USB tests attach it with UsbPrinterShadow. Each search runs
 * on searchThread, which the tests join before draining the main looper so the rows and messages
 * posted from it are in place.
 */
package com.norvazo.app.posprinterutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Host.message;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import app.discovery.BluetoothHelper;
import app.logo.ui.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.BluetoothPrinterShadow;
import standin.Host;
import standin.PrinterStandIn;
import standin.UsbPrinterShadow;

@RunWith(RobolectricTestRunner.class)
public class PrinterSelectActivityTest {
	Context context = RuntimeEnvironment.getApplication();
	PrinterStandIn printer;

	@Before
	public void setUp() throws Exception {
		Host.setUp(context);
		printer = new PrinterStandIn().start(9100);
	}

	@After
	public void tearDown() throws Exception {
		printer.stop();
	}

	/** Opens PrinterSelectActivity with the intent and waits for its search to end. */
	static PrinterSelectActivity search(Intent intent) throws Exception {
		// The null check covers a screen that started no search thread.
		PrinterSelectActivity activity = Robolectric.buildActivity(PrinterSelectActivity.class, intent).setup().get();
		if (activity.searchThread != null) {
			activity.searchThread.join();
		}
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static String[] row(PrinterSelectActivity activity, int position) {
		// Reads a result row's title and value from the item list rather than from its views.
		return new String[]{activity.printerItems.get(position).title, activity.printerItems.get(position).value};
	}


	/**
	 * Opens search directly for one interface and returns to MainActivity; all extras are strings,
	 * and NEXTACTIVITY holds Class.toString(), the class name after the word class.
	 */
	static Intent selectIntent(String interfaceType) {
		return new Intent(RuntimeEnvironment.getApplication(), PrinterSelectActivity.class)
			.putExtra("NEXTACTIVITY", MainActivity.class.toString())
			.putExtra("INTERFACETYPE", interfaceType)
			.putExtra("KEEPCONNECTION", "false");
	}

	@Test
	public void wifiSearchFromTheMainScreenListsTheStandInAndATapKeepsIt() throws Exception {
		// Discovery is started so the probes get answers; without it the search finds nothing, as
		// the next test shows.
		printer.startDiscovery();
		// Sends the discovery probes to the loopback interface, where the printer listens.
		System.setProperty("discovery.address", "127.0.0.1");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ListView mainList = main.get().findViewById(R.id.listView_only_listView0001);
		// Main row 0 opens interface selection, whose row 0 is Wi-Fi.
		mainList.performItemClick(null, 0, 0);
		Intent toInterfaces = shadowOf(main.get()).getNextStartedActivity();
		InterfaceSelectActivity interfaces = Robolectric.buildActivity(InterfaceSelectActivity.class, toInterfaces).setup().get();
		interfaces.listView.performItemClick(null, 0, 0);
		Intent toSearch = shadowOf(interfaces).getNextStartedActivity();
		assertEquals("Wi-Fi", toSearch.getStringExtra("INTERFACETYPE"));

		PrinterSelectActivity activity = search(toSearch);
		// one row for each of the three discovery protocols the stand-in answers
		assertEquals(3, activity.printerItems.size());
		// A row's title is the printer's IP address, and its value is the hardware address and
		// name in brackets; rows 0 and 1 differ only in hex case.
		assertEquals("127.0.0.1", row(activity, 0)[0]);
		assertEquals("[ 00:01:90:2A:3B:4C ] [ Receipt Printer ]", row(activity, 0)[1]);
		assertEquals("[ 00:01:90:2a:3b:4c ] [ Receipt Printer ]", row(activity, 1)[1]);
		assertEquals("[ 00:C0:EB:2A:3B:4C ] [ Receipt Printer ]", row(activity, 2)[1]);

		// Tapping a result saves its address under WiFiAddress and starts MainActivity with the
		// intent fed back below, so the main row shows it.
		activity.listView.performItemClick(null, 0, 0);
		Intent back = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		assertEquals("127.0.0.1", PreferenceHelper.getPreference(context, "WiFiAddress", ""));
		main.pause().stop().newIntent(back).restart().start().resume();
		assertEquals("Wi-Fi", MainActivityTest.row(main.get(), 0)[0]);
		assertEquals("127.0.0.1", MainActivityTest.row(main.get(), 0)[1]);
	}

	@Test
	public void wifiSearchWithNothingAnsweringSaysNotFound() throws Exception {
		// Discovery is not started here, so no probe gets an answer.
		System.setProperty("discovery.address", "127.0.0.1");
		PrinterSelectActivity activity = search(selectIntent("Wi-Fi"));
		assertTrue(activity.printerItems.isEmpty());
		assertEquals(context.getString(R.string.search_not_found), message());
	}

	@Test
	public void bluetoothSearchListsOnlyTheDeviceWithThePrinterPrefix() throws Exception {
		// Two devices in range, and only the first has the printer prefix; its name becomes the
		// row value in brackets.
		BluetoothPrinterShadow.inRange.put("00:01:90:AA:BB:CC", "BT 00:01:90:AA:BB:CC");
		BluetoothPrinterShadow.inRange.put("11:22:33:44:55:66", "BT 11:22:33:44:55:66");
		PrinterSelectActivity activity = Robolectric.buildActivity(PrinterSelectActivity.class,
			selectIntent("Bluetooth (Insecure)")).setup().get();
		activity.searchThread.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, activity.printerItems.size());
		assertEquals("00:01:90:AA:BB:CC", row(activity, 0)[0]);
		assertEquals("[ BT 00:01:90:AA:BB:CC ]", row(activity, 0)[1]);
		// the receiver's thread ends with the scan
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Threads named ht must end within 2 s of the scan finishing.
			if (thread.getName().equals("ht")) {
				thread.join(2000);
				assertFalse(thread.isAlive());
			}
		}
		// this thread has a Looper, and the helper still finds the adapter
		assertNotNull(new BluetoothHelper(context).getAdapter());
	}

	@Test
	public void bluetoothOffGivesTheWarning() throws Exception {
		// With the default adapter turned off, the screen shows please_bluetooth_on.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		search(selectIntent("Bluetooth (Secure)"));
		assertEquals(context.getString(R.string.please_bluetooth_on), message());
	}

	@Test
	public void usbSearchListsTheAttachedPrinter() throws Exception {
		// The attached printer is listed under the device class string and comes up already
		// selected.
		UsbPrinterShadow.attach(context, printer);
		PrinterSelectActivity activity = search(selectIntent("USB"));
		assertEquals(1, activity.printerItems.size());
		assertEquals(context.getString(R.string.usb_device_class), row(activity, 0)[0]);
		assertTrue(activity.printerItems.get(0).selected);
	}

	@Test
	public void aSearchEndingAfterTheScreenClosedLeavesItAlone() throws Exception {
		UsbPrinterShadow.attach(context, printer);
		ActivityController<PrinterSelectActivity> controller = Robolectric.buildActivity(PrinterSelectActivity.class,
			selectIntent("USB")).setup();
		// The thread is taken before destroy so it can still be joined afterwards.
		Thread search = controller.get().searchThread;
		controller.pause().stop().destroy();
		search.join();
		shadowOf(Looper.getMainLooper()).idle();
		// The search ends after the screen is destroyed, and its result must still leave the
		// dialog hidden.
		assertFalse(controller.get().progressDialog.isShowing());
	}
}
