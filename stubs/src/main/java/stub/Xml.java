/*
 * Part of the stand-in for the messaging service, used for running and testing the client.
 * Xml: a small element tree with a forgiving parser (for BOSH bodies and TCP streams) and a
 * writer whose output fits the client's parser: single spaces, one-line tags, ASCII with &#N;.
 */
package stub;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Xml {
    final String name;
    final Map<String, String> attrs = new LinkedHashMap<String, String>();
    final List<Xml> kids = new ArrayList<Xml>();
    String text = "";

    Xml(String name) {
        this.name = name;
    }

    /** Sets an attribute (null removes it) and returns this element, for chaining. */
    Xml set(String key, String value) {
        if (value == null)
            attrs.remove(key);
        else
            attrs.put(key, value);
        return this;
    }

    String attr(String key) {
        return attrs.get(key);
    }

    Xml add(Xml kid) {
        kids.add(kid);
        return this;
    }

    Xml text(String t) {
        text = t;
        return this;
    }

    /** First child with this name, or null. */
    Xml child(String n) {
        for (Xml k : kids)
            if (k.name.equals(n))
                return k;
        return null;
    }

    Xml copy() {
        Xml c = new Xml(name);
        c.attrs.putAll(attrs);
        c.text = text;
        for (Xml k : kids)
            c.kids.add(k.copy());
        return c;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        write(sb);
        return sb.toString();
    }

    private void write(StringBuilder sb) {
        sb.append('<').append(name);
        for (Map.Entry<String, String> e : attrs.entrySet())
            sb.append(' ').append(e.getKey()).append("='").append(escape(e.getValue())).append('\'');
        if (kids.isEmpty() && text.length() == 0) {
            sb.append("/>");
            return;
        }
        sb.append('>').append(escape(text));
        for (Xml k : kids)
            k.write(sb);
        sb.append("</").append(name).append('>');
    }

    /** Escapes markup characters, and everything outside printable ASCII as &#N;. */
    static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            int c = s.codePointAt(i);
            if (c > 0xffff)
                i++;
            if (c == '&') sb.append("&amp;");
            else if (c == '<') sb.append("&lt;");
            else if (c == '>') sb.append("&gt;");
            else if (c == '\'') sb.append("&apos;");
            else if (c == '"') sb.append("&quot;");
            else if (c < 32 || c > 126) sb.append("&#").append(c).append(';');
            else sb.append((char) c);
        }
        return sb.toString();
    }

    /** Parses a whole document (a BOSH body); null when there is no element. */
    static Xml parse(String s) {
        try {
            return new Parser(new StringReader(s)).next();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads top-level elements one at a time from a character stream. An opening
     * <stream:stream> comes back at once as an element without children, a closing tag at the
     * top level as an element named "/" + its name; text between elements is skipped.
     */
    static final class Parser {
        private final Reader in;

        Parser(Reader in) {
            this.in = in;
        }

        private int read() throws IOException {
            return in.read();
        }

        /** Next top-level element, or null at the end of input. */
        Xml next() throws IOException {
            for (;;) {
                if (readText() == null)
                    return null;
                Xml tag = readTag();
                if (tag == null || tag.name.equals("#cdata"))
                    continue;
                if (tag.name.startsWith("/") || tag.name.equals("stream:stream"))
                    return tag;
                if (tag.attrs.remove("/") == null)
                    readContent(tag);
                return tag;
            }
        }

        /** Reads children and text up to the closing tag (names are not checked). */
        private void readContent(Xml el) throws IOException {
            for (;;) {
                String t = readText();
                if (t == null)
                    return;
                el.text += t;
                Xml tag = readTag();
                if (tag == null)
                    continue;
                if (tag.name.equals("#cdata"))
                    el.text += tag.text;
                else if (tag.name.startsWith("/"))
                    return;
                else {
                    if (tag.attrs.remove("/") == null)
                        readContent(tag);
                    el.add(tag);
                }
            }
        }

        /** Decoded text up to the next '<' (which is consumed); null at the end of input. */
        private String readText() throws IOException {
            StringBuilder sb = new StringBuilder();
            for (int c = read(); c != '<'; c = read()) {
                if (c < 0)
                    return null;
                sb.append((char) c);
            }
            return decode(sb.toString());
        }

        /**
         * Reads a tag after its '<'. Returns null for comments, declarations and processing
         * instructions, "#cdata" with the text for CDATA, "/name" for an end tag. A self-closed
         * element carries a "/" attribute.
         */
        private Xml readTag() throws IOException {
            int c = read();
            if (c == '?' || c == '!') {
                String s = (char) c + until('>');
                if (s.startsWith("![CDATA[")) {
                    while (!s.endsWith("]]"))
                        s += ">" + until('>');
                    return new Xml("#cdata").text(s.substring(8, s.length() - 2));
                }
                while (s.startsWith("!--") && !s.endsWith("--"))
                    s += ">" + until('>');
                return null;
            }
            StringBuilder name = new StringBuilder();
            for (; c >= 0 && c != '>' && !Character.isWhitespace(c); c = read()) {
                if (c == '/' && name.length() > 0)
                    break;
                name.append((char) c);
            }
            Xml el = new Xml(name.toString());
            for (;;) {
                while (c >= 0 && Character.isWhitespace(c))
                    c = read();
                if (c < 0 || c == '>')
                    return el;
                if (c == '/') {
                    if (!el.name.startsWith("/"))
                        el.set("/", "");
                    c = read();
                    continue;
                }
                StringBuilder key = new StringBuilder();
                while (c >= 0 && c != '=' && c != '>' && c != '/' && !Character.isWhitespace(c)) {
                    key.append((char) c);
                    c = read();
                }
                while (c >= 0 && Character.isWhitespace(c))
                    c = read();
                String value = "";
                if (c == '=') {
                    c = read();
                    while (c >= 0 && Character.isWhitespace(c))
                        c = read();
                    StringBuilder v = new StringBuilder();
                    if (c == '\'' || c == '"') {
                        int q = c;
                        for (c = read(); c >= 0 && c != q; c = read())
                            v.append((char) c);
                        c = read();
                    } else {
                        while (c >= 0 && c != '>' && !Character.isWhitespace(c)) {
                            v.append((char) c);
                            c = read();
                        }
                    }
                    value = decode(v.toString());
                }
                el.set(key.toString(), value);
            }
        }

        private String until(int end) throws IOException {
            StringBuilder sb = new StringBuilder();
            for (int c = read(); c >= 0 && c != end; c = read())
                sb.append((char) c);
            return sb.toString();
        }
    }

    /** Decodes the five XML entities and &#N; / &#xN;; anything else is left as it is. */
    static String decode(String s) {
        if (s.indexOf('&') < 0)
            return s;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int semi = s.indexOf(';', i);
            if (c != '&' || semi < 0 || semi - i > 10) {
                sb.append(c);
                continue;
            }
            String e = s.substring(i + 1, semi);
            String r = e.equals("lt") ? "<" : e.equals("gt") ? ">" : e.equals("amp") ? "&"
                : e.equals("quot") ? "\"" : e.equals("apos") ? "'" : null;
            try {
                if (e.startsWith("#x") || e.startsWith("#X"))
                    r = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
                else if (e.startsWith("#"))
                    r = new String(Character.toChars(Integer.parseInt(e.substring(1))));
            } catch (RuntimeException ex) {
                r = null;
            }
            if (r == null) {
                sb.append(c);
            } else {
                sb.append(r);
                i = semi;
            }
        }
        return sb.toString();
    }
}
