/*
 * Shows a QR code drawn from the QrCode field of the JSON in the mValue extra, next to a name,
 * phone, third detail line and photo fetched from the server. The Type extra picks the mode:
 * STOREINFO_TYPE queries store info by the Store_ID in mValue, EMPLOYEEINFO_TYPE queries employee
 * info by UserData.Employee_ID, and any other value draws no code and starts no query. Both
 * queries use the same three-part AsyncTaskUtils call, where the callable returns a ReturnValue
 * and the callback either reports the error and closes or fills the shared views.
 */
package com.dalveria.biz;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveria.biz.utils.APPUtils;
import com.dalveria.biz.utils.ActivityBase;
import com.dalveria.biz.utils.InterfaceUtils;
import com.dalveria.biz.utils.UserData;
import com.shenglian.utils.module.Module_CircleImageView;
import com.shenglian.utils.utils.CommonUtils;
import koc.common.utils.ReturnValue;

import koc.common.asynctask.AsyncTaskUtils;
import koc.common.asynctask.CallEarliest;
import koc.common.asynctask.Callable;
import koc.common.asynctask.Callback;

import org.json.JSONException;
import org.json.JSONObject;

public class Dialog_QRCodeGenerate extends ActivityBase
{
	/**
	 * Values callers pass as the Type extra to choose between the store and employee modes.
	 */
	public static int STOREINFO_TYPE = 1;
	public static int EMPLOYEEINFO_TYPE = 2;
	
	private int Type;
	private JSONObject mValue;
	private TextView txtStoreName;
	private TextView txtStorePhone;
	private TextView txtStoreAddress;
	private TextView txtContent;
	private Module_CircleImageView imgStorePhoto;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_qrcodegen);
		Init();
		
		String strValue = getIntent().getStringExtra("mValue");
		Type = getIntent().getIntExtra("Type", -1);
		// JSON that fails to parse closes the dialog with a toast before any listener or view is
		// set up.
		try
		{
			mValue = new JSONObject(strValue);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			CommonUtils.showToask(thisContext, "店铺信息错误!");
			finish();
			return;
		}
		
		findViewById(R.id.txtClose).setOnClickListener(Back_OnClick);
		findViewById(R.id.relMain).setOnClickListener(Back_OnClick);

		txtStoreName = (TextView)findViewById(R.id.txtStoreName);
		txtStorePhone = (TextView)findViewById(R.id.txtStorePhone);
		txtStoreAddress = (TextView)findViewById(R.id.txtStoreAddress);
		txtContent = (TextView)findViewById(R.id.txtContent);
		imgStorePhoto = (Module_CircleImageView)findViewById(R.id.imgStorePhoto);
		ImageView imgQRCode = (ImageView)findViewById(R.id.imgQRCode);
		
		Bitmap bitmap = null;
		// Both branches draw the same 300 by 300 code from mValue's QrCode; only the caption and
		// the details query differ.
		if (Type == STOREINFO_TYPE)
		{
			bitmap = APPUtils.CreateBitmap(mValue.optString("QrCode"), 300, 300);
			txtContent.setText("扫描二维码进入店铺");
			PageInit();
		}
		if (Type == EMPLOYEEINFO_TYPE)
		{
			bitmap = APPUtils.CreateBitmap(mValue.optString("QrCode"), 300, 300);
			txtContent.setText("扫描二维码添加技师好友");
			PageInitEmployee();
		}
	
		// Still null when Type matched neither constant, so the image view keeps its layout
		// default.
		if (bitmap != null)
			imgQRCode.setImageBitmap(bitmap);
	}
	
	private void PageInit()
	{
		// When the network check fails no query runs and the name, phone and address views keep
		// their layout texts.
		if (APPUtils.Network_Check(thisContext))
		{
			AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>()
			{
				@Override
				public void onCallEarliest() throws Exception
				{
				}
			},
		
			new Callable<ReturnValue>()
			{
				@Override
				public ReturnValue call() throws Exception
				{
					ContentValues params = new ContentValues();
					params.put("store_id", mValue.optString("Store_ID"));
					
					JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "http://cgi.service.example/mobile/biz/store/info", params);
					ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
					
					// On success the data object replaces the whole response as ReturnObject, so
					// the callback reads Store_Name and the other fields straight from it.
					if (!retValue.HasError)
					{
						jsonValue = jsonValue.optJSONObject("data");
						retValue.ReturnObject = jsonValue;
					}
					
					return retValue;
				}
			},
			
			new Callback<ReturnValue>()
			{
				@Override
				public void onCallback(ReturnValue pCallbackValue) throws JSONException
				{
					// A failed query shows the returned message and closes the dialog rather than
					// leaving the detail fields empty.
					if (pCallbackValue.HasError)
					{
						CommonUtils.showToask(thisContext, pCallbackValue.Message);
						finish();
					}
					else
					{
						JSONObject jsonValue = (JSONObject)pCallbackValue.ReturnObject;
						
						txtStoreName.setText(jsonValue.optString("Store_Name"));
						txtStorePhone.setText(jsonValue.optString("Phone"));
						txtStoreAddress.setText(jsonValue.optString("Address"));
						
						APPUtils.displayImage(jsonValue.optString("Photo"), imgStorePhoto);
					}
				}
			});
		}
	}
	
	private void PageInitEmployee()
	{
		if (APPUtils.Network_Check(thisContext))
		{
			AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>()
			{
				@Override
				public void onCallEarliest() throws Exception
				{
				}
			},
			
			new Callable<ReturnValue>()
			{
				@Override
				public ReturnValue call() throws Exception
				{
					ContentValues params = new ContentValues();
					// The employee comes from the logged-in UserData, not from mValue, which in
					// this mode supplies only the QrCode.
					params.put("employee_id", UserData.Employee_ID);
					
					JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "http://cgi.service.example/mobile/biz/employee/info", params);
					ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
					
					if (!retValue.HasError)
					{
						jsonValue = jsonValue.optJSONObject("data");
						retValue.ReturnObject = jsonValue;
					}
					
					return retValue;
				}
			},
			
			new Callback<ReturnValue>()
			{
				@Override
				public void onCallback(ReturnValue pCallbackValue) throws JSONException
				{
					if (pCallbackValue.HasError)
					{
						CommonUtils.showToask(thisContext, pCallbackValue.Message);
						finish();
					}
					else
					{
						JSONObject jsonValue = (JSONObject)pCallbackValue.ReturnObject;
						
						// The store views are reused: RealName goes in the name slot and Position
						// in the address slot.
						txtStoreName.setText(jsonValue.optString("RealName"));
						txtStorePhone.setText(jsonValue.optString("Phone"));
						txtStoreAddress.setText(jsonValue.optString("Position"));
						
						APPUtils.displayImage(jsonValue.optString("Photo"), imgStorePhoto);
					}
				}
			});
		}
	}
}
