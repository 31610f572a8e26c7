/*
 * Part of the stand-in for the messaging service, used for running and testing the client.
 * Store: the service's state in plain text files under the data folder, reread when used and
 * rewritten on every change:
 *   accounts.txt          "user password phone country" per line ('#' starts a comment;
 *                         phone '-' when there is none)
 *   rosters/USER.txt      "jid|name|subscription|group|group..." per line; a jid without '@'
 *                         is a user of this service's own domain
 *   settings/USER.txt     "key=value" lines (account link, notifiable mode)
 *   offline/USER.txt      one stanza per line, kept until the user comes online
 *   files/USER/NAME       files sent to USER; avatars/USER: USER's avatar
 *   update.txt, splash.txt, lang/, pages/, downloads/, splash/, forms.txt: read and written
 *                         for the HTTP services (see Services and README.md)
 */
package stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Store {
    /** One roster entry. */
    static final class Item {
        String jid, name, sub = "none";
        List<String> groups = new ArrayList<String>();
    }

    private final File dir;
    private final String domain;

    Store(File dir, String domain) {
        this.dir = dir;
        this.domain = domain;
    }

    /** The account's fields {user, password, phone, country}, or null when there is none. */
    synchronized String[] account(String user) {
        for (String line : lines(new File(dir, "accounts.txt"))) {
            String[] f = line.trim().split("\\s+");
            if (f.length >= 4 && f[0].equals(user))
                return f;
        }
        return null;
    }

    /** All accounts as {user, password, phone, country}. */
    synchronized List<String[]> accounts() {
        List<String[]> l = new ArrayList<String[]>();
        for (String line : lines(new File(dir, "accounts.txt")))
            if (line.trim().split("\\s+").length >= 4)
                l.add(line.trim().split("\\s+"));
        return l;
    }

    /** Adds an account without a phone number and with an empty roster; false when the name is taken. */
    synchronized boolean addAccount(String user, String password, String country) {
        if (account(user) != null)
            return false;
        byte[] old = read("accounts.txt");
        String sep = old != null && old.length > 0 && old[old.length - 1] != '\n' ? "\n" : "";
        write(new File(dir, "accounts.txt"), sep + user + " " + password + " - " + country + "\n", true);
        saveRoster(user, new ArrayList<Item>());
        return true;
    }

    synchronized List<Item> roster(String user) {
        List<Item> list = new ArrayList<Item>();
        for (String line : lines(new File(dir, "rosters/" + user + ".txt"))) {
            String[] f = line.split("\\|", -1);
            if (f.length < 3)
                continue;
            Item it = new Item();
            it.jid = f[0].indexOf('@') < 0 ? f[0] + "@" + domain : f[0];
            it.name = f[1].length() > 0 ? f[1] : null;
            it.sub = f[2];
            for (int i = 3; i < f.length; i++)
                it.groups.add(f[i]);
            list.add(it);
        }
        return list;
    }

    synchronized void saveRoster(String user, List<Item> list) {
        StringBuilder sb = new StringBuilder("# jid|name|subscription|groups...\n");
        for (Item it : list) {
            String jid = it.jid.endsWith("@" + domain) ? it.jid.substring(0, it.jid.indexOf('@')) : it.jid;
            sb.append(jid).append('|').append(it.name == null ? "" : it.name).append('|').append(it.sub);
            for (String g : it.groups)
                sb.append('|').append(g);
            sb.append('\n');
        }
        write(new File(dir, "rosters/" + user + ".txt"), sb.toString(), false);
    }

    synchronized Map<String, String> settings(String user) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        for (String line : lines(new File(dir, "settings/" + user + ".txt"))) {
            int eq = line.indexOf('=');
            if (eq > 0)
                m.put(line.substring(0, eq), line.substring(eq + 1));
        }
        return m;
    }

    synchronized void saveSettings(String user, Map<String, String> m) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : m.entrySet())
            sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        write(new File(dir, "settings/" + user + ".txt"), sb.toString(), false);
    }

    /** Keeps a stanza (written on one line) for a user who is offline. */
    synchronized void queue(String user, String stanza) {
        write(new File(dir, "offline/" + user + ".txt"), stanza + "\n", true);
    }

    /** Returns and forgets the stanzas kept for the user. */
    synchronized List<String> takeQueued(String user) {
        File f = new File(dir, "offline/" + user + ".txt");
        List<String> l = lines(f);
        f.delete();
        return l;
    }

    synchronized boolean saveFile(String path, byte[] data) {
        return write(new File(dir, path), data, false);
    }

    /** The bytes of a file in the data folder, or null when it is missing. */
    synchronized byte[] read(String path) {
        try {
            File f = new File(dir, path);
            return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
        } catch (IOException e) {
            System.err.println("stub: cannot read " + path + ": " + e);
            return null;
        }
    }

    /** The sorted names in a folder of the data folder (none when it is missing). */
    synchronized List<String> list(String folder) {
        String[] names = new File(dir, folder).list();
        List<String> l = new ArrayList<String>(Arrays.asList(names == null ? new String[0] : names));
        Collections.sort(l);
        return l;
    }

    /** The key=value lines of a file. */
    synchronized Map<String, String> keyValues(String path) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        for (String line : lines(new File(dir, path))) {
            int eq = line.indexOf('=');
            if (eq > 0)
                m.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        return m;
    }

    synchronized void append(String path, String line) {
        write(new File(dir, path), line + "\n", true);
    }

    /** Country names for the codes the link reply can name. */
    static String countryName(String cc) {
        String[] t = { "de", "Germany", "gb", "United Kingdom", "us", "United States", "fr", "France",
            "es", "Spain", "it", "Italy", "nl", "Netherlands", "in", "India", "br", "Brazil" };
        for (int i = 0; cc != null && i < t.length; i += 2)
            if (t[i].equalsIgnoreCase(cc))
                return t[i + 1];
        return null;
    }

    /** Non-empty, non-comment lines of a file (none when it is missing). */
    private static List<String> lines(File f) {
        List<String> l = new ArrayList<String>();
        if (!f.exists())
            return l;
        try {
            l = readLines(new FileInputStream(f));
        } catch (IOException e) {
            System.err.println("stub: cannot read " + f + ": " + e);
        }
        return l;
    }

    static List<String> readLines(InputStream in) throws IOException {
        List<String> l = new ArrayList<String>();
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        try {
            for (String s = r.readLine(); s != null; s = r.readLine())
                if (s.trim().length() > 0 && !s.startsWith("#"))
                    l.add(s);
        } finally {
            r.close();
        }
        return l;
    }

    private static boolean write(File f, String s, boolean append) {
        return write(f, s.getBytes(StandardCharsets.UTF_8), append);
    }

    private static boolean write(File f, byte[] b, boolean append) {
        f.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(f, append);
            try {
                out.write(b);
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            System.err.println("stub: cannot write " + f + ": " + e);
            return false;
        }
    }
}
