/*
 * Downloads a URL to a file path on a new background thread for each downloadFile call; the caller
 * is not told when it finishes.
 */
package com.dalveria.biz.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * 下载文件到本地路径
 */
public class UpdateManager {

	private String url;
	private String path;

	public UpdateManager(Context context, String url, String path) {
		this.url = url;
		this.path = path;
	}

	public void downloadFile() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				File file = new File(path);
				try {
					file.getParentFile().mkdirs();
					try (InputStream in = new URL(url).openStream(); FileOutputStream out = new FileOutputStream(file)) {
						byte[] buffer = new byte[8192];
						for (int n; (n = in.read(buffer)) > 0; ) {
							out.write(buffer, 0, n);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A failed download deletes the file so no partial file is left behind.
					file.delete();
				}
			}
		}).start();
	}
}
