/*
 * Fetches the offers near the user from the API and rebuilds the local coupon store from them.
 * sync_offers starts a background task that, when App.sync_allowed is set, asks for a horizontal
 * progress dialog through publishProgress and then runs actual_offer_sync on the worker thread.
 * That method posts a JSON get_radius_offers request, wipes every stored coupon, adds one coupon
 * per returned offer and downloads any logo, link and slider images not yet on disk into the app
 * data folder. The dialog field pd is shared between the task callbacks and the sync loop, which
 * advances it once per offer. setContext must be called before sync_offers; otherwise the dialog
 * cannot be built, and the exception is only printed.
 */
package com.dalvolix.myplatinumrewards;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class syncOffers {
	/**
	 * Used only to build the progress dialog; set through setContext.
	 */
	private Context mContext;
	/**
	 * Created in onProgressUpdate and read by actual_offer_sync to set the maximum and the
	 * progress. It stays null if the dialog could not be built, and every use checks for that.
	 */
	ProgressDialog pd;
	
	/**
	 * Replaced with a new instance on each successful response; it is opened and closed around
	 * every single insert.
	 */
	private CouponOperations couponOps;
	
	
	public void setContext(Context cntxt) {
		mContext = cntxt;
	}
	
	/**
	 * Starts the background sync and returns at once. Any exception thrown while starting the task
	 * is swallowed, so the caller gets no signal that it failed.
	 */
	public void sync_offers() {
		
		try {
			Log.d("[SHT][SYNC-OFFERS]", "Sync Service First Step");
		new sync_offersASYNC().execute();
		} catch (Exception e) {
			
		}
	}
	
	
	// ASYNC TASK CLASS
	private class sync_offersASYNC extends AsyncTask<String, Void, String> {

		
		protected void onPreExecute() {
		
			super.onPreExecute();
		}

		/**
		 * Both branches return "done", so the task result never shows whether the sync worked; the
		 * status string from actual_offer_sync is discarded. publishProgress is called before the
		 * sync, but the dialog is built later on the UI thread, so the loop must still allow pd to
		 * be null.
		 */
		@Override
		protected String doInBackground(String... arg0) {
			if (App.sync_allowed) {
				publishProgress();
				actual_offer_sync();
			
			
				return "done";
			}
			
			return "done";
		}
		
		/**
		 * Runs on the UI thread, once per sync, because the dialog has to be built there and
		 * cannot be built from the worker thread.
		 */
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			try {
				pd = new ProgressDialog(mContext);
				pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				
				
				pd.setCancelable(false);
				pd.setTitle("Please Wait");
				pd.setMessage("Syncing in progress, please wait...");
				pd.show();
			} catch (Exception e) {
				System.out.println("[SHT][SYNC-FAVORITES][ON-PROGRESS-UPDATE]" + e.toString());
			}
			
		}
		
		
		@Override
		protected void onPostExecute(String result) {
			// Dismisses the dialog only if it was built; super is called only in that branch.
			if (null != pd) {
				try {
					pd.dismiss();
				} catch (Exception e) {
					
				}
				super.onPostExecute(result);
			}
		}
		
	}
	
	/**
	 * Returns a status string. It returns "sync worked" after parsing, a "Communication Error:
	 * code : message" text when result_code is above 200, and a failure text when the body is
	 * missing or an exception escapes. It sets App.sync_in_progress to true at the start, and
	 * nothing here resets it.
	 */
	public String actual_offer_sync() {
		Log.d("[SHT][SYNC-OFFERS]","actual_offer_sync START");
		App.sync_in_progress = true;
		
		String pin 			= App.getPrefString("PIN", App.context);
		String zipCode		= App.getPrefString("zipcode", App.context);
		// The radius is read from the preference stored under the key "App.sync_occurred", and it
		// is sent in both modes.
		String radius 		= App.getPrefString("App.sync_occurred", App.context);
		String deviceKey	= App.getDeviceKey();
		String mode;
		


		
		// An empty stored zipcode selects GPS mode, and any other value selects zipcode mode. If
		// reading it throws, for example because getPrefString returned null, GPS mode is used.
		try {
			if (zipCode.isEmpty() || zipCode.equals("")) {
				mode = "gps";
			} else {
				mode = "zipcode";
			}
		} catch (Exception e) {
			Log.d("[SHT][SYNC-OFFERS]", "Cant get zipcode value, defaulting to GPS");
			mode = "gps";
		}
		
		System.out.println("[SYNC-OFFERS] Mode : " + mode);
		

		try	 {
        	
            // defaultHttpClient
            HttpClient httpclient = new DefaultHttpClient();
            // Waits up to 90 seconds for the connection to open; no separate read timeout is set
            // here.
            httpclient.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,90000);
            HttpPost httppost = new HttpPost(App.strAPIURL);
             
        // build jsonObject
	        JSONObject jsonObject = new JSONObject();
	        jsonObject.accumulate("api_key", App.API_KEY);
	        jsonObject.accumulate("device_key", deviceKey);
	        jsonObject.accumulate("pin", pin);    
	        jsonObject.accumulate("request","get_radius_offers");
	        jsonObject.accumulate("mode",mode);
	        // Zipcode mode sends only the zipcode. GPS mode sends App.latitude and App.longitude
	        // instead, so a request never carries both.
	        if (mode.equals("zipcode")) {
	        	
	        	System.out.println("[SYNC-OFFERS] Including ZipCode for RADIUS request");
	        	jsonObject.accumulate("zipcode", zipCode);
	        
	        } else {
	        	
	        	// LATITUDE LONGITUDE BASED REQUEST
	        	System.out.println("[SYNC-OFFERS] LATITUDE: " + App.latitude);
	        	System.out.println("[SYNC-OFFERS] LONGITUDE: " + App.longitude);
	        	System.out.println("[SYNC-OFFERS] RADIUS: " + radius);
	        	jsonObject.accumulate("latitude", App.latitude);
	        	jsonObject.accumulate("longitude", App.longitude);

	        }
	        jsonObject.accumulate("radius", radius);
	        
	        // make JSON string
		    String json = jsonObject.toString();
		    
		    // SET JSON AS HTTP POST ENTITY
		    httppost.setEntity(new StringEntity(json));
		 
		    // SET HTTP POST HEADERS
		    httppost.setHeader("Accept", "application/json");
		    httppost.setHeader("Content-type", "application/json");
		 
		    // EXECUTE POST REQUEST AND GET DATA BACK FROM SERVER
		    InputStream inputStream = httpclient.execute(httppost).getEntity().getContent();
			String strResult = null;

			if(inputStream != null) {
			  strResult = App.convertInputStreamToString(inputStream);
			  
			  Log.d("[SHT][SYNC-OFFERS]", "JSON DATA STREAM:" + strResult);
		        
		        JSONObject jObj = new JSONObject(strResult);
		        // getInt throws if result_code is missing, and the outer catch then returns a
		        // failure text. Codes of 200 or lower, including 0, take the offer path; 201 and
		        // above take the error path.
		        int resultCode = jObj.getInt("result_code");
		        
		        // ERROR CHECKING FOR JSON RESPONSE FROM API
		    if (resultCode > 200) {
		        	String resultMessage = jObj.getString("result_message");
		        	// a toast is shown from the main thread; this may run in the background task
		        	new Handler(Looper.getMainLooper()).post(new Runnable() {
		        		public void run() {
		        			Toast.makeText(App.context, "Communication Error: " + resultCode + " : " + resultMessage, Toast.LENGTH_LONG).show();
		        		}
		        	});
		        	// Returns before the coupon table is touched, so an error response keeps the
		        	// offers that were already stored.
		        	return "Communication Error: " + resultCode + " : " + resultMessage;
		        }
		        else {
		        	
		        	// GET THE OFFER JSON STRING
		        	Log.d("[SHT] [SYNC-OFFERS] - PROCESS OFFERS:"," result_code is 200");

		        	///////////////////////////////////////////////////
		        	//                                               //
		        	//      HANDLE N AMOUNT OF OFFERS FROM THE API   //
		        	//                                               //
		        	///////////////////////////////////////////////////
		        	
		        	String offers = jObj.getString("offers");
		        	System.out.println("[SHT][SYNC-OFFERS] OFFERS TO STRING");
		        	// The offers value is read as a string and parsed again into an array, in
		        	// which each element is one offer object.
		        	JSONArray vendors = new JSONArray(offers);
		        	
		        // JSON PARSING	        	
		        	

					Log.d("[SHT][SYNC-OFFERS]","PROCESS OFFERS: Offers have been split to mini objects");
		        	
					Log.d("[SHT][SYNC-OFFERS]","Delete all current coupons");
		        // All old coupons are deleted before any new offer is parsed. An exception after
		        // this point leaves the store partly or fully empty until the next sync.
		        couponOps = new CouponOperations(App.context);
		        
		        // CLEAR THE MAIN OFFERS DB TO REPLACE WITH NEW OFFERS
		        couponOps.deleteAllCoupons();

		        
		        Log.d("[SHT][SYNC-OFFERS]", "Updated Progress Max Value to: " + vendors.length());
		        
		        // SET THE PROGRESS BAR MAXIMUM TO THE NUMBER OF OFFERS
		        if (null != pd) {
		        	// With 12 offers the bar runs from 0 to 12, and the loop sets it from 0
		        	// through 11.
		        	pd.setMax(vendors.length());
		        }
		        
		        for (int i=0; i< vendors.length(); i++){
		        	
		        	// A JSONException inside one offer skips the rest of that offer and moves on
		        	// to the next one. The coupon may already be stored if the failure came while
		        	// handling images. Any other exception leaves the loop and ends the whole
		        	// sync.
		        	try {
		        		
		        		// UPDATE SYNCHRONIZING PROGRESS DIALOG
		        		if (null != pd) {
		        			pd.setProgress(i);
		        		}
		        		
		        		System.out.println("[SHT][SYNC-OFFERS] " + vendors.getString(i).equals("vendorName"));
		        		System.out.println("[SHT][SYNC-OFFERS] PRE-OFFER SPLIT");
		        		JSONObject offer = vendors.getJSONObject(i);
		        		
		        		System.out.println("[SHT][SYNC-OFFERS] " + "Processing " + offer.getString("vendorName"));
		        		
		        		// Every key passed to addCoupon must be present in the offer, or getString
		        		// throws and the offer is skipped without being stored. The twelfth
		        		// argument is always "0".
		        		couponOps.open();
		        		
		        		// ADDING A COUPON TO THE DATABASE
		    			Coupon o = couponOps.addCoupon(offer.getString("vendorName"), offer.getString("vendorId"), offer.getString("offer"), offer.getString("listing"), offer.getString("mini_logo_url"), offer.getString("mini_logo_filename"), offer.getString("full_logo_url"),offer.getString("full_logo_filename"),offer.getString("distance"),offer.getString("latitude"), offer.getString("longitude"), "0", offer.getString("coupon_id"), offer.getString("vendorAddress"), offer.getString("vendorPhone"), offer.getString("vendor_tags"), offer.getString("disclaimer"), offer.getString("category"), offer.getString("redeemed"), offer.getString("redemption_frequency"), offer.getString("redemption_next"), offer.getString("redemption_last"), offer.getString("vendor_hours"), offer.getString("business_description"), offer.getString("business_page_active"), offer.getString("link_1_url"), offer.getString("link_2_url") ,offer.getString("link_3_url"), offer.getString("link_4_url"), offer.getString("link_5_url"), offer.getString("link_6_url"), offer.getString("link_1_image_url"), offer.getString("link_2_image_url"), offer.getString("link_3_image_url"), offer.getString("link_4_image_url"), offer.getString("link_5_image_url"), offer.getString("link_6_image_url"), offer.getString("link_1_image_filename"), offer.getString("link_2_image_filename"),offer.getString("link_3_image_filename"), offer.getString("link_4_image_filename"), offer.getString("link_5_image_filename"), offer.getString("link_6_image_filename"), offer.getString("slider_1_filename"), offer.getString("slider_2_filename"), offer.getString("slider_3_filename"), offer.getString("slider_4_filename"), offer.getString("slider_5_filename"), offer.getString("web_link"), offer.getString("vendorWebSite") );
		    			
		    			couponOps.close();
		        		
		        		// DOWNLOAD THE MINI LOGO
		        		if (offer.getString("mini_logo_url").length() > 5) {
		        			
		        			// An image is fetched only when its URL is longer than 5 characters
		        			// and no file with that name exists yet. An image already on disk is
		        			// never fetched again, even if its URL changes.
		        			if (!App.fileExists(offer.getString("mini_logo_filename"))) {
		        			
		        				// imagePath returns null for a filename that resolves outside the
		        				// data folder, and that image is then skipped.
		        				String path = imagePath(offer.getString("mini_logo_filename"));
		        				if (path != null) {
		        					App.saveImage(offer.getString("mini_logo_url"), path);
		        				}
		        			
		        				Log.d("[SHT][SYNC-OFFERS] ", "downloading " + offer.getString("mini_logo_url")  + " as " + offer.getString("mini_logo_filename"));
		        			}
		        		}
		        		
		        		// DOWNLOAD THE FULL LOGO
		        		if (offer.getString("full_logo_url").length() > 5) {
		        			
		        			// Uses the same rule as the mini logo: the URL must be over 5
		        			// characters and the file must not exist yet.
		        			if (!App.fileExists(offer.getString("full_logo_filename"))) {
		        				String path = imagePath(offer.getString("full_logo_filename"));
		        				if (path != null) {
		        					App.saveImage(offer.getString("full_logo_url"), path);
		        				}
		        			}
		        		}
		        		
		        		// DOWNLOAD ALL OF THE LINK IMAGES
		        		
		        		if (offer.getString("link_1_image_url").length() > 5) {
		        			
		        			// The six link images follow the same pattern, each pairing
		        			// link_N_image_url with link_N_image_filename.
		        			if (!App.fileExists(offer.getString("link_1_image_filename"))) {
		        				String path = imagePath(offer.getString("link_1_image_filename"));
		        				if (path != null) {
		        					App.saveImage(offer.getString("link_1_image_url"), path);
		        				}
		        			}
		        		}
		        		
		        		if (offer.getString("link_2_image_url").length() > 5) {
		        
		        			if (!App.fileExists(offer.getString("link_2_image_filename"))) {
		        				String path = imagePath(offer.getString("link_2_image_filename"));
		        				if (path != null) {
		        					App.saveImage(offer.getString("link_2_image_url"), path);
		        				}
		        			}
		        		}
		        		
		        		if (offer.getString("link_3_image_url").length() > 5) {

		        			if (!App.fileExists(offer.getString("link_3_image_filename"))) {
		        				String path = imagePath(offer.getString("link_3_image_filename"));
		        				if (path != null) {
		        					App.saveImage(offer.getString("link_3_image_url"), path);
		        				}
		        			}
		        		}
		        		
		        		
		        		if (offer.getString("link_4_image_url").length() > 5) {
		        			
		        			if (!App.fileExists(offer.getString("link_4_image_filename"))) {
		        				String path = imagePath(offer.getString("link_4_image_filename"));
		        				if (path != null) {
		        					App.saveImage(offer.getString("link_4_image_url"), path);
		        				}
		        			}
		        		}
		        		
		        		if (offer.getString("link_5_image_url").length() > 5) {
		        				
		        			if (!App.fileExists(offer.getString("link_5_image_filename"))) {
		        				String path = imagePath(offer.getString("link_5_image_filename"));
		        				if (path != null) {
		        					App.saveImage(offer.getString("link_5_image_url"), path);
		        				}
		        			}
		        		}
		        		
		        		if (offer.getString("link_6_image_url").length() > 5) {
		        			if (!App.fileExists(offer.getString("link_6_image_filename"))) {
		        				String path = imagePath(offer.getString("link_6_image_filename"));
		        				if (path != null) {
		        					App.saveImage(offer.getString("link_6_image_url"), path);
		        				}
		        			}
		        		}
		        		
		        		////////////////////////////////
		        		//                            //
		        		//  DOWNLOADING SLIDER IMAGES //
		        		//                            //
		        		////////////////////////////////
		        		
		        		if (offer.getString("slider_1_url").length() > 3 && !App.fileExists(offer.getString("slider_1_filename"))) {
		        				
		        				// Sliders use a lower limit than logos: any URL longer than 3
		        				// characters is fetched if its file is missing. The slider_N_url
		        				// values are read here, but only the filenames are passed to
		        				// addCoupon.
		        				Log.d("[SHT][SYNC-OFFERS] ", "downloading " + offer.getString("slider_1_url") + " as " + offer.getString("slider_1_filename"));

		        				String path = imagePath(offer.getString("slider_1_filename"));
		        				if (path != null) {
		        					App.saveImage(offer.getString("slider_1_url"), path);
		        				}

		        		}
		        		else {
		        				
		        				// This branch also runs when the URL is 3 characters or shorter,
		        				// not only when the file already exists.
		        				Log.d("[SHT][SYNC-OFFERS] ", "[SLIDER-1]" + offer.getString("slider_1_filename") + " already exists");
		        		}
		        		
		        		if (offer.getString("slider_2_url").length() > 3 && !App.fileExists(offer.getString("slider_2_filename"))) {
		        				
		        				Log.d("[SHT][SYNC-OFFERS] ", "downloading " + offer.getString("slider_2_url") + " as " + offer.getString("slider_2_filename"));

		        				String path = imagePath(offer.getString("slider_2_filename"));
		        				if (path != null) {
		        					App.saveImage(offer.getString("slider_2_url"), path);
		        				}

		        		}
		        		else {
		        			
		        				Log.d("[SHT][SYNC-OFFERS] ", "[SLIDER-2]" + offer.getString("slider_2_filename") + " already exists");

		        		}
		        		
		        		if (offer.getString("slider_3_url").length() > 3 && !App.fileExists(offer.getString("slider_3_filename"))) {
		        				
		        				Log.d("[SHT][SYNC-OFFERS] ", "downloading " + offer.getString("slider_3_filename")  + " as " + offer.getString("slider_3_filename"));

		        				String path = imagePath(offer.getString("slider_3_filename"));
		        				if (path != null) {
		        					App.saveImage(offer.getString("slider_3_url"), path);
		        				}

		        		}
		        		else {
		        			
		        				Log.d("[SHT][SYNC-OFFERS] ", "[SLIDER-3]" + offer.getString("slider_3_filename") + " already exists");

		        		}
		        		
		        		if (offer.getString("slider_4_url").length() > 3 && !App.fileExists(offer.getString("slider_4_filename"))) {
		        				
		        				Log.d("[SHT][SYNC-OFFERS] ", "downloading " + offer.getString("slider_4_filename")  + " as " + offer.getString("slider_4_filename"));

		        				String path = imagePath(offer.getString("slider_4_filename"));
		        				if (path != null) {
		        					App.saveImage(offer.getString("slider_4_url"), path);
		        				}
		        		} 
		        		else {
		        				Log.d("[SHT][SYNC-OFFERS] ", "[SLIDER-4]" + offer.getString("slider_4_filename") + " already exists");
		        		}
		        		
		        		if (offer.getString("slider_5_url").length() > 3 && !App.fileExists(offer.getString("slider_5_filename"))) {
		        				
		        				Log.d("[SHT][SYNC-OFFERS] ", "downloading " + offer.getString("slider_5_filename")  + " as " + offer.getString("slider_5_filename"));

		        				String path = imagePath(offer.getString("slider_5_filename"));
		        				if (path != null) {
		        					App.saveImage(offer.getString("slider_5_url"), path);
		        				}
		        		}
		        		else {
		        				Log.d("[SHT][SYNC-OFFERS] ", "[SLIDER-5]" + offer.getString("slider_5_filename") + " already exists");
		        		}
						
		        		// Reached only when every step for this offer succeeded.
		        		System.out.println("[SHT][SYNC-OFFERS] Added NC" + o.getVendor_name());
		        		System.out.println("[SHT][SYNC-OFFERS] Adding complete.");
		        		
		        	
		        	} catch (JSONException e) {
		        		System.out.println("[SHT][SYNC-OFFERS] EXCEPTION " + e.getLocalizedMessage());
		        		// Closes the store in case the exception came from addCoupon after open
		        		// had run.
		        		couponOps.close();
		        	}
		        }
				}
		        
			  Log.d("[SHT]", "[SYNC-OFFERS] - Get Offers:JSON parsing and stuff complete");
			  // Returned even when some offers were skipped by the per-offer catch.
			  return "sync worked";
			} else {
				
				// no content came back from the server
				Log.d("[SHT] [SYNC-OFFERS]","Sync failed!");
				return "[SHT] [SYNC-OFFERS] - Sync Failed!";
				
			}
        
        } catch (Exception e) {
        	Log.d("[SHT]","[SYNC-OFFERS] General Exception " + e.toString());

        	Log.d("[SHT]","[SYNC-OFFERS] General Exception " + e.getLocalizedMessage());
        	        	
        	Log.d("[SHT]","[SYNC-OFFERS] General Exception " + e.getMessage());
        	// The coupon store may already have been cleared by the time this is reached.
        	return "Sync Failed: \n" + e.getLocalizedMessage();
        }
	}
	
	// Returns the full path for an image file inside the app data folder, or null if it would lie outside it
	private static String imagePath(String filename) {
		// The returned path is built from this fixed directory and the raw filename, not from the
		// canonical path.
		String dir = "/data/data/com.dalvolix.myplatinumrewards/";
		File base = new File(dir);
		try {
			// Appending the separator stops a sibling folder whose name starts with the same text
			// from passing the prefix test; for example,
			// "../com.dalvolix.myplatinumrewardsX/a.png" is rejected.
			String basePath = base.getCanonicalPath() + File.separator;
			String targetPath = new File(base, filename).getCanonicalPath();
			// For example, "logo.png" resolves inside the base folder and is accepted, while
			// "../x.png" resolves to /data/data/x.png and gives null.
			if (targetPath.startsWith(basePath)) {
				return dir + filename;
			}
		} catch (IOException e) {
			Log.d("[SHT][SYNC-OFFERS]", "Cannot resolve image path " + filename);
		}
		return null;
	}
	
	

	
	
}
