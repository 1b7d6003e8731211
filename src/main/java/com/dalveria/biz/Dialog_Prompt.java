/*
 * Generic confirmation popup whose optional Title, Text, EnterText and CancelText extras replace
 * the layout's texts, and whose choice reaches the caller as the result code. Only the enter
 * button yields RESULT_OK; the close button, the cancel button and a tap on the background all
 * yield RESULT_CANCELED, and every click finishes the activity.
 */
package com.dalveria.biz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalveria.biz.utils.ActivityBase;
import com.joanzapata.iconify.widget.IconTextView;

public class Dialog_Prompt extends ActivityBase
{	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_prompt);
		Init();
		
		findViewById(R.id.relMain).setOnClickListener(Button_OnClick);
		findViewById(R.id.txtClose).setOnClickListener(Button_OnClick);
		
		IconTextView txtEnter = (IconTextView)findViewById(R.id.txtEnter);
		IconTextView txtCancel = (IconTextView)findViewById(R.id.txtCancel);
		
		txtEnter.setOnClickListener(Button_OnClick);
		txtCancel.setOnClickListener(Button_OnClick);
		
		intent = getIntent();
		String strTitle = intent.getStringExtra("Title");
		String strText = intent.getStringExtra("Text");
		String strEnterText = intent.getStringExtra("EnterText");
		String strCancelText = intent.getStringExtra("CancelText");
		
		// Each text is replaced only when its extra is present, so a caller can pass just the ones
		// it needs.
		if (strTitle != null)
			((IconTextView)findViewById(R.id.txtTitle)).setText(strTitle);
		if (strText != null)
			((TextView)findViewById(R.id.txtText)).setText(strText);
		if (strEnterText != null)
			txtEnter.setText(strEnterText);
		if (strCancelText != null)
			txtCancel.setText(strCancelText);
	}
	
	private View.OnClickListener Button_OnClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The inherited intent field gets a fresh empty Intent as result data, so only the
			// result code carries information.
			intent = new Intent();
			
			switch (v.getId())
			{
				case R.id.txtEnter:
					setResult(Activity.RESULT_OK,intent);
					break;
					
				case R.id.txtClose:
				case R.id.txtCancel:
				default:
					setResult(Activity.RESULT_CANCELED,intent);
					break;
			}
			
			finish();
		}
	};
}
