/*
 * Backend replacement (a stand-in, not the real server): an in-memory HTTP server on the JDK's
 * com.sun.net.httpserver that answers what the app calls (/api/call, /api/chat, /api/inbox,
 * /api/fcm), and takes the POSTs with which the other side's app places calls, sends messages and
 * puts inbox items in. Each request is printed on one line. README says how to start it.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Backend {

    private final HttpServer server;
    /** Calls by id, oldest first. */
    private final Map<String, JSONObject> calls = new LinkedHashMap<>();
    private final List<JSONObject> chats = new ArrayList<>();
    private final List<JSONObject> inbox = new ArrayList<>();
    /** Push registrations by user id and role. */
    private final Map<String, JSONObject> registrations = new HashMap<>();

    /** Serves on 127.0.0.1 at this port; 0 takes a free one. */
    public Backend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        Backend backend = new Backend(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend on http://127.0.0.1:" + backend.port());
        Thread.currentThread().join();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized JSONObject call(String id) {
        return calls.get(id);
    }

    public synchronized JSONObject registration(String userId, String role) {
        return registrations.get(userId + "/" + role);
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + (body.isEmpty() ? "" : " " + body));
        int code = 200;
        String out;
        try {
            synchronized (this) {
                out = "GET".equals(ex.getRequestMethod())
                        ? get(ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()))
                        : post(ex.getRequestURI().getPath(), new JSONObject(body));
            }
            if (out == null) {
                code = 404;
                out = "{\"error\":\"not found\"}";
            }
        } catch (Exception e) {
            code = 400;
            out = "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private String get(String path, Map<String, String> q) {
        String side = q.containsKey("clientId") ? "clientId" : "escortId";
        switch (path) {
            case "/api/call": return matching(calls.values(), side, q.get(side));
            case "/api/chat": return matching(chats, side, q.get(side));
            case "/api/inbox": return matching(inbox, "userId", q.get("userId"));
            default: return null;
        }
    }

    /** What a POST of this body to this path does; tests put calls, messages and items in with it. */
    public synchronized String post(String path, JSONObject body) throws Exception {
        switch (path) {
            case "/api/call":
                String id = body.getString("id");
                if ("decline".equals(body.optString("action"))) {
                    JSONObject call = calls.get(id);
                    if (call == null) return null;
                    call.put("status", "declined");
                } else {
                    // A new call is stored whole; a known one takes the fields given.
                    JSONObject call = calls.computeIfAbsent(id, k -> new JSONObject());
                    for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        call.put(key, body.get(key));
                    }
                }
                break;
            case "/api/chat":
                if (!body.has("ms")) body.put("ms", System.currentTimeMillis());
                chats.add(body);
                break;
            case "/api/inbox":
                inbox.add(body);
                break;
            case "/api/fcm":
                registrations.put(body.getString("userId") + "/" + body.getString("role"), body);
                break;
            default:
                return null;
        }
        return "{\"ok\":true}";
    }

    private static String matching(Collection<JSONObject> items, String key, String value) {
        JSONArray out = new JSONArray();
        for (JSONObject item : items) {
            if (item.optString(key).equals(value)) out.put(item);
        }
        return out.toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }
}
