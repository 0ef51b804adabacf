// Stand-in for the analytics service's event tracker, which can't be had here: it logs each
// call with its event and parameters through android.util.Log.
package com.dotools.umlibrary;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AnalyticsTracker {
	public static final AnalyticsTracker INSTANCE = new AnalyticsTracker();
	private static final String TAG = "AnalyticsTracker";

	public void onResume(Context context) {
		Log.i(TAG, "resume " + context.getClass().getSimpleName());
	}

	public void onPause(Context context) {
		Log.i(TAG, "pause " + context.getClass().getSimpleName());
	}

	public void onEvent(Context context, String event) {
		Log.i(TAG, "event " + event);
	}

	public void onEvent(Context context, String event, Map<String, String> params) {
		Log.i(TAG, "event " + event + " " + params);
	}
}
