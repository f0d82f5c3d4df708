/*
 * Creates the SQLite database with a coupons and a taps table, each an autoincrement _id plus one
 * TEXT column per name in COUPON_COLUMNS or TAP_COLUMNS. The arrays are the schema:
 * CouponOperations.addCoupon fills columns, and TapOperations.getTapByID reads them, by their
 * position in these arrays. onCreate runs only when the database does not exist yet, and with
 * version 1 and an empty onUpgrade an installed database keeps the tables it was made with.
 */
package com.dalvolix.myplatinumrewards;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

public class DBHelper extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "myplatinumrewards.db";
	public static final int DATABASE_VERSION = 1;
	
	public static final String TABLE_COUPONS = "coupons";
	public static final String TABLE_TAPS = "taps";
	
	// the coupon columns, in the order syncOffers hands them to addCoupon
	public static final String[] COUPON_COLUMNS = { "vendorName", "vendorId", "offer", "listing",
		"mini_logo_url", "mini_logo_filename", "full_logo_url", "full_logo_filename", "distance",
		"latitude", "longitude", "favorite", "coupon_id", "vendorAddress", "vendorPhone", "vendor_tags",
		"disclaimer", "category", "redeemed", "redemption_frequency", "redemption_next", "redemption_last",
		"vendor_hours", "business_description", "business_page_active",
		"link_1_url", "link_2_url", "link_3_url", "link_4_url", "link_5_url", "link_6_url",
		"link_1_image_url", "link_2_image_url", "link_3_image_url", "link_4_image_url", "link_5_image_url", "link_6_image_url",
		"link_1_image_filename", "link_2_image_filename", "link_3_image_filename", "link_4_image_filename",
		"link_5_image_filename", "link_6_image_filename",
		"slider_1_filename", "slider_2_filename", "slider_3_filename", "slider_4_filename", "slider_5_filename",
		"web_link", "vendorWebSite" };
	
	/**
	 * getTapByID passes these in this order to Tap's constructor, so the order must match its
	 * parameters.
	 */
	public static final String[] TAP_COLUMNS = { "tap_type", "view_date", "vendor_id", "coupon_id", "cat_name" };
	
	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createTable(TABLE_COUPONS, COUPON_COLUMNS));
		db.execSQL(createTable(TABLE_TAPS, TAP_COLUMNS));
	}
	
	/**
	 * Joining with " TEXT, " and appending " TEXT" types every column, e.g. "tap_type TEXT,
	 * view_date TEXT, ..., cat_name TEXT".
	 */
	private static String createTable(String table, String[] columns) {
		return "CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ TextUtils.join(" TEXT, ", columns) + " TEXT)";
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// version 1 is the only one
	}
}
