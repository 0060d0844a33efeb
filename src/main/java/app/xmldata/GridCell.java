/*
 * Plain data for one grid cell: position and span, left and top placement, font and text settings,
 * selectable entries with their indices, and read and write command strings.
 */
package app.xmldata;

public class GridCell
{
    public int row;
    public int column;
    public int spanX;
    public int spanY;
    public int left;
    public int top;

    public Boolean bold;
    public String fontName;
    public String name;
    public String text;
    public String format;

    public CellEntry[] entries;
    /** Command strings: decimal byte values separated by spaces. */
    public String readCommand;
    public String writeCommand;
    public int selectedIndex;
    public int defaultIndex;
}
