/*
 * Base activity that keeps the device's latest location in mCurrentLocation and routes handler
 * messages to activity_handleMessage. In onCreate, a fused location client is set up only if fine
 * location is already granted, or the API is below M, and Play services are available. Location
 * updates start in onResume and stop in onPause. onLocationChanged also stops them after the first
 * fix, so each resume yields about one fresh location. A helper schedules exact alarms using the
 * best call the API level offers.
 */
package com.ixremex.lib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class CoreActivity extends simpleActivity {

	protected String tag = "coreActivity";
	/**
	 * Latest known fix, filled by the last-location lookup or by updates; null until one arrives.
	 */
	protected Location mCurrentLocation = null;
	/**
	 * Stays null when permission or Play services were missing, which the start and stop methods
	 * check.
	 */
	private FusedLocationProviderClient mFusedLocationClient = null;
	private LocationCallback locationCallback = null;
	/**
	 * Created while the activity is constructed, so it binds to the main thread's looper; every
	 * message is passed to activity_handleMessage.
	 */
	public CoreActivity.UpdateHandler mUpdateHandler = new CoreActivity.UpdateHandler();	
	
	/**
	 * onResume starts updates only while this is true.
	 */
	public boolean requestingLocationUpdates = true;
	/**
	 * Set when updates start and cleared when they stop; onLocationChanged uses it to stop after
	 * the first fix.
	 */
	public boolean tracking_start = false;	
	
	public class UpdateHandler extends Handler
    {		
        @Override
        public void handleMessage(Message msg) {
        	activity_handleMessage(msg);
        	
        }

    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		//get location
		locationCallback = new LocationCallback() {
		    @Override
		    public void onLocationResult(LocationResult locationResult) {
		        if (locationResult == null) {
		            return;
		        }
		        for (Location location : locationResult.getLocations()) {
		            Log.d(tag, "LocationCallback: lat:"+location.getLatitude()+" lng:"+location.getLongitude() );

		            onLocationChanged(location);
		        }
		    }
		};
		
		// Permission is not requested here; without it no client is created and the update calls
		// do nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if ( checkSelfPermission( android.Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED )
				startTracking();
        } 
		else
			startTracking();
	
	}
	
	/**
	 * Creates the client only when Play services report success. It then asks for the last known
	 * location, which fills mCurrentLocation without waiting for updates; a failed task or a null
	 * result leaves it unchanged.
	 */
	private void startTracking(){
		Log.d(tag, "startTracking");
		
		GoogleApiAvailability api = GoogleApiAvailability.getInstance();
		int r = api.isGooglePlayServicesAvailable(this);
		if(r == ConnectionResult.SUCCESS){
			
			mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
			//get last location
			mFusedLocationClient.getLastLocation()
		    	.addOnCompleteListener(new OnCompleteListener<Location>(){
		    		
					@Override
					public void onComplete(Task<Location> task) {
						
						Location l = task.isSuccessful() ? task.getResult() : null;
						if(l != null){
							Log.d(tag, "onComplete: lat:"+l.getLatitude()+" lng:"+l.getLongitude());
		        			mCurrentLocation = l;
		        		}					
					}  		
	    	})
			;
			
		}else{
			Log.e(tag, "unable to connect to google play services.");
		}

	}
	
	/**
	 * Stopping here keeps location updates from running while the activity is not visible.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		stopLocationUpdates();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (requestingLocationUpdates) {
			startLocationUpdates();
		}
	
	}	
	
	/**
	 * Requests high-accuracy fixes every second, delivered on the main looper. tracking_start is
	 * set even when there is no client.
	 */
	protected void startLocationUpdates()
    {
		Log.d(tag, "startLocationUpdates");
		tracking_start = true;
		
    	LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval( 1000 ); //milliseconds
        mLocationRequest.setFastestInterval( 1000 ); //the fastest rate in milliseconds at which your app can handle location updates
        mLocationRequest.setPriority( LocationRequest.PRIORITY_HIGH_ACCURACY );
        
        // the client is missing when permission or Play services were unavailable
        if (mFusedLocationClient != null)
        	mFusedLocationClient.requestLocationUpdates(mLocationRequest, locationCallback, Looper.getMainLooper()); 
        
    }
	
    /**
     * tracking_start is reset only when a client exists.
     */
    protected void stopLocationUpdates()
    {
    	if(mFusedLocationClient != null){
    		Log.d(tag, "stopLocationUpdates");
    		mFusedLocationClient.removeLocationUpdates(locationCallback);
    		tracking_start = false;
    	}
    }
  
    /**
     * From API M the alarm fires exactly even in idle mode. From KitKat up to M setExact is used,
     * and before KitKat plain set.
     */
    public void setExactAndAllowWhileIdle(AlarmManager mAlarmManager, int type, long triggerAtMillis, PendingIntent operation){
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {  
    		mAlarmManager.setExactAndAllowWhileIdle(type, triggerAtMillis, operation);
    	}
    	else { 
    		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
    			mAlarmManager.set(type, triggerAtMillis, operation);
    		}
    		else
    			mAlarmManager.setExact(type, triggerAtMillis, operation);
    	}
    }

	/**
	 * Override this method to handle messages sent to mUpdateHandler.
	 */
	protected void activity_handleMessage(Message msg) {}
	
    /**
     * A null location is ignored. Otherwise it is stored, and if updates are running they are
     * stopped.
     */
    public void onLocationChanged(Location location) {
		if (location != null) {
			mCurrentLocation = location;

			if(tracking_start)
				stopLocationUpdates();
		}
	}
	
	
	
	
}
