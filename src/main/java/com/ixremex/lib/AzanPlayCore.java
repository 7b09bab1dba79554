/*
 * Plays audio clips keyed by prayer-time names such as Subuh or Zohor, as an Android service that
 * stops itself when the clip chain ends. onStartCommand copies the start intent's extras into
 * fields and hands off to play(). play() picks a bundled raw resource or a file on disk, starts a
 * static MediaPlayer and, on the first request, begins a once-per-second updateUI() loop through
 * RefreshHandler. Each tick recomputes times with DSolatCalc, advances the timed silent-ringer
 * state machine in check_ringer_mode and, when the main time arrives, switches to PlayAzanNow or
 * PlayPreSubuhNow. Completion listeners chain the clips and end in finish(), which releases the
 * player, broadcasts MEDIA_STOP and calls stopSelf.
 */
package com.ixremex.lib;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.bravivex.lib.DSolatCalc;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.BravivexApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

/**
 * Keeps one playback run's state in fields that onStartCommand, play(), the updateUI loop and the
 * MediaPlayer completion listeners all read and write. The player, refresh handler, database
 * helper, preferences and editor are static and so are shared beyond a single instance.
 */
public class AzanPlayCore extends Service {
    private static final String TAG = "azanPlayCore";
    private boolean isPlaying = false;
    /**
     * Notification id shared by every status notification built in Notify, sendNotificationSilent
     * and NotifyAPI16, so each new one replaces the previous one instead of stacking.
     */
    private static int MOOD_NOTIFICATIONS = 1000;
    /**
     * Id of the ongoing foreground notification posted by NotifyNow and its helpers; check_stop
     * cancels this id when playback ends.
     */
    private final int MOOD_NOTIFICATIONS1 = 1337;
    /**
     * Name of the clip being played, such as PreSubuh or Zohor. play() branches on it, and
     * PlayAzanNow overwrites it with WaktuStr when the main time arrives.
     */
    String AzanStr = "";
    /**
     * PRE_BEFORE_SOLAT starts at -1 and is set only when play() defers a request; check_stop needs
     * it to be 0 before it clears CALL_WAKTU. type1 is taken from the TYPE1 or TYPE extra and is
     * only logged.
     */
    int PRE_BEFORE_SOLAT = -1, type1;            //0=time solat, 1=pre time solat
    /**
     * Number of plays still to come for the current clip. Each completion listener decrements it
     * and seeks back to 0 while it stays above zero, so a value of 3 gives three plays.
     */
    public int repeat = 1;
    /**
     * Set from the BEFORE_SOLAT extra, forced to 1 when play() defers or PlayPreSubuhNow starts,
     * and reset to 0 by updateUI and PlayAzanNow. The completion listeners keep the service alive
     * only while it is 1.
     */
    private int BEFORE_SOLAT = 0;                //0=time solat, 1=pre time solat
    /**
     * Location and offset defaults, used only until play() parses LAT, LONG, HEIGHT2 and GMT2 from
     * preferences; a parse failure leaves the previous values in place.
     */
    private float GLT = (float) 3.25, GBT = (float) 101.41667, GMT = (float) 8.0, HGT = (float) 0;
    /**
     * Playback position saved by waitForPhoneCall(true) and restored with seekTo when the call
     * ends.
     */
    private int length_pos = 0;
    /**
     * True only when waitForPhoneCall itself paused the player, so waitForPhoneCall(false) does
     * not start a player that something else stopped.
     */
    private boolean paused_by_call = false;
    private boolean emulated = false, bEnableVibrate = true;
    /**
     * wait_to_azan marks that a pre-time clip has ended or been deferred and the main time is
     * awaited. azan_played keeps updateUI from triggering PlayAzanNow or PlayPreSubuhNow a second
     * time.
     */
    private boolean wait_to_azan = false, azan_played = false;
    private boolean prefAutoRingerSilent = false, bShowAutoSilentInNotificationBar = true, bMuteRingtone = false;
    /**
     * Set by PlayAzanNow. The completion listeners from play() and PlayPreSubuhNow return at once
     * when it is true, so an older clip cannot end the service during the main call.
     */
    private boolean new_azan_playing = false;
    /**
     * Read from the TEST extra, and set to true by SetAutoRingerSillent and PlayPreSubuhNow. While
     * it is true, check_stop does not clear CALL_WAKTU.
     */
    private boolean test_play_azan = false;
    /**
     * doa_after_adzan decides whether the completion listeners go on to PlayDoa.
     * doa_after_adzan_pre keeps the value requested for the main time, so updateUI can restore it
     * just before PlayAzanNow.
     */
    private boolean doa_after_adzan = false, doa_after_adzan_pre = false;
    private boolean pref24hrFormat = true, bPauseNotificationOnCallProgress = true;
    /**
     * One player is shared by every code path. Each path stops and releases the old player before
     * assigning a new one, so two clips never overlap.
     */
    protected static MediaPlayer mMediaPlayer;
    /**
     * Per-time mute flags. When bMutePreAzan or bMuteAzan is set, play() and
     * check_smart_power_mode force every flag in that group to true; otherwise each flag is read
     * from its own preference.
     */
    private boolean bMutePreAzan = false, bMuteAzan = false, bMutePreImsak = false, bMutePreSubuh = false, bMutePreZohor = false, bMutePreAsar = false, bMutePreMaghrib = false, bMutePreIsyak = false;
    private boolean bMuteTahajjud = false, bMuteSahur = false, bMuteSubuh = false, bMuteSyuruk = false, bMuteDhuha = false, bMuteZohor = false, bMuteAsar = false, bMuteMaghrib = false, bMuteIsyak = false;
    /**
     * Takbir switches consulted by get_eid_takbir. bEidTakbeerAfterDoa stays false until
     * PlayAzanNow reads its preference, just before it starts the main clip.
     */
    private boolean bEidTakbeer = true, bEidTakbeerSyuruk = true, bEidTakbeerDhuha = true, bEidTakbeerTahajjud = true, bEidTakbeerSahur = true, bTakbeerPreAzan = true, bEidTakbeerAfterDoa = false;
    private boolean phone_on_silent_mode = false, test_mode = false, test_mode_running = false;
    /**
     * 0 selects bundled raw resources in play(). Any other value, or an existing
     * EidTakbeerAZANFILE on a takbir day, selects a file on disk.
     */
    private int FileType = 0;

    public File directory;
    String NextAzanFile;
    /**
     * Created on the first play() call and reused afterwards. Its fields h_d, h_m, LapseStr,
     * lapse_time, time2solat and timekesolat are read after each CalcSolatTime call.
     */
    private DSolatCalc solatcalc = null;
    /**
     * Static handler driving the once-per-second updateUI loop; a new one is created on each first
     * play().
     */
    private static RefreshHandler mRedrawHandler;
    /**
     * Set when a stop extra arrives; check_stop then leaves CALL_WAKTU as it is.
     */
    private boolean stopped = false;

    /**
     * Reads a flag from the ringer group kept by mOpenHelper, where flags are stored as "1" or
     * "0". The default is passed in as the same string, and only an exact "1" returns true.
     * mOpenHelper is assigned in onStartCommand, so these helpers need an earlier play request.
     */
    boolean getBoolean(String first_start, boolean defaultVal) {
        String sval = "0";
        if (!defaultVal) sval = "0";
        else sval = "1";
        if (mOpenHelper.get_meta_data("ringer", first_start, sval).equals("1"))
            return true;
        return false;
    }

    /**
     * Writes the flag back as "1" or "0" under the ringer group, so getBoolean reads it back
     * unchanged.
     */
    void putBoolean(String first_start, boolean bval) {
        if (bval)
            mOpenHelper.save_meta_data("ringer", first_start, "1");
        else
            mOpenHelper.save_meta_data("ringer", first_start, "0");

    }

    /**
     * Stores raw strings, such as millisecond timestamps, in the same ringer group.
     */
    void putString(String first_start, String sval) {
        mOpenHelper.save_meta_data("ringer", first_start, sval);
    }

    /**
     * Returns the stored string or defaultVal. check_ringer_mode parses these results with
     * Double.valueOf, so a stored value that is not a number throws there.
     */
    String getString(String first_start, String defaultVal) {
        return mOpenHelper.get_meta_data("ringer", first_start, defaultVal);
    }

    /**
     * Activity intent built in play(). On API 29 and later it is reused to bring the screen back
     * when a start arrives during playback.
     */
    Intent azanPlayIntent = null;
    static DatabaseHandler mOpenHelper;

    /**
     * Supplies the intent that play() fills with the time names and launches; the foreground
     * notification in NotifyNow also opens it.
     */
    public Intent getAzanPlay() {
        return null;
    }

    /**
     * Source of the PendingIntent attached to the status notifications posted from Notify.
     */
    public PendingIntent getActivity(Context context) {
        return null;
    }

    /**
     * WaktuStr names the main time being awaited and is matched against solatcalc.LapseStr.
     * WaktuSolat is forwarded to the activity and set equal to WaktuStr once the main clip starts.
     */
    String WaktuSolat, WaktuStr;
    /**
     * Reassigned in several methods. editor is replaced with settings.edit() before each batch of
     * writes, and each batch is committed at once.
     */
    static SharedPreferences settings;
    static SharedPreferences.Editor editor;

    /**
     * Sorts each start intent into a control request or a play request. LOCATION_UPDATE and stop
     * extras end here. A start during playback on API 29 and later only reopens the activity. Any
     * other start resets state from the extras and calls play(). Every path returns
     * START_NOT_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A location update stops an idle service at once. During playback it only reloads the
        // offsets in the existing calculator.
        if (intent.getBooleanExtra(("LOCATION_UPDATE"), false)) {
            Log.d(TAG, "received update location!");
            if (intent.getBooleanExtra("stop", false)) {
                stopSelf();
                return START_NOT_STICKY;
            }
            if (!isPlaying) {
                Log.d(TAG, "but not playing anything so self destruct");
                stopSelf();
                return START_NOT_STICKY;
            }
            Log.d(TAG, "currently playing so reloadOffset");
            if (solatcalc != null) solatcalc.reloadOffset();
            return START_NOT_STICKY;
        }
        // While playing, the check_running extra is only logged. A stop extra marks stopped, so
        // check_stop will not clear CALL_WAKTU.
        if (isPlaying) {
            Log.d(TAG, "is Playing:true");
            if (intent.getBooleanExtra("check_running", false) == true) {
                Log.d(TAG, "is brunning:true");
            }
            if (intent.getBooleanExtra("stop", false)) {
                Log.d(TAG, "is stop:true");
                stopped = true;
                stopSelf();
                return START_NOT_STICKY;
            }
            // On API 29 and later, a repeated start during playback brings the activity back
            // instead of restarting audio. On older versions the request falls through and play()
            // runs again.
            if (azanPlayIntent != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startActivity(azanPlayIntent);
                return START_NOT_STICKY;
            }
        } else {
            Log.d(TAG, "is Playing:false");
            if (intent.getBooleanExtra("stop", false)) {
                Log.d(TAG, "is Stop:true");
                stopped = true;
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        // mOpenHelper and settings are assigned only after the early returns, so the ringer-group
        // helpers depend on at least one play request having arrived.
        mOpenHelper = BravivexApplication.getHelper(this.getApplicationContext());
        settings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        bEnableVibrate = settings.getBoolean("bEnableVibrate", true);

        boolean direct_play = true;
        // Both copies start from the same extra. A pre-time request below overwrites
        // doa_after_adzan_pre from DOA_AFTER_AZAN_PRE.
        doa_after_adzan = intent.getBooleanExtra("DOA_AFTER_ADZAN", false);
        doa_after_adzan_pre = doa_after_adzan;
        WaktuSolat = intent.getStringExtra("WaktuSolat");
        WaktuStr = intent.getStringExtra("WaktuStr");
        AzanStr = intent.getStringExtra("AzanStr");
        // Null extras become empty strings, so the equals checks in play() and updateUI are never
        // called on null.
        if (AzanStr == null) AzanStr = "";
        if (WaktuStr == null) WaktuStr = "";
        if (WaktuSolat == null) WaktuSolat = "";
        emulated = intent.getBooleanExtra("EMULATED", false);
        direct_play = intent.getBooleanExtra("DIRECT_PLAY", true);
        BEFORE_SOLAT = intent.getIntExtra("BEFORE_SOLAT", 0);
        // BEFORE_SOLAT 1 marks a pre-time clip with the main call still to come. azan_played is
        // cleared, and type1 and NextAzanFile come from the TYPE1 and FILE1 extras. A deferred
        // main request (DIRECT_PLAY false) also clears azan_played.
        if (BEFORE_SOLAT == 1) {
            azan_played = false;
            type1 = intent.getIntExtra("TYPE1", 0);
            NextAzanFile = intent.getStringExtra("FILE1");
            doa_after_adzan_pre = intent.getBooleanExtra("DOA_AFTER_AZAN_PRE", false);
        } else if (direct_play == false) azan_played = false;
        FileType = intent.getIntExtra("TYPE", 0);

        play(intent, direct_play);
        return Service.START_NOT_STICKY;
    }

    /**
     * Runs a two-stage timed silence from the updateUI loop. Stage one waits for the
     * RingerSilentStart timestamp, then silences or vibrates the ringer, sets the end to now plus
     * prefAutoRingerSilentMinute minutes and posts a notice. Stage two, active while ringer_silent
     * is set, restores normal mode once the clock reaches 30 seconds before that end. Flags and
     * timestamps go through the ringer group, so the state carries from one tick to the next.
     */
    void check_ringer_mode() {
        settings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        boolean bLoadRingerSilentAuto = false, ringer_silent_start = false, notification_only = false;
        bMuteRingtone = settings.getBoolean("bMuteRingtone", false);
        bShowAutoSilentInNotificationBar = settings.getBoolean("bShowAutoSilentInNotificationBar", true);
        ringer_silent_start = getBoolean("ringer_silent_start", false);
        notification_only = getBoolean("notification_only", false);
        bLoadRingerSilentAuto = getBoolean("ringer_silent", false);
        boolean bVibrateWhenOnSilent = settings.getBoolean("bVibrateWhenOnSilent", false);
        boolean bShowRingerModeChangeStatus = settings.getBoolean("bShowRingerModeChangeStatus", true);
        if (ringer_silent_start == true) {
            Log.d(TAG, "check_ringer_mode ringer_silent_start=true");
            long time_lapse = System.currentTimeMillis();
            // val is the stored start time in milliseconds, and val_diff is the seconds remaining.
            // A start 90,000 ms away gives 90; a start already passed gives 0 or less and opens
            // stage one.
            double val = Double.valueOf(getString("RingerSilentStart", "0"));
            Log.d(TAG, "time_lapse=" + String.valueOf(time_lapse));
            Log.d(TAG, "val=" + String.valueOf(val));
            double val_diff = (val - time_lapse) / 1000;
            Log.d(TAG, "val_diff=" + String.valueOf(val_diff));

            if (val_diff <= 0) {
                boolean bPermission = false;

                NotificationManager notificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                // Before API 23 no policy access is needed. From API 23 the answer comes from
                // isNotificationPolicyAccessGranted, and without access the ringer is left alone
                // while the flags and notice still advance.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (isNotificationPolicyAccessGranted(notificationManager) == true) {
                        bPermission = true;
                    }
                } else bPermission = true;

                // Minutes of silence, 25 by default. A value that is not an integer throws
                // NumberFormatException out of this method, and updateUI swallows it.
                int minute = Integer.valueOf(settings.getString("prefAutoRingerSilentMinute", "25"));

                if (bPermission) {
                    AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                    // The ringer is first set to normal and then to vibrate or silent, as
                    // bVibrateWhenOnSilent asks.
                    am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    if (bVibrateWhenOnSilent) {
                        am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    } else {
                        am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    }
                }

                String appName = getResources().getString(R.string.app_name);
                if (bShowRingerModeChangeStatus == true) {
                    showMsg(appName + ":>Ringer Mode Silent!");
                }

                // For minute 25: 60 * 1000 * 25 = 1,500,000 ms, so the limit lies 25 minutes after
                // the start was reached. The int product overflows only above about 35,791
                // minutes.
                final long timeOffset = 60 * 1000 * minute;
                long tm = System.currentTimeMillis() + timeOffset;
                // Clearing ringer_silent_start and setting ringer_silent moves the machine to
                // stage two. bLoadRingerSilentAuto is raised so stage two also runs in this same
                // call, where the new limit is still in the future and nothing changes.
                putBoolean("ringer_silent_start", false);
                putBoolean("notification_only", false);
                putString("RingerSilentDurationLimit", String.valueOf(tm));
                putBoolean("ringer_silent", true);
                ringer_silent_start = false;
                bLoadRingerSilentAuto = true;
                Log.d(TAG, "check_ringer_mode set ringer to silent");
                sendBroadcast(new Intent("SILENT_MODE"));

                Uri sound;
                // Sound choice, shared with stage two: an empty ring_path uses the device
                // ringtone, the literal "silent" gives no sound, and anything else is parsed as a
                // URI.
                String ring_path = settings.getString("ring_path", "");
                int len = ring_path.length();
                if (len == 0) sound = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
                else if (ring_path.equals("silent")) sound = null;
                else sound = Uri.parse(ring_path);
                String Content = "Auto silent mode";
                String silent_Content = "Start for " + String.valueOf(minute) + " minutes";
                Notify(this, settings.getString("CITY", ""), sound, Content, silent_Content, val);
            }
        }
        if (bLoadRingerSilentAuto == true) {
            Log.d(TAG, "check_ringer_mode auto_ringer_silent_enable=true");
            long timetolimit = System.currentTimeMillis();
            Log.d(TAG, "time_lapse=" + String.valueOf(timetolimit));
            double val = Double.valueOf(getString("RingerSilentDurationLimit", "0"));
            Log.d(TAG, "val=" + String.valueOf(val));
            // val_diff is the number of seconds past (limit - 30 s). With the limit set to start +
            // 1,500,000 ms, restoring begins 1,470,000 ms after the start; earlier ticks give a
            // negative value.
            double val_diff = ((double) (timetolimit - (val - 30 * 1000))) / 1000;
            Log.d(TAG, "val_diff=" + String.valueOf(val_diff));

            if (val_diff >= 0) {
                // ringer_silent is cleared first, so a failure later in this block cannot repeat
                // the restore on the next tick.
                putBoolean("ringer_silent", false);
                if (notification_only) {
                    putBoolean("notification_only", false);
                }

                Uri sound;
                String ring_path = settings.getString("ring_path", "");
                int len = ring_path.length();
                if (len == 0) sound = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
                else if (ring_path.equals("silent")) sound = null;
                else sound = Uri.parse(ring_path);
                String silent_Content;
                if (notification_only)
                    silent_Content = "Silent notification ends";
                else
                    silent_Content = "Auto silent mode ends";
                Notify(this, settings.getString("CITY", ""), sound, "Auto silent mode", silent_Content, 0);

                boolean bPermission = false;
                NotificationManager notificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (isNotificationPolicyAccessGranted(notificationManager) == true) {
                        bPermission = true;
                    }
                } else bPermission = true;

                // As in stage one, the ringer returns to normal only with permission. The notice
                // and the SILENT_MODE broadcast go out either way.
                if (bPermission) {
                    AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                }

                String appName = getResources().getString(R.string.app_name);
                if (notification_only) {
                    if (bShowRingerModeChangeStatus == true) {
                        showMsg(appName + ":>Notification normal!");
                    }
                } else if (bShowRingerModeChangeStatus == true) {
                    showMsg(appName + ":>Ringer mode normal!");
                }
                Log.d(TAG, "set ringer to normal");
                sendBroadcast(new Intent("SILENT_MODE"));
                bLoadRingerSilentAuto = false;
            }
        } else {
            Log.d(TAG, "check_ringer_mode auto_ringer_silent_enable=false");
        }
    }

    /**
     * Shows a long toast centred on screen, using half of the default offsets.
     */
    private void showMsg(String msg) {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
        toast.show();
    }

    /**
     * On API 26 and later, posts a blank notification with id 1 on the default channel straight
     * away. A service started with startForegroundService must call startForeground soon after
     * starting. NotifyNow later posts the real foreground notice under id 1337.
     */
    @Override
    public void onCreate() {
        Log.d(TAG, "Service Created!");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channel_id = getStringResourceByName(this, "default_notification_channel_id");
            NotificationChannel channel = new NotificationChannel(channel_id, getStringResourceByName(this, "app_name"), NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            Notification notification = new NotificationCompat.Builder(this, channel_id)
                    .setSmallIcon(R.drawable.appicon)
                    .setContentTitle("")
                    .setContentText("").build();
            startForeground(1, notification);
            Log.d(TAG, "startForeground");
        }
    }

    /**
     * Binding returns the Messenger whose IncomingHandler only logs message codes.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    /**
     * Posts a status notification under MOOD_NOTIFICATIONS for ringer and prayer-time events.
     * Below API 16 it is built inline. From API 26 it goes through sendNotificationSilent with
     * val. In between, NotifyAPI16 receives 0 for val. val shifts the shown time by val seconds.
     * Every return gives true.
     */
    public boolean Notify(Context mContext, String CITY, Uri sound, String Content, String silent_Content, double val) {
        boolean bResult = false;
        PendingIntent pendingIntent = getActivity(mContext);
        NotificationManager mNM = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        Log.d(TAG, "Build.VERSION.SDK_INT=" + String.valueOf(Build.VERSION.SDK_INT));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            Notification.Builder builder = new Notification.Builder(this);
            builder.setContentIntent(pendingIntent);
            builder.setSmallIcon(R.drawable.appicon);

            builder.setWhen(System.currentTimeMillis() + (long) (val * 1000));
            builder.setAutoCancel(true);
            // The vibration pattern alternates 500 ms pauses and buzzes. bMuteRingtone overrides
            // the chosen sound with none.
            if (bEnableVibrate) builder.setVibrate(new long[]{500, 500, 500, 500, 500, 500, 500, 500, 500});
            if (bMuteRingtone) {
                builder.setSound(null);
            } else builder.setSound(sound);

            builder.setContentTitle(Content);
            builder.setContentText(CITY);
            // A non-empty silent_Content replaces the city text with "city, Silent mode:" followed
            // by that content.
            if (silent_Content.length() > 0) {
                String CONTENT = CITY + ", Silent mode:" + silent_Content;
                builder.setContentText(CONTENT);
            }

            builder.setContentInfo(getStringResourceByName(mContext, "app_name"));

            mNM.notify(MOOD_NOTIFICATIONS, builder.build());
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                sendNotificationSilent(mNM, mContext, CITY, sound, Content, silent_Content, pendingIntent, val);

            } else {
                NotifyAPI16(mNM, mContext, CITY, sound, Content, silent_Content, pendingIntent, 0);
            }
        }
        bResult = true;
        return bResult;
    }

    /**
     * Builds the API 26+ status notification. It registers the default channel id with high
     * importance, lights and a badge, then posts under MOOD_NOTIFICATIONS with the shown time set
     * to now plus val seconds. The silent-mode line appears only when silent_Content is non-empty
     * and bShowAutoSilentInNotificationBar is on.
     */
    private void sendNotificationSilent(NotificationManager mNM, Context context, String CITY, Uri sound, String Content, String silent_Content, PendingIntent pendingIntent, double val) {
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        int icon = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            icon = R.drawable.appicon;
        else
            icon = R.drawable.appicon;
        Date date = new Date();
        long dt = (date.getTime() / 1000) % Integer.MAX_VALUE;
        int notificationId = (int) dt;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channel_id = getStringResourceByName(context, "default_notification_channel_id");
            NotificationChannel channel = new NotificationChannel(channel_id, getStringResourceByName(context, "app_name"), NotificationManager.IMPORTANCE_HIGH);

            channel.setDescription(CITY);
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            channel.setShowBadge(true);
            mNM.createNotificationChannel(channel);
            if (bEnableVibrate) channel.setVibrationPattern(new long[]{500, 500, 500, 500, 500, 500, 500, 500, 500});

            if (bMuteRingtone) {
                channel.setSound(null, null);
            } else channel.setSound(sound, null);

            Notification notification;
            if (silent_Content.length() > 0 && bShowAutoSilentInNotificationBar == true) {
                String CONTENT = CITY + ", Silent mode:" + silent_Content;
                notification = new Notification.Builder(this, channel_id).setContentTitle(Content).setContentText(CONTENT).setSmallIcon(icon).setAutoCancel(true).setContentIntent(pendingIntent).setWhen(System.currentTimeMillis() + (long) (val * 1000)).setShowWhen(true).build();
            } else {
                notification = new Notification.Builder(this, channel_id).setContentTitle(Content).setSmallIcon(icon).setAutoCancel(true).setWhen(System.currentTimeMillis() + (long) (val * 1000)).setShowWhen(true).setContentIntent(pendingIntent).build();
            }
            mNM.notify(MOOD_NOTIFICATIONS, notification);
        } else {
            Notification.Builder notificationBuilder = new Notification.Builder(this).setSmallIcon(icon)
                            .setContentTitle(Content)
                            .setContentText(getStringResourceByName(context, "app_name"))
                            .setAutoCancel(true)
                            .setSound(alarmSound)
                            .setContentIntent(pendingIntent)
                            .setLights(Color.BLUE, 3000, 3000)
            ;
            mNM.notify(MOOD_NOTIFICATIONS, notificationBuilder.build());
        }
    }

    /**
     * Status notification for API 16 to 25, with the same sound, vibration and text rules as
     * Notify. When the silent line is shown it uses BigTextStyle, so the longer text can expand.
     */
    void NotifyAPI16(NotificationManager mNM, Context context, String CITY, Uri sound, String Content, String silent_Content, PendingIntent pendingIntent, double val) {
        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.appicon);
        builder.setWhen(System.currentTimeMillis() + (long) (val * 1000));
        builder.setAutoCancel(true);
        if (bEnableVibrate) builder.setVibrate(new long[]{500, 500, 500, 500, 500, 500, 500, 500, 500});
        if (bMuteRingtone) {
            builder.setSound(null);
        } else builder.setSound(sound);
        builder.setContentIntent(pendingIntent);
        builder.setContentTitle(Content);
        builder.setContentText(CITY);
        builder.setContentInfo(getStringResourceByName(context, "app_name"));

        Notification n;
        if (silent_Content.length() > 0 && bShowAutoSilentInNotificationBar == true) {
            String CONTENT = CITY + ", Silent mode:" + silent_Content;
            n = new Notification.BigTextStyle(builder).bigText(CONTENT).build();
            mNM.notify(MOOD_NOTIFICATIONS, n);
        } else {
            mNM.notify(MOOD_NOTIFICATIONS, builder.build());
        }
    }

    /**
     * Reports whether do-not-disturb policy access is held. On API 23 and later, the ringer
     * changes in check_ringer_mode and PlayAzanNow run only when it returns true.
     */
    public boolean isNotificationPolicyAccessGranted(NotificationManager n) {
        return false;
    }

    /**
     * Moves the service to the foreground with an ongoing, non-cancelable notification under id
     * 1337; tapping it opens notificationIntent. FLAG_UPDATE_CURRENT keeps one PendingIntent for
     * request code 0 and refreshes its extras on each call. Every return gives true.
     */
    public boolean NotifyNow(Intent notificationIntent) {
        boolean bResult = false;

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager mNM = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            Notification.Builder builder = new Notification.Builder(this);
            builder.setContentIntent(pendingIntent);
            builder.setSmallIcon(R.drawable.appicon);
            builder.setWhen(System.currentTimeMillis());
            builder.setOngoing(true);
            builder.setAutoCancel(false);
            builder.setContentTitle("Audio Notification!");
            builder.setContentText(getStringResourceByName(this, "app_name"));

            Notification notification = builder.build();
            startForeground(MOOD_NOTIFICATIONS1, notification);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                sendNotification(mNM, pendingIntent);
            } else {
                NotifyAPI16(mNM, pendingIntent);
            }
        }
        bResult = true;
        return bResult;
    }

    /**
     * API 26+ path of NotifyNow: registers the default channel id with high importance and starts
     * the foreground notification. The other branch adds the default notification sound and
     * lights.
     */
    private void sendNotification(NotificationManager mNM, PendingIntent pendingIntent) {

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        int icon = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            icon = R.drawable.appicon;
        else
            icon = R.drawable.appicon;
        Date date = new Date();
        long dt = (date.getTime() / 1000) % Integer.MAX_VALUE;
        int notificationId = (int) dt;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channel_id = getStringResourceByName(this, "default_notification_channel_id");
            NotificationChannel channel = new NotificationChannel(channel_id, getStringResourceByName(this, "app_name"), NotificationManager.IMPORTANCE_HIGH);

            channel.setDescription("Audio Notification!");
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            channel.setShowBadge(true);
            mNM.createNotificationChannel(channel);

            Notification notification = new Notification.Builder(this, channel_id).setContentTitle("Audio Notification!").setContentText(getStringResourceByName(this, "app_name")).setSmallIcon(icon).setOngoing(true).setAutoCancel(false).setContentIntent(pendingIntent).build();
            startForeground(MOOD_NOTIFICATIONS1, notification);
        } else {
            Notification notification = new Notification.Builder(this).setSmallIcon(icon).setContentTitle("Audio Notification!").setContentText(getStringResourceByName(this, "app_name")).setOngoing(true).setAutoCancel(false).setSound(alarmSound).setContentIntent(pendingIntent).setLights(Color.BLUE, 3000, 3000).build();
            startForeground(MOOD_NOTIFICATIONS1, notification);
        }
    }

    /**
     * Foreground notification for API 16 to 25, without sound or lights.
     */
    void NotifyAPI16(NotificationManager mNM, PendingIntent pendingIntent) {
        Notification.Builder builder = new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.appicon);
        builder.setWhen(System.currentTimeMillis());
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        builder.setContentIntent(pendingIntent);
        builder.setContentTitle("Audio Notification!");
        builder.setContentText(getStringResourceByName(this, "app_name"));

        Notification notification = builder.build();
        startForeground(MOOD_NOTIFICATIONS1, notification);
    }

    /**
     * Handles one play request. It opens the activity and clears MEDIA_STOP. On a first run it
     * sets up a new calculator, the refresh loop and the foreground notice. When already playing,
     * it accepts the request only if a real request is replacing an emulated test run. For an
     * accepted request it reloads mute and takbir settings and picks the clip from AzanStr and
     * FileType. It starts the clip now when direct_play is set or solatcalc.timekesolat is under
     * 2, and otherwise defers to the updateUI loop.
     */
    private void play(final Intent intent, boolean direct_play) {
        Log.d(TAG, "play_service:start playing..");
        final Calendar cal = Calendar.getInstance();
        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so weekday 6 is Friday, on
        // which PreZohor is passed on as PreJumaat.
        int weekday = cal.get(Calendar.DAY_OF_WEEK);
        float point_val = settings.getFloat("point_val", 0);

        azanPlayIntent = getAzanPlay();
        azanPlayIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        azanPlayIntent.putExtra("WaktuStr", WaktuStr);
        azanPlayIntent.putExtra("WaktuSolat", WaktuSolat);
        if (weekday == 6 && AzanStr.equals("PreZohor")) azanPlayIntent.putExtra("AzanStr", "PreJumaat");
        else azanPlayIntent.putExtra("AzanStr", AzanStr);
        azanPlayIntent.putExtra("EMULATED", emulated);

        // The activity opens when point_val is below 500; otherwise it opens unless bDoNotPopup is
        // set. Example: point_val 600 with bDoNotPopup true opens nothing, while point_val 100
        // always opens it.
        if (point_val < 500) startActivity(azanPlayIntent);
        else if (settings.getBoolean("bDoNotPopup", false) == false) {
            startActivity(azanPlayIntent);
        }
        Log.d(TAG, "play_service:start plying..2");

        // MEDIA_STOP false and azanstr_changed false announce a fresh run to readers of these
        // preferences; check_stop sets MEDIA_STOP back to true.
        editor = settings.edit();
        editor.putBoolean("MEDIA_STOP", false);
        editor.putBoolean("azanstr_changed", false);
        editor.commit();

        boolean bReady = false;
        if (isPlaying) {
            Log.d(TAG, "isPlaying=true");
            if (solatcalc != null) solatcalc.reloadOffset();
            if (test_mode_running == true) Log.d(TAG, "test_mode_currently running");

            // A real request during an emulated run takes over: test_mode_running follows the new
            // EMULATED value (false), and the new TEST and REPEAT extras apply. Any other request
            // while playing only updates test_play_azan and starts nothing new.
            if (test_mode_running == true && emulated == false) {
                test_mode_running = emulated;
                test_play_azan = intent.getBooleanExtra("TEST", false);
                test_mode = test_play_azan;
                repeat = intent.getIntExtra("REPEAT", 1);
                bReady = true;
            } else {
                test_play_azan = intent.getBooleanExtra("TEST", false);

            }
        } else {
            // First request of this instance. The calculator and refresh handler are created here,
            // and isPlaying turns true, which later makes updateUI re-arm itself.
            solatcalc = new DSolatCalc(this.getApplicationContext());
            Log.w(TAG, "Got to play()!");
            isPlaying = true;
            mRedrawHandler = new RefreshHandler();

            test_play_azan = intent.getBooleanExtra("TEST", false);
            test_mode = test_play_azan;
            repeat = intent.getIntExtra("REPEAT", 1);
            // A direct main-time request that is not emulated counts as played already, so
            // updateUI will not call PlayAzanNow for it.
            if (BEFORE_SOLAT == 0 && emulated == false) azan_played = true;

            this.NotifyNow(azanPlayIntent);
            test_mode_running = emulated;
            bReady = true;
        }

        if (bReady) {
            settings = PreferenceManager.getDefaultSharedPreferences(this);
            // check_smart_power_mode runs first because it may rewrite the bMuteAzan and
            // bMutePreAzan preferences that the following lines read.
            check_smart_power_mode();
            bEidTakbeer = settings.getBoolean("bEidTakbeer", true);
            bEidTakbeerSyuruk = settings.getBoolean("bEidTakbeerSyuruk", true);
            bEidTakbeerDhuha = settings.getBoolean("bEidTakbeerDhuha", true);
            bEidTakbeerTahajjud = settings.getBoolean("bEidTakbeerTahajjud", true);
            bEidTakbeerSahur = settings.getBoolean("bEidTakbeerSahur", true);
            bTakbeerPreAzan = settings.getBoolean("bTakbeerPreAzan", true);
            prefAutoRingerSilent = settings.getBoolean("prefAutoRingerSilent", true);
            bPauseNotificationOnCallProgress = settings.getBoolean("bPauseNotificationOnCallProgress", true);
            bMutePreAzan = settings.getBoolean("bMutePreAzan", false);
            bMuteAzan = settings.getBoolean("bMuteAzan", false);
            Log.d(TAG, "bMutePreAzan:" + bMutePreAzan);
            if (bMutePreAzan == true) {
                bMutePreImsak = true;
                bMutePreSubuh = true;
                bMutePreZohor = true;
                bMutePreAsar = true;
                bMutePreMaghrib = true;
                bMutePreIsyak = true;
            } else {
                bMutePreImsak = settings.getBoolean("bMutePreImsak", false);
                bMutePreSubuh = settings.getBoolean("bMutePreSubuh", false);
                bMutePreZohor = settings.getBoolean("bMutePreZohor", false);
                bMutePreAsar = settings.getBoolean("bMutePreAsar", false);
                bMutePreMaghrib = settings.getBoolean("bMutePreMaghrib", false);
                bMutePreIsyak = settings.getBoolean("bMutePreIsyak", false);
            }
            Log.d(TAG, "bMutePreSubuh:" + bMutePreSubuh);
            if (bMuteAzan == true) {
                bMuteTahajjud = true;
                bMuteSahur = true;
                bMuteSubuh = true;
                bMuteSyuruk = true;
                bMuteDhuha = true;
                bMuteZohor = true;
                bMuteAsar = true;
                bMuteMaghrib = true;
                bMuteIsyak = true;
            } else {
                bMuteTahajjud = settings.getBoolean("bMuteTahajjud", false);
                bMuteSahur = settings.getBoolean("bMuteSahur", false);
                bMuteSubuh = settings.getBoolean("bMuteSubuh", false);
                bMuteSyuruk = settings.getBoolean("bMuteSyuruk", false);
                bMuteDhuha = settings.getBoolean("bMuteDhuha", false);
                bMuteZohor = settings.getBoolean("bMuteZohor", false);
                bMuteAsar = settings.getBoolean("bMuteAsar", false);
                bMuteMaghrib = settings.getBoolean("bMuteMaghrib", false);
                bMuteIsyak = settings.getBoolean("bMuteIsyak", false);
            }
            // With this preference on, call-state changes go to a ListenToPhoneState built with
            // this service. A new listener is registered on each accepted request.
            if (bPauseNotificationOnCallProgress == true) {
                ListenToPhoneState PhoneListener = new ListenToPhoneState(this);
                TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                if (telManager != null) {
                    telManager.listen(PhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
                }
            }

            // Location and offset come from preferences as strings. Any parse or calculation
            // exception is swallowed, which leaves the old fields in place and skips
            // CalcSolatTime.
            try {
                final String s_LAT = settings.getString("LAT", "3.25");
                final String s_LONG = settings.getString("LONG", "101.42");
                final String s_HEIGHT2 = settings.getString("HEIGHT2", "0");
                final String GMT2 = settings.getString("GMT2", "8");
                GLT = Float.valueOf(s_LAT);
                GBT = Float.valueOf(s_LONG);
                HGT = Float.valueOf(s_HEIGHT2);
                GMT = Float.valueOf(GMT2);
                solatcalc.calc_GLT = GLT;
                solatcalc.calc_GBT = GBT;
                solatcalc.GMT = GMT;
                solatcalc.CalcSolatTime(true, AzanPlayCore.this.getApplicationContext(), 0, 0, 0, "azan", false);
            } catch (Exception e) {
            }

            // Any player left from an earlier request is stopped and released before a new one is
            // made on the shared static field.
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
                mMediaPlayer.release();
                mMediaPlayer = null;
            }

            boolean bMediaCreated = false;
            if (mMediaPlayer == null && AzanStr != null) {
                settings = PreferenceManager.getDefaultSharedPreferences(this);
                Resources res = this.getResources();

                // This applies to a takbir request, or when get_eid_takbir says the clip falls on
                // a takbir day. The clip name is published in AZANSTR with a broadcast. If
                // EidTakbeerAZANFILE exists, FileType becomes 1 and the file path below is used.
                if (AzanStr.equals("EidTakbeer") || get_eid_takbir(AzanStr)) {
                    editor = settings.edit();
                    if (weekday == 6 && AzanStr.equals("PreZohor"))
                        editor.putString("AZANSTR", "PreJumaat");
                    else editor.putString("AZANSTR", AzanStr);
                    editor.putBoolean("azanstr_changed", true);
                    editor.commit();
                    sendBroadcast(new Intent("AZANSTR"));
                    String FILES = settings.getString("EidTakbeerAZANFILE", "");
                    File azan_file = new File(FILES);
                    if (azan_file.exists() == true) {
                        FileType = 1;
                    }
                }
                Log.d(TAG, "AzanStr:" + AzanStr + " FileType:" + FileType + " bMutePreSubuh:" + bMutePreSubuh);
                // Bundled-audio path: each name maps to a raw resource when its mute flag is off.
                // Pre-time and sunrise-period clips switch to takbir_raya on takbir days and never
                // chain to the after-call supplication.
                if (FileType == 0) {
                    if (AzanStr.equals("EidTakbeer")) {
                        mMediaPlayer = MediaPlayer.create(this, R.raw.takbir_raya);
                        bMediaCreated = true;
                    } else if (AzanStr.equals("Syuruk") && bMuteSyuruk == false) {
                        doa_after_adzan = false;
                        if (get_eid_takbir(AzanStr) == true) {
                            mMediaPlayer = MediaPlayer.create(this, R.raw.takbir_raya);
                            bMediaCreated = true;
                        }
                        if (bMediaCreated == false) {
                            mMediaPlayer = MediaPlayer.create(this, R.raw.asmaulhusna);
                            bMediaCreated = true;
                        }
                    } else if (AzanStr.equals("Dhuha") && bMuteDhuha == false) {
                        doa_after_adzan = false;
                        if (get_eid_takbir(AzanStr) == true) {
                            mMediaPlayer = MediaPlayer.create(this, R.raw.takbir_raya);
                            bMediaCreated = true;
                        }
                        if (bMediaCreated == false) {
                            mMediaPlayer = MediaPlayer.create(this, R.raw.doadhuha);
                            bMediaCreated = true;
                        }
                    } else if (AzanStr.equals("Tahajjud") && bMuteTahajjud == false) {
                        doa_after_adzan = false;
                        if (get_eid_takbir(AzanStr) == true) {
                            mMediaPlayer = MediaPlayer.create(this, R.raw.takbir_raya);
                            bMediaCreated = true;
                        }
                        if (bMediaCreated == false) {
                            mMediaPlayer = MediaPlayer.create(this, R.raw.tarhim);
                            bMediaCreated = true;
                        }
                    } else if (AzanStr.equals("Sahur") && bMuteSahur == false) {
                        doa_after_adzan = false;
                        if (get_eid_takbir(AzanStr) == true) {
                            mMediaPlayer = MediaPlayer.create(this, R.raw.takbir_raya);
                            bMediaCreated = true;
                        }
                        if (bMediaCreated == false) {
                            mMediaPlayer = MediaPlayer.create(this, R.raw.tarhim);
                            bMediaCreated = true;
                        }
                    } else if (AzanStr.equals("Subuh") && bMuteSubuh == false) {
                        doa_after_adzan = settings.getBoolean("DoaAfterAzan", true);
                        mMediaPlayer = MediaPlayer.create(this, R.raw.azanfajr);
                        SetAutoRingerSillent();
                        bMediaCreated = true;
                    } else if (AzanStr.equals("Tarhim") && bMuteAzan == false) {
                        doa_after_adzan = false;
                        if (solatcalc.h_d == 1 && solatcalc.h_m == 10 && (WaktuStr.equals("Subuh") || WaktuStr.equals("Isyak"))) {
                            mMediaPlayer = MediaPlayer.create(this, R.raw.tarhim);
                        } else if ((solatcalc.h_d == 10 || solatcalc.h_d == 11 || solatcalc.h_d == 12 || solatcalc.h_d == 13) && solatcalc.h_m == 12)
                            mMediaPlayer = MediaPlayer.create(this, R.raw.tarhim);
                        else mMediaPlayer = MediaPlayer.create(this, R.raw.tarhim);
                        bMediaCreated = true;
                    } else if (AzanStr.equals("PreImsak") && bMutePreImsak == false) {
                        doa_after_adzan = false;
                        if (get_eid_takbir(AzanStr) == true) {
                            mMediaPlayer = MediaPlayer.create(this, R.raw.takbir_raya);
                            bMediaCreated = true;
                        }
                        if (bMediaCreated == false) {
                            mMediaPlayer = MediaPlayer.create(this, R.raw.asmaulhusna);
                            bMediaCreated = true;
                        }
                    } else if (AzanStr.equals("PreSubuh") && bMutePreSubuh == false) {
                        doa_after_adzan = false;
                        if (get_eid_takbir(AzanStr) == true) {
                            mMediaPlayer = MediaPlayer.create(this, R.raw.takbir_raya);
                            bMediaCreated = true;
                        }
                        if (bMediaCreated == false) {
                            mMediaPlayer = MediaPlayer.create(this, R.raw.selawatnurilanwar);
                            bMediaCreated = true;
                        }
                        Log.d(TAG, AzanStr + " mediaCreated:" + bMediaCreated);
                    } else if (AzanStr.equals("PreZohor") && bMutePreZohor == false) {
                        doa_after_adzan = false;
                        if (get_eid_takbir(AzanStr) == true) {
                            mMediaPlayer = MediaPlayer.create(this, R.raw.takbir_raya);
                            bMediaCreated = true;
                        }
                        if (bMediaCreated == false) {
                            mMediaPlayer = MediaPlayer.create(this, R.raw.selawatnurilanwar);
                            bMediaCreated = true;
                        }
                    } else if (AzanStr.equals("PreAsar") && bMutePreAsar == false) {
                        doa_after_adzan = false;
                        if (get_eid_takbir(AzanStr) == true) {
                            mMediaPlayer = MediaPlayer.create(this, R.raw.takbir_raya);
                            bMediaCreated = true;
                        }
                        if (bMediaCreated == false) {
                            mMediaPlayer = MediaPlayer.create(this, R.raw.selawatnurilanwar);
                            bMediaCreated = true;
                        }
                    } else if (AzanStr.equals("PreMaghrib") && bMutePreMaghrib == false) {
                        doa_after_adzan = false;
                        if (get_eid_takbir(AzanStr) == true) {
                            mMediaPlayer = MediaPlayer.create(this, R.raw.takbir_raya);
                            bMediaCreated = true;
                        }
                        if (bMediaCreated == false) {
                            mMediaPlayer = MediaPlayer.create(this, R.raw.selawatnurilanwar);
                            bMediaCreated = true;
                        }
                    } else if (AzanStr.equals("PreIsyak") && bMutePreIsyak == false) {
                        doa_after_adzan = false;
                        if (get_eid_takbir(AzanStr) == true) {
                            mMediaPlayer = MediaPlayer.create(this, R.raw.takbir_raya);
                            bMediaCreated = true;
                        }
                        if (bMediaCreated == false) {
                            mMediaPlayer = MediaPlayer.create(this, R.raw.selawatnurilanwar);
                            bMediaCreated = true;
                        }
                    } else {
                        if (AzanStr.equals("Zohor") && bMuteZohor == false) bMediaCreated = true;
                        if (AzanStr.equals("Asar") && bMuteAsar == false) bMediaCreated = true;
                        if (AzanStr.equals("Maghrib") && bMuteMaghrib == false) bMediaCreated = true;
                        if (AzanStr.equals("Isyak") && bMuteIsyak == false) bMediaCreated = true;
                        if (bMediaCreated == true) {
                            doa_after_adzan = settings.getBoolean("DoaAfterAzan", true);
                            mMediaPlayer = MediaPlayer.create(this, R.raw.azan20);
                        }
                        if (prefAutoRingerSilent) SetAutoRingerSillent();
                    }
                } else {
                    // File path. The checks below decide whether the name may play and whether
                    // takbir replaces it. The file comes from the FILE extra, or from
                    // EidTakbeerAZANFILE on takbir, with takbir_raya used when that file is
                    // missing.
                    doa_after_adzan = settings.getBoolean("DoaAfterAzan", true);
                    boolean bMediaPlayerCreated = false;
                    boolean bEidTakbir = false;
                    if (AzanStr.equals("EidTakbeer")) {
                        doa_after_adzan = false;
                        bMediaPlayerCreated = true;
                        bEidTakbir = true;
                    }
                    if (AzanStr.equals("Tahajjud") && bMuteTahajjud == false) {
                        bEidTakbir = get_eid_takbir(AzanStr);
                        doa_after_adzan = false;
                        bMediaPlayerCreated = true;
                    }
                    if (AzanStr.equals("Sahur") && bMuteSahur == false) {
                        bEidTakbir = get_eid_takbir(AzanStr);
                        doa_after_adzan = false;
                        bMediaPlayerCreated = true;
                    }
                    if (AzanStr.equals("Subuh") && bMuteSubuh == false) {
                        bMediaPlayerCreated = true;
                    }
                    if (AzanStr.equals("Syuruk") && bMuteSyuruk == false) {
                        bEidTakbir = get_eid_takbir(AzanStr);
                        doa_after_adzan = false;
                        bMediaPlayerCreated = true;
                    }
                    if (AzanStr.equals("Dhuha") && bMuteDhuha == false) {
                        bEidTakbir = get_eid_takbir(AzanStr);
                        doa_after_adzan = false;
                        bMediaPlayerCreated = true;
                    }
                    if (AzanStr.equals("Zohor") && bMuteZohor == false) bMediaPlayerCreated = true;
                    if (AzanStr.equals("Asar") && bMuteAsar == false) bMediaPlayerCreated = true;
                    if (AzanStr.equals("Maghrib") && bMuteMaghrib == false) bMediaPlayerCreated = true;
                    if (AzanStr.equals("Isyak") && bMuteIsyak == false) bMediaPlayerCreated = true;

                    if (AzanStr.equals("PreImsak") && bMutePreImsak == false) {
                        bEidTakbir = get_eid_takbir(AzanStr);
                        doa_after_adzan = false;
                        bMediaPlayerCreated = true;
                    }
                    if (AzanStr.equals("PreSubuh") && bMutePreSubuh == false) {
                        bEidTakbir = get_eid_takbir(AzanStr);
                        doa_after_adzan = false;
                        bMediaPlayerCreated = true;
                    }
                    if (AzanStr.equals("PreZohor") && bMutePreZohor == false) {
                        bEidTakbir = get_eid_takbir(AzanStr);
                        doa_after_adzan = false;
                        bMediaPlayerCreated = true;
                    }
                    // PreJumaat appears only in this file path and shares the PreZohor mute flag.
                    if (AzanStr.equals("PreJumaat") && bMutePreZohor == false) {
                        bEidTakbir = get_eid_takbir(AzanStr);
                        doa_after_adzan = false;
                        bMediaPlayerCreated = true;
                    }
                    if (AzanStr.equals("PreAsar") && bMutePreAsar == false) {
                        bEidTakbir = get_eid_takbir(AzanStr);
                        doa_after_adzan = false;
                        bMediaPlayerCreated = true;
                    }
                    if (AzanStr.equals("PreMaghrib") && bMutePreMaghrib == false) {
                        bEidTakbir = get_eid_takbir(AzanStr);
                        doa_after_adzan = false;
                        bMediaPlayerCreated = true;
                    }
                    if (AzanStr.equals("PreIsyak") && bMutePreIsyak == false) {
                        bEidTakbir = get_eid_takbir(AzanStr);
                        doa_after_adzan = false;
                        bMediaPlayerCreated = true;
                    }

                    if (bMediaPlayerCreated == false) {
                    } else {
                        String customfile = intent.getStringExtra("FILE");
                        Log.d(TAG, "customfile:" + customfile);

                        // prepare() runs synchronously. On IOException the half-built player is
                        // released and set to null, so bMediaCreated ends false and nothing plays.
                        try {
                            if (bEidTakbir) {
                                String FILES = settings.getString("EidTakbeerAZANFILE", "");
                                File azan_file = new File(FILES);
                                if (azan_file.exists() == false) {
                                    mMediaPlayer = MediaPlayer.create(this, R.raw.takbir_raya);
                                } else {
                                    mMediaPlayer = new MediaPlayer();
                                    mMediaPlayer.setDataSource(FILES);
                                    mMediaPlayer.prepare();
                                }
                            } else {
                                mMediaPlayer = new MediaPlayer();
                                mMediaPlayer.setDataSource(customfile);
                                mMediaPlayer.prepare();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.d(TAG, "error:" + e.getMessage());
                            if (mMediaPlayer != null) {
                                mMediaPlayer.release();
                                mMediaPlayer = null;
                            }
                        }
                        bMediaCreated = mMediaPlayer != null;
                    }
                }
                // timekesolat under 2, or DIRECT_PLAY true, starts the clip now. Otherwise the
                // request is parked: BEFORE_SOLAT becomes 1 with the old value kept in
                // PRE_BEFORE_SOLAT, and type1 and NextAzanFile come from TYPE and FILE. The player
                // is then released so updateUI can start the main call when its time comes.
                if (solatcalc.timekesolat < 2 || direct_play) {
                    Log.d(TAG, "PlayAzan .712 mediaCreated:" + bMediaCreated);
                    if (bMediaCreated && mMediaPlayer != null) {
                        Log.d(TAG, "PlayAzan .713");
                        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mMediaPlayer.setLooping(false);
                        mMediaPlayer.start();
                        Log.d(TAG, "PlayAzan .714");
                    }
                } else {
                    PRE_BEFORE_SOLAT = BEFORE_SOLAT;
                    BEFORE_SOLAT = 1;
                    Log.d(TAG, "PlayAzan .71012");
                    wait_to_azan = true;
                    type1 = intent.getIntExtra("TYPE", 0);
                    NextAzanFile = intent.getStringExtra("FILE");
                    azan_played = false;
                    Log.d(TAG, "PlayAzan .71015");

                    if (mMediaPlayer != null) {
                        if (mMediaPlayer.isPlaying()) {
                            Log.d(TAG, "Media is playing so stopping...");
                            mMediaPlayer.stop();
                        }
                        mMediaPlayer.release();
                        mMediaPlayer = null;
                        bMediaCreated = false;
                    }
                }
                Log.d(TAG, "PlayAzan .713.1");
                if (bMediaCreated) {
                    // Completion logic for clips started by play(). Example: REPEAT 3 decrements
                    // to 2 and then 1, replaying each time, and at 0 the end branch runs. There
                    // the supplication follows when doa_after_adzan is set. A pre-time clip
                    // (BEFORE_SOLAT 1) keeps the service up with wait_to_azan set while LapseStr
                    // is Imsak or time2solat is under 75. Every other case finishes with code 102.
                    mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            Log.d(TAG, "repeat.0:" + repeat);
                            if (new_azan_playing) return;
                            Log.d(TAG, "repeat:" + repeat);
                            repeat--;
                            if (repeat <= 0) {
                                Log.d(TAG, "repeat1:" + repeat);

                                if (doa_after_adzan) {
                                    Log.d(TAG, "repeat2:" + repeat);
                                    PlayDoa();
                                } else {
                                    if (AzanStr.equals("PreImsak") == false) {
                                        if (solatcalc.LapseStr.equals("Imsak") && BEFORE_SOLAT == 1) {
                                            wait_to_azan = true;
                                            return;
                                        } else if (solatcalc.time2solat < 75 && BEFORE_SOLAT == 1 && AzanStr.equals("PreImsak") == false) {
                                            wait_to_azan = true;
                                            return;
                                        }
                                    }
                                    if (prefAutoRingerSilent && AzanStr.equals("PreImsak") == false)
                                        SetAutoRingerSillent();
                                    AzanPlayCore.this.finish(102);
                                }
                            } else {
                                // seekTo(0) then start() replays the same prepared player; an
                                // IllegalStateException is only logged.
                                try {
                                    Log.d(TAG, "seek to beginning");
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
        // Only an accepted request starts or refreshes the updateUI loop; updateUI itself re-arms
        // the one-second timer while isPlaying is true.
        if (bReady) updateUI();
    }

    /**
     * Copies the content at uri into the app's files directory, in a subdirectory when newDirName
     * is non-empty, under its OpenableColumns display name. Data moves in 1024-byte chunks until
     * read returns -1. A failure during the copy is only logged, and the target file's path is
     * returned either way.
     */
    private String copyFileToInternalStorage(Uri uri, String newDirName) {
        Cursor returnCursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);

        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
        returnCursor.moveToFirst();
        String name = (returnCursor.getString(nameIndex));
        String size = (Long.toString(returnCursor.getLong(sizeIndex)));

        File output;
        if (!newDirName.equals("")) {
            File dir = new File(getFilesDir() + "/" + newDirName);
            if (!dir.exists()) {
                dir.mkdir();
            }

            output = new File(getFilesDir() + "/" + newDirName + "/" + name);
        } else {
            output = new File(getFilesDir() + "/" + name);
        }
        try {
            InputStream inputStream = getContentResolver().openInputStream(uri);
            FileOutputStream outputStream = new FileOutputStream(output);
            int read = 0;
            int bufferSize = 1024;
            final byte[] buffers = new byte[bufferSize];
            while ((read = inputStream.read(buffers)) != -1) {
                outputStream.write(buffers, 0, read);
            }

            inputStream.close();
            outputStream.close();

        } catch (Exception e) {
            Log.e(TAG, "error:" + e.getMessage());
        }

        return output.getPath();
    }

    /**
     * Decides whether a clip name becomes takbir. The master switch bEidTakbeer must be on, then
     * the per-name switch: bEidTakbeerAfterDoa for main times, bTakbeerPreAzan for pre-times, and
     * its own switch for each sunrise-period name. Most names then accept h_d 1 with h_m 10, or
     * h_d 10 to 13 with h_m 12. PreZohor, PreJumaat, Zohor, PreAsar and Asar accept only the
     * second rule, and PreMaghrib only h_d 10 to 12. Example: Syuruk with h_d 11 and h_m 12 gives
     * true. Names not listed give false.
     */
    boolean get_eid_takbir(String AzanString) {
        if (bEidTakbeer == false) return false;

        if (AzanString.equals("Tahajjud") && bEidTakbeerTahajjud == true) {
            if (solatcalc.h_d == 1 && solatcalc.h_m == 10) return true;
            if ((solatcalc.h_d == 10 || solatcalc.h_d == 11 || solatcalc.h_d == 12 || solatcalc.h_d == 13) && solatcalc.h_m == 12)
                return true;
        }
        if (AzanString.equals("Sahur") && bEidTakbeerSahur == true) {
            if (solatcalc.h_d == 1 && solatcalc.h_m == 10) return true;
            if ((solatcalc.h_d == 10 || solatcalc.h_d == 11 || solatcalc.h_d == 12 || solatcalc.h_d == 13) && solatcalc.h_m == 12)
                return true;
        }
        if (AzanString.equals("PreImsak") && bTakbeerPreAzan == true) {
            if (solatcalc.h_d == 1 && solatcalc.h_m == 10) return true;
            if ((solatcalc.h_d == 10 || solatcalc.h_d == 11 || solatcalc.h_d == 12 || solatcalc.h_d == 13) && solatcalc.h_m == 12)
                return true;
        }
        if (AzanString.equals("PreSubuh") && bTakbeerPreAzan == true) {
            if (solatcalc.h_d == 1 && solatcalc.h_m == 10) return true;
            if ((solatcalc.h_d == 10 || solatcalc.h_d == 11 || solatcalc.h_d == 12 || solatcalc.h_d == 13) && solatcalc.h_m == 12)
                return true;
        }
        if (AzanString.equals("Subuh") && bEidTakbeerAfterDoa == true) {
            if (solatcalc.h_d == 1 && solatcalc.h_m == 10) return true;
            if ((solatcalc.h_d == 10 || solatcalc.h_d == 11 || solatcalc.h_d == 12 || solatcalc.h_d == 13) && solatcalc.h_m == 12)
                return true;
        }
        if (AzanString.equals("Syuruk") && bEidTakbeerSyuruk == true) {
            if (solatcalc.h_d == 1 && solatcalc.h_m == 10) return true;
            if ((solatcalc.h_d == 10 || solatcalc.h_d == 11 || solatcalc.h_d == 12 || solatcalc.h_d == 13) && solatcalc.h_m == 12)
                return true;
        }
        if (AzanString.equals("Dhuha") && bEidTakbeerDhuha == true) {
            if (solatcalc.h_d == 1 && solatcalc.h_m == 10) return true;
            if ((solatcalc.h_d == 10 || solatcalc.h_d == 11 || solatcalc.h_d == 12 || solatcalc.h_d == 13) && solatcalc.h_m == 12)
                return true;
        }
        if (AzanString.equals("PreZohor") && bTakbeerPreAzan == true) {
            if ((solatcalc.h_d == 10 || solatcalc.h_d == 11 || solatcalc.h_d == 12 || solatcalc.h_d == 13) && solatcalc.h_m == 12)
                return true;
        }
        if (AzanString.equals("PreJumaat") && bTakbeerPreAzan == true) {
            if ((solatcalc.h_d == 10 || solatcalc.h_d == 11 || solatcalc.h_d == 12 || solatcalc.h_d == 13) && solatcalc.h_m == 12)
                return true;
        }
        if (AzanString.equals("Zohor") && bEidTakbeerAfterDoa == true) {
            if ((solatcalc.h_d == 10 || solatcalc.h_d == 11 || solatcalc.h_d == 12 || solatcalc.h_d == 13) && solatcalc.h_m == 12)
                return true;
        }
        if (AzanString.equals("PreAsar") && bTakbeerPreAzan == true) {
            if ((solatcalc.h_d == 10 || solatcalc.h_d == 11 || solatcalc.h_d == 12 || solatcalc.h_d == 13) && solatcalc.h_m == 12)
                return true;
        }
        if (AzanString.equals("Asar") && bEidTakbeerAfterDoa == true) {
            if ((solatcalc.h_d == 10 || solatcalc.h_d == 11 || solatcalc.h_d == 12 || solatcalc.h_d == 13) && solatcalc.h_m == 12)
                return true;
        }
        if (AzanString.equals("PreMaghrib") && bTakbeerPreAzan == true) {
            if ((solatcalc.h_d == 10 || solatcalc.h_d == 11 || solatcalc.h_d == 12) && solatcalc.h_m == 12)
                return true;
        }
        if (AzanString.equals("Maghrib") && bEidTakbeerAfterDoa == true) {
            if (solatcalc.h_d == 1 && solatcalc.h_m == 10) return true;
            if ((solatcalc.h_d == 10 || solatcalc.h_d == 11 || solatcalc.h_d == 12 || solatcalc.h_d == 13) && solatcalc.h_m == 12)
                return true;
        }
        if (AzanString.equals("PreIsyak") && bTakbeerPreAzan == true) {
            if (solatcalc.h_d == 1 && solatcalc.h_m == 10) return true;
            if ((solatcalc.h_d == 10 || solatcalc.h_d == 11 || solatcalc.h_d == 12 || solatcalc.h_d == 13) && solatcalc.h_m == 12)
                return true;
        }
        if (AzanString.equals("Isyak") && bEidTakbeerAfterDoa == true) {
            if (solatcalc.h_d == 1 && solatcalc.h_m == 10) return true;
            if ((solatcalc.h_d == 10 || solatcalc.h_d == 11 || solatcalc.h_d == 12 || solatcalc.h_d == 13) && solatcalc.h_m == 12)
                return true;
        }

        return false;
    }

    /**
     * Passing true pauses a playing clip and records its position, which is recorded even when
     * nothing was playing. Passing false resumes from that position, but only if this method did
     * the pausing. With a null player both are ignored.
     */
    public void waitForPhoneCall(boolean bwaitForPhoneCall) {
        if (mMediaPlayer != null) {
            if (bwaitForPhoneCall) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                    paused_by_call = true;
                }
                length_pos = mMediaPlayer.getCurrentPosition();
            } else if (paused_by_call) {
                paused_by_call = false;
                mMediaPlayer.seekTo(length_pos);
                mMediaPlayer.start();
            }
        }
    }

    /**
     * When bPowerSmartMode is on, rewrites the bMuteAzan and bMutePreAzan preferences from the
     * battery state. Charging, or AC or USB power, unmutes both; otherwise both are muted when
     * level/scale is below powerpercent/100. Example: level 40 of scale 100 gives 0.40, under the
     * default 0.55, so both become true. The per-time mute fields are then re-read. With the mode
     * off nothing changes.
     */
    void check_smart_power_mode() {
        boolean bPowerSmartMode = settings.getBoolean("bPowerSmartMode", false);
        String sz = settings.getString("powerpercent", "55");
        // powerpercent is parsed as a float; a non-numeric preference throws NumberFormatException
        // to the caller.
        double powerpercent = Float.valueOf(sz);
        if (bPowerSmartMode) {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // registerReceiver with a null receiver returns the last sticky ACTION_BATTERY_CHANGED
            // intent without registering anything.
            Intent batteryStatus = AzanPlayCore.this.registerReceiver(null, ifilter);
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
            int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
            boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
            if (usbCharge) Log.d(TAG, "usbCharge=true");
            if (acCharge) Log.d(TAG, "acCharge=true");
            if (isCharging) Log.d(TAG, "isCharging=true");
            if (isCharging == false && acCharge == false && usbCharge == false) {
                Log.d(TAG, "not charging!");
                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // The float cast keeps the fraction; integer division would turn 40/100 into 0.
                float percent = level / (float) scale;
                Log.d(TAG, "percent:" + percent);

                if (percent >= (powerpercent / 100)) {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("bMuteAzan", false);
                    editor.putBoolean("bMutePreAzan", false);
                    editor.commit();
                } else {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("bMuteAzan", true);
                    editor.putBoolean("bMutePreAzan", true);
                    editor.commit();
                }
            } else {
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("bMuteAzan", false);
                editor.putBoolean("bMutePreAzan", false);
                editor.commit();
                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                float percent = level / (float) scale;
                Log.d(TAG, "percent:" + percent);
            }


            bMutePreAzan = settings.getBoolean("bMutePreAzan", false);
            bMuteAzan = settings.getBoolean("bMuteAzan", false);
            if (bMutePreAzan == true) {
                bMutePreImsak = true;
                bMutePreSubuh = true;
                bMutePreZohor = true;
                bMutePreAsar = true;
                bMutePreMaghrib = true;
                bMutePreIsyak = true;
            } else {
                bMutePreImsak = settings.getBoolean("bMutePreImsak", false);
                bMutePreSubuh = settings.getBoolean("bMutePreSubuh", false);
                bMutePreZohor = settings.getBoolean("bMutePreZohor", false);
                bMutePreAsar = settings.getBoolean("bMutePreAsar", false);
                bMutePreMaghrib = settings.getBoolean("bMutePreMaghrib", false);
                bMutePreIsyak = settings.getBoolean("bMutePreIsyak", false);
            }
            if (bMuteAzan == true) {
                bMuteTahajjud = true;
                bMuteSahur = true;
                bMuteSubuh = true;
                bMuteSyuruk = true;
                bMuteDhuha = true;
                bMuteZohor = true;
                bMuteAsar = true;
                bMuteMaghrib = true;
                bMuteIsyak = true;
            } else {
                bMuteTahajjud = settings.getBoolean("bMuteTahajjud", false);
                bMuteSahur = settings.getBoolean("bMuteSahur", false);
                bMuteSubuh = settings.getBoolean("bMuteSubuh", false);
                bMuteSyuruk = settings.getBoolean("bMuteSyuruk", false);
                bMuteDhuha = settings.getBoolean("bMuteDhuha", false);
                bMuteZohor = settings.getBoolean("bMuteZohor", false);
                bMuteAsar = settings.getBoolean("bMuteAsar", false);
                bMuteMaghrib = settings.getBoolean("bMuteMaghrib", false);
                bMuteIsyak = settings.getBoolean("bMuteIsyak", false);
            }
        }
    }

    /**
     * If test_play_azan is false, sets it to true and clears test_mode; otherwise leaves both
     * alone. With test_play_azan true, check_stop later keeps CALL_WAKTU.
     */
    public void SetAutoRingerSillent() {
        if (test_play_azan == false) {
            test_play_azan = true;
            test_mode = false;
        }
    }

    /**
     * One tick of the playback loop. While isPlaying, it re-arms RefreshHandler for 1000 ms before
     * any other work, so an exception in the rest, which is swallowed, does not stop the loop.
     * Each tick runs the ringer state machine, recalculates times and broadcasts MEDIA_PLAY. Once
     * solatcalc.lapse_time is 45 or less and the main call has not played, it hands over to
     * PlayPreSubuhNow for a PreImsak clip, or to PlayAzanNow when LapseStr matches WaktuStr.
     */
    public void updateUI() {
        if (isPlaying)
            mRedrawHandler.sleep(1000);
        try {
            check_ringer_mode();
            solatcalc.calc_GLT = GLT;
            solatcalc.calc_GBT = GBT;
            solatcalc.HGT = HGT;
            solatcalc.format24hr = pref24hrFormat;
            solatcalc.CalcSolatTime(true, AzanPlayCore.this, 0, 0, 0, "azan", false);

            if (isPlaying) {
                sendBroadcast(new Intent("MEDIA_PLAY"));
            }
            Log.d(TAG, "BEFORE_SOLAT=" + String.valueOf(BEFORE_SOLAT) + " lapse_time=" + solatcalc.lapse_time + " LapseStr=" + solatcalc.LapseStr + " WaktuStr=" + WaktuStr + " time2=" + solatcalc.time2solat + " repeat:" + repeat);
            if (solatcalc.lapse_time <= 45)
            {
                Log.d(TAG, "LapseStr=" + solatcalc.LapseStr + " WaktuStr=" + WaktuStr + " azan_played:" + azan_played);

                if (azan_played == false) {
                    // BEFORE_SOLAT drops to 0 unless the current period is Imsak, so the pre-time
                    // wait conditions in the completion listeners stop holding.
                    if (solatcalc.LapseStr.equals("Imsak") == false)
                        BEFORE_SOLAT = 0;
                    // A running PreImsak clip turns into PreSubuh with BEFORE_SOLAT 1, so the
                    // pre-time clip for Subuh follows and the main call is still awaited.
                    if (AzanStr.equals("PreImsak")) {
                        Log.d(TAG, "This is Pre imsak");
                        AzanStr = "PreSubuh";
                        BEFORE_SOLAT = 1;
                        PlayPreSubuhNow();
                    } else
                    if (solatcalc.LapseStr.equals(WaktuStr))//compare just the main time only
                    {
                        // The supplication choice requested for the main time is restored, and
                        // test_play_azan cleared, before the main call starts.
                        doa_after_adzan = doa_after_adzan_pre;
                        test_play_azan = false;
                        Log.d(TAG, "Play Azan now");
                        PlayAzanNow();
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Plays the main call for WaktuStr. It marks the call as played and stops any clip. Once per
     * time name, guarded by CALL_WAKTU, it posts the prayer-time notification and schedules the
     * timed silence. It then picks the WaktuStr+AZANFILE file, the takbir file or a bundled
     * resource, starts it, and chains to PlayDoa, PlayEidTakbir or finish(100).
     */
    public void PlayAzanNow() {
        Log.d(TAG, "PlayAzanNow....WaktuStr=" + WaktuStr);
        AzanStr = WaktuStr;
        check_smart_power_mode();
        azan_played = true;
        new_azan_playing = true;
        // After these lines wait_to_azan is true on every path, so the block below always runs.
        if (wait_to_azan == false)
            wait_to_azan = true;
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                Log.d(TAG, "Media is playing so stopping...");
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        if (wait_to_azan == true) {
            BEFORE_SOLAT = 0;
            WaktuSolat = WaktuStr;

            String sz = settings.getString("CALL_WAKTU", "");
            // CALL_WAKTU holds the last time name announced. A repeated call for the same name
            // skips the notification and silence scheduling and goes straight to audio.
            if (sz.equals(WaktuStr) == false) {
                solatcalc.CalcSolatTime(true, this, 0, 0, 0, "azan", false);
                editor = settings.edit();
                editor.putString("CALL_WAKTU", WaktuStr);
                editor.commit();

                final Calendar cal = Calendar.getInstance();
                int weekday = cal.get(Calendar.DAY_OF_WEEK);

                boolean notify = settings.getBoolean("AZANNOTIFY", true);
                boolean disable_azan_friday = settings.getBoolean("prefDisableAzanFriday", false);
                boolean pref_by_pass_silent_mode = settings.getBoolean("bVibrateWhenOnSilent", false);
                boolean use_short_call_tone = settings.getBoolean("bRingToneShortCall", false);
                boolean bShowRingerModeChangeStatus = settings.getBoolean("bShowRingerModeChangeStatus", true);
                boolean prefEnglish = settings.getBoolean("prefEnglish", true);
                String countrycode = settings.getString("countrycode", "MY");
                final String CITY = settings.getString("CITY", "");
                // English day names build per-day keys such as prefDailyZohorFriday. Auto silence
                // is dropped only when the daily flag and the per-day disable flag are both set.
                String dayOfTheWeek = "";
                if (2 == weekday) dayOfTheWeek = "Monday";
                else if (3 == weekday) dayOfTheWeek = "Tuesday";
                else if (4 == weekday) dayOfTheWeek = "Wednesday";
                else if (5 == weekday) dayOfTheWeek = "Thursday";
                else if (6 == weekday) dayOfTheWeek = "Friday";
                else if (7 == weekday) dayOfTheWeek = "Saturday";
                else if (1 == weekday) dayOfTheWeek = "Sunday";
                boolean bDaily = settings.getBoolean("prefDaily" + WaktuStr + dayOfTheWeek, false);
                if (settings.getBoolean("prefDisableAutoSilent" + WaktuStr + dayOfTheWeek, false) == true && bDaily) {
                    prefAutoRingerSilent = false;
                }
                int autoringersilent_minute = 15;
                String auto_ringer_silent_content = "";
                int delay = 1;
                // Friday Zohor reads the Jumaat minutes (default 60) and adds 1 to its start
                // delay. Other times use per-name keys, with 25 minutes and a delay of 0 by
                // default, and a delay of 0 becomes 1. If a preference does not parse, the minutes
                // preference is rewritten to its default and the values reached so far are kept,
                // starting from 15 minutes and delay 1.
                try {
                    if (weekday == 6 && WaktuStr.equals("Zohor")) autoringersilent_minute = Integer.valueOf(settings.getString("prefAutoRingerSilentMinuteJumaat", "60"));
                    else autoringersilent_minute = Integer.valueOf(settings.getString("prefAutoRingerSilentMinute" + WaktuStr, "25"));
                    if (weekday == 6 && WaktuStr.equals("Zohor")) delay = Integer.valueOf(settings.getString("prefAutoSilentStartJumaat", "0")) + 1;
                    else delay = Integer.valueOf(settings.getString("prefAutoSilentStart" + WaktuStr, "0"));
                    if (delay == 0) delay = 1;

                    // notify turns false for Friday Zohor with prefDisableAzanFriday set, or when
                    // the daily schedule disables this time today. This suppresses the ringer
                    // change and selects the short tone, but the notification below is still
                    // posted.
                    if (disable_azan_friday && weekday == 6 && WaktuStr.equals("Zohor")) notify = false;
                    if (bDaily && settings.getBoolean("prefDisableAzan" + WaktuStr + dayOfTheWeek, false) == true) {
                        notify = false;
                    }
                } catch (Exception e) {
                    if (weekday == 6 && WaktuStr.equals("Zohor")) {
                        editor = settings.edit();
                        editor.putString("prefAutoRingerSilentMinuteJumaat", "60");
                        editor.commit();
                    } else {
                        editor = settings.edit();
                        editor.putString("prefAutoRingerSilentMinute" + WaktuStr, "25");
                        editor.commit();
                    }
                }
                Log.d(TAG, "Uri10");
                // The title is prayer_time_is or its _en form, followed by the time's own string;
                // _id variants serve country code ID, and Jumaat replaces Zohor on Fridays. A
                // missing resource gives an empty string through getStringResourceByName.
                String waktu_str = "prayer_time_is";
                if (prefEnglish) waktu_str = "prayer_time_is_en";
                else waktu_str = "prayer_time_is";
                String azan_waktu_str = getStringResourceByName(this, waktu_str);
                String ms = "";
                if (prefEnglish) ms = getStringResourceByName(this, WaktuStr + "_en");
                else {
                    if (countrycode.equals("ID")) ms = getStringResourceByName(this, WaktuStr + "_id");
                    else ms = getStringResourceByName(this, WaktuStr);
                }
                if (weekday == 6 && WaktuStr.equals("Zohor")) {
                    ms = "";
                    if (prefEnglish) ms = getStringResourceByName(this, "Jumaat_en");
                    else ms = getStringResourceByName(this, "Jumaat");
                }

                // The ringtone key is WaktuStr+RingTone. An empty value or "silent" leaves ring
                // null, so Notify gets no sound.
                String sound = "";
                if (weekday == 6 && WaktuStr.equals("PreZohor")) sound = settings.getString("PreJumaatRingTone", "");
                else sound = settings.getString(WaktuStr + "RingTone", "");
                Uri ring = null;
                if (sound.length() > 0 && sound.equals("silent") == false) ring = Uri.parse(sound);
                if (bMuteRingtone == false) {
                    boolean notify_azan = settings.getBoolean("Enable" + WaktuStr + "AzanNotify", true);

                    Log.d(TAG, "Short call=true");
                    boolean mute_notification = settings.getBoolean("bMute" + WaktuStr, false);
                    // With bRingToneShortCall on, the short_call resource replaces the tone
                    // whenever the full call is off: notify false, the per-time notify flag off,
                    // bMuteAzan set, or the per-time mute set.
                    if (use_short_call_tone && (notify == false || notify_azan == false || bMuteAzan || mute_notification == true)) {
                        ring = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.short_call);
                        if (delay == 0) delay = 1;
                    }
                }

                boolean bPermission = false;

                NotificationManager notificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (isNotificationPolicyAccessGranted(notificationManager) == true) {
                        bPermission = true;
                    }
                } else bPermission = true;

                auto_ringer_silent_content = "";
                // The ringer is changed only in normal mode, with notify and permission, for times
                // other than Syuruk, Dhuha, Tahajjud and Sahur, and with prefAutoRingerSilent on.
                // Silent and vibrate modes are only logged.
                if (notify && bPermission) {
                    AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                    int ringerMode = am.getRingerMode();
                    switch (ringerMode) {
                        case AudioManager.RINGER_MODE_SILENT:
                            Log.i("azanPlayCore", "Silent mode");
                            break;
                        case AudioManager.RINGER_MODE_VIBRATE:
                            Log.i("azanPlayCore", "Vibrate mode");
                            break;
                        case AudioManager.RINGER_MODE_NORMAL:
                            Log.i("azanPlayCore", "Normal mode");
                            if (WaktuStr.contains("Syuruk") || WaktuStr.contains("Dhuha") || WaktuStr.contains("Tahajjud") || WaktuStr.contains("Sahur") || prefAutoRingerSilent == false);
                            else {
                                if (delay == 0) {
                                    if (pref_by_pass_silent_mode == false) {
                                        am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                                    } else {
                                        am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                                    }
                                    String appName = getResources().getString(R.string.app_name);
                                    if (bShowRingerModeChangeStatus == true) {
                                        showMsg(appName + ":>Ringer Mode Silent!");
                                    }
                                    auto_ringer_silent_content = "start for " + String.valueOf(autoringersilent_minute) + " minutes";
                                }

                                // Example with 25 minutes and delay 5: the end is stored at now +
                                // 30 * 60,000 = 1,800,000 ms and the start at now + 300,000 ms,
                                // with ringer_silent_start true. The stored
                                // prefAutoRingerSilentMinute of 25 is also the value
                                // check_ringer_mode reads from settings for its duration.
                                long delay_time = (autoringersilent_minute + delay) * 60 * 1000;
                                long rs = System.currentTimeMillis() + delay_time;
                                editor = settings.edit();
                                editor.putString("RingerSilentDurationLimit", String.valueOf(rs));
                                editor.putString("prefAutoRingerSilentMinute", String.valueOf(autoringersilent_minute));
                                // With a positive delay the notice reads "start in N minutes".
                                // Without one, the silence is marked as already running.
                                if (delay > 0) {
                                    rs = System.currentTimeMillis() + delay * 60 * 1000;
                                    editor.putString("RingerSilentStart", String.valueOf(rs));
                                    editor.putBoolean("ringer_silent_start", true);
                                    auto_ringer_silent_content = "start in " + String.valueOf(delay) + " minutes";
                                } else {
                                    editor.putBoolean("ringer_silent_start", false);
                                    editor.putBoolean("ringer_silent", true);
                                }
                                editor.commit();
                            }
                            break;
                    }
                }

                // The title joins the prayer-time phrase and the time's name.
                // auto_ringer_silent_content stays empty unless a silence was scheduled above.
                Notify(this, CITY, ring, azan_waktu_str + " " + ms, auto_ringer_silent_content, 0);
            }
            // Traced per name: Syuruk fails the Dhuha test, Dhuha fails the Tahajjud test, and
            // every other name fails one of them too. So after these lines repeat is 0 and
            // doa_after_sunrise_mode is false for any WaktuStr.
            boolean doa_after_sunrise_mode = false;
            if (WaktuStr.equals("Syuruk")) {
                doa_after_sunrise_mode = true;
            } else repeat = 0;
            if (WaktuStr.equals("Dhuha") == false) {
                repeat = 0;
                doa_after_sunrise_mode = false;
            }
            if (WaktuStr.equals("Tahajjud") == false) {
                repeat = 0;
                doa_after_sunrise_mode = false;
            }
            if (WaktuStr.equals("Sahur") == false) {
                doa_after_sunrise_mode = false;
            }

            if (doa_after_sunrise_mode) test_play_azan = false;

            settings = PreferenceManager.getDefaultSharedPreferences(this);
            // A disabled per-time notify flag ends the service with code 101 before any audio is
            // made.
            if (settings.getBoolean("Enable" + WaktuStr + "AzanNotify", true) == false) {
                finish(101);
                return;
            }

            boolean bMediaCreated = false;
            // Files are chosen in this order: WaktuStr+AZANFILE, then PreZohorAZANFILE for
            // PreZohor on Friday, then EidTakbeerAZANFILE on takbir days. A path whose file does
            // not exist leads to the bundled fallbacks.
            String FILES = settings.getString(WaktuStr + "AZANFILE", "");

            final Calendar cal = Calendar.getInstance();
            int weekday = cal.get(Calendar.DAY_OF_WEEK);
            if (weekday == 6 && WaktuStr.equals("PreZohor")) {
                FILES = settings.getString("PreZohorAZANFILE", "");
            }
            if (get_eid_takbir(WaktuStr) && doa_after_sunrise_mode == false) {
                String EidTakbeerAZANFILE = settings.getString("EidTakbeerAZANFILE", "");
                FILES = EidTakbeerAZANFILE;
            }

            File azan_file = new File(FILES);
            // Bundled fallbacks follow play(). Syuruk, Dhuha, Tahajjud and Sahur use takbir_raya
            // on takbir days, Subuh uses azanfajr, and the other four main times use azan20. Muted
            // names create no player.
            if (azan_file.exists() == false) {
                Log.d(TAG, "file not found");
                if (WaktuStr.equals("Syuruk") && bMuteSyuruk == false) {
                    if (get_eid_takbir(WaktuStr)) {
                        mMediaPlayer = MediaPlayer.create(this, R.raw.takbir_raya);
                        doa_after_adzan = false;
                    } else {
                        mMediaPlayer = MediaPlayer.create(this, R.raw.asmaulhusna);
                        doa_after_adzan = false;
                    }
                    bMediaCreated = true;
                } else if (WaktuStr.equals("Dhuha") && bMuteDhuha == false) {
                    doa_after_adzan = false;
                    if (get_eid_takbir(WaktuStr)) {
                        mMediaPlayer = MediaPlayer.create(this, R.raw.takbir_raya);
                    } else {
                        mMediaPlayer = MediaPlayer.create(this, R.raw.doadhuha);
                    }
                    bMediaCreated = true;
                } else if (WaktuStr.equals("Subuh") && bMuteSubuh == false) {
                    mMediaPlayer = MediaPlayer.create(this, R.raw.azanfajr);
                    doa_after_adzan = settings.getBoolean("DoaAfterAzan", true);
                    if (prefAutoRingerSilent) SetAutoRingerSillent();
                    bMediaCreated = true;
                } else if (WaktuStr.equals("Tahajjud") && bMuteTahajjud == false) {
                    doa_after_adzan = false;
                    if (get_eid_takbir(WaktuStr)) {
                        mMediaPlayer = MediaPlayer.create(this, R.raw.takbir_raya);
                    } else {
                        mMediaPlayer = MediaPlayer.create(this, R.raw.tarhim);
                    }
                    bMediaCreated = true;
                } else if (WaktuStr.equals("Sahur") && bMuteSahur == false) {
                    doa_after_adzan = false;
                    if (get_eid_takbir(WaktuStr)) {
                        mMediaPlayer = MediaPlayer.create(this, R.raw.takbir_raya);
                    } else {
                        mMediaPlayer = MediaPlayer.create(this, R.raw.tarhim);
                    }
                    bMediaCreated = true;
                } else {
                    if (WaktuStr.equals("Zohor") && bMuteZohor == false) bMediaCreated = true;
                    if (WaktuStr.equals("Asar") && bMuteAsar == false) bMediaCreated = true;
                    if (WaktuStr.equals("Maghrib") && bMuteMaghrib == false) bMediaCreated = true;
                    if (WaktuStr.equals("Isyak") && bMuteIsyak == false) bMediaCreated = true;
                    if (bMediaCreated == true) {
                        Log.d(TAG, "azan_default = true");
                        mMediaPlayer = MediaPlayer.create(this, R.raw.azan20);
                        doa_after_adzan = settings.getBoolean("DoaAfterAzan", true);
                    } else Log.d(TAG, "azan_default = false");
                    if (prefAutoRingerSilent) SetAutoRingerSillent();
                }
            } else {
                // A found file plays only for an unmuted main-time or sunrise-period name. The
                // DoaAfterAzan preference applies except for Tahajjud, Sahur, Syuruk and Dhuha.
                // bMediaCreated turns true only after prepare() succeeds.
                Log.d(TAG, "file found " + azan_file.getAbsolutePath());
                doa_after_adzan = settings.getBoolean("DoaAfterAzan", true);
                boolean bPlayFile = false;
                if (WaktuStr.equals("Tahajjud") && bMuteTahajjud == false) {
                    doa_after_adzan = false;
                    bPlayFile = true;
                }
                if (WaktuStr.equals("Sahur") && bMuteSahur == false) {
                    doa_after_adzan = false;
                    bPlayFile = true;
                }
                if (WaktuStr.equals("Subuh") && bMuteSubuh == false) bPlayFile = true;
                if (WaktuStr.equals("Syuruk") && bMuteSyuruk == false) {
                    doa_after_adzan = false;
                    bPlayFile = true;
                }
                if (WaktuStr.equals("Dhuha") && bMuteDhuha == false) {
                    doa_after_adzan = false;
                    bPlayFile = true;
                }
                if (WaktuStr.equals("Zohor") && bMuteZohor == false) bPlayFile = true;
                if (WaktuStr.equals("Asar") && bMuteAsar == false) bPlayFile = true;
                if (WaktuStr.equals("Maghrib") && bMuteMaghrib == false) bPlayFile = true;
                if (WaktuStr.equals("Isyak") && bMuteIsyak == false) bPlayFile = true;
                if (doa_after_sunrise_mode && prefAutoRingerSilent) SetAutoRingerSillent();

                if (bPlayFile) {
                    try {
                        mMediaPlayer = new MediaPlayer();
                        mMediaPlayer.setDataSource(FILES);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        mMediaPlayer.prepare();
                        bMediaCreated = true;
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (bMediaCreated) {
                Log.d(TAG, "bMediaCreated = true");
                // Loaded after get_eid_takbir was already consulted above for this call, so it
                // affects only the checks made later in the completion listener and PlayDoa.
                bEidTakbeerAfterDoa = settings.getBoolean("bEidTakbeerAfterDoa", true);
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaPlayer.setLooping(false);
                mMediaPlayer.start();
                // With repeat 0 from above, the first completion gives -1 and takes the end
                // branch. PlayDoa runs when doa_after_adzan is set. Otherwise, on a takbir day
                // PlayEidTakbir takes over and later finishes with 103, and on other days the
                // service finishes with 100.
                mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        repeat--;
                        if (repeat <= 0) {
                            if (doa_after_adzan)
                                PlayDoa();
                            else {
                                if (get_eid_takbir(WaktuStr)) {
                                    PlayEidTakbir();
                                }
                                if (prefAutoRingerSilent) SetAutoRingerSillent();
                                if (!get_eid_takbir(WaktuStr)) AzanPlayCore.this.finish(100);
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
            } else Log.d(TAG, "bMediaCreated = false");
        }
    }

    /**
     * Switches a running PreImsak clip to the Subuh pre-time clip. The AutoDownLoad preference is
     * a once-only mark: if it already equals Subuh, the method returns without touching the
     * player. Otherwise it stops the current clip and sets the pre-time state (BEFORE_SOLAT 1,
     * wait_to_azan set, azan_played false). It then plays the PreSubuhAZANFILE, takbir or bundled
     * clip PreSubuhRepeat times, 5 by default.
     */
    public void PlayPreSubuhNow() {
        AzanStr = "PreSubuh";
        WaktuStr = "Subuh";
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        String AutoDownLoad = settings.getString("AutoDownLoad", "");
        if (WaktuStr.equals(AutoDownLoad)) return;
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        check_smart_power_mode();
        WaktuSolat = WaktuStr;
        BEFORE_SOLAT = 1;
        test_play_azan = true;
        wait_to_azan = true;
        azan_played = false;

        editor = settings.edit();
        editor.putString("AutoDownLoad", WaktuStr);
        editor.commit();
        String FILES = settings.getString("Pre" + WaktuStr + "AZANFILE", "");

        boolean bEidTakbir = false;
        bEidTakbir = get_eid_takbir("Pre" + WaktuStr);
        if (bEidTakbir) {
            String EidTakbeerAZANFILE = settings.getString("EidTakbeerAZANFILE", "");
            FILES = EidTakbeerAZANFILE;
            editor = settings.edit();
            editor.putString("AZANSTR", "Pre" + WaktuStr);
            editor.putBoolean("azanstr_changed", true);
            editor.commit();
            sendBroadcast(new Intent("AZANSTR"));
        }
        // Integer.valueOf throws on a non-numeric preference, and updateUI catches and ignores the
        // exception.
        repeat = Integer.valueOf(settings.getString("Pre" + WaktuStr + "Repeat", "5"));
        // With PreSubuh muted, no player is created and no completion listener is set.
        if (bMutePreSubuh == false) {
            File azan_file = new File(FILES);
            if (azan_file.exists()) {
                try {
                    mMediaPlayer = new MediaPlayer();
                    mMediaPlayer.setDataSource(FILES);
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
                // Without a file, the clip is takbir_raya on takbir days and selawatnurilanwar
                // otherwise.
                if (bEidTakbir) {
                    mMediaPlayer = MediaPlayer.create(this, R.raw.takbir_raya);
                } else {
                    mMediaPlayer = MediaPlayer.create(this, R.raw.selawatnurilanwar);
                }
            }
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setLooping(false);
            mMediaPlayer.start();

            // Until the main call begins, each completion decrements repeat and replays. At the
            // end, with BEFORE_SOLAT 1, the service stays up while LapseStr is Imsak or
            // timekesolat is under 75; otherwise it finishes with code 105.
            mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (new_azan_playing) return;
                    repeat--;
                    if (repeat <= 0) {
                        if (solatcalc.LapseStr.equals("Imsak") && BEFORE_SOLAT == 1) {
                            wait_to_azan = true;
                            return;
                        } else if (solatcalc.timekesolat < 75 && BEFORE_SOLAT == 1) {
                            wait_to_azan = true;
                            return;
                        }
                        AzanPlayCore.this.finish(105);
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

    /**
     * Replaces the current clip with the bundled after-call supplication. When it ends, the player
     * is released and the service finishes with code 104, or PlayEidTakbir follows on a takbir day
     * for WaktuStr. MediaPlayer.create returns null when it cannot build the player;
     * setAudioStreamType then throws NullPointerException, and the service finishes with code
     * 1041.
     */
    public void PlayDoa() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        Log.i("azanPlayCore", "playing doa after azan");
        try {
            mMediaPlayer = MediaPlayer.create(this, R.raw.doaselepasazan);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setLooping(false);
            mMediaPlayer.start();

            mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (prefAutoRingerSilent) SetAutoRingerSillent();
                    mMediaPlayer.stop();
                    mMediaPlayer.release();
                    mMediaPlayer = null;

                    if (get_eid_takbir(WaktuStr) == false) AzanPlayCore.this.finish(104);
                    else {
                        PlayEidTakbir();
                    }
                }
            });
        } catch (NullPointerException e) {
            AzanPlayCore.this.finish(1041);
        }
    }

    /**
     * Announces WaktuStr in AZANSTR with a broadcast, then plays takbir EidTakbeerRepeat times
     * (default 3). The user file is tried first. If setDataSource fails, prepare() then throws
     * IllegalStateException, and either failure releases the player so takbir_raya is used.
     * Example: repeat 3 plays three times, and the third completion finishes with code 103.
     */
    private void PlayEidTakbir() {
        editor = settings.edit();
        editor.putString("AZANSTR", WaktuStr);
        editor.putBoolean("azanstr_changed", true);
        editor.commit();
        sendBroadcast(new Intent("AZANSTR"));

        repeat = Integer.valueOf(settings.getString("EidTakbeerRepeat", "3"));
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        String FILES = settings.getString("EidTakbeerAZANFILE", "");
        File mfile = new File(FILES);

        if (mfile.exists()) {
            try {
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setDataSource(FILES);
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
        if (mMediaPlayer == null) mMediaPlayer = MediaPlayer.create(this, R.raw.takbir_raya);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setLooping(false);
        mMediaPlayer.start();

        mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer arg0) {
                try {
                    repeat--;
                    if (repeat <= 0) {
                        AzanPlayCore.this.finish(103);
                    } else {
                        try {
                            mMediaPlayer.seekTo(0);
                            mMediaPlayer.start();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Each completion path ends here with a code naming it: 100 main call, 101 notify disabled,
     * 102 play() clip, 103 takbir, 104 and 1041 supplication, 105 PreSubuh. The code is only
     * logged before stop().
     */
    void finish(int type) {
        Log.d(TAG, "finish:" + type + " azan_played:" + azan_played + " BEFORE_SOLAT:" + BEFORE_SOLAT + " PRE_BEFORE_SOLAT: stopped:" + stopped + " test_play:" + test_play_azan + " wait_to_azan:" + wait_to_azan + " type1:" + type1);
        stop();
    }

    /**
     * check_stop is guarded by isPlaying, so a destroy that follows finish() does no second
     * cleanup. On API 26 and later the foreground notification is removed as well.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "Service destroyed!");
        check_stop();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
    }

    /**
     * Cleans up one playback run, once, because isPlaying is cleared first. It releases the player
     * and may clear CALL_WAKTU in the ringer group. It then sets and broadcasts MEDIA_STOP and
     * cancels the foreground notification id.
     */
    private void check_stop() {
        if (isPlaying) {
            Log.w(TAG, ":Got to stop()! azan_played:" + azan_played + " BEFORE_SOLAT:" + BEFORE_SOLAT);

            isPlaying = false;
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            Log.d(TAG, "stop: azan_played:" + azan_played + " BEFORE_SOLAT:" + BEFORE_SOLAT + " PRE_BEFORE_SOLAT: stopped:" + stopped + " test_play:" + test_play_azan + " wait_to_azan:" + wait_to_azan + " type1:" + type1);
            // CALL_WAKTU is cleared only when all of these hold: the main call never played,
            // BEFORE_SOLAT 1 came from deferring a main-time request (PRE_BEFORE_SOLAT 0), no stop
            // extra arrived, test_play_azan is false and wait_to_azan is set. The stored name must
            // also equal AzanStr.
            if (azan_played == false && BEFORE_SOLAT == 1 && PRE_BEFORE_SOLAT == 0 && stopped == false && test_play_azan == false && wait_to_azan) {
                Log.d(TAG, "service destroyed, azan not played restore last call waktu to not:" + AzanStr);
                String sz = getString("CALL_WAKTU", "");
                if (sz.equals(AzanStr)) {
                    putString("CALL_WAKTU", "");
                }
            }
            editor = settings.edit();
            editor.putBoolean("MEDIA_STOP", true);
            editor.commit();
            sendBroadcast(new Intent("MEDIA_STOP"));
            Log.d(TAG, "send broadcase media_stop");
            // We're not playing anymore
            isPlaying = false;
            NotificationManager nm = (NotificationManager) getSystemService(Activity.NOTIFICATION_SERVICE);
            nm.cancel(MOOD_NOTIFICATIONS1);
        }
    }

    /**
     * stopSelf leads to onDestroy, which calls check_stop again. isPlaying is already false by
     * then, so that second call does nothing.
     */
    private void stop() {
        Log.d(TAG, "stop: call!");
        check_stop();
        stopSelf();
    }

    /**
     * Messenger returned from onBind; its messages reach IncomingHandler.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * Logs the what code of any incoming message; no command is acted on.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                default:
                    Log.d(TAG, "cmdid:" + String.valueOf(msg.what));
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Drives the updateUI loop: each message calls updateUI, which calls sleep again while
     * playing.
     */
    class RefreshHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            AzanPlayCore.this.updateUI();
        }

        /**
         * removeMessages(0) before posting keeps at most one pending tick, so repeated play()
         * calls do not multiply the loop.
         */
        public void sleep(long delayMillis) {
            this.removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
    }

    /**
     * Looks up a string resource by name at run time. An unknown name gives id 0, getString then
     * throws, and the exception is swallowed, so the result is an empty string.
     */
    private String getStringResourceByName(Context context, String aString) {
        String packageName = context.getPackageName();
        String result = "";
        try {
            int resId = context.getResources().getIdentifier(aString, "string", packageName);
            result = context.getString(resId);
        } catch (Exception e) {
        }
        return result;
    }
}
