/*
 * Creates iq elements, either from parsed attributes or as a new request carrying a type and an
 * id.
 */
package unnamed;

import java.util.Hashtable;

/**
 * An iq element.
 */
public class IqStanza extends XmlStanza
{
    public IqStanza(Hashtable attrs)
    {
        super("iq", attrs);
    }

    /**
     * An iq request with the given type ("get", "set", ...) and id.
     */
    public IqStanza(String type, String id)
    {
        super("iq", null);
        setAttribute("type", type);
        setAttribute("id", id);
    }
}
