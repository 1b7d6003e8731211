/*
 * Opens the system share chooser with a text recommending the app, then finishes at once, so this
 * activity never shows a screen of its own.
 */
package com.dalveria.biz;

import android.content.Intent;
import android.os.Bundle;

import com.dalveria.biz.utils.ActivityBase;

/**
 * 分享：通过系统分享推荐本应用
 */
public class Dialog_Share extends ActivityBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Init();

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, "推荐使用" + getString(R.string.app_name));
		startActivity(Intent.createChooser(shareIntent, "分享到"));
		finish();
	}
}
