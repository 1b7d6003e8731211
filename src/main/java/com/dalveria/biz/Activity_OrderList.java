/*
 * Activity showing a paged, filterable list of orders grouped by creation date under pinned
 * section headers. Search and status clicks set strKeyword or Statu, raise the shared flag
 * UserData.Reload.Activity_OrderList and call PageInit, which resets paging and calls PageData.
 * PageData clears the flag, fetches one page in the background, appends it to mOrderList, regroups
 * everything with addListTag and refreshes the adapter. Scrolling to the last row raises the flag
 * and fetches the next page. The flag and boolPageLoading keep one request in flight; a reload
 * asked for during a load is run by the callback once it ends.
 */
package com.dalveria.biz;

import android.content.ContentValues;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveria.biz.utils.APPUtils;
import com.dalveria.biz.utils.ActivityBase;
import com.dalveria.biz.utils.InterfaceUtils;
import com.dalveria.biz.utils.UserData;
import com.joanzapata.iconify.widget.IconTextView;
import com.shenglian.utils.module.Module_EditText;
import com.shenglian.utils.utils.CommonUtils;
import com.shenglian.utils.utils.ImageUtils;
import koc.common.utils.ReturnValue;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.List;

import koc.common.asynctask.AsyncTaskUtils;
import koc.common.asynctask.CallEarliest;
import koc.common.asynctask.Callable;
import koc.common.module.Module_PinnedHeaderListView;
import koc.common.module.Module_SectionedBaseAdapter;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONObject;

@EActivity(R.layout.orderlist)
public class Activity_OrderList extends ActivityBase {
	// 对象
	@ViewById
	ImageView imgOrderSearchBg;
	@ViewById
	View linSelectStatus, linSorderStatu;
	@ViewById
	Module_PinnedHeaderListView lvList;
	@ViewById
	TextView txtSearchEnter, txtSorderStatu;
	@ViewById
	Module_EditText etSearch;
	/**
	 * boolPageLoading is true while a request is in flight. boolPageEnd is set once a page returns
	 * fewer than iDisplayLength rows, and it blocks further fetches until PageInit clears it.
	 */
	private boolean boolPageLoading = false, boolPageEnd = false;
	// 分页
	private boolean P_Get = true;
	/**
	 * P_Current counts pages loaded since the last PageInit, so the next offset is P_Current *
	 * iDisplayLength (third page: 2 * 20 = 40). P_Total and P_MaxCode are copied from each
	 * response and sent back with the next request.
	 */
	private int P_Current = 0, P_Total = 0, P_MaxCode = 0;
	private int iDisplayLength = 20;
	private String strKeyword = "";
	/**
	 * -1 means all statuses; the other values used are 1 to 6, 66 and 77, labelled in
	 * FixTxtSorderStatu.
	 */
	private int Statu = -1;
	private String strStart = "", strEnd = "", strMemberPhone = "",
			strMemberLicense = "";
	// 变量
	private JSONArray mOrderList;
	/**
	 * Parallel to mOrderArrayTag: section i shows the rows in mOrderArray.get(i) under the header
	 * text mOrderArrayTag.get(i).
	 */
	private List<List> mOrderArray = new ArrayList<>();
	private List<String> mOrderArrayTag = new ArrayList<>();
	private Module_SectionedBaseAdapter OrderList_Adapter = new Module_SectionedBaseAdapter() {

		@Override
		public Object getItem(int section, int position) {
			return mOrderArray.get(section).get(position);
		}

		@Override
		public long getItemId(int section, int position) {
			return position;
		}

		@Override
		public int getSectionCount() {
			return mOrderArrayTag.size();
		}

		@Override
		public int getCountForSection(int section) {
			return mOrderArray.get(section).size();
		}

		@Override
		public View getItemView(int section, int position, View convertView,
								ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: views are looked up once and kept in a ViewHolder on the row's
			// tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(thisContext).inflate(
						R.layout.orderlist_listview_list, null);
				holder.imgCarBrand = (ImageView) convertView
						.findViewById(R.id.imgCarBrand);
				holder.txtOrderStatus = (TextView) convertView
						.findViewById(R.id.txtOrderStatus);
				holder.txtOrderDate = (TextView) convertView
						.findViewById(R.id.txtOrderDate);
				holder.txtOrderType = (TextView) convertView
						.findViewById(R.id.txtOrderType);
				holder.txtCarName = (TextView) convertView
						.findViewById(R.id.txtCarName);
				holder.txtCarLinense = (TextView) convertView
						.findViewById(R.id.txtCarLinense);
				holder.txtOrderAmt = (TextView) convertView
						.findViewById(R.id.txtOrderAmt);
				holder.linOrderInfo = convertView.findViewById(R.id.linOrderInfo);
				// The listener reads the order number that is stored on this view's tag further
				// down.
				holder.linOrderInfo.setOnClickListener(OrderStoreInfoTo_OnClick);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			JSONObject mValue = (JSONObject) mOrderArray.get(section).get(
					position);
			if (mValue != null) {
				// Maps the numeric status to a label; unknown codes get the same label as status
				// 1.
				switch (mValue.optInt("Status")) {
					case 1:
						holder.txtOrderStatus.setText("待派工");
						break;
					case 2:
						holder.txtOrderStatus.setText("施工中");
						break;
					case 3:
						holder.txtOrderStatus.setText("已竣工");
						break;
					case 4:
						holder.txtOrderStatus.setText("已结算");
						break;
					case 5:
						holder.txtOrderStatus.setText("已收银");
						break;
					case 6:
						holder.txtOrderStatus.setText("已出厂");
						break;
					default:
						holder.txtOrderStatus.setText("待派工");
						break;
				}
				APPUtils.displayImage(mValue.optString("Brand_Photo"),
						holder.imgCarBrand, true);
				String strDate = mValue.optString("Create_Date");
				// Shows characters 10 to 15 of Create_Date, the part after its 10-character date
				// prefix that addListTag groups on. Strings shorter than 16 characters throw here.
				holder.txtOrderDate.setText(strDate.substring(10, 16));
				holder.txtOrderType
						.setText("订单号: " + mValue.optString("Order_No"));
				holder.txtCarName.setText(mValue.optString("Brand_Name"));
				holder.txtCarLinense.setText(" " + mValue.optString("PlateNo"));
				holder.txtOrderAmt.setText("¥ " + mValue.optDouble("Order_Amt"));
				// Read back by OrderStoreInfoTo_OnClick to open this order.
				holder.linOrderInfo.setTag(mValue.optString("Order_No"));
			}
			return convertView;
		}

		@Override
		public View getSectionHeaderView(int section, View convertView,
										 ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.orderlist_listview_list_tag, null);
			}
			IconTextView ItemOrderTag = (IconTextView) convertView.findViewById(R.id.ItemOrderTag);
			// The header text already carries the order count and sum that addListTag appended.
			ItemOrderTag.setText("{fa-calendar} " + mOrderArrayTag.get(section));
			return convertView;
		}

		class ViewHolder {
			ImageView imgCarBrand;
			TextView txtOrderStatus, txtOrderDate, txtOrderType, txtCarName,
					txtCarLinense, txtOrderAmt;
			View linOrderInfo;
		}
	};
	// 方法
	@Click({ R.id.txtSearchEnter, R.id.linSorderStatu, R.id.txtStatuAll,
			R.id.txtStatuTask, R.id.txtStatuConstruction,
			R.id.txtStatuCompletion, R.id.txtStatuClearing, R.id.txtStatuCash,
			R.id.txtStatuFactory, R.id.vStatuMark, R.id.txtStatuCompleted,
			R.id.txtStatuCancel })
	void SearchEnter(View v) {
		// Each status choice sets Statu, updates the label and raises the reload flag before
		// PageInit. PageInit does nothing while the flag is down.
		switch (v.getId()) {
			case R.id.txtSearchEnter:
				strKeyword = etSearch.getText().toString();
				UserData.Reload.Activity_OrderList = true;
				PageInit();
				break;
			case R.id.linSorderStatu:
				// Toggles the status picker panel; vStatuMark only hides it.
				linSelectStatus.setVisibility(linSelectStatus.getVisibility() != View.VISIBLE ? View.VISIBLE
						: View.GONE);
				break;
			case R.id.txtStatuAll:
				Statu = -1;
				FixTxtSorderStatu();
				UserData.Reload.Activity_OrderList = true;
				PageInit();
				break;
			case R.id.txtStatuTask:
				Statu = 1;
				FixTxtSorderStatu();
				UserData.Reload.Activity_OrderList = true;
				PageInit();
				break;
			case R.id.txtStatuConstruction:
				Statu = 2;
				FixTxtSorderStatu();
				UserData.Reload.Activity_OrderList = true;
				PageInit();
				break;
			case R.id.txtStatuCompletion:
				Statu = 3;
				FixTxtSorderStatu();
				UserData.Reload.Activity_OrderList = true;
				PageInit();
				break;
			case R.id.txtStatuClearing:
				Statu = 4;
				FixTxtSorderStatu();
				UserData.Reload.Activity_OrderList = true;
				PageInit();
				break;
			case R.id.txtStatuCash:
				Statu = 5;
				FixTxtSorderStatu();
				UserData.Reload.Activity_OrderList = true;
				PageInit();
				break;
			case R.id.txtStatuFactory:
				Statu = 6;
				FixTxtSorderStatu();
				UserData.Reload.Activity_OrderList = true;
				PageInit();
				break;
			case R.id.txtStatuCompleted:
				Statu = 66;
				FixTxtSorderStatu();
				UserData.Reload.Activity_OrderList = true;
				PageInit();
				break;
			case R.id.txtStatuCancel:
				Statu = 77;
				FixTxtSorderStatu();
				UserData.Reload.Activity_OrderList = true;
				PageInit();
				break;
			case R.id.vStatuMark:
				linSelectStatus.setVisibility(View.GONE);
				break;
		}
	}

	/**
	 * Values not listed leave the label text unchanged.
	 */
	private void FixTxtSorderStatu() {
		switch (Statu) {
			case -1:
				txtSorderStatu.setText("所   有");
				break;
			case 1:
				txtSorderStatu.setText("派工中");
				break;
			case 2:
				txtSorderStatu.setText("施工中");
				break;
			case 3:
				txtSorderStatu.setText("已竣工");
				break;
			case 4:
				txtSorderStatu.setText("已结算");
				break;
			case 5:
				txtSorderStatu.setText("已收银");
				break;
			case 6:
				txtSorderStatu.setText("已出厂");
				break;
			case 66:
				txtSorderStatu.setText("已完成");
				break;
			case 77:
				txtSorderStatu.setText("已取消");
				break;
		}
	}

	/**
	 * Runs once the injected views exist. It wires the search box and list, reads the filters from
	 * the Intent, and raises the reload flag so the first onResume loads page one.
	 */
	@AfterViews
	void initView() {
		Init();
		imgOrderSearchBg.post(new Runnable() {
			@Override
			public void run() {
				// Posting defers this until after layout so the real size is known; a zero height
				// leaves the background unset.
				if (imgOrderSearchBg.getHeight() > 0) {
					imgOrderSearchBg.setImageBitmap(ImageUtils.createRepeater(
							thisContext, imgOrderSearchBg.getWidth(),
							imgOrderSearchBg.getHeight(),
							R.drawable.icon_header_texture, 32));
				}
			}
		});
		etSearch.addOnFocusListener(new Module_EditText.OnFocusListener() {
			@Override
			public void onFocusChanage(View v, boolean hasFocus) {
				txtSearchEnter
						.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
				if (hasFocus) {
					// While focused, the right padding widens to 60dp so the text does not run
					// under the now-visible txtSearchEnter button.
					etSearch.setPadding(
							CommonUtils.dip2px(thisContext, 10), 0,
							CommonUtils.dip2px(thisContext, 60), 0);
				} else {
					etSearch.setPadding(
							CommonUtils.dip2px(thisContext, 10), 0,
							CommonUtils.dip2px(thisContext, 10), 0);
				}
			}
		});
		strStart = getIntent().getStringExtra("StartDay");
		strEnd = getIntent().getStringExtra("EndDay");
		strKeyword = getIntent().getStringExtra("Keyword");
		// The label is set right after Statu is read so it matches a status passed in by the
		// caller.
		Statu = getIntent().getIntExtra("Statu", -1);
		FixTxtSorderStatu();
		// Missing extras become empty strings so the request parameters are never null.
		strStart = strStart == null ? "" : strStart;
		strEnd = strEnd == null ? "" : strEnd;
		strKeyword = strKeyword == null ? "" : strKeyword;
		lvList.setAdapter(OrderList_Adapter);
		lvList.setOnScrollListener(StoreList_OnScrollListener);
		UserData.Reload.Activity_OrderList = true;
	}

	/**
	 * Starts over from page one, but only with the right and a network, a raised reload flag and
	 * no request in flight. A call skipped during a load leaves the flag up, and the load's
	 * callback then calls back here.
	 */
	private void PageInit() {
		if (APPUtils.RightCode_Check(thisActivity)
				&& APPUtils.Network_Check(thisContext) && UserData.Reload.Activity_OrderList && !boolPageLoading) {
			P_Get = true;
			P_Current = 0;
			P_Total = 0;
			P_MaxCode = 0;
			boolPageEnd = false;
			// Drops rows from the previous query; sections are rebuilt from this array.
			mOrderList = new JSONArray();
			PageData();
		}
	}

	/**
	 * Consumes the reload flag first. Any call without a raised flag, after the last page, or
	 * during a load does nothing.
	 */
	private void PageData() {
		if (UserData.Reload.Activity_OrderList) {
			UserData.Reload.Activity_OrderList = false;
		} else {
			return;
		}
		if (boolPageEnd == true) {
			return;
		}
		if (boolPageLoading) {
			return;
		} else {
			boolPageLoading = true;
		}
		// Shows the loading header, then builds and sends the request in call(), then handles the
		// result in onCallback.
		AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
			@Override
			public void onCallEarliest() throws Exception {
				mHeader.Loading_Show();
			}
		}, new Callable<ReturnValue>() {
			@Override
			public ReturnValue call() throws Exception {
				ContentValues params = new ContentValues();
				params.put("P_Get", P_Get);
				params.put("P_Total", P_Total);
				params.put("P_MaxCode", P_MaxCode);
				// Offset of the first row wanted, e.g. page index 1 with 20 rows asks from row 20.
				params.put("iDisplayStart", P_Current * iDisplayLength);
				params.put("iDisplayLength", iDisplayLength);
				params.put("keyword", strKeyword == null ? "" : strKeyword);
				params.put("phone", strMemberPhone);
				params.put("license", strMemberLicense);
				params.put("start", strStart);
				params.put("end", strEnd);
				params.put("status", Statu);
				JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext,
						"http://api.example/mobile/biz/sorder/list", params);
				ReturnValue retValue = InterfaceUtils
						.checkJSONObject(jsonValue);
				// Only a successful response updates the totals. An error result is returned as is
				// and shown as a toast.
				if (!retValue.HasError) {
					jsonValue = jsonValue.optJSONObject("data");
					P_Total = jsonValue.optInt("iTotalRecords");
					P_MaxCode = jsonValue.optInt("sMaxCode");
				} else {
					return retValue;
				}
				// The page rows are in aaData inside the data object.
				retValue.ReturnObject = jsonValue.optJSONArray("aaData");
				return retValue;
			}
		}, new koc.common.asynctask.Callback<ReturnValue>() {
			@Override
			public void onCallback(ReturnValue pCallbackValue) {
				boolPageLoading = false;
				mHeader.Loading_Hide();
				if (pCallbackValue.HasError) {
					CommonUtils.showToask(thisContext,
							pCallbackValue.Message);
				} else {
					// Incremented only on success, so a failed page is asked for again at the same
					// offset.
					P_Current++;
					JSONArray jsonValue = (JSONArray) pCallbackValue.ReturnObject;
					// A short page marks the end: 20 rows, then 7, stops paging at 27 rows.
					if (jsonValue.length() < iDisplayLength) {
						boolPageEnd = true;
					}
					for (int i = 0; i < jsonValue.length(); i++) {
						mOrderList.put(jsonValue.optJSONObject(i));
					}
					mHeader.NotDate_Hide();
					// The empty-data view shows only when no rows at all have been loaded.
					if (mOrderList == null || mOrderList.length() == 0) {
						mHeader.NotDate_Show();
					}
					addListTag();
					OrderList_Adapter.notifyDataSetChanged();
				}
				// Runs a reload that a search or filter asked for while this page was loading.
				if (UserData.Reload.Activity_OrderList) {
					PageInit();
				}
			}
		});
	}

	/**
	 * Splits mOrderList into sections of consecutive rows that share the first 10 characters of
	 * Create_Date. Only adjacent rows merge, so one date appearing twice apart makes two sections.
	 * Each header then gets the row count and the Order_Amt sum appended: rows of 100, 50 and 25.5
	 * give " [ 3单 / ￥175.5 ]".
	 */
	private void addListTag() {
		mOrderArray.clear();
		mOrderArrayTag.clear();
		String strDate, strLastDate = "";
		List<JSONObject> arrList = null;
		for (int i = 0; i < mOrderList.length(); i++) {
			JSONObject value = mOrderList.optJSONObject(i);
			strDate = value.optString("Create_Date").trim().substring(0, 10);
			if (strLastDate.equals(strDate)) {
				arrList.add(value);
			} else {
				strLastDate = strDate;
				arrList = new ArrayList<JSONObject>();
				arrList.add(value);
				mOrderArray.add(arrList);
				mOrderArrayTag.add(strDate);
			}
		} // for end
		// The counters total one section at a time and are reset after each header is written.
		int iCount = 0;
		double dAmt = 0.0;
		List mValue;
		for (int i = 0; i < mOrderArray.size(); i++) {
			mValue = mOrderArray.get(i);
			for (int j = 0; j < mValue.size(); j++) {
				dAmt += ((JSONObject) (mValue.get(j))).optDouble("Order_Amt");
				iCount++;
			}
			mOrderArrayTag
					.set(i, mOrderArrayTag.get(i) + " [ " + iCount
							+ "单 / ￥" + dAmt + " ]");
			dAmt = 0.0;
			iCount = 0;
		}
	}

	/**
	 * Opens the order whose number is on the clicked view's tag; an empty or missing tag is
	 * ignored.
	 */
	public View.OnClickListener OrderStoreInfoTo_OnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String strOrderID = v.getTag() == null ? "" : v.getTag().toString();
			if (!strOrderID.equals("")) {
				APPUtils.OrderInfo_To(thisActivity, strOrderID);
			}
		}
	};

	/**
	 * When scrolling stops with the last item visible, it raises the flag and asks for the next
	 * page. PageData still skips the request after the last page or while one is loading.
	 */
	private AbsListView.OnScrollListener StoreList_OnScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == SCROLL_STATE_IDLE) {
				if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
					UserData.Reload.Activity_OrderList = true;
					PageData();
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
							 int visibleItemCount, int totalItemCount) {
		}
	};

	/**
	 * The list reloads here only if the reload flag is set, so returning from another screen keeps
	 * the current rows otherwise.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		PageInit();
		TCAgent.onResume(this);
	}

	/**
	 * Closes the TCAgent session started in onResume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);
	}

}
