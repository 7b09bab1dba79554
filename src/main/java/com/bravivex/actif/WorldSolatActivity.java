package com.bravivex.actif;

import android.location.Location;
import android.os.Bundle;

import com.bravivex.lib.BravivexApplication;
import com.ixremex.lib.baseActivity;

// Hosts WorldSolatProfile (the drawer's world prayer times), opened with userid; the screen loads at the first location fix
public class WorldSolatActivity extends baseActivity  {

	private WorldSolatProfile worldsolat=null;
	private String userid = "";
	private String nearby_svr = "https://www.server.example/";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		setContentView(R.layout.like_activity);
		actionBar.setSubtitle("World Prayer Times");
		activate_ads();
		  
	    Bundle bundle = getIntent().getExtras();
	    if (bundle != null) {
	    	userid = bundle.getString("userid");
	    	worldsolat = new WorldSolatProfile(this, findViewById(android.R.id.content), userid, nearby_svr);
	    	worldsolat.search_svr = BravivexApplication.getHelper(this).get_solat_svr();
	    	worldsolat.mWidth = getResources().getDisplayMetrics().widthPixels;
	    	worldsolat.mHandler = mUpdateHandler;
	    	onLocationChanged(mCurrentLocation);
	    }
	}

	@Override
	public void onLocationChanged(Location location) {
		mCurrentLocation = location;
		if (mCurrentLocation != null && worldsolat != null) {
			stopLocationUpdates();
			worldsolat.LocationChanged(location);
		}
	}
}
