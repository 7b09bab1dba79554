/*
 * Runs a prayer-time clock on top of GLRenderer. It loads location, notification and mute
 * settings, paints one 1080x1600 atlas image holding the clock face, icons, localized prayer
 * labels and the locality name, and registers BitmapTexture regions of that image in bitmap_list.
 * init_texture has to call gen_Location first: gen_Location writes location.png and the label
 * rectangles under meta key draw_param, and setup_solat_type and setup_source_coor read those
 * rectangles back through jso. On each update, child_update recomputes times through solatcalc
 * about once a second, then UpdateClock copies layout, colour and countdown state into solatclock,
 * which reset_param creates and onPause drops.
 */
package com.ixremex.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.bravivex.lib.BitmapTexture;
import com.bravivex.lib.DSolatCalc;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.GLRenderer;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.TextManager;
import com.bravivex.lib.TextObject;
import com.bravivex.lib.TextureObject;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds two kinds of state: persisted preferences, which reloadsettings refreshes, and per-tick
 * display state, which child_update, UpdateClock and setup_source_coor change. The texture and
 * text setup in init_texture depends on both.
 */
public class GLWaktuSolat extends GLRenderer{
	//latitude
	public double GLT;
	
	/**
	 * Longitude, parsed from preference LONG as a float and widened to double, then copied into
	 * solatcalc.calc_GBT on every recalculation.
	 */
	public double GBT;
	/**
	 * Offset from preference GMT2, default "8", copied into solatcalc.GMT on every recalculation,
	 * so a changed value takes effect once reloadsettings has run.
	 */
	public double GMT;
	
	//====================ringer setting==========================================
	public boolean auto_ringer_silent_enable = false;
	/**
	 * When false, child_update skips the countdown text and keeps bSilentMode false even while
	 * auto_ringer_silent_enable is set.
	 */
	public boolean bDisplaySilentModeTimeLapse = true;
	/**
	 * Absolute deadline in epoch milliseconds, parsed from ringer meta value
	 * RingerSilentDurationLimit. child_update compares it with System.currentTimeMillis() and
	 * shows the remaining time until the deadline passes.
	 */
	public double RingerSilentDuration = 0.0;
	/**
	 * True while a silent countdown is shown. UpdateClock then forces the rotating info mode to 0,
	 * and child_update copies the flag into solatclock.bSilentMode.
	 */
	boolean bSilentMode = false;
	
	//=======================azan_setting=========================================
	public boolean bTahajjudNotify = true,
	               bSahurNotify = true,
	               bSubuhEarlyNotify = true,
	               bSubuhNotify = true,
		           bSyurukNotify = true,
		           bDhuhaNotify = true,
		           bZohorEarlyNotify = true,
		           bZohorNotify = true,
		           bAsarEarlyNotify = true,
		           bAsarNotify = true,
		           bMaghribEarlyNotify = true,
		           bMaghribNotify = true,
		           bIsyakEarlyNotify = true,
		           bIsyakNotify = true;
	
	/**
	 * Unlike the other early-notify flags its default is false, matching the false default used
	 * for EnablePreImsakAzanNotify in reloadsettings.
	 */
	private boolean bImsakEarlyNotify = false;
	private boolean bEnableMondayAndThursdayOnly = false;
	
	/**
	 * Read from ringer meta key AZANNOTIFY and pushed to solatclock.azan_notify on every
	 * child_update call.
	 */
	public boolean azan_notify = true;
	public double HGT;
	
	/**
	 * Both Friday switches are read from SharedPreferences in reloadsettings. Nothing in this
	 * class reads them afterwards.
	 */
	private boolean prefDisableAzanFriday = false;
	private boolean prefDisableNotificationFriday = false;
	
	/**
	 * Timestamp in epoch milliseconds of the last surface change that posted a message.
	 * surface_changed uses it to throttle.
	 */
	public long last_surface_changed = 0;
    public boolean action_ball_enabled = true;
	/**
	 * mOpenHelper has to be assigned before reloadsettings runs, because getBoolean and getString
	 * read the "ringer" meta store through it.
	 */
	public GLWaktuSolat(Context c,boolean action_ball_enabled) {
		super(c);
		this.action_ball_enabled = action_ball_enabled;
		mOpenHelper = BravivexApplication.getHelper(c);		
		reloadsettings();
	}
	
	/**
	 * The default travels as "1" or "0" to get_meta_data, and only an exact "1" comes back as
	 * true; a stored "true" or "yes" reads as false.
	 */
	boolean getBoolean(String name,boolean default_value){
		String value = "0";
		if (default_value == true )
			value = "1";
		
		String res = mOpenHelper.get_meta_data("ringer", name, value);
		if (res.equals("1")){
			return true;
		}
		return false;
	}
	/**
	 * Writes "1" or "0", the exact encoding getBoolean parses, under the same "ringer" namespace.
	 */
	void putBoolean(String name,boolean value){
		if (value == true){
			mOpenHelper.save_meta_data("ringer", name, "1");
		}else{
			mOpenHelper.save_meta_data("ringer",name,"0");
		}
	}
	void putString(String name,String string){
		mOpenHelper.save_meta_data("ringer", name, string);
	}
	/**
	 * Shares the "ringer" namespace with the boolean helpers, so a name used for a boolean and for
	 * a string refers to the same stored value.
	 */
	String getString(String name,String default_value){
		return mOpenHelper.get_meta_data("ringer", name, default_value);
	}
	
	
	/**
	 * Replaced in gen_Location by the "language" preference, and copied to solatclock.language on
	 * every child_update call.
	 */
	private String language = "english";
	private boolean bMuteTahajjud = false;
	private boolean bMuteSahur = false;
	private boolean bMutePreImsak = false;
	private boolean bMutePreSubuh = false;
	private boolean bMuteSyuruk = false;
	private boolean bMuteDhuha = false;
	private boolean bMutePreZohor = false;
	private boolean bMutePreAsar = false;
	private boolean bMutePreMaghrib = false;
	private boolean bMutePreIsyak = false;
	private boolean bMutePreAzan = false;
	
	public boolean clock_theme_enabled = false;
	private boolean bMuteAzan = false;
	private boolean bMuteSubuh = false;
	
	private boolean bMuteZohor = false;
	private boolean bMuteAsar = false;
	private boolean bMuteMaghrib = false;
	private boolean bMuteIsyak = false;
	private boolean media_stop = false;
	/**
	 * Read from the "ringer" meta store through getBoolean, default true.
	 */
	private boolean ImsakEnabled = true;
	public boolean pref24hrFormat = true;
	public boolean prefEnglish = true;
	
	public boolean prefAntiClockWise = false;
	
	public boolean draw_second_hand = false;
	
	public boolean prefInnerClockBackGnd = true;
	/**
	 * Set by reloadsettings and reset_param. The next once-per-second pass in child_update calls
	 * solatcalc.get_imp_dates once and clears it again.
	 */
	private boolean recalc_imp_date = false;
	
	/**
	 * Until this is set, child_update and UpdateClock return at once. gen_Location calls
	 * CalcSolatTime on it directly, so it must be set before init_texture runs.
	 */
	public DSolatCalc solatcalc = null;
	public boolean gen_old_solat_time = false;
	/**
	 * Default true in reloadsettings. init_texture uses it to label the lock_setting button LOCK
	 * or UNLOCK.
	 */
	public boolean setting_locked = false;
	/**
	 * Counts once-per-second recalculations while display_mode is 4, wrapping at 60.
	 */
	private int second = 0;
	/**
	 * Drops the clock state object after the base pause handling. reset_param has to create a new
	 * SolatClock before child_update runs again.
	 */
	@Override
	public void onPause(){
		super.onPause();
		solatclock = null;
		
	}
	
	/**
	 * Rereads every setting from SharedPreferences and from the "ringer" meta store, then applies
	 * per-weekday overrides that can only switch notify flags off. Because the weekday is taken
	 * when this runs, the overrides keep reflecting that day until the next call, even across
	 * midnight.
	 */
	@Override
	public void reloadsettings(){		
		SharedPreferences SP1 = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
		
		Calendar current_cal;
		int weekDay; 
		
		current_cal = Calendar.getInstance();
		// Calendar.DAY_OF_WEEK gives SUNDAY through SATURDAY, so exactly one branch below sets
		// WeekDayStr, and it becomes the suffix of the per-day preference keys.
		weekDay = current_cal.get(Calendar.DAY_OF_WEEK);
		auto_ringer_silent_enable = getBoolean("ringer_silent",false);
		bDisplaySilentModeTimeLapse = SP1.getBoolean("bDisplaySilentModeTimeLapse", true);
		// Double.valueOf throws NumberFormatException if the stored text is not numeric; the "0"
		// default yields a deadline already in the past.
		RingerSilentDuration = Double.valueOf(getString("RingerSilentDurationLimit","0"));
		
		
		// Float.valueOf throws NumberFormatException on non-numeric text. Each coordinate passes
		// through float precision before being widened to the double field.
		GLT = Float.valueOf(SP1.getString("LAT", "3.1597"));
		GBT = Float.valueOf(SP1.getString("LONG", "101.7"));
		
		HGT = Float.valueOf(SP1.getString("HEIGHT2", "0"));
		GMT = Float.valueOf(SP1.getString("GMT2", "8"));
		
		// disp_mode later becomes the vert_mirror of the disp_mode button texture in init_texture.
		disp_mode = SP1.getBoolean("disp_mode", false);
		display_mode = SP1.getInt("display_mode", 0);
		String WeekDayStr = "";
		               
		if ( Calendar.MONDAY == weekDay){
			WeekDayStr = "Monday";
		}else if ( Calendar.TUESDAY == weekDay){
			WeekDayStr = "Tuesday";
			
		}else if (Calendar.WEDNESDAY == weekDay){
			WeekDayStr = "Wednesday";
			
		}else if (Calendar.THURSDAY == weekDay){
			WeekDayStr = "Thursday";
			
		}else if (Calendar.FRIDAY == weekDay){
			WeekDayStr = "Friday";
			
		}else if (Calendar.SATURDAY == weekDay){
			WeekDayStr = "Saturday";
			
		}else if (Calendar.SUNDAY == weekDay){
			WeekDayStr = "Sunday";			
		}
		
		
		// Defaults to locked when the preference has never been written.
		setting_locked = SP1.getBoolean("setting_locked",true);
		
		
		                
		// Reads the ringer meta store rather than SharedPreferences, unlike the mute and notify
		// flags below.
		ImsakEnabled = getBoolean("ImsakEnabled",true);
		media_stop = SP1.getBoolean("MEDIA_STOP",false);        
		pref24hrFormat = SP1.getBoolean("pref24hrFormat", true);		
		prefEnglish = SP1.getBoolean("prefEnglish", true);
		
		bMuteTahajjud = SP1.getBoolean("bMuteTahajjud", false);
		bMuteSahur = SP1.getBoolean("bMuteSahur", false);
		bMutePreImsak = SP1.getBoolean("bMutePreImsak", false);
	
		
		bMutePreSubuh = SP1.getBoolean("bMutePreSubuh", false);
		
		bMuteSyuruk = SP1.getBoolean("bMuteSyuruk", false);
		bMuteDhuha = SP1.getBoolean("bMuteDhuha", false);
		
		bMutePreZohor = SP1.getBoolean("bMutePreZohor", false);
		
		
		bMutePreAsar = SP1.getBoolean("bMutePreAsar", false);
		
		bMutePreMaghrib = SP1.getBoolean("bMutePreMaghrib", false);
		
	
		bMutePreIsyak = SP1.getBoolean("bMutePreIsyak", false);
		
		bMuteSubuh = SP1.getBoolean("bMuteSubuh", false);
		
		bMuteZohor = SP1.getBoolean("bMuteZohor", false);
		
		bMuteAsar = SP1.getBoolean("bMuteAsar", false);
		
		bMuteMaghrib = SP1.getBoolean("bMuteMaghrib", false);
		
		bMuteIsyak = SP1.getBoolean("bMuteIsyak", false);
		bMuteAzan = SP1.getBoolean("bMuteAzan", false);
		bMutePreAzan = SP1.getBoolean("bMutePreAzan", false);
		
		
		// These base flags are then narrowed by the weekday overrides below. A flag that reads
		// false here stays false whatever the overrides say.
		bTahajjudNotify = SP1.getBoolean("EnableTahajjudAzanNotify", true);
					
		bSahurNotify = SP1.getBoolean("EnableSahurAzanNotify", true);
		
		bImsakEarlyNotify = SP1.getBoolean("EnablePreImsakAzanNotify", false);
		
	
		bSubuhEarlyNotify = SP1.getBoolean("EnablePreSubuhAzanNotify", true);
		
		bSubuhNotify =  SP1.getBoolean("EnableSubuhAzanNotify", true);
		
		bDhuhaNotify = SP1.getBoolean("EnableDhuhaAzanNotify", true);
		
		bSyurukNotify = SP1.getBoolean("EnableSyurukAzanNotify", true);
		
				
		bZohorEarlyNotify = SP1.getBoolean("EnablePreZohorAzanNotify", true);
		
		bZohorNotify = SP1.getBoolean("EnableZohorAzanNotify", true);
		
		bAsarEarlyNotify = SP1.getBoolean("EnablePreAsarAzanNotify", true);
		
		bAsarNotify = SP1.getBoolean("EnableAsarAzanNotify", true);
		
		
		bMaghribEarlyNotify = SP1.getBoolean("EnablePreMaghribAzanNotify", true);
		
		
		bMaghribNotify = SP1.getBoolean("EnableMaghribAzanNotify", true);
		
	
		bIsyakEarlyNotify = SP1.getBoolean("EnablePreIsyakAzanNotify", true);
			    
		bIsyakNotify	= SP1.getBoolean("EnableIsyakAzanNotify", true);
			    
		/**
		 * Override Azan/Notification Setting if pref_setting daily solat was disabled
		 */
		
		if ( SP1.getBoolean("prefDailyTahajjud" + WeekDayStr, false) ){
			
			// Both switches must be true to clear a flag, e.g. on a Friday prefDailyTahajjudFriday
			// and prefDisableAzanTahajjudFriday. Either one alone leaves bTahajjudNotify as read
			// above.
			if ( SP1.getBoolean("prefDisableAzanTahajjud" + WeekDayStr, false) ){
				bTahajjudNotify = false;				
			}
		}
		
		if ( SP1.getBoolean("prefDailySahur" + WeekDayStr, false) ){
			
			if ( SP1.getBoolean("prefDisableAzanSahur" + WeekDayStr, false) ){
				bSahurNotify = false;				
			}
		}
		
		
		
		if ( SP1.getBoolean("prefDailySubuh" + WeekDayStr, false) ){
			
			if ( SP1.getBoolean("prefDisableAzanSubuh" + WeekDayStr, false) ){
				bSubuhNotify = false;				
			}
		}
		
		if ( SP1.getBoolean("prefDailySyuruk" + WeekDayStr, false) ){
			
			if ( SP1.getBoolean("prefDisableAzanSyuruk" + WeekDayStr, false) ){
				bSyurukNotify = false;				
			}
		}
		
		if ( SP1.getBoolean("prefDailyDhuha" + WeekDayStr, false) ){
			
			if ( SP1.getBoolean("prefDisableAzanDhuha" + WeekDayStr, false) ){
				bDhuhaNotify = false;				
			}
		}
		
		if ( SP1.getBoolean("prefDailyZohor" + WeekDayStr, false) ){
			
			if ( SP1.getBoolean("prefDisableAzanZohor" + WeekDayStr, false) ){
				bZohorNotify = false;				
			}
		}
		
		
		if ( SP1.getBoolean("prefDailyAsar" + WeekDayStr, false) ){
			
			if ( SP1.getBoolean("prefDisableAzanAsar" + WeekDayStr, false) ){
				bAsarNotify = false;				
			}
		}
		

		
		if ( SP1.getBoolean("prefDailyMaghrib" + WeekDayStr, false) ){
			
			if ( SP1.getBoolean("prefDisableAzanMaghrib" + WeekDayStr, false) ){
				bMaghribNotify = false;				
			}
		}
		
		if ( SP1.getBoolean("prefDailyIsyak" + WeekDayStr, false) ){
			
			if ( SP1.getBoolean("prefDisableAzanIsyak" + WeekDayStr, false) ){
				bIsyakNotify = false;		
			}
		}
		
		
		
		// The Imsak early flag is the only Imsak flag with a weekday override. Nothing here
		// touches ImsakEnabled.
		if ( SP1.getBoolean("prefDailyPreImsak" + WeekDayStr, false) ){			
			if ( SP1.getBoolean("prefDisableAzanPreImsak" + WeekDayStr, false) ){
				bImsakEarlyNotify = false;				
			}
		}
		
		if ( SP1.getBoolean("prefDailyPreSubuh" + WeekDayStr, false) ){
			
			if ( SP1.getBoolean("prefDisableAzanPreSubuh" + WeekDayStr, false) ){
				bSubuhEarlyNotify = false;				
			}
		}
		
		if ( SP1.getBoolean("prefDailyPreZohor" + WeekDayStr, false) ){
			
			if ( SP1.getBoolean("prefDisableAzanPreZohor" + WeekDayStr, false) ){
				bZohorEarlyNotify = false;				
			}
		}
		
		if ( SP1.getBoolean("prefDailyPreAsar" + WeekDayStr, false) ){
			
			if ( SP1.getBoolean("prefDisableAzanPreAsar" + WeekDayStr, false) ){
				bAsarEarlyNotify = false;				
			}
		}
		
		if ( SP1.getBoolean("prefDailyPreMaghrib" + WeekDayStr, false) ){
			
			if ( SP1.getBoolean("prefDisableAzanPreMaghrib" + WeekDayStr, false) ){
				bMaghribEarlyNotify = false;				
			}
		}
		
	
		if ( SP1.getBoolean("prefDailyPreIsyak" + WeekDayStr, false) ){
			
			if ( SP1.getBoolean("prefDisableAzanPreIsyak" + WeekDayStr, false) ){
				bIsyakEarlyNotify = false;				
			}
		}

		
		// Defaults to true when the preference is absent.
		bEnableMondayAndThursdayOnly = SP1.getBoolean("bEnableMondayAndThursdayOnly", true); 
			
		// Taken from the ringer meta store, so the SharedPreferences editor does not affect it.
		azan_notify = getBoolean("AZANNOTIFY",true); 
		
		prefDisableAzanFriday = SP1.getBoolean("prefDisableAzanFriday", false); 
		prefDisableNotificationFriday = SP1.getBoolean("prefDisableNotificationFriday", false); 
		
		
		prefAntiClockWise = SP1.getBoolean("prefAntiClockWise",false);
		
		// The preference default is true, so the second hand is enabled unless the user turned it
		// off, whatever the field's initial false.
		draw_second_hand = SP1.getBoolean("prefSecondNeedle",true);		
		prefInnerClockBackGnd = SP1.getBoolean("prefInnerClockBackGnd",false);
						
		// Lets the next recalculation in child_update rebuild the important-date data with the new
		// settings.
		recalc_imp_date = true;
	}		
	//====================================================================================
	
	    int calc2day(int dd,int mm){
	         // Counts days from the month and day held in solatcalc.h_m and h_d forward to dd/mm,
	         // using alternating 30- and 29-day months. Example: h_m 3, h_d 10, target 5/4 gives
	         // (30-10) + 29 + 4 = 53. A target in the same month on or before h_d returns 0 rather
	         // than wrapping into the next year.
	         int sum = 0; 
	                
	         int h_d = solatcalc.h_d;
	         int h_m = solatcalc.h_m;
	                 
	         // A later month in the same year counts forward directly. An earlier month means the
	         // target lies in the following year.
	         if ( mm >= h_m){
	             if (mm == h_m){
	            	 if (dd >h_d)
	            		 sum = dd-h_d;
	             }else{
	            	 // odd months have 30 days, even months 29
		             for (int i = h_m; i < mm; i++){		            
			             // Only the starting month subtracts h_d, because only part of it lies
			             // ahead of the reference day.
			             int day = ((i % 2 == 1) ? 30 : 29) - ((i == h_m) ? h_d : 0);		   
			             sum += day;
			         }
			         sum += dd;
	             }		             
	         } else{
					 // Wrap case, example h_m 11, h_d 20, target 2/5: month 11 gives 30-20 = 10,
					 // month 12 gives 29, month 1 gives 30, plus 5 days, 74 in total.
					 for (int i = h_m;i <= 12; i++){
							 int day = ((i % 2 == 1) ? 30 : 29) - ((i == h_m) ? h_d : 0);
							 sum += day;
						}			 
						for (int i = 1; i < mm; i++) {
							 int day = (i % 2 == 1) ? 30 : 29;
							 sum += day;
						}
						sum += dd;	                  	               
	         }
	         
	         // The result can exceed one year's total only if dd is larger than the month length
	         // the loops assume; nothing here checks dd or mm ranges.
	         return sum;
	         
	    }		
		
		/**
		 * Milliseconds since the last recalculation. child_update resets it to 0 rather than
		 * subtracting 1000, so leftover time is dropped.
		 */
		float solat_lapse = 0;
		/**
		 * Copy of solatcalc.WaktuStr from the last recalculation, handed to solatclock in
		 * setup_source_coor.
		 */
		public String waktustr = ""; 
		public SolatClock solatclock = null;
		/**
		 * Seconds accumulated from tick durations. UpdateClock steps mode every 10 s and restarts
		 * the cycle after 40 s.
		 */
		public float next_time_lapsed = 0;
		/**
		 * Grows only while solatclock.display_mode is 4 and is never reset in this class.
		 */
		public float display_mode_4_lapsed = 0;
		
		/**
		 * UpdateClock's layout branches handle values 1 to 4. While forced_mode holds, this is
		 * temporarily set to 3.
		 */
		public int display_mode = 0 ;
		
	public String locality = "Wait...";
	
	/**
	 * Seconds left until the silent deadline, recomputed by child_update. It is distinct from
	 * solatcalc.lapse_time.
	 */
	double lapse_time = 0.0;
	/**
	 * Set when a countdown to certain prayers drops under the threshold. UpdateClock then switches
	 * to display mode 3 and holds info mode 0.
	 */
	boolean forced_mode = false;
	/**
	 * Lets setup_source_coor post message 306 only once. Nothing in this class sets it back to
	 * false.
	 */
	public boolean back_posted = false;
	
	/**
	 * Maps a prayer name from solatcalc to its draw_param key (Zohor becomes "jumaat" on Fridays)
	 * and copies that label's rectangle from jso into solatclock.solat_type, scaled by its s_width
	 * and s_height.
	 */
	void setup_source_coor(String solat_type){
		String key;
		if ( solat_type.equals("Tahajjud") )
			key = "tahajud";
		else if ( solat_type.equals("Sahur") )
			key = "sahur";
		else if ( solat_type.equals("Imsak") )
			key = "imsak";
		else if ( solat_type.equals("Subuh") )
			key = "fajr";
		else if ( solat_type.equals("Syuruk") )
			key = "syuruk";
		else if ( solat_type.equals("Dhuha") )
			key = "dhuha";
		else if ( solat_type.equals("Zohor") )
			key = ( Calendar.FRIDAY == Calendar.getInstance().get(Calendar.DAY_OF_WEEK) ) ? "jumaat" : "zohor";
		else if ( solat_type.equals("Asar") )
			key = "asar";
		else if ( solat_type.equals("Maghrib") )
			key = "maghrib";
		else
			key = "isyak";
		
		// A key missing from jso makes getJSONObject throw JSONException. The exception is
		// swallowed, so the previous rectangle and waktustr stay in place.
		try {
			JSONObject jsolat = jso.getJSONObject(key);
			if ( jsolat != null && solatclock.solat_type != null ){
				// s_w and s_h receive the right and bottom edges, x+w and y+h, not a width and
				// height; a label at x 403 with w 180 yields a right edge of 583 before scaling.
				solatclock.solat_type.s_x = jsolat.optInt("x") / solatclock.solat_type.s_width;
				solatclock.solat_type.s_y = jsolat.optInt("y") / solatclock.solat_type.s_height;
				solatclock.solat_type.s_w = (jsolat.optInt("x") + jsolat.optInt("w")) / solatclock.solat_type.s_width;
				solatclock.solat_type.s_h = (jsolat.optInt("h") + jsolat.optInt("y")) / solatclock.solat_type.s_height;
				
				// Fires only when an active prayer string exists and nothing has been posted yet.
				// back_posted then blocks every later call.
				if ( solatclock.ActiveAzanStr.length() > 0 && !back_posted ){
					back_posted = true;
					Log.d("resume","back_posted:true message:306");
					PostMessage(306);
				}
				// Runs only when the rectangle lookup succeeded, so a failed lookup leaves
				// solatclock.waktustr unchanged as well.
				solatclock.waktustr = waktustr;
			}
		} catch (JSONException e) {
			
		}
	}
	
	/**
	 * Copies renderer state into solatclock, chooses scale and position from zikr and display
	 * mode, selects the rotating info mode, and applies forced mode before calling
	 * solatclock.Update. Returns early until solatcalc exists.
	 */
	void UpdateClock(TextManager tm,long duration){
			
		if ( solatcalc == null) return;
		
		solatclock.next_notification_status = next_notification_status;
		solatclock.action_ball_visible = action_ball_visible;
		solatclock.snapshot = doSnapshot;
		solatclock.day_string = day_string;
		solatclock.days_string = days_string;
		solatclock.mScreenHeight = mScreenHeight;
		solatclock.mScreenWidth = mScreenWidth;
		solatclock.yy_offset = yy_offset;
		
				
		// The scene's texture map is passed by reference, so solatclock sees the same entries that
		// reset_param edits.
		solatclock.texture_list = sceneSprite.texture_list;
		solatclock.clock_theme_enabled = clock_theme_enabled;
		solatclock.second_pixel = second_pixel;
		solatclock.minute_pixel = minute_pixel;
		solatclock.hour_pixel = hour_pixel;
		solatclock.theme_color = theme_color;
		solatclock.theme_color2 = theme_color2;
		solatclock.fore_color = fore_color;
		solatclock.solat_time_color = solat_time_color;
		solatclock.solat_type_color = solat_type_color;
		solatclock.hour_color = hour_color;
		solatclock.minute_color = minute_color;
		solatclock.second_color = second_color;
		solatclock.inner_label_ontop = inner_label_ontop;

		
		
		int mode = 0 ;					
		// Tick durations arrive in milliseconds; dividing by 1000 keeps next_time_lapsed in
		// seconds.
		this.next_time_lapsed += duration/1000.0f;
		
		if ( solatclock.zikr_started ){

			// top_margin here uses whatever overall_scale remained from the previous tick, because
			// the 0.4 scale is assigned on the next line.
			solatclock.top_margin = solatclock.overall_scale * solatclock.wpix / mScreenHeight / 2.0f;
			solatclock.overall_scale = 0.4f;
			solatclock.x_pos = (1.0f - solatclock.overall_scale * solatclock.wpix / mScreenWidth) / 2.0f;
			solatclock.overall_zikr_scale = 0.85f;
			solatclock.y_zikr_pos = 0.0f;
			solatclock.x_zikr_pos = (1.0f - solatclock.overall_zikr_scale * solatclock.wpix / mScreenWidth) / 2.0f;
						
		}else{

			// Outside zikr mode the zikr view shrinks to 5% and moves to mid-height, while the
			// clock starts from a 0.8 scale with a 0.09 top margin.
			solatclock.overall_zikr_scale = 0.05f;
			solatclock.x_zikr_pos = (1.0f - solatclock.overall_zikr_scale * solatclock.wpix / mScreenWidth) / 2.0f;
			
			solatclock.top_margin = 0.09f;
			solatclock.y_zikr_pos = 0.5f;
			

			solatclock.overall_scale = 0.8f;
			// Centres horizontally: with wpix equal to the screen width, (1 - 0.8) / 2 gives an
			// x_pos of 0.1.
			solatclock.x_pos = (1.0f - solatclock.overall_scale * solatclock.wpix / mScreenWidth) / 2.0f;


			// The layout switch reads solatclock.display_mode, which child_update copied before
			// this call, so a change to display_mode shows one tick later.
			if (solatclock.disp_mode != null){

				if(solatclock.display_mode == 1){
					
					
					solatclock.overall_scale = 0.6f;
					solatclock.top_margin = 0.15f;				
					// Right-aligns with a 0.095 margin; with wpix equal to the screen width, 1 -
					// (0.6 + 0.095) gives 0.305.
					solatclock.x_pos = 1.0f - ((solatclock.overall_scale * solatclock.wpix / mScreenWidth) + 0.095f);
				
				}else if(solatclock.display_mode == 2){
					solatclock.top_margin = 0.09f;
					solatclock.overall_scale = 0.8f;
				
				}else if (solatclock.display_mode == 3){
					solatclock.overall_scale = 0.335f;
					solatclock.top_margin = 0.15f;
					solatclock.x_pos = 1.0f - ((solatclock.overall_scale * solatclock.wpix / mScreenWidth) + 0.095f);
				
				}else if (solatclock.display_mode == 4){
					// Mode 4 shrinks the clock to 0.001 and moves it off-screen unless an
					// old-style display with one of the listed styles is active.
					display_mode_4_lapsed += duration/1000.0f;
					
					solatclock.overall_scale = 0.001f;
					solatclock.top_margin = -0.25f;				
					solatclock.x_pos = -0.2f;
					
					if ( solatclock.solat_old_display != null){
						
						switch(solatclock.display_style){
							
							case 2:
							case 6:
							case 7:
							case 8:
							case 9:
							case 10:
							case 11:
							case 12:										
								// For these styles the clock is centred at 0.4 scale: top_margin
								// 0.425 - 0.2 = 0.225 and x_pos 0.5 - 0.2 = 0.3.
								solatclock.overall_scale = 0.4f;
								solatclock.top_margin = 0.425f - solatclock.overall_scale/2.0f;				
								solatclock.x_pos = 0.5f - solatclock.overall_scale/2.0f;
								break;
								
							default:
								break;	
						}
					}						
				}								
			}
		}
		
		
		// Steps through info modes 0 to 3, ten seconds each, e.g. 25 s gives mode 2. At 40 s or
		// more the counter resets and mode stays 0 for that tick.
		if (this.next_time_lapsed < 10){
			mode = 0;			
		}else if (this.next_time_lapsed < 20){
		    mode = 1;
		}else if (this.next_time_lapsed < 30){
		    mode = 2;
		}else if (this.next_time_lapsed < 40){
		    mode = 3;
		}else
		    this.next_time_lapsed = 0;
				
		
		// The silent countdown takes over the info area, so the rotation is held at mode 0.
		if (bSilentMode){
			mode = 0;
		}
		
		// old_display_mode uses -1 as "nothing stored", so the user's mode is saved only once when
		// forced mode starts and restored once when it ends.
		if (forced_mode){
			if (old_display_mode < 0)
				old_display_mode = display_mode;
			display_mode = 3;
			mode = 0;
		}
		else if (old_display_mode >= 0){
			display_mode = old_display_mode;
			old_display_mode = -1;
		}
		
		
		// These assignments must come after the mode logic so Update sees this tick's mode and
		// forced state.
		solatclock.solatcalc = solatcalc;						
		solatclock.mode = mode;
		solatclock.prefEnglish = prefEnglish;
		solatclock.forced_mode = forced_mode;
				
		solatclock.Update(tm,duration);
	}
		
	/**
	 * Once about every 1000 ms of accumulated duration it recalculates prayer times for gameTime,
	 * chooses countdown or count-up, refreshes time texts and the silent countdown. Cheaper
	 * per-frame fields go to solatclock on every call before UpdateClock runs.
	 */
	@Override
	protected void child_update(long gameTime, long duration) {
				
		if (solatcalc == null) return;
		
		// Returns before accumulating when solatcalc is null, so no time builds up while there is
		// no calculator.
		solat_lapse += duration;

		// Pushed every call, not only on recalculation, so settings and texture size changes reach
		// solatclock without waiting a second.
		if (solatclock != null){
			solatclock.display_mode = display_mode;
			solatclock.language = language;
			solatclock.azan_notify = azan_notify;
			solatclock.texture_h = texture_h;
			solatclock.texture_w = texture_w;
			
		}
		
		if (solat_lapse >= 1000){
			solat_lapse = 0; 			
			
			// The calculation follows gameTime rather than the wall clock, so a renderer clock
			// that runs differently changes the times shown.
			this.solatcalc.mCalendar.setTimeInMillis(gameTime);					
			
			this.solatcalc.calc_GLT = GLT;				
			this.solatcalc.calc_GBT = GBT;
			this.solatcalc.GMT = GMT;	
			
			// Location, offset, alert lead and hour format are rewritten before every
			// CalcSolatTime call, so values changed by reloadsettings apply on the next second.
			this.solatcalc.alert_prior = 10;
			this.solatcalc.format24hr = pref24hrFormat;
			
			this.solatcalc.CalcSolatTime(prefEnglish,this.mContext,0,0,0,"waktusolat",false);
			
			// Runs after CalcSolatTime so the important-date data is built from freshly calculated
			// state.
			if ( recalc_imp_date ){
				recalc_imp_date = false;
				this.solatcalc.get_imp_dates();
			}
			
			if (solatclock != null){
				// In display mode 4 this posts message 304 after every 60 recalculations, roughly
				// once a minute.
				if (display_mode == 4){
					second++;
					if ( second >= 60 ){
						second = 0;
						PostMessage(304);
					}
				}
			}
			
			
			
			waktustr = solatcalc.WaktuStr;
			if (solatclock != null){
				// The chain gives 0 when next_waktu is 2, 8 or 10 and 30 otherwise; the result is
				// the threshold that lapse_time / 60 must exceed before the clock switches to
				// counting down.
				float forced_limit = (this.solatcalc.next_waktu == 2) ? 0.0f : 30.0f;
				float forced_limit2 = (this.solatcalc.next_waktu == 8) ? 0.0f : forced_limit;
				float forced_limit3 = (this.solatcalc.next_waktu == 10) ? 0.0f : forced_limit2;
				
			    

				// Example with next_waktu 4: a lapse_time of 1500 gives 25, not above 30, so the
				// count-up branch runs; 2400 gives 40 and the clock counts down.
				if ( (solatcalc.lapse_time / 60.0) > forced_limit3) { 								
					forced_mode = false;
						
					// forced_mode turns on only for next_waktu 2, 4, 5, 6 or 7 when time2solat /
					// 60 is below 5; it is cleared first so other prayers never keep it.
					int waktu = this.solatcalc.next_waktu;
					if ( (waktu == 2) || (waktu == 4) ||
					     (waktu == 5) || (waktu == 6) ||
					     (waktu == 7) )
					{							
						if ( (solatcalc.time2solat/60) < 5.0)
							forced_mode = true;
							
					}

					this.solatclock.CountUpDownTime = this.solatcalc.ToTimeSec;					
					
					// Without draw_param rectangles in jso, the label position and active prayer
					// string are not updated, but the target time still is.
					if (jso != null){
						setup_source_coor(this.solatcalc.WaktuStr);
						this.solatclock.ActiveAzanStr = this.solatcalc.WaktuStr; 
					}												
					this.solatclock.ActiveAzanTime = this.solatcalc.NextTime;				
				}
				else{				
						
						// Count-up branch: shows time elapsed since the previous prayer and
						// targets PrevTime instead of NextTime.
						this.solatclock.CountUpDownTime = this.solatcalc.LapseTimeSec;
						
					if ( jso != null ){
						setup_source_coor(this.solatcalc.LapseStr);
						this.solatclock.ActiveAzanStr = this.solatcalc.LapseStr; 
					}	
					
					
					
					// Message 309 is posted only on the tick where forced mode ends by switching
					// into count-up.
					if ( forced_mode )
						PostMessage(309);
					
					forced_mode = false;	
						
					
					this.solatclock.ActiveAzanTime = this.solatcalc.PrevTime;
				}
			}				
				
			
			// tm.putText feeds solatcalc's formatted strings into the *_value text objects that
			// init_texture adds when tm_created is true.
			tm.putText("fajr_value", solatcalc.JakimSubuh);
			tm.putText("syuruk_value", solatcalc.JakimSyuruk);
			tm.putText("zohor_value", solatcalc.JakimZohor);
			tm.putText("asar_value", solatcalc.JakimAsar);				
			tm.putText("maghrib_value", solatcalc.JakimMaghrib);
			tm.putText("isyak_value", solatcalc.JakimIsyak);
			tm.putText("sahur_value", solatcalc.SahurTime);
			tm.putText("tahajud_value", solatcalc.TahajudTime);
			tm.putText("dhuha_value",solatcalc.DhuhaTime);
			tm.putText("hijri_cal",solatcalc.hijri_date);
			
			
			// The silent countdown is checked only inside the once-per-second block, so its text
			// updates at most once a second.
			if ( auto_ringer_silent_enable )
			{
				if (bDisplaySilentModeTimeLapse)
				{
					double millis = System.currentTimeMillis();
					
					// Once the deadline has passed, silent mode ends, message 309 is posted, and
					// auto_ringer_silent_enable stays false until reloadsettings reads it again.
					if (RingerSilentDuration <= millis)
					{
						auto_ringer_silent_enable = false;
						bSilentMode = false;
						PostMessage(309);
					}
					else
					{
						bSilentMode = true;
						
						
						// Example: 3725.4 s left gives nHours 1, nMinutes floor(62.09) - 60 = 2,
						// nSeconds (int)5.4 = 5, shown as "01:02:05". Hours of 100 or more keep
						// three digits.
						lapse_time = (RingerSilentDuration - millis) / 1000.0;
						
						int nHours = (int)Math.floor(lapse_time / (60.0*60.0));
						String hours = String.valueOf(nHours);
						if (hours.length() == 1)
							hours = "0" + String.valueOf(nHours);
						
						int nMinutes = (int)(Math.floor(lapse_time / 60.0) - (nHours * 60.0));
	                    String minutes = String.valueOf(nMinutes);
	                    
	                    int nSeconds = (int)(lapse_time - ((nHours * 60.0 * 60.0) + (nMinutes * 60.0)));
	                    String seconds = String.valueOf(nSeconds);
	                    if (seconds.length() == 1)
							seconds = "0" + String.valueOf(nSeconds);
	                    if (minutes.length() == 1)
	                    	minutes = "0" + String.valueOf(nMinutes);
	                    						
						String time = hours + ":" + minutes + ":" + seconds;
						
						// Leading zero fields are dropped, e.g. 42.7 s left gives "00:00:42", then
						// "00:42", then "42".
						if (hours.equals("00"))
						{
							time = minutes + ":" + seconds;
							
							if (minutes.equals("00"))
								time = seconds;
						}
						tm.putText("silent_mode_lapse", time);
					}
				}
				else
				{
					bSilentMode = false;
				}
			}
			else
				bSilentMode = false;
		}
		
		// Runs on every call, not just on recalculation, so solatclock must exist here;
		// reset_param creates it.
		solatclock.bSilentMode = bSilentMode;
		
		UpdateClock(tm, duration);
	}
	
	/**
	 * Returns the clock-face image path: external clock_theme/<filename> when the stored theme
	 * array has a filename, otherwise clock_theme/watch_style_1.png. The directory is created only
	 * on the fallback path. Neither path is checked for existence here; gen_Location does that.
	 */
	public File get_clock_theme(){
    	File external = BravivexApplication.get_external_path(); 
		String dd = mOpenHelper.get_meta_data("clock_theme", "theme_data");
		MixedArray dat = null;
		
		if ( dd.length() > 0 ){
			if ( dd.length() > 0 ){
				// The meta value is a PHP-serialized array read through Pherialize; toArray gives
				// the keyed MixedArray that both this method and set_clock_theme query.
				dat = Pherialize.unserialize(dd).toArray();
				if ( dat != null){					
					if ( dat.containsKey("filename")){						
						File location = new File(external, "clock_theme/"+dat.getString("filename"));
						
						return location;
					}
				}
			}
		}
		
		// mkdir makes a single directory level, so this relies on the external path already
		// existing.
		File theme_style_file = new File(external,"clock_theme");
		if ( !theme_style_file.exists() ){
			theme_style_file.mkdir();
		}
		theme_style_file =  new File(external,"clock_theme/watch_style_1.png");

		
		return theme_style_file;
    }
	
	   
	private String day_string = "";
	private String days_string = "";
	private int old_display_mode = -1;
	public boolean action_ball_visible = true;
	private float texture_h=1;
	private float texture_w=1;
	/**
	 * Has a side effect as well as returning a value: with a language object it refreshes
	 * day_string and days_string, falling back to "day" and "days". It returns the translated
	 * status, or status unchanged when the key or the whole object is absent.
	 */
	String get_language(JSONObject jlang,String status,boolean bCapitalized){
		
		if (jlang != null){
			if ( jlang.has("day"))
				day_string = jlang.optString("day");
			else day_string = "day";
			
			if ( jlang.has("days"))
				days_string = jlang.optString("days");
			else days_string = "days";
			
			
			if ( jlang.has(status)){
				status = jlang.optString(status);
			}
		}else
			Log.d("actif","get_language= null");
		return status;		
	}
	
	/**
	 * Draws the layout at (offset_x, vert_offset) inside a save/restore pair so the translation
	 * does not leak to later drawing, and returns the drawn rectangle as JSON for draw_param.
	 */
	JSONObject draw_solat_type(StaticLayout sl,String solat_status,JSONObject jlang,Canvas newcanvas,Paint paint,int vert_offset, int textsize,int offset_x ){
		
		
	    newcanvas.save();
	    newcanvas.translate(0+offset_x, vert_offset);
	   
	    sl.draw(newcanvas);
	    newcanvas.restore();
				
		int sl_height = sl.getHeight();
		float sl_width = sl.getLineWidth(0);	
				
		JSONObject  jsolat = new JSONObject();
		try {
			// x adds the layout's first-line left edge plus one pixel, so a label drawn at 403
			// with left 0 is recorded at 404.
			jsolat.put("x",offset_x + (int)sl.getLineLeft(0)+1);
			jsolat.put("y", vert_offset);
			jsolat.put("h", sl_height);
			// w is stored as a float. Readers use optInt, which truncates it, e.g. 180.7 becomes
			// 180.
			jsolat.put("w", sl_width);
			jsolat.put("size",textsize);
		
			Log.i(solat_status,jsolat.toString());
			
		} catch (JSONException e) {

		}
		
		return jsolat;
	}
	
	/**
	 * Assigned in the constructor, and every meta read or write in this class depends on it.
	 */
	DatabaseHandler mOpenHelper = null;
	/**
	 * Null until setup_solat_type parses draw_param successfully. child_update skips
	 * setup_source_coor while it is null.
	 */
	JSONObject jso = null;
	
	/**
	 * Builds the 1080x1600 atlas: clock face at (0,0), icon crops along the top right, background
	 * at (0,400), frame at (400,800), a circular locality ring at (0,800), flowing prayer labels
	 * from (403,400), the locality line at y 1200 and a rounded icon below it. It saves the
	 * labels' rectangles as draw_param and the image as location.png, then adds the location
	 * textures.
	 */
	public void gen_Location(){
		Log.d("resume","generate_location");
		File theme_file = get_clock_theme();
		
		// Atlas coordinates in the texture rectangles across this class, such as 501,1 or 5,405,
		// refer to positions inside this bitmap.
		Bitmap location_bitmap = Bitmap.createBitmap(1080, 1600, Bitmap.Config.ARGB_8888);
		Canvas bmpCanvas = new Canvas(location_bitmap);
		
		// If the theme file is missing or cannot be decoded, the first 400x400 of the bundled
		// watch_style_1 drawable is used instead.
		if ( !theme_file.exists() ){
			int identifier = this.mContext.getResources().getIdentifier("drawable/watch_style_1", null, this.mContext.getPackageName());
			Bitmap theme_bitmap = BitmapFactory.decodeResource(this.mContext.getResources(), identifier).copy(Bitmap.Config.ARGB_8888, true);
			Bitmap clock_face = getBitmapAt(theme_bitmap, 0, 0, 400, 400);
			theme_bitmap.recycle();
			bmpCanvas.drawBitmap(clock_face, 0, 0, null);
			clock_face.recycle();
		}else{
			Bitmap theme_bitmap = BitmapFactory.decodeFile(theme_file.getAbsolutePath());
			if ( theme_bitmap == null ){
				int identifier = this.mContext.getResources().getIdentifier("drawable/watch_style_1", null, this.mContext.getPackageName());
				Bitmap default_bitmap = BitmapFactory.decodeResource(this.mContext.getResources(), identifier).copy(Bitmap.Config.ARGB_8888, true);
				Bitmap clock_face = getBitmapAt(default_bitmap, 0, 0, 400, 400);
				default_bitmap.recycle();
				bmpCanvas.drawBitmap(clock_face, 0, 0, null);
				clock_face.recycle();
			}else{
				// A decoded theme file is drawn uncropped, so any hands or frames it holds keep
				// their own coordinates, which set_clock_theme reads from the stored theme data.
				bmpCanvas.drawBitmap(theme_bitmap, 0, 0, null);
				theme_bitmap.recycle();
			}
		}
		
		int identifier = this.mContext.getResources().getIdentifier("drawable/imp_images", null, this.mContext.getPackageName());
		// Each crop below is drawn onto the atlas and recycled straight away, and imp_images
		// itself is recycled once the last crop is taken.
		Bitmap imp_images = BitmapFactory.decodeResource(this.mContext.getResources(), identifier).copy(Bitmap.Config.ARGB_8888, true);
		
		Bitmap part = getBitmapAt(imp_images, 0, 0, 400, 400);
		bmpCanvas.drawBitmap(part, 500, 0, null);
		part.recycle();
		
		// The 196x196 crop is scaled to 180x180 at (900,0), the region init_texture maps as
		// quran_icon at 901,0.
		Bitmap resizedBitmap = GLClockDesign.getResizedBitmap(getBitmapAt(imp_images, 829, 0, 196, 196), 180, 180);
		bmpCanvas.drawBitmap(resizedBitmap, 900, 0, null);
		resizedBitmap.recycle();
		
		resizedBitmap = GLClockDesign.getResizedBitmap(getBitmapAt(imp_images, 829, 200, 200, 200), 90, 90);
		bmpCanvas.drawBitmap(resizedBitmap, 990, 200, null);
		resizedBitmap.recycle();
		
		resizedBitmap = GLClockDesign.getResizedBitmap(getBitmapAt(imp_images, 400, 0, 400, 400), 90, 90);
		bmpCanvas.drawBitmap(resizedBitmap, 900, 200, null);
		resizedBitmap.recycle();
		
		// The background crop is kept for a second use: a 200x200 copy, icon_bitmap, later becomes
		// the rounded icon under the locality line.
		Bitmap clock_backgnd = getBitmapAt(imp_images, 400, 400, 400, 400);
		bmpCanvas.drawBitmap(clock_backgnd, 0, 400, null);
		Bitmap icon_bitmap = GLClockDesign.getResizedBitmap(clock_backgnd, 200, 200);
		
		part = getBitmapAt(imp_images, 0, 400, 400, 400);
		bmpCanvas.drawBitmap(part, 400, 800, null);
		part.recycle();
		imp_images.recycle();
	    
	    String outlinepath = "Fonts/PTF75F.ttf";
	    Typeface type = Typeface.createFromAsset(this.mContext.getResources().getAssets(), outlinepath);		
		
		// The ring text goes on a 400x400 bitmap along a radius-172 circle centred on it, and is
		// then copied to (0,800), the circle_location region.
		Bitmap circlePath = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		Canvas circlePathcanvas = new Canvas(circlePath);
		
		Path thePath = new Path();
		thePath.addCircle(200, 200, 172, Path.Direction.CW);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(Color.WHITE);
		paint.setTypeface(type);
		paint.setShadowLayer(5, 2, 2, Color.rgb(15, 15, 15));
		
		Rect bounds = new Rect();
		
		// Guarantees non-empty text for the ring and for the locality layout measured later.
		if ( this.locality == null || this.locality.length() == 0 )
			this.locality = "......";
		
		// Steps down by 0.5 from 100 until the text bounds are under 28 px tall; if nothing fits,
		// the loop ends with the size at 9.5.
		float font_size = 100;
		while(font_size >= 10){
			paint.setTextSize(font_size);
			paint.getTextBounds(this.locality, 0, this.locality.length(), bounds);
			if ( bounds.height() < 28 )
				break;			
			font_size -= 0.5f;
		}
		// Recalculated here so hijri_date is current for the ring text, which is why solatcalc
		// must be set before this method runs.
		this.solatcalc.CalcSolatTime(prefEnglish, this.mContext, 0, 0, 0, "waktusolat", false);
		circlePathcanvas.drawTextOnPath(this.locality + "          " + this.solatcalc.hijri_date, thePath, 0, 0, paint);
		bmpCanvas.drawBitmap(circlePath, 0, 800, paint);
		circlePath.recycle();
		
		paint.setColor(Color.rgb(255, 255, 255));
		
		TextPaint old_new_text_paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		old_new_text_paint.setColor(Color.WHITE);
		old_new_text_paint.setTypeface(type);

		// Taken from SharedPreferences on every regeneration and kept in the field, which
		// child_update then passes to solatclock.
		language = "english";
		language = PreferenceManager.getDefaultSharedPreferences(this.mContext).getString("language", "english");
		JSONObject jlang = mOpenHelper.get_language(language);
		
		Log.d("actif","language:" + language);
		if ( jlang != null ){
			Log.d("actif",jlang.toString());
		}else
			Log.d("actif","language_null");
		
		// text_size2 becomes the largest integer size at most 160 at which "TAHAJJUD" fits within
		// 270 px. It is only recorded as each rectangle's size field and is never used to draw.
		String str = "TAHAJJUD";
		paint.setTypeface(type);
		
		int text_size2 = 160;
		while (text_size2 > 0){
			paint.setTextSize(text_size2);
			paint.getTextBounds(str, 0, str.length(), bounds);
			
			if (bounds.left+bounds.width() < 270){				
				break;
			}
			text_size2--;
		}
		
		// Labels start on the row at y 400, to the right of the background crop drawn at (0,400).
		int vert_offset = 400;		
		JSONObject  jparam = new JSONObject();
		// ll is the pixel gap added both before each label is drawn and after its width when
		// advancing.
		int ll = 2;
		
		paint.setColor(Color.rgb(255, 255, 255));
		
		TextPaint old_new_text_paint2 = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		old_new_text_paint2.setColor(Color.WHITE);
		old_new_text_paint2.setTypeface(type);
		
		// each label is placed right of the previous one and wraps to a new row when less than 160px remain
		float avail_width = 400;
		// The first label has avail_width 400, while each new row resets it to 679, the 1080 px
		// width minus the 401 start.
		str = this.get_language(jlang,"Tahajjud",true).toUpperCase();
		font_size = 56;
		StaticLayout sl2 = null;
		// Shrinks by 0.5 from 56 until the text fits one line of the 200-px layout, at most 90 px
		// tall and narrower than avail_width. If none fits, the size-6 layout from the last pass
		// is used.
		while(font_size >= 6){
			old_new_text_paint2.setTextSize(font_size);
			old_new_text_paint2.setShadowLayer(5, 2, 2, Color.rgb(15, 15, 15));
			sl2 = new StaticLayout(str, old_new_text_paint2, 200, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
			if ( (sl2.getHeight() <= 90) && (sl2.getLineCount()==1) && (sl2.getLineWidth(0) < avail_width) )
				break;			
			font_size -= 0.5f;
		}		
		try {
			// x_offset is compared with 401 below to tell whether the label just drawn started a
			// row.
			int x_offset = 401;
			int max_height = 0;
			JSONObject jsolat = draw_solat_type(sl2, "Tahajjud", jlang, bmpCanvas, paint, vert_offset, text_size2, x_offset + ll);
			jparam.put("tahajud", jsolat);
			// max_height restarts at the first label of a row and grows with taller ones, so a
			// wrap moves down by the tallest label on the row plus 10.
			if ( x_offset == 401 )
				max_height = jsolat.optInt("h");
			else if ( jsolat.optInt("h") > max_height )
				max_height = jsolat.optInt("h");
			// Example: x_offset 401 and a 180.5-px line at left 0 give 401 + 180 + 0 + 2 = 583,
			// leaving 497 px.
			x_offset = x_offset + (int)sl2.getLineWidth(0) + (int)sl2.getLineLeft(0) + ll;
			avail_width = 1080 - x_offset;
			// Example: reaching x_offset 940 leaves 140, below 160, so the next label starts at x
			// 401 one row lower.
			if ( avail_width < 160 ){
				vert_offset += max_height + 10;
				avail_width = 679;
				x_offset = 401;
			}
			
			str = this.get_language(jlang,"Sahur",true).toUpperCase();
			font_size = 56;
			while(font_size >= 6){
				old_new_text_paint2.setTextSize(font_size);
				old_new_text_paint2.setShadowLayer(5, 2, 2, Color.rgb(15, 15, 15));
				sl2 = new StaticLayout(str, old_new_text_paint2, 200, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
				if ( (sl2.getHeight() <= 90) && (sl2.getLineCount()==1) && (sl2.getLineWidth(0) < avail_width) )
					break;			
				font_size -= 0.5f;
			}			
			jsolat = draw_solat_type(sl2, "Sahur", jlang, bmpCanvas, paint, vert_offset, text_size2, x_offset + ll);
			jparam.put("sahur", jsolat);
			if ( x_offset == 401 )
				max_height = jsolat.optInt("h");
			else if ( jsolat.optInt("h") > max_height )
				max_height = jsolat.optInt("h");
			x_offset = x_offset + (int)sl2.getLineWidth(0) + (int)sl2.getLineLeft(0) + ll;
			avail_width = 1080 - x_offset;
			if ( avail_width < 160 ){
				vert_offset += max_height + 10;
				avail_width = 679;
				x_offset = 401;
			}
			
			str = this.get_language(jlang,"Imsak",true).toUpperCase();
			font_size = 56;
			while(font_size >= 6){
				old_new_text_paint2.setTextSize(font_size);
				old_new_text_paint2.setShadowLayer(5, 2, 2, Color.rgb(15, 15, 15));
				sl2 = new StaticLayout(str, old_new_text_paint2, 200, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
				if ( (sl2.getHeight() <= 90) && (sl2.getLineCount()==1) && (sl2.getLineWidth(0) < avail_width) )
					break;			
				font_size -= 0.5f;
			}			
			jsolat = draw_solat_type(sl2, "Imsak", jlang, bmpCanvas, paint, vert_offset, text_size2, x_offset + ll);
			jparam.put("imsak", jsolat);
			if ( x_offset == 401 )
				max_height = jsolat.optInt("h");
			else if ( jsolat.optInt("h") > max_height )
				max_height = jsolat.optInt("h");
			x_offset = x_offset + (int)sl2.getLineWidth(0) + (int)sl2.getLineLeft(0) + ll;
			avail_width = 1080 - x_offset;
			if ( avail_width < 160 ){
				vert_offset += max_height + 10;
				avail_width = 679;
				x_offset = 401;
			}
			
			str = this.get_language(jlang,"Subuh",true).toUpperCase();
			font_size = 56;
			while(font_size >= 6){
				old_new_text_paint2.setTextSize(font_size);
				old_new_text_paint2.setShadowLayer(5, 2, 2, Color.rgb(15, 15, 15));
				sl2 = new StaticLayout(str, old_new_text_paint2, 200, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
				if ( (sl2.getHeight() <= 90) && (sl2.getLineCount()==1) && (sl2.getLineWidth(0) < avail_width) )
					break;			
				font_size -= 0.5f;
			}
			jsolat = draw_solat_type(sl2, "Subuh", jlang, bmpCanvas, paint, vert_offset, text_size2, x_offset + ll);
			// Subuh is stored under key "fajr", the same key setup_source_coor and setup_solat use
			// for it.
			jparam.put("fajr", jsolat);
			if ( x_offset == 401 )
				max_height = jsolat.optInt("h");
			else if ( jsolat.optInt("h") > max_height )
				max_height = jsolat.optInt("h");
			x_offset = x_offset + (int)sl2.getLineWidth(0) + (int)sl2.getLineLeft(0) + ll;
			avail_width = 1080 - x_offset;
			if ( avail_width < 160 ){
				vert_offset += max_height + 10;
				avail_width = 679;
				x_offset = 401;
			}
			
			str = this.get_language(jlang,"Syuruk",true).toUpperCase();
			font_size = 56;
			while(font_size >= 6){
				old_new_text_paint2.setTextSize(font_size);
				old_new_text_paint2.setShadowLayer(5, 2, 2, Color.rgb(15, 15, 15));
				sl2 = new StaticLayout(str, old_new_text_paint2, 200, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
				if ( (sl2.getHeight() <= 90) && (sl2.getLineCount()==1) && (sl2.getLineWidth(0) < avail_width) )
					break;			
				font_size -= 0.5f;
			}
			jsolat = draw_solat_type(sl2, "Syuruk", jlang, bmpCanvas, paint, vert_offset, text_size2, x_offset + ll);
			jparam.put("syuruk", jsolat);
			if ( x_offset == 401 )
				max_height = jsolat.optInt("h");
			else if ( jsolat.optInt("h") > max_height )
				max_height = jsolat.optInt("h");
			x_offset = x_offset + (int)sl2.getLineWidth(0) + (int)sl2.getLineLeft(0) + ll;
			avail_width = 1080 - x_offset;
			if ( avail_width < 160 ){
				vert_offset += max_height + 10;
				avail_width = 679;
				x_offset = 401;
			}
			
			str = this.get_language(jlang,"Dhuha",true).toUpperCase();
			font_size = 56;
			while(font_size >= 6){
				old_new_text_paint2.setTextSize(font_size);
				old_new_text_paint2.setShadowLayer(5, 2, 2, Color.rgb(15, 15, 15));
				sl2 = new StaticLayout(str, old_new_text_paint2, 200, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
				if ( (sl2.getHeight() <= 90) && (sl2.getLineCount()==1) && (sl2.getLineWidth(0) < avail_width) )
					break;			
				font_size -= 0.5f;
			}
			jsolat = draw_solat_type(sl2, "Dhuha", jlang, bmpCanvas, paint, vert_offset, text_size2, x_offset + ll);
			jparam.put("dhuha", jsolat);
			if ( x_offset == 401 )
				max_height = jsolat.optInt("h");
			else if ( jsolat.optInt("h") > max_height )
				max_height = jsolat.optInt("h");
			x_offset = x_offset + (int)sl2.getLineWidth(0) + (int)sl2.getLineLeft(0) + ll;
			avail_width = 1080 - x_offset;
			if ( avail_width < 160 ){
				vert_offset += max_height + 10;
				avail_width = 679;
				x_offset = 401;
			}
			
			str = this.get_language(jlang,"Zohor",true).toUpperCase();
			font_size = 56;
			while(font_size >= 6){
				old_new_text_paint2.setTextSize(font_size);
				old_new_text_paint2.setShadowLayer(5, 2, 2, Color.rgb(15, 15, 15));
				sl2 = new StaticLayout(str, old_new_text_paint2, 200, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
				if ( (sl2.getHeight() <= 90) && (sl2.getLineCount()==1) && (sl2.getLineWidth(0) < avail_width) )
					break;			
				font_size -= 0.5f;
			}
			jsolat = draw_solat_type(sl2, "Zohor", jlang, bmpCanvas, paint, vert_offset, text_size2, x_offset + ll);
			jparam.put("zohor", jsolat);
			if ( x_offset == 401 )
				max_height = jsolat.optInt("h");
			else if ( jsolat.optInt("h") > max_height )
				max_height = jsolat.optInt("h");
			x_offset = x_offset + (int)sl2.getLineWidth(0) + (int)sl2.getLineLeft(0) + ll;
			avail_width = 1080 - x_offset;
			if ( avail_width < 160 ){
				vert_offset += max_height + 10;
				avail_width = 679;
				x_offset = 401;
			}
			
			str = this.get_language(jlang,"Asar",true).toUpperCase();
			font_size = 56;
			while(font_size >= 6){
				old_new_text_paint2.setTextSize(font_size);
				old_new_text_paint2.setShadowLayer(5, 2, 2, Color.rgb(15, 15, 15));
				sl2 = new StaticLayout(str, old_new_text_paint2, 200, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
				if ( (sl2.getHeight() <= 90) && (sl2.getLineCount()==1) && (sl2.getLineWidth(0) < avail_width) )
					break;			
				font_size -= 0.5f;
			}
			jsolat = draw_solat_type(sl2, "Asar", jlang, bmpCanvas, paint, vert_offset, text_size2, x_offset + ll);
			jparam.put("asar", jsolat);
			if ( x_offset == 401 )
				max_height = jsolat.optInt("h");
			else if ( jsolat.optInt("h") > max_height )
				max_height = jsolat.optInt("h");
			x_offset = x_offset + (int)sl2.getLineWidth(0) + (int)sl2.getLineLeft(0) + ll;
			avail_width = 1080 - x_offset;
			if ( avail_width < 160 ){
				vert_offset += max_height + 10;
				avail_width = 679;
				x_offset = 401;
			}
			
			str = this.get_language(jlang,"Maghrib",true).toUpperCase();
			font_size = 56;
			while(font_size >= 6){
				old_new_text_paint2.setTextSize(font_size);
				old_new_text_paint2.setShadowLayer(5, 2, 2, Color.rgb(15, 15, 15));
				sl2 = new StaticLayout(str, old_new_text_paint2, 200, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
				if ( (sl2.getHeight() <= 90) && (sl2.getLineCount()==1) && (sl2.getLineWidth(0) < avail_width) )
					break;			
				font_size -= 0.5f;
			}
			jsolat = draw_solat_type(sl2, "Maghrib", jlang, bmpCanvas, paint, vert_offset, text_size2, x_offset + ll);
			jparam.put("maghrib", jsolat);
			if ( x_offset == 401 )
				max_height = jsolat.optInt("h");
			else if ( jsolat.optInt("h") > max_height )
				max_height = jsolat.optInt("h");
			x_offset = x_offset + (int)sl2.getLineWidth(0) + (int)sl2.getLineLeft(0) + ll;
			avail_width = 1080 - x_offset;
			if ( avail_width < 160 ){
				vert_offset += max_height + 10;
				avail_width = 679;
				x_offset = 401;
			}
			
			str = this.get_language(jlang,"Isyak",true).toUpperCase();
			font_size = 56;
			while(font_size >= 6){
				old_new_text_paint2.setTextSize(font_size);
				old_new_text_paint2.setShadowLayer(5, 2, 2, Color.rgb(15, 15, 15));
				sl2 = new StaticLayout(str, old_new_text_paint2, 200, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
				if ( (sl2.getHeight() <= 90) && (sl2.getLineCount()==1) && (sl2.getLineWidth(0) < avail_width) )
					break;			
				font_size -= 0.5f;
			}
			jsolat = draw_solat_type(sl2, "Isyak", jlang, bmpCanvas, paint, vert_offset, text_size2, x_offset + ll);
			jparam.put("isyak", jsolat);
			if ( x_offset == 401 )
				max_height = jsolat.optInt("h");
			else if ( jsolat.optInt("h") > max_height )
				max_height = jsolat.optInt("h");
			x_offset = x_offset + (int)sl2.getLineWidth(0) + (int)sl2.getLineLeft(0) + ll;
			avail_width = 1080 - x_offset;
			if ( avail_width < 160 ){
				vert_offset += max_height + 10;
				avail_width = 679;
				x_offset = 401;
			}
			
			// The Jumaat label is laid out every time so that Friday lookups of "jumaat" in
			// setup_solat and setup_source_coor find a rectangle.
			str = this.get_language(jlang,"Jumaat",true).toUpperCase();
			font_size = 56;
			while(font_size >= 6){
				old_new_text_paint2.setTextSize(font_size);
				old_new_text_paint2.setShadowLayer(5, 2, 2, Color.rgb(15, 15, 15));
				sl2 = new StaticLayout(str, old_new_text_paint2, 200, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
				if ( (sl2.getHeight() <= 90) && (sl2.getLineCount()==1) && (sl2.getLineWidth(0) < avail_width) )
					break;			
				font_size -= 0.5f;
			}
			jsolat = draw_solat_type(sl2, "Jumaat", jlang, bmpCanvas, paint, vert_offset, text_size2, x_offset + ll);
			jparam.put("jumaat", jsolat);
			if ( x_offset == 401 )
				max_height = jsolat.optInt("h");
			else if ( jsolat.optInt("h") > max_height )
				max_height = jsolat.optInt("h");
			x_offset = x_offset + (int)sl2.getLineWidth(0) + (int)sl2.getLineLeft(0) + ll;
			avail_width = 1080 - x_offset;
			if ( avail_width < 160 ){
				vert_offset += max_height + 10;
				avail_width = 679;
				x_offset = 401;
			}
			
			// The sample time text sits 6 px higher than the row position the labels reached.
			vert_offset -= 6;
			
			// "03:45" is only measured as a sample time string for the solat_time rectangle,
			// passed through the language lookup like the labels.
			str = this.get_language(jlang,"03:45",true).toUpperCase();
			font_size = 56;
			while(font_size >= 6){
				old_new_text_paint2.setTextSize(font_size);
				old_new_text_paint2.setShadowLayer(5, 2, 2, Color.rgb(15, 15, 15));
				sl2 = new StaticLayout(str, old_new_text_paint2, 200, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
				if ( (sl2.getHeight() <= 90) && (sl2.getLineCount()==1) && (sl2.getLineWidth(0) < avail_width) )
					break;			
				font_size -= 0.5f;
			}
			jparam.put("solat_time", draw_solat_type(sl2, "03:45", jlang, bmpCanvas, paint, vert_offset, text_size2, x_offset + ll));
			
			// Stored before the locality drawing, so setup_solat_type can later rebuild every
			// label rectangle from this JSON.
			String sss = jparam.toString();
			mOpenHelper.save_meta_data("language", "draw_param",sss);
			
			// v_offset only feeds the log line further down and has no effect on layout.
			int v_offset = vert_offset + max_height + 1 + 1 + 2;
			
		    font_size = 100;
		    while(font_size >= 6){
		    	old_new_text_paint2.setTextSize(font_size);
		    	old_new_text_paint2.setShadowLayer(5, 2, 2, Color.rgb(15, 15, 15));
			    sl2 = new StaticLayout(this.locality, old_new_text_paint2, 1080, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
			    
			    // Height / 1800 ≤ 0.085 limits the locality to about 153 px tall, together with
			    // one line no wider than 756 px.
			    if ( (sl2.getLineCount() == 1) && (sl2.getHeight()/1800.0f <= 0.085f) && (sl2.getLineWidth(0) <= 756) )
			    	break;
				font_size -= 0.5f;
			}
		    
			// Starts at the full 1080 width and takes the smallest line left edge, which becomes
			// the s_x of the location texture.
			float min_start = 1080;
			for (int i = 0; i < sl2.getLineCount();i++){
				if ( sl2.getLineLeft(i) < min_start ){
					min_start = sl2.getLineLeft(i);
				}
			}
			
			bmpCanvas.save();
		    bmpCanvas.translate(0, 400 + 800);
		    sl2.draw(bmpCanvas);
		    bmpCanvas.restore();		
			
			v_offset += sl2.getHeight();
			
			// Example: a 120-px locality line gives 1200 + 120 + 1 = 1321, where the rounded icon
			// is drawn; UpdateClock hands this to solatclock.
			yy_offset = (400 + 800 + sl2.getHeight()) + 1;
			
			Bitmap gameover_b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
			Canvas gameover_canvas=new Canvas(gameover_b);
			
			// The 200x200 square is first filled with the white paint set above, so transparent
			// parts of the icon end up white.
			gameover_canvas.drawRect(0, 0, gameover_b.getWidth(), gameover_b.getHeight(),paint);
			
			float max_width = 0;
			gameover_canvas.drawBitmap(icon_bitmap, 0,0, null);
			icon_bitmap.recycle();
			
			int corner_radius = 14;
			Bitmap resizedBitmap2 = GLClockDesign.getRoundedCornerBitmap(gameover_b, corner_radius);
			bmpCanvas.drawBitmap(resizedBitmap2, 0, yy_offset, null);			
			resizedBitmap2.recycle();
			
			// Records the atlas size, 1080 by 1600, which child_update passes to solatclock as
			// texture_w and texture_h.
			texture_w = location_bitmap.getWidth();
			texture_h = location_bitmap.getHeight();

			Log.d("real_hh","hh:" + v_offset);
			
			
	    	File external = BravivexApplication.get_external_path(); 
	    	File dest = new File(external, "location.png");
	   		   	
	   		FileOutputStream outStream;
	   		// A failed write is ignored, so the textures added below can point at an old or absent
	   		// location.png.
	   		try {
	   			outStream = new FileOutputStream(dest);   			
	   			location_bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
	   			outStream.flush();
	   			outStream.close();          
	   		} 
	   		catch (IOException  e ) {
	   			
	   		}
	   
			for (int i = 0; i < sl2.getLineCount();i++){			
				if ( sl2.getLineWidth(i)  > max_width) {
					max_width = sl2.getLineWidth(i); 
				}
			}
			
			
			// This invisible entry has reload and replace_texture set, marking location.png for
			// reloading under ServiceID location_seed.
			BitmapTexture new_texture = new BitmapTexture(null,"");
			
			new_texture.color = new float[]{0.9f,0.9f,0.9f,0.9f};
			new_texture.mode = 5;
			new_texture.z_order = 2;
			new_texture.visible = false;
			new_texture.reload = true;
			new_texture.texture_index = 0;
			new_texture.resource_file = false;
			new_texture.replace_texture = true;		
			new_texture.filename = "location.png";
			new_texture.ServiceID = "location_seed";
			new_texture.touch_filtered = false;
					
			bitmap_list.add(new_texture);
			
			
			// The visible locality texture maps exactly the drawn locality line: min_start, y
			// 1200, the widest line width and the layout height.
			new_texture = new BitmapTexture(null,"");
			
			new_texture.s_x = min_start;
			new_texture.s_y = (400 + 800 );
			new_texture.s_w = max_width;
			new_texture.s_h = sl2.getHeight();
			new_texture.color = new float[]{0.9f,0.9f,0.9f,0.9f};
			new_texture.mode = 5;
			new_texture.z_order = 2;	
			new_texture.visible = true;
			new_texture.texture_index = 0;
			new_texture.resource_file = false;
			new_texture.replace_texture = false;		
			new_texture.filename = "location.png";
			new_texture.ServiceID = "location";
			new_texture.touch_filtered = false;
					
			bitmap_list.add(new_texture);
		} catch (JSONException e) {
			
		}
	}

	public float yy_offset = 0;
	public boolean inner_label_ontop = false;
	public float[] theme_color = null;
	public float[] theme_color2 = null;
	public float[] solat_time_color = new float[]{0.85f,0.85f,0.0f,0.95f};
	public float[] solat_type_color = new float[]{0.0f,0.95f,0.15f,0.28f};
	public float[] hour_color = null,minute_color = null,second_color = null;
	
	public float[] fore_color = null;
	public float second_pixel;
	public float minute_pixel;
	public float hour_pixel;
	public boolean doSnapshot = false;
	
	/**
	 * Reads the stored theme and adds textures for the clock label and the second, minute and hour
	 * hands. Each uses rectangles from the theme when its *_w value is present and non-zero,
	 * otherwise hidden mode-3 fallbacks. Theme colours are converted to RGBA floats, and the
	 * clock_theme preference is set.
	 */
	public void set_clock_theme(){
		
		inner_label_ontop = false;
		String dd = mOpenHelper.get_meta_data("clock_theme", "theme_data");
	    
		MixedArray dat = null;
		
		BitmapTexture new_texture = null;
		
		if ( dd.length() > 0 ){
			if ( dd.length() > 0 ){
				dat = Pherialize.unserialize(dd).toArray();
			}
		}
				

		// An empty stored value leaves dat null, and the method returns before adding any texture
		// or touching colours.
		if ( dat == null ) {
			Log.d("clock_theme","theme:null");
			return;
		}

		boolean data_exist = true;					
		// A width key that is missing or 0 counts as no data, e.g. source_w 0 selects the hidden
		// fallback label.
		if ( dat.containsKey("source_w") && dat.getFloat("source_w") != 0 ) data_exist = true; else data_exist = false;				
		Log.d("clock_theme","...11");

		if  ( !data_exist ){				
			Log.d("clock_theme","...12");

			// The fallback label points at the clock-face area of location.png starting at y 500
			// and stays invisible.
			new_texture = new BitmapTexture(null,"");
			new_texture.s_x = 0;
			new_texture.s_y = 400+100;
			new_texture.s_w = 400;
			new_texture.s_h = 400;			
						
			new_texture.color2 = new float[]{0.0f,0.75f,1.0f,1.0f};								
			new_texture.mode = 5;
			new_texture.texture_index = 0;
			new_texture.resource_file = false;
			
			new_texture.filename = "location.png";
			new_texture.ServiceID = "clock_label";
									
			new_texture.z_order = 1;
							
			new_texture.vert_mirror = prefAntiClockWise;
	
			new_texture.visible = false;
			bitmap_list.add(new_texture);
		}else{
			
			// With inner_label_ontop the label becomes clock_frame at z_order 0; otherwise it
			// keeps the clock_label id, z_order 1 and mirrors with the anticlockwise setting.
			if ( dat.containsKey("inner_label_ontop")) inner_label_ontop = dat.getBoolean("inner_label_ontop");
			
			boolean old_label_ontop = inner_label_ontop;
			new_texture = new BitmapTexture(null,"");
			new_texture.s_x = dat.getFloat("source_x");
			new_texture.s_y = dat.getFloat("source_y");
			new_texture.s_w = dat.getFloat("source_w");
			new_texture.s_h = dat.getFloat("source_h");			
			new_texture.color = new float[]{1.0f,1.0f,1.0f,1.0f};

			new_texture.resource_file = false;					
			
			
			new_texture.filename = "location.png";
			new_texture.ServiceID = "clock_label";
			
			if ( inner_label_ontop == true ){
				new_texture.ServiceID = "clock_frame";
			}else{								
								
				new_texture.vert_mirror = prefAntiClockWise;
				
			}
			
			new_texture.touch_filtered = false;
			new_texture.mode = 5;
			new_texture.visible = true;
			new_texture.texture_index = 0;

			new_texture.z_order = 1;
			if ( inner_label_ontop ){
				new_texture.z_order = 0;
			}			
			
			bitmap_list.add(new_texture);
			// The two assignments leave inner_label_ontop at the theme value read above, which
			// UpdateClock later hands to solatclock.
			inner_label_ontop = false;
			inner_label_ontop = old_label_ontop;
		}
		
		data_exist = true;					
		if ( dat.containsKey("second_w") && dat.getFloat("second_w") != 0 ) data_exist = true; else data_exist = false;				
		
		if  ( !data_exist ){				
			new_texture = new BitmapTexture(null,"");
			
			new_texture.s_x = 618;
			new_texture.s_y = 200+199;
			new_texture.s_w = 23;
			new_texture.s_h = 193;
			new_texture.color = new float[]{1.0f,0.5f,0.0f,0.5f};
			new_texture.mode = 3;
			new_texture.texture_index = 0;
										
			new_texture.z_order = 5;
			new_texture.ServiceID = "second";
			new_texture.visible = false;
			// Without theme hands the pixel values fall back to 55, 150 and 84, the same values
			// init_texture sets with its default hand textures.
			second_pixel = 193-138;				
			bitmap_list.add(new_texture);
		}else{
			new_texture = new BitmapTexture(null,"");

			new_texture.s_x = dat.getFloat("second_x");
			new_texture.s_y = dat.getFloat("second_y");
			new_texture.s_w = dat.getFloat("second_w");
			new_texture.s_h = dat.getFloat("second_h");					
			new_texture.color = new float[]{1.0f,1.0f,1.0f,1.0f};

			new_texture.resource_file = false;					
			
			
			new_texture.filename = "location.png";
			
			new_texture.ServiceID = "second";	
			new_texture.touch_filtered = false;
						
			new_texture.mode = 5;
			new_texture.visible = true;
			new_texture.texture_index = 0;					
			
			new_texture.z_order = 5;
							
			// With theme hands the pixel values come from second_p, minute_p and hour_p in the
			// stored array.
			second_pixel = dat.getFloat("second_p");
			
			bitmap_list.add(new_texture);					
		}				
		
		data_exist = true;					
		if ( dat.containsKey("minute_w") && dat.getFloat("minute_w") != 0 ) data_exist = true; else data_exist = false;				
		
		if  ( !data_exist ){				
			
			new_texture = new BitmapTexture(null,"");
			new_texture.s_x = 728;
			new_texture.s_y = 83;
			new_texture.s_w = 68;
			new_texture.s_h = 515;
			new_texture.color = new float[]{1.0f,0.85f,0.0f,0.75f};
			new_texture.mode = 3;
			new_texture.texture_index=0;
			new_texture.z_order=4;
			new_texture.ServiceID="minute";
			new_texture.visible = false;
			minute_pixel = 565 - 415;
				
			bitmap_list.add(new_texture);
		}else{
			new_texture = new BitmapTexture(null,"");

			new_texture.s_x = dat.getFloat("minute_x");
			new_texture.s_y = dat.getFloat("minute_y");
			new_texture.s_w = dat.getFloat("minute_w");
			new_texture.s_h = dat.getFloat("minute_h");					
			new_texture.color = new float[]{1.0f,1.0f,1.0f,1.0f};

			new_texture.resource_file = false;					
			
			
			new_texture.filename = "location.png";			
			new_texture.ServiceID = "minute";
			new_texture.touch_filtered = false;
			
						
			new_texture.mode = 5;
			new_texture.visible = true;
			new_texture.texture_index = 0;					
			
			new_texture.z_order = 4;
							
			minute_pixel = dat.getFloat("minute_p");
			
			bitmap_list.add(new_texture);					
		}		
		
		
		data_exist = true;					
		if ( dat.containsKey("hour_w") && dat.getFloat("hour_w") != 0 ) data_exist = true; else data_exist = false;				
				
		if  ( data_exist == false){
			new_texture = new BitmapTexture(null,"");
			new_texture.s_x = 329;
			new_texture.s_y = 3;
			new_texture.s_w = 154;
			new_texture.s_h = 362;
			new_texture.color = new float[]{1.0f,0.75f,0.0f,0.75f};
			new_texture.mode = 3;
			new_texture.texture_index = 0;
			new_texture.z_order = 3;
			new_texture.ServiceID = "hour";
			new_texture.visible = false;
			hour_pixel = 84;
			bitmap_list.add(new_texture);
		}else{
			new_texture = new BitmapTexture(null,"");

			new_texture.s_x = dat.getFloat("hour_x");
			new_texture.s_y = dat.getFloat("hour_y");
			new_texture.s_w = dat.getFloat("hour_w");
			new_texture.s_h = dat.getFloat("hour_h");					
			new_texture.color = new float[]{1.0f,1.0f,1.0f,1.0f};

			new_texture.resource_file = false;					
			
			
			new_texture.filename = "location.png";			
			new_texture.ServiceID = "hour";
			new_texture.touch_filtered = false;
			
						
			new_texture.mode = 5;
			new_texture.visible = true;
			new_texture.texture_index = 0;					
			
			new_texture.z_order = 3;
						
			hour_pixel = dat.getFloat("hour_p");
			
			bitmap_list.add(new_texture);					
		}		
		
		
		// Default foreground is {219, 255, 219} / 255, about {0.859, 1.0, 0.859, 1.0}, unless the
		// theme supplies fore_color.
		fore_color = new float[]{219/255.0f,255/255.0f,219/255.0f,1.0f};
		
		// The two background colours return to null when the theme lacks them, while
		// solat_time_color, solat_type_color and the hand colours keep their earlier values.
		theme_color = null;
		if ( dat.containsKey("backgnd_color")){
			String ss_color = dat.getString("backgnd_color");
			// Color.parseColor takes #RRGGBB or #AARRGGBB and throws IllegalArgumentException
			// otherwise; "#80FF0000" gives {1.0, 0.0, 0.0, 0.502}.
			int color = Color.parseColor(ss_color);		
			theme_color = new float[4];
			theme_color[0] = Color.red(color)/255.0f;
			theme_color[1] = Color.green(color)/255.0f;
			theme_color[2] = Color.blue(color)/255.0f;
			theme_color[3] = Color.alpha(color)/255.0f;
		}
		
		theme_color2 = null;
		if ( dat.containsKey("backgnd_color2")){
			String ss_color = dat.getString("backgnd_color2");
			int color = Color.parseColor(ss_color);		
			theme_color2 = new float[4];
			theme_color2[0] = Color.red(color)/255.0f;
			theme_color2[1] = Color.green(color)/255.0f;
			theme_color2[2] = Color.blue(color)/255.0f;
			theme_color2[3] = Color.alpha(color)/255.0f;
		}
		
		if ( dat.containsKey("solat_time_color")){
			String ss_color = dat.getString("solat_time_color");
			int color = Color.parseColor(ss_color);		
			solat_time_color = new float[4];
			solat_time_color[0] = Color.red(color)/255.0f;
			solat_time_color[1] = Color.green(color)/255.0f;
			solat_time_color[2] = Color.blue(color)/255.0f;
			solat_time_color[3] = Color.alpha(color)/255.0f;
		}
		
		if ( dat.containsKey("solat_type_color")){
			String ss_color = dat.getString("solat_type_color");
			int color = Color.parseColor(ss_color);		
			solat_type_color = new float[4];
			solat_type_color[0] = Color.red(color)/255.0f;
			solat_type_color[1] = Color.green(color)/255.0f;
			solat_type_color[2] = Color.blue(color)/255.0f;
			solat_type_color[3] = Color.alpha(color)/255.0f;
		}
		
		
		if ( dat.containsKey("fore_color")){
			String ss_color = dat.getString("fore_color");
			int color = Color.parseColor(ss_color);		
			fore_color = new float[4];
			fore_color[0] = Color.red(color)/255.0f;
			fore_color[1] = Color.green(color)/255.0f;
			fore_color[2] = Color.blue(color)/255.0f;
			fore_color[3] = Color.alpha(color)/255.0f;
		}
		
		if ( dat.containsKey("hour_color")){
			String ss_color = dat.getString("hour_color");
			int color = Color.parseColor(ss_color);		
			hour_color = new float[4];
			hour_color[0] = Color.red(color)/255.0f;
			hour_color[1] = Color.green(color)/255.0f;
			hour_color[2] = Color.blue(color)/255.0f;
			hour_color[3] = Color.alpha(color)/255.0f;
		}
		
		if ( dat.containsKey("minute_color")){
			String ss_color = dat.getString("minute_color");
			int color = Color.parseColor(ss_color);		
			minute_color = new float[4];
			minute_color[0] = Color.red(color)/255.0f;
			minute_color[1] = Color.green(color)/255.0f;
			minute_color[2] = Color.blue(color)/255.0f;
			minute_color[3] = Color.alpha(color)/255.0f;
		}
		
		if ( dat.containsKey("second_color")){
			String ss_color = dat.getString("second_color");
			int color = Color.parseColor(ss_color);		
			second_color = new float[4];
			second_color[0] = Color.red(color)/255.0f;
			second_color[1] = Color.green(color)/255.0f;
			second_color[2] = Color.blue(color)/255.0f;
			second_color[3] = Color.alpha(color)/255.0f;
		}
		
		// Saving clock_theme as true makes init_texture call set_clock_theme directly the next
		// time instead of posting message 308.
		clock_theme_enabled = true;
		SharedPreferences SP1 = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
		
		SharedPreferences.Editor SPE = SP1.edit();
	
		
		if ( !clock_theme_enabled){
			SPE.putBoolean("clock_theme",false);

		}else{
			SPE.putBoolean("clock_theme",true);
		}
		
		SPE.commit();
	}
	
	/**
	 * Dim grey RGBA, the same value used for disabled notify icons, copied to solatclock on every
	 * UpdateClock call.
	 */
	public float[] next_notification_status = new float[] {0.45f,0.45f,0.45f,0.45f};
	
	/**
	 * Builds the atlas with gen_Location and then adds every texture and text object the clock
	 * uses. Most button textures share the 23,129,205,192 rectangle with mode 3 and no filename,
	 * while atlas regions use mode 5 with location.png. Text objects are added only when
	 * tm_created is true.
	 */
	@Override
	protected void init_texture() {
		
		SharedPreferences SP1 = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
		
		// Must run first: the textures below refer to regions of location.png, and
		// setup_solat_type reads the draw_param it stores.
		gen_Location();
		
		BitmapTexture new_texture;
		new_texture = new BitmapTexture(null,"");
		
		new_texture.s_x = 501;
		new_texture.s_y = 1;
		new_texture.s_w = 398;
		new_texture.s_h = 398;
				
		new_texture.color2 = new float[]{0.0f,0.75f,1.0f,1.0f};		
		
		new_texture.mode = 5;
		new_texture.texture_index = 0;
		new_texture.resource_file = false;
		
		new_texture.filename = "location.png";
		new_texture.ServiceID = "clock_label_small";
				
		// Both clock-label entries map the same 501,1,398,398 region; only clock_label mirrors
		// with prefAntiClockWise.
		int index = 1;
				
		new_texture.z_order = index;
		
		new_texture.visible = false;
		bitmap_list.add(new_texture);
		
		
		new_texture = new BitmapTexture(null,"");
		
		new_texture.s_x = 501;
		new_texture.s_y = 1;
		new_texture.s_w = 398;
		new_texture.s_h = 398;
				
		new_texture.color2 = new float[]{0.0f,0.75f,1.0f,1.0f};		
		
		new_texture.mode = 5;
		new_texture.texture_index = 0;
		new_texture.resource_file = false;
		
		new_texture.filename = "location.png";
		new_texture.ServiceID = "clock_label";
				
		index = 1;
				
		new_texture.z_order = index;
		
		new_texture.visible = false;
		new_texture.vert_mirror = prefAntiClockWise;
		bitmap_list.add(new_texture);
		
		
		
		new_texture = new BitmapTexture(null,"");
		
		new_texture.s_x = 0;
		new_texture.s_y = 400;
		new_texture.s_w = 400;
		new_texture.s_h = 400;	
		// The second set of assignments wins, so clock_frame maps 400,800,400,400, where
		// gen_Location drew the frame crop.
		new_texture.s_x = 400;
		new_texture.s_y = 800;
		new_texture.s_w = 400;
		new_texture.s_h = 400;
		
		new_texture.color = new float[]{0.75f,0.75f,0.75f,0.75f};
		new_texture.color2 = new float[]{0.95f,0.95f,0.0f,0.45f};
		new_texture.mode = 5;
		
		new_texture.z_order = 2;
		new_texture.visible = false;
		new_texture.texture_index = 0;
		new_texture.priority = 0;
		new_texture.resource_file = false;
		
		new_texture.filename = "location.png";
		new_texture.ServiceID = "clock_frame";
		new_texture.angle = 0.0f;	
		
		bitmap_list.add(new_texture);
		
		
		new_texture = new BitmapTexture(null,"");
		
		new_texture.s_x = 901;
		new_texture.s_y = 0;
		new_texture.s_w = 180;
		new_texture.s_h = 180;
					
		new_texture.color = new float[]{1.0f,1.0f,1.0f,1.0f};
		new_texture.color2 = new float[]{1.0f,1.0f,1.0f,1.0f};
		new_texture.mode = 5;
		new_texture.texture_index = 0;
		new_texture.z_order = 3;
		new_texture.visible = true;
		new_texture.ServiceID = "quran_icon";
		new_texture.touch_filtered = true;
		new_texture.resource_file = false;
		
		new_texture.filename = "location.png";
		bitmap_list.add(new_texture);

		new_texture = new BitmapTexture(null,"");
		
		// The qiblat icon has mode 3 and no filename, so unlike the atlas entries it takes its
		// rectangle from a different source.
		new_texture.s_x = 650;
		new_texture.s_y = 400 ;
		new_texture.s_w = 55;
		new_texture.s_h = 84;
		
		
		new_texture.color = new float[]{1.0f,1.0f,1.0f,1.0f};
		new_texture.mode = 3;
		new_texture.texture_index = 0;
		new_texture.z_order = 3;
	
		new_texture.visible = true;			
		new_texture.touch_filtered = true;
		new_texture.ServiceID = "qiblat_icon";
		
		bitmap_list.add(new_texture);
		// The action ball and its label are created only when the constructor was given
		// action_ball_enabled true.
		if ( action_ball_enabled ){
			new_texture = new BitmapTexture(null,"");
			
			new_texture.s_x = 23;
			new_texture.s_y = 129;
			new_texture.s_w = 205;
			new_texture.s_h = 192;
			
			
			new_texture.color = new float[]{0.0f,0.75f,0.0f,0.65f};
			new_texture.mode = 3;
			new_texture.texture_index = 0;
			
			new_texture.z_order = 3;
			new_texture.visible = true;
			new_texture.ServiceID = "action_ball";
			new_texture.touch_filtered = true;				
			bitmap_list.add(new_texture);

			if (tm_created){
				TextObject new_tm = new TextObject("",new float[]{1.0f,1.0f,1.0f,1.0f});
				new_tm.z_order = 4;
				new_tm.visible = true;
				tm.addText("action_ball_label", new_tm);
			}
		}
		
		
		new_texture = new BitmapTexture(null,"");
		
		new_texture.s_x = 23;
		new_texture.s_y = 129;
		new_texture.s_w = 205;
		new_texture.s_h = 192;
		new_texture.color = new float[]{0.0f,0.0f,1.0f,0.85f};
		new_texture.mode = 3;
		new_texture.texture_index = 0;
		new_texture.z_order = 3;
		new_texture.visible = false;			
		new_texture.ServiceID = "silent_mode";
		new_texture.touch_filtered = false;
		bitmap_list.add(new_texture);
		if (tm_created){
			TextObject new_tm = new TextObject("Silent Mode",new float[]{1.0f,1.0f,0.0f,1.0f});
			new_tm.z_order = 4;
			new_tm.visible = false;
			tm.addText("silent_mode_label", new_tm);
			
			new_tm = new TextObject("",new float[]{1.0f,1.0f,1.0f,1.0f});
			new_tm.z_order = 4;
			new_tm.visible = false;
			tm.addText("silent_mode_lapse", new_tm);

		}
		
		
		// Only the last rectangle counts: 5,405,390,390, the background crop at (0,400) inset by 5
		// px on each side.
		new_texture = new BitmapTexture(null,"");
		
		new_texture.s_x = 0;
		new_texture.s_y = 0;
		new_texture.s_w = 800;
		new_texture.s_h = 800;
		
		
		new_texture.s_x = 23;
		new_texture.s_y = 129;
		new_texture.s_w = 205;
		new_texture.s_h = 192;
		
		new_texture.color = new float[]{0.23f,0.23f,0.23f,0.68f};
		new_texture.color2 = new float[]{0.0f,0.25f,0.95f,0.88f};
		new_texture.mode = 5;
		
		new_texture.s_x = 5 ;
		new_texture.s_y = (400+5);
		new_texture.s_w = (400-10);
		new_texture.s_h = (400-10);
		
		new_texture.resource_file = false;
		
		new_texture.filename = "location.png";
		
		new_texture.z_order = -1;
		new_texture.texture_index=0;
		
		new_texture.visible = false;
		new_texture.ServiceID = "clock_backgnd";
		new_texture.angle = 0.0f;	
		bitmap_list.add(new_texture);
		
		
	    new_texture = new BitmapTexture(null,"");
				
		new_texture.s_x = 23;
		new_texture.s_y = 129;
		new_texture.s_w = 205;
		new_texture.s_h = 192;
		
		new_texture.mode = 3;
		new_texture.texture_index = 0;
		new_texture.visible = false;
		new_texture.z_order = 3;
		new_texture.ServiceID = "clock_backgnd2";	
		bitmap_list.add(new_texture);
		

		new_texture = new BitmapTexture(null,"");
		new_texture.color = new float[]{1.0f,1.0f,1.0f,1.0f};
		new_texture.color2 = new float[]{1.0f,1.0f,1.0f,1.0f};
		new_texture.mode = 5;
		new_texture.s_x = 0 ;
		new_texture.s_y = 800;
		new_texture.s_w = (400);
		new_texture.s_h = (400);			
		new_texture.resource_file = false;			
		new_texture.filename = "location.png";			
		new_texture.z_order = 4;
		new_texture.texture_index=0;
		new_texture.visible = false;
		new_texture.ServiceID = "circle_location";
		bitmap_list.add(new_texture);

		
		new_texture = new BitmapTexture(null,"");
		
		new_texture.s_x = 23;
		new_texture.s_y = 129;
		new_texture.s_w = 205;
		new_texture.s_h = 192;

		// Notify icons use one convention: bright {1,1,1,0.75} with display_mode 1 when enabled,
		// grey {0.45,...} when not. reset_param later rewrites only display_mode.
		if ( bZohorEarlyNotify == true ){
			new_texture.color = new float[]{1.0f,1.0f,1.0f,0.75f};
			new_texture.display_mode = 1;
		}else{
			new_texture.color = new float[]{0.45f,0.45f,0.45f,0.45f};
		}

		new_texture.mode = 3;
		new_texture.texture_index = 0;
		new_texture.visible = false;
		new_texture.z_order = 3;
		new_texture.ServiceID = "zohor_pre_notify";				
		bitmap_list.add(new_texture);

		
		//===========================================Zohor Notify======================
		new_texture = new BitmapTexture(null,"");
		
		new_texture.s_x = 23;
		new_texture.s_y = 129;
		new_texture.s_w = 205;
		new_texture.s_h = 192;				
		new_texture.visible = false;

		if ( bZohorNotify == true ){
			new_texture.color = new float[]{1.0f,1.0f,1.0f,0.75f};
			new_texture.display_mode = 1;
		}else{
			new_texture.color = new float[]{0.45f,0.45f,0.45f,0.45f};
		}

		new_texture.mode = 3;
		new_texture.texture_index = 0;								
		new_texture.z_order = 3;
		new_texture.ServiceID = "zohor_notify";				
		bitmap_list.add(new_texture);
		
		
		new_texture = new BitmapTexture(null,"");
						
		new_texture.s_x = 501;
		new_texture.s_y = 1;
		new_texture.s_w = 398;
		new_texture.s_h = 398;
		
		new_texture.color = new float[]{1.0f,1.0f,1.0f,1.0f};
		
		new_texture.mode = 5;
		new_texture.visible = false; 				
		
		new_texture.texture_index = 0;
		new_texture.ServiceID = "zohor";
		new_texture.resource_file = false;
		
		new_texture.filename = "location.png";
						
		// The Zohor prayer texture turns on if either the main or the early notification is on,
		// the same rule reset_param applies.
		if ( bZohorNotify == true ){
			new_texture.display_mode = 1;
		}else if ( bZohorEarlyNotify == true ){
			new_texture.display_mode = 1;
		}
		
		new_texture.z_order = 2;
		new_texture.touch_filtered = false;				
		bitmap_list.add(new_texture);
		
		if ( tm_created ){
			TextObject new_tm = new TextObject("00:00",new float[]{0.85f,0.85f,0.85f,0.95f});
			new_tm.z_order = 3;
			tm.addText("zohor_value", new_tm);
		}

		
		new_texture = new BitmapTexture(null,"");
		
		new_texture.s_x = 23;
		new_texture.s_y = 129;
		new_texture.s_w = 205;
		new_texture.s_h = 192;
		
		if ( bDhuhaNotify == true ){
			new_texture.color = new float[]{1.0f,1.0f,1.0f,0.75f};
			new_texture.display_mode = 1;
		}else{
			new_texture.color = new float[]{0.45f,0.45f,0.45f,0.45f};
		}						
		
		new_texture.visible = false;
		
		new_texture.mode = 3;
		new_texture.texture_index = 0;
		new_texture.z_order = 3;
		new_texture.ServiceID = "dhuha_notify";
		new_texture.visible = false;
		bitmap_list.add(new_texture);

		
		new_texture = new BitmapTexture(null,"");
						
		new_texture.s_x = 501;
		new_texture.s_y = 1;
		new_texture.s_w = 398;
		new_texture.s_h = 398;
		
		new_texture.color = new float[]{1.0f,1.0f,1.0f,1.0f};
		
		new_texture.mode = 5;
		new_texture.texture_index = 0;
		new_texture.ServiceID = "dhuha";
		new_texture.resource_file = false;
		
		new_texture.filename = "location.png";
		new_texture.z_order = 2;
		// max_mode 1 appears only on entries without an early-notify variant: dhuha, syuruk, sahur
		// and tahajud.
		new_texture.max_mode = 1;
		
		if ( bDhuhaNotify == true ){
			new_texture.display_mode = 1;
		}
		
		new_texture.touch_filtered = false;
		new_texture.visible = false;
		bitmap_list.add(new_texture);

		if ( tm_created ){
			TextObject new_tm = new TextObject("00:00",new float[]{0.85f,0.85f,0.85f,0.95f});
			new_tm.z_order = 3;
			tm.addText("dhuha_value", new_tm);
		}
		
		//===========================================================================
		
		new_texture = new BitmapTexture(null,"");
		
		new_texture.s_x = 23;
		new_texture.s_y = 129;
		new_texture.s_w = 205;
		new_texture.s_h = 192;
		
		if ( bSyurukNotify == true ){
			new_texture.color = new float[]{1.0f,1.0f,1.0f,0.75f};
			new_texture.display_mode = 1;
		}else{
			new_texture.color = new float[]{0.45f,0.45f,0.45f,0.45f};
		}
			
		new_texture.mode = 3;
		new_texture.texture_index = 0;
		new_texture.z_order = 3;
		new_texture.visible = false;
		new_texture.ServiceID = "syuruk_notify";	
		bitmap_list.add(new_texture);
		
		
		new_texture = new BitmapTexture(null,"");
						
		new_texture.s_x = 501;
		new_texture.s_y = 1;
		new_texture.s_w = 398;
		new_texture.s_h = 398;
		
		new_texture.color = new float[]{1.0f,1.0f,1.0f,1.0f};
		
		new_texture.mode = 5;
		new_texture.texture_index = 0;
		new_texture.ServiceID = "syuruk";
		new_texture.resource_file = false;
		
		new_texture.filename = "location.png";
		new_texture.z_order = 2;
		new_texture.max_mode = 1;
		
		new_texture.visible = false;
		if ( bSyurukNotify == true ){
			new_texture.display_mode = 1;
		}
		
		new_texture.touch_filtered = false;
		
		bitmap_list.add(new_texture);

		if ( tm_created ){
			TextObject new_tm = new TextObject("00:00",new float[]{0.85f,0.85f,0.85f,0.95f});
			new_tm.z_order = 3;
			tm.addText("syuruk_value", new_tm);
		}
		
		//===========================================================================
		
		new_texture = new BitmapTexture(null,"");
		
		new_texture.s_x = 23;
		new_texture.s_y = 129;
		new_texture.s_w = 205;
		new_texture.s_h = 192;
		
		if ( bSubuhEarlyNotify == true ){
			new_texture.color = new float[]{1.0f,1.0f,1.0f,0.75f};
			new_texture.display_mode = 1;
		}else{
			new_texture.color = new float[]{0.45f,0.45f,0.45f,0.45f};
		}
		
		new_texture.mode = 3;
		new_texture.texture_index = 0;
		new_texture.z_order = 3;				
		new_texture.visible = false;
		new_texture.ServiceID = "fajr_pre_notify";
		bitmap_list.add(new_texture);
		
		
		new_texture = new BitmapTexture(null,"");
		
		new_texture.s_x = 23;
		new_texture.s_y = 129;
		new_texture.s_w = 205;
		new_texture.s_h = 192;
		
		if ( bSubuhNotify == true ){
			new_texture.color = new float[]{1.0f,1.0f,1.0f,0.75f};
			new_texture.display_mode = 1;
		}else{
			new_texture.color = new float[]{0.45f,0.45f,0.45f,0.45f}; 
		}
		new_texture.mode = 3;
		new_texture.texture_index = 0;
		new_texture.z_order = 3;
		new_texture.visible = false;
		new_texture.ServiceID = "fajr_notify";	
		bitmap_list.add(new_texture);

		
		new_texture = new BitmapTexture(null,"");
						
		new_texture.s_x = 501;
		new_texture.s_y = 1;
		new_texture.s_w = 398;
		new_texture.s_h = 398;
		
		new_texture.color = new float[]{1.0f,1.0f,1.0f,1.0f};
		
		new_texture.mode = 5;
		new_texture.texture_index = 0;
		new_texture.ServiceID = "fajr";
		new_texture.resource_file = false;
		
		new_texture.filename = "location.png";
		if ( bSubuhNotify == true ){
			new_texture.display_mode = 1;
		}else if ( bSubuhEarlyNotify == true ){
			new_texture.display_mode = 1;
		}
		
		new_texture.z_order = 2;
		new_texture.touch_filtered = false;
		new_texture.visible = false;
		bitmap_list.add(new_texture);

		if ( tm_created ){
			TextObject new_tm = new TextObject("00:00",new float[]{0.85f,0.85f,0.85f,0.95f});
			new_tm.z_order = 3;
			tm.addText("fajr_value", new_tm);
		}
		
		//=========================================================
		
		new_texture = new BitmapTexture(null,"");
		
		new_texture.s_x = 23;
		new_texture.s_y = 129;
		new_texture.s_w = 205;
		new_texture.s_h = 192;
		
		if ( bSahurNotify == true ){
			new_texture.color = new float[]{1.0f,1.0f,1.0f,0.75f};
			new_texture.display_mode = 1;
		}else{
			new_texture.color = new float[]{0.45f,0.45f,0.45f,0.45f}; 
		}
		
		new_texture.mode = 3;
		new_texture.texture_index = 0;
		new_texture.z_order = 3;
		
		new_texture.visible = false;
		new_texture.ServiceID = "sahur_notify";	
		bitmap_list.add(new_texture);
		
		
		new_texture = new BitmapTexture(null,"");
						
		new_texture.s_x = 501;
		new_texture.s_y = 1;
		new_texture.s_w = 398;
		new_texture.s_h = 398;
		
		new_texture.color = new float[]{1.0f,1.0f,1.0f,1.0f};
		
		new_texture.mode = 5;
		new_texture.texture_index = 0;
		new_texture.ServiceID = "sahur";
		new_texture.resource_file = false;
		
		new_texture.filename = "location.png";
		new_texture.z_order = 2;
		new_texture.max_mode = 1;
		
		new_texture.visible = false;
		if ( bSahurNotify == true ){
			new_texture.display_mode = 1;
		}
		
		new_texture.touch_filtered = false;
						
		bitmap_list.add(new_texture);

		if ( tm_created ){
			TextObject new_tm = new TextObject("00:00",new float[]{0.85f,0.85f,0.85f,0.95f});
			new_tm.z_order = 3;
			tm.addText("sahur_value", new_tm);
		}
		
		//=========================================================
		
		new_texture = new BitmapTexture(null,"");
		
		new_texture.s_x = 23;
		new_texture.s_y = 129;
		new_texture.s_w = 205;
		new_texture.s_h = 192;
		
		if ( bTahajjudNotify == true ){
			new_texture.color = new float[]{1.0f,1.0f,1.0f,0.75f};
			new_texture.display_mode = 1;
		}else{
			new_texture.color = new float[]{0.45f,0.45f,0.45f,0.45f};
		}
		
		new_texture.mode = 3;
		new_texture.texture_index = 0;
		new_texture.z_order = 3;
		new_texture.ServiceID = "tahajud_notify";
		new_texture.visible = false;
		bitmap_list.add(new_texture);
		
		new_texture = new BitmapTexture(null,"");
						
		new_texture.s_x = 501;
		new_texture.s_y = 1;
		new_texture.s_w = 398;
		new_texture.s_h = 398;
		
		new_texture.color = new float[]{1.0f,1.0f,1.0f,1.0f};
		
		new_texture.mode = 5;
		new_texture.texture_index = 0;
		if ( bTahajjudNotify == true ){
			new_texture.display_mode = 1;
		}
		
		new_texture.ServiceID = "tahajud";
		new_texture.resource_file = false;
		
		new_texture.filename = "location.png";
		new_texture.z_order = 2;
		new_texture.max_mode = 1;
		new_texture.visible = false;	
		new_texture.touch_filtered = false;
		bitmap_list.add(new_texture);

		// Called here, between the tahajud and isyak entries, so the per-prayer label and colour
		// textures land at this point in bitmap_list.
		setup_solat_type();
		
		if ( tm_created ){
			TextObject new_tm = new TextObject("00:00",new float[]{0.85f,0.85f,0.85f,0.95f});
			new_tm.z_order = 3;
			tm.addText("tahajud_value", new_tm);
		}
		
		//============================================================
		
		new_texture = new BitmapTexture(null,"");
		
		new_texture.s_x = 23;
		new_texture.s_y = 129;
		new_texture.s_w = 205;
		new_texture.s_h = 192;
		
		if ( bIsyakEarlyNotify == true ){
			new_texture.color = new float[]{1.0f,1.0f,1.0f,0.75f};
			new_texture.display_mode = 1;
		}else{
			new_texture.color = new float[]{0.45f,0.45f,0.45f,0.45f};
		}
		
		new_texture.mode = 3;
		new_texture.texture_index = 0;
		new_texture.z_order = 3;
		new_texture.ServiceID = "isyak_pre_notify";	
		new_texture.visible = false;
		bitmap_list.add(new_texture);
		
		
		new_texture = new BitmapTexture(null,"");
		
		new_texture.s_x = 23;
		new_texture.s_y = 129;
		new_texture.s_w = 205;
		new_texture.s_h = 192;
		
		if ( bIsyakNotify == true ){
			new_texture.color = new float[]{1.0f,1.0f,1.0f,0.75f};
			new_texture.display_mode = 1;
		}else{
			new_texture.color = new float[]{0.45f,0.45f,0.45f,0.45f}; 
		}
		new_texture.mode = 3;
		new_texture.texture_index = 0;
		new_texture.z_order = 3;
		new_texture.ServiceID = "isyak_notify";
		new_texture.visible = false;
		bitmap_list.add(new_texture);

		
		new_texture = new BitmapTexture(null,"");
						
		new_texture.s_x = 501;
		new_texture.s_y = 1;
		new_texture.s_w = 398;
		new_texture.s_h = 398;
		
		new_texture.color = new float[]{1.0f,1.0f,1.0f,1.0f};
		
		new_texture.mode = 5;
		new_texture.texture_index = 0;
		new_texture.resource_file = false;
		
		new_texture.filename = "location.png";
		new_texture.ServiceID = "isyak";
		new_texture.z_order = 2;
		// Two separate ifs, but the result matches the else-if form used for the other prayers:
		// display_mode is 1 when either flag is set.
		if ( bIsyakNotify == true ){
			new_texture.display_mode = 1;
		}
		if ( bIsyakEarlyNotify == true ){
			new_texture.display_mode = 1;
		}
		new_texture.visible = false;
		
		new_texture.touch_filtered = false;
		bitmap_list.add(new_texture);

		if ( tm_created ){
			TextObject new_tm = new TextObject("00:00",new float[]{0.85f,0.85f,0.85f,0.95f});
			new_tm.z_order = 3;
			tm.addText("isyak_value", new_tm);
		}
		
		//============================================================
		
		new_texture = new BitmapTexture(null,"");
		
		new_texture.s_x = 23;
		new_texture.s_y = 129;
		new_texture.s_w = 205;
		new_texture.s_h = 192;
		
		if ( bMaghribEarlyNotify == true ){
			new_texture.color = new float[]{1.0f,1.0f,1.0f,0.75f};
			new_texture.display_mode = 1;
		}else{
			new_texture.color = new float[]{0.45f,0.45f,0.45f,0.45f}; 
		}
		
		new_texture.mode = 3;
		new_texture.texture_index = 0;
		new_texture.z_order = 3;
		new_texture.visible = false;
		new_texture.ServiceID = "maghrib_pre_notify";		
		bitmap_list.add(new_texture);
		
		
		new_texture = new BitmapTexture(null,"");
		
		new_texture.s_x = 23;
		new_texture.s_y = 129;
		new_texture.s_w = 205;
		new_texture.s_h = 192;
		
		if ( bMaghribNotify == true ){
			new_texture.color = new float[]{1.0f,1.0f,1.0f,0.75f};
			new_texture.display_mode = 1;
		}else{
			new_texture.color = new float[]{0.45f,0.45f,0.45f,0.45f}; 
		}
		new_texture.mode = 3;
		new_texture.texture_index = 0;
		new_texture.z_order = 3;
		new_texture.ServiceID = "maghrib_notify";
		new_texture.visible = false;
		bitmap_list.add(new_texture);

		
		new_texture = new BitmapTexture(null,"");
						
		new_texture.s_x = 501;
		new_texture.s_y = 1;
		new_texture.s_w = 398;
		new_texture.s_h = 398;
		
		new_texture.color = new float[]{1.0f,1.0f,1.0f,1.0f};
		
		new_texture.mode = 5;
		new_texture.texture_index = 0;
		new_texture.z_order = 2;
		
		if ( bMaghribNotify == true ){
			new_texture.display_mode = 1;
		}else if ( bMaghribEarlyNotify == true ){
			new_texture.display_mode = 1;
		}
		
		new_texture.ServiceID = "maghrib";
		new_texture.resource_file = false;
		
		new_texture.filename = "location.png";
		new_texture.visible = false;
		new_texture.touch_filtered = false;
		bitmap_list.add(new_texture);

		if ( tm_created ){
			TextObject new_tm = new TextObject("00:00",new float[]{0.85f,0.85f,0.85f,0.95f});
			new_tm.z_order = 3;
			tm.addText("maghrib_value", new_tm);
		}
		
		//=====================================================
		
		new_texture = new BitmapTexture(null,"");
		
		new_texture.s_x = 23;
		new_texture.s_y = 129;
		new_texture.s_w = 205;
		new_texture.s_h = 192;
		
		if ( bAsarEarlyNotify == true ){
			new_texture.color = new float[]{1.0f,1.0f,1.0f,0.75f};
			new_texture.display_mode = 1;
		}else{
			new_texture.color = new float[]{0.45f,0.45f,0.45f,0.45f}; 
		}
		
		new_texture.mode = 3;
		new_texture.texture_index = 0;
		new_texture.z_order = 3;
		new_texture.visible = false;
		new_texture.ServiceID = "asar_pre_notify";
		bitmap_list.add(new_texture);
		
		
		new_texture = new BitmapTexture(null,"");
		
		new_texture.s_x = 23;
		new_texture.s_y = 129;
		new_texture.s_w = 205;
		new_texture.s_h = 192;
		
		if ( bAsarNotify == true ){
			new_texture.color = new float[]{1.0f,1.0f,1.0f,0.75f};
			new_texture.display_mode = 1;
		}else{
			new_texture.color = new float[]{0.45f,0.45f,0.45f,0.45f}; 
		}
		new_texture.mode = 3;
		new_texture.texture_index = 0;
		new_texture.z_order = 3;
		new_texture.ServiceID = "asar_notify";
		new_texture.visible = false;
		bitmap_list.add(new_texture);

		
		new_texture = new BitmapTexture(null,"");
						
		new_texture.s_x = 501;
		new_texture.s_y = 1;
		new_texture.s_w = 398;
		new_texture.s_h = 398;
		
		new_texture.color = new float[]{1.0f,1.0f,1.0f,0.75f};
		new_texture.mode = 5;
		new_texture.texture_index = 0;
		new_texture.ServiceID = "asar";
		new_texture.resource_file = false;
		
		new_texture.filename = "location.png";
		
		if ( bAsarNotify == true ){
			new_texture.display_mode = 1;
		}else if ( bAsarEarlyNotify == true ){
			new_texture.display_mode = 1;
		}
		
		new_texture.z_order = 1;
		new_texture.touch_filtered = false;
		new_texture.visible = false;
		bitmap_list.add(new_texture);

		if ( tm_created ){
			TextObject new_tm = new TextObject("00:00",new float[]{0.85f,0.85f,0.85f,0.95f});
			new_tm.z_order = 3;
			tm.addText("asar_value", new_tm);
		}
		

		// Default hands: hour, minute and second regions with fixed pixel values 84, 150 and 55,
		// all hidden.
		new_texture = new BitmapTexture(null,"");
		
		new_texture.s_x = 329;
		new_texture.s_y = 3;
		new_texture.s_w = 154;
		new_texture.s_h = 362;
		
		new_texture.color = new float[]{1.0f,0.75f,0.0f,0.75f};
		
		new_texture.mode = 3;
		new_texture.texture_index = 0;
		new_texture.z_order = 2;				
		new_texture.ServiceID = "hour";
		new_texture.visible = false;
		bitmap_list.add(new_texture);
		hour_pixel = 84;

		new_texture = new BitmapTexture(null,"");
		
		new_texture.s_x = 728;
		new_texture.s_y = 83;
		new_texture.s_w = 68;
		new_texture.s_h = 515;
		new_texture.color = new float[]{1.0f,0.85f,0.0f,0.75f};
		new_texture.mode = 3;
		new_texture.texture_index = 0;
		new_texture.z_order = 3;
		new_texture.ServiceID = "minute";	
		new_texture.visible = false;
		bitmap_list.add(new_texture);
		minute_pixel = 565 - 415;
		
		new_texture = new BitmapTexture(null,"");
		
		new_texture.s_x = 618;
		new_texture.s_y = 399;
		new_texture.s_w = 23;
		new_texture.s_h = 193;
						
		new_texture.color = new float[]{1.0f,0.5f,0.0f,0.5f};
		
		new_texture.mode = 3;
		new_texture.texture_index = 0;
		new_texture.z_order = 4;	
		new_texture.ServiceID = "second";
		new_texture.visible = false;
		bitmap_list.add(new_texture);
		second_pixel = 193-138;

		new_texture = new BitmapTexture(null,"");
		
		new_texture.s_x = 23;
		new_texture.s_y = 129;
		new_texture.s_w = 205;
		new_texture.s_h = 192;
		
		new_texture.color = new float[]{0.75f,0.75f,0.75f,0.75f};
		
		new_texture.mode = 3;
		new_texture.texture_index = 0;
		new_texture.z_order = 1;
		new_texture.ServiceID = "stop_azan";	
		new_texture.visible = false;
		new_texture.touch_filtered = true;
		bitmap_list.add(new_texture);

		if ( tm_created ){

			TextObject txtObj = new TextObject("STOP",new float[]{0,0,0,1.0f});
			txtObj.z_order = 2;
			txtObj.visible = false;
			tm.addText("azan_stop_label", txtObj);
		}
		
		
		new_texture = new BitmapTexture(null,"");
		
		new_texture.s_x = 23;
		new_texture.s_y = 129;
		new_texture.s_w = 205;
		new_texture.s_h = 192;
		
		new_texture.color = new float[]{0.75f,0.75f,0.75f,0.75f};
		
		new_texture.mode = 3;
		new_texture.texture_index = 0;
		new_texture.z_order = 1;
		new_texture.ServiceID = "lock_setting";	
		new_texture.visible = false;
		new_texture.touch_filtered = true;
		bitmap_list.add(new_texture);

		if ( tm_created ){

			TextObject txtObj = new TextObject("UNLOCK",new float[]{0.15f,0.15f,0.15f,1.0f});
			txtObj.z_order = 2;
			txtObj.visible = true;
			
			// When locked, the label text becomes LOCK and both label and button are dimmed.
			if ( setting_locked == true){
				txtObj.SetText("LOCK");
				txtObj.color = new float[]{0.75f,0.75f,0.75f,0.75f};
				new_texture.color = new float[]{0.45f,0.45f,0.45f,0.75f};
			}
			
			tm.addText("lock_setting_label", txtObj);
		}
		
		
		if ( tm_created ){
			TextObject txtObj = new TextObject("26 Ramadan,1418",new float[]{0.85f,0.85f,0.85f,0.85f});
			txtObj.z_order = 2;
			txtObj.visible = false;
			tm.addText("hijri_cal", txtObj);
		}
		
		new_texture = new BitmapTexture(null,"");
		
		new_texture.s_x = 23;
		new_texture.s_y = 129;
		new_texture.s_w = 205;
		new_texture.s_h = 192;
		
		new_texture.color = new float[]{0.45f,0.45f,0.45f,0.75f};
		
		new_texture.mode = 3;
		new_texture.texture_index = 0;
		new_texture.z_order = 2;
		new_texture.ServiceID = "hour_format";	
		new_texture.visible = false;
		new_texture.touch_filtered = true;
		bitmap_list.add(new_texture);

		if ( tm_created ){

			TextObject txtObj = new TextObject("12",new float[]{0.95f,0.95f,0.95f,0.95f});
			txtObj.z_order = 2;
			txtObj.visible = false;
			
			// The label text follows the hour format: "24" when pref24hrFormat is true, "12"
			// otherwise.
			if ( pref24hrFormat == true )
				txtObj.SetText("24");
			tm.addText("hour_format_label", txtObj);
		}
		
		new_texture = new BitmapTexture(null,"");
		
		new_texture.s_x = 556;
		new_texture.s_y = 200;
		new_texture.s_w = 98;
		new_texture.s_h = 90;
		
		new_texture.color = new float[]{0.75f,0.75f,0.75f,0.75f};
		
		new_texture.mode = 3;
		new_texture.texture_index = 0;
		new_texture.z_order = 2;
		new_texture.ServiceID = "clock_wise";
		new_texture.visible = false;				
		new_texture.touch_filtered = true;	
		// The clockwise button is mirrored when the clock runs clockwise; the next and previous
		// arrows are fixed at unmirrored and mirrored.
		if ( prefAntiClockWise== false ){
			new_texture.vert_mirror = true;									
		}
		bitmap_list.add(new_texture);
		
		new_texture = new BitmapTexture(null,"");
		
		new_texture.s_x = 556;
		new_texture.s_y = 200;
		new_texture.s_w = 98;
		new_texture.s_h = 90;
		
		new_texture.color = new float[]{0.75f,0.75f,0.75f,0.75f};
		
		new_texture.mode = 3;
		new_texture.texture_index = 0;
		new_texture.z_order = 2;
		new_texture.ServiceID = "next_item";
		new_texture.visible = false;				
		new_texture.touch_filtered = true;		
		new_texture.vert_mirror = false;
		bitmap_list.add(new_texture);
		
		new_texture = new BitmapTexture(null,"");
		
		new_texture.s_x = 556;
		new_texture.s_y = 200;
		new_texture.s_w = 98;
		new_texture.s_h = 90;
		
		new_texture.color = new float[]{0.75f,0.75f,0.75f,0.75f};
		
		new_texture.mode = 3;
		new_texture.texture_index = 0;
		new_texture.z_order = 2;
		new_texture.ServiceID = "previous_item";
		new_texture.visible = false;				
		new_texture.touch_filtered = true;		
		new_texture.vert_mirror = true;
		bitmap_list.add(new_texture);

		new_texture = new BitmapTexture(null,"");
		
		new_texture.s_x = 556;
		new_texture.s_y = 200;
		new_texture.s_w = 98;
		new_texture.s_h = 90;
		
		new_texture.color = new float[]{0.75f,0.75f,0.75f,0.95f};
		
		new_texture.mode = 3;
		new_texture.texture_index = 0;
		new_texture.z_order = 4;
		new_texture.ServiceID = "arrow_down";
		new_texture.visible = true;				
		new_texture.touch_filtered = false;				
		bitmap_list.add(new_texture);

		new_texture = new BitmapTexture(null,"");
		
		new_texture.s_x = 6;
		new_texture.s_y = 519;
		new_texture.s_w = 37+30;
		new_texture.s_h = 69;
		
		new_texture.color = new float[]{0.75f,0.75f,0.00f,0.95f};
		
		new_texture.mode = 3;
		new_texture.texture_index = 0;
		new_texture.z_order = 3;
		new_texture.visible = false;
		new_texture.ServiceID = "zikir";	
		new_texture.touch_filtered = true;
		bitmap_list.add(new_texture);
				
		new_texture = new BitmapTexture(null,"");
		
		new_texture.s_x = 252;
		new_texture.s_y = 1;
		new_texture.s_w = 74;
		new_texture.s_h = 74;
		
		new_texture.color = new float[]{1.0f,1.0f,1.0f,1.0f};
		new_texture.color2 = new float[]{0.1f,0.2f,0.9f,0.95f};
		new_texture.mode = 3;
		new_texture.texture_index = 0;
		new_texture.z_order = 3;
		
		
		// The later assignments win: this entry ends as mode 5 at 901,200,90,90 of location.png,
		// where gen_Location drew a 90x90 icon at (900,200).
		new_texture.mode = 5;
		new_texture.s_x = 901;
		new_texture.s_y = 200;
		new_texture.s_w = 90;
		new_texture.s_h = 90;
		
		new_texture.resource_file = false;
		
		new_texture.filename = "location.png";				
		new_texture.visible = false;
		
		new_texture.vert_mirror = disp_mode;
		new_texture.ServiceID = "disp_mode";
		new_texture.touch_filtered = true;
		bitmap_list.add(new_texture);

	    
	    new_texture = new BitmapTexture(null,"");
		
	    new_texture.s_x = 23;
		new_texture.s_y = 129;
		new_texture.s_w = 205;
		new_texture.s_h = 192;
		
	    new_texture.color = new float[]{0.6f,0.6f,0.6f,0.65f};
		new_texture.color2 = new float[]{0.0f,1.0f,0.0f,0.95f};
		new_texture.mode = 3;
		new_texture.z_order = 2;
		new_texture.texture_index = 0;
		new_texture.visible = false;
		new_texture.ServiceID = "zikir_back";
		new_texture.touch_filtered = true;
		bitmap_list.add(new_texture);

		if ( tm_created ){						
			TextObject new_tm = new TextObject("0",new float[]{1.0f,0.5f,0.0f,0.75f});
			new_tm.z_order = 3;
			new_tm.visible = true;
			tm.addText("zikir_count", new_tm);

	    }
	    
	    
	    // Creates 33 hidden bead textures, tasbih_1 through tasbih_33, followed by three level
	    // textures.
	    for (int i = 0; i < 33;i++){
	    	new_texture = new BitmapTexture(null,"");
			
			new_texture.s_x = 23;
			new_texture.s_y = 129;
			new_texture.s_w = 205;
			new_texture.s_h = 192;
			
			new_texture.color = new float[]{0.85f,0.85f,0.85f,0.95f};						
			new_texture.color2 = new float[]{0.33f,0.33f,0.33f,0.75f};
			new_texture.mode = 3;
			new_texture.texture_index = 0;
			new_texture.z_order = 3;
			new_texture.visible = false;
			new_texture.ServiceID = "tasbih_" + String.valueOf(i+1);
			new_texture.touch_filtered = false;
			bitmap_list.add(new_texture);
	    }
	    
	    
	    for (int i = 0; i < 3;i++){
			new_texture = new BitmapTexture(null,"");
			
			new_texture.s_x = 23;
			new_texture.s_y = 129;
			new_texture.s_w = 205;
			new_texture.s_h = 192;
			
			new_texture.color = new float[]{0.85f,0.85f,0.85f,0.95f};
			new_texture.mode = 3;
			new_texture.texture_index = 0;
			new_texture.z_order = 3;
			new_texture.visible = false;
			new_texture.ServiceID = "tasbih_level_" + String.valueOf(i+1);
			new_texture.touch_filtered = false;
			bitmap_list.add(new_texture);
	    }
	    
	    new_texture = new BitmapTexture(null,"");
			
	    new_texture.s_x = 0;
		new_texture.s_y = 0;
		new_texture.s_w = 255;
		new_texture.s_h = 120;
		new_texture.color = new float[]{1.0f,1.0f,1.0f,0.85f};
		new_texture.mode = 3;
		new_texture.texture_index = 0;
		new_texture.z_order = 2;
		new_texture.visible = false;
		new_texture.ServiceID = "roundrect";
		bitmap_list.add(new_texture);
		
		
		new_texture = new BitmapTexture(null,"");
		
	    new_texture.s_x = 500;
		new_texture.s_y = 1;
		new_texture.s_w = 400;
		new_texture.s_h = 400;													

		new_texture.color = new float[]{1.0f,1.0f,1.0f,1.0f};	
		new_texture.mode = 5;
		new_texture.texture_index = 0;						    
		new_texture.z_order = 3;
		new_texture.ServiceID = "to_date_label";
		new_texture.resource_file = false;
		new_texture.filename = "location.png";
		
		new_texture.visible = false;
		new_texture.touch_filtered = false;
		bitmap_list.add(new_texture);
		
		
		new_texture = new BitmapTexture(null,"");
		
	    new_texture.s_x = 0;
		new_texture.s_y = 400;
		new_texture.s_w = 400;
		new_texture.s_h = 400;													

		new_texture.color = new float[]{1.0f,1.0f,1.0f,0.8f};
		new_texture.color2 = new float[]{0.25f,0.25f,0.25f,0.68f};
		new_texture.mode = 3;

		new_texture.mode = 5;
		new_texture.filename = "location.png";
		new_texture.resource_file = false;
		new_texture.z_order = 2;
		
		new_texture.texture_index = 0;
		new_texture.visible = false;
		new_texture.ServiceID = "imp_color";
		bitmap_list.add(new_texture);
		
		
	    new_texture = new BitmapTexture(null,"");							
		
	    new_texture.s_x = 0;						
		// Maps 0,1400,400,400 of the atlas, the area below the locality line and rounded icon.
		new_texture.s_y = 1400;
		new_texture.s_w = 400;
		new_texture.s_h = 400;
		
		new_texture.color = new float[]{0.2f,0.2f,0.2f,0.75f};
		new_texture.color2 = new float[]{0.14f,1.0f,0.14f,0.65f};
		new_texture.mode = 5;
		new_texture.texture_index = 0;
		new_texture.z_order = 1;
		
		new_texture.visible = false;
		new_texture.resource_file = false;
		
		new_texture.filename = "location.png";
		new_texture.ServiceID = "imp_date";
		new_texture.touch_filtered = false;
		
		bitmap_list.add(new_texture);
		
		if ( tm_created ){	
			TextObject new_tm = new TextObject("0",new float[]{1.0f,0.5f,0.0f,1.0f});
			new_tm.z_order = 4;
			new_tm.visible = true;
			tm.addText("to_day", new_tm);
			
			new_tm = new TextObject("days",new float[]{1.0f,1.0f,0.0f,1.0f});
			new_tm.z_order = 4;
			new_tm.visible = true;
			tm.addText("day_label", new_tm);
		}

		if ( tm_created ){
			TextObject new_tm = new TextObject("0",new float[]{1.0f,0.5f,0.0f,1.0f});
			new_tm.z_order = 4;
			new_tm.visible = true;
			tm.addText("imp_date_desc", new_tm);							
			
			new_tm = new TextObject("",new float[]{1.0f,1.0f,0.0f,1.0f});
			new_tm.z_order = 4;
			new_tm.visible = true;
			tm.addText("imp_date_date", new_tm);							
		}
		
	    // nextInt(10) returns 0 to 9, so xx is 0 only for 0 and 1 otherwise; yy works the same
	    // over 0 to 7.
	    Random rr = new Random();
	    int xx_prog = rr.nextInt(10)+0;
	    int yy_prog = rr.nextInt(8)+0;
	    
	    int xx = 0,yy = 0;
	    if ( xx_prog > 0 )						    	
	    	xx = 1;
	    else if ( xx_prog == 0 )
	    	xx = 0;
	    else
	    	xx = -1;	    	
	    if ( yy_prog > 0 )
	    	yy = 1;
	    else if ( yy_prog == 0 )
	    	yy = 0;
	    else
	    	yy = -1;
	    
	    // Without a saved theme preference message 308 is posted; otherwise the theme textures are
	    // added at once.
	    if ( !SP1.getBoolean("clock_theme", false) ){
	    	PostMessage(308);		    	
		} else{
			set_clock_theme();
		}
		
	    // Posted on every call, after either theme path.
	    PostMessage(304);						
	}
	
	/**
	 * Parses the stored draw_param and adds label and colour textures for nine prayers, plus a
	 * hidden solat_type highlight at the tahajud rectangle. An empty or invalid stored string
	 * throws JSONException before jso is assigned, so jso keeps its previous value.
	 */
	public void setup_solat_type(){
		
		try {
			jso = new JSONObject(this.mOpenHelper.get_meta_data("language", "draw_param"));
			// Each setup_solat call catches its own JSONException, so one missing prayer key does
			// not stop the others.
			setup_solat(jso,"tahajud");
			setup_solat(jso,"sahur");
			setup_solat(jso,"fajr");
			setup_solat(jso,"syuruk");
			setup_solat(jso,"dhuha");
			setup_solat(jso,"zohor");		
			setup_solat(jso,"asar");
			setup_solat(jso,"maghrib");
			setup_solat(jso,"isyak");
				
			JSONObject  jsolat;
			// The solat_type highlight starts at the tahajud rectangle in raw atlas pixels, unlike
			// the scaled values setup_source_coor writes into solatclock.solat_type.
			jsolat = jso.getJSONObject("tahajud");
			
			if ( jsolat != null ){
			 	            	            	                		
				BitmapTexture new_texture = new BitmapTexture(null,"");																		

				new_texture.s_x = jsolat.optInt("x");
				new_texture.s_y = jsolat.optInt("y");
				new_texture.s_w = jsolat.optInt("w");
				new_texture.s_h = jsolat.optInt("h");					    				    	
				new_texture.color = new float[]{1.0f,0.5f,0.0f,0.95f};
				new_texture.mode = 5;
				new_texture.ServiceID = "solat_type";
				new_texture.resource_file = false;			
				new_texture.filename = "location.png";	
				
				
				new_texture.z_order = 4;					
				new_texture.visible = false;
						
				new_texture.touch_filtered = false;
				bitmap_list.add(new_texture);
			}
		
		} catch (JSONException | ArrayIndexOutOfBoundsException e) {
			
		}
	}
	
	/**
	 * Posts message 306 at most once per second: calls at 0, 500 and 1200 ms post at 0 and 1200
	 * only. The log line is written on every call.
	 */
	@Override
	protected void surface_changed() {
		Log.d("resume","surface_changed message:306");
		long now = System.currentTimeMillis();
		
		if ( (now - last_surface_changed) > 1000 ){
			last_surface_changed = now;			
			PostMessage(306);
		}
	}
	
	/**
	 * Adds two visible textures for one prayer: <solat>_label over its draw_param rectangle and
	 * <solat>_color over the background crop at 5,405,390,390. Nothing is added when the key is
	 * missing.
	 */
	void setup_solat(JSONObject jso,String solat){
		JSONObject  jsolat;

		try {
			String key = solat;
			// On Fridays the Zohor entry takes the Jumaat rectangle but keeps the ServiceID
			// zohor_label.
			if ( solat.equals("zohor") ){
				if ( Calendar.FRIDAY == Calendar.getInstance().get(Calendar.DAY_OF_WEEK) ){
					key = "jumaat";
				}				
			}
				
			
			jsolat = jso.getJSONObject(key);
			if ( jsolat != null ){
			 	            	            	                		
				BitmapTexture new_texture = new BitmapTexture(null,"");																		

				new_texture.s_x = jsolat.optInt("x");
				new_texture.s_y = jsolat.optInt("y");
				new_texture.s_w = jsolat.optInt("w");
				new_texture.s_h = jsolat.optInt("h");					    				    	
				new_texture.color = new float[]{0.65f,0.65f,0.65f,0.75f};
				new_texture.mode = 5;
				new_texture.ServiceID = solat + "_label";
				new_texture.resource_file = false;			
				new_texture.filename = "location.png";	
				
				
				new_texture.z_order = 3;					
				new_texture.visible = true;						
				new_texture.touch_filtered = false;
				bitmap_list.add(new_texture);
				
				new_texture = new BitmapTexture(null,"");

				
				new_texture.s_x = 0;
				new_texture.s_y = 0;
				new_texture.s_w = 800;
				new_texture.s_h = 800;
				
				
				// Only the final 5,405,390,390 assignment counts, so each colour texture covers
				// the inset background crop.
				new_texture.s_x = 23;
				new_texture.s_y = 129;
				new_texture.s_w = 205;
				new_texture.s_h = 192;

				
				
				new_texture.color = new float[]{0.25f,0.25f,0.25f,0.68f};
				
			
				new_texture.color2 = new float[]{0.0f,0.95f,0.15f,0.88f};
				new_texture.mode = 3;
				new_texture.mode = 5;
				new_texture.filename = "location.png";
				new_texture.resource_file = false;
		
				new_texture.s_x = 5 ;
				new_texture.s_y = (400+5);
				new_texture.s_w = (400-10);
				new_texture.s_h = (400-10);
				new_texture.z_order = 2;
				new_texture.texture_index=0;
				new_texture.visible = true;
				new_texture.ServiceID = solat + "_color";
								
				bitmap_list.add(new_texture);
				
			}
		
		} catch (JSONException e) {

		}
	}
	
	/**
	 * Creates a fresh SolatClock before any check, so it exists even without a scene. It then sets
	 * display_mode on the scene's prayer and notify textures from the notify flags and triggers a
	 * new calculation of the important dates.
	 */
	@Override
	public void reset_param(){
		solatclock = new SolatClock();		
		if ( sceneSprite == null ) return;
		if ( sceneSprite.texture_list == null )return;
		
		// The Zohor, Asar, Maghrib, Isyak and Fajr prayer textures are enabled by either their
		// main or early flag; the *_notify and *_pre_notify entries each follow their own flag.
		TextureObject  tt = sceneSprite.texture_list.get("zohor");				
		if ( tt != null ){
			if ( bZohorNotify == true ){
				tt.display_mode = 1;
			}else if ( bZohorEarlyNotify == true ){
				tt.display_mode = 1;
			}else{
				tt.display_mode = 0;
			}
		}
		
		tt = sceneSprite.texture_list.get("zohor_notify");				
		if ( tt != null ){
			if ( bZohorNotify == true ){
				tt.display_mode = 1;
			}else{
				tt.display_mode = 0;
			}
		}		
		
		
		tt = sceneSprite.texture_list.get("zohor_pre_notify");				
		if ( tt != null ){
			if ( bZohorEarlyNotify == true ){
				tt.display_mode = 1;
			}else{
				tt.display_mode = 0;
			}
		}

		
		tt = sceneSprite.texture_list.get("asar");				
		if ( tt != null ){
			if ( bAsarNotify == true ){
				tt.display_mode = 1;
			}else if ( bAsarEarlyNotify == true ){
				tt.display_mode = 1;
			}else{
				tt.display_mode = 0;
			}
		}
		
		
		tt = sceneSprite.texture_list.get("asar_notify");				
		if ( tt != null ){
			
			if ( bAsarNotify == true )
				tt.display_mode = 1;
			else
				tt.display_mode = 0;
		}
		
		tt = sceneSprite.texture_list.get("asar_pre_notify");				
		if ( tt != null ){
			
			if ( bAsarEarlyNotify == true )
				tt.display_mode = 1;
			else
				tt.display_mode = 0;
		}
		
		tt = sceneSprite.texture_list.get("maghrib");				
		if ( tt != null ){
			
			if ( bMaghribNotify == true ){
				tt.display_mode = 1;
			}else if ( bMaghribEarlyNotify == true ){
				tt.display_mode = 1;
			}else{
				tt.display_mode = 0;
			}
		}
		
		tt = sceneSprite.texture_list.get("maghrib_notify");				
		if ( tt != null ){
			
			if ( bMaghribNotify == true ){
				tt.display_mode = 1;
			}
			else
				tt.display_mode = 0;
		}
		
		tt = sceneSprite.texture_list.get("maghrib_pre_notify");				
		if ( tt != null ){
			
			if ( bMaghribEarlyNotify == true )
				tt.display_mode = 1;
			else
				tt.display_mode = 0;
		}
		
		tt = sceneSprite.texture_list.get("isyak");				
		if ( tt != null ){
			
			if ( bIsyakNotify == true ){
				tt.display_mode = 1;
			}else if ( bIsyakEarlyNotify == true ){
				tt.display_mode = 1;
			}else{
				tt.display_mode = 0;
			}
		}		
		
		tt = sceneSprite.texture_list.get("isyak_notify");				
		if ( tt != null ){
			
			if ( bIsyakNotify == true ){
				tt.display_mode = 1;
			}else{
				tt.display_mode = 0;
			}
		}
		
		tt = sceneSprite.texture_list.get("isyak_pre_notify");				
		if ( tt != null ){
			
			if ( bIsyakEarlyNotify == true )
				tt.display_mode = 1;
			else
				tt.display_mode = 0;
		}
		
		tt = sceneSprite.texture_list.get("fajr");				
		if ( tt != null ){
			
			if ( bSubuhNotify == true ){
				tt.display_mode = 1;
			}else if ( bSubuhEarlyNotify == true ){
				tt.display_mode = 1;
			}else{
				tt.display_mode = 0;
			}
		}
		
		tt = sceneSprite.texture_list.get("fajr_notify");				
		if ( tt != null ){
			
			if ( bSubuhNotify == true )
				tt.display_mode = 1;
			
			else{
				tt.display_mode = 0;
			}
		}
		
		tt = sceneSprite.texture_list.get("fajr_pre_notify");				
		if ( tt != null ){
			
			if ( bSubuhEarlyNotify == true )
				tt.display_mode = 1;
			else
				tt.display_mode = 0;
		}
					
		// Tahajud, Sahur, Syuruk and Dhuha have no early variant, so each prayer texture follows
		// its single notify flag.
		tt = sceneSprite.texture_list.get("tahajud");				
		if ( tt != null ){
			
			if ( bTahajjudNotify == true ){
				tt.display_mode = 1;
			
			}else{
				tt.display_mode = 0;
			}
		}
		
		tt = sceneSprite.texture_list.get("tahajud_notify");				
		if ( tt != null ){
			
			if ( bTahajjudNotify == true )
				tt.display_mode = 1;
			else
				tt.display_mode = 0;				
		}
		
		tt = sceneSprite.texture_list.get("sahur");				
		if ( tt != null ){
			
			if ( bSahurNotify == true ){
				tt.display_mode = 1;
			
			}else{
				tt.display_mode = 0;
			}
		}
		
		tt = sceneSprite.texture_list.get("sahur_notify");				
		if ( tt != null ){
			
			if ( bSahurNotify == true )
				tt.display_mode = 1;
			else
				tt.display_mode = 0;				
		}
		
		tt = sceneSprite.texture_list.get("syuruk");				
		if ( tt != null ){
			
			if ( bSyurukNotify == true ){
				tt.display_mode = 1;
			
			}else{
				tt.display_mode = 0;
			}
		}
		
		tt = sceneSprite.texture_list.get("syuruk_notify");				
		if ( tt != null ){
			
			if ( bSyurukNotify == true )
				tt.display_mode = 1;
			else
				tt.display_mode = 0;				
		}
		
		tt = sceneSprite.texture_list.get("dhuha");				
		if ( tt != null ){
			
			if ( bDhuhaNotify == true ){
				tt.display_mode = 1;
			
			}else{
				tt.display_mode = 0;
			}
		}
		
		tt = sceneSprite.texture_list.get("dhuha_notify");				
		if ( tt != null ){
			
			if ( bDhuhaNotify == true )
				tt.display_mode = 1;
			else
				tt.display_mode = 0;				
		}
		
		// Blanking solatcalc's Isyak string field and raising recalc_imp_date makes the next
		// once-per-second pass in child_update run get_imp_dates again.
		if ( solatcalc  != null ) {
			
			solatcalc.JakimIsyak = "";
			recalc_imp_date = true;
		}	
	}
	
	/**
	 * Left empty, so this class adds no drawing at this hook; what appears on screen comes from
	 * the textures and text objects it registers.
	 */
	@Override
	public void Draw(float[] mViewMatrix, long gameTime, long duration) {
		
		
	}
	
	
}
