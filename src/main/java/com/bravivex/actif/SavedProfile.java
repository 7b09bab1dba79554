/*
 * Shows one user's profile in a scrolling list: a header with counts and a follow button, and tabs
 * that load that user's posts, followers, following, bookmarks, ratings, events, venues or menus
 * from the server. Each server command is a number. getUrl turns it into the endpoint and fills
 * the shared querystr field, and InsertItems or InsertLayer then applies the JSON answer for the
 * same number. InsertItems edits views that already exist, while InsertLayer builds new rows.
 * Several fields carry state across calls: following, requested and access_denied for the follow
 * button; list_type, mode, id_2 and last_index for paging; active_view and new_user_level for
 * level changes. The header answer (command 18) has to arrive before the rest, because it sets
 * access_denied, the user levels and the TitleView tag that later handlers read. Once it arrives,
 * onPostAction starts the first posts load (command 102), which needs a known location.
 */
package com.bravivex.actif;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.MyScrollView;
import com.bravivex.lib.genericScroller;
import com.ixremex.lib.CafeActivity;
import com.ixremex.lib.EventActivity;
import com.ixremex.lib.MenuActivity;
import com.ixremex.lib.PostActivity;
import com.ixremex.lib.BravivexClass;
import com.ixremex.lib.UserProfileActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends genericScroller. Every request goes through the inherited do_server_action or
 * do_svr_action, and each answer comes back through the overridden hooks below, keyed by command
 * number.
 */
public class SavedProfile extends genericScroller{
	/**
	 * Used only in the constructor to build dialog1, the profile picture menu.
	 */
	private AlertDialog.Builder builder;
	/**
	 * Local database helper. add_following and delete_following keep its copy of followed users in
	 * step with what the server reports.
	 */
	private DatabaseHandler mOpenHelper;
	/**
	 * Helper built with this scroller. update_header draws post and menu headers, and setLike
	 * applies the result of a like toggle.
	 */
	public BravivexClass softnetclass;
	/**
	 * Whether the viewer follows the profile in the header. It is set from the answers to commands
	 * 18 and 19. When no row view is given, getUrl uses it to choose follow=1 or follow=0.
	 */
	private boolean following=false;
	/**
	 * The tab button that is highlighted now. Each tab click turns it back to transparent before
	 * highlighting the new one, so only one tab looks selected.
	 */
	private Button ll_but=null;
	/**
	 * Sent as country_code with commands 25, 52 and 62 to 65.
	 */
	public String country_code="MY";
	/**
	 * The highlighted one of the two style selectors (id_photo and id_timeline). It is replaced on
	 * each selector click. It starts null and is set to id_photo when the header loads.
	 */
	private LinearLayout ll_linear=null;
	/**
	 * Sent with command 102. In InsertItems, 0 sends each 102 item to the three-wide grid in
	 * insertLayerList1, and any other value gives it to the superclass. It starts at 1.
	 */
	private int list_style=1;
	/**
	 * The picture menu entries. Their order gives the item index the dialog listener switches on:
	 * 0 camera, 1 gallery, 2 display name.
	 */
	private String[] items;
	private ArrayAdapter<String> adapter;
	/**
	 * The viewer's own level, taken from the command 18 answer. Together with user_level it
	 * decides whether follower rows get a clickable level button.
	 */
	private int my_user_level=0;
	/**
	 * The level of the profile shown, from command 18. The header label reads 10 as Super User, 9
	 * Gold, 5 Silver, 3 Bronze, and anything else as Normal.
	 */
	private int user_level=0;
	/**
	 * The level picked in selectLevel (9, 5, 3 or 0). getUrl adds it as user_level for command 58.
	 */
	private int new_user_level=0;
	/**
	 * The follower row whose level is being changed. It is set just before selectLevel opens, and
	 * getUrl command 58 reads the target user_id from its tag, so it must be set before that
	 * request is made.
	 */
	private View active_view=null;
	/**
	 * Set true by the command 18 answer when the profile is not the viewer's own, is not followed,
	 * and has user_mode 1. Nothing in this class sets it back to false. While true, the posts,
	 * follower, following, photo and timeline clicks are ignored, and the follow button sends a
	 * request (85) instead of a toggle (19).
	 */
	private boolean access_denied = false;
	/**
	 * The user whose profile is shown. It starts as the id passed to the constructor and is sent
	 * as profile_id by most commands.
	 */
	public String profile_id;
	/**
	 * Whether a follow request is pending, from the answers to commands 18 and 85. It switches the
	 * follow label to REQUESTED when the viewer does not follow yet.
	 */
	private boolean requested = false;
	private AlertDialog dialog1;
	/**
	 * The answer array of the last command 62. onPreAction stores it, and onPostAction forwards a
	 * 62 message only when it is non-null.
	 */
	public JSONArray jarray=null;
	/**
	 * Search text, added as txt for commands 62 to 65.
	 */
	public String searchtxt="";
    /**
     * Path segment for commands 62 to 65 and 103. Every other command uses the fixed "apps"
     * segment.
     */
    public String site="apps";
    /**
     * The level choice dialog. It is kept in a field so the item listener can dismiss it after it
     * sends the request.
     */
    private AlertDialog levelDialog;
	
	/**
	 * Passes the scroll view and the big_frame layout found inside appFragView to the superclass.
	 * It sets init_cmd to 102, the posts list command, and starts profile_id as the same id given
	 * to super as the user id. It builds the picture menu once and keeps it as dialog1.
	 */
	public SavedProfile(final Context context,View appFragView, String auserid,String nearby_svr){
		super(context,appFragView,(MyScrollView) appFragView.findViewById(R.id.fragment_scroll_id),(LinearLayout) appFragView.findViewById(R.id.big_frame),auserid,nearby_svr);
		softnetclass=new BravivexClass(context,true,this);
		init_cmd=102;
		mOpenHelper = SolatApplication.getHelper(context);
		profile_id=auserid;
		items = new String[] {"Camera","Gallery","Display name"};
        adapter = new ArrayAdapter<String>(context, android.R.layout.select_dialog_item, items);
        builder = new AlertDialog.Builder(context);
        builder.setTitle("Set a profile picture");
        // Maps the tapped entry to an action. Camera posts handler message 600, gallery posts 601,
        // and display name calls send_message(602). Inside this anonymous listener, this refers to
        // the listener, so that object is what the handler receives as msg.obj.
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int item) {
           	// Closes the menu before dispatching, so the camera or gallery screen that the handler
           	// may open does not sit under a still-open dialog.
           	dialog.dismiss();
               if (item==0){
           		if (mHandler!=null){
           			 Message msg = new Message();
                       msg.what = 600;
                       msg.obj = this;
                       mHandler.sendMessage(msg);
           		}
           	}
               else if (item==1){
           			 Message msg = new Message();
                       msg.what = 601;
                       msg.obj = this;
                       mHandler.sendMessage(msg);
           	}
               else if (item==2){
            	   send_message(602,null,null);
               }
           }
        });
        // Created once and reused. The profile image listeners attached in the command 18 handler
        // show it only when edited is true.
        dialog1 = builder.create();
	}	
	
	@Override
    protected boolean firstload_cond(){
		return  !bfirst_loaded && !bloading && profile_id!=null && mCurrentLocation!=null;
	}
	
	@Override
    public void LocationChanged(final Location loc){
    	mCurrentLocation=loc;
		if (!location_changed_loaded){
			location_changed_loaded=true;
			bfirst_loaded=false;
			data_loaded=false;
			firstLoad();
		}
	}
	
    /**
     * Sends command 54 for a post row whose tag JSON holds menuid and post_ID. It shows "Wait..."
     * when do_server_action accepts the request and "process busy!" when it returns false.
     */
    public void update_menu(View obj){
    	if (!do_server_action(54, obj,null))
		   showMsg("process busy!");
		 else  showMsg("Wait...");
    }
    
    /**
     * Same pattern as update_menu but with command 34, which sends venueid in place of menuid.
     */
    public void update_menu_by_venue(View obj){
    	if (!do_server_action( 34, obj,null))
		   showMsg("process busy!");
		 else  showMsg("Wait...");
    }
    
    /**
     * The inflated report dialog view. Its tag is the venue row view, and that row's tag is the
     * venue JSON. It is a single field, so opening a second report dialog replaces it.
     */
    private View venue_reporting;
    /**
     * Handles both report dialog buttons. Only the positive button does anything: it reads the
     * chosen reason and the comment, builds the request and sends command 60.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
	     public void onClick(DialogInterface dialog, int which) {

	         switch (which){
	         case DialogInterface.BUTTON_POSITIVE:
	        	RadioGroup radioSexGroup = (RadioGroup) venue_reporting.findViewById(R.id.radioReport);
	        	int id= radioSexGroup.getCheckedRadioButtonId();
	        	View radioButton = radioSexGroup.findViewById(id);
	        	// Takes the reason as the checked button's position among the group's children,
	        	// not its view id. For example, the third radio button gives reportid=2. With
	        	// nothing checked the position comes out as -1, and that value is sent.
	        	int radioId = radioSexGroup.indexOfChild(radioButton);
	        	EditText et=(EditText) venue_reporting.findViewById(R.id.report_comment);
	        	// An empty comment stops the request and only shows a prompt. A comment of any
	        	// length goes on to the request.
	        	if (et.getText().toString().length()>0){
	        	View obj=(View) venue_reporting.getTag();
	        	try{
	        		String value =  URLEncoder.encode(et.getText().toString(), "UTF-8");
	        		JSONObject jsonObj = (JSONObject)obj.getTag();
	        		// The query has to be built here, because getUrl case 60 only sets the URL.
	        		// For example, venueid 17, the second reason and the comment "closed" give
	        		// function_id=60&userid=…&venueid=17&reportid=1&comment=closed.
	        		querystr="function_id="+String.valueOf(60)+"&userid="+userid+"&venueid="+jsonObj.optString( "venueid")+"&reportid="+radioId+"&comment="+value;
				 do_server_action( 60, obj,null);
	        	}catch(UnsupportedEncodingException err){}
	        	}
	        	else{
	        		showMsg("Please enter comment!");
	        	}
	             break;

	         case DialogInterface.BUTTON_NEGATIVE:
	             break;
	         }
	     }
	 };
    
	 /**
	  * Opens the report dialog for one venue row. obja is the row view, and it is stored as the
	  * tag of the inflated dialog so the positive button can reach the venue JSON through two
	  * getTag calls.
	  */
	 void reportVenue(View obja){
		 JSONObject jsonObj = (JSONObject) obja.getTag();
		 AlertDialog.Builder builder = new AlertDialog.Builder(context);
		 builder.setTitle("Select item and explain...");
	   venue_reporting=((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.venue_reporting, null);
	   venue_reporting.setTag(obja);
	    builder.setView(venue_reporting)
		       .setPositiveButton("Yes", dialogClickListener)
		       .setNegativeButton("No", dialogClickListener).show();
	 }
	
	
	@Override
    protected String getUrl(int cmd,View obj){
    	String url=null;
    	switch(cmd){
    	// Post edit. The title and content are URL-encoded because they are free text. The ids and
    	// target_id come from the row tag as they are.
    	case 9:
			{
		    	JSONObject jsonObj = (JSONObject) obj.getTag();
		    	if (jsonObj==null){
		    		Log.d("SC", "jsonObj=null");
					return null;
		    	}
				 try {
					 url=nearby_svr+"apps/sc_functions.php";
					 querystr="function_id="+String.valueOf(9)+"&userid="+userid+"&post_id="+jsonObj.optString( "post_ID");
					String value =  URLEncoder.encode(jsonObj.optString("post_title"), "UTF-8");
					querystr+="&post_title="+value;
					value =  URLEncoder.encode(jsonObj.optString("post_content"), "UTF-8");
					querystr+="&post_content="+value;
					querystr+="&target_id="+jsonObj.optString( "target_id");
				} catch (UnsupportedEncodingException e) {}
				break;
			}
    	// Sends a rating for menuid, with the value in the row tag's set_rating.
    	case 10:
		{
	    	JSONObject jsonObj = (JSONObject) obj.getTag();
	    	if (jsonObj==null){
	    		Log.d("SC", "jsonObj=null");
				return null;
	    	}
			 url=nearby_svr+"apps/sc_functions.php";
			 querystr="function_id="+String.valueOf(10)+"&userid="+userid+"&menuid="+jsonObj.optString( "menuid")+
					 "&set_rating="+jsonObj.optString( "set_rating");
			break;
		}
    	// Menu edit. It sends the *_temp values from the row tag. When the answer arrives,
    	// InsertItems case 47 copies the saved values into the normal keys.
    	case 47:
    	{
    		JSONObject jsonObj = (JSONObject) obj.getTag();
    		if (jsonObj==null) return null;
    		 url=nearby_svr+"apps/sc_functions.php";
    		 querystr="function_id="+String.valueOf(47)+"&userid="+userid+"&menuid="+jsonObj.optString( "menuid");
				try {
				String value =  URLEncoder.encode(jsonObj.optString("menu_name_temp"), "UTF-8");
    			querystr+="&menu_name="+value;
				value =  URLEncoder.encode(jsonObj.optString("menu_desc_temp"), "UTF-8");
    			querystr+="&menu_desc="+value;
				value =  URLEncoder.encode(jsonObj.optString("sub_category_temp"), "UTF-8");
    			querystr+="&sub_category="+value;
    			querystr+="&menu_type="+jsonObj.optString("menu_type_temp");
    			querystr+="&price_unit="+jsonObj.optString("price_unit_temp");
				} catch (UnsupportedEncodingException e) {}
    			break;
    	}
    	// Like toggle. It sends the opposite of the row's islike: islike true gives like=0, and a
    	// missing or false islike gives like=1.
    	case 1:
    	{
    		JSONObject jsonObj = (JSONObject) obj.getTag();
    		if (jsonObj==null){
    			Log.d("SC", "jsonObj=null");
    			return null;}
    		 url=nearby_svr+"apps/sc_functions.php";
    		 querystr="function_id="+String.valueOf(1)+"&userid="+userid+"&post_id="+jsonObj.optString("post_ID");
    		 if (!jsonObj.optBoolean("islike")) {
    			 querystr+="&like=1";
    		 }
    		 else{
    			 querystr+="&like=0";
    		 }
    		 break;
    	}
    	// Profile text edit for profile_id. The new nickname and motto come URL-encoded from obj's
    	// tag JSON.
    	case 35:
    	{
    		 JSONObject jsonObj = (JSONObject) obj.getTag();
    		 url=nearby_svr+"apps/sc_functions.php";
    		 querystr="function_id="+String.valueOf(35)+"&userid="+userid+"&profile_id="+profile_id;
    		 try {
    		 querystr+="&nickname="+URLEncoder.encode(jsonObj.optString("nickname"), "UTF-8");
    		 querystr+="&user_motto="+URLEncoder.encode(jsonObj.optString("user_motto"), "UTF-8");
    		 } catch (UnsupportedEncodingException e) {}
    		 break;
    	}
    	// Follow toggle. With no view it targets the header profile and flips the following field:
    	// following false gives follow=1. With a row view it targets the tag's user_id and flips
    	// the tag's isfollowing.
    	case 19:
    	{
    		if (obj==null){
    			url=nearby_svr+"apps/sc_functions.php";
       		 querystr="function_id="+String.valueOf(19)+"&userid="+userid+"&profile_id="+profile_id;
       		 if (!following) {
       			 querystr+="&follow=1";
       		 }
       		 else{
       			 querystr+="&follow=0";
       		 }
    		}else{
    		url=nearby_svr+"apps/sc_functions.php";
    		 JSONObject jsonObj = (JSONObject) obj.getTag();
    		boolean isfollowing=jsonObj.optBoolean( "isfollowing");
    		 querystr="function_id="+String.valueOf(19)+"&userid="+userid+"&profile_id="+jsonObj.optString( "user_id");
    		 if (!isfollowing) {
    			 querystr+="&follow=1";
    		 }
    		 else{
    			 querystr+="&follow=0";
    		 }
    		}
    		 break;
    		 }
    	// Same parameters as command 19 under function 85. The follow listeners send it for
    	// profiles whose access is restricted (header with access_denied, or a row with user_mode
    	// 1) that are not followed yet. The answer sets the requested flag.
    	case 85:
     	{
     		if (obj==null){
     			url=nearby_svr+"apps/sc_functions.php";
        		 querystr="function_id="+String.valueOf(85)+"&userid="+userid+"&profile_id="+profile_id;
        		 if (!following) {
        			 querystr+="&follow=1";
        		 }
        		 else{
        			 querystr+="&follow=0";
        		 }
     		}else{
     		url=nearby_svr+"apps/sc_functions.php";
     		 JSONObject jsonObj = (JSONObject) obj.getTag();
     		boolean isfollowing=jsonObj.optBoolean( "isfollowing");
     		 querystr="function_id="+String.valueOf(85)+"&userid="+userid+"&profile_id="+jsonObj.optString( "user_id");
     		 if (!isfollowing) {
     			 querystr+="&follow=1";
     		 }
     		 else{
     			 querystr+="&follow=0";
     		 }
     		}
     		 break;
     		 }
    	// Fetches the header data for profile_id. Its answer sets levels, follow state and
    	// access_denied, and then starts the first posts load.
    	case 18:
    	{
    		 url=nearby_svr+"apps/sc_functions.php";
    		 querystr="function_id="+String.valueOf(18)+"&userid="+userid+"&profile_id="+profile_id;
    		 break;
    	}
    	// Follower list. mode and id_2 carry the paging position that onPreprocess updates from
    	// each answer. No location is sent.
    	case 4: {
        	this.command_id=4;
        	url=nearby_svr+"apps/sc_functions.php";
        	querystr="function_id="+String.valueOf(command_id)+"&userid="+userid+"&profile_id="+profile_id
        			+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(id_2);
        	this.list_type=cmd;
        	break;
        }
    	// Following list. Same paging parameters as command 4.
    	case 5: {
        	this.command_id=5;
        	url=nearby_svr+"apps/sc_functions.php";
        	querystr="function_id="+String.valueOf(command_id)+"&userid="+userid+"&profile_id="+profile_id
        			+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(id_2);
        	this.list_type=cmd;
        	break;
        }
    	// Bookmark toggle for the venue in the row tag. It sends the opposite of isbookmark, which
    	// InsertItems case 22 writes back after each answer.
    	case 22:
    	{
    		 url=nearby_svr+"apps/sc_functions.php";
    		 JSONObject jsonObj = (JSONObject) obj.getTag();
    		boolean isbookmark=jsonObj.optBoolean( "isbookmark");
    		 querystr="function_id="+String.valueOf(22)+"&userid="+userid+"&venueid="+jsonObj.optString( "venueid");
    		 if (!isbookmark) {
    			 querystr+="&bookmark=1";
    		 }
    		 else{
    			 querystr+="&bookmark=0";
    		 }
    		 break;
    	}
    	 // Posts list, with location and list_style. mCurrentLocation must not be null here, which
    	 // firstload_cond checks before the first load.
    	 case 102:{
    		 this.command_id=cmd;
        	url=nearby_svr+"apps/sc_functions.php";
        	querystr="function_id="+String.valueOf(command_id)+"&userid="+userid+"&profile_id="+profile_id
        			+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(id_2);
        	querystr+="&lat="+String.valueOf(mCurrentLocation.getLatitude());
        	querystr+="&lng="+String.valueOf(mCurrentLocation.getLongitude());
        	querystr+="&list_style="+String.valueOf(list_style);
        	this.list_type=cmd;
        	break;
    	 }
    	 // Menus list. It sends the location and country_code along with the paging fields.
    	 case 52:{
        	url=nearby_svr+"apps/sc_functions.php";
        	querystr="function_id="+String.valueOf(52)+"&userid="+userid+"&profile_id="+profile_id
        			+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(id_2);
        	querystr+="&lat="+String.valueOf(mCurrentLocation.getLatitude());
        	querystr+="&lng="+String.valueOf(mCurrentLocation.getLongitude());
        	querystr+="&country_code="+this.country_code;
        	this.list_type=cmd;
        	break;
    	 }
    	 // Refreshes one post's menu data. The tag gives menuid and post_ID, and the current
    	 // coordinates are added.
    	 case 54:{
    		 JSONObject jsonObj = (JSONObject) obj.getTag();
            	url=nearby_svr+"apps/sc_functions.php";
            	querystr="function_id="+String.valueOf(54)+"&userid="+userid+"&menuid="+jsonObj.optString( "menuid")+"&post_ID="+jsonObj.optString( "post_ID");
            	querystr+="&lat="+String.valueOf(mCurrentLocation.getLatitude());
            	querystr+="&lng="+String.valueOf(mCurrentLocation.getLongitude());
        		 break;
        	}	
        // Same refresh as 54, but keyed by the venue. It sends venueid and post_ID with
        // coordinates.
        case 34:{
    		JSONObject jsonObj = (JSONObject) obj.getTag();
        	url=nearby_svr+"apps/sc_functions.php";
           	querystr="function_id="+String.valueOf(34)+"&userid="+userid+"&venueid="+jsonObj.optString( "venueid")+"&post_ID="+jsonObj.optString( "post_ID");
           	querystr+="&lat="+String.valueOf(mCurrentLocation.getLatitude());
           	querystr+="&lng="+String.valueOf(mCurrentLocation.getLongitude());
    		 break;
    	}
    	// Bookmarked venues list, paged with the location.
    	case 23: {
        	this.command_id=cmd;
        	url=nearby_svr+"apps/sc_functions.php";
        	querystr="function_id="+String.valueOf(command_id)+"&userid="+userid+"&profile_id="+profile_id
        			+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(id_2);
        	querystr+="&lat="+String.valueOf(mCurrentLocation.getLatitude());
        	querystr+="&lng="+String.valueOf(mCurrentLocation.getLongitude());
        	this.list_type=cmd;
        	break;
        }
    	// Ratings list, paged with the location.
    	case 24: {
        	this.command_id=cmd;
        	url=nearby_svr+"apps/sc_functions.php";
        	querystr="function_id="+String.valueOf(command_id)+"&userid="+userid+"&profile_id="+profile_id
        			+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(id_2);
        	querystr+="&lat="+String.valueOf(mCurrentLocation.getLatitude());
        	querystr+="&lng="+String.valueOf(mCurrentLocation.getLongitude());
        	this.list_type=cmd;
        	break;
        }
    	// Events list, paged with the location and country_code.
    	case 25: {
        	url=nearby_svr+"apps/sc_functions.php";
        	querystr="function_id="+String.valueOf(25)+"&userid="+userid+"&profile_id="+profile_id
        			+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(id_2);
        	querystr+="&lat="+String.valueOf(mCurrentLocation.getLatitude());
        	querystr+="&lng="+String.valueOf(mCurrentLocation.getLongitude());
        	querystr+="&country_code="+this.country_code;
        	this.list_type=cmd;
        	break;
        }
    	
    	// Level change. It reads the target user from active_view's tag instead of obj, and the
    	// level from new_user_level. Both are set in selectLevel's listener and the status button
    	// click.
    	case 58:
    	{
    		 url=nearby_svr+"apps/sc_functions.php";
    		 JSONObject jsonObj = (JSONObject) this.active_view.getTag();
    		 querystr="function_id="+String.valueOf(58)+"&userid="+userid+"&profile_id="+jsonObj.optString( "user_id")+"&user_level="+this.new_user_level;
    		 break;
    	}
    	
    	case 60:
    	{
    		 // the query string is prepared by the report dialog
    		 url=nearby_svr+"apps/sc_functions.php";
    		 break;
    	}
    	
    	 // Search commands, which share one query built from searchtxt. mode and id are fixed at
    	 // 0, so these requests always ask for the first page. Without a location the method
    	 // returns null.
    	 case 62:
	    case 63:
	    case 64:
	    case 65:
		     {
		    	 if(mCurrentLocation==null) return null;
		    	 url=nearby_svr+this.site+"/sc_functions.php";
		        	querystr="function_id="+String.valueOf(cmd)+"&userid="+userid+"&txt="+this.searchtxt+"&mode="+String.valueOf(0)+"&id="+String.valueOf(0);
		        	querystr+="&lat="+String.valueOf(mCurrentLocation.getLatitude());
		        	querystr+="&lng="+String.valueOf(mCurrentLocation.getLongitude());
		        	querystr+="&country_code="+this.country_code;
		        	break;
		     }
        // Sends the post id from the row tag. When the answer arrives, InsertItems case 103 takes
        // the row out of the list.
        case 103:
		{
	    	JSONObject jsonObj = (JSONObject) obj.getTag();
	    	if (jsonObj==null){
	    		Log.d("SC", "jsonObj=null");
				return null;
	    	}
			 url=nearby_svr+site+"/sc_functions.php";
			 querystr="function_id="+String.valueOf(103)+"&userid="+userid+"&post_id="+jsonObj.optString( "post_ID");
			break;
		}
    	
    	// Asks to make a venue public. When the answer has STATUS 1, InsertItems case 69 swaps the
    	// row's buttons.
    	case 69:
     	{
    		 JSONObject jso=(JSONObject)obj.getTag();
     		 url=nearby_svr+"apps/sc_functions.php";
     		 querystr="function_id="+String.valueOf(69)+"&userid="+userid+"&venueid="+jso.optString( "venueid");
     		 break;
     	}
    	// Asks to remove a venue. When the answer has STATUS 1, InsertItems case 70 takes the row
    	// out of the list.
    	case 70:
     	{
    		 JSONObject jso=(JSONObject)obj.getTag();
     		 url=nearby_svr+"apps/sc_functions.php";
     		 querystr="function_id="+String.valueOf(70)+"&userid="+userid+"&venueid="+jso.optString( "venueid");
     		 break;
     	}	
    	// Venues list, paged with the location.
    	case 71: {
        	this.command_id=cmd;
        	url=nearby_svr+"apps/sc_functions.php";
        	querystr="function_id="+String.valueOf(command_id)+"&userid="+userid+"&profile_id="+profile_id
        			+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(id_2);
        	querystr+="&lat="+String.valueOf(mCurrentLocation.getLatitude());
        	querystr+="&lng="+String.valueOf(mCurrentLocation.getLongitude());
        	this.list_type=cmd;
        	break;
        }	
            default:
            	break;
    	}
    	
    	return url;
    }
	
	 /**
	  * Lays out posts three to a row, starting at index. Each call fills up to three cells and
	  * moves last_index forward, so the calls for the indexes it already used return at once. For
	  * example, with 5 posts, index 0 fills cells 0 to 2 and sets last_index 2. Indexes 1 and 2
	  * return early, and index 3 uses the two-cell layout for posts 3 and 4.
	  */
	 void insertLayerList1(final JSONArray json,final int index){
	    	LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    	if (index<=last_index) return;
		    	View view1=null;
		    	// Picks the layout from how many posts are left: three or more use horiz_grid3,
		    	// two use horiz_grid2, and one uses horiz_grid1.
		    	if (json.length()>index+2)
		    	view1=inflater.inflate(R.layout.horiz_grid3, null);
		    	else if (json.length()>index+1)
		    		view1=inflater.inflate(R.layout.horiz_grid2, null);
		    	else view1=inflater.inflate(R.layout.horiz_grid1, null);
		    	try{
		    		Log.d("SC", json.getJSONObject(index).optString( "url_link"));
		    		
		    		View child=super.getFirstView(view1);
		    		ImageView iv=(ImageView) child.findViewById(R.id.post_image);
		    		iv.setTag(json.getJSONObject(index));
		    		AQuery aQuery1=new AQuery(child);
		        	// AQuery loads the image with memory and file caching and a target width of
		        	// 200. A ratio of Float.MAX_VALUE keeps the image's own aspect ratio.
		        	aQuery1.id(R.id.post_image).progress(null).image(json.getJSONObject(index).optString( "url_link"), true, true, 200, 0, null,-1,Float.MAX_VALUE);
		        	// Moved forward after each cell rather than once per row. If a JSONException
		        	// stops the row partway, the cells already placed are not built again.
		        	last_index=index;
		    		// Each cell's tag is its own post JSON, so the shared listener shape opens
		    		// PostActivity for the post that was tapped.
		    		iv.setOnClickListener(new View.OnClickListener() {
		    			 @Override
		    			 public void onClick(View v) {
		    				 JSONObject jsonObj = (JSONObject) v.getTag();
		    			 Intent intent = new Intent(context,PostActivity.class);
	           			 intent.putExtra("post_ID", jsonObj.optInt( "post_ID"));
	           			 intent.putExtra("userid", userid);
	           			 context.startActivity(intent);}});
		    		
		    		if (index+1<json.length()){
		    		child=super.getSecondView(view1);
		    		iv=(ImageView) child.findViewById(R.id.post_image);
		    		iv.setTag(json.getJSONObject(index+1));
		    		AQuery aQuery2=new AQuery(child);
		    		aQuery2.id(R.id.post_image).progress(null).image(json.getJSONObject(index+1).optString( "url_link"), true, true, 200, 0, null,-1,Float.MAX_VALUE);
		    		last_index=index+1;
		    		iv.setOnClickListener(new View.OnClickListener() {
		    			 @Override
		    			 public void onClick(View v) {
		    				 JSONObject jsonObj = (JSONObject) v.getTag();
		    			 Intent intent = new Intent(context,PostActivity.class);
	           			 intent.putExtra("post_ID", jsonObj.optInt( "post_ID"));
	           			 intent.putExtra("userid", userid);
	           			 context.startActivity(intent);}});
		    		}
		    		if (index+2<json.length()){
		    		child=super.getThirdView(view1);
		    		iv=(ImageView) child.findViewById(R.id.post_image);
		    		iv.setTag(json.getJSONObject(index+2));
		    		AQuery aQuery3=new AQuery(child);
		    		aQuery3.id(R.id.post_image).progress(null).image(json.getJSONObject(index+2).optString( "url_link"), true, true, 200, 0, null,-1,Float.MAX_VALUE);
		    		iv.setOnClickListener(new View.OnClickListener() {
		    			 @Override
		    			 public void onClick(View v) {
		    				 JSONObject jsonObj = (JSONObject) v.getTag();
		    			 Intent intent = new Intent(context,PostActivity.class);
	           			 intent.putExtra("post_ID", jsonObj.optInt( "post_ID"));
	           			 intent.putExtra("userid", userid);
	           			 context.startActivity(intent);}});
		    		last_index=index+2;
		    		}
		    	}catch(JSONException err){}
		    	// In mode 2, when the list has more than two children, the new row goes just
		    	// before the last child, so that child stays at the bottom. For example, with 4
		    	// children the row is inserted at position 3. Otherwise the row is appended.
		    	if (this.mode==2){
	    			if (this.rl.getChildCount()>2){
				    	 this.rl.addView(view1, this.rl.getChildCount()-1);
				    			}
	    			else
	    				this.rl.addView(view1, this.rl.getChildCount());
				    	
		    	}
		    	else
		    	this.rl.addView(view1, this.rl.getChildCount());
		    }
	 
	 /**
	  * Opens a single-choice level picker for the row JSON. It preselects the current level: 9 is
	  * Gold, 5 Silver, 3 Bronze, and any other value Normal. Any tap, even on the item already
	  * selected, sends command 58 with the mapped level and then closes the dialog.
	  */
	 void selectLevel(final JSONObject jso){
    	final CharSequence[] items = {" Gold ", " Silver ", " Bronze "," Normal "};
    	// For example, user_level 5 gives index 1, so Silver starts selected. A level of 10 or 0
    	// falls through to index 3, Normal.
    	final int def_selected=jso.optInt("user_level")==9?0:(jso.optInt("user_level")==5?1:(jso.optInt("user_level")==3?2:3));
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	builder.setTitle("Upgrade Level?");
    	builder.setSingleChoiceItems(items,def_selected, new DialogInterface.OnClickListener() {
    	    @Override
    	    public void onClick(DialogInterface dialog, int item) {
    	       switch(item){
    	       case 0:
    	    	   new_user_level=9;
    	    	   do_server_action(58, active_view,null);
    	    	   break;
    	      case 1:
    	    	  new_user_level=5;
    	    	   do_server_action(58, active_view,null);
    	    	   break;
    	      case 2:
    	    	  new_user_level=3;
    	    	  do_server_action(58, active_view,null);
    	    	   break;
    	      case 3:
    	    	   new_user_level=0;
    	    	   do_server_action(58, active_view,null);
    	    	   break;
    	       }
    	       levelDialog.dismiss();
    	    }
    	});
    	levelDialog = builder.create();
    	levelDialog.show();
    }
	
	@Override
	protected void onPreAction(int action,final View obj,final JSONArray json){
		if (action==62) this.jarray=json;
	}
	
	@Override
	protected void InsertItems(int cmd, final View obj,final JSONArray json, final int index){
		Log.d("SC", "over---here:"+String.valueOf(cmd));
		switch(cmd){
		case 23:
		case 24:
		case 25:
		case 71:
			super.InsertItems(cmd, obj,json,index);
			break;
		case 34:
		case 54:
			try{
				// Redraws the post header in the row obj from the new data, with the same 450
				// argument InsertLayer uses for new post rows.
				softnetclass.update_header(obj, json.getJSONObject(index), 450);
			}catch(JSONException err){}
			break;
		case 35:
		{
			// Puts the saved nickname and motto into obj's profile name and motto views.
			AQuery aQuery = new AQuery(obj);
			try{
				JSONObject tag=(JSONObject)obj.getTag();
				aQuery.id(R.id.profilename).text(json.getJSONObject(index).optString( "nickname"));
				aQuery.id(R.id.user_motto).text(json.getJSONObject(index).optString( "user_motto"));
			}catch(JSONException err){}
			break;
		}
		case 103:
			// Removes the post row obj from the list. rl is the row container that the list
			// commands add their rows to.
			this.rl.removeView(obj);
			break;
		case 58:
			try{
				JSONObject tag=(JSONObject)obj.getTag();
				// Writes the level the server returns into the row tag, so a later selectLevel
				// preselects it. It then relabels the status button. Values other than 10, 9, 5, 3
				// and 0 leave the old label in place.
				tag.put("user_level", json.getJSONObject(index).optInt("user_level"));
				if (tag.getInt( "user_level")==10)
					((Button) obj.findViewById(R.id.status_id)).setText("Super User");
				else if (tag.getInt( "user_level")==9)
					((Button) obj.findViewById(R.id.status_id)).setText("Gold");
				else if (tag.getInt( "user_level")==5)
					((Button) obj.findViewById(R.id.status_id)).setText("Silver");
				else if (tag.getInt( "user_level")==3)
					((Button) obj.findViewById(R.id.status_id)).setText("Bronze");
				else if (tag.getInt( "user_level")==0)
					((Button) obj.findViewById(R.id.status_id)).setText("Normal");
			}catch(JSONException err){}
			break;
		case 19:
			try{
				// Header case. It refreshes the follower and following counts, stores isfollowing
				// in the following field for the next toggle, and adds or removes the profile in
				// the local database.
				if (obj==null){
					AQuery aQuery = new AQuery(TitleView);
					aQuery.id(R.id.id_following).text(json.getJSONObject(index).optString( "following"));
					aQuery.id(R.id.id_follower).text(json.getJSONObject(index).optString( "follower"));
					following=json.getJSONObject(index).getBoolean( "isfollowing");
					Button bt_follow = (Button) TitleView.findViewById(R.id.follow_id);
					if (following) {
						bt_follow.setBackgroundResource(R.drawable.button_bg_highlight);
						bt_follow.setText("FOLLOWING");
						mOpenHelper.add_following(json.getJSONObject(index));
					}
					else{
						bt_follow.setBackgroundResource(R.drawable.button_bg_transparent);
						if (this.access_denied)
							bt_follow.setText("+REQUEST");
						else
							bt_follow.setText("+FOLLOW");
						mOpenHelper.delete_following(json.getJSONObject(index));
					}
				}
				else{
					// Row case. It writes isfollowing back into the row tag, because getUrl
					// command 19 builds the next toggle from that tag.
					boolean isfollowing=json.getJSONObject(index).getBoolean( "isfollowing");
					Button bt_follow = (Button) obj.findViewById(R.id.follow_id);
					if (isfollowing) {
						bt_follow.setBackgroundResource(R.drawable.button_bg_highlight);
						bt_follow.setText("FOLLOWING");
						JSONObject jsonObj2 = (JSONObject)obj.getTag();
						jsonObj2.put("isfollowing", true);
						mOpenHelper.add_following(jsonObj2);
					}
					else{
						bt_follow.setBackgroundResource(R.drawable.button_bg_transparent);
						JSONObject jsonObj2 = (JSONObject)obj.getTag();
						// For a row that is not followed, user_mode 1 shows +REQUEST and any other
						// mode shows +FOLLOW, the same rule the header applies with access_denied.
						if (jsonObj2.getInt( "user_mode")==1)
							bt_follow.setText("+REQUEST");
						else
							bt_follow.setText("+FOLLOW");
						jsonObj2.put("isfollowing", false);
						mOpenHelper.delete_following(jsonObj2);
					}
				}
			}catch(JSONException err){}
			break;
		case 85:
			try{
				// Stores the pending request flag from the answer into the field and into the
				// header or row tag. The label follows this order: following first, then
				// REQUESTED, then +REQUEST or +FOLLOW.
				requested = json.getJSONObject(index).getBoolean( "requested");
		        if (obj==null){
		        	JSONObject tag=(JSONObject) this.TitleView.getTag();
		            tag.put("requested", requested);
		           	AQuery aQuery = new AQuery(TitleView);
		    		Button bt_follow = (Button) TitleView.findViewById(R.id.follow_id);
		    		if (following) {
		    			bt_follow.setBackgroundResource(R.drawable.button_bg_highlight);
		    			bt_follow.setText("FOLLOWING");
		    		       }
		    		else{
		    			bt_follow.setBackgroundResource(R.drawable.button_bg_transparent);
		    			if (requested){
		    				bt_follow.setBackgroundResource(R.drawable.button_bg_highlight);
		    				bt_follow.setText("REQUESTED");
		    			}
		    			else
		    			if (this.access_denied){
		    				bt_follow.setText("+REQUEST");
		    			}
		    			else
		    			bt_follow.setText("+FOLLOW");
		    		       }
		    		
				}
		        else{
		        	JSONObject jsonObj2 = (JSONObject)obj.getTag();
		        	jsonObj2.put("requested", requested);
		            boolean isfollowing=jsonObj2.getBoolean( "isfollowing");
		            Button bt_follow = (Button) obj.findViewById(R.id.follow_id);
		    		if (isfollowing) {
		    			bt_follow.setBackgroundResource(R.drawable.button_bg_highlight);
		    			bt_follow.setText("FOLLOWING");
		    		       }
		    		else{
		    			bt_follow.setBackgroundResource(R.drawable.button_bg_transparent);
		    			if (requested){
		    				bt_follow.setBackgroundResource(R.drawable.button_bg_highlight);
		    				bt_follow.setText("REQUESTED");
		    			}
		    			else
		    			if (jsonObj2.getInt( "user_mode")==1){
		    				bt_follow.setText("+REQUEST");
		    			}
		    			else
		    			bt_follow.setText("+FOLLOW");
		    		       }
		        }
		        }catch(JSONException err){}
				break;
		case 18:
		{
			 // Header setup. It saves the levels and the follow flags, sets access_denied, fills
			 // every header text and image from the answer, and attaches the listeners for all
			 // tabs and the follow button. The listeners are attached again each time a command 18
			 // answer arrives.
			 final AQuery aQuery = new AQuery(this.TitleView);
			 try{
				 this.my_user_level=json.getJSONObject(index).getInt( "my_user_level");
				 this.user_level=json.getJSONObject(index).getInt( "user_level");
			 following=json.getJSONObject(index).getBoolean( "isfollowing");
			 requested=json.getJSONObject(index).getBoolean( "requested");
			 // access_denied is only ever set to true here. A profile that was already followed,
			 // or the viewer's own profile, never gets it.
			 if (!this.edited && !following && json.getJSONObject(index).getInt( "user_mode")==1) this.access_denied=true;
			 if (this.user_level==10)
	   			(aQuery.id(R.id.user_level)).text("Super User");
	   		    else if (this.user_level==9)
	   			(aQuery.id(R.id.user_level)).text("Gold");
	   		    	else if (this.user_level==5)
	   		    		(aQuery.id(R.id.user_level)).text("Silver");
	   		    		else if (this.user_level==3)
	   		    			(aQuery.id(R.id.user_level)).text("Bronze");
	   		    			else
	   		    				(aQuery.id(R.id.user_level)).text("Normal");
			 // A restricted profile shows the private_button view. The post, follower, following,
			 // photo and timeline listeners below also return early while access_denied is set.
			 if (this.access_denied){
				 View ll=TitleView.findViewById(R.id.private_button);
				 ll.setVisibility(View.VISIBLE);
			 }
			 // The whole header JSON becomes TitleView's tag. InsertItems case 85 and onPostAction
			 // case 19 read and update it later.
			 TitleView.setTag(json.getJSONObject(index));
			 // The viewer's own profile (edited) has no follow button. The follow listener also
			 // ignores clicks when edited is set.
			 if (edited){
			TitleView.findViewById(R.id.follow_id).setVisibility(View.GONE);
				}
	   		else{
	   			TitleView.findViewById(R.id.follow_id).setVisibility(View.VISIBLE);
	   		   }
			 // The gpuimage view is hidden. Both it and profile_img open the picture menu, but
			 // only on the viewer's own profile.
			 TitleView.findViewById(R.id.gpuimage).setVisibility(View.GONE);
			 aQuery.id(R.id.profile_img).progress(R.id.pbHeaderProgress1).image(json.getJSONObject(index).optString( "profile_url"), true, true, 200, 0, null,-1,Float.MAX_VALUE);
		 	  aQuery.id(R.id.profilename).text(json.getJSONObject(index).optString( "nickname"));
		 	  aQuery.id(R.id.user_login).text("@"+json.getJSONObject(index).optString( "user_login"));
		 	  aQuery.id(R.id.user_motto).text(json.getJSONObject(index).optString( "user_motto"));
		 	  aQuery.id(R.id.id_following).text(json.getJSONObject(index).optString( "following"));
		 	  aQuery.id(R.id.id_follower).text(json.getJSONObject(index).optString( "follower"));
		 	  aQuery.id(R.id.id_posts).text(json.getJSONObject(index).optString( "posts"));
		 	  aQuery.id(R.id.id_bookmarks).text(json.getJSONObject(index).optString( "bookmarks"));
		 	  aQuery.id(R.id.id_ratings).text(json.getJSONObject(index).optString( "ratings"));
		 	  aQuery.id(R.id.id_events).text(json.getJSONObject(index).optString( "events"));
		 	  aQuery.id(R.id.id_venues).text(json.getJSONObject(index).optString( "venues"));
		 	  aQuery.id(R.id.id_menus).text(json.getJSONObject(index).optString( "menus"));
		 	  
		 	 final ImageView iv= (ImageView) TitleView.findViewById(R.id.profile_img);
			 iv.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 if (edited){
					 dialog1.show();}}});
			  final GPUImageView iv1= (GPUImageView) TitleView.findViewById(R.id.gpuimage);
			 iv1.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 if (edited){
					 dialog1.show();}}});
			 }catch(JSONException err){}
			  // Every tab listener follows one pattern. It ignores the click while loading, clears
			  // the list, sets list_type, resets paging (mode 0, id_2 0, last_index -1), moves the
			  // highlight, shows the header progress bar and requests the first page. This tab
			  // loads posts (102) and is also blocked by access_denied.
			  Button b_post = (Button) TitleView.findViewById(R.id.post_button);
	           b_post.setOnClickListener(new View.OnClickListener() {
	        	   @Override
	        	   public void onClick(View v) {
	        		 if (bloading || access_denied)  return;
	     			Clear();
	     			list_type=102;
	     			mode=0;
	     			id_2=0;
	     			last_index=-1;
	        		
	        		if (ll_but!=null)
	        			ll_but.setBackgroundResource(R.drawable.button_bg_transparent);
	        		     ll_but = (Button) v;
	        		    ll_but.setBackgroundResource(R.drawable.button_bg_highlight);
	     			TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
	     			if (!do_server_action(list_type, null,null))
		     			   showMsg("process busy!");
	        	   }
	           });       
	           
	           // The events tab (25). It does not check access_denied, so it works on restricted
	           // profiles too.
	           Button b_profile = (Button) TitleView.findViewById(R.id.event_id);
	           b_profile.setOnClickListener(new View.OnClickListener() {
	        	   @Override
	        	   public void onClick(View v) {
	        		 if (bloading)  return;
	        		Clear();
	     			list_type=25;
	     			mode=0;
	     			id_2=0;
	     			last_index=-1;
	        		
	        		if (ll_but!=null)
	        			ll_but.setBackgroundResource(R.drawable.button_bg_transparent);
	        		     ll_but = (Button) v;
	        		   ll_but.setBackgroundResource(R.drawable.button_bg_highlight);

	     			TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
				 	if (!do_server_action( list_type, null,null))
		     			   showMsg("process busy!");
	        	   }
	           });
	           
	           // The follower list tab (4). It is blocked while access_denied is set.
	           Button b_follower = (Button) TitleView.findViewById(R.id.follower_button);
	           b_follower.setOnClickListener(new View.OnClickListener() {
	        	   @Override
	        	   public void onClick(View v) {
	        		 if (bloading||access_denied) return;
	        		Clear();
	     			list_type=4;
	     			mode=0;
	     			id_2=0;
	     			last_index=-1;
	        		
	        		if (ll_but!=null)
	        			ll_but.setBackgroundResource(R.drawable.button_bg_transparent);
	        		     ll_but = (Button) v;
	        		   ll_but.setBackgroundResource(R.drawable.button_bg_highlight);

	     			TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
				 	if (!do_server_action( list_type, null,null))
		     			   showMsg("process busy!");
	        	   }
	           });
	           
	           // The following list tab (5). It is blocked while access_denied is set.
	           Button b_following = (Button) TitleView.findViewById(R.id.following_button);
	           b_following.setOnClickListener(new View.OnClickListener() {
	        	   @Override
	        	   public void onClick(View v) {
	        		 if (bloading||access_denied) return;
	        		Clear();
	     			list_type=5;
	     			mode=0;
	     			id_2=0;
	     			last_index=-1;
	        		
	        		if (ll_but!=null)
	        			ll_but.setBackgroundResource(R.drawable.button_bg_transparent);
	        		     ll_but = (Button) v;
	        		   ll_but.setBackgroundResource(R.drawable.button_bg_highlight);

	     			TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
				 	if (!do_server_action( list_type, null,null))
		     			   showMsg("process busy!");
	        	   }
	           });
	           
	           // The bookmarked venues tab (23). It does not check access_denied.
	           Button b_restaurant = (Button) TitleView.findViewById(R.id.bookmarking_id);
	           b_restaurant.setOnClickListener(new View.OnClickListener() {
	        	   @Override
	        	   public void onClick(View v) {
	        		 if (bloading )  return;
	        		Clear();
	     			list_type=23;
	     			mode=0;
	     			id_2=0;
	     			last_index=-1;
	        		
	        		if (ll_but!=null)
	        			ll_but.setBackgroundResource(R.drawable.button_bg_transparent);
	        		     ll_but = (Button) v;
	        		   ll_but.setBackgroundResource(R.drawable.button_bg_highlight);

	     			TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
				 	if (!do_server_action( list_type, null,null))
		     			   showMsg("process busy!");
	        	   }
	           });
	           
	           // The venues tab (71). It does not check access_denied.
	           Button b_mosque = (Button) TitleView.findViewById(R.id.venue_button);
	           b_mosque.setOnClickListener(new View.OnClickListener() {
	        	   @Override
	        	   public void onClick(View v) {
	        		 if (bloading )  return;
	        		Clear();
	     			list_type=71;
	     			mode=0;
	     			id_2=0;
	     			last_index=-1;
	        		
	        		if (ll_but!=null)
	        			ll_but.setBackgroundResource(R.drawable.button_bg_transparent);
	        		     ll_but = (Button) v;
	        		   ll_but.setBackgroundResource(R.drawable.button_bg_highlight);

	     			TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
				 	if (!do_server_action( list_type, null,null))
		     			   showMsg("process busy!");
	        	   }
	           });
	           
	           // The ratings tab (24). It does not check access_denied.
	           Button b_rating = (Button) TitleView.findViewById(R.id.rating_id);
	           b_rating.setOnClickListener(new View.OnClickListener() {
	        	   @Override
	        	   public void onClick(View v) {
	        		 if (bloading )  return;
	        		Clear();
	     			list_type=24;
	     			mode=0;
	     			id_2=0;
	     			last_index=-1;
	        		
	        		if (ll_but!=null)
	        			ll_but.setBackgroundResource(R.drawable.button_bg_transparent);
	        		     ll_but = (Button) v;
	        		   ll_but.setBackgroundResource(R.drawable.button_bg_highlight);

	     			TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
				 	if (!do_server_action( list_type, null,null))
		     			   showMsg("process busy!");
	        	   }
	           });
	          
	           // The menus tab (52). It does not check access_denied.
	           Button b_menu = (Button) TitleView.findViewById(R.id.menu_id);
	           b_menu.setOnClickListener(new View.OnClickListener() {
	        	   @Override
	        	   public void onClick(View v) {
	        		 if (bloading )  return;
	        		Clear();
	     			list_type=52;
	     			mode=0;
	     			id_2=0;
	     			last_index=-1;
	        		
	        		if (ll_but!=null)
	        			ll_but.setBackgroundResource(R.drawable.button_bg_transparent);
	        		     ll_but = (Button) v;
	        		   ll_but.setBackgroundResource(R.drawable.button_bg_highlight);

	     			TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
				 	if (!do_server_action( list_type, null, null))
		     			   showMsg("process busy!");
	        	   }
	           });
	           
	           // Sets the first follow label with the same order as the command 85 handler:
	           // FOLLOWING, then REQUESTED, then +REQUEST when access is denied, else +FOLLOW.
	           Button bt_follow = (Button) TitleView.findViewById(R.id.follow_id);
	    		if (following) {
	    			bt_follow.setBackgroundResource(R.drawable.button_bg_highlight);
	    			bt_follow.setText("FOLLOWING");
	    		       }
	    		else{
	    			bt_follow.setBackgroundResource(R.drawable.button_bg_transparent);
	    			if (requested)
		    			bt_follow.setText("REQUESTED");
		    			else
	    			if (this.access_denied){
	    				bt_follow.setText("+REQUEST");
	    			}
	    			else
	    			bt_follow.setText("+FOLLOW");
	    		       }
	    		 // Ignored on the viewer's own profile, while loading, or before data is loaded.
	    		 // It marks the button green and sets command_type 19, which onPostAction resets
	    		 // to 0. A restricted profile that is not followed sends request command 85 and
	    		 // shows REQUESTING. Everything else sends toggle command 19 with no row view, so
	    		 // getUrl uses the following field.
	    		 bt_follow.setOnClickListener(new View.OnClickListener() {
	    	        	@Override
	    	        	public void onClick(View v) {
	    	        		if (edited || bloading  || !data_loaded) return;
	    	        		command_type=19;
	    	        		v.setBackgroundColor(Color.rgb(0, 255, 0));
	    	        		 if (access_denied && !following){
	    	        			 ((Button)v).setText("REQUESTING");
	    	        			 if (!do_svr_action(85, null,null,true))
	    		       			   showMsg("process busy!");
	    	        		 }
	    	        		 else
	    	        		 if (!do_svr_action(19, null,null,true))
	    	       			   showMsg("process busy!");
	    	        		} });
	    		 
	    		 // The two style selectors share one click logic. Each shows the secondary_style
	    		 // view, sets list_style to 1, reloads posts (102) from page one, and swaps the
	    		 // darkergreen and darkmidgreen backgrounds between the old and new selector.
	    		 ll_linear=(LinearLayout) TitleView.findViewById(R.id.id_photo);
		             ll_linear.setOnClickListener(new View.OnClickListener() {
		   	        	@Override
		   	        	public void onClick(View v) {
		   	        		if (bloading || access_denied) return;
		   	        		TitleView.findViewById(R.id.secondary_style).setVisibility(View.VISIBLE);
		   	        		Clear();
		   	     			list_type=102;
		   	     			list_style=1;
		   	     			mode=0;
		   	     			id_2=0;
		   	     			last_index=-1;
		   	        		
		   	        		if (ll_linear!=null)
		   	        			ll_linear.setBackgroundColor(context.getResources().getColor(R.color.darkergreen));
		   	        		     ll_linear = (LinearLayout)v;
		   	        		     ll_linear.setBackgroundColor(context.getResources().getColor(R.color.darkmidgreen));
		   	     			TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);	    		   	           
		   	           if (!do_server_action( list_type, null, null))
		   	   			   showMsg("process busy!");
		   	   	 	}
		   	     });
		             
		           LinearLayout ll_linear1=(LinearLayout) TitleView.findViewById(R.id.id_timeline);
		             ll_linear1.setOnClickListener(new View.OnClickListener() {
		   	        	@Override
		   	        	public void onClick(View v) {
		   	        		if (bloading || access_denied) return;
		   	        		TitleView.findViewById(R.id.secondary_style).setVisibility(View.VISIBLE);
		   	        		Clear();
		   	     			list_type=102;
		   	     			list_style=1;
		   	     			mode=0;
		   	     			id_2=0;
		   	     			last_index=-1;
		   	        		
		   	        		if (ll_linear!=null)
		   	        			ll_linear.setBackgroundColor(context.getResources().getColor(R.color.darkergreen));
		   	        		     ll_linear = (LinearLayout) v;
		   	        		     ll_linear.setBackgroundColor(context.getResources().getColor(R.color.darkmidgreen));
		   	     			TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);	    		   	           
		   	           if (!do_server_action( list_type, null, null))
		   	   			   showMsg("process busy!");
		   	   	 	}
		   	     });
		           
				// Hides the header progress bar after setup. On success or a caught JSONException,
				// the code reaches this line in either case.
				TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
				break;
		}
		case 102:
			// With list_style 0 the post goes to the three-wide grid. Any other style takes the
			// superclass's one-per-row path.
			if (this.list_style==0){
			 insertLayerList1(json,index);
			 return;
			}
			else
				super.InsertItems(cmd, obj,json,index);
			break;
		case 4:
		case 5:
			try{
				// Tags each follower or following item with the command that listed it before the
				// superclass handles it.
				json.getJSONObject(index).put("cmd", cmd);
			}catch( JSONException err){}
			super.InsertItems(cmd, obj,json,index);
			break;
		case 9:
			try{
				JSONObject jso1=(JSONObject)obj.getTag();
				// Applies a saved post edit. It shows the content section only when the content is
				// non-empty, and shows the target profile only when target_id is "2". It then
				// writes the server's values back into the row tag, so a new edit starts from the
				// saved text.
				String caption = json.getJSONObject(index).getString( "post_title");
				AQuery aQuery = new AQuery(obj);
				aQuery.id(R.id.caption_id).text(caption);
				if (json.getJSONObject(index).getString( "post_content").length()>0){
					obj.findViewById(R.id.content_id).setVisibility(View.VISIBLE);
					aQuery.id(R.id.content_txt).text(json.getJSONObject(index).getString( "post_content"));
				}
				else obj.findViewById(R.id.content_id).setVisibility(View.GONE);
				if (json.getJSONObject(index).optString( "target_id").equals("2")){
					obj.findViewById(R.id.target_profile).setVisibility(View.VISIBLE);
					aQuery.id(R.id.target_profile_img).progress(null).image(json.getJSONObject(index).getString( "target_url"), true, true, 200, 0, null,-1,Float.MAX_VALUE);
					aQuery.id(R.id.target_profile_name).text(json.getJSONObject(index).getString( "target_nickname"));
					aQuery.id(R.id.target_user_login).text("@"+json.getJSONObject(index).getString( "target_user_login"));
				}
				else {
					obj.findViewById(R.id.target_profile).setVisibility(View.GONE);
				}
				jso1.put("post_content", json.getJSONObject(index).getString( "post_content"));
				jso1.put("post_title", json.getJSONObject(index).getString( "post_title"));
				jso1.put("target_id",json.getJSONObject(index).getString( "target_id"));
				jso1.put("target_nickname",json.getJSONObject(index).getString( "target_nickname"));
				jso1.put("target_url",json.getJSONObject(index).getString( "target_url"));
				jso1.put("target_user_login",json.getJSONObject(index).getString( "target_user_login"));
				
			}
			catch(JSONException err){}
			break;
		case 1:
			try{
		    // softnetclass.setLike updates the like state of the row from the answer.
		    softnetclass.setLike(obj, json.getJSONObject(index));
			}
			catch(JSONException err){}
			break;
		case 47:
    		try{
    			final AQuery aQuery = new AQuery(obj);
    			JSONObject jsonObj=(JSONObject)obj.getTag();
    			// Copies the saved menu values from the answer into the row tag and redraws the
    			// row. The price is currency, a space, and price_unit formatted with the row's
    			// currency_format. For example, format "%.2f" and price 12.5 give "12.50" after
    			// the currency.
    			jsonObj.put("name", json.getJSONObject(index).optString("name"));
    			jsonObj.put("menu_desc", json.getJSONObject(index).optString("menu_desc"));
    			jsonObj.put("menu_category", json.getJSONObject(index).optString("menu_category"));
    			jsonObj.put("sub_category", json.getJSONObject(index).optString("sub_category"));
    			jsonObj.put("price_unit", json.getJSONObject(index).optString("price_unit"));
    			
    			(aQuery.id(R.id.price_unit)).text(jsonObj.getString("currency")+" "+String.format(jsonObj.getString("currency_format"), jsonObj.getDouble("price_unit")));
    			(aQuery.id(R.id.profile_name)).text(jsonObj.optString( "name"));
    			(aQuery.id(R.id.menu_desc)).text(jsonObj.optString( "menu_desc"));
    			(aQuery.id(R.id.menu_category_id)).text(jsonObj.optString( "menu_category")+" - "+jsonObj.optString( "sub_category"));
         
	            }
    		catch(JSONException err){}
    		break;
		case 70:
			try{
				// Only STATUS 1 removes the venue row. Any other status leaves the row and shows
				// "Not Allowed!".
				if (json.getJSONObject(index).optInt("STATUS")==1){
					this.rl.removeView(obj);}
				else showMsg("Not Allowed!");
				}
				catch(JSONException err){}
				break;
		case 69:
			try{
				// On STATUS 1 the row becomes a public venue. It hides remove and make-public,
				// shows report and bookmark, and sets public_status to PUBLIC in the tag, so later
				// name clicks open the venue without edit_enabled.
				if (json.getJSONObject(index).optInt("STATUS")==1){
	    			Button lbut1 = (Button) obj.findViewById(R.id.remove_id);
	    			lbut1.setVisibility(View.GONE);
	    			lbut1 = (Button) obj.findViewById(R.id.make_public_id);
	    			lbut1.setVisibility(View.GONE);
	    			lbut1 = (Button) obj.findViewById(R.id.report_id);
	    			lbut1.setVisibility(View.VISIBLE);
	    			lbut1 = (Button) obj.findViewById(R.id.bookmark_id);
	    			lbut1.setVisibility(View.VISIBLE);
	    			JSONObject tag=(JSONObject)obj.getTag();
	    			tag.put("public_status", "PUBLIC");
					
				}
				else showMsg("Not Allowed!");
				}
				catch(JSONException err){}
				break;
		case 22:
			try{
				JSONObject jso=(JSONObject)obj.getTag();
			// Labels a bookmarked venue BLOCKED for member_status 3, ADMIN for 2, and BOOKMARKED
			// otherwise. isbookmark is written back to the tag so the next toggle sends the
			// opposite value.
			boolean isbookmark=json.getJSONObject(index).getBoolean( "isbookmark");
			Button b_bookmark = (Button) obj.findViewById(R.id.bookmark_id);
    		 if (isbookmark) {
    			 b_bookmark.setBackgroundResource(R.drawable.button_bg_highlight);
    			 if (jso.getInt("member_status")==3)
    			 b_bookmark.setText("BLOCKED");
    			 	else if (jso.getInt("member_status")==2)
    			 		b_bookmark.setText("ADMIN");
    			 	else
    				 b_bookmark.setText("BOOKMARKED");
    			 jso.put("isbookmark", true);
    		 }
    		 else{
    			 b_bookmark.setBackgroundResource(R.drawable.button_bg_transparent);
    			 b_bookmark.setText("+BOOKMARK");
    			 jso.put("isbookmark", false);
    		 }
	        }
			catch(JSONException err){}
			break;
	 	default:
			super.InsertItems(cmd, obj,json,index);
            break;
	       }
	}
	
	 @Override
	 protected void onPostAction(int cmd, final View obj, boolean err){
	    	switch(cmd){
	    	case 62:
				 if (this.jarray!=null)
	    				this.send_message(62, obj, null);
	    		break;	
	    	case 18:
		           // get_profile makes this chained posts load happen only once, and a restricted
		           // profile skips it. It resets paging, highlights the posts button as if it were
		           // clicked, and requests command 102.
		           if (!this.get_profile && !this.access_denied){
		           this.get_profile=true;
	        		this.bfirst_loaded=false;
	     			this.list_type=102;
	     			this.last_index=-1;
	     			this.mode=0;
	     			this.id_2=0;
	        		
	        		if (ll_but!=null)
	        			ll_but.setBackgroundResource(R.drawable.button_bg_transparent);
	        		     ll_but = (Button) TitleView.findViewById(R.id.post_button);
	        		   ll_but.setBackgroundResource(R.drawable.button_bg_highlight);
	        		   TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
	        		   
	        		   if (!do_server_action( this.list_type, null,null))
			     			   showMsg("process busy!");
		           }
	    		break;
	    	case 19: 
	    		// Only on error. The label is rebuilt from the following field and the access
	    		// mode. The mode comes from the row tag when there is a row view, and from the
	    		// header tag otherwise. The green color from the click is replaced by the proper
	    		// background.
	    		if (err){
	        final JSONObject jsonObj;
	        final Button b = (Button) this.TitleView.findViewById(R.id.follow_id);
	        if (following) {
	       	 b.setBackgroundResource(R.drawable.button_bg_highlight);
	       	 b.setText("FOLLOWING");
	            }
	        else{
		       	 b.setBackgroundResource(R.drawable.button_bg_transparent);
		       	 if (obj!=null)
		       		jsonObj = (JSONObject)obj.getTag();
		       	 else jsonObj = (JSONObject) this.TitleView.getTag();
	    		 if (jsonObj.optInt( "user_mode")==1){
	    				b.setText("+REQUEST");
	    			}
	    			else
	            b.setText("+FOLLOW");
	            }
	    		}
	    		break;
	    	default:
	    		this.last_index=-1;
	    		this.TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
	    		super.onPostAction(cmd, obj,err);
	            break;
	           }
	    	this.command_type=0;
	    }
	 
	 @Override
	 protected boolean onPreprocess(int activity_id,View view,final JSONObject jso1, boolean load){
		 boolean load1=load;
		 Log.d("SC","onPreprocess cmd="+String.valueOf(activity_id)+" mode="+String.valueOf(this.mode));
		 try{
		 switch(activity_id){
		 case 4:
		 case 5:
		 case 23:
		 case 24:
		 case 25:
		 case 52:
		 case 71:
		 case 102:
			// For example, mode 2 with id 40 and load false stores id_2 = 40 and returns false.
			// Mode 1 with the same input returns true.
			if (jso1.has("id")){
		     	 this.id_2=jso1.getInt("id");
		     	// modes 0 and 1 always take the response as a first load
		     	if (mode==0 && !load)
		     	load1=true;
		     else if (mode==1 && !load)
		         load1=true;
		     else if (mode==2 && !load)
		         load1=false;
		     else load1=load;
		     }
		     break;
			default:
				load1=load;
				 break;
		     }
		 }catch(JSONException err){}
		 Log.d("SC","onPreprocess done cmd="+String.valueOf(activity_id));
		 return load1;}
	 
	 @Override
	 protected View InsertLayer(int cmd ,final JSONObject jsonObj){
    		 LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	  View layout = null;
		        switch(cmd){
		        case 102:
		        try{
					 // A post in list style. The menu, venue and event sections of news_layout are
					 // hidden, and update_header fills the rest. Any exception is swallowed, so a
					 // failed header still returns the inflated layout.
					 layout = inflater.inflate(R.layout.news_layout, null);
					 layout.findViewById(R.id.profile_menu).setVisibility(View.GONE);
					  layout.findViewById(R.id.profile_venue).setVisibility(View.GONE);
					  layout.findViewById(R.id.profile_event).setVisibility(View.GONE);
				        softnetclass.update_header(layout,jsonObj,450);
		        }catch(Exception err){}
		        break;
		        case 71:
		        {
		        	Log.d("SC","5...here");
		 		     // A venue row. Remove and make-public start hidden, and bookmark and report
		 		     // are hidden when the venue belongs to someone else.
		 		     layout = inflater.inflate(R.layout.ivenue_item, null);
		 		     layout.setTag(jsonObj);
		 		     layout.findViewById(R.id.remove_id).setVisibility(View.GONE);
		 		     layout.findViewById(R.id.make_public_id).setVisibility(View.GONE);
		 		   try{
		 			  AQuery aQuery = new AQuery(layout);
		 			  if (!jsonObj.getString("user_id").equals(userid)){
		 				  layout.findViewById(R.id.bookmark_id).setVisibility(View.GONE);
		 				  layout.findViewById(R.id.report_id).setVisibility(View.GONE);
		 			  }
		 		  	(aQuery.id(R.id.profile_img).progress(null)).image(jsonObj.getString( "url_link"), true, true, 200, 0, null,-1,Float.MAX_VALUE);
		 	   	  	 (aQuery.id(R.id.venue_name)).text(jsonObj.getString( "name"));
		 	    if (jsonObj.getString( "venue_desc").length()==0){
		 	    	layout.findViewById(R.id.venue_desc).setVisibility(View.GONE);
		 	    }
		 	   	  	else
		 	   	(aQuery.id(R.id.venue_desc)).text(jsonObj.getString( "venue_desc"));
		 		// Joins locality and city with a comma when both are present: "X" and "Y" give "X,
		 		// Y". With only a city, the city is shown. An empty result hides the view.
		 		String locality=jsonObj.optString("locality");
		 		 if (locality.length()>0 && jsonObj.optString("city").length()>0)
		 		 locality+=", "+jsonObj.optString("city");
		 		 else locality=jsonObj.optString("city");
		 		 if (locality.length()>0)
		 			(aQuery.id(R.id.venue_locality)).text(locality);
					else{
						TextView tv = (TextView) layout.findViewById(R.id.venue_locality);
						tv.setVisibility(View.GONE);
					}
		 		(aQuery.id(R.id.distance)).text(String.format("%.2f km",jsonObj.getDouble("distance")));
				 // The report button's tag is the whole row, so reportVenue gets the row and,
				 // through its tag, the venue JSON. It is ignored while loading or before data is
				 // loaded.
				 Button b_report = (Button) layout.findViewById(R.id.report_id);  
				 b_report.setTag(layout);
				 b_report.setOnClickListener( new View.OnClickListener() {
			        	@Override
			        	public void onClick(View v) {
			        		 if (bloading || !data_loaded)  return;
			        		 View obj=(View) v.getTag();
			        		 JSONObject jsonObj = (JSONObject) obj.getTag();
			        		 reportVenue(obj);
				         } });
		 	   	  final TextView tvdish_name = (TextView) layout.findViewById(R.id.venue_name);
				  tvdish_name.setTag(jsonObj);
				  tvdish_name.setOnClickListener(new View.OnClickListener() {
					 @Override
					 public void onClick(View v) {
					try {
		 			   JSONObject jsonObj = (JSONObject) v.getTag();
					 Intent intent = new Intent(context,CafeActivity.class);
		 				  intent .putExtra("userid", userid);
		 				  intent.putExtra("venueid", jsonObj.getString( "venueid"));
		 				  // A venue that is not public opens with edit_enabled set in the Intent.
		 				  if (!jsonObj.optString("public_status").equals("PUBLIC"))
		 				  intent.putExtra("edit_enabled", true);
		 				  context.startActivity(intent);} catch (JSONException err) {}}});
		 	  final Button bt_ibookmark= (Button) layout.findViewById(R.id.bookmark_id);
			 // A non-public venue shows no bookmark or report buttons. Only its owner gets remove
			 // (command 70) and make public (command 69), each ignored with "Busy!" while loading.
			 // Each of these buttons also carries the row as its tag.
			 if (!jsonObj.getString("public_status").equals("PUBLIC")){
				 bt_ibookmark.setVisibility(View.GONE);
				 layout.findViewById(R.id.report_id).setVisibility(View.GONE);
				 if (jsonObj.getString("user_id").equals(userid)){
				 layout.findViewById(R.id.remove_id).setVisibility(View.VISIBLE);
				 layout.findViewById(R.id.remove_id).setTag(layout);
				 layout.findViewById(R.id.remove_id).setOnClickListener(new View.OnClickListener() {
		        	@Override
		        	public void onClick(View v) {
		        		if (bloading ||  !data_loaded) {showMsg("Busy!");return;}
		        		View obj=(View) v.getTag();
		        		v.setBackgroundResource(R.drawable.button_bg_highlight);
		        		JSONObject jsonObj1= (JSONObject) obj.getTag();
		        		do_server_action(70, obj,null);
				         } });
				 layout.findViewById(R.id.make_public_id).setVisibility(View.VISIBLE);
				 layout.findViewById(R.id.make_public_id).setTag(layout);
				 layout.findViewById(R.id.make_public_id).setOnClickListener(new View.OnClickListener() {
					 @Override
			        	public void onClick(View v) {
			        		if (bloading ||  !data_loaded) {showMsg("Busy!");return;}
			        		View obj=(View) v.getTag();
			        		v.setBackgroundResource(R.drawable.button_bg_highlight);
			        		JSONObject jsonObj1= (JSONObject) obj.getTag();
			        		do_server_action(69, obj,null);
					         } });
			 }}
			// The bookmark label rule matches InsertItems case 22: BLOCKED for member_status 3,
			// ADMIN for 2, and BOOKMARKED otherwise.
			if (jsonObj.getBoolean("isbookmark")) {
				bt_ibookmark.setBackgroundResource(R.drawable.button_bg_highlight);
				bt_ibookmark.setText("BOOKMARKED");
				if (jsonObj.getInt("member_status")==3)
					bt_ibookmark.setText("BLOCKED");
					else if (jsonObj.getInt("member_status")==2)
						bt_ibookmark.setText("ADMIN");
			       }
			else{
				bt_ibookmark.setBackgroundResource(R.drawable.button_bg_transparent);
				bt_ibookmark.setText("+BOOKMARK");
			       }
			 bt_ibookmark.setTag(layout);
	    		 // Only rows with member_status 0 send a bookmark toggle (22). Taps on ADMIN or
	    		 // BLOCKED rows do nothing.
	    		 bt_ibookmark.setOnClickListener(new View.OnClickListener() {
	    	        	@Override
	    	        	public void onClick(View v) { 
	    	        		if ( bloading || !data_loaded) return;
	    	        		try{
	    	        		View obj=(View) v.getTag();
			        		JSONObject jsonObj1= (JSONObject) obj.getTag();
			        		if (jsonObj1.getInt("member_status")==0){
			        		command_type=22;
			        		v.setBackgroundColor(Color.rgb(0, 255, 0));
			        		if (!do_server_action(22, obj,null))
			       			   showMsg("process busy!");
			        		   }
	    	        		}
	    	               catch(JSONException err){}}});
		 		} catch(JSONException err){Log.d("WW",err.getMessage());}
		        break;
		        } case 25:
		        {
		        	Log.d("SC","5...here");
		 		     LayoutInflater inflater1 = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 		     // An event row. The venue name opens CafeActivity with the venue details and
		 		     // venue_type "mosque". The event name opens EventActivity for that event. lat
		 		     // and lng are read as strings and parsed to doubles.
		 		     layout = inflater1.inflate(R.layout.menu_item_grid, null);
		 		     layout.setTag(jsonObj);
		 		     AQuery aQuery = new AQuery(layout);
		 		   try{
		 			  if (jsonObj.has("url_link")){
					       (aQuery.id(R.id.profile_img).progress(null)).image(jsonObj.getString( "url_link"), true, true, 200, 0, null,-1,Float.MAX_VALUE);
					        }
					      (aQuery.id(R.id.tv_cafe_name)).text(jsonObj.getString("cafe_name"));
					      (aQuery.id(R.id.tv_displayname)).text(jsonObj.getString( "event_name"));
					      (aQuery.id(R.id.id_event_desc)).text(jsonObj.getString( "event_desc"));
					      
					       if (jsonObj.has("cafe_url_link")){
					       (aQuery.id(R.id.user_profile_img).progress(null)).image(jsonObj.getString( "cafe_url_link"), true, true, 200, 0, null,-1,Float.MAX_VALUE);
					        }
					      TextView tvorder_name = (TextView)layout.findViewById(R.id.tv_cafe_name);
						  tvorder_name.setTag(jsonObj);
						  tvorder_name.setOnClickListener(new View.OnClickListener() {
							 @Override
							 public void onClick(View v) {
							try {
				 			   JSONObject jsonObj = (JSONObject) v.getTag();
							 Intent intent = new Intent(context,CafeActivity.class);
								  intent.putExtra("lat", Double.valueOf(jsonObj.getString( "lat")));
								  intent.putExtra("lng", Double.valueOf(jsonObj.getString( "lng")));
								  intent.putExtra("name", jsonObj.getString( "cafe_name"));
								  intent.putExtra("url", jsonObj.getString( "cafe_url_link"));
								  intent.putExtra("locality", jsonObj.getString( "locality"));
								  intent.putExtra("city", jsonObj.getString( "city"));
								  intent.putExtra("venue_type", "mosque");
								  intent.putExtra("venue_status", jsonObj.getString( "venue_status"));
								  intent.putExtra("slat", 0.0);
								  intent.putExtra("slng", 0.0);
								  intent .putExtra("userid", userid);
								  intent.putExtra("venueid", jsonObj.getString( "venueid"));
								  context.startActivity(intent);} catch (JSONException err) {}}});
						  final TextView tvName = (TextView)layout.findViewById(R.id.tv_displayname);
						  tvName.setTag(jsonObj);
						  tvName.setOnClickListener(new View.OnClickListener() {
							 @Override
							 public void onClick(View v) {
							try {
				 			   JSONObject jsonObj = (JSONObject) v.getTag();
							 Intent intent = new Intent(context,EventActivity.class);
								  intent.putExtra("eventid", jsonObj.getString( "eventid"));
								  intent .putExtra("userid", userid);
								  intent.putExtra("venueid", jsonObj.getString( "venueid"));
								  context.startActivity(intent);} catch (JSONException err) {}}});
					      
		 		   }catch(JSONException err){}
		        break;
		        }
		        case 24:
		        {
		        	Log.d("SC","5...here");
		 		     LayoutInflater inflater1 = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 		     // A rating row. It shows the rating as text to two decimals (4 becomes
		 		     // "4.00") and on the RatingBar. The venue name opens CafeActivity as a
		 		     // restaurant, and the item name opens MenuActivity.
		 		     layout = inflater1.inflate(R.layout.my_menu, null);
		 		     layout.setTag(jsonObj);
		 		     AQuery aQuery = new AQuery(layout);
		 		   try{
		 			  if (jsonObj.has("url_link")){
					       (aQuery.id(R.id.profile_img).progress(null)).image(jsonObj.getString( "url_link"), true, true, 200, 0, null,-1,Float.MAX_VALUE);
					        }
					      (aQuery.id(R.id.tv_cafe_name)).text(jsonObj.getString("cafe_name"));
					      (aQuery.id(R.id.tv_rating_value)).text(String.format("%.2f",jsonObj.getDouble("rating")));
					      
					       if (jsonObj.has("cafe_url_link")){
					       (aQuery.id(R.id.user_profile_img).progress(null)).image(jsonObj.getString( "cafe_url_link"), true, true, 200, 0, null,-1,Float.MAX_VALUE);
					        }
					      (aQuery.id(R.id.tv_displayname)).text(jsonObj.getString( "name"));
					      ((RatingBar) layout.findViewById(R.id.ratingBar1)).setRating((float) jsonObj.getDouble("rating"));
					      TextView tvorder_name = (TextView)layout.findViewById(R.id.tv_cafe_name);
						  tvorder_name.setTag(jsonObj);
						  tvorder_name.setOnClickListener(new View.OnClickListener() {
							 @Override
							 public void onClick(View v) {
							try {
				 			   JSONObject jsonObj = (JSONObject) v.getTag();
							 Intent intent = new Intent(context,CafeActivity.class);
								  intent.putExtra("lat", Double.valueOf(jsonObj.getString( "lat")));
								  intent.putExtra("lng", Double.valueOf(jsonObj.getString( "lng")));
								  intent.putExtra("name", jsonObj.getString( "cafe_name"));
								  intent.putExtra("url", jsonObj.getString( "cafe_url_link"));
								  intent.putExtra("locality", jsonObj.getString( "locality"));
								  intent.putExtra("city", jsonObj.getString( "city"));
								  intent.putExtra("venue_type", "restaurant");
								  intent.putExtra("venue_status", jsonObj.getString( "venue_status"));
								  intent.putExtra("slat", 0.0);
								  intent.putExtra("slng", 0.0);
								  intent .putExtra("userid", userid);
								  intent.putExtra("venueid", jsonObj.getString( "venueid"));
								  context.startActivity(intent);} catch (JSONException err) {}}});
						  final TextView tvName = (TextView)layout.findViewById(R.id.tv_displayname);
						  tvName.setTag(jsonObj);
						  tvName.setOnClickListener(new View.OnClickListener() {
							 @Override
							 public void onClick(View v) {
							try {
				 			   JSONObject jsonObj = (JSONObject) v.getTag();
							 Intent intent = new Intent(context,MenuActivity.class);
								  intent.putExtra("menuid", jsonObj.getString( "menuid"));
								  intent .putExtra("userid", userid);
								  intent.putExtra("venueid", jsonObj.getString( "venueid"));
								  context.startActivity(intent);} catch (JSONException err) {}}});
					      
		 		   }catch(JSONException err){}
		        break;
		        }
		        case 52:
		        {
		        	Log.d("SC","5...here");
		 		     LayoutInflater inflater1 = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 		     // A menu row. It uses the same layout and listeners as a rating row, plus
		 		     // total_rating and a price built as currency, a space, and price_unit in
		 		     // currency_format.
		 		     layout = inflater1.inflate(R.layout.my_menu, null);
		 		     layout.setTag(jsonObj);
		 		     AQuery aQuery = new AQuery(layout);
		 		   try{
		 			  if (jsonObj.has("url_link")){
					       (aQuery.id(R.id.profile_img).progress(null)).image(jsonObj.getString( "url_link"), true, true, 200, 0, null,-1,Float.MAX_VALUE);
					        }
					      (aQuery.id(R.id.tv_cafe_name)).text(jsonObj.getString("cafe_name"));
					      (aQuery.id(R.id.tv_rating_value)).text(String.format("%.2f",jsonObj.getDouble("rating")));
					      (aQuery.id(R.id.tv_total_rating)).text(jsonObj.optString("total_rating"));
					      (aQuery.id(R.id.tv_displayname)).text(jsonObj.getString( "name"));
					      (aQuery.id(R.id.price_unit)).text(jsonObj.getString("currency")+" "+String.format(jsonObj.getString("currency_format"), jsonObj.getDouble("price_unit")));
					      
					       if (jsonObj.has("cafe_url_link")){
					       (aQuery.id(R.id.user_profile_img).progress(null)).image(jsonObj.getString( "cafe_url_link"), true, true, 200, 0, null,-1,Float.MAX_VALUE);
					        }
					      ((RatingBar) layout.findViewById(R.id.ratingBar1)).setRating((float) jsonObj.getDouble("rating"));
					      TextView tvorder_name = (TextView)layout.findViewById(R.id.tv_cafe_name);
						  tvorder_name.setTag(jsonObj);
						  tvorder_name.setOnClickListener(new View.OnClickListener() {
							 @Override
							 public void onClick(View v) {
							try {
				 			   JSONObject jsonObj = (JSONObject) v.getTag();
							 Intent intent = new Intent(context,CafeActivity.class);
								  intent.putExtra("lat", Double.valueOf(jsonObj.getString( "lat")));
								  intent.putExtra("lng", Double.valueOf(jsonObj.getString( "lng")));
								  intent.putExtra("name", jsonObj.getString( "cafe_name"));
								  intent.putExtra("url", jsonObj.getString( "cafe_url_link"));
								  intent.putExtra("locality", jsonObj.getString( "locality"));
								  intent.putExtra("city", jsonObj.getString( "city"));
								  intent.putExtra("venue_type", "restaurant");
								  intent.putExtra("venue_status", jsonObj.getString( "venue_status"));
								  intent.putExtra("slat", 0.0);
								  intent.putExtra("slng", 0.0);
								  intent .putExtra("userid", userid);
								  intent.putExtra("venueid", jsonObj.getString( "venueid"));
								  context.startActivity(intent);} catch (JSONException err) {}}});
						  final TextView tvName = (TextView)layout.findViewById(R.id.tv_displayname);
						  tvName.setTag(jsonObj);
						  tvName.setOnClickListener(new View.OnClickListener() {
							 @Override
							 public void onClick(View v) {
							try {
				 			   JSONObject jsonObj = (JSONObject) v.getTag();
							 Intent intent = new Intent(context,MenuActivity.class);
								  intent.putExtra("menuid", jsonObj.getString( "menuid"));
								  intent .putExtra("userid", userid);
								  intent.putExtra("venueid", jsonObj.getString( "venueid"));
								  context.startActivity(intent);} catch (JSONException err) {}}});
					      
		 		   }catch(JSONException err){}
		        break;
		        }
		        case 23:
		        {
		        	Log.d("SC","5...here");
		 		     LayoutInflater inflater1 = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 		     // A bookmarked venue row. It uses the same locality, distance and bookmark
		 		     // rules as the venue rows but never shows remove or make-public.
		 		     layout = inflater1.inflate(R.layout.bookmark_item, null);
		 		     layout.setTag(jsonObj);
		 		     AQuery aQuery = new AQuery(layout);
		 		   try{
		 		  	(aQuery.id(R.id.profile_img).progress(null)).image(jsonObj.getString( "url_link"), true, true, 200, 0, null,-1,Float.MAX_VALUE);
		 	   	  	 (aQuery.id(R.id.venue_name)).text(jsonObj.getString( "name"));
		 	    if (jsonObj.getString( "venue_desc").length()==0){
		 	    	layout.findViewById(R.id.venue_desc).setVisibility(View.GONE);
		 	    }
		 	   	  	else
		 	   	(aQuery.id(R.id.venue_desc)).text(jsonObj.getString( "venue_desc"));
		 		String locality=jsonObj.optString("locality");
		 		 if (locality.length()>0 && jsonObj.optString("city").length()>0)
		 		 locality+=", "+jsonObj.optString("city");
		 		 else locality=jsonObj.optString("city");
		 		 if (locality.length()>0)
		 			(aQuery.id(R.id.venue_locality)).text(locality);
					else{
						TextView tv = (TextView) layout.findViewById(R.id.venue_locality);
						tv.setVisibility(View.GONE);
					}
		 		(aQuery.id(R.id.distance)).text(String.format("%.2f km",jsonObj.getDouble("distance")));
		 	   	  final TextView tvdish_name = (TextView)layout.findViewById(R.id.venue_name);
				  tvdish_name.setTag(jsonObj);
				  tvdish_name.setOnClickListener(new View.OnClickListener() {
					 @Override
					 public void onClick(View v) {
					try {
		 			   JSONObject jsonObj = (JSONObject) v.getTag();
					 Intent intent = new Intent(context,CafeActivity.class);
		 				  intent .putExtra("userid", userid);
		 				  intent.putExtra("venueid", jsonObj.getString( "venueid"));
		 				  context.startActivity(intent);} catch (JSONException err) {}}});
		 	  final Button bt_ibookmark= (Button) layout.findViewById(R.id.bookmark_id);
			if (jsonObj.getBoolean("isbookmark")) {
				bt_ibookmark.setBackgroundResource(R.drawable.button_bg_highlight);
				bt_ibookmark.setText("BOOKMARKED");
				if (jsonObj.getInt("member_status")==3)
					bt_ibookmark.setText("BLOCKED");
					else if (jsonObj.getInt("member_status")==2)
						bt_ibookmark.setText("ADMIN");
			       }
			else{
				bt_ibookmark.setBackgroundResource(R.drawable.button_bg_transparent);
				bt_ibookmark.setText("+BOOKMARK");
			       }
			 bt_ibookmark.setTag(layout);
	    		 bt_ibookmark.setOnClickListener(new View.OnClickListener() {
	    	        	@Override
	    	        	public void onClick(View v) { 
	    	        		if (bloading  || !data_loaded) return;
	    	        		try{
	    	        		View obj=(View) v.getTag();
			        		JSONObject jsonObj1= (JSONObject) obj.getTag();
			        		if (jsonObj1.getInt("member_status")==0){
			        		command_type=22;
			        		v.setBackgroundColor(Color.rgb(0, 255, 0));
			        		if (!do_server_action(22, obj,null))
			       			   showMsg("process busy!");
			        		   }
			        		}
	    	               catch(JSONException err){}}});
		 		} catch(JSONException err){}
		        break;
		        }
	        	case 5:
		        {
		 		     LayoutInflater inflater1 = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 		     // A row in the following list. It identifies the other user by follow_id.
		 		     // Follower rows use user_id instead, so the two cases read different keys.
		 		     layout = inflater1.inflate(R.layout.liker_item, null);
		 		     layout.setTag(jsonObj);
		 		     AQuery aQuery = new AQuery(layout);
		 		   try{
		 			  (aQuery.id(R.id.profile_img).progress(null)).image(jsonObj.getString( "profile_url"), true, true, 200, 0, null,-1,Float.MAX_VALUE);
					  (aQuery.id(R.id.tv_displayname)).text(jsonObj.getString( "nickname"));
					  (aQuery.id(R.id.user_login)).text("@"+jsonObj.getString( "user_login"));
					  (aQuery.id(R.id.user_motto)).text(jsonObj.getString( "user_motto"));
					  final TextView tvdish_name1 = (TextView)layout.findViewById(R.id.tv_displayname);
					  tvdish_name1.setTag(jsonObj);
				  tvdish_name1.setOnClickListener(new View.OnClickListener() {
						 @Override
						 public void onClick(View v) {
			 			   JSONObject jsonObj = (JSONObject) v.getTag();
			 			   if (jsonObj==null) showMsg("jso=null");
							 Intent intent = new Intent(context,UserProfileActivity.class);
							 try{
							  intent .putExtra("userid", userid);
							  intent.putExtra("profile_id", jsonObj.getString( "follow_id"));
							  if (jsonObj.getString( "follow_id").equals(userid))intent.putExtra("edit", true);else intent.putExtra("edit", false);
							 }catch(JSONException err){Log.d("SC",err.getMessage());}
							  context.startActivity(intent);
						 }});
					  
					  final ImageView iv=(ImageView) layout.findViewById(R.id.profile_img);
					  iv.setTag(jsonObj);
					  iv.setOnClickListener(new View.OnClickListener() {
							 @Override
							 public void onClick(View v) {
				 			   JSONObject jsonObj = (JSONObject) v.getTag();
				 			   if (jsonObj==null) showMsg("jso=null");
							 Intent intent = new Intent(context,UserProfileActivity.class);
							 try{
							  intent .putExtra("userid", userid);
							  intent.putExtra("profile_id", jsonObj.getString( "follow_id"));
							  if (jsonObj.getString( "follow_id").equals(userid))intent.putExtra("edit", true);else intent.putExtra("edit", false);
							 }catch(JSONException err){Log.d("SC",err.getMessage());}
							  context.startActivity(intent);
						}});
					  
					  final Button bt_follow= (Button) layout.findViewById(R.id.follow_id);
					  // The follow button is hidden on the viewer's own row.
					  if (userid.equals(jsonObj.getString("follow_id")))
					  bt_follow.setVisibility(View.GONE);
						if (jsonObj.getBoolean("isfollowing")) {
							bt_follow.setBackgroundResource(R.drawable.button_bg_highlight);
							bt_follow.setText("FOLLOWING");
							// Rendering a followed user also records it in the local database, so
							// that store is refreshed each time the list loads.
							mOpenHelper.add_following(jsonObj);
							}
						else{
							bt_follow.setBackgroundResource(R.drawable.button_bg_transparent);
							if (jsonObj.getBoolean("requested"))
								{
								bt_follow.setBackgroundResource(R.drawable.button_bg_highlight);
								bt_follow.setText("REQUESTED");}
							else
							if (jsonObj.getInt( "user_mode")==1){
								bt_follow.setText("+REQUEST");
							}
							else
							bt_follow.setText("+FOLLOW");
							}
						bt_follow.setTag(layout);
		        		 // The row's follow click sends request command 85 when the user has
		        		 // user_mode 1 and is not followed yet, and toggle command 19 otherwise.
		        		 // Both carry the row as obj, so getUrl reads the user from the row's tag.
		        		 bt_follow.setOnClickListener(new View.OnClickListener() {
		        	        	@Override
		        	        	public void onClick(View v) { 
		        	        		if (bloading || !data_loaded) return;
		        	        		command_type=19;
		        	        		v.setBackgroundColor(Color.rgb(0, 255, 0));
		        	        		View obj=(View) v.getTag();
		        	        		JSONObject jsonObj = (JSONObject)obj.getTag();
		        		        	if (jsonObj.optInt( "user_mode")==1 && !jsonObj.optBoolean("isfollowing")){
		        		        		((Button)v).setText("REQUESTING");
		        		 			       if (!do_svr_action(85, obj,null,true))
		        		 	       			   showMsg("process busy!");
		        		        		
		        		        	}
		        		        	else
		        	        		if (!do_server_action(19, obj,null))
		        	       			   showMsg("process busy!");
		        		        	}});
		        			
		 		   }catch(JSONException err){}
		        break;
		        }
		        case 4:
		        {
		     		     LayoutInflater inflater1 = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		     		    layout = inflater1.inflate(R.layout.follower_item, null);
		     		    layout.setTag(jsonObj);
		     		   AQuery aQuery = new AQuery(layout);
		     		   try{
		     		  	(aQuery.id(R.id.profile_img).progress(null)).image(jsonObj.getString( "profile_url"), true, true, 200, 0, null,-1,Float.MAX_VALUE);
		     		  (aQuery.id(R.id.tv_displayname)).text(jsonObj.getString( "nickname"));
			  		  (aQuery.id(R.id.user_login)).text("@"+jsonObj.getString( "user_login"));
			  		  (aQuery.id(R.id.user_motto)).text(jsonObj.getString( "user_motto"));
			  		  
					  final TextView tvdish_name1 = (TextView)layout.findViewById(R.id.tv_displayname);
					  tvdish_name1.setTag(jsonObj);
					  // Follower rows label levels 10, 9, 5, 3 and 0. Any other value leaves the
					  // layout's own text.
					  if (jsonObj.getInt( "user_level")==10)
			    			((Button) layout.findViewById(R.id.status_id)).setText("Super User");
			    		    else if (jsonObj.getInt( "user_level")==9)
			    			((Button) layout.findViewById(R.id.status_id)).setText("Gold");
			    		    	else if (jsonObj.getInt( "user_level")==5)
			    		    		((Button) layout.findViewById(R.id.status_id)).setText("Silver");
			    		    		else if (jsonObj.getInt( "user_level")==3)
			    		    			((Button) layout.findViewById(R.id.status_id)).setText("Bronze");
			    		    			else if (jsonObj.getInt( "user_level")==0)
			    		    			((Button) layout.findViewById(R.id.status_id)).setText("Normal");
				// only a super user on their own profile can change levels
				if (my_user_level==10 && my_user_level==user_level){
				     // my_user_level and user_level come from the command 18 answer, so a follower
				     // list shown before the header has loaded uses their starting value 0 and
				     // gets no level listener.
				     layout.findViewById(R.id.status_id).setTag(layout);
				     ((Button) layout.findViewById(R.id.status_id)).setOnClickListener(new View.OnClickListener() {
				        	@Override
				        	public void onClick(View v) {
				        		View childView = (View) v.getTag();
				        		 JSONObject jso = (JSONObject) childView.getTag();
				        		 // Must come before selectLevel, because getUrl command 58 takes
				        		 // the target user from active_view's tag.
				        		 active_view=childView;
				        		selectLevel(jso);
					         } });}
				jsonObj.put("cmd", 3);
				  tvdish_name1.setOnClickListener(new View.OnClickListener() {
						 @Override
						 public void onClick(View v) {
			 			   JSONObject jsonObj = (JSONObject) v.getTag();
							 Intent intent = new Intent(context,UserProfileActivity.class);
							 try{
							  intent .putExtra("userid", userid);
							  intent.putExtra("profile_id", jsonObj.getString( "user_id"));
							  if (jsonObj.getString( "user_id").equals(userid))intent.putExtra("edit", true);else intent.putExtra("edit", false);
							 }catch(JSONException err){Log.d("SC",err.getMessage());}
							  context.startActivity(intent);
						 }});
					  
					  final ImageView iv=(ImageView) layout.findViewById(R.id.profile_img);
					  iv.setTag(jsonObj);
					  iv.setOnClickListener(new View.OnClickListener() {
							 @Override
							 public void onClick(View v) {
								 JSONObject jsonObj = (JSONObject) v.getTag();
								Intent intent=new Intent(context,UserProfileActivity.class);
							 try{
							  intent .putExtra("userid", userid);
							  intent.putExtra("profile_id", jsonObj.getString( "user_id"));
							  if (jsonObj.getString( "user_id").equals(userid))intent.putExtra("edit", true);else intent.putExtra("edit", false);
							 }catch(JSONException err){Log.d("SC",err.getMessage());}
							  context.startActivity(intent);
						}});
					  
					  final Button bt_follow= (Button) layout.findViewById(R.id.follow_id);
					  // Same follow button rules as the following list, but keyed by user_id:
					  // hidden on the viewer's own row, then labeled FOLLOWING, REQUESTED,
					  // +REQUEST or +FOLLOW.
					  if (userid.equals(jsonObj.getString("user_id")))
						  bt_follow.setVisibility(View.GONE);
							if (jsonObj.getBoolean("isfollowing")) {
								bt_follow.setBackgroundResource(R.drawable.button_bg_highlight);
								bt_follow.setText("FOLLOWING");
								mOpenHelper.add_following(jsonObj);
								}
							else{
								bt_follow.setBackgroundResource(R.drawable.button_bg_transparent);
								if (jsonObj.getBoolean("requested"))
								{
								bt_follow.setBackgroundResource(R.drawable.button_bg_highlight);
								bt_follow.setText("REQUESTED");}
							else
								if (jsonObj.getInt( "user_mode")==1){
									bt_follow.setText("+REQUEST");
								}
								else
								bt_follow.setText("+FOLLOW");
								}
					 	  
						bt_follow.setTag(layout);
		        		 // Same click rule as the following list: request 85 for a restricted user
		        		 // not yet followed, toggle 19 for everyone else, with the row as obj.
		        		 bt_follow.setOnClickListener(new View.OnClickListener() {
		        	        	@Override
		        	        	public void onClick(View v) { 
		        	        		if (bloading || !data_loaded) return;
		        	        		command_type=19;
		        	        		v.setBackgroundColor(Color.rgb(0, 255, 0));
		        	        		View obj=(View) v.getTag();
		        	        		 JSONObject jsonObj = (JSONObject) obj.getTag();
		        		        	if (jsonObj.optInt( "user_mode")==1 && !jsonObj.optBoolean("isfollowing")){
		        		        		((Button)v).setText("REQUESTING");
		        		 			       if (!do_svr_action(85, obj,null,true))
		        		 	       			   showMsg("process busy!");
		        		        		
		        		        	}
		        		        	else
		        	        		if (!do_server_action(19, obj,null))
		        	       			   showMsg("process busy!");
		        		        	}});
		    		   }catch(JSONException err){}
		        break;
		     }
		        default:
				    break;
		        }
		        // Null for any command without a case above.
		        return layout;
    		 
    }
}
