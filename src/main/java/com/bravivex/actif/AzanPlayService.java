/*
 * Plays prayer-call audio from bundled raw resources or user-chosen files, posts notifications,
 * and can switch the phone ringer to silent or vibrate for a stored number of minutes.
 * onStartCommand copies the intent extras into fields and calls play, which opens the PlayAzan
 * activity, reloads the mute preferences, builds a MediaPlayer and starts a one-second polling
 * loop through RefreshHandler and updateUI. Each tick, updateUI runs the ringer timers in
 * check_ringer_mode, recalculates times with DSolatCalc and, once lapse_time drops under 15, hands
 * over to PlayAzanNow or PlayPreSubuhNow. Completion listeners chain the stages: repeats, then
 * PlayDoa, then PlayEidTakbir, then finish. finish releases the player, records and broadcasts
 * MEDIA_STOP and stops the service. The static mMediaPlayer, settings and editor, together with
 * the flag fields, are shared by all of these steps.
 */
package com.bravivex.actif;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.bravivex.lib.DSolatCalc;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

/**
 * A started service with no binding, kept in the foreground while a session plays. Most of its
 * behaviour comes from preference keys read at the moment each step runs, not from values cached
 * at start.
 */
public class AzanPlayService extends Service {
	/**
	 * Notification id shared by SilentNotifications, Notify and the six-argument NotifyAPI16.
	 * Because they share it, each new auto-silent or azan notice replaces the previous one in the
	 * shade.
	 */
	static private int MOOD_NOTIFICATIONS = 1000;
	/**
	 * True from the start of a session in play until stop. It keeps stop from running twice, makes
	 * a LOCATION_UPDATE start stop the service when idle, and lets updateUI reschedule itself.
	 */
	private  boolean isPlaying=false;
	/**
	 * Id of the ongoing foreground notice posted by NotifyNow. It differs from MOOD_NOTIFICATIONS,
	 * so azan notifications never replace it.
	 */
	private final int MOOD_NOTIFICATIONS1 = 1337;
	/**
	 * Replaced by a new handler each time play starts a session. updateUI uses it to post its next
	 * one-second tick.
	 */
	private static RefreshHandler mRedrawHandler;

	public File directory;
	public int media_length;
	/**
	 * Number of plays still to go. Each completion listener decrements it and replays from
	 * position 0 while it stays above zero, so the default of 1 plays once.
	 */
	public int repeat = 1;
	
	private int BEFORE_SOLAT=0; //1 = before solat, 0=playing Azan
	/**
	 * Created only when play starts a session, so it is null before the first play. That is why
	 * the LOCATION_UPDATE path checks it before calling reloadOffset.
	 */
	private DSolatCalc solatcalc;
	
	//default location
	private float GLT=3.25F;
	/**
	 * play overwrites these from the LAT, LONG, HEIGHT2 and GMT2 preferences inside a try. If a
	 * parse throws, the values here or those from an earlier play stay in place.
	 */
	private float GBT=101.416664F;
	private float GMT=8.0F;
	private float HGT=0.0F;
	
	/**
	 * Playback position in milliseconds, saved by waitForPhoneCall when a call starts and used to
	 * seek back when the call ends.
	 */
	private int length_pos=0;
	/**
	 * Set only when a call actually paused a playing player. Resuming happens only when this flag
	 * is set.
	 */
	private boolean paused_by_call=false;
	private boolean emulated=false;
	/**
	 * Marks that the service is staying alive after pre-prayer audio so updateUI can start the
	 * azan later.
	 */
	private boolean wait_to_azan=false;
 	/**
 	 * While false, updateUI may start the azan or the pre-Subuh audio. PlayAzanNow and a direct
 	 * non-emulated start set it to true so the azan is not started twice.
 	 */
 	private boolean azan_played=false;
 	private boolean prefAutoRingerSilent=false;
 	private boolean bShowAutoSilentInNotificationBar=true;
 	private boolean bMuteRingtone=false; //true = no sound on notifications
 	int type1=0;
 	/**
 	 * Set by PlayAzanNow. From then on the completion listeners installed by play and
 	 * PlayPreSubuhNow return at once, so they can no longer finish the service or change the wait
 	 * state.
 	 */
 	private boolean new_azan_playing=false;
 	/**
 	 * Read by the completion listener in play: the doa follows only when this is true. updateUI
 	 * clears it before a real azan, and SetAutoRingerSillent and PlayPreSubuhNow set it.
 	 */
 	private boolean test_play_azan=false;
 	private boolean doa_after_adzan=false;
 	/**
 	 * Holds the doa setting meant for the azan that comes after a pre-prayer start. updateUI
 	 * copies it into doa_after_adzan just before PlayAzanNow.
 	 */
 	private boolean doa_after_adzan_pre=false;
	/**
	 * At most one player is kept. Every method here that builds a new one first stops it if
	 * playing, releases it and sets it to null.
	 */
	protected static MediaPlayer mMediaPlayer;
    /**
     * Static preference handle, reloaded in several methods. The editor is replaced before each
     * batch of puts and written with commit, which stores synchronously.
     */
    static SharedPreferences settings;
	static SharedPreferences.Editor editor;
	private boolean pref24hrFormat=true;
	//pause playback while a phone call is in progress
	private boolean bPauseNotificationOnCallProgress=true;
	/**
	 * Master switch: when true, play and check_smart_power_mode force all six Pre* mute flags to
	 * true and ignore their own keys.
	 */
	private boolean bMutePreAzan=false;
	/**
	 * Master switch for the nine prayer and time mute flags, applied the same way as bMutePreAzan.
	 */
	private boolean bMuteAzan=false;
	private boolean bMutePreImsak=false;
	private boolean bMutePreSubuh=false;
	private boolean bMutePreZohor=false;
	private boolean bMutePreAsar=false;
	private boolean bMutePreMaghrib=false;
	private boolean bMutePreIsyak=false;
	private boolean bMuteTahajjud=false;
	private boolean bMuteSahur=false;
	private boolean bMuteSubuh=false;
	private boolean bMuteSyuruk=false;
	private boolean bMuteDhuha=false;
	private boolean bMuteZohor=false;
	private boolean bMuteAsar=false;
	private boolean bMuteMaghrib=false;
	private boolean bMuteIsyak=false;
	/**
	 * Checked first in get_eid_takbir; when false, no takbeer is chosen anywhere.
	 */
	private boolean bEidTakbeer=true;
	private boolean bEidTakbeerSyuruk=true;
	private boolean bEidTakbeerDhuha=true;
	private boolean bEidTakbeerTahajjud=true;
	private boolean bEidTakbeerSahur=true;
	private boolean bTakbeerPreAzan=true;
	/**
	 * Stays false until PlayAzanNow loads it with a default of true. Until then, get_eid_takbir
	 * returns false for Subuh, Zohor, Asar, Maghrib and Isyak.
	 */
	private boolean bEidTakbeerAfterDoa=false;
	private boolean phone_on_silent_mode=false;
	/**
	 * test_mode_running takes the EMULATED extra when a session starts. A later non-emulated start
	 * that arrives during an emulated session is treated as a new playback.
	 */
	private boolean test_mode=false;
	private boolean test_mode_running=false;
	/**
	 * AzanStr selects the audio clip, WaktuStr names the prayer being waited for, and WaktuSolat
	 * is passed on to the PlayAzan activity.
	 */
	String AzanStr,WaktuStr,WaktuSolat;
	/**
	 * Saved along with type1 when a start waits for the prayer time.
	 */
	String NextAzanFile;
	/**
	 * 0 selects bundled raw resources in play; any other value loads the FILE extra or the takbeer
	 * file instead.
	 */
	private int FileType=0;
	
  /**
   * Each start either only refreshes offsets (LOCATION_UPDATE) or copies its extras into fields
   * and calls play. START_NOT_STICKY stops the system from recreating the service on its own after
   * it is killed.
   */
  @Override
  	public int onStartCommand(Intent intent, int flags, int startId) {
	  
// A location update never starts audio. With nothing playing, the service stops itself; during
// playback, only the calculator offsets are reloaded.
if (intent.getBooleanExtra("LOCATION_UPDATE", false)) {
	Log.d("WS", "received update location!");
	if (!isPlaying) {
		Log.d("WS", "but not playing anything so self destruct");
		this.stopSelf();
	} else {
		Log.d("WS", "currently playing so reloadOffset");
		if (solatcalc!=null)
			solatcalc.reloadOffset();
	}
	return Service.START_NOT_STICKY;
}
	  
	// Loaded here because play reads point_val and writes flags through settings before it reloads
	// the preferences.
	settings=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	  
doa_after_adzan=intent.getBooleanExtra("DOA_AFTER_ADZAN",false);
// By default the doa choice for the later azan matches the current one. A pre-prayer start
// overrides it from DOA_AFTER_AZAN_PRE below.
doa_after_adzan_pre=doa_after_adzan;
WaktuSolat=intent.getStringExtra("WaktuSolat");
WaktuStr=intent.getStringExtra("WaktuStr");
AzanStr=intent.getStringExtra("AzanStr");
emulated=intent.getBooleanExtra("EMULATED",false);
// DIRECT_PLAY defaults to true, which plays at once. With false, play holds the audio back while
// solatcalc.timekesolat is 2 or more.
boolean direct_play=intent.getBooleanExtra("DIRECT_PLAY", true);
BEFORE_SOLAT=intent.getIntExtra("BEFORE_SOLAT", 0);
// A pre-prayer start clears azan_played so updateUI can start the real azan later. TYPE1 and FILE1
// describe that later azan.
if (BEFORE_SOLAT==1) {
	azan_played=false; //so that we wont miss
	type1=intent.getIntExtra("TYPE1", 0);
	NextAzanFile=intent.getStringExtra("FILE1");
	doa_after_adzan_pre=intent.getBooleanExtra("DOA_AFTER_AZAN_PRE",false);
} else if (!direct_play) {
	azan_played=false; //so that we wont miss
}

// play may still switch this to 1 when an eid takbeer file exists.
FileType=intent.getIntExtra("TYPE", 0);

play(intent,direct_play);
return Service.START_NOT_STICKY;
}

/**
 * Runs a two-stage ringer timer whose millisecond timestamps are stored as strings. Stage one:
 * when ringer_silent_start is set and RingerSilentStart has passed, it silences or vibrates the
 * phone and stores the end time. Stage two: when ringer_silent is set and RingerSilentDuration has
 * passed, it restores normal mode. updateUI calls it once a second.
 */
void check_ringer_mode() {
	AudioManager audioManager;
	settings=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	bMuteRingtone=settings.getBoolean("bMuteRingtone", false);
	bShowAutoSilentInNotificationBar=settings.getBoolean("bShowAutoSilentInNotificationBar", true);
	boolean auto_ringer_silent_enable=settings.getBoolean("ringer_silent_start", false);
	boolean notification_only=settings.getBoolean("notification_only", false);
	boolean ringer_silent=settings.getBoolean("ringer_silent", false);
	boolean vibrate=settings.getBoolean("bVibrateWhenOnSilent", false);
	boolean bShowRingerModeChangeStatus=settings.getBoolean("bShowRingerModeChangeStatus", true);
	long time_lapse;
	// A double holds millisecond timestamps exactly, since current values are far below 2^53.
	double val; //timestamp in milliseconds
	double val_diff;
	if (auto_ringer_silent_enable==true) {
		Log.d("WS","check_ringer_mode ringer_silent_start=true");
		  time_lapse=System.currentTimeMillis(); //in milliseconds
		  // The default of "0" makes a missing start time count as already due.
		  val=Double.valueOf(settings.getString("RingerSilentStart", "0"));
		  Log.d("WS", "time_lapse="  + String.valueOf(time_lapse));
		  Log.d("WS", "val="  + String.valueOf(val));
		  
		  // The difference is in seconds, and zero or less means due. Example: a start time 3000
		  // ms in the past gives -3, so silencing begins.
		  val_diff=(val-time_lapse)/1000; //in seconds
		  Log.d("WS", "val_diff="  + String.valueOf(val_diff) );
		  
		if (val_diff<=0) {
			// A non-numeric stored value makes Integer.valueOf throw. The exception reaches
			// updateUI's catch, and the rest of this check is skipped for that tick.
			int silence_lapse = Integer.valueOf(settings.getString("prefAutoRingerSilentMinute", "25"));
		  	audioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
		  	audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		  	if (vibrate==false) {
		  		audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		  	} else {
		  		audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		  	}
		  	String ss=this.getResources().getString(R.string.app_name);
 			if (bShowRingerModeChangeStatus==true) {
 				showMsg(ss + ":>Ringer Mode Silent!");
 			}
			long Silent=System.currentTimeMillis();
		  	editor = settings.edit();
			editor.putBoolean("ringer_silent_start", false);
		  	editor.putBoolean("notification_only", false);
			// End time = now + minutes × 60000, computed in int. Example: 25 minutes adds
			// 1,500,000 ms. The value stays exact up to 35,791 minutes.
			editor.putString("RingerSilentDuration", String.valueOf(Silent+(silence_lapse*60*1000)));
			editor.putBoolean("ringer_silent", true);
   			editor.commit();
		  	Log.d("WS", "check_ringer_mode set ringer to silent");
			// Tells any receiver registered for SILENT_MODE that the ringer state changed.
			sendBroadcast(new Intent("SILENT_MODE"));
 			String ringtone_path=settings.getString("ring_path", "");
 			Uri alarmSound=null;
 			if (ringtone_path.length()==0)
 				alarmSound = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
 			else if (ringtone_path.equals("silent"))
 				alarmSound = null;
 			else
 				alarmSound=Uri.parse(ringtone_path);
			
 			SilentNotifications(this,alarmSound,"Auto silent mode","Start for " + String.valueOf(silence_lapse) + " minutes");
 			
		  	// Because of this, the second block runs in the same call and reads the end time just
		  	// committed. With a positive minute count that time is still ahead, so nothing is
		  	// restored yet.
		  	ringer_silent=true;
		}
	} //auto_ringer_silent_enable

	if (ringer_silent==true) {
		  Log.d("WS", "check_ringer_mode auto_ringer_silent_enable=true");
		  time_lapse=System.currentTimeMillis(); //in milliseconds
		  Log.d("WS", "time_lapse="  + String.valueOf(time_lapse));
		  // The default "25", read as a timestamp, lies long in the past, so a missing end time
		  // ends silent mode on the next check.
		  val=Double.valueOf(settings.getString("RingerSilentDuration", "25"));
		  Log.d("WS", "val="  + String.valueOf(val));
		  
		  val_diff=(val-time_lapse)/1000; //in seconds
		  Log.d("WS", "val_diff="  + String.valueOf(val_diff) );

		  if (val_diff<=0) {
			  editor = settings.edit();
			  editor.putBoolean("ringer_silent", false);
			  // notification_only is cleared together with ringer_silent. The local copy still
			  // picks which message and text are shown below.
			  if (notification_only==true) {
				  editor.putBoolean("notification_only", false);
			  }
	 		  editor.commit();
	 		  
	 		  String ringtone_path=settings.getString("ring_path", "");
	 		  Uri alarmSound=null;
	 		  if (ringtone_path.length()==0)
	 			    alarmSound = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
	 		  else if (ringtone_path.equals("silent"))
	 			    alarmSound = null;
	 		  else
	 			    alarmSound=Uri.parse(ringtone_path);
			
	 		  if (notification_only==true) {
	 			  SilentNotifications(this,alarmSound,"Auto silent mode","Silent notification ends");
	 		  } else {
	 			  SilentNotifications(this,alarmSound,"Auto silent mode","Auto silent mode ends");
	 		  }

			  audioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
			  // Always restores NORMAL, whatever mode the phone was in before the silencing.
			  audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

	 		  Context ctx=this;
	 		  String ss=ctx.getResources().getString(R.string.app_name);
	 		  if (notification_only==true) {
		 			if (bShowRingerModeChangeStatus==true) {
		 				showMsg(ss + ":>Notification normal!");
		 			}
	 		  } else {
		 			if (bShowRingerModeChangeStatus==true) {
		 				showMsg(ss + ":>Ringer mode normal!");
		 			}
	 		  }
	 		  Log.d("WS", "set ringer to normal");
			  sendBroadcast(new Intent("SILENT_MODE"));
		  }
	} else {
		Log.d("WS", "check_ringer_mode auto_ringer_silent_enable=false");
	}
}

/**
 * Posts only when bShowAutoSilentInNotificationBar is true. It uses the shared MOOD_NOTIFICATIONS
 * id, so it replaces any azan notice. bMuteRingtone removes the sound but keeps the vibration.
 */
void SilentNotifications(Context context, Uri alarmSound,String Title, String Content) {
	if (bShowAutoSilentInNotificationBar==true) {
	        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		        NotificationCompat.Builder builderX= new NotificationCompat.Builder(context);
		        NotificationCompat.Builder builder = builderX;
		        
		        builder.setSmallIcon(R.drawable.appicon);
		        builder.setWhen(System.currentTimeMillis());
		        builder.setAutoCancel(true);
	        	// In an Android vibrate pattern the first value is a delay, then values alternate
	        	// on and off. These nine values give four 500 ms pulses.
	        	builder.setVibrate(new long[]{500,500,500,500,500,500,500,500,500});
		        if (bMuteRingtone==true) {
		        	builder.setSound(null);
		        } else {
		        	builder.setSound(alarmSound);
		        }
		        Intent intent = new Intent(context, MainActivity.class);
		        // Request code 0 with the MainActivity intent matches the PendingIntent built in
		        // Notify, so both refer to the same one.
		        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
		        builder.setContentIntent(contentIntent);
		        
		        builder.setContentTitle(Title);
		        builder.setContentText(Content);
		        // The app name is looked up by resource name and is empty if that lookup fails.
		        builder.setContentInfo(getStringResourceByName(context,"app_name"));

		        Notification notification = builder.build();
		        notificationManager.notify(AzanPlayService.MOOD_NOTIFICATIONS,notification);
	}
}

private void showMsg(String s)
{
	// Duration 1 is Toast.LENGTH_LONG and gravity 17 is Gravity.CENTER. The offsets are halved
	// from the toast's defaults.
	Toast toast = Toast.makeText(this, s, 1);
	toast.setGravity(17, toast.getXOffset() / 2, toast.getYOffset() / 2);
	toast.show();
	}

/**
 * Binding is not supported; the service is used only through startService intents.
 */
@Override
public IBinder onBind(Intent intent) { return null; };

/**
 * stop does nothing when isPlaying is already false, so destroying the service after finish has no
 * further effect.
 */
@Override
public void onDestroy() {
	Log.d("WS", "Service destroyed!");
	stop();
}

/**
 * Posts the azan notification under MOOD_NOTIFICATIONS. val is a number of seconds added to the
 * current time to set the shown time. Below API 16 it builds the notice with NotificationCompat;
 * otherwise the work goes to NotifyAPI16. It always returns true.
 */
public boolean Notify(Context context, String Locality, Uri alarmSound,String Content, String autoSilentContent, double val)
{
    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
     
    int SDK_INT = android.os.Build.VERSION.SDK_INT;
    Log.d("WS", "Build.VERSION.SDK_INT="  + String.valueOf(SDK_INT));
    
    // The pre-16 path adds the silent text whenever it is non-empty. The API 16 path also requires
    // bShowAutoSilentInNotificationBar.
    if (Build.VERSION.SDK_INT < 16) {
    
    	  NotificationCompat.Builder builder2= new NotificationCompat.Builder(this);
    
    	  NotificationCompat.Builder builder = builder2;
        	        
    	  builder.setContentIntent(contentIntent);

    	  builder.setSmallIcon(R.drawable.appicon);
    	  // Seconds are converted to milliseconds. Example: val 90 shows a time 90,000 ms ahead of
    	  // now.
    	  builder.setWhen(System.currentTimeMillis()+(long)(1000*val));
    	  builder.setAutoCancel(true);
    	  builder.setVibrate(new long[]{500,500,500,500,500,500,500,500,500});
    	  if (bMuteRingtone==true) {
        		builder.setSound(null);
    	  } else {
        		builder.setSound(alarmSound);
    	  }
    	        
    	  builder.setContentTitle(Content);
    	  builder.setContentText(Locality);

    	  if (autoSilentContent.length()>0) {
    	        builder.setContentText(Locality + ", Silent mode:" + autoSilentContent);
    	  }
    	        
    	  builder.setContentInfo(getStringResourceByName(context,"app_name"));
  
        Notification notification = builder.build();
        notificationManager.notify(AzanPlayService.MOOD_NOTIFICATIONS,notification);	
    } else {
    	NotifyAPI16(notificationManager,context,Locality,alarmSound,Content, autoSilentContent, contentIntent,val);
    }
    return true;
}

//Function for API 16 and above
void NotifyAPI16(NotificationManager mNM, Context context, String Locality, Uri alarmSound,String Content, String autoSilentContent, PendingIntent contentIntent,double val) {
	 // Shows Locality as the text. When there is silent-mode text and the bar display is on, it
	 // wraps the builder in BigTextStyle so the longer "Locality, Silent mode:" line can be
	 // expanded.
	 Notification.Builder builder = new Notification.Builder(context);
     
      builder.setSmallIcon(R.drawable.appicon);
      builder.setWhen(System.currentTimeMillis()+(long)(val*1000.0));
      builder.setAutoCancel(true);
      builder.setVibrate(new long[]{500,500,500,500,500,500,500,500,500});
      if (bMuteRingtone==true) {
     		builder.setSound(null);
      } else {
     		builder.setSound(alarmSound);
      }
      builder.setContentIntent(contentIntent);
     	        
      builder.setContentTitle(Content);
      builder.setContentText(Locality);
      builder.setContentInfo(getStringResourceByName(context,"app_name"));

      if (autoSilentContent.length()>0 && bShowAutoSilentInNotificationBar==true)  {
          String s= Locality + ", Silent mode:" + autoSilentContent;

          Notification notification = new Notification.BigTextStyle(builder)
        		    .bigText(s).build();
    	  mNM.notify(AzanPlayService.MOOD_NOTIFICATIONS,notification);
    	 
      } else {
          Notification notification = builder.build();
          mNM.notify(AzanPlayService.MOOD_NOTIFICATIONS,notification);	
      }
      
	}

/**
 * Puts the service in the foreground with an ongoing notice under id 1337. Tapping the notice
 * fires startServiceIntent, which play passes as the PlayAzan activity intent. It always returns
 * true.
 */
public boolean NotifyNow(Intent startServiceIntent)
{
    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, startServiceIntent, 0);
    NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        
    if (Build.VERSION.SDK_INT < 16) {
    
    	  NotificationCompat.Builder builder2= new NotificationCompat.Builder(this);
    
    	  NotificationCompat.Builder builder = builder2;
        	        
    	  builder.setContentIntent(contentIntent);

    	  builder.setSmallIcon(R.drawable.appicon);
    	  builder.setWhen(System.currentTimeMillis());
    	  // Ongoing, so the user cannot swipe the notice away while audio plays.
    	  builder.setOngoing(true);
    	          
    	  builder.setContentTitle("Audio Notification!");
    	  builder.setContentText(getStringResourceByName(this,"app_name"));
    	  
    	  Notification notification = builder.build();
          startForeground(MOOD_NOTIFICATIONS1,notification);	
    } else {
    	NotifyAPI16(notificationManager,contentIntent);
    }
     return true;
}

//Function for API 16 and above
void NotifyAPI16(NotificationManager mNM,PendingIntent contentIntent) {
	 Notification.Builder builder = new Notification.Builder(this);
     
      builder.setSmallIcon(R.drawable.appicon);
      builder.setWhen(System.currentTimeMillis());
      builder.setOngoing(true);
     	        
      builder.setContentIntent(contentIntent);
      builder.setContentTitle("Audio Notification!");
      builder.setContentText(getStringResourceByName(this,"app_name"));
      startForeground(MOOD_NOTIFICATIONS1,builder.build());
	}


/**
 * Starts or updates a session. It opens the PlayAzan screen and clears the MEDIA_STOP flag. For a
 * new session, or for a real start that replaces an emulated one, it reloads the mute flags and
 * builds a player. It starts the player at once or keeps it waiting for the prayer time, then
 * starts the updateUI loop. A start that arrives during a normal session only refreshes offsets
 * and the test flag.
 */
private void play(Intent azanplayMain, boolean direct_play) {
	// Calendar.DAY_OF_WEEK counts Sunday as 1, so 6 is Friday. On Friday, PreZohor is shown to the
	// activity as PreJumaat; AzanStr itself keeps PreZohor.
	int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
	
	// Below 500 the activity always opens; from 500 up, bDoNotPopup can suppress it.
	float point=settings.getFloat("point_val", 0.0F);
	Intent azanplayIntent = new Intent(this, PlayAzan.class);
	azanplayIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
	        Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

	azanplayIntent.putExtra("WaktuStr", WaktuStr);
	azanplayIntent.putExtra("WaktuSolat", WaktuSolat);
	if (day==6 && AzanStr.equals("PreZohor"))
		azanplayIntent.putExtra("AzanStr", "PreJumaat");
	else
		azanplayIntent.putExtra("AzanStr", AzanStr);
	azanplayIntent.putExtra("EMULATED", emulated);
	if (point<500)
		this.startActivity(azanplayIntent);
	else { //check whether this point is ok
        if (settings.getBoolean("bDoNotPopup", false))
        {
        	
        } else
        {
        	this.startActivity(azanplayIntent);
        }		
	}
	// Marks playback as active. stop sets MEDIA_STOP back to true.
	editor = settings.edit();
	editor.putBoolean("MEDIA_STOP", false);
	editor.putBoolean("azanstr_changed", false);
	editor.commit();
	boolean do_play=false;
	// A session is already running. New audio starts only when the running session is emulated and
	// this start is not.
	if (isPlaying==true) {
		Log.d("WS", "isPlaying=true");
		if (solatcalc!=null)
			solatcalc.reloadOffset();
		if (test_mode_running==true) {
			Log.d("WS", "test_mode_currently running");
		}
		
		if (test_mode_running==true && emulated==false) {
			 //treat this as a new call
			do_play=true;
			test_mode_running=this.emulated;
			test_mode=azanplayMain.getBooleanExtra("TEST",false);
			test_play_azan=test_mode;
			repeat=azanplayMain.getIntExtra("REPEAT",1);
		}
		else {
			test_play_azan=azanplayMain.getBooleanExtra("TEST", false);
		}
	} else { //isPlaying==false
		// New session: fresh calculator, isPlaying true, a new handler and the foreground notice.
		// do_play lets the audio setup below run.
		solatcalc=new DSolatCalc(getApplicationContext());
		
		Log.w(getClass().getName(), "Got to play()!");

		isPlaying = true;
		mRedrawHandler=new RefreshHandler();

		test_play_azan=azanplayMain.getBooleanExtra("TEST", false);
		test_mode=test_play_azan;
		repeat=azanplayMain.getIntExtra("REPEAT",1);
		// A real direct azan marks azan_played at once so updateUI will not start it a second
		// time.
		if (BEFORE_SOLAT==0)
		{
			if (emulated==false)
				azan_played=true;
		}
		
		NotifyNow(azanplayIntent);
		do_play=true;
		test_mode_running=emulated; //set mode for test play
		
	}
	if (do_play==true) {	
    	settings = PreferenceManager.getDefaultSharedPreferences(this);
    	
    	// This may rewrite bMuteAzan and bMutePreAzan in the preferences from the battery state
    	// before they are read just below.
    	check_smart_power_mode();
    	
        bEidTakbeer=settings.getBoolean("bEidTakbeer", true);
        
        bEidTakbeerSyuruk=settings.getBoolean("bEidTakbeerSyuruk", true);
    	bEidTakbeerDhuha=settings.getBoolean("bEidTakbeerDhuha", true);
    	bEidTakbeerTahajjud=settings.getBoolean("bEidTakbeerTahajjud", true);
    	bEidTakbeerSahur=settings.getBoolean("bEidTakbeerSahur", true);
    	bTakbeerPreAzan=settings.getBoolean("bTakbeerPreAzan", true);

        
        prefAutoRingerSilent=settings.getBoolean("prefAutoRingerSilent", true);
        
        bPauseNotificationOnCallProgress=settings.getBoolean("bPauseNotificationOnCallProgress", true);
        
        bMutePreAzan=settings.getBoolean("bMutePreAzan", false);
        bMuteAzan=settings.getBoolean("bMuteAzan", false);
        // The master switches override the individual keys. For example, bMutePreAzan true mutes
        // PreSubuh even when bMutePreSubuh is stored as false.
        if (bMutePreAzan==true) {
        	bMutePreImsak=true;
        	bMutePreSubuh=true;
        	bMutePreZohor=true;
        	bMutePreAsar=true;
        	bMutePreMaghrib=true;
        	bMutePreIsyak=true;
        } else {
        	bMutePreImsak=settings.getBoolean("bMutePreImsak", false);
        	bMutePreSubuh=settings.getBoolean("bMutePreSubuh", false);
        	bMutePreZohor=settings.getBoolean("bMutePreZohor", false);
        	bMutePreAsar=settings.getBoolean("bMutePreAsar", false);
        	bMutePreMaghrib=settings.getBoolean("bMutePreMaghrib", false);
        	bMutePreIsyak=settings.getBoolean("bMutePreIsyak", false);
        }
        if (bMuteAzan==true) {
    		bMuteTahajjud=true;
    		bMuteSahur=true;
    		bMuteSubuh=true;
    		bMuteSyuruk=true;
    		bMuteDhuha=true;
    		bMuteZohor=true;
    		bMuteAsar=true;
    		bMuteMaghrib=true;
    		bMuteIsyak=true;
        } else {
    		bMuteTahajjud=settings.getBoolean("bMuteTahajjud", false);
    		bMuteSahur=settings.getBoolean("bMuteSahur", false);
    		bMuteSubuh=settings.getBoolean("bMuteSubuh", false);
    		bMuteSyuruk=settings.getBoolean("bMuteSyuruk", false);
    		bMuteDhuha=settings.getBoolean("bMuteDhuha", false);
    		bMuteZohor=settings.getBoolean("bMuteZohor", false);
    		bMuteAsar=settings.getBoolean("bMuteAsar", false);
    		bMuteMaghrib=settings.getBoolean("bMuteMaghrib", false);
    		bMuteIsyak=settings.getBoolean("bMuteIsyak", false);
        }
        // Registers a new call-state listener each time audio is set up. waitForPhoneCall is the
        // pause and resume entry point in this class.
        if (bPauseNotificationOnCallProgress==true) {
	        ListenToPhoneState phoneStateListener = new ListenToPhoneState(this);
	        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
	        if(telephonyManager != null){
	            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	        }
        }
        // Any parse failure skips the rest of this block, including CalcSolatTime. The result of
        // that call is not used here; later code reads solatcalc's h_d, h_m and timekesolat.
        try {
	    	GLT=Float.valueOf(settings.getString("LAT", "3.25"));
	    	GBT=Float.valueOf(settings.getString("LONG", "101.42"));
	    	HGT=Float.valueOf(settings.getString("HEIGHT2", "0"));
	    	GMT= Float.valueOf(settings.getString("GMT2", "8"));
	    	solatcalc.calc_GLT=GLT;
	    	solatcalc.calc_GBT=GBT;
	    	solatcalc.GMT=GMT;
	    	solatcalc.CalcSolatTime(true, getApplicationContext(),0, 0, 0,"solat",true);
        } catch (Exception e)
        {}
        
        // Stops and drops the previous player so only one exists.
        if (mMediaPlayer!=null) {
	    	if (mMediaPlayer.isPlaying()) {
		       mMediaPlayer.stop();
	    	}
		    mMediaPlayer.release();
    		mMediaPlayer=null;
        }

	    if (mMediaPlayer == null) {
	    	
	    	// Apart from creating a bundled player, in the file branch set_date marks that a file
	    	// should be loaded. Both play starting and listener setup below require it to be
	    	// non-zero.
	    	int set_date=0; //non-zero when a media player was created
	    	int hijri_offset=-1;
	    	
	    	settings=PreferenceManager.getDefaultSharedPreferences(this);
	    	hijri_offset=Integer.valueOf(settings.getString("HIJRI_OFFSET", "-1"));
		    this.getResources();

		    // For a takbeer session, this publishes the AZANSTR key and broadcasts AZANSTR. When a
		    // custom takbeer file exists, it switches to the file branch.
		    if (AzanStr.equals("EidTakbeer") || get_eid_takbir(AzanStr)) {
		       	editor = settings.edit();
		       	
				if (day==6 && AzanStr.equals("PreZohor"))
					editor.putString("AZANSTR", "PreJumaat");
				else
					editor.putString("AZANSTR", AzanStr);
				editor.putBoolean("azanstr_changed", true);
				editor.commit();
				sendBroadcast(new Intent("AZANSTR"));
	    		
				String EidTakbeerAZANFILE=settings.getString("EidTakbeerAZANFILE", "");
				File f=new File(EidTakbeerAZANFILE);
				if (f.exists())
					FileType=1;
	    	}
		       	// Bundled audio chosen by AzanStr. A muted name falls through to the last branch,
		       	// which leaves mMediaPlayer null and set_date 0, so nothing plays.
		       	// MediaPlayer.create returns null on failure, so set_date alone does not mean a
		       	// player exists.
		       	if (FileType==0) {
	    	
			       if (AzanStr.equals("EidTakbeer")) {
			    	   // Example: AzanStr "EidTakbeer" always loads takbir_raya here, whatever the
			    	   // mute flags say.
			    	   mMediaPlayer = MediaPlayer.create(this, R.raw.takbir_raya);
			    	   set_date=1;
			       } else if (AzanStr.equals("Syuruk") && bMuteSyuruk==false) {
		    		    doa_after_adzan=false;
					    if (get_eid_takbir(AzanStr)) {
		    		    	mMediaPlayer = MediaPlayer.create(this, R.raw.takbir_raya);
					    	set_date=1;
					    }
		    		    if (set_date==0) {
		    		    	mMediaPlayer = MediaPlayer.create(this, R.raw.asmaulhusna);
		    		    	set_date=1;
		    		    }
		    	   } else if (AzanStr.equals("Dhuha") && bMuteDhuha==false) {
		    		    doa_after_adzan=false;
		    			if (get_eid_takbir(AzanStr)) {
		    		    	mMediaPlayer = MediaPlayer.create(this, R.raw.takbir_raya);
					    	set_date=1;
		    			}
		    		    if (set_date==0) {
		    		    	mMediaPlayer = MediaPlayer.create(this, R.raw.doadhuha);
		    		    	set_date=1;
		    		    }
	     	   } else if (AzanStr.equals("Tahajjud") && bMuteTahajjud==false) {
		    		    doa_after_adzan=false;
			    		if (get_eid_takbir(AzanStr)) {
		    		    	mMediaPlayer = MediaPlayer.create(this, R.raw.takbir_raya);
					    	set_date=1;
	    			    }
		    		    if (set_date==0) {
		    				mMediaPlayer = MediaPlayer.create(this, R.raw.tarhim);
		    				set_date=1;
		    		    }
	     	   } else if (AzanStr.equals("Sahur") && bMuteSahur==false) {
		    		    doa_after_adzan=false;
			    		if (get_eid_takbir(AzanStr)) {
		    		    	mMediaPlayer = MediaPlayer.create(this, R.raw.takbir_raya);
					    	set_date=1;
	    			    }
		    		    if (set_date==0) {
		    				mMediaPlayer = MediaPlayer.create(this, R.raw.tarhim);
		    				set_date=1;
		    		    }
	     	   } else if (AzanStr.equals("Subuh") && bMuteSubuh==false) {
    		    		// Only the Subuh and four-prayer cases read DoaAfterAzan. The other cases
    		    		// clear the doa.
    		    		doa_after_adzan=settings.getBoolean("DoaAfterAzan", true);
    	    	   		mMediaPlayer = MediaPlayer.create(this, R.raw.azanfajr);
    	    	   		set_date=1;
    	    	   		
    	      			// Despite its name, this only adjusts the test flags; see
    	      			// SetAutoRingerSillent.
    	      			SetAutoRingerSillent();
	     	   } else if (AzanStr.equals("Tarhim") && bMuteAzan==false) {
		    		    doa_after_adzan=false;

	     				if ((this.solatcalc.h_d==1 && this.solatcalc.h_m==10) && (WaktuStr.equals("Subuh") || WaktuStr.equals("Isyak"))) {
		    		    	mMediaPlayer = MediaPlayer.create(this, R.raw.tarhim);
		    		    }
		    		    else if (((this.solatcalc.h_d>=10 && this.solatcalc.h_d<=13) && this.solatcalc.h_m==12)) {
		    		    	mMediaPlayer = MediaPlayer.create(this, R.raw.tarhim);
		    		    }
	    			    else {
		    		    	mMediaPlayer = MediaPlayer.create(this, R.raw.tarhim);
		    		    }
		    		    set_date=1;
	     	   } else if (AzanStr.equals("PreImsak") && bMutePreImsak==false) {
		    		    doa_after_adzan=false;
				    	if (get_eid_takbir(AzanStr)) {
				    		mMediaPlayer = MediaPlayer.create(this, R.raw.takbir_raya);
						    set_date=1;
				    	}
				    	if (set_date==0) {
				    		mMediaPlayer = MediaPlayer.create(this, R.raw.asmaulhusna);
				    		set_date=1;
				    	}
	     	   }  else if (AzanStr.equals("PreSubuh") && bMutePreSubuh==false) {
	    		    doa_after_adzan=false;
			    	if (get_eid_takbir(AzanStr)) {
			    		mMediaPlayer = MediaPlayer.create(this, R.raw.takbir_raya);
					    set_date=1;
			    	}
			    	if (set_date==0) {
			    		mMediaPlayer = MediaPlayer.create(this, R.raw.selawatnurilanwar);
			    		set_date=1;
			    	}
     	   } else if (AzanStr.equals("PreZohor") && bMutePreZohor==false) {
	    		    doa_after_adzan=false;
			    	if (get_eid_takbir(AzanStr)) {
			    		mMediaPlayer = MediaPlayer.create(this, R.raw.takbir_raya);
					    set_date=1;
			    	}
			    	if (set_date==0) {
			    		mMediaPlayer = MediaPlayer.create(this, R.raw.selawatnurilanwar);
			    		set_date=1;
			    	}
     	   } else if (AzanStr.equals("PreAsar") && bMutePreAsar==false) {
	    		    doa_after_adzan=false;
			    	if (get_eid_takbir(AzanStr)) {
			    		mMediaPlayer = MediaPlayer.create(this, R.raw.takbir_raya);
					    set_date=1;
			    	}
			    	if (set_date==0) {
			    		mMediaPlayer = MediaPlayer.create(this, R.raw.selawatnurilanwar);
			    		set_date=1;
			    	}
     	   } else if (AzanStr.equals("PreMaghrib") && bMutePreMaghrib==false) {
	    		    doa_after_adzan=false;
			    	if (get_eid_takbir(AzanStr)) {
			    		mMediaPlayer = MediaPlayer.create(this, R.raw.takbir_raya);
					    set_date=1;
			    	}
			    	if (set_date==0) {
			    		mMediaPlayer = MediaPlayer.create(this, R.raw.selawatnurilanwar);
			    		set_date=1;
			    	}
     	   } else if (AzanStr.equals("PreIsyak") && bMutePreIsyak==false) {
		    		doa_after_adzan=false;
			    	if (get_eid_takbir(AzanStr)) {
			    		mMediaPlayer = MediaPlayer.create(this, R.raw.takbir_raya);
					    set_date=1;
			    	}
			    	if (set_date==0) {
		    	    	mMediaPlayer = MediaPlayer.create(this, R.raw.selawatnurilanwar);
		    	    	set_date=1;
			    	}
     	   }  else {
     		   // AzanStr values not matched above, PreJumaat included, arrive here. They get a
     		   // player only when they are one of these four unmuted prayers, all of which share
     		   // azan20.
     		   if ((AzanStr.equals("Zohor") && bMuteZohor==false) ||
     			   (AzanStr.equals("Asar") && bMuteAsar==false) ||
    		   (AzanStr.equals("Maghrib") && bMuteMaghrib==false) ||
     			   (AzanStr.equals("Isyak") && bMuteIsyak==false))  {
				       	doa_after_adzan=settings.getBoolean("DoaAfterAzan", true);
					       mMediaPlayer = MediaPlayer.create(this, R.raw.azan20);
					       set_date=1;
     		   }
				// Applies to every name that reaches this branch, even when no player was created.
				if (prefAutoRingerSilent==true)
		    		SetAutoRingerSillent();
	      }
	   } else {
		   // File branch: set_date says whether anything should be loaded, and set_data picks the
		   // takbeer file over the FILE extra. The doa defaults to the preference and is cleared
		   // for non-prayer times.
		   doa_after_adzan=settings.getBoolean("DoaAfterAzan", true);
		   boolean set_data=false; //true = play the eid takbir
		   if (AzanStr.equals("EidTakbeer")) {
			   doa_after_adzan=false;
			   set_data=true;
			   set_date=1;
		   }
		     // These checks are separate ifs, but only one can match because AzanStr has a single
		     // value.
		     if (AzanStr.equals("Tahajjud") && bMuteTahajjud==false) {
		    	 set_data=get_eid_takbir(AzanStr);
		    	 doa_after_adzan=false;
		    	 set_date=1;
		     }
		     if (AzanStr.equals("Sahur") && bMuteSahur==false) {
		    	 set_data=get_eid_takbir(AzanStr);
		    	 doa_after_adzan=false;
		    	 set_date=1;
		     }
		     // Subuh and the four prayers keep doa_after_adzan from DoaAfterAzan and never use the
		     // takbeer file in this branch.
		     if (AzanStr.equals("Subuh") && bMuteSubuh==false) {
		    	 set_date=1;
		     }
     
		     if (AzanStr.equals("Syuruk") && bMuteSyuruk==false) {
		    	    set_data=get_eid_takbir(AzanStr);
		    	    doa_after_adzan=false;
		    	    set_date=1;
		     }
		     if (AzanStr.equals("Dhuha") && bMuteDhuha==false) {
		    	    set_data=get_eid_takbir(AzanStr);
		    	    doa_after_adzan=false;
		    	    set_date=1;
		     }
     
		     if (AzanStr.equals("Zohor") && bMuteZohor==false)
		       {
		    	 set_date=1;
		     }
		     if (AzanStr.equals("Asar") && bMuteAsar==false)
		       {
		    	 set_date=1;
		     }
		     if (AzanStr.equals("Maghrib") && bMuteMaghrib==false)
		       {
		    	 set_date=1;
		     }
		     if (AzanStr.equals("Isyak") && bMuteIsyak==false) {
		    	 set_date=1;
		     }
     
		     if (AzanStr.equals("PreImsak") && bMutePreImsak==false) {
		    	    set_data=get_eid_takbir(AzanStr);
		    	    doa_after_adzan=false;
		    	    set_date=1;
		     }
		     if (AzanStr.equals("PreSubuh") && bMutePreSubuh==false) {
		    	 set_data=get_eid_takbir(AzanStr);
		    	 doa_after_adzan=false;
		    	 set_date=1;
		     }
		     if (AzanStr.equals("PreZohor") && bMutePreZohor==false) {
		    	 set_data=get_eid_takbir(AzanStr);
		    	 doa_after_adzan=false;
		    	 set_date=1;
		     }
		     if (AzanStr.equals("PreJumaat") && bMutePreZohor==false) {
		    	 set_data=get_eid_takbir(AzanStr);
		    	 doa_after_adzan=false;
		    	 set_date=1;
		     }
		     if (AzanStr.equals("PreAsar") && bMutePreAsar==false) {
		    	 set_data=get_eid_takbir(AzanStr);
		    	 doa_after_adzan=false;
		    	 set_date=1;
		     }
		     if (AzanStr.equals("PreMaghrib") && bMutePreMaghrib==false) {
		    	 set_data=get_eid_takbir(AzanStr);
		    	 doa_after_adzan=false;
		    	 set_date=1;
		     }
		     if (AzanStr.equals("PreIsyak") && bMutePreIsyak==false) {
		    	 set_data=get_eid_takbir(AzanStr);
		    	 doa_after_adzan=false;
		    	 set_date=1;
		     }
				
			// prepare is synchronous. An IOException is logged, and the half-built player is
			// released and set to null, so nothing starts below.
			if (set_date!=0) { //use third_party azan
				String file=azanplayMain.getStringExtra("FILE");
			     try {
		    		  if (set_data==true) {
		    			  	String EidTakbeerAZANFILE=settings.getString("EidTakbeerAZANFILE", "");
		    			  	File f=new File(EidTakbeerAZANFILE);
		    			  	// With no custom takbeer file, the bundled takbir_raya is used
		    			  	// instead.
		    			  	if (!f.exists()) {
		    			  		mMediaPlayer = MediaPlayer.create(this, R.raw.takbir_raya);
		    			  	} else {
		    			  		mMediaPlayer=new MediaPlayer();
		    			  		mMediaPlayer.setDataSource(EidTakbeerAZANFILE);
		    			  		mMediaPlayer.prepare();
		    			  	}
		    		  } else { //not eid takbir
		    			  // The path comes from this start's FILE extra, not from the preferences.
		    			  mMediaPlayer=new MediaPlayer();
		    			  mMediaPlayer.setDataSource(file);
		    			  mMediaPlayer.prepare();
		    		  }
			     } catch (IOException e) {
			    	    	 e.printStackTrace();
			    	    	 if (mMediaPlayer != null) { mMediaPlayer.release(); mMediaPlayer = null; }
			     }
			}
	   }

		   //not yet time and not a direct play: wait for the azan
		   if (!(solatcalc.timekesolat<2) && !direct_play)
	   	{
						   	// Not a direct play, and timekesolat is 2 or more: the player stays
						   	// unstarted. The BEFORE_SOLAT, wait_to_azan and azan_played values set
						   	// here let updateUI start the azan later. Example: DIRECT_PLAY false
						   	// with timekesolat 30 waits, while timekesolat 1 plays now.
						   	BEFORE_SOLAT=1;
						   	Log.d("WS", "PlayAzan .71012");
			      			wait_to_azan=true;

		      				// The TYPE and FILE extras of this start are stored as the azan to
		      				// come.
		      				type1=azanplayMain.getIntExtra("TYPE", 0);
		      				NextAzanFile=azanplayMain.getStringExtra("FILE");
		 				   azan_played=false;
				   	Log.d("WS", "PlayAzan .71015");
	      	} else {
				Log.d("WS", "PlayAzan .712");
	      		// Starts only when a player was actually created.
	      		if (set_date!=0 && mMediaPlayer!=null) {
	      			Log.d("WS", "PlayAzan .713");
    					mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    					mMediaPlayer.setLooping(false);
   					    	mMediaPlayer.start();
   					    	Log.d("WS", "PlayAzan .714");
   					}
 		    }
	    		Log.d("WS", "PlayAzan .713.1");
	    // The listener is attached even to an unstarted player; it fires only after a completed
	    // play.
	    if (set_date!=0 && mMediaPlayer!=null) {
	    	mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	    	  
	    		public void onCompletion(MediaPlayer mp) {
	    			
					 // PlayAzanNow has taken over, so this older listener does nothing.
					 if (new_azan_playing==true) {
						 return;
					 }
					 
				     Log.d("WS", "repeat=" + String.valueOf(repeat));
					 
				     // Example: REPEAT 3 gives three plays before the code below runs.
				     repeat=repeat-1;
					 if (repeat<=0) {
							// With doa_after_adzan true but test_play_azan false, nothing is
							// played or finished here, and the service keeps polling through
							// updateUI.
							if (doa_after_adzan==true) {
								if (test_play_azan==true) {
									PlayDoa();
								}
							} else {
								// After pre-prayer audio, the service stays alive with
								// wait_to_azan when LapseStr is Imsak or time2solat is under 75.
								// Otherwise it may mark the test flags and then finishes.
								if (AzanStr.equals("PreImsak")==false) {
									if (solatcalc.LapseStr.equals("Imsak") && BEFORE_SOLAT==1) { //pre solat
								    		wait_to_azan=true;
								    		return;
								    	} else if ((solatcalc.time2solat<75) && (BEFORE_SOLAT==1) && AzanStr.equals("PreImsak")==false) { //pre solat
								    		wait_to_azan=true;
								    		return;
								    	} 
								}

						    	if (prefAutoRingerSilent==true) {
									if (AzanStr.equals("PreImsak")==false)
							    			SetAutoRingerSillent();
						    	}
							    	// Ends the session: releases the player, broadcasts MEDIA_STOP
							    	// and stops the service.
							    	finish();
								     
							}
	    		      } else {
						try {
	    				    mMediaPlayer.seekTo(0);
	    			        mMediaPlayer.start();
	    		        } catch (IllegalStateException e) {
	    			        e.printStackTrace();
	    		        }
	  	      }
	    		}
	    		});
	    }
	    }
	}
	// Starts the one-second loop only when audio was set up; an ignored duplicate start leaves the
	// existing loop as it is.
	if (do_play==true)
		updateUI();
}

/**
 * Returns true when bEidTakbeer is on, the switch for the given name is on, and solatcalc's h_d
 * and h_m fall in a matching window. The windows are h_d 1 with h_m 10, or h_d 10 to 13 with h_m
 * 12. Names not listed, such as Tarhim or EidTakbeer, return false. Example: Syuruk with h_d 11
 * and h_m 12 returns true, while PreZohor with h_d 1 and h_m 10 returns false. solatcalc must not
 * be null.
 */
boolean get_eid_takbir(String AzanString) {
	if (bEidTakbeer==false)
		return false;
	
	// Tahajjud, Sahur, Syuruk and Dhuha each have their own switch; the Pre* names share
	// bTakbeerPreAzan.
	if (AzanString.equals("Tahajjud") && bEidTakbeerTahajjud==true) {
    	if (this.solatcalc.h_d==1 && this.solatcalc.h_m==10)
    		return true;
    	if (((this.solatcalc.h_d>=10 && this.solatcalc.h_d<=13) && this.solatcalc.h_m==12))
    		return true;
	}
	
	
	if (AzanString.equals("Sahur") && bEidTakbeerSahur==true) {
    	if (this.solatcalc.h_d==1 && this.solatcalc.h_m==10)
    		return true;
    	if (((this.solatcalc.h_d>=10 && this.solatcalc.h_d<=13) && this.solatcalc.h_m==12))
    		return true;
	}
	
	if (AzanString.equals("PreImsak") && 
			bTakbeerPreAzan==true) {
    	if (this.solatcalc.h_d==1 && this.solatcalc.h_m==10)
    		return true;
    	if (((this.solatcalc.h_d>=10 && this.solatcalc.h_d<=13) && this.solatcalc.h_m==12))
    		return true;
	}
	
	if (AzanString.equals("PreSubuh") && 
			bTakbeerPreAzan==true) {
    	if (this.solatcalc.h_d==1 && this.solatcalc.h_m==10)
    		return true;
    	if (((this.solatcalc.h_d>=10 && this.solatcalc.h_d<=13) && this.solatcalc.h_m==12))
    		return true;
	}
	
	// Subuh and the four prayers depend on bEidTakbeerAfterDoa, which stays false until
	// PlayAzanNow loads it.
	if (AzanString.equals("Subuh") && 
			bEidTakbeerAfterDoa==true)  {
    	if (this.solatcalc.h_d==1 && this.solatcalc.h_m==10)
    		return true;
    	if (((this.solatcalc.h_d>=10 && this.solatcalc.h_d<=13) && this.solatcalc.h_m==12))
    		return true;
	}

	if (AzanString.equals("Syuruk") && bEidTakbeerSyuruk==true) {
    	if (this.solatcalc.h_d==1 && this.solatcalc.h_m==10)
    		return true;
    	if (((this.solatcalc.h_d>=10 && this.solatcalc.h_d<=13) && this.solatcalc.h_m==12))
    		return true;
	}
	if (AzanString.equals("Dhuha") && bEidTakbeerDhuha==true) {
    	if (this.solatcalc.h_d==1 && this.solatcalc.h_m==10)
    		return true;
    	if (((this.solatcalc.h_d>=10 && this.solatcalc.h_d<=13) && this.solatcalc.h_m==12))
    		return true;
	}
	// PreZohor, PreJumaat, Zohor, PreAsar and Asar use only the h_m 12 window.
	if (AzanString.equals("PreZohor") && 
		bTakbeerPreAzan==true) {
		if (((this.solatcalc.h_d>=10 && this.solatcalc.h_d<=13) && this.solatcalc.h_m==12))
    		return true;
	}
	if (AzanString.equals("PreJumaat") && 
			bTakbeerPreAzan==true) {
			if (((this.solatcalc.h_d>=10 && this.solatcalc.h_d<=13) && this.solatcalc.h_m==12))
	    		return true;
	}
	if (AzanString.equals("Zohor") && 
		bEidTakbeerAfterDoa==true) {
		if (((this.solatcalc.h_d>=10 && this.solatcalc.h_d<=13) && this.solatcalc.h_m==12))
    		return true;
	}
	if (AzanString.equals("PreAsar") && 
			bTakbeerPreAzan==true) {
			if (((this.solatcalc.h_d>=10 && this.solatcalc.h_d<=13) && this.solatcalc.h_m==12))
	    		return true;
	}
	if (AzanString.equals("Asar") && 
		bEidTakbeerAfterDoa==true) {
		if (((this.solatcalc.h_d>=10 && this.solatcalc.h_d<=13) && this.solatcalc.h_m==12))
    		return true;
	}
	if (AzanString.equals("PreMaghrib") && 
			bTakbeerPreAzan==true) {
			// PreMaghrib's window ends at h_d 12, one below the other names.
			if (((this.solatcalc.h_d>=10 && this.solatcalc.h_d<=12) && this.solatcalc.h_m==12))
	    		return true;
	}
	if (AzanString.equals("Maghrib") && 
		bEidTakbeerAfterDoa==true)  {
    	if (this.solatcalc.h_d==1 && this.solatcalc.h_m==10)
    		return true;
		if (((this.solatcalc.h_d>=10 && this.solatcalc.h_d<=13) && this.solatcalc.h_m==12))
    		return true;
	}
	if (AzanString.equals("PreIsyak") && 
			bTakbeerPreAzan==true) {
    	if (this.solatcalc.h_d==1 && this.solatcalc.h_m==10)
    		return true;
			if (((this.solatcalc.h_d>=10 && this.solatcalc.h_d<=13) && this.solatcalc.h_m==12))
	    		return true;
	}
	if (AzanString.equals("Isyak") && 
		bEidTakbeerAfterDoa==true) {
    	if (this.solatcalc.h_d==1 && this.solatcalc.h_m==10)
    		return true;
		if (((this.solatcalc.h_d>=10 && this.solatcalc.h_d<=13) && this.solatcalc.h_m==12))
    		return true;
	}
	return false;
}

    
/**
 * Pauses on true and resumes on false. Resuming seeks back to the saved position, and only happens
 * when the pause was caused by a call. Example: paused at 42,000 ms, the player later resumes from
 * 42,000.
 */
public void waitForPhoneCall(boolean bwaitForPhoneCall)
{
	if (mMediaPlayer != null) {
		if (bwaitForPhoneCall==true) {
	    	if (mMediaPlayer.isPlaying()) {
		       mMediaPlayer.pause();
		       paused_by_call=true;
	    	}
	    	// The position is saved even when the player was not playing, but resume depends on
	    	// paused_by_call, not on this value.
	    	length_pos=mMediaPlayer.getCurrentPosition();
		} else {
			if (mMediaPlayer.isPlaying()==false && paused_by_call) {
				if (length_pos>0) {
			    	mMediaPlayer.seekTo(length_pos);
				}
		        mMediaPlayer.start();
		     length_pos=0;
			}
			// Cleared on every resume call, so a second false call does nothing.
			paused_by_call=false;
		}
	}
}

/**
 * When bPowerSmartMode is on, writes bMuteAzan and bMutePreAzan to the preferences from the
 * battery state and reloads all mute flags. On a charger both are cleared; on battery both are set
 * when the level falls below powerpercent. Any value the user stored for these two keys is
 * overwritten.
 */
void check_smart_power_mode() {
	//check for battery smart mode
    boolean bPowerSmartMode=settings.getBoolean("bPowerSmartMode", false);
    // Stored as a string percent, 55 by default. A non-numeric value makes Float.valueOf throw.
    double powerpercent=Float.valueOf(settings.getString("powerpercent","55"));
    
    if (bPowerSmartMode==true) {
    	boolean isCharging=false;
    	boolean usbCharge=false;
    	boolean acCharge =false;
    	float percent=0.0F;;
    	
    	// With a null receiver, registerReceiver only returns the last sticky
    	// ACTION_BATTERY_CHANGED intent and registers nothing.
    	Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    	int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
    	isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
    	                     status == BatteryManager.BATTERY_STATUS_FULL;

    	int chargePlug = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
    	usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
    	acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;

    	
		if (usbCharge==true) {
			Log.d("WS", "usbCharge=true");
		}
		if (acCharge==true) {
			Log.d("WS", "acCharge=true");
		}
    	
    	if (isCharging)
    	   Log.d("WS","isCharging=true");

		// Counts as on battery only when the status is neither charging nor full and the plug is
		// neither USB nor AC.
		if (isCharging==false && usbCharge==false && acCharge==false ){
			Log.d("WS","not charging!");
			int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
	    	int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

	    	// Example: level 40 and scale 100 give 0.40. With powerpercent 55 the threshold is
	    	// 0.55, so both mute keys become true.
	    	percent = (float)level / (float)scale;

	    	Log.d("WS","percent=" + String.valueOf(percent));
	    	
	    	if (percent>=powerpercent/100) {
	    		//mute false
	        	SharedPreferences.Editor editor = settings.edit();
	     		editor.putBoolean("bMuteAzan", false);
	     		editor.putBoolean("bMutePreAzan", false);
	     		editor.commit();
	    	} else {
	    		//mute true
	         	SharedPreferences.Editor editor = settings.edit();
	      		editor.putBoolean("bMuteAzan", true);
	      		editor.putBoolean("bMutePreAzan", true);
	      		editor.commit();
	    	}
		} else {
		     	// Any charging state clears both mute keys; the level is only logged.
		     	SharedPreferences.Editor editor = settings.edit();
		 		editor.putBoolean("bMuteAzan", false);
		 		editor.putBoolean("bMutePreAzan", false);
		 		editor.commit();

				int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		    	int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		    	percent = (float)level / (float)scale;

		    	Log.d("WS","percent=" + String.valueOf(percent));
		}
    	
		// Repeats play's flag reload so PlayAzanNow and PlayPreSubuhNow act on the values just
		// written.
		bMutePreAzan=settings.getBoolean("bMutePreAzan", false);
		bMuteAzan=settings.getBoolean("bMuteAzan", false);
		if (bMutePreAzan==true) {
			bMutePreImsak=true;
			bMutePreSubuh=true;
			bMutePreZohor=true;
			bMutePreAsar=true;
			bMutePreMaghrib=true;
			bMutePreIsyak=true;
		} else {
			bMutePreImsak=settings.getBoolean("bMutePreImsak", false);
			bMutePreSubuh=settings.getBoolean("bMutePreSubuh", false);
			bMutePreZohor=settings.getBoolean("bMutePreZohor", false);
			bMutePreAsar=settings.getBoolean("bMutePreAsar", false);
			bMutePreMaghrib=settings.getBoolean("bMutePreMaghrib", false);
			bMutePreIsyak=settings.getBoolean("bMutePreIsyak", false);
		}
		if (bMuteAzan==true) {
			bMuteTahajjud=true;
			bMuteSahur=true;
			bMuteSubuh=true;
			bMuteSyuruk=true;
			bMuteDhuha=true;
			bMuteZohor=true;
			bMuteAsar=true;
			bMuteMaghrib=true;
			bMuteIsyak=true;
		} else {
			bMuteTahajjud=settings.getBoolean("bMuteTahajjud", false);
			bMuteSahur=settings.getBoolean("bMuteSahur", false);
			bMuteSubuh=settings.getBoolean("bMuteSubuh", false);
			bMuteSyuruk=settings.getBoolean("bMuteSyuruk", false);
			bMuteDhuha=settings.getBoolean("bMuteDhuha", false);
			bMuteZohor=settings.getBoolean("bMuteZohor", false);
			bMuteAsar=settings.getBoolean("bMuteAsar", false);
			bMuteMaghrib=settings.getBoolean("bMuteMaghrib", false);
			bMuteIsyak=settings.getBoolean("bMuteIsyak", false);
		}
    	
    }
}

/**
 * Changes no ringer setting: when test_play_azan is false, it sets it to true and clears
 * test_mode. This enables the doa in play's completion listener. The ringer itself is handled in
 * PlayAzanNow and check_ringer_mode.
 */
public void SetAutoRingerSillent()
{
	if (test_play_azan==false) {
		test_play_azan=true;
		test_mode=false;
	}
}

/**
 * One tick of the polling loop. It first schedules the next tick, so an exception caught below
 * cannot stop the loop. It then runs the ringer timers and recalculates the times. When lapse_time
 * is under 15 and azan_played is false, it starts either the pre-Subuh audio or the azan for
 * WaktuStr.
 */
public void updateUI()
{
    if(isPlaying){
        // sleep drops any pending tick before posting a new one, so at most one tick waits at a
        // time.
        mRedrawHandler.sleep(1000);
    };
    
	// Every exception in a tick, including one from check_ringer_mode, is discarded; the next tick
	// still runs.
	try {
	    	check_ringer_mode();
	    	
	    	solatcalc.calc_GLT=GLT;
	    	solatcalc.calc_GBT=GBT;
	    	solatcalc.HGT=HGT;
	    	solatcalc.format24hr=pref24hrFormat;

	    	solatcalc.CalcSolatTime(true, this, 0, 0, 0,"azan", false);
	    	Log.d("WS", "BEFORE_SOLAT=" + String.valueOf(BEFORE_SOLAT) + " lapse_time=" + String.valueOf(solatcalc.lapse_time) + " LapseStr=" + solatcalc.LapseStr + " WaktuStr=" + WaktuStr + " time2=" + String.valueOf(solatcalc.time2solat)  + " repeat:" + String.valueOf(repeat));

// Example: lapse_time 10, LapseStr "Maghrib" and WaktuStr "Maghrib" with azan_played false lead to
// PlayAzanNow.
if (solatcalc.lapse_time<15)
	{
	    	Log.d("WS", "LapseStr=" + solatcalc.LapseStr + " WaktuStr=" + WaktuStr);
	    	if (azan_played==false) {
	    		// BEFORE_SOLAT is kept at 1 only while LapseStr is Imsak.
	    		if (!solatcalc.LapseStr.equals("Imsak")) {
	    			BEFORE_SOLAT=0;
	    		}
	    		// A PreImsak session moves on to the pre-Subuh audio. PlayPreSubuhNow keeps
	    		// azan_played false, so the Subuh azan can still follow.
	    		if (AzanStr.equals("PreImsak")) {
	    			Log.d("WS", "This is Pre imsak");
	    			AzanStr="PreSubuh";
	    			BEFORE_SOLAT=1;
    				PlayPreSubuhNow();
				} else if (solatcalc.LapseStr.equals(WaktuStr)) {
					// Brings back the doa setting meant for this azan and clears the test flag, so
					// the listeners treat this as a real azan.
					doa_after_adzan=doa_after_adzan_pre;
					//this is a real azan, not a test
					test_play_azan=false;
					Log.d("WS", "Play Azan now");
					PlayAzanNow();
				}
	    	}
	}
	} catch (Exception e)
	{}
}
    
    /**
     * Switches AzanStr to WaktuStr and drops the current player. Once per WaktuStr, tracked by
     * CALL_WAKTU, it posts the notification and sets up auto-silent. It then plays the user file
     * or a bundled clip, and on completion chains to the doa, the takbeer or finish.
     */
    public void PlayAzanNow()
    {
	   	Log.d("WS", "PlayAzanNow....WaktuStr=" +WaktuStr);
	   	AzanStr=WaktuStr;

    	check_smart_power_mode();

	   	// Stops updateUI from calling this again in the same session.
	   	azan_played=true;
	   	
	   	// Makes older listeners return early; the listener installed here does not check this
	   	// flag.
	   	new_azan_playing=true;
       	// After this, wait_to_azan is always true, so the block below always runs.
       	if (wait_to_azan==false) {
       		wait_to_azan=true;
       	}
       	if (mMediaPlayer!=null) {
	    	if (mMediaPlayer.isPlaying()) {
	    		Log.d("WS", "Media is playing so stopping...");
	 		   mMediaPlayer.stop();
	 		}
		    mMediaPlayer.release();
    		mMediaPlayer=null;
       	}
				
		if (wait_to_azan==true) {
			BEFORE_SOLAT=0;
			WaktuSolat=WaktuStr;
			
			// Holds the last prayer whose notice and silent schedule were done. The same WaktuStr
			// a second time skips straight to playback.
			String call_waktu=settings.getString("CALL_WAKTU","");
			//only one waktu can occur at a time!
			if (call_waktu.equals(WaktuStr)==false) {
				// The return value becomes Notify's val, a number of seconds added to now for the
				// notice's shown time.
				double azanDo_time_lapse=solatcalc.CalcSolatTime(true, this, 0, 0, 0,"solat", true);

				editor = settings.edit();
				editor.putString("CALL_WAKTU", WaktuStr);
		  		editor.commit();

	    	int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		    boolean AzanNotify=settings.getBoolean("AZANNOTIFY", true);

		    boolean prefDisableAzanFriday=settings.getBoolean("prefDisableAzanFriday", false);
		    boolean vibratewhenonsilent=settings.getBoolean("bVibrateWhenOnSilent", false);
		    boolean bRingToneShortCall=settings.getBoolean("bRingToneShortCall", false);
		    boolean bShowRingerModeChangeStatus=settings.getBoolean("bShowRingerModeChangeStatus", true);
     
		    boolean prefEnglish=settings.getBoolean("prefEnglish", true);
		    
     		int silence_lapse=15;
		    int silence_lapse_delay=1;
     		String countrycode = settings.getString("countrycode", "MY");
     		// Labels are looked up by resource name, for example WaktuStr "Zohor" gives "Zohor_en"
     		// in English or "Zohor_id" for country ID. A missing resource yields an empty string.
     		String TheString = (prefEnglish==true)? getStringResourceByName(this, "prayer_time_is_en"):getStringResourceByName(this, "prayer_time_is");
     		String TheString1 = "";
     		if (prefEnglish==true)
     			TheString1=getStringResourceByName(this, WaktuStr + "_en");
     		else if (countrycode.equals("ID"))
     			TheString1 = getStringResourceByName(this, WaktuStr + "_id");
     		else
     			TheString1=getStringResourceByName(this, WaktuStr);
     			
		    // On Friday (day 6), Zohor is labelled with the Jumaat string.
		    if (day==6 && WaktuStr.equals("Zohor")) { //Jumaat
  		    	TheString1 = (prefEnglish==true)? getStringResourceByName(this, "Jumaat_en"):getStringResourceByName(this, "Jumaat");
  	    	}
     		
	  		String city=settings.getString("CITY", "");
	  		// English day names build per-day keys such as "prefDailyZohorMonday".
	  		String day_name="";
		    if (day==Calendar.MONDAY) {
		  	    day_name="Monday";
		    } else if (day==Calendar.TUESDAY) {
		  	    day_name="Tuesday";
		    } else if (day==Calendar.WEDNESDAY) {
		  	    day_name="Wednesday";
		    } else if (day==Calendar.THURSDAY) {
		  	    day_name="Thursday";
		    } else if (day==Calendar.FRIDAY) {
		  	    day_name="Friday";
		    } else if (day==Calendar.SATURDAY) {
		  	    day_name="Saturday";
		    } else if (day==Calendar.SUNDAY) {
		  	    day_name="Sunday";
		    }

		    boolean prefDaily=settings.getBoolean("prefDaily" + WaktuStr + day_name, false);
		    // The per-day auto-silent disable applies only when prefDaily is on for that prayer
		    // and day.
		    if (settings.getBoolean("prefDisableAutoSilent" + WaktuStr + day_name, false) && prefDaily) {
		    	prefAutoRingerSilent=false;
		    }

		    try {
		    	// Friday Zohor: the minutes come from the Jumaat key (default 60), and the delay
		    	// is the stored value plus 1. Example: "0" gives a 1 minute delay and "2" gives 3.
		    	if (day==6 && WaktuStr.equals("Zohor")) {
		    		silence_lapse=Integer.valueOf(settings.getString("prefAutoRingerSilentMinuteJumaat", "60"));
		    		silence_lapse_delay=Integer.valueOf(settings.getString("prefAutoSilentStartJumaat", "0"))+1;
		    		if (silence_lapse_delay==0) silence_lapse_delay=1;
		    		// prefDisableAzanFriday only turns off the notice for Friday Zohor.
		    		if (prefDisableAzanFriday) AzanNotify=false;
		    	} else {
		    		// Other prayers: the delay is used as stored, with 0 raised to 1. Example: "0"
		    		// gives 1 minute and "5" gives 5.
		    		silence_lapse=Integer.valueOf(settings.getString("prefAutoRingerSilentMinute" + WaktuStr, "25"));
		    		silence_lapse_delay=Integer.valueOf(settings.getString("prefAutoSilentStart" + WaktuStr, "0"));
		    		if (silence_lapse_delay==0) silence_lapse_delay=1;
		    	}
		    	if (prefDaily) {
		    		if (settings.getBoolean("prefDisableAzan" + WaktuStr + day_name, false)) AzanNotify=false;
		    	}
		    } catch (Exception e) {
		    	//invalid stored value: restore the default duration
		    	silence_lapse_delay=1;
		    	// silence_lapse keeps 15 if the minutes parse failed, or the parsed value if only
		    	// the delay parse failed.
		    	editor = settings.edit();
		    	if (day==6 && WaktuStr.equals("Zohor"))
		    		editor.putString("prefAutoRingerSilentMinuteJumaat", "60");
		    	else
		    		editor.putString("prefAutoRingerSilentMinute" + WaktuStr, "25");
		    	editor.commit();
		    }

		    String RingPath="";
		    if (day==6 && WaktuStr.equals("PreZohor"))
		    	RingPath=settings.getString("PreJumaatRingTone", "");
		    else
		    	RingPath=settings.getString(WaktuStr + "RingTone", "");
		    Uri alarmSound=null;
		    // An empty or "silent" path leaves the notice without a sound.
		    if (RingPath.length()>0 && RingPath.equals("silent")==false)
		    	alarmSound=Uri.parse(RingPath);

		    // bMuteRingtone holds the value check_ringer_mode last loaded.
		    if (bMuteRingtone==false) {
			    boolean bEnableWaktuAzanNotify=settings.getBoolean("Enable" + WaktuStr + "AzanNotify", true);

		        Log.d("WS", "Short call=true");
		        boolean bMuteWaktu=settings.getBoolean("bMute" + WaktuStr, false);
			
		        // When the azan is disabled or muted for this prayer, the notice sound becomes the
		        // bundled shortcall clip.
		        if (bRingToneShortCall==true) {
		        	if (AzanNotify==false || bEnableWaktuAzanNotify==false || bMuteAzan==true || bMuteWaktu==true) {
		        		alarmSound=Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.shortcall);
		        		if (silence_lapse_delay==0) silence_lapse_delay=1;
		        	}
		        }
		    }
		    String auto_silent_str="";
		    // Auto-silent is set up only when the phone is in NORMAL mode and WaktuStr is not
		    // Syuruk, Dhuha, Tahajjud or Sahur. prefAutoRingerSilent must also be on. Silent and
		    // vibrate modes are left as they are.
		    if (AzanNotify==true) {

		      	// what mode the phone is in
		      	AudioManager audioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
		      	int trueMode = audioManager.getRingerMode();
     
		      	switch(trueMode) {
		      		case AudioManager.RINGER_MODE_NORMAL:
		      			Log.i("WS", "Normal mode");
		      			if (WaktuStr.contains("Syuruk")==true ||
		      					WaktuStr.contains("Dhuha")==true ||
		      					WaktuStr.contains("Tahajjud")==true || 
		      					WaktuStr.contains("Sahur")==true ||
		      					prefAutoRingerSilent==false) {
		      				
		      			} else {  
		      			
		      				// The ringer is silenced at once only for a delay of exactly 0;
		      				// otherwise check_ringer_mode does it later.
		      				if (silence_lapse_delay==0) {
		      					if (vibratewhenonsilent==false) {
		      						audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		      					} else {
		      						audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		      					}
		      				
		        				String ss=this.getResources().getString(R.string.app_name);
		          			if (bShowRingerModeChangeStatus==true) {
		          				showMsg(ss + ":>Ringer Mode Silent!");
		          			}
		          			auto_silent_str="start for " + String.valueOf(silence_lapse) + " minutes";
	      				}
						long RingerSilentDuration=System.currentTimeMillis();

						editor = settings.edit();
						// End time = now + (minutes + delay) × 60000. Example: 25 minutes with a 1
						// minute delay gives now + 1,560,000 ms.
						editor.putString("RingerSilentDuration", String.valueOf(RingerSilentDuration+(silence_lapse+silence_lapse_delay)*60*1000));

						// check_ringer_mode reads this key when the delayed start fires and
						// recomputes the end from that moment.
						editor.putString("prefAutoRingerSilentMinute", String.valueOf(silence_lapse));

		      			// Schedules the start. Example: a 1 minute delay stores now + 60,000, and
		      			// a later tick of check_ringer_mode then silences the phone.
		      			if (silence_lapse_delay>0) {
		      				RingerSilentDuration=System.currentTimeMillis()+silence_lapse_delay*60*1000;
		      				editor.putString("RingerSilentStart", String.valueOf(RingerSilentDuration));
		      				editor.putBoolean("ringer_silent_start", true);
		      				auto_silent_str="start in " + String.valueOf(silence_lapse_delay) + " minutes";
		      			} else {
		      				// With no positive delay, silent mode counts as active at once and
		      				// ends at the time stored above.
		      				editor.putBoolean("ringer_silent_start", false);
		      				editor.putBoolean("ringer_silent", true);
		      			}

		      			editor.commit();
		          	} 
		  	     	
		      			break;
		      		case AudioManager.RINGER_MODE_SILENT:
		      			Log.i("WS", "Silent mode");
		      			break;
		      		case AudioManager.RINGER_MODE_VIBRATE:
		      			Log.i("WS", "Vibrate mode");
		      			break;
		      	} 

		    }

		    // The notice shows the label as its title and the city as its text, with
		    // auto_silent_str added when a silent period was set up.
		    Log.d("WS", "Uri10");

		    //show notification
		    Notify(this,city,alarmSound,TheString + " " + TheString1, auto_silent_str, azanDo_time_lapse);
    	}

		Boolean playfajr=false;

	    // No WaktuStr passes all three equality checks below, so repeat is always 0 here. The
	    // listener's decrement then ends after the first play.
	    if (WaktuStr.equals("Syuruk")==false) {
	       repeat=0;
	    } else {
	       playfajr=true;
	    }

	    if (WaktuStr.equals("Dhuha")==false) {
	       	   repeat=0;
	       	   playfajr=false;
	    }

	    if (WaktuStr.equals("Tahajjud")==false) {
	       repeat=0;
	       playfajr=false;
	    }

	    if (WaktuStr.equals("Sahur")==false) {
	       playfajr=false;
	    }

	    if (playfajr) {
	    	test_play_azan=false;
	    }

	    settings=PreferenceManager.getDefaultSharedPreferences(this);
	    // A disabled prayer ends the session with no audio.
	    boolean AzanNotify=settings.getBoolean("Enable" + WaktuStr + "AzanNotify", true);
	    if (AzanNotify==false) {
	    	finish();
	    	return;
	    }
	    
	    String AZANFILE="";
	    if (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)==6 && WaktuStr.equals("PreZohor"))
	    	AZANFILE=settings.getString("PreZohor" + "AZANFILE", "");
	    else
	    	AZANFILE=settings.getString(WaktuStr + "AZANFILE", "");
	    // When the takbeer applies to this prayer, the takbeer file replaces the azan file.
	    if (get_eid_takbir(WaktuStr) && playfajr==false) {
	    	AZANFILE=settings.getString("EidTakbeerAZANFILE", "");
	    }
	    // When the stored path does not name an existing file, the bundled-resource branch below
	    // runs.
	    File f=new File(AZANFILE);
	    boolean bMediaCreated=false;
	    if (f.exists()) {
	    	Log.d("WS", "file found " + f.getAbsolutePath());
	    	
	    	
	    	// The doa defaults to the preference and is cleared for non-prayer times. azan_default
	    	// lets the file play only when that time is not muted.
	    	doa_after_adzan=settings.getBoolean("DoaAfterAzan", true);
	    	
		    boolean azan_default=false;
		     if (WaktuStr.equals("Tahajjud") && bMuteTahajjud==false) {
		    	 doa_after_adzan=false;
		    	 azan_default = true;
		     }
		     if (WaktuStr.equals("Sahur") && bMuteSahur==false) {
		    	 doa_after_adzan=false;
		    	 azan_default = true;
		     }
		     if (WaktuStr.equals("Subuh") && bMuteSubuh==false) {
		    	 azan_default = true;
		     }
     
		     if (WaktuStr.equals("Syuruk") && bMuteSyuruk==false) {
		    	 doa_after_adzan=false;
		    	 azan_default = true;
		     }
		     if (WaktuStr.equals("Dhuha") && bMuteDhuha==false) {
		    	 doa_after_adzan=false;
		    	 azan_default = true;
		     }
     
		     if (WaktuStr.equals("Zohor") && bMuteZohor==false)
		       {
		    	 azan_default = true;
		     }
		     if (WaktuStr.equals("Asar") && bMuteAsar==false)
		       {
		    	 azan_default = true;
		     }
		     if (WaktuStr.equals("Maghrib") && bMuteMaghrib==false)
		       {
		    	 azan_default = true;
		     }
		     if (WaktuStr.equals("Isyak") && bMuteIsyak==false) {
		    	 azan_default = true;
		     }

		     if (playfajr && prefAutoRingerSilent==true) {
		      		SetAutoRingerSillent();
		     }
		     
		   //play user file
	     	if (azan_default==true) {    		
	     		// If setDataSource fails, prepare below throws IllegalStateException, which is
	     		// caught there, so bMediaCreated stays false.
	     		try {
	     		    	mMediaPlayer = new MediaPlayer();
	     		    	mMediaPlayer.setDataSource(AZANFILE);
	      		} catch (IOException e) {
	      	    	 e.printStackTrace();
	      		}
	     		
	     		try {
	     	    	mMediaPlayer.prepare();
	     	    	bMediaCreated=true;
	     		} catch (IllegalStateException e) {
	    	    	e.printStackTrace();
	    	    	bMediaCreated=false;
	     		} catch (IOException e) {
					e.printStackTrace();
					bMediaCreated=false;
	     		}
	     	} else {
	     		bMediaCreated=false;
	     	}
	    } else { //file not found

		    	Log.d("WS", "file not found");

		       // No user file: bundled audio chosen by WaktuStr. The takbeer replaces the Syuruk,
		       // Dhuha, Tahajjud and Sahur clips when get_eid_takbir allows it.
		       if (WaktuStr.equals("Syuruk") && bMuteSyuruk==false)
		         {
		    		if (get_eid_takbir(WaktuStr)) {
		    			mMediaPlayer = MediaPlayer.create(this, R.raw.takbir_raya);
		    			bMediaCreated=true;
	     				doa_after_adzan=false;
		    		} else {
		    			mMediaPlayer = MediaPlayer.create(this, R.raw.asmaulhusna);
		    			bMediaCreated=true;
		    			doa_after_adzan=false;
		    		}
		         }
		       else if (WaktuStr.equals("Dhuha") && bMuteDhuha==false)
		       {
		    	   doa_after_adzan=false;
				    if (get_eid_takbir(WaktuStr)) {
	    		    	mMediaPlayer = MediaPlayer.create(this, R.raw.takbir_raya);
		    			bMediaCreated=true;
				    } else {
	    		    	mMediaPlayer = MediaPlayer.create(this, R.raw.doadhuha);
		    			bMediaCreated=true;
				    }
		       }

		       else if (WaktuStr.equals("Subuh") && bMuteSubuh==false)
		       {
			   		mMediaPlayer = MediaPlayer.create(this, R.raw.azanfajr);
			   		
			   		bMediaCreated=true;
			   		doa_after_adzan=settings.getBoolean("DoaAfterAzan", true);
					if (prefAutoRingerSilent==true)
			      		SetAutoRingerSillent();
		         }
		       else if (WaktuStr.equals("Tahajjud") && bMuteTahajjud==false) {
		    	   doa_after_adzan=false;
		    	if (get_eid_takbir(WaktuStr)) {
			    		mMediaPlayer = MediaPlayer.create(this, R.raw.takbir_raya);
		    			bMediaCreated=true;
	    			} else {
	    				mMediaPlayer = MediaPlayer.create(this, R.raw.tarhim);
	    				
		    			bMediaCreated=true;
	    			}
		       }
		       else if (WaktuStr.equals("Sahur") && bMuteSahur==false) {
		    	   doa_after_adzan=false;
				   if (get_eid_takbir(WaktuStr)) {
				    	mMediaPlayer = MediaPlayer.create(this, R.raw.takbir_raya);
				    	bMediaCreated=true;
	    			} else {
	    				mMediaPlayer = MediaPlayer.create(this, R.raw.tarhim);
	    				bMediaCreated=true;
	    			}
		       } 
		       else {
		    	   // Only the four unmuted prayers get a player here, all sharing azan20; any
		    	   // other name plays nothing.
		    	   boolean azan_default=false;
		    	   if (WaktuStr.equals("Zohor") && bMuteZohor==false)
		    	   {
		    		   azan_default = true;
		    	   }
		    	   else if (WaktuStr.equals("Asar") && bMuteAsar==false)
		    	   {
		    		   azan_default = true;
		    	   }
		    	   else if (WaktuStr.equals("Maghrib") && bMuteMaghrib==false)
		    	   {
		    		   azan_default = true;
		    	   }
		    	   else if (WaktuStr.equals("Isyak") && bMuteIsyak==false) {
		    		   azan_default = true;
		    	   } 

		    	   if (azan_default==true) {
		    		   Log.d("WS", "azan_default = true");
		    		   bMediaCreated=true;
		    		   mMediaPlayer = MediaPlayer.create(this, R.raw.azan20);
		    		   doa_after_adzan=settings.getBoolean("DoaAfterAzan", true);
		    	   } else {
		    		   Log.d("WS", "azan_default = false");
		    		   bMediaCreated=false;
		    	   }

		    	   if (prefAutoRingerSilent==true)
		    		   SetAutoRingerSillent();
		       }
		}

	    // Only here does the azan start and get its completion listener.
	    if (bMediaCreated) {
	    	Log.d("WS", "bMediaCreated = true");
	    	
	    	// Loaded here with a default of true, which widens get_eid_takbir for Subuh and the
	    	// four prayers from now on.
	    	this.bEidTakbeerAfterDoa=settings.getBoolean("bEidTakbeerAfterDoa", true);
	      mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	    {
	      mMediaPlayer.setLooping(false);
	      mMediaPlayer.start();
	      
     
		      //Code Pada Bila Azan Sudah Selesai!
		    mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		    public void onCompletion(MediaPlayer mp) {
	
		       {
			        // With repeat 0 this gives -1, so the branch below runs after the first play.
			        repeat=repeat-1;
				    if (repeat<=0) {
					    // Unlike play's listener, the doa here does not depend on test_play_azan.
					    if (doa_after_adzan==true) {
						    PlayDoa();
					    } else {
					    	// Without the doa, the takbeer plays and its own listener ends the
					    	// session; if there is no takbeer, finish runs now.
					    	boolean eid_takbir=get_eid_takbir(WaktuStr);
							if (eid_takbir) 
							{
		                   		   PlayEidTakbir();
							}
     			        	if (prefAutoRingerSilent==true) {
     			        		SetAutoRingerSillent();
					       	}
     			        	//the takbir finishes the service once it is done
     			        	if (!eid_takbir)
					       	finish();
					    }
				    } else {
				        try {
		    			        mMediaPlayer.seekTo(0);
		    			        mMediaPlayer.start();
		    		       } catch (IllegalStateException e) {
		    			        e.printStackTrace();
		    		       }        				        
				    }
		        }
		    }
		});
	    }
	    	
	    } else {
	    	Log.d("WS", "bMediaCreated = false");
	    }
	}
    }
 
    /**
     * Plays the pre-Subuh clip and keeps the session waiting for the Subuh azan. It stores "Subuh"
     * under AutoDownLoad and only runs while that key holds something else, so a second call does
     * nothing.
     */
    public void PlayPreSubuhNow() {
    	AzanStr="PreSubuh";
    	WaktuStr="Subuh";
		settings=PreferenceManager.getDefaultSharedPreferences(this);
	    	String AutoDownLoad = settings.getString("AutoDownLoad", "");
	    	if (WaktuStr.equals(AutoDownLoad)==false) {
				if (mMediaPlayer!=null) {
		 		   if (mMediaPlayer.isPlaying()) {
		 		       mMediaPlayer.stop();
		 		   }
		 		   mMediaPlayer.release();
				   mMediaPlayer=null;
			    }
			   
				check_smart_power_mode();
				
				WaktuSolat=WaktuStr;
				// These values let updateUI start the Subuh azan later: AzanStr is no longer
				// PreImsak, and azan_played is false.
				BEFORE_SOLAT=1;
			  		
				test_play_azan=true;
				
		   	  		wait_to_azan=true;
					 
					azan_played=false;
					editor = settings.edit();
					editor.putString("AutoDownLoad", WaktuStr);
			  		editor.commit();
			  		
			  
			  	String AZANFILE=settings.getString("Pre" + WaktuStr + "AZANFILE", "");
			  		boolean b_eid=false;
			  		// Checks the takbeer for "PreSubuh". If it applies, the takbeer file replaces
			  		// the pre-Subuh file and AZANSTR is published.
			  		if (get_eid_takbir("Pre" + WaktuStr)) {
			  			AZANFILE=settings.getString("EidTakbeerAZANFILE", "");
			  			b_eid=true;
			  			editor = settings.edit();
			  			editor.putString("AZANSTR", "Pre" + WaktuStr);
			  			editor.putBoolean("azanstr_changed", true);
			  			editor.commit();
						sendBroadcast(new Intent("AZANSTR"));
			  		}
			  		
			   	    // PreSubuhRepeat defaults to 5 plays; a non-numeric value makes
			   	    // Integer.valueOf throw.
			   	    repeat=Integer.valueOf(settings.getString("Pre" + WaktuStr + "Repeat","5"));
  
			   boolean bErrorMedia=false;
			   // When PreSubuh is muted, no player is created, but the wait state above stays set.
			   if (!bMutePreSubuh) {
			   	File f=new File(AZANFILE);
			   	// bErrorMedia is set only for a missing file; in that case a bundled clip is used.
			   	if (f.exists()) {
				    	try {
					 	mMediaPlayer = new MediaPlayer();
				    	    mMediaPlayer.setDataSource(AZANFILE);
				 	} catch (IOException e) {
				 	    	 e.printStackTrace();
				 	}
				    	
				 	try {
				    	    mMediaPlayer.prepare();
				 	} catch (IllegalStateException e) {
						    e.printStackTrace();
				 	} catch (IOException e) {
						e.printStackTrace();
				 	}
			   	} else {
			   		bErrorMedia=true;
			   	}
			 
			   	if (bErrorMedia) {
				  	if (b_eid==true) {
				  		mMediaPlayer = MediaPlayer.create(this, R.raw.takbir_raya);
				  	} else {
					        mMediaPlayer = MediaPlayer.create(this, R.raw.selawatnurilanwar);
				  	}
			   	}
			  
				// The player is started before the listener is attached; the listener only fires
				// at the end of a play.
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mMediaPlayer.setLooping(false);
				mMediaPlayer.start();
				   
				//Code Pada Bila Azan Sudah Selesai!
				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
				  
					 if (new_azan_playing==true) {
						 return;
					 }
			   
					 repeat=repeat-1;
					 if (repeat<=0) {
						// After the last repeat, the service keeps waiting while LapseStr is Imsak
						// or timekesolat is under 75; otherwise it finishes.
						if (solatcalc.LapseStr.equals("Imsak") && BEFORE_SOLAT==1) { //pre solat
				    		wait_to_azan=true;
				    	} else if ((solatcalc.timekesolat<75) && (BEFORE_SOLAT==1)) { //pre solat
				    		wait_to_azan=true;
				    	} else {
					       	finish();
					    }
					 } else {
					    try {
										mMediaPlayer.seekTo(0);
							        mMediaPlayer.start();
						       } catch (IllegalStateException e) {
							        e.printStackTrace();
						       }        				        
					 }
				}
				});
			   }
		  	}
    }

    /**
     * Plays the bundled doa once. On completion it may set the test flags, releases the player,
     * then plays the takbeer or finishes.
     */
    public void PlayDoa()
   {
		if (mMediaPlayer!=null) {
 		   if (mMediaPlayer.isPlaying()) {
 		       mMediaPlayer.stop();
 		   }
		   mMediaPlayer.release();
		   mMediaPlayer=null;
		}
	    mMediaPlayer = MediaPlayer.create(this, R.raw.doaselepasazan);
     mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
      mMediaPlayer.setLooping(false);
     	mMediaPlayer.start();
      
     
	      //Code Pada Bila Azan Sudah Selesai!
	    mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	    public void onCompletion(MediaPlayer mp) {
	    	if (prefAutoRingerSilent==true) {
	    			SetAutoRingerSillent();
	    	}
    		// Released here, so PlayEidTakbir finds no player to stop.
    		mMediaPlayer.release();
    		mMediaPlayer=null;
    		if (get_eid_takbir(WaktuStr)) {
    			PlayEidTakbir();
    		} else {
					finish();
    		} 		   
	    }
	});    	
   }
			   			  							
	/**
	 * Publishes the takbeer state through AZANSTR and plays the custom takbeer file, or the
	 * bundled clip if that file is missing or fails. The clip repeats EidTakbeerRepeat times.
	 * Example: "3" plays three times, then finish.
	 */
	private void PlayEidTakbir() {
		  		
   	editor = settings.edit();
		editor.putString("AZANSTR", WaktuStr);
		editor.putBoolean("azanstr_changed", true);
		editor.commit();
		sendBroadcast(new Intent("AZANSTR"));
		
   	repeat=Integer.valueOf(settings.getString("EidTakbeerRepeat", "3"));
   	
   	
 	if (mMediaPlayer!=null) {
 	   if (mMediaPlayer.isPlaying()) {
 		       mMediaPlayer.stop();
 	   }
 	   mMediaPlayer.release();
 		mMediaPlayer=null;
 	}
 	
 	
 	String AZANFILE=settings.getString("EidTakbeerAZANFILE", "");
 	File f=new File(AZANFILE);
  	if (f.exists()) {
	   	try {
	   		// If setDataSource fails, prepare throws IllegalStateException. The catch releases the
	   		// player and sets it to null, so the bundled clip is used.
	   		mMediaPlayer = new MediaPlayer();
	   	    mMediaPlayer.setDataSource(AZANFILE);
	   	} catch (IOException e) {
	   	    	 e.printStackTrace();
	   	}
	   	    	
	   	try {
	   	    mMediaPlayer.prepare();
	   	} catch (IllegalStateException | IOException e) {
	   	    e.printStackTrace();
	   	    mMediaPlayer.release();
	   	    mMediaPlayer = null;
	   	}
 	}
 	if (mMediaPlayer == null) { //file not found or not playable
 	    mMediaPlayer = MediaPlayer.create(this, R.raw.takbir_raya);
 	}
			  
    	mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    	mMediaPlayer.setLooping(false);
    	mMediaPlayer.start();
	//Code Pada Bila Azan Sudah Selesai!
    	mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
    		public void onCompletion(MediaPlayer mp) {
    			// Any exception in this listener is discarded.
    			try {
	   				repeat=repeat-1;
	    			if (repeat<=0) {
	    				finish();
	    				return;
	    			} else {
	    				try {
					        mMediaPlayer.seekTo(0);
					        mMediaPlayer.start();
					    } catch (IllegalStateException e) {
					        e.printStackTrace();
					    }        				        
	    			}
    			} catch (Exception e)
    			{}
       		}
	});
}

/**
 * Each message calls updateUI. The handler uses the looper of the thread that builds it, the main
 * thread here, since play runs from onStartCommand.
 */
class RefreshHandler extends Handler {
       @Override 
       public void handleMessage(Message msg) {
               updateUI();
       }
       /**
        * Removes pending messages with what 0 and posts a new one, so repeated calls keep only one
        * tick queued.
        */
       public void sleep(long delayMillis) {
               this.removeMessages(0);
               sendMessageDelayed(obtainMessage(0), delayMillis);
       }
};

/**
 * Ends the session through stop; onDestroy later finds isPlaying false and does nothing.
 */
void finish()
{
	stop();
}

/**
 * Runs once per session, guarded by isPlaying. It releases the player, stores MEDIA_STOP true and
 * broadcasts MEDIA_STOP, then removes the foreground notice and stops the service.
 */
private void stop()
{
    if (isPlaying) {
		Log.w(getClass().getName(), "Got to stop()!");

		isPlaying = false;
		 
		// Stop media player
		if (mMediaPlayer!=null) {
	    	if (mMediaPlayer.isPlaying()) {
	    		mMediaPlayer.stop();
			}
		    mMediaPlayer.release();
    		mMediaPlayer=null;
		}
		
		editor = settings.edit();
		editor.putBoolean("MEDIA_STOP", true);
		editor.commit();
		
		sendBroadcast(new Intent("MEDIA_STOP"));
		Log.d("WS", "send broadcase media_stop");
		
	    // true also removes the foreground notification.
	    stopForeground(true);
	    stopSelf();
    }
}


/**
 * Looks up a string resource by name at run time. An unknown name gives identifier 0, getString
 * throws, and the result is an empty string.
 */
private String getStringResourceByName(Context context, String aString) {
    String packageName = context.getPackageName();
    int resId;
    String result="";
    
    try {
    	resId = context.getResources().getIdentifier(aString, "string", packageName);
    	result=(String) context.getString(resId);
    } catch (Exception e) {
    			result="";
    }
    return result;
}


}
