/*
 * Scans QR codes from the camera preview. The camera is opened in onResume and released in
 * onPause. The surface callbacks only record the current SurfaceHolder, so whichever of camera and
 * surface comes second attaches the preview display. Each preview frame is decoded as a luminance
 * image. A new, decodable text goes to APPUtils.QRCode_Result, whose answer decides whether the
 * screen closes or shows an invalid-code toast.
 */
package com.dalveria.biz;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dalveria.biz.utils.APPUtils;
import com.dalveria.biz.utils.ActivityBase;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.shenglian.utils.utils.CommonUtils;

/**
 * 二维码扫描：识别到的内容交给 APPUtils.QRCode_Result
 */
public class Activity_Capture extends ActivityBase implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private Camera mCamera;
	private SurfaceHolder mHolder;
	private MultiFormatReader mReader = new MultiFormatReader();
	/**
	 * Last decoded text. A frame giving the same text again is ignored, so a code held in front of
	 * the lens is handled once rather than on every frame.
	 */
	private String strLastResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		Init();
		((SurfaceView) findViewById(R.id.svPreview)).getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			mCamera = Camera.open();
			mCamera.setPreviewCallback(this);
			// On the first resume the surface may not exist yet; surfaceCreated attaches it once
			// it does.
			if (mHolder != null) {
				mCamera.setPreviewDisplay(mHolder);
			}
			mCamera.startPreview();
		} catch (Exception e) {
			CommonUtils.showToask(thisContext, "未检测到可用设备");
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mCamera != null) {
			// The frame callback is cleared before release so no frame reaches onPreviewFrame for
			// a released camera.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		String strResult;
		try {
			// Luminance is read from offset 0 over the whole preview size. A frame without a
			// readable code throws and is dropped silently.
			strResult = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
					data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
		} catch (Exception e) {
			return;
		} finally {
			// Runs on success and failure alike, clearing what the reader keeps between
			// decodeWithState calls.
			mReader.reset();
		}
		if (strResult.equals(strLastResult)) {
			return;
		}
		// Recorded before the check, so an invalid code toasts once instead of on every frame
		// while it stays in view.
		strLastResult = strResult;
		if (APPUtils.QRCode_Result(thisActivity, strResult)) {
			finish();
		} else {
			CommonUtils.showToask(thisContext, "无效的二维码");
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
		try {
			if (mCamera != null) {
				mCamera.setPreviewDisplay(holder);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHolder = null;
	}
}
