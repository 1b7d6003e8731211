/*
 * Lets the user pick a photo from the album or take one with the camera, then uploads it to the
 * endpoint given in the "url" extra. The "key" extra names both the intent extra that holds the
 * object ID and the request parameter that ID is sent under. The image itself goes as Base64 in
 * "photo". The picker result arrives in onActivityResult, which calls Upload. On success the user
 * info is fetched again, several Reload flags are raised and the dialog closes.
 */
package com.dalveria.biz;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.dalveria.biz.utils.APPUtils;
import com.dalveria.biz.utils.ActivityBase;
import com.dalveria.biz.utils.InterfaceUtils;
import com.dalveria.biz.utils.UserData;
import com.shenglian.utils.utils.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import koc.common.asynctask.AsyncTaskUtils;
import koc.common.asynctask.CallEarliest;
import koc.common.asynctask.Callable;
import koc.common.asynctask.Callback;
import koc.common.utils.ReturnValue;

/**
 * 照片上传: 相册或拍照取图, 上传到指定接口(url), 参数 key=对象ID
 */
public class Dialog_UploadingPhoto extends ActivityBase {
	private String strUrl, strKey, strCameraPath;
	private int iObjectID;
	private TextView txtTitle;
	/**
	 * Set while an upload runs, so another picker result is ignored until the callback clears it.
	 */
	private boolean boolUploading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_uploadingphoto);
		Init();
		intent = getIntent();
		strUrl = intent.getStringExtra("url");
		strKey = intent.getStringExtra("key");
		// Defaults to -1 when the extra named by strKey is absent.
		iObjectID = intent.getIntExtra(strKey, -1);
		// Fixed file name, so each camera shot replaces the previous one; this is the file
		// uploaded for request code 1113.
		strCameraPath = new File(getExternalCacheDir(), "upload_photo.jpg").getPath();
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		findViewById(R.id.relMain).setOnClickListener(Back_OnClick);
		findViewById(R.id.txtCancel).setOnClickListener(Back_OnClick);
		findViewById(R.id.txtPhotoAlbum).setOnClickListener(Photo_Listener);
		findViewById(R.id.txtPhotoCamera).setOnClickListener(Photo_Listener);
	}

	private View.OnClickListener Photo_Listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.txtPhotoAlbum)
				APPUtils.SystemPhoto_To(thisActivity);
			else
				APPUtils.SystemCamera_To(thisActivity, strCameraPath);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && !boolUploading) {
			// Request code 1113 uploads the file at strCameraPath; 1111 and 1112 need a URI in the
			// returned data, and without one nothing happens.
			if (requestCode == 1113)
				Upload(Uri.fromFile(new File(strCameraPath)));
			else if ((requestCode == 1111 || requestCode == 1112) && data != null && data.getData() != null)
				Upload(data.getData());
		}
	}

	private void Upload(final Uri uri) {
		boolUploading = true;
		AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
			@Override
			public void onCallEarliest() throws Exception {
				txtTitle.setText("正在上传...");
			}
		}, new Callable<ReturnValue>() {
			@Override
			public ReturnValue call() throws Exception {
				ReturnValue retValue = new ReturnValue();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try {
					// The whole image is buffered in memory before encoding; any read failure
					// returns an error without calling the server.
					InputStream in = getContentResolver().openInputStream(uri);
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0; )
						out.write(buffer, 0, n);
					in.close();
				} catch (Exception e) {
					retValue.HasError = true;
					retValue.Message = "图片读取失败";
					return retValue;
				}
				ContentValues params = new ContentValues();
				params.put(strKey, iObjectID);
				params.put("photo", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
				retValue = InterfaceUtils.checkJSONObject(InterfaceUtils.Common_Query(thisContext, strUrl, params));
				// On success the result is replaced by the user info refresh, so a failed refresh
				// is reported as an error even though the upload went through.
				if (!retValue.HasError)
					retValue = InterfaceUtils.User_Info(thisContext);
				return retValue;
			}
		}, new Callback<ReturnValue>() {
			@Override
			public void onCallback(ReturnValue pCallbackValue) {
				boolUploading = false;
				txtTitle.setText("上传图片");
				if (pCallbackValue.HasError) {
					CommonUtils.showToask(thisContext, pCallbackValue.Message);
				} else {
					// Marks the store and employee pages for reloading.
					UserData.Reload.Fragment_Main_Store = UserData.Reload.Activity_StoreInfo = true;
					UserData.Reload.Activity_EmployeeEdit = UserData.Reload.Activity_EmployeeInfo = UserData.Reload.Activity_EmployeeList = true;
					CommonUtils.showToask(thisContext, "上传成功");
					finish();
				}
			}
		});
	}
}
