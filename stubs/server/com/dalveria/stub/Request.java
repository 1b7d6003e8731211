// Stand-in backend: one request's parameters (query and form-urlencoded body) and session.
package com.dalveria.stub;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Request {
    private final ApiServer server;
    private final Map<String, String> params = new HashMap<>();
    private String sid;
    String newSid;

    Request(ApiServer server, HttpExchange ex) throws IOException {
        this.server = server;
        parse(ex.getRequestURI().getRawQuery());
        parse(new String(read(ex.getRequestBody()), StandardCharsets.UTF_8));
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            for (String c : cookie.split(";")) {
                if (c.trim().startsWith("SID=")) sid = c.trim().substring(4);
            }
        }
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private void parse(String s) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i < 0) params.put(URLDecoder.decode(pair, "UTF-8"), "");
            else params.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
    }

    public String get(String name) {
        String v = params.get(name);
        return v == null ? "" : v;
    }

    public int getInt(String name, int def) {
        try {
            return Integer.parseInt(get(name).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public double getDouble(String name, double def) {
        try {
            return Double.parseDouble(get(name).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public boolean has(String name) { return params.containsKey(name); }

    public JSONObject employee() {
        Integer id = sid == null ? null : store().sessions.get(sid);
        return id == null ? null : store().find("employees", "Employee_ID", id);
    }

    public JSONObject requireEmployee() throws ApiServer.Refused {
        JSONObject e = employee();
        if (e == null) throw new ApiServer.Refused("请先登录");
        return e;
    }

    void login(int employeeId) {
        newSid = UUID.randomUUID().toString().replace("-", "");
        store().sessions.put(newSid, employeeId);
    }

    void logout() {
        if (sid != null) store().sessions.remove(sid);
    }

    public Store store() { return server.store(); }
}
