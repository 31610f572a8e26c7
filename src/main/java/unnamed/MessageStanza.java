/*
 * An XmlStanza fixed to the element name "message", with the given attributes.
 */
package unnamed;

import java.util.Hashtable;

/**
 * A message element.
 */
public class MessageStanza extends XmlStanza
{
    public MessageStanza(Hashtable attrs)
    {
        super("message", attrs);
    }
}
