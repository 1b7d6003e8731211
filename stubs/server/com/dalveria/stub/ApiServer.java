// Stand-in for the shop backend (/mobile/biz/... over HTTP): an in-process server answering from the in-memory Store.
package com.dalveria.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class ApiServer {
    public interface Route { JSONObject handle(Request req) throws Exception; }

    /** Thrown by a route to answer error(message). */
    public static class Refused extends Exception {
        public Refused(String message) { super(message); }
    }

    private final Store store;
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private HttpServer http;

    public ApiServer(Store store) {
        this.store = store;
        UserApi.register(this);
        OrdersApi.register(this);
        MembersApi.register(this);
        StoreApi.register(this);
        ServicesApi.register(this);
        ChatApi.register(this);
    }

    public static ApiServer start(int port) {
        ApiServer s = new ApiServer(new Store());
        try {
            s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        s.http.createContext("/", s::serve);
        s.http.setExecutor(Executors.newCachedThreadPool());
        s.http.start();
        s.store.base = "http://127.0.0.1:" + s.port();
        s.store.reset();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    public Store store() { return store; }

    public void route(String path, Route r) { routes.put(path, r); }

    public static JSONObject ok(Object data) {
        try {
            return new JSONObject().put("Status", 1).put("Message", "").put("data", data == null ? JSONObject.NULL : data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static JSONObject error(String message) {
        try {
            return new JSONObject().put("Status", 0).put("Message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * One page of a list: rows iDisplayStart.. (from 0), at most iDisplayLength of them (all when not sent),
     * as {"iTotalRecords": count of rows, "aaData": [...]}; callers put the other fields their list answers
     * (and another iTotalRecords where it counts more than the rows listed).
     */
    public static JSONObject page(Request req, List<JSONObject> rows) throws JSONException {
        int from = Math.min(rows.size(), Math.max(0, req.getInt("iDisplayStart", 0)));
        int to = Math.max(from, Math.min(rows.size(), from + req.getInt("iDisplayLength", rows.size())));
        return new JSONObject().put("iTotalRecords", rows.size()).put("aaData", new JSONArray(rows.subList(from, to)));
    }

    /** The row of table whose field equals id, or an empty object. */
    public static JSONObject find(Store st, String table, String field, Object id) {
        JSONObject o = id == null ? null : st.find(table, field, id);
        return o == null ? new JSONObject() : o;
    }

    /** Whether the day of {@code time} lies in [start, end]; empty bounds are open, an empty time matches only open bounds. */
    public static boolean in(String time, String start, String end) {
        String day = time.length() >= 10 ? time.substring(0, 10) : "";
        return (start.trim().isEmpty() || !day.isEmpty() && day.compareTo(start.trim()) >= 0)
                && (end.trim().isEmpty() || !day.isEmpty() && day.compareTo(end.trim()) <= 0);
    }

    /** Whether employee e holds right code (a master holds all). */
    public static boolean hasRight(JSONObject e, String code) {
        return e.optInt("IsMaster") == 1 || ("," + e.optString("RightCode") + ",").contains("," + code + ",");
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] file = path.startsWith("/upload/") ? store.upload(path.substring(8)) : null;
            if (file != null) {
                String type = path.endsWith(".png") ? "image/png" : path.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
                send(ex, 200, type, file);
                return;
            }
            Route r = routes.get(path);
            if (r == null) {
                send(ex, 404, error("接口不存在"));
                return;
            }
            Request req = new Request(this, ex);
            JSONObject out;
            try {
                synchronized (store) {
                    out = r.handle(req);
                }
            } catch (Refused e) {
                out = error(e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                out = error("服务器错误");
            }
            if (req.newSid != null) ex.getResponseHeaders().add("Set-Cookie", "SID=" + req.newSid + "; Path=/");
            send(ex, 200, out);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, JSONObject json) throws IOException {
        send(ex, code, "application/json; charset=utf-8", json.toString().getBytes("UTF-8"));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.store.base);
        Thread.currentThread().join();
    }
}
