package com.ixremex.lib;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import com.bravivex.lib.BaseService;
import com.bravivex.lib.BravivexApplication;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;
import java.io.File;
import java.util.Calendar;
import java.util.concurrent.locks.Lock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnceServiceCore extends BaseService {
    static PlugginManager plugginManager;
	private String atag;
    private boolean disable_content;
    private String venueid;
    private boolean bCheckServer;
    protected ChkServer chkServer;
    protected int total_event;
    protected int total_specialist;
    protected long mLastTime;
    private long refresh_hadith_freq;
    private long refresh_image_query;
    private int tag;
    public final Lock _mutex;
    private boolean queue_display_mode;
    private boolean doctor_listing;
    private String sync_field;
    private boolean mute_voice;
    private boolean printer_display_mode;
    private boolean querying_image;
	long last_sync_event;
    public boolean disable_video_content;

	@Override
	public void service_handleMessage(Message msg){
		JSONObject json;
		JSONArray jArray;
		SQLiteDatabase schedulerDB;

		switch (msg.what) {
            case 4000:
                switch(msg.arg1){
                    case 1:
                        ActifReferenceObject theObj = (ActifReferenceObject)msg.obj;
                        ActifPluggin t_pluggin = theObj.actifPluggin;
                        jArray = (JSONArray)theObj.obj;
                        if(t_pluggin.cmdid != 167){
                            _mutex.lock();
                            if(t_pluggin.cmdid != 350){
                                mOpenHelper.save_meta_data("pluggin", t_pluggin.keyid, jArray.toString());
                            }
                            else if(jArray.length() > 0){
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
                            case 400:
                            case 500:
                                plugginManager.query_done = true;
                            break;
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
                    case 0:
                        theObj = (ActifReferenceObject)msg.obj;
                        if(theObj != null){
                            json = (JSONObject)theObj.obj;
                            Log.d(atag, "timer: refresh: plugin_sync: arg:" + msg.arg2 + " " + theObj.actifPluggin.keyid + ":" + json.toString() + " cmdid:" + theObj.actifPluggin.cmdid + " " + theObj.actifPluggin.line1_field);

                            switch (theObj.actifPluggin.cmdid) {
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
                                    if(theObj.actifPluggin.line1_field.equals("last_sync") && json.has("last_sync"))
                                        mOpenHelper.save_meta_data("last_sync", theObj.actifPluggin.keyid + "_sync_" + this.venueid, json.optString("last_sync"));
                                    break;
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
                                        File f = BravivexApplication.get_external_path();
                                        String path = "uploads" + filename;
                                        File bm = new File(f, path);
                                        Log.d(atag, "timer: sync_data: video_sync: delete: inactive file exist4:" + bm.getAbsolutePath());

                                        if (bm.exists())
                                            bm.delete();
                                    }

                                    if(theObj.actifPluggin.line1_field.equals("update_time") && json.has("last_sync"))
                                        mOpenHelper.save_meta_data("last_sync", theObj.actifPluggin.keyid + "_sync_" + this.venueid, json.optString("last_sync"));
                                    break;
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
                                case 161:
                            default:
                                if(theObj.actifPluggin.file_field != null && theObj.actifPluggin.file_field.length() > 0 && json.has(theObj.actifPluggin.file_field)){
                                    String file_name = json.optString(theObj.actifPluggin.file_field);

                                    if(theObj.actifPluggin.subfolder){
                                        file_name = "/" + theObj.actifPluggin.keyid + file_name;
                                    }
                                    String fpath = "http://" + SignageApplication.serverIpAddress + "/actif" + file_name;
                                    String link = fpath;

                                    if(theObj.actifPluggin.link_field.length() > 0  && json.has(theObj.actifPluggin.link_field)){
                                        link = json.optString(theObj.actifPluggin.link_field);
                                    }

                                    String attach_field = "";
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
			case 6:
				JSONObject json1 = (JSONObject)msg.obj;
				String zone = "";
				boolean solat_time = false;
				if(json1 != null)
				{
					Log.d(atag, "init: GET_VENUE_PROFILE:" + json1.toString());

					try {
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

					mOpenHelper.save_meta_data("venue", "profile", json1.toString());

					if(json1.has("solat_zone")){
						zone = json1.optString("solat_zone");
					}
					Log.d(atag, "init: check:1");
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
                			
                    		chkServer.areacode = zone;
                    		chkServer.do_svr_action(83, null, null, true);
                    		mLastTime = System.currentTimeMillis();
                    		
                    		init0 = true;
                		}
                		
					
					}
					else{

						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean("jakimtime", false);
						editor.putString("LOC_CODE", "");
						editor.putBoolean("AUTOLOCATION", true);
						editor.commit();
					}
				}
				if(!init0){
					total_event = 0;
					Log.d(atag, "init: starting...");
                    Log.d(atag, "init: ...4");
					chkServer.sync_server(venueid);
					
					mLastTime = System.currentTimeMillis();
				}
				break;
			case 161:
				switch(msg.arg1){
					case 0:
						mLastTime = System.currentTimeMillis();
						JSONObject json2 = (JSONObject)msg.obj;
						if(json2 != null)
						{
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

						if(System.currentTimeMillis() - refresh_hadith_freq > 2 * 60 * 60000){
							new refreshHadith().execute();
						}
						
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
			case 83:
				Intent intent = new Intent("SERVICE_UPDATE");
				intent.putExtra("update_type", 83);
				sendBroadcast(intent);
				
				total_event = 0;
				
				if(System.currentTimeMillis() - last_sync_event > 5 * 60000){
					Log.d(atag, "sync_event: GET_SOLAT_DATA:...3");
		    		chkServer.sync_server(venueid);
		    		last_sync_event = mLastTime = System.currentTimeMillis();
				}
				
				break;
			case 133:
				switch(msg.arg1){
					case 0:
						JSONObject json_ = (JSONObject)msg.obj;
						Log.d(atag, "sync_event: GET_SPECIFIC_SOLAT_PARAM: tag:" + tag + " param:" + json_.toString());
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
				
			case 167: 
				
				switch(msg.arg1){
					case 1:
						if(total_specialist > 0 && !plugginManager.fileAsync.bloading)
						{
                            total_specialist = 0;

                            ActifPluggin t_pluggin = plugginManager.pluggin_sync_list.get("doctor_list");
                            if(t_pluggin != null)
                                t_pluggin.last_sync = System.currentTimeMillis();

						}
						else if(total_specialist == 0){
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
}
