package com.brisalio.component;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.brisalio.util.Debug;

/**
 * The device's own location from the platform's GPS and network providers, for the site map's
 * GPS dot and the AR view. Updates run between onResume and onPause; a fix less accurate than
 * the last one within the update interval is skipped.
 */
public class LocationUpdater implements LocationListener {
	private static final long DEFAULT_INTERVAL_MS = 1000;

	public interface Delegate {
		void onLocationUpdate(Location location);
	}

	private final LocationManager locationManager;
	private final Delegate delegate;
	private Location lastLocation;
	private long intervalMs = DEFAULT_INTERVAL_MS;
	private boolean running = false;

	public LocationUpdater(Context context, Delegate delegate) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.delegate = delegate;
	}

	/** @return true when the device has a GPS or network location provider. */
	public boolean isLocationSupported() {
		return locationManager != null
				&& (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)
				|| locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER));
	}

	public void onResume() {
		onResume(DEFAULT_INTERVAL_MS);
	}

	/** Starts updates, at most one per interval from each provider; the last known fix is reported at once. */
	public synchronized void onResume(long intervalMs) {
		if (locationManager == null) return;
		if (running) onPause();
		this.intervalMs = intervalMs;
		try {
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				if (!locationManager.getAllProviders().contains(provider)) continue;
				locationManager.requestLocationUpdates(provider, intervalMs, 0, this, Looper.getMainLooper());
				running = true;
				final Location last = locationManager.getLastKnownLocation(provider);
				if (last != null) onLocationChanged(last);
			}
		} catch (SecurityException e) {
			Debug.print("no location permission: " + e.getMessage());
		}
	}

	public synchronized void onPause() {
		if (locationManager != null && running) {
			locationManager.removeUpdates(this);
		}
		running = false;
	}

	@Override
	public void onLocationChanged(Location location) {
		synchronized (this) {
			if (isWorseThanLast(location)) return;
			lastLocation = location;
		}
		if (delegate != null) delegate.onLocationUpdate(location);
	}

	/** A fix is skipped when it is older than the last one, or comes within the interval of a more accurate one. */
	private boolean isWorseThanLast(Location location) {
		if (lastLocation == null) return false;
		final long age = location.getTime() - lastLocation.getTime();
		if (age < 0) return true;
		if (age > intervalMs) return false;
		return location.hasAccuracy() && lastLocation.hasAccuracy() && location.getAccuracy() > lastLocation.getAccuracy();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
