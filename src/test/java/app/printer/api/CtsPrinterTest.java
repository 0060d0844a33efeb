/*
 * Runs a CTS Printer against a PrinterStandIn listening on local port 9100 and checks both the
 * PrinterResult codes and the bytes the standIn received. The tests cover connecting over Wi-Fi,
 * USB and Bluetooth, printing a buffer, and how a second connect reports the printer's status.
 * setUp prepares the host and starts the standIn before each test, and tearDown stops it
 * afterwards.
 */
package app.printer.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Host;
import standin.PrinterStandIn;
import standin.UsbPrinterShadow;

@RunWith(RobolectricTestRunner.class)
public class CtsPrinterTest {
	Context context = RuntimeEnvironment.getApplication();
	PrinterStandIn standIn;

	/**
	 * Finds the first index where part occurs in data, or -1 if it never does. Example: data
	 * {1,2,3,2,3} and part {2,3} give 1. An empty part gives 0.
	 */
	public static int indexOf(byte[] data, byte[] part) {
		outer:
		for (int i = 0; i + part.length <= data.length; i++) {
			for (int j = 0; j < part.length; j++) {
				// On the first mismatch the search moves on to the next start position.
				if (data[i + j] != part[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	@Before
	public void setUp() throws Exception {
		Host.setUp(context);
		// A new standIn on port 9100 for each test, so received() holds only that test's bytes.
		standIn = new PrinterStandIn().start(9100);
	}

	@After
	public void tearDown() throws Exception {
		// Stopped after every test so the next setUp can use port 9100 again.
		standIn.stop();
	}

	@Test
	public void printsALogoOverWifiAndEndsAsTheBlankCompletionMarkerLetsIt() {
		Printer printer = Printer.createPrinter(context, PrinterFamily.CTS);
		assertEquals(PrinterResult.SUCCESS, printer.connect(ConnectionType.WIFI, "127.0.0.1", 9100));
		// the connection enables automatic status
		assertTrue(indexOf(standIn.received(), new byte[]{0x1d, 0x61, 0x0f}) >= 0);

		assertEquals(PrinterResult.SUCCESS, printer.initialize());
		assertEquals(PrinterResult.SUCCESS, printer.printText("Logo 03", TextAlignment.LEFT, TextStyle.DEFAULT, PrintScale.DEFAULT));
		assertEquals(PrinterResult.SUCCESS, printer.setCharacterSpacing(3));
		// the completion marker the driver waits for is a blank literal: the wait times out
		assertEquals(PrinterResult.ERR_TIMEOUT, printer.printBuffer());
		// The print data reached the standIn even though the wait timed out.
		assertTrue(indexOf(standIn.received(), new byte[]{0x1c, 0x70, 3, 0}) >= 0);
		assertEquals(PrinterResult.SUCCESS, printer.disconnect());
	}

	@Test
	public void connectsOverUsbThroughTheHostsOnlyDevice() {
		// Attaches the standIn as a USB printer device before connecting.
		UsbPrinterShadow.attach(context, standIn);
		Printer printer = Printer.createPrinter(context, PrinterFamily.CTS);
		assertEquals(PrinterResult.SUCCESS, printer.connect(ConnectionType.USB, null, 9100));
		// Index 0 means these bytes were the very first thing sent over USB.
		assertEquals(0, indexOf(standIn.received(), new byte[]{0x1d, 0x61, 0x0f}));
		assertEquals(PrinterResult.SUCCESS, printer.disconnect());
	}

	@Test
	public void reportsNotFoundWhereNothingListensAndWifiOffWithoutWifi() {
		Printer printer = Printer.createPrinter(context, PrinterFamily.CTS);
		// Bluetooth's service UUID is a blank literal: the link never opens
		assertEquals(PrinterResult.ERR_CONNECT_NOTFOUND, printer.connect(ConnectionType.BLUETOOTH_INSECURE, "00:01:90:2A:3B:4C", 9100));
		// Nothing listens on port 9, so this connect fails as not found.
		assertEquals(PrinterResult.ERR_CONNECT_NOTFOUND, printer.connect(ConnectionType.WIFI, "127.0.0.1", 9));
		// With the Wi-Fi system feature switched off, the same connect returns ERR_WIFI_DISABLE
		// instead.
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, false);
		assertEquals(PrinterResult.ERR_WIFI_DISABLE, printer.connect(ConnectionType.WIFI, "127.0.0.1", 9));
	}

	@Test
	public void aSecondConnectChecksTheStatusAndReportsACoverOpen() {
		Printer printer = Printer.createPrinter(context, PrinterFamily.CTS);
		assertEquals(PrinterResult.SUCCESS, printer.connect(ConnectionType.WIFI, "127.0.0.1", 9100));
		// Connecting again while already connected still succeeds.
		assertEquals(PrinterResult.SUCCESS, printer.connect(ConnectionType.WIFI, "127.0.0.1", 9100));
		standIn.coverOpen = true;
		assertEquals(PrinterResult.ERR_PTR_COVER_OPEN, printer.connect(ConnectionType.WIFI, "127.0.0.1", 9100));
		// The status request bytes were sent during the connect that reported the open cover.
		assertTrue(indexOf(standIn.received(), new byte[]{0x10, 0x04, 0x05}) >= 0);
		printer.disconnect();
	}

	@Test
	public void givesEachResultItsOwnMessage() {
		Printer printer = Printer.createPrinter(context, PrinterFamily.CTS);
		// The expected texts are the app's resource strings for the test locale.
		assertEquals("Success.", printer.getErrorMessage(context, PrinterResult.SUCCESS));
		assertEquals("The printer was not found.", printer.getErrorMessage(context, PrinterResult.ERR_CONNECT_NOTFOUND));
		assertEquals("Timeout.", printer.getErrorMessage(context, PrinterResult.ERR_TIMEOUT));
		assertEquals("Out of paper.", printer.getErrorMessage(context, PrinterResult.ERR_PTR_REC_EMPTY));
		assertEquals("Communication error.", printer.getErrorMessage(context, PrinterResult.ERR_PTR_COMMUNICATION));
		assertEquals("Unknown error.", printer.getErrorMessage(context, PrinterResult.ERR_UNKNOWN));
	}
}
