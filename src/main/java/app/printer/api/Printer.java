package app.printer.api;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;

/**
 * Base of all printer drivers; each call returns a PrinterResult instead of throwing.
 */
public abstract class Printer {
	public Context context;

	public ConnectionType connectionType;

	public String address;

	public int port;

	public Printer(Context context) {
		this.context = context;

		this.connectionType = ConnectionType.UNSELECTED;
		this.address = "";
		// Port used until a connection sets another.
		this.port = 9100;
	}

	/**
	 * Initializes the printer.
	 *
	 * @return Error status.
	 */
	public abstract PrinterResult initialize();

	/**
	 * Returns an error message for the error status inputted in the argument.
	 *
	 * @param context Context.
	 * @param error Error status.
	 * @return String of the error message.
	 */
	public abstract String getErrorMessage(Context context, PrinterResult error);

	/**
	 * Establishes connection with the printer.
	 *
	 * @param type Connection type.
	 * @param address Destination location.
	 * @param timeout Timeout for connection attempts.
	 * @return Error status.
	 */
	public abstract PrinterResult connect(ConnectionType type, String address, int timeout);

	/**
	 * Establishes connection with the printer using options.
	 *
	 * @param type Connection type.
	 * @param address Destination location.
	 * @param timeout Timeout for connection attempts.
	 * @param controlPrinter Printer control option.
	 * @param monitoringPrinter Printer monitoring option.
	 * @return Error status.
	 */
	public abstract PrinterResult connectWithOptions(ConnectionType type, String address, int timeout, int controlPrinter, int monitoringPrinter);

	/**
	 * Terminates the connection with the printer.
	 *
	 * @return Error status.
	 */
	public abstract PrinterResult disconnect();

	/**
	 * Checks the printer status.
	 *
	 * @return Printer status.
	 */
	public abstract PrinterResult getPrinterStatus();


	/**
	 * Prints text data.
	 *
	 * @param text Text to print.
	 * @param alignment Text alignment.
	 * @param style Text style.
	 * @param scale Text scale.
	 * @return Error status.
	 */
	public abstract PrinterResult printText(String text, TextAlignment alignment, TextStyle style, PrintScale scale);

	/**
	 * Feeds the specified number of lines.
	 *
	 * @param lines Number of lines to feed.
	 * @return Error status.
	 */
	public abstract PrinterResult feedLines(int lines);

	/**
	 * Sets the line spacing.
	 *
	 * @param lineSpacing Line spacing.
	 * @return Error status.
	 */
	public abstract PrinterResult setLineSpacing(int lineSpacing);

	/**
	 * Sets the left margin.
	 *
	 * @param margin Left margin.
	 * @return Error status.
	 */
	public abstract PrinterResult setLeftMargin(int margin);

	/**
	 * Prints monochrome image data.
	 *
	 * @param image Monochrome image data.
	 * @return Error status.
	 */
	public abstract PrinterResult printMatrix(byte[][] image);

	/**
	 * Prints the current print buffer.
	 *
	 * @return Error status.
	 */
	public abstract PrinterResult printBuffer();

	/**
	 * Sets the print density.
	 *
	 * @param densityLevel Print density.
	 * @return Error status.
	 */
	public abstract PrinterResult setPrintDensity(int densityLevel);

	/**
	 * Sets the blank space between characters.
	 *
	 * @param characterSpace Blank space between characters.
	 * @return Error status.
	 */
	public abstract PrinterResult setCharacterSpacing(int characterSpace);



	/**
	 * Validates String (SSID) for setting up WiFi network.
	 *
	 * @param ssid String (SSID) for setting up WiFi network.
	 * @return true: valid String (SSID), false: invalid String (SSID).
	 */
	public static boolean isValidSsid(String ssid) {
		// Null and empty input are rejected before any encoding work.
		if (ssid == null || 0 >= ssid.length()) {
			return false;
		}
		byte[] bytesAscii = null;
		try {
			// US-ASCII is always present in Java, so this does not fail in practice; if it did,
			// bytesAscii stays null and the check below returns false.
			bytesAscii = ssid.getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e) {
			Log.e("CsjPrinter", e.getMessage());
		}
		for (int i = 0; i < ssid.length(); i++) {
			char ch = ssid.charAt(i);
			// Only printable ASCII from space to tilde is allowed; any other char, including
			// non-ASCII, fails at once.
			if (' ' <= ch && '~' >= ch) {
				// no operation.
			} else {
				return false;
			}
		}
		// Valid means 1 to 31 bytes, not starting with a space (32) or a double quote (34), and
		// with no comma; example: "Shop1" passes, " Shop1" fails.
		if (null != bytesAscii
				&& (1 <= bytesAscii.length) && (31 >= bytesAscii.length)
				&& (32 != bytesAscii[0]) && (34 != bytesAscii[0])
				&& (false == ssid.contains(","))) {
			return true;
		}
		return false;
	}
	/**
	 * Validates String (PinCode) for setting up WiFi network.
	 *
	 * @param pinCode String (PinCode) for setting up WiFi network.
	 * @return true: valid String (PinCode), false: invalid String (PinCode).
	 */
	public static boolean isValidPinCode(String pinCode) {
		// Same rules as isValidSsid except for the length range.
		if (pinCode == null || 0 >= pinCode.length()) {
			return false;
		}
		byte[] bytesAscii = null;
		try {
			bytesAscii = pinCode.getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e) {
			Log.e("CsjPrinter", e.getMessage());
		}
		for (int i = 0; i < pinCode.length(); i++) {
			char ch = pinCode.charAt(i);
			if (' ' <= ch && '~' >= ch) {
				// no operation.
			} else {
				return false;
			}
		}
		// Valid means 4 to 16 bytes, not starting with a space or double quote, and with no comma;
		// example: "abcd" passes, "abc" fails.
		if (null != bytesAscii
				&& (4 <= bytesAscii.length) && (16 >= bytesAscii.length)
				&& (32 != bytesAscii[0]) && (34 != bytesAscii[0])
				&& (false == pinCode.contains(","))) {
			return true;
		}
		return false;
	}

	/**
	 * Creates and returns a printer instance for the printer with the
	 * specified printer family.
	 *
	 * @param context Context of the current process.
	 * @param family Printer family.
	 * @return The printer instance, or null if the family is not CTS.
	 */
	public static Printer createPrinter(Context context, PrinterFamily family) {
		Printer printer;
		// Throws NullPointerException if family is null; CMP falls to default and gives null.
		switch (family) {
			case CTS:
				printer = new CtsPrinter(context);
				break;
			default:
				printer = null;
		}
		return printer;
	}
}
