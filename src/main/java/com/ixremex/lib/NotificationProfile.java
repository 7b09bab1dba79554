/*
 * Renders a scrolling list of notification rows from server JSON and sends the user's answers
 * back. getUrl turns a command number into a request URL and fills the inherited querystr; for the
 * per-row commands 86 and 39 it reads the row's JSON tag. InsertLayer inflates one notify_item row
 * per JSON object and lays it out by notify_type. It wires buttons that write an action code into
 * the tag and then call do_svr_action. InsertItems applies result items for commands 86, 39 and
 * 7000 to that same row and passes other commands to the superclass. Commands 38 and 166 read
 * mCurrentLocation, and the shared viewobj field links touches, dialogs and the double-tap
 * detector.
 */
package com.ixremex.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.bravivex.lib.MyScrollView;
import com.bravivex.lib.genericScroller;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides genericScroller hooks. Every row view carries its notification JSONObject as its tag.
 * Each action button that gets a click handler carries the row view as its tag, so handlers reach
 * the JSON through a two-step getTag chain.
 */
public class NotificationProfile extends genericScroller{
	/**
	 * Holds the view stored most recently by one of several paths: a gotchild row's touch
	 * listener, an inflated dialog content view, or the row whose Change button was tapped. The
	 * double-tap handler and the dialog Yes handlers read back whatever view was stored last.
	 */
	public View viewobj;
	public String country_code="";
	/**
	 * Path segment placed between nearby_svr and sc_functions.php for commands 86 and 39. Commands
	 * 38, 166 and 7000 call actif_functions.php directly under nearby_svr.
	 */
	public String site="apps";
	/**
	 * Log tag used for outgoing query strings and for 7000 result items.
	 */
	private String tag="notificationProfile";
	/**
	 * When above 0, InsertLayer uses this in place of every item's own notify_type, so all rows
	 * take one layout branch. At 0 each item keeps its own type.
	 */
	protected int parent_notify_type=0;
	public String appid="";
	/**
	 * Passes the scroll view and the big_frame container, both found inside view, to the
	 * superclass, so the layout must contain R.id.fragment_scroll_id and R.id.big_frame. cmd is
	 * kept as init_cmd, id becomes id_2 and notify_type becomes parent_notify_type.
	 */
	public NotificationProfile(final Context ctx, View view, String auserid, String nearby_svr, final int cmd, final int id, final int notify_type) {
		super(ctx, view,
				(MyScrollView)view.findViewById(R.id.fragment_scroll_id),
				(LinearLayout)view.findViewById(R.id.big_frame),auserid,nearby_svr);
		// top_scroll is cleared for every command, so the 166 branch below only adds something new
		// by also clearing bot_scroll.
		top_scroll=false;

		//====No top scroll, slotlist(166)=====
		if (cmd==166){
			top_scroll=false;
			bot_scroll=false;
		}
		// id_2 goes out as the idd parameter of commands 38 and 166. onPreprocess replaces it when
		// a 38 result carries an id.
		id_2=id;
		limit_bot_count=1;
		parent_notify_type=notify_type;
		// An init_cmd of 166 makes InsertLayer skip double-tap wiring on gotchild rows. It also
		// blocks the Cancel, Accept, Reject and Change actions and shortens the 6000 description.
		init_cmd=cmd;

	}
	/**
	 * The first load waits until a location fix exists, because getUrl reads mCurrentLocation for
	 * commands 38 and 166. It also refuses while a load is running or once the first load is done.
	 */
	@Override
	protected boolean firstload_cond(){
		return (!bfirst_loaded && !bloading && mCurrentLocation!=null) ;
	}

	/**
	 * Returns the endpoint for cmd and, as a side effect, writes the matching parameters into
	 * querystr. An unknown command returns null and leaves querystr as it was. For 86 and 39, obj
	 * must be a row view whose tag is its notification JSONObject.
	 */
	@Override
	protected String getUrl(int cmd, View obj){
		String url_path=null;

		// 7000 sets only the URL. The Get Queue click handlers assign querystr themselves just
		// before calling do_svr_action(7000, ...), and this branch leaves their value in place.
		if (cmd==7000){
			url_path=nearby_svr+"actif_functions.php";
		}
		else if (cmd==38){
			url_path=nearby_svr+"actif_functions.php";	
			// profile_id repeats userid, and lat/lng come from the last fix, so mCurrentLocation
			// must be non-null here or this line throws NullPointerException.
			querystr="id="+String.valueOf(38)+"&userid="+userid+"&profile_id="+userid+"&mode="+String.valueOf(mode)+"&idd="+
		String.valueOf(id_2)+"&appid="+context.getResources().getString(R.string.appid)+"&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude())+"&fcm="+String.valueOf(1);

		}
		else if (cmd==86){
			 // optString returns an empty string for a missing key, so a tag lacking identity,
			 // action_id or notify_id still yields the parameter, with no value after the equals
			 // sign.
			 JSONObject jso = (JSONObject) obj.getTag();
			 url_path=nearby_svr+site+"/sc_functions.php";
			 querystr="function_id="+String.valueOf(86)+"&userid="+userid+"&profile_id="+jso.optString("identity")+"&fcm="+String.valueOf(1)+"&appid="+context.getResources().getString(R.string.appid);
			 // The button handlers write action_id into the tag before calling do_svr_action, so
			 // the value read here is the chosen action rather than the original 0.
			 querystr=querystr+"&action_id="+jso.optString("action_id");
			 querystr=querystr+"&notify_type="+jso.optString("notify_type");
			 querystr=querystr+"&notify_id="+jso.optString("notify_id");
		}
		else if (cmd==39){
			JSONObject jso = (JSONObject) obj.getTag();
			url_path=nearby_svr+site+"/sc_functions.php";
			querystr="function_id="+String.valueOf(39)+"&userid="+userid+"&profile_id="+jso.optString("identity")+"&fcm="+String.valueOf(1)+"&appid="+context.getResources().getString(R.string.appid);
			// venueid, linkid and notes are appended only when the tag has them. notes is written
			// by the Cancel, Accept and Reject dialogs, so only rows answered through a dialog
			// send it.
			if (jso.has("venueid"))
				querystr=querystr+"&venueid="+jso.optString("venueid");
			if (jso.has("linkid"))
				querystr=querystr+"&linkid="+jso.optString("linkid");
			if (jso.has("notes"))
				querystr=querystr+"&notes="+jso.optString("notes");
			querystr=querystr+"&action_id="+jso.optString("action_id");
			querystr=querystr+"&notify_type="+jso.optString("notify_type");
			querystr=querystr+"&notify_id="+jso.optString("notify_id");
		}
		else if (cmd==166){
			// 166 sends the same parameter set as 38 under id=166, so it also needs a location
			// fix.
			url_path=nearby_svr+"actif_functions.php";	
			querystr="id="+String.valueOf(166)+"&userid="+userid+"&profile_id="+userid+"&mode="+String.valueOf(mode)+"&idd="+
		String.valueOf(id_2)+"&appid="+context.getResources().getString(R.string.appid)+"&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude())+"&fcm="+String.valueOf(1);

		}
       	// For an unmatched command this logs whatever querystr held before the call.
       	Log.d(tag, querystr);

		return url_path;
		
	}

	/**
	 * One detector shared by every gotchild row. Each row's touch listener stores the row in
	 * viewobj and forwards its events here, so the detector always acts on the row touched last.
	 */
	final GestureDetector gd = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener(){

	      @Override
	      public boolean onDoubleTap(MotionEvent e) {
	          Log.d("OnDoubleTapListener", "onDoubleTap");
	          View currentView=viewobj;
			    JSONObject obj=(JSONObject)currentView.getTag();
			    send_message(4000,null,obj);
	          return true;
	      }

	      @Override
	      public boolean onDoubleTapEvent(MotionEvent e) {
	          return true;
	      }

	      @Override
	      public boolean onDown(MotionEvent e) {
	          return true;
	      }
	});

	
	/**
	 * Applies one result item to the view that started the request. For 86 and 39, obj is the row
	 * view; for 7000 it is the Get Queue button, whose tag is the row view. The returned action_id
	 * picks the button that gets the highlight background and is written back into the row's JSON
	 * tag. A JSONException, such as a missing action_id, ends the branch silently with the
	 * remaining steps skipped.
	 */
	@Override
	protected void InsertItems(int cmd, final View obj, final JSONArray items, final int index){
		if (cmd==86){
			View currentView = obj; 
		    JSONObject jo;
			try {
				new AQuery(currentView);
				jo=items.getJSONObject(index);
				// In this class only 400 and 401 rows post 86, and their status lives on
				// accept_button. 1 means cancelled, 2 accepted and 3 rejected, the same codes
				// their buttons send.
				int action_id=jo.getInt("action_id");
			    if (action_id==1){
			    	Button btn=(Button) currentView.findViewById(R.id.accept_button);
			    	btn.setText("CANCELED");
					btn.setBackgroundResource(R.drawable.button_bg_highlight);
					// jo switches from the result item to the row's tag here, so the code the
					// server returned is stored. Later taps on the row see a nonzero value and
					// answer Already committed.
					jo=(JSONObject) currentView.getTag();
					jo.put("action_id", action_id);
			    }
			    else if (action_id==2){
			    	Button btn=(Button) currentView.findViewById(R.id.accept_button);
					btn.setBackgroundResource(R.drawable.button_bg_highlight);
					btn.setText("ACCEPTED");
					jo=(JSONObject) currentView.getTag();
					jo.put("action_id", action_id);
				}
			    else if (action_id==3){
			    	Button btn=(Button) currentView.findViewById(R.id.accept_button);
			    	btn.setText("REJECTED");
			    	btn.setBackgroundResource(R.drawable.button_bg_highlight);
			    	jo=(JSONObject) currentView.getTag();
					jo.put("action_id", action_id);
				}

			} catch (JSONException e) {
			}
		}
		else if (cmd==39){
			View currentView = obj; 
		    JSONObject jo;
			try {
				new AQuery(currentView);
				jo=items.getJSONObject(index);
				// notify_type stays 0 when the result omits it, which skips the 5000 relabel
				// below.
				int notify_type=0;
				if (jo.has("notify_type"))
					notify_type=jo.getInt("notify_type");
				int action_id=jo.getInt("action_id");
			    if (action_id==1){
			    	Button btn=(Button) currentView.findViewById(R.id.accept_button);
					btn.setBackgroundResource(R.drawable.button_bg_highlight);
					jo=(JSONObject) currentView.getTag();
					jo.put("action_id", action_id);
			    }
			    else if (action_id==2){
			    	Button btn=(Button) currentView.findViewById(R.id.reject_button);
					btn.setBackgroundResource(R.drawable.button_bg_highlight);
					jo=(JSONObject) currentView.getTag();
					jo.put("action_id", action_id);
				}
			    else if (action_id==3){
			    	Button btn=(Button) currentView.findViewById(R.id.block_button);
			    	btn.setBackgroundResource(R.drawable.button_bg_highlight);
			    	jo=(JSONObject) currentView.getTag();
					jo.put("action_id", action_id);
					// A cancelled 5000 appointment also relabels accept_button, which matches how
					// InsertLayer draws action_id 3 for that type.
					if (notify_type==5000){
				    	btn=(Button) currentView.findViewById(R.id.accept_button);
				    	btn.setBackgroundResource(R.drawable.button_bg_highlight);
				    	btn.setText("Canceled");
			    	}
				}
			    else if (action_id==4){
			    	Button btn=(Button) currentView.findViewById(R.id.accept_button);
					btn.setBackgroundResource(R.drawable.button_bg_highlight);
					jo=(JSONObject) currentView.getTag();
					jo.put("action_id", action_id);
			    }
			    else if (action_id==5){
			    	Button btn=(Button) currentView.findViewById(R.id.block_button);
					btn.setBackgroundResource(R.drawable.button_bg_highlight);
					jo=(JSONObject) currentView.getTag();
					jo.put("action_id", action_id);
			    }
			    else if (action_id==6){
			    	Button btn=(Button) currentView.findViewById(R.id.reject_button);
					btn.setBackgroundResource(R.drawable.button_bg_highlight);
					jo=(JSONObject) currentView.getTag();
					jo.put("action_id", action_id);
			    }

			} catch (JSONException e) {
			}
		}
		else if (cmd==7000){
			
			// This is the Get Queue result. The reject_button lookup on obj returns obj itself,
			// because View.findViewById first checks the view's own id.
			try {
		        JSONObject jo=items.getJSONObject(index);
		        Log.d(tag,"7000("+String.valueOf(index)+"):"+jo.toString());
		        Button btn=(Button) obj.findViewById(R.id.reject_button);
				btn.setBackgroundResource(R.drawable.button_bg_transparent);
		        // With folder_ready 1, the row's queue_done becomes 1, so the next Get Queue tap
		        // answers Already committed. Any other value only shows a message. A result
		        // without folder_ready changes nothing except the transparent button background
		        // set just above.
		        if (jo.has("folder_ready")){
		        	int folder_ready=jo.getInt("folder_ready");
		        	if (folder_ready==1){
						View currentView=(View) obj.getTag();
						
						((JSONObject) currentView.getTag()).put("queue_done", 1);
						if (jo.has("queueno")){
							String queueno=jo.optString("queueno");
					        String alias=jo.getString("alias");
					        String alias_num=jo.getString("alias_num");

							if (alias.length()>0){
					        	// Replaces the leading alias_num characters with alias: queueno
					        	// 1023 with alias_num 10 and alias A becomes A23. An empty alias
					        	// keeps the raw number, and alias_num must be no longer than
					        	// queueno.
					        	queueno=alias+queueno.substring(alias_num.length());
					        }
							btn.setText(queueno);
						}
						
						// Hides the Cancel button once a number is issued, as InsertLayer does for
						// a 5000 row whose stored queue number is above 0.
						currentView.findViewById(R.id.block_button).setVisibility(View.GONE);
		        	}
		        	else
		        		showMsg("Folder not Ready!");
		        }
			}catch (JSONException e) {
				
			}

		}
		else{
			
			// Commands other than 86, 39 and 7000 get the superclass handling unchanged.
			super.InsertItems(cmd, obj, items, index);	
		}
	}
	/**
	 * Builds one row from obj_items. The JSON becomes the row's tag and is later changed by button
	 * handlers and InsertItems. The switch on notify_type fills images, texts and lapse time, and
	 * decides which of accept_button, reject_button and block_button show, with their labels and
	 * the codes they post. Unlisted types fall to default. A JSONException from any getString or
	 * getInt ends the switch early and is logged, and the partly filled row is still returned.
	 */
	@Override
	protected View InsertLayer(int cmd, final JSONObject obj_items){
		Log.d("notify",obj_items.toString());
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View convertView = inflater.inflate(R.layout.notify_item, null);
		convertView.setTag(obj_items);
		
		// These three views start hidden. Only the 2005/2006, 5000, 6000, 6001 and 5001 branches
		// show action_type, item_count or target_venue again.
		convertView.findViewById(R.id.action_type).setVisibility(View.GONE);
		convertView.findViewById(R.id.item_count).setVisibility(View.GONE);
		convertView.findViewById(R.id.target_venue).setVisibility(View.GONE);

		final AQuery aq=new AQuery(convertView);
		try{
		int notify_type=obj_items.getInt("notify_type");
		// The override happens after getInt, so obj_items must still carry notify_type even when
		// the parent type decides the layout.
		if (parent_notify_type>0)
			notify_type=parent_notify_type;
			switch (notify_type){
			   // Types 50 and 51 show the actor, the action and info, plus a venue or a linkid
			   // when present. This branch leaves the three action buttons untouched.
			   case 50:
			   case 51:{
				   // Every image in this class loads through this same callback shape. A null
				   // bitmap leaves the ImageView as it was; otherwise the bitmap goes through
				   // GLClockDesign.getCirclularBitmap before it is set.
				   BitmapAjaxCallback cb = new BitmapAjaxCallback(){
					  @Override
					  public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status){
						  if (bm!=null){
							Bitmap circularBitmap=GLClockDesign.getCirclularBitmap(bm);
						    iv.setImageBitmap(circularBitmap);
					      }
					  }
				   };
		 		   // ratio(1.0f) asks AQuery to size the image view with a height equal to its
		 		   // width.
		 		   cb.url(obj_items.getString("profile_url")).animation(-1).ratio(1.0f);
		 		   aq.id(R.id.action_img).image(cb);
		 		   aq.id(R.id.action_name).text(obj_items.getString("nickname"));
		 		   aq.id(R.id.action_desc).text(obj_items.getString("action"));
		 		   aq.id(R.id.info).text(obj_items.getString("info"));
		 		   // Without cafe_name, the target image hides and target_name shows linkid, or
		 		   // hides too when linkid is absent. With cafe_name, the venue image loads and
		 		   // tapping the name opens CafeActivity.
		 		   if (!obj_items.has("cafe_name")){
		 			   convertView.findViewById(R.id.target_img).setVisibility(View.GONE);
		 			  if (obj_items.has("linkid"))
		 			   aq.id(R.id.target_name).text(obj_items.getString("linkid"));
		 			  else
		 			   convertView.findViewById(R.id.target_name).setVisibility(View.GONE);
		 		   }
		 		   else{
		 		   aq.id(R.id.target_name).text(obj_items.getString("cafe_name"));
				    cb = new BitmapAjaxCallback(){
						  @Override
						  public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status){
							  if (bm!=null){
								Bitmap circularBitmap=GLClockDesign.getCirclularBitmap(bm);
							    iv.setImageBitmap(circularBitmap);
						      }
						  }
					   };
					   cb.url(obj_items.getString("cafe_url_link")).animation(-1).ratio(1.0f);
					   
					   aq.id(R.id.target_img).image(cb);
					   
					   // The name view gets obj_items as its own tag, so the click reads venueid
					   // without going through the row. A missing venueid is logged and no
					   // activity starts.
					   TextView tv = (TextView) convertView.findViewById(R.id.target_name);
				        tv.setTag(obj_items);
						tv.setOnClickListener(new View.OnClickListener(
			        			) {
			        	  public void onClick(final View views) {
							  try {
								JSONObject jsobj=(JSONObject) views.getTag();
								Intent intent = new Intent(context, 
										CafeActivity.class);
								intent.putExtra("userid", userid);
								intent.putExtra("venueid", jsobj.getString("venueid"));
		    	            	context.startActivity(intent);
							  } catch (JSONException e) {
								  Log.d("MM",e.getMessage());
							  }
									   
			        	  }
						});
		 		   }
				
					if (obj_items.getString("info").length()==0)
						convertView.findViewById(R.id.info).setVisibility(View.GONE);
					convertView.findViewById(R.id.id_menu_detail).setVisibility(View.GONE);
	  
					String time_str=" seconds";
					// Converts lapse seconds to the largest unit, rounding up at each step. 45
					// stays "45 seconds". 3700 becomes ceil(61.67)=62 minutes, then ceil(1.03)=2,
					// shown as 2h. 90000 becomes 1500 minutes, then 25 hours, then ceil(1.04)=2d.
					// Values of 60 or less keep the seconds suffix with its leading space.
					double tlapse=Double.valueOf(obj_items.getString("lapse"));
					if (tlapse>60){
						tlapse=(double)Math.ceil(tlapse/60.0f);
						if (tlapse>60){
							tlapse=(double)Math.ceil(tlapse/60.0f);
							if (tlapse>24){
								tlapse=(double)Math.ceil(tlapse/24.0f);
								time_str="d";
							}
							else
								time_str="h";
						}
						else
							time_str="m";
					}
					// floor drops any fraction left in the seconds case, so a lapse of 45.7 prints
					// 45 seconds.
					aq.id(R.id.lapse_id).text(String.valueOf((int)Math.floor(tlapse))+time_str);

			 		   // Tapping the actor's name opens UserProfileActivity for identity, with
			 		   // edit true only when that identity equals the signed-in userid.
			 		   TextView tv = (TextView) convertView.findViewById(R.id.action_name);
				        tv.setTag(obj_items);
						tv.setOnClickListener(new View.OnClickListener(
			        			) {
			        	  public void onClick(final View views) {
									Intent intent = new Intent(context, 
											UserProfileActivity.class);
							        JSONObject jso;
							        try {
							        	jso = (JSONObject)views.getTag();
										intent.putExtra("userid", userid);
						                intent.putExtra("profile_id", jso.getString("identity"));
						        		if (jso.getString("identity").equals(userid))
											intent.putExtra("edit", true);
										else
											intent.putExtra("edit", false);
										
									} catch (JSONException e) {
										 Log.d("SC",e.getMessage());
									}
						            // startActivity sits outside the try, so the activity still
						            // opens when identity is missing, carrying userid but no
						            // profile_id or edit extra.
						            context.startActivity(intent);
			        	  }
						});
			   }
			   break;
		 	   // Type 400 is a request answered through command 86. Accept posts action 2 and
		 	   // reject posts 3, after which InsertItems relabels accept_button.
		 	   case 400:{
		 		BitmapAjaxCallback cb = new BitmapAjaxCallback(){
					  @Override
					  public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status){
						  if (bm!=null){
							Bitmap circularBitmap=GLClockDesign.getCirclularBitmap(bm);
						    iv.setImageBitmap(circularBitmap);
					      }
					  }
				   };
		 		   cb.url(obj_items.getString("profile_url")).animation(-1).ratio(1.0f);
		 		   aq.id(R.id.action_img).image(cb);
		 		   aq.id(R.id.action_name).text(obj_items.getString("nickname"));
		 		   aq.id(R.id.action_desc).text(obj_items.getString("action"));
		 		   convertView.findViewById(R.id.target_layer).setVisibility(View.GONE);
		  
					aq.id(R.id.info).text(obj_items.getString("info"));
				
					if (obj_items.getString("info").length()==0)
						convertView.findViewById(R.id.info).setVisibility(View.GONE);
	  
					String time_str=" seconds";
					double tlapse=Double.valueOf(obj_items.getString("lapse"));
					if (tlapse>60){
						tlapse=(double)Math.ceil(tlapse/60.0f);
						if (tlapse>60){
							tlapse=(double)Math.ceil(tlapse/60.0f);
							if (tlapse>24){
								tlapse=(double)Math.ceil(tlapse/24.0f);
								time_str="d";
							}
							else
								time_str="h";
						}
						else
							time_str="m";
					}
					aq.id(R.id.lapse_id).text(String.valueOf((int)Math.floor(tlapse))+time_str);
			        
					// accept_button doubles as the status label. A stored 3, 2 or 1 shows
					// REJECTED, ACCEPTED or CANCELED, and 0 leaves it as the ACCEPT action. Any
					// nonzero code also gets the highlight background.
					int action_id=obj_items.getInt("action_id");
					Button btn=(Button) convertView.findViewById(R.id.accept_button);
					if (action_id==3)
						btn.setText("REJECTED");
					else if (action_id==2)
						btn.setText("ACCEPTED");
					else if (action_id==1)
						btn.setText("CANCELED");
					else
						btn.setText("ACCEPT");
					if (action_id>0)
						btn.setBackgroundResource(R.drawable.button_bg_highlight);
						
			        // The button's tag is the row view, not the JSON, so the handler reads the
			        // tag's current action_id even after InsertItems has updated it.
			        btn.setTag(convertView);
			        btn.setOnClickListener(new View.OnClickListener(
			        		) {
			        	  public void onClick(final View btnv) {
			        		 View currentView=(View) btnv.getTag();
							 try {
								JSONObject jobj=(JSONObject)currentView.getTag();
								int action_id=jobj.getInt("action_id");
						        // Only action_id 0 may be sent. The new code goes into the tag
						        // before the post, where getUrl's 86 branch reads it, and a
						        // repeated tap answers Already committed. The green background is
						        // immediate feedback until InsertItems applies the highlight.
						        if (action_id==0){
						        	 btnv.setBackgroundColor(Color.rgb(0, 255, 0));
						        	 jobj.put("action_id", 2);
						        	 boolean bpost=do_svr_action(86,currentView,null,true);
						        	 // When do_svr_action returns false, the user sees process
						        	 // busy; the tag already holds the new action_id at that
						        	 // point.
						        	 if (!bpost)
						        		 showMsg("process busy!");
						        }
						        else
						        	showMsg("Already committed!");
							} catch (JSONException e) {
								Log.d("MM",e.getMessage());
							}
			        	  }
			        });
			        
			        btn=(Button) convertView.findViewById(R.id.reject_button);
			        btn.setTag(convertView);
			        btn.setOnClickListener(new View.OnClickListener(
			        		) {
			        	  public void onClick(final View btnv) {
			        		 View currentView=(View) btnv.getTag();
							 try {
								JSONObject jobj=(JSONObject)currentView.getTag();
								int action_id=jobj.getInt("action_id");
						        if (action_id==0){
						        	 btnv.setBackgroundColor(Color.rgb(0, 255, 0));
						        	 jobj.put("action_id", 3);
						        	 boolean bpost=do_svr_action(86,currentView,null,true);
						        	 if (!bpost)
						        		 showMsg("process busy!");
						        }
						        else
						        	showMsg("Already committed!");
							} catch (JSONException e) {
								Log.d("MM",e.getMessage());
							}
			        	  }
			        });
			
					// Rows of type 400 never show block_button.
					convertView.findViewById(R.id.block_button).setVisibility(View.GONE);
			        
			 		   TextView tv = (TextView) convertView.findViewById(R.id.action_name);
				        tv.setTag(obj_items);
						tv.setOnClickListener(new View.OnClickListener(
			        			) {
			        	  public void onClick(final View views) {
									Intent intent = new Intent(context, 
											UserProfileActivity.class);
							        JSONObject jso;
							        try {
							        	jso = (JSONObject)views.getTag();
										intent.putExtra("userid", userid);
						                intent.putExtra("profile_id", jso.getString("identity"));
						        		if (jso.getString("identity").equals(userid))
											intent.putExtra("edit", true);
										else
											intent.putExtra("edit", false);
										
									} catch (JSONException e) {
										 Log.d("SC",e.getMessage());
									}
						            context.startActivity(intent);
   				        	  }
          				});

		 	   }
		 	   break;
		 	   // Type 401 is the user's own outgoing request. The only action is CANCEL REQUEST,
		 	   // which posts 86 with action 1; reject and block are hidden.
		 	   case 401:{
		 		BitmapAjaxCallback cb = new BitmapAjaxCallback(){
					  @Override
					  public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status){
						  if (bm!=null){
							Bitmap circularBitmap=GLClockDesign.getCirclularBitmap(bm);
						    iv.setImageBitmap(circularBitmap);
					      }
					  }
				   };
		 		   cb.url(obj_items.getString("profile_url")).animation(-1).ratio(1.0f);
		 		   aq.id(R.id.action_img).image(cb);
		 		   aq.id(R.id.action_name).text(obj_items.getString("nickname"));
		 		   aq.id(R.id.action_desc).text(obj_items.getString("action"));
		 		   convertView.findViewById(R.id.target_layer).setVisibility(View.GONE);
		  
					aq.id(R.id.info).text(obj_items.getString("info"));
				
					if (obj_items.getString("info").length()==0)
						convertView.findViewById(R.id.info).setVisibility(View.GONE);
	  
					String time_str=" seconds";
					double tlapse=Double.valueOf(obj_items.getString("lapse"));
					if (tlapse>60){
						tlapse=(double)Math.ceil(tlapse/60.0f);
						if (tlapse>60){
							tlapse=(double)Math.ceil(tlapse/60.0f);
							if (tlapse>24){
								tlapse=(double)Math.ceil(tlapse/24.0f);
								time_str="d";
							}
							else
								time_str="h";
						}
						else
							time_str="m";
					}
					aq.id(R.id.lapse_id).text(String.valueOf((int)Math.floor(tlapse))+time_str);
			        
					int action_id=obj_items.getInt("action_id");
					Button btn=(Button) convertView.findViewById(R.id.accept_button);
					if (action_id==3)
						btn.setText("REJECTED");
					else if (action_id==2)
						btn.setText("ACCEPTED");
					else if (action_id==1)
						btn.setText("CANCELED");
					else
						btn.setText("CANCEL REQUEST");
					if (action_id>0)
						btn.setBackgroundResource(R.drawable.button_bg_highlight);
						
			        btn.setTag(convertView);
			        btn.setOnClickListener(new View.OnClickListener(
			        		) {
			        	  public void onClick(final View btnv) {
			        		 View currentView=(View) btnv.getTag();
							 try {
								JSONObject jobj=(JSONObject)currentView.getTag();
								int action_id=jobj.getInt("action_id");
						        if (action_id==0){
						        	 btnv.setBackgroundColor(Color.rgb(0, 255, 0));
						        	 jobj.put("action_id", 1);
						        	 boolean bpost=do_svr_action(86,currentView,null,true);
						        	 if (!bpost)
						        		 showMsg("process busy!");
						        }
						        else
						        	showMsg("Already committed!");
							} catch (JSONException e) {
								Log.d("MM",e.getMessage());
							}
			        	  }
			        });
			        
					convertView.findViewById(R.id.reject_button).setVisibility(View.GONE);
					convertView.findViewById(R.id.block_button).setVisibility(View.GONE);
			        
			 		   TextView tv = (TextView) convertView.findViewById(R.id.action_name);
				        tv.setTag(obj_items);
						tv.setOnClickListener(new View.OnClickListener(
			        			) {
			        	  public void onClick(final View views) {
									Intent intent = new Intent(context, 
											UserProfileActivity.class);
							        JSONObject jso;
							        try {
							        	jso = (JSONObject)views.getTag();
										intent.putExtra("userid", userid);
						                intent.putExtra("profile_id", jso.getString("identity"));
						        		if (jso.getString("identity").equals(userid))
											intent.putExtra("edit", true);
										else
											intent.putExtra("edit", false);
										
									} catch (JSONException e) {
										 Log.d("SC",e.getMessage());
									}
						            context.startActivity(intent);
   				        	  }
          				});

		 	   }
		 	   break;
		 	   // Type 600 answers through command 39: accept posts 1 and reject posts 2. Only a
		 	   // stored 1 or 2 relabels its button; other codes leave the layout's text.
		 	   case 600:{
		 		BitmapAjaxCallback cb = new BitmapAjaxCallback(){
					  @Override
					  public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status){
						  if (bm!=null){
							Bitmap circularBitmap=GLClockDesign.getCirclularBitmap(bm);
						    iv.setImageBitmap(circularBitmap);
					      }
					  }
				   };
		 		   cb.url(obj_items.getString("profile_url")).animation(-1).ratio(1.0f);
		 		   aq.id(R.id.action_img).image(cb);
		 		   aq.id(R.id.action_name).text(obj_items.getString("nickname"));
		 		   aq.id(R.id.action_desc).text(obj_items.getString("action"));
		 		   convertView.findViewById(R.id.target_layer).setVisibility(View.GONE);
		  
					aq.id(R.id.info).text(obj_items.getString("info"));
				
					if (obj_items.getString("info").length()==0)
						convertView.findViewById(R.id.info).setVisibility(View.GONE);
	  
					String time_str=" seconds";
					double tlapse=Double.valueOf(obj_items.getString("lapse"));
					if (tlapse>60){
						tlapse=(double)Math.ceil(tlapse/60.0f);
						if (tlapse>60){
							tlapse=(double)Math.ceil(tlapse/60.0f);
							if (tlapse>24){
								tlapse=(double)Math.ceil(tlapse/24.0f);
								time_str="d";
							}
							else
								time_str="h";
						}
						else
							time_str="m";
					}
					aq.id(R.id.lapse_id).text(String.valueOf((int)Math.floor(tlapse))+time_str);
			        
					int action_id=obj_items.getInt("action_id");
					Button btn=(Button) convertView.findViewById(R.id.accept_button);
					if (action_id==1){
						btn.setText("ACCEPTED");
					    btn.setBackgroundResource(R.drawable.button_bg_highlight);
					}
			        btn.setTag(convertView);
			        btn.setOnClickListener(new View.OnClickListener(
			        		) {
			        	  public void onClick(final View btnv) {
			        		 View currentView=(View) btnv.getTag();
							 try {
								JSONObject jobj=(JSONObject)currentView.getTag();
								int action_id=jobj.getInt("action_id");
						        if (action_id==0){
						        	 btnv.setBackgroundColor(Color.rgb(0, 255, 0));
						        	 jobj.put("action_id", 1);
						        	 boolean bpost=do_svr_action(39,currentView,null,true);
						        	 if (!bpost)
						        		 showMsg("process busy!");
						        }
						        else
						        	showMsg("Already committed!");
							} catch (JSONException e) {
								Log.d("MM",e.getMessage());
							}
			        	  }
			        });
			        
			        btn=(Button) convertView.findViewById(R.id.reject_button);
					// action_id here is the build-time value read from obj_items above, not the
					// tag value the click handlers read.
					if (action_id==2){
						btn.setText("REJECTED");
					    btn.setBackgroundResource(R.drawable.button_bg_highlight);
					}
			        btn.setTag(convertView);
			        btn.setOnClickListener(new View.OnClickListener(
			        		) {
			        	  public void onClick(final View btnv) {
			        		 View currentView=(View) btnv.getTag();
							 try {
								JSONObject jobj=(JSONObject)currentView.getTag();
								int action_id=jobj.getInt("action_id");
						        if (action_id==0){
						        	 btnv.setBackgroundColor(Color.rgb(0, 255, 0));
						        	 jobj.put("action_id", 2);
						        	 boolean bpost=do_svr_action(39,currentView,null,true);
						        	 if (!bpost)
						        		 showMsg("process busy!");
						        }
						        else
						        	showMsg("Already committed!");
							} catch (JSONException e) {
								Log.d("MM",e.getMessage());
							}
			        	  }
			        });
			
					convertView.findViewById(R.id.block_button).setVisibility(View.GONE);
			        
			 		   TextView tv = (TextView) convertView.findViewById(R.id.action_name);
				        tv.setTag(obj_items);
						tv.setOnClickListener(new View.OnClickListener(
			        			) {
			        	  public void onClick(final View views) {
									Intent intent = new Intent(context, 
											UserProfileActivity.class);
							        JSONObject jso;
							        try {
							        	jso = (JSONObject)views.getTag();
										intent.putExtra("userid", userid);
						                intent.putExtra("profile_id", jso.getString("identity"));
						        		if (jso.getString("identity").equals(userid))
											intent.putExtra("edit", true);
										else
											intent.putExtra("edit", false);
										
									} catch (JSONException e) {
										 Log.d("SC",e.getMessage());
									}
						            context.startActivity(intent);
   				        	  }
          				});

		 	   }
		 	   break;
		 	   // Type 1000 offers three choices through command 39. Approve (Verified) posts 1,
		 	   // Approve (Unverified) on reject_button posts 2, and REJECT on block_button posts
		 	   // 3.
		 	   case 1000:{
		 		   BitmapAjaxCallback cb = new BitmapAjaxCallback(){
					  @Override
					  public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status){
						  if (bm!=null){
							Bitmap circularBitmap=GLClockDesign.getCirclularBitmap(bm);
						    iv.setImageBitmap(circularBitmap);
					      }
					  }
				   };
		 		   cb.url(obj_items.getString("profile_url")).animation(-1).ratio(1.0f);
		 		   aq.id(R.id.action_img).image(cb);
		 		   aq.id(R.id.action_name).text(obj_items.getString("nickname"));
		 		   aq.id(R.id.action_desc).text(obj_items.getString("action"));
		 		   
		 		   if (obj_items.has("cafe_name"))
		 			  aq.id(R.id.target_name).text(obj_items.getString("cafe_name"));
					aq.id(R.id.info).text("");
				
					if (obj_items.has("cafe_url_link")){
						// Loads the venue picture with AQuery's direct image call, with memory and
						// file caching and a target width of 200. Float.MAX_VALUE as the ratio
						// tells AQuery to keep the picture's own aspect ratio. No rounded callback
						// is used here.
						aq.id(R.id.target_img).progress(null).image(obj_items.getString("cafe_url_link"), true, true, 200, 0, null, -1, Float.MAX_VALUE);
					}
					aq.id(R.id.info).text(obj_items.getString("info"));
					if (obj_items.getString("info").length()==0)
						convertView.findViewById(R.id.info).setVisibility(View.GONE);

					String time_str=" seconds";
					double tlapse=Double.valueOf(obj_items.getString("lapse"));
					if (tlapse>60){
						tlapse=(double)Math.ceil(tlapse/60.0f);
						if (tlapse>60){
							tlapse=(double)Math.ceil(tlapse/60.0f);
							if (tlapse>24){
								tlapse=(double)Math.ceil(tlapse/24.0f);
								time_str="d";
							}
							else
								time_str="h";
						}
						else
							time_str="m";
					}
					aq.id(R.id.lapse_id).text(String.valueOf((int)Math.floor(tlapse))+time_str);
					
					// Only accept_button changes its label by state. The reject and block buttons
					// keep fixed labels and only gain the highlight when their code is stored.
					int action_id=obj_items.getInt("action_id");
					Button btn=(Button) convertView.findViewById(R.id.accept_button);
					if (action_id==1){
						btn.setText("ACCEPTED");
						btn.setBackgroundResource(R.drawable.button_bg_highlight);
					}
					else
						btn.setText("Approve (Verified)");
			        btn.setTag(convertView);
			        btn.setOnClickListener(new View.OnClickListener(
			        		) {
			        	  public void onClick(final View btnv) {
			        		 View currentView=(View) btnv.getTag();
							 try {
								JSONObject jobj=(JSONObject)currentView.getTag();
								int action_id=jobj.getInt("action_id");
						        if (action_id==0){
						        	 btnv.setBackgroundColor(Color.rgb(0, 255, 0));
						        	 jobj.put("action_id", 1);
						        	 boolean bpost=do_svr_action(39,currentView,null,true);
						        	 if (!bpost)
						        		 showMsg("process busy!");
						        }
						        else
						        	showMsg("Already committed!");
							} catch (JSONException e) {
								Log.d("MM",e.getMessage());
							}
			        	  }
			        });
			        
			        btn=(Button) convertView.findViewById(R.id.reject_button);
					btn.setText("Approve (Unverified)");
					if (action_id==2)
						btn.setBackgroundResource(R.drawable.button_bg_highlight);
			        btn.setTag(convertView);
			        btn.setOnClickListener(new View.OnClickListener(
			        		) {
			        	  public void onClick(final View btnv) {
			        		 View currentView=(View) btnv.getTag();
							 try {
								JSONObject jobj=(JSONObject)currentView.getTag();
								int action_id=jobj.getInt("action_id");
						        if (action_id==0){
						        	 btnv.setBackgroundColor(Color.rgb(0, 255, 0));
						        	 jobj.put("action_id", 2);
						        	 boolean bpost=do_svr_action(39,currentView,null,true);
						        	 if (!bpost)
						        		 showMsg("process busy!");
						        }
						        else
						        	showMsg("Already committed!");
							} catch (JSONException e) {
								Log.d("MM",e.getMessage());
							}
			        	  }
			        });
			        
			        btn=(Button) convertView.findViewById(R.id.block_button);
			        btn.setText("REJECT");
					if (action_id==3)
						btn.setBackgroundResource(R.drawable.button_bg_highlight);
					btn.setTag(convertView);
			        btn.setOnClickListener(new View.OnClickListener(
			        		) {
			        	  public void onClick(final View btnv) {
			        		 View currentView=(View) btnv.getTag();
							 try {
								JSONObject jobj=(JSONObject)currentView.getTag();
								int action_id=jobj.getInt("action_id");
						        if (action_id==0){
						        	 btnv.setBackgroundColor(Color.rgb(0, 255, 0));
						        	 jobj.put("action_id", 3);
						        	 boolean bpost=do_svr_action(39,currentView,null,true);
						        	 if (!bpost)
						        		 showMsg("process busy!");
						        }
						        else
						        	showMsg("Already committed!");
							} catch (JSONException e) {
								Log.d("MM",e.getMessage());
							}
			        	  }
			        });
			        
					 TextView tv = (TextView) convertView.findViewById(R.id.action_name);
				        tv.setTag(obj_items);
						tv.setOnClickListener(new View.OnClickListener(
			        			) {
			        	  public void onClick(final View views) {
									Intent intent = new Intent(context, 
											UserProfileActivity.class);
							        JSONObject jso;
							        try {
							        	jso = (JSONObject)views.getTag();
										intent.putExtra("userid", userid);
						                intent.putExtra("profile_id", jso.getString("identity"));
						        		if (jso.getString("identity").equals(userid))
											intent.putExtra("edit", true);
										else
											intent.putExtra("edit", false);
										
									} catch (JSONException e) {
										 Log.d("SC",e.getMessage());
									}
						            context.startActivity(intent);
			        	  }
						});
		 	   }
		 	   break;
		 	   // Types 2005 and 2006 report a rescheduled appointment, with docname in action_type
		 	   // and the doctor image from doclink. 2006 is display-only. 2005 lets accept post 1
		 	   // through command 39.
		 	   case 2005:
		 	   case 2006:{
				   convertView.findViewById(R.id.action_type).setVisibility(View.VISIBLE);

				   BitmapAjaxCallback cb = new BitmapAjaxCallback(){
					  @Override
					  public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status){
						  if (bm!=null){
							Bitmap circularBitmap=GLClockDesign.getCirclularBitmap(bm);
						    iv.setImageBitmap(circularBitmap);
					      }
					  }
				   };
				   cb.url(obj_items.getString("doclink")).animation(-1).ratio(1.0f);
				   aq.id(R.id.action_img).image(cb);
				   aq.id(R.id.action_type).text(obj_items.getString("docname"));
				   aq.id(R.id.action_name).text("has rescheduled appointment on "+obj_items.getString("action_text")+":");
	 		   
	 		   // info shows Message: and the action text only when action is present and
	 		   // non-empty. Otherwise it is blanked but stays visible.
	 		   if (!obj_items.has("action"))
				   aq.id(R.id.info).text("");
	 		   else
	 		   if (obj_items.optString("action").length()>0){
						// The Java literal here is a backslash followed by an apostrophe, so
						// escaped apostrophes such as it\'s become it's.
						String action=obj_items.getString("action").replace("\\'", "'");
						aq.id(R.id.info).text("Message: "+action);
			   }
	 		   else
	 		    aq.id(R.id.info).text("");
	  
				String time_str=" seconds";
				double tlapse=Double.valueOf(obj_items.getString("lapse"));
				if (tlapse>60){
					tlapse=(double)Math.ceil(tlapse/60.0f);
					if (tlapse>60){
						tlapse=(double)Math.ceil(tlapse/60.0f);
						if (tlapse>24){
							tlapse=(double)Math.ceil(tlapse/24.0f);
							time_str="d";
						}
						else
							time_str="h";
					}
					else
						time_str="m";
				}
				// item_count shows the count field. Tapping it opens AppointmentSummaryActivity
				// with status RESCHEDULED, linkid as venueid, docid, appt_date, and the doctor
				// fields packed into one JSON string extra. optString supplies empty strings for
				// absent keys, so every extra is always present.
				convertView.findViewById(R.id.item_count).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.item_count).setTag(obj_items);
				convertView.findViewById(R.id.item_count).setOnClickListener(new View.OnClickListener(
	        			) {
	        	  public void onClick(final View v) {
				  try {
					JSONObject jobj=(JSONObject) v.getTag();
					Intent intent = new Intent(context, 
							AppointmentSummaryActivity.class);
							intent.putExtra("userid", userid);
							intent.putExtra("appt_status", "RESCHEDULED");
							intent.putExtra("venueid",jobj.optString("linkid"));
							intent.putExtra("docid",jobj.optString("docid"));
							
							JSONObject jso=new JSONObject();
							jso.put("profile_url",jobj.optString("doclink"));
							jso.put("name",jobj.optString("name"));
							jso.put("title",jobj.optString("title"));
							jso.put("subclinic",jobj.optString("subclinic"));
							jso.put("expert",jobj.optString("expert"));
							jso.put("qualification",jobj.optString("qualification"));
							intent.putExtra("appt_date",jobj.optString("appt_date"));
							intent.putExtra("jso",jso.toString());

							context.startActivity(intent);
					
				  } catch (JSONException e) {
					    
				  }
						   
	        	  }
				});
				((TextView) convertView.findViewById(R.id.item_count)).setText(obj_items.optString("count"));

	 		   // admin_notes is read with getString, so an item without it ends InsertLayer here,
	 		   // and the lapse text and buttons below are never set.
	 		   aq.id(R.id.target_name).text("Notes to admin:"+obj_items.getString("admin_notes"));
				
				aq.id(R.id.lapse_id).text(String.valueOf((int)Math.floor(tlapse))+time_str);
		        
			        // In 2006, accept_button gets no click handler, so it only shows the status
			        // through its highlight.
			        if (notify_type==2006){
			        	   int action_id=obj_items.getInt("action_id");
						   Button btn=(Button) convertView.findViewById(R.id.accept_button);
						   if (action_id==1)
						      btn.setBackgroundResource(R.drawable.button_bg_highlight);
					       convertView.findViewById(R.id.reject_button).setVisibility(View.GONE);
					       convertView.findViewById(R.id.block_button).setVisibility(View.GONE);

			       }else{
					   convertView.findViewById(R.id.reject_button).setVisibility(View.GONE);
					   convertView.findViewById(R.id.block_button).setVisibility(View.GONE);
			           int action_id=obj_items.getInt("action_id");
					   Button btn=(Button) convertView.findViewById(R.id.accept_button);
					   if (action_id==1)
					      btn.setBackgroundResource(R.drawable.button_bg_highlight);
					   btn.setTag(convertView);
					   btn.setOnClickListener(new View.OnClickListener(
			        		) {
			        	  public void onClick(final View btnv) {
			        		 View currentView=(View) btnv.getTag();
							 try {
								JSONObject jobj=(JSONObject)currentView.getTag();
								int action_id=jobj.getInt("action_id");
						        if (action_id==0){
						        	 btnv.setBackgroundColor(Color.rgb(0, 255, 0));
						        	 jobj.put("action_id", 1);
						        	 boolean bpost=do_svr_action(39,currentView,null,true);
						        	 if (!bpost)
						        		 showMsg("process busy!");
						        }
						        else
						        	showMsg("Already committed!");
							} catch (JSONException e) {
								Log.d("MM",e.getMessage());
							}
			        	  }
			        });

			       }
		 	   }
		 	   break;
			   // Type 5000 is the user's own appointment request. The time in action_text plus a
			   // six-hour margin decides whether Cancel and Get Queue are still offered. action_id
			   // picks the status label on accept_button.
			   case 5000:{
				   // Rows with gotchild 1 get a semi-transparent tint, an idd copied from id, and
				   // double-tap handling through gd. None of this happens when init_cmd is 166.
				   if (init_cmd!=166&&obj_items.has("gotchild")){
						if (obj_items.optInt("gotchild")==1){
							((RelativeLayout) convertView.findViewById(R.id.event_list_buttons10)).setBackgroundColor(0x7ff8ecc2);
							obj_items.put("idd", obj_items.optInt("id"));
							// onTouch stores the row in viewobj before forwarding the event, so
							// onDoubleTap sends this row's JSON.
							convertView.setOnTouchListener(new View.OnTouchListener(){
							    @Override
							    public boolean onTouch(View v, MotionEvent event) {
							    	viewobj=v;    	
							       return gd.onTouchEvent(event);
							    }
							});
						}
				   }
			 		   
				   convertView.findViewById(R.id.action_type).setVisibility(View.VISIBLE);
			       
				   BitmapAjaxCallback cb = new BitmapAjaxCallback(){
					  @Override
					  public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status){
						  if (bm!=null){
							Bitmap circularBitmap=GLClockDesign.getCirclularBitmap(bm);
						    iv.setImageBitmap(circularBitmap);
					      }
					  }
				   };
				   // queue_done starts at 0 each time the row is built. InsertItems sets it to 1
				   // when a 7000 result reports folder_ready 1, and the Get Queue handler only
				   // posts while it is 0.
				   obj_items.put("queue_done",0);
				   cb.url(obj_items.getString("doclink")).animation(-1).ratio(1.0f);
				   
				   aq.id(R.id.action_img).image(cb);
				   if (obj_items.has("gotchild")){
					   if (obj_items.optInt("gotchild")==1)
					   aq.id(R.id.action_type).text("An appointment with:");
					   else
					   aq.id(R.id.action_type).text("You requested an appointment with:");
				   }
				   else{
		 		     aq.id(R.id.action_type).text("You requested an appointment with:");
				   }
	 		   aq.id(R.id.action_name).text(obj_items.getString("docname"));
	 		   
               // action_text holds the date as dd-mm-yyyy followed by the time
               int year=Integer.valueOf(obj_items.optString("action_text").substring(6, 10));
               // The fixed offsets require action_text to begin with dd-mm-yyyy, then a space at
               // index 10 and the time from index 11.
               int day=Integer.valueOf(obj_items.optString("action_text").substring(0, 2));
               int month=Integer.valueOf(obj_items.optString("action_text").substring(3, 5));
               int hour=0,minute=0;
               // A colon at index 13 means a two-digit hour, as in 09:30 PM, with minutes at 14-16
               // and AM/PM at 17-19. A PM hour below 12 gets 12 added, so 09:30 PM becomes 21:30.
               if (obj_items.optString("action_text").charAt(13)==':'){
            	   hour=Integer.valueOf(obj_items.optString("action_text").substring(11, 13));
            	   minute=Integer.valueOf(obj_items.optString("action_text").substring(14, 16));
            	   if (obj_items.optString("action_text").substring(17,19).equals("PM")){
            		   if (hour<12)
            		      hour=hour+12;
            	   }
               }
               else{
            	   // Otherwise the hour is one digit, as in 9:30 PM, so minutes sit at 13-15 and
            	   // AM/PM at 16-18. That example also ends at 21:30.
            	   hour=Integer.valueOf(obj_items.optString("action_text").substring(11, 12));
            	   minute=Integer.valueOf(obj_items.optString("action_text").substring(13, 15));
            	   if (obj_items.optString("action_text").substring(16,18).equals("PM")){
            		   if (hour<12)
            		      hour=hour+12;
            	   }
               }

               Log.d("notify","year:"+String.valueOf(year)+"-"+String.valueOf(month)+"-"+String.valueOf(day)+" "+String.format("%02d:%02d", hour,minute));

	 		  aq.id(R.id.action_desc).text("On: "+obj_items.getString("action_text")+"\r\n At:");
	 		   
				if (obj_items.has("action")){
					if (obj_items.optString("action").length()>0){
						String action=obj_items.getString("action").replace("\\'", "'");
						aq.id(R.id.info).text("Notes: "+action);
					}
					else
						convertView.findViewById(R.id.info).setVisibility(View.GONE);
				}
				else
					convertView.findViewById(R.id.info).setVisibility(View.GONE);
	  
				String time_str=" seconds";
				double tlapse=Double.valueOf(obj_items.getString("lapse"));
				if (tlapse>60){
					tlapse=(double)Math.ceil(tlapse/60.0f);
					if (tlapse>60){
						tlapse=(double)Math.ceil(tlapse/60.0f);
						if (tlapse>24){
							tlapse=(double)Math.ceil(tlapse/24.0f);
							time_str="d";
						}
						else
							time_str="h";
					}
					else
						time_str="m";
				}
				aq.id(R.id.lapse_id).text(String.valueOf((int)Math.floor(tlapse))+time_str);
				
				aq.id(R.id.target_name).text(obj_items.getString("cafe_name"));
				cb = new BitmapAjaxCallback(){
					  @Override
					  public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status){
						  if (bm!=null){
							Bitmap circularBitmap=GLClockDesign.getCirclularBitmap(bm);
						    iv.setImageBitmap(circularBitmap);
					      }
					  }
				   };
				   cb.url(obj_items.getString("cafe_url_link")).animation(-1).ratio(1.0f);
				   
				   aq.id(R.id.target_img).image(cb);

			        // action_id is read once at build time. 3 shows Canceled, 4 Changed, 1
			        // Accepted and 2 Rejected, and 0 keeps the layout text.
			        int action_id=obj_items.getInt("action_id");

					Button btn=(Button) convertView.findViewById(R.id.accept_button);
					boolean bhas_queue=false;
					if (action_id==3){
						btn.setBackgroundResource(R.drawable.button_bg_highlight);
	                    btn.setText("Canceled");
					}
	                else
	                if (action_id==4){
						btn.setBackgroundResource(R.drawable.button_bg_highlight);
	                    btn.setText("Changed");
					}
	                else
	                if (action_id==1){
						btn.setBackgroundResource(R.drawable.button_bg_highlight);
	                    btn.setText("Accepted");
	                    // bhas_queue marks an accepted request that carries with_appt. It keeps
	                    // reject_button visible as Get Queue below.
	                    if (obj_items.has("with_appt"))
	                      bhas_queue=true;
					}
	                else
	                if (action_id==2){
						btn.setBackgroundResource(R.drawable.button_bg_highlight);
	                    btn.setText("Rejected");
					}
			        
					Calendar now = Calendar.getInstance();
                    // Both timestamps use zero-padded yyyy-mm-dd hh:mm text, so plain
                    // String.compareTo orders them by time.
                    String now_date=String.format("%04d-%02d-%02d %02d:%02d",now.get(Calendar.YEAR),now.get(Calendar.MONTH)+1,now.get(Calendar.DAY_OF_MONTH),now.get(Calendar.HOUR_OF_DAY),now.get(Calendar.MINUTE));

                    Calendar now_apply = Calendar.getInstance();
    	            // Calendar months count from 0, hence month-1 here and _month+1 when
    	            // formatting. Seconds are set to zero.
    	            now_apply.set(year, month-1, day, hour, minute, 0);
    	            int earlier_notice=360;//6hours;
    	            // Adding 360 minutes lets Calendar carry into the next day or month. An
    	            // appointment at 21:30 gives an apply time of 03:30 the following day.
    	            now_apply.add(Calendar.MINUTE, earlier_notice);
                    int _year=now_apply.get(Calendar.YEAR);
                    int _month=now_apply.get(Calendar.MONTH);
                    int _date=now_apply.get(Calendar.DAY_OF_MONTH);
                    int _hour=now_apply.get(Calendar.HOUR_OF_DAY);
                    int _minute=now_apply.get(Calendar.MINUTE);
                    //yyyy-mm-dd hh:mm
                    
                    String apply_date=String.format("%04d-%02d-%02d %02d:%02d",_year,_month+1,_date,_hour,_minute);
                    Log.d("notify:",now_date+":"+apply_date+" "+String.valueOf(now_date.compareTo(apply_date))+" "+String.valueOf(apply_date.compareTo(now_date)));

	                // While now is earlier than the appointment plus six hours, the row stays
	                // actionable. Afterwards the else branch hides reject and block and shows No
	                // Action for an untouched request.
	                if (now_date.compareTo(apply_date)<0){
   						    // An untouched request (code 0) loses accept and reject in this
   						    // window, leaving only Cancel.
   						    if (action_id==0){
					          convertView.findViewById(R.id.accept_button).setVisibility(View.GONE);
					          convertView.findViewById(R.id.reject_button).setVisibility(View.GONE);
   						    }
   						   btn=(Button) convertView.findViewById(R.id.block_button);
   						    // Cancel is labelled for every code except 3. reject hides unless the
   						    // request is untouched or has a queue, and block hides for codes above
   						    // 1. So codes 0 and 1 keep Cancel.
   						    if (action_id!=3)
 					           btn.setText("Cancel");
 					        if (action_id!=0&&!bhas_queue)
 					           convertView.findViewById(R.id.reject_button).setVisibility(View.GONE);
 					        
 					        if (action_id>1)
 					          btn.setVisibility(View.GONE);

 					        btn.setTag(convertView);
 	   						// Cancel opens a notes dialog unless the tag already holds 3 or
 	   						// init_cmd is 166. Unlike the other buttons it does not require code
 	   						// 0, so an accepted request can still be cancelled.
 	   						btn.setOnClickListener(new View.OnClickListener(
    	        					) {
    	        	   public void onClick(final View views) {
    	       				  try {
    	       					 View view=(View) views.getTag();
    	       					JSONObject jso=(JSONObject)view.getTag();
    	                        if (jso.getInt("action_id")!=3&&init_cmd!=166){
    	            		            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
    	       		   		        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	    		   		        // The dialog view goes into viewobj with the tapped button as
    	    		   		        // its tag. The Yes handler walks from there: dialog view, then
    	    		   		        // button, then row view, then JSON.
    	    		   		        viewobj = inflater.inflate(R.layout.notification_notes, null);
    	            		            alertDialogBuilder.setView(viewobj);
    	            		            viewobj.setTag(views);
    	            		            
    	            					 	alertDialogBuilder.setTitle("Cancel Notes:")
    	            					     .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
    	            					         public void onClick(DialogInterface dialog, int which) 
    	            					         {
    	            					        	    View views=(View) viewobj.getTag();
    	            					        	    View view=(View) views.getTag();
    	            			       					    JSONObject jso=(JSONObject) view.getTag();
    	            			    					    views.setBackgroundColor(Color.rgb(0, 255, 0));
    	                         						try{ 
    	            			    					    EditText et=(EditText) viewobj.findViewById(R.id.notes_id);
    	            			    		  			    // notes keeps any earlier action text. With action
    	            			    		  			    // "Please call" and the input "Late", notes becomes
    	            			    		  			    // Please call, a line break, then Cancel Notes,
    	            			    		  			    // Late. Code 3 is stored before 39 is posted, so the
    	            			    		  			    // request carries both.
    	            			    		  			    String action="";
    	                         						  if (jso.has("action"))
    	                         								action=jso.optString("action");
    	                         						  if (action.length()>0)
    	                         							action=action+"\r\n";
    	                         							action=action+"Cancel Notes, "+et.getText().toString();
    	            				 					        jso.put("notes",action);
    	            				 					        jso.put("action_id",3);
    	        						         			     boolean bpost=do_svr_action(39,view,null,true);
    	                                                    
                                                         if (!bpost)
                                        		   		    	 showMsg("process busy!");

    	            			    					     }  catch (JSONException e) {}						 
    	            			    	                   	}
    	            			    	      		}) 
    	            			    	    		.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() 
    	            			    	    		{
    	            			    	    		    // No only closes the dialog. The tag is untouched,
    	            			    	    		    // so Cancel can be tried again.
    	            			    	    		    public void onClick(DialogInterface dialog, int which) 
    	            			    	    		    {
    	            			    	    		    	// do nothing
    	            			    	    		    }
    	            			    	    		}) 
    	            			    	      .setIcon(R.drawable.ic_action_timeline_list_grid_list_icon)
    	            			    	      .show();
    	            				  }
    	                        else
                        	      showMsg("Already committed!");

    	       			  } catch (JSONException e) {
    	    						Log.d("MM",e.getMessage());
    	    			  }				   
    	        	  }
    					});

 					    // reject_button becomes Get Queue for accepted requests with with_appt.
 					    // Otherwise its earlier label and visibility stand, but the handler below
 					    // is attached either way.
 					    btn=(Button) convertView.findViewById(R.id.reject_button);
				        btn.setTag(convertView);
				        if (bhas_queue){
							btn.setText("Get Queue");
					       if (obj_items.has("with_appt")){
			        		   String with_appt=obj_items.optString("with_appt");
			        		   Log.d("with_appt_detail","with_appt:"+with_appt);
			        		   // with_appt holds a PHP-serialized array. Pherialize decodes it
			        		   // into a MixedArray keyed by name.
			        		   MixedArray ma2=Pherialize.unserialize(with_appt).toArray();
			        		   String queueno=ma2.getString("queueno");
			        		   
			        		   try{
			        			   // A queueno above 0 replaces Get Queue with the issued number
			        			   // and hides Cancel. A 0, or a value that is not a number
			        			   // (NumberFormatException, ignored), keeps Get Queue.
			        			   if (Integer.parseInt(queueno)>0){
				        			   String alias=ma2.getString("alias");
							           String alias_num=ma2.getString("alias_num");
							           if (alias.length()>0){
							        	  queueno=alias+queueno.substring(alias_num.length());
							           }
							           btn.setText(queueno);
							           convertView.findViewById(R.id.block_button).setVisibility(View.GONE);
				        		   }
			        		   }catch(NumberFormatException nfe){
			        			  
			        		   }
			        	   
			        	   }
			           }

				        btn.setOnClickListener(new View.OnClickListener(
		        				) {
		        	  public void onClick(final View btnv) {
		        		  View currentView=(View) btnv.getTag();
		  	       			try {
								JSONObject jobj=(JSONObject) currentView.getTag();
								int action_id=jobj.getInt("action_id"),queue_done=jobj.getInt("queue_done");
    	        				// Posts only for an accepted request whose queue_done is still 0.
    	        				// After a folder_ready 7000 result the tag holds 1 and this
    	        				// answers Already committed.
    	        				if (action_id==1&&queue_done==0){
   	        			   		   if (jobj.has("with_appt")){
						        		   String with_appt=jobj.optString("with_appt");
						        		   Log.d("with_appt_detail","with_appt:"+with_appt);
   	        			   		       MixedArray ma2=Pherialize.unserialize(with_appt).toArray();
	    	        							
						        		   if (ma2.containsKey("docid")){
						        		      Log.d("with_appt_detail","docid:"+ma2.getString("docid")+" queueno:"+ma2.getString("queueno"));
   	        			   		            // The request is a MixedArray with cmd 200, the venue,
   	        			   		            // the user, and docid, queueno and syncid from
   	        			   		            // with_appt, plus a fixed printer name. Only this 5000
   	        			   		            // variant sends printerid.
   	        			   		            MixedArray ma=new MixedArray();
   	        			   		  
   	        			   		            ma.put("cmd", 200);
   	        			   		            ma.put("venueid", jobj.optString("venueid"));
   	        			   		            ma.put("userid", userid);
   	        			   		            ma.put("docid", ma2.getString("docid"));
   	        			   		            ma.put("queueno", ma2.getString("queueno"));
   	        			   		            ma.put("syncid", ma2.getString("syncid"));
   	        			   		            ma.put("printerid","printer1");

    	       	        			   		// The array is serialized to PHP format, then
    	       	        			   		// URL-encoded so its quotes, colons and braces travel
    	       	        			   		// as one meta_data parameter.
    	       	        			   		String meta_data=Pherialize.serialize(ma);
    	       	        			   		
								        	  try {
												// Every Java platform must support UTF-8, so the
												// empty catch is not expected to run.
												meta_data=URLEncoder.encode(meta_data, "UTF-8");
											  } catch (UnsupportedEncodingException e) {}

    	       	        			   		querystr="id="+String.valueOf(7000)+"&meta_data="+meta_data;
    	       	        			   		Log.d(tag,querystr);
    	       	        			   		btnv.setBackgroundColor(Color.rgb(0, 255, 0));
    	        							   // The button itself is passed as obj, so the 7000
    	        							   // branch of InsertItems receives it and reaches the
    	        							   // row through its tag.
    	        							   do_svr_action(7000,btnv,null,true);				       	 
						        		   }
   	        			   		   }
    	        				}
    	        				else
    	        					showMsg("Already committed!");
							} catch (JSONException e) {}

		        	  }
		        });

					   // A cancelled request shows only its Canceled label.
					   if (action_id==3){
		  				  convertView.findViewById(R.id.reject_button).setVisibility(View.GONE);
		  				  convertView.findViewById(R.id.block_button).setVisibility(View.GONE);
					   }
				}
	                else{
	                	// Past the window nothing can be sent: reject and block hide, and an
	                	// untouched request reads No Action.
	                	convertView.findViewById(R.id.reject_button).setVisibility(View.GONE);
	                	if (action_id==0)
	                		((Button) convertView.findViewById(R.id.accept_button)).setText("No Action");
	                	convertView.findViewById(R.id.block_button).setVisibility(View.GONE);
	                }
			   }
			   break;
			   // Type 5001 is an appointment request received from another user. It is answered
			   // through Accept or Reject dialogs that post 39. Get Queue follows acceptance, and
			   // a Change button is offered until the appointment time.
			   case 5001:{
				   obj_items.put("queue_done",0);
				   BitmapAjaxCallback cb = new BitmapAjaxCallback(){
					  @Override
					  public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status){
						  if (bm!=null){
							Bitmap circularBitmap=GLClockDesign.getCirclularBitmap(bm);
						    iv.setImageBitmap(circularBitmap);
					      }
					  }
				   };
				   cb.url(obj_items.getString("profile_url")).animation(-1).ratio(1.0f);
				   aq.id(R.id.action_img).image(cb);
				   aq.id(R.id.action_name).text(obj_items.getString("nickname"));
				   // The requester's nickname heads the row, and icnum follows IC: in the
				   // description.
				   aq.id(R.id.action_desc).text("IC: "+obj_items.getString("icnum")+"\r\n requested an appointment with:");

				   if (init_cmd!=166&&obj_items.has("gotchild")){
						if (obj_items.optInt("gotchild")==1){
							((RelativeLayout) convertView.findViewById(R.id.event_list_buttons10)).setBackgroundColor(0x7ff8ecc2);
							// For this type idd is copied from identity, not from id as in 5000,
							// 6000 and 6001.
							obj_items.put("idd", obj_items.optInt("identity"));
							convertView.setOnTouchListener(new View.OnTouchListener(){
							    @Override
							    public boolean onTouch(View v, MotionEvent event) {
							    	viewobj=v;    	
							       return gd.onTouchEvent(event);
							    }
							});
						}
				   }

				   // info always starts with On: and the time. Notes with unescaped apostrophes
				   // follow only when action is non-empty.
				   if (!obj_items.has("action"))
					   aq.id(R.id.info).text("On: "+obj_items.getString("action_text"));
				   else
				   if (obj_items.optString("action").length()>0){
					   String action=obj_items.getString("action").replace("\\'", "'");
					   aq.id(R.id.info).text("On: "+obj_items.getString("action_text")+"\r\nNotes: "+action);
				   }
				   else
					   aq.id(R.id.info).text("On: "+obj_items.getString("action_text"));
	 		   
	 		   // action_text holds the date as dd-mm-yyyy followed by the time
	 		   int year=Integer.valueOf(obj_items.optString("action_text").substring(6, 10));
               // Same fixed-offset parse as in 5000. Here month stays 1-based because it is only
               // formatted, never passed to Calendar.
               int day=Integer.valueOf(obj_items.optString("action_text").substring(0, 2));
               int month=Integer.valueOf(obj_items.optString("action_text").substring(3, 5));
               int hour=0,minute=0;
               if (obj_items.optString("action_text").charAt(13)==':'){
            	   hour=Integer.valueOf(obj_items.optString("action_text").substring(11, 13));
            	   minute=Integer.valueOf(obj_items.optString("action_text").substring(14, 16));
            	   if (obj_items.optString("action_text").substring(17,19).equals("PM")){
            		   if (hour<12)
            		      hour=hour+12;
            	   }
               }
               else{
            	   hour=Integer.valueOf(obj_items.optString("action_text").substring(11, 12));
            	   minute=Integer.valueOf(obj_items.optString("action_text").substring(13, 15));
            	   if (obj_items.optString("action_text").substring(16,18).equals("PM")){
            		   if (hour<12)
            		      hour=hour+12;
            	   }
               }

               Log.d("notify","year:"+String.valueOf(year)+"-"+String.valueOf(month)+"-"+String.valueOf(day)+" "+String.format("%02d:%02d", hour,minute));

				String time_str=" seconds";
				double tlapse=Double.valueOf(obj_items.getString("lapse"));
				if (tlapse>60){
					tlapse=(double)Math.ceil(tlapse/60.0f);
					if (tlapse>60){
						tlapse=(double)Math.ceil(tlapse/60.0f);
						if (tlapse>24){
							tlapse=(double)Math.ceil(tlapse/24.0f);
							time_str="d";
						}
						else
							time_str="h";
					}
					else
						time_str="m";
				}
				aq.id(R.id.lapse_id).text(String.valueOf((int)Math.floor(tlapse))+time_str);
				
				aq.id(R.id.target_name).text(obj_items.getString("docname"));
				if (obj_items.has("cafe_name")){
					convertView.findViewById(R.id.target_venue).setVisibility(View.VISIBLE);
					aq.id(R.id.detail_name).text(obj_items.getString("cafe_name"));
					cb = new BitmapAjaxCallback(){
						  @Override
						  public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status){
							  if (bm!=null){
								Bitmap circularBitmap=GLClockDesign.getCirclularBitmap(bm);
							    iv.setImageBitmap(circularBitmap);
						      }
						  }
					   };
					cb.url(obj_items.getString("cafe_url_link")).animation(-1).ratio(1.0f);
					aq.id(R.id.venue_img).image(cb);
				}
				cb = new BitmapAjaxCallback(){
					  @Override
					  public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status){
						  if (bm!=null){
							Bitmap circularBitmap=GLClockDesign.getCirclularBitmap(bm);
						    iv.setImageBitmap(circularBitmap);
					      }
					  }
				   };
				   cb.url(obj_items.getString("doclink")).animation(-1).ratio(1.0f);
				   
				   aq.id(R.id.target_img).image(cb);
				   Log.d("notify","...1");

			        int action_id=obj_items.getInt("action_id");

					// Same status labels as 5000, but here no queue flag depends on them.
					Button btn=(Button) convertView.findViewById(R.id.accept_button);
					if (action_id==3){
						btn.setBackgroundResource(R.drawable.button_bg_highlight);
	                    btn.setText("Canceled");
					}
	                else
	                if (action_id==4){
						btn.setBackgroundResource(R.drawable.button_bg_highlight);
	                    btn.setText("Changed");
					}
	                else
	                if (action_id==1){
						btn.setBackgroundResource(R.drawable.button_bg_highlight);
	                    btn.setText("Accepted");
					}
	                else
	                if (action_id==2){
						btn.setBackgroundResource(R.drawable.button_bg_highlight);
	                    btn.setText("Rejected");
					}
			        btn.setTag(convertView);
			        
			        btn.setOnClickListener(new View.OnClickListener(
			        		) {
			        	  public void onClick(final View btnv) {
			        		 View currentView=(View) btnv.getTag();
							 try {
								JSONObject jobj=(JSONObject)currentView.getTag();
								int action_id=jobj.getInt("action_id");
						        // Accept needs an untouched request and an init_cmd other than
						        // 166. It opens accept_appointment_layout, whose notes_id is a
						        // Spinner, not a text field.
						        if (action_id==0&&init_cmd!=166){
						  		   AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
						  	       LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						  	       viewobj = inflater.inflate(R.layout.accept_appointment_layout, null);
						  	       alertDialogBuilder.setView(viewobj);
						  	       
						  	       viewobj.setTag(btnv);
						  	       alertDialogBuilder.setTitle("Accept Notes:")
					    		  .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					    		      public void onClick(DialogInterface dialog, int which) 
					    		      {
                                          // Recovers the button, row and JSON from viewobj, which
                                          // holds the dialog view whose tag is the tapped button.
                                          View btnv=(View) viewobj.getTag();
                                           View currentView=(View) btnv.getTag();
                                           JSONObject jobj=(JSONObject)currentView.getTag();

						    		        btnv.setBackgroundColor(Color.rgb(0, 255, 0));
					        		  		try {
					        		  			Spinner sp=(Spinner) viewobj.findViewById(R.id.notes_id);
					        		  			String action="";
					        		  			if (jobj.has("action"))
					        		  				action=jobj.optString("action");
					        		  			// A first answer reads Accept Notes: plus the chosen
					        		  			// item. When there is earlier action text, the item
					        		  			// follows that text after a line break as Accept
					        		  			// Notes, plus the item.
					        		  			if (action.length()>0)
					        		  			   action=action+"\r\nAccept Notes, ";
					        		  			else
					        		  			   action="Accept Notes: ";
	 									        jobj.put("notes", action+sp.getSelectedItem());
	 									        jobj.put("action_id",1);
	 								        	boolean bpost=do_svr_action(39,currentView,null,true);
	 								        	 if (!bpost)
	 								        		 showMsg("process busy!");
	 									        
	 									    }  catch (JSONException e) {}						 
						    		      } 
						    		  })
						    		.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() 
						    		{
						    		    public void onClick(DialogInterface dialog, int which) 
						    		    {
						    		    	// do nothing
						    		    }
						    		}) 
						      .setIcon(R.drawable.ic_action_timeline_list_grid_list_icon)
						      .show();
						        }
						        else
						        	showMsg("Already committed!");
							} catch (JSONException e) {
								Log.d("MM",e.getMessage());
							}
			        	  }
			        });
			        Log.d("notify","...4");
			        
			        // reject_button has two roles: Reject while the request is untouched, and Get
			        // Queue once it is accepted with with_appt. It hides for accepted requests
			        // without with_appt and for any other nonzero code.
			        btn=(Button) convertView.findViewById(R.id.reject_button);
			        btn.setTag(convertView);
			        Log.d("notify","...5");
			        boolean b_queue=false;
			        if (action_id==1){
			        	if (obj_items.has("with_appt")){
			        		btn.setText("Get Queue");
			        		b_queue=true;
			        	}
			        	else
			        	  btn.setVisibility(View.GONE);
					}
			        else
					if (action_id!=0)
						btn.setVisibility(View.GONE);
				    Log.d("notify","...6");

			        btn.setOnClickListener(new View.OnClickListener(
			        		) {
			        	  public void onClick(final View btnv) {
			        		 View currentView=(View) btnv.getTag();
							 try {
								JSONObject jobj=(JSONObject)currentView.getTag();
								int action_id=jobj.getInt("action_id");
						        // The Reject dialog mirrors Accept but stores code 2 and adds
						        // Reject Notes, after any earlier action text.
						        if (action_id==0&&init_cmd!=166){
						  		   AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
						  	       LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						  	       viewobj = inflater.inflate(R.layout.reject_appointment_layout, null);
						  	       alertDialogBuilder.setView(viewobj);
						  	       
						  	       viewobj.setTag(btnv);
						  	       alertDialogBuilder.setTitle("Reject Notes:")
					    		  .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					    		      public void onClick(DialogInterface dialog, int which) 
					    		      {
						     		        View btnv=(View) viewobj.getTag();
						  		   		View currentView=(View) btnv.getTag();
						  		   		JSONObject jobj=(JSONObject)currentView.getTag();

						    		        btnv.setBackgroundColor(Color.rgb(0, 255, 0));
					        		  		try {
					        		  			Spinner sp=(Spinner) viewobj.findViewById(R.id.notes_id);
					        		  			String action="";
					        		  			if (jobj.has("action"))
					        		  				action=jobj.optString("action");
					        		  			if (action.length()>0)
					        		  			   action=action+"\r\n";
					        		  			action=action+"Reject Notes, ";
	 									        jobj.put("notes",action+sp.getSelectedItem());
	 									        jobj.put("action_id", 2);
	 								        	boolean bpost=do_svr_action(39,currentView,null,true);
	 								        	 if (!bpost)
	 								        		 showMsg("process busy!");
	 									        
	 									    } catch (JSONException e) {}						 
						    		      } 
						    		  })
						    		.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() 
						    		{
						    		    public void onClick(DialogInterface dialog, int which) 
						    		    {
						    		    	// do nothing
						    		    }
						    		}) 
						      .setIcon(R.drawable.ic_action_timeline_list_grid_list_icon)
						      .show();
						        }
						        else
						        if (action_id==1){
						        	// For an accepted request with with_appt and queue_done 0, a
						        	// tap requests a queue number through 7000 as in 5000, but
						        	// without the printerid entry.
						        	int queue_done=jobj.getInt("queue_done");
							        	if (jobj.has("with_appt")&&queue_done==0){
							        		jobj.put("queue_done", 0);
						        		   String with_appt=jobj.optString("with_appt");
						        		   Log.d("with_appt_detail","with_appt:"+with_appt);
						        		   MixedArray ma2=Pherialize.unserialize(with_appt).toArray();
						        		   if (ma2.containsKey("docid")){
						        		      Log.d("with_appt_detail","docid:"+ma2.getString("docid")+" queueno:"+ma2.getString("queueno"));
							           		  
							           		  MixedArray ma=new MixedArray();
							           		  
							                  ma.put("cmd", 200);
							           		  ma.put("venueid", jobj.optString("venueid"));
							           		  ma.put("userid", userid);
							           		  ma.put("docid", ma2.getString("docid"));
							           		  ma.put("queueno", ma2.getString("queueno"));
							           		  ma.put("syncid", ma2.getString("syncid"));
							           		  String meta_data=Pherialize.serialize(ma);
							           		  try {
												meta_data=URLEncoder.encode(meta_data, "UTF-8");
											  } catch (UnsupportedEncodingException e) {}

							            		   querystr="id="+String.valueOf(7000)+"&meta_data="+meta_data;
										       	   Log.d(tag,querystr);
										       	   btnv.setBackgroundColor(Color.rgb(0, 255, 0));
											      
										       	   do_svr_action(7000,btnv,null,true);				       	 
						        		   }
							        	}
						        }
						        else
						        	showMsg("Already committed!");
							} catch (JSONException e) {
								Log.d("MM",e.getMessage());
							}
			        	  }
			        });

		        	      Calendar cal=Calendar.getInstance();
			        	Button btnq = (Button) convertView.findViewById(R.id.block_button); 
			        	// block_button carries Change and hides for any answered request. The time
			        	// check below can also hide it.
			        	if (action_id!=0)
			        		btnq.setVisibility(View.GONE);
		                  int _year=cal.get(Calendar.YEAR);
		                  int _month=cal.get(Calendar.MONTH);
		                  int _date=cal.get(Calendar.DAY_OF_MONTH);
		                  int _hour=cal.get(Calendar.HOUR_OF_DAY);
		                  int _minute=cal.get(Calendar.MINUTE);
		                  //yyyy-mm-dd hh:mm
		                  String now_date=String.format("%04d-%02d-%02d %02d:%02d",_year,_month+1,_date,_hour,_minute);
		                  // apply_date is the appointment time itself, with no margin, so Change
		                  // is offered only until the appointment starts.
		                  String apply_date=String.format("%04d-%02d-%02d %02d:%02d",year,month,day,hour,minute);
		                  Log.d("notify:",now_date+":"+apply_date+" "+String.valueOf(now_date.compareTo(apply_date))+" "+String.valueOf(apply_date.compareTo(now_date)));

			        	if (now_date.compareTo(apply_date)<0){
			    		   btnq.setText("Change");
					       btnq.setTag(convertView);
						   btnq.setOnClickListener(new View.OnClickListener(
						        		) {
						        	  public void onClick(final View btnv) {
						        		   // Change stores the row in viewobj. For an untouched
						        		   // request outside view 166 it sends message 3000 with a
						        		   // copy of the JSON rebuilt from its text, so changes to
						        		   // the copy do not reach the row's tag.
						        		   viewobj = (View) btnv.getTag();
							        	   JSONObject jobj=(JSONObject) viewobj.getTag();
							        	   try {
											int action_id=jobj.getInt("action_id");
											if (action_id==0&&init_cmd!=166){
											JSONObject _jso=new JSONObject(jobj.toString());
											send_message(3000, null, _jso);
											}
											else
												showMsg("Already committed!");
											
										} catch (JSONException e){	}
						        	  }
						        });
			        	    
			    	   }else{
			                // After the appointment time, Change hides, reject hides unless it is
			                // Get Queue, and an untouched request also loses Accept.
			                btnq.setVisibility(View.GONE);
			                if (action_id!=0&&!b_queue)
						      convertView.findViewById(R.id.reject_button).setVisibility(View.GONE);
						    if (action_id==0)
						      convertView.findViewById(R.id.accept_button).setVisibility(View.GONE);
			    	   }
			   }
			   break;
			   // Type 6000 shows a queue ticket with no action buttons. The venue image is the
			   // main picture, the aliased queue number sits in action_type, queue_status fills
			   // the name, and a multi-line description follows.
			   case 6000:{
					convertView.findViewById(R.id.accept_button).setVisibility(View.GONE);
					convertView.findViewById(R.id.reject_button).setVisibility(View.GONE);
					convertView.findViewById(R.id.block_button).setVisibility(View.GONE);

					// Same gotchild handling as 5000: tint, idd from id and double-tap through gd.
					if (init_cmd!=166&&obj_items.has("gotchild")){
						if (obj_items.optInt("gotchild")==1){
							((RelativeLayout) convertView.findViewById(R.id.event_list_buttons10)).setBackgroundColor(0x7ff8ecc2);
							obj_items.put("idd", obj_items.optInt("id"));
							convertView.setOnTouchListener(new View.OnTouchListener(){
							    @Override
							    public boolean onTouch(View v, MotionEvent event) {
							    	viewobj=v;    	
							       return gd.onTouchEvent(event);
							    }
							});
						}
					}

				   BitmapAjaxCallback cb = new BitmapAjaxCallback(){
					  @Override
					  public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status){
						  if (bm!=null){
							Bitmap circularBitmap=GLClockDesign.getCirclularBitmap(bm);
						    iv.setImageBitmap(circularBitmap);
					      }
					  }
				   };
				   cb.url(obj_items.getString("cafe_url_link")).animation(-1).ratio(1.0f);
				   aq.id(R.id.action_img).image(cb);
				   convertView.findViewById(R.id.action_type).setVisibility(View.VISIBLE);

				   // getString makes queueno, alias and alias_num required. The alias swap works
				   // as in the 7000 result.
				   String queueno=obj_items.getString("queueno");
				   String alias=obj_items.getString("alias");
				   String alias_num=obj_items.getString("alias_num");
				   if (alias.length()>0)
					   queueno=alias+queueno.substring(alias_num.length());
				   // The number set here is enlarged on the next line with unit 1,
				   // TypedValue.COMPLEX_UNIT_DIP, to 42dp.
				   aq.id(R.id.action_type).text(queueno);
				   ((TextView) convertView.findViewById(R.id.action_type)).setTextSize(1, 42.0f);
				   aq.id(R.id.action_name).text(obj_items.getString("queue_status"));

				   int action_id=obj_items.getInt("action_id");
				   String desc;
				   // When init_cmd is 166, the description leaves out the live serving details
				   // read from meta_data below.
				   if (init_cmd==166){
					   // duration is multiplied by 86400 seconds per day, and anything above half
					   // a second adds a Lapse Time line; a duration of 0.001 gives 86.4 and
					   // qualifies. Untouched tickets also list service_desc.
					   if (obj_items.optDouble("duration")*24.0*60.0*60.0>0.5){
						   if (action_id==0)
							   desc="Time:"+obj_items.getString("time")+"\r\nLapse Time:"+obj_items.getString("lapse_time")+"\r\n"+obj_items.getString("department")+"\r\n"+obj_items.getString("service_desc")+"\r\n"+obj_items.getString("counter_label");
						   else
							   desc="Time:"+obj_items.getString("time")+"\r\nLapse Time:"+obj_items.getString("lapse_time")+"\r\n"+obj_items.getString("department")+"\r\n"+obj_items.getString("counter_label");
					   }
					   else if (action_id==0)
						   desc="Time:"+obj_items.getString("time")+"\r\n"+obj_items.getString("department")+"\r\n"+obj_items.getString("service_desc")+"\r\n"+obj_items.getString("counter_label");
					   else
						   desc="Time:"+obj_items.getString("time")+"\r\n"+obj_items.getString("department")+"\r\n"+obj_items.getString("counter_label");
				   }
				   else if (obj_items.optDouble("duration")*24.0*60.0*60.0>0.5){
					   if (action_id==0)
						   desc="Time:"+obj_items.getString("time")+"\r\nLapse Time:"+obj_items.getString("lapse_time")+"\r\n"+obj_items.getString("department")+"\r\n"+obj_items.getString("service_desc")+"\r\n"+obj_items.getString("counter_label");
					   else
						   desc="Time:"+obj_items.getString("time")+"\r\nLapse Time:"+obj_items.getString("lapse_time")+"\r\n"+obj_items.getString("department")+"\r\n"+obj_items.getString("counter_label");
				   }
				   else if (action_id==0){
					   // For an untouched ticket outside view 166 with a short duration,
					   // counter_label is optional and meta_data may add live queue figures.
					   desc="Time:"+obj_items.getString("time")+"\r\n"+obj_items.getString("department")+"\r\n"+obj_items.getString("service_desc");
					   if (obj_items.optString("counter_label").length()>0)
						   desc=desc+"\r\n"+obj_items.getString("counter_label");
					   if (obj_items.has("meta_data")){
						   String meta_data=obj_items.optString("meta_data");
						   Log.d("meta_data",meta_data);
						   // meta_data longer than 5 characters is unserialized and only its first
						   // element is read. Without serving_queue, no waiting-time lines are
						   // added either.
						   if (meta_data!=null&&meta_data.length()>5){
							   MixedArray ma=Pherialize.unserialize(meta_data).toArray();
							   if (ma!=null&&ma.size()>0){
								   MixedArray ma1=ma.getArray(0);
								   if (ma1.containsKey("serving_queue")){
									   Log.d("meta_data",ma1.getString("serving_queue"));
									   desc=desc+"\r\nWE ARE CURRENTLY SERVING NO:"+ma1.getString("serving_queue");
									   if (ma1.containsKey("avg_wt"))
										   desc=desc+"\r\nAVERAGE WAITING TIME: "+ma1.getString("avg_wt");
									   if (ma1.containsKey("max_wt"))
										   desc=desc+"\r\nMAX WAITING TIME: "+ma1.getString("max_wt");
									   if (ma1.containsKey("min_wt"))
										   desc=desc+"\r\nMIN WAITING TIME: "+ma1.getString("min_wt");
								   }
								   else
									   Log.d("meta_data","serving_queue:not exist!");
							   }
						   }
					   }
				   }
				   else
					   desc="Time:"+obj_items.getString("time")+"\r\n"+obj_items.getString("department")+"\r\n"+obj_items.getString("counter_label");
				   aq.id(R.id.action_desc).text(desc);

				   // A doctor is shown only when doclink is present. Otherwise both target views
				   // hide.
				   if (obj_items.has("doclink")){
					   aq.id(R.id.target_name).text(obj_items.getString("docname"));
					   cb = new BitmapAjaxCallback(){
						  @Override
						  public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status){
							  if (bm!=null){
								Bitmap circularBitmap=GLClockDesign.getCirclularBitmap(bm);
							    iv.setImageBitmap(circularBitmap);
						      }
						  }
					   };
					   cb.url(obj_items.getString("doclink")).animation(-1).ratio(1.0f);
					   aq.id(R.id.target_img).image(cb);
				   }
				   else{
					   convertView.findViewById(R.id.target_img).setVisibility(View.GONE);
					   convertView.findViewById(R.id.target_name).setVisibility(View.GONE);
				   }

					String time_str=" seconds";
					double tlapse=Double.valueOf(obj_items.getString("lapse"));
					if (tlapse>60){
						tlapse=(double)Math.ceil(tlapse/60.0f);
						if (tlapse>60){
							tlapse=(double)Math.ceil(tlapse/60.0f);
							if (tlapse>24){
								tlapse=(double)Math.ceil(tlapse/24.0f);
								time_str="d";
							}
							else
								time_str="h";
						}
						else
							time_str="m";
					}
					aq.id(R.id.lapse_id).text(String.valueOf((int)Math.floor(tlapse))+time_str);
					// The buttons are hidden again after the lapse is set, repeating the hiding at
					// the top of this case.
					convertView.findViewById(R.id.accept_button).setVisibility(View.GONE);
					convertView.findViewById(R.id.reject_button).setVisibility(View.GONE);
					convertView.findViewById(R.id.block_button).setVisibility(View.GONE);

					// The doc_queue block goes into layoutday only when queue_info1_q exists. Each
					// of its nine fields is filled only if its key is present. inflater is the one
					// obtained at the start of InsertLayer.
					if (init_cmd!=166&&obj_items.has("queue_info1_q")){
						View queueView=inflater.inflate(R.layout.doc_queue, null);
						((LinearLayout) convertView.findViewById(R.id.layoutday)).addView(queueView);
						AQuery aq_queue=new AQuery(queueView);
						if (obj_items.has("queue_info1_q"))
							aq_queue.id(R.id.queue_info1_q).text(obj_items.optString("queue_info1_q"));
						if (obj_items.has("queue_info1_c"))
							aq_queue.id(R.id.queue_info1_c).text(obj_items.optString("queue_info1_c"));
						if (obj_items.has("queue_info1_w"))
							aq_queue.id(R.id.queue_info1_w).text(obj_items.optString("queue_info1_w"));
						if (obj_items.has("queue_info2_q"))
							aq_queue.id(R.id.queue_info2_q).text(obj_items.optString("queue_info2_q"));
						if (obj_items.has("queue_info2_c"))
							aq_queue.id(R.id.queue_info2_c).text(obj_items.optString("queue_info2_c"));
						if (obj_items.has("queue_info2_w"))
							aq_queue.id(R.id.queue_info2_w).text(obj_items.optString("queue_info2_w"));
						if (obj_items.has("queue_info3_q"))
							aq_queue.id(R.id.queue_info3_q).text(obj_items.optString("queue_info3_q"));
						if (obj_items.has("queue_info3_c"))
							aq_queue.id(R.id.queue_info3_c).text(obj_items.optString("queue_info3_c"));
						if (obj_items.has("queue_info3_w"))
							aq_queue.id(R.id.queue_info3_w).text(obj_items.optString("queue_info3_w"));
					}
			   }
			   break;
			   // Type 6001 is a live queue status. action_type reads NOW plus action_status,
			   // action_name shows the aliased notes, and meta_data can override both and add the
			   // user's own number.
			   case 6001:{
					convertView.findViewById(R.id.accept_button).setVisibility(View.GONE);
					convertView.findViewById(R.id.reject_button).setVisibility(View.GONE);
					convertView.findViewById(R.id.block_button).setVisibility(View.GONE);

					// Same gotchild handling as 5000 and 6000.
					if (init_cmd!=166&&obj_items.has("gotchild")){
						if (obj_items.optInt("gotchild")==1){
							((RelativeLayout) convertView.findViewById(R.id.event_list_buttons10)).setBackgroundColor(0x7ff8ecc2);
							obj_items.put("idd", obj_items.optInt("id"));
							convertView.setOnTouchListener(new View.OnTouchListener(){
							    @Override
							    public boolean onTouch(View v, MotionEvent event) {
							    	viewobj=v;    	
							       return gd.onTouchEvent(event);
							    }
							});
						}
					}

				   BitmapAjaxCallback cb = new BitmapAjaxCallback(){
					  @Override
					  public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status){
						  if (bm!=null){
							Bitmap circularBitmap=GLClockDesign.getCirclularBitmap(bm);
						    iv.setImageBitmap(circularBitmap);
					      }
					  }
				   };
				   cb.url(obj_items.getString("cafe_url_link")).animation(-1).ratio(1.0f);
				   aq.id(R.id.action_img).image(cb);
				   convertView.findViewById(R.id.action_type).setVisibility(View.VISIBLE);
				   aq.id(R.id.action_type).text("NOW "+obj_items.optString("action_status"));
				   ((TextView) convertView.findViewById(R.id.action_type)).setTextSize(1, 26.0f);

				   // notes holds the queue number for this type. The alias swap applies only when
				   // alias exists, and then alias_num is required.
				   String notes=obj_items.getString("notes");
				   if (obj_items.has("alias")){
					   String alias=obj_items.getString("alias");
					   String alias_num=obj_items.getString("alias_num");
					   if (alias.length()>0)
						   notes=alias+notes.substring(alias_num.length());
				   }
				   aq.id(R.id.action_name).text(notes);
				   TextView tv = (TextView) convertView.findViewById(R.id.action_name);
				   // The description is built only when action_text exists. Otherwise action_desc
				   // keeps the layout text.
				   if (obj_items.has("action_text")){
					   String desc="Time:"+obj_items.optString("action_text");
					   if (obj_items.has("department"))
						   desc=desc+"\r\n"+obj_items.getString("department");
					   if (obj_items.has("service_desc"))
						   desc=desc+"\r\n"+obj_items.getString("service_desc");
					   if (obj_items.has("meta_data")){
						   String meta_data=obj_items.optString("meta_data");
						   // Here meta_data must exceed 6 characters, one more than in 6000,
						   // before Pherialize reads it.
						   if (meta_data!=null&&meta_data.length()>6){
							   Log.d("meta_data",meta_data);
							   MixedArray ma=Pherialize.unserialize(meta_data).toArray();
							   if (ma!=null&&ma.size()>0){
								   MixedArray ma1=ma.getArray(0);
								   // queue_status and queue_no from meta_data replace the
								   // action_type and action_name texts set above.
								   if (ma1.containsKey("queue_status"))
									   aq.id(R.id.action_type).text("NOW "+ma1.getString("queue_status"));
								   if (ma1.containsKey("queue_no"))
									   aq.id(R.id.action_name).text(ma1.getString("queue_no"));
								   if (ma1.containsKey("department"))
									   desc=desc+"\r\n"+ma1.getString("department");
								   // Waiting-time lines appear only with your_queue. kaunter_label
								   // is read with getString and added only when non-empty.
								   if (ma1.containsKey("your_queue")){
									   Log.d("meta_data",ma1.getString("your_queue"));
									   if (ma1.getString("kaunter_label").length()>0)
										   desc=desc+"\r\n"+ma1.getString("kaunter_label");
									   desc=desc+"\r\nYOUR NO:"+ma1.getString("your_queue");
									   if (ma1.containsKey("avg_wt"))
										   desc=desc+"\r\nAVERAGE WAITING TIME: "+ma1.getString("avg_wt");
									   if (ma1.containsKey("max_wt"))
										   desc=desc+"\r\nMAX WAITING TIME: "+ma1.getString("max_wt");
									   if (ma1.containsKey("min_wt"))
										   desc=desc+"\r\nMIN WAITING TIME: "+ma1.getString("min_wt");
								   }
								   else
									   Log.d("meta_data","serving_queue:not exist!");
							   }
						   }
					   }
					   if (desc.length()>0)
						   aq.id(R.id.action_desc).text(desc);
				   }
				   // action_name is shrunk to 22 in unit 1 whether or not a description was built.
				   tv.setTextSize(1, 22.0f);

				   if (obj_items.has("doclink")){
					   aq.id(R.id.target_name).text(obj_items.getString("docname"));
					   cb = new BitmapAjaxCallback(){
						  @Override
						  public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status){
							  if (bm!=null){
								Bitmap circularBitmap=GLClockDesign.getCirclularBitmap(bm);
							    iv.setImageBitmap(circularBitmap);
						      }
						  }
					   };
					   cb.url(obj_items.getString("doclink")).animation(-1).ratio(1.0f);
					   aq.id(R.id.target_img).image(cb);
				   }
				   else{
					   convertView.findViewById(R.id.target_img).setVisibility(View.GONE);
					   convertView.findViewById(R.id.target_name).setVisibility(View.GONE);
				   }

					String time_str=" seconds";
					double tlapse=Double.valueOf(obj_items.getString("lapse"));
					if (tlapse>60){
						tlapse=(double)Math.ceil(tlapse/60.0f);
						if (tlapse>60){
							tlapse=(double)Math.ceil(tlapse/60.0f);
							if (tlapse>24){
								tlapse=(double)Math.ceil(tlapse/24.0f);
								time_str="d";
							}
							else
								time_str="h";
						}
						else
							time_str="m";
					}
					aq.id(R.id.lapse_id).text(String.valueOf((int)Math.floor(tlapse))+time_str);
					convertView.findViewById(R.id.accept_button).setVisibility(View.GONE);
					convertView.findViewById(R.id.reject_button).setVisibility(View.GONE);
					convertView.findViewById(R.id.block_button).setVisibility(View.GONE);
			   }
			   break;
			   // Types 100 and 104 are requests, to become administrator for 100 and member
			   // otherwise, answered via 39. Accept posts 1, reject 2 and block 3, and each shows
			   // a message for the type.
			   case 100:
			   case 104:{
		 		   BitmapAjaxCallback cb = new BitmapAjaxCallback(){
					  @Override
					  public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status){
						  if (bm!=null){
							Bitmap circularBitmap=GLClockDesign.getCirclularBitmap(bm);
						    iv.setImageBitmap(circularBitmap);
					      }
					  }
				   };
		 		   cb.url(obj_items.getString("profile_url")).animation(-1).ratio(1.0f);
		 		   aq.id(R.id.action_img).image(cb);
		 		   aq.id(R.id.action_name).text(obj_items.getString("nickname"));
		 		  aq.id(R.id.action_desc).text(obj_items.getString("action"));
		 		   
		 		   if (obj_items.has("cafe_name"))
		 			  aq.id(R.id.target_name).text(obj_items.getString("cafe_name"));
					aq.id(R.id.info).text(obj_items.getString("info"));
				
					if (obj_items.has("cafe_url_link")){
						   cb = new BitmapAjaxCallback(){
							  @Override
							  public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status){
								  if (bm!=null){
									Bitmap circularBitmap=GLClockDesign.getCirclularBitmap(bm);
								    iv.setImageBitmap(circularBitmap);
							      }
							  }
						   };
						   cb.url(obj_items.getString("cafe_url_link")).animation(-1).ratio(1.0f);
						   aq.id(R.id.target_img).image(cb);
					}
					

					String time_str=" seconds";
					double tlapse=Double.valueOf(obj_items.getString("lapse"));
					if (tlapse>60){
						tlapse=(double)Math.ceil(tlapse/60.0f);
						if (tlapse>60){
							tlapse=(double)Math.ceil(tlapse/60.0f);
							if (tlapse>24){
								tlapse=(double)Math.ceil(tlapse/24.0f);
								time_str="d";
							}
							else
								time_str="h";
						}
						else
							time_str="m";
					}
					aq.id(R.id.lapse_id).text(String.valueOf((int)Math.floor(tlapse))+time_str);
					
						// Same three-button pattern as 1000. Only the button whose code is stored
						// gets the highlight.
						int action_id=obj_items.getInt("action_id");
						Button btn=(Button) convertView.findViewById(R.id.accept_button);
						if (action_id==1)
							btn.setBackgroundResource(R.drawable.button_bg_highlight);
				        btn.setTag(convertView);
				        btn.setOnClickListener(new View.OnClickListener(
				        		) {
				        	  public void onClick(final View btnv) {
				        		 View currentView=(View) btnv.getTag();
								 try {
									JSONObject jobj=(JSONObject)currentView.getTag();
									int action_id=jobj.getInt("action_id");
							        if (action_id==0){
							        	Button btn = (Button)btnv;
							        	 btn.setBackgroundColor(Color.rgb(0, 255, 0));
							        	 jobj.put("action_id", 1);
							        	 boolean bpost=do_svr_action(39,currentView,null,true);
							        	 if (!bpost)
							        		 showMsg("process busy!");
							        	 else{
							        		 // The message appears as soon as do_svr_action takes
							        		 // the post, not when the server answers.
							        		 if (jobj.getInt("notify_type")==100)
							        		   showMsg("Request to be administrator accepted!");
							        		 else
							        			   showMsg("Request to be member accepted!");
							        	 }
							        }
							        else{
							        	showMsg("Already committed!");
							    	}
								} catch (JSONException e) {
									Log.d("MM",e.getMessage());
								}
							       	   
				        	  }
				        });
				        
				        btn=(Button) convertView.findViewById(R.id.reject_button);
						if (action_id==2)
							btn.setBackgroundResource(R.drawable.button_bg_highlight);
				        btn.setTag(convertView);
				        btn.setOnClickListener(new View.OnClickListener(
				        		) {
				        	  public void onClick(final View btnv) {
				        		 View currentView=(View) btnv.getTag();
								 try {
									JSONObject jobj=(JSONObject)currentView.getTag();
									int action_id=jobj.getInt("action_id");
							        if (action_id==0){
							        	Button btn = (Button)btnv;
							        	 btn.setBackgroundColor(Color.rgb(0, 255, 0));
							        	 jobj.put("action_id", 2);
							        	 boolean bpost=do_svr_action(39,currentView,null,true);
							        	 if (!bpost)
							        		 showMsg("process busy!");
							        	 else{
							        		 if (jobj.getInt("notify_type")==100)
							        		   showMsg("Request to be administrator rejected!");
							        		 else
							        			   showMsg("Request to be member rejected!");
							        	 }
							        }
							        else{
							        	showMsg("Already committed!");
							    	}
								} catch (JSONException e) {
									Log.d("MM",e.getMessage());
								}
							       	   
				        	  }
				        });
						   
				        
				        btn=(Button) convertView.findViewById(R.id.block_button);
						if (action_id==3)
							btn.setBackgroundResource(R.drawable.button_bg_highlight);
						btn.setTag(convertView);
				        btn.setOnClickListener(new View.OnClickListener(
				        		) {
				        	  public void onClick(final View btnv) {
				        		 View currentView=(View) btnv.getTag();
								 try {
									JSONObject jobj=(JSONObject)currentView.getTag();
									int action_id=jobj.getInt("action_id");
							        if (action_id==0){
							        	Button btn = (Button)btnv;
							        	 btn.setBackgroundColor(Color.rgb(0, 255, 0));
							        	 jobj.put("action_id", 3);
							        	 boolean bpost=do_svr_action(39,currentView,null,true);
							        	 if (!bpost)
							        		 showMsg("process busy!");
							        	 else{
							        		 if (jobj.getInt("notify_type")==100)
							        		   showMsg("Request to be administrator blocked!");
							        		 else
							        			   showMsg("Request to be member blocked!");
							        	 }
							        }
							        else{
							        	showMsg("Already committed!");
							    	}
								} catch (JSONException e) {
									Log.d("MM",e.getMessage());
								}
							       	   
				        	  }
				        });
				        
		 		   // The venue name opens CafeActivity with venueid taken from obj_items, as in
		 		   // type 50.
		 		   TextView tv = (TextView) convertView.findViewById(R.id.target_name);
			        tv.setTag(obj_items);
					tv.setOnClickListener(new View.OnClickListener(
		        			) {
		        	  public void onClick(final View views) {
						  try {
							JSONObject jsobj=(JSONObject) views.getTag();
							Intent intent = new Intent(context, 
									CafeActivity.class);
							intent.putExtra("userid", userid);
							intent.putExtra("venueid", jsobj.getString("venueid"));
	    	            	context.startActivity(intent);
						  } catch (JSONException e) {
							  Log.d("MM",e.getMessage());
						  }
								   
		        	  }
					});
					
					 tv = (TextView) convertView.findViewById(R.id.action_name);
				        tv.setTag(obj_items);
						tv.setOnClickListener(new View.OnClickListener(
			        			) {
			        	  public void onClick(final View views) {
									Intent intent = new Intent(context, 
											UserProfileActivity.class);
							        JSONObject jso;
							        try {
							        	jso = (JSONObject)views.getTag();
										intent.putExtra("userid", userid);
						                intent.putExtra("profile_id", jso.getString("identity"));
						        		if (jso.getString("identity").equals(userid))
											intent.putExtra("edit", true);
										else
											intent.putExtra("edit", false);
										
									} catch (JSONException e) {
										 Log.d("SC",e.getMessage());
									}
						            context.startActivity(intent);
			        	  }
						});

			   	   }
			   	   break;
				   
				   // Types 101 to 103 only display the actor, venue and lapse, with info and
				   // id_menu_detail hidden and both names clickable. The action buttons are not
				   // touched here.
				   case 101:
				   case 102:
				   case 103:{
					   BitmapAjaxCallback cb = new BitmapAjaxCallback(){
						  @Override
						  public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status){
							  if (bm!=null){
								Bitmap circularBitmap=GLClockDesign.getCirclularBitmap(bm);
							    iv.setImageBitmap(circularBitmap);
						      }
						  }
					   };
			 		   cb.url(obj_items.getString("profile_url")).animation(-1).ratio(1.0f);
			 		   aq.id(R.id.action_img).image(cb);
			 		   aq.id(R.id.action_name).text(obj_items.getString("nickname"));
			 		  aq.id(R.id.action_desc).text(obj_items.getString("action"));
			 		   
			 		   if (obj_items.has("cafe_name"))
			 			  aq.id(R.id.target_name).text(obj_items.getString("cafe_name"));
						// info is blanked here and hidden a few steps later, whether or not a
						// venue image exists.
						aq.id(R.id.info).text("");
					
						if (obj_items.has("cafe_url_link")){
							   cb = new BitmapAjaxCallback(){
								  @Override
								  public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status){
									  if (bm!=null){
										Bitmap circularBitmap=GLClockDesign.getCirclularBitmap(bm);
									    iv.setImageBitmap(circularBitmap);
								      }
								  }
							   };
							   cb.url(obj_items.getString("cafe_url_link")).animation(-1).ratio(1.0f);
							   aq.id(R.id.target_img).image(cb);
						}
						convertView.findViewById(R.id.info).setVisibility(View.GONE);
		  
						String time_str=" seconds";
						double tlapse=Double.valueOf(obj_items.getString("lapse"));
						if (tlapse>60){
							tlapse=(double)Math.ceil(tlapse/60.0f);
							if (tlapse>60){
								tlapse=(double)Math.ceil(tlapse/60.0f);
								if (tlapse>24){
									tlapse=(double)Math.ceil(tlapse/24.0f);
									time_str="d";
								}
								else
									time_str="h";
							}
							else
								time_str="m";
						}
						aq.id(R.id.lapse_id).text(String.valueOf((int)Math.floor(tlapse))+time_str);
						convertView.findViewById(R.id.id_menu_detail).setVisibility(View.GONE);
				        
		 		   TextView tv = (TextView) convertView.findViewById(R.id.target_name);
			        tv.setTag(obj_items);
					tv.setOnClickListener(new View.OnClickListener(
		        			) {
		        	  public void onClick(final View views) {
						  try {
							JSONObject jsobj=(JSONObject) views.getTag();
							Intent intent = new Intent(context, 
									CafeActivity.class);
							intent.putExtra("userid", userid);
							intent.putExtra("venueid", jsobj.getString("venueid"));
	    	            	context.startActivity(intent);
						  } catch (JSONException e) {
							  Log.d("MM",e.getMessage());
						  }
								   
		        	  }
					});
					
					 tv = (TextView) convertView.findViewById(R.id.action_name);
				        tv.setTag(obj_items);
						tv.setOnClickListener(new View.OnClickListener(
			        			) {
			        	  public void onClick(final View views) {
									Intent intent = new Intent(context, 
											UserProfileActivity.class);
							        JSONObject jso;
							        try {
							        	jso = (JSONObject)views.getTag();
										intent.putExtra("userid", userid);
						                intent.putExtra("profile_id", jso.getString("identity"));
						        		if (jso.getString("identity").equals(userid))
											intent.putExtra("edit", true);
										else
											intent.putExtra("edit", false);
										
									} catch (JSONException e) {
										 Log.d("SC",e.getMessage());
									}
						            context.startActivity(intent);
			        	  }
						});

			   	   }
			   	   break;
				   // Types 200 to 204 offer three choices through 39. Make Private on accept posts
				   // 4, Make Admin on reject posts 6, and Done on block posts 5. Only the matching
				   // stored code highlights its button.
				   case 200:
			   	   case 201:
			   	   case 202:
			   	   case 203:
			   	   case 204:{
			   		   BitmapAjaxCallback cb = new BitmapAjaxCallback(){
						  @Override
						  public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status){
							  if (bm!=null){
								Bitmap circularBitmap=GLClockDesign.getCirclularBitmap(bm);
							    iv.setImageBitmap(circularBitmap);
						      }
						  }
					   };
			 		   cb.url(obj_items.getString("profile_url")).animation(-1).ratio(1.0f);
			 		   aq.id(R.id.action_img).image(cb);
			 		   aq.id(R.id.action_name).text(obj_items.getString("nickname"));
			 		  aq.id(R.id.action_desc).text(obj_items.getString("action"));
			 		   
			 		   if (obj_items.has("cafe_name"))
			 			  aq.id(R.id.target_name).text(obj_items.getString("cafe_name"));
						aq.id(R.id.info).text("");
					
						if (obj_items.has("cafe_url_link")){
							   cb = new BitmapAjaxCallback(){
								  @Override
								  public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status){
									  if (bm!=null){
										Bitmap circularBitmap=GLClockDesign.getCirclularBitmap(bm);
									    iv.setImageBitmap(circularBitmap);
								      }
								  }
							   };
							   cb.url(obj_items.getString("cafe_url_link")).animation(-1).ratio(1.0f);
							   aq.id(R.id.target_img).image(cb);
						}
						convertView.findViewById(R.id.info).setVisibility(View.GONE);
		  
						String time_str=" seconds";
						double tlapse=Double.valueOf(obj_items.getString("lapse"));
						if (tlapse>60){
							tlapse=(double)Math.ceil(tlapse/60.0f);
							if (tlapse>60){
								tlapse=(double)Math.ceil(tlapse/60.0f);
								if (tlapse>24){
									tlapse=(double)Math.ceil(tlapse/24.0f);
									time_str="d";
								}
								else
									time_str="h";
							}
							else
								time_str="m";
						}
						aq.id(R.id.lapse_id).text(String.valueOf((int)Math.floor(tlapse))+time_str);
				        
						// action_id is the build-time code; only 4, 5 and 6 change a button's
						// background.
						int action_id=obj_items.getInt("action_id");
						if (action_id==4){
							Button btn=(Button) convertView.findViewById(R.id.accept_button);
							btn.setBackgroundResource(R.drawable.button_bg_highlight);
						}
				        ((Button)convertView.findViewById(R.id.accept_button)).setText("Make Private");
				        ((Button)convertView.findViewById(R.id.accept_button)).setTag(convertView);
				        ((Button)convertView.findViewById(R.id.accept_button)).setOnClickListener(new View.OnClickListener(
				        		) {
				        	  public void onClick(final View btnv) {
				        		 View currentView=(View) btnv.getTag();
								 try {
									JSONObject jobj=(JSONObject)currentView.getTag();
									int action_id=jobj.getInt("action_id");
							        if (action_id==0){
							        	 btnv.setBackgroundColor(Color.rgb(0, 255, 0));
							        	 jobj.put("action_id", 4);
							        	 boolean bpost=do_svr_action(39,currentView,null,true);
							        	 if (!bpost)
							        		 showMsg("process busy!");
							        }
							        else
							        	showMsg("Already committed!");
								} catch (JSONException e) {
									Log.d("MM",e.getMessage());
								}
				        	  }
				        });
				        
						if (action_id==5){
							Button btn=(Button) convertView.findViewById(R.id.block_button);
							btn.setBackgroundResource(R.drawable.button_bg_highlight);
						}
						((Button)convertView.findViewById(R.id.block_button)).setText("Done");
						((Button)convertView.findViewById(R.id.block_button)).setTag(convertView);
						((Button)convertView.findViewById(R.id.block_button)).setOnClickListener(new View.OnClickListener(
		        			) {
		        	  public void onClick(final View btnv) {
		        		 View currentView=(View) btnv.getTag();
						 try {
							JSONObject jobj=(JSONObject)currentView.getTag();
							int action_id=jobj.getInt("action_id");
					        if (action_id==0){
					        	 btnv.setBackgroundColor(Color.rgb(0, 255, 0));
					        	 jobj.put("action_id", 5);
					        	 boolean bpost=do_svr_action(39,currentView,null,true);
					        	 if (!bpost)
					        		 showMsg("process busy!");
					        }
					        else
					        	showMsg("Already committed!");
						} catch (JSONException e) {
							Log.d("MM",e.getMessage());
						}
		        	  }
		        });
						if (action_id==6){
							Button btn=(Button) convertView.findViewById(R.id.reject_button);
							btn.setBackgroundResource(R.drawable.button_bg_highlight);
						}
		        ((Button)convertView.findViewById(R.id.reject_button)).setText("Make Admin");
		        ((Button)convertView.findViewById(R.id.reject_button)).setTag(convertView);
		        ((Button)convertView.findViewById(R.id.reject_button)).setOnClickListener(new View.OnClickListener(
		        			) {
		        	  public void onClick(final View btnv) {
		        		 View currentView=(View) btnv.getTag();
						 try {
							JSONObject jobj=(JSONObject)currentView.getTag();
							int action_id=jobj.getInt("action_id");
					        if (action_id==0){
					        	btnv.setBackgroundColor(Color.rgb(0, 255, 0));
					        	 jobj.put("action_id", 6);
					        	 boolean bpost=do_svr_action(39,currentView,null,true);
					        	 if (!bpost)
					        		 showMsg("process busy!");
					        }
					        else
					        	showMsg("Already committed!");
						} catch (JSONException e) {
							Log.d("MM",e.getMessage());
						}
		        	  }
		        });
		        
				TextView tv = (TextView) convertView.findViewById(R.id.target_name);
		        tv.setTag(obj_items);
				tv.setOnClickListener(new View.OnClickListener(
	        			) {
	        	  public void onClick(final View views) {
					  try {
						JSONObject jsobj=(JSONObject) views.getTag();
						Intent intent = new Intent(context, 
								CafeActivity.class);
						intent.putExtra("userid", userid);
						// An untouched row opens the venue with edit_enabled true. Afterwards the
						// extra is simply absent.
						int action_id=jsobj.getInt("action_id");
						if (action_id==0)
							intent.putExtra("edit_enabled", true);
						intent.putExtra("venueid", jsobj.getString("venueid"));
    	                context.startActivity(intent);
					  } catch (JSONException e) {
						  Log.d("MM",e.getMessage());
					  }
							   
	        	  }
				});
				
				 tv = (TextView) convertView.findViewById(R.id.action_name);
			        tv.setTag(obj_items);
					tv.setOnClickListener(new View.OnClickListener(
		        			) {
		        	  public void onClick(final View views) {
								Intent intent = new Intent(context, 
										UserProfileActivity.class);
						        JSONObject jso;
						        try {
						        	jso = (JSONObject)views.getTag();
									intent.putExtra("userid", userid);
					                intent.putExtra("profile_id", jso.getString("identity"));
					        		if (jso.getString("identity").equals(userid))
										intent.putExtra("edit", true);
									else
										intent.putExtra("edit", false);
									
								} catch (JSONException e) {
									 Log.d("SC",e.getMessage());
								}
					            context.startActivity(intent);
		        	  }
					});

			   	   }
			   	   break;
				
			   // Unknown types return the row with only the three default-hidden views changed and
			   // no text filled in.
			   default:
			   break;
		   }
		}catch (JSONException e){
			// A JSONException anywhere in the switch lands here. The partly built row is still
			// returned.
			Log.d("SS",e.getMessage());
		}
		    
		return convertView;
	}
	/**
	 * Acts only for command 38. When the result has an id, it becomes id_2, the idd of later 38
	 * and 166 requests. For mode 0 or 1 the method then returns true. Other commands return bfirst
	 * unchanged.
	 */
	@Override
	protected boolean onPreprocess(int cmd, View obj, JSONObject obj_items, boolean bfirst){
		Log.d("SC","onPreprocess cmd="+String.valueOf(cmd));
		if (cmd==38)
		try {
			if (obj_items.has("id")){
	  		   id_2=obj_items.getInt("id");
	  		   Log.d("cafe", "id="+String.valueOf(id_2));
	  		 
	  		      if (mode==0&&!bfirst)
	  		      {
	  			   bfirst=true;
	  		      }
	  		      if (mode==1&&(!bfirst)
	  		    		  ){
	  			   bfirst=true;
	  		      }

			}
		} catch (JSONException e) {
			
		}
		
		
		Log.d("SC","onPreprocess done cmd="+String.valueOf(cmd));
		return bfirst;
	}
	@Override
	protected void onPostAction(int cmd, final View obj, boolean ret){
		// last_index is reset to -1 and the header progress bar in TitleView is hidden before the
		// superclass runs, whatever ret reports.
		last_index=-1;
		TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE); 
		super.onPostAction(cmd, obj, ret);
	}
}
