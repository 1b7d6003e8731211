/*
 * Shows the chat list fragment as a page of its own.
 */
package com.dalveria.biz;

import android.os.Bundle;

import com.dalveria.biz.utils.ActivityBase;

import org.androidannotations.annotations.EActivity;

/**
 * 会话列表：消息页的列表单独成页
 */
@EActivity
public class Activity_ConversationList extends ActivityBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Init();
		// On recreation the fragment manager restores the fragment itself, so adding it again
		// would stack a duplicate.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new Fragment_Main_Chat_()).commit();
		}
	}
}
