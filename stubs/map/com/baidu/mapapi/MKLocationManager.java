/* Stand-in for the Baidu map SDK (not served by any registry): positions come from Android's
 * LocationManager (GPS and network providers) and are handed on to the registered listeners. */
package com.baidu.mapapi;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;

public class MKLocationManager {
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
	private LocationManager locationManager;
	private ArrayList<LocationListener> listeners = new ArrayList<LocationListener>();
	private boolean started;
	private boolean registered;

	private android.location.LocationListener androidListener = new android.location.LocationListener() {
		public void onLocationChanged(Location location) {
			for (LocationListener listener : new ArrayList<LocationListener>(listeners)) {
				listener.onLocationChanged(location);
			}
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	MKLocationManager(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** The newest last known fix of the providers, or null. */
	public Location getLocationInfo() {
		Location best = null;
		for (String provider : PROVIDERS) {
			try {
				Location l = locationManager.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime()))
					best = l;
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		return best;
	}

	public void requestLocationUpdates(LocationListener listener) {
		listeners.add(listener);
		update();
	}

	public void removeUpdates(LocationListener listener) {
		listeners.remove(listener);
		update();
	}

	void setStarted(boolean started) {
		this.started = started;
		update();
	}

	private void update() {
		boolean listen = started && !listeners.isEmpty();
		if (listen && !registered) {
			for (String provider : PROVIDERS) {
				try {
					locationManager.requestLocationUpdates(provider, 0, 0, androidListener, Looper.getMainLooper());
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		} else if (!listen && registered) {
			locationManager.removeUpdates(androidListener);
		}
		registered = listen;
	}
}
