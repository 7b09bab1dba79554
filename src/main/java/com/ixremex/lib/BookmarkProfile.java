/*
 * Shows a scrolling list of venue cards fetched from a server, with an optional two-tab header, a
 * text search, and a request button on each card for membership or admin requests. The inherited
 * scroller drives each round: getUrl builds the endpoint and query string for an action code,
 * onPreprocess reads the paging id from the response, InsertItems and InsertLayer turn rows into
 * views, and onPostAction finishes. Action 56 loads the first list, 57 the second tab, 63 a
 * search, and 36/37 send or cancel a request for one card. Each card keeps its JSONObject as its
 * view tag, and the buttons read and update that object so later clicks see the new state.
 */
package com.ixremex.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class BookmarkProfile extends genericScroller 
{
	/**
	 * Sent unencoded, and only with the search action 63.
	 */
	public String country_code = "";
	/**
	 * Content view of the latest contact dialog, tagged with the card it belongs to;
	 * dialogClickListener reads both the typed contact and the card from it.
	 */
	private View lview = null;
	/**
	 * Last result array for action 56 or 63; onPostAction checks it to decide whether to fall back
	 * to the second tab.
	 */
	private JSONArray json = null;
	/**
	 * Header tab that is currently highlighted; a tab switch first restores this one's colour,
	 * then highlights and stores the new one.
	 */
	private LinearLayout ll_linear = null;
	/**
	 * Path segment placed between nearby_svr and "/sc_functions.php" for actions 57 and 63.
	 */
	public String site = "";
	/**
	 * Chooses what a card's start button does: false opens CafeActivity, true sends message 400
	 * for administered venues.
	 */
	public boolean signage_app = false;
	/**
	 * With 1 the header gets two tab buttons and every card's start button stays hidden.
	 */
	public int mode_style = 0; // 0 - normal, 1 - choice

	/**
	 * URL-encoded into the txt parameter of action 63, so set it before calling do_search.
	 */
	public String searchtxt="";
	
	public BookmarkProfile(Context contxt, View parent, String auserid, String base_url)
	{
		// Both views are looked up inside parent, so parent must contain fragment_scroll_id and
		// big_frame. init_cmd 56 makes the first automatic load the bookmark list.
		super(contxt, parent, (MyScrollView) parent.findViewById(R.id.fragment_scroll_id), 
			(LinearLayout) parent.findViewById(R.id.big_frame), auserid, base_url);
		init_cmd = 56;
	}
	protected boolean firstload_cond()
	{
		return !bfirst_loaded && !bloading && mCurrentLocation!=null;
	}
	/**
	 * Returns the endpoint and, as a side effect, fills querystr and, for 56, 57 and 63,
	 * list_type; any other action code returns null.
	 */
	protected String getUrl(int act, View obj)
	{
		String url=null;
		// Example for userid "u", mode 0, id_2 0:
		// "id=56&userid=u&profile_id=u&mode=0&idd=0&lat=..&lng=..". id_2 is the paging id kept by
		// onPreprocess from the previous response.
		if (act==56)
		{
			url  = nearby_svr + "actif_functions.php";
			querystr = "id="+String.valueOf(56) ;
			querystr +="&userid="+ userid ;
			querystr +="&profile_id="+ userid ;
			querystr +="&mode="+String.valueOf(mode);
			querystr +="&idd="+ String.valueOf(id_2);
			querystr +="&lat="+String.valueOf(mCurrentLocation.getLatitude());
			querystr +="&lng="+String.valueOf(mCurrentLocation.getLongitude());
			list_type = act;
		}
		else if (act==57)
		{
			// The second tab uses a site-specific endpoint and names the paging id "id" instead of
			// "idd".
			url  = nearby_svr + site + "/sc_functions.php";
			querystr = "function_id="+String.valueOf(57) ;
			querystr +="&userid="+ userid ;
			querystr +="&profile_id="+ userid ;
			querystr +="&mode="+String.valueOf(mode);
			querystr +="&id="+ String.valueOf(id_2);
			querystr +="&lat="+String.valueOf(mCurrentLocation.getLatitude());
			querystr +="&lng="+String.valueOf(mCurrentLocation.getLongitude());

			list_type = act;
		}
		else if (act==36||act==37)
		{
			// The view's tag must be the card's JSONObject as set in InsertLayer; venue_contact
			// exists only after the contact dialog stored it.
			JSONObject obj1 = (JSONObject) obj.getTag();
			url  = nearby_svr + "actif_functions.php";
			querystr = "id="+String.valueOf(act) ;
			querystr +="&userid="+userid ;
			querystr +="&venueid="+obj1.optString("venueid");
			if (obj1.has("venue_contact"))
			{
				try
				{
					// The contact is free user text, so it is URL-encoded; if UTF-8 were
					// unsupported, info is sent empty.
					querystr +="&info="+URLEncoder.encode(obj1.optString("venue_contact"), "UTF-8");
				}
				catch (UnsupportedEncodingException e)
				{
					querystr +="&info=";
				}
			}
			else
				querystr +="&info="; 
			querystr +="&administered="+obj1.optString("administered");
		}
		else if (act==63)
		{
			url  = nearby_svr + site + "/sc_functions.php";
			try
			{
				String text = URLEncoder.encode(searchtxt, "UTF-8");
				querystr = "function_id="+String.valueOf(63) ;
				querystr +="&userid="+ userid ;
				querystr +="&txt="+ text;
				querystr +="&mode="+String.valueOf(mode);
				querystr +="&id="+ String.valueOf(id_2);
				querystr +="&lat="+String.valueOf(mCurrentLocation.getLatitude());
				querystr +="&lng="+String.valueOf(mCurrentLocation.getLongitude());

				querystr +="&country_code="+country_code; 
				// Search results are given list type 56 so they are shown and paged like the first
				// list.
				list_type = 56;
			}
			catch (UnsupportedEncodingException e) 
			{
			}
		}
		return url;
	}
	/**
	 * Only mode_style 1 adds the two tab buttons; each tab click is ignored while a load runs,
	 * otherwise it clears the list, resets paging, swaps the highlight and requests its list.
	 */
	public View InsertTitle()
	{
		View theView=null;
		LayoutInflater lbf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (mode_style==1)
			theView = lbf.inflate(R.layout.bookmark_choice, null);
		else
			theView = super.InsertTitle();
		if (mode_style==1)
		{
			LinearLayout layoutday = (LinearLayout) theView.findViewById(R.id.layoutday);
	    	LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    	layoutday.setLayoutParams(params2);
	    	
	    	ll_linear = (LinearLayout) theView.findViewById(R.id.id_photo);
			ll_linear.setOnClickListener(
	    			new View.OnClickListener()
					{
						@Override
						public void onClick(View v) 
						{
							// Ignored while bloading so paging state is not reset in the middle of
							// a request.
							if (!bloading)
							{
								// Clearing and zeroing mode, id_2 and last_index makes the request
								// start again from the first page.
								Clear();
								list_type = 56;
								mode = 0;
								id_2 = 0;
								last_index = -1;
								if (ll_linear!=null)
								{
									ll_linear.setBackgroundColor(context.getResources().getColor(R.color.darkergreen));
								}
								ll_linear = (LinearLayout) v;
								ll_linear.setBackgroundColor(context.getResources().getColor(R.color.darkmidgreen));
	
				    			View pb = TitleView.findViewById(R.id.pbHeaderProgress);
								pb.setVisibility(View.VISIBLE);
				    			// do_server_action returns false when it does not start the
				    			// request, which the user sees as "process busy!".
				    			if (!do_server_action(list_type, null, null))
				    				showMsg("process busy!");
							}
						}
	    				
					}
	    			);
	    	LinearLayout ll_linear_2 = (LinearLayout) theView.findViewById(R.id.id_timeline);
	    	ll_linear_2.setOnClickListener(
	    			new View.OnClickListener()
					{

						@Override
						public void onClick(View v) 
						{
							if (!bloading)
							{
								Clear();
								// Same steps as the first tab, but loads list type 57.
								list_type = 57;
								mode = 0;
								id_2 = 0;
								last_index = -1;
								if (ll_linear!=null)
								{
									ll_linear.setBackgroundColor(context.getResources().getColor(R.color.darkergreen));
								}
								ll_linear = (LinearLayout) v;
								ll_linear.setBackgroundColor(context.getResources().getColor(R.color.darkmidgreen));
	
				    			View pb = TitleView.findViewById(R.id.pbHeaderProgress);
								pb.setVisibility(View.VISIBLE);
				    			if (!do_server_action(list_type, null, null))
				    				showMsg("process busy!");
							}
						}
	    				
					}
	    			);
		}
		return theView;
	}
	/**
	 * Resets the list and paging like a tab click, then requests action 63 with searchtxt;
	 * onPostAction hides the progress bar again.
	 */
	public void do_search()
	{
		Clear();
        mode = 0;
        id_2 = 0;
        last_index = -1;
        View pb = TitleView.findViewById(R.id.pbHeaderProgress);
		pb.setVisibility(View.VISIBLE);
        do_server_action(63, null, null);
    }
	/**
	 * For 36/37 the response row at index at carries the new member_status, and theView is
	 * expected to be the card whose tag and request button get updated; 56 and 63 rows are kept
	 * and passed on, all other actions go straight to the scroller.
	 */
	protected void InsertItems(int action, final View theView, final JSONArray aalist, final int at)
	{
		if (action==36||action==37)
		{
			AQuery aq = new AQuery(theView);
			JSONObject obj = null;
			try 
			{
				obj = (JSONObject) aalist.getJSONObject(at);
				int status = obj.getInt("member_status");
				Button btn1 = (Button) theView.findViewById(R.id.admin_request);
				if (status==1) // request
				{
					btn1.setBackgroundResource(R.drawable.button_bg_highlight);
					JSONObject xobj = (JSONObject) theView.getTag();
					// Writing the status back into the card's tag makes the next click take the
					// matching branch, e.g. status 1 makes the next click send cancel action 37.
					xobj.put("member_status", status);
					if (xobj.getInt("administered")>0)
						btn1.setText("MEMBER CANCEL REQUEST");
					else
						btn1.setText("ADMIN CANCEL REQUEST");
				}
				else if (status==0) // cancel request
				{
					btn1.setBackgroundResource(R.drawable.button_bg_transparent);
					JSONObject xobj = (JSONObject) theView.getTag();
					xobj.put("member_status", status);
					btn1.setText("ADMIN REQUEST");
				}
				else if (status==2)
				{
					JSONObject xobj = (JSONObject) theView.getTag();
					xobj.put("member_status", status);
					btn1.setBackgroundResource(R.drawable.button_bg_highlight);
					btn1.setText("ADMINISTERED");
				}
				else if (status==4)
				{
					JSONObject xobj = (JSONObject) theView.getTag();
					xobj.put("member_status", status);
					btn1.setBackgroundResource(R.drawable.button_bg_highlight);
					btn1.setText("MEMBER");
				}
				else
				{
					// Any other status, including 3, shows BLOCKED.
					JSONObject xobj = (JSONObject) theView.getTag();
					xobj.put("member_status", status);
					btn1.setBackgroundResource(R.drawable.button_bg_highlight);
					btn1.setText("BLOCKED");
				}
			} 
			catch (JSONException e1) 
			{
			}
			
		}
		else if (action==56||action==63)
		{
			// Kept for onPostAction's empty-list check.
			json = aalist;
			super.InsertItems(action, theView, aalist, at);
		}
		else
		{
			super.InsertItems(action, theView, aalist, at);
		}
	}
	/**
	 * Builds one card from a result row and tags it with that row; a missing required key throws,
	 * skips the remaining setup and still returns the partly filled card.
	 */
	protected View InsertLayer(int act, JSONObject obj)
	{
		LayoutInflater lbf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = lbf.inflate(R.layout.bookmark_signage, null);
		
		v.setTag(obj);
		
		// The start button is always hidden in choice mode; in normal mode it shows only for
		// member_status 2.
		if (mode_style==1)
		{
			View start_button = v.findViewById(R.id.start_signage_button);
			start_button.setVisibility(View.GONE);
		}
		else
		{
			View start_button = v.findViewById(R.id.start_signage_button);
			start_button.setVisibility(View.GONE);
			if (obj.has("member_status"))
			{
				if (obj.optInt("member_status")==2)
				{
					start_button.setVisibility(View.VISIBLE);
				}
			}
			
		}
		AQuery aq = new AQuery(v);
	   	try 
		{
    		// Background is cached in memory and on disk and scaled to a 200 px target width.
    		aq.id(R.id.backgnd_id).progress(null).image(obj.optString("backgnd_url"), 
					true, true,  200, 0, null, -1, Float.MAX_VALUE);
    		// url_link is required: getString throws when it is absent.
    		String profile_url=obj.getString("url_link");
    		
    		@SuppressWarnings({ "unchecked", "rawtypes" })
			BitmapAjaxCallback callback = new BitmapAjaxCallback(){
				@Override
		        public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
					// A failed download gives a null bitmap, and the image view is left as it is.
					if (bm == null) return;
					Bitmap originas = bm;
		    		// The profile picture is shown cropped to a circle by
		    		// GLClockDesign.getCirclularBitmap.
		    		Bitmap b = GLClockDesign.getCirclularBitmap(originas);
		    		if (b!=originas||b!=null)
		    		{
		    			iv.setImageBitmap(b);
		    		}
		    		else
		    			iv.setImageBitmap(originas);
		        }
		    };
		    // Ratio 1.0 keeps the profile image view square.
		    callback.url(profile_url).animation(-1).ratio(1.0f);

    		aq.id(R.id.profile_img).image(callback);
    		
    		aq.id(R.id.venue_name).text(obj.optString("name"));
    		String locty = obj.optString("locality");
    		String text="";
            // Locality "North" and city "Town" give "North, Town"; with no locality, the city
            // alone.
            if (locty.length()>0 && obj.optString("city").length()>0)
            {
          		text = locty + ", " + obj.optString("city");
            }
            else
          		text = obj.optString("city");
            
            // Three text slots are filled in priority order: with place text, it goes first, then
            // description and distance; an empty description moves the distance up and hides the
            // last slot. Without place text every item shifts up one slot.
            if (text.length()>0)
            {
	            aq.id(R.id.venue_locality).text(text);
	            if (obj.optString("venue_desc").length()==0)
	            {
	            	// "%6.02f" pads to six characters with two decimals: 3.456 becomes "  3.46
	            	// km". A missing distance key throws.
	            	aq.id(R.id.venue_desc).text(String.format("%6.02f km", obj.getDouble("distance")) );
		    		TextView dist_text = (TextView) v.findViewById(R.id.distance);
		    		dist_text.setVisibility(View.GONE);
	            }
	            else 
	            {
	            	aq.id(R.id.venue_desc).text(obj.optString("venue_desc"));
	            	
	            	aq.id(R.id.distance).text(String.format("%6.02f km", obj.getDouble("distance")) );
	            }
            }
            else
            {
	            if (obj.optString("venue_desc").length()==0)
	            {
	            	aq.id(R.id.venue_locality).text(String.format("%6.02f km", obj.getDouble("distance")) );
		    		TextView dist_text = (TextView) v.findViewById(R.id.venue_desc);
		    		dist_text.setVisibility(View.GONE);
		    		TextView dist_text2 = (TextView) v.findViewById(R.id.distance);
		    		dist_text2.setVisibility(View.GONE);
	            }
	            else 
	            {
	            	aq.id(R.id.venue_locality).text(obj.optString("venue_desc"));
	            	aq.id(R.id.venue_desc).text(String.format("%6.02f km", obj.getDouble("distance")) );
		    		TextView dist_text2 = (TextView) v.findViewById(R.id.distance);
		    		dist_text2.setVisibility(View.GONE);
	            }
            }
            
            
            View start_button = v.findViewById(R.id.start_signage_button);
            
            // The button carries its own copy of the row reference, so the listener reads the
            // venue without finding the card.
            start_button.setTag(obj);
            start_button.setOnClickListener(
            	new View.OnClickListener()
            	{

					@Override
					public void onClick(View v) 
					{
						try 
						{
							JSONObject obj1 = (JSONObject) v.getTag();
							
							// Outside the signage app this opens CafeActivity for the venue;
							// inside it, only administered venues (status 2) are sent as message
							// 400.
							if (!signage_app)
							{
								Intent intent = new Intent(context, CafeActivity.class);
								intent.putExtra("userid", userid);
								intent.putExtra("venueid", obj1.getString("venueid"));
								context.startActivity(intent);
							}
							else
							{
								if (obj1.has("member_status"))
								{
									if (obj1.optInt("member_status")==2)
									{
	    							send_message(400, null, obj1);
	    							showMsg("Ok");
									}
								}
							}
						} 
						catch (JSONException e) 
						{
						}
					}
            	}
            );
            
            Button link_button = (Button) v.findViewById(R.id.admin_request);
            // Without member_status the request button keeps the layout's defaults and gets no
            // click handler.
            if (obj.has("member_status"))
            {
            	int status = obj.getInt("member_status");
            	if (status==4)// member
            	{
            		link_button.setText("MEMBER");
            		link_button.setBackgroundResource(R.drawable.button_bg_highlight);
            	}
            	else if (status==3)// block
            	{
            		link_button.setText("BLOCKED");
            		link_button.setBackgroundResource(R.drawable.button_bg_highlight);
            	}
            	else if (status==2)// already administered
            	{
            		link_button.setText("ADMIN");
            		link_button.setBackgroundResource(R.drawable.button_bg_highlight);
            	}
            	else if (status==1)// request
            	{
            		if (obj.getInt("administered")>0)
            			link_button.setText("CANCEL MEMBER REQUEST");
            		else
            			link_button.setText("CANCEL ADMIN REQUEST");
            		link_button.setBackgroundResource(R.drawable.button_bg_highlight);
            	}
            	else if (status==0)// not yet have request to be administrator
            	{
            		if (obj.getInt("administered")>0)
            			link_button.setText("MEMBER REQUEST");
            		else
            		{
            			// For status 0 on a venue with no administrator, only user_level 0 sets a
            			// label; other levels keep the layout's text.
            			if (obj.getInt("user_level")==0)
            				link_button.setText("ADMIN REQUEST");
            		}
            		link_button.setBackgroundResource(R.drawable.button_bg_transparent);
            	}

            	// The button is tagged with the card, not the row, so a click reads the card's
            	// current tag, which InsertItems updates after each request.
            	link_button.setTag(v);
            	link_button.setOnClickListener(
                	new View.OnClickListener()
                	{
    					@Override
    					public void onClick(View v) 
    					{
    						// Clicks are dropped while loading or before data has loaded.
    						if (bloading||!data_loaded)
    							return;
    						View view = (View) v.getTag();
    						try 
    						{
    							JSONObject xobj = (JSONObject) view.getTag();
    							// Status 0 sends request 36, after a contact dialog when required;
    							// 1 sends cancel 37; 2, 4 and any other value only show a message.
    							if (xobj.getInt("member_status")==0)// not yet have request to be administrator
    							{
    								// On a venue with no administrator, user_level 0 may not
    								// request.
    								if (xobj.getInt("administered")==0)
    								{
    									if (xobj.getInt("user_level")==0)
    									{
    										showMsg("You do not have the privilege to do the request!");
    										return;
    									}
    								}
    								
    								// With require_contact 1 the request is sent from
    								// dialogClickListener after the user confirms.
    								if (xobj.getInt("require_contact")==1)
    								{
        								AlertDialog.Builder builder = new AlertDialog.Builder(context);
        								LayoutInflater lbf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        								lview = lbf.inflate(R.layout.admin_request, null);
        								// Tagging the dialog view with the card lets the dialog
        								// listener find the card and its row.
        								lview.setTag(view);
        								TextView name = (TextView) lview.findViewById(R.id.mosque_name);
        								name.setText(xobj.optString("name"));
        				    			builder.setView(lview);
        				    			builder.setMessage("Please provide info!").setPositiveButton("Yes", dialogClickListener)
        				    				.setNegativeButton("No", dialogClickListener).show();
    								}
    								else
    								{
    									// Green marks the button as pending until InsertItems
    									// restyles it from the response.
    									v.setBackgroundColor(Color.rgb(0, 255, 0));
    									if (!do_server_action(36, view, null))
    										showMsg("process busy!");
    									else
    									{
    										if (xobj.getInt("administered")>0)
    											showMsg("Request to be member");
    										else
    											showMsg("Request to be administrator");
    									}

    								}
    							}
    							else if (xobj.getInt("member_status")==1)// have make the request to be administrator
    							{
    								v.setBackgroundColor(Color.rgb(0, 255, 0));
    								if (!do_server_action(37, view, null))
    									showMsg("process busy!");
    								else
    								{
										if (xobj.getInt("administered")>0)
											showMsg("Cancel Request to be member");
    									else
    										showMsg("Cancel Request to be administrator");
    								}
    							}
    							else if (xobj.getInt("member_status")==2)// already administrator
    							{
    								showMsg("Already administered");
    							}
    							else if (xobj.getInt("member_status")==4)// already member
    							{
    								showMsg("Already member!");
    							}
    							else 
    								showMsg("Blocked!");
    						} 
    						catch (JSONException e1) 
    						{
    						}
    					}
                	}
            	);
            }

		} 
	    catch (JSONException e) 
		{
		}
		return v;
	}

	/**
	 * Yes stores the typed contact in the card's row as venue_contact, which getUrl sends
	 * URL-encoded as info with action 36; No does nothing.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() 
	{
	    @Override
	    public void onClick(DialogInterface dialog, int which) 
	    {
	        switch (which)
	        {
		        case DialogInterface.BUTTON_POSITIVE:
	    			try 
					{
						EditText editText = (EditText) lview.findViewById(R.id.venue_contact);
						
						View pb_dia = (View) lview.getTag(); 
						JSONObject xobj = (JSONObject) pb_dia.getTag();
						xobj.put("venue_contact", editText.getText().toString());
						Button btn1 = (Button) pb_dia.findViewById(R.id.admin_request);
						btn1.setBackgroundColor(Color.rgb(0, 255, 0));
						if (!do_server_action(36, pb_dia, null))
							showMsg("process busy!");
						else
							showMsg("Request to be administrator");
	    			} 
	    			catch (JSONException e1) 
	    			{
	    			}
		            break;
	
		        case DialogInterface.BUTTON_NEGATIVE:
		            break;
	        }
	    }
	};

	/**
	 * When the response has an integer id, it becomes id_2, the paging cursor for the next
	 * request, and mode 0 or 1 makes the result true; otherwise bFirst is returned unchanged.
	 */
	protected boolean onPreprocess(int action, View v, JSONObject obj, boolean bFirst)
    {
		Log.d("SC", "onPreprocess cmd="+String.valueOf(action));
        try 
        {
	    	if (obj.has("id"))
	    	{
	    		id_2 = obj.getInt("id");
	    		
	    		if (mode==0&&!bFirst)
	    		{
	    			bFirst = true;
	    		}
	    		if (mode==1&&!bFirst)
	    		{
	    			bFirst = true;
	    		}
	    	}
		} 
		catch (JSONException e) 
		{
		}
		Log.d("SC", "onPreprocess done cmd="+String.valueOf(action));

		return bFirst;
    }
	protected void onPostAction(int action, View v, boolean error)
	{
		// Only the first load of list 56, guarded by get_profile, may fall back: when no result
		// array was kept or it is empty, the second tab is highlighted and list 57 requested.
		if (action==56)
		{
			Log.d("SS", "cmd="+String.valueOf(action));

			if (!get_profile)
			{
				get_profile = true;
				Log.d("SS", "1 cmd="+String.valueOf(action));

				ll_linear = (LinearLayout) TitleView.findViewById(R.id.id_photo);
				if (json!=null)
				{
					Log.d("SS", "2. cmd="+String.valueOf(action));

					if (json.length()==0)
					{
						list_type = 57;
						Log.d("SS", "3. cmd="+String.valueOf(action));

						if (ll_linear!=null)
						{
							ll_linear.setBackgroundColor(context.getResources().getColor(R.color.darkergreen));
						}
						ll_linear = (LinearLayout) TitleView.findViewById(R.id.id_timeline);
						ll_linear.setBackgroundColor(context.getResources().getColor(R.color.darkmidgreen));
			
						View pb = TitleView.findViewById(R.id.pbHeaderProgress);
						pb.setVisibility(View.VISIBLE);
			    		do_server_action(57, null, null);
					}
				}
				else
				{
					list_type = 57;
					Log.d("SS", "3. cmd="+String.valueOf(action));

					if (ll_linear!=null)
					{
						ll_linear.setBackgroundColor(context.getResources().getColor(R.color.darkergreen));
					}
					ll_linear = (LinearLayout) TitleView.findViewById(R.id.id_timeline);
					if (ll_linear!=null)
					{
						ll_linear.setBackgroundColor(context.getResources().getColor(R.color.darkmidgreen));
			
						View pb = TitleView.findViewById(R.id.pbHeaderProgress);
						pb.setVisibility(View.VISIBLE);
			    		do_server_action(57, null, null);
					}
				}
			}
		}
		else if (action==63)
		{
			View pb = TitleView.findViewById(R.id.pbHeaderProgress);
			pb.setVisibility(View.GONE);
		}
		// Every action ends by resetting last_index, hiding the progress bar and letting the
		// scroller finish its own handling.
		last_index = -1;
		View pb = TitleView.findViewById(R.id.pbHeaderProgress);
		pb.setVisibility(View.GONE);
		super.onPostAction(action, v, error);
	}
}
