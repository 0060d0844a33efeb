package com.norvazo.app.posprinterutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Host.dialog;
import static standin.Host.ok;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioGroup;

import app.discovery.PrinterInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import standin.Host;
import standin.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
public class IpAddressSettingActivityTest {
	Context context = RuntimeEnvironment.getApplication();
	PrinterStandIn printer;

	@Before
	public void setUp() throws Exception {
		Host.setUp(context);
		// Points discovery at the loopback address so the search finds the standIn.
		System.setProperty("discovery.address", "127.0.0.1");
		printer = new PrinterStandIn().start(9100).startDiscovery();
	}

	@After
	public void tearDown() throws Exception {
		printer.stop();
	}

	/** Runs the main looper until the screen shows its four rows or closes. */
	static void settle(IpAddressSettingActivity activity) throws Exception {
		// At most 200 rounds of 50 ms, about 10 seconds. A null progressDialog counts as not ready
		// yet.
		for (int i = 0; i < 200 && (activity.progressDialog == null || activity.progressDialog.isShowing()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// One more idle, so work posted just as the dialog closed also runs.
		shadowOf(Looper.getMainLooper()).idle();
	}



	/**
	 * The row's dialog view is the EditText itself, so shadowOf(dialog()).getView() can be cast
	 * directly.
	 */
	static void edit(IpAddressSettingActivity activity, int row, String text) {
		activity.listView.performItemClick(null, row, row);
		((EditText) shadowOf(dialog()).getView()).setText(text);
		ok();
	}

	static void apply(IpAddressSettingActivity activity) throws Exception {
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_set));
		// The first OK confirms Set; the one after settle dismisses the dialog shown when the
		// write ends.
		ok();
		settle(activity);
		ok();
	}

	/** Opens the settings of the search's row, as a tap on it does, and waits for them. */
	static IpAddressSettingActivity choose(PrinterSelectActivity select, int row) throws Exception {
		select.listView.performItemClick(null, row, row);
		// The tap only records the intent, so the settings screen is built from it here.
		Intent toSettings = shadowOf(select).getNextStartedActivity();
		IpAddressSettingActivity activity = Robolectric.buildActivity(IpAddressSettingActivity.class, toSettings).setup().get();
		settle(activity);
		return activity;
	}

	@Test
	public void readsEditsAndSendsTheFoundPrintersAddressThenTheSearchShowsIt() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		PrinterSelectActivity select = PrinterSelectActivityTest.search(
			MainActivityTest.open(main.get(), R.string.title_activity_ip_address_setting));
		IpAddressSettingActivity activity = choose(select, 0);
		assertEquals("127.0.0.1", activity.items.get(0).value);
		assertEquals("255.0.0.0", activity.items.get(1).value);
		assertEquals("127.0.0.1", activity.items.get(2).value);
		assertEquals("Off", activity.items.get(3).value);

		// Octet 300 is out of range: an error is shown and the old address stays.
		edit(activity, 0, "127.0.0.300");
		assertEquals(context.getString(R.string.error_invalid_ip_address), shadowOf(dialog()).getMessage().toString());
		assertEquals("127.0.0.1", activity.items.get(0).value);
		edit(activity, 0, "127.0.0.2");
		edit(activity, 1, "255.255.0.0");
		assertEquals("127.0.0.2", activity.items.get(0).value);

		// A successful apply finishes the screen with RESULT_OK, and the standIn now holds the new
		// address and mask.
		apply(activity);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("127.0.0.2", printer.ipAddress);
		assertEquals("255.255.0.0", printer.subnetMask);

		// Feeds RESULT_OK back with request code 4097, which starts a new search; after it ends,
		// row 0 shows the new address.
		select.onActivityResult(4097, Activity.RESULT_OK, null);
		select.searchThread.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("127.0.0.2", select.printerItems.get(0).title);
	}

	@Test
	public void readsEditsAndSendsThroughThePort7303Row() throws Exception {
		// A non-default gateway, so row 2 shows this value instead of the address.
		printer.gateway = "127.0.0.254";
		PrinterSelectActivity select = PrinterSelectActivityTest.search(MainActivityTest.open(
			Robolectric.buildActivity(MainActivity.class).setup().get(), R.string.title_activity_ip_address_setting));
		// Row 1 of the search carries the standIn's MAC address in its value.
		assertTrue(select.printerItems.get(1).value.contains("00:01:90:2a:3b:4c"));
		IpAddressSettingActivity activity = choose(select, 1);
		assertEquals("127.0.0.1", activity.items.get(0).value);
		assertEquals("127.0.0.254", activity.items.get(2).value);
		edit(activity, 0, "127.0.0.3");
		apply(activity);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("127.0.0.3", printer.ipAddress);
	}

	@Test
	public void turnsDhcpOn() throws Exception {
		// Built by hand and passed as the SELECTEDPRINTER extra, so no search runs first.
		PrinterInfo info = new PrinterInfo();
		info.m_macAddress = "00:01:90:2A:3B:4C";
		info.m_ipAddress = "127.0.0.1";
		IpAddressSettingActivity activity = Robolectric.buildActivity(IpAddressSettingActivity.class,
			new Intent(context, IpAddressSettingActivity.class).putExtra("SELECTEDPRINTER", info)).setup().get();
		settle(activity);
		activity.listView.performItemClick(null, 3, 3);
		((RadioGroup) shadowOf(dialog()).getView()).check(0);
		ok();
		assertEquals("On", activity.items.get(3).value);
		apply(activity);
		assertTrue(printer.dhcp);
		// Turning DHCP on left the standIn's address unchanged.
		assertEquals("127.0.0.1", printer.ipAddress);
	}
}
