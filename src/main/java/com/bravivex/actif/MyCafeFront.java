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

public class MyCafeFront extends baseScroller {
	
	private static int ALARM_RECEIVER_ID = 2000;
	private static final String APP_ID = "actif";
	private static int LOCATION_RECEIVER_ID = 2001;
	private static final String PROPERTY_APP_VERSION = "appVersion_1";
	public static final String PROPERTY_REG_ID = "registration_id_1";
	private static final String TAG = "actif";
	static final String site = "apps";
	
	public int DATABASE_VERSION;
	
	
	public View viewobj;

	
	public String tarikh = "";
	
	public View viewloading = null;
	
	private String ftarikh = "";
	

	
	public JSONObject venue_js = null;
	public JSONArray apptlist = null;

	private DatabaseHandler mOpenHelper;
	
	private String nearby_svr = "https://www.nearby-venue.example/";
	public String venueid = "";
	
	private int IDNews = 0;
	

	
	public boolean update_table = false;
	private boolean table_clear = true;
	
	public int list_style = 0;
	public int last_index = -1;
	
	private int id = 0;
	
	private View remove_ads = null;
	
	private LinearLayout hrl = null;
	private LinearLayout crl = null;
	public LinearLayout hrl2 = null;
	public LinearLayout hrl3 = null;
	
	public int viewWidth = 100;
	
	private String LastAddr = "";
	
	public View nearby_view = null;
	private View nearby_view2 = null;
	
	private boolean nearby_load = false;
	private boolean first_load = false;
	private boolean animate_mode = false;
	private int animate_count = 0;
	
	private boolean post_nearby = true;

	
	
	public View queue_service_layout = null;
	
	private HorizontalScrollView horizontalScrollView = null;
	private HorizontalScrollView horizontalScrollView2 = null;


	public BravivexClass softnetclass;
	
	public String UniqueID = "";
	private String atag = "myCafeFront";
	private String SENDER_ID = "YOUR_SENDER_ID"; 
	private FileAsync fileAsync;

	
	public boolean prefEnglish = true;
	
	public View ClockView = null;
	
	public int display_style = 3;
	
	public String Locality = "";
	
	public boolean solat_time_enabled = false;
	public boolean enable_notification = true;

	private boolean inbedded = false;
	
	private boolean auto_nearby_venue = true;
	
	private String active_section = "point_val";

    private int anim_type;

	public File directory ;
	
	private boolean isNotActivate = true;
	
	public String country_code = "";
	
	public boolean proceed = false;
	public boolean login_ok = false;
	
	private float xSkew = 0;
	private float xVelocity = 1;
	
	public boolean bravivex_prayer = false;
	
	private Dialog mysilentdialog = null;
	
	public boolean auto_ringer_silent_enable = false;
	public double RingerSilentDuration = 0;
	
	public boolean bDisplaySilentModeTimeLapse = true;

	public static final String PROPERTY_USER_ID = "reg_userid";
	
	public boolean notification_only = false;
	
	private boolean ImsakEnabled = true;
	
	public boolean opengl = true;
	
	public boolean logging_in_progress = false;
	
	public String deviceid = "";
	
	private boolean pause_sync = false;
	
	public boolean nearby_venue_id = false;
	
	public boolean get_time_line = false;
	
	View UserInput = null;
	
	public String docid = "";
	
	public boolean assigned = false;
	
	private double venue_lng = 0;
	private double venue_lat = 0;
	
	public int tag = 0;
	
	private int my_user_member_status = 0;
	
	Dialog queue_dialog = null;
	
	private double GBT;
	private double GLT;
	private double GMT;
	private double HGT;
	public int first_time;
	
	private String regid;
	
	private int appVersion;
	
	private View venue_reporting;
	
	private int temp_display_style;
	public View notify_settings;
	
	private double start_detect_location;
	
	// Restores the previous display style when the notification settings dialog closes (without OpenGL)
	DialogInterface.OnClickListener notifySettingClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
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
				RadioGroup group = (RadioGroup) venue_reporting.findViewById(R.id.radioReport);
				int reportIndex = group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId()));
				EditText comment = (EditText) venue_reporting.findViewById(R.id.report_comment);
				if (comment.getText().toString().length() > 0) {
					View reportedView = (View) venue_reporting.getTag();
					try {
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

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}
	});
	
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
		
		viewWidth = mWidth / 3;// scroll width

		directory = BravivexApplication.get_external_path();
		
		anim_type = 0;
		Random rand = new Random();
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
		
		init_cmd = 20004;
		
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
			
			
			ClockView = InsertClockView();
			
			if(ClockView != null)
			{
				LinearLayout rseller = (LinearLayout) TitleView.findViewById(R.id.event_list_buttons0);
				
				rseller.addView(ClockView);
			}

		 
			rootView.findViewById(R.id.bottom_control).setVisibility(View.GONE);
			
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
		
		if(proceed)
		{
			
			
		
			Log.d("start_init","prior to load_table:1");
			
			
			
			startInit();
			
		}
		else
		{
			Log.d("actif","prior to load_table:2");
			
			if (login_ok) {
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
	
	
    
	View InsertUserInput() {
		

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View vi = inflater.inflate(R.layout.share_personal_wall, null);

		AQuery aq = new AQuery(vi);
		
		DatabaseHandler dbh = BravivexApplication.getHelper(context);
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);


    String user_image_url = null;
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
						 

						if(!notification_only)
						{
						        	if(!bvibrate)
						        	{			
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
						            	am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
						        	}
						}

						Timestamp ts_silent = new Timestamp(System.currentTimeMillis());
						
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
				            
				            calendar.add(Calendar.SECOND, Minute * 60);
			                	setExactAndAllowWhileIdle(am1, AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pIntent);
						}
										
						
						
						mysilentdialog.dismiss();
						mysilentdialog = null;
					}
					catch(NullPointerException e)
					{
						
					}
				}
			});
    

    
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
	
}
