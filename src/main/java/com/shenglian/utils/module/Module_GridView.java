/*
 * GridView that takes the full height of all its rows instead of scrolling.
 */
package com.shenglian.utils.module;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 展开全部条目、自身不滚动的GridView (用于ScrollView中)
 */
public class Module_GridView extends GridView {
	public Module_GridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The size is shifted right by two so it fits in the bits a MeasureSpec leaves for size.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
