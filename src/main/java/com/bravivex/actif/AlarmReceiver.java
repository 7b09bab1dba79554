/*
 * Runs on each alarm broadcast to drive prayer-time alerts and automatic ringer silencing, then
 * usually arms the next alarm to itself. onReceive reads location and feature settings from the
 * default shared preferences and first finishes any pending silent-mode start or end recorded
 * there. It returns early, without re-arming, when the intent carries silent_mode_end. Otherwise
 * it asks DSolatCalc for the time to the next prayer and, inside the alert window, announces the
 * prayer through NotifyNow and AzanPlayService, or the pre-prayer alert through
 * CheckServerService. Preference keys such as CALL_WAKTU, AutoDownLoad, RingerSilentStart and
 * RingerSilentDuration carry state between broadcasts, so each run depends on what the previous
 * one stored.
 */
package com.bravivex.actif;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.bravivex.lib.DSolatCalc;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Values loaded into fields by onReceive are read by NotifyNow, NotifyAPI16, SilentNotifications
 * and CheckServerService, so those helpers must only run after onReceive has loaded the settings.
 */
public class AlarmReceiver extends BroadcastReceiver 
{
    /**
     * Request code of the PendingIntent used both to cancel and to arm the self-alarm; both calls
     * must use the same code, or the cancel would not match and alarms would pile up.
     */
    private static int ALARM_RECEIVER_ID=2000;
    private static int ALARM_RECEIVER_ID_EXACT=2001;
	/**
	 * Notification id shared by every notification posted here, so a new prayer, pre-alert or
	 * silent-mode notice replaces the one already shown.
	 */
	private static int MOOD_NOTIFICATIONS = 1000;
	private static int SILENT_NOTIFICATIONS = 1001;

	/**
	 * Static, so CheckServerService reads the same preferences instance that onReceive loaded;
	 * onReceive must assign it before any helper uses it.
	 */
	static SharedPreferences settings;
	static SharedPreferences.Editor editor;

	/**
	 * Location and offset fallbacks used when the LAT, LONG, HEIGHT2 or GMT2 preferences cannot be
	 * parsed; they are copied into DSolatCalc before each calculation.
	 */
	private float GLT = 3.1587f; private float GBT = (float) 101.7; private float GMT = 8; private float HGT = 0.0f;
	/**
	 * Pre-alert window in seconds; onReceive replaces it with the per-prayer Pre...Duration value
	 * times 60.
	 */
	private float prior_alert = 360;
	private int alert_limit = 30; private double alert_val = 0;
	/**
	 * Master switch read from AZANNOTIFY. onReceive clears it for Friday Zohor or a daily disable,
	 * which also suppresses the pre-alert sound in CheckServerService.
	 */
	private boolean azan_notify=false;
	private String AzanFile = "";
	
	private boolean prefAutoRingerSilent = false;
    /**
     * Length of the automatic silent period in minutes; per prayer it comes from a key made of
     * prefAutoRingerSilentMinute plus the prayer name.
     */
    private int prefAutoRingerSilentMinute=15;
    /**
     * Minutes to wait after the prayer before silencing; 0 silences at once, and a positive value
     * defers the start through RingerSilentStart.
     */
    private int prefAutoSilentStart=1;

	private boolean bShowRingerModeChangeStatus = true;
	
	private boolean set_alarm_manager = true;	
	private boolean prefAutorotatetheme = true;	
	private boolean bMuteRingtone = false;
	private boolean bRingToneShortCall = false;	
	private boolean bMuteAzan = false;	
	private boolean bShowAutoSilentInNotificationBar = true;
	private boolean pefDailyEnabled=false;
	private boolean pefDailyPreEnabled=false;
	/**
	 * English day name built from DAY_OF_WEEK and appended to preference keys for per-weekday
	 * overrides; CheckServerService reads it too, so onReceive must set it first.
	 */
	private String weekDay="";
	/**
	 * Set in onReceive before showMsg and NotifyNow use it.
	 */
	Context mContext=null;
	private boolean prefEnglish=true;
    private boolean prefMutiaraKata = false;
    
    private boolean prefDisableAzanFriday = false;
    private boolean prefDisableNotificationFriday = false;
    
    private boolean bVibrateWhenOnSilent=false;
	private boolean bEnableMondayAndThursdayOnly = false;
    
    /**
     * Hijri day, month and year written by gregorian_to_hijri and read by the Sahur day rules in
     * onReceive.
     */
    private int h_d;
    private int h_m;
    private int h_y;
    /**
     * Read from FIRST_TIME; while it is 0, no AzanPlayService is started.
     */
    private int first_time;
    
    private String countrycode = "MY";
   
	/**
	 * Created anew in each onReceive; its WaktuStr, LapseStr, lapse_time and hijri_offset fields
	 * are read after CalcSolatTime calls.
	 */
	DSolatCalc solatcalc = null;

	/**
	 * Shows a long toast centred on screen with the default offsets halved; it uses mContext, so
	 * it only works after onReceive has set it.
	 */
	private void showMsg(String aMsg)
	{
            Toast toast = Toast.makeText(mContext, aMsg, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, toast.getXOffset()/2, toast.getYOffset()/2);
            toast.show();
	}
	

	/**
	 * Looks up a string resource by name at runtime. An unknown name makes getIdentifier return 0
	 * and getString throw, and the catch turns that into an empty string, so callers get "" rather
	 * than an exception.
	 */
	private String getStringResourceByName(Context context, String aString) {
	   String packageName = context.getPackageName();
       String str="";
       
       try
       {
    	   int resId = context.getResources().getIdentifier(aString, "string", packageName);
    	   str=context.getString(resId);
       }
       catch(Exception e)
       {
    	   str="";
       }
       return str;
      
	}
	
	
	
    /**
     * Converts a Gregorian date (month 1 to 12) to the tabular Hijri calendar through the Julian
     * Day Number and stores the result in h_y, h_m and h_d instead of returning it. All arithmetic
     * is integer division truncating toward zero, which the formulas depend on.
     */
    private void gregorian_to_hijri(int intYear, int intMonth, int intDay) 
    {
        int intYyyy, intMm, intDd, intJd;
        int intL, intN, intJ;
        int intHMm, intHYyyy, intHDd;

        float floatIntJd=0;
        
        // calculate Julian Day for the gregorian date intYyyy, intMm, intDd
        intYyyy = intYear;
        intMm = intMonth;
        intDd = intDay;
        // are we in Gregorian calendar?
        if ((intYyyy > 1582) || ((intYyyy == 1582) && ((intMm > 10) || ((intMm == 10) && (intDd > 14)))))
        {

          // (intMm - 14) / 12 is -1 for January and February and 0 otherwise, which moves those
          // two months to the end of the previous year.
          intJd = ((1461 * (intYyyy + 4800 + ((intMm - 14) / 12))) / 4) + ((367 * (intMm - 2 - 12 * ((intMm - 14) / 12))) / 12) - ((3 * ((intYyyy + 4900 + ((intMm - 14) / 12)) / 100)) / 4) + intDd - 32075;
        }
        else
        {
          intJd = 367 * intYyyy - ((7 * (intYyyy + 5001 + ((intMm - 9) / 7))) / 4) + ((275 * intMm) / 9) + intDd + 1729777;
        }

        floatIntJd = intJd;

        // Julian Day -> Hijri date
        intL = (int) floatIntJd - 1948440 + 10632;
        intN = (intL - 1) / 10631;
        intL = intL - 10631 * intN + 354;
        intJ = ((10985 - intL) / 5316) * ((50 * intL) / 17719) + (intL / 5670) * ((43 * intL) / 15238);
        intL = intL - ((30 - intJ) / 15) * ((17719 * intJ) / 50) - (intJ / 16) * ((15238 * intJ) / 43) + 29;

        // For a remainder intL of 289, the month is 24*289/709 = 9 and the day is 289 - 6381/24 =
        // 289 - 265 = 24.
        intHMm = (24 * intL) / 709;
        intHDd = intL - ((709 * intHMm) / 24);
        // Year combines the full 30-year cycles with the year index intJ inside the current cycle.
        intHYyyy = (30 * intN) + intJ - 30;

        h_y=intHYyyy;
        h_m=intHMm;
        h_d=intHDd;
        return;
    }

    


	/**
	 * Posts the silent-mode start or end notice unless bShowAutoSilentInNotificationBar is off. It
	 * reuses MOOD_NOTIFICATIONS, so it replaces any prayer notification still shown, and
	 * bMuteRingtone drops the sound while keeping the vibration.
	 */
	void SilentNotifications( Context context, Uri alert, String Title, String Content )
	{
		if (!bShowAutoSilentInNotificationBar)
		{
			return;
		}

		NotificationManager mNM;
		mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.appicon);
		builder.setWhen(System.currentTimeMillis());
		builder.setAutoCancel(true);
		builder.setVibrate(new long[]{500, 500, 500, 500, 500,500,500,500,500});
		if (bMuteRingtone)
			builder.setSound( null );
		else
			builder.setSound( alert );
		// Tapping the notice opens MainActivity.
		PendingIntent pandingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class),0);
		builder.setContentIntent(pandingIntent);
		builder.setContentTitle(Title);
		builder.setContentText(Content);
		builder.setContentInfo(getStringResourceByName(context,"app_name"));

		mNM.notify(MOOD_NOTIFICATIONS, builder.build());
	}




	
	/**
	 * Handles both the self-scheduled alarm and any broadcast aimed at this receiver. Order
	 * matters: the deferred-start step runs before the end check, so a start just performed writes
	 * a fresh RingerSilentDuration that the end check then sees as still pending. silent_mode_end
	 * returns before the prayer logic and before any alarm is re-armed.
	 */
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		if (intent.getBooleanExtra("exact", false)) {
			Log.d("WS", "Alarm Received exact=true");
		} else {
			Log.d("WS", "Alarm Received exact=false");
		}

		// Extra that only restores normal ringer mode; the early return below skips rescheduling.
		boolean silent_mode_end = intent.getBooleanExtra("silent_mode_end", false);
		
		Calendar cal = Calendar.getInstance();
	    int day = cal.get(Calendar.DAY_OF_YEAR);
		// Preferences are reloaded on every broadcast, so changes made in the app apply at the
		// next alarm.
		settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		first_time = settings.getInt("FIRST_TIME", 0);
	    
		//Prayer Times Setting.
	    String CalcMethod = settings.getString("CALCMETHOD", "0");
		prefEnglish = settings.getBoolean("prefEnglish", true);
		bMuteAzan = settings.getBoolean("bMuteAzan", false);
		bMuteRingtone = settings.getBoolean("bMuteRingtone", false);
		bRingToneShortCall = settings.getBoolean("bRingToneShortCall", false);
		countrycode = settings.getString("countrycode", "MY");
		prefAutorotatetheme = settings.getBoolean("prefAutorotatetheme", false);
		
		// A parse failure leaves the earlier field values (at first the defaults above) in place
		// instead of aborting the broadcast.
		try
		{
			GLT = Float.valueOf(settings.getString("LAT", "3.1597"));
			GBT = Float.valueOf(settings.getString("LONG", "101.70000"));
			HGT  = Float.valueOf(settings.getString("HEIGHT2", "0"));
			GMT = Float.valueOf(settings.getString("GMT2", "8"));
		}
		catch(Exception e)
		{
			
		}

		// ringer_normal is set on the alarm this receiver arms when a silent step is pending; it
		// forces the end check even when the ringer_silent preference is false.
		boolean ringer_normal = intent.getBooleanExtra("ringer_normal", false);
		boolean notification_only = intent.getBooleanExtra("notification_only", false);

		// The extra can only turn notification_only on; otherwise the stored preference decides.
		if (!notification_only)
		{
			notification_only = settings.getBoolean("notification_only", false);
		}


		boolean ringer_silent = settings.getBoolean("ringer_silent", false);

		if (ringer_normal)
		{
			ringer_silent = ringer_normal;
		}

		boolean ringer_silent_start = settings.getBoolean("ringer_silent_start", false);

		prefAutoRingerSilent = settings.getBoolean("prefAutoRingerSilent", true);
		bVibrateWhenOnSilent = settings.getBoolean("bVibrateWhenOnSilent", false);
		prefDisableAzanFriday = settings.getBoolean("prefDisableAzanFriday", false);
		prefDisableNotificationFriday = settings.getBoolean("prefDisableNotificationFriday", false);
		bShowAutoSilentInNotificationBar = settings.getBoolean("bShowAutoSilentInNotificationBar", true);
		prefMutiaraKata  = settings.getBoolean("prefMutiaraKata", true);
		prefEnglish = settings.getBoolean("prefEnglish" , true);
		bShowRingerModeChangeStatus = settings.getBoolean("bShowRingerModeChangeStatus", true);
		bEnableMondayAndThursdayOnly = settings.getBoolean("bEnableMondayAndThursdayOnly", false);
		
			
		azan_notify = settings.getBoolean("AZANNOTIFY", true);
		
	
		
		TimeZone currentTimeZone = TimeZone.getDefault();
		Date CurrentTime = new Date();
		

		//Set default limit 
		alert_limit = 1;
		String co_ords_city = settings.getString("CITY", "");
		Log.d("WS", "Location="+String.valueOf(GBT));
		
		
		mContext = context;
		
		double time2solat=0;

		String WaktuStr="";
		// seconds until the pending silent mode step (start or end), 0 when none
		double val_diff = 0;
		
		
		// Deferred silent start: RingerSilentStart holds the wall-clock millisecond at which
		// silencing was scheduled to begin.
		if (ringer_silent_start) {
			Log.d("WS", "alarm received ringer_silent_start=true");
			long time_lapse = System.currentTimeMillis();

			double val = Double.valueOf(settings.getString("RingerSilentStart", "0"));
			Log.d("WS", "time_lapse=" + String.valueOf(time_lapse));
			Log.d("WS", "val=" + String.valueOf(val));

			// Milliseconds to seconds: a start 5 minutes away gives 300, and zero or less means
			// the start is due now.
			val_diff = (val - time_lapse) / 1000.00;

			Log.d("WS", "val_diff=" + String.valueOf(val_diff));

			if (val_diff <= 0d) {

				// Reads the generic minute count stored when the start was scheduled; a
				// non-numeric value throws out of onReceive.
				prefAutoRingerSilentMinute = Integer.valueOf(settings.getString("prefAutoRingerSilentMinute", "25"));

				AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

				alert_limit = prefAutoRingerSilentMinute;

				// bVibrateWhenOnSilent picks vibrate instead of full silence.
				if (!bVibrateWhenOnSilent) {
					audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
				} else {
					audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
				}

				String Package = mContext.getResources().getString(R.string.app_name).toString();
				if (bShowRingerModeChangeStatus) {
					showMsg(Package + ":>Ringer Mode Silent!");
				}

				time_lapse = System.currentTimeMillis();
				// From here val_diff is the silent length in seconds, so the alarm armed at the
				// end wakes no later than the smaller of this and 180 seconds to check for the
				// end.
				val_diff = prefAutoRingerSilentMinute * 60.0;


				editor = settings.edit();
				editor.putBoolean("ringer_silent_start", false);
				editor.putBoolean("notification_only", false);




				// End time in wall-clock milliseconds: 25 minutes adds 25*60*1000 = 1,500,000. The
				// int product overflows only past about 35,791 minutes.
				editor.putString("RingerSilentDuration", String.valueOf(time_lapse + (prefAutoRingerSilentMinute * 60 * 1000)));
				// Hands over to the end check: ringer_silent true and ringer_silent_start false.
				editor.putBoolean("ringer_silent", true);
				editor.commit();

				Log.d("WS", "set ringer to silent");

				// An action-only SILENT_MODE broadcast is sent after each change of the silent
				// state.
				Intent intentFinishSilentMode = new Intent("SILENT_MODE");
				mContext.sendBroadcast(intentFinishSilentMode);

				// An empty path means the system default notification sound, the literal "silent"
				// means no sound, and anything else is parsed as a URI; the same rule is repeated
				// wherever a ringtone is chosen.
				String strRingerPath = settings.getString("ring_path", "");
				Uri alert = null;
				if (strRingerPath.length() == 0) {
					alert = RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_NOTIFICATION);
				} else {
					if (strRingerPath.equals("silent")) {
						alert = null;
					} else {
						alert = Uri.parse(strRingerPath);
					}
				}

				SilentNotifications( context, alert, "Auto silent mode", "Start for "+String.valueOf(prefAutoRingerSilentMinute)+" minutes" );
				// Makes the block below run the end check at once; with the fresh duration,
				// val_diff comes out positive, so silence is kept.
				ringer_silent = true;
			}

			
		}
		
		
		// Silent-period end check, entered from the stored flag, the ringer_normal extra or the
		// start step above.
		if ( ringer_silent  )
		{	
			Log.d("WS", "alarm received auto_ringer_silent_enable=true");

			long time_lapse = System.currentTimeMillis();
			Log.d("WS", "time_lapse="+String.valueOf(time_lapse));
			
			// RingerSilentDuration is the wall-clock end in milliseconds, written when silencing
			// was scheduled.
			double val = Double.valueOf(settings.getString("RingerSilentDuration", "25"));
			Log.d("WS", "val="+String.valueOf(val));
			
			val_diff = (val-time_lapse)/1000.00;
			
			Log.d("WS", "val_diff="+String.valueOf(val_diff));
			
			// Period over: the flags are cleared first, then the notice is posted, normal ringer
			// mode restored and the change reported.
			if (val_diff<=0d)
			{
				editor = settings.edit();
				editor.putBoolean("ringer_silent", false);
				// notification_only is also cleared in preferences, so the next prayer is handled
				// normally.
				if (notification_only)
				{
					editor.putBoolean("notification_only", false);
				}
				editor.commit();

				String strRingerPath = settings.getString("ring_path", "");
				Uri alert=null;
				if (strRingerPath.length()==0)
				{
					alert = RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_NOTIFICATION);
				}
				else
				{
					if (strRingerPath.equals("silent"))
					{
						alert =null;
					}
					else
					alert = Uri.parse(strRingerPath);
				}

				// The text tells apart a silent-notification period from a full auto-silent
				// period.
				String msg = "Auto silent mode ends";
				if (notification_only)
				{
					msg = "Silent notification ends";
				}

				SilentNotifications( context, alert, "Auto silent mode", msg );

				AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
				audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

				String Package = mContext.getResources().getString(R.string.app_name).toString();

				if (notification_only)
				{
					if (bShowRingerModeChangeStatus) {
						showMsg(Package + ":>Notification normal!");
					}
					notification_only=false;
				}
				else
				{
					if (bShowRingerModeChangeStatus) {
						showMsg(Package + ":>Ringer mode normal!");
					}
				}
				Log.d("WS", "set ringer to normal");

				Intent intentFinishSilentMode = new Intent("SILENT_MODE");
				mContext.sendBroadcast(intentFinishSilentMode);
			}
			
		}
		else
		{
			Log.d("WS", "alarm received auto_ringer_silent_enable=false");
		}
		
		// Unlike the ringer_silent path, this extra restores normal mode without touching
		// preferences and returns before any alarm is re-armed.
		if (silent_mode_end)
		{
			Log.d("WS", "silent_mode_end");
			AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

			String Package = mContext.getResources().getString(R.string.app_name).toString();

			if (bShowRingerModeChangeStatus) {
				showMsg(Package + ":>Ringer mode normal!");
			}
			Log.d("WS", "set ringer to normal");
			return;
		}

		// A fresh calculator per broadcast, loaded with the location and offset read above;
		// day_cache is set before the first CalcSolatTime call.
		solatcalc = new DSolatCalc(context);
		
		solatcalc.calc_GLT = GLT;
		solatcalc.calc_GBT = GBT;
		solatcalc.GMT = GMT;
		solatcalc.HGT = HGT;
		solatcalc.day_cache = true;
		

		// ALERTPRIOR2 holds minutes; an unparsable value is rewritten to 10 so later broadcasts
		// can parse it.
		String strAlertPrior = settings.getString("ALERTPRIOR2", "10");
		try
		{
		    alert_val = Double.valueOf(strAlertPrior);
		}
		catch(Exception e)
		{
			editor = settings.edit();
			editor.putString("ALERTPRIOR2","10");
			editor.commit();
			alert_val=10;
		}
		//check to make sure it will not hit the maximum. (30 minutes)

		if (alert_val > 30)
			alert_val = 30;
		// Minutes to seconds, so 10 becomes 600; this value is replaced at the Pre...Duration step
		// below before anything reads it.
		prior_alert = ((float)alert_val*(float)60);
		
		
		
		
		
		// hijri_offset days are added to today before conversion, so the Hijri date follows the
		// calculator's day offset.
		Calendar c2 = Calendar.getInstance();
		c2.add(Calendar.DATE,solatcalc.hijri_offset);
		
		
		gregorian_to_hijri(c2.get(Calendar.YEAR), c2.get(Calendar.MONTH)+1,c2.get(Calendar.DAY_OF_MONTH));
		
		
		
		Calendar c = Calendar.getInstance();
		Intent intent_alarm = new Intent(context.getApplicationContext(), AlarmReceiver.class);
		
		c.setTimeInMillis(System.currentTimeMillis());

		// The result is used as seconds until the next prayer, whose name is read from
		// solatcalc.WaktuStr right after the call.
		time2solat = solatcalc.CalcSolatTime(true, mContext, 0, 0, 0,"alarm" ,true);
		
		WaktuStr = solatcalc.WaktuStr;
		
		// Adds 8 seconds before rounding down, matching the slack in the window test below: 592
		// seconds gives (592+8)/60 = 10 minutes.
		int minute2solat = (int)Math.floor((time2solat + 8) / 60);
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; the name then becomes part of
		// per-weekday keys such as prefDailyZohorMonday.
		int dow = c.get(Calendar.DAY_OF_WEEK);
        
        
		if (2 == dow)
		{
			weekDay = "Monday";
		}
		else if(3 == dow)
		{
			weekDay = "Tuesday";
		}				
		else if(4 == dow)
		{
			weekDay = "Wednesday";
		}
		else if(5 == dow)
		{
			weekDay = "Thursday";
		}
		else if(6 == dow)
		{
			weekDay = "Friday";
		}
		else if(7 == dow)
		{
			weekDay = "Saturday";
		}
		else if(1 == dow)
		{
			weekDay = "Sunday";
		}
		
		String PreTimeStr ="";
		
		Log.d("WS", "time2solat="+String.valueOf(time2solat)+" seconds >>> " + String.valueOf(minute2solat) + " minutes solat=" + WaktuStr+ " "+weekDay);

		// Friday (6) Zohor uses the Jumaat pre-alert duration, whose default is 30 minutes instead
		// of 10.
		if (dow==6 && WaktuStr.equals("Zohor"))
		{
			PreTimeStr = settings.getString("PreJumaatDuration", "30");
		}
		else
		{
		    PreTimeStr = settings.getString("Pre" + WaktuStr + "Duration", "10");
		}

        // Per-prayer, per-weekday override switch; the disable keys read later only count when it
        // is on.
        pefDailyEnabled = settings.getBoolean("prefDaily"+WaktuStr+weekDay, false);

		if (settings.getBoolean("prefDisableAutoSilent"+WaktuStr+weekDay, false))
		{
			if (pefDailyEnabled)
			{
				prefAutoRingerSilent = false;
			}
		}
		
		// Minutes to seconds, so "10" becomes 600; a non-numeric stored duration throws here.
		prior_alert = Float.valueOf(PreTimeStr)*(float)60;
		
		
		// CALL_WAKTU keeps the name of the last prayer announced, so a prayer already announced is
		// not announced twice.
		String call_waktu = settings.getString("CALL_WAKTU", "");
		String lcall="";
		
		boolean no_call=false;
		// lcall only feeds the log line below.
		if (call_waktu.equals(solatcalc.LapseStr))
		{
			lcall = "Called!";
		}
		else
		{
			lcall = "Not Call!";
		}
		if (call_waktu.equals(WaktuStr))
		{
			no_call=true;
		}
		
		Log.d("WS", "prior_alert="+String.valueOf(prior_alert)+" lapse="+String.valueOf(solatcalc.lapse_time)+" lapse WaktuStr="+String.valueOf(solatcalc.LapseStr)+" Last="+lcall);

		double alarm_time;
		double true_time2solat;
		boolean ringer_normal_next = false;

		// Enter the alert path when the next prayer is within the pre-alert window plus 8 seconds
		// of slack (608 seconds for a 10-minute window), or when a prayer passed less than 180
		// seconds ago.
		if (((time2solat <= (prior_alert+8)))||(solatcalc.lapse_time<180/*For Cron*/)) 
		{
			double time_lapse = solatcalc.CalcSolatTime(true, mContext, 0, 0, 0,"solat", true);
			boolean useLapse = false;

				// A prayer that just passed and was not yet announced takes priority; its elapsed
				// time is passed on negated, so the notification time points back to the prayer
				// itself.
				if (solatcalc.lapse_time<180 )
				{
					WaktuStr=solatcalc.LapseStr;
					if (!call_waktu.equals(WaktuStr))
					{
						time_lapse = -solatcalc.lapse_time;
						useLapse = true;
					}
				}
				else
				{
					WaktuStr = solatcalc.WaktuStr;
				}

				
				
				if (call_waktu.equals(WaktuStr))
				{
					no_call=true;
				} 


				
				

				// The display name comes from a string resource named after the prayer, with _en
				// for English and _id when countrycode is ID; a missing resource yields an empty
				// string.
				String Language="";

				if (prefEnglish)
				{
					Language=getStringResourceByName(context, WaktuStr+"_en");
				}
				else
				{	
					if (countrycode.equals("ID"))
					{
						Language = getStringResourceByName(context, WaktuStr+"_id");
					}
					else
					{	
						Language = getStringResourceByName(context, WaktuStr);
					}	
				}

				String arrive_text1="";
				String arrive_text2="";
	
				if (prefEnglish)
				{
					arrive_text1 = getStringResourceByName(context, "arrive_text_en");
					arrive_text2 = getStringResourceByName(context, "arrive_text2_en");
				}
				else
				{
					arrive_text1 = getStringResourceByName(context, "arrive_text");
					arrive_text2 = getStringResourceByName(context, "arrive_text2");
				}

				// Friday Zohor is shown under the Jumaat name.
				if (dow==6 && WaktuStr.equals("Zohor"))
				{
					Language = getStringResourceByName(context, "Jumaat");
					if (prefEnglish)
					{
						Language = getStringResourceByName(context, "Jumaat_en");
					}
				}

				String strRingerPath = settings.getString("ring_path", "");
				Uri alert=null;
				if (strRingerPath.length()==0)
				{
					alert = RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_NOTIFICATION);
				}
				else
				{
					if (strRingerPath.equals("silent"))
					{
						alert=null;
					}
					else
					alert = Uri.parse(strRingerPath);
				}
				

				String msg="";
				String arrive_str="";
				String AutoSilentContent="";
				boolean fire=false;

				

				// Announce at the prayer: within 30 seconds before it or up to 180 seconds after,
				// and only if CALL_WAKTU does not already hold this prayer.
				if (((time2solat <= 30)||(solatcalc.lapse_time<=180)||useLapse)&&!no_call)
				{

					// Recorded before anything else, so a repeat alarm in the next seconds sees
					// no_call and skips the announcement.
					editor = settings.edit();
					editor.putString("CALL_WAKTU", WaktuStr);
					editor.commit();
					
					// Imsak is left out here and handled in the else branch below with a plain
					// notification.
					if ((solatcalc.lapse_time <= 180 && !solatcalc.LapseStr.equals("Imsak"))||
					   (time2solat <= 30 && !WaktuStr.equals("Imsak")))
					{
						try
						{
							// Friday Zohor takes its silent length and start delay from the Jumaat
							// keys, defaulting to 60 minutes and a delay one minute longer than
							// stored.
							if (dow==6 && WaktuStr.equals("Zohor"))
				            {
								prefAutoRingerSilentMinute = Integer.valueOf(settings.getString("prefAutoRingerSilentMinuteJumaat", "60"));
								prefAutoSilentStart = Integer.valueOf(settings.getString("prefAutoSilentStartJumaat", "0"))+1;

								if (prefAutoSilentStart == 0)
									prefAutoSilentStart=1;

								if (prefDisableAzanFriday)
					        	{
					        		azan_notify = false;
					        	}
				            }
				            else
				            {
				            	prefAutoRingerSilentMinute = Integer.valueOf(settings.getString("prefAutoRingerSilentMinute"+WaktuStr, "25"));
				            	prefAutoSilentStart = Integer.valueOf(settings.getString("prefAutoSilentStart"+WaktuStr, "0"));

								// A stored delay of 0 becomes 1 minute.
								if (prefAutoSilentStart == 0)
									prefAutoSilentStart=1;

				            }
				            if (pefDailyEnabled&&( settings.getBoolean("prefDisableAzan"+WaktuStr+weekDay, false)))
				            {
				            	azan_notify = false;
				            }
						}
						catch(Exception e)
						{
							editor = settings.edit();
							if (dow==6 && WaktuStr.equals("Zohor"))
				            {
								editor.putString("prefAutoRingerSilentMinuteJumaat", "60");
				            }
				            else
				            {
				            	editor.putString("prefAutoRingerSilentMinute"+WaktuStr, "25");
				            }
							editor.commit();
						}
					
						Log.d("WS", "Uri10");
						
						alert_limit = 30;

						arrive_str = getStringResourceByName(context, "prayer_time_is");
						String arrive_str_en = getStringResourceByName(context, "prayer_time_is_en");
						if (prefEnglish)
						{
							arrive_str=arrive_str_en;
						}
		
						// The ringtone key is per prayer, such as ZohorRingTone; an empty value
						// keeps the ring_path choice made above.
						if (dow==6 && WaktuStr.equals("PreZohor"))
						{
							strRingerPath = settings.getString("PreJumaatRingTone", "");
						}
						else
						{
							strRingerPath = settings.getString(WaktuStr+"RingTone", "");
						}

						if (strRingerPath.length()>0)
						{
							if (strRingerPath.equals("silent"))
							{
								alert=null;
							}
							else
							alert = Uri.parse(strRingerPath);
						}
		
						msg = arrive_str + " " + Language;
						if (!bMuteRingtone)
						{
                            boolean bEnableAzan = settings.getBoolean("Enable"+WaktuStr+"AzanNotify" , true);
				            
                            Log.d("WS", "Short call=true");

                            boolean bMute = settings.getBoolean("bMute"+WaktuStr, false);
				            
				            // With bRingToneShortCall, a sound resource from this app's package
				            // replaces the ringtone whenever the full azan will not play because
				            // it is disabled or muted.
				            if ((bRingToneShortCall) && ((!azan_notify)||(!bEnableAzan)||bMuteAzan||bMute))
		                    {
		                    	alert = Uri.parse("android.resource://" + context.getPackageName() + "/2131755029");
		                    	if (prefAutoSilentStart==0)
				            		prefAutoSilentStart=1;
		                    }
	                    }
	 	                  
				                    		                      
			            // Azan playback and auto silence run here only when azan notifications are
			            // on and notification_only is off; otherwise the else branch still applies
			            // auto silence.
			            if ((azan_notify)&&(!notification_only))
		                {
			
			            	boolean bEnableAzan = settings.getBoolean("Enable"+WaktuStr+"AzanNotify" , true);

			            	AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			            	// play stays 1 only in normal ringer mode, so the azan is never
			            	// started on a phone that is already in silent or vibrate mode.
			            	int curPhoneMode = audio.getRingerMode();
			            	int play = 1;
			            	switch (curPhoneMode)
			            	{
			            		case AudioManager.RINGER_MODE_SILENT:
			            			Log.i("WS", "Silent mode");
			            			play = 0;
			            			break;
			            		case AudioManager.RINGER_MODE_VIBRATE:
			            			Log.i("WS", "Vibrate mode");
			            			play = 0;
			            			break;
			            		case AudioManager.RINGER_MODE_NORMAL:
			            			Log.i("WS", "Normal mode");
			            			// Auto silence applies to every prayer name except those
			            			// containing Syuruk, Dhuha, Tahajjud or Sahur.
			            			if ((!WaktuStr.contains( "Syuruk"))&&(!WaktuStr.contains( "Dhuha"))&&(!WaktuStr.contains( "Tahajjud"))&&(!WaktuStr.contains( "Sahur"))&&prefAutoRingerSilent)
			            			{
			            				alert_limit = prefAutoRingerSilentMinute;

			            				// A start delay of 0 silences now and marks the next alarm
			            				// to return to normal; otherwise the start is deferred.
			            				if(prefAutoSilentStart == 0)
			            				{
			            					if (!bVibrateWhenOnSilent) {
			            						audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			            					} else {
			            						audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
			            					}

			            					String Package = mContext.getResources().getString(R.string.app_name).toString();
			            					if (bShowRingerModeChangeStatus) {
			            						showMsg(Package + ":>Ringer Mode Silent!");
			            					}
			            					AutoSilentContent = "start for " + String.valueOf(prefAutoRingerSilentMinute) + " minutes";
			            					ringer_normal_next = true;
			            				}
			            				else
			            				{
			            					alert_limit = prefAutoSilentStart;
			            				}

			            				long now = System.currentTimeMillis();
			            				val_diff = prefAutoRingerSilentMinute * 60.0;

			            				editor = settings.edit();
			            				// The end time counts from now across both the delay and
			            				// the length: a 1-minute delay and 25 minutes give now +
			            				// 26*60*1000 ms.
			            				editor.putString("RingerSilentDuration", String.valueOf(now + ((prefAutoSilentStart + prefAutoRingerSilentMinute) * 60 * 1000)));
			            				// Stored under the generic key, so the deferred start step
			            				// in a later broadcast knows the length.
			            				editor.putString("prefAutoRingerSilentMinute", String.valueOf(prefAutoRingerSilentMinute));

			            				if (prefAutoSilentStart > 0)//if Auto silent started from latter
			            				{
			            					now = System.currentTimeMillis();
			            					// The later broadcast compares RingerSilentStart with
			            					// the clock and silences when it is due; val_diff
			            					// becomes the delay, so the next alarm is capped by
			            					// it.
			            					editor.putString("RingerSilentStart", String.valueOf(now + (prefAutoSilentStart * 60 * 1000)));
			            					editor.putBoolean("ringer_silent_start", true);
			            					AutoSilentContent = "start in " + String.valueOf(prefAutoSilentStart) + " minutes";
			            					val_diff = prefAutoSilentStart * 60.0;
			            				}
			            				else
			            				{
			            					editor.putBoolean("ringer_silent_start", false);
			            					editor.putBoolean("ringer_silent", true);
			            				}
			            				editor.commit();

			            				Intent intentFinishSilentMode = new Intent("SILENT_MODE");
			            				mContext.sendBroadcast(intentFinishSilentMode);
			            			}
			            			break;
			            	}

			            	try
			            	{
				            	// Sahur playback is limited to Mondays (2) and Thursdays (5) plus
				            	// the listed Hijri dates. Later checks override earlier ones, so
				            	// day 13 of month 12 is first enabled by the 13th-to-15th rule and
				            	// then disabled by the month-12 rule.
				            	if (bEnableMondayAndThursdayOnly && WaktuStr.contains("Sahur"))
				            	{
				            		bEnableAzan = false;
				            		if ((dow==5)||(dow==2))
				            		{
				            			bEnableAzan = true;
				            		}
				            		if ((h_d==13)||(h_d==14)||(h_d==15))
					            	{
					            		//13th to 15th of every hijri month
				            			bEnableAzan = true;
			            			}
					            	
				            		if (h_m==9)
					            	{
					            		//Ramadan
				            			bEnableAzan = true;
			            			}
					            	
					            	if ((h_m==10)&&(h_d==1))
					            	{
				            			//Eid al-Fitr
				            			bEnableAzan = false;
				            		}
					            	
					            	if ((h_m==12)&&((h_d==10)||(h_d==11)||(h_d==12)||(h_d==13)))
				            		{	
								        //Eid al-Adha and the days after it
				            			bEnableAzan = false;
				            		}
					            	
					            	if ((h_m==12)&&(h_d==9))
					            	{
					            		//Day of Arafah
				            			bEnableAzan = true;
				            		}
					            	
					            	if ((h_m==1)&&(h_d==10))
					            	{
					            		//Ashura
				            			bEnableAzan = true;
				            		}
				            	}

                                Log.d("WS", "Uri13.01");

				            	if (bEnableAzan)
				            	{ 	
                                    boolean bDoaAfter = settings.getBoolean("DoaAfterAzan", true);
		
									if (play != 0)
									{								
			                    		// The weekday-specific azan file wins when it exists;
			                    		// otherwise the general per-prayer file is used.
			                    		if (pefDailyEnabled)
			                    		{
			                    			AzanFile = settings.getString(WaktuStr+weekDay+"AZANFILE", "");
			                    			File file = new File(AzanFile);
			                    			if (!file.exists())
			                				{
			                                    AzanFile = settings.getString(WaktuStr+"AZANFILE", "");
			                                    file = new File(AzanFile);
			                				}		                    			
				                    	}
			                    		else
			                    		{	
			                                AzanFile = settings.getString(WaktuStr+"AZANFILE", "");
			                    		}
			                    		
			                    		File file = new File( AzanFile );
	                                    // The repeat count, default 3, is only used for the
	                                    // Syuruk, Dhuha, Tahajjud and Sahur entries; other prayers
	                                    // play once.
	                                    int repeat_count = Integer.valueOf(settings.getString(WaktuStr+"Repeat", "3"));

	                                    // TYPE 1 plays the chosen file, and TYPE 0 is sent when no
	                                    // file exists at that path.
	                                    if (file.exists() )
		                    			{
	                                        Intent svc = new Intent(context, AzanPlayService.class);
						                    svc.putExtra("TYPE",1);
						                    svc.putExtra("TEST",false);
						                    svc.putExtra("FILE",AzanFile);
					                        svc.putExtra("WaktuSolat",WaktuStr);
			                                svc.putExtra("WaktuStr",WaktuStr);
	                                        svc.putExtra("AzanStr",WaktuStr);

			                           
				                            svc.putExtra("BEFORE_SOLAT",0);
	                                        // DIRECT_PLAY follows useLapse, so an announcement
	                                        // made after the prayer has already passed is flagged
	                                        // to the service.
	                                        svc.putExtra("DIRECT_PLAY", useLapse);
	                        	
				                    		if ( (WaktuStr.contains( "Syuruk"))||(WaktuStr.contains( "Dhuha"))||(WaktuStr.contains( "Tahajjud"))||(WaktuStr.contains( "Sahur")))
				                    		{
		                    					svc.putExtra("DOA_AFTER_ADZAN", false);
				                    			svc.putExtra("REPEAT",repeat_count);
				                    			//Just to avoid any dialog pop up that short call already finished.
				                    			svc.putExtra("DIRECT_PLAY",true);
				                    			svc.putExtra("TEST",true);
				                    		}
				                    		else
				                    		{
		                    					svc.putExtra("DOA_AFTER_ADZAN", bDoaAfter);
					                    		svc.putExtra("REPEAT",1);
					                    		if( prefAutoRingerSilent )
						                    	{
					                    			set_alarm_manager=false;	
						                    	}
				                    		}
				                    		// No playback starts while FIRST_TIME is 0.
				                    		if (first_time!=0)
				                    		context.startService(svc);
	                    		    	
		                    			}
			                    		else
			                    		{
			                    			Intent svc = new Intent(context, AzanPlayService.class);
						                    svc.putExtra("TYPE",0);
	                                        svc.putExtra("DIRECT_PLAY", useLapse);
						                    svc.putExtra("TEST",false);
				                    		if ( (WaktuStr.contains( "Syuruk"))||(WaktuStr.contains( "Dhuha"))||(WaktuStr.contains( "Tahajjud"))||(WaktuStr.contains( "Sahur")))
				                    		{
					                    		svc.putExtra("REPEAT",repeat_count);
		                    					svc.putExtra("DOA_AFTER_ADZAN", false);
					                    		svc.putExtra("DIRECT_PLAY",true);
						                    	svc.putExtra("TEST",true);
				                    		}
				                    		else
				                    		{
				                    			svc.putExtra("REPEAT",1);
				                    			svc.putExtra("DOA_AFTER_ADZAN", bDoaAfter);
				                    			if( prefAutoRingerSilent )
						                    	{
				                    				set_alarm_manager=false;
						                    	}
				                    		}
			                    			svc.putExtra("BEFORE_SOLAT", 0);
			                    			svc.putExtra("WaktuStr", WaktuStr);
			                    			svc.putExtra("AzanStr", WaktuStr);
			                    			svc.putExtra("WaktuSolat",WaktuStr);
					                    	if (first_time!=0)
			                    			context.startService(svc);

			                    		}
									}
								}
							}
							catch ( Exception e ) 
							{
							}
						}
		                else
		                {
		                	// Azan off or notification_only: silencing still follows the same
		                	// rules as the normal-mode case above, without the azan.
		                	if (  (!WaktuStr.contains( "Syuruk"))&&(!WaktuStr.contains( "Dhuha"))&&(!WaktuStr.contains( "Tahajjud"))&&(!WaktuStr.contains( "Sahur")) )
							{
		                		if( prefAutoRingerSilent )
		                    	{
									alert_limit = prefAutoRingerSilentMinute;

									AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
									int curPhoneMode = audio.getRingerMode();
									switch (curPhoneMode)
									{
										case AudioManager.RINGER_MODE_SILENT:
											Log.i("WS", "Silent mode");
											break;
										case AudioManager.RINGER_MODE_VIBRATE:
											Log.i("WS", "Vibrate mode");
											break;
										case AudioManager.RINGER_MODE_NORMAL:
											Log.i("WS", "Normal mode");
											if(prefAutoSilentStart == 0)
											{
												if (!bVibrateWhenOnSilent) {
													audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
												} else {
													audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
												}

												String Package = mContext.getResources().getString(R.string.app_name).toString();
												if (bShowRingerModeChangeStatus) {
													showMsg(Package + ":>Ringer Mode Silent!");
												}
												AutoSilentContent = "start for " + String.valueOf(prefAutoRingerSilentMinute) + " minutes";
												ringer_normal_next = true;
											}
											else
											{
												alert_limit = prefAutoSilentStart;
											}

											long now = System.currentTimeMillis();
											val_diff = prefAutoRingerSilentMinute * 60.0;

											editor = settings.edit();
											editor.putString("RingerSilentDuration", String.valueOf(now + ((prefAutoSilentStart + prefAutoRingerSilentMinute) * 60 * 1000)));
											editor.putString("prefAutoRingerSilentMinute", String.valueOf(prefAutoRingerSilentMinute));

											if (prefAutoSilentStart > 0)//if Auto silent started from latter
											{
												val_diff = prefAutoSilentStart * 60.0;
												now = System.currentTimeMillis();
												editor.putString("RingerSilentStart", String.valueOf(now + (prefAutoSilentStart * 60 * 1000)));
												editor.putBoolean("ringer_silent_start", true);
												AutoSilentContent = "start in " + String.valueOf(prefAutoSilentStart) + " minutes";
											}
											else
											{
												editor.putBoolean("ringer_silent_start", false);
												editor.putBoolean("ringer_silent", true);
											}
											editor.commit();

											Intent intentFinishSilentMode = new Intent("SILENT_MODE");
											mContext.sendBroadcast(intentFinishSilentMode);
											break;
									}

								}
		                	}
		                }

                        // NotifyNow returns true on every path, so fire is set whenever this
                        // announcement branch runs.
                        fire = NotifyNow( context, co_ords_city, alert, msg, AutoSilentContent, time_lapse);
                    }
					else
					{
						// At its time, Imsak only gets a notification with its own ringtone, with
						// no azan and no silencing.
						if (WaktuStr.equals("Imsak"))
						{
							Log.d("WS", "Uri13.1");
							strRingerPath = settings.getString(WaktuStr+"RingTone", "");
							if (strRingerPath.length()>0)
							{
								if (strRingerPath.equals("silent"))
								{
									alert=null;
								}
								else
								alert = Uri.parse(strRingerPath);
							}

							arrive_str = getStringResourceByName(context, "prayer_time_is");
							if (prefEnglish)
							{
								arrive_str = getStringResourceByName(context, "prayer_time_is_en");
							}
							fire = NotifyNow( context, co_ords_city, alert, arrive_str + " " + Language, "", time_lapse);
						}
					}
				}

				Log.d("WS", "Uri11");
				
				// Pre-alert path: it runs when nothing was announced, or after Imsak, so that the
				// prayer following Imsak can still get its pre-alert.
				if ((!fire)||(WaktuStr.equals("Imsak"))) 
				{
					// After an Imsak notice, the calculation is redone for the next prayer and
					// fire is cleared, so rescheduling below targets that prayer.
					if (WaktuStr.equals("Imsak") && solatcalc.LapseStr.equals("Imsak") && fire)
					{
						time2solat = solatcalc.CalcSolatTime(true, mContext, 0, 0, 0, "alarm", true);
						WaktuStr = solatcalc.WaktuStr;
						prior_alert = Float.valueOf(settings.getString("Pre" + WaktuStr + "Duration", "10"))*(float)60;
						fire = false;
					}

					// CheckServerService returns false only when this prayer's pre-alert already
					// ran, which keeps the pre-alert notification to once per prayer.
					if (CheckServerService( context, WaktuStr, true, time2solat ,minute2solat, notification_only ))
					{
						// A strict test, without the 8-second slack used on entry.
						if ( time2solat<=(prior_alert)) 
						{
							if (dow==6 && WaktuStr.equals("Zohor"))
				            {
								strRingerPath = settings.getString("PreJumaatRingTone", "");
				            }
				            else
				            {
				            	strRingerPath = settings.getString("Pre" + WaktuStr + "RingTone", "");
				            }
							// The pre-alert ringtone, such as PreZohorRingTone or
							// PreJumaatRingTone on Friday Zohor, falls back to the sound chosen
							// above.
							Uri preAlert = alert;
				            if (strRingerPath.length() > 0)
							{
								if (strRingerPath.equals("silent"))
								{
									preAlert=null;
								}
								else
								preAlert = Uri.parse(strRingerPath);
							}

							// Singular or plural text based on minute2solat, such as "10 minutes
							// to" followed by the prayer name.
							String PreAlarmString = String.valueOf(minute2solat) + " minute to " + Language;
							if (minute2solat > 1)
							{
								PreAlarmString = String.valueOf(minute2solat) + " minutes to " + Language;
							}
							NotifyNow( context, co_ords_city, preAlert, PreAlarmString, AutoSilentContent, time_lapse);
						
						}
                    }
                }

				Log.d("WS", "time2solat1.0="+String.valueOf(time2solat));

				if (!fire)
				{
					// No announcement yet: wake 25 seconds before the value CalcSolatTime returns
					// in "solat" mode; true_time2solat ends the window 20 seconds after that
					// start.
					alarm_time = solatcalc.CalcSolatTime(true, mContext, 0, 0, 0, "solat", true)-25;
					true_time2solat = 20 + alarm_time;
					// A passed silent step leaves val_diff negative, and zero keeps the
					// pending-step logic below off.
					if (val_diff < 0)
						val_diff = 0;
				}
				else
				{
					// After an announcement, the next wake is in 120 seconds, with the window
					// ending at 180.
					alarm_time = 120;
					Log.d("WS", "Notification fired="+String.valueOf(alarm_time));
					Log.d("WS", "time2solat0="+String.valueOf(alarm_time));
					true_time2solat = 180;
				}
			}
	        else
	        {
	        	// Outside the window: wake when the pre-alert window opens, or at the prayer if it
	        	// is already inside the window, but at most 15 minutes ahead. A prayer 3600
	        	// seconds away with a 600-second window gives 3000, capped to 900.
	        	alarm_time = solatcalc.CalcSolatTime(true, mContext, 0, 0, 0, "alarm", true);
	        	Log.d("WS", "time2solat1.1="+String.valueOf(alarm_time));

	        	double next_time;
	        	if (alarm_time - prior_alert > 0)
	        	{
	        		alarm_time -= (double) prior_alert;
	        		next_time = alarm_time + 60;
	        	}
	        	else
	        	{
	        		next_time = alarm_time;
	        	}
	        	Log.d("WS", "time2solat1.2="+String.valueOf(alarm_time));

	        	if (alarm_time > 60*15)
	        	{
	        		alarm_time = 60*15;
	        	}

	        	// The chain of comparisons holds whenever interval exceeds 15 or alarm_time
	        	// exceeds 60, giving a 15-second window, otherwise 30. With 900 and next_time 3060
	        	// the interval is 2160, so the window ends at 915.
	        	double interval = next_time - alarm_time;
	        	if (interval > 300 || interval > 270 || interval > 240 || interval > 210 || interval > 180 || interval > 150 || interval > 120
	        			|| interval > 90 || alarm_time > 60 || interval > 30 || interval > 15)
	        	{
	        		true_time2solat = alarm_time + 15;
	        	}
	        	else
	        	{
	        		true_time2solat = alarm_time + 30;
	        	}
	        	Log.d("WS", "time2solat1.3="+String.valueOf(alarm_time));
	        }

	        double real_time2solat;
	        // A pending silent step pulls the next wake forward to at most val_diff and never
	        // beyond 180 seconds, so the start or end is handled on time. With val_diff 1500 and
	        // alarm_time 900, the wake becomes 180.
	        if (val_diff>0)
	        {	
	        	double limit = val_diff;
	        	if (val_diff>180)
	        	{
	        		limit=180;
	        	} 
	        	
	        	if (alarm_time>limit)
	        	{
	        		alarm_time=limit;
	        	}
	        	
	        	// An interval over 30 seconds gives a 15-second window, over 15 gives 10, and
	        	// anything else 5. With true_time2solat 915 and alarm_time 180 the interval is
	        	// 735, so real_time2solat is 195.
	        	double interval = true_time2solat - alarm_time;
	        	if (interval > 300 || interval > 270 || interval > 240 || interval > 210 || interval > 180 || interval > 150 || interval > 120
	        			|| interval > 90 || interval > 60 || interval > 30)
	        	{
	        		real_time2solat = alarm_time + 15;
	        	}
	        	else
	        	{
	        		real_time2solat = alarm_time + (interval > 15 ? 10 : 5);
	        	}
	        	// The next alarm then carries ringer_normal, so the end check runs even if the
	        	// ringer_silent flag is off.
	        	ringer_normal_next = true;
	        }
	        else
	        {
	        	real_time2solat = true_time2solat;
	        }

	        // Extras of the next alarm; notification_only and silent_mode_end always start out
	        // false.
	        intent_alarm.putExtra("ringer_normal", ringer_normal_next);
	        intent_alarm.putExtra("silent_mode_end", false);
	        intent_alarm.putExtra("notification_only", false);

	    	AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    	//Cancel First
			Intent intent_alarm1 = new Intent(context.getApplicationContext(), AlarmReceiver.class);
	    	// The cancel matches the PendingIntent by request code and component, not by extras,
	    	// so it removes the alarm armed by the previous run before a new one is set.
	    	PendingIntent pi1 = PendingIntent.getBroadcast(context.getApplicationContext(), ALARM_RECEIVER_ID, intent_alarm1, PendingIntent.FLAG_UPDATE_CURRENT);
	    	am.cancel(pi1);

			// With SOLAT_TIMES off, the alarm is cancelled above and not re-armed, so the chain
			// stops until something else arms it.
			if (settings.getBoolean("SOLAT_TIMES", true))
			{
				double elapsed = SystemClock.elapsedRealtime();
				// alarm_time is in seconds; the alarm uses the elapsed-realtime clock, which keeps
				// counting during sleep and ignores wall-clock changes.
				double delay = 1000d * alarm_time;
				
				Log.d("WS", "milisecond1="+String.valueOf((long)(elapsed + delay)));

				PendingIntent pi = PendingIntent.getBroadcast(context.getApplicationContext(), ALARM_RECEIVER_ID, intent_alarm, PendingIntent.FLAG_UPDATE_CURRENT);

				double interval = real_time2solat - alarm_time;
				
	    		Log.d("WS", "val_diff="+String.valueOf(val_diff)+" true_time2solat="+String.valueOf(true_time2solat)+" real_time2solat="+String.valueOf(real_time2solat)+" interval="+String.valueOf(interval));
				// Before API 19, set() fires at the given time. From API 19, the iset preference
				// picks exact (1), inexact (2) or, by default, a window whose length is
				// real_time2solat minus alarm_time.
				if (Build.VERSION.SDK_INT < 19)
				{
					am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, (long)(SystemClock.elapsedRealtime() + delay), pi);
				}
				else
				{
					int api = settings.getInt("iset" , 0);
					switch(api)
					{
					case 1:
						am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, (long)(SystemClock.elapsedRealtime() + delay), pi);
						break;
					case 2:
						am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, (long)(SystemClock.elapsedRealtime() + delay), pi);
						break;
					default:
						am.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP, (long)(SystemClock.elapsedRealtime() + delay), (long)(interval*1000d), pi);
						break;
					}					                        	
				}
			}
			Log.d("WS", "time2solat3="+String.valueOf(alarm_time));
		
	}

	void check_smart_power_mode()
	{
	}
	
	   /**
	    * Posts the prayer or pre-alert notification: the title is the message, and the text is the
	    * city with the silent-mode note appended when given. val shifts the shown time, so -90 for
	    * a prayer that passed 90 seconds ago dates the notice 90 seconds back. It returns true on
	    * every path.
	    */
	   public boolean NotifyNow( Context context, String Locality, Uri alert, String Content, String AutoSilentContent, double val)
	   {
		   		Intent intent = new Intent(context, MainActivity.class);
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
				
				NotificationManager mNM=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				
				Log.d("WS", "Build.VERSION.SDK_INT="+String.valueOf(Build.VERSION.SDK_INT));
				
				int SDK_VERSION_16=0;
				// Below API 16 the compat builder is used here; newer versions go to NotifyAPI16
				// for the big-text style.
				if (Build.VERSION.SDK_INT < 16)
				{	
					
					final NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
					builder.setContentIntent(contentIntent);
					builder.setSmallIcon(R.drawable.appicon);
					builder.setWhen(System.currentTimeMillis() + (long)(val*1000));
					builder.setAutoCancel(true);
					builder.setVibrate(new long[]{500, 500, 500, 500, 500,500,500,500,500});
					if (bMuteRingtone)
						builder.setSound( null );
					else
						builder.setSound( alert );
					builder.setContentTitle(Content);
					builder.setContentText(Locality);
					if (AutoSilentContent.length()>0)
					{
						builder.setContentText(Locality+", Silent mode:"+AutoSilentContent);
					}
					builder.setContentInfo(getStringResourceByName(context,"app_name"));

					mNM.notify(MOOD_NOTIFICATIONS, builder.build());
				}
				else
				{
					SDK_VERSION_16 = 1;
				}
				if (SDK_VERSION_16 == 1)
				{
					NotifyAPI16(mNM, context, Locality, alert, Content, AutoSilentContent, contentIntent, val);
				}
				return true;
	    }
	
	    /**
	     * Builds the same notification with the platform builder; the silent-mode note goes into
	     * an expanded big-text view only when bShowAutoSilentInNotificationBar is on, and is
	     * otherwise left out.
	     */
	    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		void NotifyAPI16( NotificationManager mNM, Context context,  String Locality, Uri alert, String Content, String AutoSilentContent, PendingIntent contentIntent, double val  )
	    {
	    	
				final Notification.Builder builder1 = new Notification.Builder(context);
				builder1.setSmallIcon(R.drawable.appicon);
				builder1.setWhen(System.currentTimeMillis() + (long)(val*1000));
				builder1.setAutoCancel(true);
				builder1.setVibrate(new long[]{500, 500, 500, 500, 500,500,500,500,500});
				if (bMuteRingtone)
					builder1.setSound( null );
				else
					builder1.setSound( alert );
				builder1.setContentIntent(contentIntent);
				builder1.setContentTitle(Content);
				builder1.setContentText(Locality);
				builder1.setContentInfo(getStringResourceByName(context,"app_name"));
				
				Notification notification = null;
				if (AutoSilentContent.length()>0)
				{
					if (bShowAutoSilentInNotificationBar)
					{
						notification = new Notification.BigTextStyle( builder1).bigText(Locality +", Silent mode:" + AutoSilentContent ).build();
						mNM.notify(MOOD_NOTIFICATIONS, notification);
					}
					else
					mNM.notify(MOOD_NOTIFICATIONS, builder1.build());
				}
				else
				mNM.notify(MOOD_NOTIFICATIONS, builder1.build());
	    }
        
	    /**
	     * Starts the pre-prayer sound for WaktuStr at most once per prayer. AutoDownLoad stores
	     * the last prayer handled: if it already contains WaktuStr, the method returns false;
	     * otherwise it stores the new name and returns true, whether or not a sound starts.
	     */
	    public boolean CheckServerService( Context context, String WaktuStr, boolean play_sharkim, double time2solat, int aminute, boolean notification_only )
	    {
            String auto_download = settings.getString("AutoDownLoad", "");
            Log.d("WS", "try lauching "+WaktuStr);
            
            if (!auto_download.contains(WaktuStr))
	    	{
	    		editor = settings.edit();
	    		editor.putString("AutoDownLoad",WaktuStr);
	    		editor.commit();
	    	}
	    	else 
	    	{
	    		Log.d("WS", "try to lauch notification, but found out launch already");
	            return false;
	        } 
	        
	    	
	    	// The pre-alert sound is only for names without Syuruk, Tahajjud, Dhuha or Sahur; for
	    	// those names the method still returns true with nothing started.
	    	if ((!WaktuStr.contains("Syuruk"))&&(!WaktuStr.contains("Tahajjud"))&&(!WaktuStr.contains("Dhuha"))
	    	&&(!WaktuStr.contains("Sahur")))
	    	{
	    		
	    		boolean fire=true;
	    		AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    	
	    		int curPhoneMode = audio.getRingerMode();
	    		// Silent or vibrate mode clears fire, so no pre-alert sound is started, but the
	    		// once-only marker has already been stored.
	    		switch (curPhoneMode)
	    		{
	    			case AudioManager.RINGER_MODE_SILENT:
	    				fire=false;
	    				Log.i("WS", "Silent mode");
	    				break;
	    			case AudioManager.RINGER_MODE_VIBRATE:
	    				fire=false;
	    				Log.i("WS", "Vibrate mode");
	    				break;
	    			case AudioManager.RINGER_MODE_NORMAL:
	    				Log.i("WS", "Normal mode");
	    			
	    			break;
	    		}
	    	
	    		settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
			
	    		Calendar cal = Calendar.getInstance();
			    int dow = cal.get(Calendar.DAY_OF_WEEK);
                
                
                // On Friday, prefDisableNotificationFriday turns off the Zohor pre-alert sound.
                if (6 == dow)
			    {
			    	try
			    	{
			    		if (WaktuStr.equals("Zohor"))
			    		{
			    			if (prefDisableNotificationFriday)
					    	{
			    				fire = false;
					    	}
			    		}
			    	}
			    	catch(Exception e)
					{
					}
			    }
			    

	    		// Per-prayer pre-alert switch, on by default except for Imsak, which defaults to
	    		// off; a daily override with prefDisableAzanPre for this weekday also turns it
	    		// off.
	    		boolean show_notification = settings.getBoolean("EnablePre"+WaktuStr+"AzanNotify", true);
	    		
	    		pefDailyPreEnabled = settings.getBoolean("prefDailyPre"+WaktuStr+weekDay, false);
	    		
	    		if (WaktuStr.equals("Imsak"))
	    		{
	    			show_notification = settings.getBoolean("EnablePre"+WaktuStr+"AzanNotify", false);
	    		}

	    		
	    		if ((pefDailyPreEnabled)&&( settings.getBoolean("prefDisableAzanPre"+WaktuStr+weekDay, false)) )
	        	{	
	        		show_notification=false;
	        	}
	        	
	    		if ( show_notification )
	    		{
	    		if ( fire && azan_notify && !notification_only )
	        	{
	        		
	        		String PlayIT="";
	        		// File choice: Friday Zohor uses PreJumaatAZANFILE; otherwise the weekday file
	        		// is used when daily overrides are on and the file exists, else the general
	        		// Pre file.
	        		if (dow==6 && WaktuStr.equals("Zohor"))
		            {
	        			PlayIT = settings.getString("PreJumaatAZANFILE", "");
		            }
		            else
		            {	
		            	if (pefDailyPreEnabled)
			    		{
		            		PlayIT = settings.getString("Pre"+WaktuStr+weekDay+"AZANFILE", "");
		            		File file = new File(PlayIT);
		                    if (!file.exists())
		        			{
		                    	PlayIT = settings.getString("Pre"+WaktuStr+"AZANFILE", "");
		                    	file = new File(PlayIT);
		        			}
			    		}
			    		else
			    		{
		            		PlayIT = settings.getString("Pre"+WaktuStr+"AZANFILE", "");
		            	}
			    		
		            }
	        		
	        		int repeat_count=0;
	        		// The default repeat count is 5, or 2 for Imsak.
	        		if (dow==6 && WaktuStr.equals("Zohor"))
		            {
	        			repeat_count = Integer.valueOf(settings.getString("PreJumaatRepeat", "5"));
		            }
		            else
		            {
		            	repeat_count = Integer.valueOf(settings.getString("Pre"+WaktuStr+"Repeat", "5"));
		            }
	        		
	        		if (WaktuStr.equals("Imsak"))
	        		{
	        			repeat_count = Integer.valueOf(settings.getString("Pre"+WaktuStr+"Repeat", "2"));
	        		}
	        		
	        		
	        		
	        		boolean DoaAfter = settings.getBoolean("DoaAfterAzan", true);
	        		
	        		File file = new File( PlayIT );
	        		Intent svc = new Intent(context, AzanPlayService.class);
	        		if (file.exists() )
	    			{
	        			svc.putExtra("TYPE",1);
	        			svc.putExtra("FILE",PlayIT);	                    				
	    			}
	        		else
	        		{
	        			svc.putExtra("TYPE",0);
	        		}
	        		
	        		// Pre-alert plays are always sent as TEST and DIRECT_PLAY with BEFORE_SOLAT 1
	        		// and never ask for the after-azan prayer; DoaAfterAzan goes into
	        		// DOA_AFTER_AZAN_PRE instead.
	        		svc.putExtra("TEST",true);
	        		svc.putExtra("DIRECT_PLAY",true);
	        		svc.putExtra("BEFORE_SOLAT", 1);
	        		
				   
				    svc.putExtra("DOA_AFTER_AZAN", false);
				    svc.putExtra("DOA_AFTER_AZAN_PRE", DoaAfter);
				    
				    // Names containing Subuh, Zohor, Asar, Maghrib, Isyak or Imsak use the repeat
				    // count; any other name plays once.
				    if (WaktuStr.contains( "Subuh" ))
					{
				    	svc.putExtra("REPEAT",repeat_count);
					} 
					else
					if (WaktuStr.contains( "Zohor" ))
					{
						svc.putExtra("REPEAT",repeat_count);
					}
					else
					if (WaktuStr.contains( "Asar" ))
					{
					    svc.putExtra("REPEAT",repeat_count);
					}
					else
					if (WaktuStr.contains( "Maghrib" ))
					{
					 	svc.putExtra("REPEAT",repeat_count);
					}
					else
					if (WaktuStr.contains( "Isyak" ))
					{
					    svc.putExtra("REPEAT",repeat_count);
					} 
                    else
                    if (WaktuStr.contains( "Imsak" ))
					{
					    svc.putExtra("REPEAT",repeat_count);
					}
					else
					{
					 	svc.putExtra("REPEAT",1);
					}				                    	               	

					svc.putExtra("WaktuStr", WaktuStr);
					svc.putExtra("AzanStr", "Pre"+WaktuStr);

					
					
					// FILE1 carries the Jumaat file on Friday Zohor and the same file as FILE
					// otherwise.
					String PlayITJumaat = PlayIT;
                    
                    if (dow==6 && WaktuStr.equals("Zohor"))
		            {
                        PlayITJumaat = settings.getString("PreJumaatAZANFILE", "");
                    }

					File file1 = new File( PlayIT );
				    if (file1.exists() )
					{ 
						svc.putExtra("TYPE1",1);
						svc.putExtra("FILE1",PlayITJumaat);
					}
					else
					{
					    svc.putExtra("TYPE1",0);	
					    svc.putExtra("FILE1","");	
					}

					// The spoken label is built from arrive_text, the prayer's resource name and
					// arrive_text2, using the Jumaat name on Friday Zohor.
					String arrive_str = getStringResourceByName(context, WaktuStr);
					String arrive_str_en = getStringResourceByName(context, WaktuStr);
					String arrive_text1="";
					String arrive_text2="";

					if (prefEnglish)
					{
						arrive_text1 = getStringResourceByName(context, "arrive_text_en");
						arrive_text2 = getStringResourceByName(context, "arrive_text2_en");
						arrive_str=arrive_str_en;
					}
					else
					{
						arrive_text1 = getStringResourceByName(context, "arrive_text");
						arrive_text2 = getStringResourceByName(context, "arrive_text2");
					}
					if (dow==6 && WaktuStr.equals("Zohor"))
			        {
						arrive_str = getStringResourceByName(context, "Jumaat");
						arrive_str_en = getStringResourceByName(context, "Jumaat_en");
						if (prefEnglish)
						{
							arrive_str=arrive_str_en;
						}
			        }

                    String msg1 = arrive_text1+" "+arrive_str+" "+arrive_text2;
				    svc.putExtra("WaktuSolat",msg1);
					
	        		// No sound starts while FIRST_TIME is 0.
	        		if (first_time!=0)
	        		context.startService(svc);
	    				    			    	
	        		Log.d("WS", "Done launch notification!");
                }
	    		}
        		else
        		{
        			Log.d("WS", "Option disabled!");
        		}
	    	}
	        return true;
	    }

	
}
