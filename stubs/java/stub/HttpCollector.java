/*
 * Test stand-in HTTP collector. Used by the tests and the example only; it is
 * NOT part of the SDK. It listens on 127.0.0.1, records every request body by
 * path (zlib-deflated bodies are inflated; GET records the query string) and
 * answers with whatever was configured for that path.
 * All host names are served alike: everything is keyed by request path.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class HttpCollector {
    private static final byte[] DEFAULT_BODY =
            "{\"ret_code\":0,\"ret_msg\":\"ok\",\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8);

    private final int port;
    private HttpServer server;
    private final Map<String, List<String>> received = new HashMap<String, List<String>>();
    private final Map<String, String> types = new ConcurrentHashMap<String, String>();
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, Integer> failures = new ConcurrentHashMap<String, Integer>();

    public HttpCollector(int port) { this.port = port; }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException { answer(ex); }
        });
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            ((ExecutorService) server.getExecutor()).shutdownNow();
            server = null;
        }
    }

    /** Bodies (or GET query strings) received so far on path, in order. */
    public List<String> received(String path) {
        synchronized (received) {
            List<String> l = received.get(path);
            return l == null ? new ArrayList<String>() : new ArrayList<String>(l);
        }
    }

    /** Waits until at least count requests hit path; returns the last body, or null on timeout. */
    public String awaitRequest(String path, int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            while (true) {
                List<String> l = received.get(path);
                if (l != null && l.size() >= count) return l.get(l.size() - 1);
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                received.wait(left);
            }
        }
    }

    /** Answer 200 with this content on path from now on. */
    public void serve(String path, String contentType, byte[] body) {
        types.put(path, contentType);
        bodies.put(path, body);
    }

    /** Answer this status code on path from now on; status 0 clears it. */
    public void fail(String path, int status) {
        if (status == 0) failures.remove(path); else failures.put(path, status);
    }

    private void answer(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] raw = readAll(ex.getRequestBody());
            String query = ex.getRequestURI().getRawQuery();
            String text = "GET".equals(ex.getRequestMethod()) ? (query == null ? "" : query) : decode(raw);
            synchronized (received) {
                List<String> l = received.get(path);
                if (l == null) received.put(path, l = new ArrayList<String>());
                l.add(text);
                received.notifyAll();
            }
            Integer status = failures.get(path);
            if (status != null) {
                ex.sendResponseHeaders(status, -1);
                return;
            }
            byte[] body = bodies.containsKey(path) ? bodies.get(path) : DEFAULT_BODY;
            String type = types.containsKey(path) ? types.get(path) : "application/json";
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        } finally {
            ex.close();
        }
    }

    /** Inflates zlib data (Deflater output); anything else is read as UTF-8 text. */
    static String decode(byte[] raw) {
        boolean zlibHeader = raw.length >= 2 && (raw[0] & 0x0f) == 8
                && (((raw[0] & 0xff) << 8) | (raw[1] & 0xff)) % 31 == 0;
        if (zlibHeader) {
            Inflater inf = new Inflater();
            try {
                inf.setInput(raw);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                while (!inf.finished()) {
                    int n = inf.inflate(buf);
                    if (n == 0 && (inf.needsInput() || inf.needsDictionary())) break;
                    out.write(buf, 0, n);
                }
                if (inf.finished()) return new String(out.toByteArray(), StandardCharsets.UTF_8);
            } catch (DataFormatException notZlib) {
                // fall through to plain text
            } finally {
                inf.end();
            }
        }
        return new String(raw, StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
