/*
 * Network-failure screen: the retry text closes it, and the back key sends the user to the home
 * screen only when pressed twice within two seconds.
 */
package com.dalveria.biz;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.dalveria.biz.utils.ActivityBase;
import com.shenglian.utils.utils.CommonUtils;

public class Dialog_Network extends ActivityBase
{
	private long longExitTime = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_network);
		Init();
		
		findViewById(R.id.txtRetry).setOnClickListener(Back_OnClick);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean boolRet = true;
		
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// longExitTime starts at 0, so the first press falls to the else branch, records the
			// time and shows a toast; a second press 2000 ms or less later opens the launcher
			// instead of closing this screen.
			if ((System.currentTimeMillis() - longExitTime) <= 2000)
			{
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addCategory(Intent.CATEGORY_HOME);
				startActivity(intent);
			}
			else
			{
				longExitTime = System.currentTimeMillis();

				CommonUtils.showToask(thisContext, "再按一次返回桌面");
			}
		}
		else
		{
			boolRet = super.onKeyDown(keyCode, event);
		}
		
		return boolRet;
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
}
