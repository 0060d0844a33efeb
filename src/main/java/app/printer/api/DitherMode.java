package app.printer.api;

/**
 * Dithering used when reducing an image to few gray levels for printing.
 */
public enum DitherMode
{
	/** No dithering */
	NONE,

	/** Bayer method */
	BAYER,

	/** Halftone dot method */
	DOT,

	/** Spiral method */
	SPIRAL,

	/** Floyd-Steinberg error diffusion method */
	ERROR_DIFFUSION_FLOYD,

	/** Jarvis, Judice, and Ninke error diffusion method */
	ERROR_DIFFUSION_JAJUNI,
}
