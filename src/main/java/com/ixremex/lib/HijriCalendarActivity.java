package com.ixremex.lib;

import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;

// Hosts HijriCalendarProfile (the drawer's Hijri calendar), opened with userid; the screen loads at the first location fix
public class HijriCalendarActivity extends baseActivity  {

	private HijriCalendarProfile hijricalendar=null;
	private String userid = "";
	private String nearby_svr = "https://www.solat-server.example/";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		setContentView(R.layout.like_activity);
		actionBar.setSubtitle("Hijri Calendar");
		activate_ads();
		  
	    Bundle bundle = getIntent().getExtras();
	    if (bundle != null) {
	    	userid = bundle.getString("userid");
	    	hijricalendar = new HijriCalendarProfile(this, findViewById(android.R.id.content), userid, nearby_svr);
	    	hijricalendar.countrycode = PreferenceManager.getDefaultSharedPreferences(this).getString("countrycode", "MY");
	    	hijricalendar.mWidth = getResources().getDisplayMetrics().widthPixels;
	    	hijricalendar.mHandler = mUpdateHandler;
	    	onLocationChanged(mCurrentLocation);
	    }
	}

	@Override
	public void onLocationChanged(Location location) {
		mCurrentLocation = location;
		if (mCurrentLocation != null && hijricalendar != null) {
			stopLocationUpdates();
			hijricalendar.lat = location.getLatitude();
			hijricalendar.lng = location.getLongitude();
			hijricalendar.LocationChanged(location);
		}
	}
}
