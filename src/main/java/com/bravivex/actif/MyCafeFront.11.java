package com.bravivex.actif;
import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.baseScroller;
import com.ixremex.lib.DrawEvent;
import com.ixremex.lib.ToastAdListener;
import com.ixremex.lib.ViewImageFull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCafeFront extends baseScroller {
    private static int ALARM_RECEIVER_ID=2000;
    private static int LOCATION_RECEIVER_ID=2001;

    private String LastAddr="";
    private int IDNews=0;
    private int id=0;
    public String tarikh="";
    private String ftarikh="";
    private boolean nearby_load=false;
    public boolean proceed=false;

    public int DATABASE_VERSION;
    public int first_time;
    public int list_style=0;
    private LinearLayout hrl=null;
    public LinearLayout hrl2=null;
    public int viewWidth=100;
    private boolean first_load=false;
    private boolean post_nearby=true;
    public boolean solat_time_enabled=false;
    public boolean enable_notification=true;
    private boolean inbedded=false;
    private boolean auto_nearby_venue=true;
    public boolean login_ok=false;
    public int tag=0;
    private DatabaseHandler mOpenHelper;

    @Override
    protected boolean firstload_cond(){
        return true;
    }
    protected View InsertAdmobAds(){
        View v=null;
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if(!get_activate() || !login_ok) {
            v = mInflater.inflate(R.layout.admob_banner, null);

            final AdView adView = v.findViewById(R.id.adView1);
            if(adView!=null) {
                adView.setAdListener( new ToastAdListener(context));
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        }
        return v;
    }

    public static void doRestart(Context c) {
        try {
            //check if the context is given
            if (c != null) {
                //fetch the packagemanager so we can get the default launch activity
                // (you can replace this intent with any other activity if you want
                PackageManager pm = c.getPackageManager();
                if (pm != null) {
                    //check if we got the PackageManager
                    //create the intent with the default start activity for your application
                    Intent mStartActivity = pm.getLaunchIntentForPackage(
                            c.getPackageName()
                    );
                    if (mStartActivity != null) {
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        //create a pending intent so the application is restarted after System.exit() was called.
                        //We use an AlarmManager to call this intent in 100ms
                        int mPendingIntentId = 223344;
                        PendingIntent mPendingIntent = PendingIntent
                                .getActivity(c, mPendingIntentId, mStartActivity,
                                        PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager mgr = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                        //kill the application
                        System.exit(0);
                    } else {
                        Log.e("actif", "Was not able to restart application, mStartActivity null");
                    }
                } else {
                    Log.e("actif", "Was not able to restart application, PM null");
                }
            } else {
                Log.e("actif", "Was not able to restart application, Context null");
            }
        } catch (Exception ex) {
            Log.e("actif", "Was not able to restart application");
        }
    }

    @Override
    protected boolean onPreprocess(int mcmd, View v, JSONObject obj, boolean bfirst) {

        if ((mcmd == 16)) {
            try {
                IDNews = obj.getInt(keyid);
                int mode = this.mode;
                send_message(16, 2, 0, null);
                Log.d("base", "pre_process:16");
                if (obj.has("mode")) {
                    mode = obj.getInt("mode");
                }
                if(list_style==1){
                    if(obj.has("id")) {
                        id=obj.getInt("id");
                        if(mode==0){
                            bfirst=true;
                        }
                        if(mode==1){
                            bfirst=true;
                        }
                    }
                    return bfirst;
                }
                if(mode==0){
                    tarikh=obj.getString("post_date");
                    if(!bfirst){
                        ftarikh=tarikh;
                        bfirst=true;
                    }
                }
                if(mode==1){
                    ftarikh=obj.getString("post_date");
                }
                if(mode==2){
                    tarikh=obj.getString("post_date");
                }
            } catch (JSONException e) {
            }
        }
        return bfirst;
    }

    @Override
    public void LocationChanged(Location location) {
        mCurrentLocation = location;
        if (!location_changed_loaded) {
            location_changed_loaded = true;
            bfirst_loaded = false;
            data_loaded = false;
            if (!proceed) {
                Log.d("WS", "LocationChanged");
                if (mOpenHelper.get_total_nearby_venue("nearby") == 0) {
                    Log.d("WS", "LocationChanged total nearby=0");
                    if (auto_nearby_venue) {
                        do_svr_action(20004, null, null, true);
                    } else if (login_ok && !register_gcm_id()) {
                        do_svr_action(61, null, null, true);
                    }
                } else if (auto_nearby_venue) {
                    Log.d("coreasync", "cmd:20004 trace:6");
                    if (post_nearby) {
                        first_load = true;
                    }
                    do_svr_action(20004, null, null, true);
                } else if (login_ok) {
                    if (post_nearby) {
                        first_load = true;
                        do_svr_action(20004, null, null, true);
                    } else if (!register_gcm_id()) {
                        do_svr_action(61, null, null, true);
                    }
                } else if (post_nearby) {
                    first_load = true;
                    do_svr_action(20004, null, null, true);
                }
            } else {
                firstLoad();
            }
            set_location_changed(false);
            set_alarm_manager();
        } else {
            set_location_changed(true);
        }
    }


    void continue_getLocation() {
        Log.d("WS","continue_getLocation");

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());


        Calendar calendar = Calendar.getInstance();
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, 5);
        Intent intent1 = new Intent(context.getApplicationContext(), LocationReceiver.class);

        alarmMgr.cancel(PendingIntent.getBroadcast(context.getApplicationContext(), LOCATION_RECEIVER_ID, intent1, PendingIntent.FLAG_UPDATE_CURRENT));
        Log.d("WS","3");

        Intent intent = new Intent(context.getApplicationContext(), LocationReceiver.class);


        // Set the alarm to start at approximately 10 seconds.
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, 10);


        if (mCurrentLocation != null) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            boolean gps_enabled = false;
            boolean network_enabled = false;

            try {
                gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
            }

            try {
                network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {
            }

            if (!gps_enabled && !network_enabled) {
                intent.putExtra("location_ok", false);
            } else {
                intent.putExtra("location_ok", true);
            }

            intent.putExtra("lat", mCurrentLocation.getLatitude());
            intent.putExtra("lng", mCurrentLocation.getLongitude());
        }

        if(first_time==0){
            intent.putExtra("force_update",true);
            intent.putExtra("force_config",true);
        }else {
            intent.putExtra("force_update",false);
        }
        if(DATABASE_VERSION!=55) {
            Log.d("WS","DB version not equal so force_config=true");
            intent.putExtra("force_config",true);
        }

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), LOCATION_RECEIVER_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Log.d("WS","1.SDK_INT="+String.valueOf(Build.VERSION.SDK_INT));
        setExactAndAllowWhileIdle(alarmMgr, AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),pendingIntent);
    }

    void set_location_changed(boolean b){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        Float lat = prefs.getFloat("LAST_LAT3", 0);
        Float lng = prefs.getFloat("LAST_LNG3", 0);

        Location l2=new Location("A");
        l2.setLatitude(lat);
        l2.setLongitude(lng);

        double distance = mCurrentLocation.distanceTo(l2);

        Log.d("SW","distance="+distance);
        if(distance>500) {//500
            if(b){
                set_alarm_manager();
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putFloat("LAST_LAT3", (float)mCurrentLocation.getLatitude());
            editor.putFloat("LAST_LNG3", (float)mCurrentLocation.getLongitude());
            editor.commit();

            Geocoder geocoder;
            List<Address> addresses = null;
            geocoder = new Geocoder(context, Locale.getDefault());
            try {
                addresses = geocoder.getFromLocation(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude(), 1); // Here 1 represent max location result to returned
            } catch (IOException e) {
            } catch (IllegalArgumentException ex) {
            }

            if (addresses != null) {
                if (addresses.size() != 0) {
                    Address address = addresses.get(0);
                    ArrayList<String> addressFragments = new ArrayList<String>();
                    LastAddr="";
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                        addressFragments.add(address.getAddressLine(i));
                        if(i==1){
                            LastAddr+=", "+address.getAddressLine(i);
                            break;//only first and second
                        }
                        LastAddr=address.getAddressLine(i);
                        Log.d("SC",address.getAddressLine(i));
                    }

                    prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                    editor = prefs.edit();
                    editor.putString("CUR_LOC", LastAddr);
                    editor.commit();
                }
            }

            if (nearby_load && (hrl != null || hrl2 != null)) {
                nearby_load=false;
                first_load=true;

                if(!login_ok){
                    if(auto_nearby_venue){
                        do_svr_action(20004, null, null, true);
                    }
                }else if (!proceed) {

                    if(auto_nearby_venue) {
                        do_svr_action(20004, null, null, true);
                    }
                }else {
                    nearby_load=true;
                    if (!do_svr_action(20004, null, null, true)) {
                        showMsg("process busy!");
                    }
                }
            }
        }else {

            LastAddr = prefs.getString("CUR_LOC", "");
            Log.d("SC","CUR_LOC="+LastAddr);
        }
    }

    void set_alarm_manager() {
        if (solat_time_enabled || inbedded) {

            boolean bOk=true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Log.e("WS","SDK_INT >= 23");
                if(context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    bOk=false;
                }else {
                    Log.d("WS","ACCESS_FINE_LOCATION GRANTED");
                }
            } else {
                Log.e("WS","SDK_INT < 23");
            }

            if(bOk) {
                continue_getLocation();
            }

            if (enable_notification || inbedded) {

                //get preference
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

                boolean ringer_normal = settings.getBoolean("ringer_silent", false); //true: ringer is normal, else silent mode programm

                Calendar calendar = Calendar.getInstance();
                AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.add(Calendar.SECOND, 5);
                Intent intent = new Intent("com.muslimsolatpro.mymasjid.ACTION_ONE");
                intent.putExtra("ringer_normal", ringer_normal);
                intent.putExtra("silent_mode_end", false);
                intent.putExtra("notification_only", false);

                alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                PendingIntent.getBroadcast(context, ALARM_RECEIVER_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                intent = new Intent("com.muslimsolatpro.mymasjid.ACTION_ONE");
                intent.putExtra("ringer_normal", ringer_normal);
                intent.putExtra("silent_mode_end", false);
                intent.putExtra("notification_only", false);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, ALARM_RECEIVER_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.add(Calendar.SECOND, 10);
            }
        }
    }

    public void reportSolat_errors(){
    }

    @Override
    public void Clear() {

    }

    public class GetRecurringEvent extends AsyncTask<Void, Void, Bitmap> {
        Context context;
        JSONObject jso;
        DrawEvent drawEvent;

        public  GetRecurringEvent(Context context ,JSONObject jsobj) {
            this.context = context;
            jso=jsobj;

            drawEvent= new DrawEvent(context, jso, 100);
            drawEvent.mUri =jso.optString("back_gnd_link");

        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            Bitmap b=drawEvent.getbitmap();
            if(b!=null) {
                double ratio= (double)b.getWidth()/(double)b.getHeight();
                int width=viewWidth*3;
                width=width-8-4;
                double new_width=(double)width /ratio;
                Bitmap b2=getResizedBitmap2(b,width,(int)new_width);

                b.recycle();

                Bitmap b3=drawEvent.drawEvent(b2,jso);
                return b3;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            if(result!=null) {

                LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v=mInflater.inflate(R.layout.recurring_event, null);
                v.setLayoutParams(new ViewGroup.LayoutParams(viewWidth*3, ViewGroup.LayoutParams.WRAP_CONTENT));

                ImageView back_img = v.findViewById(R.id.back_img);
                back_img.setImageBitmap(result);


                TextView tv=v.findViewById(R.id.venue_name);
                tv.setText(jso.optString("venue_name"));
                tv=v.findViewById(R.id.venue_distance);
                tv.setText(String.format("%.2fkm",jso.optDouble("distance")));
                v.setTag(jso);

                Button btn=v.findViewById(R.id.id_venue_more);
                btn.setTag(v);
                btn.setOnClickListener( new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        JSONObject jj =(JSONObject) ((View)v.getTag()).getTag();
                        Intent i=get_venue_profile_intent(context);
                        i.putExtra("userid",userid);
                        i.putExtra("venue_type_id",jj.optInt("venue_type_id"));
                        if(!jj.optString("public_status").equals("PUBLIC")){
                            i.putExtra("edit_enabled",true);
                        }
                        i.putExtra("venueid",jj.optString("venueid"));

                        context.startActivity(i);
                    }
                });

                btn=v.findViewById(R.id.id_share_event);
                btn.setTag(v);
                btn.setOnClickListener( new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        View vv= (View)((View)v.getTag()).findViewById(R.id.event_frame);
                        Bitmap image = getViewBitmap(vv);
                        if(image!=null) {
                            File file = BravivexApplication.get_external_path();
                            file = new File(file, "quran_share" + ".png");

                            if (file.exists()) {
                                file.delete();
                            }
                            try {
                                FileOutputStream out = new FileOutputStream(file);
                                image.compress(Bitmap.CompressFormat.PNG, 100, out);
                                out.flush(); out.close();

                                Log.d("save", file.getAbsolutePath());

                                Intent i=new Intent(context, ViewImageFull.class);
                                i.putExtra("url_link",file.getAbsolutePath());
                                i.putExtra("whatsapp_only",true);
                                i.putExtra("userid",userid);
                                context.startActivity(i);
                            } catch (IOException e) {

                            }
                            image.recycle();
                        }

                    }
                });
                if(hrl!=null)
                    hrl.addView(v);
            }
        }

        public Bitmap getViewBitmap(View view) {
            int width=view.getWidth();
            int height=view.getHeight();
            //Define a bitmap with the same size as the view
            Bitmap returnedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            //Bind a canvas to it
            Canvas canvas = new Canvas(returnedBitmap);
            //Draw the view inside the canvas
            int w = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
            int h = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
            view.measure(w, h);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

            view.draw(canvas);
            return returnedBitmap;
        }

    }
    public class getColor extends AsyncTask<Context, Void, JSONArray> {

        private Bitmap bitmap;
        getColor(Bitmap bitmap){

            this.bitmap=bitmap;
        }

        public int getDominantColor1(Bitmap bitmap) {
            int mWidth, mHeight;
            Objects.requireNonNull(bitmap);
            mWidth = bitmap.getWidth();
            mHeight = bitmap.getHeight();
            final int[] mColor = new int[mWidth * mHeight];
            Bitmap mBitmap1=bitmap.copy(Bitmap.Config.ARGB_4444,false);
            mBitmap1.getPixels(mColor, 0, mWidth, 0, 0, mWidth, mHeight);

            int[] temp ={0,0,0};
            List<HashMap<Integer,Integer>> mcolor=new ArrayList<HashMap<Integer, Integer>>();
            mcolor.add(new HashMap<Integer, Integer>());
            mcolor.add(new HashMap<Integer, Integer>());
            mcolor.add(new HashMap<Integer, Integer>());

            for (int bb=0;bb<mColor.length;bb++){

                int l=mColor[bb];

                int r = Color.red(l);
                int g = Color.green(l);
                int b = Color.blue(l);

                Integer qt = mcolor.get(0).get(r);
                if (qt == null)
                    qt = 0;
                qt++;
                mcolor.get(0).put(r, qt);

                qt = mcolor.get(1).get(g);
                if (qt == null)
                    qt = 0;
                qt++;
                mcolor.get(1).put(g, qt);

                qt = mcolor.get(2).get(b);
                if (qt == null)
                    qt = 0;
                qt++;
                mcolor.get(2).put(b, qt);

            }

            for(int q=0;q<3;q++){
                int max=0;
                temp[q]=0;
                for (Map.Entry<Integer,Integer> ff: mcolor.get(q).entrySet()) {
                    if(ff.getValue()>max) {
                        max = (int) ff.getValue();
                        temp[q]=(int)ff.getKey();
                    }
                }
            }

            return Color.rgb(temp[0], temp[1], temp[2]);
        }
        @Override
        protected JSONArray doInBackground(Context... strings) {
            return null;
        }

        @Override
        protected void onPostExecute(final JSONArray json) {

        }
    }
}
