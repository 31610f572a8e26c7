/*
 * Part of the stand-in for the messaging service, used for running and testing the client.
 * Services: the plain HTTP services besides BOSH, chosen by host and path:
 *   register.DOMAIN   /init (registration picture + Session-Id), /register (new account, over https only)
 *   services.DOMAIN   /dbrequests/retrievePasswordSMS.php, /dbrequests/splash.php, /splash/NAME,
 *                     /lang/1.9.5/ (language list) and /lang/1.9.5/FILE, /pages/NAME,
 *                     /pages/submit, /files/NAME, /avatars/USER
 *   services.example  /dbrequests/vm_latest_version.php (update check; the client names this host)
 * Everything it answers comes from the data folder (see Store) or from what was stored.
 */
package stub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.imageio.ImageIO;

final class Services {
    /** One HTTP reply: status line, content type, extra header lines ("Name: value\r\n"...), body. */
    static final class Reply {
        final String status, type;
        final byte[] body;
        String headers = "";

        Reply(String status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply text(String status, String type, String body) {
            return new Reply(status, type, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String XML = "text/xml; charset=utf-8";
    private static final String LANG = "/lang/1.9.5/";
    /** 3x5 bitmaps of the digits 0-9, rows top to bottom, for the registration picture. */
    private static final String[] DIGITS = { "111101101101111", "010110010010111", "111001111100111",
        "111001111001111", "101101111001001", "111100111001111", "111100111101111", "111001001001001",
        "111101111101111", "111101111001111" };

    private final Store store;
    private final String domain;
    /** Registration sessions (in memory, kept until the stub stops): Session-Id -> the digits drawn. */
    private final Map<String, String> sessions = new HashMap<String, String>();

    Services(Store store, String domain) {
        this.store = store;
        this.domain = domain;
        System.setProperty("java.awt.headless", "true");
    }

    /**
     * The reply for a request, or null when this host and path are not served here. A registration
     * is taken over TLS only (secure).
     */
    Reply handle(String method, String host, String path, String query, String contentType, byte[] body,
            boolean secure) throws IOException {
        Map<String, String> q = pairs(query, "&", false);
        if (host.equals("register." + domain)) {
            if (path.equals("/init") && method.equals("GET"))
                return picture(q.get("w"), q.get("h"));
            if (path.equals("/register") && method.equals("POST") && secure)
                return Reply.text("200 OK", XML, register(pairs(new String(body, StandardCharsets.UTF_8), "\n", false)));
            return null;
        }
        if (host.equals("services.example") && path.equals("/dbrequests/vm_latest_version.php"))
            return update();
        if (!host.equals("services." + domain))
            return null;
        if (path.equals("/dbrequests/retrievePasswordSMS.php"))
            return Reply.text("200 OK", XML, passwordSms(q.get("phonenumber")));
        if (path.equals("/dbrequests/splash.php"))
            return splash();
        if (path.startsWith("/splash/"))
            return file("splash/", path.substring(8), false);
        if (path.equals(LANG))
            return languages();
        if (path.startsWith(LANG))
            return languageFile(path.substring(LANG.length()));
        if (path.equals("/pages/submit"))
            return submit(method, method.equals("GET") ? (query == null ? "" : query) : new String(body, StandardCharsets.UTF_8), contentType);
        if (path.startsWith("/pages/"))
            return file("pages/", path.substring(7), false);
        if (path.startsWith("/files/"))
            return file("downloads/", path.substring(7), true);
        if (path.startsWith("/avatars/"))
            return file("avatars/", path.substring(9), false);
        return null;
    }

    // ---------------------------------------------------------------- registration

    /** A W x H PNG with a few random digits; its Session-Id is kept with the digits. */
    private Reply picture(String ws, String hs) throws IOException {
        int w = number(ws), h = number(hs);
        if (w < 16 || h < 8 || w > 1024 || h > 1024)
            return Reply.text("400 Bad Request", "text/plain", "w and h must be 16..1024 and 8..1024\n");
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < 5; i++)
            digits.append(RANDOM.nextInt(10));
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color(150 + RANDOM.nextInt(90), 150 + RANDOM.nextInt(90), 150 + RANDOM.nextInt(90)));
            g.drawLine(RANDOM.nextInt(w), RANDOM.nextInt(h), RANDOM.nextInt(w), RANDOM.nextInt(h));
        }
        int cell = Math.max(1, Math.min(w / (digits.length() * 4 + 1), h / 7));
        int x0 = (w - cell * (digits.length() * 4 - 1)) / 2, y0 = (h - cell * 5) / 2;
        g.setColor(new Color(20, 40, 120));
        for (int d = 0; d < digits.length(); d++) {
            String bits = DIGITS[digits.charAt(d) - '0'];
            for (int b = 0; b < 15; b++)
                if (bits.charAt(b) == '1')
                    g.fillRect(x0 + (d * 4 + b % 3) * cell, y0 + b / 3 * cell, cell, cell);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        String id = new BigInteger(80, RANDOM).toString(16);
        synchronized (sessions) {
            sessions.put(id, digits.toString());
        }
        Reply r = new Reply("200 OK", "image/png", png.toByteArray());
        r.headers = "Session-Id: " + id + "\r\n";
        return r;
    }

    /** The client looks for 403/409/400/500/408 in the body; a body without them means success. */
    private String register(Map<String, String> f) {
        String s = f.get("s"), un = f.get("un"), pw = f.get("pw"), c = f.get("c");
        boolean known;
        synchronized (sessions) {
            known = s != null && sessions.containsKey(s);
        }
        if (!known || un == null || !un.matches("[a-z0-9._-]{3,32}") || pw == null || !pw.matches("\\S+")
                || c == null || !c.matches("\\S+"))
            return "<error>400 malformed request</error>";
        if (!store.addAccount(un, pw, c))
            return "<error>409 user name taken</error>";
        System.out.println("stub: registered " + un + " (country " + c + ")");
        return "<result>ok</result>";
    }

    /** Looks the number up among the accounts and logs the SMS that would carry the password. */
    private String passwordSms(String number) throws UnsupportedEncodingException {
        String want = phone(number == null ? null : URLDecoder.decode(number.replace("+", "%2B"), "UTF-8"));
        for (String[] a : store.accounts()) {
            if (want.replace("+", "").length() > 0 && phone(a[2]).equals(want)) {
                System.out.println("stub: SMS to " + a[2] + ": your password for " + a[0] + " is " + a[1]);
                return "<result>sent</result>";
            }
        }
        return "<error>unknown number</error>";
    }

    /** Digits only, with a leading '+' kept. */
    private static String phone(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; s != null && i < s.length(); i++)
            if (Character.isDigit(s.charAt(i)) || (s.charAt(i) == '+' && b.length() == 0))
                b.append(s.charAt(i));
        return b.toString();
    }

    // ---------------------------------------------------------------- update, splash

    /** update.txt: version=MAJOR.MINOR.BUILD and url=... */
    private Reply update() {
        Map<String, String> u = store.keyValues("update.txt");
        String v = u.get("version"), url = u.get("url");
        if (v == null || !v.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}") || url == null)
            return Reply.text("500 Internal Server Error", "text/plain", "update.txt needs version=A.B.C and url=...\n");
        String[] n = v.split("\\.");
        return Reply.text("200 OK", XML, "<version><major>" + n[0] + "</major><minor>" + n[1] + "</minor><build>"
            + n[2] + "</build><descriptive_url>" + esc(url, false) + "</descriptive_url></version>");
    }

    /** splash.txt: text=... and image=URL; the same reply serves both kinds (t=0 and t=1). */
    private Reply splash() {
        Map<String, String> s = store.keyValues("splash.txt");
        if (s.isEmpty())
            return Reply.text("404 Not Found", "text/plain", "no splash.txt\n");
        return Reply.text("200 OK", XML, "<splash><text>" + esc(s.containsKey("text") ? s.get("text") : "", false)
            + "</text><image>" + esc(s.containsKey("image") ? s.get("image") : "", false) + "</image></splash>");
    }

    // ---------------------------------------------------------------- languages

    /** <li c='N'><l n='NAME' i='ID' t='TITLE'>FILE</l>...</li> from lang/ID.txt (first line NAME|TITLE). */
    private Reply languages() {
        StringBuilder b = new StringBuilder();
        int count = 0;
        for (String name : store.list("lang")) {
            byte[] raw = name.endsWith(".txt") ? store.read("lang/" + name) : null;
            if (raw == null)
                continue;
            String head = new String(raw, 0, headerEnd(raw), StandardCharsets.UTF_8).trim();
            String[] nt = (head + "|").split("\\|");
            b.append("<l n='").append(esc(nt[0], true)).append("' i='").append(esc(name.substring(0, name.length() - 4), true))
                .append("' t='").append(esc(nt[1], true)).append("'>").append(esc(name, false)).append("</l>");
            count++;
        }
        return Reply.text("200 OK", XML, "<li c='" + count + "'>" + b + "</li>");
    }

    /**
     * [length hi][length lo][XOR of the data][data]; the data is the file after its first line. A
     * checksum stored beside the file (lang/FILE.sum, a decimal byte) is served instead of the
     * computed one.
     */
    private Reply languageFile(String name) {
        byte[] raw = safe(name) && name.endsWith(".txt") ? store.read("lang/" + name) : null;
        if (raw == null)
            return Reply.text("404 Not Found", "text/plain", "no language file " + name + "\n");
        int start = Math.min(raw.length, headerEnd(raw) + 1), length = raw.length - start;
        if (length > 0xffff)
            return Reply.text("500 Internal Server Error", "text/plain", "language file too long\n");
        byte sum = 0;
        for (int i = start; i < raw.length; i++)
            sum ^= raw[i];
        byte[] stored = store.read("lang/" + name + ".sum");
        if (stored != null)
            sum = (byte) Integer.parseInt(new String(stored, StandardCharsets.US_ASCII).trim());
        byte[] out = new byte[3 + length];
        out[0] = (byte) (length >> 8);
        out[1] = (byte) length;
        out[2] = sum;
        System.arraycopy(raw, start, out, 3, length);
        return new Reply("200 OK", "application/octet-stream", out);
    }

    private static int headerEnd(byte[] raw) {
        for (int i = 0; i < raw.length; i++)
            if (raw[i] == '\n')
                return i;
        return raw.length;
    }

    // ---------------------------------------------------------------- pages, forms, files

    /** Records the submitted pairs as one line of forms.txt and answers a page that echoes them. */
    private Reply submit(String method, String form, String contentType) {
        form = form.trim();
        if (method.equals("POST") && form.length() > 0 && (contentType == null
                || !contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")))
            return Reply.text("415 Unsupported Media Type", "text/plain", "form posts must be application/x-www-form-urlencoded\n");
        if (!method.equals("GET") && !method.equals("POST"))
            return null;
        store.append("forms.txt", method + " " + form);
        StringBuilder b = new StringBuilder("<html><body><p>Received (" + method + ")</p><table>");
        for (Map.Entry<String, String> e : pairs(form, "&", true).entrySet())
            b.append("<tr><td width='40%'>").append(esc(e.getKey(), false)).append("</td><td width='60%'>")
                .append(esc(e.getValue(), false)).append("</td></tr>");
        return Reply.text("200 OK", XML, b.append("</table></body></html>").toString());
    }

    /** A stored file of the data folder; a download also gets Content-Disposition. */
    private Reply file(String dir, String name, boolean download) {
        byte[] data = safe(name) ? store.read(dir + name) : null;
        if (data == null)
            return Reply.text("404 Not Found", "text/plain", "no such file: " + dir + name + "\n");
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".xml") ? XML
            : name.endsWith(".txt") ? "text/plain; charset=utf-8" : "application/octet-stream";
        Reply r = new Reply("200 OK", type, data);
        if (download)
            r.headers = "Content-Disposition: attachment; filename=\"" + name + "\"\r\n";
        return r;
    }

    // ---------------------------------------------------------------- helpers

    /** A plain file name: no folders, no leading dot. */
    private static boolean safe(String name) {
        return name.matches("[A-Za-z0-9][A-Za-z0-9._-]*");
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** name=value pairs split at sep; URL-decoded only when asked (the client's queries are not encoded). */
    private static Map<String, String> pairs(String s, String sep, boolean decode) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        for (String p : s == null ? new String[0] : s.split(sep)) {
            int eq = p.indexOf('=');
            String k = eq < 0 ? p : p.substring(0, eq), v = eq < 0 ? "" : p.substring(eq + 1).replace("\r", "");
            try {
                if (k.length() > 0)
                    m.put(decode ? URLDecoder.decode(k, "UTF-8") : k, decode ? URLDecoder.decode(v, "UTF-8") : v);
            } catch (IllegalArgumentException | UnsupportedEncodingException e) {
                m.put(k, v);
            }
        }
        return m;
    }

    /**
     * Escapes for the client's markup parser: attribute values know only the named entities,
     * character data is written with decimal ones.
     */
    private static String esc(String s, boolean attribute) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            int i = "&<>\"'".indexOf(c);
            if (i < 0)
                b.append(c);
            else if (attribute)
                b.append(new String[] { "&amp;", "&lt;", "&gt;", "&quot;", "&apos;" }[i]);
            else
                b.append("&#").append((int) c).append(';');
        }
        return b.toString();
    }
}
