package app.xmldata;

import android.content.Context;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a model file from the assets into a CellGrid: one GridCell per switch element, with its
 * row, column, read and write commands, default and label, and one CellEntry per entry element
 * (key: its label, value: its value attribute).
 */
public class ModelFileReader extends XmlConfigReader
{
    public ModelFileReader(Context context, String assetPath)
    {
        super(context, assetPath);
    }

    public CellGrid read(String culture)
    {
        // Switch elements are found at any depth, in document order. The index in elements follows
        // that order.
        NodeList switches = parseDocument().getElementsByTagName("switch");
        CellGrid grid = new CellGrid();
        // The array is sized to the switch count, and the loop fills every slot.
        grid.elements = new GridCell[switches.getLength()];
        for (int i = 0; i < switches.getLength(); i++)
        {
            Node node = switches.item(i);
            GridCell cell = new GridCell();
            cell.row = getIntAttribute(node, "row");
            cell.column = getIntAttribute(node, "column");
            cell.readCommand = getAttribute(node, "read");
            cell.writeCommand = getAttribute(node, "write");
            cell.defaultIndex = getIntAttribute(node, "default");
            // The selection starts at the default index.
            cell.selectedIndex = cell.defaultIndex;
            cell.name = getTextByCulture(node, culture);
            NodeList children = node.getChildNodes();
            java.util.ArrayList<CellEntry> entries = new java.util.ArrayList<CellEntry>();
            for (int j = 0; j < children.getLength(); j++)
            {
                // Only direct children named entry are read. Text nodes and other elements are
                // skipped.
                if (children.item(j).getNodeName().equals("entry"))
                {
                    CellEntry entry = new CellEntry();
                    entry.key = getTextByCulture(children.item(j), culture);
                    entry.value = getAttribute(children.item(j), "value");
                    entries.add(entry);
                }
            }
            // A switch without entries gets an empty array, not null.
            cell.entries = entries.toArray(new CellEntry[0]);
            grid.elements[i] = cell;
        }
        return grid;
    }
}
