/*
 * Picks and creates a cache directory: the app's cache dir, or a FileCache folder in the Java temp
 * dir when context is null.
 */
package com.shenglian.utils.cache;

import android.content.Context;

import java.io.File;

/**
 * 文件缓存目录: 有 Context 时为应用缓存目录, 否则为系统临时目录下的 FileCache
 */
public class FileCache {
	private File cacheDir;

	public FileCache(Context context) {
		cacheDir = context != null ? context.getCacheDir() : new File(System.getProperty("java.io.tmpdir"), "FileCache");
		cacheDir.mkdirs();
	}

	/**
	 * 缓存目录路径, 以 "/" 结尾
	 */
	public String getCacheDir() {
		return cacheDir.getAbsolutePath() + File.separator;
	}
}
