/*
 * Shows the detail of one backlog message. initView reads message_id from the intent, closes the
 * screen when it is negative, underlines the recipient text and raises the shared reload flag.
 * Each onResume runs PageInit, which acts only while that flag is set: it clears it and fetches
 * the message by id on a background task. The callback fills title, content and creation date from
 * the response's data object and hides the recipient row, or shows the error message as a toast.
 */
package com.dalveria.biz;

import android.content.ContentValues;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import com.dalveria.biz.utils.APPUtils;
import com.dalveria.biz.utils.ActivityBase;
import com.dalveria.biz.utils.InterfaceUtils;
import com.dalveria.biz.utils.UserData;
import com.shenglian.utils.utils.CommonUtils;
import koc.common.utils.ReturnValue;

import koc.common.asynctask.AsyncTaskUtils;
import koc.common.asynctask.CallEarliest;
import koc.common.asynctask.Callable;
import koc.common.asynctask.Callback;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

/**
 * 功能：待办详情
 *
 */
@EActivity(R.layout.backlog_info)
public class Activity_BacklogInfo extends ActivityBase {

    @ViewById
    TextView txtMessageTitle;
    @ViewById
    TextView txtMessageTime;
    @ViewById
    TextView txtMessageContent;
    @ViewById
    View linMessageTo;
    @ViewById
    TextView txtMessageTo;

    private int message_id;

    @AfterViews
    void initView() {

        /*基础类方法初始化*/
        Init();

        /*获取Intent参数*/
        message_id = getIntent().getIntExtra("message_id", -1);
        // -1 is the default when the extra is absent, so a missing id and an explicit negative id
        // both lead here.
        if (message_id < 0) {
            CommonUtils.showToask(thisContext, "无效消息");
            finish();
        }

        txtMessageTo.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线


        // Raising the flag makes the first onResume after view setup load the data; PageInit
        // clears it, so later resumes keep what is shown.
        UserData.Reload.Activity_BacklogInfo = true;
    }

    /**
     * 页面数据初始化加载
     */
    private void PageInit() {

        if (UserData.Reload.Activity_BacklogInfo) {
            // The flag is cleared before the request starts, so a failed load is not repeated on
            // the next resume unless the flag is raised again.
            UserData.Reload.Activity_BacklogInfo = false;
            AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
                @Override
                public void onCallEarliest() throws Exception {
                    // Runs before the background call; the callback hides the indicator on both
                    // outcomes.
                    mHeader.Loading_Show();
                }
            }, new Callable<ReturnValue>() {
                @Override
                public ReturnValue call() throws Exception {

                    ContentValues mParams = new ContentValues();
                    // The message id is the only parameter sent.
                    mParams.put("message_id", message_id);

                    JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "http://cgi.motorhub.example/mobile/biz/user/message_info", mParams);
                    ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
                    if (!retValue.HasError) {
                        // optJSONObject gives null when data is missing or is not an object.
                        jsonValue = jsonValue.optJSONObject("data");
                        retValue.ReturnObject = jsonValue;
                    }
                    return retValue;
                }
            }, new Callback<ReturnValue>() {
                @Override
                public void onCallback(ReturnValue pCallbackValue) {
                    mHeader.Loading_Hide();
                    if (pCallbackValue.HasError) {
                        CommonUtils.showToask(thisContext, pCallbackValue.Message);
                    } else {
                        JSONObject jsonObject = (JSONObject) pCallbackValue.ReturnObject;
                        // The recipient row is hidden on every successful load; missing fields
                        // show as empty strings through optString.
                        linMessageTo.setVisibility(View.GONE);
                        txtMessageTitle.setText(jsonObject.optString("Title"));
                        txtMessageContent.setText(jsonObject.optString("Content"));
                        txtMessageTime.setText(jsonObject.optString("Create_Date"));

                    }
                }
            });
        }


    }


    @Override
    public void onResume() {
        super.onResume();
        PageInit();

    }

    /**
     * 点击新消息跳转至相关订单
     */
    public View.OnClickListener OC_MessageTo = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                String Order_No = (String) v.getTag();
                APPUtils.OrderInfo_To(thisActivity, Order_No);
            }
        }
    };
}
