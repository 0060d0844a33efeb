package app.printer.api;

/**
 * Pixel depth of indexed bitmaps sent to the printer.
 */
public enum BitmapFormat {
	/** 1 bit-per-pixel indexed bitmap */
	FORMAT_1BPP_INDEXED,

	/** 2 bits-per-pixel indexed bitmap */
	FORMAT_2BPP_INDEXED,

	/** 4 bits-per-pixel indexed bitmap */
	FORMAT_4BPP_INDEXED,

	/** 8 bits-per-pixel indexed bitmap */
	FORMAT_8BPP_INDEXED,
}
