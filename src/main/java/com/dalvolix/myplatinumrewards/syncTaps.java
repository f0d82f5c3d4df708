/*
 * Uploads locally recorded tap events to the API one at a time and deletes each one the server
 * accepts. sync_taps starts a background task that, when App.sync_allowed is set, shows a spinner
 * dialog and runs actual_tap_sync. That method walks every stored row, reloads it as a Tap, posts
 * it as a send_tap request and deletes it only on success. Failed taps stay stored and are sent
 * again on the next sync.
 */
package com.dalvolix.myplatinumrewards;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class syncTaps {

	private TapOperations tapOps;
	private Context mContext;
	ProgressDialog pd;
	
	public void setContext(Context cntxt) {
		mContext = cntxt;
	}
	
	public void sync_taps() {
		new sync_tapsASYNC().execute();
	}
	
	/**
	 * Sets App.sync_in_progress and always returns "Done", whether or not any tap was sent.
	 */
	public String actual_tap_sync() {
		App.sync_in_progress = true;
		Cursor data;
		
		tapOps = new TapOperations(App.context);
		
		data = tapOps.getAllData();
		
		if (null != data && data.getCount()>0){
			data.moveToFirst();
			while (!data.isAfterLast()) {
				
				// send every stored tap to the server
				int viewID = data.getInt(data.getColumnIndex("_id"));
				
				Tap tap = tapOps.getTapByID(viewID);
				
				// only a tap that the server took is deleted; the others are sent again next time
				if (sendTapToServer(tap)) {
					tapOps.deleteTap(viewID);
				}
                
				data.moveToNext();
			}
		}
		if (null != data) {
			data.close();
		}

		return "Done";
	}
	
	/**
	 * Returns true only when a body came back and its result_code is 200 or lower. A missing body,
	 * a code above 200, or any exception, such as a missing result_code, gives false.
	 */
	private boolean sendTapToServer(Tap tap) {
	
		
		String pin = App.getPrefString("PIN", App.context);
		String deviceKey = App.getDeviceKey();
		
		try	 {
	    		// No connection timeout is set here, unlike in the offer sync.
	    		HttpClient httpclient = new DefaultHttpClient();
	    		HttpPost httppost = new HttpPost(App.strAPIURL);
	             
	        // build jsonObject
	        JSONObject jsonObject = new JSONObject();
			    jsonObject.accumulate("api_key", App.API_KEY);
			    jsonObject.accumulate("device_key", deviceKey);
	        		jsonObject.accumulate("pin", pin);    
	        		jsonObject.accumulate("request", "send_tap");
	        		// The tap fields are sent exactly as the Tap getters return them.
	        		jsonObject.accumulate("tap_type", tap.getTap_type());
	        		jsonObject.accumulate("view_date", tap.getView_date());
	        		jsonObject.accumulate("vendor_id", tap.getVendor_id());
	        		jsonObject.accumulate("coupon_id", tap.getCoupon_id());
	        		jsonObject.accumulate("cat_name", tap.getCat_name());
	    	        
	    	 // make JSON string
		    String json = jsonObject.toString();
		    
		    // SET JSON AS HTTP POST
		    httppost.setEntity(new StringEntity(json));
		
		    // SET HTTP POST HEADERS
		    httppost.setHeader("Accept", "application/json");
		    httppost.setHeader("Content-type", "application/json");
		
		    // EXECUTE POST REQUEST
		    InputStream inputStream = httpclient.execute(httppost).getEntity().getContent();
	        
			String strResult = null;
			if(inputStream != null)
			{
			  strResult = App.convertInputStreamToString(inputStream);
			  
			  Log.d("[SHT] [SYNC-TAPS] - JSON DATA STREAM: ", strResult);
			  if (new JSONObject(strResult).getInt("result_code") > 200) {
				  return false;
			  }
			  System.out.println("[SHT] [SYNC-TAPS] Tap sent OK");
			  return true;

	
			}else {
				Log.d("[SHT] [SYNC-TAPS]","Sync failed!");
	        
			}
	    
	    } catch (Exception e) {
	        	Log.d("[SHT] [SYNC-TAPS] General Exception", e.toString());
	    }
	 
	    return false;
	}
	
	
	// ASYNC TASK CLASS
	private class sync_tapsASYNC extends AsyncTask<String, Void, String> {

		
		protected void onPreExecute() {
		
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg0) {
			if (App.sync_allowed) {
				publishProgress();
				actual_tap_sync();
			
			
				return "done";
			}
			
			return "done";
		}
		
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			try {
				pd = new ProgressDialog(mContext);
				pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				
				
				pd.setCancelable(false);
				pd.setTitle("Please Wait");
				pd.setMessage("Syncing Taps...");
				pd.show();
			} catch (Exception e) {
				System.out.println("[SHT][SYNC-TAPS][ON-PROGRESS-UPDATE]" + e.toString());
			}
			
		}
		
		
		@Override
		protected void onPostExecute(String result) {
			// The spinner is dismissed only if it was built, and an exception from dismiss is not
			// caught here.
			if (null != pd) {
				pd.dismiss();
				super.onPostExecute(result);
			}
		}
		
	}
	
	
}
