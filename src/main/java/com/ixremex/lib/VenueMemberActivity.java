/*
 * Builds the venue members screen. It reads userid, venueid and a JSON string from the launching
 * intent, picks one of two server base URLs, and hands them to a VenueMemberView before calling
 * firstLoad. A location fix delivered through baseActivity's onLocationChanged is forwarded to
 * that view.
 */
package com.ixremex.lib;

import android.location.Location;
import android.os.Bundle;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class VenueMemberActivity extends baseActivity {
	private VenueMemberView venueMemberView=null;

	private String userid="";
	private String nearby_svr="https://www.venue-svr.example/";
	private String nearby_svr2="https://www.venue-svr.example/";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.like_activity);
		actionBar.setSubtitle("Members");

		activate_ads();
		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			userid=extras.getString("userid");
			// nextInt(2) returns 0 or 1, so nearby_svr2 replaces the default about half the time.
			if (new Random().nextInt(2) + 0==1) nearby_svr=nearby_svr2;
			venueMemberView=new VenueMemberView(this,findViewById(android.R.id.content),userid,nearby_svr);
			venueMemberView.venueid=extras.getString("venueid","");
			// A missing or unparsable json extra raises JSONException, which is swallowed. The
			// view's member status, level and venue type then keep their defaults, and firstLoad
			// still runs.
			try {
				JSONObject jo = new JSONObject(extras.getString("json","")); 
				venueMemberView.my_user_member_status=jo.optInt("member_status");
				venueMemberView.my_user_level=jo.optInt("my_user_level");
				venueMemberView.venue_type_id=jo.optInt("venue_type_id");
			} catch (JSONException e) {}
			venueMemberView.firstLoad();
		}
	}
	
	@Override
	public void onLocationChanged(Location location) {
		mCurrentLocation=location;
		// Updates stop after the first non-null fix. The view exists only when the intent carried
		// extras, hence the null check.
		if (mCurrentLocation!=null) { 
			this.stopLocationUpdates(); 
			if (venueMemberView!=null) venueMemberView.LocationChanged(mCurrentLocation);
		}
	}
}
