/*
 * Shows a paged list of cards sold under the merchant card id passed in the membercard_id extra,
 * filtered by a status tab and ordered by one of two sorts. PageInit resets the paging state and
 * starts the first request whenever the reload flag is raised and no request is running. PageData
 * posts the paging and filter values, appends the returned rows to MemberCardList and refreshes
 * the adapter. The scroll listener asks for the next page once the list comes to rest at its end,
 * until a short page marks the end. Filter and sort taps raise the reload flag and call PageInit.
 */
package com.dalveria.biz;

import android.content.ContentValues;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalveria.biz.utils.APPUtils;
import com.dalveria.biz.utils.ActivityBase;
import com.dalveria.biz.utils.InterfaceUtils;
import com.dalveria.biz.utils.UserData;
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
import org.json.JSONArray;
import org.json.JSONObject;

@EActivity(R.layout.membercarddetail)
public class Activity_MemberCardDetail extends ActivityBase {
	/**
	 * True while a request is running; PageData and PageInit both refuse to start another.
	 */
	private boolean boolPageLoading = false;
	private boolean boolPageEnd = false;
	/**
	 * P_Get is true only until the first successful reply. After that, P_Total and P_MaxCode hold
	 * the server's iTotalRecords and sMaxCode and are sent back with each request. P_Current
	 * counts the pages received, which sets the next offset.
	 */
	private boolean P_Get = true;
	private int P_Current = 0;
	private int P_Total = 0;
	private int P_MaxCode = 0;
	private int iDisplayLength = 10;
	/**
	 * Sent to the server: status 1 for the used tab, 2 for the unused tab; sort 1 for the expense
	 * option, 2 for the sold option.
	 */
	private int status = 1;
	private int sort = 1;

	@ViewById
	TextView txtSortIconAngle;
	@ViewById
	ListView lvMemberCardList; // 会员卡列表
	@ViewById
	View linSortContent;
	@ViewById
	View txtExpenseSortCheck;
	@ViewById
	View txtSoldSortCheck;
	@ViewById
	View lineUsed;
	@ViewById
	View lineUnUse;
	@ViewById
	TextView txtUsed;
	@ViewById
	TextView txtUnUse;
	
	private boolean mMemberCarList_Busy = false;
	/**
	 * Stays true until a page shorter than iDisplayLength arrives; the scroll listener loads more
	 * only while it is true.
	 */
	private boolean IsLoading = true;
	private boolean IsShowSort = false;
	private View linFooter;
	private View linHeader;
	
	private JSONArray MemberCardList;
	private BaseAdapter MemberCarList_Adapter = new BaseAdapter()
	{
		@Override
		public int getCount()
		{
			// Gives a count of zero while the list is still null before the first load.
			return MemberCardList == null ? 0 : MemberCardList.length();
		}

		@Override
		public JSONObject getItem(int position)
		{
			return MemberCardList.optJSONObject(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = LayoutInflater.from(thisContext).inflate(R.layout.membercardetail_listview_list, null);
				holder.ItemContent = convertView.findViewById(R.id.ItemContent);
				holder.txtUsedCount = (TextView) convertView.findViewById(R.id.txtUsedCount);
				holder.txtTotalCount = (TextView) convertView.findViewById(R.id.txtTotalCount);
				holder.txtCarName = (TextView) convertView.findViewById(R.id.txtCarName);
				holder.txtUserInfo = (TextView)convertView.findViewById(R.id.txtUserInfo);
				holder.txtSoldTime = (TextView) convertView.findViewById(R.id.txtSoldTime);
				holder.txtExpenseTime = (TextView) convertView.findViewById(R.id.txtExpenseTime);
				holder.imgMemberCarUseStatu  = (ImageView) convertView.findViewById(R.id.imgMemberCarUseStatu);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			JSONObject mValue = getItem(position);
			
			holder.ItemContent.setOnClickListener(MemberCarInfo_To);
			// The card id travels in the row's tag for MemberCarInfo_To; a row without
			// User_Card_ID gets 0 from optInt.
			holder.ItemContent.setTag(mValue.optInt("User_Card_ID"));
			
			// Status 0, 1 and 2 each pick their own icon; any other value reuses the status 1
			// icon.
			switch(mValue.optInt("Status"))
			{				
				case 0:
					holder.imgMemberCarUseStatu.setImageResource(R.drawable.icon_membercar_useing);
					break;
				case 1:
					holder.imgMemberCarUseStatu.setImageResource(R.drawable.icon_membercar_used);
					break;
				case 2:
					holder.imgMemberCarUseStatu.setImageResource(R.drawable.icon_membercar_outuse);
					break;
				default:
					holder.imgMemberCarUseStatu.setImageResource(R.drawable.icon_membercar_used);
					break;
			}
			// Remaining uses, Count minus Count_Used: 10 and 3 give 7.
			holder.txtUsedCount.setText((mValue.optInt("Count") - mValue.optInt("Count_Used")) + "");
			holder.txtTotalCount.setText(mValue.optString("Count"));
			holder.txtCarName.setText(mValue.optString("Title"));
			holder.txtUserInfo.setText(mValue.optString("NickName") + mValue.optString("Phone"));
			holder.txtSoldTime.setText(mValue.optString("Expire_Date"));
			holder.txtExpenseTime.setText(mValue.optString("Use_Last_Date"));
			return convertView;
		}
		
		class ViewHolder
		{
			// 列表
			View ItemContent;
			ImageView imgMemberCarUseStatu;
			TextView txtUsedCount;
			TextView txtTotalCount;
			TextView txtCarName;
			TextView txtUserInfo;
			TextView txtSoldTime;
			TextView txtExpenseTime;
		}
	};
	
	private OnScrollListener MemberCarList_OnScrollListener = new OnScrollListener()
	{
		boolean boolIsLastRow = false;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			switch (scrollState)
			{
				case OnScrollListener.SCROLL_STATE_IDLE:
					mMemberCarList_Busy = false;
					MemberCarList_Adapter.notifyDataSetChanged();
					break;
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					mMemberCarList_Busy = true;
					break;
				case OnScrollListener.SCROLL_STATE_FLING:
					mMemberCarList_Busy = true;
					break;
			}
			// boolIsLastRow is set by onScroll and consumed here, so a page is requested only once
			// the list stops at its end, not on every scroll event.
			if (boolIsLastRow && scrollState == SCROLL_STATE_IDLE && IsLoading)
			{
				PageData();
				boolIsLastRow = false;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount)
		{
			// The end is reached when the last visible position equals the item count, which
			// includes the header and footer. The second test skips lists that fit on screen: with
			// 6 items, all visible, 0+6 equals 6 but 6 > 6 fails.
			if (firstVisibleItem + visibleItemCount == totalItemCount
					&& totalItemCount > visibleItemCount)
			{
				boolIsLastRow = true;
			}
		}
	};

	// UI事件
	@Click(R.id.SortMark)
	void SortMark_Click(View v)
	{
		// Toggles the sort panel; the arrow text flips between down and up to match.
		if (IsShowSort)
		{
			linSortContent.setVisibility(View.GONE);
			txtSortIconAngle.setText("{fa-angle-down}");
			IsShowSort = false;
		}
		else
		{
			linSortContent.setVisibility(View.VISIBLE);
			txtSortIconAngle.setText("{fa-angle-up}");
			IsShowSort = true;
		}
	}

	// 会员卡分页 最近消费时间，销售时间
	@Click({R.id.txtSortSelect, R.id.txtSoldSort, R.id.txtExpenseSort })
	void SelectSorkClick(View v)
	{
		// Only the two sort options change sort and reload; tapping txtSortSelect just closes the
		// panel below.
		switch (v.getId())
		{
			case R.id.txtExpenseSort:
				txtExpenseSortCheck.setVisibility(View.VISIBLE);
				txtSoldSortCheck.setVisibility(View.GONE);
				sort = 1;
				UserData.Reload.Activity_MemberCarDetail = true;
				PageInit();
				break;
			case R.id.txtSoldSort:
				txtSoldSortCheck.setVisibility(View.VISIBLE);
				txtExpenseSortCheck.setVisibility(View.GONE);
				UserData.Reload.Activity_MemberCarDetail = true;
				sort = 2;
				PageInit();
				break;
		}
		// Every tap closes the panel, leaving the same state as closing it through SortMark_Click.
		linSortContent.setVisibility(View.GONE);
		txtSortIconAngle.setText("{fa-angle-down}");
		IsShowSort = false;
	}

	// 会员卡分页 使用，未使用
	@Click({ R.id.txtUsed, R.id.txtUnUse })
	void SelectIsUseClick(View v)
	{
		// Each tab recolors both labels, moves the underline, sets status and reloads from the
		// first page.
		switch (v.getId())
		{
			case R.id.txtUsed:
				txtUsed.setTextColor(getResources().getColor(R.color.ui_red_03));
				txtUnUse.setTextColor(getResources().getColor(R.color.ui_gray_01));
				lineUsed.setVisibility(View.VISIBLE);
				lineUnUse.setVisibility(View.GONE);
				UserData.Reload.Activity_MemberCarDetail = true;
				status = 1;
				PageInit();
				break;
			case R.id.txtUnUse:
				txtUnUse.setTextColor(getResources().getColor(R.color.ui_red_03));
				txtUsed.setTextColor(getResources().getColor(R.color.ui_gray_01));
				lineUnUse.setVisibility(View.VISIBLE);
				lineUsed.setVisibility(View.GONE);
				UserData.Reload.Activity_MemberCarDetail = true;
				status = 2;
				PageInit();
				break;
		}
		linSortContent.setVisibility(View.GONE);
		txtSortIconAngle.setText("{fa-angle-down}");
		IsShowSort = false;
	}

	private View.OnClickListener MemberCarInfo_To = new View.OnClickListener() {

		@Override
		public void onClick(View v) 
		{
			
			if (v.getTag() != null)
			{
				// The tag is the Integer set in getView, cast back before opening the card user's
				// detail screen.
				int user_card_id = (Integer) v.getTag();
				APPUtils.MemberCardUserInfo_To(thisActivity,user_card_id);
			}
		}
	};
	
	private int merchant_card_id;

	@AfterViews
	void initView()
	{
		Init();
		merchant_card_id = getIntent().getIntExtra("membercard_id", -1);
		// A missing or negative id ends the activity at once, before any list setup or load.
		if (merchant_card_id < 0){finish(); return;}
		
		// Raised here so the first onResume performs the initial load.
		UserData.Reload.Activity_MemberCarDetail = true;
		
		// Header and footer are both inflated from listview_footer; PageData shows or hides their
		// inner views after each load.
		View footerView=View.inflate(thisContext, R.layout.listview_footer, null);
		linFooter = footerView.findViewById(R.id.listview_footer);
		View headerView=View.inflate(thisContext, R.layout.listview_footer, null);
		linHeader = headerView.findViewById(R.id.listview_header);
		lvMemberCardList.addFooterView(footerView);	
		lvMemberCardList.addHeaderView(headerView);
	}

	private void PageInit()
	{
		// Nothing loads unless both APPUtils checks pass; the reload flag then stays raised, so a
		// later resume retries.
		if(APPUtils.RightCode_Check(thisActivity) && APPUtils.Network_Check(thisContext))
		{
			// 初始化会员卡列表分页
			if (UserData.Reload.Activity_MemberCarDetail && !boolPageLoading)
			{
				UserData.Reload.Activity_MemberCarDetail = false;
				// A new array and a fresh adapter binding drop the old rows before the first page
				// arrives.
				MemberCardList = new JSONArray();
				lvMemberCardList.setAdapter(MemberCarList_Adapter);
				lvMemberCardList.setOnScrollListener(MemberCarList_OnScrollListener);
				// 初始化参数
				P_Get = true;
				P_Current = 0;
				P_Total = 0;
				P_MaxCode = 0;
				boolPageEnd = false;
				IsLoading = true;
				PageData();
			}
		}
	}

	private void PageData()
	{
		if (!boolPageLoading)
		{
			boolPageLoading = true;
			AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>()
			{
				public void onCallEarliest()
				{
					// 正在加载数据
					mHeader.Loading_Show();
				}
			}, new Callable<ReturnValue>()
			{
				public ReturnValue call() throws Exception
				{
					JSONObject jsonValue;
					ContentValues params = new ContentValues();
					params.put("P_Get", P_Get);
					params.put("P_Total", P_Total);
					params.put("P_MaxCode", P_MaxCode);
					// Offset of the next page: with P_Current 2 and a length of 10, rows start at
					// 20.
					params.put("iDisplayStart", (P_Current * iDisplayLength));
					params.put("iDisplayLength", iDisplayLength);
					params.put("status", status);
					params.put("sort", sort);
					params.put("merchant_card_id", merchant_card_id);
					jsonValue = InterfaceUtils.Common_Query(thisContext,"http://cgi.dalveria.com/mobile/biz/membercard/sold_list",params);
					ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
					// Only a successful reply updates the paging state; the rows reach the
					// callback through ReturnObject.
					if (!retValue.HasError)
					{
						jsonValue = jsonValue.optJSONObject("data");
						P_Get = false;
						P_Total = jsonValue.optInt("iTotalRecords");
						P_MaxCode = jsonValue.optInt("sMaxCode");
						retValue.ReturnObject = jsonValue.optJSONArray("aaData");
					}
					return retValue;
				}
			}, new Callback<ReturnValue>()
			{
				@Override
				public void onCallback(ReturnValue pCallbackValue)
				{
					// 加载数据完毕
					mHeader.Loading_Hide();
					// Cleared before the reload check below, so PageInit can start a fresh load.
					boolPageLoading = false;
					if (pCallbackValue.HasError)
					{
						// On error P_Current is not advanced, so the next end-of-list scroll asks
						// for the same page again.
						CommonUtils.showToask(thisActivity, pCallbackValue.Message);
					} else
					{
						P_Current++;
						JSONArray jsonValue = (JSONArray) pCallbackValue.ReturnObject;
						// A short page, such as 7 rows with a length of 10, marks the end and
						// stops further scroll loads.
						if (jsonValue.length() < iDisplayLength)
						{
							boolPageEnd = true;
							IsLoading = false;
						}
						for (int i = 0; i < jsonValue.length(); i++)
						{

							MemberCardList.put(jsonValue.optJSONObject(i));
						}
						linHeader.setVisibility(View.VISIBLE);
						linFooter.setVisibility(View.VISIBLE);
						// With no rows at all, the header and footer views are hidden.
						if(MemberCardList.length()==0)
						{
							linFooter.setVisibility(View.GONE);
							linHeader.setVisibility(View.GONE);
						}
						MemberCarList_Adapter.notifyDataSetChanged();
						
					}
					// A filter or sort change made during this request raised the flag; reloading
					// now applies it.
					if (UserData.Reload.Activity_MemberCarDetail)
					{
						PageInit();
					}
				}
			});
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Loads on a resume only when the reload flag is raised.
		PageInit();
		TCAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);
	}
}
