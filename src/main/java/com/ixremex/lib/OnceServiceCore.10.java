package com.ixremex.lib;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;
import com.bravivex.lib.BaseService;
import com.bravivex.lib.BravivexApplication;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;
import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnceServiceCore extends BaseService {
    static PlugginManager plugginManager;
    private boolean full_screen_toggle = false;
    private String venueid;
    private String atag;
    private boolean queue_display_mode = false;
    private boolean banner_image_alternate = false;
    private boolean always_full_screen = false;
    private int alternate_image = 0;
    private int alernate_image_max = 0;
    private boolean disable_content = false;
    private boolean disable_banner = false;
    public boolean disable_video_content = false;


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

    public class QueryEventDB implements Runnable {

        @Override
        public void run() {
            query_image();
        }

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

                    if (disable_banner) {
                        intent = new Intent("SERVICE_UPDATE");
                        intent.putExtra("update_type", 8);//signage show /hide banner
                        sendBroadcast(intent);

                    } else {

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
                            if (banner_image_alternate) {
                                alternate_image++;
                            }
                        } else {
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
            query_specialist();
        }
    }

}
