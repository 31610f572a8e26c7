/*
 * Part of the stand-in for the messaging service, used for running and testing the client.
 * Session: one client connection (a BOSH session or a TCP stream) and, once bound, one logged-in
 * resource. Stanzas for it are written to its socket (TCP) or queued for the reply to its next
 * HTTP request (BOSH).
 */
package stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

final class Session {
    String user;            // account name, set by a successful handshake
    String nonce;           // handshake challenge, and the user it was given to
    String asked;
    boolean authed;
    String jid;             // full JID once bound
    Xml presence;           // last available presence sent to contacts, null when not visible
    boolean active;         // has sent its initial presence (receives contacts' presence)

    final String sid;       // BOSH session id (null for TCP)
    long lastSeen = System.currentTimeMillis();
    final Object order = new Object(); // BOSH: requests are worked in rid order under this lock
    long nextRid;
    String ended;           // set when the session is over: the BOSH terminate condition
    private final StringBuilder queue = new StringBuilder();

    private final Socket socket;    // TCP only
    private final OutputStream out;

    /** A BOSH session (sid given) or a TCP stream (socket and its output given). */
    Session(String sid, Socket socket, OutputStream out) {
        this.sid = sid;
        this.socket = socket;
        this.out = out;
    }

    void send(Xml x) {
        send(x.toString());
    }

    synchronized void send(String s) {
        if (out == null) {
            queue.append(s);
            return;
        }
        try {
            out.write(s.getBytes(StandardCharsets.US_ASCII));
            out.flush();
        } catch (IOException e) {
            close("remote-connection-failed");
        }
    }

    /** Takes what is queued for the next BOSH reply. */
    synchronized String drain() {
        String s = queue.toString();
        queue.setLength(0);
        return s;
    }

    /** Ends the connection: a TCP stream is closed, a BOSH session answers terminate from now on. */
    synchronized void close(String condition) {
        if (ended != null)
            return;
        ended = condition;
        if (socket != null) {
            try {
                out.write("</stream:stream>".getBytes(StandardCharsets.US_ASCII));
                socket.close();
            } catch (IOException e) {
                try {
                    socket.close();
                } catch (IOException e2) {
                    // already gone
                }
            }
        }
    }
}
