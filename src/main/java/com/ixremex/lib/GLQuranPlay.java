/*
 * Draws a verse-reading screen with an analogue clock, a prayer-time countdown panel and a row of
 * menu buttons, on top of the GLRenderer base class. init_texture describes each sprite as a
 * BitmapTexture in bitmap_list and each label as a TextObject in tm, under ServiceID strings.
 * child_update then looks those same strings up in sceneSprite.texture_list and tm on every frame,
 * and sets each sprite's screen rectangle, visibility and rotation from mScreenWidth and
 * mScreenHeight. reinit reads the current verse from the database and posts it through
 * mMsgHandler. Public fields such as VerseID, suraID, menu_visible, translation_only, the num_*
 * rectangles and h1/h2 are not set by the verse lookup; they are read here and decide the layout.
 */
package com.ixremex.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bravivex.lib.BitmapTexture;
import com.bravivex.lib.DSolatCalc;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.GLRenderer;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.TextObject;
import com.bravivex.lib.TextureObject;

import java.util.Calendar;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GLQuranPlay extends GLRenderer {

	/**
	 * Takes the shared DatabaseHandler from the application, which reinit and init_texture use for
	 * meta data and verse queries, so both rely on this constructor having run.
	 */
	public GLQuranPlay(Context context){
		super(context);
		mOpenHelper = BravivexApplication.getHelper(context);
	}
	
	/**
	 * Collects dt in milliseconds between prayer-time recalculations. It is reset to 0 only inside
	 * the solatcalc branch, so while solatcalc is null the sum keeps growing and the check passes
	 * on every frame.
	 */
	float time_lapse = 0.0f;
	float line_lapse = 0.0f;
	/**
	 * When null, child_update skips the per-second calculation and CountUpDownTime keeps its last
	 * value.
	 */
	public DSolatCalc solatcalc = null;
	/**
	 * Copied into solatcalc before every CalcSolatTime call, so changes take effect within about
	 * one second.
	 */
	public double GLT, GBT , GMT;
	/**
	 * Passed to solatcalc.format24hr before each calculation.
	 */
	public boolean pref24hrFormat = true;
	/**
	 * Passed as the first argument of CalcSolatTime.
	 */
	public boolean prefEnglish = true;
	public String locality = "";
	public double HGT;

	public String multiline = "";
	public boolean start_split = false;
	public boolean started = true;
	public int start_i = 0;
	public boolean paused = false;
	/**
	 * Sets the visibility of the quran_translate texture on every frame.
	 */
	public boolean display_translate = true;
	/**
	 * Loaded from preferences with a default of true. It shows the delay_info counter and hides
	 * the clock pieces, and the reverse when false; when translation_only is set it also lets
	 * play_duration count down.
	 */
	public boolean delay_enabled = false;
	/**
	 * When true, the verse capture strips, numeric and end sprites are hidden, and play_duration
	 * stops counting up.
	 */
	public boolean translation_only = false;
	/**
	 * Visibility of the share, pause, Translation, reset, auto_play and delay buttons, their
	 * labels and the menu frame, applied on each frame.
	 */
	public boolean menu_visible = false;
	/**
	 * Parsed draw_param meta data: an object keyed by prayer names, each holding x, y, w and h. It
	 * stays null if parsing fails, and child_update then skips setup_source_coor and does not
	 * change ActiveAzanStr.
	 */
	JSONObject jso = null;
	/**
	 * Cached reference to the solat_texture sprite. reset_param clears it, and the days block in
	 * child_update looks it up again when it finds it null.
	 */
	protected TextureObject solat_texture = null;
	/**
	 * When true, the menu frame is forced visible and stretched from y 0.15 to a height of 0.75 of
	 * the screen.
	 */
	public boolean autoplay_menu_visible = false;
	/**
	 * num_x, num_y, num_w and num_h form the rectangle of the numeric sprite as fractions of the
	 * screen. No code in this class assigns them; child_update only reads them.
	 */
	public float num_w = 0.0f;
	public float num_h = 0.0f;
	public float num_x = 0.0f;
	public float num_y = 0.0f;
	/**
	 * Seconds accumulated from dt. It counts up while translation_only is false and counts down
	 * toward zero when translation_only and delay_enabled are both true. Its integer part is shown
	 * in delay_info_label.
	 */
	public float play_duration = 0.0f;
 	
	/**
	 * Screen-height fractions for the quran_sura_1 and quran_sura_2 strips; landscape adds 30% to
	 * each.
	 */
	public float h1 = 0.0f;
	public float h2 = 0.0f;
    
	/**
	 * Rectangle of the end sprite as fractions of the screen. num_xx is also compared with 0.05 to
	 * decide the landscape left shift of both numeric and end.
	 */
	public float num_xx = 0.0f;
	public float num_yy = 0.0f;
	public float num_ww = 0.0f;
	public float num_hh = 0.0f;
	public boolean forced_quran = false;
	DatabaseHandler mOpenHelper = null;
	public boolean AutoQuranJumaat = true;
	/**
	 * A negative value selects the opening-formula branch in reinit, zero selects the bismillah
	 * branch and a positive value looks up that verse. Any value of zero or below hides the
	 * numeric and end sprites.
	 */
	public int VerseID = -1;
	public int suraID = 1;
	/**
	 * Cleared by child_update once the countdown of play_duration reaches zero or below.
	 */
	public boolean isDelayed = false;
	/**
	 * Loaded from preferences with a default of false. It only picks the label colour of the
	 * Translation button: white when on, black when off.
	 */
	public boolean display_translation = true;

	@Override
	protected void surface_changed() {
		reinit();
	}
	
	@Override
	public void reloadsettings()
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		delay_enabled=settings.getBoolean("delay_enabled",true);
		display_translation=settings.getBoolean("display_translation", false);
	}
	
	/**
	 * Posts bare messages 910 and 204, then builds one JSON object (quran, SuraID, AyahID,
	 * AyahText, Translation), wraps it in a one-element JSONArray and posts it as message 202.
	 * Each of the three VerseID branches posts exactly one 202 message, whether or not its
	 * database row exists; a missing row only changes the text.
	 */
	public void reinit()
	{
		Message meg = new Message();
		meg.what=910;
		GLQuranPlay.this.mMsgHandler.sendMessage(meg);
		meg = new Message();
		meg.what=204;
		GLQuranPlay.this.mMsgHandler.sendMessage(meg);
		// The readable database is not closed here; only the cursors are closed after each query.
		SQLiteDatabase db = mOpenHelper.getReadableDB();
		JSONObject meta_data = new JSONObject();
		int userID;
		// The lang_use meta value picks the DatabaseID of the translation rows. An empty string
		// falls back to 200. A non-numeric value makes Integer.valueOf throw
		// NumberFormatException, which the JSONException handler below does not catch.
		String data = mOpenHelper.get_meta_data("quranic","lang_use");
		if(data.length()>0)userID = Integer.valueOf(data);
		else userID=200;
		try {
			meta_data.put("quran", true);
			// AyahID carries VerseID unchanged, so the receiver also gets the negative and zero
			// values that select the fixed texts.
			meta_data.put("SuraID", suraID);
			meta_data.put("AyahID", VerseID);
			
			Log.d("surface","v:" + VerseID);
			// For a negative id, the Arabic line comes from the auzubillah string resource. The
			// translation comes from row SuraID 1, VerseID 0 of the chosen language, and the
			// seek_refuge resource is used when that row is missing.
			if(VerseID<0)
				{
				meta_data.put("AyahText", mContext.getResources().getString(R.string.auzubillah));
				String sql = "Select AyahText from quran where DatabaseID='" + userID +"' and SuraID='1' and VerseID='0'";
				Cursor sql_c = db.rawQuery(sql,null);
				if(sql_c.moveToFirst())
					{
					String translation= sql_c.getString(sql_c.getColumnIndex("AyahText"));
					meta_data.put("Translation",translation);
					meg = new Message();
					meg.what=202;
					JSONArray item_data = new JSONArray();
					item_data.put(meta_data);
					meg.obj = item_data;
					GLQuranPlay.this.mMsgHandler.sendMessage(meg);
					}
				else
					{
					meta_data.put("Translation",mContext.getResources().getString(R.string.seek_refuge));
					meg = new Message();
					meg.what=202;
					JSONArray item_data = new JSONArray();
					item_data.put(meta_data);
					meg.obj = item_data;
					GLQuranPlay.this.mMsgHandler.sendMessage(meg);
					}
					sql_c.close();
				}
			else if(VerseID>0)
			{
			// Arabic text
			String sql = "Select AyahText from quran where DatabaseID='1' and SuraID='" + suraID +"' and VerseID='" + VerseID + "'";
			// Arabic text is always read from DatabaseID 1, and the translation from userID, using
			// the same sura and verse. If the Arabic row is missing, the AyahText key is simply
			// left out of the object.
			Cursor sql_c = db.rawQuery(sql,null);
			
			if(sql_c.moveToFirst())
				{
				String arabic= sql_c.getString(sql_c.getColumnIndex("AyahText"));
				meta_data.put("AyahText", arabic);
				}
			sql_c.close();
			
			// Reuses sql and sql_c for the translation query after the Arabic cursor has been
			// closed.
			sql = "Select AyahText from quran where DatabaseID='" + userID +"' and SuraID='" + suraID + "' and VerseID='" + VerseID + "'";
			sql_c = db.rawQuery(sql,null);
			if(sql_c.moveToFirst())
				{
				String translation= sql_c.getString(sql_c.getColumnIndex("AyahText"));
				meta_data.put("Translation",translation);
				meg = new Message();
				meg.what=202;
				JSONArray item_data = new JSONArray();
				item_data.put(meta_data);
				meg.obj = item_data;
				GLQuranPlay.this.mMsgHandler.sendMessage(meg);
				}
			else
				{
				// An empty translation still goes out, so the receiver gets a 202 message even
				// when the language has no row for this verse.
				meta_data.put("Translation","");
				meg = new Message();
				meg.what=202;
				JSONArray item_data = new JSONArray();
				item_data.put(meta_data);
				meg.obj = item_data;
				GLQuranPlay.this.mMsgHandler.sendMessage(meg);
				}
			sql_c.close();
			
			}
			else
			{
			// For VerseID 0, the bismillah resource is the Arabic line and the translation is
			// taken from sura 1, verse 1 of the chosen language, or an empty string when that row
			// is missing.
			meta_data.put("AyahText", mContext.getResources().getString(R.string.bismillah));
			String sql = "Select AyahText from quran where DatabaseID='" + userID +"' and SuraID='1' and VerseID='1'";
			Cursor sql_c = db.rawQuery(sql,null);
			
			if(sql_c.moveToFirst())
			{
			String translation= sql_c.getString(sql_c.getColumnIndex("AyahText"));
			meta_data.put("Translation",translation);
			meg = new Message();
			meg.what=202;
			JSONArray item_data = new JSONArray();
			item_data.put(meta_data);
			meg.obj = item_data;
			GLQuranPlay.this.mMsgHandler.sendMessage(meg);
			}
			else
			{
			meta_data.put("Translation","");
			meg = new Message();
			meg.what=202;
			JSONArray item_data = new JSONArray();
			item_data.put(meta_data);
			meg.obj = item_data;
			GLQuranPlay.this.mMsgHandler.sendMessage(meg);
			}
			sql_c.close();
			}
		}
		catch (JSONException e) {
		}
	}
	
	 @Override
	 protected void reset_param()
	 {	solat_texture = null;
	 	Log.d("reset","reset param");
		reloadsettings();
	 }
	 
	public void setting_setup(int SuraID)
		{
		
		}

	@Override
	 protected void init_texture() 
	{
		// draw_param is parsed into jso here. setup_source_coor uses the same object later to
		// switch the source rectangle of the solat sprite.
		String str = mOpenHelper.get_meta_data("language", "draw_param");
		try {
			jso = new JSONObject(str);
			setup_solat(jso,"tahajud");
			}
		catch (JSONException e) {
		}
		
		{
			// clock_color is the clock background disc and clock_label is the face drawn over it,
			// at z 1 and 2. Both use location.png with mode 5.
			BitmapTexture bitmap = new BitmapTexture(null,"");
			bitmap.s_x = 5.0f;
			bitmap.s_y = 405;
			bitmap.s_w = 390;
			bitmap.s_h = 390;
			bitmap.color= new float[]{0.75f,0.75f,0.75f,0.50f};
			bitmap.mode=5;
			bitmap.texture_index = 0;
			bitmap.z_order=1;
			bitmap.visible=true;
			bitmap.ServiceID= "clock_color";
			bitmap.touch_filtered = false;
			bitmap.resource_file=false;
			bitmap.filename = "location.png";
			BitmapTexture bitmap1 = new BitmapTexture(null,"");
			bitmap1.x = 0.05f;
			bitmap1.w = 0.30f;
			bitmap1.y = 0.05f;
			bitmap1.h = 0.15f;
			bitmap1.s_x = 500;
			bitmap1.s_y = 0;
			bitmap1.s_w = 400;
			bitmap1.s_h = 400;
			
			// nextInt(8) returns 0 to 7. Cases 0 to 6 pick a saturated colour and 7 falls to the
			// white default. The background then reuses the chosen RGB at alpha 0.23.
			int num = new Random().nextInt(8);
			 switch(num){
			 case 0: bitmap1.color = new float[]{1.0f,0.0f,0.0f,1.0f}; break;
			 case 1: bitmap1.color = new float[]{0.0f,1.0f,0.0f,1.0f}; break;
			 case 2: bitmap1.color = new float[]{0.0f,0.0f,1.0f,1.0f}; break;
			 case 3: bitmap1.color = new float[]{0.0f,0.5f,1.0f,1.0f}; break;
			 case 4: bitmap1.color = new float[]{1.0f,1.0f,0.0f,1.0f}; break;
			 case 5: bitmap1.color = new float[]{1.0f,0.0f,1.0f,1.0f}; break;
			 case 6: bitmap1.color = new float[]{0.0f,1.0f,1.0f,1.0f}; break;
			 default: 
			bitmap1.color = new float[]{1.0f,1.0f,1.0f,1.0f};
			break;
			 }
			// clock background takes the label colour with low alpha
			bitmap.color= new float[]{bitmap1.color[0],bitmap1.color[1],bitmap1.color[2],0.23f};
			bitmap1.mode=5;
			bitmap1.texture_index = 0;
			bitmap1.resource_file=false;
			bitmap1.filename = "location.png";
			bitmap1.ServiceID= "clock_label";
			bitmap1.z_order=2;
			bitmap1.visible= true;
			bitmap_list.add(bitmap);
			bitmap_list.add(bitmap1);
		}
		    
			{// hr
				// Hour hand. Its size, pivot and angle are computed from the current time on every
				// frame in child_update. The minute and second hands follow with z 3 and 4.
				BitmapTexture bitmap1 = new BitmapTexture(null,"");
				bitmap1.s_x = 329;
				bitmap1.s_y = 3;
				bitmap1.s_w = 154;
				bitmap1.s_h = 362;
				bitmap1.color= new float[]{1.0f,0.75f,0.0f,0.75f};
				bitmap1.mode=3;
				bitmap1.texture_index = 0;
				bitmap1.z_order=2;
				bitmap1.ServiceID= "hour";
				bitmap1.visible= true;
				bitmap_list.add(bitmap1);
			}
			{// min
				BitmapTexture bitmap1 = new BitmapTexture(null,"");
				bitmap1.s_x = 728;
				bitmap1.s_y = 83;
				bitmap1.s_w = 68;
				bitmap1.s_h = 515;
				bitmap1.color= new float[]{1.0f,0.85f,0.0f,0.75f};
				bitmap1.mode=3;
				bitmap1.texture_index = 0;
				bitmap1.z_order=3;
				bitmap1.ServiceID= "minute";
				bitmap1.visible= true;
				bitmap_list.add(bitmap1);
			}
			
			{// sec
				BitmapTexture bitmap1 = new BitmapTexture(null,"");
				bitmap1.s_x = 618;
				bitmap1.s_y = 399;
				bitmap1.s_w = 23;
				bitmap1.s_h = 193;
				bitmap1.color= new float[]{1.0f,0.0f,0.0f,1.0f};
				bitmap1.mode=3;
				bitmap1.texture_index = 0;
				bitmap1.z_order=4;
				bitmap1.ServiceID= "second";
				bitmap1.visible= true;
				bitmap_list.add(bitmap1);
			}
			{// round sec
				// Ring around the clock. Unlike the hands it has a second colour, and child_update
				// rotates it with the seconds.
				BitmapTexture bitmap1 = new BitmapTexture(null,"");
				bitmap1.s_x = 0;
				bitmap1.s_y = 0;
				bitmap1.s_w = 400;
				bitmap1.s_h = 400;
				bitmap1.color= new float[]{0.75f,0.75f,0.75f,0.75f};
				bitmap1.color2= new float[]{0.95f,0.95f,0.0f,0.45f};
				bitmap1.mode=5;
				bitmap1.z_order=3;
				bitmap1.visible= true;
				
				bitmap1.texture_index = 0;
				bitmap1.resource_file=false;
				bitmap1.filename = "location.png";
				bitmap1.ServiceID= "clock_frame";
				bitmap1.angle=0;
				bitmap_list.add(bitmap1);
				
			}
			
			
			  {//menu frame
					// Backdrop behind the menu button row. child_update stretches it to cover six
					// button columns and two rows.
					BitmapTexture bitmap = new BitmapTexture(null,"");
					bitmap.s_x = 0.0f;
					bitmap.s_y = 0;
					bitmap.s_w = 255;
					bitmap.s_h = 120;
					bitmap.color= new float[]{0.15f,1.0f,0.15f,0.85f};
					bitmap.color2= new float[]{0.15f,0.15f,1.0f,0.85f};
					bitmap.mode=3;
					
					bitmap.texture_index = 0;
					bitmap.z_order=2;
					bitmap.visible=true;
					bitmap.ServiceID= "menu_frame";
					bitmap.touch_filtered = false;
					bitmap_list.add(bitmap);
				}
			  if(true){
				  // auto_play is the first of the buttons. Each button below sets touch_filtered
				  // to true, while the frames, borders, panels and clock face set it to false or
				  // leave it unset.
				  BitmapTexture bitmap = new BitmapTexture(null,"");
					bitmap.s_x = 23;
					bitmap.s_y = 129;
					bitmap.s_w = 205;
					bitmap.s_h = 192;
					bitmap.color= new float[]{0.65f,0.65f,0.65f,0.65f};
					bitmap.mode=3;
					bitmap.texture_index=0;
					bitmap.z_order=3;
					bitmap.visible=true;
					bitmap.ServiceID="auto_play";
					bitmap.touch_filtered = true;
					bitmap_list.add(bitmap);
					if(tm_created)
					{
					TextObject to = new TextObject("auto play",new float[]{0.0f,0.0f,0.0f,0.65f});
					to.z_order=4;
					to.visible = true;
					tm.addText("auto_play_label", to);
					}
			  }
			  
			  {//date
					// Countdown panel. to_day holds the text of CountUpDownTime. hijri_cal,
					// gregorian_cal and imp_date_date are registered with empty text, and this
					// class never sets their text or position.
					BitmapTexture bitmap = new BitmapTexture(null,"");
					bitmap.s_x = 0.0f;
					bitmap.s_y = 0.0f;
					bitmap.s_w = 255;
					bitmap.s_h = 120;
					bitmap.color= new float[]{0.65f,0.65f,0.65f,0.65f};
					bitmap.mode=3;
					bitmap.texture_index = 0;
					bitmap.z_order=3;
					
					bitmap.visible=true;
					bitmap.ServiceID= "days";
					bitmap_list.add(bitmap);
					if(tm_created)
					{
					TextObject to = new TextObject("",new float[]{0.85f,0.85f,0.85f,0.95f});
					to.z_order=2;
					to.visible = true;
					tm.addText("hijri_cal", to);
					
					
					 to = new TextObject("",new float[]{0.75f,0.75f,0.75f,0.95f});
					to.z_order=2;
					to.visible = true;
					tm.addText("gregorian_cal", to);
					}
					
					if(tm_created)
					{
						// Starts as "0" in dark red. child_update replaces the text each frame and
						// switches the colour between green and dark red.
						TextObject to = new TextObject("0",new float[]{0.5f,0.0f,0.0f,1.0f});
						to.z_order=4;
						to.visible = true;
						tm.addText("to_day", to);
					}
					
					
					
					if(tm_created)
					{
						TextObject to = new TextObject("days",new float[]{0.0f,0.0f,0.0f,0.75f});
						to.z_order=4;
						to.visible = true;
						tm.addText("day_label", to);
					}
					
					if(tm_created)
					{
						TextObject to = new TextObject("",new float[]{1.0f,1.0f,1.0f,0.75f});
						to.z_order=4;
						to.visible = true;
						tm.addText("imp_date_date", to);
					}

				}
			  

			  
			 
			  if(true){//end
					// The second visible assignment leaves end hidden at creation. child_update
					// then sets its visibility on every frame from translation_only and VerseID.
					BitmapTexture bitmap = new BitmapTexture(null,"");
					bitmap.s_x = 23;
					bitmap.s_y = 129;
					bitmap.s_w = 205;
					bitmap.s_h = 192;
					bitmap.color= new float[]{0.35f,0.35f,0.35f,0.65f};
					bitmap.color2= new float[]{0.15f,0.15f,0.15f,0.75f};
					bitmap.mode=3;
					bitmap.texture_index=0;
					bitmap.z_order=1;
					bitmap.visible = true;
					bitmap.visible=false;
					bitmap.ServiceID="end";
					bitmap.touch_filtered = false;
					bitmap_list.add(bitmap);
				}
		  
			 
			  if(true){
					// The fractional rectangle here puts the bottom edge 0.01 above the screen
					// bottom: y = 1 - (0.12 + 0.01) = 0.87. child_update replaces this with sizes
					// based on get_pixel.
					BitmapTexture bitmap = new BitmapTexture(null,"");
					bitmap.s_x = 656;
					bitmap.s_y = 183;
					bitmap.s_w = 67;
					bitmap.s_h = 123;
					bitmap.x=0.14f;
					bitmap.w=0.10f;
					bitmap.h=0.12f;
					bitmap.y=1.0f-(bitmap.h + 0.01f);
					bitmap.color= new float[]{1.0f,1.0f,1.0f,1.0f};
					bitmap.mode=3;
					bitmap.texture_index = 0;
					bitmap.z_order=1;
					bitmap.visible=true;
					bitmap.ServiceID= "border_left";
					bitmap.touch_filtered = false;
					bitmap_list.add(bitmap);
				}
			  // Same source region as border_left, drawn mirrored through vert_mirror, so the two
			  // borders form a symmetric pair.
			  if(true){
					BitmapTexture bitmap = new BitmapTexture(null,"");
					bitmap.s_x = 656;
					bitmap.s_y = 183;
					bitmap.s_w = 67;
					bitmap.s_h = 123;
					bitmap.x=0.76f;
					bitmap.w=0.10f;
					bitmap.h=0.12f;
					bitmap.y=1.0f-(bitmap.h + 0.01f);
					bitmap.color= new float[]{1.0f,1.0f,1.0f,1.0f};
					bitmap.mode=3;
					
					bitmap.texture_index = 0;
					bitmap.z_order=1;
					bitmap.visible=true;
					bitmap.ServiceID= "border_right";
					bitmap.vert_mirror=true;
					bitmap.touch_filtered = false;
					bitmap_list.add(bitmap);
				}
			 // Stop button. child_update places it at the right edge, two button heights above the
			 // bottom.
			 if(true){
			  	BitmapTexture bitmap = new BitmapTexture(null,"");
					bitmap.s_x = 23;
					bitmap.s_y = 129;
					bitmap.s_w = 205;
					bitmap.s_h = 192;
					bitmap.color= new float[]{0.75f,0.75f,0.75f,0.55f};
					bitmap.mode=3;
					bitmap.texture_index=0;
					bitmap.z_order=1;
					bitmap.visible=true;
					bitmap.ServiceID = "stop";
					bitmap.touch_filtered = true;
					bitmap_list.add(bitmap);
					if(tm_created)
					{
					TextObject to = new TextObject("STOP",new float[]{0.0f,0.0f,0.0f,0.65f});
					to.z_order=2;
					to.visible = true;
					tm.addText("stop_label", to);
					}
					
			  }
			  
			  // Hidden at creation; child_update shows it with menu_visible and switches its label
			  // between PAUSE and RESUME.
			  if(true){
				  BitmapTexture bitmap = new BitmapTexture(null,"");
					bitmap.s_x = 23;
					bitmap.s_y = 129;
					bitmap.s_w = 205;
					bitmap.s_h = 192;
					bitmap.color= new float[]{0.75f,0.75f,0.75f,0.55f};
					bitmap.mode=3;
					bitmap.texture_index=0;
					bitmap.z_order=3;
					bitmap.visible=false;
					bitmap.ServiceID="pause";
					bitmap.touch_filtered = true;
					bitmap_list.add(bitmap);
					if(tm_created)
					{
					TextObject to = new TextObject("PAUSE",new float[]{0.0f,0.0f,0.0f,0.65f});
					to.z_order=4;
					to.visible = true;
					tm.addText("pause_label", to);
					}
					
			  }
			  
			  // Share button, hidden until menu_visible is set; it occupies the fourth column of
			  // the menu row.
			  if(true){
				  BitmapTexture bitmap = new BitmapTexture(null,"");
					bitmap.s_x = 23;
					bitmap.s_y = 129;
					bitmap.s_w = 205;
					bitmap.s_h = 192;
					bitmap.color= new float[]{0.75f,0.75f,0.75f,0.55f};
					bitmap.mode=3;
					bitmap.texture_index=0;
					bitmap.z_order=3;
					bitmap.visible=false;
					bitmap.ServiceID="share";
					bitmap.touch_filtered = true;
					bitmap_list.add(bitmap);
					if(tm_created)
					{
					TextObject to = new TextObject("Share",new float[]{0.0f,0.0f,0.0f,0.65f});
					to.z_order=4;
					to.visible = true;
					tm.addText("share_label", to);
					}
					
					if(tm_created)
					{
					TextObject to = new TextObject("Actif Solat",new float[]{1.0f,1.0f,1.0f,0.65f});
					to.z_order=2;
					to.y = 0.001f;
					to.h =0.02f;
					to.w = 0.285f;
					// Worked for 1080 by 1920 portrait: 1920 * 0.03 / 1080 = 0.0533, so x =
					// 0.0733. The disp_mode icon spans 0.01 to 0.0633, which leaves a 0.01 gap
					// before the label.
					to.x  = 0.02f + (float)(mScreenHeight*0.03f) / (float)mScreenWidth;
					to.visible = false;
					tm.addText("label", to);
					}
					
			  }
			  
			 
			   {
					BitmapTexture bitmap = new BitmapTexture(null,"");
					bitmap.s_x = 252;
					bitmap.s_y = 1;
					bitmap.s_w = 74;
					bitmap.s_h = 74;
					bitmap.y = 0.001f;
					bitmap.h =0.03f;
					// Multiplying the width by height/width makes the 0.03-high icon square in
					// pixels: w * W = 0.03 * H.
					float aspect = (float)mScreenHeight/(float)mScreenWidth;
					bitmap.w=aspect*0.03f;
					bitmap.x = 0.01f;
					bitmap.color= new float[]{1.0f,1.0f,1.0f,1.0f};
					bitmap.mode=3;
					bitmap.texture_index = 0;
					bitmap.z_order=3;
					bitmap.visible=false;
					bitmap.ServiceID= "disp_mode";
					bitmap_list.add(bitmap);
				}
			  
			  
			  
			  {//menu
					// Menu button. Unlike the other menu entries it stays visible, and it sits one
					// row below the rest.
					BitmapTexture bitmap = new BitmapTexture(null,"");
					bitmap.s_x = 23;
					bitmap.s_y = 129;
					bitmap.s_w = 205;
					bitmap.s_h = 192;
					bitmap.color= new float[]{0.75f,0.75f,0.75f,0.55f};
					bitmap.mode=3;
					bitmap.texture_index=0;
					bitmap.z_order=3;
					bitmap.visible=true;
					bitmap.ServiceID= "menu";
					bitmap.touch_filtered = true;
					bitmap_list.add(bitmap);
					if(tm_created)
					{
					TextObject to = new TextObject("MENU",new float[]{0.0f,0.0f,0.0f,0.65f});
					to.z_order=4;
					to.visible = true;
					tm.addText("menu_label", to);
					}
					
				}
			  // Reset button, in menu column 1.
			  if(true){//reset
					BitmapTexture bitmap = new BitmapTexture(null,"");
					bitmap.s_x = 23;
					bitmap.s_y = 129;
					bitmap.s_w = 205;
					bitmap.s_h = 192;
					bitmap.color= new float[]{0.75f,0.75f,0.75f,0.55f};
					bitmap.mode=3;
					bitmap.texture_index=0;
					bitmap.z_order=3;
					bitmap.visible=true;
					bitmap.ServiceID= "reset";
					bitmap.touch_filtered = true;
					bitmap_list.add(bitmap);
					if(tm_created)
					{
					TextObject to = new TextObject("RESET",new float[]{0.0f,0.0f,0.0f,0.65f});
					to.z_order=4;
					to.visible = true;
					tm.addText("reset_label", to);
					}
					
			  }
			  
			  // Delay button. Its label colour in child_update reflects delay_enabled.
			  if(true){//delay
					BitmapTexture bitmap = new BitmapTexture(null,"");
					bitmap.s_x = 23;
					bitmap.s_y = 129;
					bitmap.s_w = 205;
					bitmap.s_h = 192;
					bitmap.color= new float[]{0.75f,0.75f,0.75f,0.55f};
					bitmap.mode=3;
					bitmap.texture_index=0;
					bitmap.z_order=3;
					bitmap.visible=true;
					bitmap.ServiceID= "delay";
					bitmap.touch_filtered = true;
					bitmap_list.add(bitmap);
					if(tm_created)
					{
					TextObject to = new TextObject("DELAY",new float[]{0.0f,0.0f,0.0f,0.65f});
					to.z_order=4;
					to.visible = true;
					tm.addText("delay_label", to);
					}
					
			  }
			  // Small panel at the bottom left that shows the integer part of play_duration while
			  // delay_enabled is true.
			  if(true){//delay info
					BitmapTexture bitmap = new BitmapTexture(null,"");
					bitmap.s_x = 23;
					bitmap.s_y = 129;
					bitmap.s_w = 205;
					bitmap.s_h = 192;
					bitmap.color= new float[]{0.75f,0.75f,0.75f,0.55f};
					bitmap.mode=3;
					bitmap.texture_index=0;
					bitmap.z_order=3;
					bitmap.visible=true;
					bitmap.ServiceID= "delay_info";
					bitmap.touch_filtered = true;
					bitmap_list.add(bitmap);
					if(tm_created)
					{
					TextObject to = new TextObject("",new float[]{0.0f,0.0f,0.0f,0.65f});
					to.z_order=4;
					to.visible = true;
					tm.addText("delay_info_label", to);
					}
					
			  }
			  // Translation toggle, in menu column 2. It starts hidden and is shown with
			  // menu_visible.
			  if(true){
				  	BitmapTexture bitmap = new BitmapTexture(null,"");
						bitmap.s_x = 23;
						bitmap.s_y = 129;
						bitmap.s_w = 205;
						bitmap.s_h = 192;
						bitmap.color= new float[]{0.75f,0.75f,0.75f,0.55f};
						bitmap.mode=3;
						bitmap.texture_index=0;
						bitmap.z_order=3;
						bitmap.visible=false;
						bitmap.ServiceID="Translation";
						bitmap.touch_filtered = true;
						bitmap_list.add(bitmap);
						
						if(tm_created)
						{
						TextObject to = new TextObject("Translation",new float[]{0.0f,0.0f,0.0f,0.65f});
						to.z_order=4;
						to.visible = false;
						tm.addText("Translation_label", to);
						}
				  }
		  
		// Posted after every entry has been added to bitmap_list, which completes the sequence
		// that began in reinit.
		Message meg = new Message();
		meg.what=910;
		GLQuranPlay.this.mMsgHandler.sendMessage(meg);
	}
	
	/**
	 * The param argument hides the jso field. getJSONObject throws JSONException when the key is
	 * missing; it is caught silently, so no solat sprite is added in that case. optInt returns 0
	 * for any absent coordinate.
	 */
	void setup_solat(JSONObject jso, String param)
	{
		try {
			jso = jso.getJSONObject(param);
			if(jso != null)
			{
			BitmapTexture bitmap = new BitmapTexture(null,"");
			bitmap.s_x = (float)jso.optInt("x");
			bitmap.s_y = (float)jso.optInt("y");
			bitmap.s_w = (float)jso.optInt("w");
			bitmap.s_h = (float)jso.optInt("h");
			bitmap.color= new float[]{1.0f,1.0f,1.0f,1.0f};
			bitmap.mode=5;
			
			bitmap.ServiceID= "solat_texture";
			bitmap.resource_file=false;
			bitmap.filename = "location.png";
			
			bitmap.z_order=3;
			bitmap.visible=true;
			bitmap.touch_filtered = false;
			bitmap_list.add(bitmap);
			}
			
		} catch (JSONException e) {
		}
		
		
	}
	
	void setup_source_coor(String solat_type)
	{
		// Maps the prayer name from solatcalc to a draw_param key. On a Friday, Zohor maps to
		// jumaat instead of zohor. Any name not listed, including an empty string, falls through
		// to isyak.
		String key = solat_type.equals("Tahajjud")?"tahajud":solat_type.equals("Sahur")?"sahur":solat_type
				.equals("Imsak")?"imsak":solat_type.equals("Subuh")?"fajr":
				solat_type.equals("Syuruk")?"syuruk":solat_type.equals("Dhuha")?"dhuha":solat_type.equals("Zohor")?
				((Calendar.getInstance().get(Calendar.DAY_OF_WEEK)==Calendar.FRIDAY)?"jumaat":"zohor"):
				solat_type.equals("Asar")?"asar":solat_type.equals("Maghrib")?"maghrib":"isyak";
						
		try {
			JSONObject lso = jso.getJSONObject(key);
			if(lso != null && this.solat_texture != null)
			{
				// Converts the pixel rectangle from draw_param into fractions of s_width and
				// s_height. s_w and s_h receive the right and bottom edges (x + w and y + h), not
				// the width and height.
				this.solat_texture.s_x = lso.optInt("x")/this.solat_texture.s_width;
				this.solat_texture.s_y = lso.optInt("y")/this.solat_texture.s_height;
				this.solat_texture.s_w = (lso.optInt("x")+lso.optInt("w"))/this.solat_texture.s_width;
				this.solat_texture.s_h = (lso.optInt("h")+lso.optInt("y"))/this.solat_texture.s_height;
				// child_update assigns ActiveAzanStr only after this call returns, so message 910
				// goes out once each time the displayed prayer changes, not every second.
				if(!ActiveAzanStr.equals(solat_type))
				{
				Message meg = new Message();
				meg.what=910;
				GLQuranPlay.this.mMsgHandler.sendMessage(meg);
				}
			}	
				
		} catch (JSONException e) {
		}
	}
	/**
	 * Scales a ratio by the shorter screen side so sizes match across orientations. For 1080 by
	 * 1920, get_pixel(0.13) = 0.13 * 1080 = 140.4 in either orientation.
	 */
	public float get_pixel(float ratio)
	{	
		return ratio* ((float)( (mScreenWidth < mScreenHeight)?mScreenWidth:mScreenHeight));
	}
      /**
       * Countdown or count-up text shown in to_day, refreshed about once per second from
       * solatcalc.
       */
      public String CountUpDownTime = "";
      /**
       * Name of the prayer currently shown, compared in setup_source_coor to detect a change.
       */
      public String ActiveAzanStr = "";
      public String ActiveAzanTime = "";
	@Override
	protected void child_update(long time, long dt) {
		time_lapse+=dt;
		if(time_lapse>=1000)
		{
		if(solatcalc != null)
		{
			time_lapse = 0;
			// The calendar is set from the frame time passed in, not from the current clock,
			// before the times are recalculated.
			solatcalc.mCalendar.setTimeInMillis(time);
			solatcalc.calc_GLT = GLT;
			solatcalc.calc_GBT = GBT;
			solatcalc.GMT = GMT;
			solatcalc.alert_prior = 10;
	    	solatcalc.format24hr=pref24hrFormat;
	    	 solatcalc.CalcSolatTime(prefEnglish,mContext,0, 0, 0,"quran_play",true);
	    	 // Picks between time elapsed since the previous prayer and time left to the next one.
	    	 // The threshold is 30 on lapse_time / 60, but 0 when next_waktu is 2, 8 or 10. For
	    	 // example, lapse_time 1200 gives 20, which is at most 30, so LapseTimeSec is shown;
	    	 // with next_waktu 2 only a value of 0 or less would qualify.
	    	 float Tobetime = 30;
	    	 Tobetime=solatcalc.next_waktu==2?0:Tobetime;
	    	 Tobetime=solatcalc.next_waktu==8?0:Tobetime;
	    	 Tobetime=solatcalc.next_waktu==10?0:Tobetime;
	    	if((double)(solatcalc.lapse_time/60.0)<=Tobetime)
	    	{CountUpDownTime=solatcalc.LapseTimeSec;
	    	TextObject textObject = (TextObject) tm.getObject("to_day");
	    	// Green marks the elapsed-time branch; the else branch sets dark red.
	    	if(textObject != null)textObject.color=new float[]{0.0f,0.45f,0.0f,1.0f};
	    	if(jso != null)
	    	{
	    	setup_source_coor(solatcalc.LapseStr);
	    	ActiveAzanStr = solatcalc.LapseStr;
	    	}
	    	ActiveAzanTime = solatcalc.PrevTime; 
	    	}
	    	else
	    	{CountUpDownTime=solatcalc.ToTimeSec;
	    	TextObject textObject = (TextObject) tm.getObject("to_day");
	    	if(textObject != null)textObject.color=new float[]{0.5f,0.0f,0.0f,1.0f};
	    	if(jso != null)
	    	{
	    	setup_source_coor(solatcalc.WaktuStr);
	    	ActiveAzanStr=solatcalc.WaktuStr;
	    	}
	    	ActiveAzanTime = solatcalc.NextTime; 
	    	}
			
		}
		}
		
		// With dt of 16 ms, each frame adds 0.016 s while translation_only is false. In
		// translation-only mode with delay enabled it subtracts the same amount while above zero,
		// so it can end slightly below zero. For example, 0.01 - 0.016 = -0.006, which
		// delay_info_label shows as 0. With delay disabled it stays frozen.
		if(!translation_only)play_duration+=(float)(dt)/(float)1000;
		else
		if(delay_enabled){
		if(play_duration > 0)play_duration-=(float)(dt)/(float)1000;
		if(play_duration <= 0 && this.isDelayed)
		this.isDelayed = false;
		}
		
		{
			// Stretches the background image over the whole screen on every frame.
			TextureObject texture =(TextureObject) sceneSprite.texture_list.get("backgnd_img_1");
			if(texture!=null)
			{	texture.mScreenWidth=mScreenWidth;texture.mScreenHeight=mScreenHeight;
				texture.convertTextToTriangleInfo(
						0.0f*mScreenWidth, 
						0.0f*mScreenHeight, 
						mScreenWidth*1.0f,
						mScreenHeight*1.0f,
						
						texture.s_x,texture.s_y,texture.s_w,texture.s_h,texture.color);
			}
		}
		  // quran_capture_1_1 is the left half of the first verse line: 0.05 to 0.50 of the width
		  // in landscape, and 0 to 0.50 in portrait. The relayout and the random entrance only run
		  // while texture.x differs from the target left edge.
		  TextureObject texture =(TextureObject) sceneSprite.texture_list.get("quran_capture_1_1");
		  if(texture!=null){
			  texture.mScreenWidth=mScreenWidth;texture.mScreenHeight=mScreenHeight;
			  texture.visible=!translation_only;
			  float tx = 0.0f;
			  if(mScreenWidth > mScreenHeight)tx=0.05f;
			  if(texture.x!=tx*mScreenWidth)
			  {
			  if(mScreenWidth > mScreenHeight)
			  texture.convertTextToTriangleInfo(
					  0.05f*mScreenWidth, 
					  texture.y, 
					  0.45f*mScreenWidth,
					  texture.h,
					  texture.s_x,texture.s_y,texture.s_w,texture.s_h,texture.color);
			  else
				  texture.convertTextToTriangleInfo(
						  0.0f*mScreenWidth, 
						  texture.y, 
						  0.50f*mScreenWidth,
						  texture.h,
						  texture.s_x,texture.s_y,texture.s_w,texture.s_h,texture.color);
			  
			  // nextInt(3) chooses yy: 0 gives 0, 1 gives half the height, and 2 hits the default
			  // of the full height.
			  int rnd_angle = 0;
			  rnd_angle += new Random().nextInt(3);
				switch(rnd_angle)
				{
				default:
					texture.yy = mScreenHeight*1.0f;
					break;
				case 0:
					texture.yy = mScreenHeight*0.0f;
					break;
				case 1:
					texture.yy = mScreenHeight*0.5f;
					
					break;
				}
			  rnd_angle = 0;
			  // nextInt(7) covers 0 to 6. Cases 0 to 5 give -30, -45, -15, 30, 45 and 0, and 6
			  // falls to 60. An angle of 0 sets xx to -0.5, which the later capture blocks check
			  // for.
			  rnd_angle += new Random().nextInt(7);
		      float angle = 0;
			  switch(rnd_angle)
								{
								case 0:
									angle = -30.0f;
									break;
								case 1:
									angle = -45.0f;

									break;
								case 2:
									angle = -15.0f;
									break;
								case 3:
									angle = 30.0f;
									break;
								case 4:
									angle = 45.0f;
									break;
								case 5:
									angle = 00.0f;

									break;
								default:
									angle = 60.0f;
									break;
								}
			  // nextInt(16) - 5 runs from -5 to 10, so xx ranges from -0.5 to 1.0 of the width in
			  // steps of 0.1. At 1080 wide, a draw of 5 gives 0.
			  texture.xx = (new Random().nextInt(16)-5)*mScreenWidth/10.0f;
			  texture.hh = 0;
			  texture.ww=0;
			  texture.angle=0;
			  if(angle==0 )texture.xx=-0.5f;
			  // o_x is one of 0.0, 0.1, ..., 1.0.
			  texture.o_x = (float)(0 + (new Random()).nextInt(11))/10.0f;
			  // The formula reduces to angle * pi / 30. For example, 30 gives pi, 45 gives 1.5 pi,
			  // -15 gives -pi / 2 and 60 gives 2 pi.
			  texture.animated_angle = angle*(float)Math.PI*360.0f/60.0f/180.0f;
			  // Resetting move_lapse to 0 restarts the entrance animation, capped at 0.85.
			  texture.move_lapse=0;
			  texture.max_move_lapse =0.85f;
			  }
			  
		  }
		  
		   // Right half of the first line, with the same target rectangle and random entrance as
		   // 1_1.
		   texture =(TextureObject) sceneSprite.texture_list.get("quran_capture_1_2");
		  if(texture!=null){
			  texture.mScreenWidth=mScreenWidth;texture.mScreenHeight=mScreenHeight;
			  texture.visible=!translation_only;
			  float tx = 0.0f;
			  if(mScreenWidth > mScreenHeight)tx=0.05f;
			  if(texture.x!=tx*mScreenWidth)
			  {
			  if(mScreenWidth > mScreenHeight)
			  texture.convertTextToTriangleInfo(
					  0.05f*mScreenWidth, 
					  texture.y, 
					  0.45f*mScreenWidth,
					  texture.h,
					  texture.s_x,texture.s_y,texture.s_w,texture.s_h,texture.color);
			  else
				  texture.convertTextToTriangleInfo(
						  0.0f*mScreenWidth, 
						  texture.y, 
						  0.50f*mScreenWidth,
						  texture.h,
						  texture.s_x,texture.s_y,texture.s_w,texture.s_h,texture.color);
			  
			  int rnd_angle = 0;
			  rnd_angle += new Random().nextInt(3);
				switch(rnd_angle)
				{
				default:
					texture.yy = mScreenHeight*1.0f;
					break;
				case 0:
					texture.yy = mScreenHeight*0.0f;
					break;
				case 1:
					texture.yy = mScreenHeight*0.5f;
					
					break;
				}
			  rnd_angle = 0;
			  rnd_angle += new Random().nextInt(7);
		      float angle = 0;
			  switch(rnd_angle)
								{
								case 0:
									angle = -30.0f;
									break;
								case 1:
									angle = -45.0f;

									break;
								case 2:
									angle = -15.0f;
									break;
								case 3:
									angle = 30.0f;
									break;
								case 4:
									angle = 45.0f;
									break;
								case 5:
									angle = 00.0f;

									break;
								default:
									angle = 60.0f;
									break;
								}
			  texture.xx = (new Random().nextInt(16)-5)*mScreenWidth/10.0f;
			  texture.hh = 0;
			  texture.ww=0;
			  texture.angle=0;
			  if(angle==0 )texture.xx=-0.5f;
			  texture.o_x = (float)(0 + (new Random()).nextInt(11))/10.0f;
			  texture.animated_angle = angle*(float)Math.PI*360.0f/60.0f/180.0f;
			  // 1_1 is handled earlier in this frame, so its choice is already made. When it drew
			  // the still case (angle 0, xx -0.5), this strip copies it.
			  TextureObject n_texture =(TextureObject) sceneSprite.texture_list.get("quran_capture_1_1");
			  if(n_texture!=null){
				  // keep both halves of the first line still when the first one is
				  if(n_texture.animated_angle==0 && n_texture.xx==-0.5f)
				  {texture.animated_angle=0;
				  texture.xx=-0.5f;
				  }
			  }
			  	
			  texture.move_lapse=0;
			  texture.max_move_lapse =0.85f;
			  }
			  
		  }
			  
		  
 // The second line starts at half the screen width: 0.45 wide in landscape and 0.5 in portrait. It
 // is relaid only while x is not at 0.5 of the width.
 texture =(TextureObject) sceneSprite.texture_list.get("quran_capture_2_1");
if(texture!=null){
	  texture.mScreenWidth=mScreenWidth;texture.mScreenHeight=mScreenHeight;
	    texture.visible=!translation_only;
		 if(texture.x!=0.5f*mScreenWidth)
		 {
			 
		 if(mScreenWidth > mScreenHeight)
			texture.convertTextToTriangleInfo(
				0.5f*mScreenWidth, 
				  texture.y, 
				  0.45f*mScreenWidth,
				  texture.h,
				  texture.s_x,texture.s_y,texture.s_w,texture.s_h,texture.color);
		 else
			 texture.convertTextToTriangleInfo(
						0.5f*mScreenWidth, 
						  texture.y, 
						  0.5f*mScreenWidth,
						  texture.h,
						  texture.s_x,texture.s_y,texture.s_w,texture.s_h,texture.color);
		  
		  texture.xx = (new Random().nextInt(16)-5)*mScreenWidth/10.0f;
		  int rnd_angle = 0;
		  rnd_angle += new Random().nextInt(3);
			switch(rnd_angle)
			{
			default:
				texture.yy = mScreenHeight*1.0f;
				break;
			case 0:
				texture.yy = mScreenHeight*0.0f;
				break;
			case 1:
				texture.yy = mScreenHeight*0.5f;
				
				break;
			}
		  rnd_angle = 0;
		  // nextInt(6) gives 0 to 5, and 5 falls to 60, so the second line never draws the
		  // zero-angle case itself.
		  rnd_angle += new Random().nextInt(6);
	        float angle = 0;
		  switch(rnd_angle)
							{
							case 0:
								angle = -30.0f;
								break;
							case 1:
								angle = -45.0f;

								break;
							case 2:
								angle = -15.0f;
								break;
							case 3:
								angle = 30.0f;
								break;
							case 4:
								angle = 45.0f;
								break;
							default:
								angle = 60.0f;
								break;
							}
		  texture.xx = (new Random().nextInt(16)-5)*mScreenWidth/10.0f;
		  texture.angle=0;
		  texture.animated_angle = angle*(float)Math.PI*360.0f/60.0f/180.0f;
		  texture.hh = 0;
		  texture.ww=0;
		  // When the first line is still, the second line is also held still, with xx set to 1.0
		  // rather than -0.5.
		  TextureObject n_texture =(TextureObject) sceneSprite.texture_list.get("quran_capture_1_1");
		  if(n_texture!=null){
			  if(n_texture.animated_angle==0 && n_texture.xx==-0.5f)
			  {texture.animated_angle=0;
			  texture.xx=1.0f;
	}
		  }
		  texture.o_x = (float)(0 + (new Random()).nextInt(11))/10.0f;
		  texture.move_lapse=0;
		  texture.max_move_lapse =0.85f;
		 }
			  
			  }
 
 // Second half of the second line, laid out like 2_1.
 texture =(TextureObject) sceneSprite.texture_list.get("quran_capture_2_2");
if(texture!=null){
	  texture.mScreenWidth=mScreenWidth;texture.mScreenHeight=mScreenHeight;
	    texture.visible=!translation_only;
		 if(texture.x!=0.5f*mScreenWidth)
		 {
			 
		 if(mScreenWidth > mScreenHeight)
			texture.convertTextToTriangleInfo(
				0.5f*mScreenWidth, 
				  texture.y, 
				  0.45f*mScreenWidth,
				  texture.h,
				  texture.s_x,texture.s_y,texture.s_w,texture.s_h,texture.color);
		 else
			 texture.convertTextToTriangleInfo(
						0.5f*mScreenWidth, 
						  texture.y, 
						  0.5f*mScreenWidth,
						  texture.h,
						  texture.s_x,texture.s_y,texture.s_w,texture.s_h,texture.color);
		  
		  texture.xx = (new Random().nextInt(16)-5)*mScreenWidth/10.0f;
		  int rnd_angle = 0;
		  rnd_angle += new Random().nextInt(3);
			switch(rnd_angle)
			{
			default:
				texture.yy = mScreenHeight*1.0f;
				break;
			case 0:
				texture.yy = mScreenHeight*0.0f;
				break;
			case 1:
				texture.yy = mScreenHeight*0.5f;
				
				break;
			}
		  rnd_angle = 0;
		  rnd_angle += new Random().nextInt(6);
	        float angle = 0;
		  switch(rnd_angle)
							{
							case 0:
								angle = -30.0f;
								break;
							case 1:
								angle = -45.0f;

								break;
							case 2:
								angle = -15.0f;
								break;
							case 3:
								angle = 30.0f;
								break;
							case 4:
								angle = 45.0f;
								break;
							default:
								angle = 60.0f;
								break;
							}
		  texture.xx = (new Random().nextInt(16)-5)*mScreenWidth/10.0f;
		  texture.angle=0;
		  texture.animated_angle = angle*(float)Math.PI*360.0f/60.0f/180.0f;
		  texture.hh = 0;
		  texture.ww=0;
		  TextureObject n_texture =(TextureObject) sceneSprite.texture_list.get("quran_capture_1_1");
		  if(n_texture!=null){
			  if(n_texture.animated_angle==0 && n_texture.xx==-0.5f)
			  {texture.animated_angle=0;
			  texture.xx=1.0f;
	}
		  }
		  texture.o_x = (float)(0 + (new Random()).nextInt(11))/10.0f;
		  texture.move_lapse=0;
		  texture.max_move_lapse =0.85f;
		 }
			  
			  }
		  
		  {
			  // Only visibility and screen size are set here; the translation sprite's rectangle
			  // is not changed in this block.
			  texture =(TextureObject) sceneSprite.texture_list.get("quran_translate");
			  if(texture!=null){
				  texture.visible =display_translate;
				  texture.mScreenWidth=mScreenWidth;texture.mScreenHeight=mScreenHeight;
				  
			}}
			  {
			texture =(TextureObject) sceneSprite.texture_list.get("stop");
			if(texture!=null){
				  texture.mScreenWidth=mScreenWidth;texture.mScreenHeight=mScreenHeight;
				  // py is the button width as a fraction of the width and px its height as a
				  // fraction of the height, so the button is square in pixels. For 1080 by 1920:
				  // py = 140.4 / 1080 = 0.13, px = 140.4 / 1920 = 0.0731, x = 0.869, y = 0.849.
				  float py = this.get_pixel(0.13f)/(float)mScreenWidth;
				  float px = (py*(float)mScreenWidth)/(float)mScreenHeight ;
				  float x=1.0f-(py+0.001f);
				  float y=1.0f-(px*2+0.005f);
				  TextObject textObject = (TextObject) tm.getObject("stop_label");
				  if(textObject != null)
				  {
				  textObject.visible=texture.visible;
				  tm.mScreenHeight=mScreenHeight;
				  // Labels are inset 10% of the button width on each side and 30% of its height
				  // top and bottom. This pattern repeats for every button label below.
				  textObject.x=x+(py*0.2f)/2.0f;
				  textObject.y=y+(px*0.6f)/2.0f;
				  textObject.w=py-(py*0.2f);
				  textObject.h=px-(px*0.6f);
				  }
				  texture.convertTextToTriangleInfo(
					  x*mScreenWidth, 
						  y*mScreenHeight, 
						  py*mScreenWidth,
						  px*mScreenHeight,
						  
						  texture.s_x,texture.s_y,texture.s_w,texture.s_h,texture.color);
			}}
			  {
			texture =(TextureObject) sceneSprite.texture_list.get("share");
			if(texture!=null){
				  texture.mScreenWidth=mScreenWidth;texture.mScreenHeight=mScreenHeight;texture.visible = menu_visible;
				  float py = this.get_pixel(0.13f)/(float)mScreenWidth;
				  float px = (py*(float)mScreenWidth)/(float)mScreenHeight ;
				  // Menu row geometry: row top at 1 - (3 px + 0.005). Column n starts at 0.001 + n
				  // (py + 0.004): pause is 0, reset 1, Translation 2, share 3, delay 4, auto_play
				  // 5.
				  float y=1.0f-(px*3+0.005f);
				  float x=0.001f + ((py+0.004f)*3);
				  TextObject textObject = (TextObject) tm.getObject("share_label");
				  if(textObject != null)
				  {
				  textObject.visible=menu_visible;
				  tm.mScreenHeight=mScreenHeight;
				  textObject.x=x+(py*0.2f)/2.0f;
				  textObject.y=y+(px*0.6f)/2.0f;
				  textObject.w=py-(py*0.2f);
				  textObject.h=px-(px*0.6f);
				  }
				  texture.convertTextToTriangleInfo(
					  x*mScreenWidth, 
						  y*mScreenHeight, 
						  py*mScreenWidth,
						  px*mScreenHeight,
						  
						  texture.s_x,texture.s_y,texture.s_w,texture.s_h,texture.color);
			}}
			  
			  {
					texture =(TextureObject) sceneSprite.texture_list.get("pause");
					if(texture!=null){
						  texture.mScreenWidth=mScreenWidth;texture.mScreenHeight=mScreenHeight;texture.visible = menu_visible;
						  float py = this.get_pixel(0.13f)/(float)mScreenWidth;
						  float px = (py*(float)mScreenWidth)/(float)mScreenHeight ;
						  float x=0.001f;
						  float y=1.0f-(px*3+0.005f);
						  TextObject textObject = (TextObject) tm.getObject("pause_label");
						  if(textObject != null)
						  {	tm.mScreenHeight=mScreenHeight;
							  	textObject.visible=menu_visible;
						  	  textObject.x=x+(py*0.2f)/2.0f;
							  textObject.y=y+(px*0.6f)/2.0f;
							  textObject.w=py-(py*0.2f);
							  textObject.h=px-(px*0.6f);
							  // The label text follows paused on every frame.
							  if(paused)
							  {
								  textObject.SetText("RESUME");
							  }
							  else textObject.SetText("PAUSE");
						  }
						  
						  // Sets the pivot to the centre of the button.
						  texture.o_x = x+(py)/2.0f;
						  texture.o_y = y+(px)/2.0f;
						  
						  texture.convertTextToTriangleInfo(
							  x*mScreenWidth, 
								  y*mScreenHeight, 
								  py*mScreenWidth,
								  px*mScreenHeight,
								  
								  texture.s_x,texture.s_y,texture.s_w,texture.s_h,texture.color);
					}}
					  {
							texture =(TextureObject) sceneSprite.texture_list.get("menu_frame");
							if(texture!=null){
								  texture.mScreenWidth=mScreenWidth;texture.mScreenHeight=mScreenHeight;texture.visible = menu_visible;
								  // autoplay_menu_visible can only force the frame visible; it
								  // never hides it.
								  if(this.autoplay_menu_visible) texture.visible = this.autoplay_menu_visible;
								  float py = this.get_pixel(0.13f)/(float)mScreenWidth;
								  // Adding 0.006 to px pads the frame around the buttons. The
								  // frame starts 0.03 left of the screen edge and is 0.06 + 6 (py
								  // + 0.004) wide, enough for the six columns. Its height of 0.02
								  // + 2 px covers the menu row and the row below it.
								  float px = ((py*(float)mScreenWidth)/(float)mScreenHeight + 0.006f);
								  float y=1.0f-(px*3);
								  float h=0.02f + px*2;
								  float w=0.06f + 6*(py+0.004f);
								  if(this.autoplay_menu_visible)
								  {
									  y=0.15f;
									  h=0.75f;
								  }
								  
								  texture.convertTextToTriangleInfo(
									  -0.03f*mScreenWidth, 
										  y*mScreenHeight, 
										  w*mScreenWidth,
										  h*mScreenHeight,
										  
										  texture.s_x,texture.s_y,texture.s_w,texture.s_h,texture.color);
							}}
			  
			  
			  {
					texture =(TextureObject) sceneSprite.texture_list.get("menu");
					if(texture!=null){
						texture.mScreenWidth=mScreenWidth;texture.mScreenHeight=mScreenHeight;
						texture.enabled_animate_angle=false;
						  float py = this.get_pixel(0.13f)/(float)mScreenWidth;
						  // height here equals px in the other blocks, so the button stays square.
						  float height = this.get_pixel(0.13f)/(float)mScreenHeight ;
						  float x=0.001f;
						  float y=1.0f-(height*2+0.005f);
						  TextObject textObject = (TextObject) tm.getObject("menu_label");
						  if(textObject != null)
						  {
							    tm.mScreenHeight=mScreenHeight;
							    tm.mScreenWidth=mScreenWidth;
							  	textObject.visible=texture.visible;
						  	  textObject.x=x+(py*0.2f)/2.0f;
							  textObject.y=y+(height*0.6f)/2.0f;
							  textObject.w=py-(py*0.2f);
							  textObject.h=height-(height*0.6f);
						  }
						  
						  texture.o_x = x+(py)/2.0f;
						  texture.o_y = y+(height)/2.0f;
						  
						  // The source y is taken from the pause sprite, so the menu button draws
						  // from the same source row as pause.
						  TextureObject pause =(TextureObject) sceneSprite.texture_list.get("pause");
						  texture.convertTextToTriangleInfo(
							  x*mScreenWidth, 
								  y*mScreenHeight, 
								  py*mScreenWidth,
								  height*mScreenHeight,
								  
								  texture.s_x,pause.s_y,texture.s_w,texture.s_h,texture.color);
					}}
			  
			  {
					texture =(TextureObject) sceneSprite.texture_list.get("Translation");
					if(texture!=null){
						  texture.mScreenWidth=mScreenWidth;texture.mScreenHeight=mScreenHeight;
						  texture.visible=menu_visible;
						  float py = this.get_pixel(0.13f)/(float)mScreenWidth;
						  float height = this.get_pixel(0.13f)/(float)mScreenHeight ;
						  float y=1.0f-(height*3+0.005f);
						  float x=0.001f + ((py+0.004f)*2);
						  TextObject textObject = (TextObject) tm.getObject("Translation_label");
						  if(textObject != null)
						  {tm.mScreenHeight=mScreenHeight;
							  	textObject.visible=texture.visible;
						  	  textObject.x=x+(py*0.2f)/2.0f;
							  textObject.y=y+(height*0.6f)/2.0f;
							  textObject.w=py-(py*0.2f);
							  textObject.h=height-(height*0.6f);
							  // Shows the translation state through the label colour.
							  if(display_translation)
							  textObject.color=new float[]{1.0f,1.0f,1.0f,1.0f};
						  		else
						  			textObject.color=new float[]{0.0f,0.0f,0.0f,1.0f};	  
						  }
						  
						  
						  texture.convertTextToTriangleInfo(
							  x*mScreenWidth, 
								  y*mScreenHeight, 
								  py*mScreenWidth,
								  height*mScreenHeight,
								  
								  texture.s_x,texture.s_y,texture.s_w,texture.s_h,texture.color);
					}
				}
			  
			  {
					texture =(TextureObject) sceneSprite.texture_list.get("reset");
					if(texture!=null){
						  texture.mScreenWidth=mScreenWidth;texture.mScreenHeight=mScreenHeight;
						  texture.visible=menu_visible;
						  float py = this.get_pixel(0.13f)/(float)mScreenWidth;
						  float height = this.get_pixel(0.13f)/(float)mScreenHeight ;
						  float y=1.0f-(height*3+0.005f);
						  float x=0.001f + ((py+0.004f));
						  TextObject textObject = (TextObject) tm.getObject("reset_label");
						  if(textObject != null)
						  {tm.mScreenHeight=mScreenHeight;
							  	textObject.visible=texture.visible;
						  	  textObject.x=x+(py*0.2f)/2.0f;
							  textObject.y=y+(height*0.6f)/2.0f;
							  textObject.w=py-(py*0.2f);
							  textObject.h=height-(height*0.6f);
						  }
						  
						  texture.o_x = x+(py)/2.0f;
						  texture.o_y = y+(height)/2.0f;
						  
						  texture.convertTextToTriangleInfo(
							  x*mScreenWidth, 
								  y*mScreenHeight, 
								  py*mScreenWidth,
								  height*mScreenHeight,
								  
								  texture.s_x,texture.s_y,texture.s_w,texture.s_h,texture.color);
					}}
			  {
					texture =(TextureObject) sceneSprite.texture_list.get("auto_play");
					if(texture!=null){
						  texture.mScreenWidth=mScreenWidth;texture.mScreenHeight=mScreenHeight;
						  texture.visible=menu_visible;
						  float py = this.get_pixel(0.13f)/(float)mScreenWidth;
						  float height = this.get_pixel(0.13f)/(float)mScreenHeight ;
						  float y=1.0f-(height*3+0.005f);
						  float x=0.001f + (((py+0.004f)*5));
						  TextObject textObject = (TextObject) tm.getObject("auto_play_label");
						  if(textObject != null)
						  {tm.mScreenHeight=mScreenHeight;
							  	textObject.visible=texture.visible;
						  	  textObject.x=x+(py*0.2f)/2.0f;
							  textObject.y=y+(height*0.6f)/2.0f;
							  textObject.w=py-(py*0.2f);
							  textObject.h=height-(height*0.6f);
						  }
						  
						  
						  texture.convertTextToTriangleInfo(
							  x*mScreenWidth, 
								  y*mScreenHeight, 
								  py*mScreenWidth,
								  height*mScreenHeight,
								  
								  texture.s_x,texture.s_y,texture.s_w,texture.s_h,texture.color);
					}}
			  
			  
			  {
					texture =(TextureObject) sceneSprite.texture_list.get("delay");
					if(texture!=null){
						texture.mScreenWidth=mScreenWidth;texture.mScreenHeight=mScreenHeight;
						  texture.visible=menu_visible;
						  float py = this.get_pixel(0.13f)/(float)mScreenWidth;
						  float height = this.get_pixel(0.13f)/(float)mScreenHeight ;
						  float y=1.0f-(height * 3+0.005f);
						  float x=0.001f + (((py+0.004f)*4));
						  TextObject textObject = (TextObject) tm.getObject("delay_label");
						  if(textObject != null)
						  {
							  tm.mScreenHeight=mScreenHeight;
							  textObject.visible=texture.visible;
						  	  textObject.x=x+(py*0.2f)/2.0f;
							  textObject.y=y+(height*0.6f)/2.0f;
							  textObject.w=py-(py*0.2f);
							  textObject.h=height-(height*0.6f);
							  // White when delay is enabled, black when disabled.
							  if(delay_enabled)
							  textObject.color=new float[]{1.0f,1.0f,1.0f,1.0f};
						  		else
						  			textObject.color=new float[]{0.0f,0.0f,0.0f,1.0f};	  
							  }
						  
						  texture.convertTextToTriangleInfo(
							  x*mScreenWidth, 
								  y*mScreenHeight, 
								  py*mScreenWidth,
								  height*mScreenHeight,
								  
								  texture.s_x,texture.s_y,texture.s_w,texture.s_h,texture.color);
					}}	  
			  
			  
			  {
					texture =(TextureObject) sceneSprite.texture_list.get("numeric");
					if(texture!=null){
						// Outside the landscape branch, port_x is not used. In landscape the
						// numeric sprite is shifted 0.0075 left unless num_xx is below 0.05.
						float port_x = this.num_x;
						if(!(this.num_xx< 0.05f))port_x-=0.0075f;
						texture.visible=!translation_only;
						if(VerseID<=0)texture.visible=false;
						float tx = this.num_x*mScreenWidth;
						if(mScreenWidth> mScreenHeight)tx = mScreenWidth*port_x;
						// Relaid when the target x changes or the screen size changes. That also
						// restarts its animation with random xx, yy and o_x from 0.0 to 1.0.
						if(texture.x != tx ||
								texture.mScreenWidth != mScreenWidth ||
								texture.mScreenHeight != mScreenHeight)
							{
							texture.mScreenWidth=mScreenWidth;texture.mScreenHeight=mScreenHeight;
							
							if(mScreenWidth> mScreenHeight)
								{float y = ((num_y-(((float)mScreenWidth/mScreenHeight * 0.015f)/2.0f)));
								float w = (num_w + 0.015f);
								float h = (num_h + 0.015f * ((float)mScreenWidth/mScreenHeight));
								texture.convertTextToTriangleInfo(
									   mScreenWidth*port_x, 
											y*mScreenHeight, 
											w*mScreenWidth,
											h*mScreenHeight,
										texture.s_x,texture.s_y,texture.s_w,texture.s_h,texture.color);
								}
								else
									texture.convertTextToTriangleInfo(
											   mScreenWidth*this.num_x, 
													num_y*mScreenHeight, 
													num_w*mScreenWidth,
													num_h*mScreenHeight,
												texture.s_x,texture.s_y,texture.s_w,texture.s_h,texture.color);
								texture.angle=0.0f;
								// Fixed entrance rotation of 3 pi / 2, unlike the random angles of
								// the verse strips.
								texture.animated_angle=3.0f*(float)Math.PI/2.0f;
								texture.hh = 0;
								texture.ww=0;
								texture.o_x = (float)(0 + (new Random()).nextInt(11))/10.0f;
								texture.xx = (float)(0 + (new Random()).nextInt(11))/10.0f;
								texture.yy = (float)(0 + (new Random()).nextInt(11))/10.0f;
								texture.move_lapse=0;
								texture.max_move_lapse =0.85f;
							}
						
				}}
			  
			  {
					// No position guard here, so end is relaid on every frame. It gets the same
					// landscape shift and growth as numeric and is drawn with a fixed grey colour.
					texture =(TextureObject) sceneSprite.texture_list.get("end");
					if(texture!=null){
						texture.mScreenWidth=mScreenWidth;texture.mScreenHeight=mScreenHeight;
						texture.visible=!translation_only;
						if(VerseID<=0)texture.visible=false;
						float x = this.num_xx;float y=this.num_yy;
						float w = (float)this.num_ww;
						float h = (float)this.num_hh;
						
						if(mScreenWidth > mScreenHeight)
							{
							if(!(this.num_xx< 0.05f))x-=0.0075f;
							y=y-(((float)mScreenWidth/mScreenHeight * 0.015f)/2.0f);
							w += 0.015f;
							h+=0.015f * ((float)mScreenWidth/mScreenHeight);
							
							texture.convertTextToTriangleInfo(
									mScreenWidth*(x), 
										y*mScreenHeight, 
										w*mScreenWidth,
										h*mScreenHeight,
										
									texture.s_x,texture.s_y,texture.s_w,texture.s_h,new float[]{0.75f,0.75f,0.75f,0.80f});
						}
						else
						texture.convertTextToTriangleInfo(
								this.num_xx*mScreenWidth, 
									num_yy*mScreenHeight, 
									num_ww*mScreenWidth,
									num_hh*mScreenHeight,
									
								texture.s_x,texture.s_y,texture.s_w,texture.s_h,new float[]{0.75f,0.75f,0.75f,0.80f});
						
					

				}}
			  {
			// Panel at the top right. Its width is 0.12 of the shorter side, and it ends 0.02 of
			// the shorter side before the right edge. At 1080 by 1920: x = 0.86, width 0.12, py =
			// 0.0731, y = 1 - (0.0731 + 0.0028) = 0.924.
			texture =(TextureObject) sceneSprite.texture_list.get("days");
			if(texture!=null){
				texture.mScreenWidth=mScreenWidth;texture.mScreenHeight=mScreenHeight;
				float py = this.get_pixel(0.13f)/(float)mScreenHeight;
				float width = this.get_pixel(0.12f)/(float)mScreenWidth;
				float x=1.0f-this.get_pixel(0.14f)/(float)mScreenWidth;
				float y=1.0f-(py+this.get_pixel(0.005f)/(float)mScreenHeight);
				texture.visible=true;
				texture.convertTextToTriangleInfo(
					 mScreenWidth*x, 
					  		y*mScreenHeight, 
							width*mScreenWidth,
							py*mScreenHeight,
							
							texture.s_x,texture.s_y,texture.s_w,texture.s_h,texture.color);
				
				TextObject textObject = (TextObject) tm.getObject("to_day");
				if(textObject != null)
				{
					
					textObject.x=x+(width*0.3f/2.0f);
					textObject.y=y+(py*0.45f/1.0f);
					textObject.w=width-(width*0.3f);
					textObject.h=py-(py*0.6f);
					
					// The second y assignment is the one kept: the text sits 3% of the panel
					// height above the panel's lower edge.
					textObject.y=y+0.03f*(float)py;
				tm.putText("to_day", CountUpDownTime);
				}
				
				TextObject textObject1 = (TextObject) tm.getObject("day_label");
				if(textObject1 != null)
				{
					textObject1.x=x+(width*0.45f/2.0f);
					textObject1.y=y+(py*0.12f/1.0f);
					textObject1.w=width-(width*0.45f);
					textObject1.h=py-(py*0.6f);
					textObject1.visible=false;
				}
				
				// Fills the upper 55% of the panel at 65% of that height and inset 2% on each
				// side. When the reference is still null it is fetched here and drawn from the
				// next frame on.
				if(this.solat_texture != null)
				{
					solat_texture.mScreenWidth=mScreenWidth;solat_texture.mScreenHeight=mScreenHeight;
					solat_texture.convertTextToTriangleInfo(
							(x+(width*0.04f)/2.0f)*mScreenWidth, 
								(y+(py*0.45f))*mScreenHeight, 
								(width-(width*0.04f))*mScreenWidth,
								(py-(py*0.45f))*0.65f*mScreenHeight,
								
								solat_texture.s_x,solat_texture.s_y,solat_texture.s_w,solat_texture.s_h,solat_texture.color);
					
				}
				else solat_texture = (TextureObject)sceneSprite.texture_list.get("solat_texture");
				}
			  }
			  
			  {
					texture =(TextureObject) sceneSprite.texture_list.get("delay_info");
						if(texture!=null){
						texture.mScreenWidth=mScreenWidth;texture.mScreenHeight=mScreenHeight;
						texture.visible=delay_enabled;
						// Placed at the bottom left at 0.008 of the shorter side, using the same
						// 0.12 size and 0.005 margin as the days panel.
						float py = this.get_pixel(0.12f)/(float)mScreenHeight;
						float px = this.get_pixel(0.008f)/(float)mScreenWidth;
						float width_t = this.get_pixel(0.12f)/(float)mScreenWidth;
						float y=1.0f-(py+this.get_pixel(0.005f)/(float)mScreenHeight);	
						   		texture.convertTextToTriangleInfo(
							 mScreenWidth*px, 
							  		y*mScreenHeight, 
									width_t*mScreenWidth,
									py*mScreenHeight,
									
									texture.s_x,texture.s_y,texture.s_w,texture.s_h,texture.color);
					
					            TextObject textObject = (TextObject) tm.getObject("delay_info_label");
					            if(textObject != null)
					            {
					            	textObject.visible=delay_enabled;
					            	textObject.x=px+(width_t*0.3f/2.0f)/1.0f;
					            	textObject.y=y+(py*0.45f/2.0f)/1.0f;
					            	textObject.w=width_t-(width_t*0.3f);
					            	textObject.h=py-(py*0.4f);
					            	textObject.color=new float[]{0.95f,0.95f,0.95f,0.95f};
					            	// Truncates toward zero: 12.9 seconds shows as 12.
					            	tm.putText("delay_info_label", String.format("%d",(int)this.play_duration));
					            }
				}
					
			  }
			  
			  {
					texture =(TextureObject)sceneSprite.texture_list.get("clock_label");

					if(texture!=null){
						TextureObject label_texture = texture;

						// Clock face: square, 0.10 of the shorter side, with its corner at x 0.01
						// and its top 0.01 above the bottom edge. label_texture keeps this sprite
						// for the seconds rotation further down.
						float py = this.get_pixel(0.10f)/(float)mScreenWidth;
						float height = (py*(float)mScreenWidth)/(float)mScreenHeight ;
						float y=1.0f-(height+0.01f);
						
						texture.visible=!delay_enabled;
						// Uses &&, so the face is relaid only when both x and y are away from
						// their targets.
						if(texture.x != 0.01f*mScreenWidth &&
							texture.y != (y)*mScreenHeight)
						{
						texture.mScreenWidth=mScreenWidth;texture.mScreenHeight=mScreenHeight;
						texture.o_x = 0.01f+(py)/2.0f;
						texture.o_y = y+(height)/2.0f;
						texture.convertTextToTriangleInfo(
							  0.01f*mScreenWidth, 
								  y*mScreenHeight, 
								  py*mScreenWidth,
								  height*mScreenHeight,
								  
								  texture.s_x,texture.s_y,texture.s_w,texture.s_h,texture.color);
						}
					
					texture =(TextureObject)sceneSprite.texture_list.get("clock_color");
					if(texture!=null){
						
						// Scaling by 1.05 and shifting by half the growth keeps the background
						// centred behind the face.
						float inc_scale = 1.05f;
						
						float spy = py*inc_scale;
						float sheight = (spy*(float)mScreenWidth)/(float)mScreenHeight ;
						
						// scaled up around the centre of the clock face
						float sx=0.01f-(spy-py)/2.0f;
						float sy=y-(sheight-height)/2.0f;
						
						texture.mScreenWidth=mScreenWidth;texture.mScreenHeight=mScreenHeight;
						texture.visible=!delay_enabled;
						
						texture.convertTextToTriangleInfo(
							  sx*mScreenWidth, 
								  sy*mScreenHeight, 
								  spy*mScreenWidth,
								  sheight*mScreenHeight,
								  
								  texture.s_x,texture.s_y,texture.s_w,texture.s_h,texture.color);
					}
					
					
					
					  TextureObject frame_texture =(TextureObject)sceneSprite.texture_list.get("clock_frame");
					  
					  if(frame_texture!=null){
						  // The frame is 15% larger than the face and is centred the same way, but
						  // rotates around the face centre.
						  float inc_scale = 1.15f;	
							
							float fpy = py*inc_scale;
							float fheight = (fpy*(float)mScreenWidth)/(float)mScreenHeight ;
							
							float fx=0.01f-(fpy-py)/2.0f;
							float fy=y-(fheight-height)/2.0f;
							
							frame_texture.mScreenWidth=mScreenWidth;frame_texture.mScreenHeight=mScreenHeight;
							
							frame_texture.visible=!delay_enabled;
							if(frame_texture.x != fx*mScreenWidth &&
									frame_texture.y != (fy)*mScreenHeight)
								{
								frame_texture.o_x = 0.01f+(py)/2.0f;
								frame_texture.o_y = y+(height)/2.0f;
								frame_texture.convertTextToTriangleInfo(
									  fx*mScreenWidth, 
										  fy*mScreenHeight, 
										  fpy*mScreenWidth,
										  fheight*mScreenHeight,
										  
										  frame_texture.s_x,frame_texture.s_y,frame_texture.s_w,frame_texture.s_h,frame_texture.color);
							}
					  }
					  
					  // Reads the calendar once so all hands show the same instant.
					  Calendar mCalendar = Calendar.getInstance();
					  float hr = (float)mCalendar.get(Calendar.HOUR_OF_DAY);
						float min = (float)mCalendar.get(Calendar.MINUTE);
						float sec = (float)mCalendar.get(Calendar.SECOND);
						float milli = (float)mCalendar.get(Calendar.MILLISECOND);
					  texture =(TextureObject)sceneSprite.texture_list.get("hour");
					  if(texture!=null){
						  texture.mScreenWidth=mScreenWidth;texture.mScreenHeight=mScreenHeight;
						  
						  texture.visible=!delay_enabled;
						// The hand length is 0.65 of the dial radius, and its width keeps the
						// source aspect s_ww / s_hh. The sprite top starts aspect_ratio * 84 /
						// s_hh above the dial centre, where o_x and o_y put the pivot.
						float aspect_ratio = height*0.65f/2.0f;
						float width=(texture.s_ww/texture.s_hh)*aspect_ratio;
						  float center_x=(py/2.0f)+0.01f;
						  float center_y=y+(height/2.0f);
						  float off_h = (84.0f/(texture.s_hh));
						  float off_y = center_y - (aspect_ratio*(off_h));
						  texture.o_x = center_x;
						  texture.o_y = center_y;
						  // Gives fractional hours on a 12-hour dial. At 15:30:00, hr becomes 15.5
						  // and then 3.5, so the angle is -(3.5 * 30) degrees = -105 degrees, in
						  // radians.
						  hr+=(float)min/60.0f;
						    hr+=(float)sec/3600.0f;
						  if(hr >= 12.0f)hr-=12.0f;
						  texture.angle =  -(float)(hr*Math.PI*360.0/12.0)/180.0f;
						  texture.convertTextToTriangleInfo(
								  (center_x-(width/2.0f))*mScreenWidth, 
									  off_y*mScreenHeight, 
									  width*mScreenWidth,
									  aspect_ratio*mScreenHeight,
									  
									  texture.s_x,texture.s_y,texture.s_w,texture.s_h,texture.color);
					  }
					  texture =(TextureObject) sceneSprite.texture_list.get("minute");
					  if(texture!=null){
						  texture.mScreenWidth=mScreenWidth;texture.mScreenHeight=mScreenHeight;
						  
						  texture.visible=!delay_enabled;
						float aspect_ratio = height*0.90f/2.0f;
						float width=(texture.s_ww/texture.s_hh)*aspect_ratio;
						  float center_x=(py/2.0f)+0.01f;
						  float center_y=(height/2.0f)+y;
						  float off_h = (150.0f/(texture.s_hh));
						  float off_y = center_y - (aspect_ratio*(off_h));
						  texture.o_x = center_x;
						  texture.o_y = center_y;
						  // At 30 min 0 s, mm = 30, giving -(30 * 6) degrees = -pi.
						  float mm = (float)min;
						  mm+= (float)sec/60.0f;
						  texture.angle =  -(float)(mm*Math.PI*360.0/60.0)/180.0f;
						  
						  texture.convertTextToTriangleInfo(
								  (center_x-(width/2.0f))*mScreenWidth, 
									  off_y*mScreenHeight, 
									  width*mScreenWidth,
									  aspect_ratio*mScreenHeight,
									  
									  texture.s_x,texture.s_y,texture.s_w,texture.s_h,texture.color);
					  }
					   
					  texture =(TextureObject) sceneSprite.texture_list.get("second");
					  if(texture!=null){
						  texture.visible=!delay_enabled;
						  texture.mScreenWidth=mScreenWidth;texture.mScreenHeight=mScreenHeight;
						float aspect_ratio = height*1.0f/2.0f;
						float width=(texture.s_ww/texture.s_hh)*aspect_ratio;
						  float center_x=(py/2.0f)+0.01f;
						  float center_y=y+(height/2.0f);
						  float off_h = (55.0f/(texture.s_hh));
						  float off_y = center_y - (aspect_ratio*(off_h));
						  texture.o_x = center_x;
						  texture.o_y = center_y;
						  texture.enabled_animate_angle=false;
						  // Each second is 6 degrees. The second hand's own visibility is
						  // overwritten with false below, so the face and ring turn with the
						  // seconds instead.
						  texture.angle =  -(sec*(float)Math.PI*360.0f/60.0f)/180.0f;
						  // the clock label and frame rotate with the seconds
						  label_texture.angle=-((milli/1000.0f+sec)*(float)Math.PI*360.0f/60.0f)/180.0f;
						  // Turns off the animated angle unless go_inanimate is set, so the
						  // time-based angle set here is the one that applies.
						  if(!label_texture.go_inanimate)
							  label_texture.enabled_animate_angle=false;
						  if(frame_texture!=null)
							{
							  frame_texture.angle=(sec+milli/1000.0f)*(float)Math.PI*360.0f/60.0f/180.0f;
							  if(!frame_texture.go_inanimate)
								  frame_texture.enabled_animate_angle=false;
							  }
						  texture.visible=false;
						  texture.convertTextToTriangleInfo(
								  (center_x-(width/2.0f))*mScreenWidth, 
									  off_y*mScreenHeight, 
									  width*mScreenWidth,
									  aspect_ratio*mScreenHeight,
									  
									  texture.s_x,texture.s_y,texture.s_w,texture.s_h,texture.color);
					  }
					}
				}
			  
			  {
			  texture =(TextureObject)sceneSprite.texture_list.get("border_left");
			  if(texture!=null){
					texture.mScreenWidth=mScreenWidth;texture.mScreenHeight=mScreenHeight;
					// width holds the left x, not a size. It is 0.14 of the shorter side in
					// portrait and 0.35 in landscape; wdith is the drawn width of 0.10.
					float width = this.get_pixel(0.14f)/(float)mScreenWidth;
					float wdith = this.get_pixel(0.10f)/(float)mScreenWidth;
					float h=this.get_pixel(0.12f)/(float)mScreenHeight;
					float y=1.0f-(get_pixel(0.01f)/(float)mScreenHeight+h);
					if(mScreenWidth > mScreenHeight)
						width = this.get_pixel(0.35f)/(float)mScreenWidth;
					texture.convertTextToTriangleInfo(
						  mScreenWidth*width, 
							  y*mScreenHeight, 
							  mScreenWidth*wdith,
							  h*mScreenHeight,
							  
							  texture.s_x,texture.s_y,texture.s_w,texture.s_h,texture.color);
				}}
			  
			  {
				  texture =(TextureObject)sceneSprite.texture_list.get("border_right");
				  if(texture!=null){
				  	texture.mScreenWidth=mScreenWidth;texture.mScreenHeight=mScreenHeight;
				  					// Mirrors border_left. With x at 1 - 0.24 and a width of 0.10,
				  					// the sprite ends 0.14 of the shorter side from the right
				  					// edge; in landscape the 0.45 leaves 0.35.
				  					float width = 1.0f - this.get_pixel(0.24f)/(float)mScreenWidth;
				  					
				  					float wdith = this.get_pixel(0.10f)/(float)mScreenWidth;
				  					float h=this.get_pixel(0.12f)/(float)mScreenHeight;
				  					float y=1.0f-(get_pixel(0.01f)/(float)mScreenHeight+h);
				  				 
				  					if(mScreenWidth > mScreenHeight)
				  						width = 1.0f-this.get_pixel(0.45f)/(float)mScreenWidth;
				  					
				  					texture.convertTextToTriangleInfo(
				  						  	mScreenWidth*width, 
				  							  	y*mScreenHeight, 
				  							  	mScreenWidth*wdith,
				  							  	h*mScreenHeight,
				  							  	
				  							  	texture.s_x,texture.s_y,texture.s_w,texture.s_h,texture.color);
				  				}}
			  
			  {
					texture =(TextureObject)sceneSprite.texture_list.get("quran_sura_1");
					if(texture!=null){
						texture.mScreenWidth=mScreenWidth;texture.mScreenHeight=mScreenHeight;
						 // Centred strip 0.9667 of the width in portrait. With h1 = 0.1: ty = 0.92
						 // and tx = 0.0167. In landscape it narrows to 0.52 and grows to 1.3 h1.
						 float w = 0.96666664f;
						 float h = this.h1;
						 float ty = 1.0f - 0.8f*h;
						 
						 if(mScreenWidth > mScreenHeight)
							 {
								w = 0.52f;
								h = 0.3f*this.h1 + this.h1;
								ty = 1.0f - 0.8f*h;
							}
						 float tx = (1.0f-w)/2.0f;
						
								texture.convertTextToTriangleInfo(
									  mScreenWidth*tx, 
										  ty*mScreenHeight, 
										  w*mScreenWidth,
										  h*mScreenHeight,
										  
										  texture.s_x,texture.s_y,texture.s_w,texture.s_h,texture.color);
					
					
					{// surah name ui
						// Nested inside the quran_sura_1 null check, so this strip is laid out
						// only when the first one exists. Its top is 1 - (h1 + hh) * 0.76, or *
						// 0.85 in landscape.
						texture =(TextureObject)sceneSprite.texture_list.get("quran_sura_2");
						if(texture!=null){
						texture.mScreenWidth=mScreenWidth;texture.mScreenHeight=mScreenHeight;
						
						 float w2 = 0.96666664f;
						 float hh = this.h2;
						 float ty2 = 1.0f - (this.h1+hh)*0.76f;
						 
						 if(mScreenWidth > mScreenHeight)
						 {w2 = 0.52f;
						 hh = this.h2 + 0.3f*this.h2;
						 ty2 = 1.0f - (this.h1+hh)*0.85f;
						 }
						 texture.convertTextToTriangleInfo(
							  (1.0f-w2)/2.0f*mScreenWidth, 
								  ty2*mScreenHeight, 
								  w2*mScreenWidth,
								  mScreenHeight*hh,
								  
								  texture.s_x,texture.s_y,texture.s_w,texture.s_h,texture.color);
					}}
					}
				}
		  }
		  
	
	
	@Override
	public void Draw(float[] mViewMatrix, long time, long dt) {		
	}

	@Override
	public void onPause() {
	}
	
	public void gen_Location()
	{
		
	}
	
}
