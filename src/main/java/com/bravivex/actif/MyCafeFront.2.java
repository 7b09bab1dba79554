package com.bravivex.actif;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.FileAsync;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.baseScroller;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCafeFront extends baseScroller {

    public String venueid = "";
    public int tag = 0;
    private FileAsync fileAsync;
    private DatabaseHandler mOpenHelper;
    public  boolean prefEnglish = true;
    public  int display_style = 3;
    public  String Locality="";
    public int DATABASE_VERSION;
    public boolean update_table = false;
    public View ClockView = null;

    public String get_previous_load_date() {
        String last_date="";
        SQLiteDatabase db = mOpenHelper.getReadableDB();
        Cursor allRows  = db.rawQuery("Select * from TIME_LINES order by post_date DESC LIMIT 1", null);
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
        TimeZone tz = TimeZone.getDefault();
        long msFromEpochGmt = new Date().getTime();
        double gmt_hours = tz.getOffset(msFromEpochGmt) / 3600000F; // offset is in milliseconds.
        if (allRows.moveToFirst()) {
            JSONObject jo = get_json(allRows);
            last_date=jo.optString("post_date");
            Log.d("SC", "loading... last_date=" + last_date);
        }
        return last_date;
    }

    void addcolumn(Cursor allRows, JSONObject jo, String column, String column2) {
        if (column2.equals("")) column2 = column;
        int col = allRows.getColumnIndex(column);
        if (col >= 0) {
            try {
                jo.put(column2, allRows.getString(col));
            } catch (JSONException e) {
            }
        }

    }

    JSONObject get_json(Cursor allRows)
    {
        int col = allRows.getColumnIndex("json");
        if (col >= 0) {
            try {
                String s = allRows.getString(col);
                JSONObject jo = new JSONObject(s);
                return jo;
            } catch (JSONException e) {
            }
        }
        return null;
    }

    void calc_distance(JSONObject jo) {
        if (mCurrentLocation != null) {
            try {
                Location loc = new Location("a");
                loc.setLatitude(jo.getDouble("vlat"));
                loc.setLongitude(jo.getDouble("vlng"));
                // distance in kilometres
                jo.put("distance", loc.distanceTo(mCurrentLocation) / 1000F);
            } catch (JSONException e) {
            }
        }
    }

    public String tarikh = "";
    private String ftarikh = "";


    public void load_table() {
        View v = rootView.findViewById(R.id.bottom_control);
        v.setVisibility(View.VISIBLE);
        LinearLayout llb2 = (LinearLayout) rootView.findViewById(R.id.event_list_buttons3);
        if (llb2!=null) {
            llb2.removeAllViews();
            llb2.setVisibility(View.GONE);
        }

        bot_scroll=true;
        nearby_load=false;
        if (!update_table)
        {
            Log.d("SC", "loading... table");
            mOpenHelper.DeleteTimeLinePriorDate();
            SQLiteDatabase db = mOpenHelper.getReadableDB();
            Cursor allRows = db.rawQuery("Select * from TIME_LINES order by post_date DESC", null);
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar calendar = Calendar.getInstance();
            TimeZone tz = TimeZone.getDefault();
            long msFromEpochGmt = new Date().getTime();
            double gmt_hours = tz.getOffset(msFromEpochGmt) / 3600000F; // offset is in milliseconds.
            int i=0;
            if (allRows.moveToFirst()) {
                do {
                    JSONObject jo = get_json(allRows);
                    Log.d("SC", "loading... table id=" +jo.optString("id"));
                    try {
                        jo.put("lapse","0");
                        if (ftarikh.length() == 0)
                            ftarikh = jo.getString("post_date");
                        calc_distance(jo);
                        try {
                            Calendar c = Calendar.getInstance();
                            Date pd = sdf2.parse(jo.getString("post_date_gmt"));
                            c.setTime(pd);
                            long offset_time= (long)((gmt_hours-1)*60*60*1000);
                            long lapse = calendar.getTimeInMillis()-offset_time-c.getTimeInMillis();
                            Log.d("WW", "post_ID=" + jo.getString("post_ID") + " offset="+String.valueOf(offset_time)+" curtime="+
                                String.valueOf(calendar.getTimeInMillis())+" post_date="+String.valueOf(c.getTimeInMillis())+" diff="+
                                    String.valueOf(lapse/1000));
                            jo.put("lapse",lapse/1000);
                        } catch (ParseException e) {

                        }
                        if (i==1) {
                            if (solat_time_enabled) {
                                if (ClockView!=null) {
                                    if (ClockView == null && ClockView != null) {
                                        LinearLayout ll = (LinearLayout) TitleView.findViewById(R.id.event_list_buttons0);
                                        ll.addView(ClockView);
                                    }
                                }
                            }
                            View view = InsertAdmobAds();
                            if (view!=null) {
                                if (BottomView != null) {
                                    if (rl.getChildCount() > 0)
                                        rl.addView(view, rl.getChildCount() - 1);
                                    else
                                        rl.addView(view, rl.getChildCount());
                                } else
                                    rl.addView(view, rl.getChildCount());
                            }
                        }
                        View v2 = InsertLayer(0, jo);
                        if (v2 != null) {
                            if (mode == 2) {
                                if (rl.getChildCount()>2)
                                    rl.addView(v2, rl.getChildCount() - 1);
                            } else {
                                if (mode == 1) {
                                    for (int t = 0; t < rl.getChildCount(); t++) {
                                        View lv = rl.getChildAt(t);
                                        JSONObject jo2 = (JSONObject) lv.getTag();
                                        if (jo2 != null)
                                            if (jo2.has(keyid)) {
                                                if (jo.has(keyid)) {
                                                    if (jo2.getInt(keyid) == jo.getInt(keyid)) {
                                                        rl.removeViewAt(t);
                                                        break;
                                                    }
                                                }
                                            }
                                    }
                                    rl.addView(v2, 1);
                                } else {
                                    if (BottomView != null) {
                                        if (rl.getChildCount() > 0)
                                            rl.addView(v2, rl.getChildCount() - 1);
                                        else
                                            rl.addView(v2, rl.getChildCount());
                                    } else
                                        rl.addView(v2, rl.getChildCount());
                                }
                            }
                        }
                    } catch (JSONException e) {
                        Log.d("SC", e.getMessage());
                    }
                    i++;
                } while (allRows.moveToNext());
            }
            allRows.close();
            update_table=true;
            data_loaded=true;
        }
    }

    public int first_time;
    private double GLT;
    private double GBT;
    private double GMT;
    private double HGT;
    private double start_detect_location;
    void get_solat_file(final JSONObject jso,final String venue_id,final String image_type,final String solat_type)
    {
        String fileloc= jso.optString(image_type+"_fileloc");
        mOpenHelper.save_meta_data("solat_file_" + venue_id, solat_type + "_" + image_type, fileloc);
        fileAsync.do_svr_action("tag",  solat_type + "_" + image_type, jso.optString(image_type), fileloc,venue_id+"_solat","2017-01-01");
    }
    void get_solat_files(final String venue_id,final JSONObject jso,final String solat_type)
    {
        if (jso.has("backgnd"))
            get_solat_file(jso,venue_id,"backgnd",solat_type);
        if (jso.has("prior_solat"))
            get_solat_file(jso,venue_id,"prior_solat",solat_type);
        if (jso.has("during_azan"))
            get_solat_file(jso,venue_id,"during_azan",solat_type);
        if (jso.has("iqamah"))
            get_solat_file(jso,venue_id,"iqamah",solat_type);
        if (jso.has("solat"))
            get_solat_file(jso,venue_id,"solat",solat_type);

    }
    public  void get_solat_param(final String venueid,final String solat_type,final int itag)
    {
        querystr = "function_id=" + String.valueOf(133) + "&userid=" + userid+ "&deviceid=" + BravivexApplication.getDeviceID()+ "&venue_id=" + venueid+ "&solat_type=" + solat_type+"&tag="+itag+"&size=full";
        do_svr_action(133, null, null,true);
    }
    public void update_max_hijri(String country_code,int h_m,int imax_day) {
        querystr = "function_id=" + String.valueOf(75) + "&userid=" + userid;
        querystr+= "&h_m=" + String.valueOf(h_m) + "&imax_day=" + String.valueOf(imax_day)+ "&country_code=" + country_code;
        do_server_action(75, null, null);
    }
    private String LastAddr="";
    private int id =0;
    public String UniqueID="";
    private String active_section="point_val";

    void init_waktu_solat() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH)+1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        String day_str = String.valueOf(month);
        if (day_str.length()<2) day_str="0"+day_str;
        day_str = String.valueOf(day);
        if (day_str.length()<2) day_str="0"+day_str;
        String year_str = String.valueOf(year);
        first_time = sharedPrefs.getInt("FIRST_TIME", 0);
        DATABASE_VERSION = sharedPrefs.getInt("DATABASE_VERSION", 0);
        display_style = sharedPrefs.getInt("DISPLAY_STYLE2", 0);
        try {
            Locality = sharedPrefs.getString("CITY", "");
            LastAddr = sharedPrefs.getString("CUR_LOC", "");
            prefEnglish = sharedPrefs.getBoolean("prefEnglish", false);
            GLT = Float.valueOf(sharedPrefs.getString("LAT","3.1597"));
            GBT = Float.valueOf(sharedPrefs.getString("LONG", "101.7"));
            HGT = Float.valueOf(sharedPrefs.getString("HEIGHT2", "0"));
            GMT = Float.valueOf(sharedPrefs.getString("GMT2", "8"));
        } catch (Exception ex) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString("LAT", "3.25");
            editor.putString("LONG", "101.42");
            editor.putString("HEIGHT2", "0");
            editor.putString("GMT2", "8");
            editor.commit();
        }
        TimeZone tz = TimeZone.getDefault();
        long msFromEpochGmt = new Date().getTime();
        float gmt_offset = tz.getOffset(msFromEpochGmt) / 3600000F; // offset is in milliseconds.
        double dgmt_offset=(double)gmt_offset;
        if (dgmt_offset!=GMT)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString("GMT2", String.valueOf(gmt_offset));
            editor.commit();
            GMT=dgmt_offset;
        }
    }

    public void activate_now()
    {
        if (userid==null) {
            showMsg("Please register!");
            return;
        }
        if (userid.length()==0) {
            showMsg("Please register!");
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle("App Activation!")
                .setIcon(R.drawable.icon)
                .setMessage("Click on Payment to make payment, then Email the payment information to us. After verification has been made, we will activate your app then ads will be disappeared.")
                .setPositiveButton("Email", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.putExtra(Intent.EXTRA_SUBJECT,
                                "Payment has been made, Please activate the app");
                        i.putExtra(Intent.EXTRA_EMAIL,
                                new String[]{"activation@app.example"});
                        i.setType("plain/text");
                        String msg="\nDevice unique id:"+UniqueID+"\n\n";
                        msg+="userid:"+userid+"\n\n";
                        msg+="Payment Reference:";
                        i.putExtra(Intent.EXTRA_TEXT, msg);
                        context.startActivity(i);
                    }
                })
                .setNegativeButton("Payment", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_BUTTON_ID"));
                        context.startActivity(i);
                    }
                })
                .show();


    }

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

    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }
    protected boolean get_activate()
    {
        boolean not_active = !(SolatApplication.getHelper(context).isActivate());
        if (not_active)
            Log.d("WS","not active1=true");
        else
            Log.d("WS","not active1=false");
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        float point=sharedPrefs.getFloat(active_section,0F);
        start_detect_location=System.currentTimeMillis()+360000*1;
        Random ran = new Random();
        int x=ran.nextInt(13+1);
        int x2=13+1;
        if (!not_active) {
            float d = 500F - point;
            if (d < 30F)
                x2 = 1;
            else
                x2 = 14;
            if ((d < 60F) && (d >= 30F))
                x2 = 2;
            if ((d < 90F) && (d >= 60F))
                x2 = 3;
            if ((d < 120F) && (d >= 90F))
                x2 = 4;
            if ((d < 150F) && (d >= 120F))
                x2 = 5;
            if ((d < 180F) && (d >= 150F))
                x2 = 6;
            if ((d < 210F) && (d >= 180))
                x2 = 7;
            if ((d < 270F) && (d >= 240F))
                x2 = 9;
            if ((d < 300F) && (d >= 270F))
                x2 = 10;
            if ((d < 330F) && (d >= 300F))
                x2 = 11;
            if ((d < 360F) && (d >= 330F))
                x2 = 12;
            if ((d < 390F) && (d >= 360F))
                x2 = 13;
            if ((d < 420F) && (d >= 390F))
                x2 = 14;
            if ((d < 450F) && (d >= 420F))
                x2 = 15;
            if ((d < 480F) && (d >= 450F))
                x2 = 16;
            if ((d < 510F) && (d >= 480F))
                x2 = 17;
            x = ran.nextInt(x2 - 1 + 1) + 1;
            int x2weighted = ((x2 + 1) / 2);
            if (!not_active) {
                if ((x == x2weighted - 1) || (x == x2weighted) || (x == x2weighted + 1)) {
                    not_active = true;
                }
            }
            if (not_active)
                Log.d("WS","not active2=true");
            else
                Log.d("WS","not active2=false");
            if (point >= 500F)
                not_active=true;
            if (not_active)
                Log.d("WS","not active3=true");
            else
                Log.d("WS","not active3=false");
        }
        if (not_active)
            Log.d("WS","not active=true");
        else
            Log.d("WS","not active=false");
        return not_active;
    }


    private SharedPreferences getGCMPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private int getAppVersion() {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private String getRegistrationId() {
        final SharedPreferences prefs = getGCMPreferences();
        String registrationId = prefs.getString("registration_id_1", "");
        if (registrationId.isEmpty()) {
            Log.i("actif", "Registration not found.");
            return "";
        }
        // If the app was updated, the stored registration ID is not used.
        int registeredVersion = prefs.getInt("appVersion_1", Integer.MIN_VALUE);
        int currentVersion = getAppVersion();
        if (registeredVersion != currentVersion) {
            Log.i("actif", "App version changed.");
            return "";
        }
        String stored_id = prefs.getString("device_id", "");
        Log.d("WW","stored="+String.valueOf(id) +" gen="+UniqueID);
        if (!(stored_id.equals(UniqueID))) {
            Log.i("actif", "Diff uniqueid");
            return "";
        }
        String reg_userid = prefs.getString("reg_userid", "");
        if (!(userid.equals(reg_userid))) {
            Log.i("actif", "Userid changed.");
            return "";
        }

        return registrationId;
    }

    public String getUniqueID() {
        String id = mOpenHelper.get_meta_data("device", "id");
        String uniqueid=context.getResources().getString(R.string.appid)+"-"+id;
        return uniqueid;
    }

    boolean register_gcm_id() {
        String reg_id = getRegistrationId();
        if (reg_id.isEmpty())
        {
            do_server_action(1000, null, null);
            return true;
        }
        else
        {
            send_message(1000, null, null);
            Log.d("WS", "Device already Registered");
        }
        return false;
    }

    @Override
    protected void onReachTop(int id) {
        if (tarikh.length() == 0)
            mode = 0;
        else
            mode = 1;
        if (TitleView != null) {
            View vs = TitleView.findViewById(R.id.pbHeaderProgress);
            vs.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onReachBottom(int id) {
        if (tarikh.length() == 0)
            mode = 0;
        else
            mode = 2;
        if (BottomView != null) {
            BottomView.setVisibility(View.VISIBLE);
        }
        Log.i("bottom_view", "reach");
    }

    public LinearLayout hrl2=null;
    public int viewWidth = 100;
    private View nearby_view2 = null;
    private boolean nearby_load = false;

    protected void set_notification(View ll, String AzanStr, boolean def) {
        String pref = "Enable"+AzanStr+"AzanNotify";
        boolean isEnabled = false;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        isEnabled = sharedPrefs.getBoolean(pref, def);
        Switch sw = (Switch) ll.findViewById(R.id.notify);
        sw.setText(AzanStr);
        sw.setChecked(isEnabled);
        try {
            JSONObject jo = new JSONObject();
            jo.put("azan", AzanStr);
            sw.setTag(jo);
            sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    JSONObject jo = (JSONObject) buttonView.getTag();
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    String pref = "Enable" + jo.optString("azan") + "AzanNotify";
                    editor.putBoolean(pref, isChecked);
                    editor.commit();
                }
            });
        } catch (JSONException e) {

        }
    }
    public boolean solat_time_enabled = false;

    void init_table_nearby() {

        if (nearby_view2 !=null) {
            SQLiteDatabase db = mOpenHelper.getReadableDB();
            Cursor allRows = db.rawQuery("Select * from nearby_venue where type='nearby'", null);
            if (allRows.moveToFirst()) {
                do {
                    int col = allRows.getColumnIndex("venue_info");
                    if (col >= 0) {
                        try {
                            String s = allRows.getString(col);
                            JSONObject jo = new JSONObject(s);
                            if (!jo.optString("venueid").equals(venueid)) {
                                calc_distance(jo);
                                View nearby_view = add_nearby(jo);
                                if (nearby_view!=null) {
                                    nearby_view.setLayoutParams(new ViewGroup.LayoutParams(viewWidth * 3 + 1, viewWidth));
                                    hrl2.addView(nearby_view);
                                    nearby_load = true;
                                }
                            }
                        } catch (JSONException e) {
                        }
                    }
                } while (allRows.moveToNext());
            }
            allRows.close();
        }
    }


}
