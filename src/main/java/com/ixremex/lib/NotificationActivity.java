/*
 * Shows the signed-in user's notifications. onCreate reads the userid and appid extras, builds a
 * NotificationProfile over the whole content view, configures it and calls firstLoad. The same
 * mUpdateHandler is handed to the profile. Message codes 3000 and 4000 each carry a JSON
 * notification and open an appointment-change screen or a detail screen for it. A result for
 * request 3000 removes the profile's viewobj. The first usable location fix stops updates and is
 * forwarded to the profile.
 */
package com.ixremex.lib;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONObject;

public class NotificationActivity extends baseActivity {
    private String userid = "", appid="";
    private FirebaseAnalytics mFirebaseAnalytics;
    private NotificationProfile myNotificationProfile;
    private String nearby_svr = "https://www.server.example/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.like_activity);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        actionBar.setSubtitle("Notification");

        activate_ads();

        // With no extras the method returns here, so myNotificationProfile stays null;
        // onLocationChanged checks for that null.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            return;
        }

        userid = extras.getString("userid");
        // appid falls back to an empty string, but userid has no default and may be null, which
        // onLocationChanged guards against.
        appid = extras.getString("appid","");

        myNotificationProfile = new NotificationProfile(this,
                findViewById(android.R.id.content), userid, nearby_svr, 38, 0, 0);
        myNotificationProfile.mHandler = mUpdateHandler;
        myNotificationProfile.site="apps";
        myNotificationProfile.appid=appid;

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this.getApplicationContext());
        // Uses the stored "countrycode" preference, or "MY" when none has been saved.
        myNotificationProfile.country_code = prefs.getString("countrycode", "MY");

        // Called last, after the handler, site, appid and country_code have all been assigned.
        myNotificationProfile.firstLoad();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 3000 is the request code used when MakeAppointmentActivity is started below; only a
        // RESULT_OK return removes the view.
        if (requestCode == 3000 && resultCode == Activity.RESULT_OK) {
            if (myNotificationProfile.viewobj != null) {
                myNotificationProfile.rl.removeView(myNotificationProfile.viewobj);
                myNotificationProfile.viewobj = null;
            }
        }
    }

    @Override
    protected void activity_handleMessage(Message msg) {
        // Any exception, such as a missing or non-JSONObject msg.obj, is caught and the message is
        // then ignored.
        try {
            Log.d("actif", "activity_handleMessage:" + msg.what);
            switch (msg.what) {
                case 3000: { // from notification
                    JSONObject jso = (JSONObject) msg.obj;
                    Intent intent = new Intent(NotificationActivity.this, MakeAppointmentActivity.class);
                    // The "userid" extra carries the notification's request_id, not this
                    // activity's userid.
                    intent.putExtra("userid", jso.optString("request_id"));
                    intent.putExtra("jso", jso.toString());
                    intent.putExtra("notify_id", jso.optInt("notify_id"));
                    intent.putExtra("change", true);
                    intent.putExtra("venueid", jso.optString("venueid"));
                    startActivityForResult(intent, 3000);
                }
                break;
                case 4000: { // from notification
                    JSONObject jso = (JSONObject) msg.obj;
                    Intent intent = new Intent(NotificationActivity.this, MoreDetailNotificationActivity.class);
                    intent.putExtra("userid", userid);
                    // The id is read from the "idd" key; optInt yields 0 when the key is missing.
                    intent.putExtra("id", jso.optInt("idd"));
                    intent.putExtra("notify_type", jso.optInt("notify_type"));
                    startActivityForResult(intent, 4000);
                }
                break;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        mCurrentLocation = location;
        if (userid == null)
            return;
        // Updates stop after the first fix that arrives with a non-empty userid, so the profile
        // receives that one location.
        if (mCurrentLocation != null && userid.length() > 0) {
            stopLocationUpdates();
            if (myNotificationProfile != null)
                myNotificationProfile.LocationChanged(mCurrentLocation);
        }
    }
}
