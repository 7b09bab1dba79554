/*
 * Shows a BookmarkProfile list in the activity's content view, with a "Bookmarks" subtitle and ads
 * turned on. The list is built only when the intent has extras; it takes userid and an optional
 * mode from them, plus the country code from default shared preferences ("MY" if unset). The first
 * location fix that arrives while userid is non-empty stops location updates and is forwarded to
 * the list.
 */
package com.ixremex.lib;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

public class BookmarkActivity extends baseActivity {
	
    private BookmarkProfile myBookmarkProfile;
    
	private String userid = "";	
	private String nearby_svr = "https://www.appserver.example/";
	private FirebaseAnalytics mFirebaseAnalytics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.like_activity);
	    mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
	    
	    actionBar.setSubtitle("Bookmarks");
	    activate_ads();
	      
	    Bundle extras = getIntent().getExtras(); 
	      
		if(extras != null) {	   					
	    	userid = extras.getString("userid");	    	
		    	
	    	myBookmarkProfile = new BookmarkProfile(BookmarkActivity.this,findViewById(android.R.id.content),userid,nearby_svr);
	    	// mode_style defaults to 0 when the extra is absent.
	    	myBookmarkProfile.mode_style = extras.getInt("mode",0);    			
	    	myBookmarkProfile.mHandler = mUpdateHandler;		    	
	    	myBookmarkProfile.site = "apps";		    	
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());		 
	    	myBookmarkProfile.country_code = prefs.getString("countrycode", "MY");	    	    			
	    	myBookmarkProfile.firstLoad();   				
			}		
	}
	
	@Override
	public void onLocationChanged(Location location) {
			
		mCurrentLocation = location;
		
		// Updates keep running while userid is empty; once it is set, the first fix stops them, so
		// the list gets one location.
		if(mCurrentLocation != null && userid.length()>0) {
			stopLocationUpdates();
	        if(myBookmarkProfile != null)
	        	myBookmarkProfile.LocationChanged(mCurrentLocation);			
			}
	}
	


}
