/*
 * Builds and lays out a profile screen for the id returned by get_userid. init_texture queues a
 * background, two buttons, the picture texture and two text labels. child_update then places them
 * as fractions of the screen size. The name and details strings are read from the database in
 * init_texture only when tm_created is set, and child_update pushes them into the labels. A stored
 * picture is first copied to the external path as speaker_img.png. child_update only touches
 * objects it finds by key, so anything init_texture did not create is skipped.
 */
package com.ixremex.lib;

import android.content.Context;
import android.util.Log;

import com.bravivex.lib.BitmapTexture;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.GLRenderer;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.TextObject;
import com.bravivex.lib.TextureObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GLSpeaker extends GLRenderer
{
	/**
	 * Filled from the database in init_texture when tm_created is set, then copied into the
	 * matching label by child_update.
	 */
	public String speaker_name = "";
	public String speaker_details = "";
	public int speaker_id = 0;
	
	/**
	 * Private and only read here: while it is 2 the camera, gallery and post buttons are made
	 * visible, and any other value hides them.
	 */
	private int display_mode = 2;
	
	public GLSpeaker(final Context context)
	{
		super(context);
		
		click_button_wait = 750;
	}
	
	@Override
	protected void reset_param()
	{
	}
	
	/**
	 * Each block runs only if its object is found, so this works even when init_texture queued
	 * only some of the textures.
	 */
	protected void child_update(long timeDiff, long millis)
	{
		
		TextureObject tex = ((TextureObject)sceneSprite.texture_list.get("speaker_img"));
		if(tex != null)
		{
			tex.visible = true;
			
			// The picture is 0.4545 of the screen width wide and as tall in pixels; dividing by
			// the height gives its height fraction, e.g. 1080x1920 gives 490.9/1920 = 0.2557.
			float img_height = 0.45454544f * this.mScreenWidth;
			img_height = img_height / (float)this.mScreenHeight;
			
			// The picture spans from img_top up to 0.965; in the example img_top = 0.965 - 0.2557
			// = 0.7093.
			float img_top = 0.965f - img_height;
			
			TextObject sobj = tm.getObject("speaker_name");
			if(sobj != null)
			{
				tm.mScreenHeight = this.mScreenHeight;
				
				sobj.x = 0.4795454f;
				sobj.h = 0.075f;
				sobj.y = 0.98f - sobj.h;
				
				sobj.text = this.speaker_name;
				
				// Multiplying back by the screen width cancels the division, so w is the measured
				// pixel width over 2000; 800 px gives 0.4.
				sobj.w = tm.MeasureString(sobj).x / (float)this.mScreenWidth;
				sobj.w *= this.mScreenWidth;
				sobj.w /= 2000.0f;
				
				// Keeps the name ending at 0.98: the most w can be is 0.98 - 0.4795 = 0.5005, so
				// 1200 px (0.6) is cut to 0.5005.
				if(sobj.w > (0.98f - sobj.x))
					sobj.w = (0.98f - sobj.x);
			}
			
			sobj = tm.getObject("speaker_details");
			if(sobj != null)
			{
				tm.mScreenHeight = this.mScreenHeight;
				
				sobj.x = 0.4795454f;
				sobj.h = 0.045f * 1.25f;
				// Stacks the details directly under the 0.075-tall name: h is 0.05625, so y = 0.98
				// - 0.13125 = 0.84875.
				sobj.y = 0.98f - (sobj.h + 0.075f);
				
				sobj.SetText( this.speaker_details);
				
				
				// Width scales with the screen width alone, e.g. 0.65 x 1080 / 2000 = 0.351, while
				// max_width caps wrapping at 0.95 - 0.4795 = 0.4705.
				sobj.w = 0.65f * this.mScreenWidth;
				sobj.w /= 2000.0f;
				
				sobj.max_width = 0.95f - sobj.x;
				
				
			}
			
			// o_x and o_y are the picture's centre: 0.015 plus half of 0.4545 is 0.2423, and
			// vertically it is halfway up from img_top.
			tex.o_x = 0.24227272f;
			tex.o_y = img_height / 2.0f + img_top;
			tex.convertTextToTriangleInfo(0.015f * this.mScreenWidth, img_top * mScreenHeight,
					0.45454544f * this.mScreenWidth, img_height * mScreenHeight, 
					tex.s_x, tex.s_y, tex.s_w, tex.s_h, tex.color);
			
		}
		
		tex = ((TextureObject)sceneSprite.texture_list.get("camera"));
		if(tex != null)
		{
			if(display_mode == 2)
				tex.visible = true;
			else
				tex.visible = false;
			
			// Each button is square in pixels, 0.1 of the screen width per side and 0.035 of the
			// height up; for 1080x1920 btn_height is 108/1920 = 0.05625.
			float btn_height = 0.1f * this.mScreenWidth;
			btn_height /= (float)this.mScreenHeight;
			
			// The three buttons start at 0.45, 0.61 and 0.77 of the width, and each o_x is that
			// start plus 0.05, the button's centre.
			tex.o_x = 0.5f;
			tex.o_y = 0.035f + btn_height / 2.0f;
			tex.convertTextToTriangleInfo(0.45f * this.mScreenWidth, 0.035f * mScreenHeight,
					0.1f * this.mScreenWidth, btn_height * mScreenHeight, 
					tex.s_x, tex.s_y, tex.s_w, tex.s_h, tex.color);
		}
		
		tex = ((TextureObject)sceneSprite.texture_list.get("gallery"));
		if(tex != null)
		{
			if(display_mode == 2)
				tex.visible = true;
			else
				tex.visible = false;
			
			float btn_height = 0.1f * this.mScreenWidth;
			btn_height /= (float)this.mScreenHeight;
			
			tex.o_x = 0.66f;
			tex.o_y = 0.035f + btn_height / 2.0f;
			tex.convertTextToTriangleInfo(0.61f * this.mScreenWidth, 0.035f * mScreenHeight,
					0.1f * this.mScreenWidth, btn_height * mScreenHeight, 
					tex.s_x, tex.s_y, tex.s_w, tex.s_h, tex.color);
		}
		
		tex = ((TextureObject)sceneSprite.texture_list.get("post"));
		if(tex != null)
		{
			if(display_mode == 2)
				tex.visible = true;
			else
				tex.visible = false;
			
			float btn_height = 0.1f * this.mScreenWidth;
			btn_height /= (float)this.mScreenHeight;
			
			tex.o_x = 0.82f;
			tex.o_y = 0.035f + btn_height / 2.0f;
			tex.convertTextToTriangleInfo(0.77f * this.mScreenWidth, 0.035f * mScreenHeight,
					0.1f * this.mScreenWidth, btn_height * mScreenHeight, 
					tex.s_x, tex.s_y, tex.s_w, tex.s_h, tex.color);
		}
	}
	
	@Override
	public void onPause() 
	{
	}
	
	@Override
	protected void reloadsettings() 
	{
	}
	
	/**
	 * Copies src to dst in 1024-byte chunks, replacing any existing dst; read returns -1 at end of
	 * input, which ends the loop.
	 */
	public void copy(File src, File dst) throws IOException
	{
	    InputStream in = new FileInputStream(src);
	    OutputStream out = new FileOutputStream(dst);

	    byte[] buf = new byte[1024];
	    int len;
	    while ((len = in.read(buf)) > 0)
	    {
	        out.write(buf, 0, len);
	    }
	    in.close();
	    out.close();
	}
	
	protected void init_texture() 
	{
		
		// The id also forms the key suffix "speaker_<id>" used by every database lookup below.
		speaker_id = Integer.valueOf(BravivexApplication.get_userid());
		
		BitmapTexture btexture = new BitmapTexture(null, "");
		btexture.s_x = 12.0f;
		btexture.s_y = 15.0f;
		btexture.s_w = 231.0f;
		btexture.s_h = 90.0f;
		btexture.color = new float[]{0.0f, 0.4f, 0.0f, 1.0f};
		btexture.color2 = new float[]{0.0f, 0.0f, 0.45f, 1.0f};
		btexture.mode = 3;
		btexture.x = 0.0f;
		btexture.y = 0.0f;
		btexture.w = 1.0f;
		btexture.h = 1.0f;
		btexture.texture_index = 0;
		btexture.z_order = -1;
		btexture.visible = true;
		btexture.ServiceID = "profile_backgnd";
		this.bitmap_list.add(btexture);
		
		btexture = new BitmapTexture(null, "");
		btexture.s_x = 376.0f;
		btexture.s_y = 522.0f;
		btexture.s_w = 98.0f;
		btexture.s_h = 78.0f;
		btexture.color = new float[]{1.0f, 0.0f, 0.0f, 1.0f};
		btexture.mode = 3;
		btexture.texture_index = 0;
		btexture.z_order = 3;
		btexture.visible = false;
		btexture.ServiceID = "gallery";
		btexture.touch_filtered = true;
		this.bitmap_list.add(btexture);
		
		btexture = new BitmapTexture(null, "");
		btexture.s_x = 375.0f;
		btexture.s_y = 410.0f;
		btexture.s_w = 98.0f;
		btexture.s_h = 98.0f;
		btexture.color = new float[]{1.0f, 0.0f, 0.0f, 1.0f};
		btexture.mode = 3;
		btexture.texture_index = 0;
		btexture.z_order = 3;
		btexture.visible = false;
		btexture.ServiceID = "camera";
		btexture.touch_filtered = true;
		this.bitmap_list.add(btexture);
		
		
		DatabaseHandler db = BravivexApplication.getHelper(mContext);
		
		Log.d("speaker_id", String.valueOf(speaker_id));
		String link_id = db.get_meta_data("speaker_img", "speaker_" + String.valueOf(speaker_id));
		Log.d("link", link_id);
		// A non-empty link means a picture was stored; with an empty link a hidden grey
		// placeholder is queued under speaker_img instead.
		if(link_id.length() > 0)
		{
			String file_path = db.get_link_file(link_id);
			Log.d("path", file_path);
			File fs = new File(file_path);
			// If the linked file is missing, no speaker_img texture is queued at all, and
			// child_update then skips the picture and the layout of both labels.
			if(fs.exists())
			{
				//copy file
				File path_dest = BravivexApplication.get_external_path();
				String dest_filename = "speaker_img.png";
				File fd = new File(path_dest, dest_filename);
				try
				{
					// Opening the destination would empty it before reading if it were the source,
					// so equal paths skip the copy; a failed copy is ignored and the texture still
					// names dest_filename.
					if(!fs.getAbsolutePath().equals(fd.getAbsolutePath()))
					{
						copy(fs, fd);
					}
				}
				catch(IOException e){}
				
				btexture = new BitmapTexture(null, "");
				btexture.h = 0.5624993f;
				// Occupies the top 0.5625 of the area: y = 1 - 0.5625 = 0.4375.
				btexture.y = 1.0f - btexture.h;
				
				btexture.x = 0.0f;
				btexture.w = 1.0f;
				
				btexture.mode = 5;
				btexture.z_order = 0;
				btexture.visible = true;
				btexture.resource_file = false;
				btexture.filename = dest_filename;
				btexture.ServiceID = "speaker_img";
				btexture.touch_filtered = false;
				this.bitmap_list.add(btexture);
			}
		}
		else
		{
			btexture = new BitmapTexture(null, "");
			btexture.s_x = 12.0f;
			btexture.s_y = 15.0f;
			btexture.s_w = 231.0f;
			btexture.s_h = 90.0f;
			btexture.color = new float[]{0.75f, 0.75f, 0.75f, 1.0f};
			btexture.mode = 3;
			btexture.texture_index = 0;
			btexture.z_order = 1;
			btexture.visible = false;
			btexture.ServiceID = "speaker_img";
			btexture.touch_filtered = true;
			this.bitmap_list.add(btexture);	
		}
		
		// Labels start empty; child_update sets their text, position and size. Without tm_created
		// neither the labels nor the strings are set up.
		if(tm_created)
		{
			this.speaker_name = db.get_meta_data("speaker_name", "speaker_" + String.valueOf(speaker_id));
			this.speaker_details = db.get_meta_data("speaker_details", "speaker_" + String.valueOf(speaker_id));
			
			String textstr = "";
			TextObject tobj1 = new TextObject(textstr, new float[]{1.0f, 1.0f, 1.0f, 0.95f});
			tobj1.z_order = 2;
			tobj1.visible = true;
			tm.addText("speaker_name", tobj1);
			
			tobj1 = new TextObject(textstr, new float[]{1.0f, 1.0f, 1.0f, 0.85f});
			tobj1.z_order = 2;
			tobj1.visible = true;
			tobj1.multiline = true;
			tobj1.w = 1.0f;
			tobj1.max_width = 0.8f;
			tobj1.h = 0.085f;
			tm.addText("speaker_details", tobj1);
			
		}
	}
}
