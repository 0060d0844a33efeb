/*
 * Tests the model select and memory switch screens, each opened from the main list, against a
 * Wi-Fi PrinterStandIn made fresh for every test. Both screens query the printer on connectThread;
 * the tests join it and then drain the main looper so the reply handled there fills the lists. The
 * model tests check how a reported name is matched to the bundled model files and that a tapped
 * model is saved for the main screen. The switch test reads bits from printer.memorySwitches,
 * edits two of them through dialogs and writes them back.
 */
package com.norvazo.app.posprinterutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Host.dialog;
import static standin.Host.message;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.RadioGroup;

import app.logo.ui.PreferenceHelper;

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
public class ModelAndSwitchesTest {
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



	/** Opens the model screen from the main screen; the model name stands in for the printer's reply. */
	ModelSelectActivity models(String modelName) throws Exception {
		// A main screen is built so the model screen opens from the same intent a tap on its row
		// gives.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ModelSelectActivity activity = Robolectric.buildActivity(ModelSelectActivity.class,
			MainActivityTest.open(main, R.string.title_activity_model_select)).setup().get();
		activity.connectThread.join();
		// The name is set after the query thread ends but before the looper is drained, so the
		// work still queued on the main looper sees it; null keeps what the printer reported.
		if (modelName != null) {
			activity.modelName = modelName;
		}
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void theBlankModelQueryMatchesNoModelFile() throws Exception {
		ModelSelectActivity activity = models(null);
		// With no override the reported name is empty, an empty name matches no model file, and
		// the screen shows the unsupported-printer message.
		assertEquals("", activity.modelName);
		assertTrue(activity.printerFiles.isEmpty());
		assertEquals(context.getString(R.string.error_does_not_support_printer), message());
	}

	@Test
	public void matchesTheWholeNameOrASharedWordAndKeepsTheTappedModel() throws Exception {
		// Case is ignored when the whole name matches; Label Writer matches nothing, while Printer
		// 58mm shares a word with one model and yields exactly one file.
		assertEquals("Receipt Printer 80mm", models("RECEIPT PRINTER 80MM").printerFiles.get(0).title);
		assertTrue(models("Label Writer").printerFiles.isEmpty());
		ModelSelectActivity activity = models("Printer 58mm");
		assertEquals(1, activity.printerFiles.size());
		// Tapping the only row saves the model and finishes, and a freshly built main screen shows
		// it as row 4's value.
		activity.listView.performItemClick(null, 0, 0);
		assertTrue(activity.isFinishing());

		MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("Receipt Printer 80mm", MainActivityTest.row(restarted, 4)[1]);
	}

	@Test
	public void readsEditsAndAppliesTheMemorySwitches() throws Exception {
		// Names the model file the switch screen loads its switch list from.
		PreferenceHelper.setPreference(context, "ModelFileName", "Receipt Printer 80mm.xml");
		// 0b101 is 5, with bits 0 and 2 set, so rows 0 and 2 read On and row 1 reads Off.
		printer.memorySwitches[1] = 0b101;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MswSettingActivity activity = Robolectric.buildActivity(MswSettingActivity.class,
			MainActivityTest.open(main, R.string.title_activity_msw_setting)).setup().get();
		activity.connectThread.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(16, activity.menuItems.size());
		assertEquals("On", activity.menuItems.get(0).value);
		assertEquals("Off", activity.menuItems.get(1).value);
		assertEquals("On", activity.menuItems.get(2).value);
		assertEquals("Off", activity.menuItems.get(8).value);
		// On rows use the accent background and Off rows the plain one, and the colour follows the
		// value after each edit too.
		assertEquals(R.color.textColorBackgroundAccent, activity.menuItems.get(0).backgroundColor);
		assertEquals(R.color.colorBackground, activity.menuItems.get(1).backgroundColor);

		// Row 1's dialog holds a RadioGroup; checking id 1 and pressing OK turns the switch On.
		activity.listView.performItemClick(null, 1, 1);
		((RadioGroup) shadowOf(dialog()).getView()).check(1);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("On", activity.menuItems.get(1).value);
		assertEquals(R.color.textColorBackgroundAccent, activity.menuItems.get(1).backgroundColor);
		// Neutral on row 0's dialog turns that switch Off, as the asserts show.
		activity.listView.performItemClick(null, 0, 0);
		dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Off", activity.menuItems.get(0).value);
		assertEquals(R.color.colorBackground, activity.menuItems.get(0).backgroundColor);

		// Set asks for confirmation; idling runs the click, which starts the write, so
		// connectThread is read and joined only after that.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_set));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		activity.connectThread.join();
		shadowOf(Looper.getMainLooper()).idle();
		// the write starts with the blank ping command, which gets no 3-byte answer
		assertTrue(message().startsWith(context.getResources().getStringArray(R.array.library_return_message_9000)[2]));
	}
}
