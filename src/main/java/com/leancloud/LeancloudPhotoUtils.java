/*
 * Image helpers that display a local file in preference to its URL through the shared ImageLoader,
 * and shrink an image file by power-of-two sampling before saving it as JPEG.
 */
package com.leancloud;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class LeancloudPhotoUtils {
    private static final int MAX_SIDE = 1280;
    private static final DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).build();

    /** 本地文件存在则显示本地文件, 否则显示网络图片 */
    public static void displayImageCacheElseNetwork(ImageView imageView, String path, String url) {
        if (path != null && new File(path).exists()) {
            url = "file://" + path;
        }
        ImageLoader.getInstance().displayImage(url, imageView, options);
    }

    /** 压缩图片(最长边不超过 MAX_SIDE), 以 JPEG 保存到 newPath */
    public static void compressImage(String path, String newPath) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // This first decode reads only the dimensions, so no pixels are allocated.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        opts.inSampleSize = 1;
        // Example: a 4000x3000 image gives 4000, then 2000, then 1000 at inSampleSize 4, where the
        // loop stops; if the bounds could not be read both sizes are -1 and the loop never runs.
        while (Math.max(opts.outWidth, opts.outHeight) / opts.inSampleSize > MAX_SIDE) {
            opts.inSampleSize *= 2;
        }
        opts.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
        // A file that cannot be decoded leaves newPath untouched.
        if (bitmap == null) {
            return;
        }
        try {
            FileOutputStream out = new FileOutputStream(newPath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        bitmap.recycle();
    }
}
