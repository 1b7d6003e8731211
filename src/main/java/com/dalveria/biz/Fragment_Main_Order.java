/*
 * Shows a store's order dashboard: income and order counts for today, yesterday and the month, a
 * list of recent orders, and a list of per-day order summaries. Loading runs as a chain. PageInit
 * resets state only when the shared flag UserData.Reload.Activity_OrderStoreList is set and no
 * load is running. PageDataNews then fetches the totals and recent orders, and on success calls
 * PageDataHistory for the daily summaries. Because boolPageLoadingNews spans both requests, a
 * reload asked for mid-load (search, pull-to-refresh, resume) waits until a callback sees the flag
 * still set and calls PageInit again.
 */
package com.dalveria.biz;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalveria.biz.utils.APPUtils;
import com.dalveria.biz.utils.FragmentBase;
import com.dalveria.biz.utils.InterfaceUtils;
import com.dalveria.biz.utils.PullToRefreshUtils;
import com.dalveria.biz.utils.UserData;
import com.shenglian.utils.utils.CommonUtils;
import koc.common.utils.ReturnValue;
import com.shenglian.utils.utils.StringUtils;
import com.tendcloud.tenddata.TCAgent;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;

import koc.common.asynctask.AsyncTaskUtils;
import koc.common.asynctask.CallEarliest;
import koc.common.asynctask.Callable;
import koc.common.asynctask.Callback;
import koc.common.utils.DateUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONObject;

@EFragment(R.layout.main_order)
public class Fragment_Main_Order extends FragmentBase {

    @ViewById
    View linNewOrder, linStoreOrder;
    @ViewById(R.id.mHeader)
    Module_Header mHeader;
    @ViewById
    ListView mlvOrderList, mlvOrderHistory;
    @ViewById
    PtrFrameLayout ptrPullToRefresh;
    @ViewById
    TextView txtHeaderStoreName, txtOrderNewsAmt, txtOrderNewsSum;
    @ViewById
    TextView txtOrderHistoryAmt, txtOrderHistorySum, txtOrderHistoryMonthAmt, txtOrderHistoryMonthSum;

    private static final String FRAGMENTNAME = "Fragment_Main_Order";

    /**
     * Set at the start of PageDataNews and cleared only by the history callback or by a news
     * error, so PageInit and PageDataNews refuse to start while either request is running.
     */
    private boolean boolPageLoadingNews = false;
    /**
     * Read by PageDataNews; this class only ever resets it to false, in PageInit.
     */
    private boolean boolPageEnd = false;
    /**
     * Paging state sent with the history request. P_Get is true for a first page and becomes false
     * after a successful reply, which also fills P_Total and P_MaxCode from iTotalRecords and
     * sMaxCode. P_Current counts pages received, so the offset is P_Current * iDisplayLength, e.g.
     * 2 * 15 = 30 after two pages.
     */
    private boolean P_Get = true;
    private int P_Current = 0;
    private int P_Total = 0;
    private int P_MaxCode = 0;
    private int iDisplayLength = 15;
    /**
     * Sent as the start and end filters of the history request; nothing in this class assigns
     * them, so they go out empty.
     */
    private String strStart = "";
    private String strEnd = "";
    /**
     * Filled from the header search box and sent as the keyword of the history request.
     */
    private String strKeyword = "";

    /**
     * The Income object of the news reply, holding Today, Yesterday and Month sub-objects, each
     * with Income_Amt and Order_Count.
     */
    private JSONObject mOrderAmt;
    private JSONArray mOrderStoreListNews;
    private JSONArray mOrderStoreListHistory;

    /**
     * Each of these taps opens the full order list without a date range.
     */
    @Click({R.id.linNewDate, R.id.linHistory, R.id.txtHistoryDay, R.id.txtHistoryMonth, R.id.txtHistoryYear})
    void ToMoreOrder_OnClick() {
        APPUtils.OrderList_To(thisActivity);
    }

    @Click(R.id.txtReplaceStore)
    void ReplaceStore() {
        APPUtils.Dialog_ReplaceStore_To(thisActivity);
    }

    //region 搜索
    @Click(R.id.linHeaderSearch)
    void HeaderSearch_OnClick() {
        // The keyboard is hidden and focus cleared before the keyword is read; setting the reload
        // flag then lets PageInit run, or, if a load is running, lets that load's callback rerun
        // it.
        InputMethodManager mInputMethodManager = (InputMethodManager) thisActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        mInputMethodManager.hideSoftInputFromWindow(mHeader.txtHeader_Search_Value.getWindowToken(), 0);
        mHeader.txtHeader_Search_Value.clearFocus();
        strKeyword = mHeader.txtHeader_Search_Value.getText().toString().trim();
        UserData.Reload.Activity_OrderStoreList = true;
        PageInit();
    }
    //endregion

    @Click(R.id.txtOrderNewsAmt)
    void OrderNewsAmt_To(View v) {

        // Today's date is passed as both start and end, so the order list opens on today's orders
        // only.
        String strToday= DateUtils.format(new Date(System.currentTimeMillis()), "yyyy-MM-dd");
        Log.i("order", "--data:" + strToday);
        APPUtils.OrderList_To(thisActivity,strToday,strToday);
    }

    //List
    private BaseAdapter OrderList_Adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // Null until the first PageInit, so the list starts empty.
            return mOrderStoreListNews == null ? 0 : mOrderStoreListNews.length();
        }

        @Override
        public JSONObject getItem(int position) {
            // optJSONObject gives null for an out-of-range or non-object entry, which getView
            // checks before binding.
            return mOrderStoreListNews.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            JSONObject mOrderStoreInfo = getItem(position);
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(thisContext).inflate(R.layout.main_order_listview_orderlist, null);
                holder.ItemOrderToInfo = convertView.findViewById(R.id.ItemOrderToInfo);
                // The listener is attached once per inflated row; recycled rows keep it and only
                // get a new tag below.
                holder.ItemOrderToInfo.setOnClickListener(ToOrderStoreInfo_OnClick);
                holder.txtOrderDate = (TextView) convertView.findViewById(R.id.txtOrderDate);
                holder.txtStoreName = (TextView) convertView.findViewById(R.id.txtStoreName);
                holder.txtOrderPhone = (TextView) convertView.findViewById(R.id.txtOrderPhone);
                holder.txtOrderLicense = (TextView) convertView.findViewById(R.id.txtOrderLicense);
                holder.txtOrderAmt = (TextView) convertView.findViewById(R.id.txtOrderAmt);
                holder.txtTypeAndCarName = (TextView) convertView.findViewById(R.id.txtTypeAndCarName);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (mOrderStoreInfo != null) {
                holder.txtTypeAndCarName.setText(mOrderStoreInfo.optString("") + mOrderStoreInfo.optString("Title"));
                String Create_Date = DateUtils.TransformDate(mOrderStoreInfo.optString("Create_Date"), "yyyy-MM-dd HH:mm");
                // substring(5) drops the "yyyy-" prefix, leaving "MM-dd HH:mm"; it needs
                // TransformDate to return at least five characters.
                holder.txtOrderDate.setText(Create_Date.substring(5));
                holder.txtStoreName.setText(mOrderStoreInfo.optString("Store_Name"));
                holder.txtOrderPhone.setText(APPUtils.HidePhone(mOrderStoreInfo.optString("Phone")));
                holder.txtOrderAmt.setText("￥" + mOrderStoreInfo.optString("Income_Amt"));
                // A missing Car_ID reads as 0 through optInt, so the license line is hidden.
                if (mOrderStoreInfo.optInt("Car_ID") < 1) {
                    holder.txtOrderLicense.setVisibility(View.GONE);
                } else {
                    holder.txtOrderLicense.setVisibility(View.VISIBLE);
                    holder.txtOrderLicense.setText(mOrderStoreInfo.optString("License"));
                }
                // 标签格式：ID/类型（0 保养，1 服务，2 会员卡）
                if (mOrderStoreInfo.optInt("Order_Type") == 1) {
                    holder.ItemOrderToInfo.setTag(mOrderStoreInfo.optString("Order_ID") + "/1");
                } else if (mOrderStoreInfo.optInt("Order_Type") == 3) {
                    holder.ItemOrderToInfo.setTag(mOrderStoreInfo.optString("User_Card_ID") + "/2");
                } else {
                    holder.ItemOrderToInfo.setTag(mOrderStoreInfo.optString("Order_ID") + "/0");
                }
            }
            return convertView;
        }

        // Caches the row's views in the row's tag so recycled rows skip findViewById.
        class ViewHolder {
            View ItemOrderToInfo;
            TextView txtOrderDate;
            TextView txtStoreName;
            TextView txtOrderPhone;
            TextView txtTypeAndCarName;
            TextView txtOrderLicense;
            TextView txtOrderAmt;
        }
    };

    private BaseAdapter OrderHistory_Adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mOrderStoreListHistory == null ? 0 : mOrderStoreListHistory.length();
        }

        @Override
        public JSONObject getItem(int position) {
            return mOrderStoreListHistory.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            JSONObject mValue = getItem(position);
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = LayoutInflater.from(thisContext).inflate(R.layout.main_order_listview_orderhistory, null);
                holder.txtOrderAmt = (TextView) convertView.findViewById(R.id.txtOrderAmt);
                holder.txtOrderSum = (TextView) convertView.findViewById(R.id.txtOrderSum);
                holder.txtOrderDay = (TextView) convertView.findViewById(R.id.txtOrderDay);
                holder.txtOrderMonth = (TextView) convertView.findViewById(R.id.txtOrderMonth);
                holder.linOrderToContent = convertView.findViewById(R.id.linOrderToContent);
                holder.linOrderToContent.setOnClickListener(OrderListTo_OnClick);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (mValue != null) {
                // Expects ReportDay_Text laid out as "yyyy-MM-dd": characters 8 and 9 give the
                // day, 5 and 6 the month with a leading zero dropped, so a month of "03" shows as
                // "/ 3月"; a shorter string throws an index error.
                char[] strDate = mValue.optString("ReportDay_Text").toCharArray();
                holder.txtOrderDay.setText("" + strDate[8] + strDate[9]);
                holder.txtOrderMonth.setText("/ " + (strDate[5] == '0' ? "" : strDate[5]) + strDate[6] + "月");
                // optDouble gives NaN when Total_Amt is missing; the double is printed as is, so
                // 120 shows as "120.0 元".
                holder.txtOrderAmt.setText(mValue.optDouble("Total_Amt") + " 元");
                holder.txtOrderSum.setText(mValue.optInt("Order_Count") + "单 [ 保养:" + mValue.optInt("Order_Maintenance_Count") + "单 / 服务:" + mValue.optInt("Order_Service_Count") + "单 ]");
                // The ReportDay value stored here is what OrderListTo_OnClick reads when the row
                // is tapped.
                holder.linOrderToContent.setTag(mValue.optString("ReportDay"));
            }
            return convertView;
        }

        class ViewHolder {
            TextView txtOrderAmt,txtOrderSum,txtOrderDay,txtOrderMonth;
            View linOrderToContent;
        }
    };

    private View.OnClickListener OrderListTo_OnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tapped day is passed as both start and end, opening the list for that single
            // day.
            APPUtils.OrderList_To(thisActivity, (String) v.getTag(), (String) v.getTag());
        }
    };

    public View.OnClickListener ToOrderStoreInfo_OnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A row whose tag was never set, because its item was null, gives an empty ID and the
            // tap does nothing.
            String strOrderID = "";
            if (v.getTag() == null) {
                strOrderID = "";
            } else {
                strOrderID = v.getTag().toString();
            }
            if (!strOrderID.equals("")) {
                // split[0] is the ID and split[1] the type code written in
                // OrderList_Adapter.getView; codes other than 0 and 2 go to the service-order
                // screen.
                String[] split = strOrderID.trim().split("/");
                if (split[1].equals("0")) {//保养信息
                    APPUtils.OrderStoreInfo_To(thisActivity, split[0]);
                } else if (split[1].equals("2")) {//会员卡信息
                    // Member-card screens take an int ID, so the card ID is converted with
                    // StringUtils.ToInt.
                    APPUtils.MemberCardUserInfo_To(thisActivity, StringUtils.ToInt(split[0]));
                } else {//服务订单信息
                    APPUtils.OrderInfo_To(thisActivity, split[0]);
                }
            }
        }
    };

    @AfterViews
    void initView() {
        Init(mHeader);
        mlvOrderList.setAdapter(OrderList_Adapter);
        mlvOrderHistory.setAdapter(OrderHistory_Adapter);
        PullToRefreshUtils.setPullToRefreshUtils(thisActivity, ptrPullToRefresh);
        ptrPullToRefresh.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull starts a refresh only when the list content is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Forces a reload, but PageInit still skips it if a load is running or a check
                // fails; the callback then reruns it.
                UserData.Reload.Activity_OrderStoreList = true;
                PageInit();
                // The refresh indicator closes after one second whether or not the requests have
                // returned.
                ptrPullToRefresh.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ptrPullToRefresh.refreshComplete();
                    }
                }, 1000);
            }
        });
        // Only marks a reload as due; the first load happens when onResume or onHiddenChanged
        // calls PageInit.
        UserData.Reload.Activity_OrderStoreList = true;
    }

    private void PageInit() {
        // All four conditions must hold. The flag is cleared at once, so back-to-back calls such
        // as resume followed by a hidden change start only one load.
        if (APPUtils.RightCode_Check(thisActivity)
                && APPUtils.Network_Check(thisContext)
                && UserData.Reload.Activity_OrderStoreList && !boolPageLoadingNews) {
            UserData.Reload.Activity_OrderStoreList = false;
            txtHeaderStoreName.setText(UserData.Store_Name);
            // Empties all lists and rewinds paging to the first page, so the history request
            // starts at offset 0.
            mOrderAmt = new JSONObject();
            mOrderStoreListNews = new JSONArray();
            P_Get = true;
            P_Current = 0;
            P_Total = 0;
            P_MaxCode = 0;
            boolPageEnd = false;
            mOrderStoreListHistory=new JSONArray();
            PageDataNews();
        }
    }

    private void PageDataNews() {
        // boolPageEnd is never set true in this class, so in practice only the loading flag blocks
        // a new request.
        if (!boolPageEnd && !boolPageLoadingNews) {
            boolPageLoadingNews = true;//Loading
            AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
                @Override
                public void onCallEarliest() throws Exception {
                    mHeader.Loading_Show();
                }
            }, new Callable<ReturnValue>() {
                @Override
                public ReturnValue call() throws Exception {
                    // The summary request sends no parameters.
                    ContentValues params = new ContentValues();
                    JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "http://cgi.shop-api.example/mobile/biz/user/my_order", params);
                    ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
                    if (!retValue.HasError) {
                        // The reply is narrowed to its data object, which the callback reads for
                        // Order_List and Income.
                        jsonValue = jsonValue.optJSONObject("data");
                        retValue.ReturnObject = jsonValue;
                    }
                    return retValue;
                }
            }, new Callback<ReturnValue>() {
                @Override
                public void onCallback(ReturnValue pCallbackValue) {
                    // On error the history request never runs, so the loading flag is cleared here
                    // and a reload asked for meanwhile is started.
                    if (pCallbackValue.HasError) {
                        CommonUtils.showToask(thisContext, pCallbackValue.Message);
                        mHeader.Loading_Hide();
                        boolPageLoadingNews = false;
                        if (UserData.Reload.Activity_OrderStoreList) {
                            PageInit();
                        }
                    } else {
                        // Appended to the array that PageInit just emptied; the list is only
                        // redrawn once the history callback notifies the adapters.
                        JSONArray jsonValue = ((JSONObject)pCallbackValue.ReturnObject).optJSONArray("Order_List");
                        for (int i = 0; i < jsonValue.length(); i++) {
                            mOrderStoreListNews.put(jsonValue.optJSONObject(i));
                        }
                        // The recent-orders section is hidden when the reply holds no orders.
                        linNewOrder.setVisibility(View.VISIBLE);
                        if (mOrderStoreListNews.length() == 0) {
                            linNewOrder.setVisibility(View.GONE);
                        }
                        mOrderAmt = ((JSONObject) pCallbackValue.ReturnObject).optJSONObject("Income");
                        // DecimalFormat("0.00") always shows two decimals, e.g. 12.5 becomes
                        // "12.50".
                        txtOrderNewsAmt.setText("" + new DecimalFormat("0.00").format(mOrderAmt.optJSONObject("Today").optDouble("Income_Amt")));
                        txtOrderNewsSum.setText("订单：" + mOrderAmt.optJSONObject("Today").optString("Order_Count") + " 笔");
                        txtOrderHistoryAmt.setText("￥" + new DecimalFormat("0.00").format(mOrderAmt.optJSONObject("Yesterday").optDouble("Income_Amt")));
                        txtOrderHistorySum.setText("订单:" + mOrderAmt.optJSONObject("Yesterday").optString("Order_Count") + "笔");
                        txtOrderHistoryMonthAmt.setText("￥" + new DecimalFormat("0.00").format(mOrderAmt.optJSONObject("Month").optDouble("Income_Amt")));
                        txtOrderHistoryMonthSum.setText("订单:" + mOrderAmt.optJSONObject("Month").optString("Order_Count") + "笔");
                        //订单记录
                        PageDataHistory();
                    }
                }
            });
        }
    }

    private void PageDataHistory() {
        // No pre-step; the header loading indicator shown by PageDataNews is still up.
        AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
            @Override
            public void onCallEarliest() throws Exception {
            }
        }, new Callable<ReturnValue>() {
            @Override
            public ReturnValue call() throws Exception {
                ContentValues params = new ContentValues();
                // The paging fields are sent as they stand; after PageInit that means P_Get true
                // and every count 0.
                params.put("P_Get", P_Get);
                params.put("P_Total", P_Total);
                params.put("P_MaxCode", P_MaxCode);
                params.put("iDisplayStart", (P_Current * iDisplayLength));
                params.put("iDisplayLength", iDisplayLength);
                params.put("keyword", strKeyword);
                params.put("start", strStart);
                params.put("end", strEnd);

                JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "http://cgi.shop-api.example/mobile/biz/user/my_order_list", params);
                ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
                if (!retValue.HasError) {
                    jsonValue = jsonValue.optJSONObject("data");
                    // Saved for a following page request; PageInit resets them on the next reload.
                    P_Get = false;
                    P_Total = jsonValue.optInt("iTotalRecords");
                    P_MaxCode = jsonValue.optInt("sMaxCode");
                    retValue.ReturnObject = jsonValue.optJSONArray("aaData");
                }
                return retValue;
            }
        }, new Callback<ReturnValue>() {
            @Override
            public void onCallback(ReturnValue pCallbackValue) {
                    // Runs on success and failure alike, ending the chain that PageDataNews began
                    // and letting the next load start.
                    mHeader.Loading_Hide();
                boolPageLoadingNews = false;
                if (pCallbackValue.HasError) {
                    CommonUtils.showToask(thisContext, pCallbackValue.Message);
                } else {
                    // Advances once per successful page; each reload restarts it at 0 through
                    // PageInit.
                    P_Current++;
                    JSONArray jsonValue = (JSONArray) pCallbackValue.ReturnObject;
                    for (int i = 0; i < jsonValue.length(); i++) {
                        mOrderStoreListHistory.put(jsonValue.optJSONObject(i));
                    }
                    if (mOrderStoreListHistory.length() == 0) {
                        CommonUtils.showToask(thisActivity,"您没有历史服务订单");
                    }
                    linStoreOrder.setVisibility(View.VISIBLE);
                    // Both adapters are notified here, so the recent orders from PageDataNews
                    // appear together with the history.
                    OrderList_Adapter.notifyDataSetChanged();
                    OrderHistory_Adapter.notifyDataSetChanged();
                    // Called after the adapters are notified, so both lists are sized with their
                    // new rows.
                    APPUtils.setListViewHeight(mlvOrderHistory);
                    APPUtils.setListViewHeight(mlvOrderList);
                }
                // Starts a reload that was asked for while this chain was running.
                if (UserData.Reload.Activity_OrderStoreList) {
                    PageInit();
                }
            }
        });
    }

//region Activity生命周期
@Override
public void onHiddenChanged(boolean hidden) {
    // Runs on both hiding and showing; PageInit's own checks decide whether anything loads.
    super.onHiddenChanged(hidden);//隐藏-显示
    PageInit();
}

    @Override
    public void onResume() {//重新加载
        super.onResume();
        PageInit();
        // Page tracking starts here and ends in onPause, so each visible period is counted once.
        TCAgent.onPageStart(getActivity(), FRAGMENTNAME);
    }

    @Override
    public void onPause() {        //离开
        super.onPause();
        TCAgent.onPageEnd(getActivity(), FRAGMENTNAME);
    }
    //endregion
}
