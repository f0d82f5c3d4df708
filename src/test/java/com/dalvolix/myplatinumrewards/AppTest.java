/*
 * Robolectric tests that run the tap and offer sync against RewardsApiStub, an HTTPS stub of the
 * rewards API, then check stored rows, image files in the data folder and the requests the stub
 * received. Each test makes its own stub, with App.API_KEY or another key so the stub rejects
 * every request; @After closes the helper and stops the stub so the next one can bind its port.
 */
package com.dalvolix.myplatinumrewards;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import rewardsapi.RewardsApiStub;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	private static final File DATA_DIR = new File("/data/data/com.dalvolix.myplatinumrewards");
	private RewardsApiStub stub;
	private DBHelper dbHelper;

	@Before
	public void clearImages() {
		File[] files = DATA_DIR.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			files[i].delete();
		}
		// The file a ../ logo filename would produce, which the image test expects to stay absent.
		new File("/data/data/101_full.png").delete();
	}

	@After
	public void stopStub() {
		if (dbHelper != null) {
			dbHelper.close();
		}
		if (stub != null) {
			stub.stop();
		}
	}

	@Test
	public void startSendsTheTapsAndStoresTheZipcodeOffers() throws Exception {
		setPref("PIN", "1234");
		setPref("zipcode", "10001");
		storeTap("view", "2026-12-01", "101", "1001", "Food");
		storeTap("call", "2026-12-02", "102", "1002", "Services");
		// A wrong key makes the stub reply 401, so the sync still ends with Done but, as the next
		// check shows, keeps both taps.
		stub = new RewardsApiStub("another-key");
		assertEquals("Done", new syncTaps().actual_tap_sync());
		assertEquals(2, DatabaseUtils.queryNumEntries(database(), DBHelper.TABLE_TAPS));
		stub.stop();
		stub = new RewardsApiStub(App.API_KEY);

		ExecutorService executor = Executors.newSingleThreadExecutor();
		// Sends AsyncTask work to this executor so the test can wait for it; idling the main
		// looper meanwhile runs callbacks the background work posts, and the last idle runs any
		// posted at the end.
		ShadowPausedAsyncTask.overrideExecutor(executor);
		Robolectric.buildActivity(MainActivity.class).setup();
		executor.shutdown();
		while (!executor.awaitTermination(10, TimeUnit.MILLISECONDS)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, stub.taps.size());
		JSONObject tap = stub.taps.get(1);
		// A sent tap carries its five stored columns plus the PIN preference and the device key;
		// get(1) is the second tap stored.
		assertEquals("call|2026-12-02|102|1002|Services|1234|" + App.getDeviceKey(), tap.getString("tap_type") + "|"
				+ tap.getString("view_date") + "|" + tap.getString("vendor_id") + "|" + tap.getString("coupon_id") + "|"
				+ tap.getString("cat_name") + "|" + tap.getString("pin") + "|" + tap.getString("device_key"));
		assertEquals("view", stub.taps.get(0).getString("tap_type"));
		assertEquals(0, DatabaseUtils.queryNumEntries(database(), DBHelper.TABLE_TAPS));

		// In zipcode mode the stub returns only offers whose zipcode matches, so exactly these two
		// are stored, listed by _id.
		assertEquals("[Juniper Bakery, Harbor Cleaners]", storedCoupons().keySet().toString());
		// Each image must match byte for byte the file the stub serves.
		for (String image : new String[] { "101_mini", "101_full", "101_slider_1", "101_link_1", "102_mini", "102_full" }) {
			assertArrayEquals(image, Files.readAllBytes(new File("stubs/images/" + image + ".png").toPath()),
					Files.readAllBytes(new File(DATA_DIR, image + ".png").toPath()));
		}
		assertFalse(new File(DATA_DIR, "103_mini.png").exists());
	}

	@Test
	public void gpsModeStoresTheOffersWithinTheRadius() throws Exception {
		stub = new RewardsApiStub(App.API_KEY);
		// This preference, with a position set, is expected to switch actual_offer_sync to the GPS
		// request.
		setPref("App.sync_occurred", "1");
		App.latitude = 40.7506;
		App.longitude = -73.9935;

		assertEquals("sync worked", new syncOffers().actual_offer_sync());
		// The stub computes each distance from this position and formats it with two decimals;
		// 0.00 means an offer within 0.005 miles.
		assertEquals("{Juniper Bakery=0.00, Harbor Cleaners=0.44}", storedCoupons().toString());
	}

	@Test
	public void failedRepliesKeepTheStoredCoupons() throws Exception {
		// One value for each of the 50 coupon columns, so vendorName and distance both read kept.
		String[] values = new String[50];
		Arrays.fill(values, "kept");
		CouponOperations couponOps = new CouponOperations(App.context);
		couponOps.open();
		couponOps.addCoupon(values);
		couponOps.close();
		setPref("zipcode", "10001");

		// With no stub running the request cannot connect.
		assertTrue(new syncOffers().actual_offer_sync().startsWith("Sync Failed: "));

		stub = new RewardsApiStub("another-key");
		// The 401 reply's code and message appear in the result.
		assertEquals("Communication Error: 401 : Invalid API key", new syncOffers().actual_offer_sync());
		assertEquals("{kept=kept}", storedCoupons().toString());
	}

	@Test
	public void imagesAreFetchedOnceAndOnlyIntoTheDataFolder() throws Exception {
		stub = new RewardsApiStub(App.API_KEY);
		stub.offers.getJSONObject(0).put("full_logo_filename", "../101_full.png");
		setPref("zipcode", "10001");
		DATA_DIR.mkdirs();
		// An image already on disk must not be downloaded again, as the old content checked below
		// shows.
		Files.write(new File(DATA_DIR, "101_mini.png").toPath(), "old".getBytes());

		assertEquals("sync worked", new syncOffers().actual_offer_sync());
		assertEquals("old", new String(Files.readAllBytes(new File(DATA_DIR, "101_mini.png").toPath())));
		assertTrue(new File(DATA_DIR, "101_slider_1.png").exists());
		assertFalse(new File("/data/data/101_full.png").exists());
	}

	/**
	 * commit writes synchronously, so the sync code reads the value at once.
	 */
	private void setPref(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(App.context).edit().putString(key, value).commit();
	}

	private SQLiteDatabase database() {
		if (dbHelper == null) {
			dbHelper = new DBHelper(App.context);
		}
		return dbHelper.getWritableDatabase();
	}

	private void storeTap(String... values) {
		ContentValues row = new ContentValues();
		for (int i = 0; i < values.length; i++) {
			row.put(DBHelper.TAP_COLUMNS[i], values[i]);
		}
		database().insert(DBHelper.TABLE_TAPS, null, row);
	}

	// vendorName -> distance of each stored coupon
	private Map<String, String> storedCoupons() {
		Map<String, String> coupons = new LinkedHashMap<String, String>();
		// Ordering by _id keeps the map in insertion order.
		Cursor cursor = database().rawQuery("SELECT vendorName, distance FROM coupons ORDER BY _id", null);
		while (cursor.moveToNext()) {
			coupons.put(cursor.getString(0), cursor.getString(1));
		}
		cursor.close();
		return coupons;
	}
}
