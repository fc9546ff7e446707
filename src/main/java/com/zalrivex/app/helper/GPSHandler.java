/*
 * Writes GPS fixes, requested every 3 seconds or 1 metre, into static latitude and longitude
 * fields of LocationInfo. StartGpsListen first undoes any earlier registration, then registers the
 * location listener and a GPS status listener. StopGpsListen removes both, and does nothing until
 * a LocationManager has been obtained.
 */
package com.zalrivex.app.helper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.zalrivex.app.bean.LocationInfo;

public class GPSHandler {
	/**
	 * Shared instance; the manager and listeners live in it, so start and stop must be called on
	 * the same object.
	 */
	public static GPSHandler Instance = new GPSHandler();
	LocationManager lm;
	Context currentContext;

	boolean isStart = false;

	GpsStatus.Listener listener = new GpsStatus.Listener() {

		@Override
		public void onGpsStatusChanged(int event) {
			switch (event) {
			case GpsStatus.GPS_EVENT_STARTED:
				isStart = true;
				break;
			default:
				break;
			}
		}
	};

	LocationListener locationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		@Override
		public void onProviderEnabled(String provider) {
			// Runs when any provider is switched on, and re-registers for GPS fixes with the same
			// 3000 ms / 1 m limits.
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 1, locationListener);
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onLocationChanged(Location location) {
			LocationInfo.latitude = location.getLatitude();
			LocationInfo.longitude = location.getLongitude();
		}
	};

	public void StartGpsListen(Context cont) {
		currentContext = cont;

		// Removes a previous registration so repeated starts do not stack listeners; on the first
		// call lm is still null and nothing happens.
		StopGpsListen(currentContext);

		lm = (LocationManager) cont.getSystemService(Context.LOCATION_SERVICE);

		Criteria criteria = new Criteria();
		criteria.setCostAllowed(false);
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);

		// A failed registration, for example a SecurityException without location permission, is
		// caught so the status listener is still added.
		try {
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 1, locationListener);
		} catch (final Exception ex) {
			ex.getMessage();
		}

		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
		}

		lm.addGpsStatusListener(this.listener);

		isStart = true;
	}

	private void startGPSSettingPage(Context cont) {
		Intent intent = new Intent();
		intent.setAction(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			cont.startActivity(intent);
		} catch (final ActivityNotFoundException ex) {
			// If no activity handles the location-source screen, the general settings screen is
			// tried; a second failure is ignored.
			intent.setAction(android.provider.Settings.ACTION_SETTINGS);

			try {
				cont.startActivity(intent);
			} catch (final Exception e) {
			}
		}
	}

	public void StopGpsListen(Context cont) {
		if (lm != null) {
			lm.removeUpdates(locationListener);

			lm.removeGpsStatusListener(listener);
			isStart = false;
		}
	}
}
