package com.ixremex.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.DatabaseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The signage display (program 2, run with SignageApplication): SignageConfigActivity's azan clock (GLSignageCore)
// and its handler of the renderer's messages, with its extras taken from meta_data (signage/venueid, venue/profile,
// the user the app's sign-in stored), and the display service OnceService. With no venue set it hosts the venue
// picker (SignageProfile, signed in first as the app signs in), whose "start signage" (400) sets the venue.
public class SignageActivity extends SignageConfigActivity {

	protected SignageProfile picker = null;
	protected LoginProcedure login = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DatabaseHandler helper = BravivexApplication.getHelper(this);
		String profile = helper.get_meta_data("venue", "profile");
		getIntent().putExtra("userid", helper.get_meta_data("profile", "user_id"));
		getIntent().putExtra("venueid", helper.get_meta_data("signage", "venueid"));
		getIntent().putExtra("json", profile.length() > 0 ? profile : "{}");
		super.onCreate(savedInstanceState);

		if (venueid.length() > 0) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				registerReceiver(updates, new IntentFilter("SERVICE_UPDATE"), Context.RECEIVER_NOT_EXPORTED);
			else
				registerReceiver(updates, new IntentFilter("SERVICE_UPDATE"));
			startService(new Intent(this, OnceService.class));
		} else if (userid.length() == 0) {
			setContentView(R.layout.activity_login);
			login = new LoginProcedure(this, "https://www.server.example/", "cafe");
			login.mHandler = mUpdateHandler;
			findViewById(R.id.register_button).setVisibility(View.GONE);
			findViewById(R.id.facebook_button).setVisibility(View.GONE);
			findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					findViewById(R.id.login_status).setVisibility(View.VISIBLE);
					findViewById(R.id.login_form).setVisibility(View.GONE);
					login.validate_identity(((EditText) findViewById(R.id.email)).getText().toString(), ((EditText) findViewById(R.id.password)).getText().toString());
				}
			});
		} else {
			setContentView(R.layout.like_activity);
			picker = new SignageProfile(this, findViewById(android.R.id.content), userid, "https://www.server.example/");
			picker.site = "apps";
			picker.signage_app = true;
			picker.mHandler = mUpdateHandler;
			picker.firstLoad();
			if (mCurrentLocation != null)
				picker.LocationChanged(mCurrentLocation);
		}
	}

	// the service's updates: the venue's configuration (update_type 1) gives the name, the clock format and the scroll text;
	// the zone's prayer table stored (83) is taken up by the clock; the banners ready on the display (2: {file, duration})
	// are the renderer's content
	protected BroadcastReceiver updates = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getIntExtra("update_type", 0) == 83) {
				mRenderer._mutex.lock();
				mRenderer.solatcalc.reloadOffset();
				mRenderer._mutex.unlock();
			}
			if (intent.getIntExtra("update_type", 0) == 2) {
				try {
					JSONArray banners = new JSONArray(intent.getStringExtra("jarray"));
					mRenderer._mutex.lock();
					mRenderer.jarray = banners;
					mRenderer._mutex.unlock();
				} catch (JSONException e) {
				}
			}
			if (intent.getIntExtra("update_type", 0) != 1)
				return;
			try {
				json = new JSONObject(intent.getStringExtra("json"));
				mRenderer.venue_name = json.optString("name");
				if (json.has("hour_format")) {
					Message msg = new Message();
					msg.what = 3004;
					msg.arg1 = json.optInt("hour_format") == 1 ? 0 : 1;
					mUpdateHandler.sendMessage(msg);
				}
				if (json.optString("scroll_text").length() > 0) {
					Message msg = new Message();
					msg.what = 409;
					msg.obj = new JSONObject().put("mesg", json.optString("scroll_text"));
					mUpdateHandler.sendMessage(msg);
				}
			} catch (JSONException e) {
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (venueid.length() > 0)
			unregisterReceiver(updates);
	}

	@Override
	public void onLocationChanged(Location location) {
		mCurrentLocation = location;
		if (location != null && picker != null)
			picker.LocationChanged(location);
	}

	@Override
	protected void activity_handleMessage(final Message msg) {
		if (msg.what == 44 && login != null) {
			JSONObject jobj = (JSONObject) msg.obj;
			if (jobj.optString("access").equals("OK")) {
				BravivexApplication.getHelper(this).save_meta_data("profile", "user_id", jobj.optString("ID"));
				startActivity(new Intent(this, SignageActivity.class));
				finish();
			} else {
				showMsg(jobj.optString("access"));
				findViewById(R.id.login_status).setVisibility(View.GONE);
				findViewById(R.id.login_form).setVisibility(View.VISIBLE);
			}
			return;
		}
		if (msg.what == 400 && picker != null) {
			// the picked venue: what OnceServiceCore reads, then the display
			JSONObject venue = (JSONObject) msg.obj;
			DatabaseHandler helper = BravivexApplication.getHelper(this);
			helper.save_meta_data("signage", "venueid", venue.optString("venueid"));
			helper.save_meta_data("venue", "profile", venue.toString());
			startActivity(new Intent(this, SignageActivity.class));
			finish();
			return;
		}
		super.activity_handleMessage(msg);
	}
}
