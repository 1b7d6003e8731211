/*
 * Shows a store's profile and manages its photo gallery: store details, QR codes, a grid of store
 * photos, choosing the main photo and deleting photos. PageInit loads the store record into the
 * views and into the fields MainPhotoId, storeId and mPhotoList, which GVAdapter reads when it
 * draws each grid cell. The cell listeners start the set-main and delete requests; on success
 * these set the shared reload flag and call PageInit again. The boolPageLoading field lets only
 * one request run at a time across loading, setting the main photo and deleting. The flag
 * UserData.Reload.Fragment_Main_Store decides whether PageInit fetches at all, so initView and
 * onResume only cause a load when the flag is set.
 */
package com.dalveria.biz;

import android.app.Dialog;
import android.content.ContentValues;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveria.biz.utils.APPUtils;
import com.dalveria.biz.utils.FragmentBase;
import com.dalveria.biz.utils.InterfaceUtils;
import com.dalveria.biz.utils.UserData;
import com.joanzapata.iconify.widget.IconTextView;
import com.shenglian.utils.module.Module_Checkbox;
import com.shenglian.utils.utils.CommonUtils;
import com.shenglian.utils.utils.ImageUtils;
import koc.common.utils.ReturnValue;
import com.tendcloud.tenddata.TCAgent;

import koc.common.asynctask.AsyncTaskUtils;
import koc.common.asynctask.CallEarliest;
import koc.common.asynctask.Callable;
import koc.common.asynctask.Callback;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 店铺信息
 */
@EFragment(R.layout.main_store)
public class Fragment_Main_Store extends FragmentBase {
    /**
     * Page name passed to TCAgent so the start and end events in onResume and onPause are paired
     * under one key.
     */
    private static final String FRAGMENTNAME = "Fragment_Main_Store";
    @ViewById(R.id.mHeader)
    Module_Header mHeader;
    @ViewById(R.id.imgEmployeePhoto)
    ImageView imgEmployeePhoto;
    @ViewById
    ImageView imgStoreBg;
    @ViewById
    ImageView imgStorePhoto, txtStoreQRCode;
    @ViewById(R.id.linEmployeeQRCode)
    View linEmployeeQRCode;
    @ViewById
    TextView txtEmployeeInfo, txtMerchantID, txtStoreID;
    @ViewById
    EditText txtStoreName, txtStorePhone, txtStoreLocation;
    @ViewById
    GridView GVPhoneList;

    /**
     * Photo_List from the last load, plus one empty object appended at the end that the grid draws
     * as the add-photo tile; null until the first load succeeds.
     */
    private JSONArray mPhotoList;
    /**
     * Busy flag checked by PageInit, the set-main listener and the delete confirm button; each
     * sets it before its request and clears it in the result callback.
     */
    private boolean boolPageLoading = false;
    /**
     * MainPhotoId is the Pic_GUID of the current main photo, which the grid highlights;
     * DeletePhotoId is kept between opening the confirm dialog and pressing its confirm button.
     */
    private String MainPhotoId = "", DeletePhotoId = "";
    /**
     * Numeric store id from the last load, sent with photo uploads; stays -1 until a load
     * succeeds.
     */
    private int storeId = -1;
    /**
     * Name, phone and address as last loaded from the server; written only by PageInit.
     */
    String oldStoreName = "", oldStorePhone = "", oldStoreAdress = "";

    /**
     * 二维码生成
     */
    private OnClickListener QRCodeCreate_Listener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is a JSONObject for the store button, so toString passes its JSON text, and
            // an employee id for the employee row; both tags are set before the matching listener
            // is attached.
            String mValue = v.getTag().toString();
            if (!TextUtils.isEmpty(mValue)) {
                switch (v.getId()) {
                    case R.id.txtStoreQRCode:
                        APPUtils.Dialog_QRCodeGenerate_To(thisActivity, Dialog_QRCodeGenerate.STOREINFO_TYPE, mValue);
                        break;
                    case R.id.linEmployeeQRCode:
                        // The employee id is wrapped in a small JSON string between #EMPLOYEEINFO#
                        // and # markers before it is turned into a QR code.
                        APPUtils.Dialog_QRCodeGenerate_To(thisActivity, Dialog_QRCodeGenerate.EMPLOYEEINFO_TYPE, "{\"QrCode\":\"#EMPLOYEEINFO#" + mValue + "#\"}");
                        break;
                }
            }
        }
    };

    @AfterViews
    void initView() {
        Init(mHeader);
        txtEmployeeInfo.setText(UserData.RealName + ":" + UserData.Employee_Phone);
        // The employee id goes in the tag so the shared QR listener can read it back.
        linEmployeeQRCode.setTag(UserData.Employee_ID);// 二维码
        linEmployeeQRCode.setOnClickListener(QRCodeCreate_Listener);
        APPUtils.displayImage(UserData.Employee_Photo, imgEmployeePhoto);
        // HeaderBG
        imgStoreBg.post(new Runnable() {
            @Override
            public void run() {
                if (imgStoreBg.getHeight() > 0) {
                    // Fills the header background by repeating the texture drawable across the
                    // view's full measured size.
                    imgStoreBg.setImageBitmap(ImageUtils.createRepeater(thisContext, imgStoreBg.getWidth(), imgStoreBg.getHeight(), R.drawable.icon_header_texture, 32));
                }
            }
        });
        // Keeps the grid from taking focus away from the edit fields above it.
        GVPhoneList.setFocusable(false);
        GVPhoneList.setAdapter(GVAdapter);
        // Setting the flag here makes the PageInit in onResume fetch the store data on first
        // display.
        UserData.Reload.Fragment_Main_Store = true;// 标识此页强制刷新数据
    }

    /**
     * 图片Grid
     */
    private Dialog dDetelePhoto;
    /**
     * Makes the tapped photo the main one; taps on the current main photo, or while another
     * request runs, are ignored.
     */
    private OnClickListener setStorePhoto_Listenter = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            final String photoId = (String) v.getTag();
            if (!MainPhotoId.equals(photoId) && !boolPageLoading) {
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
                        params.put("store_id", UserData.Store_ID);
                        params.put("pic_guid", photoId);
                        JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "http://cgi.app.example/mobile/biz/store/photo_main", params);
                        ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
                        // After the change succeeds the user info is also refreshed, and an error
                        // from that step is reported the same way.
                        if (!retValue.HasError)
                            retValue = InterfaceUtils.User_Info(thisContext);
                        return retValue;
                    }
                }, new Callback<ReturnValue>() {
                    @Override
                    public void onCallback(ReturnValue pCallbackValue) {
                        mHeader.Loading_Hide();
                        // The busy flag is cleared before PageInit, or PageInit's own guard would
                        // skip the reload.
                        boolPageLoading = false;
                        if (pCallbackValue.HasError) {
                            CommonUtils.showToask(thisActivity, pCallbackValue.Message);
                        } else {
                            UserData.Reload.Fragment_Main_Store = true;
                            PageInit();
                        }
                    }
                });
            }
        }
    };
    private OnClickListener deleteStorePhoto_Listener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The photo id is stored in a field because the confirm button reads it later, in
            // Button_OnClick.
            DeletePhotoId = (String) v.getTag();
            if (!TextUtils.isEmpty(DeletePhotoId)) {
                // The dialog is built once and reused; later taps only update DeletePhotoId and
                // show it again.
                if (dDetelePhoto == null) {
                    // Dialog动态创建
                    View vPrompt = LayoutInflater.from(thisContext).inflate(R.layout.dialog_prompt, null);
                    dDetelePhoto = new Dialog(thisActivity, R.style.DialogStyleBottom);
                    dDetelePhoto.setContentView(vPrompt);
                    // The backdrop, close, confirm and cancel views all share Button_OnClick;
                    // every view except confirm just closes the dialog.
                    vPrompt.findViewById(R.id.relMain).setOnClickListener(Button_OnClick);
                    vPrompt.findViewById(R.id.txtClose).setOnClickListener(Button_OnClick);
                    IconTextView txtEnter = (IconTextView) vPrompt.findViewById(R.id.txtEnter);
                    IconTextView txtCancel = (IconTextView) vPrompt.findViewById(R.id.txtCancel);
                    txtEnter.setOnClickListener(Button_OnClick);
                    txtCancel.setOnClickListener(Button_OnClick);
                    ((IconTextView) vPrompt.findViewById(R.id.txtTitle)).setText("{fa-warning} 确认移除此图片信息吗？");
                    ((TextView) vPrompt.findViewById(R.id.txtText)).setText("此信息移除后不可恢复，请谨慎操作。");
                    txtEnter.setText("{fa-check} 确定删除");
                    txtCancel.setText("{fa-times} 取消返回");
                }
                dDetelePhoto.show();
            }
        }
    };
    private OnClickListener Button_OnClick = new OnClickListener() {
        @SuppressWarnings("incomplete-switch")
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.txtEnter:
                    if (!boolPageLoading) {
                        boolPageLoading = true;
                        // The main photo cannot be deleted: the busy flag is released at once and
                        // only a toast is shown, with no request.
                        if (DeletePhotoId.equalsIgnoreCase(MainPhotoId)) {
                            boolPageLoading = false;
                            CommonUtils.showToask(thisContext, "主图无法删除");
                        } else
                            AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
                                @Override
                                public void onCallEarliest() throws Exception {
                                    mHeader.Loading_Show();
                                }
                            }, new Callable<ReturnValue>() {
                                @Override
                                public ReturnValue call() throws Exception {
                                    ContentValues params = new ContentValues();
                                    params.put("store_id", UserData.Store_ID);
                                    params.put("pic_guid", DeletePhotoId);
                                    JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "http://cgi.app.example/mobile/biz/store/photo_delete", params);
                                    ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
                                    if (!retValue.HasError)
                                        retValue = InterfaceUtils.User_Info(thisContext);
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
                                        // The dialog stays open when the request fails, so the
                                        // user sees the error and can try again.
                                        dDetelePhoto.dismiss();
                                        UserData.Reload.Fragment_Main_Store = true;
                                        PageInit();
                                        CommonUtils.showToask(thisActivity, "删除成功");
                                    }
                                }
                            });
                    }
                    break;
                default:
                    dDetelePhoto.dismiss();
                    break;
            }
        }
    };

    private BaseAdapter GVAdapter = new BaseAdapter() {
        public int getCount() {
            // Zero before the first load, so the grid draws nothing until mPhotoList is set.
            return mPhotoList == null ? 0 : mPhotoList.length();
        }
        public JSONObject getItem(int position) {
            return mPhotoList.optJSONObject(position);
        }
        public long getItemId(int position) {
            // The position doubles as the id, since the items have no numeric key.
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells keep their earlier visibility, tags and checked state, so every
            // branch below sets them all again.
            if (convertView == null)
                convertView = LayoutInflater.from(thisContext).inflate(R.layout.storeinfo_grildview_item, null);
            ImageView imgStorePhoto = (ImageView) convertView.findViewById(R.id.imgStorePhoto), imgPhotoDelete = (ImageView) convertView.findViewById(R.id.imgPhotoDelete), imgStoreDefa = (ImageView) convertView.findViewById(R.id.imgStoreDefa);
            TextView txtSetMainPhoto = (TextView) convertView.findViewById(R.id.txtSetMainPhoto);
            View itemContent = convertView.findViewById(R.id.itemContent);
            itemContent.setVisibility(View.VISIBLE);
            Module_Checkbox cbSetMainPhoto = (Module_Checkbox) convertView.findViewById(R.id.cbSetMainPhoto);
            // The last position is the placeholder added by PageInit: with three server photos the
            // list has four entries, positions 0 to 2 are photos and 3 is the add tile; an empty
            // server list leaves only the add tile.
            if (position != mPhotoList.length() - 1) {
                JSONObject mValue = getItem(position);
                APPUtils.displayImage(mValue.optString("Url"), imgStorePhoto, true);
                imgStoreDefa.setVisibility(View.GONE);// 默认
                imgPhotoDelete.setVisibility(View.VISIBLE);
                imgStorePhoto.setVisibility(View.VISIBLE);
                // The delete icon, main-photo label and checkbox all carry the photo's Pic_GUID,
                // which their listeners read back from the tag.
                imgPhotoDelete.setTag(mValue.optString("Pic_GUID"));
                txtSetMainPhoto.setTag(mValue.optString("Pic_GUID"));
                cbSetMainPhoto.setTag(mValue.optString("Pic_GUID"));
                imgPhotoDelete.setOnClickListener(deleteStorePhoto_Listener);
                txtSetMainPhoto.setOnClickListener(setStorePhoto_Listenter);
                cbSetMainPhoto.setOnClickListener(setStorePhoto_Listenter);
                // Every photo cell starts in the not-main style, and only the cell whose Pic_GUID
                // equals MainPhotoId is then switched to checked and red.
                cbSetMainPhoto.setChecked(false);
                txtSetMainPhoto.setText("设置主图");
                cbSetMainPhoto.setTextColor(getResources().getColor(R.color.ui_gray_02));
                txtSetMainPhoto.setTextColor(getResources().getColor(R.color.ui_gray_02));
                imgStorePhoto.setTag(mValue.optString("Url"));
                imgStorePhoto.setOnClickListener(ImageBrowser_ToListener);
                if (mValue.optString("Pic_GUID").equals(MainPhotoId)) {
                    txtSetMainPhoto.setText("主图");
                    txtSetMainPhoto.setTextColor(getResources().getColor(R.color.ui_red_03));
                    cbSetMainPhoto.setTextColor(getResources().getColor(R.color.ui_red_03));
                    cbSetMainPhoto.setChecked(true);
                }
            } else {
                // The add tile hides the photo content and shows only the default image, which
                // opens the upload screen.
                itemContent.setVisibility(View.GONE);
                imgPhotoDelete.setVisibility(View.GONE);
                imgStorePhoto.setVisibility(View.GONE);
                imgStoreDefa.setVisibility(View.VISIBLE);
                imgStoreDefa.setOnClickListener(AddStorePhoto_Listener);
            }
            return convertView;
        }
    };

    private OnClickListener AddStorePhoto_Listener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Uses storeId from the last load; before any load it is still -1.
            APPUtils.UploadPhoto_To(thisActivity, "http://cgi.app.example/mobile/biz/store/photo", "store_id", storeId);
        }
    };
    /**
     * 点击图片查看最大图片
     */
    private OnClickListener ImageBrowser_ToListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag holds the photo URL set when the cell or store image was bound.
            String url = (String) v.getTag();
            if (url != null)
                APPUtils.ImageBrowser_To(thisActivity, "", url);
        }
    };

    /**
     * 初始化页面数据
     */
    private void PageInit() {
        // Fetches only when the rights check passes, a reload was asked for and no request is
        // running; clearing the flag first lets any later request set it again.
        if (APPUtils.RightCode_Check(thisActivity) && UserData.Reload.Fragment_Main_Store && !boolPageLoading) {
            UserData.Reload.Fragment_Main_Store = false;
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
                        params.put("store_id", UserData.Store_ID);
                        JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "http://cgi.app.example/mobile/biz/store/info", params);
                        ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
                        if (!retValue.HasError) {
                            // Only the data object is handed on, so the callback reads the store
                            // fields straight from it.
                            retValue.ReturnObject = jsonValue.optJSONObject("data");
                        }
                        return retValue;
                    }
                }, new Callback<ReturnValue>() {
                    @Override
                    public void onCallback(ReturnValue pCallbackValue) throws JSONException {
                        boolPageLoading = false;
                        mHeader.Loading_Hide();
                        if (pCallbackValue.HasError) {
                            CommonUtils.showToask(thisContext, pCallbackValue.Message);
                        } else {
                            JSONObject jsonValue = (JSONObject) pCallbackValue.ReturnObject;
                            // 店铺图片
                            APPUtils.displayImage(jsonValue.optString("Photo"), imgStorePhoto);
                            imgStorePhoto.setTag(jsonValue.optString("Photo"));
                            imgStorePhoto.setOnClickListener(ImageBrowser_ToListener);
                            // 编号
                            txtStoreID.setText(jsonValue.optString("Store_ID"));
                            // 二维码、商户Id
                            txtStoreQRCode.setTag(jsonValue);
                            txtStoreQRCode.setOnClickListener(QRCodeCreate_Listener);
                            txtMerchantID.setText(jsonValue.optString("Merchant_ID"));
                            // Updating MainPhotoId before notifyDataSetChanged makes the grid
                            // highlight the new main photo.
                            MainPhotoId = jsonValue.optString("Pic_GUID");
                            oldStoreName = jsonValue.optString("Store_Name");
                            oldStorePhone = jsonValue.optString("Phone");
                            oldStoreAdress = jsonValue.optString("Address");
                            txtStoreName.setText(oldStoreName);
                            txtStorePhone.setText(oldStorePhone);
                            txtStoreLocation.setText(oldStoreAdress);
                            // Store_ID is read a second time as an int for the upload call; optInt
                            // gives 0 if the value is missing or not numeric.
                            storeId = jsonValue.optInt("Store_ID");
                            // getJSONArray throws JSONException if Photo_List is missing, which
                            // onCallback declares, so the views above may already be updated when
                            // that happens.
                            mPhotoList = jsonValue.getJSONArray("Photo_List");
                            // Adds the empty entry that getView draws as the add-photo tile at the
                            // end of the grid.
                            mPhotoList.put(new JSONObject());
                            GVAdapter.notifyDataSetChanged();
                            // Sets the grid's height from its rows, since the grid sits inside a
                            // scrolling page and would not size itself.
                            CommonUtils.setGridViewHeightBasedOnChildren(GVPhoneList);// 重新计算高度
                        }
                        // If another action asked for a reload while this one ran, PageInit runs
                        // again now that the busy flag is clear.
                        if (UserData.Reload.Fragment_Main_Store) {
                            PageInit();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only when the reload flag is set, so returning to the page does not always fetch
        // again.
        PageInit();
        // 页面统计：页面开始执行
        TCAgent.onPageStart(getActivity(), FRAGMENTNAME);
    }

    @Override
    public void onPause() {
        super.onPause();
        // 页面统计：页面结束执行
        TCAgent.onPageEnd(getActivity(), FRAGMENTNAME);
    }
}
