/*
 * Reformats date strings by trying three patterns, from most to least detailed, and formatting the
 * first one that parses.
 */
package koc.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期解析与格式化
 */
public class DateUtils {
	private static final String[] PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };

	/**
	 * 把服务器返回的日期字符串转换成指定格式,无法解析时原样返回
	 */
	public static String TransformDate(String date, String format) {
		// Order matters: SimpleDateFormat.parse ignores trailing text, so trying "yyyy-MM-dd"
		// first would accept a full timestamp and drop its time.
		for (String pattern : PATTERNS) {
			Date value = parse(date, pattern);
			if (value != null) return format(value, format);
		}
		return date;
	}

	public static Date parse(String date, String pattern) {
		try {
			return new SimpleDateFormat(pattern).parse(date);
		} catch (Exception e) {
			return null;
		}
	}

	public static String format(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}
}
