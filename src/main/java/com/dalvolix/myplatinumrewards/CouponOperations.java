/*
 * Inserts coupon rows into the coupons table and can clear it; only open sets database, so open
 * must run before addCoupon.
 */
package com.dalvolix.myplatinumrewards;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class CouponOperations {
	private DBHelper dbHelper;
	private SQLiteDatabase database;
	
	public CouponOperations(Context context) {
		dbHelper = new DBHelper(context);
	}
	
	public void open() {
		database = dbHelper.getWritableDatabase();
	}
	
	public void close() {
		dbHelper.close();
	}
	
	// Stores one coupon: the values of DBHelper.COUPON_COLUMNS, in that order
	public Coupon addCoupon(String... values) {
		// Values pair with COUPON_COLUMNS by position, e.g. values[0] goes to vendorName; columns
		// past the last value stay null.
		ContentValues row = new ContentValues();
		for (int i = 0; i < values.length; i++) {
			row.put(DBHelper.COUPON_COLUMNS[i], values[i]);
		}
		long id = database.insert(DBHelper.TABLE_COUPONS, null, row);
		
		// Reads back only the vendorName of the new row.
		Cursor cursor = database.query(DBHelper.TABLE_COUPONS, new String[] { "vendorName" }, "_id = ?",
				new String[] { String.valueOf(id) }, null, null, null);
		cursor.moveToFirst();
		Coupon coupon = new Coupon(cursor.getString(0));
		cursor.close();
		return coupon;
	}
	
	public void deleteAllCoupons() {
		// Opens its own writable handle, so this works without open.
		dbHelper.getWritableDatabase().delete(DBHelper.TABLE_COUPONS, null, null);
	}
}
