/*
 * Drives a qibla compass scene on top of GLRenderer. init_texture first calls gen_Location, which
 * makes sure the TextManager tm exists, draws its glyphs into a bitmap saved as location.png and
 * queues that bitmap as the "font_seed" entry; it then adds text objects and compass sprite
 * entries. On each child_update a QiblatNewCompas is given the screen size and the sceneSprite
 * texture list and updated; the compass is created by reset_param and dropped by onPause. Every
 * 100 units of accumulated game_time a message with what=350 goes to mMsgHandler. Draw waits for
 * "font_seed" to appear in the texture list and then points tm at its texture number.
 */
package com.ixremex.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Message;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.bravivex.lib.BitmapTexture;
import com.bravivex.lib.FontChar;
import com.bravivex.lib.GLRenderer;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.TextManager;
import com.bravivex.lib.TextObject;
import com.bravivex.lib.TextureObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GLNewQiblat extends GLRenderer {
	/**
	 * Null until reset_param runs and again after onPause; UpdateQiblat and child_update do
	 * nothing while it is null.
	 */
	public QiblatNewCompas qiblatcompass=null;
	float time_lapse=0;
	/**
	 * Read once by init_texture as the initial text of the "location" text object.
	 */
	public String locality="";

	public GLNewQiblat(Context context) {
		super(context);
	}

	@Override
	public void onPause() {
		qiblatcompass=null;
	}

	@Override
	protected void reset_param() {
		qiblatcompass=new QiblatNewCompas();		
	}
	
	/**
	 * Pushes layout values into the compass before each Update: screen size, the texture list, a
	 * 0.75 scale, a 0.38 top margin and a horizontal position.
	 */
	void UpdateQiblat(TextManager tm,long game_time) {
		if (qiblatcompass==null) return;
		qiblatcompass.mScreenHeight=this.mScreenHeight;
		qiblatcompass.mScreenWidth=this.mScreenWidth;
		qiblatcompass.texture_list=sceneSprite.texture_list;//share texture list
		qiblatcompass.overall_scale=0.75f;
		qiblatcompass.top_margin=0.38f;

		// x_pos is the left edge, as a fraction of screen width, that centres wpix scaled by 0.75;
		// with wpix 400 on an 800 px screen the compass spans 0.375 of the width, so x_pos is
		// (1-0.375)/2 = 0.3125.
		qiblatcompass.x_pos=(1.0f-(qiblatcompass.overall_scale*qiblatcompass.wpix/mScreenWidth))/2.0f;
		qiblatcompass.Update(tm,game_time);
		
	}

	/**
	 * Posts message 350 when accumulated game_time reaches 100, then updates the compass. The
	 * counter is reset to 0 rather than reduced by 100, so 60 followed by 60 fires once and
	 * carries nothing over.
	 */
	protected void child_update(long now,long game_time) {
		if (qiblatcompass==null) return;
		time_lapse+=game_time;
		if (time_lapse>=100) {
			time_lapse=0;
			Message msg = new Message();
			msg.what = 350;
			mMsgHandler.sendMessage(msg);
		}
		
		
		UpdateQiblat(tm,game_time);
	}
	
	/**
	 * Once gen_Location returns, tm exists and tm_created is true, so the text objects below are
	 * registered in tm under the keys passed to addText.
	 */
	@Override
	protected void init_texture() {
		gen_Location();
		
		if (tm_created==true) {

            TextObject to_day = new TextObject("0", new float[] {0.95f,0.15f,0.0f,0.75f});
			to_day.z_order=4;
			to_day.visible=true;
			tm.addText("to_day", to_day);
			
			TextObject day_label = new TextObject("days", new float[] {0.0f,0.0f,0.0f,0.75f});
			day_label.z_order=4;
			day_label.visible=true;
			tm.addText("day_label", day_label);
		
			// Takes locality's value at the moment init_texture runs; its visible flag is not set
			// here.
			TextObject location = new TextObject(locality, new float[] {0.65f,0.65f,0.65f,0.65f});
			location.z_order=2;
			tm.addText("location", location);
			
			
			TextObject imp_date_desc = new TextObject("0", new float[] {0.75f,0.25f,0.0f,0.75f});
			imp_date_desc.z_order=4;
			imp_date_desc.visible=true;
			tm.addText("imp_date_desc", imp_date_desc);
			
			TextObject imp_date_date = new TextObject("", new float[] {0.0f,0.0f,0.0f,0.75f});
			imp_date_date.z_order=4;
			imp_date_date.visible=true;
			tm.addText("imp_date_date", imp_date_date);
			
			TextObject lock_setting_label = new TextObject("", new float[] {0.15f,0.15f,0.15f,1.0f});
			lock_setting_label.z_order=3;
			lock_setting_label.visible=true;
			tm.addText("lock_setting_label", lock_setting_label);

            TextObject temp_label = new TextObject("12", new float[] {0.95f,0.95f,0.95f,0.95f});
            temp_label.z_order=3;
            temp_label.visible=true;
            tm.addText("hour_format_label", temp_label);

        }

        // Compass sprite entries on texture 0, each named by ServiceID; s_x, s_y, s_w and s_h pick
        // a source rectangle. The two direction entries share one rectangle and differ only in
        // colour, and the four entries at 23,129 differ only in colour and z_order.
        BitmapTexture btinfo1=new BitmapTexture(null,"");
        btinfo1.s_x=0;
        btinfo1.s_y=0;
        btinfo1.s_w=400;
        btinfo1.s_h=400;
        btinfo1.color=new float[]{1,1,1,1};
        btinfo1.mode=5;
        btinfo1.texture_index=0;
        btinfo1.z_order=1;
        btinfo1.visible=true;
        btinfo1.filename="compass";
        btinfo1.ServiceID="compass";
        btinfo1.touch_filtered=false;
        bitmap_list.add(btinfo1);

		BitmapTexture btinfo6=new BitmapTexture(null,"");
		btinfo6.s_x=508;
		btinfo6.s_y=296;
		btinfo6.s_w=91;
		btinfo6.s_h=300;
		btinfo6.color=new float[]{0,0.95f,0,0.75f};
		btinfo6.mode=3;
		btinfo6.texture_index=0;
		btinfo6.z_order=2;
		btinfo6.visible=true;
		btinfo6.ServiceID="compass_direction";
		bitmap_list.add(btinfo6);

		BitmapTexture btinfo6b=new BitmapTexture(null,"");
		btinfo6b.s_x=508;
		btinfo6b.s_y=296;
		btinfo6b.s_w=91;
		btinfo6b.s_h=300;
		btinfo6b.color=new float[]{0.0f,0.65f,0.0f,0.75f};
		btinfo6b.mode=3;
		btinfo6b.texture_index=0;
		btinfo6b.z_order=2;
		btinfo6b.visible=true;
		btinfo6b.ServiceID="compass_direction_child";
		bitmap_list.add(btinfo6b);

		BitmapTexture btinfo9=new BitmapTexture(null,"");
		btinfo9.s_x=23;
		btinfo9.s_y=129;
		btinfo9.s_w=205;
		btinfo9.s_h=192;
		btinfo9.color=new float[]{0,0,0,1};
		btinfo9.mode=3;
		btinfo9.texture_index=0;
		btinfo9.z_order=3;
		btinfo9.visible=true;
		btinfo9.ServiceID="degree";
		bitmap_list.add(btinfo9);

		
		BitmapTexture btinfo13=new BitmapTexture(null,"");
		btinfo13.s_x=23;
		btinfo13.s_y=129;
		btinfo13.s_w=205;
		btinfo13.s_h=192;
		btinfo13.color=new float[]{1,1,1,1};
		btinfo13.mode=3;
		btinfo13.texture_index=0;
		btinfo13.z_order=2;
		btinfo13.visible=true;
		btinfo13.ServiceID="distance_back";
		bitmap_list.add(btinfo13);

		BitmapTexture btinfo14=new BitmapTexture(null,"");
		btinfo14.s_x=23;
		btinfo14.s_y=129;
		btinfo14.s_w=205;
		btinfo14.s_h=192;
		btinfo14.color=new float[]{1,1,1,1};
		btinfo14.mode=3;
		btinfo14.texture_index=0;
		btinfo14.z_order=2;
		btinfo14.visible=true;
		btinfo14.ServiceID="direction_back";
		bitmap_list.add(btinfo14);
		
		BitmapTexture btinfo10=new BitmapTexture(null,"");
		btinfo10.s_x=23;
		btinfo10.s_y=129;
		btinfo10.s_w=205;
		btinfo10.s_h=192;
		btinfo10.color=new float[]{1,1,1,1};
		btinfo10.mode=3;
		btinfo10.texture_index=0;
		btinfo10.z_order=3;
		btinfo10.visible=true;
		btinfo10.ServiceID="degree2";
		bitmap_list.add(btinfo10);
		
		
		BitmapTexture btinfo8=new BitmapTexture(null,"");
		btinfo8.s_x=650;
		btinfo8.s_y=400;
		btinfo8.s_w=55;
		btinfo8.s_h=160;
		btinfo8.color=new float[]{1,1,1,1};
		btinfo8.mode=3;
		btinfo8.texture_index=0;
		btinfo8.z_order=2;
		btinfo8.visible=true;
		btinfo8.ServiceID="compass_pointer";
		bitmap_list.add(btinfo8);

		
	}
    protected void reloadsettings() {};

	// Renders the printable ASCII glyphs into a 1024x1024 atlas, saves it and registers it as the "font_seed" texture
	public void gen_Location() {

	    // The bitmap size is copied into tm.texture_w and texture_h, so the glyph positions stored
	    // below are pixel positions in this 1024x1024 image.
	    Bitmap bmp = Bitmap.createBitmap(1024,1024,Bitmap.Config.ARGB_8888);

	    Canvas canvas = new Canvas(bmp);
	    
	    Typeface tface = Typeface.createFromAsset(mContext.getResources().getAssets(), "Fonts/PTF75F.ttf");
	    
	    float x=0;
	    float y=1;

	    // tm is built from the verdana80 raw resource only the first time; both branches reset the
	    // texture size, spacing and texturenr and set texture_reinit so Draw rebinds tm to the new
	    // atlas.
	    if (tm_created==false) {
	    	if (tm==null) {
	        	InputStream is = mContext.getResources().openRawResource(com.bravivex.lib.R.raw.verdana80);
				tm=new TextManager(true,is);
	    	}
	    	
			tm.texture_w = bmp.getWidth();
			tm.texture_h = bmp.getHeight();
			tm.spacing_enabled=false;
			tm.texturenr=0;	    		

			texture_reinit=true;
			tm_created=true;
	    
	    } else {
			tm.texture_w = bmp.getWidth();
			tm.texture_h = bmp.getHeight();
			tm.spacing_enabled=false;
			tm.texturenr=0;	    		
			
			texture_reinit=true;
	    }

		tm.mScreenWidth=this.mScreenWidth;
		tm.mScreenHeight=this.mScreenHeight;
		

		tm.setUniformscale(1.0f);

		JSONArray chrfont = new JSONArray();

		TextPaint mTextPaint = new TextPaint();
	    mTextPaint.setAntiAlias(true);
	    mTextPaint.setColor(0xFFFFFFFF);
	    mTextPaint.setTextSize(56.0f);
	    mTextPaint.setShadowLayer(5.0f, 2.0f, 2.0f, Color.rgb(15, 15, 15));
	    mTextPaint.setTypeface(tface);
	    
	    // Walks codes 32 to 126; CharFonts is keyed by the decimal code as a string, so 'A' is
	    // looked up as "65". Codes without an entry are skipped and take no room in the atlas.
	    for (int a=32;a<127;a++) {
	    	FontChar fc=(FontChar) tm.CharFonts.get(String.valueOf(a));

	    	if (fc!=null) {
	    	
	    		String mStr=String.format("%c",a);
				StaticLayout mTextLayout = new StaticLayout(mStr,mTextPaint,200,Layout.Alignment.ALIGN_NORMAL,1.0f,0.0f,false);
	    			 
				// save and restore keep each translate local, so every glyph lands at its own x,y
				// instead of a running offset.
				canvas.save();
		    	canvas.translate(x, y);
	    		mTextLayout.draw(canvas);
	    		canvas.restore();
	    		
	    		float hh=mTextLayout.getHeight();

				fc.x=x;
				fc.y=y;
				
				// Space and apostrophe have their cell trimmed from the top: y moves down 7 or 11
				// px and the height shrinks by the same amount, so the bottom edge stays put.
				if (mStr.equals(" ")) {
					fc.y+=7.0f;
					hh-=7.0f;
				}
				if (mStr.equals("'")) {
					fc.y+=11.0f;
					hh-=11.0f;
				}

				fc.width=mTextLayout.getLineWidth(0)+3;
				fc.height=hh;

				fc.xoffset=0;
	    		fc.yoffset=0;

	    		{

	    			// Collects the same metrics as JSON in chrfont; a JSONException only drops
	    			// that glyph's record, since the FontChar is already filled in.
	    			JSONObject fjson=new JSONObject();
	    			
					try {
						fjson.put("x", fc.x);
	    			
	    			
	    			fjson.put("y", fc.y);
	    			fjson.put("h",fc.height);
	    			fjson.put("w",fc.width);
	    			fjson.put("xoffset",fc.xoffset);
	    			fjson.put("yoffset",fc.yoffset);
	    			fjson.put("char",String.valueOf(a));
	    			
					chrfont.put(fjson);
		    			
						
					} catch (JSONException e) {
					}

	    		}
	    		
	    	    // Advances by the glyph width plus an 11 px gap and wraps when fewer than 60 px
	    	    // remain: x reaching 980 leaves 44, so y grows by this glyph's truncated height
	    	    // plus 3 and x restarts at 4, while the first row starts at 0.
	    	    x+=mTextLayout.getLineWidth(0)+11;
	    	    if ((1024-x)<60) {
	    	    	y=y+(int)hh+3;
	    	    	x=4;
	    	    
	    	    }
	    	}

	    }	    

		tm.texture_w = bmp.getWidth();
		tm.texture_h = bmp.getHeight();
    	

// **** SAVE TEXTURES 
			Log.d("real_hh","hh:"+0);
	    	// An IOException while writing leaves location.png unwritten, but the entry below is
	    	// still added.
	    	File datapath = BravivexApplication.get_external_path();
	    	
			FileOutputStream fOut;
		    File file = new File(datapath, "location.png");
		    try {

		        fOut = new FileOutputStream(file);			

		        //Compress image
		        bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);

		        fOut.flush();
		        fOut.close();

		    } catch (IOException e) {
		    }
		
		
	    // Registers the saved atlas under "font_seed", the name Draw looks for; it is hidden,
	    // covers the full 1024x1024 area and is flagged to reload and replace an existing texture.
	    BitmapTexture btinfo2=new BitmapTexture(null,"");
	    btinfo2.s_x=0;
	    btinfo2.s_y=0;
	    btinfo2.s_w=1024;
	    btinfo2.s_h=1024;
	    btinfo2.color=new float[]{0.9f,0.9f,0.9f,0.9f};
	
	    btinfo2.mode=5;
	    btinfo2.z_order=2;
	    btinfo2.visible=false;
	    btinfo2.reload=true;
	    btinfo2.texture_index=0;
	    btinfo2.resource_file=false;
	    btinfo2.replace_texture=true;

	    
	    btinfo2.filename="location.png";
	    btinfo2.ServiceID="font_seed";
	
	    btinfo2.touch_filtered=false;
	    bitmap_list.add(btinfo2);
		
	    
	}

	/**
	 * While texture_reinit is set, looks for "font_seed" and, once found, copies its texturenr
	 * into tm and clears the flag. If the entry is not there yet, the flag stays set and the
	 * lookup repeats on the next Draw.
	 */
	@Override
	public void Draw(float[] glUnused, long game_time, long frame_time) {
		if (texture_reinit==true) {
			
			TextureObject obj_seed = (TextureObject) sceneSprite.texture_list.get("font_seed");
			
			if (obj_seed!=null) {
				texture_reinit=false;
				
				int old_texture=tm.texturenr;

				tm.texturenr=obj_seed.texturenr;
				Log.d("actif","tm_numeric:texturenr:"+tm.texturenr+" texturenr:"+old_texture);

			}

		}
			
	};
	
}
