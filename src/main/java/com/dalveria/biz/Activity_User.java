/*
 * A member statistics screen. PageInit runs on resume and on pull-to-refresh, but only loads when
 * the shared UserData.Reload.Fragment_Main_Member flag is set and no load is running. A load is a
 * chain of background requests. The first fetches the operation summary into mOperation and then
 * the brand counts. The second fetches a page of members. When the member callback succeeds it
 * fills the count labels, the brand grid, the member list, the expiry figures and a daily line
 * chart from mOperation's "Report" array. boolPageLoading stays true from the start of PageData
 * until either chain callback ends it.
 */
package com.dalveria.biz;

import android.content.ContentValues;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalveria.biz.utils.APPUtils;
import com.dalveria.biz.utils.ActivityBase;
import com.dalveria.biz.utils.InterfaceUtils;
import com.dalveria.biz.utils.PullToRefreshUtils;
import com.dalveria.biz.utils.UserData;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.ValueFormatter;
import com.shenglian.utils.module.Module_EditText;
import com.shenglian.utils.module.Module_GridView;
import com.shenglian.utils.utils.CommonUtils;
import koc.common.utils.ReturnValue;
import com.shenglian.utils.utils.StringUtils;
import com.tendcloud.tenddata.TCAgent;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

import koc.common.asynctask.AsyncTaskUtils;
import koc.common.asynctask.CallEarliest;
import koc.common.asynctask.Callable;
import koc.common.utils.DateUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONObject;

@EActivity(R.layout.user)
public class Activity_User extends ActivityBase {

	@ViewById(R.id.mHeader)
	Module_Header mHeader;
	@ViewById(R.id.mgvBrandList)
	Module_GridView mgvBrandList;
	@ViewById(R.id.etSearch)
	Module_EditText etSearch;
	@ViewById(R.id.txtSearchEnter)
	View txtSearchEnter;
	@ViewById(R.id.txtMember_News)
	TextView txtMember_News;
	@ViewById(R.id.txtMember_Pay)
	TextView txtMember_Pay;
	@ViewById(R.id.mlvUserList)
	ListView mlvUserList;
	@ViewById(R.id.linCarUser)
	View linCarUser;
	@ViewById(R.id.linNewUser)
	View linNewUser;
	@ViewById(R.id.txtMaintenance)
	TextView txtMaintenance;
	@ViewById(R.id.txtInsure)
	TextView txtInsure;
	@ViewById(R.id.txtYearInspection)
	TextView txtYearInspection;
	@ViewById(R.id.ptrPullToRefresh)
	PtrFrameLayout ptrPullToRefresh;

	/**
	 * Text that is only spaces is not empty, so it still navigates with that text as the search
	 * term.
	 */
	@Click(R.id.txtSearchEnter)
	void SearchEnter() {
		if (etSearch.getText().toString().isEmpty()) {
			CommonUtils.showToask(thisContext, "内容不能为空");
		} else {
			APPUtils.UserList_To(thisActivity, etSearch.getText().toString());
		}
	}

	/**
	 * Opens the member list with no brand or keyword filter.
	 */
	@Click(R.id.NewUserMore)
	void NewUserMore() {
		APPUtils.UserList_To(thisActivity);
	}

	/**
	 * Caps the brand grid's item count and is also sent to the server as brand_count.
	 */
	private int iBrand_count = 15;

	/**
	 * Set at the start of PageData and cleared only in a callback of the chain. It blocks both
	 * PageInit and PageData, so a second resume or refresh cannot start an overlapping load.
	 */
	private boolean boolPageLoading = false;

	/**
	 * Holds the whole response at first and is then replaced by its "data" object. The callbacks
	 * and the chart read it later, from the same load that set it.
	 */
	private JSONObject mOperation;

	private JSONArray mMemberBrandList;
	/**
	 * getCount returns the smaller of the array length and iBrand_count. For example, 20 brands
	 * give 15 cells and a null array gives 0.
	 */
	private BaseAdapter BrandList_Adapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return mMemberBrandList == null ? 0 : (mMemberBrandList.length() > iBrand_count ? iBrand_count : mMemberBrandList
					.length());

		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public JSONObject getItem(int position) {
			return mMemberBrandList.optJSONObject(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final JSONObject mValue = getItem(position);
			ViewHolder holder;
			// The click listener is attached only once per inflated view. Recycled views keep it,
			// and the tag set below gives each click the current brand.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(thisContext).inflate(R.layout.main_user_gridview_brandlist, null);
				holder.ItemBrandContent = convertView.findViewById(R.id.ItemBrandContent);
				holder.ItemLogo = (ImageView) convertView.findViewById(R.id.ItemLogo);
				holder.ItemName = (TextView) convertView.findViewById(R.id.ItemName);

				holder.ItemBrandContent.setOnClickListener(NewUserMore_OnClickListener);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (mValue != null) {
				APPUtils.displayImage(mValue.optString("Brand_Logo"), holder.ItemLogo, true);
				// Concatenating with "" turns the int into text. A missing Count shows as 0.
				holder.ItemName.setText("" + mValue.optInt("Count"));
				// Stored as an Integer. NewUserMore_OnClickListener turns it back into an int with
				// StringUtils.ToInt.
				holder.ItemBrandContent.setTag(mValue.optInt("Brand_ID"));
			}

			return convertView;
		}

		class ViewHolder {
			View ItemBrandContent;
			ImageView ItemLogo;
			TextView ItemName;
		}
	};

	/**
	 * Opens the member list filtered by the brand ID carried in the clicked cell's tag.
	 */
	private View.OnClickListener NewUserMore_OnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			APPUtils.UserList_To(thisActivity, StringUtils.ToInt(v.getTag()));
		}
	};

	/**
	 * Unlike the brand grid, every entry of mMemberList is shown, with no cap.
	 */
	private BaseAdapter UserList_Adapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return mMemberList == null ? 0 : mMemberList.length();
		}

		@Override
		public JSONObject getItem(int position) {
			return mMemberList.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final JSONObject mValue = getItem(position);
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(thisContext).inflate(R.layout.user_listview, null);
				holder.ItemComtent = convertView.findViewById(R.id.ItemContent);
				holder.imgCarLogo = (ImageView) convertView.findViewById(R.id.imgCarLogo);
				holder.imgOrderStatu = (ImageView) convertView.findViewById(R.id.imgOrderStatu);
				holder.txtUserInfo = (TextView) convertView.findViewById(R.id.txtUserInfo);
				holder.txtTime = (TextView) convertView.findViewById(R.id.txtTime);
				holder.txtCarInfo = (TextView) convertView.findViewById(R.id.txtCarInfo);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (mValue != null) {
				// The tag is a String, which MemberInfo_To_OnClickListener casts back when the row
				// is clicked.
				holder.ItemComtent.setTag(mValue.optString("User_ID"));
				holder.ItemComtent.setOnClickListener(MemberInfo_To_OnClickListener);
				holder.txtTime.setText(DateUtils.TransformDate(mValue.optString("Create_Date"), "MM/dd HH:mm"));

				Date date = DateUtils.parse(mValue.optString("Create_Date"), "yyyy-MM-dd hh:mm:ss");
				// The badge is hidden first so a recycled row that showed it does not keep it. The
				// threshold 604800000 ms is 7 × 86,400,000 ms. If parsing fails, the date is null
				// and the badge stays hidden.
				holder.imgOrderStatu.setVisibility(View.GONE);
				// mark users created within the last 7 days
				if (date != null && System.currentTimeMillis() - date.getTime() < 604800000) {
					holder.imgOrderStatu.setVisibility(View.VISIBLE);
				}
				APPUtils.displayImage(mValue.optString("Brand_Logo"), holder.imgCarLogo, true);
				holder.txtCarInfo.setText(mValue.optString("Brand_Name") + mValue.optString("Line_Name"));
				// The text is License, two spaces, then the masked phone. When License is empty,
				// the next line replaces it with the masked phone alone.
				holder.txtUserInfo.setText(mValue.optString("License") + "  " + APPUtils.HidePhone(mValue.optString("Phone")));
				if (TextUtils.isEmpty(mValue.optString("License"))) {
					holder.txtUserInfo.setText(APPUtils.HidePhone(mValue.optString("Phone")));
				}
			}
			return convertView;
		}

		class ViewHolder {
			View ItemComtent;
			ImageView imgCarLogo;
			ImageView imgOrderStatu;
			TextView txtUserInfo;
			TextView txtTime;
			TextView txtCarInfo;
		}
	};
	/**
	 * Opens the member detail for the User_ID string stored on the row.
	 */
	private View.OnClickListener MemberInfo_To_OnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			APPUtils.MemberInfo_To(thisActivity, (String) v.getTag());
		}
	};

	/**
	 * 用户数据
	 */
	private boolean P_Get = true;
	/**
	 * Page index. The request offset is P_Current × iDisplayLength: 0 gives offset 0, and after
	 * one success it becomes 1, giving offset 15. PageInit resets it to 0.
	 */
	private int P_Current = 0;
	/**
	 * Taken from iTotalRecords after a successful list request and sent back on the next one.
	 */
	private int P_Total = 0;
	/**
	 * Taken from sMaxCode after a successful list request and sent back on the next one.
	 */
	private int P_MaxCode = 0;
	/**
	 * Page size, sent both as iDisplayLength and as the multiplier for iDisplayStart.
	 */
	private int iDisplayLength = 15;
	/**
	 * Not reassigned in this class; sent as the keyword parameter of every list request.
	 */
	private String strKeyword = "";
	private JSONArray mMemberList;

	/**
	 * The flag is set at the end so the first onResume's PageInit passes its check and loads.
	 * Focus shows the search button and widens the right padding from 10dp to 60dp to leave room
	 * for it.
	 */
	@AfterViews
	void initView() {
		Init();

		mgvBrandList.setAdapter(BrandList_Adapter);
		mlvUserList.setAdapter(UserList_Adapter);

		etSearch.addOnFocusListener(new Module_EditText.OnFocusListener() {

			@Override
			public void onFocusChanage(View v, boolean hasFocus) {
				txtSearchEnter.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
				if (hasFocus) {
					etSearch.setPadding(CommonUtils.dip2px(thisContext, 10), 0, CommonUtils.dip2px(thisContext, 60), 0);
				} else {
					etSearch.setPadding(CommonUtils.dip2px(thisContext, 10), 0, CommonUtils.dip2px(thisContext, 10), 0);
				}
			}
		});
		PullToRefreshUtils.setPullToRefreshUtils(thisActivity, ptrPullToRefresh);
		ptrPullToRefresh.setPtrHandler(new PtrHandler() {

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// The flag must be set because PageInit ignores calls while it is clear. The
				// refresh indicator closes after a fixed 1000 ms, whether or not the load has
				// finished.
				UserData.Reload.Fragment_Main_Member = true;
				PageInit();
				ptrPullToRefresh.postDelayed(new Runnable() {

					@Override
					public void run() {
						ptrPullToRefresh.refreshComplete();
					}
				}, 1000);
			}
		});

		UserData.Reload.Fragment_Main_Member = true;
	}

	/**
	 * The flag is cleared before loading. If a refresh sets it again during a load, the chain's
	 * callbacks see it at their end and call PageInit once more. The paging fields are reset so
	 * the list restarts at the first page.
	 */
	private void PageInit() {
		if (APPUtils.RightCode_Check(thisActivity) && APPUtils.Network_Check(thisContext)) {
			if (UserData.Reload.Fragment_Main_Member && !boolPageLoading) {
				UserData.Reload.Fragment_Main_Member = false;
				boolPageLoading = false;
				P_Get = true;
				P_Current = 0;
				P_Total = 0;
				P_MaxCode = 0;
				PageData();
			}
		}
	}

	/**
	 * The brand request runs only if the operation request passed checkJSONObject. Otherwise the
	 * failed ReturnValue from the first request is returned unchanged.
	 */
	private void PageData() {
		if (!boolPageLoading) {
			boolPageLoading = true;
			AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {

				// Shows the header loader before the background call starts.
				@Override
				public void onCallEarliest() throws Exception {
					mHeader.Loading_Show();
				}
			}, new Callable<ReturnValue>() {

				@Override
				public ReturnValue call() throws Exception {
					JSONObject jsonValue = null;
					mOperation = InterfaceUtils.Common_Query(thisContext,
							"http://cgi.bizapp.example/mobile/biz/data/operation", null);
					ReturnValue retValue = InterfaceUtils.checkJSONObject(mOperation);
					if (!retValue.HasError) {
						mOperation = mOperation.optJSONObject("data");

						ContentValues params = new ContentValues();
						params.put("brand_count", iBrand_count);
						retValue = InterfaceUtils.checkJSONObject(jsonValue = InterfaceUtils.Common_Query(thisContext,
								"http://cgi.bizapp.example/mobile/biz/member/brand_list", params));
					}

					if (!retValue.HasError) {
						// On success the callback receives the brand "data" array as ReturnObject.
						retValue.ReturnObject = jsonValue.optJSONArray("data");
					}

					return retValue;
				}
			}, new koc.common.asynctask.Callback<ReturnValue>() {

				@Override
				public void onCallback(ReturnValue pCallbackValue) {
					// The error path ends the load here because the member request will not run.
					// It then retries only if the flag was set again meanwhile.
					if (pCallbackValue.HasError) {
						mHeader.Loading_Hide();
						boolPageLoading = false;
						CommonUtils.showToask(thisContext, pCallbackValue.Message);
						if (UserData.Reload.Fragment_Main_Member) {
							PageInit();
						}
					} else {
						// "-" is shown when the key is missing from the Today or Month object.
						txtMember_News.setText(mOperation.optJSONObject("Today").optString("Customer_Count_New", "-"));
						txtMember_Pay.setText(mOperation.optJSONObject("Month").optString("Customer_Count_New", "-"));

						mMemberBrandList = (JSONArray) pCallbackValue.ReturnObject;
						linCarUser.setVisibility(View.VISIBLE);
						BrandList_Adapter.notifyDataSetChanged();

						// The loader and boolPageLoading stay on until PageDataMemberList's
						// callback.
						PageDataMemberList();
					}
				}
			});
		}
	}

	/**
	 * The second step of the chain. Its callback ends the load on both success and failure.
	 */
	private void PageDataMemberList() {
		AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {

			@Override
			public void onCallEarliest() throws Exception {
			}
		}, new Callable<ReturnValue>() {

			@Override
			public ReturnValue call() throws Exception {
				JSONObject jsonValue = null;
				ContentValues params = new ContentValues();
				// P_Get is true on the first request after PageInit and false after any success.
				// P_Total and P_MaxCode echo the previous response.
				params.put("P_Get", P_Get);
				params.put("P_Total", P_Total);
				params.put("P_MaxCode", P_MaxCode);
				params.put("iDisplayStart", P_Current * iDisplayLength);
				params.put("iDisplayLength", iDisplayLength);
				params.put("keyword", strKeyword);
				ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue = InterfaceUtils.Common_Query(thisContext,
						"http://cgi.bizapp.example/mobile/biz/member/list", params));
				if (!retValue.HasError) {
					jsonValue = jsonValue.optJSONObject("data");
					// These are recorded inside the background call, before the UI callback runs.
					P_Get = false;
					P_Total = jsonValue.optInt("iTotalRecords");
					P_MaxCode = jsonValue.optInt("sMaxCode");

					retValue.ReturnObject = jsonValue.optJSONArray("aaData");
				}
				return retValue;
			}
		}, new koc.common.asynctask.Callback<ReturnValue>() {

			@Override
			public void onCallback(ReturnValue pCallbackValue) {
				// The loader is hidden and the guard cleared on both paths. A null result gets its
				// own message.
				mHeader.Loading_Hide();
				boolPageLoading = false;
				if (pCallbackValue == null || pCallbackValue.HasError) {
					CommonUtils.showToask(thisContext, pCallbackValue == null ? "没有数据" : pCallbackValue.Message);
				} else {
					// Advances the page so the next request's offset moves by iDisplayLength.
					P_Current++;
					mMemberList = (JSONArray) pCallbackValue.ReturnObject;

					// Expiry counts come from the mOperation stored by PageData in this same
					// chain.
					JSONObject Expire = mOperation.optJSONObject("Expire");
					txtMaintenance.setText(Expire.optString("Maintenance"));
					txtInsure.setText(Expire.optString("Insurance"));
					txtYearInspection.setText(Expire.optString("YearInspection"));

					linNewUser.setVisibility(View.VISIBLE);
					UserList_Adapter.notifyDataSetChanged();

					CommonUtils.setListViewHeightBasedOnChildren(mlvUserList);

					// The chart is rebuilt only after the member list succeeds.
					F_loadUserData();
				}
				// Starts another load if a refresh set the flag while this chain was running.
				if (UserData.Reload.Fragment_Main_Member) {
					PageInit();
				}
			}
		});
	}

	/**
	 * Each resume may trigger a load, but only while the reload flag is set. TCAgent receives
	 * matching resume and pause calls.
	 */
	@Override
	public void onResume() {
		super.onResume();
		PageInit();
		TCAgent.onResume(thisActivity);
	}

	@Override
	public void onPause() {
		super.onPause();
		TCAgent.onPause(thisActivity);
	}

	@ViewById(R.id.mLineChartUser)
	LineChart mLineChartUser;
	/**
	 * Replaced with new lists on every F_loadUserData call, so earlier points are dropped.
	 */
	private ArrayList<String> arrUsers_xVals = new ArrayList<String>();
	private ArrayList<Entry> arrUsers_yVals = new ArrayList<Entry>();
	private LineDataSet chartUsers_DataSet;
	private LineData chartUsers_Data;

	/**
	 * The chart is reconfigured from scratch on each call, with touch, drag, zoom and highlight
	 * turned off. The data set and data are built over the new empty lists. Entries are then added
	 * to those same lists, and the notify calls make the chart recompute before it redraws.
	 */
	private void F_loadUserData() {

		arrUsers_xVals = new ArrayList<String>();
		arrUsers_yVals = new ArrayList<Entry>();
		mLineChartUser.setDescription("");

		mLineChartUser.setDrawBorders(false);
		mLineChartUser.setNoDataTextDescription("No Data.");

		mLineChartUser.setDrawGridBackground(true);
		mLineChartUser.setGridBackgroundColor(Color.WHITE);

		mLineChartUser.setTouchEnabled(false);
		mLineChartUser.setDragEnabled(false);
		mLineChartUser.setScaleEnabled(false);
		mLineChartUser.setPinchZoom(false);

		mLineChartUser.setBackgroundColor(Color.WHITE);
		mLineChartUser.setHighlightEnabled(false);

		mLineChartUser.getAxisRight().setEnabled(false);
		mLineChartUser.getLegend().setEnabled(false);

		YAxis chartUsers_AxisLeft = mLineChartUser.getAxisLeft();
		chartUsers_AxisLeft.setLabelCount(8);
		chartUsers_AxisLeft.setTextSize(6f);
		chartUsers_AxisLeft.setAxisLineColor(Color.parseColor("#fe552e"));
		chartUsers_AxisLeft.setTextColor(Color.parseColor("#fe552e"));
		chartUsers_AxisLeft.setDrawGridLines(false);
		chartUsers_AxisLeft.setValueFormatter(new ValueFormatter() {
			// Formats with one decimal place and at least one integer digit, then adds two spaces
			// as a gap before the axis. For example, 12.34 becomes "12.3  ".
			private DecimalFormat mFormat = new DecimalFormat("######0.0");

			@Override
			public String getFormattedValue(float value) {
				return mFormat.format(value) + "  ";
			}
		});

		XAxis chartUsers_XAxis = mLineChartUser.getXAxis();
		chartUsers_XAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		chartUsers_XAxis.setDrawGridLines(false);
		chartUsers_XAxis.setTextSize(9f);
		chartUsers_XAxis.setTextColor(Color.parseColor("#fe552e"));
		chartUsers_XAxis.setAxisLineColor(Color.parseColor("#fe552e"));

		// create a dataset and give it a type
		chartUsers_DataSet = new LineDataSet(arrUsers_yVals, "Money");
		chartUsers_DataSet.notifyDataSetChanged();
		chartUsers_DataSet.setColor(Color.parseColor("#fe552e"));
		chartUsers_DataSet.setCircleColor(Color.parseColor("#fe552e"));
		chartUsers_DataSet.setCircleSize(2f);
		chartUsers_DataSet.setLineWidth(1f);
		chartUsers_DataSet.setDrawCircleHole(false);
		chartUsers_DataSet.setDrawValues(false);

		chartUsers_Data = new LineData(arrUsers_xVals, chartUsers_DataSet);

		mLineChartUser.setData(chartUsers_Data);

		JSONArray mArray = mOperation.optJSONArray("Report");
		// Each report item gives a label of ReportDay plus "日" and an Entry whose x index i
		// matches that label. For example, ReportDay "5" with count "3" gives label "5日" and
		// Entry(3, 0). Integer.parseInt throws NumberFormatException when the count is missing or
		// not a whole number.
		for (int i = 0; i < mArray.length(); i++) {
			JSONObject mValue = mArray.optJSONObject(i);
			arrUsers_xVals.add(mValue.optString("ReportDay") + "日");
			arrUsers_yVals.add(new Entry(Integer.parseInt(mValue.optString("Customer_Count_Today")), i));
		}

		// The data set is notified first, then the data, so the axis ranges include the newly
		// added entries before the redraw.
		chartUsers_DataSet.notifyDataSetChanged();
		chartUsers_Data.notifyDataChanged();
		mLineChartUser.setData(chartUsers_Data);
		mLineChartUser.invalidate();
	}
}
