/*
 * Fills HistoryDatabase with 22 rows, then checks HistoryActivity's list, reopening a row and
 * clearing everything. 21 text rows and then one EAN-13 row are inserted. The list shows only 20,
 * with the newest, inserted last, first along with its type label and a yyyy-MM-dd date. Clicking
 * that row starts ResultActivity with a type-12 Result and turns new_result_flag off. The
 * confirmed clear menu drops the adapter and empties the table.
 */
package com.ralrotro.qrcode;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

	@Test
	public void listsReopensAndClears() {
		Context app = RuntimeEnvironment.getApplication();
		HistoryDatabase history = new HistoryDatabase(app);
		for (int i = 0; i < 21; i++) {
			history.insertHistory("note " + i, 5, BarcodeFormat.QR_CODE.ordinal());
		}
		history.insertHistory("6901234567892", 12, BarcodeFormat.EAN_13.ordinal());
		// Set to true so the test can see the row click turn it off.
		app.getSharedPreferences("scan", Context.MODE_PRIVATE).edit().putBoolean("new_result_flag", true).commit();

		HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.listView_history);
		// 22 rows stored but 20 shown: the list is capped at 20.
		assertEquals(20, list.getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("6901234567892", ((TextView) row.findViewById(R.id.text_item)).getText().toString());
		assertEquals(app.getString(R.string.string_type) + app.getString(R.string.type_ean),
				((TextView) row.findViewById(R.id.text_type)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.text_time)).getText().toString().matches("\\d{4}-\\d{2}-\\d{2}"));

		list.performItemClick(row, 0, list.getItemIdAtPosition(0));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		Result result = intent.getParcelableExtra("qrcodekey");
		assertEquals(12, result.getType());
		assertFalse(app.getSharedPreferences("scan", Context.MODE_PRIVATE).getBoolean("new_result_flag", true));
		Robolectric.buildActivity(ResultActivity.class, intent).setup();
		// Still 22 rows: with the flag off, ResultActivity treats the reopened result as old and
		// does not save it again.
		assertEquals(22, history.queryHistory(100).getCount());

		shadowOf(activity).clickMenuItem(R.id.action_clear);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the dialog's positive button before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(list.getAdapter());
		assertEquals(0, history.queryHistory(20).getCount());
	}
}
