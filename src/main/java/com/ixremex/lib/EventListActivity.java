package com.ixremex.lib;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;

// The events of a venue (EventList): opened with userid, venueid, venue_name, lat, lng and readonly
public class EventListActivity extends simpleActivity {
	private EventList eventlist = null;
	private String userid = "";
	private String nearby_svr = "https://www.server.example/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scroller);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			userid = extras.getString("userid", "");
			actionBar.setSubtitle(extras.getString("venue_name", "Events"));
			eventlist = new EventList(this, findViewById(android.R.id.content), userid, nearby_svr);
			eventlist.site = "apps";
			eventlist.venueid = extras.getString("venueid", "");
			eventlist.readony = extras.getBoolean("readonly", true);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			eventlist.country_code = prefs.getString("countrycode", "MY");
			// the caller's location starts the first load
			Location location = new Location("caller");
			location.setLatitude(extras.getDouble("lat", 0));
			location.setLongitude(extras.getDouble("lng", 0));
			eventlist.LocationChanged(location);
		}
	}
}
