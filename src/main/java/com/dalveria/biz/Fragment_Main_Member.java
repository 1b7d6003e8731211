/*
 * Shows a list with a header that holds a grid. Both adapters take their counts from two JSONArray
 * fields. onCreateView builds the views and sets the shared UserData.Reload.Fragment_Main_Member
 * flag. onResume calls PageInit. When the rights check passes and the flag is set, PageInit
 * replaces both arrays with empty ones, clears the flag, and starts PageData. PageData appends
 * entries and notifies both adapters. Later resumes, such as tab switches, skip the reload until
 * onCreateView runs again and sets the flag.
 */
package com.dalveria.biz;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalveria.biz.utils.APPUtils;
import com.dalveria.biz.utils.FragmentBase;
import com.dalveria.biz.utils.UserData;

import koc.common.asynctask.AsyncTaskUtils;
import koc.common.asynctask.CallEarliest;
import koc.common.asynctask.Callable;
import koc.common.asynctask.Callback;
import koc.common.utils.ReturnValue;

import org.json.JSONArray;
import org.json.JSONObject;

public class Fragment_Main_Member extends FragmentBase {
	/**
	 * 会员列表
	 */
	private ListView mlvMemberList;// 会员列表
	/**
	 * 车辆列表Grid
	 */
	private GridView gvMember_CarLogo;
	/**
	 * 会员列表数据
	 */
	private JSONArray mMemberList;
	/**
	 * 车辆列表数据
	 */
	private JSONArray mMemberCarList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.main_member, container,
				false);
		// This view is inflated with no parent because the ListView adopts it as a header.
		View headerView = inflater.inflate(
				R.layout.main_member_listview_list_header, null);

		Init(fragmentView);

		mlvMemberList = (ListView) fragmentView.findViewById(R.id.mlvMemberList);
		// The header is added before setAdapter, which older Android versions require for
		// ListView.
		mlvMemberList.addHeaderView(headerView);
		// The grid lives in the separately inflated header tree, so it is found through
		// headerView, not fragmentView.
		gvMember_CarLogo = (GridView) headerView
				.findViewById(R.id.gvMember_CarLogo);
		mlvMemberList.setAdapter(MemberList_Adapter);
		gvMember_CarLogo.setAdapter(MemberCarList_Adapter);

		// Setting the flag makes the first onResume after each view creation load data.
		UserData.Reload.Fragment_Main_Member = true;
		return fragmentView;
	}

	private void PageInit() {
		// Both the rights check and the reload flag must hold. Otherwise the arrays and lists are
		// left as they are.
		if (APPUtils.RightCode_Check(thisActivity) && UserData.Reload.Fragment_Main_Member) {
			// 初始化数据
			mMemberList = new JSONArray();
			// Fresh empty arrays make each load start from zero. One load leaves both arrays with
			// length 6, not 12.
			mMemberCarList = new JSONArray();

			if (UserData.Reload.Fragment_Main_Member) {
				// 初始化时，将Reload状态复位。Tab切换时，不再刷新界面
				UserData.Reload.Fragment_Main_Member = false;
				// The flag is cleared before the load starts, so a resume during the load does not
				// start a second one.
				PageData();
			}
		}
	}

	private void PageData() {
		// PageData passes three parts: one shows the header's loading indicator, one whose call
		// returns null, and one that receives that ReturnValue.
		AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
			@Override
			public void onCallEarliest() throws Exception {
				mHeader.Loading_Show();
			}
		}, new Callable<ReturnValue>() {
			@Override
			public ReturnValue call() throws Exception {
				return null;
			}
		}, new Callback<ReturnValue>() {
			@Override
			public void onCallback(ReturnValue pCallbackValue) {
				// The callback ignores pCallbackValue and fills the arrays itself.
				mHeader.Loading_Hide();

				// 模拟在UI上，测试效果
				for (int i = 0; i < 6; i++) {
					// Each pass appends a null entry to both arrays. After the loop, both adapters
					// report 6 items.
					mMemberList.put(null);
					mMemberCarList.put(null);
				}
				// Both adapters are notified so the ListView and the header GridView re-query
				// their counts.
				MemberList_Adapter.notifyDataSetChanged();
				MemberCarList_Adapter.notifyDataSetChanged();
			}
		});
	}

	private BaseAdapter MemberList_Adapter = new BaseAdapter() {

		@Override
		public int getCount() {
			// The null check covers the count query made when the adapter is attached in
			// onCreateView, before onResume has created the array.
			return mMemberList == null ? 0 : mMemberList.length();
		}

		@Override
		public JSONObject getItem(int position) {
			// optJSONObject gives null for a null entry or an out-of-range position. After a load,
			// every position returns null.
			return mMemberList.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				// This adapter inflates through getActivity()'s inflater, while the grid adapter
				// uses thisContext.
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.main_member_listview, null);
				holder.txtMember_UserName = (TextView) convertView
						.findViewById(R.id.txtMember_UserName);
				holder.txtMember_CarName = (TextView) convertView
						.findViewById(R.id.txtMember_CarName);
				holder.txtMember_License = (TextView) convertView
						.findViewById(R.id.txtMember_License);
				holder.txtMember_Phone = (TextView) convertView
						.findViewById(R.id.txtMember_Phone);
				holder.txtMember_LastData = (TextView) convertView
						.findViewById(R.id.txtMember_LastData);
				holder.txtMember_OrderName = (TextView) convertView
						.findViewById(R.id.txtMember_OrderName);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Every member row shows the same fixed strings. Neither position nor getItem is
			// consulted.
			holder.txtMember_UserName.setText("老王");
			holder.txtMember_CarName.setText("宝马X7全尺寸SUV");
			holder.txtMember_License.setText("京SB1234");
			holder.txtMember_Phone.setText("123****1111");
			holder.txtMember_LastData.setText("2015.01.04");
			holder.txtMember_OrderName.setText("洗车：普洗");

			return convertView;
		}

		class ViewHolder {
			TextView txtMember_UserName;
			TextView txtMember_CarName;
			TextView txtMember_License;
			TextView txtMember_Phone;
			TextView txtMember_LastData;
			TextView txtMember_OrderName;
		}

	};

	private BaseAdapter MemberCarList_Adapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return mMemberCarList == null ? 0 : mMemberCarList.length();
		}

		@Override
		public JSONObject getItem(int position) {
			return mMemberCarList.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(thisContext).inflate(
						R.layout.main_member_gridview, null);
				holder.imgMember_CarLog = (ImageView) convertView
						.findViewById(R.id.imgMember_CarLog);
				holder.txtMember_Sum = (TextView) convertView
						.findViewById(R.id.txtMember_Sum);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Every grid cell gets the same icon and count text.
			holder.imgMember_CarLog.setImageResource(R.drawable.icon_001);
			holder.txtMember_Sum.setText("20人");
			return convertView;
		}

		class ViewHolder {
			ImageView imgMember_CarLog;
			TextView txtMember_Sum;
		}

	};

	@Override
	public void onResume() {
		super.onResume();
		PageInit();
	}
}
