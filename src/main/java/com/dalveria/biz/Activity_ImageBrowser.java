/*
 * Shows one image full screen, taken from the local file in the "path" extra when that file exists
 * and otherwise loaded from the "url" extra; tapping the image closes the page.
 */
package com.dalveria.biz;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import com.dalveria.biz.utils.APPUtils;
import com.dalveria.biz.utils.ActivityBase;

import java.io.File;

/**
 * 图片浏览：有本地文件时显示本地文件，否则显示网络图片
 */
public class Activity_ImageBrowser extends ActivityBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imagebrowser);
		Init();

		ImageView imgPhoto = (ImageView) findViewById(R.id.imgPhoto);
		imgPhoto.setOnClickListener(Back_OnClick);
		String strPath = getIntent().getStringExtra("path");
		// An empty or missing path, or a file that no longer exists, falls through to the network
		// URL.
		if (!TextUtils.isEmpty(strPath) && new File(strPath).exists()) {
			imgPhoto.setImageBitmap(BitmapFactory.decodeFile(strPath));
		} else {
			APPUtils.displayImage(getIntent().getStringExtra("url"), imgPhoto);
		}
	}
}
