package app.printer.api;

/**
 * Character size for printed text.
 */
public enum PrintScale {
	/** Standard character size */
	DEFAULT,

	/** Double-wide characters */
	WIDE,

	/** Double-tall characters */
	TALL,

	/** Double-wide, double-tall characters */
	DOUBLE,
}
