// Stand-in backend: service orders, stock (maintenance) orders and the store figures computed from them
// (/mobile/biz/sorder/..., /order/info, /data/operation, /data/complex_daily_report, /user/my_order...).
package com.dalveria.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class OrdersApi {
    private static final String P = "/mobile/biz/";
    private static final String[] STEPS = {"Create", "Task", "Merchandise", "Construction", "Completion", "Clearing", "Cash", "Factory"};

    static void register(ApiServer s) {
        s.route(P + "sorder/list", req -> {
            int store = req.requireEmployee().optInt("Store_ID"), status = req.getInt("status", -1), user = req.getInt("user_id", -1);
            String start = day(req, "start"), end = day(req, "end"), kw = req.has("keyword") ? req.get("keyword") : req.get("keywords");
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject o : rows(req.store(), "sorders")) {
                if (o.optInt("Store_ID") == store && (user < 0 || o.optInt("User_ID") == user) && (status < 0 || o.optInt("Status") == status)
                        && ApiServer.in(o.optString("Create_Date"), start, end) && match(o, kw) && o.optString("Phone").contains(req.get("phone").trim())
                        && o.optString("PlateNo").contains(req.get("license").trim())) out.add(o);
            }
            return ApiServer.ok(ApiServer.page(req, out).put("sMaxCode", out.size()));
        });
        s.route(P + "sorder/info", req -> {
            req.requireEmployee();
            for (JSONObject o : rows(req.store(), "sorders")) {
                if (!o.optString("Order_No").equals(req.get("order_no").trim())) continue;
                JSONObject steps = new JSONObject();
                int st = o.optInt("Status"), done = st >= 6 ? 8 : st == 1 ? 1 : st == 2 ? 3 : st + 2;
                for (int i = 0; i < STEPS.length; i++) {
                    steps.put(STEPS[i], new JSONObject().put("Complete", String.valueOf(i < done)).put("Current", String.valueOf(i == done)));
                }
                return ApiServer.ok(new JSONObject(o.toString()).put("Status", steps));
            }
            return ApiServer.error("订单不存在");
        });
        s.route(P + "order/info", req -> {
            req.requireEmployee();
            for (JSONObject o : rows(req.store(), "orders")) if (o.optString("Order_ID").equals(req.get("order_id").trim())) return ApiServer.ok(o);
            return ApiServer.error("订单不存在");
        });
        s.route(P + "data/operation", req -> {
            Store st = req.store();
            int store = req.requireEmployee().optInt("Store_ID");
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject o : rows(st, "sorders")) if (o.optInt("Store_ID") == store) mine.add(o);
            LocalDate t = LocalDate.now();
            JSONObject out = new JSONObject().put("Today", period(st, mine, store, t, 0)).put("Yesterday", period(st, mine, store, t.minusDays(1), 0))
                    .put("Week", period(st, mine, store, t, 6)).put("Fifteen", period(st, mine, store, t, 14)).put("Month", period(st, mine, store, t, 29));
            JSONArray report = new JSONArray();
            for (int i = 6; i >= 0; i--) {
                JSONObject p = period(st, mine, store, t.minusDays(i), 0);
                report.put(new JSONObject().put("ReportDay", String.valueOf(t.minusDays(i).getDayOfMonth()))
                        .put("Total_Amt", String.format(Locale.ROOT, "%.2f", p.optDouble("Total_Amt"))).put("Customer_Count_Today", p.optString("Customer_Count_Today")));
            }
            String[] keys = {"Maintenance", "Insurance", "YearInspection"};
            JSONObject expire = new JSONObject();
            for (String k : keys) expire.put(k, 0);
            for (JSONObject c : rows(st, "member_cars")) {
                if (ApiServer.find(st, "members", "User_ID", c.opt("User_ID")).optInt("Store_ID") != store) continue;
                for (String k : keys) {
                    String d = Store.date(c.optString(k + "_Date"));
                    if (!d.isEmpty() && d.compareTo(t.plusDays(30).toString()) <= 0) expire.put(k, expire.optInt(k) + 1);
                }
            }
            return ApiServer.ok(out.put("Report", report).put("Expire", expire));
        });
        s.route(P + "data/complex_daily_report", req -> {
            int store = req.requireEmployee().optInt("Store_ID");
            String start = day(req, "start"), end = day(req, "end");
            Map<String, JSONObject> days = new LinkedHashMap<>();
            for (JSONObject o : rows(req.store(), "sorders")) {
                if (o.optInt("Store_ID") != store || !ApiServer.in(o.optString("Create_Date"), start, end) || !match(o, req.get("keyword"))) continue;
                JSONObject r = days.get(o.optString("Create_Date").substring(0, 10));
                if (r == null) days.put(o.optString("Create_Date").substring(0, 10), r = new JSONObject().put("ReportDay", o.optString("Create_Date").substring(0, 10)));
                r.put("Total_Amt", round(r.optDouble("Total_Amt", 0) + o.optDouble("Order_Amt"))).put("Service_Count", r.optInt("Service_Count") + 1);
            }
            return ApiServer.ok(ApiServer.page(req, new ArrayList<>(days.values())).put("sMaxCode", days.size()));
        });
        s.route(P + "user/my_order", req -> {
            List<JSONObject> mine = mine(req.store(), req.requireEmployee().optInt("Employee_ID"), "");
            LocalDate t = LocalDate.now();
            JSONObject income = new JSONObject();
            String[][] periods = {{"Today", t.toString(), t.toString()}, {"Yesterday", t.minusDays(1).toString(), t.minusDays(1).toString()},
                    {"Month", t.minusDays(29).toString(), t.toString()}};
            for (String[] p : periods) {
                double amt = 0;
                int n = 0;
                for (JSONObject o : mine) if (ApiServer.in(o.optString("Create_Date"), p[1], p[2])) { amt += o.optDouble("Income_Amt"); n++; }
                income.put(p[0], new JSONObject().put("Income_Amt", round(amt)).put("Order_Count", n));
            }
            return ApiServer.ok(new JSONObject().put("Order_List", new JSONArray(mine.subList(0, Math.min(10, mine.size())))).put("Income", income));
        });
        s.route(P + "user/my_order_list", req -> {
            List<JSONObject> mine = mine(req.store(), req.requireEmployee().optInt("Employee_ID"), req.get("keyword"));
            String start = day(req, "start"), end = day(req, "end");
            Map<String, JSONObject> days = new LinkedHashMap<>();
            for (JSONObject o : mine) {
                if (!ApiServer.in(o.optString("Create_Date"), start, end)) continue;
                String d = o.optString("Create_Date").substring(0, 10);
                JSONObject r = days.get(d);
                if (r == null) days.put(d, r = new JSONObject().put("ReportDay", d).put("ReportDay_Text", d));
                String k = o.optInt("Order_Type") == 1 ? "Order_Service_Count" : "Order_Maintenance_Count";
                r.put("Total_Amt", round(r.optDouble("Total_Amt", 0) + o.optDouble("Income_Amt")))
                        .put("Order_Count", r.optInt("Order_Count") + 1).put(k, r.optInt(k) + 1);
            }
            return ApiServer.ok(ApiServer.page(req, new ArrayList<>(days.values())).put("sMaxCode", days.size()));
        });
    }

    /** The rows of "sorders" or "orders", newest first, with dates resolved and the member's, car's and store's fields and the amounts filled in. */
    private static List<JSONObject> rows(Store st, String table) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : st.rows(table)) {
            JSONObject m = ApiServer.find(st, "members", "User_ID", o.opt("User_ID")), c = ApiServer.find(st, "member_cars", "Car_ID", o.opt("Car_ID"));
            JSONObject b = ApiServer.find(st, "member_brands", "Brand_ID", c.opt("Brand_ID"));
            o.put("Create_Date", Store.date(o.optString("Create_Date"))).put("Store_Name", ApiServer.find(st, "stores", "Store_ID", o.opt("Store_ID")).optString("Store_Name"))
                    .put("Brand_Name", b.optString("Brand_Name")).put("Brand_Photo", b.optString("Brand_Logo")).put("Car_Name", b.optString("Brand_Name") + " " + c.optString("Line_Name"))
                    .put("PlateNo", c.optString("License")).put("License", c.optString("License"));
            for (String k : new String[]{"Line_Name", "ProductionYear", "Displacement", "Structure", "Gearbox"}) o.put(k, c.optString(k));
            double amt = o.optDouble("Service_Cost", 0), pkg = 0;
            for (JSONObject x : list(o, "Item_List")) amt += x.optDouble("Service_RealAmt");
            for (JSONObject x : list(o, "Merchandise_List")) {
                x.put("Price_RealAmt", round(x.optDouble("Price") * x.optInt("Count")));
                amt += x.optDouble("Price_RealAmt");
            }
            for (JSONObject x : list(o, "Other_List")) amt += x.optInt("Other_Type") == 1 ? x.optDouble("Other_Amt") : -x.optDouble("Other_Amt");
            for (JSONObject x : list(o, "Package_List")) pkg += x.optDouble("Price_Used");
            if (table.equals("orders")) {
                o.put("Total_Amt", round(amt)).put("User_Phone", m.optString("Phone")).put("Consignee_Name", m.optString("NickName"));
            } else {
                double left = o.optInt("Status") < 5 ? amt - pkg : 0;
                o.put("RealName", m.optString("NickName")).put("Phone", m.optString("Phone")).put("Order_Amt", round(amt)).put("Package_Amt", round(pkg))
                        .put("Balance_Amt", round(amt - pkg)).put("Left_Amt", round(left)).put("Total_Amt", round(amt - pkg - left));
            }
            out.add(o);
        }
        out.sort((x, y) -> y.optString("Create_Date").compareTo(x.optString("Create_Date")));
        return out;
    }

    /** An employee's service orders (Order_Type 1) and stock orders (Order_Type 2) matching the keyword, newest first. */
    private static List<JSONObject> mine(Store st, int employee, String kw) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : rows(st, "sorders")) {
            if (o.optInt("Employee_ID") == employee && match(o, kw)) out.add(new JSONObject().put("Order_Type", 1).put("Order_ID", o.optString("Order_No"))
                    .put("Title", "服务订单 · " + o.optString("Car_Name")).put("Income_Amt", o.optDouble("Order_Amt")).put("Phone", o.optString("Phone"))
                    .put("Create_Date", o.optString("Create_Date")).put("Store_Name", o.optString("Store_Name")).put("Car_ID", o.optInt("Car_ID")).put("License", o.optString("PlateNo")));
        }
        for (JSONObject o : rows(st, "orders")) {
            if (o.optInt("Employee_ID") == employee && (o.optString("Consignee_Name") + o.optString("User_Phone") + o.optString("License")).contains(kw.trim())) {
                out.add(new JSONObject().put("Order_Type", 2).put("Order_ID", o.optString("Order_ID")).put("Title", "保养订单 · " + o.optString("Service_Name"))
                        .put("Income_Amt", o.optDouble("Total_Amt")).put("Phone", o.optString("User_Phone")).put("Create_Date", o.optString("Create_Date"))
                        .put("Store_Name", o.optString("Store_Name")).put("Car_ID", o.optInt("Car_ID")).put("License", o.optString("License")));
            }
        }
        out.sort((x, y) -> y.optString("Create_Date").compareTo(x.optString("Create_Date")));
        return out;
    }

    /** Figures of the store's service orders over the {@code days}+1 days ending on {@code to}, with its members who joined then. */
    private static JSONObject period(Store st, List<JSONObject> orders, int store, LocalDate to, int days) throws JSONException {
        String from = to.minusDays(days).toString(), end = to.toString();
        double amt = 0;
        int n = 0, joined = 0;
        Set<Object> customers = new HashSet<>();
        for (JSONObject o : orders) {
            if (!ApiServer.in(o.optString("Create_Date"), from, end)) continue;
            amt += o.optDouble("Order_Amt");
            n++;
            customers.add(o.optInt("User_ID"));
        }
        for (JSONObject m : st.rows("members")) {
            if (m.optInt("Store_ID") == store && ApiServer.in(Store.date(m.optString("Create_Time")), from, end)) joined++;
        }
        return new JSONObject().put("Total_Amt", round(amt)).put("Service_Count", n).put("Customer_Count_Today", customers.size()).put("Customer_Count_New", joined);
    }

    /** A yyyy-MM-dd bound sent by the app (yyyy-M-d accepted), "" when empty; a date in another form is refused. */
    private static String day(Request req, String name) throws ApiServer.Refused {
        String v = req.get(name).trim();
        if (v.isEmpty()) return "";
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-M-d");
            f.setLenient(false);
            return new SimpleDateFormat("yyyy-MM-dd").format(f.parse(v));
        } catch (ParseException e) {
            throw new ApiServer.Refused("日期格式不正确");
        }
    }

    private static boolean match(JSONObject o, String kw) {
        return (o.optString("Order_No") + "|" + o.optString("RealName") + "|" + o.optString("Phone") + "|" + o.optString("PlateNo") + "|" + o.optString("Car_Name")).contains(kw.trim());
    }

    private static List<JSONObject> list(JSONObject o, String key) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = o.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optJSONObject(i));
        return out;
    }

    private static double round(double v) { return Math.round(v * 100) / 100.0; }
}
