/*
 * Holds process-wide static state (application context, API address and key, sync flags, last
 * known position) and shared helpers for preferences, a per-device key, stored image files and
 * reading replies. context is set only in onCreate, so getDeviceKey and callers passing
 * App.context need the Application to be created first.
 */
package com.dalvolix.myplatinumrewards;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.UUID;

public class App extends Application {
	public static Context context;
	public static boolean sync_allowed = true;
	public static boolean sync_in_progress = false;
	public static String strAPIURL = "https://www.rewards-api.example/api/api.php";
	public static String API_KEY = "rewards-app-key";
	/**
	 * Both stay 0.0 until MainActivity finds a last known GPS fix.
	 */
	public static double latitude;
	public static double longitude;
	
	// the app data folder that syncOffers stores the images in
	private static final String DATA_DIR = "/data/data/com.dalvolix.myplatinumrewards/";
	
	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}
	
	/**
	 * A missing key gives the empty string, never null, which is what getDeviceKey tests for.
	 */
	public static String getPrefString(String key, Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString(key, "");
	}
	
	// A key made once for this device and kept in the app's preferences
	public static String getDeviceKey() {
		String deviceKey = getPrefString("device_key", context);
		if (deviceKey.isEmpty()) {
			deviceKey = UUID.randomUUID().toString();
			// commit writes synchronously, so later calls read this key back instead of making a
			// new one.
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString("device_key", deviceKey).commit();
		}
		return deviceKey;
	}
	
	public static boolean fileExists(String filename) {
		return new File(DATA_DIR + filename).exists();
	}
	
	// Downloads url into path
	public static void saveImage(String url, String path) {
		try {
			InputStream in = new URL(url).openStream();
			File file = new File(path);
			// Creates the target folder first, so saving works before DATA_DIR exists.
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
			out.close();
			in.close();
		} catch (IOException e) {
			Log.d("[SHT][SAVE-IMAGE]", "Cannot download " + url + " : " + e.toString());
		}
	}
	
	// Function to return data sent from server as a string for parsing
	public static String convertInputStreamToString(InputStream inputStream) throws IOException 
	{
	    BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
	    String line = "";
	    String result = "";
	    // readLine strips line breaks, so a multi-line reply comes back as one joined line,
	    // decoded with the platform default charset.
	    while((line = bufferedReader.readLine()) != null)
	        result += line;

	    inputStream.close();
	    return result;

	}
}
