/*
 * Shows a chat group's name and member photos. initView needs a non-negative Type and a non-empty
 * Objectid from the intent, or it closes the screen; it then attaches GVAdapter and raises the
 * shared reload flag. On resume PageInit, when the network check passes and the flag is set,
 * clears the flag and fetches the conversation by type and object id in the background, guarded by
 * boolLoading. The callback sets the header title, takes the Members array, appends an empty
 * object for the add slot and refreshes the grid; on error it shows a toast and finishes. onResume
 * and onPause also pass the activity to TCAgent.
 */
package com.dalveria.biz;

import android.content.ContentValues;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveria.biz.utils.APPUtils;
import com.dalveria.biz.utils.ActivityBase;
import com.dalveria.biz.utils.InterfaceUtils;
import com.dalveria.biz.utils.UserData;
import com.leancloud.LeancloudPhotoUtils;
import com.shenglian.utils.utils.CommonUtils;
import koc.common.utils.ReturnValue;
import com.tendcloud.tenddata.TCAgent;

import koc.common.asynctask.AsyncTaskUtils;
import koc.common.asynctask.CallEarliest;
import koc.common.asynctask.Callable;
import koc.common.asynctask.Callback;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 功能：聊天组详情
 *
 */
@EActivity(R.layout.chatgroupset)
public class Activity_ChatGroupSet extends ActivityBase {

    @ViewById
    GridView GVPhotoList;
    /**
     * True while a request is in flight, so a second PageInit cannot start another; the callback
     * resets it.
     */
    private boolean boolLoading = false;

    private int intType = -1;
    private String strObjectId = "";

    /*聊天组信息*/
    private JSONObject mConversationInfo;
    /**
     * Members array from the response with one empty object appended, so its length is the member
     * count plus one.
     */
    private JSONArray mParticipantsList;

    @AfterViews
    void initView() {

        /*基础类方法初始化*/
        Init();

        /*获取Intent参数*/
        intType = getIntent().getIntExtra("Type", -1);
        strObjectId = getIntent().getStringExtra("Objectid");
        if (intType < 0 || TextUtils.isEmpty(strObjectId)) {
            finish();
            return;
        }


        GVPhotoList.setAdapter(GVAdapter);
        //页面加载数据初始化
        UserData.Reload.Activity_ChatGroupSet = true;
    }

    //成员列表适配器
    private BaseAdapter GVAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            // Zero until the first successful load, so the grid stays empty before data arrives.
            return mParticipantsList == null ? 0 : mParticipantsList.length();
        }

        @Override
        public JSONObject getItem(int position) {
            // optJSONObject gives null for an index outside the array.
            return mParticipantsList.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.chatgroupset_grildview_item, null);

            ImageView imgEmployeePhoto = (ImageView) convertView.findViewById(R.id.imgEmployeePhoto);
            ImageView imgEmployeeDefa = (ImageView) convertView.findViewById(R.id.imgEmployeeDefa);
            TextView txtEmployeeName = (TextView) convertView.findViewById(R.id.txtEmployeeName);


            View itemContent = convertView.findViewById(R.id.itemContent);
            // Reset to visible because a recycled row may come from the add slot, which hides this
            // view.
            itemContent.setVisibility(View.VISIBLE);

            // The last position is the appended empty object and becomes the add icon; with 3
            // members the length is 4, positions 0 to 2 show members and position 3 shows the
            // icon.
            if (position != mParticipantsList.length() - 1) {
                JSONObject mValue = getItem(position);

                //显示照片
                LeancloudPhotoUtils.displayImageCacheElseNetwork(imgEmployeePhoto, null, mValue.optString("Photo"));
                imgEmployeeDefa.setVisibility(View.GONE);
                imgEmployeePhoto.setVisibility(View.VISIBLE);
                txtEmployeeName.setText(mValue.optString("Name"));
                // The photo URL is stored as the tag that ImageBrowser_ToListener reads.
                imgEmployeePhoto.setTag(mValue.optString("Photo"));
                imgEmployeePhoto.setOnClickListener(ImageBrowser_ToListener);

            } else {//新增图标
                itemContent.setVisibility(View.GONE);
                imgEmployeePhoto.setVisibility(View.GONE);
                imgEmployeeDefa.setVisibility(View.VISIBLE);
                imgEmployeeDefa.setOnClickListener(AddEmployee_Listener);
            }
            return convertView;
        }
    };

    private View.OnClickListener ImageBrowser_ToListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String url = (String) v.getTag();
            // Views without a tag do nothing; the browser gets an empty first argument and the
            // single URL.
            if (url != null) {
                APPUtils.ImageBrowser_To(thisActivity, "", url);
            }
        }
    };

    private View.OnClickListener AddEmployee_Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Adding members only shows a toast.
            CommonUtils.showToask(thisContext, "暂无接口添加用户");
        }
    };

    /**
     * 页面数据初始化加载
     */
    private void PageInit() {
        // Without network the flag stays set, so the next resume tries again; with network the
        // flag is cleared even if a request is already running and this call starts nothing.
        if (APPUtils.Network_Check(thisContext) && UserData.Reload.Activity_ChatGroupSet) {
            UserData.Reload.Activity_ChatGroupSet = false;
            if (!boolLoading) {
                boolLoading = true;
                AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
                    @Override
                    public void onCallEarliest() throws Exception {
                        mHeader.Loading_Show();
                    }
                }, new Callable<ReturnValue>() {
                    @Override
                    public ReturnValue call() throws Exception {
                        ContentValues mParams = new ContentValues();
                        mParams.put("type", intType);
                        mParams.put("objectid", strObjectId);
                        JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "http://cgi.motorhub.example/mobile/biz/im/conversation_info", mParams);
                        ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
                        if (!retValue.HasError) {
                            // Written on the background thread and read in the callback; on error
                            // it keeps any earlier value.
                            mConversationInfo = jsonValue.optJSONObject("data");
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
                            // A failed load closes the screen.
                            thisActivity.finish();
                        } else {

                            mHeader.txtHeader_Title.setText(mConversationInfo.optString("Name"));
                            mParticipantsList = mConversationInfo.optJSONArray("Members");
                            // This empty object is the slot that getView turns into the add icon.
                            mParticipantsList.put(new JSONObject());

                            GVAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }

    }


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
}
