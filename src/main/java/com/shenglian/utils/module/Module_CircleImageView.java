/*
 * Clips the image to the largest circle centred in the view.
 */
package com.shenglian.utils.module;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形显示图片的ImageView
 */
public class Module_CircleImageView extends ImageView {
	private final Path mPath = new Path();

	public Module_CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mPath.reset();
		// Example: a 200x100 view gets radius 50 centred at (100, 50); the save and restore around
		// drawing keep the clip from affecting later drawing.
		mPath.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
		int saveCount = canvas.save();
		canvas.clipPath(mPath);
		super.onDraw(canvas);
		canvas.restoreToCount(saveCount);
	}
}
