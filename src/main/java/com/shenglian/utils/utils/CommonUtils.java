/*
 * Small Android helpers for toasts, dp-to-pixel conversion, screen size, app version and network
 * state. They also size a ListView or GridView to its whole content, so it can sit inside a
 * ScrollView without scrolling on its own.
 */
package com.shenglian.utils.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

/**
 * 常用工具
 */
public class CommonUtils {
	public static void showToask(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static int dip2px(Context context, float dpValue) {
		// Adding 0.5 before truncating rounds to the nearest pixel: 12.3dp at density 2 is 24.6 +
		// 0.5 = 25.1, giving 25.
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			// A failed lookup yields an empty name here and code 0 below.
			return "";
		}
	}

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 网络是否可用
	 */
	public static boolean checkNetState(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// No active network counts as offline.
		return info != null && info.isConnected();
	}

	/**
	 * 按全部条目的高度设置ListView的高度 (用于ScrollView中)
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) return;
		int totalHeight = 0;
		// Each row is inflated anew and measured without constraints, and n rows get n-1 dividers.
		// An empty adapter gives height 0.
		for (int i = 0; i < adapter.getCount(); i++) totalHeight += measureHeight(adapter.getView(i, null, listView));
		setHeight(listView, totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1));
	}

	/**
	 * 按全部行的高度设置GridView的高度 (用于ScrollView中)
	 */
	public static void setGridViewHeightBasedOnChildren(GridView gridView) {
		ListAdapter adapter = gridView.getAdapter();
		if (adapter == null) return;
		int columns = Math.max(1, gridView.getNumColumns()), totalHeight = 0, rows = 0;
		// Only the first item of each row is measured, so each row is taken to be as tall as that
		// item. For 7 items in 3 columns, items 0, 3 and 6 are measured, giving 3 rows and 2
		// spacings.
		for (int i = 0; i < adapter.getCount(); i += columns, rows++) totalHeight += measureHeight(adapter.getView(i, null, gridView));
		setHeight(gridView, totalHeight + gridView.getVerticalSpacing() * Math.max(0, rows - 1));
	}

	private static int measureHeight(View item) {
		// Both specs 0 mean UNSPECIFIED, so the item reports its natural height.
		item.measure(0, 0);
		return item.getMeasuredHeight();
	}

	private static void setHeight(View view, int height) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.height = height;
		view.setLayoutParams(params);
	}
}
