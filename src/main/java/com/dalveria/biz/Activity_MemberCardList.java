/*
 * Lists the merchant's member cards page by page and loads each next page when the user scrolls to
 * the bottom. PageInit resets the paging state and requests page zero, and PageData sends the
 * current paging and filter parameters and appends each returned page to MemberCardList. The
 * adapter draws rows from that array, and a tap on a row opens that card's info page. A reload
 * flag raised in initView, and possibly elsewhere, makes onResume restart from the first page.
 * boolPageLoading keeps one request at a time across scrolls, resumes and the restart done in the
 * callback.
 */
package com.dalveria.biz;

import android.content.ContentValues;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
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

@EActivity(R.layout.membercardlist)
public class Activity_MemberCardList extends ActivityBase {

    // ======================================================================================//
    // 页面数据分页
    // ====================================================================================//
    private boolean boolPageLoading = false;
    /**
     * Set when a page returns fewer than iDisplayLength rows; IsLoading, not this field, is what
     * stops scroll loading.
     */
    private boolean boolPageEnd = false;
    /**
     * True only for the first request after a reset; a successful reply clears it, and P_Total and
     * P_MaxCode from that reply are echoed back on later requests.
     */
    private boolean P_Get = true;
    /**
     * Number of pages loaded so far, raised only on success, so a failed page is requested again
     * at the same offset next time.
     */
    private int P_Current = 0;
    private int P_Total = 0;
    private int P_MaxCode = 0;
    /**
     * Page size; it gives both the request offset and the short-page test that marks the end.
     */
    private int iDisplayLength = 10;
    private String strKeyword = "";
    private String strOrderStatus = "";
    /**
     * Busy while the list is flung or touch-scrolled, idle otherwise.
     */
    private boolean mMemberCarList_Busy = false;
    private String strStart = "";
    private String strEnd = "";
    private int iEmployee_ID = -1;
    /**
     * Scrolling loads more pages only while this is true; it goes false once a short page arrives
     * and true again on each reset.
     */
    private boolean IsLoading = true;
    private JSONArray MemberCardList;
    private JSONArray mEmployeeList;
    @ViewById
    ListView lvMemberCardList;

    // ======================================================================================//
    // 页面控件初始化
    // ====================================================================================//

    @Click({R.id.linAddMemberCar, R.id.txtAddMemberCar})
    void MemberCardInfo_To() {
        // Opens the edit page with no card id, unlike the id-taking overload used by the row
        // listeners.
        APPUtils.MemberCardEdit_To(thisActivity);
    }

    @AfterViews
    void initView() {
        Init();
        UserData.Reload.Activity_MemberCarList = true;
        // The footer is added here, once, before PageInit sets the adapter, and it counts toward
        // totalItemCount in onScroll.
        lvMemberCardList.addFooterView(View.inflate(thisContext,
                R.layout.listview_footer, null));
    }

    private void PageInit() {
        if (!APPUtils.RightCode_Check(thisActivity) || !APPUtils.Network_Check(thisContext))
            return;
        // A reset is skipped while a page is still loading; the raised flag is then picked up by
        // the check at the end of PageData's callback.
        if (!UserData.Reload.Activity_MemberCarList || boolPageLoading)
            return;
        UserData.Reload.Activity_MemberCarList = false;
        // A fresh array plus a reattached adapter drops every card already shown before page zero
        // is requested.
        MemberCardList = new JSONArray();
        lvMemberCardList.setAdapter(MemberCarList_Adapter);
        lvMemberCardList.setOnScrollListener(MemberCarList_OnScrollListener);
        P_Get = true;
        P_Current = 0;
        P_Total = 0;
        P_MaxCode = 0;
        boolPageEnd = false;
        IsLoading = true;
        PageData();
    }

    /**
     * Returns at once if a request is in flight, so the scroll listener and PageInit cannot start
     * overlapping page loads.
     */
    public void PageData() {
        if (!boolPageLoading) {
            boolPageLoading = true;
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
                    // Offset is pages loaded times page size: with P_Current 2 and a size of 10
                    // the request starts at row 20.
                    params.put("iDisplayStart", P_Current * iDisplayLength);
                    params.put("iDisplayLength", iDisplayLength);
                    params.put("keyword", strKeyword == null ? "" : strKeyword);
                    params.put("status", strOrderStatus);
                    params.put("start", strStart);
                    params.put("end", strEnd);
                    JSONObject jsonValue = InterfaceUtils
                            .Common_Query(
                                    thisContext,
                                    "http://cgi.bizapp.example/mobile/biz/membercard/list", params);
                    ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
                    if (!retValue.HasError) {
                        JSONObject obj_root = jsonValue.optJSONObject("data");
                        // Paging fields are updated inside call(), which runs off the UI thread;
                        // only a successful reply changes them.
                        P_Get = false;
                        P_Total = obj_root.optInt("iTotalRecords");
                        P_MaxCode = obj_root.optInt("sMaxCode");
                        retValue.ReturnObject = obj_root.optJSONArray("aaData");
                    }
                    return retValue;
                }
            }, new Callback<ReturnValue>() {

                @Override
                public void onCallback(ReturnValue pCallbackValue) {
                    mHeader.Loading_Hide();
                    boolPageLoading = false;
                    if (pCallbackValue.HasError) {
                        CommonUtils.showToask(thisActivity, pCallbackValue.Message);
                    } else {
                        P_Current++;
                        final JSONArray jsonValue = (JSONArray) pCallbackValue.ReturnObject;
                        // A short page ends paging: with a size of 10, a reply of 7 rows is
                        // appended and then no further scroll loads are made.
                        if (jsonValue.length() < iDisplayLength) {
                            boolPageEnd = true;
                            IsLoading = false;
                        }
                        for (int i = 0; i < jsonValue.length(); i++) {
                            MemberCardList.put(jsonValue.optJSONObject(i));
                        }
                        MemberCarList_Adapter.notifyDataSetChanged();
                    }
                    // If a reset was asked for while this page loaded, it runs now that
                    // boolPageLoading is clear, and it runs after both success and error.
                    if (UserData.Reload.Activity_MemberCarList)
                        PageInit();
                }
            });
        }
    }

    /**
     * Adapter over MemberCardList; each row shows one card object from the accumulated pages.
     */
    private BaseAdapter MemberCarList_Adapter = new BaseAdapter() {

        @Override
        public int getCount() {
            // Reports 0 while MemberCardList is still null, before PageInit has created it.
            return (MemberCardList == null ? 0 : MemberCardList.length());
        }

        @Override
        public JSONObject getItem(int position) {
            return MemberCardList.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a new view is inflated only when none is offered, and its
            // looked-up children are kept in the holder stored as the view's tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(thisContext).inflate(
                        R.layout.membercarlist_listview_list, null);
                holder.ItemContent = convertView
                        .findViewById(R.id.ItemContent);
                holder.txtMemberCarTotalAmount = (TextView) convertView
                        .findViewById(R.id.txtMemberCarTotalAmount);
                holder.txtMemberCarTotalCount = (TextView) convertView
                        .findViewById(R.id.txtMemberCarTotalCount);
                holder.txtMemberCarTitle = (TextView) convertView
                        .findViewById(R.id.txtMemberCarTitle);
                holder.txtSolded = (TextView) convertView
                        .findViewById(R.id.txtSolded);
                holder.txtExpire_Month = (TextView) convertView
                        .findViewById(R.id.txtExpire_Month);
                holder.txtUsed = (TextView) convertView
                        .findViewById(R.id.txtUsed);
                holder.txtUnUse = (TextView) convertView
                        .findViewById(R.id.txtUnUse);
                holder.txtMemberCarStoreCount = (TextView) convertView
                        .findViewById(R.id.txtMemberCarStoreCount);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            JSONObject mValue = getItem(position);
            // The card id rides on the row's clickable area as its tag, and MemberCarInfo_To reads
            // it back as an Integer.
            holder.ItemContent.setTag(mValue.optInt("Merchant_Card_ID"));
            holder.ItemContent.setOnClickListener(MemberCarInfo_To);
            holder.txtMemberCarTitle.setText(mValue.optString("Title"));
            String Amount = mValue.optString("Amount");
            // The last three characters of Amount are removed before the unit is added, so
            // "120.00" shows as "120".
            holder.txtMemberCarTotalAmount.setText(Amount.substring(0, Amount.length() - 3) + "元");
            holder.txtMemberCarTotalCount.setText(mValue.optString("Count") + "次");
            holder.txtSolded.setText("已售" + mValue.optString("Count_Sold") + "张");
            holder.txtUnUse.setText("未使用" + mValue.optString("Count_Unused") + "次");
            holder.txtUsed.setText("使用" + mValue.optString("Count_Enabled") + "次");
            holder.txtExpire_Month.setText(mValue.optString("Expire_Month") + "月");
            holder.txtMemberCarStoreCount.setText("仅限" + mValue.optString("Count_Store") + "家门店适用");

            return convertView;
        }

        class ViewHolder {
            View ItemContent;
            TextView txtMemberCarTotalAmount;
            TextView txtMemberCarTotalCount;
            TextView txtMemberCarTitle;
            TextView txtSolded;
            TextView txtExpire_Month;
            TextView txtUsed;
            TextView txtUnUse;
            TextView txtMemberCarStoreCount;
        }
    };

    private OnClickListener MemberCarEdit_To = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                final int id = (Integer) v.getTag();
                APPUtils.MemberCardEdit_To(thisActivity, id);
            }
        }
    };

    /**
     * Shared by every row; a view without a tag is ignored, otherwise the info page opens for the
     * tagged card id.
     */
    private OnClickListener MemberCarInfo_To = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                final int id = (Integer) v.getTag();
                APPUtils.MemberCardInfo_To(thisActivity, id);
            }
        }
    };

    private OnScrollListener MemberCarList_OnScrollListener = new OnScrollListener() {

        // Set by onScroll when the last item becomes visible and cleared once a page load is
        // triggered.
        boolean boolIsLastRow = false;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                case OnScrollListener.SCROLL_STATE_IDLE:
                    mMemberCarList_Busy = false;
                    // Rows are redrawn each time scrolling settles.
                    MemberCarList_Adapter.notifyDataSetChanged();
                    break;
                case OnScrollListener.SCROLL_STATE_FLING:
                    mMemberCarList_Busy = true;
                    break;
                case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    mMemberCarList_Busy = true;
                    break;
            }
            // 判断是否滚动到底部
            if (boolIsLastRow
                    && scrollState == OnScrollListener.SCROLL_STATE_IDLE
                    && IsLoading) {
                // A load starts only when the user has reached the bottom, the list is idle and
                // more pages may remain; PageData still ignores the call if a page is in flight.
                PageData();
                boolIsLastRow = false;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // The last row counts as reached only when the list overflows the screen: with 12
            // items, first visible 5 and 7 visible, 5+7 equals 12 and 12 exceeds 7; a list that
            // fits on one screen never triggers a load.
            if ((firstVisibleItem + visibleItemCount == totalItemCount)
                    && totalItemCount > visibleItemCount) {
                boolIsLastRow = true;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume calls PageInit, but a reload happens only when the shared flag has been
        // raised again, so coming back from a card's info page keeps the loaded pages.
        PageInit();
        TCAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TCAgent.onPause(this);
    }
}
