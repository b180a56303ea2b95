// Part of the replacement server (stubs/server) that stands in for the app's backend: the API under
// /api/v1, the stat collector, the Qiniu-style upload host, the media host, the feedback sync and the
// SNS user-info peers. This file starts it on 127.0.0.1:80 (http) and :443 (https) once per JVM and
// does the HTTP plumbing (request parsing, multipart, media with Range, generated images).
package qsbk.app.ye.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReplacementServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String FLAG = "qsbk.app.ye.server.started";

    private ReplacementServer() {
    }

    /** Starts the server once per JVM (a System property is the flag: the sandbox may load this class twice). */
    public static void ensureStarted() {
        synchronized (System.class) {
            if (System.getProperty(FLAG) != null) return;
            final Throwable[] err = new Throwable[1];
            // Started from a daemon thread, so the server's own threads are daemons too.
            Thread t = new Thread(() -> {
                try {
                    start();
                } catch (Throwable e) {
                    err[0] = e;
                }
            });
            t.setDaemon(true);
            t.start();
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (err[0] != null) throw new IllegalStateException("replacement server did not start", err[0]);
            System.setProperty(FLAG, "true");
        }
    }

    private static void start() throws Exception {
        File home = home();
        Api api;
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(new File(home, "stubs/server-data.json")), StandardCharsets.UTF_8)) {
            api = new Api(GSON.fromJson(in, Api.Data.class));
        }
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        HttpServer http = HttpServer.create(new InetSocketAddress(lo, 80), 64);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 443), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl(home)));
        for (HttpServer s : new HttpServer[]{http, https}) {
            s.createContext("/", ex -> serve(api, ex));
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        System.out.println("[server] replacement server on 127.0.0.1:80 and :443");
    }

    private static File home() {
        String p = System.getProperty("ye.server.home");
        if (p != null) return new File(p);
        for (File d = new File(System.getProperty("user.dir")).getAbsoluteFile(); d != null; d = d.getParentFile()) {
            if (new File(d, "stubs/server-data.json").exists()) return d;
        }
        throw new IllegalStateException("stubs/server-data.json not found");
    }

    private static SSLContext ssl(File home) throws Exception {
        File ks = new File(home, "target/ye.jks");
        if (!ks.exists()) new ProcessBuilder("bash", "stubs/keystore.sh").directory(home).inheritIO().start().waitFor();
        char[] pw = "changeit".toCharArray();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(ks, pw), pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** One parsed request: query and form values decoded as UTF-8, multipart files as bytes. */
    static final class Req {
        final String method, host, path;
        final Map<String, String> q = new HashMap<>(), f = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final byte[] body;
        String renew;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase();
            path = ex.getRequestURI().getPath();
            form(ex.getRequestURI().getRawQuery(), q);
            body = readAll(ex.getRequestBody());
            String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (ct.startsWith("application/x-www-form-urlencoded")) form(new String(body, StandardCharsets.UTF_8), f);
            else if (ct.startsWith("multipart/form-data")) multipart(ct.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"));
        }

        String param(String k) {
            String v = f.get(k);
            return v != null ? v : q.get(k);
        }

        long longParam(String k) {
            try {
                return (long) Double.parseDouble(param(k).trim());
            } catch (RuntimeException e) {
                return 0;
            }
        }

        private static void form(String s, Map<String, String> to) {
            if (s == null) return;
            for (String kv : s.split("&")) {
                if (kv.isEmpty()) continue;
                int i = kv.indexOf('=');
                to.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
            }
        }

        private static String dec(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                return s;
            }
        }

        /** Splits a multipart body; byte text is handled as ISO-8859-1 so offsets stay byte offsets. */
        private void multipart(String boundary) {
            String all = new String(body, StandardCharsets.ISO_8859_1), sep = "--" + boundary;
            for (int i = all.indexOf(sep); i >= 0; ) {
                int start = i + sep.length(), next = all.indexOf("\r\n" + sep, start);
                if (next < 0 || all.startsWith("--", start)) break;
                String part = all.substring(start + 2, next);
                int hEnd = part.indexOf("\r\n\r\n");
                if (hEnd > 0) {
                    String head = part.substring(0, hEnd);
                    String name = head.replaceFirst("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
                    byte[] data = Arrays.copyOfRange(body, start + 2 + hEnd + 4, next);
                    if (head.contains("filename=")) files.put(name, data);
                    else f.put(name, new String(data, StandardCharsets.UTF_8));
                }
                i = next + 2;
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void serve(Api api, HttpExchange ex) {
        try {
            Req r = new Req(ex);
            Object out;
            synchronized (api) {
                out = api.route(r);
            }
            if (out instanceof Api.Media) media(ex, (Api.Media) out);
            else if (out == null) send(ex, 404, "text/plain", "not found".getBytes());
            else send(ex, out instanceof Api.Status ? ((Api.Status) out).code : 200, "application/json; charset=utf-8",
                    GSON.toJson(out instanceof Api.Status ? ((Api.Status) out).body : out).getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                send(ex, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, "HEAD".equals(ex.getRequestMethod()) ? -1 : b.length == 0 ? -1 : b.length);
        if (!"HEAD".equals(ex.getRequestMethod())) try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    /** Serves bytes with Range support (200, 206 or 416), as the caching proxy asks for ranges. */
    private static void media(HttpExchange ex, Api.Media m) throws IOException {
        int len = m.bytes.length, from = 0, to = len - 1, code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null && range.startsWith("bytes=")) {
            String[] p = range.substring(6).split(",")[0].trim().split("-", 2);
            try {
                if (p[0].isEmpty()) from = Math.max(0, len - Integer.parseInt(p[1]));
                else {
                    from = Integer.parseInt(p[0]);
                    if (p.length > 1 && !p[1].isEmpty()) to = Math.min(to, Integer.parseInt(p[1]));
                }
            } catch (NumberFormatException e) {
                from = 0;
            }
            if (from >= len || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        }
        send(ex, code, m.type, Arrays.copyOfRange(m.bytes, from, to + 1));
    }

    /** A small solid PNG of the colour rrggbb. */
    static byte[] png(String rgb) {
        int w = 96, c;
        try {
            c = Integer.parseInt(rgb, 16);
        } catch (NumberFormatException e) {
            c = rgb.hashCode() & 0xffffff;
        }
        BufferedImage im = new BufferedImage(w, w, BufferedImage.TYPE_INT_RGB);
        int[] px = new int[w * w];
        Arrays.fill(px, c);
        im.setRGB(0, 0, w, w, px, 0, w);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(im, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
