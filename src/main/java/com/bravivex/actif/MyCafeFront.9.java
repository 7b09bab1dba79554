package com.bravivex.actif;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.FileAsync;
import com.bravivex.lib.baseScroller;
import com.ixremex.lib.BravivexClass;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCafeFront extends baseScroller {

	private String regid;
	public View viewloading = null;// loading view
	public int list_style = 0;

	private LinearLayout hrl = null; // horizontal layout
	public LinearLayout hrl2 = null; // horizontal layout	
	public int viewWidth = 100; // base width of horizontal items
	private String atag = "myCafeFront";

	public View ClockView = null;
	public boolean solat_time_enabled = false;
	private double venue_lng = 0, venue_lat = 0;
	
	public int tag = 0;
	
	private int my_user_member_status=0;

	public BravivexClass softnetclass;
	private FileAsync fileAsync;
	private DatabaseHandler mOpenHelper;

	@Override
	protected void InsertItems(int cmd, final View obj, final JSONArray json,
			final int index) {
		JSONObject jso=null;
		switch(cmd){
		case 1: //like
			try {
				softnetclass.setLike(obj, json.getJSONObject(index));
			} catch (JSONException e) {
				Log.d("SC", "BravivexClass.POST_LIKE="+e.getMessage());
			}
			break;
		case 6: //venue profile
			try {
				if (json.length() > 0) {
					jso = json.getJSONObject(0);
					send_message(6, 1, 0, jso);
					my_user_member_status = jso.getInt("member_status");
					if (jso.has("icnum")) {
						mOpenHelper.save_meta_data("profile_ic", userid, jso.optString("icnum"));
					}
					String locality = jso.optString("locality");
					String address = locality.length() > 0 && jso.optString("city").length() > 0
							? locality + ", " + jso.optString("city") : jso.optString("city");
					String.format("%6.02f km", Double.valueOf(jso.getDouble("distance"))).trim();
					jso.optString("venue_desc");
					address.length();
					send_message(88, null, null);
					mOpenHelper.save_meta_data("venue", "def_json", jso.toString());
					if (jso.has("backgnd_url")) {
						String backgnd_url = jso.optString("backgnd_url");
						Log.d("backgnd_1", backgnd_url);
						if (backgnd_url.equals("null")) {
							if (jso.has("backgnd")) {
								String backgnd = jso.optString("backgnd");
								Log.d("backgnd_2", backgnd);
								if (!backgnd.equals("post_ID=0")) {
									backgnd.length();
								}
							}
						} else if (backgnd_url.length() > 0) {
							Log.d("backgnd_3", backgnd_url);
						}
					}
					if (jso.has("url_link")) {
						String url_link = jso.optString("url_link");
						Log.d("img", "venue profile:" + url_link);
						url_link.length();
					}
					if (jso.has("url_link")) {
						mOpenHelper.save_meta_data("venue_profile", "logo_profile", "/profile/venue_profile.png");
						fileAsync.do_svr_action("tag", "venue_profile", jso.optString("url_link"),
								"/profile/venue_profile.png", "logo_profile", "2017-01-01");
					}
					if (jso.has("imp_dates")) {
						jso.getJSONArray("imp_dates");
					}
					jso.has("distance");
					if (jso.has("lat")) {
						venue_lat = jso.optDouble("lat");
					}
					if (jso.has("lng")) {
						venue_lng = jso.optDouble("lng");
					}
				}
			} catch (JSONException e) {
				// ignore malformed response
			}
			break;
		case 8: //delete post
			if (list_style == 0) {
				JSONObject json_obj = (JSONObject) obj.getTag();
				mOpenHelper.delete_post(json_obj);
			}
			rl.removeView(obj);
			break;
		case 9: //edit post
			try {
				jso = json.getJSONObject(index);
				String post_title = jso.getString("post_title");
				AQuery aq = new AQuery(obj);
				aq.id(R.id.caption_id).text(post_title);
				//===set span title switch
				if (post_title.length() > 0) {
					String splainText = post_title;
					SpannableString spannablestr = new SpannableString(
							splainText);
					boolean loop = true;
					int start_index = 0;
					while (loop) {
						start_index = softnetclass.set_span_string(
								splainText, spannablestr, start_index);
						if (start_index == 0) {
							loop = false;
						}
					}
					((TextView) obj.findViewById(R.id.caption_id)).setText(spannablestr);
				}// === end of set span title switch
				String post_content = jso.getString("post_content");
				if (post_content.length() > 0) {
					obj.findViewById(R.id.content_id).setVisibility(
							View.VISIBLE);
					aq.id(R.id.content_txt).text(
							jso.getString("post_content"));
					//====== set span post_content switch					
					String splainText = jso.getString("post_content");
					SpannableString spannablestr = new SpannableString(
							splainText);
					boolean loop = true;
					int start_index = 0;
					while (loop) {
						start_index = softnetclass.set_span_string(
								splainText, spannablestr, start_index);
						if (start_index == 0) {
							loop = false;
						}
					}
					((TextView) obj.findViewById(R.id.content_txt)).setText(spannablestr);
					//====== end of set span post_content switch					
				} else {
					obj.findViewById(R.id.content_id).setVisibility(
							View.GONE);
				}
				String target_id = jso.optString("target_id");
				if (target_id.equals("2")) {
					obj.findViewById(R.id.target_profile).setVisibility(
							View.VISIBLE);
					aq.id(R.id.target_profile_img)
					.progress(null)
					.image(jso.getString("target_url"), true,
							true, 200, 0, null,
							AQuery.FADE_IN,
							AQuery.RATIO_PRESERVE);
					aq.id(R.id.target_profile_name).text(
							jso.getString("target_nickname"));
					aq.id(R.id.target_user_login).text(
							"@"+jso.getString("target_user_login"));

				}else{
					obj.findViewById(R.id.target_profile).setVisibility(
							View.GONE);
				}				
				JSONObject json_obj = (JSONObject) obj.getTag();
				json_obj.put("post_content", jso.getString("post_content"));
				json_obj.put("post_title", jso.getString("post_title"));
				json_obj.put("target_id", jso.getString("target_id"));
				json_obj.put("target_nickname", jso
						.getString("target_nickname"));
				json_obj.put("target_url", jso.getString("target_url"));
				json_obj.put("target_user_login", jso
						.getString("target_user_login"));	
				if(json_obj!=null){
					mOpenHelper.update_content(json_obj);
				}
			} catch (JSONException e) {
				// ignore malformed response
			}			
			break;
		case 10: //rating
			{
				AQuery aq = new AQuery(obj);
				JSONObject json_obj = (JSONObject) obj.getTag();
				try {
					jso = json.getJSONObject(index);
					json_obj.put("myrating", jso.getDouble("myrating"));
					json_obj.put("rating", jso.getDouble("rating"));
					json_obj.put("total_rating", jso.getInt("total_rating"));
					aq.id(R.id.tv_total_rating).text(json_obj.getString("total_rating"));
					aq.id(R.id.tv_rating_value).text(
							String.format("%.2f", json_obj.getDouble("rating")));
					((RatingBar) obj.findViewById(R.id.ratingBar1))
					.setRating((float) json_obj.getDouble("rating"));
				} catch (JSONException e) {
					// ignore malformed response
				}
			}
			break;
		case 16: //venue list
			if (mode == 0 || mode == 2) {
				if (index == 1) {
					if (ClockView == null && solat_time_enabled && ClockView != null) {
						LinearLayout ll = (LinearLayout) (TitleView
								.findViewById(R.id.event_list_buttons0));
						ll.addView(ClockView);
					}
					View v = null;
					v = InsertAdmobAds();
					if (v != null) {
						if (mode == 2) {
							if (BottomView!= null) {
								if (rl.getChildCount() > 0) {
									rl.addView(v, rl.getChildCount() - 1);
								} else {
									rl.addView(v, rl.getChildCount());
								}
							} else {
								rl.addView(v, rl.getChildCount());
							}
						}else {		
							if (BottomView != null) {
								if (rl.getChildCount() > 0) {
									rl.addView(v, rl.getChildCount() - 1);
								} else {
									rl.addView(v, rl.getChildCount());
								}
							} else {
								rl.addView(v, rl.getChildCount());
							}
						}
					}
				}
			}  
			super.InsertItems(cmd, obj, json, index);
			break;		
		case 19: //follow
			try {
				AQuery aq = new AQuery(obj);
				boolean isFollow = json.getJSONObject(index).getBoolean(
						"isfollowing");
				Button bt_follow = (Button) obj.findViewById(R.id.follow_id);
				if (isFollow) {
					bt_follow
					.setBackgroundResource(R.drawable.button_bg_highlight);
					bt_follow.setText("FOLLOWING");
					JSONObject tag = (JSONObject) obj.getTag();
					tag.put("isfollowing", true);
				} else {
					bt_follow
					.setBackgroundResource(R.drawable.button_bg_transparent);
					bt_follow.setText("+FOLLOW");
					JSONObject tag = (JSONObject) obj.getTag();
					tag.put("isfollowing", false);
				}
			} catch (JSONException e) {
				// ignore malformed response
			}
			break;
		case 20: //feed notification
			try {
				jso = json.getJSONObject(index);
				int cmd_num=jso.optInt("cmd");
				switch(cmd_num){
				case 100:
					insertLayerList1(json,index);
					break;				
				case 200:
					insertEvent(jso);
					Log.d("post", jso.toString());
					break;			
				case 300: //sign in
					InsertSignIn();
					break;
				case 1000: //activation state
					Log.d("post", "nearby:1000"+jso.toString());
					if(jso.has("activate")){
						int activate=jso.optInt("activate");	
						if(activate==1){
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putInt("activate", activate);
							String point_label = prefs.getString("point_value_section","point_val");
							editor.putFloat(point_label, 501L);

							mOpenHelper.updateActivateOk("YES");


							editor.commit();

							boolean canAccessExternalSd =true;
							if(Build.VERSION.SDK_INT >= 23)
							{
								canAccessExternalSd = (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
										== PackageManager.PERMISSION_GRANTED);
							}

							if(canAccessExternalSd) {
								String appUid=encode64(userid);
								FileOutputStream fos;
								try {
									fos = new FileOutputStream(Environment
											.getExternalStorageDirectory()
											.getAbsolutePath()
											+ "/com.bravivex.actif/MyData.txt");
									fos.write(appUid.getBytes());
									fos.close();
								} catch (IOException e) {
									// ignore write failure
								}
							}
						}else{ // activate flag is 0
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putInt("activate", activate);
							String point_label = prefs.getString("point_value_section","point_val");
							editor.putFloat(point_label, 0L);

							mOpenHelper.updateActivateOk("NO");


							editor.commit();

							boolean canAccessExternalSd =true;
							if(Build.VERSION.SDK_INT >= 23)
							{
								canAccessExternalSd = (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
										== PackageManager.PERMISSION_GRANTED);
							}

							if(canAccessExternalSd) {
								String appUid=encode64(userid);
								FileOutputStream fos;
								try {
									fos = new FileOutputStream(Environment
											.getExternalStorageDirectory()
											.getAbsolutePath()
											+ "/com.bravivex.actif/MyData.txt");
									fos.write(appUid.getBytes());
									fos.close();
								} catch (IOException e) {
									// ignore write failure
								}
							}

						}
					}
					break;
				}		

			} catch (JSONException e) {
				// ignore malformed response
			}
			break;
		case 22: //bookmark
			try {
				JSONObject tag = (JSONObject) obj.getTag();
				boolean isBookmark = json.getJSONObject(index).getBoolean(
				"isbookmark");
				Button bt_bookmark = (Button) obj.findViewById(R.id.bookmark_id);
				if (isBookmark) {
					bt_bookmark.setBackgroundResource(R.drawable.button_bg_highlight);

					if (tag.getInt("member_status") == 3)
						bt_bookmark.setText("BLOCKED");
					else if (tag.getInt("member_status") == 2)
						bt_bookmark.setText("ADMIN");
					else
						bt_bookmark.setText("BOOKMARKED");

					tag.put("isbookmark", true);
				} else {
					bt_bookmark.setBackgroundResource(R.drawable.button_bg_transparent_grey);
					bt_bookmark.setText("+BOOKMARK");
					tag.put("isbookmark", false);
				}
			} catch (JSONException e) {
				// ignore malformed response
			}
			break;
		case 34:
		case 54:
			try {
				update_layer(cmd, obj, json.getJSONObject(index));
			} catch (JSONException e) {
				// ignore malformed response
			}
			break;
		case 39: //notification action
			try {
				jso = json.getJSONObject(index);
				int notify_type = 0;
				if (jso.has("notify_type")) {
					notify_type = jso.getInt("notify_type");
				}
				int action_id = jso.getInt("action_id");
				JSONObject json_obj = (JSONObject) obj.getTag();
				switch (action_id) {
				case 1:
				case 4:
					((Button) obj.findViewById(R.id.accept_button))
					.setBackgroundResource(R.drawable.button_bg_highlight);
					json_obj.put("action_id", action_id);
					break;
				case 2:
				case 6:
					((Button) obj.findViewById(R.id.reject_button))
					.setBackgroundResource(R.drawable.button_bg_highlight);
					json_obj.put("action_id", action_id);
					break;
				case 3:
					((Button) obj.findViewById(R.id.block_button))
					.setBackgroundResource(R.drawable.button_bg_highlight);
					json_obj.put("action_id", action_id);
					if (notify_type == 5000) { //cancelled booking
						Button accept_btn = (Button) obj.findViewById(R.id.accept_button);
						accept_btn.setBackgroundResource(R.drawable.button_bg_highlight);
						accept_btn.setText("Canceled");
					}
					break;
				case 5:
					((Button) obj.findViewById(R.id.block_button))
					.setBackgroundResource(R.drawable.button_bg_highlight);
					json_obj.put("action_id", action_id);
					break;
				}
			} catch (JSONException e) {
				// ignore malformed response
			}
			break;
		case 43:
			update_nearby(obj);
			break;
		case 47: //menu
			{
				AQuery aq = new AQuery(obj);
				try {				
					JSONObject json_obj = (JSONObject) obj.getTag();			
					json_obj.put("name", json.getJSONObject(index).optString("name"));
					json_obj.put("menu_desc", json.getJSONObject(index).optString("menu_desc"));
					json_obj.put("menu_category", json.getJSONObject(index).optString("menu_category"));
					json_obj.put("sub_category", json.getJSONObject(index).optString("sub_category"));
					json_obj.put("price_unit", json.getJSONObject(index).optString("price_unit"));
					String strPrice= String.format(json_obj
							.getString("currency_format"), json_obj
							.getDouble("price_unit"));
					aq.id(R.id.price_unit).text(json_obj.getString("currency")+" "+strPrice);
					aq.id(R.id.profile_name).text(json_obj.optString("name"));

					aq.id(R.id.menu_desc).text(json_obj.optString("menu_desc"));
				} catch (JSONException e) {
					// ignore malformed response
				}
			}
			break;
		case 61:
			try {				
				send_message(61, null, json.getJSONObject(index));
			} catch (JSONException e) {
				// ignore malformed response
			}
			break;
		case 69: //make public
			try {
				if (json.getJSONObject(index).optInt("STATUS") == 1) {
					((Button) obj.findViewById(R.id.make_public_id)).setVisibility(View.GONE);
					((Button) obj.findViewById(R.id.remove_id)).setVisibility(View.GONE);
					((Button) obj.findViewById(R.id.edit_id)).setVisibility(View.GONE);
					((Button) obj.findViewById(R.id.report_id)).setVisibility(View.VISIBLE);
					((Button) obj.findViewById(R.id.bookmark_id)).setVisibility(View.VISIBLE);
					((Button) obj.findViewById(R.id.post_id)).setVisibility(View.GONE);
					((Button) obj.findViewById(R.id.order_id)).setVisibility(View.GONE);
					((JSONObject) obj.getTag()).put("public_status", "PUBLIC");
					((JSONObject) obj.getTag()).put("public_status", "PUBLIC");
				} else {
					showMsg("Not Allowed!");
				}
			} catch (JSONException e) {
				// ignore malformed response
			}
			break;
		case 70: //remove
			try {
				if (json.getJSONObject(index).optInt("STATUS") == 1) {
					hrl2.removeView(obj);
				} else {
					showMsg("Not Allowed!");
				}
			} catch (JSONException e) {
				// ignore malformed response
			}
			break;
		case 100:
			try {
				View v = add_doctor_layer(json.getJSONObject(index));
				if (v != null) {
					v.setLayoutParams(new ViewGroup.LayoutParams(viewWidth * 3,
							ViewGroup.LayoutParams.WRAP_CONTENT));
					hrl.addView(v);
				}
			} catch (JSONException e) {
				// ignore malformed response
			}
			break;
		case 133:
			try {
				send_message(cmd, 0, 0, json.getJSONObject(index));
			} catch (JSONException e) {
				// ignore malformed response
			}
			break;
		case 306: //subscribe page
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				try {
					intent.setData(Uri.parse("https://www.shop.example/index.php?force=1&side_id=id_subscribe&login_session="
							+ json.getJSONObject(index).optString("login_session")));
					context.startActivity(intent);
				} catch (JSONException e) {
					// ignore malformed response
				}
			}
			break;
		case 1000: //registration
			try {
				jso = json.getJSONObject(0);
				if (jso.getString("STATUS").equals("OK")) {
					Log.d("WS", jso.toString(4));
					storeRegistrationId(regid, jso);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d("WS", e.getMessage());
			}
			break;
		case 7000: //queue
			try {
				jso=json.getJSONObject(index);		
				if(obj!=null){
					View v=(View)obj.getTag();
					JSONObject order_obj=(JSONObject)v.getTag();
					int queue_busy=order_obj.getInt("queue_busy");
					Log.d(atag, "7000("+index+") queue_busy:["+queue_busy+"]"+jso.toString());
					order_obj.put("queue_busy",0);
					if(obj!=null){
						Button reject_button=(Button)obj.findViewById(R.id.reject_button);	
						reject_button.setBackgroundResource(R.drawable.button_bg_transparent);		
						if(jso.has("folder_ready")){
							int queue_status=jso.getInt("folder_ready");
							if(queue_status==1){  //folder ready
								order_obj.put("queue_done",1);	
								if(jso.has("queueno")){
									String queueno=jso.optString("queueno");
									String alias=jso.getString("alias");
									String alias_number=jso.getString("alias_num");
									if(alias.length()>0){
										queueno=alias+queueno.substring(alias_number.length());
									}
									reject_button.setText(queueno);	
								}else{
									LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
									viewloading=li.inflate(R.layout.loading, null);				
									rl.addView(viewloading,2);
								}
								View block_button=v.findViewById(R.id.block_button);
								block_button.setVisibility(View.GONE);
							}else{
								showMsg("Folder not Ready!");
							}
						}

					}		

				}

			} catch (JSONException e) {
				// ignore malformed response
			}
			break;
		case 20004:  //nearby
			try {
				JSONObject jObj= json.getJSONObject(index);
				View ll  = add_nearby(jObj);
				if(ll!=null){
					mOpenHelper.add_venue(jObj,"nearby");
					ll.setLayoutParams(new ViewGroup.LayoutParams(viewWidth*3,viewWidth));
					hrl2.addView(ll);
				}


			} catch (JSONException e) {
				// ignore malformed response
			}			
			break;		
		default:
			break;
		}

	}
	
	
}
