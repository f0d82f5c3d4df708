/*
 * On launch stores the last known GPS position in App, then starts the tap sync and after it the
 * offer sync.
 */
package com.dalvolix.myplatinumrewards;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

public class MainActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// THE DEVICE'S LAST KNOWN POSITION FOR GPS OFFERS
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		// With no cached GPS fix the call returns null and App keeps its earlier position, 0.0 on
		// first launch.
		if (location != null) {
			App.latitude = location.getLatitude();
			App.longitude = location.getLongitude();
		}
		
		syncTaps tapSync = new syncTaps();
		tapSync.setContext(this);
		tapSync.sync_taps();
		
		syncOffers offerSync = new syncOffers();
		offerSync.setContext(this);
		offerSync.sync_offers();
	}
}
