/*
 * SQLiteOpenHelper for scan_history.db at version 1, holding one history table of scanned text, a
 * type code, a barcode type code and the scan date. Insert, delete and clear each obtain the
 * writable database and close it afterwards. queryHistory returns an open cursor that the caller
 * must close.
 */
package com.ralrotro.qrcode;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class HistoryDatabase extends SQLiteOpenHelper {
	private final String tag = this.getClass().getSimpleName();
	
	public HistoryDatabase(Context context) {
		super(context, "scan_history.db", null, 1);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLite fills scantime with CURRENT_DATE, the UTC date as YYYY-MM-DD, whenever an insert
		// leaves it out, as insertHistory does.
		String table = "CREATE TABLE IF NOT EXISTS history (" +
				"_id integer primary key autoincrement, " +
				"item TEXT, " +
				"type integer, " +
				"barType integer ," +
				"scantime date default CURRENT_DATE)";
		db.execSQL(table);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		
	}
	
	public long insertHistory(String item, int type, int barType) {
		ContentValues cv = new ContentValues();
		cv.put("item", item);
		cv.put("type", type);
		cv.put("barType", barType);
		long id = this.getWritableDatabase().insert("history", null, cv);
		// The helper caches one database object, so this closes the instance that was used for the
		// insert; the next getWritableDatabase call reopens it.
		this.getWritableDatabase().close();
		//return -1 if insert is fail
		return id;
	}
	
	public void deleteHistory(long rowid) {
		this.getWritableDatabase().delete("history", "_id=" + rowid, null);
		this.getWritableDatabase().close();
		Log.d(tag, rowid + " deleted");
	}
	
	public void clearHistory() {
		this.getWritableDatabase().execSQL("DROP TABLE IF EXISTS history");
		onCreate(this.getWritableDatabase());
		this.getWritableDatabase().close();
	}
	
	public Cursor queryHistory(int row_num) {
		// The first cursor only counts rows and is closed by try-with-resources; the returned
		// cursor comes from a separate query. With 35 rows and row_num 20, the limited query
		// returns the 20 highest ids; with 12 rows, all 12 come back newest first.
		try (Cursor c = this.getReadableDatabase().rawQuery("select * from history", null)) {
			if (c.getCount() > row_num)
				return this.getReadableDatabase().rawQuery("select * from history order by _id desc limit " + row_num, null);
			else
				return this.getReadableDatabase().rawQuery("select * from history order by _id desc", null);
		}
	}
	
	/**
	 * @param row_id get row_id
	 * @return the barcode type, or -1 if the row is not found
	 */
	public int getBarType(int row_id) {
		try (Cursor c = this.getReadableDatabase().rawQuery("select barType from history where _id = " + row_id, null)) {
			if (c.getCount() > 0) {
				c.moveToFirst();
				return c.getInt(c.getColumnIndex("barType"));
			}
			
			return -1;
		}
	}
	
	/**
	 * @param item item
	 * @return row_id is valid when > 0
	 */
	public int getIdByItem(String item) {
		// The item is passed as a bound parameter, and ordering by _id descending returns the
		// newest row when the same text was saved more than once.
		try (Cursor c = this.getReadableDatabase().rawQuery("select _id from history where item = ? order by _id desc", new String[] { item })) {
			if (c.getCount() > 0) {
				c.moveToFirst();
				return c.getInt(c.getColumnIndex("_id"));
			}
			
			return -1;
		}
	}
}
