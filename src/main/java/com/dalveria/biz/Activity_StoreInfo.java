/*
 * Shows and edits one store's name, phone, address and photo gallery, loading the details from a
 * server and saving changes through background requests. PageInit fetches the store info when the
 * shared flag UserData.Reload.Activity_StoreInfo is set. It fills the text fields, keeps the
 * loaded values for change detection and feeds the photo list to the grid adapter. The save,
 * set-main-photo and delete actions each post to the server, then on success raise the reload flag
 * and call PageInit so the screen redraws. The boolLoading field keeps the guarded requests from
 * overlapping.
 */
package com.dalveria.biz;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveria.biz.utils.APPUtils;
import com.dalveria.biz.utils.ActivityBase;
import com.dalveria.biz.utils.InterfaceUtils;
import com.dalveria.biz.utils.UserData;
import com.shenglian.utils.module.Module_Checkbox;
import com.shenglian.utils.module.Module_GridView;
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
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.storeinfo)
public class Activity_StoreInfo extends ActivityBase {
	/**
	 * Set while a request is running and cleared in each callback. The save, reload and main-photo
	 * paths check it first, so taps made during a request are ignored.
	 */
	private boolean boolLoading = false;
	@ViewById
	Module_GridView GVPhoneList;
	@ViewById
	TextView txtStoreID;
	@ViewById
	EditText txtStoreName;
	@ViewById
	EditText txtStorePhone;
	@ViewById
	EditText txtStoreLocation;
	/**
	 * Holds the server's photos plus one empty JSONObject that PageInit appends. The adapter
	 * treats that last entry as the add-photo button, so a store with 2 photos gets 3 grid cells.
	 */
	private JSONArray mPhotoList;
	/**
	 * Pic_GUID of the current main photo. Each grid item is compared with it to mark the main
	 * photo, and onActivityResult compares it with DeletePhotoId to refuse deleting it.
	 */
	private String MainPhotoId = "";
	/**
	 * GUID of the photo whose delete icon was tapped, kept until the confirm dialog returns to
	 * onActivityResult with request code 910.
	 */
	private String DeletePhotoId = "";
	private int storeId = -1;
	/**
	 * Values as last loaded from the server; submit compares the edited fields against these three
	 * to decide whether a save request is needed.
	 */
	String oldStoreName = "";
	String oldStorePhone = "";
	String oldStoreAdress = "";

	@AfterViews
	void initView() {
		Init();
		GVPhoneList.setAdapter(GVAdapter);
		// Raising the flag here makes the first PageInit call, from onResume, actually fetch;
		// without it PageInit would skip the request.
		UserData.Reload.Activity_StoreInfo = true;
	}

	@Click({ R.id.txtTypeCancel, R.id.txtTypeSave, R.id.txtHeader_Enter })
	void submit_Listener(View v) {
		switch (v.getId()) {
		case R.id.txtTypeCancel:
			finish();
			break;
		case R.id.txtTypeSave:
		case R.id.txtHeader_Enter:
			final String StoreName = txtStoreName.getText().toString();
			final String StorePhone = txtStorePhone.getText().toString();
			final String StoreLocation = txtStoreLocation.getText().toString();
			// When all three fields still equal the loaded values, the screen closes without
			// contacting the server.
			if (oldStoreName.equals(StoreName)
					&& oldStorePhone.equals(StorePhone)
					&& oldStoreAdress.equals(StoreLocation)) {
				thisActivity.finish();
			} else {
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
							ContentValues params = new ContentValues();
							params.put("store_id", UserData.Store_ID);
							params.put("store_name", StoreName);
							params.put("phone", StorePhone);
							params.put("address", StoreLocation);

							JSONObject jsonValue = InterfaceUtils
									.Common_Query(
											thisContext,
											"http://cgi.bizstore.example/mobile/biz/store/edit",
											params);
							ReturnValue retValue = InterfaceUtils
									.checkJSONObject(jsonValue);
							// The user info is refreshed only after a successful edit, and its
							// result replaces retValue, so an error from that refresh is also
							// shown as a toast.
							if (!retValue.HasError) {
								retValue = InterfaceUtils
										.User_Info(thisContext);
							}
							return retValue;
						}
					}, new Callback<ReturnValue>() {
						@Override
						public void onCallback(ReturnValue pCallbackValue) {
							mHeader.Loading_Hide();
							boolLoading = false;
							if (pCallbackValue.HasError) {
								CommonUtils.showToask(thisActivity,
										pCallbackValue.Message);
							} else {
								// Raising the flag lets PageInit reload, so the old-value fields
								// match what was just saved.
								UserData.Reload.Activity_StoreInfo = true;
								PageInit();
								CommonUtils.showToask(thisActivity, "保存成功");
							}
						}
					});
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Runs only when the rights and network checks pass and a reload was requested. The flag is
	 * cleared before the request starts, so later resumes don't refetch unless something raises it
	 * again.
	 */
	private void PageInit() {
		if (APPUtils.RightCode_Check(thisActivity)
				&& APPUtils.Network_Check(thisContext)) {
			if (UserData.Reload.Activity_StoreInfo && !boolLoading) {
				UserData.Reload.Activity_StoreInfo = false;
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
							ContentValues params = new ContentValues();
							params.put("store_id", UserData.Store_ID);
							JSONObject jsonValue = InterfaceUtils.Common_Query(
									thisContext,
									"http://cgi.bizstore.example/mobile/biz/store/info",
									params);
							ReturnValue retValue = InterfaceUtils
									.checkJSONObject(jsonValue);
							if (!retValue.HasError) {
								retValue.ReturnObject = jsonValue
										.optJSONObject("data");
							}
							return retValue;
						}
					}, new Callback<ReturnValue>() {
						@Override
						public void onCallback(ReturnValue pCallbackValue)
								throws JSONException {
							boolLoading = false;
							mHeader.Loading_Hide();
							if (pCallbackValue.HasError) {
								CommonUtils.showToask(thisContext,
										pCallbackValue.Message);
								// A failed load closes the screen instead of leaving the fields
								// empty.
								finish();
							} else {
								JSONObject jsonValue = (JSONObject) pCallbackValue.ReturnObject;
								txtStoreID.setText(jsonValue
										.optString("Store_ID"));
								MainPhotoId = jsonValue.optString("Pic_GUID");
								oldStoreName = jsonValue
										.optString("Store_Name");
								oldStorePhone = jsonValue.optString("Phone");
								oldStoreAdress = jsonValue.optString("Address");

								txtStoreName.setText(oldStoreName);
								txtStorePhone.setText(oldStorePhone);
								txtStoreLocation.setText(oldStoreAdress);
								// Parsed as an int for the photo upload; optInt gives 0 if the key
								// is missing or not numeric.
								storeId = jsonValue.optInt("Store_ID");
								mPhotoList = jsonValue.getJSONArray(
										"Photo_List");
								// Appends the placeholder entry that becomes the add-photo cell at
								// the end of the grid.
								mPhotoList.put(new JSONObject());
								GVAdapter.notifyDataSetChanged();
							}
							// If the reload flag was raised again while this request ran, PageInit
							// fetches once more.
							if (UserData.Reload.Activity_StoreInfo) {
								PageInit();
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Starts a photo upload for this store, passing the numeric storeId that PageInit loaded.
	 */
	private OnClickListener AddStorePhoto_Listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			APPUtils.UploadPhoto_To(thisActivity,
					"http://cgi.bizstore.example/mobile/biz/store/photo",
					"store_id", storeId);
		}
	};
	/**
	 * The tapped view's tag holds the photo's Pic_GUID set in getView; tapping the photo that is
	 * already main sends nothing.
	 */
	private OnClickListener setStorePhoto_Listenter = new OnClickListener() {
		@Override
		public void onClick(View v) {
			final String photoId = (String) v.getTag();
			if (!MainPhotoId.equals(photoId)) {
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
							ContentValues params = new ContentValues();
							params.put("store_id", UserData.Store_ID);
							params.put("pic_guid", photoId);
							JSONObject jsonValue = InterfaceUtils.Common_Query(
									thisContext,
									"http://cgi.bizstore.example/mobile/biz/store/photo_main",
									params);
							ReturnValue retValue = InterfaceUtils
									.checkJSONObject(jsonValue);
							if (!retValue.HasError) {
								retValue = InterfaceUtils
										.User_Info(thisContext);
							}
							return retValue;
						}
					}, new Callback<ReturnValue>() {
						@Override
						public void onCallback(ReturnValue pCallbackValue) {
							mHeader.Loading_Hide();
							boolLoading = false;
							if (pCallbackValue.HasError) {
								CommonUtils.showToask(thisActivity,
										pCallbackValue.Message);
							} else {
								UserData.Reload.Activity_StoreInfo = true;
								PageInit();
							}
						}
					});
				}
			}
		}
	};
	/**
	 * Only records the GUID and opens a confirm dialog with request code 910; the deletion itself
	 * happens in onActivityResult.
	 */
	private OnClickListener deleteStorePhoto_Listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			DeletePhotoId = (String) v.getTag();
			APPUtils.Dialog_Prompt_Open(thisActivity,
					"{fa-warning} 确认移除此图片信息吗？", "此信息移除后不可恢复，请谨慎操作。",
					"{fa-check} 确定删除", "{fa-times} 取消返回", 910);
		}
	};
	/**
	 * Grid adapter over mPhotoList; the count stays 0 until the first successful load.
	 */
	private BaseAdapter GVAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			// Grows with each load, because the list includes the trailing placeholder entry.
			return mPhotoList == null ? 0 : mPhotoList.length();
		}

		@Override
		public JSONObject getItem(int position) {
			return mPhotoList.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.storeinfo_grildview_item, null);
			}

			ImageView imgStorePhoto = (ImageView) convertView
					.findViewById(R.id.imgStorePhoto);
			ImageView imgPhotoDelete = (ImageView) convertView
					.findViewById(R.id.imgPhotoDelete);
			ImageView imgStoreDefa = (ImageView) convertView
					.findViewById(R.id.imgStoreDefa);
			TextView txtSetMainPhoto = (TextView) convertView
					.findViewById(R.id.txtSetMainPhoto);
			View itemContent = convertView.findViewById(R.id.itemContent);
			// Visibility is reset on every call because convertView may be a recycled add-button
			// cell whose content was hidden.
			itemContent.setVisibility(View.VISIBLE);
			Module_Checkbox cbSetMainPhoto = (Module_Checkbox) convertView
					.findViewById(R.id.cbSetMainPhoto);

			// Every position except the last is a real photo. With a length of 3, positions 0 and
			// 1 show photos and position 2 shows the add image.
			if (position != mPhotoList.length() - 1) {
				JSONObject mValue = getItem(position);
				APPUtils.displayImage(mValue.optString("Url"), imgStorePhoto,
						true);
				imgStoreDefa.setVisibility(View.GONE);
				imgPhotoDelete.setVisibility(View.VISIBLE);
				imgStorePhoto.setVisibility(View.VISIBLE);
				// The same GUID goes on the delete icon, the label and the checkbox, so each
				// listener can read it back from v.getTag().
				imgPhotoDelete.setTag(mValue.optString("Pic_GUID"));
				txtSetMainPhoto.setTag(mValue.optString("Pic_GUID"));
				cbSetMainPhoto.setTag(mValue.optString("Pic_GUID"));
				imgPhotoDelete.setOnClickListener(deleteStorePhoto_Listener);
				txtSetMainPhoto.setOnClickListener(setStorePhoto_Listenter);
				cbSetMainPhoto.setOnClickListener(setStorePhoto_Listenter);
				// 下面来初始化默认的时候的样式
				cbSetMainPhoto.setChecked(false);// 默认都是非主图的
				txtSetMainPhoto.setText("设置主图");
				cbSetMainPhoto.setTextColor(getResources().getColor(
						R.color.ui_gray_02));
				txtSetMainPhoto.setTextColor(getResources().getColor(
						R.color.ui_gray_02));
				// 给小图设置图片资源点击放大展示详情。Tag是图片Url
				imgStorePhoto.setTag(mValue.optString("Url"));
				imgStorePhoto
						.setOnClickListener(ImageBrowser_ToListener);
				// The non-main styling was applied above because a recycled view may carry the red
				// look. Only the item whose GUID matches MainPhotoId gets the red styling and a
				// checked box.
				if (mValue.optString("Pic_GUID").equals(MainPhotoId)) {
					txtSetMainPhoto.setText("主图");
					txtSetMainPhoto.setTextColor(getResources().getColor(
							R.color.ui_red_03));
					cbSetMainPhoto.setTextColor(getResources().getColor(
							R.color.ui_red_03));
					cbSetMainPhoto.setChecked(true);
				}
			} else {
				// 最后一项是添加图片的按钮
				itemContent.setVisibility(View.GONE);
				imgPhotoDelete.setVisibility(View.GONE);
				imgStorePhoto.setVisibility(View.GONE);
				imgStoreDefa.setVisibility(View.VISIBLE);
				imgStoreDefa.setOnClickListener(AddStorePhoto_Listener);
			}
			return convertView;
		}

	};

	/**
	 * The tag holds the image URL set in getView; a view without one opens nothing.
	 */
	private OnClickListener ImageBrowser_ToListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String url = (String) v.getTag();
			if (url != null) {
				APPUtils.ImageBrowser_To(thisActivity, "", url);
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a confirmed dialog result proceeds; any other result code just clears the loading
		// flag.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 910:
				// The main photo is refused, compared ignoring case, and the method returns before
				// super.onActivityResult runs.
				if (DeletePhotoId.equalsIgnoreCase(MainPhotoId)) {
					CommonUtils.showToask(thisContext, "主图无法删除");
					return;
				}
				// Follows the same pattern as save: post the delete, then refresh user info. On
				// success the reload flag and PageInit redraw the grid without the removed photo.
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
						JSONObject jsonValue = InterfaceUtils.Common_Query(
								thisContext,
								"http://cgi.bizstore.example/mobile/biz/store/photo_delete",
								params);
						ReturnValue retValue = InterfaceUtils
								.checkJSONObject(jsonValue);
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
							CommonUtils.showToask(thisActivity,
									pCallbackValue.Message);
						} else {
							UserData.Reload.Activity_StoreInfo = true;
							PageInit();
							CommonUtils.showToask(thisActivity, "删除成功");
						}
					}
				});
				break;
			default:
				break;
			}
			// Other request codes reach the base class only when the result is RESULT_OK.
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			boolLoading = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Called on every resume, but PageInit fetches only when the reload flag is set.
		PageInit();
		// Starts analytics session tracking for this screen; onPause ends it with the matching
		// call.
		TCAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);
	}
}
