// Stand-in backend: the store and its photos, the employees and the wallet (/mobile/biz/store/..., /employee/..., /user/employee_*, /user/bank_*).
package com.dalveria.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class StoreApi {
    private static final String P = "/mobile/biz/";

    static void register(ApiServer s) {
        s.route(P + "store/info", req -> ApiServer.ok(new JSONObject(store(req).toString())));
        s.route(P + "store/edit", req -> {
            JSONObject st = store(req);
            if (req.get("store_name").trim().isEmpty()) return ApiServer.error("店铺名称不能为空");
            st.put("Store_Name", req.get("store_name").trim()).put("Phone", req.get("phone").trim()).put("Address", req.get("address").trim());
            return ApiServer.ok(null);
        });
        s.route(P + "store/photo", req -> {
            JSONObject st = store(req);
            String url = upload(req);
            JSONObject p = new JSONObject().put("Pic_GUID", UUID.randomUUID().toString().substring(0, 8)).put("Url", url);
            photos(st).put(p);
            if (st.optString("Pic_GUID").isEmpty()) st.put("Pic_GUID", p.get("Pic_GUID")).put("Photo", url);
            return ApiServer.ok(p);
        });
        s.route(P + "store/photo_main", req -> {
            JSONObject st = store(req), p = photos(st).optJSONObject(photo(st, req.get("pic_guid")));
            st.put("Pic_GUID", p.getString("Pic_GUID")).put("Photo", p.getString("Url"));
            return ApiServer.ok(null);
        });
        s.route(P + "store/photo_delete", req -> {
            JSONObject st = store(req);
            int i = photo(st, req.get("pic_guid"));
            if (req.get("pic_guid").equals(st.optString("Pic_GUID"))) return ApiServer.error("主图无法删除");
            photos(st).remove(i);
            return ApiServer.ok(null);
        });
        s.route(P + "store/list", req -> {
            req.requireEmployee();
            JSONArray out = new JSONArray();
            for (JSONObject st : req.store().rows("stores")) out.put(pick(st, "Store_ID", "Store_Name", "Phone", "Address"));
            return ApiServer.ok(out);
        });
        s.route(P + "employee/list", StoreApi::employeeList);
        s.route(P + "employee/info", req -> {
            req.requireEmployee();
            JSONObject e = req.getInt("employee_id", -1) > 0 ? employee(req) : new JSONObject().put("Employee_ID", -1).put("Store_List", new JSONArray());
            JSONObject out = pick(e, "Employee_ID", "RealName", "Phone", "Position", "Introduction", "Photo", "IsMaster", "IsEngineer", "QrCode");
            JSONArray list = new JSONArray();
            for (JSONObject r : req.store().rows("rights")) {
                list.put(pick(r, "RightCode", "Text").put("HasRight", ApiServer.hasRight(e, r.getString("RightCode")) ? 1 : 0));
            }
            return ApiServer.ok(out.put("Store_List", e.getJSONArray("Store_List")).put("RightCodeList", list));
        });
        s.route(P + "employee/edit", StoreApi::employeeEdit);
        s.route(P + "employee/delete", req -> {
            JSONObject me = manager(req), e = employee(req);
            if (e == me) return ApiServer.error("不能删除自己");
            JSONArray a = req.store().table("employees");
            for (int i = 0; i < a.length(); i++) if (a.get(i) == e) a.remove(i);
            return ApiServer.ok(null);
        });
        s.route(P + "employee/photo", req -> {
            JSONObject e = employee(req);
            if (e != req.requireEmployee()) manager(req);
            String url = upload(req);
            e.put("Photo", url);
            return ApiServer.ok(new JSONObject().put("Url", url));
        });
        s.route(P + "user/employee_info", req -> {
            req.requireEmployee();
            JSONObject e = employee(req);
            Map<String, JSONArray> groups = new LinkedHashMap<>();
            JSONArray out = new JSONArray();
            for (JSONObject r : req.store().rows("rights")) {
                groups.computeIfAbsent(r.optString("Group"), g -> new JSONArray()).put(new JSONObject().put("Text", r.getString("Text"))
                        .put("Code", r.getString("RightCode")).put("Checked", ApiServer.hasRight(e, r.getString("RightCode")) ? 1 : 0));
            }
            for (Map.Entry<String, JSONArray> g : groups.entrySet()) out.put(new JSONObject().put("Text", g.getKey()).put("List", g.getValue()));
            return ApiServer.ok(pick(e, "Employee_ID", "RealName", "Phone", "Store_ID").put("RightCode", out));
        });
        s.route(P + "user/employee_edit", req -> {
            manager(req);
            JSONObject e = employee(req);
            JSONObject st = req.store().find("stores", "Store_ID", req.get("store_id").trim());
            if (st == null) return ApiServer.error("门店不存在");
            if (req.get("realname").trim().isEmpty()) return ApiServer.error("请输入员工姓名");
            phone(req, e);
            e.put("RealName", req.get("realname").trim()).put("Phone", req.get("phone").trim()).put("RightCode", req.get("right").trim())
                    .put("Store_ID", st.getInt("Store_ID"));
            if (!ids(e.getJSONArray("Store_List")).contains(st.getInt("Store_ID"))) e.getJSONArray("Store_List").put(st.getInt("Store_ID"));
            return ApiServer.ok(null);
        });
        s.route(P + "user/bank_trade_list", req -> {
            JSONObject e = req.requireEmployee();
            JSONArray a = req.store().table("bank_trades");
            List<JSONObject> rows = new ArrayList<>();
            for (int i = a.length() - 1; i >= 0; i--) if (a.getJSONObject(i).optInt("Employee_ID") == e.getInt("Employee_ID")) rows.add(a.getJSONObject(i));
            return ApiServer.ok(ApiServer.page(req, rows).put("sMaxCode", req.store().nextId("bank_trades", "Trade_ID") - 1));
        });
        s.route(P + "user/bank_withdraw", req -> {
            JSONObject e = req.requireEmployee();
            double amt = req.getDouble("amt", 0), left = e.optDouble("Bank_Amt", 0);
            if (!(amt > 0)) return ApiServer.error("请输入正确的金额");
            if (amt > left) return ApiServer.error("余额不足");
            left = Math.round((left - amt) * 100) / 100.0;
            e.put("Bank_Amt", left);
            req.store().table("bank_trades").put(new JSONObject().put("Trade_ID", req.store().nextId("bank_trades", "Trade_ID"))
                    .put("Employee_ID", e.getInt("Employee_ID")).put("ReportDay", new SimpleDateFormat("yyyy-MM-dd").format(new Date()))
                    .put("Trade_Type_Text", "提现").put("Trade_Flag", -1).put("Trade_Amt", amt).put("Bank_Amt", left).put("Desc", req.get("desc")));
            return ApiServer.ok(null);
        });
    }

    private static JSONObject employeeList(Request req) throws Exception {
        req.requireEmployee();
        String kw = req.get("keyword").trim();
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject e : req.store().rows("employees")) {
            if (kw.isEmpty() || e.optString("RealName").contains(kw) || e.optString("Phone").contains(kw))
                rows.add(pick(e, "Employee_ID", "RealName", "Phone", "Position", "Photo", "IsMaster", "IsEngineer"));
        }
        return ApiServer.ok(ApiServer.page(req, rows).put("sMaxCode", req.store().nextId("employees", "Employee_ID") - 1));
    }

    private static JSONObject employeeEdit(Request req) throws Exception {
        JSONObject me = req.requireEmployee(), e = req.has("employee_id") ? employee(req) : null;
        if (e != me) manager(req);
        if (e == null || req.has("phone")) phone(req, e);
        if (e == null && req.get("realname").trim().isEmpty()) return ApiServer.error("请输入员工姓名");
        if (e == null) {
            int id = req.store().nextId("employees", "Employee_ID");
            e = new JSONObject().put("Employee_ID", id).put("Password", "123456").put("Photo", "").put("IsMaster", 0).put("RightCode", "")
                    .put("Store_ID", me.getInt("Store_ID")).put("Store_List", new JSONArray()).put("Bank_Amt", 0.0).put("Left_Amt", 0.0)
                    .put("Left_Count", 0).put("QrCode", "#EMPLOYEEINFO#" + id + "#")
                    .put("Create_Time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            req.store().table("employees").put(e);
        }
        String[][] fields = {{"realname", "RealName"}, {"phone", "Phone"}, {"position", "Position"}, {"introduction", "Introduction"}};
        for (String[] f : fields) if (req.has(f[0])) e.put(f[1], req.get(f[0]).trim());
        e.put("IsEngineer", req.getInt("isengineer", e.optInt("IsEngineer")) == 1 ? 1 : 0);
        if (e == me) return ApiServer.ok(null); // one's own stores and rights are set by a manager
        if (req.has("store_list")) {
            JSONArray list = new JSONArray();
            for (String id : req.get("store_list").split(",")) if (req.store().find("stores", "Store_ID", id.trim()) != null) list.put(Integer.parseInt(id.trim()));
            e.put("Store_List", list);
            if (list.length() > 0 && !ids(list).contains(e.getInt("Store_ID"))) e.put("Store_ID", list.getInt(0));
        }
        if (req.has("rightcode")) {
            boolean master = req.get("rightcode").equals("Master");
            List<String> all = new ArrayList<>();
            if (master) for (JSONObject r : req.store().rows("rights")) all.add(r.getString("RightCode"));
            e.put("IsMaster", master ? 1 : 0).put("RightCode", master ? String.join(",", all) : req.get("rightcode"));
        }
        return ApiServer.ok(null);
    }

    /** The store named by store_id, if the session employee works there. */
    private static JSONObject store(Request req) throws Exception {
        JSONArray a = UserApi.stores(req.store(), req.requireEmployee());
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).optString("Store_ID").equals(req.get("store_id").trim())) return a.getJSONObject(i);
        throw new ApiServer.Refused("店铺不存在");
    }

    private static JSONArray photos(JSONObject st) throws JSONException {
        if (!st.has("Photo_List")) st.put("Photo_List", new JSONArray());
        return st.getJSONArray("Photo_List");
    }

    private static int photo(JSONObject st, String guid) throws Exception {
        for (int i = 0; i < photos(st).length(); i++) if (photos(st).getJSONObject(i).optString("Pic_GUID").equals(guid)) return i;
        throw new ApiServer.Refused("图片不存在");
    }

    /** Stores the base64 "photo" parameter and returns its URL. */
    private static String upload(Request req) throws Exception {
        byte[] b;
        try {
            b = Base64.getDecoder().decode(req.get("photo"));
        } catch (IllegalArgumentException ex) {
            b = new byte[0];
        }
        if (b.length == 0) throw new ApiServer.Refused("请选择图片");
        return req.store().saveUpload(b, b.length > 3 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G' ? "png" : "jpg");
    }

    private static JSONObject employee(Request req) throws Exception {
        JSONObject e = req.store().find("employees", "Employee_ID", req.getInt("employee_id", -1));
        if (e == null) throw new ApiServer.Refused("员工不存在");
        return e;
    }

    /** The session employee, if they may manage employees. */
    private static JSONObject manager(Request req) throws Exception {
        JSONObject me = req.requireEmployee();
        if (!ApiServer.hasRight(me, "Employee")) throw new ApiServer.Refused("没有员工管理权限");
        return me;
    }

    private static void phone(Request req, JSONObject self) throws Exception {
        String phone = req.get("phone").trim();
        if (!phone.matches("1[3-9]\\d{9}")) throw new ApiServer.Refused("手机号格式不正确");
        JSONObject other = req.store().find("employees", "Phone", phone);
        if (other != null && other != self) throw new ApiServer.Refused("该手机号已被使用");
    }

    private static List<Integer> ids(JSONArray a) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.optInt(i));
        return out;
    }

    private static JSONObject pick(JSONObject from, String... keys) throws JSONException {
        JSONObject out = new JSONObject();
        for (String k : keys) out.put(k, from.opt(k) == null ? "" : from.opt(k));
        return out;
    }
}
