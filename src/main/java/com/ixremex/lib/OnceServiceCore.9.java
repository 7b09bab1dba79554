package com.ixremex.lib;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.bravivex.lib.BaseService;
import com.bravivex.lib.FileAsync;
import com.bravivex.lib.BravivexApplication;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;
import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnceServiceCore extends BaseService {

    public boolean disable_video_content=false;

    static PlugginManager plugginManager;
    private String atag;
    private String Department;
    private String venueid;
    static long last_query_specialist=0;
    private int alternate_video=0;
    private boolean banner_image_alternate=false;
    private int alernate_image_max=0;
    private boolean same_department;

    private boolean disable_content=false;

    public class QueryEventDB implements Runnable {

        @Override
        public void run() {
            Log.d(atag,"query_video: run");
            query_video();
            query_pluggin();
        }

        void query_video() {

            SQLiteDatabase db = mOpenHelper.getReadableDB();

            String sql_query="select *,(strftime('%s',start_date)/60 - start_active_day*24*60) as start_second," +
                    "(strftime('%s',end_date)/60 + 0*24*60) as end_second,strftime('%s','now')/60 as sekarang" +
                    " from events where venueid=? and (file_type='video' or file_type='local_video') and ((category='permanent' ) or (( sekarang > (start_second)) and ( end_second >= sekarang )))";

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

                                        if (detail_object.has("float_enabled")) {
                                            if (!detail_object.optString("float_enabled").equals("1")) {
                                                inner_banner_pause=true;
                                            }
                                        }

                                        Log.d(atag,"id:"+id+" details:"+detail_object.toString());

                                        if (detail_object.has("audiomuted")) {
                                            volume = (float)detail_object.optDouble("audiomuted");
                                            Log.d(atag,"volume:"+volume);
                                        }

                                        if (detail_object.has("file")) {
                                            file_name = detail_object.optString("file");
                                        }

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

                            File upload_file=new File(external_dir,"uploads"+fileloc);
                            if (upload_file.exists() && upload_file.isFile()) {

                                Log.d(atag,"timer: exist:"+upload_file.getAbsolutePath());

                                if ((event_status.equals("ACTIVE") || event_status.equals("active"))) {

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
                                        if (signage_display) {
                                            video_array.put(video_object);
                                        }
                                    }

                                } else {

                                    Log.d(atag, "timer:sync_data: video_sync: delete:  inactive: exist1:" + upload_file.getAbsolutePath() + " deleted disable_video_content:" + disable_video_content + " event_status:" + event_status);
                                    upload_file.delete();
                                }

                                Log.d(atag,"timer: 1. id:"+id+" eventid:"+eventid+" category:"+category+" event_name:"+event_name+" start_date:"+start_date+" end_date:"+end_date+" start_active_day:"+start_active_day+" end_active_day:"+end_active_day+" fileloc:"+fileloc);

                            } else {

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

                int total_backgnd=backgnd_array.length();
                if (total_backgnd>0) {

                    Intent intent=new Intent("SERVICE_UPDATE");
                    intent.putExtra("update_type", 33);
                    intent.putExtra("jarray", backgnd_array.toString());
                    sendBroadcast(intent);
                }

                total_video=video_array.length();

                Log.d(atag,"debug_msg: query_video: total_backgnd:"+total_backgnd+" total_video:"+video_array.length()+" alternate_video:"+alternate_video+" disable_content:"+disable_content+" disable_video_content:"+disable_video_content);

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

            if (total_video==0) {

                Log.d(atag,"debug_msg: query_image: 3. once_start query image...");
                query_image();

            }

            query_text();
        }

        void query_pluggin() {

            Department=mOpenHelper.get_meta_data("department","name");

            plugginManager.same_department=same_department;
            plugginManager.Department=Department;

            plugginManager.query_pluggin(venueid);
        }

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
    }
    
    

}
