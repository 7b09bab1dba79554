/*
 * Shows the signage options screen for the user and venue named in the launching intent's extras,
 * using a SignageProfile built over the content view that shares mUpdateHandler and starts with
 * firstLoad. Location fixes are stored, and once a userid is known each one stops further updates
 * before it is passed to the profile.
 */
package com.bravivex.actif;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.ixremex.lib.baseActivity;

public class SignageOptionActivity extends baseActivity {

    private String userid = "";
    private String venueid = "";
    private String nearby_svr = "https://www.service.example/";

    protected SignageProfile signageProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.like_activity);
        actionBar.setSubtitle("Signage Options");

        activate_ads();

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            userid = extras.getString("userid","");
            venueid = extras.getString("venueid","");


            // The profile is built only when extras exist, so signageProfile can be null, and
            // onLocationChanged checks for that.
            signageProfile = new SignageProfile(this, findViewById(android.R.id.content), userid, nearby_svr, false);
            signageProfile.mHandler = mUpdateHandler;
            signageProfile.venueid = venueid;
            signageProfile.site = "apps";
            signageProfile.firstLoad();

        }

    }

    @Override
    public void onLocationChanged(Location location) {
        mCurrentLocation = location;
        if ( location !=null) {
            // Fixes are only recorded until a userid is set; after that each accepted fix stops
            // location updates and is passed on to the profile.
            if (userid.length() > 0) {
                Log.e("LOG", "position: " + location.getLatitude() + ", "
                        + location.getLongitude() + " accuracy: "
                        + location.getAccuracy());

                stopLocationUpdates();
                if (signageProfile != null)
                    signageProfile.LocationChanged(mCurrentLocation);


            }
        }
    }
}
