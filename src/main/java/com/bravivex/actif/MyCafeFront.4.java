package com.bravivex.actif;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.baseScroller;
import com.ixremex.lib.BravivexClass;
import org.json.JSONObject;

public class MyCafeFront extends baseScroller {

	public BravivexClass softnetclass;
	public String tarikh = "";

	private String ftarikh = "";
	private int IDNews = 0;
	public boolean update_table = false;
	private boolean table_clear = true;
	public int list_style = 0;

	private DatabaseHandler mOpenHelper;
	private int id = 0;
	private View remove_ads = null;
	public int viewWidth = 100;
	public String Locality = "";
	public boolean solat_time_enabled = false;
	public boolean enable_notification = true;

	private boolean inbedded = false;

	public boolean auto_ringer_silent_enable = false;
	public double RingerSilentDuration = 0.0f;
	public boolean notification_only = false;

	private double GLT;
	private double GBT;
	private double HGT;
	private double GMT;
	private boolean ImsakEnabled = true;
	public String deviceid = "";

	private boolean pause_sync = false;

	@Override
	protected void onClear() {
		if (!update_table) {
			data_loaded = false;
			IDNews = 0;
			tarikh = "";
			ftarikh = "";
		}

	}

	public void onPause() {
		pause_sync = true;

	}

	public boolean login_ok = false;

	public void LoginMode() {

		rootView.findViewById(R.id.event_list_buttons33).setVisibility(
				View.VISIBLE);
		rootView.findViewById(R.id.event_list_buttons3).setVisibility(View.GONE);
		rootView.findViewById(R.id.bottom_control).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.event_list_buttons3).setVisibility(View.GONE);

	}

	public void InsertSignIn() {

		Log.d("insert_sign_in", "1");

		LinearLayout ll = (LinearLayout) TitleView
				.findViewById(R.id.event_list_buttons0);

		if (remove_ads != null) {
			ll.removeView(remove_ads);
			remove_ads = null;
		}

		Log.d("insert_sign_in", "2 login_ok:" + login_ok);
		if (login_ok == false) {

			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			remove_ads = vi.inflate(R.layout.remove_ads, null, false);
			Button btn = (Button) remove_ads.findViewById(R.id.remove_ads);

			if (login_ok == false) {
				btn.setText("Sign-In");
			}

			remove_ads.findViewById(R.id.remove_ads).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							if (login_ok) {

								do_server_action(306, null, null);
							} else {
								send_message(111, 0, null);
							}

						}
					});

			ViewGroup.LayoutParams newParams = new ViewGroup.LayoutParams(viewWidth * 3,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			remove_ads.setLayoutParams(newParams);

			ll.addView(remove_ads, 1);
			Log.d("insert_sign_in", "4");
		} else {
			Log.d("insert_sign_in", "3");
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewGroup.LayoutParams rlp = new ViewGroup.LayoutParams(viewWidth * 3,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			Log.d("insert_sign_in", "4");
		}
	}

	@Override
	public void onResume() {

		pause_sync = false;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		solat_time_enabled = true;
		enable_notification = true;

		auto_ringer_silent_enable = true;
		notification_only = true;

		RingerSilentDuration = Double.valueOf(prefs.getString(
				"RingerSilentDuration", "0"));

		ImsakEnabled = prefs.getBoolean("ImsakEnabled", true);
		
		if (ImsakEnabled) {
			if (Integer.valueOf(prefs.getString("PreSubuhDuration", "9")) > 9) {

				SharedPreferences.Editor editor = prefs.edit();
					editor.putString("PreSubuhDuration", "9");
				editor.commit();
			}
		}

		Log.d("SOLAT", "OnResume");

		int first_time = prefs.getInt("FIRST_TIME", 0);
		Log.d("base", "first time:" + first_time);
		if (first_time == 0) {

			do_svr_action(20004, null, null, false);

			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("FIRST_TIME", 1);
			editor.commit();
		}

		String prefs_filename = prefs.getString("backgnd_img", "");

		if (!prefs.getBoolean("backgnd_adjust", false)) {

			send_message(805, null, null);
		}

		try {
			Locality = prefs.getString("CITY", "");
			{

				GLT = (double) Float.valueOf(prefs.getString("LAT",
						"3.1597"));
				GBT = (double) Float.valueOf(prefs.getString("LONG",
						"101.7"));
				HGT = (double) Float.valueOf(prefs.getString("HEIGHT2", "0"));
				GMT = (double) Float.valueOf(prefs
						.getString("GMT2", "8"));

			}

		} catch (Exception enew) {

		}

		if (inbedded) {
			enable_notification = true;
			solat_time_enabled = true;
		}
	}

	@Override
	public View InsertTitle() {
		Log.d("start_init", "insert title");
		LayoutInflater vi = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = vi.inflate(R.layout.main_title, null);
		return v;
	}

	public void update_venue(View v) {
		if (!do_server_action(43, v, null)) {
			showMsg("process busy!");
		} else {
			showMsg("Wait...");
		}

	}

	@Override
	protected boolean update_layer(int v, View rowView, JSONObject jsonObj) {

		try {

			softnetclass.update_header(rowView, jsonObj, 500);

			if (update_table && list_style == 0) {

				if (table_clear) {
					table_clear = false;
					mOpenHelper.clear_time_line();
				}

				if (mode == 0 || mode == 1) {

					mOpenHelper.add_time_line(jsonObj);
				}
				Log.d("SC", "from server..");
			} else {
				Log.d("SC", "from db..");
			}

		} catch (NullPointerException e) {
			Clear();
		}

		return true;
	}

	@Override
	protected View InsertLayer(int v, JSONObject jsonObj) {

		View rowView = null;

		try {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = vi.inflate(R.layout.news_layout, null);

			( rowView).findViewById(
					R.id.profile_menu).setVisibility(View.GONE);
			( rowView).findViewById(
					R.id.profile_venue).setVisibility(View.GONE);
			( rowView).findViewById(
					R.id.profile_event).setVisibility(View.GONE);

			update_layer(v, rowView, jsonObj);

		} catch (NullPointerException e) {
			Clear();
		}

		return rowView;
	}

	public void update_menu(View v) {
		if (!do_server_action(54, v, null)) {
			showMsg("process busy!");
		} else {
			showMsg("Wait...");
		}

	}

	public void update_event(View v) {
		if (!do_server_action(33, v, null)) {
			showMsg("process busy!");
		} else {
			showMsg("Wait...");
		}
	}

	public void update_by_venue(View v) {
		if (!do_server_action(34, v, null)) {
			showMsg("process busy!");
		} else {
			showMsg("Wait...");
		}

	}

	public void add_reward(String reward_code, float reward, String reward_desc) {
		querystr = "function_id=" + String.valueOf(149) + "&" + "userid="
				+ this.userid + "&" + "lat="
				+ String.valueOf(mCurrentLocation.getLatitude()) + "&" + "lng="
				+ String.valueOf(mCurrentLocation.getLongitude()) + "&"
				+ "mode=" + String.valueOf(this.mode) + "&" + "appid="
				+ "actif" + "&deviceid=" + this.deviceid;

		querystr += "&reward_code=" + reward_code + "&reward="
				+ String.valueOf(reward) + "&reward_desc=" + reward_desc;

		if (!do_server_action(149, null, null)) {
			showMsg("process busy!");
		} else {

			showMsg("Wait...");

		}

	}

	private String getAppVersionName() {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

}
