package com.ixremex.lib;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;

import org.json.JSONObject;

// The detail of a notification (NotificationProfile with GET_NOTIFICATION_DETAIL, 166):
// opened from NotificationActivity with userid, id and notify_type
public class MoreDetailNotificationActivity extends baseActivity {
	private NotificationProfile myNotificationProfile = null;
	private String userid = "";
	private String nearby_svr = "https://www.server.example/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scroller);
		actionBar.setSubtitle("Notification");

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			userid = extras.getString("userid", "");
			myNotificationProfile = new NotificationProfile(this, findViewById(android.R.id.content), userid, nearby_svr,
					BravivexCore.GET_NOTIFICATION_DETAIL, extras.getInt("id", 0), extras.getInt("notify_type", 0));
			myNotificationProfile.mHandler = mUpdateHandler;
			myNotificationProfile.site = "apps";
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			myNotificationProfile.country_code = prefs.getString("countrycode", "MY");
			myNotificationProfile.firstLoad();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 3000 && resultCode == Activity.RESULT_OK) {
			if (myNotificationProfile.viewobj != null) {
				myNotificationProfile.rl.removeView(myNotificationProfile.viewobj);
				myNotificationProfile.viewobj = null;
			}
			setResult(RESULT_OK);
		}
	}

	@Override
	protected void activity_handleMessage(Message msg) {
		if (msg.what == 3000) {	// an appointment request: answer it
			JSONObject jso = (JSONObject) msg.obj;
			Intent intent = new Intent(this, MakeAppointmentActivity.class);
			intent.putExtra("userid", jso.optString("request_id"));
			intent.putExtra("jso", jso.toString());
			intent.putExtra("notify_id", jso.optInt("notify_id"));
			intent.putExtra("change", true);
			intent.putExtra("venueid", jso.optString("venueid"));
			startActivityForResult(intent, 3000);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		mCurrentLocation = location;
		if (mCurrentLocation != null && userid.length() > 0) {
			stopLocationUpdates();
			if (myNotificationProfile != null)
				myNotificationProfile.LocationChanged(mCurrentLocation);
		}
	}
}
