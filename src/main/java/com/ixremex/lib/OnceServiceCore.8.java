package com.ixremex.lib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ProgressBar;
import com.bravivex.lib.BaseService;
import com.bravivex.lib.JSONfunctions;
import com.bravivex.lib.OBase64;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnceServiceCore extends BaseService {

    private String atag;
    public int hadith_index;
    private long refresh_hadith_freq = 0;
    private String venueid = null;
    private boolean querying_image;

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

            prefEnglish = false;

            countrycode = prefs.getString("countrycode", "MY");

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

        void query_text() {
            SQLiteDatabase db = mOpenHelper.getReadableDB();

            Intent it;
            int i;
            final JSONArray gen_scroll = new JSONArray();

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

    }

}
