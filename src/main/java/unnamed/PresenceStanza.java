/*
 * An XmlStanza fixed to the element name "presence", with the given attributes.
 */
package unnamed;

import java.util.Hashtable;

/**
 * A presence element.
 */
public class PresenceStanza extends XmlStanza
{
    public PresenceStanza(Hashtable attrs)
    {
        super("presence", attrs);
    }
}
