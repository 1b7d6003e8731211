/*
 * Shows a paged list of members from a remote member-list endpoint, grouped into sections by
 * creation month, with keyword search and a slide-in filter panel for phone, brand id, license and
 * two date ranges. PageInit resets paging state and calls PageData only while the shared
 * UserData.Reload.Activity_MemberList flag is set. PageData runs the query in the background,
 * appends rows to mMemberList, then addListTag rebuilds the sections the adapter reads. Scrolling
 * to the last row sets the flag and calls PageData directly. Search and filter actions store their
 * values in fields that the next request sends, then reset through PageInit.
 */
package com.dalveria.biz;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalveria.biz.utils.APPUtils;
import com.dalveria.biz.utils.ActivityBase;
import com.dalveria.biz.utils.InterfaceUtils;
import com.dalveria.biz.utils.UserData;
import com.joanzapata.iconify.widget.IconTextView;
import com.shenglian.utils.utils.CommonUtils;
import koc.common.utils.ReturnValue;
import com.shenglian.utils.utils.StringUtils;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.List;

import koc.common.asynctask.AsyncTaskUtils;
import koc.common.asynctask.CallEarliest;
import koc.common.asynctask.Callable;
import koc.common.asynctask.Callback;
import koc.common.module.Module_SectionedBaseAdapter;
import koc.common.utils.DateUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.AnimationRes;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({ "SimpleDateFormat", "InflateParams", "ParserError" })
@EActivity(R.layout.userlist)
public class Activity_UserList extends ActivityBase {
	// 控件
	@ViewById ListView lvList;
	// Shown and hidden together: vFilterContent is the slide-in panel and vFilterMark is the
	// backdrop, and tapping the backdrop closes the panel.
	@ViewById View vFilterContent, vFilterMark;
	@AnimationRes(R.anim.push_right_in) Animation anMakeIn;
	@AnimationRes(R.anim.push_right_out) Animation anMakeOut;
	@ViewById IconTextView txtMemberSum;
	@ViewById TextView txtStartTime, txtEndTime, txtLastTimeStart, txtLastTimeEnd;
	@ViewById EditText etMemberPhone, etMemberCar, etMemberLicense;
	// 分页控件
	private boolean boolPageEnd = false;
	// P_Get is true until the first successful response. P_Total and P_MaxCode send the previous
	// response's values back with the next request.
	private boolean P_Get = true;
	// Counts pages loaded so far. The request offset is P_Current * iDisplayLength, so the third
	// page asks for iDisplayStart 40.
	private int P_Current = 0;
	private int P_Total = 0;
	private int P_MaxCode = 0;
	// Starts as the Brand_ID intent extra, or -1 if it is absent. The filter panel replaces it
	// with the parsed text of etMemberCar.
	private int iBrand_id;
	// Page size. A response with fewer rows than this marks the last page.
	private int iDisplayLength = 20;
	private String strKeyword = "";
	private String strPhone = "";
	private String strLicense = "";
	private String strCreate_start = "";
	private String strCreate_end = "";
	private String strOrder_last_date_start = "";
	private String strOrder_last_date_end = "";
	// 变量
	private boolean boolPageLoading = false;
	// Records a reset that was requested while a load was running. The load callback replays
	// PageInit once that load finishes.
	private boolean boolPageReload = false;
	// Collects the rows of every page loaded since the last reset.
	private JSONArray mMemberList;
	// Arrays
	private List<List> mUserArray = new ArrayList<List>();
	private List<String> mUserArrayTag = new ArrayList<String>();
	// Adapter
	private Module_SectionedBaseAdapter UserList_Adapter = new Module_SectionedBaseAdapter() {
			// Row ids are positions within a section, so the same id repeats across sections.
			@Override public Object getItem(int section, int position) { return mUserArray.get(section).get(position); }
			@Override public long getItemId(int section, int position) { return position; }
			@Override public int getSectionCount() { return mUserArrayTag.size(); }
			@Override public int getCountForSection(int section) { return mUserArray.get(section).size(); }

			@Override
			public View getItemView(int section, int position, View convertView, ViewGroup parent) {
				// Recycled rows keep their ViewHolder in the view tag, so findViewById runs only
				// when a row is first inflated.
				JSONObject mValue = (JSONObject)mUserArray.get(section).get(position);
				
				ViewHolder holder;
			    if (convertView == null) {
			    	holder = new ViewHolder();
			        convertView = LayoutInflater.from(thisContext).inflate(R.layout.main_user_listview_userlist, null);
			        holder.ItemComtent = convertView.findViewById(R.id.ItemContent);
			        holder.txtMember_Phone = (TextView)convertView.findViewById(R.id.txtMember_Phone);
			        holder.txtDate = (TextView)convertView.findViewById(R.id.txtDate);
			        holder.imgMemberCarLogo = (ImageView)convertView.findViewById(R.id.imgMemberCarLogo);
			        holder.txtMemberLicense = (TextView)convertView.findViewById(R.id.txtMemberLicense);
			        holder.txtMemberCarName = (TextView)convertView.findViewById(R.id.txtMemberCarName);
			        convertView.setTag(holder);
			    }else {
			    	holder = (ViewHolder) convertView.getTag();
			    }
			    // The row's User_ID is stored as the tag so that one shared click listener can
			    // tell which member was tapped.
			    holder.ItemComtent.setTag(mValue.optString("User_ID"));
		        holder.ItemComtent.setOnClickListener(MemberInfo_To_OnClickListener);
	        	holder.txtMember_Phone.setText(APPUtils.HidePhone(mValue.optString("Phone")));
	        	holder.txtDate.setText(DateUtils.TransformDate(mValue.optString("Create_Date"), "MM/dd HH:mm"));
	        	APPUtils.displayImage(mValue.optString("Brand_Logo"), holder.imgMemberCarLogo, true);
	        	holder.txtMemberCarName.setText(mValue.optString("Brand_Name") + mValue.optString("Line_Name"));
	        	holder.txtMemberLicense.setText(mValue.optString("License"));
	        	// Rows with an empty License show placeholder text instead of a blank.
	        	if (TextUtils.isEmpty(mValue.optString("License"))) {
	        		holder.txtMemberLicense.setText("未填写");
				}
				
			    return convertView;
			}
			
			class ViewHolder{
				View ItemComtent;
				TextView txtMember_Phone; // 用户Phone
				TextView txtDate; // 时间
				ImageView imgMemberCarLogo; // 品牌LOGO
				TextView txtMemberLicense; // 车牌号码
				TextView txtMemberCarName; // 品牌名称
		    }
			@Override
			public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
	            // Header views are reused. Each label is a calendar icon followed by the section's
	            // month tag.
	            if (convertView == null) convertView = getLayoutInflater().inflate(R.layout.userlist_listview_list_tag, null);
	            IconTextView ItemOrderTag = (IconTextView)convertView.findViewById(R.id.ItemOrderTag);
	            ItemOrderTag.setText("{fa-calendar} " + mUserArrayTag.get(section));
	            return convertView;
	        }
	};
	// 列表滑动监听
	private AbsListView.OnScrollListener StoreList_OnScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Fires only when scrolling stops with the final row visible. PageData ignores the
			// call when the last page has been reached or a load is running.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view.getLastVisiblePosition() == (view.getCount() - 1)) {
				UserData.Reload.Activity_MemberList = true;
				PageData();
			}
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
	};
	// 点击会员列表进行会员页面跳转
	private OnClickListener MemberInfo_To_OnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the User_ID set in getItemView.
			APPUtils.MemberInfo_To(thisActivity, (String) v.getTag());
		}
	};

	@AfterViews
	void initView() {
		Init();
		iBrand_id = getIntent().getIntExtra("Brand_ID", -1);
		String Keyword = getIntent().getStringExtra("Keyword");
		// A non-empty Keyword becomes the starting search term and is announced in a toast.
		if (!Keyword.isEmpty()) {
			strKeyword = Keyword;
			CommonUtils.showToask(thisContext, "查找关键字:" + strKeyword);
		}
		lvList.setOnScrollListener(StoreList_OnScrollListener);
		lvList.setAdapter(UserList_Adapter);
		// Setting the flag makes the PageInit call in onResume do the first load.
		UserData.Reload.Activity_MemberList = true;
	}
	//清空数据并加载新的数据(同时初始化分页参数)
	private void PageInit() {
		// The right and network checks return silently and leave the list unchanged.
		if(!APPUtils.RightCode_Check(thisActivity)) return;
		if(!APPUtils.Network_Check(thisContext)) return;
		// A reset during a running load is deferred rather than dropped. The callback picks it up
		// through boolPageReload.
		if(UserData.Reload.Activity_MemberList && boolPageLoading){ boolPageReload = true; return; }
		if(UserData.Reload.Activity_MemberList){
			UserData.Reload.Activity_MemberList = false;
			//初始化变量
			P_Get = true; P_Current = 0; P_Total = 0; 
			P_MaxCode = 0; boolPageEnd = false;
			//初始化Array并调用加载数据程序
			mMemberList = new JSONArray();
			PageData();
		}
	}
	//加载数据
	private void PageData() {
		// Guarantees at most one request in flight and no requests after the last page. The flag
		// is set before the async work starts.
		if(boolPageEnd || boolPageLoading) return;
		boolPageLoading = true;
		//显示等待动画并异步执行数据的请求
		AsyncTaskUtils.doAsync(
				new CallEarliest<ReturnValue>() { public void onCallEarliest() throws Exception { mHeader.Loading_Show(); }},
				new Callable<ReturnValue>(){
					public ReturnValue call() throws Exception {
						ContentValues params = new ContentValues();
						params.put("P_Get", P_Get); params.put("P_Total", P_Total); params.put("P_MaxCode", P_MaxCode);
						params.put("iDisplayStart", (P_Current * iDisplayLength)); params.put("iDisplayLength", iDisplayLength);
						params.put("keyword", strKeyword);
						params.put("phone", strPhone); params.put("brand_id", iBrand_id); params.put("license", strLicense);
						params.put("create_start",strCreate_start); params.put("create_end",strCreate_end);
						params.put("order_last_date_start",strOrder_last_date_start); params.put("order_last_date_end",strOrder_last_date_end);
						// Runs on the background side of doAsync. The paging fields below are
						// written there and read by the next request.
						JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "https://api.service.example/mobile/biz/member/list", params);
						ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
						if(!retValue.HasError) {
							jsonValue = jsonValue.optJSONObject("data");
							P_Get = false;
							P_Total = jsonValue.optInt("iTotalRecords");
							P_MaxCode = jsonValue.optInt("sMaxCode");
							retValue.ReturnObject = jsonValue;
						}
						return retValue;
					}
				},
				new Callback<ReturnValue>(){
					public void onCallback(ReturnValue pCallbackValue) {
						// The loading flag is cleared before the error check, so another load can
						// run after a failed one.
						mHeader.Loading_Hide(); boolPageLoading = false;
						if (pCallbackValue.HasError) { CommonUtils.showToask(thisContext, pCallbackValue.Message);}
						else{
							JSONObject returnObject = (JSONObject) pCallbackValue.ReturnObject;
							//加载更新UI
							txtMemberSum.setText("{fa-caret-right} 符合条件的会员数：" + returnObject.optInt("iTotalDisplayRecords") + " 人");
							JSONArray jsonValue = returnObject.optJSONArray("aaData");
							// With a page size of 20, a page of 13 rows ends paging. A full page
							// of exactly 20 leaves it open, and a later short or empty page ends
							// it.
							if(iDisplayLength > jsonValue.length())boolPageEnd = true;
							P_Current++;
							for(int i = 0; i < jsonValue.length(); i++) {mMemberList.put(jsonValue.optJSONObject(i));}
							//刷新列表
							mHeader.NotDate_Hide();
							// The empty-state view shows only when no rows have been loaded at all
							// since the last reset.
							if(mMemberList == null || mMemberList.length() == 0) mHeader.NotDate_Show();
							addListTag();
							UserList_Adapter.notifyDataSetChanged();
						}
						// A deferred reset runs after the load finishes, whether it succeeded or
						// failed.
						if(boolPageReload){ boolPageReload = false; PageInit(); }
					}
		});
	}
	// Builds sections from the first seven characters of each Create_Date, which is the yyyy-MM
	// part for dates in that form. Only consecutive rows are merged, so a month that reappears
	// after another month opens a second section with the same tag. Grouping therefore follows the
	// server's row order.
	private void addListTag() {
		mUserArray.clear(); mUserArrayTag.clear();
		String strCheck = "";
		// The first row always opens a new section because no seven-character substring equals the
		// empty strCheck, so arrList is set before it is used.
		List<JSONObject> arrList = null;
		for(int i =0;i<mMemberList.length();i++) {
  			JSONObject value = mMemberList.optJSONObject(i);
  			String strDate = value.optString("Create_Date").trim().substring(0, 7);
  			if(strCheck.equals(strDate)) { 
  				arrList.add(value);
  			}else{
  				strCheck = strDate;
  				arrList = new ArrayList<JSONObject>();
  				arrList.add(value);
  				mUserArray.add(arrList);
  				mUserArrayTag.add(strDate);
  			}
		}
	}
	@Click(R.id.txtHeader_Search_Btn)
	void HeaderSearch() {
		APPUtils.HideSoftInputBoard(thisActivity);
		mHeader.txtHeader_Search_Value.clearFocus();
		// The header search text replaces strKeyword and forces a full reset, dropping all loaded
		// pages.
		strKeyword = mHeader.txtHeader_Search_Value.getText().toString().trim();
		UserData.Reload.Activity_MemberList = true;
		PageInit();
	}
	@Click(R.id.txtFilterMenu)
	void FilterOpen() {
		APPUtils.HideSoftInputBoard(thisActivity);
		vFilterContent.startAnimation(anMakeIn);
		vFilterContent.setVisibility(View.VISIBLE);
		vFilterMark.setVisibility(View.VISIBLE);
	}
	@Click(R.id.vFilterMark)
	void FilterClose() {
		APPUtils.HideSoftInputBoard(thisActivity);
		vFilterContent.startAnimation(anMakeOut);
		vFilterContent.setVisibility(View.GONE);
		vFilterMark.setVisibility(View.GONE);
	}
	@Click({R.id.txtScreenCancel, R.id.txtScreenEnter, R.id.txtScreenRemove})
	void Screen_OnClick(View v) {
		switch (v.getId()) {
		case R.id.txtScreenEnter:
			String Phone = etMemberPhone.getText().toString().trim();
			String MemberCar = etMemberCar.getText().toString().trim();
			String MemberLicense = etMemberLicense.getText().toString().trim();
			String StartTime = txtStartTime.getText().toString().trim();
			String EndTime = txtEndTime.getText().toString().trim();
			String LastTimeStart = txtLastTimeStart.getText().toString().trim();
			String LastTimeEnd = txtLastTimeEnd.getText().toString().trim();
			// A phone number that fails the mobile-number check is sent as empty rather than
			// blocking the search.
			if(!StringUtils.isMobileNO(Phone)) Phone = "";
			APPUtils.HideSoftInputBoard(thisActivity);
			saveScreenEdit(Phone, MemberCar, MemberLicense, StartTime, EndTime, 
					LastTimeStart, LastTimeEnd);
			UserData.Reload.Activity_MemberList = true;
			PageInit();
			break;
		case R.id.txtScreenRemove:
			// The cleared values apply only from the next reload, such as an Enter tap or a later
			// reset.
			saveScreenEdit("", "", "", "", "", 
					"", "");
			bindScreenEdit();
			return;
		case R.id.txtScreenCancel: bindScreenEdit(); break;
		}
		vFilterContent.startAnimation(anMakeOut);
		vFilterContent.setVisibility(View.GONE);
		vFilterMark.setVisibility(View.GONE);
	}
	@Click({R.id.relStartDate, R.id.relEndDate, R.id.relLastDateStart, R.id.relLastDateEnd})
	void ShowDatePicker(View v) {
		switch(v.getId()){
		case R.id.relStartDate: showDatePicker(R.id.relStartDate); break;
		case R.id.relEndDate: showDatePicker(R.id.relEndDate); break;
		case R.id.relLastDateStart: showDatePicker(R.id.relLastDateStart); break;
		case R.id.relLastDateEnd: showDatePicker(R.id.relLastDateEnd); break;
		}
	}
	private void bindScreenEdit() {
		etMemberPhone.setText(strPhone);
		// The brand id is shown as plain text, so the -1 default appears as "-1".
		etMemberCar.setText(iBrand_id + "");
		etMemberLicense.setText(strLicense);
		txtStartTime.setText(strCreate_start);
		txtEndTime.setText(strCreate_end);
		txtLastTimeStart.setText(strOrder_last_date_start);
		txtLastTimeEnd.setText(strOrder_last_date_end);
	}
	private void saveScreenEdit(String Phone, String Brand_id, String License, String Create_start, String Create_end, String Order_last_date_start, String Order_last_date_end) {
		strPhone = Phone;
		// The brand field's text is parsed to an int here. The saved value is what the request
		// sends as brand_id.
		iBrand_id = StringUtils.ToInt(Brand_id);
		strLicense = License;
		strCreate_start = Create_start;
		strCreate_end = Create_end;
		strOrder_last_date_start = Order_last_date_start;
		strOrder_last_date_end = Order_last_date_end;
	}
	@SuppressWarnings("deprecation")
	private void showDatePicker(final int ID) {
		View view = getLayoutInflater().inflate(R.layout.datepicker_in_filter, null);
		final DatePicker dpDatePicker = (DatePicker) view.findViewById(R.id.dpDatePicker);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(view);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				int iYear = dpDatePicker.getYear();
				// DatePicker months are zero-based, so one is added and single digits are
				// zero-padded. Month index 2 with day 7 gives "03" and "07", producing text in
				// yyyy-MM-dd form.
				String strMonth = ((dpDatePicker.getMonth() + 1) < 10) ? "0" + (dpDatePicker.getMonth() + 1) : (dpDatePicker.getMonth() + 1) + "";
				String strDay = (dpDatePicker.getDayOfMonth() < 10) ? "0" + dpDatePicker.getDayOfMonth() : dpDatePicker.getDayOfMonth() + "";
				switch(ID){
				case R.id.relStartDate: txtStartTime.setText(iYear + "-" + strMonth + "-" + strDay);break;
				case R.id.relEndDate: txtEndTime.setText(iYear + "-" + strMonth + "-" + strDay);break;
				case R.id.relLastDateStart: txtLastTimeStart.setText(iYear + "-" + strMonth + "-" + strDay);break;
				case R.id.relLastDateEnd: txtLastTimeEnd.setText(iYear + "-" + strMonth + "-" + strDay);break;
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() { 
			@Override public void onClick(DialogInterface dialog, int which) {}
		});
		builder.create().show();
	}
	// PageInit runs first and does a load only if the reload flag is set. bindScreenEdit then
	// makes the filter fields show the saved filter values again.
	@Override protected void onResume() { super.onResume(); PageInit(); bindScreenEdit(); TCAgent.onResume(this); }
	@Override protected void onPause() { super.onPause(); TCAgent.onPause(this); }
}
