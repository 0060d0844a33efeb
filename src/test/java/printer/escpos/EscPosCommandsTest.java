/*
 * Checks three command builders byte for byte: both underline builders, repeated Code93 sizing in
 * CpclPrinter, and the code page KanjiPrinter takes from an encoding name.
 */
package printer.escpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.reader.session.KanjiPrinter;
import app.reader.session.UsbLink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EscPosCommandsTest {
	@Test
	public void sendsTheUnderlineDigitFormAsOneParameterByte() throws Exception {
		// 27, 45 is ESC - and 28, 45 is FS -, and each is followed by 49 (ASCII '1') as a single
		// byte.
		byte[] expected = {27, 45, 49, 28, 45, 49};
		assertArrayEquals(expected, new EscPosCommands().setUnderline(49));
		assertArrayEquals(expected, new EscPosCommands2().setUnderline(49));
	}

	@Test
	public void sizesEachCode93BarcodeByItsOwnData() throws Exception {
		CpclPrinter printer = new CpclPrinter(null, true);
		printer.buildBarcode("A#", 109, 50, 2, 0, 0);
		int first = printer.symbolLength;
		printer.buildBarcode("A#", 109, 50, 2, 0, 0);
		// A second build with the same data must give the same length, so nothing carries over
		// from the first build.
		assertEquals(first, printer.symbolLength);
	}

	@Test
	public void takesTheCanonicalEncodingNamesForTheirCodePages() {
		// 932 and 65001 are the Windows code page numbers for Shift_JIS and UTF-8, read here from
		// leftMargin.
		assertEquals(932, new KanjiPrinter("Shift_JIS", new UsbLink((byte) 1)).leftMargin);
		assertEquals(65001, new KanjiPrinter("UTF-8", new UsbLink((byte) 1)).leftMargin);
	}
}
