/*
 * Answers a package broadcast by requesting a pinned shortcut labelled with the app name that
 * launches ScanActivity with ACTION_MAIN, but only when the broadcast names this app's own
 * package.
 */
package com.ralrotro.qrcode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;

/**
 * Asks the launcher for the app's home-screen shortcut to ScanActivity when this app's own
 * package changes.
 */
public class ShortCutReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Uri data = intent.getData();
		// Package broadcasts carry a "package:<name>" URI whose scheme-specific part is the name;
		// a missing URI or another package is ignored.
		if (data == null || !context.getPackageName().equals(data.getSchemeSpecificPart())) {
			return;
		}
		Intent scan = new Intent(context, ScanActivity.class).setAction(Intent.ACTION_MAIN);
		ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, "scan")
				.setShortLabel(context.getString(R.string.app_name))
				.setIntent(scan)
				.build();
		// No callback is passed, so nothing here learns whether the launcher accepted the request.
		ShortcutManagerCompat.requestPinShortcut(context, shortcut, null);
	}
}
