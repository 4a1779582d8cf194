// Stand-in for the SDK backends: an HTTPS server on loopback that plays them, with state in memory.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Start with {@link #start(int)} (0 = a free port). Answers https://127.0.0.1:port/... with the routes that the
 * handler classes listed in {@link Apis} register. Its certificate (tools/standin-cert.sh, keystore
 * target/standin/server.p12 unless -Dstandin.keystore=...) covers localhost, 127.0.0.1 and the outside hosts the
 * SDKs name; clients trust it through -Djavax.net.ssl.trustStore=target/standin/truststore.p12.
 * <p>
 * Outside hosts on port 443 (graph.facebook.com, api.vk.com ...) reach it through {@link #proxyPort()}, an HTTP
 * CONNECT proxy that tunnels every connection to this server: -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=...
 * (see {@link #routeOutsideHostsHere()}). Loopback stays direct (http.nonProxyHosts keeps localhost|127.*).
 */
public final class StandInServer {
    public static final String KEYSTORE_PASSWORD = "standin";

    private final Store store = new Store();
    private final List<Route> routes = new CopyOnWriteArrayList<>();
    private HttpsServer https;
    private ServerSocket proxy;
    private ExecutorService pool;

    private StandInServer() {
    }

    /** Starts the server with every handler class of {@link Apis} on 127.0.0.1:port (0 = a free port). */
    public static StandInServer start(int port) throws IOException {
        StandInServer s = new StandInServer();
        Apis.registerAll(s);
        s.listen(port);
        return s;
    }

    public int port() {
        return https.getAddress().getPort();
    }

    /** https://127.0.0.1:port */
    public String baseUrl() {
        return "https://" + hostAndPort();
    }

    /** 127.0.0.1:port, the form GameKit's domain_config hosts take. */
    public String hostAndPort() {
        return "127.0.0.1:" + port();
    }

    /** Port of the CONNECT proxy on 127.0.0.1 that tunnels any host to this server. */
    public int proxyPort() {
        return proxy.getLocalPort();
    }

    public Store store() {
        return store;
    }

    /**
     * Points this JVM's HTTPS proxy at {@link #proxyPort()} so that outside hosts (fixed in code, port 443) reach
     * this server; loopback stays direct. For runs and tests only.
     */
    public void routeOutsideHostsHere() {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(proxyPort()));
        System.setProperty("http.nonProxyHosts", "localhost|127.*|[::1]");
    }

    public void stop() {
        https.stop(0);
        try {
            proxy.close();
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
    }

    /**
     * Adds a route. method: "GET", "POST"... or "*". pattern: "/a/b" (exact; a trailing slash is ignored),
     * "/a/{name}/c" ({name} matches one segment, read with request.pathParam("name")), "/a/*" (prefix: /a and
     * everything under it; the rest is pathParam("*")). A pattern may start with a host ("api.vk.com/method/*")
     * to match only requests for that Host. The most specific matching route answers.
     */
    public StandInServer route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
        return this;
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.baseUrl());
        System.out.println("proxy 127.0.0.1:" + s.proxyPort());
        GameKitApi.packageSettings(s).forEach((k, v) -> System.out.println(k + "=" + v));
        System.out.flush();
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------------------------------------------------

    private void listen(int port) throws IOException {
        SSLContext ssl;
        try {
            String path = System.getProperty("standin.keystore", "target/standin/server.p12");
            char[] pass = System.getProperty("standin.keystore.password", KEYSTORE_PASSWORD).toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(path)) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            // the first TLS provider (Conscrypt under Robolectric, which makes SunJSSE's EC set-up fail)
            ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            ssl.createSSLEngine(); // sets up the provider's static state now, with today's provider list
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("stand-in server keystore: " + e, e);
        }
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-server");
            t.setDaemon(true);
            return t;
        });
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        https = HttpsServer.create(new InetSocketAddress(loopback, port), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.setExecutor(pool);
        https.createContext("/", this::serve);
        https.start();
        proxy = new ServerSocket(0, 64, loopback);
        pool.execute(this::acceptTunnels);
    }

    private void serve(HttpExchange ex) throws IOException {
        Response resp;
        Request req = null;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null) host = "127.0.0.1";
            if (host.startsWith("[")) host = host.substring(0, host.indexOf(']') + 1);
            else if (host.contains(":")) host = host.substring(0, host.indexOf(':'));
            req = new Request(this, ex.getRequestMethod().toUpperCase(), host.toLowerCase(),
                    ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(), ex.getRequestHeaders(), body);
            Route best = null;
            for (Route r : routes) {
                if (r.matches(req, null) && (best == null || r.specificity > best.specificity)) best = r;
            }
            if (best == null) {
                store.append("unmatched", req.toString());
                resp = Response.json(404, "{\"code\":404,\"message\":\"no stand-in route for " + req.method + " "
                        + req.path.replace("\"", "'") + "\"}");
            } else {
                best.matches(req, req.pathParams);
                resp = best.handler.handle(req);
            }
        } catch (Exception e) {
            resp = Response.json(500, "{\"code\":500,\"message\":\"" + String.valueOf(e).replace("\"", "'") + "\"}");
            store.append("errors", (req == null ? "?" : req.toString()) + " -> " + e);
        }
        store.append("requests", (req == null ? "?" : req.toString()) + " -> " + resp.status);
        resp.headers.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
        ex.getResponseHeaders().set("Content-Type", resp.contentType);
        boolean noBody = "HEAD".equals(ex.getRequestMethod()) || resp.status == 204 || resp.status == 304;
        ex.sendResponseHeaders(resp.status, noBody ? -1 : resp.body.length == 0 ? -1 : resp.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!noBody) out.write(resp.body);
        }
    }

    /** HTTP CONNECT proxy: whatever host is asked for, the tunnel ends at this server's HTTPS port. */
    private void acceptTunnels() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                pool.execute(() -> tunnel(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void tunnel(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            StringBuilder head = new StringBuilder();
            int b;
            while ((b = in.read()) != -1) {
                head.append((char) b);
                if (head.length() >= 4 && head.substring(head.length() - 4).equals("\r\n\r\n")) break;
            }
            OutputStream out = c.getOutputStream();
            if (!head.toString().startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Only CONNECT\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            store.append("tunnels", head.substring(8, head.indexOf(" ", 8)));
            try (Socket upstream = new Socket(InetAddress.getByName("127.0.0.1"), port())) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                Thread back = new Thread(() -> pipe(upstream, c), "standin-tunnel");
                back.setDaemon(true);
                back.start();
                pipe(c, upstream);
                back.join();
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    private static final class Route {
        final String method;
        final String host;
        final String[] segments;
        final boolean prefix;
        final Handler handler;
        final int specificity;

        Route(String method, String pattern, Handler handler) {
            this.method = method.toUpperCase();
            this.handler = handler;
            String path = pattern;
            if (!pattern.startsWith("/")) {
                int slash = pattern.indexOf('/');
                host = (slash < 0 ? pattern : pattern.substring(0, slash)).toLowerCase();
                path = slash < 0 ? "/" : pattern.substring(slash);
            } else {
                host = null;
            }
            prefix = path.endsWith("*");
            if (prefix) path = path.substring(0, path.length() - 1);
            segments = split(path);
            int score = (host != null ? 10000 : 0) + (prefix ? 0 : 5) + (this.method.equals("*") ? 0 : 1);
            for (String s : segments) score += s.startsWith("{") ? 10 : 100;
            specificity = score;
        }

        boolean matches(Request req, java.util.Map<String, String> params) {
            if (!method.equals("*") && !method.equals(req.method)) return false;
            if (host != null && !host.equals(req.host)) return false;
            String[] got = split(req.path);
            if (prefix ? got.length < segments.length : got.length != segments.length) return false;
            for (int i = 0; i < segments.length; i++) {
                String s = segments[i];
                if (s.startsWith("{") && s.endsWith("}")) {
                    if (got[i].isEmpty()) return false;
                    if (params != null) params.put(s.substring(1, s.length() - 1), got[i]);
                } else if (!s.equals(got[i])) {
                    return false;
                }
            }
            if (params != null && prefix) {
                params.put("*", String.join("/", Arrays.copyOfRange(got, segments.length, got.length)));
            }
            return true;
        }

        /** "/a//b/" -> ["a", "", "b"]: inner empty segments kept, the leading and trailing slash dropped. */
        static String[] split(String path) {
            String p = path.startsWith("/") ? path.substring(1) : path;
            if (p.endsWith("/")) p = p.substring(0, p.length() - 1);
            if (p.isEmpty()) return new String[0];
            List<String> out = new ArrayList<>(Arrays.asList(p.split("/", -1)));
            return out.toArray(new String[0]);
        }
    }
}
