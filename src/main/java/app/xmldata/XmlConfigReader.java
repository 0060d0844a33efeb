/*
 * Adds DOM helpers to XmlAssetLoader for reading settings. getAttribute and getIntAttribute return
 * defaults in place of nulls or parse errors. getTextByCulture picks a localized string from child
 * text elements keyed by a culture attribute.
 */
package app.xmldata;

import android.content.Context;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 設定ファイルを読み込む
 */
public class XmlConfigReader extends XmlAssetLoader
{
    public XmlConfigReader(Context context, String assetPath)
    {
        super(context, assetPath);
    }

    /**
     * Returns "" when the node has no attribute map, as with non-element nodes, or lacks the
     * attribute, so a missing attribute needs no null check.
     */
    public final String getAttribute(Node node, String attributeName)
    {
        String attributeValue = "";
        NamedNodeMap map = node.getAttributes();

        if (map != null)
        {
            Node attrNode = map.getNamedItem(attributeName);

            if (attrNode != null)
            {
                attributeValue = attrNode.getNodeValue();
            }
        }
        return attributeValue;
    }

    /**
     * Missing or non-numeric values such as "" or "12px" fail to parse and give 0, the same result
     * as an explicit "0".
     */
    public final int getIntAttribute(Node node, String attributeName)
    {
        int attributeValue = 0;

        try
        {
            attributeValue = Integer.parseInt(getAttribute(node, attributeName));
        }
        catch (NumberFormatException e)
        {
            attributeValue = 0;
        }
        return attributeValue;
    }

    /**
     * Stops at the first text child whose culture matches; any en child seen before it is kept as
     * a fallback. With children en="Yes" then ja="はい" and culture ja, "Yes" is stored first and
     * then replaced by "はい". Without a match the last en text wins, and "" is returned when there
     * is neither.
     */
    public final String getTextByCulture(Node node, String culture)
    {
        NodeList nodeList = node.getChildNodes();
        String text = "";

        for (int i = 0; i < nodeList.getLength(); i++)
        {
            Node _node = nodeList.item(i);
            String nodeName = _node.getNodeName();

            if (nodeName.equalsIgnoreCase("#text") == false)
            {
                if (nodeName.equalsIgnoreCase("text"))
                {
                    String attributeValue = this.getAttribute(_node, "culture");

                    if (attributeValue.equalsIgnoreCase(culture) == true)
                    {
                        // Only the first child node's value is taken; an empty matching element
                        // still ends the scan but leaves any earlier en fallback in text.
                        if (_node.getFirstChild() != null)
                            text = _node.getFirstChild().getNodeValue();

                        break;
                    }

                    if (attributeValue.equalsIgnoreCase("en") == true)
                    {
                        if (_node.getFirstChild() != null)
                        {
                            // 設定言語と同一の要素が見つからない場合の代替手段として退避
                            text = _node.getFirstChild().getNodeValue();
                        }
                    }
                }
            }
        }

        return text;
    }
}
