/*
 * Builds and animates a GL scene of bitmap sprites and text objects, and each frame feeds shared
 * settings and times into a SolatAzanPlay instance. init_texture fills bitmap_list and tm
 * (calendar, clock frame or themed hands via set_clock_theme, touch buttons) and loads the JSON
 * source rectangles into jso. reset_param creates the SolatAzanPlay and calls reloadsettings,
 * which reads location and display preferences. child_update does nothing until reset_param has
 * run. About once a second it recalculates times through solatcalc and chooses either a count-up
 * from the previous time or a count-down to the next. It then copies state across in
 * UpdateAzanPlay and runs a staged show-and-hide of the "line"+i textures.
 */
package com.ixremex.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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
import com.bravivex.lib.OBase64;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.TextManager;
import com.bravivex.lib.TextObject;
import com.bravivex.lib.TextureObject;

import de.ailis.pherialize.Mixed;
import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class GLAzanPlay extends GLRenderer
{
	public Map texture_list = null;
	/**
	 * Replaced by a new instance on every reset_param; child_update and UpdateAzanPlay return
	 * early while it is null.
	 */
	public SolatAzanPlay solatazanplay = null;
	
	
	/**
	 * Milliseconds summed from delta_millis in child_update; it is zeroed only when it reaches
	 * 1000 and solatcalc is non-null, so with no solatcalc it keeps growing.
	 */
	float time_lapse = 0.0f;
	/**
	 * Milliseconds since the last line reveal; compared against 2100 ms in portrait or 2400 ms in
	 * landscape before the next "line"+i texture is shown.
	 */
	float line_lapse = 0.0f;
	
	/**
	 * While this is null, child_update skips recalculation, the line hide and reveal passes, and
	 * SolatAzanPlay.Update.
	 */
	public DSolatCalc solatcalc = null; 
	/**
	 * Parsed from the "LAT" preference string. GLT, GBT and GMT are copied into solatcalc on every
	 * recalculation. HGT is only stored here.
	 */
	public double GLT;
	public double GBT;
	public double HGT;
	public double GMT;
	public boolean pref24hrFormat = true;	
	public boolean prefEnglish = true;	
	
	public String locality = "";
	public String multiline = "";
	
	/**
	 * Reveal-cycle flags. start_split restarts the cycle on the next one-second tick. started lets
	 * the reveal pass show lines. start_i is the next line index to reveal. line2_count is the
	 * line total handed to solatazanplay.line_count on reset and restart.
	 */
	public boolean start_split = false;
	public boolean started = true;
	private int start_i = 0;
	public int line_count = 0;
	public int line2_count = 0;
	
	public boolean forced_quran = false;
	/**
	 * Layout of a revealed line. With xoffset 10 and mWidth 600 it starts at 10/600 ≈ 0.0167 of
	 * the screen width and spans (600-20)/600 ≈ 0.967 of it. txt_h 0.1 gives a height of one tenth
	 * of the screen height.
	 */
	public float mWidth = 600.0f; 
	public float xoffset = 10.0f;
	public float mHeight = 800.0f;
	public float txt_h = 0.1f;	
	/**
	 * Stays false until a start_split tick sets it; until then child_update returns right after
	 * UpdateAzanPlay and no line animation runs.
	 */
	public boolean start_animation = false;
	public boolean lock_waked = false;
	
	DatabaseHandler mOpenHelper = null;
	JSONObject jso = null;
	/**
	 * Values passed to SolatAzanPlay for the three hands. set_clock_theme sets them to 55, 150 and
	 * 84 by default, or reads "second_p", "minute_p" and "hour_p" from the theme.
	 */
	public float second_pixel = 0.0f;
	public float minute_pixel = 0.0f;
	public float hour_pixel = 0.0f;
	
	public boolean clock_theme_enabled = false;
	public boolean prefAntiClockWise = false;
	
	/**
	 * Hand colours stay null unless the theme data has "hour_color", "minute_color" or
	 * "second_color"; the two background colours start at these fixed RGBA values and may be
	 * replaced by the theme.
	 */
	public float hour_color[] = null;
	public float minute_color[] = null;
	public float second_color[] = null;
	public float [] backgnd_color = new float[]{0.75f,0.75f,0.75f,0.75f};
	public float [] backgnd_color2 = new float[]{0.95f,0.95f,0.0f,0.45f};
	
	/**
	 * Set from the theme in set_clock_theme; when true the themed label sprite is renamed
	 * "clock_frame", drawn at z_order 0, and two extra inset sprites are added.
	 */
	public boolean inner_label_ontop = false;
	
	public GLAzanPlay(Context context) 
	{
    		super(context);
    		
    		// This helper is the source of every meta_data lookup below (hadith text, theme data
    		// and draw parameters).
    		mOpenHelper = BravivexApplication.getHelper(context);
	}
	
	@Override
	public void reloadsettings()
	{
		// Coordinates are stored as strings and parsed with Float.valueOf, so a non-numeric value
		// throws NumberFormatException. Parsed values keep only float precision (about 7
		// significant digits) even though the fields are double.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext()); 
		  Calendar c = Calendar.getInstance();
		  final int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
		  
		  GLT = (double)Float.valueOf(prefs.getString("LAT","3.1597"));
		  GBT = (double)Float.valueOf(prefs.getString("LONG","101.7"));
		  HGT = (double)Float.valueOf(prefs.getString("HEIGHT2","0"));
		  GMT = (double)Float.valueOf(prefs.getString("GMT2","8"));
		  
		  // disp_mode is inherited from GLRenderer; it is only read from preferences here.
		  disp_mode = prefs.getBoolean("disp_mode",false);
		  pref24hrFormat = prefs.getBoolean("pref24hrFormat",true);
		  prefEnglish = prefs.getBoolean("prefEnglish",true);
		  lock_waked = prefs.getBoolean("lock_waked",false);
		  prefAntiClockWise = prefs.getBoolean("prefAntiClockWise",false);
		  
		  Log.d("AZAN","reloadsettings");
		  
		  // tm may not exist yet on the first call from reset_param. When it does, the
		  // "bm_eng_label" text follows the language preference, so a changed preference is shown
		  // without rebuilding the scene.
		  if(tm != null)
		  {
			  if(prefEnglish)
			  	tm.putText("ENG","bm_eng_label");
			  else
				 tm.putText("BM","bm_eng_label");  
		  }
		  
		  
	}
	
	/**
	 * Copies this renderer's fields into solatazanplay each frame, so any value changed here or in
	 * set_clock_theme reaches the next Update. The colour arrays and texture_list are passed by
	 * reference, not copied.
	 */
	void UpdateAzanPlay(TextManager gl_text, long present_time_millis)
	{
		if(solatazanplay == null) return;
		
		solatazanplay.second_pixel = this.second_pixel;
		solatazanplay.minute_pixel = this.minute_pixel;
		solatazanplay.hour_pixel = this.hour_pixel;
		
		solatazanplay.clock_theme_enabled = this.clock_theme_enabled;
		
		solatazanplay.forced_quran = forced_quran;
		solatazanplay.mScreenHeight = mScreenHeight;
		solatazanplay.mScreenWidth = mScreenWidth;
		solatazanplay.lock_waked = this.lock_waked;
		
		solatazanplay.texture_list = sceneSprite.texture_list;
		solatazanplay.overall_scale = 0.52f;
		solatazanplay.top_margin = 0.38f;
		// Centres the scaled clock horizontally as a fraction of screen width. For example, with
		// wpix 1000 and a 1080 px wide screen, the scaled width is 0.52*1000/1080 ≈ 0.481, so
		// x_pos = (1-0.481)/2 ≈ 0.259.
		solatazanplay.x_pos = ( 1.0f - ((solatazanplay.overall_scale*solatazanplay.wpix/mScreenWidth))) / 2.0f;		
		solatazanplay.solatcalc = solatcalc;
		
		solatazanplay.hour_color = hour_color;
		solatazanplay.minute_color = minute_color;
		solatazanplay.second_color = second_color;
		
		solatazanplay.inner_label_ontop = inner_label_ontop;
		solatazanplay.backgnd_color = backgnd_color;
		solatazanplay.backgnd_color2 = backgnd_color2;
		solatazanplay.prefAntiClockWise = prefAntiClockWise;
		
		// The second argument is passed on to Update unchanged.
		if(solatcalc != null)
		solatazanplay.Update(gl_text,present_time_millis);	
	
		
		
	}
	
	
	/**
	 * On each surface change this posts code 0x38e, then loads the "mutiara"/"hadith" meta value,
	 * Base64-decodes it and posts the UTF-8 text with code 0xc9. If the UTF-8 conversion throws,
	 * only the first message has been posted.
	 */
	@Override 
	protected void surface_changed()
	{
		PostMessage( 0x38e);
		String quranreading = mOpenHelper.get_meta_data("mutiara","hadith");
		try
		{
			byte [] dec_strb = OBase64.decode(quranreading, 0);
			quranreading = new String(dec_strb, "UTF-8");
			PostMessage(0xc9,quranreading);
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}	
	}
	/**
	 * Maps a display name such as "Subuh" or "Zohor" to a key in jso; any unmatched name falls
	 * back to "isyak". On Fridays "Zohor" maps to "jumaat". The matching rectangle is then divided
	 * by the solat_type texture size, so s_w and s_h become the normalised right and bottom edges
	 * (x+w, y+h), not a width and height.
	 */
	void setup_source_coor(String waktu)
	{
		String WaktuStr ="isyak";
		if(waktu.equals("Tahajjud"))
			WaktuStr = "tahajud";
		else if(waktu.equals("Imsak"))
			WaktuStr = "imsak";
		else if(waktu.equals("Sahur"))
			WaktuStr = "sahur";
		else if(waktu.equals("Subuh"))
			WaktuStr = "fajr";
		else if(waktu.equals("Syuruk"))
			WaktuStr = "syuruk";
		else if(waktu.equals("Dhuha"))
			WaktuStr = "dhuha";
		else if(waktu.equals("Zohor"))
		{
			  Calendar c = Calendar.getInstance();
			  final int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
			   WaktuStr = "zohor";
					if(dayOfWeek ==  Calendar.FRIDAY)
			   WaktuStr = "jumaat";
		}	
		else if(waktu.equals("Asar"))
			WaktuStr = "asar";
		else if(waktu.equals("Maghrib"))
			WaktuStr = "maghrib";
		
		try
		{
			// getJSONObject throws JSONException when the key is missing; the empty catch then
			// leaves the previous source rectangle unchanged.
			JSONObject waktu_sah = jso.getJSONObject(WaktuStr);
			if(waktu_sah != null)
			{
				if(solatazanplay.solat_type != null)
				{
					solatazanplay.solat_type.s_x = waktu_sah.optInt("x") / solatazanplay.solat_type.s_width;
					solatazanplay.solat_type.s_y = waktu_sah.optInt("y") / solatazanplay.solat_type.s_height;
					
					solatazanplay.solat_type.s_w = (waktu_sah.optInt("x")+waktu_sah.optInt("w")) / solatazanplay.solat_type.s_width;
					solatazanplay.solat_type.s_h = (waktu_sah.optInt("h")+waktu_sah.optInt("y")) / solatazanplay.solat_type.s_height;
					
					// child_update calls this method before it stores the new name in
					// ActiveAzanStr, so this compares against the previous name and posts 0x38e
					// only when the active entry changes.
					if(!solatazanplay.ActiveAzanStr.equals(waktu))
						this.PostMessage(0x38e);
				}
			}
			
		}
		catch(JSONException e)
		{
			
		}
	}
	/**
	 * Called every frame with the current time and the frame delta. The one-second block
	 * recalculates times and picks the countdown mode. UpdateAzanPlay runs every frame. The line
	 * hide and reveal passes run only after start_animation is set.
	 */
	@Override
	protected void child_update(long present_time_millis,long delta_millis) 
	{
		
		if(solatazanplay == null)
		return;
		time_lapse += (float)delta_millis;
		if(time_lapse>=1000.0f)
		{
			if(solatcalc != null)
			{
				time_lapse = 0.0f;
				 // solatcalc is refreshed with the current time and location before each
				 // CalcSolatTime call, and alert_prior is fixed at 10.
				 solatcalc.mCalendar.setTimeInMillis(present_time_millis);
				solatcalc.calc_GLT = GLT;
				solatcalc.calc_GBT = GBT;
			    solatcalc.GMT = GMT;
			    solatcalc.alert_prior = 10;
			    solatcalc.format24hr = pref24hrFormat;
			    
				solatcalc.CalcSolatTime(prefEnglish,mContext,0,0,0,"azan_calc",false);
				
				// Window in minutes after the previous time during which the display counts up
				// instead of down. It is 30 by default and 0 when next_waktu is 2, 8 or 10. For
				// example, lapse_time 1200 gives 1200/60 = 20 ≤ 30, so the count-up branch is
				// taken.
				float dynamic_lapse = 30.0f;
				
				if(solatcalc.next_waktu == 2)
				dynamic_lapse = 0.0f;
				if(solatcalc.next_waktu == 8)
				dynamic_lapse = 0.0f;
				if(solatcalc.next_waktu == 10)
                dynamic_lapse = 0.0f;
  
				// Count-up branch: it shows LapseTimeSec, colours "to_day" green, and takes its
				// name from LapseStr and its time from PrevTime. The else branch uses ToTimeSec,
				// yellow, WaktuStr and NextTime.
				if(solatcalc.lapse_time/60.0 <=dynamic_lapse)
				{
					solatazanplay.CountUpDownTime = solatcalc.LapseTimeSec;
				 	TextObject hero_to_day = tm.getObject("to_day");
					 if(hero_to_day != null)
					 {
						 hero_to_day.color = new float[]{0.0f,1.0f,0.0f,1.0f};
					 }
					 
				
				 	
				 	// jso is null if init_texture has not run or the draw_param JSON failed to
				 	// parse; the source rectangle and active name are then left as they were.
				 	if(jso != null)
					 {
						 setup_source_coor( solatcalc.LapseStr);
						 solatazanplay.ActiveAzanStr = solatcalc.LapseStr;
					 }
	  
					
					solatazanplay.ActiveAzanTime = solatcalc.PrevTime;
				}
				else
				{
					solatazanplay.CountUpDownTime = solatcalc.ToTimeSec;
				 	TextObject hero_to_day = tm.getObject("to_day");
					 if(hero_to_day != null)
					 {
						 hero_to_day.color = new float[]{1.0f,1.0f,0.0f,1.0f};
					 }
				 	if(jso != null)
					 {
						 setup_source_coor( solatcalc.WaktuStr);
						 solatazanplay.ActiveAzanStr = solatcalc.WaktuStr;
					 }
					solatazanplay.ActiveAzanTime = solatcalc.NextTime;
				}	  
				
				if(start_split)
				{
					start_i=0;
					started = true;
					start_split = false;
					start_animation = true;			
					solatazanplay.line_count = line2_count;			
				}
			}  
		}
	    UpdateAzanPlay(tm,delta_millis);
	    
		if(!start_animation)
			return;
		
		if(solatcalc!= null)
		{
			// Hide pass: finds the first line that is visible, not already leaving, and whose
			// aphavalue is exactly 0. It moves that line to a thin strip near the bottom with a
			// 4.5 move time. The break limits this to one line per frame.
			for(int i=0;i<solatazanplay.line_count;i++)
			{
					TextureObject current_line = (TextureObject)sceneSprite.texture_list.get("line"+i);
					if(current_line != null)
					{ 
						if(!current_line.go_invisible && (current_line.visible) && (current_line.aphavalue == 0.0f) )
						{
							current_line.go_invisible = true;
							current_line.last_action=present_time_millis;
							// Portrait starts the strip at 10% of the width. In landscape, for
							// example 1920x1080, get_pixel(0.8) is 864, so xstart = (1 - 864/1920
							// - 0.2)*1920 = 0.35*1920 = 672.
							float xstart = 0.1f*mScreenWidth;
							if(mScreenWidth>mScreenHeight)
							xstart = (1.0f-(get_pixel(0.8f)/mScreenWidth)-0.2f)*mScreenWidth;
							current_line.x = xstart;
							// The strip sits get_pixel(0.16) above the bottom edge. On 1080x1920
							// that is 1920-172.8 = 1747.2, with width 864 and height about 1.08
							// px; the divide-then-multiply leaves each value equal to the pixel
							// size.
							current_line.y = (1.0f-get_pixel(0.16f)/mScreenHeight)*mScreenHeight;
							current_line.w = get_pixel(0.8f)/mScreenWidth*mScreenWidth;
							current_line.h = get_pixel(0.001f)/mScreenHeight*mScreenHeight;
							current_line.move_lapse = 0.0f;
							current_line.max_move_lapse = 4500.0f/1000.0f;
							// When the reveal pass has finished the last line (started false),
							// hiding that last line re-enables reveals from index 0, which makes
							// the cycle repeat.
							if(!started)
							{
								if(i == (solatazanplay.line_count-1))
								{
									started = true;
									start_i =0;
								}
							}
							break;
						}
					}
			}
		}
		
		line_lapse += (float)delta_millis; 
		// Portrait reveals a line every 2100 ms with an animate_lapse of 25; landscape waits 2400
		// ms and uses 17.5.
		float interval=1750.0f+350.0f;
		float animate_lapse = 25.0f;
		if(mScreenWidth>mScreenHeight)
		{
				interval=1750.0f+650.0f;	
				animate_lapse = 17.5f;
					
		}
			
		if((line_lapse>= interval))
			 {
				if(solatcalc != null)
				{
				   // line_lapse is zeroed only when solatcalc exists; otherwise it keeps growing
				   // and the test stays true on every frame.
				   line_lapse = 0.0f;
				   Log.d("linecount","line_lapse:"+line_lapse );
				   // Reveal pass: starting at start_i, it shows the first hidden line while
				   // started is true and then stops. start_i moves past it, and showing the last
				   // line clears started until the hide pass restarts the cycle.
				   for(int i=start_i;i<solatazanplay.line_count;i++)
					{
						TextureObject current_line = (TextureObject)sceneSprite.texture_list.get("line"+i);
						
						if(current_line != null)
						{ 
							if(!current_line.visible &&started)
							{
								float xstart = 0.0f;
								float w=1.0f;
								xstart = xoffset/mWidth;
								w=(mWidth-((xoffset)*2.0f))/mWidth;
								
								current_line.visible = true;
								Log.d("linecount","line:"+i);
								// The line's geometry is built from the layout fractions above,
								// and the xx, yy, ww, hh fields record the target rectangle. For a
								// 1080x1920 screen that is xx 18, yy 288, ww 1044 and hh 192.
								current_line.convertTextToTriangleInfo(xstart*mScreenWidth,mScreenHeight*0.7f, w*mScreenWidth, txt_h*mScreenHeight,current_line.s_x,current_line.s_y,current_line.s_w,current_line.s_h,current_line.color);
								current_line.yy = mScreenHeight*0.15f;
								current_line.ww = w*mScreenWidth;
								current_line.xx = xstart*mScreenWidth;
								current_line.hh = txt_h*mScreenHeight;
								current_line.move_lapse = 0.0f;
								current_line.max_move_lapse = animate_lapse ;
								// move_lapse was just set to 0, so aphavalue starts at 0 divided
								// by animate_lapse, which is 0.
								current_line.aphavalue = (float)current_line.move_lapse/current_line.max_move_lapse;				
								current_line.last_action=present_time_millis;
								
								if(i == (solatazanplay.line_count-1))
								started = false;
								start_i = i+1;
								
								break;
							}
						}
					}
				}
			}
		}

	/**
	 * Scales a ratio by the smaller screen side so sizes match in both orientations. For example,
	 * on 1080x1920, ratio 0.8 gives 864.
	 */
	public float get_pixel(float ratio)
	{
		float dimen =(mScreenWidth<mScreenHeight)?mScreenWidth:mScreenHeight;
		return (ratio*dimen);
	}
	/**
	 * Adds the "solat_type" sprite using the raw pixel rectangle of the given key in jsonobj,
	 * unnormalised; setup_source_coor later overwrites the solat_type rectangle with fractions. A
	 * missing key throws JSONException, which is swallowed, and no sprite is added.
	 */
	void setup_solat(JSONObject jsonobj,String day)
	{
		try
		{
			JSONObject waktu_sah = jsonobj.getJSONObject(day);
			if(waktu_sah != null)
			{
			  
				BitmapTexture solat_type = new BitmapTexture(null,"");
			    solat_type.s_x = waktu_sah.optInt("x");
			    solat_type.s_y = waktu_sah.optInt("y");
			    solat_type.s_w = waktu_sah.optInt("w");
			    solat_type.s_h = waktu_sah.optInt("h");
			    solat_type.color = new float[]{1.0f,0.5f,0.0f,1.0f};
			    solat_type.mode = 5;
			    solat_type.ServiceID = "solat_type";
				solat_type.resource_file = false;
				solat_type.filename = "location.png";	
				solat_type.z_order = 3;
				solat_type.visible = true;
				solat_type.touch_filtered = false;
			    bitmap_list.add(solat_type);				
			}
		}
		catch(JSONException e)
		{
		
		}	
	}
	
	/**
	 * Resolves the watch-face image file under the external path. The "clock_theme"/"theme_data"
	 * meta value is PHP-serialized data read with Pherialize. If it has a "filename" key, that
	 * file under clock_theme/ is returned without checking it exists. Otherwise the clock_theme
	 * directory is created if needed and clock_theme/watch_style_1.png is returned.
	 */
	public File get_clock_theme()
	{			

		File dir1 = BravivexApplication.get_external_path();
		
		String theme_data_str = mOpenHelper.get_meta_data("clock_theme","theme_data");
		if(theme_data_str.length()>0)
		if(theme_data_str.length()>0)
		{
			Mixed theme_data = null;
			theme_data = Pherialize.unserialize(theme_data_str);
			MixedArray theme_data_arr = theme_data.toArray();
			if((theme_data_arr!= null) && theme_data_arr.containsKey("filename"))
				return new File(dir1, "clock_theme/"+theme_data_arr.getString("filename"));
		}	
		// default one
		
		File f = new File(dir1, "clock_theme");
		if(!f.exists())
				f.mkdir();
		
		File target_file = new File(dir1, "clock_theme/watch_style_1.png");		
		
		return target_file ;
	}
	/**
	 * Composes a 1080x2200 ARGB_4444 bitmap. The watch face is drawn at the origin and the
	 * locality text is laid out 800 px wide and drawn from y 1600. It then appends an invisible
	 * "circle_location" sprite whose source rectangle is (0, 800, 400, 400) of location.png.
	 */
	public void gen_Location()
	{
		File watch_style = get_clock_theme();
		
		Bitmap tempBitmap=Bitmap.createBitmap(1080, 2200, Bitmap.Config.ARGB_4444);	
		
		Paint pt = new Paint();
		pt.setColor(Color.rgb(255, 255, 255));		
		Canvas tempCanvas = new Canvas(tempBitmap); 
		int subuh_icon_id = 0;
		
		// The bundled drawable watch_style_1 is used when the theme file is missing or cannot be
		// decoded; only its top-left 400x400 area is drawn.
		if(!watch_style.exists())
         {
			subuh_icon_id = mContext.getResources().getIdentifier("drawable/watch_style_1", null, mContext.getPackageName());
	        // The decoded resource is copied as a mutable ARGB_8888 bitmap before cropping, and
	        // both the source and the crop are recycled once drawn.
	        Bitmap tempBitmap1=BitmapFactory.decodeResource(mContext.getResources(), subuh_icon_id).copy(Bitmap.Config.ARGB_8888, true);
	        Bitmap thumbTarget = getBitmapAt(tempBitmap1, 0, 0, 400, 400);
	        tempBitmap1.recycle();
	        tempCanvas.drawBitmap(thumbTarget, 0, 0,null);   		
	      	thumbTarget.recycle();
         }
		else
		{
			Bitmap tempBitmap1 = BitmapFactory.decodeFile(watch_style.getAbsolutePath());
			if(tempBitmap1 == null)
				{
					subuh_icon_id = mContext.getResources().getIdentifier("drawable/watch_style_1", null, mContext.getPackageName());
			        tempBitmap1=BitmapFactory.decodeResource(mContext.getResources(), subuh_icon_id).copy(Bitmap.Config.ARGB_8888, true);
			        Bitmap thumbTarget = getBitmapAt(tempBitmap1, 0, 0, 400, 400);
			        tempBitmap1.recycle();
			        tempCanvas.drawBitmap(thumbTarget, 0, 0,null);   		
			      	thumbTarget.recycle();
				}
			else
			{	
					tempCanvas.drawBitmap(tempBitmap1, 0, 0,null);
					tempBitmap1.recycle();			
			}
		}	
		
		TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

		// Loads the font from assets on every call; createFromAsset throws if the asset is absent.
		Typeface tf = Typeface.createFromAsset(mContext.getResources().getAssets(),"Fonts/PTF75F.ttf"); 

		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTypeface(tf);
		
		// shrink the text until the layout fits in 200 px height
		StaticLayout mTextLayout = null;
		float	tempTextSize = 0.0f;
		// Tries up to 101 sizes, from 56 down to 6 in 0.5 steps, and keeps the first layout no
		// taller than 200 px. If even size 6 is too tall, that last layout is still drawn.
		for(tempTextSize=56.0f;tempTextSize>=6.0f;tempTextSize= tempTextSize-0.5f)
		{
		   	// Set up the text paint object
			mTextPaint.setTextSize(tempTextSize);
			// Each attempt gets a shadow with radius 5, offset 2,2, in near-black grey.
			mTextPaint.setShadowLayer(5, 2, 2, Color.rgb(15,15, 15));
			
			 mTextLayout = new StaticLayout(this.locality, mTextPaint,
	                800, Layout.Alignment.ALIGN_NORMAL, 1.f,
	                0.0F, false);			
			 
			if(mTextLayout.getHeight() <= 200)
				break;
		}				 
		float sum_xx = 1080.0f;
		
		for(int i=0;(i<mTextLayout.getLineCount());i++)
		{
			float xx1 = mTextLayout.getLineLeft(i);
			if(xx1<sum_xx)
				sum_xx = xx1;
		}
		tempCanvas.save();
		float xoffset = 0.0f;
		// The text is drawn in the band below y 1600; translate is undone by restore so later
		// draws use the origin again.
		float yoffset = 1600.0f;
		tempCanvas.translate(xoffset,yoffset);
		mTextLayout.draw(tempCanvas);
		tempCanvas.restore();
		
		float max_width = 0.0f;
		for(int i=0;(i<mTextLayout.getLineCount());i++)
		{
			float xx1 = mTextLayout.getLineWidth(i);
			if(xx1>max_width)
				max_width = xx1;			
		}		
		BitmapTexture longtext = new BitmapTexture(null,"");
		longtext.color = new float[]{1.0f,1.0f,1.0f,1.0f};
		
		longtext.color2 = new float[]{1.0f,1.0f,1.0f,1.0f};
		
		longtext.mode = 5;
		longtext.s_x = 0.0f;
		longtext.s_y = 800.0f;
		longtext.s_w = 400.0f;
		longtext.s_h = 400.0f;
		longtext.resource_file = false;
		longtext.filename ="location.png";
		longtext.z_order = 4;
		longtext.texture_index = 0;
		longtext.visible = false;
		longtext.ServiceID = "circle_location";
		
		
		// bitmap_list is appended while holding _mutex.
		_mutex.lock(); 
		bitmap_list.add(longtext);
		_mutex.unlock();	
		
	}
	/**
	 * Rebuilds the themed clock. gen_Location runs first, then the theme's serialized array
	 * decides the label and hand sprites and colours. Everything after gen_Location, including
	 * writing the "clock_theme" preference, happens only when theme data exists and parses to an
	 * array.
	 */
	public void set_clock_theme()
	{

		inner_label_ontop = false;
		gen_Location();
		
	 SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());  
	 String theme_data_str = mOpenHelper.get_meta_data("clock_theme","theme_data");
	 Mixed theme_data = null;
	 MixedArray theme_data_arr = null; 
	 
	 if(theme_data_str.length()>0)
			if(theme_data_str.length()>0)
			{
				theme_data = Pherialize.unserialize(theme_data_str);
				theme_data_arr = theme_data.toArray();
			}

	boolean day_source_enabled = false;
	
	if(theme_data_arr!= null)
	{
		// The theme supplies its own label rectangle only when "source_w" is present and non-zero;
		// otherwise an invisible default label at (0,0,400,400) is added.
		if(theme_data_arr.containsKey("source_w"))
			if(theme_data_arr.getFloat("source_w")!= 0)
				day_source_enabled = true;
				
		if(!day_source_enabled )
		{
			BitmapTexture clock_label = new BitmapTexture(null,"");
		    clock_label.s_x = 0.0f;
		    clock_label.s_y = 0.0f;
		    clock_label.s_w = 400.0f;
		    clock_label.s_h = 400.0f;	    		
		    clock_label.color2 = new float[]{0f,0.75f,1.0f,1.0f};
		    clock_label.mode = 5;
		    clock_label.texture_index = 0;			
			clock_label.resource_file = false;
			clock_label.filename ="location.png";
			clock_label.ServiceID = "clock_label";
			clock_label.z_order = 1;
			clock_label.visible = false;
		    bitmap_list.add(clock_label);			
		   
		}
		else
		{
			
			if(theme_data_arr.containsKey("inner_label_ontop"))
       		 inner_label_ontop =theme_data_arr.getBoolean("inner_label_ontop");
			
			// The theme value is saved here because the field is cleared after the label is added.
			// It decides whether the two inset sprites are added, and is written back to the field
			// afterwards.
			final boolean  tinner_label_ontop = inner_label_ontop;
			
			BitmapTexture clock_label = new BitmapTexture(null,"");
		    clock_label.s_x = theme_data_arr.getFloat("source_x");
		    clock_label.s_y = theme_data_arr.getFloat("source_y");
		    clock_label.s_w = theme_data_arr.getFloat("source_w");
		    clock_label.s_h = theme_data_arr.getFloat("source_h");	
		    clock_label.color = new float[]{1.0f,1.0f,1.0f,1.0f};
		    clock_label.resource_file = false;
		    clock_label.filename ="location.png";
		    clock_label.ServiceID = "clock_label";
		    if(inner_label_ontop)
		    clock_label.ServiceID = "clock_frame";
		    
		    clock_label.touch_filtered = false;
		    clock_label.mode = 5;		    
		    clock_label.visible = true;
		    clock_label.texture_index = 0;
		    clock_label.z_order = 1;  
		    if(inner_label_ontop)
		    	clock_label.z_order = 0;
		    
		    bitmap_list.add(clock_label);	
		    inner_label_ontop = false;
		    if(tinner_label_ontop)
		    {
		    // The 800 sizes are overwritten below. The final rectangle is the 400 px square at y
		    // 400 inset by 5 px on each side, which is (5, 405, 390, 390).
		    BitmapTexture tclock_label = new BitmapTexture(null,"");
		    tclock_label.s_w = 800.0f;
		    tclock_label.s_h = 800.0f;
		    
		    tclock_label.s_x = 5.0f;
		    tclock_label.s_y = 400.0f+5.0f;
		    tclock_label.s_w = 400.0f-10.0f;
		    tclock_label.s_h = 400.0f-10.0f;		    
		    
		    tclock_label.color = new float[]{1.0f,1.0f,1.0f,0.0f};
		    tclock_label.color2 = new float[]{1.0f,1.0f,1.0f,0.0f};
		    tclock_label.mode = 3;
		    tclock_label.z_order = -1;			
		    tclock_label.texture_index = 0;			
		    tclock_label.visible = false;
		    tclock_label.ServiceID = "clock_label";
		    bitmap_list.add(tclock_label);	
		    }
		    inner_label_ontop =  tinner_label_ontop;
		    
		    if(tinner_label_ontop)
		    {
		    	// A second sprite on the same inset rectangle, holding the dark grey and blue
		    	// colour pair under "clock_color".
		    	BitmapTexture clock_color = new BitmapTexture(null,"");
			    clock_color.s_w = 800.0f;
			    clock_color.s_h = 800.0f;
			    
			    clock_color.s_x = 5.0f;
			    clock_color.s_y = 400.0f+5.0f;
			    clock_color.s_w = 400.0f-10.0f;
			    clock_color.s_h = 400.0f-10.0f;		    
			    
			    clock_color.color = new float[]{0.23f,0.23f,0.23f,0.68f};
			    clock_color.color2 = new float[]{0.f,0.25f,0.95f,0.88f};
			    clock_color.mode = 3;
			    clock_color.z_order = -1;			
			    clock_color.texture_index = 0;			
			    clock_color.visible = false;
			    clock_color.ServiceID = "clock_color";
			    bitmap_list.add(clock_color);
		    }
		}		
	    
		
			   // Each hand follows the same rule: a non-zero "<hand>_w" uses the theme's x, y, w,
			   // h and pixel value as a visible mode 5 sprite. Otherwise a fixed default rectangle
			   // is added in mode 3, invisible, with a built-in pixel value (second 55, minute
			   // 150, hour 84).
			   boolean second_source_enabled = false;
		    	if(theme_data_arr.containsKey("second_w"))
					if(theme_data_arr.getFloat("second_w")!= 0)
						second_source_enabled = true;
		    		
					    if(!second_source_enabled )
					    {
						    BitmapTexture second = new BitmapTexture(null,"");
						    second.s_x = 618.0f;
						    second.s_y = 399.0f;
						    second.s_w = 23.0f;
						    second.s_h = 193.0f;				    
						    second.color = new float[]{1.0f,0.5f,0.0f,0.5f};
						    second.mode = 3;
						    second.texture_index = 0;
						    second.z_order = 5;
						    second.ServiceID = "second";					 
						    second.visible = false;
						    
						    second_pixel = 55.0f;
						    bitmap_list.add(second);	
					    	}
					    else
					    {
					    	    BitmapTexture second = new BitmapTexture(null,"");
					            second.s_x = theme_data_arr.getFloat("second_x");
							    second.s_y = theme_data_arr.getFloat("second_y");
							    second.s_w = theme_data_arr.getFloat("second_w");
							    second.s_h = theme_data_arr.getFloat("second_h");	
							    second.color = new float[]{1.0f,1.0f,1.0f,1.0f};
							    second.resource_file = false;
							    second.filename ="location.png";
							    second.ServiceID = "second";
							    second.touch_filtered = false;
							    second.mode = 5;		    
							    second.visible = true;
							    second.texture_index = 0;
							    second.z_order = 5;	
							    second_pixel = theme_data_arr.getFloat("second_p");	  
							    bitmap_list.add(second);
						    }
				    
			  
		  boolean minute_source_enabled = false;
		    	if(theme_data_arr.containsKey("minute_w"))
					if(theme_data_arr.getFloat("minute_w")!= 0)
						minute_source_enabled = true;
		    		
					if(!minute_source_enabled) 
					    {
						    BitmapTexture minute = new BitmapTexture(null,"");
			    			minute.s_x = 728.0f;
			    			minute.s_y = 83.0f;
			    			minute.s_w = 68.0f;
			    			minute.s_h = 515.0f;	
			    			
			    			
							minute.color = new float[]{1.0f,0.85f,0.0f,0.75f};
							minute.mode = 3;
							minute.texture_index = 0;
							minute.z_order = 4;	
							minute.ServiceID = "minute";	
							minute.visible = false;
							
							minute_pixel = 150.0f;
							
							bitmap_list.add(minute);
									
					    }
					else
					{
					    	    BitmapTexture minute = new BitmapTexture(null,"");
						        minute.s_x = theme_data_arr.getFloat("minute_x");
								minute.s_y = theme_data_arr.getFloat("minute_y");
								minute.s_w = theme_data_arr.getFloat("minute_w");
								minute.s_h = theme_data_arr.getFloat("minute_h");
								 minute.color = new float[]{1.0f,1.0f,1.0f,1.0f};
								 minute.resource_file = false;
								 minute.filename ="location.png";
								 minute.ServiceID = "minute";
								 minute.touch_filtered = false;
								 minute.mode = 5;		    
								 minute.visible = true;
								 minute.texture_index = 0;
								 minute.z_order = 4;	
								 minute_pixel = theme_data_arr.getFloat("minute_p");	
								 bitmap_list.add(minute);
						    }				
			    
			 
		    	BitmapTexture hour = null;
			    {
			    	boolean hour_source_enabled = false;
			    	if(theme_data_arr.containsKey("hour_w"))
						if(theme_data_arr.getFloat("hour_w")!= 0)
							hour_source_enabled = true;
			    		
			    	if(!hour_source_enabled)
			    	{
							hour = new BitmapTexture(null,"");
		    			    hour.s_x = 329.0f;
		    			    hour.s_y = 3.0f;
		    			    hour.s_w = 154.0f;
		    			    hour.s_h = 362.0f;
		    			    hour.color = new float[]{1.0f,0.75f,0.0f,0.75f};
		    			    hour.mode = 3;
						    hour.texture_index = 0;
						    hour.z_order = 3;	
						    hour.ServiceID = "hour";
						    
						    hour.visible = false;								    
						    hour_pixel = 84.0f;								    
						    bitmap_list.add(hour);
			    	}
			    	else
			    	{

					    hour = new BitmapTexture(null,"");
				        hour.s_x = theme_data_arr.getFloat("hour_x");
					    hour.s_y = theme_data_arr.getFloat("hour_y");
					    hour.s_w = theme_data_arr.getFloat("hour_w");
					    hour.s_h = theme_data_arr.getFloat("hour_h");	 
					    hour.color = new float[]{1.0f,1.0f,1.0f,1.0f};
					    hour.resource_file = false;
					    hour.filename ="location.png";
					    hour.ServiceID = "hour";
					    hour.touch_filtered = false;
					    hour.mode = 5;		    
					    hour.visible = true;
					    hour.texture_index = 0;
					    hour.z_order = 3;	
					    hour_pixel = theme_data_arr.getFloat("hour_p");
					    bitmap_list.add(hour);
			    	}
			    }				
	 
		    
		  // parseColor accepts #RRGGBB or #AARRGGBB and throws IllegalArgumentException otherwise.
		  // Each channel is divided by 255; for example, "#80FF0000" gives {1.0, 0.0, 0.0, 128/255
		  // ≈ 0.502}.
		  if(theme_data_arr.containsKey("backgnd_color"))
		  {
		       final String color_str = theme_data_arr.getString("backgnd_color");
		       
		       int color = android.graphics.Color.parseColor(color_str);
		       backgnd_color = new float[]{
		                android.graphics.Color.red(color)/(float)(255),
			            android.graphics.Color.green(color)/(float)(255),
		                android.graphics.Color.blue(color)/(float)(255),
		                android.graphics.Color.alpha(color)/(float) (255) }; 
		  }

		  if(theme_data_arr.containsKey("backgnd_color2"))
		  {
		       final String color_str = theme_data_arr.getString("backgnd_color2");
		       
		       int color = android.graphics.Color.parseColor(color_str);
		       backgnd_color2 = new float[]{
		    		    android.graphics.Color.red(color)/(float)(255),
			            android.graphics.Color.green(color)/(float)(255),
		                android.graphics.Color.blue(color)/(float)(255),
		                android.graphics.Color.alpha(color)/(float) (255) }; 
		  }
		  if(theme_data_arr.containsKey("hour_color"))
		  {
		       final String color_str = theme_data_arr.getString("hour_color");
		       
		       int color = android.graphics.Color.parseColor(color_str);
		       hour_color = new float[]{
		    		    android.graphics.Color.red(color)/(float)(255),
			            android.graphics.Color.green(color)/(float)(255),
		                android.graphics.Color.blue(color)/(float)(255),
		                android.graphics.Color.alpha(color)/(float) (255) }; 
		  }	
		  if(theme_data_arr.containsKey("minute_color"))
		  {
		       final String color_str = theme_data_arr.getString("minute_color");
		       
		       int color = android.graphics.Color.parseColor(color_str);
		       minute_color = new float[]{
		    		    android.graphics.Color.red(color)/(float)(255),
			            android.graphics.Color.green(color)/(float)(255),
		                android.graphics.Color.blue(color)/(float)(255),
		                android.graphics.Color.alpha(color)/(float) (255) }; 
		  }	
		  if(theme_data_arr.containsKey("second_color"))
		  {
		       final String color_str = theme_data_arr.getString("second_color");
		       
		       int color = android.graphics.Color.parseColor(color_str);
		       second_color = new float[]{
		    		    android.graphics.Color.red(color)/(float)(255),
			            android.graphics.Color.green(color)/(float)(255),
		                android.graphics.Color.blue(color)/(float)(255),
		                android.graphics.Color.alpha(color)/(float) (255) }; 
		  }		    
		   // The preference written here is what init_texture reads on the next build to call
		   // set_clock_theme instead of adding the default frame and label; commit writes it
		   // synchronously.
		   clock_theme_enabled  = true;
		   SharedPreferences.Editor e = preferences.edit();
		  if(! clock_theme_enabled )
		       e.putBoolean("clock_theme",false);
		  else
		       e.putBoolean("clock_theme",true);  
	       e.commit();  
	}
	}
		
	/**
	 * Builds the initial scene in a fixed order: the "days" sprite, gen_Location, then the default
	 * frame and label when the theme preference is off. It then loads jso, creates the text
	 * objects if tm exists, and adds five touch buttons. It ends by posting 0x134 or applying the
	 * theme.
	 */
	@Override
	protected void init_texture()
	{

		 SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());  	
     
		BitmapTexture calendar = new BitmapTexture(null,"");
		 calendar.s_x = 0.0f;
		 calendar.s_y = 0.0f;
		 calendar.s_w = 255.0f;
		 calendar.s_h = 120.0f;
		 calendar.color = new float[]{0.65f,0.65f,0.65f,0.65f};
		 calendar.mode = 3;
		 calendar.texture_index = 0;
		 calendar.z_order = 3;	
		 calendar.visible = true;
		 calendar.ServiceID = "days";
		 bitmap_list.add(calendar);
		 
		 gen_Location();

			 // This local shadows the field of the same name; the field stays as it was until
			 // set_clock_theme sets it.
			 boolean clock_theme_enabled = preferences.getBoolean("clock_theme",false); 
			 if(!clock_theme_enabled)
			 {
					    BitmapTexture clock_frame = new BitmapTexture(null,"");
					    clock_frame.s_x = 0.0f;
					    clock_frame.s_y = 400.0f;
					    clock_frame.s_w = 400.0f;
					    clock_frame.s_h = 400.0f;		    	
					    clock_frame.color = new float[]{0.75f,0.75f,0.75f,0.75f};
					    clock_frame.color2 = new float[]{0.95f,0.95f,0.0f,0.45f};
					    
					    clock_frame.mode = 5;
					    clock_frame.z_order = 1;
					    clock_frame.visible = true;
					    clock_frame.texture_index = 0;
					    clock_frame.priority = 0;			
			
						clock_frame.resource_file = false;
						clock_frame.filename ="location.png";
					    clock_frame.ServiceID = "clock_frame";	    
			
					    BitmapTexture clock_label = new BitmapTexture(null,"");
					    clock_label.x = 0.05f; 
					    clock_label.w = 0.30f;
					    clock_label.y = 0.05f; 
					    clock_label.h = 0.15f;
					    
					    
					    clock_label.s_x = 500.0f;
					    clock_label.s_y = 0.0f;
					    clock_label.s_w = 400.0f;
					    clock_label.s_h = 400.0f;	    		

					    // pick a random label colour
					    Random randGen = new Random();
					    int rand;
					    int max =0,min=0;
						
					    max=8;
					    min=0;
					    // nextInt(8) yields 0 to 7, so each colour has a 1-in-8 chance, and 7
					    // falls to the white default.
					    rand = randGen.nextInt(max) + min;

					    switch(rand)
					    {
							case 0:clock_label.color = new float[]{1.0f,0.0f,0.0f,1.0f};
								break;
							case 1:clock_label.color = new float[]{0.0f,1.0f,0.0f,1.0f};
									break;
							case 2:clock_label.color = new float[]{0.0f,0.0f,1.0f,1.0f};
									break;
							case 3:clock_label.color = new float[]{0.0f,0.5f,1.0f,1.0f};
									break;
							case 4:clock_label.color = new float[]{1.0f,1.0f,0.0f,1.0f};
									break;
							case 5:clock_label.color = new float[]{1.0f,0.0f,1.0f,1.0f};
									break;
							case 6:clock_label.color = new float[]{0.0f,1.0f,1.0f,1.0f};
									break;
							default:clock_label.color = new float[]{1.0f,1.0f,1.0f,1.0f};
					    		break;									
						}		

				      // The frame takes the label's random RGB at alpha 0.23, replacing the grey
				      // set when it was created.
				      clock_frame.color = new float[]{clock_label.color[0],clock_label.color[1],clock_label.color[2],0.23f};

				       clock_label.mode = 5;
				       clock_label.texture_index = 0;			
				       clock_label.resource_file = false;
				       clock_label.filename ="location.png";
				       clock_label.ServiceID = "clock_label";
				       clock_label.z_order = 2;
				       clock_label.visible = true;
				       bitmap_list.add(clock_label);
				       
				       bitmap_list.add(clock_frame);		
			 }  

			try
			{
				// jso comes from the "language"/"draw_param" meta value. A parse failure skips
				// setup_solat, leaves jso unchanged (null on first load) and disables the
				// rectangle lookups in child_update.
				String str = mOpenHelper.get_meta_data("language", "draw_param"); 
				jso = new JSONObject(str);
				setup_solat(jso,"tahajud");
			}
			catch(JSONException e)
			{
			}			
			
		  	
			// Text objects are only created when the text manager exists; child_update and
			// reloadsettings look up "to_day" and "bm_eng_label" by these names.
			if(tm_created)
			{	// hijri calendar
		    	TextObject hijri_cal = new TextObject("",new float[]{ 0.85f, 0.85f, 0.85f, 0.95f });
				hijri_cal.z_order = 2;
				hijri_cal.visible = true;
				tm.addText("hijri_cal", hijri_cal);
		    	TextObject gregorian_cal = new TextObject("",new float[]{ 0.75f, 0.75f, 0.75f, 0.95f });
				gregorian_cal.z_order = 2;
				gregorian_cal.visible = true;
				tm.addText("gregorian_cal", gregorian_cal);
				//----------
				TextObject to_day = new TextObject("0",new float[]{ 1.0f, 1.0f, 1.0f, 1.f });
				to_day.z_order = 4;
				to_day.visible = true;
				tm.addText("to_day", to_day);		
				//---------- 

				TextObject day_label = new TextObject("days",new float[]{ 0.0f, 0.0f, 0.0f, 0.75f });
				day_label.z_order = 4;
				day_label.visible = true;
				tm.addText("day_label", day_label);	
				
				TextObject imp_date_date = new TextObject("",new float[]{ 1.0f, 1.0f, 1.0f, 0.75f });
				imp_date_date.z_order = 4;
				imp_date_date.visible = true;
				tm.addText("imp_date_date", imp_date_date);	
				
			}			
			//---------
			
		    //play stop azan
			    BitmapTexture azan_stop= new BitmapTexture(null,"");
			    azan_stop.s_x = 23.0f;
			    azan_stop.s_y = 129.0f;
			    azan_stop.s_w = 205.0f;
			    azan_stop.s_h = 192.0f;
			    azan_stop.color = new float[]{0.75f,0.75f,0.75f,0.55f};
			    azan_stop.mode = 3;
			    azan_stop.texture_index = 0;
			    azan_stop.z_order = 1;
			    azan_stop.visible= true;
			    azan_stop.ServiceID = "stop_azan";
			    azan_stop.touch_filtered = true; 
			    bitmap_list.add(azan_stop);	
			    
				if(tm_created)
				{	
		    		TextObject azan_stop_label = new TextObject("STOP",new float[]{ 0.0f, 0.0f, 0.0f, 0.65f });
		    		azan_stop_label.z_order = 2;
		    		azan_stop_label.visible = true;
					tm.addText("azan_stop_label", azan_stop_label);	        		
				}			    
			    
			    
				BitmapTexture lock_wake= new BitmapTexture(null,"");
				lock_wake.s_x = 23.0f;
				lock_wake.s_y = 129.0f;
				lock_wake.s_w = 205.0f;
				lock_wake.s_h = 192.0f;
				lock_wake.color = new float[]{0.75f,0.75f,0.75f,0.55f};
				lock_wake.mode = 3;
				lock_wake.texture_index = 0;
				lock_wake.z_order = 1;
				lock_wake.visible= true;
				lock_wake.ServiceID = "lock_wake";
				lock_wake.touch_filtered = true; 
				bitmap_list.add(lock_wake);	
				    
					if(tm_created)
					{	
			    		TextObject lock_wake_label = new TextObject("Lock Wake",new float[]{ 0.0f, 0.0f, 0.0f, 0.65f });
			    		lock_wake_label.z_order = 2;
			    		lock_wake_label.visible = true;
						tm.addText("lock_wake_label", lock_wake_label);	        		
					}	

    
			    BitmapTexture bm_eng= new BitmapTexture(null,"");
			    bm_eng.s_x = 23.0f;
			    bm_eng.s_y = 129.0f;
			    bm_eng.s_w = 205.0f;
			    bm_eng.s_h = 192.0f;
			    bm_eng.color = new float[]{0.75f,0.75f,0.75f,0.55f};
			    bm_eng.mode = 3;
			    bm_eng.texture_index = 0;
			    bm_eng.z_order = 1;
			    bm_eng.visible= true;
			    bm_eng.ServiceID = "bm_eng";
			    bm_eng.touch_filtered = true; 
			    bitmap_list.add(bm_eng);	
			    
				if(tm_created)
				{	
					TextObject bm_eng_label;
					// The initial text follows prefEnglish; reloadsettings later swaps it when the
					// preference changes.
					if(prefEnglish)
						bm_eng_label = new TextObject("ENG",new float[]{ 0.0f, 0.0f, 0.0f, 0.65f });
					else
						bm_eng_label = new TextObject("BM",new float[]{ 0.0f, 0.0f, 0.0f, 0.65f });
		    		bm_eng_label.z_order = 2;
		    		bm_eng_label.visible = true;
					tm.addText("bm_eng_label", bm_eng_label);	        		
				}			    

			    BitmapTexture next_hadith= new BitmapTexture(null,"");
			    next_hadith.s_x = 23.0f;
			    next_hadith.s_y = 129.0f;
			    next_hadith.s_w = 205.0f;
			    next_hadith.s_h = 192.0f;
				next_hadith.color = new float[]{0.75f,0.75f,0.75f,0.55f};
				next_hadith.mode = 3;
				next_hadith.texture_index = 0;
				next_hadith.z_order = 1;
				next_hadith.visible= true;
				next_hadith.ServiceID = "next_hadith";
				next_hadith.touch_filtered = true; 
				bitmap_list.add(next_hadith);	
				    
					if(tm_created)
					{	
			    		TextObject next_hadith_label = new TextObject("REFRESH",new float[]{ 0.0f, 0.0f, 0.0f, 0.65f });
			    		next_hadith_label.z_order = 2;
			    		next_hadith_label.visible = true;
						tm.addText("next_hadith_label", next_hadith_label);	        		
					}	   			    
			    
				BitmapTexture share = new BitmapTexture(null,"");
			    share.s_x = 23.0f;
			    share.s_y = 129.0f;
			    share.s_w = 205.0f;
			    share.s_h = 192.0f;	
				share.color = new float[]{0.75f,0.75f,0.75f,0.55f};
				share.mode = 3;
				share.texture_index = 0;
				share.z_order = 1;
				share.visible= true;
				share.ServiceID = "share";
				share.touch_filtered = true; 
			    bitmap_list.add(share);
			    
				if(tm_created)
				{	// label
					TextObject setup_location_label = new TextObject("Share",new float[]{ 0.0f, 0.0f, 0.0f, 0.65f });
					setup_location_label.z_order = 2;
					setup_location_label.visible = true;
					tm.addText("share_label", setup_location_label);

					TextObject label = new TextObject("Actif Solat",new float[]{ 1.0f, 1.0f, 1.0f, 0.65f });
					label.z_order = 2;
					label.y = 0.001f;
					label.h = 0.02f;
					label.w = 0.30f;
					label.x = 0.01f;
					label.visible = false;
					tm.addText("label",  label);
				}			   			    
				 
			    // Uses the preference value read above, so the themed path runs only when a
			    // previous set_clock_theme stored true.
			    if(!clock_theme_enabled)
			    	PostMessage(0x134);
	            else
			    	set_clock_theme();
	            
	}
	/**
	 * Each reset discards the previous SolatAzanPlay and its state. The new instance gets
	 * line2_count as its line total, and settings are reloaded afterwards so the preference fields
	 * are current before the next child_update.
	 */
	@Override
	protected void reset_param()
	{
		Log.d("reset","reset param");
		
		solatazanplay = new SolatAzanPlay();
		
		solatazanplay.line_count = line2_count;

		reloadsettings();
		
	}
	
	@Override
	public void Draw(float [] view_matrix,long present_time_millis, long delta_millis)
	{

	}
	
	@Override
	public void onPause()
	{
	}
	
}
