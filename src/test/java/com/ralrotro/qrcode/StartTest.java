/*
 * Boots the app under Robolectric as the launcher would and checks that the scan screen comes up
 * working: the application object is App, a ShortCutReceiver listens for package changes,
 * analytics has logged its init, the camera preview runs, and the options menu holds three items.
 * launch() resolves the launcher intent to an activity class, runs it through its lifecycle with
 * the camera permission already granted, then fires the fake preview surface's creation callbacks.
 * camera() reads the activity's private camera field for the preview checks, and print() writes a
 * flat text outline of the screen.
 */
package com.ralrotro.qrcode;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.hardware.Camera;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host does: Robolectric creates App, then the launcher's intent opens its
 * activity, whose screen is printed. Run alone with: mvn -q test -Dtest=StartTest
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** Launches the app's launcher activity with the camera granted and its preview surface made. */
	static ScanActivity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Granted before the activity is built, because setup() runs create, start and resume in
		// one call and any permission check made there sees only this state.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class comes from the manifest's launcher entry rather than being named here.
		// asSubclass throws ClassCastException if it is not an Activity, and the cast below throws
		// if it is not ScanActivity.
		Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		ScanActivity activity = (ScanActivity) Robolectric.buildActivity(type, launcher).setup().get();
		SurfaceView surface = (SurfaceView) activity.findViewById(R.id.surfaceView);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		// Robolectric's fake holder never creates a surface by itself, so the callbacks the
		// activity registered are called by hand; if none are registered yet, the loop does
		// nothing.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		return activity;
	}

	static Camera camera(ScanActivity activity) {
		// This is a reflective read by field name, so renaming the field breaks the test at run
		// time, not at compile time.
		return ReflectionHelpers.getField(activity, "camera");
	}

	@Test
	public void startsTheScanScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof App);
		ScanActivity activity = launch();
		boolean registered = false;
		// The flag ends true if any registered receiver is a ShortCutReceiver whose filter has
		// ACTION_PACKAGE_CHANGED, so other receivers or duplicates don't change the result.
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
			BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
			registered |= receiver instanceof ShortCutReceiver
					&& wrapper.getIntentFilter().hasAction(Intent.ACTION_PACKAGE_CHANGED);
		}
		assertTrue(registered);
		// get(0) throws if nothing was logged under this tag. Both tracker stubs log under the
		// same tag, so init must come before any of their resume, pause or event lines.
		assertTrue(ShadowLog.getLogsForTag("AnalyticsTracker").get(0).msg.startsWith("init"));
		assertTrue(shadowOf(camera(activity)).isPreviewing());

		System.out.println("Screen: " + activity.getTitle());
		print(activity.getWindow().getDecorView(), "  ");
		System.out.println("  camera preview: " + (shadowOf(camera(activity)).isPreviewing() ? "on" : "off"));
		// The PopupMenu is never shown; it only supplies an empty Menu for onCreateOptionsMenu to
		// fill.
		Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		activity.onCreateOptionsMenu(menu);
		assertEquals(3, menu.size());
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			System.out.println("  menu: " + item.getTitle());
		}
	}

	/**
	 * Walks the tree depth first and skips a hidden view along with all its children. Indent is
	 * passed on unchanged, so the output is flat.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		// A ViewGroup prints only when it carries text, so a LinearLayout holding a Button "OK"
		// prints just "Button "OK"", since Button is a TextView.
		if (!(view instanceof ViewGroup) || !text.isEmpty()) {
			System.out.println(indent + view.getClass().getSimpleName() + text);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
