/*
 * Part of the stand-in for the messaging service, used for running and testing the client.
 * Server: the one process. Binds 127.0.0.1 only: an HTTP port that the client reaches as its
 * HTTP proxy (absolute URLs in the request line; origin form works too) and a TCP port for XMPP
 * over a socket. A CONNECT to the HTTP port opens a TLS tunnel that the stub ends itself with the
 * key in stub.p12 (packed in the jar; a self-signed certificate for register.example), so https
 * URLs are served too (https.proxyHost/https.proxyPort). Fills an empty data folder from the sample data on first start (the files that
 * data-sample/files.txt names).
 *
 *   java -cp stubs/target/stub.jar stub.Server --http 18080 --tcp 15222 --data /tmp/stubdata [--domain example]
 */
package stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Server {
    private final BoshHandler bosh;
    private final Services services;
    private final SSLContext tls;

    private Server(BoshHandler bosh, Services services) throws IOException {
        this.bosh = bosh;
        this.services = services;
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(Server.class.getResourceAsStream("/stub.p12"), "stubpass".toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, "stubpass".toCharArray());
            tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
        } catch (Exception e) {
            throw new IOException("stub.p12: " + e);
        }
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> opt = new HashMap<String, String>();
        opt.put("--http", "18080");
        opt.put("--tcp", "15222");
        opt.put("--data", "stubdata");
        opt.put("--domain", "example");
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (!opt.containsKey(args[i])) {
                System.err.println("usage: stub.Server --http PORT --tcp PORT --data DIR [--domain NAME]");
                System.exit(2);
            }
            opt.put(args[i], args[i + 1]);
        }
        File data = new File(opt.get("--data"));
        copySample(data);
        Store store = new Store(data, opt.get("--domain"));
        final Router router = new Router(store, opt.get("--domain"));
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        final ServerSocket tcp = new ServerSocket(Integer.parseInt(opt.get("--tcp")), 50, lo);
        ServerSocket http = new ServerSocket(Integer.parseInt(opt.get("--http")), 50, lo);
        System.out.println("stub: http " + http.getLocalPort() + ", tcp " + tcp.getLocalPort()
            + ", data " + data.getAbsolutePath() + ", domain " + router.domain);
        new Thread() {
            public void run() {
                for (;;) {
                    try {
                        new Thread(new TcpHandler(tcp.accept(), router)).start();
                    } catch (IOException e) {
                        System.err.println("stub: tcp accept: " + e);
                    }
                }
            }
        }.start();
        final Server server = new Server(new BoshHandler(router), new Services(store, router.domain));
        for (;;) {
            final Socket c = http.accept();
            new Thread() {
                public void run() {
                    server.serve(c, false);
                }
            }.start();
        }
    }

    /** Copies the sample data (packed in the jar, or stubs/data-sample) into an empty folder. */
    private static void copySample(File data) throws IOException {
        String[] present = data.list();
        if (present != null && present.length > 0)
            return;
        for (String name : Store.readLines(open("files.txt"))) {
            InputStream in = open(name.trim());
            if (in == null)
                throw new IOException("sample file missing: " + name.trim());
            File to = new File(data, name.trim());
            to.getParentFile().mkdirs();
            Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            in.close();
        }
        System.out.println("stub: sample data copied to " + data);
    }

    private static InputStream open(String name) throws IOException {
        InputStream in = Server.class.getResourceAsStream("/data-sample/" + name);
        for (String base : new String[] { "stubs/data-sample/", "data-sample/" })
            if (in == null && new File(base + name).exists())
                in = Files.newInputStream(new File(base + name).toPath());
        if (in == null && name.equals("files.txt"))
            throw new IOException("no sample data found (data-sample/files.txt)");
        return in;
    }

    /**
     * One HTTP/1.1 exchange: request line, headers, Content-Length body; the reply closes. A CONNECT
     * is answered 200 and its tunnel served as one exchange over TLS (secure).
     */
    private void serve(Socket c, boolean secure) {
        try {
            c.setSoTimeout(30000);
            InputStream in = c.getInputStream();
            String[] line = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<String, String>();
            for (String h = readLine(in); h.length() > 0; h = readLine(in)) {
                int colon = h.indexOf(':');
                if (colon > 0)
                    headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
            }
            if (line[0].equals("CONNECT")) {
                c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                // Unlike a real proxy, which relays a CONNECT tunnel to the named host and port,
                // this stub ends the TLS itself with its own key and serves the request inside the
                // tunnel, whatever host the CONNECT line named.
                serve(tls.getSocketFactory().createSocket(c, null, true), true);
                return;
            }
            if ("100-continue".equalsIgnoreCase(headers.get("expect")))
                c.getOutputStream().write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
                // A chunk size may carry extensions after ';', which are dropped here; after the
                // zero-size last chunk, trailer fields and the final empty line are left unread,
                // which HTTP/1.1 would have a server consume.
                for (int n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16); n > 0;
                        n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) {
                    read(in, body, n);
                    readLine(in);
                }
            } else if (headers.containsKey("content-length")) {
                read(in, body, Integer.parseInt(headers.get("content-length")));
            }
            String target = line.length > 1 ? line[1] : "/";
            String host = headers.containsKey("host") ? headers.get("host") : "";
            int scheme = target.indexOf("://");
            if (scheme > 0) {
                int slash = target.indexOf('/', scheme + 3);
                host = target.substring(scheme + 3, slash < 0 ? target.length() : slash);
                target = slash < 0 ? "/" : target.substring(slash);
            }
            if (host.indexOf(':') >= 0)
                host = host.substring(0, host.indexOf(':'));
            String query = null;
            if (target.indexOf('?') >= 0) {
                query = target.substring(target.indexOf('?') + 1);
                target = target.substring(0, target.indexOf('?'));
            }
            reply(c.getOutputStream(), dispatch(line[0], host.toLowerCase(), target, query, headers.get("content-type"),
                body.toByteArray(), secure));
        } catch (Exception e) {
            System.err.println("stub: http: " + e);
        } finally {
            try {
                c.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** Chooses the service by host and path: BOSH, then the HTTP services; the rest is 404. */
    private Services.Reply dispatch(String method, String host, String path, String query, String type, byte[] body,
            boolean secure) throws IOException {
        if (path.endsWith("/http-bind") && method.equals("POST"))
            return Services.Reply.text("200 OK", "text/xml; charset=utf-8", bosh.handle(new String(body, StandardCharsets.UTF_8)));
        Services.Reply r = services.handle(method, host, path, query, type, body, secure);
        return r != null ? r : Services.Reply.text("404 Not Found", "text/plain; charset=utf-8", "not served: " + host + path + "\n");
    }

    private static void reply(OutputStream out, Services.Reply r) throws IOException {
        // HTTP/1.1 connections persist by default, but this stub always sends Connection: close
        // and closes the socket after one exchange, so each request needs a new connection.
        String head = "HTTP/1.1 " + r.status + "\r\nContent-Type: " + r.type + "\r\nContent-Length: " + r.body.length
            + "\r\n" + r.headers + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(r.body);
        out.flush();
    }

    private static void read(InputStream in, ByteArrayOutputStream to, int length) throws IOException {
        byte[] b = new byte[length];
        for (int n = 0; n < length;) {
            int r = in.read(b, n, length - n);
            if (r < 0)
                throw new IOException("body cut short");
            n += r;
        }
        to.write(b, 0, length);
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0)
                throw new IOException("connection closed");
            if (c != '\r')
                b.write(c);
        }
        return new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
    }
}
