/*
 * Logs a second account in to the stub server over raw TCP and exchanges protocol text with it. A
 * reader thread appends everything received to a shared buffer, and await() removes text from the
 * front of that buffer as each expected piece arrives. The constructor runs the full login in
 * order: stream header, hsk challenge, MD5 response, a second stream header, resource binding and
 * initial presence. After that, tests send presence or read stanzas through send and await.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.MessageDigest;

/**
 * Test helper: a second account logged in to the stand-in over a plain socket, speaking the
 * stream protocol by hand.
 */
class Peer
{
    private final OutputStream out;
    /**
     * Written by the reader thread and read by await. Both lock on this buffer.
     */
    private final StringBuffer received = new StringBuffer();

    Peer(String user, String password) throws Exception
    {
        Socket socket = new Socket("127.0.0.1", Emulator.tcpPort);
        out = socket.getOutputStream();
        final InputStream in = socket.getInputStream();
        new Thread()
        {
            public void run()
            {
                try
                {
                    byte[] b = new byte[4096];
                    int n;
                    // The reader stops when read returns 0 or less, at end of stream, or on any
                    // exception, which is ignored.
                    while ((n = in.read(b)) > 0)
                        synchronized (received)
                        {
                            received.append(new String(b, 0, n, "UTF-8"));
                        }
                }
                catch (Exception e)
                {
                }
            }
        }.start();
        String header = "<stream:stream to='example' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>";
        send(header);
        await("</stream:features>");
        send("<hskauth xmlns='urn:app:hsk' user='" + user + "'/>");
        String challenge = await("/>");
        // The offset 7 is the length of "nonce='", so the nonce runs from there to the next single
        // quote.
        int i = challenge.indexOf("nonce='") + 7;
        String nonce = challenge.substring(i, challenge.indexOf('\'', i));
        byte[] md5 = MessageDigest.getInstance("MD5").digest((nonce + ":" + user + ":" + password).getBytes("UTF-8"));
        StringBuffer hex = new StringBuffer();
        for (int j = 0; j < md5.length; j++)
            hex.append(Integer.toHexString((md5[j] & 0xff) | 0x100).substring(1));
        send("<hskresponse xmlns='urn:app:hsk' digest='" + hex + "'/>");
        await("hsksuccess");
        // After success, the stream is opened again and its features are awaited before the
        // resource is bound.
        send(header);
        await("</stream:features>");
        send("<iq type='set' id='b'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>peer</resource></bind></iq>");
        await("</iq>");
        send("<presence/>");
    }

    void send(String xml) throws Exception
    {
        out.write(xml.getBytes("UTF-8"));
        out.flush();
    }

    /**
     * Waits until the text has come in; returns and drops everything up to its end.
     */
    String await(String text) throws Exception
    {
        // Polls every 50 ms for up to 15 seconds, then fails with what has come in so far.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end)
        {
            synchronized (received)
            {
                int i = received.toString().indexOf(text);
                if (i >= 0)
                {
                    String s = received.substring(0, i + text.length());
                    // Everything up to the end of the match is removed, so later calls only see
                    // text that came after it, and a repeated stanza needs its own call.
                    received.delete(0, i + text.length());
                    return s;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("peer did not receive " + text + "; has " + received);
    }
}
