package com.bravivex.actif;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixremex.lib.simpleActivity;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

// A place for the prayer times, chosen on the map (tap) or by name (search). Done returns lat, lng
// and, with extra geocode, the place's locality (Themes stores them as LAT, LONG and CITY).
public class SearchByMap extends simpleActivity implements OnMapReadyCallback {
	private GoogleMap mGoogleMap = null;
	private Marker marker = null;
	private LatLng chosen = null;
	private String locality = "";
	private boolean geocode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_by_map);
		actionBar.setSubtitle("Location");
		geocode = getIntent().getBooleanExtra("geocode", false);

		((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.search_map)).getMapAsync(this);
		findViewById(R.id.id_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search(((EditText) findViewById(R.id.edit_search)).getText().toString());
			}
		});
		findViewById(R.id.map_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (chosen == null) {
					showMsg("Please choose a place on the map");
					return;
				}
				Intent intent = new Intent();
				intent.putExtra("lat", chosen.latitude);
				intent.putExtra("lng", chosen.longitude);
				intent.putExtra("locality", locality);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	@Override
	public void onMapReady(GoogleMap map) {
		mGoogleMap = map;
		mGoogleMap.getUiSettings().setZoomControlsEnabled(true);
		mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latLng) {
				choose(latLng);
			}
		});
	}

	private void search(String name) {
		if (name.length() == 0)
			return;
		try {
			List<Address> found = new Geocoder(this, Locale.getDefault()).getFromLocationName(name, 1);
			if (found == null || found.isEmpty()) {
				showMsg("Not found: " + name);
				return;
			}
			choose(new LatLng(found.get(0).getLatitude(), found.get(0).getLongitude()));
		} catch (IOException e) {
			showMsg("Search not available");
		}
	}

	// marks the place and, with geocode, names it
	private void choose(LatLng latLng) {
		chosen = latLng;
		locality = "";
		if (geocode) {
			try {
				List<Address> found = new Geocoder(this, Locale.getDefault()).getFromLocation(latLng.latitude, latLng.longitude, 1);
				if (found != null && !found.isEmpty() && found.get(0).getLocality() != null)
					locality = found.get(0).getLocality();
			} catch (IOException e) {
			}
		}
		((TextView) findViewById(R.id.map_place)).setText(String.format(Locale.ENGLISH, "%s %.5f, %.5f", locality, latLng.latitude, latLng.longitude));
		if (mGoogleMap != null) {
			if (marker != null)
				marker.remove();
			marker = mGoogleMap.addMarker(new MarkerOptions().position(latLng).title(locality));
			mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12));
		}
	}
}
