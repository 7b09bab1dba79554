/*
 * Activity base class that gives subclasses a current location and a message hook. onCreate checks
 * for Google Play services, the fine-location permission and an enabled GPS or network provider
 * before creating a fused location client. Its first location comes from the client's last known
 * fix, with coordinates saved in default shared preferences as a fallback. Updates start on resume
 * and stop on pause, and onLocationChanged stops them after the first fix. Subclasses receive
 * handler messages through activity_handleMessage.
 */
package com.ixremex.lib;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class baseActivity extends simpleActivity {

	protected Location mCurrentLocation = null;
	/**
	 * Each message is forwarded to activity_handleMessage. The no-argument Handler constructor
	 * binds it to the looper of the thread that constructs the activity.
	 */
	protected UpdateHandler mUpdateHandler = new UpdateHandler();
	private FusedLocationProviderClient mFusedLocationClient = null;
	private LocationCallback locationCallback = null;

	/**
	 * onResume starts location updates only while this is true.
	 */
	public boolean requestingLocationUpdates = true;
	/**
	 * True between startLocationUpdates and stopLocationUpdates; onLocationChanged reads it to
	 * stop after one fix.
	 */
	public boolean tracking_start = false;
	private String tag = "baseActivity";

	public class UpdateHandler extends Handler {
		UpdateHandler() {
		}

		@Override
		public void handleMessage(Message myMessage) {
			activity_handleMessage(myMessage);
		}
	}

	/**
	 * Empty hook for subclasses to override.
	 */
	protected void activity_handleMessage(Message myMessage) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without Play services, mFusedLocationClient stays null, no initial location is
		// delivered, and start and stop do nothing.
		GoogleApiAvailability gApi = GoogleApiAvailability.getInstance();
		int resultCode = gApi.isGooglePlayServicesAvailable(baseActivity.this);
		if (resultCode == ConnectionResult.SUCCESS) {
			boolean permission_granted = false;
			int accessCoarseLocation = PackageManager.PERMISSION_GRANTED;
			// The permission is checked at runtime only from API 23 on; older versions count it as
			// granted.
			if (Build.VERSION.SDK_INT >= 23)
				accessCoarseLocation = this
						.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
			if (accessCoarseLocation != PackageManager.PERMISSION_GRANTED) {
				permission_granted = false;
			} else {
				permission_granted = true;
			}
			if (permission_granted == true) {
				LocationManager lm = (LocationManager) this
						.getSystemService(Context.LOCATION_SERVICE);
				boolean gps_enabled = false;
				boolean network_enabled = false;

				// An exception from isProviderEnabled is ignored, and that provider counts as
				// disabled.
				try {
					gps_enabled = lm
							.isProviderEnabled(LocationManager.GPS_PROVIDER);
				} catch (Exception ex) {

				}

				try {
					network_enabled = lm
							.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				} catch (Exception ex) {
				}

				// The fused client is created only when at least one provider is enabled.
				if (gps_enabled || network_enabled) {

					mFusedLocationClient = LocationServices
							.getFusedLocationProviderClient(this);

					mFusedLocationClient.getLastLocation().addOnCompleteListener(
							new OnCompleteListener<Location>() {
								@Override
								public void onComplete(Task<Location> task) {
									// A failed task is handled like a missing last location.
									Location loc = task.isSuccessful() ? task.getResult() : null;
									if (loc != null) {
										mCurrentLocation = loc;
										Log.d(tag, "onComplete: lat:"
												+ loc.getLatitude() + " lng:"
												+ loc.getLongitude());
										SharedPreferences preferences = PreferenceManager
												.getDefaultSharedPreferences(getApplicationContext());
										// LAT and LONG are stored as strings and default to "2.9"
										// and "101.7"; a non-numeric value throws
										// NumberFormatException. They become defaults for the
										// float values LAST_LAT3 and LAST_LNG3, which lose
										// precision as floats.
										double default_latitude = Double
												.valueOf(preferences.getString("LAT",
														"2.9"));
										double default_longitude = Double
												.valueOf(preferences.getString("LONG",
														"101.7"));
										double lastLat = (double) preferences
												.getFloat("LAST_LAT3",
														(float) default_latitude);
										double lastLng = (double) preferences
												.getFloat("LAST_LNG3",
														(float) default_longitude);

										// A fix at exactly 0,0 is replaced by the stored
										// coordinates when both are nonzero.
										if (loc.getLatitude() == 0.0 && loc.getLongitude() == 0.0
												&& lastLat != 0.0 && lastLng != 0.0) {
											loc = new Location("A");
											loc.setLatitude(lastLat);
											loc.setLongitude(lastLng);
										}
										onLocationChanged(loc);

									} else {
										// With no last location, a location with provider "A"
										// stays at 0,0 unless stored coordinates are nonzero, and
										// it is still delivered to onLocationChanged.
										loc = new Location("A");
										SharedPreferences preferences = PreferenceManager
												.getDefaultSharedPreferences(getApplicationContext());
										double default_latitude = Double
												.valueOf(preferences.getString("LAT",
														"2.9"));
										double default_longitude = Double
												.valueOf(preferences.getString("LONG",
														"101.7"));
										double lastLat = (double) preferences
												.getFloat("LAST_LAT3",
														(float) default_latitude);
										double lastLng = (double) preferences
												.getFloat("LAST_LNG3",
														(float) default_longitude);

										if (lastLat != 0.0 && lastLng != 0.0) {
											loc = new Location("A");
											loc.setLatitude(lastLat);
											loc.setLongitude(lastLng);
										}
										onLocationChanged(loc);

									}
								}
							});
				} else {
					// When both providers are disabled, the same stored-coordinate fallback is
					// delivered without a client.
					Location loc = new Location("A");
					SharedPreferences preferences = PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext());
					double default_latitude = Double.valueOf(preferences
							.getString("LAT", "2.9"));
					double default_longitude = Double.valueOf(preferences
							.getString("LONG", "101.7"));
					double lastLat = (double) preferences.getFloat("LAST_LAT3",
							(float) default_latitude);
					double lastLng = (double) preferences.getFloat("LAST_LNG3",
							(float) default_longitude);

					if (lastLat != 0.0 && lastLng != 0.0) {
						loc = new Location("A");
						loc.setLatitude(lastLat);
						loc.setLongitude(lastLng);
					}
					onLocationChanged(loc);
				}
			}
		}

		// Built at the end of onCreate. onResume runs after onCreate, so the callback exists
		// before startLocationUpdates passes it to the client.
		this.locationCallback = new LocationCallback() {
			@Override
			public void onLocationResult(LocationResult locationResult) {
				if (locationResult == null) {
					return;
				}
				// The first location passed on stops tracking. Later ones in the same batch still
				// update mCurrentLocation.
				for (Location location : locationResult.getLocations()) {
					Log.d(tag, "LocationCallback: lat:"
							+ location.getLatitude() + " lng:"
							+ location.getLongitude());
					onLocationChanged(location);
				}
			}
		};

	}

	/**
	 * Requests high-accuracy fixes every 1000 ms, delivered on the main looper. It does nothing
	 * when onCreate did not create the client.
	 */
	protected void startLocationUpdates() {
		Log.d(tag, "startLocationUpdates");
		if (mFusedLocationClient != null) {
			this.tracking_start = true;
			LocationRequest mLocationRequest = LocationRequest.create();
			mLocationRequest.setInterval(1000);
			mLocationRequest.setFastestInterval(1000);
			mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			mFusedLocationClient.requestLocationUpdates(mLocationRequest,
					locationCallback, Looper.getMainLooper());
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Updates stop on every pause, and onResume restarts them when requestingLocationUpdates
		// is set.
		stopLocationUpdates();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (requestingLocationUpdates) {
			startLocationUpdates();
		}
	}

	public void stopLocationUpdates() {
		if (mFusedLocationClient != null) {
			Log.d(tag, "stopLocationUpdates");
			mFusedLocationClient.removeLocationUpdates(locationCallback);
			tracking_start = false;
		}
	}

	/**
	 * Chooses the strongest exact alarm the API level offers: exact-while-idle from M, exact from
	 * KitKat, and plain set before that.
	 */
	public void setExactAndAllowWhileIdle(AlarmManager manager, int mode,
			long triggerAtMillis, PendingIntent operation) {
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
			manager.setExactAndAllowWhileIdle(mode, triggerAtMillis, operation);

		} else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)) {
			manager.setExact(mode, triggerAtMillis, operation);
		} else {
			manager.set(mode, triggerAtMillis, operation);

		}
	}

	/**
	 * A non-null location is stored. If tracking is running, updates are stopped, so each resume
	 * yields at most one fix from the update stream.
	 */
	public void onLocationChanged(Location location) {

		if (location != null) {
			mCurrentLocation = location;

			if (this.tracking_start == true) {
				stopLocationUpdates();
			}

		}

	}
}
