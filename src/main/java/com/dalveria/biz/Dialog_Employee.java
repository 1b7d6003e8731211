/*
 * Lets the user edit an existing employee, whose id comes from the launching intent. On the first
 * resume where the checks pass, it fetches the store list and the employee record in parallel. The
 * store list fills the spinner and preselects the current user's store. The record fills the name
 * and phone fields and builds one checkbox per permission entry. On confirm, the checked
 * permission codes are joined into a comma string and posted with the name, phone and chosen
 * store. boolLoading limits loading to one time, and boolBinding blocks a second submit while one
 * is running.
 */
package com.dalveria.biz;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalveria.biz.utils.APPUtils;
import com.dalveria.biz.utils.ActivityBase;
import com.dalveria.biz.utils.InterfaceUtils;
import com.dalveria.biz.utils.UserData;

import java.util.ArrayList;

import koc.common.asynctask.AsyncTaskUtils;
import koc.common.asynctask.CallEarliest;
import koc.common.asynctask.Callable;
import com.shenglian.utils.utils.CommonUtils;
import koc.common.utils.ReturnValue;
import com.shenglian.utils.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class Dialog_Employee extends ActivityBase {

	private GridView gvEmployeePower;

	/**
	 * Read from the "Employee_ID" intent extra, which defaults to -1 when the extra is absent.
	 */
	private int iEmployee_id;
	private Spinner spEmployeeStore;
	/**
	 * Written by setEmployeeStore from UserData.Store_ID, and later by the spinner listener from
	 * the selected row's tag.
	 */
	private int iStore_id;
	private EditText txtEmployeePhone;
	private String strEmployee_Phone = "";
	private EditText txtEmployeeName;
	private String strEmployee_Name;
	/**
	 * Rebuilt by getEmployeePower just before each submit and sent as the "right" parameter.
	 */
	private String strPower = "";
	/**
	 * Set true only once onCreate accepts the id. PageInit clears it before loading, so data loads
	 * once. If the right or network check fails, it stays true and the next resume tries again.
	 */
	private boolean boolLoading = false;
	/**
	 * Guards against overlapping edit requests. Every branch of setEmployeeEdit, and the async
	 * callback, sets it back to false.
	 */
	private boolean boolBinding = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_employee);
		Init();

		iEmployee_id = getIntent().getIntExtra("Employee_ID", -1);
		// Ids of zero or below close the activity. No listeners are attached, and boolLoading
		// stays false, so PageInit never loads anything.
		if (iEmployee_id <= 0) {
			CommonUtils.showToask(thisContext, "员工ID不存在");
			finish();
		} else {
			findViewById(R.id.txtClose).setOnClickListener(Back_OnClick);
			findViewById(R.id.txtCancel).setOnClickListener(Back_OnClick);
			findViewById(R.id.txtEnter).setOnClickListener(Enter_Listner);
			txtEmployeeName = (EditText) findViewById(R.id.txtEmployeeName);
			txtEmployeePhone = (EditText) findViewById(R.id.txtEmployeePhone);
			spEmployeeStore = (Spinner) findViewById(R.id.spEmployeeStore);
			gvEmployeePower = (GridView) findViewById(R.id.gvEmployeePower);

			spEmployeeStore.setOnItemSelectedListener(ItemSelectedListener);
			spEmployeeStore.setAdapter(mBoundStoreAdapter);
			gvEmployeePower.setAdapter(EmployeePowerAdapter);

			boolLoading = true;
		}
	}

	private void PageInit() {
		if (APPUtils.RightCode_Check(thisActivity) && APPUtils.Network_Check(thisContext) && boolLoading) {
			boolLoading = false;
			PageDatamStoreList();
			PageDataInfo();
		}
	}

	private JSONArray mStoreList;
	private void PageDatamStoreList() {
		// Reset before the request. The adapter reads this field, so the spinner stays empty until
		// the callback appends rows.
		mStoreList = new JSONArray();
		AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
			public void onCallEarliest() throws Exception {}
		}, new Callable<ReturnValue>() {
			public ReturnValue call() throws Exception {
				ContentValues params = new ContentValues();

				JSONObject jsonObject = InterfaceUtils.Common_Query(thisContext,
						"http://api.autoshop.example/mobile/biz/user/store_list", params);
				ReturnValue retValue = InterfaceUtils
						.checkJSONObject(jsonObject);
				// Assigned even when the check reports an error. The callback tests HasError
				// before it uses this value.
				retValue.ReturnObject = jsonObject.optJSONArray("data");
				return retValue;
			}
		}, new koc.common.asynctask.Callback<ReturnValue>() {
			public void onCallback(ReturnValue pCallbackValue) {
				if (pCallbackValue.HasError) {
					CommonUtils.showToask(thisActivity, pCallbackValue.Message);
				} else {
					JSONArray jsonValue = (JSONArray) pCallbackValue.ReturnObject;
					for (int i = 0; i < jsonValue.length(); i++) {
						mStoreList.put(jsonValue.optJSONObject(i));
					}
					mBoundStoreAdapter.notifyDataSetChanged();

					// Must run after the rows are appended, because it searches mStoreList for the
					// user's store.
					setEmployeeStore();
				}
			}
		});
	}
	
	private BaseAdapter mBoundStoreAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			// The adapter is attached in onCreate before the list exists, so a null list counts as
			// empty.
			return mStoreList == null ? 0 : mStoreList.length();
		}

		@Override
		public JSONObject getItem(int position) {
			return mStoreList.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh TextView is built for every call and convertView is ignored.
			TextView txtStore = new TextView(thisContext);
			txtStore.setTextSize(11);
			txtStore.setTextColor(getResources().getColor(R.color.text_color_black));
			txtStore.setBackgroundColor(getResources().getColor(R.color.ui_while));

			JSONObject mValue = getItem(position);
			txtStore.setText(mValue.optString("Store_Name") + "\n" + mValue.optString("Address"));
			// The Store_ID is boxed as an Integer tag, which ItemSelectedListener unboxes to set
			// iStore_id.
			txtStore.setTag(mValue.optInt("Store_ID"));
			return txtStore;
		}
	};

	private JSONArray mPowerCode;
	private void PageDataInfo() {
		mPowerCode = new JSONArray();
		AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
			public void onCallEarliest() throws Exception {}
		}, new Callable<ReturnValue>() {
			public ReturnValue call() throws Exception {
				ContentValues params = new ContentValues();
				params.put("employee_id", iEmployee_id);
				JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "http://api.autoshop.example/mobile/biz/user/employee_info", params);
				ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);

				if (!retValue.HasError) {
					// Only on success is the "data" object unwrapped into ReturnObject.
					jsonValue = jsonValue.optJSONObject("data");
					retValue.ReturnObject = jsonValue;
				}
				return retValue;
			}
		}, new koc.common.asynctask.Callback<ReturnValue>() {
			public void onCallback(ReturnValue pCallbackValue) {
				if (pCallbackValue.HasError) {
					CommonUtils.showToask(thisActivity, pCallbackValue.Message);
				} else {
					JSONObject returnObject = (JSONObject) pCallbackValue.ReturnObject;
					strEmployee_Phone = returnObject.optString("Phone");
					strEmployee_Name = returnObject.optString("RealName");
					txtEmployeeName.setText(strEmployee_Name);
					txtEmployeePhone.setText(strEmployee_Phone);

					// Each RightCode element is a group whose "List" array holds entries with
					// Text, Code and Checked fields.
					JSONArray jsonValue = returnObject.optJSONArray("RightCode");
					for (int i = 0; i < jsonValue.length(); i++) {
						mPowerCode.put(jsonValue.optJSONObject(i));
					}
					addEmployeePowerCheckBox();
				}
			}
		});
	}

	private void setEmployeeStore() {
		// If no row has this Store_ID, iStore_id keeps the user's store id and the spinner
		// selection is not changed.
		iStore_id = UserData.Store_ID;
		for (int i = 0; i < mStoreList.length(); i++) {
			if (iStore_id == mStoreList.optJSONObject(i).optInt("Store_ID")) {
				// Selecting a row fires ItemSelectedListener, which sets iStore_id again from that
				// row's tag.
				spEmployeeStore.setSelection(i, true);
				break;
			}
		}
	}

	private ArrayList<CheckBox> mPowerCodeBox;
	private void addEmployeePowerCheckBox() {
		// The checkboxes are created once here and the adapter hands them out as row views. Their
		// checked state therefore lives in these objects, which getEmployeePower reads later.
		mPowerCodeBox = new ArrayList<CheckBox>();
		for (int i = 0; i < mPowerCode.length(); i++) {
			JSONArray ThisValueList = mPowerCode.optJSONObject(i).optJSONArray("List");
			// A group with an empty List adds no checkbox.
			if (ThisValueList.length() > 0) {
				for (int j = 0; j < ThisValueList.length(); j++) {
					JSONObject mValue = ThisValueList.optJSONObject(j);

					CheckBox checkBox = new CheckBox(thisContext);
					checkBox.setTextSize(12);
					checkBox.setTextColor(getResources().getColor(R.color.text_color_black));
					checkBox.setText(mValue.optString("Text"));
					checkBox.setTag(mValue.optString("Code"));
					// Only Checked equal to 1 starts ticked; any other value starts unticked.
					checkBox.setChecked(mValue.optInt("Checked") == 1 ? true : false);
					mPowerCodeBox.add(checkBox);
				}
			}
		}
		EmployeePowerAdapter.notifyDataSetChanged();
	}

	private BaseAdapter EmployeePowerAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return mPowerCodeBox == null ? 0 : mPowerCodeBox.size();
		}

		@Override
		public CheckBox getItem(int position) {
			return mPowerCodeBox.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Returns the stored CheckBox itself rather than a recycled view, so the user's
			// toggles persist.
			return getItem(position);
		}
	};
	
	private void getEmployeePower() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < EmployeePowerAdapter.getCount(); i++) {
			View child = (View) EmployeePowerAdapter.getItem(i);
			if (child instanceof CheckBox) {
				CheckBox box = (CheckBox) child;
				if (box.isChecked()) {
					// Each checked code gets a trailing comma. For example, checked codes "a" and
					// "b" give "a,b,", and the final comma is removed below to give "a,b".
					sb.append((((String) box.getTag()) + ",").trim());
				}
			}
		}
		// With nothing checked, an empty string is sent.
		strPower = "";
		if (sb.length() > 0) {
			strPower = sb.deleteCharAt(sb.length() - 1).toString();
		}
	}

	private View.OnClickListener Enter_Listner = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Permissions are collected first, so the request carries the current checkbox state.
			getEmployeePower();
			setEmployeeEdit();
		}
	};

	private void setEmployeeEdit() {
		if (!boolBinding) {
			boolBinding = true;
			// Values come from the edit fields, so any changes the user typed replace the loaded
			// values.
			strEmployee_Phone = txtEmployeePhone.getText().toString();
			strEmployee_Name = txtEmployeeName.getText().toString();

			if (iEmployee_id >= 0 && iStore_id >= 0) {
				// The phone must be non-empty and pass isMobileNO, and the name must be non-empty,
				// before any request is made.
				if (!TextUtils.isEmpty(strEmployee_Phone) && StringUtils.isMobileNO(strEmployee_Phone)) {
					if (TextUtils.isEmpty(strEmployee_Name)) {
						boolBinding = false;
						CommonUtils.showToask(thisContext, "请输入正确员工");
					} else {
						AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
							public void onCallEarliest() throws Exception {}
						}, new Callable<ReturnValue>() {
							public ReturnValue call() throws Exception {
								ContentValues params = new ContentValues();
								params.put("employee_id", iEmployee_id);
								params.put("store_id", iStore_id);
								params.put("phone", strEmployee_Phone);
								params.put("realname", strEmployee_Name);
								params.put("right", strPower);
								JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "http://api.autoshop.example/mobile/biz/user/employee_edit", params);
								ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
								// After a successful edit, the current user's info is refreshed on
								// the background thread.
								if (!retValue.HasError) {
									// 更新用户信息
									InterfaceUtils.User_Info(thisContext);
								}
								return retValue;
							}
						}, new koc.common.asynctask.Callback<ReturnValue>() {
							public void onCallback(ReturnValue pCallbackValue) {
								boolBinding = false;
								if (pCallbackValue.HasError) {
									CommonUtils.showToask(thisActivity,pCallbackValue.Message);
								} else {
									// Flags the employee list screen to reload its data.
									UserData.Reload.Activity_EmployeeList = true;
									CommonUtils.showToask(thisActivity, "编辑成功");
									finish();
								}
							}
						});
					}
				} else {
					boolBinding = false;
					CommonUtils.showToask(thisContext, "请输入正确手机号");
				}
			} else {
				// A negative employee or store id clears the guard without any message.
				boolBinding = false;
			}
		}
	}

	private AdapterView.OnItemSelectedListener ItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
			// The view is a row built by mBoundStoreAdapter, so its tag is the Store_ID Integer.
			iStore_id = (Integer) view.getTag();
		}

		public void onNothingSelected(AdapterView<?> adapterView) {}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, but boolLoading makes the loading happen only once.
		PageInit();
	}
}
