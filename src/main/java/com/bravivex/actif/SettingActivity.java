package com.bravivex.actif;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;

import com.ixremex.lib.baseActivity;

// The settings hub of the bottom bar (SettingProfile): opened by MainActivity with userid and
// waktu_solat; each setting line opens its screen, and a logout ends with RESULT_OK (MainActivity closes)
public class SettingActivity extends baseActivity {
	private SettingProfile settingProfile = null;
	private String userid = "";
	private String nearby_svr = "https://www.server.example/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scroller);
		actionBar.setSubtitle("Settings");

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			userid = extras.getString("userid", "");
			settingProfile = new SettingProfile(this, findViewById(android.R.id.content), userid, nearby_svr, false);
			settingProfile.waktu_solat = extras.getBoolean("waktu_solat", false);
			settingProfile.site = "apps";
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			settingProfile.country_code = prefs.getString("countrycode", "MY");
			settingProfile.mHandler = mUpdateHandler;
			settingProfile.firstLoad();
		}
	}

	@Override
	protected void activity_handleMessage(Message msg) {
		switch (msg.what) {
			case 3:		// prayer time adjustments
				startActivity(new Intent(this, SolatTimeOffset.class));
				break;
			case 4:
				startActivity(new Intent(this, NotificationOptions.class));
				break;
			case 5: {	// find the location again now (LocationReceiver, the location alarm of MainActivity)
				Intent intent = new Intent(getApplicationContext(), LocationReceiver.class);
				intent.putExtra("force_update", true);
				intent.putExtra("force_config", true);
				sendBroadcast(intent);
				settingProfile.showMsg("Please wait ...");
				break;
			}
			case 6:
				startActivity(new Intent(this, RingeModeSilent.class));
				break;
			case 7:
				startActivity(new Intent(this, QiblaDirection.class));
				break;
			case 8:
				startActivity(new Intent(this, NotificationSettings.class));
				break;
			case 9:		// display and location settings
			case 10:
				startActivity(new Intent(this, Themes.class));
				break;
			case 9000:	// logged out
				setResult(RESULT_OK);
				finish();
				break;
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		mCurrentLocation = location;
		if (mCurrentLocation != null) {
			stopLocationUpdates();
			if (settingProfile != null)
				settingProfile.LocationChanged(mCurrentLocation);
		}
	}
}
