/*
 * Shows a bank withdrawal form. The amount and an optional note are checked on the form, posted to
 * the withdraw endpoint, and the user info is then fetched again. On success it flags the main
 * bank fragment for reload and closes. On any error it shows the returned message and stays open.
 * Close, cancel and a tap on relMain all use the base class's Back_OnClick.
 */
package com.dalveria.biz;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.dalveria.biz.utils.APPUtils;
import com.dalveria.biz.utils.ActivityBase;
import com.dalveria.biz.utils.InterfaceUtils;
import com.dalveria.biz.utils.UserData;

import koc.common.asynctask.AsyncTaskUtils;
import koc.common.asynctask.CallEarliest;
import koc.common.asynctask.Callable;
import com.shenglian.utils.utils.CommonUtils;
import koc.common.utils.ReturnValue;
import com.shenglian.utils.utils.StringUtils;

import org.json.JSONObject;

public class Dialog_BankExtract extends ActivityBase {
	private EditText txtBank_Amt,txtBank_Desc;
	private View txtClose, txtCancel, txtEnter;
	private View relMain;
	/**
	 * These hold the last submitted amount and note, and the Callable reads them from these fields
	 * when it builds the request.
	 */
	private String strAmt = "";
	private String strDesc = "";
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_bankextract);
		Init();
		txtBank_Amt = (EditText) findViewById(R.id.txtBank_Amt);
		txtBank_Desc = (EditText) findViewById(R.id.txtBank_Desc);

		txtClose = findViewById(R.id.txtClose);
		txtCancel = findViewById(R.id.txtCancel);
		txtEnter = findViewById(R.id.txtEnter);
		relMain = findViewById(R.id.relMain);

		txtClose.setOnClickListener(Back_OnClick);
		txtCancel.setOnClickListener(Back_OnClick);
		relMain.setOnClickListener(Back_OnClick);
		txtEnter.setOnClickListener(BankEnter_Listener);
		txtBank_Amt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A leading zero is not allowed; clear the amount
				if (s.toString().trim().startsWith("0")) {
					// Clearing the field fires onTextChanged again with an empty string, which
					// does not start with 0, so there is no loop. Typing 0 or 05 simply empties
					// the field.
					txtBank_Amt.setText("");
					txtBank_Amt.setSelection(0);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});

	}
	

	private View.OnClickListener BankCancel_Listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();

		}
	};

	private View.OnClickListener BankEnter_Listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			strAmt = txtBank_Amt.getText().toString();
			strDesc = txtBank_Desc.getText().toString();
			if (strAmt == null || TextUtils.isEmpty(strAmt)) {
				CommonUtils.showToask(thisActivity, "请输入金额");
				txtBank_Amt.setFocusable(true);
				return;
			}
			// ToInt is called with -1 as its second argument, and any result at or below zero is
			// refused and the field cleared.
			if (StringUtils.ToInt(strAmt, -1) <= 0) {
				CommonUtils.showToask(thisActivity, "请输入正确的金额");
				txtBank_Amt.setText("");
				txtBank_Amt.setFocusable(true);
				return;
			}
			// The amount may not exceed UserData.Bank_Amt. With a balance of 100, entering 150 is
			// rejected but 100 is accepted.
			if (StringUtils.ToInt(strAmt, -1) > UserData.Bank_Amt) {
				CommonUtils.showToask(thisActivity, "余额不足，请重新输入");
				txtBank_Amt.setText("");
				txtBank_Amt.setFocusable(true);
				return;
			}
			// An empty note is still sent, as an empty desc value.
			if (strDesc == null || TextUtils.isEmpty(strDesc)) {
				strDesc = "";
			}
			// Nothing is sent unless RightCode_Check passes for this activity.
			if (APPUtils.RightCode_Check(thisActivity)) {
				AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
					@Override
					public void onCallEarliest() throws Exception {
					}
				}, new Callable<ReturnValue>() {
					@Override
					public ReturnValue call() throws Exception {

						ContentValues params = new ContentValues();
						params.put("amt", strAmt);
						params.put("desc", strDesc);
						JSONObject jsonValue = InterfaceUtils.Common_Query(
								thisContext,
								"http://cgi.bizapp.example/mobile/biz/user/bank_withdraw", params);
						ReturnValue retValue = InterfaceUtils
								.checkJSONObject(jsonValue);
						// After a successful withdrawal the user info refresh replaces retValue,
						// so a failed refresh also lands in the callback's error branch.
						if (!retValue.HasError)
							retValue = InterfaceUtils.User_Info(thisContext);
						return retValue;
					}
				}, new koc.common.asynctask.Callback<ReturnValue>() {

					@Override
					public void onCallback(ReturnValue pCallbackValue) {
						if (pCallbackValue.HasError) {
							CommonUtils.showToask(thisActivity,
									pCallbackValue.Message);
							return;
						}
						// Flag the main bank fragment for reload before this dialog closes.
						UserData.Reload.Fragment_Main_Bank = true;
						CommonUtils.showToask(thisContext, "提交成功");
						finish();
					}
				});
			}
		}
	};

}
