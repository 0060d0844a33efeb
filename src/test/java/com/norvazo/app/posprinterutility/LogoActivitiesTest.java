/*
 * Drives the logo screens end to end under Robolectric against a PrinterStandIn reached over
 * Wi-Fi, going from the main screen through the logo menu to the print, register and select
 * screens. Each test starts a fresh printer in setUp and stops it in tearDown, so logos put in
 * printer.logos or sent to it last only for that test. Screens do their printer work on
 * printThread, and finish joins that thread and then drains the main looper so the results it
 * posts reach the lists and dialogs before the asserts read them. Pictures reach the select screen
 * as a PNG written to the cache directory and returned as a picker result.
 */
package com.norvazo.app.posprinterutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Host.dialog;
import static standin.Host.message;
import static standin.Host.ok;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.RadioGroup;

import app.printer.api.CtsPrinterTest;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import standin.Host;
import standin.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogoActivitiesTest {
	Context context = RuntimeEnvironment.getApplication();
	/**
	 * Replaced in every setUp; tests seed its logos map and read back the bytes it received.
	 */
	PrinterStandIn printer;

	@Before
	public void setUp() throws Exception {
		printer = Host.wifiPrinter(context);
	}

	@After
	public void tearDown() throws Exception {
		// Runs after every test, pass or fail, so no printer outlives its test.
		printer.stop();
	}

	static void finish(Thread thread) throws Exception {
		// A null thread means the screen started no worker, so only the looper is drained.
		if (thread != null) {
			thread.join();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}




	/** Main screen, Logo row, then the logo menu's row. */
	static Intent fromLogoMenu(int row) {
		// MainActivity is set up first because MainActivityTest.open taps its list to get the
		// intent the logo menu is started with.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		LogoMenuActivity menu = Robolectric.buildActivity(LogoMenuActivity.class,
			MainActivityTest.open(main, R.string.title_activity_logo_menu)).setup().get();
		// Row 0 leads to LogoPrintActivity and row 1 to LogoRegistActivity, as openPrintScreen and
		// openRegistScreen use them; the returned intent is null if the tap started nothing.
		menu.listView.performItemClick(null, row, row);
		return shadowOf(menu).getNextStartedActivity();
	}

	LogoPrintActivity openPrintScreen() throws Exception {
		// Setup starts the thread that reads the printer's logo list, so waiting here means the
		// list is filled before the test gets the activity.
		LogoPrintActivity activity = Robolectric.buildActivity(LogoPrintActivity.class, fromLogoMenu(0)).setup().get();
		finish(activity.printThread);
		return activity;
	}

	LogoRegistActivity openRegistScreen() throws Exception {
		LogoRegistActivity activity = Robolectric.buildActivity(LogoRegistActivity.class, fromLogoMenu(1)).setup().get();
		finish(activity.printThread);
		return activity;
	}

	@Test
	public void printsTheChosenLogoOfThePrintersList() throws Exception {
		// Two logos keyed by two-digit numbers; the second row of the screen's list is logo 03.
		printer.logos.put("01", new int[]{8, 8});
		printer.logos.put("03", new int[]{8, 8});
		LogoPrintActivity activity = openPrintScreen();
		assertEquals(2, activity.logos.size());
		assertEquals("Logo 03", activity.logos.get(1).title);

		activity.listView.performItemClick(null, 1, 1);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_print));
		ok();
		finish(activity.printThread);
		// FS p n m is the ESC/POS command that prints stored NV image n in mode m, so tapping row
		// 1 sends n = 3 for logo 03 with mode 0.
		assertTrue(CtsPrinterTest.indexOf(printer.received(), new byte[]{0x1c, 0x70, 3, 0}) >= 0);
		// the completion marker is a blank literal, so the print ends in the driver's timeout
		assertTrue(message().startsWith(context.getResources().getStringArray(R.array.library_return_message_1100)[5]));
	}

	@Test
	public void closingThePrintScreenWhileItsTaskRunsEndsTheTaskQuietly() throws Exception {
		printer.logos.put("01", new int[]{8, 8});
		// closed while the list loads
		ActivityController<LogoPrintActivity> loading = Robolectric.buildActivity(LogoPrintActivity.class, fromLogoMenu(0)).setup();
		// The thread is taken before destroy and joined after it, so the test waits on the very
		// task that outlives the screen.
		Thread task = loading.get().printThread;
		loading.pause().stop().destroy();
		finish(task);
		// The task ends after the screen is gone, and its ending must still leave the progress
		// dialog hidden.
		assertFalse(loading.get().progressDialog.isShowing());

		// Up pressed while a logo prints
		LogoPrintActivity activity = openPrintScreen();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_print));
		ok();
		task = activity.printThread;
		// android.R.id.home is the Up button, pressed while the print started just above may still
		// run.
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		finish(task);
		assertFalse(activity.progressDialog.isShowing());
	}

	/** Opens LogoSelectActivity from the list's Add and picks a 200x100 picture; it is 576 dots wide at 1 bpp. */
	LogoSelectActivity pickPicture(LogoRegistActivity regist) throws Exception {
		File file = new File(context.getCacheDir(), "picked.png");
		Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		// A solid black picture, so the reduced image has content to print.
		new Canvas(picture).drawColor(Color.BLACK);
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Add on the register screen starts LogoSelectActivity; tapping its row 0 then opens the
		// system picker.
		regist.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
		Intent toSelect = shadowOf(regist).getNextStartedActivity();
		LogoSelectActivity select = Robolectric.buildActivity(LogoSelectActivity.class, toSelect).setup().get();
		select.listView.performItemClick(null, 0, 0);
		Intent picker = shadowOf(select).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		// The file URI comes back as the picker's result.
		shadowOf(select).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		return select;
	}

	void addPicture(LogoRegistActivity regist) throws Exception {
		LogoSelectActivity select = pickPicture(regist);
		// The intent that opened the select screen is kept so the register screen can match the
		// result to the request it made.
		Intent toSelect = select.getIntent();
		select.onOptionsItemSelected(new RoboMenuItem(R.id.action_set));
		ok();
		// Set, once confirmed, must finish the select screen; its result is forwarded by hand
		// because the two activities are built separately.
		assertTrue(select.isFinishing());
		shadowOf(regist).receiveResult(toSelect, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
	}

	@Test
	public void keepsAListOfPicturesAddedThroughTheSelectScreenAndDeletesThem() throws Exception {
		LogoRegistActivity regist = openRegistScreen();
		addPicture(regist);
		assertEquals("Logo 01", regist.logoItems.get(0).title);
		// The 200x100 picture is scaled to 576 dots wide, keeping its 2:1 shape: 100 × 576 / 200 =
		// 288 rows.
		assertEquals("576x288 1bpp", regist.logoItems.get(0).value);
		String fileName = regist.logoItems.get(0).fileName;
		// The picture is stored in the app's files directory under the name the list entry holds.
		assertTrue(context.getFileStreamPath(fileName).exists());

		// A second register screen reads the saved list back, showing that it outlives the first
		// screen.
		LogoRegistActivity reopened = openRegistScreen();
		assertEquals("576x288 1bpp", reopened.logoItems.get(0).value);
		// The tap opens a dialog whose first child is a RadioGroup; checking id 1 and confirming
		// removes both the entry and its stored file, as the asserts show.
		reopened.listView.performItemClick(null, 0, 0);
		((RadioGroup) ((android.view.ViewGroup) shadowOf(dialog()).getView()).getChildAt(0)).check(1);
		ok();
		assertTrue(reopened.logoItems.isEmpty());
		assertFalse(context.getFileStreamPath(fileName).exists());
	}

	@Test
	public void testPrintsThePickedPicture() throws Exception {
		LogoSelectActivity select = pickPicture(openRegistScreen());
		// Print on the select screen sends the picked picture to the printer without registering
		// it first.
		select.onOptionsItemSelected(new RoboMenuItem(R.id.action_print));
		ok();
		finish(select.printThread);
		byte[] received = printer.received();
		// the picture goes out in ESC * bands, then the feed and cut trailer with GS FF
		assertTrue(CtsPrinterTest.indexOf(received, new byte[]{0x1b, 0x2a, 0x21}) >= 0);
		// 0x21 in the first check is ESC * mode 33, the 24-dot double-density bit image mode.
		assertTrue(CtsPrinterTest.indexOf(received, new byte[]{0x1d, 0x0c}) >= 0);
		assertTrue(message().startsWith(context.getResources().getStringArray(R.array.library_return_message_1100)[5]));
	}

	@Test
	public void refusesTheTwentyFirstPicture() throws Exception {
		LogoRegistActivity regist = openRegistScreen();
		addPicture(regist);
		// One entry from addPicture plus 19 from this loop (i = 1 to 19) makes 20, all reusing the
		// first entry's file name.
		for (int i = 1; i < 20; i++) {
			regist.addLogo(regist.logoItems.get(0).fileName, "1");
		}
		// With 20 entries, Add shows error_add_image_list.
		regist.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
		assertEquals(context.getString(R.string.error_add_image_list), message());
	}

	@Test
	public void registersTheListInThePrinterWhichThenListsIt() throws Exception {
		LogoRegistActivity regist = openRegistScreen();
		addPicture(regist);
		addPicture(regist);
		// Regist sends the whole list to the printer on printThread, and the printer then holds
		// keys 01 and 02 for the two entries.
		regist.onOptionsItemSelected(new RoboMenuItem(R.id.action_regist));
		ok();
		finish(regist.printThread);
		assertEquals("[01, 02]", printer.logos.keySet().toString());
		// The first value stored for logo 02 is checked against the 576-dot width of the scaled
		// picture.
		assertEquals(576, printer.logos.get("02")[0]);

		// A new print screen reads the list back from the printer, closing the loop from register
		// to print.
		LogoPrintActivity print = openPrintScreen();
		assertEquals(2, print.logos.size());
		assertEquals("Logo 02", print.logos.get(1).title);
	}
}
