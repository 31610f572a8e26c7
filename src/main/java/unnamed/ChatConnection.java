/*
 * Owns one XMPP stream over a socket. The constructor connects, sends the opening stream header
 * and starts a reader thread that feeds the parser. The parser calls back startElement, characters
 * and endElement, which build stanzas on a stack of open elements and pass each finished top-level
 * one to the stream controller on the reader thread. Writes from any thread go through the
 * synchronized writeRaw. The end of the stream, whether by closing tag, parse end or error, is
 * reported to the stream controller at most once.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * An XMPP stream over a TCP socket. Stanzas are written as UTF-8; a reader
 * thread parses the server's stream and hands every complete top-level element
 * to the stream controller.
 */
final class ChatConnection implements MarkupHandler, Runnable
{
    /** Holds the socket connection. */
    SplashInfo socket;
    InputStreamReader reader;
    InputStream input;
    OutputStream output;
    /** Elements still open, outermost first; the first is the top-level stanza. */
    Vector pending;
    KeepAlive keepAlive;
    HttpPage parser;
    /** Set once the stream has ended or was closed on purpose. */
    boolean closed;
    private MidletContext context;

    /**
     * Opens socket://host:port, sends the stream header and starts the reader
     * thread.
     */
    ChatConnection(String host, int port, MidletContext ctx) throws IOException
    {
        context = ctx;
        pending = new Vector();
        socket = new SplashInfo();
        // An IOException here reaches the caller before any thread is started.
        SocketConnection connection = (SocketConnection)Connector.open("socket://" + host + ":" + port);
        socket.connection = connection;
        input = connection.openInputStream();
        output = connection.openOutputStream();
        reader = new InputStreamReader(input, "UTF-8");
        // The parser gets this object as its markup handler, so its element and text callbacks
        // arrive here.
        parser = new HttpPage(this);
        restart();
        new Thread(this).start();
    }

    /**
     * Sends a new stream header, as at the start and after the handshake, and
     * drops any half-parsed stanza.
     */
    void restart() throws IOException
    {
        // Open elements of the old stream would otherwise become parents of the new stream's
        // stanzas.
        pending.removeAllElements();
        writeRaw("<?xml version='1.0'?><stream:stream to='" + AppState.getDomain()
                 + "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
    }

    void send(XmlStanza stanza) throws IOException
    {
        writeRaw(stanza.toString());
    }

    /**
     * The sender and the keep-alive write from different threads, hence the lock.
     */
    synchronized void writeRaw(String s) throws IOException
    {
        // Each call is encoded and flushed at once; a write failure throws to the caller and is
        // not reported to the stream controller.
        output.write(s.getBytes("UTF-8"));
        output.flush();
    }

    /**
     * Reader thread: parses until the stream ends or the socket is closed.
     */
    public void run()
    {
        try
        {
            // Blocks on the socket until the parser returns or throws.
            parser.parseStream(reader);
        }
        catch (Throwable t)
        {
            HttpPage.handleError(t, "ChatConnection.run()");
        }
        // Reached on normal end and on error alike.
        streamClosed();
    }

    /**
     * Reports the end of the stream once, unless the stream was closed on purpose.
     */
    private void streamClosed()
    {
        // The flag blocks a second report, e.g. when the closing tag is seen and then the parser
        // returns.
        if (!closed)
        {
            closed = true;
            context.getStreamController().onStreamClosed();
        }
    }

    public void startElement(String name, Hashtable attributes)
    {
        XmlStanza stanza;
        // The server's stream header opens the stream and is not a stanza.
        if (name.equals("stream:stream"))
            return;
        if (name.equals("message"))
            stanza = new MessageStanza(attributes);
        else if (name.equals("iq"))
            stanza = new IqStanza(attributes);
        else if (name.equals("presence"))
            stanza = new PresenceStanza(attributes);
        else
            stanza = new XmlStanza(name, attributes);
        // Every element other than the stream header is pushed, known or not; text and children
        // attach to the topmost one.
        pending.addElement(stanza);
    }

    /**
     * Nests the finished element in its parent, or delivers it when it is
     * top-level. Closing tag names are not checked.
     */
    public void endElement(String name)
    {
        if (name.equals("stream:stream"))
        {
            streamClosed();
            return;
        }
        int n = pending.size();
        // An end tag with nothing open, such as the one that follows an ignored element, is
        // dropped.
        if (n == 0)
            return;
        XmlStanza stanza = (XmlStanza)pending.elementAt(n - 1);
        pending.removeElementAt(n - 1);
        // Example: <message><body>hi</body></message> nests body into message at n 2 and delivers
        // message at n 1.
        if (n > 1)
            ((XmlStanza)pending.elementAt(n - 2)).addChild(stanza);
        else
            context.getStreamController().onStanza(stanza);
    }

    public void characters(String text)
    {
        // Text outside any open element, such as whitespace between stanzas, is dropped.
        if (pending.size() > 0)
            ((XmlStanza)pending.lastElement()).appendText(text);
    }
}
