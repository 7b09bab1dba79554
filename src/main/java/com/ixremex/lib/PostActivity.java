package com.ixremex.lib;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.EditText;

// One post with its comments (PostDetail): opened with post_ID and userid
public class PostActivity extends baseActivity {
	private PostDetail postdetail = null;
	private String userid = "";
	private String nearby_svr = "https://www.server.example/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scroller);
		actionBar.setSubtitle("Post");

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			userid = extras.getString("userid", "");
			postdetail = new PostDetail(this, findViewById(android.R.id.content), userid, nearby_svr);
			postdetail.post_ID = extras.getInt("post_ID");
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			postdetail.country_code = prefs.getString("countrycode", "MY");
			postdetail.bfirst_loaded = false;
			postdetail.mHandler = mUpdateHandler;
			postdetail.firstLoad();
		}
	}

	@Override
	protected void activity_handleMessage(Message msg) {
		// 62: the people found for an @mention in a comment
		if (msg.what == 62 && msg.obj != null && postdetail.softnetclass.jarray != null && postdetail.softnetclass.jarray.length() > 0)
			postdetail.softnetclass.show_user_info(postdetail.softnetclass.jarray, (EditText) msg.obj);
	}

	@Override
	public void onLocationChanged(Location location) {
		mCurrentLocation = location;
		if (mCurrentLocation != null) {
			stopLocationUpdates();
			if (postdetail != null)
				postdetail.LocationChanged(mCurrentLocation);
		}
	}
}
