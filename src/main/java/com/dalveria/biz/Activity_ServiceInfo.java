/*
 * Edits, creates or deletes one store service. initView picks the mode from the service_id and
 * service_grade extras: when both are positive it is edit mode and PageInit loads the record into
 * the form; otherwise the form starts empty in add mode. The service type is a single choice in a
 * grid, held as index, sent to the server as 2 to the power index and restored with a base-2
 * logarithm. Save and delete both post to the server, then refresh user info, raise the service
 * list reload flag and finish. The shared boolLoading flag lets only one of them run at a time.
 */
package com.dalveria.biz;

import android.content.ContentValues;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.dalveria.biz.utils.APPUtils;
import com.dalveria.biz.utils.ActivityBase;
import com.dalveria.biz.utils.InterfaceUtils;
import com.dalveria.biz.utils.UserData;
import com.shenglian.utils.module.Module_Checkbox;
import com.shenglian.utils.utils.CommonUtils;
import koc.common.utils.ReturnValue;
import com.tendcloud.tenddata.TCAgent;

import koc.common.asynctask.AsyncTaskUtils;
import koc.common.asynctask.CallEarliest;
import koc.common.asynctask.Callable;
import koc.common.asynctask.Callback;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

@EActivity(R.layout.serviceinfo)
public class Activity_ServiceInfo extends ActivityBase {
	@ViewById EditText etEmployeeName, etEmployeeFix, etEmployeeUnFixMin, etEmployeeUnFixMax, etEmployeeDetail;
	@ViewById Module_Checkbox rbFixed, rbRange;
	@ViewById View txtTypeDelete, rlFixed,txtTypeDeleteLine;
	@ViewById GridView gvServiceType;
	
	/**
	 * True while a save or delete request is in flight; both paths check and set it and their
	 * callbacks clear it, so repeated taps are ignored.
	 */
	private boolean boolLoading = false;
	/**
	 * Set only when the intent lacks a positive id or grade; PageInit skips loading when it is
	 * true.
	 */
	private boolean isAdd;
	private int service_id, service_grade;
	/**
	 * Selected position in serviceType, which drives both the grid highlight and the submitted
	 * grade; it defaults to 0, so a new service starts with the first type highlighted.
	 */
	private int index;
	/**
	 * The order matters: each label's position is the exponent of its grade bit, and Type_Listener
	 * maps labels back to the same positions.
	 */
	private String[] serviceType = { "保养", "洗车", "美容", "换胎", "漆面", "修理", "救援" };
	
	@AfterViews
	void initView() {
		Init();
		
		UserData.Reload.Activity_EmployeeEdit = true;
		// The adapter is attached before loading, so notifyDataSetChanged in the load callback can
		// redraw the highlight.
		gvServiceType.setAdapter(gvServiceType_Adapter);
		
		// Missing extras default to -1, which falls into add mode.
		service_id = getIntent().getIntExtra("service_id", -1);
		service_grade = getIntent().getIntExtra("service_grade", -1);
		if (service_id > 0 && service_grade > 0) {
			PageInit();
		}else{
			isAdd = true;
			// Add mode hides the price section, the delete button and its divider; the price
			// section appears once a price option is tapped, through changeCheck.
			rlFixed.setVisibility(View.GONE);
			txtTypeDelete.setVisibility(View.GONE);
			txtTypeDeleteLine.setVisibility(View.GONE);
		}
	}
	
	@Click({R.id.txtTypeEnter1, R.id.txtTypeEnter})
	void Enter_OnClick() {
		// The keyboard is dismissed before submitting; a null manager is skipped.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		}
		
		if(! boolLoading){
			boolLoading = true;
			AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
				@Override
				public void onCallEarliest() throws Exception {
					mHeader.Loading_Show();
				}
			}, new Callable<ReturnValue>() {
				@Override
				public ReturnValue call() throws Exception {
					ContentValues contentValues = new ContentValues();
					// In add mode this sends the -1 default as the id.
					contentValues.put("service_id", service_id);
					contentValues.put("service_name", etEmployeeName.getText().toString());
					// 服务类型以 2 的 index 次方提交
					contentValues.put("service_grade", (int) Math.pow(2, index));
					// price_type is 1 for fixed and 2 for range; all three price fields are sent
					// whatever the type, so a hidden field still carries its text.
					contentValues.put("price_type", rbFixed.getChecked() ? 1 : 2);

					contentValues.put("price", etEmployeeFix.getText().toString());
					contentValues.put("price_min", etEmployeeUnFixMin.getText().toString());
					contentValues.put("price_max", etEmployeeUnFixMax.getText().toString());
					contentValues.put("description", etEmployeeDetail.getText().toString());
					Log.i("service_grade","--"+(int) Math.pow(2, index));
					
					JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "http://cgi.bizapp.example/mobile/biz/store/service_edit", contentValues);
					ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
					
					if (! retValue.HasError) {
						// On success the user info refresh result replaces the edit result, so the
						// callback shows that call's error if the refresh fails.
						retValue = InterfaceUtils.User_Info(thisContext);
					}
					return retValue;
				}
			}, new Callback<ReturnValue>() {
				@Override
				public void onCallback(ReturnValue pCallbackValue) {
					mHeader.Loading_Hide();
					boolLoading = false;
					if (pCallbackValue.HasError) {
						CommonUtils.showToask(thisActivity, pCallbackValue.Message);
					} else {
						// Raises the shared reload flag for the service list screen before
						// closing.
						UserData.Reload.Activity_ServiceList = true;
						CommonUtils.showToask(thisActivity, "编辑成功");
						
						APPUtils.HideSoftInputBoard(thisActivity);
						finish();
					}
				}
			});
		}
	}
	
	@Click({R.id.txtTypeCancel, R.id.txtTypeDelete})
	void Delete_OnClick(View view) {
		switch (view.getId()) {
			case R.id.txtTypeCancel:
				finish();
				break;
			case R.id.txtTypeDelete:
				if (service_id > 0) {
					APPUtils.Dialog_Prompt_Open(thisActivity, "{fa-warning} 确认删除此服务信息吗？", "此次删除后不可恢复，请谨慎操作。", "{fa-check} 确定删除", "{fa-times} 取消返回", 912);
				}
				break;
		}
	}
	
	@Click({R.id.linetEmployeeName, R.id.linetEmployeeFix, R.id.linetEmployeeUnFixMin, R.id.linetEmployeeUnFixMax})
	void getFocus(View v){
		switch (v.getId()) {
		case R.id.linetEmployeeName:
			etEmployeeName.requestFocus();
			break;
		case R.id.linetEmployeeFix:
			etEmployeeFix.requestFocus();
			break;
		case R.id.linetEmployeeUnFixMin:
			etEmployeeUnFixMin.requestFocus();
			break;
		case R.id.linetEmployeeUnFixMax:
			etEmployeeUnFixMax.requestFocus();
			break;
		}
	}
	
	private void PageInit() {
		// Loads only in edit mode and only when the rights and network checks pass; it runs once
		// from initView, not on resume.
		if (APPUtils.RightCode_Check(thisActivity) && !isAdd)
		if(APPUtils.Network_Check(thisContext)){
			AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
				@Override
				public void onCallEarliest() throws Exception {
					mHeader.Loading_Show();
				}
			}, new Callable<ReturnValue>() {
				@Override
				public ReturnValue call() throws Exception {
					ContentValues contentValues = new ContentValues();
					contentValues.put("service_id", service_id);
					contentValues.put("service_grade", service_grade);

					JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "http://cgi.bizapp.example/mobile/biz/store/service_info", contentValues);
					ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
					if (! retValue.HasError) {
						jsonValue = jsonValue.optJSONObject("data");
						retValue.ReturnObject = jsonValue;
					}
					return retValue;
				}
			}, new Callback<ReturnValue>() {
				@Override
				public void onCallback(ReturnValue pCallbackValue) {
					mHeader.Loading_Hide();
					if (pCallbackValue.HasError) {
						CommonUtils.showToask(thisActivity, pCallbackValue.Message);
					} else {
						JSONObject returnObject = (JSONObject) pCallbackValue.ReturnObject;

						etEmployeeName.setText(returnObject.optString("Service_Name"));
						etEmployeeDetail.setText(returnObject.optString("Description"));
						// Price_Type 1 shows the fixed price field; any other value is treated as
						// a range and fills min and max.
						if (returnObject.optInt("Price_Type") == 1) {
							changeCheck(R.id.rbFixed);
							etEmployeeFix.setText(returnObject.optString("Price"));
						} else {
							changeCheck(R.id.rbRange);
							
							etEmployeeUnFixMax.setText(returnObject.optString("Price_Max"));
							etEmployeeUnFixMin.setText(returnObject.optString("Price_Min"));
						}
						
						// Service_Grade = 2^index，取以 2 为底的对数还原下标
						index = (int) (Math.log(returnObject.optInt("Service_Grade")) / Math.log(2));
						// index was just recomputed from Service_Grade: 8 gives log 8 / log 2 = 3,
						// the fourth label. A grade of 0 or a missing grade makes the log negative
						// infinity, the cast gives Integer.MIN_VALUE, and no cell is highlighted.
						gvServiceType_Adapter.notifyDataSetChanged();
					}
				}
			});
		}
	}
	
	/**
	 * Switches the price section between fixed and range. It shows rlFixed, shows one input row
	 * and hides the other, greys the unselected label and sets both checkboxes so exactly one is
	 * checked. Enter_OnClick reads that checkbox state for price_type.
	 */
	private void changeCheck(int viewId) {
		switch (viewId) {
		case R.id.rbFixed:
			rlFixed.setVisibility(View.VISIBLE);
			findViewById(R.id.linFixed).setVisibility(View.VISIBLE);
			findViewById(R.id.linRange).setVisibility(View.GONE);
			
			((TextView) findViewById(R.id.txtFixed)).setTextColor(getResources().getColor(R.color.ui_gray_08));
			((TextView) findViewById(R.id.txtRange)).setTextColor(getResources().getColor(R.color.ui_gray_02));
			((Module_Checkbox) findViewById(R.id.rbFixed)).setChecked(true);
			((Module_Checkbox) findViewById(R.id.rbRange)).setChecked(false);
			break;
		case R.id.rbRange:
			rlFixed.setVisibility(View.VISIBLE);
			findViewById(R.id.linFixed).setVisibility(View.GONE);
			findViewById(R.id.linRange).setVisibility(View.VISIBLE);
			
			((TextView) findViewById(R.id.txtFixed)).setTextColor(getResources().getColor(R.color.ui_gray_02));
			((TextView) findViewById(R.id.txtRange)).setTextColor(getResources().getColor(R.color.ui_gray_08));
			((Module_Checkbox) findViewById(R.id.rbRange)).setChecked(true);
			((Module_Checkbox) findViewById(R.id.rbFixed)).setChecked(false);
			break;
		}
	}
	
	@Click({R.id.linFixedCheck, R.id.rbFixed, R.id.linRangeCheck, R.id.rbRange})
	void Price_RadioClick(View v) {
		switch (v.getId()) {
			case R.id.linFixedCheck:
			case R.id.rbFixed:
				changeCheck(R.id.rbFixed);
				break;
			case R.id.linRangeCheck:
			case R.id.rbRange:
				changeCheck(R.id.rbRange);
				break;
		}
	}

	/**
	 * Grid over the seven serviceType labels; each item's id is its position.
	 */
	private BaseAdapter gvServiceType_Adapter = new BaseAdapter() {
		public int getCount() {
			return serviceType.length;
		}

		public Object getItem(int position) {
			return serviceType[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder ;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(thisContext).inflate(R.layout.service_gridview, null);
				holder.txtType = (TextView) convertView.findViewById(R.id.itemType);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			// Cells are recycled, so every bind first clears the highlight and then re-highlights
			// the cell at index, if any.
			holder.txtType.setBackgroundResource(0);
			holder.txtType.setTextColor(getResources().getColor(R.color.ui_gray_02));
			
			if (position == index) {
				holder.txtType.setBackgroundResource(R.drawable.button_red_radius);
				holder.txtType.setTextColor(getResources().getColor(R.color.ui_gray_04));
			}
			holder.txtType.setText(serviceType[position]);
			// All cells share one listener, which identifies the tapped type by its text.
			holder.txtType.setOnClickListener(Type_Listener);
			return convertView;
		}
	    class ViewHolder{
	    	TextView txtType;
	    }
	};
	private OnClickListener Type_Listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			TextView tv = (TextView) v ;
			
			// This text matching must stay in step with the serviceType order; unmatched text,
			// including "+", leaves index unchanged.
			if ("保养".equals(tv.getText())) index = 0;
			else if ("洗车".equals(tv.getText())) index = 1;
			else if ("美容".equals(tv.getText())) index = 2;
			else if ("换胎".equals(tv.getText())) index = 3;
			else if ("漆面".equals(tv.getText())) index = 4;
			else if ("修理".equals(tv.getText())) index = 5;
			else if ("救援".equals(tv.getText())) index = 6;
			else if ("+".equals(tv.getText()));

			// Redraws the grid so the highlight follows the new index.
			gvServiceType_Adapter.notifyDataSetChanged();
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		TCAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a positive result for request 912, the delete confirmation, starts the delete
		// request.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 912:
					// Shares the boolLoading guard with save, so a delete is ignored while a save
					// is running.
					if(!boolLoading){
						boolLoading = true ;
						AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
							@Override
							public void onCallEarliest() throws Exception {
								mHeader.Loading_Show();
							}
						}, new Callable<ReturnValue>() {
							@Override
							public ReturnValue call() throws Exception {
								ContentValues contentValues = new ContentValues();
								contentValues.put("service_id", service_id);
								JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "http://cgi.bizapp.example/mobile/biz/store/service_delete", contentValues);
								ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
								if (! retValue.HasError) {
									// As with save, a successful delete is followed by a user info
									// refresh, and the callback reports that refresh's result.
									retValue = InterfaceUtils.User_Info(thisContext);
								}
								return retValue;
							}
						}, new Callback<ReturnValue>() {
							@Override
							public void onCallback(ReturnValue pCallbackValue) {
								mHeader.Loading_Hide();
								boolLoading = false;
								if (pCallbackValue.HasError) {
									CommonUtils.showToask(thisActivity, pCallbackValue.Message);
								} else {
									UserData.Reload.Activity_ServiceList = true;
									CommonUtils.showToask(thisActivity, "删除成功");
									finish();
								}
							}
						});
					}
					break;
			}
		}
	}
}
