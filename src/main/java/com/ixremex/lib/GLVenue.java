/*
 * Renders a venue screen. init_texture queues a translucent grey band and then asks the message
 * handler to load the background. child_update stretches that background over the screen and
 * places the venue_name image with the venue_profile_img picture beneath it. reset_param and
 * surface_changed post fixed message codes to mMsgHandler, and reloadsettings reads the
 * prefEnglish preference.
 */
package com.ixremex.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bravivex.lib.BitmapTexture;
import com.bravivex.lib.GLRenderer;
import com.bravivex.lib.TextObject;
import com.bravivex.lib.TextureObject;

public class GLVenue extends GLRenderer
{
	TextureObject backgnd_img_1 = null;
	
	public int future_event = 0;
	public int ongoing_event = 0;
	
	TextObject info = null;
	float loop_lapsed = 0.0f;

	public boolean bookmark_visible = true;
	public boolean prefEnglish = true;
	
	public int venue_type_id = -1;
	public String venue_name = "";
	public String venue_desc = "";
	public String locality = "";
	
	public GLVenue(Context context) 
	{
		super(context);
	}
	
	@Override
	protected void reset_param()
	{
		// Dropping the cached background makes child_update look it up again on its next run.
		backgnd_img_1 = null;
		
		// Posts codes 911 then 914 in that order; mMsgHandler must be non-null here.
		Message msg = new Message();
		msg.what = 911;
		mMsgHandler.sendMessage(msg);
		msg = new Message();
		msg.what = 914;
		mMsgHandler.sendMessage(msg);
	}
	
	@Override
	protected void surface_changed()
	{
		// Posts code 6 with arg1 88, followed by the same 911 and 914 as reset_param.
		Message msg = new Message();
		msg.what = 6;
		msg.arg1 = 88;
		mMsgHandler.sendMessage(msg);
		msg = new Message();
		msg.what = 911;
		mMsgHandler.sendMessage(msg);
		msg = new Message();
		msg.what = 914;
		mMsgHandler.sendMessage(msg);
	}
	
	protected void child_update(long timeDiff, long millis)
	{
		// The background is cached after the first lookup; the run that fetches it draws nothing,
		// so its layout starts on the following run.
		if(this.backgnd_img_1 != null)
		{
			float f1 = 0.0f;
			float f2 = 0.0f;
			float f3 = 1.0f;
			float f4 = 1.0f;
			
			// Fractions 0, 0, 1, 1 stretch the background over the full screen.
			backgnd_img_1.convertTextToTriangleInfo(f1 * this.mScreenWidth, f2 * mScreenHeight,
					f3 * this.mScreenWidth, f4 * mScreenHeight, 
					backgnd_img_1.s_x, backgnd_img_1.s_y, backgnd_img_1.s_w, backgnd_img_1.s_h, backgnd_img_1.color);
		}
		else
			backgnd_img_1 = ((TextureObject)sceneSprite.texture_list.get("backgnd_img_1"));
		
		TextureObject tex = ((TextureObject)sceneSprite.texture_list.get("venue_name"));
		if(tex != null)
		{
			// Height is fixed at 0.18 of the screen height and width follows the source aspect
			// ratio; despite the names, img_height ends up as the width fraction. A 400x100 source
			// gives 4 x 0.18 = 0.72.
			float img_width = 0.18f;
			float img_height = (tex.s_w / tex.s_h) * img_width;
			
			// Wide images are capped at 0.9 of the width and their height shrinks to match:
			// 600x100 gives 1.08, capped to 0.9 with height (100/600) x 0.9 = 0.15.
			if(img_height > 0.9f)
			{
				img_height = 0.9f;
				img_width = (tex.s_h / tex.s_w) * img_height;
			}
			
			tex.convertTextToTriangleInfo(0.01f * this.mScreenWidth, 0.0075f * mScreenHeight,
					img_height * this.mScreenWidth, img_width * mScreenHeight, 
					tex.s_x, tex.s_y, tex.s_w, tex.s_h, tex.color);
			
			// The profile picture is laid out only when venue_name exists, because it sits just
			// below it at img_width + 0.0075.
			tex = ((TextureObject)sceneSprite.texture_list.get("venue_profile_img"));
			if(tex != null)
			{
				tex.visible = true;
				
				// Height fraction 0.25 x width / height makes it square in pixels, 0.25 of the
				// screen width each way.
				img_height = 0.25f * this.mScreenWidth;
				img_height = img_height / (float)this.mScreenHeight;
				
				tex.convertTextToTriangleInfo(0.015f * this.mScreenWidth, (img_width + 0.0075f) * mScreenHeight,
						0.25f * this.mScreenWidth, img_height * mScreenHeight, 
						tex.s_x, tex.s_y, tex.s_w, tex.s_h, tex.color);
				
			}
		}
		
	}
	
	@Override
	public void onPause() 
	{
	}
	
	@Override
	public void reloadsettings() 
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.mContext.getApplicationContext());
		
		// Defaults to true when the preference is unset.
		this.prefEnglish = pref.getBoolean("prefEnglish", true);
	}
	
	@Override
	protected void init_texture() 
	{
		Log.d("init", "texture");
		
		BitmapTexture btexture = new BitmapTexture(null, "");
		btexture.s_x = 12.0f;
		btexture.s_y = 15.0f;
		btexture.s_w = 231.0f;
		btexture.s_h = 90.0f;
		btexture.color = new float[]{0.35f, 0.35f, 0.35f, 0.55f};
		btexture.mode = 3;
		btexture.x = 0.0f;
		btexture.y = 0.0f;
		btexture.w = 1.0f;
		btexture.h = 0.32f;
		btexture.texture_index = 0;
		btexture.z_order = 0;
		btexture.visible = true;
		btexture.ServiceID = "venue_desc_backgnd";
		btexture.touch_filtered = false;
		this.bitmap_list.add(btexture);
		
		if(tm_created)
		{
			String textstr = "Wait";
			TextObject tobj1 = new TextObject( textstr, new float[]{0.0f, 0.0f, 0.0f, 0.65f});
			tobj1.z_order = 2;
			tobj1.visible = true;
		}
		
		if(tm_created)
		{
			String textstr = "";
			TextObject tobj1 = new TextObject( textstr, new float[]{1.0f, 1.0f, 1.0f, 1.0f});
			tobj1.z_order = 3;
			tobj1.visible = true;
		}	
		
		if(tm_created)
		{
			String textstr = "";
			TextObject tobj1 = new TextObject( textstr, new float[]{1.0f, 1.0f, 1.0f, 1.0f});
			tobj1.z_order = 3;
			tobj1.visible = true;
		}
		
		if(tm_created)
		{
			String textstr = "FUTURE";
			TextObject tobj1 = new TextObject( textstr, new float[]{0.0f, 0.0f, 0.0f, 0.65f});
			tobj1.z_order = 2;
			tobj1.visible = true;
			
			textstr = "0";
			tobj1 = new TextObject( textstr, new float[]{1.0f, 1.0f, 1.0f, 0.95f});
			tobj1.z_order = 2;
			tobj1.visible = true;
		}

		if(tm_created)
		{
			String textstr = "ACTIVE";
			TextObject tobj1 = new TextObject( textstr, new float[]{0.0f, 0.0f, 0.0f, 0.65f});
			tobj1.z_order = 2;
			tobj1.visible = true;
			
			textstr = "0";
			tobj1 = new TextObject( textstr, new float[]{1.0f, 0.0f, 0.0f, 0.95f});//red
			tobj1.z_order = 2;
			tobj1.visible = true;
		}

		// Runs whether or not tm_created is set.
		load_back_gnd();
	}
	
	void load_back_gnd()
	{
		// Without a handler nothing is requested and the background stays unloaded; message 306
		// carries this renderer as obj.
		if(mMsgHandler != null)
		{
			Log.d("init", "texture");
			Message msg = new Message();
			msg.what = 306;
			msg.obj = this;
			mMsgHandler.sendMessage(msg);
		}
	}
}
