/*
 * Runs a scrolling user-profile screen built on genericScroller, with an OpenGL header drawn by
 * GLUserProfile and lists of posts, events, menus, bookmarks, venues, followers and followed users
 * loaded from server scripts. getUrl turns a numeric command into a script URL and fills the
 * shared querystr field. The response hooks (onPreprocess, onPreAction, InsertItems, InsertLayer,
 * onPostAction) then update rows, the JSON objects cached in view tags, the local database and the
 * renderer for that same command. Command 18, stored as init_cmd, loads the profile itself; when
 * it completes, onPostAction starts a request for the profile's posts. Paging state (mode, id_2,
 * last_index, list_type) and follow state (following, requested, access_denied) are shared by all
 * these methods, so each get_* loader resets paging before it sends a new request.
 */
package com.ixremex.lib;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.opengl.GLSurfaceView;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.GLSurf;
import com.bravivex.lib.LoadImageFileTask;
import com.bravivex.lib.MyScrollView;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.TextureObject;
import com.bravivex.lib.genericScroller;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the profile screen's mutable state in fields because requests are started in one method
 * and answered in others. A value such as new_user_level or querystr must therefore be set before
 * the do_server_action call that reads it.
 */
public class UserProfile extends genericScroller {
	/**
	 * Id of the profile being shown. Most queries send it as profile_id, and comparing it with
	 * userid decides whether response 18 is treated as the viewer's own profile.
	 */
	public String profile_id="";
	/**
	 * Whether the viewer follows this profile. Responses 18 and 19 set it, and getUrl for commands
	 * 19 and 85 with no row view sends follow=1 when it is false and follow=0 when it is true, so
	 * each tap toggles it.
	 */
	public boolean following=false;
	private Button ll_but=null;
	/**
	 * Appended as country_code to the list queries for commands 52 and 25 and to the search
	 * commands 62 to 65.
	 */
	public String country_code="MY";
	private LinearLayout ll_linear=null;
	/**
	 * Chooses how command 2 results are drawn. With 0, InsertItems packs them into grid rows
	 * through insertLayerList1; with any other value the base class draws them. The value is also
	 * sent as the list_style query parameter.
	 */
	private int list_style=0;
	/**
	 * Filled from response 18. In follower rows the level button can only be tapped when
	 * my_user_level is 10 and equals user_level.
	 */
	private int my_user_level=0;
	private int user_level=0;
	/**
	 * Level picked in selectLevel; getUrl case 58 sends it, so it must be assigned before
	 * do_server_action(58) runs.
	 */
	private int new_user_level=0;
	/**
	 * Follower row whose level button was tapped. Command 58 reads the target user from this
	 * view's tag, not from the obj argument.
	 */
	private View active_view=null;	
	/**
	 * Set by response 18 when the viewer is not editing, does not follow and the profile has
	 * user_mode 1. In this class it is only ever set to true. While it is true, the get_* loaders
	 * and the post request chained after command 18 do nothing, and follow labels show "+Request".
	 */
	public boolean access_denied=false;
	/**
	 * Whether a follow request is pending. Responses 18 and 85 set it; it outranks access_denied
	 * but not following when the header label is picked.
	 */
	private boolean requested=false;
	/**
	 * Result array of command 62, kept by onPreAction. onPostAction forwards a message only when
	 * it is non-null.
	 */
	public JSONArray jarray=null;
	/**
	 * Search text sent as the txt parameter of commands 62 to 65.
	 */
	public String searchtxt="";
	/**
	 * Path segment placed between nearby_svr and sc_functions.php for commands 8, 101 and 62 to
	 * 65; other commands use the fixed "apps" segment.
	 */
	public String site="apps";
	/**
	 * The current "write on this wall" bar in the header. Response 19 removes it before re-adding
	 * a fresh one through InsertUserInput.
	 */
	View UserInput=null;
	/**
	 * Helper built with this screen as its owner; used to redraw post headers (update_header) and
	 * like state (setLike).
	 */
	public BravivexClass softnetclass;
	/**
	 * The picture chooser's item labels. The click listener relies on their order: index 0 is
	 * camera, 1 is gallery and 2 is display name.
	 */
	private String[] items;
	private ArrayAdapter<String> adapter;
    private AlertDialog.Builder builder;
    private AlertDialog dialog1;
	private DatabaseHandler mOpenHelper;

	/**
	 * Passes the scroll view and the big_frame container from layout to the base class, together
	 * with the same id as both the viewer and, initially, the profile. Callers can overwrite the
	 * public profile_id afterwards.
	 */
	public UserProfile(Context context,View layout,String auserid,String ansvr){
		super(context,layout,(MyScrollView)layout.findViewById(R.id.fragment_scroll_id),
				(LinearLayout)layout.findViewById(R.id.big_frame),auserid,ansvr);
		this.softnetclass=new BravivexClass(context,false,this);
		// Command 18 is the profile request that getUrl builds under case 18.
		init_cmd=18;
		mOpenHelper=BravivexApplication.getHelper(context);
		profile_id=auserid;
		BravivexApplication.set_userid(auserid);
		// The adapter and the dialog below are built once here, so the chooser keeps the same
		// items for the life of this object.
		items=new String[]{"Camera","Gallery","Display name"};
		adapter = new ArrayAdapter<String>(context,
	            android.R.layout.select_dialog_item, items);
			builder = new AlertDialog.Builder(context);
			builder.setTitle("Set a profile picture");
	        // Each choice is forwarded to the handler as a message code rather than acted on here.
	        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int item) {
	                dialog.dismiss();
	                if (item==0) {
	                	// camera capture is handled by the owning activity
	                	if (mHandler!=null){
			        		Message message=new Message();
			        		message.what=600;
			        		// Inside this anonymous listener, this is the dialog listener object,
			        		// not the UserProfile.
			        		message.obj=this;
			        		mHandler.sendMessage(message);
			        	}
	            	} else if(item==1){
	            		// gallery chooser is handled by the owning activity
	            		Message message=new Message();
		        		message.what=601;
		        		message.obj=this;
		        		mHandler.sendMessage(message);
	            	} else if (item==2){
	                  // The display-name choice goes through the base send_message helper with no
	                  // view or data.
	                  send_message(602,null,null);
	                }
	            }
	        });

	        dialog1 = builder.create();

	}
	@Override
	protected boolean firstload_cond(){
		if (!bfirst_loaded && !bloading && profile_id!=null 
				&& mCurrentLocation!=null){
			return true;
		}
		return false;
	}
	@Override
	public void LocationChanged(Location acurrloc){
		mCurrentLocation = acurrloc;
		if (!location_changed_loaded){
			location_changed_loaded=true;
			bfirst_loaded=false;
			data_loaded=false;
			firstLoad();
		}
	}
	 private boolean hasGLES20() {
	        // reqGlEsVersion stores the major version in the upper 16 bits and the minor in the
	        // lower, so 0x20000 means OpenGL ES 2.0 or newer.
	        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	        ConfigurationInfo info = am.getDeviceConfigurationInfo();
	        return info.reqGlEsVersion >= 0x20000;
	    }
	 /**
	  * Static, so every UserProfile shares one surface and renderer; creating another header
	  * replaces the ones that earlier instances still point at.
	  */
	 public static GLSurf mGLView; 
	 public static GLUserProfile mRenderer;
	/**
	 * Builds the header: a time_line view whose button bar holds a new_clock layout, with a GLSurf
	 * and its GLUserProfile renderer inside. The renderer draws continuously, and the methods
	 * below refer to it for counts, labels and progress indicators.
	 */
	protected View create_open_gl_view(){
		LayoutInflater inflater = 
				(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v=inflater.inflate(R.layout.time_line, null);
			v.findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
			mGLView = new GLSurf(context);
			mRenderer = new GLUserProfile(context);
			mGLView.mRenderer = mRenderer;
			mGLView.setRenderer(mRenderer);
		    mGLView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		    // Gives the renderer the same handler this screen uses, so its messages arrive where
		    // the 600-series and 900-series messages go.
		    mRenderer.mMsgHandler=mHandler;
		    View clock=((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
		      		.inflate(R.layout.new_clock, null);
		    LinearLayout ll0=(LinearLayout)clock.findViewById(R.id.opengl_clock_id);
			 RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams
					    (RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
			 ll0.addView(mGLView, params);
			 DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		  	 int width = displayMetrics.widthPixels;
		  	 // The container height is width/1.77778 plus width/8, where width/8 is integer
		  	 // division. For example, a width of 1080 gives 607.5 + 135 = 742.5, truncated to 742
		  	 // pixels.
		  	 ll0.setLayoutParams(new RelativeLayout.LayoutParams(width,
		  			 (int)((float)width/1.77778+width/8)));
		  	 
		  	 ((LinearLayout) v.findViewById(R.id.event_list_buttons0)).addView(clock);
		  	 v.findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
		return v;
	}
	/**
	 * Inflates a wall-post bar with the viewer's round profile picture and appends it to the
	 * header's button bar. Every call adds another bar, so callers remove the previous UserInput
	 * before calling again.
	 */
	public void InsertUserInput(){
		LinearLayout ll_topbar=((LinearLayout) TitleView.findViewById(R.id.event_list_buttons0));
			UserInput=((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				      		.inflate(R.layout.share_personal_wall, null);
		AQuery aq=new AQuery(UserInput);
		DatabaseHandler mOpenHelper=BravivexApplication.getHelper(context);
		SharedPreferences pref_profile=PreferenceManager.getDefaultSharedPreferences(context);
		String cprofile_file=pref_profile.getString("profile_url", "");
		// The key userid+"_profile" follows the same pattern that response 18 passes to
		// LoadImageFileTask (profile_id+"_profile"), so both name the same stored file when the
		// viewer is looking at their own profile.
		String result_link_file=mOpenHelper.get_link_file_by_id(userid+"_profile");
		File folder=BravivexApplication.get_external_path();
		String photo_path="";
		// Prefers the local file under the external path when a link record exists and the file is
		// still there. Otherwise it falls back to the profile_url preference, which may be empty.
		if (result_link_file.length()>0){
			File miFichero = new File(folder,result_link_file);
			if (miFichero.exists()){
				photo_path=miFichero.getAbsolutePath();
			} else {
				photo_path=pref_profile.getString("profile_url", "");
			}
		} else {
			photo_path=pref_profile.getString("profile_url", "");
		}
		
		// An empty path skips the image request, leaving profile_img as inflated.
		if (photo_path.length()>0){
    		BitmapAjaxCallback bcb=new BitmapAjaxCallback(){
        		@Override
        		public void callback(String url, ImageView iv, Bitmap bmp,
        				AjaxStatus status) {
        			if (bmp!=null){
        				// A successful download is replaced by a circular crop of size 240; a null
        				// bitmap leaves the view unchanged.
        				iv.setImageBitmap(GLClockDesign.getCirclularBitmap(bmp,240));
        			}
        		}
        	};
        	bcb.url(photo_path).animation(-1).ratio((float)1);
        	aq.id(R.id.profile_img).image(bcb);
		}
		((Button)UserInput.findViewById(R.id.id_share_post)).setText("Write something to this wall");
		UserInput.findViewById(R.id.id_share_post).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Tapping the bar only sends message 345 to the handler; nothing is posted from
				// here.
				send_message(345,0,null);
			}	
		});
		ll_topbar.addView(UserInput);
		}
	@Override
	public View InsertTitle(){
		View v=create_open_gl_view();
		return v;
	}
	public void update_menu(View vi){
		// Asks the server for command 54 on the tapped row. A false return means no request was
		// started, which is reported as busy.
		if (!do_server_action(54,vi,null)){
			showMsg("process busy!");
		} else {
			showMsg("Wait...");
		}	
	}
	public void update_menu_by_venue(View vi){
		// Same as update_menu but sends command 34, which getUrl builds from the row's venueid and
		// post_ID.
		if (!do_server_action(34,vi,null)){
			showMsg("process busy!");
		} else {
			showMsg("Wait...");
		}	
	}
	/**
	 * Shows the report dialog for a venue row. The row view is stored as the tag of the inflated
	 * form so the shared dialogClickListener can find the venue again.
	 */
	void reportVenue(View obj){
		final JSONObject jsonObj=(JSONObject) obj.getTag();
	    AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    builder.setTitle("Select item and explain...");
	    venue_reporting =((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
	      		.inflate(R.layout.venue_reporting, null);
	    venue_reporting.setTag(obj);
	    builder.setView(venue_reporting);
	    builder.setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener).show();  
	}
	/**
	 * One listener serves every report dialog, so it reads the row from the venue_reporting field,
	 * which always holds the most recently opened form.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which){
			case DialogInterface.BUTTON_POSITIVE:
				RadioGroup radioGroup= (RadioGroup) venue_reporting.findViewById(R.id.radioReport);
				// Takes the checked button's position among all of the group's children. With
				// nothing checked, findViewById(-1) returns null and indexOfChild gives -1. For
				// example, checking the third child sends reportid=2.
				int radioButtonId=radioGroup.indexOfChild(radioGroup
						.findViewById(radioGroup.getCheckedRadioButtonId()));
				EditText edt=((EditText) venue_reporting.findViewById(R.id.report_comment));
				// An empty comment only shows a message; no request is made and the dialog is
				// already closing.
				if (edt.getText().toString().length()>0){
					View v=(View) venue_reporting.getTag();
				    try {
						String report_comment=URLEncoder.encode(edt.getText().toString(),"UTF-8");
						JSONObject jsonObj=(JSONObject) v.getTag();
						// getUrl case 60 does not rebuild querystr, so it has to be assigned here,
						// before do_server_action(60) is called.
						querystr="function_id=60&userid="+userid
								+"&venueid="+jsonObj.optString("venueid")
								+"&reportid="+radioButtonId
								+"&comment="+report_comment;
						do_server_action(60, v, null);
					} catch (UnsupportedEncodingException e) {
					}
				} else {
					showMsg("Please enter comment!");
				}
				break;

			case DialogInterface.BUTTON_NEGATIVE:
				break;
			}
		}
	};
	/**
	 * Most recent report form; it is replaced on every reportVenue call.
	 */
	private View venue_reporting=null;
	@Override
	protected String getUrl(int cmd,View obj){
		String strurl=null;
		if (mCurrentLocation == null){
    		// Before the first fix, an empty Location stands in, so lat and lng are sent as 0.0
    		// rather than failing.
    		mCurrentLocation = new Location("here");
    	}    		
	switch (cmd){
	case 52:
		strurl=nearby_svr+"apps/sc_functions.php";
		// Paged menu list: mode and id_2 carry the paging cursor that onPreprocess updates from
		// each response, and list_type records which list is on screen.
		querystr="function_id=" + String.valueOf(52)
				+ "&userid=" + userid + "&profile_id=" + profile_id
				+ "&mode=" + String.valueOf(mode)
				+ "&id=" + String.valueOf(id_2)
				+ "&lat=" + String.valueOf(mCurrentLocation.getLatitude())
				+ "&lng=" + String.valueOf(mCurrentLocation.getLongitude());
		querystr+="&country_code="+country_code;
		list_type=cmd;
		break;
	case 34:
		// Commands 34 and 54 need a row view whose tag holds the post's venueid or menuid and its
		// post_ID.
		JSONObject jsonObj2=(JSONObject) obj.getTag();
		strurl=nearby_svr+"apps/sc_functions.php";
		querystr="function_id="+String.valueOf(34)
				+ "&userid="+userid+ "&venueid="+jsonObj2.optString("venueid")
				+ "&post_ID="+jsonObj2.optString("post_ID");
		querystr+= "&lat=" + String.valueOf(mCurrentLocation.getLatitude())
					+ "&lng=" + String.valueOf(mCurrentLocation.getLongitude());
		break;
	case 54:
		JSONObject jsonObj4=(JSONObject) obj.getTag();
		strurl=nearby_svr+"apps/sc_functions.php";
		querystr="function_id="+String.valueOf(54)
				+ "&userid="+userid+ "&menuid="+jsonObj4.optString("menuid")
				+ "&post_ID="+jsonObj4.optString("post_ID");
		querystr+= "&lat=" + String.valueOf(mCurrentLocation.getLatitude())
					+ "&lng=" + String.valueOf(mCurrentLocation.getLongitude());
		break;
	case 35:
    	JSONObject jsonObj=(JSONObject) obj.getTag();
			// The profile edit goes to actif_functions.php, which takes the command as id= rather
			// than function_id=; commands 2 and 18 do the same.
			strurl=nearby_svr+"actif_functions.php";
			try {
			querystr="id="+String.valueOf(35)
					+ "&userid="+userid+ "&profile_id="+profile_id
					+ "&nickname="+URLEncoder.encode(jsonObj.optString("nickname"),"UTF-8")
					+ "&user_motto="+URLEncoder.encode(jsonObj.optString("user_motto"),"UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
		break;
	case 47:
		// Menu edits read the *_temp keys, so the row's tag must already hold the edited values.
		// With a null tag, strurl stays null and querystr keeps its old value.
		JSONObject jsonObj3=(JSONObject) obj.getTag();
		
		if (jsonObj3!=null){
			strurl=nearby_svr+"apps/sc_functions.php";
			querystr="function_id=" + String.valueOf(47)
					+ "&userid=" + userid
					+ "&menuid=" + jsonObj3.optString("menuid");
			try {
				String sr=URLEncoder.encode(jsonObj3.optString("menu_name_temp"), "UTF-8");
				querystr+="&menu_name="+sr;
				sr=URLEncoder.encode(jsonObj3.optString("menu_desc_temp"), "UTF-8");
				querystr+="&menu_desc="+sr;
				sr=URLEncoder.encode(jsonObj3.optString("sub_category_temp"), "UTF-8");
				querystr+="&sub_category="+sr;
				querystr+="&menu_type="+jsonObj3.optString("menu_type_temp");
				querystr+="&price_unit="+jsonObj3.optString("price_unit_temp");
			} catch (UnsupportedEncodingException e) {
			}
		}		
		break;
	case 58:
		// The target user comes from active_view, which the level button set, rather than from
		// obj.
		JSONObject jsonObj6=(JSONObject) active_view.getTag();
		strurl=nearby_svr+"apps/sc_functions.php";
		querystr="function_id=58&userid="+userid
				+ "&profile_id="+jsonObj6.optString("user_id")
				+ "&user_level="+new_user_level;
		break;
	case 60:
		// the query string is prepared by the report dialog
		strurl=nearby_svr+"apps/sc_functions.php";
		break;
	case 22:
		JSONObject jsonObj5=(JSONObject) obj.getTag();
		// Sends the opposite of the cached state: a row with isbookmark false sends bookmark=1.
		// Response 22 then writes the new state back into the tag.
		boolean isbookmark=jsonObj5.optBoolean("isbookmark");
		strurl=nearby_svr+"apps/sc_functions.php";
		querystr="function_id=22"
		+ "&userid="+userid+ "&venueid="+jsonObj5.optString("venueid");
				if (!isbookmark){
					querystr+= "&bookmark=1";
				} else {
					querystr+= "&bookmark=0";
				}
			break;
	case 19:
	case 85:
		// With no row view, the request is about the profile in the header and uses the following
		// field; with a row, it uses that row's user_id and cached isfollowing.
		if (obj==null){
			strurl=nearby_svr+"apps/sc_functions.php";
			querystr="function_id="+String.valueOf(cmd)
	    			+"&userid="+userid
				+"&profile_id="+profile_id;
				if (!following){
					querystr+="&follow=1";
				} else {
					querystr+="&follow=0";
				}
		} else {
    	
    	strurl=nearby_svr+"apps/sc_functions.php";
    	JSONObject jsonObj9=(JSONObject) obj.getTag();
    	boolean isfollowing=jsonObj9.optBoolean("isfollowing");
    	querystr="function_id="+String.valueOf(cmd)
    			+"&userid="+userid
			+"&profile_id="+jsonObj9.optString("user_id");
    			if (!isfollowing){
    				querystr+="&follow=1";
    			} else {
    				querystr+="&follow=0";
    			}
		}

    			break;
	case 25:
		strurl=nearby_svr+"apps/sc_functions.php";
		querystr="function_id=" + String.valueOf(25)
				+ "&userid=" + userid + "&profile_id=" + profile_id
				+ "&mode=" + String.valueOf(mode)
				+ "&id=" + String.valueOf(id_2)
				+ "&lat=" + String.valueOf(mCurrentLocation.getLatitude())
				+ "&lng=" + String.valueOf(mCurrentLocation.getLongitude());
		querystr+="&country_code="+country_code;
		list_type=cmd;
		break;

	case 23:
	case 24:
	case 71:
		// command_id keeps the last list command so the shared query below and later paging use
		// the same number.
		command_id=cmd;
		strurl=nearby_svr+"apps/sc_functions.php";
		querystr="function_id=" + String.valueOf(command_id)
				+ "&userid="+userid+ "&profile_id="+profile_id
				+ "&mode="+String.valueOf(mode)+ "&id=" + String.valueOf(id_2)
				+ "&lat=" + String.valueOf(mCurrentLocation.getLatitude())
				+ "&lng=" + String.valueOf(mCurrentLocation.getLongitude());
		list_type=cmd;
		break;
		
	case 1:
		strurl=nearby_svr+"apps/sc_functions.php";
		// Like toggle: islike true sends like=0, and false or missing sends like=1.
		JSONObject jsonObj10=(JSONObject) obj.getTag();
		if (jsonObj10==null){
			Log.d("SC","jsonObj=null");
			return null;
		}
		querystr="function_id="+String.valueOf(1)
			+"&userid="+userid
			+"&post_id="+jsonObj10.optString("post_ID");
			if (!jsonObj10.optBoolean("islike")){
				querystr+="&like=1";
			} else {
				querystr+="&like=0";
			}
		break;
	case 4:
	case 5:
		// The follower and following lists page by mode and id_2 only; no location or country is
		// sent.
		command_id=cmd;
		strurl=nearby_svr+"apps/sc_functions.php";
		querystr= "function_id=" + String.valueOf(command_id) + "&userid="+userid+ "&profile_id="+profile_id
				+ "&mode="+String.valueOf(mode)+ "&id=" + String.valueOf(id_2);
		list_type=cmd;
		break;
	
		case 2:
		command_id=2;
		strurl=nearby_svr+"actif_functions.php";
		// The post list sends its cursor as idd instead of id, and adds list_style.
		querystr="id=" + String.valueOf(command_id) + "&userid="+userid+ "&profile_id="+profile_id
				+ "&mode="+String.valueOf(mode)+ "&idd="+String.valueOf(id_2)
				+ "&lat=" + String.valueOf(mCurrentLocation.getLatitude())
				+ "&lng=" + String.valueOf(mCurrentLocation.getLongitude());
		querystr+="&list_style="+String.valueOf(list_style);
		list_type=cmd;
		break;

	case 18:
			strurl=nearby_svr+"actif_functions.php";
			// profile and background image loading
			send_message(911,0,null);
			// Codes 911 and 913 are the same completion codes that response 18 later passes to the
			// profile and background LoadImageFileTask.
			send_message(913,0,null);
			querystr="id="+String.valueOf(18)+"&userid="+userid+ "&profile_id="+profile_id;
		break;

	case 62:
	case 63:
	case 64:
	case 65:
		// The search commands fix mode and id at 0, so each search starts from the first page.
		if (mCurrentLocation!=null){
			strurl=nearby_svr+site+"/sc_functions.php";
			querystr= "function_id="+String.valueOf(cmd)
					+ "&userid="+userid+ "&txt="+searchtxt
					+ "&mode="+String.valueOf(0)+ "&id=" + String.valueOf(0)
					+ "&lat=" + String.valueOf(mCurrentLocation.getLatitude())
					+ "&lng=" + String.valueOf(mCurrentLocation.getLongitude());
			querystr+="&country_code="+country_code;
		}
		break;
	case 69:
		// Commands 69 and 70 act on the venue in the row's tag; InsertItems shows or removes the
		// row only when the response STATUS is 1.
		JSONObject jsonObj11=(JSONObject) obj.getTag();
			strurl=nearby_svr+"apps/sc_functions.php";
			querystr="function_id="+String.valueOf(69)
					+ "&userid="+userid+ "&venueid="+jsonObj11.optString("venueid");
		break;
		
	case 70:
		JSONObject jsonObj12=(JSONObject) obj.getTag();
			strurl=nearby_svr+"apps/sc_functions.php";
			querystr="function_id="+String.valueOf(70)
					+ "&userid="+userid+ "&venueid="+jsonObj12.optString("venueid");
		break;
	
	case 8:
	case 101:
		// Commands 8 and 101 send the same query; only the follow-up differs (8 removes the row,
		// 101 shows "Saved!").
		JSONObject jsonObj13=(JSONObject) obj.getTag();
		if (jsonObj13==null){
			Log.d("SC","jsonObj=null");
			return null;
		}
		strurl=nearby_svr+site+"/sc_functions.php";
		querystr="function_id="+String.valueOf(cmd)
				+"&userid="+userid
				+"&post_id="+jsonObj13.optString("post_ID");
		break;
	case 9:
		// The post edit reads the new title, content and target_id from the row's tag. InsertItems
		// case 9 writes the server's values back into that tag.
		JSONObject jsonObj14=(JSONObject) obj.getTag();
		if (jsonObj14==null){
			Log.d("SC","jsonObj=null");
			return null;
		}
		try {
			strurl=nearby_svr+"apps/sc_functions.php";
			querystr="function_id="+String.valueOf(9)
					+"&userid="+userid
					+"&post_id="+jsonObj14.optString("post_ID");
			String sr=URLEncoder.encode(jsonObj14.optString("post_title"), "UTF-8");
			querystr+="&post_title="+sr;
			sr=URLEncoder.encode(jsonObj14.optString("post_content"), "UTF-8");
			querystr+="&post_content="+sr;
			querystr+="&target_id="+jsonObj14.optString("target_id");
			
		} catch (UnsupportedEncodingException e) {
		}
		break;
	case 10:
		// Sends the set_rating value that was placed in the menu row's tag.
		JSONObject jsonObj7=(JSONObject) obj.getTag();
		if (jsonObj7==null){
			Log.d("SC","jsonObj=null");
			return null;
		}
		strurl=nearby_svr+"apps/sc_functions.php";
		querystr="function_id="+String.valueOf(10)
				+"&userid="+userid
				+"&menuid="+jsonObj7.optString("menuid")
				+"&set_rating="+jsonObj7.optString("set_rating");
		break;
		
		default:
		break;
	}
	return strurl;
}
	/**
	 * Places up to three thumbnails in one row, starting at cntr. Any cntr at or below last_index
	 * is skipped, so items already drawn in an earlier row are not repeated. For example, with 7
	 * items and cntr 3, a three-cell row shows items 3, 4 and 5, last_index becomes 5, and calls
	 * for 4 and 5 return at once.
	 */
	void insertLayerList1(final JSONArray jsoArray,final int cntr){
		if (cntr<=last_index) return;
    	LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	int cntr_1=cntr;
    	View card_Row=null;
		// The layout depends on how many items remain. With length 7, cntr 6 gets horiz_grid1 and
		// cntr 5 gets horiz_grid2.
		if (jsoArray.length()>cntr_1+2){
			card_Row=inflater.inflate(R.layout.horiz_grid3, null);
		} else if (jsoArray.length()>cntr_1+1){
			card_Row=inflater.inflate(R.layout.horiz_grid2, null);
		} else {
			card_Row=inflater.inflate(R.layout.horiz_grid1, null);
		}
    	try {
    		Log.d("SC",jsoArray.getJSONObject(cntr_1).optString("url_link"));
		    	View cV=getFirstView(card_Row);
    			ImageView iv=(ImageView)cV.findViewById(R.id.post_image);
    			// The item's JSON is stored on the image so the shared click handler can read
    			// post_ID when the image is tapped.
    			iv.setTag(jsoArray.getJSONObject(cntr_1));
				AQuery aq=new AQuery(cV);
	        	// The arguments turn on memory and file caching, ask for a 200-pixel target width,
	        	// and pass Float.MAX_VALUE as the ratio, which AQuery treats as keeping the
	        	// image's own proportions.
	        	aq.id(R.id.post_image).progress(null).image(jsoArray.getJSONObject(cntr_1).optString("url_link"),
	        	        true, true, 200, 0, null,-1, Float.MAX_VALUE);
			// last_index is moved after each cell is filled, so a JSON error midway leaves it at
			// the last cell actually placed.
			last_index=cntr_1;
			iv.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				JSONObject jsonObj=(JSONObject) v.getTag();
	        	Intent intent=new Intent(context,PostActivity.class);
	        	intent.putExtra("post_ID",jsonObj.optInt("post_ID"));
	        	intent.putExtra("userid",userid);
	        	context.startActivity(intent);
			}
				});
		cntr_1++;
		// The second and third cells are filled only when those indexes exist, matching the layout
		// chosen above.
		if (cntr_1<jsoArray.length()){
				cV=getSecondView(card_Row);
    			iv=(ImageView)cV.findViewById(R.id.post_image);
    			iv.setTag(jsoArray.getJSONObject(cntr_1));
				aq=new AQuery(cV);
	        	aq.id(R.id.post_image).progress(null).image(jsoArray.getJSONObject(cntr_1).optString("url_link"),
	        	        true, true, 200, 0, null,-1, Float.MAX_VALUE);
			last_index=cntr_1;
	iv.setOnClickListener(new OnClickListener(){
		@Override
		public void onClick(View v) {
			JSONObject jsonObj=(JSONObject) v.getTag();
        	Intent intent=new Intent(context,PostActivity.class);
        	intent.putExtra("post_ID",jsonObj.optInt("post_ID"));
        	intent.putExtra("userid",userid);
        	context.startActivity(intent);
		}
			});
		}
		cntr_1++;
		if (cntr_1<jsoArray.length()){
				cV=getThirdView(card_Row);
    			iv=(ImageView)cV.findViewById(R.id.post_image);
    			iv.setTag(jsoArray.getJSONObject(cntr_1));
				aq=new AQuery(cV);
	        	aq.id(R.id.post_image).progress(null).image(jsoArray.getJSONObject(cntr_1).optString("url_link"),
	        	        true, true, 200, 0, null,-1, Float.MAX_VALUE);
				iv.setOnClickListener(new OnClickListener(){
	@Override
	public void onClick(View v) {
		JSONObject jsonObj=(JSONObject) v.getTag();
    	Intent intent=new Intent(context,PostActivity.class);
    	intent.putExtra("post_ID",jsonObj.optInt("post_ID"));
    	intent.putExtra("userid",userid);
    	context.startActivity(intent);
	}
				});
				last_index=cntr_1;
		}
		} catch (JSONException e) {
		}
		// In mode 2 with more than two children, the row goes before the last child. For example,
		// with 5 children it goes in at index 4, so the last child stays at the end; in every
		// other case the row is appended.
		if (mode==2){
			if (rl.getChildCount()>2)
				rl.addView(card_Row,rl.getChildCount()-1);
			else
				rl.addView(card_Row,rl.getChildCount());
		} else {
				rl.addView(card_Row,rl.getChildCount());
		}
   }
	/**
	 * Opens a single-choice level dialog for the follower in jso. The current level is
	 * preselected: 9 is Gold, 5 Silver, 3 Bronze, and any other value, including 10, preselects
	 * Normal.
	 */
	void selectLevel(final JSONObject jso){
		CharSequence[] items;
		items = new CharSequence[]{" Gold "," Silver "," Bronze "," Normal "};
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(context);
	    mBuilder.setTitle("Upgrade Level?");
	    int selection=0;
	    if (jso.optInt("user_level")==9){
	    	selection=0;
	    } else if (jso.optInt("user_level")==5){
	    	selection=1;
	    } else if (jso.optInt("user_level")==3){
	    	selection=2;
	    } else {
	    	selection=3;
	    }
	    mBuilder.setSingleChoiceItems(items, selection, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int item) {
	        	// Any tap, even on the preselected item, sets new_user_level and sends command 58
	        	// before the dialog is closed. The order matters because getUrl reads
	        	// new_user_level.
	        	switch (item){
	        	case 0:
	        		//set gold level
	        		new_user_level=9;
	        		do_server_action(58,active_view,null);
	        		break;
	        	case 1:
	        		//set silver level
	        		new_user_level=5;
	        		do_server_action(58,active_view,null);
	        		break;
	        	case 2:
	        		//set bronze level
	        		new_user_level=3;
	        		do_server_action(58,active_view,null);
	        		break;
	        	case 3:
	        		//set normal level
	        		new_user_level=0;
	        		do_server_action(58,active_view,null);
	        		break;
        		default:
	        	break;
	        	}
	        	levelDialog.dismiss();
	        }
	    });		
	    levelDialog = mBuilder.create();
	    levelDialog.show();  
	}
	/**
	 * Kept in a field so the item listener can dismiss the dialog after sending.
	 */
	private AlertDialog levelDialog;

	@Override
	protected void onPreAction(int cmd,View vv,JSONArray jsoArray){
		switch (cmd){
		case 62:
			jarray=jsoArray;
			break;
		}
	}
	/**
	 * Every get_* loader follows the same pattern: it stops while loading or denied, clears the
	 * list, selects list_type, and resets paging (mode 0, id_2 0, last_index -1) before sending.
	 * The renderer's progress indicator is switched on only when the request was actually started.
	 */
	public void get_event_list(){
		if (bloading || access_denied) return;
		Clear();
		list_type=25;
		mode=0;
		id_2=0;
		last_index=-1;
		if (!do_server_action(list_type,null,null)){
			this.showMsg("process busy!");
		} else {
			mRenderer.set_progress_mode("event",true);
		}
	}
	/**
	 * onPostAction has no case that turns off the "menu" indicator; command 52 goes through its
	 * default branch.
	 */
	public void get_menu_list(){
		if (bloading || access_denied) return;
		Clear();
		list_type=52;
		mode=0;
		id_2=0;
		last_index=-1;
		if (!do_server_action(list_type,null,null)){
			this.showMsg("process busy!");
		} else {
			mRenderer.set_progress_mode("menu",true);
		}
	}
	public void get_my_posting(){
		if (bloading || access_denied) return;
		Clear();
		list_type=2;
		// list_style 1 makes these posts use the base class rows instead of the grid.
		list_style=1;
		mode=0;
		id_2=0;
		last_index=-1;
		if (!do_server_action(list_type,null,null)){
			this.showMsg("process busy!");
		} else {
			mRenderer.set_progress_mode("post",true);
		}
	}
	public void get_following(){
		if (bloading || access_denied) return;
		Clear();
		list_type=5;
		mode=0;
		id_2=0;
		last_index=-1;
		if (!do_server_action(list_type,null,null)){
			this.showMsg("process busy!");
		} else {
			mRenderer.set_progress_mode("following",true);
		}
	}
	public void get_follower(){
		if (bloading || access_denied) return;
		Clear();
		list_type=4;
		mode=0;
		id_2=0;
		last_index=-1;
		if (!do_server_action(list_type,null,null)){
			this.showMsg("process busy!");
		} else {
			mRenderer.set_progress_mode("follower",true);
		}
	}
	@Override
	protected void InsertItems(int cmd,final View obj,final JSONArray json,final int index){
		Log.d("SC","over---here:"+String.valueOf(cmd));
		switch (cmd){
		case 34:
		case 54:
			try {
				// 450 is passed through to update_header unchanged.
				softnetclass.update_header(obj, json.getJSONObject(index),450);
			} catch (JSONException e){
			}
			break;
			case 1:
			try {
				softnetclass.setLike(obj,json.getJSONObject(index));
		} catch (JSONException e) {
		}
		break;
		case 22:
			try {
				JSONObject jsonObj1= (JSONObject) obj.getTag();
				// Writes the returned state into the row's tag, so the next tap sends the opposite
				// bookmark value. member_status 3 shows BLOCKED and 2 shows ADMIN on an active
				// bookmark.
				boolean isbookmark=json.getJSONObject(index).getBoolean("isbookmark");
				Button b9=(Button) obj.findViewById(R.id.bookmark_id);
				if (isbookmark){
					b9.setBackgroundResource(R.drawable.button_bg_highlight);
		    		if (jsonObj1.getInt("member_status")==3){
		    			b9.setText("BLOCKED");
		    		} else if (jsonObj1.getInt("member_status")==2){
		    			b9.setText("ADMIN");
		    		} else {
		    			b9.setText("BOOKMARKED");
		    		}
		    		jsonObj1.put("isbookmark", true);
		    	} else {
		    		b9.setBackgroundResource(R.drawable.button_bg_transparent);
		    		b9.setText("+BOOKMARK");
		    		jsonObj1.put("isbookmark", false);
		    	}
			} catch (JSONException e) {
			}
			break;
		case 23:
		case 24:
		case 25:
			super.InsertItems(cmd, obj, json, index);
			break;
		case 9:
		try {
			String post_title=json.getJSONObject(index).getString("post_title");
			AQuery aq=new AQuery(obj);
			aq.id(R.id.caption_id).text(post_title);
			if (json.getJSONObject(index).getString("post_content").length()>0){
				obj.findViewById(R.id.content_id).setVisibility(View.VISIBLE);
				aq.id(R.id.content_txt).text(json.getJSONObject(index).getString("post_content"));
			} else {
				obj.findViewById(R.id.content_id).setVisibility(View.GONE);
			}
			// The target profile block is shown only when target_id is the string "2"; otherwise
			// it is hidden.
			if (json.getJSONObject(index).optString("target_id").equals("2")){
				obj.findViewById(R.id.target_profile).setVisibility(View.VISIBLE);
				aq.id(R.id.target_profile_img).progress(null).image(json.getJSONObject(index).getString("target_url"),
	        	        true, true, 200, 0,null, -1, Float.MAX_VALUE);
				aq.id(R.id.target_profile_name).text(json.getJSONObject(index).getString("target_nickname"));
				aq.id(R.id.target_user_login).text("@"+json.getJSONObject(index).getString("target_user_login"));
			} else {
				obj.findViewById(R.id.target_profile).setVisibility(View.GONE);
			}
			// The edited values are copied into the row's tag because getUrl case 9 rebuilds the
			// next edit from that tag.
			JSONObject jsonObj1=(JSONObject) obj.getTag();
			jsonObj1.put("post_content", json.getJSONObject(index).getString("post_content"));
			jsonObj1.put("post_title", json.getJSONObject(index).getString("post_title"));
			jsonObj1.put("target_id", json.getJSONObject(index).getString("target_id"));
			jsonObj1.put("target_nickname", json.getJSONObject(index).getString("target_nickname"));
			jsonObj1.put("target_url", json.getJSONObject(index).getString("target_url"));
			jsonObj1.put("target_user_login", json.getJSONObject(index).getString("target_user_login"));
			} catch (JSONException e) {
			}
		break;
		
		case 19:
	try {
			// A null obj means the follow came from the header. The counts and label go to the
			// renderer, the wall bar is removed and re-added only while following, and the local
			// following table is updated to match.
			if (obj==null){
				mRenderer.following = json.getJSONObject(index).optInt("following");
				mRenderer.follower = json.getJSONObject(index).optInt("follower");
				if (UserInput!=null){
					((LinearLayout) TitleView.findViewById(R.id.event_list_buttons0)).removeView(UserInput);
				}
				following = json.getJSONObject(index).getBoolean("isfollowing");
				if (following){
					InsertUserInput();
					mRenderer.tm.putText("follow_label", "Following");
					mOpenHelper.add_following(json.getJSONObject(index));
				} else {
					if (this.access_denied){
						mRenderer.tm.putText("follow_label", "+Request");
					} else {
						mRenderer.tm.putText("follow_label", "+Follow");
					}
					mOpenHelper.delete_following(json.getJSONObject(index));
				}
			} else {	
			// A follower row instead updates its own button and tag, so the next tap sends the
			// opposite follow value.
			boolean isfollowing=json.getJSONObject(index).getBoolean("isfollowing");
			Button b9=(Button) obj.findViewById(R.id.follow_id);
			if (isfollowing){
				b9.setBackgroundResource(R.drawable.button_bg_highlight);
		    		b9.setText("FOLLOWING");
		    		JSONObject json_s=(JSONObject)obj.getTag();
		    		json_s.put("isfollowing", true);
		    		mOpenHelper.add_following(json_s);
		    	} else {
		    		b9.setBackgroundResource(R.drawable.button_bg_transparent);
		    		JSONObject json_s=(JSONObject)obj.getTag();
		    		if (json_s.getInt("user_mode")==1){
		    			b9.setText("+REQUEST");
		    		} else {
		    			b9.setText("+FOLLOW");
		    		}
		    		json_s.put("isfollowing", false);
		    		mOpenHelper.delete_following(json_s);
		    	}
			}
		} catch (JSONException e) {
		}
		break;
		
		case 18:
			try {
				// Profile response: stores levels and follow state, starts loading the profile and
				// background images, saves the viewer's own profile fields as metadata, and copies
				// counts and texts into the renderer. getInt and getString throw on missing keys,
				// so any absent field stops the rest of this case.
				my_user_level=json.getJSONObject(index).getInt("my_user_level");
				user_level=json.getJSONObject(index).getInt("user_level");
				following=json.getJSONObject(index).getBoolean("isfollowing");
				requested=json.getJSONObject(index).getBoolean("requested");
				// The edited flag comes from the base class; when it is true, access is never
				// denied here and the follow button is not shown.
				if (!edited && !following && json.getJSONObject(index).getInt("user_mode")==1){
					access_denied=true;
				}
				JSONObject jsonProfile=json.getJSONObject(index);
				boolean own_profile=userid.equals(profile_id);
				// Both image tasks use the renderer's screen size. The background task, with code
				// 913, starts only when profile_backgnd_url is present and non-empty.
				new LoadImageFileTask(context,own_profile,profile_id+"_profile",mHandler,
						json.getJSONObject(index).optString("profile_url"),mRenderer.mScreenWidth,
						mRenderer.mScreenHeight,1.0f,911,null).execute();
				if (jsonProfile.has("profile_backgnd_url")
						&& json.getJSONObject(index).optString("profile_backgnd_url").length()>0){
					new LoadImageFileTask(context,own_profile,profile_id+"_backgnd_profile",mHandler,
							json.getJSONObject(index).optString("profile_backgnd_url"),mRenderer.mScreenWidth,
							mRenderer.mScreenHeight,1.5384616f,913,null).execute();
				}
				// Metadata is saved only when the viewer is looking at their own profile.
				if (own_profile){
					mOpenHelper.save_meta_data("profile_name",profile_id,jsonProfile.getString("nickname"));
					mOpenHelper.save_meta_data("profile_login",profile_id,jsonProfile.getString("user_login"));
					mOpenHelper.save_meta_data("profile_reward_balance",profile_id,jsonProfile.getString("reward_balance"));
					mOpenHelper.save_meta_data("profile_follower",profile_id,jsonProfile.getString("follower"));
					mOpenHelper.save_meta_data("profile_following",profile_id,jsonProfile.getString("following"));
					mOpenHelper.save_meta_data("profile_post",profile_id,jsonProfile.getString("posts"));
					mOpenHelper.save_meta_data("profile_event",profile_id,jsonProfile.getString("events"));
					mOpenHelper.save_meta_data("profile_motto",profile_id,jsonProfile.getString("user_motto"));
				}
				mRenderer.reward_balance=(float)jsonProfile.getDouble("reward_balance");
				mRenderer.follower=jsonProfile.getInt("follower");
				mRenderer.following=jsonProfile.getInt("following");
				mRenderer.post=jsonProfile.getInt("posts");
				mRenderer.event_shared=jsonProfile.getInt("events");
				if (jsonProfile.has("menus")){
					mRenderer.menu_shared=jsonProfile.getInt("menus");
				}
				mRenderer.profile_name=jsonProfile.getString("nickname");
				mRenderer.profile_login=jsonProfile.getString("user_login");
				mRenderer.profile_motto=jsonProfile.getString("user_motto");
				if (!edited){
					mRenderer.follow_visible=true;
				}
				// Label priority is following, then requested, then access_denied, then follow.
				// Only the following state adds the wall-post bar.
				if (following){
					mRenderer.tm.putText("follow_label", "Following");
					InsertUserInput();
				} else if (requested){
					mRenderer.tm.putText("follow_label", "Requested");
				} else if (access_denied){
					mRenderer.tm.putText("follow_label", "+Request");
				} else {
					mRenderer.tm.putText("follow_label", "+Follow");
				}
				// The reward texture may be absent from the scene, so it is checked for null
				// before it is changed.
				TextureObject reward=(TextureObject) mRenderer.sceneSprite.texture_list.get("reward");
				if (reward!=null){
					reward.vert_mirror=false;
				}
				// The header's tag keeps the whole profile JSON; cases 85 and 19 read requested
				// and user_mode from it later.
				TitleView.setTag(jsonProfile);
			} catch (JSONException e) {
			}
			break;
		case 85:
			try {
				// Follow request response. For the header, the new requested value goes into the
				// TitleView tag and the label is recomputed with the same priority as case 18; for
				// a row, the row's button is redrawn.
				requested=json.getJSONObject(index).getBoolean("requested");
				if (obj==null){
					((JSONObject)TitleView.getTag()).put("requested", requested);
					if (following){
						mRenderer.tm.putText("follow_label", "Following");
					} else if (requested){
						mRenderer.tm.putText("follow_label", "Requested");
					} else if (access_denied){
						mRenderer.tm.putText("follow_label", "+Request");
					} else {
						mRenderer.tm.putText("follow_label", "+Follow");
					}
				} else {
					JSONObject json_s=(JSONObject)obj.getTag();
					json_s.put("requested", requested);
					boolean isfollowing=json_s.getBoolean("isfollowing");
					Button b9=(Button) obj.findViewById(R.id.follow_id);
					if (isfollowing){
						b9.setBackgroundResource(R.drawable.button_bg_highlight);
						b9.setText("FOLLOWING");
					} else {
						b9.setBackgroundResource(R.drawable.button_bg_transparent);
						// A pending request is highlighted again after the transparent background
						// is set above.
						if (requested){
							b9.setBackgroundResource(R.drawable.button_bg_highlight);
							b9.setText("REQUESTED");
						} else if (json_s.getInt("user_mode")==1){
							b9.setText("+REQUEST");
						} else {
							b9.setText("+FOLLOW");
						}
					}
				}
			} catch (JSONException e) {
			}
			break;
		case 8:
			rl.removeView(obj);
			break;
		case 70:
			try {
				// The row is removed only when the server answers STATUS 1; any other value shows
				// "Not Allowed!".
				if (json.getJSONObject(index).optInt("STATUS")==1){
					rl.removeView(obj);
				} else {
					this.showMsg("Not Allowed!");
				}
			} catch (JSONException e) {
			}
			break;
		case 69:
			try {
				// STATUS 1 swaps the owner buttons for report and bookmark and marks the tag
				// PUBLIC, which the venue click handler reads to decide edit_enabled.
				int make_public=json.getJSONObject(index).optInt("STATUS");
				if (make_public==1){
					View v=(View) obj;
					v.findViewById(R.id.make_public_id).setVisibility(View.GONE);
					v.findViewById(R.id.remove_id).setVisibility(View.GONE);
					v.findViewById(R.id.report_id).setVisibility(View.VISIBLE);
					v.findViewById(R.id.bookmark_id).setVisibility(View.VISIBLE);
					JSONObject json_s=(JSONObject)v.getTag();
					json_s.put("public_status", "PUBLIC");
				} else {
					this.showMsg("Not Allowed!");
				}
			} catch (JSONException e) {
			}
			break;
		case 58:
			try {
				JSONObject json_s=(JSONObject) obj.getTag();
				// The row's level label follows the returned value: 10 is Super User, 9 Gold, 5
				// Silver, 3 Bronze, 0 Normal. Any other value leaves the previous text.
				json_s.put("user_level",json.getJSONObject(index).optInt("user_level"));
				if (json_s.getInt("user_level")==10){
					((Button) obj.findViewById(R.id.status_id)).setText("Super User");
				} else if (json_s.getInt("user_level")==9){
					((Button) obj.findViewById(R.id.status_id)).setText("Gold");
				} else if (json_s.getInt("user_level")==5){
					((Button) obj.findViewById(R.id.status_id)).setText("Silver");
				} else if (json_s.getInt("user_level")==3){
					((Button) obj.findViewById(R.id.status_id)).setText("Bronze");
				} else if (json_s.getInt("user_level")==0){
					((Button) obj.findViewById(R.id.status_id)).setText("Normal");
				}
			} catch (JSONException e) {
			}
			break;
		case 47:
			try {
					JSONObject jso = (JSONObject) obj.getTag();
					jso.put("name", json.getJSONObject(index).optString("name"));
					jso.put("menu_desc",json.getJSONObject(index).optString("menu_desc"));
					jso.put("menu_category",json.getJSONObject(index).optString("menu_category"));
					jso.put("sub_category",json.getJSONObject(index).optString("sub_category"));
					jso.put("price_unit",json.getJSONObject(index).optString("price_unit"));
					AQuery aq=new AQuery(obj);
					// The price is formatted with the item's own pattern. For example,
					// currency_format "%.2f" and price_unit 12.5 give the currency code followed
					// by "12.50".
					aq.id(R.id.price_unit).text(jso.getString("currency")+" "
							+String.format(jso.getString("currency_format"),
							jso.getDouble("price_unit")));
					aq.id(R.id.profile_name).text(jso.optString("name"));
					aq.id(R.id.menu_desc).text(jso.optString("menu_desc"));
					aq.id(R.id.menu_category_id).text(jso.optString("menu_category")
							+" - "+jso.optString("sub_category"));
			} catch (JSONException e) {
			}
			break;
		case 35:
			try {
				mRenderer.profile_name=json.getJSONObject(index).optString("nickname");
				mRenderer.profile_motto=json.getJSONObject(index).optString("user_motto");
			} catch (JSONException e) {
			}
			break;
		case 52:
			super.InsertItems(cmd, obj, json, index);
			break;
			
		case 2:
			// With list_style 0 each index is passed to insertLayerList1, which returns early for
			// indexes already placed in a grid row.
			if (list_style==0){
				this.insertLayerList1(json,index);
			} else {
				super.InsertItems(cmd, obj, json, index);
			}
			break;
		case 4:
		case 5:
			try {
				// The command number is stored in each item before the base class draws it.
				json.getJSONObject(index).put("cmd", cmd);
			} catch (JSONException e1) {
			}
			super.InsertItems(cmd, obj, json, index);
			break;
		default:
			super.InsertItems(cmd, obj, json, index);
		}
	}
	@Override
	protected void onPostAction(int cmd,final View obj,boolean err){
		
		switch (cmd){
		case 2:
			mRenderer.set_progress_mode("post",false);
			break;
		case 25:
			mRenderer.set_progress_mode("event",false);
			break;
		case 62:
			if (jarray!=null){
				send_message(62,obj,null);
			}
			break;
		case 101:
			showMsg("Saved!");
			break;
		case 4:
			mRenderer.set_progress_mode("follower",false);
				break;
		case 5:
			mRenderer.set_progress_mode("following",false);
			break;
		case 18:
				// get_profile makes this chain run only once. It starts the post list with
				// list_style 1 and fresh paging, and switches the renderer from "reward" to "post"
				// progress.
				if (!this.get_profile && !access_denied){
					get_profile=true;
					bfirst_loaded=false;
					list_type=2;
					list_style=1;
					mode=0;
					id_2=0;
					last_index=-1;
					TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
					mRenderer.set_progress_mode("reward",false);
					mRenderer.set_progress_mode("post",true);
					if (!this.do_server_action(list_type,null,null))
						this.showMsg("process busy!");
				}
			break;
		case 19:
			// restore the follow label when the request failed
			if (err){
				if (following){
					mRenderer.tm.putText("follow_label", "Following");
				} else {
					// On a failed follow request, the label is rebuilt from the row's tag, or from
					// the header tag when no row was involved. Only user_mode 1 gives "+Request".
					JSONObject json_1=obj!=null ? (JSONObject)obj.getTag() : (JSONObject)TitleView.getTag();
					if (json_1.optInt("user_mode")==1){
						mRenderer.tm.putText("follow_label", "+Request");
					} else {
						mRenderer.tm.putText("follow_label", "+Follow");
					}
				}
			}
			break;
		default:
			// Other commands reset last_index and hide the header progress before the base class
			// finishes them.
			last_index=-1;
			TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
			super.onPostAction(cmd, obj,err);
			break;
		}
		command_type=0;
	}
	@Override
	protected boolean onPreprocess(int cmd,View obj,JSONObject json,boolean callfirst){
		Log.d("SC","onPreprocess cmd="+String.valueOf(cmd)+" mode="+String.valueOf(mode));
		switch (cmd){
		case 2:
		case 52:
		case 71:
		case 4:
		case 5:
		case 23:
		case 24:
		case 25:
			try {
				if (json.has("id")){
					id_2=json.getInt("id");
					if (mode==0 && !callfirst) callfirst=true;
					if (mode==1 && !callfirst) callfirst=true;
				}
			} catch (JSONException e) {
			}
			break;
		default:
			break;
		}
		Log.d("SC","onPreprocess done cmd="+String.valueOf(cmd));
		return callfirst;
	}
	@Override
	protected View InsertLayer(int cmd,final JSONObject jsonObj){
		View v3=null;
		switch (cmd){
		case 2:
			try {
				v3=((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
		      			.inflate(R.layout.news_layout, null);
			} catch (Exception e){
				return null;
			}
			try {
				// Post rows hide the menu, venue and event sections before update_header fills the
				// post header.
				v3.findViewById(R.id.profile_menu).setVisibility(View.GONE);
				v3.findViewById(R.id.profile_venue).setVisibility(View.GONE);
				v3.findViewById(R.id.profile_event).setVisibility(View.GONE);
				softnetclass.update_header(v3, jsonObj, 450);
			} catch (Exception e){
			}
	      		break;
		case 4:
			try {
			v3=((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
		      		.inflate(R.layout.follower_item, null);
			v3.setTag(jsonObj);
			AQuery aq=new AQuery(v3);
			aq.id(R.id.profile_img).progress(null).image(jsonObj.getString("profile_url"),
		        		true, true, 200, 0, null,-1,Float.MAX_VALUE);
			aq.id(R.id.tv_displayname).text(jsonObj.getString("nickname"));
			aq.id(R.id.user_login).text("@"+jsonObj.getString("user_login"));
			aq.id(R.id.user_motto).text(jsonObj.getString("user_motto"));
			TextView tv=(TextView) v3.findViewById(R.id.tv_displayname);
		    tv.setTag(jsonObj);
		    // Level 10 shows Super User, 9 Gold, 5 Silver, 3 Bronze, 0 Normal; other values keep
		    // the layout's default text.
		    if (jsonObj.getInt("user_level")==10){
				  ((Button)v3.findViewById(R.id.status_id)).setText("Super User");
			  } else if (jsonObj.getInt("user_level")==9){
				  ((Button)v3.findViewById(R.id.status_id)).setText("Gold");
			  } else if (jsonObj.getInt("user_level")==5){
				  ((Button)v3.findViewById(R.id.status_id)).setText("Silver");
			  } else if (jsonObj.getInt("user_level")==3){
				  ((Button)v3.findViewById(R.id.status_id)).setText("Bronze");
			  } else if (jsonObj.getInt("user_level")==0){
				  ((Button)v3.findViewById(R.id.status_id)).setText("Normal");
			  }
			// only a super user viewing another super user's list may change levels
			if (my_user_level==10 && my_user_level==user_level){
				// The row view is stored on the button so the handler can set active_view before
				// selectLevel opens.
				v3.findViewById(R.id.status_id).setTag(v3);
				((Button)v3.findViewById(R.id.status_id)).setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						View v0=(View) v.getTag();
						JSONObject json_s=(JSONObject)v0.getTag();
						active_view=v0;
						selectLevel(json_s);
					}
				});
			}
			// The item is tagged with cmd 3 after its fields are read.
			jsonObj.put("cmd", 3);
		    tv.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					JSONObject jsonObj1=(JSONObject) v.getTag();
					Intent intent=new Intent(context,UserProfileActivity.class);	
					try {
						intent.putExtra("userid",userid);
						intent.putExtra("profile_id",jsonObj1.getString("user_id"));
						// Opening one's own profile passes edit true. Follower rows identify the
						// user by user_id, while following rows use follow_id.
						if (jsonObj1.getString("user_id").equals(userid)){
							intent.putExtra("edit",true);
						} else {
							intent.putExtra("edit",false);
						}

					} catch (JSONException e) {
						Log.d("SC",e.getMessage());
					}
					context.startActivity(intent);
				}
			});
		    v3.findViewById(R.id.profile_img).setTag(jsonObj);
		    v3.findViewById(R.id.profile_img).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					JSONObject jsonObj1=(JSONObject) v.getTag();
					Intent intent=new Intent(context,UserProfileActivity.class);	
					try {
						intent.putExtra("userid",userid);
						intent.putExtra("profile_id",jsonObj1.getString("user_id"));
						if (jsonObj1.getString("user_id").equals(userid)){
							intent.putExtra("edit",true);
						} else {
							intent.putExtra("edit",false);
						}

					} catch (JSONException e) {
						Log.d("SC",e.getMessage());
					}
					context.startActivity(intent);
				}
			});
		    final Button b2_=(Button) v3.findViewById(R.id.follow_id);
		    // The follow button is hidden on the viewer's own row, and a followed user is also
		    // recorded in the local following table.
		    if (this.userid.equals(jsonObj.getString("user_id"))){
		    	b2_.setVisibility(View.GONE);
		    }
		    boolean isfollowing=jsonObj.getBoolean("isfollowing");
		    if (isfollowing){
		    	b2_.setBackgroundResource(R.drawable.button_bg_highlight);
		    	b2_.setText("FOLLOWING");
		    	mOpenHelper.add_following(jsonObj);
		    } else {
		    	b2_.setBackgroundResource(R.drawable.button_bg_transparent);
		    	if (jsonObj.getBoolean("requested")){
		    		b2_.setBackgroundResource(R.drawable.button_bg_highlight);
		    		b2_.setText("REQUESTED");
	    		} else if (jsonObj.getInt("user_mode")==1){
	    			b2_.setText("+REQUEST");
	    		} else {
	    			b2_.setText("+FOLLOW");
	    		}
		    }
		    b2_.setTag(v3);
		    b2_.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// Taps are ignored while a load is running or before data is loaded. A
					// user_mode 1 profile the viewer does not follow gets a follow request
					// (command 85); every other case toggles the follow through command 19.
					if (!bloading && data_loaded){
						command_type=19;
						b2_.setBackgroundColor(Color.rgb(0, 255, 0));
						View v0=(View) v.getTag();
						JSONObject json_1=(JSONObject)v0.getTag();
						if (json_1.optInt("user_mode")==1 && !json_1.optBoolean("isfollowing")){
							((Button) v).setText("REQUESTING");
							if (!do_svr_action(85,v0,null,true))
								showMsg("process busy!");
						} else if (!do_server_action(19,v0,null)){
							showMsg("process busy!");
						}
					}
				}
			});
			}catch (JSONException e1) {
			}			
			break;
		case 5:
			try{
				v3=((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
			      		.inflate(R.layout.liker_item, null);
				v3.setTag(jsonObj);
				AQuery aq=new AQuery(v3);
				aq.id(R.id.profile_img).progress(null).image(jsonObj.getString("profile_url"),
				        		true, true, 200, 0, null,-1, Float.MAX_VALUE);
				aq.id(R.id.tv_displayname).text(jsonObj.getString("nickname"));
				aq.id(R.id.user_login).text("@"+jsonObj.getString("user_login"));
				aq.id(R.id.user_motto).text(jsonObj.getString("user_motto"));
				TextView tv=(TextView) v3.findViewById(R.id.tv_displayname);
				tv.setTag(jsonObj);
				tv.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						JSONObject jsonObj1=(JSONObject) v.getTag();
						if (jsonObj1==null){
							showMsg("jso=null");
						}
						Intent intent=new Intent(context,UserProfileActivity.class);
						try {
							intent.putExtra("userid",userid);
							// Following rows read the target id from follow_id, not user_id.
							intent.putExtra("profile_id",jsonObj1.getString("follow_id"));
							if (jsonObj1.getString("follow_id").equals(userid)){
								intent.putExtra("edit",true);
							} else {
								intent.putExtra("edit",false);
							}
						} catch (JSONException e) {
							Log.d("SC",e.getMessage());
						}
						context.startActivity(intent);
					}
				});
				v3.findViewById(R.id.profile_img).setTag(jsonObj);
				v3.findViewById(R.id.profile_img).setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						JSONObject jsonObj1=(JSONObject) v.getTag();
						if (jsonObj1==null){
							showMsg("jso=null");
						}
						Intent intent=new Intent(context,UserProfileActivity.class);
						try {
							intent.putExtra("userid",userid);
							intent.putExtra("profile_id",jsonObj1.getString("follow_id"));
							if (jsonObj1.getString("follow_id").equals(userid)){
								intent.putExtra("edit",true);
							} else {
								intent.putExtra("edit",false);
							}
						} catch (JSONException e) {
							Log.d("SC",e.getMessage());
						}
						context.startActivity(intent);
					}
				});
				final Button b=(Button)v3.findViewById(R.id.follow_id);
					// Same follow button rules as follower rows, keyed on follow_id.
					if (userid.equals(jsonObj.getString("follow_id"))){
						b.setVisibility(View.GONE);
					}
					if (jsonObj.getBoolean("isfollowing")){
						b.setBackgroundResource(R.drawable.button_bg_highlight);
						b.setText("FOLLOWING");
				    	mOpenHelper.add_following(jsonObj);
					} else {
						b.setBackgroundResource(R.drawable.button_bg_transparent);
						if (jsonObj.getBoolean("requested")){
				    		b.setBackgroundResource(R.drawable.button_bg_highlight);
				    		b.setText("REQUESTED");
				    	} else if (jsonObj.getInt("user_mode")==1){
				    			b.setText("+REQUEST");
				    	} else {
				    			b.setText("+FOLLOW");
				    	}
					}
					b.setTag(v3);
					b.setOnClickListener(new OnClickListener(){
					
						@Override
						public void onClick(View v) {
							// Same tap rules as the follower button: command 85 for a request to a
							// user_mode 1 profile that is not followed, command 19 otherwise.
							if (!bloading && data_loaded){
								command_type=19;
								b.setBackgroundColor(Color.rgb(0, 255, 0));
								View v0=(View) v.getTag();
								JSONObject json_1=(JSONObject)v0.getTag();
								if (json_1.optInt("user_mode")==1 && !json_1.optBoolean("isfollowing")){
									((Button) v).setText("REQUESTING");
									if (!do_svr_action(85,v0,null,true))
										showMsg("process busy!");
								} else if (!do_server_action(19,v0,null)){
									showMsg("process busy!");
								}
							}
						}
					});			
			}catch (JSONException e1) {
			}			
			break;

				case 23:
				Log.d("SC","5...here");
				try {
					v3=((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				      		.inflate(R.layout.bookmark_item, null);
					v3.setTag(jsonObj);
					AQuery aq=new AQuery(v3);
					aq.id(R.id.profile_img).progress(null).image(jsonObj.getString("url_link"),
						        		true, true, 200, 0, null, -1,Float.MAX_VALUE);
					aq.id(R.id.venue_name).text(jsonObj.getString("name"));
					if (jsonObj.getString("venue_desc").length()==0){
						v3.findViewById(R.id.venue_desc).setVisibility(View.GONE);
					} else {
						aq.id(R.id.venue_desc).text(jsonObj.getString("venue_desc"));
					}
					String street="";
					street=jsonObj.optString("locality");
					String addr_2="";
					// The address is "locality, city" only when both are non-empty; otherwise it
					// is the city alone. For example, "Main St" with an empty city gives an empty
					// string, and the locality line is hidden.
					if ((street.length()>0) && (jsonObj.optString("city").length()>0)) addr_2=street+", "+jsonObj.optString("city");
					else addr_2=jsonObj.optString("city");
					if (addr_2.length()>0){
						aq.id(R.id.venue_locality).text(addr_2);
					} else {
						TextView tv=(TextView) v3.findViewById(R.id.venue_locality);
						tv.setVisibility(View.GONE);
					}
					// A distance of 1.234 is shown as "1.23 km".
					aq.id(R.id.distance).text(String.format("%.2f km",jsonObj.getDouble("distance")));
					TextView tv=(TextView) v3.findViewById(R.id.venue_name);
					tv.setTag(jsonObj);
					tv.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							try {
							JSONObject jsonObj1=(JSONObject) v.getTag();
							Intent intent=new Intent(context,CafeActivity.class);
							intent.putExtra("userid",userid);
							intent.putExtra("venueid",jsonObj1.getString("venueid"));
							context.startActivity(intent);
							} catch (JSONException e) {
							}
						}
					});
					Button b9=(Button) v3.findViewById(R.id.bookmark_id);
					if (jsonObj.getBoolean("isbookmark")){
				    		b9.setBackgroundResource(R.drawable.button_bg_highlight);
				    		if (jsonObj.getInt("member_status")==3){
				    			b9.setText("BLOCKED");
				    		} else if (jsonObj.getInt("member_status")==2){
				    			b9.setText("ADMIN");
				    		} else {
				    			b9.setText("BOOKMARKED");
				    		}
				    	} else {
				    		b9.setBackgroundResource(R.drawable.button_bg_transparent);
				    		b9.setText("+BOOKMARK");
				    	}
					b9.setTag(v3);
				b9.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						if (!bloading && data_loaded){
							try {View v0=(View) v.getTag();
								JSONObject json_1=(JSONObject)v0.getTag();
								// The bookmark toggle is sent only when member_status is 0, so
								// blocked or admin bookmarks cannot be toggled from here.
								if (json_1.getInt("member_status")==0){
									command_type=22;
									v.setBackgroundColor(Color.rgb(0, 255, 0));
									if (!do_server_action(22,v0,null)){
										showMsg("process busy!");
									}
								}
							} catch (JSONException e) {
							}
						}
					}
				});
				} catch (JSONException e) {
				}	
				break;
			case 24:
				Log.d("SC","5...here");
				try {
					v3=((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				      		.inflate(R.layout.my_menu, null);
					v3.setTag(jsonObj);
					AQuery aq=new AQuery(v3);
					// The menu and cafe images are requested only when their keys exist. The name
					// and rating fields are required, and a missing one ends the case through the
					// exception.
					if (jsonObj.has("url_link")){
						aq.id(R.id.profile_img).progress(null).image(jsonObj.getString("url_link"),
					        		true, true, 200, 0, null,-1, Float.MAX_VALUE);
					}
					aq.id(R.id.tv_cafe_name).text(jsonObj.getString("cafe_name"));
					aq.id(R.id.tv_rating_value).text(String.format("%.2f",jsonObj.getDouble("rating")));
					if (jsonObj.has("cafe_url_link")){
						aq.id(R.id.user_profile_img).progress(null).image(jsonObj.getString("cafe_url_link"),
					        		true, true, 200, 0, null,-1, Float.MAX_VALUE);
					}
					aq.id(R.id.tv_displayname).text(jsonObj.getString("name"));
					RatingBar rb=(RatingBar) v3.findViewById(R.id.ratingBar1);
					rb.setRating((float)jsonObj.getDouble("rating"));
					TextView tv=(TextView) v3.findViewById(R.id.tv_cafe_name);
					tv.setTag(jsonObj);
					tv.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							try {
							JSONObject jsonObj1=(JSONObject) v.getTag();	
							Intent intent=new Intent(context,CafeActivity.class);
							// The cafe screen gets its coordinates parsed from the lat and lng
							// strings, with slat and slng fixed at 0.
							intent.putExtra("lat",Double.valueOf(jsonObj1.getString("lat")));
							intent.putExtra("lng",Double.valueOf(jsonObj1.getString("lng")));
							intent.putExtra("name",jsonObj1.getString("cafe_name"));
							intent.putExtra("url",jsonObj1.getString("cafe_url_link"));
							intent.putExtra("locality", jsonObj1.getString("locality"));
							intent.putExtra("city", jsonObj1.getString("city"));
							intent.putExtra("venue_type", "restaurant");
							intent.putExtra("venue_status", jsonObj1.getString("venue_status"));
							intent.putExtra("slat",(double)0);
							intent.putExtra("slng",(double)0);
							intent.putExtra("userid",userid);
							intent.putExtra("venueid",jsonObj1.getString("venueid"));
							context.startActivity(intent);
							} catch (JSONException e) {
							}
						}
					});
					v3.findViewById(R.id.tv_displayname).setTag(jsonObj);
					v3.findViewById(R.id.tv_displayname).setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							try {
							JSONObject jsonObj1=(JSONObject) v.getTag();		
							Intent intent=new Intent(context,MenuActivity.class);
							intent.putExtra("menuid",jsonObj1.getString("menuid"));
							intent.putExtra("userid",userid);
							intent.putExtra("venueid",jsonObj1.getString("venueid"));
							context.startActivity(intent);
							} catch (JSONException e) {
							}
						}
					});
				} catch (JSONException e) {
				}
				break;
			case 25:
				Log.d("SC","5...here");
				try {
				v3=((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
			      		.inflate(R.layout.menu_item_grid, null);
					v3.setTag(jsonObj);
					AQuery aq=new AQuery(v3);
					// Event rows link the cafe name to the venue screen and the event name to
					// EventActivity by eventid.
					if (jsonObj.has("url_link")){
						aq.id(R.id.profile_img).progress(null).image(jsonObj.getString("url_link"),
					        		true, true, 200, 0, null,-1, Float.MAX_VALUE);
					}
					aq.id(R.id.tv_cafe_name).text(jsonObj.getString("cafe_name"));
					aq.id(R.id.tv_displayname).text(jsonObj.getString("event_name"));
					aq.id(R.id.id_event_desc).text(jsonObj.getString("event_desc"));
					if (jsonObj.has("cafe_url_link")){
						aq.id(R.id.user_profile_img).progress(null).image(jsonObj.getString("cafe_url_link"),
					        		true, true, 200, 0, null,-1, Float.MAX_VALUE);
					}
					TextView tv=(TextView) v3.findViewById(R.id.tv_cafe_name);
					tv.setTag(jsonObj);
					tv.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							try {
							JSONObject jsonObj1=(JSONObject) v.getTag();	
							Intent intent=new Intent(context,CafeActivity.class);
							intent.putExtra("lat",Double.valueOf(jsonObj1.getString("lat")));
							intent.putExtra("lng",Double.valueOf(jsonObj1.getString("lng")));
							intent.putExtra("name",jsonObj1.getString("cafe_name"));
							intent.putExtra("url",jsonObj1.getString("cafe_url_link"));
							intent.putExtra("locality", jsonObj1.getString("locality"));
							intent.putExtra("city", jsonObj1.getString("city"));
							// Event venues are opened with the venue_type literal "mosque", where
							// menu rows use "restaurant".
							intent.putExtra("venue_type", "mosque");
							intent.putExtra("venue_status", jsonObj1.getString("venue_status"));
							intent.putExtra("slat",(double)0);
							intent.putExtra("slng",(double)0);
							intent.putExtra("userid",userid);
							intent.putExtra("venueid",jsonObj1.getString("venueid"));
							context.startActivity(intent);
							} catch (JSONException e) {
							}
						}
					});
					v3.findViewById(R.id.tv_displayname).setTag(jsonObj);
					v3.findViewById(R.id.tv_displayname).setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							try {
							JSONObject jsonObj1=(JSONObject) v.getTag();		
							Intent intent=new Intent(context,EventActivity.class);
							intent.putExtra("eventid",jsonObj1.getString("eventid"));
							intent.putExtra("userid",userid);
							intent.putExtra("venueid",jsonObj1.getString("venueid"));
							context.startActivity(intent);
							} catch (JSONException e) {
							}
						}
					});
	
					} catch (JSONException e) {
					}	
					break;
				case 52:
					Log.d("SC","5...here");
					try {
						v3=((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					      		.inflate(R.layout.my_menu, null);
						v3.setTag(jsonObj);
						AQuery aq=new AQuery(v3);
						if (jsonObj.has("url_link")){
							aq.id(R.id.profile_img).progress(null).image(jsonObj.getString("url_link"),
						        		true, true, 200, 0, null,-1, Float.MAX_VALUE);
						}
						aq.id(R.id.tv_cafe_name).text(jsonObj.getString("cafe_name"));
						// Same layout as case 24, plus total_rating and the formatted price.
						aq.id(R.id.tv_rating_value).text(String.format("%.2f",jsonObj.getDouble("rating")));
						aq.id(R.id.tv_total_rating).text(jsonObj.optString("total_rating"));
						aq.id(R.id.tv_displayname).text(jsonObj.getString("name"));
						aq.id(R.id.price_unit).text(jsonObj.getString("currency")+" "
								+String.format(jsonObj.getString("currency_format"),
								jsonObj.getDouble("price_unit")));
						if (jsonObj.has("cafe_url_link")){
							aq.id(R.id.user_profile_img).progress(null).image(jsonObj.getString("cafe_url_link"),
						        		true, true, 200, 0, null,-1, Float.MAX_VALUE);
						}
						RatingBar rb=(RatingBar) v3.findViewById(R.id.ratingBar1);
						rb.setRating((float)jsonObj.getDouble("rating"));
						TextView tv=(TextView) v3.findViewById(R.id.tv_cafe_name);
						tv.setTag(jsonObj);
						tv.setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View v) {
								try {
								JSONObject jsonObj1=(JSONObject) v.getTag();	
								Intent intent=new Intent(context,CafeActivity.class);
								intent.putExtra("lat",Double.valueOf(jsonObj1.getString("lat")));
								intent.putExtra("lng",Double.valueOf(jsonObj1.getString("lng")));
								intent.putExtra("name",jsonObj1.getString("cafe_name"));
								intent.putExtra("url",jsonObj1.getString("cafe_url_link"));
								intent.putExtra("locality", jsonObj1.getString("locality"));
								intent.putExtra("city", jsonObj1.getString("city"));
								intent.putExtra("venue_type", "restaurant");
								intent.putExtra("venue_status", jsonObj1.getString("venue_status"));
								intent.putExtra("slat",(double)0);
								intent.putExtra("slng",(double)0);
								intent.putExtra("userid",userid);
								intent.putExtra("venueid",jsonObj1.getString("venueid"));
								context.startActivity(intent);
								} catch (JSONException e) {
								}
							}
						});
						v3.findViewById(R.id.tv_displayname).setTag(jsonObj);
						v3.findViewById(R.id.tv_displayname).setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View v) {
								try {
								JSONObject jsonObj1=(JSONObject) v.getTag();		
								Intent intent=new Intent(context,MenuActivity.class);
								intent.putExtra("menuid",jsonObj1.getString("menuid"));
								intent.putExtra("userid",userid);
								intent.putExtra("venueid",jsonObj1.getString("venueid"));
								context.startActivity(intent);
								} catch (JSONException e) {
								}
							}
						});
					} catch (JSONException e) {
					}
						break;
					case 71:
						Log.d("SC","5...here");
						v3=((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					      		.inflate(R.layout.ivenue_item, null);
						v3.setTag(jsonObj);
						// Remove and make-public start hidden; they are shown again further down
						// only for the owner of a non-public venue.
						v3.findViewById(R.id.remove_id).setVisibility(View.GONE);
						v3.findViewById(R.id.make_public_id).setVisibility(View.GONE);
						try {
							// Venues owned by someone else lose their bookmark and report buttons.
							if (!jsonObj.getString("user_id").equals(userid)){
								v3.findViewById(R.id.bookmark_id).setVisibility(View.GONE);
								v3.findViewById(R.id.report_id).setVisibility(View.GONE);
							}
							AQuery aq=new AQuery(v3);
							aq.id(R.id.profile_img).progress(null).image(jsonObj.getString("url_link"),
								        		true, true, 200, 0, null, -1,Float.MAX_VALUE);
							
							aq.id(R.id.venue_name).text(jsonObj.getString("name"));
							if (jsonObj.getString("venue_desc").length()==0){
								v3.findViewById(R.id.venue_desc).setVisibility(View.GONE);
							} else {
								aq.id(R.id.venue_desc).text(jsonObj.getString("venue_desc"));
							}
							String st="";
							st=jsonObj.optString("locality");
							String addr_2="";
							if ((st.length()>0) && (jsonObj.optString("city").length()>0)) addr_2=st+", "+jsonObj.optString("city");
							else addr_2=jsonObj.optString("city");
							if (addr_2.length()>0){
								aq.id(R.id.venue_locality).text(addr_2);
							} else {
								TextView tv=(TextView) v3.findViewById(R.id.venue_locality);
								tv.setVisibility(View.GONE);
							}
							aq.id(R.id.distance).text(String.format("%.2f km",jsonObj.getDouble("distance")));
							Button br=(Button) v3.findViewById(R.id.report_id);
							br.setTag(v3);
							br.setOnClickListener(new OnClickListener(){
								@Override
								public void onClick(View v) {
									if (!bloading && data_loaded){
										View v0=(View) v.getTag();
										reportVenue(v0);
									}
								}
							});
							TextView tv=(TextView) v3.findViewById(R.id.venue_name);
							tv.setTag(jsonObj);
							tv.setOnClickListener(new OnClickListener(){
								@Override
								public void onClick(View v) {
									try {
									JSONObject jsonObj1=(JSONObject) v.getTag();	
								Intent intent=new Intent(context,CafeActivity.class);
								intent.putExtra("userid",userid);
								intent.putExtra("venueid",jsonObj1.getString("venueid"));
								// Non-public venues open with edit_enabled, matching the PUBLIC
								// value that response 69 writes into the tag.
								if (!jsonObj1.optString("public_status").equals("PUBLIC")){
									intent.putExtra("edit_enabled",true);
								}
										context.startActivity(intent);
									} catch (JSONException e) {
									}
								}
							});
							Button b9=(Button) v3.findViewById(R.id.bookmark_id);
							// A non-public venue hides bookmark and report for everyone. Its owner
							// gets remove (command 70) and make public (command 69), each allowed
							// only when no load is running.
							if (!jsonObj.getString("public_status").equals("PUBLIC")){
								b9.setVisibility(View.GONE);
								v3.findViewById(R.id.report_id).setVisibility(View.GONE);
								if (jsonObj.getString("user_id").equals(userid)){
									v3.findViewById(R.id.remove_id).setVisibility(View.VISIBLE);
									v3.findViewById(R.id.remove_id).setTag(v3);
									v3.findViewById(R.id.remove_id).setOnClickListener(new OnClickListener(){
										@Override
										public void onClick(View v) {
											if (!bloading && data_loaded){
												View v0=(View) v.getTag();
												v.setBackgroundResource(R.drawable.button_bg_highlight);
												do_server_action(70,v0,null);
											} else {
												showMsg("Busy!");
											}
										}
									});
									v3.findViewById(R.id.make_public_id).setVisibility(View.VISIBLE);
									v3.findViewById(R.id.make_public_id).setTag(v3);
									v3.findViewById(R.id.make_public_id).setOnClickListener(new OnClickListener(){
										@Override
										public void onClick(View v) {
											if (!bloading && data_loaded){
												View v0=(View) v.getTag();
												v.setBackgroundResource(R.drawable.button_bg_highlight);
												do_server_action(69,v0,null);
											} else {
												showMsg("Busy!");
											}
										}
									});
								}
							}
							// The bookmark label is still set on hidden buttons, so the button is
							// correct if response 69 later makes it visible.
							if (jsonObj.getBoolean("isbookmark")){
						    		b9.setBackgroundResource(R.drawable.button_bg_highlight);
						    		if (jsonObj.getInt("member_status")==3){
						    			b9.setText("BLOCKED");
						    		} else if (jsonObj.getInt("member_status")==2){
						    			b9.setText("ADMIN");
						    		} else {
						    			b9.setText("BOOKMARKED");
						    		}
						    	} else {
						    		b9.setBackgroundResource(R.drawable.button_bg_transparent);
						    		b9.setText("+BOOKMARK");
						    	}
							b9.setTag(v3);
							b9.setOnClickListener(new OnClickListener(){
								@Override
								public void onClick(View v) {
									if (!bloading && data_loaded){
										try {View v0=(View) v.getTag();
											JSONObject json_1=(JSONObject)v0.getTag();
											if (json_1.getInt("member_status")==0){
												command_type=22;
												v.setBackgroundColor(Color.rgb(0, 255, 0));
												if (!do_server_action(22,v0,null)){
													showMsg("process busy!");
												}
											}
										} catch (JSONException e) {
										}
									}
								}
							});
						} catch (JSONException e1) {
							Log.d("WW",e1.getMessage());
						}
							break;
					default:
						break;
	}
		return v3;
}


}
