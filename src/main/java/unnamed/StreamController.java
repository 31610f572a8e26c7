/*
 * Drives an XMPP-style stream through callbacks on the MidletContext. Each incoming element goes
 * to onStanza, which answers the handshake. onIq then follows the fixed ids bind_1, sess_1 and
 * roster_1, so each reply triggers the next request. Once the roster arrives the context is told
 * the login is done, and later stanzas go to AppState or MainController. The closed flag lets
 * close() silence the end-of-stream report.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The XMPP stream logic behind either transport: the login handshake (hskauth, hskchallenge,
 * hskresponse with the MD5 digest, hsksuccess), the restart, bind, session, roster and first
 * presence, then the routing of incoming stanzas to the roster, the chats and the iq callback.
 */
public final class StreamController
{
    static final String HSK = "urn:app:hsk";

    private MidletContext context;
    private boolean closed;

    public StreamController(MidletContext context)
    {
        this.context = context;
    }

    /**
     * An element with the given attributes, given as name, value pairs.
     */
    static XmlStanza element(String name, String[] attributes)
    {
        Hashtable table = new Hashtable();
        // Reads name, value pairs; an odd trailing name has no value and is dropped, so
        // {"a","1","b"} gives only a=1.
        for (int i = 0; i + 1 < attributes.length; i += 2)
            table.put(attributes[i], attributes[i + 1]);
        return new XmlStanza(name, table);
    }

    /**
     * Lower-case hex of the MD5 of nonce:user:password.
     */
    static String digest(String nonce, String user, String password)
    {
        ReconnectionManager md5 = new ReconnectionManager();
        try
        {
            md5.update((nonce + ":" + user + ":" + password).getBytes("UTF-8"));
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            // Falls back to the platform's default encoding when UTF-8 is unsupported.
            md5.update((nonce + ":" + user + ":" + password).getBytes());
        }
        byte[] out = new byte[16];
        md5.finish(out, 0);
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < out.length; i++)
        {
            // Masking with 15 undoes the sign extension of the shift: byte 0xFF shifts to -1,
            // masks to 15, and so prints as "ff".
            hex.append("0123456789abcdef".charAt((out[i] >> 4) & 15));
            hex.append("0123456789abcdef".charAt(out[i] & 15));
        }
        return hex.toString();
    }

    public void onStanza(XmlStanza stanza)
    {
        String name = stanza.getName();
        if (name.equals("hskchallenge"))
        {
            AppState session = AppState.getSession();
            context.send(element("hskresponse", new String[] {"xmlns", HSK,
                "digest", digest(stanza.getAttribute("nonce"), session.user, session.password)}));
        } else if (name.equals("hsksuccess"))
        {
            context.restart();
        } else if (name.equals("hskfailure"))
        {
            context.loginRefused();
        } else if (name.equals("stream:features"))
        {
            // When both are offered, the hsk login goes first; bind is asked for only on features
            // that offer bind without hsk.
            if (stanza.getChild("hsk") != null)
                context.send(element("hskauth", new String[] {"xmlns", HSK, "user", AppState.getSession().user}));
            else if (stanza.getChild("bind") != null)
            {
                XmlStanza bind = element("bind", new String[] {"xmlns", "urn:ietf:params:xml:ns:xmpp-bind"});
                XmlStanza resource = new XmlStanza("resource", null);
                resource.appendText(AppState.getResource());
                bind.addChild(resource);
                context.send(iq("set", "bind_1", bind));
            }
        } else if (name.equals("iq"))
        {
            // A stanza named iq, presence or message must already be built as the matching
            // subclass, or the cast throws.
            onIq((IqStanza) stanza);
        } else if (name.equals("presence"))
        {
            AppState.onPresence((PresenceStanza) stanza);
        } else if (name.equals("message"))
        {
            AppState.onMessage((MessageStanza) stanza);
        }
    }

    static IqStanza iq(String type, String id, XmlStanza child)
    {
        IqStanza iq = new IqStanza(type, id);
        if (child != null)
            iq.addChild(child);
        return iq;
    }

    private void onIq(IqStanza iq)
    {
        String id = iq.getAttribute("id");
        String type = iq.getAttribute("type");
        XmlStanza query = iq.getChild("query");
        // Matched by id alone: whatever the reply type, bind_1 leads to the session request and
        // sess_1 to the roster request.
        if ("bind_1".equals(id))
        {
            context.send(iq("set", "sess_1", element("session", new String[] {"xmlns", "urn:ietf:params:xml:ns:xmpp-session"})));
        } else if ("sess_1".equals(id))
        {
            context.send(iq("get", "roster_1", element("query", new String[] {"xmlns", "jabber:iq:roster"})));
        } else if (query != null && "jabber:iq:roster".equals(query.getAttribute("xmlns"))
            && ("roster_1".equals(id) || "set".equals(type)))
        {
            // The boolean tells AppState whether this is a pushed roster change (type set) rather
            // than the full list answering roster_1.
            AppState.setRoster(query.getChildren(), "set".equals(type));
            // Only the reply to roster_1 completes the login; later pushes just update the roster.
            if ("roster_1".equals(id))
                context.onLoggedIn();
        } else
        {
            // Everything else, including replies to other requests, goes to MainController.
            MainController.onIq(iq);
        }
    }

    public void onStreamClosed()
    {
        // Once close() has run the flag stays set, so this closed stream is never reported to the
        // context.
        if (!closed)
            context.onStreamClosed();
    }

    /**
     * The stream was closed on purpose: its end, or a failed request after it, is not reported.
     */
    public void close()
    {
        closed = true;
    }
}
