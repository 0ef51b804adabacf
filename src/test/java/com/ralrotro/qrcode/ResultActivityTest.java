/*
 * Exercises ResultActivity through show(), which sets new_result_flag and starts the screen with a
 * parcelled Result. The tests cover saving a new result exactly once, and what the screen opens
 * unasked for a web link, a product code and a link to one of the two special hosts. They also
 * cover the preload and auto_open settings against a local HTTP server, and the share and delete
 * menu items. History counts are read back through HistoryDatabase.
 */
package com.ralrotro.qrcode;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {
	private static final int QR = BarcodeFormat.QR_CODE.ordinal();
	private final Context app = RuntimeEnvironment.getApplication();
	private final HistoryDatabase history = new HistoryDatabase(app);

	/**
	 * The flag is written with commit() before the activity is built, so ResultActivity reads the
	 * intended value during setup.
	 */
	private ActivityController<ResultActivity> show(String content, int barType, boolean isNew) {
		app.getSharedPreferences("scan", Context.MODE_PRIVATE).edit().putBoolean("new_result_flag", isNew).commit();
		Intent intent = new Intent(app, ResultActivity.class).putExtra("qrcodekey", new Result(app, content, barType));
		return Robolectric.buildActivity(ResultActivity.class, intent).setup();
	}

	private static String text(ResultActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void aNewResultIsSavedOnceAnOldOneIsNot() {
		// A new tel: result shows its phone type label, a visible time and a generated code image,
		// and its open button dials.
		ActivityController<ResultActivity> controller = show("tel:10086", QR, true);
		ResultActivity activity = controller.get();
		assertEquals("tel:10086", text(activity, R.id.textResult));
		assertEquals(app.getString(R.string.string_type) + app.getString(R.string.type_phone),
				text(activity, R.id.textResultType));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.textTime).getVisibility());
		assertNotNull(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageResult)).getDrawable()).getBitmap());
		activity.findViewById(R.id.buttonOpen).performClick();
		assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());

		// Recreating must not save a second row, and the time view is hidden once the result
		// counts as old.
		controller.recreate();
		assertEquals(1, history.queryHistory(20).getCount());
		assertEquals(View.GONE, controller.get().findViewById(R.id.textTime).getVisibility());
		// A result shown as old adds no row either.
		show("tel:10086", QR, false);
		assertEquals(1, history.queryHistory(20).getCount());
	}

	@Test
	public void opensWhatTheContentPointsTo() {
		// Even with default settings a web link goes straight to ResultWebviewActivity, its
		// address in the scanResult extra.
		ResultActivity activity = show("http://example.com/page", QR, false).get();
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(ResultWebviewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://example.com/page", web.getStringExtra("scanResult"));

		activity = show("6901234567892", BarcodeFormat.EAN_13.ordinal(), false).get();
		assertEquals(app.getString(R.string.string_type) + app.getString(R.string.type_ean),
				text(activity, R.id.textResultType));
		// A product code opens a web search for its digits.
		assertEquals("https://www.sogou.com/web?query=6901234567892",
				shadowOf(activity).getNextStartedActivity().getStringExtra("scanResult"));

		// A link to a special host starts nothing and only shows the failure toast checked below.
		activity = show("http://weixin.qq.com/r/abc", QR, false).get();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("打开微信失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void preloadAndAutoOpenFollowTheSettings() throws Exception {
		// Port 0 lets the system pick a free port; the page carries just a title so the preview
		// has something to show.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] page = "<html><title>Page Title</title></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		try {
			PreferenceManager.getDefaultSharedPreferences(app).edit()
					.putBoolean("preload", true).putBoolean("auto_open", true).commit();
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			ResultActivity activity = show(url, QR, false).get();
			// With auto_open the web view screen is started first, then an ACTION_VIEW intent for
			// the same address.
			assertEquals(url, shadowOf(activity).getNextStartedActivity().getStringExtra("scanResult"));
			Intent opened = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, opened.getAction());
			assertEquals(url, opened.getDataString());
			View progress = activity.findViewById(R.id.progressBar);
			// The title arrives asynchronously, so this polls up to 100 times 50 ms, five seconds
			// in all, until the progress bar leaves VISIBLE. Each round idles the main looper so
			// posted results are applied.
			for (int i = 0; i < 100 && progress.getVisibility() == View.VISIBLE; i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals("Page Title", text(activity, R.id.textPreviewResult));
		} finally {
			// Stopped with no delay even after a failed assertion, so the port is freed.
			server.stop(0);
		}
	}

	@Test
	public void shareAndDelete() {
		ResultActivity activity = show("just words", QR, true).get();
		// Share wraps a text intent carrying the content in a chooser.
		shadowOf(activity).clickMenuItem(R.id.action_share);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("just words", share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(activity).clickMenuItem(R.id.action_delete);
		// The delete item only asks first: the row stays until the dialog's positive button is
		// clicked.
		assertEquals(1, history.queryHistory(20).getCount());
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, history.queryHistory(20).getCount());
		// After deleting, the screen closes itself.
		assertTrue(activity.isFinishing());
	}
}
