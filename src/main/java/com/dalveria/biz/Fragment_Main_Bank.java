/*
 * Shows the account balance figures and a paged list of bank trades. onResume and pull-to-refresh
 * both call PageInit, which refreshes the header from UserData. When the reload flag is set and no
 * request is running, PageInit also resets paging state and fetches the first page. Scrolling to
 * the end calls PageData for the next page, which appends rows and marks the end when a page comes
 * back short. A reload requested while a page is loading is handled in the callback by calling
 * PageInit again. The extract button opens the extraction screen only when the balance is above
 * zero.
 */
package com.dalveria.biz;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalveria.biz.utils.APPUtils;
import com.dalveria.biz.utils.FragmentBase;
import com.dalveria.biz.utils.InterfaceUtils;
import com.dalveria.biz.utils.PullToRefreshUtils;
import com.dalveria.biz.utils.UserData;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import koc.common.asynctask.AsyncTaskUtils;
import koc.common.asynctask.CallEarliest;
import koc.common.asynctask.Callable;
import koc.common.asynctask.Callback;
import com.shenglian.utils.utils.CommonUtils;
import koc.common.utils.ReturnValue;

import org.json.JSONArray;
import org.json.JSONObject;

public class Fragment_Main_Bank extends FragmentBase {

	private TextView txtBank_Amt;
	private TextView txtLeft_Amt;
	private TextView txtLeft_Count;
	
	private TextView txtBank_Extract;

	private PtrFrameLayout ptrPullToRefresh;

	/**
	 * Ensures that only one page request runs at a time.
	 */
	private boolean boolPageLoading = false;
	/**
	 * Set when a page returns fewer than iDisplayLength rows, after which PageData does nothing
	 * until PageInit resets it.
	 */
	private boolean boolPageEnd = false;
	/**
	 * True only until the first successful response. Later pages send back the P_Total and
	 * P_MaxCode values cached from that response.
	 */
	private boolean P_Get = true;
	private int P_Current = 0;
	private int P_Total = 0;
	private int P_MaxCode = 0;
	/**
	 * Page size. The offset sent is P_Current*iDisplayLength, so the third page (P_Current 2)
	 * starts at 20.
	 */
	private int iDisplayLength = 10;

	private String sStartDate = "";
	private String sEndDate = "";
	private int P_Trade_Yype = 0;
    private int trade_flag = 0;

	private JSONArray mBankList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_bank, container, false);
		Init(view);

		ListView lvList = (ListView) view.findViewById(R.id.lvList);
		// The header and footer are counted in view.getCount, so the scroll check below treats the
		// footer as the last position.
		lvList.addHeaderView(inflater.inflate(R.layout.main_bank_listview_list_header, null));
		lvList.addFooterView(inflater.inflate(R.layout.main_bank_listview_list_footer, null));
		lvList.setAdapter(BankList_Adapter);
		lvList.setOnScrollListener(BankList_OnScrollListener);

		txtBank_Amt = (TextView) view.findViewById(R.id.txtBank_Amt);

		txtLeft_Amt = (TextView) view.findViewById(R.id.txtLeft_Amt);
		txtLeft_Count = (TextView) view.findViewById(R.id.txtLeft_Count);
		
		txtBank_Extract = (TextView) view.findViewById(R.id.txtBank_Extract);
		txtBank_Extract.setOnClickListener(BankExtract_Listner);

		// {{PullToRefresh
		ptrPullToRefresh = (PtrFrameLayout) view.findViewById(R.id.ptrPullToRefresh);
		ptrPullToRefresh = (PtrFrameLayout) view.findViewById(R.id.ptrPullToRefresh);
		PullToRefreshUtils.setPullToRefreshUtils(thisActivity, ptrPullToRefresh);
		ptrPullToRefresh.setPtrHandler(new PtrHandler() {
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}

			public void onRefreshBegin(PtrFrameLayout frame) {
				// Sets the reload flag so PageInit resets the list. The spinner is closed after
				// one second whether or not the request has finished.
				UserData.Reload.Fragment_Main_Bank = true;
				PageInit();
				ptrPullToRefresh.postDelayed(new Runnable() {
					public void run() {
						ptrPullToRefresh.refreshComplete();
					}
				}, 1000);
			}
		});
		// }}PullToRefresh
		

		UserData.Reload.Fragment_Main_Bank = true;
		return view;
	}

	private void PageInit() {
		if (APPUtils.RightCode_Check(thisActivity) && APPUtils.Network_Check(thisContext)) {
			// The header figures are refreshed on every PageInit, even when the list is not
			// reloaded.
			PageLvHeaderData();
			// While a page is loading, the reset is skipped and the flag stays set. The PageData
			// callback then calls PageInit again, so the reload still happens.
			if (UserData.Reload.Fragment_Main_Bank && !boolPageLoading) {
				// 刷新配置
				UserData.Reload.Fragment_Main_Bank = false;

				mBankList = new JSONArray();
				boolPageEnd = false;
				P_Get = true;
				P_Current = 0;
				P_Total = 0;
				P_MaxCode = 0;
				PageData();
			}
		}
	}

	private void PageData() {
		if (!boolPageEnd && !boolPageLoading) {
			boolPageLoading = true;
			AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
				public void onCallEarliest() throws Exception {
					mHeader.Loading_Show();
				}
			}, new Callable<ReturnValue>() {
				public ReturnValue call() throws Exception {
					ContentValues params = new ContentValues();
					params.put("P_Get", P_Get);
					params.put("P_Total", P_Total);
					params.put("P_MaxCode", P_MaxCode);
					params.put("iDisplayStart", P_Current*iDisplayLength);
					params.put("iDisplayLength", iDisplayLength);

					JSONObject jsonValue = InterfaceUtils.Common_Query(
							thisContext, "http://api.autoshop.example/mobile/biz/user/bank_trade_list", params);
					ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
					if (!retValue.HasError) {
						jsonValue = jsonValue.optJSONObject("data");
						// Cleared only on success, so a failed first request is retried with P_Get
						// still true.
						P_Get = false;
						P_Total = jsonValue.optInt("iTotalRecords");
						P_MaxCode = jsonValue.optInt("sMaxCode");
						retValue.ReturnObject = jsonValue.optJSONArray("aaData");
					}
					return retValue;
				}
			}, new Callback<ReturnValue>() {
				public void onCallback(ReturnValue pCallbackValue) {
					boolPageLoading = false;
					mHeader.Loading_Hide();
					if (pCallbackValue.HasError) {
						CommonUtils.showToask(thisContext, pCallbackValue.Message);
					} else {
						// Advanced only on success, so a failed page is retried at the same
						// offset.
						P_Current++;
						JSONArray jsonValue = (JSONArray) pCallbackValue.ReturnObject;
						// For example, 7 rows returned against a page size of 10 ends the paging.
						// Exactly 10 rows lets another request run, and that one may return 0 rows
						// and end it.
						if (jsonValue.length() < iDisplayLength) {
							boolPageEnd = true;
						}
						for (int i = 0; i < jsonValue.length(); i++) {
							mBankList.put(jsonValue.optJSONObject(i));
						}
						BankList_Adapter.notifyDataSetChanged();
					}
					if (UserData.Reload.Fragment_Main_Bank) {
						PageInit();
					}
				}
			});
		}
	}

	private void PageLvHeaderData() {
		// Each figure is written only when it is positive. Zero or negative values leave the
		// current text unchanged.
		if (UserData.Bank_Amt > 0) {
			txtBank_Amt.setText(UserData.Bank_Amt + "");
		}
		if (UserData.Left_Amt > 0) {
			txtLeft_Amt.setText(UserData.Left_Amt + "");
		}
		if (UserData.Left_Count > 0) {
			txtLeft_Count.setText(UserData.Left_Count + "");
		}
	}

	private BaseAdapter BankList_Adapter = new BaseAdapter() {
		public int getCount() {
			return mBankList == null ? 0 : mBankList.length();
		}

		public JSONObject getItem(int position) {
			return mBankList.optJSONObject(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			JSONObject mValue = getItem(position);

			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(thisContext).inflate(
						R.layout.main_bank_listview_list, null);
				holder.ItemTrade_ID = convertView.findViewById(R.id.ItemTrade_ID);
				holder.ItemDate = ((TextView) convertView.findViewById(R.id.ItemDate));
				holder.ItemType = ((TextView) convertView.findViewById(R.id.ItemType));
				holder.ItemTradeAmt = ((TextView) convertView.findViewById(R.id.ItemTradeAmt));
				holder.ItemBankAmt = ((TextView) convertView.findViewById(R.id.ItemBankAmt));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The trade id is stored under a keyed tag, so it does not clash with the holder tag
			// on convertView.
			holder.ItemTrade_ID.setTag(R.id.ItemTrade_ID, mValue.optInt("ItemTrade_ID"));
			holder.ItemDate.setText(mValue.optString("ReportDay"));
			holder.ItemType.setText(mValue.optString("Trade_Type_Text"));
			holder.ItemBankAmt.setText(mValue.optDouble("Bank_Amt") + "");
			// A flag of -1 shows a red minus amount and 1 shows a green plus amount. Any other
			// flag leaves the text and colour as they were on the recycled view.
			switch (mValue.optInt("Trade_Flag")) {
				case -1:
					holder.ItemTradeAmt.setText("-" + mValue.optDouble("Trade_Amt"));
					holder.ItemTradeAmt.setTextColor(thisActivity.getResources().getColor(R.color.ui_red));
					break;
				case 1:
					holder.ItemTradeAmt.setText("+" + mValue.optDouble("Trade_Amt"));
					holder.ItemTradeAmt.setTextColor(thisActivity.getResources().getColor(R.color.ui_green));
					break;
			}
			return convertView;
		}

		class ViewHolder {
			View ItemTrade_ID;
			TextView ItemDate;
			TextView ItemType;
			TextView ItemTradeAmt;
			TextView ItemBankAmt;
		}
	};

	private AbsListView.OnScrollListener BankList_OnScrollListener = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Fires when scrolling stops with the footer in view. PageData itself ignores the call
			// if paging has ended or a request is running.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view.getLastVisiblePosition() == (view.getCount() - 1)) {
				PageData();
			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
	};
	
	private View.OnClickListener BankExtract_Listner = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A balance of zero or below shows a toast and does not open the extraction screen.
			if (UserData.Bank_Amt <= 0) {
				CommonUtils.showToask(thisActivity, "账户余额不足，请稍后再试");
				return;
			}
			APPUtils.BankExtract_To(thisActivity);
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// On every resume, the header is refreshed and any pending reload flag is acted on.
		PageInit();
	}
}
