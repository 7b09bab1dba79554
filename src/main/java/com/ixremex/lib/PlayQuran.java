/*
 * Runs recitation playback as a started service. onStartCommand reads the sura, reciter and
 * options from the intent. play_quran then plays an opening clip, followed by each verse extracted
 * as an "SSSVVV.mp3" entry from a per-sura zip archive; each clip's completion listener chooses
 * the next step. When lang_use is 200, play_translation plays the same verse from the en_sahih
 * archive between verses; otherwise updateUI, rerun every second by RefreshHandler, can time a
 * silent gap. Later intents and the prayer-time check only set flags, which take effect at the
 * next clip boundary, and stop() releases everything.
 */
package com.ixremex.lib;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.bravivex.lib.DSolatCalc;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.QuranDBHandler;
import com.bravivex.lib.BravivexApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayQuran extends Service {
	/**
	 * Static, so one player reference is shared. Each completion listener releases it and sets it
	 * to null before the next clip creates a new one, and stop() and waitForPhoneCall check for
	 * null before touching it.
	 */
	protected static MediaPlayer mMediaPlayer;
	/**
	 * Notification id passed to startForeground by every NotifyNow path and cancelled again in
	 * stop().
	 */
	private final int MOOD_NOTIFICATIONS1 = 1400;
	/**
	 * isPlaying is set when a session starts and cleared only by stop(). isPaused marks a session
	 * halted at a clip boundary. setPause is a pending request that play_quran carries out the
	 * next time it is called. isResetted is a pending restart that the completion handlers apply
	 * by going back to verse 0.
	 */
	private boolean isPlaying = false, isPaused = false, isResetted = false, setPause = false;
	/**
	 * VerseID 0 is the sura's opening entry, before verse 1. A lang_use of 200 selects the flow
	 * that plays a translation after every verse.
	 */
	private int suraID, lang_use, VerseID = 0;
	/**
	 * Reassigned to a freshly opened archive for every clip played from a zip.
	 */
	private ZipFile zf = null;
	/**
	 * Extracted clip behind the current player; each completion listener deletes it and clears the
	 * field.
	 */
	private File tempFile = null;
	private String reciter = "";
    /**
     * False until the bundled opening clip has finished. While it is false, play_quran plays that
     * clip instead of a verse, and every reset clears it again so a restart begins with the clip.
     */
    private boolean quran_started = false;
    /**
     * Playback position in milliseconds, captured when a call interrupts playback and used to seek
     * back when it ends; 0 means nothing is saved.
     */
    private int length_pos = 0;
    /**
     * wholeChapter picks where positions are saved: the read_whole_chapter sura and verse keys,
     * instead of a voice_profile_1 entry keyed by sura number. AutoPlay skips the gap after a
     * verse, and makes a pause or a sura's end stop the service.
     */
    private boolean wholeChapter = false, AutoPlay = false, setPauseAuto;
    /**
     * suraIncrement makes stop() save the following sura number. continueNewSura lets play_quran
     * move on to the next sura when the current one has no more entries.
     */
    protected boolean suraIncrement = false, continueNewSura = false;
    /**
     * True while a translation clip or the silent gap is running. updateUI counts play_duration up
     * while this is false and down while it is true.
     */
    protected boolean translation_only = false;
    static SharedPreferences settings;
	protected DSolatCalc solatcalc;
	private static RefreshHandler mRedrawHandler = null;
	/**
	 * Location defaults, replaced from preferences in onStartCommand and copied into the
	 * prayer-time calculator on every updateUI run.
	 */
	private float GLT = 3.1587f, GBT = 101.7f, GMT = 8.0f, HGT = 0.0f;
	/**
	 * pause_issued limits the prayer-time pause to one QURAN_PAUSE broadcast; play_quran clears it
	 * when it carries out the pause.
	 */
	private boolean pref24hrFormat = true, pause_issued = false;
	private long start_play_quran = 0;
	/**
	 * Seconds spent reciting the current verse, accumulated by updateUI and then spent down as the
	 * gap before the next verse.
	 */
	private float play_duration = 0;
	/**
	 * Time of the previous updateUI run, from which each run derives its elapsed interval.
	 */
	private long mLastTime = 0;
	/**
	 * isDelayed marks that a silent gap is in progress and the next verse should start when
	 * play_duration runs out. signage_mode skips the activity, notification and call listener,
	 * disables prayer-time pausing and turns the gap on by default.
	 */
	private boolean isDelayed = false, full_screen = false, signage_mode = false, set_volume = false;
	private int volume = 0;
	
	private String tag = "playQuran";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(tag,"start quran service...");		
				
		if (intent != null) {
			if (!isPlaying) {
				Log.d(tag,"start quran service...is not Playing");
				mLastTime = System.currentTimeMillis() + 100L;
				
				settings = PreferenceManager.getDefaultSharedPreferences(this);
				// A value that fails to parse throws, which skips the remaining assignments, so
				// later fields keep their previous values.
				try {
					GLT = Float.valueOf(settings.getString("LAT", "3.1597"));
					GBT = Float.valueOf(settings.getString("LONG", "101.70000"));
					HGT = Float.valueOf(settings.getString("HEIGHT2", "0"));
					GMT = Float.valueOf(settings.getString("GMT2", "8"));
				}
				catch (Exception e) {}

				solatcalc = new DSolatCalc(this);
				solatcalc.calc_GLT = GLT; solatcalc.calc_GBT = GBT;
				solatcalc.GMT = GMT; solatcalc.HGT = HGT;
				solatcalc.day_cache = true;
				
				// A new handler per session. Through it, updateUI reschedules itself once a second
				// for as long as isPlaying stays true.
				mRedrawHandler = new RefreshHandler();
				
				// A pause request while nothing plays only ends the service; no playback is
				// started.
				setPause = intent.getBooleanExtra("pause", false);
				if (setPause) {
					Log.d(tag,"quran service not running so self-destruct");
					stop();
					return 2;
				} else {
					// Set before playback is scheduled, so an intent arriving during the 200 ms
					// wait below takes the control-command branch.
					isPlaying = true;
					suraID = intent.getIntExtra("suraID", 1);
					SharedPreferences.Editor editor = 
							PreferenceManager.getDefaultSharedPreferences(this).edit();
					// Clears the stop and started flags and stores the sura, so other components
					// reading these preferences see a fresh session.
					editor.putBoolean("QURAN_STOP", false);
					editor.putBoolean("QURAN_STARTED", false);
					editor.putInt("suraID", suraID);
					editor.commit();
					
					lang_use = intent.getIntExtra("TranslationID", 200);
					VerseID = intent.getIntExtra("VerseID", 0);
					// Folder name under adzans that holds this reciter's per-sura archives;
					// play_quran and check_quran_ready build their paths from it.
					reciter = intent.getStringExtra("reciter");
					AutoPlay = intent.getBooleanExtra("AutoPlay", false);
					wholeChapter = intent.getBooleanExtra("wholeChapter", false);
					continueNewSura = intent.getBooleanExtra("continueNewSura", false);
					full_screen = intent.getBooleanExtra("full_screen", false);
					signage_mode = intent.getBooleanExtra("signage_mode", false);
					set_volume = intent.getBooleanExtra("set_volume", false);
					volume = intent.getIntExtra("volume", 0);
					Log.d(tag,"service start running...suraID:"+suraID+" lang_use:"+lang_use+" signage_mode:"+signage_mode);		
					// Signage mode plays without an activity, a notification or a call-state
					// listener.
					if (!signage_mode) {
					  Intent activity = new Intent(this, PlayQuranActivity.class);
					  activity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK |
                               Intent.FLAG_ACTIVITY_SINGLE_TOP );
					  activity.putExtra("suraID", suraID);
					  activity.putExtra("lang_use", lang_use);
					  activity.putExtra("full_screen", full_screen);
					  startActivity(activity);
					  // Puts the service in the foreground with an ongoing notification that
					  // reopens the player activity.
					  NotifyNow(activity);
					  ListenPhoneStateQuran phoneStateListener = new ListenPhoneStateQuran(this);
					  TelephonyManager mgr = (TelephonyManager) this
						  	.getSystemService(Context.TELEPHONY_SERVICE);
					  if(mgr != null) {
					  	mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
					  }
					}
					// onFinish runs about 200 ms from now, so the first play_quran follows the
					// activity launch; the interval exceeds the total, and onTick does nothing in
					// any case.
					new CountDownTimer(200, 1500) {
						 public void onTick(long millisUntilFinished) {
						 }
						 public void onFinish() {
							 Log.d(tag,"service go play...suraID:"+suraID+" lang_use:"+lang_use+" signage_mode:"+signage_mode);
							 play_quran();
						 }
				  }.start();
				  // Starts the once-a-second loop that times gaps and checks prayer times.
				  updateUI();
				}
			}
			else {
				
				Log.d(tag,"service running...");
				
				// A sura number in a later intent does not switch suras. It only stops the session
				// when its AutoPlay flag differs from the running session's.
				int suraID2 = intent.getIntExtra("suraID", 0);
				
				Log.d(tag,"service running...suraID:"+suraID2);		
				
				if (suraID2>0) {
					boolean AutoPlay2 =  intent.getBooleanExtra("AutoPlay", false);
					if (AutoPlay2 != AutoPlay) {
						stop();
					}
					Log.d(tag,"service running...here:"+suraID2);		
				} else {
					Log.d(tag,"service running...isPaused:"+isPaused);		
					if (isPaused) {
						// While paused, a missing pause extra counts as true, so only an explicit
						// pause=false resumes playback.
						setPause = intent.getBooleanExtra("pause", true);
						
						if (!setPause) {
							Log.d(tag,"service running...play again");		
							
							isPaused = false;
							// Resumes from whatever VerseID held when the pause took effect.
							play_quran();
						}
						else {
							isResetted = intent.getBooleanExtra("reset", false);
							Log.d(tag,"service running...isResetted:"+isResetted);		
							// A reset while paused rewinds to verse 0 and clears quran_started, so
							// resuming plays the opening clip again. The rewound position is saved
							// at once.
							if (isResetted) {
							  VerseID = 0;
							  isResetted = false;	
							  quran_started = false;						  
							  DatabaseHandler helper=BravivexApplication.getHelper(this);
					  		  if (wholeChapter) {
								helper.save_meta_data("read_whole_chapter", 
									      "sura", String.valueOf(suraID));
								helper.save_meta_data("read_whole_chapter", 
									      "verse", String.valueOf(VerseID));
					  		  }
					  		  else helper.save_meta_data("voice_profile_1", 
									            String.valueOf(suraID), 
									            String.valueOf(VerseID));							  
							}
							// In AutoPlay, a paused session that receives anything but a resume is
							// ended rather than left waiting.
							if (AutoPlay) {
								stop();
							}
							setPause = false;
						}					
					} else {
						// The pause is only requested here. play_quran carries it out when the
						// current clip's listener calls it, so the clip in progress plays to its
						// end.
						setPause = intent.getBooleanExtra("pause", false);
						// Combined with pause, this makes play_quran end the service instead of
						// just pausing.
						setStop = intent.getBooleanExtra("stop", false);
						if (setPause) {
							Log.d(tag,"service running...set to pause");
							if (setStop) Log.d("service"," pause to stop..");
							// Saves the current position now, so the stored value is up to date
							// before the pause takes effect.
							DatabaseHandler helper=BravivexApplication.getHelper(this);
							if (wholeChapter) {
								helper.save_meta_data("read_whole_chapter", 
										      "sura", String.valueOf(suraID));
								helper.save_meta_data("read_whole_chapter", 
										      "verse", String.valueOf(VerseID));								
							}
							else helper.save_meta_data("voice_profile_1", 
									      String.valueOf(suraID), 
									      String.valueOf(VerseID));
						} else {
							boolean next_ayah = intent.getBooleanExtra("next_ayah", false);
							Log.d(tag,"service running...next_ayah:"+next_ayah);
							if (next_ayah) {
								// Advances one verse and calls play_quran straight away, without
								// waiting for a completion listener.
								VerseID++;
								if (isResetted) {
								  VerseID = 0;
								  isResetted = false;	
								  quran_started = false;
								  DatabaseHandler helper=BravivexApplication.getHelper(this);
						  		  if (wholeChapter) {
									helper.save_meta_data("read_whole_chapter", 
										      "sura", String.valueOf(suraID));
									helper.save_meta_data("read_whole_chapter", 
										      "verse", String.valueOf(VerseID));
						  		  }
						  		  else helper.save_meta_data("voice_profile_1", 
										            String.valueOf(suraID), 
										            String.valueOf(VerseID));								  
								}								
								play_quran();
							} else {
								// A reset while playing is only recorded here; the next completion
								// listener sees isResetted and rewinds to verse 0. Outside
								// whole-chapter mode, the saved verse becomes "0" at once.
								isResetted = intent.getBooleanExtra("reset", false);
								Log.d(tag,"2.service running...isResetted:"+isResetted);
								if (isResetted) {
								  DatabaseHandler helper=BravivexApplication.getHelper(this);
						  		  if (wholeChapter) {
									helper.save_meta_data("read_whole_chapter", 
										      "sura", String.valueOf(suraID));
									helper.save_meta_data("read_whole_chapter", 
										      "verse", String.valueOf(VerseID));	
						  		  }
						  		  else helper.save_meta_data("voice_profile_1", 
										            String.valueOf(suraID), 
										            "0");							  
								}
							}
						}
					}
				}
			}
		} else Log.d(tag,"start quran service...intent == null");
		
		return 2;
	}

	/**
	 * Runs on the looper of the thread that created it, the one running onStartCommand. sleep
	 * removes any queued message 0 first, so at most one pending update exists at a time.
	 */
	class RefreshHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			PlayQuran.this.updateUI();
		}

		public void sleep(long delayMillis) {
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	}	

	/**
	 * Runs about once a second while playing. It uses the time since the last run to time the
	 * silent gap between verses. It then asks DSolatCalc for the current prayer period and, once
	 * the remaining value enters that period's window, requests a pause and broadcasts
	 * QURAN_PAUSE.
	 */
	public void updateUI() {
        long curTime = System.currentTimeMillis();
        long elapsedMSec = curTime - mLastTime;
        
        // Rescheduled before anything else, so the loop continues even when the code below throws;
        // once stop() clears isPlaying, this run is the last.
        if (isPlaying)
        	mRedrawHandler.sleep(1000);
        
        SharedPreferences settings = 
		  	    	 PreferenceManager.getDefaultSharedPreferences(this);
        boolean delay_enabled = settings.getBoolean("delay_enabled", true);
        // Worked example: a verse recited for about 7 s leaves play_duration near 7.0. In the gap
        // phase each one-second run subtracts about 1.0, so the next verse starts after roughly
        // seven runs.
        if (!translation_only) play_duration += (elapsedMSec / 1000.0f);
        else if (delay_enabled) {
        	if (play_duration>0)
              play_duration -= (elapsedMSec / 1000.0f);
        	// The gap is over. The verse advances just as in a completion listener, a pending
        	// reset is applied, and play_quran continues the chain.
        	if ((play_duration<=0)&&(isDelayed)) {
        		isDelayed = false;
                VerseID++;
                
                if (isResetted) {
  				  VerseID = 0;
  				  isResetted = false;
  				  quran_started = false;
  				  DatabaseHandler helper=BravivexApplication.getHelper(this);
  		  		  if (wholeChapter) {
  					helper.save_meta_data("read_whole_chapter", 
  						      "sura", String.valueOf(suraID));
  					helper.save_meta_data("read_whole_chapter", 
  						      "verse", String.valueOf(VerseID));	
  		  		  }
  		  		  else helper.save_meta_data("voice_profile_1", 
  						            String.valueOf(suraID), 
  						            String.valueOf(VerseID));							  
  				}								
        		play_quran();
        	}
        } 
        
        try {			
			solatcalc.calc_GLT = GLT;
			solatcalc.calc_GBT = GBT;
			solatcalc.HGT = HGT;
			solatcalc.format24hr = pref24hrFormat;

			// The returned value and solatcalc.WaktuStr, read after this call, drive the pause
			// decision below.
			double solattime = solatcalc.CalcSolatTime(true,this,0,0,0,
					"quran",true);
			// Calendar numbers the days from 1 for Sunday to 7 for Saturday. The English name
			// becomes part of the per-day preference keys below.
			int Dday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
			String cDay = "";

			if (2 == Dday)
				cDay = "Monday";
			else if (3 == Dday)
				cDay = "Tuesday";
			else if (4 == Dday)
				cDay = "Wednesday";
			else if (5 == Dday)
				cDay = "Thursday";
			else if (6 == Dday)
				cDay = "Friday";
			else if (7 == Dday)
				cDay = "Saturday";
			else if (1 == Dday)
				cDay = "Sunday";

			float duration;
			// Friday (Dday 6) at Zohor reads PreJumaatDuration; other periods read
			// Pre<period>Duration. The value is multiplied by 60, so the default "10" gives 600.
			if ((Dday == 6) && solatcalc.WaktuStr.equals("Zohor"))
				duration = Float.valueOf(settings.getString("PreJumaatDuration",
						"30")) * 60;
			else
				duration = Float.valueOf(
						settings.getString("Pre" + solatcalc.WaktuStr + "Duration", "10")) * 60;

			boolean enable_pause = true;

			// seconds before the prayer time at which playback is paused
			float min = duration;

			// Dhuha gets no window (min 0). Syuruk, Tahajjud and Sahur use a fixed 600 instead of
			// the preference value.
			if (solatcalc.WaktuStr.equals("Dhuha")) {
                if (signage_mode) {enable_pause = false; min = 0;}
                else {min = 0.0f;}
            }

            if (solatcalc.WaktuStr.equals("Syuruk")) {
                if (signage_mode) {min = 600.0f; enable_pause = false;}
                else min = 600.0f;
            }
            if (solatcalc.WaktuStr.equals("Tahajjud")) {
                if (signage_mode) {min = 600.0f; enable_pause = false;}
                else min = 600.0f;
            }
	        if (solatcalc.WaktuStr.equals("Sahur")) {
                if (signage_mode) {enable_pause = false; min = 600.0f;}
                else min = 600.0f;
            }
            
            // Signage mode never pauses for prayer times, whatever the period.
            if (signage_mode) enable_pause = false;
            
			// Per-period switch, on by default for every period except Imsak, whose default is
			// reread as off just below.
			boolean enable_azan_notify = settings.getBoolean("EnablePre"
					+ solatcalc.WaktuStr + "AzanNotify", true);
			boolean enable_daily_azan_notify = settings.getBoolean(
					"prefDailyPre" + solatcalc.WaktuStr + cDay, false);
			boolean enable_whole_azan_notify = settings.getBoolean(
					"prefDisableAzanPre" + solatcalc.WaktuStr + cDay, false);

			if (solatcalc.WaktuStr.equals("Imsak"))
				enable_azan_notify = settings.getBoolean(
						"EnablePre" + solatcalc.WaktuStr + "AzanNotify", false);

			// The daily flag and today's disable flag together turn the notification off. Without
			// a notification the window shrinks to 0, leaving only the 125 margin.
			if (enable_daily_azan_notify && enable_whole_azan_notify) enable_azan_notify = false;
			if (!enable_azan_notify) min = 0;
			if (enable_pause) {
				// Fires once, when the calculator's value reaches min plus 125: with min 600 that
				// is at or below 725, and with min 0 at or below 125. The pause itself waits for
				// play_quran, as an intent pause does.
				if ((solattime<=(min+125.0f))&&(!pause_issued)) {
					pause_issued = true;
					setPause = true;
					Intent broadcast = new Intent("QURAN_PAUSE");
					broadcast.putExtra("isPaused", isPaused);
					sendBroadcast(broadcast);
					
					DatabaseHandler helper = BravivexApplication.getHelper(this);
		  		    if (wholeChapter) {
						helper.save_meta_data("read_whole_chapter", "sura", String.valueOf(suraID));
						helper.save_meta_data("read_whole_chapter","verse",String.valueOf(VerseID));
		  		    } else helper.save_meta_data("voice_profile_1", 
								String.valueOf(suraID), String.valueOf(VerseID));
	            	if (signage_mode) stop();
				}
			}
		} catch (Exception e) {
		};
		
        // Records this run's time only after the work above, so the next run's interval covers the
        // whole second, including this processing.
        mLastTime = curTime;
    }
	
	/**
	 * Pauses playback for a call and remembers the position. When the call ends and the player is
	 * idle, it seeks back and restarts. With no player, nothing happens.
	 */
	public void waitForPhoneCall(boolean waiting) {
		if ((mMediaPlayer != null)) {
			if (waiting) {
				if (mMediaPlayer.isPlaying())
					mMediaPlayer.pause();
				// The position is captured even if the player was already paused, so the resume
				// returns to the same spot.
				length_pos = mMediaPlayer.getCurrentPosition();
				
			} else if (!mMediaPlayer.isPlaying()) {
				// A saved position of 0 means there is nothing to seek to, and the player simply
				// starts.
				if (length_pos > 0)
					mMediaPlayer.seekTo(length_pos);
				mMediaPlayer.start();
				length_pos = 0;
			}
		}
	}
	
	
	/**
	 * Copies in 1 KB chunks until a read returns 0 or -1. The nested finally blocks close the
	 * output and then the input, even when a read or write throws.
	 */
	public void copy(InputStream in, FileOutputStream out) throws IOException {
	    try {
	        try {
	            byte[] buffer = new byte[1024];
	            int read;
	            while ((read = in.read(buffer)) > 0) {
	                out.write(buffer, 0, read);
	            }
	        } finally {
	            out.close();
	        }
	    } finally {
	        in.close();
	    }
	}

	/**
	 * Plays the translation of the current verse from the en_sahih archive, then advances the
	 * verse and returns to play_quran. If the opening has not been marked done, it only does that
	 * and hands back to play_quran. A missing archive or entry skips the translation: playback
	 * moves on at once, or after a silent gap when that is enabled and AutoPlay is off.
	 */
	void play_translation() {
		File path = BravivexApplication.get_external_path() ;

		Log.d(tag,"play_translation:"+quran_started+" VerseID:"+VerseID+" suraID:"+suraID);

		// Reached from the opening clip's completion when lang_use is 200. Marking the opening
		// done makes the next play_quran call play a verse instead of the clip.
		if (!quran_started) {
			quran_started = true;
			// A pending reset undoes the flag just set, so play_quran plays the opening clip again
			// from verse 0.
			if (isResetted) {
				VerseID = 0;
				isResetted = false;
				quran_started = false;
				DatabaseHandler helper = BravivexApplication.getHelper(this);
				
				if (wholeChapter) {
					helper.save_meta_data("read_whole_chapter", "sura",
							String.valueOf(suraID));
					helper.save_meta_data("read_whole_chapter", "verse",
							String.valueOf(VerseID));

				} else
					helper.save_meta_data("voice_profile_1",
							String.valueOf(suraID), String.valueOf(VerseID));
			}
			play_quran();
		} else {

			// Example: sura 2 at verse 0 plays entry 001001.mp3 from 001.zip; sura 1 at verse 0
			// takes the general branch below instead.
			if ((suraID > 1) && (VerseID == 0)) {
				// verse 0 of later suras uses the first verse of sura 1
				File FileName = new File(path, "adzans/"+"en_sahih" + "/"
						+ "001.zip");
				Log.d(tag,FileName.getAbsolutePath());
				if (FileName.exists()) {
					try {
						zf = new ZipFile(FileName);

						String entryName = String.format("%03d%03d", 1, 1)
								+ ".mp3";
						Log.d("entry", entryName);
						ZipEntry ze = zf.getEntry(entryName);
						if (ze != null) {
							Intent broadcast = new Intent(
									"PLAY_TRANSLATION");
							broadcast.putExtra("suraID", suraID);
							broadcast.putExtra("VerseID", VerseID);
							broadcast.putExtra("isPaused", isPaused);
							sendBroadcast(broadcast);
							// Switches updateUI to counting down. isDelayed stays false because
							// real audio is playing, not a timed gap.
							translation_only = true;
							isDelayed = false;	
							
							settings = PreferenceManager.getDefaultSharedPreferences(this);
							SharedPreferences.Editor editor = settings.edit();
							// PLAY_QURAN false tells other readers that recitation of this verse
							// has ended; PLAY_QURAN_END records when.
							editor.putBoolean("PLAY_QURAN", false);
							editor.putLong("PLAY_QURAN_END", System.currentTimeMillis());
			            	editor.commit();
			            	
							InputStream fis = zf.getInputStream(ze);
							// The entry is extracted to a temporary file because the player is
							// given a file path, not the zip stream.
							tempFile = File
									.createTempFile("_AUDIO_", ".mp3");
							File tempFile_ = tempFile;

							FileOutputStream fos = new FileOutputStream(
									tempFile_);
							this.copy(fis, fos);
							mMediaPlayer = new MediaPlayer();
							mMediaPlayer.setDataSource(tempFile_
									.getAbsolutePath());
							mMediaPlayer.prepare();
							mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				    		mMediaPlayer.setLooping(false);
							
							mMediaPlayer.start();

							// The listener frees the player and temp file, advances the verse,
							// applies a pending reset and returns to play_quran, which honours any
							// pending pause before anything else plays.
							mMediaPlayer
									.setOnCompletionListener(new OnCompletionListener() {
										@Override
										public void onCompletion(MediaPlayer mp) {
											mp.stop();
											mp.release();
											mMediaPlayer = null;
											if (tempFile != null)
												tempFile.delete();
											tempFile = null;							                	
											
											VerseID++;	
											
											if (isResetted) {
											  VerseID = 0;
											  isResetted = false;
											  quran_started = false;		
											  
											  DatabaseHandler helper=BravivexApplication.getHelper(PlayQuran.this);
									  		  if (wholeChapter) {
												helper.save_meta_data("read_whole_chapter", 
													      "sura", String.valueOf(suraID));
												helper.save_meta_data("read_whole_chapter", 
													      "verse", String.valueOf(VerseID));
									  		  }
									  		  else helper.save_meta_data("voice_profile_1", 
													            String.valueOf(suraID), 
													            String.valueOf(VerseID));							  
											}								
											play_quran();
										}
									});
						} else {
							// Without the entry, the translation is skipped and the chain moves to
							// the next verse.
							VerseID++;
							if (isResetted) {
							  VerseID = 0;
							  isResetted = false;
							  quran_started = false;				  
							  DatabaseHandler helper=BravivexApplication.getHelper(this);
					  		  if (wholeChapter) {
								helper.save_meta_data("read_whole_chapter", 
									      "sura", String.valueOf(suraID));
								helper.save_meta_data("read_whole_chapter", 
									      "verse", String.valueOf(VerseID));
					  		  }
					  		  else helper.save_meta_data("voice_profile_1", 
									            String.valueOf(suraID), 
									            String.valueOf(VerseID));							  
							}
							play_quran();
						}
					} catch (IOException e) {

					}
				} else {
					// Without the archive and with a pause pending, the advanced position is saved
					// and nothing further is started.
					VerseID++;
					if (setPause) {
	                    DatabaseHandler helper=BravivexApplication.getHelper(PlayQuran.this);
			  		    if (wholeChapter) {
							helper.save_meta_data("read_whole_chapter", "sura", String.valueOf(suraID));
							helper.save_meta_data("read_whole_chapter","verse",String.valueOf(VerseID));
			  		    } else helper.save_meta_data("voice_profile_1", 
									String.valueOf(suraID), String.valueOf(VerseID));	
					}
					else {
							SharedPreferences settings = 
					  	    	 PreferenceManager.getDefaultSharedPreferences(this);
					    // The gap defaults to off here but to on in signage mode, and AutoPlay
					    // skips it in both cases.
					    boolean delay_enabled = settings.getBoolean("delay_enabled", false);
					    if (signage_mode) delay_enabled = settings.getBoolean("delay_enabled", true);
		                // A gap instead of audio: translation_only and isDelayed make updateUI
		                // count play_duration down and start the next verse when it reaches 0.
		                if (!AutoPlay&&delay_enabled) {
		                	Intent broadcast = new Intent(
									"PLAY_TRANSLATION");
							broadcast.putExtra("suraID", suraID);
							broadcast.putExtra("VerseID", VerseID);
							broadcast.putExtra("isDelayed", true);
							translation_only = true;
							isDelayed = true;	
							sendBroadcast(broadcast);
							
							SharedPreferences.Editor editor =  
									PreferenceManager.getDefaultSharedPreferences(
											this).edit();
							editor.putBoolean("PLAY_QURAN", false);
							editor.putLong("PLAY_QURAN_END", System.currentTimeMillis());
			            	editor.commit();
		                } else {						
							// No gap: apply a pending reset and go straight on to the next verse.
							if (isResetted) {
								  VerseID = 0;
								  isResetted = false;
								  quran_started = false;					  
								  DatabaseHandler helper=BravivexApplication.getHelper(PlayQuran.this);
						  		  if (wholeChapter) {
									helper.save_meta_data("read_whole_chapter", 
										      "sura", String.valueOf(suraID));
									helper.save_meta_data("read_whole_chapter", 
										      "verse", String.valueOf(VerseID));	
						  		  }
						  		  else helper.save_meta_data("voice_profile_1", 
										            String.valueOf(suraID), 
										            String.valueOf(VerseID));							  
								}
							play_quran();
		                }
					}
				}

			} else {
				// Entry names are the sura and verse as three digits each. Sura 2, verse 5 reads
				// 002005.mp3 from en_sahih/002.zip.
				File FileName = new File(path, "adzans/"+"en_sahih" + "/"
						+ String.format("%03d.zip", suraID));
				Log.d(tag,FileName.getAbsolutePath());
				if (FileName.exists()) {
					try {
						zf = new ZipFile(FileName);

						String entryName = String.format("%03d%03d", suraID,
								VerseID)
								+ ".mp3";
						Log.d("service", entryName);
						ZipEntry ze = null;
						ze = zf.getEntry(entryName);
						// With no verse-0 entry, verse 1 is tried instead, and VerseID keeps that
						// value afterwards.
						if (VerseID == 0)
							if (ze == null) {
								VerseID++;
								entryName = String.format("%03d%03d", suraID,
										VerseID)
										+ ".mp3";
								Log.d("service", entryName);
								ze = zf.getEntry(entryName);
							}
						if (ze != null) {
							Intent broadcast = new Intent(
									"PLAY_TRANSLATION");
							broadcast.putExtra("suraID", suraID);
							broadcast.putExtra("VerseID", VerseID);
							broadcast.putExtra("isPaused", isPaused);
							sendBroadcast(broadcast);
							translation_only = true;
							isDelayed = false;	
							
							settings = PreferenceManager.getDefaultSharedPreferences(this);
							SharedPreferences.Editor editor = settings.edit();
							editor.putBoolean("PLAY_QURAN", false);
							editor.putLong("PLAY_QURAN_END", System.currentTimeMillis());
			            	editor.commit();
			            	
							InputStream fis = zf.getInputStream(ze);
							tempFile = File
									.createTempFile("_AUDIO_", ".mp3");
							File tempFile_ = tempFile;

							FileOutputStream fos = new FileOutputStream(
									tempFile_);

							this.copy(fis, fos);
							mMediaPlayer = new MediaPlayer();
							mMediaPlayer.setDataSource(tempFile_
									.getAbsolutePath());
							mMediaPlayer.prepare();
							mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				    		mMediaPlayer.setLooping(false);			            	
				    		
				    		if (set_volume) {
								float log1=(float)(Math.log(100 - volume))/(float)(Math.log(100));
							}
							
							mMediaPlayer.start();

							mMediaPlayer
									.setOnCompletionListener(new OnCompletionListener() {
										@Override
										public void onCompletion(MediaPlayer mp) {
											mp.stop();
											mp.release();
											mMediaPlayer = null;
											if (tempFile != null)
												tempFile.delete();
											tempFile = null;							                
										
											VerseID++;
											// A pause requested during this clip has the already
											// advanced verse saved before play_quran acts on it.
											if (setPause) {
											  DatabaseHandler helper = BravivexApplication.getHelper(PlayQuran.this);
											  if (wholeChapter) {
												  helper.save_meta_data("read_whole_chapter", "sura", String.valueOf(suraID));
												  helper.save_meta_data("read_whole_chapter","verse",String.valueOf(VerseID));
							  		  		  } else helper.save_meta_data("voice_profile_1", 
										              String.valueOf(suraID), 
										              		 String.valueOf(VerseID));	
											}
											
											if (isResetted) {
											  VerseID = 0;
											  isResetted = false;
											  quran_started = false;					  
											  DatabaseHandler helper=BravivexApplication.getHelper(PlayQuran.this);
									  		  if (wholeChapter) {
												helper.save_meta_data("read_whole_chapter", 
													      "sura", String.valueOf(suraID));
												helper.save_meta_data("read_whole_chapter", 
													      "verse", String.valueOf(VerseID));
									  		  }
									  		  else helper.save_meta_data("voice_profile_1", 
													            String.valueOf(suraID), 
													            String.valueOf(VerseID));							  
											}								
											play_quran();
										}
									});
						} else {
							// No entry for this verse: skip its translation and continue with the
							// next one.
							VerseID++;
							if (setPause) {
							  DatabaseHandler helper = BravivexApplication.getHelper(this);
							  if (wholeChapter) {
								  helper.save_meta_data("read_whole_chapter", "sura", String.valueOf(suraID));
								  helper.save_meta_data("read_whole_chapter","verse",String.valueOf(VerseID));
							  } else helper.save_meta_data("voice_profile_1", 
									              String.valueOf(suraID), 
									              String.valueOf(VerseID+1));	
							}
							if (isResetted) {
							  VerseID = 0;
							  isResetted = false;
							  quran_started = false;				  
							  DatabaseHandler helper=BravivexApplication.getHelper(this);
					  		  if (wholeChapter) {
								helper.save_meta_data("read_whole_chapter", 
									      "sura", String.valueOf(suraID));
								helper.save_meta_data("read_whole_chapter", 
									      "verse", String.valueOf(VerseID));
					  		  }
					  		  else helper.save_meta_data("voice_profile_1", 
									            String.valueOf(suraID), 
									            String.valueOf(VerseID));							  
							}
							play_quran();
						}
					} catch (IOException e) {

					}
				}
				else {
					  // No translation archive for this sura. A pending pause only saves the
					  // position; otherwise the verse is followed by a gap or skipped, as in the
					  // verse-0 branch above.
					  if (setPause) {
						  DatabaseHandler helper = BravivexApplication.getHelper(this);
						  if (wholeChapter) {
							  helper.save_meta_data("read_whole_chapter", "sura", String.valueOf(suraID));
							  helper.save_meta_data("read_whole_chapter","verse",String.valueOf(VerseID));
						  } else helper.save_meta_data("voice_profile_1", 
								              String.valueOf(suraID), 
								              String.valueOf(VerseID+1));	
					  }
					else {
							SharedPreferences settings = 
					  	    	 PreferenceManager.getDefaultSharedPreferences(this);
					    boolean delay_enabled = settings.getBoolean("delay_enabled", false);
					    if (signage_mode) delay_enabled = settings.getBoolean("delay_enabled", true);
		                if (!AutoPlay&&delay_enabled) {
		                	Intent broadcast = new Intent(
									"PLAY_TRANSLATION");
							broadcast.putExtra("suraID", suraID);
							broadcast.putExtra("VerseID", VerseID);
							broadcast.putExtra("isDelayed", true);
							translation_only = true;
							isDelayed = true;	
							sendBroadcast(broadcast);
							
							SharedPreferences.Editor editor =  
									PreferenceManager.getDefaultSharedPreferences(
											this).edit();
							editor.putBoolean("PLAY_QURAN", false);
							editor.putLong("PLAY_QURAN_END", System.currentTimeMillis());
			            	editor.commit();
		                } else {	
				VerseID++;			
				if (isResetted) {
					  VerseID = 0;
					  isResetted = false;
					  quran_started = false;				  
					  DatabaseHandler helper=BravivexApplication.getHelper(this);
					if (wholeChapter) {
						helper.save_meta_data("read_whole_chapter", 
						      "sura", String.valueOf(suraID));
						helper.save_meta_data("read_whole_chapter", 
						      "verse", String.valueOf(VerseID));
					}
					else helper.save_meta_data("voice_profile_1", 
					            String.valueOf(suraID), 
					            String.valueOf(VerseID));				
				}
				play_quran();
		                }
				}
			}
		}
	}

	}

	/**
	 * Central step of the playback chain, and the only place a pending pause is carried out.
	 * Before the opening is done, it plays the bundled R.raw.q000001 clip. After that, it plays
	 * the current verse from the reciter's archive and, at the end of a sura, stops or moves to
	 * the next one. Each clip's listener calls back in, so the chain runs without a loop.
	 */
	void play_quran() {
		// A pending pause ends the chain here. The position is saved and isPaused is set for the
		// next intent; AutoPlay or a stop request also ends the service.
		if (setPause) {   
			Log.d(tag,"play_quran:setPause="+setPause+" wholeChapter:"+wholeChapter);
			isPaused = true;
			setPause = false;
			pause_issued = false;
			
			DatabaseHandler helper = BravivexApplication.getHelper(this);
			if (wholeChapter) {
					helper.save_meta_data("read_whole_chapter", "sura", String.valueOf(suraID));
					helper.save_meta_data("read_whole_chapter","verse",String.valueOf(VerseID));
					Log.d("service","save suraID:"+suraID+" verseID:"+VerseID);
					
					Log.d("service","save suraID:"+helper.get_meta_data("read_whole_chapter", "sura")+" verseID:"+
							helper.get_meta_data("read_whole_chapter", "verse"));
	  		} else helper.save_meta_data("voice_profile_1", String.valueOf(suraID), String.valueOf(VerseID));
			
			if (AutoPlay) {
				stop();
			} else if (setStop) {
				stop();
			}
			return;
		}
		// Opening phase. The broadcast carries VerseID -1 instead of a verse number.
		if (!quran_started) {
			Log.d(tag,"play_quran:quran_started="+quran_started);
			Intent broadcast = new Intent("PLAY_QURAN");
			broadcast.putExtra("suraID", suraID);
			broadcast.putExtra("VerseID", -1);
			broadcast.putExtra("isPaused", isPaused);
			sendBroadcast(broadcast);
			translation_only = false;
			// Resets the recitation timer that updateUI advances.
			play_duration = 0;
			isDelayed = false;	
			
			SharedPreferences.Editor editor =		
					PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putInt("suraID", suraID);
			editor.putBoolean("PLAY_QURAN", true);
			start_play_quran = System.currentTimeMillis();
			editor.putLong("PLAY_QURAN_START", start_play_quran);
			editor.commit();

			// The opening clip is a raw resource, so MediaPlayer.create prepares it without any
			// archive.
			mMediaPlayer = MediaPlayer.create(this, R.raw.q000001);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    		mMediaPlayer.setLooping(false);
    		if (set_volume) {
				float log1=(float)(Math.log(100 - volume))/(float)(Math.log(100));
			}
			mMediaPlayer.start();

			mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					Log.d(tag,"finish playing..");
					SharedPreferences.Editor editor = 
							PreferenceManager.getDefaultSharedPreferences(
									PlayQuran.this).edit();
					editor.putBoolean("QURAN_STARTED", true);
					editor.commit();
                	mp.stop();
                	mp.release();
                	mMediaPlayer = null;
                	if (tempFile != null)
			  			tempFile.delete();
                	tempFile = null;	                	
                	Log.d(tag,"play translation..:"+lang_use);
                	// With lang_use 200, play_translation takes over; seeing quran_started still
                	// false, it sets the flag and calls back here. Otherwise the flag is set
                	// directly, or VerseID advances if it was already set.
                	if (lang_use==200) {
						Log.d(tag,"play translation..");	
                		play_translation();
					}
                	else {
                		if (!quran_started) quran_started = true;
                		else VerseID++;
                		if (isResetted) {
                		  VerseID = 0;
                		  isResetted = false;
                		  quran_started = false;
                		  DatabaseHandler helper=BravivexApplication.getHelper(PlayQuran.this);
                  		  if (wholeChapter) {
                			helper.save_meta_data("read_whole_chapter", 
                				      "sura", String.valueOf(suraID));
                			helper.save_meta_data("read_whole_chapter", 
                				      "verse", String.valueOf(VerseID));
                  		  }
                  		  else helper.save_meta_data("voice_profile_1", 
                				            String.valueOf(suraID), 
                				            String.valueOf(VerseID));							  
                		}
                		play_quran();
                	}
                }
            });
		} else {
			final File path = BravivexApplication.get_external_path() ;

			// Reciter archive path: adzans/<reciter>/<sura as three digits>.zip under the external
			// path.
			File FileName = new File(path, "adzans/"+
					reciter+ "/"
					+ String.format("%03d.zip", suraID));
			Log.d(tag,FileName.getAbsolutePath());
			if (FileName.exists()) {
				try {
					zf = new ZipFile(FileName);

					String entryName = String.format("%03d%03d", suraID, VerseID)
							+ ".mp3";
					Log.d(tag,"entry:" + entryName);
					ZipEntry ze = null;
					ze = zf.getEntry(entryName);
					// When verse 0 has no recitation entry, verse 1 plays instead and VerseID
					// stays at 1.
					if (VerseID == 0)
						if (ze == null) {
							VerseID++;
							entryName = String.format("%03d%03d", suraID,
									VerseID)
									+ ".mp3";
							Log.d(tag, entryName);
							ze = zf.getEntry(entryName);
						}
					if (ze != null) {
						Log.d(tag,"send broadcast");
						Intent broadcast = new Intent("PLAY_QURAN");
						broadcast.putExtra("suraID", suraID);
						broadcast.putExtra("VerseID", VerseID);
						broadcast.putExtra("isPaused", isPaused);
						sendBroadcast(broadcast);
						translation_only = false;
						play_duration = 0;
						isDelayed = false;	
						
						SharedPreferences.Editor editor =		
								PreferenceManager.getDefaultSharedPreferences(this).edit();
						editor.putInt("suraID", suraID);
						editor.putInt("VerseID", VerseID);
						editor.putBoolean("QURAN_STARTED", true);
						editor.putBoolean("PLAY_QURAN", true);
						start_play_quran = System.currentTimeMillis();
						editor.putLong("PLAY_QURAN_START", start_play_quran);
						editor.commit();
			    		
						Log.d(tag,"start play...1");
						if (!isPlaying)
						  isPlaying = true;
						
						InputStream fis = zf.getInputStream(ze);
						Log.d(tag,"start play...2");
						// Extracted next to the archive under the entry's own name. A leftover
						// copy is deleted first, and the file is made world-readable before its
						// path is given to MediaPlayer.
						tempFile = new File(path, "adzans/"+
								reciter+ "/"
								+ entryName);
						if (tempFile.exists()) tempFile.delete();
						FileOutputStream fos = new FileOutputStream(tempFile);
						this.copy(fis, fos);
						Log.d(tag,"start play...3");
						mMediaPlayer = new MediaPlayer();	
						Log.d(tag,"start play...3.1");
						tempFile.setReadable(true, false);
						mMediaPlayer.setDataSource(tempFile.getAbsolutePath());
						Log.d(tag,"start play...3.2");
						mMediaPlayer.prepare();
						Log.d(tag,"start play...3.3");
						mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					
						Log.d(tag,"start play...3.5");
			    		mMediaPlayer.setLooping(false);
			    		Log.d(tag,"start play...4");
			    		if (set_volume) {
							float log1=(float)(Math.log(100 - volume))/(float)(Math.log(100));
						}
			    		Log.d(tag,"start play...5");
			    		mMediaPlayer.start();
			    		mMediaPlayer
								.setOnCompletionListener(new OnCompletionListener() {
									
									@Override
									public void onCompletion(MediaPlayer mp) {
										mp.stop();
										mp.release();
										Log.d(tag,"start play...5.1");
										mMediaPlayer = null;
										if (tempFile != null)
											tempFile.delete();
										tempFile = null;

										// lang_use 200: a pending pause saves the verse after this
										// one, then the translation of this verse plays, and
										// play_quran acts on the pause after that clip.
										if (lang_use == 200) {
											
												if (setPause) {
													DatabaseHandler helper = BravivexApplication.getHelper(PlayQuran.this);
													if (wholeChapter) {
														  helper.save_meta_data("read_whole_chapter", "sura", String.valueOf(suraID));
														  helper.save_meta_data("read_whole_chapter","verse",String.valueOf(VerseID));
									  		    	} else helper.save_meta_data("voice_profile_1", 
														String.valueOf(suraID), String.valueOf(VerseID+1));	
												}
												play_translation();
												
										} else {
											SharedPreferences settings = 
									    	  	    	 PreferenceManager.getDefaultSharedPreferences(PlayQuran.this);
									        boolean delay_enabled = settings.getBoolean("delay_enabled", false);
									        if (signage_mode) delay_enabled = settings.getBoolean("delay_enabled", true);
									        // Without translations, either wait a gap as long as
									        // the recitation, timed by updateUI, or advance to the
									        // next verse at once.
									        if (!AutoPlay&&delay_enabled) {
				                            	Intent broadcast = new Intent(
														"PLAY_TRANSLATION");
												broadcast.putExtra("suraID", suraID);
												broadcast.putExtra("VerseID", VerseID);
												broadcast.putExtra("isDelayed", true);
												isDelayed = true;	
												translation_only = true;
												sendBroadcast(broadcast);
												
												SharedPreferences.Editor editor =  
														PreferenceManager.getDefaultSharedPreferences(
																PlayQuran.this).edit();
												editor.putBoolean("PLAY_QURAN", false);
												editor.putLong("PLAY_QURAN_END", 
														(System.currentTimeMillis()-start_play_quran));
								            	editor.commit();
											} else {
											   VerseID++;
						                	   if (isResetted) {
						                		  VerseID = 0;
						                		  isResetted = false;
						                		  quran_started = false;
						  					  
												  
												  DatabaseHandler helper=BravivexApplication.getHelper(PlayQuran.this);
						                    		if (wholeChapter) {
						                    			helper.save_meta_data("read_whole_chapter", 
								  					      "sura", String.valueOf(suraID));
														helper.save_meta_data("read_whole_chapter", 
								  					      "verse", String.valueOf(VerseID));
						                    		}
						                    		else helper.save_meta_data("voice_profile_1", 
								  					            String.valueOf(suraID), 
								  					            String.valueOf(VerseID));							  
						                	   }								                	
											   play_quran();
											}
										}
									}
								});
			    		
			    		Log.d(tag,"start play...10");
					} else {
						// No entry for this verse means the sura is finished. Without
						// continueNewSura the service stops, saving the following sura when
						// wholeChapter set suraIncrement.
						Log.d(tag,"entry is null");
						VerseID = 0;
						if (wholeChapter) suraIncrement = true;
						
							if (!continueNewSura) stop();
							else {
							  // Continuing clears suraIncrement, because the sura number is
							  // advanced directly here, wrapping from 114 back to 1.
							  suraIncrement = false;
							  suraID++;
							  if (suraID>114) suraID = 1;
							  DatabaseHandler helper=BravivexApplication.getHelper(this);
				        	  if (wholeChapter) {
									helper.save_meta_data("read_whole_chapter", 
						  					"sura", String.valueOf(suraID));
									helper.save_meta_data("read_whole_chapter", 
						  					"verse", String.valueOf(VerseID));
				        	  }
								// In signage mode, the next sura plays only once check_quran_ready
								// confirms its files; otherwise a download has been started and
								// the service stops.
								if (signage_mode) {
									if (!check_quran_ready()) stop();
									else play_quran();
								} else play_quran();
							}							
					}
				} catch (IOException e) {
					// An I/O failure is only logged. No further clip is scheduled, so the chain
					// halts while the service keeps running.
					Log.e(tag,e.getMessage()+" error");
				}
			} else {
				// No archive for this sura. At verse 0 or 1 the service stops; further in, this
				// counts as the sura's end and follows the same next-sura rules.
				if (VerseID < 2) stop();
				else {
				  VerseID = 0;
				  if (wholeChapter) suraIncrement = true;
					if (!continueNewSura) stop();
					else {
					  suraIncrement = false;
					  suraID++;
					  if (suraID>114) suraID = 1;
					  DatabaseHandler helper=BravivexApplication.getHelper(this);
		        	  if (wholeChapter) {
								helper.save_meta_data("read_whole_chapter", 
					  					"sura", String.valueOf(suraID));
								helper.save_meta_data("read_whole_chapter", 
					  					"verse", String.valueOf(VerseID));
		        	  } 
					  play_quran();
					}								
				}				
			}
		}
	}
	
	/**
	 * Returns true only when the reciter's verse count matches the total in sura_list, the reciter
	 * archive exists, the translation count equals the reciter count, and the en_sahih archive
	 * exists. Each check that fails instead starts one download service for the missing archive
	 * and returns false. The caller then stops rather than waiting for the download.
	 */
	boolean check_quran_ready() {
		QuranDBHandler quranDB = BravivexApplication
				.getQuranDB(this);

		String filename = String.format("%03d.zip",suraID);
		int count = quranDB.is_exist(1, suraID);
		boolean download_surah = false;

		if (count == 0)
			download_surah = true;
		
		if (!download_surah) {
  		  String sura_list = quranDB.get_meta_data("quranic", "sura_list");
  		  // sura_list is a JSON array indexed from 0, so sura n reads element n-1. A parse error
  		  // leaves download_surah false, and the checks continue.
  		  if (sura_list.length()>0) {
  				try {
  					JSONArray m_jArry2 = new JSONArray(sura_list);
  					JSONObject jo_inside = m_jArry2.getJSONObject(suraID-1);
  					int total = jo_inside.optInt("count");
  					if (count<total) download_surah = true;
  				} catch (JSONException e) {}
  		  }
  		  else download_surah = true;
  		}

		if (download_surah) {
			final File path1 = BravivexApplication.get_external_path();
			File dir1 = new File(path1, "adzans/"+reciter);
			if (!dir1.exists()) {
				dir1.mkdir();
			}
			File FileName = new File(path1, "adzans/"+reciter +"/"+ filename);
			Log.d(tag,FileName.getAbsolutePath());
			Intent back2 = null;
			 // API 26 and up uses DownloadQuran started with startForegroundService; lower levels
			 // use DownloadQuranLollipop with startService.
			 if (Build.VERSION.SDK_INT >= 26) {
			  back2 = new Intent(this,
						DownloadQuran.class);
			 }
			 else back2 = new Intent(this,
						DownloadQuranLollipop.class);
		        
			back2.putExtra("total_size", 1L);
			back2.putExtra("voice", reciter);
			back2.putExtra("filename", filename);
			back2.putExtra("suraID", suraID);
			if (Build.VERSION.SDK_INT >= 26) {
	            startForegroundService(back2);
	  		  } else startService(back2);
		} else {
			final File path1 = BravivexApplication.get_external_path();
			File dir1 = new File(path1, "adzans/"+reciter);
			if (!dir1.exists()) {
				dir1.mkdir();
			}
			File FileName = new File(path1, "adzans/"+reciter +"/"+ filename);
			Log.d(tag,FileName.getAbsolutePath());
			if (!FileName.exists()) {
				Intent back2 = null;
				 if (Build.VERSION.SDK_INT >= 26) {
				  back2 = new Intent(this,
							DownloadQuran.class);
				 }
				 else back2 = new Intent(this,
							DownloadQuranLollipop.class);
			        
				back2.putExtra("total_size", 1L);
				back2.putExtra("voice", reciter);
				back2.putExtra("filename", filename);
				back2.putExtra("suraID", suraID);
				if (Build.VERSION.SDK_INT >= 26) {
		            startForegroundService(back2);
		  		  } else startService(back2);
			}
			else {
				int lang_id = lang_use;
				// total here is the reciter's stored count, not the JSON total, so the translation
				// must have exactly as many verses as the reciter.
				int total = count, lang_count = quranDB.is_exist(lang_id, suraID);
				Log.d("verse_count", "lang:" + lang_id + " total:" + total
					+ " count:" + lang_count);
				boolean download_surah2 = false;

				if (total != lang_count)
					download_surah2 = true;
				if (download_surah2) {
					final File path2 = BravivexApplication.get_external_path() ;
					File dir2 = new File(path2, "adzans/"+"en_sahih");
					if (!dir2.exists()) {
						dir2.mkdir();
					}
					File FileName2 = new File(path2, "adzans/"+"en_sahih" +"/"+ filename);
					Log.d(tag,FileName2.getAbsolutePath());	
					Intent back2 = null;
					 if (Build.VERSION.SDK_INT >= 26) {
					  back2 = new Intent(this,
								DownloadQuran.class);
					 }
					 else back2 = new Intent(this,
								DownloadQuranLollipop.class);
				        
					back2.putExtra("total_size", 1L);
					back2.putExtra("voice", "en_sahih");
					back2.putExtra("filename", filename);
					back2.putExtra("suraID", suraID);
					if (Build.VERSION.SDK_INT >= 26) {
			            startForegroundService(back2);
			  		  } else startService(back2);
				}
				else {
					final File path2 = BravivexApplication.get_external_path() ;
					File dir2 = new File(path2, "adzans/"+"en_sahih");
					if (!dir2.exists()) {
						dir2.mkdir();
					}
					File FileName2 = new File(path2, "adzans/"+"en_sahih" +"/"+ filename);
					Log.d(tag,FileName2.getAbsolutePath());
					if (!FileName2.exists()) {
						Intent back2 = null;
						 if (Build.VERSION.SDK_INT >= 26) {
						  back2 = new Intent(this,
									DownloadQuran.class);
						 }
						 else back2 = new Intent(this,
									DownloadQuranLollipop.class);
					        
						back2.putExtra("total_size", 1L);
						back2.putExtra("voice", "en_sahih");
						back2.putExtra("filename", filename);
						back2.putExtra("suraID", suraID);
						if (Build.VERSION.SDK_INT >= 26) {
				            startForegroundService(back2);
				  		  } else startService(back2);
					}
					else {
		        		String sura_list = quranDB.get_meta_data("quranic", "sura_list");
		        		if (sura_list.length()==0) {
		        			Intent back2 = null;
		        			 if (Build.VERSION.SDK_INT >= 26) {
		        		   	  back2 = new Intent(this,
		        				  DownloadQuran.class);  
		        			 }
		        			 else back2 = new Intent(this,
		               				DownloadQuranLollipop.class);
        				        
		        			back2.putExtra("total_size", 1L);
		        			back2.putExtra("voice", "en_sahih");	
		        			back2.putExtra("filename", filename);
							back2.putExtra("suraID", suraID);
		        			if (Build.VERSION.SDK_INT >= 26) {
    				            startForegroundService(back2);
    				  		  } else startService(back2);
		        		}
		        		else return true;
					}
				}

			}
		}
		return false;
	}
	
	/**
	 * Promotes the service to the foreground with an ongoing notification that opens the given
	 * activity intent. The builder depends on the SDK level: compat below 16, a channel below on O
	 * and up, the framework builder otherwise. Always returns true.
	 */
	public boolean NotifyNow(Intent view) {
		final NotificationManager mNM;
		mNM = (NotificationManager) this 
				.getSystemService(Context.NOTIFICATION_SERVICE);
		int icon = R.drawable.appicon;

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, view,
				0);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
			mBuilder.setContentIntent(contentIntent);
			mBuilder.setSmallIcon(icon);
			mBuilder.setWhen(System.currentTimeMillis());
			mBuilder.setOngoing(true);
			mBuilder.setAutoCancel(false); // the option to auto close when
											// launching the activity

			mBuilder.setContentTitle("Playing Quran");
			mBuilder.setContentText(getStringResourceByName(this,
					"app_name"));

			Notification notification = mBuilder.build();
			// to make the notification like playing music
			startForeground(MOOD_NOTIFICATIONS1, notification);

		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			sendNotification(mNM, contentIntent);
		}
		else NotifyAPI16(mNM, contentIntent);

		return true;

	}

	// methods below are only available from JellyBean (API-16)
	
	void NotifyAPI16(NotificationManager mNM, PendingIntent contentIntent) {
		// Same content as the pre-16 branch of NotifyNow, built with the framework
		// Notification.Builder.
		Notification.Builder mBuilder = new Notification.Builder(this);
		int icon = R.drawable.appicon;

		mBuilder.setSmallIcon(icon);
		mBuilder.setWhen(System.currentTimeMillis());
		mBuilder.setAutoCancel(false); // the option to auto close when
										// launching the activity
		mBuilder.setOngoing(true);

		mBuilder.setContentIntent(contentIntent);
		mBuilder.setContentTitle("Playing Quran");
		mBuilder.setContentText(getStringResourceByName(this,
				"app_name"));

		Notification notification = mBuilder.build();
		// to make the notification like playing music

		startForeground(MOOD_NOTIFICATIONS1, notification);
	}

	@Override
	public void onCreate() {
		Log.d(tag,"Service Created!");
		if (Build.VERSION.SDK_INT >= 26) {
			String CHANNEL_ID =  getStringResourceByName(this,
					"default_notification_channel_id");
			CharSequence name = getStringResourceByName(this,
					"app_name");
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
			NotificationManager notificationManager =
				    (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(mChannel);
			Notification notification =
		                new NotificationCompat.Builder(this, CHANNEL_ID)
		                        .setSmallIcon(R.drawable.appicon)
		                        .setContentTitle("")
		                        .setContentText("")
		                        .build();

		        startForeground(1, notification);
		        Log.d(tag, "startForeground");
		}
	}
	
	@TargetApi(Build.VERSION_CODES.O)
	private void sendNotification(NotificationManager mNM,
			PendingIntent contentIntent) {
		Uri defaultSoundUri = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		final int notification_type = Build.VERSION.SDK_INT;
		final int icon = R.drawable.appicon;
		final long timestamp = (new Date().getTime() / 1000L % Integer.MAX_VALUE);

		if (notification_type >= Build.VERSION_CODES.O) {
			String CHANNEL_ID =  getStringResourceByName(this,
					"default_notification_channel_id");
			CharSequence name = getStringResourceByName(this,
					"app_name");
			String description = "Playing Quran";
			int importance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
			mChannel.setDescription(description);
			mChannel.enableLights(true);
			mChannel.setLightColor(Color.BLUE);
			mChannel.setShowBadge(true);
			mNM.createNotificationChannel(mChannel);

			Notification.Builder channelNotification = new Notification.Builder(this, CHANNEL_ID)
					.setContentTitle("Playing Quran")
					.setSmallIcon(icon)
					.setOngoing(true)
					.setAutoCancel(false)
					.setContentIntent(contentIntent);
			Notification notifcation = channelNotification.build();
			
			startForeground(MOOD_NOTIFICATIONS1,notifcation);
		} else {
			Notification.Builder noti = new Notification.Builder(this);
			noti.setSmallIcon(icon);
			noti.setContentTitle("Audio Notification!");
			noti.setContentText(getStringResourceByName(this,
					"app_name"));
			noti.setOngoing(true);
			noti.setAutoCancel(false);
			noti.setSound(defaultSoundUri);
			noti.setContentIntent(contentIntent);
			noti.setLights(Color.BLUE, 3000, 3000);

			startForeground(MOOD_NOTIFICATIONS1, noti.build());
		}
	}

	/**
	 * Looks up a string resource by name. An unknown name yields id 0, whose lookup throws and is
	 * caught, so the result is then an empty string.
	 */
	private String getStringResourceByName(Context context, String aString) {
		String packageName = context.getPackageName();
		int resId = 0;
		String sName = "";
		try {
			resId = context.getResources().getIdentifier(aString, "string",
					packageName);
			sName = context.getString(resId);
		} catch (Exception e) {
		}
		return sName;
	}

	/**
	 * Set from the stop extra of a pause command; play_quran checks it when carrying out that
	 * pause.
	 */
	private boolean setStop = false; 
	
	@Override
	public void onDestroy() {
		Log.d(tag,"PlayQuran Service destroyed!");
		stop();
	}

	/**
	 * Ends the session. It saves the position, advancing the sura first when suraIncrement is set,
	 * and releases the player. It then publishes QURAN_STOP as a preference and a broadcast, drops
	 * the foreground notification outside signage mode and stops the service. With no session
	 * marked as playing, the same cleanup runs only if a player still exists.
	 */
	private void stop() {
		if (isPlaying) {
			Log.d(tag,"QuranPlay Got to stop()!");
			isPlaying = false;
			
			DatabaseHandler helper = BravivexApplication.getHelper(this);
			if (wholeChapter) {
				// suraIncrement is set when a whole-chapter sura ran out without continueNewSura,
				// so the next session resumes at the following sura.
				if (suraIncrement) suraID++;
				helper.save_meta_data("read_whole_chapter", "sura", String.valueOf(suraID));
				helper.save_meta_data("read_whole_chapter","verse",String.valueOf(VerseID));
				  } 
			  else helper.save_meta_data("voice_profile_1", String.valueOf(suraID), 
								String.valueOf(VerseID));	
			
			// The player is stopped only if it is audible, but always released, and the shared
			// reference is nulled so listeners and waitForPhoneCall find no player.
			if (mMediaPlayer != null) {
				if (mMediaPlayer.isPlaying()) {
					Log.d("service", "Media is playing so stopping...");
					mMediaPlayer.stop();
				}
				mMediaPlayer.release();
				mMediaPlayer = null;
			}

			SharedPreferences.Editor editor = PreferenceManager
					.getDefaultSharedPreferences(this).edit();
			editor.putBoolean("QURAN_STOP", true);
			editor.commit();
			sendBroadcast(new Intent("QURAN_STOP"));
			Log.d(tag,"send broadcast QURAN_STOP");
			if (!signage_mode) {
				stopForeground(true);
				NotificationManager mNM = 
					(NotificationManager) this 
					.getSystemService(Context.NOTIFICATION_SERVICE);
				mNM.cancel(MOOD_NOTIFICATIONS1);
			}

			stopSelf();
		} else {
			Log.d(tag,"1.QuranPlay Got to stop()!");

			if (mMediaPlayer != null) {
				Log.d(tag,"2.QuranPlay Got to stop()!");
				DatabaseHandler helper = BravivexApplication.getHelper(this);
				if (wholeChapter) {
						if (suraIncrement) suraID++;
						helper.save_meta_data("read_whole_chapter", "sura", String.valueOf(suraID));
						helper.save_meta_data("read_whole_chapter","verse",String.valueOf(VerseID));
		  		  } 
				  else helper.save_meta_data("voice_profile_1", String.valueOf(suraID), 
									String.valueOf(VerseID));				
				Log.d(tag,"3.QuranPlay Got to stop()!");
				if (mMediaPlayer.isPlaying()) {
					Log.d(tag,"Media is playing so stopping...");
					mMediaPlayer.stop();
				}	
				Log.d(tag,"4.QuranPlay Got to stop()!");
				mMediaPlayer.release();
				mMediaPlayer = null;
				Log.d(tag,"5.QuranPlay Got to stop()!");				
				SharedPreferences.Editor editor = PreferenceManager
						.getDefaultSharedPreferences(this).edit();
				editor.putBoolean("QURAN_STOP", true);
				editor.commit();
				sendBroadcast(new Intent("QURAN_STOP"));
				Log.d(tag,"send broadcast QURAN_STOP");
				Log.d(tag,"6.QuranPlay Got to stop()!");
				if (!signage_mode) {
					stopForeground(true);
					NotificationManager mNM = 
						(NotificationManager) this 
						.getSystemService(Context.NOTIFICATION_SERVICE);
					mNM.cancel(MOOD_NOTIFICATIONS1);
				}
				Log.d(tag,"7.QuranPlay Got to stop()!");
			}

			Log.d(tag,"8.QuranPlay Got to stop()!");
			stopSelf();
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		// Started-only service: returning null refuses binding.
		return null;
	}

}
