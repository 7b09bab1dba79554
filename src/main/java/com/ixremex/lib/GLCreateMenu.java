/*
 * Renders an editable menu-item card with OpenGL ES. The card has a full-width backdrop band that
 * is mScreenWidth / aspect_ratio pixels tall, with the item's type, description and name stacked
 * in rising y from the band's lower edge. It also shows a price, a half-step star rating and a
 * bottom row of buttons or colour swatches chosen by display_mode. init_texture registers every
 * sprite in bitmap_list and every text object in the TextManager, each under a ServiceID.
 * child_update then looks them up by those IDs every frame, sets their visibility from
 * display_mode and txt_visible, and recomputes their positions from the current screen size. Draw
 * hands the text manager the texture id of the circle_location sprite once it exists, and
 * takeScreenshot reads the band back as a bitmap.
 */
package com.ixremex.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bravivex.lib.BitmapTexture;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.FontChar;
import com.bravivex.lib.GLRenderer;
import com.bravivex.lib.TextManager;
import com.bravivex.lib.TextObject;
import com.bravivex.lib.TextureObject;

import java.io.InputStream;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GLCreateMenu extends GLRenderer {
	/**
	 * menu_desc_tex is fetched again every frame; menu_name_tex is fetched only while it is null,
	 * so its first frame only performs the lookup.
	 */
	TextObject menu_name_tex = null, menu_desc_tex = null;
    
	/**
	 * Fetched lazily in child_update. While a reference is null, that frame only does the lookup
	 * and the layout starts on the next frame; reset_param sets all three back to null.
	 */
	TextureObject menu_backgnd = null, 
				  bm_eng = null, 
				  text_visible = null;
	 
    public String menu_name = ""; 
    public String menu_desc = ""; 
    boolean prefEnglish = true;
	/**
	 * 0 shows the rating, stars and price; 1 shows the seven colour swatches; 2 shows the button
	 * row. The disp_mode button is visible in every mode.
	 */
	public int display_mode = 0;
	/**
	 * Recomputed each frame as aspect_ratio / 1.7778, so text heights keep scale 1 at the default
	 * ratio; 2.0 gives about 1.125.
	 */
	public float height_ratio = 1f;
	/**
	 * Width-to-height ratio of the backdrop band, used for both its on-screen height and the
	 * screenshot height.
	 */
	public float aspect_ratio = 1.7778f;	
	/**
	 * Toggles the name, description and type text, and the SETTINGS label while the button row is
	 * shown.
	 */
	public boolean txt_visible = true;
	public float price_unit = 0f;
	/**
	 * Mapped to a display word in child_update; any value not listed there is shown as Fruit.
	 */
	public String menu_type = "FOOD";
	public String sub_category = "";
	public float service_charge_rate = 0f;
	public float govt_tax_rate = 0f;
	public String currency = "RM";
	/**
	 * When true the price is rounded to a whole number with digit grouping instead of two
	 * decimals.
	 */
	public boolean no_decimal_pre = false;
	/**
	 * Each whole unit lights a full star and each half unit a half star, across five stars.
	 */
	public float rating = 0f;
	
	
	public GLCreateMenu(Context context) {
			super(context);
			text_overriden = true;
			reloadsettings();
	}
			
	/**
	 * Reads back only the band region, full width by mScreenWidth / aspect_ratio rows.
	 */
	@Override
	protected Bitmap takeScreenshot(GL10 mGL) {
		int w = (int) mScreenWidth;
		int h = (int) (mScreenWidth / aspect_ratio);
		int x = 0;
		// GL window coordinates start at the bottom-left, so y = height - h selects the top h
		// rows; 1080x1920 at 1.7778 gives h = 607 and y = 1313.
		int y = (int)mScreenHeight - h;
		
		int b[]=new int[w*h];
	    IntBuffer ib=IntBuffer.wrap(b);
	    ib.position(0);
	    IntBuffer ibt = IntBuffer.allocate(w*h);
	    // glReadPixels returns rows bottom-up, so the buffer must be flipped before it becomes a
	    // Bitmap.
	    mGL.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);
	    //swap up-side down
	    for(int i=0; i<h; i++)
		    {       
		  for(int j=0; j<w; j++)
		          {
		        	  // Row i of the read lands on row h-i-1, so the first row read becomes the
		        	  // last row of the bitmap, matching Bitmap's top-down order.
		        	  ibt.put((h-i-1)*w+j, b[i*w+j]);
		          }
		    }  	                    
	    Bitmap sb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	    sb.copyPixelsFromBuffer(ibt);
	    return sb;

	}
	
    /**
     * Per-frame layout pass. Order matters: menu_desc_tex is refreshed before the menu_name block,
     * which reads it and the menu_type object found just above.
     */
    @Override
 	protected void child_update(long elapsedMillis, long drawCount) {
		
        TextureObject set_textvisible = (TextureObject) sceneSprite.texture_list.get("disp_mode");					          
		if (set_textvisible != null ) {			
			set_textvisible.visible = true;
			// ht is the height fraction equal to 0.1 of the width, which makes each button square;
			// 1080x1920 gives 0.05625, 108 px each way.
			float ht = 0.1f*mScreenWidth/mScreenHeight;
			// o_x and o_y are the button centre: left edge 0.01 plus half of the 0.1 width, and
			// bottom 0.035 plus half of ht.
			set_textvisible.o_x = 0.060000002f;
			set_textvisible.o_y = ht/2f + 0.035f;
			set_textvisible.convertTextToTriangleInfo(0.01f*mScreenWidth, 0.035f*mScreenHeight, 0.1f*mScreenWidth, ht*mScreenHeight,set_textvisible.s_x, set_textvisible.s_y, set_textvisible.s_w, set_textvisible.s_h, set_textvisible.color);
					
		}
		if (bm_eng != null) {
			if (display_mode == 2)
				bm_eng.visible = true;
			else
				bm_eng.visible = false;
			float ht = 0.1f*mScreenWidth/mScreenHeight;
			TextObject set_price_label = tm.getObject("set_price_label");
			if (set_price_label != null) {
				set_price_label.visible = bm_eng.visible;
				tm.mScreenHeight = mScreenHeight;
				set_price_label.x = 0.15f;
				// Places the label in the middle 40% of the button: bottom at 0.035 + 0.3*ht,
				// height 0.4*ht. At 1080x1920 that is y 0.0519, h 0.0225.
				set_price_label.y = ht*0.6f/2f + 0.035f;									
				set_price_label.w = 0.08f;
				set_price_label.h = ht - ht*0.6f;
			}
			bm_eng.o_x = 0.19f;
			bm_eng.o_y = ht/2f + 0.035f;
			bm_eng.convertTextToTriangleInfo(0.14f*mScreenWidth, 0.035f*mScreenHeight, 0.1f*mScreenWidth, ht*mScreenHeight,bm_eng.s_x, bm_eng.s_y, bm_eng.s_w, bm_eng.s_h, bm_eng.color);
		}
		else 
			bm_eng = (TextureObject) sceneSprite.texture_list.get("set_price");			
		
		if (text_visible != null) {
			if (display_mode == 2)
				text_visible.visible = true;
			else
				text_visible.visible = false;
			float ht = 0.1f*mScreenWidth/mScreenHeight;
			TextObject text_visible_label = tm.getObject("text_visible_label");
			if (text_visible_label != null) {
				// The label needs both the button to be shown and txt_visible set.
				if (text_visible.visible)
					text_visible_label.visible = txt_visible;
				else
					text_visible_label.visible = false;
				tm.mScreenHeight = mScreenHeight;
				text_visible_label.x = 0.29f;
				text_visible_label.y = ht*0.6f/2f + 0.035f;									
				text_visible_label.w = 0.08f;
				text_visible_label.h = ht - ht*0.6f;
			}
			text_visible.o_x = 0.33f;
			text_visible.o_y = ht/2f + 0.035f;
			text_visible.convertTextToTriangleInfo(0.28f*mScreenWidth, 0.035f*mScreenHeight, 0.1f*mScreenWidth, ht*mScreenHeight,text_visible.s_x, text_visible.s_y, text_visible.s_w, text_visible.s_h, text_visible.color);
		}
		else 
			text_visible = (TextureObject) sceneSprite.texture_list.get("text_visible");								
	
		
		TextureObject set_camera = (TextureObject) sceneSprite.texture_list.get("camera");					          
		if (set_camera != null ) {			
			if (display_mode == 2)
				set_camera.visible = true;
			else
				set_camera.visible = false;
			float ht = 0.1f*mScreenWidth/mScreenHeight;
			set_camera.o_x = 0.5f;
			set_camera.o_y = ht/2f + 0.035f;
			set_camera.convertTextToTriangleInfo(0.45f*mScreenWidth, 0.035f*mScreenHeight, 0.1f*mScreenWidth, ht*mScreenHeight,set_camera.s_x, set_camera.s_y, set_camera.s_w, set_camera.s_h, set_camera.color);
						
		}
		
		TextureObject set_gallery = (TextureObject) sceneSprite.texture_list.get("gallery");					          
		if (set_gallery != null ) {			
			if (display_mode == 2)
				set_gallery.visible = true;
			else
				set_gallery.visible = false;
			float ht = 0.1f*mScreenWidth/mScreenHeight;
			set_gallery.o_x = 0.66f;
			set_gallery.o_y = ht/2f + 0.035f;
			set_gallery.convertTextToTriangleInfo(0.61f*mScreenWidth, 0.035f*mScreenHeight, 0.1f*mScreenWidth, ht*mScreenHeight,set_gallery.s_x, set_gallery.s_y, set_gallery.s_w, set_gallery.s_h, set_gallery.color);
					
		}
		
		TextureObject set_post = (TextureObject) sceneSprite.texture_list.get("post");					          
		if (set_post != null ) {			
			if (display_mode == 2)
				set_post.visible = true;
			else
				set_post.visible = false;
			float ht = 0.1f*mScreenWidth/mScreenHeight;
			set_post.o_x = 0.82f;
			set_post.o_y = ht/2f + 0.035f;
			set_post.convertTextToTriangleInfo(0.77f*mScreenWidth, 0.035f*mScreenHeight, 0.1f*mScreenWidth, ht*mScreenHeight,set_post.s_x, set_post.s_y, set_post.s_w, set_post.s_h, set_post.color);
					
		}
		
		if (menu_backgnd != null) {
			// Fraction of screen height taken by the band; 1080x1920 at 1.7778 gives 0.3164.
			float ht = mScreenWidth/aspect_ratio/mScreenHeight;
			// Full-width quad starting at (1-ht)*H, the same offset takeScreenshot reads from.
			menu_backgnd.convertTextToTriangleInfo(0f*mScreenWidth, (1f-ht)*mScreenHeight, 1f*mScreenWidth, ht*mScreenHeight,menu_backgnd.s_x, menu_backgnd.s_y, menu_backgnd.s_w, menu_backgnd.s_h, menu_backgnd.color);
		}
		else 
			menu_backgnd = (TextureObject) sceneSprite.texture_list.get("menu_backgnd");			
		
		TextObject rating_label = tm.getObject("rating");
		if (rating_label != null){
			if (display_mode == 0)
				rating_label.visible = true;
			else
				rating_label.visible = false;
			// One decimal place, so a rating of 3.5 reads 3.5.
			rating_label.SetText(String.format("%.1f",rating));
		}

			
		for (int index=0;index < 5; index++) {
			 String textureName = "starleft_" + index;
			 TextureObject star_left = (TextureObject) sceneSprite.texture_list.get(textureName);
			if (star_left != null) {
				if (display_mode == 0)
					star_left.visible = true;
				else
					star_left.visible = false;
				// The left half of star i lights at rating >= i + 0.5. A rating of 2.5 lights left
				// halves 0 to 2 and right halves 0 to 1, shown as two and a half stars.
				if (rating >= (2f*(float)index+1f)*0.5f)
					star_left.color = new float[]{1f,1f,1f,1f};
				else
					star_left.color = new float[]{0.5f,0.5f,0.5f,0.5f};
			}
			textureName = "starright_" + index;
			TextureObject star_right = (TextureObject) sceneSprite.texture_list.get(textureName);
			if (star_right != null) {
				if (display_mode == 0)
					star_right.visible = true;
				else
					star_right.visible = false;
				// The right half of star i lights only at rating >= i + 1.
				if (rating >= (1f*(float)index+1f)*1f)
					star_right.color = new float[]{1f,1f,1f,1f};
				else
					star_right.color = new float[]{0.5f,0.5f,0.5f,0.5f};
			}				
		}
		
		for (int index=0; index < 7; index++) {	
			 String zyTextureName = "backgnd_" + index;
			 TextureObject multi_color_tex = (TextureObject) sceneSprite.texture_list.get(zyTextureName);
			 if (multi_color_tex != null) {
				 
				 if (display_mode == 1)
					 multi_color_tex.visible = true;
				 else
					 multi_color_tex.visible = false;
				 // Swatches are 0.1 wide on a 0.12 pitch, leaving 0.02 gaps; index 6 spans 0.87 to
				 // 0.97.
				 float o_x = 0.15f + index*0.12f;
				 float ht = 0.1f*mScreenWidth/mScreenHeight;
						multi_color_tex.o_x = 0.05f + o_x;
						multi_color_tex.o_y = ht/2f + 0.035f;
						multi_color_tex.convertTextToTriangleInfo(o_x*mScreenWidth, 0.035f*mScreenHeight, 0.1f*mScreenWidth, ht*mScreenHeight,multi_color_tex.s_x, multi_color_tex.s_y, multi_color_tex.s_w, multi_color_tex.s_h, multi_color_tex.color);
				
			 }
			 
			 
			
		}
		
		height_ratio = aspect_ratio/1.7778f;				
		TextObject price_tex = tm.getObject("price");
				
		if (price_tex != null) {
			if (display_mode == 0)
				price_tex.visible = true;
			else
				price_tex.visible = false;
			
			price_tex.x = 0.15f;
			// Text scale follows screen width, giving 0.54 at 1080 px.
			price_tex.w = 1f*mScreenWidth/2000f;
			price_tex.max_width = 0.9f;
			price_tex.h = 0.08f*height_ratio;
			price_tex.y = 0.085f;
			price_tex.color = new float[]{0.9f,0.9f,0.9f,1f};
			// With currency RM and 1234.6, this gives "RM 1,235" when no_decimal_pre is set and
			// "RM 1234.60" otherwise.
			if (no_decimal_pre)
				price_tex.SetText(String.format("%s %,d",currency, Math.round(price_unit)));
			else
				price_tex.SetText(String.format("%s %.2f",currency, price_unit));
		}
		
		TextObject tex = tm.getObject("menu_type");
		if (tex != null) {
			tex.visible = txt_visible;
			tex.x = 0.05f;
			if (menu_desc_tex != null)
				tex.y = menu_desc_tex.y - menu_desc_tex.h;			
			tex.w = 1.3f*mScreenWidth/2000f;
			tex.max_width = 0.9f;
			tex.h = 0.1f*height_ratio;
			// The final y is the band's lower edge, 1 - ht; at 1080x1920 and 1.7778 that is
			// 0.6836, the base of the text stack.
			tex.y = 1f-mScreenWidth/aspect_ratio/mScreenHeight;
			tex.color = new float[]{0.9f,0.9f,0.9f,1f};
			if (menu_type.equals("DRINK"))
				tex.SetText("Beverage");
			else if (menu_type.equals("FOOD"))
				tex.SetText("Food");
			else if (menu_type.equals("DESERT"))
				tex.SetText("Desert");
			else if (menu_type.equals("PACKAGE"))
				tex.SetText("Package");
			else if (menu_type.equals("MIX"))
				tex.SetText("Mix");
			else
				tex.SetText("Fruit");							
		}
		
		
		
		// Fetched every frame, so the menu_name block below always sees the current object.
		menu_desc_tex = tm.getObject("menu_desc");
		if (menu_desc_tex != null) {
			menu_desc_tex.visible = txt_visible;
			menu_desc_tex.x = 0.05f;
			if (menu_name_tex != null)
				menu_desc_tex.y = menu_name_tex.y - menu_name_tex.h;			
			menu_desc_tex.w = 1.2f*mScreenWidth/2000f;
			menu_desc_tex.max_width = 0.9f;
			menu_desc_tex.h = 0.1f*height_ratio;
			menu_desc_tex.color = new float[]{0.8f,0.8f,0.8f,0.8f};
			menu_desc_tex.SetText(menu_desc);
			// An empty description takes no height, so the name sits directly on the type text.
			if (menu_desc.length() == 0)
				menu_desc_tex.h = 0f;
		}
		
		
		// Reads menu_desc_tex and tex here, so both must have been found earlier in this frame.
		if (menu_name_tex != null) {
			// Extra height beyond the first line, one h for each entry in values past the first.
			float desc_height = (menu_desc_tex.values.size() - 1)*menu_desc_tex.h;
			float name_height = (menu_name_tex.values.size() - 1)*menu_name_tex.h;
			// The description starts on top of the type text, raised by its extra lines.
			menu_desc_tex.y = desc_height + tex.y + tex.h;
			menu_name_tex.x = 0.05f;
			menu_name_tex.y = 0.85f;
			menu_name_tex.w = 1.35f*mScreenWidth/2000f;
			menu_name_tex.h = 0.12f*height_ratio;
			menu_name_tex.max_width = 0.9f;
			// Shows a placeholder until a name is entered.
			menu_name_tex.SetText(menu_name.length() == 0 ? "Menu name" : menu_name);
			float desc_h = (menu_desc_tex.values.size() - 1)*menu_desc_tex.h;
			float desc_y = menu_desc_tex.y;
			// The name sits one description line above desc.y. With defaults and a one-line
			// description at 1080x1920, desc.y = 0.6836 + 0.1 = 0.7836 and name.y = 0.8836.
			menu_name_tex.y = menu_desc_tex.y + menu_desc_tex.h;
			TextureObject desc_to = (TextureObject) sceneSprite.texture_list.get("menu_desc_backgnd");			
			if (desc_to != null) {				
				float name_h = (menu_name_tex.values.size() - 1)*menu_name_tex.h;
				// The backdrop spans, in pixels, from the type text up to the top of the name. In
				// the example above, (0.8836 + 0.12 - 0.6836) * 1920 = 614.4 px, starting at
				// 1312.5 px.
				desc_to.h = ((menu_name_tex.y + menu_name_tex.h) - tex.y)*mScreenHeight;
				desc_to.y = tex.y*mScreenHeight;
		
			}
							
		}
		else 
			menu_name_tex = tm.getObject("menu_name");
					

	}

	/**
	 * texture_reinit stays true until circle_location is found, so the rebind is retried each
	 * frame and then runs once. Afterwards the text manager renders from that sprite's texture.
	 */
	@Override
	public void Draw(float[] matrixProjectionAndView, long elapsedMillis,
			long drawCount) {
		
		if (texture_reinit) {
			TextureObject circle_tex = (TextureObject) sceneSprite.texture_list.get("circle_location");					          
			if (circle_tex != null) {
				texture_reinit = false;
				int texturenr_old = tm.texturenr;
				tm.texturenr = circle_tex.texturenr;
				Log.d("actif","tm_numeric:texturenr:" + tm.texturenr + " texturenr:" + texturenr_old);
			}
		}
		
	}
	
	/**
	 * Builds the scene once per texture load. Sprites go into bitmap_list and text objects into
	 * tm, each under the ServiceID child_update looks up.
	 */
	@Override
	protected void init_texture() {
		DatabaseHandler db = SignageApplication.getHelper(mContext);
		
		
		
		// An existing TextManager is kept; only its settings below are reset.
		if (tm == null) {
			InputStream isTV = mContext.getResources().openRawResource(com.bravivex.lib.R.raw.verdana80);
			tm = new TextManager(true,isTV);
		}
		
		// Atlas size in pixels, the space the s_x, s_y, s_w and s_h rectangles below refer to.
		tm.texture_w = 1080f;
		tm.texture_h = 2200f;
		tm.spacing_enabled = false;
		// Placeholder id until Draw copies in the circle_location texture id, which texture_reinit
		// = true requests.
		tm.texturenr = 0;
		texture_reinit = true;		
		// Set here, so every tm_created block below runs.
		tm_created = true;				
		tm.mScreenWidth = mScreenWidth;
		tm.mScreenHeight = mScreenHeight;
		tm.setUniformscale(1f);		
				
		JSONArray characters;
		try {
			// Glyph rectangles and offsets stored in the database replace the font's built-in
			// metrics, matched by each entry's char.
			characters = new JSONArray(db.get_meta_data("text", "draw_text"));
			
			for (int loop = 0; loop < characters.length(); loop++) {
				   JSONObject character = characters.getJSONObject(loop);
				   FontChar fc = (FontChar) tm.CharFonts.get(character.optString("char"));
				   fc.x = character.optInt("x");
				   fc.y = character.optInt("y");
				   fc.width = character.optInt("w");
				   fc.height = character.optInt("h");
				   fc.xoffset = character.optInt("xoffset");
				   fc.yoffset = character.optInt("yoffset");
				}
		} catch (JSONException e) {
		}
		
		 // Loaded from a file rather than the atlas and kept hidden; Draw reads its texture id.
		 BitmapTexture bm_tm = new BitmapTexture(null, "");	               
		bm_tm.color = new float[]{1f,1f,1f,1f};
        bm_tm.color2 = new float[]{1f,1f,1f,1f};
        bm_tm.mode = 5;
        bm_tm.s_x = 0f;
        bm_tm.s_y = 800f;
        bm_tm.s_w = 400f;
        bm_tm.s_h = 400f;
        bm_tm.resource_file = false;
		bm_tm.filename = "location.png";
		bm_tm.z_order = 4;		
        bm_tm.texture_index = 0;
        bm_tm.visible = false;        
        bm_tm.ServiceID = "circle_location";
        bitmap_list.add(bm_tm); 
	        
       
        // Full-screen quad at z -1 behind everything; child_update resizes it to the band.
        bm_tm = new BitmapTexture(null, "");	               
        bm_tm.s_x = 12f;
		bm_tm.s_y = 15f;
		bm_tm.s_w = 231f;
		bm_tm.s_h = 90f;
		bm_tm.color = new float[]{0f,0.4f,0f,1f};
        bm_tm.color2 = new float[]{0f,0f,0.45f,1f};
        bm_tm.mode = 3;
        bm_tm.x = 0f;
        bm_tm.y = 0f;
        bm_tm.w = 1f;
        bm_tm.h = 1f;
        bm_tm.texture_index = 0;
        bm_tm.z_order = -1;
        bm_tm.visible = true;
        bm_tm.ServiceID = "menu_backgnd";
        bitmap_list.add(bm_tm); 
	        
        // Left halves come from atlas x 256 and right halves from 288, each 32 px wide, so a pair
        // forms one 64 px star. Screen x values 0.15 + 0.115i and 0.20 + 0.115i put each pair's
        // halves 0.05 apart, equal to their width.
        for (int ix=0; ix < 5; ix++) {
	        bm_tm = new BitmapTexture(null, "");	               
	        bm_tm.s_x = 256f;
        	bm_tm.s_y = 200f;
        	bm_tm.s_w = 32f;
        	bm_tm.s_h = 60f;        
        	bm_tm.color = new float[]{0.5f,0.5f,0.5f,0.5f};
	        bm_tm.mode = 3;
	        bm_tm.x = 0.150f + 0.115f*ix;
			bm_tm.y = 0.005f;
			bm_tm.w = 0.05f;
			bm_tm.h = 0.074f;
	        bm_tm.texture_index = 0;
	        bm_tm.z_order = 0;
	        bm_tm.visible = true;
	        bm_tm.ServiceID = "starleft_" + String.valueOf(ix);            
	        bm_tm.touch_filtered = true;
	        bitmap_list.add(bm_tm); 
	     }
	        
	     for (int ix=0; ix < 5; ix++) {
	        bm_tm = new BitmapTexture(null, "");	               
	        bm_tm.s_x = 288f;
	        bm_tm.s_y = 200f;
	        bm_tm.s_w = 32f;
	        bm_tm.s_h = 60f;
	        bm_tm.color = new float[]{0.5f,0.5f,0.5f,0.5f};
	        bm_tm.mode = 3;
	        bm_tm.x = 	0.20f + 0.115f*ix;
			bm_tm.y = 0.005f;
			bm_tm.w = 0.05f;
			bm_tm.h = 0.074f;
			bm_tm.texture_index = 0;
	        bm_tm.z_order = 0;
	        bm_tm.visible = true;
	        bm_tm.ServiceID = "starright_" + String.valueOf(ix);
	        bm_tm.touch_filtered = true;
	        bitmap_list.add(bm_tm); 
	     }
        
	     // child_update changes only this object's text and visibility, so the position set here
	     // stays.
	     if (tm_created) {
  			 TextObject text_object = new TextObject("0.0",new float[]{1f,1f,1f,1f});
  	    	 text_object.z_order = 3;
  	    	 text_object.visible = true;
  	    	 text_object.x = 0.855f;
  	    	 text_object.y = 0.0005f;
  	    	 text_object.w = 0.10800001f;
  	    	 text_object.h = 0.08f;
  	    	 
	         tm.addText("rating", text_object);
  		 }
        
	     // child_update replaces this object's position, size and colour each frame.
	     if (tm_created) {
	    	 TextObject text_object = new TextObject("0.0",new float[]{1f,1f,1f,1f});
	    	 text_object.z_order = 3;
	    	 text_object.visible = true;
	    	 text_object.x = 0.895f;
	    	 text_object.y = 0.0005f;
	    	 text_object.w = 0.10800001f;
	    	 text_object.h = 0.08f;
	    	 text_object.multiline = true;
	         tm.addText("price", text_object);
  	     }
	  
	     // The 0.32 height is only a start; child_update rewrites y and h in pixels each frame.
	     bm_tm = new BitmapTexture(null, "");	               
	     bm_tm.s_x = 12f;
	     bm_tm.s_y = 15f;
	     bm_tm.s_w = 231f;
	     bm_tm.s_h = 90f;
	     bm_tm.color = new float[]{0.35f,0.35f,0.35f,0.6f};
	     bm_tm.mode = 3;
	     bm_tm.x = 0f;
	     bm_tm.y = 0f;
	     bm_tm.w = 1f;
	     bm_tm.h = 0.32f;
	     bm_tm.texture_index = 0;
	     bm_tm.z_order = 0;
	     bm_tm.visible = true;
	     bm_tm.ServiceID = "menu_desc_backgnd";
	     bm_tm.touch_filtered = false;
	     bitmap_list.add(bm_tm);
	     
	        // Seven swatches: six solid colours with a dark second colour, and a white one from
	        // the default branch for index 6.
	        for (int ix=0; ix < 7; ix++) {
		        bm_tm = new BitmapTexture(null, "");	               
		        bm_tm.s_x = 12f;
		        bm_tm.s_y = 15f;
		        bm_tm.s_w = 231f;
		        bm_tm.s_h = 90f;
		        
		        switch (ix) {
		        case 0:
		        	bm_tm.color = new float[]{0f,1f,0f,1f};
		        	bm_tm.color2 = new float[]{0.2f,0.2f,0.2f,1f};
		        	break;
		        case 1:
		        	bm_tm.color = new float[]{1f,0f,0f,1f};
		        	bm_tm.color2 = new float[]{0.2f,0.2f,0.2f,1f};
		        	break;
		        case 2:
		        	bm_tm.color = new float[]{0f,0f,1f,1f};
		        	bm_tm.color2 = new float[]{0.2f,0.2f,0.2f,1f};
		        	break;
		        case 3:
		        	bm_tm.color = new float[]{0f,1f,1f,1f};
		        	bm_tm.color2 = new float[]{0.2f,0.2f,0.2f,1f};
		        	break;
		        case 4:
		        	bm_tm.color = new float[]{1f,1f,0f,1f};
		        	bm_tm.color2 = new float[]{0.2f,0.2f,0.2f,1f};
		        	break;
		        	
		        case 5:
		        	bm_tm.color = new float[]{1f,0f,1f,1f};
		        	bm_tm.color2 = new float[]{0.2f,0.2f,0.2f,1f};
		        	break;
		        	
		        default:
		        	bm_tm.color = new float[]{1f,1f,1f,1f};			        	
		        	bm_tm.color2 = new float[]{1f,1f,1f,1f};
		        	break;
		        }
		        
		        bm_tm.mode = 3;
		        bm_tm.x = 0f;
		        bm_tm.y = 0f;
		        bm_tm.w = 1f;
		        bm_tm.h = 1f;			        
				bm_tm.texture_index = 0;
				bm_tm.z_order = 0;
				bm_tm.visible = true;
				bm_tm.ServiceID = "backgnd_" + String.valueOf(ix);
				bm_tm.touch_filtered = true;
				bitmap_list.add(bm_tm); 
			}
	        
	        
	        // Starts hidden; child_update shows it on the first frame after it is found.
	        bm_tm = new BitmapTexture(null, "");			                
			bm_tm.s_x = 252f;
			bm_tm.s_y = 1f;
			bm_tm.s_w = 74f;
			bm_tm.s_h = 74f;
			bm_tm.color = new float[]{1f,1f,1f,1f};
			bm_tm.color2 = new float[]{0.1f,0.2f,0.90f,0.95f};
			bm_tm.mode = 3;
			bm_tm.texture_index = 0;
			bm_tm.z_order = 3;
			bm_tm.visible = false;
			bm_tm.ServiceID = "disp_mode";
			bm_tm.touch_filtered = true;
			bitmap_list.add(bm_tm);
	        
		
			// The camera, gallery and post icons start hidden and appear only in display_mode 2.
			bm_tm = new BitmapTexture(null, "");			                
			bm_tm.s_x = 375f;
			bm_tm.s_y = 410f;
			bm_tm.s_w = 98f;
			bm_tm.s_h = 98f;
			bm_tm.color = new float[]{0f,1f,1f,1f};
			bm_tm.mode = 3;
			bm_tm.texture_index = 0;
			bm_tm.z_order = 3;
			bm_tm.visible = false;
			bm_tm.ServiceID = "camera";
			bm_tm.touch_filtered = true;
			bitmap_list.add(bm_tm);
			
			
			bm_tm = new BitmapTexture(null, "");			                
			bm_tm.s_x = 376f;
			bm_tm.s_y = 522f;
			bm_tm.s_w = 98f;
			bm_tm.s_h = 78f;
			bm_tm.color = new float[]{0f,1f,1f,1f};
			bm_tm.mode = 3;
			bm_tm.texture_index = 0;
			bm_tm.z_order = 3;
			bm_tm.visible = false;
			bm_tm.ServiceID = "gallery";
			bm_tm.touch_filtered = true;
			bitmap_list.add(bm_tm);
			
			
			bm_tm = new BitmapTexture(null, "");			                
			bm_tm.s_x = 610f;
			bm_tm.s_y = 304f;
			bm_tm.s_w = 99f;
			bm_tm.s_h = 90f;
			bm_tm.color = new float[]{0f,1f,1f,1f};
			bm_tm.mode = 3;
			bm_tm.texture_index = 0;
			bm_tm.z_order = 3;
			bm_tm.visible = false;
			bm_tm.ServiceID = "post";
			bm_tm.touch_filtered = true;
			bitmap_list.add(bm_tm);
			
			
			
			// set_price and text_visible share one atlas rectangle and differ only by their
			// labels, which sit at z 2 above the buttons at z 1.
			bm_tm = new BitmapTexture(null, "");			                
			bm_tm.s_x = 23f;
			bm_tm.s_y = 129f;
			bm_tm.s_w = 205f;
			bm_tm.s_h = 192f;
			 
			bm_tm.color = new float[]{0f,1f,1f,1f};
			bm_tm.mode = 3;
			bm_tm.texture_index = 0;
			bm_tm.z_order = 1;
			bm_tm.visible = false;
			bm_tm.ServiceID = "set_price";
			bm_tm.touch_filtered = true;
			bitmap_list.add(bm_tm);
			 
			if (tm_created) {
	  	    	 TextObject text_obj = new TextObject("Price",new float[]{0f,0f,0f,0.65f});
	  	    	 text_obj.z_order = 2;
	  	    	 text_obj.visible = true;	    	 	    	 	    	 
		         tm.addText("set_price_label", text_obj);
	  	     }
			
			
			bm_tm = new BitmapTexture(null, "");			                
			bm_tm.s_x = 23f;
			bm_tm.s_y = 129f;
			bm_tm.s_w = 205f;
			bm_tm.s_h = 192f;
			 
			bm_tm.color = new float[]{0f,1f,1f,1f};
			bm_tm.mode = 3;
			bm_tm.texture_index = 0;
			bm_tm.z_order = 1;
			bm_tm.visible = false;
			bm_tm.ServiceID = "text_visible";
			bm_tm.touch_filtered = true;
			bitmap_list.add(bm_tm);
			 
			if (tm_created) {
	  	    	 TextObject text_obj = new TextObject("SETTINGS",new float[]{0f,0f,0f,0.65f});
	  	    	 text_obj.z_order = 2;
	  	    	 text_obj.visible = true;	    	 	    	 	    	 
		         tm.addText("text_visible_label", text_obj);
	  	     }
			
				        	        	        
	     if (tm_created) {
	         // Placeholder text; child_update replaces it with menu_name or the same placeholder.
	         TextObject text_object = new TextObject("Menu name",new float[]{1f,1f,1f,1f});
	         text_object.z_order = 1;
	         text_object.visible = true;
	         text_object.multiline = true;
	         text_object.w = 1f;
	         text_object.h = 0.12f;
	         text_object.max_width = 0.8f;
	         text_object.touch_filtered = true;
	         tm.addText("menu_name", text_object);
	     }
	        	        	        
	        	        	        
		if (tm_created) {
			// Replaced by menu_desc on the first frame the object is looked up.
			TextObject text_object = new TextObject("Details",new float[]{1f,1f,1f,1f});
			text_object.z_order = 1;
			text_object.visible = true;
			text_object.multiline = true;
			text_object.w = 1f;
			text_object.max_width = 0.8f;
			text_object.h = 0.085f;
			tm.addText("menu_desc", text_object);
		}
	        	        	        
	        	        	        
	    if (tm_created) {
	        // Starts empty and is filled from menu_type each frame.
	        TextObject text_object = new TextObject("",new float[]{1f,1f,1f,1f});
	        text_object.z_order = 1;
	        text_object.visible = true;
	        text_object.multiline = true;
	        text_object.w = 1f;
	        text_object.max_width = 0.8f;
	        text_object.h = 0.085f;
	        tm.addText("menu_type", text_object);
	    }
	}
	 
		
	
	/**
	 * Clearing these forces child_update to fetch them again, which matters after init_texture
	 * builds new objects. menu_name_tex and menu_desc_tex are not cleared here.
	 */
	@Override
	protected void reset_param() {
		menu_backgnd = null;
		bm_eng = null;
		text_visible = null;
	}
		
	/**
	 * Also called from the constructor; the flag defaults to true when the preference has never
	 * been saved.
	 */
	@Override
	public void reloadsettings() {
		Context appContext = mContext.getApplicationContext();
		
		prefEnglish = PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("prefEnglish", true);
		
	}
	
	
	@Override
	public void onPause() {
	
	}	
}
