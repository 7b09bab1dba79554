/*
 * Shows a profile's lists (bookmarked venues, menus, events, the user's venues, speakers) and
 * sends the like, follow, bookmark, edit, report, publish and remove actions for their rows. Each
 * action or list has a numeric command id. getUrl returns the endpoint for a command and writes
 * the parameters into the shared querystr field. InsertLayer builds a new row view for each item
 * of a list command, and InsertItems updates an existing row from the server's reply to an action.
 * Most row views carry their item's JSONObject as their tag, and buttons carry their row view, so
 * click handlers and getUrl can reach the data through the tags. Nothing loads until both
 * profile_id and a location are set; the first location fix starts the first load.
 */
package com.ixremex.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.bravivex.lib.MyScrollView;
import com.bravivex.lib.genericScroller;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller for a scrollable profile screen, built on genericScroller. It relies on inherited
 * state: querystr, command_id, list_type, mode, id_2, mCurrentLocation and the
 * bloading/data_loaded flags.
 */
public class MoreDetailProfile extends genericScroller {
	/**
	 * profile_id must be non-null before firstload_cond lets the first load run. country_code is
	 * added only to the requests for commands 25, 52 and 151.
	 */
	public String profile_id,country_code;
	

	/**
	 * The report dialog's content view, inflated again by every reportVenue call. Its tag holds
	 * the reported row view, which the dialog listener reads back, so only the most recently
	 * opened dialog can be served.
	 */
	private View venue_reporting;
	/**
	 * The scroll view and frame container are found by id inside aview, so that layout must
	 * contain fragment_scroll_id and big_frame. init_cmd can only be assigned after super returns.
	 */
	public MoreDetailProfile(final Context acontext,View aview, String auserid,String nearby_svr,int init_cmd)
	{
		super(acontext,aview,(MyScrollView)aview.findViewById(R.id.fragment_scroll_id),(LinearLayout)aview.findViewById(R.id.big_frame),auserid,nearby_svr);
		this.init_cmd = init_cmd;
	
	}
	/**
	 * All four conditions must hold. For example, with profile_id set but no location yet this
	 * returns false, and loading waits until LocationChanged supplies one.
	 */
	protected boolean firstload_cond()
	{
		return(!bfirst_loaded && !bloading && (profile_id!=null) && (mCurrentLocation != null) );
	}
	 /**
	  * Every call stores the new location, which later list requests send as lat/lng. Only the
	  * first call resets the load flags and starts firstLoad, so later location updates do not
	  * reload the list.
	  */
	 public void LocationChanged(Location location) {

		 mCurrentLocation = location;
		if(!location_changed_loaded)
		{
				location_changed_loaded = true;
				// Clearing both flags lets firstload_cond pass even if an earlier load attempt had
				// set them.
				bfirst_loaded = false;
				data_loaded = false;
				firstLoad();
				
		}
	 }
	/**
	 * Returns the endpoint URL and leaves the parameters in querystr as a side effect, so querystr
	 * must be read after this call. It returns null for unknown ids, and also for ids 1, 9, 10 and
	 * 47 when the row carries no JSON tag. List commands also record list_type and page with mode
	 * and id_2. Toggle commands send the opposite of the state stored in the tag. For example, id
	 * 22 with isbookmark false gives "function_id=22&userid=U&venueid=V&bookmark=1".
	 */
	protected String  getUrl(int id,View obj) {
		String url;
		JSONObject jsonObj;
		boolean isfollowing;
		switch (id) {
		case 1:
			// obj is the row view; its tag is the item's JSON.
			jsonObj = (JSONObject)obj.getTag();
			if(jsonObj!=null)
			{
				boolean islike;
				url =  nearby_svr+"apps/sc_functions.php";
	
				islike = jsonObj.optBoolean("islike");
				querystr = "function_id="+String.valueOf(1)+"&userid="+userid+"&post_id="+jsonObj.optString("post_ID");
				// optBoolean returns false when the key is missing, so a row without "islike"
				// sends like=1.
				if(!islike)
				{
					 querystr+= "&like=1";				
				}
				else
				{
					querystr+= "&like=0";
				}
				return url;
			}
			else
			{
				Log.d("SC","jsonObj=null");
			}
			// Falls through to the final return null.
			break;
		case 4:
			command_id = 4;
			// This list uses the "cafe/" path; the other sc_functions requests use "apps/".
			url =  nearby_svr+"cafe/sc_functions.php";
			querystr = "function_id="+String.valueOf(command_id)+"&userid="+userid+"&profile_id="+profile_id+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(id_2);
			list_type = id;
			return url;
		case 5:
			command_id = 5;
			url =  nearby_svr+"apps/sc_functions.php";
			querystr = "function_id="+String.valueOf(command_id)+"&userid="+userid+"&profile_id="+profile_id+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(id_2);
			list_type = id;
			return url;
		// The title and content are free text, so they are URL-encoded; post_ID is passed as is.
		case 9:
			 jsonObj = (JSONObject)obj.getTag();
			if(jsonObj==null)
			{
				Log.d("SC","jsonObj=null");
				return null;
			}
			 url =  nearby_svr+"apps/sc_functions.php";
			 try
			 {
			 querystr = "function_id="+String.valueOf(9)+"&userid="+userid+"&post_id="+jsonObj.optString("post_ID");
			 String text_compose = java.net.URLEncoder.encode(jsonObj.optString("post_title"),"UTF-8");
			 querystr += "&post_title="+text_compose;
			 text_compose = java.net.URLEncoder.encode(jsonObj.optString("post_content"),"UTF-8");
			 querystr += "&post_content="+text_compose;
			 }
			 catch (UnsupportedEncodingException e) {
	        		return url;
	        	}
			  return url;
		// Sends the rating stored under "set_rating" in the row's tag for the item named by
		// "menuid".
		case 10:
			jsonObj = (JSONObject)obj.getTag();
			if(jsonObj==null)
			{
				Log.d("SC","jsonObj=null");
				return null;
			}
			 url =  nearby_svr+"apps/sc_functions.php";
			querystr = "function_id="+String.valueOf(10)+"&userid="+userid+"&menuid="+jsonObj.optString("menuid");
			querystr += "&set_rating="+jsonObj.optString("set_rating");
			return url;
		// Sends only the user and profile ids, with no paging or location.
		case 18:
			url =  nearby_svr+"apps/sc_functions.php";
			querystr = "function_id="+String.valueOf(18)+"&userid="+userid+"&profile_id="+profile_id;
	
			return url;
		// Cases 19 and 85 share this code; function_id takes the actual id, so the server can tell
		// them apart. Items tagged with cmd 3 name their target in "user_id", and all others in
		// "follow_id". Items from lists 4 and 5 are stamped with cmd 4 or 5 in InsertItems, so
		// they use follow_id.
		case 19:
		case 85:
			url =  nearby_svr+"apps/sc_functions.php";
			jsonObj = (JSONObject)obj.getTag();
			String follow_id;
			isfollowing = jsonObj.optBoolean("isfollowing");
			int cmd = jsonObj.optInt("cmd");
			if(cmd==3)
			{
				querystr = "function_id="+String.valueOf(id)+"&userid="+userid+"&profile_id="+jsonObj.optString("user_id");
			}	
			else
			{
				follow_id = jsonObj.optString("follow_id");
				querystr = "function_id="+String.valueOf(id)+"&userid="+userid+"&profile_id="+follow_id;
			}
			
			// Requests the opposite of the current state; InsertItems later writes the new state
			// back into the tag.
			if(!isfollowing)
			{
				querystr += "&follow=1";
			}		
			else
			{
				querystr += "&follow=0";
			}
			return url;
		// The bookmark buttons made in InsertLayer reach this case through do_server_action(22,
		// row, null), and only when member_status is 0.
		case 22:
			jsonObj = (JSONObject)obj.getTag();
			boolean isbookmark;
			url =  nearby_svr+"apps/sc_functions.php";
			isbookmark = jsonObj.optBoolean("isbookmark");
			querystr = "function_id="+String.valueOf(22)+"&userid="+userid+"&venueid="+jsonObj.optString("venueid");
			if(!isbookmark)
			{
				 querystr+= "&bookmark=1";					
			}
			else
			{
				querystr+= "&bookmark=0";
			}
			return url;
		// Reads mCurrentLocation directly; firstload_cond ensures a location exists before the
		// first load.
		case 23:
			command_id = id;
			url =  nearby_svr+"apps/sc_functions.php";
			querystr = "function_id="+String.valueOf(23)+"&userid="+userid+"&profile_id="+profile_id+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(id_2)+"&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude());
			list_type = id;
			
			return url;
		case 24:
			command_id = id;
			url =  nearby_svr+"apps/sc_functions.php";
			querystr = "function_id="+String.valueOf(24)+"&userid="+userid+"&profile_id="+profile_id+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(id_2)+"&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude());
			list_type = id;
			
			return url;
		// Like 23 and 24, but also sends country_code. command_id is not updated here.
		case 25:
			url =  nearby_svr+"apps/sc_functions.php";
			querystr = "function_id="+String.valueOf(25)+"&userid="+userid+"&profile_id="+profile_id+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(id_2)+"&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude());
			querystr += "&country_code="+country_code;
			list_type = id;
			
			return url;
		// Sends the venue, the post and the current coordinates together.
		case 34:
			jsonObj = (JSONObject)obj.getTag();
			url =  nearby_svr+"apps/sc_functions.php";
			querystr = "function_id="+String.valueOf(34)+"&userid="+userid+"&venueid="+jsonObj.optString("venueid");
			querystr += "&post_ID="+jsonObj.optString("post_ID");
			querystr += "&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude());
			return url;
		// UTF-8 is a charset every Java platform must support, so this catch is not reached in
		// practice.
		case 35:
			jsonObj = (JSONObject)obj.getTag();
			url =  nearby_svr+"apps/sc_functions.php";
			querystr = "function_id="+String.valueOf(35)+"&userid="+userid+"&profile_id="+profile_id;
			try
			{
				querystr += "&nickname="+URLEncoder.encode(jsonObj.optString("nickname"),"UTF-8");
				querystr += "&user_motto="+URLEncoder.encode(jsonObj.optString("user_motto"),"UTF-8");
			}
			catch (UnsupportedEncodingException e) {
			}
			return url;
		// Reads the *_temp keys, which hold the edited values; the reply's final values are copied
		// into the tag by InsertItems case 47. menu_type and price_unit are appended without
		// encoding.
		case 47:
			jsonObj = (JSONObject)obj.getTag();
			 if(jsonObj!=null)
		        {
		        	url =  nearby_svr+"apps/sc_functions.php";
		        	try {
		        		querystr = "function_id="+String.valueOf(47)+"&userid="+userid+"&menuid="+jsonObj.optString("menuid");
					
		        		String text_compose = java.net.URLEncoder.encode(jsonObj.optString("menu_name_temp"),"UTF-8");
						querystr += "&menu_name="+text_compose;					
						text_compose = java.net.URLEncoder.encode(jsonObj.optString("menu_desc_temp"),"UTF-8");
						querystr += "&menu_desc="+text_compose;
						text_compose = java.net.URLEncoder.encode(jsonObj.optString("sub_category_temp"),"UTF-8");			
					
						querystr += "&sub_category="+text_compose;
						querystr += "&menu_type="+jsonObj.optString("menu_type_temp");
						querystr += "&price_unit="+jsonObj.optString("price_unit_temp");		
					} catch (UnsupportedEncodingException e) {
					}
					return url;
		        }
			// Reached only when the tag is null, leading to the final return null.
			break;
		case 52:
			url =  nearby_svr+"apps/sc_functions.php";
			querystr = "function_id="+String.valueOf(52)+"&userid="+userid+"&profile_id="+profile_id+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(id_2)+"&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude());
			querystr += "&country_code="+country_code;
			list_type = id;
			return url;
		case 54:
			url =  nearby_svr+"apps/sc_functions.php";
			jsonObj = (JSONObject)obj.getTag();
			querystr = "function_id="+String.valueOf(54)+"&userid="+userid+"&menuid="+jsonObj.optString("menuid");
			querystr += "&post_ID="+jsonObj.optString("post_ID");
			querystr += "&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude());
			return url;
		// Only the URL is chosen here; querystr for command 60 is built by dialogClickListener
		// just before it calls do_server_action(60, ...).
		case 60:
				 url =  nearby_svr+"apps/sc_functions.php";
			return url;
		// Command 69 makes a private venue public and 70 removes it; both identify the venue only
		// by "venueid".
		case 69:
			jsonObj = (JSONObject)obj.getTag();
			url =  nearby_svr+"apps/sc_functions.php";
			querystr = "function_id="+String.valueOf(69)+"&userid="+userid+"&venueid="+jsonObj.optString("venueid");
			return url;
			
		case 70:
			jsonObj = (JSONObject)obj.getTag();
			url =  nearby_svr+"apps/sc_functions.php";
			querystr = "function_id="+String.valueOf(70)+"&userid="+userid+"&venueid="+jsonObj.optString("venueid");
			return url;
		// Uses a different endpoint with different parameter names: "id" carries the command and
		// "idd" the paging cursor, where the other lists use function_id and id.
		case 71:
			command_id = id;
			url = nearby_svr+"actif_functions.php";
			querystr = "id="+String.valueOf(command_id)+"&userid="+userid+"&profile_id="+profile_id+"&mode="+String.valueOf(mode)+"&idd="+String.valueOf(id_2)+"&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude());
			list_type = id;
			return url;
		// Speaker list; built the same way as 25 and 52.
		case 151:
			url =  nearby_svr+"apps/sc_functions.php";
			querystr = "function_id="+String.valueOf(151)+"&userid="+userid+"&profile_id="+profile_id+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(id_2)+"&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude());
			querystr += "&country_code="+country_code;
			list_type = id;
			return url;
			
		}

		return null;
	}
	
	/**
	 * obj is the venue row whose tag holds "venueid". The dialog is built fresh each time, and
	 * venue_reporting is repointed to its view.
	 */
	void reportVenue(View obj) {
	
		JSONObject jsonObj = (JSONObject)obj.getTag();
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);	
		builder.setTitle("Select item and explain...");
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		venue_reporting = li.inflate(R.layout.venue_reporting,null);
		// Lets the shared listener find the reported row after the dialog closes.
		venue_reporting.setTag(obj);
		builder.setView(venue_reporting);
		// Both buttons use the same listener, which acts only on BUTTON_POSITIVE, so "No" just
		// dismisses the dialog.
		builder.setPositiveButton("Yes", dialogClickListener)
				.setNegativeButton("No", dialogClickListener).show();
	
    }
	/**
	 * Builds the command 60 query from the dialog and sends it. reportid is the position of the
	 * checked radio button among radioReport's children; the third button gives 2. With nothing
	 * checked, the lookup finds no view and the index is -1.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
            case DialogInterface.BUTTON_POSITIVE:
               
            	RadioGroup  raido = (RadioGroup)venue_reporting.findViewById(R.id.radioReport);
              
            	int selectedId = raido.indexOfChild(raido.findViewById(raido.getCheckedRadioButtonId()));
            	EditText ev = (EditText)venue_reporting.findViewById(R.id.report_comment);
            	// An empty comment sends nothing and shows a prompt instead.
            	if(ev.getText().toString().length()>0)
            	{
            		View obj = (View)venue_reporting.getTag();
            		
            		try {
            			String text_compose = java.net.URLEncoder.encode(ev.getText().toString(),"UTF-8");
            			JSONObject jsonObj = (JSONObject)obj.getTag();
						// querystr must be set before do_server_action, because getUrl case 60
						// leaves it untouched.
						querystr = "function_id="+String.valueOf(60)+"&userid="+userid+"&venueid="+jsonObj.optString("venueid")
								+"&reportid="+selectedId+"&comment="+text_compose;
						do_server_action(60,obj,null);
					} catch (UnsupportedEncodingException e) {
					}
            		
            	}
            	else
            		showMsg("Please enter comment!");
            break;
            }
        }
    };
    

	/**
	 * Applies the server reply item at index i to the existing row obj for command cmd. For
	 * toggles, it redraws the button from the returned state and stores that state in the row's
	 * tag, so the next tap sends the opposite value. Commands not handled here go to the
	 * superclass.
	 */
	@Override
	protected void InsertItems(int cmd,View obj,JSONArray jsonarray,int i) {
		JSONObject jsonObj;
		AQuery query;
		Log.d("SC","over---here:"+String.valueOf(cmd));
		switch (cmd)
		{
		
			case 4:
			case 5:
			
				try {
					// Stamps the command id into the item before the superclass renders it; getUrl
					// cases 19/85 read this "cmd" key to pick the target id.
					jsonarray.getJSONObject(i).put("cmd", cmd);
				} catch (JSONException e) {
				}
				super.InsertItems(cmd,obj,jsonarray,i);
				break;
			// Refreshes an edited post. The content block is hidden when the returned content is
			// empty.
			case 9:
				try {
					String title = jsonarray.getJSONObject(i).getString("post_title");
					
				     query = new AQuery(obj);
					((AQuery)(query.id(R.id.caption_id))).text(title);					
					if(jsonarray.getJSONObject(i).getString("post_content").length()>0)
					{
						obj.findViewById(R.id.content_id).setVisibility(View.VISIBLE);
						((AQuery)(query.id(R.id.content_txt))).text(jsonarray.getJSONObject(i).getString("post_content"));
					}
					else
						obj.findViewById(R.id.content_id).setVisibility(View.GONE);
				
					jsonObj = (JSONObject) obj.getTag();
					
				} catch (JSONException e) {
				}
				break;
			// Follow button: highlighted "FOLLOWING" or transparent "+FOLLOW", with the tag kept
			// in step.
			case 19:
			try {
					boolean isfollowing = jsonarray.getJSONObject(i).getBoolean("isfollowing");
					Button followbtn = (Button)obj.findViewById(R.id.follow_id);
					
					if(isfollowing)
					{						
						followbtn.setBackgroundResource(R.drawable.button_bg_highlight);
						followbtn.setText("FOLLOWING");
						((JSONObject) obj.getTag()).put("isfollowing", true);
					}
					else
					{
						followbtn.setBackgroundResource(R.drawable.button_bg_transparent);
						followbtn.setText("+FOLLOW");
						((JSONObject) obj.getTag()).put("isfollowing", false);
	       			}
				} catch (JSONException e) {
				}
				break;
			// A bookmarked row is labelled by member_status: 3 gives "BLOCKED", 2 "ADMIN", any
			// other value "BOOKMARKED". getInt throws if the key is missing, which skips the rest
			// of this case.
			case 22:
				try {
					jsonObj = (JSONObject) obj.getTag();
					boolean isbookmark = jsonarray.getJSONObject(i).getBoolean("isbookmark");
					Button bookmarkbtn = (Button)obj.findViewById(R.id.bookmark_id);
					if(isbookmark)
					{
						bookmarkbtn.setBackgroundResource(R.drawable.button_bg_highlight);
						if(jsonObj.getInt("member_status")==3)
							bookmarkbtn.setText("BLOCKED");
						else if(jsonObj.getInt("member_status")==2)
							bookmarkbtn.setText("ADMIN");
						else
							bookmarkbtn.setText("BOOKMARKED");
						jsonObj.put("isbookmark", true);
					}
					else
					{
						bookmarkbtn.setBackgroundResource(R.drawable.button_bg_transparent);
						bookmarkbtn.setText("+BOOKMARK");
						jsonObj.put("isbookmark", false);
					}
				} catch (JSONException e) {
				}
				break;
			// Shows the returned nickname and motto in the profile header row.
			case 35:
				query = new AQuery(obj);
				try {
					jsonObj = (JSONObject) obj.getTag();
					((AQuery)query.id(R.id.profilename)).text(jsonarray.getJSONObject(i).optString("nickname"));
					((AQuery)query.id(R.id.user_motto)).text(jsonarray.getJSONObject(i).optString("user_motto"));
				} catch (JSONException e) {
				}
				break;
			// Copies the reply's menu fields into the tag and redraws them. currency_format is
			// used as the format pattern; with "%.2f" and a price_unit of 3.5 the label reads
			// currency + " 3.50".
			case 47:
				query = new AQuery(obj);
				try {		
					jsonObj = (JSONObject)obj.getTag();
					jsonObj.put("name",jsonarray.getJSONObject(i).optString("name"));
					jsonObj.put("menu_desc",jsonarray.getJSONObject(i).optString("menu_desc"));
					jsonObj.put("menu_category",jsonarray.getJSONObject(i).optString("menu_category"));
					jsonObj.put("sub_category",jsonarray.getJSONObject(i).optString("sub_category"));				
					jsonObj.put("price_unit",jsonarray.getJSONObject(i).optString("price_unit"));
				
					((AQuery)query.id(R.id.price_unit)).text(jsonObj.getString("currency")+" "+String.format(jsonObj.getString("currency_format"), jsonObj.getDouble("price_unit")));
					
					((AQuery)query.id(R.id.profile_name)).text(jsonObj.optString("name"));			
					((AQuery)query.id(R.id.menu_desc)).text(jsonObj.optString("menu_desc"));
					((AQuery)query.id(R.id.menu_category_id)).text(jsonObj.optString("menu_category")+" - "+jsonObj.optString("sub_category"));
				} catch (JSONException e) {
					
				}
			break;
			// Maps user_level to a label: 10 Super User, 9 Gold, 5 Silver, 3 Bronze, 0 Normal. Any
			// other level leaves the button text unchanged.
			case 58:
				try {
					((JSONObject) obj.getTag()).put("user_level",jsonarray.getJSONObject(i).optInt("user_level"));
					if( ((JSONObject) obj.getTag()).getInt("user_level")==10)
						((Button)obj.findViewById(R.id.status_id)).setText("Super User");
					else if( ((JSONObject) obj.getTag()).getInt("user_level")==9)
						((Button)obj.findViewById(R.id.status_id)).setText("Gold");
					else if( ((JSONObject) obj.getTag()).getInt("user_level")==5)
						((Button)obj.findViewById(R.id.status_id)).setText("Silver");
					
					else if( ((JSONObject) obj.getTag()).getInt("user_level")==3)
						((Button)obj.findViewById(R.id.status_id)).setText("Bronze");
					else if( ((JSONObject) obj.getTag()).getInt("user_level")==0)
						((Button)obj.findViewById(R.id.status_id)).setText("Normal");
					
				} catch (JSONException e) {
				}
				break;
			// On STATUS 1 the venue became public: the owner-only buttons are hidden and
			// report/bookmark are shown. public_status is set to "PUBLIC", so later taps on the
			// image no longer add edit_enabled.
			case 69:
				try
				{
					JSONObject json = jsonarray.getJSONObject(i);
					if(json.optInt("STATUS")==1)
					{
						((Button)obj.findViewById(R.id.make_public_id)).setVisibility(View.GONE);
						((Button)obj.findViewById(R.id.remove_id)).setVisibility(View.GONE);
						((Button)obj.findViewById(R.id.report_id)).setVisibility(View.VISIBLE);
						((Button)obj.findViewById(R.id.bookmark_id)).setVisibility(View.VISIBLE);
						((JSONObject) obj.getTag()).put("public_status", "PUBLIC");
					}
					else
					{
						showMsg("Not Allowed!");
					}
				} catch (JSONException e) {
				}
				break;	
			// On STATUS 1 the row view is removed from the rl container; otherwise the row stays
			// and a message is shown.
			case 70:
			try
				{
					JSONObject json = jsonarray.getJSONObject(i);
					if(json.optInt("STATUS")==1)
					{
						rl.removeView(obj);
					}
					else
					{
						showMsg("Not Allowed!");
					}
				} catch (JSONException e) {
				}
				break;	
			// Stores the returned "requested" flag, but takes "isfollowing" from the tag. A
			// non-followed user with a pending request shows "REQUESTED".
			case 85:
				try {
					boolean requested = jsonarray.getJSONObject(i).getBoolean("requested");
					jsonObj = (JSONObject) obj.getTag();
					jsonObj.put("requested", requested);
					boolean isfollowing = jsonObj.getBoolean("isfollowing");
					Button followbtn = (Button)obj.findViewById(R.id.follow_id);
					if(isfollowing)
					{
						followbtn.setBackgroundResource(R.drawable.button_bg_highlight);
						followbtn.setText("FOLLOWING");
					}
					else
					{
						followbtn.setBackgroundResource(R.drawable.button_bg_transparent);
						if(requested)
							followbtn.setText("REQUESTED");
						else
							followbtn.setText("+FOLLOW");
					}
				} catch (JSONException e) {
				}
				break;
				default:
					super.InsertItems(cmd,obj,jsonarray,i);				
					break;
		}
		
	}


	/**
	 * Inflates and fills one row view for an item of a list command and returns it; other commands
	 * return null. The row is tagged with jsonObj before filling. A missing key makes
	 * getString/getDouble throw, which skips the rest of the setup, but the partly filled row is
	 * still returned.
	 */
	@Override
	protected View InsertLayer(int cmd,final JSONObject jsonObj) {
		View v = null;
		Button btn;
		AQuery query;
		LayoutInflater li;
		
switch(cmd)
{
		case 23:
			Log.d("SC","5...here");
			li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = li.inflate(R.layout.bookmark_item,null);
			v.setTag(jsonObj);
			query = new AQuery(v);
			try {
				// Crops the downloaded image to a circle; a null bitmap leaves the ImageView as it
				// was.
				BitmapAjaxCallback callback = new BitmapAjaxCallback(){					 
				    @Override
				    public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status){
				        if(bm != null){
				        	Bitmap circleBitmap = GLClockDesign.getCirclularBitmap(bm);
				        	iv.setImageBitmap(circleBitmap);
				        }
				    }
			
				};       	
				callback.url(jsonObj.getString("url_link")).animation(-1).ratio(1.0f);
				((AQuery)query.id(R.id.profile_img)).image(callback);
				((AQuery)query.id(R.id.venue_name)).text(jsonObj.getString("name"));
				
				if(jsonObj.getString("venue_desc").length()==0)
					v.findViewById(R.id.venue_desc).setVisibility(View.GONE);
				else
					((AQuery)query.id(R.id.venue_desc)).text(jsonObj.getString("venue_desc"));
				// Joins locality and city only when both are present: "A" and "B" give "A, B".
				// Otherwise the city alone is used, so locality "A" with an empty city gives "",
				// and the field is hidden.
				String city;
				city = jsonObj.optString("locality");
				if(city.length()>0&&jsonObj.optString("city").length()>0)
					city = city+", "+jsonObj.optString("city");
				else
					city = jsonObj.optString("city");

				if(city.length()>0)
					((AQuery)query.id(R.id.venue_locality)).text(city);
				else
					((TextView)v.findViewById(R.id.venue_locality)).setVisibility(View.GONE);
				((AQuery)query.id(R.id.distance)).text(String.format("%.2f km", jsonObj.getDouble("distance")));
				
				v.findViewById(R.id.profile_img).setTag(jsonObj);
				v.findViewById(R.id.profile_img).setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	    			try {
						JSONObject j = (JSONObject) v.getTag();
						Intent intent = new Intent(context, CafeActivity.class);
						intent.putExtra("userid",userid);
						intent.putExtra("venueid",j.getString("venueid"));
						context.startActivity(intent);
	             }catch(JSONException jerr)
	    			{
	    			}
	                
	            }
				});	
			
				// The default label is overridden to BLOCKED or ADMIN by member_status 3 or 2.
				btn = (Button)v.findViewById(R.id.bookmark_id);
				if(jsonObj.getBoolean("isbookmark"))
				{
					btn.setBackgroundResource(R.drawable.button_bg_highlight);		
					btn.setText("BOOKMARKED");
					if(jsonObj.getInt("member_status")==3)
						btn.setText("BLOCKED");
					else	if(jsonObj.getInt("member_status")==2)
						btn.setText("ADMIN");
					
				}
				else
				{
					btn.setBackgroundResource(R.drawable.button_bg_transparent);		
					btn.setText("+BOOKMARK");
				}
				// The button is tagged with the row view, not the JSON, so the handler can pass
				// the row to do_server_action.
				btn.setTag(v);
				btn.setOnClickListener(new View.OnClickListener() {
	               
	                public void onClick(View v) {
	                	// Taps are ignored while a request runs or before the first data arrives.
	                	if(!bloading&&data_loaded)
		    			{
		    				try {
		    					View obj = (View)v.getTag();
		    					JSONObject jobj = (JSONObject)obj.getTag();
		    					// Only member_status 0 can toggle, so BLOCKED and ADMIN rows
		    					// ignore taps.
		    					if(jobj.getInt("member_status")==0)
		    					{			
		    						command_type = 22;
		    						// A green background marks the pending request; InsertItems
		    						// resets the background when the reply arrives.
		    						v.setBackgroundColor(Color.rgb(0, 255, 0));
		    						
		    						if(!do_server_action(22,obj,null))
		    							showMsg("process busy!");
		    					}
		    					

		    				} catch (JSONException e) {
		    				}
		    		     }
	                }
				});
			} catch (JSONException e) {
			}
			break;
		// Menu rows; the dish image and the venue image are each loaded only when their URL key
		// exists.
		case 24:
			Log.d("SC","5...here");

			 li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = li.inflate(R.layout.my_menu,null);
			
			v.setTag(jsonObj);
			query = new AQuery(v);
			try {
				if(jsonObj.has("url_link"))
				{
					BitmapAjaxCallback callback = new BitmapAjaxCallback(){					 
						    @Override
						    public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status){
						        if(bm != null){
						        	Bitmap circleBitmap = GLClockDesign.getCirclularBitmap(bm);
						        	iv.setImageBitmap(circleBitmap);
						        }
						    }
					
						};       	
						callback.url(jsonObj.getString("url_link")).animation(-1).ratio(1.0f);
						((AQuery)query.id(R.id.profile_img)).image(callback);

				}
			((AQuery)query.id(R.id.tv_cafe_name)).text(jsonObj.getString("cafe_name"));
			((AQuery)query.id(R.id.tv_rating_value)).text(String.format("%.2f",jsonObj.getDouble("rating")));
			
			if(jsonObj.has("cafe_url_link"))
			{
				BitmapAjaxCallback callback = new BitmapAjaxCallback(){					 
					    @Override
					    public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status){
					        if(bm != null){
					        	Bitmap circleBitmap = GLClockDesign.getCirclularBitmap(bm);
					        	iv.setImageBitmap(circleBitmap);
					        }
					    }
				
					};       	
					callback.url(jsonObj.getString("cafe_url_link")).animation(-1).ratio(1.0f);
					((AQuery)query.id(R.id.user_profile_img)).image(callback);
			}
			((AQuery)query.id(R.id.tv_displayname)).text(jsonObj.getString("name"));
			((RatingBar)v.findViewById(R.id.ratingBar1)).setRating((float)jsonObj.getDouble("rating"));
			 // Tapping the venue name opens the venue screen with venue_type "restaurant"; lat and
			 // lng arrive as strings and are parsed to doubles.
			 TextView tv = (TextView)v.findViewById(R.id.tv_cafe_name);
			tv.setTag(jsonObj);
          	  tv.setOnClickListener(new View.OnClickListener() {
          		  public void onClick(View v) {
        			try {
						JSONObject j = (JSONObject) v.getTag();
						Intent intent = new Intent(context, CafeActivity.class);
						intent.putExtra("lat", Double.valueOf(j.getString("lat")));
						intent.putExtra("lng", Double.valueOf(j.getString("lng")));
						intent.putExtra("name", j.getString("cafe_name"));
						intent.putExtra("url", j.getString("cafe_url_link"));
						intent.putExtra("locality", j.getString("locality"));
						intent.putExtra("city", j.getString("city"));
						intent.putExtra("venue_type", "restaurant");
						intent.putExtra("venue_status", j.getString("venue_status"));			
						intent.putExtra("slat", 0.0);
						intent.putExtra("slng", 0.0);
						intent.putExtra("userid",userid);
						intent.putExtra("venueid",j.getString("venueid"));
						context.startActivity(intent);
						
					} catch (JSONException e) {
					}
         							

          	  }  
          	  }); 	
          	  // Tapping the dish name opens that menu item.
          	  TextView tv2 = (TextView)v.findViewById(R.id.tv_displayname);
                tv2.setTag(jsonObj);
  				tv2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
    					try
    					{
    						JSONObject j = (JSONObject) v.getTag();
    						Intent intent = new Intent(context, MenuActivity.class);
    						intent.putExtra("menuid", j.getString("menuid"));
    						intent.putExtra("userid",userid);
    						intent.putExtra("venueid",j.getString("venueid"));
    						context.startActivity(intent);
    					}
    					catch (JSONException er)
    					{
    						
    					}
                  
                   
                }
  			}          		);
			} catch (JSONException e) {
			}
			break;
		// Event rows. The venue image opens the venue with venue_type "mosque", and the event
		// image opens the event.
		case 25:
			Log.d("SC","5...here");
			li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = li.inflate(R.layout.menu_item_grid,null);
			v.setTag(jsonObj);
			query = new AQuery(v);
			try {
				if(jsonObj.has("url_link"))
				{
					BitmapAjaxCallback callback = new BitmapAjaxCallback(){					 
						    @Override
						    public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status){
						        if(bm != null){
						        	Bitmap circleBitmap = GLClockDesign.getCirclularBitmap(bm);
						        	iv.setImageBitmap(circleBitmap);
						        }
						    }
					
						};       	
						callback.url(jsonObj.getString("url_link")).animation(-1).ratio(1.0f);
						((AQuery)query.id(R.id.profile_img)).image(callback);
				}
				((AQuery)query.id(R.id.tv_cafe_name)).text(jsonObj.getString("cafe_name"));
				((AQuery)query.id(R.id.tv_displayname)).text(jsonObj.getString("event_name"));
				((AQuery)query.id(R.id.id_event_desc)).text(jsonObj.getString("event_desc"));
				if(jsonObj.has("cafe_url_link"))
				{
					BitmapAjaxCallback callback = new BitmapAjaxCallback(){					 
						    @Override
						    public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status){
						        if(bm != null){
						        	Bitmap circleBitmap = GLClockDesign.getCirclularBitmap(bm);
						        	iv.setImageBitmap(circleBitmap);
						        }
						    }
					
						};       	
						callback.url(jsonObj.getString("cafe_url_link")).animation(-1).ratio(1.0f);
						((AQuery)query.id(R.id.user_profile_img)).image(callback);
				}
				v.findViewById(R.id.profile_img).setTag(jsonObj);
				v.findViewById(R.id.profile_img).setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	    			try {
						JSONObject j = (JSONObject) v.getTag();
						Intent intent = new Intent(context, CafeActivity.class);
						intent.putExtra("lat", Double.valueOf(j.getString("lat")));
						intent.putExtra("lng", Double.valueOf(j.getString("lng")));
						intent.putExtra("name", j.getString("cafe_name"));
						intent.putExtra("url", j.getString("cafe_url_link"));
						intent.putExtra("locality", j.getString("locality"));
						intent.putExtra("city", j.getString("city"));
						intent.putExtra("venue_type", "mosque");
						intent.putExtra("venue_status", j.getString("venue_status"));			
						intent.putExtra("slat", 0.0);
						intent.putExtra("slng", 0.0);
						intent.putExtra("userid",userid);
						intent.putExtra("venueid",j.getString("venueid"));
						context.startActivity(intent);
					} catch (JSONException e) {
					}
	            }
				});
				v.findViewById(R.id.user_profile_img).setTag(jsonObj);
				v.findViewById(R.id.user_profile_img).setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	// An empty userid means nobody is signed in, so the event screen is not
	            	// opened.
	            	if(userid.length()==0)
	            	{
	            		showMsg("Please sign-in");
	            		return;
	            	}
	    			try {
						JSONObject j = (JSONObject) v.getTag();
						Intent intent = new Intent(context, EventActivity.class);
						intent.putExtra("eventid", j.getString("eventid"));
						intent.putExtra("userid",userid);
						intent.putExtra("venueid",j.getString("venueid"));
						context.startActivity(intent);
					} catch (JSONException e) {
					}
	            }
				});
			} catch (JSONException e) {
			}
			break;
		// Same layout as 24, but the dish image opens the menu only when url_link exists. The row
		// also shows total_rating and a formatted price.
		case 52:
			Log.d("SC","5...here");

			 li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = li.inflate(R.layout.my_menu,null);
			
			v.setTag(jsonObj);
			query = new AQuery(v);
			try {
				if(jsonObj.has("url_link"))
				{
					BitmapAjaxCallback callback = new BitmapAjaxCallback(){					 
						    @Override
						    public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status){
						        if(bm != null){
						        	Bitmap circleBitmap = GLClockDesign.getCirclularBitmap(bm);
						        	iv.setImageBitmap(circleBitmap);
						        }
						    }
					
						};       	
						callback.url(jsonObj.getString("url_link")).animation(-1).ratio(1.0f);
						((AQuery)query.id(R.id.profile_img)).image(callback);
						v.findViewById(R.id.profile_img).setTag(jsonObj);
						v.findViewById(R.id.profile_img).setOnClickListener(new View.OnClickListener() {
			            public void onClick(View v) {
			    			try {
								JSONObject j = (JSONObject) v.getTag();
								Intent intent = new Intent(context, MenuActivity.class);
								intent.putExtra("menuid", j.getString("menuid"));
								intent.putExtra("userid",userid);
								intent.putExtra("venueid",j.getString("venueid"));
								context.startActivity(intent);
							} catch (JSONException e) {
							}
			            }
						});

				}
			((AQuery)query.id(R.id.tv_cafe_name)).text(jsonObj.getString("cafe_name"));
			((AQuery)query.id(R.id.tv_rating_value)).text(String.format("%.2f",jsonObj.getDouble("rating")));
			((AQuery)query.id(R.id.tv_total_rating)).text(jsonObj.optString("total_rating"));
			((AQuery)query.id(R.id.tv_displayname)).text(jsonObj.getString("name"));
			((AQuery)query.id(R.id.price_unit)).text(jsonObj.getString("currency")+" "+String.format(jsonObj.getString("currency_format"), jsonObj.getDouble("price_unit")));
			
			if(jsonObj.has("cafe_url_link"))
			{
				BitmapAjaxCallback callback = new BitmapAjaxCallback(){					 
					    @Override
					    public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status){
					        if(bm != null){
					        	Bitmap circleBitmap = GLClockDesign.getCirclularBitmap(bm);
					        	iv.setImageBitmap(circleBitmap);
					        }
					    }
				
					};       	
					callback.url(jsonObj.getString("cafe_url_link")).animation(-1).ratio(1.0f);
					((AQuery)query.id(R.id.user_profile_img)).image(callback);
			}
			((RatingBar)v.findViewById(R.id.ratingBar1)).setRating((float)jsonObj.getDouble("rating"));
			 TextView tv = (TextView)v.findViewById(R.id.tv_cafe_name);
			tv.setTag(jsonObj);
          	  tv.setOnClickListener(new View.OnClickListener() {
          		  public void onClick(View v) {
        			try {
						JSONObject j = (JSONObject) v.getTag();
						Intent intent = new Intent(context, CafeActivity.class);
						intent.putExtra("lat", Double.valueOf(j.getString("lat")));
						intent.putExtra("lng", Double.valueOf(j.getString("lng")));
						intent.putExtra("name", j.getString("cafe_name"));
						intent.putExtra("url", j.getString("cafe_url_link"));
						intent.putExtra("locality", j.getString("locality"));
						intent.putExtra("city", j.getString("city"));
						intent.putExtra("venue_type", "restaurant");
						intent.putExtra("venue_status", j.getString("venue_status"));			
						intent.putExtra("slat", 0.0);
						intent.putExtra("slng", 0.0);
						intent.putExtra("userid",userid);
						intent.putExtra("venueid",j.getString("venueid"));
						context.startActivity(intent);
						
					} catch (JSONException e) {
					}
         							

          	  }  
          	  }); 	
          	  TextView tv2 = (TextView)v.findViewById(R.id.tv_displayname);
                tv2.setTag(jsonObj);
  				tv2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
    					try
    					{
    						JSONObject j = (JSONObject) v.getTag();
    						Intent intent = new Intent(context, MenuActivity.class);
    						intent.putExtra("menuid", j.getString("menuid"));
    						intent.putExtra("userid",userid);
    						intent.putExtra("venueid",j.getString("venueid"));
    						context.startActivity(intent);
    					}
    					catch (JSONException er)
    					{
    						
    					}
                  
                   
                }
  			}          		);
			} catch (JSONException e) {
			}
			break;
		// Venue rows whose buttons depend on ownership and visibility. remove and make-public
		// start hidden, and rows not owned by userid also hide bookmark and report.
		case 71:
			Log.d("SC","5...here");
			v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ivenue_item, null);
			v.setTag(jsonObj);	
			v.findViewById(R.id.remove_id).setVisibility(View.GONE);
			v.findViewById(R.id.make_public_id).setVisibility(View.GONE);
			query = new AQuery(v);
			try {
				if(!jsonObj.getString("user_id").equals(userid))
				{
					v.findViewById(R.id.bookmark_id).setVisibility(View.GONE);
					v.findViewById(R.id.report_id).setVisibility(View.GONE);
				}
				BitmapAjaxCallback callback = new BitmapAjaxCallback(){					 
				    @Override
				    public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status){
				        if(bm != null){
				        	Bitmap circleBitmap = GLClockDesign.getCirclularBitmap(bm);
				        	iv.setImageBitmap(circleBitmap);
				        }
				    }
			
				};       	
				callback.url(jsonObj.getString("url_link")).animation(-1).ratio(1.0f);
				((AQuery)query.id(R.id.profile_img)).image(callback);
				((AQuery)query.id(R.id.venue_name)).text(jsonObj.getString("name"));
				
				if(jsonObj.getString("venue_desc").length()==0)
					v.findViewById(R.id.venue_desc).setVisibility(View.GONE);
				else
					((AQuery)query.id(R.id.venue_desc)).text(jsonObj.getString("venue_desc"));
				String city;
				city = jsonObj.optString("locality");
				if(city.length()>0&&jsonObj.optString("city").length()>0)
					city = city+", "+jsonObj.optString("city");
				else
					city = jsonObj.optString("city");

				if(city.length()>0)
					((AQuery)query.id(R.id.venue_locality)).text(city);
				else
					((TextView)v.findViewById(R.id.venue_locality)).setVisibility(View.GONE);
				((AQuery)query.id(R.id.distance)).text(String.format("%.2f km", jsonObj.getDouble("distance")));
				((AQuery)query.id(R.id.id_venue_view)).text(String.format("%d", jsonObj.getInt("profile_count")));
				
				// The report button opens the report dialog for this row; taps are ignored while
				// loading or before data arrives.
				btn = (Button)v.findViewById(R.id.report_id);
				btn.setTag(v);
				btn.setOnClickListener(new View.OnClickListener() {
	               
	                public void onClick(View v) {
	                		if(bloading)
		          				return;
		        			if(!data_loaded)
		        				return;
		        			View obj = (View)v.getTag();
		        			JSONObject jobj = (JSONObject)obj.getTag();
		    				reportVenue(obj);
	                }
				});
				
				v.findViewById(R.id.profile_img).setTag(jsonObj);
				v.findViewById(R.id.profile_img).setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	    			try {
						JSONObject j = (JSONObject) v.getTag();
						Intent intent = new Intent(context, CafeActivity.class);
						intent.putExtra("userid",userid);
						intent.putExtra("venueid",j.getString("venueid"));
						// Private venues open with edit_enabled; once InsertItems case 69 marks
						// the row PUBLIC this extra is no longer added.
						if(!j.optString("public_status").equals("PUBLIC"))
							intent.putExtra("edit_enabled",true);
					
						context.startActivity(intent);
	             }catch(JSONException jerr)
	    			{
	    			}
	                
	            }
				});	
								
				btn = (Button)v.findViewById(R.id.bookmark_id);
				// For a private venue, bookmark and report are hidden for everyone. Only the owner
				// gets remove (command 70) and make public (command 69), so an owner's private
				// venue shows just those two buttons.
				if(!jsonObj.getString("public_status").equals("PUBLIC"))
				{
					btn.setVisibility(View.GONE);
					v.findViewById(R.id.report_id).setVisibility(View.GONE);			
					if(jsonObj.getString("user_id").equals(userid))
					{
						v.findViewById(R.id.remove_id).setVisibility(View.VISIBLE);
						v.findViewById(R.id.remove_id).setTag(v);		
						v.findViewById(R.id.remove_id).setOnClickListener(new View.OnClickListener() {
			               
			                public void onClick(View v) {
			                		if(bloading||!data_loaded)
			                		{
			                			showMsg("Busy!");
			                			return;
			                		}
			        					
			        			View obj = (View)v.getTag();			        				
			        			// Highlights the tapped button while the request is pending.
			        			v.setBackgroundResource(R.drawable.button_bg_highlight);
			        			JSONObject jobj = (JSONObject)obj.getTag();
			    				do_server_action(70,obj,null);
			    				
			                }
						});		
						v.findViewById(R.id.make_public_id).setVisibility(View.VISIBLE);
						v.findViewById(R.id.make_public_id).setTag(v);		
						v.findViewById(R.id.make_public_id).setOnClickListener(new View.OnClickListener() {
			               
			                public void onClick(View v) {
			                		if(bloading||!data_loaded)
			                		{
			                			showMsg("Busy!");
			                			return;
			                		}
			        					
			        			View obj = (View)v.getTag();
			        			
			        			v.setBackgroundResource(R.drawable.button_bg_highlight);
			        			JSONObject jobj = (JSONObject)obj.getTag();
			    				do_server_action(69,obj,null);
			    				
			                }
						});		
						
					}
				}
				// The bookmark button is labelled even when hidden, so it reads correctly if case
				// 69 later makes it visible.
				if(jsonObj.getBoolean("isbookmark"))
				{
					btn.setBackgroundResource(R.drawable.button_bg_highlight);		
					btn.setText("BOOKMARKED");
					if(jsonObj.getInt("member_status")==3)
						btn.setText("BLOCKED");
					else	if(jsonObj.getInt("member_status")==2)
						btn.setText("ADMIN");
					
				}
				else
				{
					btn.setBackgroundResource(R.drawable.button_bg_transparent);		
					btn.setText("+BOOKMARK");
				}
				btn.setTag(v);
				btn.setOnClickListener(new View.OnClickListener() {
	               
	                public void onClick(View v) {
	                	if(!bloading&&data_loaded)
		    			{
		    				try {
		    					View obj = (View)v.getTag();
		    					JSONObject jobj = (JSONObject)obj.getTag();
		    					if(jobj.getInt("member_status")==0)
		    					{			
		    						command_type = 22;
		    						v.setBackgroundColor(Color.rgb(0, 255, 0));
		    						
		    						if(!do_server_action(22,obj,null))
		    							showMsg("process busy!");
		    					}
		    					

		    				} catch (JSONException e) {
		    				}
		    		     }
	                }
				});
			
			} catch (JSONException e) {
				// getMessage can be null, and Log.d then receives a null message.
				Log.d("WW",e.getMessage());
				
			}
			break;
		// Speaker rows; the whole row is clickable, and optInt gives 0 when "id" is missing.
		case 151:
			li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = li.inflate(R.layout.speaker_item_list,null);
			v.setTag(jsonObj);
			query = new AQuery(v);
			try {
				if(jsonObj.has("url_link"))
				{
					BitmapAjaxCallback callback = new BitmapAjaxCallback(){					 
						    @Override
						    public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status){
						        if(bm != null){
						        	Bitmap circleBitmap = GLClockDesign.getCirclularBitmap(bm);
						        	iv.setImageBitmap(circleBitmap);
						        }
						    }
					
						};       	
						callback.url(jsonObj.getString("url_link")).animation(-1).ratio(1.0f);
						((AQuery)query.id(R.id.profile_img)).image(callback);
				}
				((AQuery)query.id(R.id.speaker_name)).text(jsonObj.getString("speaker_name"));
				((AQuery)query.id(R.id.speaker_desc)).text(jsonObj.getString("details"));
				// Sets the same tag again; the click handler reads it from the row itself.
				v.setTag(jsonObj);
				v.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
					JSONObject j = (JSONObject) v.getTag();
					Intent intent = new Intent(context, SpeakerListActivity.class);
					intent.putExtra("id", j.optInt("id"));
					intent.putExtra("userid",userid);
					context.startActivity(intent);
	            }
				});
			} catch (JSONException e) {
			}
			break;
		default:
			v = null;
			break;
	}
		return v;
	}


	/**
	 * For list commands and command 2, reads the reply's "id" as the next paging cursor into id_2,
	 * which later requests send back. When mode is 0 or 1, this also marks the reply valid. For
	 * example, {"id":40} with mode 0 and bvalid false sets id_2 to 40 and returns true. Other
	 * commands return bvalid unchanged.
	 */
	@Override
	protected boolean onPreprocess(int cmd, View obj, JSONObject jsonObject,
			boolean bvalid) {
		Log.d("SC","onPreprocess cmd="+String.valueOf(cmd)+" mode="+String.valueOf(mode));
		switch(cmd)
		{
		
		case 2:
		case 4:
		case 5:
		case 23:
		case 24:
		case 25:
		case 52:
		case 71:
				try
				{
					if(jsonObject.has("id"))
					{
						id_2 = jsonObject.getInt("id");	
						if(mode == 0&&!bvalid)
							bvalid = true;
						if(mode == 1&&!bvalid)
							bvalid = true;
					}
				}				
				catch (JSONException er)
				{
					
				}
				break;
			
		}
		Log.d("SC","onPreprocess done cmd="+String.valueOf(cmd));
		return bvalid;
		
					
		}
	
	/**
	 * When a follow (19) fails, the header's follow button is reset to "+FOLLOW"; command 19 skips
	 * the superclass step. Every other command clears last_index, hides the header progress bar
	 * and delegates to the superclass.
	 */
	@Override
	protected void onPostAction(int cmd,final View obj,boolean error) {
		switch(cmd)
		{
			case 19:
				if(error)
				{
					Button followbtn = (Button)TitleView.findViewById(R.id.follow_id);
					followbtn.setBackgroundResource(R.drawable.button_bg_transparent);
					followbtn.setText("+FOLLOW");
				}
				break;	
			
			default:
				last_index = -1;
				TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
				super.onPostAction(cmd,obj, error);
		}
			
		// Cleared after every command, including 19, so the command_type 22 set by a bookmark tap
		// lasts only for that request.
		command_type = 0;
				
		}
    
}
