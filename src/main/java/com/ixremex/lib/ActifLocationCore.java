/*
 * Runs one location and ringer cycle each time it is constructed. The constructor reads user
 * options from the default SharedPreferences and ringer state from DatabaseHandler meta data, ends
 * an expired auto-silent period, may ask a server for more daily time rows, starts the location
 * service with stored or supplied coordinates, and re-arms a wake-up alarm for the next poll.
 * Ringer flags and millisecond timestamps live under the "ringer" meta group through getBoolean,
 * putBoolean, getString and putString. After the alarm is set, check_ringer_mode starts or ends
 * the silent period, and Notify posts every notification under one id, so each replaces the last.
 * The static mContext, settings and mOpenHelper are shared by all instances and reassigned by
 * every construction.
 */
package com.ixremex.lib;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.widget.Toast;

import com.bravivex.lib.DatabaseHandler;

import java.util.Calendar;

public class ActifLocationCore {
	private static final String TAG = "actifLocationCore";
	
	/**
	 * Notification id used by every notify call in this class, so a newer notification replaces
	 * the one already shown.
	 */
	private static int MOOD_NOTIFICATIONS = 1000 ;
	/**
	 * Request code shared by the alarm cancel and the new alarm PendingIntent; matching codes and
	 * intents let cancel remove the previously scheduled poll.
	 */
	private static int LOCATION_RECEIVER_ID = 2001;
	public static final String BROADCAST_ACTION = "LocationChange";
	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
	/**
	 * Static and overwritten by each constructor; showMsg and the NotificationManager lookups use
	 * it, so they rely on a constructor having run first.
	 */
	public static Context mContext ;
	/**
	 * Static editor and settings are shared by all instances; settings is reloaded in the
	 * constructor and again in check_ringer_mode.
	 */
	static SharedPreferences.Editor editor ;
    static SharedPreferences settings;			
	
	private boolean bEnableVibrate = true;
	private boolean prefAutoRingerSilent = false;
	private boolean bShowAutoSilentInNotificationBar = true ;
	private boolean bMuteRingtone = false ;
	private boolean b_auto_loc = false; // follow phone location or user define location
	/**
	 * Minutes until the next poll alarm; the constructor overwrites this from UPDATEINTERVAL2 and
	 * forces 60 for manual location.
	 */
	private int delay_update = 10;
	/**
	 * Update time to receive the location
	 */
	public static final int MIN_TIME_REQUEST = 1000 * 5 ;

	/**
	 * Static, so the value from the most recent intent stays visible to other code after the
	 * constructor returns.
	 */
	public static boolean force_config=false;
	private static double time_lapse;
	
	private static boolean prefEnglish=true ;
    private boolean bUseGPS = true ;
	
	private static DatabaseHandler mOpenHelper;

	/**
	 * Records the use_jobservice argument; the shown code only stores it.
	 */
	public boolean Jobservice = false ;

	public void setJob(int trigger_at_second_start,int trigger_at_second_end) {

	}

	/**
	 * The constructor does all the work, in this order: widget redraw, settings read, end of an
	 * expired silent period, interval mapping, location-code lookup and optional server fetch,
	 * location service start, and alarm re-arm followed by check_ringer_mode.
	 */
	public ActifLocationCore(Context context ,Intent intent,boolean use_jobservice) {
		// Assigned first because getBoolean and getString below read meta data through
		// mOpenHelper.
		mOpenHelper = SignageApplication.getHelper(context.getApplicationContext());

		Jobservice = use_jobservice ;

		Log.d(TAG,"Location Received");
		// Set before any path that reaches showMsg or Notify, since those use the static context.
		mContext = context ;
		try {
			int widget_count = 0 ;

			// count_widget returns 0 in this class, so the redraw branch is skipped unless a
			// subclass returns a positive count.
			widget_count = this.count_widget(context);

                Log.d(TAG,"Location Received widget:"+widget_count);

                if(widget_count>0) {
                    Intent update_intent = getUpdateService(context);
                    update_intent.putExtra("draw", true);
                    startForegroundService(context, update_intent);
                }

		}catch (java.lang.IllegalStateException e) {
            Log.e(TAG,"error:"+e.getMessage());
		}

          Log.d(TAG,"startservice onUpdate:screenIsOn");

        settings = PreferenceManager.getDefaultSharedPreferences((Context) context.getApplicationContext());
		double lat,lng;

        // The interval is stored as a string and mapped to delay_update by the chain of
        // comparisons further down.
        String ck_val = settings.getString("UPDATEINTERVAL2", "15");
        bUseGPS = settings.getBoolean("bUseGPS",true) ;
        prefEnglish = settings.getBoolean("prefEnglish",true);
        // A true DELAY_CHECK is reset to false with commit, which writes synchronously before the
        // constructor continues.
        boolean delay_check = settings.getBoolean("DELAY_CHECK", false);

        b_auto_loc = settings.getBoolean("AUTOLOCATION", true);
        bEnableVibrate = settings.getBoolean("bEnableVibrate", true); //Vibrate Notification
        // LAT and LONG are stored as strings; Double.valueOf throws NumberFormatException on a
        // non-numeric value, and nothing here catches it.
        lat = Double.valueOf(settings.getString("LAT", "2.9"));
        lng = Double.valueOf(settings.getString("LONG", "101.7"));

        if(delay_check){
            editor = settings.edit();
            editor.putBoolean("DELAY_CHECK", false);
            editor.commit();
        }

// Auto ringer silent
        {

            // These two flags come from the database meta group "ringer", not from
            // SharedPreferences.
            boolean auto_ringer_silent_enable = getBoolean("ringer_silent", false); //enable auto silent
            boolean notification_only = getBoolean("notification_only", false);//notification or silent phone

            boolean bShowMsg = settings.getBoolean("bShowRingerModeChangeStatus", true); // show ringer mode change
// alarm to end the silent mode
            if (auto_ringer_silent_enable) {

                Log.d(TAG,"alarm received auto_ringer_silent_enable=true");
                long time_lapse = System.currentTimeMillis();

                Log.d(TAG, "time_lapse="+ time_lapse);

                // Epoch milliseconds written by check_ringer_mode when a silent period starts; the
                // default "0" makes the difference below very large, so a set flag with no stored
                // limit ends at once.
                double val = Double.valueOf(getString("RingerSilentDurationLimit", "0"));
                Log.d(TAG,"val="+val);

                // Example: limit = now + 2000 gives (now - (now + 2000 - 3000)) / 1000 = 1.0,
                // which is at least 0, so the period ends up to 3 seconds before its limit.
                double val_diff = ((time_lapse) -(val-3000))/1000.0 ;
                Log.d(TAG,"val_diff="+val_diff);
                if(val_diff>=0) {
                    putBoolean("ringer_silent", false);

                    if (notification_only) {
                        putBoolean("notification_only", false);
                    }

                    Uri alert = null;

                    // An empty ring_path selects the system default notification sound, "silent"
                    // selects no sound, and any other value is parsed as a URI.
                    String ringer_path = settings.getString("ring_path", "");
                    if (ringer_path.length() == 0) {
                        alert = RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_NOTIFICATION);
                    } else {
                        if (ringer_path.equals("silent"))
                            alert = null;
                        else
                            alert = Uri.parse(ringer_path);
                    }

                    String notification_content = "Auto silent mode ends"; //not silent
                    if(notification_only) {
                        notification_content = "Silent notification ends";
                    }

                    // Arguments are passed as (Locality = CITY, Content = title, mAutoSlient =
                    // status text), and a delay of 0.0 stamps the notification with the current
                    // time.
                    Notify(context, settings.getString("CITY", ""), alert, "Auto silent mode", notification_content, 0.0); //immediate show the notification

                    NotificationManager mNM = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

                    // isNotificationPolicyAccessGranted returns false in this class, so on API 23
                    // and above the ringer is left unchanged and no toast is shown.
                    boolean set_silent = true; // from API 23 the ringer can only be changed with notification policy access
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (!isNotificationPolicyAccessGranted(mNM)) {
                            set_silent = false;
                        }
                    }

                    if(set_silent) {
                        AudioManager aManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                        // A SecurityException from setRingerMode is swallowed, and the toast below
                        // is still shown.
                        try {
                            aManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                        }catch(SecurityException ise) {
                        }

                        String my_app_name = mContext.getResources().getString(R.string.app_name);
                        if(notification_only) {
                            if(bShowMsg) showMsg(my_app_name + ":>Notification normal!");
                        }else {
                            if(bShowMsg) showMsg(my_app_name + ":>Ringer mode normal!");
                        }
                    }

                    Log.d(TAG,"set ringer to normal");

                    // The SILENT_MODE broadcast is sent whether or not the ringer mode was
                    // actually changed.
                    Intent intent2 = new Intent("SILENT_MODE");
                    mContext.sendBroadcast(intent2);
                }
            }else {
                Log.d(TAG,"alarm received auto_ringer_silent_enable=false");
            }
        }

        // Each string is compared separately; a value matching none of them, such as "20", leaves
        // delay_update at its default of 10.
        if (ck_val.equals("60"))
        {
            delay_update = 60;
        }
        if (ck_val.equals("45"))
        {
            delay_update = 45;
        }
        if (ck_val.equals("30"))
        {
            delay_update = 30;
        }
        if (ck_val.equals("15"))
        {
            delay_update = 15;
        }
        if (ck_val.equals("10"))
        {
            delay_update = 10;
        }
        if (ck_val.equals("5"))
        {
            delay_update = 5;
        }
        if (ck_val.equals("4"))
        {
            delay_update = 4;
        }
        if (ck_val.equals("3"))
        {
            delay_update = 3;
        }
        if (ck_val.equals("2"))
        {
            delay_update = 2;
        }
        if (ck_val.equals("1"))
        {
            delay_update = 1;
        }
// manual location polls every 60 minutes
        if(!b_auto_loc)  {
            delay_update = 60;
        }

        // force_update is only logged and forwarded to the location service; force_config also
        // decides which location code is read.
        boolean force_update = (boolean) intent.getBooleanExtra("force_update",false);
        force_config = (boolean) intent.getBooleanExtra("force_config",false);

        boolean bLocationOK = (boolean) intent.getBooleanExtra("location_ok",false);

        if (force_update == false) {
            Log.d(TAG,"LocationReceiver->onRceive force_update=false");
        }else {
            Log.d(TAG,"LocationReceiver->onRceive force_update=true");
        }
        if (force_config == false) {
            Log.d(TAG,"LocationReceiver->onRceive force_config=false");
        }else {
            Log.d(TAG,"LocationReceiver->onRceive force_config=true");
        }

        if(b_auto_loc==false) {
            Log.d(TAG,"Loc:=null, autoloc=false");
        }else {
            Log.d(TAG,"Loc:=null, autoloc=true");
        }

        // The location code comes from LOC_CODE alone when automatic location is on or
        // force_config is set.
        boolean use_loccode = b_auto_loc;

        if(force_config) use_loccode = true;

        Log.d(TAG,"4");

        Calendar c = Calendar.getInstance();

        // Calendar months are zero-based, so one is added below; for example month index 2 and day
        // 5 give "03" and "05" in the yyyy-MM-dd string.
        int y = c.get(Calendar.YEAR);//save the year of the date
        int m = c.get(Calendar.MONTH);//save month in the date
        m = m+1;
        int d = c.get(Calendar.DATE);//save the day in the date


        String ms = String.valueOf(m);
        if(ms.length()<2 ) ms = "0"+ms;
        String ds = String.valueOf(d);
        if(ds.length()<2 ) ds = "0"+ds;
        String strDate = String.valueOf(y)+"-"+ms+"-"+ds;

        String loccode = "";
        // With manual location, CODE is preferred and LOC_CODE is the fallback when CODE is empty.
        if(use_loccode==false) {
            loccode = settings.getString("CODE", "");
            if(loccode.length()==0)
                loccode = settings.getString("LOC_CODE", "");
        }else
            loccode = settings.getString("LOC_CODE", "");

        if(loccode==null) {
            loccode = "";
        }

        Log.d(TAG, "5:" + loccode);
        // The server-time branch runs only when some location code is known.
        if(loccode.length()>0) {
            Log.d(TAG,"5.1");
            boolean svr_calc_latlng = settings.getBoolean("svr_calc_latlng", false); //zone, lat, lng using api
            if(svr_calc_latlng) {
                Log.d("WS","svr_calc_latlng=true");
            }else {
                Log.d(TAG,"svr_calc_latlng=false");
            }

            boolean jakim_time = false;

            boolean prefGetFromSvr = settings.getBoolean("prefGetFromSvr", true);
            // jakimtime is honoured only while prefGetFromSvr is true; otherwise jakim_time stays
            // false.
            if(prefGetFromSvr)
                jakim_time = settings.getBoolean("jakimtime", false);

            if(jakim_time) {
                Log.d(TAG,"jakim_time=true zone="+loccode);
            }

            int first_time = settings.getInt("FIRST_TIME",0);

            // The local row count is checked only for server times that are not computed from
            // coordinates by the server.
            if(jakim_time && !svr_calc_latlng) {
                int mCount = mOpenHelper.getSolatTimeCount(loccode, strDate);

                Log.d(TAG, "mWaktuSolatList.solatcalc.use_jakim_time=true, count=" + String.valueOf(mCount));

                // A server request is made only when the count for this code and today's date
                // string is 30 or less and FIRST_TIME is positive.
                if (mCount <= 30 && first_time > 0) {
                    String mYahooURL = "https://www.solat-server.example/";
                    String servalet = "apps";

                    ChkServer get_server = new ChkServer(context, mYahooURL, servalet);
                    // The ChkServer is given the area code and this class's log tag before the
                    // request is made.
                    get_server.areacode = loccode ;
                    get_server.TAG = TAG ;
                    get_server.do_server_action(83, null, null);
                }
            }else{
                Log.d(TAG, "mWaktuSolatList.solatcalc.use_jakim_time=false");
            }
        }

        // Defaults to granted because runtime location permission is checked only on API 23 and
        // above.
        int permissionCheck = PackageManager.PERMISSION_GRANTED;

        Log.d(TAG,"8");

        if (Build.VERSION.SDK_INT >= 23) {
            permissionCheck = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        Log.d(TAG,"9");

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG,"b_auto_loc:"+ b_auto_loc);
            // With manual location, the stored LAT and LONG are sent with location_ok true, so the
            // service does not wait for a fix.
            if (b_auto_loc == false) {
                //polling
                Log.d(TAG,"90");

                final Intent location_intent = getLocationService(context);
                location_intent.putExtra("force_config", force_config);
                location_intent.putExtra("force_update", force_update);
                Log.d(TAG,"lat="+String.valueOf(lat)+" lng="+String.valueOf(lng));
                location_intent.putExtra("lat", lat);
                location_intent.putExtra("lng", lng);
                location_intent.putExtra("location_ok", true);

                this.startForegroundService(context,location_intent);

            } else {
                // Without a fix, the service starts only if the GPS or network provider is
                // enabled; any exception from isProviderEnabled counts as disabled.
                if (bLocationOK == false) {
                    LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    boolean gps_enabled = false;
                    boolean network_enabled = false;

                    try {
                        gps_enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    } catch (Exception ex) {
                    }

                    try {
                        network_enabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    } catch (Exception ex) {
                    }

                    if (gps_enabled || network_enabled) {
                        final Intent location_intent = getLocationService(context);
                        location_intent.putExtra("force_config", force_config);
                        location_intent.putExtra("force_update", force_update);
                        // Coordinates come from the incoming intent, falling back to fixed
                        // defaults when the extras are absent.
                        location_intent.putExtra("lat", intent.getDoubleExtra("lat", 2.9));
                        location_intent.putExtra("lng", intent.getDoubleExtra("lng", 101.3));
                        location_intent.putExtra("location_ok", bLocationOK);

                        this.startForegroundService(context,location_intent);

                    }
                } else {
                    // A fix already reported through location_ok is forwarded unchanged to the
                    // location service.
                    final Intent location_intent = getLocationService(context);
                    location_intent.putExtra("force_config", force_config);
                    location_intent.putExtra("force_update", force_update);
                    location_intent.putExtra("lat", intent.getDoubleExtra("lat", 2.9));
                    location_intent.putExtra("lng", intent.getDoubleExtra("lng", 101.3));
                    location_intent.putExtra("location_ok", bLocationOK);

                    this.startForegroundService(context,location_intent);
                }
            }

        }

        {
            // SOLAT_TIMES, true by default, gates both the next poll alarm and check_ringer_mode.
            if(settings.getBoolean("SOLAT_TIMES", true))
            {
                Calendar delay = Calendar.getInstance();
                final AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                /**
                 * Set the alarm to be triggered for the specified seconds
                 * in the future
                 */

                delay.setTimeInMillis(System.currentTimeMillis());
                // The interval is in minutes; for example 15 gives 900 seconds added to the
                // current time.
                int interval_second = (delay_update*60);
                delay.add(Calendar.SECOND, interval_second);
                Log.d(TAG, "Set next polling schedule in "+String.valueOf(delay_update)+" minutes");
                final Intent service = getLocationReceiver(context);

                // Cancelling with the same request code and receiver intent drops any earlier
                // alarm before the new one is set.
                alarm.cancel(PendingIntent.getBroadcast(context.getApplicationContext(),
                        LOCATION_RECEIVER_ID, service, PendingIntent.FLAG_UPDATE_CURRENT));

                try {
                    boolean set_result = false ;

                    // Both branches build the same trigger, and set_result makes sure exactly one
                    // of them schedules the alarm.
                    if(Build.VERSION.SDK_INT<23) {
                        final Intent trigger = getLocationReceiver(context);
                        trigger.putExtra("force_update", false);
                        PendingIntent pending = PendingIntent.getBroadcast(context.getApplicationContext(),
                                LOCATION_RECEIVER_ID, trigger, PendingIntent.FLAG_UPDATE_CURRENT);

                        // setExactAndAllowWhileIdle picks the AlarmManager call by API level.
                        this.setExactAndAllowWhileIdle(alarm, AlarmManager.RTC_WAKEUP, delay.getTimeInMillis(), pending);
                        set_result = true;
                    }

                    if(!set_result){
                        final Intent trigger = getLocationReceiver(context);
                        trigger.putExtra("force_update", false);
                        PendingIntent pending = PendingIntent.getBroadcast(context.getApplicationContext(),
                                LOCATION_RECEIVER_ID, trigger, PendingIntent.FLAG_UPDATE_CURRENT);

                        this.setExactAndAllowWhileIdle(alarm, AlarmManager.RTC_WAKEUP, delay.getTimeInMillis(), pending);
                    }

// check ringer mode every time the criteria match
                    check_ringer_mode(context);
                }catch(Exception ex) {
                    // Failures from alarm setup or check_ringer_mode are logged and swallowed, so
                    // the constructor still completes.
                    Log.d(TAG,"error."+ex.getMessage());
                }
            }
        }
    }

    /**
     * Location.distanceTo returns metres as a float, which is divided by 1000 to give kilometres;
     * points 1500 m apart return 1.5.
     */
    public static double distance(double lat1, double lon1, double lat2, double lon2 ) {
        Location loc_1 = new Location("A");
        loc_1.setLatitude(lat1);
        loc_1.setLongitude(lon1);

        Location loc_2 = new Location("B");
        loc_2.setLatitude(lat2);
        loc_2.setLongitude(lon2);

        float distance = loc_1.distanceTo(loc_2);
        return (distance/1000.0);
    }

    /**
     * Multiplies by π/180; for example 180 degrees gives π.
     */
    private static double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    /**
     * Multiplies by 180/π; for example π gives 180 degrees.
     */
    private static double rad2deg(double rad) {
        return (rad * 180 / Math.PI);
    }

    /**
     * Uses the static mContext, so it must run after a constructor has assigned it; the offsets
     * are half the toast's default offsets.
     */
    private void showMsg(String message) {
        final int duration_toast = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(ActifLocationCore.mContext,message, duration_toast);
        toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
        toast.show();
    }

    /**
     * Reads FLAG_DEBUGGABLE from the app's own ApplicationInfo and returns false if the package
     * lookup fails.
     */
    private static boolean isDebuggable(Context ctx)
    {
        boolean debuggable = false;

        PackageManager pm = ctx.getPackageManager();
        try
        {
            ApplicationInfo appinfo = pm.getApplicationInfo(ctx.getPackageName(), 0);
            debuggable = (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        }
        catch(android.content.pm.PackageManager.NameNotFoundException e)
        {
        }

        return( debuggable );
    }

    /**
     * The default is encoded as "1" or "0" for the meta lookup; any stored value other than "1"
     * reads as false.
     */
    boolean getBoolean(String key, boolean val)
    {
        String strval = "0";
        if(val) strval = "1";

        String ret = mOpenHelper.get_meta_data("ringer", key, strval);

        if(ret.equals("1"))
            return true;
        else
            return false;
    }

    /**
     * Booleans are stored as "1" or "0" in the "ringer" meta group, the encoding getBoolean
     * expects.
     */
    void putBoolean(String key,boolean val) {
        if(val) {
            mOpenHelper.save_meta_data("ringer", key, "1");
        }else {
            mOpenHelper.save_meta_data("ringer", key, "0");
        }
    }

    /**
     * Stores raw strings such as millisecond timestamps in the same "ringer" meta group.
     */
    void putString(String key, String strval) {
        mOpenHelper.save_meta_data("ringer",key, strval);
    }

    String getString(String key, String strval) {

        String ret;

        ret = mOpenHelper.get_meta_data("ringer",key, strval);
        return ret ;
    }

    /**
     * On API 20 and above, any display that is ON or in an UNKNOWN state counts as screen on; API
     * 16 to 19 uses this process being in the foreground instead; older versions ask PowerManager.
     */
    @SuppressWarnings("deprecation")
    public boolean isScreenOn() {
        if(android.os.Build.VERSION.SDK_INT>=20){
            DisplayManager dm = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
            for (Display display : dm.getDisplays()) {
                if (display.getState() == Display.STATE_ON || display.getState() == Display.STATE_UNKNOWN) {
                    return true;
                }
            }
            return false;
        }
        else {
            if (Build.VERSION.SDK_INT >= 16) {
                RunningAppProcessInfo appProcessInfo = new RunningAppProcessInfo();
                ActivityManager.getMyMemoryState(appProcessInfo);

                return appProcessInfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND ? true : false;
            } else {
                PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                return Build.VERSION.SDK_INT < 20 ? pm.isScreenOn() : false;
            }
        }
    }
    public void setMainExactAndAllowWhileIdle(AlarmManager alarmManager,  int type,long triggerAtMillis, PendingIntent operation) {

    }

    /**
     * Below API 19 it uses set, on API 19 to 22 setExact, and on API 23 and above it delegates to
     * setMainExactAndAllowWhileIdle.
     */
    public void setExactAndAllowWhileIdle(AlarmManager mAlarmManager, int type, long triggerAtMillis, PendingIntent operation) {
        if (android.os.Build.VERSION.SDK_INT >= 23) {

            setMainExactAndAllowWhileIdle(mAlarmManager,type, triggerAtMillis, operation);

        } else if (android.os.Build.VERSION.SDK_INT < 19) {
            mAlarmManager.set(type, triggerAtMillis, operation);
        } else {
            mAlarmManager.setExact(type, triggerAtMillis, operation);
        }
    }

    /**
     * Starts or ends the auto silent period depending on the stored ringer state
     * and changes the phone ringer mode when notification policy access allows it.
     */
    void check_ringer_mode(Context context){

        // Ends up true below API 23, and otherwise equals isNotificationPolicyAccessGranted, which
        // returns false in this class.
        boolean set_silent = false ; //

        NotificationManager mNM = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= 23) {
            if (!isNotificationPolicyAccessGranted(mNM)) {
                set_silent = false;
            } else {
                set_silent = true;
            }
        } else {
            set_silent = true ;
        }

        // Reloads settings and refreshes the instance fields that Notify reads for sound and
        // content text.
        settings = PreferenceManager.getDefaultSharedPreferences((Context) context.getApplicationContext());
        bMuteRingtone = settings.getBoolean("bMuteRingtone",false); // this is to not make any sound on the ringer
        bShowAutoSilentInNotificationBar = settings.getBoolean("bShowAutoSilentInNotificationBar",true);

        String val_string ;

// set silent alarm
        boolean ringer_silent_start = false ;
        boolean notification_only = false ;
        boolean auto_ringer_silent_enable = false;
        boolean bVibrateWhenSilent = false ;//: vibrate effect when silent
        boolean bShowMsg = true ;//:= showing message when change ringer mode. Show toast msg when turn on / off

        // Set elsewhere to request a silent period starting at the stored RingerSilentStart time.
        ringer_silent_start = getBoolean("ringer_silent_start", false);
        notification_only = getBoolean("notification_only", false);//notification or silent phone

        auto_ringer_silent_enable = getBoolean("ringer_silent", false); //enable auto silent
        bVibrateWhenSilent = settings.getBoolean("bVibrateWhenOnSilent", false); //vibrate
        bShowMsg = settings.getBoolean("bShowRingerModeChangeStatus", true);

// alarm to begin the silent mode
        if (ringer_silent_start) {

            Log.d(TAG,"alarm received ringer_silent_start=true");

            long time_lapse = System.currentTimeMillis();
            double val = Double.valueOf(getString("RingerSilentStart", "0"));

            Log.d(TAG,"time_lapse="+String.valueOf(time_lapse));
            Log.d(TAG,"val="+String.valueOf(val));
            // Positive while the start time lies in the future; for example a start 5000 ms in the
            // past gives -5.0, so silence begins.
            double val_diff = ((val) - time_lapse)/1000.0 ;

            Log.d(TAG,"val_diff="+String.valueOf(val_diff));

            if(val_diff<=0) {
                val_string = settings.getString("prefAutoRingerSilentMinute", "25");
                // Integer.valueOf throws on a non-numeric preference; the exception reaches the
                // constructor's catch, which logs it.
                int delay_time = Integer.valueOf(val_string);

                if (set_silent) {
                    AudioManager aManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                    // The mode is set to normal first, then to silent or vibrate depending on
                    // bVibrateWhenSilent.
                    aManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

                    if (!bVibrateWhenSilent) {
                        aManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);

                    } else {
                        aManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    }
                }

                String my_app_name = context.getResources().getString(R.string.app_name);

                if (bShowMsg) showMsg(my_app_name + ":>Ringer Mode Silent!");

                // time at which the silent period ends
                long silent_end = System.currentTimeMillis() + (60 * delay_time * 1000);

                // The start flag is cleared so later runs do not restart the period, and the end
                // limit is stored before ringer_silent is enabled.
                putBoolean("ringer_silent_start", false);
                putBoolean("notification_only", false);//notification or silent phone

                putString("RingerSilentDurationLimit", String.valueOf(silent_end));
                putBoolean("ringer_silent", true); //enable auto silent

                Log.d(TAG,"set ringer to silent");

                Intent intent2 = new Intent("SILENT_MODE");
                context.sendBroadcast(intent2);

                Uri alert = null;

                String ringer_path = settings.getString("ring_path","");
                if(ringer_path.length()==0) {
                    alert = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
                }else {
                    if (ringer_path.equals("silent"))
                        alert = null;
                    else
                        alert = Uri.parse(ringer_path);
                }

                String notification_content = "Start for " + String.valueOf(delay_time) + " minutes" ; //Silent Mode

                String city = settings.getString("CITY", "");
                // Forcing the flag makes the end check below run in the same call; with 25 minutes
                // it computes about -1470 seconds and does nothing, while 0 minutes ends at once.
                auto_ringer_silent_enable = true;
                Notify(context, city, alert, "Auto silent mode", notification_content ,0.0);

            }
        }

// alarm to end the silent mode
        if (auto_ringer_silent_enable) {

            Log.d(TAG,"alarm received auto_ringer_silent_enable=true");
            long time_lapse = System.currentTimeMillis();

            Log.d(TAG, "time_lapse="+String.valueOf(time_lapse));

            double val = Double.valueOf(getString("RingerSilentDurationLimit", "0"));
            Log.d(TAG,"val="+String.valueOf(val));

            // This margin is 30 seconds, compared with 3 seconds in the constructor; a limit 10
            // seconds away gives (30000 - 10000) / 1000 = 20, so the period ends.
            double val_diff = ((time_lapse) -(val-30000))/1000.0 ;
            Log.d(TAG,"val_diff="+String.valueOf(val_diff));

            if(val_diff>=0) {
                putBoolean("ringer_silent", false);

                if (notification_only) {
                    putBoolean("notification_only", false);
                }

                Uri alert = null;

                String ringer_path = settings.getString("ring_path", "");
                if (ringer_path.length() == 0) {
                    alert = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
                } else {
                    if (ringer_path.equals("silent"))
                        alert = null;
                    else
                        alert = Uri.parse(ringer_path);
                }

                String notification_content = "Auto silent mode ends"; //not silent

                if(notification_only) {
                    notification_content = "Silent notification ends";
                }

                Notify(context, settings.getString("CITY", ""), alert, "Auto silent mode", notification_content, 0.0);

                if(set_silent) {
                    AudioManager aManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                    // Unlike the constructor's version, there is no catch here, so a
                    // SecurityException is caught by the constructor's surrounding try.
                    aManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

                    String my_app_name = context.getResources().getString(R.string.app_name);
                    if(notification_only) {
                        if(bShowMsg) showMsg(my_app_name + ":>Notification normal!");
                    }else {
                        if(bShowMsg) showMsg(my_app_name + ":>Ringer mode normal!");
                    }
                }

                Log.d(TAG,"set ringer to normal");

                Intent intent2 = new Intent("SILENT_MODE");
                context.sendBroadcast(intent2);
            }
        }else {
            Log.d(TAG,"alarm received auto_ringer_silent_enable=false");
        }
    }

    /**
     * Content becomes the title and Locality the text, with mAutoSlient appended when non-empty;
     * delay_val is a number of seconds added to the displayed time. Routing: below API 16 it
     * builds inline, API 26 and above use sendNotificationSilent, and the rest use NotifyAPI16.
     */
    public boolean Notify(Context context, String Locality,Uri alert,String Content,String mAutoSlient,
                          double delay_val) {

        // getPendingIntent returns null in this class, so the notification gets no content intent.
        PendingIntent contentIntent = getPendingIntent(context,0);
        NotificationManager mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        Log.d(TAG,"Build.VERSION.SDK_INT="+String.valueOf(Build.VERSION.SDK_INT));

        if(Build.VERSION.SDK_INT<16) {
            Notification.Builder notificationBuilder = new Notification.Builder(context);
            notificationBuilder.setContentIntent(contentIntent);
            notificationBuilder.setSmallIcon(R.drawable.appicon);
            notificationBuilder.setWhen(System.currentTimeMillis()+ (long)(1000.0*delay_val));
            notificationBuilder.setAutoCancel(true);
            if(bEnableVibrate) {
                notificationBuilder.setVibrate(new long[]{500, 500, 500, 500, 500, 500, 500, 500, 500});
            }
            if(bMuteRingtone) {
                notificationBuilder.setSound(null);
            }else {
                notificationBuilder.setSound(alert);
            }

            notificationBuilder.setContentTitle(Content);
            notificationBuilder.setContentText(Locality);

            // A non-empty status replaces the text with "Locality, Silent mode:status", for
            // example "CityX, Silent mode:Auto silent mode ends".
            if(mAutoSlient.length()>0) {
                notificationBuilder.setContentText(Locality+", Silent mode:"+mAutoSlient);
            }

            notificationBuilder.setContentInfo(getStringResourceByName(context, "app_name"));

            mNM.notify(MOOD_NOTIFICATIONS, notificationBuilder.build());
        }else {

            if (android.os.Build.VERSION.SDK_INT >= 26) {
                sendNotificationSilent(mNM, context, Locality, alert, Content, mAutoSlient, contentIntent, delay_val);
            } else {
                NotifyAPI16(mNM, context, Locality, alert, Content, mAutoSlient, contentIntent, delay_val);

            }

        }
        return true;
    }

    /**
     * Returns 0 in this class, so the constructor never builds the widget update intent.
     */
    public int count_widget(Context context)
    {
        return 0;
    }

    public Intent getUpdateService(Context context) {

        return null ;

    }

    public PendingIntent getActivity(Context context) {

        return null ;

    }

    /**
     * Returns null in this class; Notify passes the result on as the content intent.
     */
    public PendingIntent getPendingIntent(Context context,int iValue) {
        return null ;
    }

    public Intent getLocationService(Context context) {

        return null ;
    }

    public Intent getLocationReceiver(Context context) {
        return null ;
    }


    /**
     * Has no body in this class; the constructor passes every service intent through this call.
     */
    public void startForegroundService(Context context,Intent service) {

    }

    /**
     * Returns false in this class, which blocks ringer changes on API 23 and above in both the
     * constructor and check_ringer_mode.
     */
    public boolean isNotificationPolicyAccessGranted(NotificationManager n) {
        return false;
    }

    private void sendNotificationSilent(NotificationManager mNM, Context context,String Locality,Uri alert,String Content,String mAutoSlient, PendingIntent contentIntent,double delay_val) {

        Notification.Builder mBuilder;
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        int notification_icon = R.drawable.appicon;

        if (Build.VERSION.SDK_INT >= 21) {
            notification_icon = R.drawable.appicon;
        }

        if (android.os.Build.VERSION.SDK_INT >= 26) {

            // getStringResourceByName returns an empty string if the resource is missing, so the
            // channel id and name depend on those string resources.
            String CHANNEL_ID = getStringResourceByName(context, "default_notification_channel_id");// The id of the channel.
            CharSequence name = getStringResourceByName(context, "app_name");// The user-visible name of the channel.
            int importance = NotificationManager.IMPORTANCE_HIGH;

            android.app.NotificationChannel mChannel = new android.app.NotificationChannel(CHANNEL_ID, name, importance);

// Configure the notification channel.
            mChannel.setDescription(Locality);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.BLUE);
            mChannel.setShowBadge(true);

            // The channel is created with IMPORTANCE_HIGH, lights and a badge before its vibration
            // pattern and sound are set on the object.
            mNM.createNotificationChannel(mChannel);

            if(bEnableVibrate) {
                mChannel.setVibrationPattern(new long[]{500, 500, 500, 500, 500, 500, 500, 500, 500});
            }

            if(bMuteRingtone) {
                mChannel.setSound(null,null);
            }else {
                mChannel.setSound(alert,null);
            }

            Notification notification ;
            // The extra status text is shown only when mAutoSlient is non-empty and
            // bShowAutoSilentInNotificationBar is true; otherwise only the title is shown.
            if(mAutoSlient.length()>0) {
                if(bShowAutoSilentInNotificationBar ) {
                    String new_content = Locality + ", Silent mode:" + mAutoSlient;

                    // The time shown is offset by delay_val seconds; for example 2.5 gives now +
                    // 2500 ms.
                    notification = new Notification.Builder(context, CHANNEL_ID)
                            .setContentTitle(Content)
                            .setContentText(new_content)
                            .setSmallIcon(notification_icon)
                            .setAutoCancel(true)
                            .setWhen(System.currentTimeMillis() + (long) (1.0 * delay_val * 1000))
                            .setShowWhen(true)
                            .setContentIntent(contentIntent)
                            .build();
                }else {
                    notification = new Notification.Builder(context, CHANNEL_ID)
                            .setContentTitle(Content)
                            .setSmallIcon(notification_icon)
                            .setAutoCancel(true)
                            .setWhen(System.currentTimeMillis() + (long) (1.0 * delay_val * 1000))
                            .setShowWhen(true)
                            .setContentIntent(contentIntent)

                            .build();
                }
            }else {
                notification = new Notification.Builder(context, CHANNEL_ID)
                        .setContentTitle(Content)
                        .setSmallIcon(notification_icon)
                        .setAutoCancel(true)
                        .setWhen(System.currentTimeMillis() + (long) (1.0 * delay_val * 1000))
                        .setShowWhen(true)
                        .setContentIntent(contentIntent)

                        .build();
            }

            mNM.notify(MOOD_NOTIFICATIONS, notification);

        }else {

            // This branch ignores alert and the mute option and always uses the default
            // notification sound URI.
            mBuilder = new Notification.Builder(context)
                    .setSmallIcon(notification_icon)
                    .setContentTitle(Content)
                    .setContentText(getStringResourceByName(context,"app_name"))
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setWhen(System.currentTimeMillis() + (long) (1.0 * delay_val * 1000))
                    .setShowWhen(true)
                    .setContentIntent(contentIntent)
                    .setLights(Color.BLUE, 3000, 3000);

            mNM.notify(MOOD_NOTIFICATIONS, mBuilder.build());

        }
    }

    /**
     * Applies the vibration and sound options like the pre-16 path in Notify, but shows a
     * non-empty status through BigTextStyle only when bShowAutoSilentInNotificationBar is true.
     */
    void NotifyAPI16(NotificationManager mNM,Context context,String Locality,Uri alert,String Content,String mAutoSlient,
                     PendingIntent contentIntent,double delay_val)
    {

        Notification.Builder notificationBuilder = new Notification.Builder(context);
        notificationBuilder.setSmallIcon(R.drawable.appicon);
        notificationBuilder.setWhen(System.currentTimeMillis()+ (long)(1.0*delay_val*1000));
        notificationBuilder.setAutoCancel(true);
        if(bEnableVibrate) {
            notificationBuilder.setVibrate(new long[]{500, 500, 500, 500, 500, 500, 500, 500, 500});
        }
        if(bMuteRingtone) {
            notificationBuilder.setSound(null);
        }else {
            notificationBuilder.setSound(alert);
        }

        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setContentTitle(Content);
        notificationBuilder.setContentText(Locality);


        notificationBuilder.setContentInfo(getStringResourceByName(context,"app_name"));

        if(mAutoSlient.length()>0) {
            if(bShowAutoSilentInNotificationBar) {
                String new_content = Locality + ", Silent mode:" + mAutoSlient;

                // BigTextStyle shows the combined "Locality, Silent mode:status" string when the
                // notification is expanded, while the collapsed text stays as Locality.
                Notification notif = new Notification.BigTextStyle(notificationBuilder).bigText(new_content).build();

                mNM.notify(MOOD_NOTIFICATIONS, notif);

            }else {
                mNM.notify(MOOD_NOTIFICATIONS, notificationBuilder.build());
            }
        }else {
            mNM.notify(MOOD_NOTIFICATIONS, notificationBuilder.build());
        }
    }

    /**
     * getIdentifier returns 0 for an unknown name and getString(0) then throws; the catch turns
     * that into an empty string.
     */
    private String getStringResourceByName(Context context, String aString) {
        String packageName = context.getPackageName();

        String mValue = "";

        try {
            int resId = context.getResources().getIdentifier(aString, "string", packageName);
            mValue = context.getString(resId);
        }catch(Exception ex) {
        }

        return mValue ;
    }
}
