/*
 * Shows the nearby cafe list beside a Google map and mirrors each load onto the map. onCreate
 * builds a NearbyCafe over the content view, and onLocationChanged passes location fixes to it.
 * Messages with what 100 drive the markers: arg1 101 resets the map, 100 adds one venue and 102
 * marks the user again and centres the camera.
 */
package com.ixremex.lib;

import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONObject;

public class NearbyCafeActivity extends baseActivity implements
		OnMapReadyCallback {

	private NearbyCafe myNearbyCafe = null;

	public GoogleMap mGoogleMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nearbymosque);

		// Empty key, user and JSON strings and zero coordinates are passed; the list works from
		// the location fixes passed on later.
		myNearbyCafe = new NearbyCafe(savedInstanceState, this,
				findViewById(android.R.id.content), "", "", "", 0, 0);
	}

	/**
	 * Also acts as a flag: it is non-null only after a nearby-mode reset, which allows venue
	 * markers to be added.
	 */
	private MarkerOptions marker = null;

	@Override
	protected void activity_handleMessage(Message msg) {
		// Any exception is swallowed, including the NullPointerException raised when the map is
		// not ready yet or no location is known.
		try {

			if (msg.what == 100) {
				if (msg.arg1 == 100) {
					// In search mode arg1 101 leaves this null, so search results are listed but
					// not plotted.
					if (marker != null) {
						JSONObject jo = (JSONObject) msg.obj;

						marker = new MarkerOptions()
								.position(
										new LatLng(Double.valueOf(jo
												.optString("lat")), Double
												.valueOf(jo.optString("lng"))))
								.title(jo.optString("name") + ", "
										+ jo.optString("locality"));

						// Venues without the order flow ("1") get the plain icon; ready ones get
						// the second drawable.
						if (!jo.optString("order_flow_ready").equals("1"))
							marker.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.ic_icon));
						else
							marker.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.loc_res2));

						mGoogleMap.addMarker(marker);

					}

				} else if (msg.arg1 == 101) // preaction
				{
					marker = null;

					// The map is cleared and the user re-marked only in nearby mode; search
					// results leave the map unchanged.
					if (!myNearbyCafe.bSearch) {
						mGoogleMap.clear();
						marker = new MarkerOptions()
								.position(
										new LatLng(mCurrentLocation
												.getLatitude(),
												mCurrentLocation.getLongitude()))
								.title("");
						marker.icon(BitmapDescriptorFactory
								.defaultMarker(330.0f));

						mGoogleMap.addMarker(marker);
					}
				} else if (msg.arg1 == 102) // post action
				{
					MarkerOptions options = new MarkerOptions().position(
							new LatLng(mCurrentLocation.getLatitude(),
									mCurrentLocation.getLongitude()))
							.title("");
					options.icon(BitmapDescriptorFactory
							.defaultMarker(330.0f));
					mGoogleMap.addMarker(options);

					// Centres on the user at zoom 15 after every load.
					CameraPosition cameraPosition = new CameraPosition.Builder()
							.target(new LatLng(mCurrentLocation.getLatitude(),
									mCurrentLocation.getLongitude())).zoom(15)
							.build();
					mGoogleMap.animateCamera(CameraUpdateFactory
							.newCameraPosition(cameraPosition));

				}

			}
		} catch (Exception ex) {

		}
	}

	@Override
	public void onMapReady(GoogleMap gMap) {
		mGoogleMap = gMap;
		// Below API 23 location permission is granted at install time, so no runtime check is
		// needed.
		boolean areFineLocationPermissionsGranted = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M
				|| checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED;
		if (areFineLocationPermissionsGranted)
			mGoogleMap.setMyLocationEnabled(true);

	}

	@Override
	public void onLocationChanged(Location location) {
		// Updates stop after the first fix, so the list loads for one position until updates are
		// started again.
		stopLocationUpdates();
		mCurrentLocation = location;

		if (myNearbyCafe != null)
			myNearbyCafe.LocationChanged(mCurrentLocation);
	}
}
