/*
 * Lists recent scan records from HistoryDatabase and opens a tapped record in ResultActivity. The
 * list is rebuilt on every resume from a query capped at 20 rows, newest first, and a view binder
 * turns the numeric type column into a localized label. Tapping a row clears the "new_result_flag"
 * preference, reads the row's barcode type and sends a Result built from the text and that type as
 * the "qrcodekey" parcelable. The clear menu item asks for confirmation and then drops and
 * recreates the table. Analytics resume and pause calls are paired with the activity lifecycle.
 */
package com.ralrotro.qrcode;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dotools.umlibrary.analytics.AnalyticsTracker;

public class HistoryActivity extends AppCompatActivity {
	private final String tag = this.getClass().getSimpleName();
	private ListView listView;
	private HistoryDatabase historyDb;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		listView = findViewById(R.id.listView_history);
		// Assumes the theme supplies an action bar; with none, this call returns null and onCreate
		// fails.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		historyDb = new HistoryDatabase(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				SharedPreferences.Editor edit = getSharedPreferences("scan", MODE_PRIVATE).edit();
				edit.putBoolean("new_result_flag", false);
				edit.apply();
				Cursor c = (Cursor) parent.getItemAtPosition(position);
				String item = c.getString(c.getColumnIndex("item"));
				// The cursor's _id column identifies the row. If the row has gone since the list
				// was loaded, getBarType gives -1, and that value is passed to Result as it is.
				int rowId = c.getInt(c.getColumnIndex("_id"));
				int barType = 0;
				if (rowId != -1)
					barType = historyDb.getBarType(rowId);
				Log.d(tag, String.valueOf(barType));
				Result result = new Result(HistoryActivity.this, item, barType);
				Intent intent = new Intent(HistoryActivity.this, ResultActivity.class);
				Bundle bundle = new Bundle();
				// The receiving activity has to read the Result under this same key.
				bundle.putParcelable("qrcodekey", result);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloading on each resume shows records that were added while another screen was in
		// front.
		loadHistory();
		AnalyticsTracker.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		AnalyticsTracker.onPause(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_history, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if(id == R.id.action_clear) {
			// With an empty list no dialog appears, but the menu item still counts as handled.
			if(listView.getCount() > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(HistoryActivity.this);
				builder.setMessage(R.string.dialog_clear_history_message)
				.setTitle(R.string.dialog_clear_history_title);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						clearHistory();
					}
				});
				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.show();
			}
			return true;
		} else if(id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void loadHistory() {
		// changeCursor(null) closes the previous cursor before a new one is queried, so repeated
		// resumes do not leave old cursors open.
		if (listView.getAdapter() != null)
			((CursorAdapter) listView.getAdapter()).changeCursor(null);
		Cursor cursor = historyDb.queryHistory(20);
		// Each column name feeds the view id at the same position in the second array, and
		// CursorAdapter needs an _id column in the cursor.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
				R.layout.history_item,
				cursor,
				new String[] { "type", "item", "_id", "scantime" }, new int[] {
						R.id.text_type, R.id.text_item, R.id.text_row_id,
						R.id.text_time }, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Cursor cursor,
										int columnIndex) {
				// Only the type view is bound here; returning false for the other views lets
				// SimpleCursorAdapter set their text from the column as usual.
				switch (view.getId()) {
					case R.id.text_type:
						String typestr = cursor.getString(cursor.getColumnIndex("type"));
						// The integer type is read as a string, so code 1 becomes "1" and shows
						// the type prefix followed by the URL label. Codes outside 1 to 12 leave
						// the view untouched but still return true, which skips the default
						// binding.
						switch (typestr){
							case "1" :
								((TextView) view).setText(getString(R.string.string_type)+getString(R.string.type_url));
								break;
							case "2" :
								((TextView) view).setText(getString(R.string.string_type)+getString(R.string.type_sms));
								break;
							case "3" :
								((TextView) view).setText(getString(R.string.string_type)+getString(R.string.type_vcard));
								break;
							case "4" :
								((TextView) view).setText(getString(R.string.string_type)+getString(R.string.type_phone));
								break;
							case "5" :
								((TextView) view).setText(getString(R.string.string_type)+getString(R.string.type_text));
								break;
							case "6" :
								((TextView) view).setText(getString(R.string.string_type)+getString(R.string.type_email));
								break;
							case "7" :
								((TextView) view).setText(getString(R.string.string_type)+getString(R.string.type_matmsg));
								break;
							case "8" :
								((TextView) view).setText(getString(R.string.string_type)+getString(R.string.type_location));
								break;
							case "9" :
								((TextView) view).setText(getString(R.string.string_type)+getString(R.string.type_weixin_url));
								break;
							case "10" :
								((TextView) view).setText(getString(R.string.string_type)+getString(R.string.type_vevent));
								break;
							case "11" :
								((TextView) view).setText(getString(R.string.string_type)+getString(R.string.type_wifi));
								break;
							case "12" :
								((TextView) view).setText(getString(R.string.string_type)+getString(R.string.type_ean));
								break;
							default:
								break;
						}
						return true;
					default:
						return false;
				}
			}
		});
		listView.setAdapter(adapter);
		historyDb.getWritableDatabase().close();
	}
	
	private void clearHistory() {
		// The table is dropped and recreated, and removing the adapter empties the list without
		// running a new query.
		historyDb.clearHistory();
		listView.setAdapter(null);
	}
	
}
