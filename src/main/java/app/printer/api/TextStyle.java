package app.printer.api;

/**
 * Character style for printed text.
 */
public enum TextStyle {
	/** Standard, non-bold, no-underline characters */
	DEFAULT,

	/** Small characters */
	SMALL,

	/** Bold characters */
	BOLD,

	/** Underlined characters */
	UNDERLINE,

	/** Black and white inverted characters */
	BW_REVERSAL,
}
