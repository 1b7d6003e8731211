/*
 * Shows one order's details for a store. initView reads the order ID from the launching intent and
 * raises the shared reload flag. Each onResume calls PageInit, which fetches the order only while
 * that flag is set and clears it before the request starts. The background call passes the
 * response's "data" object to the callback, which fills the text views, car logo and car name, and
 * the completion badge. It also sets up the click targets for the member page and the phone call,
 * while onResume and onPause pair the analytics session calls.
 */
package com.dalveria.biz;

import android.content.ContentValues;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveria.biz.utils.APPUtils;
import com.dalveria.biz.utils.ActivityBase;
import com.dalveria.biz.utils.InterfaceUtils;
import com.dalveria.biz.utils.UserData;
import com.joanzapata.iconify.widget.IconTextView;
import com.shenglian.utils.utils.CommonUtils;
import koc.common.utils.ReturnValue;
import com.tendcloud.tenddata.TCAgent;

import java.text.DecimalFormat;

import koc.common.asynctask.AsyncTaskUtils;
import koc.common.asynctask.CallEarliest;
import koc.common.asynctask.Callable;
import koc.common.asynctask.Callback;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

@EActivity(R.layout.orderstoreinfo)
public class Activity_OrderStoreInfo extends ActivityBase {
	@ViewById IconTextView txtToUserInfo,txtUserPhone;// 讯邀-个人消息
	@ViewById ImageView imgUserCarLogo; //个人 车型
	@ViewById TextView txtServiceName,txtCarLinense, txtCarMileage,// 服务项目、车牌号、本次里程、
	txtServiceID, txtDate, txtServiceAmt,// 订单号、订单创建日期、订单本次总金额(费用总合)
	txtUserCar, txtStoreName, txtAmt;// 车型，商户，付款金额

	/**
	 * Order ID read from the intent extra "OrderID" and sent to the server as order_id.
	 */
	private String strOrderID;

	@AfterViews
	void initView() {
		Init();

		strOrderID = getIntent().getStringExtra("OrderID");
		// A missing or empty ID shows a toast and closes the activity.
		if (android.text.TextUtils.isEmpty(strOrderID)) {
			CommonUtils.showToask(thisContext, "无效订单");
			finish();
		}
		
		// Raising the flag here makes the first onResume after creation load the order; PageInit
		// clears it, so later resumes keep the shown data until the flag is set true again.
		UserData.Reload.Activity_OrderStoreInfo = true;
	}

	private void PageInit() {
		// Both checks must pass: the network check runs only after the rights check succeeds, and
		// nothing is requested while the reload flag is false.
		if (APPUtils.RightCode_Check(thisActivity))
		if(UserData.Reload.Activity_OrderStoreInfo && APPUtils.Network_Check(thisContext)){
			// Cleared before the async call starts, so a second onResume during the request does
			// not start another one.
			UserData.Reload.Activity_OrderStoreInfo = false;
			AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
				@Override
				public void onCallEarliest() throws Exception {
					mHeader.Loading_Show();
				}
			}, new Callable<ReturnValue>() {
				public ReturnValue call() throws Exception {
					ContentValues contentValues = new ContentValues();
					contentValues.put("order_id", strOrderID);
					JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "http://cgi.bizapp.example/mobile/biz/order/info", contentValues);
					ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
					if (! retValue.HasError) {
						// Only the "data" object is handed on; on an error the callback reads just
						// Message.
						retValue.ReturnObject = jsonValue.optJSONObject("data");
					}
					return retValue;
				}
			},new Callback<ReturnValue>() {
				@Override
				public void onCallback(ReturnValue pCallbackValue) {
					mHeader.Loading_Hide();
					if (pCallbackValue.HasError) {
						CommonUtils.showToask(thisContext, pCallbackValue.Message);
					} else {
						JSONObject jsonValue = (JSONObject) pCallbackValue.ReturnObject;
						txtServiceName.setText(jsonValue.optString("Service_Name"));
						txtStoreName.setText(jsonValue.optString("Consignee_Name"));
						txtServiceID.setText(jsonValue.optString("Order_ID"));
						txtDate.setText(jsonValue.optString("Create_Date"));
						// Total_Amt uses Java's default double text, so 120.5 shows as "￥ 120.5",
						// while Service_Cost below is forced to two decimals and shows as "￥
						// 120.50".
						txtServiceAmt.setText("￥ "+jsonValue.optDouble("Total_Amt"));
						txtCarLinense.setText(jsonValue.optString("License"));
						txtCarMileage.setText(jsonValue.optString("Mileage"));
						txtAmt.setText("￥ " + (new DecimalFormat("0.00")).format(jsonValue.optDouble("Service_Cost")));
						txtUserPhone.setText("{fa-phone} "+APPUtils.HidePhone(jsonValue.optString("User_Phone")));
						// This user ID tag is what MemberInfo_To_OnClickListener reads when the
						// row is tapped.
						txtToUserInfo.setTag(jsonValue.optString("User_ID"));
						// Status.Value 1 reveals the completed badge; any other value leaves the
						// badge's layout visibility as it is.
						if(jsonValue.optJSONObject("Status").optInt("Value")==1)
							findViewById(R.id.imgOrderComplete).setVisibility(View.VISIBLE);
						
						txtToUserInfo.setOnClickListener(MemberInfo_To_OnClickListener);
						// The tag holds the full User_Phone value, while the visible text holds
						// the HidePhone result.
						View txtUserPhone = findViewById(R.id.txtUserPhone);
						txtUserPhone.setTag(jsonValue.optString("User_Phone"));
						txtUserPhone.setOnClickListener(APPUtils.CallPhone_OnClickListener);
						APPUtils.displayImage(jsonValue.optString("Brand_Photo"), imgUserCarLogo);
						txtUserCar.setText(APPUtils.CarName(jsonValue.optString("Brand_Name"), "", jsonValue.optString("Line_Name"), "", jsonValue.optString("ProductionYear"), jsonValue.optString("Displacement"), "", jsonValue.optString("Structure"), jsonValue.optString("Gearbox")));
					}
				}
			});
		}
	}
	
	/**
	 * Opens the member page for the user ID that the load callback stored on the clicked view's
	 * tag.
	 */
	private OnClickListener MemberInfo_To_OnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			APPUtils.MemberInfo_To(thisActivity, (String) v.getTag());
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Loading from onResume instead of initView means a reload flag raised while the screen
		// was away triggers a fresh fetch on return.
		PageInit();
		TCAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);
	}
}
