/*
 * Holds a grid's keys and its cells, and finds a cell by row and column with a full linear scan,
 * returning null when elements is null or nothing matches.
 */
package app.xmldata;

public class CellGrid
{
    public String key;
    public String fallbackKey;
    public String[] keys;
    public GridCell[] elements;

    // 一致する要素が複数ある場合は最後の要素を返す
    public GridCell findElement(int row, int col)
    {
        if (this.elements == null)
            return null;

        GridCell ret = null;
        for (int i = 0; i < this.elements.length; i++)
        {
            if (row == this.elements[i].row &&
                    col == this.elements[i].column)
            {
                ret = this.elements[i];
            }
        }
        return ret;
    }
}
