/*
 * Renders a scrollable Hijri month grid and lets the user change month lengths per country through
 * a server call. Today's Hijri date comes from converting the same day one Gregorian month back
 * with a tabular formula, adding the days elapsed, and rolling over month lengths. Those lengths
 * are 30 for odd and 29 for even months, shifted by ">", "<" or "<<" markers kept in the database
 * meta data. init_calendar sets the anchor fields (the Gregorian date of Hijri day 1 and today's
 * Hijri date), so it must run before CreateHijriMonth draws. CreateHijriMonth, InsertLayerDay,
 * InsertLayer and InsertDay then add rows while sharing the counters iday, iprev_day, bstart and
 * bmore. Location changes, server responses for commands 88 and 75, and the previous/next header
 * buttons all lead back to a redraw.
 */
package com.ixremex.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.MyScrollView;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.genericScroller;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on inherited members such as rl, context, querystr, userid, nearby_svr and the load and
 * post-action hooks it overrides.
 */
public class HijriCalendarProfile extends genericScroller {

	/**
	 * Serves both as the first-load command given to the base class and as the request id that
	 * getUrl, InsertItems and onPostAction switch on; 75 is the other id, used for the
	 * month-length update.
	 */
	public static final int GET_HIJRI_SETTING = 88;
	
	/**
	 * Sent as the lat and lng parameters of the command 88 request.
	 */
	public double lat = 0.0;
	public double lng = 0.0;
	/**
	 * Day shift kept between init_calendar calls: it starts at 0, is added to c1 there, and is
	 * then replaced by the computed Hijri day of month.
	 */
	private int h_offset_d = 0;
	/**
	 * Sent with both server requests and passed by the dialog to update_max_hijri.
	 */
	public String countrycode ="";
	public String countryname ="";
	/**
	 * Total grid width in pixels; each of the seven day columns gets mWidth/7 + 1.
	 */
	public int mWidth = 100;
	
	private int hijri_offset = 0;
	/**
	 * Gregorian year, 0-based month and day of Hijri day 1 of the month on screen; set by
	 * init_calendar and moved by NextMonth and PrevMonth.
	 */
	private int ayear;
	private int amonth;
	private int aday;
	/**
	 * Hijri day, month (1..12) and year of the month being shown; h_m and h_y select the month
	 * name, the colour rules and the month-length lookup.
	 */
	public int h_d;
	public int h_m;
	private int h_y;
	/**
	 * Today's Hijri date, fixed by init_calendar and compared with each rendered cell to find the
	 * one to highlight.
	 */
	private int cur_h_d;
	private int cur_h_m;
	private int cur_h_y;
	/**
	 * Weekday of Hijri day 1 from Calendar.DAY_OF_WEEK, 1 for Sunday through 7 for Saturday,
	 * matching the column index idx in InsertLayer and the SUN..SAT header order.
	 */
	private int new_day_off;
	/**
	 * Cell width that InsertDay puts into each cell's layout params.
	 */
	private int xwidth = 80;
	/**
	 * Rendering counter: 0 before the first day, then the Hijri day number of the last counted
	 * cell, clamped to the month length.
	 */
	private int iday = 0;
	/**
	 * Last day number printed, so a cell whose iday did not advance stays blank; starting at -1
	 * lets the first cell pass the test.
	 */
	private int iprev_day = -1;
	private int yheight = 30;
	/**
	 * Turns true at the column of day 1 and then stays true, so every later cell counts a day.
	 */
	private boolean bstart = false;
	/**
	 * Set by InsertDay while days remain unplaced; CreateHijriMonth checks it after five week rows
	 * to decide on a sixth.
	 */
	private boolean bmore = false;
	/**
	 * Gregorian "day/month" label of the last counted cell, with a 1-based month.
	 */
	private String datestr = "";
	/**
	 * Path segment placed between nearby_svr and sc_functions.php for command 75.
	 */
	private String site = "apps";
	private SharedPreferences settings ;
	private AlertDialog dialog1;
	public boolean edit_max = false;
	/**
	 * Month-setup row whose button opened the day-count dialog; its tag JSON supplies the month
	 * the dialog sends, so it must be set before dialog1 is shown.
	 */
	private View lview = null;
	/**
	 * Dialog choices; the chosen index i becomes a month length of 27 + i.
	 */
	private String[] items;
	private AlertDialog.Builder builder ;
	private ArrayAdapter<String> adapter;
	private DatabaseHandler mOpenHelper;

	/**
	 * Indexed by h_m - 1, so h_m must stay within 1..12.
	 */
	String[] hijri_months = {"Muharram","Safar","Rabiul Awwal","Rabiul Akhir","Jamadil Awwal",
	"Jamadil Akhir","Rejab","Syaaban","Ramadan","Syawal","Zulkaedah","ZulHijja"};
		
	/**
	 * Wires the base scroller to the fragment's scroll view and frame, makes command 88 the first
	 * load, and builds the month-length dialog once so every setup row reuses it.
	 */
	public HijriCalendarProfile(final Context ctx,View ui_view,String _userid,String _server) {

		super(ctx,ui_view,(MyScrollView)ui_view.findViewById(R.id.fragment_scroll_id),
				(LinearLayout)ui_view.findViewById(R.id.big_frame),_userid,_server);
		this.init_cmd = GET_HIJRI_SETTING;
		this.hide_title = false;
		this.mOpenHelper = BravivexApplication.getHelper(ctx);
        
		items = new String[] {"27", "28","29","30"};
		this.adapter = new ArrayAdapter<String>(ctx, android.R.layout.select_dialog_item, items) ;
		
		this.builder= new AlertDialog.Builder(ctx);

		builder.setTitle("Change Total Day");
		builder.setAdapter( adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Index 0..3 maps to 27..30 days; e.g. item 2 sends 29. Each branch reads the
				// month from lview's tag, which InsertMonthSetup stored as {"month", "max"}.
				if( item == 0)
				{
					JSONObject jtag = (JSONObject) lview.getTag();
					update_max_hijri(countrycode,jtag.optInt("month"),27);

				}
				else if (item == 1)
				{
					
					JSONObject jtag = (JSONObject) lview.getTag();
					update_max_hijri(countrycode,jtag.optInt("month"),28);

				}
				else if (item == 2)
				{
					
					JSONObject jtag = (JSONObject) lview.getTag();
					update_max_hijri(countrycode,jtag.optInt("month"),29);
					
				}
				else if (item == 3)
				{
					
					JSONObject jtag = (JSONObject) lview.getTag();
					update_max_hijri(countrycode,jtag.optInt("month"),30);
					
				}		
			}
		});
		dialog1 = builder.create();
	}
	// send the new total day count of a hijri month to the server

	public void update_max_hijri(String country,int month,int max_day)
	{
		// The query string is built here because getUrl's case 75 only picks the URL and keeps the
		// querystr already set; the response returns through InsertItems and onPostAction with id
		// 75, which redraws.
		showMsg("Wait...!");
		
		querystr = "function_id="+String.valueOf(75) + "&userid=" + userid;
		querystr = querystr + "&h_m=" + String.valueOf(month) + "&imax_day=" + String.valueOf(max_day);
		querystr = querystr + "&country_code=" + country;
		
		this.do_server_action(75, null,null);

	}
	
	/**
	 * Derives today's Hijri date and the Gregorian date of day 1 of the current Hijri month,
	 * storing them in the cur_h_* and ayear/amonth/aday fields.
	 */
	void init_calendar()
	{
		settings = PreferenceManager.getDefaultSharedPreferences(context);

		String offset_str = settings.getString("HIJRI_OFFSET", "-1");

		try {
			 hijri_offset = 0;
			 
			 if (offset_str != "") {
				hijri_offset = Integer.valueOf(offset_str);
			}
		} catch (Exception e) {
			hijri_offset = 0;
		}
		hijri_offset = 0;
		
		Calendar c1 = Calendar.getInstance();
		int day_offset = hijri_offset;
		int month = c1.get(Calendar.MONTH);
		int year = c1.get(Calendar.YEAR);
		int day = c1.get(Calendar.DATE);
		Log.d("WS","Currentday="+String.valueOf(day));
		
		String dtStart = settings.getString("hijri_date", "2014-01-01");

		Log.d("WS", dtStart + " set def y=" + String.valueOf(year) + " m=" + String.valueOf(month)
				+ " d=" + String.valueOf(day));
		
		// c0 will hold a date a month back with the same day of month, giving a Gregorian date to
		// convert.
		Calendar c0 = Calendar.getInstance();
		int pyear = year;
		int pday = day;
		int pmonth = month;
		// Wraps across the year boundary before the decrement below; e.g. June (5) becomes pmonth
		// 4, May, of the same year.
		if ((month - 1) < 0) {
			pmonth = 11;
			pyear = (pyear - 1);
		}
		if ((pmonth - 1) < 0) {
			pmonth = 11;
			pyear = (pyear - 1);
		}
		pmonth = (pmonth - 1);
		
		// Calendar.JANUARY..DECEMBER are the ints 0..11, so this switch keeps 0..10 unchanged and
		// turns any other value into December (11).
		switch (pmonth) {
		case 0:
			pmonth = Calendar.JANUARY;
			break;
		case 1:
			pmonth = Calendar.FEBRUARY;
			break;
		case 2:
			pmonth = Calendar.MARCH;
			break;
		case 3:
			pmonth = Calendar.APRIL;
			break;
		case 4:
			pmonth = Calendar.MAY;
			break;
		case 5:
			pmonth = Calendar.JUNE;
			break;
		case 6:
			pmonth = Calendar.JULY;
			break;
		case 7:
			pmonth = Calendar.AUGUST;
			break;
		case 8:
			pmonth = Calendar.SEPTEMBER;
			break;
		case 9:
			pmonth = Calendar.OCTOBER;
			break;
		case 10:
			pmonth = Calendar.NOVEMBER;
			break;
		default:
			pmonth = Calendar.DECEMBER;
			break;

		}

		// Only the date fields are set, so c0 and c2 keep the current time of day.
		c0.set(pyear, pmonth, pday);		

		Calendar c2 = Calendar.getInstance();
		switch (month) {
		case 0:
			month = Calendar.JANUARY;
			break;
		case 1:
			month = Calendar.FEBRUARY;
			break;
		case 2:
			month = Calendar.MARCH;
			break;
		case 3:
			month = Calendar.APRIL;
			break;
		case 4:
			month = Calendar.MAY;
			break;
		case 5:
			month = Calendar.JUNE;
			break;
		case 6:
			month = Calendar.JULY;
			break;
		case 7:
			month = Calendar.AUGUST;
			break;
		case 8:
			month = Calendar.SEPTEMBER;
			break;
		case 9:
			month = Calendar.OCTOBER;
			break;
		case 10:
			month = Calendar.NOVEMBER;
			break;
		default:
			month = Calendar.DECEMBER;
			break;

		}

		c2.set(year, month, day);
		// Rounding absorbs the few milliseconds between creating c0 and c2 and any daylight-saving
		// hour; e.g. 15 June against 15 May gives 31.
		long diffDays = Math.round((c2.getTimeInMillis() - c0.getTimeInMillis()) / (1000.0 * 60 * 60 * 24));
		Log.d("hijri.calendar","day diff="+String.valueOf(diffDays));

		Log.d("hijri.calendar","before offset "+String.valueOf(day_offset)+" set def y=" + String.valueOf(year) + " m=" + String.valueOf(month + 1)
				+ " d=" + String.valueOf(day));

		
		// Converts the earlier date with a 1-based month; the tabular result lands in h_y, h_m and
		// h_d.
		gregorian_to_hijri(pyear, pmonth + 1, day);
		
		Log.d("hijri.calendar","hijri before h_y="+String.valueOf(h_y)+" h_m="+String.valueOf(h_m)+" h_d="+String.valueOf(h_d));
		
		int accumulate = 0;

		
		// Adds the elapsed days to the earlier Hijri day, so h_d can exceed the month length until
		// the loop below rolls it; day_offset and accumulate are both 0 here.
		h_d = h_d + day_offset + accumulate + (int) diffDays;
		
		Log.d("hijri.calendar","day_offset="+String.valueOf(day_offset)+" accumulate="+String.valueOf(accumulate)+" diffDays="+String.valueOf(diffDays));
		
		Log.d("hijri.calendar","hijri after h_y="+String.valueOf(h_y)+" h_m="+String.valueOf(h_m)+" h_d="+String.valueOf(h_d));

		cur_h_d = h_d;
		cur_h_m = h_m;
		cur_h_y = h_y;

		// Tabular length is 30 for odd and 29 for even months, then shifted by the meta marker for
		// this year and month: ">" adds 1, "<" removes 1, "<<" removes 2, and any other value,
		// including the default "0", leaves it.
		int totalday = 29;
		if ((h_m%2)==1) {
			totalday = 30;
		}

		String hijri_big_str =  mOpenHelper.get_meta_data("hijri",h_y+"_"+h_m+"_maxday","0");
		if (hijri_big_str.equals(">"))
		{
			totalday = totalday+1;
		}
		else if (hijri_big_str.equals("<"))
		{
			totalday = totalday-1;
		}
		else if (hijri_big_str.equals("<<"))
		{
			totalday = totalday-2;
		}
		
		// roll the day count over into the following hijri months
		while(h_d > totalday)
		{
			// Each pass moves to the next month, subtracting the old month's length and looking up
			// the new one; e.g. day 10 of month 8 plus 31 gives 41, minus 29 gives day 12 of month
			// 9, which fits its 30 days and ends the loop.
			h_m = h_m+1;
			h_d = h_d-totalday;

			// Month 12 wraps to month 1 of the next year before the lookup, so the meta key uses
			// the new year.
			if (h_m > 12)
			{
				h_m =1;
				h_y = h_y+1;
			}
			if ((h_m%2)==1) {
				totalday = 30;
			}
			else
			{
				totalday = 29;
			}
			hijri_big_str =  mOpenHelper.get_meta_data("hijri",h_y+"_"+h_m+"_maxday","0");

			if (hijri_big_str.equals(">"))
			{
				totalday = totalday+1;
			}
			else if (hijri_big_str.equals("<"))
			{
				totalday = totalday-1;
			}
			else if (hijri_big_str.equals("<<"))
			{
				totalday = totalday-2;
			}

			// Keeps today's date in step with the rolled value; when no roll is needed, the copy
			// taken before the loop already holds it.
			cur_h_d = h_d;//cur day
			cur_h_m = h_m;
			cur_h_y = h_y;
		}
			
		Log.d("hijri.calendar","hijri after offset h_y="+String.valueOf(h_y)+" h_m="+String.valueOf(h_m)+" h_d="+String.valueOf(h_d)+" max="+String.valueOf(totalday));

		// Maps the Calendar constant back to a 0-based month index for c1.
		int igregory = 0;
		switch(pmonth)
		{
		case Calendar.JANUARY:igregory =0;
			break;
		case Calendar.FEBRUARY:igregory =1;
			break;
		case Calendar.MARCH:igregory =2;
			break;
		case Calendar.APRIL:igregory =3;
			break;
		case Calendar.MAY:igregory =4;
			break;
		case Calendar.JUNE:igregory =5;
			break;
		case Calendar.JULY:igregory =6;
			break;
		case Calendar.AUGUST:igregory =7;
			break;
		case Calendar.SEPTEMBER:igregory =8;
			break;
		case Calendar.OCTOBER:igregory =9;
			break;
		case Calendar.NOVEMBER:igregory =10;
			break;
		default:igregory =11;
			break;
		}
		
		c1.set(pyear, igregory, day);
		c1.add(Calendar.DATE,h_offset_d);
		
		int gpyear =c1.get(Calendar.YEAR);
		int gpmonth = c1.get(Calendar.MONTH);
		int gpday = c1.get(Calendar.DATE);
		
		Log.d("hijri.calendar","grego after offset year="+String.valueOf(gpyear)+" month="+String.valueOf(gpmonth+1)+" day="+String.valueOf(gpday));

		Log.d("hijri.calendar"," new hijri="+String.valueOf(h_d)+"/"+String.valueOf(h_m)+"/"+String.valueOf(h_y));
		// h_offset_d now holds the Hijri day of month; the next call adds it to c1.
		h_offset_d = h_d;

		// gregorian date of the 1st day of the current hijri month
		Calendar c = Calendar.getInstance();
		// Steps back h_d - 1 days from today; e.g. on Hijri day 12 the anchor is 11 days ago, the
		// Gregorian date of day 1 that the grid and month navigation count from.
		c.add(Calendar.DATE, -h_offset_d + 1);

		ayear = c.get(Calendar.YEAR);
		amonth = c.get(Calendar.MONTH);
		aday = c.get(Calendar.DATE);
	}
	
	/**
	 * Returns the endpoint for a command id; only command 88 builds its own query from location
	 * and country, while 75 reuses the querystr left by update_max_hijri. Any other id gives null.
	 */
	protected String getUrl(int cmd,View obj)
	{
		String url_str=null;
		
		switch(cmd)
		{
			case GET_HIJRI_SETTING:
				//function_id =88 - areacode		
				url_str = nearby_svr + "actif_areacode.php";
				querystr = "id="+String.valueOf(GET_HIJRI_SETTING) + "&userid=" + userid;
				querystr = querystr + "&lat=" + String.valueOf(lat) + "&lng=" + String.valueOf(lng);
				querystr = querystr + "&countrycode=" + countrycode;
			break;
			case 75:
				//function_id =75 - sc_functions.php
				url_str = nearby_svr + site + "/sc_functions.php";	
				break;
		}
		
		return url_str;
	}
	
	protected boolean firstload_cond()
	{
		// The first load waits until a location fix exists and no load is running or done.
		boolean bo = ! bfirst_loaded && !bloading && mCurrentLocation !=null;
		return bo;
	}
	
	/**
	 * Caches server month data in the default shared preferences. With a positive curitem_id it
	 * stores that item's max_day under "<h_m>_maxday"; otherwise it resets all twelve months to
	 * the 30/29 pattern and saves hijri_date and accumulate when the first item has hijri_date.
	 */
	protected void InsertItems(int src_id,final View obj,final JSONArray pItems,final int curitem_id)
	{
		Log.d("SC","over---here:"+String.valueOf(src_id));
		if (src_id == 75 || src_id == GET_HIJRI_SETTING)
		{
			int max_day;
			// A JSONException is swallowed before commit runs, so a failed read saves none of the
			// staged entries.
			try 
			{
				if (curitem_id > 0) 
				{
					int month = pItems.getJSONObject(curitem_id).getInt("h_m");
					max_day = pItems.getJSONObject(curitem_id).getInt("max_day");
					settings = PreferenceManager.getDefaultSharedPreferences(context);
					
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt(String.valueOf(month) + "_maxday", max_day);
					editor.commit();
				}
				else
				{
					settings = PreferenceManager.getDefaultSharedPreferences(context);
					int totalday;
					SharedPreferences.Editor editor = settings.edit();
					
					// Odd months get 30 and even months 29, so month 1 gets 30 and month 12 gets
					// 29.
					for(int h_m=1;h_m<=12;h_m++)
					{
						totalday = 29;
						
						if ((h_m%2)==1) {
							totalday = 30;
						}
						editor.putInt(String.valueOf(h_m)+"_maxday", totalday);//init
					}
					
					if(pItems.getJSONObject(0).has("hijri_date"))
					{
						editor.putString("hijri_date", pItems.getJSONObject(0).getString("hijri_date"));
						editor.putInt("accumulate", pItems.getJSONObject(0).getInt("accumulate"));
					}
					
					editor.commit();
				}
			} 
			catch (JSONException e) 
			{
			}
		}
	}
	
	protected void onPostAction(int srcid,final View v,boolean bLoadMore)
	{
		if (srcid == 75 || srcid == GET_HIJRI_SETTING)
		{
			// Both responses rebuild the calendar; init_calendar must come first because
			// CreateHijriMonth reads the anchor and current-date fields it sets.
			init_calendar();
			CreateHijriMonth();
		}
		super.onPostAction(srcid,v,bLoadMore);		
	}
	
	/**
	 * Inflates a new header for each redraw; the prev and next containers are attached only when
	 * found in the layout.
	 */
	public View InsertTitle()
	{
		
		LayoutInflater mInflater = (LayoutInflater)context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
    	View titleview = mInflater.inflate(R.layout.hijri_title, null);
    	
		LinearLayout lprev =(LinearLayout) titleview.findViewById(R.id.prev);
		LinearLayout lnext =(LinearLayout) titleview.findViewById(R.id.next);
		
		if ( lnext != null)
    	{
	    	lnext.setOnClickListener(new View.OnClickListener() 
			{             
				public void onClick(View v) {				
					// next month
					 NextMonth();			
				}
			});
    	}
    	
    	if ( lprev != null)
    	{
    		lprev.setOnClickListener(new View.OnClickListener() 
			{             
				public void onClick(View v) {				
					// prev month
					PrevMonth();
				}
			});
    	}
    	
    	return titleview;
	}
	
	/**
	 * Adds the length of the month being left to the anchor, landing on the Gregorian date of day
	 * 1 of the next month; e.g. leaving a 30-day month 9 moves the anchor 30 days on. The month
	 * then advances, wrapping 12 to 1 and raising the year.
	 */
	public void NextMonth()
	{
		int totalday = 29;
		
		if ((h_m%2)==1) {
			totalday = 30;
		}
		
		String hijri_big_str =  mOpenHelper.get_meta_data("hijri",h_y+"_"+h_m+"_maxday","0");
		if (hijri_big_str.equals(">"))
		{
			totalday = totalday+1;
		}
		else if (hijri_big_str.equals("<"))
		{
			totalday = totalday-1;
		}
		else if (hijri_big_str.equals("<<"))
		{
			totalday = totalday-2;
		}
		
		// iday serves as scratch here; CreateHijriMonth resets it to 0 before drawing.
		iday = totalday;
		h_d=1;
		Calendar c = Calendar.getInstance(); 
		c.set(ayear,amonth,aday);

		c.add(Calendar.DATE,iday);
		ayear = c.get(Calendar.YEAR);
		amonth = c.get(Calendar.MONTH);
		aday= c.get(Calendar.DATE);

		h_m = h_m +1;
		if (h_m > 12)
		{
			h_m =1;
			h_y= h_y +1;
		}
			
		CreateHijriMonth();
	}
	
	/**
	 * Steps the month back first, so the length subtracted is that of the month being entered;
	 * e.g. entering a 29-day month 8 moves the anchor back 29 days.
	 */
	public void PrevMonth()
	{
		h_m = h_m -1;
		if (h_m ==0)
		{
			h_m =12;
			h_y= h_y -1;
		}
			
		int totalday = 29;
		
		if ((h_m%2)==1) {
			totalday = 30;
		}
		
		String hijri_big_str =  mOpenHelper.get_meta_data("hijri",h_y+"_"+h_m+"_maxday","0");
		if (hijri_big_str.equals(">"))
		{
			totalday = totalday+1;
		}
		else if (hijri_big_str.equals("<"))
		{
			totalday = totalday-1;
		}
		else if (hijri_big_str.equals("<<"))
		{
			totalday = totalday-2;
		}
		
		iday = totalday;
		h_d=1;
		
		Calendar c = Calendar.getInstance(); 
		c.set(ayear,amonth,aday);

		c.add(Calendar.DATE,-iday);
		ayear = c.get(Calendar.YEAR);
		amonth = c.get(Calendar.MONTH);
		aday= c.get(Calendar.DATE);

		CreateHijriMonth();
	}
		
	/**
	 * Rebuilds the whole view: it clears rl, adds the header, resets the counters, then adds the
	 * weekday row and the week rows. The anchor, h_m and h_y must already be set.
	 */
	void CreateHijriMonth()
	{

		rl.removeAllViews();
    	TitleView = InsertTitle();
    	mode = 0;	

    	this.rl.addView(TitleView,rl.getChildCount());

    	BottomView = null;
		
		xwidth = 80;
		iday = 0;
		iprev_day = -1;
		yheight = 60;
		
		bstart = false;
		
		LayoutInflater inf = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));

		View llayer = inf.inflate(R.layout.layerui,null);//layer

		xwidth = mWidth; 
		yheight = 130;
		
		Calendar calendar = Calendar.getInstance();
		calendar.set(ayear,amonth,aday);
		
		// The weekday of day 1 decides which column of the first week row starts counting.
		new_day_off = calendar.get(Calendar.DAY_OF_WEEK);

		this.rl.addView(llayer);

		// One seventh of mWidth plus one pixel per column; e.g. mWidth 700 gives 101.
		xwidth = (mWidth/7) + 1;
		yheight = 110;

		// Rows share iday across calls, so they must be added in this order. Five rows hold 35
		// cells, and bmore asks for a sixth when days remain; e.g. a 30-day month starting on
		// Saturday has iday 29 after row five, so a sixth row is added.
		InsertLayerDay();
		InsertLayer();
		InsertLayer();
		InsertLayer();
		InsertLayer();
		InsertLayer();

		if (bmore )
		{
			InsertLayer();
		}
		
    	if (TitleView != null)
    	{
    		// Hides the progress bar, and the label shows the month name and Hijri year.
    		TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
       	    ((TextView) TitleView.findViewById(R.id.txtLabel)).setText(hijri_months[h_m-1] + ", " + String.valueOf(h_y));
    	}
        
    	// In edit mode, adds a header row and one setup row per month of year h_y, each showing
    	// that month's current length.
    	if (edit_max)
    	{
			LayoutInflater minflater = (LayoutInflater)context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
			View eview = minflater.inflate(R.layout.setting_hijri_max_month, null);
			if (eview != null)
			{
				TextView tview = (TextView) eview.findViewById(R.id.h_month);
				tview.setText("Month of Hijri");
				Button bview = (Button) eview.findViewById(R.id.adjust_max);
				bview.setText("Total Day");
				eview.findViewById(R.id.h_total_day).setVisibility(View.GONE);
				this.rl.addView(eview);
			}
			settings = PreferenceManager.getDefaultSharedPreferences(context);
			
			int totalday;
			// The loop variable shadows the field h_m, so the month on screen is unchanged.
			for(int h_m=1;h_m<=12;h_m++)
			{
				totalday = 29;
				
				if ((h_m%2)==1)
				{
					totalday = 30;
				}
				
				String hijri_big_str =  mOpenHelper.get_meta_data("hijri",h_y+"_"+h_m+"_maxday","0");
				if (hijri_big_str.equals(">"))
				{
					totalday = totalday+1;
				}
				else if (hijri_big_str.equals("<"))
				{
					totalday = totalday-1;
				}
				else if (hijri_big_str.equals("<<"))
				{
					totalday = totalday-2;
				}
				
				InsertMonthSetup(h_m,totalday);
			}
    	}
	}
	
	/**
	 * Adds one editable row; the row carries {"month", "max"} as its tag and its button carries
	 * the row, so a click hands the row to the shared dialog through lview.
	 */
	void InsertMonthSetup(int h_month,int h_max)
	{
		LayoutInflater minflater = (LayoutInflater)context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		View eview = minflater.inflate(R.layout.setting_hijri_max_month, null);

		if (eview != null)
		{
			try 
			{
				JSONObject jo = new JSONObject();
				jo.put("month", h_month);
				jo.put("max", h_max);
				eview.setTag(jo);
				
				TextView tview = (TextView) eview.findViewById(R.id.h_month);
				tview.setText(hijri_months[h_month-1]);

				tview = (TextView) eview.findViewById(R.id.h_total_day);
				tview.setText(String.valueOf(h_max));
				
				eview.findViewById(R.id.adjust_max).setTag(eview);
				eview.findViewById(R.id.adjust_max).setOnClickListener(new View.OnClickListener()
				{                   
					@Override
					public void onClick(View v) 
					{
						lview = (View) v.getTag();
						dialog1.show();		
					}
				});
				
				this.rl.addView(eview);
			} 
			catch (JSONException e) 
			{
			}
		}
	}

	/**
	 * Appends one cell of width xwidth to the row's layer_id container. With bcnt it counts a day:
	 * records the Gregorian date anchor + iday as datestr, then advances iday to that day's Hijri
	 * number, clamped to the month length. bmore tells whether days remain; for uncounted cells
	 * the length stays 29.
	 */
	View InsertDay(View vl,boolean bcnt)
	{

		LayoutInflater inf = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		View slayer = inf.inflate(R.layout.dayui2,null);//layer
		LinearLayout ll = (LinearLayout) vl.findViewById(R.id.layer_id);

		ll.addView(slayer);

		LinearLayout l = (LinearLayout) slayer.findViewById(R.id.layoutday);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(xwidth,LinearLayout.LayoutParams.WRAP_CONTENT);
		l.setLayoutParams(lp);

		LinearLayout lquran = (LinearLayout) slayer.findViewById(R.id.layoutday1);
		if (lquran != null )
		{
			lquran.setOnClickListener(new View.OnClickListener() {
	            
				public void onClick(View v) {
				}
			});
		}
		
		int totalday = 29;
		if(bcnt)
		{
			Calendar c = Calendar.getInstance(); 
			c.set(ayear,amonth,aday);
			// iday is still the count of days already placed, so day n falls n - 1 days after the
			// anchor; e.g. anchor 1 March with iday 4 gives "5/3" for Hijri day 5.
			c.add(Calendar.DATE,iday);
			int imonth = c.get(Calendar.MONTH);
			int iday2 = c.get(Calendar.DATE);

			iday = iday + 1;
			datestr = String.valueOf(iday2) + "/"+ String.valueOf(imonth+1);

			if ((h_m%2) == 1)
				totalday = 30;


			String hijri_big_str =  mOpenHelper.get_meta_data("hijri",h_y+"_"+h_m+"_maxday","0");
			if (hijri_big_str.equals(">"))
			{
				totalday = totalday+1;
			}
			else if (hijri_big_str.equals("<"))
			{
				totalday = totalday-1;
			}
			else if (hijri_big_str.equals("<<"))
			{
				totalday = totalday-2;
			}

			// Clamping stops iday from advancing, which InsertLayer reads as a blank cell.
			if (iday > totalday)
				iday=totalday;

		}

		if (iday < totalday)
			bmore = true;
		else
			bmore = false;

		return slayer;
	}
	
	/**
	 * Builds the weekday header row from uncounted cells, Sunday first to match DAY_OF_WEEK 1.
	 */
	View InsertLayerDay()
	{

		View llayer = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layerui,null);//layer
		
		TextView lday;

		View slayer = InsertDay(llayer,false);

		lday = (TextView) slayer.findViewById(R.id.from_id);
		lday.setText("SUN");

		slayer = InsertDay(llayer,false);

		lday = (TextView) slayer.findViewById(R.id.from_id);
		lday.setText("MON");

		slayer = InsertDay(llayer,false);

		lday = (TextView) slayer.findViewById(R.id.from_id);
		lday.setText("TUE");

		slayer = InsertDay(llayer,false);

		lday = (TextView) slayer.findViewById(R.id.from_id);
		lday.setText("WED");

		slayer = InsertDay(llayer,false);

		lday = (TextView) slayer.findViewById(R.id.from_id);
		lday.setText("THU");

		slayer = InsertDay(llayer,false);

		lday = (TextView) slayer.findViewById(R.id.from_id);
		lday.setText("FRI");

		slayer = InsertDay(llayer,false);

		lday = (TextView) slayer.findViewById(R.id.from_id);
		lday.setText("SAT");

		this.rl.addView(llayer);
		return llayer;
	}
	
	
	/**
	 * Builds one week row of seven cells, one block per column idx 1..7. Each block may start
	 * counting, prints the day number only when iday advanced, and applies colour rules in order
	 * so later matches replace earlier ones. It greys the cell matching today's Hijri date last,
	 * so that colour wins.
	 */
	View InsertLayer()
	{

		View llayer = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layerui,null);//layer

		View slayer ;
		LinearLayout ll;
		TextView lday;
		TextView lday2;
		int iday2;
		
		int idx=1;
		
		// Counting starts at the column equal to new_day_off, and every later column and row keeps
		// it on.
		if (bstart==false)
		{
			if (new_day_off == idx)//starting day 
			{
				bstart = true;
			}
		}
		else
			bstart = true;

		slayer = InsertDay(llayer,bstart);
		iday2=0;
		
		// Before day 1 iday is 0, and after the month ends it stops changing, so in both cases
		// iday2 stays 0 and the cell is left blank.
		if (iday!=iprev_day)
		{
			iday2 = iday;
			iprev_day = iday;
		}

		lday2 = (TextView) slayer.findViewById(R.id.from_id);
		ll = (LinearLayout) slayer.findViewById(R.id.layoutday1);
		if (iday2 > 0)
		{
			// Days 13 to 15 turn green, all of month 9 yellow, day 1 of month 10 and days 10 to 13
			// of month 12 red, while day 9 of month 12 and day 10 of month 1 get their own shades.
			if (iday == 13 || iday == 14 || iday == 15)
				ll.setBackgroundColor(Color.rgb(0, 255, 0));
			
			if (h_m == 9)
				ll.setBackgroundColor(Color.rgb(255, 255, 0));

			if (h_m == 10 && iday == 1)
				ll.setBackgroundColor(Color.rgb(255, 0, 0));
			
			if (h_m == 12 && (iday==10||iday==11||iday==12||iday==13))
				ll.setBackgroundColor(Color.rgb(255, 0, 0));

			if (h_m == 12 && iday == 9)
				ll.setBackgroundColor(Color.rgb(127, 255, 0));

			if (h_m == 1 && iday == 10)
				ll.setBackgroundColor(Color.rgb(0, 255, 127));
		}

		// Comes after the month rules, so today's grey replaces them; both labels turn white with
		// a shadow.
		if (iday == cur_h_d && h_m==cur_h_m && h_y == cur_h_y)
		{
			ll.setBackgroundColor(Color.rgb(128, 128, 128));
			
			lday = (TextView) slayer.findViewById(R.id.txtLabel);
		    lday.setTextColor(Color.rgb(255,255,255));
		    lday.setShadowLayer(10, 0, 2, Color.BLACK);
			    
			lday2.setTextColor(Color.rgb(255,255,255));
		    lday2.setShadowLayer(10, 0, 2, Color.BLACK);
			
		}

		if (iday2 > 0) 
		{
			lday2.setText(String.valueOf(iday2));
			lday = (TextView) slayer.findViewById(R.id.txtLabel);
			lday.setText(datestr);
		}
		////////////////////////////////
		idx=2;
		
		if (bstart==false)
		{
			if (new_day_off == idx)//starting day 
			{
				bstart = true;
			}
		}
		else
			bstart = true;

		slayer = InsertDay(llayer,bstart);
		iday2=0;
		
		if (iday!=iprev_day)
		{
			iday2 = iday;
			iprev_day = iday;
		
		}

		lday2 = (TextView) slayer.findViewById(R.id.from_id);
		ll = (LinearLayout) slayer.findViewById(R.id.layoutday1);
		if (iday2 > 0) 
		{
			// In this column and the fifth, every numbered day first gets a dark green base before
			// the rules.
			ll.setBackgroundColor(Color.rgb(0, 128, 0));
					
			if (iday == 13 || iday == 14 || iday == 15)
				ll.setBackgroundColor(Color.rgb(0, 255, 0));
			
			if (h_m == 9)
				ll.setBackgroundColor(Color.rgb(255, 255, 0));

			if (h_m == 10 && iday == 1)
				ll.setBackgroundColor(Color.rgb(255, 0, 0));
			
			if (h_m == 12 && (iday==10||iday==11||iday==12||iday==13))
				ll.setBackgroundColor(Color.rgb(255, 0, 0));

			if (h_m == 12 && iday == 9)
				ll.setBackgroundColor(Color.rgb(255, 127, 0));

			if (h_m == 1 && iday == 10)
				ll.setBackgroundColor(Color.rgb(0, 127, 255));

		}

		if (iday == cur_h_d && h_m==cur_h_m && h_y == cur_h_y)
		{
			ll.setBackgroundColor(Color.rgb(128, 128, 128));
			
			lday = (TextView) slayer.findViewById(R.id.txtLabel);
		    lday.setTextColor(Color.rgb(255,255,255));
		    lday.setShadowLayer(10, 0, 2, Color.BLACK);
			    
			lday2.setTextColor(Color.rgb(255,255,255));
		    lday2.setShadowLayer(10, 0, 2, Color.BLACK);
			
		}
		

		if (iday2 > 0) 
		{
			lday2.setText(String.valueOf(iday2));
			lday = (TextView) slayer.findViewById(R.id.txtLabel);
			lday.setText(datestr);
		}

		////////////////////////////////
		idx=3;
		
		if (bstart==false)
		{
			if (new_day_off == idx)//starting day 
			{
				bstart = true;
			}
		}
		else
			bstart = true;

		slayer = InsertDay(llayer,bstart);
		
		iday2=0;
		
		if (iday!=iprev_day)
		{
			iday2 = iday;
			iprev_day = iday;
		}

		lday2 = (TextView) slayer.findViewById(R.id.from_id);
		ll = (LinearLayout) slayer.findViewById(R.id.layoutday1);
		if (iday2 > 0) 
		{
			if (iday == 13 || iday == 14 || iday == 15)
				ll.setBackgroundColor(Color.rgb(0, 255, 0));
					
			if (h_m == 9)
				ll.setBackgroundColor(Color.rgb(255, 255, 0));

			if (h_m == 10 && iday == 1)
				ll.setBackgroundColor(Color.rgb(255, 0, 0));
			
			if (h_m == 12 && (iday==10||iday==11||iday==12||iday==13))
				ll.setBackgroundColor(Color.rgb(255, 0, 0));

			if (h_m == 12 && iday == 9)
				ll.setBackgroundColor(Color.rgb(255, 127, 0));

			if (h_m == 1 && iday == 10)
				ll.setBackgroundColor(Color.rgb(0, 127, 255));
			
		}

		if (iday == cur_h_d && h_m==cur_h_m && h_y == cur_h_y)
		{
			ll.setBackgroundColor(Color.rgb(128, 128, 128));

			lday = (TextView) slayer.findViewById(R.id.txtLabel);
		    lday.setTextColor(Color.rgb(255,255,255));
		    lday.setShadowLayer(10, 0, 2, Color.BLACK);
			    
			lday2.setTextColor(Color.rgb(255,255,255));
		    lday2.setShadowLayer(10, 0, 2, Color.BLACK);
			
		}

		if (iday2 > 0) 
		{
			lday2.setText(String.valueOf(iday2));
			lday = (TextView) slayer.findViewById(R.id.txtLabel);
			lday.setText(datestr);
		}

		////////////////////////////////
		idx=4;
		
		if (bstart==false)
		{
			if (new_day_off == idx)//starting day 
			{
				bstart = true;
			}
		}
		else
			bstart = true;

		slayer = InsertDay(llayer,bstart);
		iday2=0;
		
		if (iday!=iprev_day)
		{
			iday2 = iday;
			iprev_day = iday;
			
		}

		lday2 = (TextView) slayer.findViewById(R.id.from_id);
		ll = (LinearLayout) slayer.findViewById(R.id.layoutday1);
		if (iday2 > 0)
		{
			if (iday == 13 || iday == 14 || iday == 15)
				ll.setBackgroundColor(Color.rgb(0, 255, 0));
			
			if (h_m == 9)
				ll.setBackgroundColor(Color.rgb(255, 255, 0));

			if (h_m == 10 && iday == 1)
				ll.setBackgroundColor(Color.rgb(255, 0, 0));
			
			if (h_m == 12 && (iday==10||iday==11||iday==12||iday==13))
				ll.setBackgroundColor(Color.rgb(255, 0, 0));

			if (h_m == 12 && iday == 9)
				ll.setBackgroundColor(Color.rgb(255, 127, 0));

			if (h_m == 1 && iday == 10)
				ll.setBackgroundColor(Color.rgb(0, 127, 255));
		}

		if (iday == cur_h_d && h_m==cur_h_m && h_y == cur_h_y)
		{
			ll.setBackgroundColor(Color.rgb(128, 128, 128));
			
			lday = (TextView) slayer.findViewById(R.id.txtLabel);
		    lday.setTextColor(Color.rgb(255,255,255));
		    lday.setShadowLayer(10, 0, 2, Color.BLACK);
			    
			lday2.setTextColor(Color.rgb(255,255,255));
		    lday2.setShadowLayer(10, 0, 2, Color.BLACK);
			
		}


		if (iday2 > 0) 
		{
			lday2.setText(String.valueOf(iday2));
			lday = (TextView) slayer.findViewById(R.id.txtLabel);
			lday.setText(datestr);
		}
		////////////////////////////////
		idx=5;
		
		if (bstart==false)
		{
			if (new_day_off == idx)//starting day 
			{
				bstart = true;
			}
		}
		else
			bstart = true;

		slayer = InsertDay(llayer,bstart);
		iday2=0;
		
		if (iday!=iprev_day)
		{
			iday2 = iday;
			iprev_day = iday;
			
		}

		lday2 = (TextView) slayer.findViewById(R.id.from_id);
		ll = (LinearLayout) slayer.findViewById(R.id.layoutday1);
		if (iday2 > 0)
		{
			ll.setBackgroundColor(Color.rgb(0, 128, 0));
					
			if (iday == 13 || iday == 14 || iday == 15)
				ll.setBackgroundColor(Color.rgb(0, 255, 0));

			if (h_m == 9)
				ll.setBackgroundColor(Color.rgb(255, 255, 0));

			if (h_m == 10 && iday == 1)
				ll.setBackgroundColor(Color.rgb(255, 0, 0));
			
			if (h_m == 12 && (iday==10||iday==11||iday==12||iday==13))
				ll.setBackgroundColor(Color.rgb(255, 0, 0));

			if (h_m == 12 && iday == 9)
				ll.setBackgroundColor(Color.rgb(255, 127, 0));

			if (h_m == 1 && iday == 10)
				ll.setBackgroundColor(Color.rgb(0, 127, 255));
		}

		if (iday == cur_h_d && h_m==cur_h_m && h_y == cur_h_y)
		{
			ll.setBackgroundColor(Color.rgb(128, 128, 128));
			
			lday = (TextView) slayer.findViewById(R.id.txtLabel);
		    lday.setTextColor(Color.rgb(255,255,255));
		    lday.setShadowLayer(10, 0, 2, Color.BLACK);
			    
			lday2.setTextColor(Color.rgb(255,255,255));
		    lday2.setShadowLayer(10, 0, 2, Color.BLACK);
			
		}


		if (iday2 > 0) 
		{
			lday2.setText(String.valueOf(iday2));
			lday = (TextView) slayer.findViewById(R.id.txtLabel);
			lday.setText(datestr);
		}

		///////////////////
		idx=6;
		
		if (bstart==false)
		{
			if (new_day_off == idx)//starting day 
			{
				bstart = true;
			}
		}
		else
			bstart = true;

		slayer = InsertDay(llayer,bstart);
		iday2=0;
		
		if (iday!=iprev_day)
		{
			iday2 = iday;
			iprev_day = iday;
			
		}

		lday2 = (TextView) slayer.findViewById(R.id.from_id);
		ll = (LinearLayout) slayer.findViewById(R.id.layoutday1);
		if (iday2 > 0)
		{
			if (iday == 13 || iday == 14 || iday == 15)
				ll.setBackgroundColor(Color.rgb(0, 255, 0));
			
			if (h_m == 9)
				ll.setBackgroundColor(Color.rgb(255, 255, 0));

			if (h_m == 10 && iday == 1)
				ll.setBackgroundColor(Color.rgb(255, 0, 0));
			
			if (h_m == 12 && (iday==10||iday==11||iday==12||iday==13))
				ll.setBackgroundColor(Color.rgb(255, 0, 0));

			if (h_m == 12 && iday == 9)
				ll.setBackgroundColor(Color.rgb(255, 127, 0));

			if (h_m == 1 && iday == 10)
				ll.setBackgroundColor(Color.rgb(0, 127, 255));
		}

		if (iday == cur_h_d && h_m==cur_h_m && h_y == cur_h_y)
		{
			ll.setBackgroundColor(Color.rgb(128, 128, 128));
			
			lday = (TextView) slayer.findViewById(R.id.txtLabel);
		    lday.setTextColor(Color.rgb(255,255,255));
		    lday.setShadowLayer(10, 0, 2, Color.BLACK);
			    
			lday2.setTextColor(Color.rgb(255,255,255));
		    lday2.setShadowLayer(10, 0, 2, Color.BLACK);
			
		}


		if (iday2 > 0) 
		{
			lday2.setText(String.valueOf(iday2));
			lday = (TextView) slayer.findViewById(R.id.txtLabel);
			lday.setText(datestr);
		}

		////////////////////////////////
		idx=7;
		
		if (bstart==false)
		{
			if (new_day_off == idx)//starting day 
			{
				bstart = true;
			}
		}
		else
			bstart = true;

		slayer = InsertDay(llayer,bstart);
		iday2=0;
		
		if (iday!=iprev_day)
		{
			iday2 = iday;
			iprev_day = iday;
		}

		lday2 = (TextView) slayer.findViewById(R.id.from_id);
		ll = (LinearLayout) slayer.findViewById(R.id.layoutday1);
		if (iday2 > 0) 
		{

			if (iday == 13 || iday == 14 || iday == 15)
				ll.setBackgroundColor(Color.rgb(0, 255, 0));
			
			if (h_m == 9)
				ll.setBackgroundColor(Color.rgb(255, 255, 0));

			if (h_m == 10 && iday == 1)
				ll.setBackgroundColor(Color.rgb(255, 0, 0));
			
			if (h_m == 12 && (iday==10||iday==11||iday==12||iday==13))
				ll.setBackgroundColor(Color.rgb(255, 0, 0));

			if (h_m == 12 && iday == 9)
				ll.setBackgroundColor(Color.rgb(255, 127, 0));

			if (h_m == 1 && iday == 10)
				ll.setBackgroundColor(Color.rgb(0, 127, 255));
		}

		if (iday == cur_h_d && h_m==cur_h_m && h_y == cur_h_y)
		{
			ll.setBackgroundColor(Color.rgb(128, 128, 128));
			
			lday = (TextView) slayer.findViewById(R.id.txtLabel);
		    lday.setTextColor(Color.rgb(255,255,255));
		    lday.setShadowLayer(10, 0, 2, Color.BLACK);
			    
			lday2.setTextColor(Color.rgb(255,255,255));
		    lday2.setShadowLayer(10, 0, 2, Color.BLACK);
		}


		if (iday2 > 0) 
		{
			lday2.setText(String.valueOf(iday2));
			lday = (TextView) slayer.findViewById(R.id.txtLabel);
			lday.setText(datestr);
		}

		this.rl.addView(llayer);
		return llayer;
	}
	
    // julian day number of the date, then converted with the tabular islamic calendar
    private void gregorian_to_hijri(int year,int month,int day) {
        int jd;
        // After 14 October 1582 the Gregorian Julian-day formula is used, and earlier dates use
        // the Julian-calendar form. Java integer division truncates toward zero, so (month - 14) /
        // 12 is -1 for January and February and 0 for the other months.
        if (year > 1582 || (year == 1582 && month > 10)
                || (year == 1582 && month == 10 && day > 14)) {
 
            // E.g. 1 January 2000 gives jd1 2483334, jd2 336 and jd3 51, so jd is 2451545.
            int jd1 = ((year + 4800 + (month - 14) / 12) * 1461) / 4;
            int jd2 = (367 * (month - 2 - ((month - 14) / 12) * 12)) / 12;
            int jd3 = (((year + 4900 + (month - 14) / 12) / 100) * 3) / 4;
            jd = jd1 + jd2 - jd3 + day - 32075;

        } else {
 
            jd = 367 * year - (7 * (year + 5001 + (month - 9) / 7)) / 4 + (275 * month) / 9 + day + 1729777;
        }
        // Shifts the day count onto the Hijri epoch plus one 30-year cycle of 10631 days; the
        // float cast is exact because day numbers this size are far below 2^24. For jd 2451545,
        // ddays is 513737, giving 48 cycles and iRest 3803.
        int ddays = (int) (float) jd - 1948440 + 10632;
        int iCycles = (ddays - 1) / 10631;
        int iRest = ddays - 10631 * iCycles + 354;
        // Counts whole years within the cycle; for iRest 3803 this is 10, and iRest then becomes
        // 289, the day of the year.
        int iNumOfYears = ((10985 - iRest) / 5316) * ((50 * iRest) / 17719)
                + (iRest / 5670) * ((43 * iRest) / 15238);
        iRest = iRest - ((30 - iNumOfYears) / 15) * ((17719 * iNumOfYears) / 50)
                - (iNumOfYears / 16) * ((15238 * iNumOfYears) / 43) + 29;
        // For day of year 289, iMonth is 9 and iDay is 24; with h_y = 30*48 + 10 - 30 = 1420, 1
        // January 2000 maps to 24/9/1420.
        int iMonth = (24 * iRest) / 709;
        int iDay = iRest - (709 * iMonth) / 24;
 
        h_y = 30 * iCycles + iNumOfYears - 30;
        h_m = iMonth;
        h_d = iDay;
    }
    
    /**
     * Stores each fix but reacts only to the first: it resets the load flags, calls firstLoad, and
     * draws the calendar at once from local data; a later onPostAction for command 88 redraws it.
     */
    @Override
    public void LocationChanged(Location location)
    {
    	mCurrentLocation = location;
    	
    	if (location_changed_loaded == false)
    	{
        	location_changed_loaded = true;
	    	bfirst_loaded = false;
			data_loaded = false;
	    	
	    	firstLoad();
	    	init_calendar();
	    	CreateHijriMonth();

    	}		
    }
    
    /**
     * Since the Calendar month constants are 0..11, this returns the same index for 0..10 and 11
     * for any other value.
     */
    int Getmonth(int pmonth)
	{
		int imonth=0;
		switch(pmonth)
		{
		case Calendar.JANUARY:imonth =0;break;
		case Calendar.FEBRUARY:imonth =1;break;
		case Calendar.MARCH:imonth =2;break;
		case Calendar.APRIL:imonth =3;break;
		case Calendar.MAY:imonth =4;break;
		case Calendar.JUNE:imonth =5;break;
		case Calendar.JULY:imonth =6;break;
		case Calendar.AUGUST:imonth =7;break;
		case Calendar.SEPTEMBER:imonth =8;break;
		case Calendar.OCTOBER:imonth =9;break;
		case Calendar.NOVEMBER:imonth =10;break;
		default:imonth =11;break;
		}
		
		return imonth;
	}
}
