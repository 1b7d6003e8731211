/*
 * Shows the details of one sold member card. It reads user_card_id from the launching intent,
 * queries the sold_info endpoint through AsyncTaskUtils, and fills the header views, the brand
 * logo, a status icon and a list of usage records. initView runs after view injection, sets the
 * UserData reload flag and calls PageInit. PageInit loads only when the rights check, the network
 * check and that flag all pass. The adapter reads mMemberCarUserDetaillist, which PageInit
 * replaces before each request and the callback fills. onResume and onPause forward to TCAgent.
 */
package com.dalveria.biz;

import android.content.ContentValues;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONObject;

@EActivity(R.layout.membercarduserinfo)
public class Activity_MemberCardUserInfo extends ActivityBase {
    /**
     * Card id taken from the intent extra; it stays -1 when the extra is absent, and any negative
     * value closes the screen.
     */
    private int user_card_id;
    /**
     * Stops overlapping requests: it is set before a request starts and cleared in the callback,
     * whether or not the request failed.
     */
    private boolean boolPageLoading = false;
    @ViewById
    TextView txtCarName;
    @ViewById
    TextView txtCarUseCout;
    @ViewById
    TextView txtCarTotalCout;
    @ViewById
    TextView txtSoldTime;
    @ViewById
    TextView txtTimeAmt;
    @ViewById
    TextView txtMemberPhone;
    @ViewById
    TextView txtMemberCarInfo;
    @ViewById
    ImageView imgMemberCarLogo;
    @ViewById
    ImageView imgUserStatu;
    @ViewById
    ListView lvMemberCardSold;
    @ViewById
    LinearLayout linManageStore;

    @AfterViews
    void initView() {
        Init();
        user_card_id = getIntent().getIntExtra("user_card_id", -1);
        // A missing extra gives -1, so the user sees the invalid-order toast and the activity
        // finishes. The return keeps the adapter from being attached and the query from being
        // sent.
        if (user_card_id < 0) {
            CommonUtils.showToask(thisContext, "无效订单");
            finish();
            return;
        }
        // Must be true before PageInit, because PageInit skips loading when this flag is false.
        UserData.Reload.Activity_MemberCarUserInfo = true;
        lvMemberCardSold.setAdapter(MemberCarUserList_Adapter);
        PageInit();
    }


    private void PageInit() {
        if (APPUtils.RightCode_Check(thisActivity) && APPUtils.Network_Check(thisContext) && UserData.Reload.Activity_MemberCarUserInfo) {
            // The flag is cleared as soon as the checks pass, so later PageInit calls do nothing
            // until something sets the flag true again.
            UserData.Reload.Activity_MemberCarUserInfo = false;
            if (!boolPageLoading) {
                boolPageLoading = true;
                // The list is reset to empty before the request, but the ListView only learns of
                // the change when the callback calls notifyDataSetChanged.
                mMemberCarUserDetaillist = new JSONArray();
                AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {

                    @Override
                    public void onCallEarliest() throws Exception {
                        mHeader.Loading_Show();
                    }
                }, new Callable<ReturnValue>() {

                    @Override
                    public ReturnValue call() throws Exception {
                        ContentValues params = new ContentValues();
                        params.put("user_card_id", user_card_id);
                        // The card id is the only parameter sent. On success, the response's
                        // "data" object becomes ReturnObject, which the callback casts back to
                        // JSONObject.
                        JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "http://api.example/mobile/biz/membercard/sold_info", params);
                        ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
                        if (!retValue.HasError) {
                            retValue.ReturnObject = jsonValue.optJSONObject("data");
                        }
                        return retValue;
                    }
                }, new koc.common.asynctask.Callback<ReturnValue>() {

                    @Override
                    public void onCallback(ReturnValue pCallbackValue) {
                        // The loading indicator is hidden and the busy flag is cleared before the
                        // error branch, so a failed request still leaves the page able to load
                        // again.
                        mHeader.Loading_Hide();
                        boolPageLoading = false;
                        if (pCallbackValue.HasError) {
                            CommonUtils.showToask(thisActivity, pCallbackValue.Message);
                        } else {
                            JSONObject jsonValue = (JSONObject) pCallbackValue.ReturnObject;


                            txtCarName.setText(jsonValue.optString("Title"));
                            txtCarUseCout.setText(jsonValue.optString("Count_Used"));
                            // The used count and the total share one line across two views. For
                            // example, Count_Used 3 and Count 10 display as "3" and "/10次".
                            txtCarTotalCout.setText("/" + jsonValue.optString("Count") + "次");

                            txtSoldTime.setText(jsonValue.optString("Expire_Date"));
                            txtTimeAmt.setText(jsonValue.optString("Use_Last_Date"));

                            txtMemberCarInfo.setText(jsonValue.optString("License"));

                            APPUtils.displayImage(jsonValue.optString("Brand_Logo"), imgMemberCarLogo);

                            // Each status value picks one icon: 0 selects the in-use icon, 1 the
                            // used icon and 2 the out-of-use icon. Any other value, including a
                            // missing Status (optInt returns 0), falls back to a defined icon.
                            switch (jsonValue.optInt("Status")) {
                                case 0:
                                    imgUserStatu.setImageResource(R.drawable.icon_membercar_useing);
                                    break;
                                case 1:
                                    imgUserStatu.setImageResource(R.drawable.icon_membercar_used);
                                    break;
                                case 2:
                                    imgUserStatu.setImageResource(R.drawable.icon_membercar_outuse);
                                    break;
                                default:
                                    imgUserStatu.setImageResource(R.drawable.icon_membercar_used);
                                    break;
                            }

                            // 取得列表JSON
                            JSONArray jsonList = jsonValue.optJSONArray("Order_List");
                            for (int i = 0; i < jsonList.length(); i++) {
                                // The phone is always read from the first order, so every pass
                                // writes the same text. An empty order list leaves the phone view
                                // unchanged.
                                txtMemberPhone.setText(jsonList.optJSONObject(0).optString("Phone"));
                                mMemberCarUserDetaillist.put(jsonList.optJSONObject(i));
                            }
                            MemberCarUserList_Adapter.notifyDataSetChanged();
                            APPUtils.setListViewHeight(lvMemberCardSold);

                        }

                    }
                });

            }
        }
    }

    private boolean mMemberCarList_Busy = false;
    private JSONArray mMemberCarUserDetaillist;

    private BaseAdapter MemberCarUserList_Adapter = new BaseAdapter() {

        @Override
        public int getCount() {
            // Returns 0 until PageInit has created the array, which keeps the ListView empty
            // before the first load.
            return mMemberCarUserDetaillist == null ? 0 : mMemberCarUserDetaillist.length();
        }

        @Override
        public JSONObject getItem(int position) {
            return mMemberCarUserDetaillist.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            JSONObject mValue = getItem(position);

            ViewHolder holder = null;

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(thisContext).inflate(
                        R.layout.membercaruserinfo_listview, null);
                holder.ItemComtent = convertView.findViewById(R.id.ItemContent);
                holder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);
                holder.txtUseCount = (TextView) convertView.findViewById(R.id.txtUseCount);
                holder.imgMemberCarLogo = (ImageView) convertView.findViewById(R.id.imgMemberCarLogo);
                holder.txtMemberCarName = (TextView) convertView.findViewById(R.id.txtMemberCarName);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            APPUtils.displayImage(mValue.optString("Brand_Logo"), holder.imgMemberCarLogo, true);
            // Brand name and licence plate share one line, separated by a single space.
            holder.txtMemberCarName.setText(mValue.optString("Brand_Name") + " " + mValue.optString("License"));
            holder.txtDate.setText(mValue.optString("Create_Date"));
            // Numbering runs backwards from the count. With 5 records, position 0 shows "第5次" and
            // position 4 shows "第1次".
            holder.txtUseCount.setText("第" + (getCount() - position) + "次");

            return convertView;
        }

        class ViewHolder {
            View ItemComtent;
            TextView txtDate;
            TextView txtUseCount;
            ImageView imgMemberCarLogo;
            TextView txtMemberCarName;
        }

    };

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume is reported to TCAgent after the base class has handled it, and onPause
        // below does the same for pauses.
        TCAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TCAgent.onPause(this);
    }

}
