/*
 * Lists the stores the user can bind to and binds the one they check. Pagenit loads the store list
 * into mBoundStoreList, which the adapter shows as one check box per store, tagged with its
 * Store_ID. Checking a box stores that ID in iBoundStoreID and starts doBoundStoreID. Binding
 * posts the ID and fetches the user info again. If UserData.Store_ID is then non-negative, it
 * flags the home and store fragments for reload and closes.
 */
package com.dalveria.biz;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.dalveria.biz.utils.APPUtils;
import com.dalveria.biz.utils.ActivityBase;
import com.dalveria.biz.utils.InterfaceUtils;
import com.dalveria.biz.utils.UserData;

import koc.common.asynctask.AsyncTaskUtils;
import koc.common.asynctask.CallEarliest;
import koc.common.asynctask.Callable;
import com.shenglian.utils.utils.CommonUtils;
import koc.common.utils.ReturnValue;

import org.json.JSONArray;
import org.json.JSONObject;

public class Dialog_BoundStore extends ActivityBase {
	/**
	 * This stays null until Pagenit runs with the network check passing, and getCount returns 0
	 * while it is null.
	 */
	private JSONArray mBoundStoreList;
	private BaseAdapter mBoundStoreAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return mBoundStoreList == null ? 0 : mBoundStoreList.length();
		}

		@Override
		public JSONObject getItem(int position) {
			return mBoundStoreList.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new CheckBox is built for every row and convertView is not reused, so each row
			// gets a fresh listener and tag.
			CheckBox checkBox = new CheckBox(thisContext);
			checkBox.setTextSize(14);
			checkBox.setTextColor(getResources().getColor(
					R.color.text_color_black));

			JSONObject mValue = getItem(position);

			checkBox.setText(mValue.optString("Store_Name") + "\n"
					+ mValue.optString("Address"));
			// The tag carries the store ID to the listener. org.json's optInt gives 0 if Store_ID
			// is missing.
			checkBox.setTag(mValue.optInt("Store_ID"));
			checkBox.setOnCheckedChangeListener(checkBox_Linstner);

			return checkBox;
		}
	};
	private ListView lvBoundStoreList;
	/**
	 * A value of -1 means no store has been chosen yet, and doBoundStoreID returns early for any
	 * negative value.
	 */
	private int iBoundStoreID = -1;
	

	private CompoundButton.OnCheckedChangeListener checkBox_Linstner = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Only checking a box triggers a bind. Unchecking does nothing, and the other boxes
			// are left as they are.
			if (isChecked) {
				iBoundStoreID = ((Integer)buttonView.getTag()).intValue();
				doBoundStoreID();
			}
			
		}
	};
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_boundstore);
		Init();
		findViewById(R.id.txtCancel).setOnClickListener(Back_OnClick);
		findViewById(R.id.txtClose).setOnClickListener(Back_OnClick);

		lvBoundStoreList = (ListView) findViewById(R.id.lvBoundStoreList);
		lvBoundStoreList.setAdapter(mBoundStoreAdapter);

		Pagenit();
	}

	private void Pagenit() {
		if (APPUtils.Network_Check(thisContext)) {
			// Starting from an empty array means the callback appends into a fresh list rather
			// than adding to an earlier one.
			mBoundStoreList = new JSONArray();
			AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {

				@Override
				public void onCallEarliest() throws Exception {
				}
			}, new Callable<ReturnValue>() {
				@Override
				public ReturnValue call() throws Exception {

					ContentValues params = new ContentValues();
					JSONObject jsonObject = InterfaceUtils.Common_Query(
							thisContext,
							"http://cgi.bizapp.example/mobile/biz/user/store_list",
							params);

					ReturnValue retValue = InterfaceUtils
							.checkJSONObject(jsonObject);

					// The data array travels back in ReturnObject, which the callback casts to
					// JSONArray.
					retValue.ReturnObject = jsonObject.optJSONArray("data");

					return retValue;
				}
			}, new koc.common.asynctask.Callback<ReturnValue>() {

				@Override
				public void onCallback(ReturnValue pCallbackValue) {

					if (pCallbackValue.HasError) {
						CommonUtils.showToask(thisActivity,
								pCallbackValue.Message);
					} else {
						JSONArray jsonValue = (JSONArray) pCallbackValue.ReturnObject;
						// Rows are copied one by one into mBoundStoreList, and then the adapter is
						// told to redraw.
						for (int i = 0; i < jsonValue.length(); i++) {
							mBoundStoreList.put(jsonValue.optJSONObject(i));
						}
						mBoundStoreAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	}
	private void doBoundStoreID() {
		if (iBoundStoreID < 0)
			return;
		AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {

			@Override
			public void onCallEarliest() throws Exception {
			}
		}, new Callable<ReturnValue>() {
			@Override
			public ReturnValue call() throws Exception {

				ContentValues params = new ContentValues();
				params.put("store_id", iBoundStoreID);

				ReturnValue retValue = InterfaceUtils
						.checkJSONObject(InterfaceUtils.Common_Query(
								thisContext,
								"http://cgi.bizapp.example/mobile/biz/user/bind_store", params));

				// Refresh the user info so the new store binding is visible
				if (!retValue.HasError)
					retValue = InterfaceUtils.User_Info(thisContext);
				return retValue;
			}
		}, new koc.common.asynctask.Callback<ReturnValue>() {

			@Override
			public void onCallback(ReturnValue pCallbackValue) {

				if (pCallbackValue.HasError) {
					CommonUtils.showToask(thisActivity, pCallbackValue.Message);
				} else {
					// A request that reports no error still counts as failed when
					// UserData.Store_ID is negative after the refresh. The dialog then stays open
					// so another store can be checked.
					if (UserData.Store_ID < 0) {
						CommonUtils.showToask(thisContext, "绑定失败，稍后重试");
						
					}
					else
					{
						CommonUtils.showToask(thisContext, "绑定成功");
						// Both the home and store fragments are flagged for reload before the
						// dialog closes.
						UserData.Reload.Fragment_Main_Home = UserData.Reload.Fragment_Main_Store = true;
						finish();
					}
				}
			}
		});
		
	}

}
