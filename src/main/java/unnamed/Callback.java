/*
 * Implemented by handlers the iq dispatcher routes to; a whole stanza and a typed iq reply arrive
 * separately.
 */
package unnamed;

/**
 * Receives the stanzas and iq replies that the iq dispatcher routes to a registered handler.
 * The index of handleResponse is 3 for a reply or push and 4 for an error.
 */
public interface Callback
{
    public void handleStanza(XmlStanza stanza);

    public void handleResponse(IqStanza iq, int type);
}
