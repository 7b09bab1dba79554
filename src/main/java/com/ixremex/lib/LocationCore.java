/*
 * Resolves the device position in a started service, decides whether a place lookup is worth
 * doing, and passes the result on to another service. onStartCommand either takes a coordinate
 * from the intent or asks the fused location client for the last known fix, falling back to stored
 * LAT/LONG preferences. Both paths end in ProcessLocation. ProcessLocation measures the move from
 * the stored coordinate, logs it through the database helper, and starts AsyncDemo only when
 * distance, flags or an empty stored city call for a lookup. AsyncDemo fetches JSON place details
 * off the main thread, merges them into the locality, postal code and country fields and
 * preferences, then builds the hand-off intent and stops the service. The instance fields carry
 * the state of the current request between these steps.
 */
package com.ixremex.lib;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.widget.ProgressBar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.JSONfunctions;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.json.JSONObject;

public class LocationCore extends Service
{
    private static final String TAG = "locationCore";
    /**
     * Comes from the intent extra or, if false, from the "force_config_failed" preference. When
     * true, onPostExecute stores the current time under PrevRequest3, and the flag is forwarded in
     * the hand-off intent.
     */
    public boolean			force_config= false;
    private String			locality=""									;
    private String			postalcode=""								;
    private String			countryname=""							;
    private String			countrycode=""							;
    /**
     * Reset and then set by get_total_distance_covered from the value AddLocationLog returns. A
     * value above 0.75 forces a lookup in ProcessLocation.
     */
    private double			accumulative_dist=0.0					;
    private double			time_lapse=0.0					        ;
    private boolean         force_update =false;
    /**
     * Assigned in get_total_distance_covered, so ProcessLocation may read its time_diff only after
     * that call has run.
     */
    private DatabaseHandler	mOpenHelper =null					    ;
    private boolean foregroundServicestarted=false;
    private Location mGetedLocation;
    private FusedLocationProviderClient mFusedLocationClient;
    private Context mContext=null;
    /**
     * Set on the first start command and not cleared in this class, so any later start command
     * goes straight to stopSelf.
     */
    private boolean currentlyProcessingLocation = false;

    /**
     * Picks a check by API level. On 20 and up it returns true if any display is on or in an
     * unknown state, so a device with one display off and one on reports true. On 16 to 19 it
     * reports whether this process has foreground importance. Below that it asks PowerManager.
     */
    public boolean isScreenOn() {
        if(Build.VERSION.SDK_INT >= 20) {
            DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            for (Display display : dm.getDisplays()) {
                // An unknown display state is counted as on rather than off.
                if (display.getState() == Display.STATE_ON || display.getState() == Display.STATE_UNKNOWN  ) {
                    return true;
                }
            }
            return false;
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(myProcess);
            boolean isInForeground = myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            return isInForeground;
        }else {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            return powerManager.isScreenOn();
        }

    }

    /**
     * startFore and stopFore have empty bodies here; a subclass that overrides them adds its own
     * work at create and destroy.
     */
    public void onCreate() {
        super.onCreate();
        startFore();
    }

    public void startFore(){
    }

    public void stopFore(){
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopFore();
        Log.d(TAG,"LocationService destroyed!");
    }

    /**
     * onPostExecute puts its extras on the intent returned here and passes it to
     * startForegroundService, so an override supplies the target intent.
     */
    public Intent get_download_service(){
		return null;
	}

    /**
     * Returns null, so clients can only start this service, not bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Resolves a string resource by its name in the context's own package. An unknown name gives
     * id 0, getString then throws, and the catch turns any such failure into "".
     */
    public String getStringResourceByName(Context context, String aString) {
        String packageName = context.getPackageName();
        String result="";
        try {
            int resId = context.getResources().getIdentifier(aString, "string", packageName);
            result=context.getString(resId);
        }catch (Exception e) {}
        return result;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stored first because the fused-location callback in startTracking reads mContext after
        // this method has returned.
        mContext=this;
        if(currentlyProcessingLocation==false)
        {

            currentlyProcessingLocation = true;
            Log.d(TAG,"onStartCommand!");
            // A null intent stops the service at once. START_REDELIVER_INTENT makes the system
            // redeliver the last intent if the process is killed before the work ends.
            if (intent != null) {
                Log.d(TAG,"intent != null");
                force_update =intent.getBooleanExtra("force_update",false);
                force_config =intent.getBooleanExtra("force_config",false);
                Boolean location_ok =intent.getBooleanExtra("location_ok",false);
                // With location_ok the fused client is skipped and the coordinate comes from the
                // lat/lng extras. Missing extras fall back to fixed defaults.
                if(location_ok) {
                    Log.d(TAG,"LocationService location_ok");
                    Location loc1 = new Location("A");
                    loc1.setLatitude(intent.getDoubleExtra("lat", Double.parseDouble("2.9")));
                    loc1.setLongitude(intent.getDoubleExtra("lng", Double.parseDouble("101.3")));
                    Log.d(TAG,"lat=" + String.valueOf(loc1.getLatitude()) +
                            " lng=" + String.valueOf(loc1.getLongitude()) );
                    ProcessLocation(this, loc1, force_update);
                }else {
                    Log.d(TAG,"LocationService location_ok=false");
                    startTracking();
                }
            } else {
                Log.d(TAG,"intent=null");
                stopSelf();
            }

        }else {
            stopSelf();
        }
        return START_REDELIVER_INTENT;
    }

    /**
     * Builds two Location objects and uses distanceTo, which returns metres, divided by 1000. A
     * 1500 m separation gives 1.5.
     */
    public double distance(double lat1, double lon1, double lat2, double lon2) {
        Location loc1 = new Location("A");
        loc1.setLatitude(lat1);
        loc1.setLongitude(lon1);
        Location loc2 = new Location("B");
        loc2.setLatitude(lat2);
        loc2.setLongitude(lon2);
        double R_E = loc1.distanceTo(loc2)/1000.0;


        return R_E; // Result in kilometers
    }

    /**
     * Without Play services the method only logs, so no location is processed for this start.
     */
    private void startTracking() {
        Log.d(TAG,"startTracking");
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if(status == ConnectionResult.SUCCESS) {
            //create a new fusedlocation object to grab locations
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

            mFusedLocationClient.getLastLocation().addOnCompleteListener(
                    new OnCompleteListener<Location>() {
                        @Override
                        public void onComplete(final Task<Location> task) {
                            // A failed task and a null last location are handled the same way:
                            // both fall back to the stored LAT/LONG strings. ProcessLocation
                            // therefore always gets a non-null location from this path.
                            mGetedLocation = task.isSuccessful() ? task.getResult() : null;
                            if (mGetedLocation != null) {
                                Log.d(TAG, "lat:" + mGetedLocation.getLatitude() + " lng:" + mGetedLocation.getLongitude());
                            } else {
                                // The coordinates are stored as strings and parsed with
                                // Double.parseDouble, so a non-numeric stored value would throw
                                // here.
                                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
                                double Last_Latitude = Double.parseDouble(pref.getString("LAT", "2.9"));
                                double Last_Longitude = Double.parseDouble(pref.getString("LONG", "101.7"));
                                mGetedLocation = new Location("A");
                                mGetedLocation.setLatitude(Last_Latitude);
                                mGetedLocation.setLongitude(Last_Longitude);
                            }
                            ProcessLocation(mContext, mGetedLocation, force_update);
                        }
                    }
            );
        }else{
            Log.e(TAG,"unable to connect to google play services.");
        }

    }

    /**
     * The hand-off intent from onPostExecute goes through this method, which has an empty body in
     * this class.
     */
    public void startForegroundService(Context ctx, Intent intent) {
    }


    private void  ProcessLocation(Context ctx,Location getedLocation, boolean ff ) {

        if(getedLocation!=null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
            // The reference point is the coordinate stored in preferences, not a previous fix held
            // by this service.
            double Last_Latitude = Double.parseDouble( pref.getString("LAT", "2.9"));
            double Last_Longitude = Double.parseDouble(pref.getString("LONG", "101.7"));

            // Stored failure flags from an earlier run can raise ff and force_config. Nothing here
            // lowers them.
            if(!ff)
                ff = pref.getBoolean("force_update_failed", false);

            if(!force_config)
                force_config = pref.getBoolean("force_config_failed", false);

            locality=pref.getString("CITY", "");
            postalcode=pref.getString("poscode", "");
            // getString returns the default only when the key is missing, so these checks cover a
            // stored null.
            if(postalcode==null) postalcode="";

            countrycode=pref.getString("countrycode", "MY");
            if(countrycode==null) countrycode="MY";

            countryname=pref.getString("country", "");
            if(countryname==null) countryname="";

            long c_time = System.currentTimeMillis();
            double cur_lat =getedLocation.getLatitude();
            double cur_lng =getedLocation.getLongitude();

            // get_total_distance_covered must run before the log below, because it assigns
            // mOpenHelper, which the log dereferences.
            double dist= distance(Last_Latitude,Last_Longitude,cur_lat,cur_lng);
            get_total_distance_covered(ctx, cur_lat, cur_lng, dist);
            Log.d(TAG,"getcoder is expensive matter, we calculate distance before we proceed, cur locality:"+locality
            	+" dist="+String.valueOf(dist)
            	+" accumulative_dist:"+String.valueOf(accumulative_dist)
            	+" time_diff:"+String.valueOf(mOpenHelper.time_diff));

            // A lookup runs when the move exceeds 5 km, when bGetNewSolatData is set, when the
            // accumulated value exceeds 0.75 (through ff), when ff is set, or when the stored city
            // is empty. For example, a move of 3.2, an accumulated value of 0.4, no flags and a
            // non-empty city skip the lookup and stop the service.
            boolean enablex= dist>5.0? true:false;

            boolean bGetNewSolatData = pref.getBoolean("bGetNewSolatData", false);

            if(bGetNewSolatData) enablex=true;

            if(accumulative_dist>0.75 ) ff=true;

            long time_diff= mOpenHelper.time_diff;


            if(ff) {
                Log.d(TAG, "it is force update so we can't skip geocoder");
                enablex = true;
            }

            if(locality==null) locality="";
            if(locality.length()==0) enablex=true;

            if(postalcode==null) postalcode="";

            Log.d(TAG,"using second method ... google map...5 checked:"+enablex);

            if(enablex) {
                Log.d(TAG,"using second method ... google map...6");
                // From API 11 the thread-pool executor is named explicitly, so this task does not
                // queue behind others on the default serial executor.
                if (Build.VERSION.SDK_INT >= 11) {
                    new AsyncDemo(ctx, true, cur_lat, cur_lng, ff, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ctx);
                } else {
                    new AsyncDemo(ctx, true, cur_lat, cur_lng, ff, true).execute(ctx);
                }
            }else{
                stopSelf();
            }


        }else {
            stopSelf();
        }
    }

    /**
     * Passes the stored city just read by ProcessLocation and the coordinates narrowed to float,
     * which keeps about seven significant digits. The accumulated value comes back from
     * AddLocationLog.
     */
    void get_total_distance_covered( Context ctx, double cur_lat,double cur_lng ,double dist){

        accumulative_dist=0.0;

        mOpenHelper=SignageApplication.getHelper(ctx.getApplicationContext());
        accumulative_dist = mOpenHelper.AddLocationLog(locality,(float)cur_lat,(float)cur_lng,dist,false);
        Log.d(TAG,"accu="+String.valueOf(accumulative_dist));
    }



    /**
     * Fetches place details in doInBackground and merges them in onPostExecute on the main thread.
     * Its force_update field hides the service's field of the same name, so changes made here stay
     * local to the task.
     */
    class AsyncDemo extends AsyncTask<Context,ProgressBar,JSONObject> {
        double Latitude=0;
        double Longitude=0;
        String state = "";
        Context context;
        boolean checked;
        String ErrorStr="";
        boolean free_method=false;
        boolean force_update=false;

        /**
         * ProcessLocation always passes true for both bchecked and free, so the lookup branch in
         * doInBackground is taken.
         */
        AsyncDemo(Context ct,boolean bchecked,double lat,double along,boolean bforce_update, boolean free){
            super();
            checked = bchecked;
            context=ct;
            force_update=bforce_update;
            Latitude=lat;
            Longitude=along;
            free_method=free;
        }

        /**
         * Walks the interfaces in enumeration order and returns the first non-loopback IPv4
         * address. It returns null when there is none or when enumeration throws, and prints every
         * address it visits.
         */
        public String getIpv4() {
            try {
                for (Enumeration<NetworkInterface> en = NetworkInterface
                        .getNetworkInterfaces(); en.hasMoreElements();) {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf
                            .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        System.out.println("ip1--:" + inetAddress);
                        System.out.println("ip2--:" + inetAddress.getHostAddress());

                        // for getting IPV4 format
                        if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {

                            String ipaddress = inetAddress.getHostAddress().toString();
                            return ipaddress;
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "IP Address:" + ex.toString());
            }
            return null;
        }

        /**
         * Same walk as getIpv4, but for IPv6. Only loopback is excluded, so a link-local address
         * can be returned.
         */
        public String getLocalIpV6() {
            try {

                for (Enumeration<NetworkInterface> en = NetworkInterface
                        .getNetworkInterfaces(); en.hasMoreElements();) {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf
                            .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        System.out.println("ip1--:" + inetAddress);
                        System.out.println("ip2--:" + inetAddress.getHostAddress());


                        // for getting IPV6 format
                        if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet6Address) {
                            String ipaddress = inetAddress.getHostAddress().toString();
                            return ipaddress;
                        }

                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "IP Address:" + ex.toString());
            }
            return null;
        }

        @Override
        protected JSONObject doInBackground(Context... arg0) {
            JSONObject ret = null;
            if(checked) {
                if (free_method) {
                    String api = "https://www.areacode-lookup.example/areacode.php?id=100&latlng=" + String.valueOf(Latitude) + "," + String.valueOf(Longitude);
                    int apiLevel;
                    apiLevel = Build.VERSION.SDK_INT;
                    Log.e(TAG, "api:" + String.valueOf(apiLevel));
                    // On API 20 and below every occurrence of "https" in the URL is replaced with
                    // "http".
                    if (apiLevel <= 20) {
                        api = api.replace("https", "http");
                        Log.e(TAG, "url:" + api);
                    }
                    try {
                        Log.d(TAG, api);
                        ret = JSONfunctions.getJSONObjectfromURL(api);
                        Log.d(TAG, "result:" + ret.toString());
                    } catch (Exception e) {
                    }
                }
            }
            return ret;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            String _city="", _zip="", _country="", _countrycode="";
            long currentDateTime = System.currentTimeMillis();
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            // Time of the last successful lookup, or 0 if there has never been one.
            final long keep_milli=pref.getLong("TimeLastSuccess2",0);
            if(result!=null){
                if (result.has("city"))
                    _city = result.optString("city");
                else _city="";

                if (result.has("countryCode"))
                    _countrycode = result.optString("countryCode");
                else _countrycode="";

                if (result.has("country"))
                    _country = result.optString("country");
                else _country="";

                if (result.has("zip"))
                    _zip = result.optString("zip");
                else _zip="";

                // Only non-empty reply values replace the current fields, so a missing key keeps
                // the stored value. A changed city also sets force_update.
                if(_city.length()>0)
                    if(!locality.equals(_city)) {
                        force_update=true;
                        locality=_city;
                    }

                if(_country.length()>0)
                    if(!countryname.equals(_country))
                        countryname=_country;

                if(_zip.length()>0)
                    if(!postalcode.equals(_zip))
                        postalcode=_zip;

                if(_countrycode.length()>0)
                    if(!countrycode.equals(_countrycode))
                        countrycode=_countrycode;

                // Success clears checked, so the fallback below runs only if the city is still
                // empty.
                checked=false;

                SharedPreferences.Editor editor = pref.edit();
                editor.putLong("TimeLastSuccess2",currentDateTime);
                editor.commit();

            }else{
                // Keeps the error text from JSONfunctions for the log line below.
                ErrorStr="2]"+JSONfunctions.ErrorStr;
            }

            if(locality.length()==0) checked=true;
            if(checked) {

                // Whole minutes since the last success. If that was 200 minutes ago, diff is 200,
                // which is over 180, so stored values are reloaded and the timestamp is reset. At
                // 90 minutes the stored values are reloaded only if force_update is set, and
                // countrycode then defaults to "" instead of "MY".
                long ts=currentDateTime-keep_milli;
                long diff=ts/60000L;

                if(diff>180) { //keep for three hours
                	postalcode=pref.getString("poscode", "");
                    countryname = pref.getString("country", "");
                    countrycode = pref.getString("countrycode", "MY");
                    locality = pref.getString("CITY", "");

                    if(locality.length()==0) locality="My Place";

                	SharedPreferences.Editor editor = pref.edit();
                	editor.putLong("TimeLastSuccess2",currentDateTime);
                	editor.commit();
                } else {
                	if(force_update) {
                		postalcode=pref.getString("poscode", "");
                        countryname = pref.getString("country", "");
                        countrycode = pref.getString("countrycode", "");
                        locality = pref.getString("CITY", "");

                        if(locality.length()==0) locality="My Place";
                	}
                }
            }
            Log.d(TAG,ErrorStr+" "+locality+";"+countryname+";"+postalcode+";"+countrycode);

            Log.d(TAG,"3. country code="+countrycode);
            SharedPreferences.Editor editor;

            // Only country and countrycode are written back here; the merged city and postal code
            // go out only in the intent.
            editor = pref.edit();
            editor.putString("country",countryname);
            editor.putString("countrycode",countrycode);
            editor.commit();

            if(force_config) {
                editor = pref.edit();
                long cc = System.currentTimeMillis();
                editor.putString("PrevRequest3", String.valueOf(cc));
                editor.commit();
            }

            if(postalcode==null) postalcode="";
            if(countryname==null) countryname="";

            // Coordinates, place fields and flags travel as extras. force_update is the task's own
            // field, while force_config, time_lapse and accumulative_dist are read from the
            // service.
            Intent ii = get_download_service();
            ii.putExtra("action_type","check_jakim");
            ii.putExtra("LAT",Latitude);
            ii.putExtra("LONG",Longitude);
            ii.putExtra("locality",locality);
            ii.putExtra("country",countryname);
            ii.putExtra("poscode",postalcode);
            ii.putExtra("AREACODE", "");
            ii.putExtra("countrycode", countrycode);
            ii.putExtra("force_update", force_update);
            ii.putExtra("force_config", force_config);
            ii.putExtra("time_lapse",time_lapse);
            ii.putExtra("accumulative_dist",accumulative_dist);

            startForegroundService(context,ii);

            stopSelf();
        }
    }
	
}
