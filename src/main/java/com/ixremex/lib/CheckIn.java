package com.ixremex.lib;

import android.content.Context;
import android.location.Location;
import android.view.View;

import com.bravivex.lib.coreAsync;

import org.json.JSONArray;

// The server side of a new post (ActivityGallery, ViewImageFull): the user's followings (5) and
// people search (62) for @mentions, and the check-in (55: the user, then the venues nearby).
// The answer is kept in json and the host is told with a message of the command (obj: the view it is for).
public class CheckIn extends coreAsync {
	public String country_code = "";
	public String searchtxt = "";
	public JSONArray json = null;
	public Location mCurrentLocation = null;
	protected String nearby_svr = "https://www.server.example/";
	protected String site = "apps";

	public CheckIn(Context acontext, boolean post, String auserid) {
		super(acontext, post);
		userid = auserid;
	}

	@Override
	protected String getUrl(int cmd, View obj) {
		String url = null;
		switch (cmd) {
			case 5:
				url = nearby_svr + site + "/sc_functions.php";
				querystr = "function_id=" + String.valueOf(5) + "&userid=" + userid + "&profile_id=" + userid
						+ "&mode=0&id=0";
				break;
			case 62:
				if (mCurrentLocation != null) {
					url = nearby_svr + site + "/sc_functions.php";
					querystr = "function_id=" + String.valueOf(62) + "&userid=" + userid + "&txt=" + android.net.Uri.encode(searchtxt)
							+ "&mode=0&id=0"
							+ "&lat=" + String.valueOf(mCurrentLocation.getLatitude())
							+ "&lng=" + String.valueOf(mCurrentLocation.getLongitude())
							+ "&country_code=" + country_code;
				}
				break;
			case 55:	// querystr set by the caller
				url = nearby_svr + site + "/sc_functions.php";
				break;
		}
		return url;
	}

	@Override
	protected void onPreAction(int cmd, View obj, JSONArray ajson) {
		json = ajson;
	}

	@Override
	protected void onPostAction(int cmd, View obj, boolean err) {
		if (!err)
			send_message(cmd, obj, null);
	}
}
