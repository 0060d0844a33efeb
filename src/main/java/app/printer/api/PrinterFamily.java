package app.printer.api;

/**
 * Printer series; only CTS gets an instance from createPrinter.
 */
public enum PrinterFamily {
	/** CMP Series */
	CMP,

	/** CTS Series */
	CTS,
}
