/*
 * Shows a store's services as lists grouped under grade headings, with a row of filter buttons
 * above them. init builds the filter row and raises the shared reload flag. onResume then calls
 * PageInit, which fetches the list on a background task only while that flag is raised and caches
 * the "aaData" array in arrService. bindServiceTypeView redraws the list from that cache for the
 * selected filter value, so switching filters sends no new request. Each row's tag carries
 * "id#grade", which the row click handler parses to open the service screen.
 */
package com.dalveria.biz;

import android.content.ContentValues;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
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
 * 店铺服务列表
 *
 */
@EActivity(R.layout.servicelist)
public class Activity_ServiceList extends ActivityBase {
    @ViewById
    LinearLayout linServiceType, linServiceList;
    @ViewById
    View txtHeader_Add, txtServiceAdd;
    /**
     * Selected filter value. -1 is the "all" button, and any value of zero or less takes the
     * grouped path in bindServiceTypeView; init pre-checks the button whose tag equals it.
     */
    private int intServiceType = -1;
    private JSONObject mStore;

    private boolean P_Get = true;
    /**
     * Sent to the server as the iDisplayLength request parameter.
     */
    private int iDisplayLength = 20;
    private int intService_Grade = -1;

    /**
     * Cached "aaData" array from the last successful load. bindServiceTypeView draws nothing while
     * it is null or empty.
     */
    private JSONArray arrService;

    /**
     * Labels indexed by filter position. The same index is used by init for button text and by
     * setItemCategoryName for block headings.
     */
    private String[] arrGradeName = {"所有", "保养", "洗车", "美容", "换胎", "漆面", "修理", "救援"};

    @AfterViews
    void init() {
        Init();

        // Pairs of {grade value, drawable}; grades are powers of two and -1 means all. The order
        // must match arrGradeName, because each label index comes from the child count before the
        // add; for example, {4, ...} is added when three children exist and gets arrGradeName[3].
        int[][] arrServiceType = {{-1, R.drawable.storeinfo_servicetype_select_0},
                {1, R.drawable.storeinfo_servicetype_select_1},
                {2, R.drawable.storeinfo_servicetype_select_2},
                {4, R.drawable.storeinfo_servicetype_select_4},
                {8, R.drawable.storeinfo_servicetype_select_8},
                {16, R.drawable.storeinfo_servicetype_select_16},
                {32, R.drawable.storeinfo_servicetype_select_32},
                {64, R.drawable.storeinfo_servicetype_select_64},};
        for (int[] ThisValue : arrServiceType) {
            View vServiceType = View.inflate(thisContext, R.layout.servicelist_servicetype, null);
            RadioButton button = (RadioButton) vServiceType.findViewById(R.id.rbStoreServiceType);
            button.setBackgroundResource(ThisValue[1]);
            button.setText(arrGradeName[linServiceType.getChildCount()]);
            // The Integer grade stored here is what StoreServiceType_OnClickListener reads back as
            // the new filter.
            vServiceType.setTag(ThisValue[0]);
            vServiceType.setOnClickListener(StoreServiceType_OnClickListener);
            if (intServiceType == ThisValue[0]) button.setChecked(true);
            linServiceType.addView(vServiceType);
        }

        // Raising the flag here makes the first onResume's PageInit actually load; PageInit lowers
        // it again.
        UserData.Reload.Activity_ServiceList = true;
    }

    @Click({R.id.txtServiceAdd, R.id.txtHeader_Add})
    void AddService_To(View v) {
        // Uses the one-argument overload, so no service id or grade is passed.
        APPUtils.ServiceInfo_To(thisActivity);
    }

    /**
     * Each button lives in its own inflated view rather than in a shared RadioGroup, so
     * exclusivity is kept by hand: uncheck every button, check the clicked one, then redraw from
     * the cached array.
     */
    private View.OnClickListener StoreServiceType_OnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v.getTag() != null) {
                intServiceType = (Integer) v.getTag();

                for (int i = 0; i < linServiceType.getChildCount(); i++) {
                    View childAt = linServiceType.getChildAt(i);
                    ((RadioButton) childAt.findViewById(R.id.rbStoreServiceType)).setChecked(false);
                }
                ((RadioButton) v.findViewById(R.id.rbStoreServiceType)).setChecked(true);

                bindServiceTypeView();
            }
        }
    };
    private View.OnClickListener SetService_OnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The tag format is "Service_ID#Service_Grade"; for example, "12#4" calls
            // ServiceInfo_To(activity, 12, 4). Tags that do not split into exactly two parts are
            // ignored.
            String[] arr = ((String) v.getTag()).split("#");
            if (arr.length == 2)
                APPUtils.ServiceInfo_To(thisActivity, Integer.parseInt(arr[0]), Integer.parseInt(arr[1]));
        }
    };

    private void PageInit() {
        // Returns early without network or while the flag is lowered, so later resumes keep the
        // list already drawn. Lowering the flag synchronously on the main thread stops a second
        // resume from starting an overlapping load.
        if (!APPUtils.Network_Check(thisContext)) return;
        if (!UserData.Reload.Activity_ServiceList) return;
        UserData.Reload.Activity_ServiceList = false;

        AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
            public void onCallEarliest() throws Exception {
                // The loading indicator is shown before the background call and hidden in the
                // callback on both outcomes.
                mHeader.Loading_Show();
            }

        }, new Callable<ReturnValue>() {
            public ReturnValue call() throws Exception {

                ContentValues params = new ContentValues();
                params.put("P_Get", "true");
                params.put("iDisplayLength", iDisplayLength);
                params.put("store_id", UserData.Store_ID);
                params.put("service_grade", intService_Grade);

                // Runs off the main thread. mStore is assigned only when checkJSONObject reports
                // no error, and the callback reads it only on that success path.
                JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "http://cgi.service.example/mobile/biz/store/service_list", params);
                ReturnValue pReturnValue = InterfaceUtils.checkJSONObject(jsonValue);
                if (!pReturnValue.HasError) {
                    mStore = jsonValue.getJSONObject("data");
                }
                return pReturnValue;
            }
        }, new Callback<ReturnValue>() {

            public void onCallback(ReturnValue pCallbackValue) {
                mHeader.Loading_Hide();
                // On failure the server message is shown as a toast and the screen closes.
                if (pCallbackValue.HasError) {
                    CommonUtils.showToask(thisContext, pCallbackValue.Message);
                    thisActivity.finish();
                } else {
                    // optJSONArray yields null when "aaData" is absent, which leaves the list
                    // empty.
                    arrService = mStore.optJSONArray("aaData");
                    bindServiceTypeView();
                }
            }
        });
    }

    private void bindServiceTypeView() {
        // Clearing first keeps repeated filter clicks from stacking copies of the list.
        linServiceList.removeAllViews();
        if (arrService != null && arrService.length() > 0)
            if (intServiceType <= 0) {
                // Services arrive ordered by grade; a new category block starts whenever the grade changes
                LinearLayout ItemList;
                // Grade of the previous item. Only adjacent equal grades merge, so grades 1, 1, 2,
                // 1 produce three blocks, with grade 1 heading two of them.
                int intCategory_ID = -1;
                // Placeholder block, replaced by the first item whose grade is not -1.
                View vServiceItem = View.inflate(thisContext, R.layout.servicelist_temp_servicelist, null);
                ItemList = (LinearLayout) vServiceItem.findViewById(R.id.ItemList);

                for (int i = 0; i < arrService.length(); i++) {
                    JSONObject jsonService = arrService.optJSONObject(i);

                    if (jsonService.optInt("Service_Grade") != intCategory_ID) {
                        vServiceItem = View.inflate(thisContext, R.layout.servicelist_temp_servicelist, null);
                        ItemList = (LinearLayout) vServiceItem.findViewById(R.id.ItemList);

                        TextView ItemCategoryName = (TextView) vServiceItem.findViewById(R.id.ItemCategoryName);
                        setItemCategoryName(jsonService.optInt("Service_Grade"), ItemCategoryName);
                    }
                    View vServiceItem_Sub = View.inflate(thisContext, R.layout.servicelist_temp_servicelist_item, null);
                    ((TextView) vServiceItem_Sub.findViewById(R.id.ItemServiceName)).setText(jsonService.optString("Service_Name"));
                    ((TextView) vServiceItem_Sub.findViewById(R.id.ItemServiceDescription)).setText(jsonService.optString("Description"));
                    TextView ItemServicetvpay = (TextView) vServiceItem_Sub.findViewById(R.id.ItemServicetvpay);

                    TextView ItemPrice = (TextView) vServiceItem_Sub.findViewById(R.id.ItemPrice);
                    TextView ItemCurrency = (TextView) vServiceItem_Sub.findViewById(R.id.ItemCurrency);
                    // Price_Type 1 shows Price and prepares a struck-through Currency text that
                    // stays hidden; type 2 shows Price_Range. Other types leave both views as the
                    // layout defines them.
                    switch (jsonService.optInt("Price_Type")) {
                        case 1:
                            ItemPrice.setText("￥" + jsonService.optString("Price"));
                            ItemCurrency.setText("￥" + jsonService.optString("Currency"));
                            ItemCurrency.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                            ItemCurrency.setVisibility(View.GONE);
                            break;
                        case 2:
                            ItemPrice.setText("￥" + jsonService.optString("Price_Range"));
                            ItemCurrency.setVisibility(View.GONE);
                            break;
                    }

                    View ItemServiceSet = vServiceItem_Sub.findViewById(R.id.ItemServiceSet);

                    // Both click targets get the same tag, so either one opens the same service.
                    ItemServiceSet.setTag(jsonService.optInt("Service_ID") + "#" + jsonService.optInt("Service_Grade"));
                    ItemServicetvpay.setTag(jsonService.optInt("Service_ID") + "#" + jsonService.optInt("Service_Grade"));

                    ItemServicetvpay.setOnClickListener(SetService_OnClickListener);
                    ItemServiceSet.setOnClickListener(SetService_OnClickListener);

                    ItemList.addView(vServiceItem_Sub);
                    // A block is attached only on the item that opened it, so each block is added
                    // once. This test must run before intCategory_ID is updated below, because it
                    // compares against the previous grade.
                    if (jsonService.optInt("Service_Grade") != intCategory_ID)
                        linServiceList.addView(vServiceItem);
                    intCategory_ID = jsonService.optInt("Service_Grade");
                }
            } else {
                // Filtered path: a single block, headed by the selected grade's name.
                View vServiceItem = View.inflate(thisContext, R.layout.servicelist_temp_servicelist, null);
                LinearLayout ItemList = (LinearLayout) vServiceItem.findViewById(R.id.ItemList);

                TextView ItemCategoryName = (TextView) vServiceItem.findViewById(R.id.ItemCategoryName);
                setItemCategoryName(intServiceType, ItemCategoryName);

                int intChildViewCount = 0;

                for (int i = 0; i < arrService.length(); i++) {
                    JSONObject jsonService = arrService.optJSONObject(i);
                    // optInt yields 0 for a missing grade, which never equals a positive filter
                    // value.
                    if (jsonService.optInt("Service_Grade") != intServiceType) continue;
                    View vServiceItem_Sub = View.inflate(thisContext, R.layout.servicelist_temp_servicelist_item, null);
                    ((TextView) vServiceItem_Sub.findViewById(R.id.ItemServiceName)).setText(jsonService.optString("Service_Name"));
                    ((TextView) vServiceItem_Sub.findViewById(R.id.ItemServiceDescription)).setText(jsonService.optString("Description"));
                    TextView ItemServicetvpay = (TextView) vServiceItem_Sub.findViewById(R.id.ItemServicetvpay);

                    TextView ItemPrice = (TextView) vServiceItem_Sub.findViewById(R.id.ItemPrice);
                    TextView ItemCurrency = (TextView) vServiceItem_Sub.findViewById(R.id.ItemCurrency);
                    switch (jsonService.optInt("Price_Type")) {
                        case 1:
                            ItemPrice.setText("￥" + jsonService.optString("Price"));
                            ItemCurrency.setText("￥" + jsonService.optString("Currency"));
                            ItemCurrency.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                            ItemCurrency.setVisibility(View.GONE);
                            break;
                        case 2:
                            ItemPrice.setText("￥" + jsonService.optString("Price_Range"));
                            ItemCurrency.setVisibility(View.GONE);
                            break;
                    }

                    View ItemServiceSet = vServiceItem_Sub.findViewById(R.id.ItemServiceSet);

                    ItemServiceSet.setTag(jsonService.optInt("Service_ID") + "#" + jsonService.optInt("Service_Grade"));
                    ItemServicetvpay.setTag(jsonService.optInt("Service_ID") + "#" + jsonService.optInt("Service_Grade"));

                    ItemServicetvpay.setOnClickListener(SetService_OnClickListener);
                    ItemServiceSet.setOnClickListener(SetService_OnClickListener);

                    ItemList.addView(vServiceItem_Sub);

                    intChildViewCount++;
                }
                // The block is attached only when at least one item matched, so a grade with no
                // services leaves the list blank.
                if (intChildViewCount > 0) linServiceList.addView(vServiceItem);
            }


    }

    /**
     * Maps a grade to its label: -1 goes to index 0, and 2^k goes to index k+1; for example, 16
     * gives arrGradeName[5]. Any other value leaves the heading text unchanged.
     */
    private void setItemCategoryName(int Type, TextView ItemCategoryName) {
        switch (Type) {
            case -1:
                ItemCategoryName.setText(arrGradeName[0]);
                break;
            case 1:
                ItemCategoryName.setText(arrGradeName[1]);
                break;
            case 2:
                ItemCategoryName.setText(arrGradeName[2]);
                break;
            case 4:
                ItemCategoryName.setText(arrGradeName[3]);
                break;
            case 8:
                ItemCategoryName.setText(arrGradeName[4]);
                break;
            case 16:
                ItemCategoryName.setText(arrGradeName[5]);
                break;
            case 32:
                ItemCategoryName.setText(arrGradeName[6]);
                break;
            case 64:
                ItemCategoryName.setText(arrGradeName[7]);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called on every resume, but PageInit's flag and network checks decide whether a request
        // is made.
        PageInit();
        TCAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // TCAgent.onPause is paired with the TCAgent.onResume call in onResume.
        TCAgent.onPause(this);
    }

}
