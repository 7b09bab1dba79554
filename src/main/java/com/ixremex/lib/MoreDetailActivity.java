package com.ixremex.lib;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;

// The user's own venues (71), menu items (52), events (25) or ratings (24) from the settings hub:
// MoreDetailProfile with the command of extra "cmd", titled with "desc"
public class MoreDetailActivity extends baseActivity {
	private MoreDetailProfile moreDetailProfile = null;
	private String userid = "";
	private String nearby_svr = "https://www.server.example/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scroller);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			userid = extras.getString("userid", "");
			actionBar.setSubtitle(extras.getString("desc", ""));
			moreDetailProfile = new MoreDetailProfile(this, findViewById(android.R.id.content), userid, nearby_svr, extras.getInt("cmd", 71));
			moreDetailProfile.profile_id = userid;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			moreDetailProfile.country_code = prefs.getString("countrycode", "MY");
			moreDetailProfile.bfirst_loaded = false;
			moreDetailProfile.mHandler = mUpdateHandler;
			moreDetailProfile.firstLoad();
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		mCurrentLocation = location;
		if (mCurrentLocation != null) {
			stopLocationUpdates();
			if (moreDetailProfile != null)
				moreDetailProfile.LocationChanged(mCurrentLocation);
		}
	}
}
