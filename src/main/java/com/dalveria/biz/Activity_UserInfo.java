/*
 * Shows one member's profile, car list and order history, picked by the user ID in the launching
 * intent. A radio group switches between the profile pane and the order list. Each switch and each
 * resume goes through PageInit, which checks rights and network and then calls one of two loaders.
 * The loaders share one busy flag and the one-shot reload flags in UserData.Reload, run a network
 * query through AsyncTaskUtils, and fill the JSON arrays that two BaseAdapters read. When a load
 * finishes, its callback runs PageInit again if the current page's reload flag was raised in the
 * meantime, so a load that was skipped because another was busy still happens.
 */
package com.dalveria.biz;

import android.content.ContentValues;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

/**
 * Built on AndroidAnnotations: the views marked ViewById are bound before initView runs, and the
 * Click method is wired to its three view ids.
 */
@EActivity(R.layout.userinfo)
public class Activity_UserInfo extends ActivityBase {

    @ViewById
    RadioGroup rdgOrderSelect;
    @ViewById
    View svMemberMessage;
    @ViewById
    ListView lvOrderList;

    @ViewById
    TextView txtUserID;
    @ViewById
    TextView txtDate;
    @ViewById
    TextView txtUserPhone;
    @ViewById
    ImageView txtCall;
    @ViewById
    ImageView txtChat;
    @ViewById
    TextView txtLastLogin;
    @ViewById
    TextView txtLastPayDate;

    //获取会员车辆列表
    private JSONArray mMemberInfoList;

    //会员订单列表
    private JSONArray mMemberOrderList;

    /**
     * Comes from the intent extra "User_ID" and is sent as "user_id" in both queries; an empty
     * value ends the activity in initView.
     */
    private String strUser_Id;
    /**
     * Set only when the member info load succeeds, so call and message clicks before that pass
     * null to APPUtils.
     */
    private String strUserPhone;

    /**
     * Shared by both loaders, so at most one request is in flight; while it is set, a loader
     * returns without clearing its reload flag, leaving the load pending.
     */
    private boolean boolLoading;

    /**
     * Starts at ShowMemberMessage; kept even when PageInit's checks fail, so onResume retries the
     * same page.
     */
    private int iPageIndex = 0;
    private static final int ShowMemberMessage = 0;
    private static final int ShowOrderList = 1;

    /**
     * Paging state echoed to the order list query: P_Get is true only until the first successful
     * response, P_Total and P_MaxCode hold the server's last iTotalRecords and sMaxCode, and
     * P_Current counts successful pages.
     */
    private boolean P_Get = true;
    private int P_Current = 0;
    private int P_Total = 0;
    private int P_MaxCode = 0;
    /**
     * Page size; the offset sent is P_Current * iDisplayLength, e.g. after two successful pages 2
     * * 10 = 20.
     */
    private int iDisplayLength = 10;
    private String strKeywords = "";
    /**
     * Latches to true once an order load yields no rows; nothing in this class sets it back, so
     * every later visit to the order page shows the empty-data header first.
     */
    private boolean isNotDateOrder = false;

    @AfterViews
    void initView() {
        Init();

        // Read before anything else so an empty ID shows a toast and finishes before any listener
        // or load is set up.
        strUser_Id = getIntent().getStringExtra("User_ID");

        if (TextUtils.isEmpty(strUser_Id)) {
            CommonUtils.showToask(thisActivity, "会员ID无效");
            finish();
        } else {
            // The listener is attached before the first radio button is checked, so that check can
            // run doPageInit and start the first load.
            rdgOrderSelect.setOnCheckedChangeListener(RadioGroupListener);
            ((ListView) findViewById(R.id.mlvCarList)).setAdapter(CarList_Adapter);
            lvOrderList.setAdapter(OrderList_Adapter);

            // Both reload flags are raised so each page loads once on first display; each loader
            // clears its own flag when it starts a request.
            UserData.Reload.Activity_MemberInfo = true;
            UserData.Reload.Activity_MemberOrder = true;

            ((RadioButton) rdgOrderSelect.getChildAt(0)).setChecked(true);
        }
    }

    /**
     * The chat button's tag holds the User_ID set by loadingMemberInfo, so a chat click before
     * that load passes a null tag.
     */
    @Click({R.id.txtCall,R.id.txtSendMessage,R.id.txtChat})
    void OnClickListener(View v) {
        switch (v.getId()) {
            case R.id.txtChat:
                APPUtils.ConversationInfo_To(thisActivity, 2, (String) v.getTag());
                break;
            case R.id.txtSendMessage:
                APPUtils.SendMessage(thisContext, strUserPhone);
                break;
            case R.id.txtCall:
                APPUtils.CallPhone(thisContext, strUserPhone);
                break;
        }
    }

    //区域页面加载初始化
    private void PageInit(int PageIndex) {
        iPageIndex = PageIndex;
        if (APPUtils.RightCode_Check(thisActivity) && APPUtils.Network_Check(thisContext)) {
            mHeader.NotDate_Hide();
            switch (PageIndex) {
                case ShowMemberMessage:
                    loadingMemberInfo();
                    break;
                case ShowOrderList:
                    loadingOrderList();
                    break;
            }
        }
    }

    //加载车主信息
    private void loadingMemberInfo() {
        // Loads only when the reload flag is raised and no request is running; clearing the flag
        // before starting stops a second PageInit from sending a duplicate request.
        if (UserData.Reload.Activity_MemberInfo && !boolLoading) {
            UserData.Reload.Activity_MemberInfo = false;
            if (!boolLoading) {
                boolLoading = true;
                AsyncTaskUtils.doAsync(
                        new CallEarliest<ReturnValue>() {
                            @Override
                            public void onCallEarliest() throws Exception {
                                mHeader.Loading_Show();
                            }
                        },
                        new Callable<ReturnValue>() {
                            @SuppressWarnings("unchecked")
                            @Override
                            public ReturnValue call() throws Exception {
                                ContentValues params = new ContentValues();
                                params.put("user_id", strUser_Id);
                                // The data object is passed on only when checkJSONObject reports
                                // no error; otherwise the ReturnValue carries the error message to
                                // the callback.
                                JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "http://cgi.autoservice.example/mobile/biz/member/info", params);
                                ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
                                if (!retValue.HasError) {
                                    retValue.ReturnObject = jsonValue.optJSONObject("data");
                                }
                                return retValue;
                            }
                        },
                        new Callback<ReturnValue>() {
                            @Override
                            public void onCallback(ReturnValue pCallbackValue) {
                                // The busy flag is cleared before anything else so the follow-up
                                // PageInit below can start a new request.
                                boolLoading = false;
                                mHeader.Loading_Hide();
                                if (pCallbackValue.HasError) {
                                    CommonUtils.showToask(thisContext, pCallbackValue.Message);
                                    // On error the message is shown, then the activity closes
                                    // after 1000 ms so the toast is visible first.
                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            thisActivity.finish();
                                        }
                                    }, 1000);
                                } else {
                                    JSONObject jsonValue = (JSONObject) pCallbackValue.ReturnObject;
                                    txtUserID.setText(jsonValue.optString("User_ID"));
                                    txtChat.setTag(jsonValue.optString("User_ID"));
                                    strUserPhone = jsonValue.optString("Phone");
                                    txtUserPhone.setText(strUserPhone);
                                    txtDate.setText(jsonValue.optString("Create_Date"));
                                    txtLastLogin.setText(jsonValue.optString("Login_Last_Date"));
                                    txtLastPayDate.setText(jsonValue.optString("Order_Last_Date"));
                                    // optJSONArray returns null when Car_List is missing; the car
                                    // adapter counts null as zero rows.
                                    mMemberInfoList = jsonValue.optJSONArray("Car_List");
                                    // The call button is hidden for an empty phone number; nothing
                                    // here shows it again.
                                    if (TextUtils.isEmpty(strUserPhone)) {
                                        txtCall.setVisibility(View.GONE);
                                    }
                                    CarList_Adapter.notifyDataSetChanged();
                                }
                                // Picks the reload flag of the page now shown. Example: the user
                                // switches to orders while the profile loads; PageInit sets
                                // iPageIndex to 1 but loadingOrderList returns at once because the
                                // loader is busy, leaving Activity_MemberOrder true; when this
                                // callback arrives it sees that flag and loads the orders.
                                if (iPageIndex == ShowOrderList ? UserData.Reload.Activity_MemberOrder : UserData.Reload.Activity_MemberInfo) {
                                    PageInit(iPageIndex);
                                }
                            }
                        });
            }
        }
    }

    private void loadingOrderList() {
        // Shown before the reload check, so a latched empty result stays visible even when no new
        // request is made.
        if (isNotDateOrder) {
            mHeader.NotDate_Show();
        }
        if (UserData.Reload.Activity_MemberOrder && !boolLoading) {
            UserData.Reload.Activity_MemberOrder = false;
            // The list is replaced before the request, so the rows after a successful load are
            // only those from this response.
            mMemberOrderList = new JSONArray();
            if (!boolLoading) {
                boolLoading = true;
                AsyncTaskUtils.doAsync(
                        new CallEarliest<ReturnValue>() {
                            @Override
                            public void onCallEarliest() throws Exception {
                                mHeader.Loading_Show();
                            }
                        },
                        new Callable<ReturnValue>() {
                            @SuppressWarnings("unchecked")
                            @Override
                            public ReturnValue call() throws Exception {
                                ContentValues params = new ContentValues();
                                // On the first request these send P_Get true, P_Total 0, P_MaxCode
                                // 0 and iDisplayStart 0.
                                params.put("P_Get", P_Get);
                                params.put("P_Total", P_Total);
                                params.put("P_MaxCode", P_MaxCode);
                                params.put("iDisplayStart", P_Current * iDisplayLength);
                                params.put("iDisplayLength", iDisplayLength);
                                params.put("keywords", strKeywords);
                                params.put("user_id",strUser_Id);
                                JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "http://cgi.autoservice.example/mobile/biz/sorder/list", params);
                                ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
                                if (!retValue.HasError) {
                                    jsonValue = jsonValue.optJSONObject("data");
                                    // Paging state is updated here in the background call and only
                                    // on success, so a failed request leaves the next one with the
                                    // same parameters.
                                    P_Get = false;
                                    P_Total = jsonValue.optInt("iTotalRecords");
                                    P_MaxCode = jsonValue.optInt("sMaxCode");
                                    retValue.ReturnObject = jsonValue.optJSONArray("aaData");
                                }
                                return retValue;
                            }
                        },
                        new Callback<ReturnValue>() {
                            @Override
                            public void onCallback(ReturnValue pCallbackValue) {
                                boolLoading = false;
                                mHeader.Loading_Hide();
                                if (pCallbackValue.HasError) {
                                    CommonUtils.showToask(thisContext, pCallbackValue.Message);
                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            thisActivity.finish();
                                        }
                                    }, 1000);
                                } else {
                                    // Advanced only after a successful page, which moves the next
                                    // request's iDisplayStart forward by iDisplayLength.
                                    P_Current++;

                                    JSONArray jsonValue = (JSONArray) pCallbackValue.ReturnObject;
                                    for (int i = 0; i < jsonValue.length(); i++) {
                                        mMemberOrderList.put(jsonValue.optJSONObject(i));
                                    }

                                    // An empty response latches isNotDateOrder, so later visits
                                    // show the empty-data header before any reload.
                                    if (mMemberOrderList == null || mMemberOrderList.length() == 0) {
                                        isNotDateOrder = true;
                                        mHeader.NotDate_Show();
                                    }

                                    OrderList_Adapter.notifyDataSetChanged();
                                }
                                if (iPageIndex == ShowOrderList ? UserData.Reload.Activity_MemberOrder : UserData.Reload.Activity_MemberInfo) {
                                    PageInit(iPageIndex);
                                }
                            }
                        });
            }
        }
    }

    //**********************Adapter*******************************//
    private BaseAdapter CarList_Adapter = new BaseAdapter() {
        public int getCount() {
            // A null list counts as zero rows, which keeps getItem and getView from running before
            // the first successful load.
            return mMemberInfoList == null ? 0 : mMemberInfoList.length();
        }

        public JSONObject getItem(int position) {
            // Only reached for positions below getCount, so the list is non-null here.
            return mMemberInfoList.optJSONObject(position);
        }

        public long getItemId(int position) {
            return position;
        }

        class ViewHolder {
            ImageView ItemBrand;
            TextView ItemName;
            TextView ItemMileage;

            View ItemIconCertification;
            View ItemIconOBD;
            View ItemIconDefault;

        }

        public View getView(int position, View convertView, ViewGroup parent) {

            JSONObject mValue = getItem(position);

            ViewHolder holder;
            // Rows are inflated once and their child views cached in a ViewHolder on the tag;
            // recycled rows reuse the cached views.
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = LayoutInflater.from(thisContext).inflate(R.layout.userinfo_listview_carlist, null);

                holder.ItemBrand = (ImageView) convertView.findViewById(R.id.ItemBrand);
                holder.ItemName = (TextView) convertView.findViewById(R.id.ItemName);
                holder.ItemMileage = (TextView) convertView.findViewById(R.id.ItemMileage);
                holder.ItemIconCertification = convertView.findViewById(R.id.ItemIconCertification);
                holder.ItemIconOBD = convertView.findViewById(R.id.ItemIconOBD);
                holder.ItemIconDefault = convertView.findViewById(R.id.ItemIconDefault);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // optString turns missing keys into empty text, so a car with no line name still shows
            // the spaces around that part.
            holder.ItemName.setText(mValue.optString("Brand_Name")+" "+mValue.optString("Line_Name")+" "+mValue.optString("License"));
            holder.ItemMileage.setText(APPUtils.CarName("", "", "", mValue.optString("Model_Name"), mValue.optString("ProductionYear"), mValue.optString("Displacement"), "", mValue.optString("Structure"), mValue.optString("Gearbox")));
            APPUtils.displayImage(mValue.optString("Brand_Photo"), holder.ItemBrand, true);

            // Both branches set visibility because a recycled row keeps the icon state of the car
            // it showed before.
            if(TextUtils.isEmpty(mValue.optString("OBD_Code"))){
                holder.ItemIconOBD.setVisibility(View.GONE);
            } else {
                holder.ItemIconOBD.setVisibility(View.VISIBLE);
            }
            // An IsDefault of 0, or a missing key (optInt gives 0), hides the default marker; any
            // other value shows it.
            switch (mValue.optInt("IsDefault")){
                case 0:
                    holder.ItemIconDefault.setVisibility(View.GONE);
                    break;
                default:
                    holder.ItemIconDefault.setVisibility(View.VISIBLE);
                    break;
            }

            return convertView;
        }
    };

    private BaseAdapter OrderList_Adapter = new BaseAdapter() {
        public int getCount() {
            return mMemberOrderList == null ? 0 : mMemberOrderList.length();
        }

        public JSONObject getItem(int position) {
            return mMemberOrderList.optJSONObject(position);
        }

        public long getItemId(int position) {
            return position;
        }

        class ViewHolder {
            ImageView imgCarBrand;
            TextView txtOrderStatus;
            TextView txtOrderDate;
            TextView txtOrderType;
            TextView txtCarName;
            TextView txtCarLinense;
            TextView txtOrderAmt;
            View linOrderInfo;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JSONObject mValue = getItem(position);
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(thisContext).inflate(R.layout.orderlist_listview_list, null);
                holder.imgCarBrand = (ImageView) convertView.findViewById(R.id.imgCarBrand);
                holder.txtOrderStatus = (TextView) convertView.findViewById(R.id.txtOrderStatus);
                holder.txtOrderDate = (TextView) convertView.findViewById(R.id.txtOrderDate);
                holder.txtOrderType = (TextView) convertView.findViewById(R.id.txtOrderType);
                holder.txtCarName = (TextView) convertView.findViewById(R.id.txtCarName);
                holder.txtCarLinense = (TextView) convertView.findViewById(R.id.txtCarLinense);
                holder.txtOrderAmt = (TextView) convertView.findViewById(R.id.txtOrderAmt);
                holder.linOrderInfo = convertView.findViewById(R.id.linOrderInfo);
                // The click listener is attached once when the row is inflated; the Order_No tag
                // set on each bind tells it which order to open.
                holder.linOrderInfo.setOnClickListener(OrderStoreInfoTo_OnClick);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (mValue != null) {
                // Maps Status 1 to 6 to their labels; any other value, including a missing key,
                // shows the same label as 1.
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

                APPUtils.displayImage(mValue.optString("Brand_Photo"), holder.imgCarBrand, true);
                String strDate = mValue.optString("Create_Date");
                // Shows characters 5 through 10 of Create_Date, so the value must be at least 11
                // characters long or substring throws.
                holder.txtOrderDate.setText(strDate.substring(5, 11));
                holder.txtOrderType.setText("订单号: " + mValue.optString("Order_No"));
                holder.txtCarName.setText(mValue.optString("Brand_Name"));
                holder.txtCarLinense.setText(" " + mValue.optString("PlateNo"));
                // optDouble gives NaN when Order_Amt is missing, and the row then shows that text
                // after the currency sign.
                holder.txtOrderAmt.setText("¥ " + mValue.optDouble("Order_Amt"));

                holder.linOrderInfo.setTag(mValue.optString("Order_No"));
            }
            return convertView;
        }
    };

    /**
     * Opens the order whose number is in the clicked view's tag; a missing or empty tag does
     * nothing.
     */
    public View.OnClickListener OrderStoreInfoTo_OnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String strOrderID = "";
            if (v.getTag() != null) {
                strOrderID = v.getTag().toString();
            }
            if (!strOrderID.equals("")) {
                APPUtils.OrderInfo_To(thisActivity, strOrderID);
            }
        }
    };

    /**
     * Expects a tag of the form "id/flag": a flag of "0" opens the store order screen for id, any
     * other flag opens the order screen. A non-empty tag must contain a slash, or split[1] throws.
     */
    public View.OnClickListener ToOrderStoreInfo_OnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String strOrderID = "";
            if (v.getTag() != null) {
                strOrderID = v.getTag().toString();
            }
            if (!strOrderID.equals("")) {
                String[] split = strOrderID.trim().split("/");
                if (split[1].equals("0")) {
                    APPUtils.OrderStoreInfo_To(thisActivity, split[0]);
                } else {
                    APPUtils.OrderInfo_To(thisActivity, split[0]);
                }
            }
        }
    };

    //**********************Button*******************************//
    private RadioGroup.OnCheckedChangeListener RadioGroupListener = new RadioGroup.OnCheckedChangeListener() {
        // Every check change, including the first programmatic one in initView, goes through
        // doPageInit.
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            doPageInit();
        }
    };

    /**
     * Swaps which pane is visible before loading, so the chosen pane shows at once even when
     * PageInit skips the load; other ids change nothing.
     */
    private void doPageInit() {
        switch (rdgOrderSelect.getCheckedRadioButtonId()) {
            case R.id.btnOrderStore:
                svMemberMessage.setVisibility(View.VISIBLE);
                lvOrderList.setVisibility(View.GONE);
                PageInit(ShowMemberMessage);
                break;
            case R.id.btnOrder:
                svMemberMessage.setVisibility(View.GONE);
                lvOrderList.setVisibility(View.VISIBLE);
                PageInit(ShowOrderList);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Goes back through PageInit, so a page reloads on resume only if its UserData.Reload flag
        // was raised elsewhere; otherwise the loaders return without a request.
        PageInit(iPageIndex);
        // TCAgent.onResume here and TCAgent.onPause in onPause are kept paired with the activity
        // lifecycle for the analytics session.
        TCAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TCAgent.onPause(this);
    }
}
