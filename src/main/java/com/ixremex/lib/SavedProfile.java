/*
 * Drives a user-profile screen built on genericScroller: a header view (TitleView) filled from
 * command 18, tab buttons that clear the list and load one kind of list (posts, events, followers,
 * following, bookmarks, venues, ratings, menus), and row buttons that send follow, bookmark,
 * report, level and venue actions. getUrl turns a numeric command into an endpoint and writes the
 * matching query into the shared querystr field. InsertLayer builds one row view per JSON object,
 * and InsertItems applies a response to the header or to the row view that started the action.
 * Paging state (list_type, mode, id_2, last_index) is reset by every tab click and advanced in
 * onPreprocess. Follow state (following, requested, access_denied) is read by all of these
 * methods. After the header loads, onPostAction chains into the post list.
 */
package com.ixremex.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.MyScrollView;
import com.bravivex.lib.genericScroller;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each row view and most action buttons carry a JSON object or the parent row in their tag, and
 * the click handlers read these tags back, so any new row layout must keep that tag chain.
 */
public class SavedProfile extends genericScroller {
	/**
	 * True when the viewing user follows the shown profile; set from the command 18 and 19
	 * responses and read to choose the header follow label and whether a click sends 85 or 19.
	 */
	private boolean following = false;

	/**
	 * The tab button now highlighted; each tab click turns the previous one transparent before
	 * highlighting the new one, so only one tab looks selected.
	 */
	private Button ll_but = null;
	/**
	 * Appended as country_code only to commands 52, 25 and the search commands 62 to 65.
	 */
	public String country_code = "MY";
	/**
	 * The photo or timeline strip now highlighted; starts as the photo strip once the header is
	 * built.
	 */
	private LinearLayout ll_linear = null;
	/**
	 * 0 makes command 102 results go through insertLayerList1 as thumbnail rows; any other value
	 * hands them to the inherited InsertItems. Also sent to the server as list_style with command
	 * 102.
	 */
	private int list_style = 1;
	/**
	 * The viewer's level from the command 18 response; together with user_level it decides whether
	 * follower rows get a clickable level button.
	 */
	private int my_user_level = 0;
	private int user_level = 0;
	/**
	 * Level picked in selectLevel and sent as user_level by command 58.
	 */
	private int new_user_level = 0;
	/**
	 * Follower row whose level is being changed; getUrl's 58 branch reads user_id from this view's
	 * tag and not from its v argument, so it must be set before selectLevel sends 58.
	 */
	private View active_view = null;
	/**
	 * Set to true only in the command 18 handler when the profile has user_mode 1, is not being
	 * edited and is not followed. No code in this class sets it back to false, so it stays true
	 * for this object's life.
	 */
	private boolean access_denied = false;
	private boolean requested = false;
	private AlertDialog levelDialog;

	/**
	 * Holds the last search result array; onPreAction fills it for command 62 and onPostAction
	 * only posts the follow-up message when it is non-null.
	 */
	public JSONArray jarray = null;
	public String searchtxt = "";
	/**
	 * Path segment placed after nearby_svr for delete (103) and search commands; the other
	 * commands use "apps" directly.
	 */
	public String site = "apps";

	/**
	 * Report form inflated by reportVenue; its tag is the venue row view, whose own tag is the
	 * venue JSON that the positive button handler reads.
	 */
	private View venue_reporting;
	public BravivexClass softnetclass;
	/**
	 * Local store kept in step with follow state through add_following and delete_following.
	 */
	private DatabaseHandler mOpenHelper;
	public String profile_id;
	/**
	 * Choice order matters: the dialog handler dispatches on index 0, 1 and 2 of this array.
	 */
	private String[] items;
	private ArrayAdapter<String> adapter;
	private AlertDialog.Builder builder;
	private AlertDialog dialog1;

	/**
	 * Wires the scroll view and frame from rootview into the base class, then builds the profile
	 * picture chooser once so that later clicks only need dialog1.show().
	 */
	public SavedProfile(final Context context, View rootview, String auserid,
			String nearby_svr) {
		super(context, rootview,
				(MyScrollView) rootview.findViewById(R.id.fragment_scroll_id),
				(LinearLayout) rootview.findViewById(R.id.big_frame), auserid,
				nearby_svr);

		softnetclass = new BravivexClass(context, true, this);

		// 102 is the profile post list command that getUrl handles.
		init_cmd = 102;

		mOpenHelper = SignageApplication.getHelper(context);

		profile_id = auserid;
		items = new String[] { "Camera", "Gallery", "Display name" };

		adapter = new ArrayAdapter<String>(context,
				android.R.layout.select_dialog_item, items);

		builder = new AlertDialog.Builder(context);

		builder.setTitle("Set a profile picture");

		// Dismisses first, then turns the chosen index into a message: camera and gallery go to
		// mHandler with their own codes, and the display-name choice goes through send_message.
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int item) {

				dialog.dismiss();
				if (item == 0) {
					if (mHandler != null) {

						Message temp = new Message();
						temp.what = 0x258;
						temp.obj = this;
						mHandler.sendMessage(temp);
					}
				} else if (item == 1) {

					Message temp = new Message();
					temp.what = 0x259;
					temp.obj = this;
					mHandler.sendMessage(temp);
				} else if (item == 2) {

					send_message(0x25a, null, null);
				}
			}
		});

		// Created once here and reused; the profile image click handlers show it only while the
		// profile is in edit mode.
		dialog1 = builder.create();
	}

	/**
	 * Requires a location as well as a profile id because the first list request (102) puts the
	 * current latitude and longitude into its query.
	 */
	protected boolean firstload_cond() {
		if ((!bfirst_loaded) && (!bloading) && (profile_id != null)
				&& (mCurrentLocation != null)) {
			return true;
		}
		return false;
	}

	/**
	 * Every fix replaces mCurrentLocation, but only the first one triggers a load:
	 * location_changed_loaded latches, and bfirst_loaded and data_loaded are cleared so
	 * firstload_cond can pass.
	 */
	public void LocationChanged(Location loc) {
		mCurrentLocation = loc;
		if (!this.location_changed_loaded) {
			location_changed_loaded = true;
			bfirst_loaded = false;
			data_loaded = false;
			firstLoad();
		}
	}

	/**
	 * 0x36 is 54, so getUrl's 54 branch builds the query from the menuid and post_ID in v's tag
	 * plus the current location; a false return means the action could not start.
	 */
	public void update_menu(View v) {
		if (!this.do_server_action(0x36, v, null))
			showMsg("process busy!");
		else
			showMsg("Wait...");
	}

	/**
	 * 0x22 is 34, which uses the venueid and post_ID in v's tag instead of menuid.
	 */
	public void update_menu_by_venue(View v) {
		if (!this.do_server_action(0x22, v, null))
			showMsg("process busy!");
		else
			showMsg("Wait...");
	}

	/**
	 * Shared by both report dialog buttons; only the positive button does anything, and the
	 * negative one just closes the dialog.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {

				// reportid is the position of the checked button among the radio group's children;
				// if nothing is checked the lookup finds no view and the index comes out as -1.
				RadioGroup radioGroup = (RadioGroup) venue_reporting
						.findViewById(R.id.radioReport);
				View radioButton = radioGroup.findViewById(radioGroup
						.getCheckedRadioButtonId());
				int btId = radioGroup.indexOfChild(radioButton);

				EditText editText = (EditText) venue_reporting
						.findViewById(R.id.report_comment);
				// An empty comment only shows a prompt; the dialog still closes and nothing is
				// sent.
				if (editText.getText().toString().length() > 0) {
					View v = (View) venue_reporting.getTag();
					String report_comment = "";
					try {
						report_comment = URLEncoder.encode(editText.getText()
								.toString(), "UTF-8");

						JSONObject jso = (JSONObject) v.getTag();

						// The query is written here, before the call, because getUrl's 60 branch
						// only sets the URL and keeps whatever querystr already holds.
						querystr = "function_id=" + 60 + "&userid=" + userid
								+ "&venueid=" + jso.optString("venueid")
								+ "&reportid=" + btId + "&comment="
								+ report_comment;

						// If the encoding throws, the catch below swallows it and no report is
						// sent.
						do_server_action(60, v, null);

					} catch (UnsupportedEncodingException e) {

					}

				} else {
					showMsg("Please enter comment!");
				}

			}
		}
	};

	/**
	 * A new report view is inflated on each call and tagged with the row, so the listener above
	 * always reads the venue of the last row that was reported.
	 */
	void reportVenue(View v) {
		final JSONObject jso = (JSONObject) v.getTag();

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Select item and explain...");
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		venue_reporting = layoutInflater.inflate(R.layout.venue_reporting, null);
		venue_reporting.setTag(v);
		builder.setView(venue_reporting);

		builder.setPositiveButton("Yes", dialogClickListener)
				.setNegativeButton("No", dialogClickListener).show();
	}

	/**
	 * Returns the endpoint for a command and, as a side effect, overwrites querystr; null means
	 * the command is not handled here or a required tag, location or encoding was missing. List
	 * commands (102, 52, 4, 5, 23, 24, 25, 71) also record list_type. Example: 102 with mode 0,
	 * id_2 0, list_style 1 gives
	 * function_id=102&userid=U&profile_id=P&mode=0&id=0&lat=..&lng=..&list_style=1.
	 */
	protected String getUrl(int list_type, View v) {
		// Build the request URL and query string for the given command
		String url_str = null;
		if (list_type == 1) {
			// Like / unlike a post
			JSONObject jsonObj = (JSONObject) v.getTag();

			if (jsonObj == null) {
				Log.d("SC", "jsonObj=null");
				return null;
			}

			url_str = nearby_svr + "apps/sc_functions.php";

			querystr = "function_id=" + String.valueOf(1) + "&userid=" + userid
					+ "&post_id=" + jsonObj.optString("post_ID");

			// Sends the opposite of the current like state: islike false asks for like=1, true
			// asks for like=0.
			if (!jsonObj.optBoolean("islike"))
				querystr += "&like=1";
			else
				querystr += "&like=0";
		} else if (list_type == 47) {
			// Update menu item
			JSONObject jsonObj = (JSONObject) v.getTag();

			if (jsonObj == null)
				return null;

			url_str = nearby_svr + "apps/sc_functions.php";

			querystr = "function_id=" + String.valueOf(47) + "&userid="
					+ userid + "&menuid=" + jsonObj.optString("menuid");

			String post_text;
			try {
				// Edited menu values are read from the *_temp keys of the tag, while the
				// InsertItems 47 branch later copies the server's values into the plain keys.
				post_text = URLEncoder.encode(
						jsonObj.optString("menu_name_temp"), "UTF-8");
				querystr += "&menu_name=" + post_text;

				post_text = URLEncoder.encode(
						jsonObj.optString("menu_desc_temp"), "UTF-8");
				querystr += "&menu_desc=" + post_text;

				post_text = URLEncoder.encode(
						jsonObj.optString("sub_category_temp"), "UTF-8");
				querystr += "&sub_category=" + post_text;
				querystr += "&menu_type="
						+ jsonObj.optString("menu_type_temp");
				querystr += "&price_unit="
						+ jsonObj.optString("price_unit_temp");
			} catch (UnsupportedEncodingException e) {
			}
		} else if (list_type == 54) {
			JSONObject jso = (JSONObject) v.getTag();

			// menuid=&userid=&post_ID=
			url_str = nearby_svr + "apps/sc_functions.php";

			// Needs mCurrentLocation, because its latitude and longitude are read directly.
			querystr = "function_id=" + String.valueOf(54) + "&userid="
					+ userid + "&menuid=" + jso.optString("menuid")
					+ "&post_ID=" + jso.optString("post_ID");

			querystr += "&lat=" + String.valueOf(mCurrentLocation.getLatitude())
					+ "&lng=" + String.valueOf(mCurrentLocation.getLongitude());
		} else if (list_type == 34) {
			JSONObject jso = (JSONObject) v.getTag();

			// venueid=&userid=&post_ID=
			url_str = nearby_svr + "apps/sc_functions.php";

			querystr = "function_id=" + String.valueOf(34) + "&userid="
					+ userid + "&venueid=" + jso.optString("venueid")
					+ "&post_ID=" + jso.optString("post_ID");

			querystr += "&lat=" + String.valueOf(mCurrentLocation.getLatitude())
					+ "&lng=" + String.valueOf(mCurrentLocation.getLongitude());
		} else if (list_type == 52) {
			url_str = nearby_svr + "apps/sc_functions.php";
			// The menu list pages with mode and id_2 like the other lists and also filters by
			// country_code.
			querystr = "function_id=" + String.valueOf(list_type)
					+ "&userid=" + userid + "&profile_id=" + profile_id
					+ "&mode=" + String.valueOf(mode) + "&id="
					+ String.valueOf(id_2) + "&lat="
					+ String.valueOf(mCurrentLocation.getLatitude()) + "&lng="
					+ String.valueOf(mCurrentLocation.getLongitude());
			querystr += "&country_code=" + country_code;

			this.list_type = list_type;
		} else if (list_type == 35) {
			// Save profile setting

			JSONObject jso = (JSONObject) v.getTag();

			// This command goes to a different script and names the command with id= instead of
			// function_id=; an encoding failure returns null so nothing is sent.
			url_str = nearby_svr + "actif_functions.php";
			try {
				querystr = "id=" + String.valueOf(list_type) + "&userid=" + userid
						+ "&profile_id=" + profile_id + "&nickname="
						+ URLEncoder.encode(jso.optString("nickname"), "UTF-8")
						+ "&user_motto="
						+ URLEncoder.encode(jso.optString("user_motto"), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				return null;
			}
		} else if (list_type == 9) {
			// Save Post Set
			JSONObject jso = (JSONObject) v.getTag();

			if (jso == null) {
				Log.d("SC", "jsonObj=null");
				return null;
			}

			try {
				url_str = nearby_svr + "apps/sc_functions.php";

				querystr = "function_id=" + String.valueOf(9) + "&userid="
						+ userid + "&post_id=" + jso.optString("post_ID");
				String post_text = URLEncoder.encode(
						jso.optString("post_title"), "UTF-8");
				querystr += "&post_title=" + post_text;

				post_text = URLEncoder.encode(jso.optString("post_content"),
						"UTF-8");
				querystr += "&post_content=" + post_text;
				querystr += "&target_id=" + jso.optString("target_id");
			} catch (UnsupportedEncodingException e) {
				// On an encoding failure the URL is still returned, with only the part of the
				// query built before the failing field.
				return url_str;
			}

		} else if (list_type == 10) {
			// Set menu rating
			JSONObject jso = (JSONObject) v.getTag();

			if (jso == null) {
				Log.d("SC", "jsonObj=null");
				return null;
			}

			url_str = nearby_svr + "apps/sc_functions.php";
			// set_rating is passed as the raw string stored in the tag.
			querystr = "function_id=" + String.valueOf(10) + "&userid="
					+ userid + "&menuid=" + jso.optString("menuid")
					+ "&set_rating=" + jso.optString("set_rating");
		} else if (list_type == 18) {
			// Header request: only the viewer and the shown profile are sent, with no paging or
			// location.
			url_str = nearby_svr + "apps/sc_functions.php";
			querystr = "function_id=" + String.valueOf(list_type)
					+ "&userid=" + userid + "&profile_id=" + profile_id;
		} else if (list_type == 103) {
			// Delete Post
			JSONObject jso = (JSONObject) v.getTag();

			if (jso == null) {
				Log.d("SC", "jsonObj=null");
				return null;
			}

			url_str = nearby_svr + site + "/sc_functions.php";
			querystr = "function_id=" + String.valueOf(103) + "&userid="
					+ userid + "&post_id=" + jso.optString("post_ID");
		} else if (list_type == 102) {
			// Profile posts list
			command_id = list_type;

			url_str = nearby_svr + "apps/sc_functions.php";
			// id_2 is the paging cursor that onPreprocess stores from the previous response.
			querystr = "function_id=" + String.valueOf(command_id)
					+ "&userid=" + userid + "&profile_id=" + profile_id
					+ "&mode=" + String.valueOf(mode) + "&id="
					+ String.valueOf(id_2);
			querystr += "&lat=" + String.valueOf(mCurrentLocation.getLatitude())
					+ "&lng=" + String.valueOf(mCurrentLocation.getLongitude())
					+ "&list_style=" + String.valueOf(list_style);

			this.list_type = list_type;
		} else if (list_type == 58) {
			// Change User Level
			JSONObject jso = (JSONObject) active_view.getTag();

			url_str = nearby_svr + "apps/sc_functions.php";
			// The target user comes from active_view's tag and the level from new_user_level, both
			// set before selectLevel's handler sends 58.
			querystr = "function_id=" + String.valueOf(58) + "&userid="
					+ userid + "&profile_id=" + jso.optString("user_id")
					+ "&user_level=" + String.valueOf(new_user_level);
		} else if (list_type == 60) {
			// Report venue; the query string is built by the report dialog
			url_str = nearby_svr + "apps/sc_functions.php";
		} else if (list_type == 4) {
			// Followers list
			command_id = list_type;
			url_str = nearby_svr + "apps/sc_functions.php";
			querystr = "function_id=" + String.valueOf(command_id)
					+ "&userid=" + userid + "&profile_id=" + profile_id
					+ "&mode=" + String.valueOf(mode) + "&id="
					+ String.valueOf(id_2);

			this.list_type = list_type;
		} else if (list_type == 5) {
			// Following list
			command_id = list_type;
			url_str = nearby_svr + "apps/sc_functions.php";
			querystr = "function_id=" + String.valueOf(command_id)
					+ "&userid=" + userid + "&profile_id=" + profile_id
					+ "&mode=" + String.valueOf(mode) + "&id="
					+ String.valueOf(id_2);

			this.list_type = list_type;
		} else if (list_type == 85) {
			// With no row view the action targets the shown profile and uses the following field;
			// with a row it uses that row's user_id and isfollowing. Example: following false
			// gives follow=1, true gives follow=0.
			if (v == null) {
				url_str = nearby_svr + "apps/sc_functions.php";
				querystr = "function_id=" + String.valueOf(list_type)
						+ "&userid=" + userid + "&profile_id="
						+ this.profile_id;

				if (!following)
					querystr += "&follow=1";
				else

					querystr += "&follow=0";

			} else {
				url_str = nearby_svr + "apps/sc_functions.php";
				JSONObject jso = (JSONObject) v.getTag();

				boolean isfollowing = jso.optBoolean("isfollowing");
				querystr = "function_id=" + String.valueOf(list_type)
						+ "&userid=" + userid + "&profile_id="
						+ jso.optString("user_id");

				if (!isfollowing)
					querystr += "&follow=1";
				else

					querystr += "&follow=0";
			}
		} else if (list_type == 19) {
			// Same query layout as 85 with function_id 19; only the command number differs.
			if (v == null) {
				url_str = nearby_svr + "apps/sc_functions.php";
				querystr = "function_id=" + String.valueOf(list_type)
						+ "&userid=" + userid + "&profile_id=" + profile_id;

				if (!following)
					querystr += "&follow=1";
				else

					querystr += "&follow=0";

			} else {
				url_str = nearby_svr + "apps/sc_functions.php";
				JSONObject jso = (JSONObject) v.getTag();

				boolean isfollowing = jso.optBoolean("isfollowing");
				querystr = "function_id=" + String.valueOf(list_type)
						+ "&userid=" + userid + "&profile_id="
						+ jso.optString("user_id");

				if (!isfollowing)
					querystr += "&follow=1";
				else

					querystr += "&follow=0";
			}
		} else if (list_type == 62 || list_type == 63 || list_type == 65
				|| list_type == 64) {
			// Search
			if (mCurrentLocation != null) {
				// Search always asks for the first page (mode 0, id 0) near the current fix and
				// returns null when there is no location yet.
				url_str = nearby_svr + site + "/sc_functions.php";

				String txt;
				try {
					txt = URLEncoder.encode(searchtxt, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					return null;
				}
				querystr = "function_id=" + String.valueOf(list_type)
						+ "&userid=" + userid + "&txt=" + txt + "&mode="
						+ String.valueOf(0) + "&id=" + String.valueOf(0)
						+ "&lat="
						+ String.valueOf(mCurrentLocation.getLatitude())
						+ "&lng="
						+ String.valueOf(mCurrentLocation.getLongitude());

				querystr += "&country_code=" + country_code;
			} else
				return null;
		} else if (list_type == 22) {
			// Toggle bookmark
			url_str = nearby_svr + "apps/sc_functions.php";
			JSONObject jso = (JSONObject) v.getTag();

			// Like the follow branches, sends the opposite of the row's stored flag, so
			// InsertItems must write the new isbookmark back into the tag for the next toggle.
			boolean isbookmark = jso.optBoolean("isbookmark");
			querystr = "function_id=" + String.valueOf(list_type) + "&userid="
					+ userid + "&venueid=" + jso.optString("venueid");

			if (!isbookmark)
				querystr += "&bookmark=1";
			else
				querystr += "&bookmark=0";

		} else if (list_type == 69) {
			// Make venue public
			url_str = nearby_svr + "apps/sc_functions.php";
			JSONObject jso = (JSONObject) v.getTag();

			querystr = "function_id=" + String.valueOf(list_type) + "&userid="
					+ userid + "&venueid=" + jso.optString("venueid");
		} else if (list_type == 70) {
			// Remove venue
			url_str = nearby_svr + "apps/sc_functions.php";
			JSONObject jso = (JSONObject) v.getTag();

			querystr = "function_id=" + String.valueOf(list_type) + "&userid="
					+ userid + "&venueid=" + jso.optString("venueid");
		} else if (list_type == 23 || list_type == 24 || list_type == 25
				|| list_type == 71) {
			// For 25, command_id keeps whatever value it had before.
			this.list_type = list_type;
			// Event lists carry no command id but are filtered by country
			if (list_type != 25)
				command_id = list_type;

			url_str = nearby_svr + "apps/sc_functions.php";
			querystr = "function_id=" + String.valueOf(list_type)
					+ "&userid=" + userid + "&profile_id=" + profile_id
					+ "&mode=" + String.valueOf(mode) + "&id="
					+ String.valueOf(id_2);
			// Builds the same "&lng=" text as the other branches, only split into two literals.
			querystr += "&lat=" + String.valueOf(mCurrentLocation.getLatitude())
					+ "&lng" + "=" + String.valueOf(mCurrentLocation.getLongitude());
			if (list_type == 25)
				querystr += "&country_code=" + country_code;
		} else
			return null;

		return url_str;
	}

	/**
	 * Lays out up to three thumbnails per row starting at itest and skips any index already
	 * placed. Example with 7 items called for 0..6: 0 builds a three-cell row for 0 to 2 and sets
	 * last_index 2, so 1 and 2 return at once; 3 fills 3 to 5; 6 gets a one-cell row. A tab reset
	 * must set last_index to -1 or index 0 is skipped.
	 */
	void insertLayerList1(JSONArray json, int itest) {
		if (itest <= last_index)
			return;

		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View v = null;

		// The layout depends on how many items remain: more than two after itest gives three
		// cells, exactly one more gives two cells, otherwise one cell.
		if (json.length() > itest + 2) {
			v = mInflater.inflate(R.layout.horiz_grid3, null);
		} else if (json.length() > itest + 1) {
			v = mInflater.inflate(R.layout.horiz_grid2, null);
		} else {
			v = mInflater.inflate(R.layout.horiz_grid1, null);
		}

		try {
			Log.d("SC", json.getJSONObject(itest).optString("url_link"));
			View restview = getFirstView(v);

			ImageView iv = (ImageView) restview.findViewById(R.id.post_image);

			// Each thumbnail carries its own post JSON, so the shared click code opens
			// PostActivity for the post that was tapped.
			iv.setTag(json.getJSONObject(itest));

			AQuery aq_i = new AQuery(restview);
			aq_i.id(R.id.post_image).progress(null)
					.image(json.getJSONObject(itest).optString("url_link"),
							true, true, 200, 0, null, AQuery.FADE_IN,
							AQuery.RATIO_PRESERVE);

			// last_index advances after each filled cell, so if a later cell throws, the cells
			// already placed are not built again.
			last_index = itest;

			iv.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					JSONObject jso = (JSONObject) v.getTag();
					Intent intent = new Intent(context, PostActivity.class);
					intent.putExtra("post_ID", jso.optInt("post_ID"));
					intent.putExtra("userid", userid);
					context.startActivity(intent);
				}
			});

			// The second and third cells are filled only when those indices exist, which matches
			// the layout chosen above.
			if (itest + 1 < json.length()) {
				restview = getSecondView(v);
				iv = (ImageView) restview.findViewById(R.id.post_image);

				iv.setTag(json.getJSONObject(itest + 1));

				aq_i = new AQuery(restview);
				aq_i.id(R.id.post_image)
						.progress(null)
						.image(json.getJSONObject(itest + 1).optString(
								"url_link"), true, true, 200, 0, null,
								AQuery.FADE_IN, AQuery.RATIO_PRESERVE);

				last_index = itest + 1;

				iv.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						JSONObject jso = (JSONObject) v.getTag();
						Intent intent = new Intent(context, PostActivity.class);
						intent.putExtra("post_ID", jso.optInt("post_ID"));
						intent.putExtra("userid", userid);
						context.startActivity(intent);
					}
				});
			}

			if (itest + 2 < json.length()) {
				restview = getThirdView(v);
				iv = (ImageView) restview.findViewById(R.id.post_image);

				iv.setTag(json.getJSONObject(itest + 2));

				aq_i = new AQuery(restview);
				aq_i.id(R.id.post_image)
						.progress(null)
						.image(json.getJSONObject(itest + 2).optString(
								"url_link"), true, true, 200, 0, null,
								AQuery.FADE_IN, AQuery.RATIO_PRESERVE);

				iv.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						JSONObject jso = (JSONObject) v.getTag();
						Intent intent = new Intent(context, PostActivity.class);
						intent.putExtra("post_ID", jso.optInt("post_ID"));
						intent.putExtra("userid", userid);
						context.startActivity(intent);
					}
				});

				last_index = itest + 2;
			}
		} catch (JSONException e1) {
		}

		// The row is added even when a JSON error stopped the cells partway. With mode 2 and more
		// than two children it goes just before the last child; otherwise it is appended.
		if (mode == 2) {
			if (rl.getChildCount() > 2)
				rl.addView(v, rl.getChildCount() - 1);
			else
				rl.addView(v, rl.getChildCount());
		}

		else
			rl.addView(v, rl.getChildCount());

	}

	/**
	 * Preselects the option that matches the stored level: 9 to Gold, 5 to Silver, 3 to Bronze,
	 * anything else (including 10) to Normal. One tap sets new_user_level to 9, 5, 3 or 0, sends
	 * 58 for active_view and dismisses the dialog, so the super user level 10 cannot be chosen
	 * here.
	 */
	void selectLevel(JSONObject jso) {
		CharSequence items[] = { " Gold ", " Silver ", " Bronze ", " Normal " };
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Upgrade Level?");

		int default_option = 1;

		if (jso.optInt("user_level") == 9)
			default_option = 0;
		else if (jso.optInt("user_level") == 5)
			default_option = 1;
		else if (jso.optInt("user_level") == 3)
			default_option = 2;
		else
			default_option = 3;

		builder.setSingleChoiceItems(items, default_option,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						switch (item) {
						case 0:
							new_user_level = 9;
							do_server_action(58, active_view, null);
							break;
						case 1:
							new_user_level = 5;
							do_server_action(58, active_view, null);
							break;
						case 2:
							new_user_level = 3;
							do_server_action(58, active_view, null);
							break;
						case 3:
							new_user_level = 0;
							do_server_action(58, active_view, null);
							break;
						}
						levelDialog.dismiss();
					}
				});
		levelDialog = builder.create();
		levelDialog.show();
	}

	/**
	 * Runs before the results are inserted and keeps only the command 62 array, for the check in
	 * onPostAction.
	 */
	protected void onPreAction(int list_type, View v, JSONArray json) {
		if (list_type == 62) {
			jarray = json;
		}
	}

	/**
	 * Applies a response per command: v is the row that started the action, or null for header
	 * follow actions and list loads. JSON errors are caught by the outer catch and silently stop
	 * the branch partway, so any view changes made before the failing key stay.
	 */
	protected void InsertItems(int list_type, final View v,
			final JSONArray json, int index) {
		Log.d("SC", "over---here:" + String.valueOf(list_type));
		try {

			if (list_type == 1) {
				// like
				softnetclass.setLike(v, json.getJSONObject(index));
			} else if (list_type == 47) {
				AQuery aq = new AQuery(v);

				// The row's tag object is changed in place so later edits and clicks on this row
				// see the server's values.
				JSONObject jso = (JSONObject) v.getTag();

				jso.put("name", json.getJSONObject(index).optString("name"));
				jso.put("menu_desc", json.getJSONObject(index)
						.optString("menu_desc"));
				jso.put("menu_category", json.getJSONObject(index)
						.optString("menu_category"));
				jso.put("sub_category", json.getJSONObject(index)
						.optString("sub_category"));
				jso.put("price_unit", json.getJSONObject(index)
						.optString("price_unit"));

				// Update Interface
				aq.id(R.id.price_unit).text(
						jso.getString("currency")
								+ " "
								+ String.format(jso
										.getString("currency_format"), jso
										.getDouble("price_unit")));

				aq.id(R.id.profile_name).text(jso.optString("name"));
				aq.id(R.id.menu_desc).text(jso.optString("menu_desc"));
				aq.id(R.id.menu_category_id)
						.text(jso.optString("menu_category") + " - "
								+ jso.optString("sub_category"));

			} else if (list_type == 102) {
				// Posts show as thumbnail rows only when list_style is 0; both photo and timeline
				// strips set it to 1.
				if (list_style == 0)
					insertLayerList1(json, index);
				else
					super.InsertItems(list_type, v, json, index);

			} else if (list_type == 52) {
				super.InsertItems(list_type, v, json, index);

			} else if (list_type == 58) {
				// Change User Level from response
				JSONObject jso = (JSONObject) v.getTag();

				// The new level is written back into the row's JSON; values other than 10, 9, 5, 3
				// and 0 leave the button text unchanged.
				jso.put("user_level",
						json.getJSONObject(index).optInt("user_level"));

				if (jso.getInt("user_level") == 10) {
					Button button = (Button) v.findViewById(R.id.status_id);
					button.setText("Super User");
				} else if (jso.getInt("user_level") == 9) {
					Button button = (Button) v.findViewById(R.id.status_id);
					button.setText("Gold");
				} else if (jso.getInt("user_level") == 5) {
					Button button = (Button) v.findViewById(R.id.status_id);
					button.setText("Silver");
				} else if (jso.getInt("user_level") == 3) {
					Button button = (Button) v.findViewById(R.id.status_id);
					button.setText("Bronze");
				} else if (jso.getInt("user_level") == 0) {
					Button button = (Button) v.findViewById(R.id.status_id);
					button.setText("Normal");
				}
			} else if (list_type == 54) {
				softnetclass.update_header(v, json.getJSONObject(index), 450);
			} else if (list_type == 34) {
				softnetclass.update_header(v, json.getJSONObject(index), 450);
			} else if (list_type == 4 || list_type == 5) {
				try {
					// Each follower or following item is stamped with its list command before the
					// inherited insertion; a failed put is ignored.
					json.getJSONObject(index).put("cmd", list_type);
				} catch (JSONException e) {

				}

				super.InsertItems(list_type, v, json, index);

			} else if (list_type == 85) {
				try {
					// Header requests (v null) pick the label from access_denied, while row
					// requests use the row's user_mode; a response that is still requested shows a
					// highlighted REQUESTED.
					requested = json.getJSONObject(index).getBoolean(
							"requested");

					if (v == null) {
						JSONObject jso = (JSONObject) TitleView.getTag();
						jso.put("requested", requested);

						AQuery aq = new AQuery(TitleView);

						Button button = (Button) TitleView
								.findViewById(R.id.follow_id);

						if (following) {
							button.setBackgroundResource(R.drawable.button_bg_highlight);
							button.setText("FOLLOWING");
						} else {
							button.setBackgroundResource(R.drawable.button_bg_transparent);
							if (requested) {
								button.setBackgroundResource(R.drawable.button_bg_highlight);
								button.setText("REQUESTED");
							}

							else {
								if (access_denied)
									button.setText("+REQUEST");
								else
									button.setText("+FOLLOW");
							}
						}

					} else {
						JSONObject jso = (JSONObject) v.getTag();
						jso.put("requested", requested);

						boolean isfollowing = jso.getBoolean("isfollowing");
						Button button = (Button) v.findViewById(R.id.follow_id);

						if (isfollowing) {
							button.setBackgroundResource(R.drawable.button_bg_highlight);
							button.setText("FOLLOWING");
						} else {
							button.setBackgroundResource(R.drawable.button_bg_transparent);
							if (requested) {

								button.setBackgroundResource(R.drawable.button_bg_highlight);
								button.setText("REQUESTED");
							} else {
								if (jso.getInt("user_mode") == 1)
									button.setText("+REQUEST");
								else
									button.setText("+FOLLOW");
							}
						}
					}

				} catch (JSONException e) {

				}
			} else if (list_type == 18) {
				// User Profile

				AQuery aq = new AQuery(TitleView);
				try {
					my_user_level = json.getJSONObject(index).getInt(
							"my_user_level");
					user_level = json.getJSONObject(index).getInt("user_level");
					following = json.getJSONObject(index).getBoolean(
							"isfollowing");
					requested = json.getJSONObject(index)
							.getBoolean("requested");

					// A private profile (user_mode 1) is locked only when it is not the viewer's
					// own editable profile and is not already followed.
					if (!this.edited && !following) {
						int user_mode = json.getJSONObject(index).getInt(
								"user_mode");
						if (user_mode == 1)
							access_denied = true;
					}

					// Any level other than 10, 9, 5 or 3 shows as Normal.
					if (user_level == 10)
						aq.id(R.id.user_level).text("Super User");
					else if (user_level == 9)
						aq.id(R.id.user_level).text("Gold");
					else if (user_level == 5)
						aq.id(R.id.user_level).text("Silver");
					else if (user_level == 3)
						aq.id(R.id.user_level).text("Bronze");
					else
						aq.id(R.id.user_level).text("Normal");

					if (access_denied)
						TitleView.findViewById(R.id.private_button)
								.setVisibility(View.VISIBLE);

					// The header's tag is the profile record; the 85 handler and the onPostAction
					// error path read user_mode and requested from it.
					TitleView.setTag(json.getJSONObject(index));

					// The follow button is hidden while editing, as the viewer would be following
					// themselves.
					if (edited)
						TitleView.findViewById(R.id.follow_id).setVisibility(
								View.GONE);
					else
						TitleView.findViewById(R.id.follow_id).setVisibility(
								View.VISIBLE);

					TitleView.findViewById(R.id.gpuimage).setVisibility(
							View.GONE);

					aq.id(R.id.profile_img)
							.progress(R.id.pbHeaderProgress1)
							.image(json.getJSONObject(index).optString(
									"profile_url"), true, true, 200, 0, null,
									AQuery.FADE_IN, AQuery.RATIO_PRESERVE);

					aq.id(R.id.profilename).text(
							json.getJSONObject(index).optString("nickname"));
					aq.id(R.id.user_login).text(
							"@"
									+ json.getJSONObject(index).optString(
											"user_login"));
					aq.id(R.id.user_motto).text(
							json.getJSONObject(index).optString("user_motto"));

					aq.id(R.id.id_following).text(
							json.getJSONObject(index).optString("following"));

					aq.id(R.id.id_follower).text(
							json.getJSONObject(index).optString("follower"));

					aq.id(R.id.id_posts).text(
							json.getJSONObject(index).optString("posts"));

					aq.id(R.id.id_bookmarks).text(
							json.getJSONObject(index).optString("bookmarks"));

					aq.id(R.id.id_ratings).text(
							json.getJSONObject(index).optString("ratings"));

					aq.id(R.id.id_events).text(
							json.getJSONObject(index).optString("events"));

					aq.id(R.id.id_venues).text(
							json.getJSONObject(index).optString("venues"));

					aq.id(R.id.id_menus).text(
							json.getJSONObject(index).optString("menus"));

					ImageView profile_img = (ImageView) TitleView
							.findViewById(R.id.profile_img);
					// Both the profile image and the filter image only open the picture chooser in
					// edit mode.
					profile_img
							.setOnClickListener(new ImageView.OnClickListener() {

								@Override
								public void onClick(View arg0) {
									if (!edited)
										return;

									dialog1.show();
								}

							});

					GPUImageView gpuimage = (GPUImageView) TitleView
							.findViewById(R.id.gpuimage);
					gpuimage.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							if (!edited)
								return;

							dialog1.show();
						}

					});

				} catch (JSONException e) {

				}

				// Each tab follows the same steps: ignore the click while loading, clear the list,
				// set list_type, reset mode, id_2 and last_index for a fresh first page, move the
				// highlight, show progress and request. Posts, followers and following are also
				// blocked on a locked private profile; events, bookmarks, venues, ratings and
				// menus are not.
				Button button = (Button) TitleView
						.findViewById(R.id.post_button);
				button.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {

						if ((bloading) || (access_denied))
							return;

						Clear();

						SavedProfile.this.list_type = 102;
						mode = 0;
						id_2 = 0;
						// -1 lets insertLayerList1 accept index 0 of the new list.
						last_index = -1;

						if (ll_but != null) {
							ll_but.setBackgroundResource(R.drawable.button_bg_transparent);
						}

						ll_but = (Button) v;
						ll_but.setBackgroundResource(R.drawable.button_bg_highlight);

						TitleView.findViewById(R.id.pbHeaderProgress)
								.setVisibility(View.VISIBLE);

						if (!do_server_action(SavedProfile.this.list_type, null, null))
							showMsg("process busy!");
					}
				});

				// Events tab: loads list 25, which getUrl filters by country_code.
				button = (Button) TitleView.findViewById(R.id.event_id);
				button.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {

						if (bloading)
							return;

						Clear();

						SavedProfile.this.list_type = 25;
						mode = 0;
						id_2 = 0;
						last_index = -1;

						if (ll_but != null) {
							ll_but.setBackgroundResource(R.drawable.button_bg_transparent);
						}

						ll_but = (Button) v;
						ll_but.setBackgroundResource(R.drawable.button_bg_highlight);

						TitleView.findViewById(R.id.pbHeaderProgress)
								.setVisibility(View.VISIBLE);

						if (!do_server_action(SavedProfile.this.list_type, null, null))
							showMsg("process busy!");

					}
				});

				// Followers tab: loads list 4, whose rows InsertLayer builds from follower_item.
				button = (Button) TitleView.findViewById(R.id.follower_button);
				button.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if ((bloading) || (access_denied))
							return;

						Clear();

						SavedProfile.this.list_type = 4;
						mode = 0;
						id_2 = 0;
						last_index = -1;

						if (ll_but != null) {
							ll_but.setBackgroundResource(R.drawable.button_bg_transparent);
						}

						ll_but = (Button) v;
						ll_but.setBackgroundResource(R.drawable.button_bg_highlight);

						TitleView.findViewById(R.id.pbHeaderProgress)
								.setVisibility(View.VISIBLE);

						if (!do_server_action(SavedProfile.this.list_type, null, null))
							showMsg("process busy!");

					}
				});

				// Following tab: loads list 5, whose rows use follow_id as the profile id.
				button = (Button) TitleView
						.findViewById(R.id.following_button);
				button.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if ((bloading) || (access_denied))
							return;

						Clear();

						SavedProfile.this.list_type = 5;
						mode = 0;
						id_2 = 0;
						last_index = -1;

						if (ll_but != null) {
							ll_but.setBackgroundResource(R.drawable.button_bg_transparent);
						}

						ll_but = (Button) v;
						ll_but.setBackgroundResource(R.drawable.button_bg_highlight);

						TitleView.findViewById(R.id.pbHeaderProgress)
								.setVisibility(View.VISIBLE);

						if (!do_server_action(SavedProfile.this.list_type, null, null))
							showMsg("process busy!");

					}
				});

				// Bookmarks tab: loads list 23.
				button = (Button) TitleView.findViewById(R.id.bookmarking_id);
				button.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {

						if (bloading)
							return;

						Clear();

						SavedProfile.this.list_type = 23;
						mode = 0;
						id_2 = 0;
						last_index = -1;

						if (ll_but != null) {
							ll_but.setBackgroundResource(R.drawable.button_bg_transparent);
						}

						ll_but = (Button) v;
						ll_but.setBackgroundResource(R.drawable.button_bg_highlight);

						TitleView.findViewById(R.id.pbHeaderProgress)
								.setVisibility(View.VISIBLE);

						if (!do_server_action(SavedProfile.this.list_type, null, null))
							showMsg("process busy!");

					}
				});

				// Venues tab: loads list 71.
				button = (Button) TitleView.findViewById(R.id.venue_button);
				button.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {

						if (bloading)
							return;

						Clear();

						SavedProfile.this.list_type = 71;
						mode = 0;
						id_2 = 0;
						last_index = -1;

						if (ll_but != null) {
							ll_but.setBackgroundResource(R.drawable.button_bg_transparent);
						}

						ll_but = (Button) v;
						ll_but.setBackgroundResource(R.drawable.button_bg_highlight);

						TitleView.findViewById(R.id.pbHeaderProgress)
								.setVisibility(View.VISIBLE);

						if (!do_server_action(SavedProfile.this.list_type, null, null))
							showMsg("process busy!");
					}
				});

				// Ratings tab: loads list 24.
				button = (Button) TitleView.findViewById(R.id.rating_id);
				button.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {

						if (bloading)
							return;

						Clear();

						SavedProfile.this.list_type = 24;
						mode = 0;
						id_2 = 0;
						last_index = -1;

						if (ll_but != null) {
							ll_but.setBackgroundResource(R.drawable.button_bg_transparent);
						}

						ll_but = (Button) v;
						ll_but.setBackgroundResource(R.drawable.button_bg_highlight);

						TitleView.findViewById(R.id.pbHeaderProgress)
								.setVisibility(View.VISIBLE);

						if (!do_server_action(SavedProfile.this.list_type, null, null))
							showMsg("process busy!");

					}
				});

				// Menus tab: loads list 52.
				button = (Button) TitleView.findViewById(R.id.menu_id);
				button.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {

						if (bloading)
							return;

						Clear();

						SavedProfile.this.list_type = 52;
						mode = 0;
						id_2 = 0;
						last_index = -1;

						if (ll_but != null) {
							ll_but.setBackgroundResource(R.drawable.button_bg_transparent);
						}

						ll_but = (Button) v;
						ll_but.setBackgroundResource(R.drawable.button_bg_highlight);

						TitleView.findViewById(R.id.pbHeaderProgress)
								.setVisibility(View.VISIBLE);

						if (!do_server_action(SavedProfile.this.list_type, null, null))
							showMsg("process busy!");

					}
				});

				// Initial label: FOLLOWING (highlighted) when followed; otherwise REQUESTED,
				// +REQUEST for a locked private profile, or +FOLLOW.
				button = (Button) TitleView.findViewById(R.id.follow_id);

				if (following) {
					button.setBackgroundResource(R.drawable.button_bg_highlight);
					button.setText("FOLLOWING");
				} else {
					button.setBackgroundResource(R.drawable.button_bg_transparent);
					if (requested) {
						button.setText("REQUESTED");
					} else {
						if (access_denied)
							button.setText("+REQUEST");
						else
							button.setText("+FOLLOW");
					}

				}

				// Ignored in edit mode, while loading, or before data is loaded. The button turns
				// green until the response or onPostAction repaints it. A locked profile that is
				// not followed sends a request (85); otherwise 19 toggles following.
				button.setOnClickListener(new OnClickListener() {
					public void onClick(View vv) {

						if (edited || bloading || !data_loaded)
							return;

						command_type = 19;

						vv.setBackgroundColor(Color.rgb(0, 255, 0));

						if ((access_denied) && (!following))

						{
							((Button) vv).setText("REQUESTING");
							if (!do_svr_action(85, null, null, true))
								showMsg("process busy!");
						}

						else {
							if (!do_svr_action(19, null, null, true))
								showMsg("process busy!");
						}
					}
				});

				// Photo and timeline strips both reload the post list with list_style 1 and show
				// the secondary style bar; the previous strip goes back to darkergreen and the
				// tapped one becomes darkmidgreen.
				ll_linear = (LinearLayout) TitleView.findViewById(R.id.id_photo);
				ll_linear.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {

						if (bloading || access_denied)
							return;

						TitleView.findViewById(R.id.secondary_style)
								.setVisibility(View.VISIBLE);

						Clear();

						SavedProfile.this.list_type = 102;
						list_style = 1;
						mode = 0;
						id_2 = 0;
						last_index = -1;

						if (ll_linear != null) {
							ll_linear.setBackgroundColor(context
									.getResources().getColor(
											R.color.darkergreen));
						}

						ll_linear = (LinearLayout) v;
						ll_linear.setBackgroundColor(context.getResources()
								.getColor(R.color.darkmidgreen));

						TitleView.findViewById(R.id.pbHeaderProgress)
								.setVisibility(View.VISIBLE);

						if (!do_server_action(SavedProfile.this.list_type, null, null))
							showMsg("process busy!");

					}
				});

				LinearLayout ll_timeline = (LinearLayout) TitleView
						.findViewById(R.id.id_timeline);
				ll_timeline.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {

						if (bloading || access_denied)
							return;

						TitleView.findViewById(R.id.secondary_style)
								.setVisibility(View.VISIBLE);

						Clear();

						SavedProfile.this.list_type = 102;
						list_style = 1;
						mode = 0;
						id_2 = 0;
						last_index = -1;

						if (ll_linear != null) {
							ll_linear.setBackgroundColor(context
									.getResources().getColor(
											R.color.darkergreen));
						}

						ll_linear = (LinearLayout) v;
						ll_linear.setBackgroundColor(context.getResources()
								.getColor(R.color.darkmidgreen));

						TitleView.findViewById(R.id.pbHeaderProgress)
								.setVisibility(View.VISIBLE);

						if (!do_server_action(SavedProfile.this.list_type, null, null))
							showMsg("process busy!");

					}
				});

				// Hidden only after all header fields and listeners are set; a JSON error in the
				// try above skips the rest of that block but still reaches this line.
				TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(
						View.GONE);

			} else if (list_type == 19) {
				// Follow / unfollow response
				if (v == null) {
					AQuery aq = new AQuery(TitleView);
					aq.id(R.id.id_following).text(
							json.getJSONObject(index).optString("following"));
					aq.id(R.id.id_follower).text(
							json.getJSONObject(index).optString("follower"));

					following = json.getJSONObject(index).getBoolean(
							"isfollowing");
					Button button = (Button) TitleView
							.findViewById(R.id.follow_id);

					if (following) {
						button.setBackgroundResource(R.drawable.button_bg_highlight);
						button.setText("FOLLOWING");
						mOpenHelper.add_following(json.getJSONObject(index));
					} else {
						button.setBackgroundResource(R.drawable.button_bg_transparent);
						if (access_denied)
							button.setText("+REQUEST");
						else
							button.setText("+FOLLOW");
						mOpenHelper.delete_following(json.getJSONObject(index));
					}
				} else {
					// The row's isfollowing is written back so the next click on this row sends
					// the opposite follow value.
					boolean isfollowing = json.getJSONObject(index)
							.getBoolean("isfollowing");
					Button button = (Button) v.findViewById(R.id.follow_id);

					if (isfollowing) {
						button.setBackgroundResource(R.drawable.button_bg_highlight);
						button.setText("FOLLOWING");
						JSONObject jso = (JSONObject) v.getTag();
						jso.put("isfollowing", true);
						mOpenHelper.add_following(jso);
					} else {
						button.setBackgroundResource(R.drawable.button_bg_transparent);
						JSONObject jso = (JSONObject) v.getTag();
						if (jso.getInt("user_mode") == 1)
							button.setText("+REQUEST");
						else
							button.setText("+FOLLOW");
						jso.put("isfollowing", false);
						mOpenHelper.delete_following(jso);
					}
				}
			} else if (list_type == 22) {
				// Bookmark toggle response
				JSONObject jso = (JSONObject) v.getTag();
				// The label depends on member_status: 3 shows BLOCKED, 2 shows ADMIN, anything
				// else BOOKMARKED; the stored flag is updated for the next toggle.
				boolean isbookmark = json.getJSONObject(index).getBoolean(
						"isbookmark");
				Button button = (Button) v.findViewById(R.id.bookmark_id);

				if (isbookmark) {
					button.setBackgroundResource(R.drawable.button_bg_highlight);
					if (jso.getInt("member_status") == 3)
						button.setText("BLOCKED");
					else if (jso.getInt("member_status") == 2)
						button.setText("ADMIN");
					else
						button.setText("BOOKMARKED");
					jso.put("isbookmark", true);
				} else {
					button.setBackgroundResource(R.drawable.button_bg_transparent);
					button.setText("+BOOKMARK");
					jso.put("isbookmark", false);
				}
			} else if (list_type == 35) {
				// Saved profile setting
				AQuery aq = new AQuery(v);
				aq.id(R.id.profilename).text(
						json.getJSONObject(index).optString("nickname"));
				aq.id(R.id.user_motto).text(
						json.getJSONObject(index).optString("user_motto"));
			} else if (list_type == 69) {
				// Venue made public
				if (json.getJSONObject(index).optInt("STATUS") == 1) {
					v.findViewById(R.id.make_public_id).setVisibility(
							View.GONE);
					v.findViewById(R.id.remove_id).setVisibility(View.GONE);
					v.findViewById(R.id.report_id).setVisibility(View.VISIBLE);
					v.findViewById(R.id.bookmark_id).setVisibility(
							View.VISIBLE);
					((JSONObject) v.getTag()).put("public_status", "PUBLIC");
				} else
					showMsg("Not Allowed!");
			} else if (list_type == 70) {
				// Venue removed
				if (json.getJSONObject(index).optInt("STATUS") == 1)
					rl.removeView(v);
				else
					showMsg("Not Allowed!");
			} else if (list_type == 103) {
				// The deleted post's row is removed without checking a status field.
				rl.removeView(v);
			} else if (list_type == 9) {
				// Save Post Set
				JSONObject jso = null;
				try {

					String post_caption = json.getJSONObject(index).getString(
							"post_title");

					AQuery aq = new AQuery(v);

					aq.id(R.id.caption_id).text(post_caption);

					if (json.getJSONObject(index).getString("post_content")
							.length() > 0) {
						v.findViewById(R.id.content_id).setVisibility(
								View.VISIBLE);
						aq.id(R.id.content_txt).text(
								json.getJSONObject(index).getString(
										"post_content"));
					} else
						v.findViewById(R.id.content_id)
								.setVisibility(View.GONE);

					// Only target_id "2" shows the tagged profile block with its image, name and
					// login.
					if (json.getJSONObject(index).optString("target_id")
							.equals("2")) {
						v.findViewById(R.id.target_profile).setVisibility(
								View.VISIBLE);
						aq.id(R.id.target_profile_img)
								.progress(null)
								.image(
										json.getJSONObject(index).getString(
												"target_url"), true, true, 200,
										0, null, AQuery.FADE_IN,
										AQuery.RATIO_PRESERVE);

						aq.id(R.id.target_profile_name).text(
								json.getJSONObject(index).getString(
										"target_nickname"));

						aq.id(R.id.target_user_login).text(
								"@"
										+ json.getJSONObject(index).getString(
												"target_user_login"));

					} else
						v.findViewById(R.id.target_profile).setVisibility(
								View.GONE);

					// The saved values are copied into the row's tag, so reopening the post editor
					// starts from them.
					jso = (JSONObject) v.getTag();
					jso.put("post_content", json.getJSONObject(index)
							.getString("post_content"));
					jso.put("post_title", json.getJSONObject(index).getString(
							"post_title"));
					jso.put("target_id", json.getJSONObject(index).getString(
							"target_id"));
					jso.put("target_nickname", json.getJSONObject(index)
							.getString("target_nickname"));
					jso.put("target_url", json.getJSONObject(index).getString(
							"target_url"));
					jso.put("target_user_login", json.getJSONObject(index)
							.getString("target_user_login"));

				} catch (JSONException e) {

				}
			} else
				super.InsertItems(list_type, v, json, index);

		} catch (JSONException e) {

		}

	}

	/**
	 * Runs after each request. A failed follow (19) repaints the follow button from the stored
	 * state, because the click had turned it green. Search (62) posts message 0x3e when results
	 * were cached. The first header load (18) starts the post list unless the profile is locked.
	 * Every other command resets last_index, hides progress and delegates. command_type is cleared
	 * in all cases.
	 */
	protected void onPostAction(int list_type, View v, boolean err) {
		if (list_type == 19) {
			if (err) {
				Button button = (Button) TitleView.findViewById(R.id.follow_id);

				if (following) {
					button.setBackgroundResource(R.drawable.button_bg_highlight);
					button.setText("FOLLOWING");
				} else {
					button.setBackgroundResource(R.drawable.button_bg_transparent);

					JSONObject jso;
					if (v != null)
						jso = (JSONObject) v.getTag();
					else
						jso = (JSONObject) TitleView.getTag();

					// The fallback label uses the row's tag when a row was involved, otherwise the
					// header's profile record.
					if (jso.optInt("user_mode") == 1)
						button.setText("+REQUEST");
					else
						button.setText("+FOLLOW");
				}
			}
		} else if (list_type == 62) {
			if (jarray != null) {
				send_message(0x3e, v, null);
			}
		} else if (list_type == 18) {
			// get_profile latches, so the automatic switch to the post tab happens once; later
			// header reloads leave the chosen tab alone.
			if (!get_profile && !access_denied) {
				get_profile = true;
				bfirst_loaded = false;

				this.list_type = 102;
				last_index = -1;
				mode = 0;
				id_2 = 0;

				if (ll_but != null) {
					ll_but.setBackgroundResource(R.drawable.button_bg_transparent);
				}

				ll_but = (Button) TitleView.findViewById(R.id.post_button);

				ll_but.setBackgroundResource(R.drawable.button_bg_highlight);

				TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(
						View.VISIBLE);
				if (!do_server_action(this.list_type, null, null))
					showMsg("process busy!");
			}
		} else {
			last_index = -1;
			TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(
					View.GONE);
			super.onPostAction(list_type, v, err);
		}
		command_type = 0;
	}

	/**
	 * For list commands, a status with an id stores it in id_2 as the cursor for the next page,
	 * and forces breload to true when mode is 0 or 1; other modes keep the value passed in.
	 * Example: mode 0, id 57, breload false gives id_2 57 and returns true.
	 */
	protected boolean onPreprocess(int list_type, View v,
			JSONObject json_status, boolean breload) {
		Log.d("SC", "onPreprocess cmd=" + String.valueOf(list_type) + " mode="
				+ String.valueOf(mode));
		if (list_type == 4 || list_type == 5 || list_type == 102
				|| list_type == 52 || list_type == 71 || list_type == 23
				|| list_type == 24 || list_type == 25) {
			try {
				if (json_status.has("id")) {
					id_2 = json_status.getInt("id");

					if ((mode == 0) && (!breload))
						breload = true;
					if ((mode == 1) && (!breload))
						breload = true;
				}
			} catch (JSONException e) {

			}

		}
		Log.d("SC", "onPreprocess done cmd=" + String.valueOf(list_type));

		return breload;
	}

	/**
	 * Builds one row view for an item of the current list; types not handled here return null.
	 * Most branches tag the layout and its clickable parts with the item JSON so the click
	 * handlers can read it.
	 */
	protected View InsertLayer(int list_type, JSONObject jsonobj) {
		View layout = null;
		if (list_type == 102) {
			try {
				LayoutInflater mInflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Post rows reuse news_layout with the menu, venue and event sections hidden; any
				// failure is swallowed and the partly built layout is still returned.
				layout = mInflater.inflate(R.layout.news_layout, null);

				try {
					View disable1 = (View) layout
							.findViewById(R.id.profile_menu);
					View disable2 = (View) layout
							.findViewById(R.id.profile_venue);
					View disable3 = (View) layout
							.findViewById(R.id.profile_event);
					disable1.setVisibility(View.GONE);
					disable2.setVisibility(View.GONE);
					disable3.setVisibility(View.GONE);

					softnetclass.update_header(layout, jsonobj, 450);

				} catch (Exception ex) {

				}

			} catch (Exception ex) {
			}
		} else if (list_type == 52) {
			Log.d("SC", "5...here");

			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = mInflater.inflate(R.layout.my_menu, null);
			layout.setTag(jsonobj);

			AQuery aq = new AQuery(layout);

			try {

				if (jsonobj.has("url_link"))
					aq.id(R.id.profile_img).progress(null)
							.image(jsonobj.getString("url_link"), true, true, 200, 0, null,
									AQuery.FADE_IN, AQuery.RATIO_PRESERVE);

				aq.id(R.id.tv_cafe_name).text(
						jsonobj.getString("cafe_name"));

				// The rating is shown with two decimals, for example 3.456 as "3.46", and the same
				// value sets the star bar.
				aq.id(R.id.tv_rating_value).text(
						String.format("%.2f", jsonobj.getDouble("rating")));

				aq.id(R.id.tv_total_rating).text(
						jsonobj.optString("total_rating"));

				aq.id(R.id.tv_displayname).text(
						jsonobj.getString("name"));

				aq.id(R.id.price_unit).text(
						jsonobj.getString("currency")
								+ " "
								+ String.format(
										jsonobj.getString("currency_format"),
										jsonobj.getDouble("price_unit")));

				if (jsonobj.has("cafe_url_link"))
					aq.id(R.id.user_profile_img).progress(null)
							.image(jsonobj.getString("cafe_url_link"), true, true, 200, 0, null,
									AQuery.FADE_IN, AQuery.RATIO_PRESERVE);

				RatingBar ratingBar = (RatingBar) layout
						.findViewById(R.id.ratingBar1);
				ratingBar.setRating((float) jsonobj.getDouble("rating"));

				TextView cafe_name = (TextView) layout
						.findViewById(R.id.tv_cafe_name);
				cafe_name.setTag(jsonobj);
				// The venue screen gets coordinates parsed from strings into doubles; a missing
				// key throws, is caught, and no screen opens.
				cafe_name.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						try {
							JSONObject jso = (JSONObject) v.getTag();

							Intent intent = new Intent(context,
									CafeActivity.class);
							intent.putExtra("lat", Double.valueOf(jso.getString("lat")));
							intent.putExtra("lng", Double.valueOf(jso.getString("lng")));
							intent.putExtra("name", jso.getString("cafe_name"));
							intent.putExtra("url", jso.getString("cafe_url_link"));
							intent.putExtra("locality", jso.getString("locality"));
							intent.putExtra("city", jso.getString("city"));
							intent.putExtra("venue_type", "restaurant");
							intent.putExtra("venue_status", jso.getString("venue_status"));
							intent.putExtra("slat", 0.0);
							intent.putExtra("slng", 0.0);
							intent.putExtra("userid", userid);
							intent.putExtra("venueid",
									jso.getString("venueid"));

							context.startActivity(intent);

						} catch (JSONException e) {

						}
					}
				});

				TextView user_name = (TextView) layout
						.findViewById(R.id.tv_displayname);
				user_name.setTag(jsonobj);
				user_name.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						try {
							JSONObject jso = (JSONObject) v.getTag();

							Intent intent = new Intent(context,
									MenuActivity.class);
							intent.putExtra("menuid",
									jso.getString("menuid"));
							intent.putExtra("userid", userid);
							intent.putExtra("venueid",
									jso.getString("venueid"));

							context.startActivity(intent);

						} catch (JSONException e) {

						}
					}
				});

			} catch (JSONException ex) {

			}
		} else if (list_type == 23) {
			Log.d("SC", "5...here");

			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Bookmark rows; a missing key stops filling the row but the layout is still returned.
			layout = mInflater.inflate(R.layout.bookmark_item, null);
			layout.setTag(jsonobj);

			AQuery aq = new AQuery(layout);

			try {

				aq.id(R.id.profile_img)
						.progress(null)
						.image(jsonobj.getString("url_link"), true, true, 200,
								0, null, AQuery.FADE_IN, AQuery.RATIO_PRESERVE);

				aq.id(R.id.venue_name).text(jsonobj.getString("name"));

				if (jsonobj.getString("venue_desc").length() == 0)
					layout.findViewById(R.id.venue_desc).setVisibility(
							View.GONE);
				else
					aq.id(R.id.venue_desc).text(
							jsonobj.getString("venue_desc"));

				// Locality and city are joined only when both are non-empty; otherwise city alone
				// is used. Example: locality "A", city "B" gives "A, B", but locality "A" with an
				// empty city gives an empty address and the field is hidden.
				String address = jsonobj.optString("locality");
				if ((address.length() > 0)
						&& (jsonobj.optString("city").length() > 0))
					address += ", " + jsonobj.optString("city");
				else
					address = jsonobj.optString("city");

				if (address.length() > 0)
					aq.id(R.id.venue_locality).text(address);
				else {
					TextView textview = (TextView) layout
							.findViewById(R.id.venue_locality);
					textview.setVisibility(View.GONE);
				}

				// Distance is shown with two decimals, for example 1.234 as "1.23 km".
				aq.id(R.id.distance).text(
						String.format("%.2f km",
								jsonobj.getDouble("distance")));

				TextView vw_i = (TextView) layout.findViewById(R.id.venue_name);
				vw_i.setTag(jsonobj);
				vw_i.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						try {
							JSONObject jso = (JSONObject) v.getTag();

							Intent intent = new Intent(context,
									CafeActivity.class);
							intent.putExtra("userid", userid);
							intent.putExtra("venueid",
									jso.getString("venueid"));

							context.startActivity(intent);

						} catch (JSONException e) {

						}
					}
				});

				// BOOKMARKED is overwritten by BLOCKED for member_status 3 or ADMIN for 2.
				Button bookmarkbutton = (Button) layout
						.findViewById(R.id.bookmark_id);

				if (jsonobj.getBoolean("isbookmark")) {
					bookmarkbutton
							.setBackgroundResource(R.drawable.button_bg_highlight);
					bookmarkbutton.setText("BOOKMARKED");

					if (jsonobj.getInt("member_status") == 3) {
						bookmarkbutton.setText("BLOCKED");
					} else if (jsonobj.getInt("member_status") == 2) {
						bookmarkbutton.setText("ADMIN");
					}
				}

				else {
					bookmarkbutton
							.setBackgroundResource(R.drawable.button_bg_transparent);
					bookmarkbutton.setText("+BOOKMARK");
				}

				bookmarkbutton.setTag(layout);
				// The button's tag is the row and the row's tag is the JSON. Only member_status 0
				// can be toggled, so BLOCKED and ADMIN entries ignore clicks.
				bookmarkbutton.setOnClickListener(new OnClickListener() {
					public void onClick(View vv) {

						if (bloading || !data_loaded)
							return;

						try {

							View parentview = (View) vv.getTag();
							JSONObject jso = (JSONObject) parentview.getTag();

							if (jso.getInt("member_status") == 0) {
								command_type = 22;
								vv.setBackgroundColor(Color.rgb(0, 255, 0));

								if (!do_server_action(22, parentview, null))
									showMsg("process busy!");
							}
						} catch (JSONException e) {

						}
					}
				});

			} catch (JSONException ex) {

			}

		} else if (list_type == 25) {
			Log.d("SC", "5...here");

			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Event rows reuse menu_item_grid: the venue name opens the venue screen and the event
			// name opens EventActivity.
			layout = mInflater.inflate(R.layout.menu_item_grid, null);
			layout.setTag(jsonobj);

			AQuery aq = new AQuery(layout);

			try {

				if (jsonobj.has("url_link"))
					aq.id(R.id.profile_img).progress(null)
							.image(jsonobj.getString("url_link"), true, true, 200, 0, null,
									AQuery.FADE_IN, AQuery.RATIO_PRESERVE);

				aq.id(R.id.tv_cafe_name).text(
						jsonobj.getString("cafe_name"));

				aq.id(R.id.tv_displayname).text(
						jsonobj.getString("event_name"));
				aq.id(R.id.id_event_desc).text(
						jsonobj.getString("event_desc"));

				if (jsonobj.has("cafe_url_link"))
					aq.id(R.id.user_profile_img).progress(null)
							.image(jsonobj.getString("cafe_url_link"), true, true, 200, 0, null,
									AQuery.FADE_IN, AQuery.RATIO_PRESERVE);

				TextView cafe_name = (TextView) layout
						.findViewById(R.id.tv_cafe_name);
				cafe_name.setTag(jsonobj);
				cafe_name.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						try {
							JSONObject jso = (JSONObject) v.getTag();

							Intent intent = new Intent(context,
									CafeActivity.class);
							intent.putExtra("lat", Double.valueOf(jso.getString("lat")));
							intent.putExtra("lng", Double.valueOf(jso.getString("lng")));
							intent.putExtra("name", jso.getString("cafe_name"));
							intent.putExtra("url", jso.getString("cafe_url_link"));
							intent.putExtra("locality", jso.getString("locality"));
							intent.putExtra("city", jso.getString("city"));
							intent.putExtra("venue_type", "mosque");
							intent.putExtra("venue_status", jso.getString("venue_status"));
							intent.putExtra("slat", 0.0);
							intent.putExtra("slng", 0.0);
							intent.putExtra("userid", userid);
							intent.putExtra("venueid",
									jso.getString("venueid"));

							context.startActivity(intent);

						} catch (JSONException e) {

						}
					}
				});

				TextView event_name = (TextView) layout
						.findViewById(R.id.tv_displayname);
				event_name.setTag(jsonobj);
				event_name.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						try {
							JSONObject jso = (JSONObject) v.getTag();

							Intent intent = new Intent(context,
									EventActivity.class);
							intent.putExtra("eventid",
									jso.getString("eventid"));
							intent.putExtra("userid", userid);
							intent.putExtra("venueid",
									jso.getString("venueid"));

							context.startActivity(intent);

						} catch (JSONException e) {

						}
					}
				});

			} catch (JSONException ex) {

			}
		} else if (list_type == 71) {
			Log.d("SC", "5...here");

			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Venue rows start with the owner controls hidden, and bookmark and report are hidden
			// when the venue belongs to someone else.
			layout = mInflater.inflate(R.layout.ivenue_item, null);
			layout.setTag(jsonobj);

			layout.findViewById(R.id.remove_id).setVisibility(View.GONE);
			layout.findViewById(R.id.make_public_id)
					.setVisibility(View.GONE);

			AQuery aq = new AQuery(layout);

			try {
				if (!jsonobj.getString("user_id").equals(userid)) {
					layout.findViewById(R.id.bookmark_id).setVisibility(
							View.GONE);
					layout.findViewById(R.id.report_id).setVisibility(
							View.GONE);
				}

				aq.id(R.id.profile_img)
						.progress(null)
						.image(jsonobj.getString("url_link"), true, true, 200,
								0, null, AQuery.FADE_IN, AQuery.RATIO_PRESERVE);

				aq.id(R.id.venue_name).text(jsonobj.getString("name"));

				if (jsonobj.getString("venue_desc").length() == 0)
					layout.findViewById(R.id.venue_desc).setVisibility(
							View.GONE);
				else
					aq.id(R.id.venue_desc).text(
							jsonobj.getString("venue_desc"));

				String address = jsonobj.optString("locality");
				if ((address.length() > 0)
						&& (jsonobj.optString("city").length() > 0))
					address += ", " + jsonobj.optString("city");
				else
					address = jsonobj.optString("city");

				if (address.length() > 0)
					aq.id(R.id.venue_locality).text(address);
				else {
					TextView textview = (TextView) layout
							.findViewById(R.id.venue_locality);
					textview.setVisibility(View.GONE);
				}

				aq.id(R.id.distance).text(
						String.format("%.2f km",
								jsonobj.getDouble("distance")));

				// This variable first holds the report button; its click opens the report dialog
				// for the row.
				Button bookmarkbutton = (Button) layout
						.findViewById(R.id.report_id);
				bookmarkbutton.setTag(layout);

				bookmarkbutton.setOnClickListener(new OnClickListener() {
					public void onClick(View vv) {
						if (bloading || !data_loaded)
							return;

						View v = (View) vv.getTag();
						JSONObject jso = (JSONObject) v.getTag();

						reportVenue(v);
					}
				});

				TextView vw_i = (TextView) layout.findViewById(R.id.venue_name);
				vw_i.setTag(jsonobj);
				vw_i.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						try {
							JSONObject jso = (JSONObject) v.getTag();

							Intent intent = new Intent(context,
									CafeActivity.class);
							intent.putExtra("userid", userid);
							intent.putExtra("venueid",
									jso.getString("venueid"));

							// Venues that are not yet public open in edit mode.
							if (!jso.optString("public_status").equals("PUBLIC"))
								intent.putExtra("edit_enabled", true);

							context.startActivity(intent);

						} catch (JSONException e) {

						}
					}
				});

				bookmarkbutton = (Button) layout.findViewById(R.id.bookmark_id);

				// A private venue hides bookmark and report; if the viewer owns it, remove (70)
				// and make public (69) are shown instead, each sending the row and showing "Busy!"
				// while loading.
				if (!jsonobj.getString("public_status").equals("PUBLIC")) {
					bookmarkbutton.setVisibility(View.GONE);
					layout.findViewById(R.id.report_id)
							.setVisibility(View.GONE);

					if (jsonobj.getString("user_id").equals(userid)) {
						layout.findViewById(R.id.remove_id).setVisibility(
								View.VISIBLE);
						layout.findViewById(R.id.remove_id).setTag(layout);
						layout.findViewById(R.id.remove_id).setOnClickListener(
								new OnClickListener() {

									@Override
									public void onClick(View vv) {
										if (!bloading && data_loaded) {

											View parentview = (View) vv
													.getTag();
											vv.setBackgroundResource(R.drawable.button_bg_highlight);

											JSONObject jso = (JSONObject) parentview
													.getTag();

											do_server_action(70, parentview,
													null);
										} else
											showMsg("Busy!");
									}
								});

						layout.findViewById(R.id.make_public_id)
								.setVisibility(View.VISIBLE);
						layout.findViewById(R.id.make_public_id).setTag(layout);
						layout.findViewById(R.id.make_public_id)
								.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View vv) {
										if (!bloading && data_loaded) {

											View parentview = (View) vv
													.getTag();
											vv.setBackgroundResource(R.drawable.button_bg_highlight);

											JSONObject jso = (JSONObject) parentview
													.getTag();

											do_server_action(69, parentview,
													null);

										} else
											showMsg("Busy!");
									}
								});
					}

				}

				// Same bookmark labelling and member_status 0 click rule as the bookmark list.
				if (jsonobj.getBoolean("isbookmark")) {
					bookmarkbutton
							.setBackgroundResource(R.drawable.button_bg_highlight);
					bookmarkbutton.setText("BOOKMARKED");

					if (jsonobj.getInt("member_status") == 3) {
						bookmarkbutton.setText("BLOCKED");
					} else if (jsonobj.getInt("member_status") == 2) {
						bookmarkbutton.setText("ADMIN");
					}
				} else {
					bookmarkbutton
							.setBackgroundResource(R.drawable.button_bg_transparent);
					bookmarkbutton.setText("+BOOKMARK");
				}

				bookmarkbutton.setTag(layout);
				bookmarkbutton.setOnClickListener(new OnClickListener() {
					public void onClick(View vv) {

						if (bloading || !data_loaded)
							return;

						try {

							View parentview = (View) vv.getTag();
							JSONObject jso = (JSONObject) parentview.getTag();

							if (jso.getInt("member_status") == 0) {
								command_type = 22;
								vv.setBackgroundColor(Color.rgb(0, 255, 0));

								if (!do_server_action(22, parentview, null))
									showMsg("process busy!");
							}
						} catch (JSONException e) {

						}
					}
				});

			} catch (JSONException ex) {

				Log.d("WW", ex.getMessage());
			}
		} else if (list_type == 24) {
			Log.d("SC", "5...here");

			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Rating rows reuse the menu layout but show no total count or price.
			layout = mInflater.inflate(R.layout.my_menu, null);
			layout.setTag(jsonobj);

			AQuery aq = new AQuery(layout);

			try {

				if (jsonobj.has("url_link"))
					aq.id(R.id.profile_img).progress(null)
							.image(jsonobj.getString("url_link"), true, true, 200, 0, null,
									AQuery.FADE_IN, AQuery.RATIO_PRESERVE);

				aq.id(R.id.tv_cafe_name).text(
						jsonobj.getString("cafe_name"));

				aq.id(R.id.tv_rating_value).text(
						String.format("%.2f", jsonobj.getDouble("rating")));

				if (jsonobj.has("cafe_url_link"))
					aq.id(R.id.user_profile_img).progress(null)
							.image(jsonobj.getString("cafe_url_link"), true, true, 200, 0, null,
									AQuery.FADE_IN, AQuery.RATIO_PRESERVE);

				aq.id(R.id.tv_displayname).text(
						jsonobj.getString("name"));

				RatingBar ratingBar = (RatingBar) layout
						.findViewById(R.id.ratingBar1);
				ratingBar.setRating((float) jsonobj.getDouble("rating"));

				TextView cafe_name = (TextView) layout
						.findViewById(R.id.tv_cafe_name);
				cafe_name.setTag(jsonobj);
				cafe_name.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						try {
							JSONObject jso = (JSONObject) v.getTag();

							Intent intent = new Intent(context,
									CafeActivity.class);
							intent.putExtra("lat", Double.valueOf(jso.getString("lat")));
							intent.putExtra("lng", Double.valueOf(jso.getString("lng")));
							intent.putExtra("name", jso.getString("cafe_name"));
							intent.putExtra("url", jso.getString("cafe_url_link"));
							intent.putExtra("locality", jso.getString("locality"));
							intent.putExtra("city", jso.getString("city"));
							intent.putExtra("venue_type", "restaurant");
							intent.putExtra("venue_status", jso.getString("venue_status"));
							intent.putExtra("slat", 0.0);
							intent.putExtra("slng", 0.0);
							intent.putExtra("userid", userid);
							intent.putExtra("venueid",
									jso.getString("venueid"));

							context.startActivity(intent);

						} catch (JSONException e) {

						}
					}
				});

				TextView user_name = (TextView) layout
						.findViewById(R.id.tv_displayname);
				user_name.setTag(jsonobj);
				user_name.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						try {
							JSONObject jso = (JSONObject) v.getTag();

							Intent intent = new Intent(context,
									MenuActivity.class);
							intent.putExtra("menuid",
									jso.getString("menuid"));
							intent.putExtra("userid", userid);
							intent.putExtra("venueid",
									jso.getString("venueid"));

							context.startActivity(intent);

						} catch (JSONException e) {

						}
					}
				});

			} catch (JSONException ex) {

			}
		} else if (list_type == 4) {
			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Follower rows: level label, profile links, and a follow button whose click sends 85
			// for a private user not yet followed, otherwise 19.
			layout = mInflater.inflate(R.layout.follower_item, null);
			layout.setTag(jsonobj);

			AQuery aq = new AQuery(layout);

			try {
				aq.id(R.id.profile_img)
						.progress(null)
						.image(jsonobj.getString("profile_url"), true, true,
								200, 0, null, AQuery.FADE_IN,
								AQuery.RATIO_PRESERVE);

				aq.id(R.id.tv_displayname).text(
						jsonobj.getString("nickname"));
				aq.id(R.id.user_login).text(
						"@" + jsonobj.getString("user_login"));
				aq.id(R.id.user_motto).text(
						jsonobj.getString("user_motto"));

				TextView user_name_i = (TextView) layout
						.findViewById(R.id.tv_displayname);
				user_name_i.setTag(jsonobj);

				if (jsonobj.getInt("user_level") == 10) {
					Button button = (Button) layout
							.findViewById(R.id.status_id);
					button.setText("Super User");
				} else if (jsonobj.getInt("user_level") == 9) {
					Button button = (Button) layout
							.findViewById(R.id.status_id);
					button.setText("Gold");
				} else if (jsonobj.getInt("user_level") == 5) {
					Button button = (Button) layout
							.findViewById(R.id.status_id);
					button.setText("Silver");
				} else if (jsonobj.getInt("user_level") == 3) {
					Button button = (Button) layout
							.findViewById(R.id.status_id);
					button.setText("Bronze");
				} else if (jsonobj.getInt("user_level") == 0) {
					Button button = (Button) layout
							.findViewById(R.id.status_id);
					button.setText("Normal");
				}

				// Both conditions together mean the level button is clickable only when the viewer
				// and the shown profile are both level 10.
				if ((my_user_level == 10) && (my_user_level == user_level)) {
					layout.findViewById(R.id.status_id).setTag(layout);
					((Button) layout.findViewById(R.id.status_id))
							.setOnClickListener(new Button.OnClickListener() {

								@Override
								public void onClick(View vv) {
									View parentview = (View) vv.getTag();

									JSONObject jsoo = (JSONObject) parentview
											.getTag();

									active_view = parentview;

									selectLevel(jsoo);
								}
							});

				}

				// Overwrites the cmd value with 3 in this row's JSON.
				jsonobj.put("cmd", 3);

				user_name_i.setOnClickListener(new OnClickListener() {
					public void onClick(View vv) {
						JSONObject jsonObj = (JSONObject) vv.getTag();

						Intent intent = new Intent(context,
								UserProfileActivity.class);

						intent.putExtra("userid", userid);
						try {

							intent.putExtra("profile_id",
									jsonObj.getString("user_id"));

							// The opened profile is editable only when the tapped user is the
							// viewer.
							if (jsonObj.getString("user_id").equals(userid))
								intent.putExtra("edit", true);
							else
								intent.putExtra("edit", false);
						} catch (JSONException ex) {
							Log.d("SC", ex.getMessage());
						}
						context.startActivity(intent);
					}
				});

				View vv = layout.findViewById(R.id.profile_img);
				vv.setTag(jsonobj);

				vv.setOnClickListener(new OnClickListener() {
					public void onClick(View vv) {
						JSONObject jsonObj = (JSONObject) vv.getTag();

						Intent intent = new Intent(context,
								UserProfileActivity.class);

						intent.putExtra("userid", userid);
						try {

							intent.putExtra("profile_id",
									jsonObj.getString("user_id"));

							if (jsonObj.getString("user_id").equals(userid))
								intent.putExtra("edit", true);
							else
								intent.putExtra("edit", false);
						} catch (JSONException ex) {
							Log.d("SC", ex.getMessage());
						}
						context.startActivity(intent);
					}
				});

				Button button = (Button) layout.findViewById(R.id.follow_id);

				// The viewer's own row hides its follow button.
				if (userid.equals(jsonobj.getString("user_id")))
					button.setVisibility(View.GONE);

				if (jsonobj.getBoolean("isfollowing")) {
					button.setBackgroundResource(R.drawable.button_bg_highlight);
					button.setText("FOLLOWING");
					// Rows already followed are written to the local store as the list loads,
					// keeping it in step with the server.
					mOpenHelper.add_following(jsonobj);
				} else {
					button.setBackgroundResource(R.drawable.button_bg_transparent);
					if (jsonobj.getBoolean("requested")) {

						button.setBackgroundResource(R.drawable.button_bg_highlight);
						button.setText("REQUESTED");
					} else {
						if (jsonobj.getInt("user_mode") == 1)
							button.setText("+REQUEST");
						else
							button.setText("+FOLLOW");
					}
				}

				button.setTag(layout);

				button.setOnClickListener(new OnClickListener() {
					public void onClick(View vv) {

						if (bloading || !data_loaded)
							return;

						command_type = 19;

						// Turns the button green until the response handler or the onPostAction
						// error path repaints it.
						button.setBackgroundColor(Color
								.rgb(0, 255, 0));

						View parentview = (View) vv.getTag();
						JSONObject jso = (JSONObject) parentview.getTag();

						if ((jso.optInt("user_mode") == 1)
								&& (!jso.optBoolean("isfollowing"))) {

							((Button) vv).setText("REQUESTING");
							if (!do_svr_action(85, parentview, null, true))
								showMsg("process busy!");
						} else {
							if (!do_server_action(19, parentview, null))
								showMsg("process busy!");
						}
					}
				});

			} catch (JSONException ex) {

			}
		} else if (list_type == 5) {
			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Following rows read the other user's id from follow_id rather than user_id for
			// hiding the own row and for opening profiles.
			layout = mInflater.inflate(R.layout.liker_item, null);
			layout.setTag(jsonobj);

			AQuery aq = new AQuery(layout);

			try {
				aq.id(R.id.profile_img)
						.progress(null)
						.image(jsonobj.getString("profile_url"), true, true,
								200, 0, null, AQuery.FADE_IN,
								AQuery.RATIO_PRESERVE);

				aq.id(R.id.tv_displayname).text(
						jsonobj.getString("nickname"));
				aq.id(R.id.user_login).text(
						"@" + jsonobj.getString("user_login"));
				aq.id(R.id.user_motto).text(
						jsonobj.getString("user_motto"));

				TextView user_name_i = (TextView) layout
						.findViewById(R.id.tv_displayname);
				user_name_i.setTag(jsonobj);

				user_name_i.setOnClickListener(new OnClickListener() {
					public void onClick(View vv) {

						JSONObject jsonObj = (JSONObject) vv.getTag();
						if (jsonObj == null)
							showMsg("jso=null");

						Intent intent = new Intent(context,
								UserProfileActivity.class);
						try {
							intent.putExtra("userid", userid);
							intent.putExtra("profile_id",
									jsonObj.getString("follow_id"));

							if (jsonObj.getString("follow_id").equals(userid))
								intent.putExtra("edit", true);
							else
								intent.putExtra("edit", false);
						} catch (JSONException ex) {
							Log.d("SC", ex.getMessage());
						}
						context.startActivity(intent);
					}
				});

				View vv = layout.findViewById(R.id.profile_img);
				vv.setTag(jsonobj);

				vv.setOnClickListener(new OnClickListener() {
					public void onClick(View vv) {

						JSONObject jsonObj = (JSONObject) vv.getTag();
						if (jsonObj == null)
							showMsg("jso=null");

						Intent intent = new Intent(context,
								UserProfileActivity.class);
						try {
							intent.putExtra("userid", userid);
							intent.putExtra("profile_id",
									jsonObj.getString("follow_id"));

							if (jsonObj.getString("follow_id").equals(userid))
								intent.putExtra("edit", true);
							else
								intent.putExtra("edit", false);
						} catch (JSONException ex) {
							Log.d("SC", ex.getMessage());
						}
						context.startActivity(intent);
					}
				});

				Button button = (Button) layout.findViewById(R.id.follow_id);

				// The viewer's own entry hides its follow button.
				if (userid.equals(jsonobj.getString("follow_id")))
					button.setVisibility(View.GONE);

				if (jsonobj.getBoolean("isfollowing")) {
					button.setBackgroundResource(R.drawable.button_bg_highlight);
					button.setText("FOLLOWING");
					mOpenHelper.add_following(jsonobj);
				} else {
					button.setBackgroundResource(R.drawable.button_bg_transparent);
					if (jsonobj.getBoolean("requested")) {
						button.setBackgroundResource(R.drawable.button_bg_highlight);
						button.setText("REQUESTED");
					} else {
						if (jsonobj.getInt("user_mode") == 1)
							button.setText("+REQUEST");
						else
							button.setText("+FOLLOW");
					}
				}

				button.setTag(layout);

				// Same follow and request logic as the follower rows, keyed on the row's user_mode
				// and isfollowing.
				button.setOnClickListener(new OnClickListener() {
					public void onClick(View vv) {

						if (bloading || !data_loaded)
							return;

						command_type = 19;

						button.setBackgroundColor(Color
								.rgb(0, 255, 0));

						View parentview = (View) vv.getTag();

						JSONObject jso = (JSONObject) parentview.getTag();
						if ((jso.optInt("user_mode") == 1)
								&& (!jso.optBoolean("isfollowing"))) {
							((Button) vv).setText("REQUESTING");
							if (!do_svr_action(85, parentview, null, true))
								showMsg("process busy!");
						} else {
							if (!do_server_action(19, parentview, null))
								showMsg("process busy!");
						}
					}
				});

			} catch (JSONException ex) {
			}

		}

		// Null for any list type without a branch above.
		return layout;
	}

}
