/*
 * Renders an event-creation screen on top of GLRenderer. init_texture registers a background, a
 * text highlight, seven colour swatches and a set of buttons with text labels, each keyed by a
 * ServiceID string. child_update runs every frame, looks those sprites up again by the same keys
 * and lays them out as fractions of the current screen size. display_mode picks the visible button
 * row: 0 shows the start and end date and time buttons, 1 the seven swatches, and 2 the language,
 * text, camera, gallery and post buttons. Several sprites are cached in fields on first lookup,
 * and reset_param clears that cache; takeScreenshot captures the same top band that the event
 * background fills.
 */
package com.ixremex.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Message;
import android.preference.PreferenceManager;

import com.bravivex.lib.BitmapTexture;
import com.bravivex.lib.GLRenderer;
import com.bravivex.lib.TextObject;
import com.bravivex.lib.TextureObject;

import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Layout y values grow upward from the bottom of the screen, matching GL window coordinates: an
 * item meant to end a fraction f below the top is placed at mScreenHeight * (1 - f - its height).
 */
public class GLCreateEvent extends GLRenderer {

	TextObject event_title = null;
	TextObject event_date = null;
	/**
	 * Filled lazily by child_update from texture_list and cleared by reset_param, like the button
	 * fields below it.
	 */
	TextureObject event_backgnd = null;
	
	TextureObject bm_eng = null;
	TextureObject text_visible = null;
	TextureObject start = null;
	TextureObject start_date = null;
	TextureObject start_time = null;
	TextureObject end = null;
	TextureObject end_date = null;
	TextureObject end_time = null;
	/**
	 * Compared by reference with the title, date and description textures in child_update; any
	 * non-null value that is neither the title nor the date puts the highlight on the description.
	 */
	TextureObject selected = null;
	
	public String event_desc = "";
	public String title = "";
	public String date_desc = "";

	/**
	 * yoffset / hh is the gap above the title as a fraction of screen height; with yoffset 20 and
	 * hh 1000 the gap is 0.02.
	 */
	public float hh = 1.0f;
	public float yoffset = 20.0f;
	
	/**
	 * Heights of the title, date and description blocks as fractions of screen height; the blocks
	 * stack downward from the top in that order.
	 */
	public float title_h  = 1.0f;
	public float date_h = 1.0f;
	public float desc_h = 1.0f;

    boolean prefEnglish = true;
	
	public int display_mode = 0;  //0-normal, 1-change BG, 2-tools
	public float height_ratio = 1.0f;
	/**
	 * Width over height of the event image band; it sets both the capture height in takeScreenshot
	 * and the background height in child_update.
	 */
	public float aspect_ratio = 1.7778f;
	/**
	 * Copied each frame onto the title, date and description, and also decides whether the TEXT
	 * label shows.
	 */
	public boolean txt_visible = true;
	
	/**
	 * Reads the language preference at construction; init_texture picks the ENG or BM label from
	 * whatever prefEnglish holds when it runs.
	 */
	public GLCreateEvent(Context context) {
		super(context);
        reloadsettings();
	}

	@Override
	protected Bitmap takeScreenshot(GL10 mGL) {
		int i, j;
        // Captures only the full-width top band whose height is the width divided by aspect_ratio,
        // e.g. 1080 wide at 1.7778 gives 607.49, truncated to h = 607.
        int w   = (int)(mScreenWidth);
        int h   = (int)(mScreenWidth / aspect_ratio);
        IntBuffer mIntBuffer = IntBuffer.allocate(w * h);
        IntBuffer flippedBuffer = IntBuffer.allocate(w * h);
        
        // GL window rows start at the bottom, so the band at the top of the screen begins at row
        // mScreenHeight - h.
        mGL.glReadPixels(0, (int)mScreenHeight - h, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, mIntBuffer);

        // GL rows start at the bottom, so flip them vertically for the bitmap
        for (i=0; i<h; i++) {
            for (j=0; j<w; j++) {
               // With h = 607, GL row 0 goes to bitmap row 606 and GL row 606 to bitmap row 0, so
               // the bitmap reads top to bottom.
               flippedBuffer.put((h-i-1) * w + j, mIntBuffer.get(i * w + j));
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(flippedBuffer);
        
        return bitmap;

    }

	@Override
	protected void child_update(long diff_time, long loop) {
		//update title & event date & description

		TextureObject t1 = (TextureObject)sceneSprite.texture_list.get("event_title");
		TextureObject t2 = (TextureObject)sceneSprite.texture_list.get("event_date");
		TextureObject t3 = (TextureObject)sceneSprite.texture_list.get("event_desc");
		TextureObject t;
		
		// The text layout and the highlight run only when all three text textures are present in
		// texture_list; otherwise the whole block is skipped for this frame.
		if (t1 != null && t2 != null && t3 != null) {
			float h;
		
			t1.visible = txt_visible;
			// With title_h 0.1, yoffset 20 and hh 1000, h is 0.88, so the title spans 0.88 to 0.98
			// of the screen height.
			h = 1.0f - (title_h + yoffset / hh);
			t1.convertTextToTriangleInfo(mScreenWidth * 0.0f, mScreenHeight * h,
										 mScreenWidth * 1.0f, mScreenHeight * title_h, 
										 t1.s_x, t1.s_y, 
										 t1.s_w, t1.s_h, 
										 t1.color);

			// The date sits directly under the title: continuing the example with date_h 0.05, it
			// spans 0.83 to 0.88.
			h = 1.0f - (title_h + date_h + yoffset / hh);		
			t2.visible = txt_visible;
			t2.convertTextToTriangleInfo(mScreenWidth * 0.0f, mScreenHeight * h,
										 mScreenWidth * 1.0f, mScreenHeight * date_h, 
										 t2.s_x, t2.s_y, 
										 t2.s_w, t2.s_h, 
										 t2.color);

			// The description sits under the date: with desc_h 0.15 it spans 0.68 to 0.83.
			h = 1.0f - (title_h + date_h + desc_h + yoffset / hh);
			t3.visible = txt_visible;
			t3.convertTextToTriangleInfo(mScreenWidth * 0.0f, mScreenHeight * h,
										 mScreenWidth * 1.0f, mScreenHeight * desc_h, 
										 t3.s_x, t3.s_y, 
										 t3.s_w, t3.s_h, 
										 t3.color);

	 		//text backgnd
			t = (TextureObject)sceneSprite.texture_list.get("text_backgnd");
			
			// The highlight takes the selected text's x, y, w and h, read after the three layout
			// calls above so it uses this frame's values.
			if (selected != null) {
				t.visible = true;
				if (selected == t1) {
			 		t.convertTextToTriangleInfo(t1.x, t1.y, t1.w, t1.h, 
			 									t.s_x, t.s_y, t.s_w, t.s_h, t.color);
			 	}
			 	else if (selected == t2) {
			 		t.convertTextToTriangleInfo(t2.x, t2.y, t2.w, t2.h, 
			 									t.s_x, t.s_y, t.s_w, t.s_h, t.color);
			 	}
			 	else {
			 		t.convertTextToTriangleInfo(t3.x, t3.y, t3.w, t3.h, 
			 									t.s_x, t.s_y, t.s_w, t.s_h, t.color);
			 	}
			}
			else {
				// With nothing selected the highlight is hidden.
				t.visible = false;
			}
		}
		
		//update camera, gallery, post
		//disp mode
		t = (TextureObject)sceneSprite.texture_list.get("disp_mode");
		
		// Set visible in every display_mode, unlike the other buttons.
		if (t != null) {
			t.visible	= true;
			float o_x 	= mScreenWidth  * 0.01f;
			float o_y 	= mScreenHeight * 0.035f;
			float o_w 	= mScreenWidth  * 0.1f;			
			// o_h turns the pixel width into a fraction of screen height, so the height passed
			// below, mScreenHeight * o_h, equals o_w and the button is square.
			float o_h 	= o_w / mScreenHeight;

			// o_x and o_y hold the button's centre as screen fractions: 0.01 + 0.10 / 2 = 0.06
			// across, and 0.035 + o_h / 2 up.
			t.o_x = 0.060000002f;
			t.o_y = o_h / 2.0f + 0.035f;			
			t.convertTextToTriangleInfo(o_x, o_y, 
										o_w, mScreenHeight * o_h, 
										t.s_x, t.s_y, 
										t.s_w, t.s_h,
										t.color);
		}
		
		//start
		t = start;
		
		// On the first frame start is null, so the else branch fetches and caches it; layout
		// starts on the following frame.
		if (t != null) {

			if (display_mode == 0) t.visible = true;
			else t.visible = false;
			
			float sp_x		= mScreenWidth  * 0.14f;
			float sp_y		= mScreenHeight * 0.035f;
			float sp_w		= mScreenWidth  * 0.10f;			
			float sp_h 		= sp_w / mScreenHeight;
			// Labels come from tm and may be absent, so each one is placed only when getObject
			// returns it.
			TextObject sp_text	= tm.getObject("start_label");
			
			if (sp_text != null) {
				sp_text.visible = t.visible;
				tm.mScreenHeight = mScreenHeight;
				// The label starts 0.01 inside the button's left edge with width 0.08, leaving
				// 0.01 on each side, and covers the middle 40% of the button height: y = 0.035 +
				// 0.3 * sp_h and h = 0.4 * sp_h.
				sp_text.x = 0.15f;
				sp_text.y = sp_h * 0.6f / 2.0f + 0.035f;
				sp_text.w = 0.08f;
				sp_text.h = sp_h - sp_h * 0.6f;
			}
			
			t.o_x = 0.19f;
			// The centre y is the bottom margin 0.035 plus half the square's height fraction;
			// every button row uses this same formula.
			t.o_y = sp_h / 2.0f + 0.035f;			
			t.convertTextToTriangleInfo(sp_x, sp_y, 
										sp_w, mScreenHeight * sp_h, 
										t.s_x, t.s_y, 
										t.s_w, t.s_h,
										t.color);
		}
		else
			start = t = (TextureObject)sceneSprite.texture_list.get("start");
		
		//start_date		
		t = start_date;
		
		// Same pattern as start, shifted 0.12 to the right; the six date and time buttons start at
		// 0.14, 0.26, 0.38, 0.50, 0.62 and 0.74, and show only in display_mode 0.
		if (t != null) {

			if (display_mode == 0) t.visible = true;
			else t.visible = false;
			
			float sp_x		= mScreenWidth  * 0.26f;
			float sp_y		= mScreenHeight * 0.035f;
			float sp_w		= mScreenWidth  * 0.10f;			
			float sp_h 		= sp_w / mScreenHeight;
			TextObject sp_text	= tm.getObject("start_date_label");
			
			if (sp_text != null) {
				sp_text.visible = t.visible;
				tm.mScreenHeight = mScreenHeight;
				sp_text.x = 0.26999998f;
				sp_text.y = sp_h * 0.6f / 2.0f + 0.035f;
				sp_text.w = 0.08f;
				sp_text.h = sp_h - sp_h * 0.6f;
			}
			
			t.o_x = 0.31f;
			t.o_y = sp_h / 2.0f + 0.035f;			
			t.convertTextToTriangleInfo(sp_x, sp_y, 
										sp_w, mScreenHeight * sp_h, 
										t.s_x, t.s_y, 
										t.s_w, t.s_h,
										t.color);
		}
		else
			start_date = t = (TextureObject)sceneSprite.texture_list.get("start_date");
		
		//start_time
		t = start_time;
		
		if (t != null) {

			if (display_mode == 0) t.visible = true;
			else t.visible = false;
			
			float sp_x		= mScreenWidth  * 0.38f;
			float sp_y		= mScreenHeight * 0.035f;
			float sp_w		= mScreenWidth  * 0.10f;			
			float sp_h 		= sp_w / mScreenHeight;
			TextObject sp_text	= tm.getObject("start_time_label");
			
			if (sp_text != null) {
				sp_text.visible = t.visible;
				tm.mScreenHeight = mScreenHeight;
				sp_text.x = 0.39f;
				sp_text.y = sp_h * 0.6f / 2.0f + 0.035f;
				sp_text.w = 0.08f;
				sp_text.h = sp_h - sp_h * 0.6f;
			}
			
			t.o_x = 0.43f;
			t.o_y = sp_h / 2.0f + 0.035f;			
			t.convertTextToTriangleInfo(sp_x, sp_y, 
										sp_w, mScreenHeight * sp_h, 
										t.s_x, t.s_y, 
										t.s_w, t.s_h,
										t.color);
		}
		else
			start_time = t = (TextureObject)sceneSprite.texture_list.get("start_time");
		
		//end
		t = end;
		
		if (t != null) {

			if (display_mode == 0) t.visible = true;
			else t.visible = false;
			
			float sp_x		= mScreenWidth  * 0.50f;
			float sp_y		= mScreenHeight * 0.035f;
			float sp_w		= mScreenWidth  * 0.10f;			
			float sp_h 		= sp_w / mScreenHeight;
			TextObject sp_text	= tm.getObject("end_label");
			
			if (sp_text != null) {
				sp_text.visible = t.visible;
				tm.mScreenHeight = mScreenHeight;
				sp_text.x = 0.51f;
				sp_text.y = sp_h * 0.6f / 2.0f + 0.035f;
				sp_text.w = 0.08f;
				sp_text.h = sp_h - sp_h * 0.6f;
			}
			
			t.o_x = 0.55f;
			t.o_y = sp_h / 2.0f + 0.035f;			
			t.convertTextToTriangleInfo(sp_x, sp_y, 
										sp_w, mScreenHeight * sp_h, 
										t.s_x, t.s_y, 
										t.s_w, t.s_h,
										t.color);
		}
		else
			end = t = (TextureObject)sceneSprite.texture_list.get("end");
		
		//end_date
		t = end_date;
		
		if (t != null) {

			if (display_mode == 0) t.visible = true;
			else t.visible = false;
			
			float sp_x		= mScreenWidth  * 0.62f;
			float sp_y		= mScreenHeight * 0.035f;
			float sp_w		= mScreenWidth  * 0.10f;			
			float sp_h 		= sp_w / mScreenHeight;
			TextObject sp_text	= tm.getObject("end_date_label");
			
			if (sp_text != null) {
				sp_text.visible = t.visible;
				tm.mScreenHeight = mScreenHeight;
				sp_text.x = 0.63f;
				sp_text.y = sp_h * 0.6f / 2.0f + 0.035f;
				sp_text.w = 0.08f;
				sp_text.h = sp_h - sp_h * 0.6f;
			}
			
			t.o_x = 0.67f;
			t.o_y = sp_h / 2.0f + 0.035f;			
			t.convertTextToTriangleInfo(sp_x, sp_y, 
										sp_w, mScreenHeight * sp_h, 
										t.s_x, t.s_y, 
										t.s_w, t.s_h,
										t.color);
		}
		else
			end_date = t = (TextureObject)sceneSprite.texture_list.get("end_date");
		
		//end_time
		t = end_time;
		
		if (t != null) {

			if (display_mode == 0) t.visible = true;
			else t.visible = false;
			
			float sp_x		= mScreenWidth  * 0.73999995f;
			float sp_y		= mScreenHeight * 0.035f;
			float sp_w		= mScreenWidth  * 0.10f;			
			float sp_h 		= sp_w / mScreenHeight;
			TextObject sp_text	= tm.getObject("end_time_label");
			
			if (sp_text != null) {
				sp_text.visible = t.visible;
				tm.mScreenHeight = mScreenHeight;
				sp_text.x = 0.74999994f;
				sp_text.y = sp_h * 0.6f / 2.0f + 0.035f;
				sp_text.w = 0.08f;
				sp_text.h = sp_h - sp_h * 0.6f;
			}
			
			t.o_x = 0.78999996f;
			t.o_y = sp_h / 2.0f + 0.035f;			
			t.convertTextToTriangleInfo(sp_x, sp_y, 
										sp_w, mScreenHeight * sp_h, 
										t.s_x, t.s_y, 
										t.s_w, t.s_h,
										t.color);
		}
		else
			end_time = t = (TextureObject)sceneSprite.texture_list.get("end_time");

		//bm_eng
		t = bm_eng;
		
		// Uses the same slot as start (0.14), but shows only in display_mode 2, so the two never
		// appear at once.
		if (t != null) {

			if (display_mode == 2) t.visible = true;
			else t.visible = false;
			
			float sp_x		= mScreenWidth  * 0.14f;
			float sp_y		= mScreenHeight * 0.035f;
			float sp_w		= mScreenWidth  * 0.10f;			
			float sp_h 		= sp_w / mScreenHeight;
			TextObject sp_text	= tm.getObject("bm_eng_label");
			
			if (sp_text != null) {
				sp_text.visible = t.visible;
				tm.mScreenHeight = mScreenHeight;
				sp_text.x = 0.15f;
				sp_text.y = sp_h * 0.6f / 2.0f + 0.035f;
				sp_text.w = 0.08f;
				sp_text.h = sp_h - sp_h * 0.6f;
			}
			
			t.o_x = 0.19f;
			t.o_y = sp_h / 2.0f + 0.035f;			
			t.convertTextToTriangleInfo(sp_x, sp_y, 
										sp_w, mScreenHeight * sp_h, 
										t.s_x, t.s_y, 
										t.s_w, t.s_h,
										t.color);
		}
		else
			bm_eng = t = (TextureObject)sceneSprite.texture_list.get("bm_eng");
		
		//text_visible
		t = text_visible;
		
		if (t != null) {

			if (display_mode == 2) t.visible = true;
			else t.visible = false;
			
			float sp_x		= mScreenWidth  * 0.28f;
			float sp_y		= mScreenHeight * 0.035f;
			float sp_w		= mScreenWidth  * 0.10f;			
			float sp_h 		= sp_w / mScreenHeight;
			TextObject sp_text	= tm.getObject("text_visible_label");
			
			if (sp_text != null) {
				// The TEXT label shows only while its button is shown and txt_visible is true, so
				// the label reflects whether the event text is on.
				if (text_visible.visible)
                    sp_text.visible = txt_visible;
                else
                    sp_text.visible = false;
                tm.mScreenHeight = mScreenHeight;
				sp_text.x = 0.29f;
				sp_text.y = sp_h * 0.6f / 2.0f + 0.035f;
				sp_text.w = 0.08f;
				sp_text.h = sp_h - sp_h * 0.6f;
			}
			
			t.o_x = 0.33f;
			t.o_y = sp_h / 2.0f + 0.035f;			
			t.convertTextToTriangleInfo(sp_x, sp_y, 
										sp_w, mScreenHeight * sp_h, 
										t.s_x, t.s_y, 
										t.s_w, t.s_h,
										t.color);
		}
		else
			text_visible = t = (TextureObject)sceneSprite.texture_list.get("text_visible");
		
		//camera
		t = (TextureObject)sceneSprite.texture_list.get("camera");
		
		// camera, gallery and post are looked up every frame rather than cached, and have no
		// labels; together with bm_eng at 0.14 and text_visible at 0.28 they fill the display_mode
		// 2 row at 0.45, 0.61 and 0.77.
		if (t != null) {

			if (display_mode == 2) t.visible = true;
			else t.visible = false;
			
			float sp_x		= mScreenWidth  * 0.45f;
			float sp_y		= mScreenHeight * 0.035f;
			float sp_w		= mScreenWidth  * 0.10f;			
			float sp_h 		= sp_w / mScreenHeight;
			
			t.o_x = 0.5f;
			t.o_y = sp_h / 2.0f + 0.035f;			
			t.convertTextToTriangleInfo(sp_x, sp_y, 
										sp_w, mScreenHeight * sp_h, 
										t.s_x, t.s_y, 
										t.s_w, t.s_h,
										t.color);
		}

		//gallery
		t = (TextureObject)sceneSprite.texture_list.get("gallery");
		
		if (t != null) {

			if (display_mode == 2) t.visible = true;
			else t.visible = false;
			
			float sp_x		= mScreenWidth  * 0.61f;
			float sp_y		= mScreenHeight * 0.035f;
			float sp_w		= mScreenWidth  * 0.10f;			
			float sp_h 		= sp_w / mScreenHeight;
			
			t.o_x = 0.66f;
			t.o_y = sp_h / 2.0f + 0.035f;			
			t.convertTextToTriangleInfo(sp_x, sp_y, 
										sp_w, mScreenHeight * sp_h, 
										t.s_x, t.s_y, 
										t.s_w, t.s_h,
										t.color);
		}
		
		//post
		t = (TextureObject)sceneSprite.texture_list.get("post");
		
		if (t != null) {

			if (display_mode == 2) t.visible = true;
			else t.visible = false;
			
			float sp_x		= mScreenWidth  * 0.77f;
			float sp_y		= mScreenHeight * 0.035f;
			float sp_w		= mScreenWidth  * 0.10f;			
			float sp_h 		= sp_w / mScreenHeight;
			
			t.o_x = 0.82f;
			t.o_y = sp_h / 2.0f + 0.035f;			
			t.convertTextToTriangleInfo(sp_x, sp_y, 
										sp_w, mScreenHeight * sp_h, 
										t.s_x, t.s_y, 
										t.s_w, t.s_h,
										t.color);
		}
		
		//event backgnd
		if (event_backgnd != null) {
			
			// bgnd_h is the band height as a fraction of screen height; at 1080 by 1920 and
			// aspect_ratio 1.7778 it is about 0.316, so the background runs from 0.684 of the
			// height to the top, the band takeScreenshot reads.
			float bgnd_h	= (mScreenWidth / aspect_ratio) / mScreenHeight; //where mScreenWidth is the GL View Width
			event_backgnd.convertTextToTriangleInfo(mScreenWidth  * 0.0f, mScreenHeight * (1.0f - bgnd_h), 
										mScreenWidth  * 1.0f, mScreenHeight * bgnd_h, 
										event_backgnd.s_x, event_backgnd.s_y, 
										event_backgnd.s_w, event_backgnd.s_h,
										event_backgnd.color);
		}
		else 
			event_backgnd = (TextureObject)sceneSprite.texture_list.get("event_backgnd"); 
		
		//backgnd buttons
		for (int i=0; i<7; i++) {
			// The swatches backgnd_0 to backgnd_6 show only in display_mode 1; lx steps by 0.12
			// from 0.15, so the last starts at 0.87 and, with width 0.10, ends at 0.97.
			TextureObject tb = (TextureObject)sceneSprite.texture_list.get("backgnd_" + i);
			
			if (tb != null) {
				if (display_mode == 1) {
					tb.visible	= true;
				}
				else tb.visible	= false;
				
				float lx		= 0.15f + (float)(i) * 0.12f;
				float sp_x		= mScreenWidth  * lx;
				float sp_y		= mScreenHeight * 0.035f;
				float sp_w		= mScreenWidth  * 0.10f;			
				float sp_h 		= sp_w / mScreenHeight;
				
				// The centre x is lx plus half the 0.10 width.
				tb.o_x = 0.05f + lx;
				tb.o_y = sp_h / 2.0f + 0.035f;			
				tb.convertTextToTriangleInfo(sp_x, sp_y, 
											sp_w, mScreenHeight * sp_h, 
											tb.s_x, tb.s_y, 
											tb.s_w, tb.s_h,
											tb.color);
			}
		}
	}

	@Override
	protected void init_texture() {
		// Each sprite is appended to bitmap_list with a ServiceID, and child_update finds it by
		// that exact string; its s_x, s_y, s_w, s_h and color are passed back unchanged to
		// convertTextToTriangleInfo every frame.
		BitmapTexture bt = new BitmapTexture(null, "");
		bt.s_x	 		= 12.0f;	
		bt.s_y	 		= 15.0f;	
		bt.s_w	 		= 231.0f;	
		bt.s_h  		= 90.0f;
		bt.color 		= new float[] {0.0f, 0.4f, 0.0f, 1.0f};
		bt.color2		= new float[] {0.0f, 0.0f, 0.45f, 1.0f};
		bt.mode 		= 3;
		
		bt.x 			= 0.0f; bt.y = 0.0f; 
		bt.w 			= 1.0f; bt.h = 1.0f;
		bt.texture_index= 0;
		// The lowest z_order in this method; the other sprites and labels use 0 to 3.
		bt.z_order 		= -1;
		bt.visible 		= true;
		bt.ServiceID 	= "event_backgnd";	//if this is changed, remember to change this in child_update
		
		bitmap_list.add(bt);
		
		bt = new BitmapTexture(null, "");
		bt.s_x	 		= 12.0f;	
		bt.s_y	 		= 15.0f;	
		bt.s_w	 		= 231.0f;	
		bt.s_h  		= 90.0f;
		// A translucent grey highlight that starts hidden; its x, y, w and h here are replaced
		// each frame by the selected text's rectangle.
		bt.color 		= new float[] {0.35f, 0.35f, 0.35f, 0.55f};
		bt.mode 		= 3;
		
		bt.x 			= 0.0f; bt.y = 0.0f; 
		bt.w 			= 1.0f; bt.h = 0.32f;
		bt.texture_index= 0;
		bt.z_order 		= 0;
		bt.visible 		= false;
		bt.ServiceID 	= "text_backgnd";
		bt.touch_filtered= false;
		
		bitmap_list.add(bt);
		
		int i;
		for (i=0; i<7; i++) {
			bt = new BitmapTexture(null, "");
			bt.s_x	 		= 12.0f;	
			bt.s_y	 		= 15.0f;	
			bt.s_w	 		= 231.0f;	
			bt.s_h  		= 90.0f;
			// Index 0 to 5 give green, red, blue, cyan, yellow and magenta with a dark grey
			// color2; the default case, reached only at index 6, is white for both colours.
			switch (i) {
				case 0:
					bt.color 		= new float[] {0.0f, 1.0f, 0.0f, 1.0f};
					bt.color2		= new float[] {0.2f, 0.2f, 0.2f, 1.0f};
					break;
				case 1:
					bt.color 		= new float[] {1.0f, 0.0f, 0.0f, 1.0f};
					bt.color2		= new float[] {0.2f, 0.2f, 0.2f, 1.0f};
					break;
				case 2:
					bt.color 		= new float[] {0.0f, 0.0f, 1.0f, 1.0f};
					bt.color2		= new float[] {0.2f, 0.2f, 0.2f, 1.0f};
					break;
				case 3:
					bt.color 		= new float[] {0.0f, 1.0f, 1.0f, 1.0f};
					bt.color2		= new float[] {0.2f, 0.2f, 0.2f, 1.0f};
					break;
				case 4:
					bt.color 		= new float[] {1.0f, 1.0f, 0.0f, 1.0f};
					bt.color2		= new float[] {0.2f, 0.2f, 0.2f, 1.0f};
					break;
				case 5:
					bt.color 		= new float[] {1.0f, 0.0f, 1.0f, 1.0f};
					bt.color2		= new float[] {0.2f, 0.2f, 0.2f, 1.0f};
					break;
				default:
					bt.color 		= new float[] {1.0f, 1.0f, 1.0f, 1.0f};
					bt.color2		= new float[] {1.0f, 1.0f, 1.0f, 1.0f};
					break;
			}
			bt.mode 		= 3;
			
			bt.x 			= 0.0f; bt.y = 0.0f; 
			bt.w 			= 1.0f; bt.h = 1.0f;
			bt.texture_index= 0;
			bt.z_order 		= 0;
			bt.visible 		= true;
			bt.ServiceID 	= "backgnd_" + i;
			bt.touch_filtered= true;
			
			bitmap_list.add(bt);
		}
		
		bt = new BitmapTexture(null, "");
		bt.s_x	 		= 252.0f;	
		bt.s_y	 		= 1.0f;	
		bt.s_w	 		= 74.0f;	
		bt.s_h  		= 74.0f;
		bt.color 		= new float[] {1.0f, 1.0f, 1.0f, 1.0f};
		bt.color2		= new float[] {0.1f, 0.2f, 0.9f, 0.95f};
		bt.mode 		= 3;
		
		bt.texture_index= 0;
		bt.z_order 		= 3;
		// Starts hidden, but child_update sets it visible on the first frame it is found.
		bt.visible 		= false;
		bt.ServiceID 	= "disp_mode";
		bt.touch_filtered= true;
		
		bitmap_list.add(bt);
		
		bt = new BitmapTexture(null, "");
		bt.s_x	 		= 375.0f;	
		bt.s_y	 		= 410.0f;	
		bt.s_w	 		= 98.0f;	
		bt.s_h  		= 98.0f;
		bt.color 		= new float[] {0.0f, 1.0f, 1.0f, 1.0f};
		bt.mode 		= 3;
		
		bt.texture_index= 0;
		bt.z_order 		= 3;
		bt.visible 		= false;
		bt.ServiceID 	= "camera";
		bt.touch_filtered= true;
		
		bitmap_list.add(bt);
			
		bt = new BitmapTexture(null, "");
		bt.s_x	 		= 376.0f;	
		bt.s_y	 		= 522.0f;	
		bt.s_w	 		= 98.0f;	
		bt.s_h  		= 78.0f;
		bt.color 		= new float[] {0.0f, 1.0f, 1.0f, 1.0f};
		bt.mode 		= 3;
		
		bt.texture_index= 0;
		bt.z_order 		= 3;
		bt.visible 		= false;
		bt.ServiceID 	= "gallery";
		bt.touch_filtered= true;
		
		bitmap_list.add(bt);

		bt = new BitmapTexture(null, "");
		bt.s_x	 		= 610.0f;	
		bt.s_y	 		= 304.0f;	
		bt.s_w	 		= 99.0f;	
		bt.s_h  		= 90.0f;
		bt.color 		= new float[] {0.0f, 1.0f, 1.0f, 1.0f};
		bt.mode 		= 3;
		
		bt.texture_index= 0;
		bt.z_order 		= 3;
		bt.visible 		= false;
		bt.ServiceID 	= "post";
		bt.touch_filtered= true;
		
		bitmap_list.add(bt);
		//english to bm,vice versa
		bt = new BitmapTexture(null, "");
		bt.s_x	 		= 23.0f;	
		bt.s_y	 		= 129.0f;	
		bt.s_w	 		= 205.0f;	
		bt.s_h  		= 192.0f;
		bt.color 		= new float[] {0.0f, 1.0f, 1.0f, 1.0f};
		bt.mode 		= 3;
		
		bt.texture_index= 0;
		bt.z_order 		= 1;
		bt.visible 		= false;
		bt.ServiceID 	= "bm_eng";
		bt.touch_filtered= true;
		
		bitmap_list.add(bt);
		
		// Labels are added to tm only when tm_created is set; child_update null-checks each
		// tm.getObject result, so the buttons still lay out without them.
		if (tm_created) {
            TextObject t;
            // The label text is fixed here from prefEnglish; a later call to reloadsettings
            // changes it only if init_texture runs again.
            if (prefEnglish){
                t = new TextObject("ENG",
                        new float[] {0.0f, 0.0f, 0.0f, 0.65f});

            }
            else {
                t = new TextObject("BM",
                        new float[] {0.0f, 0.0f, 0.0f, 0.65f});
            }

			t.z_order = 2;
			t.visible = true;
			
			tm.addText("bm_eng_label", t);
		}
		//text visible,vice versa
		bt = new BitmapTexture(null, "");
		bt.s_x	 		= 23.0f;	
		bt.s_y	 		= 129.0f;	
		bt.s_w	 		= 205.0f;	
		bt.s_h  		= 192.0f;
		bt.color 		= new float[] {0.0f, 1.0f, 1.0f, 1.0f};
		bt.mode 		= 3;
		
		bt.texture_index= 0;
		bt.z_order 		= 1;
		bt.visible 		= false;
		bt.ServiceID 	= "text_visible";
		bt.touch_filtered= true;
		
		bitmap_list.add(bt);

		if (tm_created) {
			TextObject t = new TextObject("TEXT", 
					new float[] {0.0f, 0.0f, 0.0f, 0.65f});										
			t.z_order = 2;
			t.visible = true;
			
			tm.addText("text_visible_label", t);
		}
		
		//start
		bt = new BitmapTexture(null, "");
		bt.s_x	 		= 23.0f;	
		bt.s_y	 		= 129.0f;	
		bt.s_w	 		= 205.0f;	
		bt.s_h  		= 192.0f;
		bt.color 		= new float[] {0.0f, 1.0f, 1.0f, 1.0f};
		bt.mode 		= 3;
		
		bt.texture_index= 0;
		bt.z_order 		= 1;
		bt.visible 		= false;
		bt.ServiceID 	= "start";
		// start and end are the only buttons here with touch_filtered false; the other buttons set
		// it true.
		bt.touch_filtered= false;
		
		bitmap_list.add(bt);

		if (tm_created) {
			TextObject t = new TextObject("START", new float[] {0.0f, 0.0f, 0.0f, 0.65f});										
			t.z_order = 2;
			t.visible = true;
			
			tm.addText("start_label", t);
		}
		
		//start_date		
		bt = new BitmapTexture(null, "");
		bt.s_x	 		= 23.0f;	
		bt.s_y	 		= 129.0f;	
		bt.s_w	 		= 205.0f;	
		bt.s_h  		= 192.0f;
		bt.color 		= new float[] {0.0f, 1.0f, 1.0f, 1.0f};
		bt.mode 		= 3;
		
		bt.texture_index= 0;
		bt.z_order 		= 1;
		bt.visible 		= false;
		bt.ServiceID 	= "start_date";
		bt.touch_filtered= true;
		
		bitmap_list.add(bt);

		if (tm_created) {
			TextObject t = new TextObject("DATE", new float[] {0.0f, 0.0f, 0.0f, 0.65f});										
			t.z_order = 2;
			t.visible = true;
			
			tm.addText("start_date_label", t);
		}
		
		//start_time
		bt = new BitmapTexture(null, "");
		bt.s_x	 		= 23.0f;	
		bt.s_y	 		= 129.0f;	
		bt.s_w	 		= 205.0f;	
		bt.s_h  		= 192.0f;
		bt.color 		= new float[] {0.0f, 1.0f, 1.0f, 1.0f};
		bt.mode 		= 3;
		
		bt.texture_index= 0;
		bt.z_order 		= 1;
		bt.visible 		= false;
		bt.ServiceID 	= "start_time";
		bt.touch_filtered= true;
		
		bitmap_list.add(bt);

		if (tm_created) {
			TextObject t = new TextObject("TIME", new float[] {0.0f, 0.0f, 0.0f, 0.65f});										
			t.z_order = 3;
			t.visible = true;
			
			tm.addText("start_time_label", t);
		}
		
		//end
		bt = new BitmapTexture(null, "");
		bt.s_x	 		= 23.0f;	
		bt.s_y	 		= 129.0f;	
		bt.s_w	 		= 205.0f;	
		bt.s_h  		= 192.0f;
		bt.color 		= new float[] {0.0f, 1.0f, 1.0f, 1.0f};
		bt.mode 		= 3;
		
		bt.texture_index= 0;
		bt.z_order 		= 1;
		bt.visible 		= false;
		bt.ServiceID 	= "end";
		bt.touch_filtered= false;
		
		bitmap_list.add(bt);

		if (tm_created) {
			TextObject t = new TextObject("END", new float[] {0.0f, 0.0f, 0.0f, 0.65f});										
			t.z_order = 3;
			t.visible = true;
			
			tm.addText("end_label", t);
		}
		
		//end_date
		bt = new BitmapTexture(null, "");
		bt.s_x	 		= 23.0f;	
		bt.s_y	 		= 129.0f;	
		bt.s_w	 		= 205.0f;	
		bt.s_h  		= 192.0f;
		bt.color 		= new float[] {0.0f, 1.0f, 1.0f, 1.0f};
		bt.mode 		= 3;
		
		bt.texture_index= 0;
		bt.z_order 		= 1;
		bt.visible 		= false;
		bt.ServiceID 	= "end_date";
		bt.touch_filtered= true;
		
		bitmap_list.add(bt);

		if (tm_created) {
			TextObject t = new TextObject("DATE", new float[] {0.0f, 0.0f, 0.0f, 0.65f});										
			t.z_order = 3;
			t.visible = true;
			
			tm.addText("end_date_label", t);
		}

		//end_time
		bt = new BitmapTexture(null, "");
		bt.s_x	 		= 23.0f;	
		bt.s_y	 		= 129.0f;	
		bt.s_w	 		= 205.0f;	
		bt.s_h  		= 192.0f;
		bt.color 		= new float[] {0.0f, 1.0f, 1.0f, 1.0f};
		bt.mode 		= 3;
		
		bt.texture_index= 0;
		bt.z_order 		= 1;
		bt.visible 		= false;
		bt.ServiceID 	= "end_time";
		bt.touch_filtered= true;
		
		bitmap_list.add(bt);

		if (tm_created) {
			TextObject t = new TextObject("TIME", new float[] {0.0f, 0.0f, 0.0f, 0.65f});										
			t.z_order = 3;
			t.visible = true;
			
			tm.addText("end_time_label", t);
		}		
	}
	
	@Override
	protected void reset_param() {
		// Clears every sprite reference that child_update fills lazily, so the frames that follow
		// look each one up again in texture_list; selected and the text fields are left as they
		// are.
		event_backgnd 	= null;
		bm_eng			= null;
		text_visible	= null;
		start			= null;
		start_date		= null;
		start_time		= null;
		end				= null;
		end_date		= null;
		end_time		= null;
	}

	@Override
	protected void surface_changed() {
		// Posts message code 200 to mMsgHandler; the handler that receives it decides what that
		// code does.
		Message	msg = new Message();
        msg.what 	= 200;
        
        mMsgHandler.sendMessage(msg);
	}

	@Override
	public void reloadsettings() {
        // Reads prefEnglish from the default shared preferences through the application context,
        // and falls back to true (English) when it is unset.
        SharedPreferences appsp = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        prefEnglish = appsp.getBoolean("prefEnglish", true);
    }

	/**
	 * Overrides the parent's onPause with an empty body and no super call, so calling onPause on
	 * this renderer runs none of the parent's code for that method.
	 */
	@Override
    public void onPause(){

    }
}
