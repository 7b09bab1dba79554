/*
 * Drives a venue profile screen: it builds a header with an OpenGL clock view and a panel of
 * section buttons, turns numbered commands into server query strings, inflates list rows from
 * returned JSON, and updates buttons and shared state from server replies. A click handler sets
 * the inherited command_type, list_type and mode, may clear the list and remove the month bar,
 * then calls do_server_action. The getUrl, InsertLayer, InsertItems, onPreprocess and onPostAction
 * overrides each switch on those same message numbers, and codes they do not handle go to the
 * VenueOption versions. update_venue_info uses FunctionView directly, so it relies on
 * InsertItem_Spesific having built the panel first.
 */
package com.ixremex.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.GLSurf;
import com.bravivex.lib.BravivexApplication;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Specialises VenueOption for a venue page; the site constant below is passed to the superclass as
 * its own argument next to the caller's asite.
 */
public class CafeProfile extends VenueOption {	  
    /**
     * Static, so it holds the GL view of whichever instance last ran create_open_gl_view; each
     * call replaces it.
     */
    public static GLSurf mGLView;
    /**
     * Holds the member-status chooser last shown, so that its item listener can dismiss it after a
     * pick; each set...MemberStatus call overwrites it.
     */
    private AlertDialog statusDialog;
    public int  test_id = 0;
    /**
     * Section-button panel, built on the first InsertItem_Spesific call in OpenGL mode; the null
     * check there keeps it to a single instance.
     */
    public View FunctionView = null;
    /**
     * Month navigation bar for the events list; section buttons remove it and set this to null,
     * which tells onPostAction for code 300 to rebuild it.
     */
    public View NavigateEvent = null;
    /**
     * Button currently drawn with the red background; onPostAction resets it to transparent before
     * marking the next one.
     */
    public View active_view = null;
    /**
     * Content view of the contact-notes dialog; its tag holds the view whose tag JSON receives the
     * notes, read back by dialogClickListener.
     */
    private View lview = null;
    
    /**
     * Passed to VenueOption alongside asite in the constructor.
     */
    static final String site = "apps";
	
	public CafeProfile(final Context acontext, View view, String auserid, String asite, Handler amHandler) {
		super(acontext, view, auserid, asite, site, amHandler);
	}
	
	/**
	 * Sends message 54 with ll_layer as the action view; getUrl reads that view's tag for menuid
	 * and post_ID, so the tag must be a JSONObject. A false return from do_server_action is
	 * reported as busy.
	 */
	public void update_menu(View ll_layer) {
    	if(!do_server_action(54, ll_layer, null)) {
    		showMsg("process busy!");					    			
    	}
    	else {
    		showMsg("Wait...");
    	}
	}
	
	/**
	 * Builds the header view: the time_line layout with its progress bar hidden, holding a square
	 * container as wide as the screen, with the GLSurf inside. On a 1080-pixel-wide display the
	 * container is 1080 by 1080, because height is just the width cast to float and back to int.
	 */
	@Override
	protected View create_open_gl_view() {
		LayoutInflater inflater0 = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater0.inflate(R.layout.time_line, null);	    		
		view.findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
		
         // Create an OpenGL view:
		mGLView = new GLSurf(context);
		// Set renderer: associate renderer class to the glview
		mRenderer = new GLVenue(context);
		// The renderer is stored on the view as well as registered with it, so code holding
		// mGLView can reach the renderer directly.
		mGLView.mRenderer = mRenderer;
		mGLView.setRenderer(mRenderer);			
		// Set render mode: Here we render continuously.
		mGLView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		// Associate-Register msg handler.
		mRenderer.mMsgHandler = mHandler;
		
		// Square container holding the opengl view
		LayoutInflater inflater2 = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View cview = inflater2.inflate(R.layout.new_clock, null);
		LinearLayout ll0 = (LinearLayout)cview.findViewById(R.id.opengl_clock_id);        
        RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The GL view fills its container; the container's own fixed size is set a few lines
        // below.
        ll0.addView(mGLView, lparams);
        // Kept in the inherited viewWidth field as well as used for the container size here.
        viewWidth = context.getResources().getDisplayMetrics().widthPixels;
        int width = viewWidth;
        int height = (int)((float)width);        
        lparams = new RelativeLayout.LayoutParams(viewWidth, height);
        ll0.setLayoutParams(lparams);
        // The clock container goes into the event_list_buttons0 row of the time_line layout, and
        // that layout is the view returned.
        LinearLayout ll1 = (LinearLayout)view.findViewById(R.id.event_list_buttons0);
        ll1.addView(cview);
        
        return view;
    }
    
    /**
     * Inflates the month bar and appends it to TitleView's event_list_buttons0 row; its next and
     * previous areas step the inherited month and year and reload events with code 300. Both
     * handlers change the date before checking bloading and data_loaded, so a click while busy
     * still moves the month even though nothing is reloaded.
     */
    @Override
    public void InitNavigateEvent() {
		LinearLayout ll = (LinearLayout)TitleView.findViewById(R.id.event_list_buttons0);
		LayoutInflater inflater0 = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		NavigateEvent = inflater0.inflate(R.layout.navigate_event, null);
		RelativeLayout prev_month = (RelativeLayout)(NavigateEvent.findViewById(R.id.prev));

		// navigate_event
		RelativeLayout next_month = (RelativeLayout)(NavigateEvent.findViewById(R.id.next));
		next_month.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rolls over the year: month 12 plus one becomes month 1 of the next year. day
				// always goes back to 1 so the date is valid in any month.
				month++;
				if(month > 12) {
					year++;
					month = 1;
				}
				day = 1;
				// Reloads only when no load is running and a previous load has finished;
				// FunctionView must already exist because its event button is flagged green here.
				if(!bloading && data_loaded) {
		    		command_type = 300;
					mode = 0;
					FunctionView.findViewById(R.id.id_event).setBackgroundColor(Color.rgb(0,255,0));								
					if(!do_server_action(300, TitleView, null))
						showMsg("process busy!");
				}
				else showMsg("process busy!");
			}
		});
		
		prev_month.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mirror of the next handler: month 1 minus one becomes month 12 of the previous
				// year.
				month--;
				if(month <= 0) {
					year--;
					month = 12;
				}
				day = 1;
				if(!bloading && data_loaded) {
					command_type = 300;
					FunctionView.findViewById(R.id.id_event).setBackgroundColor(Color.rgb(0,255,0));
					if(!do_server_action(300, TitleView, null))
						showMsg("process busy!");
				}
				else showMsg("process busy!");
			}
		});
		ll.addView(NavigateEvent);
	}	
	
	/**
	 * Adds the share panel only for signed-in users. venue_type_id is read from the passed JSON
	 * into the inherited field, so it also steers setMemberStatus and update_venue_info. Type 2
	 * gets the restaurant layout with an extra menu-share button; any other value gets the generic
	 * layout.
	 */
	@Override
	public void InsertUserInput(final JSONObject jso) {
		if(login_ok) {
			LinearLayout ll = (LinearLayout)TitleView.findViewById(R.id.event_list_buttons0);
			LayoutInflater inflater0 = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			venue_type_id = jso.optInt("venue_type_id");
			if(venue_type_id == 2)
				UserInput = inflater0.inflate(R.layout.share_venue_restaurant, null);
			else UserInput = inflater0.inflate(R.layout.share_something, null);
			AQuery aq = new AQuery(UserInput);
	   	   	DatabaseHandler database = BravivexApplication.getHelper(context);
	   	    SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		   	File dir = BravivexApplication.get_external_path();
		   	// Picture source: the file named in the local database link table under userid plus
		   	// _profile, if that file is still on external storage; otherwise the profile_url
		   	// preference, which defaults to empty.
		   	String filename = database.get_link_file_by_id(userid+"_profile");
		   	String imgUrl = "";
		   	if(filename.length() > 0) {
			   	File src = new File(dir, filename);
			   	if(src.exists())
					   	imgUrl = src.getAbsolutePath();
			   	else imgUrl = myPrefs.getString("profile_url", "");
		   	}
		   	else imgUrl = myPrefs.getString("profile_url", "");
	   	    BitmapAjaxCallback bmp_callback = new BitmapAjaxCallback() {
	   	    	@Override
			   		  public void callback(String url, ImageView iv, Bitmap bitmap, AjaxStatus status) {
		   	    		// A failed load leaves the image view as it was.
		   	    		if(bitmap == null) return;
		   	    		// Only square bitmaps are rounded, with a corner radius of half the width,
		   	    		// so a 200 by 200 image becomes a circle of radius 100; other shapes are
		   	    		// shown unchanged.
		   	    		bitmap = (bitmap.getHeight() == bitmap.getWidth()) ? GLClockDesign.getRoundedCornerBitmap(bitmap, bitmap.getWidth()/2) : bitmap;
			            iv.setImageBitmap(bitmap);
			   		}
	   	    };
			// ratio(1) asks AQuery to give the image view the same height as width.
			bmp_callback.url(imgUrl).animation(-1).ratio(1);
			aq.id(R.id.profile_img).image(bmp_callback);			
			UserInput.findViewById(R.id.id_share_post).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// login_ok is read again at click time rather than relying on the check made
					// when the panel was built; 345 and 346 go through send_message with no view.
					if(login_ok) {
						send_message(345, 0, null);            	
					}
					else {
						showMsg("Please Sign-in");
					}
				}
			});
			  
			UserInput.findViewById(R.id.id_share_event).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(login_ok) {
						send_message(346, 0, null);            	
					}
					else {
						showMsg("Please Sign-in");
					}
				}
			});

			// The menu-share button exists only in the restaurant layout, so its listener is
			// attached only for type 2.
			if(venue_type_id == 2) {
				UserInput.findViewById(R.id.id_share_menu).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						send_message(347, 0, null);            	
					}
				});
			}
			
		  	ll.addView(UserInput);
		}
	}
	
	/**
	 * Maps a message number to a server script URL and, as a side effect, writes the request
	 * parameters into the inherited querystr field; only the URL is returned. A null return, as
	 * for 47, 32 and 10 when the view has no JSON tag, means no request. Numbers not listed go to
	 * VenueOption.
	 */
	@Override
	protected String getUrl(int message, View v) {
		String url = null;
		JSONObject jobj = null;
		switch(message) {
		case 51:
			// Reads mCurrentLocation, so a location must be available before code 51 is issued;
			// list_type records 51 as the current list.
			url = nearby_svr+"apps/sc_functions.php";
			// id_2 is the paging cursor that onPreprocess replaces with the id field of each reply
			// for lists 51 and 53.
			querystr = "function_id="+String.valueOf(51)+
						"&userid="+userid+
						"&venueid="+venue_id+
						"&mode="+String.valueOf(mode)+
						"&id="+String.valueOf(id_2)+
						"&lat="+String.valueOf(mCurrentLocation.getLatitude())+
						"&lng="+String.valueOf(mCurrentLocation.getLongitude());         	
			list_type = message;
			break;
		case 47:
			// The edit form leaves its values under the *_temp keys of the view's tag; free-text
			// fields are URL-encoded, while menu_type and price_unit are appended as they are.
			JSONObject menu_obj = (JSONObject) v.getTag();
			if(menu_obj == null) return null;
			url = nearby_svr+"apps/sc_functions.php";
			querystr = "function_id="+String.valueOf(47)+"&userid="+userid+
							"&menuid="+menu_obj.optString("menuid");
			// UTF-8 is a charset every Java platform must support, so the catch below is not
			// expected to run; if it did, querystr would keep only the fields added so far.
			try {
				String menu_name_temp = java.net.URLEncoder.encode(menu_obj.optString("menu_name_temp"), "UTF-8");		
				querystr += "&menu_name="+menu_name_temp;
				String menu_desc_temp = java.net.URLEncoder.encode(menu_obj.optString("menu_desc_temp"), "UTF-8");
				querystr += "&menu_desc="+menu_desc_temp;
				String sub_category_temp = java.net.URLEncoder.encode(menu_obj.optString("sub_category_temp"), "UTF-8");
				querystr += "&sub_category="+sub_category_temp;
				querystr += "&menu_type="+menu_obj.optString("menu_type_temp");
				querystr += "&price_unit="+menu_obj.optString("price_unit_temp");
			}
			catch (UnsupportedEncodingException e) {}
			break;
			
		case 32:
			JSONObject event_obj = (JSONObject) v.getTag();
			if(event_obj == null) return null;
			url = nearby_svr+"apps/sc_functions.php";
			querystr = "function_id="+String.valueOf(32)+"&userid="+userid +
							"&eventid="+event_obj.optString("menuid");
			try {
				// the event details are built here but not sent
				java.net.URLEncoder.encode(userid, "UTF-8");
				String event_query = "function_id="+String.valueOf(32)+"&userid="+userid;		
				event_query += "&event_name="+java.net.URLEncoder.encode(event_obj.optString("event_name"), "UTF-8");
				event_query += "&event_desc="+java.net.URLEncoder.encode(event_obj.optString("event_desc"), "UTF-8");
				event_query += "&speakers="+java.net.URLEncoder.encode(event_obj.optString("speakers", "UTF-8"));
				event_query += "&duration="+event_obj.optString("duration");
				String date_temp = java.net.URLEncoder.encode(event_obj.optString("start_date"), "UTF-8");
				event_query += "&start_date="+date_temp;
				event_query += "&venueid="+venue_id;
				event_obj.optString("eventid");
			}
			catch (UnsupportedEncodingException e) {}
			break;

		// Same parameters as 51 plus country_code; unlike 51 it leaves list_type unchanged.
		case 26:
 	        url = nearby_svr+"apps/sc_functions.php";
 	        querystr = "function_id="+String.valueOf(26)+"&userid="+userid+
					"&venueid="+venue_id+
					"&mode="+String.valueOf(mode)+
					"&id="+String.valueOf(id_2)+
					"&lat="+String.valueOf(mCurrentLocation.getLatitude())+
					"&lng="+String.valueOf(mCurrentLocation.getLongitude());
 	        querystr+= "&country_code="+country_code;
			break;
			
		// Uses the action view's tag for menuid and post_ID together with the current location;
		// update_menu sends this code.
		case 54:
			jobj = (JSONObject) v.getTag();
			url = nearby_svr+"apps/sc_functions.php";
 	        querystr = "function_id="+String.valueOf(54)+
					"&userid="+userid+"&menuid="+jobj.optString("menuid")+
					"&post_ID="+jobj.optString("post_ID");
			querystr+= "&lat="+String.valueOf(mCurrentLocation.getLatitude())+
					"&lng="+String.valueOf(mCurrentLocation.getLongitude());
			break;
			
		// Event counterpart of 54, keyed by the tag's eventid instead of menuid.
		case 33:
			jobj = (JSONObject) v.getTag();
			url = nearby_svr+"apps/sc_functions.php";
 	        querystr = "function_id="+String.valueOf(33)+
					"&userid="+userid+"&eventid="+jobj.optString("eventid")+
					"&post_ID="+jobj.optString("post_ID");
			querystr+= "&lat="+String.valueOf(mCurrentLocation.getLatitude())+
					"&lng="+String.valueOf(mCurrentLocation.getLongitude());
			break;

		// Rating submission: the tag carries the menu id and the chosen value in set_rating;
		// InsertItems case 10 then redraws the totals from the reply.
		case 10:
			jobj = (JSONObject) v.getTag();
			if(jobj != null) {
				url = nearby_svr+"apps/sc_functions.php";
				querystr = "function_id="+String.valueOf(10)+
								"&userid="+userid+
								"&menuid="+jobj.optString("menuid")+
								"&set_rating="+jobj.optString("set_rating");
			}
			else {
				Log.d("SC","jsonObj=null");			        		
				return null;
			}
			break;

		// The menu list uses a different script whose command parameter is named id, so the paging
		// cursor travels as idd here; list_type records 53.
		case 53:
 	        url = nearby_svr+"actif_functions.php";
 	        querystr = "id="+String.valueOf(53)+"&userid="+userid+
					"&venueid="+venue_id+
					"&mode="+String.valueOf(mode)+
					"&idd="+String.valueOf(id_2);
 	        querystr += "&lat="+String.valueOf(mCurrentLocation.getLatitude())+
					"&lng="+String.valueOf(mCurrentLocation.getLongitude());
 	        querystr+= "&country_code="+country_code;
 	        list_type = message;
  			break;

		// Request (36) and cancel (37) share one query, with the message number itself sent as the
		// command id. venue_contact exists only after the notes dialog stored it; otherwise info
		// is sent empty.
		case 36:
		case 37:
			jobj = (JSONObject) v.getTag();
 	        url = nearby_svr+"actif_functions.php";
 	        querystr = "id="+String.valueOf(message)+"&userid="+userid+
					"&venueid="+jobj.optString("venueid");
			if(jobj.has("venue_contact")) {
				try {
					querystr += "&info="+java.net.URLEncoder.encode(jobj.optString("venue_contact"), "UTF-8");
				}
				catch (UnsupportedEncodingException e) {
					querystr += "&info=";
				}
			}
			else querystr += "&info=";
			querystr += "&administered="+jobj.optString("administered");
  			break;

		default:
			return super.getUrl(message, v);
		}		
		return url;
	}

	/**
	 * Chooses the status picker from the inherited venue_type_id: 2 gets restaurant roles, 1 and 7
	 * mosque roles, and any other value the general roles. The view's tag must be a JSONObject
	 * carrying member_status.
	 */
	@Override
	protected void setMemberStatus(final View ll) {
        final JSONObject jobj = (JSONObject) ll.getTag();
        if(venue_type_id == 2) {
        	setRestaurantMemberRestaurant(ll);
        }
        else if(venue_type_id == 1 || venue_type_id == 7) {
        	setMasjidMemberStatus(ll);
        }
        else setOtherMemberStatus(ll);
	}

	/**
	 * Shared by both buttons of the contact-notes dialog. Yes copies the typed notes into the tag
	 * JSON of the view stored in lview's tag, flags that view's admin_request button green and
	 * sends request 36, whose query then carries the notes as info; No only closes the dialog.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() { 
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	    	switch (which) {
	    	case DialogInterface.BUTTON_POSITIVE: 
	    		try {
					EditText edittext = (EditText) lview.findViewById(R.id.venue_contact);
					View ll = (View)lview.getTag();
					JSONObject jobj = (JSONObject)ll.getTag();
					jobj.put("venue_contact", edittext.getText().toString());
					Button btn = (Button)ll.findViewById(R.id.admin_request);
					btn.setBackgroundColor(Color.rgb(0,255,0));
					// The notes stay in the JSON even when the request cannot start, so a later 36
					// for the same view sends them.
					if(!do_server_action(36, ll, null)) {
						showMsg("process busy!");
					}
					else {
						showMsg("Request to be administrator");
					}    		    	
				} catch (JSONException e) {}        		    	
	    		break;
	    	case DialogInterface.BUTTON_NEGATIVE:
	    		break;
	    	}
	    }    	
	};
	
    /**
     * Shows a single-choice list whose positions map to server status codes: Admin 2, Member 4,
     * Non-Member 0, Sub-Admin 5, Comittee 11, Cashier 8, Owner 9. The current member_status
     * preselects the matching entry and any code not in that list preselects the last one. A pick
     * stores new_member_status in the tag JSON, sends 59 and closes the dialog.
     */
    protected void setOtherMemberStatus(final View ll) {
        final JSONObject jobj = (JSONObject) ll.getTag();
        CharSequence array[] = {" Admin ", " Member ", " Non-Member ", " Sub-Admin ", " Comittee ", " Cashier ", " Owner "};
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	builder.setTitle("Change Member Status?");
    	// optInt yields 0 when member_status is missing, which preselects Non-Member.
    	int status = jobj.optInt("member_status");
    	int item = 0;
    	if(status == 2)
    		item = 0;
    	else if(status == 4)
    		item = 1;
    	else if(status == 0)
    		item = 2;
    	else if(status == 5)
    		item = 3;
    	else if(status == 11)
    		item = 4;
    	else if(status == 8)
    		item = 5;
    	else
    		item = 6;
    	
    	// The listener's item parameter is the tapped position and hides the local preselection
    	// variable of the same name.
    	builder.setSingleChoiceItems(array, item, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int item) {
    			try {
    				switch(item) {
    				case 0:
    					jobj.put("new_member_status", 2);
    					do_server_action(59, ll, null);
    					break;
    				case 1:
    					jobj.put("new_member_status", 4);			    				
						do_server_action(59, ll, null);
    					break;
    				case 2:
    					jobj.put("new_member_status", 0);
    					do_server_action(59, ll, null);
    					break;
    				case 3:
    					jobj.put("new_member_status", 5);			    				
    					do_server_action(59, ll, null);
    					break;
    				case 4:
    					jobj.put("new_member_status", 11);			    				
    					do_server_action(59, ll, null);
    					break;
    				case 5:
    					jobj.put("new_member_status", 8);			    				
    					do_server_action(59, ll, null);
    					break;
    				case 6:
    					jobj.put("new_member_status", 9);			    				
    					do_server_action(59, ll, null);
    					break;
    				}
    			}
    			catch (JSONException e) {}
    			// Runs even when put throws, so the dialog always closes after a tap.
    			statusDialog.dismiss();    					
    		}
    	});
    	// Kept in statusDialog so the listener above can close it.
    	statusDialog = builder.create();		    			
    	statusDialog.show();
    }
    /**
     * Same flow as setOtherMemberStatus with mosque roles: positions 4 to 6 are Imam (10),
     * Comittee (11) and Bilal (12). A current status of 12 is not tested explicitly, falls to the
     * last entry and so still preselects Bilal.
     */
    protected void setMasjidMemberStatus(final View ll) {
        final JSONObject jobj = (JSONObject) ll.getTag();
        CharSequence array[] = {" Admin ", " Member ", " Non-Member ", " Sub-Admin ", " Imam ", " Comittee ", " Bilal "};
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	builder.setTitle("Change Member Status?");
    	int status = jobj.optInt("member_status");
    	int item = 0;
    	if(status == 2)
    		item = 0;
    	else if(status == 4)
    		item = 1;
    	else if(status == 0)
    		item = 2;
    	else if(status == 5)
    		item = 3;
    	else if(status == 10)
    		item = 4;
    	else if(status == 11)
    		item = 5;
    	else
    		item = 6;
    	
    	builder.setSingleChoiceItems(array, item, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int item) {
    			try {
    				switch(item) {
    				case 0:
    					jobj.put("new_member_status", 2);
    					do_server_action(59, ll, null);
    					break;
    				case 1:
    					jobj.put("new_member_status", 4);			    				
						do_server_action(59, ll, null);
    					break;
    				case 2:
    					jobj.put("new_member_status", 0);
    					do_server_action(59, ll, null);
    					break;
    				case 3:
    					jobj.put("new_member_status", 5);			    				
    					do_server_action(59, ll, null);
    					break;
    				case 4:
    					jobj.put("new_member_status", 10);			    				
    					do_server_action(59, ll, null);
    					break;
    				case 5:
    					jobj.put("new_member_status", 11);			    				
    					do_server_action(59, ll, null);
    					break;
    				case 6:
    					jobj.put("new_member_status", 12);			    				
    					do_server_action(59, ll, null);
    					break;
    				}
    			}
    			catch (JSONException e) {}
    			statusDialog.dismiss();    					
    		}
    	});
    	statusDialog = builder.create();		    			
    	statusDialog.show();
    }
    /**
     * Restaurant variant: positions 4 to 6 are Waiter (7), Cashier (8) and Owner (9); the first
     * four match the general list.
     */
    protected void setRestaurantMemberRestaurant(final View ll) {
        final JSONObject jobj = (JSONObject) ll.getTag();
        CharSequence array[] = {" Admin ", " Member ", " Non-Member ", " Sub-Admin ", " Waiter ", " Cashier ", " Owner "};
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	builder.setTitle("Change Member Status?");
    	int status = jobj.optInt("member_status");
    	int item = 0;
    	if(status == 2)
    		item = 0;
    	else if(status == 4)
    		item = 1;
    	else if(status == 0)
    		item = 2;
    	else if(status == 5)
    		item = 3;
    	else if(status == 7)
    		item = 4;
    	else if(status == 8)
    		item = 5;
    	else
    		item = 6;
    	
    	builder.setSingleChoiceItems(array, item, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int item) {
    			try {
    				switch(item) {
    				case 0:
    					jobj.put("new_member_status", 2);
    					do_server_action(59, ll, null);
    					break;
    				case 1:
    					jobj.put("new_member_status", 4);			    				
						do_server_action(59, ll, null);
    					break;
    				case 2:
    					jobj.put("new_member_status", 0);
    					do_server_action(59, ll, null);
    					break;
    				case 3:
    					jobj.put("new_member_status", 5);			    				
    					do_server_action(59, ll, null);
    					break;
    				case 4:
    					jobj.put("new_member_status", 7);			    				
    					do_server_action(59, ll, null);
    					break;
    				case 5:
    					jobj.put("new_member_status", 8);			    				
    					do_server_action(59, ll, null);
    					break;
    				case 6:
    					jobj.put("new_member_status", 9);			    				
    					do_server_action(59, ll, null);
    					break;
    				}
    			}
    			catch (JSONException e) {}
    			statusDialog.dismiss();    					
    		}
    	});
    	statusDialog = builder.create();		    			
    	statusDialog.show();
    }
    
    
	/**
	 * Builds one list row for the given message and tags it with its JSON so click handlers and
	 * later updates can read it back: 26 an event card, 53 a menu entry with rating and price, 51
	 * a menu entry by user. Other messages are built by VenueOption. A JSONException part way
	 * leaves the row partly filled but still returned.
	 */
	@Override
	protected View InsertLayer(int message, final JSONObject jsonObj) {
		LayoutInflater inflater1 = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = null;
		AQuery aq;
		TextView tv;
		switch (message) {
		case 26:
			Log.d("SC", "5...here");
	   		v = inflater1.inflate(R.layout.menu_item_grid, null);
	   		v.setTag(jsonObj); 
		    aq = new AQuery(v);
		    try {		    				    	
				// Arguments are AQuery's memory and file caching flags, a 200-pixel target width
				// and preserved aspect ratio; no picture is requested when url_link is absent.
				if(jsonObj.has("url_link")) aq.id(R.id.profile_img).progress(null).image(jsonObj.getString("url_link"), true, true, 200, 0, null, -1, AQuery.RATIO_PRESERVE);         	    	
		    	aq.id(R.id.tv_cafe_name).text(jsonObj.getString("nickname"));
	  			aq.id(R.id.tv_displayname).text(jsonObj.getString("event_name"));
	  			aq.id(R.id.id_event_desc).text(jsonObj.getString("event_desc"));
	  			aq.id(R.id.user_profile_img).progress(null).image(jsonObj.getString("profile_url"), true, true, 200, 0, null, -1, AQuery.RATIO_PRESERVE);
				tv = (TextView)v.findViewById(R.id.tv_cafe_name);
				tv.setTag(jsonObj);
	    	    // Opens the poster's profile; edit is true only when the row's userid equals the
	    	    // signed-in userid.
	    	    tv.setOnClickListener(new View.OnClickListener() {
	    	    	public void onClick(View v) {
					  	try {
					  		JSONObject json_obj = (JSONObject) v.getTag();
							Intent intent = new Intent(context, com.ixremex.lib.UserProfileActivity.class);		
							intent.putExtra("userid", userid);
							intent.putExtra("profile_id", json_obj.getString("userid"));
				    	    if(json_obj.getString("userid").equals(userid)) {
				    	    	intent.putExtra("edit", true);
				    	    }
				    	    else intent.putExtra("edit", false);
				    	    context.startActivity(intent);
					  	} catch (JSONException e) {}
	    	    	}
				});
			    tv = (TextView)v.findViewById(R.id.tv_displayname);
			    tv.setTag(jsonObj);
	    	    tv.setOnClickListener(new View.OnClickListener() {
	    	    	public void onClick(View v) {	    	    		
	    			    // An empty userid is treated as not signed in, so the event is not opened.
	    			    if(userid.length() == 0) {
	    			    	showMsg("Please sign-in");		    		    	
	    			    	return;
	    			    }
	    				  	try {
	    				  		JSONObject json_obj = (JSONObject) v.getTag();
	    						Intent intent = new Intent(context, com.ixremex.lib.EventActivity.class);		
	    						intent.putExtra("eventid", json_obj.getString("eventid"));
	    						intent.putExtra("userid", userid);
	    						intent.putExtra("venueid", json_obj.getString("venueid"));
							    context.startActivity(intent);
	    					  	} catch (JSONException e) {}
	   	    	    	}
	    			});
			    
      	    } catch (JSONException e) {}
		   	break;
		case 53:
			Log.d("SC", "5...here");
		   	v = inflater1.inflate(R.layout.new_venue_menu, null);
		   	v.setTag(jsonObj); 
		    aq = new AQuery(v);
		    try {		    		
		    	if(jsonObj.has("url_link"))  aq.id(R.id.profile_img).progress(null).image(jsonObj.getString("url_link"), true, true, 200, 0, null, -1, AQuery.RATIO_PRESERVE);
	    	    aq.id(R.id.nickname).text(jsonObj.getString("nickname"));
				aq.id(R.id.user_login).text("@"+jsonObj.getString("user_login"));				
		    	aq.id(R.id.user_motto).text(jsonObj.getString("user_motto"));
				// Shown with two decimals, so 3.666 appears as 3.67, while the RatingBar below
				// receives the same value as a float.
				double rating = jsonObj.getDouble("rating");
				aq.id(R.id.tv_rating_value).text(String.format("%.2f", rating));
				aq.id(R.id.tv_total_rating).text(jsonObj.optString("total_rating"));
      			aq.id(R.id.tv_displayname).text(jsonObj.getString("name"));

				// currency_format from the server is used as the format pattern for the numeric
				// price_unit; with a pattern of %.2f and a price of 12.5 the label is the currency
				// string, a space, then 12.50.
				String priceUnit = String.format(jsonObj.getString("currency_format"), jsonObj.getDouble("price_unit"));
      			aq.id(R.id.price_unit).text(jsonObj.getString("currency")+" "+priceUnit);
				
	        	if(jsonObj.has("profile_url")) aq.id(R.id.user_profile_img).progress(null).image(jsonObj.getString("profile_url"), true, true, 200, 0, null, -1, AQuery.RATIO_PRESERVE);         		    		
			    RatingBar r = (RatingBar)v.findViewById(R.id.ratingBar1);
				rating = jsonObj.getDouble("rating");
				r.setRating((float)rating);
				tv = (TextView)v.findViewById(R.id.nickname);
			  	tv.setTag(jsonObj);
			  	tv.setOnClickListener(new View.OnClickListener() {
			  	    public void onClick(View v) {
					  	try {
					  		JSONObject json_obj = (JSONObject) v.getTag();
							Intent intent = new Intent(context, com.ixremex.lib.UserProfileActivity.class);		
							intent.putExtra("userid", userid);
							intent.putExtra("profile_id", json_obj.getString("userid"));
				    	    if(json_obj.getString("userid").equals(userid)) {
				    	    	intent.putExtra("edit", true);
				    	    }
				    	    else intent.putExtra("edit", false);
				    	    context.startActivity(intent);
					  	} catch (JSONException e) {}
			    	}
				});
			    tv = (TextView)v.findViewById(R.id.tv_displayname);
				tv.setTag(jsonObj);
				// The menu name opens MenuActivity for this row's menuid and venueid.
				tv.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
					  	try {
					  		JSONObject json_obj = (JSONObject) v.getTag();
							Intent intent = new Intent(context, MenuActivity.class);							
							intent.putExtra("menuid", json_obj.getString("menuid"));
							intent.putExtra("userid", userid);
							intent.putExtra("venueid", json_obj.getString("venueid"));
							context.startActivity(intent);
					  	} catch (JSONException e) {}
			    	}
				});

      	    } catch (JSONException e) {}
		   	break;
		case 51:
			// Rows of list 51 use the per-user menu layout; rating text and bar both come from the
			// rating value.
			v = inflater1.inflate(R.layout.my_menu_by_user, null);
			v.setTag(jsonObj);
		    aq = new AQuery(v);
		    try {
			   	if(jsonObj.has("url_link"))  aq.id(R.id.menu_img).progress(null).image(jsonObj.getString("url_link"), true, true, 200, 0, null, -1, AQuery.RATIO_PRESERVE);         	    		    		
				aq.id(R.id.user_name).text(jsonObj.getString("nickname"));
				aq.id(R.id.user_login).text("@"+jsonObj.getString("user_login"));
				double rating = jsonObj.getDouble("rating");
				aq.id(R.id.tv_rating_value).text(String.format("%.2f", rating));
	    	    if(jsonObj.has("profile_url"))  aq.id(R.id.user_img).progress(null).image(jsonObj.getString("profile_url"), true, true, 200, 0, null, -1, AQuery.RATIO_PRESERVE);         		    		
				aq.id(R.id.menu_name).text(jsonObj.getString("name"));
	      		RatingBar r = (RatingBar)v.findViewById(R.id.ratingBar1);
				rating = jsonObj.getDouble("rating");
				r.setRating((float)rating);
				tv = (TextView)v.findViewById(R.id.menu_name);
				tv.setTag(jsonObj);
				tv.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
					  	try {
					  		JSONObject json_obj = (JSONObject) v.getTag();
							Intent intent = new Intent(context, MenuActivity.class);							
							intent.putExtra("menuid", json_obj.getString("menuid"));
							intent.putExtra("userid", userid);
							intent.putExtra("venueid", json_obj.getString("venueid"));
							context.startActivity(intent);
					  	} catch (JSONException e) {}
			    	}
				});
      	    }catch (JSONException e) {
      	    }
		   	break;
		default:
			return super.InsertLayer(message, jsonObj);			
		}
		return v;
	}

	/**
	 * Runs only when OpenGL is off: relabels the rating button as EVENTS with the events count and
	 * makes it open the venue's event list. The list opens editable only when the venue is
	 * bookmarked and member_status is 2; any other combination opens it read-only.
	 */
	@Override
	protected void setCustomView(AQuery aq, JSONObject jsonObj) {
		if(opengl_enabled) return;
       	aq.id(R.id.id_ratings).text(jsonObj.optString("events"));			        		
		aq.id(R.id.id_rating).text("EVENTS");
		Button ratings = (Button)TitleView.findViewById(R.id.id_rating);
		ratings.setTag(jsonObj);
		ratings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(userid.length() == 0) {
					showMsg("Please sign-in");
					return;
				}
				// Ignored while a load is running.
				if(!bloading) {
					try {
						JSONObject json_obj = (JSONObject) v.getTag();
						Intent intent = new Intent(context, com.ixremex.lib.EventListActivity.class);		
						boolean bookmark = json_obj.getBoolean("isbookmark");
						int member_status = json_obj.getInt("member_status");
						intent.putExtra("camera", false);
						if(bookmark && member_status == 2) intent.putExtra("readonly", false);
						else intent.putExtra("readonly", true);
						intent.putExtra("lat", mCurrentLocation.getLatitude());
						intent.putExtra("lng", mCurrentLocation.getLongitude());
						intent.putExtra("userid", userid);
						intent.putExtra("venueid", json_obj.getString("venueid"));
						intent.putExtra("venue_name", json_obj.getString("name"));
						context.startActivity(intent);
					} catch (JSONException e) {}
				}
				
			}
		});
	}
	
	/**
	 * In OpenGL mode builds the section panel once, wires every button and fills the counts from
	 * the item at index; later calls skip it because FunctionView is set. Otherwise it relabels
	 * the menu button for restaurants or ratings and makes it load list 53 or 51 from the
	 * beginning.
	 */
	@Override
	protected void InsertItem_Spesific(int message, AQuery aq, JSONArray array, int index) {
		if (opengl_enabled) {
			if(FunctionView == null) {
				LinearLayout ll = (LinearLayout)TitleView.findViewById(R.id.event_list_buttons0);
				LayoutInflater inflater0 = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);				
				try {
					FunctionView = inflater0.inflate(R.layout.venue_info, null);
					// The map container is screen-wide and a third as tall, for example 1080 by
					// 360 with 10-pixel margins, and is hidden right after sizing.
					int width = context.getResources().getDisplayMetrics().widthPixels;
					int ll_width = width;
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ll_width, ll_width/3);
					params.topMargin = 10;
					params.leftMargin = 10;
					params.rightMargin = 10;
					params.bottomMargin = 10;
					// Management and SMS settings stay visible only for member status 2 or user
					// level 10.
					if(my_user_member_status != 2 && my_user_level != 10) {
						FunctionView.findViewById(R.id.id_manage).setVisibility(View.GONE);
						FunctionView.findViewById(R.id.id_sms_setting).setVisibility(View.GONE);		
					}
					else {
						FunctionView.findViewById(R.id.id_manage).setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent intent = new Intent(context, com.ixremex.lib.ManageUserActivity.class);								   
								intent.putExtra("userid", userid);
								intent.putExtra("venueid", venue_id);
								context.startActivity(intent);
					        }
					 	 });
					
						FunctionView.findViewById(R.id.id_sms_setting).setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent intent = new Intent(context, com.ixremex.lib.SMSNotifyListActivity.class);								   
								intent.putExtra("userid", userid);
								intent.putExtra("venueid", venue_id);
								context.startActivity(intent);
					        }
					 	 });
					}
					// Hidden when doc_stat_enabled is 0; otherwise opens FindDoctorActivity with
					// an APP_ID extra.
					if(doc_stat_enabled == 0) FunctionView.findViewById(R.id.id_appointment).setVisibility(View.GONE);
					else {
						FunctionView.findViewById(R.id.id_appointment).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(context, com.ixremex.lib.FindDoctorActivity.class);								   
								intent.putExtra("userid", userid);
								intent.putExtra("venueid", venue_id);
								intent.putExtra("APP_ID", "actif");
								context.startActivity(intent);							
							}
						});
					}
					FunctionView.findViewById(R.id.map_container).setLayoutParams(params);
					FunctionView.findViewById(R.id.map_container).setVisibility(View.GONE);
					aq = new AQuery(FunctionView);
			   	    DatabaseHandler database = BravivexApplication.getHelper(context);
			   	    try {
			   	    	// Counts are taken as strings from the item at index; a missing key shows
			   	    	// as empty text.
			   	    	aq.id(R.id.id_venue_marker).text(array.getJSONObject(index).optString("bookmarks"));
			   	    	aq.id(R.id.id_venue_follower).text(array.getJSONObject(index).optString("followers"));
			   	    	aq.id(R.id.id_venue_member).text(array.getJSONObject(index).optString("members"));
			   	    	FunctionView.findViewById(R.id.id_bookmark).setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if(login_ok) {
		  							if(!bloading && data_loaded) {
		  								try {
		  									JSONObject json_obj = (JSONObject) TitleView.getTag();
		  									// Bookmark request 22 is sent only when TitleView's
		  									// tag has member_status 0; other statuses only show a
		  									// message about the current standing. The tag is read
		  									// at click time, so updates after the panel was built
		  									// are seen.
		  									if(json_obj.getInt("member_status") == 0) {
		  										command_type = 22;
		  										Log.d("res", json_obj.toString());
			  									FunctionView.findViewById(R.id.id_bookmark).setBackgroundColor(Color.rgb(0,255,0));
												if(!do_server_action(22, TitleView, null))
													showMsg("process busy!");
		  									}
		  									else if(json_obj.getInt("member_status") == 1) {
		  										showMsg("Please cancel admin request!");
		  									}
		  									else if(json_obj.getInt("member_status") == 4) showMsg("Your are member!");
		  									else showMsg("Your are admin!");
		  								} catch (JSONException e) { Log.d("MM", e.getMessage()); }
		  							}				
		  							else showMsg("process busy!");
								}
								else mRenderer.showMsg("Please Sign-in!");
			    	    	}
						 });
	
			   	    	FunctionView.findViewById(R.id.id_follow).setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if(login_ok) {
									if(!bloading && data_loaded) {
						    			// Setting NavigateEvent to null after removing it makes
						    			// the next events load rebuild the month bar.
						    			command_type = 150;
										mode = 0;
										if(NavigateEvent != null) {
							    			LinearLayout ll = (LinearLayout)TitleView.findViewById(R.id.event_list_buttons0);
							    			ll.removeView(NavigateEvent);
							    		}
							    		NavigateEvent = null;
						    			list_type = command_type;
						    			FunctionView.findViewById(R.id.id_follow).setBackgroundColor(Color.rgb(0,255,0));
										if(!do_server_action(150, TitleView, null))							
											showMsg("process busy!");
									}
									else showMsg("process busy!");
								}
								else showMsg("Please sign-in!");
					        }
					 	 });
	
			   	    	FunctionView.findViewById(R.id.id_direction).setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// Directions use the venue coordinates from TitleView's tag and
								// need neither sign-in nor an idle loader.
								JSONObject json_obj = (JSONObject) TitleView.getTag();
								NavigateRoute(json_obj.optDouble("lat"), json_obj.optDouble("lng"));
							}								 
			   	    	 });

			   	    	FunctionView.findViewById(R.id.id_venue_order).setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
		    					if(login_ok) {
		    						Intent intent = new Intent(context, com.ixremex.lib.OrderActivity.class);
		    						intent.putExtra("venueid", venue_id);
		    						intent.putExtra("userid", userid);
		    						context.startActivity(intent);
		    					}
		    					else showMsg("Please Sign-in!");
							}
						});
			   	    	
			   	    	// Unlike the other sections, events keep the month bar in place;
			   	    	// onPostAction adds one if none exists.
			   	    	FunctionView.findViewById(R.id.id_event).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(!bloading && data_loaded) {
									command_type = 300;
									mode = 0;
									list_type = command_type;
									FunctionView.findViewById(R.id.id_event).setBackgroundColor(Color.rgb(0,255,0));
									if(!do_server_action(300, TitleView, null))
										showMsg("process busy!");
								}
								else showMsg("process busy!");
							}
						});
			   	    	FunctionView.findViewById(R.id.id_banner).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(!bloading && data_loaded) {
									command_type = 304;
									mode = 0;
									if(NavigateEvent != null) {
										LinearLayout ll = (LinearLayout)TitleView.findViewById(R.id.event_list_buttons0);
										ll.removeView(NavigateEvent);
									}
									NavigateEvent = null;
									list_type = command_type;
									FunctionView.findViewById(R.id.id_banner).setBackgroundColor(Color.rgb(0,255,0));
									if(!do_server_action(304, TitleView, null))
										showMsg("process busy!");
								}
								else showMsg("process busy!");
							}
			   	    	});

			   	    	FunctionView.findViewById(R.id.id_home).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(!bloading && data_loaded) {
									// Home also calls Clear before loading, which events, banner
									// and committee do not, so its list starts empty.
									command_type = 11;
									list_type = command_type;
									if(NavigateEvent != null) {
										LinearLayout ll = (LinearLayout)TitleView.findViewById(R.id.event_list_buttons0);
										ll.removeView(NavigateEvent);
									}
									NavigateEvent = null;
									mode = 0;
									Clear();
									FunctionView.findViewById(R.id.id_home).setBackgroundColor(Color.rgb(0,255,0));
									if(!do_server_action(command_type, TitleView, null))
										showMsg("process busy!");
								}						
								else showMsg("process busy!");
							}
			   	    	});

			   	    	FunctionView.findViewById(R.id.id_committee).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(!bloading && data_loaded) {
									command_type = 301;
									list_type = command_type;
									mode = 0;
									if(NavigateEvent != null) {
										LinearLayout ll = (LinearLayout)TitleView.findViewById(R.id.event_list_buttons0);
										ll.removeView(NavigateEvent);
									}
									NavigateEvent = null;
									FunctionView.findViewById(R.id.id_committee).setBackgroundColor(Color.rgb(0,255,0));
									if(!do_server_action(command_type, TitleView, null))
										showMsg("process busy!");
								}						
								else showMsg("process busy!");
							}
			   	    	});
			   	    	
			   	    	// Member, marker, follower and menu buttons also record their code in
			   	    	// init_cmd and clear the list before loading.
			   	    	FunctionView.findViewById(R.id.id_venue_member_control).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(!bloading && data_loaded) {
									command_type = 41;
									init_cmd = command_type;
									list_type = command_type;						
									mode = 0;
									if(NavigateEvent != null) {
										LinearLayout ll = (LinearLayout)TitleView.findViewById(R.id.event_list_buttons0);
										ll.removeView(NavigateEvent);
									}
									NavigateEvent = null;
									mode = 0;
									Log.d("venue", "clear list");
									Clear();
									FunctionView.findViewById(R.id.id_venue_member_control).setBackgroundColor(Color.rgb(0,255,0));
									if(!do_server_action(command_type, TitleView, null))
										showMsg("process busy!");
								}				
								else showMsg("process busy!");
							}
						});
		   	    	
			   	    	FunctionView.findViewById(R.id.id_venue_marker_control).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(!bloading && data_loaded) {
									command_type = 40;
									init_cmd = command_type;
									list_type = command_type;
									if(NavigateEvent != null) {
										LinearLayout ll = (LinearLayout)TitleView.findViewById(R.id.event_list_buttons0);
										ll.removeView(NavigateEvent);
									}
									NavigateEvent = null;
									mode = 0;
									Log.d("venue", "clear list");
									Clear();
									FunctionView.findViewById(R.id.id_venue_marker_control).setBackgroundColor(Color.rgb(0,255,0));
									if(!do_server_action(command_type, TitleView, null))
										showMsg("process busy!");
								}						
								else showMsg("process busy!");
							}
						});
		   	    	
			   	    	FunctionView.findViewById(R.id.id_venue_follower_control).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(!bloading && data_loaded) {
									command_type = 302;
									init_cmd = command_type;
									list_type = command_type;
									if(NavigateEvent != null) {
										LinearLayout ll = (LinearLayout)TitleView.findViewById(R.id.event_list_buttons0);
										ll.removeView(NavigateEvent);
									}
									NavigateEvent = null;
									mode = 0;
									Log.d("venue", "clear list");
									Clear();
									FunctionView.findViewById(R.id.id_venue_follower_control).setBackgroundColor(Color.rgb(0,255,0));
									if(!do_server_action(command_type, TitleView, null))
										showMsg("process busy!");
								}						
								else showMsg("process busy!");
							}
						});
		   	    	
			   	    	FunctionView.findViewById(R.id.id_menu).setOnClickListener(new View.OnClickListener() { 
			   	    		@Override 
			   	    		public void onClick(View v) { 
			   	    			if(!bloading && data_loaded) { 
			   	    				command_type = 53; 
			   	    				init_cmd = command_type; 
			   	    				list_type = command_type; 
			   	    				if(NavigateEvent != null) { 
			   	    					LinearLayout ll = (LinearLayout)TitleView.findViewById(R.id.event_list_buttons0); 
			   	    					ll.removeView(NavigateEvent); 
			   	    				} 
			   	    				NavigateEvent = null; mode = 0; 
			   	    				Log.d("venue", "clear list"); Clear(); 
			   	    				FunctionView.findViewById(R.id.id_menu).setBackgroundColor(Color.rgb(0,255,0)); 
			   	    				if(!do_server_action(command_type, TitleView, null)) showMsg("process busy!"); 
			   	    			} 
			   	    			else showMsg("process busy!"); 
			   	    		}
			   	    	});
			   	    	
						// The button carries TitleView as its tag so its handler can read the
						// venue JSON from there at click time.
						Button btn = (Button) FunctionView.findViewById(R.id.admin_request);
				  		btn.setTag(TitleView);
				  		TextView tv = (TextView) FunctionView.findViewById(R.id.id_suggest_info);
				  		
				  		JSONObject json_obj = (JSONObject) TitleView.getTag();
				  		// A non-member who has not bookmarked the venue gets no request button;
				  		// update_venue_info shows it again once the venue is bookmarked.
				  		if(my_user_member_status == 0) {
				  			if(json_obj.optBoolean("isbookmark")) {
			   	    			tv.setText(context.getResources().getString(R.string.suggest_admin));							    			
				  			}
				  			else FunctionView.findViewById(R.id.admin_request).setVisibility(View.GONE);
				  		}
				  		if(my_user_member_status == 4) {
				  			btn.setText("MEMBER");
				  			btn.setBackgroundResource(R.drawable.button_bg_highlight);
							FunctionView.findViewById(R.id.request_info).setVisibility(View.GONE);
				  		}
				  		else if(my_user_member_status == 3) {
				  			btn.setText("BLOCKED");
				  			btn.setBackgroundResource(R.drawable.button_bg_highlight);
							FunctionView.findViewById(R.id.request_info).setVisibility(View.GONE);
				  		}
				  		else if(my_user_member_status == 2) {
				  			btn.setText("ADMIN");
				  			btn.setBackgroundResource(R.drawable.button_bg_highlight);
							FunctionView.findViewById(R.id.request_info).setVisibility(View.GONE);
				  		}
				  		else if(my_user_member_status == 1) {
				  			// Status 1 is a pending request, so the button offers cancellation,
				  			// worded for membership when administered is above 0 and for
				  			// administration otherwise.
				  			if(json_obj.optInt("administered") > 0)
				  				btn.setText("CANCEL MEMBER REQUEST");
				  			else btn.setText("CANCEL ADMIN REQUEST");
				  			btn.setBackgroundResource(R.drawable.button_bg_highlight);
				  		}
				  		else if(my_user_member_status == 0) {
				  			// For status 0 the label is MEMBER REQUEST when administered is above
				  			// 0, ADMIN REQUEST when user_level is 0, and otherwise keeps the
				  			// layout's own text.
				  			if(json_obj.optInt("administered") > 0)
				  				btn.setText("MEMBER REQUEST");
				  			else if(json_obj.optInt("user_level") == 0)
				  				btn.setText("ADMIN REQUEST");
				  			btn.setBackgroundResource(R.drawable.button_bg_transparent);
				  		}
				  		
						btn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Log.d("venue", "clicked!");
								if(!bloading && data_loaded) {
									View ll = (View) v.getTag();
									try {
										JSONObject json_obj = (JSONObject) ll.getTag();
										// Status 0 starts a request: it is refused when both
										// administered and my_user_level are 0, asks for notes
										// first when require_contact is 1, and otherwise sends 36
										// at once. Status 1 sends cancel 37; any other status only
										// reports the current standing. A missing key throws and
										// is only logged.
										if(json_obj.getInt("member_status") == 0) {
											if(json_obj.getInt("administered") == 0 && json_obj.getInt("my_user_level") == 0) {
												showMsg("You do not have the privilege to do the request!");
												return;
											}
											if(json_obj.getInt("require_contact") == 1) {
												AlertDialog.Builder builder = new AlertDialog.Builder(context);	
												LayoutInflater inflater0 = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
												// Kept in a field because dialogClickListener,
												// shared by every such dialog, reads the notes and
												// the target view from it.
												lview = inflater0.inflate(R.layout.admin_request, null);
												lview.setTag(ll);
												TextView tv = (TextView)lview.findViewById(R.id.mosque_name);												
												tv.setText(json_obj.optString("name"));
																				
												builder.setView(lview);
												builder.setMessage("Please provide notes!")
												.setPositiveButton("Yes", dialogClickListener)
												.setNegativeButton("No", dialogClickListener).show();
											}
											else {
												// Without the notes step the button is flagged green
												// and 36 sent at once; the message names membership
												// when administered is above 0.
												v.setBackgroundColor(Color.rgb(0,255,0));
												if(!do_server_action(36, ll, null)) {
													showMsg("process busy!");
												}
												else {
													if(json_obj.getInt("administered") > 0) {
														showMsg("Request to be member");
													}
													else showMsg("Request to be administrator");
												}
											}
										}
										else {
											if(json_obj.getInt("member_status") == 1) {
												v.setBackgroundColor(Color.rgb(0,255,0));
												if(!do_server_action(37, ll, null)) {
													showMsg("process busy!");
												}
												else {
													if(json_obj.getInt("administered") > 0) {
														showMsg("Cancel Request to be member");
													}
													else showMsg("Cancel Request to be administrator");
												}
											}
											else {
												if(json_obj.getInt("member_status") == 2)
													showMsg("Already administered");
												else if(json_obj.getInt("member_status") == 4)
													showMsg("Already member!");
												else showMsg("Blocked!");
											}
										}
									} catch (JSONException e) {Log.d("venue_0", e.getMessage());}
								}								
							}
						});
				  		
			   	    } catch(JSONException e) {Log.d("venue_1", e.getMessage()); }
			   		// Reached even when the JSON block above failed, since its exception is caught
			   		// inside; only an InflateException from the layout skips adding the panel.
			   		ll.addView(FunctionView);
				}
				catch(InflateException e) {}
			}		
		}
		else {
			try {
				// venue_type is read as a string here, not venue_type_id; getString throws for a
				// missing key and leaves the button unwired.
				if(array.getJSONObject(index).getString("venue_type").equals("restaurant")) {
					aq.id(R.id.id_menus).text(array.getJSONObject(index).optString("menus"));			        		
					Button menus = (Button)TitleView.findViewById(R.id.menu_id);
    				menus.setOnClickListener(new View.OnClickListener() {
    					public void onClick(View v) {
    						if(!bloading) {		    			
    							Clear();
    							list_type = 53;
    							// Resetting last_index to -1 and id_2 to 0 makes the next reply
    							// render from position 0 and request the first page.
    							last_index = -1;	    			
    							mode = 0;		
    							id_2 = 0;						
    							// Only one button stays highlighted: the previous ll_but goes
    							// transparent before this one is marked.
    							if(ll_but != null) {
    				   	    		ll_but.setBackgroundResource(R.drawable.button_bg_transparent);
    							}
    							ll_but = (Button)v;
    				   	    	ll_but.setBackgroundResource(R.drawable.button_bg_highlight);
    				   	    	TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
     							if(!do_server_action(list_type, null, null))									 		
    							showMsg("process busy!");
    						}
    					}
    				});
				}
				else {
					aq.id(R.id.menu_id).text("RATING");
					aq.id(R.id.id_menus).text(array.getJSONObject(index).optString("ratings"));			        		
					Button menus = (Button)TitleView.findViewById(R.id.menu_id);
    				menus.setOnClickListener(new View.OnClickListener() {
    					public void onClick(View v) {
    						if(!bloading) {		    			
    							Clear();
    							// Non-restaurant venues show ratings in the same slot and load
    							// list 51 instead.
    							list_type = 51;
    							last_index = -1;	    			
    							mode = 0;		
    							id_2 = 0;						
    							if(ll_but != null) {
    				   	    		ll_but.setBackgroundResource(R.drawable.button_bg_transparent);
    							}
    							ll_but = (Button)v;
    				   	    	ll_but.setBackgroundResource(R.drawable.button_bg_highlight);
    				   	    	TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
     							if(!do_server_action(list_type, null, null))									 		
    							showMsg("process busy!");
    						}
    					}
    				});			        		
				}
			}
			catch(JSONException e) {}
		}
		
	}
	
	/**
	 * After VenueOption's handling, marks the section button for the finished command red and
	 * returns the previously marked one to transparent; codes without a case leave both markers
	 * alone.
	 */
	@Override
	protected void onPostAction(int message, final View v, boolean bProgress) {
		super.onPostAction(message, v, bProgress);
  		switch(message) {
  		case 300:
  			// The month bar is rebuilt if a section button removed it.
  			if(NavigateEvent == null)
  				InitNavigateEvent();
  			// Calendar months are zero-based, so month 1 is set as 0; the label uses the MMMM,
  			// yyyy pattern, a full month name, a comma and the four-digit year, in the default
  			// locale.
  			Calendar calendar = Calendar.getInstance();
  		    calendar.set(year, month-1, day);
  		    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMMM, yyyy");
  		    String cdate = simpleDateFormat.format(calendar.getTime());
  		    ((TextView)(NavigateEvent.findViewById(R.id.id_month))).setText(cdate);
  		    if(active_view != null) 
  		        active_view.setBackgroundResource(R.drawable.button_bg_transparent);
  			if(FunctionView != null) {
  				active_view = FunctionView.findViewById(R.id.id_event);
          		active_view.setBackgroundResource(R.drawable.button_bg_red);
  			}
  			break;
  		case 304:
  			if(active_view != null) 
  		        active_view.setBackgroundResource(R.drawable.button_bg_transparent);
  			if(FunctionView != null) {
  				active_view = FunctionView.findViewById(R.id.id_banner);
          		active_view.setBackgroundResource(R.drawable.button_bg_red);
  			}
  			break;
	  	case 301:	
	  		if(active_view != null) 
		        active_view.setBackgroundResource(R.drawable.button_bg_transparent);
			if(FunctionView != null) {
				active_view = FunctionView.findViewById(R.id.id_committee);
          		active_view.setBackgroundResource(R.drawable.button_bg_red);
			}
  			break;
  		case 41:
  			if(active_view != null) 
		        active_view.setBackgroundResource(R.drawable.button_bg_transparent);
			if(FunctionView != null) {
				active_view = FunctionView.findViewById(R.id.id_venue_member_control);
          		active_view.setBackgroundResource(R.drawable.button_bg_red);
			}
  			break;
  		case 40:
  			if(active_view != null) 
		        active_view.setBackgroundResource(R.drawable.button_bg_transparent);
			if(FunctionView != null) {
				active_view = FunctionView.findViewById(R.id.id_venue_marker_control);
          		active_view.setBackgroundResource(R.drawable.button_bg_red);
			}
  			break;
  		case 302:
  			if(active_view != null) 
		        active_view.setBackgroundResource(R.drawable.button_bg_transparent);
          	active_view = FunctionView.findViewById(R.id.id_venue_follower_control);
          	active_view.setBackgroundResource(R.drawable.button_bg_red);
  			break;
  		case 53:
  			if(active_view != null) 
		        active_view.setBackgroundResource(R.drawable.button_bg_transparent);
			if(FunctionView != null) {
	  			active_view = FunctionView.findViewById(R.id.id_menu);
	  			active_view.setBackgroundResource(R.drawable.button_bg_red);
			}
			break;
  		case 11:
  			if(active_view != null) 
		        active_view.setBackgroundResource(R.drawable.button_bg_transparent);
			if(FunctionView != null) {
		  		active_view = FunctionView.findViewById(R.id.id_home);
		  		active_view.setBackgroundResource(R.drawable.button_bg_red);
			}
  			break;
  		}
	}
	
	/**
	 * Refreshes the panel from venue JSON: labels the venue type, shows committee for types 1 and
	 * 7 and menu and order for type 2, then syncs follow and bookmark state. next_cmd becomes 11
	 * for every listed type except 1 and 7; for those and for unlisted values it keeps its
	 * previous value.
	 */
	@Override
     void update_venue_info(JSONObject jobj) {		  		 
		Log.d("venue", "member_status:"+my_user_member_status);
  		// Every refresh starts with these three hidden so a changed type never leaves a button
  		// from the old one visible.
  		FunctionView.findViewById(R.id.id_committee).setVisibility(View.GONE);
  		FunctionView.findViewById(R.id.id_menu).setVisibility(View.GONE);
  		FunctionView.findViewById(R.id.id_venue_order).setVisibility(View.GONE);
		 switch(venue_type_id) {
		 case 0:
			 ((TextView) FunctionView.findViewById(R.id.venue_type)).setText("");
			 next_cmd = 11;
			 break;
		 case 1:
			 ((TextView) FunctionView.findViewById(R.id.venue_type)).setText("Mosque");
	  		 FunctionView.findViewById(R.id.id_committee).setVisibility(View.VISIBLE);
	  		 break;
		 case 2:
			 ((TextView) FunctionView.findViewById(R.id.venue_type)).setText("Restaurant");
	  		 FunctionView.findViewById(R.id.id_menu).setVisibility(View.VISIBLE);
	  		 FunctionView.findViewById(R.id.id_venue_order).setVisibility(View.VISIBLE);
	  		 next_cmd = 11;
			 break;
		 case 3:
			 ((TextView) FunctionView.findViewById(R.id.venue_type)).setText("Restaurant");
			 next_cmd = 11;
			 break;
		 case 4:
			 ((TextView) FunctionView.findViewById(R.id.venue_type)).setText("Supermarket");
			 next_cmd = 11;
			 break;
		 case 5:
			 ((TextView) FunctionView.findViewById(R.id.venue_type)).setText("Government");
			 next_cmd = 11;
			 break;
		 case 6:
			 ((TextView) FunctionView.findViewById(R.id.venue_type)).setText("Hospital");
			 next_cmd = 11;
			 break;
		 case 7:
			 ((TextView) FunctionView.findViewById(R.id.venue_type)).setText("Surau");
	  		 FunctionView.findViewById(R.id.id_committee).setVisibility(View.VISIBLE);
			 break;
		 case 10:
			 ((TextView) FunctionView.findViewById(R.id.venue_type)).setText("Other");
			 next_cmd = 11;
			 break;
		 }
		 boolean bfollow;
  		 // Following shows the share panel, built once through InsertUserInput; unfollowing
  		 // removes it and nulls UserInput so a later follow rebuilds it. Without isfollowing in
  		 // the JSON nothing here changes.
  		 if(jobj.has("isfollowing")) {
  			 bfollow = jobj.optBoolean("isfollowing");
         	 if(bfollow) {
         		 FunctionView.findViewById(R.id.id_follow).setBackgroundResource(R.drawable.button_bg_highlight);
         		 if(UserInput == null) {
         			InsertUserInput(jobj);
         		 }
         		 Log.d("vprofile", "bfollow:5");
         	 }
         	 else {
         		 FunctionView.findViewById(R.id.id_follow).setBackgroundResource(R.drawable.button_bg_transparent);
         		 if(UserInput != null) {
         			LinearLayout ll = (LinearLayout)TitleView.findViewById(R.id.event_list_buttons0);
         			ll.removeView(UserInput);
         		 }
         		 UserInput = null;
         	 }
         	 Log.d("vprofile", "bfollow:"+String.valueOf(bfollow));
  		 }
  		 else Log.d("vprofile", "isfollowing:false");
  		 
  		 if(jobj.has("isbookmark")) {
			  if(jobj.optBoolean("isbookmark")) {
				  // For a bookmarked venue the label names the user's role; status 0 and any
				  // unlisted code show Bookmark, and for 0 the request button and admin suggestion
				  // also appear.
				  if(my_user_member_status == 4)
					  ((TextView)FunctionView.findViewById(R.id.id_bookmark_text)).setText("Member");
				  else if(my_user_member_status == 8)
					  ((TextView)FunctionView.findViewById(R.id.id_bookmark_text)).setText("Cashier");
				  else if(my_user_member_status == 10)
					  ((TextView)FunctionView.findViewById(R.id.id_bookmark_text)).setText("Imam");
				  else if(my_user_member_status == 11)
					  ((TextView)FunctionView.findViewById(R.id.id_bookmark_text)).setText("Committee");
				  else if(my_user_member_status == 12)
					  ((TextView)FunctionView.findViewById(R.id.id_bookmark_text)).setText("Bilal");
				  else if(my_user_member_status == 7)
					  ((TextView)FunctionView.findViewById(R.id.id_bookmark_text)).setText("Waiter");
				  else if(my_user_member_status == 3)
				  	  ((TextView)FunctionView.findViewById(R.id.id_bookmark_text)).setText("Blocked");
				  else if(my_user_member_status == 2)
				  	  ((TextView)FunctionView.findViewById(R.id.id_bookmark_text)).setText("Admin");
				  else if(my_user_member_status == 5)
					  ((TextView)FunctionView.findViewById(R.id.id_bookmark_text)).setText("Sub-Admin");
				  else if(my_user_member_status == 9)
					  ((TextView)FunctionView.findViewById(R.id.id_bookmark_text)).setText("Owner");
				  else {
					  ((TextView)FunctionView.findViewById(R.id.id_bookmark_text)).setText("Bookmark");
					  if(my_user_member_status == 0) {
						  FunctionView.findViewById(R.id.admin_request).setVisibility(View.VISIBLE);
						  ((TextView) FunctionView.findViewById(R.id.id_suggest_info)).setText(context.getResources().getString(R.string.suggest_admin));		  					  
					  }
				  }
				  // Highlighted whenever isbookmark is true, whatever the role label.
				  FunctionView.findViewById(R.id.id_bookmark).setBackgroundResource(R.drawable.button_bg_highlight);
			  }
			  else {
				  // Not bookmarked: a non-member sees the bookmark suggestion and no request
				  // button.
				  FunctionView.findViewById(R.id.id_bookmark).setBackgroundResource(R.drawable.button_bg_transparent);
				  if(my_user_member_status == 0) {
					  ((TextView) FunctionView.findViewById(R.id.id_suggest_info)).setText(context.getResources().getString(R.string.suggest_bookmark));
					  FunctionView.findViewById(R.id.admin_request).setVisibility(View.GONE);
				  }
			  }
  		 }
  		 else {
  			// Without isbookmark the button is drawn unbookmarked but labels keep their current
  			// text.
  			FunctionView.findViewById(R.id.id_bookmark).setBackgroundResource(R.drawable.button_bg_transparent);
  		 }
	}
	
	// overwrite methods
	@Override
	protected void InsertItems(int message, final View resource, final JSONArray response, final int cnt) {		
		// Applies one reply element, response at cnt, to an existing row in resource: 47 merges
		// edited menu fields into the row's JSON and redraws it, 54 hands the element to
		// softnetclass.update_header, 10 refreshes the ratings, and 36 and 37 store the new
		// membership status. 53, 51 and all other codes use VenueOption's handling.
		switch (message) {
		case 53:
			super.InsertItems(message, resource, response, cnt);
			break;
		case 47:
			AQuery aq = new AQuery(resource);
			JSONObject menu_obj;
			try {
				menu_obj = (JSONObject) resource.getTag();
				menu_obj.put("name", response.getJSONObject(cnt).optString("name"));
				menu_obj.put("menu_desc", response.getJSONObject(cnt).optString("menu_desc"));
		    	menu_obj.put("menu_category", response.getJSONObject(cnt).optString("menu_category"));
		    	menu_obj.put("sub_category", response.getJSONObject(cnt).optString("sub_category"));
		    	menu_obj.put("price_unit", response.getJSONObject(cnt).optString("price_unit"));
		    	// Redrawn with the row's own currency_format; price_unit was just stored as a
		    	// string and getDouble parses it back into a number.
		    	String priceUnit = String.format(menu_obj.getString("currency_format"), menu_obj.getDouble("price_unit"));
				aq.id(R.id.price_unit).text(menu_obj.getString("currency")+" "+priceUnit);    		
		  		aq.id(R.id.profile_name).text(menu_obj.optString("name"));
		  		aq.id(R.id.menu_desc).text(menu_obj.optString("menu_desc"));
	    		aq.id(R.id.menu_category_id).text(menu_obj.optString("menu_category")+" - "+menu_obj.optString("sub_category"));						        	    	
			} catch (JSONException e) {
			}				
			break;
		case 54:
			try{		        						
				softnetclass.update_header(resource, response.getJSONObject(cnt), 450);
			}
			catch(JSONException e)  {}
			break;	
	  	case 10:    	
			try {
				JSONObject jobj = (JSONObject) resource.getTag();
				// The reply's values overwrite the row JSON so later reads of the tag see the new
				// rating and total.
				jobj.put("myrating", response.getJSONObject(cnt).getDouble("myrating"));
				jobj.put("rating", response.getJSONObject(cnt).getDouble("rating"));
				int tot_rating = response.getJSONObject(cnt).getInt("total_rating");
				jobj.put("total_rating", tot_rating);
				aq = new AQuery(resource);
				aq.id(R.id.tv_total_rating).text(jobj.getString("total_rating"));
				// Two decimals, so a rating of 4.5 shows as 4.50.
				aq.id(R.id.tv_rating_value).text(String.format("%.2f", jobj.getDouble("rating")));
		        RatingBar r = (RatingBar)(resource.findViewById(R.id.ratingBar1));
		        r.setRating((float)jobj.getDouble("rating"));
			}
			catch (JSONException e) {}
			break;
	  	case 36:
	  	case 37:
			try {
				// Replaces the inherited my_user_member_status as well as the tag's copy, so later
				// reads of either see the new standing.
				my_user_member_status = response.getJSONObject(cnt).getInt("member_status");
				String text;
				Button btn = (Button) resource.findViewById(R.id.admin_request);
				// Status 1 is a pending request and the button offers to cancel; 0 returns to
				// ADMIN REQUEST; 2 and 4 show the granted role; any other code is shown as
				// BLOCKED.
				if(my_user_member_status == 1) {
			  		btn.setBackgroundResource(R.drawable.button_bg_highlight);
			  		JSONObject orig_obj = (JSONObject) resource.getTag();
			  		orig_obj.put("member_status", my_user_member_status);
					if(orig_obj.getInt("administered") > 0)
						text = "MEMBER CANCEL REQUEST";
					else text = "ADMIN CANCEL REQUEST";	
					btn.setText(text);
				}
				else if(my_user_member_status == 0) {
			  		btn.setBackgroundResource(R.drawable.button_bg_transparent);
			  		JSONObject orig_obj = (JSONObject) resource.getTag();
			  		orig_obj.put("member_status", my_user_member_status);
					text = "ADMIN REQUEST";	
					btn.setText(text);
				}
				else if(my_user_member_status == 2) {
					JSONObject orig_obj = (JSONObject) resource.getTag();
					orig_obj.put("member_status", my_user_member_status);
			  		btn.setBackgroundResource(R.drawable.button_bg_highlight);
					text = "ADMINISTERED";	
					btn.setText(text);
				}
				else if(my_user_member_status == 4) {
					JSONObject orig_obj = (JSONObject) resource.getTag();
					orig_obj.put("member_status", my_user_member_status);
			  		btn.setBackgroundResource(R.drawable.button_bg_highlight);
					text = "MEMBER";	
					btn.setText(text);
				}
				else {
					JSONObject orig_obj = (JSONObject) resource.getTag();
					orig_obj.put("member_status", my_user_member_status);
			  		btn.setBackgroundResource(R.drawable.button_bg_highlight);
					text = "BLOCKED";	
					btn.setText(text);
				}
			} catch (JSONException e) {}			
			break;
		case 51:
			super.InsertItems(message, resource, response, cnt);
			break;
		default:
			super.InsertItems(message, resource, response, cnt);
		}
	}
	
	/**
	 * For lists 51 and 53 stores the reply's id as the next paging cursor and decides the progress
	 * flag: with bProgress false, mode 0 or 1 yields true and any other mode keeps false; a true
	 * input stays true. A reply without id throws before that decision and the input is returned
	 * unchanged. Other codes use VenueOption's logic.
	 */
	@Override
    protected boolean onPreprocess(int message, View v, JSONObject response, boolean bProgress) {
		switch(message) {
		case 51:
		case 53:
	    	try {
	    		id_2 = response.getInt("id");
				if(mode == 0 && !bProgress) bProgress = true;
				if(mode == 1 && !bProgress) return true;
			} catch (JSONException e) {}
	    	break;
		default:
			bProgress = super.onPreprocess(message, v, response, bProgress);
			break;
		}
    	return bProgress;
	}

	/**
	 * Adds one row of up to three post thumbnails starting at pos and records the last item drawn
	 * in last_index, so positions already shown are skipped. With an array of 5 and pos 3 only two
	 * items remain, so horiz_grid2 is used, its cells get items 3 and 4, and last_index ends at 4;
	 * a later call with pos 3 or 4 returns at once.
	 */
	@Override
	protected void insertLayerList1(final JSONArray array, final int pos) {		 
		if(pos <= last_index) {			  
		   	return;
		}
		
		LayoutInflater inflater0 = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v1;
		int idx = array.length(); 

		// Three or more items from pos onward pick the three-cell layout, exactly two the two-cell
		// one, and one the single cell.
		if(idx > pos + 2) {
			v1 = inflater0.inflate(R.layout.horiz_grid3, null);
		}
		else if(array.length() > pos + 1)
			v1 = inflater0.inflate(R.layout.horiz_grid2, null);
		else {
			v1 = inflater0.inflate(R.layout.horiz_grid1, null);
		} 
		try {
			Log.d("SC", array.getJSONObject(pos).optString("url_link"));
			View v0 = getFirstView(v1);
			ImageView poster = (ImageView)v0.findViewById(R.id.post_image);
			poster.setTag(array.getJSONObject(pos));
			AQuery aq = new AQuery(v0); 
			aq.id(R.id.post_image).progress(null).image(array.getJSONObject(pos).optString("url_link"), true, true, 200, 0, null, -1, AQuery.RATIO_PRESERVE);         	    		
			// Each thumbnail opens PostActivity for its post_ID; optInt gives 0 when the key is
			// missing.
			poster.setOnClickListener(new View.OnClickListener() {
		    	public void onClick(View v) {
		    		JSONObject json_obj = (JSONObject) v.getTag();
					Intent intent = new Intent(context, com.ixremex.lib.PostActivity.class);						
					intent.putExtra("post_ID", json_obj.optInt("post_ID"));
					intent.putExtra("userid", userid);
				    context.startActivity(intent);			        
		       }
			 });

			// Advanced after each cell is filled, so a JSON error part way leaves it at the last
			// completed cell.
			last_index = pos;
			if(pos + 1 < array.length()) {
				v0 = getSecondView(v1);
				poster = (ImageView)v0.findViewById(R.id.post_image);
				poster.setTag(array.getJSONObject(pos+1));
				aq = new AQuery(v0);
				aq.id(R.id.post_image).progress(null).image(array.getJSONObject(pos+1).optString("url_link"), true, true, 200, 0, null, -1, AQuery.RATIO_PRESERVE);         	    		
				last_index = pos + 1;
				poster.setOnClickListener(new View.OnClickListener() {
			    	public void onClick(View v) {
			    		JSONObject json_obj = (JSONObject) v.getTag();
						Intent intent = new Intent(context, com.ixremex.lib.PostActivity.class);						
						intent.putExtra("post_ID", json_obj.optInt("post_ID"));
						intent.putExtra("userid", userid);
					    context.startActivity(intent);			        
			       }
				 }); 
			}
			if(pos + 2 < array.length()) {
				v0 = getThirdView(v1);
				poster = (ImageView)v0.findViewById(R.id.post_image);
				poster.setTag(array.getJSONObject(pos+2));
				aq = new AQuery(v0); 
				aq.id(R.id.post_image).progress(null).image(array.getJSONObject(pos+2).optString("url_link"), true, true, 200, 0, null, -1, AQuery.RATIO_PRESERVE);         	    		
				last_index = pos + 2;
				poster.setOnClickListener(new View.OnClickListener() {
			    	public void onClick(View v) {
			    		JSONObject json_obj = (JSONObject) v.getTag();
						Intent intent = new Intent(context, com.ixremex.lib.PostActivity.class);						
						intent.putExtra("post_ID", json_obj.optInt("post_ID"));
						intent.putExtra("userid", userid);
					    context.startActivity(intent);			        
			        }
				 }); 
			}
		} catch (JSONException e) {}
		// In mode 2 with more than two children the row goes just before the last child; in any
		// other case it is appended at the end.
		if(mode == 2) {
			if(rl.getChildCount() > 2)
				rl.addView(v1, rl.getChildCount()-1);
			else rl.addView(v1, rl.getChildCount());
		}
		else rl.addView(v1, rl.getChildCount());
	}
}
