/*
 * Loads its screen from R.xml.preferences; ticking a box writes the default shared preferences at
 * once, as ScanActivityTest relies on.
 */
package com.ralrotro.qrcode;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The default preferences that ResultActivity reads: preload, auto_open and auto_copy_clipboard.
 */
public class SettingsActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
