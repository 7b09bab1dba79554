package com.bravivex.actif;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.baseScroller;
import com.ixremex.lib.CafeActivity;
import com.ixremex.lib.GLClockDesign;
import com.ixremex.lib.PostActivity;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCafeFront extends baseScroller
{

    public View viewobj;
    private int id = 0;
    private LinearLayout hrl = null;
    public int viewWidth = 100;
    public String UniqueID = "";
    private String atag = "myCafeFront";
    public int tag = 0;
    private DatabaseHandler mOpenHelper;
    private AlertDialog.Builder builder;
    private int appVersion;

    View update_appt(JSONObject jsonObj)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.notify_item, null);
        view.setTag(jsonObj);
        view.findViewById(R.id.action_type).setVisibility(View.GONE);
        view.findViewById(R.id.item_count).setVisibility(View.GONE);
        view.findViewById(R.id.target_venue).setVisibility(View.GONE);
        AQuery aq = new AQuery(view);
        AQuery aqview;
        try
        {
            int year, month, day, hour = 0, minute = 0;
            jsonObj.put("queue_done", 0);
            jsonObj.put("queue_busy", 0);
            jsonObj.getInt("notify_type");
            view.findViewById(R.id.action_type).setVisibility(View.VISIBLE);
            BitmapAjaxCallback cb = new BitmapAjaxCallback() {
                @Override
                public void callback(String url, ImageView iv, Bitmap bm,AjaxStatus status) {
                    if(bm != null)
                        iv.setImageBitmap(GLClockDesign.getCirclularBitmap(bm));
                }
            };
            String target_user_url = jsonObj.getString("doclink");
            cb.url(target_user_url).animation(AQuery.FADE_IN).ratio(1);
            aqview = aq.id(R.id.action_img);
            aqview.image(cb);
            if (jsonObj.has("gotchild")) {
                if (jsonObj.optInt("gotchild") == 1)
                    ((AQuery) aq.id(R.id.action_type)).text( "An appointment with:" );
                else
                    ((AQuery) aq.id(R.id.action_type)).text( "You requested an appointment with:" );
            }
            else
            {
                ((AQuery) aq.id(R.id.action_type)).text( "You requested an appointment with:" );
            }
            ((AQuery) aq.id(R.id.action_name)).text(jsonObj.getString("docname"));

            year = Integer.valueOf(jsonObj.optString("action_text").substring(6, 10));
            month = Integer.valueOf(jsonObj.optString("action_text").substring(0, 2));
            day = Integer.valueOf(jsonObj.optString("action_text").substring(3, 5));
            if (jsonObj.optString("action_text").charAt(13) == ':') {
                hour = Integer.valueOf(jsonObj.optString("action_text").substring(11, 13));
                minute = Integer.valueOf(jsonObj.optString("action_text").substring(14, 16));
                if (jsonObj.optString("action_text").substring(17, 19).equals("PM")
                        && hour < 12)
                    hour = hour + 12;
            } else {
                hour = Integer.valueOf(jsonObj.optString("action_text").substring(11, 12));
                minute = Integer.valueOf(jsonObj.optString("action_text").substring(13, 15));
                if (jsonObj.optString("action_text").substring(16, 18).equals("PM")
                        && hour < 12)
                    hour = hour + 12;
            }
            Log.d("notify", "year:" + year + "-" + month + "-" + day + " " + String.format("%02d:%02d", hour, minute));
            ((AQuery) aq.id(R.id.action_desc)).text("On: " + jsonObj.getString("action_text")+ "\r\n At:");
            if (jsonObj.has("action"))
        	{
        		if ( jsonObj.optString("action").length()>0 )
        		{
                    String action= jsonObj.getString("action").replace("\\'", "'");
        			((AQuery) aq.id(R.id.info)).text("Notes: "+action );
        		}
        		else
        		{
        			view.findViewById( R.id.info ).setVisibility(View.GONE);
        		}
        	}
        	else
        	{
        		view.findViewById( R.id.info ).setVisibility(View.GONE);
        	}
            Double units = Double.valueOf(jsonObj.getString("lapse"));
            String seconds = " seconds";
            if (units > 60) {
                units = Math.ceil(units / 60);
                seconds = "m";
                if (units > 60) {
                    units = Math.ceil(units / 60);
                    seconds = "h";
                    if (units > 24) {
                        units = Math.ceil(units / 24);
                        seconds = "d";
                    }
                }
            }
            ((AQuery) aq.id(R.id.lapse_id)).text(String.valueOf((int) (Math.floor(units))) + seconds);
            ((AQuery) aq.id(R.id.target_name)).text(jsonObj.getString("cafe_name"));
            cb = new BitmapAjaxCallback() {
                @Override
                public void callback(String url, ImageView iv, Bitmap bm,
                                     AjaxStatus status) {
                    if(bm != null)
                        iv.setImageBitmap(GLClockDesign.getCirclularBitmap(bm));
                }
            };
            String target_link = jsonObj.getString("cafe_url_link");
            cb.url(target_link).animation(AQuery.FADE_IN).ratio(1);
            aqview = aq.id(R.id.target_img);
            aqview.image(cb);
            Button btnaccept = (Button) view.findViewById(R.id.accept_button);
            int notif_action_id = jsonObj.getInt("action_id");
            boolean queue_enabled = false;
            if (notif_action_id == 3) {
                btnaccept.setBackgroundResource(R.drawable.button_bg_highlight);
                btnaccept.setText("Canceled");
            } else if (notif_action_id == 4) {
                btnaccept.setBackgroundResource(R.drawable.button_bg_highlight);
                btnaccept.setText("Changed");
            } else if (notif_action_id == 1) {
                btnaccept.setBackgroundResource(R.drawable.button_bg_highlight);
                btnaccept.setText("Accepted");
                queue_enabled = true;
            } else if (notif_action_id == 2) //reject 
            {
                btnaccept.setBackgroundResource(R.drawable.button_bg_highlight);
                btnaccept.setText("Rejected");
            }
            Calendar rightNow = Calendar.getInstance();
            int _year = rightNow.get(Calendar.YEAR);
            int _month = rightNow.get(Calendar.MONTH) + 1;
            int _day = rightNow.get(Calendar.DAY_OF_MONTH);
            int _hour = rightNow.get(Calendar.HOUR_OF_DAY);
            int _minute = rightNow.get(Calendar.MINUTE);
            String runtime = String.format("%04d-%02d-%02d %02d:%02d", _year, _month, _day, _hour, _minute);
            Calendar rightNow2 = Calendar.getInstance();
            rightNow2.set(year, month - 1, day, hour, minute, 0);
            //the appointment counts as lapsed three hours after its time
            rightNow2.add(Calendar.MINUTE, 60 * 3);
            int _year2 = rightNow2.get(Calendar.YEAR);
            int _month2 = rightNow2.get(Calendar.MONTH) + 1;
            int _day2 = rightNow2.get(Calendar.DAY_OF_MONTH);
            int _hour2 = rightNow2.get(Calendar.HOUR_OF_DAY);
            int _minute2 = rightNow2.get(Calendar.MINUTE);
            String runtime2 = String.format("%04d-%02d-%02d %02d:%02d", _year2, _month2, _day2, _hour2, _minute2);
            Log.d("notify:", runtime + ":" + runtime2 + " " + runtime.compareTo(runtime2) + " " + runtime2.compareTo(runtime));
            if (runtime.compareTo(runtime2) < 0) //if time was not lapsed yet
            {
                if (notif_action_id == 0)//initial
                {
                    view.findViewById(R.id.accept_button).setVisibility(View.GONE);
                    view.findViewById(R.id.reject_button).setVisibility(View.GONE);
                }
                Button btnblock = (Button) view.findViewById(R.id.block_button);
                if (notif_action_id != 3)
                    btnblock.setText("Cancel");

                if (notif_action_id != 0 && queue_enabled == false)
                    view.findViewById(R.id.reject_button).setVisibility(View.GONE);
                if (notif_action_id > 1)
                {
                    btnblock.setVisibility(View.GONE);
                }
                btnblock.setTag(view);
                btnblock.setOnClickListener( new View.OnClickListener() 
                {
					public void onClick(View view) 
					{
						View linearLayout1 = (View)view.getTag();
						JSONObject jsonObj = null;
						try
                        {
                            jsonObj = (JSONObject)linearLayout1.getTag();
                            int notif_action_id = jsonObj.getInt("action_id");
                            if (notif_action_id==3 || init_cmd==166) 
                            {
                                showMsg("Already committed!");
                                return;
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            viewobj = inflater.inflate(R.layout.notification_notes, null);
                            builder.setView( viewobj );
                            viewobj.setTag(view);
                            builder.setTitle("Cancel Notes:")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
                            {
                                public void onClick(DialogInterface dialog,int which) 
                                {
                                	View linearLayout1 = (View)viewobj.getTag();
                                    View view = (View)linearLayout1.getTag();
                                	JSONObject jsonObj = (JSONObject)view.getTag();
									linearLayout1.setBackgroundColor( Color.rgb(0, 255, 0) );
									try
									{
										EditText notes1 = (EditText)viewobj.findViewById( R.id.notes_id );
										String action_notes = "";
										if ( jsonObj.has("action") )
											action_notes = jsonObj.optString("action");
										if ( action_notes.length()>0 )
											action_notes+="\r\nCancel Notes, ";
										else
											action_notes = "Cancel Notes, ";
										jsonObj.put("notes", action_notes + notes1.getText().toString());
										jsonObj.put("action_id", 3);// canceled
										if ( do_svr_action( 39, view, null, true)==false  )
											showMsg("process busy!");
									} 
									catch (JSONException e) 
									{
									}
                                 }
                             })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() 
                            {
                                public void onClick(DialogInterface dialog, int which) 
                                {
                                 }
                             })
                            .setIcon(R.drawable.ic_action_timeline_list_grid_list_icon)
                            .show();
                        }
                        catch (JSONException e) 
                        {
                    		Log.d( "MM", e.getMessage() );
                        }
					 }
                } );
                Button btnreject = (Button) view.findViewById(R.id.reject_button);

                btnreject.setTag(view);
                if ( queue_enabled ) {
                    btnreject.setText("Get Queue");
                    String queueno = jsonObj.getString("queueno");
                    try {
                        int no = Integer.parseInt(queueno);
                        if (no > 0) {
                            String alias = jsonObj.getString("alias");
                            String number = jsonObj.getString("alias_num");
                            if (alias.length() > 0)
                                queueno = alias + queueno.substring(number.length());
                            btnreject.setText(queueno);
                            view.findViewById(R.id.block_button).setVisibility(View.GONE);
                        }
                    } catch (NumberFormatException nfe) {
                    }
                }
                btnreject.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        View linearLayout1 = (View) view.getTag();
                        JSONObject jsonObj = null;
                        try {
                            jsonObj = (JSONObject) linearLayout1.getTag();
                            int notif_action_id = jsonObj.getInt("action_id");
                            int queue_done = jsonObj.getInt("queue_done");
                            int queue_busy = jsonObj.getInt("queue_busy");
                            if (notif_action_id == 1 && queue_done == 0 && queue_busy == 0) {
                                if (jsonObj.has("docid")) {
                                    Log.d("with_appt_detail", "docid:" + jsonObj.getString("docid") + " queueno:" + jsonObj.getString("queueno"));
                                    MixedArray data = new MixedArray();
                                    data.put("cmd", 200);// get queue
                                    data.put("venueid", jsonObj.optString("venueid"));
                                    data.put("userid", userid);
                                    data.put("docid", jsonObj.getString("docid"));
                                    data.put("queueno", jsonObj.getString("queueno"));
                                    data.put("syncid", jsonObj.getString("syncid"));
                                    data.put("printerid", "printer1");
                                    String meta_data = Pherialize.serialize(data);
                                    try {
                                        meta_data = URLEncoder.encode(meta_data, "UTF-8");
                                    } catch (UnsupportedEncodingException e) {
                                    }
                                    querystr = "id=" + String.valueOf(7000) + "&" +
                                            "meta_data=" + meta_data;
                                    Log.d(atag, querystr);
                                    view.setBackgroundColor(Color.rgb(0, 255, 0));
                                    jsonObj.put("queue_busy", 1);
                                    do_svr_action(7000, view, null, true);
                                }
                            } else if (queue_busy == 1) {
                                showMsg("Busy!");
                            } else {
                                showMsg("Already committed!");
                                return;
                            }
                        } catch (JSONException e) {
                        }
                    }
                });
                if ( notif_action_id == 3 )//canceled
                {
                    btnreject.setVisibility(View.GONE);
                    view.findViewById(R.id.block_button).setVisibility(View.GONE);
                }
            }
            else//lapsed already 
            {
                view.findViewById(R.id.reject_button).setVisibility(View.GONE);
                if (notif_action_id == 0)//initial
                {
                    Button btnaccept2 = (Button) view.findViewById(R.id.accept_button);
                    btnaccept2.setText("No Action");
                }
                view.findViewById(R.id.block_button).setVisibility(View.GONE);
            }
        }
        catch (JSONException e)
        {
        }
        return view;
    }

    protected View getFirstView(final View hl) 
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.img_gridw_1, null);
        LinearLayout hlayout = (LinearLayout) hl.findViewById(R.id.menu_arrange1);
        hlayout.addView(view);
        return view;
    }

    void insertLayerList1(final JSONArray jsonobjs, final int index )
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.horizw_grid1, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(viewWidth, viewWidth));
        View tmpview;
        ImageView imgv;
        int num_layer = 1;
        try 
        {
        	int menu = 0;
        	Log.d( "SC", jsonobjs.getJSONObject(index).optString("url_link") );
            for (int iii = 0; iii < num_layer; iii++) 
            {
                tmpview = getFirstView(view);
                imgv = (ImageView) tmpview.findViewById(R.id.post_image);
            	imgv.setTag( jsonobjs.getJSONObject(index) );
                AQuery aquery = new AQuery(tmpview);

            	aquery.id(R.id.post_image).progress(null).image(jsonobjs.getJSONObject(index).optString("url_link"), true, true, 200, 0, null, AQuery.FADE_IN, Float.MAX_VALUE);
            	aquery.id(R.id.id_away).text( String.format("%.2fkm", jsonobjs.getJSONObject(index).getDouble("distance") ) ); 

            	menu = jsonobjs.getJSONObject(index).getInt("menu");
            	if ( menu==1 )
            	{
                	aquery.id(R.id.tv_total_rating).text( jsonobjs.getJSONObject(index).getString("total_rating") );
                	aquery.id(R.id.tv_rating_value).text( String.format("%.2f", jsonobjs.getJSONObject(index).getDouble("rating") ) );
                    RatingBar rb = (RatingBar)tmpview.findViewById(R.id.ratingBar1);
                    rb.setRating( (float)jsonobjs.getJSONObject(index).getDouble("rating") );
            	}
            	else
            		tmpview.findViewById(  R.id.id_second_layer ).setVisibility(View.GONE);
            	
                imgv.setOnClickListener(new View.OnClickListener() 
                {
					public void onClick(View view) 
                    {
						JSONObject jsonObj =(JSONObject)view.getTag();
						if ( jsonObj.optInt("post_ID")>0 )
						{
							Intent i = new Intent(context, PostActivity.class);		
							i.putExtra("post_ID", jsonObj.optInt("post_ID") );
							i.putExtra("userid", userid);
							context.startActivity(i);
						}
						else
						{
				    		Intent intent = new Intent(context, CafeActivity.class);
						    intent.putExtra("lat", Double.valueOf(jsonObj.optString("lat")) );
						    intent.putExtra("lng", Double.valueOf(jsonObj.optString("lng")) );
						    intent.putExtra("name", jsonObj.optString("name"));
						    intent.putExtra("url", jsonObj.optString("url_link") );
						    intent.putExtra("locality", jsonObj.optString("locality") );
						    intent.putExtra("city", jsonObj.optString("city") );
						    intent.putExtra("venue_type", "restaurant" );
						    intent.putExtra("venue_type_id", jsonObj.optInt("venue_type_id") );
						    intent.putExtra("venue_status", jsonObj.optString( "venue_status") );
						    intent.putExtra("slat", 0d );
						    intent.putExtra("slng", 0d);
						    intent.putExtra("userid", userid);
						    intent.putExtra("ads_enabled", false);
						    intent.putExtra("venueid", jsonObj.optString("venueid") );
						    context.startActivity(intent);
						}
                    }
                });
            }
        } 
        catch (JSONException e) {
        }
        if (hrl != null)
            hrl.addView(view);
        return;
    }

    private void storeRegistrationId( String  regId, final JSONObject jsonObj ) 
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
        Log.i( "actif", "Saving regId on app version and userid " + appVersion );
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id_1", regId);
        editor.putString("reg_userid", userid );
        editor.putString("device_id", UniqueID );
        editor.putString("user_url", jsonObj.optString("user_url") );
        editor.putString("user_email", jsonObj.optString("user_email") );
        editor.putString("nickname", jsonObj.optString("nickname") );
        editor.putString("profile_url", jsonObj.optString("profile_url") );
        editor.putString("user_motto", jsonObj.optString("user_motto") );
        editor.putInt("user_mode", jsonObj.optInt("user_mode") );
        editor.putInt("user_level", jsonObj.optInt("user_level") );
        editor.putInt("activate", jsonObj.optInt("activate") );
        //add to cache
        mOpenHelper.save_meta_data("user_profile", "profile_url", jsonObj.optString("profile_url"));
        mOpenHelper.save_meta_data("user_profile", "nickname", jsonObj.optString("nickname"));
        mOpenHelper.save_meta_data("user_profile", "user_motto", jsonObj.optString("user_motto"));
        editor.putInt("appVersion_1", appVersion);
        editor.commit();
        send_message(1000,null, null );
    }
}
