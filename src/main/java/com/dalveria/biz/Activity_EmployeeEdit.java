/*
 * Edits an existing employee or adds a new one, split into a base-info panel and a permissions
 * panel that a radio group switches between. On each resume with the reload flag set, the store
 * list is fetched and turned into checkbox rows, and only then is the employee's info fetched.
 * That info fills the text fields, the engineer choice, one permission row per right code, and
 * ticks the stores the employee already has. Saving checks the phone, then posts the fields with
 * comma-joined right codes and store IDs, and afterwards looks the employee's ID up by phone in
 * the employee list. The boolLoading flag is held across the chained store and info loads and
 * across a save, so these requests never overlap.
 */
package com.dalveria.biz;

import android.content.ContentValues;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dalveria.biz.utils.APPUtils;
import com.dalveria.biz.utils.ActivityBase;
import com.dalveria.biz.utils.InterfaceUtils;
import com.dalveria.biz.utils.UserData;
import com.shenglian.utils.module.Module_Checkbox;
import com.shenglian.utils.utils.CommonUtils;
import koc.common.utils.ReturnValue;
import com.shenglian.utils.utils.StringUtils;
import com.tendcloud.tenddata.TCAgent;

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

/**
 * 说明：修改B端员工资料<br/>
 */
@EActivity(R.layout.employeeedit)
public class Activity_EmployeeEdit extends ActivityBase {
    /**
     * Shown while the base-info tab is checked; doPageInit always shows it and hides
     * svEmployeePower together, so exactly one of the two panels is visible.
     */
    @ViewById()
    View svBaseMessage; //员工基础资料View
    /**
     * linManageStore gets one inflated row per store from initStoreList, each row tagged with an
     * Integer Store_ID. linManagePower gets one row per right code from loadBaseMessage.
     * linUserList is filled by loadShowServiceUser.
     */
    @ViewById()
    LinearLayout linBaseMessage, linEmployeePower, linManagePower, linManageStore, linServiceUser, linUserList;
    @ViewById()
    EditText etMemberName, etMemberPhone, etMemberPost, etMemberIntroduction;
    @ViewById()
    View svEmployeePower; //员工权限View
    /**
     * While cbAllSelectPower is checked, getRight sends "Master" instead of individual codes.
     * rbYse and rbNo are kept opposite by BaseMessageEmployee, and only rbYse is read to build
     * isengineer.
     */
    @ViewById()
    Module_Checkbox cbAllSelectPower, rbYse, rbNo;
    @ViewById()
    ImageView imgPhoto;
    /**
     * relEmployeePhoto carries the loaded Employee_ID as its tag, which UpLoadPhoto_Listener reads
     * when it is clicked.
     */
    @ViewById()
    View relEmployeePhoto, txtNo, txtEmployeePhotoCurr, txtYes;
    /**
     * Read from the intent, or -1 when the extra is absent; a value of 0 or less is treated as
     * adding a new employee. getEmployeeId replaces it after a successful save.
     */
    private int iEmployee_ID;
    /**
     * Filled from the server in loadBaseMessage, then overwritten with the current field text on
     * every save; the save callback reads oldMemberPhone to decide whether to lock the phone
     * field.
     */
    private String oldMemberName, oldMemberPhone, oldMemberPost, oldMemberIntroduction;//员工原始数据
    /**
     * Either 1 or 0 once loaded or saved; on save it is taken from rbYse alone.
     */
    private int isEngineer;
    @ViewById
    RadioGroup rdgOrderSelect;// 切换基础资料/员工权限
    private static final int ShowBaseMessage = 0;
    private static final int ShowEmployeePower = 1; //员工权限
    private static final int ShowServiceUser = 2;
    /**
     * These paging fields are shared by getEmployeeId and loadShowServiceUser. After the first
     * successful list call, P_Get becomes false and the server's totals are sent back on the next
     * call. P_Current is only set here, so iDisplayStart = 0 * 10 = 0 and each list request asks
     * for the first 10 rows.
     */
    private boolean P_Get = true;
    private int P_Current = 0;
    private int P_Total = 0;
    private int P_MaxCode = 0;
    private int iDisplayLength = 10;
    /**
     * Both are sent as empty strings with every list request made in this class.
     */
    private String strKeywords = "";
    private String status = "";
    private JSONArray mMemberOrderList;
    /**
     * Comma-joined snapshots of the checked right codes and store IDs, rebuilt after the info
     * loads and again on each save.
     */
    private String right = "";
    private String store_list = "";
    /**
     * Set by initStoreList and cleared only when loadBaseMessage finishes or the store request
     * fails, so it spans both chained loads. The save handler checks and sets the same flag.
     */
    private boolean boolLoading;//正在加载数据，防止刷新时重复加载

    @AfterViews
    void initView() {

        Init();

        // A missing extra yields -1, which later chooses the add-success toast and leaves the
        // phone field editable.
        iEmployee_ID = getIntent().getIntExtra("Employee_ID", -1);


        // The listener is attached before the first button is checked, so that check fires
        // onCheckedChanged and doPageInit shows the base-info panel on start.
        rdgOrderSelect.setOnCheckedChangeListener(RadioGroupListener);
        ((RadioButton) rdgOrderSelect.getChildAt(0)).setChecked(true);

        // A new employee has no ID to upload a photo against, so the current-photo label is hidden
        // and clicks on the photo area do nothing.
        if (iEmployee_ID <= 0) {
            txtEmployeePhotoCurr.setVisibility(View.GONE);
            relEmployeePhoto.setOnClickListener(null);
        } else {
            txtEmployeePhotoCurr.setVisibility(View.VISIBLE);
            relEmployeePhoto.setOnClickListener(UpLoadPhoto_Listener);
        }

        // Setting this flag makes the first onResume, which runs after this method, pass the check
        // in PageInit and start loading the stores and employee info.
        UserData.Reload.Activity_EmployeeEdit = true;
    }

    private View.OnClickListener UpLoadPhoto_Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is set only when loadBaseMessage succeeds, so a click before the info has
            // loaded is ignored.
            if (v.getTag() != null) {
                APPUtils.UploadPhoto_To(thisActivity, "https://cgi.service.example/mobile/biz/employee/photo", "employee_id", (Integer) v.getTag());
            }
        }
    };

    @Click(
            {R.id.txtCancel, R.id.txtSave, R.id.txtHeader_Enter}
    )
    void bottuonClick(View v) {
        // Cancel closes the screen, while the bottom save button and the header button both run
        // the same save path.
        switch (v.getId()) {
            case R.id.txtCancel:
                finish();
                break;
            case R.id.txtSave:
            case R.id.txtHeader_Enter:


                // The phone is validated before anything else; an invalid number only shows a
                // toast, and no request is sent.
                if (!StringUtils.isMobileNO(etMemberPhone.getText().toString())) {
                    CommonUtils.showToask(thisContext, "手机格式不对,，请重新输入");
                } else {
                    // Skips the save while a previous save or the store/info load chain is still
                    // running, which prevents double submission.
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
                                    @Override
                                    public ReturnValue call() throws Exception {
                                        ContentValues params = new ContentValues();
                                        // employee_id is sent only when editing; when adding, the
                                        // parameter is left out entirely.
                                        if (iEmployee_ID > 0)
                                            params.put("employee_id", iEmployee_ID);
                                        // The current field values are captured into the old*
                                        // fields so the callback can see which phone was actually
                                        // submitted.
                                        oldMemberName = etMemberName.getText().toString();
                                        oldMemberPhone = etMemberPhone.getText().toString();
                                        oldMemberPost = etMemberPost.getText().toString();
                                        oldMemberIntroduction = etMemberIntroduction.getText().toString();
                                        isEngineer = rbYse.getChecked() ? 1 : 0;
                                        // Permissions and stores are re-read from the checkbox
                                        // rows at save time, so any edits made since loading are
                                        // included.
                                        right = getRight();
                                        store_list = getStore(); 
                                        params.put("phone", oldMemberPhone);
                                        params.put("realname", oldMemberName);
                                        params.put("position", oldMemberPost);
                                        params.put("isengineer", isEngineer);
                                        params.put("store_list", store_list);
                                        params.put("rightcode", right);
                                        params.put("introduction", oldMemberIntroduction);
                                        JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "https://cgi.service.example/mobile/biz/employee/edit", params);
                                        // checkJSONObject turns the raw response into a
                                        // ReturnValue whose HasError and Message drive the
                                        // callback below.
                                        ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
                                        if (!retValue.HasError) {
                                            // User_Info is called only when the edit succeeded.
                                            InterfaceUtils.User_Info(thisContext);
                                        }
                                        return retValue;
                                    }
                                },
                                new Callback<ReturnValue>() {
                                    @Override
                                    public void onCallback(ReturnValue pCallbackValue) {
                                        mHeader.Loading_Hide();
                                        // The loading gate is released whether the save failed or
                                        // succeeded, so the user can try again.
                                        boolLoading = false;
                                        if (pCallbackValue.HasError) {
                                            CommonUtils.showToask(thisActivity, pCallbackValue.Message);

                                        } else {
                                            // Only a negative ID, such as the -1 default, shows
                                            // the add-success toast; any other ID shows the
                                            // save-success toast.
                                            if (iEmployee_ID < 0) {
                                                CommonUtils.showToask(thisActivity, "添加成功");

                                            } else {
                                                CommonUtils.showToask(thisActivity, "保存成功");
                                            }
                                            // Once a non-empty phone has been saved, the phone
                                            // field is disabled, so the number used for the ID
                                            // lookup below stays the same as the one stored.
                                            if (!TextUtils.isEmpty(oldMemberPhone)) {
                                                etMemberPhone.setEnabled(false);
                                            }
                                            // Resolves the employee's ID from the saved phone, so
                                            // that a newly added employee's next save sends
                                            // employee_id.
                                            getEmployeeId(etMemberPhone.getText().toString());
                                            UserData.Reload.Activity_EmployeeList = true;

                                        }

                                    }
                                }

                        );
                    }
                }

                break;

        }
    }

    //获取焦点
    @Click({R.id.linetMemberName, R.id.linetMemberPhone, R.id.linetMemberPost })
    void getFocus(View v) {
        // Tapping the row around a field moves focus to that row's EditText.
        switch (v.getId()) {
            case R.id.linetMemberName:
                etMemberName.requestFocus();
                break;
            case R.id.linetMemberPhone:
                etMemberPhone.requestFocus();
                break;
            case R.id.linetMemberPost:
                etMemberPost.requestFocus();
                break;
        }

    }

    /**
     * Requests a page of the employee list using the shared paging fields, then scans the returned
     * rows for an exact Phone match. A matching row sets iEmployee_ID, and if several match the
     * last one wins. Only the requested page, the first 10 rows from start 0, is searched; if
     * nothing matches, iEmployee_ID keeps its old value.
     */
    private void getEmployeeId(final String phone) {
        AsyncTaskUtils.doAsync(
                new CallEarliest<ReturnValue>() {
                    @Override
                    public void onCallEarliest() throws Exception {
                        mHeader.Loading_Show();
                    }
                },
                new Callable<ReturnValue>() {
                    @Override
                    public ReturnValue call() throws Exception {
                        ContentValues params = new ContentValues();
                        params.put("P_Get", P_Get);
                        params.put("P_Total", P_Total);
                        params.put("P_MaxCode", P_MaxCode);
                        params.put("iDisplayStart", P_Current * iDisplayLength);
                        params.put("iDisplayLength", iDisplayLength);
                        params.put("keyword", strKeywords);
                        params.put("status", status);
                        JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "https://cgi.service.example/mobile/biz/employee/list", params);
                        ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
                        if (!retValue.HasError) {
                            jsonValue = jsonValue.optJSONObject("data");
                            // After the first success, later requests send P_Get false together
                            // with the totals returned here.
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
                        mHeader.Loading_Hide();
                        if (pCallbackValue.HasError) {
                            CommonUtils.showToask(thisContext, pCallbackValue.Message);
                        } else {
                            // The list screen is flagged for reload on this path as well as in the
                            // save callback.
                            UserData.Reload.Activity_EmployeeList = true;
                            JSONArray jsonValue = (JSONArray) pCallbackValue.ReturnObject;
                            for (int i = 0; i < jsonValue.length(); i++) {
                                if (phone.equals(jsonValue.optJSONObject(i).optString("Phone"))) {
                                    iEmployee_ID = jsonValue.optJSONObject(i).optInt("Employee_ID");
                                }
                            }

                        }
                    }
                }

        );
    }




    @Click({R.id.linrbYse, R.id.linrbNo, R.id.rbYse, R.id.rbNo})
    void BaseMessageEmployee(View v) {
        // The row or the box itself can be tapped. Either way, the chosen box is forced on and the
        // other off, so tapping an already chosen option leaves it chosen.
        switch (v.getId()) {
            case R.id.linrbYse:
            case R.id.rbYse:
                ((Module_Checkbox) findViewById(R.id.rbYse)).setChecked(true);
                ((Module_Checkbox) findViewById(R.id.rbNo)).setChecked(false);
                break;
            case R.id.linrbNo:
            case R.id.rbNo:
                ((Module_Checkbox) findViewById(R.id.rbYse)).setChecked(false);
                ((Module_Checkbox) findViewById(R.id.rbNo)).setChecked(true);
                break;
        }
    }


    @Click({R.id.lincbAllSelectPower, R.id.cbAllSelectPower, R.id.lincbAllSelectStore, R.id.cbAllSelectStore})
    void AllSelect_Click(View v) {
        // Flips the master box and copies the new state to every row under it. For example, if the
        // power master is unchecked (false), it becomes true and every permission row becomes
        // checked. Single-row taps through IsChenck_Listener never change the master box, so while
        // it stays checked getRight still returns "Master".
        switch (v.getId()) {
            case R.id.lincbAllSelectPower:
            case R.id.cbAllSelectPower:
                Module_Checkbox cbPower = (Module_Checkbox) findViewById(R.id.cbAllSelectPower);
                boolean flagPower = cbPower.getChecked();
                cbPower.setChecked(!flagPower);
                for (int i = 0; i < linManagePower.getChildCount(); i++) {
                    View view = linManagePower.getChildAt(i);
                    Module_Checkbox itemCbselect = (Module_Checkbox) view.findViewById(R.id.itemCbselect);
                    itemCbselect.setChecked(!flagPower);
                }
                break;
            case R.id.lincbAllSelectStore:
            case R.id.cbAllSelectStore:
                // There is no bound field for the store master box, so it is looked up by ID each
                // time.
                Module_Checkbox cbStore = (Module_Checkbox) findViewById(R.id.cbAllSelectStore);
                boolean flagStore = cbStore.getChecked();
                cbStore.setChecked(!flagStore);
                for (int i = 0; i < linManageStore.getChildCount(); i++) {
                    View view = linManageStore.getChildAt(i);
                    Module_Checkbox itemCbselect = (Module_Checkbox) view.findViewById(R.id.itemCbselect);
                    itemCbselect.setChecked(!flagStore);
                }
                break;

        }
    }

    private void PageInit() {
        // Data loads only when both APPUtils checks pass and the reload flag is set. The flag is
        // cleared before loading, so later resumes do not reload it again.
        if (APPUtils.RightCode_Check(thisActivity) && APPUtils.Network_Check(thisContext)) {
            if (UserData.Reload.Activity_EmployeeEdit) {
                UserData.Reload.Activity_EmployeeEdit = false;
                initStoreList();
            }
        }
    }

    private String getRight() {
        String s="";
        // A checked master box short-circuits the loop, and the individual row states are then
        // ignored.
        if (cbAllSelectPower.getChecked()) {
            s="Master";
        } else {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < linManagePower.getChildCount(); i++) {
                Module_Checkbox itemCbselect = (Module_Checkbox) linManagePower.getChildAt(i).findViewById(R.id.itemCbselect);
                if (itemCbselect.getChecked()) {
                    // The right code is read from the checkbox's own tag, which loadBaseMessage
                    // sets. getStore instead reads the row view's tag.
                    sb.append(itemCbselect.getTag().toString() + ",");
                }
            }
            // Trailing-comma trim: if codes A and C are checked, the text is "A,C,", which becomes
            // "A,C". If nothing is checked, the result is "". If there is a single empty tag, the
            // text is "," with length 1, so the result is also "".
            String tem = sb.toString();
            if(TextUtils.isEmpty(tem)){
                s = "";
            }else{
                if(tem.length()<=1){
                    s = "";
                }else{
                    s =tem.substring(0,tem.length()-1);
                }
            }
        }
        return s;
    }

    private String getStore() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < linManageStore.getChildCount(); i++) {
            View view = linManageStore.getChildAt(i);
            Module_Checkbox itemCbselect = (Module_Checkbox) view.findViewById(R.id.itemCbselect);
            if (itemCbselect.getChecked()) {
                // The row view's tag holds the Integer Store_ID set in initStoreList; for example,
                // stores 3 and 7 checked give "3,7," and then "3,7".
                sb.append(view.getTag().toString() + ",");
            }
        }
        String tem = sb.toString();
        if(TextUtils.isEmpty(tem)){
            return "";
        }else{
            if(tem.length()<=1){
                return "";
            }else{
                return tem.substring(0,tem.length()-1);
            }
        }
    }

    private View.OnClickListener IsChenck_Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The row content's tag is its own checkbox, set when the row is built, so tapping
            // anywhere on the row flips that box.
            Module_Checkbox check = (Module_Checkbox) v.getTag();
            check.setChecked(!check.getChecked());
        }
    };

    private RadioGroup.OnCheckedChangeListener RadioGroupListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Sets the member-info reload flag, then shows the panel for the newly checked tab.
            UserData.Reload.Activity_MemberInfo = true;
            doPageInit();
        }
    };

    private View.OnClickListener MemberInfo_To_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the member's User_ID string, set when the member row is built in
            // loadShowServiceUser.
            APPUtils.MemberInfo_To(thisActivity, (String) v.getTag());
        }
    };

    private void initStoreList() {
        // Holds the gate for the whole chain. The store request clears it only on failure; on
        // success it stays set until loadBaseMessage's callback clears it.
        if (!boolLoading) {
            boolLoading = true;
            AsyncTaskUtils.doAsync(
                    new CallEarliest<ReturnValue>() {
                        @Override
                        public void onCallEarliest() throws Exception {
                        }
                    },
                    new Callable<ReturnValue>() {
                        @Override
                        public ReturnValue call() throws Exception {
                            ContentValues params = new ContentValues();
                            // The store list is requested with no parameters, and its data array
                            // becomes the ReturnObject.
                            JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "https://cgi.service.example/mobile/biz/store/list", params);
                            ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
                            if (!retValue.HasError) {
                                retValue.ReturnObject = jsonValue.optJSONArray("data");
                            }
                            return retValue;
                        }
                    },
                    new Callback<ReturnValue>() {
                        @Override
                        public void onCallback(ReturnValue pCallbackValue) {
                            if (pCallbackValue.HasError) {
                                boolLoading = false;
                                CommonUtils.showToask(thisContext, pCallbackValue.Message);
                            } else {
                                JSONArray mStoreList = (JSONArray) pCallbackValue.ReturnObject;
                                // Clearing the rows first stops a reload from adding duplicate
                                // store rows.
                                linManageStore.removeAllViews();
                                for (int i = 0; i < mStoreList.length(); i++) {
                                    JSONObject storeValue = mStoreList.optJSONObject(i);
                                    View view = LayoutInflater.from(thisContext).inflate(R.layout.employeeedit_listview, null);
                                    // The tag is stored as an Integer; loadBaseMessage casts it
                                    // back to Integer to match IDs, and getStore calls toString on
                                    // it.
                                    view.setTag(storeValue.optInt("Store_ID"));
                                    TextView itemTxtName = (TextView) view.findViewById(R.id.itemTxtName); //门店Name
                                    Module_Checkbox itemCbselect = (Module_Checkbox) view.findViewById(R.id.itemCbselect); //选中
                                    View itemContent = view.findViewById(R.id.itemContent); //组件内容

                                    itemTxtName.setText(storeValue.optString("Store_Name"));

                                    itemContent.setOnClickListener(IsChenck_Listener);
                                    // Gives IsChenck_Listener the checkbox it should flip for this
                                    // row.
                                    itemContent.setTag(itemCbselect);

                                    linManageStore.addView(view);
                                }
                                // The info is loaded only after the store rows exist, because it
                                // ticks stores by matching IDs against these rows.
                                loadBaseMessage();

                            }

                        }
                    }

            );
        }
    }

    private void loadBaseMessage() {
        AsyncTaskUtils.doAsync(
                new CallEarliest<ReturnValue>() {
                    @Override
                    public void onCallEarliest() throws Exception {
                        mHeader.Loading_Show();
                    }
                },
                new Callable<ReturnValue>() {
                    @Override
                    public ReturnValue call() throws Exception {
                        ContentValues params = new ContentValues();
                        // iEmployee_ID is sent as it is, including -1 when adding.
                        params.put("employee_id", iEmployee_ID);
                        JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "https://cgi.service.example/mobile/biz/employee/info", params);
                        ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
                        if (!retValue.HasError) {
                            jsonValue = jsonValue.optJSONObject("data");
                            retValue.ReturnObject = jsonValue;
                        }
                        return retValue;
                    }
                },
                new Callback<ReturnValue>() {
                    @Override
                    public void onCallback(ReturnValue pCallbackValue) {
                        // Ends the load chain begun in initStoreList by releasing the gate.
                        boolLoading = false;
                        mHeader.Loading_Hide();
                        if (pCallbackValue.HasError) {
                            CommonUtils.showToask(thisContext, pCallbackValue.Message);
                            // If the info fails to load, the screen cannot be filled, so the error
                            // toast is shown and the activity finishes 1000 ms later.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    thisActivity.finish();
                                }
                            }, 1000);

                        } else {
                            JSONObject jsonValue = (JSONObject) pCallbackValue.ReturnObject;
                            //基础资料
                            oldMemberName = jsonValue.optString("RealName");
                            oldMemberPhone = jsonValue.optString("Phone");
                            oldMemberPost = jsonValue.optString("Position");
                            oldMemberIntroduction = jsonValue.optString("Introduction");
                            etMemberName.setText(oldMemberName);
                            etMemberPhone.setText(oldMemberPhone);
                            etMemberPost.setText(oldMemberPost);
                            etMemberIntroduction.setText(oldMemberIntroduction);
                            // The master box is only ever turned on here; if IsMaster is not 1,
                            // its current state is left as it is.
                            if(jsonValue.optInt("IsMaster")==1){
                                cbAllSelectPower.setChecked(true); //全选
                            }
                            // A gray placeholder is shown until displayImage loads the photo into
                            // the view.
                            imgPhoto.setImageResource(R.drawable.bg_gray);
                            // The upload listener reads this tag as the employee_id it uploads
                            // against.
                            relEmployeePhoto.setTag(jsonValue.optInt("Employee_ID"));
                            APPUtils.displayImage(jsonValue.optString("Photo"), imgPhoto);
                            // Any ID of 0 or more locks the phone field; the -1 default used when
                            // adding leaves it editable.
                            if (iEmployee_ID >= 0) {
                                etMemberPhone.setFocusable(false);
                                etMemberPhone.setEnabled(false);
                            }
                            // "No" is the default choice, switched to rbYse only when IsEngineer
                            // is exactly 1.
                            rbNo.setChecked(true);
                            isEngineer=jsonValue.optInt("IsEngineer");
                            if(isEngineer==1){
                                rbNo.setChecked(false);
                                rbYse.setChecked(true);
                            }
                            //员工权限
                            JSONArray rightList = jsonValue.optJSONArray("RightCodeList");
                            // The permission rows are rebuilt from RightCodeList; a missing list
                            // is caught by the loop condition and leaves the panel empty.
                            linManagePower.removeAllViews();
                            for (int i = 0; rightList != null && i < rightList.length(); i++) {
                                JSONObject mValue = rightList.optJSONObject(i);
                                View view = LayoutInflater.from(thisContext).inflate(R.layout.employeeedit_listview, null);
                                TextView itemTxtName = (TextView) view.findViewById(R.id.itemTxtName); //权限Name
                                View itemContent = view.findViewById(R.id.itemContent); //组件内容
                                Module_Checkbox itemCbselect = (Module_Checkbox) view.findViewById(R.id.itemCbselect);  //选中
                                // Each row starts unchecked and is checked only when HasRight is
                                // 1. The RightCode on the checkbox tag is what getRight later
                                // joins.
                                itemCbselect.setChecked(false);
                                itemContent.setTag(itemCbselect);
                                itemContent.setOnClickListener(IsChenck_Listener);
                                if (mValue.optInt("HasRight") == 1) {
                                    itemCbselect.setChecked(true);
                                }
                                itemCbselect.setTag(mValue.optString("RightCode"));
                                itemTxtName.setText(mValue.optString("Text"));

                                linManagePower.addView(view);
                            }
                            //门店管理
                            JSONArray storeList = jsonValue.optJSONArray("Store_List"); //门店
                            // Store_List holds store IDs. Each ID is compared with every row's
                            // Integer tag, and the matching row's box is checked; IDs with no
                            // matching row are ignored.
                            for(int i=0;storeList != null && i<storeList.length();i++){
                                int storeId = storeList.optInt(i);
                                for(int j=0;j<linManageStore.getChildCount();j++){
                                    View view= linManageStore.getChildAt(j);
                                    if(storeId==((Integer)view.getTag()).intValue()){
                                        Module_Checkbox cb =((Module_Checkbox) view.findViewById(R.id.itemCbselect));
                                        cb.setChecked(true);
                                    }
                                }
                            }
                            // Records the loaded selections in the same format that save sends.
                            right=getRight();
                            store_list=getStore();
                        }
                    }
                }

        );
    }

    /**
     * Requests the member list with the same shared paging fields as getEmployeeId, so whichever
     * of the two succeeds first turns P_Get off for both. On success it rebuilds linUserList with
     * one tappable row per member, and tapping a row opens that member's details.
     */
    private void loadShowServiceUser() {
        AsyncTaskUtils.doAsync(
                new CallEarliest<ReturnValue>() {
                    @Override
                    public void onCallEarliest() throws Exception {
                        mHeader.Loading_Show();
                    }
                },
                new Callable<ReturnValue>() {
                    @Override
                    public ReturnValue call() throws Exception {
                        ContentValues params = new ContentValues();
                        params.put("P_Get", P_Get);
                        params.put("P_Total", P_Total);
                        params.put("P_MaxCode", P_MaxCode);
                        params.put("iDisplayStart", P_Current * iDisplayLength);
                        params.put("iDisplayLength", iDisplayLength);
                        params.put("keyword", strKeywords);
                        JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "https://cgi.service.example/mobile/biz/member/list", params);
                        ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);

                        if (!retValue.HasError) {
                            jsonValue = jsonValue.optJSONObject("data");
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
                        mHeader.Loading_Hide();

                        if (pCallbackValue.HasError) {
                            CommonUtils.showToask(thisContext, pCallbackValue.Message);
                        } else {

                            JSONArray mMemberList = (JSONArray) pCallbackValue.ReturnObject;
                            linUserList.removeAllViews();
                            for (int i = 0; i < mMemberList.length(); i++) {
                                JSONObject mValue = mMemberList.optJSONObject(i);
                                View view = LayoutInflater.from(thisContext).inflate(R.layout.main_user_listview_userlist, null);
                                View ItemComtent = view.findViewById(R.id.ItemContent); //会员明细
                                TextView txtMember_Phone = (TextView) view.findViewById(R.id.txtMember_Phone); //会员手机
                                TextView txtDate = (TextView) view.findViewById(R.id.txtDate); //时间
                                ImageView imgMemberCarLogo = (ImageView) view.findViewById(R.id.imgMemberCarLogo); //车标 Logo
                                TextView txtMemberLicense = (TextView) view.findViewById(R.id.txtMemberLicense); //车牌
                                TextView txtMemberCarName = (TextView) view.findViewById(R.id.txtMemberCarName); //车名

                                ItemComtent.setOnClickListener(MemberInfo_To_OnClickListener);
                                ItemComtent.setTag(mValue.optString("User_ID"));

                                // The phone is shown through HidePhone, and the date is
                                // reformatted to month/day hour:minute.
                                txtMember_Phone.setText(APPUtils.HidePhone(mValue.optString("Phone")));
                                txtDate.setText(DateUtils.TransformDate(mValue.optString("Create_Date"), "MM/dd HH:mm"));
                                APPUtils.displayImage(mValue.optString("Brand_Logo"), imgMemberCarLogo);
                                // Brand and line names are joined directly, with no separator
                                // between them.
                                txtMemberCarName.setText(mValue.optString("Brand_Name") + mValue.optString("Line_Name"));
                                txtMemberLicense.setText(mValue.optString("License"));
                                // A member with no license gets placeholder text in place of an
                                // empty field.
                                if (TextUtils.isEmpty(mValue.optString("License"))) {
                                    txtMemberLicense.setText("未填写");
                                }

                                linUserList.addView(view);
                            }

                        }
                    }
                }

        );
    }

    private void doPageInit() {
        // Shows the panel for the checked tab and marks the active tab with ui_gray_04, the other
        // with ui_gray_02; any other checked ID changes nothing.
        switch (rdgOrderSelect.getCheckedRadioButtonId()) {
            case R.id.rgBaseMessage:
                svBaseMessage.setVisibility(View.VISIBLE);
                svEmployeePower.setVisibility(View.GONE);
                ((RadioButton) findViewById(R.id.rgBaseMessage)).setTextColor(getResources().getColor(R.color.ui_gray_04));
                ((RadioButton) findViewById(R.id.rgEmployeePower)).setTextColor(getResources().getColor(R.color.ui_gray_02));

                break;
            case R.id.rgEmployeePower:
                svEmployeePower.setVisibility(View.VISIBLE);
                svBaseMessage.setVisibility(View.GONE);
                ((RadioButton) findViewById(R.id.rgBaseMessage)).setTextColor(getResources().getColor(R.color.ui_gray_02));
                ((RadioButton) findViewById(R.id.rgEmployeePower)).setTextColor(getResources().getColor(R.color.ui_gray_04));

                break;
        }
    }


    public void onResume() {
        super.onResume();
        // PageInit runs on every resume but only loads data while the reload flag is set; the
        // resume is also reported to TCAgent.
        PageInit();
        TCAgent.onResume(this);
    }

    protected void onPause() {
        super.onPause();
        // Pairs with the onResume call so TCAgent sees both ends of the visit.
        TCAgent.onPause(this);
    }


}
