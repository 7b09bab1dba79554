/*
 * A settings and profile screen built on genericScroller, driven by numbered server commands that
 * getUrl, InsertItems and onPostAction each branch on. Command 68 loads profile data using the
 * current location. When it finishes, onPostAction inflates the settings layer: its switches
 * persist to default shared preferences, and its rows forward codes to send_message or start
 * activities. Command 1000 posts the device token with device details, and an OK reply stores the
 * token, userid, versionCode and profile fields, which getRegistrationId later checks. Command 84
 * sends a private-account change, and the server's reply sets both the switch and the saved
 * user_mode. These methods share state through querystr, jsobj, SettingLayer and the switch tag
 * object.
 */
package com.bravivex.actif;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.MyScrollView;
import com.bravivex.lib.genericScroller;
import com.ixremex.lib.FoodReport;
import com.ixremex.lib.MoreDetailActivity;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each server command is identified by an int cmd, so adding a command means adding matching
 * branches in getUrl, InsertItems and, if it has a UI step, onPostAction.
 */
public class SettingProfile extends genericScroller {
	public String country_code = "";
	private View lview = null;
    public String site = "apps";
    private int appVersion;
    private String SENDER_ID = "YOUR_SENDER_ID";
    private String regid;
    private String UniqueID;
    /**
     * storeRegistrationId saves the token, userid and versionCode under these keys, and
     * getRegistrationId reads all three back to decide whether the stored token still applies.
     */
    public static final String PROPERTY_REG_ID = "registration_id_1";
    private static final String PROPERTY_APP_VERSION = "appVersion_1";
    public static final String PROPERTY_USER_ID = "reg_userid";
    private static final String TAG = "CAFE";
    public boolean inbedded = true;
    public static final int GEN_LOGIN_SESSION = 306;
    /**
     * In-memory copy of the server's activate value, loaded from preferences in InsertSettingLayer
     * and kept in step by storeRegistrationId.
     */
    private int activate = 0;
    /**
     * Assigned in onPostAction for cmd 68 to the same view InsertSettingLayer returns; the switch
     * listeners look rows up through it, so they rely on that assignment having happened.
     */
    public View SettingLayer = null;
    /**
     * Selects which top section of the layout is hidden: true hides first_layer, false hides
     * activate_layer.
     */
    public boolean waktu_solat = false;
    public static final int QUICKSETTING = 3;
    private boolean bravivex_prayer = false;

    private DatabaseHandler mOpenHelper;
    private static int LOCATION_RECEIVER_ID = 2001;
    /**
     * First object of the cmd 68 reply; null until parsed, and onPostAction checks it before
     * reading total_saved.
     */
    private JSONObject jsobj = null;
	DialogInterface.OnClickListener paymentDetailClickListener = new DialogInterface.OnClickListener(){
		
		public void onClick(DialogInterface dialog, int id){
			
		}
	};
	
    /**
     * The scroll view and frame are found inside aview for the base class. mOpenHelper must be set
     * before getUniqueID runs, because getUniqueID reads the device id from it. init_cmd is set to
     * 68, the profile-loading command.
     */
    public SettingProfile(Context context, View aview, final String userid, final String nearby_svr, boolean bravivex_prayer_on) {
    	super(context, aview,  (MyScrollView) aview.findViewById(R.id.fragment_scroll_id),  (LinearLayout) aview.findViewById(R.id.big_frame), userid, nearby_svr);
    	init_cmd = 68;
		mOpenHelper = SolatApplication.getHelper(context);
		this.bravivex_prayer =  bravivex_prayer_on;
		UniqueID = getUniqueID();
        appVersion =  getAppVersion();
		
    }
    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getRegistrationId() {
        // Returns "" in three cases: no token is stored, the stored versionCode differs from the
        // current one, or the stored userid differs from this.userid.
        final SharedPreferences prefs = getGCMPreferences();
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        // The Integer.MIN_VALUE default means a token saved without a versionCode will not match a
        // normal version.
        int currentVersion = getAppVersion();
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        String prev_userid = prefs.getString(PROPERTY_USER_ID, "");
        // this.userid must be non-null here; a token registered for another account is not reused.
        if(!this.userid.equals(prev_userid)){
        	Log.i(TAG, "Userid changed.");
            return "";
        }
        return registrationId;
    }
    /**
     * Upper-cases only the first character, so "samsung" becomes "Samsung"; null or empty input
     * gives "".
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
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker: manufacturer "Google" with model "Google Pixel" gives
        // "Google Pixel", not "Google Google Pixel". The prefix check is case-sensitive.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }
    public String getUniqueID(){
		String serial_id = "";
		// The metadata device id is prefixed with "actif-" and sent as deviceid in the cmd 1000
		// query.
		serial_id = "actif-" + mOpenHelper.get_meta_data("device","id");
		return serial_id;
	}
    private SharedPreferences getGCMPreferences() {
        // The registration ID is persisted in the default shared preferences.
        return PreferenceManager.getDefaultSharedPreferences(this.context);
    
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private int getAppVersion() {
        // A missing package becomes a RuntimeException; the constructor calls this method, so that
        // failure aborts construction.
        try {
            PackageInfo packageInfo = this.context.getPackageManager()
                    .getPackageInfo(this.context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    protected boolean firstload_cond(){
    	// The first load runs only once, only when nothing is loading, and only when a location
    	// fix exists, because the cmd 68 query reads the latitude and longitude from
    	// mCurrentLocation.
    	return (!bfirst_loaded && !bloading && mCurrentLocation != null);
    }
    private String getAppVersionName() {
        try {
            PackageInfo packageInfo = this.context.getPackageManager()
                    .getPackageInfo(this.context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
	public void update_max_hijri(String country_code,int h_m,int imax_day){
    	// The query for function 75 is built here, because getUrl's cmd 75 branch sets only the
    	// URL and sends querystr as it was left.
    	querystr="function_id="+String.valueOf(75)+"&userid="+this.userid;
    	querystr+="&h_m="+String.valueOf(h_m)+"&imax_day="+String.valueOf(imax_day)+"&country_code="+country_code;
		do_server_action(75,null,null);
    }
    
    /** These are the queries/actions to point to the server */
    protected String getUrl(int cmd,View obj){
    	String page_url = null;
    	
    	if(cmd == 68){
			page_url =  this.nearby_svr+"actif_functions.php" ;
			// The userid doubles as profile_id. mode and id_2 come from shared state, and id_2 is
			// updated by onPreprocess when cmd 38 carries an id.
			querystr="id="+String.valueOf(cmd)+"&userid="+this.userid+"&profile_id="+this.userid;
			querystr+="&mode="+String.valueOf(mode)+"&idd="+String.valueOf(id_2)+"&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude());
		}else
    	if(cmd == 1000){
    		try{
				DatabaseHandler databaseHandler= SolatApplication.getHelper(this.context.getApplicationContext());
				// The token comes from the metadata table and is kept in regid, so InsertItems
				// stores that same value when the server answers OK.
				this.regid = databaseHandler.get_meta_data("token","value");
				page_url =  this.nearby_svr+"apps/sc_functions.php" ;
		        String appVersionName = getAppVersionName();
				//get  parameter for send registration to the server such as receipt/user name/regid
	    		querystr="function_id="+String.valueOf(cmd)+"&regId="+regid+"&deviceid="+this.UniqueID+"&app=2";
				querystr += "&userid="+userid+"&version="+String.valueOf(this.appVersion)+"&os="+android.os.Build.VERSION.RELEASE+"&fcm=1&appid=actif&version_name="+appVersionName;
                String dev_model = this.getDeviceName();
                if (dev_model.length() > 0) {
                    // UTF-8 form encoding turns the space in "Google Pixel" into "+".
                    dev_model = URLEncoder.encode(dev_model, "UTF-8");
                    querystr += "&" + "dev_model" + "=" + dev_model;
                }
                // Format width/height of the Screen
                WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                int screen_width  = display.getWidth();
                int screen_height = display.getHeight();
                // For a 1080 by 1920 display this gives "1080,1920", which the encoding below
                // turns into "1080%2C1920".
                String screen_parm = String.valueOf(screen_width)+","+String.valueOf(screen_height);
                if (screen_parm.length() > 0) {
                	screen_parm = URLEncoder.encode(screen_parm, "UTF-8");
                    querystr += "&" + "screen" + "=" + screen_parm;
                 }
			} catch (IOException ex) {
	            Log.i(TAG, ex.getMessage());
	        }
    	}else if(cmd == 75){
    		// Only the URL is set; querystr must already hold the function 75 query from
    		// update_max_hijri.
    		page_url =  this.nearby_svr+this.site+"/sc_functions.php" ;
    	}else if(cmd == 84){
    		// get the temp mode
    		JSONObject tagObj =	 (JSONObject) ((CompoundButton) obj).getTag();
    		page_url =  nearby_svr+site+"/sc_functions.php";
			querystr="function_id="+String.valueOf(cmd)+"&userid="+this.userid+"&profile_id="+this.userid+"&user_mode="+String.valueOf(tagObj.optInt("user_mode_temp"));
    	}
    	return page_url;
    }
	
	/**
	 * Parses server replies per cmd. cmd 39 is accepted and ignored, and any unlisted cmd falls
	 * through to the base class.
	 */
	protected void InsertItems(int cmd,final View obj,final JSONArray json,final int index){

		
		if(cmd == 39){
		}else if(cmd == 1000){
			//parse JSON and check condition
            try {
            	JSONObject obj_info = json.getJSONObject(0);
                String  success = obj_info.getString("STATUS");
                // Only STATUS "OK" stores the registration and profile fields; any other status or
                // a parse error leaves the stored values unchanged.
                if("OK".equals(success) ) {
					Log.d("WS",json.getJSONObject(0).toString(4));
					this.storeRegistrationId(regid, json.getJSONObject(0));
                }
            }  catch (JSONException e) {
                e.printStackTrace();
                Log.d("WS",e.getMessage());
            }

		}else if(cmd == 84){
			SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(this.context);
			try{
				Switch view = (Switch) obj;
				JSONObject child = json.getJSONObject(index);
				SharedPreferences.Editor editor = prefs.edit();
				// The server's user_mode, not the user's tap, decides the final switch state and
				// the saved preference; any value other than 1 counts as public.
				if(child.optInt("user_mode") == 1){
					editor.putInt("user_mode", 1);
					view.setChecked(true);
				}else{
					editor.putInt("user_mode", 0);
					view.setChecked(false);
				}
				
				// commit writes synchronously, so user_mode is on disk before the next read of the
				// preferences.
				editor.commit();
			}catch(JSONException e){
				
			}
		}
		else if(cmd == 68){
			try{
				// Only the first element is kept; on a parse error jsobj keeps its previous value.
				jsobj = json.getJSONObject(0);
			}catch(JSONException je){
				
			}
			
		}else{
			super.InsertItems(cmd,obj,json,index);
		}

	}
	public View InsertTitle(){
		return super.InsertTitle();
	}

	/**
	 * Inflates the settings layout, restores each switch from default shared preferences, and
	 * wires every row. The returned view is attached by onPostAction.
	 */
	protected View InsertSettingLayer(){
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Setting layer
		final View layer = mInflater.inflate(R.layout.waktusolat_setting, null);
		if(waktu_solat)
			layer.findViewById(R.id.first_layer).setVisibility(View.GONE);
		else{
			// no show options
			layer.findViewById(R.id.activate_layer).setVisibility(View.GONE);
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		
		// With SOLAT_TIMES off, the prayer-time block is hidden at build time, matching what the
		// toggle listener does later.
		boolean bflag = prefs.getBoolean("SOLAT_TIMES",false);
		Switch aswitch = (Switch) layer.findViewById(R.id.enable_solat_time);
		// Each switch is set before its listener is attached, so restoring the saved state does
		// not write preferences back.
		aswitch.setChecked(bflag);
		if( !bflag){
			layer.findViewById(R.id.waktu_solat_setting_layer).setVisibility(View.GONE);
		}
		
		CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {

				SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("SOLAT_TIMES",isChecked);
				editor.commit();
				if( !isChecked){
					// Uses SettingLayer rather than layer; both name the same view once
					// onPostAction assigns it.
					SettingLayer.findViewById(R.id.waktu_solat_setting_layer).setVisibility(View.GONE);
					SettingLayer.findViewById(R.id.waktu_solat_setting_sublayer1).setVisibility(View.GONE);
					SettingLayer.findViewById(R.id.waktu_solat_setting_sublayer2).setVisibility(View.GONE);
					
					// Uncheck show notification
					Switch sw_not = (Switch) layer.findViewById(R.id.enable_solat_time_notification);
					sw_not.setChecked(false);
					editor = prefs.edit();
					editor.putBoolean("NOTIFICATION_ENABLED",isChecked);
					editor.commit();
					//	  disable auto update location
					sw_not = (Switch) layer.findViewById(R.id.enable_solat_time_auto_location);
					sw_not.setChecked(false);
					editor = prefs.edit();
					editor.putBoolean("AUTOLOCATION",isChecked);
					editor.commit();
				}else{
					SettingLayer.findViewById(R.id.waktu_solat_setting_layer).setVisibility(View.VISIBLE);
					SettingLayer.findViewById(R.id.waktu_solat_setting_sublayer1).setVisibility(View.VISIBLE);
					SettingLayer.findViewById(R.id.waktu_solat_setting_sublayer2).setVisibility(View.VISIBLE);
				}
				

			}
        };
        aswitch.setOnCheckedChangeListener(checkListener);
        // flag holds NOTIFICATION_ENABLED here and is later reused for AUTOLOCATION.
        boolean flag =  prefs.getBoolean("NOTIFICATION_ENABLED",false);
        // When notifications are off, the three dependent rows are hidden; the notification switch
        // listener shows or hides the same three rows on toggle.
        if( !flag ){
			layer.findViewById(R.id.notification_option).setVisibility(View.GONE);
			layer.findViewById(R.id.auto_silent_mode).setVisibility(View.GONE);
			layer.findViewById(R.id.more_options).setVisibility(View.GONE);
		}
     
        layer.findViewById(R.id.notification_option).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rows forward distinct codes to send_message: 4 notification options, 3
                // prayer-time settings, 5 update location, 6 auto silent, 7 qibla, 8 more options,
                // 9 display and 10 location settings.
                send_message(4, null, null);
            }
        });
        
        aswitch = (Switch) layer.findViewById(R.id.enable_solat_time_notification);
        
        aswitch.setChecked(flag);
        aswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				SharedPreferences prefs =PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor =  prefs.edit();
				editor.putBoolean("NOTIFICATION_ENABLED",isChecked);
                editor.commit();
				if(isChecked){
					SettingLayer.findViewById(R.id.notification_option).setVisibility(View.VISIBLE);
					SettingLayer.findViewById(R.id.auto_silent_mode).setVisibility(View.VISIBLE);
					SettingLayer.findViewById(R.id.more_options).setVisibility(View.VISIBLE);
				}else{
					SettingLayer.findViewById(R.id.notification_option).setVisibility(View.GONE);
					SettingLayer.findViewById(R.id.auto_silent_mode).setVisibility(View.GONE);
					SettingLayer.findViewById(R.id.more_options).setVisibility(View.GONE);
				}
				
			}
        
        });
        
		
		layer.findViewById(R.id.waktu_solat_setting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send_message(3, null, null);
			}
		});
        

        // AUTOLOCATION is read here but applied to its switch further down.
        flag =  prefs.getBoolean("AUTOLOCATION",false);
        layer.findViewById(R.id.update_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send_message(5, null, null);
            }
        });

        layer.findViewById(R.id.auto_silent_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send_message(6, null, null);
            }
        });
        layer.findViewById(R.id.qibla_direction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send_message(7, null, null);
            }
        });
        layer.findViewById(R.id.more_options).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send_message(8, null, null);
            }
        });
        layer.findViewById(R.id.display_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send_message(9, null, null);
            }
        });
        layer.findViewById(R.id.location_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send_message(10, null, null);
            }
        });
        
        aswitch = (Switch) layer.findViewById(R.id.enable_solat_time_auto_location);
        
        aswitch.setChecked(flag);
		aswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("AUTOLOCATION",isChecked);
                // This switch only persists its state and changes no visibility.
                editor.commit();

			}
		});
		
		layer.findViewById(R.id.id_saved_post).setOnClickListener(new View.OnClickListener() {
	         @Override
	         public void onClick(View v) {
				 Intent intent = new Intent(context, SavedActivity.class);
				 // The current user is passed as both viewer and profile owner.
				 intent.putExtra("userid",userid);
				 intent.putExtra("profile_id",userid);
				 context.startActivity(intent);
	         }
		 });

		layer.findViewById(R.id.id_venue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// call MoreDetailActivity
				Intent intent = new Intent(context, MoreDetailActivity.class);
				intent.putExtra("userid",userid);
				// MoreDetailActivity receives a cmd number and a title: 71 Venues, 52 Menu Items,
				// 25 Events, 24 Ratings.
				intent.putExtra("cmd",71);
				intent.putExtra("desc","Venues");
				context.startActivity(intent);
			}
		});

		layer.findViewById(R.id.id_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// call MoreDetailActivity
				Intent intent = new Intent(context, MoreDetailActivity.class);
				intent.putExtra("userid",userid);
				intent.putExtra("cmd",52);
				intent.putExtra("desc","Menu Items");
				context.startActivity(intent);
			}
		});

		layer.findViewById(R.id.id_visit_report).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The report screen receives only the userid.
				Intent intent = new Intent(context, FoodReport.class);
				intent.putExtra("userid",userid);
				context.startActivity(intent);
			}
		});

		layer.findViewById(R.id.id_event).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// call MoreDetailActivity
				Intent intent = new Intent(context, MoreDetailActivity.class);
				intent.putExtra("userid",userid);
				intent.putExtra("cmd",25);
				intent.putExtra("desc","Events");
				context.startActivity(intent);
			}
		});

		layer.findViewById(R.id.id_rating).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// call MoreDetailActivity
				Intent intent = new Intent(context, MoreDetailActivity.class);
				intent.putExtra("userid",userid);
				intent.putExtra("cmd",24);
				intent.putExtra("desc","Ratings");
				context.startActivity(intent);
			}
		});

		// Any non-zero user_mode shows the account as private. The tag object starts with the
		// saved mode and gains user_mode_temp when the switch is toggled.
		int user_mode = prefs.getInt("user_mode",0);
		aswitch = (Switch) layer.findViewById(R.id.enable_private_account);
		if(user_mode == 0){
			aswitch.setChecked(false);
		}else{
			aswitch.setChecked(true);
		}
		try{
			JSONObject modeObj = new JSONObject();
			modeObj.put("user_mode", user_mode);
			aswitch.setTag(modeObj);
			aswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					// The preference is not updated here; user_mode changes only when the cmd 84
					// reply reaches InsertItems.
					JSONObject modeObj = (JSONObject) buttonView.getTag();
					SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(context);
					try{
						SharedPreferences.Editor editor = prefs.edit();
						if(isChecked){
							modeObj.put("user_mode_temp",1);
						}else{
							modeObj.put("user_mode_temp",0);
						}
						editor.commit();
					  // buttonView is passed so getUrl can read the tag for the request.
					  do_svr_action(84,buttonView,null,true);
					}catch(JSONException e){
						
					}
				}

			});
		}catch(JSONException e){
    		
    	}
		
		activate = prefs.getInt("activate",0);
		layer.findViewById(R.id.logout_layer).setOnClickListener(new View.OnClickListener() {
	           @Override
	           public void onClick(View v) {
	        	new AlertDialog.Builder(context)
	                    .setMessage("Log Out?")
	                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog,int which) {
	                        	SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(context);
	                        	SharedPreferences.Editor editor = prefs.edit();
	                        	// Without braces, only the user_id_1 reset depends on FACEBOOK;
	                        	// the three flags below are always cleared.
	                        	if(prefs.getBoolean("FACEBOOK",false)) // LOGOUT FROM FACEBOOK
	                        		editor.putString("user_id_1", "");
	                			editor.putBoolean("LOGIN_OK", false);
	                			editor.putBoolean("FACEBOOK_LINK", false);
	                			editor.putBoolean("FACEBOOK", false);
	                			editor.commit();
	                			
								// Clears the default venue, this user's profile link file and the
								// stored profile user id from the local metadata.
								mOpenHelper.save_meta_data("venue","default","");
								// reset the link file also
								mOpenHelper.save_meta_data("link_file",userid+"_profile","");
								mOpenHelper.save_meta_data("profile","user_id","");

								// The Facebook SDK is initialized before
								// LoginManager.getInstance() is used to log out.
								FacebookSdk.sdkInitialize(context);
								LoginManager.getInstance().logOut();

								// Code 9000 is sent only after all local login state has been
								// cleared.
								send_message(9000, null, null);
	                        }
	                    })
	                    .setNegativeButton("No", null)
	                    .show();
			
	                   
	           }
	     });
		
		return layer;
	}
	
	   /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param regid registration ID
     */
    private void storeRegistrationId(String regid,final JSONObject jsonObject) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        Log.i(TAG, "Saving regId on app version and userid " + this.appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regid);
        editor.putString(PROPERTY_USER_ID, this.userid);
        // save info on user support API
        editor.putString("user_url",jsonObject.optString("user_url"));
    	editor.putString("user_email",jsonObject.optString("user_email"));
    	editor.putString("nickname",jsonObject.optString("nickname"));
    	editor.putString("profile_url",jsonObject.optString("profile_url"));
        editor.putString("user_motto",jsonObject.optString("user_motto"));
        editor.putInt("user_mode",jsonObject.optInt("user_mode"));
        editor.putInt("user_level",jsonObject.optInt("user_level"));
        
        editor.putInt("activate",jsonObject.optInt("activate"));
        // Keeps the in-memory activate value equal to the one just written.
        this.activate = jsonObject.optInt("activate");
        editor.putInt(PROPERTY_APP_VERSION, this.appVersion);
        editor.commit();
    }

	protected void onPostAction(int cmd,final  View obj,boolean err){
		// For cmd 68 the settings layer is built only after the reply has been parsed, so jsobj is
		// available for the saved-post count.
		if(cmd == 68 ){
			SettingLayer = InsertSettingLayer();
			rl.addView(SettingLayer);
			if(jsobj != null && jsobj.has("total_saved")){
				TextView tv = (TextView) SettingLayer.findViewById(R.id.saved_posts);
				// A total_saved of 12 shows "Saved Post (12)".
				tv.setText("Saved Post ("+jsobj.optString("total_saved")+")");
			}
		}
		// Runs for every command: it resets last_index and hides the header spinner before the
		// base class finishes.
		last_index = -1;
		this.TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
		super.onPostAction(cmd,obj,err);
	}
	/**
	 * Returns null for every cmd.
	 */
	protected View InsertLayer(int cmd,final JSONObject items){
	
		return null;
	}
	/**
	 * For cmd 38 with an id, stores the id in id_2 for the next cmd 68 query. In mode 0 or 1 it
	 * forces an asynchronous call. Every other case returns asyn_call unchanged, including a parse
	 * error.
	 */
	protected boolean onPreprocess(int cmd,View aview,JSONObject json,boolean asyn_call){
		Log.d("SC","onPreprocess cmd="+String.valueOf(cmd));
		if(cmd == 38){
			try{
				if(json.has("id")){
					id_2 = json.getInt("id");
					if(mode == 0){
						if( !asyn_call ) asyn_call = true;
					}
					if(mode == 1){
						if( !asyn_call ) asyn_call = true;
					}
				}
			}catch(JSONException e){
				
			}
			
		}
		
		Log.d("SC","onPreprocess done cmd="+String.valueOf(cmd));
		return asyn_call;
	}
}
