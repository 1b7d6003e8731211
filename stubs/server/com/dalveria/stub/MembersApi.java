// Stand-in backend: members with their cars and brands, member-card types and sold cards (/mobile/biz/member/..., /membercard/...).
package com.dalveria.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class MembersApi {
    static void register(ApiServer s) {
        on(s, "member/list", MembersApi::memberList);
        on(s, "member/brand_list", MembersApi::brandList);
        on(s, "member/info", req -> {
            JSONObject m = req.store().find("members", "User_ID", req.get("user_id").trim());
            if (m == null) return ApiServer.error("会员不存在");
            JSONObject out = member(req.store(), m);
            JSONArray cars = new JSONArray();
            for (JSONObject c : cars(req.store(), m.optInt("User_ID"))) cars.put(car(req.store(), c));
            return ApiServer.ok(out.put("Car_List", cars));
        });
        on(s, "membercard/list", MembersApi::cardList);
        on(s, "membercard/info", req -> {
            JSONObject c = req.store().find("membercards", "Merchant_Card_ID", req.getInt("merchant_card_id", -1));
            return c == null ? ApiServer.error("会员卡不存在") : ApiServer.ok(cardInfo(req.store(), c));
        });
        on(s, "membercard/edit", MembersApi::cardEdit);
        on(s, "membercard/delete", req -> {
            JSONArray a = req.store().table("membercards");
            int id = req.getInt("merchant_card_id", -1);
            for (int i = 0; i < a.length(); i++) {
                if (a.getJSONObject(i).optInt("Merchant_Card_ID") != id) continue;
                if (!sold(req.store(), id).isEmpty()) return ApiServer.error("该会员卡已有售出，不能删除");
                a.remove(i);
                return ApiServer.ok(null);
            }
            return ApiServer.error("会员卡不存在");
        });
        on(s, "membercard/sold_list", MembersApi::soldList);
        on(s, "membercard/sold_info", req -> {
            JSONObject s1 = req.store().find("membercard_sold", "User_Card_ID", req.getInt("user_card_id", -1));
            if (s1 == null) return ApiServer.error("会员卡不存在");
            JSONObject out = soldRow(req.store(), s1), m = member(req.store(), ApiServer.find(req.store(), "members", "User_ID", s1.optInt("User_ID")));
            JSONArray orders = new JSONArray();
            for (JSONObject u : uses(req.store(), s1.optInt("User_Card_ID"))) {
                JSONObject c = car(req.store(), ApiServer.find(req.store(), "member_cars", "Car_ID", u.optInt("Car_ID")));
                orders.put(new JSONObject().put("Create_Date", u.optString("Create_Time"))
                        .put("Brand_Name", c.optString("Brand_Name")).put("Brand_Logo", c.optString("Brand_Photo"))
                        .put("License", c.optString("License")).put("Phone", m.optString("Phone")));
            }
            return ApiServer.ok(out.put("Brand_Logo", m.optString("Brand_Logo")).put("License", m.optString("License")).put("Order_List", orders));
        });
    }

    /** Routes of this area: logged-in employees only. */
    private static void on(ApiServer s, String path, ApiServer.Route r) {
        s.route("/mobile/biz/" + path, req -> {
            req.requireEmployee();
            return r.handle(req);
        });
    }

    private static JSONObject memberList(Request req) throws Exception {
        Store st = req.store();
        int store = req.employee().optInt("Store_ID"), brand = req.getInt("brand_id", -1), all = 0, max = 0;
        String kw = req.get("keyword").trim().toUpperCase(Locale.ROOT), phone = req.get("phone").trim();
        String lic = req.get("license").trim().toUpperCase(Locale.ROOT);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : st.rows("members")) {
            if (m.optInt("Store_ID") != store) continue;
            all++;
            max = Math.max(max, m.optInt("User_ID"));
            String text = m.optString("NickName") + " " + m.optString("Phone"), plates = "";
            boolean hasBrand = brand <= 0;
            for (JSONObject c : cars(st, m.optInt("User_ID"))) {
                JSONObject b = ApiServer.find(st, "member_brands", "Brand_ID", c.optInt("Brand_ID"));
                text += " " + b.optString("Brand_Name") + c.optString("Line_Name") + " " + c.optString("License");
                plates += " " + c.optString("License");
                hasBrand |= c.optInt("Brand_ID") == brand;
            }
            if (!text.toUpperCase(Locale.ROOT).contains(kw) || !m.optString("Phone").contains(phone) || !hasBrand
                    || !plates.toUpperCase(Locale.ROOT).contains(lic)
                    || !ApiServer.in(m.optString("Create_Time"), req.get("create_start"), req.get("create_end"))
                    || !ApiServer.in(m.optString("Order_Last_Time"), req.get("order_last_date_start"), req.get("order_last_date_end"))) continue;
            out.add(member(st, m));
        }
        out.sort(Comparator.comparing((JSONObject o) -> o.optString("Create_Date")).reversed());
        return page(req, out, all, max);
    }

    private static JSONObject brandList(Request req) throws Exception {
        Store st = req.store();
        int store = req.employee().optInt("Store_ID");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject b : st.rows("member_brands")) {
            int n = 0;
            for (JSONObject m : st.rows("members")) {
                boolean has = false;
                for (JSONObject c : cars(st, m.optInt("User_ID"))) has |= c.optInt("Brand_ID") == b.optInt("Brand_ID");
                if (has && m.optInt("Store_ID") == store) n++;
            }
            if (n > 0) out.add(new JSONObject(b.toString()).put("Count", n));
        }
        out.sort(Comparator.comparing((JSONObject o) -> o.optInt("Count")).reversed());
        int limit = req.getInt("brand_count", out.size());
        return ApiServer.ok(new JSONArray(out.subList(0, Math.max(0, Math.min(limit, out.size())))));
    }

    private static JSONObject cardList(Request req) throws Exception {
        Store st = req.store();
        List<JSONObject> out = new ArrayList<>();
        int max = 0;
        for (JSONObject c : st.rows("membercards")) {
            max = Math.max(max, c.optInt("Merchant_Card_ID"));
            if (!c.optString("Title").contains(req.get("keyword").trim()) || !ApiServer.in(c.optString("Create_Time"), req.get("start"), req.get("end"))
                    || !req.get("status").isEmpty() && req.getInt("status", -1) != c.optInt("Status")) continue;
            int sold = 0, unused = 0, used = 0;
            for (JSONObject s : sold(st, c.optInt("Merchant_Card_ID"))) {
                JSONObject r = soldRow(st, s);
                sold++;
                used += r.optInt("Count_Used");
                if (r.optInt("Status") == 0) unused += r.optInt("Count") - r.optInt("Count_Used");
            }
            out.add(card(c).put("Count_Sold", sold).put("Count_Unused", unused).put("Count_Enabled", used)
                    .put("Count_Store", c.optJSONArray("Store_List").length()));
        }
        out.sort(Comparator.comparing((JSONObject o) -> o.optString("Create_Date")).reversed());
        return page(req, out, st.rows("membercards").size(), max);
    }

    private static JSONObject cardEdit(Request req) throws Exception {
        Store st = req.store();
        int id = req.getInt("merchant_card_id", -1);
        JSONObject c = id > 0 ? st.find("membercards", "Merchant_Card_ID", id) : null;
        if (id > 0 && c == null) return ApiServer.error("会员卡不存在");
        if (req.get("title").trim().isEmpty()) return ApiServer.error("请填写会员卡名称");
        if (req.getDouble("amount", 0) <= 0) return ApiServer.error("请填写会员卡价格");
        if (req.getInt("count", 0) <= 0) return ApiServer.error("请填写使用次数");
        if (req.getInt("month", 0) <= 0) return ApiServer.error("请填写有效期（月）");
        JSONArray stores = new JSONArray();
        for (String sid : req.get("store_list").split(",")) {
            if (sid.trim().isEmpty()) continue;
            if (st.find("stores", "Store_ID", sid.trim()) == null) return ApiServer.error("门店不存在");
            stores.put(Integer.parseInt(sid.trim()));
        }
        if (stores.length() == 0) return ApiServer.error("请选择适用门店");
        if (c == null) {
            c = new JSONObject().put("Merchant_Card_ID", st.nextId("membercards", "Merchant_Card_ID")).put("Create_Time", now());
            st.table("membercards").put(c);
        }
        c.put("Title", req.get("title").trim()).put("Content", req.get("content").trim()).put("Amount", req.getDouble("amount", 0))
                .put("Count", req.getInt("count", 0)).put("Expire_Month", req.getInt("month", 0)).put("Store_List", stores)
                .put("Status", req.getInt("status", 0) == 0 ? 0 : 1);
        return ApiServer.ok(new JSONObject().put("Merchant_Card_ID", c.getInt("Merchant_Card_ID")));
    }

    private static JSONObject soldList(Request req) throws Exception {
        Store st = req.store();
        int id = req.getInt("merchant_card_id", -1), status = req.getInt("status", 0), max = 0;
        if (st.find("membercards", "Merchant_Card_ID", id) == null) return ApiServer.error("会员卡不存在");
        List<JSONObject> out = new ArrayList<>(), all = sold(st, id);
        for (JSONObject s : all) {
            JSONObject r = soldRow(st, s);
            max = Math.max(max, r.optInt("User_Card_ID"));
            if (status == 1 && r.optInt("Count_Used") == 0 || status == 2 && r.optInt("Count_Used") > 0) continue;
            JSONObject m = ApiServer.find(st, "members", "User_ID", s.optInt("User_ID"));
            out.add(r.put("NickName", m.optString("NickName")).put("Phone", m.optString("Phone")));
        }
        String key = req.getInt("sort", 1) == 2 ? "Sold_Date" : "Use_Last_Date";
        out.sort(Comparator.comparing((JSONObject o) -> o.optString(key)).reversed());
        return page(req, out, all.size(), max);
    }

    private static JSONObject cardInfo(Store st, JSONObject c) throws JSONException {
        JSONArray stores = new JSONArray(), ids = c.optJSONArray("Store_List");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject s = st.find("stores", "Store_ID", ids.optInt(i));
            if (s != null) stores.put(new JSONObject().put("Store_ID", s.optInt("Store_ID")).put("Store_Name", s.optString("Store_Name")));
        }
        List<JSONObject> sold = new ArrayList<>();
        int unusedCards = 0, unusedCount = 0;
        for (JSONObject s : sold(st, c.optInt("Merchant_Card_ID"))) {
            JSONObject r = soldRow(st, s).put("Amount", s.optDouble("Amount"));
            sold.add(r);
            if (r.optInt("Status") == 0) {
                unusedCards++;
                unusedCount += r.optInt("Count") - r.optInt("Count_Used");
            }
        }
        LocalDate today = LocalDate.now();
        JSONObject total = period(st, sold, "");
        total.put("Unused", new JSONObject().put("Total_Card", unusedCards).put("Total_Count", unusedCount));
        JSONObject stats = new JSONObject().put("Total", total).put("Day", period(st, sold, today.toString()))
                .put("Week", period(st, sold, today.minusDays(6).toString())).put("Month", period(st, sold, today.minusDays(29).toString()));
        return card(c).put("Content", c.optString("Content")).put("Store_List", stores).put("Statistics", stats);
    }

    /** Cards sold since day {@code from} (yyyy-MM-dd) and cards used since then, with their amounts and uses. */
    private static JSONObject period(Store st, List<JSONObject> sold, String from) throws JSONException {
        int soldCards = 0, usedCards = 0, uses = 0;
        double amount = 0;
        for (JSONObject s : sold) {
            if (s.optString("Sold_Date").compareTo(from) >= 0) {
                soldCards++;
                amount += s.optDouble("Amount");
            }
            int n = 0;
            for (JSONObject u : uses(st, s.optInt("User_Card_ID"))) if (u.optString("Create_Time").compareTo(from) >= 0) n++;
            usedCards += n > 0 ? 1 : 0;
            uses += n;
        }
        return new JSONObject().put("Sold", new JSONObject().put("Total_Card", soldCards).put("Total_Amount", money(amount)))
                .put("Used", new JSONObject().put("Total_Card", usedCards).put("Total_Count", uses));
    }

    private static JSONObject card(JSONObject c) throws JSONException {
        return new JSONObject().put("Merchant_Card_ID", c.optInt("Merchant_Card_ID")).put("Title", c.optString("Title"))
                .put("Amount", money(c.optDouble("Amount"))).put("Count", c.optInt("Count")).put("Expire_Month", c.optInt("Expire_Month"))
                .put("Status", c.optInt("Status")).put("Create_Date", c.optString("Create_Time"));
    }

    /** A sold card with its uses counted: Status 0 in use, 1 used up, 2 expired. */
    private static JSONObject soldRow(Store st, JSONObject s) throws JSONException {
        List<JSONObject> uses = uses(st, s.optInt("User_Card_ID"));
        int count = s.optInt("Count");
        String expire = s.optString("Expire_Date");
        int status = uses.size() >= count ? 1 : expire.compareTo(LocalDate.now().toString()) < 0 ? 2 : 0;
        return new JSONObject().put("User_Card_ID", s.optInt("User_Card_ID")).put("Merchant_Card_ID", s.optInt("Merchant_Card_ID"))
                .put("User_ID", s.optInt("User_ID")).put("Title", ApiServer.find(st, "membercards", "Merchant_Card_ID", s.optInt("Merchant_Card_ID")).optString("Title"))
                .put("Count", count).put("Count_Used", uses.size()).put("Status", status).put("Sold_Date", s.optString("Sold_Time"))
                .put("Expire_Date", expire).put("Use_Last_Date", uses.isEmpty() ? "" : uses.get(0).optString("Create_Time"));
    }

    /** A member row as lists show it, with their default (else first) car. */
    private static JSONObject member(Store st, JSONObject m) throws JSONException {
        JSONObject def = new JSONObject();
        for (JSONObject c : cars(st, m.optInt("User_ID"))) if (def.length() == 0 || c.optInt("IsDefault") == 1) def = car(st, c);
        return new JSONObject().put("User_ID", m.optInt("User_ID")).put("Store_ID", m.optInt("Store_ID")).put("NickName", m.optString("NickName"))
                .put("Phone", m.optString("Phone")).put("Create_Date", m.optString("Create_Time")).put("Card_Count", m.optInt("Card_Count"))
                .put("Login_Last_Date", m.optString("Login_Last_Time")).put("Order_Last_Date", m.optString("Order_Last_Time"))
                .put("Brand_ID", def.optInt("Brand_ID")).put("Brand_Name", def.optString("Brand_Name")).put("Brand_Logo", def.optString("Brand_Photo"))
                .put("Line_Name", def.optString("Line_Name")).put("License", def.optString("License"));
    }

    private static JSONObject car(Store st, JSONObject c) throws JSONException {
        JSONObject b = ApiServer.find(st, "member_brands", "Brand_ID", c.optInt("Brand_ID"));
        return new JSONObject(c.toString()).put("Brand_Name", b.optString("Brand_Name")).put("Brand_Photo", b.optString("Brand_Logo"));
    }

    private static List<JSONObject> cars(Store st, int userId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject c : st.rows("member_cars")) if (c.optInt("User_ID") == userId) out.add(c);
        return out;
    }

    private static List<JSONObject> sold(Store st, int cardId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject s : st.rows("membercard_sold")) if (s.optInt("Merchant_Card_ID") == cardId) out.add(s);
        return out;
    }

    /** Uses of one sold card, newest first. */
    private static List<JSONObject> uses(Store st, int userCardId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject u : st.rows("membercard_uses")) if (u.optInt("User_Card_ID") == userCardId) out.add(u);
        out.sort(Comparator.comparing((JSONObject o) -> o.optString("Create_Time")).reversed());
        return out;
    }

    /** A page of the listed rows, counting all rows of the list's kind (all) apart from those listed. */
    private static JSONObject page(Request req, List<JSONObject> rows, int all, int max) throws JSONException {
        return ApiServer.ok(ApiServer.page(req, rows).put("iTotalRecords", all).put("iTotalDisplayRecords", rows.size()).put("sMaxCode", max));
    }

    private static String money(double v) { return String.format(Locale.ROOT, "%.2f", v); }

    private static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()); }
}
