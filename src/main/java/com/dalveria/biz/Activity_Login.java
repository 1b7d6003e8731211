/*
 * Signs an employee in. The click handler checks that phone and password are filled, that no
 * request is already running and that the network is up. It then runs the login request and the
 * profile load on a background task. Only when both succeed does the screen route to the main page
 * and close. Otherwise the error message from the server or network layer is shown as a toast.
 */
package com.dalveria.biz;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.dalveria.biz.utils.APPUtils;
import com.dalveria.biz.utils.ActivityBase;
import com.dalveria.biz.utils.InterfaceUtils;
import com.shenglian.utils.utils.CommonUtils;

import koc.common.asynctask.AsyncTaskUtils;
import koc.common.asynctask.CallEarliest;
import koc.common.asynctask.Callable;
import koc.common.asynctask.Callback;
import koc.common.utils.ReturnValue;

/**
 * 员工登录
 */
public class Activity_Login extends ActivityBase {

	private EditText etPhone, etPassword;
	/**
	 * Set when the task starts and cleared in its callback, so repeated taps while a request is in
	 * flight are ignored.
	 */
	private boolean boolLoading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		Init();

		etPhone = (EditText) findViewById(R.id.etPhone);
		etPassword = (EditText) findViewById(R.id.etPassword);
		findViewById(R.id.txtLogin).setOnClickListener(Login_OnClick);
	}

	private View.OnClickListener Login_OnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The phone is trimmed but the password is not, so spaces in a password are sent as
			// typed.
			final String strPhone = etPhone.getText().toString().trim();
			final String strPassword = etPassword.getText().toString();
			if (TextUtils.isEmpty(strPhone)) {
				CommonUtils.showToask(thisContext, "请输入手机号");
				return;
			}
			if (TextUtils.isEmpty(strPassword)) {
				CommonUtils.showToask(thisContext, "请输入密码");
				return;
			}
			if (boolLoading || !APPUtils.Network_Check(thisContext)) {
				return;
			}
			AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
				@Override
				public void onCallEarliest() throws Exception {
					boolLoading = true;
					mHeader.Loading_Show(true);
				}
			}, new Callable<ReturnValue>() {
				@Override
				public ReturnValue call() throws Exception {
					ContentValues params = new ContentValues();
					params.put("phone", strPhone);
					params.put("password", strPassword);
					ReturnValue retValue = InterfaceUtils.checkJSONObject(InterfaceUtils.Common_Query(thisContext,
							"https://cgi.bizapp.example/mobile/biz/user/login", params));
					// The profile request runs only after a successful login, so UserData is
					// filled through the session the login just opened. A login error is returned
					// unchanged.
					if (!retValue.HasError) {
						retValue = InterfaceUtils.User_Info(thisContext);
					}
					return retValue;
				}
			}, new Callback<ReturnValue>() {
				@Override
				public void onCallback(ReturnValue pCallbackValue) {
					// Cleared before the error check so a failed attempt can be retried.
					boolLoading = false;
					mHeader.Loading_Hide();
					if (pCallbackValue.HasError) {
						CommonUtils.showToask(thisContext, pCallbackValue.Message);
						return;
					}
					APPUtils.Main_To(thisActivity);
					finish();
				}
			});
		}
	};
}
