/*
 * Shows a Qibla direction screen that pairs a Google map with an OpenGL compass, which is added
 * only when the device reports GLES 2.0. Three sources write the shared GLT/GBT and
 * mCurrentLocation: GPS fixes in onLocationChanged, taps on the map, and place search results
 * loaded from a content provider by two loaders. Each position change redraws the arrow marker, a
 * geodesic line to the fixed destination and, in most paths, the camera. Message 350 recomputes
 * the great-circle bearing to the destination and mixes it with a sensor, map or GPS heading
 * chosen by sync and gps_always_on. It then pushes the angles and labels into the renderer and
 * marker, while message 330 adjusts and saves qiblat_offset.
 */
package com.ixremex.lib;

import android.Manifest;
import android.app.ActivityManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.bravivex.lib.GLSurf;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.TextureObject;

import java.util.ArrayList;
import java.util.List;

public class NewQiblatDirection extends SensorsActivity implements OnMapReadyCallback, LoaderManager.LoaderCallbacks<Cursor>{

	
	/**
	 * Null when the device lacks GLES 2.0, so every use of it or of mRenderer is null-checked.
	 */
	private GLSurf mGLView = null;
	/**
	 * Set only in onMapReady; until then, search results and the first-fix map setup are skipped.
	 */
	GoogleMap mGoogleMap=null;
	/**
	 * Time of the last camera animation in ms; message 350 uses it to throttle camera moves to one
	 * per 2500 ms.
	 */
	long mLastTime=0;
	/**
	 * Zoom used for camera moves; it starts at 20 and follows the user's zoom after the first GPS
	 * fix.
	 */
	float zoom_val=20.0f;
	/**
	 * Last map bearing, taken from the camera when idle or from a GPS fix; message 350 negates it
	 * in map and GPS modes.
	 */
	float map_bearing=0;
	/**
	 * Last computed on-screen Qibla angle in degrees, copied onto the marker rotation whenever the
	 * marker moves.
	 */
	float qiblat_bearing=0;
	/**
	 * Becomes true after the first GPS fix has centred the map; before that, camera-idle events
	 * don't overwrite zoom_val or map_bearing.
	 */
	private boolean bfirst = false;
	/**
	 * True while the compass follows the heading from the sensor-based superclass; false means it
	 * follows the map bearing.
	 */
	private boolean sync = true;
	/**
	 * Captured in onPrepareOptionsMenu and used to update the mode title; null until the menu is
	 * prepared.
	 */
	private MenuItem sync_menu;
	Vibrator vb=null;
	protected GLQiblat mRenderer=null;
	/**
	 * Together with sync this gives three modes: sensor (sync true, gps off), map (sync false, gps
	 * off) and GPS (gps on).
	 */
	protected boolean gps_always_on=false;
	/**
	 * Set once message 350 has switched to map mode because sensors are off, so that fallback
	 * happens only once.
	 */
	protected boolean auto_set;
	/**
	 * Holds the current line to the destination; each redraw removes and clears these before
	 * adding one new line, so at most one stays visible.
	 */
	List<Polyline> polylines = new ArrayList<Polyline>();
	/**
	 * Arrow marker created in onMapReady and moved on every position change.
	 */
	private Marker myLoc=null;
	/**
	 * Both URIs are built from the place_provider string resource, with the /search and /details
	 * paths.
	 */
	protected Uri SEARCH_URI=null;
	protected Uri DETAILS_URI=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_qiblat_direction);
        
    	// Built at runtime because the provider authority comes from a string resource.
    	SEARCH_URI = Uri.parse("content://"+
                BravivexApplication.getContext().getResources().getString(R.string.place_provider)+"/search");
        DETAILS_URI = Uri.parse("content://"+
        		BravivexApplication.getContext().getResources().getString(R.string.place_provider)+"/details");
        
		actionBar.setSubtitle("Qibla direction");
		
		activate_ads();
		vb=(Vibrator)  getSystemService(Context.VIBRATOR_SERVICE);
		
		
		// The GL compass is optional; without GLES 2.0 only the map is shown.
		if (hasGLES20()){
			mGLView = new GLSurf(this);
			
			mRenderer = new GLQiblat(this);
			mGLView.mRenderer=mRenderer;
			mGLView.setRenderer(mRenderer);
			mGLView.setRenderMode(GLSurf.RENDERMODE_CONTINUOUSLY);
			
			// Lets the renderer post messages back to activity_handleMessage, such as 330 when it
			// passes a TextureObject.
			mRenderer.mMsgHandler=mUpdateHandler;
			
			LayoutInflater factory = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 	
			View new_clock=factory.inflate( R.layout.new_clock, null); 
			
			LinearLayout clockview=(LinearLayout)new_clock.findViewById(R.id.opengl_clock_id);
			
			RelativeLayout.LayoutParams param=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
			clockview.addView(mGLView, param);
			// The compass panel spans the screen width and is two thirds as tall, e.g. 1080 px
			// wide gives 720 px high.
			int width=getResources().getDisplayMetrics().widthPixels;
			int height=width*2/3;
			RelativeLayout.LayoutParams layoutparam=new RelativeLayout.LayoutParams(width,height);
			
			clockview.setLayoutParams(layoutparam);
			
			RelativeLayout event_buttons=(RelativeLayout)findViewById(R.id.event_list_buttons1);

			event_buttons.addView(new_clock);
		}
		
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady runs later, so map-dependent fields stay null until then.
        mapFragment.getMapAsync(this);
	}
	// the search dialog's query or chosen place (manifest: searchable, singleTop)
	@Override
	protected void onNewIntent(Intent intent) {
		// The new intent replaces the old one; handleIntent sends a typed query or a chosen
		// suggestion to the loaders.
		super.onNewIntent(intent);
		handleIntent(intent);
	}
	/**
	 * ACTION_SEARCH carries free text for loader 0; ACTION_VIEW carries a place id in
	 * EXTRA_DATA_KEY for loader 1; other actions are ignored.
	 */
	private void handleIntent(Intent intent) {
		
        if (intent.getAction().equals(Intent.ACTION_SEARCH)) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            doSearch(query);
        } else if (intent.getAction().equals(Intent.ACTION_VIEW)) {
            String id = intent.getStringExtra(SearchManager.EXTRA_DATA_KEY);
            getPlace(id);
        }
    }
	private void doSearch(String query){
        Bundle data = new Bundle();
        data.putString("query", query);
        // restartLoader drops any earlier search with the same id, so only the newest query's
        // results reach onLoadFinished.
        getSupportLoaderManager().restartLoader(0, data, this);
    }
    private void getPlace(String query) {

        Bundle data = new Bundle();
        data.putString("query", query);
        getSupportLoaderManager().restartLoader(1, data, this);
    }
	@Override
	public Loader<Cursor> onCreateLoader(int id , Bundle args) {
        // The query string is passed as the only selection argument; projection, selection and
        // sort order are left null for the provider to decide.
        if (id == 0) {
            return new CursorLoader(getBaseContext(),SEARCH_URI,null, null,new String[]{ args.getString("query") }, null);
        }
        else if(id ==1){
            return  new CursorLoader(getBaseContext(),DETAILS_URI,null, null,new String[]{ args.getString("query") }, null);
        }
        // Only ids 0 and 1 are ever requested by this class.
        return null;
    }
	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
	}
	@Override
	public void onLoadFinished(Loader<Cursor> arg, Cursor cursor) {
		showLocations(cursor);
		
	}
	/**
	 * Uses only the first row, reading latitude from column 1 and longitude from column 2 as
	 * strings; an empty cursor changes nothing on the map.
	 */
	private void showLocations(Cursor cursor) {
		// A searched place turns off sensor following so the compass uses the map bearing, even
		// when no row is found.
		sync=false;
		
		if(mGoogleMap!=null){
			LatLng location=null;
		    if(cursor.moveToNext()){
           location = new LatLng(
                        Double.parseDouble(cursor.getString(1)),
                        Double.parseDouble(cursor.getString(2)));
        }
        if(location!=null){
        	
        	for(Polyline line : polylines){
        		line.remove();
        	}
        	polylines.clear();
        	// The chosen place becomes the shared position used by the bearing calculation in
        	// message 350.
        	GLT=location.latitude;
        	GBT=location.longitude;
        	mCurrentLocation.setLatitude(GLT);
        	mCurrentLocation.setLongitude(GBT);
    		myLoc.setPosition(location);
			myLoc.setRotation(qiblat_bearing);
			
    		// Kaaba, Mecca
    		Location destination=new Location("service Provider");
    		destination.setLatitude(21.422487);
    		destination.setLongitude(39.826206);
    		double distanceInMeters = mCurrentLocation.distanceTo(destination);
    		double distanceInKilometers= distanceInMeters / 1000;
    		
    		
  		  	PolylineOptions rectOptions;
  		  	// A line under 500 km long is drawn red, otherwise white; the same rule is repeated in
  		  	// every redraw path.
  		  	if(distanceInKilometers<500)
  		  		rectOptions=new PolylineOptions().add(new LatLng(GLT, GBT),
     		              new LatLng(21.422487,39.826206))
     		      .width(8)
     		      .color(Color.RED)
     		      .geodesic(true);
  		  	else
  		  		rectOptions=new PolylineOptions().add(new LatLng(GLT, GBT),
     		              new LatLng(21.422487,39.826206))
     		      .width(8)
     		      .color(Color.WHITE)
     		      .geodesic(true);
  		    	Polyline polyline = mGoogleMap.addPolyline(rectOptions);
  		    	polylines.add(polyline);
        	
        	 CameraPosition cameraPosition=null;
			// Search results use a fixed zoom of 10, not zoom_val, and keep the default bearing of
			// 0.
			cameraPosition=new CameraPosition.Builder().target(location).zoom(10).build();
			mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			
        }
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mGoogleMap=googleMap;
		
		// A tap or search can set coordinates before any GPS fix exists, so a placeholder Location
		// is created.
		if(mCurrentLocation==null)
			mCurrentLocation = new Location("Current");
		
		boolean locationEnabled = true;
	    // From Android M on, the my-location layer is enabled only when fine location permission
	    // is already granted.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        if (checkSelfPermission(
	                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

	            locationEnabled = false;
	        	}
	    	}
		if(locationEnabled)
			mGoogleMap.setMyLocationEnabled(true);
		mGoogleMap.getUiSettings().setZoomControlsEnabled(true);
		mGoogleMap.getUiSettings().setCompassEnabled(true);
		mGoogleMap.getUiSettings().setTiltGesturesEnabled(false);
		mGoogleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		// A tap moves the position there and redraws the line but leaves the camera still.
		mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener(){
			@Override
			public void onMapClick(LatLng point) {
				GLT=point.latitude;
				GBT=point.longitude;
				
    		    mCurrentLocation.setLatitude(GLT);
    		    mCurrentLocation.setLongitude(GBT);
    		    
    		    for(Polyline line : polylines){
            		line.remove();
            	}
            	polylines.clear();
    			
    			LatLng current = new LatLng(GLT, GBT);
    			
        		myLoc.setPosition(current);
    			myLoc.setRotation(qiblat_bearing);
    			
        		Location destination=new Location("service Provider");
        		destination.setLatitude(21.422487);
        		destination.setLongitude(39.826206);
        		double distanceInMeters = mCurrentLocation.distanceTo(destination);
        		double distanceInKilometers= distanceInMeters / 1000;
        		
        		
      		  	PolylineOptions rectOptions;
      		  	if(distanceInKilometers<500)
      		  		rectOptions=new PolylineOptions().add(new LatLng(GLT, GBT),
         		              new LatLng(21.422487,39.826206))
         		      .width(8)
         		      .color(Color.RED)
         		      .geodesic(true);
      		  	else
      		  		rectOptions=new PolylineOptions().add(new LatLng(GLT, GBT),
         		              new LatLng(21.422487,39.826206))
         		      .width(8)
         		      .color(Color.WHITE)
         		      .geodesic(true);
      		    	Polyline polyline = mGoogleMap.addPolyline(rectOptions);
      		    		polylines.add(polyline);
				
			}
		});
		  // The marker starts at whatever GLT/GBT hold when the map becomes ready; any earlier
		  // marker is removed first so only one exists.
		  LatLng current = new LatLng(GLT, GBT);
		  if(myLoc!=null)
			  myLoc.remove();
		  MarkerOptions markerOptions = new MarkerOptions().position(current).icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_qiblat_arrow));
		  myLoc = mGoogleMap.addMarker(markerOptions);

	        mGoogleMap.setOnCameraMoveStartedListener(
	                new GoogleMap.OnCameraMoveStartedListener() {
	                    @Override
	                    public void onCameraMoveStarted(int reason) {
	                        Log.d(tag, "camera move started");
	                    }
	                });
	        mGoogleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {

				@Override
				public void onCameraIdle() {
					// Zoom is always kept from the camera after the first fix; the bearing is kept
					// only outside GPS mode, where map_bearing comes from GPS fixes.
					if(bfirst){
			        	zoom_val=mGoogleMap.getCameraPosition().zoom;
			        	if(!gps_always_on)
			        	map_bearing=mGoogleMap.getCameraPosition().bearing;
			        }
					
				}

				
			});
		 }
	@Override
	public void onPause()  {
		   super.onPause();
		   if(mGLView!=null)   
				mGLView.onPause();	
	 }
	@Override 
	public void onResume()  {
		   super.onResume();
		   if(mGLView!=null)
		   mGLView.onResume();
			
		   // Without sensors, resuming falls back to map mode.
		   if(!sensor_enabled)
			   sync=false;
	 }

	/**
	 * Called on each GPS fix in GPS mode: redraws marker and line, then turns the camera to the
	 * fix's course at zoom_val.
	 */
	private void updateCameraBearing(float bearing) {

	    if ( mGoogleMap == null) return;
	    for(Polyline line : polylines){
    		line.remove();
    	}
    	polylines.clear();
	    
	    LatLng current = new LatLng(GLT, GBT);
		myLoc.setPosition(current);
		myLoc.setRotation(qiblat_bearing);
		
		Location destination=new Location("service Provider");
		destination.setLatitude(21.422487);
		destination.setLongitude(39.826206);
		double distanceInMeters = mCurrentLocation.distanceTo(destination);
		double distanceInKilometers= distanceInMeters / 1000;
		
  	  	PolylineOptions rectOptions;
  	  	if(distanceInKilometers<500)
  	  		rectOptions=new PolylineOptions().add(new LatLng(GLT, GBT),
     		              new LatLng(21.422487,39.826206))
     		      .width(8)
     		      .color(Color.RED)
     		      .geodesic(true);
  	  	else
  	  		rectOptions=new PolylineOptions().add(new LatLng(GLT, GBT),
     		              new LatLng(21.422487,39.826206))
     		      .width(8)
     		      .color(Color.WHITE)
     		      .geodesic(true);
  	    	Polyline polyline = mGoogleMap.addPolyline(rectOptions);
  	    	polylines.add(polyline);
			
  	
	    final CameraPosition currentPlace = new CameraPosition.Builder()
	                .target(new LatLng(mCurrentLocation.getLatitude(),mCurrentLocation.getLongitude()))
	                .bearing(bearing).zoom(zoom_val).build();
	   
	    mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(currentPlace));
	     
	}
	private boolean hasGLES20() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 means GLES 2.0
        // or later.
        return info.reqGlEsVersion >= 0x20000;
	}
	
	/**
	 * Brings _bearing's range of -180..180 into 0..360, e.g. -90 becomes (-90+360)%360 = 270.
	 */
	public double initial(double lat1, double long1 , double lat2, double long2) {
		double initial_bearing = 0.0;
		initial_bearing = _bearing(lat1, long1, lat2, long2);
		initial_bearing = (initial_bearing + 360) % 360;
		return initial_bearing;
	}


	/**
	 * Takes the bearing from the second point back to the first and turns it round by 180, e.g.
	 * 100 becomes 280; an input of -170 gives 10.
	 */
	public double final1(double lat1, double long1 , double lat2, double long2) {
		double final_bearing = 0.0;
		final_bearing = _bearing(lat2,long2,lat1,long1);

		final_bearing = ((final_bearing + 180) % 360);
		return final_bearing;
	}
	
	/**
	 * Great-circle initial bearing: atan2(sin Δλ·cos φ2, cos φ1·sin φ2 − sin φ1·cos φ2·cos Δλ),
	 * converted from radians to degrees.
	 */
	private double _bearing(double lat1, double long1, double lat2,double long2) {
		double degToRad = Math.PI / 180.0;
		double phi1 = lat1 * degToRad;
		double phi2 = lat2 * degToRad;
		double lam1 = long1 * degToRad;
		double lam2 = long2 * degToRad; 
		return Math.atan2(Math.sin(lam2-lam1)*Math.cos(phi2), Math.cos(phi1)*Math.sin(phi2) - Math.sin(phi1)*Math.cos(phi2)*Math.cos(lam2-lam1))* 180/Math.PI;

	}
	/**
	 * Bearing in degrees, 0..360, from the shared position GLT/GBT to the destination.
	 */
	public double KiraSudutKeMekah(){
		return initial(GLT,GBT,21.422487,39.826206);
	}

	@Override
	protected void activity_handleMessage(Message msg) {
		try {
			switch(msg.what)
			{
				case 350:
				{
					// If mLastTime is later than the current time, the whole update is skipped.
					long endTime =System.currentTimeMillis();
					if ( mLastTime > endTime)
						return;
					if(sync){
						// With sensors off, sensor mode switches once to map mode and the menu
						// title changes; this happens only when the menu has been prepared.
						if(sensor_enabled==false && auto_set==false){
							sync=false;
							if(sync_menu!=null){
								sync_menu.setTitle("Map");
								auto_set=true;
								}
						}
					}
					// The heading is read only when the shared computing flag can be switched from
					// false to true; otherwise this update does nothing.
					if(computing.compareAndSet(false, true)){	
						float final_bearing=(float) GlobalData.getBearing();
						computing.set(false);
						
						float Arah_kiblat=(float) KiraSudutKeMekah();
						// Kept as a guard; initial already returns values from 0 to 360.
						if(Arah_kiblat<0f)
							Arah_kiblat+=360f;
						float MB_bearing=final_bearing;
						
						float ZS_label=qiblat_offset;
						
						if(sync ==false){
							// The map bearing is negated and moved up by 360, e.g. map_bearing 45
							// gives -45, then 315.
							MB_bearing=map_bearing *-1.0f;
							if ( MB_bearing < 360.0 ) 
								MB_bearing+=360.0f;
						}
						else if(gps_always_on){
							MB_bearing=map_bearing *-1.0f;
							if ( MB_bearing < 360.0 ) 
								MB_bearing+=360.0f;
							// In GPS mode the label shows the fix accuracy instead of the offset.
							ZS_label=mCurrentLocation.getAccuracy();
						}
						// The user's calibration offset is added to the heading only in sensor
						// mode.
						if(sync && !gps_always_on)
							MB_bearing+=qiblat_offset;
						
						// Combines destination bearing and heading, wrapped into 0..360, e.g. 290
						// + 100 = 390, which becomes 30.
						float hour_rotation = (float) (Arah_kiblat + MB_bearing);
						if(hour_rotation<0f) 
							hour_rotation+=360f;	
						if(hour_rotation>360f) 
							hour_rotation-=360f;	
						
						// Compass values are pushed only after the renderer has built its scene;
						// until then qiblat_bearing keeps its last value.
						if ( mRenderer != null && mRenderer.sceneSprite != null && mRenderer.qiblatcompass!=null) {
							mRenderer.qiblatcompass.sync=sync;
							mRenderer.qiblatcompass.gps_always_on=gps_always_on;
							if(mRenderer.qiblatcompass.day_label!=null)
								mRenderer.qiblatcompass.day_label.val=ZS_label;
							if(mRenderer.qiblatcompass.location!=null)
								mRenderer.qiblatcompass.location.val=360-MB_bearing;
							if(mRenderer.qiblatcompass.lock_setting_label!=null)
								mRenderer.qiblatcompass.lock_setting_label.val=Arah_kiblat;
							if(mRenderer.qiblatcompass.hour_format_label!=null){
								Location destination=new Location("service Provider");
					    		destination.setLatitude(21.422487);
					    		destination.setLongitude(39.826206);
					    		double distanceInMeters = mCurrentLocation.distanceTo(destination);
					    		double distanceInKilometers= distanceInMeters / 1000;
					    		// The label gets the straight-line distance to the destination in
					    		// km, recomputed on every update.
					    		mRenderer.qiblatcompass.hour_format_label.val=distanceInKilometers;
							}
							// Degrees are converted to negative radians; the 360/360 factor has no
							// effect, e.g. 90 gives about -1.571.
							mRenderer.qiblatcompass.compass.angle= -(float)(MB_bearing * Math.PI * (360.0)/360.0) / 180.0f;
							mRenderer.qiblatcompass.compass_direction.angle= -(float)(hour_rotation * Math.PI * (360.0)/360.0) / 180.0f;
							qiblat_bearing=hour_rotation;
						}
						if(mGoogleMap!=null){
							// Camera animations happen at most once every 2500 ms, and only in
							// sensor mode, though mLastTime advances in every mode.
							if(endTime-mLastTime>2500L){
								// Adds the offset again and negates into 0..360 for the camera
								// bearing, e.g. MB_bearing 30 with offset 0 gives -30, then 330.
								float k=MB_bearing+qiblat_offset;
								k*=-1;
								if(k<0)			
									k+=360.f;
								Log.d("bear", "bearing:" + String.valueOf(MB_bearing) + " offset:" + String.valueOf(qiblat_offset) + "result:" + String.valueOf(k));
								
								if ( sync && !gps_always_on) {
									final CameraPosition CurrentPosition = new CameraPosition.Builder()
							                .target(new LatLng(mCurrentLocation.getLatitude(),mCurrentLocation.getLongitude()))
							                .bearing(k).zoom(zoom_val).build();
							           
								    if(mGoogleMap!=null)
								    	mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(CurrentPosition));
							    }
							    mLastTime =endTime;
								
							}
							// The marker is turned on every update, not only when the camera
							// moves.
							myLoc.setRotation(qiblat_bearing);
						}
					}
					
					break;
				}
				case 330:
				{
					// msg.obj must be a TextureObject; its id picks which way to nudge the offset.
					TextureObject obj = (TextureObject) msg.obj;	
					Log.d(tag, "330:"+obj.id);
					if(obj.id.equals("previous_item")){
						// Each press changes the offset by 0.1 degree and saves it as a string at
						// once with commit.
						qiblat_offset-=0.1f;
						settings = PreferenceManager.getDefaultSharedPreferences(this);
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("QIBLAT_OFFSET", String.valueOf(qiblat_offset));
						editor.commit();
					}
					else if(obj.id.equals("next_item")){
						qiblat_offset+=0.1f;
						settings = PreferenceManager.getDefaultSharedPreferences(this);
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("QIBLAT_OFFSET", String.valueOf(qiblat_offset));
						editor.commit();
					}
					// Every 330 message vibrates for 150 ms, even if the id matches neither
					// button.
					vb.vibrate(150);
					break;
				}
				
			}
		}
		catch ( Exception e ){ return; }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.qiblat, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// The title shows the current mode: Sensor when sync is on, Map when it is off; GPS is set
		// only in onOptionsItemSelected.
		sync_menu=menu.findItem(R.id.sync_menu_id);
		if(sync)
			sync_menu.setTitle("Sensor");
		else
			sync_menu.setTitle("Map");;
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.id_advance) {
			Intent qiblatdirection = new Intent(Intent.ACTION_VIEW);
			try
			{
				// Opens an app details page in the market app; if nothing can handle the intent,
				// the error is ignored.
				qiblatdirection.setData(Uri.parse("market://details?id=com.actif.actifqiblat"));
				startActivity(qiblatdirection);
			}
			catch ( Exception e ) { }
		}
		else if(id==R.id.sync_menu_id){
			
			// Tapping cycles Sensor to Map to GPS and back to Sensor; leaving GPS for Sensor goes
			// to Map instead when sensors are off.
			if(sync){
				if(gps_always_on){
					gps_always_on=false;
				}
				else
					sync=false;
				
			}
			else{
				if(gps_always_on==false){
					gps_always_on=true;
					}
				else
					gps_always_on=false;
				sync=true;	
				
			}
			if(sync && !gps_always_on){

				if(sensor_enabled ==false)
					sync=false;
			}
			
			if(sync){
				if(gps_always_on)
					sync_menu.setTitle("GPS");
				else
					sync_menu.setTitle("Sensor");
        	}
			else{
				if(gps_always_on)
					sync_menu.setTitle("GPS");
				else
					sync_menu.setTitle("Map");
        	}
			// Entering GPS mode starts location updates if tracking isn't already running.
			if(gps_always_on && tracking_start==false)	
				startLocationUpdates();
		}
		
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onLocationChanged(Location location) {
		// The fix replaces the shared Location object, so later distance and camera code uses this
		// fix.
		mCurrentLocation=location;
		if(mCurrentLocation !=null)
        {
			Log.e("GPS", "position: " + location.getLatitude() + ", " + location.getLongitude() + " accuracy: " + location.getAccuracy()+" bearing:"+ location.getBearing());
			GBT=mCurrentLocation.getLongitude();
			GLT=mCurrentLocation.getLatitude();
			if(mRenderer!=null){
				// Outside GPS mode one fix is enough and updates stop; in GPS mode the camera
				// follows the fix's course. Both need the GL renderer to exist.
				if(gps_always_on==false){ 
					stopLocationUpdates();
				}
				else{
					updateCameraBearing(location.getBearing());
					map_bearing=location.getBearing();
				}
		    }
			// Rebuilds the shared geomagnetic model for this position, altitude and current time.
			gmf = new GeomagneticField(
		       (float) mCurrentLocation.getLatitude(),
		       (float) mCurrentLocation.getLongitude(),
		       (float) location.getAltitude(),
		       System.currentTimeMillis()
		    );
			
			{
				// The first fix after the map is ready redraws marker and line and centres the
				// camera; bfirst then blocks this branch for later fixes.
				if(bfirst==false && mGoogleMap!=null)
			    {
			    	for(Polyline line : polylines){
			    		line.remove();
			    	}
			    	polylines.clear();
			    	
					mLastTime =System.currentTimeMillis();			    
		    		myLoc.setPosition(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()));
					myLoc.setRotation(qiblat_bearing);
					
		    		Location destination=new Location("service Provider");
		    		destination.setLatitude(21.422487);
		    		destination.setLongitude(39.826206);
		    		double distanceInMeters = mCurrentLocation.distanceTo(destination);
		    		double distanceInKilometers= distanceInMeters / 1000;
		    		
		    	  PolylineOptions rectOptions;
		    	  if(distanceInKilometers<500)
		    		  rectOptions=new PolylineOptions().add(new LatLng(GLT, GBT),
                          new LatLng(21.422487,39.826206))
                          .width(8)
                          .color(Color.RED)
                          .geodesic(true);
		    	  else
		    		  rectOptions=new PolylineOptions().add(new LatLng(GLT, GBT),
                          new LatLng(21.422487,39.826206))
                          .width(8)
                          .color(Color.WHITE)
                          .geodesic(true);
		    	Polyline polyline = mGoogleMap.addPolyline(rectOptions);
		    	polylines.add(polyline);
		    
		    	
			    	// The camera turns to the fix's course at zoom_val; mLastTime is reset so
			    	// message 350 waits another 2500 ms before moving the camera.
			    	final CameraPosition currentPlace = new CameraPosition.Builder()
	                .target(new LatLng(mCurrentLocation.getLatitude(),mCurrentLocation.getLongitude()))
	                .bearing(mCurrentLocation.getBearing()).zoom(zoom_val).build();
	        
					mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(currentPlace));
							mLastTime =System.currentTimeMillis();
					bfirst=true;	
	
			    
			    }
			}
			
        }
	}
}
