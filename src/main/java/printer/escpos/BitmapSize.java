/*
 * Holds a bitmap's height, width and flags, with no behavior.
 */
package printer.escpos;

public final class BitmapSize {
    public int height;
    public int width;
    public short flags;
}
