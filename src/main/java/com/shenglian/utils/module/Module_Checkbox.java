/*
 * TextView that shows a checked or empty box character for its state; clicks do not toggle it, so
 * the owner calls setChecked.
 */
package com.shenglian.utils.module;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 复选框 (以文字符号显示, 颜色随 setTextColor), 点击时由使用者切换状态
 */
public class Module_Checkbox extends TextView {
	private boolean mChecked;

	public Module_Checkbox(Context context, AttributeSet attrs) {
		super(context, attrs);
		setChecked(false);
	}

	public void setChecked(boolean checked) {
		mChecked = checked;
		setText(checked ? "\u2611" : "\u2610");
	}

	public boolean getChecked() {
		return mChecked;
	}
}
