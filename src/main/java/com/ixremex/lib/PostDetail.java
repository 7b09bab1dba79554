/*
 * Shows one post and its comments in a scrolling list built on baseScroller, and sends like,
 * rating, edit, comment and delete requests for them. getUrl turns a command code into a URL and
 * sets querystr; InsertItems applies each returned JSON item to the views; InsertLayer builds one
 * comment row. The first location fix starts loading with command 12 for the post details, and
 * onPostAction then chains command 13 to load the comments. The code shares mode, comment_ID,
 * f_comment_ID and total_select: onPreprocess tracks the comment IDs, onReachBottom picks the
 * mode, and getUrl and InsertItems read both.
 */
package com.ixremex.lib;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.bravivex.lib.MyScrollView;
import com.bravivex.lib.baseScroller;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostDetail extends baseScroller {
	/**
	 * Must be above 0 before firstload_cond allows loading; it is sent as post_ID in commands 12
	 * and 13.
	 */
	public int post_ID = 0;
	/**
	 * Highest comment ID seen so far, raised in onPreprocess; 0 means no comment has arrived yet.
	 */
	private int comment_ID = 0;
	/**
	 * Lowest comment ID seen so far; it stays 0 until the first comment arrives and is then only
	 * lowered.
	 */
	private int f_comment_ID = 0;
	/**
	 * Makes onPostAction chain the comment load after command 12 only once.
	 */
	protected boolean get_profile = false;
	/**
	 * Base URL for every request; the constructor replaces this default with its argument.
	 */
	protected String nearby_svr = "https://www.app-server.example/";
	/**
	 * Number of the user's own comments marked by long click; it sets the count for delete command
	 * 21.
	 */
	public int total_select = 0;
	/**
	 * Path segment used only by commands 101 and 62 to 65; the other commands write "apps"
	 * directly.
	 */
	private String site = "apps";
	public String country_code = "";
	public BravivexClass softnetclass;
	
	/**
	 * Input type 0 (TYPE_NULL) stops the field from asking for the soft keyboard again, and then
	 * the keyboard is hidden for the field's window.
	 */
	protected void hideSoftKeyboard(EditText editText) {
		editText.setInputType(0);
		
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

	}
	
	@Override
	public void Clear(){
		if (rl != null) {
			try {
				// keep the title view at index 0
				while (rl.getChildCount() > 1){
					rl.removeViewAt(1);
				}
			} catch (NullPointerException e) {

			}
		}
		
		// Runs after the child views are removed; resetting mode to 0 makes the next comment
		// request start from comment_ID instead of paging with f_comment_ID.
		onClear();
		mode = 0;
		BottomView = null;
	}
	
	protected boolean firstload_cond(){
		// Loading needs a post ID and a location, because command 12 sends lat and lng.
		if (!bfirst_loaded && !bloading && (post_ID>0) && (mCurrentLocation != null)  ){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Inflates the header and hides its menu, second layer, venue and event sections.
	 */
	public View InsertTitle(){
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.news_layout, null);
		
		v.findViewById(R.id.profile_menu).setVisibility(View.GONE);
		v.findViewById(R.id.id_second_layer).setVisibility(View.GONE);
		v.findViewById(R.id.profile_venue).setVisibility(View.GONE);
		v.findViewById(R.id.profile_event).setVisibility(View.GONE);
		
		return v;
	}
	
	/**
	 * Returns null for unknown commands or missing tag data. Commands that use the view read its
	 * tag JSON, which InsertLayer or InsertItems fills.
	 */
	protected String getUrl(int cmd, View obj) {
		String url = null;
		int i,pos;
		String txt = null;
		
		JSONObject jsonObj;

		switch (cmd) {
		case 101:
			jsonObj = (JSONObject) obj.getTag();
			if (jsonObj == null) {
				Log.d("SC", "jsonObj=null");
			} else {
				// Saves the post whose ID is in the view's tag; onPostAction shows "Saved!" when
				// it finishes.
				url = nearby_svr + site + "/sc_functions.php";
				querystr = "function_id=" + String.valueOf(cmd)
						+ "&userid=" + userid
						+ "&post_id=" + jsonObj.optString("post_ID");
			}
			break;
		case 21: //request delete comment
			url = nearby_svr + "apps/sc_functions.php";
			querystr = "function_id=" + String.valueOf(cmd)
					+ "&count=" + String.valueOf(total_select)
					;
			// Selected comments are sent as numbered keys in child order. For example, selected
			// IDs 7 and 9 with total_select 2 give "function_id=21&count=2&0=7&1=9".
			pos = 0;
			for (i=0; i < rl.getChildCount();i++){
				jsonObj = (JSONObject) rl.getChildAt(i).getTag();
				if (jsonObj == null) {
					
				}else{
					
					try {

						if (jsonObj.has("selected") && (jsonObj.getInt("selected")==1)) {
							querystr = querystr + "&" + String.valueOf(pos) + "=" + jsonObj.getString("comment_ID");
							pos++;
						}
						
					} catch (JSONException e) {
					}				
					
				}
			}
			break;
		case 1:		// like this post
			jsonObj = (JSONObject) obj.getTag();
			if (jsonObj != null) {
				url = nearby_svr + "apps/sc_functions.php";
				querystr = "function_id=" + String.valueOf(cmd) + "&userid="
						+ userid + "&post_id="
						+ jsonObj.optString("post_ID");
				// Sends the opposite of the stored islike, so each tap flips the like; InsertItems
				// case 1 then stores the server's answer.
				if (!jsonObj.optBoolean("islike"))
					querystr = querystr + "&like=1";
				else
					querystr = querystr + "&like=0";
			}
			break;
			
		case 13:		// comments

			// Mode 2 pages toward older comments from the lowest ID seen. Modes 0 and 1 send the
			// highest ID, so the server can return comments after it.
			if (mode == 2){
				keyid = "comment_ID";
				url = nearby_svr + "actif_functions.php";
				querystr = "id=" + String.valueOf(13)
						+ "&userid=" + userid
						+ "&post_ID=" + String.valueOf(post_ID)
						+ "&mode=" + String.valueOf(mode)
						+ "&comment_ID=" + String.valueOf(f_comment_ID);
			}else{
				url = nearby_svr + "actif_functions.php";
				keyid = "comment_ID";
				querystr = "id=" + String.valueOf(13)
						+ "&userid=" + userid
						+ "&post_ID=" + String.valueOf(post_ID)
						+ "&mode=" + String.valueOf(mode)
						+ "&comment_ID=" + String.valueOf(comment_ID);
			}
			break;				
			
		case 15:		// submit comments
			// Setting mode 1 makes InsertItems case 15 put the returned comment at the top,
			// replacing any row with the same comment_ID.
			mode = 1;
			keyid = "comment_ID";
			url = nearby_svr + "apps/sc_functions.php";
			break;	
		case 10: //update my rating
			jsonObj = (JSONObject) obj.getTag();
			if (jsonObj == null) {
				Log.d("SC", "jsonObj=null");
			} else {
				url = nearby_svr + "apps/sc_functions.php";
				querystr = "function_id=" + String.valueOf(cmd)
						+ "&userid=" + userid						
						+ "&menuid=" + jsonObj.optString("menuid")
						+ "&set_rating=" + jsonObj.optString("set_rating")
						;
			}
			break;
		case 9:
			jsonObj = (JSONObject) obj.getTag();
			if (jsonObj == null) {
				Log.d("SC", "jsonObj=null");
			} else {
				url = nearby_svr + "apps/sc_functions.php";
				try {
					querystr = "function_id=" + String.valueOf(cmd)
							+ "&userid=" + userid						
							+ "&post_id=" + jsonObj.optString("post_ID")
							;
					// Title and content are URL-encoded as UTF-8 because they are free text; if
					// encoding throws, querystr keeps only the parts built before it.
					txt = URLEncoder.encode(jsonObj.optString("post_title"),"UTF-8");
					querystr = querystr + "&post_title=" + txt;
					txt = URLEncoder.encode(jsonObj.optString("post_content"),"UTF-8");
					querystr = querystr + "&post_content=" + txt;					
					querystr = querystr + "&target_id=" + jsonObj.optString("target_id");					
				} catch (UnsupportedEncodingException e) {}
				
			}
			break;
			
		case 12:
			// Loads the post details with the current location; keyid "id" matches the header
			// item, not comment rows.
			url = nearby_svr + "actif_functions.php";
			keyid = "id";
			querystr = "id=" + String.valueOf(12)
					+ "&userid=" + userid						
					+ "&post_ID=" + String.valueOf(post_ID)
					+ "&lat=" + String.valueOf(mCurrentLocation.getLatitude())
					+ "&lng=" + String.valueOf(mCurrentLocation.getLongitude());			
			break;
			
		case 62:
		case 65:
		case 63:
		case 64:
			// Without a location the URL stays null. Otherwise the search text is Uri-encoded and
			// mode and id are fixed at 0.
			if (mCurrentLocation != null) {
				url = nearby_svr + site + "/sc_functions.php";
				querystr = "function_id=" + String.valueOf(cmd) + "&userid="
						+ userid + "&txt=" + android.net.Uri.encode(softnetclass.searchtxt) + "&mode="
						+ String.valueOf(0) + "&id=" + String.valueOf(0)
						+ "&lat=" + String.valueOf(mCurrentLocation.getLatitude())
						+ "&lng=" + String.valueOf(mCurrentLocation.getLongitude())
						;
				
				querystr = querystr + "&country_code=" + country_code;				
			}
			break;
			
		default:
			break;
		}

		return url;
	}

	/**
	 * Every fix updates mCurrentLocation for later lat and lng parameters, but only the first one
	 * resets the load flags and calls firstLoad.
	 */
	public void LocationChanged(Location loc){
		mCurrentLocation = loc;
		
		if (!location_changed_loaded){
			location_changed_loaded = true;
			bfirst_loaded = false;
			data_loaded = false;
			firstLoad();
		}

	}
	
	protected void InsertItems(int cmd, final View obj, JSONArray json, int index){
		final View ll;
		JSONObject tmpobjJson;
		int i;

		Log.d("SC", "over---here:" + String.valueOf(cmd));

		try {
			
			switch (cmd) {
			// Copies the server's like count and islike into the view and its tag, so the next tap
			// sends the right like value.
			case 1:
				//reset like count
				AQuery aq = new AQuery(obj);
				
				((AQuery) aq.id(R.id.count_like)).text(
						json.getJSONObject(index).optString("likes") + " likes");
				Button id_like = (Button) obj.findViewById(R.id.id_like);
				
				if (json.getJSONObject(index).getBoolean("islike")){
					((JSONObject) obj.getTag()).put("islike",true);
					id_like.setBackgroundResource(R.drawable.button_bg_highlight);
				}else{
					((JSONObject) obj.getTag()).put("islike",false);
					id_like.setBackgroundResource(R.drawable.button_bg_transparent);
				}
								
				break;
				
			// Stores the returned ratings in the tag and shows the average to two decimals, so
			// 3.456 shows as "3.46".
			case 10:
				aq = new AQuery(obj);
				tmpobjJson = (JSONObject) obj.getTag();
				tmpobjJson.put("myrating", json.getJSONObject(index).getDouble("myrating"));
				
				tmpobjJson.put("rating", json.getJSONObject(index).getDouble("rating"));
				tmpobjJson.put("total_rating", json.getJSONObject(index).getInt("total_rating"));
				
				((AQuery) aq.id(R.id.tv_total_rating)).text(
						tmpobjJson.getString("total_rating")
				);
				
				((AQuery) aq.id(R.id.tv_rating_value)).text(
						String.format("%.2f", tmpobjJson.getDouble("rating"))
				);
				
				RatingBar rb = (RatingBar)obj.findViewById(R.id.ratingBar1);
				rb.setRating((float)tmpobjJson.getDouble("rating"));
				
				break;
				
			// Shows the edited title, and shows the content only when it is not empty. The
			// returned fields are then written back into the tag, so a later edit request starts
			// from these values.
			case 9:
				String post_title = json.getJSONObject(index).getString("post_title"); 
				aq = new AQuery(obj);
				((AQuery) aq.id(R.id.caption_id)).text(post_title);
				if (json.getJSONObject(index).getString("post_content").length() > 0){
					obj.findViewById(R.id.content_id).setVisibility(View.VISIBLE);
					((AQuery) aq.id(R.id.content_txt)).text(json.getJSONObject(index).getString("post_content"));
				}else{
					obj.findViewById(R.id.content_id).setVisibility(View.GONE);
				}
				if (json.getJSONObject(index).optString("target_id").equals("2")){
					//user is target
					obj.findViewById(R.id.target_profile).setVisibility(View.VISIBLE);
					
					BitmapAjaxCallback bm_cb = new BitmapAjaxCallback() {

						@Override
						public void callback(String url, ImageView iv,
								Bitmap bm, AjaxStatus status) {
							if (bm != null)
								iv.setImageBitmap(GLClockDesign.getCirclularBitmap(bm));
						}

					};
					
					bm_cb.url(json.getJSONObject(index).getString("target_url")).animation(-1).ratio(1);
					((AQuery) aq.id(R.id.target_profile)).image(bm_cb);
					
					((AQuery) aq.id(R.id.target_profile_name)).text(json.getJSONObject(index).getString("target_nickname"));
  
					((AQuery) aq.id(R.id.target_user_login)).text("@" + json.getJSONObject(index).getString("target_user_login"));
					
				}else{
					obj.findViewById(R.id.target_profile).setVisibility(View.GONE);
				}
				
				tmpobjJson = (JSONObject) obj.getTag();
				tmpobjJson.put("post_content", json.getJSONObject(index).getString("post_content"));
				tmpobjJson.put("post_title", json.getJSONObject(index).getString("post_title"));
				tmpobjJson.put("target_id", json.getJSONObject(index).getString("target_id"));
				tmpobjJson.put("target_nickname", json.getJSONObject(index).getString("target_nickname"));
				tmpobjJson.put("target_url", json.getJSONObject(index).getString("target_url"));
				tmpobjJson.put("target_user_login", json.getJSONObject(index).getString("target_user_login"));
				break;
			case 12:
				
				Log.d("SC", "over---here..1:" + String.valueOf(index));

				// Fills the header with the post details item.
				softnetclass.update_header(TitleView, json.getJSONObject(index),900);
				break;
				
			case 13:
				super.InsertItems(cmd, obj, json, index);
				break;
				
			case 21:
				break;

					
			// Places one comment row: mode 2 inserts it before the last child, and only when there
			// are more than two children; mode 1 puts it just below the header; other modes append
			// it.
			case 15:
				
				Log.d("SC", "over---here:" + String.valueOf(cmd) + " mode = " + String.valueOf(mode) + " keyid=" + keyid + " index=" + String.valueOf(index));
				ll = InsertLayer(cmd, json.getJSONObject(index));
				
				if (ll != null) {
					if (mode == 2) {
						
						if (rl.getChildCount() > 2){
						
							rl.addView(ll, rl.getChildCount() - 1);

						}
						
					} else {
						if (mode == 1){
							Log.d("SC", "over---here..1:" + String.valueOf(cmd) + " mode = " + String.valueOf(mode) + " keyid=" + keyid + " index=" + String.valueOf(index));
							// replace an existing view of the same comment, then insert below the title
							for (i=0; i < rl.getChildCount();i++){
								// Rows without a tag or without the key are skipped. Only the
								// first row whose key matches the new item is removed, so the
								// resubmitted comment is not shown twice.
								tmpobjJson = (JSONObject)rl.getChildAt(i).getTag();
								Log.d("SC", "over---here4:" + String.valueOf(cmd) + " mode = " + String.valueOf(mode) + " keyid=" + keyid + " index=" + String.valueOf(index));
								if (tmpobjJson == null){
									
								}else{
									if (!tmpobjJson.has(keyid))
										continue;
									
									if (json.getJSONObject(index).has(keyid) && tmpobjJson.getInt(keyid) == json.getJSONObject(index).getInt(keyid)){
										rl.removeViewAt(i);
										break;
									}
								}
							}
							
							Log.d("SC", "over---here..3:" + String.valueOf(cmd) + " mode = " + String.valueOf(mode) + " keyid=" + keyid + " index=" + String.valueOf(index));
							rl.addView(ll, 1);
						}else{
							rl.addView( ll, rl.getChildCount() );
						}
					}
					
					// bot_scroll is false during the programmatic scroll and true again afterward.
					bot_scroll = false;
					
					if (myScrollView != null){
						ll.requestFocus();
						Rect ScrollBounds = new Rect();
						myScrollView.getHitRect(ScrollBounds);
						if (ll.getLocalVisibleRect(ScrollBounds) == false){
							// The scroll is posted so it runs after the new row is laid out, and
							// it happens only when the row is not already visible.
							myScrollView.post(new Runnable() {
		                        @Override
		                        public void run() {
		                        	myScrollView.smoothScrollTo(0,ll.getTop());
		                        }
							});
						}
						
					}
					
					bot_scroll = true;
					
				}else{
					Log.d("SC", "layer = null");
				}
				
				
				break;
			
			default:
				break;
			}
		} catch (JSONException e) {
		}
			
	}
	
	/**
	 * Scrolls to just below the header when the header is out of view, and keeps bot_scroll false
	 * while doing so, as InsertItems does for new rows.
	 */
	public void doscroll(){
		bot_scroll = false;
		
		if (myScrollView != null){
			TitleView.requestFocus();
			Rect ScrollBounds = new Rect();
			myScrollView.getHitRect(ScrollBounds);
			if (TitleView.getLocalVisibleRect(ScrollBounds) == false){
				myScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                    	myScrollView.smoothScrollTo(0,TitleView.getBottom());
                    }
				});
			}
			
		}
		
		bot_scroll = true;
	}
	
	
	/**
	 * For comment commands, each item's comment_ID widens the known range. For example, IDs 50, 48
	 * and 52 give comment_ID 52 and f_comment_ID 48. Items are marked for appending in modes 0 and
	 * 1; in mode 2 bapp is passed through unchanged.
	 */
	protected boolean onPreprocess(int cmd, View obj, JSONObject jsonObj, boolean bapp){
		
		try {
			if ((cmd == 13) || (cmd == 15)
					){
				if (jsonObj.has("comment_ID")){
					if (comment_ID < jsonObj.getInt("comment_ID"))
						comment_ID = jsonObj.getInt("comment_ID");
					
					if (f_comment_ID == 0)
						f_comment_ID = jsonObj.getInt("comment_ID");
					
					if (f_comment_ID > jsonObj.getInt("comment_ID"))
						f_comment_ID = jsonObj.getInt("comment_ID");
					
					if  (mode == 0){
						if (!bapp){
							bapp = true;
						}
					}
					
					if  (mode == 1){
						if (!bapp){
							bapp = true;
						}
					}
				}
			}
			
		} catch (JSONException e) {
		}		
		
		return bapp;
	}
	

	/**
	 * Builds a row only for commands 13 and 15; for other commands, or when a required field is
	 * missing, it returns null.
	 */
	protected View InsertLayer(int cmd, final JSONObject jsonObj) {
		View ll = null;
		
		try{
			if (cmd == 13 || cmd == 15) {

				// Turns seconds into the largest unit, rounding up at each step. For example, 3700
				// gives ceil(61.67)=62 minutes, then ceil(62/60)=2, shown as "2h"; 45 stays "45
				// seconds".
				double lapse = Double.valueOf(jsonObj.getString("lapse"));
				
				String tlapse = " seconds";
				if (lapse > 60) {
					lapse = Math.ceil(lapse / 60);
					tlapse = "m";
					if (lapse > 60) {
						lapse = Math.ceil(lapse / 60);
						tlapse = "h";
						if (lapse > 24) {
							lapse = Math.ceil(lapse / 24);
							tlapse = "d";
						}
					}
				}
				
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				ll = inflater.inflate(R.layout.news_items, null);
				// The item JSON is the row's tag, which the selection, delete and replace logic
				// read later.
				ll.setTag(jsonObj);
				
				final AQuery aq = new AQuery(ll);	
				
				// long click toggles selection of the user's own comments
				ll.setOnLongClickListener(
						new View.OnLongClickListener() {
		                    @Override
		                    public boolean onLongClick(View arg0) {
		                    	JSONObject tmp_json = (JSONObject) arg0.getTag();
		                    	LinearLayout layout = (LinearLayout) arg0.findViewById(R.id.layoutday);
		                    	
		                    	try {
									// Only the current user's own comments can be selected. Each
									// long click flips "selected" between 0 and 1, changes
									// total_select and the row colour, and shows count_comment
									// while any row is selected.
									if (tmp_json.getString("user_id").equals(userid)){
										Log.d("SC", "1");
										
										if (!tmp_json.has("selected")){
											Log.d("SC", "2");
											tmp_json.put("selected", 0);
										}
										
										if (tmp_json.getInt("selected")==0){
											Log.d("SC", "3");
											tmp_json.put("selected", 1);
											
											total_select++;
											layout.setBackgroundColor(Color.GRAY);
										}else{
											Log.d("SC", "4");
											tmp_json.put("selected", 0);
											
											total_select--;
											layout.setBackgroundColor(Color.WHITE);
										}
										
										if (total_select>0){
											TitleView.findViewById(R.id.count_comment).setVisibility(View.VISIBLE);
										}else{
											TitleView.findViewById(R.id.count_comment).setVisibility(View.GONE);
										}
									}
								} catch (JSONException e) {
								}

								
		                    	// Returning false leaves the long click unconsumed.
		                    	return false;
		                    }
				});
				
				((AQuery) aq.id(R.id.lapse_id)).text(String.valueOf((int) Math.floor(lapse))
						+ tlapse);
				
				BitmapAjaxCallback bm_cb = new BitmapAjaxCallback() {

					@Override
					public void callback(String url, ImageView iv,
							Bitmap bm, AjaxStatus status) {
						if (bm != null)
							iv.setImageBitmap(GLClockDesign.getCirclularBitmap(bm));
					}

				};

				bm_cb.url(jsonObj.getString("profile_url")).animation(-1).ratio(1);
				((AQuery) aq.id(R.id.profile_img)).image(bm_cb);
		
				((AQuery) aq.id(R.id.tv_news)).text(jsonObj.getString("comment_content"));
				
				String htmlText = jsonObj.getString("comment_content");
				SpannableString spannable = new SpannableString(htmlText);
				
				
				int pos=0;
				// set_span_string gets back the position it last returned, and the loop ends when
				// it returns 0.
				do {
					pos = softnetclass.set_span_string(htmlText,spannable,pos);
				} while (pos != 0);
						
				((TextView)ll.findViewById(R.id.tv_news)).setText(spannable);
				
				((AQuery) aq.id(R.id.tv_displayname)).text(
						jsonObj.getString("nickname"));
				
				TextView tv_displayname = (TextView)ll.findViewById(R.id.tv_displayname);
				tv_displayname.setTag(jsonObj);
				// Opens the commenter's profile, with edit set to true only when the commenter is
				// the current user.
				tv_displayname.setOnClickListener(
						new View.OnClickListener() {
		                    @Override
		                    public void onClick(View view) {
		                    	
		                    	JSONObject jsonObj = (JSONObject) view.getTag();

		            			Intent intent = new Intent(context,
		            					UserProfileActivity.class);
		            			
		            			try {
		            				intent.putExtra("userid", userid);
			            			intent.putExtra("profile_id", jsonObj.getString("user_id"));	
			            			if (jsonObj.getString("user_id").equals(userid))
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
				
				
			}
		
		}catch(JSONException e){
			
		}
		
		return ll;
	}
	
	
	/**
	 * Reaching the bottom of the comments loads older ones (mode 2), or loads from the start (mode
	 * 0) when no comment has arrived yet.
	 */
	protected void onReachBottom(int cmd){
		if (cmd == 13){
			if (comment_ID == 0){
	            mode = 0;
			}else{
	            mode = 2;
			}
			
		}else{
			super.onReachBottom(cmd);
		}
	}

	protected void onPreAction(int cmd, View obj, JSONArray jso) {
		switch (cmd) {
		case 62:
			// The search result is kept here so onPostAction can send it when the command
			// finishes.
			softnetclass.jarray = jso;
			break;
		default:
			break;
		}

	}
	
	protected void onPostAction(int cmd, final View obj, boolean bapp) {
		switch (cmd) {
		case 101:
			
			showMsg("Saved!");
			break;
			
		case 21:
			// Removes one selected row at a time and rescans from the start, because removing a
			// view shifts the later indices. If a pass finds none, total_select is set to 0 to end
			// the loop.
			while (total_select > 0){
				boolean found = false;
				for (int i=0; i < rl.getChildCount();i++){
					JSONObject jsonObj = (JSONObject)rl.getChildAt(i).getTag();
					if (jsonObj == null) {
						
					}else{
						try {
							if (jsonObj.has("selected")){
								if (jsonObj.getInt("selected") == 1){
									Log.d("SC", "over---here4:" + String.valueOf(cmd) + " comment_ID = " + jsonObj.getString("comment_ID") + " keyid=" + keyid);
									rl.removeViewAt(i);
									total_select--;
									found = true;
									break;
								}
							}
						} catch (JSONException e) {
						}
					}

				}
				if (!found)
					total_select = 0;
			}
			TitleView.findViewById(R.id.count_comment).setBackgroundResource(R.drawable.button_bg_transparent);
			TitleView.findViewById(R.id.count_comment).setVisibility(View.GONE);
			break;
			
		case 12:	//get posts details view
			// After the post details arrive, switches the list to comments (13) and starts the
			// first comment load. If do_server_action refuses, a busy message is shown.
			if (!get_profile){
				list_type = 13;
				
				get_profile = true;
				bfirst_loaded = false;
				if (!do_server_action(list_type,null,null)){
					showMsg("process busy!");
				}			
			}
			break;
			
			
		case 62:
			if (softnetclass.jarray != null) {

				send_message(62, obj, null);

			}

			break;
			
		default:
			break;
		}

		super.onPostAction(cmd, obj, bapp);
		
		// Resets keyid after the base handling, because comment commands set it to "comment_ID".
		keyid = "id";

	}
	
	/**
	 * init_cmd 12 makes the first load fetch the post details; comments follow from onPostAction.
	 */
	public PostDetail(Context ncontext, View mv, String auserid, String nearby_svr){
		super(ncontext, mv, (MyScrollView)mv.findViewById(R.id.fragment_scroll_id)
		, (LinearLayout)mv.findViewById(R.id.big_frame)
		, auserid, "id", true, true, true);
		
		softnetclass = new BravivexClass(ncontext,false,this);
		softnetclass.ignore_detail = true;
		
		init_cmd = 12;
		top_scroll = false;
		hide_title = false;
		
		this.nearby_svr = nearby_svr;
		
	}
	
	
}
