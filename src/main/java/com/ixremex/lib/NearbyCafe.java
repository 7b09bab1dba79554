/*
 * Lists nearby cafe venues as cards in a scrolling list built on baseScroller, and can switch to a
 * text search instead. getUrl picks the nearby-listing or the search endpoint from bSearch and the
 * current location. Each returned JSON item goes through onPreprocess and InsertLayer, which fills
 * a card that opens CafeActivity when tapped. The item array, each item and the root view are
 * handed to the host through send_message with what 100 and arg1 101, 100 and 102, in that order.
 * bSearch is set by the search button and cleared in onPostAction, so a search lasts for one load
 * only.
 */
package com.ixremex.lib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.bravivex.lib.MyScrollView;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.baseScroller;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class NearbyCafe extends baseScroller {

	/**
	 * Default base address; the constructor replaces it with the server returned by the
	 * application's DatabaseHandler.
	 */
	private String nearby_svr = "https://www.cafe-service.example/";
	static SharedPreferences settings;

	public RelativeLayout search_layout = null;
	public boolean bSearch = false;
	/**
	 * Raw search text kept for getUrl, which URL-encodes it.
	 */
	private String venue_desc = "";

	private String tag = "nearbyCafe";

	public NearbyCafe(Bundle savedInstanceState, final Context a_context,
			View rootview, String appkey, String user_id, String json,
			double alat, double alng) {
		super(a_context, rootview,
				(MyScrollView) rootview
						.findViewById(R.id.fragment_scroll_id),
				(LinearLayout) rootview.findViewById(R.id.big_frame), user_id,
				"id", false, false, false);

		// The search bar starts hidden; only setSearch shows it.
		search_layout = (RelativeLayout) rootView
				.findViewById(R.id.search_id);
		search_layout.setVisibility(View.GONE);

		Button btnPost;
		btnPost = (Button) rootView.findViewById(R.id.search_btn);
		btnPost.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Taps are ignored while a search is still pending, so a second tap before
				// onPostAction starts no second load.
				if (!bSearch) {
					EditText edit_search = (EditText) rootView.findViewById(R.id.edit_search);

					// At least two characters are required: "a" is ignored, "ab" starts a search.
					if (edit_search.getText().toString().length() > 1) {
						venue_desc = edit_search.getText().toString();

						// Keeps the child at index 0 and removes every earlier card, so search
						// results replace the current list.
						while (rl.getChildCount() > 1)
							rl.removeViewAt(1);

						// Must be set before do_server_action so that getUrl builds the search URL
						// instead of the nearby one.
						bSearch = true;
						TitleView.setVisibility(View.VISIBLE);
						do_server_action(0, null, null);
					}
				}
			}

		});

		settings = PreferenceManager.getDefaultSharedPreferences(a_context);

		DatabaseHandler mApplication = BravivexApplication
				.getHelper(a_context.getApplicationContext());

		nearby_svr = mApplication.get_main_svr();
	}

	@Override
	protected boolean firstload_cond() {
		// Loading starts only once, only after a location fix exists and only when no load is
		// running; getUrl dereferences mCurrentLocation.
		if (!bfirst_loaded && mCurrentLocation != null && !bloading)
			return true;
		else
			return false;
	}

	public void setSearch() {
		if (rootView != null) {
			LinearLayout layout_top = (LinearLayout) rootView
					.findViewById(R.id.layout_top);
			layout_top.setVisibility(View.GONE);
			if (search_layout != null)
				search_layout.setVisibility(View.VISIBLE);
		}
	}

	public void disSearch() {
		if (rootView != null) {
			LinearLayout layout_top = (LinearLayout) rootView
					.findViewById(R.id.layout_top);
			layout_top.setVisibility(View.VISIBLE);
			if (search_layout != null)
				search_layout.setVisibility(View.GONE);
		}
	}

	@Override
	public void Clear() {
		// Uses the same trimming as the search button, then restores the top bar in place of the
		// search bar.
		while (rl.getChildCount() > 1)
			rl.removeViewAt(1);
		disSearch();
	}

	@Override
	protected View InsertLayer(int athreadid, final JSONObject jo) {
		View layout1 = null;
		try {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout1 = inflater.inflate(R.layout.mycafe_grid4,
					null);

			// The item's JSON is stored as the view tag, so the click handler reads the data of
			// the card that was tapped.
			layout1.setTag(jo);
			layout1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					JSONObject atag = (JSONObject) v.getTag();
					Intent intent = new Intent(context,
							CafeActivity.class);
					intent.putExtra("LAT",
							Double.valueOf(atag.optString("lat")));
					intent.putExtra("LNG",
							Double.valueOf(atag.optString("lng")));
					intent.putExtra("NAME", atag.optString("name"));
					intent.putExtra("venue_type_id",
							atag.optInt("venue_type_id"));
					String aUrl = atag.optString("url_link");
					// An empty link, or the literal text "null" from the server, falls back to a
					// default category image.
					if (aUrl.length() == 0 || aUrl.equals("null"))
						aUrl = "https://foursquare.com/img/categories/building/default_88.png";
					intent.putExtra("URL", aUrl);
					// Sends the user's position as it is at tap time, not at load time.
					intent.putExtra("SLAT", mCurrentLocation.getLatitude());
					intent.putExtra("SLNG", mCurrentLocation.getLongitude());
					intent.putExtra("USERID", userid);

					intent.putExtra("VENUEID", atag.optString("venueid"));
					intent.putExtra("VENUETYPE", atag.optString("venue_type"));
					intent.putExtra("venue_status",
							atag.optString("venue_status"));
					intent.putExtra("city", atag.optString("city"));
					intent.putExtra("locality", atag.optString("locality"));

					// The SUBSCRIBE extra is added only for subscribed venues; otherwise it is
					// absent.
					if (atag.optString("ahli_type").equals("SUBSCRIBE"))
						intent.putExtra("SUBSCRIBE", true);

					context.startActivity(intent);

				}
			});

			String aUrl = jo.optString("url_link");
			if (aUrl.length() == 0 || aUrl.equals("null"))
				aUrl = "https://www.cafe-service.example/cafe/images/mycafe512icon.png";

			ImageView flow_control = (ImageView) layout1
					.findViewById(R.id.flow_control);
			// The order-flow icon shows only when order_flow_ready is exactly "1".
			if (!jo.optString("order_flow_ready").equals("1"))
				flow_control.setVisibility(View.GONE);

			ImageView data_source = (ImageView) layout1
					.findViewById(R.id.data_source);
			if (!jo.optString("data_source").equals("bravivex"))
				data_source.setVisibility(View.GONE);

			AQuery aq = new AQuery(layout1);

			aq.id(R.id.tv_file_desc).text(jo.optString("name"));

			String location = "";
			String alocation = jo.optString("locality");
			// Both parts give "Old Town, Springfield"; without a locality only the city is shown,
			// and with no city the row is hidden.
			if (alocation.length() > 0
					&& jo.optString("city").length() > 0)
				location = alocation + ", " + jo.optString("city");
			else
				location = jo.optString("city");
			if (location.length() > 0)
				aq.id(R.id.tv_location).text(location);
			else
				((TextView) layout1.findViewById(R.id.tv_location))
						.setVisibility(View.GONE);

			if (jo.optString("venue_desc").length() == 0)
				((TextView) layout1.findViewById(R.id.tv_desc))
						.setVisibility(View.GONE);
			else
				aq.id(R.id.tv_desc).text(jo.optString("venue_desc"));

			// optInt yields 0 for a missing key, so the label reads "Bookmarks (0)".
			int af = jo.optInt("FOLLOW");
			aq.id(R.id.tv_following).text(
					"Bookmarks (" + String.valueOf(af) + ")");

			aq.id(R.id.tv_status).text(jo.optString("venue_status"));

			int ap = jo.optInt("ADMIN");
			aq.id(R.id.tv_admin).text("Admin (" + String.valueOf(ap) + ")");

			ap = jo.optInt("MENU");
			aq.id(R.id.tv_menu).text("Menu (" + String.valueOf(ap) + ")");

			float dist = Float.valueOf(jo.optString("distance"));

			String ahli = "";
			if (jo.optString("ahli_type").equals("SUBSCRIBE"))
				ahli = "Following";

			String vt_type = jo.optString("venue_type");
			if (ahli.length() > 0)
				vt_type += "/" + ahli;
			String public_status = jo.optString("public_status");

			// Multiplies a distance in miles by 1.609344: 2.5 becomes 4.02336, shown as "4.02 km".
			double distance = (double) (dist * 1.609344);// km
			String str = String.format("%.2f km", distance);

			aq.id(R.id.tv_distance).text(str);

			try {
				BitmapAjaxCallback cb = new BitmapAjaxCallback() {
					@Override
					public void callback(String url, ImageView iv,
							Bitmap bitmap, AjaxStatus status) {
						// A failed fetch gives a null bitmap, and the image view is left
						// unchanged.
						if (bitmap != null) {
							Bitmap betuaBitmap = GLClockDesign
									.getCirclularBitmap(bitmap);
							iv.setImageBitmap(betuaBitmap);
						}
					}
				};
				cb.url(aUrl)
						.animation(-1)
						.ratio(1.0f);
				aq.id(R.id.mosque_image).image(cb);
			} catch (Exception e) {
			}

		} catch (java.lang.NullPointerException e1) {
		}
		// After a caught NullPointerException this returns the card as filled so far, or null if
		// inflation itself failed.
		return layout1;
	}

	@Override
	protected void onClear() {
		data_loaded = false;
	}

	@Override
	protected String getUrl(int athreadid, View rootview) {
		String url = "";
		// The nearby query sends the user id and coordinates with fixed type and distance
		// parameters.
		if (!bSearch) {
			url = nearby_svr
					+ "cafe/check_restaurant.php?userid=" + userid + "&lat="
					+ String.valueOf(mCurrentLocation.getLatitude()) + "&long="
					+ String.valueOf(mCurrentLocation.getLongitude())
					+ "&isvenue=1&type=mosque&distance=6.0";
			url += ("&mymasjid=0");
		} else {
			String avenue_desc = "";
			try {
				// Encodes the query so spaces and symbols survive, e.g. "tea house" becomes
				// "tea+house".
				avenue_desc = URLEncoder.encode(venue_desc, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
			url = nearby_svr
					+ "cafe/search_venue.php?userid=" + userid + "&lat="
					+ String.valueOf(mCurrentLocation.getLatitude()) + "&long="
					+ String.valueOf(mCurrentLocation.getLongitude())
					+ "&venue_desc="
					+ avenue_desc
					+ "&moduleid=ucafe";
		}
		return url;
	}

	@Override
	protected boolean onPreprocess(int athreadid, View view, JSONObject jo,
			boolean bfirsttime) {
		// Items are sent on for map markers only in nearby mode.
		if (!bSearch)
			send_message(100, 100, jo);
		Log.d(tag, jo.optString("url_link") + " venueid=" + jo.optString("venueid"));
		// Passes the first-time flag back unchanged.
		return bfirsttime;
	}

	@Override
	protected void onPreAction(int athreadid, View view, JSONArray JSOItems) {
		send_message(100, 101, JSOItems);
	}

	@Override
	protected void onPostAction(int athreadid, View rootview, boolean bfirsttime) {
		// Ends search mode, so the next load is the nearby list again and the button accepts a new
		// search.
		bSearch = false;
		if (TitleView != null)
			TitleView.setVisibility(View.GONE);

		// The host's arg1 102 handling reads the current location, so the message is sent only
		// once a fix exists.
		if (mCurrentLocation != null) {
			send_message(100, 102, rootview);
		}

	}

}
