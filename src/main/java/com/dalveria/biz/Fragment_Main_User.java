/*
 * Shows the store's member summary: counts copied from UserData, a grid of member brands and a
 * list of members, all loaded over the network. PageInit is the only entry point for loading, and
 * it runs only when the shared UserData.Reload.Fragment_Main_Member flag is set and no load is in
 * flight. PageData fetches the brand list first and, on success, chains into PageDataMemberList.
 * That method fills mMemberList and refreshes both adapters. The boolPageLoading flag and the
 * reload flag together stop overlapping loads. They also re-run PageInit when a reload was asked
 * for while a load was still running.
 */
package com.dalveria.biz;

import android.content.ContentValues;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveria.biz.utils.APPUtils;
import com.dalveria.biz.utils.FragmentBase;
import com.dalveria.biz.utils.InterfaceUtils;
import com.dalveria.biz.utils.PullToRefreshUtils;
import com.dalveria.biz.utils.UserData;
import com.shenglian.utils.module.Module_GridView;
import com.shenglian.utils.utils.CommonUtils;
import koc.common.utils.ReturnValue;
import com.shenglian.utils.utils.StringUtils;
import com.tendcloud.tenddata.TCAgent;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import koc.common.asynctask.AsyncTaskUtils;
import koc.common.asynctask.CallEarliest;
import koc.common.asynctask.Callable;
import koc.common.asynctask.Callback;
import koc.common.module.Module_ListView;
import koc.common.utils.DateUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONObject;

@EFragment(R.layout.main_user)
public class Fragment_Main_User extends FragmentBase {

    /**
     * Page name reported to TCAgent in onResume and onPause, so the start and end events pair up.
     */
    private static final String FRAGMENTNAME="Fragment_Main_User";
    @ViewById(R.id.mHeader)Module_Header mHeader;
    // Brand
    private JSONArray mMemberBrandList;
    /**
     * Sent to the server as brand_count and also used by BrandList_Adapter.getCount to cap the
     * grid, so the grid never shows more than 15 tiles.
     */
    private int iBrand_count=15;
    @ViewById Module_GridView mgvBrandList;
    @ViewById Module_ListView mlvUserList;
    @ViewById View linCarUser,linNewUser;

    /**
     * Set when PageData starts and cleared only in the callbacks that end the chain, so at most
     * one brand-then-member load runs at a time.
     */
    private boolean boolPageLoading=false;

    private boolean P_Get=true;
    /**
     * P_Get, P_Total and P_MaxCode are sent back to the server unchanged on each member request.
     * P_Current times iDisplayLength gives the row offset.
     */
    private int P_Current=0,P_Total=0,P_MaxCode=0,iDisplayLength=15;
    private String strKeyword="";

    @ViewById PtrFrameLayout ptrPullToRefresh;
    @ViewById TextView txtHeaderStoreName,txtMember_Sum,txtMember_News,txtMember_Pay;

    @Click(R.id.RelHeaderStore)void ReplaceStore(){
        APPUtils.Dialog_ReplaceStore_To(thisActivity);
    }

    @Click({R.id.linNewUserTitle,R.id.txtNewUserMore})void NewUserMore(){
        APPUtils.UserList_To(thisActivity);
    }
    @Click(R.id.RelMenu_User)void UserList_To(View v){APPUtils.UserList_To(thisActivity);}

    /**
     * Binds both adapters before any data exists; their getCount returns 0 while the arrays are
     * null. It then sets up the pull-to-refresh handler.
     */
    @AfterViews void initView(){
        Init(mHeader);
        mgvBrandList.setAdapter(BrandList_Adapter);
        mlvUserList.setAdapter(UserList_Adapter);
        PullToRefreshUtils.setPullToRefreshUtils(thisActivity, ptrPullToRefresh);
        ptrPullToRefresh.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            // Sets the reload flag before PageInit so a refresh is not lost while a load is
            // running. PageInit skips the load, and the member callback sees the flag still set
            // and calls PageInit again.
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                UserData.Reload.Fragment_Main_Member = true;
                PageInit();
                // Hides the refresh indicator after a fixed 1000 ms, whether or not the requests
                // have finished.
                ptrPullToRefresh.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ptrPullToRefresh.refreshComplete();
                    }
                }, 1000);
            }
        });
        // Sets the flag so that the first onResume, which follows view setup, runs a full load.
        UserData.Reload.Fragment_Main_Member = true;
    }

    /**
     * Does nothing unless both APPUtils checks return true. Several callers (onResume,
     * onHiddenChanged, refresh and the load callbacks) can call it freely, because only the reload
     * flag decides whether a load starts.
     */
    private void PageInit(){
        if (APPUtils.RightCode_Check(thisActivity) && APPUtils.Network_Check(thisContext)) {
            if (UserData.Reload.Fragment_Main_Member && !boolPageLoading) {
                // Data Fresh
                txtHeaderStoreName.setText(UserData.Store_Name);
                // Clears the flag before loading so that a refresh arriving during the load can
                // set it again and be noticed afterwards.
                UserData.Reload.Fragment_Main_Member = false;
                txtMember_Sum.setText(UserData.Member_Count + "");
                txtMember_News.setText(UserData.Member_New + "");
                txtMember_Pay.setText(UserData.Member_Pay + "");
                boolPageLoading = false;
                // Resets paging for a fresh list. With P_Current at 0, the next member request
                // asks for offset 0 × 15 = 0.
                P_Get = true;
                P_Current = 0;
                P_Total = 0;
                P_MaxCode = 0;
                // Load Data
                PageData();
            }
        }
    }

    /**
     * Step one of the load chain: shows the header spinner, requests the brand summary, then hands
     * over to PageDataMemberList. On failure the chain stops here instead.
     */
    private void PageData(){
        if (!boolPageLoading) {
            boolPageLoading=true;
            AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
                @Override
                public void onCallEarliest() throws Exception {
                    mHeader.Loading_Show();
                }
            }, new Callable<ReturnValue>() {
                @Override
                public ReturnValue call() throws Exception {
                    ContentValues params=new ContentValues();
                    params.put("brand_count", iBrand_count);
                    JSONObject jsonValue=InterfaceUtils.Common_Query(thisContext, "https://cgi.shopservice.example/mobile/biz/member/brand_list", params);
                    ReturnValue retValue=InterfaceUtils.checkJSONObject(jsonValue);
                    if (!retValue.HasError) {
                        retValue.ReturnObject=jsonValue.optJSONArray("data");
                    }
                    return retValue;
                }
            }, new Callback<ReturnValue>() {
                @Override
                public void onCallback(ReturnValue pCallbackValue) {
                    // On error the chain ends here, so this branch must hide the spinner and clear
                    // boolPageLoading itself. If a reload was requested meanwhile, it retries
                    // through PageInit.
                    if (pCallbackValue.HasError) {
                        mHeader.Loading_Hide();
                        boolPageLoading=false;
                        CommonUtils.showToask(thisContext, pCallbackValue.Message);
                        if (UserData.Reload.Fragment_Main_Member) {
                            PageInit();
                        }
                    } else {
                        // Stores the brand array but does not notify the grid yet. Both adapters
                        // are refreshed together once the member list arrives.
                        mMemberBrandList=(JSONArray)pCallbackValue.ReturnObject;
                        PageDataMemberList();
                    }
                }
            });
        }
    }

    /**
     * Step two of the chain. Its callback always hides the spinner and clears boolPageLoading, on
     * success or error.
     */
    private void PageDataMemberList(){
        AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
            @Override
            public void onCallEarliest() throws Exception {
            }
        }, new Callable<ReturnValue>() {
            @Override
            public ReturnValue call() throws Exception {
                ContentValues params=new ContentValues();
                params.put("P_Get", P_Get);
                params.put("P_Total", P_Total);
                params.put("P_MaxCode", P_MaxCode);
                // Row offset for the server. For example, P_Current 2 with 15 per page gives 30.
                params.put("iDisplayStart", (P_Current * iDisplayLength));
                params.put("iDisplayLength", iDisplayLength);
                params.put("keyword", strKeyword);

                JSONObject jsonValue=InterfaceUtils.Common_Query(thisContext, "https://cgi.shopservice.example/mobile/biz/member/list", params);
                ReturnValue retValue=InterfaceUtils.checkJSONObject(jsonValue);
                if (!retValue.HasError) {
                    JSONObject jsonSub=jsonValue.optJSONObject("data");
                    // After the first successful reply P_Get is false. The total and max code from
                    // the server are kept and sent back with the next request.
                    P_Get=false;
                    P_Total=jsonSub.optInt("iTotalRecords");
                    P_MaxCode=jsonSub.optInt("sMaxCode");
                    retValue.ReturnObject=jsonSub.optJSONArray("aaData");
                }
                return retValue;
            }
        }, new Callback<ReturnValue>() {
            @Override
            public void onCallback(ReturnValue pCallbackValue) {
                mHeader.Loading_Hide();
                boolPageLoading=false;
                if (pCallbackValue.HasError) {
                    CommonUtils.showToask(thisContext, pCallbackValue.Message);
                } else {
                    // The new page replaces mMemberList rather than being appended, so the list
                    // shows only the most recent reply.
                    P_Current++;
                    mMemberList=(JSONArray)pCallbackValue.ReturnObject;

                    // The car-user and new-user sections become visible only after a successful
                    // load.
                    linCarUser.setVisibility(View.VISIBLE);
                    linNewUser.setVisibility(View.VISIBLE);
                    BrandList_Adapter.notifyDataSetChanged();
                    UserList_Adapter.notifyDataSetChanged();
                }
                // Runs after success or error, so a refresh that arrived mid-load starts a new
                // load once this one has finished.
                if (UserData.Reload.Fragment_Main_Member) {
                    PageInit();
                }
            }
        });
    }

    private JSONArray mMemberList;
    /**
     * Grid of brand tiles. Each tile shows the brand logo and a member count, and carries its
     * Brand_ID for the click handler.
     */
    private BaseAdapter BrandList_Adapter=new BaseAdapter(){

        @Override
        public int getCount() {
            // The count is the smaller of the array length and iBrand_count. For example, 20
            // brands gives 15, 8 gives 8, and a null array gives 0.
            return mMemberBrandList==null?0:(mMemberBrandList.length()>iBrand_count?iBrand_count:mMemberBrandList.length());
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public JSONObject getItem(int position) {
            return mMemberBrandList.optJSONObject(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            JSONObject mValue=getItem(position);
            if (convertView==null){
                holder=new ViewHolder();
                convertView= LayoutInflater.from(thisContext).inflate(R.layout.main_user_gridview_brandlist,null);
                holder.ItemBrandContent=convertView.findViewById(R.id.ItemBrandContent);
                holder.ItemLogo=(ImageView)convertView.findViewById(R.id.ItemLogo);
                holder.ItemName=(TextView)convertView.findViewById(R.id.ItemName);
                // The listener is attached once per inflated view. Only the tag changes on rebind,
                // so the click always uses the current row's Brand_ID.
                holder.ItemBrandContent.setOnClickListener(NewUserMore_OnClickListener);
                convertView.setTag(holder);
            }else{
                holder=(ViewHolder)convertView.getTag();
            }
            if (mValue!=null) {
                APPUtils.displayImage(mValue.optString("Brand_Logo"), holder.ItemLogo, true);
                // The tile's text is the brand's Count value, not its name.
                holder.ItemName.setText(""+mValue.optInt("Count"));
                holder.ItemBrandContent.setTag(mValue.optInt("Brand_ID"));
            }
            return convertView;
        }
        class ViewHolder{
            View ItemBrandContent;
            ImageView ItemLogo;
            TextView ItemName;
        }
    };


    /**
     * Member list rows. Each row keeps its User_ID string as the tag of the content view, for
     * MemberInfo_To_OnClickListener.
     */
    private BaseAdapter UserList_Adapter=new BaseAdapter() {
        @Override
        public int getCount() {
            return mMemberList==null?0:mMemberList.length();
        }

        @Override
        public JSONObject getItem(int position) {
            return mMemberList.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            JSONObject mValue=getItem(position);
            if (convertView==null){
                holder=new ViewHolder();
                convertView= LayoutInflater.from(thisContext).inflate(R.layout.main_user_listview_userlist,null);
                holder.ItemComtent=convertView.findViewById(R.id.ItemContent);
                holder.txtMember_Phone=(TextView)convertView.findViewById(R.id.txtMember_Phone);
                holder.txtDate=(TextView)convertView.findViewById(R.id.txtDate);
                holder.imgMemberCarLogo=(ImageView)convertView.findViewById(R.id.imgMemberCarLogo);
                holder.txtMemberLicense=(TextView)convertView.findViewById(R.id.txtMemberLicense);
                holder.txtMemberCarName=(TextView)convertView.findViewById(R.id.txtMemberCarName);
                convertView.setTag(holder);
            }else{
                holder=(ViewHolder)convertView.getTag();
            }
            if (mValue!=null){
                holder.ItemComtent.setTag(mValue.optString("User_ID"));
                holder.ItemComtent.setOnClickListener(MemberInfo_To_OnClickListener);
                // The phone number is passed through APPUtils.HidePhone before display. The date
                // is reformatted to month/day hour:minute.
                holder.txtMember_Phone.setText(APPUtils.HidePhone(mValue.optString("Phone")));
                holder.txtDate.setText(DateUtils.TransformDate(mValue.optString("Create_Date"), "MM/dd HH:mm"));

                APPUtils.displayImage(mValue.optString("Brand_Logo"), holder.imgMemberCarLogo, true);
                // Brand and line names are joined with no separator between them.
                holder.txtMemberCarName.setText(mValue.optString("Brand_Name")+mValue.optString("Line_Name"));
                holder.txtMemberLicense.setText(mValue.optString("License"));
                // optString returns an empty string for a missing key, so both an absent and an
                // empty License show the fixed placeholder text.
                if (TextUtils.isEmpty(mValue.optString("License"))){
                    holder.txtMemberLicense.setText("未填写");
                }
            }
            return convertView;
        }
        class ViewHolder{
            View ItemComtent;
            TextView txtMember_Phone,txtDate,txtMemberCarName,txtMemberLicense;
            ImageView imgMemberCarLogo;
        }
    };
    private View.OnClickListener MemberInfo_To_OnClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads back the User_ID string that the user list adapter stored as the row tag.
            APPUtils.MemberInfo_To(thisActivity, (String)v.getTag());
        }
    };

    private View.OnClickListener NewUserMore_OnClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads the Brand_ID integer stored as the tile tag and converts it with
            // StringUtils.ToInt before opening the filtered user list.
            APPUtils.UserList_To(thisActivity, StringUtils.ToInt(v.getTag()));
        }
    };

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        PageInit();
    }

    @Override
    public void onResume() {
        super.onResume();
        PageInit();
        TCAgent.onPageStart(getActivity(),FRAGMENTNAME);//统计页面
    }

    @Override
    public void onPause() {
        super.onPause();
        TCAgent.onPageEnd(getActivity(),FRAGMENTNAME);
    }
}
