package printer.escpos;

/**
 * A prepared image kept in PrintState.attributes: the 1-bit bitmap or the 4-bit BMP, its size and
 * its alignment.
 */
public class AttributeValue {
    /** True for the 4-bit BMP path (bmp), false for the 1-bit bitmap (mono). */
    public boolean useBmp;
    public MonoBitmap mono;
    public Bmp4Image bmp;
    public int rows;
    public int stride;
    public int width;
    public int height;
    public int alignment;
}
