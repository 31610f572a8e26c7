/*
 * Part of the stand-in for the messaging service, used for running and testing the client.
 * BoshHandler: the BOSH endpoint (/http-bind). Creates sessions, runs the handshake, restart and
 * the XMPP work through the Router, and answers every request at once with what is queued for
 * its session. Sessions that send nothing for a minute are taken off line.
 */
package stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class BoshHandler {
    static final String NS = "http://jabber.org/protocol/httpbind";
    private static final int POLLING = 2;
    private static final long IDLE_MILLIS = 60000;

    private final Router router;
    private final Map<String, Session> sessions = new HashMap<String, Session>();

    BoshHandler(Router router) {
        this.router = router;
        Thread reaper = new Thread() {
            public void run() {
                for (;;) {
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    reap();
                }
            }
        };
        reaper.setDaemon(true);
        reaper.start();
    }

    private static String terminate(String condition) {
        return "<body type='terminate' condition='" + condition + "' xmlns='" + NS + "'/>";
    }

    /** Answers one request body with the reply body. */
    String handle(String request) {
        Xml b = Xml.parse(request);
        if (b == null || !b.name.equals("body"))
            return terminate("bad-request");
        String sid = b.attr("sid");
        if (sid == null) {
            Session s = new Session(Router.random(), null, null);
            s.nextRid = rid(b) + 1;
            synchronized (sessions) {
                sessions.put(s.sid, s);
            }
            // Advertises wait='60' yet never holds a request: the reply goes back at once even
            // when empty, where a BOSH connection manager holds a request with nothing to send for
            // up to wait seconds.
            return "<body xmlns='" + NS + "' sid='" + s.sid + "' polling='" + POLLING + "' authid='"
                + Router.random() + "' wait='60' requests='2'/>";
        }
        Session s;
        synchronized (sessions) {
            s = sessions.get(sid);
        }
        if (s == null)
            return terminate("item-not-found");
        synchronized (s.order) {
            // a request whose predecessors are still on their way waits for them (2 s at most)
            long rid = rid(b);
            long end = System.currentTimeMillis() + 2000;
            // After 2 s an out-of-order request is worked anyway and no rid is refused, unlike
            // BOSH, where a rid above the expected window ends the session with item-not-found.
            while (rid > s.nextRid && System.currentTimeMillis() < end) {
                try {
                    s.order.wait(100);
                } catch (InterruptedException e) {
                    break;
                }
            }
            s.nextRid = Math.max(s.nextRid, rid + 1);
            s.order.notifyAll();
            return work(s, b);
        }
    }

    private static long rid(Xml b) {
        try {
            return Long.parseLong(b.attr("rid"));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Works one request of a session in its turn. */
    private String work(Session s, Xml b) {
        if (s.ended != null)
            return terminate(s.ended);
        s.lastSeen = System.currentTimeMillis();
        for (Xml x : b.kids) {
            if (s.authed)
                router.handle(s, x);
            else
                router.handshake(s, x);
        }
        if ("true".equals(b.attr("xmpp:restart")) && s.authed)
            s.send(Router.features(true));
        if ("terminate".equals(b.attr("type"))) {
            router.offline(s);
            s.close("item-not-found");
            return "<body xmlns='" + NS + "'/>";
        }
        return "<body xmlns='" + NS + "'>" + s.drain() + "</body>";
    }

    /** Drops sessions that have been quiet for too long, and forgets ended ones. */
    private void reap() {
        long now = System.currentTimeMillis();
        ArrayList<Session> quiet = new ArrayList<Session>();
        synchronized (sessions) {
            for (Session s : sessions.values())
                if (now - s.lastSeen > IDLE_MILLIS)
                    quiet.add(s);
            for (Session s : quiet)
                sessions.remove(s.sid);
        }
        for (Session s : quiet) {
            router.offline(s);
            s.close("remote-connection-failed");
        }
    }
}
