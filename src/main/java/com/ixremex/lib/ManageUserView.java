/*
 * Runs a scrolling list screen. It posts the search text, location, mode and filters to a PHP
 * endpoint, then builds one row view per returned JSON object, choosing the layout by request
 * type: users for 62, bookmarkable venues for 63, menu entries for 64, events for 65 and speakers
 * for 117. It overrides genericScroller hooks. getUrl sets querystr and returns the endpoint,
 * InsertLayer inflates and wires a row, InsertItems applies a follow or bookmark reply to one row,
 * and onPreprocess and onPostAction handle id_2 and the header spinner. Each row keeps its source
 * JSONObject as its view tag. Click handlers read and update that object, so a later click sees
 * the toggled state.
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
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.bravivex.lib.MyScrollView;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.genericScroller;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The public fields below are read when URLs are built and rows are inflated, so they should hold
 * their intended values before do_search runs.
 */
public class ManageUserView extends genericScroller {
	/**
	 * Sent as the appid parameter of every list request, and static, so it is shared by all
	 * instances.
	 */
	public static String APP_ID = "mymasjid";
	/**
	 * Appended to the list query without URL encoding; it defaults to empty.
	 */
	public String country_code = "";
	/**
	 * Path segment placed between nearby_svr and "/sc_functions.php" for every request type except
	 * 85, which uses a fixed segment instead.
	 */
	public String site;
	private View lview = null;
	/**
	 * Holds the most recent reply array for type 62, assigned in InsertItems.
	 */
	private JSONArray json = null;
	/**
	 * When true, tapping a speaker row (type 117) sends message 100 carrying that row's JSON.
	 */
	public boolean search_speaker = false;
	/**
	 * When true, tapping a venue row (type 63) sends message 100 carrying that row's JSON.
	 */
	public boolean search_venue = false;
	/**
	 * URL-encoded as UTF-8 into the txt parameter; left empty, it sends an empty txt.
	 */
	public String  searchtxt = "";
	/**
	 * Sent as venueid in list requests and also passed to AssignListActivity from the assign
	 * button.
	 */
	public String venueid = "";
	/**
	 * Looks up the scroll view and the row container inside the given view by id, turns off the
	 * inherited bot_scroll and top_scroll flags, and starts with list type 62.
	 */
	public ManageUserView(final Context context, View view, String auserid, String nearby_svr) {
		super(context, view, (MyScrollView)view.findViewById(R.id.fragment_scroll_id), (LinearLayout) view.findViewById(R.id.big_frame), auserid, nearby_svr);
		bot_scroll = false;
		top_scroll = false;
		list_type = 62;
	}
	/**
	 * Clears the rows and resets mode, id_2 and last_index, so the next query sends mode=0 and
	 * id=0; it then shows the header spinner, which onPostAction hides.
	 */
	public void do_search() {
		Clear();
		mode 		= 0;
		id_2 		= 0;
		last_index = -1;
		TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);        					
		// Uses the current list_type, which getUrl overwrites with whichever list type was last
		// requested, so repeated searches keep that type.
		do_server_action(list_type, null, null);
	}
	@Override
	protected String getUrl(int type, View obj)  {
		String base_url;
		
		switch(type) {
		// list / search requests
		case 62:
		case 63:
		case 64:
		case 65:	
		case 117:	
			{
				base_url = nearby_svr + site + "/sc_functions.php";	
				try {
					// URLEncoder turns spaces into plus signs, for example "tea house" becomes
					// "tea+house".
					String stxt = URLEncoder.encode(searchtxt, "UTF-8");
					// Location comes from mCurrentLocation, so it must be set before any list
					// request is built.
					querystr = "function_id=" + String.valueOf(type) + "&userid=" +userid +  "&txt="+stxt +
					"&mode=" + String.valueOf(mode) +  "&id=" + String.valueOf(id_2) + "&lat=" + String.valueOf(mCurrentLocation.getLatitude()) + "&lng=" + String.valueOf(mCurrentLocation.getLongitude());
						querystr = querystr + "&country_code=" + country_code +
						"&appid=" + APP_ID + "&venueid=" + venueid;						
						// Remembering the type here makes the next do_search repeat this list
						// rather than the constructor default.
						this.list_type = type;
				} catch (UnsupportedEncodingException e) {

				}
			}
			break;
		
		case 19:
			base_url = nearby_svr + site + "/sc_functions.php";				
			{
				// The view's tag must be a row JSONObject holding user_id; the request asks for
				// the opposite of the stored isfollowing.
				JSONObject job = (JSONObject) obj.getTag();	
				boolean isfollowing = job.optBoolean("isfollowing");
				querystr = "function_id=" + String.valueOf(19) + "&userid=" + this.userid + "&profile_id=" + job.optString("user_id");

				// optBoolean yields false when isfollowing is absent, so such a row sends
				// follow=1.
				if (!isfollowing)
					querystr = querystr + "&follow=1";
				else
					querystr = querystr + "&follow=0";
			}				
			break;
		case 22:
			base_url = nearby_svr + site + "/sc_functions.php";				
			{
				// Same toggle pattern as the follow case, keyed by the row's venueid and its
				// isbookmark flag.
				JSONObject job = (JSONObject) obj.getTag();	
				boolean isbookmark = job.optBoolean("isbookmark");
				querystr = "function_id=" + String.valueOf(22) + "&userid=" + this.userid + "&venueid=" + job.optString("venueid");				
				if (!isbookmark)
					querystr = querystr + "&bookmark=1";
				else
					querystr = querystr + "&bookmark=0";
			}	
			break;
		case 85:
			// Ignores site and always targets the fixed "cafe" path segment.
			base_url = nearby_svr + "cafe/sc_functions.php";				
			{
				JSONObject job = (JSONObject) obj.getTag();
				boolean isfollowing = job.optBoolean("isfollowing");
				querystr = "function_id=" + String.valueOf(85) + "&userid=" + this.userid + "&profile_id=" + job.optString("user_id");

				if (!isfollowing)
					querystr = querystr + "&follow=1";
				else
					querystr = querystr + "&follow=0";
			}				
			break;
			default:
				return null;
		}

		return base_url;		
	}	
	@Override
	public View InsertTitle() {
		LayoutInflater viewInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View vi = viewInflator.inflate(R.layout.manage_user_bar, null);
		LinearLayout ll = (LinearLayout) vi.findViewById(R.id.layoutday);
		ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		vi.findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);		
		return vi;
	}		
	@Override
	protected void InsertItems(final int type, final View obj, final JSONArray json, int index ) {
 		
		try {
			switch(type) {	
				case 19:
				{
					// Example: a row with isfollowing false sends follow=1. A reply of true turns
					// the button into FOLLOWING and writes true back into the row tag, so the next
					// click sends follow=0. The helper's following list is updated to match.
					JSONObject jsonObj = json.getJSONObject(index);
					boolean isfollowing = jsonObj.getBoolean("isfollowing");
					Button button_follow = (Button) obj.findViewById(R.id.follow_id);
					if (isfollowing) {
						button_follow.setBackgroundResource(R.drawable.button_bg_highlight);
						button_follow.setText("FOLLOWING");
						jsonObj = (JSONObject) obj.getTag();
						jsonObj.put("isfollowing", true);
						BravivexApplication.getHelper(context).add_following(jsonObj);
					}
					else {

						button_follow.setBackgroundResource(R.drawable.button_bg_transparent);
						button_follow.setText("+FOLLOW");
						jsonObj = (JSONObject) obj.getTag();
						jsonObj.put("isfollowing", false);
						BravivexApplication.getHelper(context).delete_following(jsonObj);
					}
				}
				break;
				case 22:
				{
					// The label follows the row's member_status: 3 shows BLOCKED, 2 shows ADMIN
					// and anything else shows BOOKMARKED. The row tag's isbookmark is updated so
					// the next request toggles back.
					JSONObject jos = (JSONObject) obj.getTag();
					JSONObject jsonObj = json.getJSONObject(index);
					boolean isbookmark = jsonObj.getBoolean("isbookmark");						
					Button button = (Button) obj.findViewById(R.id.bookmark_id);						
					if (isbookmark){
						button.setBackgroundResource(R.drawable.button_bg_highlight);
						if (jos.getInt("member_status") == 3)
							button.setText("BLOCKED");
						else if (jos.getInt("member_status") == 2)
							button.setText("ADMIN");
						else
							button.setText("BOOKMARKED");
						jos.put("isbookmark", true);
					}
					else {
						button.setBackgroundResource(R.drawable.button_bg_transparent);
						button.setText("+BOOKMARK");
						jos.put("isbookmark", false);
					}

				}
				break;
				case 62:	
					// Keeps the whole list reply in the field, then lets the base class insert the
					// rows.
					this.json = json;
					super.InsertItems(type, obj, json, index);				
					break;
				case 85:	
					// Copies the reply's requested flag into the row tag before choosing the
					// label. The order of checks is FOLLOWING, then REQUESTED, then +REQUEST for
					// user_mode 1, otherwise +FOLLOW.
					JSONObject jsonObj = json.getJSONObject(index);
					boolean requested = jsonObj.getBoolean("requested");
					jsonObj = (JSONObject) obj.getTag();
					jsonObj.put("requested", requested);
					boolean isfollowing = jsonObj.getBoolean("isfollowing");
					Button button_follow = (Button) obj.findViewById(R.id.follow_id);
					if (isfollowing) {
						button_follow.setBackgroundResource(R.drawable.button_bg_highlight);
						button_follow.setText("FOLLOWING");
					}
					else {
						
						button_follow.setBackgroundResource(R.drawable.button_bg_transparent);
						if (requested)
						{
							button_follow.setBackgroundResource(R.drawable.button_bg_highlight);
							button_follow.setText("REQUESTED");
						}
						else
							if  (jsonObj.getInt("user_mode") == 1)
								button_follow.setText("+REQUEST");
							else
								button_follow.setText("+FOLLOW");
					}
					break;

					default:
						super.InsertItems(type, obj, json, index);				
					break;
			}
			} catch (JSONException e) {
			}
	}	
	
	@Override
	protected View InsertLayer(int type, final JSONObject jsonObj) {
		View vi = null;  
		switch(type) {	
		// User row with avatar, names, motto, an assign button, a profile link and a follow
		// button.
		case 62:
			{
				LayoutInflater viewInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				vi = viewInflator.inflate(R.layout.manage_user_item, null);
				vi.setTag(jsonObj);
				AQuery aq = new AQuery(vi); 
				try {
					
					// Crops the downloaded avatar into a circle; a null bitmap leaves the image
					// view as it was.
					BitmapAjaxCallback cb = new BitmapAjaxCallback() {
					 	@Override
					    	public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status){
							if (bm != null) {
								Bitmap b = GLClockDesign.getCirclularBitmap(bm);
								iv.setImageBitmap(b);					
							}
					 	}
					};
		 						
				 cb.url(jsonObj.getString("profile_url")).animation(-1).ratio(1);
								aq.id(R.id.profile_img).image(cb);		

					aq.id(R.id.tv_displayname).text(jsonObj.getString("nickname"));	
					aq.id(R.id.user_login).text("@" + jsonObj.getString("user_login"));	
					aq.id(R.id.user_motto).text(jsonObj.getString("user_motto"));	
					// Opens AssignListActivity for this user with the current venueid, after
					// briefly showing that venueid.
					Button imgb= (Button)vi.findViewById(R.id.assign_id);
					imgb.setTag(jsonObj);
					imgb.setOnClickListener(new View.OnClickListener() {

					    @Override
					    public void onClick(View v) {
					    	showMsg("venueid:" + venueid);
							JSONObject jso = (JSONObject) v.getTag();
							Intent intent = new Intent(context, AssignListActivity.class);
							intent.putExtra("userid", userid);
							intent.putExtra("profile_id", jso.optString("user_id"));
							intent.putExtra("venueid", venueid);
						
							context.startActivity(intent);							
					    }
					});			
					vi.findViewById(R.id.profile_img).setTag(jsonObj);						
					// Opens the tapped user's profile, passing edit true only when that profile id
					// equals the signed-in userid.
					vi.findViewById(R.id.profile_img).setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {
								JSONObject jso = (JSONObject) v.getTag();	
								if (jso == null)
									showMsg("jso=null");
								Intent intent = new Intent(context, UserProfileActivity.class);
								try {
									intent.putExtra("userid", userid);
									intent.putExtra("profile_id", jso.getString("user_id"));
									if (jso.getString("user_id").equals(userid))
										intent.putExtra("edit", true);
									else
										intent.putExtra("edit", false);
								} catch (JSONException e) {
									Log.d("SC", e.getMessage());
								}
								context.startActivity(intent);	
							}
						}
					);
						
					// Hides the follow button on the signed-in user's own row.
					Button but = (Button) vi.findViewById(R.id.follow_id);

					if (userid.equals(jsonObj.getString("user_id")))
						but.setVisibility(View.GONE);
					// Initial follow state: a followed user is also added to the helper's
					// following list; otherwise pending requests show REQUESTED, and optInt treats
					// a missing user_mode as 0, giving +FOLLOW.
					if (jsonObj.getBoolean("isfollowing")) {
						but.setBackgroundResource(R.drawable.button_bg_highlight);
						but.setText("FOLLOWING");
						BravivexApplication.getHelper(context).add_following(jsonObj);
					}
					else {

						but.setBackgroundResource(R.drawable.button_bg_transparent);
						
						if  (jsonObj.getBoolean("requested"))
						{
							but.setBackgroundResource(R.drawable.button_bg_highlight);
							but.setText("REQUESTED");
						}
						else
							if  (jsonObj.optInt("user_mode") == 1)
								but.setText("+REQUEST");
							else
								but.setText("+FOLLOW");
					}

					// The button's tag is the row view, not the JSON, because getUrl reads the
					// JSON from the tag of the view it is given.
					but.setTag(vi);

					 but.setOnClickListener(new View.OnClickListener() {

					    @Override
					    public void onClick(View v) {
							// Clicks are ignored while a load is running or before data has
							// loaded.
							if (!bloading && data_loaded) {	
								command_type = 19;
					    	  // Green background marks the pending request until InsertItems
					    	  // restyles the button from the reply.
					    	  but.setBackgroundColor(Color.rgb(0, 255, 0));

							  View view 	= (View) v.getTag();
							  JSONObject jso 	= (JSONObject) view.getTag();						  	
							  // private profiles need a follow request instead of a direct follow
							  if  (jso.optInt("user_mode") == 1 && jso.optBoolean("isfollowing") == false )
							  {
							  	((Button)v).setText("REQUESTING");
									// A false result means another request is in progress, so
									// nothing is sent.
									if (!do_svr_action(85, (View) v.getTag(), null, true))
										showMsg("process busy!");							  
							  }
							  else
							  if (!do_svr_action(19, (View) v.getTag(), null, true))
								        showMsg("process busy!");
				    	  	}
					    }
					});
							
				}catch (JSONException e) {
					Log.d("WW", e.getMessage());
				}			
				}
				break;			
			// Venue row with image, name, optional description, locality, distance and a bookmark
			// button.
			case 63:
				LayoutInflater viewInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				vi = viewInflator.inflate(R.layout.bookmark_item, null);
				vi.setTag(jsonObj);
				AQuery aq = new AQuery(vi); 
				try {
					
					BitmapAjaxCallback cb = new BitmapAjaxCallback() {
					 	@Override
					    	public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status){
							if (bm != null) {
								Bitmap b = GLClockDesign.getCirclularBitmap(bm);
								iv.setImageBitmap(b);					
							}
					 	}
					};
											
				 cb.url(jsonObj.getString("url_link")).animation(-1).ratio(1);
								aq.id(R.id.profile_img).image(cb);	
	
					aq.id(R.id.venue_name).text(jsonObj.getString("name"));	
					// getString throws when venue_desc is absent, which skips the rest of this
					// row's setup.
					if (jsonObj.getString("venue_desc").length() == 0)
						vi.findViewById(R.id.venue_desc).setVisibility(View.GONE);
					else
						aq.id(R.id.venue_desc).text(jsonObj.getString("venue_desc"));	
					if (search_venue )
					{
						vi.setOnClickListener(new View.OnClickListener() {

						    @Override
						    public void onClick(View v) {
								JSONObject jso = (JSONObject) v.getTag();
				    	  		send_message(100, null, jso);
						    }
						});			
					}
					// Example: locality "Old Town" and city "Lyon" give "Old Town, Lyon". With an
					// empty city the text falls back to the city, so it becomes empty and the
					// field is hidden.
					String txt_locality = jsonObj.optString("locality");
					if (txt_locality.length() > 0 && jsonObj.optString("city").length() > 0)
						txt_locality = txt_locality + ", " + jsonObj.optString("city");
					else
						txt_locality = jsonObj.optString("city");
					if (txt_locality.length() > 0)
						aq.id(R.id.venue_locality).text(txt_locality);	
					else
						((TextView) vi.findViewById(R.id.venue_locality)).setVisibility(View.GONE);	

					// Two decimals in the default locale, for example 1.234 shows as "1.23 km".
					aq.id(R.id.distance).text(String.format("%.2f km", jsonObj.getDouble("distance")));
	
					vi.findViewById(R.id.profile_img).setTag(jsonObj);						
					// Tapping the venue image opens CafeActivity for that venueid.
					vi.findViewById(R.id.profile_img).setOnClickListener(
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
						}
					);
						
					Button but = (Button) vi.findViewById(R.id.bookmark_id);
					// member_status 3 or 2 replaces the BOOKMARKED label with BLOCKED or ADMIN.
					if (jsonObj.getBoolean("isbookmark")){
						but.setBackgroundResource(R.drawable.button_bg_highlight);
						but.setText("BOOKMARKED");
						if (jsonObj.getInt("member_status") == 3)
							but.setText("BLOCKED");
						else if (jsonObj.getInt("member_status") == 2)
							but.setText("ADMIN");
					}
					else {

						but.setBackgroundResource(R.drawable.button_bg_transparent);
						but.setText("+BOOKMARK");
					}
					but.setTag(vi);
					but.setOnClickListener(new View.OnClickListener() {
						    @Override
						    public void onClick(View v) {
								// Only rows whose member_status is 0 send the bookmark toggle;
								// other statuses leave the button unchanged.
								if (!bloading && data_loaded) {	
									
									try {
										View view 	= (View) v.getTag();
										JSONObject jso 	= (JSONObject) view.getTag();
										int member_status = jso.getInt("member_status");
										if (member_status == 0)
										{
											command_type = 22;
											v.setBackgroundColor(Color.rgb(0, 255, 0));
											if (!do_server_action(22, (View) v.getTag(), null))
												showMsg("process busy!");								
										}
										} catch (JSONException e) {
											
										}
					    	  			
									}
							}
					});

				}catch (JSONException e) {
					
				}
				break;

			// Menu entry row showing the item, its venue, rating and price, with separate images
			// for the item and the venue.
			case 64:
				Log.d("SC", "5...here");
				viewInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				vi = viewInflator.inflate(R.layout.my_menu, null);
				vi.setTag(jsonObj);
				aq = new AQuery(vi);
				try {
						if (jsonObj.has("url_link"))	
						{
						
							BitmapAjaxCallback cb = new BitmapAjaxCallback() {
							 	@Override
							    	public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status){
									if (bm != null) {
										Bitmap b = GLClockDesign.getCirclularBitmap(bm);
										iv.setImageBitmap(b);					
									}
							 	}
							};

							 cb.url(jsonObj.getString("url_link")).animation(-1).ratio(1);
											aq.id(R.id.profile_img).image(cb);	
						}
						aq.id(R.id.tv_cafe_name).text(jsonObj.getString("cafe_name"));	
						aq.id(R.id.tv_rating_value).text(String.format("%.2f", jsonObj.getDouble("rating")));	
						aq.id(R.id.tv_total_rating).text(jsonObj.optString("total_rating"));
						aq.id(R.id.tv_displayname).text(jsonObj.getString("name"));	
						// currency_format comes from the reply and is used as the format string,
						// for example "%.2f" with 4.5 gives "USD 4.50".
						aq.id(R.id.price_unit).text(jsonObj.getString("currency") + " " +
						String.format(jsonObj.getString("currency_format"), jsonObj.getDouble("price_unit")) );	
						if (jsonObj.has("cafe_url_link"))	
						{
						
							BitmapAjaxCallback cb = new BitmapAjaxCallback() {
							 	@Override
							    	public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status){
									if (bm != null) {
										Bitmap b = GLClockDesign.getCirclularBitmap(bm);
										iv.setImageBitmap(b);					
									}
							 	}
							};

							 cb.url(jsonObj.getString("cafe_url_link")).animation(-1).ratio(1);
											aq.id(R.id.user_profile_img).image(cb);	
						}
						RatingBar ratingBar = (RatingBar) vi.findViewById(R.id.ratingBar1);
						ratingBar.setRating((float)jsonObj.getDouble("rating"));

						vi.findViewById(R.id.user_profile_img).setTag(jsonObj);						
						// Opens CafeActivity with the venue's coordinates, which arrive as strings
						// and are parsed to doubles, plus name, image, address and status, and
						// zero for slat and slng.
						vi.findViewById(R.id.user_profile_img).setOnClickListener(
							new View.OnClickListener() {
								public void onClick(View v) {
									try {
									JSONObject jso = (JSONObject) v.getTag();	
									Intent intent = new Intent(context, CafeActivity.class);
										intent.putExtra("lat", Double.valueOf(jso.getString("lat")));
										intent.putExtra("lng", Double.valueOf(jso.getString("lng")));
										intent.putExtra("name", jso.getString("cafe_name"));
										intent.putExtra("url", jso.getString("cafe_url_link"));
										intent.putExtra("locality", jso.getString("locality"));
										intent.putExtra("city", jso.getString("city"));
										intent.putExtra("venue_type", "restaurant");
										intent.putExtra("venue_status", jso.getString("venue_status"));
										intent.putExtra("slat", 0.0);
										intent.putExtra("slng", 0.0);
										intent.putExtra("userid", userid);
										intent.putExtra("venueid", jso.getString("venueid"));

									context.startActivity(intent);	
									} catch (JSONException e) {

									}
								}
							}
						);
						// Tapping the item name opens MenuActivity for that menuid and venue.
						TextView clickTxt = (TextView) vi.findViewById(R.id.tv_displayname);
						clickTxt.setTag(jsonObj);
						clickTxt.setOnClickListener(new View.OnClickListener() {
						    @Override
						    public void onClick(View v) {
								try {
									JSONObject jso = (JSONObject) v.getTag();	
									Intent intent = new Intent(context, MenuActivity.class);
									intent.putExtra("menuid", jso.getString("menuid"));
									intent.putExtra("userid",userid);
									intent.putExtra("venueid",jso.getString("venueid"));
									context.startActivity(intent);
				    	  		} catch (JSONException e) {

				    	  		}					    	  			
					    }
					});

				} catch (JSONException e) {

				}
				break;	
			// Event row showing event name, venue name, distance and two optional images; tapping
			// the main image opens the venue.
			case 65:
				viewInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				vi = viewInflator.inflate(R.layout.event_item, null);
				vi.setTag(jsonObj);
				aq = new AQuery(vi); 
				try {
						if (jsonObj.has("url_link"))	
						{
						
							BitmapAjaxCallback cb = new BitmapAjaxCallback() {
							 	@Override
							    	public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status){
									if (bm != null) {
										Bitmap b = GLClockDesign.getCirclularBitmap(bm);
										iv.setImageBitmap(b);					
									}
							 	}
							};

							 cb.url(jsonObj.getString("url_link")).animation(-1).ratio(1);
											aq.id(R.id.profile_img).image(cb);	
						}
						aq.id(R.id.venue_name).text(jsonObj.getString("cafe_name"));	
						aq.id(R.id.distance).text(String.format("%.2f km", jsonObj.getDouble("distance")));
						aq.id(R.id.tv_displayname).text(jsonObj.getString("event_name"));	
						if (jsonObj.has("cafe_url_link"))	
						{
						
							BitmapAjaxCallback cb = new BitmapAjaxCallback() {
							 	@Override
							    	public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status){
									if (bm != null) {
										Bitmap b = GLClockDesign.getCirclularBitmap(bm);
										iv.setImageBitmap(b);					
									}
							 	}
							};

							 cb.url(jsonObj.getString("cafe_url_link")).animation(-1).ratio(1);
											aq.id(R.id.user_profile_img).image(cb);	
						}
						vi.findViewById(R.id.profile_img).setTag(jsonObj);						
						vi.findViewById(R.id.profile_img).setOnClickListener(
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
							}
						);
						TextView clickTxt = (TextView) vi.findViewById(R.id.tv_displayname);
						clickTxt.setTag(jsonObj);
						clickTxt.setOnClickListener(new View.OnClickListener() {
						    @Override
						    public void onClick(View v) {

							
					    }
					});
				} catch (JSONException e) {

				}
				break;
			// Speaker row reusing the event layout with the second image hidden and the expertise
			// shown in the venue name slot.
			case 117:
				viewInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				vi = viewInflator.inflate(R.layout.event_item, null);
				vi.setTag(jsonObj);
				aq = new AQuery(vi); 
				try {
						if (jsonObj.has("url_link"))	
						{
						
							BitmapAjaxCallback cb = new BitmapAjaxCallback() {
							 	@Override
							    	public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status){
									if (bm != null) {
										Bitmap b = GLClockDesign.getCirclularBitmap(bm);
										iv.setImageBitmap(b);					
									}
							 	}
							};

							 cb.url(jsonObj.getString("url_link")).animation(-1).ratio(1);
											aq.id(R.id.profile_img).image(cb);	
						}						
						vi.findViewById(R.id.user_profile_img).setVisibility(View.GONE);	

						aq.id(R.id.tv_displayname).text(jsonObj.getString("speaker_name"));	
						// The description is hidden when details is JSON null or an empty string.
						if (jsonObj.isNull("details"))
							vi.findViewById(R.id.id_event_desc).setVisibility(View.GONE);
						else if (jsonObj.getString("details").length() == 0)
							vi.findViewById(R.id.id_event_desc).setVisibility(View.GONE);
						aq.id(R.id.id_event_desc).text(jsonObj.getString("details"));
						// Expertise is shown when present and hidden when JSON null.
						if(!jsonObj.isNull("speaker_expertise")){
							aq.id(R.id.venue_name).text(jsonObj.getString("speaker_expertise"));
						}else {
							vi.findViewById(R.id.venue_name).setVisibility(View.GONE);
						}
						if (search_speaker )
						{
							vi.setOnClickListener(new View.OnClickListener() {

							    @Override
							    public void onClick(View v) {
									JSONObject jso = (JSONObject) v.getTag();
					    	  		send_message(100, null, jso);
							    }
							});			
						}
						// only the user who entered the speaker may edit it
						if (jsonObj.optString("entered_by").equals(this.userid))
							vi.setOnLongClickListener(new View.OnLongClickListener() {
								@Override
								public boolean onLongClick(View v) {
									// Opens CreateSpeakerActivity with the row serialized to a
									// JSON string and an empty venueid. Returning true consumes
									// the long press so no click follows.
									JSONObject jso = (JSONObject) v.getTag();
									Intent intent = new Intent(context, CreateSpeakerActivity.class);
									intent.putExtra("userid", userid);
									intent.putExtra("venueid", "");
									intent.putExtra("json", jso.toString());
									context.startActivity(intent);
									return true;
								}
							});
				} catch (JSONException e) {

				}
				break;
			}	
		return vi;		
	}
	@Override
	protected boolean onPreprocess(int type, View obj, JSONObject output, boolean bfirst ) {
		Log.d("SC", "onPreprocess cmd=" + String.valueOf(type));
		try {
			if (output.has("id") ) {
				id_2 = output.getInt("id");	
				if (mode == 0 && !bfirst)
					bfirst = true;
				if (mode == 1 && !bfirst)
					bfirst = true;
		
			}
			
		} catch (JSONException e) {
		}
		Log.d("SC", "onPreprocess done cmd=" + String.valueOf(type));
		return bfirst;
	}
	@Override
	protected void  onPostAction(int type, final View obj, boolean bpreprocess) {


			// Resets last_index to -1, as do_search does, and hides the spinner do_search showed,
			// before the base class finishes.
			last_index = -1;
			TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE); 	           
			super.onPostAction(type, obj, bpreprocess);
	}

	@Override
	protected boolean firstload_cond() {
		return false;
	}	
}
