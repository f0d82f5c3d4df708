/*
 * Gives access to the taps table by row id: getAllData lists the ids, getTapByID loads one row as
 * a Tap and deleteTap removes it.
 */
package com.dalvolix.myplatinumrewards;

import android.content.Context;
import android.database.Cursor;

public class TapOperations {
	private DBHelper dbHelper;
	
	public TapOperations(Context context) {
		dbHelper = new DBHelper(context);
	}
	
	/**
	 * Only _id is selected; the caller closes the returned Cursor.
	 */
	public Cursor getAllData() {
		return dbHelper.getWritableDatabase().query(DBHelper.TABLE_TAPS, new String[] { "_id" }, null, null, null, null, null);
	}
	
	public Tap getTapByID(int id) {
		Cursor cursor = dbHelper.getWritableDatabase().query(DBHelper.TABLE_TAPS, DBHelper.TAP_COLUMNS, "_id = ?",
				new String[] { String.valueOf(id) }, null, null, null);
		// The id must exist: with no matching row the cursor is empty and getString throws.
		cursor.moveToFirst();
		Tap tap = new Tap(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4));
		cursor.close();
		return tap;
	}
	
	public void deleteTap(int id) {
		dbHelper.getWritableDatabase().delete(DBHelper.TABLE_TAPS, "_id = ?", new String[] { String.valueOf(id) });
	}
}
