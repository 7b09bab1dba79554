package com.ixremex.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.bravivex.lib.MyScrollView;
import com.bravivex.lib.genericScroller;

import org.json.JSONObject;

// A speaker (GET_SPEAKER_PROFILE): opened from the speaker list of MoreDetailProfile with the speaker's id and userid
public class SpeakerListActivity extends baseActivity {
	private SpeakerList speakerList = null;
	private String userid = "";
	private String nearby_svr = "https://www.server.example/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scroller);
		actionBar.setSubtitle("Speaker");

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			userid = extras.getString("userid", "");
			speakerList = new SpeakerList(this, findViewById(android.R.id.content), userid, nearby_svr);
			speakerList.speaker_id = extras.getInt("id", 0);
			speakerList.firstLoad();
		}
	}

	// the speaker's entries, shown like the speaker rows of MoreDetailProfile
	static class SpeakerList extends genericScroller {
		int speaker_id = 0;

		SpeakerList(Context acontext, View view, String auserid, String anearby_svr) {
			super(acontext, view, (MyScrollView) view.findViewById(R.id.fragment_scroll_id),
					(LinearLayout) view.findViewById(R.id.big_frame), auserid, anearby_svr);
			init_cmd = BravivexCore.GET_SPEAKER_PROFILE;
			list_type = init_cmd;
			top_scroll = false;
			bot_scroll = false;
		}

		@Override
		protected boolean firstload_cond() {
			return (!bfirst_loaded && !bloading && speaker_id > 0);
		}

		@Override
		protected String getUrl(int cmd, View obj) {
			if (cmd != BravivexCore.GET_SPEAKER_PROFILE)
				return null;
			querystr = "function_id=" + String.valueOf(cmd) + "&userid=" + userid + "&id=" + String.valueOf(speaker_id);
			return nearby_svr + "apps/sc_functions.php";
		}

		@Override
		protected View InsertLayer(int cmd, JSONObject jsonObj) {
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = li.inflate(R.layout.speaker_item_list, null);
			v.setTag(jsonObj);
			AQuery query = new AQuery(v);
			if (jsonObj.has("url_link")) {
				BitmapAjaxCallback callback = new BitmapAjaxCallback() {
					@Override
					public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
						if (bm != null)
							iv.setImageBitmap(GLClockDesign.getCirclularBitmap(bm));
					}
				};
				callback.url(jsonObj.optString("url_link")).animation(-1).ratio(1.0f);
				query.id(R.id.profile_img).image(callback);
			}
			query.id(R.id.speaker_name).text(jsonObj.optString("speaker_name"));
			query.id(R.id.speaker_desc).text(jsonObj.optString("details"));
			return v;
		}
	}
}
