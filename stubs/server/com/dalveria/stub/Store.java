// Stand-in backend: the in-memory database, seeded from the data files (/core.json ...) on the classpath.
package com.dalveria.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Store {
    private static final String[] FILES = {"core", "orders", "members", "store", "services", "chat"};
    private JSONObject data;
    private final Map<String, byte[]> uploads = new HashMap<>();
    final Map<String, Integer> sessions = new HashMap<>();
    private static final Pattern DAY = Pattern.compile("\\{DAY([+-]\\d+)\\}");
    /** Base URL of the server; "{BASE}" in the data files is replaced by it, "{DAY-n}" by the date n days before today. */
    volatile String base = "";

    public Store() { reset(); }

    public synchronized void reset() {
        try {
            data = new JSONObject();
            for (String f : FILES) {
                InputStream in = Store.class.getResourceAsStream("/" + f + ".json");
                if (in == null) continue;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                in.close();
                Matcher m = DAY.matcher(new String(out.toByteArray(), StandardCharsets.UTF_8).replace("{BASE}", base));
                StringBuffer text = new StringBuffer();
                while (m.find()) m.appendReplacement(text, LocalDate.now().plusDays(Integer.parseInt(m.group(1))).toString());
                JSONObject o = new JSONObject(m.appendTail(text).toString());
                for (Iterator<String> k = o.keys(); k.hasNext(); ) {
                    String key = k.next();
                    data.put(key, o.get(key));
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
        uploads.clear();
        sessions.clear();
    }

    public synchronized JSONArray table(String name) {
        JSONArray a = data.optJSONArray(name);
        if (a == null) {
            a = new JSONArray();
            try {
                data.put(name, a);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return a;
    }

    public synchronized JSONObject find(String table, String idField, Object id) {
        JSONArray a = table(table);
        for (int i = 0; i < a.length(); i++) {
            JSONObject row = a.optJSONObject(i);
            if (row != null && row.has(idField) && row.optString(idField).equals(String.valueOf(id))) return row;
        }
        return null;
    }

    public synchronized int nextId(String table, String idField) {
        JSONArray a = table(table);
        int max = 0;
        for (int i = 0; i < a.length(); i++) {
            JSONObject row = a.optJSONObject(i);
            if (row != null) max = Math.max(max, row.optInt(idField));
        }
        return max + 1;
    }

    public synchronized JSONObject get(String key) { return data.optJSONObject(key); }

    public synchronized String saveUpload(byte[] bytes, String ext) {
        String name = UUID.randomUUID().toString().replace("-", "") + (ext.isEmpty() || ext.startsWith(".") ? ext : "." + ext);
        uploads.put(name, bytes);
        return base + "/upload/" + name;
    }

    synchronized byte[] upload(String name) { return uploads.get(name); }
}
