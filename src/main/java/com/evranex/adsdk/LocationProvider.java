/*
 * Looks up a device location on its own thread and then keeps it current through location updates.
 * run() picks the best enabled provider, trying coarse accuracy if that permission is granted and
 * fine accuracy only if no provider was found. It seeds loc with the last known fix and registers
 * a listener that overwrites loc. getLocation formats whatever loc holds at the time it is called.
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

public class LocationProvider extends Thread {
	Context context;
	/**
	 * Written by run() on this thread and by the listener on the main thread, and read by
	 * getLocation() from any caller; null until a fix exists.
	 */
	Location loc;
	
	class LocationUpdateListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			loc = location;
		}

		@Override
		public void onProviderDisabled(String provider) {}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
		
	}

	
	public LocationProvider(Context context) {
		this.context = context;
	}
	
	String getLocation() {
		if (loc != null) {
			// Produces "latitude,longitude" using Java's default double formatting, or an empty
			// string when no fix is known yet.
			return ""+loc.getLatitude()+","+loc.getLongitude();
		}
		
		return "";
	}

	@Override
	public void run() {
		LocationManager lm = null;
		String provider = null;
		if (context.checkCallingOrSelfPermission(
		          android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
		          PackageManager.PERMISSION_GRANTED) {
			lm = ((LocationManager)context.getSystemService(Context.LOCATION_SERVICE));
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setCostAllowed(true);

			// The true flag limits the choice to enabled providers, so this returns null when none
			// match.
			provider = lm.getBestProvider(criteria, true);
		}
		
		if (provider == null && context.checkCallingOrSelfPermission(
		          android.Manifest.permission.ACCESS_FINE_LOCATION) ==
		          PackageManager.PERMISSION_GRANTED) {
			lm = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setCostAllowed(true);

			provider = lm.getBestProvider(criteria, true);
		}
		// lm is non-null past this check because provider is only assigned right after lm is.
		if (provider == null) {
			Log.w(CaseeAdView.LOG_TAG, "cannot get location provider.");
			return;
		}
		
		loc = lm.getLastKnownLocation(provider);
		// Asks for updates at most every 15 minutes (900000 ms) or after 700 m of movement,
		// delivered on the main looper, so run() can return while updates keep arriving.
		lm.requestLocationUpdates(provider, 15*60*1000, 700, 
				new LocationUpdateListener(), context.getMainLooper());
	}
	
}
