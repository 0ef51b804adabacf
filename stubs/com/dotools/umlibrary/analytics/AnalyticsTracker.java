// Stand-in for the analytics service's tracker, which can't be had here: it logs each call
// through android.util.Log, and nothing while analytics is turned off.
package com.dotools.umlibrary.analytics;

import android.content.Context;
import android.util.Log;

public class AnalyticsTracker {
	private static final String TAG = "AnalyticsTracker";
	private static boolean enabled = true;

	public static void onInit(Context context) {
		Log.i(TAG, "init " + context.getPackageName());
	}

	public static void setAnalyticsEnabled(boolean analyticsEnabled) {
		enabled = analyticsEnabled;
		Log.i(TAG, "enabled " + analyticsEnabled);
	}

	public static void onResume(Context context) {
		if (enabled) {
			Log.i(TAG, "resume " + context.getClass().getSimpleName());
		}
	}

	public static void onPause(Context context) {
		if (enabled) {
			Log.i(TAG, "pause " + context.getClass().getSimpleName());
		}
	}
}
