package com.ixremex.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;

// The clock themes of the signage (ClockThemeView): opened by SignageConfigActivity with userid,
// venueid and venue_admin; a theme taken for the venue ends it with RESULT_OK
public class ClockThemeActivity extends baseActivity {
	private ClockThemeView clockThemeView = null;
	private String userid = "";
	private String nearby_svr = "https://www.server.example/";
	private DataUpdateReceiver dataUpdateReceiver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scroller);
		actionBar.setSubtitle("Clock Themes");

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			userid = extras.getString("userid", "");
			clockThemeView = new ClockThemeView(this, findViewById(android.R.id.content), userid, nearby_svr);
			clockThemeView.venueid = extras.getString("venueid", "");
			clockThemeView.bfirst_loaded = false;
			clockThemeView.mHandler = mUpdateHandler;
			clockThemeView.firstLoad();
		}
	}

	@Override
	protected void activity_handleMessage(Message msg) {
		if (msg.what == 801) {	// theme saved for the venue
			setResult(RESULT_OK);
			finish();
		}
	}

	// progress of a theme download (DownloadQuran / DownloadQuranLollipop)
	private class DataUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (clockThemeView == null)
				return;
			String fileid = intent.getStringExtra("KEY");
			switch (intent.getIntExtra("result", 0)) {
				case 1000:
					clockThemeView.update_view_stop(fileid);
					break;
				case 1500:
					clockThemeView.update_view(fileid);
					break;
				case 2000:
					clockThemeView.start_update_view(fileid);
					break;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (dataUpdateReceiver == null)
			dataUpdateReceiver = new DataUpdateReceiver();
		registerReceiver(dataUpdateReceiver, new IntentFilter("DOWNLOAD_PROGRESS"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(dataUpdateReceiver);
	}
}
