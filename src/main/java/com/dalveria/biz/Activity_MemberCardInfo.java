/*
 * Shows the statistics page for one member card, whose id arrives as the "membercard_id" intent
 * extra. initView reads and checks that id and raises the shared reload flag, and onResume then
 * calls PageInit. PageInit fetches the card in the background and fills the header fields, the
 * Total/Day/Week/Month figures and the store rows from the JSON reply. The reload flag lowers
 * itself on each fetch, so later resumes refetch only if the flag is raised again. The three
 * bottom buttons close the page or open the card's detail or edit page.
 */
package com.dalveria.biz;

import android.content.ContentValues;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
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

@EActivity(R.layout.membercardinfo)
public class Activity_MemberCardInfo extends ActivityBase {

    @ViewById
    LinearLayout linManageStore;
    @ViewById
    TextView txtTitle;
    @ViewById
    TextView txtContent;
    @ViewById
    TextView txtTatolSolded;
    @ViewById
    TextView txtTatolCount;
    @ViewById
    TextView txtTotalTime;
    @ViewById
    TextView txtTotalDetalDate;
    @ViewById
    TextView txtTotalSoldTotal_Card;
    @ViewById
    TextView txtTotalSoldTotal_Amount;
    @ViewById
    TextView txtTotalUnusedTotal_Card;
    @ViewById
    TextView txtTotalUnusedTotal_Count;
    @ViewById
    TextView txtTotalUsedTotal_Card;
    @ViewById
    TextView txtTotalUsedTotal_Count;
    @ViewById
    TextView txtDaySoldTotal_Card;
    @ViewById
    TextView txtDaySoldTotal_Amount;
    @ViewById
    TextView txtDayUsedTotal_Card;
    @ViewById
    TextView txtDayUsedTotal_Count;
    @ViewById
    TextView txtWeekSoldTotal_Card;
    @ViewById
    TextView txtWeekSoldTotal_Amount;
    @ViewById
    TextView txtWeekUsedTotal_Card;
    @ViewById
    TextView txtWeekUsedTotal_Count;
    @ViewById
    TextView txtMonthSoldTotal_Card;
    @ViewById
    TextView txtMonthSoldTotal_Amount;
    @ViewById
    TextView txtMonthUsedTotal_Card;
    @ViewById
    TextView txtMonthUsedTotal_Count;
    /**
     * Card id taken from the intent in initView; it is never negative once the page stays open,
     * and it is sent to the query and to both navigation targets.
     */
    private int merchant_card_id;
    /**
     * Guards against a second request while one is in flight; it is set before the task starts and
     * cleared in its callback.
     */
    private boolean boolLoading = false;
    private String store_list = "";

    @Click({R.id.txtTypeCancel, R.id.txtTypeDetail, R.id.txtTypeEdit})
    void subButton_Click(View v) {
        switch (v.getId()) {
            case R.id.txtTypeCancel:
                finish();
                break;
            case R.id.txtTypeDetail:
                // Detail opens on top of this page, so pressing back returns here.
                APPUtils.MemberCardDetail_To(thisActivity, merchant_card_id);
                break;
            case R.id.txtTypeEdit:
                APPUtils.MemberCardEdit_To(thisActivity, merchant_card_id);
                // Edit replaces this page instead of stacking on it, so finishing the edit does
                // not land back on statistics that may be stale.
                finish();
                break;
        }

    }

    /**
     * AndroidAnnotations runs this after the layout is bound in onCreate, so it always runs before
     * the first onResume and its PageInit.
     */
    @AfterViews
    void initView() {
        Init();
        // A missing extra yields the default -1, which the next check treats like any negative id
        // and closes the page.
        merchant_card_id = getIntent().getIntExtra("membercard_id", -1);
        if (merchant_card_id < 0) {
            finish();
            return;
        }
        // Raising the flag here is what lets the first onResume actually load data, because
        // PageInit does nothing while the flag is down.
        UserData.Reload.Activity_MemberCarInfo = true;
    }

    private void PageInit() {
        // Without the right-code or network check passing, nothing is loaded and the reload flag
        // stays raised, so a later resume tries again.
        if (!APPUtils.RightCode_Check(thisActivity) || !APPUtils.Network_Check(thisContext))
            return;
        if (!UserData.Reload.Activity_MemberCarInfo)
            return;
        // The flag is cleared before the request rather than after it succeeds, so a failed load
        // is not retried on the next resume unless something raises the flag again.
        UserData.Reload.Activity_MemberCarInfo = false;
        if (!boolLoading) {
            boolLoading = true;
            // The three callbacks run in order: the loading indicator shows first, then call()
            // runs the query off the UI thread, and onCallback gets its result to update the
            // views.
            AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {

                @Override
                public void onCallEarliest() throws Exception {
                    mHeader.Loading_Show();
                }
            }, new Callable<ReturnValue>() {

                @Override
                public ReturnValue call() throws Exception {
                    ContentValues params = new ContentValues();
                    params.put("merchant_card_id", merchant_card_id);
                    JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext,
                            "http://cgi.bizapp.example/mobile/biz/membercard/info",
                            params);
                    // checkJSONObject decides HasError and Message; ReturnObject is set to the
                    // "data" object only on success, so the callback may cast it only in the
                    // non-error branch.
                    ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
                    if (!retValue.HasError) {
                        retValue.ReturnObject = jsonValue.optJSONObject("data");
                    }
                    return retValue;
                }
            }, new Callback<ReturnValue>() {

                @Override
                public void onCallback(ReturnValue pCallbackValue) {
                    mHeader.Loading_Hide();
                    // Cleared before any view is touched, so an error toast or a thrown exception
                    // below does not leave the page locked against future loads.
                    boolLoading = false;
                    if (pCallbackValue.HasError) {
                        CommonUtils.showToask(thisActivity, pCallbackValue.Message);
                    }
                    else {
                        final JSONObject jsonValue = (JSONObject)pCallbackValue.ReturnObject;
                        txtTitle.setText(jsonValue.optString("Title"));
                        // An empty Content string is replaced by the fixed usage-instructions
                        // caption, so the field never shows blank.
                        txtContent.setText(TextUtils.isEmpty(jsonValue.optString("Content")) ? "会员卡使用说明" : jsonValue.optString("Content"));
                        // Amount, Count and Expire_Month are shown as the server sends them, with
                        // a unit suffix appended for money, uses and months.
                        txtTatolSolded.setText(jsonValue.optString("Amount") + "元");
                        txtTatolCount.setText(jsonValue.optString("Count") + "次");
                        txtTotalTime.setText(jsonValue.optString("Expire_Month") + "月");
                        txtTotalDetalDate.setText(jsonValue.optString("Create_Date"));
                        // Statistics holds four period objects; Total carries Sold, Unused and
                        // Used, while Day, Week and Month carry only Sold and Used, so those have
                        // no unused fields.
                        JSONObject jsonStatistics = jsonValue.optJSONObject("Statistics");
                        JSONObject jsonTotal = jsonStatistics.optJSONObject("Total");
                        // Each Sold block gives a card count shown with a sheet suffix and a
                        // Total_Amount shown after a currency sign.
                        txtTotalSoldTotal_Card.setText(jsonTotal.optJSONObject("Sold").optString("Total_Card") + "张");
                        txtTotalSoldTotal_Amount.setText("￥ " + jsonTotal.optJSONObject("Sold").optString("Total_Amount"));
                        txtTotalUnusedTotal_Card.setText(jsonTotal.optJSONObject("Unused").optString("Total_Card") + "张");
                        txtTotalUnusedTotal_Count.setText(jsonTotal.optJSONObject("Unused").optString("Total_Count") + "次");
                        txtTotalUsedTotal_Card.setText(jsonTotal.optJSONObject("Used").optString("Total_Card") + "张");
                        txtTotalUsedTotal_Count.setText(jsonTotal.optJSONObject("Used").optString("Total_Count") + "次");

                        // Day, Week and Month fill their views by the same pattern as Total.
                        JSONObject jsonDay = jsonStatistics.optJSONObject("Day");
                        txtDaySoldTotal_Card.setText(jsonDay.optJSONObject("Sold").optString("Total_Card") + "张");
                        txtDaySoldTotal_Amount.setText("￥ " + jsonDay.optJSONObject("Sold").optString("Total_Amount"));
                        txtDayUsedTotal_Card.setText(jsonDay.optJSONObject("Used").optString("Total_Card") + "张");
                        txtDayUsedTotal_Count.setText(jsonDay.optJSONObject("Used").optString("Total_Count") + "次");

                        JSONObject jsonWeek = jsonStatistics.optJSONObject("Week");
                        txtWeekSoldTotal_Card.setText(jsonWeek.optJSONObject("Sold").optString("Total_Card") + "张");
                        txtWeekSoldTotal_Amount.setText("￥ " + jsonWeek.optJSONObject("Sold").optString("Total_Amount"));
                        txtWeekUsedTotal_Card.setText(jsonWeek.optJSONObject("Used").optString("Total_Card") + "张");
                        txtWeekUsedTotal_Count.setText(jsonWeek.optJSONObject("Used").optString("Total_Count") + "次");

                        JSONObject jsonMonth= jsonStatistics.optJSONObject("Month");
                        txtMonthSoldTotal_Card.setText(jsonMonth.optJSONObject("Sold").optString("Total_Card") + "张");
                        txtMonthSoldTotal_Amount.setText("￥ " + jsonMonth.optJSONObject("Sold").optString("Total_Amount"));
                        txtMonthUsedTotal_Card.setText(jsonMonth.optJSONObject("Used").optString("Total_Card") + "张");
                        txtMonthUsedTotal_Count.setText(jsonMonth.optJSONObject("Used").optString("Total_Count") + "次");

                        JSONArray storeList = jsonValue.optJSONArray("Store_List");
                        // The container is emptied first so that a reload rebuilds the store rows
                        // instead of appending a second copy.
                        linManageStore.removeAllViews();
                        for (int i = 0; i < storeList.length(); i++) {
                            JSONObject storeValue = storeList.optJSONObject(i);
                            // Each store gets its own inflated row with only the store name filled
                            // in, added in the order of Store_List.
                            View view = LayoutInflater.from(thisContext).inflate(R.layout.membercar_listview, null);
                            TextView itemTxtName = (TextView) view.findViewById(R.id.itemTxtName);
                            view.findViewById(R.id.itemline);
                            itemTxtName.setText(storeValue.optString("Store_Name"));
                            linManageStore.addView(view);
                        }
                    }
                }
            });

        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading is tied to resume so returning from another page can refresh the figures when
        // the reload flag has been raised in the meantime.
        PageInit();
        TCAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TCAgent.onPause(this);
    }

}
