/*
 * Feeds synthetic camera frames to a ScanActivity launched through StartTest. A blank frame must
 * start nothing, and two frames holding a code must start exactly one ResultActivity carrying the
 * text and QR_CODE format. Pausing must release the camera. A second test ticks a checkbox in
 * SettingsActivity and checks its effect on a ResultActivity started afterwards.
 */
package com.ralrotro.qrcode;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.preference.CheckBoxPreference;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

	/** An NV21 preview frame whose Y plane is a QR code of the text, or blank for null. */
	private static byte[] frame(Camera camera, String text) throws Exception {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// NV21 holds width×height luminance bytes followed by half as many chroma bytes; a 640×480
		// preview gives 460800. The chroma stays zero because the decoder reads only luminance.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// A fresh BitMatrix is all false, so a null text yields an all-white frame with nothing to
		// find.
		BitMatrix matrix = text == null ? new BitMatrix(size.width, size.height)
				: new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// Set modules become black (0) and the rest white (255) in the luminance plane.
				frame[y * size.width + x] = (byte) (matrix.get(x, y) ? 0 : 255);
			}
		}
		return frame;
	}

	@Test
	public void aFrameWithACodeOpensItsNewResultOnce() throws Exception {
		ScanActivity scan = StartTest.launch();
		Camera camera = StartTest.camera(scan);
		shadowOf(camera).invokePreviewCallback(frame(camera, null));
		assertNull(shadowOf(scan).getNextStartedActivity());

		shadowOf(camera).invokePreviewCallback(frame(camera, "hello scanner"));
		// This second frame arrives after scanned is set and must be ignored.
		shadowOf(camera).invokePreviewCallback(frame(camera, "hello scanner"));
		Intent intent = shadowOf(scan).getNextStartedActivity();
		assertNull(shadowOf(scan).getNextStartedActivity());
		Result result = intent.getParcelableExtra("qrcodekey");
		assertEquals("hello scanner", result.getContent());
		assertEquals(BarcodeFormat.QR_CODE.ordinal(), result.getSource());
		assertTrue(scan.getSharedPreferences("scan", Context.MODE_PRIVATE).getBoolean("new_result_flag", false));

		Robolectric.buildActivity(ResultActivity.class, intent).setup();
		// Showing the new result stores exactly one history row.
		assertEquals(1, new HistoryDatabase(scan).queryHistory(20).getCount());

		scan.onPause();
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void aSettingTurnedOnReachesTheResultScreen() throws Exception {
		ScanActivity scan = StartTest.launch();
		shadowOf(scan).clickMenuItem(R.id.action_settings);
		Intent intent = shadowOf(scan).getNextStartedActivity();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		((CheckBoxPreference) settings.findPreference("auto_copy_clipboard")).setChecked(true);

		// The ticked setting is already stored when this screen starts, and it makes the screen
		// copy the content to the clipboard.
		Intent show = new Intent(scan, ResultActivity.class).putExtra("qrcodekey", new Result(scan, "copy me", 11));
		Robolectric.buildActivity(ResultActivity.class, show).setup();
		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("copy me", clipboard.getText().toString());
	}
}
