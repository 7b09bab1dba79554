package com.ixremex.lib;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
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
    public static final int MSG_CONTINUE_LOGIN=7;
    static final int MSG_RECONNECT=8;
    static final int MSG_STOP_THREAD=9;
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
    public static final int AFTER_TERMINAL_REGISTER = 998;

    int mValue;
    public static final int MSG_QUERY_IMAGE = 126;
    public static final int MSG_QUERY_VIDEO = 125;
    public static final int MSG_RESET_VENUE_PROFILE = 127;
    public static final int LOGIN_START = 124;

    private int incrementby = 1;

    private boolean full_screen_toggle = true;
    private boolean same_department = false;
    private String Department = "";

    static final int SET_START_CONNECT = 101;
    public static final int SET_CONNECT_DONE = 102;
    public static final int SET_CONNECT_FAILED = 104;
    static final int SET_READ_BLOCK_FAILED = 139;

    static final int SET_DISCONNECT = 106;
    public static final int SET_DONE_REGISTER_TERM = 107;
    private static final int SET_GENQUEUE =500;
    public int hadith_index=0;
    private boolean disable_content = true;
    private boolean effective_disable_content = false;
    private boolean video_as_live=false;
    private double prevtime = 0;
    private String venueid = "";

    private boolean bCheckServer = false;
    protected ChkServer chkServer = null;
    private boolean print_ticket_http = false;

    protected int total_event=0;
    protected int total_specialist=0;

    protected long mLastTime = 0;
    protected long mLastTime2 = 0;

    private long last_time_invoked = 0;
    private boolean reconnect = false;
    // 5 minutes.
    private long time_to_check = 300000;
    // 10 seconds.
    private long wait_check = 10000;
    private long refresh_hadith_freq = 0;

    private boolean resync_event = false;

    public ArrayList<MixedArray> call_list = new ArrayList<>();

    public ArrayList<String> play_list = new ArrayList<>();

    private long refresh_image_query = 0;

    private int tag=1;

    private int play_file_index = 0;
    public final Lock _mutex = new ReentrantLock(true);
    private boolean first_connect = false;
    private boolean queue_display_mode = false;
    private boolean printer_display_mode = false;
    private boolean doctor_listing = false;
    private String sync_field = "upload_sync";

    private boolean mute_voice=false;

    private boolean querying_image = false;

    private long start_interval = 10000;
    private long last_fcm_check = 0;

    long last_sync_event = 0;
    private boolean refresh_pluggin_now = false;
    public boolean disable_video_content = false;
    private int alternate_image =0 ;
    private int alternate_video =0 ;

    private boolean banner_image_alternate = false;
    private int alernate_image_max = 4;
    private boolean disable_banner=false;
    private boolean always_full_screen = false;

    static boolean double_skip_false=false;
    static long last_query_specialist;
    static PlugginManager plugginManager;
    static boolean skip_flag;
    private static UsbPrinter usbPrinter;
    private String refresh_keyid ="";

    public Map file_list = Collections.synchronizedMap(new HashMap());

    public OnceServiceCore() {
    }

    /**
     * Called when service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        this.plugginManager = new PlugginManager( this, this.mUpdateHandler );

        Log.d( atag, "Service Created!" );

        this.last_time_invoked = System.currentTimeMillis();

        this.userid = this.mOpenHelper.get_meta_data( "profile", "user_id" );

        SignageApplication.QOSUserID = this.mOpenHelper.get_meta_data(  "client", "qos_userid"  ) ;
        SignageApplication.TerminalID = this.mOpenHelper.get_meta_data( "client", "terminalid", "display" );
        SignageApplication.UserID = this.mOpenHelper.get_meta_data(  "client", "userid", "display" ) ;
        SignageApplication.DisplayID = SignageApplication.UserID ;

        SignageApplication.serverIpAddress = this.mOpenHelper.get_meta_data( "client", "ipaddress", "127.0.0.1" );

        this.venueid = this.mOpenHelper.get_meta_data( "signage", "venueid" );
        Log.d( this.atag, "previousVersion:"+ mOpenHelper.previousVersion + " venueid:"+this.venueid );

        if ( this.venueid.length() > 0 ) {

            SignageApplication.set_venueid( this.venueid );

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
            reset_speacialist();

            plugginManager.loadPluggin( this.venueid );

        }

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

        System.setProperty("java.net.preferIPv4Stack", "true");

        Random generator = new Random();
        int i = generator.nextInt(2);

        chkServer = new ChkServer( this,"https://www.signage-server.example/","apps");
        chkServer.thread_safe= true;
        chkServer.mHandler = mUpdateHandler;

        this.mLastTime = System.currentTimeMillis();
        this.mLastTime2 = System.currentTimeMillis();

        String saved_fcm_token = this.mOpenHelper.get_meta_data( "token", "venueid");
        if (saved_fcm_token.length() == 0) {
            Log.d( this.atag, "FirebaseApp.initializeApp");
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

    @Override
    public void handleMainMessage(Message msg) {

        switch (msg.what) {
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
            case MSG_STOP_THREAD:
                stopThread(SignageApplication.ListenThread);
                stopForeground( true );
                stopSelf();
                break;
            case REGISTER_DISPLAY_TERMINAL:
                RegisterDisplayTerminal();
                break;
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
            case MSG_SET_LOCAL_SVR_TIME:
                if ( msg.arg1==1){
                    plugginManager.offset_enabled=true;
                }else{
                    plugginManager.offset_enabled=false;
                }
                break;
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
            case MSG_QUERY_BED_INFO:
                if ( plugginManager.qos_mode && plugginManager.ward_info ){
                    new refreshQOS().execute( new Context[0] );
                }
                break;
            case MSG_QUERY_IMAGE:
                if ( querying_image==false ) {
                    querying_image = true;
                    Log.d("debug_msg", "query image: ...");
                    QueryEventDB db = new QueryEventDB( 0 );
                    Thread requestThread = new Thread( db );
                    requestThread.start();
                }
                break;

            case MSG_QUERY_VIDEO:
                if ( querying_image==false ) {
                    querying_image = true;
                    QueryEventDB db = new QueryEventDB( 1 );
                    Thread requestThread = new Thread( db );
                    requestThread.start();
                }
                break;

            case 3:
                incrementby =msg.arg1;
                break;
            default:
                break;

        }

    }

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

    private void play_sound(String terminal_label, String roomtype, String number, String id, MixedArray mixed_queue ){
        Intent intent = new Intent("SERVICE_UPDATE" );
        intent.putExtra("update_type",  10 );

        String queue_num = number;
        intent.putExtra( "queue_num", queue_num );

        String queue_data = Pherialize.serialize( mixed_queue );
        intent.putExtra( "serialize", queue_data );

        sendBroadcast( intent );
    }

}
