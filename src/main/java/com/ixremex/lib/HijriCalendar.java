/*
 * Draws one month of a Hijri calendar as a grid of day cells inside a LinearLayout, and lets the
 * user step between months and set how long a month is. init_calendar converts today's Gregorian
 * date to a Hijri date with integer arithmetic. It then finds the Gregorian date of day 1 of that
 * Hijri month and stores it in ayear, amonth and aday. CreateHijriMonth rebuilds the grid from
 * that anchor date and its weekday. NextMonth and PrevMonth move the anchor by one month's length
 * and then rebuild. Month lengths follow one rule: odd months have 30 days and even months 29,
 * adjusted by a symbol kept in the database handler under group "hijri" and key year_month_maxday.
 * config writes that symbol from a dialog and, for user_id "1", passes it to
 * ChkServer.update_hijri_max.
 */
package com.ixremex.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.BravivexApplication;

import java.util.Calendar;

public class HijriCalendar
{
	/**
	 * Holds the per-month length overrides: get_meta_data reads them, with "0" when none is
	 * stored, and config writes them with save_meta_data.
	 */
	private DatabaseHandler mOpenHelper;
	private Context	context=null;
	public double lat=0d;
	public double lng=0d;
		
	public AlertDialog dialog1;
	private LinearLayout rl;
	private View TitleView;
	private SharedPreferences				settings;
	private int hijri_offset;
	/**
	 * xwidth is the pixel width of each cell. iday counts the Hijri day reached while the grid is
	 * filled. iprev_day is the last day number drawn, so a value that repeats after the month end
	 * is shown blank. h_offset_d keeps today's Hijri day from one init_calendar run to the next.
	 */
	private int h_offset_d=0,  xwidth=80,iday=0, iprev_day=-1, yheight=30;
	/**
	 * Today's Hijri date, set only by init_calendar and compared with every cell to pick the grey
	 * "today" highlight; moving between months leaves it unchanged.
	 */
	private int cur_h_d,cur_h_m,cur_h_y;
	/**
	 * bstart turns true once the row walk reaches the weekday column of day 1. bmore is rewritten
	 * by every InsertDay call, and the value left after the fifth week row decides whether a sixth
	 * row is added.
	 */
	private boolean bstart=false,bmore=false;
	/**
	 * Gregorian "day/month" of the cell counted most recently, with a 1-based month, e.g. "7/3"
	 * for 7 March; it is drawn under the Hijri day number.
	 */
	private String datestr="";
	/**
	 * h_m runs 1 to 12 and indexes hijri_months as h_m-1. h_d holds today's day after
	 * init_calendar and 1 after NextMonth or PrevMonth.
	 */
	public int h_m, h_d;
	/**
	 * ayear, amonth and aday are the Gregorian date of day 1 of the displayed Hijri month, with
	 * amonth 0-based like Calendar.MONTH; h_y is the displayed Hijri year.
	 */
	private int h_y, ayear, amonth,aday;
	/**
	 * Calendar.DAY_OF_WEEK of the anchor date, from 1 for Sunday to 7 for Saturday, matching the
	 * SUN..SAT column order of the grid.
	 */
	private int new_day_off;
	public int mWidth=100;
	private int mode=0;
	/**
	 * Set once today's cell has been painted grey in columns 2 to 7 of a build, so later cells
	 * that repeat the same clamped day number are painted white instead.
	 */
	private boolean last_day=false;
	/**
	 * Only the value "1" makes config pass the chosen month length on to ChkServer.
	 */
	public String user_id="";

	private AlertDialog.Builder builder;
	private String[] items;
	private ArrayAdapter<String> adapter;
	/**
	 * Order must follow the month numbers 1 to 12 that gregorian_to_hijri produces, because h_m-1
	 * is used as the index.
	 */
	String hijri_months[] = new String[] {
		"Muharram", "Safar", 
		"Rabiul Awwal","Rabiul Akhir", 
		"Jamadil Awwal","Jamadil Akhir", 
		"Rejab","Syaaban", 
		"Ramadan","Syawal", 
		"Zulkaedah","ZulHijja"}; 
	/**
	 * init_calendar must run before CreateHijriMonth, because it sets the anchor date and today's
	 * Hijri date that the grid reads. rl receives the rows. If TitleView is null, no title is
	 * written.
	 */
	public HijriCalendar(Context context, LinearLayout rl,View TitleView)
	{
		this.context=context;
		this.rl=rl;
		this.TitleView=TitleView;
		mOpenHelper=BravivexApplication.getHelper(context);
		mWidth=context.getResources().getDisplayMetrics().widthPixels;
		this.init_calendar();
		this.CreateHijriMonth();		
	}
	/**
	 * Recomputes everything from today's date, so after a call the grid shows the current month
	 * again, even if another month was on screen.
	 */
	void refresh_view()
	{
		this.init_calendar();
		this.CreateHijriMonth();		
	}
	/**
	 * Offers three lengths for the displayed month and stores the choice as an offset from the
	 * default length. Index 0 is always the default minus one, index 1 is the default, and index 2
	 * is the remaining value. Example: Safar (2, even, default 29) shows 28, 29, 30; Rejab (7,
	 * odd, default 30) shows 29, 30, 28.
	 */
	public void config()
	{
		int hari_terakhir=0;
		if(h_m%2==1) 
			hari_terakhir=30;		
		else hari_terakhir=29;
		if(hari_terakhir ==29)
		{
			items = new String[] { "28", "29" ,"30"};
		}
		else
		{
			items = new String[] { "29", "30" ,"28" };
		}		
		
		adapter = new ArrayAdapter<String>(context,android.R.layout.select_dialog_item, items);
				
		builder=new AlertDialog.Builder(context);
		builder.setTitle("Last day of "+hijri_months[h_m-1]);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		        dialog.dismiss();
		        String s="-";
		        // Captured before refresh_view runs, because refresh_view resets h_y and h_m to
		        // today's month; without this the upload would name the wrong month.
		        int year=h_y;
		        int month=h_m;
		        // Index 0 is one day below the default, so it stores "<", which InsertDay,
		        // NextMonth, PrevMonth and init_calendar read as minus one.
		        if(item == 0) 
				{
		        	mOpenHelper.save_meta_data("hijri",h_y+"_"+h_m+"_maxday","<");
		        	s="<";
		        	refresh_view();
				}
				else
				if(item == 1) 
				{
		        	// "-" matches none of the symbols the readers test for, so the default
		        	// applies. Writing it replaces any override stored earlier.
		        	mOpenHelper.save_meta_data("hijri",h_y+"_"+h_m+"_maxday","-");
		        	refresh_view();
				}
				else if(item == 2) 
				{
					// Index 2 means a different step for each default: in an odd month "28" is two
					// days below 30, so "<<"; in an even month "30" is one day above 29, so ">".
					int hari_terakhir=0;
					if(h_m%2==1) 
						hari_terakhir=30;		
					else hari_terakhir=29;
					if(hari_terakhir ==30)
					{
			        	s="<<";
			        	mOpenHelper.save_meta_data("hijri",h_y+"_"+h_m+"_maxday","<<");
					}
					else 
			        {
			        	s=">";
			        	mOpenHelper.save_meta_data("hijri",h_y+"_"+h_m+"_maxday",">");
			        }
		        	refresh_view();
				}
				else
				{
					// Any other index leaves s empty, which blocks the upload below.
					s="";
				}
				Log.d("hijri.calendar","user_id:"+user_id+" symbol:"+s);
		        // "-" is a non-empty symbol, so going back to the default length is passed on as
		        // well.
		        if(user_id.equals("1"))
	        	{
			        if(s.length()>0)
			        {
			    		ChkServer cs = new ChkServer(context,"https://www.calendar-sync.example/","apps");
			    		cs.thread_safe=true;
			    		cs.TAG="sync_data";
			    		cs.update_hijri_max(year, month, s);
			        }
	        	}		        
		        	
		    }
		});
		// Kept in a public field so the caller can reach the open dialog.
		dialog1= builder.create();
		dialog1.show();
		
	}
	/**
	 * The length of the month being left decides how far the anchor moves. Example: Ramadan (9,
	 * odd) with no override adds 30 days, with "<" it adds 29, and with "<<" it adds 28.
	 */
	public void NextMonth()
	{
		int hari_terakhir=0;
		if(h_m%2==1) 
			hari_terakhir=30;		
		else hari_terakhir=29;
		String key=h_y+"_"+h_m+"_maxday";
		String v=mOpenHelper.get_meta_data("hijri",key,"0");
		Log.d("hijri_key", key+":"+v);
		// The default "0", and "-", match none of these tests, so the month keeps its default
		// length.
		if(v.equals(">")) hari_terakhir=hari_terakhir+1;
		else if(v.equals("<")) hari_terakhir=hari_terakhir-1;
		else if(v.equals("<<")) hari_terakhir=hari_terakhir-2;
		this.iday=hari_terakhir;
		this.h_d=1;
		Calendar cal_today = Calendar.getInstance(); 			
		// Calendar.add rolls over month and year ends, so adding 30 days to 20 December gives 19
		// January of the next year.
		cal_today.set(this.ayear, this.amonth, this.aday);
		cal_today.add(Calendar.DATE, this.iday);
		this.ayear=cal_today.get(Calendar.YEAR);
		this.amonth=cal_today.get(Calendar.MONTH);
		this.aday=cal_today.get(Calendar.DATE);
		// The month number is raised only after the length of the old month has been read, because
		// the override key uses the old h_y and h_m.
		this.h_m++;
		if(this.h_m>12)
		{
			this.h_m=1;
			this.h_y++;
		}
		Log.d("hijri.calendar","day:"+this.aday+" month:"+((this.amonth)+1)+" year:"+this.ayear);				
		Log.d("hijri.calendar","hday:"+this.h_d+" hmonth:"+this.h_m+" hyear:"+this.h_y);		
		this.CreateHijriMonth();		
	}
	/**
	 * Unlike NextMonth, the month is stepped back first, because the anchor must go back by the
	 * length of the month being entered. Example: from Syawal (10) to Ramadan (9, 30 days) goes
	 * back 30 days.
	 */
	public void PrevMonth()
	{
		this.h_m--;
		if(this.h_m==0)
		{
			this.h_m=12;
			this.h_y--;
		}
		int hari_terakhir=29;
		//check bulan
		if(h_m%2==1) 
			hari_terakhir=30;		
		else hari_terakhir=29;
		String key=h_y+"_"+h_m+"_maxday";
		String v=mOpenHelper.get_meta_data("hijri",key,"0");
		Log.d("hijri_key", key+":"+v);
		if(v.equals(">")) hari_terakhir++;
		else if(v.equals("<")) hari_terakhir--;
		else if(v.equals("<<")) hari_terakhir=hari_terakhir-2;
		
		this.iday=hari_terakhir;
		this.h_d=1;
		Log.d("hijri.calendar","start_day:"+this.aday+" month:"+(this.amonth)+" year:"+this.ayear+" iday:"+this.iday);
		Calendar cal_today = Calendar.getInstance(); 			
		cal_today.set(this.ayear, this.amonth, this.aday);
		cal_today.add(Calendar.DATE, -this.iday);
		this.ayear=cal_today.get(Calendar.YEAR);
		this.amonth=cal_today.get(Calendar.MONTH);
		this.aday=cal_today.get(Calendar.DATE);
		Log.d("hijri.calendar","day:"+this.aday+" month:"+(this.amonth+1)+" year:"+this.ayear);				
		Log.d("hijri.calendar","hday:"+this.h_d+" hmonth:"+this.h_m+" hyear:"+this.h_y);		
		this.CreateHijriMonth();		
	}
	/**
	 * Rebuilds the whole grid from the anchor date. It places an empty row, then the weekday
	 * header, then five week rows, and a sixth row only when the month has not ended.
	 */
	void CreateHijriMonth()
	{
		
		this.last_day=false;
		// Clearing first makes repeated calls replace the grid instead of adding a second copy
		// below it.
		this.rl.removeAllViews();
		this.mode=0;
		this.xwidth=80;
		this.iday=0;
		// Starting iprev_day at -1 lets the first blank cell store 0 there. Every later cell
		// before day 1 then repeats 0 and also stays blank.
		this.iprev_day=-1;
		this.yheight=60;
		this.bstart=false;
		View child=null;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		// An empty row inflated from the week-row layout; it is added to rl before the header and
		// holds no cells.
		child = inflater.inflate(R.layout.layerui, null);
		xwidth=this.mWidth;
		yheight=130;
		Calendar cal = Calendar.getInstance();
		cal.set(ayear, amonth, aday);	
		Log.d("hijri.calendar",String.format("%02d-%02d-%04d", aday,amonth+1,ayear));       	
		// Weekday of day 1 of the Hijri month; InsertLayer starts counting in column new_day_off
		// of the first week row.
		new_day_off=cal.get(Calendar.DAY_OF_WEEK);	
		rl.addView(child);
		// With a width of 1080 pixels, 1080/7 truncates to 154, plus 1 gives 155 for each cell.
		xwidth=this.mWidth/7+1; //agar boleh masuk 7 lajur
		yheight=110;		
		this.InsertLayerDay();
		this.InsertLayer();
		this.InsertLayer();
		this.InsertLayer();
		this.InsertLayer();
		this.InsertLayer();
		// bmore comes from the last cell of the fifth row. Example: a 30-day month starting on
		// Saturday (new_day_off 7) has 29 days in rows 1 to 5, iday 29 is less than 30, so a sixth
		// row is added. Starting on Sunday, 35 cells cover all 30 days and no sixth row is added.
		if(bmore)
			this.InsertLayer();	
		if(this.TitleView!=null)
		{
			// The font is loaded from the app assets on every rebuild.
			Typeface face = Typeface.createFromAsset(context.getResources().getAssets(),
	                "Fonts/PTF75F.ttf");
			TextView txtLabel = (TextView) this.TitleView.findViewById(R.id.txtLabel);
			txtLabel.setTypeface(face);
			// Shows the displayed month, not today's, e.g. "Ramadan, 1445".
			txtLabel.setText(hijri_months[this.h_m-1] +", "+ String.valueOf( this.h_y));
		}
	}
	/**
	 * Adds one cell to the layer_id container of a row and returns it. With bcount true, it also
	 * advances iday, sets datestr and clamps iday at the month length. bmore is updated on every
	 * call.
	 */
	View InsertDay(View child,boolean bcount)
	{					
		LayoutInflater inflater;
		View view1;
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		view1 = inflater.inflate(R.layout.dayui2, null);
		LinearLayout day_layer = (LinearLayout) child.findViewById(R.id.layer_id);
		day_layer.addView(view1);
		LinearLayout xlayoutday = (LinearLayout) view1.findViewById(R.id.layoutday);
		// Every cell gets the fixed xwidth, so seven cells fill the screen width; the height
		// follows the content.
		xlayoutday.setLayoutParams(new LinearLayout.LayoutParams(xwidth, LinearLayout.LayoutParams.WRAP_CONTENT));

		LinearLayout xlayoutday1 = (LinearLayout) view1.findViewById(R.id.layoutday1);
		if(xlayoutday1!=null)
		{
			xlayoutday1.setOnClickListener(new View.OnClickListener()
			{
	
				public void onClick(View v)
				{
				}
				
			});
		}
		// When bcount is false, the default of 29 is kept, which only affects the bmore test; by
		// the last cell of row 5 counting has always started, because day 1 falls in row 1.
		int hari_terakhir=29;
		if(bcount)
		{
			Calendar cal_today = Calendar.getInstance(); 			
			cal_today.set(this.ayear, this.amonth, this.aday);
			// The cell date is the anchor plus the count before the increment, so the first
			// counted cell gets the anchor date itself and iday becomes 1.
			cal_today.add(Calendar.DATE, this.iday);
			int i_year2 = cal_today.get(Calendar.YEAR);
			int i_month2 = cal_today.get(Calendar.MONTH);
			int i_day2 = cal_today.get(Calendar.DATE);

			this.iday++;
			datestr=String.valueOf(i_day2)+"/"+String.valueOf(i_month2 + 1);
			
			//check bulan
			if(h_m%2==1) 
				hari_terakhir=30;		
			
			String key=h_y+"_"+h_m+"_maxday";
			String v=mOpenHelper.get_meta_data("hijri",key,"0");
			if(v.equals(">")) hari_terakhir=hari_terakhir+1;
			else if(v.equals("<")) hari_terakhir=hari_terakhir-1;
			else if(v.equals("<<")) hari_terakhir=hari_terakhir-2;
			// Once the month is over, iday stays at the last day. Every later cell repeats that
			// number, and InsertLayer blanks it through the iprev_day check.
			if(this.iday>hari_terakhir)
					this.iday=hari_terakhir;				
		}
		
		// Compared after the clamp: iday reaches hari_terakhir only when the last day has been
		// placed.
		if(this.iday<hari_terakhir) bmore=true;
		else bmore=false;
		
		return view1;
	}
	/**
	 * Builds the weekday header row. Its cells are inserted with bcount false, so iday and datestr
	 * stay unchanged. The SUN..SAT order must match the DAY_OF_WEEK values 1 to 7 tested in
	 * InsertLayer.
	 */
	View InsertLayerDay()
	{
		LayoutInflater inflater;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		Typeface face = Typeface.createFromAsset(context.getResources().getAssets(),
                "Fonts/PTF75F.ttf");
		View view= inflater.inflate(R.layout.layerui, null);
		
		View view0=InsertDay(view,false);
	    TextView labelFrom = (TextView) view0.findViewById(R.id.from_id);
	    labelFrom.setText("SUN");
	    labelFrom.setTypeface(face);
	    	
		view0=InsertDay(view,false);
	    TextView labelFrom2 = (TextView) view0.findViewById(R.id.from_id);
	    labelFrom2.setText("MON");
		labelFrom2.setTypeface(face);
	    
		view0=InsertDay(view,false);
	    TextView labelFrom3 = (TextView) view0.findViewById(R.id.from_id);
		labelFrom3.setText("TUE");
		labelFrom3.setTypeface(face);
	    
		view0=InsertDay(view,false);
	    TextView labelFrom4 = (TextView) view0.findViewById(R.id.from_id);
		labelFrom4.setText("WED");
		labelFrom4.setTypeface(face);
	    
		view0=InsertDay(view,false);
	    TextView labelFrom5 = (TextView) view0.findViewById(R.id.from_id);
		labelFrom5.setText("THU");
		labelFrom5.setTypeface(face);
	    	    
		view0=InsertDay(view,false);
	    TextView labelFrom6 = (TextView) view0.findViewById(R.id.from_id);
		labelFrom6.setText("FRI");
		labelFrom6.setTypeface(face);
	    
		view0=InsertDay(view,false);
	    TextView labelFrom7 = (TextView) view0.findViewById(R.id.from_id);
		labelFrom7.setText("SAT");
		labelFrom7.setTypeface(face);
	    
		this.rl.addView(view);
		return view;
	}
	/**
	 * Builds one week row of seven cells. Each column repeats the same steps: start counting if
	 * column k equals new_day_off, insert the cell, work out the number to show, apply the month
	 * and day colours, highlight today, then set the labels. Example: with new_day_off 4
	 * (Wednesday), the first row leaves columns 1 to 3 blank and shows 1 in column 4.
	 */
	View InsertLayer()
	{
		LayoutInflater inflater;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		View view= inflater.inflate(R.layout.layerui, null);
		Typeface face = Typeface.createFromAsset(context.getResources().getAssets(),
                "Fonts/PTF75F.ttf");
		
		View view0;
		Log.d("hijri.calendar", "bstart:"+bstart+" new_day_off:"+new_day_off+" iday:"+iday);
		// Once bstart is true, it stays true for the rest of the build; each column only tests its
		// own weekday number.
		if(!bstart)
		if(this.new_day_off==1) bstart=true;
		view0=InsertDay(view,bstart);
		TextView label1;
		// A number equal to the last one drawn becomes 0 and is not shown. This blanks the cells
		// before day 1 (repeated 0) and after the month end (repeated last day).
		int curday2_1=this.iday;
		if(curday2_1!=this.iprev_day )
			this.iprev_day=curday2_1;
		else curday2_1=0;
		label1 = (TextView) view0.findViewById(R.id.from_id);
		label1.setTypeface(face);
		
		LinearLayout l1 = (LinearLayout) view0.findViewById(R.id.layoutday1);
		// Each setBackgroundColor replaces the one before it, so later rules win. In Ramadan (9)
		// the yellow set for the whole month covers the green of days 13 to 15, and in ZulHijja
		// (12) red for days 10 to 13 covers that green on day 13.
		if(curday2_1>0)
		{
			if(this.iday==13 || this.iday==14 || this.iday==15)
				l1.setBackgroundColor(Color.rgb(0x0, 0xff, 0x00));
			if(h_m==9)
				l1.setBackgroundColor(Color.rgb(0xff, 0xff, 0x00));
			if(h_m==10 && this.iday==1) //hari raya
				l1.setBackgroundColor(Color.rgb(0xff, 0x00, 0x00));
			if(h_m==12)
			{
				if(this.iday==10 || this.iday==11|| this.iday==12 || this.iday==13)
					l1.setBackgroundColor(Color.rgb(0xff, 0x00, 0x00));
			}
				
			if(h_m==12 && this.iday==9)
				l1.setBackgroundColor(Color.rgb(0x7f, 0xff, 0x00));
			if(h_m==1 && this.iday==10)
				l1.setBackgroundColor(Color.rgb(0x00, 0xff, 0x7f));
		}
		// Cells before day 1 keep iday at 0 and never match a today's day of 1 or more. This
		// column has no last_day check.
		if(this.iday==this.cur_h_d && h_m==this.cur_h_m && h_y==this.cur_h_y)
		{
			l1.setBackgroundColor(Color.rgb(0x80, 0x80, 0x80));
			TextView labelx = (TextView) view0.findViewById(R.id.txtLabel);
			labelx.setTextColor(Color.rgb(0xff, 0xff, 0xff));
			labelx.setShadowLayer(10, 0, 2, 0xff000000);
			labelx.setTypeface(face);
			
			label1.setTextColor(Color.rgb(0xff, 0xff, 0xff));
			label1.setShadowLayer(10, 0, 2, 0xff000000);
		}
		// The Gregorian date is written only for numbered cells; blank cells keep the text from
		// the layout.
		if(curday2_1>0)
		{
			label1.setText(String.valueOf(curday2_1));
			TextView labelx = (TextView) view0.findViewById(R.id.txtLabel);
			labelx.setTypeface(face);
			labelx.setText(datestr);
		}
			
		
		Log.d("hijri.calendar", "bstart:"+bstart+" new_day_off:"+new_day_off+" iday:"+this.iday+" ndayweek:"+1);
		if(!bstart)
			if(this.new_day_off==2) bstart=true;		
		view0=InsertDay(view,bstart);
		int curday2_2=this.iday;
		if(curday2_2!=this.iprev_day )
			this.iprev_day=curday2_2;
		else curday2_2=0;

		TextView label2 = (TextView) view0.findViewById(R.id.from_id);
	   	label2.setTypeface(face);

	    label2.setTypeface(face);
		LinearLayout l2 = (LinearLayout) view0.findViewById(R.id.layoutday1);
		if(curday2_2>0)
		{
			// Columns 2 and 5 first give every numbered cell a dark green background, before the
			// other colour rules.
			l2.setBackgroundColor(Color.rgb(0, 128,0));
			if(this.iday==13 || this.iday==14 || this.iday==15)
				l2.setBackgroundColor(Color.rgb(0x0, 0xff, 0x00));
			if(h_m==9)
				l2.setBackgroundColor(Color.rgb(0xff, 0xff, 0x00));
			if(h_m==10 && this.iday==1) //hari raya
				l2.setBackgroundColor(Color.rgb(0xff, 0x00, 0x00));
			if(h_m==12)
			{
				if(this.iday==10 || this.iday==11|| this.iday==12 || this.iday==13)
					l2.setBackgroundColor(Color.rgb(0xff, 0x00, 0x00));
			}
				
			if(h_m==12 && this.iday==9)
				l2.setBackgroundColor(Color.rgb(0xff, 0x7f, 0x00));
			if(h_m==1 && this.iday==10)
				l2.setBackgroundColor(Color.rgb(0x00, 0x7f,0xff));
		}
		// When today is the month's last day, the trailing cells repeat the same clamped iday and
		// would match again. last_day keeps the grey on the first match only and paints the rest
		// white.
		if(this.iday==this.cur_h_d && h_m==this.cur_h_m && h_y==this.cur_h_y)
		{
			if(!this.last_day)
			{
				this.last_day=true;
				l2.setBackgroundColor(Color.rgb(0x80, 0x80, 0x80));
				TextView labelx = (TextView) view0.findViewById(R.id.txtLabel);
				labelx.setTextColor(Color.rgb(0xff, 0xff, 0xff));
				labelx.setShadowLayer(10, 0, 2, 0xff000000);
				labelx.setTypeface(face);
				label2.setTextColor(Color.rgb(0xff, 0xff, 0xff));
				label2.setShadowLayer(10, 0, 2, 0xff000000);
			}		
			else
			{
				l2.setBackgroundColor(Color.rgb(0xff, 0xff, 0xff));
			}
		}
		if(curday2_2>0)
		{
			label2.setText(String.valueOf(curday2_2));
			TextView labelx = (TextView) view0.findViewById(R.id.txtLabel);
			labelx.setText(datestr );
			labelx.setTypeface(face);
		}
			
		Log.d("hijri.calendar", "bstart:"+bstart+" new_day_off:"+new_day_off+" iday:"+this.iday+" ndayweek:"+2);
		// Columns 3 to 7 repeat the steps of column 2, with new_day_off 3 to 7 starting the count.
		if(!bstart)
			if(this.new_day_off==3) bstart=true;		
    	view0=InsertDay(view,bstart);
		int curday2_3=this.iday;
		if(curday2_3!=this.iprev_day )
			this.iprev_day=curday2_3;
		else curday2_3=0;
		TextView labelx3 = (TextView) view0.findViewById(R.id.from_id);
		labelx3.setTypeface(face);
		LinearLayout l3 = (LinearLayout) view0.findViewById(R.id.layoutday1);
		if(curday2_3>0)
		{
			if(this.iday==13 || this.iday==14 || this.iday==15)
				l3.setBackgroundColor(Color.rgb(0x0, 0xff, 0x00));
			if(h_m==9)
				l3.setBackgroundColor(Color.rgb(0xff, 0xff, 0x00));
			if(h_m==10 && this.iday==1) //hari raya
				l3.setBackgroundColor(Color.rgb(0xff, 0x00, 0x00));
			if(h_m==12)
			{
				if(this.iday==10 || this.iday==11|| this.iday==12 || this.iday==13)
					l3.setBackgroundColor(Color.rgb(0xff, 0x00, 0x00));
			}
				
			if(h_m==12 && this.iday==9)
				l3.setBackgroundColor(Color.rgb(0xff, 0x7f, 0x00));
			if(h_m==1 && this.iday==10)
				l3.setBackgroundColor(Color.rgb(0x00, 0x7f,0xff));
		}
		if(this.iday==this.cur_h_d && h_m==this.cur_h_m && h_y==this.cur_h_y)
		{
			if(!this.last_day)
			{
				this.last_day=true;
				l3.setBackgroundColor(Color.rgb(0x80, 0x80, 0x80));
				TextView labelt = (TextView) view0.findViewById(R.id.txtLabel);
				labelt.setTextColor(Color.rgb(0xff, 0xff, 0xff));
				labelt.setShadowLayer(10, 0, 2, 0xff000000);
				labelt.setTypeface(face);
				labelx3.setTextColor(Color.rgb(0xff, 0xff, 0xff));
				labelx3.setShadowLayer(10, 0, 2, 0xff000000);
			}		
			else
			{
				l3.setBackgroundColor(Color.rgb(0xff, 0xff, 0xff));
			}
		}
		if(curday2_3>0)
		{
			labelx3.setText(String.valueOf(curday2_3));
			TextView labelt = (TextView) view0.findViewById(R.id.txtLabel);
			labelt.setTypeface(face);
			labelt.setText(datestr );
		}	
		
		Log.d("hijri.calendar", "bstart:"+bstart+" new_day_off:"+new_day_off+" iday:"+this.iday+" ndayweek:"+3);
		if(!bstart)
			if(this.new_day_off==4) bstart=true;		
		view0=InsertDay(view,bstart);
		int curday2_4=this.iday;
		if(curday2_4!=this.iprev_day )
			this.iprev_day=curday2_4;
		else curday2_4=0;
		TextView labelx4 = (TextView) view0.findViewById(R.id.from_id);
		labelx4.setTypeface(face);
		LinearLayout l4 = (LinearLayout) view0.findViewById(R.id.layoutday1);
		if(curday2_4>0)
		{
			if(this.iday==13 || this.iday==14 || this.iday==15)
				l4.setBackgroundColor(Color.rgb(0x0, 0xff, 0x00));
			if(h_m==9)
				l4.setBackgroundColor(Color.rgb(0xff, 0xff, 0x00));
			if(h_m==10 && this.iday==1) //hari raya
				l4.setBackgroundColor(Color.rgb(0xff, 0x00, 0x00));
			if(h_m==12)
			{
				if(this.iday==10 || this.iday==11|| this.iday==12 || this.iday==13)
					l4.setBackgroundColor(Color.rgb(0xff, 0x00, 0x00));
			}
				
			if(h_m==12 && this.iday==9)
				l4.setBackgroundColor(Color.rgb(0xff, 0x7f, 0x00));
			if(h_m==1 && this.iday==10)
				l4.setBackgroundColor(Color.rgb(0x00, 0x7f,0xff));
		}
		if(this.iday==this.cur_h_d && h_m==this.cur_h_m && h_y==this.cur_h_y)
		{
			if(!this.last_day)
			{
				this.last_day=true;
				l4.setBackgroundColor(Color.rgb(0x80, 0x80, 0x80));
				TextView labelx = (TextView) view0.findViewById(R.id.txtLabel);
				labelx.setTextColor(Color.rgb(0xff, 0xff, 0xff));
				labelx.setShadowLayer(10, 0, 2, 0xff000000);
				labelx.setTypeface(face);
				labelx4.setTextColor(Color.rgb(0xff, 0xff, 0xff));
				labelx4.setShadowLayer(10, 0, 2, 0xff000000);
			}		
			else
			{
				l4.setBackgroundColor(Color.rgb(0xff, 0xff, 0xff));
			}
		}
		if(curday2_4>0)
		{
			labelx4.setText(String.valueOf(curday2_4));
			TextView labelt = (TextView) view0.findViewById(R.id.txtLabel);
			labelt.setTypeface(face);
			labelt.setText(datestr );
		}	
		
		Log.d("hijri.calendar", "bstart:"+bstart+" new_day_off:"+new_day_off+" iday:"+this.iday+" ndayweek:"+4);
		if(!bstart)
			if(this.new_day_off==5) bstart=true;		
		view0=InsertDay(view,bstart);
		int curday2_5=this.iday;
		if(curday2_5!=this.iprev_day )
			this.iprev_day=curday2_5;
		else curday2_5=0;
		TextView labelx5 = (TextView) view0.findViewById(R.id.from_id);
		labelx5.setTypeface(face);
		LinearLayout l5 = (LinearLayout) view0.findViewById(R.id.layoutday1);
		if(curday2_5>0)
		{
			// As in column 2, a dark green base is set for every numbered cell before the other
			// rules.
			l5.setBackgroundColor(Color.rgb(0, 128,0));
			if(this.iday==13 || this.iday==14 || this.iday==15)
				l5.setBackgroundColor(Color.rgb(0x0, 0xff, 0x00));
			if(h_m==9)
				l5.setBackgroundColor(Color.rgb(0xff, 0xff, 0x00));
			if(h_m==10 && this.iday==1) //hari raya
				l5.setBackgroundColor(Color.rgb(0xff, 0x00, 0x00));
			if(h_m==12)
			{
				if(this.iday==10 || this.iday==11|| this.iday==12 || this.iday==13)
					l5.setBackgroundColor(Color.rgb(0xff, 0x00, 0x00));
			}
				
			if(h_m==12 && this.iday==9)
				l5.setBackgroundColor(Color.rgb(0xff, 0x7f, 0x00));
			if(h_m==1 && this.iday==10)
				l5.setBackgroundColor(Color.rgb(0x00, 0x7f,0xff));
		}
		if(this.iday==this.cur_h_d && h_m==this.cur_h_m && h_y==this.cur_h_y)
		{
			if(!this.last_day)
			{
				this.last_day=true;
				l5.setBackgroundColor(Color.rgb(0x80, 0x80, 0x80));
				TextView labelx = (TextView) view0.findViewById(R.id.txtLabel);
				labelx.setTypeface(face);
				labelx.setTextColor(Color.rgb(0xff, 0xff, 0xff));
				labelx.setShadowLayer(10, 0, 2, 0xff000000);
				labelx5.setTextColor(Color.rgb(0xff, 0xff, 0xff));
				labelx5.setShadowLayer(10, 0, 2, 0xff000000);
			}		
			else
			{
				l5.setBackgroundColor(Color.rgb(0xff, 0xff, 0xff));
			}
		}
		if(curday2_5>0)
		{
			labelx5.setText(String.valueOf(curday2_5));
			TextView labelt = (TextView) view0.findViewById(R.id.txtLabel);
			labelt.setTypeface(face);
			labelt.setText(datestr );
		}	
		
		Log.d("hijri.calendar", "bstart:"+bstart+" new_day_off:"+new_day_off+" iday:"+this.iday+" ndayweek:"+5);
		if(!bstart)
			if(this.new_day_off==6) bstart=true;		
		view0=InsertDay(view,bstart);
		int curday2_6=this.iday;
		if(curday2_6!=this.iprev_day )
			this.iprev_day=curday2_6;
		else curday2_6=0;
		TextView labelx6 = (TextView) view0.findViewById(R.id.from_id);
		labelx6.setTypeface(face);
		LinearLayout l6 = (LinearLayout) view0.findViewById(R.id.layoutday1);
		if(curday2_6>0)
		{
			if(this.iday==13 || this.iday==14 || this.iday==15)
				l6.setBackgroundColor(Color.rgb(0x0, 0xff, 0x00));
			if(h_m==9)
				l6.setBackgroundColor(Color.rgb(0xff, 0xff, 0x00));
			if(h_m==10 && this.iday==1) //hari raya
				l6.setBackgroundColor(Color.rgb(0xff, 0x00, 0x00));
			if(h_m==12)
			{
				if(this.iday==10 || this.iday==11|| this.iday==12 || this.iday==13)
					l6.setBackgroundColor(Color.rgb(0xff, 0x00, 0x00));
			}
				
			if(h_m==12 && this.iday==9)
				l6.setBackgroundColor(Color.rgb(0xff, 0x7f, 0x00));
			if(h_m==1 && this.iday==10)
				l6.setBackgroundColor(Color.rgb(0x00, 0x7f,0xff));
		}
		if(this.iday==this.cur_h_d && h_m==this.cur_h_m && h_y==this.cur_h_y)
		{
			if(!this.last_day)
			{
				this.last_day=true;
				l6.setBackgroundColor(Color.rgb(0x80, 0x80, 0x80));
				TextView labelx = (TextView) view0.findViewById(R.id.txtLabel);
				labelx.setTypeface(face);
				labelx.setTextColor(Color.rgb(0xff, 0xff, 0xff));
				labelx.setShadowLayer(10, 0, 2, 0xff000000);
				labelx6.setTextColor(Color.rgb(0xff, 0xff, 0xff));
				labelx6.setShadowLayer(10, 0, 2, 0xff000000);
			}		
			else
			{
				l6.setBackgroundColor(Color.rgb(0xff, 0xff, 0xff));
			}
		}
		if(curday2_6>0)
		{
			labelx6.setText(String.valueOf(curday2_6));
			TextView labelt = (TextView) view0.findViewById(R.id.txtLabel);
			labelt.setTypeface(face);
			labelt.setText(datestr );
		}	
		
		Log.d("hijri.calendar", "bstart:"+bstart+" new_day_off:"+new_day_off+" iday:"+this.iday+" ndayweek:"+6);
		if(!bstart)
			if(this.new_day_off==7) bstart=true;		
		view0=InsertDay(view,bstart);
		
		int curday2_7=this.iday;
		if(curday2_7!=this.iprev_day )
			this.iprev_day=curday2_7;
		else curday2_7=0;
		TextView labelx7 = (TextView) view0.findViewById(R.id.from_id);
		labelx7.setTypeface(face);
		LinearLayout l7 = (LinearLayout) view0.findViewById(R.id.layoutday1);
		
		if(curday2_7>0)
		{
			if(this.iday==13 || this.iday==14 || this.iday==15)
				l7.setBackgroundColor(Color.rgb(0x0, 0xff, 0x00));
			if(h_m==9)
				l7.setBackgroundColor(Color.rgb(0xff, 0xff, 0x00));
			if(h_m==10 && this.iday==1) //hari raya
				l7.setBackgroundColor(Color.rgb(0xff, 0x00, 0x00));
			if(h_m==12)
			{
				if(this.iday==10 || this.iday==11|| this.iday==12 || this.iday==13)
					l7.setBackgroundColor(Color.rgb(0xff, 0x00, 0x00));
			}
				
			if(h_m==12 && this.iday==9)
				l7.setBackgroundColor(Color.rgb(0xff, 0x7f, 0x00));
			if(h_m==1 && this.iday==10)
				l7.setBackgroundColor(Color.rgb(0x00, 0x7f,0xff));
		}
		if(this.iday==this.cur_h_d && h_m==this.cur_h_m && h_y==this.cur_h_y)
		{
			if(!this.last_day)
			{
				this.last_day=true;
				l7.setBackgroundColor(Color.rgb(0x80, 0x80, 0x80));
				TextView labelx = (TextView) view0.findViewById(R.id.txtLabel);
				labelx.setTypeface(face);
				labelx.setTextColor(Color.rgb(0xff, 0xff, 0xff));
				labelx.setShadowLayer(10, 0, 2, 0xff000000);
				labelx7.setTextColor(Color.rgb(0xff, 0xff, 0xff));
				labelx7.setShadowLayer(10, 0, 2, 0xff000000);
			}		
			else
			{
				l7.setBackgroundColor(Color.rgb(0xff, 0xff, 0xff));
			}
		}
		if(curday2_7>0)
		{
			labelx7.setText(String.valueOf(curday2_7));
			TextView labelt = (TextView) view0.findViewById(R.id.txtLabel);
			labelt.setTypeface(face);
			labelt.setText(datestr );
		}	
		
		// The row joins rl only after all seven cells are filled, below the rows added earlier.
		this.rl.addView(view);
		return view;
	}

	/**
	 * Finds today's Hijri date and the Gregorian date of day 1 of its month. It converts a date
	 * one month earlier, or for January two months earlier, then adds back the day gap to today
	 * and carries any overflow into later months.
	 */
	void init_calendar()
	{
		settings = PreferenceManager.getDefaultSharedPreferences(context);
		String value=settings.getString("HIJRI_OFFSET","-1");
		int value2=0;
		try
		{
		this.hijri_offset=0;
		if(value=="") value="0";
    	this.hijri_offset=Integer.valueOf(value); 
		}
		catch(Exception e)
		{
			this.hijri_offset=0;
		}
		this.hijri_offset=0;
		Calendar cal = Calendar.getInstance();
		int offset=this.hijri_offset;
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		Log.d("hijri", "Currentday="+String.valueOf(day));
		Log.d("hijri.calendar.init", "set def y="+String.valueOf(year)+" m="+String.valueOf(month)+" d="+String.valueOf(day));
		Calendar cal2 = Calendar.getInstance();
		int year2=year;
		int month2=month;
		// In January, month2 becomes 11 and the year goes back one, so prev_month below is 10
		// (November of the previous year).
		if(month2-1<0)
		{
			year2--;
			month2=11;
		}
		// 0-based month of the earlier date. Example: in June (5), prev_month is 4 (May). The
		// conversion below gets month2 = 5 as a 1-based month, which is also May, so both refer to
		// the same day.
		int prev_month=month2-1;
		int month3;
		switch(prev_month)
		{
			case 0:month3=Calendar.JANUARY;break;	
			case 1:month3=Calendar.FEBRUARY;break;	
			case 2:month3=Calendar.MARCH;break;	
			case 3:month3=Calendar.APRIL;break;	
			case 4:month3=Calendar.MAY;break;	
			case 5:month3=Calendar.JUNE;break;	
			case 6:month3=Calendar.JULY;break;	
			case 7:month3=Calendar.AUGUST;break;	
			case 8:month3=Calendar.SEPTEMBER;break;	
			case 9:month3=Calendar.OCTOBER;break;	
			case 10:month3=Calendar.NOVEMBER;break;	
			default:month3=Calendar.DECEMBER;break;
		}
		// Calendar is lenient by default, so a day that does not exist, such as 31 April, rolls
		// into 1 May. The day-number formula in gregorian_to_hijri adds the day linearly and gives
		// the same result.
		cal2.set(year2, month3, day);
		
		Calendar cal3 = Calendar.getInstance();
		switch(month)
		{
			case 0:month3=Calendar.JANUARY;break;	
			case 1:month3=Calendar.FEBRUARY;break;	
			case 2:month3=Calendar.MARCH;break;	
			case 3:month3=Calendar.APRIL;break;	
			case 4:month3=Calendar.MAY;break;	
			case 5:month3=Calendar.JUNE;break;	
			case 6:month3=Calendar.JULY;break;	
			case 7:month3=Calendar.AUGUST;break;	
			case 8:month3=Calendar.SEPTEMBER;break;	
			case 9:month3=Calendar.OCTOBER;break;	
			case 10:month3=Calendar.NOVEMBER;break;	
			default:month3=Calendar.DECEMBER;break;
		}
		cal3.set(year, month3, day);
		// Both calendars carry the current time of day, so the difference is whole days except
		// around a daylight-saving change; Math.round absorbs that hour. Example: on 10 June the
		// earlier date is 10 May and diffDays is 31.
		long milis1 = cal2.getTimeInMillis();
		long milis2 = cal3.getTimeInMillis();

		// Calculate difference in milliseconds
		long diff = milis2 - milis1;

		// Calculate difference in days
		long diffDays = Math.round(diff / (24d * 60 * 60 * 1000));

		Log.d("hijri.calendar.init", "day diff="+String.valueOf(diffDays));

		
		Log.d("hijri", "before offset " +String.valueOf(offset) +" set def y="+String.valueOf(year)+" m="+String.valueOf(month+1)+" d="+String.valueOf(day));
        // month2 is the 0-based current month, read here as the 1-based previous month
        this.gregorian_to_hijri(year2, month2, day);
        Log.d("hijri", "hijri before h_y="+String.valueOf(this.h_y)+" h_m="+String.valueOf(this.h_m)+" h_d="+String.valueOf(this.h_d));
        
		// Moves the converted day forward to today. value2 is 0 here. The result can exceed the
		// month length, e.g. 20 + 31 = 51, and the loop below fixes this.
		this.h_d=this.h_d+offset+value2+(int)diffDays;
		Log.d("hijri", "day_offset="+String.valueOf(offset)+" accumulate="+String.valueOf(value2)+" diffDays="+String.valueOf(diffDays));
		Log.d("hijri", "hijri after h_y="+String.valueOf(this.h_y)+" h_m="+String.valueOf(this.h_m)+" h_d="+String.valueOf(this.h_d));
		// Copied before the loop in case no rollover is needed; the loop copies again after each
		// step.
		this.cur_h_d=this.h_d;
		this.cur_h_m=this.h_m;
		this.cur_h_y=this.h_y;
		int hari_terakhir=29;
		//check bulan
		if(h_m%2==1) 
			hari_terakhir=30;
		String key=h_y+"_"+h_m+"_maxday";
		String v=mOpenHelper.get_meta_data("hijri",key,"0");
		Log.d("hijri_key", key+":"+v);
		if(v.equals(">")) hari_terakhir=hari_terakhir+1;
		else if(v.equals("<")) hari_terakhir=hari_terakhir-1;
		else if(v.equals("<<")) hari_terakhir=hari_terakhir-2;
		Log.d("hijri", "1. hijri after offset h_y="+String.valueOf(this.h_y)+" h_m="+String.valueOf(this.h_m)+" h_d="+String.valueOf(this.h_d)+" max="+String.valueOf(hari_terakhir));
		
        // Example: h_m 3 (odd, 30 days) with h_d 51: 51 > 30, so h_m becomes 4 and h_d 21; month 4
        // has 29 days and 21 fits, so the loop stops. Each pass reads the override of the month it
        // enters.
        while(this.h_d>hari_terakhir)
        {
	        this.h_m++;
	        this.h_d-=hari_terakhir;
			if(this.h_m>12)
			{
				this.h_y++;
				this.h_m=1;
			}
	        if(this.h_m%2==1) 
				hari_terakhir=30;		
			else hari_terakhir=29;
			key=h_y+"_"+h_m+"_maxday";
			v=mOpenHelper.get_meta_data("hijri",key,"0");
			if(v.equals(">")) hari_terakhir=hari_terakhir+1;
			else if(v.equals("<")) hari_terakhir=hari_terakhir-1;
			else if(v.equals("<<")) hari_terakhir=hari_terakhir-2;
	        this.cur_h_d=this.h_d;
			this.cur_h_m=this.h_m;
			this.cur_h_y=this.h_y;
        }

        Log.d("hijri", "hijri after offset h_y="+String.valueOf(this.h_y)+" h_m="+String.valueOf(this.h_m)+" h_d="+String.valueOf(this.h_d)+" max="+String.valueOf(hari_terakhir));
     
        switch(prev_month)
		{
			case 0:month3=0;break;	
			case 1:month3=1;break;	
			case 2:month3=2;break;	
			case 3:month3=3;break;	
			case 4:month3=4;break;	
			case 5:month3=5;break;	
			case 6:month3=6;break;	
			case 7:month3=7;break;	
			case 8:month3=8;break;	
			case 9:month3=9;break;	
			case 10:month3=10;break;	
			default:month3=11;break;
		}

        cal.set(year2, month3, day);
        cal.add(Calendar.DATE, h_offset_d);
        year2=cal.get(Calendar.YEAR);
        month2=cal.get(Calendar.MONTH);
        day=cal.get(Calendar.DATE);
        Log.d("hijri", "grego after offset year="+String.valueOf(year2)+" month="+String.valueOf(month2+1)+" day="+String.valueOf(day));
        Log.d("hijri", " new hijri="+String.valueOf(this.h_d)+"/"+String.valueOf(this.h_m)+"/"+String.valueOf(this.h_y));

        h_offset_d=h_d;
		// Gregorian date of the first day of the current Hijri month
		Calendar cal0 = Calendar.getInstance();
		// Going back h_d-1 days from today gives day 1 of today's Hijri month. Example: h_d 21
		// means 20 days back. This anchor drives CreateHijriMonth, NextMonth and PrevMonth.
		cal0.add(Calendar.DATE, -h_offset_d+1);
		ayear=cal0.get(Calendar.YEAR);
		amonth=cal0.get(Calendar.MONTH);
		aday=cal0.get(Calendar.DATE);
		
	}
	/**
	 * Takes a 1-based Gregorian month and writes the result to h_y, h_m and h_d instead of
	 * returning it. All steps use Java int division, which truncates toward zero, and the formulas
	 * depend on that.
	 */
	private void gregorian_to_hijri(int g_y, int g_m, int g_d)
	{
		//Declare values required for Hijri conversion
		int i, l, n;
		int j, total;

		//Convert the Gregorian Values to Julian Days			

		//If the date is 14/10/1582 or before
		if ((g_y < 1582) || (g_y == 1582 && g_m < 10) || (g_y == 1582 && g_m == 10 && g_d <= 14))
		{
			// Dates on or before the cut-off in the condition get a day number from this
			// Julian-calendar formula instead of the Gregorian one below.
			j = g_y * 367 - ((g_y + 5001 + (g_m - 9) / 7) * 7) / 4 + (275 * g_m) / 9 + g_d + 1729777;
		}
		else
		{
			// (g_m - 14) / 12 is -1 for January and February and 0 for other months (e.g. -13/12 =
			// -1, -11/12 = 0), so those two months are counted at the end of the previous year.
			j = ((g_y + 4800 + (g_m - 14) / 12) * 1461) / 4 + ((g_m - 2 - ((g_m - 14) / 12) * 12) * 367) / 12 - (3 * ((g_y + 4900 + (g_m - 14) / 12) / 100)) / 4 + g_d - 32075;
		}

		//Shift the Julian Day to the Hijri epoch

		total = (int)((float)(j)) - 1948440 + 10632;

		n = (total - 1) / 10631;

		// Position of the day within its 10631-day block, shifted by 354.
		l = total - 10631 * n + 354;


		// j is the number of years inside the block, found from l with the integer divisions in
		// this formula.
		j = ((10985 - l) / 5316) * ((50 * l) / 17719) + (l / 5670) * ((43 * l) / 15238);
		// After the years in j are removed, l is the day within the year, shifted by 29 for the
		// month step that follows.
		l = l - ((30 - j) / 15) * ((17719 * j) / 50) - (j / 16) * ((15238 * j) / 43) + 29;


		// 709/24 is about 29.54 days, so i is the number of average-length months in l, giving a
		// month from 1 to 12.
		i = ((24 * l) / 709);

        this.h_y = 30 * n + j - 30;
		this.h_m = i;
		// The day is the remainder after subtracting i months of 709/24 days, with integer
		// division.
		this.h_d = l - ((709 * i) / 24);

		return;
	}

}
