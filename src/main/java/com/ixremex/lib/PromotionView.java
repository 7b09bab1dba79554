/*
 * Fetches promotion rows with server command 161 and inflates a card for each active row flagged
 * for the current module. A double tap on a card loads that card's image. The constructor and
 * sync_server build querystr around the sync_date cursor. Each inserted row moves sync_date to its
 * last_sync and adds one to total_event. When a fetch returns 50 or more rows, onPostAction calls
 * sync_server again from the newer cursor, and a shorter fetch ends the loop. The touch listener
 * records the touched card in viewobj so that the gesture detector can read its JSON tag.
 */
package com.ixremex.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.LoadImageFileTask;
import com.bravivex.lib.MyScrollView;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.baseScroller;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Top-level view containing header & list of stuff */

public class PromotionView extends baseScroller{
	
	/**
	 * Sits between nearby_svr and the script name, giving nearby_svr + "apps/sc_functions.php".
	 */
	protected String site = "apps";
	/**
	 * Starting cursor sent to the server. InsertLayer replaces it with each row's last_sync, so a
	 * repeated sync continues from there.
	 */
	public String sync_date = "2017-01-01"; 
	/**
	 * Rows received in the current fetch. It is reset by sync_server and compared with 50 in
	 * onPostAction.
	 */
	int total_event = 0; 

	public String module_id = "package";
	public String venueid;
	public View viewobj = null;
	/**
	 * Set by a double tap and cleared by the activity after message 912, so only one image load
	 * runs at a time.
	 */
	public boolean bshowing = false;
	public DatabaseHandler mOpenHelper;
	protected String nearby_svr;
	
	public PromotionView(final Context context, View fview, String auserid, String nearby_svr, String module_id, String venueid) {

		super(context, fview, (MyScrollView)fview.findViewById(R.id.fragment_scroll_id), (LinearLayout)fview.findViewById(R.id.big_frame),  auserid, "id", true, true, true);
		top_scroll = false;
		bot_scroll = false;
		this.module_id = module_id;
		super.init_cmd = 0; 
		this.nearby_svr = nearby_svr;
		mOpenHelper = BravivexApplication.getHelper(context);
		this.venueid = venueid;
		Log.d("actif", "sync_date:"+sync_date);
		// Example: venueid "7" with module "package" gives
		// "function_id=161&userid=&deviceid=<id>&venueid=7&sync_date=2017-01-01&package=1".
		querystr = "function_id=" + String.valueOf(161) + "&userid=" + userid + "&deviceid=" + BravivexApplication.getDeviceID() + "&venueid="+venueid+"&sync_date=" + sync_date + "&"+module_id+"=1";
	}

    @Override
    protected boolean firstload_cond() {
		// The first load runs only once, only while no load is in progress, and only with a
		// non-null userid.
		return !bfirst_loaded && !bloading && userid != null;
	}
    
    public void sync_server() {
		total_event = 0;
		Log.d("actif", "sync_date:"+sync_date);
		// Rebuilt here because InsertLayer may have changed sync_date since the constructor ran.
		querystr = "function_id=" + String.valueOf(161) + "&userid=" + userid + "&deviceid=" + BravivexApplication.getDeviceID() +"&venueid="+venueid+ "&sync_date=" + sync_date + "&"+module_id+"=1";
		do_svr_action(161, null, null, true);
	}
	
	@Override
	protected String getUrl(int cmd, View obj) {
		switch(cmd) {

		case 161: 
			 // Only command 161 has a URL; every other command gets null.
			 return nearby_svr+site+"/sc_functions.php";			 
		default:
			return null;
		}
	}
	
	@SuppressLint("InflateParams")
	@Override
	protected View InsertLayer(int cmd, final JSONObject jsonObj) {
		View v = null;
		// Counts every row, including rows that get no card, so paging follows the server's row
		// count and not the number of visible cards.
		total_event++;
		Log.d("actif", total_event+ "] " + jsonObj.toString() + " package:"+jsonObj.optString(module_id));
		// optString returns "" for a missing key, so a row without last_sync sets the cursor to
		// the empty string.
		sync_date = jsonObj.optString("last_sync");
		// Only rows with status ACTIVE whose module field is "1" get a card; for the rest the
		// method returns null.
		if(jsonObj.optString("event_status") .equals("ACTIVE") &&  jsonObj.optString(module_id).equals("1"))
		try {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
			v = inflater.inflate(R.layout.package_layout, null);
			
			v.
			setTag(jsonObj);
			
			AQuery aq = new AQuery(v);

			// Shows the venue logo as a circle, but only if a logo path is stored and the cached
			// file exists under "uploads".
			String cache_file = mOpenHelper.get_meta_data("venue_profile", "logo_profile");
			if(cache_file.length() >0) {
				File fotofolder = BravivexApplication.get_external_path();
				File imgFile = new File(fotofolder, "uploads"+cache_file);
				if(imgFile.exists()) {
					BitmapAjaxCallback cb = new BitmapAjaxCallback() {
						@Override
						public void callback(String url, ImageView iv, Bitmap bmp, AjaxStatus status) {
							iv.setImageBitmap(GLClockDesign.getCirclularBitmap(bmp));
						};
					};
	        		cb.url(imgFile.getAbsolutePath()).animation(AQuery.FADE_IN).ratio(1.0f);
	        		aq.id(R.id.profile_img).image(cb);
				}

			}

			v.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Remembers which card was touched so that onDoubleTap can read its JSON tag.
					viewobj = v;
					return gd.onTouchEvent(event);
				}
			});
	
			v.findViewById(R.id.profile_menu).setVisibility(View.GONE);
			v.findViewById(R.id.profile_venue).setVisibility(View.GONE);
			v.findViewById(R.id.profile_event).setVisibility(View.GONE);
			v.findViewById(R.id.menu_layout).setVisibility(View.GONE);
			v.findViewById(R.id.content_txt).setVisibility(View.GONE);
	
			String sfile = jsonObj.optString("file");
			
			// Loads the row's image with memory and file caching at a target width of 600, showing
			// the progress bar meanwhile.
			aq.id(R.id.news_image).progress(R.id.pbHeaderProgress1).image(sfile, true, true, 600, 0, null, AQuery.FADE_IN, Float.MAX_VALUE);
	
			if(!jsonObj.optString("event_desc").equals("."))
				aq.id(R.id.caption_id).text(jsonObj.optString("event_desc"));
			else 
				v.findViewById(R.id.caption_id).setVisibility(View.GONE);
			
			// An empty description also hides the caption, even after the line above set it to
			// empty text.
			if(jsonObj.optString("event_desc").length() == 0)
				v.findViewById(R.id.caption_id).setVisibility(View.GONE);
			
			aq.id(R.id.profile_name).text(jsonObj.optString("event_name"));
		} catch(NullPointerException e) {
		}
		return(v);
	}

	final GestureDetector gd = new GestureDetector(context,  
	        new GestureDetector.SimpleOnGestureListener() {
		
		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return true;
		}
		
	       @Override
	       public void onLongPress(MotionEvent e) {
	            super.onLongPress(e);
	        }
	  
	       @Override
	       public boolean onDown(MotionEvent e) {
	           // Returning true from onDown keeps the event stream flowing, which the detector
	           // needs to recognise a double tap.
	           return(true);
	       }
		
	       @Override
	       public boolean onDoubleTap(MotionEvent e) {
	    	    JSONObject obj= (JSONObject)viewobj.getTag();
	    	    String sfile = obj.optString("file");
	    	    Resources rs = context.getResources();  
	    	    DisplayMetrics dm = rs.getDisplayMetrics();  
	    	    int wi = dm.widthPixels;
	    	    if(!bshowing) {
	    	    	bshowing = true;
	    	    	// The target height is the width divided by 16/9, e.g. 1080 px gives about
	    	    	// 607.5. The result reaches mHandler as message 912.
	    	    	new LoadImageFileTask(context, true, obj.optString("id") + "_package", mHandler, sfile, wi,  wi/1.77778f, 1.777778f, 912, null).execute();
	    	    } else
	    	    	showMsg("Wait!");
	    	    return true;
	    	    
	       }
	    } 
	);
	

	
	@Override
	protected void onPostAction(int cmd, final View obj, boolean err) {	
		switch(cmd) {
		case 161:
			// Example: 50 rows trigger another fetch from the updated sync_date; 12 rows stop
			// paging and hide TitleView.
			if(total_event >= 50)
				sync_server();
			else
				if(TitleView!=null)
					TitleView.setVisibility(View.GONE);
			break;
		}
	}
	
	@Override
	protected void InsertItems(int cmd, final View obj,final JSONArray json, final int index) {
		switch(cmd) {

		case 161:
			try {
				json.getJSONObject(index);
			} catch(JSONException e) {}
			// Command 161 hands insertion to the base class; any other command inserts nothing.
			super.InsertItems(cmd, obj, json, index);
			break;
		}
	}

}
