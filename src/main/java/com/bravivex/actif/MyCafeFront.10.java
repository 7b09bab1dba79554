package com.bravivex.actif;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.baseScroller;
import com.ixremex.lib.CafeActivity;
import com.ixremex.lib.EventListActivity;
import com.ixremex.lib.GLClockDesign;
import com.ixremex.lib.OrderActivity;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCafeFront extends baseScroller   {

	public View viewloading = null;
	public JSONArray apptlist = null;

	public String venueid = "";
	private int id = 0;


	public View queue_service_layout = null;
	public View ClockView = null;
	public boolean login_ok = false;

	public int tag = 0;
	Dialog queue_dialog = null;
	private DatabaseHandler mOpenHelper;

	public View add_nearby(JSONObject item) {
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = mInflater.inflate(R.layout.mycafe_grid5, null);
		view.setTag(item);
		update_nearby(view);
		return view;
	}

	public void NavigateRoute( double toLat, double toLon ) {
		String url = String.format(Locale.ENGLISH,
				"http://maps.google.com/maps?&daddr=%f,%f (%s)",
				toLat, toLon, "");
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri
				.parse(url));

		intent.setClassName("com.google.android.apps.maps",
				"com.google.android.maps.MapsActivity");
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException ex) {

			try {
				Intent unrestrictedIntent = new Intent(
						android.content.Intent.ACTION_VIEW, Uri.parse(url));
				context.startActivity(unrestrictedIntent);
			} catch (ActivityNotFoundException innerEx) {
				Toast.makeText(context,
						"Please install a maps application", Toast.LENGTH_LONG)
						.show();
			}
		}
	}
	void update_nearby(final View ll) {
		JSONObject jo = (JSONObject) ll.getTag();
		try {

			if(jo.optString("public_status").equals("PUBLIC")) {
				ll.findViewById(R.id.make_public_id).setVisibility(View.GONE);
				ll.findViewById(R.id.remove_id).setVisibility(View.GONE);
			}
			ll.findViewById(R.id.edit_id).setVisibility(View.GONE);
			ll.findViewById(R.id.order_id).setVisibility(View.GONE);
			ll.findViewById(R.id.post_id).setVisibility(View.GONE);

			if(jo.has("app_service")){
				String app_service2 = jo.optString("app_service");
				MixedArray mixedArray = Pherialize.unserialize(app_service2).toArray();

				for(int i=0; i < mixedArray.size(); i++){

					MixedArray mixedArray3 = (MixedArray)mixedArray.getArray(i);
					if(mixedArray3.containsKey("servicename")){
						Log.d("nearby_queue","service:" + mixedArray3.getString("servicename"));
					}

					if(mixedArray3.containsKey("meta_data")){
						MixedArray mixedArray2 = Pherialize.unserialize(mixedArray3.getString("meta_data")).toArray();
						if(mixedArray2.containsKey("nearby_only")){
							// distance is in miles; the queue button shows only within 0.4 km
							if(mixedArray2.getString("nearby_only").equals("1") && (Float.valueOf(jo.optString("distance")) * 1.609344f <= 0.4f)) {
								ll.findViewById(R.id.post_id).setVisibility(View.VISIBLE);
								((Button)ll.findViewById(R.id.post_id)).setText("Get Queue");
								Log.d("nearby_queue","visible:true");
							}
						}
						Log.d("nearby_queue","meta_data:" + mixedArray2.toString());
					}
				}

				Log.d("nearby_queue",app_service2);
			}

			final boolean isbookmark = jo.getBoolean("isbookmark");
			final int member_status = jo.getInt("member_status");
			int ongoing_event = jo.optInt("ongoing_event");
			if(ongoing_event == 0){

				((TextView)ll.findViewById(R.id.ongoing_event)).setTextColor(Color.rgb(64,64,64));
			}
			((TextView)ll.findViewById(R.id.ongoing_event)).setText(String.valueOf(ongoing_event));
			((TextView)ll.findViewById(R.id.ongoing_event)).setVisibility(View.GONE);
			int future_event = jo.optInt("future_event");

			((TextView)ll.findViewById(R.id.future_event)).setText(String.valueOf(future_event));
			((TextView)ll.findViewById(R.id.future_event)).setVisibility(View.GONE);

			if(jo.has("doc_listing")){
				if(jo.optInt("doc_listing") == 1){

					((TextView)ll.findViewById(R.id.ongoing_event)).setVisibility(View.GONE);
					((TextView)ll.findViewById(R.id.future_event)).setVisibility(View.GONE);
					((Button)ll.findViewById(R.id.report_id)).setText("Set Default");
				}
			}
			((Button)ll.findViewById(R.id.report_id)).setVisibility(View.GONE);

			((TextView)ll.findViewById(R.id.ongoing_event)).setTag(jo);
			((TextView)ll.findViewById(R.id.ongoing_event)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					JSONObject jo = (JSONObject)v.getTag();

					Intent intent = new Intent(context, CafeActivity.class);
					intent.putExtra("userid", userid);
					intent.putExtra("ads_enabled", false);
					intent.putExtra("venue_type_id", jo.optInt("venue_type_id"));

					if(!jo.optString("public_status").equals("PUBLIC"))
						intent.putExtra("edit_enabled", true);
					intent.putExtra("venueid", jo.optString("venueid"));
					context.startActivity(intent);
				}
			});
			((TextView)ll.findViewById(R.id.future_event)).setTag(jo);
			((TextView)ll.findViewById(R.id.future_event)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {

						JSONObject jo = (JSONObject)v.getTag();
						Intent intent = new Intent(context, EventListActivity.class);

						boolean isbookmark = jo.getBoolean("isbookmark");
						int member_status = jo.getInt("member_status");
						intent.putExtra("camera", false);
						if (isbookmark && (member_status==2)) {
							intent.putExtra("readonly", false);
						} else {
							intent.putExtra("readonly", true);
						}

						intent.putExtra("lat", mCurrentLocation.getLatitude());
						intent.putExtra("lng", mCurrentLocation.getLongitude());
						intent.putExtra("userid", userid);
						intent.putExtra("venueid", jo.getString("venueid"));
						intent.putExtra("venue_name", jo.getString("name"));
						context.startActivity(intent);
					} catch (JSONException e) {

					}
				}
			});

			if(jo.getString("public_status").equals("PUBLIC") &&  jo.has("venue_type_id")){
				int venuetype_id = jo.getInt("venue_type_id");
			}

			((View)ll.findViewById(R.id.order_id)).setTag(ll);
			((View)ll.findViewById(R.id.order_id)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(bloading || !data_loaded){
						showMsg("Busy!");
						return;
					}
					JSONObject jo = (JSONObject)((View)v.getTag()).getTag();

					if(login_ok) {
						Intent intent = new Intent(context, OrderActivity.class);
						intent.putExtra("userid", userid);
						intent.putExtra("profile_id", userid);
						intent.putExtra("venueid",  jo.optString("venueid"));
						context.startActivity(intent);
					}else
						showMsg("Please Sign-in!");
				}
			});

			if (jo.getString("user_id").equals(userid) && !jo.getString("public_status").equals("PUBLIC")) {
				ll.findViewById(R.id.bookmark_id).setVisibility(View.GONE);
				ll.findViewById(R.id.report_id).setVisibility(View.GONE);
				ll.findViewById(R.id.make_public_id).setVisibility(View.VISIBLE);
				ll.findViewById(R.id.make_public_id).setTag(ll);
				ll.findViewById(R.id.make_public_id).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(bloading || !data_loaded){
							showMsg("Busy!");
							return;
						}
						View ll = (View)v.getTag();
						v.setBackgroundResource(R.drawable.button_bg_highlight);
						JSONObject jo = (JSONObject) ll.getTag();
						do_server_action(69,ll,null);
					}
				});
				ll.findViewById(R.id.remove_id).setVisibility(View.VISIBLE);
				ll.findViewById(R.id.remove_id).setTag(ll);
				ll.findViewById(R.id.remove_id).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						if(bloading || !data_loaded){
							showMsg("Busy!");
							return;
						}

						View ll = (View)v.getTag();
						v.setBackgroundResource(R.drawable.button_bg_highlight);
						JSONObject jo = (JSONObject) ll.getTag();
						do_server_action(70,ll,null);
					}
				});
			}



			((View)ll).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					JSONObject jo = (JSONObject)v.getTag();

					if(login_ok) {
						Intent intent = new Intent(context, CafeActivity.class);
						intent.putExtra("userid", userid);
						intent.putExtra("ads_enabled", false);
						intent.putExtra("venue_type_id", jo.optInt("venue_type_id"));

						if(!jo.optString("public_status").equals("PUBLIC"))
							intent.putExtra("edit_enabled", true);

						intent.putExtra("venueid", jo.optString("venueid"));
						context.startActivity(intent);
					}else
						showMsg("Please Sign-in!");
				}
			});

			String url_link = jo.optString("url_link");
			AQuery laq = new AQuery(ll);
			Button postbtn = (Button) ll.findViewById(R.id.post_id);
			postbtn.setTag(ll);
			postbtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					JSONObject jo = (JSONObject) ((View)v.getTag()).getTag();
					if(jo.has("with_appt")){
						send_message(806,null,null);
					}else{
						getQueueServices(jo);
					}
				}
			});

			if(jo.has("appt_data")){

				JSONArray jsA = jo.getJSONArray("appt_data");
				apptlist = jsA;

				for(int k=0;k < (jsA.length());k++){
					try {

						JSONObject jsorderitem =  jsA.getJSONObject(k);
						Log.d("appt_data","appt_def:" + jsorderitem.toString());



					} catch (JSONException e) {

					}
				}

			}

			Button btn_bookmark = (Button) ll.findViewById(R.id.bookmark_id);

			if (isbookmark) {
				btn_bookmark
						.setBackgroundResource(R.drawable.button_bg_highlight);
				if(member_status==4)
					btn_bookmark.setText("MEMBER");
				else if(member_status==3)
					btn_bookmark.setText("BLOCKED");
				else if(member_status==2)
					btn_bookmark.setText("ADMIN");
				else
					btn_bookmark.setText("BOOKMARKED");
			} else {
				btn_bookmark
						.setBackgroundResource(R.drawable.button_bg_transparent_grey);
				btn_bookmark.setText("+BOOKMARK");
			}
			btn_bookmark.setTag(ll);
			btn_bookmark.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View view) {

					if(!data_loaded)return;
					try {
						View ll = (View)view.getTag();
						JSONObject item = (JSONObject)ll.getTag();

						if(!login_ok){
							showMsg("Please Sign-in!");
							return;
						}
						if(item.getInt("member_status")==0){
							view.setBackgroundColor(Color.rgb(0, 255, 0));
							if(!do_svr_action(22, ll, null,true))
								showMsg("process busy!");
						}
					} catch (JSONException e) {
						Log.d("MM", e.getMessage());
					}
				}});


			Button btn_report = (Button) ll.findViewById(R.id.report_id);

			btn_report.setTag(ll);
			btn_report.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View view) {
					if(bloading || !data_loaded){
						return;
					}


					final View ll = (View)view.getTag();
					final JSONObject jso = (JSONObject) ll.getTag();
					boolean doc = false;

					if(jso.has("doc_listing") && login_ok){
						final int doc_listing = jso.optInt("doc_listing");
						if(doc_listing == 1){
							doc = true;
							new AlertDialog.Builder(context)
									.setMessage("Set Default Venue?")
									.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
										@Override
										public void onClick(DialogInterface dialog, int whichButton){
											mOpenHelper.save_meta_data("venue","default",jso.optString("venueid"));
											mOpenHelper.save_meta_data("front_venue",jso.optString("venueid"),"1");
											venueid = jso.optString("venueid");
											if(ClockView == null)
												doRestart(context);
											else{
												if(!do_svr_action(6, null, null, true))
													showMsg("process busy!");
											}

										}
									})
									.setNegativeButton("No", null)
									.show();

						}
					} else {
						showMsg("Please SignUp!");
					}
					if(!doc) {
						if(login_ok)
							reportVenue(ll);
						else
							showMsg("Please SignUp!");
					}
				}});

			String Name = jo.optString("name");

			((AQuery) laq.id(R.id.tv_file_desc)).text(Name);

			String city = jo.optString("locality");
			if(city.length() > 0  && jo.optString("city").length() > 0 )
				city += ", " + jo.optString("city");
			else
				city = jo.optString("city");

			if(city.length() > 0 ) {
				((AQuery) laq.id(R.id.tv_location)).text(city);
				((TextView)ll.findViewById(R.id.tv_location)).setVisibility(View.VISIBLE);
			}else {
				((TextView)ll.findViewById(R.id.tv_location)).setVisibility(View.GONE);
			}

			if(jo.optString("venue_desc").length() == 0)
				((TextView)ll.findViewById(R.id.tv_desc)).setVisibility(View.GONE);
			else {
				((AQuery) laq.id(R.id.tv_desc)).text(jo.optString("venue_desc"));
				((TextView) ll.findViewById(R.id.tv_desc)).setVisibility(View.VISIBLE);
			}
			String distance = String.format("%.2f km",Float.valueOf(jo.optString("distance"))* 1.609344);
			((AQuery) laq.id(R.id.tv_distance)).text(distance);

			BitmapAjaxCallback bmcb = new BitmapAjaxCallback() {
				@Override
				public void callback(String url, ImageView iv, Bitmap bm,
									 AjaxStatus status) {

					if (bm != null) {

						iv.setImageBitmap( GLClockDesign.getCirclularBitmap(bm));
					}
				}
			};
			bmcb.url(url_link).animation(-1).ratio(1);
			((AQuery) laq.id(R.id.mosque_image)).image(bmcb);

		} catch (JSONException e) {

		}

	}

	void getQueueServices(final JSONObject jso){

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Queue Services");

		final LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		queue_service_layout = mInflater.inflate(R.layout.queue_service_layout, null);
		if(jso.has("app_service")){
			String app_service2 = jso.optString("app_service");
			MixedArray mixedArray = Pherialize.unserialize(app_service2).toArray();
			for(int i=0; i < mixedArray.size(); i++){

				MixedArray mixedArray3 = (MixedArray)mixedArray.getArray(i);
				if(mixedArray3.containsKey("servicename")){
					Log.d("nearby_queue","service:" + mixedArray3.getString("servicename"));

					if(mixedArray3.containsKey("meta_data")){

						View item = mInflater.inflate(R.layout.queue_service_item, null);
						((TextView)item.findViewById(R.id.notify_display)).setText(String.format("%c", (char)(97 + i)).toUpperCase());
						item.setTag(mixedArray3);

						item.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								MixedArray mixedArray3 = (MixedArray)v.getTag();

								if(mixedArray3 != null) {

									MixedArray mixedArray2 = Pherialize.unserialize(mixedArray3.getString("meta_data")).toArray();
									MixedArray mixed = new MixedArray();
									mixed.put("cmd", 100);
									mixed.put("venueid", jso.optString("venueid"));
									mixed.put("userid", userid);
									mixed.put("servicename",mixedArray3.getString("servicename"));
									if (mixedArray2.containsKey("printerid"))
										mixed.put("printerid", mixedArray2.getString("printerid"));

									String serialised_service = Pherialize.serialize(mixed);
									try {
										serialised_service = URLEncoder.encode(serialised_service, "UTF-8");
									}
									catch (UnsupportedEncodingException e) {
									}


									querystr = "id="+String.valueOf(7000)+"&meta_data=" + serialised_service;
									do_svr_action(7000, null, null, true);
									viewloading = mInflater.inflate(R.layout.loading, null);
									rl.addView(viewloading, 2);
								}
								queue_dialog.dismiss();
								queue_dialog = null;
								queue_service_layout = null;
								return true;
							}
						});

						AQuery alnq = new AQuery(item);
						((AQuery)alnq.id(R.id.service_id)).text(mixedArray3.getString("service_desc") );
						((AQuery)alnq.id(R.id.service_desc)).text("");
						((AQuery)alnq.id(R.id.department_id)).text(mixedArray3.getString("department"));

						((LinearLayout)queue_service_layout.findViewById(R.id.big_frame)).addView(item);


					}
				}
			}

		}


		builder.setView(queue_service_layout);

		queue_dialog = builder.create();

		queue_dialog.getWindow().getAttributes().gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		queue_dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode == event.KEYCODE_BACK) {

					queue_service_layout = null;
					dialog.dismiss();
				}

				return false;
			}
		});
		queue_dialog.show();

	}

}
