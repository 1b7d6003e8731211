/*
 * EditText that forwards each focus change to a single listener after the normal focus handling
 * has run.
 */
package com.shenglian.utils.module;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

/**
 * 可监听焦点变化的输入框
 */
public class Module_EditText extends EditText {
	public interface OnFocusListener {
		void onFocusChanage(View v, boolean hasFocus);
	}

	private OnFocusListener mOnFocusListener;

	public Module_EditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Replaces any earlier listener rather than adding another; passing null removes it.
	 */
	public void addOnFocusListener(OnFocusListener listener) {
		mOnFocusListener = listener;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (mOnFocusListener != null) mOnFocusListener.onFocusChanage(this, focused);
	}
}
