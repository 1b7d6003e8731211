// Stand-in backend: login, session and the logged-in employee's info and stores (/mobile/biz/user/...).
package com.dalveria.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

final class UserApi {
    static void register(ApiServer s) {
        s.route("/mobile/biz/user/login", req -> {
            for (JSONObject e : req.store().rows("employees")) {
                if (!req.get("phone").isEmpty() && e.optString("Phone").equals(req.get("phone"))
                        && e.optString("Password").equals(req.get("password"))) {
                    req.login(e.getInt("Employee_ID"));
                    return ApiServer.ok(info(req.store(), e));
                }
            }
            return ApiServer.error("手机号或密码错误");
        });
        s.route("/mobile/biz/user/logout", req -> {
            req.logout();
            return ApiServer.ok(null);
        });
        s.route("/mobile/biz/user/info", req -> ApiServer.ok(info(req.store(), req.requireEmployee())));
        s.route("/mobile/biz/user/store_list", req -> ApiServer.ok(stores(req.store(), req.requireEmployee())));
        s.route("/mobile/biz/user/bind_store", req -> {
            JSONObject e = req.requireEmployee();
            JSONArray a = stores(req.store(), e);
            for (int i = 0; i < a.length(); i++) {
                if (a.getJSONObject(i).optString("Store_ID").equals(req.get("store_id"))) {
                    e.put("Store_ID", a.getJSONObject(i).getInt("Store_ID"));
                    return ApiServer.ok(null);
                }
            }
            return ApiServer.error("门店不存在");
        });
    }

    /** Stores the employee may work in: all the company's stores for a master, else those in their Store_List. */
    static JSONArray stores(Store store, JSONObject e) {
        JSONArray out = new JSONArray(), mine = e.optJSONArray("Store_List");
        for (JSONObject st : store.rows("stores")) {
            boolean ok = e.optInt("IsMaster") == 1 || st.optInt("Store_ID") == e.optInt("Store_ID");
            for (int j = 0; !ok && mine != null && j < mine.length(); j++) ok = mine.optInt(j) == st.optInt("Store_ID");
            if (ok) out.put(st);
        }
        return out;
    }

    static JSONObject info(Store store, JSONObject e) throws JSONException {
        JSONObject st = store.find("stores", "Store_ID", e.optInt("Store_ID"));
        if (st == null) st = new JSONObject();
        JSONObject company = store.get("company");
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        int count = 0, added = 0, pay = 0;
        for (JSONObject m : store.rows("members")) {
            if (m.optInt("Store_ID") != e.optInt("Store_ID")) continue;
            count++;
            if (m.optString("Create_Time").startsWith(today)) added++;
            if (m.optInt("Card_Count") > 0) pay++;
        }
        return new JSONObject()
                .put("Employee_ID", e.optInt("Employee_ID"))
                .put("RealName", e.optString("RealName"))
                .put("Employee_Phone", e.optString("Phone"))
                .put("Employee_Photo", e.optString("Photo"))
                .put("IsMaster", e.optInt("IsMaster") == 1)
                .put("RightCode", e.optString("RightCode"))
                .put("Store_ID", e.optInt("Store_ID"))
                .put("Store_Name", st.optString("Store_Name"))
                .put("Company", company == null ? "" : company.optString("Name"))
                .put("Bank_Amt", e.optDouble("Bank_Amt", 0))
                .put("Left_Amt", e.optDouble("Left_Amt", 0))
                .put("Left_Count", e.optInt("Left_Count"))
                .put("Member_Count", count)
                .put("Member_New", added)
                .put("Member_Pay", pay)
                .put("Latitude", st.optDouble("Latitude", 0))
                .put("Longitude", st.optDouble("Longitude", 0))
                .put("Maintenance_InfoData", store.table("maintenances"));
    }
}
