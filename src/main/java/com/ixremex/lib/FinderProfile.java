/*
 * Runs a paged search screen for people, venues, menus, events, speakers and doctors, plus an
 * event background list, on top of genericScroller. InsertTitle builds a tab bar; each tab click
 * resets the shared paging state (mode, id_2, last_index) and picks the list_type command. getUrl
 * turns the current command, searchtxt, venueid and the current location into a URL, and writes
 * the matching query into the shared querystr field. InsertLayer turns each returned JSON object
 * into a row, and InsertItems applies follow, request and bookmark results back onto the row's
 * button and its tagged JSON. onPreprocess copies each item's id into id_2 for the next page, and
 * onPostAction hides the progress indicator that do_search shows.
 */
package com.ixremex.lib;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.MyScrollView;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.genericScroller;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides the hooks of genericScroller: which URL and query a command uses, what row each result
 * becomes, and what happens after a request finishes.
 */
public class FinderProfile extends genericScroller {
	/**
	 * Static, so every instance sends the same value as the appid parameter of the five search
	 * commands.
	 */
	public static String APP_ID = "mymasjid";
  	/**
  	 * Starts empty and is sent as country_code only in the queries for commands 62 to 65 and 117.
  	 */
  	public String country_code = "";
  	private String tag = "finderProfile";
    private View lview=null;
	/**
	 * Receives the whole JSONArray of each 305 or 62 result, replacing the previous one rather
	 * than adding to it.
	 */
	private JSONArray json=null;
	/**
	 * The tab that is currently highlighted. A click first restores this tab to darkergreen and
	 * then stores the clicked tab here. It stays null when view_style is 1, because only the
	 * tab-bar branch of InsertTitle sets it.
	 */
	public LinearLayout ll_linear=null;
	
	public boolean search_speaker=false;//if true,can click list item to event speaker page,else display only
	public boolean search_venue=false;//if true,can click list item to venue page,else display only
	/**
	 * Read when getUrl runs and URL-encoded there as txt, so it must hold the search text before
	 * do_search or a tab click sends a search command.
	 */
	public String searchtxt="";
	/**
	 * Sent as venueid in the keyword, doctor and search queries. When it is not empty, doctor rows
	 * hide their target_venue block.
	 */
	public String venueid=""; 	
  	/**
  	 * Set to true only in onPostAction after a keyword request (172); nothing in this class sets
  	 * it back to false.
  	 */
  	public boolean get_keyword_done=false;
    /**
     * When true, doctor rows show change_text on their button, skip the phone-verification check
     * and send message 2000 instead of 1000.
     */
    public boolean change = false;
    public String change_text = "";
  	public String site;
  	/**
  	 * The database helper fetched in the constructor; doctor rows read the phone_verified meta
  	 * value from it.
  	 */
  	public DatabaseHandler mOpenHelper;
  	/**
  	 * 1 keeps the title view from the base class; any other value builds the search tab bar in
  	 * InsertTitle.
  	 */
  	public int view_style =0;

	/**
	 * Finds the scroll view and frame by id inside lo, so lo must contain fragment_scroll_id and
	 * big_frame. Both top and bottom scroll loading start off, and list_type defaults to 63, the
	 * venue search, which matches the venue tab that InsertTitle highlights first.
	 */
	public FinderProfile(Context context2,View lo, String userid2,String n_svr) {
		super(context2, lo,
				(MyScrollView)lo.findViewById(R.id.fragment_scroll_id),
				(LinearLayout)lo.findViewById(R.id.big_frame),userid2,n_svr);
		bot_scroll = false;
		top_scroll = false;
		mOpenHelper = BravivexApplication.getHelper(context);
		list_type = 63;
	}

	/**
	 * Starts a fresh search with the current list_type, which the constructor default or the last
	 * tab click has chosen. mode and id_2 go back to 0 so the request asks for the first page, and
	 * last_index goes back to -1.
	 */
	public void do_search() {
		Clear();
		mode = 0;
		id_2 =0;
		  last_index = -1;
		// The progress indicator shown here is hidden again in onPostAction, so TitleView must
		// contain pbHeaderProgress in both title styles.
		TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
		do_server_action(list_type,null,null);
	}
	
	/**
	 * Builds the doctor query from the str argument instead of searchtxt, and does not store str.
	 * The catch cannot run in practice because the Java platform always supports UTF-8.
	 */
	public void search_doctor(String str) {
		try {
			str = URLEncoder.encode(str,"UTF-8");
			// Example: str "a b" is encoded to "a+b", so the query ends with "&txt=a+b".
			querystr = "function_id="+String.valueOf(148)+ "&userid=" + userid+"&venueid="+venueid+"&txt=" + str;
			do_svr_action(148,null,null,true);
		} catch (UnsupportedEncodingException e) {}
	}
	 
	 /**
	  * Returns the endpoint for cmd and writes that command's parameters into the shared querystr
	  * as a side effect; an unknown command returns null and leaves querystr unchanged. For 19, 22
	  * and 85, v must be a row view whose tag is its JSONObject, the row root that InsertLayer
	  * tags and hands to the button.
	  */
	 @Override
	 protected String getUrl(int cmd,View v) {
		 
         String url = null;
		 
		 if (cmd == 19) {//for follow 	
   		   // site must already be set, because it is joined into the path for the follow,
   		   // bookmark, keyword and doctor commands.
   		   url = nearby_svr+site+"/sc_functions.php";
   		   JSONObject jso = (JSONObject) v.getTag();
   		   boolean isfollowing = jso.optBoolean("isfollowing");
   		   querystr="function_id=19"+ "&userid=" + userid +
   					"&profile_id=" + jso.optString("user_id");
   		   // Asks for the opposite of the current state. Example: isfollowing false, or missing
   		   // because optBoolean then yields false, gives follow=1; true gives follow=0.
   		   if (!isfollowing)
   			   querystr = querystr+"&follow=1";
   		   else
   			   querystr = querystr+"&follow=0";
 	
		} else if (cmd == 22) {//for bookmark 	
	   		   url = nearby_svr+site+"/sc_functions.php";
	   		   JSONObject jso = (JSONObject) v.getTag();
	   		   boolean isbookmark = jso.optBoolean("isbookmark");
	   		   querystr="function_id=22"+ "&userid=" + userid +
	   					"&venueid=" + jso.optString("venueid");
	   		   // Works the same way as the follow case: a row that is not bookmarked sends
	   		   // bookmark=1, and a bookmarked one sends bookmark=0.
	   		   if (!isbookmark)
	   			  querystr = querystr+"&bookmark=1";
	   		   else
	   			  querystr = querystr+"&bookmark=0";
	    } else if (cmd == 85) {//for profile follow 	
 		   // The connection request uses a fixed "cafe" path in place of site, and otherwise sends
 		   // the same parameters as command 19.
 		   url = nearby_svr+"cafe/sc_functions.php";
 		   JSONObject jso = (JSONObject) v.getTag();
 		   boolean isfollowing = jso.optBoolean("isfollowing");
 		   querystr="function_id=85"+ "&userid=" + userid +
 					"&profile_id=" + jso.optString("user_id");
 		   if (!isfollowing)
 			   querystr = querystr+"&follow=1";
 		   else
 			   querystr = querystr+"&follow=0";
  	   } else if (cmd==305) {//for event bg
	   		   // The event background list pages with mode and id_2 like the searches, but sends
	   		   // no text or location.
	   		   url = nearby_svr+"actif_functions.php";
	   		   querystr="id=305"+ "&userid=" + userid +
	   					"&mode=" + String.valueOf(mode) +
	   					"&idd=" + String.valueOf(id_2);
	   		   // Storing the command in list_type makes later page requests reuse it.
	   		   list_type = cmd;
 		  
		} else if (cmd ==172) {//get keywords
     	   url = nearby_svr+site+"/sc_functions.php";
     	   // The keyword request always asks for module 100 of the current venue.
     	   querystr="function_id=172"+ "&userid=" + userid+
     			   "&moduleid=100&venueid="+venueid;
		} else if (cmd==148) {//for doctor search
			   url = nearby_svr+site+"/sc_functions.php";
			try {
				// Only the doctor search sends both venueid and txt, and it logs the finished
				// query.
				String search = URLEncoder.encode(searchtxt, "UTF-8");
				querystr="function_id=148"+ "&userid=" + userid +
						"&venueid=" + venueid +
	   					"&txt=" + search;
				
				Log.d(tag, querystr);	
				list_type = cmd;
			} catch (UnsupportedEncodingException e) {}
   		   
		 } else if ((cmd>61 && cmd<66) || cmd==117) {//for people, venue, menu, event and speaker search
			   url = nearby_svr+"actif_functions.php";
			   try {
				String search = URLEncoder.encode(searchtxt, "UTF-8");
				querystr="id="+String.valueOf(cmd)+ "&userid=" + userid +
	   					"&txt=" + search + "&mode=" + String.valueOf(mode)+
	   					"&idd=" + String.valueOf(id_2)+
	   					"&lat=" + String.valueOf(mCurrentLocation.getLatitude())+
	   					"&lng=" + String.valueOf(mCurrentLocation.getLongitude());
				
		   		    // Adds the country code, app id and venue filter after the text, paging and
		   		    // location parameters.
		   		    querystr= querystr + "&country_code=" + country_code+"&appid="+APP_ID+
		   		    					 "&venueid="+venueid;
				// Remembering the command makes later page requests keep the same search list.
				list_type = cmd;
			} catch (UnsupportedEncodingException e) {}	
	         
		 }
         return url;		   
	 }

	 @Override
	public
	 View InsertTitle() {
		// Returns the base title when view_style is 1; otherwise it inflates search_choice and
		// wires five tabs that each switch the list.
		View view=null;
		if (view_style ==1) {
			view = super.InsertTitle();
		}else {
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    view = vi.inflate(R.layout.search_choice, null);
			((LinearLayout)view.findViewById(R.id.layoutday)).setLayoutParams(new LinearLayout.LayoutParams(
			    		LinearLayout.LayoutParams.MATCH_PARENT,
			    		LinearLayout.LayoutParams.WRAP_CONTENT));
		
			
		  	// Kept hidden until do_search shows it.
		  	view.findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
		     // event for search people
 		    view.findViewById(R.id.id_people).setOnClickListener(new View.OnClickListener() {
			  @Override
			public void onClick(View v) {
 				// Each tab resets the paging state before asking for its list, so the new list
 				// starts from the first page instead of the previous list's position.
 				mode = 0;
 				id_2 = 0;
 				list_type = 62;
				last_index = -1;
  				// The cast requires each tab view in search_choice to be a LinearLayout.
  				LinearLayout ll_parent = (LinearLayout) v;
  				// Asks the base class for the people list (62). The previous tab then goes back to
  				// darkergreen, and the clicked one is highlighted and stored in ll_linear.
  				send_message(list_type,null,null);
 				if (ll_linear !=null)
 					ll_linear.setBackgroundColor(context.getResources().getColor(R.color.darkergreen));
 				ll_linear = ll_parent;
 				ll_parent.setBackgroundColor(context.getResources().getColor(R.color.darkmidgreen));	
		    }});

 		     // event for search venue
 		  	view.findViewById(R.id.id_venue).setOnClickListener(new View.OnClickListener() {
 			  @Override
 			public void onClick(View v) {
 				mode = 0;
 				id_2 = 0;
 				// The venue tab selects 63, the same default the constructor sets.
 				list_type =63;
				last_index = -1;
  				send_message(list_type,null,null);
  				LinearLayout ll_parent = (LinearLayout) v;
 				if (ll_linear !=null)
 					ll_linear.setBackgroundColor(context.getResources().getColor(R.color.darkergreen));
 				ll_linear = ll_parent;
 			    	ll_parent.setBackgroundColor(context.getResources().getColor(R.color.darkmidgreen));
 		    }});
 		  	
 		     // event for search speaker
 		  	view.findViewById(R.id.id_speaker).setOnClickListener(new View.OnClickListener() {
  				  @Override
  				public void onClick(View v) {
  	 				mode = 0;
  	 				id_2 = 0;
  	 				// Speakers are list 117. None of the five tabs selects the menu list, 64.
  	 				list_type = 117;
 					last_index = -1;
  	  				send_message(list_type,null,null);
   	  				LinearLayout ll_parent = (LinearLayout) v;
 	 				if (ll_linear !=null)
 	 					ll_linear.setBackgroundColor(context.getResources().getColor(R.color.darkergreen));
 	 				ll_linear = ll_parent;
 	 			    	ll_parent.setBackgroundColor(context.getResources().getColor(R.color.darkmidgreen));
  	 		    }});
  			
 		     // event for search event
 		  	view.findViewById(R.id.id_event).setOnClickListener(new View.OnClickListener() {
    			  @Override
    			public void onClick(View v) {
    				mode = 0;
    				id_2 = 0;
    				// Events are list 65.
    				list_type =65;
   					last_index = -1;
    				send_message(list_type,null,null); 				   
    				LinearLayout ll_parent = (LinearLayout) v;
   				if (ll_linear !=null)
   					ll_linear.setBackgroundColor(context.getResources().getColor(R.color.darkergreen));
   				ll_linear = ll_parent;
   			    ll_parent.setBackgroundColor(context.getResources().getColor(R.color.darkmidgreen));	
       		    }});
     		  	
 		     // event for search doctor
     		  	view.findViewById(R.id.id_doctor).setOnClickListener(new View.OnClickListener() {
      			  @Override
      			public void onClick(View v) {
      				mode = 0;
      				id_2 = 0;
      				// Doctors are list 148, built from searchtxt in getUrl.
      				list_type = 148;
       				last_index = -1;
       				send_message(list_type,null,null); 				   
       				LinearLayout ll_parent = (LinearLayout) v;
      				if (ll_linear !=null)
      					ll_linear.setBackgroundColor(context.getResources().getColor(R.color.darkergreen));
      				ll_linear = ll_parent;
      			    ll_parent.setBackgroundColor(context.getResources().getColor(R.color.darkmidgreen));	
          		    }});     		  	
     		  	
 		    
      		// Highlights the venue tab at the start so the bar matches the constructor's default
      		// list_type of 63.
      		ll_linear = (LinearLayout)view.findViewById(R.id.id_venue);
      		ll_linear.setBackgroundColor(context.getResources().getColor(R.color.darkmidgreen));
		}

		return view;
	 }
	
    @Override
	protected void InsertItems(int cmd,View v, JSONArray ja, int index) {
		if (cmd == 85) {//for connection requested set and follow
		     try {
				// The reply's requested flag is copied onto the row JSON, but isfollowing is not
				// changed by this command.
				boolean requested = ja.getJSONObject(index).getBoolean("requested");
				JSONObject jso = (JSONObject)v.getTag();
				jso.put("requested", requested);
				// A row that is still being followed keeps FOLLOWING. Otherwise a requested
				// connection shows REQUESTED, and a row without one shows +REQUEST or +FOLLOW
				// depending on user_mode. The transparent background is set first and is then
				// replaced by the highlight only when requested is true.
				boolean isfollowing = jso.getBoolean("isfollowing");
				Button bt = (Button) v.findViewById(R.id.follow_id);
				if (isfollowing) {
					 bt.setBackgroundResource(R.drawable.button_bg_highlight);
					 bt.setText("FOLLOWING");
				} else {
					bt.setBackgroundResource(R.drawable.button_bg_transparent);
					if (requested) {
						bt.setBackgroundResource(R.drawable.button_bg_highlight);
						bt.setText("REQUESTED");	
					} else {
						// getInt throws if user_mode is missing; the exception is swallowed, so
						// the button keeps whatever text it had.
						if (jso.getInt("user_mode") ==1) {
							bt.setText("+REQUEST");		
						} else {
							bt.setText("+FOLLOW");		
						}
					}
				}
			} catch (JSONException e) {}

        } else 	if (cmd == 19) {//for follow
		     try {
					// Takes the follow state from the reply, not from the request. The button, the
					// row JSON and the local following store (add_following or delete_following)
					// are all set to match it.
					boolean isfollowing = ja.getJSONObject(index).getBoolean("isfollowing");
					Button bt = (Button) v.findViewById(R.id.follow_id);
					if (isfollowing) {
						 bt.setBackgroundResource(R.drawable.button_bg_highlight);
						 bt.setText("FOLLOWING");
						 JSONObject jso = (JSONObject)v.getTag();
						 jso.put("isfollowing", true); 
						 BravivexApplication.getHelper(context).add_following(jso);
					} else {
						bt.setBackgroundResource(R.drawable.button_bg_transparent);
						bt.setText("+FOLLOW");		
						JSONObject jso = (JSONObject)v.getTag();
						jso.put("isfollowing", false);
						BravivexApplication.getHelper(context).delete_following(jso);
					}
				} catch (JSONException e) {	}
		} else if (cmd == 22) {//for bookmark
		     try {
		    	  JSONObject jso = (JSONObject)v.getTag();
		    	  // The bookmark state also comes from the reply. A bookmarked row shows BLOCKED
		    	  // for member_status 3, ADMIN for 2 and BOOKMARKED for any other value, the same
		    	  // rule InsertLayer uses.
		    	  boolean isbookmark = ja.getJSONObject(index).getBoolean("isbookmark");
					Button bt = (Button) v.findViewById(R.id.bookmark_id);
					if (isbookmark) {
						 bt.setBackgroundResource(R.drawable.button_bg_highlight);
						 if (jso.getInt("member_status") ==3)
							 bt.setText("BLOCKED");
						 else if (jso.getInt("member_status") ==2)
							 bt.setText("ADMIN");
						 else
							 bt.setText("BOOKMARKED");	
						 jso.put("isbookmark", true); 
					} else {
						bt.setBackgroundResource(R.drawable.button_bg_transparent);
						bt.setText("+BOOKMARK");		
						 jso.put("isbookmark", false); 
					}
				} catch (JSONException e) {	}
		} else if (cmd == 172) {//pass the keyword result on
		     try {
					JSONObject jso = ja.getJSONObject(index);
					Log.d("insertItem", jso.toString());
					// Forwards each keyword object on its own as message 172, so a reply with n
					// keywords produces n messages.
					send_message(172, null, jso);
				} catch (JSONException e) {	}
 		} else if (cmd == 305 || cmd == 62) {//keep the latest list
				// Keeps a reference to the whole array before the base class does its usual row
				// handling.
				this.json = ja;
				super.InsertItems(cmd,v,ja,index);
		} else {
			  super.InsertItems(cmd,v,ja,index);
		  }
	}
	  
	@SuppressWarnings("deprecation")
	@Override
	//inflates one list row for the given command
	protected View InsertLayer(int cmd,JSONObject jso) {

        View view = null;
         		   
		  if (cmd==62) {   		

	    	LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        view = vi.inflate(R.layout.liker_item, null);

	        view.setTag(jso);
	 
	        AQuery aq = new AQuery(view);

    		try {
		    	// The image is replaced only when a bitmap arrives, and it is passed through
		    	// GLClockDesign.getCirclularBitmap first; on failure the view keeps its layout
		    	// default.
		    	BitmapAjaxCallback cb = new BitmapAjaxCallback() {
		    	      @Override
		    	      public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
		    	    if (bm != null)
		    	        iv.setImageBitmap(GLClockDesign.getCirclularBitmap(bm));
		    	      }
		    	 };
		    	 cb.url(jso.getString("profile_url")).animation(-1).ratio(1);
				aq.id(R.id.profile_img).image(cb);

		         aq.id(R.id.tv_displayname).text(jso.getString("nickname"));
		         aq.id(R.id.user_login).text("@"+jso.getString("user_login"));
	           
		         aq.id(R.id.user_motto).text(jso.getString("user_motto"));
		         
		         
		         // The image carries its own copy of the tag because the click handler reads it
		         // from the clicked view, not from the row.
		         view.findViewById(R.id.profile_img).setTag(jso);
		         view.findViewById(R.id.profile_img).setOnClickListener(
		   				   new View.OnClickListener() {
 		   	  						@Override
		   	   				        public void onClick(View v) {
		   	  							JSONObject jso = (JSONObject) v.getTag();
		   	  							if (jso==null)
		   	  								showMsg("jso=null");
		   	  							Intent intent = new Intent(context, UserProfileActivity.class);
		   	  							try {
											intent.putExtra("userid", userid);
											intent.putExtra("profile_id", jso.getString("user_id"));
											// Opens the profile in edit mode only when the row is
											// the signed-in user's own profile.
											if (jso.getString("user_id").equals(userid)){
													intent.putExtra("edit", true);
											} else {
												intent.putExtra("edit", false);
											}
		   	  							} catch (JSONException e) {
											Log.d("SC",e.getMessage());
		   	  							}
		   	  							context.startActivity(intent);
		   	   				        }
		   				   });	
			         
		         Button but = (Button) view.findViewById(R.id.follow_id);
		         // The user's own row hides the follow button, but the code below still styles it.
		         if (userid.equals(jso.getString("user_id")))
		        	 	but.setVisibility(View.GONE);
		         // Rows that the server reports as followed are written to the local following
		         // store while they are drawn, not only after a follow click.
		         if (jso.getBoolean("isfollowing")) {
		        	 but.setBackgroundResource(R.drawable.button_bg_highlight);
		        	 but.setText("FOLLOWING");
					 BravivexApplication.getHelper(context).add_following(jso);
		         } else {
		        	 but.setBackgroundResource(R.drawable.button_bg_transparent);
					if (jso.getBoolean("requested")){
						but.setBackgroundResource(R.drawable.button_bg_highlight);
						but.setText("REQUESTED");	
					} else {
						// optInt defaults to 0, so a missing user_mode shows +FOLLOW.
						if (jso.optInt("user_mode")==1) {
							but.setText("+REQUEST");		
						} else {
							but.setText("+FOLLOW");		
						}
					}
		         }
	 
		         // The button's tag is the row view, not the JSON, because getUrl and InsertItems
		         // expect a row view for commands 19 and 85.
		         but.setTag(view);
		         but.setOnClickListener(new View.OnClickListener() {
		             @Override
		             public void onClick(View v) {
		    			// Clicks are ignored while a load is running or before the first data has
		    			// loaded.
		    			if (!bloading && data_loaded){  
		      			    command_type = 19; 	 
		      				// The green background is temporary feedback; InsertItems restyles the
		      				// button when the reply arrives.
		      				but.setBackgroundColor(Color.rgb(0, 0xff, 0 ));
		      			    View tag = (View) v.getTag();
		      			    JSONObject jso = (JSONObject) tag.getTag();
					        // private profiles get a connection request instead of a follow
					        if (jso.optInt("user_mode") ==1 && !jso.optBoolean("isfollowing")) {
	  				        	((Button)v).setText("REQUESTING");
				        	  	// do_svr_action returning false is treated as another request
				        	  	// still running.
				        	  	if (!do_svr_action(85,tag,null,true)){
				        	  		showMsg("process busy!");
				        	  	}
					        }else if (!do_svr_action(19,tag,null,true)){
					        	showMsg("process busy!");
				        	}
		    			}	
		             }
		          });
		          
	         } catch (JSONException ex) {
				Log.d("WW",ex.getMessage());
			}
	 
	}  else  if (cmd==63) {   		

				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        // Venue rows have a bookmark toggle and a distance, and they open the venue page
		        // from the image.
		        view = vi.inflate(R.layout.bookmark_item, null);

		        view.setTag(jso);
		 
		        AQuery aq = new AQuery(view);

	    		try {
	    			BitmapAjaxCallback cb = new BitmapAjaxCallback() {
	    		    	      @Override
	    		    	      public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
	    		    	    if (bm != null)
	    		    	        iv.setImageBitmap(GLClockDesign.getCirclularBitmap(bm));
	    		    	      }
	    		    };
	    		    	 cb.url(jso.getString("url_link")).animation(-1).ratio(1);
	    		    	aq.id(R.id.profile_img).image(cb);
				         aq.id(R.id.venue_name).text(jso.getString("name"));
				         // getString requires venue_desc to be present; an empty description hides
				         // its text view instead of leaving a blank line.
				         if (jso.getString("venue_desc").length()==0){
				        	 view.findViewById(R.id.venue_desc).setVisibility(View.GONE);
				         } else {
				        	 aq.id(R.id.venue_desc).text(jso.getString("venue_desc"));
				         }
				         
				         // The row itself is clickable only when search_venue is set, and then
				         // sends message 100 with the row JSON.
				         if (search_venue) {
				        	 view.setOnClickListener(new View.OnClickListener() {
						    	        @Override
						    	        public void onClick(View v) {
										JSONObject jso = (JSONObject) v.getTag();
										send_message(100,null, jso);
						    	        }  
				        	 }); 	 
				         }
				         // Example: locality "A" and city "B" give "A, B". Locality "A" with an
				         // empty city falls to the else branch and uses the empty city, so the
				         // field is hidden. An empty locality shows the city alone.
				         String temp = jso.optString("locality");
				         if (temp.length()>0 && jso.optString("city").length()>0) {
				        	 temp = temp+", "+jso.optString("city");
				         } else {
				        	 temp = jso.optString("city"); 
				         }
				         if (temp.length()>0)
				        	 aq.id(R.id.venue_locality).text(temp);
				       	 else
					        	 ((TextView)view.findViewById(R.id.venue_locality)).setVisibility(View.GONE);
				         // Two decimals in the default locale; for example, a distance of 1.234
				         // shows "1.23 km".
				         aq.id(R.id.distance).text(String.format ("%.2f km", jso.getDouble("distance")));
				         
			         
				         view.findViewById(R.id.profile_img).setTag(jso);
				         // Opens the venue page with only the user id and venueid.
				         view.findViewById(R.id.profile_img).setOnClickListener(
				   				   new View.OnClickListener() {
				   	   				        public void onClick(View v) {
				   	   					         	try {
				   	   					         		JSONObject jso = (JSONObject) v.getTag();
				   	   					         		Intent intent = new Intent(context, CafeActivity.class);
				   	   					         		intent.putExtra("userid", userid);
															intent.putExtra("venueid", jso.getString("venueid"));
				   	   					         		context.startActivity(intent);
				   	   					         	} catch (JSONException e) {
			
				   	   					         	}
				   		   	   				        
				   	   				        }
				   				   });	
				         
					         
				         Button but = (Button) view.findViewById(R.id.bookmark_id);
				         // member_status is checked only for bookmarked rows: 3 shows BLOCKED, 2
				         // shows ADMIN, and anything else keeps BOOKMARKED.
				         if (jso.getBoolean("isbookmark")) {
				        	 but.setBackgroundResource(R.drawable.button_bg_highlight);
				        	 but.setText("BOOKMARKED");
							 if (jso.getInt("member_status") ==3)
								 but.setText("BLOCKED");
							 else if (jso.getInt("member_status") ==2)
								 but.setText("ADMIN");
				         } else {
				        	 but.setBackgroundResource(R.drawable.button_bg_transparent);
				        	 but.setText("+BOOKMARK");
				         }
						         
				        but.setTag(view);
				        but.setOnClickListener(new View.OnClickListener() {

				        	    @Override
				        	    public void onClick(View v) {
				        	      // The JSONException catch also covers a missing member_status.
				        	      // Rows with status 2 or 3 ignore the click.
				        	      if (!bloading && data_loaded)    	
				        	      try {  
					        	     View tag = (View) v.getTag();   
				         		    // only plain members can toggle the bookmark
				         		    if (((JSONObject) tag.getTag()).getInt("member_status") ==0) { 
					        	     command_type = 22; 	 
					      			 v.setBackgroundColor(Color.rgb(0, 0xff, 0 ));
				        	  	// This toggle goes through do_server_action with three arguments,
				        	  	// while the follow button uses do_svr_action.
				        	  	if (!do_server_action(22,tag,null)){
				        	  		showMsg("process busy!");
				        	  	}
				        	    }
				        	      }catch (JSONException e) {
								}	
				        	    }
				        	  });
				          
				   } catch (JSONException ex) {
				   }
			
				}  else if (cmd ==64) {//menu
				Log.d("SC", "5...here");
				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				// Menu rows show the item, its venue, a rating and a price. The item image and the
				// venue image load only when their link keys are present.
				view = vi.inflate(R.layout.my_menu, null);

				view.setTag(jso);

				AQuery aq = new AQuery(view);

				try {
						if (jso.has("url_link")){
								BitmapAjaxCallback cb = new BitmapAjaxCallback() {
		   		 		    	      @Override
		   		 		    	      public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
		                        	if (bm != null)
                                        iv.setImageBitmap(GLClockDesign.getCirclularBitmap(bm));
		   		 		    	      }
		   		 		    	 };
		   		 		    	 cb.url(jso.getString("url_link")).animation(-1).ratio(1);
		   		 		    	 aq.id(R.id.profile_img).image(cb);
			        }
						
				         aq.id(R.id.tv_cafe_name).text(jso.getString("cafe_name"));
				         // The rating is shown with two decimals and also drives the RatingBar
				         // below.
				         aq.id(R.id.tv_rating_value).text(String.format ("%.2f",jso.getDouble("rating")));
				         aq.id(R.id.tv_total_rating).text(jso.optString("total_rating"));
				         aq.id(R.id.tv_displayname).text(jso.getString("name"));
				         // The server's currency_format is used as the format string. Example:
				         // currency "X", format "%.2f" and price_unit 5 give "X 5.00".
				         aq.id(R.id.price_unit).text(jso.getString("currency")+" "+String.format (jso.getString("currency_format"), jso.getDouble("price_unit")));
			         if (jso.has("cafe_url_link")){
						BitmapAjaxCallback cb = new BitmapAjaxCallback() {
			    		    	      @Override
			    		    	      public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
			    	                        	if (bm != null)
			                                        iv.setImageBitmap(GLClockDesign.getCirclularBitmap(bm));
			    		    	      }
			    		    	 };
			    		    	 cb.url(jso.getString("cafe_url_link")).animation(-1).ratio(1);
			    		    	 aq.id(R.id.user_profile_img).image(cb);
			                }
				         RatingBar ratingBar=(RatingBar) view.findViewById(R.id.ratingBar1);
				         ratingBar.setRating((float)jso.getDouble("rating"));

					         view.findViewById(R.id.user_profile_img).setTag(jso);
					         view.findViewById(R.id.user_profile_img).setOnClickListener(
					   				   new View.OnClickListener() {
					   	   				        public void onClick(View v) {
						   				       				try {
					   	   					         	JSONObject jso = (JSONObject) v.getTag();
					   	   					         	Intent intent = new Intent(context, CafeActivity.class);
					   							   	        // lat and lng arrive as strings and must parse as
					   							   	        // numbers for Double.valueOf.
					   							   	        intent.putExtra("lat", Double.valueOf(jso.getString("lat")));
					   								        intent.putExtra("lng", Double.valueOf(jso.getString("lng")));
					   								        intent.putExtra("name", jso.getString("cafe_name"));
					   								        intent.putExtra("url", jso.getString("cafe_url_link"));
					   								        intent.putExtra("locality",jso.getString("locality"));
					   								        intent.putExtra("city",jso.getString("city"));
					   								        // This link always passes the venue type
					   								        // "restaurant" and zero for slat and slng, unlike
					   								        // the other venue links, which pass only ids.
					   								        intent.putExtra("venue_type", "restaurant");
					   								        intent.putExtra("venue_status",jso.getString("venue_status"));
					   										intent.putExtra("slat", (double) 0);
					   										intent.putExtra("slng", (double) 0);
															intent.putExtra("userid", userid);
															intent.putExtra("venueid", jso.getString("venueid"));
					 						        context.startActivity(intent);
					   	   					         	} catch (JSONException e) {}                  

					   	   				        }
					   				   });	

							         
				         // Tapping the item name opens the menu page for menuid within its venue.
				         TextView tv_displayname = (TextView)view.findViewById(R.id.tv_displayname);
				         tv_displayname.setTag(jso);
				         tv_displayname.setOnClickListener(
					   				   new View.OnClickListener() {
					   	   				        public void onClick(View v) {
					   	   					         	try {
						   	   					         	JSONObject jso = (JSONObject) v.getTag();
						   	   				            		Intent intent = new Intent(context, MenuActivity.class);
																	intent.putExtra("menuid", jso.getString("menuid"));
																	intent.putExtra("userid", userid);
																	intent.putExtra("venueid", jso.getString("venueid"));
						   	   				           		context.startActivity(intent);
													            
					   	   					         	} catch (JSONException e) {
			
					   	   					         	}
					   	   				        }
					   				   });	
			         } catch (JSONException ex) {
						}
				}  else if (cmd==65) {//for event

				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        // Event rows show the event name, venue name and distance, and the image opens the
		        // event's venue.
		        view = vi.inflate(R.layout.event_item, null);
		
		        view.setTag(jso);		        
		        AQuery aq = new AQuery(view);
	
        		try {    		    			
					if (jso.has("url_link")){
							BitmapAjaxCallback cb = new BitmapAjaxCallback() {
	   		 		    	      @Override
	   		 		    	      public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
	   		 		    	    if (bm != null)
	   		 		    	        iv.setImageBitmap(GLClockDesign.getCirclularBitmap(bm));
	   		 		    	      }
	   		 		    	 };
			   		 		    	 cb.url(jso.getString("url_link")).animation(-1).ratio(1);
			   		 		    	 aq.id(R.id.profile_img).image(cb);

		        	}      		    	

					         aq.id(R.id.venue_name).text(jso.getString("cafe_name"));
					         // Uses the same two-decimal kilometre format as venue rows.
					         aq.id(R.id.distance).text(String.format ("%.2f km", jso.getDouble("distance")));
					         aq.id(R.id.tv_displayname).text(jso.getString("event_name"));

		        	if (jso.has("cafe_url_link")){
							BitmapAjaxCallback cb = new BitmapAjaxCallback() {
			    		    	      @Override
			    		    	      public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
			    		    	    if (bm != null)
			    		    	        iv.setImageBitmap( GLClockDesign.getCirclularBitmap(bm));
			    		    	      }
			    		    	 };
			    		    	 cb.url(jso.getString("cafe_url_link")).animation(-1).ratio(1);
			    		    	 aq.id(R.id.user_profile_img).image(cb);
		        	}

			         
					         // The same image-to-venue link as venue rows, keyed by venueid.
					         view.findViewById(R.id.profile_img).setTag(jso);
					         view.findViewById(R.id.profile_img).setOnClickListener(
					   				   new View.OnClickListener() {
					   	   				        public void onClick(View v) {
					   	   					         	try {
					   	   					         		JSONObject jso = (JSONObject) v.getTag();
					   	   					         		Intent intent = new Intent(context, CafeActivity.class);
					   	   					         		intent.putExtra("userid", userid);
					   	   					         		intent.putExtra("venueid", jso.getString("venueid"));
					   	   					         		context.startActivity(intent);
					   	   					         	} catch (JSONException e) {
			
					   	   					         	}                  
					   	   				       
					   	   				        }
					   				   });	
					         
					         
					         TextView tv_name = (TextView)view.findViewById(R.id.tv_displayname);
					         tv_name.setTag(jso);
					         tv_name.setOnClickListener(
						   				   new View.OnClickListener() {
						   	   				        public void onClick(View v) {
			   	   				        }
			   				   });	
					}
		        	catch (JSONException j) {
		        	}
		}  else if (cmd==117) {//for speaker

				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        // Speaker rows reuse the event layout with the venue image hidden; the expertise
		        // takes the venue-name slot.
		        view = vi.inflate(R.layout.event_item, null);
		
		        view.setTag(jso);		        
		        AQuery aq = new AQuery(view);
	
        		try {    		    			
					if (jso.has("url_link")){
							BitmapAjaxCallback cb = new BitmapAjaxCallback() {
	   		 		    	      @Override
	   		 		    	      public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
	   		 		    	    if (bm != null)
	   		 		    	        iv.setImageBitmap(GLClockDesign.getCirclularBitmap(bm));
	   		 		    	      }
	   		 		    	 };
			   		 		    	 cb.url(jso.getString("url_link")).animation(-1).ratio(1);
			   		 		    	 aq.id(R.id.profile_img).image(cb);
		        	}
					view.findViewById(R.id.user_profile_img).setVisibility(View.GONE);
					aq.id(R.id.tv_displayname).text(jso.getString("speaker_name"));
					// The description is hidden when it is JSON null or empty; its text is set
					// afterwards either way.
					if (jso.isNull("details")) {
						view.findViewById(R.id.id_event_desc).setVisibility(View.GONE);
					} else if (jso.getString("details").length()==0) {
						view.findViewById(R.id.id_event_desc).setVisibility(View.GONE);
					}
					aq.id(R.id.id_event_desc).text(jso.getString("details"));
					// A null or absent expertise hides that text view.
					if (!jso.isNull("speaker_expertise")) {
						aq.id(R.id.venue_name).text(jso.getString("speaker_expertise"));
					} else {
						view.findViewById(R.id.venue_name).setVisibility(View.GONE);
					}
					// As with venues, the row sends message 100 only when search_speaker is set.
					if (search_speaker) {
						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								JSONObject jso = (JSONObject) v.getTag();
								send_message(100,null, jso);
							}
						});
					}
					// the speaker's creator can edit the entry with a long click
					if (jso.optString("entered_by").equals(userid)) {
						view.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								JSONObject jso = (JSONObject) v.getTag();
								// Passes the full row JSON as a string extra, with an empty
								// venueid.
								Intent intent = new Intent(context, CreateSpeakerActivity.class);
								intent.putExtra("userid", userid);
								intent.putExtra("venueid", "");
								intent.putExtra("json", jso.toString());
								context.startActivity(intent);
								return true;
							}
						});
					}
				} catch (JSONException j) {
				}
		}  else if (cmd==148) {//for doctor
			// Doctor rows read every field with optString, so missing keys show empty text; only
			// NullPointerException is caught here.
			try {
				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.doctor_layout, null);

				view.setTag(jso);
				AQuery aq = new AQuery(view);
				// When a venue filter is set, the row hides the target_venue block. Otherwise it
				// shows the doctor's venue image and name, and tapping the name opens that venue.
				if (venueid.length()>0) {
					view.findViewById(R.id.target_venue).setVisibility(View.GONE);
				} else {
					BitmapAjaxCallback cb = new BitmapAjaxCallback() {
						@Override
						public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
							if (bm == null) return;
							iv.setImageBitmap(GLClockDesign.getCirclularBitmap(bm));
						}
					};
					cb.url(jso.optString("url_link")).animation(-1).ratio(1);
					aq.id(R.id.venue_img).image(cb);
					aq.id(R.id.detail_name).text(jso.optString("venue_name"));
					view.findViewById(R.id.detail_name).setTag(jso);
					view.findViewById(R.id.detail_name).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							JSONObject jso = (JSONObject) v.getTag();
							Intent intent = new Intent(context, CafeActivity.class);
							intent.putExtra("NAME", jso.optString("venue_name"));
							String url = jso.optString("url_link");
							// An empty url_link, or the literal text "null", is replaced by a
							// fixed default image address.
							intent.putExtra("URL", url.length()==0 || url.equals("null")
									? "https://foursquare.com/img/categories/building/default_88.png" : url);
							// This link uses the upper-case extra names NAME, URL, SLAT and SLNG,
							// and takes the start point from the current location.
							intent.putExtra("SLAT", mCurrentLocation.getLatitude());
							intent.putExtra("SLNG", mCurrentLocation.getLongitude());
							intent.putExtra("userid", userid);
							intent.putExtra("venueid", jso.optString("venueid"));
							context.startActivity(intent);
						}
					});
				}
				BitmapAjaxCallback cb = new BitmapAjaxCallback() {
					@Override
					public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
						if (bm == null) return;
						iv.setImageBitmap(GLClockDesign.getCirclularBitmap(bm));
					}
				};
				cb.url(jso.optString("profile_url")).animation(-1).ratio(1);
				aq.id(R.id.profile_img).image(cb);
				// Title and name are joined with one space, so an empty title leaves a leading
				// space.
				aq.id(R.id.doctor_name).text(jso.optString("title")+" "+jso.optString("name"));
				aq.id(R.id.doctor_clinic).text(jso.optString("subclinic"));
				aq.id(R.id.doctor_expertise).text(jso.optString("expert"));
				aq.id(R.id.doctor_qualification).text(jso.optString("qualification"));
				Button but = (Button) view.findViewById(R.id.make_appointment);
				but.setTag(view);
				// change_text replaces the button's layout text only when change is set when the
				// row is built.
				if (change)
					but.setText(change_text);
				but.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Checks in order: an empty userid means not signed in; then, unless
						// change is set, phone_verified must equal "1". Example: change false and
						// phone_verified "0" shows the verify message and sends nothing.
						if (userid.length()==0) {
							showMsg("Please Sign-in");
						} else if (!mOpenHelper.get_meta_data(userid, "phone_verified").equals("1") && !change) {
							showMsg("Please verify your phone number");
						} else {
							// The button's tag is the row view, and the row's tag is the doctor
							// JSON.
							JSONObject jso = (JSONObject) ((View) v.getTag()).getTag();
							if (!change)
								send_message(1000, null, jso);
							else
								send_message(2000, null, jso);
						}
					}
				});
				// Each of the nine queue fields is set only when its key exists; otherwise the
				// layout's default text stays.
				if (jso.has("queue_info1_q"))
					aq.id(R.id.queue_info1_q).text(jso.optString("queue_info1_q"));
				if (jso.has("queue_info1_c"))
					aq.id(R.id.queue_info1_c).text(jso.optString("queue_info1_c"));
				if (jso.has("queue_info1_w"))
					aq.id(R.id.queue_info1_w).text(jso.optString("queue_info1_w"));
				if (jso.has("queue_info2_q"))
					aq.id(R.id.queue_info2_q).text(jso.optString("queue_info2_q"));
				if (jso.has("queue_info2_c"))
					aq.id(R.id.queue_info2_c).text(jso.optString("queue_info2_c"));
				if (jso.has("queue_info2_w"))
					aq.id(R.id.queue_info2_w).text(jso.optString("queue_info2_w"));
				if (jso.has("queue_info3_q"))
					aq.id(R.id.queue_info3_q).text(jso.optString("queue_info3_q"));
				if (jso.has("queue_info3_c"))
					aq.id(R.id.queue_info3_c).text(jso.optString("queue_info3_c"));
				if (jso.has("queue_info3_w"))
					aq.id(R.id.queue_info3_w).text(jso.optString("queue_info3_w"));
			} catch (NullPointerException e) {
			}
		}  else if (cmd==305) {//for event background
				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        // Background rows are a full-width image whose height comes from the screen width.
		        view = vi.inflate(R.layout.event_backgnd, null);
		        int widthPixels = context.getResources().getDisplayMetrics().widthPixels;
		        // full width image area with a 16:9 ratio
		        RelativeLayout rl_container = (RelativeLayout) view.findViewById(R.id.image_container);
		        // Sets the height to width / 1.777778, a 16:9 box. Example: widthPixels 1080 gives
		        // 607.49..., cast down to 607.
		        rl_container.getLayoutParams().height = (int) (widthPixels / 1.777778F);
		        rl_container.getLayoutParams().width = widthPixels;
		        rl_container.requestLayout();
		        AQuery aq = new AQuery(view);
		        // Loads the image with memory and file caching on and a target width of 200, with
		        // the progress view cleared.
		        String url = jso.optString("back_gnd_link");
		        ((AQuery) aq.id(R.id.img_backgnd).progress(null)).image(url,true,true,200,0,null,-1,Float.MAX_VALUE);
		        view.setTag(jso);
		        view.setOnClickListener(new View.OnClickListener() {
		        	@Override
		        	public void onClick(View v) {
		        		// Unlike the other rows, the click sends the view itself rather than the
		        		// JSON; the JSON stays reachable through the view's tag.
		        		send_message(100, v, null);
		        	}
		        });
		}
		  // Null for any command not handled above.
		  return view;
	}
  
   @Override 
   protected boolean onPreprocess(int cmd, View v,JSONObject jsonObject, boolean btop) {
	   Log.d("SC","onPreprocess cmd="+String.valueOf(cmd));
	   boolean bottom = btop;
	   try {
		if (jsonObject.has("id")) {
			
			id_2 = jsonObject.getInt("id");
		   if (mode == 0) {	
				if (!btop) {
					bottom = true;
				}
			} 
		    
		   if (mode == 1) {
				if (!btop) {
					bottom = true;
				}
			}
		}
	   } catch (JSONException e) {}
	   Log.d("SC","onPreprocess done cmd="+String.valueOf(cmd));
	   return bottom;
	}
 	
	/**
	 * Returns false unconditionally.
	 */
	@Override
	protected boolean firstload_cond(){
		return false;
					
	}
    
	@Override
	 protected void onPostAction(int cmd, View v, boolean err) {
		 if (cmd==172) {//get keywords
			 Log.d("get_keyword_done", ":"+get_keyword_done);
			 // This is the only place get_keyword_done becomes true.
			 get_keyword_done = true;
			 bot_scroll= false;
		 } else if (cmd==305) {
			 // Bottom scrolling is turned on only here, so further pages can load only for the
			 // background list (305).
			 bot_scroll= true;
		 } else
			 bot_scroll= false;
		 last_index = -1;
			TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
		 super.onPostAction(cmd,v, err);
	   }
	
	
}
