package app.printer.api;

/**
 * Alignment of printed text and images.
 */
public enum TextAlignment {
	/** Left */
	LEFT,

	/** Center */
	CENTER,

	/** Right */
	RIGHT,
}
