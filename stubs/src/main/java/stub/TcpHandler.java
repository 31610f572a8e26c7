/*
 * Part of the stand-in for the messaging service, used for running and testing the client.
 * TcpHandler: one client's XMPP stream over a TCP socket: stream headers, the handshake,
 * restart after it, then the same XMPP work as BOSH through the Router.
 */
package stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

final class TcpHandler implements Runnable {
    private final Socket socket;
    private final Router router;

    TcpHandler(Socket socket, Router router) {
        this.socket = socket;
        this.router = router;
    }

    public void run() {
        Session s = null;
        try {
            s = new Session(null, socket, socket.getOutputStream());
            Xml.Parser p = new Xml.Parser(new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)));
            for (Xml x = p.next(); x != null && s.ended == null; x = p.next()) {
                if (x.name.equals("stream:stream")) {
                    s.send("<stream:stream from='" + router.domain + "' id='" + Router.random()
                        + "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>"
                        + Router.features(s.authed));
                } else if (x.name.equals("/stream:stream")) {
                    break;
                } else if (s.authed) {
                    router.handle(s, x);
                } else {
                    router.handshake(s, x);
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            if (s != null) {
                router.offline(s);
                s.close("remote-connection-failed");
            }
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
