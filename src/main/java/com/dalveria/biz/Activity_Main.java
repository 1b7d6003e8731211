/*
 * Hosts the main screen: a footer of four tabs, each backed by a fragment that is added once and
 * then shown or hidden, plus a footer button that opens a scan screen. After the views are bound,
 * initView reads the starting tab from the ToPage extra, builds the employee client id, registers
 * a push alias off the main thread and opens the IM client. onResume then builds the fragment list
 * through PageInit, and PageSwitch depends on that list. The current tab lives in
 * UserData.Current.Main_PageIndex, which the back key handler also reads, and a result with
 * request code 1000 logs the user out.
 */
package com.dalveria.biz;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.dalveria.biz.utils.APPUtils;
import com.dalveria.biz.utils.ActivityBase;
import com.dalveria.biz.utils.InterfaceUtils;
import com.dalveria.biz.utils.UserData;
import com.shenglian.utils.utils.CommonUtils;
import koc.common.utils.ReturnValue;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;

import koc.common.asynctask.AsyncTaskUtils;
import koc.common.asynctask.CallEarliest;
import koc.common.asynctask.Callable;
import koc.common.asynctask.Callback;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

@EActivity(R.layout.main)
public class Activity_Main extends ActivityBase implements Activity_Main_Listener
{
	/**
	 * Client id for the IM client, "EMPLOYEE_" followed by the employee id; getIMClient reads it,
	 * so it must be set first, as initView does.
	 */
	public static String EMPLOYEE_ID;
	private PushAgent mPushAgent;
	private List<Fragment> listFragment;
	
	@ViewById(R.id.mFooter)
	Module_Footer mFooter;
	
	/**
	 * Tabs 0 to 3 switch pages through PageSwitch; the scan button opens another screen and leaves
	 * the current tab unchanged.
	 */
	@Click({R.id.vFooter_Home, R.id.vFooter_Find, R.id.vFooter_Chat,
			R.id.vFooter_User, R.id.vFooter_QRCode })
	void mFooter_Listener(View v)
	{
		switch (v.getId())
		{
		case R.id.vFooter_Home:
			PageSwitch(0); // 主页
			break;
		case R.id.vFooter_Find:
			PageSwitch(1); // 发现
			break;
		case R.id.vFooter_Chat:
			PageSwitch(2); // 消息
			break;
		case R.id.vFooter_User:
			PageSwitch(3);
			break;
		case R.id.vFooter_QRCode:
			APPUtils.Capture_To(thisActivity);
			break;
		default:
			break;
		}
	}

	@AfterViews
	void initView()
	{	
		Init();
		// Defaults to tab 0 when the intent has no ToPage extra; PageInit later switches to this
		// index.
		UserData.Current.Main_PageIndex = getIntent().getIntExtra("ToPage", 0);
		EMPLOYEE_ID = "EMPLOYEE_" + UserData.Employee_ID;
		
		/* start of PushAgent */
		mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();
		AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>()
		{
			public void onCallEarliest()
			{
			}
		}, new Callable<ReturnValue>()
		{
			public ReturnValue call() throws Exception
			{
				ReturnValue retValue = new ReturnValue();
				try
				{					
					// HasError is set when addAlias returns false or throws, so the callback logs
					// only a confirmed alias; a failure leaves nothing but the stack trace.
					retValue.HasError = !mPushAgent.addAlias(InterfaceUtils.strEquipment_Code, "COM.DALVERIA.BIZ");
				} catch (Exception e)
				{
					retValue.HasError = true;
					e.printStackTrace();
				}
				return retValue;
			}
		},new Callback<ReturnValue>()
		{
			@Override
			public void onCallback(ReturnValue pCallbackValue)
			{
				if (!pCallbackValue.HasError)
				{
					Log.d("sign", "alias was set successfully.");
				}
			}
		});
		/* end of PushAgent */
		
		/* AV setting */
		imClient = getIMClient();
        openIMClient(imClient);
		
		// Raising the flag makes the next onResume build the fragments; without it PageInit does
		// nothing and PageSwitch has no list.
		UserData.Reload.Activity_Main = true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK)
			switch(requestCode)
			{
				// Code 1000 with RESULT_OK asks the server to log out off the main thread. On
				// success the user data is reset, the login screen opened and this activity
				// finished; on failure the message is shown as a toast.
				case 1000:
					AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>()
							{
								public void onCallEarliest()
								{
								}
							},
							new Callable<ReturnValue>()
							{
								public ReturnValue call() throws Exception
								{
									JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "http://cgi.dalveria.com/mobile/biz/user/logout", null);
									return InterfaceUtils.checkJSONObject(jsonValue);
								}
							},
							new Callback<ReturnValue>()
							{
								@Override
								public void onCallback(ReturnValue pCallbackValue)
								{
									if(pCallbackValue.HasError)
					            		CommonUtils.showToask(thisContext, pCallbackValue.Message);
					            	else
					            	{
					            		UserData.Reload.ResetUserData();
					            		APPUtils.Login_To(thisActivity);
					            		finish();
					            	}
								}
							});
					break;
					default:
						break;
			}
	}
	
	/* Start of AV Setting */
	private AVIMClient imClient;
	
	/**
	 * 获取 imClient
	 * 
	 * @return imClient
	 */
	public static AVIMClient getIMClient() {
		return AVIMClient.getInstance(EMPLOYEE_ID);
	}
	
	/**
	 * 打开 AVIMClient
	 * 
	 * @param imClient
	 */
	public void openIMClient(AVIMClient imClient) {
		// The open result arrives asynchronously; an error is only printed, and nothing here
		// retries a failed open.
		imClient.open(new AVIMClientCallback() {
			@Override
			public void done(AVIMClient client, AVIMException e) {
				if (e != null) {
					e.printStackTrace();
				} else {

					Log.e("====111", "open成功" + imClient.getClientId());
				}
			}
		});
	}
	/* End of AV setting */

	private void PageInit()
	{
		// Runs on each resume but rebuilds the four fragments only while the reload flag is
		// raised; clearing it first keeps later resumes from creating them again.
		if (UserData.Reload.Activity_Main)
		{
			UserData.Reload.Activity_Main = false;
			listFragment = new ArrayList<Fragment>();
			listFragment.add(new Fragment_Main_Home_());
			listFragment.add(new Fragment_Main_Find_());
			listFragment.add(new Fragment_Main_Chat_());
			listFragment.add(new Fragment_Main_Store_());
			PageSwitch(UserData.Current.Main_PageIndex);
		}
	}
	
	/**
	 * Footer, fragment visibility and Main_PageIndex change together in one transaction; an index
	 * outside the list is ignored.
	 */
	public void PageSwitch(int PageIndex)
	{
		if(PageIndex >= 0 && PageIndex < listFragment.size())
		{
			// Footer
			mFooter.Channel(PageIndex);
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction mFragmentTransaction = fm.beginTransaction();
			
			Fragment ThisFragment = listFragment.get(PageIndex);
			if (!ThisFragment.isAdded())
				mFragmentTransaction.add(R.id.vMain, ThisFragment);
			// Hides the previous tab only when it differs and is added. Example: from tab 2 to tab
			// 0, fragment 0 is added if needed, fragment 2 hidden, the index set to 0 and fragment
			// 0 shown. On the first call from PageInit the two indexes are equal, so nothing is
			// hidden.
			if (
					UserData.Current.Main_PageIndex >= 0 
					&& UserData.Current.Main_PageIndex < listFragment.size()
					&& PageIndex != UserData.Current.Main_PageIndex && listFragment.get(UserData.Current.Main_PageIndex).isAdded())
			{
				mFragmentTransaction.hide(listFragment.get(UserData.Current.Main_PageIndex));
			}
			
			UserData.Current.Main_PageIndex = PageIndex;
			mFragmentTransaction.show(ThisFragment);
			// Commits even after the state has been saved, so a late switch is not rejected,
			// though the change may be lost if the activity is restored.
			mFragmentTransaction.commitAllowingStateLoss();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean boolFlag = true;
		// The back key is always consumed: off the home tab it returns to tab 0, on the home tab
		// it exits the app; other keys go to the base class.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(UserData.Current.Main_PageIndex != 0)
			{
				// 如果不是在首页，则先返回到首页
				PageSwitch(0);
			}
			else
			{
				APPUtils.APPExit(thisActivity);
			}
		}
		else
		{
			boolFlag = super.onKeyDown(keyCode, event);
		}
		return boolFlag;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		PageInit();
		// Paired with TCAgent.onPause in onPause.
		TCAgent.onResume(this);
	}
	
	@Override
	protected void onDestroy()
	{	
		super.onDestroy();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		TCAgent.onPause(this);
	}
}
