/*
 * Scans a QR code from the camera preview. The camera is opened in onResume and released in
 * onPause, while the surface comes and goes through the SurfaceHolder callbacks. The preview needs
 * both, so it starts from whichever of onResume and surfaceCreated happens second. Each frame goes
 * to a one-shot callback that runs QRCodeReader on the frame's luminance; a miss re-arms the
 * callback and a hit ends the page.
 */
package com.lo.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lo.util.LOlogger;

import java.io.IOException;

/**
 * 二维码扫描页面：打开摄像头，逐帧解码预览画面，解出后以 RESULT_OK 返回，文本放在 "result" 中。
 * Back leaves the default RESULT_CANCELED.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback {
	private static LOlogger mLogger = new LOlogger(CaptureActivity.class);
	private SurfaceView mSurfaceView;
	private Camera mCamera;
	/**
	 * Set and cleared by the surface callbacks and read by onResume to decide whether the preview
	 * can start now.
	 */
	private boolean mHasSurface = false;
	/**
	 * One reader is used for every frame and is reset after each attempt.
	 */
	private QRCodeReader mReader = new QRCodeReader();

	/**
	 * One frame per callback: a frame that holds no readable code arms the callback again, so
	 * frames are not queued while one is being decoded.
	 */
	private Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {

		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			// The frame is decoded whole: the crop starts at 0,0 and spans the full preview size,
			// and false means no horizontal mirroring.
			Camera.Size size = camera.getParameters().getPreviewSize();
			// NV21: the first width*height bytes are the Y (luminance) plane.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
					size.width, size.height, 0, 0, size.width, size.height, false);
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
			try {
				Result result = mReader.decode(bitmap);
				mLogger.info("scan result {}", result.getText());
				Intent intent = new Intent();
				intent.putExtra("result", result.getText());
				setResult(RESULT_OK, intent);
				finish();
			} catch (ReaderException e) {
				if (mCamera != null) {
					// mCamera is null after onPause, so a miss that arrives after release does not
					// re-arm a camera that is gone.
					mCamera.setOneShotPreviewCallback(this);
				}
			} finally {
				// Runs on both paths, so no reader state from this attempt carries into the next
				// frame.
				mReader.reset();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qr_code_scan);
		mSurfaceView = (SurfaceView) findViewById(R.id.preview_view);
		mSurfaceView.getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mCamera = Camera.open();
		// The callback is armed before the preview starts, so the first frame delivered is already
		// caught.
		mCamera.setOneShotPreviewCallback(mPreviewCallback);
		// The preview starts once the surface exists; frames are only delivered after that.
		if (mHasSurface) {
			startPreview(mSurfaceView.getHolder());
		}
	}

	@Override
	protected void onPause() {
		if (mCamera != null) {
			// Callbacks are cleared and the preview is stopped before release; mCamera is then
			// nulled so that surfaceCreated and the retry path leave the released camera alone.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		super.onPause();
	}

	private void startPreview(SurfaceHolder holder) {
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (IOException e) {
			// When setPreviewDisplay fails, startPreview is skipped, so the page stays open
			// without frames.
			mLogger.error("preview display failed", e);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHasSurface = true;
		if (mCamera != null) {
			startPreview(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHasSurface = false;
	}
}
