/*
 * Tests the main screen under Robolectric: its first row shows the interface type and address
 * saved in preferences, it refreshes them when brought back to the front, and Back asks before
 * exiting. The static helpers row, open and back are shared with the other screen tests in this
 * package, which reach every screen through the main list.
 */
package com.norvazo.app.posprinterutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.logo.ui.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Builds the row's view straight from the list's adapter, so it works without any layout pass,
	 * and returns the row's title and value texts.
	 */
	static String[] row(MainActivity activity, int position) {
		ListView list = activity.findViewById(R.id.listView_only_listView0001);
		View view = list.getAdapter().getView(position, null, list);
		return new String[]{((TextView) view.findViewById(R.id.row_title)).getText().toString(),
							((TextView) view.findViewById(R.id.row_value)).getText().toString()};
	}

	/** Taps the main screen's row with the title and returns the intent it starts. */
	static Intent open(MainActivity activity, int titleId) {
		ListView list = activity.findViewById(R.id.listView_only_listView0001);
		// Matches by displayed title rather than position; if no row matches, nothing is clicked
		// and getNextStartedActivity returns null.
		for (int i = 0; i < activity.menuItems.size(); i++) {
			if (activity.menuItems.get(i).title.equals(activity.getString(titleId))) {
				list.performItemClick(null, i, i);
			}
		}
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Back opens a confirmation; button is one of the DialogInterface BUTTON_ constants, and
	 * idling runs whatever the click posts.
	 */
	static void back(MainActivity activity, int button) {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsTheSavedPrinterAgainOnReturnAndBackAsksToExit() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		// Preferences are written before setup so onCreate already sees a Wi-Fi printer.
		PreferenceHelper.setPreference(controller.get(), "InterfaceType", "Wi-Fi");
		PreferenceHelper.setPreference(controller.get(), "WiFiAddress", "192.0.2.7");
		MainActivity activity = controller.setup().get();
		assertEquals("Wi-Fi", row(activity, 0)[0]);
		assertEquals("192.0.2.7", row(activity, 0)[1]);

		PreferenceHelper.setPreference(activity, "InterfaceType", "Bluetooth (Secure)");
		PreferenceHelper.setPreference(activity, "BluetoothAddress", "00:01:90:AA:BB:CC");
		// CLEAR_TOP with SINGLE_TOP delivers the intent to the existing instance through
		// onNewIntent, and the resume must pick up the changed preferences.
		controller.pause().stop().newIntent(new Intent(activity, MainActivity.class)
								 .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)).restart().start().resume();
		assertEquals("Bluetooth (Secure)", row(activity, 0)[0]);
		assertEquals("00:01:90:AA:BB:CC", row(activity, 0)[1]);

		// Negative keeps the screen open; only positive finishes it.
		back(activity, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		back(activity, DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}
}
