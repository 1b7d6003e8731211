/*
 * Builds a bitmap of a given size filled with a drawable resource repeated as square tiles.
 */
package com.shenglian.utils.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * 图片工具
 */
public class ImageUtils {
	/**
	 * 用图片资源平铺出 width x height 的图片, 每块边长 size dp
	 */
	public static Bitmap createRepeater(Context context, int width, int height, int resId, int size) {
		// size is in dp and is converted to pixels; tiles repeat from the top-left corner in both
		// directions, so edge tiles are cut off when width or height is not a multiple of the
		// tile.
		int tile = CommonUtils.dip2px(context, size);
		Bitmap bmpTile = Bitmap.createBitmap(tile, tile, Bitmap.Config.ARGB_8888);
		Drawable drawable = context.getResources().getDrawable(resId);
		drawable.setBounds(0, 0, tile, tile);
		drawable.draw(new Canvas(bmpTile));
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setShader(new BitmapShader(bmpTile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
		new Canvas(bitmap).drawRect(0, 0, width, height, paint);
		return bitmap;
	}
}
