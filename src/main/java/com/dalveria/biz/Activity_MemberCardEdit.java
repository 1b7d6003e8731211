/*
 * Edits or creates a member card, saves it to the server and can delete it. Opening the activity
 * raises a reload flag, so the first onResume runs PageInit. PageInit fetches the store list and
 * builds one checkbox row per store, each tagged with its Store_ID. When that finishes, InitDate
 * fetches the card being edited and ticks the rows whose stores the card already covers. Saving
 * collects the form and the ticked store IDs into one edit request. Every request runs through
 * AsyncTaskUtils, and boolLoading is shared across the page load, the detail load and the save so
 * that only one of them runs at a time.
 */
package com.dalveria.biz;

import android.content.ContentValues;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveria.biz.utils.APPUtils;
import com.dalveria.biz.utils.ActivityBase;
import com.dalveria.biz.utils.InterfaceUtils;
import com.dalveria.biz.utils.UserData;
import com.shenglian.utils.module.Module_Checkbox;
import com.shenglian.utils.utils.CommonUtils;
import koc.common.utils.ReturnValue;
import com.tendcloud.tenddata.TCAgent;

import koc.common.asynctask.AsyncTaskUtils;
import koc.common.asynctask.CallEarliest;
import koc.common.asynctask.Callable;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONObject;

@EActivity(R.layout.membercardedit)
public class Activity_MemberCardEdit extends ActivityBase {
	@ViewById
	EditText txtMemberCarName, txtMemberCarPrice, txtMemberCarCount, txtMemberCarTime, txtMemberContent;
	@ViewById
	Module_Checkbox cbAllSelectStore, cbDownSold, cbSolding;
	@ViewById
	LinearLayout linManageStore;
	@ViewById
	TextView txtSolding, txtAllSelectStore, txtDownSold;
	@ViewById
	View txtTypeDelete, txtTypeDeleteLine;
	/**
	 * Taken from the "membercard_id" extra, or -1 when the extra is absent; any value of 0 or
	 * below puts the page in add mode.
	 */
	private int merchant_card_id;
	/**
	 * Set when a page load, detail load or save request starts and cleared in its callback, so
	 * repeated taps or resumes cannot start a second request while one is running.
	 */
	private boolean boolLoading = false;
	private boolean isAdd;
	/**
	 * Holds the comma-joined store IDs from the most recent save attempt; it is rewritten each
	 * time a save request is built.
	 */
	private String store_list = "";
	/**
	 * Each store row's itemContent view carries that row's checkbox as its tag, so a tap on the
	 * row flips the checkbox directly.
	 */
	private View.OnClickListener IsChenck_Listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Module_Checkbox check = (Module_Checkbox) v.getTag();
			check.setChecked(!check.getChecked());
		}
	};

	/**
	 * Tapping the row around a field moves input to that field's EditText, so the whole row acts
	 * as the touch target.
	 */
	@Click({ R.id.lintxtMemberCarName, R.id.lintxtMemberCarPrice, R.id.lintxtMemberCarCount, R.id.lintxtMemberCarTime })
	void getFocus(View v) {
		switch (v.getId()) {
		case R.id.lintxtMemberCarName:
			APPUtils.showSoftInput(txtMemberCarName);
			break;
		case R.id.lintxtMemberCarPrice:
			APPUtils.showSoftInput(txtMemberCarPrice);
			break;
		case R.id.lintxtMemberCarCount:
			APPUtils.showSoftInput(txtMemberCarCount);
			break;
		case R.id.lintxtMemberCarTime:
			APPUtils.showSoftInput(txtMemberCarTime);
			break;
		default:
			break;
		}
	}

	/**
	 * initView runs once the views are bound and before onResume, so the reload flag set here
	 * makes the first PageInit fetch data.
	 */
	@AfterViews
	void initView() {
		Init();
		// Add mode is detected here by the id alone, and the delete button and its divider line
		// are hidden for a new card.
		merchant_card_id = getIntent().getIntExtra("membercard_id", -1);
		txtTypeDelete.setVisibility(View.VISIBLE);
		txtTypeDeleteLine.setVisibility(View.VISIBLE);
		if (merchant_card_id <= 0) {
			isAdd = true;
			txtTypeDeleteLine.setVisibility(View.GONE);
			txtTypeDelete.setVisibility(View.GONE);
		}
		UserData.Reload.Activity_MemberCarEdit = true;
	}

	/**
	 * Makes the two sale-state checkboxes act like radio buttons: the tapped one is checked and
	 * its label is darkened, while the other is cleared and greyed.
	 */
	@Click({ R.id.lincbSolding, R.id.lincbDownSold, R.id.cbSolding, R.id.cbDownSold })
	void IsSolding_Click(View v) {
		switch (v.getId()) {
		case R.id.lincbDownSold:
		case R.id.cbDownSold:
			cbDownSold.setChecked(true);
			txtDownSold.setTextColor(getResources().getColor(R.color.ui_gray_01));
			cbSolding.setChecked(false);
			txtSolding.setTextColor(getResources().getColor(R.color.ui_gray_02));
			break;
		case R.id.lincbSolding:
		case R.id.cbSolding:
			cbDownSold.setChecked(false);
			txtDownSold.setTextColor(getResources().getColor(R.color.ui_gray_02));
			cbSolding.setChecked(true);
			txtSolding.setTextColor(getResources().getColor(R.color.ui_gray_01));
			break;
		default:
			break;
		}
	}

	/**
	 * The all-select box and its row share one handler, and the new state is pushed to every store
	 * row.
	 */
	@Click({ R.id.cbAllSelectStore, R.id.lincbAllSelectStore })
	void AllSelectStore_Click(View v) {
		switch (v.getId()) {
		case R.id.cbAllSelectStore:
		case R.id.lincbAllSelectStore:
			Module_Checkbox cbStore = (Module_Checkbox) findViewById(R.id.cbAllSelectStore);
			// The state is read before it is flipped, so every row gets the opposite of the old
			// value. For example, if the box was unchecked, all rows become checked and the label
			// turns ui_gray_01.
			boolean flagStore = cbStore.getChecked();
			cbStore.setChecked(!flagStore);
			for (int i = 0; i < linManageStore.getChildCount(); i++) {
				Module_Checkbox itemCbselect = (Module_Checkbox) linManageStore.getChildAt(i).findViewById(
						R.id.itemCbselect);
				itemCbselect.setChecked(!flagStore);
			}
			if (flagStore) {
				txtAllSelectStore.setTextColor(getResources().getColor(R.color.ui_gray_02));
			} else {
				txtAllSelectStore.setTextColor(getResources().getColor(R.color.ui_gray_01));
			}

			break;

		default:
			break;
		}
	}

	/**
	 * Both the header enter button and the bottom enter button save the card. Cancel and save both
	 * reopen the card's info page before finishing, but only when an existing card is being
	 * edited.
	 */
	@Click({ R.id.txtHeader_Enter, R.id.txtTypeCancel, R.id.txtTypeEnter, R.id.txtTypeDelete })
	void subButton_Click(View v) {
		switch (v.getId()) {
		case R.id.txtTypeCancel:
			if (!isAdd) {
				APPUtils.MemberCardInfo_To(thisActivity, merchant_card_id);
			}
			finish();
			break;
		case R.id.txtTypeDelete:
			// Request code 920 is the same value that onActivityResult checks before it runs the
			// delete.
			APPUtils.Dialog_Prompt_Open(thisActivity, "{fa-warning} 确认退出此删除信息吗？", "此次删除后不可恢复，请谨慎操作。", "{fa-check} 确定删除",
					"{fa-times} 取消返回", 920);
			break;
		case R.id.txtHeader_Enter:
		case R.id.txtTypeEnter:
			// Taps made while any request is in flight are ignored, and boolLoading is reset in
			// the callback whether the save succeeds or fails.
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
						String strName = txtMemberCarName.getText().toString(), strContent = txtMemberContent.getText()
								.toString();
						// 0: on sale, 1: off sale
						int statu;
						// If neither sale-state box is checked, the card is sent as off sale (1).
						if (cbSolding.getChecked()) {
							statu = 0;
						} else {
							statu = 1;
						}
						// An empty field is sent as 0; any other text goes straight to the parser.
						double iPrice = Double.parseDouble("".equals(txtMemberCarPrice.getText().toString()) ? "0"
								: txtMemberCarPrice.getText().toString());
						int iTime = Integer.parseInt("".equals(txtMemberCarTime.getText().toString()) ? "0"
								: txtMemberCarTime.getText().toString());
						int iCount = Integer.parseInt("".equals(txtMemberCarCount.getText().toString()) ? "0"
								: txtMemberCarCount.getText().toString());
						ContentValues params = new ContentValues();
						// In add mode this still sends the -1 (or other non-positive) id taken
						// from the intent.
						params.put("merchant_card_id", merchant_card_id);
						params.put("title", strName);
						params.put("content", strContent);
						params.put("amount", iPrice);
						params.put("count", iCount);
						params.put("month", iTime);
						// Store IDs come from the row tags, so this relies on PageInit having
						// built the rows; with no rows ticked, an empty string is sent.
						store_list = getStore();
						params.put("store_list", store_list);
						params.put("status", statu);
						JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext,
								"https://cgi.bizservice.example/mobile/biz/membercard/edit", params);
						return InterfaceUtils.checkJSONObject(jsonValue);
					}
				}, new koc.common.asynctask.Callback<ReturnValue>() {
					@Override
					public void onCallback(ReturnValue pCallbackValue) {
						mHeader.Loading_Hide();
						boolLoading = false;
						if (pCallbackValue.HasError) {
							CommonUtils.showToask(thisActivity, pCallbackValue.Message);
						} else {
							// These flags make the list and info screens reload their data the
							// next time they run their own reload checks.
							UserData.Reload.Activity_MemberCarList = true;
							UserData.Reload.Activity_MemberCarInfo = true;
							CommonUtils.showToask(thisActivity, "编辑成功");
							if (!isAdd) {
								APPUtils.MemberCardInfo_To(thisActivity, merchant_card_id);
							}
							finish();
						}
					}

				});
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Runs on every resume but only fetches when the reload flag is set. The flag is cleared up
	 * front, so returning to the page later does not rebuild the rows or erase unsaved edits.
	 */
	private void PageInit() {
		if (!boolLoading) {
			if (UserData.Reload.Activity_MemberCarEdit) {
				boolLoading = true;
				UserData.Reload.Activity_MemberCarEdit = false;
				AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
					@Override
					public void onCallEarliest() throws Exception {
						mHeader.Loading_Show();
					}
				}, new Callable<ReturnValue>() {
					@Override
					public ReturnValue call() throws Exception {
						ContentValues params = new ContentValues();
						JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext,
								"https://cgi.bizservice.example/mobile/biz/store/list", params);
						ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
						if (!retValue.HasError) {
							retValue.ReturnObject = jsonValue.optJSONArray("data");
						}
						return retValue;
					}
				}, new koc.common.asynctask.Callback<ReturnValue>() {
					@Override
					public void onCallback(ReturnValue pCallbackValue) {
						mHeader.Loading_Hide();
						boolLoading = false;
						if (pCallbackValue.HasError) {
							CommonUtils.showToask(thisContext, pCallbackValue.Message);
						} else {
							JSONArray mStoreList = (JSONArray) pCallbackValue.ReturnObject;
							// Existing rows are removed before the new list is built, so a reload
							// does not duplicate stores.
							linManageStore.removeAllViews();
							for (int i = 0; i < mStoreList.length(); i++) {
								JSONObject storeValue = mStoreList.optJSONObject(i);
								View view = LayoutInflater.from(thisContext).inflate(R.layout.employeeedit_listview,
										null);
								// The Integer tag on each row is what getStore sends and what
								// InitDate compares against.
								view.setTag(storeValue.optInt("Store_ID"));
								TextView itemTxtName = (TextView) view.findViewById(R.id.itemTxtName);
								Module_Checkbox itemCbselect = (Module_Checkbox) view.findViewById(R.id.itemCbselect);
								View itemContent = view.findViewById(R.id.itemContent);
								itemTxtName.setText(storeValue.optString("Store_Name"));
								itemContent.setOnClickListener(IsChenck_Listener);
								itemContent.setTag(itemCbselect);
								linManageStore.addView(view);
							}
							// The card's details are loaded only after the rows exist, because
							// InitDate ticks stores by finding their rows. boolLoading was already
							// cleared above, so its guard passes here.
							InitDate();
						}
					}

				});
			}
		}
	}

	private void InitDate() {
		// Skipped in add mode, so a new card starts with empty fields and no stores ticked.
		if (APPUtils.RightCode_Check(thisActivity) && APPUtils.Network_Check(thisContext) && !isAdd && !boolLoading) {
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
					params.put("merchant_card_id", merchant_card_id);
					JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext,
							"https://cgi.bizservice.example/mobile/biz/membercard/info", params);
					ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
					if (!retValue.HasError) {
						retValue.ReturnObject = jsonValue.optJSONObject("data");
					}
					return retValue;
				}
			}, new koc.common.asynctask.Callback<ReturnValue>() {
				@Override
				public void onCallback(ReturnValue pCallbackValue) {
					mHeader.Loading_Hide();
					boolLoading = false;
					if (pCallbackValue.HasError) {
						CommonUtils.showToask(thisActivity, pCallbackValue.Message);
					} else {
						JSONObject jsonValue = (JSONObject) pCallbackValue.ReturnObject;
						txtMemberCarName.setText(jsonValue.optString("Title"));
						txtMemberCarPrice.setText(jsonValue.optString("Amount"));
						txtMemberContent.setText(jsonValue.optString("Content"));
						int statu = jsonValue.optInt("Status");
						if (statu == 0) {
							cbSolding.setChecked(true);
							txtSolding.setTextColor(getResources().getColor(R.color.ui_gray_01));
						} else {
							cbDownSold.setChecked(true);
							txtDownSold.setTextColor(getResources().getColor(R.color.ui_gray_01));
						}
						txtMemberCarCount.setText(jsonValue.optString("Count"));
						txtMemberCarTime.setText(jsonValue.optString("Expire_Month"));
						// For each store ID on the card, every row is scanned and any row with a
						// matching tag gets ticked; stores with no matching row are left out.
						JSONArray storeList = jsonValue.optJSONArray("Store_List");
						for (int i = 0; i < storeList.length(); i++) {
							int storeId = storeList.optJSONObject(i).optInt("Store_ID");
							for (int j = 0; j < linManageStore.getChildCount(); j++) {
								View view = linManageStore.getChildAt(j);
								if (storeId == (Integer) view.getTag()) {
									Module_Checkbox itemCbselect = (Module_Checkbox) view
											.findViewById(R.id.itemCbselect);
									itemCbselect.setChecked(true);
								}
							}
						}
					}
				}

			});
		}
	}

	/**
	 * Builds the ticked store IDs as a comma-separated list in row order.
	 */
	private String getStore() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < linManageStore.getChildCount(); i++) {
			View view = linManageStore.getChildAt(i);
			Module_Checkbox itemCbselect = (Module_Checkbox) view.findViewById(R.id.itemCbselect);
			if (itemCbselect.getChecked()) {
				sb.append(view.getTag().toString() + ",");
			}
		}
		String tem = sb.toString();
		// Strips the trailing comma. For example, ticked rows tagged 3 and 7 give "3,7," and then
		// "3,7"; when no rows are ticked the result is "".
		return TextUtils.isEmpty(tem) ? "" : tem.length() <= 1 ? "" : tem.substring(0, tem.length() - 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Runs when the delete prompt returns RESULT_OK. Unlike save, this request shows no
			// loading header and does not check or set boolLoading.
			case 920:
				AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
					@Override
					public void onCallEarliest() throws Exception {

					}
				}, new Callable<ReturnValue>() {
					@Override
					public ReturnValue call() throws Exception {
						ContentValues params = new ContentValues();
						params.put("merchant_card_id", merchant_card_id);
						JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext,
								"https://cgi.bizservice.example/mobile/biz/membercard/delete", params);
						return InterfaceUtils.checkJSONObject(jsonValue);
					}
				}, new koc.common.asynctask.Callback<ReturnValue>() {
					@Override
					public void onCallback(ReturnValue pCallbackValue) {
						if (pCallbackValue.HasError) {
							CommonUtils.showToask(thisContext, pCallbackValue.Message);
						} else {
							// After a successful delete, only the list reload flag is raised and
							// the activity closes; no info page is opened.
							UserData.Reload.Activity_MemberCarList = true;
							finish();
						}
					}

				});
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// PageInit goes before the TCAgent call and does nothing unless the reload flag is set.
		PageInit();
		TCAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// TCAgent gets a pause call here to match the resume call made in onResume.
		TCAgent.onPause(this);
	}
}
