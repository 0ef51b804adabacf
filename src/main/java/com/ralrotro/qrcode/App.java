/*
 * Application start-up: initialises the analytics tracker and then turns collection off, and
 * registers ShortCutReceiver for package-changed broadcasts for the life of the process.
 */
package com.ralrotro.qrcode;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dotools.umlibrary.analytics.AnalyticsTracker;

public class App extends Application {
	
	BroadcastReceiver shortCutReceiver = new ShortCutReceiver();
	@Override
	public void onCreate() {
		super.onCreate();
		AnalyticsTracker.onInit(this);
		AnalyticsTracker.setAnalyticsEnabled(false);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		// Package broadcasts carry a package: data URI, so without this scheme the filter matches
		// nothing.
		filter.addDataScheme("package");
		registerReceiver(shortCutReceiver, filter);
	}
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		unregisterReceiver(shortCutReceiver);
	}
}
