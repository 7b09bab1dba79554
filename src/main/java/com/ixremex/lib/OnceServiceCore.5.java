package com.ixremex.lib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import com.bravivex.lib.BaseService;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;
import org.json.JSONException;
import org.json.JSONObject;

public class OnceServiceCore extends BaseService {

    private boolean disable_content = false;
    private boolean doctor_listing = false;
    private boolean queue_display_mode = false;
    private boolean printer_display_mode = false;
    private boolean mute_voice;

    static PlugginManager plugginManager;

    private String venueid,userid;

    private String atag;
    private boolean print_ticket_http = false;
    private boolean resync_event = false;
    private long last_time_invoked;
    private long refresh_hadith_freq;

    public void Login() {
        last_time_invoked = System.currentTimeMillis();
        ListenClientThread thread = new ListenClientThread();
        thread.LocalCht.command_id = 5;
        thread.LocalCht.Text = getMd5Hash(SignageApplication.Password);
        thread.LocalCht.Fromid = SignageApplication.UserID;
        thread.bcommand = true;
        thread.IPAddress = SignageApplication.serverIpAddress;
        thread.process_id = 124;
        Thread td = new Thread(thread);
        thread.ThreadID = td.getId();
        td.start();
    }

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

                    long current_time = System.currentTimeMillis();
                    long check_to_refresh;

                    // refresh the hadith at most once every two hours
                    check_to_refresh = current_time - refresh_hadith_freq;
                    if(check_to_refresh > 7200000){
                        new refreshHadith().execute();
                    }
                }
                else if(id == 5000){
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
                        mOpenHelper.save_meta_data("voice_init", "voice_init", meta_value);
                        Intent intent1 = new Intent("SERVICE_UPDATE");
                        intent1.putExtra("update_type", id);
                        intent1.putExtra("meta_value", meta_value);
                        sendBroadcast(intent1);
                    }
                    break;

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

    private void registerSMSCommand(String meta_data) {
        ListenClientThread thread = new ListenClientThread();
        thread.LocalCht.command_id = 450;
        thread.LocalCht.Text = "/register_command";
        thread.LocalCht.Fromid = SignageApplication.UserID;
        thread.bcommand = true;
        thread.encode_fromid = true;
        thread.IPAddress = SignageApplication.serverIpAddress;
        thread.TcpPort = 4086;

        thread.LocalCht.qnumber = meta_data.getBytes();

        Thread td = new Thread(thread);
        thread.ThreadID = td.getId();
        td.start();
    }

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

}
