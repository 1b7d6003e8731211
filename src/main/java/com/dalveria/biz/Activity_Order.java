/*
 * Shows a store's order dashboard: today's summary amounts and new orders, a paged list of daily
 * history reports, and a line chart of daily totals. A load starts in PageInit, which runs only
 * when UserData.Reload.Activity_OrderStoreList is set and no load is running. PageDataNews then
 * fetches the operation summary and today's orders on a background task, and its callback chains
 * into PageDataHistory, whose callback fills the history list and builds the chart from the
 * summary's "Report" array. The boolPageLoadingNews flag spans that whole chain, so a reload asked
 * for mid-load is replayed when the chain ends. Taps on rows and summary views open other screens
 * through APPUtils.
 */
package com.dalveria.biz;

import android.content.ContentValues;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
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
import com.shenglian.utils.utils.CommonUtils;
import koc.common.utils.ReturnValue;
import com.tendcloud.tenddata.TCAgent;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

import koc.common.asynctask.AsyncTaskUtils;
import koc.common.asynctask.CallEarliest;
import koc.common.asynctask.Callable;
import koc.common.asynctask.Callback;
import koc.common.utils.DateUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
@EActivity(R.layout.order)
public class Activity_Order extends ActivityBase
{
    /**
     * Header module that holds the title text, the search field and the loading indicator used
     * during loads.
     */
    @ViewById(R.id.mHeader)
    Module_Header mHeader;
    @ViewById
    PtrFrameLayout ptrPullToRefresh;
    @ViewById
    ListView mlvOrderList;
    @ViewById
    ListView mlvOrderHistory;
    @ViewById
    View linNewOrder;
    @ViewById
    View linStoreOrder;
    @ViewById
    View txtSearchEnter;
    @ViewById
    Module_EditText etSearch;
    @ViewById
    TextView txtOrderHistoryAmt;
    @ViewById
    TextView txtOrderHistoryMonthAmt;
    @ViewById
    TextView txtOrderNewsAmt;
    @ViewById
    LineChart mLineChartOrder;

    /**
     * True from the start of PageDataNews until the history callback, or until the news callback
     * on error; while true, PageInit and PageDataNews start nothing, so loads never overlap.
     */
    private boolean boolPageLoadingNews = false;
    /**
     * PageDataNews does nothing while this is true; PageInit sets it back to false on each reload.
     */
    private boolean boolPageEnd = false;
    /**
     * Holds the "data" object of the operation summary once the first request succeeds; the news
     * callback reads its Today, Week and Month totals and F_loadOrderData reads its Report array.
     */
    private JSONObject mOperation;
    private JSONObject mOrderAmt;

    /**
     * Backing data for OrderList_Adapter; PageInit swaps in an empty array and the news callback
     * appends today's orders to it.
     */
    private JSONArray mOrderStoreListNews;
    /**
     * Paging state echoed to the history endpoint: P_Get is true only for the first request of a
     * reload, and P_Total and P_MaxCode carry back what the previous page returned.
     */
    private boolean P_Get = true;
    /**
     * Zero-based page index; with iDisplayLength 15, page 2 requests iDisplayStart 30.
     */
    private int P_Current = 0;
    private int P_Total = 0;
    private int P_MaxCode = 0;
    private int iDisplayLength = 15;

    /**
     * Nothing in this class assigns strStart or strEnd, so history requests send them as empty
     * strings.
     */
    private String strStart = "";
    private String strEnd = "";
    /**
     * Set from the header search and sent as keyword with history requests only; today's order
     * request ignores it.
     */
    private String strKeyword = "";

    /**
     * Backing data for OrderHistory_Adapter, emptied by PageInit and appended to by each
     * successful history page.
     */
    private JSONArray mOrderStoreListHistory;

    /**
     * These three views open the full order list with no date or keyword filter.
     */
    @Click({R.id.linElectronicOrder,R.id.linMoreOrder,R.id.linNewOrder})
    void ToMoreOrder_OnClick(){
        APPUtils.OrderList_To(thisActivity);
    }

    /**
     * Hides the keyboard, stores the trimmed header text as the history keyword and forces a
     * reload; an empty keyword reloads without a filter.
     */
    @Click(R.id.vHeader_Search_Enter)
    void HeaderSearch_OnClick(){
        InputMethodManager imm = (InputMethodManager) thisActivity.getSystemService(thisContext.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mHeader.txtHeader_Search_Value.getWindowToken(),0);
        mHeader.txtHeader_Search_Value.clearFocus();
        strKeyword = mHeader.txtHeader_Search_Value.getText().toString().trim();

        // PageInit ignores calls while this flag is false, so it must be set first; if a load is
        // already running, the flag stays set and the end of that load calls PageInit again.
        UserData.Reload.Activity_OrderStoreList=true;
        PageInit();
    }

    /**
     * Opens the order list limited to today, passing the yyyy-MM-dd date as both start and end.
     */
    @Click(R.id.txtOrderNewsAmt)
    void OrderNewsAmt_To(View view){
        String time = DateUtils.format(new Date(System.currentTimeMillis()), "yyyy-MM-dd");
        APPUtils.OrderList_To(thisActivity, time, time);
    }

    @Click(R.id.txtSearchEnter)
    void SearchEnter(){
        // The untrimmed text is checked, so input made only of spaces passes and is sent as the
        // search text.
        if(etSearch.getText().toString().isEmpty()){
            CommonUtils.showToask(thisContext,"内容不能为空");
        }else{
            APPUtils.OrderList_To(thisActivity, etSearch.getText().toString());
        }
    }

    /**
     * Rows for today's orders; getCount returns 0 while the array is still null before the first
     * PageInit.
     */
    private BaseAdapter OrderList_Adapter = new BaseAdapter()
    {
        @Override
        public int getCount()
        {
            return mOrderStoreListNews == null ? 0 : mOrderStoreListNews.length();
        }

        @Override
        public JSONObject getItem(int position)
        {
            // optJSONObject returns null for an index out of range or an entry that is not an
            // object, and getView then leaves the row's views as they were.
            return mOrderStoreListNews.optJSONObject(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            JSONObject mOrderStoreInfo=getItem(position);

            ViewHolder holder;

            // Rows are recycled: new views are inflated and their children cached in a ViewHolder
            // stored as the tag, reused views take the holder from their tag.
            if (convertView == null)
            {
                holder = new ViewHolder();

                convertView = LayoutInflater.from(thisContext).inflate(R.layout.order_new_listview, null);

                holder.ItemOrderToInfo = convertView.findViewById(R.id.ItemOrderToInfo);
                // The click listener is attached once per inflated view; the order number it needs
                // comes from the tag set each time the row is bound.
                holder.ItemOrderToInfo.setOnClickListener(ToOrderStoreInfo_OnClick);
                holder.imgCarLogo = (ImageView) convertView.findViewById(R.id.imgCarLogo);
                holder.imgOrderStatu = (ImageView) convertView.findViewById(R.id.imgOrderStatu);
                holder.txtUserInfo = (TextView) convertView.findViewById(R.id.txtUserInfo);
                holder.txtOrderTime = (TextView) convertView.findViewById(R.id.txtOrderTime);
                holder.txtCarInfo = (TextView) convertView.findViewById(R.id.txtCarInfo);
                holder.txtOrderAmt = (TextView) convertView.findViewById(R.id.txtOrderAmt);

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            if (mOrderStoreInfo != null)
            {
                String Create_Date = DateUtils.TransformDate(mOrderStoreInfo.optString("Create_Date"), "yyyy-MM-dd HH:mm");
                // TransformDate gives "yyyy-MM-dd HH:mm", and substring(5) drops the year and its
                // dash, so the row shows "MM-dd HH:mm"; the result must have at least five
                // characters.
                holder.txtOrderTime.setText(Create_Date.substring(5));
                holder.txtUserInfo.setText(mOrderStoreInfo.optString("RealName") + APPUtils.HidePhone(mOrderStoreInfo.optString("Phone")));
                holder.txtOrderAmt.setText("￥" + mOrderStoreInfo.optString("Order_Amt"));
                APPUtils.displayImage(mOrderStoreInfo.optString("Brand_Photo"), holder.imgCarLogo);

                // optInt gives 0 when Car_ID is missing, so rows without a car ID also show the
                // no-car text.
                if(mOrderStoreInfo.optInt("Car_ID")<1){
                    holder.txtCarInfo.setText("无车辆信息");
                }else{
                    holder.txtCarInfo.setText(mOrderStoreInfo.optString("Car_Name") + " " + mOrderStoreInfo.optString("License"));
                }

                switch (mOrderStoreInfo.optInt("Status")){
                    case 1:
                        APPUtils.displayImage("drawable://" + R.drawable.icon_order_status_1,holder.imgOrderStatu);
                        break;
                    case 2:
                        APPUtils.displayImage("drawable://" + R.drawable.icon_order_status_2,holder.imgOrderStatu);
                        break;
                    case 3:
                        APPUtils.displayImage("drawable://" + R.drawable.icon_order_status_3,holder.imgOrderStatu);
                        break;
                    case 4:
                        APPUtils.displayImage("drawable://" + R.drawable.icon_order_status_4,holder.imgOrderStatu);
                        break;
                    case 5:
                        APPUtils.displayImage("drawable://" + R.drawable.icon_order_status_5,holder.imgOrderStatu);
                        break;
                    case 6:
                        APPUtils.displayImage("drawable://" + R.drawable.icon_order_status_6,holder.imgOrderStatu);
                        break;

                }

                // ToOrderStoreInfo_OnClick reads this tag to know which order to open.
                holder.ItemOrderToInfo.setTag(mOrderStoreInfo.optString("Order_No"));
            }

            return convertView;
        }

        class ViewHolder
        {
            View ItemOrderToInfo;

            ImageView imgCarLogo;
            ImageView imgOrderStatu;
            TextView txtUserInfo;
            TextView txtOrderTime;
            TextView txtCarInfo;
            TextView txtOrderAmt;
        }
    };

    /**
     * Rows for the daily history report, built the same way as the order rows but from
     * mOrderStoreListHistory.
     */
    private BaseAdapter OrderHistory_Adapter = new BaseAdapter()
    {
        @Override
        public int getCount()
        {
            return mOrderStoreListHistory == null ? 0 : mOrderStoreListHistory.length();
        }

        @Override
        public JSONObject getItem(int position)
        {
            return mOrderStoreListHistory.optJSONObject(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            JSONObject mValue = getItem(position);

            ViewHolder holder;
            if (convertView == null)
            {
                holder = new ViewHolder();

                convertView = LayoutInflater.from(thisContext).inflate(R.layout.order_history_listview, null);

                holder.txtOrderAmt = (TextView) convertView.findViewById(R.id.txtOrderAmt);
                holder.txtOrderSum = (TextView) convertView.findViewById(R.id.txtOrderSum);
                holder.txtOrderDay = (TextView) convertView.findViewById(R.id.txtOrderDay);
                holder.txtOrderMonth = (TextView) convertView.findViewById(R.id.txtOrderMonth);
                holder.linOrderToContent = convertView.findViewById(R.id.linOrderToContent);
                holder.linOrderToContent.setOnClickListener(OrderListTo_OnClick);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            if (mValue != null)
            {
                // ReportDay is read by position as yyyy-MM-dd and needs at least ten characters:
                // month 03 and day 07 show as "07" and "/ 3月", because a leading zero in the month
                // is dropped.
                char[] strDate=mValue.optString("ReportDay").toCharArray();
                holder.txtOrderDay.setText(""+strDate[8]+strDate[9]);
                holder.txtOrderMonth.setText("/ "+(strDate[5]=='0'?"":strDate[5])+strDate[6]+"月");
                // optDouble gives NaN when Total_Amt is missing, and string concatenation prints
                // doubles in Java form, so 120 shows as "120.0 元".
                holder.txtOrderAmt.setText(mValue.optDouble("Total_Amt") + " 元");
                holder.txtOrderSum.setText(mValue.optString("Service_Count"));
                // OrderListTo_OnClick reads this day to filter the order list.
                holder.linOrderToContent.setTag(mValue.optString("ReportDay"));
            }

            return convertView;
        }

        class ViewHolder
        {
            View linOrderToContent;

            TextView txtOrderAmt;
            TextView txtOrderSum;
            TextView txtOrderDay;
            TextView txtOrderMonth;
        }
    };

    /**
     * Opens the order list for a single day, using the row's ReportDay as both start and end.
     */
    private View.OnClickListener OrderListTo_OnClick = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            APPUtils.OrderList_To(thisActivity, (String) v.getTag(), (String) v.getTag());
        }
    };

    /**
     * A null or empty tag means the row was never bound to an order, so the tap is ignored.
     */
    public View.OnClickListener ToOrderStoreInfo_OnClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            String strOrderID=v.getTag()==null?"":v.getTag().toString();
            if(!strOrderID.equals("")){
                APPUtils.OrderInfo_To(thisActivity,strOrderID);
            }
        }
    };

    /**
     * Runs once after view injection, before the first onResume, so the reload flag it sets last
     * makes the first PageInit load data.
     */
    @AfterViews
    void initView()
    {
        Init();

        mlvOrderList.setAdapter(OrderList_Adapter);
        mlvOrderHistory.setAdapter(OrderHistory_Adapter);

        etSearch.addOnFocusListener(new Module_EditText.OnFocusListener() {
            @Override
            public void onFocusChanage(View v, boolean hasFocus) {
                // The search button appears only while the field has focus, and the right padding
                // grows from 10dp to 60dp so text does not run under it.
                txtSearchEnter.setVisibility(hasFocus?View.VISIBLE:View.GONE);

                if(hasFocus){
                    etSearch.setPadding(CommonUtils.dip2px(thisContext,10),0,CommonUtils.dip2px(thisContext,60),0);
                }else{
                    etSearch.setPadding(CommonUtils.dip2px(thisContext,10),0,CommonUtils.dip2px(thisContext,10),0);
                }
            }
        });

        PullToRefreshUtils.setPullToRefreshUtils(thisActivity,ptrPullToRefresh);
        ptrPullToRefresh.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull starts a refresh only when the content is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                UserData.Reload.Activity_OrderStoreList=true;
                PageInit();

                // The refresh header closes after a fixed 1000 ms whether or not the load has
                // finished; the header's loading indicator keeps showing progress until the load
                // ends.
                ptrPullToRefresh.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ptrPullToRefresh.refreshComplete();
                    }
                }, 1000);
            }
        });

        UserData.Reload.Activity_OrderStoreList=true;
    }

    /**
     * Starts a full reload only when rights and network checks pass, a reload was asked for and no
     * load is running; otherwise the call does nothing and the flag keeps any pending request.
     */
    private void PageInit()
    {
        if (APPUtils.RightCode_Check(thisActivity)&&APPUtils.Network_Check(thisContext)&&UserData.Reload.Activity_OrderStoreList&&!boolPageLoadingNews)
        {
            // Cleared before loading, so a reload asked for during this load sets it again and is
            // replayed by the callbacks.
            UserData.Reload.Activity_OrderStoreList=false;
            mHeader.txtHeader_Title.setText(UserData.Store_Name);

            // Paging and list state go back to a first-page start so the history request sends
            // P_Get true at offset 0.
            mOrderAmt=new JSONObject();
            mOrderStoreListNews = new JSONArray();
            P_Get = true;
            P_Current = 0;
            P_Total = 0;
            P_MaxCode = 0;
            boolPageEnd = false;
            mOrderStoreListHistory = new JSONArray();

            PageDataNews();
        }
    }

    /**
     * Runs two requests in sequence on a background task, the operation summary and then today's
     * orders, and returns the first error it meets; on success the callback starts the history
     * load.
     */
    private void PageDataNews()
    {
        if (!boolPageEnd && !boolPageLoadingNews)
        {
            boolPageLoadingNews = true;

            AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>()
            {
                @Override
                public void onCallEarliest() throws Exception
                {
                    // Runs before the background work, so the loading indicator is visible for the
                    // whole request chain.
                    mHeader.Loading_Show();
                }
            }, new Callable<ReturnValue>()
            {
                @Override
                public ReturnValue call() throws Exception
                {
                    mOperation = InterfaceUtils.Common_Query(thisContext, "https://cgi.bizapp.example/mobile/biz/data/operation", null);

                    ReturnValue retValue = InterfaceUtils.checkJSONObject(mOperation);
                    if (!retValue.HasError)
                    {
                        // Only the "data" part is kept, which is what the callbacks and the chart
                        // read.
                        mOperation = mOperation.optJSONObject("data");

                        ContentValues params = new ContentValues();
                        // Today's yyyy-MM-dd date bounds both ends of the order query, and at most
                        // 10 orders are asked for, not iDisplayLength.
                        String date=DateUtils.format(new Date(System.currentTimeMillis()), "yyyy-MM-dd");
                        params.put("iDisplayLength", 10);
                        params.put("start",date);
                        params.put("end",date);

                        JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "https://cgi.bizapp.example/mobile/biz/sorder/list", params);

                        retValue = InterfaceUtils.checkJSONObject(jsonValue);
                        if (!retValue.HasError)
                        {
                            jsonValue = jsonValue.optJSONObject("data");
                            retValue.ReturnObject = jsonValue;
                        }
                    }

                    // Holds either the summary error or the result of the order request, whose
                    // ReturnObject is its "data" object.
                    return retValue;
                }
            }, new Callback<ReturnValue>()
            {
                @Override
                public void onCallback(ReturnValue pCallbackValue)
                {
                    // On failure the busy flag is cleared here because the history step never
                    // runs, and a reload asked for in the meantime is started.
                    if (pCallbackValue.HasError)
                    {
                        CommonUtils.showToask(thisContext, pCallbackValue.Message);
                        mHeader.Loading_Hide();
                        boolPageLoadingNews = false;
                        if (UserData.Reload.Activity_OrderStoreList) {
                            PageInit();
                        }
                    }
                    else
                    {
                        // Appends the returned orders to the list PageInit emptied; the chain
                        // expects "aaData" to be present.
                        JSONArray jsonValue = ((JSONObject) pCallbackValue.ReturnObject).optJSONArray("aaData");
                        for(int i=0;i<jsonValue.length();i++)
                        {
                            mOrderStoreListNews.put(jsonValue.optJSONObject(i));
                        }

                        linNewOrder.setVisibility(View.VISIBLE);
                        // Totals are formatted with two decimals, so 12.5 shows as "￥12.50"; the
                        // summary must contain Today, Week and Month objects.
                        txtOrderNewsAmt.setText("￥"+new DecimalFormat("0.00").format(mOperation.optJSONObject("Today").optDouble("Total_Amt")));

                        txtOrderHistoryAmt.setText("￥"+new DecimalFormat("0.00").format(mOperation.optJSONObject("Week").optDouble("Total_Amt")));
                        txtOrderHistoryMonthAmt.setText("￥"+new DecimalFormat("0.00").format(mOperation.optJSONObject("Month").optDouble("Total_Amt")));

                        OrderList_Adapter.notifyDataSetChanged();
                        APPUtils.setListViewHeight(mlvOrderList);

                        // The history load runs only after the news step succeeds, and
                        // boolPageLoadingNews stays true until its callback.
                        PageDataHistory();
                    }
                }
            });
        }
    }

    /**
     * Fetches one page of daily reports with the current paging state, keyword and date range,
     * then appends it and rebuilds the chart.
     */
    private void PageDataHistory()
    {
        AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>()
        {
            @Override
            public void onCallEarliest() throws Exception
            {

            }
        }, new Callable<ReturnValue>()
        {
            @Override
            public ReturnValue call() throws Exception
            {
                ContentValues params = new ContentValues();
                // These values are read on the background thread when the request is built;
                // PageInit has set them before the chain starts.
                params.put("P_Get", P_Get);
                params.put("P_Total", P_Total);
                params.put("P_MaxCode", P_MaxCode);
                params.put("iDisplayStart", P_Current * iDisplayLength);
                params.put("iDisplayLength", iDisplayLength);
                params.put("keyword", strKeyword);
                params.put("start", strStart);
                params.put("end", strEnd);
                JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "https://cgi.bizapp.example/mobile/biz/data/complex_daily_report", params);

                ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
                if (!retValue.HasError)
                {
                    jsonValue = jsonValue.optJSONObject("data");
                    // Paging state is updated on the background thread before the callback runs,
                    // so the next page sends P_Get false with the totals from this response.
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
                // Hiding the loader and clearing the busy flag happen on both success and failure,
                // which ends the load chain.
                mHeader.Loading_Hide();
                boolPageLoadingNews = false;

                if (pCallbackValue.HasError)
                {
                    CommonUtils.showToask(thisContext, pCallbackValue.Message);
                }
                else
                {
                    // The page index moves forward only after a successful page, so a failed page
                    // is asked for again at the same offset.
                    P_Current += 1;

                    JSONArray jsonValue = (JSONArray) pCallbackValue.ReturnObject;

                    for(int i=0;i<jsonValue.length();i++){
                        mOrderStoreListHistory.put(jsonValue.optJSONObject(i));
                    }

                    // The toast appears only when the whole history list is empty, not when a
                    // later page comes back empty.
                    if(mOrderStoreListHistory.length()==0){
                        CommonUtils.showToask(thisActivity,"您没有历史服务订单");
                    }

                    linStoreOrder.setVisibility(View.VISIBLE);
                    OrderHistory_Adapter.notifyDataSetChanged();
                    APPUtils.setListViewHeight(mlvOrderHistory);
                    // The chart is drawn only after a successful history page and uses the Report
                    // array from the summary fetched by PageDataNews.
                    F_loadOrderData();
                }
                // Replays a reload requested while this chain was running, such as a search or
                // pull made mid-load.
                if (UserData.Reload.Activity_OrderStoreList) {
                    PageInit();
                }
            }
        });
    }



    /**
     * Chart labels and points; F_loadOrderData replaces both lists on every call so old points are
     * not kept.
     */
    private ArrayList<String> arrOrders_xVals = new ArrayList<>();
    private ArrayList<Entry> arrOrders_yVals = new ArrayList<>();
    private LineDataSet chartOrders_DataSet;
    private LineData chartOrders_Data;

    /**
     * Configures a static, non-interactive chart with one left axis and no legend, then fills it
     * with one point per Report entry.
     */
    private void F_loadOrderData() {
        arrOrders_xVals = new ArrayList<>();
        arrOrders_yVals = new ArrayList<>();

        mLineChartOrder.setDescription("");
        mLineChartOrder.setDrawBorders(false);
        mLineChartOrder.setNoDataTextDescription("No Data.");
        mLineChartOrder.setDrawGridBackground(true);
        mLineChartOrder.setGridBackgroundColor(Color.WHITE);
        mLineChartOrder.setTouchEnabled(false);
        mLineChartOrder.setDragEnabled(false);
        mLineChartOrder.setScaleEnabled(false);
        mLineChartOrder.setPinchZoom(false);
        mLineChartOrder.setBackgroundColor(Color.WHITE);
        mLineChartOrder.setHighlightEnabled(false);
        mLineChartOrder.getAxisRight().setEnabled(false);
        mLineChartOrder.getLegend().setEnabled(false);

        //y轴样式
        YAxis chartOrders_AxisLeft = mLineChartOrder.getAxisLeft();
        chartOrders_AxisLeft.setLabelCount(8);
        chartOrders_AxisLeft.setTextSize(6);
        chartOrders_AxisLeft.setAxisLineColor(Color.parseColor("#fe552e"));
        chartOrders_AxisLeft.setTextColor(Color.parseColor("#fe552e"));
        //y轴上不显示横向网格
        chartOrders_AxisLeft.setDrawGridLines(false);
        //y轴的数值显示格式化
        chartOrders_AxisLeft.setValueFormatter(new ValueFormatter() {
            private DecimalFormat mFormat = new DecimalFormat("######0.0");
            @Override
            public String getFormattedValue(float value) {
                // Y labels get one decimal and two trailing spaces as a gap from the axis, so
                // 1234.56 shows as "1234.6  ".
                return mFormat.format(value) + "  ";
            }
        });

        //x轴样式
        XAxis chartOrders_XAxis = mLineChartOrder.getXAxis();
        chartOrders_XAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        //x轴上不显示网格
        chartOrders_XAxis.setDrawGridLines(false);
        chartOrders_XAxis.setTextSize(9);
        chartOrders_XAxis.setTextColor(Color.parseColor("#fe552e"));
        chartOrders_XAxis.setAxisLineColor(Color.parseColor("#fe552e"));

        chartOrders_DataSet = new LineDataSet(arrOrders_yVals, "Money");
        chartOrders_DataSet.notifyDataSetChanged();

        //点样式
        chartOrders_DataSet.setColor(Color.parseColor("#fe552e"));
        chartOrders_DataSet.setCircleColor(Color.parseColor("#fe552e"));
        chartOrders_DataSet.setCircleSize(2f);
        chartOrders_DataSet.setLineWidth(1f);
        //圆点画成实心，中间不留空
        chartOrders_DataSet.setDrawCircleHole(false);
        chartOrders_DataSet.setDrawValues(false);

        // The chart data wraps the same list objects the loop below fills, so the points are added
        // after the chart already holds them.
        chartOrders_Data = new LineData(arrOrders_xVals, chartOrders_DataSet);

        mLineChartOrder.setData(chartOrders_Data);

        // The summary must contain a Report array; the loop pairs label i with point i on the x
        // axis.
        JSONArray mArray = mOperation.optJSONArray("Report");
        for(int i=0;i<mArray.length();i++){
            JSONObject mValue=mArray.optJSONObject(i);
            arrOrders_xVals.add(mValue.optString("ReportDay")+"日");
            // optString returns an empty string for a missing Total_Amt, and Float.parseFloat then
            // throws, so every Report entry needs a numeric total.
            arrOrders_yVals.add(new Entry(Float.parseFloat(mValue.optString("Total_Amt")),i));
        }

        //刷新Chart
        chartOrders_DataSet.notifyDataSetChanged();
        chartOrders_Data.notifyDataChanged();
        mLineChartOrder.setData(chartOrders_Data);
        mLineChartOrder.invalidate();
    }

    /**
     * PageInit runs on every resume but loads only when the reload flag is set, so returning from
     * another screen does not reload by itself.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        PageInit();
        TCAgent.onResume(thisActivity);
    }

    /**
     * Pairs with the TCAgent.onResume call made on resume.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        TCAgent.onPause(thisActivity);
    }


}
