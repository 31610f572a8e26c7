/*
 * Element tree used both to build outgoing stanzas and to hold parsed ones. The constructor and
 * addChild build the tree, appendText collects text, and toString walks it recursively into
 * escaped ASCII XML.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An XML element with attributes, text and child elements. toString() gives
 * the element as XML, ready to be sent.
 */
public class XmlStanza
{
    private String name;
    private Hashtable attributes;
    private String text;
    private Vector children;

    /**
     * attrs may be null for an element without attributes.
     */
    public XmlStanza(String name, Hashtable attrs)
    {
        this.name = name;
        // A given table is kept by reference, so later changes to it show up in this element.
        attributes = attrs != null ? attrs : new Hashtable();
        children = new Vector();
    }

    public String getName()
    {
        return name;
    }

    public String getAttribute(String key)
    {
        return (String)attributes.get(key);
    }

    public void setAttribute(String key, String value)
    {
        attributes.put(key, value);
    }

    /**
     * The text content, or null when the element has none.
     */
    public String getText()
    {
        return text;
    }

    /**
     * The parser may deliver the text of one element in several pieces.
     */
    public void appendText(String s)
    {
        // Pieces join in order: "ab" then "c" gives "abc".
        text = text == null ? s : text + s;
    }

    public void addChild(XmlStanza child)
    {
        children.addElement(child);
    }

    /**
     * The first child with that name, or null.
     */
    public XmlStanza getChild(String childName)
    {
        for (int i = 0; i < children.size(); i++)
        {
            XmlStanza child = (XmlStanza)children.elementAt(i);
            // Exact, case-sensitive name match; the first match wins over later ones with the same
            // name.
            if (child.name.equals(childName))
                return child;
        }
        return null;
    }

    public Vector getChildren()
    {
        // The live Vector: adding to it adds children to this element.
        return children;
    }

    /**
     * Serialises the element: attributes in single quotes, then the text,
     * then the children. An element with neither is written self-closing.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        appendTo(sb);
        return sb.toString();
    }

    private void appendTo(StringBuffer sb)
    {
        sb.append('<').append(name);
        // Attributes come out in the Hashtable's enumeration order, not the order they were put
        // in.
        Enumeration keys = attributes.keys();
        while (keys.hasMoreElements())
        {
            String key = (String)keys.nextElement();
            sb.append(' ').append(key).append("='");
            escape(sb, (String)attributes.get(key));
            sb.append('\'');
        }
        // Empty text still counts: text "" gives "<a></a>" rather than "<a/>".
        if (text == null && children.size() == 0)
        {
            sb.append("/>");
            return;
        }
        sb.append('>');
        // Text is written before all children, so text that sat between child elements is not kept
        // in its place.
        if (text != null)
            escape(sb, text);
        for (int i = 0; i < children.size(); i++)
            ((XmlStanza)children.elementAt(i)).appendTo(sb);
        sb.append("</").append(name).append('>');
    }

    /**
     * Appends s with the five XML entities escaped and every character above
     * 127 written as a decimal reference, so the output is plain ASCII.
     */
    private static void escape(StringBuffer sb, String s)
    {
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                // Both quote kinds are escaped, so values stay valid whatever quote surrounds
                // them.
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&apos;");
                    break;
                default:
                    // Written per char as a decimal reference: é (233) becomes "&#233;".
                    if (c > 127)
                        sb.append("&#").append((int)c).append(';');
                    else
                        sb.append(c);
            }
        }
    }
}
