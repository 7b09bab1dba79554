/*
 * Lets the user pick a venue and return it to the calling activity. A ChooseVenue list is created
 * in search mode with list type 63 and loaded immediately. The search button passes URL-encoded
 * text to do_search, and the first location fix runs one automatic empty search. Message 100 hands
 * the chosen venue back as JSON in the "obj" extra and closes the screen.
 */
package com.ixremex.lib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class NewEventActivity extends baseActivity {
    private ChooseVenue myFinderProfile;
    /**
     * Server address passed to the ChooseVenue constructor.
     */
    private String nearby_svr = "https://www.cafe-host.example/";
    private String userid = "";
    /**
     * Ensures the location-triggered search runs only once.
     */
    private boolean auto_search = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_event_activity);
        actionBar.setSubtitle("Venue Event");
        activate_ads();
        Bundle extras = getIntent().getExtras();
        // The venue list and the search button are only set up when the starting intent carries
        // extras.
        if (extras != null) {
            userid = extras.getString("userid", "");
            myFinderProfile = new ChooseVenue(this, findViewById(android.R.id.content),userid,nearby_svr);
            myFinderProfile.site = "apps";
            // APP_ID is static, so this value applies to every ChooseVenue instance.
            ChooseVenue.APP_ID = extras.getString("APP_ID", "mymasjid");

            // Gives ChooseVenue the activity's handler so it can post messages back to this
            // screen.
            myFinderProfile.mHandler = mUpdateHandler;

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // The stored country code is used, with "MY" when none has been saved.
            myFinderProfile.country_code = settings.getString("countrycode", "MY");
            myFinderProfile.search_venue = true;
            // list_type is set to 63 before firstLoad so the first load already uses venue-search
            // mode.
            myFinderProfile.list_type = 63;
            myFinderProfile.firstLoad();

            EditText et_search_txt = findViewById(R.id.edit_search);
            et_search_txt.setHint("Select Venue");
            final ImageButton id_search = (ImageButton) findViewById(R.id.id_search);
            id_search.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Searches are ignored while the list is still loading.
                    if(myFinderProfile.bloading) return;
                    EditText edtSend = (EditText) findViewById(R.id.edit_search);
                    // Empty text is rejected unless the list is in mode 63, where an empty search
                    // is allowed.
                    if (edtSend.getText().toString().length() == 0 && myFinderProfile.list_type!=63) {
                        myFinderProfile.showMsg("Please enter text!");
                    } else {
                        try {
                            // The text is URL-encoded for the query string: "cafe latte" becomes
                            // "cafe+latte".
                            String searchtxt = URLEncoder.encode(edtSend.getText().toString(), "UTF-8");
                            myFinderProfile.searchtxt = searchtxt;
                            myFinderProfile.do_search();
                        } catch (UnsupportedEncodingException ex) {

                        }
                    }
                }
            });
        }
    }

    @Override
    protected void activity_handleMessage(Message msg) {
        try {
            // Message 100 carries the selected venue's JSONObject. It is returned as a string
            // extra and the activity finishes. Any exception, such as a different object type in
            // msg.obj, is swallowed and the activity stays open.
            if (msg.what == 100) {
                JSONObject jo = (JSONObject) msg.obj;
                setResult(RESULT_OK, new Intent().putExtra("obj", jo.toString()));
                finish();
            }
        }catch(Exception e)
        {

        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // New location has now been determined.
        mCurrentLocation = location;
        // A null fix is ignored, and location updates keep running until a real fix arrives.
        if (location != null) {
            // One fix is enough, so updates stop after the first one.
            stopLocationUpdates();
            if(!auto_search) {
                auto_search = true;
                // The location is handed over before the search runs, and searchtxt is cleared, so
                // the automatic search is an empty query around the new position.
                myFinderProfile.LocationChanged(mCurrentLocation);
                myFinderProfile.searchtxt = "";
                myFinderProfile.do_search();
            }
        }
    }
}
