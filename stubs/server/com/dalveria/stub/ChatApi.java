// Stand-in backend: to-do messages (/mobile/biz/user/message_...) and chat conversations (/mobile/biz/im/...).
// A conversation's last message and time are read from the LeanCloud stand-in, where the chat screens save them
// (attribute "lm"), as the shop backend reads LeanCloud's conversation table.
package com.dalveria.stub;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;

final class ChatApi {
    private static final String P = "/mobile/biz/";

    static void register(ApiServer s) {
        s.route(P + "user/message_list", req -> {
            int me = req.requireEmployee().optInt("Employee_ID"), max = req.getInt("P_MaxCode", 0);
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject m : req.store().rows("todo_messages")) {
                if (m.optInt("Employee_ID") == me) rows.add(m);
            }
            if (max <= 0) for (JSONObject m : rows) max = Math.max(max, m.optInt("Message_ID"));
            final int maxCode = max;
            rows.removeIf(m -> m.optInt("Message_ID") > maxCode);
            rows.sort(Comparator.comparing((JSONObject m) -> m.optString("Create_Date")).thenComparing(m -> m.optInt("Message_ID")).reversed());
            return ApiServer.ok(ApiServer.page(req, rows).put("sMaxCode", maxCode));
        });
        s.route(P + "user/message_info", req -> {
            JSONObject m = req.store().find("todo_messages", "Message_ID", req.getInt("message_id", -1));
            if (m == null || m.optInt("Employee_ID") != req.requireEmployee().optInt("Employee_ID")) return ApiServer.error("消息不存在");
            return ApiServer.ok(m.put("Status", 0));
        });
        s.route(P + "im/conversation_list", req -> {
            String me = "EMPLOYEE_" + req.requireEmployee().optInt("Employee_ID");
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject c : req.store().rows("conversations")) {
                if (has(c, me)) out.add(view(req.store(), c, me));
            }
            out.sort(Comparator.comparing((JSONObject c) -> c.optString("UpdatedAt")).reversed());
            return ApiServer.ok(new JSONArray(out));
        });
        s.route(P + "im/conversation_info", req -> {
            String me = "EMPLOYEE_" + req.requireEmployee().optInt("Employee_ID"), id = req.get("objectid");
            if (req.getInt("type", 1) != 2) {
                JSONObject c = req.store().find("conversations", "ObjectID", id);
                return c == null || !has(c, me) ? ApiServer.error("会话不存在") : ApiServer.ok(view(req.store(), c, me));
            }
            if (req.store().find("members", "User_ID", id) == null) return ApiServer.error("会员不存在");
            String member = "MEMBER_" + id;
            for (JSONObject c : req.store().rows("conversations")) {
                if (c.optInt("Type") <= 2 && has(c, me) && has(c, member)) return ApiServer.ok(view(req.store(), c, me));
            }
            JSONObject c = new JSONObject().put("ObjectID", UUID.randomUUID().toString().replace("-", "").substring(0, 24))
                    .put("Type", 2).put("Members", new JSONArray().put(me).put(member))
                    .put("UpdatedAt", now()).put("LastMessage", new JSONObject().put("Message", ""));
            req.store().table("conversations").put(c);
            return ApiServer.ok(view(req.store(), c, me));
        });
    }

    /** The conversation as one member sees it: members expanded; a one-to-one chat named after the other party. */
    private static JSONObject view(Store store, JSONObject c, String me) throws JSONException {
        JSONObject v = new JSONObject(c.toString()), other = null;
        JSONArray ids = c.getJSONArray("Members"), members = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            String[] id = ids.getString(i).split("_");
            boolean employee = id[0].equals("EMPLOYEE");
            JSONObject row = store.find(employee ? "employees" : "members", employee ? "Employee_ID" : "User_ID", id[1]);
            if (row == null) row = new JSONObject();
            JSONObject m = new JSONObject().put("ClientID", ids.getString(i)).put("ID", id[1]).put("Role", employee ? "EMPLOYEE" : "USER")
                    .put("Name", row.optString(employee ? "RealName" : "NickName")).put("Photo", row.optString("Photo"))
                    .put("Phone", row.optString("Phone"));
            members.put(m);
            if (other == null && !ids.getString(i).equals(me)) other = m;
        }
        v.put("Members", members);
        if (c.optInt("Type") <= 3 && other != null) {
            v.put("Name", other.getString("Name")).put("Photo", other.getString("Photo")).put("Phone", other.getString("Phone"));
        }
        // saved attributes only: read through a client that never sets any
        AVIMConversation cloud = AVIMClient.getInstance("SERVER").getConversation(c.getString("ObjectID"));
        Object lm = cloud.getAttribute("lm");
        if (lm != null && cloud.getUpdatedAt() != null) {
            v.put("LastMessage", new JSONObject().put("Message", lm)).put("UpdatedAt", format(cloud.getUpdatedAt()));
        }
        return v;
    }

    private static boolean has(JSONObject c, String clientId) {
        JSONArray a = c.optJSONArray("Members");
        for (int i = 0; a != null && i < a.length(); i++) {
            if (clientId.equals(a.optString(i))) return true;
        }
        return false;
    }

    private static String now() {
        return format(new Date());
    }

    private static String format(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
    }
}
