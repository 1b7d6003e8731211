// Stand-in backend: a store's services (/mobile/biz/store/service_*), table "services" of services.json.
package com.dalveria.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

final class ServicesApi {
    static void register(ApiServer s) {
        s.route("/mobile/biz/store/service_list", req -> {
            JSONObject e = req.requireEmployee();
            int storeId = req.getInt("store_id", e.optInt("Store_ID")), grade = req.getInt("service_grade", -1);
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject r : req.store().rows("services")) {
                if (r.optInt("Store_ID") == storeId && (grade <= 0 || r.optInt("Service_Grade") == grade)) rows.add(r);
            }
            rows.sort((x, y) -> x.optInt("Service_Grade") != y.optInt("Service_Grade")
                    ? x.optInt("Service_Grade") - y.optInt("Service_Grade") : x.optInt("Service_ID") - y.optInt("Service_ID"));
            return ApiServer.ok(ApiServer.page(req, rows));
        });
        s.route("/mobile/biz/store/service_info", req -> ApiServer.ok(mine(req, req.requireEmployee())));
        s.route("/mobile/biz/store/service_edit", req -> {
            JSONObject e = allowed(req), r;
            int grade = req.getInt("service_grade", 0), type = req.getInt("price_type", 0);
            BigDecimal price = money(req.get("price")), min = money(req.get("price_min")), max = money(req.get("price_max"));
            if (req.get("service_name").trim().isEmpty()) return ApiServer.error("请输入服务名称");
            if (grade < 1 || grade > 64 || Integer.bitCount(grade) != 1) return ApiServer.error("请选择服务类型");
            if (type == 1 ? price == null : type != 2 || min == null || max == null || min.compareTo(max) > 0)
                return ApiServer.error(type == 1 ? "请输入正确的价格" : "请输入正确的价格区间");
            if (req.getInt("service_id", -1) > 0) r = mine(req, e);
            else req.store().table("services").put(r = new JSONObject().put("Service_ID", req.store().nextId("services", "Service_ID"))
                    .put("Store_ID", e.optInt("Store_ID")));
            return ApiServer.ok(r.put("Service_Name", req.get("service_name").trim()).put("Service_Grade", grade).put("Price_Type", type)
                    .put("Price", price == null ? 0 : price).put("Price_Min", min == null ? 0 : min).put("Price_Max", max == null ? 0 : max)
                    .put("Price_Range", type == 2 ? min.toPlainString() + "-" + max.toPlainString() : "")
                    .put("Description", req.get("description")));
        });
        s.route("/mobile/biz/store/service_delete", req -> {
            JSONObject r = mine(req, allowed(req));
            JSONArray a = req.store().table("services");
            for (int i = 0; i < a.length(); i++) if (a.get(i) == r) a.remove(i);
            return ApiServer.ok(null);
        });
    }

    /** The logged-in employee's store's service named by service_id. */
    private static JSONObject mine(Request req, JSONObject e) throws ApiServer.Refused {
        JSONObject r = req.store().find("services", "Service_ID", req.getInt("service_id", -1));
        if (r == null || r.optInt("Store_ID") != e.optInt("Store_ID")) throw new ApiServer.Refused("服务不存在");
        return r;
    }

    private static JSONObject allowed(Request req) throws ApiServer.Refused {
        JSONObject e = req.requireEmployee();
        if (!ApiServer.hasRight(e, "Service")) throw new ApiServer.Refused("没有服务项目的管理权限");
        return e;
    }

    private static BigDecimal money(String v) {
        try {
            BigDecimal d = new BigDecimal(v.trim()).stripTrailingZeros();
            return d.signum() < 0 ? null : d.scale() < 0 ? d.setScale(0) : d;
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
