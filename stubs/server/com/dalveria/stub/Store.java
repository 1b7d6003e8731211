// Stand-in backend: the in-memory database, seeded from the data files (/core.json ...) on the classpath.
package com.dalveria.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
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
                String text = new String(Request.read(in), StandardCharsets.UTF_8);
                in.close();
                JSONObject o = new JSONObject(date(text.replace("{BASE}", base)));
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

    /** The objects of a table, in order. */
    public synchronized List<JSONObject> rows(String table) {
        JSONArray a = table(table);
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i) != null) out.add(a.optJSONObject(i));
        return out;
    }

    public synchronized JSONObject find(String table, String idField, Object id) {
        for (JSONObject row : rows(table)) if (row.has(idField) && row.optString(idField).equals(String.valueOf(id))) return row;
        return null;
    }

    public synchronized int nextId(String table, String idField) {
        int max = 0;
        for (JSONObject row : rows(table)) max = Math.max(max, row.optInt(idField));
        return max + 1;
    }

    public synchronized JSONObject get(String key) { return data.optJSONObject(key); }

    public synchronized String saveUpload(byte[] bytes, String ext) {
        String name = UUID.randomUUID().toString().replace("-", "") + (ext.isEmpty() || ext.startsWith(".") ? ext : "." + ext);
        uploads.put(name, bytes);
        return base + "/upload/" + name;
    }

    synchronized byte[] upload(String name) { return uploads.get(name); }

    /** {@code v} with each "{DAY-n}" / "{DAY+n}" replaced by the date (yyyy-MM-dd) n days before / after today. */
    static String date(String v) {
        Matcher m = DAY.matcher(v);
        StringBuffer out = new StringBuffer();
        while (m.find()) m.appendReplacement(out, LocalDate.now().plusDays(Integer.parseInt(m.group(1))).toString());
        return m.appendTail(out).toString();
    }
}
