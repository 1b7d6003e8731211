/*
 * Lenient conversions that return a default or null instead of throwing, plus a mobile number
 * check.
 */
package com.shenglian.utils.utils;

import org.json.JSONArray;

/**
 * 字符串转换与校验
 */
public class StringUtils {
	public static int ToInt(Object value) {
		return ToInt(value, 0);
	}

	/**
	 * 转换成整数, 无法转换时返回 def
	 */
	public static int ToInt(Object value, int def) {
		try {
			// A null value also ends up in the catch and yields def.
			return Integer.parseInt(value.toString().trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static JSONArray ToJSONArray(String value) {
		try {
			return new JSONArray(value);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 是否是手机号码
	 */
	public static boolean isMobileNO(String mobiles) {
		// Matches exactly 11 digits, starting with 1 and then a digit from 3 to 9.
		return mobiles != null && mobiles.matches("^1[3-9]\\d{9}$");
	}
}
