/*
 * Part of the stand-in for the messaging service, used for running and testing the client.
 * Router: the XMPP work shared by the BOSH and TCP transports: the login handshake checked against
 * the stored password, resource bind, roster get/set, presence to logged-in contacts,
 * subscriptions, message routing with offline storage, group chat rooms (kept in memory),
 * the account-link and notifiable iq's, and file/avatar chunks written whole when done.
 */
package stub;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Router {
    static final String BIND = "urn:ietf:params:xml:ns:xmpp-bind";
    static final String MUC_USER = "http://jabber.org/protocol/muc#user";
    static final String HSK = "urn:app:hsk";
    private static final SecureRandom RANDOM = new SecureRandom();

    final String domain;
    private final Store store;
    private final Map<String, List<Session>> online = new HashMap<String, List<Session>>();
    private final Map<String, Map<String, Session>> rooms = new HashMap<String, Map<String, Session>>();
    private final Map<String, TreeMap<Integer, byte[]>> transfers = new HashMap<String, TreeMap<Integer, byte[]>>();
    private int pushes;

    Router(Store store, String domain) {
        this.store = store;
        this.domain = domain;
    }

    static String random() {
        return new BigInteger(64, RANDOM).toString(16);
    }

    /** The stream features offered before and after the handshake. */
    static String features(boolean authed) {
        return authed ? "<stream:features><bind xmlns='" + BIND + "'/><session"
            + " xmlns='urn:ietf:params:xml:ns:xmpp-session'/></stream:features>"
            : "<stream:features><hsk xmlns='" + HSK + "'/></stream:features>";
    }

    // ---------------------------------------------------------------- handshake

    /** Handles hskauth / hskresponse before login; a failure ends the session. */
    synchronized void handshake(Session s, Xml x) {
        if (x.name.equals("hskauth")) {
            s.asked = x.attr("user");
            if (s.asked == null || store.account(s.asked) == null) {
                fail(s);
                return;
            }
            s.nonce = random();
            s.send(new Xml("hskchallenge").set("xmlns", HSK).set("nonce", s.nonce));
        } else if (x.name.equals("hskresponse")) {
            String[] acct = s.nonce == null ? null : store.account(s.asked);
            if (acct == null || !md5(s.nonce + ":" + s.asked + ":" + acct[1]).equals(x.attr("digest"))) {
                fail(s);
                return;
            }
            s.user = s.asked;
            s.authed = true;
            s.send(new Xml("hsksuccess").set("xmlns", HSK));
        }
    }

    private void fail(Session s) {
        s.send(new Xml("hskfailure").set("xmlns", HSK).set("reason", "not-authorized"));
        s.close("not-authorized");
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // ---------------------------------------------------------------- dispatch

    /** Handles one stanza of a logged-in session. */
    synchronized void handle(Session s, Xml x) {
        if (s.ended != null)
            return;
        if (x.name.equals("iq"))
            iq(s, x);
        else if (s.jid == null)
            return;
        else if (x.name.equals("presence"))
            presence(s, x);
        else if (x.name.equals("message"))
            message(s, x);
    }

    /** Takes a session off line: unavailable to contacts and rooms. Safe to call twice. */
    synchronized void offline(Session s) {
        List<Session> l = s.user == null ? null : online.get(s.user);
        if (l == null || !l.remove(s))
            return;
        if (s.presence != null)
            broadcast(s, new Xml("presence").set("type", "unavailable"));
        s.presence = null;
        s.active = false;
        for (String room : new ArrayList<String>(rooms.keySet()))
            leave(s, room);
    }

    // ---------------------------------------------------------------- jid helpers

    static String bare(String jid) {
        int i = jid.indexOf('/');
        return i < 0 ? jid : jid.substring(0, i);
    }

    static String resource(String jid) {
        int i = jid.indexOf('/');
        return i < 0 ? null : jid.substring(i + 1);
    }

    static String host(String jid) {
        String b = bare(jid);
        return b.substring(b.indexOf('@') + 1);
    }

    /** The local account a JID names, or null. */
    private String local(String jid) {
        String b = bare(jid);
        int at = b.indexOf('@');
        if (at < 0 || !b.substring(at + 1).equals(domain) || store.account(b.substring(0, at)) == null)
            return null;
        return b.substring(0, at);
    }

    private List<Session> sessions(String user) {
        List<Session> l = user == null ? null : online.get(user);
        return l == null ? new ArrayList<Session>() : new ArrayList<Session>(l);
    }

    /**
     * Delivers a stanza to a JID: to the bound resource a full JID names, else to all sessions of
     * the user, else (when keep) stores it until the user is online. False for an unknown user.
     */
    private boolean deliver(String to, Xml x, boolean keep) {
        String user = local(to);
        if (user == null)
            return false;
        List<Session> l = sessions(user);
        for (Session t : l)
            if (t.jid.equals(to)) {
                t.send(x);
                return true;
            }
        for (Session t : l)
            t.send(x);
        if (l.isEmpty() && keep)
            store.queue(user, x.toString());
        return true;
    }

    // ---------------------------------------------------------------- iq

    private static Xml result(String id) {
        return new Xml("iq").set("type", "result").set("id", id);
    }

    private static Xml error(String id, String code) {
        // Errors carry only a numeric code, unlike XMPP, where the error element must have a type
        // attribute and a named condition child such as item-not-found.
        return new Xml("iq").set("type", "error").set("id", id).add(new Xml("error").set("code", code));
    }

    private void iq(Session s, Xml x) {
        String type = x.attr("type"), id = x.attr("id"), to = x.attr("to");
        Xml q = x.kids.isEmpty() ? new Xml("") : x.kids.get(0);
        String ns = q.attr("xmlns") == null ? "" : q.attr("xmlns");
        if (s.jid == null && !ns.equals(BIND))
            return;
        if (to != null && !to.equals(domain) && !bare(to).equals(s.user + "@" + domain)) {
            // Otherwise an iq for another user goes to all of that user's sessions, even for a
            // resource that is not bound, and an offline known user yields no error; in XMPP the
            // server answers an iq to a bare JID itself and returns service-unavailable for a full
            // JID with no such resource.
            if (to.equals("files." + domain))
                transfer(s, x, q);
            else if (host(to).equals("conference." + domain))
                s.send(rooms.containsKey(bare(to)) ? result(id).set("from", bare(to)) : error(id, "404").set("from", to));
            else if (!deliver(to, x.copy().set("from", s.jid), false) && !"error".equals(type))
                s.send(error(id, "404").set("from", to));
            return;
        }
        if ("result".equals(type) || "error".equals(type))
            return;
        boolean set = "set".equals(type);
        if (ns.equals(BIND) && set)
            bind(s, id, q);
        else if (ns.equals("urn:ietf:params:xml:ns:xmpp-session") && set)
            s.send(result(id));
        else if (ns.equals("jabber:iq:roster"))
            roster(s, id, q, set);
        else if (ns.equals("urn:app:link"))
            link(s, id, q, set);
        else if (ns.equals("urn:app:notifiable") && set) {
            Map<String, String> st = store.settings(s.user);
            st.put("notifiable", String.valueOf("true".equals(q.attr("enabled"))));
            store.saveSettings(s.user, st);
            s.send(result(id).add(new Xml("notifiable").set("xmlns", "urn:app:notifiable")));
        } else
            s.send(error(id, "501"));
    }

    private void bind(Session s, String id, Xml q) {
        Xml r = q.child("resource");
        String res = r == null || r.text.trim().length() == 0 ? random() : r.text.trim();
        String jid = s.user + "@" + domain + "/" + res;
        for (Session old : sessions(s.user))
            if (old.jid.equals(jid)) {
                offline(old);
                old.close("conflict");
            }
        offline(s);
        s.jid = jid;
        if (!online.containsKey(s.user))
            online.put(s.user, new ArrayList<Session>());
        online.get(s.user).add(s);
        s.send(result(id).add(new Xml("bind").set("xmlns", BIND).add(new Xml("jid").text(jid))));
    }

    // ---------------------------------------------------------------- roster

    private static Xml item(Store.Item it) {
        Xml x = new Xml("item").set("jid", it.jid).set("name", it.name).set("subscription", it.sub);
        for (String g : it.groups)
            x.add(new Xml("group").text(g));
        return x;
    }

    private static Store.Item find(List<Store.Item> l, String jid) {
        for (Store.Item it : l)
            if (it.jid.equals(jid))
                return it;
        return null;
    }

    /** Sends a roster push of one item to the user's sessions, except one. */
    private void push(String user, Xml item, Session except) {
        Xml iq = new Xml("iq").set("type", "set").set("id", "push" + (++pushes))
            .add(new Xml("query").set("xmlns", "jabber:iq:roster").add(item));
        // The session that made the roster set gets no push, unlike XMPP, where the server pushes
        // the change to every interested resource, that one included.
        for (Session t : sessions(user))
            if (t != except)
                t.send(iq);
    }

    private void roster(Session s, String id, Xml q, boolean set) {
        List<Store.Item> l = store.roster(s.user);
        Xml query = new Xml("query").set("xmlns", "jabber:iq:roster");
        if (!set) {
            for (Store.Item it : l)
                query.add(item(it));
            s.send(result(id).add(query));
            return;
        }
        // Every item of a roster set is worked, unlike XMPP, where a set with more than one item
        // is refused with bad-request.
        for (Xml x : q.kids) {
            String jid = x.attr("jid") == null ? null : bare(x.attr("jid"));
            if (jid == null || !x.name.equals("item"))
                continue;
            Store.Item it = find(l, jid);
            if ("remove".equals(x.attr("subscription"))) {
                if (it == null)
                    continue;
                l.remove(it);
                store.saveRoster(s.user, l);
                // the contact no longer sees or is seen by the user
                subscription(local(jid), s.user + "@" + domain, "both", false);
                push(s.user, new Xml("item").set("jid", jid).set("subscription", "remove"), s);
                continue;
            }
            if (it == null) {
                it = new Store.Item();
                it.jid = jid;
                l.add(it);
            }
            it.name = x.attr("name");
            it.groups.clear();
            for (Xml g : x.kids)
                if (g.name.equals("group"))
                    it.groups.add(g.text);
            store.saveRoster(s.user, l);
            push(s.user, item(it), s);
        }
        s.send(result(id));
    }

    /**
     * Turns the "to", "from" or "both" halves of a roster item's subscription on or off (a null
     * half only makes sure the item exists), stores the roster and pushes the item when it changed.
     */
    private void subscription(String user, String jid, String half, boolean on) {
        List<Store.Item> l = user == null ? null : store.roster(user);
        Store.Item it = l == null ? null : find(l, jid);
        boolean added = it == null;
        if (l == null || added && half != null && !on)
            return;
        if (added) {
            it = new Store.Item();
            it.jid = jid;
            l.add(it);
        }
        boolean to = has(it, "to"), from = has(it, "from");
        if ("to".equals(half) || "both".equals(half))
            to = on;
        if ("from".equals(half) || "both".equals(half))
            from = on;
        String sub = to && from ? "both" : to ? "to" : from ? "from" : "none";
        if (sub.equals(it.sub) && !added)
            return;
        it.sub = sub;
        store.saveRoster(user, l);
        push(user, item(it), null);
    }

    private static boolean has(Store.Item it, String half) {
        return it.sub.equals("both") || it.sub.equals(half);
    }

    // ---------------------------------------------------------------- presence

    /** Sends a presence of s to its online contacts whose items have subscription from or both. */
    private void broadcast(Session s, Xml p) {
        List<Session> targets = sessions(s.user);
        for (Store.Item it : store.roster(s.user))
            if (has(it, "from"))
                targets.addAll(sessions(local(it.jid)));
        for (Session t : targets)
            if (t != s && t.active)
                t.send(p.copy().set("from", s.jid).set("to", t.jid));
    }

    /** Sends s the current presence of its contacts that are online (subscription to or both). */
    private void contactsPresence(Session s) {
        List<Session> from = sessions(s.user);
        for (Store.Item it : store.roster(s.user))
            if (has(it, "to"))
                from.addAll(sessions(local(it.jid)));
        for (Session c : from)
            if (c != s && c.presence != null)
                s.send(c.presence.copy().set("to", s.jid));
    }

    private void presence(Session s, Xml x) {
        String to = x.attr("to"), type = x.attr("type");
        if (to != null && host(to).equals("conference." + domain)) {
            roomPresence(s, x, bare(to), resource(to));
        } else if (to != null && type != null && (type.startsWith("subscribe") || type.startsWith("unsubscribe"))) {
            subscribe(s, x, bare(to), type);
        } else if (to != null) {
            deliver(to, x.copy().set("from", s.jid), false);
        } else if (type == null || type.equals("invisible")) {
            boolean first = !s.active;
            if (type != null && s.presence != null)
                broadcast(s, new Xml("presence").set("type", "unavailable"));
            s.presence = type != null ? null : x.copy().set("from", s.jid);
            s.active = true;
            if (s.presence != null)
                broadcast(s, s.presence);
            if (first) {
                contactsPresence(s);
                for (String st : store.takeQueued(s.user))
                    s.send(st);
            }
        } else if (type.equals("unavailable")) {
            if (s.presence != null)
                broadcast(s, x.copy());
            s.presence = null;
            s.active = false;
        }
    }

    /** subscribe / subscribed / unsubscribe / unsubscribed from s's user to the JID to. */
    private void subscribe(Session s, Xml x, String to, String type) {
        String contact = local(to), me = s.user + "@" + domain;
        if (contact == null)
            return;
        if (type.equals("subscribe")) {
            // The contact's item is created with subscription none and no ask attribute, unlike
            // XMPP, where the pushed item carries ask='subscribe' while the request is pending.
            subscription(s.user, to, null, true);
        } else if (type.equals("subscribed") || type.equals("unsubscribed")) {
            boolean on = type.equals("subscribed");
            subscription(s.user, to, "from", on);
            subscription(contact, me, "to", on);
        } else if (type.equals("unsubscribe")) {
            subscription(s.user, to, "to", false);
            subscription(contact, me, "from", false);
        } else
            return;
        deliver(to, x.copy().set("from", me).set("to", to), true);
        // the contact now sees (or no longer sees) the user's resources
        if (type.equals("subscribed") || type.equals("unsubscribed"))
            for (Session mine : sessions(s.user))
                for (Session t : sessions(contact))
                    if (mine.presence != null && t.active)
                        t.send(type.equals("subscribed") ? mine.presence.copy().set("to", t.jid)
                            : new Xml("presence").set("type", "unavailable").set("from", mine.jid).set("to", t.jid));
    }

    // ---------------------------------------------------------------- group chat

    private String nick(String room, Session s) {
        Map<String, Session> occ = rooms.get(room);
        if (occ != null)
            for (Map.Entry<String, Session> e : occ.entrySet())
                if (e.getValue() == s)
                    return e.getKey();
        return null;
    }

    /** An occupant's presence as the room shows it. */
    private static Xml occupant(String room, String nick, Session s, Xml p) {
        Xml x = p == null ? new Xml("presence") : p.copy();
        x.set("to", null).set("from", room + "/" + nick);
        for (Xml k : new ArrayList<Xml>(x.kids))
            if (k.name.equals("x"))
                x.kids.remove(k);
        return x.add(new Xml("x").set("xmlns", MUC_USER)
            .add(new Xml("item").set("jid", s.jid).set("role", "participant")));
    }

    private void sendRoom(String room, Xml x) {
        for (Session t : rooms.get(room).values())
            t.send(x.copy().set("to", t.jid));
    }

    private void leave(Session s, String room) {
        String nick = nick(room, s);
        if (nick == null)
            return;
        Xml p = occupant(room, nick, s, new Xml("presence").set("type", "unavailable"));
        sendRoom(room, p);
        rooms.get(room).remove(nick);
    }

    /** Join (creating the room when it is new) or leave. */
    private void roomPresence(Session s, Xml x, String room, String nick) {
        if ("unavailable".equals(x.attr("type"))) {
            leave(s, room);
            return;
        }
        if (nick == null || nick.length() == 0)
            return;
        Map<String, Session> occ = rooms.get(room);
        // A new room opens at once and the joiner gets no status 201, unlike multi-user chat,
        // where a new room stays locked until its owner accepts or configures it.
        if (occ == null)
            rooms.put(room, occ = new LinkedHashMap<String, Session>());
        if (occ.containsKey(nick) && occ.get(nick) != s) {
            s.send(new Xml("presence").set("type", "error").set("from", room + "/" + nick)
                .add(new Xml("error").set("code", "409")));
            return;
        }
        String old = nick(room, s);
        // A nick change goes out as a leave and a fresh join, unlike multi-user chat, which sends
        // an unavailable presence with status 303 and the new nick.
        if (old != null && !old.equals(nick))
            leave(s, room);
        for (Map.Entry<String, Session> e : occ.entrySet())
            if (e.getValue() != s)
                s.send(occupant(room, e.getKey(), e.getValue(), e.getValue().presence).set("to", s.jid));
        occ.put(nick, s);
        // All occupants, the joiner included, get the same presence, unlike multi-user chat, where
        // the joiner's copy of its own presence carries status code 110.
        sendRoom(room, occupant(room, nick, s, x));
    }

    private void roomMessage(Session s, Xml x, String room) {
        Xml ux = x.child("x");
        if (ux != null && MUC_USER.equals(ux.attr("xmlns")) && ux.child("invite") != null) {
            for (Xml inv : ux.kids) {
                if (!inv.name.equals("invite") || inv.attr("to") == null)
                    continue;
                Xml i = inv.copy().set("to", null).set("from", s.jid);
                deliver(inv.attr("to"), new Xml("message").set("from", room).set("to", bare(inv.attr("to")))
                    .add(new Xml("x").set("xmlns", MUC_USER).add(i)), true);
            }
            return;
        }
        String mine = nick(room, s);
        if (mine != null)
            sendRoom(room, x.copy().set("from", room + "/" + mine));
        else
            s.send(new Xml("message").set("type", "error").set("from", room).set("id", x.attr("id"))
                .add(new Xml("error").set("code", rooms.containsKey(room) ? "406" : "404")));
    }

    // ---------------------------------------------------------------- messages

    private void message(Session s, Xml x) {
        String to = x.attr("to");
        if (to == null)
            return;
        if (host(to).equals("conference." + domain)) {
            roomMessage(s, x, bare(to));
            return;
        }
        Xml m = x.copy().set("from", s.jid);
        if (!deliver(to, m, m.child("body") != null))
            s.send(new Xml("message").set("type", "error").set("from", to).set("id", x.attr("id"))
                .add(new Xml("error").set("code", "404")));
    }

    // ---------------------------------------------------------------- link, files

    private void link(Session s, String id, Xml q, boolean set) {
        Map<String, String> st = store.settings(s.user);
        String acct = st.containsKey("link.account") ? st.get("link.account") : "";
        if (!set) {
            String cc = st.containsKey("link.cc") ? st.get("link.cc") : store.account(s.user)[3];
            Xml l = new Xml("link").set("xmlns", "urn:app:link").set("account", acct)
                .set("enabled", String.valueOf("true".equals(st.get("link.enabled"))));
            if (Store.countryName(cc) != null)
                l.add(new Xml("country").set("cc", cc.toLowerCase()).text(Store.countryName(cc)));
            s.send(result(id).add(l));
            return;
        }
        String a = q.attr("account") == null ? "" : q.attr("account");
        boolean confirm = "true".equals(q.attr("confirm"));
        if (a.length() > 0 && !a.matches("\\+?[0-9]{5,15}") || confirm && !a.equals(acct)) {
            s.send(error(id, "406"));
            return;
        }
        st.put("link.account", a);
        st.put("link.enabled", String.valueOf(confirm && a.length() > 0));
        if (q.attr("cc") != null && q.attr("cc").length() > 0)
            st.put("link.cc", q.attr("cc"));
        store.saveSettings(s.user, st);
        s.send(result(id).add(new Xml("linkresult").set("xmlns", "urn:app:link").set("account", a)
            .set("enabled", st.get("link.enabled"))));
    }

    /** Collects chunks of a file or avatar and, when done, writes it whole. */
    private void transfer(Session s, Xml x, Xml q) {
        String id = x.attr("id"), mode = q.attr("mode"), key = s.jid + " " + q.attr("sid");
        if (q.name.equals("chunk")) {
            if (!transfers.containsKey(key))
                transfers.put(key, new TreeMap<Integer, byte[]>());
            try {
                transfers.get(key).put(Integer.valueOf(q.attr("seq")), Base64.getMimeDecoder().decode(q.text.trim()));
            } catch (IllegalArgumentException e) {
                s.send(error(id, "400"));
                return;
            }
            s.send(result(id));
            return;
        }
        TreeMap<Integer, byte[]> parts = transfers.remove(key);
        String to = q.attr("to") == null ? s.jid : q.attr("to"), name = q.attr("name");
        String user = "avatar".equals(mode) ? s.user : local(to);
        if (!q.name.equals("done") || parts == null || user == null) {
            s.send(error(id, parts == null ? "404" : "400"));
            return;
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] b : parts.values())
            all.write(b, 0, b.length);
        name = name == null ? q.attr("sid") : name.replace('/', '_').replace('\\', '_');
        if (name.startsWith("."))
            name = "_" + name;
        boolean ok = store.saveFile("avatar".equals(mode) ? "avatars/" + user : "files/" + user + "/" + name, all.toByteArray());
        s.send(ok ? result(id) : error(id, "500"));
        if (!"avatar".equals(mode))
            deliver(bare(to), new Xml("message").set("from", s.jid).set("to", bare(to)).set("type", "chat")
                .add(new Xml("body").text(s.user + " sent you the file " + name + " (" + all.size() + " bytes)")), true);
    }
}
