/*
 * Test stand-in push server. Used by the tests and the example only; it is
 * NOT part of the SDK. It speaks the SDK's framed socket protocol on
 * 127.0.0.1 and builds every answer from the fields of the request.
 *
 * Frame: six big-endian ints (packVersion, dataLength, cmd, seq, checksum,
 * flag) followed by dataLength bytes of UTF-8 JSON (may be empty).
 */
package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class PushServer {
    public static final int INIT = 1001, HEARTBEAT = 1002, APP = 1003, TAGS = 1004,
            ALIAS = 1005, PUSH = 1006, IM = 1007, IM_DELIVER = 611;

    private ServerSocket serverSocket;
    private final List<Conn> conns = new CopyOnWriteArrayList<Conn>();
    private final Map<Integer, List<JSONObject>> received = new HashMap<Integer, List<JSONObject>>();
    private final AtomicLong msgIds = new AtomicLong(System.currentTimeMillis());
    private volatile int interval = 300, timeout = 10, retrys = 3;

    /** Per-connection state. Fields are guarded by the Conn itself. */
    private final class Conn {
        final Socket socket;
        final DataOutputStream out;
        String dvid, appid, pkg, alias;
        boolean loggedOut;
        final Set<String> tags = new LinkedHashSet<String>();

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        void send(int cmd, int seq, JSONObject body) throws IOException {
            byte[] data = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
            synchronized (out) {
                out.writeInt(1);
                out.writeInt(data.length);
                out.writeInt(cmd);
                out.writeInt(seq);
                out.writeInt(0);
                out.writeInt(0);
                out.write(data);
                out.flush();
            }
        }

        synchronized boolean matches(String target) {
            return target != null && (target.equals(alias) || target.equals(dvid) || tags.contains(target));
        }
    }

    public synchronized void start() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(new Runnable() {
            public void run() { acceptLoop(); }
        }, "PushServer-accept");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() { return serverSocket.getLocalPort(); }

    public synchronized void stop() {
        try { if (serverSocket != null) serverSocket.close(); } catch (IOException ignored) { }
        closeConnections();
    }

    /** Server-side close of every client socket (to exercise reconnects). */
    public void closeConnections() {
        for (Conn c : conns) {
            try { c.socket.close(); } catch (IOException ignored) { }
        }
        conns.clear();
    }

    public int connectionCount() { return conns.size(); }

    public void setHeartbeat(int intervalSec, int timeoutSec, int retrys) {
        this.interval = intervalSec;
        this.timeout = timeoutSec;
        this.retrys = retrys;
    }

    /** Bodies received so far for cmd, in arrival order. */
    public List<JSONObject> received(int cmd) {
        synchronized (received) {
            List<JSONObject> l = received.get(cmd);
            return l == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(l);
        }
    }

    /** Waits until at least count requests of cmd arrived; returns the last one, or null on timeout. */
    public JSONObject awaitRequest(int cmd, int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            while (true) {
                List<JSONObject> l = received.get(cmd);
                if (l != null && l.size() >= count) return l.get(l.size() - 1);
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                received.wait(left);
            }
        }
    }

    /** Sends a push (cmd 1006) to every connection not logged out whose app id, alias or a tag equals target. */
    public int push(String target, JSONObject content, JSONObject options) throws JSONException {
        int n = 0;
        for (Conn c : conns) {
            JSONObject body;
            synchronized (c) {
                boolean hit = target.equals(c.appid) || target.equals(c.alias) || c.tags.contains(target);
                if (!hit || c.loggedOut) continue;
                body = new JSONObject().put("appid", c.appid).put("pkg", c.pkg).put("context", "")
                        .put("msg", new JSONObject().put("msgid", newMsgId()).put("content", content));
            }
            if (options != null) body.put("options", options.toString());
            try {
                c.send(PUSH, 0, body);
                n++;
            } catch (IOException ignored) { }
        }
        return n;
    }

    private String newMsgId() { return String.valueOf(msgIds.incrementAndGet()); }

    private void acceptLoop() {
        while (true) {
            final Socket s;
            try {
                s = serverSocket.accept();
            } catch (IOException e) {
                return; // closed by stop()
            }
            Thread t = new Thread(new Runnable() {
                public void run() { serve(s); }
            }, "PushServer-conn");
            t.setDaemon(true);
            t.start();
        }
    }

    private void serve(Socket s) {
        Conn c = null;
        try {
            c = new Conn(s);
            conns.add(c);
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                in.readInt(); // packVersion
                int len = in.readInt();
                int cmd = in.readInt();
                int seq = in.readInt();
                in.readInt(); // checksum
                in.readInt(); // flag
                byte[] data = new byte[len];
                in.readFully(data);
                String text = new String(data, StandardCharsets.UTF_8).trim();
                JSONObject req = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                record(cmd, req);
                handle(c, cmd, seq, req);
            }
        } catch (IOException e) {
            // peer closed or socket closed: end of this connection
        } catch (JSONException e) {
            System.err.println("PushServer: bad JSON body: " + e);
        } finally {
            if (c != null) conns.remove(c);
            try { s.close(); } catch (IOException ignored) { }
        }
    }

    private void record(int cmd, JSONObject body) {
        synchronized (received) {
            List<JSONObject> l = received.get(cmd);
            if (l == null) received.put(cmd, l = new ArrayList<JSONObject>());
            l.add(body);
            received.notifyAll();
        }
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("ret_code", 0).put("ret_msg", "ok");
    }

    private JSONObject strategy() throws JSONException {
        return new JSONObject().put("interval", interval).put("timeout", timeout).put("retrys", retrys);
    }

    private void handle(Conn c, int cmd, int seq, JSONObject req) throws IOException, JSONException {
        switch (cmd) {
            case INIT:
                synchronized (c) { c.dvid = req.optString("dvid", null); }
                c.send(cmd, seq, ok().put("strategy", strategy()));
                break;
            case HEARTBEAT:
                c.send(cmd, seq, ok().put("strategy", strategy()));
                break;
            case APP: {
                String action = req.optString("action");
                synchronized (c) {
                    if ("logout".equals(action)) {
                        c.loggedOut = true;
                    } else {
                        c.appid = req.optString("appid", null);
                        c.pkg = req.optString("pkg", null);
                        c.loggedOut = false;
                    }
                }
                c.send(cmd, seq, ok().put("appid", req.opt("appid")).put("pkg", req.opt("pkg")).put("action", action));
                break;
            }
            case TAGS: {
                String op = req.optString("cmd");
                JSONArray tags = req.optJSONArray("tags");
                JSONArray ok = new JSONArray(), failed = new JSONArray();
                synchronized (c) {
                    for (int i = 0; tags != null && i < tags.length(); i++) {
                        String tag = tags.optString(i);
                        boolean done;
                        if ("set".equals(op)) {
                            c.tags.add(tag); // setting a tag it already has still succeeds
                            done = true;
                        } else {
                            done = "del".equals(op) && c.tags.remove(tag);
                        }
                        (done ? ok : failed).put(tag);
                    }
                }
                c.send(cmd, seq, ok().put("appid", req.opt("appid")).put("cmd", op).put("pkg", req.opt("pkg"))
                        .put("succeed_tags", ok).put("failed_tags", failed));
                break;
            }
            case ALIAS: {
                String alias = req.optString("alias", "");
                synchronized (c) { c.alias = alias.isEmpty() ? null : alias; }
                c.send(cmd, seq, ok().put("appid", req.opt("appid")).put("pkg", req.opt("pkg")).put("alias", alias));
                break;
            }
            case PUSH:
            case IM_DELIVER:
                break; // ack of a delivered push or IM message: recorded only
            case IM:
                handleIm(c, seq, req);
                break;
            default:
                System.err.println("PushServer: unknown cmd " + cmd + " " + req);
        }
    }

    private void handleIm(Conn sender, int seq, JSONObject req) throws IOException, JSONException {
        JSONArray targets = req.optJSONArray("receiver_target");
        JSONObject im = new JSONObject();
        for (String k : new String[]{"msg_type", "msg_content", "msg_extra", "sender",
                "receiver_type", "receiver_target", "reserve"}) {
            im.put(k, req.opt(k));
        }
        String context = req.optString("context");
        int delivered = 0;
        for (Conn c : conns) {
            boolean hit = false;
            for (int i = 0; targets != null && i < targets.length() && !hit; i++) {
                hit = c.matches(targets.optString(i));
            }
            if (!hit) continue;
            JSONObject body;
            synchronized (c) {
                body = new JSONObject().put("appid", c.appid).put("pkg", c.pkg).put("context", context)
                        .put("msg", new JSONObject().put("msgid", newMsgId())
                                .put("content", new JSONObject().put("im", im)));
            }
            try {
                c.send(IM_DELIVER, 0, body);
                delivered++;
            } catch (IOException ignored) { }
        }
        JSONObject answer = delivered > 0 ? ok()
                : new JSONObject().put("ret_code", 10004).put("ret_msg", "receiver offline");
        sender.send(IM, seq, answer.put("appid", req.opt("appid")).put("context", context).put("msgid", context));
    }
}
