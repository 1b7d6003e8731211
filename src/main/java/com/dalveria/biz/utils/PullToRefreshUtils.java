/*
 * Gives a pull-to-refresh frame the library's classic header. The header is registered as both
 * header view and UI handler so it follows the pull, and it stays visible while refreshing.
 */
package com.dalveria.biz.utils;

import android.app.Activity;

import in.srain.cube.views.ptr.PtrClassicDefaultHeader;
import in.srain.cube.views.ptr.PtrFrameLayout;

/**
 * 下拉刷新的统一样式
 */
public class PullToRefreshUtils {

	public static void setPullToRefreshUtils(Activity context, PtrFrameLayout ptrFrameLayout) {
		PtrClassicDefaultHeader header = new PtrClassicDefaultHeader(context);
		ptrFrameLayout.setHeaderView(header);
		ptrFrameLayout.addPtrUIHandler(header);
		ptrFrameLayout.setKeepHeaderWhenRefresh(true);
	}
}
