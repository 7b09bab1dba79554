/*
 * Drives a scrolling front page that mixes a cached post time line, a horizontal strip of nearby
 * venues, specialist listings, appointment cards, ads and prayer-time notification settings, built
 * on the paging and server-command hooks of baseScroller. Each numbered server command follows the
 * same cycle: getUrl picks the endpoint and fills querystr, onPreAction prepares the target views,
 * onPreprocess and InsertItems handle each returned row, and onPostAction may chain the next
 * command (for example 20004 can lead to 1000, then 61, then 20005). Shared fields such as mode,
 * tarikh and ftarikh (paging cursors), nearby_load, first_load, login_ok and proceed decide which
 * commands run and where new views go. Location fixes arriving in LocationChanged start the first
 * loads and, through set_location_changed and set_alarm_manager, schedule broadcast alarms.
 * SharedPreferences and the DatabaseHandler cache keep settings, registration data and rows
 * between runs.
 */
package com.bravivex.actif;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.FileAsync;
import com.bravivex.lib.MyScrollView;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.baseScroller;
import com.ixremex.lib.AppointmentSummaryActivity;
import com.ixremex.lib.GLClockDesign;
import com.ixremex.lib.BravivexClass;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Random;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;
import android.Manifest;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Message;
import android.provider.Settings;
import android.text.SpannableString;
import android.view.Display;
import android.view.Gravity;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.Toast;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ixremex.lib.CafeActivity;
import com.ixremex.lib.DrawEvent;
import com.ixremex.lib.EventListActivity;
import com.ixremex.lib.MakeAppointmentActivity;
import com.ixremex.lib.ManageUserActivity;
import com.ixremex.lib.OrderActivity;
import com.ixremex.lib.PostActivity;
import com.ixremex.lib.PromotionActivity;
import com.ixremex.lib.ToastAdListener;
import com.ixremex.lib.ViewImageFull;
import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import org.json.JSONException;

/**
 * Deprecation warnings are suppressed for the whole class because it relies on deprecated APIs
 * such as PreferenceManager, Display.getWidth/getHeight and View.setBackgroundDrawable.
 */
@SuppressWarnings("deprecation")
public class MyCafeFront extends baseScroller {
	
	/**
	 * Request code for the silent-mode and prayer alarm broadcasts; a PendingIntent built with the
	 * same code and a matching intent replaces or cancels the earlier one instead of adding a
	 * second alarm.
	 */
	private static int ALARM_RECEIVER_ID = 2000;
	private static final String APP_ID = "actif";
	/**
	 * Request code for the LocationReceiver alarm; continue_getLocation cancels any alarm with
	 * this code before setting a new one, so at most one is pending.
	 */
	private static int LOCATION_RECEIVER_ID = 2001;
	/**
	 * Holds the same text as the literal key that getRegistrationId and storeRegistrationId use
	 * for the versionCode a registration was saved under.
	 */
	private static final String PROPERTY_APP_VERSION = "appVersion_1";
	/**
	 * Holds the same text as the literal key under which storeRegistrationId saves the
	 * registration id.
	 */
	public static final String PROPERTY_REG_ID = "registration_id_1";
	private static final String TAG = "actif";
	static final String site = "apps";
	
	/**
	 * Loaded from the DATABASE_VERSION preference by init_waktu_solat; any value other than 55
	 * makes continue_getLocation add force_config to the location alarm.
	 */
	public int DATABASE_VERSION;
	
	
	/**
	 * Last doctor card touched, or the cancel-notes dialog view; gd's double-tap handler and the
	 * cancel dialog read its tag, so it must be set before they run.
	 */
	public View viewobj;

	
	/**
	 * Paging cursor: tarikh is the post_date sent by getUrl case 16 in mode 2, while ftarikh is
	 * sent in modes 0 and 1; onPreprocess moves both per row and onClear resets them to empty.
	 */
	public String tarikh = "";
	
	/**
	 * Loading placeholder put at index 2 of rl while a queue request (command 7000) is
	 * outstanding.
	 */
	public View viewloading = null;
	
	private String ftarikh = "";
	

	
	public JSONObject venue_js = null;
	/**
	 * Appointment rows taken from the last venue whose JSON carried appt_data; onPostAction 20005
	 * turns each into a card through update_appt.
	 */
	public JSONArray apptlist = null;

	/**
	 * Local database helper used for the time-line cache, the nearby-venue table and key/value
	 * meta data.
	 */
	private DatabaseHandler mOpenHelper;
	
	/**
	 * Base URL for most server calls; the constructor overwrites it with the caller's value, and
	 * getUrl case 16 falls back to another host only when it is null.
	 */
	private String nearby_svr = "https://www.nearby-venue.example/";
	/**
	 * Current venue: taken from the constructor argument when logged in, replaced by the stored
	 * default venue when the clock/prayer section is built, and changed by the Set Default action
	 * in update_nearby.
	 */
	public String venueid = "";
	
	/**
	 * Key id of the last row processed by onPreprocess for command 16, sent as idnews; onClear
	 * puts it back to 0.
	 */
	private int IDNews = 0;
	

	
	/**
	 * Becomes true once load_table has run; afterwards update_layer caches server rows in the
	 * time-line table and startInit is allowed to rebuild rl.
	 */
	public boolean update_table = false;
	/**
	 * Makes update_layer clear the cached time line exactly once, just before the first server row
	 * of this instance is stored.
	 */
	private boolean table_clear = true;
	
	/**
	 * 0 for the post time line; 1 switches onPreprocess to id-based paging and stops update_layer
	 * and delete handling from touching the time-line cache.
	 */
	public int list_style = 0;
	public int last_index = -1;
	
	/**
	 * Paging id sent with command 100; set from row ids when list_style is 1 and reset to 0 after
	 * each venue profile load.
	 */
	private int id = 0;
	
	/**
	 * Sign-in button placed by InsertSignIn; kept so the next call can remove it before adding a
	 * new one.
	 */
	private View remove_ads = null;
	
	/**
	 * Inner layout of the strip from InsertNearby; tiles, recurring events and specialist cards
	 * are added here.
	 */
	private LinearLayout hrl = null;
	private LinearLayout crl = null;
	/**
	 * Inner layout of the strip from InsertNearby2; nearby venue cards from the server or the
	 * cache are added here.
	 */
	public LinearLayout hrl2 = null;
	/**
	 * Inner layout that InsertClockView creates once and adds its venue card to.
	 */
	public LinearLayout hrl3 = null;
	
	/**
	 * One third of the width given to the constructor; cards are sized in multiples of it, so
	 * 3*viewWidth is a full row.
	 */
	public int viewWidth = 100;
	
	/**
	 * Short address shown in the nearby headers; read from CUR_LOC and refreshed by
	 * set_location_changed after a move of more than 500 m.
	 */
	private String LastAddr = "";
	
	/**
	 * Strip built by InsertNearby; created lazily by commands 20 and 100 and reused afterwards.
	 */
	public View nearby_view = null;
	/**
	 * Venue strip built by InsertNearby2; created lazily by the constructor, onInitAction or
	 * onPreAction and then reused.
	 */
	private View nearby_view2 = null;
	
	/**
	 * Set once a nearby load has been started or completed; onPostAction checks it so commands 31
	 * and 20004 are not requested twice, and set_location_changed clears it after a move.
	 */
	private boolean nearby_load = false;
	/**
	 * True after the first command 20 request, or when LocationChanged posts a nearby load;
	 * command 31 is only chained once this is set.
	 */
	private boolean first_load = false;
	private boolean animate_mode = false;
	private int animate_count = 0;
	
	/**
	 * When true, LocationChanged asks for nearby venues even where auto_nearby_venue would not.
	 */
	private boolean post_nearby = true;

	
	
	/**
	 * Content of the open queue-services dialog; cleared when that dialog closes.
	 */
	public View queue_service_layout = null;
	
	private HorizontalScrollView horizontalScrollView = null;
	private HorizontalScrollView horizontalScrollView2 = null;


	/**
	 * Helper built with this instance; it draws post headers, likes and text spans and keeps
	 * search results in its jarray field.
	 */
	public BravivexClass softnetclass;
	
	/**
	 * App id resource plus "-" plus the stored device id (see getUniqueID); saved with the
	 * registration so a change makes getRegistrationId return empty.
	 */
	public String UniqueID = "";
	private String atag = "myCafeFront";
	private String SENDER_ID = "YOUR_SENDER_ID"; 
	/**
	 * Background file fetcher used for venue logo and prayer images.
	 */
	private FileAsync fileAsync;

	
	public boolean prefEnglish = true;
	
	public View ClockView = null;
	
	/**
	 * Read from DISPLAY_STYLE2 and sent with registration; QuickSetting zeroes it while its dialog
	 * is open.
	 */
	public int display_style = 3;
	
	public String Locality = "";
	
	/**
	 * Whether the prayer-time section is active; controls the clock branch of the constructor and
	 * whether set_alarm_manager does anything.
	 */
	public boolean solat_time_enabled = false;
	public boolean enable_notification = true;

	/**
	 * Set when the page is embedded in another screen; it enables the prayer section and
	 * notification alarms regardless of the other flags.
	 */
	private boolean inbedded = false;
	
	/**
	 * When true, location updates request nearby venues (command 20004) automatically.
	 */
	private boolean auto_nearby_venue = true;
	
	/**
	 * Preference key for the point total read by get_activate; set to point_value unless the page
	 * is embedded.
	 */
	private String active_section = "point_val";

    private int anim_type;

	public File directory ;
	
	/**
	 * Result of get_activate at construction time.
	 */
	private boolean isNotActivate = true;
	
	public String country_code = "";
	
	/**
	 * True when the page builds its full list through startInit; false keeps it on the nearby
	 * strip and routes LocationChanged through the nearby/registration branch.
	 */
	public boolean proceed = false;
	public boolean login_ok = false;
	
	private float xSkew = 0;
	private float xVelocity = 1;
	
	public boolean bravivex_prayer = false;
	
	/**
	 * Manual silent-mode dialog; null whenever it is not showing.
	 */
	private Dialog mysilentdialog = null;
	
	public boolean auto_ringer_silent_enable = false;
	/**
	 * Epoch milliseconds at which manual silent mode ends; also stored as a string in the
	 * RingerSilentDuration preference.
	 */
	public double RingerSilentDuration = 0;
	
	public boolean bDisplaySilentModeTimeLapse = true;

	public static final String PROPERTY_USER_ID = "reg_userid";
	
	public boolean notification_only = false;
	
	/**
	 * Adds the Imsak row to QuickSetting and limits the Subuh pre-notification to 9 minutes.
	 */
	private boolean ImsakEnabled = true;
	
	public boolean opengl = true;
	
	public boolean logging_in_progress = false;
	
	public String deviceid = "";
	
	/**
	 * Set by onPause and cleared by onResume.
	 */
	private boolean pause_sync = false;
	
	public boolean nearby_venue_id = false;
	
	/**
	 * Makes onPostAction request appointments (command 20005) only once per instance after the
	 * time line (command 61) returns.
	 */
	public boolean get_time_line = false;
	
	View UserInput = null;
	
	/**
	 * Set by add_doctor_layer from an assigned specialist whose id is 1; cleared with assigned
	 * before each venue profile reload.
	 */
	public String docid = "";
	
	public boolean assigned = false;
	
	/**
	 * Venue coordinates copied from the venue profile response (command 6).
	 */
	private double venue_lng = 0;
	private double venue_lat = 0;
	
	public int tag = 0;
	
	/**
	 * Member status from the venue profile; 2 allows user management and shows appointment badges
	 * on doctor cards.
	 */
	private int my_user_member_status = 0;
	
	/**
	 * Queue-services dialog from getQueueServices; dismissed and nulled when a service is chosen.
	 */
	Dialog queue_dialog = null;
	
	/**
	 * Read from preferences: GLT from LAT, GBT from LONG, HGT from HEIGHT2 and GMT from GMT2;
	 * init_waktu_solat keeps GMT equal to the device's current offset.
	 */
	private double GBT;
	private double GLT;
	private double GMT;
	private double HGT;
	/**
	 * FIRST_TIME preference; 0 makes continue_getLocation ask for both force_update and
	 * force_config.
	 */
	public int first_time;
	
	/**
	 * Push token read in getUrl case 1000 and saved by storeRegistrationId once the server answers
	 * OK.
	 */
	private String regid;
	
	private int appVersion;
	
	private View venue_reporting;
	
	/**
	 * display_style saved by QuickSetting before it sets display_style to 0.
	 */
	private int temp_display_style;
	public View notify_settings;
	
	/**
	 * Set by get_activate to six minutes (360,000 ms) after the call.
	 */
	private double start_detect_location;
	
	// Restores the previous display style when the notification settings dialog closes (without OpenGL)
	DialogInterface.OnClickListener notifySettingClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Positive and negative both restore the saved style, and only when opengl is off; a
			// neutral button leaves display_style at the 0 QuickSetting set.
			if (which != DialogInterface.BUTTON_NEGATIVE) {
				if (which == DialogInterface.BUTTON_POSITIVE && !opengl)
					display_style = temp_display_style;
			} else if (!opengl) {
				display_style = temp_display_style;
			}
		}
	};
	
	// Sends a venue report with the chosen reason and comment
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// The report id is the checked button's position within the radio group, so
				// reordering buttons in the layout changes the ids sent.
				RadioGroup group = (RadioGroup) venue_reporting.findViewById(R.id.radioReport);
				int reportIndex = group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId()));
				EditText comment = (EditText) venue_reporting.findViewById(R.id.report_comment);
				if (comment.getText().toString().length() > 0) {
					// reportVenue tags venue_reporting with the venue card, and the card's own tag
					// is the venue JSON.
					View reportedView = (View) venue_reporting.getTag();
					try {
						// The comment is URL-encoded because it is placed directly in querystr;
						// getUrl case 60 only supplies the endpoint, so this querystr is the one
						// left for the request.
						String encodedComment = URLEncoder.encode(comment.getText().toString(), "UTF-8");
						JSONObject venue = (JSONObject) reportedView.getTag();
						querystr = "function_id=60&userid=" + userid + "&venueid="
								+ venue.optString("venueid") + "&reportid=" + reportIndex + "&comment=" + encodedComment;
						do_server_action(60, reportedView, null);
					} catch (UnsupportedEncodingException e) {
					}
				} else {
					showMsg("Please enter comment!");
				}
			}
		}
	};
	
	// Double tap opens the appointment summary of the tapped item
	final GestureDetector gd = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			JSONObject jso = (JSONObject) viewobj.getTag();
			Intent intent = new Intent(context, AppointmentSummaryActivity.class);
			intent.putExtra("userid", userid);
			intent.putExtra("venueid", venueid);
			intent.putExtra("docid", jso.optString("userid"));
			intent.putExtra("jso", jso.toString());
			// A positive appt_count adds today's date as yyyy-MM-dd; Calendar months are zero
			// based, so month 2 is written as 03.
			if (jso.has("appt_count") && jso.optInt("appt_count") > 0) {
				Calendar calendar = Calendar.getInstance();
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH);
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				intent.putExtra("appt_date", String.format("%04d-%02d-%02d", year, month + 1, day));
			}
			context.startActivity(intent);
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			super.onLongPress(e);
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return true;
		}

		// Returning true from onDown keeps the touch stream coming to the detector; without it
		// later events of the gesture, and so the double tap, would not arrive.
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}
	});
	
	/**
	 * Reads preferences and cached ids, picks among the logged-out, embedded/prayer and logged-in
	 * layouts, then either starts the list (proceed) or shows the nearby strip and waits for a
	 * location fix.
	 */
	public MyCafeFront(Context context, View root, String venueid, String userid, String nearby_svr,boolean inbedded,int mWidth,Handler mHandler, boolean bravivex_prayer) {
		super(context, root, (MyScrollView) root
				.findViewById(R.id.fragment_scroll_id),
				(LinearLayout) root.findViewById(R.id.big_frame), userid,
				"post_ID", true, true, true);
		softnetclass = new BravivexClass(context,false,this);
		this.mHandler = mHandler;
		
		this.inbedded = inbedded;
		this.bravivex_prayer = bravivex_prayer;
		
		limit_bot_count = 1;

		bot_scroll = false;
		top_scroll = false;
		
		// Example: a 1080-pixel width gives viewWidth 360, so full-width cards are 1080 pixels and
		// single tiles 360.
		viewWidth = mWidth / 3;// scroll width

		directory = BravivexApplication.get_external_path();
		
		anim_type = 0;
		Random rand = new Random();
		// anim_type ends up as a random value from 0 to 7.
		anim_type = rand.nextInt(8) + 0;
	
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		 
		auto_ringer_silent_enable = sharedPref.getBoolean("ringer_silent", false);
		bDisplaySilentModeTimeLapse = sharedPref.getBoolean("bDisplaySilentModeTimeLapse", true);
		
		ImsakEnabled = sharedPref.getBoolean("ImsakEnabled", true);
		
		opengl = sharedPref.getBoolean("opengl", true);
		
		fileAsync = new FileAsync(context, null);
	
		login_ok = sharedPref.getBoolean("LOGIN_OK", false);
		//**********************************
		solat_time_enabled = false;
		enable_notification = true;
		this.auto_nearby_venue = true;
		//**********************************
		
		mOpenHelper = SolatApplication.getHelper(context);
		// userid is replaced by the cached profile id; super() has already received the value
		// passed in.
		this.userid = mOpenHelper.get_meta_data("profile","user_id");
		
		deviceid = mOpenHelper.get_meta_data("device","id");
		UniqueID = getUniqueID();
		
		//******************************
		String reg_id = getRegistrationId();
		if(reg_id == "")
		{
			Log.d("WW", "clear time-line db!");
			mOpenHelper.clear_time_line();
		}
		
		// init_cmd starts as 20004; the cancel button in update_appt refuses to act when it is
		// 166.
		init_cmd = 20004;
		
		// Standalone pages store points under point_value and proceed to the full list; the
		// logged-out branch below can turn proceed off again.
		if(!inbedded)
		{
			active_section = "point_value";
			proceed = true;
		}
		else
		{
			enable_notification = true;
			solat_time_enabled = false;
		}
		
		// Logged out and standalone: the title loses its spinner, bottom controls are hidden, ads
		// go into event_list_buttons3 and the prayer section is enabled.
		if(!login_ok && !inbedded)
		{
			proceed = false;
			
			if (TitleView == null) {
				TitleView = InsertTitle();
				if(TitleView != null)
					rl.addView(TitleView);
			}
			
			TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
			
			rootView.findViewById(R.id.bottom_control).setVisibility(View.GONE);
			
			View adoption = InsertAdmobAds();

			if (adoption != null)
			{
				LinearLayout rseller = (LinearLayout) rootView.findViewById(R.id.event_list_buttons3);

				rseller.addView(adoption);
			}
			solat_time_enabled = true;
			enable_notification = true;
		}
		
		// Computed after active_section is final, since get_activate reads the point total under
		// that key.
		isNotActivate = get_activate();
	
		
		IDNews = 0;

		tarikh = "";
		ftarikh = "";

		appVersion = getAppVersion();
		//****************************************
		if(login_ok)
			this.venueid  = venueid;
		//*******************#########################
		
		LastAddr = sharedPref.getString("CUR_LOC", "");
		
		
		
		
		// Prayer/clock section: add the title, load location settings, and when logged in switch
		// venueid to the stored default venue.
		if(solat_time_enabled || inbedded)
		{
			if (TitleView == null) {
				TitleView = InsertTitle();
				if(TitleView != null)
					rl.addView(TitleView);
			}
			
			init_waktu_solat();
			
			if(login_ok)
				this.venueid  = mOpenHelper.get_meta_data("venue","default");
			
			
			top_scroll = false;
			
			
			// InsertClockView adds its card to hrl3 and returns null, so the addView branch below
			// does not run for its result.
			ClockView = InsertClockView();
			
			if(ClockView != null)
			{
				LinearLayout rseller = (LinearLayout) TitleView.findViewById(R.id.event_list_buttons0);
				
				rseller.addView(ClockView);
			}

		 
			rootView.findViewById(R.id.bottom_control).setVisibility(View.GONE);
			
			// Logged out, the ad goes into event_list_buttons3; logged in, it is appended to rl.
			View adoption = InsertAdmobAds();

			if (adoption != null) {
				

				if(!login_ok)
				{
					LinearLayout rseller = (LinearLayout) rootView.findViewById(R.id.event_list_buttons3);
					
					rseller.addView(adoption);
				}
				else
					rl.addView(adoption);

			}

			// Logged in: bottom controls shown, the ad row hidden, and the page proceeds to the
			// full list.
			if (login_ok) {
				rootView.findViewById(R.id.bottom_control).setVisibility(
						View.VISIBLE);
				rootView.findViewById(R.id.event_list_buttons3).setVisibility(
						View.GONE);
				proceed = true;
			}

		}
		
		this.nearby_svr = nearby_svr;
		
		
		 
		Log.d("start_init","prior to load_table");
		
		// proceed leads to startInit; otherwise the nearby strip is inserted now and its content
		// waits for LocationChanged.
		if(proceed)
		{
			
			
		
			Log.d("start_init","prior to load_table:1");
			
			
			
			startInit();
			
		}
		else
		{
			Log.d("actif","prior to load_table:2");
			
			if (login_ok) {
				// The strip goes to index 2 when rl already has more than one child, otherwise to
				// the end; both BottomView branches place it the same way.
				if (nearby_view2 == null) {
					nearby_view2 = InsertNearby2();
					if (nearby_view2 != null)
					{

						if(BottomView != null)
						{
							if (rl.getChildCount() > 1)
								rl.addView(nearby_view2,2);
							else
								rl.addView(nearby_view2, rl.getChildCount());
						}
						else
						{
							if (rl.getChildCount() > 1)
								rl.addView(nearby_view2,2);
							else
								rl.addView(nearby_view2, rl.getChildCount());
						}
					}
				}
			} else {
				
				// Logged out with auto nearby on: the strip header shows the last known address
				// from CUR_LOC.
				if(auto_nearby_venue)
				{
					if (nearby_view2 == null) {
						nearby_view2 = InsertNearby2();
						
						
						
						TextView tv = (TextView)nearby_view2.findViewById(R.id.id_nearby_tv);
						
						tv.setText("Nearby Venue: " + LastAddr);
						
						if (nearby_view2 != null)
						{
	
							if(BottomView != null)
							{
								if (rl.getChildCount() > 1)
									rl.addView(nearby_view2,2);
								else
									rl.addView(nearby_view2, rl.getChildCount());
							}
							else
							{
								if (rl.getChildCount() > 1)
									rl.addView(nearby_view2,2);
								else
									rl.addView(nearby_view2, rl.getChildCount());
							}
						}
					}
				}
				

			}
		}
		
		
		 // Settings menu kept in dialog1: choosing item 0 sends message 801 and item 1 sends 802;
		 // the dialog is dismissed before the message goes out.
		 items = new String[]{"Background - Gallery",  "Reset Background"};
		 adapter = new ArrayAdapter<String>(context,
		      android.R.layout.select_dialog_item, items);
		 builder = new AlertDialog.Builder(context);
 
    builder.setTitle("Settings");
    builder.setAdapter( adapter, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int item) {
            dialog.dismiss();
            if(item == 0)
            {           	
            	send_message(801,null,null); //edit background
            }
            else if(item == 1)
            {           	
            	send_message(802,null,null); //reset background
            }
            else if(item == 2)
            {           	
            	send_message(803,null,null);
            }
        }
    } );
    dialog1 = builder.create();
	 
		
 
 
		
		Log.d("start_init","starting....");

	}
	
	
    
	/**
	 * Builds the share-post header: a profile picture and a button that sends message 345.
	 */
	View InsertUserInput() {
		

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View vi = inflater.inflate(R.layout.share_personal_wall, null);

		AQuery aq = new AQuery(vi);
		
		DatabaseHandler dbh = BravivexApplication.getHelper(context);
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);


    String user_image_url = null;
    // The cached picture is found by the link-file name stored for userid+"_profile"; a name whose
    // file no longer exists also falls back to the profile_url preference.
    String profile_fn = dbh.get_link_file_by_id(userid+"_profile");
    File directory = BravivexApplication.get_external_path();


    if ((profile_fn.length() > 0)) {
        File file = new File(directory, profile_fn);
        if (file.exists())
            user_image_url = file.getAbsolutePath();
        else
            user_image_url = sharedPref.getString("profile_url", "");
    } else
        user_image_url = sharedPref.getString("profile_url", "");



    BitmapAjaxCallback profile_cb = new BitmapAjaxCallback() {

		
			@Override
			public void callback(String url, ImageView iv, Bitmap bm,
					AjaxStatus status) {
                if(bm == null)
                    return;
                // Only square bitmaps are rounded, with a radius of half the width, which makes
                // them circular; other shapes are shown unchanged.
                if(bm.getHeight() ==  bm.getWidth())
                    bm = GLClockDesign.getRoundedCornerBitmap(bm, bm.getWidth()/2);

				
				iv.setImageBitmap(bm);// set adjusted bitmap to your imageview
				
			}
		    
		    };
		    
		    
		    
		    profile_cb.url(user_image_url).animation(-1).ratio(1);

		aq.id(R.id.profile_img).image(profile_cb);
		
		
		vi.findViewById(R.id.id_share_post).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						send_message(345,0,null);
					}
				});
		
		return vi;
	}

	
	
	/**
	 * Schedules one wake-up alarm across API levels: Marshmallow and later use
	 * setExactAndAllowWhileIdle so it can fire in Doze, releases before KitKat use set (exact on
	 * those versions), and KitKat to Lollipop use setWindow with a 30 ms window to keep it close
	 * to exact.
	 */
	public void setExactAndAllowWhileIdle(AlarmManager alarmManager, int type, long triggerAtMillis, PendingIntent pendingIntent) {
	   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	      alarmManager.setExactAndAllowWhileIdle(type, triggerAtMillis, pendingIntent);
	   } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
		      alarmManager.set(type, triggerAtMillis, pendingIntent);  
	   } else {
		      alarmManager.setWindow(type, triggerAtMillis, 30, pendingIntent);
			   
		      Log.d("WS","setWindow()");
	   }
	}
	
	private AlertDialog.Builder builder ;
	private String[] items;
	private ArrayAdapter<String> adapter;
	public AlertDialog dialog1;


	
	/**
	 * Shows the silent-mode dialog; Apply switches the ringer, records when silent mode ends and
	 * schedules the ACTION_ONE broadcast carrying ringer_normal.
	 */
	public void manualSilentMode()
	{
    	mysilentdialog = new Dialog(context);
    	
    	
    	mysilentdialog.setContentView(R.layout.silent_mode);
    	
    	Button btn = (Button)mysilentdialog.findViewById(R.id.silent_mode_id_apply) ;
    	
    	
    	btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				
					AudioManager am;
					am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
					boolean bvibrate = false;
					SharedPreferences sharedPref = null;
		        	
		        	
		        	sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		        
		             
		        	bvibrate = sharedPref.getBoolean("bVibrateWhenOnSilent", false);
					
					try {
						Spinner dropdown = (Spinner)mysilentdialog.findViewById(R.id.silent_duration);

						CheckBox bnotification_only = (CheckBox)mysilentdialog.findViewById(R.id.notification_only);
						
						int Minute = 1;


						  // Only the first whitespace-separated token of the chosen item is used,
						  // so "15 minutes" yields 15; that token has to parse as an integer.
						  String t_dropdown = dropdown.getSelectedItem().toString();
						  
						  
						   StringTokenizer st = new StringTokenizer(t_dropdown);
					        while (st.hasMoreElements())
					        {
					        	String token = (String) st.nextElement();
					        	Log.d("CB", "Token=" + String.valueOf(Minute)+" " + token);
					        	Minute = Integer.valueOf(token);
					            break;
					        }						 
						
						boolean notification_only = bnotification_only.isChecked();
						 

						// With notification_only checked the ringer is left as it is; only the end
						// time and alarm below are recorded.
						if(!notification_only)
						{
						        	if(!bvibrate)
						        	{			
										// From Marshmallow on, switching to silent needs
										// notification-policy access; without it the settings
										// screen opens instead and the ringer stays unchanged,
										// while the end time and alarm are still recorded below.
										if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) 
										{
											am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
										}
										else							
										{
											NotificationManager n = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
											
											 boolean getvalue_1 = n.isNotificationPolicyAccessGranted();
											 if(getvalue_1)
												am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
											 else
											 {
									    		 	Intent my_service  = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
		
									    			context.startActivity(my_service); 
											 }
										}
						        	}
						        	else
						        	{
						            	// bVibrateWhenOnSilent selects vibrate instead of silent.
						            	am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
						        	}
						}

						Timestamp ts_silent = new Timestamp(System.currentTimeMillis());
						
						// Example: Minute 30 puts the end time 1,800,000 ms after now.
						long ret_time = ts_silent.getTime() + (Minute * 60)*1000;
						
						sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
						
						
						SharedPreferences.Editor editor = sharedPref.edit();
						editor.putString("RingerSilentDuration", String.valueOf(ret_time));
						editor.putBoolean("ringer_silent", true);
						editor.putBoolean("notification_only", notification_only);
						editor.commit();
						
						auto_ringer_silent_enable = true;
						RingerSilentDuration = ret_time;

						{
				            boolean enable = true;
				            enable = opengl;
				            
				            // Schedule the alarm!
				            AlarmManager am1 = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				            Intent intent = new Intent("bravivex.waktusolat.com.ACTION_ONE");
				            
				            intent.putExtra("ringer_normal", true);
				
				            // This first PendingIntent serves to cancel any alarm already set with
				            // this action and request code; it is then rebuilt with
				            // notification_only added.
				            PendingIntent pIntent = PendingIntent.getBroadcast(context, ALARM_RECEIVER_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				            
				            if(pIntent != null)
				            {
					            am1.cancel(pIntent);
	
					            intent = new Intent("bravivex.waktusolat.com.ACTION_ONE");
					            intent.putExtra("ringer_normal", true);
					            intent.putExtra("notification_only", notification_only);
				            	
					            
					            pIntent = PendingIntent.getBroadcast(context, ALARM_RECEIVER_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
							
				            }
				            
				            
				            Calendar calendar = Calendar.getInstance();
				            calendar.setTimeInMillis(System.currentTimeMillis());
				            // the alarm fires after at most two minutes
				            if(Minute > 2)
				            	Minute = 2;
				            
				            // With Minute 30 the alarm is set 120 s ahead, while the stored end
				            // time stays 30 minutes ahead.
				            calendar.add(Calendar.SECOND, Minute * 60);
			                	setExactAndAllowWhileIdle(am1, AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pIntent);
						}
										
						
						
						// Nulling the field after dismissal means a later back press lands in the
						// NullPointerException handler instead of dismissing again.
						mysilentdialog.dismiss();
						mysilentdialog = null;
					}
					catch(NullPointerException e)
					{
						
					}
				}
			});
    

    
    // Back dismisses the dialog; returning true consumes every key, so other keys do nothing while
    // it is open.
    mysilentdialog.setOnKeyListener(new DialogInterface.OnKeyListener()
    {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) 
        {
            if (keyCode == KeyEvent.KEYCODE_BACK) 
            {            		            	
            	try {
					mysilentdialog.dismiss();
					mysilentdialog = null;
            	}
				catch(NullPointerException e)
				{
					
				}
            }
            return true;
        }
    });

    
		mysilentdialog.setTitle("Silent Mode");
		mysilentdialog.setCancelable(true);
		
    	mysilentdialog.show();
		
		return;
		
	}
	

    /**
     * Returns post_date of the newest cached time-line row, or "" when the table is empty; getUrl
     * case 61 sends it as last_date.
     */
    public String get_previous_load_date() {
        String last_date="";
        SQLiteDatabase db = mOpenHelper.getReadableDB();
        Cursor allRows  = db.rawQuery("Select * from TIME_LINES order by post_date DESC LIMIT 1", null);
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
        TimeZone tz = TimeZone.getDefault();
        long msFromEpochGmt = new Date().getTime();
        double gmt_hours = tz.getOffset(msFromEpochGmt) / 3600000F; // offset is in milliseconds.
        if (allRows.moveToFirst()) {
            JSONObject jo = get_json(allRows);
            last_date=jo.optString("post_date");
            Log.d("SC", "loading... last_date=" + last_date);
        }
        return last_date;
    }

    /**
     * Copies one cursor column as a string into jo under column2, or under the column's own name
     * when column2 is empty; an absent column is skipped.
     */
    void addcolumn(Cursor allRows, JSONObject jo, String column, String column2) {
        if (column2.equals("")) column2 = column;
        int col = allRows.getColumnIndex(column);
        if (col >= 0) {
            try {
                jo.put(column2, allRows.getString(col));
            } catch (JSONException e) {
            }
        }

    }

    /**
     * Parses the row's json column; returns null when the column is absent or its text is not
     * valid JSON.
     */
    JSONObject get_json(Cursor allRows)
    {
        int col = allRows.getColumnIndex("json");
        if (col >= 0) {
            try {
                String s = allRows.getString(col);
                JSONObject jo = new JSONObject(s);
                return jo;
            } catch (JSONException e) {
            }
        }
        return null;
    }

    /**
     * Adds a distance field in kilometres from the current fix to vlat/vlng; distanceTo gives
     * metres, so 2,500 m is stored as 2.5. Without a fix or coordinates nothing is added.
     */
    void calc_distance(JSONObject jo) {
        if (mCurrentLocation != null) {
            try {
                Location loc = new Location("a");
                loc.setLatitude(jo.getDouble("vlat"));
                loc.setLongitude(jo.getDouble("vlng"));
                // distance in kilometres
                jo.put("distance", loc.distanceTo(mCurrentLocation) / 1000F);
            } catch (JSONException e) {
            }
        }
    }


    /**
     * Fills rl from the cached time line, newest post_date first, once per instance (update_table
     * guards it), after DeleteTimeLinePriorDate prunes older rows.
     */
    public void load_table() {
        View v = rootView.findViewById(R.id.bottom_control);
        v.setVisibility(View.VISIBLE);
        LinearLayout llb2 = (LinearLayout) rootView.findViewById(R.id.event_list_buttons3);
        if (llb2!=null) {
            llb2.removeAllViews();
            llb2.setVisibility(View.GONE);
        }

        // bot_scroll enables bottom paging now that rows exist, and nearby_load is cleared so a
        // nearby request may run again.
        bot_scroll=true;
        nearby_load=false;
        if (!update_table)
        {
            Log.d("SC", "loading... table");
            mOpenHelper.DeleteTimeLinePriorDate();
            SQLiteDatabase db = mOpenHelper.getReadableDB();
            Cursor allRows = db.rawQuery("Select * from TIME_LINES order by post_date DESC", null);
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar calendar = Calendar.getInstance();
            TimeZone tz = TimeZone.getDefault();
            long msFromEpochGmt = new Date().getTime();
            double gmt_hours = tz.getOffset(msFromEpochGmt) / 3600000F; // offset is in milliseconds.
            int i=0;
            if (allRows.moveToFirst()) {
                do {
                    JSONObject jo = get_json(allRows);
                    Log.d("SC", "loading... table id=" +jo.optString("id"));
                    try {
                        jo.put("lapse","0");
                        // ftarikh takes the first row's date, which becomes the mode 0/1 cursor
                        // for the next server request.
                        if (ftarikh.length() == 0)
                            ftarikh = jo.getString("post_date");
                        calc_distance(jo);
                        try {
                            Calendar c = Calendar.getInstance();
                            Date pd = sdf2.parse(jo.getString("post_date_gmt"));
                            c.setTime(pd);
                            // Example: on a UTC+8 device, gmt_hours 8 gives an offset of 7 h
                            // (25,200,000 ms); a post_date_gmt of 10:00 parsed as local time,
                            // checked at 18:30, is 8.5 h old minus 7 h, stored as a lapse of 5400
                            // seconds.
                            long offset_time= (long)((gmt_hours-1)*60*60*1000);
                            long lapse = calendar.getTimeInMillis()-offset_time-c.getTimeInMillis();
                            Log.d("WW", "post_ID=" + jo.getString("post_ID") + " offset="+String.valueOf(offset_time)+" curtime="+
                                String.valueOf(calendar.getTimeInMillis())+" post_date="+String.valueOf(c.getTimeInMillis())+" diff="+
                                    String.valueOf(lapse/1000));
                            // A post_date_gmt that does not match yyyy-MM-dd HH:mm:ss leaves lapse
                            // at the "0" set above.
                            jo.put("lapse",lapse/1000);
                        } catch (ParseException e) {

                        }
                        // At the second row (i == 1) an ad is inserted, so it appears after the
                        // first post.
                        if (i==1) {
                            if (solat_time_enabled) {
                                if (ClockView!=null) {
                                    if (ClockView == null && ClockView != null) {
                                        LinearLayout ll = (LinearLayout) TitleView.findViewById(R.id.event_list_buttons0);
                                        ll.addView(ClockView);
                                    }
                                }
                            }
                            View view = InsertAdmobAds();
                            if (view!=null) {
                                if (BottomView != null) {
                                    if (rl.getChildCount() > 0)
                                        rl.addView(view, rl.getChildCount() - 1);
                                    else
                                        rl.addView(view, rl.getChildCount());
                                } else
                                    rl.addView(view, rl.getChildCount());
                            }
                        }
                        View v2 = InsertLayer(0, jo);
                        if (v2 != null) {
                            // mode 2 appends before the last child of rl, and only when rl already
                            // holds more than two children.
                            if (mode == 2) {
                                if (rl.getChildCount()>2)
                                    rl.addView(v2, rl.getChildCount() - 1);
                            } else {
                                // mode 1 removes any existing child whose tag has the same keyid
                                // value and puts the new row at index 1, just after the first
                                // child.
                                if (mode == 1) {
                                    for (int t = 0; t < rl.getChildCount(); t++) {
                                        View lv = rl.getChildAt(t);
                                        JSONObject jo2 = (JSONObject) lv.getTag();
                                        if (jo2 != null)
                                            if (jo2.has(keyid)) {
                                                if (jo.has(keyid)) {
                                                    if (jo2.getInt(keyid) == jo.getInt(keyid)) {
                                                        rl.removeViewAt(t);
                                                        break;
                                                    }
                                                }
                                            }
                                    }
                                    rl.addView(v2, 1);
                                } else {
                                    // Default mode: rows go before the last child when BottomView
                                    // exists, otherwise to the end.
                                    if (BottomView != null) {
                                        if (rl.getChildCount() > 0)
                                            rl.addView(v2, rl.getChildCount() - 1);
                                        else
                                            rl.addView(v2, rl.getChildCount());
                                    } else
                                        rl.addView(v2, rl.getChildCount());
                                }
                            }
                        }
                    } catch (JSONException e) {
                        Log.d("SC", e.getMessage());
                    }
                    i++;
                } while (allRows.moveToNext());
            }
            allRows.close();
            // update_table makes later calls skip the load and lets update_layer cache server
            // rows; data_loaded enables the card buttons that check it.
            update_table=true;
            data_loaded=true;
        }
    }
    /**
     * Records the file location for image_type under meta group solat_file_<venue> and key
     * <solat_type>_<image_type> (for example "x_backgnd"), then hands the URL in jso[image_type]
     * and that location to fileAsync.
     */
    void get_solat_file(final JSONObject jso,final String venue_id,final String image_type,final String solat_type)
    {
        String fileloc= jso.optString(image_type+"_fileloc");
        mOpenHelper.save_meta_data("solat_file_" + venue_id, solat_type + "_" + image_type, fileloc);
        fileAsync.do_svr_action("tag",  solat_type + "_" + image_type, jso.optString(image_type), fileloc,venue_id+"_solat","2017-01-01");
    }
    /**
     * Only the image types present in jso are fetched; the others keep whatever was stored before.
     */
    void get_solat_files(final String venue_id,final JSONObject jso,final String solat_type)
    {
        if (jso.has("backgnd"))
            get_solat_file(jso,venue_id,"backgnd",solat_type);
        if (jso.has("prior_solat"))
            get_solat_file(jso,venue_id,"prior_solat",solat_type);
        if (jso.has("during_azan"))
            get_solat_file(jso,venue_id,"during_azan",solat_type);
        if (jso.has("iqamah"))
            get_solat_file(jso,venue_id,"iqamah",solat_type);
        if (jso.has("solat"))
            get_solat_file(jso,venue_id,"solat",solat_type);

    }
    /**
     * Asks for the prayer images of one venue and solat type (function 133, full size); getUrl
     * case 133 only supplies the endpoint, so this querystr is kept, and the reply rows are
     * forwarded by InsertItems case 133.
     */
    public  void get_solat_param(final String venueid,final String solat_type,final int itag)
    {
        querystr = "function_id=" + String.valueOf(133) + "&userid=" + userid+ "&deviceid=" + BravivexApplication.getDeviceID()+ "&venue_id=" + venueid+ "&solat_type=" + solat_type+"&tag="+itag+"&size=full";
        do_svr_action(133, null, null,true);
    }
    /**
     * Sends the Hijri month and its day count for a country (function 75); getUrl case 75 keeps
     * this querystr.
     */
    public void update_max_hijri(String country_code,int h_m,int imax_day) {
        querystr = "function_id=" + String.valueOf(75) + "&userid=" + userid;
        querystr+= "&h_m=" + String.valueOf(h_m) + "&imax_day=" + String.valueOf(imax_day)+ "&country_code=" + country_code;
        do_server_action(75, null, null);
    }

    /**
     * Loads the location and display preferences into fields and keeps GMT2 in step with the
     * device time zone.
     */
    void init_waktu_solat() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH)+1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        String day_str = String.valueOf(month);
        if (day_str.length()<2) day_str="0"+day_str;
        day_str = String.valueOf(day);
        if (day_str.length()<2) day_str="0"+day_str;
        String year_str = String.valueOf(year);
        first_time = sharedPrefs.getInt("FIRST_TIME", 0);
        DATABASE_VERSION = sharedPrefs.getInt("DATABASE_VERSION", 0);
        display_style = sharedPrefs.getInt("DISPLAY_STYLE2", 0);
        try {
            Locality = sharedPrefs.getString("CITY", "");
            LastAddr = sharedPrefs.getString("CUR_LOC", "");
            prefEnglish = sharedPrefs.getBoolean("prefEnglish", false);
            // A stored value that fails to parse sends control to the catch, which writes fallback
            // values to preferences; fields keep whatever was parsed before the failure.
            GLT = Float.valueOf(sharedPrefs.getString("LAT","3.1597"));
            GBT = Float.valueOf(sharedPrefs.getString("LONG", "101.7"));
            HGT = Float.valueOf(sharedPrefs.getString("HEIGHT2", "0"));
            GMT = Float.valueOf(sharedPrefs.getString("GMT2", "8"));
        } catch (Exception ex) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString("LAT", "3.25");
            editor.putString("LONG", "101.42");
            editor.putString("HEIGHT2", "0");
            editor.putString("GMT2", "8");
            editor.commit();
        }
        TimeZone tz = TimeZone.getDefault();
        long msFromEpochGmt = new Date().getTime();
        // Example: a device at UTC+5:30 gives 5.5; if GMT2 held 8, GMT2 is rewritten to "5.5" and
        // GMT follows.
        float gmt_offset = tz.getOffset(msFromEpochGmt) / 3600000F; // offset is in milliseconds.
        double dgmt_offset=(double)gmt_offset;
        if (dgmt_offset!=GMT)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString("GMT2", String.valueOf(gmt_offset));
            editor.commit();
            GMT=dgmt_offset;
        }
    }

    /**
     * Requires a non-empty userid. Email opens a send intent prefilled with UniqueID and userid;
     * the button labelled Payment opens the payment page in a browser.
     */
    public void activate_now()
    {
        if (userid==null) {
            showMsg("Please register!");
            return;
        }
        if (userid.length()==0) {
            showMsg("Please register!");
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle("App Activation!")
                .setIcon(R.drawable.icon)
                .setMessage("Click on Payment to make payment, then Email the payment information to us. After verification has been made, we will activate your app then ads will be disappeared.")
                .setPositiveButton("Email", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.putExtra(Intent.EXTRA_SUBJECT,
                                "Payment has been made, Please activate the app");
                        i.putExtra(Intent.EXTRA_EMAIL,
                                new String[]{"activation@app.example"});
                        i.setType("plain/text");
                        String msg="\nDevice unique id:"+UniqueID+"\n\n";
                        msg+="userid:"+userid+"\n\n";
                        msg+="Payment Reference:";
                        i.putExtra(Intent.EXTRA_TEXT, msg);
                        context.startActivity(i);
                    }
                })
                .setNegativeButton("Payment", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_BUTTON_ID"));
                        context.startActivity(i);
                    }
                })
                .show();


    }

    /**
     * Upper-cases only the first character; null or empty input gives "".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Example: manufacturer "abc" with model "abc 5" gives "Abc 5"; with model "Z9" it gives "Abc
     * Z9".
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }
    /**
     * Decides whether the install counts as not activated, which InsertAdmobAds uses to show ads;
     * for an activated install the answer is partly random.
     */
    protected boolean get_activate()
    {
        // Starts from the database activation flag; only an activated install goes through the
        // random check below.
        boolean not_active = !(SolatApplication.getHelper(context).isActivate());
        if (not_active)
            Log.d("WS","not active1=true");
        else
            Log.d("WS","not active1=false");
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        float point=sharedPrefs.getFloat(active_section,0F);
        start_detect_location=System.currentTimeMillis()+360000*1;
        Random ran = new Random();
        int x=ran.nextInt(13+1);
        int x2=13+1;
        if (!not_active) {
            // d is how far the stored point total is below 500, and smaller d picks a smaller x2.
            // Example: point 450 gives d 50, so x2 ends as 2.
            float d = 500F - point;
            if (d < 30F)
                x2 = 1;
            else
                x2 = 14;
            if ((d < 60F) && (d >= 30F))
                x2 = 2;
            if ((d < 90F) && (d >= 60F))
                x2 = 3;
            if ((d < 120F) && (d >= 90F))
                x2 = 4;
            if ((d < 150F) && (d >= 120F))
                x2 = 5;
            if ((d < 180F) && (d >= 150F))
                x2 = 6;
            if ((d < 210F) && (d >= 180))
                x2 = 7;
            if ((d < 270F) && (d >= 240F))
                x2 = 9;
            if ((d < 300F) && (d >= 270F))
                x2 = 10;
            if ((d < 330F) && (d >= 300F))
                x2 = 11;
            if ((d < 360F) && (d >= 330F))
                x2 = 12;
            if ((d < 390F) && (d >= 360F))
                x2 = 13;
            if ((d < 420F) && (d >= 390F))
                x2 = 14;
            if ((d < 450F) && (d >= 420F))
                x2 = 15;
            if ((d < 480F) && (d >= 450F))
                x2 = 16;
            if ((d < 510F) && (d >= 480F))
                x2 = 17;
            // x is drawn from 1..x2 and the result becomes not active when x is within one of
            // (x2+1)/2. With x2 2, x2weighted is 1, so both 1 and 2 hit every time; with point 0,
            // d is 500, x2 is 17, x2weighted 9, and 8, 9 or 10 hit: 3 chances in 17.
            x = ran.nextInt(x2 - 1 + 1) + 1;
            int x2weighted = ((x2 + 1) / 2);
            if (!not_active) {
                if ((x == x2weighted - 1) || (x == x2weighted) || (x == x2weighted + 1)) {
                    not_active = true;
                }
            }
            if (not_active)
                Log.d("WS","not active2=true");
            else
                Log.d("WS","not active2=false");
            // A point total of 500 or more also gives not active.
            if (point >= 500F)
                not_active=true;
            if (not_active)
                Log.d("WS","not active3=true");
            else
                Log.d("WS","not active3=false");
        }
        if (not_active)
            Log.d("WS","not active=true");
        else
            Log.d("WS","not active=false");
        return not_active;
    }


    /**
     * Registration values are kept in the default preferences file.
     */
    private SharedPreferences getGCMPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * versionCode of the installed package; a missing package turns into a RuntimeException.
     */
    private int getAppVersion() {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Returns the stored registration id only when the versionCode, UniqueID and userid saved with
     * it by storeRegistrationId all still match; absence or any mismatch gives "", which callers
     * treat as needing registration.
     */
    private String getRegistrationId() {
        final SharedPreferences prefs = getGCMPreferences();
        String registrationId = prefs.getString("registration_id_1", "");
        if (registrationId.isEmpty()) {
            Log.i("actif", "Registration not found.");
            return "";
        }
        // If the app was updated, the stored registration ID is not used.
        int registeredVersion = prefs.getInt("appVersion_1", Integer.MIN_VALUE);
        int currentVersion = getAppVersion();
        if (registeredVersion != currentVersion) {
            Log.i("actif", "App version changed.");
            return "";
        }
        String stored_id = prefs.getString("device_id", "");
        Log.d("WW","stored="+String.valueOf(id) +" gen="+UniqueID);
        if (!(stored_id.equals(UniqueID))) {
            Log.i("actif", "Diff uniqueid");
            return "";
        }
        String reg_userid = prefs.getString("reg_userid", "");
        if (!(userid.equals(reg_userid))) {
            Log.i("actif", "Userid changed.");
            return "";
        }

        return registrationId;
    }

    /**
     * Example: an appid resource of "abc" and device id "42" give "abc-42".
     */
    public String getUniqueID() {
        String id = mOpenHelper.get_meta_data("device", "id");
        String uniqueid=context.getResources().getString(R.string.appid)+"-"+id;
        return uniqueid;
    }

    /**
     * With no valid registration it requests registration (command 1000) and returns true, and
     * onPostAction 1000 later chains command 61; when already registered it only sends message
     * 1000 and returns false, so callers run command 61 themselves.
     */
    boolean register_gcm_id() {
        String reg_id = getRegistrationId();
        if (reg_id.isEmpty())
        {
            do_server_action(1000, null, null);
            return true;
        }
        else
        {
            send_message(1000, null, null);
            Log.d("WS", "Device already Registered");
        }
        return false;
    }

    /**
     * Reaching the top asks for rows relative to ftarikh (mode 1) once a cursor exists, otherwise
     * for a fresh load (mode 0), and shows the header spinner.
     */
    @Override
    protected void onReachTop(int id) {
        if (tarikh.length() == 0)
            mode = 0;
        else
            mode = 1;
        if (TitleView != null) {
            View vs = TitleView.findViewById(R.id.pbHeaderProgress);
            vs.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reaching the bottom asks for rows relative to tarikh (mode 2) once a cursor exists,
     * otherwise mode 0, and shows BottomView.
     */
    @Override
    protected void onReachBottom(int id) {
        if (tarikh.length() == 0)
            mode = 0;
        else
            mode = 2;
        if (BottomView != null) {
            BottomView.setVisibility(View.VISIBLE);
        }
        Log.i("bottom_view", "reach");
    }

    /**
     * Binds one notification switch to Enable<name>AzanNotify, for example EnableSyurukAzanNotify;
     * the switch is tagged with the name so its listener can rebuild the key.
     */
    protected void set_notification(View ll, String AzanStr, boolean def) {
        String pref = "Enable"+AzanStr+"AzanNotify";
        boolean isEnabled = false;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        isEnabled = sharedPrefs.getBoolean(pref, def);
        Switch sw = (Switch) ll.findViewById(R.id.notify);
        sw.setText(AzanStr);
        sw.setChecked(isEnabled);
        try {
            JSONObject jo = new JSONObject();
            jo.put("azan", AzanStr);
            sw.setTag(jo);
            sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    JSONObject jo = (JSONObject) buttonView.getTag();
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    String pref = "Enable" + jo.optString("azan") + "AzanNotify";
                    editor.putBoolean(pref, isChecked);
                    editor.commit();
                }
            });
        } catch (JSONException e) {

        }
    }

    /**
     * Fills hrl2 from the cached nearby table, skipping the current venue, and marks nearby_load;
     * does nothing until InsertNearby2 has created the strip.
     */
    void init_table_nearby() {

        if (nearby_view2 !=null) {
            SQLiteDatabase db = mOpenHelper.getReadableDB();
            Cursor allRows = db.rawQuery("Select * from nearby_venue where type='nearby'", null);
            if (allRows.moveToFirst()) {
                do {
                    int col = allRows.getColumnIndex("venue_info");
                    if (col >= 0) {
                        try {
                            String s = allRows.getString(col);
                            JSONObject jo = new JSONObject(s);
                            if (!jo.optString("venueid").equals(venueid)) {
                                calc_distance(jo);
                                View nearby_view = add_nearby(jo);
                                if (nearby_view!=null) {
                                    // Example: viewWidth 360 makes each card 1081 by 360 pixels.
                                    nearby_view.setLayoutParams(new ViewGroup.LayoutParams(viewWidth * 3 + 1, viewWidth));
                                    hrl2.addView(nearby_view);
                                    nearby_load = true;
                                }
                            }
                        } catch (JSONException e) {
                        }
                    }
                } while (allRows.moveToNext());
            }
            allRows.close();
        }
    }

	/**
	 * Binds one prayer row: the pre-notify switch (EnablePre<name>AzanNotify), the main switch
	 * (Enable<name>AzanNotify) and a slider for Pre<name>Duration whose upper limit is mins.
	 */
	protected void set_prenotification(View v,String azan_id,boolean def,int mins) {		//def= enable/disable by default
		
		SharedPreferences sharedPrefs= PreferenceManager.getDefaultSharedPreferences(context);
		boolean b= sharedPrefs.getBoolean("EnablePre" + azan_id + "AzanNotify", def);

		Switch sb= (Switch)v.findViewById(R.id.pre_notify);

		TextView tv= (TextView)v.findViewById(R.id.notify_id);
		tv.setText(azan_id);
		
		sb.setChecked(b);
			
		try {
			JSONObject o= new JSONObject();			
			o.put("azan", azan_id);
			sb.setTag(o);
	        sb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	            @Override
	            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {

	            	JSONObject o = (JSONObject)buttonView.getTag();

	            	SharedPreferences sharedPrefs= PreferenceManager.getDefaultSharedPreferences(context);

	            	SharedPreferences.Editor editor= sharedPrefs.edit();
	            	editor.putBoolean("EnablePre" + o.optString("azan") + "AzanNotify", isChecked);
	            	editor.commit();

	            }
	        }); 		

		} catch (JSONException e1) {

		}
		
		b= sharedPrefs.getBoolean("Enable" + azan_id + "AzanNotify", def);

		sb= (Switch)v.findViewById(R.id.notify);
		sb.setChecked(b);

		try {
			JSONObject o= new JSONObject();
			o.put("azan", azan_id);
			sb.setTag(o);
	        sb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	            @Override
	            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {

	            	JSONObject o = (JSONObject)buttonView.getTag();

	            	SharedPreferences sharedPrefs= PreferenceManager.getDefaultSharedPreferences(context);

	            	SharedPreferences.Editor editor= sharedPrefs.edit();
	            	editor.putBoolean("Enable" + o.optString("azan") + "AzanNotify", isChecked);
	            	editor.commit();

	            }
	        }); 		

		} catch (JSONException e1) {
			
		}

		// The duration is stored as a string; 10 is the default.
		int last_min= Integer.valueOf(sharedPrefs.getString("Pre" + azan_id + "Duration", "10"));
		
		SeekBar wpSeekBar= (SeekBar)v.findViewById(R.id.seekBar2);
		wpSeekBar.setProgress(last_min);
		
		tv= (TextView)v.findViewById(R.id.notify_id);
		tv.setText(azan_id + " (" + String.valueOf(last_min) + ")");
		
		wpSeekBar.setMax(mins);
		wpSeekBar.setTag(v);
		
		try {

			JSONObject o= new JSONObject();
			o.put("azan", azan_id);
			// The row's tag is replaced by a JSON holding the prayer name, and the slider is
			// tagged with the row, so its listener reaches both the label and the name.
			v.setTag(o);
						
			wpSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
	
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
	
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
					
					// Progress below 1 is pushed back to 1; setProgress calls this listener again
					// with 1, so 1 is what gets shown and saved.
					if (progress<1) seekBar.setProgress(1);
					if (progress<1) progress=1;
					
					View v= (View)seekBar.getTag();					
					JSONObject o = (JSONObject)v.getTag();					
					
					TextView tv= (TextView)v.findViewById(R.id.notify_id);
					tv.setText(o.optString("azan") + " (" + String.valueOf(progress) + ")");					
					
	            	SharedPreferences sharedPrefs= PreferenceManager.getDefaultSharedPreferences(context);
	            	
	            	SharedPreferences.Editor editor= sharedPrefs.edit();
	            	editor.putString("Pre" + o.optString("azan") + "Duration", String.valueOf(progress));
	            	editor.commit();

				}
			});	
			
		}catch(JSONException e) {
		}			
		
	}	
	
	/**
	 * Builds the Quick Settings dialog of notification switches and minute sliders; each control
	 * writes its preference as soon as it changes, so there is no save step.
	 */
	protected void QuickSetting() {

		// display_style is parked in temp_display_style and set to 0 while the dialog is open;
		// notifySettingClickListener can restore it.
		temp_display_style= display_style;
		display_style= 0;
		
        AlertDialog.Builder diaBox = new AlertDialog.Builder(context);
        diaBox.setTitle("Quick Settings");
                
        SharedPreferences sharedPrefs= PreferenceManager.getDefaultSharedPreferences(context);        
        
        LayoutInflater infalInflater= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        notify_settings= infalInflater.inflate(R.layout.notify_settings, null);

        // AZANNOTIFY is the master audio-notification switch, on by default.
        boolean b1= sharedPrefs.getBoolean("AZANNOTIFY", true);
        Switch sb1= (Switch)notify_settings.findViewById(R.id.audio_notification); 
        sb1.setChecked(b1);
        sb1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
            	SharedPreferences sharedPrefs= PreferenceManager.getDefaultSharedPreferences(context);
            	SharedPreferences.Editor editor= sharedPrefs.edit();
            	editor.putBoolean("AZANNOTIFY", isChecked);
            	editor.commit();
            }
        });         

        LinearLayout ll= (LinearLayout)notify_settings.findViewById(R.id.notify_list);
        
        LayoutInflater inflater= infalInflater;

		View v1= inflater.inflate(R.layout.audio_notify_layout, null);				
		
		View v_pre= v1.findViewById(R.id.pre_notify);
		// This row hides its pre-notify switch and uses only the slider and main switch.
		v_pre.setVisibility(View.GONE);		
							
		// Tahajjud minutes: key TAHAJUDTIME3, default 45, slider up to 120, with a floor of 25
		// applied in the listener.
		int last_min= Integer.valueOf(sharedPrefs.getString("TAHAJUDTIME3", "45"));
		
		SeekBar wpSeekBar= (SeekBar)v1.findViewById(R.id.seekBar2);
		wpSeekBar.setProgress(last_min);
		
		TextView tv= (TextView)v1.findViewById(R.id.notify_id);
		tv.setText("Tahajjud (" + String.valueOf(last_min) + ")");
		
		wpSeekBar.setMax(120);
		wpSeekBar.setTag(v1);
		wpSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				
				// Values under 25 are pushed back to 25 and then saved.
				if (progress<25) seekBar.setProgress(25);
				if (progress<25) progress=25;
				
				View v= (View)seekBar.getTag();					
				
				TextView tv= (TextView)v.findViewById(R.id.notify_id);
				tv.setText("Tahajjud" + " (" + String.valueOf(progress) + ")");					
				
            	SharedPreferences sharedPrefs= PreferenceManager.getDefaultSharedPreferences(context);
            	
            	SharedPreferences.Editor editor= sharedPrefs.edit();
            	editor.putString("TAHAJUDTIME3", String.valueOf(progress));
            	editor.commit();

			}
		});		
        
        Switch sb= (Switch)v1.findViewById(R.id.notify);
        
        boolean b= sharedPrefs.getBoolean("Enable" + "Tahajjud" + "AzanNotify", true);
        sb.setChecked(b);
        sb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {                	
            	SharedPreferences sharedPrefs= PreferenceManager.getDefaultSharedPreferences(context);
            	SharedPreferences.Editor editor= sharedPrefs.edit();
            	editor.putBoolean("EnableTahajjudAzanNotify", isChecked);
            	editor.commit();
            }
        });		                                    

        ll.addView(v1);

        v1= inflater.inflate(R.layout.audio_notify_layout, null);
		
		v_pre= v1.findViewById(R.id.pre_notify);
		v_pre.setVisibility(View.GONE);		
		
		// Sahur minutes: key TAHAJUDTIME2, default 60, slider up to 90, floor of 25.
		last_min= Integer.valueOf(sharedPrefs.getString("TAHAJUDTIME2", "60"));
		
		wpSeekBar= (SeekBar)v1.findViewById(R.id.seekBar2);
		wpSeekBar.setProgress(last_min);
		
		tv= (TextView)v1.findViewById(R.id.notify_id);
		tv.setText("Sahur (" + String.valueOf(last_min) + ")");
		
		wpSeekBar.setMax(90);
		wpSeekBar.setTag(v1);
		wpSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				
				if (progress<25) seekBar.setProgress(25);
				if (progress<25) progress=25;
				
				View v= (View)seekBar.getTag();					
				
				TextView tv= (TextView)v.findViewById(R.id.notify_id);
				tv.setText("Sahur" + " (" + String.valueOf(progress) + ")");					
				
            	SharedPreferences sharedPrefs= PreferenceManager.getDefaultSharedPreferences(context);
            	
            	SharedPreferences.Editor editor= sharedPrefs.edit();
            	editor.putString("TAHAJUDTIME2", String.valueOf(progress));
            	editor.commit();

			}
		});
		        
		sb= (Switch)v1.findViewById(R.id.notify);		        
        b= sharedPrefs.getBoolean("Enable" + "Sahur" + "AzanNotify", true);
        sb.setChecked(b);
        sb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {                	
            	SharedPreferences sharedPrefs= PreferenceManager.getDefaultSharedPreferences(context);
            	SharedPreferences.Editor editor= sharedPrefs.edit();
            	editor.putBoolean("EnableSahurAzanNotify", isChecked);
            	editor.commit();
            }
        });                                                 

        ll.addView(v1);
        
        v1= infalInflater.inflate(R.layout.audio_single_notify, null);
        sb= (Switch)v1.findViewById(R.id.notify);
        	        
        // The switch labelled Sahur - Follow Hijri Calendar writes bEnableMondayAndThursdayOnly,
        // which defaults to on.
        sb.setText("Sahur - Follow Hijri Calendar");
        b= sharedPrefs.getBoolean("bEnableMondayAndThursdayOnly", true);
        sb.setChecked(b);
        
        sb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {                	
            	SharedPreferences sharedPrefs= PreferenceManager.getDefaultSharedPreferences(context);
            	SharedPreferences.Editor editor= sharedPrefs.edit();
            	editor.putBoolean("bEnableMondayAndThursdayOnly", isChecked);
            	editor.commit();
            }
        });             
        
		ll.addView(v1);

		if (ImsakEnabled) {
		
		v1= inflater.inflate(R.layout.audio_notify_layout, null);				
		
		v_pre= v1.findViewById(R.id.pre_notify);
		v_pre.setVisibility(View.GONE);		
							
		// Imsak minutes: key PreImsakDuration, default 10, slider up to 30, floor of 1.
		last_min= Integer.valueOf(sharedPrefs.getString("PreImsakDuration", "10"));
		
		wpSeekBar= (SeekBar)v1.findViewById(R.id.seekBar2);
		wpSeekBar.setProgress(last_min);
		
		tv= (TextView)v1.findViewById(R.id.notify_id);
		tv.setText("Imsak (" + String.valueOf(last_min) + ")");
		
		wpSeekBar.setMax(30);
		wpSeekBar.setTag(v1);
		wpSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				
				if (progress<1) seekBar.setProgress(1);
				if (progress<1) progress=1;
				
				View v= (View)seekBar.getTag();					
				
				TextView tv= (TextView)v.findViewById(R.id.notify_id);
				tv.setText("Imsak" + " (" + String.valueOf(progress) + ")");					
				
            	SharedPreferences sharedPrefs= PreferenceManager.getDefaultSharedPreferences(context);
            	
            	SharedPreferences.Editor editor= sharedPrefs.edit();
            	editor.putString("PreImsakDuration", String.valueOf(progress));
            	editor.commit();

			}
		});	
		
        sb= (Switch)v1.findViewById(R.id.notify);
        
        // The Imsak switch defaults to off, unlike the other rows here.
        b= sharedPrefs.getBoolean("Enable" + "PreImsak" + "AzanNotify", false);
        sb.setChecked(b);
        sb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {                	
            	SharedPreferences sharedPrefs= PreferenceManager.getDefaultSharedPreferences(context);
            	SharedPreferences.Editor editor= sharedPrefs.edit();
            	editor.putBoolean("EnablePreImsakAzanNotify", isChecked);
            	editor.commit();
            }
        });                                    
		        
		ll.addView(v1);
		
		}
				
		v1= inflater.inflate(R.layout.audio_notify_layout, null);				
		
		v_pre= v1.findViewById(R.id.pre_notify);

		// Subuh's slider goes up to 9 minutes when Imsak is on (onResume also trims
		// PreSubuhDuration to 9), otherwise to 30.
		if (ImsakEnabled) set_prenotification(v1, "Subuh", true, 9);
		else set_prenotification(v1, "Subuh", true, 30);
		
		ll.addView(v1);		
		
		//Syuruk
		v1= infalInflater.inflate(R.layout.audio_single_notify, null);

		set_notification(v1, "Syuruk", true);
				
		ll.addView(v1);
		//end of Syuruk
		
		//Dhuha
		v1= infalInflater.inflate(R.layout.audio_single_notify, null);

		set_notification(v1, "Dhuha", true);
				
		ll.addView(v1);

		//end of Dhuha
		
		v1= inflater.inflate(R.layout.audio_notify_layout, null);				
					
		tv= (TextView)v1.findViewById(R.id.notify_id);
		tv.setText("Jummuah");

		v_pre= v1.findViewById(R.id.pre_notify);
				
		// For Jummuah the pre-notify switch is reused for Friday notifications, and both switches
		// store inverted flags: checked writes prefDisableNotificationFriday or
		// prefDisableAzanFriday as false.
		sb= (Switch)v_pre; 
		
		b= sharedPrefs.getBoolean("prefDisableNotificationFriday", false);				
		sb.setChecked(!b);
		sb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
            	SharedPreferences sharedPrefs= PreferenceManager.getDefaultSharedPreferences(context);
            	SharedPreferences.Editor editor= sharedPrefs.edit();
            	editor.putBoolean("prefDisableNotificationFriday", !isChecked);
            	editor.commit();
            }
        });
				        				
		// Jummuah minutes: key PreJumaatDuration, default 10, slider up to 60, floor of 1.
		last_min= Integer.valueOf(sharedPrefs.getString("PreJumaatDuration", "10"));
		
		wpSeekBar= (SeekBar)v1.findViewById(R.id.seekBar2);
		wpSeekBar.setProgress(last_min);
		
		tv= (TextView)v1.findViewById(R.id.notify_id);
		tv.setText("Jummuah (" + String.valueOf(last_min) + ")");
		
		wpSeekBar.setMax(60);
		wpSeekBar.setTag(v1);
		wpSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				
				if (progress<1) seekBar.setProgress(1);
				if (progress<1) progress=1;
				
				View v= (View)seekBar.getTag();					
				
				TextView tv= (TextView)v.findViewById(R.id.notify_id);
				tv.setText("Jummuah" + " (" + String.valueOf(progress) + ")");					
				
            	SharedPreferences sharedPrefs= PreferenceManager.getDefaultSharedPreferences(context);
            	
            	SharedPreferences.Editor editor= sharedPrefs.edit();
            	editor.putString("PreJumaatDuration", String.valueOf(progress));
            	editor.commit();

			}
		});		
        
        sb= (Switch)v1.findViewById(R.id.notify);
        				
		b= sharedPrefs.getBoolean("prefDisableAzanFriday", false);				
		sb.setChecked(!b);
		sb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
            	SharedPreferences sharedPrefs= PreferenceManager.getDefaultSharedPreferences(context);
            	
            	SharedPreferences.Editor editor= sharedPrefs.edit();
            	editor.putBoolean("prefDisableAzanFriday", !isChecked);
            	editor.commit();

            }
        });
                                        
        ll.addView(v1);
                										
		v1= inflater.inflate(R.layout.audio_notify_layout, null);								
		set_prenotification(v1, "Zohor", true, 30);			
		ll.addView(v1);
			
		v1= inflater.inflate(R.layout.audio_notify_layout, null);								
		set_prenotification(v1, "Asar", true, 30);			
		ll.addView(v1);		

		v1= inflater.inflate(R.layout.audio_notify_layout, null);								
		set_prenotification(v1, "Maghrib", true, 30);			
		ll.addView(v1);	
		
		v1= inflater.inflate(R.layout.audio_notify_layout, null);								
		set_prenotification(v1, "Isyak", true, 30);			
		ll.addView(v1);	
						
		diaBox.setView(notify_settings);
		// Transparent backgrounds on the content and the window let the layout's own styling show.
		notify_settings.setBackgroundDrawable(new ColorDrawable(0x00000000));  

        AlertDialog myDialog = diaBox.create(); 

        myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));        
        // Anchors the dialog at the top-left of the screen.
        myDialog.getWindow().getAttributes().gravity= Gravity.LEFT | Gravity.TOP;
        
        // Back dismisses; returning true consumes every key while the dialog is open.
        myDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                	arg0.dismiss();
                }
                return true;
            }
        });             
        
        myDialog.show();     
				
	}	
	
	/**
	 * reqGlEsVersion packs the major version into the upper 16 bits, so 0x20000 or more means
	 * OpenGL ES 2.0 or later.
	 */
	private boolean hasGLES20() {
	    ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
	    ConfigurationInfo info = am.getDeviceConfigurationInfo();
	    return (info.reqGlEsVersion >= 0x20000);
	}
	
	/**
	 * Adds a venue card with package, promotion and user-management buttons to hrl3, then returns
	 * null.
	 */
	protected View InsertClockView() {
		
	{
		
		LayoutInflater inflater= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// hrl3 is created once from horiz_view_venue; later calls add further cards to the same
		// layout.
		if (hrl3==null) {
			View hrlv= inflater.inflate(R.layout.horiz_view_venue, null);
			hrl3 = (LinearLayout)hrlv.findViewById(R.id.shapeLayout);
		}
		
		View av= inflater.inflate(R.layout.actif_venue, null);
						
		av.findViewById(R.id.package_id).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view1) {
				Intent myIntent = new Intent(context, PromotionActivity.class);

				myIntent.putExtra("userid",userid);
				myIntent.putExtra("module_id","package");
				myIntent.putExtra("venueid",venueid);

				context.startActivity(myIntent);
			}
		});

		av.findViewById(R.id.promotion_id).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view1) {
						Intent myIntent = new Intent(context, PromotionActivity.class);
		
						myIntent.putExtra("userid",userid);
						myIntent.putExtra("module_id","promote");
						myIntent.putExtra("venueid",venueid);
		
						context.startActivity(myIntent);
					}
		});

		av.findViewById(R.id.assigned_id).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view1) {
						// Only venue member status 2 may open user management; others get "Not
						// Allowed!".
						if (my_user_member_status==2) {		//Venue Member Status
							Intent myIntent = new Intent(context, ManageUserActivity.class);
			
							myIntent.putExtra("userid",userid);
							myIntent.putExtra("APP_ID","actif");
							myIntent.putExtra("venueid",venueid);
			
							context.startActivity(myIntent);
						} else showMsg("Not Allowed!");
					}
		});
				
		// The card is 3*viewWidth by 2*viewWidth, for example 1080 by 720 with viewWidth 360.
		av.setLayoutParams(new ViewGroup.LayoutParams(viewWidth*3,viewWidth*2));
		
		hrl3.addView(av);			
		
	}
				
		
		SharedPreferences sharedPrefs= PreferenceManager.getDefaultSharedPreferences(context);
		String pollname= sharedPrefs.getString("CITY", "");
		
		View v= null;
		
		return v;
				
	}	
	
	/**
	 * Percentage of the view's area visible on screen, or -1 when it is not shown. Example: a
	 * 100x200 view with a 100x50 visible part gives 25.
	 */
	public static int getVisiblePercent(View v) {
		if (v.isShown()) {
			Rect r= new Rect();

			v.getGlobalVisibleRect(r);

			double sa= r.width()*r.height();
			double va= v.getWidth()*v.getHeight();

			return (int)(sa*100.0/va);
		}else {
			return -1;
		}
	}
	
	/**
	 * Rebuilds rl only when the table has been loaded: all children are removed, the title is
	 * re-added as the only child and BottomView is dropped so onPostAction creates a new one.
	 */
	void startInit() {
		
		Log.d("start_init", "update_table:" + update_table);
		
		if (update_table) {

		if (rl != null)
			try {
				rl.removeAllViews();
			} catch (NullPointerException nep) {
			}			
		
		onClear();				
		
		mode= 0;
			
		TitleView= InsertTitle();

		mode= 0;
		rl.addView(TitleView, rl.getChildCount());
		
		BottomView= null;

		}
	}	

	/**
	 * Resets the paging cursors and data_loaded only while the table has not been loaded yet.
	 */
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

	/**
	 * Switches the bottom area to the logged-in layout: event_list_buttons33 and bottom_control
	 * shown, event_list_buttons3 hidden.
	 */
	public void LoginMode() {

		rootView.findViewById(R.id.event_list_buttons33).setVisibility(
				View.VISIBLE);
		rootView.findViewById(R.id.event_list_buttons3).setVisibility(View.GONE);
		rootView.findViewById(R.id.bottom_control).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.event_list_buttons3).setVisibility(View.GONE);

	}

	/**
	 * Replaces the sign-in button in the title: any previous one is removed, and a new one is
	 * added at index 1 of event_list_buttons0 only when logged out.
	 */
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

							// login_ok may have changed since the button was built, so the click
							// checks it again: logged in opens the subscribe page (command 306),
							// otherwise message 111 is sent.
							if (login_ok) {

								do_server_action(306, null, null);
							} else {
								send_message(111, 0, null);
							}

						}
					});

			// The button is as wide as a full row, 3*viewWidth.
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

		// These flags are forced on at every resume, whatever the constructor read from
		// preferences.
		solat_time_enabled = true;
		enable_notification = true;

		auto_ringer_silent_enable = true;
		notification_only = true;

		RingerSilentDuration = Double.valueOf(prefs.getString(
				"RingerSilentDuration", "0"));

		ImsakEnabled = prefs.getBoolean("ImsakEnabled", true);
		
		// With Imsak on, a stored Subuh pre-notification above 9 minutes is trimmed to 9, matching
		// the slider limit in QuickSetting.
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
		// On the very first run, a nearby request (command 20004) is started once and FIRST_TIME
		// is set to 1 so it does not repeat.
		if (first_time == 0) {

			do_svr_action(20004, null, null, false);

			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("FIRST_TIME", 1);
			editor.commit();
		}

		String prefs_filename = prefs.getString("backgnd_img", "");

		// Until the background has been adjusted, message 805 is sent on each resume.
		if (!prefs.getBoolean("backgnd_adjust", false)) {

			send_message(805, null, null);
		}

		// A value that fails to parse leaves the earlier field values in place.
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

		// An embedded page re-enables both flags here as well.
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

	/**
	 * Sends command 43 for card v, whose tag is the venue JSON read by getUrl; a false return is
	 * shown as process busy!.
	 */
	public void update_venue(View v) {
		if (!do_server_action(43, v, null)) {
			showMsg("process busy!");
		} else {
			showMsg("Wait...");
		}

	}

	/**
	 * Draws the post header, then, for server data in the time-line style, stores rows from modes
	 * 0 and 1 in the cache; rows reached by mode 2 are shown but not stored. A
	 * NullPointerException while drawing calls Clear.
	 */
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

	/**
	 * Inflates a post row with the menu, venue and event sections hidden, then fills it through
	 * update_layer.
	 */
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

	/**
	 * Sends command 54 for a menu card; its tag supplies menuid and post_ID.
	 */
	public void update_menu(View v) {
		if (!do_server_action(54, v, null)) {
			showMsg("process busy!");
		} else {
			showMsg("Wait...");
		}

	}

	/**
	 * Sends command 33 for an event card; its tag supplies eventid and post_ID.
	 */
	public void update_event(View v) {
		if (!do_server_action(33, v, null)) {
			showMsg("process busy!");
		} else {
			showMsg("Wait...");
		}
	}

	/**
	 * Sends command 34 for a venue card; its tag supplies venueid and post_ID.
	 */
	public void update_by_venue(View v) {
		if (!do_server_action(34, v, null)) {
			showMsg("process busy!");
		} else {
			showMsg("Wait...");
		}

	}

	/**
	 * Builds the reward request (function 149) with the current coordinates, so a location fix
	 * must exist; getUrl case 149 keeps this querystr, and onPreAction 149 adds the returned
	 * balance to the stored points.
	 */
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

	/**
	 * versionName of the installed package, sent with registration.
	 */
	private String getAppVersionName() {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
	
	/**
	 * Maps a command number to its endpoint and, for most commands, fills querystr. Two forms are
	 * used: nearby_svr + apps/sc_functions.php with function_id=, and nearby_svr +
	 * actif_functions.php with id=. Commands 60, 75, 133, 149, 7000 and 20005 only return a URL,
	 * so the querystr set by their caller is used. A null return means no request.
	 */
	@Override
	protected String getUrl(int cmd,View v) {
		String url=null;		
		switch(cmd) {
			// Like toggle: sends like=1 when the post is not yet liked, like=0 when it is; a card
			// without a tag leaves url null.
			case 1:
                JSONObject likeObj = (JSONObject) v.getTag();
                if(likeObj == null){
                    Log.d("SC", "jsonObj=null");
                    break;
                }
                url = nearby_svr+"apps/sc_functions.php";
                querystr = "function_id="+String.valueOf(1)+"&userid="+userid+"&post_id="+likeObj.optString("post_ID");
                if (!likeObj.optBoolean("islike")) querystr+="&like=1";
                else querystr+="&like=0";
                break;
			// Venue profile with today's local date; the month is zero based, so month 0 becomes
			// "01". Needs a location fix.
			case 6: 									
				{
						String deviceID = BravivexApplication.getDeviceID();						
						Calendar now = Calendar.getInstance();   // Gets the current date and time
						int year = now.get(Calendar.YEAR);
						int month = now.get(Calendar.MONTH); // Note: zero based!
						int day = now.get(Calendar.DAY_OF_MONTH);
						String date=String.format("%04d-%02d-%02d", year, month+1, day);

						querystr = "function_id="+String.valueOf(6)+"&userid="+userid+"&venue_id="+venueid+"&local_date="+date+"&deviceid="+deviceID;
						querystr+= "&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude());

						url = nearby_svr+"apps/sc_functions.php";
				}
					break;				
					
            // Post list: nothing is built without a fix. Modes 0 and 1 send ftarikh as the date
            // cursor, mode 2 sends tarikh; both are URL-encoded since they contain spaces and
            // colons.
            case 16:               	 
                try {                       	
                	Log.d("base","get address:16");
                	if (mCurrentLocation!=null) {
	        			if (nearby_svr==null) nearby_svr = "https://www.cafe-feeds.example/";
	        			url = nearby_svr+"actif_functions.php";
	        			String stringtarikh = URLEncoder.encode(tarikh, "UTF-8");
	        			if (mode==0 || mode==1) stringtarikh = URLEncoder.encode(ftarikh, "UTF-8");
		    	       querystr = "id="+String.valueOf(16)+"&userid="+userid+"&version=0&venueid="+venueid+"&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude())+"&mode="+String.valueOf(mode)+"&idnews="+String.valueOf(IDNews)+"&tarikh="+stringtarikh+"&ignore=1&appid=actif";
		    	       list_type = 16;
                	}
                }catch(UnsupportedEncodingException e){}                        
                break; 			
					
					
            // Nearby feed; requires a location fix, since mCurrentLocation is read directly.
            case 20:               	 
	        			url = nearby_svr+"actif_functions.php";
		    	       querystr = "id="+String.valueOf(20)+"&userid="+userid+"&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude())+"&mode="+String.valueOf(mode)+"&appid=actif";
                    break;			
					
                               
            // Delete post, identified by the card's post_ID.
            case 8:                	 
                {
                    JSONObject jsonObj = (JSONObject) v.getTag();                    
                    if(jsonObj == null){
                        Log.d("SC", "jsonObj=null");
                        break;
                    }
                    url = nearby_svr+"apps/sc_functions.php";  
       	            querystr = "function_id="+String.valueOf(8)+"&userid="+userid+"&post_id="+jsonObj.optString("post_ID");	    	                                
                }
                break;
            // Edit post: title and content are URL-encoded, target_id is sent as is.
            case 9: 	//edit post            	 
                try {
                    JSONObject jsonObj = (JSONObject) v.getTag(); 
                    if(jsonObj == null){
                        Log.d("SC", "jsonObj=null");                	
                        break;
                    }
                    url = nearby_svr+"apps/sc_functions.php";
    	            querystr = "function_id="+String.valueOf(9)+"&userid="+userid+"&post_id="+jsonObj.optString("post_ID");
    	            String post_title = URLEncoder.encode(jsonObj.optString("post_title"), "UTF-8");					
            		querystr+="&post_title="+post_title;
            		String post_content = URLEncoder.encode(jsonObj.optString("post_content"), "UTF-8");					
            		querystr+="&post_content="+post_content;

            		querystr+="&target_id="+jsonObj.optString("target_id");	
    	                                
                }catch(UnsupportedEncodingException e){}                                                
                break; 				
	         // Menu rating: sends the set_rating value stored in the card's tag.
	         case 10: 									
					{
						JSONObject jsonObj = (JSONObject) v.getTag(); 
						if(jsonObj == null){
							Log.d("SC", "jsonObj=null");                	
							break;
						}						
						url = nearby_svr+"apps/sc_functions.php";						
						querystr = "function_id="+String.valueOf(10)+"&userid="+userid+"&menuid="+jsonObj.optString("menuid");
						querystr+="&set_rating="+jsonObj.optString("set_rating");
					}
					break;				
	        // Follow toggle: follow=1 when not yet following. A tag with cmd 3 takes the profile
	        // id from user_id, otherwise from follow_id.
	        case 19:               	 
                {
                	url = nearby_svr+"apps/sc_functions.php";
                	JSONObject v_tag= (JSONObject) v.getTag();
                	boolean isfollowing = v_tag.optBoolean("isfollowing");
                	String nextquery="&follow=0";                	
                	if (!isfollowing) nextquery = "&follow=1";
                	if (v_tag.optInt("cmd")==3) {
	       		    	 querystr = "function_id="+String.valueOf(19)+"&userid="+userid+"&profile_id="+v_tag.optString("user_id")+nextquery;    	                    		 
	        		 }else {
	        			 querystr = "function_id="+String.valueOf(19)+"&userid="+userid+"&profile_id="+v_tag.optString("follow_id")+nextquery;	       			 
	        		 }                	                
                }
                break;
            // Bookmark toggle for a venue: bookmark=1 when not yet bookmarked.
            case 22:               	 
                {
                	url = nearby_svr+"apps/sc_functions.php";
                	JSONObject v_tag= (JSONObject) v.getTag();                    	
                	boolean isbookmark = v_tag.optBoolean("isbookmark");
                	String nextquery="&bookmark=0";                	
                	if (!isbookmark) nextquery="&bookmark=1";                	                	
                	querystr = "function_id="+String.valueOf(22)+"&userid="+userid+"&venueid="+v_tag.optString("venueid");
                	querystr+= nextquery;                     			
                }
                break;
              
         // Nearby posts from a server chosen by get_random_svr; needs a location fix.
         case 31:               	 
                	url = mOpenHelper.get_random_svr()+"actif_functions.php";
    		    	querystr = "id="+String.valueOf(31)+"&userid="+userid+"&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude())+"&mode="+String.valueOf(mode)+"&appid=actif";
    		    	querystr+="&deviceid="+deviceid;     
                break;			
         case 33:               	 
               {
            	   JSONObject jsonObj = (JSONObject) v.getTag();  			
            	   url = nearby_svr+"apps/sc_functions.php";    
            	   querystr = "function_id="+String.valueOf(33)+"&userid="+userid+"&eventid="+jsonObj.optString("eventid")+"&post_ID="+jsonObj.optString("post_ID");    	   
            	   querystr+="&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude());    	   
               }
               break;
         case 34:               	 
             {
          	   JSONObject jsonObj = (JSONObject) v.getTag();  			
          	   url = nearby_svr+"apps/sc_functions.php";    
          	   querystr = "function_id="+String.valueOf(34)+"&userid="+userid+"&venueid="+jsonObj.optString("venueid")+"&post_ID="+jsonObj.optString("post_ID");    	   
          	   querystr+="&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude());            	   
             }
             break;			
			 
         // Registration: sends the stored push token, UniqueID, app version and name, OS release,
         // URL-encoded device model and screen size, and display_style.
         case 1000:
        		 try {
        			 regid = SolatApplication.getHelper(context.getApplicationContext()).get_meta_data("token", "value");
	
		 				 url = nearby_svr+"apps/sc_functions.php";
		 				 String version_name = getAppVersionName();
		 				querystr = "function_id="+String.valueOf(1000)+
							"&regId="+regid+"&deviceid="+UniqueID+"&app=2&userid="+userid+"&version="+String.valueOf(appVersion)+"&os="+Build.VERSION.RELEASE+"&fcm=1&appid="+context.getResources().getString(R.string.appid)+"&version_name="+version_name;
		
								String model = getDeviceName();
								if (model.length()>0) {
									String strdevice = URLEncoder.encode(model, "UTF-8");					
									querystr+="&dev_model="+strdevice;
								}
								
								//display dimensions
								WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
								Display display = wm.getDefaultDisplay();
								int width = display.getWidth();  // deprecated
								int height = display.getHeight();  // deprecated					
								// Example: a 1080x1920 screen is sent as "1080,1920" after URL
								// encoding.
								String dimensions = String.valueOf(width)+","+String.valueOf(height);
								if (dimensions.length()>0) {
									dimensions = URLEncoder.encode(dimensions, "UTF-8");					
									querystr+="&screen="+dimensions;
								}					
						
								querystr+="&display_style="+String.valueOf(display_style);
        		 }catch (IOException e) {
	                 	Log.i("actif",e.getMessage());
	             }
        	 break;		

         // Downloads the image at url_link and saves it as a PNG named by the current time under
         // Pictures/BravivexCafe, then posts message 5000 with the file to mHandler. The work runs
         // here, no URL is returned, and onPostAction 1001 follows with command 1002.
         case 1001:               	 
             {
            	 String imageurl=null;
            	 String selectedOutputPath = System.currentTimeMillis()+".png";

                 JSONObject jsonObj = (JSONObject) v.getTag();
                 
                 try {
                     imageurl = jsonObj.optString("url_link");
                     Log.d("CAFE", imageurl+"");
                     URL imageLink = new URL(imageurl);
                     //open a connection from the url
                     HttpURLConnection con = (HttpURLConnection) imageLink.openConnection();                
                     con.setDoInput(true);
                     con.connect();
                     //retrieve incoming image
                     Bitmap imageReturn = BitmapFactory.decodeStream(con.getInputStream());                        
                     
                     try {
                     	File out_file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    					// try to create our private subdir Bravivex
                     	out_file = new File(out_file, "BravivexCafe/"+selectedOutputPath);
                        try {
                     	    if (out_file.exists()) out_file.delete();
                     	   
                     	    Log.d("d", "saving...1");
                     	    out_file.getParentFile().mkdirs();                     	    
                     	        Log.d("d", "saving...2");                     	        
                     	        // PNG is lossless, so the quality argument 80 does not change the
                     	        // saved file.
                     	        imageReturn.compress(Bitmap.CompressFormat.PNG, 80, new FileOutputStream(out_file));
                     	        Log.d("d", "saving...3");
                     	    
                     	 // notify the handler that the image was saved
    					 if (mHandler!=null) {
    						 Log.d("d", "saving...4");
    						 Message msg = new Message();
    						 msg.what = 5000;
    						 msg.obj	= out_file;				
    						 mHandler.sendMessage(msg);	     					 
    					 }
    					 
                        }  catch (FileNotFoundException e) {
                     	    e.printStackTrace();
                     	}
                     }catch(Exception e1) { e1.printStackTrace();}
                     
                     
                 }catch(IOException e) {}
             }
            break;		
         case 1002:               	 
                {
             	   JSONObject jsonObj = (JSONObject) v.getTag();  			
             	   url = nearby_svr+"apps/sc_functions.php";    
             	   querystr = "function_id="+String.valueOf(1002)+"&userid="+userid+"&post_id="+jsonObj.optString("post_ID");    	   
                }
                 break;			
         // Subscribe request for the user; InsertItems 306 opens the page with the returned
         // login_session.
         case 306:               	 
                   	url = nearby_svr+"actif_functions.php";      				 
                   	querystr = "id="+String.valueOf(306)+
                   			"&user_id="+userid;
                   break;	
         // Search commands 62 to 65 share one query with the search text, current coordinates and
         // country_code; no URL is built without a fix.
         case 62:
         case 63:
         case 64:		
         case 65:
     			if (mCurrentLocation!=null) {
	 				url = nearby_svr+"apps/sc_functions.php";
	 				querystr = "function_id="+String.valueOf(cmd)+"&userid="+userid+"&txt="+Uri.encode(softnetclass.searchtxt)+"&mode="+String.valueOf(0)+"&id="+String.valueOf(0)+"&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude());
	 				querystr +="&country_code="+country_code;
     			}
     		break;       		
         // Notification action: venueid, linkid and notes are added only when the tag has them;
         // action_id, notify_type and notify_id are always sent.
         case 39:               	 
             {
          	   JSONObject jsonObj = (JSONObject) v.getTag();    	           
          	   url = nearby_svr+"apps/sc_functions.php";    
          	   querystr = "function_id="+String.valueOf(39)+"&userid="+userid+"&profile_id="+jsonObj.optString("identity");
          	   querystr+="&fcm=1";   
           	   querystr+="&appid="+context.getResources().getString(R.string.appid);   	   
          	   if (jsonObj.has("venueid")) querystr+="&venueid="+jsonObj.optString("venueid");
          	   if (jsonObj.has("linkid")) querystr+="&linkid="+jsonObj.optString("linkid");
          	   if (jsonObj.has("notes")) querystr+="&notes="+jsonObj.optString("notes");
          	   querystr+="&action_id="+jsonObj.optString("action_id");
          	   querystr+="&notify_type="+jsonObj.optString("notify_type");
          	   querystr+="&notify_id="+jsonObj.optString("notify_id");
             }
             break;	       		
             
         // Venue update from the card's tag; text fields are URL-encoded and the current
         // coordinates are appended, so a fix is needed.
         case 43: 									
				try{				
				    JSONObject jsonobj = (JSONObject) v.getTag(); 					
					url = nearby_svr+"apps/sc_functions.php";			
										
					querystr = "function_id="+String.valueOf(cmd)+"&userid="+userid+"&venue_id="+jsonobj.optString("venueid") +"&lat1="+jsonobj.optString("lat")+"&lng1="+jsonobj.optString("lng");

					String venue_name = URLEncoder.encode(jsonobj.optString("name"), "UTF-8");					
					querystr+="&venue_name="+venue_name;
					String venue_desc = URLEncoder.encode(jsonobj.optString("venue_desc"), "UTF-8");					
					querystr+="&venue_desc="+venue_desc;
					querystr+="&venue_type="+jsonobj.optString("venue_type");
					String city_name = URLEncoder.encode(jsonobj.optString("city"), "UTF-8");					
					querystr+="&city="+city_name;
					String locality_name = URLEncoder.encode(jsonobj.optString("locality"), "UTF-8");					
					querystr+="&locality="+locality_name;
					querystr+="&venue_status="+jsonobj.optString("venue_status");					
					querystr+="&country_code="+country_code;	
					
					querystr+="&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude());
				}catch(UnsupportedEncodingException e){}
				break;							
			case 60: 									
						url = nearby_svr+"apps/sc_functions.php";
					break;							
         // Menu edit from the *_temp fields of the card's tag; a card without a tag leaves url
         // null.
         case 47:               	 
             try { 
             	JSONObject jsonObj = (JSONObject) v.getTag();
             	if (jsonObj!=null) {	
             		url = nearby_svr+"apps/sc_functions.php";	 
					querystr = "function_id="+String.valueOf(cmd)+"&userid="+userid+"&menuid="+jsonObj.optString("menuid");
	                String menu_name = URLEncoder.encode(jsonObj.optString("menu_name_temp"), "UTF-8");					
	                querystr+="&menu_name="+menu_name;
	                
	                String menu_desc = URLEncoder.encode(jsonObj.optString("menu_desc_temp"), "UTF-8");					
	                querystr+="&menu_desc="+menu_desc;

	                String sub_category = URLEncoder.encode(jsonObj.optString("sub_category_temp"), "UTF-8");					
	                querystr+="&sub_category="+sub_category;

	                querystr+="&menu_type="+jsonObj.optString("menu_type_temp");        
	                querystr+="&price_unit="+jsonObj.optString("price_unit_temp");        
             	}
             }catch(UnsupportedEncodingException e){}
             break;		
         
         // Time line since the newest cached post; coordinates are sent as 0.0 when there is no
         // fix.
         case 61:               	 
             {
             	 url = nearby_svr+"actif_functions.php";
 		    	 String date = get_previous_load_date();
 		    	 querystr = "id="+String.valueOf(61)+"&userid="+userid+"&last_date="+date+"&appid=actif&deviceid="+deviceid;
 		    	 double lat = 0.0;
 		    	 double lng = 0.0;
 		    	 if (mCurrentLocation!=null) {
 		    		 lat = mCurrentLocation.getLatitude();
 		    		 lng = mCurrentLocation.getLongitude();
 		    	 }
 		    	 querystr+="&lat="+lat+"&lng="+lng;
             }
             break;
         // Menu update with the current coordinates; needs a location fix.
         case 54:               	 
             {
              	   JSONObject jsonObj = (JSONObject) v.getTag();                    	                    		                    		 
	       		   url = nearby_svr+"apps/sc_functions.php";    
	       		   querystr = "function_id="+String.valueOf(54)+"&userid="+userid+"&menuid="+jsonObj.optString("menuid")+"&post_ID="+jsonObj.optString("post_ID");
	               querystr+="&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude());
             }
              break;                          		         	        
         // Nearby venues from a server chosen by get_random_svr; coordinates default to 0.0
         // without a fix.
         case 20004://location notification
             {
      	   		 url = mOpenHelper.get_random_svr()+"actif_functions.php";
      	   		 double lat = 0.0;
      	   		 double lng = 0.0;
      	   		 if (mCurrentLocation!=null) {
      	   			 lat = mCurrentLocation.getLatitude();
      	   			 lng = mCurrentLocation.getLongitude();
      	   		 }
       		   	 querystr = "id="+String.valueOf(20004)+"&userid="+userid+"&lat="+lat+"&lng="+lng+"&mode="+String.valueOf(mode)+"&appid=actif";
       	   		 querystr+="&deviceid="+deviceid;
             }
             break;
	    
         // Make a venue public; InsertItems 69 hides the owner buttons when STATUS is 1.
         case 69: 									
				{
				    JSONObject jsonobj = (JSONObject) v.getTag();
					url = nearby_svr+"apps/sc_functions.php";					
					querystr = "function_id="+String.valueOf(cmd)+"&userid="+userid+"&venueid="+jsonobj.optString("venueid");										
				}
				break;
         // Remove a venue; InsertItems 70 drops the card from hrl2 when STATUS is 1.
         case 70: 									
				{
				    JSONObject jsonobj = (JSONObject) v.getTag();
					url = nearby_svr+"apps/sc_functions.php";					
					querystr = "function_id="+String.valueOf(cmd)+"&userid="+userid+"&venueid="+jsonobj.optString("venueid");										
				}
				break;
         case 75:
         case 133:
         case 149:
				url = nearby_svr+"apps/sc_functions.php";
				break;
         // Specialist listing for venueid with paging id and today's date; list_type becomes 100.
         case 100:
				{
					Calendar now = Calendar.getInstance();   // Gets the current date and time
					int year = now.get(Calendar.YEAR);
					int month = now.get(Calendar.MONTH); // Note: zero based!
					int day = now.get(Calendar.DAY_OF_MONTH);
					String date=String.format("%04d-%02d-%02d", year, month+1, day);
					url = nearby_svr+"apps/sc_functions.php";
					querystr = "function_id="+String.valueOf(100)+"&userid="+userid+"&venueid="+venueid+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(id)+"&local_date="+date;
					list_type = 100;
				}
				break;
         //venue actions
         case 101: 									
 			{
 			    // Command 101 identifies the post by post_ID; onPostAction shows "Saved!".
 			    JSONObject jsonobj = (JSONObject) v.getTag(); 
 			    if(jsonobj == null){
 			        Log.d("SC", "jsonObj=null");
 			        break;
 			    }
				url = nearby_svr+"apps/sc_functions.php";			
									
				querystr = "function_id="+String.valueOf(cmd)+"&userid="+userid+"&post_id="+jsonobj.optString("post_ID");
 			}
		break;
         case 7000:
         case 20005:
				url = nearby_svr+"actif_functions.php";
				break;
         default:
				break;
	}

	return url;
}

    /**
     * Builds the nearby-venue strip, points hrl2 at its inner layout and sets its header to the
     * last address.
     */
    protected View InsertNearby2() {
        Log.d("actif", "InsertNearby2");
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.horiz_view_venue, null);

        hrl2 = (LinearLayout) view.findViewById(R.id.shapeLayout);
        horizontalScrollView2 = (HorizontalScrollView) view
                .findViewById(R.id.horizontalScrollView1);

        TextView vtext = (TextView) view.findViewById(R.id.id_nearby_tv);
        if (!login_ok)
            view.findViewById(R.id.new_button).setVisibility(View.GONE);
        else
            view.findViewById(R.id.new_button).setVisibility(View.VISIBLE);
        view.findViewById(R.id.enable_auto_nearby).setVisibility(View.GONE);

        // Whatever login_ok chose above, the new button ends up hidden; its listener is still
        // attached.
        view.findViewById(R.id.new_button).setVisibility(View.GONE);
        view.findViewById(R.id.new_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The listener needs login and at least one enabled location provider
                        // before sending message 2000.
                        if (login_ok) {
                            boolean gps_enabled = false, network_enabled = false;
                            LocationManager lm = (LocationManager) context
                                    .getSystemService(Context.LOCATION_SERVICE);
                            try {
                                gps_enabled = lm
                                        .isProviderEnabled(LocationManager.GPS_PROVIDER);
                            } catch (Exception ex) {
                            }
                            try {
                                network_enabled = lm
                                        .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                            } catch (Exception ex) {
                            }

                            // no location provider is on: ask the user to enable one
                            if (!gps_enabled && !network_enabled) {
                                showMsg("Please enable location services");
                                return;
                            }
                            send_message(2000, null, null);
                        } else
                            showMsg("Please Sign-in!");
                    }
                });

        vtext.setText("Nearby Venue: " + LastAddr);
        return view;
    }

    /**
     * Builds the nearby-post strip, points hrl and horizontalScrollView at it, and wires the new,
     * previous and next buttons.
     */
    protected View InsertNearby() {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.horiz_view, null);

        hrl = (LinearLayout) view.findViewById(R.id.shapeLayout);
        horizontalScrollView = (HorizontalScrollView) view
                .findViewById(R.id.horizontalScrollView1);

        LinearLayout btn_left = (LinearLayout) view.findViewById(R.id.prev);
        LinearLayout btn_right = (LinearLayout) view.findViewById(R.id.next);

        TextView vtext = (TextView) view.findViewById(R.id.id_nearby_tv);

        vtext.setText("Nearby Post: " + LastAddr);
        view.findViewById(R.id.new_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (login_ok) {
                            boolean gps_enabled = false, network_enabled = false;
                            LocationManager lm = (LocationManager) context
                                    .getSystemService(Context.LOCATION_SERVICE);
                            try {
                                gps_enabled = lm
                                        .isProviderEnabled(LocationManager.GPS_PROVIDER);
                            } catch (Exception ex) {
                            }
                            try {
                                network_enabled = lm
                                        .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                            } catch (Exception ex) {
                            }

                            // no location provider is on: ask the user to enable one
                            if (!gps_enabled && !network_enabled) {
                                showMsg("Please enable location services");
                                return;
                            }
                            // Same checks as InsertNearby2's button, but sends message 1500.
                            send_message(1500, null, null);
                        } else
                            showMsg("Please Sign-in!");
                    }
                });

        if (btn_right != null) {
            btn_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Example: viewWidth 360 scrolls by 1080 pixels; the 100 ms delay queues the
                    // scroll on a Handler instead of running it inside the click.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            // scroll three item widths to the right
                            horizontalScrollView.smoothScrollTo(
                                    horizontalScrollView.getScrollX() + viewWidth
                                            * 3, horizontalScrollView.getScrollY());
                        }
                    }, 100);

                }
            });
        }

        if (btn_left != null) {
            btn_left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            // scroll three item widths to the left
                            horizontalScrollView.smoothScrollTo(
                                    horizontalScrollView.getScrollX() - viewWidth
                                            * 3, horizontalScrollView.getScrollY());
                        }
                    }, 100);
                }
            });
        }

        return view;
    }

    /**
     * Opens the report dialog for a venue card; venue_reporting is tagged with the card so
     * dialogClickListener can read the venue JSON from it.
     */
    void reportVenue(View v) {
        JSONObject josonObj = (JSONObject) v.getTag();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder.setTitle("Select item and explain...");
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        venue_reporting = inflater.inflate(R.layout.venue_reporting, null);
        venue_reporting.setTag(v);
        alertDialogBuilder.setView(venue_reporting);
        alertDialogBuilder.setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();
    }

    /**
     * Runs when a command starts: 16 and 20 send a start message, 100 inserts the listing strip,
     * and 20004 or 31 insert the venue strip if it does not exist yet.
     */
    @Override
    protected void onInitAction(int cmd, View v2, View v) {

        switch (cmd) {

            case 16:
                Log.d("base", "onInitAction:" + cmd);
                send_message(16, 1, 0, null);
                break;

            case 20:
                Log.d("base", "onInitAction:" + cmd);
                send_message(20, 1, 0, null);
                break;

            case 100:
                if (nearby_view == null) {
                    nearby_view = InsertNearby();
                    TextView vtext = (TextView) nearby_view
                            .findViewById(R.id.id_nearby_tv);
                    vtext.setText("Speacialist Listing:");
                    if (nearby_view != null) {
                        Log.d("doclist", "1");
                        if (BottomView != null) {
                            Log.d("doclist", "2");
                            if (rl.getChildCount() > 0) {
                                Log.d("doclist", "3");
                                // The listing strip goes to index 1 when rl has children,
                                // otherwise to the end.
                                rl.addView(nearby_view, 1);
                            } else {
                                Log.d("doclist", "4");
                                rl.addView(nearby_view, rl.getChildCount());
                            }
                        } else if (rl.getChildCount() > 0) {
                            Log.d("doclist", "5");
                            rl.addView(nearby_view, 1);
                        } else {
                            Log.d("doclist", "6");
                            rl.addView(nearby_view, rl.getChildCount());
                        }
                    }
                }
                break;

            case 20004:
                Log.d("base", "onInitAction:" + cmd);
                send_message(20004, 1, 0, null);
                // falls through: the nearby venue view is set up as for 31
            case 31:
                if (nearby_view2 == null) {
                    nearby_view2 = InsertNearby2();
                    TextView vtext = (TextView) nearby_view2
                            .findViewById(R.id.id_nearby_tv);
                    vtext.setText("Nearby Venue: " + LastAddr);

                    if (login_ok) {
                        LinearLayout ll0 = (LinearLayout) TitleView
                                .findViewById(R.id.event_list_buttons0);

                        if (nearby_view2 != null) {
                            if (BottomView != null) {
                                // The venue strip goes to index 2 when rl has more than one child;
                                // both login branches place it the same way.
                                if (rl.getChildCount() > 1)
                                    rl.addView(nearby_view2, 2);
                                else
                                    rl.addView(nearby_view2, rl.getChildCount());
                            } else {
                                if (rl.getChildCount() > 1)
                                    rl.addView(nearby_view2, 2);
                                else
                                    rl.addView(nearby_view2, rl.getChildCount());
                            }

                        }
                    } else {
                        if (nearby_view2 != null) {
                            if (BottomView != null) {
                                if (rl.getChildCount() > 1)
                                    rl.addView(nearby_view2, 2);
                                else
                                    rl.addView(nearby_view2, rl.getChildCount());
                            } else {
                                if (rl.getChildCount() > 1)
                                    rl.addView(nearby_view2, 2);
                                else
                                    rl.addView(nearby_view2, rl.getChildCount());
                            }

                        }
                    }
                }
                break;

        }
    }

    /**
     * Runs with the returned rows before they are inserted: clears or creates the strip that will
     * receive them, and handles commands whose result is used as a whole.
     */
    @Override
    protected void onPreAction(int cmd, View v2, JSONArray jo) {

        switch (cmd) {

            case 20004:
                if (nearby_view2 == null) {
                    nearby_view2 = InsertNearby2();

                    // The cached nearby table is emptied before the new rows are stored by
                    // InsertItems 20004.
                    mOpenHelper.clear_venue("nearby");

                    TextView vtext = (TextView) nearby_view2
                            .findViewById(R.id.id_nearby_tv);
                    vtext.setText("Nearby Venue: " + LastAddr);

                    if (nearby_view2 != null) {
                        if (BottomView != null) {
                            if (rl.getChildCount() > 1)
                                rl.addView(nearby_view2, 2);
                            else
                                rl.addView(nearby_view2, rl.getChildCount());
                        } else {
                            if (rl.getChildCount() > 1)
                                rl.addView(nearby_view2, 2);
                            else
                                rl.addView(nearby_view2, rl.getChildCount());
                        }

                    }
                } else {
                    // Reusing the strip: the header is refreshed, the cache and hrl2 are emptied
                    // and nearby_venue_id is reset.
                    if (hrl2 != null) {
                        TextView vtext = (TextView) nearby_view2
                                .findViewById(R.id.id_nearby_tv);
                        vtext.setText("Nearby Venue: " + LastAddr);
                        mOpenHelper.clear_venue("nearby");
                        nearby_venue_id = false;
                        hrl2.removeAllViews();
                    }
                }
                break;

            case 20:
                if (nearby_view == null) {
                    // The nearby strip is created only when rows came back, and goes into the
                    // title's event_list_buttons0.
                    if (jo.length() > 0) {
                        nearby_view = InsertNearby();
                        TextView vtext = (TextView) nearby_view
                                .findViewById(R.id.id_nearby_tv);
                        vtext.setText("Nearby:");
                        if (nearby_view != null) {
                            LinearLayout ll0 = (LinearLayout) TitleView
                                    .findViewById(R.id.event_list_buttons0);
                            ll0.addView(nearby_view);
                            Log.d("coreasync", "1:rl.getChildCount():"
                                    + ll0.getChildCount());
                        }
                    }
                } else {
                    if (hrl != null) {
                        TextView vtext = (TextView) nearby_view
                                .findViewById(R.id.id_nearby_tv);
                        vtext.setText("Nearby Event:");
                        hrl.removeAllViews();
                    }
                }
                break;

            case 16:
                send_message(16, 3, 0, null);
                break;

            case 62:
                // Search results are kept in softnetclass.jarray; onPostAction 62 sends message 62
                // only when this is set.
                softnetclass.jarray = jo;
                break;

            case 100:
                if (nearby_view == null) {
                    if (jo.length() > 0) {
                        nearby_view = InsertNearby();
                        TextView vtext = (TextView) nearby_view
                                .findViewById(R.id.id_nearby_tv);
                        vtext.setText("Speacialist Listing:");
                        if (nearby_view != null) {
                            Log.d("doclist", "1");
                            if (BottomView != null) {
                                Log.d("doclist", "2");
                                if (rl.getChildCount() > 0) {
                                    Log.d("doclist", "3");
                                    rl.addView(nearby_view, 1);
                                } else {
                                    Log.d("doclist", "4");
                                    rl.addView(nearby_view, rl.getChildCount());
                                }
                            } else if (rl.getChildCount() > 0) {
                                Log.d("doclist", "5");
                                rl.addView(nearby_view, 1);
                            } else {
                                Log.d("doclist", "6");
                                rl.addView(nearby_view, rl.getChildCount());
                            }
                        }
                    }
                } else {
                    if (hrl != null) {
                        TextView vtext = (TextView) nearby_view
                                .findViewById(R.id.id_nearby_tv);
                        vtext.setText("Nearby Post: " + LastAddr);
                        hrl.removeAllViews();
                    }
                }
                break;

            case 149:
                // add the received reward balance to the stored point value
                if (jo.length() > 0) {
                    try {
                        send_message(149, null, jo.getJSONObject(0));
                        SharedPreferences app_preferences = PreferenceManager
                                .getDefaultSharedPreferences(context);
                        String point_val_sect = app_preferences.getString(
                                "point_value_section", "point_val");
                        // Example: a stored total of 120.5 plus a reward_balance of 30 is saved as
                        // 150.5 under the key named by point_value_section (default point_val).
                        float rew_val = app_preferences.getFloat(
                                point_val_sect, 0f)
                                + (float) jo.getJSONObject(0).getDouble(
                                "reward_balance");
                        SharedPreferences.Editor editor = app_preferences
                                .edit();
                        editor.putFloat(point_val_sect, rew_val);
                        editor.commit();
                    } catch (JSONException e) {
                    }
                }
                break;
        }
    }

    /**
     * Runs after a command finishes and chains follow-up requests, then always hides the header
     * spinner and creates (if needed) and hides BottomView.
     */
    @Override
    protected void onPostAction(int cmd, final View v, boolean result) {

        switch (cmd) {
            case 100:
                if (nearby_view != null) {
                    TextView vtext = (TextView) nearby_view
                            .findViewById(R.id.id_nearby_tv);
                    vtext.setText("Specialist Listing:");
                }
                send_message(100, null, null);
                // After the listing, a nearby request (20004) runs once, and only with a location
                // fix.
                if (nearby_load || mCurrentLocation == null)
                    break;
                nearby_load = true;
                if (!do_svr_action(20004, null, null, true))
                    showMsg("process busy!");
                break;

            case 20004:
                nearby_load = true;
                Log.d("nearby", venueid);
                // After nearby venues load, a logged-in user either registers or, if already
                // registered, gets the time line (61); registration (1000) is requested here in
                // any case.
                if (!inbedded || auto_nearby_venue) {
                    if (login_ok)
                        if (!register_gcm_id())
                            do_svr_action(61, null, null, true);
                }
                send_message(20004, null, null);
                do_svr_action(1000, null, null, true);
                break;

            case 20005:
                // Appointment cards from apptlist go before the last child of rl when BottomView
                // exists, otherwise to the end.
                if (apptlist != null) {
                    for (int i = 0; i < apptlist.length(); i++) {
                        try {
                            View view = update_appt(apptlist.getJSONObject(i));
                            if (BottomView != null) {
                                if (rl.getChildCount() > 0)
                                    rl.addView(view, rl.getChildCount() - 1);
                                else
                                    rl.addView(view, rl.getChildCount());
                            } else
                                rl.addView(view, rl.getChildCount());
                        } catch (JSONException e) {
                        }
                    }
                }
                break;

            case 20:
                send_message(cmd, 0, 0, null);
                if (nearby_view != null) {
                    TextView vtext = (TextView) nearby_view
                            .findViewById(R.id.id_nearby_tv);
                    vtext.setText("Nearby Event: " + LastAddr);
                }
                // Nearby posts (31) follow the feed only after first_load and only once, guarded
                // by nearby_load.
                if (!first_load || nearby_load)
                    break;
                nearby_load = true;

                if (!do_svr_action(31, null,
                        null, true))
                    showMsg("process busy!");
                break;

            case 16:
                Log.d("base", "post_action:16");
                send_message(16, 0, 0, null);

                // Without a location fix the time line can still be requested, and if both GPS and
                // network providers are off the user is offered the location settings; the rest of
                // the chain waits for a fix.
                if (mCurrentLocation == null) {
                    if (!inbedded || auto_nearby_venue) {
                        if (login_ok)
                            if (!register_gcm_id())
                                do_svr_action(61, null, null, true);
                    }
                    LocationManager lm = (LocationManager) context
                            .getSystemService(Context.LOCATION_SERVICE);
                    boolean gps_enabled = false;
                    boolean network_enabled = false;

                    try {
                        gps_enabled = lm
                                .isProviderEnabled(LocationManager.GPS_PROVIDER);
                    } catch (Exception ex) {
                    }
                    try {
                        network_enabled = lm
                                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    } catch (Exception ex) {
                    }

                    if (!gps_enabled && !network_enabled) {
                        // notify user
                        AlertDialog.Builder dialog = new AlertDialog.Builder(
                                context);
                        dialog.setMessage(context
                                .getResources()
                                .getString(R.string.gps_network_not_enabled));
                        dialog.setPositiveButton(
                                context.getResources().getString(
                                        R.string.open_location_settings),
                                new android.content.DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            android.content.DialogInterface paramDialogInterface,
                                            int paramInt) {
                                        Intent myIntent = new Intent(
                                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        context.startActivity(myIntent);
                                    }
                                });
                        dialog.setNegativeButton("Cancel",
                                new android.content.DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            android.content.DialogInterface paramDialogInterface,
                                            int paramInt) {
                                    }
                                });
                        dialog.show();
                    }
                    break;
                }
                // The first successful post load triggers the nearby feed (20) once, then nearby
                // posts (31) once.
                if (!first_load) {
                    if (!do_svr_action(20, null,
                            null, true))
                        showMsg("process busy!");
                    first_load = true;
                }

                if (!first_load || nearby_load)
                    break;
                nearby_load = true;
                Log.d("coreasync", "cmd:31 trace:2");
                if (!do_svr_action(31, null, null, true))
                    showMsg("process busy!");
                break;

            case 61:
                // The time line leads to the appointment list (20005) once per instance; querystr
                // is emptied because getUrl case 20005 does not set it.
                if (login_ok && !get_time_line) {
                    get_time_line = true;
                    querystr = "";
                    do_svr_action(20005, null, null, true);
                }
                break;

            case 6:
                Log.d("actif", "PostAction get_Venue profile");
                // The specialist paging id and the assigned-specialist state are reset before the
                // listing (100) reloads.
                id = 0;
                docid = "";
                assigned = false;
                do_svr_action(100, null, null, true);
                break;

            case 62:
                if (softnetclass.jarray != null)
                    send_message(62, v, null);
                break;

            case 133:
                send_message(cmd, 1, 0, null);
                break;

            case 1000:
                do_svr_action(61, null, null, true);
                break;

            case 1001:
                do_svr_action(1002, v, null, true);
                break;
            case 101:
                showMsg("Saved!");
                break;
        }

        TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
        if (BottomView == null)
            BottomView = InsertBottomLayer();
        if (BottomView != null)
            BottomView.setVisibility(View.GONE);

        Log.i("bottom_view", "reach_end");
    }

    /**
     * Builds one appointment card from an appointment JSON: images, status labels, a lapse label,
     * and Cancel and queue buttons whose presence depends on action_id and on whether the
     * appointment is still within three hours.
     */
    View update_appt(JSONObject jsonObj)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.notify_item, null);
        view.setTag(jsonObj);
        view.findViewById(R.id.action_type).setVisibility(View.GONE);
        view.findViewById(R.id.item_count).setVisibility(View.GONE);
        view.findViewById(R.id.target_venue).setVisibility(View.GONE);
        AQuery aq = new AQuery(view);
        AQuery aqview;
        try
        {
            int year, month, day, hour = 0, minute = 0;
            jsonObj.put("queue_done", 0);
            jsonObj.put("queue_busy", 0);
            // notify_type must be present; a missing field sends control to the JSONException
            // handler, which returns the card as built so far. The same holds for each
            // getString/getInt below.
            jsonObj.getInt("notify_type");
            view.findViewById(R.id.action_type).setVisibility(View.VISIBLE);
            BitmapAjaxCallback cb = new BitmapAjaxCallback() {
                @Override
                public void callback(String url, ImageView iv, Bitmap bm,AjaxStatus status) {
                    if(bm != null)
                        iv.setImageBitmap(GLClockDesign.getCirclularBitmap(bm));
                }
            };
            String target_user_url = jsonObj.getString("doclink");
            cb.url(target_user_url).animation(AQuery.FADE_IN).ratio(1);
            aqview = aq.id(R.id.action_img);
            aqview.image(cb);
            if (jsonObj.has("gotchild")) {
                if (jsonObj.optInt("gotchild") == 1)
                    ((AQuery) aq.id(R.id.action_type)).text( "An appointment with:" );
                else
                    ((AQuery) aq.id(R.id.action_type)).text( "You requested an appointment with:" );
            }
            else
            {
                ((AQuery) aq.id(R.id.action_type)).text( "You requested an appointment with:" );
            }
            ((AQuery) aq.id(R.id.action_name)).text(jsonObj.getString("docname"));

            // action_text is read by position as MM/DD/YYYY followed by the time; a colon at index
            // 13 means a two-digit hour (hh:mm at 11-15, AM/PM at 17-18), otherwise a one-digit
            // hour (h:mm at 11-14, AM/PM at 16-17).
            year = Integer.valueOf(jsonObj.optString("action_text").substring(6, 10));
            month = Integer.valueOf(jsonObj.optString("action_text").substring(0, 2));
            day = Integer.valueOf(jsonObj.optString("action_text").substring(3, 5));
            if (jsonObj.optString("action_text").charAt(13) == ':') {
                hour = Integer.valueOf(jsonObj.optString("action_text").substring(11, 13));
                minute = Integer.valueOf(jsonObj.optString("action_text").substring(14, 16));
                // PM adds 12 only below 12, so "9:05 PM" becomes 21:05 and "12:30 PM" stays 12:30.
                if (jsonObj.optString("action_text").substring(17, 19).equals("PM")
                        && hour < 12)
                    hour = hour + 12;
            } else {
                hour = Integer.valueOf(jsonObj.optString("action_text").substring(11, 12));
                minute = Integer.valueOf(jsonObj.optString("action_text").substring(13, 15));
                if (jsonObj.optString("action_text").substring(16, 18).equals("PM")
                        && hour < 12)
                    hour = hour + 12;
            }
            Log.d("notify", "year:" + year + "-" + month + "-" + day + " " + String.format("%02d:%02d", hour, minute));
            ((AQuery) aq.id(R.id.action_desc)).text("On: " + jsonObj.getString("action_text")+ "\r\n At:");
            if (jsonObj.has("action"))
        	{
        		if ( jsonObj.optString("action").length()>0 )
        		{
                    String action= jsonObj.getString("action").replace("\\'", "'");
        			((AQuery) aq.id(R.id.info)).text("Notes: "+action );
        		}
        		else
        		{
        			view.findViewById( R.id.info ).setVisibility(View.GONE);
        		}
        	}
        	else
        	{
        		view.findViewById( R.id.info ).setVisibility(View.GONE);
        	}
            // lapse is in seconds and is scaled up while it exceeds the unit. Example: 5400
            // becomes 90 m, then 2 h, shown as "2h"; 200,000 becomes 3334 m, 56 h, then 3 d.
            Double units = Double.valueOf(jsonObj.getString("lapse"));
            String seconds = " seconds";
            if (units > 60) {
                units = Math.ceil(units / 60);
                seconds = "m";
                if (units > 60) {
                    units = Math.ceil(units / 60);
                    seconds = "h";
                    if (units > 24) {
                        units = Math.ceil(units / 24);
                        seconds = "d";
                    }
                }
            }
            ((AQuery) aq.id(R.id.lapse_id)).text(String.valueOf((int) (Math.floor(units))) + seconds);
            ((AQuery) aq.id(R.id.target_name)).text(jsonObj.getString("cafe_name"));
            cb = new BitmapAjaxCallback() {
                @Override
                public void callback(String url, ImageView iv, Bitmap bm,
                                     AjaxStatus status) {
                    if(bm != null)
                        iv.setImageBitmap(GLClockDesign.getCirclularBitmap(bm));
                }
            };
            String target_link = jsonObj.getString("cafe_url_link");
            cb.url(target_link).animation(AQuery.FADE_IN).ratio(1);
            aqview = aq.id(R.id.target_img);
            aqview.image(cb);
            Button btnaccept = (Button) view.findViewById(R.id.accept_button);
            int notif_action_id = jsonObj.getInt("action_id");
            boolean queue_enabled = false;
            // action_id: 1 accepted (enables the queue button), 2 rejected, 3 canceled, 4 changed;
            // 0 is the initial state with no label.
            if (notif_action_id == 3) {
                btnaccept.setBackgroundResource(R.drawable.button_bg_highlight);
                btnaccept.setText("Canceled");
            } else if (notif_action_id == 4) {
                btnaccept.setBackgroundResource(R.drawable.button_bg_highlight);
                btnaccept.setText("Changed");
            } else if (notif_action_id == 1) {
                btnaccept.setBackgroundResource(R.drawable.button_bg_highlight);
                btnaccept.setText("Accepted");
                queue_enabled = true;
            } else if (notif_action_id == 2) //reject 
            {
                btnaccept.setBackgroundResource(R.drawable.button_bg_highlight);
                btnaccept.setText("Rejected");
            }
            Calendar rightNow = Calendar.getInstance();
            int _year = rightNow.get(Calendar.YEAR);
            int _month = rightNow.get(Calendar.MONTH) + 1;
            int _day = rightNow.get(Calendar.DAY_OF_MONTH);
            int _hour = rightNow.get(Calendar.HOUR_OF_DAY);
            int _minute = rightNow.get(Calendar.MINUTE);
            // Both times are formatted as zero-padded yyyy-MM-dd HH:mm, so comparing the strings
            // orders them the same way as the times.
            String runtime = String.format("%04d-%02d-%02d %02d:%02d", _year, _month, _day, _hour, _minute);
            Calendar rightNow2 = Calendar.getInstance();
            rightNow2.set(year, month - 1, day, hour, minute, 0);
            //the appointment counts as lapsed three hours after its time
            rightNow2.add(Calendar.MINUTE, 60 * 3);
            int _year2 = rightNow2.get(Calendar.YEAR);
            int _month2 = rightNow2.get(Calendar.MONTH) + 1;
            int _day2 = rightNow2.get(Calendar.DAY_OF_MONTH);
            int _hour2 = rightNow2.get(Calendar.HOUR_OF_DAY);
            int _minute2 = rightNow2.get(Calendar.MINUTE);
            String runtime2 = String.format("%04d-%02d-%02d %02d:%02d", _year2, _month2, _day2, _hour2, _minute2);
            Log.d("notify:", runtime + ":" + runtime2 + " " + runtime.compareTo(runtime2) + " " + runtime2.compareTo(runtime));
            if (runtime.compareTo(runtime2) < 0) //if time was not lapsed yet
            {
                // Still open and not acted on: accept and reject buttons are hidden.
                if (notif_action_id == 0)//initial
                {
                    view.findViewById(R.id.accept_button).setVisibility(View.GONE);
                    view.findViewById(R.id.reject_button).setVisibility(View.GONE);
                }
                Button btnblock = (Button) view.findViewById(R.id.block_button);
                if (notif_action_id != 3)
                    btnblock.setText("Cancel");

                // The reject button is kept only for the initial state or an accepted appointment,
                // where it serves as the queue button; statuses above 1 also lose Cancel.
                if (notif_action_id != 0 && queue_enabled == false)
                    view.findViewById(R.id.reject_button).setVisibility(View.GONE);
                if (notif_action_id > 1)
                {
                    btnblock.setVisibility(View.GONE);
                }
                btnblock.setTag(view);
                btnblock.setOnClickListener( new View.OnClickListener() 
                {
					public void onClick(View view) 
					{
						View linearLayout1 = (View)view.getTag();
						JSONObject jsonObj = null;
						try
                        {
                            jsonObj = (JSONObject)linearLayout1.getTag();
                            int notif_action_id = jsonObj.getInt("action_id");
                            // Already canceled, or init_cmd 166, stops here.
                            if (notif_action_id==3 || init_cmd==166) 
                            {
                                showMsg("Already committed!");
                                return;
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            viewobj = inflater.inflate(R.layout.notification_notes, null);
                            builder.setView( viewobj );
                            // viewobj is tagged with the clicked button, whose tag is the card,
                            // whose tag is the appointment JSON; the Yes handler walks that chain.
                            viewobj.setTag(view);
                            builder.setTitle("Cancel Notes:")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
                            {
                                public void onClick(DialogInterface dialog,int which) 
                                {
                                	View linearLayout1 = (View)viewobj.getTag();
                                    View view = (View)linearLayout1.getTag();
                                	JSONObject jsonObj = (JSONObject)view.getTag();
									linearLayout1.setBackgroundColor( Color.rgb(0, 255, 0) );
									try
									{
										EditText notes1 = (EditText)viewobj.findViewById( R.id.notes_id );
										String action_notes = "";
										if ( jsonObj.has("action") )
											action_notes = jsonObj.optString("action");
										if ( action_notes.length()>0 )
											action_notes+="\r\nCancel Notes, ";
										else
											action_notes = "Cancel Notes, ";
										// Notes accumulate: existing action text, then "Cancel
										// Notes, " and the typed text; action_id 3 is set before
										// sending command 39, and InsertItems 39 updates the
										// buttons from the reply.
										jsonObj.put("notes", action_notes + notes1.getText().toString());
										jsonObj.put("action_id", 3);// canceled
										if ( do_svr_action( 39, view, null, true)==false  )
											showMsg("process busy!");
									} 
									catch (JSONException e) 
									{
									}
                                 }
                             })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() 
                            {
                                public void onClick(DialogInterface dialog, int which) 
                                {
                                 }
                             })
                            .setIcon(R.drawable.ic_action_timeline_list_grid_list_icon)
                            .show();
                        }
                        catch (JSONException e) 
                        {
                    		Log.d( "MM", e.getMessage() );
                        }
					 }
                } );
                Button btnreject = (Button) view.findViewById(R.id.reject_button);

                btnreject.setTag(view);
                // For an accepted appointment a positive queue number replaces the button text and
                // hides Cancel; a queue number that is not an integer leaves "Get Queue".
                if ( queue_enabled ) {
                    btnreject.setText("Get Queue");
                    String queueno = jsonObj.getString("queueno");
                    try {
                        int no = Integer.parseInt(queueno);
                        if (no > 0) {
                            String alias = jsonObj.getString("alias");
                            String number = jsonObj.getString("alias_num");
                            if (alias.length() > 0)
                                queueno = alias + queueno.substring(number.length());
                            btnreject.setText(queueno);
                            view.findViewById(R.id.block_button).setVisibility(View.GONE);
                        }
                    } catch (NumberFormatException nfe) {
                    }
                }
                btnreject.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        View linearLayout1 = (View) view.getTag();
                        JSONObject jsonObj = null;
                        try {
                            jsonObj = (JSONObject) linearLayout1.getTag();
                            int notif_action_id = jsonObj.getInt("action_id");
                            int queue_done = jsonObj.getInt("queue_done");
                            int queue_busy = jsonObj.getInt("queue_busy");
                            // A queue request runs only for an accepted appointment that is
                            // neither done nor busy and has a docid; queue_busy is set to 1 before
                            // sending, and InsertItems 7000 puts it back to 0.
                            if (notif_action_id == 1 && queue_done == 0 && queue_busy == 0) {
                                if (jsonObj.has("docid")) {
                                    Log.d("with_appt_detail", "docid:" + jsonObj.getString("docid") + " queueno:" + jsonObj.getString("queueno"));
                                    MixedArray data = new MixedArray();
                                    data.put("cmd", 200);// get queue
                                    data.put("venueid", jsonObj.optString("venueid"));
                                    data.put("userid", userid);
                                    data.put("docid", jsonObj.getString("docid"));
                                    data.put("queueno", jsonObj.getString("queueno"));
                                    data.put("syncid", jsonObj.getString("syncid"));
                                    data.put("printerid", "printer1");
                                    // The request is a PHP-style serialized array produced by
                                    // Pherialize, URL-encoded into meta_data.
                                    String meta_data = Pherialize.serialize(data);
                                    try {
                                        meta_data = URLEncoder.encode(meta_data, "UTF-8");
                                    } catch (UnsupportedEncodingException e) {
                                    }
                                    querystr = "id=" + String.valueOf(7000) + "&" +
                                            "meta_data=" + meta_data;
                                    Log.d(atag, querystr);
                                    view.setBackgroundColor(Color.rgb(0, 255, 0));
                                    jsonObj.put("queue_busy", 1);
                                    do_svr_action(7000, view, null, true);
                                }
                            } else if (queue_busy == 1) {
                                showMsg("Busy!");
                            } else {
                                showMsg("Already committed!");
                                return;
                            }
                        } catch (JSONException e) {
                        }
                    }
                });
                if ( notif_action_id == 3 )//canceled
                {
                    btnreject.setVisibility(View.GONE);
                    view.findViewById(R.id.block_button).setVisibility(View.GONE);
                }
            }
            else//lapsed already 
            {
                // Past the three-hour window: no queue button or Cancel, and an untouched
                // appointment shows "No Action".
                view.findViewById(R.id.reject_button).setVisibility(View.GONE);
                if (notif_action_id == 0)//initial
                {
                    Button btnaccept2 = (Button) view.findViewById(R.id.accept_button);
                    btnaccept2.setText("No Action");
                }
                view.findViewById(R.id.block_button).setVisibility(View.GONE);
            }
        }
        catch (JSONException e)
        {
        }
        return view;
    }

    /**
     * Inflates one grid cell and adds it to the menu_arrange1 row of hl.
     */
    protected View getFirstView(final View hl) 
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.img_gridw_1, null);
        LinearLayout hlayout = (LinearLayout) hl.findViewById(R.id.menu_arrange1);
        hlayout.addView(view);
        return view;
    }

    /**
     * Adds one viewWidth-square tile for row index to hrl: image, distance, and rating details
     * when menu is 1. A tile with a post_ID opens the post, otherwise the venue screen.
     */
    void insertLayerList1(final JSONArray jsonobjs, final int index )
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.horizw_grid1, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(viewWidth, viewWidth));
        View tmpview;
        ImageView imgv;
        int num_layer = 1;
        try 
        {
        	int menu = 0;
        	Log.d( "SC", jsonobjs.getJSONObject(index).optString("url_link") );
            for (int iii = 0; iii < num_layer; iii++) 
            {
                tmpview = getFirstView(view);
                imgv = (ImageView) tmpview.findViewById(R.id.post_image);
            	imgv.setTag( jsonobjs.getJSONObject(index) );
                AQuery aquery = new AQuery(tmpview);

            	// Rows missing distance or menu end at the JSONException handler; the tile is
            	// still added to hrl afterwards.
            	aquery.id(R.id.post_image).progress(null).image(jsonobjs.getJSONObject(index).optString("url_link"), true, true, 200, 0, null, AQuery.FADE_IN, Float.MAX_VALUE);
            	aquery.id(R.id.id_away).text( String.format("%.2fkm", jsonobjs.getJSONObject(index).getDouble("distance") ) ); 

            	menu = jsonobjs.getJSONObject(index).getInt("menu");
            	if ( menu==1 )
            	{
                	aquery.id(R.id.tv_total_rating).text( jsonobjs.getJSONObject(index).getString("total_rating") );
                	aquery.id(R.id.tv_rating_value).text( String.format("%.2f", jsonobjs.getJSONObject(index).getDouble("rating") ) );
                    RatingBar rb = (RatingBar)tmpview.findViewById(R.id.ratingBar1);
                    rb.setRating( (float)jsonobjs.getJSONObject(index).getDouble("rating") );
            	}
            	else
            		tmpview.findViewById(  R.id.id_second_layer ).setVisibility(View.GONE);
            	
                imgv.setOnClickListener(new View.OnClickListener() 
                {
					public void onClick(View view) 
                    {
						JSONObject jsonObj =(JSONObject)view.getTag();
						if ( jsonObj.optInt("post_ID")>0 )
						{
							Intent i = new Intent(context, PostActivity.class);		
							i.putExtra("post_ID", jsonObj.optInt("post_ID") );
							i.putExtra("userid", userid);
							context.startActivity(i);
						}
						else
						{
				    		Intent intent = new Intent(context, CafeActivity.class);
						    intent.putExtra("lat", Double.valueOf(jsonObj.optString("lat")) );
						    intent.putExtra("lng", Double.valueOf(jsonObj.optString("lng")) );
						    intent.putExtra("name", jsonObj.optString("name"));
						    intent.putExtra("url", jsonObj.optString("url_link") );
						    intent.putExtra("locality", jsonObj.optString("locality") );
						    intent.putExtra("city", jsonObj.optString("city") );
						    intent.putExtra("venue_type", "restaurant" );
						    intent.putExtra("venue_type_id", jsonObj.optInt("venue_type_id") );
						    intent.putExtra("venue_status", jsonObj.optString( "venue_status") );
						    intent.putExtra("slat", 0d );
						    intent.putExtra("slng", 0d);
						    intent.putExtra("userid", userid);
						    intent.putExtra("ads_enabled", false);
						    intent.putExtra("venueid", jsonObj.optString("venueid") );
						    context.startActivity(intent);
						}
                    }
                });
            }
        } 
        catch (JSONException e) {
        }
        if (hrl != null)
            hrl.addView(view);
        return;
    }

    /**
     * Saves the registration under the keys getRegistrationId checks (registration_id_1,
     * reg_userid, device_id, appVersion_1) together with profile fields from the reply, caches
     * some of them in the database, then sends message 1000.
     */
    private void storeRegistrationId( String  regId, final JSONObject jsonObj ) 
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
        Log.i( "actif", "Saving regId on app version and userid " + appVersion );
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id_1", regId);
        editor.putString("reg_userid", userid );
        editor.putString("device_id", UniqueID );
        editor.putString("user_url", jsonObj.optString("user_url") );
        editor.putString("user_email", jsonObj.optString("user_email") );
        editor.putString("nickname", jsonObj.optString("nickname") );
        editor.putString("profile_url", jsonObj.optString("profile_url") );
        editor.putString("user_motto", jsonObj.optString("user_motto") );
        editor.putInt("user_mode", jsonObj.optInt("user_mode") );
        editor.putInt("user_level", jsonObj.optInt("user_level") );
        editor.putInt("activate", jsonObj.optInt("activate") );
        //add to cache
        mOpenHelper.save_meta_data("user_profile", "profile_url", jsonObj.optString("profile_url"));
        mOpenHelper.save_meta_data("user_profile", "nickname", jsonObj.optString("nickname"));
        mOpenHelper.save_meta_data("user_profile", "user_motto", jsonObj.optString("user_motto"));
        editor.putInt("appVersion_1", appVersion);
        editor.commit();
        send_message(1000,null, null );
    }

    /**
     * Builds a specialist card: picture, appointment and queue badges, details, queue info rows
     * and a Make Appointment button.
     */
    protected View add_doctor_layer(final JSONObject jsonObj) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View curView = inflater.inflate(R.layout.doc_items, null);
        curView.setTag(jsonObj);
        AQuery aq = new AQuery(curView);
        try {
            BitmapAjaxCallback cb = null;
            String imageurl = jsonObj.getString("profile_url");
            cb = new BitmapAjaxCallback() {
                @Override
                public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                    if (bm != null) {
                        iv.setImageBitmap(GLClockDesign.getCirclularBitmap(bm));
                    }
                }
            };
            RelativeLayout rl = (RelativeLayout) curView.findViewById(R.id.image_profile);
            // The picture box is four fifths of viewWidth square, e.g. 288 pixels for viewWidth
            // 360.
            rl.getLayoutParams().height = (int) (viewWidth * 4.0f / 5.0f);
            rl.getLayoutParams().width = (int) (viewWidth * 4.0f / 5.0f);
            rl.requestLayout();
            cb.url(imageurl).animation(-1).ratio(1.0f);
            aq.id(R.id.profile_img).image(cb);
            if (jsonObj.has("appt_count")) {
                TextView tv = ((TextView) curView.findViewById(R.id.appointment_count));
                tv.setText(jsonObj.optString("appt_count"));
                if (jsonObj.optInt("appt_count") == 0)
                    curView.findViewById(R.id.appointment_count).setBackgroundResource(R.drawable.badge_circle_green);
                // The appointment badge stays visible only for venue admins (status 2) or assigned
                // specialists; those cards also get the double-tap handler that opens the
                // appointment summary.
                if (my_user_member_status != 2 && ! jsonObj.has("assigned")) {
                    curView.findViewById(R.id.appointment_count).setVisibility(View.GONE);
                }
                else {
                    curView.setOnTouchListener(new View.OnTouchListener()
                    {
                        @Override
                        public boolean onTouch(View v, MotionEvent event)
                        {

                            viewobj=v;
                            return gd.onTouchEvent(event);
                        }
                    });
                }

                if (jsonObj.has("assigned")) {
                    // An assigned specialist with id 1 becomes docid and sets assigned.
                    if (jsonObj.has("id")&& jsonObj.optInt("id")==1) {
                        docid = jsonObj.optString("userid");
                        assigned = true;
                    }

                    curView.findViewById(R.id.event_list_buttons10).setBackgroundResource(R.color.colorPrimaryLight);
                }

            } else {
                curView.findViewById(R.id.appointment_count).setVisibility(View.GONE);
            }

            if (jsonObj.has("queue_count")) {
                TextView tv = ((TextView) curView.findViewById(R.id.queue_count));
                tv.setText(jsonObj.optString("queue_count"));
            }
            else
                curView.findViewById(R.id.queue_count).setVisibility(View.GONE);
            ((AQuery) aq.id(R.id.tv_displayname)).text(jsonObj.getString("title") + " " + jsonObj.getString("name"));
            ((AQuery) aq.id(R.id.subclinic)).text(jsonObj.getString("subclinic"));
            ((AQuery) aq.id(R.id.expertise)).text(jsonObj.getString("expertise"));
            if (jsonObj.has("room_label")) {
                // A room label that is empty or the text "null" is hidden.
                if (jsonObj.optString("room_label").length()==0)
                    curView.findViewById(R.id.room_label).setVisibility(View.GONE);
                if (jsonObj.optString("room_label").equals("null"))
                    curView.findViewById(R.id.room_label).setVisibility(View.GONE);

                ((AQuery) aq.id(R.id.room_label)).text(jsonObj.getString("room_label"));
            } else
                curView.findViewById(R.id.room_label).setVisibility(View.GONE);

            LinearLayout ll = ((LinearLayout) curView.findViewById(R.id.event_list_buttons11));
            ViewGroup.LayoutParams params1 = ll.getLayoutParams();

            params1.width = viewWidth * 3;
            // Example: viewWidth 360 gives a row 1080 wide and 360+30+36 = 426 high.
            params1.height = (int) (viewWidth+ 30+viewWidth / 10);
            Button button = (Button) curView.findViewById(R.id.make_appointment);
            button.setTag(curView);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Booking needs a signed-in user whose phone_verified meta value is "1".
                    if (userid.length()==0) { //if not sign in
                        showMsg("Please Sign-in");
                        return;
                    }

                    String phone_verified = mOpenHelper.get_meta_data(userid,"phone_verified");

                    if (phone_verified.equals("1")){
                        JSONObject jsonObj = (JSONObject) ((View) v.getTag()).getTag();
                        Intent intent = new Intent(context, MakeAppointmentActivity.class);
                        intent.putExtra("userid", userid);
                        intent.putExtra("jso", jsonObj.toString());
                        intent.putExtra("notify_id", 0);
                        intent.putExtra("venueid", jsonObj.optString("venueid"));
                        context.startActivity(intent);
                    }
                    else showMsg("Please verify your phone number");
                }
            });
            ll.setLayoutParams(params1);

            if (jsonObj.has("qualification")) {
                if (jsonObj.getString("qualification").length() == 0)
                    curView.findViewById(R.id.qualification).setVisibility(View.GONE);
                else
                    ((AQuery) aq.id(R.id.qualification)).text(jsonObj.getString("qualification"));
            } else
                curView.findViewById(R.id.qualification).setVisibility(View.GONE);
            if (jsonObj.has("queue_info1_q")) {
                ((AQuery) aq.id(R.id.queue_info1_q)).text(jsonObj.getString("queue_info1_q"));
            }
            if (jsonObj.has("queue_info1_c")) {
                ((AQuery) aq.id(R.id.queue_info1_c)).text(jsonObj.getString("queue_info1_c"));
            }
            if (jsonObj.has("queue_info1_w")) {
                ((AQuery) aq.id(R.id.queue_info1_w)).text(jsonObj.getString("queue_info1_w"));
            }
            if (jsonObj.has("queue_info2_q")) {
                ((AQuery) aq.id(R.id.queue_info2_q)).text(jsonObj.getString("queue_info2_q"));
            }
            if (jsonObj.has("queue_info2_c")) {
                ((AQuery) aq.id(R.id.queue_info2_c)).text(jsonObj.getString("queue_info2_c"));
            }
            if (jsonObj.has("queue_info2_w")) {
                ((AQuery) aq.id(R.id.queue_info2_w)).text(jsonObj.getString("queue_info2_w"));
            }
            if (jsonObj.has("queue_info3_q")) {
                ((AQuery) aq.id(R.id.queue_info3_q)).text(jsonObj.getString("queue_info3_q"));
            }
            if (jsonObj.has("queue_info3_c")) {
                ((AQuery) aq.id(R.id.queue_info3_c)).text(jsonObj.getString("queue_info3_c"));
            }
            if (jsonObj.has("queue_info3_w")) {
                ((AQuery) aq.id(R.id.queue_info3_w)).text(jsonObj.getString("queue_info3_w"));
            }
            ((AQuery) aq.id(R.id.availability)).text(jsonObj.getString("availability"));
            ((AQuery) aq.id(R.id.online)).text(
                    jsonObj.getString("online") + " - " + jsonObj.getString("onlineStatus"));
            ((TextView) curView.findViewById(R.id.tv_displayname)).setTag(jsonObj);
            curView.findViewById(R.id.profile_img).setTag(jsonObj);

        } catch (JSONException e) {
        }
        return curView;
    }

    /**
     * Base intent for opening a venue profile with ads turned off; callers add the venue extras.
     */
    Intent get_venue_profile_intent(Context this_context) {
        Intent intent = new Intent(this_context, CafeActivity.class);
        intent.putExtra("ads_enabled", false);
        return intent;
    }


    /**
     * Scales bm to exactly newWidth by newHeight and recycles bm whenever a new bitmap was made,
     * so callers must use only the returned bitmap afterwards; equal sizes return bm unchanged.
     */
    public Bitmap getResizedBitmap2(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        if (newWidth== width && newHeight==height)
            return bm;
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // 创建操作图片用的matrix对象
        Matrix matrix = new Matrix();
        // 缩放图片动作
        matrix.postScale(scaleWidth, scaleHeight);
        //原bm已经没有引用了，可以回收了
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
                matrix, true);
        if (resizedBitmap != bm)
            bm.recycle();
        return resizedBitmap;
    }

    /**
     * Draws origin stretched into a new ARGB_8888 bitmap of the requested size; offsetY works out
     * to zero (up to float rounding) because the vertical scale maps origHeight exactly to
     * newHeight.
     */
    public static Bitmap scaleBitmap(Bitmap origin, int newWidth, int newHeight) {
        float origWidth=origin.getWidth();
        float origHeight=origin.getHeight();
        Bitmap result = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Matrix m = new Matrix();
        float newScaleY=(float) newHeight/ (float) origHeight;
        float newScaleX=(float) newWidth/ (float) origWidth;
        float offsetY=((float) newHeight-origHeight*newScaleY)/2;
        m.postTranslate(0, offsetY);
        m.preScale(newScaleX, newScaleY);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        canvas.drawBitmap(origin, m, paint);

        return result;
    }
    /**
     * Renders a recurring event only when event_location is a serialized array containing
     * back_gnd_link; the link is copied into jso and GetRecurringEvent does the rendering off the
     * UI thread.
     */
    void insertEvent( final JSONObject jso){
        //execute as threading
        if (! jso.has("event_location")) return;
        MixedArray obj = (MixedArray) Pherialize.unserialize(jso.optString("event_location")).toArray();
        if (obj==null || !obj.containsKey("back_gnd_link")) return;
        String fn = obj.getString("back_gnd_link");
        Log.d("recurring","back_gnd_link:"+fn);
        try {
            jso.put("back_gnd_link",fn);
            GetRecurringEvent agn = new GetRecurringEvent(context,jso);
            agn.execute();
        }
        catch (JSONException je) {

        }
    }

	/**
	 * Handles one returned row (json at index) for a command, updating the card obj or adding new
	 * views; most JSON errors are dropped silently.
	 */
	@Override
	protected void InsertItems(int cmd, final View obj, final JSONArray json,
			final int index) {
		JSONObject jso=null;
		switch(cmd){
		case 1: //like
			try {
				softnetclass.setLike(obj, json.getJSONObject(index));
			} catch (JSONException e) {
				Log.d("SC", "BravivexClass.POST_LIKE="+e.getMessage());
			}
			break;
		case 6: //venue profile
			try {
				if (json.length() > 0) {
					jso = json.getJSONObject(0);
					send_message(6, 1, 0, jso);
					// member_status decides, through my_user_member_status, who can manage users
					// and see appointment badges.
					my_user_member_status = jso.getInt("member_status");
					if (jso.has("icnum")) {
						mOpenHelper.save_meta_data("profile_ic", userid, jso.optString("icnum"));
					}
					String locality = jso.optString("locality");
					String address = locality.length() > 0 && jso.optString("city").length() > 0
							? locality + ", " + jso.optString("city") : jso.optString("city");
					String.format("%6.02f km", Double.valueOf(jso.getDouble("distance"))).trim();
					jso.optString("venue_desc");
					address.length();
					send_message(88, null, null);
					// The whole profile is cached under venue/def_json.
					mOpenHelper.save_meta_data("venue", "def_json", jso.toString());
					if (jso.has("backgnd_url")) {
						String backgnd_url = jso.optString("backgnd_url");
						Log.d("backgnd_1", backgnd_url);
						if (backgnd_url.equals("null")) {
							if (jso.has("backgnd")) {
								String backgnd = jso.optString("backgnd");
								Log.d("backgnd_2", backgnd);
								if (!backgnd.equals("post_ID=0")) {
									backgnd.length();
								}
							}
						} else if (backgnd_url.length() > 0) {
							Log.d("backgnd_3", backgnd_url);
						}
					}
					if (jso.has("url_link")) {
						String url_link = jso.optString("url_link");
						Log.d("img", "venue profile:" + url_link);
						url_link.length();
					}
					if (jso.has("url_link")) {
						// The venue logo is recorded at /profile/venue_profile.png and handed to
						// fileAsync to fetch from url_link.
						mOpenHelper.save_meta_data("venue_profile", "logo_profile", "/profile/venue_profile.png");
						fileAsync.do_svr_action("tag", "venue_profile", jso.optString("url_link"),
								"/profile/venue_profile.png", "logo_profile", "2017-01-01");
					}
					if (jso.has("imp_dates")) {
						jso.getJSONArray("imp_dates");
					}
					jso.has("distance");
					if (jso.has("lat")) {
						venue_lat = jso.optDouble("lat");
					}
					if (jso.has("lng")) {
						venue_lng = jso.optDouble("lng");
					}
				}
			} catch (JSONException e) {
				// ignore malformed response
			}
			break;
		case 8: //delete post
			// Cached posts are deleted only in the time-line style; the card leaves rl in every
			// case.
			if (list_style == 0) {
				JSONObject json_obj = (JSONObject) obj.getTag();
				mOpenHelper.delete_post(json_obj);
			}
			rl.removeView(obj);
			break;
		case 9: //edit post
			try {
				jso = json.getJSONObject(index);
				String post_title = jso.getString("post_title");
				AQuery aq = new AQuery(obj);
				aq.id(R.id.caption_id).text(post_title);
				//===set span title switch
				if (post_title.length() > 0) {
					String splainText = post_title;
					SpannableString spannablestr = new SpannableString(
							splainText);
					boolean loop = true;
					int start_index = 0;
					// set_span_string is called repeatedly with the index it returned until it
					// returns 0, applying every span it finds in the text.
					while (loop) {
						start_index = softnetclass.set_span_string(
								splainText, spannablestr, start_index);
						if (start_index == 0) {
							loop = false;
						}
					}
					((TextView) obj.findViewById(R.id.caption_id)).setText(spannablestr);
				}// === end of set span title switch
				String post_content = jso.getString("post_content");
				if (post_content.length() > 0) {
					obj.findViewById(R.id.content_id).setVisibility(
							View.VISIBLE);
					aq.id(R.id.content_txt).text(
							jso.getString("post_content"));
					//====== set span post_content switch					
					String splainText = jso.getString("post_content");
					SpannableString spannablestr = new SpannableString(
							splainText);
					boolean loop = true;
					int start_index = 0;
					while (loop) {
						start_index = softnetclass.set_span_string(
								splainText, spannablestr, start_index);
						if (start_index == 0) {
							loop = false;
						}
					}
					((TextView) obj.findViewById(R.id.content_txt)).setText(spannablestr);
					//====== end of set span post_content switch					
				} else {
					obj.findViewById(R.id.content_id).setVisibility(
							View.GONE);
				}
				String target_id = jso.optString("target_id");
				if (target_id.equals("2")) {
					obj.findViewById(R.id.target_profile).setVisibility(
							View.VISIBLE);
					aq.id(R.id.target_profile_img)
					.progress(null)
					.image(jso.getString("target_url"), true,
							true, 200, 0, null,
							AQuery.FADE_IN,
							AQuery.RATIO_PRESERVE);
					aq.id(R.id.target_profile_name).text(
							jso.getString("target_nickname"));
					aq.id(R.id.target_user_login).text(
							"@"+jso.getString("target_user_login"));

				}else{
					obj.findViewById(R.id.target_profile).setVisibility(
							View.GONE);
				}				
				// The card's tag gets the edited fields so later actions see them, and the cached
				// row is updated.
				JSONObject json_obj = (JSONObject) obj.getTag();
				json_obj.put("post_content", jso.getString("post_content"));
				json_obj.put("post_title", jso.getString("post_title"));
				json_obj.put("target_id", jso.getString("target_id"));
				json_obj.put("target_nickname", jso
						.getString("target_nickname"));
				json_obj.put("target_url", jso.getString("target_url"));
				json_obj.put("target_user_login", jso
						.getString("target_user_login"));	
				if(json_obj!=null){
					mOpenHelper.update_content(json_obj);
				}
			} catch (JSONException e) {
				// ignore malformed response
			}			
			break;
		case 10: //rating
			{
				AQuery aq = new AQuery(obj);
				JSONObject json_obj = (JSONObject) obj.getTag();
				try {
					jso = json.getJSONObject(index);
					// The card's tag receives the new rating values before the labels and bar are
					// redrawn.
					json_obj.put("myrating", jso.getDouble("myrating"));
					json_obj.put("rating", jso.getDouble("rating"));
					json_obj.put("total_rating", jso.getInt("total_rating"));
					aq.id(R.id.tv_total_rating).text(json_obj.getString("total_rating"));
					aq.id(R.id.tv_rating_value).text(
							String.format("%.2f", json_obj.getDouble("rating")));
					((RatingBar) obj.findViewById(R.id.ratingBar1))
					.setRating((float) json_obj.getDouble("rating"));
				} catch (JSONException e) {
					// ignore malformed response
				}
			}
			break;
		case 16: //venue list
			// In modes 0 and 2, the second row (index 1) is preceded by an ad; the base class then
			// inserts the row itself.
			if (mode == 0 || mode == 2) {
				if (index == 1) {
					if (ClockView == null && solat_time_enabled && ClockView != null) {
						LinearLayout ll = (LinearLayout) (TitleView
								.findViewById(R.id.event_list_buttons0));
						ll.addView(ClockView);
					}
					View v = null;
					v = InsertAdmobAds();
					if (v != null) {
						if (mode == 2) {
							if (BottomView!= null) {
								if (rl.getChildCount() > 0) {
									rl.addView(v, rl.getChildCount() - 1);
								} else {
									rl.addView(v, rl.getChildCount());
								}
							} else {
								rl.addView(v, rl.getChildCount());
							}
						}else {		
							if (BottomView != null) {
								if (rl.getChildCount() > 0) {
									rl.addView(v, rl.getChildCount() - 1);
								} else {
									rl.addView(v, rl.getChildCount());
								}
							} else {
								rl.addView(v, rl.getChildCount());
							}
						}
					}
				}
			}  
			super.InsertItems(cmd, obj, json, index);
			break;		
		case 19: //follow
			try {
				AQuery aq = new AQuery(obj);
				boolean isFollow = json.getJSONObject(index).getBoolean(
						"isfollowing");
				Button bt_follow = (Button) obj.findViewById(R.id.follow_id);
				// The follow button and the tag's isfollowing are both updated so the next click
				// sends the opposite toggle.
				if (isFollow) {
					bt_follow
					.setBackgroundResource(R.drawable.button_bg_highlight);
					bt_follow.setText("FOLLOWING");
					JSONObject tag = (JSONObject) obj.getTag();
					tag.put("isfollowing", true);
				} else {
					bt_follow
					.setBackgroundResource(R.drawable.button_bg_transparent);
					bt_follow.setText("+FOLLOW");
					JSONObject tag = (JSONObject) obj.getTag();
					tag.put("isfollowing", false);
				}
			} catch (JSONException e) {
				// ignore malformed response
			}
			break;
		case 20: //feed notification
			try {
				jso = json.getJSONObject(index);
				int cmd_num=jso.optInt("cmd");
				// Feed rows carry a cmd: 100 adds a tile, 200 a recurring event, 300 the sign-in
				// button, 1000 the activation state.
				switch(cmd_num){
				case 100:
					insertLayerList1(json,index);
					break;				
				case 200:
					insertEvent(jso);
					Log.d("post", jso.toString());
					break;			
				case 300: //sign in
					InsertSignIn();
					break;
				case 1000: //activation state
					Log.d("post", "nearby:1000"+jso.toString());
					if(jso.has("activate")){
						int activate=jso.optInt("activate");	
						// activate 1 stores 501 points and marks the database YES; activate 0
						// stores 0 and NO. The point key comes from point_value_section.
						if(activate==1){
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putInt("activate", activate);
							String point_label = prefs.getString("point_value_section","point_val");
							editor.putFloat(point_label, 501L);

							mOpenHelper.updateActivateOk("YES");


							editor.commit();

							// From API 23 on, the file is written only when WRITE_EXTERNAL_STORAGE
							// has been granted; earlier releases grant it at install.
							boolean canAccessExternalSd =true;
							if(Build.VERSION.SDK_INT >= 23)
							{
								canAccessExternalSd = (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
										== PackageManager.PERMISSION_GRANTED);
							}

							if(canAccessExternalSd) {
								// The encode64 form of userid is written to MyData.txt under the
								// external storage root; a write failure is ignored.
								String appUid=encode64(userid);
								FileOutputStream fos;
								try {
									fos = new FileOutputStream(Environment
											.getExternalStorageDirectory()
											.getAbsolutePath()
											+ "/com.bravivex.actif/MyData.txt");
									fos.write(appUid.getBytes());
									fos.close();
								} catch (IOException e) {
									// ignore write failure
								}
							}
						}else{ // activate flag is 0
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putInt("activate", activate);
							String point_label = prefs.getString("point_value_section","point_val");
							editor.putFloat(point_label, 0L);

							mOpenHelper.updateActivateOk("NO");


							editor.commit();

							boolean canAccessExternalSd =true;
							if(Build.VERSION.SDK_INT >= 23)
							{
								canAccessExternalSd = (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
										== PackageManager.PERMISSION_GRANTED);
							}

							if(canAccessExternalSd) {
								String appUid=encode64(userid);
								FileOutputStream fos;
								try {
									fos = new FileOutputStream(Environment
											.getExternalStorageDirectory()
											.getAbsolutePath()
											+ "/com.bravivex.actif/MyData.txt");
									fos.write(appUid.getBytes());
									fos.close();
								} catch (IOException e) {
									// ignore write failure
								}
							}

						}
					}
					break;
				}		

			} catch (JSONException e) {
				// ignore malformed response
			}
			break;
		case 22: //bookmark
			try {
				JSONObject tag = (JSONObject) obj.getTag();
				boolean isBookmark = json.getJSONObject(index).getBoolean(
				"isbookmark");
				Button bt_bookmark = (Button) obj.findViewById(R.id.bookmark_id);
				// Bookmarked venues show their role: status 3 BLOCKED, 2 ADMIN, otherwise
				// BOOKMARKED; the tag's isbookmark flips so the next click toggles back.
				if (isBookmark) {
					bt_bookmark.setBackgroundResource(R.drawable.button_bg_highlight);

					if (tag.getInt("member_status") == 3)
						bt_bookmark.setText("BLOCKED");
					else if (tag.getInt("member_status") == 2)
						bt_bookmark.setText("ADMIN");
					else
						bt_bookmark.setText("BOOKMARKED");

					tag.put("isbookmark", true);
				} else {
					bt_bookmark.setBackgroundResource(R.drawable.button_bg_transparent_grey);
					bt_bookmark.setText("+BOOKMARK");
					tag.put("isbookmark", false);
				}
			} catch (JSONException e) {
				// ignore malformed response
			}
			break;
		case 34:
		case 54:
			try {
				update_layer(cmd, obj, json.getJSONObject(index));
			} catch (JSONException e) {
				// ignore malformed response
			}
			break;
		case 39: //notification action
			try {
				jso = json.getJSONObject(index);
				int notify_type = 0;
				if (jso.has("notify_type")) {
					notify_type = jso.getInt("notify_type");
				}
				int action_id = jso.getInt("action_id");
				JSONObject json_obj = (JSONObject) obj.getTag();
				// Highlights the button for the returned action and stores it in the card's tag: 1
				// and 4 accept, 2 and 6 reject, 3 and 5 block; a canceled booking (notify_type
				// 5000) also relabels accept as Canceled.
				switch (action_id) {
				case 1:
				case 4:
					((Button) obj.findViewById(R.id.accept_button))
					.setBackgroundResource(R.drawable.button_bg_highlight);
					json_obj.put("action_id", action_id);
					break;
				case 2:
				case 6:
					((Button) obj.findViewById(R.id.reject_button))
					.setBackgroundResource(R.drawable.button_bg_highlight);
					json_obj.put("action_id", action_id);
					break;
				case 3:
					((Button) obj.findViewById(R.id.block_button))
					.setBackgroundResource(R.drawable.button_bg_highlight);
					json_obj.put("action_id", action_id);
					if (notify_type == 5000) { //cancelled booking
						Button accept_btn = (Button) obj.findViewById(R.id.accept_button);
						accept_btn.setBackgroundResource(R.drawable.button_bg_highlight);
						accept_btn.setText("Canceled");
					}
					break;
				case 5:
					((Button) obj.findViewById(R.id.block_button))
					.setBackgroundResource(R.drawable.button_bg_highlight);
					json_obj.put("action_id", action_id);
					break;
				}
			} catch (JSONException e) {
				// ignore malformed response
			}
			break;
		case 43:
			update_nearby(obj);
			break;
		case 47: //menu
			{
				AQuery aq = new AQuery(obj);
				try {				
					JSONObject json_obj = (JSONObject) obj.getTag();			
					json_obj.put("name", json.getJSONObject(index).optString("name"));
					json_obj.put("menu_desc", json.getJSONObject(index).optString("menu_desc"));
					json_obj.put("menu_category", json.getJSONObject(index).optString("menu_category"));
					json_obj.put("sub_category", json.getJSONObject(index).optString("sub_category"));
					json_obj.put("price_unit", json.getJSONObject(index).optString("price_unit"));
					// currency_format is a format string from the server. Example: "%.2f" with
					// price 5 gives "5.00", shown after the currency.
					String strPrice= String.format(json_obj
							.getString("currency_format"), json_obj
							.getDouble("price_unit"));
					aq.id(R.id.price_unit).text(json_obj.getString("currency")+" "+strPrice);
					aq.id(R.id.profile_name).text(json_obj.optString("name"));

					aq.id(R.id.menu_desc).text(json_obj.optString("menu_desc"));
				} catch (JSONException e) {
					// ignore malformed response
				}
			}
			break;
		case 61:
			try {				
				send_message(61, null, json.getJSONObject(index));
			} catch (JSONException e) {
				// ignore malformed response
			}
			break;
		case 69: //make public
			try {
				// STATUS 1 turns the card into a public one: owner buttons hidden, report and
				// bookmark shown, public_status set to PUBLIC.
				if (json.getJSONObject(index).optInt("STATUS") == 1) {
					((Button) obj.findViewById(R.id.make_public_id)).setVisibility(View.GONE);
					((Button) obj.findViewById(R.id.remove_id)).setVisibility(View.GONE);
					((Button) obj.findViewById(R.id.edit_id)).setVisibility(View.GONE);
					((Button) obj.findViewById(R.id.report_id)).setVisibility(View.VISIBLE);
					((Button) obj.findViewById(R.id.bookmark_id)).setVisibility(View.VISIBLE);
					((Button) obj.findViewById(R.id.post_id)).setVisibility(View.GONE);
					((Button) obj.findViewById(R.id.order_id)).setVisibility(View.GONE);
					((JSONObject) obj.getTag()).put("public_status", "PUBLIC");
					((JSONObject) obj.getTag()).put("public_status", "PUBLIC");
				} else {
					showMsg("Not Allowed!");
				}
			} catch (JSONException e) {
				// ignore malformed response
			}
			break;
		case 70: //remove
			try {
				if (json.getJSONObject(index).optInt("STATUS") == 1) {
					hrl2.removeView(obj);
				} else {
					showMsg("Not Allowed!");
				}
			} catch (JSONException e) {
				// ignore malformed response
			}
			break;
		case 100:
			try {
				// Specialist cards are a full row wide and go into hrl.
				View v = add_doctor_layer(json.getJSONObject(index));
				if (v != null) {
					v.setLayoutParams(new ViewGroup.LayoutParams(viewWidth * 3,
							ViewGroup.LayoutParams.WRAP_CONTENT));
					hrl.addView(v);
				}
			} catch (JSONException e) {
				// ignore malformed response
			}
			break;
		case 133:
			try {
				send_message(cmd, 0, 0, json.getJSONObject(index));
			} catch (JSONException e) {
				// ignore malformed response
			}
			break;
		case 306: //subscribe page
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				try {
					intent.setData(Uri.parse("https://www.shop.example/index.php?force=1&side_id=id_subscribe&login_session="
							+ json.getJSONObject(index).optString("login_session")));
					context.startActivity(intent);
				} catch (JSONException e) {
					// ignore malformed response
				}
			}
			break;
		case 1000: //registration
			try {
				jso = json.getJSONObject(0);
				// Only STATUS OK stores the registration, with regid read in getUrl case 1000.
				if (jso.getString("STATUS").equals("OK")) {
					Log.d("WS", jso.toString(4));
					storeRegistrationId(regid, jso);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d("WS", e.getMessage());
			}
			break;
		case 7000: //queue
			try {
				jso=json.getJSONObject(index);		
				if(obj!=null){
					// obj is the queue button, its tag is the appointment card, and that card's
					// tag is the JSON whose queue_busy is cleared here.
					View v=(View)obj.getTag();
					JSONObject order_obj=(JSONObject)v.getTag();
					int queue_busy=order_obj.getInt("queue_busy");
					Log.d(atag, "7000("+index+") queue_busy:["+queue_busy+"]"+jso.toString());
					order_obj.put("queue_busy",0);
					if(obj!=null){
						Button reject_button=(Button)obj.findViewById(R.id.reject_button);	
						reject_button.setBackgroundResource(R.drawable.button_bg_transparent);		
						if(jso.has("folder_ready")){
							int queue_status=jso.getInt("folder_ready");
							// folder_ready 1 marks the queue as done and shows the number; without
							// a queueno a loading view is added at index 2 of rl.
							if(queue_status==1){  //folder ready
								order_obj.put("queue_done",1);	
								if(jso.has("queueno")){
									String queueno=jso.optString("queueno");
									String alias=jso.getString("alias");
									String alias_number=jso.getString("alias_num");
									if(alias.length()>0){
										// Same alias rule as update_appt: queueno "1005" with
										// alias "B" and alias_num "10" shows "B05".
										queueno=alias+queueno.substring(alias_number.length());
									}
									reject_button.setText(queueno);	
								}else{
									LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
									viewloading=li.inflate(R.layout.loading, null);				
									rl.addView(viewloading,2);
								}
								View block_button=v.findViewById(R.id.block_button);
								block_button.setVisibility(View.GONE);
							}else{
								showMsg("Folder not Ready!");
							}
						}

					}		

				}

			} catch (JSONException e) {
				// ignore malformed response
			}
			break;
		// Each nearby venue is cached in the nearby table, then added to hrl2 as a full-width
		// card.
		case 20004:  //nearby
			try {
				JSONObject jObj= json.getJSONObject(index);
				View ll  = add_nearby(jObj);
				if(ll!=null){
					mOpenHelper.add_venue(jObj,"nearby");
					ll.setLayoutParams(new ViewGroup.LayoutParams(viewWidth*3,viewWidth));
					hrl2.addView(ll);
				}


			} catch (JSONException e) {
				// ignore malformed response
			}			
			break;		
		default:
			break;
		}

	}

	/**
	 * Inflates a nearby-venue card, tags it with the venue JSON and fills it through
	 * update_nearby.
	 */
	public View add_nearby(JSONObject item) {
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = mInflater.inflate(R.layout.mycafe_grid5, null);
		view.setTag(item);
		update_nearby(view);
		return view;
	}

	/**
	 * Opens navigation to the coordinates; if the explicit maps activity is missing, any
	 * ACTION_VIEW handler is tried, and a toast asks for a maps application when none exists.
	 */
	public void NavigateRoute( double toLat, double toLon ) {
		// Locale.ENGLISH keeps the decimal separator a point, so the coordinates stay parseable on
		// devices whose locale uses a comma.
		String url = String.format(Locale.ENGLISH,
				"http://maps.google.com/maps?&daddr=%f,%f (%s)",
				toLat, toLon, "");
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri
				.parse(url));

		intent.setClassName("com.google.android.apps.maps",
				"com.google.android.maps.MapsActivity");
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException ex) {

			try {
				Intent unrestrictedIntent = new Intent(
						android.content.Intent.ACTION_VIEW, Uri.parse(url));
				context.startActivity(unrestrictedIntent);
			} catch (ActivityNotFoundException innerEx) {
				Toast.makeText(context,
						"Please install a maps application", Toast.LENGTH_LONG)
						.show();
			}
		}
	}
	/**
	 * Fills a venue card from its tag: buttons by ownership and public status, the queue button
	 * from service data, bookmark and report actions, name, location, description, distance and
	 * picture.
	 */
	void update_nearby(final View ll) {
		JSONObject jo = (JSONObject) ll.getTag();
		try {

			if(jo.optString("public_status").equals("PUBLIC")) {
				ll.findViewById(R.id.make_public_id).setVisibility(View.GONE);
				ll.findViewById(R.id.remove_id).setVisibility(View.GONE);
			}
			ll.findViewById(R.id.edit_id).setVisibility(View.GONE);
			ll.findViewById(R.id.order_id).setVisibility(View.GONE);
			ll.findViewById(R.id.post_id).setVisibility(View.GONE);

			// app_service is a serialized array of services; each may carry its own serialized
			// meta_data.
			if(jo.has("app_service")){
				String app_service2 = jo.optString("app_service");
				MixedArray mixedArray = Pherialize.unserialize(app_service2).toArray();

				for(int i=0; i < mixedArray.size(); i++){

					MixedArray mixedArray3 = (MixedArray)mixedArray.getArray(i);
					if(mixedArray3.containsKey("servicename")){
						Log.d("nearby_queue","service:" + mixedArray3.getString("servicename"));
					}

					if(mixedArray3.containsKey("meta_data")){
						MixedArray mixedArray2 = Pherialize.unserialize(mixedArray3.getString("meta_data")).toArray();
						if(mixedArray2.containsKey("nearby_only")){
							// distance is in miles; the queue button shows only within 0.4 km
							if(mixedArray2.getString("nearby_only").equals("1") && (Float.valueOf(jo.optString("distance")) * 1.609344f <= 0.4f)) {
								// Example: distance "0.2" gives 0.32 km and shows the button;
								// "0.3" gives about 0.48 km and does not.
								ll.findViewById(R.id.post_id).setVisibility(View.VISIBLE);
								((Button)ll.findViewById(R.id.post_id)).setText("Get Queue");
								Log.d("nearby_queue","visible:true");
							}
						}
						Log.d("nearby_queue","meta_data:" + mixedArray2.toString());
					}
				}

				Log.d("nearby_queue",app_service2);
			}

			// isbookmark and member_status are required; without them the card stops being filled
			// at the JSONException handler.
			final boolean isbookmark = jo.getBoolean("isbookmark");
			final int member_status = jo.getInt("member_status");
			int ongoing_event = jo.optInt("ongoing_event");
			if(ongoing_event == 0){

				((TextView)ll.findViewById(R.id.ongoing_event)).setTextColor(Color.rgb(64,64,64));
			}
			((TextView)ll.findViewById(R.id.ongoing_event)).setText(String.valueOf(ongoing_event));
			((TextView)ll.findViewById(R.id.ongoing_event)).setVisibility(View.GONE);
			int future_event = jo.optInt("future_event");

			((TextView)ll.findViewById(R.id.future_event)).setText(String.valueOf(future_event));
			((TextView)ll.findViewById(R.id.future_event)).setVisibility(View.GONE);

			// doc_listing 1 turns the report button into Set Default, though that button is then
			// hidden just below.
			if(jo.has("doc_listing")){
				if(jo.optInt("doc_listing") == 1){

					((TextView)ll.findViewById(R.id.ongoing_event)).setVisibility(View.GONE);
					((TextView)ll.findViewById(R.id.future_event)).setVisibility(View.GONE);
					((Button)ll.findViewById(R.id.report_id)).setText("Set Default");
				}
			}
			((Button)ll.findViewById(R.id.report_id)).setVisibility(View.GONE);

			((TextView)ll.findViewById(R.id.ongoing_event)).setTag(jo);
			((TextView)ll.findViewById(R.id.ongoing_event)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					JSONObject jo = (JSONObject)v.getTag();

					Intent intent = new Intent(context, CafeActivity.class);
					intent.putExtra("userid", userid);
					intent.putExtra("ads_enabled", false);
					intent.putExtra("venue_type_id", jo.optInt("venue_type_id"));

					if(!jo.optString("public_status").equals("PUBLIC"))
						intent.putExtra("edit_enabled", true);
					intent.putExtra("venueid", jo.optString("venueid"));
					context.startActivity(intent);
				}
			});
			((TextView)ll.findViewById(R.id.future_event)).setTag(jo);
			((TextView)ll.findViewById(R.id.future_event)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {

						JSONObject jo = (JSONObject)v.getTag();
						Intent intent = new Intent(context, EventListActivity.class);

						boolean isbookmark = jo.getBoolean("isbookmark");
						int member_status = jo.getInt("member_status");
						intent.putExtra("camera", false);
						if (isbookmark && (member_status==2)) {
							intent.putExtra("readonly", false);
						} else {
							intent.putExtra("readonly", true);
						}

						intent.putExtra("lat", mCurrentLocation.getLatitude());
						intent.putExtra("lng", mCurrentLocation.getLongitude());
						intent.putExtra("userid", userid);
						intent.putExtra("venueid", jo.getString("venueid"));
						intent.putExtra("venue_name", jo.getString("name"));
						context.startActivity(intent);
					} catch (JSONException e) {

					}
				}
			});

			if(jo.getString("public_status").equals("PUBLIC") &&  jo.has("venue_type_id")){
				int venuetype_id = jo.getInt("venue_type_id");
			}

			((View)ll.findViewById(R.id.order_id)).setTag(ll);
			((View)ll.findViewById(R.id.order_id)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Card actions are refused while loading or before data_loaded is set.
					if(bloading || !data_loaded){
						showMsg("Busy!");
						return;
					}
					JSONObject jo = (JSONObject)((View)v.getTag()).getTag();

					if(login_ok) {
						Intent intent = new Intent(context, OrderActivity.class);
						intent.putExtra("userid", userid);
						intent.putExtra("profile_id", userid);
						intent.putExtra("venueid",  jo.optString("venueid"));
						context.startActivity(intent);
					}else
						showMsg("Please Sign-in!");
				}
			});

			// The owner of a venue that is not public sees Make Public and Remove instead of
			// Bookmark and Report.
			if (jo.getString("user_id").equals(userid) && !jo.getString("public_status").equals("PUBLIC")) {
				ll.findViewById(R.id.bookmark_id).setVisibility(View.GONE);
				ll.findViewById(R.id.report_id).setVisibility(View.GONE);
				ll.findViewById(R.id.make_public_id).setVisibility(View.VISIBLE);
				ll.findViewById(R.id.make_public_id).setTag(ll);
				ll.findViewById(R.id.make_public_id).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(bloading || !data_loaded){
							showMsg("Busy!");
							return;
						}
						View ll = (View)v.getTag();
						v.setBackgroundResource(R.drawable.button_bg_highlight);
						JSONObject jo = (JSONObject) ll.getTag();
						do_server_action(69,ll,null);
					}
				});
				ll.findViewById(R.id.remove_id).setVisibility(View.VISIBLE);
				ll.findViewById(R.id.remove_id).setTag(ll);
				ll.findViewById(R.id.remove_id).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						if(bloading || !data_loaded){
							showMsg("Busy!");
							return;
						}

						View ll = (View)v.getTag();
						v.setBackgroundResource(R.drawable.button_bg_highlight);
						JSONObject jo = (JSONObject) ll.getTag();
						do_server_action(70,ll,null);
					}
				});
			}



			((View)ll).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					JSONObject jo = (JSONObject)v.getTag();

					if(login_ok) {
						Intent intent = new Intent(context, CafeActivity.class);
						intent.putExtra("userid", userid);
						intent.putExtra("ads_enabled", false);
						intent.putExtra("venue_type_id", jo.optInt("venue_type_id"));

						if(!jo.optString("public_status").equals("PUBLIC"))
							intent.putExtra("edit_enabled", true);

						intent.putExtra("venueid", jo.optString("venueid"));
						context.startActivity(intent);
					}else
						showMsg("Please Sign-in!");
				}
			});

			String url_link = jo.optString("url_link");
			AQuery laq = new AQuery(ll);
			Button postbtn = (Button) ll.findViewById(R.id.post_id);
			postbtn.setTag(ll);
			postbtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A venue with with_appt sends message 806; others open the queue-services
					// dialog.
					JSONObject jo = (JSONObject) ((View)v.getTag()).getTag();
					if(jo.has("with_appt")){
						send_message(806,null,null);
					}else{
						getQueueServices(jo);
					}
				}
			});

			if(jo.has("appt_data")){

				JSONArray jsA = jo.getJSONArray("appt_data");
				// apptlist is overwritten by each venue that has appt_data, so the last such venue
				// supplies the cards of command 20005.
				apptlist = jsA;

				for(int k=0;k < (jsA.length());k++){
					try {

						JSONObject jsorderitem =  jsA.getJSONObject(k);
						Log.d("appt_data","appt_def:" + jsorderitem.toString());



					} catch (JSONException e) {

					}
				}

			}

			Button btn_bookmark = (Button) ll.findViewById(R.id.bookmark_id);

			if (isbookmark) {
				btn_bookmark
						.setBackgroundResource(R.drawable.button_bg_highlight);
				if(member_status==4)
					btn_bookmark.setText("MEMBER");
				else if(member_status==3)
					btn_bookmark.setText("BLOCKED");
				else if(member_status==2)
					btn_bookmark.setText("ADMIN");
				else
					btn_bookmark.setText("BOOKMARKED");
			} else {
				btn_bookmark
						.setBackgroundResource(R.drawable.button_bg_transparent_grey);
				btn_bookmark.setText("+BOOKMARK");
			}
			btn_bookmark.setTag(ll);
			btn_bookmark.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View view) {

					if(!data_loaded)return;
					try {
						View ll = (View)view.getTag();
						JSONObject item = (JSONObject)ll.getTag();

						if(!login_ok){
							showMsg("Please Sign-in!");
							return;
						}
						// Only a venue with member status 0 sends the bookmark request (22);
						// admins, members and blocked users get no request.
						if(item.getInt("member_status")==0){
							view.setBackgroundColor(Color.rgb(0, 255, 0));
							if(!do_svr_action(22, ll, null,true))
								showMsg("process busy!");
						}
					} catch (JSONException e) {
						Log.d("MM", e.getMessage());
					}
				}});


			Button btn_report = (Button) ll.findViewById(R.id.report_id);

			btn_report.setTag(ll);
			btn_report.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View view) {
					if(bloading || !data_loaded){
						return;
					}


					final View ll = (View)view.getTag();
					final JSONObject jso = (JSONObject) ll.getTag();
					boolean doc = false;

					// For a logged-in user on a specialist-listing venue, the button offers Set
					// Default, which saves the venue as default and front venue, then restarts the
					// app when ClockView is null or reloads the profile (6).
					if(jso.has("doc_listing") && login_ok){
						final int doc_listing = jso.optInt("doc_listing");
						if(doc_listing == 1){
							doc = true;
							new AlertDialog.Builder(context)
									.setMessage("Set Default Venue?")
									.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
										@Override
										public void onClick(DialogInterface dialog, int whichButton){
											mOpenHelper.save_meta_data("venue","default",jso.optString("venueid"));
											mOpenHelper.save_meta_data("front_venue",jso.optString("venueid"),"1");
											venueid = jso.optString("venueid");
											if(ClockView == null)
												doRestart(context);
											else{
												if(!do_svr_action(6, null, null, true))
													showMsg("process busy!");
											}

										}
									})
									.setNegativeButton("No", null)
									.show();

						}
					} else {
						showMsg("Please SignUp!");
					}
					if(!doc) {
						if(login_ok)
							reportVenue(ll);
						else
							showMsg("Please SignUp!");
					}
				}});

			String Name = jo.optString("name");

			((AQuery) laq.id(R.id.tv_file_desc)).text(Name);

			// Location text joins locality and city with ", " when both exist, otherwise uses city
			// alone.
			String city = jo.optString("locality");
			if(city.length() > 0  && jo.optString("city").length() > 0 )
				city += ", " + jo.optString("city");
			else
				city = jo.optString("city");

			if(city.length() > 0 ) {
				((AQuery) laq.id(R.id.tv_location)).text(city);
				((TextView)ll.findViewById(R.id.tv_location)).setVisibility(View.VISIBLE);
			}else {
				((TextView)ll.findViewById(R.id.tv_location)).setVisibility(View.GONE);
			}

			if(jo.optString("venue_desc").length() == 0)
				((TextView)ll.findViewById(R.id.tv_desc)).setVisibility(View.GONE);
			else {
				((AQuery) laq.id(R.id.tv_desc)).text(jo.optString("venue_desc"));
				((TextView) ll.findViewById(R.id.tv_desc)).setVisibility(View.VISIBLE);
			}
			// distance is multiplied by 1.609344 for display. Example: "0.5" is shown as "0.80
			// km".
			String distance = String.format("%.2f km",Float.valueOf(jo.optString("distance"))* 1.609344);
			((AQuery) laq.id(R.id.tv_distance)).text(distance);

			BitmapAjaxCallback bmcb = new BitmapAjaxCallback() {
				@Override
				public void callback(String url, ImageView iv, Bitmap bm,
									 AjaxStatus status) {

					if (bm != null) {

						iv.setImageBitmap( GLClockDesign.getCirclularBitmap(bm));
					}
				}
			};
			bmcb.url(url_link).animation(-1).ratio(1);
			((AQuery) laq.id(R.id.mosque_image)).image(bmcb);

		} catch (JSONException e) {

		}

	}

	/**
	 * Shows a dialog listing the venue's queue services; a long press on one sends a PHP-style
	 * serialized request (command 7000) and shows a loading view.
	 */
	void getQueueServices(final JSONObject jso){

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Queue Services");

		final LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		queue_service_layout = mInflater.inflate(R.layout.queue_service_layout, null);
		if(jso.has("app_service")){
			String app_service2 = jso.optString("app_service");
			MixedArray mixedArray = Pherialize.unserialize(app_service2).toArray();
			for(int i=0; i < mixedArray.size(); i++){

				MixedArray mixedArray3 = (MixedArray)mixedArray.getArray(i);
				if(mixedArray3.containsKey("servicename")){
					Log.d("nearby_queue","service:" + mixedArray3.getString("servicename"));

					if(mixedArray3.containsKey("meta_data")){

						// Each service is labelled by its position: index 0 shows "A", index 1
						// "B", and so on.
						View item = mInflater.inflate(R.layout.queue_service_item, null);
						((TextView)item.findViewById(R.id.notify_display)).setText(String.format("%c", (char)(97 + i)).toUpperCase());
						item.setTag(mixedArray3);

						item.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								MixedArray mixedArray3 = (MixedArray)v.getTag();

								if(mixedArray3 != null) {

									MixedArray mixedArray2 = Pherialize.unserialize(mixedArray3.getString("meta_data")).toArray();
									MixedArray mixed = new MixedArray();
									mixed.put("cmd", 100);
									mixed.put("venueid", jso.optString("venueid"));
									mixed.put("userid", userid);
									mixed.put("servicename",mixedArray3.getString("servicename"));
									// printerid is sent only when the service's meta_data defines
									// one.
									if (mixedArray2.containsKey("printerid"))
										mixed.put("printerid", mixedArray2.getString("printerid"));

									String serialised_service = Pherialize.serialize(mixed);
									try {
										serialised_service = URLEncoder.encode(serialised_service, "UTF-8");
									}
									catch (UnsupportedEncodingException e) {
									}


									querystr = "id="+String.valueOf(7000)+"&meta_data=" + serialised_service;
									do_svr_action(7000, null, null, true);
									viewloading = mInflater.inflate(R.layout.loading, null);
									rl.addView(viewloading, 2);
								}
								// The dialog is closed and the fields cleared even when the item
								// had no tag.
								queue_dialog.dismiss();
								queue_dialog = null;
								queue_service_layout = null;
								return true;
							}
						});

						AQuery alnq = new AQuery(item);
						((AQuery)alnq.id(R.id.service_id)).text(mixedArray3.getString("service_desc") );
						((AQuery)alnq.id(R.id.service_desc)).text("");
						((AQuery)alnq.id(R.id.department_id)).text(mixedArray3.getString("department"));

						((LinearLayout)queue_service_layout.findViewById(R.id.big_frame)).addView(item);


					}
				}
			}

		}


		builder.setView(queue_service_layout);

		queue_dialog = builder.create();

		queue_dialog.getWindow().getAttributes().gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		// Back clears queue_service_layout and dismisses; returning false leaves other keys to
		// default handling.
		queue_dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode == event.KEYCODE_BACK) {

					queue_service_layout = null;
					dialog.dismiss();
				}

				return false;
			}
		});
		queue_dialog.show();

	}

    @Override
    protected boolean firstload_cond(){
        return true;
    }
    /**
     * Returns an ad banner when get_activate says not active or the user is logged out, else null;
     * because get_activate draws a random number, repeated calls for an activated user can answer
     * differently.
     */
    protected View InsertAdmobAds(){
        View v=null;
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if(!get_activate() || !login_ok) {
            v = mInflater.inflate(R.layout.admob_banner, null);

            final AdView adView = v.findViewById(R.id.adView1);
            if(adView!=null) {
                adView.setAdListener( new ToastAdListener(context));
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        }
        return v;
    }

    /**
     * Schedules the app's launch activity 100 ms ahead and ends the process; failures at any step
     * are only logged.
     */
    public static void doRestart(Context c) {
        try {
            //check if the context is given
            if (c != null) {
                //fetch the packagemanager so we can get the default launch activity
                // (you can replace this intent with any other activity if you want
                PackageManager pm = c.getPackageManager();
                if (pm != null) {
                    //check if we got the PackageManager
                    //create the intent with the default start activity for your application
                    Intent mStartActivity = pm.getLaunchIntentForPackage(
                            c.getPackageName()
                    );
                    if (mStartActivity != null) {
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        //create a pending intent so the application is restarted after System.exit() was called.
                        //We use an AlarmManager to call this intent in 100ms
                        int mPendingIntentId = 223344;
                        PendingIntent mPendingIntent = PendingIntent
                                .getActivity(c, mPendingIntentId, mStartActivity,
                                        PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager mgr = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                        //kill the application
                        System.exit(0);
                    } else {
                        Log.e("actif", "Was not able to restart application, mStartActivity null");
                    }
                } else {
                    Log.e("actif", "Was not able to restart application, PM null");
                }
            } else {
                Log.e("actif", "Was not able to restart application, Context null");
            }
        } catch (Exception ex) {
            Log.e("actif", "Was not able to restart application");
        }
    }

    /**
     * Moves the paging cursors for each command-16 row and returns the updated bfirst flag; other
     * commands pass bfirst through.
     */
    @Override
    protected boolean onPreprocess(int mcmd, View v, JSONObject obj, boolean bfirst) {

        if ((mcmd == 16)) {
            try {
                // IDNews takes each row's keyid value, so the last row processed is what the next
                // request sends as idnews.
                IDNews = obj.getInt(keyid);
                int mode = this.mode;
                send_message(16, 2, 0, null);
                Log.d("base", "pre_process:16");
                if (obj.has("mode")) {
                    mode = obj.getInt("mode");
                }
                // In list_style 1 only the id is tracked, and bfirst is set for modes 0 and 1.
                if(list_style==1){
                    if(obj.has("id")) {
                        id=obj.getInt("id");
                        if(mode==0){
                            bfirst=true;
                        }
                        if(mode==1){
                            bfirst=true;
                        }
                    }
                    return bfirst;
                }
                // Mode 0: tarikh follows every row and ftarikh is taken from the first row (while
                // bfirst is false). Mode 1 moves only ftarikh and mode 2 only tarikh.
                if(mode==0){
                    tarikh=obj.getString("post_date");
                    if(!bfirst){
                        ftarikh=tarikh;
                        bfirst=true;
                    }
                }
                if(mode==1){
                    ftarikh=obj.getString("post_date");
                }
                if(mode==2){
                    tarikh=obj.getString("post_date");
                }
            } catch (JSONException e) {
            }
        }
        return bfirst;
    }

    /**
     * Stores each fix; only the first one starts loading, later ones go through
     * set_location_changed, which reacts to moves over 500 m.
     */
    @Override
    public void LocationChanged(Location location) {
        mCurrentLocation = location;
        if (!location_changed_loaded) {
            location_changed_loaded = true;
            bfirst_loaded = false;
            data_loaded = false;
            if (!proceed) {
                Log.d("WS", "LocationChanged");
                // Not proceeding, with no cached nearby venues: request them when auto mode is on,
                // otherwise register or load the time line for a logged-in user.
                if (mOpenHelper.get_total_nearby_venue("nearby") == 0) {
                    Log.d("WS", "LocationChanged total nearby=0");
                    if (auto_nearby_venue) {
                        do_svr_action(20004, null, null, true);
                    } else if (login_ok && !register_gcm_id()) {
                        do_svr_action(61, null, null, true);
                    }
                } else if (auto_nearby_venue) {
                    Log.d("coreasync", "cmd:20004 trace:6");
                    if (post_nearby) {
                        first_load = true;
                    }
                    do_svr_action(20004, null, null, true);
                } else if (login_ok) {
                    if (post_nearby) {
                        first_load = true;
                        do_svr_action(20004, null, null, true);
                    } else if (!register_gcm_id()) {
                        do_svr_action(61, null, null, true);
                    }
                } else if (post_nearby) {
                    first_load = true;
                    do_svr_action(20004, null, null, true);
                }
            } else {
                // Proceeding pages hand the first fix to firstLoad.
                firstLoad();
            }
            set_location_changed(false);
            set_alarm_manager();
        } else {
            set_location_changed(true);
        }
    }


    /**
     * Replaces the LocationReceiver alarm with one 10 s ahead that carries the current
     * coordinates, whether a location provider is on, and the force_update and force_config flags.
     */
    void continue_getLocation() {
        Log.d("WS","continue_getLocation");

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());


        Calendar calendar = Calendar.getInstance();
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, 5);
        Intent intent1 = new Intent(context.getApplicationContext(), LocationReceiver.class);

        // Cancels any pending alarm with the same request code first; since extras are not part of
        // a PendingIntent's identity, FLAG_UPDATE_CURRENT also makes the new one carry the new
        // extras.
        alarmMgr.cancel(PendingIntent.getBroadcast(context.getApplicationContext(), LOCATION_RECEIVER_ID, intent1, PendingIntent.FLAG_UPDATE_CURRENT));
        Log.d("WS","3");

        Intent intent = new Intent(context.getApplicationContext(), LocationReceiver.class);


        // Set the alarm to start at approximately 10 seconds.
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, 10);


        if (mCurrentLocation != null) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            boolean gps_enabled = false;
            boolean network_enabled = false;

            try {
                gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
            }

            try {
                network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {
            }

            if (!gps_enabled && !network_enabled) {
                intent.putExtra("location_ok", false);
            } else {
                intent.putExtra("location_ok", true);
            }

            intent.putExtra("lat", mCurrentLocation.getLatitude());
            intent.putExtra("lng", mCurrentLocation.getLongitude());
        }

        // FIRST_TIME 0 forces both update and config.
        if(first_time==0){
            intent.putExtra("force_update",true);
            intent.putExtra("force_config",true);
        }else {
            intent.putExtra("force_update",false);
        }
        // Any DATABASE_VERSION other than 55 also forces config.
        if(DATABASE_VERSION!=55) {
            Log.d("WS","DB version not equal so force_config=true");
            intent.putExtra("force_config",true);
        }

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), LOCATION_RECEIVER_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Log.d("WS","1.SDK_INT="+String.valueOf(Build.VERSION.SDK_INT));
        setExactAndAllowWhileIdle(alarmMgr, AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),pendingIntent);
    }

    /**
     * Compares the current fix with the last saved LAST_LAT3/LAST_LNG3; beyond 500 m it saves the
     * new point, refreshes the address and reloads nearby venues. b decides whether alarms are
     * rescheduled too. mCurrentLocation must be set.
     */
    void set_location_changed(boolean b){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        Float lat = prefs.getFloat("LAST_LAT3", 0);
        Float lng = prefs.getFloat("LAST_LNG3", 0);

        Location l2=new Location("A");
        l2.setLatitude(lat);
        l2.setLongitude(lng);

        double distance = mCurrentLocation.distanceTo(l2);

        Log.d("SW","distance="+distance);
        // Example: a fix 800 m from the saved point passes; 300 m only reloads LastAddr from
        // CUR_LOC. With nothing saved yet the point is 0,0, so the first fix almost always passes.
        if(distance>500) {//500
            if(b){
                set_alarm_manager();
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putFloat("LAST_LAT3", (float)mCurrentLocation.getLatitude());
            editor.putFloat("LAST_LNG3", (float)mCurrentLocation.getLongitude());
            editor.commit();

            Geocoder geocoder;
            List<Address> addresses = null;
            geocoder = new Geocoder(context, Locale.getDefault());
            try {
                addresses = geocoder.getFromLocation(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude(), 1); // Here 1 represent max location result to returned
            } catch (IOException e) {
            } catch (IllegalArgumentException ex) {
            }

            if (addresses != null) {
                if (addresses.size() != 0) {
                    Address address = addresses.get(0);
                    ArrayList<String> addressFragments = new ArrayList<String>();
                    LastAddr="";
                    // LastAddr keeps at most the first two address lines, e.g. "Line A, Line B",
                    // and is saved as CUR_LOC.
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                        addressFragments.add(address.getAddressLine(i));
                        if(i==1){
                            LastAddr+=", "+address.getAddressLine(i);
                            break;//only first and second
                        }
                        LastAddr=address.getAddressLine(i);
                        Log.d("SC",address.getAddressLine(i));
                    }

                    prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                    editor = prefs.edit();
                    editor.putString("CUR_LOC", LastAddr);
                    editor.commit();
                }
            }

            // A reload happens only after a nearby load has already happened and a strip exists;
            // first_load is set so command 31 can chain again.
            if (nearby_load && (hrl != null || hrl2 != null)) {
                nearby_load=false;
                first_load=true;

                if(!login_ok){
                    if(auto_nearby_venue){
                        do_svr_action(20004, null, null, true);
                    }
                }else if (!proceed) {

                    if(auto_nearby_venue) {
                        do_svr_action(20004, null, null, true);
                    }
                }else {
                    nearby_load=true;
                    if (!do_svr_action(20004, null, null, true)) {
                        showMsg("process busy!");
                    }
                }
            }
        }else {

            LastAddr = prefs.getString("CUR_LOC", "");
            Log.d("SC","CUR_LOC="+LastAddr);
        }
    }

    /**
     * Does nothing unless the prayer section or embedding is on; otherwise it starts the location
     * alarm when permission allows and, with notifications enabled, sets the AlarmReceiver
     * broadcast 10 s ahead.
     */
    void set_alarm_manager() {
        if (solat_time_enabled || inbedded) {

            boolean bOk=true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Log.e("WS","SDK_INT >= 23");
                // From Marshmallow on, ACCESS_FINE_LOCATION must be granted at runtime before the
                // location alarm is set; the notification alarm below does not depend on it.
                if(context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    bOk=false;
                }else {
                    Log.d("WS","ACCESS_FINE_LOCATION GRANTED");
                }
            } else {
                Log.e("WS","SDK_INT < 23");
            }

            if(bOk) {
                continue_getLocation();
            }

            if (enable_notification || inbedded) {

                //get preference
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

                boolean ringer_normal = settings.getBoolean("ringer_silent", false); //true: ringer is normal, else silent mode programm

                Calendar calendar = Calendar.getInstance();
                AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.add(Calendar.SECOND, 5);
                Intent intent = new Intent(context.getApplicationContext(), AlarmReceiver.class);
                intent.putExtra("ringer_normal", ringer_normal);
                intent.putExtra("silent_mode_end", false);
                intent.putExtra("notification_only", false);

                alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                PendingIntent.getBroadcast(context, ALARM_RECEIVER_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                intent = new Intent(context.getApplicationContext(), AlarmReceiver.class);
                intent.putExtra("ringer_normal", ringer_normal);
                intent.putExtra("silent_mode_end", false);
                intent.putExtra("notification_only", false);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, ALARM_RECEIVER_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.add(Calendar.SECOND, 10);
                setExactAndAllowWhileIdle(alarmMgr, AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            }
        }
    }

    public void reportSolat_errors(){
    }

    @Override
    public void Clear() {

    }

    /**
     * Builds a recurring-event card: the background bitmap is fetched and drawn on in the
     * background, then the card is added to hrl on the UI thread.
     */
    public class GetRecurringEvent extends AsyncTask<Void, Void, Bitmap> {
        Context context;
        JSONObject jso;
        DrawEvent drawEvent;

        public  GetRecurringEvent(Context context ,JSONObject jsobj) {
            this.context = context;
            jso=jsobj;

            drawEvent= new DrawEvent(context, jso, 100);
            drawEvent.mUri =jso.optString("back_gnd_link");

        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            Bitmap b=drawEvent.getbitmap();
            if(b!=null) {
                double ratio= (double)b.getWidth()/(double)b.getHeight();
                // Target width is 3*viewWidth minus 12 and the height keeps the aspect ratio.
                // Example: viewWidth 360 gives 1068; a 1600x900 image (ratio about 1.78) gives a
                // height of 600.
                int width=viewWidth*3;
                width=width-8-4;
                double new_width=(double)width /ratio;
                Bitmap b2=getResizedBitmap2(b,width,(int)new_width);

                b.recycle();

                Bitmap b3=drawEvent.drawEvent(b2,jso);
                return b3;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // A null bitmap adds no card.
            if(result!=null) {

                LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v=mInflater.inflate(R.layout.recurring_event, null);
                v.setLayoutParams(new ViewGroup.LayoutParams(viewWidth*3, ViewGroup.LayoutParams.WRAP_CONTENT));

                ImageView back_img = v.findViewById(R.id.back_img);
                back_img.setImageBitmap(result);


                TextView tv=v.findViewById(R.id.venue_name);
                tv.setText(jso.optString("venue_name"));
                tv=v.findViewById(R.id.venue_distance);
                tv.setText(String.format("%.2fkm",jso.optDouble("distance")));
                v.setTag(jso);

                // "More" opens the venue profile; edit is enabled for venues that are not public.
                Button btn=v.findViewById(R.id.id_venue_more);
                btn.setTag(v);
                btn.setOnClickListener( new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        JSONObject jj =(JSONObject) ((View)v.getTag()).getTag();
                        Intent i=get_venue_profile_intent(context);
                        i.putExtra("userid",userid);
                        i.putExtra("venue_type_id",jj.optInt("venue_type_id"));
                        if(!jj.optString("public_status").equals("PUBLIC")){
                            i.putExtra("edit_enabled",true);
                        }
                        i.putExtra("venueid",jj.optString("venueid"));

                        context.startActivity(i);
                    }
                });

                btn=v.findViewById(R.id.id_share_event);
                btn.setTag(v);
                btn.setOnClickListener( new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        // Share renders event_frame to a bitmap, overwrites quran_share.png in the
                        // app's external folder, and opens ViewImageFull restricted to the
                        // WhatsApp share target.
                        View vv= (View)((View)v.getTag()).findViewById(R.id.event_frame);
                        Bitmap image = getViewBitmap(vv);
                        if(image!=null) {
                            File file = BravivexApplication.get_external_path();
                            file = new File(file, "quran_share" + ".png");

                            if (file.exists()) {
                                file.delete();
                            }
                            try {
                                FileOutputStream out = new FileOutputStream(file);
                                image.compress(Bitmap.CompressFormat.PNG, 100, out);
                                out.flush(); out.close();

                                Log.d("save", file.getAbsolutePath());

                                Intent i=new Intent(context, ViewImageFull.class);
                                i.putExtra("url_link",file.getAbsolutePath());
                                i.putExtra("whatsapp_only",true);
                                i.putExtra("userid",userid);
                                context.startActivity(i);
                            } catch (IOException e) {

                            }
                            image.recycle();
                        }

                    }
                });
                if(hrl!=null)
                    hrl.addView(v);
            }
        }

        /**
         * Renders view into a bitmap of its current size after re-measuring and laying it out at
         * that size; a view not yet laid out has width 0, which Bitmap.createBitmap rejects.
         */
        public Bitmap getViewBitmap(View view) {
            int width=view.getWidth();
            int height=view.getHeight();
            //Define a bitmap with the same size as the view
            Bitmap returnedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            //Bind a canvas to it
            Canvas canvas = new Canvas(returnedBitmap);
            //Draw the view inside the canvas
            int w = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
            int h = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
            view.measure(w, h);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

            view.draw(canvas);
            return returnedBitmap;
        }

    }
    /**
     * Background task holding a bitmap; only getDominantColor1 does work, doInBackground returns
     * null.
     */
    public class getColor extends AsyncTask<Context, Void, JSONArray> {

        private Bitmap bitmap;
        getColor(Bitmap bitmap){

            this.bitmap=bitmap;
        }

        /**
         * Returns a colour made of the most frequent red, green and blue values, each counted
         * independently, so the result need not be a colour present in the image. Example: two
         * pure-red pixels and one pure-blue pixel give red 255, green 0, blue 0.
         */
        public int getDominantColor1(Bitmap bitmap) {
            int mWidth, mHeight;
            Objects.requireNonNull(bitmap);
            mWidth = bitmap.getWidth();
            mHeight = bitmap.getHeight();
            final int[] mColor = new int[mWidth * mHeight];
            // Copying to ARGB_4444 keeps 4 bits per channel, so nearby shades fall into the same
            // bucket before counting.
            Bitmap mBitmap1=bitmap.copy(Bitmap.Config.ARGB_4444,false);
            mBitmap1.getPixels(mColor, 0, mWidth, 0, 0, mWidth, mHeight);

            int[] temp ={0,0,0};
            List<HashMap<Integer,Integer>> mcolor=new ArrayList<HashMap<Integer, Integer>>();
            mcolor.add(new HashMap<Integer, Integer>());
            mcolor.add(new HashMap<Integer, Integer>());
            mcolor.add(new HashMap<Integer, Integer>());

            for (int bb=0;bb<mColor.length;bb++){

                int l=mColor[bb];

                int r = Color.red(l);
                int g = Color.green(l);
                int b = Color.blue(l);

                Integer qt = mcolor.get(0).get(r);
                if (qt == null)
                    qt = 0;
                qt++;
                mcolor.get(0).put(r, qt);

                qt = mcolor.get(1).get(g);
                if (qt == null)
                    qt = 0;
                qt++;
                mcolor.get(1).put(g, qt);

                qt = mcolor.get(2).get(b);
                if (qt == null)
                    qt = 0;
                qt++;
                mcolor.get(2).put(b, qt);

            }

            for(int q=0;q<3;q++){
                int max=0;
                temp[q]=0;
                for (Map.Entry<Integer,Integer> ff: mcolor.get(q).entrySet()) {
                    // The strict comparison keeps the first maximum met; with ties, HashMap
                    // iteration order decides which value wins.
                    if(ff.getValue()>max) {
                        max = (int) ff.getValue();
                        temp[q]=(int)ff.getKey();
                    }
                }
            }

            return Color.rgb(temp[0], temp[1], temp[2]);
        }
        @Override
        protected JSONArray doInBackground(Context... strings) {
            return null;
        }

        @Override
        protected void onPostExecute(final JSONArray json) {

        }
    }
}
