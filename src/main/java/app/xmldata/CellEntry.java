package app.xmldata;

/**
 * Key and value pair; GridCell holds an array of these.
 */
public class CellEntry
{
    // Cell identifier
    public String key;

    // Cell value string
    public String value;
}
