/*
 * Splash screen that checks the session by fetching user info in the background, then opens the
 * main page on success or the login page on error, and finishes itself.
 */
package com.dalveria.biz;

import android.os.Bundle;

import com.dalveria.biz.utils.APPUtils;
import com.dalveria.biz.utils.ActivityBase;
import com.dalveria.biz.utils.InterfaceUtils;

import koc.common.asynctask.AsyncTaskUtils;
import koc.common.asynctask.CallEarliest;
import koc.common.asynctask.Callable;
import koc.common.asynctask.Callback;
import koc.common.utils.ReturnValue;

/**
 * 启动页：已登录进入主页，否则进入登录页
 */
public class Activity_Init extends ActivityBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.init);
		Init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// With no network nothing is started and the splash stays; because this runs in onResume
		// the check repeats each time the page comes back to the front.
		if (!APPUtils.Network_Check(thisContext)) {
			return;
		}
		AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
			@Override
			public void onCallEarliest() throws Exception {
			}
		}, new Callable<ReturnValue>() {
			@Override
			public ReturnValue call() throws Exception {
				return InterfaceUtils.User_Info(thisContext);
			}
		}, new Callback<ReturnValue>() {
			@Override
			public void onCallback(ReturnValue pCallbackValue) {
				if (pCallbackValue.HasError) {
					APPUtils.Login_To(thisActivity);
				} else {
					APPUtils.Main_To(thisActivity);
				}
				finish();
			}
		});
	}
}
