/*
 * Shows the employee list page by page. PageInit resets the paging state when the reload flag,
 * right-code check and network check all pass. PageData then fetches the next iDisplayLength rows
 * and appends them to mEmployeeList. The scroll listener calls PageData again when the list comes
 * to rest at its last row and IsLoading says more rows may exist. Row buttons open the editor, or
 * for delete, a confirm dialog with request code 911; its result in onActivityResult posts the
 * delete and reloads the list. Paging and deleting share boolPageLoading, so only one request runs
 * at a time.
 */
package com.dalveria.biz;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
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

@EActivity(R.layout.employeelist)
public class Activity_EmployeeList extends ActivityBase
{
    /**
     * Set when a list or delete request starts and cleared in its callback; while it is true, both
     * PageData and a delete confirmation do nothing.
     */
    private boolean boolPageLoading = false;
    @ViewById(R.id.lvEmployeeList) ListView lvEmployeeList;

    /**
     * True only for the first page. Afterwards P_Total and P_MaxCode carry the server's totals
     * back on every later page request.
     */
    private boolean P_Get = true;
    /**
     * Number of pages loaded so far; it sets the start offset of the next request.
     */
    private int P_Current = 0;
    private int P_Total = 0;
    private int P_MaxCode = 0;
    /**
     * Page size. A returned page shorter than this marks the end of the list.
     */
    private int iDisplayLength = 10;

    private String strKeywords = "";
    private String status = "";
    /**
     * Employee chosen for deletion, with -1 meaning none. The delete click sets it and the dialog
     * result reads it.
     */
    private int iEmployee_ID = -1;

    @AfterViews
    void initView() {
        Init();
        // The footer is added before setAdapter so it is part of the list from the start. It also
        // counts in totalItemCount for the scroll check.
        lvEmployeeList.addFooterView(getLayoutInflater().inflate(R.layout.listview_footer_tendp, null));
        lvEmployeeList.setAdapter(EmployeeList_Adapter);
        lvEmployeeList.setOnScrollListener(EmployeeList_OnScrollListener);

        // Set here so the first onResume loads page one.
        UserData.Reload.Activity_EmployeeList = true;
    }

    @Click({R.id.txtHeader_Enter, R.id.relHeader_eng})
    void EmployeeInfo_To(View v)
    {
        // -1 opens the editor without an existing employee.
        APPUtils.EmployeeEdit_To(thisActivity, -1);
    }

    private void PageInit() {
        // The flag is cleared only when all three checks pass, so a failed check leaves the reload
        // pending for the next resume.
        if (APPUtils.RightCode_Check(thisActivity) && APPUtils.Network_Check(thisContext) && UserData.Reload.Activity_EmployeeList) {

            UserData.Reload.Activity_EmployeeList = false;
            mEmployeeList = new JSONArray();
            P_Get = true;
            P_Current = 0;
            P_Total = 0;
            P_MaxCode = 0;
            // Reopens scroll-driven paging, which a short last page may have closed earlier.
            IsLoading = true;
            PageData();
        }
    }

    private void PageData() {
        if (boolPageLoading == false) {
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
                    // The offset is page count times page size; for example, with two pages loaded
                    // it is 2 × 10 = 20.
                    params.put("iDisplayStart", P_Current * iDisplayLength);
                    params.put("iDisplayLength", iDisplayLength);
                    params.put("keyword", strKeywords);
                    params.put("status", status);

                    JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "http://cgi.app.example/mobile/biz/employee/list", params);
                    ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
                    if(!retValue.HasError)
                    {
                        jsonValue = jsonValue.optJSONObject("data");
                        // These fields are updated on the worker thread as soon as the first page
                        // succeeds, before the callback runs.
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
                    boolPageLoading = false;
                    mHeader.Loading_Hide();
                    if (pCallbackValue.HasError) {
                        CommonUtils.showToask(thisContext, pCallbackValue.Message);
                    } else {
                        // The page counter advances only on success, so a failed page is requested
                        // again at the same offset on the next scroll.
                        P_Current++;

                        JSONArray jsonValue = (JSONArray) pCallbackValue.ReturnObject;
                        // A page of, say, 7 rows (fewer than 10) stops further paging. A full
                        // final page leaves paging on until a later request returns fewer rows.
                        if(jsonValue.length()<iDisplayLength){IsLoading = false;}
                        for(int i=0; i<jsonValue.length(); i++)
                        {
                            mEmployeeList.put(jsonValue.optJSONObject(i));
                        }
                        EmployeeList_Adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    private JSONArray mEmployeeList;
    private boolean mEmployeeList_Busy = false;
    private boolean IsLoading;

    private BaseAdapter EmployeeList_Adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // mEmployeeList is null until the first PageInit, so the adapter reports zero rows
            // before then.
            return mEmployeeList == null ? 0 : mEmployeeList.length();
        }
        @Override
        public JSONObject getItem(int position) {
            return mEmployeeList.optJSONObject(position);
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
                convertView = getLayoutInflater().inflate(R.layout.employee_listview, null);
                holder.ItemTxtName = (TextView) convertView.findViewById(R.id.ItemTxtName);
                holder.ItemTxtPhone = (TextView) convertView.findViewById(R.id.ItemTxtPhone);
                holder.ItemTxtPosition = (TextView) convertView.findViewById(R.id.ItemTxtPosition);
                holder.Item_Employee_edit = (IconTextView) convertView.findViewById(R.id.Item_Employee_edit);
                holder.Item_Employee_delete = (IconTextView) convertView.findViewById(R.id.Item_Employee_delete);
                holder.Item_Employee_Options = (ImageView) convertView.findViewById(R.id.Item_Employee_Options);
                holder.relEngineerService = convertView.findViewById(R.id.relEngineerService);
                holder.itemImgPhoto = (ImageView) convertView.findViewById(R.id.itemImgPhoto);

                holder.Item_Employee_edit.setOnClickListener(EmployeeInfo_To_OnClickListener);
                holder.relEngineerService.setOnClickListener(EmployeeInfo_To_OnClickListener);
                holder.Item_Employee_delete.setOnClickListener(DeleteEmployee_OnClickListener);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The three buttons share listeners that read the id from their tag. The tags are
            // reset on every bind because rows are recycled.
            holder.Item_Employee_edit.setTag(mValue.optInt("Employee_ID"));
            holder.Item_Employee_delete.setTag(mValue.optInt("Employee_ID"));
            holder.relEngineerService.setTag(mValue.optInt("Employee_ID"));
            // Visibility is reset first because a recycled row may still show the options icon
            // from an engineer row.
            holder.Item_Employee_Options.setVisibility(View.GONE);
            if(mValue.optInt("IsEngineer")==1){
                holder.Item_Employee_Options.setVisibility(View.VISIBLE);
            }
            APPUtils.displayImage(mValue.optString("Photo"), holder.itemImgPhoto, true);

            // Master employees get a "{fa-star}" token in front of their name.
            if(mValue.optInt("IsMaster")==1){
                holder.ItemTxtName.setText("{fa-star} "+mValue.optString("RealName"));
            }else{
                holder.ItemTxtName.setText(mValue.optString("RealName"));
            }

            holder.ItemTxtPhone.setText(mValue.optString("Phone"));
            return convertView;
        }

        class ViewHolder {
            TextView ItemTxtName;
            TextView ItemTxtPhone;
            TextView ItemTxtPosition;
            ImageView Item_Employee_Options;
            IconTextView Item_Employee_edit;
            IconTextView Item_Employee_delete;
            View relEngineerService;
            ImageView itemImgPhoto;
        }
    };

    private View.OnClickListener DeleteEmployee_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads the Employee_ID tag set in getView, then keeps it until the dialog returns.
            iEmployee_ID = (int)v.getTag();
            // The dialog result comes back to onActivityResult with request code 911.
            APPUtils.Dialog_Prompt_Open(thisActivity, "{fa-warning} 确认删除此用户信息吗？", "此信息删除后不可恢复，请谨慎操作。", "{fa-check} 确定删除", "{fa-times} 取消返回", 911);
        }
    };
    private View.OnClickListener EmployeeInfo_To_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            APPUtils.EmployeeEdit_To(thisActivity, (int)v.getTag());
        }
    };

    private AbsListView.OnScrollListener EmployeeList_OnScrollListener = new AbsListView.OnScrollListener() {
        // Set by onScroll when the last row is visible, and consumed once the scroll comes to
        // rest.
        boolean boolIsLastRow = false;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    mEmployeeList_Busy = true;
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    mEmployeeList_Busy = true;
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    mEmployeeList_Busy = false;
                    break;
            }

            // A page loads only when scrolling stops at the end and more rows may exist. The flag
            // is cleared even if PageData skips because a request is running, so the user must
            // reach the end again.
            if (boolIsLastRow && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && IsLoading) {
                PageData();
                boolIsLastRow = false;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // For example, first 12 plus 5 visible equals total 17, so the end is reached.
            // Requiring total to exceed visible keeps a list that fits on screen from paging by
            // scroll.
            if (visibleItemCount + firstVisibleItem == totalItemCount && totalItemCount > visibleItemCount) {
                boolIsLastRow = true;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        PageInit();
        TCAgent.onResume(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        TCAgent.onPause(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only confirmed results are handled; a cancelled dialog changes nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 911:
                    // A delete is posted only when a row's id was stored and no other request is
                    // running; otherwise the handler returns without acting.
                    if(iEmployee_ID >= 0) {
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
                                    params.put("employee_id", iEmployee_ID);

                                    JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "http://cgi.app.example/mobile/biz/employee/delete", params);
                                    ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
                                    if (!retValue.HasError) {
                                        // On success, user info is refetched and its result
                                        // becomes the reported outcome.
                                        retValue = InterfaceUtils.User_Info(thisContext);
                                    }
                                    return retValue;
                                }
                            }, new Callback<ReturnValue>() {
                                @Override
                                public void onCallback(ReturnValue pCallbackValue) {
                                    mHeader.Loading_Hide();
                                    // Cleared before PageInit below, otherwise PageData would see
                                    // a request still running and skip the reload.
                                    boolPageLoading = false;

                                    if (pCallbackValue.HasError) {
                                        CommonUtils.showToask(thisActivity, pCallbackValue.Message);
                                    } else {
                                        // Setting the flag first makes PageInit clear the list and
                                        // reload it from offset zero.
                                        UserData.Reload.Activity_EmployeeList = true;
                                        CommonUtils.showToask(thisActivity, "删除成功");
                                        PageInit();
                                    }
                                }
                            });
                            break;
                        }
                    }
                    return;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
