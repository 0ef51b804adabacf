/*
 * Sends package-changed broadcasts through the application and reads the pinned shortcuts back
 * from ShortcutManager. Another app's package must pin nothing. This app's own package must pin
 * one shortcut labelled with the app name that launches ScanActivity.
 */
package com.ralrotro.qrcode;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShortCutReceiverTest {

	@Test
	public void theAppsOwnPackageChangeAsksForTheShortcut() {
		Application app = RuntimeEnvironment.getApplication();
		ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.parse("package:com.other.app")));
		// Idling the main looper delivers the broadcast to the receiver before the count is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, shortcuts.getPinnedShortcuts().size());

		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.parse("package:" + app.getPackageName())));
		shadowOf(Looper.getMainLooper()).idle();
		List<ShortcutInfo> pinned = shortcuts.getPinnedShortcuts();
		assertEquals(1, pinned.size());
		assertEquals(app.getString(R.string.app_name), pinned.get(0).getShortLabel().toString());
		assertEquals(ScanActivity.class.getName(), pinned.get(0).getIntent().getComponent().getClassName());
	}
}
