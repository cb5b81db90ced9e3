/*
 * Keeps the latest network-provider location for ad requests. The constructor stores the last
 * known location and registers for updates. The listener stores the first non-null fix and
 * unregisters, so getLocation returns that fix, the earlier last known value or null. The setter
 * and getter share the object lock because the listener writes the field that callers read.
 */
package com.calnozo.fhp.games;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public final class LocationProvider {
		Location lastLocation = null;
	    LocationManager locationManager = null;

		public LocationProvider(Context appContext) {
			try {
				locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
				// A SecurityException from a missing permission is swallowed, leaving no stored
				// location.
				startLocationUpdates();
			} catch (Exception e) {
				// a missing location permission is expected; report anything else.
				if (!(e instanceof SecurityException)) {
					e.printStackTrace();
				}
			} 

		}

        @SuppressLint("MissingPermission")
		private boolean startLocationUpdates() {
	        if (locationManager != null) {
	        	try {
                    setLastLocation(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
                    // Updates are requested every 3 s with no minimum distance. If this call
                    // throws, the last known location already stored stays in place.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3 * 1000, 0, locationListener);
				} catch (Exception e) {
					// a missing location permission is expected; report anything else.
					if (!(e instanceof SecurityException)) {
						e.printStackTrace();
					}
					return false;
				} 
	            return true;
	        }
	        return false;
	    }

		final synchronized void setLastLocation(Location location) {
			lastLocation = location;
		}
	    
		public final synchronized Location getLocation() {
			return lastLocation;
		}
	    
	    private LocationListener locationListener = new LocationListener() {
	        @Override
	        public void onLocationChanged(Location locationResult) {
	            if (locationResult != null) {
	            	setLastLocation(locationResult);
	    	        // One fix is enough, so updates stop after the first non-null location.
	    	        locationManager.removeUpdates(this);
	            }
            }

	        @Override public void onProviderDisabled(String provider) {}
	        @Override public void onProviderEnabled(String provider) {}
	        @Override public void onStatusChanged(String provider, int status, Bundle extras) {}

		};
}
