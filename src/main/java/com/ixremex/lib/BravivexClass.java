/*
 * Binds feed items held as JSONObject values to list-row views and turns taps on them into
 * activity launches, rating dialogs and handler messages. loadContentFeature picks one of three
 * layouts from the item's menu and event flags. It fills text, icons and ratings, and attaches
 * click listeners that read the item back from view tags. Most launchers require a non-empty
 * bScroller.userid and pass it on as the userid extra. The rating flow shares the lview field: the
 * dialog stores its inflated view there, and dialogClickListener2 later reads the rating and the
 * item from it.
 */
package com.ixremex.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.bravivex.lib.coreAsync;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class BravivexClass extends BravivexCore {

	/**
	 * Passes every argument straight to BravivexCore and sets up no state of its own.
	 */
	public BravivexClass(final Context cntx, final boolean withMenu, final coreAsync _async) {
		super(cntx,withMenu,_async);
	}
	
	/**
	 * Opens the profile named by the item's target_id and flags it editable only when that id
	 * equals the signed-in user. Without a sign-in it shows a message and returns. A missing
	 * target_id throws inside the try, so the activity still starts with the userid extra but no
	 * profile_id or edit flag.
	 */
	protected void lauchUserTargetProfileAct(JSONObject jdata) {
		if(bScroller.userid.length()==0)
		{   bScroller.showMsg("Please sign-in");
			return;
		}
		
		Intent intent = new Intent(context, UserProfileActivity.class);
		try {
			intent.putExtra("userid", bScroller.userid);
			intent.putExtra("profile_id", jdata.getString("target_id"));
			if(jdata.getString("target_id").equals(bScroller.userid))
				intent.putExtra("edit", true);
			else
				intent.putExtra("edit", false);

			
		} catch (JSONException e) { }
        context.startActivity(intent);
    }
	
	/**
	 * Works like lauchUserTargetProfileAct but takes the profile id from the item's userid key
	 * instead of target_id. The edit flag is true only when that id matches the signed-in user.
	 */
	protected void lauchUserProfileAct(JSONObject jdata) {
		if(bScroller.userid.length()==0)
		{   bScroller.showMsg("Please sign-in");
			return;
		}
		
		Intent intent = new Intent(context, UserProfileActivity.class);
		try {
			intent.putExtra("userid", bScroller.userid);
			intent.putExtra("profile_id", jdata.getString("userid"));
			if(jdata.getString("userid").equals(bScroller.userid))
				intent.putExtra("edit", true);
			else
				intent.putExtra("edit", false);
			
		} catch (JSONException e) { }
        context.startActivity(intent);
    }
   
	/**
	 * There is no sign-in check here, so an empty userid is passed through. A missing venueid
	 * makes getString throw before startActivity, so nothing opens. A missing venue_type_id
	 * becomes 0 through optInt.
	 */
	protected void launchVenueActivity(JSONObject jdata) {
		try {
			
		Intent intent = new Intent(context, CafeActivity.class);
		intent.putExtra("userid", bScroller.userid);
		intent.putExtra("venueid",jdata.getString("venueid"));
		intent.putExtra("venue_type_id", jdata.optInt("venue_type_id"));

		context.startActivity(intent);
	
       } catch (JSONException e) { }

	}
	
	/**
	 * getInt throws when post_ID is missing or not numeric. The exception is swallowed and
	 * LikeActivity still starts, with userid set but no post_ID extra.
	 */
	protected void launchLikeActivity(JSONObject jdata) {
		if(bScroller.userid.length()==0)
		{   bScroller.showMsg("Please sign-in");
			return;
		}
		Intent intent = new Intent(context, LikeActivity.class);
		try {
			intent.putExtra("userid", bScroller.userid);
			intent.putExtra("post_ID", jdata.getInt("post_ID"));
			
		} catch (JSONException e) { }
		
		context.startActivity(intent);
	}
	
	/**
	 * optInt does not throw, so a missing post_ID is sent as 0 instead of stopping the launch.
	 */
	protected void launchPostActivity(JSONObject jdata) {
		if(bScroller.userid.length()==0)
		{   bScroller.showMsg("Please sign-in");
			return;
		}

		Intent intent = new Intent(context, PostActivity.class);
		intent.putExtra("post_ID",jdata.optInt("post_ID"));
		intent.putExtra("userid", bScroller.userid);

		context.startActivity(intent);
	}

	/**
	 * Builds a one-line label for an event's range from two strings in yyyy-MM-dd HH:mm:ss form.
	 * Both parses share one try, so a bad start also skips the end, and unparsed fields keep their
	 * initial values. Example: start 2017-10-09 18:00:00 and end 2017-10-09 22:30:00 give "Monday,
	 * 9 October 06:00pm - 10:30pm 2017".
	 */
	String translate_event_date(String _start_date,String _end_date)
	{ String date = null;
	  Calendar cal_end=null,cal = null,c1;
	  int start_day_of_month=1,start_year=2017,start_month=8,start_hour=18,start_minute=30,start_day_of_week=2;
	  int end_day_of_month=1,end_year=2017,end_month=8,end_hour=18,end_minute=30,end_day_of_week=0;
	  String cap;
		  
	  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	  try {
		  cal = Calendar.getInstance();
		  date = _start_date;//"2017-10-09 18:00:00" 
		  
		  // One Calendar is reused for both dates, so each date's fields are copied out before the
		  // next setTime overwrites them.
		  cal.setTime(sdf.parse(date));
		  start_year=cal.get(Calendar.YEAR);
		  // Calendar.MONTH is 0-based (January is 0), which lets it index the month-name tables
		  // directly.
		  start_month=cal.get(Calendar.MONTH);
		  start_day_of_month=cal.get(Calendar.DAY_OF_MONTH);
		  start_hour=cal.get(Calendar.HOUR_OF_DAY);
		  start_minute=cal.get(Calendar.MINUTE);
		  
		  date = _end_date;//"2017-10-09 18:00:00"
		  cal.setTime(sdf.parse(date));
		  end_year=cal.get(Calendar.YEAR);
		  end_month=cal.get(Calendar.MONTH);
		  end_day_of_month=cal.get(Calendar.DAY_OF_MONTH);
		  end_hour=cal.get(Calendar.HOUR_OF_DAY);
		  end_minute=cal.get(Calendar.MINUTE);

		  
	  } catch (ParseException e) { }
	  
	  String[] daysofweek3 = {"Ahad","Isnin","Selasa","Rabu","Khamis","Jumaat","Sabtu"};
	  String[] daysofweek2 = {"Sunday","Monday","Tuesday","Wednesday","Thursday","Friday","Saturday"};
	  String[] daysofmonth3 = {"Januari","Februari","Mac","April","Mei","Jun","Julai","Ogos","September","Oktober","November","Disember"};
	  String[] daysofmonth2 = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
	  // days and daysofmonth2 start as the English tables. They are swapped for the Malay ones
	  // when the prefEnglish preference is false, and the default of true keeps English.
	  String[] days = daysofweek2;

	  	Log.d("start", String.format("%04d-%02d-%02d %02d:%02d",start_year,start_month,start_day_of_month,start_hour,start_minute));
		
		// if "bm", date will be "ddd dd month"
		if(!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefEnglish", true))
		{   days = daysofweek3;
		    daysofmonth2= daysofmonth3;
		}

		c1 = Calendar.getInstance();
		 // intially it is set to the current date and time
		c1.set(start_year,start_month,start_day_of_month,start_hour,start_minute); // now it is set to the given date and time

		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), hence the -1 wherever it indexes days.
		start_day_of_week=c1.get(Calendar.DAY_OF_WEEK);//1 to 7 
        cal_end = Calendar.getInstance();
		cal_end.set(end_year,end_month,end_day_of_month,end_hour,end_minute); // now it is set to the given date and time
	
		// Hours below 12 get am and the rest pm. start_hour2 converts only hours 13 to 23, so 18
		// becomes 06pm while 12 stays 12pm and 0 stays 00am.
		String cafe_open_day = "pm";
		if (start_hour<12) 
			cafe_open_day="am";
	  	
		int start_hour2=start_hour; 
		if (start_hour>12) { start_hour2=start_hour-12; }
		
	    // Produces labels such as "Monday, 9 October". The same string is the key for the same-day
	    // test further down.
	    String cafestart = (days[start_day_of_week-1])+", "+ start_day_of_month+" "+(daysofmonth2[start_month]);
		// an end before the start is shown as the start time only
		if(cal_end.compareTo(c1) < 0)
		{
			cal_end.set(start_year,start_month,start_day_of_month,start_hour,start_minute);
			Log.d("date", "date end < date start");
			// Copying the start into the end fields makes the same-day test match and sends the
			// equal-time case down the branch that drops the end time.
			end_year=start_year;
			end_month=start_month;
			end_day_of_month=start_day_of_month;
			end_hour=start_hour;
			end_minute=start_minute;
		}
		end_day_of_week=cal_end.get(Calendar.DAY_OF_WEEK);

		Log.d("end", String.format("%04d-%02d-%02d %02d:%02d",end_year,end_month,end_day_of_month,end_hour,end_minute));
		
		cap = cafestart+" "+String.format("%02d:%02d",start_hour2,start_minute)+(cafe_open_day);
		
		// When the range crosses years, the start year is added after the start time, e.g.
		// "Sunday, 31 December 10:00pm 2017". Otherwise the year appears only once, at the end.
		if(end_year!=start_year)  // 6 March 08:00am - 18 March 08:00am
		{   cap = cafestart+" "+String.format("%02d:%02d",start_hour2,start_minute)+(cafe_open_day)+" "+start_year;
		
		}
		    	
	    // A start of exactly 00:00 is shown as a date only. The time part is dropped, and the
	    // start year is kept when the years differ.
	    if(start_hour2==0 && start_minute==0)
	    {     
	    	cap = cafestart;
	    	  if(end_year!=start_year)  // 6 March - 18 March
	    	  {   cap = cafestart+" "+start_year;
	    		
	    	  }

		}
	    
		// end_hour is converted to 12-hour form in place, so later checks that need the 24-hour
		// end hour read cal_end instead.
		cafe_open_day = "pm";
		if (end_hour<12) 
			cafe_open_day="am";

		if (end_hour>12) 
			end_hour = end_hour - 12;

		
	    // if same day
		if(cafestart.equals((days[end_day_of_week-1])+", "+ end_day_of_month+" "+(daysofmonth2[end_month])))
		{
	     // With an end of 00:00 the end time is left out, and only the year closes the label.
	     if(end_hour==0 && end_minute==0)   // 6 March midnight
	     {  
	       	cap = cap +" "+end_year;   
	     }
	     else if (start_hour==cal_end.get(Calendar.HOUR_OF_DAY) && start_minute==end_minute)
	     {  // same start & end time , ignore end time
	       	// The start hour is compared with cal_end's HOUR_OF_DAY because end_hour is already in
	       	// 12-hour form. Equal times give e.g. "Monday, 9 October 06:00pm 2017".
	       	cap = cap +" "+end_year;

		}
	     else //    10:00am-06:00pm 
	     {  
	       	cap = cap + " - "+String.format("%02d:%02d",end_hour,end_minute)+(cafe_open_day)+" "+end_year;

		 }
	     
	  }
	  else // not same day
	  {
		// On a different day the full end date follows a dash, with its time only when the end is
		// not 00:00. Example: "Saturday, 4 March 10:00am - Monday, 6 March 06:00pm 2017".
		if(end_hour==0 && end_minute==0)   // 6 March midnight
  	     {  
  	       	cap = cap +" - "+(days[end_day_of_week-1])+", "+ end_day_of_month+" "+(daysofmonth2[end_month])+" "+end_year;   
  	     }
  	     else //    4 marc 10:00am - 6 march 06:00pm 
  	     {  
  	    	cap = cap +" - "+(days[end_day_of_week-1])+", "+ end_day_of_month+" "+(daysofmonth2[end_month])+" "+String.format("%02d:%02d",end_hour,end_minute)+(cafe_open_day)+" "+end_year;
  	         
		 }
	  }
	  return cap;
	}
	
	/**
	 * Fills list_item from jdata. Returns true when the menu layout (menu == 1) or the event
	 * layout (event == 2) was shown, and false for a plain venue row or on a JSONException. A
	 * missing key read with getString, getInt or getDouble stops the fill part-way, leaving the
	 * views already set.
	 */
	protected boolean loadContentFeature(final View list_item,AQuery aq,final JSONObject jdata) {
	
    	try {
    		if(jdata.has("menu") && jdata.getInt("menu")==1)
    		{
    		list_item.findViewById(R.id.profile_menu).setVisibility(View.VISIBLE);
    			
    		list_item.findViewById(R.id.id_second_layer).setVisibility(View.VISIBLE);
    		final ImageView menu_img = ((ImageView) list_item.findViewById(R.id.menu_img));
    		
    		// Only the exact value "FOOD" gets the food icon; any other category, including lower
    		// case, gets the drink icon.
    		if(jdata.getString("menu_category").equals("FOOD"))
    			menu_img.setImageDrawable(context.getResources().getDrawable( R.drawable.ic_action_food2_icon ));
    		else
    			menu_img.setImageDrawable( context.getResources().getDrawable( R.drawable.ic_action_drink_icon ) );
    		
			((AQuery) aq.id(R.id.menu_name)).text(jdata.getString("menu_name"));

			
			((AQuery) aq.id(R.id.tv_total_rating)).text(jdata.getString("total_rating"));
			((AQuery) aq.id(R.id.tv_rating_value)).text(String.format("%.2f",jdata.getDouble("rating")));
			((RatingBar) list_item.findViewById(R.id.ratingBar1)).setRating((float) (jdata.getDouble("rating")));
			
			TextView tv_m = ((TextView) list_item.findViewById(R.id.menu_name));
			// The item is stored as the view's tag so the listener reads it back from the clicked
			// view.
			tv_m.setTag(jdata);
			tv_m.setOnClickListener(new View.OnClickListener() {
	        @Override
		    public void onClick(View v) {
	        	try {
	        	    JSONObject jdata = (JSONObject) v.getTag();

	        		Intent intent = new Intent(context, MenuActivity.class);
					
					intent.putExtra("menuid", jdata.getString("menuid"));
					intent.putExtra("userid", bScroller.userid);
					intent.putExtra("venueid", jdata.getString("venueid"));
					
					context.startActivity(intent);
					
	        	}
	        	catch (JSONException e) { }
			}
			}
			);

       		
				// The three-dots control is hidden unless the item's userid equals the signed-in
				// user. optString turns a missing userid into an empty string.
				ImageView img = ((ImageView) list_item.findViewById(R.id.menu_3dots_rating));
				if(!jdata.optString("userid").equals(bScroller.userid))
					img.setVisibility(View.GONE);
            	
				final View view =list_item;
				// The tag is the whole row, whose own tag must be the item JSONObject for the
				// casts in the dialog path to work.
				img.setTag(view);
				img.setOnClickListener(new View.OnClickListener() {
		        @Override
			    public void onClick(View v) {
		        	final View view =(View) v.getTag();

	        	    final JSONObject jdata = (JSONObject) view.getTag();
	        	    AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setMessage("Rating:");
						LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

						// The inflated dialog view goes into the shared lview field, tagged with
						// the row, so dialogClickListener2 can later find both the chosen rating
						// and the item. Opening another dialog overwrites the field.
						lview = inflater.inflate(R.layout.rate_menu, null);
						lview.setTag(view);
						((RatingBar) lview.findViewById(R.id.ratingBar1)).setRating((float)(jdata.optDouble("myrating")));
						builder.setView(lview);
						// This setMessage replaces "Rating:". Both buttons share
						// dialogClickListener2, which tells them apart by its which argument.
						builder.setMessage("Rate this?")
								.setPositiveButton("Yes", dialogClickListener2)
								.setNegativeButton("No", dialogClickListener2).show();
		    		}
				}
				);

	             // venue
 	           list_item.findViewById(R.id.profile_venue).setVisibility(View.VISIBLE);
				((ImageView) list_item.findViewById(R.id.venue_img)).setImageDrawable( context.getResources().getDrawable( R.drawable.ic_action_restaurant_icon ) );

			 ((AQuery) aq.id(R.id.venue_away_id)).text(String.format("%.2fkm",jdata.getDouble("distance")));
			((AQuery) aq.id(R.id.venue_name)).text(jdata.getString("cafe_name"));

				TextView tv = ((TextView) list_item.findViewById(R.id.venue_name));
				tv.setTag(jdata);
				tv.setOnClickListener(new View.OnClickListener() {
		        @Override
			    public void onClick(View v) {
		        	JSONObject jdata = (JSONObject) v.getTag();
		        	launchVenueActivity(jdata);
				}
				}
				);
				return true;
    		}

    		else
 	    	if(jdata.has("event") && jdata.getInt("event")==2) {
 	    		list_item.findViewById(R.id.profile_event).setVisibility(View.VISIBLE);
 	    		ImageView event_img = ((ImageView) list_item.findViewById(R.id.event_img));
 	    		
 	    		event_img.setBackgroundResource(R.drawable.ic_action_timeline_list_grid_list_icon);

 	    		// Both dates go to translate_event_date, which expects the yyyy-MM-dd HH:mm:ss
 	    		// form.
 	    		String start_date = jdata.getString("start_date");

 	             String end_date = jdata.getString("end_date");
 	             ((AQuery) aq.id(R.id.id_start_date)).text(translate_event_date(start_date,end_date));
 	            ((AQuery) aq.id(R.id.id_event_name)).text(jdata.getString("event_name"));
				
 	             
 	           ((AQuery) aq.id(R.id.id_event_desc)).text(jdata.getString("event_desc"));
 	    
 	           ((AQuery) aq.id(R.id.id_speakers)).text("");
				// On event rows the speakers and duration views are always emptied and hidden.
				list_item.findViewById(R.id.id_speakers).setVisibility(View.GONE);

				list_item.findViewById(R.id.id_duration).setVisibility(View.GONE);
				((AQuery) aq.id(R.id.id_duration)).text("");
 	           
 	           TextView tv_m = ((TextView) list_item.findViewById(R.id.id_event_name));
 	           tv_m.setTag(jdata);
 	           tv_m.setOnClickListener(new View.OnClickListener() {
   	        @Override
   		    public void onClick(View v) {
   	        	// Unlike the venue taps, opening the event requires a sign-in.
   	        	if(bScroller.userid.length()==0)
   				{   bScroller.showMsg("Please sign-in");
   					return;
   				}
   	        	try {
   	        	    JSONObject jdata = (JSONObject) v.getTag();
   					Intent intent = new Intent(context, EventActivity.class);
   				
   					intent.putExtra("eventid", jdata.getString("eventid"));
   					intent.putExtra("userid", bScroller.userid);
   					intent.putExtra("venueid", jdata.getString("venueid"));
   					
   					context.startActivity(intent);
   				} catch (JSONException e) { }
				}
   			}
   			);
 	           

  			
            		ImageView img = ((ImageView) list_item.findViewById(R.id.menu_3dots_event));
            		if(!jdata.optString("userid").equals(bScroller.userid))
    					img.setVisibility(View.GONE);
            	
            	img.setTag(list_item);
				img.setOnClickListener(new View.OnClickListener() {
		        @Override
			    public void onClick(View v) {
		        	View view =(View) v.getTag();
		        	// hand the item view over to the scroller's handler
		        	if(bScroller.mHandler!=null)
  					{
  						// The message carries 400 in what and the row in obj. When mHandler is
  						// null the tap does nothing.
  						Message msg = new Message();
  		    			msg.what = 400;
  		    			msg.obj = view;
  		    			bScroller.mHandler.sendMessage(msg);
  					}
		    		}
				}
				);
	             // image
 	           list_item.findViewById(R.id.profile_venue).setVisibility(View.VISIBLE);
				ImageView venue_img = ((ImageView) list_item.findViewById(R.id.venue_img));
				
				// Event rows choose the icon from venue_type_id: 1 gets the masjid icon and any
				// other value the launcher icon. getInt throws when the key is absent.
				if(jdata.getInt("venue_type_id")==1)
					venue_img.setImageDrawable( context.getResources().getDrawable( R.drawable.ic_action_masjid_silhouette ) );
				else venue_img.setImageDrawable( context.getResources().getDrawable( R.drawable.ic_launcher3 ) );

			 ((AQuery) aq.id(R.id.venue_away_id)).text(String.format("%.2fkm",jdata.getDouble("distance")));
        				   
			((AQuery) aq.id(R.id.venue_name)).text(jdata.optString("cafe_name"));

				TextView tv = ((TextView) list_item.findViewById(R.id.venue_name));
				tv.setTag(jdata);
				tv.setOnClickListener(new View.OnClickListener() {
		        @Override
			    public void onClick(View v) {
		        	JSONObject jdata = (JSONObject) v.getTag();
		        	launchVenueActivity(jdata);
				}
				}
				);
				return true;
 	    	}
    		
		else
    		{
    		 Log.d("WS", "IDnews4.51333=");	
     		((LinearLayout) list_item.findViewById(R.id.profile_menu)).setVisibility(View.GONE);
	    		list_item.findViewById(R.id.profile_venue).setVisibility(View.VISIBLE);
    			ImageView img = ((ImageView) list_item.findViewById(R.id.venue_img));
    			// Plain venue rows use three icons: 2 restaurant, 1 masjid, and any other value
    			// the launcher icon.
    			if(jdata.getInt("venue_type_id")==2)
    				img.setImageDrawable( context.getResources().getDrawable( R.drawable.ic_action_restaurant_icon ) );
    			else
    			if(jdata.getInt("venue_type_id")==1)
    				img.setImageDrawable( context.getResources().getDrawable( R.drawable.ic_action_masjid_silhouette ) );
    				else img.setImageDrawable( context.getResources().getDrawable( R.drawable.ic_launcher3 ) );
    				
    			((AQuery) aq.id(R.id.venue_name)).text(jdata.getString("cafe_name"));				
    			((AQuery) aq.id(R.id.venue_away_id)).text(String.format("%.2fkm", jdata.getDouble("distance")));
				  	           
	           TextView tv = ((TextView) list_item.findViewById(R.id.venue_name));
 	           tv.setTag(jdata);
 	           tv.setOnClickListener(new View.OnClickListener() {
   	        @Override
   		    public void onClick(View v) {
   	        	JSONObject jdata = (JSONObject) v.getTag();
   	        	launchVenueActivity(jdata);
  				}
  			}
  			);
 	           

	    		// A plain venue row returns false, the same value a JSONException produces.
	    		return false;
    		}

        } catch (JSONException e) {Log.d("WW", e.getMessage());}
    	
		return false;
}
	
	
	/**
	 * Serves both rating-dialog buttons, and No does nothing. Yes reads the row from lview's tag
	 * and the item from the row's tag, then stores the bar's value under set_rating before the
	 * server call. A false result from do_server_action shows "process busy!".
	 */
	DialogInterface.OnClickListener dialogClickListener2 = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                	// send the chosen rating (server action 10)
					View view = (View) lview.getTag();

					JSONObject j = (JSONObject) view.getTag();

					// getRating returns a float, e.g. 3.5 for three and a half stars, which is
					// widened to double for JSONObject.put.
					double rating = ((RatingBar) lview.findViewById(R.id.ratingBar1)).getRating();
					
					try {
						j.put("set_rating",rating);
						
						if(!bScroller.do_server_action(10, view,null))
						    bScroller.showMsg("process busy!");
						else
							bScroller.showMsg("Wait...");
						
					} catch (JSONException e) { } 
                    break;

                case  DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    break;
            }
        }
    };
    
    /**
     * Shows the like count and like state for one row and copies islike into the row's tag
     * JSONObject, so later reads of the tag see the same state. A missing likes key shows " likes"
     * with no number. A missing or non-boolean islike throws and leaves the button background
     * unchanged.
     */
    public void setLike(View list_item,JSONObject j)
	{
		Button b2;
		try {

			
			// A new AQuery bound to list_item limits the id lookup to this row.
			AQuery aq2 = new AQuery(list_item);
			((AQuery) aq2.id(R.id.count_like)).text(j.optString("likes") + " likes");

			b2 = (Button) list_item.findViewById(R.id.id_like);
			if (j.getBoolean("islike") ) {
				((JSONObject) list_item.getTag()).put("islike", true);
				b2.setBackgroundResource(R.drawable.button_bg_highlight);
			} else {
				((JSONObject) list_item.getTag()).put("islike", false);
				b2.setBackgroundResource(R.drawable.button_bg_transparent);
			}

		} catch (JSONException e1) {
			
		}

	}
    

}
