// Stand-in for the analytics service's agent, which can't be had here: it logs each call with
// its event and parameters through android.util.Log.
package com.dotools.analytics.core;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AnalyticsAgent {
	private static final String TAG = "AnalyticsAgent";

	public static void onEvent(Context context, String event, Map<String, String> params) {
		Log.i(TAG, "event " + event + " " + params);
	}

	public static void onResume(Context context) {
		Log.i(TAG, "resume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.i(TAG, "pause " + context.getClass().getSimpleName());
	}
}
