/*
 * Runs the background service of a signage and queue display device. It loads stored settings from
 * the meta_data table, keeps a plain TCP session with a local queue server, and syncs events,
 * plugin data, specialist rows and solat parameters, downloading their files. It tells the screen
 * what to show through "SERVICE_UPDATE" broadcasts. TimerTick drives most of the work: it reloads
 * the venue profile, plays queued calls, starts sync rounds and keeps the listen socket alive with
 * login, register and alive requests. Replies come back through service_handleMessage and
 * handleMainMessage, which store rows under _mutex and chain the next request. ListenClientThread
 * builds and parses the text frames, and QueryEventDB reads the events table on its own thread.
 */
package com.ixremex.lib;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.imin.printerlib.port.UsbPrinter;
import com.bravivex.lib.BaseService;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;
import de.ailis.pherialize.exceptions.UnserializeException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import org.json.JSONException;
import org.json.JSONObject;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.widget.ProgressBar;
import com.bravivex.lib.Base64;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.Chattext;
import com.bravivex.lib.DSolatCalc;
import com.bravivex.lib.FileAsync;
import com.bravivex.lib.JSONfunctions;
import com.bravivex.lib.OBase64;
import com.bravivex.lib.UserStatus;
import com.posin.device.Printer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import org.json.JSONArray;

public class OnceServiceCore extends BaseService
{
    // Notification ID.
    private final int MOOD_NOTIFICATIONS1 = 1337;

    private NotificationManager nm;
    private int iCount = 0;
    // Log tag.
    private String atag = "onceServiceCore";
    private int counter = 0;

    private String userid;

    // This handler is for main messages.

    public static final int MSG_REGISTER_TERM=6;
    /**
     * Message codes handled by handleMainMessage; that switch also matches the bare values 3, 5
     * and 137, which have no named constant here.
     */
    public static final int MSG_CONTINUE_LOGIN=7;
    static final int MSG_RECONNECT=8;
    static final int MSG_STOP_THREAD=9;
    /**
     * Alive requests built by CheckAlive use 134 as their process_id, so their replies reach
     * sendAMessage with what 134 and, being unhandled there, are passed on to the bound clients.
     */
    private static final int CHECK_ALIVE = 134;
    public static final int REGISTER_DISPLAY_TERMINAL = 135;
    public static final int MSG_QUERY_PLUGGIN= 136;
    public static final int MSG_SET_PLUGGIN= 138;
    public static final int MSG_SET_LOCAL_SVR_TIME = 139;
    public static final int MSG_SET_DOCTOR_LIST =140;
    public static final int MSG_SET_QOS_MODE =141;
    public static final int MSG_QUERY_BED_INFO =142;
    public static final int MSG_QUERY_COMMITTEE = 143;
    public static final int MSG_QUERY_SPECIALIST= 144;
    public static final int MSG_ASSIGN_VIDEO_CONTENT =145;
    public static final int SET_LISTEN_CLIENT = 146;
    /**
     * What code used when a register reply carries Status 1; ProcessInitialization and run both
     * pass the accepted reply item to sendAMessage with this value.
     */
    public static final int AFTER_TERMINAL_REGISTER = 998;

    int mValue;
    public static final int MSG_QUERY_IMAGE = 126;
    public static final int MSG_QUERY_VIDEO = 125;
    public static final int MSG_RESET_VENUE_PROFILE = 127;
    /**
     * Also the process_id that Login gives its request thread, so the login reply is forwarded to
     * clients with what 124; run sets SignageApplication.loginok from whether that reply's Text is
     * empty.
     */
    public static final int LOGIN_START = 124;

    private int incrementby = 1;

    private boolean full_screen_toggle = true;
    private boolean same_department = false;
    private String Department = "";

    /**
     * Codes sent to bound clients by ListenClientThread: 101 when a listen thread starts without
     * the reconnect flag, 102 when connected or when an init request ends, 104 on connect failure,
     * 106 after a disconnect and 107 after a register exchange is completed.
     */
    static final int SET_START_CONNECT = 101;
    public static final int SET_CONNECT_DONE = 102;
    public static final int SET_CONNECT_FAILED = 104;
    static final int SET_READ_BLOCK_FAILED = 139;

    static final int SET_DISCONNECT = 106;
    public static final int SET_DONE_REGISTER_TERM = 107;
    private static final int SET_GENQUEUE =500;
    /**
     * Row position used by refreshHadith when it falls back to stored rows; it advances by one per
     * fallback and goes back to 0 once it passes the last row.
     */
    public int hadith_index=0;
    /**
     * disable_content follows the latest venue profile or start command, while
     * effective_disable_content is what TimerTick and its plugin sync act on. TimerTick copies
     * disable_content into it only after a profile check, so a profile change takes effect from
     * the next check. While it is false, each check also asks the server for a fresh profile.
     */
    private boolean disable_content = true;
    private boolean effective_disable_content = false;
    private boolean video_as_live=false;
    /**
     * Value CheckAlive encodes into every alive request; it starts at 0, which CheckAlive sends as
     * sixteen zero hex digits with To and Room both "0".
     */
    private double prevtime = 0;
    private String venueid = "";

    /**
     * Set once TimerTick has done its first profile check. Case 6 of service_handleMessage clears
     * it when the profile reply is null, which lets TimerTick try again.
     */
    private boolean bCheckServer = false;
    /**
     * Shared client for the remote server; onCreate points its handler at mUpdateHandler, the same
     * handler the plugin manager reports to.
     */
    protected ChkServer chkServer = null;
    /**
     * Taken from the option setting; when true, start command 6000 asks for a ticket over HTTP
     * instead of sending a /queuemgnt request over TCP.
     */
    private boolean print_ticket_http = false;

    /**
     * Counters of rows received in the current event or specialist round. A non-zero count when a
     * round ends makes the code start another round, so syncing repeats until a round brings
     * nothing new.
     */
    protected int total_event=0;
    protected int total_specialist=0;

    /**
     * mLastTime gates TimerTick's first profile check and its 30-minute resync, and many sync
     * replies push it forward, which postpones that resync. mLastTime2 gates the 15-second event
     * and plugin check.
     */
    protected long mLastTime = 0;
    protected long mLastTime2 = 0;

    /**
     * Time of the last login or connect attempt, or of the last data on the listen socket.
     * TimerTick compares its age with 15 s, time_to_check and time_to_check plus wait_check.
     * Socket errors backdate it to force an early alive check.
     */
    private long last_time_invoked = 0;
    /**
     * Becomes true once the session has been seen connected. After a failed alive check TimerTick
     * then re-registers or continues the login instead of sending a full Login.
     */
    private boolean reconnect = false;
    // 5 minutes.
    private long time_to_check = 300000;
    // 10 seconds.
    private long wait_check = 10000;
    /**
     * Time the last refreshHadith task was constructed; the initial 0 lets the first two-hour
     * check pass.
     */
    private long refresh_hadith_freq = 0;

    /**
     * Set by start command 3020; TimerTick then runs its resync block on the next tick and clears
     * the flag.
     */
    private boolean resync_event = false;

    /**
     * Queue of call records: the /call branch of sendAMessage appends, and TimerTick removes one
     * per tick. Both sides hold _mutex.
     */
    public ArrayList<MixedArray> call_list = new ArrayList<>();

    public ArrayList<String> play_list = new ArrayList<>();

    /**
     * Time of the last image query started at the end of an event round; another one starts only
     * after two minutes.
     */
    private long refresh_image_query = 0;

    /**
     * Step of the solat parameter chain: 1 to 6 select Subuh, Zohor, Asar, Maghrib, Isyak and
     * Jumaat, and 7 ends it. TimerTick's resync sets it back to 1.
     */
    private int tag=1;

    private int play_file_index = 0;
    /**
     * Fair lock around writes to the local tables and meta_data, and around call_list and
     * file_list.
     */
    public final Lock _mutex = new ReentrantLock(true);
    /**
     * False until TimerTick's first keep-alive attempt, which always sends a full Login.
     */
    private boolean first_connect = false;
    /**
     * Set from the venue profile or command 3024. It gates call playback, display registration and
     * the /call and /service_button branches, and it makes query_image put every image in the wide
     * list.
     */
    private boolean queue_display_mode = false;
    private boolean printer_display_mode = false;
    private boolean doctor_listing = false;
    /**
     * Specialist row field read as that row's sync date; it switches to "update_sync" after the
     * first empty end of a specialist round (case 167, arg1 1).
     */
    private String sync_field = "upload_sync";

    private boolean mute_voice=false;

    /**
     * Guard so only one QueryEventDB worker starts at a time. It is set before a worker starts and
     * cleared at the end of the worker's run.
     */
    private boolean querying_image = false;

    /**
     * Delay before TimerTick's profile check: 10 s at start, then 40 minutes once a stored profile
     * has been handled.
     */
    private long start_interval = 10000;
    private long last_fcm_check = 0;

    /**
     * Time of the last sync_server started by the solat data reply (83); that reply starts another
     * only after 5 minutes.
     */
    long last_sync_event = 0;
    /**
     * Asks TimerTick to run a plugin sync on its next pass instead of waiting for the interval; it
     * stays set until a sync could actually start.
     */
    private boolean refresh_pluggin_now = false;
    /**
     * From the option setting. When true, no event files are fetched, active event files are
     * deleted in the plugin event branch, and query_video sends no video list.
     */
    public boolean disable_video_content = false;
    /**
     * Pause counters for the image and video lists. 0 means the list may be sent; with
     * banner_image_alternate a send starts a pause that counts up until it passes
     * alernate_image_max.
     */
    private int alternate_image =0 ;
    private int alternate_video =0 ;

    /**
     * Option that turns on the pause between image or video sends.
     */
    private boolean banner_image_alternate = false;
    /**
     * Length of the pause; an option setting without this key sets it back to 4, and 0 turns
     * pausing off.
     */
    private int alernate_image_max = 4;
    /**
     * When set, query_image only sends update type 8 and no image lists.
     */
    private boolean disable_banner=false;
    /**
     * When set, query_image always sends the list of all images instead of alternating with the
     * wide-only list.
     */
    private boolean always_full_screen = false;

    static boolean double_skip_false=false;
    /**
     * Static, so the two-minute plugin query throttle is shared by every QueryEventDB worker.
     */
    static long last_query_specialist;
    /**
     * Static so the inner AsyncTasks reach it as OnceServiceCore.plugginManager; each onCreate
     * replaces it.
     */
    static PlugginManager plugginManager;
    static boolean skip_flag;
    /**
     * Created on the first print request and kept for later ones.
     */
    private static UsbPrinter usbPrinter;
    /**
     * Plugin key named by an /extrainfo message; TimerTick syncs just that plugin and then clears
     * it.
     */
    private String refresh_keyid ="";

    /**
     * Synchronized map from a solat_calc id to its CalcParam, filled by do_load_calc_notify.
     */
    public Map file_list = Collections.synchronizedMap(new HashMap());

    public OnceServiceCore() {
    }

    /**
     * Called when service is created.
     */
    @Override
    public void onCreate() {
        // Called first so the base class is set up before this method reads mOpenHelper and
        // mUpdateHandler.
        super.onCreate();

        // The plugin manager gets mUpdateHandler so its results arrive through the same handler as
        // the server replies.
        this.plugginManager = new PlugginManager( this, this.mUpdateHandler );

        Log.d( atag, "Service Created!" );

        // Starts the keep-alive clock now, so TimerTick waits 15 s before its first login attempt.
        this.last_time_invoked = System.currentTimeMillis();

        // User id passed to the download services started by defaultStartCommamd.
        this.userid = this.mOpenHelper.get_meta_data( "profile", "user_id" );

        // The third argument is the value returned when no row exists: TerminalID and UserID fall
        // back to "display", the server address falls back to a fixed local value, and DisplayID
        // starts equal to UserID.
        SignageApplication.QOSUserID = this.mOpenHelper.get_meta_data(  "client", "qos_userid"  ) ;
        SignageApplication.TerminalID = this.mOpenHelper.get_meta_data( "client", "terminalid", "display" );
        SignageApplication.UserID = this.mOpenHelper.get_meta_data(  "client", "userid", "display" ) ;
        SignageApplication.DisplayID = SignageApplication.UserID ;

        SignageApplication.serverIpAddress = this.mOpenHelper.get_meta_data( "client", "ipaddress", "127.0.0.1" );

        this.venueid = this.mOpenHelper.get_meta_data( "signage", "venueid" );
        Log.d( this.atag, "previousVersion:"+ mOpenHelper.previousVersion + " venueid:"+this.venueid );

        // Venue-dependent setup runs only when a venue id is stored; TimerTick keeps looking for
        // one otherwise.
        if ( this.venueid.length() > 0 ) {

            SignageApplication.set_venueid( this.venueid );

            // One-time migration per venue. While the version entry for local video files is still
            // "0", the stored local-video sync time is reset so the next sync fetches everything
            // again. Every cached local_video_content row for this venue is deleted by id, and the
            // version is set to "1" so this runs only once.
            String force_resync_sign = this.mOpenHelper.get_meta_data( "local_video_file_" + this.venueid, "version", "0");
            if ( force_resync_sign.equals( "0") ){
                this.mOpenHelper.save_meta_data("last_sync", "local_video_sync_"+venueid , "2020-01-01 00:00:00" );
                this.mOpenHelper.save_meta_data( "local_video_file_" + this.venueid, "version", "1");
                String delete_key_id="local_video_content_" + this.venueid;
                String query = "Select id,meta_value,meta_key from meta_data where meta_id=?";
                Cursor cursor = this.mOpenHelper.getReadableDB().rawQuery(query, new String[]{ delete_key_id } );
                if ( cursor != null && cursor.moveToFirst() ){
                    do {
                        int index = cursor.getColumnIndex("id");
                        if (index >= 0) {
                            String id = cursor.getString(index);
                            if (id.length() > 0) {
                                this.mOpenHelper.delete_meta_data_by_id(id);
                            }
                        }
                    }while( cursor.moveToNext() );
                }
            }
            // Clears this venue's specialist rows and sync date once; the doc/reset flag then
            // keeps later starts from doing it again.
            reset_speacialist();

            // Loads the plugins stored for this venue.
            plugginManager.loadPluggin( this.venueid );

        }

        // A venue-specific option_setting wins. If that row is missing (null), the master row
        // stored under an empty meta id is applied and copied to the venue, so later starts use
        // the copy. An empty venue value is neither applied nor replaced.
        String option_setting = this.mOpenHelper.get_meta_data( this.venueid, "option_setting");
        if ( option_setting != null ) {
            if ( option_setting.length()>0 ) {
                set_option_setting(option_setting, false);
            }
        }else{
            String master_option = this.mOpenHelper.get_meta_data( "", "option_setting" );
            if ( master_option != null ){
                if ( master_option.length()>0 ) {
                    set_option_setting( master_option, false );
                    this.mOpenHelper.save_meta_data( this.venueid,"option_setting", master_option);
                }
            }
        }

        // Only disable_content is taken from the stored profile here: 1 sets it, and any other
        // value or a missing key clears it. Invalid JSON or an empty profile leaves the field's
        // initial true.
        String profile = this.mOpenHelper.get_meta_data( "venue", "profile" );
        if ( profile.length()>0 ) {
            JSONObject jsonObj = null;
            try {
                jsonObj = new JSONObject( profile );
                if ( jsonObj.has("disable_content")){
                    if ( jsonObj.optInt("disable_content")==1 ) {
                        this.disable_content=true;
                    }else{
                        this.disable_content=false;
                    }
                }else{
                    this.disable_content=false;
                }
            }catch ( JSONException e ){

            }
        }

        Log.i(atag, "Service Started." );

        // Makes Java networking prefer IPv4 addresses for the sockets opened later.
        System.setProperty("java.net.preferIPv4Stack", "true");

        Random generator = new Random();
        int i = generator.nextInt(2);

        // The server client is marked thread_safe and reports to mUpdateHandler.
        chkServer = new ChkServer( this,"https://www.signage-server.example/","apps");
        chkServer.thread_safe= true;
        chkServer.mHandler = mUpdateHandler;

        // Both timers start now, so TimerTick's first profile check waits start_interval (10 s)
        // and its first plugin check waits 15 s.
        this.mLastTime = System.currentTimeMillis();
        this.mLastTime2 = System.currentTimeMillis();

        // A push token is requested only when none has been saved. The callback saves it under
        // token/venueid once the task succeeds, so the value logged below is the old one and is
        // empty on the first start.
        String saved_fcm_token = this.mOpenHelper.get_meta_data( "token", "venueid");
        if (saved_fcm_token.length() == 0) {
            Log.d( this.atag, "FirebaseApp.initializeApp");
            FirebaseApp.initializeApp(this);
            Log.d( this.atag, "FirebaseApp.initializeApp..done");

            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) {
                                Log.w(atag, "Fetching FCM registration token failed", task.getException());
                                return;
                            }

                            // Get new FCM registration token
                            String token = task.getResult();
                            Log.d( atag,"new method service:"+token );

                            mOpenHelper.save_meta_data("token", "venueid", token);

                        }
                    });
        }

        Log.d( this.atag,"fcm token:"+saved_fcm_token );
    }

    /**
     * Dispatches local control messages by msg.what. Login, terminal registration, reconnect and
     * stop act on the TCP session. The others toggle plugin features or start a QueryEventDB
     * worker, with querying_image allowing only one worker at a time.
     */
    @Override
    public void handleMainMessage(Message msg) {

        switch (msg.what) {
            // 5 starts a fresh login request; its reply returns with process_id 124.
            case 5:
                Log.d("CBSERVICE", "StartLogin()");
                Login();
                break;
            case MSG_REGISTER_TERM:
                RegisterQueueTerminal();
                break;
            case MSG_CONTINUE_LOGIN:

                Log.d("CBSERVICE", "ContinueLogin()");

                ContinueLogin();

                break;

            case MSG_RECONNECT:
                Reconnect();
                break;
            // Stops the listen thread before the foreground service stops itself.
            case MSG_STOP_THREAD:
                stopThread(SignageApplication.ListenThread);
                stopForeground( true );
                stopSelf();
                break;
            case REGISTER_DISPLAY_TERMINAL:
                RegisterDisplayTerminal();
                break;
            // Mode 2 runs query_specialist, which refreshes plugins at most every two minutes. If
            // another worker is still running, the request is dropped, not queued.
            case MSG_QUERY_PLUGGIN:
                if ( querying_image==false ) {
                    querying_image = true;
                    Log.d("timer", "refresh: query specialist: start");
                    QueryEventDB db1 = new QueryEventDB( 2 );
                    Thread requestThread1 = new Thread( db1 );
                    requestThread1.start();
                }else{
                    Log.d("timer", "refresh: query specialist: on going:");
                }
                break;
            // arg1 1 makes the event queries add plugginManager.offset_second to the current time;
            // any other value turns that off.
            case MSG_SET_LOCAL_SVR_TIME:
                if ( msg.arg1==1){
                    plugginManager.offset_enabled=true;
                }else{
                    plugginManager.offset_enabled=false;
                }
                break;
            // arg1 1 adds the doctor list plugin and asks TimerTick to sync plugins on its next
            // 15-second check; any other value removes it.
            case MSG_SET_DOCTOR_LIST:
                if ( msg.arg1 == 1 ) {
                    this.doctor_listing = true;
                    this.plugginManager.addDoctorListPluggin( venueid );
                    this.refresh_pluggin_now = true;
                }else{
                    this.doctor_listing = false;
                    plugginManager.removePluggin("doctor_list");
                }
                this.plugginManager.listAllpluggin();
                break;
            // 137 turns committee display on or off. Turning it on needs a stored
            // committee_display entry. Its time is given in seconds and converted to milliseconds,
            // defaulting to 5000 ms; for example 7.5 becomes 7500 ms. Without a stored entry the
            // flag is set but no plugin is added.
            case 137:
                if ( msg.arg1 == 1 ){
                    plugginManager.enable_committee_display = true;

                    String meta_value = mOpenHelper.get_meta_data( venueid, "committee_display");
                    if ( meta_value != null ) {
                        Log.d( "contentPlugin", "meta_value:"+meta_value );
                        if ( meta_value.length() > 0 ) {
                            MixedArray mixed = Pherialize.unserialize( meta_value ).toArray();
                            float max_time = 5 * 1000;
                            if ( mixed.containsKey("committe_display_max_time")) {
                                max_time = 1000 * mixed.getFloat("committe_display_max_time");
                            }
                            Log.d( "contentPlugin", "committe_display_max_time:"+max_time );
                            plugginManager.addCommitteePluggin( max_time );
                            refresh_pluggin_now = true;
                        }
                    }

                }else{
                    plugginManager.enable_committee_display = false;
                    plugginManager.removePluggin( "committee_list" );
                }
                plugginManager.listAllpluggin();
                break;
            // msg.obj must be a MixedArray describing the plugin. arg1 1 adds it and schedules a
            // plugin sync; any other value removes it.
            case MSG_SET_PLUGGIN:
                MixedArray rowdata = (MixedArray)msg.obj;
                if ( rowdata.containsKey( "line1_field" ) ) {
                    Log.d("pluggin_setting","3. line1_field:"+ rowdata.getString( "line1_field" ) );
                }
                if ( msg.arg1 == 1 ) {

                    this.plugginManager.addPluggin( rowdata );
                    this.refresh_pluggin_now = true;
                }else{
                    this.plugginManager.removePluggin( rowdata );
                }
                this.plugginManager.listAllpluggin();
                break;
            // arg1 1 turns QOS mode on, with arg2 1 also selecting ward info, and fetches the QOS
            // data at once in a refreshQOS task. Turning QOS mode off leaves ward_info as it was.
            case MSG_SET_QOS_MODE:

                if ( msg.arg1 == 1 ) {
                    this.plugginManager.qos_mode = true;
                    if ( msg.arg2 == 1 )
                        this.plugginManager.ward_info = true;
                    else
                        this.plugginManager.ward_info = false;
                    Log.d("qos_mode", "qosid:"+this.plugginManager.qosid+ " DISPLAYGROUP:"+ this.plugginManager.DisplayGroup+" arg2:"+ msg.arg2 );
                    new refreshQOS().execute( new Context[0] );
                }else{
                    this.plugginManager.qos_mode = false;
                }
                Log.d("qos_mode", "qosid:"+this.plugginManager.qosid+ " DISPLAYGROUP:"+ this.plugginManager.DisplayGroup );
                break;
            // Bed info is fetched again only while both QOS mode and ward info are on.
            case MSG_QUERY_BED_INFO:
                if ( plugginManager.qos_mode && plugginManager.ward_info ){
                    new refreshQOS().execute( new Context[0] );
                }
                break;
            // Mode 0 runs query_image, which ends with query_specialist.
            case MSG_QUERY_IMAGE:
                if ( querying_image==false ) {
                    querying_image = true;
                    Log.d("debug_msg", "query image: ...");
                    QueryEventDB db = new QueryEventDB( 0 );
                    Thread requestThread = new Thread( db );
                    requestThread.start();
                }
                break;

            // Mode 1 runs query_video, which falls back to query_image when no video can be shown
            // and then sends the scroll text.
            case MSG_QUERY_VIDEO:
                if ( querying_image==false ) {
                    querying_image = true;
                    QueryEventDB db = new QueryEventDB( 1 );
                    Thread requestThread = new Thread( db );
                    requestThread.start();
                }
                break;

            // 3 sets incrementby from arg1.
            case 3:
                incrementby =msg.arg1;
                break;
            default:
                break;

        }

    }

    /**
     * Applies a PHP-serialized option map; each flag is true only for the string "1". The video,
     * live, banner, alternate and full-screen flags keep their previous value when their key is
     * absent, while same_department, local login and print_ticket_http fall back to false. A
     * string that fails to unserialize is logged and changes nothing, since parsing happens before
     * any field is set.
     */
    void set_option_setting( String option_setting, boolean dump ){
        Log.d( "option_set", option_setting );
        try {
            MixedArray obj_arr = Pherialize.unserialize(option_setting).toArray();
            if ( obj_arr.containsKey("disable_video_content")){
                if ( obj_arr.getString("disable_video_content").equals("1") ){
                    this.disable_video_content = true;
                }else{
                    this.disable_video_content = false;
                }
            }

            if ( obj_arr.containsKey("video_as_live")){
                if ( obj_arr.getString("video_as_live").equals("1") ){
                    this.video_as_live = true;
                }else{
                    this.video_as_live = false;
                }
            }

            if ( obj_arr.containsKey("disable_banner")){
                if ( obj_arr.getString("disable_banner").equals("1") ){
                    this.disable_banner = true;
                }else{
                    this.disable_banner = false;
                }
            }

            if ( obj_arr.containsKey("banner_image_alternate")){
                if ( obj_arr.getString("banner_image_alternate").equals("1") ){
                    this.banner_image_alternate = true;
                }else{
                    this.banner_image_alternate = false;
                }
            }

            // An absent key sets the maximum back to 4, so applying a setting without it undoes an
            // earlier custom value.
            if ( obj_arr.containsKey("alernate_image_max")){
                this.alernate_image_max = obj_arr.getInt("alernate_image_max");
            }else {
                this.alernate_image_max = 4;
            }

            if ( obj_arr.containsKey("same_department")){
                if ( obj_arr.getString("same_department").equals("1") ){
                    this.same_department = true;
                }else{
                    this.same_department = false;
                }
            }else{
                this.same_department = false;
            }

            if ( obj_arr.containsKey("enable_local_login")){
                if ( obj_arr.getString("enable_local_login").equals("1") ){
                    SignageApplication.set_enable_local_login( true );
                }else{
                    SignageApplication.set_enable_local_login( false );
                }
            }else{
                SignageApplication.set_enable_local_login( false );
            }

            if ( obj_arr.containsKey("print_ticket_http")){
                if ( obj_arr.getString("print_ticket_http").equals("1") ){
                    this.print_ticket_http = true;
                }else{
                    this.print_ticket_http = false;
                }
            }else{
                this.print_ticket_http = false;
            }

            Log.d( "same_department", "same_department:"+this.same_department);

            if ( obj_arr.containsKey("always_full_screen")){
                if ( obj_arr.getString("always_full_screen").equals("1") ){
                    this.always_full_screen = true;
                }else{
                    this.always_full_screen = false;
                }
            }

        } catch (UnserializeException e) {
            Log.e("set_option", e.getMessage() );
        }
    }


    /**
     * Copies src to dst in 1 KB blocks and closes both streams, dst first. The nested finally
     * blocks make src close even when writing to or closing dst throws. The loop also stops on a
     * read that returns 0.
     */
    public void copy(InputStream src, FileOutputStream dst) throws IOException
    {
        try
        {
            try
            {
                byte[] buf = new byte[1024];
                int i;
                while ( (i = src.read(buf)) > 0 )
                {
                    dst.write(buf, 0, i);
                }
            }
            finally
            {
                dst.close();
            }
        }
        finally
        {
            src.close();
        }
    }

    /**
     * Hands a call to the display as a SERVICE_UPDATE broadcast of type 10, carrying the queue
     * number and the whole call record serialized again with Pherialize.
     */
    private void play_sound(String terminal_label, String roomtype, String number, String id, MixedArray mixed_queue ){
        Intent intent = new Intent("SERVICE_UPDATE" );
        intent.putExtra("update_type",  10 );

        String queue_num = number;
        intent.putExtra( "queue_num", queue_num );

        String queue_data = Pherialize.serialize( mixed_queue );
        intent.putExtra( "serialize", queue_data );

        sendBroadcast( intent );
    }

	
	/**
	 * Builds CalcParam entries in file_list from the solat_calc rows of meta_data. Each row holds
	 * a PHP-serialized map with an id, and the row is saved again under that id. A CalcParam is
	 * built only when none is cached for the id and the areacode does not start with "MY0". Rows
	 * whose country code is not MY, SG or BN are deleted instead of cached.
	 */
	void do_load_calc_notify() {
				Cursor cursor = mOpenHelper.getReadableDB().rawQuery("Select id,meta_value,meta_key from meta_data where meta_id='solat_calc'",null);
				
				if ( cursor != null )
	    		{
	        		int code = 1;
	        		int count = cursor.getCount();
	        		if ( count > 0 )
	        		{
	        			cursor.moveToFirst();
	        			
	        			String text="";
	        			String key="";
	        			String rowId="";
	        			
	        			do {
	        				int index = cursor.getColumnIndex("meta_value");
	        				if ( index >= 0 )
	        				{
	        					text = cursor.getString( index );
	        				}
	        				index = cursor.getColumnIndex("id");
	        				if ( index >= 0 )
	        				{
	        					rowId = cursor.getString( index );
	        				}
		    				index = cursor.getColumnIndex("meta_key");
		    				if ( index >= 0 )
		    				{
		    					key = cursor.getString( index );
		    				}
		    				
		    				Log.d("solat_calc","id:"+rowId+" key:"+key+" val:"+text);
		    				// Rows with an empty value are skipped.
		    				if ( text.length() > 0 ) {
		    					 MixedArray obj = Pherialize.unserialize(text).toArray();
		    					 if(obj!=null) {
			    					 if ( obj.containsKey("id")) {
		   								mOpenHelper.save_meta_data("solat_calc",obj.getString("id"),text);
		   								// Entries already cached are not touched, so a changed row
		   								// only takes effect for ids not yet in file_list.
		   								CalcParam param = (CalcParam)file_list.get(obj.getString("id"));
		   								if ( param == null ) {
		   									
		   									if ( obj.containsKey("areacode")) {
		   										
		   										String area = obj.getString("areacode");
		   										
		   										// The areacode must have at least three characters
		   										// here; codes starting with "MY0" build no
		   										// CalcParam.
		   										if ( area != null && !area.substring(0, 3).equals("MY0") )
		   										{
		   				   	    					param = new CalcParam();
		   				   	    					param.id = obj.getString("id");
		   				   	    					param.ActiveWaktuStr = mOpenHelper.get_meta_data(param.id,"ActiveWaktuStr");
		   				   	    					param.ActivePreQuranWaktuStr = mOpenHelper.get_meta_data(param.id,"ActivePreQuranWaktuStr");
		   				   	    					param.ActivePreWaktuStr = mOpenHelper.get_meta_data(param.id,"ActivePreWaktuStr");
		   				   	    					param.ActiveLapseWaktuStr = mOpenHelper.get_meta_data(param.id,"ActiveLapseWaktuStr");
		   				   	    					param.ActiveSilenceLapseWaktuStr = mOpenHelper.get_meta_data(param.id,"ActiveSilenceLapseWaktuStr");
		   				   	    					
		   				   	    					param.areazone = area;
		   				   	    					param.lat = obj.getDouble("lat");
		   				   	    					param.lng = obj.getDouble("lng");
		   				   	    					
		   				   	    					param.countrycode = obj.getString("countrycode");
		   				   	    					// A missing country code counts as "MY", which is
		   				   	    					// kept.
		   				   	    					if(param.countrycode==null)
		   				   	    						param.countrycode = "MY";
		   				   	    					
		   				   	    					// only MY, SG and BN parameters are kept; others are deleted below
		   				   	    					if ( param.countrycode.equals("MY") || param.countrycode.equals("SG") || param.countrycode.equals("BN") ) {
		   				   	    						code=1;
		   				   	    					}
		   				   	    					else
		   				   	    						code=0;
		   				   	    					
		   				   	    					param.gmt_offset = obj.getDouble("gmt_offset");
		   				   	    					// calc_method defaults to 0; the offsets, juristic,
		   				   	    					// area_desc and topic keep the CalcParam defaults
		   				   	    					// when their keys are absent.
		   				   	    					if ( obj.containsKey("calc_method")) {
		   				   	    						param.calc_method = obj.getInt("calc_method");
		   				   	    					}
		   				   	    					else
		   				   	    						param.calc_method = 0;
		   				   	    					
		   				   	    					if ( obj.containsKey("subuh_offset")) {
			   				   	    						param.subuh_offset = obj.getInt("subuh_offset");
		   				   	    					}
		   				   	    					if ( obj.containsKey("syuruk_offset")) {
			   				   	    						param.syuruk_offset = obj.getInt("syuruk_offset");
		   				   	    					}
		   				   	    					
		   				   	    					if ( obj.containsKey("dhuha_offset")) {
			   				   	    						param.dhuha_offset = obj.getInt("dhuha_offset");
		   				   	    					}
		   				   	    					
		   				   	    					if ( obj.containsKey("zohor_offset")) {
			   				   	    						param.zohor_offset = obj.getInt("zohor_offset");
		   				   	    					}
		   				   	    					if ( obj.containsKey("asar_offset")) {
			   				   	    						param.asar_offset = obj.getInt("asar_offset");
		   				   	    					}
		   				   	    					if ( obj.containsKey("maghrib_offset")) {
			   				   	    						param.maghrib_offset = obj.getInt("maghrib_offset");
		   				   	    					}
		   				   	    					
		   				   	    					if ( obj.containsKey("isyak_offset")) {
			   				   	    						param.isyak_offset = obj.getInt("isyak_offset");
		   				   	    					}
		   				   	    					
		   				   	    					if ( obj.containsKey("juristic")) {
		   					   	    						param.juristic = obj.getDouble("juristic");
		   				   	    					}
		   				   	    					
		   				   	    					if ( obj.containsKey("area_desc")) {
		   				   	    						param.area_desc = obj.getString("area_desc");
		   				   	    					}
		   				   	    					
		   				   	    					if ( obj.containsKey("beta_topic")) {
		   				   	    						param.topic = obj.getString("beta_topic");
		   				   	    					}
		   				   	    					
		   				   	    					// The cache insert, or the delete of the source row
		   				   	    					// by its row id, runs under _mutex like the other
		   				   	    					// table writes.
		   				   	    					_mutex.lock();
		   				   	    					if ( code == 1 )
		   				   	    						file_list.put(obj.getString("id"), param);
		   				   	    					else
		   				   	    					{
		   				   	    						mOpenHelper.getWritableDB().execSQL("Delete from meta_data where id =?", new Object[] { rowId });
		   				   	    					}
		   				   	    					_mutex.unlock();
		   				   	    				}
		   								} 

		   							}
		   							}
		    					}
		    				}
	        				} while ( cursor.moveToNext() );
	        		}
	        		cursor.close();
	    		}
	}
	
	/**
	 * Periodic work, in this order: a first venue profile check once a venue id is known, playback
	 * of one queued call, a 30-minute event resync, a 15-second event and plugin check, and the
	 * session keep-alive logic. Each step is gated by its own timestamp or flag, so one call may
	 * do several steps or none.
	 */
	@Override
	public void TimerTick() {
			
		// First profile check. It runs once, start_interval after start, and only with a venue id.
		// Case 6 of service_handleMessage clears bCheckServer again when the profile fetch returns
		// nothing, which lets this check repeat.
		if ( !bCheckServer && System.currentTimeMillis() - mLastTime > start_interval && venueid.length() > 0 ) {
							Log.d(atag,"init: refresh: Time bCheckErver");
						mLastTime = System.currentTimeMillis();
						// With a stored profile, the flags are taken from it and it is broadcast
						// as update type 1 before any server fetch, so the screen starts from the
						// saved state.
						String result = mOpenHelper.get_meta_data("venue", "profile");
						if ( result.length() > 0 )
						{
							try {
									JSONObject returnedObj = new JSONObject(result);
									if(returnedObj.has("doctor_listing")) {
							        	if (returnedObj.optInt("doctor_listing")==1) {
							        		doctor_listing=true;
							        	}
							        	else
							        		doctor_listing=false;
									}
									else {
										doctor_listing=false;
									}
					        	
									// The doctor list plugin is added or removed at once to match
									// the stored flag.
									if ( doctor_listing ) {
										plugginManager.addDoctorListPluggin(venueid);
									}
									else {
										plugginManager.removePluggin("doctor_list");
									}
					        	
					        	if(returnedObj.has("printer_display_mode")) {
						        	if (returnedObj.optInt("printer_display_mode")==1) {
						        		printer_display_mode=true;
						        	}
						        	else
						        		printer_display_mode=false;
								}
								else
									printer_display_mode=false;
					        	
					        	if(returnedObj.has("mute_voice")) {
						        	if (returnedObj.optInt("mute_voice")==1) {
						        		mute_voice=true;
						        	}
						        	else
						        		mute_voice=false;
								}
								else
									mute_voice=false;
					        	
					        	if(returnedObj.has("queue_display_mode")) {
						        	if (returnedObj.optInt("queue_display_mode")==1) {
						        		queue_display_mode=true;
						        	}
						        	else
						        		queue_display_mode=false;
								}
								else
									queue_display_mode=false;
					        	
					        	if(returnedObj.has("disable_content")) {
						        	if (returnedObj.optInt("disable_content")==1) {
						        		disable_content=true;
						        	}
						        	else
						        		disable_content=false;
								}
								else
									disable_content=false;
					        	
					        	// The stored profile may move the queue server and the login id;
					        	// all three ids get the same login_id.
					        	if(returnedObj.has("queue_svr_ip")) {
					        		SignageApplication.serverIpAddress = returnedObj.optString("queue_svr_ip");
								}
					        	
					        	if(returnedObj.has("login_id")) {
					        		SignageApplication.TerminalID = returnedObj.optString("login_id");
					        		SignageApplication.UserID = returnedObj.optString("login_id");
					        		SignageApplication.DisplayID = returnedObj.optString("login_id");
								}
					        }
							catch (JSONException e) {
								
					        }
							
							
							Intent intent = new Intent("SERVICE_UPDATE");
							intent.putExtra("update_type",1);
							intent.putExtra("json", result);
							sendBroadcast(intent);
							
							// A server refresh is requested only while effective content is
							// enabled, and then the flag is brought up to date. For example, a
							// profile with disable_content 1 still triggers one more fetch before
							// the refreshes stop.
							if (!effective_disable_content) {
								chkServer.get_venue_profile(venueid);
								effective_disable_content = disable_content;
							}
							
							// After a stored profile has been handled the interval becomes 40
							// minutes (2,400,000 ms). The resync block sets it back to 10 s while
							// bCheckServer is false.
							start_interval = 40*60*1000; // every 40 minutes
							
						}
						else {
							// Without a stored profile this check only asks the server, and
							// disable_content is copied after the request.
							Log.d(atag,"init: effective_disable_content:"+effective_disable_content);
							if (!effective_disable_content) {
								Log.d(atag,"init: get_venue_profile");
								chkServer.get_venue_profile(venueid);
							}
							effective_disable_content = disable_content;
						}
						
						bCheckServer = true;
		}
		else if ( venueid.length() == 0 ) {
			// No venue id yet: reload it from meta_data on each tick until one appears.
			Log.d(atag,"init: load venueid:");
			venueid = mOpenHelper.get_meta_data("signage", "venueid");
			if (venueid.length() > 0) {
				SignageApplication.set_venueid(venueid);
			}
		}
		
		// Plays at most one queued call per tick, and only when no sound is playing and queue
		// display mode is on. The sound-playing flag is set before play_sound, so later ticks wait
		// until it is cleared again.
		if ( call_list.size() > 0 && !BravivexApplication.get_sound_playing() && queue_display_mode ) {
			  _mutex.lock();
			  
			  MixedArray obj = call_list.get(0);
			  if ( obj != null ) {
				  Log.d(atag,"timer: queue_num:"+obj.getArray(0).getInt("queue_num"));
				  BravivexApplication.set_sound_playing(true);
				  // The record's first element carries terminal_label, kaunter_name, queue_num and
				  // kaunter_id.
				  play_sound(obj.getArray(0).getString("terminal_label"),obj.getArray(0).getString("kaunter_name"), obj.getArray(0).getString("queue_num"),obj.getArray(0).getString("kaunter_id"),obj);
				  call_list.remove(0);
			  }
			  
			  _mutex.unlock();
			}
		  
		  // Full resync every 30 minutes (1,800,000 ms), or when command 3020 set resync_event. It
		  // only acts when no file download is running and the download queue is empty. Then tag
		  // goes back to 1, so the solat parameter chain restarts after the next event round.
		  // mLastTime moves on even when nothing was started.
		  if (  System.currentTimeMillis() - mLastTime > 1800000L ||  resync_event ) {
			  resync_event = false;
			  if ( !FileAsync.bloading && !chkServer.bloading && plugginManager.fileAsync.v.size() == 0 ) {
				  tag = 1;
					if ( !bCheckServer )
						start_interval = 10000;
					else {
						Log.d(atag,"timer: refresh: start get venue profile...");
						if (!effective_disable_content) 
							chkServer.get_venue_profile(venueid);
					}
			  }	  
			  mLastTime = System.currentTimeMillis();
		  }
	      
	    
	     long totalTimeInvoked = System.currentTimeMillis() - last_time_invoked;
	     
		  // Event and plugin check, every 15 seconds or at once when a plugin refresh was
		  // requested; diff2 is the number of seconds since the last plugin sync.
		  if ( System.currentTimeMillis() - mLastTime2 > 15*1000 || refresh_pluggin_now ) {
			  long diff2 = (System.currentTimeMillis()-plugginManager.last_sync)/1000;
			  
			  // The first check while connected arms reconnect, so later keep-alive failures
			  // re-register instead of logging in again.
			  if ( SignageApplication.connected && !reconnect )
			    	reconnect = true;
			  
			// Events counted in the last round trigger another sync_server round once downloads
			// are idle; plugin syncing waits until no events are pending.
			if ( total_event > 0 ) {
				if ( !FileAsync.bloading && !chkServer.bloading && plugginManager.fileAsync.v.size() == 0 ) {
					total_event = 0;
					if (!effective_disable_content) 
						chkServer.sync_server(venueid);
				}
				
				  mLastTime = System.currentTimeMillis();
			  }
			else {
				
				 if ( !effective_disable_content ) 
				 {
					 // A refresh of a single plugin key, requested by an /extrainfo message, runs
					 // only when the previous plugin query has finished. Otherwise
					 // refresh_pluggin_now stays set and the refresh is tried again on the next
					 // check.
					 if ( refresh_keyid.length() > 0  && refresh_pluggin_now  )
				    	{
							 plugginManager.last_sync = System.currentTimeMillis();
				            if ( plugginManager.query_done ){
				            	refresh_pluggin_now = false; 
				            	plugginManager.query_done=false;
				            	plugginManager.local_sync_only = false;
				            	plugginManager.firstSyncData(refresh_keyid,mUpdateHandler);
				            	refresh_keyid = "";
				            }
				    	}
					
				      // A full plugin sync runs after 10 minutes (600 s) with content enabled.
				      // last_sync is moved even when the previous query is still running, which
				      // postpones the next attempt by the full interval.
				      if ( diff2 > 10*60 || refresh_pluggin_now  ) {
				    	    plugginManager.last_sync = System.currentTimeMillis();
				            if ( plugginManager.query_done ){
				            	refresh_pluggin_now = false; 
				            	plugginManager.query_done=false;
				            	plugginManager.local_sync_only = false;
				            	plugginManager.firstSyncData(mUpdateHandler);
				            }
				      }
				 }
				 else
				 {
					 if ( refresh_keyid.length() > 0  && refresh_pluggin_now  )
				    	{
							 plugginManager.last_sync = System.currentTimeMillis();
				            if ( plugginManager.query_done ){
				            	refresh_pluggin_now = false; 
				            	plugginManager.query_done=false;
				            	plugginManager.local_sync_only = false;
				            	plugginManager.firstSyncData(refresh_keyid,mUpdateHandler);
				            	refresh_keyid = "";
				            }
				    	}
					 
					 
					  // With content disabled the interval is 15 minutes (900 s), and the sync is
					  // marked local_sync_only.
					  if ( diff2 > 15*60 || refresh_pluggin_now  ) {
						    plugginManager.last_sync = System.currentTimeMillis();
						    Log.d(atag,"timer:refresh: plugin_sync: second: query_done:"+plugginManager.query_done);
				            if ( plugginManager.query_done ){
				            	refresh_pluggin_now = false; 
				            	plugginManager.query_done=false;
				            	plugginManager.local_sync_only = true;
				            	plugginManager.firstSyncData(mUpdateHandler);
				            }
				      }
				 }
			}
			
			mLastTime2 = System.currentTimeMillis();
		  }
		  
		
		
		// Session keep-alive runs only with auto login and either local login or queue display
		// mode. Attempts are at least 15 seconds apart, measured from last_time_invoked, which
		// every attempt resets.
		if ( SignageApplication.auto_login && ( SignageApplication.get_enable_local_login() || queue_display_mode) ) {
			if ( !SignageApplication.connected ) {
				if ( totalTimeInvoked > 15000 ) {
					Log.d(atag,"timer:check_alive: listen socket invoked!:"+totalTimeInvoked/1000+"s total_event:"+total_event+" first_connect:"+first_connect+" fileAsync:"+FileAsync.bloading+" chkServer:"+chkServer.bloading+" v.Size:"+plugginManager.fileAsync.v.size()+" connect:"+SignageApplication.connected+" check_alive:"+SignageApplication.check_alive );
					// The first attempt always sends a Login. Later ones log in again only when no
					// listen thread exists; otherwise they re-register the display (queue mode) or
					// open a new listen session with ContinueLogin.
					if ( !first_connect ) {
						first_connect = true;
						last_time_invoked =  System.currentTimeMillis();
						SignageApplication.check_alive = false;
						Login();
					}
					else {
						if ( SignageApplication.ListenThread  == null ) {
							last_time_invoked =  System.currentTimeMillis();
							SignageApplication.check_alive = false;
							Login();
						}
						else {
							last_time_invoked =  System.currentTimeMillis();
							SignageApplication.check_alive = false;
							
							if ( queue_display_mode )
								RegisterDisplayTerminal();
							else
								ContinueLogin();
						}
					}
				}
			}
			else {
			
				// Connected but without a listen thread: log in again after the same 15-second
				// wait.
				if ( SignageApplication.ListenThread  == null ) {
					if ( totalTimeInvoked > 15000 ) {
						last_time_invoked =  System.currentTimeMillis();
						SignageApplication.check_alive = false;
						Login();
					}
				}
			}
			   
			if ( SignageApplication.ListenThread  != null ) {
				// Alive check after 300 s without listen-socket activity. CheckAlive sets
				// check_alive, and data arriving on the listen socket clears it and resets
				// last_time_invoked.
				if ( totalTimeInvoked > time_to_check && !SignageApplication.check_alive ) {
					
					Log.d(atag,"timer: check_alive: listen socket invoked!:"+totalTimeInvoked/1000+"s total_event:"+total_event+" fileAsync:"+FileAsync.bloading+" chkServer:"+chkServer.bloading+" v.Size:"+plugginManager.fileAsync.v.size()+" connect:"+SignageApplication.connected+" check_alive:"+SignageApplication.check_alive+" count:"+SignageApplication.ListenThread.iCount+"/"+SignageApplication.checkAliveInterval );
					CheckAlive();
			    	}
				
				
				// If check_alive is still set 10 s later (310 s in total), the session is treated
				// as dead. Example: socket errors backdate last_time_invoked by 307.5 s and set
				// check_alive, so this branch fires about 2.5 s afterwards.
				if (  SignageApplication.check_alive && totalTimeInvoked > ( time_to_check + wait_check) ) {
			    	last_time_invoked =  System.currentTimeMillis();
			    	SignageApplication.check_alive = false;
			    	// A session that was connected before is marked disconnected and restarted the
			    	// short way; otherwise a full Login is sent.
			    	if ( reconnect )
			    	{
			    		Log.d(atag,"timer: check_alive: Reconnecting...!");
			    		SignageApplication.setDisconnection();
			    		if ( queue_display_mode )
			    			RegisterDisplayTerminal();
			    		else
			    			ContinueLogin();
			    	}
			    	else {
				    	Login();
			    	}
				}
			}
		}
        
		
	}
	
	/**
	 * Runs at most once per database. Unless the doc/reset flag is "1", it resets this venue's
	 * specialist sync date and deletes its specialist rows so they are fetched again, then sets
	 * the flag.
	 */
	void reset_speacialist() {
		
		String reset = mOpenHelper.get_meta_data("doc", "reset");
		
		
		if ( !reset.equals("1") ) {
			mOpenHelper.save_meta_data("sync_date",venueid+"_specialist","2016-01-01");
			mOpenHelper.getWritableDB().execSQL("Delete from specialist where venueid=?", new Object[] { venueid });
			mOpenHelper.save_meta_data("doc", "reset", "1");
		}
	}

	/**
	 * Handles replies from the server client, the plugin manager and file syncs, keyed by msg.what
	 * and msg.arg1. Writes to the local tables happen under _mutex. Most replies also move
	 * mLastTime forward, which postpones TimerTick's resync, and several end a round by starting
	 * the next request.
	 */
	@Override
	public void service_handleMessage(Message msg){
		JSONObject json;
		JSONArray jArray;
		SQLiteDatabase schedulerDB;

		switch (msg.what) {
            // 4000 carries plugin manager results: arg1 1 is a plugin's whole result array, arg1 2
            // marks a plugin query as finished, and arg1 0 is one row.
            case 4000:
                switch(msg.arg1){
                    case 1:
                        ActifReferenceObject theObj = (ActifReferenceObject)msg.obj;
                        ActifPluggin t_pluggin = theObj.actifPluggin;
                        jArray = (JSONArray)theObj.obj;
                        // Doctor list results (cmdid 167) are not cached as a whole; their rows
                        // are stored one by one under arg1 0. Other plugins keep their whole array
                        // under pluggin/keyid.
                        if(t_pluggin.cmdid != 167){
                            _mutex.lock();
                            if(t_pluggin.cmdid != 350){
                                mOpenHelper.save_meta_data("pluggin", t_pluggin.keyid, jArray.toString());
                            }
                            else if(jArray.length() > 0){
                                // cmdid 350 only puts the first row's MessageDesc into scroll_text
                                // of the stored venue profile. Nothing changes when the array is
                                // empty or no profile is stored.
                                try {
                                    JSONObject line_json = jArray.getJSONObject(0);
                                    String profile = mOpenHelper.get_meta_data("venue", "profile");
                                    if(profile.length() > 0){
                                        JSONObject profileJSON = new JSONObject(profile);
                                        profileJSON.put("scroll_text", line_json.optString("MessageDesc"));
                                        mOpenHelper.save_meta_data("venue", "profile", profileJSON.toString());
                                    }
                                }catch (JSONException ex) {
                                }
                            }
                            _mutex.unlock();
                        }
                        break;
                    case 2:
                        theObj = (ActifReferenceObject)msg.obj;
                        t_pluggin = theObj.actifPluggin;

                        switch(t_pluggin.cmdid){
                            // When an event or video query finishes, the plugin query is marked
                            // done, which lets TimerTick start the next plugin sync.
                            case 400:
                            case 500:
                                plugginManager.query_done = true;
                            break;
                            // Doctor list finished. If rows came in and no download is running, a
                            // separate client asks for local eventPlugin data with this plugin
                            // attached; otherwise the manager's processWhenDone runs, as for other
                            // plugins.
                            case 167:
                                //check if all the doctor list images are cached into local storage
                                if(total_specialist > 0 && !plugginManager.fileAsync.bloading && !chkServer.bloading && plugginManager.fileAsync.v.size() == 0){
                                    total_specialist = 0;

                                    ChkServer specialistServer = new ChkServer(this, "https://www.server.example/", "apps");
                                    specialistServer.actifPluggin = t_pluggin;
                                    specialistServer.thread_safe = true;

                                    specialistServer.TAG = "sync_file";
                                    specialistServer.mHandler = mUpdateHandler;
                                    specialistServer.get_local_data("eventPlugin");

                                }
                                else
                                    plugginManager.processWhenDone(mUpdateHandler);
                            break;
                            default:
                                plugginManager.processWhenDone(mUpdateHandler);
                        }
                        break;
                    // arg1 0 is one row of a plugin result, handled according to the plugin's
                    // cmdid.
                    case 0:
                        theObj = (ActifReferenceObject)msg.obj;
                        if(theObj != null){
                            json = (JSONObject)theObj.obj;
                            Log.d(atag, "timer: refresh: plugin_sync: arg:" + msg.arg2 + " " + theObj.actifPluggin.keyid + ":" + json.toString() + " cmdid:" + theObj.actifPluggin.cmdid + " " + theObj.actifPluggin.line1_field);

                            switch (theObj.actifPluggin.cmdid) {
                                // 500 is an event row. It is upserted into events by eventid, and
                                // then its file is fetched or deleted. Active events get a missing
                                // file downloaded while content is allowed. Inactive events, and
                                // active ones while content or video is disabled, lose any local
                                // copy.
                                case 500:
                                    /*caching event files*/
                                    String lastsync = null;
                                    String fileloc = null;

                                    fileloc = json.optString("fileloc");
                                    lastsync = json.optString("last_sync");
                                    String eventid = json.optString("eventid");

                                    String event_status = json.optString("event_status");
                                    final long size = json.optLong("size");

                                    Log.d(atag, "timer: refresh: sync_image:" + fileloc + " last_sync:" + lastsync + " event_status:" + event_status + " size:" + size + " eventid:" + eventid);

                                    _mutex.lock();
                                    schedulerDB = mOpenHelper.getWritableDB();

                                    String venueid = this.venueid;
                                    String event_category = json.optString("event_category");
                                    String start_date = json.optString("start_date");
                                    String end_date = json.optString("end_date");
                                    String file_type = json.optString("file_type");
                                    int start_active_day = json.optInt("start_active_day");
                                    // A start_active_day of 0 is stored as 1, which makes the
                                    // display window open one day before start_date in the event
                                    // queries.
                                    if(start_active_day == 0)
                                        start_active_day = 1;
                                    int end_active_day = json.optInt("end_active_day");
                                    String sync_date = json.optString("last_sync");
                                    String event_name = json.optString("event_name");
                                    String event_desc = json.optString("event_desc");
                                    String details = json.toString();
                                    try {
                                        JSONObject detailsJSON = new JSONObject(details);
                                        detailsJSON.has("event_location");
                                    } catch (JSONException ex) {
                                        Log.d(atag, "timer: refresh: json:" + ex.getMessage() + " details:" + details);
                                    }
                                    ContentValues cv = new ContentValues();
                                    cv.put("venueid", venueid);
                                    cv.put("eventid", eventid);
                                    cv.put("category", event_category);
                                    cv.put("event_status", event_status);
                                    cv.put("file_type", file_type);
                                    cv.put("start_active_day", start_active_day);
                                    cv.put("end_active_day", end_active_day);
                                    cv.put("start_date", start_date);
                                    cv.put("end_date", end_date);
                                    cv.put("sync_date", sync_date);
                                    cv.put("event_name", event_name);
                                    cv.put("event_desc", event_desc);
                                    cv.put("fileloc", fileloc);
                                    cv.put("details", details);


                                    // Upsert by eventid: insert when no row has it, otherwise
                                    // update the first matching row by its id. The cursor is
                                    // closed on both paths, and the whole write runs under _mutex.
                                    String sql = "Select id from events where eventid=?";
                                    Log.d("sync_event", "eventid:" + eventid + " sql:" + sql);
                                    Cursor cursor = schedulerDB.rawQuery(sql, new String[]{eventid});
                                    if (cursor != null) {
                                        if (cursor.getCount() == 0) {
                                            cursor.close();
                                            Log.d(atag, "timer: refresh: eventid:" + eventid + " insert values:" + cv.toString());
                                            schedulerDB.insert("events", null, cv);
                                        } else {
                                            cursor.moveToFirst();
                                            int columnIndex = cursor.getColumnIndex("id");
                                            if (columnIndex >= 0) {
                                                int id = cursor.getInt(columnIndex);
                                                String filter = "id='" + id + "'";

                                                Log.d(atag, "timer: refresh: eventid:" + eventid + " update values:" + cv.toString() + " filter:" + filter);
                                                schedulerDB.update("events", cv, filter, null);
                                            }
                                            cursor.close();
                                        }
                                    }
                                    _mutex.unlock();

                                    if (event_status.equals("active") || event_status.equals("ACTIVE")) {
                                        if (disable_content || disable_video_content) {
                                            File path = BravivexApplication.get_external_path();
                                            String inactive_file = "uploads" + fileloc;
                                            File oldfile = new File(path, inactive_file);

                                            Log.d(atag, "timer: sync_data: video_sync: delete: inactive file exist3:" + oldfile.getAbsolutePath());
                                            if (oldfile.exists()) {
                                                oldfile.delete();
                                            }
                                        } else {
                                            File path = BravivexApplication.get_external_path();
                                            String active_file = "uploads" + fileloc;

                                            File oldfile = new File(path, active_file);

                                            // Downloads go through fileAsync from the queue server
                                            // address, under the venue's _local_image key with
                                            // type 500 and the expected size; files already
                                            // present are not fetched again.
                                            if (!oldfile.exists()) {
                                                plugginManager.fileAsync.do_svr_action("sync_image", eventid, SignageApplication.serverIpAddress, fileloc, venueid + "_local_image", "", true, 500, size);
                                            }
                                        }
                                    } else {
                                        File path = BravivexApplication.get_external_path();
                                        String inactive_file = "uploads" + fileloc;
                                        File oldfile = new File(path, inactive_file);

                                        Log.d(atag, "timer: sync_data: video_sync: delete: inactive file exist3:" + oldfile.getAbsolutePath());
                                        if (oldfile.exists()) {
                                            oldfile.delete();
                                        }
                                    }
                                    // The row's last_sync is saved as the plugin's sync point only
                                    // when the plugin syncs by last_sync. The key is keyid +
                                    // "_sync_" + venueid, the same form onCreate resets for local
                                    // video.
                                    if(theObj.actifPluggin.line1_field.equals("last_sync") && json.has("last_sync"))
                                        mOpenHelper.save_meta_data("last_sync", theObj.actifPluggin.keyid + "_sync_" + this.venueid, json.optString("last_sync"));
                                    break;
                                // 400 is a local video row. Each row is stored whole in meta_data
                                // under local_video_content_<venue>, keyed by filename; these are
                                // the rows onCreate's migration deletes.
                                case 400:
                                    /*caching video data*/
                                    String queue_model = "local_video_content_" + this.venueid;
                                    String filename = json.optString("filename");
                                    mOpenHelper.save_meta_data(queue_model, filename, json.toString());

                                    if (json.optString("astatus").equals("active")) {
                                        final long size1 = json.optLong("size");
                                        File f = BravivexApplication.get_external_path();
                                        String path = "uploads" + filename;
                                        File bm = new File(f, path);

                                        // A row flagged file_error 1 deletes the local file first,
                                        // so the exists check below fails and the file is
                                        // downloaded again in the same pass.
                                        if (json.has("file_error"))
                                            if (json.optInt("file_error") == 1) {
                                                Log.d(atag, "timer: sync_data: video_sync: delete: file_error:" + bm.getAbsolutePath());
                                                if (bm.exists())
                                                    bm.delete();
                                            }
                                        if (bm.exists() == false) {
                                            String local_path = "http://" + SignageApplication.serverIpAddress + filename;
                                            Log.d(atag, "timer: sync_data: video_sync: local_path:" + local_path + " size:" + size1);
                                            Log.d(atag, "timer: sync_data: video_sync: fileAsync.loading:" + plugginManager.fileAsync.bloading + " local_path:" + local_path);

                                            plugginManager.fileAsync.do_svr_action("video_sync", filename, SignageApplication.serverIpAddress, filename, this.venueid, "", true, 400, size1);
                                        } else {
                                            Log.d(atag, "timer: sync_data: video_sync: active file exist:" + bm.getAbsolutePath() + " size:" + size1);
                                        }
                                    } else {
                                        // Inactive videos lose their local file.
                                        File f = BravivexApplication.get_external_path();
                                        String path = "uploads" + filename;
                                        File bm = new File(f, path);
                                        Log.d(atag, "timer: sync_data: video_sync: delete: inactive file exist4:" + bm.getAbsolutePath());

                                        if (bm.exists())
                                            bm.delete();
                                    }

                                    // Video plugins sync by update_time, but the value saved is
                                    // still the row's last_sync.
                                    if(theObj.actifPluggin.line1_field.equals("update_time") && json.has("last_sync"))
                                        mOpenHelper.save_meta_data("last_sync", theObj.actifPluggin.keyid + "_sync_" + this.venueid, json.optString("last_sync"));
                                    break;
                                // 167 is one specialist row. It increments total_specialist and
                                // saves the row's sync value, read from the plugin's sync_field,
                                // as the venue's specialist sync date. It then queues the profile
                                // picture under /docprofile/ and upserts the specialist table by
                                // specialistid.
                                case 167:
                                    mLastTime = System.currentTimeMillis();
                                    if (json != null) {
                                        Log.d("timer", json.toString());
                                        total_specialist++;

                                        _mutex.lock();
                                        schedulerDB = mOpenHelper.getWritableDB();
                                        String specialist_sync_date = json.optString(theObj.actifPluggin.sync_field);

                                        mOpenHelper.save_meta_data("sync_date", this.venueid + "_specialist", specialist_sync_date);

                                        String specialist_venueid = json.optString("venueid");
                                        String name = json.optString("name");
                                        String specialistid = json.optString("id");
                                        String userid = json.optString("userid");
                                        String active_status = json.optString("active_status");
                                        String availability = json.optString("availability");
                                        String online = json.optString("online");
                                        String user_type = json.optString("user_type");
                                        String onlineStatus = json.optString("onlineStatus");
                                        String profile_pic = json.optString("docprofile");
                                        String profile_filename = "/docprofile/" + profile_pic;
                                        String details1 = json.toString();
                                        Log.d(atag, "timer: keyid:" + theObj.actifPluggin.keyid + " sync_field:" +
                                                theObj.actifPluggin.sync_field + " sync_val:" + specialist_sync_date);
                                        // The picture is fetched from the row's profile_url and
                                        // tagged with the specialist sync date.
                                        plugginManager.fileAsync.do_svr_action("specialist_sync", specialistid, json.optString("profile_url"),
                                                profile_filename, this.venueid + "_specialist", specialist_sync_date, false);

                                        ContentValues cv1 = new ContentValues();
                                        cv1.put("specialistid", specialistid);
                                        cv1.put("userid", userid);
                                        cv1.put("name", name);
                                        cv1.put("venueid", specialist_venueid);
                                        cv1.put("user_type", user_type);
                                        cv1.put("active_status", active_status);
                                        cv1.put("availability", availability);
                                        cv1.put("online", online);
                                        cv1.put("onlineStatus", onlineStatus);
                                        cv1.put("sync_date", specialist_sync_date);
                                        cv1.put("details", details1);


                                        // Upsert as for events, keyed by specialistid.
                                        String sql1 = "Select id from specialist where specialistid=?";
                                        cursor = schedulerDB.rawQuery(sql1, new String[]{specialistid});
                                        if (cursor != null) {
                                            if (cursor.getCount() == 0) {
                                                cursor.close();
                                                Log.d(atag, "insert:" + cv1.toString());
                                                schedulerDB.insert("specialist", null, cv1);
                                            } else {
                                                cursor.moveToFirst();
                                                int _id = cursor.getColumnIndex("id");
                                                if (_id >= 0) {
                                                    int id = cursor.getInt(_id);
                                                    String filter = "id='" + id + "'";
                                                    Log.d(atag, "update:" + cv1.toString());
                                                    schedulerDB.update("specialist", cv1, filter, null);
                                                }
                                                cursor.close();
                                            }
                                        }
                                        _mutex.unlock();

                                    }

                                    break;
                                // 161 and any other cmdid: if the plugin names a file field and
                                // the row has it, that file is queued as a stock image under the
                                // plugin's keyid; rows without it need nothing more.
                                case 161:
                            default:
                                if(theObj.actifPluggin.file_field != null && theObj.actifPluggin.file_field.length() > 0 && json.has(theObj.actifPluggin.file_field)){
                                    String file_name = json.optString(theObj.actifPluggin.file_field);

                                    if(theObj.actifPluggin.subfolder){
                                        // With subfolder set, the keyid becomes a folder: file
                                        // "/a.jpg" under keyid "news" becomes "/news/a.jpg",
                                        // fetched from /actif on the queue server unless the
                                        // plugin's link field gives another link.
                                        file_name = "/" + theObj.actifPluggin.keyid + file_name;
                                    }
                                    String fpath = "http://" + SignageApplication.serverIpAddress + "/actif" + file_name;
                                    String link = fpath;

                                    if(theObj.actifPluggin.link_field.length() > 0  && json.has(theObj.actifPluggin.link_field)){
                                        link = json.optString(theObj.actifPluggin.link_field);
                                    }

                                    String attach_field = "";
                                    // When the row has the attach field, the attach key is keyid +
                                    // "_" + that value; otherwise it stays empty.
                                    if(theObj.actifPluggin.attach_id.length() > 0  && json.has(theObj.actifPluggin.attach_id)){
                                        attach_field = theObj.actifPluggin.keyid + "_" + json.optString(theObj.actifPluggin.attach_id);
                                    }

                                    Log.d(atag, "timer: sync_data: stock image:" + file_name + " key:" + theObj.actifPluggin.keyid + " link:" + link + " attach_id:" + attach_field);
                                    plugginManager.fileAsync.do_svr_action("stock_image", attach_field,
                                            link, file_name, theObj.actifPluggin.keyid, "2017-01-01", false);

                                }
                            break;
                            }
                        }
                    break;

                }//switch(msg.arg1){
                break;
			// 6 is the venue profile reply. A non-null profile queues important-date logos,
			// updates the server address and login ids, sets the display flags, saves the profile,
			// applies language data and broadcasts it as update type 1. It then starts either the
			// solat data chain or an event sync. A null reply clears bCheckServer so TimerTick
			// checks again.
			case 6:
				JSONObject json1 = (JSONObject)msg.obj;
				String zone = "";
				boolean solat_time = false;
				if(json1 != null)
				{
					Log.d(atag, "init: GET_VENUE_PROFILE:" + json1.toString());

					try {
						// Each important date with logo_link and a non-empty logo_link_fileloc is
						// recorded under imp_date_logo and its logo is queued; a missing imp_dates
						// array ends the loop quietly.
						JSONArray new_events = json1.getJSONArray("imp_dates");
						for (int i = 0; i < new_events.length(); i++) {
							JSONObject event = new_events.getJSONObject(i);
                            if(event.has("logo_link")){
                                String imp_date_logo_fileloc = event.optString("logo_link_fileloc");
                                if(imp_date_logo_fileloc.length() > 0){
                                    mOpenHelper.save_meta_data("imp_date_logo", "logo_" + event.optString("id"), imp_date_logo_fileloc);
                                    plugginManager.fileAsync.do_svr_action("imp_date",  "imp_date_logo",
                                            event.optString("logo_link"), imp_date_logo_fileloc, "logo_" + event.optString("id"), "2017-01-01", false);
                                }
                            }
						}
					}catch (JSONException ex) {
					}

					// The queue server address and login id are also saved, so onCreate restores
					// them on the next start.
					if(json1.has("queue_svr_ip"))
					{
						SignageApplication.serverIpAddress = json1.optString("queue_svr_ip");
					
						mOpenHelper.save_meta_data("client", "ipaddress", json1.optString("queue_svr_ip"));
					}
					if(json1.has("login_id")){
						SignageApplication.TerminalID = json1.optString("login_id");
						SignageApplication.UserID = json1.optString("login_id");
						SignageApplication.DisplayID = json1.optString("login_id");

						mOpenHelper.save_meta_data("client", "terminalid", json1.optString("login_id"));
						mOpenHelper.save_meta_data("client", "userid", json1.optString("login_id"));
					}
					if(json1.has("enable_auto_start")){
						mOpenHelper.save_meta_data("signage", "enable_auto_start", json1.optString("enable_auto_start"));
					}
					// Flags missing from the profile are reset to false, unlike
					// set_option_setting, which keeps some old values.
					if(json1.has("printer_display_mode")){
						if(json1.optInt("printer_display_mode") == 1){
							printer_display_mode = true;
						}
						else{
							printer_display_mode = false;
						}
					}
					else{
						printer_display_mode = false;
					}
                    if(json1.has("mute_voice")){
                        if(json1.optInt("mute_voice") == 1){
                            mute_voice = true;
                        }
                        else{
                            mute_voice = false;
                        }
                    }
                    else{
                        mute_voice = false;
                    }
					if(json1.has("doctor_listing")){
						if(json1.optInt("doctor_listing") == 1){
							doctor_listing = true;
						}
						else{
							doctor_listing = false;
						}
					}
					else{
						doctor_listing = false;
					}

					if(json1.has("disable_content")){
						if(json1.optInt("disable_content") == 1){
							disable_content = true;
						}
						else{
							disable_content = false;
						}
					}
					else{
						disable_content = false;
					}

                    // The doctor list plugin follows the new doctor_listing flag at once.
                    if(doctor_listing)
                        plugginManager.addDoctorListPluggin(venueid);
                    else
                        plugginManager.removePluggin("doctor_list");

					if(json1.has("queue_display_mode")){
						if(json1.optInt("queue_display_mode") == 1){
							queue_display_mode = true;
						}
						else{
							queue_display_mode = false;
						}
					}
					else{
						queue_display_mode = false;
					}

					// The whole profile is saved, so TimerTick and the start commands later read
					// these flags from this stored copy.
					mOpenHelper.save_meta_data("venue", "profile", json1.toString());

					if(json1.has("solat_zone")){
						zone = json1.optString("solat_zone");
					}
					Log.d(atag, "init: check:1");
					// Language data needs both the language object and the lang_support array; if
					// either is missing, the JSONException is swallowed and nothing is set.
					if(json1.has("language")){
						Log.d(atag, "init: check:2");
						try {
							JSONObject context = json1.getJSONObject("language");
	        				if(context != null){
	        					Log.d(atag, "sync_event: check:3");
	        					JSONArray lang_supp = json1.getJSONArray("lang_support");
	        					mOpenHelper.set_language(context, lang_supp);
	        				}
						}catch (JSONException ex) {
						}
					}

					if(json1.has("solat_time"))
	            	{
	            		if(json1.optInt("solat_time") == 1)
	            			solat_time = true;
	            		else
	            			solat_time = false;
	            	}else
	            		solat_time = false;

					Log.d(atag, "init:" + json1.toString());
					int cmdid = 1;
            		// Broadcast as update type 1, the same type TimerTick uses for the stored
            		// profile.
            		Intent intent = new Intent("SERVICE_UPDATE");
            		intent.putExtra("update_type", cmdid);
            		intent.putExtra("json", json1.toString());
            		sendBroadcast(intent);
			
				}else{
					bCheckServer = false;
					Log.d(atag, "init: bCheckServer:" + bCheckServer);
					solat_time = false;
				}
				
				boolean init0 = false;
				Log.d(atag, "init: 1. zone=" + zone);
				// solat_time with a zone switches the preferences to that zone and broadcasts the
				// count of stored solat times for today as update type 799. It requests solat data
				// from the server unless more than 30 times are stored and reload/solat is already
				// set. For example, count 12 on a first run loads, while count 31 with reload "1"
				// skips.
				if(solat_time){
					Log.d(atag, "init: 2. zone=" + zone);
					if(zone.length() > 0)
					{
						Log.d(atag, "init: 3. zone=" + zone);
						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean("jakimtime", true);
						editor.putString("LOC_CODE", zone);
						editor.putString("CODE", zone);	
						editor.putBoolean("AUTOLOCATION", true);
						editor.commit();
						// The date is built as year-month-day with month and day padded to two
						// digits; for example month 3 and day 7 give "-03-07".
						Calendar calendar = Calendar.getInstance();
						int day_of_month = calendar.get(Calendar.DAY_OF_MONTH);
						int month = calendar.get(Calendar.MONTH) + 1;
						int year = calendar.get(Calendar.YEAR);
							
						String tmp1 = String.valueOf(month);
						if(tmp1.length() < 2)
							tmp1 = "0" + tmp1;
						String tmp2 = String.valueOf(day_of_month);
						if(tmp2.length() < 2)
							tmp2 = "0" + tmp2;
						String time_date = String.valueOf(year) + "-" + tmp1 + "-" + tmp2;
						int count = mOpenHelper.getSolatTimeCount(zone, time_date);
							
						int cmdid = 799;
						Intent intent = new Intent("SERVICE_UPDATE");
                		intent.putExtra("update_type", cmdid);
                		intent.putExtra("count", count);
                		sendBroadcast(intent);
                		
                		Log.d(atag, "init: mWaktuSolatList.solatcalc.use_jakim_time=true, count=" + String.valueOf(count) + " areazone:" + zone);
                		String last_reload = mOpenHelper.get_meta_data("reload", "solat");
                		boolean reload = false;
                		if(last_reload.length() == 0)
                			reload = true;
                		else if(last_reload.equals("0"))
                			reload = true;
                		if(count > 30 && reload == false){
                			
                		}
                		else{
                			mOpenHelper.save_meta_data("reload", "solat", "1");
                			
                    		// The solat request (83) carries the zone, and its reply starts the
                    		// event sync, so init0 keeps a second sync_server from starting here.
                    		chkServer.areacode = zone;
                    		chkServer.do_svr_action(83, null, null, true);
                    		mLastTime = System.currentTimeMillis();
                    		
                    		init0 = true;
                		}
                		
					
					}
					else{

						// solat_time without a zone turns zone-based times off and clears the
						// stored location code.
						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean("jakimtime", false);
						editor.putString("LOC_CODE", "");
						editor.putBoolean("AUTOLOCATION", true);
						editor.commit();
					}
				}
				// Unless the solat request was started, event syncing starts now with a fresh
				// counter.
				if(!init0){
					total_event = 0;
					Log.d(atag, "init: starting...");
                    Log.d(atag, "init: ...4");
					chkServer.sync_server(venueid);
					
					mLastTime = System.currentTimeMillis();
				}
				break;
			// 161 is the event sync: arg1 0 is one event row, and arg1 1 is the end of the round.
			case 161:
				switch(msg.arg1){
					case 0:
						mLastTime = System.currentTimeMillis();
						JSONObject json2 = (JSONObject)msg.obj;
						if(json2 != null)
						{
							// Rows with a count field add to total_event only when count > 0; rows
							// without one always do.
							if(json2.has("count")){
								if(json2.optInt("count") > 0)
									total_event++;
							}
							else
								total_event++;

							_mutex.lock();
							schedulerDB = mOpenHelper.getWritableDB();
						
							String eventid = json2.optString("eventid");
							Log.d(atag, "sync_event: eventid:" + eventid + " total_event:" + total_event + ":" + json2.toString());
							// This local venueid is the row's own venue and is what gets stored,
							// so rows for another venue are kept but never returned by the event
							// queries. this.venueid is still used for the sync date key and the
							// download keys.
							String venueid = json2.optString("venueid");
							String event_status = json2.optString("event_status");
							String event_category = json2.optString("event_category");
							String start_date = json2.optString("start_date");
							String end_date = json2.optString("end_date");

							
							String file_type = json2.optString("file_type");
							int start_active_day = json2.optInt("start_active_day");
							if(start_active_day == 0)
								start_active_day = 1;
							int end_active_day = json2.optInt("end_active_day");
							String sync_date = json2.optString("last_sync");
							// Each row overwrites the venue's sync date, so after a round it holds
							// the last row's last_sync.
							mOpenHelper.save_meta_data("sync_date", this.venueid, sync_date);

							String event_name = json2.optString("event_name");
							String event_desc = json2.optString("event_desc");
	                        String package_field = json2.optString("package");
	                        String promote_field = json2.optString("promote");

							String fileloc = json2.optString("fileloc");

							String details = json2.toString();
							
	                        // an event whose signage_display is not 1 is still stored, but its files are not fetched
	                        boolean display_content = true;
							try {
								JSONObject detailsJSON = new JSONObject(details);
								// Non-text events may carry a PHP-serialized event_location.
								// signage_display other than 1 keeps the row but skips its file.
								// An overlay with speakers queues the first speaker's image, and
								// every image item is queued as a stock image.
								if(!file_type.equals("text") && detailsJSON.has("event_location")){
									MixedArray config_data = Pherialize.unserialize(detailsJSON.optString("event_location")).toArray();
									if(config_data != null){
										if(config_data.containsKey("signage_display") && config_data.getInt("signage_display") != 1)
											display_content = false;

										if(config_data.containsKey("overlay") && config_data.getString("overlay").equals("1")
												&& config_data.containsKey("speakers")){
											MixedArray speakers = config_data.getArray("speakers");
											Log.d(atag, "speaker_list: size:" + speakers.size());
											if(speakers.size() > 0 && speakers.getArray(0).containsKey("fileloc")){
												String speaker_fileloc = speakers.getArray(0).getString("fileloc");
												String speaker_id = speakers.getArray(0).getString("speaker_id");
												String speaker_link = speakers.getArray(0).getString("link");
												String speaker_key = "speakerid" + speaker_id;
												Log.d(atag, "timer:" + speaker_key + " " + speaker_fileloc + " " + speaker_link);
												plugginManager.fileAsync.do_svr_action("speaker_sync", speaker_key, speaker_link,
														speaker_fileloc, "speaker_id", sync_date, false);
											}
										}
										if(config_data.containsKey("items")){
											MixedArray items = config_data.getArray("items");
											for(int i = 0; i < items.size(); i++){
												if(items.getArray(i).containsKey("type")
														&& items.getArray(i).getString("type").equals("image")){
													String item_fileloc = items.getArray(i).getString("fileloc");
													String item_file = items.getArray(i).getString("file");
													String attach_key = "attach_id_" + items.getArray(i).getString("attach_id");
													Log.d(atag, "timer: sync_data: stock image:" + items.getArray(i).getString("fileloc")
															+ " link:" + items.getArray(i).getString("file") + " attach_id:" + attach_key);
													plugginManager.fileAsync.do_svr_action("stock_image", attach_key,
															item_file, item_fileloc, "stock_images", "2017-01-01", false);
												}
											}
										}
									}
								}
							}catch (JSONException ex) {
								Log.d(atag, "sync_event: json:" + ex.getMessage() + " details:" + details);
							}
	                        Log.d(atag, "timer: sync_data: sync_event: eventid:" + eventid + " details:" + json2.optString("event_location") + " event_status:" + event_status);

	                        // Files are fetched only when the event can be displayed and content
	                        // and video are enabled: local videos from the queue server, other
	                        // non-text files from the row's file link when not already stored.
	                        // Text events have no file.
	                        if(display_content && !disable_content && !disable_video_content) {

	                            if (file_type.equals("local_video")) {

	                                String server_ip = SignageApplication.serverIpAddress;
	                                Log.d(atag, "timer: sync_data: sync_event: local_path:" + server_ip);
	                                Log.d(atag, "timer: sync_data: sync_event: fileAsync.loading:" + plugginManager.fileAsync.bloading + " local_path" + server_ip);
	                                plugginManager.fileAsync.do_svr_action("sync_event", eventid, server_ip, fileloc, this.venueid + "_venue", sync_date, true);

	                            } else if (!file_type.equals("text")) {
	                                File path = BravivexApplication.get_external_path();
	                                String tmp_fname = "uploads" + fileloc;

	                                File oldfile = new File(path, tmp_fname);
	                                if (!oldfile.exists()) {

	                                    plugginManager.fileAsync.do_svr_action("sync_event", eventid, json2.optString("file"), fileloc, this.venueid + "_venue", sync_date, false);

	                                }
	                            }
	                        }
							ContentValues cv = new ContentValues();
							cv.put("venueid", venueid);
							cv.put("eventid", eventid);
							cv.put("category", event_category);
							cv.put("event_status", event_status);
							cv.put("file_type", file_type);
							cv.put("start_active_day", start_active_day);
							cv.put("end_active_day", end_active_day);
							cv.put("start_date", start_date);
							cv.put("end_date", end_date);
							cv.put("sync_date", sync_date);
							cv.put("event_name", event_name);
							cv.put("event_desc", event_desc);
							cv.put("fileloc", fileloc);
	                        cv.put("package", package_field);
	                        cv.put("promote", promote_field);
							cv.put("details", details);
						
						
							// Same upsert by eventid as in the plugin event branch, with package
							// and promote as extra columns.
							String sql = "Select id from events where eventid=?";
							Log.d(atag, "sync_event: eventid:" + eventid + " sql:" + sql );
							Cursor cursor = schedulerDB.rawQuery(sql, new String[]{eventid});
							if(cursor != null)
							{
								if(cursor.getCount() == 0)
								{
									cursor.close();
									Log.d(atag, "sync_file: eventid:" + eventid + " insert values:" + cv.toString());
									schedulerDB.insert("events", null, cv);
								}else
								{
									cursor.moveToFirst();
		            	                              	 
									int columnIndex = cursor.getColumnIndex("id"); 
									if (columnIndex >= 0)
									{
										int id = cursor.getInt(columnIndex);
										String filter = "id='" + id + "'";
										Log.d(atag, "sync_event: eventid:" + eventid + " update values:" + cv.toString() + " filter:" + filter);
										schedulerDB.update("events", cv, filter, null);
									}
									cursor.close();
							    }				 
							 }           
							 _mutex.unlock();
						}
						break;
					// End of round: broadcast update type 161, then start another round at once if
					// rows arrived and no download is running, returning before the follow-up work
					// below.
					case 1:
						Intent intent = new Intent("SERVICE_UPDATE");
						intent.putExtra("update_type", 161);
						sendBroadcast(intent);

						if(total_event > 0 && !plugginManager.fileAsync.bloading){
							Log.d(atag, "sync_event:...2:total_event:" + total_event);
							total_event = 0;
							chkServer.sync_server(this.venueid);
							return;
						}

						// Follow-ups after a round without new rows: a hadith refresh every two
						// hours (7,200,000 ms), the solat parameter chain when tag is 1, and an
						// image query every two minutes if no worker is running.
						if(System.currentTimeMillis() - refresh_hadith_freq > 2 * 60 * 60000){
							new refreshHadith().execute();
						}
						
						// tag is 1 only after a reset, so the chain starts once per resync; each
						// reply moves it on through case 133.
						if(tag == 1){
							chkServer.get_solat_param(this.venueid, "Subuh", tag);
							mLastTime = System.currentTimeMillis();
						}

						if(System.currentTimeMillis() - refresh_image_query > 2 * 60000 && !querying_image){
							refresh_image_query = System.currentTimeMillis();
							querying_image = true;
							Log.d(atag, "1. once_start query image...");
							QueryEventDB db = new QueryEventDB(0);
							new Thread(db).start();
						}
						break;
				}
				break;
			// 83 means solat data is loaded. It broadcasts type 83, clears the event counter, and
			// starts an event sync unless this path started one in the last 5 minutes.
			case 83:
				Intent intent = new Intent("SERVICE_UPDATE");
				intent.putExtra("update_type", 83);
				sendBroadcast(intent);
				
				total_event = 0;
				
				if(System.currentTimeMillis() - last_sync_event > 5 * 60000){
					Log.d(atag, "sync_event: GET_SOLAT_DATA:...3");
		    		chkServer.sync_server(venueid);
		    		// last_sync_event and mLastTime get the same time.
		    		last_sync_event = mLastTime = System.currentTimeMillis();
				}
				
				break;
			// 133 carries solat parameters for the current tag. arg1 0 stores them and queues
			// their images. arg1 1 moves tag on and requests the next type: 2 Zohor, 3 Asar, 4
			// Maghrib, 5 Isyak, 6 Jumaat. At 7 the chain ends with a type 133 broadcast and a
			// plugin sync if the previous plugin query is done.
			case 133:
				switch(msg.arg1){
					case 0:
						JSONObject json_ = (JSONObject)msg.obj;
						Log.d(atag, "sync_event: GET_SPECIFIC_SOLAT_PARAM: tag:" + tag + " param:" + json_.toString());
						// tag decides which type a reply belongs to, so replies must arrive in
						// request order; a reply while tag is 7 or more is not stored.
						_mutex.lock();	
						switch(tag){
						case 1:
							get_solat_files(json_, "Subuh");
							mOpenHelper.save_meta_data("solat_param", "Subuh", json_.toString());
							break;
						case 2:
							get_solat_files(json_, "Zohor");
							mOpenHelper.save_meta_data("solat_param", "Zohor", json_.toString());
							break;
						case 3:
							get_solat_files(json_, "Asar");
							mOpenHelper.save_meta_data("solat_param", "Asar", json_.toString());
							break;
						case 4:
							get_solat_files(json_, "Maghrib");
							mOpenHelper.save_meta_data("solat_param", "Maghrib", json_.toString());
							break;
						case 5:
							get_solat_files(json_, "Isyak");
							mOpenHelper.save_meta_data("solat_param", "Isyak", json_.toString());
							break;
						case 6:
							get_solat_files(json_, "Jumaat");
							mOpenHelper.save_meta_data("solat_param", "Jumaat", json_.toString());
							break;
						}
						_mutex.unlock();
						break;
					case 1:
						tag++;
						switch(tag){
							case 2:
								chkServer.get_solat_param(venueid, "Zohor", tag);
								break;
							case 3:
								chkServer.get_solat_param(venueid, "Asar", tag);
								break;
							case 4:
								chkServer.get_solat_param(venueid, "Maghrib", tag);
			            		
								break;
							case 5:
								chkServer.get_solat_param(venueid, "Isyak", tag);
								break;
							case 6:
								chkServer.get_solat_param(venueid, "Jumaat", tag);
								break;
							
							case 7:
	                            Intent solatintent = new Intent("SERVICE_UPDATE");
	                            solatintent.putExtra("update_type", 133);
	                            sendBroadcast(solatintent);

	                            Log.d(atag, "sync_event: get doctor listing");

	                            if(plugginManager.query_done) {
	                                total_specialist = 0;
	                                plugginManager.query_done = false;
	                                plugginManager.firstSyncData(mUpdateHandler);
	                            }
	                            break;
						}
						mLastTime = System.currentTimeMillis();
						break;
				}
				break;
				
			// 167 is the specialist sync from the server client: arg1 1 ends a round, and arg1 0
			// is one row.
			case 167: 
				
				switch(msg.arg1){
					case 1:
						// If rows came in and no download is running, the doctor list plugin's
						// last_sync is set to now.
						if(total_specialist > 0 && !plugginManager.fileAsync.bloading)
						{
                            total_specialist = 0;

                            ActifPluggin t_pluggin = (ActifPluggin) plugginManager.pluggin_sync_list.get("doctor_list");
                            if(t_pluggin != null)
                                t_pluggin.last_sync = System.currentTimeMillis();

						}
						else if(total_specialist == 0){
							// The first end without rows switches to update_sync and sets
							// total_specialist to 1, so the next end of round takes the branch
							// above.
							if(sync_field.equals("update_sync") == false)
								total_specialist = 1;
							sync_field = "update_sync";
						}
						intent = new Intent("SERVICE_UPDATE");
						intent.putExtra("update_type", 167);
						sendBroadcast(intent);
						break;
					case 0:
						json = (JSONObject)msg.obj;
						mLastTime = System.currentTimeMillis();
						if(json != null){
							Log.d(atag, "sync:" + json.toString());
							total_specialist++;
							_mutex.lock();
							schedulerDB = mOpenHelper.getWritableDB();
							// The row's sync value is read from the current sync_field and stored
							// as its sync_date.
							String sync_date = json.optString(sync_field);

							String specialist_venueid = json.optString("venueid");
							String name = json.optString("name");
							String specialistid = json.optString("id");
							String userid = json.optString("userid");
							String active_status = json.optString("active_status");
							String availability = json.optString("availability");
							String online = json.optString("online");
							String user_type = json.optString("user_type");
							String onlineStatus = json.optString("onlineStatus");
							String profile_pic = json.optString("docprofile");
							String profile_filename = "/docprofile/" + profile_pic;
							String details = json.toString();

							plugginManager.fileAsync.do_svr_action("specialist_sync", specialistid,
									json.optString("profile_url"), profile_filename, this.venueid + "_specialist", sync_date, false);

							ContentValues cv = new ContentValues();
							cv.put("specialistid", specialistid);
							cv.put("userid", userid);
							cv.put("name", name);
							cv.put("venueid", specialist_venueid);
							cv.put("user_type", user_type);
							cv.put("active_status", active_status);
							cv.put("availability", availability);
							cv.put("online", online);
							cv.put("onlineStatus", onlineStatus);
							cv.put("sync_date", sync_date);
							cv.put("details", details);

							
							String sql = "Select id from specialist where specialistid=?";
							Cursor cursor = schedulerDB.rawQuery(sql, new String[]{specialistid});
							if(cursor != null){
								if(cursor.getCount() == 0)
								{
									cursor.close();
									Log.d("insert", cv.toString());
									schedulerDB.insert("specialist", null, cv);
								}else
								{
									cursor.moveToFirst();
		            	                              	 
									int columnIndex = cursor.getColumnIndex("id"); 
									if (columnIndex >= 0)
									{
										int id = cursor.getInt(columnIndex);
	 						        	            
										String filter = "id='" + id + "'";		 						       
										Log.d("update", cv.toString());
										schedulerDB.update("specialist", cv, filter, null);
									}
									cursor.close();
							    }				 
							 }           
							 if(json.has("update_sync")){
								 
							 }
							_mutex.unlock();
						}
					break;
				}
				
				break;
			// 2600 with arg1 100: a QOS image download finished. The stored qos_mode entry named
			// by the message's id is read again and, if its file is present under uploads, handed
			// to get_qos_image.
			case 2600:
				if(msg.arg1 == 100){
					String qos_id = ((JSONObject)msg.obj).optString("id");
					String qos_data = mOpenHelper.get_meta_data("qos_mode", qos_id);
					try {
						JSONObject qos_json = new JSONObject(qos_data);
						String qos_fileloc = "/" + qos_json.optString("fileloc");
						File qos_path = SignageApplication.get_external_path();
						File qos_file = new File(qos_path, "uploads" + qos_fileloc);
						if(qos_file.exists()){
							plugginManager.get_qos_image(qos_file, qos_json);
						}
					}catch (JSONException ex) {
					}
				}
				break;
        }
	}

    /**
     * Records one image setting for a solat type and queues its files. id_type is solat_type + "_"
     * + image_type, or image_type alone for the generic set. For example, ("backgnd", "Zohor")
     * uses the keys Zohor_backgnd_params, Zohor_backgnd_fileloc and right_mode_Zohor_backgnd.
     * Missing _params are stored as empty, and right_mode defaults to "0".
     */
    void get_solat_file(final JSONObject jso, final String image_type, final String solat_type) {
        String id_type = solat_type + "_" + image_type;
        if (solat_type.length() == 0)
            id_type = image_type;

        String backgnd = id_type + "_params";
        if (jso.has(backgnd)) {

            String backgnd_str = jso.optString(backgnd);

            Log.d(atag, "backgnd_params:" + backgnd + ":" + backgnd_str);
            if (backgnd_str.length() > 0) {

                // The _params value is a PHP-serialized list; each element must be an array, image
                // elements are downloaded, and elements without a type are only logged.
                MixedArray array = Pherialize.unserialize(backgnd_str).toArray();
                Log.d(atag, "backgnd_params: size:" + array.size());


                for (int i = 0; i < array.size(); i++) {
                    Log.d(atag, "backgnd_params:" + i + ":" + array.getArray(i).toString());
                    if (array.getArray(i).containsKey("type")) {
                        String type = array.getArray(i).getString("type");
                        Log.d(atag, "backgnd_params" + i + ": type:" + type);

                        if (type.equals("image")) {
                            String file_name = array.getArray(i).getString("fileloc");
                            String link = array.getArray(i).getString("file");
                            String attach_id = array.getArray(i).getString("attach_id");

                            Log.d(atag, "backgnd_params: sync_data: solat_param: image file:"
                                    + array.getArray(i).getString("fileloc") +
                                    " link:" + array.getArray(i).getString("file"));
                            plugginManager.fileAsync.do_svr_action("backgnd_params", attach_id, link, file_name,
                                    venueid + "_backgnd", "2017-01-01", false);
                        }
                    } else {
                        Log.d(atag, "backgnd_params: type:" + "notexist");
                    }
                }
            }
            mOpenHelper.save_meta_data("solat_params", backgnd, backgnd_str);
        } else {
            mOpenHelper.save_meta_data("solat_params", backgnd, "");
        }

        String key_name = id_type + "_fileloc";
        String src_img_str = jso.optString(key_name);
        mOpenHelper.save_meta_data("solat_file", id_type, src_img_str);
        Log.d(atag, "init: solat_file key:" + id_type + " file:" + src_img_str);
        String right_mode = "right_mode_" + id_type;
        if (jso.has(right_mode)) {
            Log.d(atag, "rmode: save:" + "right_mode" + ":" + id_type + ":" + jso.optString(right_mode));
            mOpenHelper.save_meta_data("right_mode", id_type, jso.optString(right_mode));
        } else {
            mOpenHelper.save_meta_data("right_mode", id_type, "0");
        }

        // The main file is fetched from the link stored under id_type itself, into the path given
        // by the _fileloc entry.
        plugginManager.fileAsync.do_svr_action("solat_param", id_type, jso.optString(id_type),
                src_img_str, venueid + "_solat", "2017-01-01", false);
    }

    /**
     * Processes the generic settings first and the type-specific ones after. The generic keys do
     * not include the type, so every solat type's reply writes them again.
     */
    void get_solat_files(final JSONObject jso, final String solat_type) {
        // Generic images first, then the ones specific to this solat type
        if (jso.has("backgnd"))
            get_solat_file(jso, "backgnd", "");
        if (jso.has("prior_solat"))
            get_solat_file(jso, "prior_solat", "");
        if (jso.has("during_azan"))
            get_solat_file(jso, "during_azan", "");
        if (jso.has("iqamah"))
            get_solat_file(jso, "iqamah", "");
        if (jso.has("solat"))
            get_solat_file(jso, "solat", "");

        if (jso.has(solat_type + "_backgnd"))
            get_solat_file(jso, "backgnd", solat_type);
        if (jso.has(solat_type + "_prior_solat"))
            get_solat_file(jso, "prior_solat", solat_type);
        if (jso.has(solat_type + "_during_azan"))
            get_solat_file(jso, "during_azan", solat_type);
        if (jso.has(solat_type + "_iqamah"))
            get_solat_file(jso, "iqamah", solat_type);
        if (jso.has(solat_type + "_solat"))
            get_solat_file(jso, "solat", solat_type);
    }

    /**
     * Sends two messages to every bound client: what 3 with the value in arg1, and what 4 with the
     * string "ab<value>cd", so 7 gives "ab7cd". Clients that fail with RemoteException are
     * dropped.
     */
    private void sendMessageToUI(int intvaluetosend) {
        for (int i = mClients.size() - 1; i >= 0; i--) {
            try {
                // Send data as an Integer
                mClients.get(i).send(Message.obtain(null, 3, intvaluetosend, 0));

                //Send data as a String
                Bundle b = new Bundle();
                b.putString("str1", "ab" + intvaluetosend + "cd");
                Message msg = Message.obtain(null, 4);
                msg.setData(b);
                mClients.get(i).send(msg);
            } catch (RemoteException e) {
                // The client is dead. Remove it from the list;
                // we are going through the list from back to front
                // so this is safe to do inside the loop.
                mClients.remove(i);
            }
        }
    }

    /**
     * Sends a new Message with only what set to every bound client, dropping dead ones; walking
     * from the end keeps the indexes valid after a removal.
     */
    public void sendEmptyMessage(int what) {
        for (int i = mClients.size() - 1; i >= 0; i--) {
            try {
                Message msg = new Message();
                msg.what = what;
                mClients.get(i).send(msg);
            } catch (RemoteException e) {
                // The client is dead. Remove it from the list;
                // we are going through the list from back to front
                // so this is safe to do inside the loop.
                mClients.remove(i);
            }
        }
    }

    /**
     * Entry point for every Chattext item received on the TCP session; what tells where the item
     * came from, as a command id, a process id or a code such as 998, 102 or 107. The command
     * prefixes are checked in turn and several may apply. Only a /call with a payload is marked
     * handled; every other item is copied and forwarded to the bound clients with the same what.
     */
    public void sendAMessage(Chattext cht, int what) {
        boolean handled = false;
        // Any received item resets the listen thread's idle counter.
        setCounter(0);

        // /extrainfo needs at least one character after "/extrainfo " and applies only in queue
        // display or local login mode. Room names the kind of data and Text from index 11 holds
        // its value; for example "/extrainfo news" with Room refresh_pluggin_now queues a refresh
        // of plugin key "news".
        if (cht.Text.length() >= 12 && (queue_display_mode == true ||
                SignageApplication.get_enable_local_login() == true)) {
            if (cht.Text.substring(0, 10).equals("/extrainfo")) {
                if (cht.Room.equals("refresh_pluggin_now")) {
                    refresh_pluggin_now = true;
                    refresh_keyid = cht.Text.substring(11);
                    Log.d(atag, "timer: refresh: refresh_pluggin_now:" + refresh_pluggin_now);
                }
                // memo saves the sender's availability and updates its UserStatus, stamping
                // last_time_changed only when the value changed; an unknown sender gets a new
                // UserStatus.
                if (cht.Room.equals("memo")) {

                    _mutex.lock();
                    // The status map and meta_data are updated under _mutex.
                    UserStatus userstat = SignageApplication.get_user_status(cht.Fromid);
                    String availability = cht.Text.substring(11);
                    mOpenHelper.save_meta_data(cht.Fromid, "availability", availability);

                    if (userstat != null) {
                        if (!availability.equals(userstat.availability)) {
                            userstat.availability = availability;
                            userstat.last_time_changed = System.currentTimeMillis();
                        }
                    } else {
                        userstat = new UserStatus();
                        userstat.user_id = cht.Fromid;
                        userstat.availability = availability;
                        userstat.last_time_changed = System.currentTimeMillis();
                        SignageApplication.set_user_status(userstat);

                    }
                    Log.d(atag, "local_msg: first: avail:" + availability + " userid:" + cht.Fromid);
                    userstat = SignageApplication.get_user_status(cht.Fromid);
                    if (userstat != null) {
                        Log.d(atag, "local_msg: first: avail2:" + userstat.availability + " userid:" + cht.Fromid);
                    }
                    _mutex.unlock();


                } else if (cht.Room.equals("terminal_label")) {

                    // terminal_label is saved for the sender and copied into an existing
                    // UserStatus; no status is created here.
                    _mutex.lock();
                    UserStatus userstat = SignageApplication.get_user_status(cht.Fromid);
                    String terminal_label = cht.Text.substring(11);
                    mOpenHelper.save_meta_data(cht.Fromid, "terminal_label", terminal_label);

                    if (userstat != null) {
                        if (!terminal_label.equals(userstat.terminal_label)) {
                            userstat.terminal_label = terminal_label;
                        }
                    }
                    _mutex.unlock();
                }
            }
        }

        // /QPTICKET with a payload prints its bytes. It uses the USB printer, writing Size bytes,
        // when the printer's status is non-negative, and otherwise the device Printer, which is
        // closed afterwards. Any error is logged and swallowed.
        if (cht.Text.length() >= 9 && cht.Size > 0) {
            if (cht.Text.substring(0, 9).equals("/QPTICKET")) {
                Printer printer = null;
                try {
                    byte[] byteArray = cht.ByteArray.toByteArray();

                    if (usbPrinter == null) {
                        usbPrinter = new UsbPrinter(this);
                        usbPrinter.initPrinter();
                    }

                    int printerStatus = usbPrinter.getPrinterStatus();
                    if (printerStatus >= 0) {
                        /**
                         * 往打印机发送数据
                         */
                        usbPrinter.writePort(byteArray, cht.Size);
                    } else {

                        //Get Printer instance
                        printer = Printer.newInstance();

                        //write byte[] data to printer
                        printer.getOutputStream().write(byteArray);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    Log.e("print", t.getMessage());
                } finally {
                    if (printer != null) {
                        printer.close();
                    }
                }
            }
        }

        // /ANDROID_PRINT prints the same way as /QPTICKET.
        if (cht.Text.length() >= 14 && cht.Size > 0) {
            if (cht.Text.substring(0, 14).equals("/ANDROID_PRINT")) {
                Printer printer = null;
                try {
                    byte[] byteArray = cht.ByteArray.toByteArray();



                    if (usbPrinter == null) {
                        usbPrinter = new UsbPrinter(this);
                        usbPrinter.initPrinter();
                    }

                    int printerStatus = usbPrinter.getPrinterStatus();
                    if (printerStatus >= 0) {
                        /**
                         * 往打印机发送数据
                         */
                        usbPrinter.writePort(byteArray, cht.Size);
                    } else {

                        //Get Printer instance
                        printer = Printer.newInstance();

                        //write byte[] data to printer
                        printer.getOutputStream().write(byteArray);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    Log.e(atag, "print:" + t.getMessage());
                } finally {
                    if (printer != null) {
                        printer.close();
                    }
                }
            }
        }
        Intent intent;

        // /server_time: Room holds the server time offset in seconds, used by the event queries
        // when offset mode is on, and To holds the department name, which is saved. Room must be
        // an integer or valueOf throws.
        if (cht.Text.length() >= 12) {
            if (cht.Text.substring(0, 12).equals("/server_time")) {
                plugginManager.offset_second = Integer.valueOf(cht.Room);

                Department = cht.To;
                mOpenHelper.save_meta_data("department", "name", Department);
                intent = new Intent("SERVICE_UPDATE");
                intent.putExtra("update_type", 124);
                intent.putExtra("offset_second", cht.Room);
                sendBroadcast(intent);
            }
        }
        // /device_cmd: the payload is JSON. getService returns null in this class, so no service
        // is started here, and restart_device is only logged.
        if (cht.Text.length() >= 11) {
            if (cht.Text.substring(0, 11).equals("/device_cmd")) {

                Log.d(atag, "timer: refresh: sendAMessage:7: what:" + what + " txt:" + cht.Text + " Size:" + cht.Size +
                        " From:" + cht.Fromid + " To:" + cht.To + " rm:" + cht.Room + " mode:" + cht.Mode +
                        " status:" + cht.Status);

                byte[] byteArray = cht.ByteArray.toByteArray();

                String bytestr = new String(byteArray);
                Log.d("device_cmd", bytestr);
                try {
                    JSONObject jso = new JSONObject(bytestr);
                    intent = getService();
                    if (intent != null) {
                        intent.putExtra("id", jso.optInt("id"));
                        intent.putExtra("json", jso.toString());
                        intent.putExtra("meta_value", jso.optString("meta_value"));

                        startService(intent);
                    }

                    if (jso.has("restart_device")) {
                        String action_type = jso.optString("restart_device");
                        Log.d(atag, "device_cmd: restart_device:" + action_type);

                    }
                } catch (JSONException e) {
                    Log.d("device_cmd", e.getMessage());
                }
            }
        }

        // /ward_info refreshes bed info while QOS mode and ward info are both on.
        if (cht.Text.length() >= 10) {
            if (cht.Text.substring(0, 10).equals("/ward_info")) {
                if (plugginManager.qos_mode && plugginManager.ward_info) {
                    new refreshQOS().execute();
                }
            }
        }

        // /qosid sets the QOS user (Fromid), display group (Room) and service id (To), then
        // refreshes if QOS mode is on.
        if (cht.Text.length() >= 6) {
            if (cht.Text.substring(0, 6).equals("/qosid")) {
                plugginManager.qosid = cht.Fromid;
                plugginManager.DisplayGroup = cht.Room;
                plugginManager.QOSServiceID = cht.To;
                if (plugginManager.qos_mode) {
                    new refreshQOS().execute();
                }
            }
        }

        // /display_group updates the QOS user only when Room names this display's group.
        if (cht.Text.length() >= 14) {
            if (cht.Text.substring(0, 14).equals("/display_group")) {
                if (plugginManager.DisplayGroup.equals(cht.Room)) {
                    plugginManager.qosid = cht.Fromid;
                    if (plugginManager.qos_mode) {
                        new refreshQOS().execute();
                    }
                }
            }
        }

        // /service_button, with printer and queue display modes on, sends the button data as a
        // one-element JSON array with update type 125. With Status 1 the Text is split on
        // whitespace: the first token is the command itself, the second becomes Alias and the
        // third Alias_Num. For example, "/service_button John 12" gives Alias John and Alias_Num
        // 12.
        if (cht.Text.length() >= 15 ) {
            if (cht.Text.substring(0, 15).equals("/service_button") &&
                    printer_display_mode && queue_display_mode) {
                JSONArray myarray = new JSONArray();
                JSONObject jsonobj = new JSONObject();
                try {
                    jsonobj.put("Service", cht.Room);
                    jsonobj.put("Title", cht.To);
                    jsonobj.put("Mode", cht.Fromid);

                    String title = "", name = "", alias_num = "";
                    if (cht.Status == 1) {
                        String TempCmdSet = cht.Text;
                        StringTokenizer st = new StringTokenizer(TempCmdSet);
                        if (st.hasMoreElements()) {
                            title = (String) st.nextElement();
                            if (st.hasMoreElements()) {
                                name = (String) st.nextElement();
                                if (st.hasMoreElements()) {
                                    alias_num = (String) st.nextElement();

                                }
                            }
                        }
                    }

                    jsonobj.put("Alias", name);
                    jsonobj.put("Alias_Num", alias_num);
                    myarray.put(jsonobj);

                    Log.d("Alias", jsonobj.toString());
                    intent = new Intent("SERVICE_UPDATE");
                    intent.putExtra("update_type", 125);
                    intent.putExtra("jarray", myarray.toString());
                    sendBroadcast(intent);
                } catch (JSONException e) {
                }
            }
        }

        // /call in queue display mode: a Mode 1 payload is a PHP-serialized call record, stamped
        // with time_start and queued in call_list for TimerTick to play. Payloads with other modes
        // are dropped, but the item is still marked handled.
        if (cht.Text.length() >= 5 && queue_display_mode) {
            if (cht.Text.substring(0, 5).equals("/call")) {
                if (cht.Size > 0) {
                    byte[] byteArray = cht.ByteArray.toByteArray();
                    try {
                        String bytestr = new String(byteArray, "UTF-8");
                        Log.d(atag, "playsound:" + bytestr);

                        if (cht.Mode == 1) {
                            MixedArray array = Pherialize.unserialize(bytestr).toArray();
                            if (array != null) {
                                _mutex.lock();
                                array.put("time_start", System.currentTimeMillis());
                                call_list.add(array);

                                Log.d(atag, "playsound: queue_num:" + array.getArray(0).getInt("queue_num"));
                                _mutex.unlock();
                            }
                        }
                        handled = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Unhandled items are copied field by field, payload included, so each client receives its
        // own Chattext; failing clients are removed.
        if (!handled) {
            for (int i = mClients.size() - 1; i >= 0; i--) {
                try {
                    Chattext newcht = new Chattext("");
                    newcht.command_id = cht.command_id;
                    newcht.Fromid = cht.Fromid;
                    newcht.Mode = cht.Mode;
                    newcht.Room = cht.Room;
                    newcht.Size = cht.Size;
                    newcht.Status = cht.Status;
                    newcht.Text = cht.Text;
                    newcht.To = cht.To;
                    if (newcht.Size > 0) {
                        byte[] byteArray = cht.ByteArray.toByteArray();
                        try {
                            newcht.ByteArray.write(byteArray);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                    Message msg = new Message();
                    msg.what = what;
                    msg.obj = newcht;

                    mClients.get(i).send(msg);
                } catch (RemoteException e) {
                    // The client is dead. Remove it from the list;
                    // we are going through the list from back to front
                    // so this is safe to do inside the loop.
                    mClients.remove(i);
                }
            }
        }
    }

    /**
     * Stops a listen thread from outside. It sets exit_thread and, only if a read selector exists,
     * wakes the selector so the blocked select returns and sees the flag, then clears cThread and
     * interrupts the old thread. Threads without a running cThread are left alone.
     */
    public static synchronized void stopThread(ListenClientThread athread) {
        if (athread != null) {
            if (athread.cThread != null) {
                athread.exit_thread = true;

                if (athread.readSelector != null) {
                    Thread aThread = athread.cThread;

                    athread.readSelector.wakeup();
                    // cThread is cleared before the interrupt, so startThread could start this
                    // object again.
                    athread.cThread = null;
                    aThread.interrupt();
                }
            }
        }
    }

    public void RegisterQueueTerminal() {
        ListenClientThread ATempListenThread = new ListenClientThread();

        ATempListenThread.LocalCht.command_id = 450;

        if (SignageApplication.QOSUserID.length() > 0) {
            ATempListenThread.LocalCht.Text = "/*registerm " + SignageApplication.TerminalID + " " + SignageApplication.QOSUserID;
        } else {
            ATempListenThread.LocalCht.Text = "/*registerm " + SignageApplication.TerminalID;
        }

        ATempListenThread.LocalCht.Fromid = SignageApplication.UserID;
        ATempListenThread.LocalCht.To = "COUNTER";
        ATempListenThread.LocalCht.Room = "COUNTER";
        ATempListenThread.IPAddress = SignageApplication.serverIpAddress;
        ATempListenThread.init = true;

        Thread newcThread = new Thread(ATempListenThread);
        ATempListenThread.ThreadID = newcThread.getId();
        newcThread.start();
    }

    /**
     * Replaces the global listen thread with a new one that sends /version <app version> as
     * command 101 and then stays connected, reading the items the server pushes. last_time_invoked
     * is reset, so TimerTick waits before its next attempt.
     */
    public void ContinueLogin() {
        last_time_invoked = System.currentTimeMillis();

        // The old listen thread is stopped first; it closes its own resources when it leaves its
        // read loop.
        stopThread(SignageApplication.ListenThread);
        SignageApplication.ListenThread = new ListenClientThread();
        SignageApplication.ListenThread.LocalCht.command_id = 101;
        SignageApplication.ListenThread.LocalCht.Mode = 0;
        SignageApplication.ListenThread.LocalCht.Text = "/version " + getAppVersionName();
        SignageApplication.ListenThread.LocalCht.Fromid = SignageApplication.UserID;
        SignageApplication.ListenThread.listen_thread = true;
        // process_id 146 matches SET_LISTEN_CLIENT; listen_block comes from the application
        // setting.
        SignageApplication.ListenThread.process_id = 146;
        SignageApplication.ListenThread.listen_block = SignageApplication.listen_block;
        SignageApplication.ListenThread.IPAddress = SignageApplication.serverIpAddress;
        startThread(SignageApplication.ListenThread);
    }

    /**
     * A missing package entry becomes a RuntimeException.
     */
    private String getAppVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Stops the listen thread and sends a one-shot /!registerm request for UserID, with the device
     * id in To and the device's local time in Room. process_id 135 matches
     * REGISTER_DISPLAY_TERMINAL, and init makes a Status 1 reply update the ids.
     */
    public void RegisterDisplayTerminal() {
        last_time_invoked = System.currentTimeMillis();
        if (SignageApplication.ListenThread != null) {
            stopThread(SignageApplication.ListenThread);
        }

        Log.d(atag, "server_time: register display term..."+ ":"+String.format("%d", System.currentTimeMillis()) +
        " deviceid:"+SignageApplication.getDeviceId(this));
        ListenClientThread ATempListenThread = new ListenClientThread();

        ATempListenThread.LocalCht.command_id = 450;

        ATempListenThread.LocalCht.Text = "/!registerm " + SignageApplication.UserID;

        ATempListenThread.LocalCht.Fromid = SignageApplication.UserID;
        ATempListenThread.LocalCht.To = SignageApplication.getDeviceId(this);

        Calendar cal = Calendar.getInstance();
        final TimeZone tz = TimeZone.getDefault();
        final Date now = new Date();

        // Local time in seconds
        int offset = tz.getOffset(now.getTime())/1000;
        // Room is the epoch time in seconds plus the zone offset at this instant; for example
        // 1,000,000,000 s at UTC+8 (an offset of 28,800 s) gives "1000028800".
        ATempListenThread.LocalCht.Room = String.format("%d", System.currentTimeMillis() / 1000 + offset);

        ATempListenThread.init = true;
        ATempListenThread.IPAddress = SignageApplication.serverIpAddress;
        ATempListenThread.process_id = 135;

        Thread newcThread = new Thread(ATempListenThread);
        ATempListenThread.ThreadID = newcThread.getId();
        newcThread.start();

    }

    /**
     * Starts the thread's own cThread only if none is running, and records the new thread's id in
     * ThreadID.
     */
    public synchronized void startThread(ListenClientThread athread) {
        if (athread.cThread == null) {
            athread.cThread = new Thread(athread);
            athread.ThreadID = athread.cThread.getId();
            athread.cThread.start();
        }
    }

    /**
     * Like ContinueLogin, but with command 102, a fixed version string and listen_block off.
     * SignageApplication.reconnect is set after the thread is constructed because the constructor
     * clears it. With it set, run and ProcessInitialization skip the 101 and 102 client messages.
     */
    private void Reconnect() {
        last_time_invoked = System.currentTimeMillis();
        if (SignageApplication.ListenThread != null) {
            stopThread(SignageApplication.ListenThread);
        }
        SignageApplication.ListenThread = new ListenClientThread();
        SignageApplication.ListenThread.LocalCht.command_id = 102;
        SignageApplication.ListenThread.LocalCht.Text = "/version " + "1.0.0.0";
        SignageApplication.ListenThread.LocalCht.Fromid = SignageApplication.UserID;
        SignageApplication.ListenThread.listen_thread = true;
        SignageApplication.reconnect = true;
        SignageApplication.ListenThread.listen_block = false;
        SignageApplication.ListenThread.IPAddress = SignageApplication.serverIpAddress;
        startThread(SignageApplication.ListenThread);
    }

    // Reverses the byte order of a hex string, two characters at a time
    public static String reverseHex(String hex) {

        // Works back from the end in steps of two, so "a1b2c3" gives "c3b2a1"; the input needs an
        // even length.
        int index1 = hex.length();
        String sub = "";
        String ret = "";
        while (index1 > 0) {
            int index2 = index1 - 2;
            sub = hex.substring(index2, index1);
            ret += sub;
            index1 = index2;
        }
        return ret;
    }

    /**
     * Hex form of the raw IEEE 754 bits without leading zeros; 1.0 gives "3ff0000000000000" and
     * 0.0 gives "0".
     */
    private String getDoubleAsHexString(final double _d) {
        final long long_bits = Double.doubleToRawLongBits(_d);
        return Long.toHexString(long_bits);
    }

    /**
     * Sends an /alive request on its own short-lived thread while a listen thread exists. prevtime
     * is split into its whole part (To), its fraction times 10^12 (Room) and its raw bits as
     * byte-reversed hex (Text).
     */
    private void CheckAlive() {
        if (SignageApplication.ListenThread != null) {
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            long val = (long) prevtime;
            // Example: prevtime 12.5 gives To "12" and Room "500000000000".
            long val2 = (long) ((prevtime - val) * 1000000000000d);
            String s = getDoubleAsHexString(prevtime);
            // A 15-digit result gets a 0 appended, and an empty or "0" result becomes sixteen
            // zeros, so reverseHex gets an even length.
            if (s.length() == 15)
                s += "0";
            if (s.length() == 0)
                s = "0000000000000000";
            if (s.equals("0"))
                s = "0000000000000000";

            String s3 = reverseHex(s);

            Log.d(atag, "check_alive: alive prevtime:" + prevtime + "val2:" + val2 + " hex:" + s + " s3:" + s3);

            ListenClientThread AliveListen = new ListenClientThread();
            AliveListen.TAG = "check_alive";
            AliveListen.LocalCht.command_id = 450;
            AliveListen.LocalCht.Text = "/alive " + s3;
            AliveListen.LocalCht.Fromid = SignageApplication.UserID;
            AliveListen.LocalCht.To = Long.toString(val);
            AliveListen.LocalCht.Room = Long.toString(val2);
            AliveListen.bcommand = true;
            AliveListen.encode_fromid = true;
            // Set after AliveListen is built, because the ListenClientThread constructor clears
            // it. TimerTick treats the session as dead if it is still set 10 s after the alive
            // check began.
            SignageApplication.check_alive = true;
            SignageApplication.ListenThread.iAlive = 0;
            AliveListen.IPAddress = SignageApplication.serverIpAddress;
            AliveListen.process_id = 134;
            Thread newcThread = new Thread(AliveListen);
            AliveListen.ThreadID = newcThread.getId();
            newcThread.start();
        }
    }

    /**
     * Returns the MD5 of the input's default-charset bytes as 32 lowercase hex digits, or null if
     * MD5 is unavailable.
     */
    public static String getMd5Hash(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] messageDigest = md.digest(input.getBytes());
            BigInteger number = new BigInteger(1, messageDigest);
            String md5 = number.toString(16);

            // BigInteger drops leading zero digits, so a digest starting with byte 0x0a gives 31
            // digits before the padding.
            while (md5.length() < 32)
                md5 = "0" + md5;

            return md5;
        } catch (NoSuchAlgorithmException e) {
            Log.e("error", "MD5:" + e.getMessage());
            return null;
        }
    }

    /**
     * Sends a one-shot login request with command 5 from UserID. process_id 124 brings the reply
     * back as LOGIN_START and sets SignageApplication.loginok from whether the reply Text is
     * non-empty.
     */
    public void Login() {
        last_time_invoked = System.currentTimeMillis();
        ListenClientThread thread = new ListenClientThread();
        thread.LocalCht.command_id = 5;
        // Text carries the MD5 hex of the stored password rather than the password.
        thread.LocalCht.Text = getMd5Hash(SignageApplication.Password);
        thread.LocalCht.Fromid = SignageApplication.UserID;
        thread.bcommand = true;
        thread.IPAddress = SignageApplication.serverIpAddress;
        thread.process_id = 124;
        Thread td = new Thread(thread);
        thread.ThreadID = td.getId();
        td.start();
    }

    /**
     * Handles start commands. The intent's id selects the action, and meta_value and meta_key come
     * from the extras. The json extra, when present, supplies message and a fallback meta_key;
     * without it nothing but logging happens. Most ids broadcast a SERVICE_UPDATE with the id as
     * update type, and some also save settings into the stored venue profile. Always returns
     * START_STICKY.
     */
    @Override
    public int defaultStartCommamd(Intent intent, int flags, int startId) {

         int id = intent.getIntExtra("id", 0);
         String meta_value = intent.getStringExtra("meta_value");
         String meta_key = intent.getStringExtra("meta_key");

        if(meta_value != null){
            Log.i("meta_value", meta_value);
        }

        if(meta_key != null){
            Log.i("meta_key", meta_key);
        }

        String json = intent.getStringExtra("json");
        if (json != null) {
            try {
                JSONObject jsonobject = new JSONObject(json);
                // An explicit meta_key extra wins over the one inside the JSON.
                if(meta_key == null) {
                    if (jsonobject.has("meta_key")) {
                        meta_key = jsonobject.optString("meta_key");
                    }
                }
                String message = "";

                if(jsonobject.has("message")){
                    message = jsonobject.optString("message");
                }
                Log.i("signage", jsonobject.toString());
                // 101 starts a download service of type 1: the newer class from Android O on,
                // started there as a foreground service.
                if(id == 101){
                    Intent service;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        service = new Intent(OnceServiceCore.this, DownloadQuran.class);
                    } else {
                        service = new Intent(OnceServiceCore.this, DownloadQuranLollipop.class);
                    }
                    service.putExtra("download_type", 1);
                    service.putExtra("userid", userid);
                    service.putExtra("id", 0);
                    Log.i("meta_value", jsonobject.optString("meta_value"));
                    // meta_value inside the JSON must be a PHP-serialized map. language updates
                    // the preference, an id sets the download id with an empty venue, and filename
                    // and url are passed on.
                    MixedArray metaValue = Pherialize.unserialize(jsonobject.optString("meta_value")).toArray();
                    if(metaValue.containsKey("language")) {
                        SharedPreferences.Editor editor;
                        editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                        editor.putString("language", metaValue.getString("language"));
                        editor.commit();
                    }

                    if(metaValue.containsKey("id")){
                        service.putExtra("id", metaValue.getInt("id"));
                        service.putExtra("venueid", "");
                    } else {
                        service.putExtra("venueid", venueid);
                    }
                    service.putExtra("filename", metaValue.getString("filename"));

                    service.putExtra("meta_value", meta_value);

                    service.putExtra("url_link", metaValue.getString("url"));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(service);
                    } else {
                        startService(service);
                    }
                } else if (id == 102){
                    // 102 starts the same download service with type 2 for this venue, passing the
                    // raw meta_value extra.
                    Intent service;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        service = new Intent(OnceServiceCore.this, DownloadQuran.class);
                    } else {
                        service = new Intent(OnceServiceCore.this, DownloadQuranLollipop.class);
                    }

                    service.putExtra("download_type", 2);
                    service.putExtra("userid", userid);
                    service.putExtra("id", 0);
                    service.putExtra("meta_value", meta_value);
                    Log.d("service", jsonobject.optString("meta_value"));
                    service.putExtra("venueid", venueid);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(service);
                    } else {
                        startService(service);
                    }
                }else if (id == 3000) {

                    // 3000 and 3001 store the setting and broadcast enable, which is true only for
                    // "1".
                    mOpenHelper.save_meta_data("venueid", "imsak_enable", meta_value);

                    Intent intent1 = new Intent("SERVICE_UPDATE");
                    intent1.putExtra("update_type", id);

                    if (meta_value.equals("1")) {
                        intent1.putExtra("enable", true);
                    } else {
                        intent1.putExtra("enable", false);
                    }
                    sendBroadcast(intent1);
                }else if (id == 3001) {

                    mOpenHelper.save_meta_data("venueid", "dhuha_enable", meta_value);

                    Intent intent1 = new Intent("SERVICE_UPDATE");
                    intent1.putExtra("update_type", id);

                    if (meta_value.equals("1")) {
                        intent1.putExtra("enable", true);
                    } else {
                        intent1.putExtra("enable", false);
                    }
                    sendBroadcast(intent1);

                }

                else if (id == 3010) {

                    // 3010 refreshes the hadith only if the last refresh began more than two hours
                    // ago (7,200,000 ms).
                    long current_time = System.currentTimeMillis();
                    long check_to_refresh;

                    // refresh the hadith at most once every two hours
                    check_to_refresh = current_time - refresh_hadith_freq;
                    if(check_to_refresh > 7200000){
                        new refreshHadith().execute();
                    }
                }
                else if(id == 5000){
                    // 5000, 7000, 4000 and 4001 each send one request to the queue server with the
                    // JSON values.
                    registerPatientAppoinment(jsonobject.optString("meta_value"));
                }
                else if(id == 7000){
                    registerSMSCommand(jsonobject.optString("meta_value"));
                }
                else if(id == 4000){
                    verifyPhone(jsonobject.optString("meta_value"), jsonobject.optString("meta_data"));
                    Log.d(atag, "verifyphone:" + jsonobject.toString());
                }else if(id == 4001){
                    // meta_value: phone number, meta_data: text, meta_msg: sent as Room
                    verifiedPhone(jsonobject.optString("meta_value"), jsonobject.optString("meta_data"), jsonobject.optString("meta_msg"), jsonobject.optString("meta_userid"));
                    Log.d(atag, "verifyphone:" + jsonobject.toString());
                }else if (id == 6000){
                    // 6000 asks for a queue ticket, optionally with a QR code taken from phone. It
                    // uses HTTP when print_ticket_http is set, and otherwise a /queuemgnt request
                    // from UserID to the QOS user with meta_value as Room.
                    String qrcode_data = jsonobject.optString("phone");

                    if(print_ticket_http){
                        ChkServer ch =  new ChkServer(this,"https://www.queue-server.example/", "apps");
                        ch.thread_safe = true;
                        ch.TAG = "sync_data";
                        ch.gen_new_qticket(jsonobject.optString("meta_value"),qrcode_data);
                    }else{
                        if(qrcode_data.length() > 0){
                            ExecuteQuery(500, "/queuemgnt " + qrcode_data, SignageApplication.QOSUserID, SignageApplication.UserID, jsonobject.optString("meta_value"), 57, 105);
                        }else{
                            ExecuteQuery(500, "/queuemgnt", SignageApplication.QOSUserID, SignageApplication.UserID, jsonobject.optString("meta_value"), 57, 105);
                        }
                    }

                }else if (id == 6001){
                    // rate1 = 5.0 ... rate5 = 1.0
                    String active_queue_num = jsonobject.optString("active_queue_num");
                    // 6001 sends a rating. The real queue number wins when given, and rate1 to
                    // rate5 map to 5.0 down to 1.0. For example, rate2 with total_rate 3.5 and
                    // queue A012 sends "/queuemgnt *4.0/3.5 A012" to the QOS user. Any other
                    // meta_value sends 0.0.
                    String active_real_queue_num = jsonobject.optString("active_real_queue_num");
                    if(active_real_queue_num.length() != 0){
                        active_queue_num = active_real_queue_num;
                    }

                    double total_rate = jsonobject.optDouble("total_rate");
                    double val = 0;
                    String meta_val = jsonobject.optString("meta_value");

                    if(meta_val.equals("rate1")){
                        val = 5.0f;
                    }
                    if(meta_val.equals("rate2")){
                        val = 4.0f;
                    }
                    if(meta_val.equals("rate3")){
                        val = 3.0f;
                    }
                    if(meta_val.equals("rate4")){
                        val = 2.0f;
                    }
                    if(meta_val.equals("rate5")){
                        val = 1.0f;
                    }
                    Log.d(atag, "val:" + val + "/" + total_rate + " active_queue_num:" + active_queue_num + " QOSServiceID:" + plugginManager.QOSServiceID);
                    // The rating goes from and to the QOS user, with the QOS service id as Room.
                    ExecuteQuery(500, "/queuemgnt *" + val + "/" + total_rate + " " + active_queue_num, plugginManager.qosid ,plugginManager.qosid , plugginManager.QOSServiceID, 57, 105);

                } else
                switch (id){
                    case 3003:
                    {
                        Intent intent1 = new Intent("SERVICE_UPDATE");
                        intent1.putExtra("update_type", id);
                        intent1.putExtra("language", meta_value);
                        sendBroadcast(intent1);
                    }
                    break;
                    case 3004:
                    {
                        Intent intent1 = new Intent("SERVICE_UPDATE");
                        intent1.putExtra("update_type", id);
                        intent1.putExtra("meta_value", meta_value);
                        sendBroadcast(intent1);
                    }
                    break;
                    case 3005:
                    {
                        Intent intent1 = new Intent("SERVICE_UPDATE");
                        intent1.putExtra("update_type", id);
                        intent1.putExtra("meta_value", meta_value);
                        sendBroadcast(intent1);
                    }
                    break;
                    case 3020:
                    {
                        // 3020 only sets resync_event; TimerTick does the work.
                        resync_event = true;
                    }
                    break;
                    case 3021:
                    {
                        Intent intent1 = new Intent("SERVICE_UPDATE");
                        intent1.putExtra("update_type", id);
                        intent1.putExtra("meta_value", meta_value);
                        sendBroadcast(intent1);
                    }
                    break;
                    case 3022:
                    {
                        Intent intent1 = new Intent("SERVICE_UPDATE");
                        intent1.putExtra("update_type", id);
                        intent1.putExtra("meta_value", meta_value);
                        sendBroadcast(intent1);
                    }
                    break;
                    case 3023:
                    {
                        Intent intent1 = new Intent("SERVICE_UPDATE");
                        intent1.putExtra("update_type", id);
                        intent1.putExtra("meta_value", meta_value);
                        sendBroadcast(intent1);
                    }
                    break;
                    case 3024:
                    {
                        // 3024 switches queue display mode, which gates calls, display
                        // registration and the image layout.
                        if (meta_value.equals("1")) {
                            queue_display_mode = true;
                        } else {
                            queue_display_mode = false;
                        }
                        Intent intent1 = new Intent("SERVICE_UPDATE");
                        intent1.putExtra("update_type", id);
                        intent1.putExtra("meta_value", meta_value);
                        sendBroadcast(intent1);
                    }
                    break;
                    case 3025:
                    {
                        // 3025 sets the queue server. A leading '/' is dropped for the live value
                        // but kept in what is saved, so "/host" is used as "host". The profile
                        // gets meta_key set to the raw value.
                        if(meta_value.charAt(0) == '/'){
                            SignageApplication.serverIpAddress = meta_value.substring(1);
                        }else{
                            SignageApplication.serverIpAddress = meta_value;
                        }
                        mOpenHelper.save_meta_data("client", "ipaddress", meta_value);
                        String profile = mOpenHelper.get_meta_data("venue", "profile");
                        if(profile.length() > 0){
                            try {
                                JSONObject jsonObject = new JSONObject(profile);
                                jsonObject.put(meta_key, meta_value);
                                mOpenHelper.save_meta_data("venue", "profile", jsonObject.toString());
                            } catch (JSONException e) {
                            }
                        }

                    }
                    break;
                    case 3026:
                    {
                        // 3026 saves the auto-start setting and mirrors it into the profile under
                        // meta_key.
                        mOpenHelper.save_meta_data("signage", "enable_auto_start", meta_value);

                        String profile = mOpenHelper.get_meta_data("venue", "profile");
                        if(profile.length() > 0){
                            try {
                                JSONObject jsonObject = new JSONObject(profile);
                                jsonObject.put(meta_key, meta_value);
                                mOpenHelper.save_meta_data("venue", "profile", jsonObject.toString());
                            } catch (JSONException e) {
                            }
                        }
                    }
                    break;
                    case 3027:
                    {
                        // 3027 sets all three ids to the new login id and saves it, as the profile
                        // reply does.
                        SignageApplication.TerminalID = meta_value;
                        SignageApplication.UserID = meta_value;
                        SignageApplication.DisplayID = meta_value;
                        mOpenHelper.save_meta_data("client", "terminalid", meta_value);
                        mOpenHelper.save_meta_data("client", "userid", meta_value);

                        String profile = mOpenHelper.get_meta_data("venue", "profile");
                        if(profile.length() > 0){
                            try {
                                JSONObject jsonObject = new JSONObject(profile);
                                jsonObject.put(meta_key, meta_value);
                                mOpenHelper.save_meta_data("venue", "profile", jsonObject.toString());
                            } catch (JSONException e) {
                            }
                        }
                    }
                    break;
                    // These display settings share one path: a broadcast with meta_value, meta_key
                    // and message, then a side effect per id. 3085 applies refresh_hijri or
                    // option_setting, 3031 and 3042 only set their flags, and 3070 stores
                    // potrait_mode. Every other id copies meta_key into the stored profile.
                    case 3029:
                    case 3030:
                    case 3031:
                    case 3032:
                    case 3033:
                    case 3034:
                    case 3035:
                    case 3036:
                    case 3037:
                    case 3038:
                    case 3039:
                    case 3040:
                    case 3041:
                    case 3042:
                    case 3043:
                    case 3044:
                    case 3045:
                    case 3046:
                    case 3047:
                    case 3048:
                    case 3049:
                    case 3050:
                    case 3053:
                    case 3054:
                    case 3055:
                    case 3056:
                    case 3057:
                    case 3058:
                    case 3059:
                    case 3060:
                    case 3061:
                    case 3070:  // configure landscape / potrait mode
                    case 3071:
                    case 3072:
                    case 3073:
                    case 3074:
                    case 3075:
                    case 3076:
                    case 3077:
                    case 3078:
                    case 3079:
                    case 3080:
                    case 3085:
                    {
                        Intent intent1 = new Intent("SERVICE_UPDATE");
                        intent1.putExtra("update_type", id);
                        intent1.putExtra("meta_value", meta_value);
                        intent1.putExtra("meta_key", meta_key);
                        intent1.putExtra("message", message);
                        sendBroadcast(intent1);
                        if(id == 3085){
                            if(meta_key.equals("refresh_hijri")){
                                new refreshHijriCalendar().execute();
                            }else if(meta_key.equals("option_setting")){
                                if(meta_value.length() > 0){
                                    set_option_setting(meta_value, false);
                                }
                            }
                        }else if(id == 3031){
                            if (meta_value.equals("1")) {
                                disable_content = true;
                            } else {
                                disable_content = false;
                            }
                        }
                        else if(id == 3042){
                            if (meta_value.equals("1")) {
                                doctor_listing = true;
                            } else {
                                doctor_listing = false;
                            }
                        }
                        else if(id == 3070){
                            //set portrait mode
                            String profile = mOpenHelper.get_meta_data("venue", "profile");

                            if(profile.length() > 0){
                                try {
                                    JSONObject jsonObject = new JSONObject(profile);
                                    // Stored as a JSON boolean rather than the raw string.
                                    jsonObject.put("potrait_mode", meta_value.equals("1"));
                                    mOpenHelper.save_meta_data("venue", "profile", jsonObject.toString());
                                } catch (JSONException e) {
                                }
                            }
                        }else{
                            String profile = mOpenHelper.get_meta_data("venue", "profile");
                            if(profile.length() > 0){
                                try {
                                    JSONObject jsonObject = new JSONObject(profile);
                                    jsonObject.put(meta_key, meta_value);
                                    mOpenHelper.save_meta_data("venue", "profile", jsonObject.toString());
                                } catch (JSONException e) {
                                }
                            }
                        }
                    }
                    break;
                    // 3081 to 3084 broadcast the value and store meta_key in the profile.
                    case 3081:
                    case 3082:
                    case 3083:
                    case 3084:
                    {
                        Intent intent1 = new Intent("SERVICE_UPDATE");
                        intent1.putExtra("update_type", id);
                        intent1.putExtra("meta_value", meta_value);
                        sendBroadcast(intent1);
                        String profile = mOpenHelper.get_meta_data("venue", "profile");
                        if(profile.length() > 0){
                            try {
                                JSONObject jsonObject = new JSONObject(profile);
                                jsonObject.put(meta_key, meta_value);
                                mOpenHelper.save_meta_data("venue", "profile", jsonObject.toString());
                            } catch (JSONException e) {
                            }
                        }
                    }
                    break;
                    case 3086: //voice init text
                    {
                        // 3086 saves the voice init text and broadcasts it.
                        mOpenHelper.save_meta_data("voice_init", "voice_init", meta_value);
                        Intent intent1 = new Intent("SERVICE_UPDATE");
                        intent1.putExtra("update_type", id);
                        intent1.putExtra("meta_value", meta_value);
                        sendBroadcast(intent1);
                    }
                    break;

                    // 3051 and 3052 broadcast and set printer display mode and mute_voice from
                    // "1".
                    case 3051:{
                        Intent intent1 = new Intent("SERVICE_UPDATE");
                        intent1.putExtra("update_type", id);
                        intent1.putExtra("meta_value", meta_value);
                        sendBroadcast(intent1);
                        if(meta_value.equals("1")){
                            printer_display_mode = true;
                        }else{
                            printer_display_mode = false;
                        }
                    }
                    break;
                    case 3052:{
                        Intent intent1 = new Intent("SERVICE_UPDATE");
                        intent1.putExtra("update_type", id);
                        intent1.putExtra("meta_value", meta_value);
                        sendBroadcast(intent1);
                        if(meta_value.equals("1")){
                            mute_voice = true;
                        }else{
                            mute_voice = false;
                        }
                    }
                    break;
                    // Any other id broadcasts enable, which is true only for "1".
                    default:{
                        Intent intent1 = new Intent("SERVICE_UPDATE");
                        intent1.putExtra("update_type", id);

                        if (meta_value.equals("1")) {
                            intent1.putExtra("enable", true);
                        } else {
                            intent1.putExtra("enable", false);
                        }
                        sendBroadcast(intent1);
                    }
                    break;

                }
            } catch (JSONException e) {
                Log.e("json", e.getMessage());
            }
        }
        Log.i(atag, "here...id:" + id);
        return START_STICKY;
    }

    /**
     * Sends /register_command with meta_data as its payload; the payload goes out as an SZ line
     * plus base64 BF lines of up to 60 bytes.
     */
    private void registerSMSCommand(String meta_data) {
        ListenClientThread thread = new ListenClientThread();
        thread.LocalCht.command_id = 450;
        thread.LocalCht.Text = "/register_command";
        thread.LocalCht.Fromid = SignageApplication.UserID;
        thread.bcommand = true;
        thread.encode_fromid = true;
        thread.IPAddress = SignageApplication.serverIpAddress;
        // These requests use port 4086 instead of the default TcpPort.
        thread.TcpPort = 4086;

        // The payload is the string's default-charset bytes.
        thread.LocalCht.qnumber = meta_data.getBytes();

        Thread td = new Thread(thread);
        thread.ThreadID = td.getId();
        td.start();
    }

    /**
     * Sends /verifiedphone <name> to port 4086 with the phone number in To and icnum in Room, sent
     * as from user_id with the encoded UserID prefix.
     */
    private void verifiedPhone(String PhoneNum, String name, String icnum, String user_id) {
        ListenClientThread thread = new ListenClientThread();
        thread.LocalCht.command_id = 450;
        thread.LocalCht.Text = "/verifiedphone " + name;
        thread.LocalCht.Fromid = user_id;
        thread.LocalCht.To = PhoneNum;
        thread.LocalCht.Room = icnum;
        thread.bcommand = true;
        thread.encode_fromid = true;
        thread.IPAddress = SignageApplication.serverIpAddress;
        thread.TcpPort = 4086;

        Thread td = new Thread(thread);
        thread.ThreadID = td.getId();
        td.start();
    }
    

    /**
     * One TCP request to the queue server or, with listen_thread set, the long-lived session that
     * receives pushed items. Callers set the fields before the thread starts. run connects and
     * sends LocalCht as a text frame of two-letter header lines ended by ".\r\n..\r\n". It then
     * parses the reply items with Chattext and hands them to sendAMessage or FilterCommand.
     */
    public class ListenClientThread implements Runnable {
        private CharsetDecoder asciiDecoder;
        /**
         * Direct 4096-byte buffers allocated in run; prepWriteBuffer needs each whole frame to fit
         * in writeBuffer.
         */
        private ByteBuffer writeBuffer, readBuffer;
        private SocketChannel sChannel;
        /**
         * Listen threads wait on connectSelector for the connect to finish and on readSelector for
         * data; stopThread wakes readSelector.
         */
        public Selector readSelector = null;
        public Selector connectSelector = null;
        /**
         * Set by startThread and cleared by stopThread; only threads started through startThread
         * have it.
         */
        Thread cThread = null;
        public int TcpPort = 0;
        private static final long CHANNEL_WRITE_SLEEP = 10L;
        private static final int BUFFER_SIZE = 4096;
        private boolean listen_init = false;
        /**
         * iCount is reset by received data and by setCounter(0); iAlive is set to 0 by CheckAlive.
         */
        public int iCount = 0;
        public int iAlive = 0;

        /**
         * Set once a register reply with Status 1 arrives; the reader then switches to reading
         * further items and acknowledges them.
         */
        private boolean proceed;

        public String TAG = "CALLBUTTON";
        public boolean error_read;
        public long ThreadID;
        private int iCountEOF;
        /**
         * Set by stopThread; readIncomingMessages leaves its loop when it sees it.
         */
        public boolean exit_thread;
        /**
         * Marks a registration request: a reply with Status 1 updates DisplayID, TerminalID,
         * enabled_next and access_right and is reported with what 998.
         */
        public boolean init;

        /**
         * Reports reply items to sendAMessage with process_id and copies them into
         * SignageApplication.SharedChattext.
         */
        public boolean bcommand;

        public boolean listen_block;
        public Chattext LocalCht;
        public String IPAddress;
        /**
         * what value used when reply items are reported to sendAMessage.
         */
        public int process_id;

        /**
         * Ends the read loop; when set after a session, run turns off auto login and the app
         * timer.
         */
        public boolean sameidconnected;

        /**
         * Takes the port from SignageApplication.TcpPort and clears the global reconnect and
         * check_alive flags. Every new request thread, alive and login requests included, does
         * this, so callers that need either flag set must set it after construction, as Reconnect
         * and CheckAlive do.
         */
        public ListenClientThread() {
    		TcpPort = SignageApplication.TcpPort;
            iCount = 0;
            iAlive = 0;
            init = false;
            proceed = false;
            bcommand = false;
            listen_block = false;
            SignageApplication.reconnect = false;
        	LocalCht = new Chattext("");
        	IPAddress = "";
        	process_id=0;
            SignageApplication.check_alive = false;
            sameidconnected = false;
            error_read = false;
            iCountEOF = 0;
            exit_thread = false;
        }

        /**
         * Java deserialization of a byte array; returns null on any read or class error.
         */
        public Object deserializeObject(byte[] b) {
            try {
                ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b));
                Object object = in.readObject();
                in.close();

                return object;
            } catch (ClassNotFoundException cnfe) {
                android.util.Log.e(TAG, "class not found error", cnfe);

                return null;
            } catch (IOException ioe) {
                android.util.Log.e(TAG, "io error", ioe);

                return null;
            }
        }

        /**
         * Java serialization into a byte array; returns null on error.
         */
        public byte[] serializeObject(Object object) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                ObjectOutput out = new ObjectOutputStream(bos);
                out.writeObject(object);
                out.close();

                // Get the bytes of the serialized object
                byte[] buf = bos.toByteArray();

                return buf;
            } catch(IOException ioe) {
                android.util.Log.e(TAG, "error", ioe);

                return null;
            }
        }

        /**
         * original_connected is the global connected state when run began. encode_fromid prefixes
         * FR with the base64 of UserID. ret_process_id records that the process_id report was
         * sent, and CountChatItem counts the parsed reply items.
         */
        public boolean listen_thread = false;
		boolean original_connected = false;
		boolean encode_fromid=false;
		boolean ret_process_id=false;
		int CountChatItem=0;

        /**
         * Forwards an item under its own command id; unless the item comes from a register
         * exchange, the idle counter is reset first.
         */
        public void FilterCommand(Chattext cht, boolean register) {        	
        	if (!register) iCount = 0;
        	sendAMessage(cht,cht.command_id);
        }
        
        /**
         * Copies the text into writeBuffer and writes all of it to the channel.
         */
        private void sendMessage(SocketChannel iChannel,String mesg) {
            prepWriteBuffer(mesg);
            channelWrite(iChannel, writeBuffer);
        }

        /**
         * Writes until all remaining bytes are sent, sleeping 10 ms after each write call; any
         * exception ends the loop quietly.
         */
        private void channelWrite(SocketChannel channel, ByteBuffer writeBuffer) {
            long nbytes = 0;
            long toWrite = writeBuffer.remaining();

            // loop on the channel.write() call since it will not necessarily
            // write all bytes in one shot
            try{
	            while (nbytes != toWrite) {
	                nbytes += channel.write(writeBuffer);
	
	                try {
	                    Thread.sleep(CHANNEL_WRITE_SLEEP);
	                } catch (InterruptedException e) {
	                }
	            }
            }catch (Exception ex)
            {
            }	

            // rewind puts the position back to 0; prepWriteBuffer clears the buffer before its
            // next use.
            writeBuffer.rewind();

            return;
        }

        /**
         * Copies the frame's default-charset bytes into writeBuffer and flips it for writing.
         */
        private void prepWriteBuffer(String mesg) {
            writeBuffer.clear();
            writeBuffer.put(mesg.getBytes());
            writeBuffer.flip();

            return;
        }

        /**
         * Handles one ready key of a listen session. Returns 1 to keep going and 0 when the
         * session should end: a connect that did not finish, end of stream, or a channel that is
         * no longer connected.
         */
        public int processSelectionKey(SelectionKey selKey) throws IOException {
            if(selKey.isValid() && selKey.isConnectable()) {
            	// Get channel with connection request
                SocketChannel sChannel = (SocketChannel)selKey.channel();

                // finishConnect on a non-blocking channel may return false; a failed connect is
                // reported to clients as 104.
                boolean success = sChannel.finishConnect();
                
                if (!success) {
                    selKey.cancel();
                    SignageApplication.connecting = false;

                    Log.d(TAG,"CONNECTION FAILED!");
                    
                    //Client Update
    				for (int i=mClients.size()-1; i>=0; i--) {
    		            try {
    		                Message msg = new Message();
    		                msg.what = 104;
    		                mClients.get(i).send(msg);
    		            } catch (RemoteException e) {
    		                // The client is dead. Remove it from the list;
    		                // we are going through the list from back to front
    		                // so this is safe to do inside the loop.
    		                mClients.remove(i);
    		            }
    				}

    				return 0;
                }

                // The connect key is not needed once connected; ProcessInitialization sends the
                // opening frame.
                selKey.cancel();

                Log.d(TAG,"CONNECTED!");

                ProcessInitialization(sChannel);
                return 1;
            }
           
            if(selKey.isValid() && selKey.isReadable()){
                // Get channel with incoming bytes
                SocketChannel sChannel = (SocketChannel)selKey.channel();

                // OP_READ is switched off while this read runs and switched back on at the end on
                // the paths that return 1.
                if (listen_thread)
                {
                    Log.d(TAG,"deregister SelectionKey.OP_READ");
                    selKey.interestOps(selKey.interestOps() & ~SelectionKey.OP_READ);
                   
                    // Data on the global listen socket shows the session is alive: the keep-alive
                    // clock restarts and any pending alive check is cleared.
                    if (sChannel == SignageApplication.listenSocket) {
                    	last_time_invoked = System.currentTimeMillis();
                    	SignageApplication.check_alive = false;

                    	Log.d(TAG,"listen socket invoked!:"+this);
                    }
                }
            	// Items are parsed with a fresh Chattext per read event; readBuffer is reused.
            	readBuffer.clear();
            	StringBuffer unProcessedInput = new StringBuffer();
        		Chattext mycht = new Chattext("");

        		String inputString;
            	while (true) {
            		int nRead = sChannel.read(readBuffer);
            		// End of stream: count it and stop reading. Leftovers made only of whitespace
            		// are discarded, so the checks below see no pending input.
            		if (nRead == -1) {
            			iCountEOF++;
            			if (unProcessedInput.toString().trim().length() == 0) unProcessedInput.setLength(0);
            			break;
            		}
                    iCountEOF=0;
                    iCount=0;

                    readBuffer.flip();
	                inputString = asciiDecoder.decode(readBuffer).toString();
            		unProcessedInput.append(inputString);
		            
	                inputString = unProcessedInput.toString();            	
            		// Each complete item ends with "\r\n.\r\n". It is parsed with its terminator
            		// and then removed except for the final "\r\n", so a following "..\r\n" is
            		// seen as "\r\n..\r\n". Example: "CD 5\r\n.\r\n..\r\n" yields the item "CD
            		// 5\r\n.\r\n" and leaves "\r\n..\r\n".
            		int pos = inputString.indexOf("\r\n.\r\n");
	                while (pos >= 0) {
            			// Init loads the item text; FillNext is called until it stops returning 1,
            			// and each filled item is forwarded by FilterCommand with the idle counter
            			// reset.
            			mycht.Init(inputString.substring(0, pos+2+3));
            			while (mycht.FillNext()==1) 
            			{
            				FilterCommand(mycht,false);
            			}
            			//delete the processed data, the trailing "\r\n" stays for the end marker
            			unProcessedInput.delete(0, pos+3);
            			inputString = unProcessedInput.toString();
            			pos = inputString.indexOf("\r\n.\r\n");
	                }
        			// "\r\n..\r\n" ends a request from the server. It is answered with
        			// ".\r\n..\r\n", and the first one on this thread also sends 146 to the
        			// clients.
        			pos = inputString.indexOf("\r\n..\r\n");
            		if (pos != -1) {
            			Log.d(TAG,"!FOUND double dots listen! cmdid="+String.valueOf(mycht.command_id));
            			sendMessage(sChannel,".\r\n..\r\n");
            			if (!listen_init)
            			{
            				listen_init = true;
            				for (int i=mClients.size()-1; i>=0; i--) {
            					try {
            						Message msg = new Message();
            						msg.what = 146;
            						mClients.get(i).send(msg);
            					} catch (RemoteException e) {
            						mClients.remove(i);
            					}
            				}
            			}
            			break;
            		} 
                    readBuffer.clear();
                }
            	// Leftover input means the exchange is still open, so reading is switched back on
            	// and the session continues.
            	inputString = unProcessedInput.toString();
            	if (inputString.length()>0) 
            	{
            		if (listen_thread)
            		{
                        Log.d(TAG,"re-register SelectionKey.OP_READ:"+inputString.length());

                        selKey.interestOps(selKey.interestOps()| SelectionKey.OP_READ);
            		}
            		
            		return 1;
            	}
            	
                if (sChannel.isConnected()) {
			        // End of stream with no leftovers ends the session. On the global listen
			        // socket it backdates last_time_invoked by 307.5 s and sets check_alive and
			        // reconnect, so TimerTick restarts the session about 2.5 s later instead of
			        // after five minutes.
			        if (iCountEOF>=1)
			        {
                        Log.d(TAG,"detect -1>=1");
                        selKey.cancel();

                        if (sChannel == SignageApplication.listenSocket) {
	            			//summon alive check now
	                    	last_time_invoked = System.currentTimeMillis() - (time_to_check+wait_check - 2500);
	                    	SignageApplication.check_alive = true;
	                        SignageApplication.connected = false;
	                		SignageApplication.disconnected = false;
	                		reconnect = true;
                		}

                		return 0;
			        }

                    Log.d(TAG,"still connected ret=1");
			        //register SelectionKey.OP_READ: read incoming messages
			        if (listen_thread)
			        {
                        Log.d(TAG,"re-register SelectionKey.OP_READ:0");
                        selKey.interestOps(selKey.interestOps()| SelectionKey.OP_READ);
			        }

            	    return 1;
                }

                Log.d(TAG,"ret=0");
                // A channel that is no longer connected is handled the same way.
                selKey.cancel();

                if (sChannel == SignageApplication.listenSocket) {
        			//summon alive check now
                	last_time_invoked = System.currentTimeMillis() - (time_to_check+wait_check - 2500);
                	SignageApplication.check_alive = true;
                    SignageApplication.connected = false;
        			SignageApplication.disconnected = false;
        			reconnect = true;
        		}

            	return 0;                   
            }
        	
            return 1;
        }
		
		/**
		 * Main loop of a listen thread. It first waits on connectSelector until the global
		 * connected flag is set, which ProcessInitialization does once the connect completes. It
		 * then waits on readSelector again and again and passes ready keys to processSelectionKey.
		 * It ends on exit_thread, a global disconnect, a read error, a key result of 0 or below,
		 * or sameidconnected.
		 */
		private void readIncomingMessages() {
            boolean ret = true;
            
	        try {
	        	int m = 1;
		        do
		        {
		        	try {		        	
						while (!SignageApplication.connected)
						{
			            	// On the first pass, a session that was connected when run started is
			            	// marked connected again, so the connect wait ends after this round.
			            	if (ret)
			            	{
			            		if (original_connected) SignageApplication.connected = true;
						        ret = false;
			            	} 
			            	
			                // select blocks until the connect completes or the selector is woken.
			                SignageApplication.total_event = connectSelector.select();

			                // process selected keys...
			                if (SignageApplication.total_event > 0) {
								// Get set of ready objects
								Set<SelectionKey> aSet = connectSelector.selectedKeys();
								Iterator<SelectionKey> iter = aSet.iterator();
			
								while (iter.hasNext()) {
							        SelectionKey selKey = (SelectionKey) iter.next();
		
							        // remove key from selected set, it's been handled
							        iter.remove();
		
							        try {
							           	m = processSelectionKey(selKey);
							            
		    				           	if (m==0)
		    			           	    {
				    	        	    	Log.d(TAG,"cancel selKey.cancel");
				    	        	    	
							    	    	selKey.cancel();
		    			           	    }
							        } catch (IOException e) {
						            	Log.d(TAG,"error:"+e.getMessage());
			
							            selKey.cancel();
							        }
								}
								
						    	Log.d(TAG,"while loop done");

						    	// A disconnect flagged during the connect wait ends the thread at
						    	// once.
						    	if (SignageApplication.disconnected)
						    	{
						    		Log.d(TAG,"DISCONNECTED0!");
						    		return;
						    	}
			                }
						}

			            // wait for socket data for this client
				        SignageApplication.total_event = readSelector.select();
		        	} catch (IOException e) {
		        		// A select error marks a read error and ends the loop.
		        		Log.d(TAG,"wait for event error");
		        		error_read = true;
		                break;
		            }

		        	// stopThread sets exit_thread and wakes readSelector, so the thread leaves
		        	// here.
		        	if (exit_thread)
	        		{
	        	    	Log.d(TAG,"exit_thread!");
	                    break;
	        		}

		        	if (SignageApplication.disconnected)
		        	{
		    	    	Log.d(TAG,"DISCONNECTED1!");
		        		break;
		        	}

		        	if (error_read)
		        	{
		        		break;
		        	}

		            // Get set of ready objects
			        Set<SelectionKey> aSet = readSelector.selectedKeys();
			        Iterator<SelectionKey> iter = aSet.iterator();

			        while (iter.hasNext()) {
			            SelectionKey selKey = (SelectionKey) iter.next();

				        // remove key from selected set, it's been handled
				        iter.remove();

				        try {
				            m = processSelectionKey(selKey);
				        } catch (IOException e) {
			            	Log.d(TAG,"read:"+e.getMessage());
				            selKey.cancel();
				        }
			        }
			        // m is the result of the last key processed; a select woken without keys keeps
			        // the previous value.
			        if (m < 0) {
		    			Log.d(TAG,"RET="+String.valueOf(m));
		    			error_read = true;
		    			break;
		    		}
			        else if(m == 0){
			        	
		    			Log.d(TAG,"RET=0");
		    			error_read = true;
		    			break;
			        }

		        	// A disconnect during reading backdates last_time_invoked, so TimerTick runs
		        	// its keep-alive restart about 2.5 s later.
		        	if (SignageApplication.disconnected)
		        	{
		    	    	Log.d(TAG,"DISCONNECTED!");
		        		
		    			last_time_invoked = System.currentTimeMillis() - (time_to_check+wait_check - 2500);
		                SignageApplication.connected = false;

	    				return;        		
		        	}
	            }while (!sameidconnected && !error_read);
	        
            } catch(Exception ex) {
            	// Any other exception does the same and also marks a read error.
            	Log.d(TAG, ex.getMessage()+" LOOP BREAK!");

    			last_time_invoked = System.currentTimeMillis() - (time_to_check+wait_check - 2500);
    			error_read = true;
            }	        
		}
		
        /**
         * Sends the opening frame once a connection is made. The header lines are TX for the text,
         * CD for the command id, FR for the sender, then TO, ST, MD and RM when set, and SZ plus
         * BF chunks for a payload. A listen thread returns right after sending; other threads read
         * the reply as run does.
         */
        public boolean ProcessInitialization(SocketChannel mSocket) throws IOException {
    		int m;
    	    Log.d(TAG,"C: Connected:"+IPAddress);

    	    if (init) SignageApplication.initializing = true;
    	    SignageApplication.disconnected = false;
    	    
			String msgSent = "";
				
			// Example: Login's frame is "TX <md5>\r\nCD 5\r\nFR <UserID>\r\n.\r\n..\r\n".
			if (LocalCht.Text.length()>0) msgSent = "TX "+LocalCht.Text+"\r\n";
			msgSent += "CD "+String.valueOf(LocalCht.command_id)+"\r\n";
			if (LocalCht.Fromid.length()>0) 
			{
				// With encode_fromid the FR line is the base64 of UserID, a space and Fromid;
				// without a Fromid it still sends the encoded UserID.
				if (encode_fromid) msgSent += "FR "+Base64.encodeBytes(SignageApplication.UserID.getBytes(),0,SignageApplication.UserID.length())+" "+LocalCht.Fromid+"\r\n";
				else msgSent += "FR "+LocalCht.Fromid+"\r\n";
			}
			else if (encode_fromid)
				msgSent += "FR "+Base64.encodeBytes(SignageApplication.UserID.getBytes(),0,SignageApplication.UserID.length())+" \r\n";
			if (LocalCht.To.length()>0) msgSent += "TO "+LocalCht.To+"\r\n";
			if (LocalCht.Status>0) msgSent += "ST "+String.valueOf(LocalCht.Status)+"\r\n";
			if (LocalCht.Mode>0) msgSent += "MD "+String.valueOf(LocalCht.Mode)+"\r\n";
			if (LocalCht.Room.length()>0) msgSent += "RM "+LocalCht.Room+"\r\n";
			// Payloads go out in base64 chunks of at most 60 bytes; 130 bytes give SZ 130 and
			// three BF lines of 60, 60 and 10. The payload is cleared once encoded.
			if (LocalCht.qnumber!=null)
			{
				msgSent += "SZ "+String.valueOf(LocalCht.qnumber.length)+"\r\n";
				int i=0;
				int l=LocalCht.qnumber.length;
				do{
					int sz = Math.min(60, l-i);
					msgSent += "BF "+Base64.encodeBytes(LocalCht.qnumber, i, sz)+"\r\n";
					i+=sz;
				}while(i < l);
				LocalCht.qnumber = null;
			}
			msgSent += ".\r\n..\r\n";

        	Log.d(TAG,"SendMessage");

        	sendMessage(mSocket,msgSent);

            // A listen thread is now connected; clients get 102 unless this is a reconnect.
            if (listen_thread)
    	    {
    		    SignageApplication.connected = true;
    		    Log.d(TAG,"Listen to incoming...listen thread");
    		    	
    		    if (!SignageApplication.reconnect) sendEmptyMessage(102);
    		    
    			return true;
    		}


            //begin processing
    		m=0;
        	readBuffer.clear();
        	StringBuffer unProcessedInput = new StringBuffer();
    		String inputString;
    		String cmdString;
    		int pos;
    		Chattext mycht;
    		
        	while (mSocket.read(readBuffer) != -1) {
                readBuffer.flip();
            	inputString = asciiDecoder.decode(readBuffer).toString();
        		unProcessedInput.append(inputString);
	            inputString = unProcessedInput.toString();            	
    			
	            while (true)
	            {
	    			// A reply may start with the rest of an end marker ("..\r\n" or ".\r\n"),
	    			// which is dropped before items are parsed.
	    			pos = inputString.indexOf("..\r\n");
	    			if (pos==0)
	    			{
	    				//delete the processed data
		            	unProcessedInput.delete(0, pos+4);
	    				break;
	    			}
	    			pos = inputString.indexOf(".\r\n");
	    			if (pos==0)
	    			{
	    				//delete the processed data
		            	unProcessedInput.delete(0, pos+3);
	    				break;
	    			}

	    			// Items are cut at "\r\n.\r\n" as in processSelectionKey.
	    			pos = inputString.indexOf("\r\n.\r\n");
	    			if (pos < 0) break;

	    			//analyse unprocessed input
        			cmdString = inputString.substring(0, pos+2+3);
                    mycht = new Chattext(cmdString);
        			if (mycht.FillNext()==1) 
        			{
						if (bcommand) 
						{
							sendAMessage(mycht,process_id);
						}
	
						// In a registration reply, Status 1 means accepted. Fromid is split on
						// whitespace: token 2 above 0 sets enabled_next, and token 3 is the access
						// right, so "x 1 3" gives true and 3.
						if (init && !proceed)
						{
							Log.d(TAG, "init=true "+cmdString);
							
							if (mycht.Status==1) 
							{
								proceed = true;
								SignageApplication.DisplayID = mycht.To;
								if (mycht.Text.length()>0) SignageApplication.TerminalID = mycht.Text;
								Log.d(TAG, "fromid="+mycht.Fromid);
								//receive init information: ENABLED - ACCESS RIGHT
		
								StringTokenizer st = new StringTokenizer(mycht.Fromid);
		
								int iToken=0;
								while(st.hasMoreElements())
								{
									String token = (String) st.nextElement();
									iToken++;
									Log.d(TAG,"Token="+String.valueOf(iToken)+" "+token);
		
									if (iToken==2)
									{
										if (Integer.parseInt(token)>0)
											SignageApplication.enabled_next = true;
										else SignageApplication.enabled_next = false;
									}
									if (iToken==3)
									{
										SignageApplication.access_right = Integer.parseInt(token);
									}
								}
								
							    if (SignageApplication.enabled_next) Log.d("CB","FIFO Enabled!");
							    else Log.d(TAG,"FIFO disabled!");
		
		        				sendAMessage(mycht,998); 
							}
						}
			      	}	    			
					//delete the processed data, the trailing "\r\n" stays for the end marker
	            	unProcessedInput.delete(0, pos+3);
	            	inputString = unProcessedInput.toString();
            	    // After acceptance the first pass stops here, so the remaining items are read
            	    // by the loop below.
            	    if (proceed && m==0)
            	    {
            	    	m=1;
	            		break;
            	    }
	            }
    			// "\r\n..\r\n" ends the reply.
    			pos = inputString.indexOf("\r\n..\r\n");
        		if (pos >= 0) {
	            	unProcessedInput.delete(0, pos+6);
        			break;
        		} 
            	readBuffer.clear();
            }            		 

           	// After acceptance, further items up to the end marker go through FilterCommand; then
           	// the exchange is acknowledged and init requests report 107.
           	if (proceed)
	    	{
	        	readBuffer.clear();
	        	while (mSocket.read(readBuffer) != -1) {
	                readBuffer.flip();
	            	inputString = asciiDecoder.decode(readBuffer).toString();
	        		unProcessedInput.append(inputString);
	        		while (true)
		            {
		            	inputString = unProcessedInput.toString();            	
		    			pos = inputString.indexOf("\r\n.\r\n");
		    			if (pos < 0) break;
	    			
		    			//analyse unprocessed input
	        			inputString = inputString.substring(0, pos+2+3);
	        			mycht = new Chattext(inputString);
	        			while (mycht.FillNext()==1) FilterCommand(mycht, true);
	        			
	        			//delete the processed data, the trailing "\r\n" stays for the end marker
		            	unProcessedInput.delete(0, pos+3);
		            }
	    			pos = inputString.indexOf("\r\n..\r\n");
	        		if (pos != -1) {
	        			break;
	        		} 
		            	            	
	            	readBuffer.clear();
	            }            		 
		        
	            // Acknowledges the end of the request with the same end marker.
	            sendMessage(mSocket,".\r\n..\r\n");
        		if (init) sendEmptyMessage(107);
	    	}
            
    		if (listen_thread)
    	    {
        	    SignageApplication.connected = true;
        	    sendMessage(mSocket,".\r\n..\r\n");
        	    Log.d(TAG,"Listen to incoming...listen thread");
        	    
        	    SignageApplication.ErrorString = "Connected!";
        	    
        	    sendEmptyMessage(139);
        		return true;
    	    }        	            
        	else
        	{
        		if (init) sendEmptyMessage(102);
        	}

        	// A request exchange closes the channel here.
        	sChannel.close();
	    	Log.d(TAG,"SOCKET CLOSE id="+String.valueOf(process_id));
	    			                	
        	return true;
        }

		/**
		 * Thread body. A listen thread opens fresh selectors, connects without blocking and stays
		 * in readIncomingMessages, then updates the global connection flags and returns. A request
		 * thread connects in blocking mode with a 5-second timeout, sends its frame, reads reply
		 * items until the request ends, reports them and closes. closeResources always runs last.
		 */
		@Override
		@SuppressWarnings("resource")
		public void run()
        {
        	try
        	{
                if (listen_thread)
                {
                	// Only when this object ran before: the old selector and the global listen
                	// socket are closed first.
                	if (this.readSelector!=null) {
                		this.readSelector.close();
                		this.readSelector= null;
                		SignageApplication.listenSocket.close();
                	}
                	if (this.readSelector == null) this.readSelector = Selector.open();
                	if (this.connectSelector!=null) {
                		this.connectSelector.close();
                		this.connectSelector= null;
                	}
                	if (this.connectSelector == null) this.connectSelector = Selector.open();

                	// Clients get 101 unless Reconnect set the reconnect flag after construction.
                	if (!SignageApplication.reconnect) sendEmptyMessage(101);

                	SignageApplication.disconnected = false;
                }

                // Kept so a failed connect can restore connected and the connect wait can end at
                // once.
                original_connected=SignageApplication.connected;

        		// The decoder from newDecoder reports malformed input, so a non-ASCII byte makes
        		// decode throw a CharacterCodingException, which is an IOException.
        		this.writeBuffer = ByteBuffer.allocateDirect(4096);
        		this.readBuffer  = ByteBuffer.allocateDirect(4096);
        		this.asciiDecoder = Charset.forName("US-ASCII").newDecoder();
        		try {

        			if (this.IPAddress.length()>1)
                    {
                      // A leading '/' is stripped from the address, so "/host" becomes "host".
                      if (IPAddress.charAt(0)=='/') this.IPAddress = this.IPAddress.substring(1);
                    }
                    Log.d(TAG,"Connecting..."+this.IPAddress+" Thread="+String.valueOf(ThreadID));
     			    InetSocketAddress serverAddr = new InetSocketAddress(this.IPAddress, this.TcpPort);

	                this.sChannel = SocketChannel.open();
	                if (listen_thread)
	                {
	                    SignageApplication.connected=false;
		                // The listen thread's channel becomes the global listen socket, which
		                // processSelectionKey compares keys against.
		                SignageApplication.listenSocket = this.sChannel; //send to static
		                this.sChannel.socket().setKeepAlive(true);
	                }

                    // The channel is registered for connect on one selector and for read on the
                    // other before connecting.
                    if (listen_thread) {
	                    this.sChannel.configureBlocking(false);
	                    this.sChannel.register(this.connectSelector,SelectionKey.OP_CONNECT);
	                    this.sChannel.register(this.readSelector, SelectionKey.OP_READ);
                    }
                    else
                    {
	                     // Request threads use a blocking channel, so the reads below wait for
	                     // data.
	                     this.sChannel.configureBlocking(true);
                    }
                    SignageApplication.connecting=true;
        			SignageApplication.iConnecting=0;

            		if (listen_thread)
            		{
                		try {
							// Non-blocking connect: it normally returns at once, and completion
							// shows up as a connect key. An exception is reported to clients as
							// 139, with its message kept in ErrorString.
							this.sChannel.connect(serverAddr);
						} catch (Exception e) {
						    SignageApplication.ErrorString=e.getMessage();
							Log.d(TAG,SignageApplication.ErrorString);
            				sendEmptyMessage(139);
            				SignageApplication.connected=false;
							return;
						}
            		}
            		else
            		{
                        // Blocking connect with a 5000 ms timeout; a timeout throws and ends in
                        // the IOException handler below.
                        this.sChannel.socket().connect(serverAddr,5000);
        		        if (!this.sChannel.isConnected() && (!listen_thread || listen_block))
        		        {
		                    	this.sChannel.close();
		                    	Log.d(TAG, "C: Connecting...failed!");
		                    	if (listen_thread && original_connected) SignageApplication.connected=true;
		                        return;
        		        }
            		}

                    SignageApplication.connecting=false;
        			SignageApplication.iConnecting=0;

                    if (listen_thread) {
                    	Log.d(TAG,"readIncomingMessages()");
                		SignageApplication.disconnected=false;
                        readIncomingMessages();
                		Log.d(TAG,"readIncomingMessages() Done! Thread="+String.valueOf(ThreadID));
                		// After the loop, 106 is sent if the session ended by disconnect, and a
                		// same-id login elsewhere turns off auto login and the app timer. The
                		// disconnected flag is then cleared, and set again if connected is still
                		// true.
                		this.sChannel.close();
                		if (SignageApplication.disconnected) sendEmptyMessage(106);
                		if (SignageApplication.disconnected) SignageApplication.connected=false;
                		if (sameidconnected)
                		{
  		                    SignageApplication.connected=false;
  		                    SignageApplication.auto_login=false;
                   		   SignageApplication.app_timer_on=false;
                		}
                		SignageApplication.disconnected=false;
                	    SignageApplication.connecting=false;
                		if (SignageApplication.connected) SignageApplication.disconnected=true;
                		return;

                	}

            	}
        		catch (IOException e)
        		{
        			// Connect failure: listen threads clear connecting and report 104; request
        			// threads just return.
        			Log.d(TAG, "C: Connecting...failed:Exception: " + e.getMessage());
                    if (listen_thread)
            		{
    			      SignageApplication.connecting=false;
        			  sendEmptyMessage(104);
            		}

	            	return ;
        		}

			    Log.d(TAG,"Connected to:"+this.IPAddress);
    			if (init) SignageApplication.initializing=true;
				SignageApplication.disconnected=false;

				int proceededOnce=0;

				// Request threads send the same frame format as ProcessInitialization.
				String command="";
				if (this.LocalCht.Text.length()>0) command+="TX "+ this.LocalCht.Text+"\r\n";
				command+="CD "+ String.valueOf(this.LocalCht.command_id)+"\r\n";
				if (this.LocalCht.Fromid.length()>0)
				{
					if (encode_fromid)
					{
						command+="FR "+ Base64.encodeBytes(SignageApplication.UserID.getBytes(),0,SignageApplication.UserID.length())+" "+ this.LocalCht.Fromid +"\r\n";
					}
					else
					{
				    	command+="FR "+ this.LocalCht.Fromid +"\r\n";
					}
				}
				else {
					if (encode_fromid)
					{
						command+="FR "+ Base64.encodeBytes(SignageApplication.UserID.getBytes(),0,SignageApplication.UserID.length())+" \r\n";
					}
				}
				if (this.LocalCht.To.length()>0) command+="TO "+ this.LocalCht.To +"\r\n";
				if (this.LocalCht.Status>0) command+="ST "+ String.valueOf(this.LocalCht.Status)+"\r\n";
				if (this.LocalCht.Mode>0) command+="MD "+ String.valueOf(this.LocalCht.Mode)+"\r\n";
				if (this.LocalCht.Room.length()>0) command+="RM "+this.LocalCht.Room +"\r\n";
			    if (this.LocalCht.qnumber!=null)
			    {
			    	command+="SZ "+ String.valueOf(this.LocalCht.qnumber.length) +"\r\n";
			    	int len=this.LocalCht.qnumber.length;
				    int buffpos=0;
				    // the payload is sent base64-encoded in chunks of at most 60 bytes
                    do
                    {
                        int rc=Math.min(60,len-buffpos);
					    command+="BF "+ Base64.encodeBytes(this.LocalCht.qnumber,buffpos,rc) +"\r\n";
                        buffpos+=rc;
				    } while (buffpos < len);
			        this.LocalCht.qnumber=null;
			    }

			    // end of item followed by end of request
                command+=".\r\n..\r\n";
                // The whole frame must fit in the 4096-byte writeBuffer.
                sendMessage(this.sChannel,command);

				this.readBuffer.clear();

				// balance collects decoded text across reads; temp_cht is reused for every item.
				StringBuffer balance = new StringBuffer();

                Chattext temp_cht = new Chattext("");

                // Reply loop. Each read appends to balance, then the scan block handles leading
                // end markers and complete items. Leaving scan leads to the end-of-request check
                // and then to the next read, so items left in balance are scanned again only after
                // the next read returns.
                readLoop:
                while (true)
                {
                    if (sChannel.read(this.readBuffer) == -1)
                    {
                        Log.d(TAG,"no more data break, balance len="+String.valueOf(balance.length()));
                        break;
                    }

                    // Flips the buffer
                    this.readBuffer.flip();
                    balance.append(asciiDecoder.decode(readBuffer).toString());

                    while (true)
                    {
                        // set when the request terminator was consumed and only its tail is left
                        boolean endFound=false;
                        scan:
                        {
                            // A bare "..\r\n" means the request ended; the process_id report is
                            // sent now if it has not been sent yet.
                            if (balance.indexOf("..\r\n")==0)
                            {
                                if (!this.ret_process_id)
                                {
                                    SignageApplication.on_receiving_data=false;
                                    OnceServiceCore.this.sendAMessage(temp_cht, this.process_id);
                                    this.ret_process_id=true;
                                }
                                balance.delete(0, 4);
                                Log.d("CB","found dot dot \r\n, break balance len="+String.valueOf(balance.length()));
                                break scan;
                            }

                            // "\r\n..\r\n" at the start also ends the request. Deleting 4
                            // characters keeps "\r\n" and anything after it, and if nothing else
                            // remains, endFound stops the read.
                            if (balance.indexOf("\r\n..\r\n")==0)
                            {
                                if (!this.ret_process_id)
                                {
                                    SignageApplication.on_receiving_data=false;
                                    OnceServiceCore.this.sendAMessage(temp_cht, this.process_id);
                                    this.ret_process_id=true;
                                }
                                balance.delete(0, 4);
                                Log.d(TAG,"!FOUND double dots! before proceed="+ String.valueOf(balance.length()));
                                if (balance.length()<=2)
                                {
                                    endFound=true;
                                    break scan;
                                }
                            }

                            // A leading ".\r\n" is the end of the previous item's marker and is
                            // dropped.
                            if (balance.indexOf(".\r\n")==0)
                            {
                                balance.delete(0, 3);
                                if (balance.length()==0) break scan;
                                Log.d(TAG,"found dot \r\n, break balance len="+String.valueOf(balance.length()));
                            }

                            // No complete item yet: wait for more data.
                            int cpos=balance.indexOf("\r\n.\r\n");
                            if (cpos<0) break scan;

                            // last is the item with its terminator; the delete below keeps the
                            // trailing "\r\n".
                            String last=balance.substring(0, cpos+5);
                            if (this.process_id==134) Log.d(TAG,String.valueOf(CountChatItem));
                            temp_cht.Init(last);

                            if (temp_cht.FillNext()==1)
                            {
                                CountChatItem++;

                                // Every item of a command reply is copied into SharedChattext.
                                // Items with Status above 0 on an encode_fromid request are
                                // treated as a data stream and forwarded through FilterCommand
                                // under their own command id. The rest are reported under
                                // process_id.
                                if (this.bcommand)
                                {
                                    // The login reply (124) is accepted when its Text is
                                    // non-empty.
                                    if (this.process_id==124)
                                    {
                                        if (temp_cht.Text.length()>0)
                                        {
                                            SignageApplication.loginok=true;
                                        }
                                        else
                                        {
                                            SignageApplication.loginok=false;
                                        }
                                    }
                                    // Any item, not only the last, marks the report as sent, so
                                    // the extra report after the loop is skipped.
                                    this.ret_process_id=true;
                                    SignageApplication.SharedChattext.Fromid=temp_cht.Fromid;
                                    SignageApplication.SharedChattext.Room=temp_cht.Room;
                                    SignageApplication.SharedChattext.Status=temp_cht.Status;
                                    SignageApplication.SharedChattext.Mode=temp_cht.Mode;
                                    SignageApplication.SharedChattext.To=temp_cht.To;
                                    SignageApplication.SharedChattext.Text=temp_cht.Text;
                                    SignageApplication.SharedChattext.command_id=temp_cht.command_id;
                                    Log.d(TAG,"count="+String.valueOf(CountChatItem)+
                                            " process_id="+String.valueOf(this.process_id)
                                            +" size="+String.valueOf(temp_cht.Size)+ " status="+String.valueOf(temp_cht.Status)+
                                            " id="+String.valueOf(temp_cht.command_id));
                                    if (temp_cht.Status > 0) if (encode_fromid) SignageApplication.on_receiving_data=true;else SignageApplication.on_receiving_data=false;
                                    else SignageApplication.on_receiving_data=false;
                                    if (!SignageApplication.on_receiving_data)
                                    {
                                        OnceServiceCore.this.sendAMessage(temp_cht, this.process_id);
                                    }
                                    else
                                    {
                                        FilterCommand(temp_cht,true);
                                    }
                                }

                                // Registration is handled as in ProcessInitialization.
                                if (init)
                                {
                                    if (!proceed)
                                    {
                                        Log.d(TAG,"init=true "+last);
                                        if (temp_cht.Status==1)
                                        {
                                            proceed = true;

                                            SignageApplication.DisplayID=temp_cht.To;
                                            if (temp_cht.Text.length()>0) SignageApplication.TerminalID=temp_cht.Text;

                                            Log.d(TAG,"fromid="+temp_cht.Fromid);
                                            StringTokenizer st1 = new StringTokenizer(temp_cht.Fromid);
                                            int i=0;
                                            while (st1.hasMoreElements()) {
                                                String token=(String) st1.nextElement();
                                                i+=1;
                                                Log.d(TAG,"Token="+String.valueOf(i)+" "+token);
                                                if (i==2)
                                                {
                                                    int enabled_next=Integer.parseInt(token);
                                                    if (enabled_next>0) SignageApplication.enabled_next=true; else SignageApplication.enabled_next=false;
                                                }
                                                if (i==3)
                                                {
                                                    SignageApplication.access_right=Integer.parseInt(token);
                                                }
                                            }
                                            Log.d(TAG,"message handler0.2!");

                                            OnceServiceCore.this.sendAMessage(temp_cht, 998);
                                        }
                                    }
                                }
                            }
                            else
                            {
                                Log.d(TAG,"ret=0");
                            }

                            /*remove from balance the part that has been processed.*/
                            balance.delete(0, cpos+3);
                            if (this.process_id==134) Log.d(TAG,"3.134="+balance.toString());
                            // Items keep being scanned until registration is accepted; right after
                            // acceptance the scan stops once to check for the end of the request.
                            if (!proceed || (proceededOnce!=0)) continue;
                            proceededOnce=1;
                        }

                        // At the end of a request, replies without encode_fromid, or whose last
                        // item has Status 0, finish reading. encode_fromid replies with a non-zero
                        // status keep reading, so the server can send further parts.
                        int cpos2r=balance.indexOf("\r\n..\r\n");
                        if (cpos2r>=0 || endFound)
                        {
                            Log.d(TAG,"!FOUND double dots!");
                            if (!encode_fromid)
                            {
                                balance.delete(0, cpos2r+6);
                                Log.d(TAG,"1.Double dots, break");
                                break readLoop;
                            }
                            if (temp_cht.Status==0)
                            {
                                balance.delete(0, cpos2r+6);
                                Log.d(TAG,"Status=0, break");
                                break readLoop;
                            }
                            balance.delete(0, cpos2r+6);
                        }
                        // Clears the buffer
                        this.readBuffer.clear();
                        continue readLoop;
                    }
	            }

               // After acceptance, remaining items go to FilterCommand up to the end marker and
               // are then acknowledged; init requests report 107 and then, whether accepted or
               // not, 102.
               if (this.proceed)
  			   {
                  	this.readBuffer.clear();
                  	while (sChannel.read(this.readBuffer)!=-1)
                  	{
                      // Flips the buffer
                      this.readBuffer.flip();
                      // Received data is appended to the balance buffer
  		              balance.append(asciiDecoder.decode(readBuffer).toString());

 	                  while(true)
	                  {
				        int cpos=balance.indexOf("\r\n.\r\n");
				        if (cpos<0) break;
				        String last=balance.substring(0, cpos+5);
				        temp_cht.Init(last);
          			    while (temp_cht.FillNext()==1)
        		        {
        			       FilterCommand(temp_cht,true);
                        }
				   	    balance.delete(0, cpos+3);
	                  }
                      if (balance.indexOf("\r\n..\r\n")>=0)
                      {
                      	break;
                      }
					  this.readBuffer.clear();

                    }
                  	sendMessage(this.sChannel, ".\r\n..\r\n");

                  	if (init) OnceServiceCore.this.sendAMessage(temp_cht, 107);
				 }
                if (init)
                {
                	OnceServiceCore.this.sendAMessage(temp_cht, 102);
                }

                // A command request reports under process_id at least once, even when the reply
                // held no items.
                if ((!this.ret_process_id)	&&(bcommand))
  	            {
                     OnceServiceCore.this.sendAMessage(temp_cht,this.process_id);
                     this.ret_process_id=true;
  	            }

                this.sChannel.close();
                Log.d(TAG, "SOCKET CLOSE"+" id="+String.valueOf(this.process_id));
            }
        	catch (IOException e)
        	{
               	Log.d(TAG, e.getMessage()+" id="+String.valueOf(this.process_id));
        	}
        	catch (Exception e) {
				Log.e(TAG, "Error", e);
				SignageApplication.connected=false;
			}
        	finally
        	{
        		// The channel and both selectors are closed on every path, with errors ignored.
        		closeResources();
        	}

        }

        private void closeResources() {
            try { if (this.sChannel != null) this.sChannel.close(); } catch (IOException e) { }
            try { if (this.readSelector != null) this.readSelector.close(); } catch (IOException e) { }
            try { if (this.connectSelector != null) this.connectSelector.close(); } catch (IOException e) { }
        }
    }

	/**
	 * Resets the listen thread's iCount for 0 and adds any other value; does nothing without a
	 * listen thread.
	 */
	public synchronized void setCounter(int value){
		if (SignageApplication.ListenThread!=null)
		{
			if (value==0) SignageApplication.ListenThread.iCount = value;
			else SignageApplication.ListenThread.iCount += value;    			
		}
    }
	
	/**
	 * Sends /registerappt with meta_value as its payload to port 4086, with the encoded UserID
	 * prefix in FR.
	 */
	private void registerPatientAppoinment(String meta_value)
	{
		ListenClientThread call_thread = new ListenClientThread();
		
		call_thread.LocalCht.command_id = 450;
		call_thread.LocalCht.Text = "/registerappt";
        call_thread.LocalCht.Fromid = SignageApplication.UserID;
        call_thread.bcommand = true;
        call_thread.encode_fromid = true;
        call_thread.IPAddress = SignageApplication.serverIpAddress;
        call_thread.TcpPort = 4086;

        call_thread.LocalCht.qnumber = meta_value.getBytes();

        Thread thread = new Thread(call_thread);
		call_thread.ThreadID = thread.getId();
        thread.start();
		
	}
	
	/**
	 * Sends one command frame with all fields given by the caller and reports the reply items
	 * under LocalProcessID; FR carries the encoded UserID prefix.
	 */
	public void ExecuteQuery(int LocalProcessID, String CmdTxt, String To, String FromId, String Room, int Mode, int Status)
	{
		ListenClientThread call_thread = new ListenClientThread();
		
		call_thread.LocalCht.command_id = 450;
		call_thread.LocalCht.Text = CmdTxt;
		call_thread.LocalCht.Status = Status;
		call_thread.LocalCht.Mode = Mode;
        call_thread.encode_fromid = true;
        call_thread.LocalCht.Fromid = FromId;
		call_thread.LocalCht.To = To;
		call_thread.LocalCht.Room = Room;

        call_thread.IPAddress = SignageApplication.serverIpAddress;
        call_thread.bcommand = true;
        call_thread.process_id = LocalProcessID;

        Thread thread = new Thread(call_thread);
		call_thread.ThreadID = thread.getId();
        thread.start();
		
	}

	/**
	 * Sends /verifyphone to port 4086 with the phone number in To and the code in Room.
	 */
	private void verifyPhone(String PhoneNum, String verifycode)
	{
		ListenClientThread call_thread = new ListenClientThread();
		
		call_thread.LocalCht.command_id = 450;
		call_thread.LocalCht.Text = "/verifyphone";
        call_thread.LocalCht.Fromid = SignageApplication.UserID;
        call_thread.LocalCht.To = PhoneNum;
        call_thread.LocalCht.Room = verifycode;
        call_thread.bcommand = true;
        call_thread.encode_fromid = true;
        call_thread.IPAddress = SignageApplication.serverIpAddress;
        call_thread.TcpPort = 4086;

        Thread thread = new Thread(call_thread);
		call_thread.ThreadID = thread.getId();
        thread.start();
		
	}

	/**
	 * Returns null in this class, so the /device_cmd branch of sendAMessage starts no service.
	 */
	public Intent getService()
	{
		return null;
	}
	
	/**
	 * Tells the UI with update type 1080 when service_restart is set, marks the session
	 * disconnected, stops the listen thread, and closes the global listen socket, clearing both
	 * references.
	 */
	@Override
    public void onDestroy() {
        super.onDestroy();
		counter = 0;
    	if (service_restart)
    	{
    		Log.i(atag,"broadcast 1080");
    		
        	Intent broadcastIntent = new Intent("SERVICE_UPDATE");
			broadcastIntent.putExtra("update_type", 1080);
			sendBroadcast(broadcastIntent);
    	}
    	
        Log.i(atag, "Service Stopped.");
        
        SignageApplication.setDisconnection();

        if (SignageApplication.ListenThread!=null)
        {
	   		 stopThread(SignageApplication.ListenThread);
			 SignageApplication.ListenThread = null;
    		 try{
    			 if (SignageApplication.listenSocket!=null) SignageApplication.listenSocket.close();
    			 SignageApplication.listenSocket = null;
    		 }catch (IOException ex){}
        }    	
    }

    /**
     * True only when target resolves inside base/uploads. Canonical paths resolve ".." and links,
     * and the separator suffix keeps a sibling such as uploads2 from matching; a fileloc of
     * "/../x" resolves outside and gives false.
     */
    private static boolean isInsideUploads(File base, File target) {
        try {
            String basePath = new File(base, "uploads").getCanonicalPath();
            return target.getCanonicalPath().startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }



	/**
	 * Background task that computes h_y and h_m with DSolatCalc, fetches the rows for that year
	 * and month and this country code, saves each row's offset_symbol as
	 * hijri/<year>_<month>_maxday, and broadcasts update type 200.
	 */
	class  refreshHijriCalendar extends AsyncTask<Context, ProgressBar, JSONArray>{


		Boolean cancelTask = true;
		protected String download_svr=null;
		protected  String countrycode="MY";


		/**
		 * The country code comes from the preference and defaults to MY.
		 */
		refreshHijriCalendar(){
			countrycode = PreferenceManager.getDefaultSharedPreferences(OnceServiceCore.this.getApplicationContext()).getString("countrycode","MY");
		    // cloud  link
		    download_svr = "https://www.hijri-service.example/";

		}

		@Override
		protected JSONArray doInBackground(Context... params) {

	/*construct url*/

		  DSolatCalc calc= new  DSolatCalc(OnceServiceCore.this.mOpenHelper.mContext);
		  calc.reloadOffset();
		  calc.hijri_date="";
		  calc.JakimIsyak="";
		  calc.cal=  Calendar.getInstance();

		  // The calculation runs with fixed calc_GLT, calc_GBT and GMT values, 24-hour format and
		  // no time offset; only h_y and h_m are used afterwards.
		  calc.calc_GLT=13.75;
		  calc.calc_GBT=100.5167;
		  calc.GMT=8;
		  calc.ignored_timed=true;
		  calc.do_hijri_calc=true;
		  calc.format24hr=true; /*use 24 hours*/
		  calc.TAG="hijri.calc";
		  calc.offset_second=0;
	      Calendar now = Calendar.getInstance();

	      int year = now.get(Calendar.YEAR);
	      int month = now.get(Calendar.MONTH) + 1; // Note: zero based!
	      int day = now.get(Calendar.DAY_OF_MONTH);
	      calc.CalcSolatTime(true, OnceServiceCore.this.mOpenHelper.mContext,year, month, day, "hijri.calc", true);


		  // Request id 2002 with the country, h_y and h_m; a failed fetch gives null, and
		  // onPostExecute then does nothing.
		  String url = download_svr+"actif_functions.php?id=2002&country_code="+countrycode+"&year="+calc.h_y+"&month="+calc.h_m;
          JSONArray  json = JSONfunctions.getJSONfromURL(url);
          Log.d(atag,"hijri.calendar: link:"+url);

		  return  json;
		}
		/**
		 * Any array, even an empty one, leads to the 200 broadcast; a JSON error stops before it.
		 */
		@Override
		protected void onPostExecute(JSONArray json) {

			Intent intent=null;
			if (json !=null) {
				try {

					if (json.length()>0) {

						 for(int i = 0; i < json.length(); i++){

							  JSONObject c = json.getJSONObject(i);

							  Log.d("hijri.calendar",c.toString());

							  String offset = c.optString("offset_symbol");
							  String year = c.optString("year");
							  String month = c.optString("month");
							  OnceServiceCore.this.mOpenHelper.save_meta_data("hijri",year+"_"+month+"_maxday",offset);

						 }
					}

				    intent = new Intent("SERVICE_UPDATE");
				    intent.putExtra("update_type",200);

			        sendBroadcast(intent);

				} catch (JSONException e) {
		            Log.d(atag,"main_calc:"+e.getMessage());

				}
			}


		}

		protected void stopIt() {
			cancelTask = false;
		}

	}

	/**
	 * Fetches QOS data from the queue server: bed info (id 2601) when ward_info is on, otherwise
	 * the QOS profile of qosid (id 2600).
	 */
	class  refreshQOS extends AsyncTask<Context, ProgressBar, JSONArray>{


		Boolean cancelTask = true;

		@Override
		protected JSONArray doInBackground(Context... params) {

	/*construct url*/
			 String url="";
			// ward_info is read again in onPostExecute, so changing it while the fetch runs
			// changes how the result is read.
			if (OnceServiceCore.plugginManager.ward_info) {
			  url = "http://"+ SignageApplication.serverIpAddress +"/actif/actif_functions.php?id=2601&displayid="+SignageApplication.UserID;
			  Log.d(atag,"bed_info:"+url);
			}
			else
			{
      		  url= "http://"+ SignageApplication.serverIpAddress +"/actif/actif_functions.php?id=2600&userid="+OnceServiceCore.plugginManager.qosid+"&ward_info="+OnceServiceCore.plugginManager.ward_info+"&displayid="+SignageApplication.get_userid();
    		  Log.d(atag,"qos_mode:"+url);

			}

			JSONArray  json = JSONfunctions.getJSONfromURL(url);

		  return  json;
		}
		/**
		 * For bed info, each row's missing file is queued if its path stays inside uploads, and
		 * then the whole array is broadcast as type 321. For a QOS profile, the first row is
		 * stored as qos_<userid>, and its image is shown at once when present or downloaded with
		 * type 2600.
		 */
		@Override
		protected void onPostExecute(JSONArray json) {

			Intent intent=null;
			try {

				if (json !=null) if (json.length()>0) {

					JSONObject json_chat =null;
					json_chat = json.getJSONObject(0);

					if (OnceServiceCore.plugginManager.ward_info)
					{
						for(int i = 0; i < json.length(); i++){

							 JSONObject json_vote =null;
							 json_vote = json.getJSONObject(i);
							 // fsize must be present; getLong throws otherwise, and the
							 // JSONException ends processing without a broadcast.
							 long size= json_vote.getLong("fsize");
							 String id_str = "bed_info_"+ json_vote.optString("doc_code");
							 String file = json_vote.optString("fileloc");

							 File sdCard= SignageApplication.get_external_path();


				    	     File file2 = new File(sdCard, "uploads"+file);
							 // Rows whose file would resolve outside uploads are skipped.
							 if (!isInsideUploads(sdCard, file2)) continue;
							 if (!file2.exists())
							 {
								String url2 = "http://"+ SignageApplication.serverIpAddress+ file;
								boolean allow_nett = false;

								String first_date="2017-01-01";

								plugginManager.fileAsync.do_svr_action("bed_info", id_str, url2, file, "ward_info", first_date, allow_nett,2601,size);
							 }


						}
 	                    intent = new Intent("SERVICE_UPDATE");
	                    intent.putExtra("update_type", 321);
	                    intent.putExtra("ward_info", plugginManager.ward_info);
	                    intent.putExtra("jarray", json.toString());
	                    intent.putExtra("file", "");

	                    sendBroadcast(intent);

					}
					else if (json_chat.has("userid"))
					{
						 String id_str = "qos_"+ json_chat.optString("userid");
						 /*update meta data*/
						OnceServiceCore.this.mOpenHelper.save_meta_data("qos_mode",id_str,json_chat.toString() );
						String file = "/"+json_chat.optString("fileloc");
						  Log.d(atag,"qos_mode: fileloc:"+file);

				   	     File sdCard= SignageApplication.get_external_path();
				   	     File file2 = new File(sdCard, "uploads"+file);

				   	  // A path outside uploads is only logged.
				   	  if (!isInsideUploads(sdCard, file2))
				   	  {
				   		 Log.d(atag,"qos_mode: invalid fileloc:"+file);
				   	  }
				   	  else if (file2.exists())
				   	  {
				   		 OnceServiceCore.plugginManager.get_qos_image(file2, json_chat);
				   	  }
				   	  else
				   	  {
						  String url2 = "http://" +  SignageApplication.serverIpAddress +"/"+ json_chat.optString("link");
						  plugginManager.fileAsync.do_svr_action("qos_sync", id_str, url2, file, "qos_profile", "2017-01-01",false,2600);
				   	  }


                        Log.d(atag,"qos_mode:"+json_chat.toString());
					}



				}

			} catch (JSONException e) {
			}


		}

		protected void stopIt() {
			cancelTask = false;
		}

	}

    /**
     * Fetches a new hadith text; when the fetch fails, the next stored mutiara_hadith row in
     * rotation is used instead. Constructing the task stamps refresh_hadith_freq, which gates the
     * two-hour refresh.
     */
    class refreshHadith extends AsyncTask<Context, ProgressBar, JSONArray> {

        Boolean cancelTask = true;
        protected boolean prefEnglish = true;
        protected String download_svr = null;
        protected boolean forced_quran = false;
        protected int lang_use = 58;
        protected String countrycode = "MY";


        refreshHadith() {
            download_svr = mOpenHelper.get_download_svr();
            download_svr = "https://www.service-host.example/";
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());

            // prefEnglish is false, so the request always asks for lang=bm.
            prefEnglish = false;

            countrycode = prefs.getString("countrycode", "MY");

            // lang_use from quranic/lang_use replaces the default 58 and must be an integer.
            String s = mOpenHelper.get_meta_data("quranic", "lang_use");
            if (s.length() > 0) {
                lang_use = Integer.valueOf(s);
            }

            refresh_hadith_freq = System.currentTimeMillis();
        }

        @Override
        protected JSONArray doInBackground(Context... arg0) {
            JSONArray json = null;
            String s = download_svr + "apps/getnew_hadith.php?quran=0&translation=" + String.valueOf(lang_use) + "&mix=1&countrycode=" + countrycode;
            boolean found = false;
            if (prefEnglish) {
                s += "&lang=eng";
            } else {
                s += "&lang=bm";
            }


            if (forced_quran)
                s += "&forced_quran=1";

            Log.d(atag, "WS:" + s);

            json = JSONfunctions.getJSONfromURL(s);

            if (json == null) {
                // fall back to a hadith already stored locally, rotating by hadith_index

                SQLiteDatabase db = mOpenHelper.getReadableDB();
                Cursor cur = db.rawQuery("Select id,meta_value,meta_key from meta_data where meta_id='mutiara_hadith'", null);
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        JSONObject json1;
                        int c = 0;
                        int cid = -1;
                        do {
                            // Rotation example: with 3 stored rows and hadith_index 2, the third
                            // row is used and the index becomes 3. The next fallback finds no row
                            // 3, resets the index to 0 and returns null.
                            if (c == hadith_index) {
                                cid = cur.getColumnIndex("meta_value");
                                if (cid >= 0) {
                                    json = new JSONArray();
                                    try {
                                        json1 = new JSONObject();
                                        json1.put("mutiara", cur.getString(cid));
                                        json.put(json1);
                                    } catch (JSONException e) {
                                        // too bad, skip....
                                    }
                                }
                                found = true;
                                break;
                            }
                            c++;
                        } while (cur.moveToNext());

                    }
                    if (!found) {
                        hadith_index = 0;
                    } else {
                        hadith_index++;
                    }

                    cur.close();
                }
            }

            return json;
        }

        /**
         * Saves the text as the current hadith, and also under its id when one is given. The
         * stored base64 text is then decoded as UTF-8 and broadcast as type 3010. The
         * refreshHijriCalendar task runs afterwards whether or not a text was found.
         */
        @Override
        protected void onPostExecute(JSONArray json) {
            String s;

            try {
                if (json != null) {
                    if (json.length() > 0) {
                        if (json.getJSONObject(0).has("mutiara")) {
                            mOpenHelper.save_meta_data("mutiara", "hadith", json.getJSONObject(0).getString("mutiara"));

                            if (json.getJSONObject(0).has("id")) {
                                final String mid = json.getJSONObject(0).getString("id");
                                mOpenHelper.save_meta_data("mutiara_hadith", mid, json.getJSONObject(0).getString("mutiara"));
                            }
                            s = mOpenHelper.get_meta_data("mutiara", "hadith");
                            try {
                                byte[] bt = OBase64.decode(s, 0);
                                s = new String(bt, "UTF-8");
                                final Intent it = new Intent("SERVICE_UPDATE");
                                it.putExtra("update_type", 3010);
                                it.putExtra("meta_value", s);

                                sendBroadcast(it);

                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }

                new refreshHijriCalendar().execute();

            } catch (JSONException e) {
            }

        }

        protected void stopIt() {
            cancelTask = false;
        }
    }

    /**
     * Worker that reads the events table and broadcasts what to show. Mode 0 runs query_image,
     * mode 2 query_specialist, and any other mode query_video. querying_image is cleared when run
     * ends, so the next query can start.
     */
    public class QueryEventDB implements Runnable {
        private int mode;

        public QueryEventDB(int mode) {
            this.mode = mode;
        }

        public void run() {
            if (mode == 0) {
                // check for image

                query_image();
            } else if (mode == 2) {
                // check for specialist

                query_specialist();
            } else {
                query_video();
            }

            querying_image = false;
        }

        /**
         * Collects scroll_text from active text events that are permanent or in their window, and
         * always broadcasts the list as type 331, empty if there is none.
         */
        void query_text() {
            SQLiteDatabase db = mOpenHelper.getReadableDB();

            Intent it;
            int i;
            final JSONArray gen_scroll = new JSONArray();

            // Times are in minutes since the epoch: start_second is start_date minus
            // start_active_day days, and end_second is end_date. A non-permanent event is shown
            // when start_second < sekarang <= end_second; start_active_day 1 opens the window 1440
            // minutes before start_date.
            Cursor cur = db.rawQuery("select *,(strftime('%s',start_date)/60 - start_active_day*24*60) as start_second,(strftime('%s',end_date)/60 + 0*24*60) as end_second,strftime('%s','now')/60 as sekarang from " +
                    "events where " +
                    "venueid=? and (file_type='text') and event_status='ACTIVE' and " +
                    "((category='permanent' ) or (( sekarang > (start_second)) and ( end_second >= sekarang )))"
                    , new String[]{String.valueOf(venueid)});

            if (cur != null) {
                if (cur.moveToFirst()) {
                    JSONObject dt_obj;
                    JSONObject new_obj;
                    do {
                        i = cur.getColumnIndex("details");
                        if (i >= 0) {
                            String dt = cur.getString(i);
                            if (dt != null)
                                if (dt.length() > 0) {
                                    try {
                                        dt_obj = new JSONObject(dt);
                                        Log.d(atag, "timer: query_text: " + dt_obj.toString());
                                        // Only events whose details carry scroll_text add an
                                        // entry.
                                        if (dt_obj.has("scroll_text")) {

                                            new_obj = new JSONObject();
                                            new_obj.put("scroll_text", dt_obj.optString("scroll_text"));

                                            gen_scroll.put(new_obj);
                                            Log.d(atag, "scroll_text: gen_scroll: 0.2 added:" + String.valueOf(gen_scroll.length()));

                                        }
                                    } catch (JSONException e) {

                                    }
                                }
                        }
                    } while (cur.moveToNext());

                }
                cur.close();
            }

            Log.d(atag, "scroll_text: gen_scroll: 0.1 length:" + String.valueOf(gen_scroll.length()));

            it = new Intent("SERVICE_UPDATE");
            it.putExtra("update_type", 331);
            it.putExtra("jarray", gen_scroll.toString());
            sendBroadcast(it);

            Log.d(atag, "scroll_text: gen_scroll: 0.15 length:" + String.valueOf(gen_scroll.length()));


        }


        /**
         * Sorts this venue's video events in their window into background videos (type 33) and
         * videos to show (type 3). It deletes files of inactive events and queues downloads for
         * missing active files. It then runs query_image when no video can be shown, and
         * query_text in every case.
         */
        void query_video() {

            SQLiteDatabase db = mOpenHelper.getReadableDB();

            String sql_query="select *,(strftime('%s',start_date)/60 - start_active_day*24*60) as start_second," +
                    "(strftime('%s',end_date)/60 + 0*24*60) as end_second,strftime('%s','now')/60 as sekarang" +
                    " from events where venueid=? and (file_type='video' or file_type='local_video') and ((category='permanent' ) or (( sekarang > (start_second)) and ( end_second >= sekarang )))";

            // With offset mode on, offset_second is added to the current time before dividing by
            // 60, so 3600 moves the window test 60 minutes ahead.
            if (plugginManager.offset_enabled) {

                sql_query="select *,(strftime('%s',start_date)/60 - start_active_day*24*60) as start_second," +
                        "(strftime('%s',end_date)/60 + 0*24*60) as end_second,(" + plugginManager.offset_second +
                        " + strftime('%s','now'))/60 as sekarang" +
                        " from events where venueid=? and (file_type='video' or file_type='local_video') and ((category='permanent' ) or (( sekarang > (start_second)) and ( end_second >= sekarang )))";
            }


            File external_dir= BravivexApplication.get_external_path();
            int total_video=0;
            Cursor cursor = db.rawQuery(sql_query,new String[] { String.valueOf(venueid) });

            JSONArray video_array=new JSONArray();
            JSONArray backgnd_array=new JSONArray();

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {

                        int id=0;

                        int id_index=cursor.getColumnIndex("id");
                        if (id_index>=0) { id=cursor.getInt(id_index); }

                        String   event_status="";
                        int event_status_index=cursor.getColumnIndex("event_status");
                        if (event_status_index>=0) {
                            event_status=cursor.getString(event_status_index);
                        }


                        String   eventid="";
                        int eventid_index=cursor.getColumnIndex("eventid");
                        if (eventid_index>=0) { eventid=cursor.getString(eventid_index); }

                        String   sync_data="";
                        int sync_data_index=cursor.getColumnIndex("sync_date");
                        if (sync_data_index>=0) { sync_data=cursor.getString(sync_data_index);}

                        String   file_type="";
                        int file_type_index=cursor.getColumnIndex("file_type");
                        if (file_type_index>=0) { file_type=cursor.getString(file_type_index); }

                        String   event_name="";
                        int event_name_index=cursor.getColumnIndex("event_name");
                        if (event_name_index >= 0) { event_name=cursor.getString(event_name_index);}

                        String   start_date="";
                        int start_date_index=cursor.getColumnIndex("start_date");
                        if (start_date_index>=0) { start_date=cursor.getString(start_date_index);}

                        String end_date="";
                        int end_date_index=cursor.getColumnIndex("end_date");
                        if (end_date_index>=0) { end_date=cursor.getString(end_date_index);}

                        int   end_active_day=0;
                        int end_active_day_index=cursor.getColumnIndex("end_active_day");
                        if (end_active_day_index >= 0) { end_active_day=cursor.getInt(end_active_day_index);}

                        int start_active_day=0;
                        int start_active_day_index=cursor.getColumnIndex("start_active_day");
                        if (start_active_day_index >= 0) {start_active_day=cursor.getInt(start_active_day_index);}

                        String   fileloc="";
                        int fileloc_index=cursor.getColumnIndex("fileloc");
                        if (fileloc_index>=0) {   fileloc=cursor.getString(fileloc_index); }

                        String category="";
                        int category_index = cursor.getColumnIndex("category");
                        if (category_index>=0) {   category=cursor.getString(category_index); }

                        Log.d(atag,"query_video: id:"+id+" event_name:"+event_name);

                        // Defaults: 8 s duration, volume 0, not a background, shown on signage.
                        int duration=8;
                        float volume=0.0F;
                        boolean backgnd=false;
                        long size=0;
                        boolean signage_display=true;
                        boolean inner_banner_pause=false;
                        String file_name="";

                        int details_index = cursor.getColumnIndex("details");
                        if (details_index>=0) {
                            String details = cursor.getString(details_index);
                            if (details!=null) {
                                if (details.length()>0) {

                                    try {

                                        JSONObject detail_object= new JSONObject(details);

                                        if (detail_object.has("size")) {
                                            size=detail_object.optLong("size");
                                        }

                                        if (detail_object.has("backgnd")) {
                                            if (detail_object.optInt("backgnd") == 1) {
                                                backgnd=true;
                                            }
                                        }

                                        // float_enabled other than "1" sets inner_banner_pause.
                                        if (detail_object.has("float_enabled")) {
                                            if (!detail_object.optString("float_enabled").equals("1")) {
                                                inner_banner_pause=true;
                                            }
                                        }

                                        Log.d(atag,"id:"+id+" details:"+detail_object.toString());

                                        // audiomuted is used directly as the volume.
                                        if (detail_object.has("audiomuted")) {
                                            volume = (float)detail_object.optDouble("audiomuted");
                                            Log.d(atag,"volume:"+volume);
                                        }

                                        if (detail_object.has("file")) {
                                            file_name = detail_object.optString("file");
                                        }

                                        // event_location is PHP-serialized and may set
                                        // event_duration and signage_display.
                                        if (detail_object.has("event_location")) {

                                            MixedArray detail_array = Pherialize.unserialize(detail_object.optString("event_location")).toArray();
                                            if (detail_array!=null) {

                                                if (detail_array.containsKey("event_duration")) {
                                                    duration=detail_array.getInt("event_duration");
                                                    Log.d(atag,"query_video: event_duration:"+duration);
                                                }

                                                if (detail_array.containsKey("signage_display")) {
                                                    int signage_display_param = detail_array.getInt("signage_display");
                                                    if (signage_display_param==1) {
                                                        signage_display=true;
                                                    } else {
                                                        signage_display=false;
                                                    }

                                                    Log.d(atag,"query_video: signage_display:"+detail_array.getInt("signage_display"));
                                                }

                                                Log.d(atag,"query_video: signage_display:"+signage_display);
                                            } else {
                                                Log.d(atag,"query_video: detail_array: null"+signage_display);
                                            }

                                        } else {
                                            Log.d(atag,"query_video: event_location: not found"+signage_display);
                                        }
                                    } catch (JSONException je) {
                                        Log.d(atag,"query_video: json:"+je.getMessage()+" details:"+details);
                                    }
                                }
                            }
                        }

                        try {

                            Log.d(atag,"query_video: event_status:"+event_status+" disable_video_content:"+disable_video_content+" signage_display: volume:"+volume+" backgnd:"+backgnd+" 0. id:"+id+" eventid:"+eventid+" category:"+category+" event_name:"+event_name+" start_date:"+start_date+" end_date:"+end_date+" start_active_day:"+start_active_day+" end_active_day:"+end_active_day+" fileloc:"+fileloc);

                            // Only regular files count; a directory with the same name is treated
                            // as missing.
                            File upload_file=new File(external_dir,"uploads"+fileloc);
                            if (upload_file.exists() && upload_file.isFile()) {

                                Log.d(atag,"timer: exist:"+upload_file.getAbsolutePath());

                                if ((event_status.equals("ACTIVE") || event_status.equals("active"))) {

                                    // Background videos ignore signage_display and carry their row
                                    // id.
                                    if (backgnd) {
                                        JSONObject video_object = new JSONObject();
                                        video_object.put("file", "uploads" + fileloc);
                                        video_object.put("fileloc", fileloc);
                                        video_object.put("duration", duration);
                                        video_object.put("volume", volume);
                                        video_object.put("id", id);
                                        video_object.put("inner_banner_pause", inner_banner_pause);
                                        backgnd_array.put(video_object);
                                    } else {
                                        JSONObject video_object = new JSONObject();
                                        video_object.put("file", "uploads" + fileloc);
                                        video_object.put("fileloc", fileloc);
                                        video_object.put("duration", duration);
                                        video_object.put("volume", volume);
                                        video_object.put("inner_banner_pause", inner_banner_pause);
                                        // Other videos with signage_display off are left out,
                                        // though their file is kept.
                                        if (signage_display) {
                                            video_array.put(video_object);
                                        }
                                    }

                                } else {

                                    Log.d(atag, "timer:sync_data: video_sync: delete:  inactive: exist1:" + upload_file.getAbsolutePath() + " deleted disable_video_content:" + disable_video_content + " event_status:" + event_status);
                                    // Inactive events lose their local file even though the query
                                    // returned them.
                                    upload_file.delete();
                                }

                                Log.d(atag,"timer: 1. id:"+id+" eventid:"+eventid+" category:"+category+" event_name:"+event_name+" start_date:"+start_date+" end_date:"+end_date+" start_active_day:"+start_active_day+" end_active_day:"+end_active_day+" fileloc:"+fileloc);

                            } else {

                                // Missing files are fetched only while content and video are
                                // enabled: local videos from the queue server with type 500,
                                // others from the details file link when one is set.
                                if (!disable_content && !disable_video_content) {
                                    if (event_status.equals("ACTIVE") || event_status.equals("active")) {

                                        Log.d(atag,"timer: 1. id:"+id+" eventid:"+eventid+" category:"+category+" event_name:"+event_name+" start_date:"+start_date+" end_date:"+end_date+" start_active_day:"+start_active_day+" end_active_day:"+end_active_day+" fileloc:"+fileloc);

                                        if (!upload_file.exists() && (signage_display==true) ) {

                                            Log.d(atag,"timer: query_video: file not found:"+upload_file.getAbsolutePath()+" file_type:"+file_type+" fileloc:"+fileloc);

                                            if (file_type.equals("local_video")) {

                                                String local_path="http://"+SignageApplication.serverIpAddress+fileloc;
                                                Log.d(atag,"query_video:local_path:"+local_path);

                                                Log.d(atag,"query_video: fileAsync.loading:"+FileAsync.bloading+" local_path:"+local_path);

                                                plugginManager.fileAsync.do_svr_action("query_video",eventid,SignageApplication.serverIpAddress,fileloc,venueid+"_venue","",true,500,size);

                                            } else {

                                                if (file_name.length()>0) {

                                                    plugginManager.fileAsync.do_svr_action("query_video", eventid, file_name, fileloc, venueid + "_venue", "", false);
                                                }
                                            }

                                        }
                                    }
                                }
                            }

                        } catch (JSONException je) {

                        }


                    } while (cursor.moveToNext());
                }
                cursor.close();

                // The background list is sent whenever it is non-empty.
                int total_backgnd=backgnd_array.length();
                if (total_backgnd>0) {

                    Intent intent=new Intent("SERVICE_UPDATE");
                    intent.putExtra("update_type", 33);
                    intent.putExtra("jarray", backgnd_array.toString());
                    sendBroadcast(intent);
                }

                total_video=video_array.length();

                Log.d(atag,"debug_msg: query_video: total_backgnd:"+total_backgnd+" total_video:"+video_array.length()+" alternate_video:"+alternate_video+" disable_content:"+disable_content+" disable_video_content:"+disable_video_content);

                // Videos are sent only when alternate_video is 0. With banner_image_alternate, a
                // pause starts after the send; alernate_image_max 0 clears it at once, so videos
                // go out every time.
                if ((video_array.length()>0 && (disable_content==false) && (disable_video_content==false) && (alternate_video==0))) {

                    Intent intent=new Intent("SERVICE_UPDATE");
                    intent.putExtra("update_type", 3);
                    intent.putExtra("jarray", video_array.toString());
                    sendBroadcast(intent);
                    Log.d(atag,"debug_msg: query_video: service_update:3 total_video:"+total_video);

                    if (banner_image_alternate) {
                        alternate_video++;
                    }

                    if (alernate_image_max==0) {
                        alternate_video=0;
                    }

                } else {

                    // Type 333 is sent unless there are background videos but none to show:
                    // backgrounds only gives no 333, backgrounds with videos held back gives 333,
                    // and no backgrounds gives 333.
                    boolean backgnd=false;

                    if (total_backgnd>0) {
                        if (total_video==0) {

                        } else {
                            backgnd=true;
                        }
                    }  else {
                        backgnd=true;
                    }

                    if (backgnd) {
                        Intent intent=new Intent("SERVICE_UPDATE");
                        intent.putExtra("update_type", 333);
                        sendBroadcast(intent);
                    }

                    // A running pause counts up by one per query and ends once it passes
                    // alernate_image_max; with 4, the video list goes out on one query in five.
                    if (alternate_video>0) {

                        if (banner_image_alternate) {
                            alternate_video++;
                        }

                        if (alternate_video>alernate_image_max) {
                            alternate_video=0;
                        }
                    }
                }

            }

            Log.d(atag,"debug_msg: SERVICE_UPDATE: alternate_video:"+alternate_video+"/"+alernate_image_max);

            // total_video stays 0 when the cursor is null or nothing can be shown, which falls
            // back to the image query.
            if (total_video==0) {

                Log.d(atag,"debug_msg: query_image: 3. once_start query image...");
                query_image();

            }

            query_text();
        }

        /**
         * Copies the department settings into the plugin manager before querying plugins for this
         * venue.
         */
        void query_pluggin() {

            Department=mOpenHelper.get_meta_data("department","name");

            plugginManager.same_department=same_department;
            plugginManager.Department=Department;

            plugginManager.query_pluggin(venueid);
        }

        /**
         * Runs a plugin query at most every two minutes (120,000 ms, shared by all workers);
         * within that time it only broadcasts the current plugin index as type 27.
         */
        void query_specialist() {
            
            if ((System.currentTimeMillis()-last_query_specialist)<120000L) {

                Intent intent=new Intent("SERVICE_UPDATE");
                intent.putExtra("update_type", 27);
                intent.putExtra("pluggin_index", PlugginManager.pluggin_index);
                sendBroadcast(intent);

                plugginManager.listAllpluggin();
                return;
            }

            last_query_specialist=System.currentTimeMillis();

            query_pluggin();
        }

        /**
         * Reads this venue's active image events in their window, ordered by start_date. Files
         * present are grouped by aspect ratio and missing ones are queued for download. The lists
         * then go out according to the banner and pause settings, and query_specialist runs last.
         */
        void query_image() {

            SQLiteDatabase edb = mOpenHelper.getReadableDB();

            //@formatter:off
            String query_string = "select *,(strftime('%s',start_date)/60 - start_active_day*24*60) as start_second,(strftime('%s',end_date)/60 + " + 0 + "*24*60) as end_second,strftime('%s','now')/60 as sekarang from events where venueid=? and ((file_type='image') or (file_type='local_image')) and (event_status='ACTIVE' or event_status='active') and ((category='permanent' ) or (( sekarang > (start_second)) and ( end_second >= sekarang ))) order by start_date";
            //@formatter:on

            if (plugginManager.offset_enabled) {
                query_string = "select *,(strftime('%s',start_date)/60 - start_active_day*24*60) as start_second,(strftime('%s',end_date)/60 + " + 0 + "*24*60) as end_second,(" + plugginManager.offset_second + " + strftime('%s','now'))/60 as sekarang from events where venueid=? and ((file_type='image') or (file_type='local_image')) and (event_status='ACTIVE' or event_status='active') and ((category='permanent' ) or (( sekarang > (start_second)) and ( end_second >= sekarang ))) order by start_date";
            }

            Cursor cursor = edb.rawQuery(query_string, new String[]{String.valueOf(venueid)});

            if (cursor != null) {
                // jarray holds the wide images, odd_rect_jarray the images near 1.3 or 1.0, and
                // jarray_less_43 all of them.
                JSONArray jarray = new JSONArray();
                JSONArray jarray_less_43 = new JSONArray();
                JSONArray odd_rect_jarray = new JSONArray();
                if (cursor.moveToFirst()) {
                    File sd = BravivexApplication.get_external_path();
                    do {
                        String eventid = "";
                        String category = "";
                        String start_date = "";
                        String end_date = "";
                        int start_active_day = 0;
                        int end_active_day = 0;
                        String fileloc = "";
                        String file_type = "";
                        String event_name = "";
                        String event_status = "";
                        int id = 0;

                        int idx = cursor.getColumnIndex("id");
                        if (idx >= 0) {
                            id = cursor.getInt(idx);
                        }

                        int typeIdx = cursor.getColumnIndex("event_status");
                        if (typeIdx >= 0) {
                            event_status = cursor.getString(typeIdx);
                        }
                        int eventIdIdx = cursor.getColumnIndex("eventid");
                        if (eventIdIdx >= 0) {
                            eventid = cursor.getString(eventIdIdx);
                        }

                        int event_nameIdx = cursor.getColumnIndex("event_name");
                        if (event_nameIdx >= 0) {
                            event_name = cursor.getString(event_nameIdx);
                        }

                        int type_Idx = cursor.getColumnIndex("file_type");
                        if (type_Idx >= 0) {
                            file_type = cursor.getString(type_Idx);
                        }

                        int start_dateIdx = cursor.getColumnIndex("start_date");
                        if (start_dateIdx >= 0) {
                            start_date = cursor.getString(start_dateIdx);
                        }

                        int end_dateIdx = cursor.getColumnIndex("end_date");
                        if (end_dateIdx >= 0) {
                            end_date = cursor.getString(end_dateIdx);
                        }

                        int end_activeIdx = cursor.getColumnIndex("end_active_day");
                        if (end_activeIdx >= 0) {
                            end_active_day = cursor.getInt(end_activeIdx);
                        }

                        int start_activeIdx = cursor.getColumnIndex("start_active_day");
                        if (start_activeIdx >= 0) {
                            start_active_day = cursor.getInt(start_activeIdx);
                        }

                        int filelocIdx = cursor.getColumnIndex("fileloc");
                        if (filelocIdx >= 0) {
                            fileloc = cursor.getString(filelocIdx);
                        }
                        int categoryIdx = cursor.getColumnIndex("category");
                        if (categoryIdx >= 0) {
                            category = cursor.getString(categoryIdx);
                        }

                        int detailsIdx = cursor.getColumnIndex("details");
                        String details;
                        boolean signage_display = true;
                        boolean overlay_enabled = false;
                        String link = "";
                        int disp_duration = 8;
                        JSONObject detail_json = null;
                        // local_image rows take size and duration from details; optInt gives 0
                        // when duration is missing. Their file is fetched from the queue server
                        // while the event is active and content is enabled, and deleted otherwise.
                        if (file_type.equals("local_image")) {
                            long file_size = 0;
                            JSONObject json_detail = null;
                            if (detailsIdx >= 0) {
                                details = cursor.getString(detailsIdx);
                                try {
                                    json_detail = new JSONObject(details);

                                    file_size = json_detail.optLong("size");
                                    disp_duration = json_detail.optInt("duration");
                                } catch (JSONException err) {
                                    disp_duration = 8;
                                }
                            }
                            if ((event_status.equals("active") || event_status.equals("ACTIVE")) && !disable_content && !disable_video_content) {
                                File checkfile = new File(sd, "uploads" + fileloc);
                                    if (!checkfile.exists()) {
                                        plugginManager.fileAsync.do_svr_action("sync_image", eventid, SignageApplication.serverIpAddress, fileloc, venueid + "_local_image", "", true, 500, file_size);
                                    }
                            } else {
                                //delete the file also
                                File image_to_delete = new File(sd, "uploads" + fileloc);
                                Log.d(atag, "timer: sync_data: video_sync: delete: inactive file exist2:" + image_to_delete.getAbsolutePath());
                                if (image_to_delete.exists()) {
                                    image_to_delete.delete();
                                }
                            }


                        } else {
                            // Other rows take the link and duration from details, with
                            // event_location overriding them. signage_display other than 1 hides
                            // the image, and any parsed event_location marks it as an overlay that
                            // carries its details.
                            if (detailsIdx >= 0) {
                                details = cursor.getString(detailsIdx);
                                if (details != null) {
                                    Log.d(atag, "timer: query_image:  details:" + details);
                                    if (details.length() > 0) {
                                        try {
                                            detail_json = new JSONObject(details);
                                            if (detail_json.has("file")) {

                                                link = detail_json.optString("file");
                                            }

                                            if (detail_json.has("event_location")) {
                                                MixedArray eventLoc = Pherialize.unserialize(detail_json.optString("event_location")).toArray();

                                                if (eventLoc != null) {
                                                    if (eventLoc.containsKey("event_duration")) {
                                                        disp_duration = eventLoc.getInt("event_duration");

                                                        Log.d(atag, "timer: query_image:  event_duration:" + eventLoc.getString("event_duration"));
                                                    }

                                                    if (eventLoc.containsKey("file")) {
                                                        link = eventLoc.getString("file");
                                                    }
                                                    if (eventLoc.containsKey("signage_display")) {
                                                        if (eventLoc.getInt("signage_display") != 1) {
                                                            signage_display = false;
                                                        }
                                                    }

                                                    Log.d(atag, "timer: query_image:  signage_display:" + signage_display);
                                                    overlay_enabled = true;
                                                    if (eventLoc.containsKey("overlay") && eventLoc.getString("overlay").equals("1") && eventLoc.containsKey("speakers")) {
                                                        MixedArray speakers = eventLoc.getArray("speakers");
                                                        if (speakers.size() > 0 && speakers.getArray(0).containsKey("fileloc")) {
                                                            String overlayfile = speakers.getArray(0).getString("fileloc");
                                                            new File(sd, "uploads" + overlayfile).exists();
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (JSONException err) {
                                            Log.d(atag, "timer: json:" + err.getMessage() + " details:" + details);
                                        }

                                    }
                                }
                            }
                        }
                        // Only files already present are shown; missing ones are queued for
                        // download from the link.
                        try {
                            File checkfile;
                            checkfile = new File(sd, "uploads" + fileloc);
                            if (checkfile.exists()) {
                                JSONObject jobs = new JSONObject();

                                    jobs.put("overlay_enabled", false);

                                    if (overlay_enabled) {

                                        jobs.put("overlay_enabled", true);
                                        jobs.put("details", detail_json.toString());
                                    }
                                    jobs.put("file", "uploads" + fileloc);
                                    jobs.put("duration", disp_duration);

                                    //check aspect ratio here to decied if show
                                    if (signage_display) {
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inJustDecodeBounds = true;
                                        BitmapFactory.decodeFile(checkfile.getAbsolutePath(), options);

                                        // Each image goes to the nearest of 1.7778, 1.3 and 1.0,
                                        // and queue display mode forces the wide group. Examples:
                                        // 1920x1080 gives 1.778, wide; 1024x768 gives 1.333, rect
                                        // false; 800x800 gives 1.0, rect true. Only the bounds are
                                        // decoded, not the pixels.
                                        float aspect_ratio = (float) options.outWidth / (float) options.outHeight;

                                        float image_ratio = aspect_ratio;
                                        float dist1 = Math.abs(1.777778f - image_ratio);
                                        float dist2 = Math.abs(1.3f - image_ratio);
                                        float dist3 = Math.abs(1f - image_ratio);
                                        if (dist1 < dist2 || queue_display_mode) {// 1:1.78
                                            jobs.put("aspect_ratio", aspect_ratio);
                                            jarray_less_43.put(jobs);
                                            jarray.put(jobs);
                                        } else {
                                            if (dist2 < dist3) {// 1:1.3
                                                jobs.put("rect", false);
                                                jobs.put("aspect_ratio", aspect_ratio);
                                                jarray_less_43.put(jobs);
                                                odd_rect_jarray.put(jobs);
                                            } else { // 1:1
                                                jobs.put("rect", true);
                                                jobs.put("aspect_ratio", aspect_ratio);
                                                jarray_less_43.put(jobs);
                                                odd_rect_jarray.put(jobs);
                                            }
                                        }
                                    Log.d(atag, "timer: query_image: aspect_ratio:" + aspect_ratio + " distance1:" + dist1 + " distance2:" + dist2 + " distance3:" + dist3 + " id:" + id +
                                            " eventid:" + eventid + " category:" + category + " event_name:" + event_name + " start_date:" + start_date + " end_date:" + end_date +
                                            " start_active_day:" + start_active_day + " end_active_day:" + end_active_day + " found_fileloc:" + fileloc + " overlayfile:");
                                }

                            } else {
                                Log.d(atag, "timer: query_image: file not found:" + checkfile.getAbsolutePath() + " link:" + link + " eventid:" + eventid + " fileloc:" + fileloc);

                                plugginManager.fileAsync.do_svr_action("query_image", eventid, link, fileloc, venueid + "_venue", "", false);
                            }
                        } catch (JSONException err) {
                        } catch (OutOfMemoryError err) {
                        }

                    } while (cursor.moveToNext());
                    Intent intent;

                    // disable_banner sends only type 8.
                    if (disable_banner) {
                        intent = new Intent("SERVICE_UPDATE");
                        intent.putExtra("update_type", 8);//signage show /hide banner
                        sendBroadcast(intent);

                    } else {

                        // Wide images, when allowed and no pause is running, go out as type 2,
                        // alternating between the wide-only list and the list of all images.
                        // always_full_screen keeps the all-images list. Example with 2 wide and 1
                        // square image: the first call sends 2 and the next sends 3. Type 7 also
                        // gets all images.
                        if ((jarray.length() > 0) && !disable_content && alternate_image == 0) {
                            //send to single image 1.78 view  full screen manager
                            intent = new Intent("SERVICE_UPDATE");
                            intent.putExtra("update_type", 2);
                            if (full_screen_toggle && !always_full_screen) {
                                intent.putExtra("jarray", jarray.toString());
                                full_screen_toggle = false;
                            } else {
                                if (jarray_less_43.length() > 0) {
                                    intent.putExtra("jarray", jarray_less_43.toString());
                                } else {
                                    intent.putExtra("jarray", jarray.toString());
                                }
                                full_screen_toggle = true;
                            }
                            sendBroadcast(intent);

                            if (jarray_less_43.length() > 0) {
                                intent = new Intent("SERVICE_UPDATE");
                                intent.putExtra("update_type", 7);
                                intent.putExtra("jarray", jarray_less_43.toString());
                                sendBroadcast(intent);

                            }
                            // With banner_image_alternate, a pause starts after each send.
                            if (banner_image_alternate) {
                                alternate_image++;
                            }
                        } else {
                            // Without wide images, all images go out as type 2 when no pause is
                            // running or a maximum of 0 turns pausing off.
                            if (jarray_less_43.length() > 0 && !disable_content && (alternate_image == 0 || alernate_image_max == 0)) {
                                intent = new Intent("SERVICE_UPDATE");
                                intent.putExtra("update_type", 2);
                                intent.putExtra("jarray", jarray_less_43.toString());
                                sendBroadcast(intent);

                                if (banner_image_alternate) {
                                    alternate_image++;
                                }

                                if (alernate_image_max == 0) {
                                    alternate_image = 0;
                                }

                            } else {
                                // Otherwise the banner gets type 8, and the pause counter moves on
                                // as in query_video until it passes alernate_image_max; without
                                // banner_image_alternate it is held at 0.
                                intent = new Intent("SERVICE_UPDATE");
                                intent.putExtra("update_type", 8);//signage show /hide banner
                                sendBroadcast(intent);

                                if (alternate_image > 0) {
                                    if (banner_image_alternate) {
                                        alternate_image++;
                                    }


                                    if (alternate_image > alernate_image_max) {
                                        alternate_image = 0;
                                    }
                                } else {
                                    if (!banner_image_alternate) {
                                        alternate_image = 0;
                                    }
                                }
                            }
                        }
                        // Images with other ratios are also sent on their own as type 5.
                        if (odd_rect_jarray.length() > 0 && !disable_content) {
                            intent = new Intent("SERVICE_UPDATE");
                            intent.putExtra("update_type", 5);
                            intent.putExtra("jarray", odd_rect_jarray.toString());
                            sendBroadcast(intent);
                        }
                    }
                }

                cursor.close();
            }
            // Every image query ends with the throttled plugin refresh.
            query_specialist();
        }
    }


    /**
     * Runs do_load_calc_notify off the main thread; nothing is done afterwards.
     */
    class loadCalcSolat extends AsyncTask<Context, ProgressBar, JSONArray> {
        @Override
        protected JSONArray doInBackground(Context... params) {
            do_load_calc_notify();
            return null;
        }

        @Override
        protected void onPostExecute(JSONArray res) {
        }
    }
}
