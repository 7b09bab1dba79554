/*
 * An abstract activity base that loads coordinates, display options and language settings from
 * shared preferences and the database helper, then builds and feeds a WaktuSolatClock. The opengl
 * flag chooses between two output paths. When it is false, values are written straight into
 * mWaktuSolatClock through updateUI and sethadithstr. When it is true, numbered messages (200,
 * 201, 202) go to mUpdateHandler, which hands them to the overridable activity_handleMessage.
 * onResume registers one receiver for five broadcast actions and onPause unregisters it, so those
 * two calls must stay paired. Hadith text is stored encoded in meta data and decoded the same way
 * on every path.
 */
package com.ixremex.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.adcolony.sdk.AdColonyInterstitial;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.inmobi.ads.InMobiInterstitial;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.JSONfunctions;
import com.bravivex.lib.OBase64;
import com.bravivex.lib.BravivexApplication;

import java.io.File;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PlayAzanCustom extends simpleActivity {

    /**
     * Decides the output path for the whole class: false means direct calls on mWaktuSolatClock,
     * true means messages to mUpdateHandler.
     */
    protected boolean opengl = true;
    public WaktuSolatClock mWaktuSolatClock = null;

    /**
     * GLT is read from preference "LAT" and GBT from "LONG"; both are copied into
     * solatcalc.calc_GLT and calc_GBT.
     */
    public float GLT=(float)3.25,GBT=(float)101.416664,GMT=(float)8,HGT=0;
    public String CurrCity = "";
    public String Locality = "";
    public int theme_type;

    /**
     * Static, so each onCreate replaces it; its messages run updateUI on the activity instance
     * that created it.
     */
    public static RefreshHandler mRedrawHandler;

    public String WaktuStr;
    public boolean prefMutiaraKata,forced_quran=false,prefEnglish=false;
    public boolean prefAntiClockWise=false,prefAnimatedClock=true,pref24hrFormat=true;
    public InterstitialAd mInterstitialAd = null;
    public InMobiInterstitial inmobi_interstitialAd = null;
    private AdColonyInterstitial adcolonyInterstitial = null;

    public boolean emulated = false;
    private DataUpdateReceiver dataUpdateReceiver=null;
    /**
     * Stays true from onPause until the next onResume.
     */
    public boolean pause_sync = true;

    public String userid = null;
    protected UpdateHandler mUpdateHandler = new UpdateHandler();

    public String download_svr;
    /**
     * Kept at 58 unless the "quranic"/"lang_use" meta value is non-empty; it is sent as the
     * translation parameter in AsyncDemo's URL.
     */
    public int lang_use = 58;
    public String countrycode = "MY";
    /**
     * Gates only the inmobi_interstitialAd branch of displayInterstitial.
     */
    public boolean mCanShowAd = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception inside the try below, such as a non-numeric string in a preference, is
        // swallowed. The remaining loads are then skipped, and later fields keep their declared
        // defaults.
        super.onCreate(savedInstanceState);

        // mOpenHelper must be set before anything else here, because nearly every later step and
        // the receiver read meta data through it.
        mOpenHelper = SignageApplication.getHelper(this);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            opengl = settings.getBoolean("opengl",true);

            userid = settings.getString("userid","");
            userid = mOpenHelper.get_meta_data("profile","user_id");

            String lang_use_str = mOpenHelper.get_meta_data("quranic", "lang_use");
            // An empty meta value keeps the default; a non-numeric one throws and aborts the rest
            // of the try.
            if(lang_use_str.length()>0)
                lang_use = Integer.valueOf(lang_use_str);

            // MEDIA_STOP is cleared with a synchronous commit on every creation, so the check in
            // onResume cannot finish the activity on a flag left over from before.
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("MEDIA_STOP", false);
            editor.commit();

            directory = BravivexApplication.get_external_path();
            File file = BravivexApplication.get_external_path();

            if(file.exists()){
                if(file!=null && file.exists())
                    directory=file;
            }

            // download_svr becomes the URL prefix in AsyncDemo.doInBackground.
            download_svr = mOpenHelper.get_download_svr();
            isNotActivate = mOpenHelper.isActivate();

            // These locals shadow the userid field and leave it unchanged.
            String user_id_section = settings.getString("user_id_section", "user_id");
            String userid = settings.getString(user_id_section, "");
            boolean loginok = settings.getBoolean("LOGIN_OK",false);
            if(!loginok)
                userid = "";

            int len = userid.length();

            // Numbers are stored as strings and parsed here, using the same defaults that onResume
            // uses.
            GLT = Float.valueOf(settings.getString("LAT", "3.25"));
            GBT = Float.valueOf(settings.getString("LONG","101.42"));
            HGT = Float.valueOf(settings.getString("HEIGHT2","0"));
            GMT = Float.valueOf(settings.getString("GMT2","8"));
            theme_type = Integer.valueOf(settings.getString("THEME2","6"));
            prefMutiaraKata = settings.getBoolean("prefMutiaraKata",true);
            pref24hrFormat = settings.getBoolean("pref24hrFormat",true);
            prefEnglish = settings.getBoolean("prefEnglish",false);
            countrycode = settings.getString("countrycode","MY");
            prefAnimatedClock = settings.getBoolean("prefAnimatedClock",false);
            prefAntiClockWise = settings.getBoolean("prefAntiClockWise",false);

            // With no stored city name, Locality is built from the coordinates as whole degrees
            // and whole minutes. For example, GLT 3.25 gives floor 3 and floor(0.25*60)=15, so "3°
            // 15'". GBT 101.42 gives "101° 25'". The result is "3° 15', 101° 25'".
            CurrCity = settings.getString("CITY", "");
            if("".equals(CurrCity)){
                double x1 = Math.floor(GLT);
                double x2 = Math.floor((GLT -x1)*60);
                double x3 = Math.floor(((((GLT -x1)*60)-x2)*60));
                String LatStr = String.valueOf((int)x1)+"° "+String.valueOf((int)x2)+"'" ;

                x1 = Math.floor(GBT);
                x2 = Math.floor((GBT -x1)*60);
                x3 = Math.floor(((((GBT -x1)*60)-x2)*60));
                String LongStr = String.valueOf((int)x1)+"° "+String.valueOf((int)x2)+"'";
                Locality = LatStr+", "+LongStr;
            }else
                Locality = CurrCity;
        } catch (Exception e) {
        }

        mRedrawHandler = new RefreshHandler();

        // Has no effect until setupWaktuSolat has created mWaktuSolatClock, because updateUI
        // checks for null.
        if(opengl==false)
            updateUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The unregister here pairs with the registrations in onResume, which run again on every
        // resume.
        pause_sync = true;
        if(dataUpdateReceiver!=null)
            unregisterReceiver(dataUpdateReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        pause_sync = false;

        try{
            // Schedules updateUI about 200 ms later. If the static handler is null, the
            // NullPointerException path recreates it and, in non-OpenGL mode, refreshes at once.
            mRedrawHandler.sleep(200);
        }catch(NullPointerException e){
            mRedrawHandler = new RefreshHandler();
            if(opengl==false)
                updateUI();
        }

        // One receiver instance is reused across pause/resume cycles and registered separately for
        // each of the five actions.
        if(dataUpdateReceiver==null)
            dataUpdateReceiver = new DataUpdateReceiver();

        IntentFilter intentFilter = new IntentFilter("WAKTUSOLAT");
        registerAppReceiver(dataUpdateReceiver, intentFilter);

        IntentFilter intentFilter2 = new IntentFilter("MUTIARAKATA");
        registerAppReceiver(dataUpdateReceiver, intentFilter2);

        IntentFilter intentFilter3 = new IntentFilter("LOCATION_UPDATE");
        registerAppReceiver(dataUpdateReceiver, intentFilter3);

        IntentFilter intentFilter5 = new IntentFilter("MEDIA_STOP");
        registerAppReceiver(dataUpdateReceiver, intentFilter5);

        IntentFilter intentFilter6 = new IntentFilter("AZANSTR");
        registerAppReceiver(dataUpdateReceiver, intentFilter6);

        // Coordinates are reloaded on each resume, so preference changes made while paused take
        // effect. This also overwrites values that a LOCATION_UPDATE broadcast set but did not
        // save.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        GLT = Float.valueOf(settings.getString("LAT","3.25"));
        GBT = Float.valueOf(settings.getString("LONG","101.42"));
        HGT = Float.valueOf(settings.getString("HEIGHT2","0"));
        GMT = Float.valueOf(settings.getString("GMT2","8"));

        // WaktuStr is replaced only when the azanstr_changed flag is set; otherwise it keeps its
        // previous value.
        if(settings.getBoolean("azanstr_changed",false))
            WaktuStr = settings.getString("AZANSTR", "");
        CurrCity = settings.getString("CITY","");
        // Unlike onCreate, there is no coordinate fallback here, so an empty CITY leaves Locality
        // empty.
        Locality = CurrCity;

        // Code 200 tells activity_handleMessage that location and settings were reloaded.
        Message msg = new Message();
        msg.what = 200;
        mUpdateHandler.sendMessage(msg);

        if(mWaktuSolatClock!=null)
            mWaktuSolatClock.solatcalc.reloadOffset();

        // onCreate resets this flag, so it only triggers if it becomes true after creation. The
        // activity then shows the ad hook and closes.
        if(settings.getBoolean("MEDIA_STOP", false)){
            displayInserstitalAd();
            finish();
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33, context-registered receivers need an export flag; RECEIVER_NOT_EXPORTED
        // accepts broadcasts from this app only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    public void updateUI(){
        // Only the non-OpenGL path recalculates here. GMT and HGT keep the values setupWaktuSolat
        // copied in, and the calculation uses the "custom" string rather than "azan".
        if(mWaktuSolatClock!=null && opengl==false){
            mWaktuSolatClock.solatcalc.calc_GLT = GLT;
            mWaktuSolatClock.solatcalc.calc_GBT = GBT;
            mWaktuSolatClock.prefInnerClockBackGnd = true;
            mWaktuSolatClock.CurrCity = CurrCity;
            mWaktuSolatClock.theme_type = theme_type;
            mWaktuSolatClock.solatcalc.format24hr = pref24hrFormat;

            mWaktuSolatClock.prefAntiClockWise = prefAntiClockWise;

            String AzanString = "custom";

            boolean translated = prefEnglish;

            mWaktuSolatClock.solatcalc.CalcSolatTime(translated, this, 0, 0, 0, AzanString, false);
        }
    }

    class RefreshHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Skips redrawing once the activity is closing, since a delayed message can arrive
            // after finish().
            if(!isFinishing())
                updateUI();
        }
        public void sleep(long delayMillis) {
            // Clearing pending what=0 messages collapses repeated sleep calls into one refresh.
            // Three calls within 200 ms produce a single updateUI.
            this.removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press (repeat count 0) stops playback and closes the activity;
        // held-key repeats go to the superclass.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
            stopPlayer();
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    // 1 when the screen is wider than tall, otherwise 2
    public int getOrientation() {
        if(getResources().getDisplayMetrics().widthPixels > getResources().getDisplayMetrics().heightPixels)  {
            return 1;
        }
        return 2;
    }

    private boolean notlandscape() {
        // True whenever height is at least width, so a square screen (getOrientation returns 2)
        // counts as not landscape.
        if(getOrientation()==2)
            return true;
        else
            return false;
    }

    /**
     * Empty here; called on back press and on a MEDIA_STOP broadcast, each time just before
     * finish().
     */
    public void stopPlayer(){
    }

    @Override
    public void showMsg(String msg) {
        Toast toast = Toast.makeText(this,
                msg,
                Toast.LENGTH_LONG);
        // Centres the toast and halves its default offsets.
        toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
        toast.show();
    }

    public void displayInterstitial(){
        // mInterstitialAd takes priority whenever it is non-null. In landscape nothing is shown at
        // all, and inmobi_interstitialAd is only tried when mInterstitialAd is null and mCanShowAd
        // is true.
        if(mInterstitialAd!=null) {
            if(notlandscape())
                mInterstitialAd.show(this);
        }else if(inmobi_interstitialAd!=null && mCanShowAd==true){
            inmobi_interstitialAd.show();
        }
    }

    /**
     * Empty here; onResume calls it just before finish() when MEDIA_STOP is set.
     */
    public void displayInserstitalAd(){
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void Cleanup ()
    {
        // Both calls only request a collection; the runtime decides whether one happens.
        System.gc();
        Runtime.getRuntime().gc();

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Cleanup ();
    }

    public void setupWaktuSolat(){
        // Creates the clock and copies every location and display field into it, including GMT and
        // HGT, which updateUI does not touch.
        Resources resources = getResources();
        byte[] mutiarabyte = null;
        try {
            mWaktuSolatClock = new WaktuSolatClock(this, resources);
            mWaktuSolatClock.solatcalc.calc_GLT = GLT;
            mWaktuSolatClock.solatcalc.calc_GBT = GBT;
            mWaktuSolatClock.solatcalc.GMT = GMT;
            mWaktuSolatClock.solatcalc.HGT = HGT;
            mWaktuSolatClock.CurrCity = CurrCity;
            mWaktuSolatClock.theme_type = theme_type;
            mWaktuSolatClock.solatcalc.format24hr = pref24hrFormat;
            mWaktuSolatClock.prefAntiClockWise = prefAntiClockWise;

            boolean translated = prefEnglish;

            if(opengl==false){
                // In non-OpenGL mode, times are calculated with "azan" and drawn once. An
                // OutOfMemoryError while drawing is swallowed, so the clock still exists but is
                // not drawn.
                mWaktuSolatClock.solatcalc.CalcSolatTime(translated, this, 0, 0, 0, "azan", false);
                try {
                    mWaktuSolatClock.DisplayWaktuSolat(false, false);
                } catch (OutOfMemoryError e) {
                }
            }
        } catch (Exception e) {
            // A failed setup leaves mWaktuSolatClock null, which makes updateUI, the hadith path
            // and the receiver skip it. get_eid_takbir, however, reads it without a null check.
            mWaktuSolatClock = null;
            Log.d("WS","PlayAzan "+e.getMessage());
        }

        Log.d("here","...1");
        // The hadith text is read from meta data, decoded with OBase64.decode and read as UTF-8.
        // If decoding throws, mutiarabyte stays null and nothing is displayed.
        if(prefMutiaraKata){
            Log.d("here","...2");
            String mutiara = mOpenHelper.get_meta_data("mutiara","hadith");
            Log.d("mutiara",mutiara);
            try {
                mutiarabyte = OBase64.decode(mutiara,0);
            } catch (Exception e) {
            }
            if(mutiarabyte!=null){
                try {
                    String mutiara_out = new String (mutiarabyte,"UTF-8");
                    Log.d("mutiara2",mutiara_out);
                    if(opengl==false){
                        if(mWaktuSolatClock!=null)
                            mWaktuSolatClock.sethadithstr(mutiara_out);
                    }else{
                        // Code 201 carries the decoded hadith String in obj for the OpenGL path.
                        Message msg = new Message();
                        msg.what = 201;
                        msg.obj = mutiara_out;
                        mUpdateHandler.sendMessage(msg);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Hijri date checks: month 10, or days 10-13 of month 12
    boolean get_eid_takbir(String AzanString){
        // Reads Hijri day and month from mWaktuSolatClock.solatcalc, so setupWaktuSolat must have
        // succeeded first. The AzanString only matters once the date checks above have failed.
        int day = mWaktuSolatClock.solatcalc.h_d;
        int month = mWaktuSolatClock.solatcalc.h_m;

        if(month==10)
            return true;
        if((day==10 || day==11 || day==12 || day==13) && month==12)
            return true;

        // "EidTakbeer" returns true on any date.
        if(AzanString.equals("EidTakbeer"))
            return true;

        if(AzanString.equals("Tahajjud")){
            if(day==1 && month==10)
                return true;
            if((day==10 || day==11 || day==12 || day==13) && month==12)
                return true;
        }
        if(AzanString.equals("Sahur")){
            if(day==1 && month==10)
                return true;
            if((day==10 || day==11 || day==12 || day==13) && month==12)
                return true;
        }
        if(AzanString.equals("PreImsak")){
            if(day==1 && month==10)
                return true;
            if((day==10 || day==11 || day==12 || day==13) && month==12)
                return true;
        }
        if(AzanString.equals("PreSubuh")){
            if(day==1 && month==10)
                return true;
            if((day==10 || day==11 || day==12 || day==13) && month==12)
                return true;
        }
        if(AzanString.equals("Subuh")){
            if(day==1 && month==10)
                return true;
            if((day==10 || day==11 || day==12 || day==13) && month==12)
                return true;
        }
        if(AzanString.equals("Syuruk")){
            if(day==1 && month==10)
                return true;
            if((day==10 || day==11 || day==12 || day==13) && month==12)
                return true;
        }
        if(AzanString.equals("Dhuha")){
            if(day==1 && month==10)
                return true;
            if((day==10 || day==11 || day==12 || day==13) && month==12)
                return true;
        }
        if(AzanString.equals("PreZohor") && (day==10 || day==11 || day==12 || day==13) && month==12)
            return true;
        if(AzanString.equals("Zohor") && (day==10 || day==11 || day==12 || day==13) && month==12)
            return true;
        if(AzanString.equals("PreAsar") && (day==10 || day==11 || day==12 || day==13) && month==12)
            return true;
        if(AzanString.equals("Asar") && (day==10 || day==11 || day==12 || day==13) && month==12)
            return true;
        // This window stops at day 12 of month 12. Day 13 of month 12 has already returned true at
        // the date check above, whatever the name.
        if(AzanString.equals("PreMaghrib") && (day==10 || day==11 || day==12) && month==12)
            return true;
        if(AzanString.equals("Maghrib")){
            if(day==1 && month==10)
                return true;
            if((day==10 || day==11 || day==12 || day==13) && month==12)
                return true;
        }
        if(AzanString.equals("PreIsyak")){
            if(day==1 && month==10)
                return true;
            if((day==10 || day==11 || day==12 || day==13) && month==12)
                return true;
        }
        if(AzanString.equals("Isyak")){
            if(day==1 && month==10)
                return true;
            if((day==10 || day==11 || day==12 || day==13) && month==12)
                return true;
        }
        return false;
    }

    public class AsyncDemo extends AsyncTask<Context, ProgressBar, JSONArray> {
        Boolean cancelTask = true;

        @Override
        protected JSONArray doInBackground(Context... params) {

            // Example with lang_use 58, countrycode "MY" and prefEnglish false: the path becomes
            // "apps/getnew_hadith.php?quran=0&translation=58&mix=1&countrycode=MY&lang=bm",
            // appended to download_svr.
            String url = download_svr + "apps/getnew_hadith.php?quran=0";
            url+="&translation="+String.valueOf(lang_use)+"&mix=1&countrycode="+countrycode;
            if(prefEnglish)
                url+="&lang=eng";
            else
                url+="&lang=bm";

            // This is set by onPostExecute after a reply without "mutiara", so the next run asks
            // for forced_quran=1.
            if(forced_quran)
                url+= "&forced_quran=1";

            Log.d("WS",url);
            // Runs on a background thread and reads activity fields directly; a null result is
            // handled in onPostExecute.
            JSONArray arr = JSONfunctions.getJSONfromURL(url);
            return arr;
        }

        @Override
        protected void onPostExecute(JSONArray arr) {
            try {
                // Runs on the UI thread and looks only at the first array element.
                if(arr!=null && arr.length()>0){
                    JSONObject jsonObj = arr.getJSONObject(0);
                    if(jsonObj.has("mutiara")){
                        String new_mutiara = arr.getJSONObject(0).getString("mutiara");
                        // The new text is saved first and then read back from meta data, so every
                        // later reader, including the MUTIARAKATA broadcast, sees the same stored
                        // value.
                        mOpenHelper.save_meta_data("mutiara","hadith",new_mutiara);
                        String mutiara = mOpenHelper.get_meta_data("mutiara","hadith");
                        try {
                            byte[] mutiarabyte = OBase64.decode(mutiara,0);
                            String mutiara_out = new String (mutiarabyte,"UTF-8");
                            if(opengl==false){
                                if(mWaktuSolatClock!=null)
                                    mWaktuSolatClock.sethadithstr(mutiara_out);
                            }else{
                                Message msg = new Message();
                                msg.what = 201;
                                msg.obj = mutiara_out;
                                mUpdateHandler.sendMessage(msg);
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }else{
                        // When there is no "mutiara" key, the whole array is sent as code 202 in
                        // obj.
                        forced_quran = true;
                        Message msg = new Message();
                        msg.what = 202;
                        msg.obj = arr;
                        mUpdateHandler.sendMessage(msg);
                    }

                }
            } catch (JSONException e) {
            }
        }
        protected void stopIt(){
            cancelTask = false;
        }
    }

    /**
     * Empty here; called for the AZANSTR and WAKTUSOLAT broadcasts.
     */
    protected void setbackgnd() {

    }

    private class DataUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action is tested with its own if, and one intent matches exactly one action.
            SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(PlayAzanCustom.this);

            if(intent.getAction().equals("MUTIARAKATA")){
                // The broadcast carries no text, so the stored meta value is decoded and routed
                // the same way as in setupWaktuSolat.
                String mutiara_str = mOpenHelper.get_meta_data("mutiara","hadith");
                byte[] mutiara_byte;
                try {
                    mutiara_byte = OBase64.decode(mutiara_str,0);
                    String mutiara_out = new String (mutiara_byte,"UTF-8");
                    if(opengl==false){
                        if(mWaktuSolatClock!=null)
                            mWaktuSolatClock.sethadithstr(mutiara_out);
                    }else{
                        Message msg = new Message();
                        msg.what = 201;
                        msg.obj = mutiara_out;
                        mUpdateHandler.sendMessage(msg);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            if(intent.getAction().equals("AZANSTR")){
                // Unlike onResume, this reads AZANSTR without checking azanstr_changed.
                WaktuStr=settings.getString("AZANSTR", "");
                setbackgnd();
            }

            if(intent.getAction().equals("WAKTUSOLAT")){
                setbackgnd();
            }

            if(intent.getAction().equals("MEDIA_STOP")){
                Log.d("WS","received broadcast media stop");
                stopPlayer();
                finish();
            }
            if(intent.getAction().equals("LOCATION_UPDATE")){
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PlayAzanCustom.this);

                // Coordinates come from the extras, with the same defaults as the preferences, and
                // are not saved here. The next onResume replaces them with the stored preferences.
                GLT = (float)intent.getDoubleExtra("Latitude", 3.25);
                GBT = (float)intent.getDoubleExtra("Longitude", 101.42);
                // If the Locality extra is absent, CurrCity is null, the empty-string test fails,
                // and Locality becomes null.
                CurrCity = intent.getStringExtra("Locality");
                prefEnglish = intent.getBooleanExtra("prefEnglish",false);

                if("".equals(CurrCity)) {
                    double x1 = Math.floor(GLT);
                    double x2 = Math.floor((GLT - x1) * 60);
                    double x3 = Math.floor(((((GLT - x1) * 60) - x2) * 60));
                    String LatStr = String.valueOf((int) x1) + "° " + String.valueOf((int) x2) + "'";

                    x1 = Math.floor(GBT);
                    x2 = Math.floor((GBT - x1) * 60);
                    x3 = Math.floor(((((GBT - x1) * 60) - x2) * 60));
                    String LongStr = String.valueOf((int) x1) + "° " + String.valueOf((int) x2) + "'";
                    Locality = LatStr + ", " + LongStr;
                }
                else
                    Locality = CurrCity;

                // Sent before the clock is forced to recalculate, so the handler sees the new
                // Locality and coordinates.
                Message msg = new Message();
                msg.what = 200;
                mUpdateHandler.sendMessage(msg);
                if(mWaktuSolatClock!=null) {
                    mWaktuSolatClock.LastMinute = -1;    //force update
                    mWaktuSolatClock.solatcalc.reloadOffset();
                }

            }
        }
    }

    /**
     * Holds whatever mOpenHelper.isActivate() returned in onCreate.
     */
    public boolean isNotActivate;
    /**
     * Created when the field is initialised, on the thread that constructs the activity, and
     * forwards every message unchanged.
     */
    class UpdateHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            activity_handleMessage(message);
        }
    }

    /**
     * Empty here. It receives 200 when location or settings are reloaded, 201 with a decoded
     * hadith String in obj, and 202 with the JSONArray in obj.
     */
    protected void activity_handleMessage(Message msg) {

    }

    /**
     * Set in onCreate from BravivexApplication.get_external_path().
     */
    public File directory;

    /**
     * Assigned only in onCreate, so any use before that point would find it null.
     */
    private DatabaseHandler mOpenHelper;
}
