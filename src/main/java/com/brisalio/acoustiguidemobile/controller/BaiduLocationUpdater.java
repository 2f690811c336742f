/*
 * Adapts the Baidu location client to the app's ILocationUpdater interface, turning each
 * BDLocation into a platform Location and passing it to every registered delegate. The constructor
 * configures the client for high-accuracy GPS fixes every 1000 ms in bd09ll coordinates. Updates
 * run only between onResume and onPause; the other lifecycle hooks do nothing.
 */
package com.brisalio.acoustiguidemobile.controller;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.util.ArrayList;
import java.util.List;

public class BaiduLocationUpdater implements BDLocationListener, ILocationUpdater {
	LocationClient client;
	List<Delegate> delegates = new ArrayList<ILocationUpdater.Delegate>();
	
	public BaiduLocationUpdater(Activity activity) {
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setOpenGps(true);
		// Requests a fix every 1000 ms.
		option.setScanSpan(1000);
		// Coordinates are in bd09ll, and they are copied into Location unchanged.
		option.setCoorType("bd09ll");
		client = new LocationClient(activity, option);
		client.registerLocationListener(this);
	}

	@Override
	public boolean isLocationAvailable() {
		// Counts as available only once the client holds a last-known fix.
		return client.getLastKnownLocation() != null;
	}

	@Override
	public Location getLastLocation() {
		BDLocation location = client.getLastKnownLocation();
		return locationFromBDLocation(location);
	}

	private static Location locationFromBDLocation(BDLocation location) {
		Location newLocation = null;
		if (location != null) {
			// Only latitude, longitude and bearing are copied; accuracy, altitude and time are
			// left unset.
			newLocation = new Location("baidu");
			newLocation.setLatitude(location.getLatitude());
			newLocation.setLongitude(location.getLongitude());
			newLocation.setBearing(location.getDirection());
		}
		
		
		
		return newLocation;
	}

	@Override
	public void addDelegate(Delegate delegate) {
		delegates.add(delegate);
	}

	@Override
	public void removeDelegate(Delegate delegate) {
		delegates.remove(delegate);
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onPause() {
		client.stop();
	}

	@Override
	public void onResume() {
		client.start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onReceiveLocation(BDLocation bdLocation) {
		// Iterating a copy lets a delegate add or remove itself during the callback without
		// disturbing the loop.
		for (Delegate delegate : new ArrayList<ILocationUpdater.Delegate>(delegates)) {
			// Each delegate gets its own Location object, built from the same fix.
			delegate.onLocationChanged(locationFromBDLocation(bdLocation));
		}
	}
}
