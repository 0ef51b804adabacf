package com.ralrotro.qrcode;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.dotools.webview.x5.X5WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

	@Test
	public void aDeepLinkOpensItsDecodedUrlAndBackLeavesForTheScanner() {
		Intent link = new Intent(Intent.ACTION_VIEW,
				Uri.parse("lbscomidotoolsqrcode://browser?url=http%3A%2F%2Fexample.com%2Fa%3Fb%3D1"))
				.addCategory(Intent.CATEGORY_BROWSABLE);
		// resolveActivity gives null when no manifest filter matches, so a missing filter fails
		// with a NullPointerException on the next line.
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
		assertEquals(AdActivity.class.getName(), target.activityInfo.name);

		AdActivity activity = Robolectric.buildActivity(AdActivity.class, link).setup().get();
		WebView webView = (WebView) activity.findViewById(R.id.webView);
		assertEquals("http://example.com/a?b=1", shadowOf(webView).getLastLoadedUrl());

		// onKeyDown is called directly, so only the activity's own handler runs, not the window's
		// key dispatch.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// getNextStartedActivity gives null if nothing was started, which fails here as a
		// NullPointerException.
		assertEquals(ScanActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theResultPageLoadsItsUrlOrSaysItCannot() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultWebviewActivity.class)
				.putExtra("scanResult", "http://example.com/page");
		ResultWebviewActivity activity = Robolectric.buildActivity(ResultWebviewActivity.class, intent).setup().get();
		X5WebView x5 = (X5WebView) activity.findViewById(R.id.x5webview);
		assertEquals("http://example.com/page", shadowOf((WebView) x5.getView()).getLastLoadedUrl());
		// ShadowToast keeps the latest toast for the whole test, so this null check must come
		// before the second activity starts.
		assertNull(ShadowToast.getTextOfLatestToast());

		// Built without an intent, so "scanResult" is absent and the failure toast is expected.
		Robolectric.buildActivity(ResultWebviewActivity.class).setup();
		assertEquals("加载失败", ShadowToast.getTextOfLatestToast());
	}
}
