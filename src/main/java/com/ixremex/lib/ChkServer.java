/*
 * Builds query strings for a signage client's server calls and handles their JSON replies through
 * hooks inherited from coreAsync. Each public request method fills the inherited querystr field,
 * sometimes after Base64 or URL-encoding values, and hands a command id to do_server_action or
 * do_svr_action. getUrl maps that id to an endpoint and for some ids rewrites querystr itself. The
 * endpoint is built from nearby_svr and site, the local server address, or a fixed default.
 * Replies are routed by the same id: onPreAction sees the whole JSON array, InsertItems sees one
 * row at a time, and onPostAction gets an error flag. They store values in meta data, preferences
 * or files, or pass them on with send_message, so querystr, cmd_id and actifPluggin must be set
 * before the call that starts a request.
 */
package com.ixremex.lib;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.bravivex.lib.Contact;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.OBase64;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.coreAsync;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChkServer extends coreAsync {
    /**
     * Command ids: each is sent as function_id or id in the query and is also the case label that
     * getUrl and the three reply hooks switch on, so a new command needs a case in getUrl or it
     * gets the default null URL.
     */
    public final static int CREATE_NEW_EVENT=104;
    public final static int CREATE_NEW_TEMPLATE=119;
    public final static int CREATE_NEW_SPEAKER=120;
    public final static int SAVE_FCM_TOKEN=162;
    public final static int UPDATE_VENUE_SIGNAGE_THEME=164;
    public final static int MAKE_APPOINMENT=165;
    public final static int SYNC_SPECIALIST=167;
    public final static int GET_AREA_CODE=82;
    public final static int GET_SOLAT_DATA=83;
    public final static int GET_SPECIFIC_SOLAT_PARAM=133;
    public final static int SAVE_YEARLY_INAPP_PURCHASE=20002;
    public final static int FCM_NOTIFY_TOPIC=10000;
    public final static int GET_SIGNAGE_ACTIVATION_KEY=20001;
    public static final String APP_ID = "";
    boolean autoloc;
    private int appVersion;
    /**
     * Filled only by getUrl for GET_AREA_CODE from the CITY preference; a null value is turned
     * into an empty string.
     */
    private String locality;
    /**
     * Path segment placed between nearby_svr and /sc_functions.php; the constructor replaces this
     * default with siteid, so server S/ and siteid apps give S/apps/sc_functions.php.
     */
    private String site = "apps";
    /**
     * Must be set by the caller before GET_SOLAT_DATA: it goes into that query and is the key used
     * to find, update or add prayer-time rows in InsertItems.
     */
    public String areacode = "";
    DatabaseHandler mOpenHelper = null;
    private String deviceid = "";
    /**
     * Today's date taken once in the constructor, with month 1-based; GET_SOLAT_DATA rows reuse
     * it, so an instance kept past midnight still uses the day it was built.
     */
    private int ayear,amonth,aday;
    /**
     * Same date as text in YYYY-MM-DD form, sent as tarikh.
     */
    private String adate;
    private SharedPreferences settings;
    /**
     * Last value passed to save_signage_clock_theme; onPostAction echoes it for
     * UPDATE_VENUE_SIGNAGE_THEME, so a second call before the first completes replaces it.
     */
    private int cmd_id=0;
    /**
     * Must be set before get_local_data, which dereferences it without a null check; getUrl and
     * the 4000 reply hooks read this same field, so replacing it while a 4000 request runs makes
     * them see the new object.
     */
    public ActifPluggin actifPluggin=null;
    /**
     * Base address that file names are appended to directly, with no slash added, so it has to end
     * with one.
     */
    protected String nearby_svr;
    /**
     * Needs a usable database helper: the device id and user id are read from the meta-data table
     * here. getAppVersion throws if the package cannot be found, which aborts construction.
     */
    public ChkServer(Context ctx, String server,String siteid) {
        super(ctx, true);
        nearby_svr = server;
        this.site = siteid;
        appVersion = getAppVersion();

        Calendar cal = Calendar.getInstance();
        ayear = cal.get(Calendar.YEAR);
        amonth = cal.get(Calendar.MONTH) + 1;
        aday = cal.get(Calendar.DAY_OF_MONTH);
        // Pads month and day to two digits by hand: month 3 becomes 03 and day 12 stays 12, giving
        // adate as YYYY-03-12.
        String smm = String.valueOf(amonth);
        if(smm.length()<2){
            smm ="0"+smm;
        }
        String sjj = String.valueOf(aday);
        if(sjj.length()<2){
            sjj ="0"+sjj;
        }
        adate = String.valueOf(ayear) + "-" + smm + "-" + sjj;
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        settings.getBoolean("AUTOLOCATION", true);
        mOpenHelper = BravivexApplication.getHelper(ctx);
        deviceid = mOpenHelper.get_meta_data("device","id");
        userid = mOpenHelper.get_meta_data("profile","user_id");
    }
    /**
     * Sends newdata as UTF-8 bytes turned into OBase64 text under meta_value and keeps cmd_id for
     * the completion message. A false return from do_server_action shows process busy, otherwise
     * Wait... is shown. UTF-8 is always supported by Java, so the encoding catch is never reached.
     */
    public void save_signage_clock_theme(String valueid, int cmd_id, String newdata)
    {
        try {
            this.cmd_id=cmd_id;
            byte[] data = newdata.getBytes("UTF-8");
            byte[] base64 = OBase64.encode(data, 0);
            querystr = "function_id=" + String.valueOf(UPDATE_VENUE_SIGNAGE_THEME) + "&userid=" + userid + "&cmd_id=" + cmd_id + "&venueid=" + valueid;
            String encoded_data = new String(base64, "UTF-8");
            querystr+="&meta_value="+encoded_data;
            if (!do_server_action(UPDATE_VENUE_SIGNAGE_THEME, null, null)) {
                showMsg("process busy!");
            } else {
                showMsg("Wait...");
            }
        }
        catch (UnsupportedEncodingException e1) {

        }
    }
    /**
     * Floats go through String.valueOf, so 10 becomes 10.0. no_decimal_pre=1 is added only when
     * no_decimal is true and left out otherwise. getUrl routes id 77 to the site's
     * sc_functions.php, and onPreAction forwards the first reply row.
     */
    public void update_setting(String profile_id, String venue_id, String orderno, float service_charge, float govt_tax, String currency, boolean no_decimal) {
        querystr = "function_id=" + 77 + "&userid=" + userid + "&profile_id=" + profile_id + "&venueid=" + venue_id + "&orderid=" + orderno;
        querystr += "&service_charge=" + String.valueOf(service_charge) + "&govt_tax=" + String.valueOf(govt_tax) + "&currency=" + currency;
        if (no_decimal == true) {
            querystr += "&no_decimal_pre=1";
        }
        if (!do_server_action(77, null, null)) {
            showMsg("process busy!");
        } else {
            showMsg("Wait...");
        }
    }

    public void add_reward(String reward_code, float reward, String reward_desc) {
        // 0x95 is 149, the case under which getUrl picks sc_functions.php and onPreAction adds
        // reward_balance to the stored point total. appid is sent with no value after it.
        querystr = "function_id=" + 0x95 + "&userid=" + userid + "&appid=" + "&deviceid=" + deviceid;
        querystr+= "&reward_code="+reward_code+"&reward="+String.valueOf(reward)+"&reward_desc="+reward_desc;
        if (!do_server_action(0x95, null, null)) {
            showMsg("process busy!");
        } else {
            showMsg("Wait...");
        }
    }

    /**
     * Free-text fields (name, description, city, locality) are turned into UTF-8 bytes and then
     * OBase64 text, and encode64=1 is appended; type, status and coordinates are sent as given.
     * Missing JSON keys become empty strings through optString. Unlike update_venue_profile it
     * uses id 67, sends lat/lng rather than lat1/lng1, and forces public_status=PRIVATE. The
     * result of do_server_action is ignored, so no busy message appears.
     */
    public void save_venue_profile(JSONObject jsonObj) {
        querystr = "function_id=" + 67 + "&userid=" + userid + "&venue_id=" + jsonObj.optString("venueid");
        querystr += "&lat=" + jsonObj.optString("lat") + "&lng=" + jsonObj.optString("lng");

        try {
            byte[] data = jsonObj.optString("name").getBytes("UTF-8");
            byte[] base64 = OBase64.encode(data, 0);
            String enc_text = new String(base64, "UTF-8");
            querystr += "&venue_name=" + enc_text;

            data = jsonObj.optString("venue_desc").getBytes("UTF-8");
            base64 = OBase64.encode(data, 0);
            enc_text = new String(base64, "UTF-8");
            querystr += "&venue_desc=" + enc_text;

            querystr += "&venue_type=" + jsonObj.optString("venue_type");

            data = jsonObj.optString("city").getBytes("UTF-8");
            base64 = OBase64.encode(data, 0);
            enc_text = new String(base64, "UTF-8");
            querystr += "&city=" + enc_text;

            data = jsonObj.optString("locality").getBytes("UTF-8");
            base64 = OBase64.encode(data, 0);
            enc_text = new String(base64, "UTF-8");
            querystr += "&locality=" + enc_text;

            querystr += "&venue_status=" + jsonObj.optString("venue_status");
            querystr += "&public_status=PRIVATE";

            querystr += "&encode64=1";

            do_server_action(67, null, null);
        } catch (UnsupportedEncodingException e1) {
        }
    }

    /**
     * Sends the stored in-app purchase JSON without encoding to nearby_svr's actif_functions.php;
     * InsertItems saves the reply's saved value as inapp/uploaded.
     */
    public void save_yearly_inapp_purchase()
    {
        querystr = "id="+String.valueOf(SAVE_YEARLY_INAPP_PURCHASE) + "&user_id=" + userid;
        querystr+="&json="+mOpenHelper.get_meta_data("inapp","json");
        do_svr_action(SAVE_YEARLY_INAPP_PURCHASE,null,null,querystr);
    }

    /**
     * Increments the application's thread counter before sending; onPostAction for
     * FCM_NOTIFY_TOPIC decrements it, so the pair stays balanced only when the request reaches
     * onPostAction. getUrl sends this id to the local server at serverIpAddress.
     */
    public void set_notify_topic(CalcParam calcParam, String waktustr,String type,String solat_zone,String solat_time,String count_down) {
            querystr = "id=" + String.valueOf(FCM_NOTIFY_TOPIC) + "&topic=" + calcParam.topic+ "&waktu=" + waktustr+ "&type=" + type+ "&zone=" + solat_zone+ "&solat_time=" + solat_time+"&deviceid="+BravivexApplication.getDeviceID()+"&count_down="+count_down;
            querystr+="&countrycode="+calcParam.countrycode+"&local_time="+calcParam.local_time+"&time2solat="+calcParam.time2solat+"&lapse_time="+calcParam.lapse_time+"&area_desc="+calcParam.area_desc;
            SignageApplication.set_thread_increment();
            do_svr_action(FCM_NOTIFY_TOPIC, null, null, querystr);
    }
    /**
     * The query carries no id; getUrl case 26000 prepends it and keeps the default URL. The
     * country code is fixed to MY, and InsertItems only logs the reply rows.
     */
    public void update_hijri_max(int h_y,int h_m,String offset_symbol)
    {
        //Hijri date
        querystr = "h_y="+h_y+"&h_m="+h_m+"&offset_symbol="+offset_symbol+"&country_code=MY";
        do_svr_action(26000, null, null, querystr);
    }
    /**
     * Builds the plugin query from actifPluggin.sync_link. For plugin cmdid 400 or 500 it adds
     * venue, device, user, last sync time and free external storage in bytes. For cmdid 2000 the
     * plugin's existing querystr is left untouched. The instance querystr is cleared because
     * getUrl case 4000 reloads it from the plugin, and debug_message becomes TAG for later
     * logging.
     */
    public void get_local_data(String debug_message) {
        querystr = "";
        if(actifPluggin.sync_link!=null){
            querystr = actifPluggin.sync_link;
        }
        if(actifPluggin.cmdid==400 || actifPluggin.cmdid==500){
            File extSdcard = Environment.getExternalStorageDirectory();
            long avail = extSdcard.getUsableSpace();
            String user_id = SignageApplication.UserID;
            // The last sync time is stored per plugin key and venue under keyid_sync_venueid, with
            // a fixed default string when none has been saved yet.
            String last_sync = mOpenHelper.get_meta_data("last_sync",actifPluggin.keyid+"_sync_"+SignageApplication.get_venueid(),"2020-01-01 00::0000");
            querystr+="&venueid="+SignageApplication.get_venueid()+"&deviceid="+SignageApplication.getDeviceID()+"&user_id="+user_id+"&last_sync="+last_sync+"&avail="+avail;
        }
        if(actifPluggin.cmdid!=2000) {
            actifPluggin.querystr = querystr;
        }
        querystr = "";
        android.util.Log.d(debug_message,"cmdid:"+actifPluggin.cmdid+": plugin_sync: keyid:"+actifPluggin.keyid+" querystr:"+actifPluggin.querystr+" line1_field:"+actifPluggin.line1_field);
        TAG = debug_message;
        do_svr_action(4000, null, null,actifPluggin.querystr);
    }
    public void set_cloud_notification(String server_str) {
        // server_str is appended after a literal &, so it must already be a query fragment such as
        // a=1&b=2. The old device id from meta data travels with the current one, and reply rows
        // are handled one by one in InsertItems case 25000.
        String deviceid = mOpenHelper.get_meta_data("device","oldid");
        boolean cloudid = BravivexApplication.isCloudId();
        querystr = "id=" + String.valueOf(25000) + "&is_cloud_id="+cloudid+"&deviceid=" + BravivexApplication.getDeviceID()+"&oldid="+deviceid+"&"+server_str;
        do_svr_action(25000, null, null, querystr);
    }

    /**
     * Reports device state for a venue: the venue's last sync date (a fixed default if never
     * synced), model name, stored push token, app version name, usable external storage, and total
     * RAM in bytes from ActivityManager. InsertItems forwards each reply row, and onPreAction
     * marks token/update ok when it was still empty.
     */
    public void sync_server(String valueid) {
        String device_name = getDeviceName();
        String last_token_update = mOpenHelper.get_meta_data("token","update");
        String sync_date = mOpenHelper.get_meta_data("sync_date",valueid,"2017-01-01");
        android.util.Log.d("sync_event","sync_date:"+sync_date+" venueid:"+valueid);
        querystr = "id=" + String.valueOf(161) + "&userid=" + userid + "&deviceid=" + BravivexApplication.getDeviceID()+"&venueid="+valueid+"&sync_date="+sync_date+"&model="+device_name;
        ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        long totalMemory = memInfo.totalMem;
        File extSdcard = Environment.getExternalStorageDirectory();
        long avail = extSdcard.getUsableSpace();
        String token =mOpenHelper.get_meta_data("token", "value","");
        querystr+="&token="+token+"&app_version="+getAppVersionName()+"&avail="+avail+"&totalmem="+totalMemory;
        TAG = "sync_event";
        Log.d(TAG,querystr);
        do_svr_action(161, null, null, querystr);
    }
    /**
     * list_id travels as tag and size is fixed to full; InsertItems forwards each reply row and
     * onPostAction sends 1 when the request finishes.
     */
    public void get_solat_param(String venueid, String solat_type, int list_id) {
        querystr = "id=" + GET_SPECIFIC_SOLAT_PARAM + "&userid=" + userid + "&deviceid="+BravivexApplication.getDeviceID()+"&venue_id=" + venueid + "&solat_type=" + solat_type+"&tag="+list_id+"&size=full";
        do_svr_action(GET_SPECIFIC_SOLAT_PARAM, null, null, querystr);

    }
    /**
     * Reads the push token from meta key token/venueid and the venue from signage/venueid; a
     * non-empty reply makes onPreAction store token/update = ok.
     */
    public void update_token()
    {
        String fcm_token = mOpenHelper.get_meta_data("token","venueid");
        String venueid = mOpenHelper.get_meta_data("signage","venueid");
        String deviceid = BravivexApplication.getDeviceID();
        querystr = "function_id=" + SAVE_FCM_TOKEN + "&userid=" + userid + "&deviceid="+BravivexApplication.getDeviceID()+"&venueid="+venueid+"&token="+fcm_token;
        do_svr_action(SAVE_FCM_TOKEN, null, null,true);
    }
    /**
     * Version code of the running package; a missing package becomes an unchecked
     * RuntimeException, which stops the constructor.
     */
    private int getAppVersion() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    /**
     * Version name text, sent as app_version by several requests; it fails the same way as
     * getAppVersion.
     */
    private String getAppVersionName() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    /**
     * Upper-cases only the first character: abc x1 becomes Abc x1, input that already starts with
     * a capital is returned unchanged, and null or empty gives an empty string.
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
     * Avoids repeating the maker when the model already starts with it: maker abc with model abc
     * X1 gives Abc X1, and model X1 also gives Abc X1. The check is case-sensitive, so model ABC
     * X1 gives Abc ABC X1.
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
     * Reads device/id from meta data on every call instead of using the value the constructor
     * cached, so it reflects later changes.
     */
    public String getUniqueID() {
        String deviceid = mOpenHelper.get_meta_data("device","id");
        return deviceid;
    }
    /**
     * Registers the push token under id 1000 with the app version code, OS release, appid resource
     * and venue. Model and screen size are URL-encoded: Abc X1 becomes Abc+X1 and 1080,1920
     * becomes 1080%2C1920. The IOException catch also covers UnsupportedEncodingException, its
     * subclass, and only logs.
     */
    public void save_token()
    {
        try {
            String fcm_token = mOpenHelper.get_meta_data("token","venueid");
            String deviceid = BravivexApplication.getDeviceID();
            String venueid = mOpenHelper.get_meta_data("signage","venueid");
            querystr = "function_id=1000&regId=" + fcm_token + "&deviceid=" + deviceid + "&app=2&userid=" + userid + "&version=" + appVersion + "&os=" + android.os.Build.VERSION.RELEASE+"&fcm=1&appid="+context.getResources().getString(R.string.appid)+"&venueid="+venueid;
            String modelID = getDeviceName();
            if (modelID.length() > 0) {
                String modelenc = URLEncoder.encode(modelID, "UTF-8");
                querystr += "&dev_model=" + modelenc;
            }
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            int width = display.getWidth();
            int height = display.getHeight();
            String screennew = String.valueOf(width) + "," + String.valueOf(height);
            if (screennew.length() > 0) {
                String translatedString = URLEncoder.encode(screennew, "UTF-8");
                querystr += "&screen=" + translatedString;
            }
            querystr +="&display_style=0";
            do_svr_action(1000, null, null,true);

        } catch (IOException ex) {
            Log.i("token", ex.getMessage());
        }
    }

    /**
     * Writes userid and venueid into the caller's MixedArray, so the passed object is changed. It
     * then sends the Pherialize serialization, URL-encoded, as meta_data under id 7000.
     * onPreAction passes the whole reply array with 1, InsertItems forwards each row, and
     * onPostAction sends 2.
     */
    public void svr_action(MixedArray data,String venueid)
    {
        try {
            data.put("userid",userid);
            data.put("venueid",venueid);
            String serialized = Pherialize.serialize(data);
            String encoded_data = URLEncoder.encode(serialized, "UTF-8");
            querystr = "function_id=" + 7000 + "&meta_data="+encoded_data;
            do_svr_action(7000, null, null,true);
        }catch(UnsupportedEncodingException ex){

        }
    }

    /**
     * Requests SMS templates for the venue; onPreAction passes the whole reply array with 1 and
     * InsertItems forwards each row.
     */
    public void get_sms_template(String venueid) {

        querystr = "function_id=" + 7001 + "&userid=" + userid + "&venueid=" + venueid + "&deviceid=" + deviceid;
        do_svr_action(7001, null, null,true);
    }
    /**
     * onPreAction saves a non-empty reply whole as JSON text under terminal/service. Each row is
     * also forwarded, and onPostAction sends 1 when the request finishes.
     */
    public void get_service_list(String venueid, String terminalid)
    {
        querystr = "function_id=" + 173 + "&userid=" + userid + "&venue_id=" + venueid + "&deviceid="+deviceid+"&terminalid="+terminalid;
        do_svr_action(173, null, null,true);
    }


    /**
     * Calendar months start at 0, so MONTH 0 plus 1 prints as 01 through %02d. Coordinates are
     * sent as 0. onPreAction forwards the first reply row, and onPostAction sends an empty message
     * only when the request failed.
     */
    public void get_venue_profile(String venueid) {
        String deviceid = BravivexApplication.getDeviceID();
        Calendar cal = Calendar.getInstance();
        int ayear = cal.get(Calendar.YEAR);
        int amonth = cal.get(Calendar.MONTH);
        int aday = cal.get(Calendar.DAY_OF_MONTH);
        String local_date = String.format("%04d-%02d-%02d", ayear, amonth + 1, aday);
        querystr = "id=" + String.valueOf(6) + "&userid=" + userid + "&venue_id=" + venueid + "&deviceid=" + deviceid+"&local_date="+local_date;
        querystr+="&lat=0&lng=0&app_version="+getAppVersionName();
        android.util.Log.d("sync_event","GET_VENUE_PROFILE:"+querystr);
        do_svr_action(6, null, null,true);
    }

    /**
     * Encodes fields the same way as save_venue_profile but uses id 43, lat1/lng1 and no
     * public_status; onPostAction sends a message for 43 whether or not the request failed.
     */
    public void update_venue_profile(JSONObject jsonObj) {
        int func_id = 43;
        querystr = "function_id=" + func_id + "&userid=" + userid + "&venue_id=" + jsonObj.optString("venueid");
        querystr += "&lat1=" + jsonObj.optString("lat") + "&lng1=" + jsonObj.optString("lng");

        try {
            byte[] data = jsonObj.optString("name").getBytes("UTF-8");
            byte[] base64 = OBase64.encode(data, 0);
            String enc_text = new String(base64, "UTF-8");
            querystr += "&venue_name=" + enc_text;

            data = jsonObj.optString("venue_desc").getBytes("UTF-8");
            base64 = OBase64.encode(data, 0);
            enc_text = new String(base64, "UTF-8");
            querystr += "&venue_desc=" + enc_text;

            querystr += "&venue_type=" + jsonObj.optString("venue_type");

            data = jsonObj.optString("city").getBytes("UTF-8");
            base64 = OBase64.encode(data, 0);
            enc_text = new String(base64, "UTF-8");
            querystr += "&city=" + enc_text;

            data = jsonObj.optString("locality").getBytes("UTF-8");
            base64 = OBase64.encode(data, 0);
            enc_text = new String(base64, "UTF-8");
            querystr += "&locality=" + enc_text;

            querystr += "&venue_status=" + jsonObj.optString("venue_status");
            querystr += "&encode64=1";

            do_server_action(func_id, null, null);
        } catch (UnsupportedEncodingException e1) {
        }
    }

    /**
     * Only appointment_text is URL-encoded. Every other value is inserted raw, so a & or = inside
     * one would split or shift the parameters. onPostAction always reports MAKE_APPOINMENT.
     */
    public void make_appointment(String venueid, String user_id, String id, String doctorid, String appointment_date,String appointment_text,int notify_id) {
        querystr = "function_id=" + MAKE_APPOINMENT + "&venueid=" + venueid + "&userid=" + user_id + "&id=" + id + "&docid=" + doctorid + "&appdate=" + appointment_date+ "&notify_id=" + notify_id+"&fcm=1&appid="+context.getResources().getString(R.string.appid);
        try {
            String translatedText     = URLEncoder.encode(appointment_text, "UTF-8");
            querystr += "&apptext=" + translatedText;
            do_server_action(MAKE_APPOINMENT, null, null);
        }catch(UnsupportedEncodingException ez){

        }
    }

    /**
     * When delete is true the query is built but nothing is sent. eventid and caption are
     * URL-encoded; userid and image_status go in raw.
     */
    public void save_event_image(String auserid,
                                 String eventid,
                                 String caption,
                                 String image_status,
                                 boolean delete) {
        querystr = "function_id=" + 111 + "&userid=" + auserid + "&image_status=" + image_status;
        try {
            String translatedText = URLEncoder.encode(eventid, "UTF-8");
            querystr += "&eventid=" + translatedText;

            translatedText = URLEncoder.encode(caption, "UTF-8");
            querystr += "&caption=" + translatedText;

            if (delete == false) {
                do_server_action(111, null, null);
            }
        } catch(UnsupportedEncodingException ez)
        {

        }
    }

    /**
     * Text fields are URL-encoded one by one, while fileloc and the numeric fields go in raw.
     * Speakers come from the tags of ll's children, each of which must be a JSONObject or null, or
     * the cast fails. count is the number of children, but speakerN is written only for tagged
     * children: three children with the middle one untagged give count=3, speaker0 and speaker2.
     * Nothing is sent when delete is true.
     */
    public void create_new_event(String venueid, String auserid, String eventid, String event_name,
                                 String event_detail, String speakers, String start_date, String end_date,
                                 int start_active_day, int end_active_day, String event_venueid, String event_location,
                                 int align, String event_status, String event_category,String fileloc, boolean delete,LinearLayout ll) {
        querystr = "function_id=" + CREATE_NEW_EVENT + "&userid=" + auserid + "&venueid=" + venueid + "&align=" + String.valueOf(align) + "&event_status=" + event_status+"&start_active_day="+String.valueOf(start_active_day)+"&end_active_day="+String.valueOf(end_active_day)+"&fileloc="+fileloc;
        try {
            String translatedText = URLEncoder.encode(eventid, "UTF-8");
            querystr += "&eventid=" + translatedText;

            translatedText = URLEncoder.encode(event_name, "UTF-8");
            querystr += "&event_name=" + translatedText;

            translatedText = URLEncoder.encode(event_detail, "UTF-8");
            querystr += "&event_detail=" + translatedText;

            translatedText = URLEncoder.encode(speakers, "UTF-8");
            querystr += "&speakers=" + translatedText;

            translatedText = URLEncoder.encode(event_location, "UTF-8");
            querystr += "&event_location=" + translatedText;

            translatedText = URLEncoder.encode(event_venueid, "UTF-8");
            querystr += "&event_venueid=" + translatedText;

            translatedText = URLEncoder.encode(start_date, "UTF-8");
            querystr += "&start_date=" + translatedText;

            translatedText = URLEncoder.encode(end_date, "UTF-8");
            querystr += "&end_date=" + translatedText;

            translatedText = URLEncoder.encode(event_category, "UTF-8");
            querystr += "&category=" + translatedText;

            int resultCount = ll.getChildCount();
            querystr+="&count="+String.valueOf(resultCount);
            for(int i=0;i<resultCount;i++){
                View child = (View)ll.getChildAt(i);
                JSONObject jst = (JSONObject)child.getTag();
                if(jst!=null){
                    querystr+="&speaker"+String.valueOf(i)+"="+jst.optString("speaker_id");
                }
            }

            if (delete == false) {
                do_server_action(104, null, null);
            }
        }
        catch(UnsupportedEncodingException ex)
        {

        }
    }

    /**
     * Encodes venue, name, detail and category, while auserid and id go in raw. Nothing is sent
     * when delete is true; otherwise onPostAction reports CREATE_NEW_TEMPLATE when the request
     * finishes.
     */
    public void create_new_template(String venueid,String auserid,String template_name,String template_detail,String template_category,String id,boolean delete){
        querystr ="function_id="+CREATE_NEW_TEMPLATE+"&userid="+auserid+"&id="+id;

        try {
            String translatedText = URLEncoder.encode(venueid, "UTF-8");
            querystr += "&venueid=" + translatedText;

            translatedText = URLEncoder.encode(template_name, "UTF-8");
            querystr += "&template_name=" + translatedText;

            translatedText = URLEncoder.encode(template_detail, "UTF-8");
            querystr += "&template_detail=" + translatedText;

            translatedText = URLEncoder.encode(template_category, "UTF-8");
            querystr += "&category=" + translatedText;

            if (delete == false) {
                do_server_action(CREATE_NEW_TEMPLATE, null, null);
            }
        } catch (UnsupportedEncodingException ex)
        {

        }
    }

    /**
     * Follows the same pattern as create_new_template with speaker fields and a raw
     * speaker_status; onPostAction reports CREATE_NEW_SPEAKER.
     */
    public void create_new_speaker(String venueid,String auserid,String speaker_name,String speaker_detail,String speaker_category,String speaker_status,String id,boolean delete){
        querystr ="function_id="+CREATE_NEW_SPEAKER+"&userid="+auserid+"&id="+id+"&speaker_status="+speaker_status;

        try {
            String translatedText = URLEncoder.encode(venueid, "UTF-8");
            querystr += "&venueid=" + translatedText;

            translatedText = URLEncoder.encode(speaker_name, "UTF-8");
            querystr += "&speaker_name=" + translatedText;

            translatedText = URLEncoder.encode(speaker_detail, "UTF-8");
            querystr += "&speaker_detail=" + translatedText;

            translatedText = URLEncoder.encode(speaker_category, "UTF-8");
            querystr += "&category=" + translatedText;

            if (delete == false) {
                do_server_action(CREATE_NEW_SPEAKER, null, null);
            }
        } catch (UnsupportedEncodingException ex)
        {

        }
    }
    /**
     * Requests the signage activation key.
     * @param token device token
     */
    public void get_activation_key(String token)
    {
      get_activation_key(token,false);
    }
    /**
     * Requests the signage activation key.
     * @param token device token
     * @param personal adds the personal flag to the request
     */
    public void get_activation_key(String token,boolean personal)
    {
        // Sent to nearby_svr's actif_functions.php; InsertItems broadcasts each reply row as a
        // SERVICE_UPDATE intent carrying update_type and the row's JSON text.
        querystr = "id="+GET_SIGNAGE_ACTIVATION_KEY+"&deviceid="+SignageApplication.getDeviceID()+"&token="+token+"&app_version="+getAppVersionName();
        if(personal){
            querystr+= "&personal=1";
        }
        Log.d(TAG,querystr);
        do_svr_action(GET_SIGNAGE_ACTIVATION_KEY,null,null,querystr);
    }
    /**
     * Uses id 4001 with subid 20 on the local server, and none of the values are encoded.
     * InsertItems case 4001 handles the reply rows.
     */
    public void report_error(String error_msg, String error_parameter, String fileloc) {
        querystr = "id="+4001+"&subid=20&error_msg="+error_msg+"&error_param="+error_parameter+"&fileloc="+fileloc+"&deviceid="+SignageApplication.getDeviceID()+"&user_id="+SignageApplication.UserID;
        android.util.Log.d("timer",querystr);
        TAG="timer";
        do_svr_action(4001, null, null,querystr);
    }
    /**
     * Goes to the same endpoint with subid 30, sending action as param1. InsertItems acts when the
     * echoed param1 is start, start_back or file_error, deleting or deactivating the local copy of
     * fileloc.
     */
    public void report_status(String action, String status,String filepath) {
        querystr = "id="+4001+"&subid=30&param1="+action+"&param2="+status+"&fileloc="+filepath+"&deviceid="+SignageApplication.getDeviceID()+"&user_id="+SignageApplication.UserID;
        android.util.Log.d("timer",querystr);
        TAG="timer";
        do_svr_action(4001, null, null,querystr);
    }
    /**
     * Escapes only spaces, plus signs and hashes, after the whole string is built. Spaces are
     * replaced first, so service A B and phone +1 2 become A%20B and %2B1%202. Other characters,
     * including & and =, pass through unchanged. Sent to actif_queue.php on the local server.
     */
    public void gen_new_qticket(String service, String phoneno) {
        querystr = "mode=NEW_QUEUE&deviceid="+SignageApplication.getDeviceID()+"&terminal_id="+SignageApplication.UserID+"&service="+service+"&phoneno="+phoneno;
        querystr = querystr.replace(" ","%20");
        querystr = querystr.replace("+","%2B");
        querystr = querystr.replace("#","%23");
        android.util.Log.d("timer",querystr);
        TAG="timer";
        do_svr_action(4002, null, null,querystr);
    }
    /**
     * Maps each command id to its endpoint and, for some ids, rewrites querystr, so it depends on
     * the request method having filled querystr already. GET_AREA_CODE and ids with no case return
     * null.
     */
    @Override
    protected String getUrl(int cmdid, View obj) {
        String url = "https://www.signage-server.example/actif_functions.php";
        switch (cmdid) {
            case 6:
            case 161:
            case 25000:
                // These ids go straight to nearby_svr's actif_functions.php, without the site
                // segment.
                url = nearby_svr + "actif_functions.php";
                break;
            case 43:
            case 77:
            case 149:
            case 67:
            case CREATE_NEW_EVENT:
            case CREATE_NEW_TEMPLATE:
            case CREATE_NEW_SPEAKER:
                url = nearby_svr + site + "/sc_functions.php";
                break;
            case GET_AREA_CODE:
                // Builds the locality query from the CITY preference; with no city the query stays
                // empty.
                querystr = "";
                try {

                    this.locality = settings.getString("CITY", "");
                    if (this.locality == null) {
                        this.locality = "";
                    }
                    if (this.locality.length() > 0) {
                        String city2 = this.locality;
                        querystr = "locality=" + URLEncoder.encode(city2, "UTF-8");
                    }
                } catch (UnsupportedEncodingException e1) {
                }
                url = null;
                break;

            case 111:
                url = nearby_svr +site+ "/sc_functions.php";
                break;
            case GET_SOLAT_DATA:
                url = nearby_svr + site + "/sc_functions.php";
                // The query is rebuilt here from areacode and the constructor's date, so anything
                // set in querystr beforehand is discarded; limit is fixed at 65.
                querystr = "function_id=" + GET_SOLAT_DATA + "&userid=" + userid + "&limit=65";
                querystr+="&areacode="+areacode;
                try {
                    String qenc_tarikh = URLEncoder.encode(adate, "UTF-8");
                    querystr += "&tarikh=" + qenc_tarikh;
                }catch(UnsupportedEncodingException ex){
                }

                break;
            case GET_SPECIFIC_SOLAT_PARAM:
            case GET_SIGNAGE_ACTIVATION_KEY:
            case SAVE_YEARLY_INAPP_PURCHASE:
                url = nearby_svr + "actif_functions.php";
                break;
            case SAVE_FCM_TOKEN:
            case UPDATE_VENUE_SIGNAGE_THEME:
            case SYNC_SPECIALIST:
            case MAKE_APPOINMENT:
            case 173:
            case 1000:
            case 7000:
            case 7001:
                url = nearby_svr + site+ "/sc_functions.php";
                break;

            case 36:
            case 37:
                // obj must be a View whose tag is a JSONObject. venue_contact is sent raw when
                // present, otherwise info is sent empty.
                JSONObject jsonObj = (JSONObject)((View) obj).getTag();
                url = nearby_svr +site+ "/sc_functions.php";
                querystr = "function_id=" + cmdid + "&userid=" + userid + "&venueid=" + jsonObj.optString("venueid");
                if(jsonObj.has("venue_contact")) {
                    querystr += "&info=" + jsonObj.optString("venue_contact");
                }
                else{
                    querystr += "&info=";
                }
                querystr += "&administered=" + jsonObj.optString("administered");
                break;
            case FCM_NOTIFY_TOPIC:
                // The local server address comes from the application class, over plain http on
                // the actif path.
                url = "http://"+SignageApplication.serverIpAddress+"/actif/actif_functions.php";
                break;
            case 4001:
                url = "http://"+SignageApplication.serverIpAddress+"/actif/actif_functions.php";
                android.util.Log.d("timer", "sync_data:" + url + " query:" + querystr);
                break;
            case 4002:
                url = "http://"+SignageApplication.serverIpAddress+"/actif/actif_queue.php";
                android.util.Log.d("timer", "sync_data:" + url + " query:" + querystr);
                break;
            case 4000:
                // Plugin requests default to the local server. The plugin's prepared query is
                // reloaded because get_local_data cleared querystr.
                String local_url = "http://"+SignageApplication.serverIpAddress+"/actif/actif_functions.php";
                querystr = actifPluggin.querystr;
                if(actifPluggin.cmdid==2000) {
                    // full video sync keeps the default server url
                    querystr = actifPluggin.querystr;
                }
                else {
                    // Specialist sync builds its own query from the plugin's venue and sync_field
                    // and the venue's stored specialist sync date (a fixed default if absent), and
                    // targets nearby_svr instead of the local server.
                    if(actifPluggin.cmdid==SYNC_SPECIALIST){
                        String last_sync_specialist = mOpenHelper.get_meta_data("sync_date",actifPluggin.venueid+"_specialist","2016-01-01");
                        querystr = "id=" + String.valueOf(SYNC_SPECIALIST) + "&userid=" + userid + "&deviceid=" + BravivexApplication.getDeviceID()+"&venueid="+actifPluggin.venueid+"&sync_date="+last_sync_specialist+"&sync_field="+actifPluggin.sync_field;
                        local_url = nearby_svr + "actif_functions.php";
                    }
                    url = local_url;
                }
                // Stamps the plugin's last sync time in milliseconds when the URL is resolved, not
                // when the reply arrives.
                actifPluggin.last_sync = System.currentTimeMillis();
                android.util.Log.d("timer", "refresh:" + url + "?" + querystr);
                break;
            case 26000:

                // update_hijri_max leaves the id out, so it is prepended here: h_y=X&... becomes
                // id=26000&h_y=X&..., and the URL stays the default.
                querystr = "id=" + 26000 + "&"+querystr;
                android.util.Log.d("hijri.calendar", url + ":" + querystr);
                break;

            default:
                url = null;
                break;
        }
        return url;
    }

    @Override
    protected void InsertItems(int cmdid,final View obj, final JSONArray ohs, final int index) {

        try {
            switch (cmdid) {
                case 4001:

                    JSONObject js = ohs.getJSONObject(index);

                    android.util.Log.d("timer ", "sync_data: plugin_sync: report_status:" + js.toString());

                    // Cleanup runs only for reports whose echoed param1 is start or start_back.
                    if (js.optString("param1").equals("start") || js.optString("param1").equals("start_back")) {
                        if (js.has("result")) {

                            // notexist deletes the downloaded file and, when param2 is non-empty,
                            // the meta-data entry with that id.
                            if (js.optString("result").equals("notexist")) {
                                String server_file_loc = js.optString("fileloc");
                                File extPath = BravivexApplication.get_external_path();
                                // fileloc is appended directly to uploads, so it needs a leading
                                // slash: /a.mp4 resolves to uploads/a.mp4 under the external path.
                                File mSub = new File(extPath, "uploads" + server_file_loc);
                                if (mSub.exists() == true) {
                                    mSub.delete();

                                }
                                if (js.has("param2")) {
                                    if (js.optString("param2").length() > 0) {
                                        mOpenHelper.delete_meta_data_by_id(js.optString("param2"));
                                    }
                                }
                            }
                        }
                        // This check sits outside the has(result) test; optString returns an empty
                        // string for a missing key, so it matches only an explicit inactive.
                        if (js.optString("result").equals("inactive")) {
                            //untuk server sync file sudah tidak aktif
                            String server_file_loc = js.optString("fileloc");
                            File extPath = BravivexApplication.get_external_path();
                            File mSub = new File(extPath, "uploads" + server_file_loc);
                            if (mSub.exists() == true) {
                                mSub.delete();
                            }
                            // The stored record for this file under local_video_content_ plus the
                            // venue id is parsed, given astatus inactive and saved back. If the
                            // stored text is not a JSON object, the parse throws and the row is
                            // dropped.
                            if(js.has("id")){
                                String local_uploadid = "local_video_content_"+SignageApplication.get_venueid();
                                JSONObject jinsert = new JSONObject(mOpenHelper.get_meta_data(local_uploadid,server_file_loc));
                                jinsert.put("astatus","inactive");
                                mOpenHelper.save_meta_data(local_uploadid, server_file_loc, jinsert.toString());
                            }
                        }
                    }
                    // file_error deletes the local copy whatever the result field says.
                    if (js.optString("param1").equals("file_error")) {
                        String server_file_loc = js.optString("fileloc");
                        File extPath = BravivexApplication.get_external_path();
                        File mSub = new File(extPath, "uploads" + server_file_loc);
                        if (mSub.exists() == true) {
                            mSub.delete();
                        }
                    }
                    break;
                case 4000:
                    js = ohs.getJSONObject(index);
                    // Each row is wrapped with the current plugin, so the receiver gets the plugin
                    // with the data, and is sent with its row index.
                    ActifReferenceObject ref4000_object = new ActifReferenceObject();
                    ref4000_object.obj = js;
                    ref4000_object.actifPluggin = this.actifPluggin;
                    send_message(cmdid, 0, index, ref4000_object);
                    android.util.Log.d("timer ", "refresh: plugin_sync:" + js.toString());
                    break;
                case 25000:
                    try {
                        js = ohs.getJSONObject(index);
                        android.util.Log.d("test_play", index+":"+ js.toString());
                        // Rows carrying both idd and saved store their local_time under notify
                        // plus that idd, and stamp notify/local_date with today's date.
                        if(js.has("idd") && js.has("saved")) {
                            mOpenHelper.save_meta_data("notify", js.getString("idd"), js.getString("local_time"));
                            Calendar cal = Calendar.getInstance();
                            int ayear = cal.get(Calendar.YEAR);
                            int amonth = cal.get(Calendar.MONTH);
                            int aday = cal.get(Calendar.DAY_OF_MONTH);
                            String local_date = String.format("%04d-%02d-%02d", ayear, amonth + 1, aday);
                            mOpenHelper.save_meta_data("notify", "local_date", local_date);
                        }
                        // The device id change, ads network and http link are read only from the
                        // first row.
                        if(index == 0){
                            if(js.has("new_device_id")){
                                String new_deviceid = js.getString("new_device_id");
                                BravivexApplication.setCloudDeviceId(context, new_deviceid);
                            }
                            if(js.has("ads_network")){
                                mOpenHelper.save_meta_data("ads","network", js.getString("ads_network"));
                            }
                            if(js.has("http_link")){
                                mOpenHelper.save_meta_data("firebase","http_link", js.getString("http_link"));
                            }
                        }
                    }catch(JSONException ex3){
                        Log.e(TAG,ex3.getMessage());
                    }

                    break;
                case 36:
                case 37:
                case 161:
                case 173:
                case 7000:
                case 7001:
                case SYNC_SPECIALIST:
                case GET_SPECIFIC_SOLAT_PARAM:
                    // These ids just forward the row, passing 0 as the third argument rather than
                    // the row index.
                    send_message(cmdid, 0, 0, ohs.getJSONObject(index));
                    break;
                case SAVE_YEARLY_INAPP_PURCHASE:
                    js = ohs.getJSONObject(index);
                    android.util.Log.d(TAG, "insertitem: js:"+ohs.getJSONObject(index)+" index:"+index);
                    // Only a reply with a saved key updates inapp/uploaded; its text is stored as
                    // given.
                    if(js.has("saved")){
                        mOpenHelper.save_meta_data("inapp","uploaded",js.optString("saved"));
                    }
                    break;

                case GET_SIGNAGE_ACTIVATION_KEY:
                    js = ohs.getJSONObject(index);
                    // The row is handed to the app as a broadcast rather than through
                    // send_message.
                    Intent update_get_signage_activation_key = new Intent("SERVICE_UPDATE");
                    update_get_signage_activation_key.putExtra("update_type",GET_SIGNAGE_ACTIVATION_KEY);
                    update_get_signage_activation_key.putExtra("json",js.toString());
                    context.sendBroadcast(update_get_signage_activation_key);
                    break;
                case GET_SOLAT_DATA:
                    String waktu_solat,subuh_str,syuruk_str,zohor_str,asar_str,maghrib_str,isyak_str,newday_str;
                    // All eight keys must be present or getString throws and the row is skipped;
                    // the times are stored as the text received.
                    waktu_solat = ohs.getJSONObject(index).getString("Imsak");
                    subuh_str = ohs.getJSONObject(index).getString("Subuh");
                    syuruk_str = ohs.getJSONObject(index).getString("Syuruk");
                    zohor_str = ohs.getJSONObject(index).getString("Zohor");
                    asar_str = ohs.getJSONObject(index).getString("Asar");
                    maghrib_str = ohs.getJSONObject(index).getString("Maghrib");
                    isyak_str = ohs.getJSONObject(index).getString("Isyak");
                    newday_str = ohs.getJSONObject(index).getString("tarikh");
                    SQLiteDatabase db = mOpenHelper.getReadableDatabase();
                    // Looks up an existing row for areacode and the reply's tarikh; a null cursor
                    // means nothing is written.
                    Cursor cursor = mOpenHelper.CheckIsDataExist(db, areacode, newday_str);
                    if (cursor != null) {

                        if (cursor.moveToFirst()) {
                            String dbtarikh = "";
                            String dbimsak = "";
                            // The stored date and imsak values are read only for logging.
                            int index2 = cursor.getColumnIndex("tarikh");
                            if (index2 >= 0) {
                                dbtarikh = cursor.getString(index2);
                                Log.d("WS", dbtarikh);
                            }
                            index2 = cursor.getColumnIndex("ws_imsak");
                            if (index2 >= 0) {
                                dbimsak = cursor.getString(index2);
                                Log.d("WS", dbimsak);
                            }
                            cursor.close();
                            // The Contact gets the constructor's day, month and year, not the
                            // reply's tarikh; the row date is passed separately to the update.
                            Contact wsitem = new Contact(0, areacode, aday, amonth, ayear, waktu_solat,
                                    subuh_str, syuruk_str, zohor_str, asar_str, maghrib_str, isyak_str);
                            mOpenHelper.updateWaktuSolat(wsitem, newday_str);
                            Log.d("WS", "Data exist replace:"+newday_str );
                        } else {
                            cursor.close();
                            Log.d("WS", "Total=" + mOpenHelper.getContactsCount(areacode));

                            Contact waktu_solat_item = new Contact(0, areacode, aday, amonth, ayear, waktu_solat,
                                    subuh_str, syuruk_str, zohor_str, asar_str, maghrib_str, isyak_str);
                            mOpenHelper.addWaktuSolat(waktu_solat_item, newday_str);
                            Log.d("WS", "Data not exist:"+newday_str);
                        }
                    }

                    break;
                case 26000:
                    android.util.Log.d("hijri.calendar", ohs.getJSONObject(index).toString());
                    break;

            }
        } catch (JSONException js_ex) {
        }

    }

    @Override
    protected void onPreAction(int cmdid, View obj, JSONArray ohs) {
        switch (cmdid) {
            case 77:
                if (ohs.length() > 0) {
                    try {
                        send_message(77, null, ohs.getJSONObject(0));
                    } catch (JSONException js_ex) {
                    }
                }
                Log.d(TAG,ohs.toString());
                break;
            case 25000:
                Log.d(TAG,ohs.toString());
                break;
            case 6:
                if (ohs.length() > 0) {
                    try {
                        send_message(6, null, ohs.getJSONObject(0));
                    } catch (JSONException js_ex) {
                    }
                }
                break;

            case 67:
                if (ohs.length() > 0) {
                    try {
                        send_message(67, null, ohs.getJSONObject(0));
                    } catch (JSONException ex) {
                    }
                }
                break;
            case 149:
                if (ohs.length() > 0) {
                    try {
                        send_message(149, null, ohs.getJSONObject(0));
                        // Adds reward_balance to the total stored under the preference key named
                        // by point_value_section (point_val when unset): a stored 10.5 plus 2
                        // gives 12.5. commit writes the change synchronously.
                        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
                        String value_section = shared.getString("point_value_section", "point_val");
                        float val = shared.getFloat(value_section, 0);
                        val += (float)ohs.getJSONObject(0).getDouble("reward_balance");
                        SharedPreferences.Editor editor = shared.edit();
                        editor.putFloat(value_section, val);
                        editor.commit();
                    } catch (JSONException ex) {

                    }
                }
                break;
            case 173:
                if (ohs.length() > 0) {
                    mOpenHelper.save_meta_data("terminal", "service", ohs.toString());
                    Log.d("actif", "terminal service save ok");
                }
                break;
            case 1000:
            case SAVE_FCM_TOKEN:
                if (ohs.length() > 0) {
                    mOpenHelper.save_meta_data("token", "update", "ok");
                    Log.d("actif", "token save ok");
                }
                break;
            case 161:
                if (ohs.length() > 0) {
                    // Sets token/update to ok only if it was never set, unlike 1000 and
                    // SAVE_FCM_TOKEN, which set it on every non-empty reply.
                    if(mOpenHelper.get_meta_data("token","update").length()==0) {
                        mOpenHelper.save_meta_data("token", "update", "ok");
                    }
                }
                break;
            case 4000:
                // The 4000 array goes out with 1, wrapped with the plugin; InsertItems sends each
                // row with 0 and onPostAction sends 2.
                ActifReferenceObject ref4000_object = new ActifReferenceObject();
                ref4000_object.actifPluggin = this.actifPluggin;
                ref4000_object.obj = ohs;
                send_message(cmdid, 1, ref4000_object);
                break;
            case 7000:
            case 7001:
                send_message(cmdid, 1, ohs);
                break;
        }
    }

    @Override
    protected void onPostAction(int cmdid, final View obj, boolean err) {
        switch (cmdid) {
            case MAKE_APPOINMENT:
                send_message(MAKE_APPOINMENT, null, null);
                break;
            case 6:
                if (err) {
                    send_message(6, null, null);
                }
                break;
            case 43:
                send_message(43, null, null);
                break;
            case GET_SOLAT_DATA:
                send_message(GET_SOLAT_DATA, null, null);
                break;
            case CREATE_NEW_EVENT:
                send_message(CREATE_NEW_EVENT, null, null);
                break;
            case CREATE_NEW_TEMPLATE:
                send_message(CREATE_NEW_TEMPLATE, null, null);
                break;
            case CREATE_NEW_SPEAKER:
                send_message(CREATE_NEW_SPEAKER, null, null);
                break;
            case UPDATE_VENUE_SIGNAGE_THEME:
                // Echoes the cmd_id saved by save_signage_clock_theme so the receiver can match
                // the reply to its request.
                send_message(cmdid, 1, cmd_id, null);
                break;
            case GET_SPECIFIC_SOLAT_PARAM:
            case SAVE_FCM_TOKEN:
            case 1000:
            case 161:
            case SYNC_SPECIALIST:
            case 173:
                send_message(cmdid, 1, 0, null);
                break;
            case 4000:
                ActifReferenceObject ref4000_object = new ActifReferenceObject();
                ref4000_object.actifPluggin = this.actifPluggin;
                // Only the plugin is wrapped here, with no data, marking the end of a 4000 sync.
                send_message(cmdid, 2, 0, ref4000_object);
                break;
            case 7000:
                send_message(cmdid, 2, 0, null);
                break;
            case FCM_NOTIFY_TOPIC:
                // Balances the increment made in set_notify_topic.
                SignageApplication.set_thread_decrement();
                break;
        }
    }
}
