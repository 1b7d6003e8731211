/*
 * Edits one employee record. On resume, PageInit fetches the record for UserData.Employee_ID, but
 * only while the reload flag is set; it fills the name, phone and position fields and rebuilds the
 * comma-joined store and right-code strings. A save click posts the edited fields together with
 * the kept store, right and engineer values, then refreshes user info. The load and save tasks
 * share boolLoading, so only one request runs at a time. A successful save flags the employee list
 * screen to reload.
 */
package com.dalveria.biz;

import android.content.ContentValues;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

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

@EActivity(R.layout.employeeinfo)
public class Activity_EmployeeInfo extends ActivityBase
{
    /**
     * Set before either task starts and cleared in its callback, so repeated taps or resumes
     * during a request do nothing.
     */
    private boolean boolLoading = false;
    @ViewById EditText txtName;
    @ViewById EditText txtPhone;
    @ViewById EditText txtPosition;
    @ViewById ImageView imgPhoto;
    /**
     * Holds the comma-joined codes whose HasRight is 1, for example "3,7". This screen never
     * changes it; it is sent back as rightcode on save.
     */
    private String right = "";
    /**
     * Comma-joined store ids from the loaded record. It stays empty until a load succeeds and is
     * sent back unchanged on save.
     */
    private String store_list = "";

    /**
     * Null until a load succeeds; it is saved back exactly as it was loaded.
     */
    private String isEngineer;

    @Click(R.id.UpdatePhoto)
    void UpdatePhoto() {
        // The photo upload is keyed by the same employee id that this screen loads and saves.
        APPUtils.UploadPhoto_To(thisActivity, "http://cgi.app.example/mobile/biz/employee/photo", "employee_id", UserData.Employee_ID);
    }

    @Click({R.id.txtTypeCancel, R.id.txtTypeSave,R.id.txtHeader_Enter})
    void Btn_Listener(View v)
    {
        switch(v.getId())
        {
            case R.id.txtTypeCancel:
                finish();
                break;
            case R.id.txtTypeSave:
            case R.id.txtHeader_Enter:
                // A save tapped while the initial load is still running is dropped, not queued.
                if(!boolLoading)
                {
                    boolLoading = true;
                    AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
                        @Override
                        public void onCallEarliest() throws Exception {
                            mHeader.Loading_Show();
                        }
                    }, new Callable<ReturnValue>() {
                        @Override
                        public ReturnValue call() throws Exception
                        {
                            ContentValues params = new ContentValues();
                            // With an id of zero or less, the request carries no employee_id key
                            // at all.
                            if (UserData.Employee_ID > 0) {
                                params.put("employee_id", UserData.Employee_ID);
                            }
                            params.put("realname", txtName.getText().toString());
                            params.put("position", txtPosition.getText().toString());
                            params.put("phone", txtPhone.getText().toString());
                            params.put("isengineer", isEngineer);
                            params.put("store_list", store_list);
                            params.put("rightcode", right);

                            JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "http://cgi.app.example/mobile/biz/employee/edit", params);
                            ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
                            // User info is refetched only after the edit succeeds, and its result
                            // replaces retValue, so a failure there is also shown as the save
                            // error.
                            if (!retValue.HasError) {
                                retValue = InterfaceUtils.User_Info(thisContext);
                            }
                            return retValue;
                        }
                    }, new Callback<ReturnValue>() {
                        @Override
                        public void onCallback(ReturnValue pCallbackValue) {
                            mHeader.Loading_Hide();
                            boolLoading = false;
                            if (pCallbackValue.HasError) {
                                CommonUtils.showToask(thisActivity, pCallbackValue.Message);
                            } else {
                                CommonUtils.showToask(thisActivity, "保存成功");
                                // The list screen reads this flag in its own PageInit on its next
                                // resume and reloads from the first page.
                                UserData.Reload.Activity_EmployeeList = true;
                            }
                        }
                    });
                }
                break;
        }
    }

    @AfterViews
    void initView() {
        Init();
        // Setting the flag here makes the first onResume, which follows view setup, perform the
        // load.
        UserData.Reload.Activity_EmployeeInfo = true;
    }

    private void PageInit() {
        // The flag is cleared before the boolLoading check. If a save is running at that moment,
        // the load is skipped and does not run again until something sets the flag.
        if (APPUtils.Network_Check(thisContext) && UserData.Reload.Activity_EmployeeInfo) {
            UserData.Reload.Activity_EmployeeInfo = false;
            if(!boolLoading)
            {
                boolLoading = true;

                AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
                    @Override
                    public void onCallEarliest() throws Exception {
                        mHeader.Loading_Show();
                    }
                }, new Callable<ReturnValue>() {
                    @Override
                    public ReturnValue call() throws Exception {
                        ContentValues params = new ContentValues();
                        params.put("employee_id", UserData.Employee_ID);
                        JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "http://cgi.app.example/mobile/biz/employee/info", params);
                        ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
                        if (!retValue.HasError) {
                            // The callback casts ReturnObject back to this "data" object.
                            jsonValue = jsonValue.optJSONObject("data");
                            retValue.ReturnObject = jsonValue;
                        }
                        return retValue;
                    }
                }, new Callback<ReturnValue>() {
                    @Override
                    public void onCallback(ReturnValue pCallbackValue) {
                        boolLoading = false;
                        mHeader.Loading_Hide();
                        if (pCallbackValue.HasError) {
                            CommonUtils.showToask(thisContext, pCallbackValue.Message);
                            // On a load error, the toast is shown and the screen closes 1000 ms
                            // later so the message stays visible.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    thisActivity.finish();
                                }
                            }, 1000);
                        } else {
                            JSONObject jsonValue = (JSONObject) pCallbackValue.ReturnObject;
                            txtName.setText(jsonValue.optString("RealName"));
                            txtPhone.setText(jsonValue.optString("Phone"));
                            txtPosition.setText(jsonValue.optString("Position"));
                            // This raw value is overwritten by the filtered list built below.
                            right = jsonValue.optString("RightCodeList");

                            String temStore = "";
                            JSONArray storeList = jsonValue.optJSONArray("Store_List");
                            // Each id gets a trailing comma; for example, ids [3, 8] give "3,8,",
                            // and the substring below trims the final comma to "3,8".
                            for (int i = 0; storeList != null && i < storeList.length(); i++) {
                                int storeId = storeList.optInt(i);
                                temStore += storeId + ",";
                            }
                            // An absent or empty array leaves temStore as "", which falls to the
                            // empty-string branch.
                            if (!TextUtils.isEmpty(temStore) && temStore.length() > 1) {
                                store_list = temStore.substring(0, temStore.length() - 1);
                            } else {
                                store_list = "";
                            }

                            JSONArray rightList = jsonValue.optJSONArray("RightCodeList");
                            String temRight = "";
                            for (int i = 0; rightList != null && i < rightList.length(); i++) {
                                JSONObject mValue = rightList.optJSONObject(i);
                                // Only entries flagged HasRight 1 are kept. For example, entries a
                                // (HasRight 1) and b (HasRight 0) yield "a".
                                if (mValue.optInt("HasRight") == 1) {
                                    temRight += mValue.optString("RightCode") + ",";
                                }
                            }
                            if (!TextUtils.isEmpty(temRight) && temRight.length() > 1) {
                                right = temRight.substring(0, temRight.length() - 1);
                            } else {
                                right = "";
                            }

                            isEngineer = jsonValue.optString("IsEngineer");

                            APPUtils.displayImage(jsonValue.optString("Photo"),imgPhoto);
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // PageInit runs on every resume, but the reload flag decides whether it actually fetches.
        PageInit();
        TCAgent.onResume(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        TCAgent.onPause(this);
    }
}
