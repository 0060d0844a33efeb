package app.pos.core.model;

import app.printer.api.Printer;

/**
 * The printer every screen shares: its object, interface, address and whether the connection is
 * kept, with the chosen model. MainActivity fills it from the preferences at start.
 */
public class PrinterState {
	/**
	 * There is one shared instance, and its fields are public and mutable. A change made by one
	 * screen is seen by all.
	 */
	public static final PrinterState instance = new PrinterState();
	public Printer printer;
	public String interfaceType = "";
	public String address = "";
	/** "true" or "false". */
	public String keepConnection = "false";
	public String modelName = "";
	public String modelFileName = "";

	public boolean isKeepConnected() {
		// Case and surrounding spaces are ignored, so " TRUE " counts. Anything else, the empty
		// string included, is false.
		return "true".equalsIgnoreCase(keepConnection.trim());
	}
}
