/*
 * Finds a location provider once on its own thread, seeds lastLocation from the last known fix,
 * and then registers a listener that replaces it on each update. getLocationString formats the
 * latest fix as latitude,longitude, or returns an empty string before any fix exists.
 */
package com.evranex.adsdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

public class LocationThread extends Thread {
	Location lastLocation;
	
	Context context;
	
	public LocationThread(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		LocationManager locMan = null; 
		String provider = null;
		// Coarse accuracy is tried first. The fine-accuracy search below runs only when no enabled
		// coarse provider is found.
		if (context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
			PackageManager.PERMISSION_GRANTED) {
			locMan = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE); 
			Criteria crit = new Criteria();
			crit.setAccuracy(Criteria.ACCURACY_COARSE);
			crit.setAltitudeRequired(false);
			crit.setBearingRequired(false);
			crit.setCostAllowed(true);
			provider = locMan.getBestProvider(crit, true);			
		}
		
		if (provider == null &&
			context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) ==
				PackageManager.PERMISSION_GRANTED) {
			locMan = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE); 
			Criteria crit = new Criteria();
			crit.setAccuracy(Criteria.ACCURACY_FINE);
			crit.setAltitudeRequired(false);
			crit.setBearingRequired(false);
			crit.setCostAllowed(true);
			provider = locMan.getBestProvider(crit, true);			
		}
		
		if (provider == null) {
			Log.w(CaseeAdView.LOG_TAG, "cannot get location provider.");
			return;
		}

		// This may be null when the provider has no fix yet, which getLocationString handles.
		lastLocation = locMan.getLastKnownLocation(provider);		
		
		// Updates come at most every 900000 ms (15 minutes) or 700 m and are delivered on the main
		// looper, so run returns right after this call.
		locMan.requestLocationUpdates(provider, 900000, 700, new LocationUpdateListener(), context.getMainLooper());
	}

	class LocationUpdateListener implements LocationListener {

		public void onLocationChanged(Location location) {
			lastLocation = location;
		}

		public void onProviderDisabled(String provider) {

		}

		public void onProviderEnabled(String provider) {

		}

		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

	}

	String getLocationString() {
		if (lastLocation != null) {
			return "" + lastLocation.getLatitude() + "," + lastLocation.getLongitude();
		}

		return "";
	}
}
