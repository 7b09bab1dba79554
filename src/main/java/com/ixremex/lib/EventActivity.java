/*
 * Shows an event profile and edits its rows through handler messages. onCreate builds an
 * EventProfile for the event from the extras, the stored country code and one of two server URLs.
 * Message 300 opens an EventItemFragment editor for a row, and 301 writes the edited values back
 * into that row's JSON tag and texts. Messages 302 and 303 remember the row in active_ll and
 * launch GetMenu to pick an event item or a venue. onActivityResult then writes the chosen id into
 * that row's tag and asks the profile to update it. Message 404 renders a view to a PNG and opens
 * it full screen for sharing.
 */
package com.ixremex.lib;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.androidquery.AQuery;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.bravivex.lib.BravivexApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class EventActivity extends baseActivity  {

	protected String eventid, userid, venueid;
	protected EventProfile eventprofile;
	private String nearby_svr2 = "https://www.appserver.example/";
	private String nearby_svr = "https://www.appserver.example/";
	/**
	 * active_ll links a GetMenu launch to its result; it is set by cases 302 and 303 and read in
	 * onActivityResult.
	 */
	private View active_ll;
    private FirebaseAnalytics mFirebaseAnalytics;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		setContentView(R.layout.like_activity);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this); 
		actionBar.setSubtitle("Event Profile");

		activate_ads();
	    Bundle bundle = getIntent().getExtras();
	    if (bundle != null) {
	    	userid = bundle.getString("userid");
	    	eventid = bundle.getString("eventid");
	    	venueid = bundle.getString("venueid");
	    	
	    	Random rnd = new Random();
	    	// nextInt(2) yields 0 or 1, so each server URL is chosen with equal chance.
	    	int j = rnd.nextInt(2);
	    	j+=0;
	    	if (j == 1) nearby_svr = nearby_svr2;
	    	
	    	eventprofile = new EventProfile(this, findViewById(android.R.id.content), userid, nearby_svr);
	    	eventprofile.eventid = eventid;
	    	eventprofile.site = "apps";
	    	eventprofile.mHandler = mUpdateHandler;
	    	
	        // Get the shared preferences
	        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
	        // When no country code has been stored, "MY" is used.
	        eventprofile.countrycode = sharedPreferences.getString("countrycode", "MY");
	    	Log.d("event", "EventActivity:" + eventid + " userid:" + userid);
	    	eventprofile.firstLoad();
	    }
	}
	
	
	@Override
	public void onLocationChanged(Location nlocation) {
		// Every fix is stored, and case 303 reads it. Only the first fix arriving with a non-empty
		// userid stops updates and is passed on to the profile.
		mCurrentLocation = nlocation;
		 if (mCurrentLocation != null && userid.length() > 0) {
			 stopLocationUpdates();
			 if (eventprofile != null)	{
				 eventprofile.LocationChanged(mCurrentLocation);
			 }
		 }
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        try {
        	// Request 160 pairs with case 302 and request 150 with case 303. The JSON tag on
        	// active_ll is changed in place before the profile update. Results other than
        	// RESULT_OK, and JSON errors, are dropped silently.
        	if (requestCode == 160)	{
        		if (resultCode == Activity.RESULT_OK)	{
    				if (data != null) {
    					String moduleid = data.getStringExtra("eventid");
    					JSONObject obj = (JSONObject)active_ll.getTag();
    					obj.put("eventid", moduleid);
    					eventprofile.update_event(active_ll);
    				}
        		}
        	}
        	else if (requestCode == 150)	{
        		if (resultCode == Activity.RESULT_OK)	{
    				if (data != null) {
    					String venueid = data.getStringExtra("venueid");
    					JSONObject obj = (JSONObject)active_ll.getTag();
    					obj.put("venueid", venueid);
    					eventprofile.update_event_by_venue(active_ll);
    				}
        		}
        	}
        }
        catch (JSONException e)	{ }
	}

	@Override
	protected void activity_handleMessage(Message msg) {
		 try {
			 switch (msg.what) {
		    	case 404:
					View v_404 = (View)msg.obj;
					Bitmap b = getViewBitmap(v_404);
					if (b != null) {
						File myDir = BravivexApplication.get_external_path();
				    	File file = new File(myDir, "timeline_share.png");
				        // The share image always uses one fixed file name, so each share replaces
				        // the previous file.
				        if (file.exists ()) file.delete (); 
				        try {
				               FileOutputStream out = new FileOutputStream(file);
				               b.compress(Bitmap.CompressFormat.PNG, 100, out);
				               out.flush();
				               out.close();
				               Log.d("save", file.getAbsolutePath());
				               
								// The viewer opens only after the file was written; an IOException
								// skips it without notice. The viewer receives the file path, not
								// the bitmap.
								Intent intent = new Intent(this, ViewImageFull.class);
								intent.putExtra("url_link", file.getAbsolutePath());
								intent.putExtra("whatsapp_only", true);
								intent.putExtra("userid", userid);
							   // Starting new activity
							   startActivity(intent);

				
				        } catch (IOException e) {
				        }
				        // The bitmap is recycled whether or not saving succeeded; it is no longer
				        // needed once compressed to the file.
				        b.recycle();
					}
					
		    		break;
		    	case 300:
		    		View v = (View)msg.obj;
		    		JSONObject obj = (JSONObject)v.getTag();
			        FragmentManager manager = getSupportFragmentManager();
			        // The editor is filled from the row's JSON tag. save_id 301 and the row view
			        // are set so that case 301 can find the row to update.
			        EventItemFragment fragment1 = new EventItemFragment();
			        fragment1.mContext = this;
			        fragment1.mHandler = mUpdateHandler;
			        fragment1.ll = v;
			        fragment1.save_id = 301;
			        fragment1.Eventname = obj.optString("event_name");
			        fragment1.event_desc = obj.optString("event_desc");
			        fragment1.speakers = obj.optString("speakers");
			        fragment1.Duration = obj.optInt("duration");
			        fragment1.venueid = obj.optString("venueid");
			        fragment1.eventid = obj.optString("eventid");
			        fragment1.userid = userid;
			        String date_time = obj.optString("start_date");
			        // start_date must match "yyyy-MM-dd HH:mm:ss". Calendar months count from
			        // zero, so March (2) becomes mMonth 3. On a parse failure the date fields are
			        // not set, but the dialog still opens.
			        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			        try {
			         Date date = formatter.parse(date_time);
			            Calendar cal = Calendar.getInstance();
			            cal.setTime(date);
			            fragment1.mYear = cal.get(Calendar.YEAR);
			            fragment1.mMonth = cal.get(Calendar.MONTH)+1;
			            fragment1.mDay = cal.get(Calendar.DAY_OF_MONTH);
			            fragment1.mHour = cal.get(Calendar.HOUR_OF_DAY);
			            fragment1.mMinute = cal.get(Calendar.MINUTE);
			        }
			        catch (ParseException e) {}
			        fragment1.show(manager, "MyDF");
		    		break;
		        case 301:
		            View v1 = (View)msg.obj;
		            Bundle data1 = msg.getData();
		            // The edited bundle values overwrite the tag first; the row texts are then
		            // redrawn from the tag.
		            JSONObject obj1 = (JSONObject)v1.getTag();
		            obj1.put("event_name", data1.getString("event_name"));
		            obj1.put("event_desc", data1.getString("event_desc"));
		            obj1.put("speakers", data1.getString("speakers"));
		            obj1.put("duration", data1.getInt("duration"));
		            obj1.put("start_date", data1.getString("start_date"));
		            String date_time1 = obj1.optString("start_date");
		            SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		            AQuery aq = new AQuery(v1);
			        try {
			          Date date = formatter1.parse(date_time1);
			          Calendar cal = Calendar.getInstance();
			          cal.setTime(date);
			          // The time is printed as "HH:mm dd/MM/yyyy"; for example, hour 9 and minute
			          // 5 appear as "09:05".
			          aq.id(R.id.id_start_date).text("Time/Date: " + String.format("%02d:%02d %02d/%02d/%04d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH)+1, cal.get(Calendar.YEAR)));
			        	  Log.d("DEBUG", "year:"+cal.get(Calendar.YEAR));
			        }
			        catch (ParseException e) {}
		            aq.id(R.id.id_event_name).text(obj1.optString("event_name"));
		            aq.id(R.id.id_event_desc).text(obj1.optString("event_desc"));
		            aq.id(R.id.id_speakers).text("Speaker(s): " + obj1.optString("speakers"));
		            aq.id(R.id.id_duration).text(obj1.optString("duration") + " minute(s)");
		            break;
		        case 302:
		            View v3 = (View)msg.obj;
		            active_ll = v3;
		            JSONObject obj3 = (JSONObject)v3.getTag();
			          Intent intent = new Intent(this, GetMenu.class);
			          intent.putExtra("name", "");
			          intent.putExtra("lat", 0.0);
			          intent.putExtra("lng", 0.0);
			          intent.putExtra("checkin", true);
			          intent.putExtra("moduleid", "");
			          // For 302 the coordinates are fixed at 0.0 and the row's own venueid is
			          // passed, so the choice is limited to items of that venue.
			          intent.putExtra("venueid", obj3.optString("venueid"));
			          intent.putExtra("subcategory", "VENUEITEM");
			          intent.putExtra("userid", userid);
			          intent.putExtra("click_done", true);
			          intent.putExtra("new_event", true);
			          startActivityForResult(intent, 160);
		        	break;
		        case 303:	//change venue
		            View v2 = (View)msg.obj;
		            active_ll = v2;
		            JSONObject obj2 = (JSONObject)v2.getTag();
			          Intent intent2 = new Intent(this, GetMenu.class);
			          intent2.putExtra("name", "");
			          // For 303 the last stored location is dereferenced, so a fix must already
			          // have arrived through onLocationChanged.
			          intent2.putExtra("lat", mCurrentLocation.getLatitude());
			          intent2.putExtra("lng", mCurrentLocation.getLongitude());
			          intent2.putExtra("checkin", true);
			          intent2.putExtra("moduleid", "");
			          intent2.putExtra("venueid", "");
			          intent2.putExtra("subcategory", "VENUE");
			          intent2.putExtra("userid", userid);
			          intent2.putExtra("click_done", true);
			          intent2.putExtra("new_event", true);
			          startActivityForResult(intent2, 150);
		        	break;
			 }
		 }
		 catch (JSONException e)	{}
	}
	
    /**
     * Copies a view's rendered drawing cache into a standalone bitmap and returns null if no cache
     * can be built. Focus, the pressed state, cache permission and cache background are changed
     * for the capture, and the last two are restored afterwards.
     */
    public Bitmap getViewBitmap(View v) {
        v.clearFocus();
        v.setPressed(false);
     
        boolean willNotCache = v.willNotCacheDrawing();
        v.setWillNotCacheDrawing(false);
        
        // Reset the drawing cache background color to fully transparent
        // for the duration of this operation
        int color = v.getDrawingCacheBackgroundColor();
        v.setDrawingCacheBackgroundColor(0);
     
        // A cache built with a non-zero background colour is discarded, so the rebuild uses the
        // transparent background.
        if (color != 0) {
            v.destroyDrawingCache();
        }
        v.buildDrawingCache();
        Bitmap cacheBitmap = v.getDrawingCache();
        if (cacheBitmap == null) {
            Log.e("quran", "failed getViewBitmap(" + v + ")", new RuntimeException());
            return null;
        }
     
        // The copy is needed because the cache bitmap is destroyed on the next line.
        Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);
     
        // Restore the view
        v.destroyDrawingCache();
        v.setWillNotCacheDrawing(willNotCache);
        v.setDrawingCacheBackgroundColor(color);
     
        return bitmap;
    }

}
