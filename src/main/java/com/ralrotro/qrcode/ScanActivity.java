/*
 * Runs the camera preview on a SurfaceView and feeds each preview frame to a zxing
 * MultiFormatReader until one decodes. The preview needs both the camera, opened in onResume once
 * permission is granted, and the surface; whichever of onResume and surfaceCreated comes second
 * starts it. The first decoded frame sets scanned, raises new_result_flag in the "scan"
 * preferences and starts ResultActivity with the Result under "qrcodekey". onResume clears scanned
 * so a return to this screen scans again, and onPause releases the camera.
 */
package com.ralrotro.qrcode;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dotools.umlibrary.analytics.AnalyticsTracker;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.pelverix.body.FeedBackActivity;

import java.io.IOException;

/**
 * The launcher: shows the camera's preview and opens the result of the first code it decodes.
 */
public class ScanActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private final String tag = this.getClass().getSimpleName();
	/**
	 * One reader serves every frame and is reset after each attempt.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();
	private SurfaceHolder holder;
	/**
	 * Needed because the camera can open before or after the surface exists.
	 */
	private boolean hasSurface;
	private Camera camera;
	/**
	 * Cached when the preview starts, because onPreviewFrame needs the frame's width and height to
	 * wrap the raw bytes.
	 */
	private Camera.Size previewSize;
	/**
	 * Set after the first decode so frames still arriving are ignored and only one ResultActivity
	 * is started.
	 */
	private boolean scanned;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan);
		holder = ((SurfaceView) findViewById(R.id.surfaceView)).getHolder();
		holder.addCallback(this);
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, 0);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsTracker.onResume(this);
		scanned = false;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			camera = Camera.open();
			if (hasSurface) {
				startPreview();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		AnalyticsTracker.onPause(this);
		if (camera != null) {
			// The callback is removed before release so no frame is delivered for a released
			// camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void startPreview() {
		try {
			// A failure here is only logged; the preview is still started.
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			Log.e(tag, "preview display", e);
		}
		// Read before the callback is registered so onPreviewFrame never sees a null size.
		previewSize = camera.getParameters().getPreviewSize();
		camera.setPreviewCallback(this);
		camera.startPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		hasSurface = true;
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		hasSurface = false;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (scanned) {
			return;
		}
		// In the default NV21 preview format the first width×height bytes are luminance, so the
		// whole frame is used with no crop and no mirroring.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height,
				0, 0, previewSize.width, previewSize.height, false);
		com.google.zxing.Result decoded;
		try {
			decoded = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (NotFoundException e) {
			// No code in this frame; the next frame gets its own attempt.
			return;
		} finally {
			// Runs on success and on failure alike, so every frame starts from a clean reader.
			reader.reset();
		}
		scanned = true;
		getSharedPreferences("scan", MODE_PRIVATE).edit().putBoolean("new_result_flag", true).apply();
		Result result = new Result(this, decoded.getText(), decoded.getBarcodeFormat().ordinal());
		Intent intent = new Intent(this, ResultActivity.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("qrcodekey", result);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_scan, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_history) {
			startActivity(new Intent(this, HistoryActivity.class));
			return true;
		} else if (id == R.id.action_settings) {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		} else if (id == R.id.action_feedback) {
			startActivity(new Intent(this, FeedBackActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
