package com.ixremex.lib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import java.util.Iterator;

import org.json.JSONObject;

// The search of the bottom bar (FinderProfile): people, venues, speakers, events and doctors.
// Opened with userid and APP_ID; the chosen tab comes back as a message of its list command.
public class FindActivity extends baseActivity {
	private FinderProfile finderprofile = null;
	private String userid = "";
	private String nearby_svr = "https://www.server.example/";
	private boolean auto_search = false;
	private ArrayAdapter<String> keywords = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find);
		actionBar.setSubtitle("Search");

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			userid = extras.getString("userid", "");
			finderprofile = new FinderProfile(this, findViewById(android.R.id.content), userid, nearby_svr);
			finderprofile.site = "apps";
			FinderProfile.APP_ID = extras.getString("APP_ID", "mymasjid");
			finderprofile.mHandler = mUpdateHandler;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			finderprofile.country_code = prefs.getString("countrycode", "MY");
			finderprofile.list_type = 63;
			finderprofile.firstLoad();

			keywords = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line);
			((AutoCompleteTextView) findViewById(R.id.edit_search)).setAdapter(keywords);
			findViewById(R.id.id_search).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					search(true);
				}
			});
		}
	}

	// the list of the current tab for the text of the search line; only venues are listed without a text
	private void search(boolean tell) {
		if (finderprofile.bloading || finderprofile.mCurrentLocation == null)
			return;
		String text = ((AutoCompleteTextView) findViewById(R.id.edit_search)).getText().toString();
		if (text.length() == 0 && finderprofile.list_type != 63) {
			if (tell)
				finderprofile.showMsg("Please enter text!");
			return;
		}
		finderprofile.searchtxt = text;	// getUrl encodes it
		finderprofile.do_search();
	}

	@Override
	protected void activity_handleMessage(Message msg) {
		switch (msg.what) {
			case 62:
			case 63:
			case 65:
			case 117:
			case 148:
				search(false);
				break;
			case 172: {	// the search keywords: offered while typing
				JSONObject jso = (JSONObject) msg.obj;
				Iterator<String> keys = jso.keys();
				while (keys.hasNext()) {
					String value = jso.optString(keys.next());
					if (value.length() > 0 && keywords.getPosition(value) < 0)
						keywords.add(value);
				}
				break;
			}
			case 1000: {	// a doctor: make an appointment
				JSONObject jso = (JSONObject) msg.obj;
				Intent intent = new Intent(this, MakeAppointmentActivity.class);
				intent.putExtra("userid", userid);
				intent.putExtra("venueid", jso.optString("venueid", finderprofile.venueid));
				intent.putExtra("jso", jso.toString());
				startActivity(intent);
				break;
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		mCurrentLocation = location;
		if (mCurrentLocation != null) {
			stopLocationUpdates();
			if (finderprofile != null && !auto_search) {
				auto_search = true;
				finderprofile.LocationChanged(mCurrentLocation);
				finderprofile.searchtxt = "";
				finderprofile.do_search();
			}
		}
	}
}
