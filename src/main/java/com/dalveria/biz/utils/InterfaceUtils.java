/*
 * Wraps the JSON server API. Common_Query posts form-encoded parameters and parses the reply as
 * JSON. checkJSONObject turns that reply into a ReturnValue according to its Status field.
 * User_Info chains both to fill the static UserData fields. A default CookieManager is installed
 * when the class loads, so a session cookie from the login reply is sent with later requests such
 * as the profile query.
 */
package com.dalveria.biz.utils;

import android.content.ContentValues;
import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import koc.common.utils.ReturnValue;

/**
 * 服务器接口
 */
public class InterfaceUtils {

	/**
	 * 接口服务器地址，各接口的路径都发往这里
	 */
	public static String Server = System.getProperty("dalveria.server", "https://cgi.bizapp.example");

	public static String strEquipment_Code = "";

	static {
		// Installed only if no handler exists, so a handler set earlier is kept.
		if (CookieHandler.getDefault() == null) {
			CookieHandler.setDefault(new CookieManager());
		}
	}

	public static JSONObject Common_Query(Context context, String url, ContentValues params) {
		try {
			// Only the path and query of the given URL are kept and prefixed with Server. A URL
			// ending in /mobile/biz/user/login goes to Server followed by that path, so changing
			// Server redirects every call.
			HttpURLConnection conn = (HttpURLConnection) new URL(Server + new URL(url).getFile()).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			StringBuilder body = new StringBuilder();
			// With null params an empty body is posted.
			if (params != null) {
				for (String key : params.keySet()) {
					body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(key, "UTF-8")).append('=')
							.append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
				}
			}
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body.toString().getBytes("UTF-8"));
			}
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			try (InputStream in = conn.getInputStream()) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					text.write(buffer, 0, n);
				}
			}
			// Any failure, whether a timeout, an error status thrown by getInputStream, or a reply
			// that is not a JSON object, makes the method return null.
			return new JSONObject(text.toString("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static ReturnValue checkJSONObject(JSONObject jsonValue) {
		ReturnValue retValue = new ReturnValue();
		if (jsonValue == null) {
			retValue.HasError = true;
			retValue.Message = "网络连接失败";
		} else if (jsonValue.optInt("Status") != 1) {
			retValue.HasError = true;
			retValue.Message = jsonValue.optString("Message");
		} else {
			retValue.ReturnObject = jsonValue.opt("data");
		}
		return retValue;
	}

	/**
	 * 读取当前登录员工及门店信息
	 */
	public static ReturnValue User_Info(Context context) {
		ReturnValue retValue = checkJSONObject(Common_Query(context, "https://cgi.bizapp.example/mobile/biz/user/info", null));
		if (!retValue.HasError) {
			// On success, data is taken to be a JSON object. Missing ids default to -1 and missing
			// amounts to 0.
			JSONObject data = (JSONObject) retValue.ReturnObject;
			UserData.Login = true;
			UserData.Employee_ID = data.optInt("Employee_ID", -1);
			UserData.RealName = data.optString("RealName");
			UserData.Employee_Phone = data.optString("Employee_Phone");
			UserData.Employee_Photo = data.optString("Employee_Photo");
			UserData.IsMaster = data.optBoolean("IsMaster");
			UserData.RightCode = data.optString("RightCode");
			UserData.Store_ID = data.optInt("Store_ID", -1);
			UserData.Store_Name = data.optString("Store_Name");
			UserData.Company = data.optString("Company");
			UserData.Bank_Amt = data.optDouble("Bank_Amt", 0);
			UserData.Left_Amt = data.optDouble("Left_Amt", 0);
			UserData.Left_Count = data.optInt("Left_Count");
			UserData.Member_Count = data.optInt("Member_Count");
			UserData.Member_New = data.optInt("Member_New");
			UserData.Member_Pay = data.optInt("Member_Pay");
			UserData.Current.Maintenance_InfoData = data.optJSONArray("Maintenance_InfoData");
		}
		return retValue;
	}
}
