/*
 * Builds and lays out a user profile screen on top of GLRenderer. init_texture takes the user id
 * from BravivexApplication.get_userid and reads that user's profile metadata from DatabaseHandler.
 * It copies any stored background and profile image to fixed file names under the external path,
 * and registers sprite descriptions in bitmap_list and labels in tm, each under a string key.
 * child_update then looks the same keys up in sceneSprite.texture_list and tm, places them in
 * screen fractions scaled by mScreenWidth and mScreenHeight, and writes the loaded counters into
 * the total labels. set_progress_mode flips a tile's spin flag, and the spin phase is kept in the
 * single loop_lapsed field.
 */
package com.ixremex.lib;

import android.content.Context;
import android.os.Message;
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

public class GLNewUserProfile extends GLRenderer{
	/**
	 * Set in init_texture and used as the key for every get_meta_data lookup there.
	 */
	public String user_id = "";
	/**
	 * The counters below are filled by init_texture from string metadata and written into the
	 * *_total labels by child_update through String.valueOf.
	 */
	public float reward_balance = (float) 0.0;
	public int follower = 0;
	public int following = 0;
	public int post = 0;
	public int event_shared = 0;
	public int menu_shared = 0;
	/**
	 * When true, child_update shows the gallery and camera icons; otherwise it hides both on every
	 * update.
	 */
	public boolean menu_mode = false;
	public String profile_name = "";
	public String profile_login = "";
	public String profile_motto = "";
	/**
	 * Spin phase, in the units of child_update's loop argument, reset to 0 once it reaches 300.
	 * One field serves every spinning tile, and each tile in progress adds loop to it.
	 */
	protected float loop_lapsed = (float) 0.0f;
	/**
	 * Copied into the visibility of the follow sprite and its label on every update.
	 */
	public boolean follow_visible = false;
	
	public GLNewUserProfile(Context context) {
		super(context);
		// Replaces the inherited click_button_wait with 750 for this screen.
		click_button_wait = 750;
	}
	
	@Override
	protected void child_update(long total_lapsed,long loop){
		// Keys match the ServiceID values set in init_texture; a missing entry skips its whole
		// layout block.
		TextureObject gallery = sceneSprite.texture_list.get("gallery");
		if(gallery!=null){
			if(menu_mode==true){
				gallery.visible = true;
			}else{
				gallery.visible = false;
			}
			// s_w is already in pixels. s_h is that same length given as a fraction of the height,
			// so the icon stays square: on 1080x1920, s_w = 108 px and s_h = 0.05625, and
			// 0.05625*1920 = 108 px.
			float s_w = (float) (0.1f*mScreenWidth);
			float s_h = (float) (0.1f*mScreenWidth/mScreenHeight);
			// f_y = 1 - (0.005 + s_h) leaves a 0.005 gap between the icon's far edge and 1.0; that
			// is 0.93875 in the 1080x1920 example.
			float f_y = (float) (1.0f-(0.005f+s_h));
			// o_x and o_y hold the icon centre in fractions: 0.85 plus half of the 0.1 width, and
			// f_y plus half of s_h.
			gallery.o_x = (float) (0.85f+0.1f/2.0f);
			gallery.o_y = (float) (s_h/2.0f+f_y);

			// This call takes a pixel rectangle, so the fractions are multiplied by the screen
			// size, but s_w is passed unscaled because it is already in pixels. The source
			// rectangle and colour come from init_texture.
			gallery.convertTextToTriangleInfo((float) (0.85f*mScreenWidth), (float) (f_y*mScreenHeight), (float) (s_w), (float) (s_h*mScreenHeight), gallery.s_x, gallery.s_y, gallery.s_w, gallery.s_h, gallery.color);
		}
		TextureObject profileImg = sceneSprite.texture_list.get("profile_img");		
		if(profileImg!=null){
			profileImg.visible = true;
						
			// The image is square in pixels: m_w is 2/7 of the width and m_h is the same length as
			// a height fraction, about 308.6 px each on 1080x1920.
			float m_w = (float) (2.0f/7.0f);
			float m_h = (float) (2.0f/7.0f*mScreenWidth/mScreenHeight);
			
			// The name, login and motto labels share x = 0.3107 and stack down from 0.98. They are
			// laid out here but kept hidden.
			TextObject tname = tm.getObject("profile_name");
			if(tname!=null){
				// Refreshed before each label is measured or placed, so tm works from the current
				// surface height.
				tm.mScreenHeight = mScreenHeight;
				tname.visible = false;
				tname.x = (float) 0.31071427f;
				tname.h = (float) 0.075f;
				// The name takes 0.98-0.075 = 0.905. Login sits at 0.98-(0.04875+0.075) = 0.85625
				// and the motto at 0.98-(0.05625+0.075+0.04875) = 0.8.
				tname.y = 0.98f-tname.h;
				tname.text = profile_name;
				// Dividing by mScreenWidth and multiplying by it again cancels, so w is the
				// measured pixel width / 2000. The cap keeps x + w within 0.98, so w is at most
				// about 0.6693.
				tname.w = (float) tm.MeasureString(tname).x/mScreenWidth*mScreenWidth/2000.0f;
				if(tname.w>(0.98f-tname.x)){
					tname.w = (float) 0.98f-tname.x;
				}
			}
			TextObject tlogin = tm.getObject("profile_login");
			if(tlogin!=null){
				tm.mScreenHeight = mScreenHeight;
				tlogin.visible = false;
				tlogin.x = (float) 0.31071427f;
				tlogin.h = (float) 0.065f*0.75f;
				tlogin.y = 0.98f-(tlogin.h+0.075f);
				// The login is shown with an "@" prefix, and its measured width gets an extra 0.65
				// factor before the same 0.98 cap.
				tlogin.text = "@"+profile_login;
				tlogin.w = (float) tm.MeasureString(tlogin).x/mScreenWidth*0.65f*mScreenWidth/2000.0f;
				if(tlogin.w>(0.98f-tlogin.x)){
					tlogin.w = (float) 0.98f-tlogin.x;
				}
			}
			TextObject tmotto = tm.getObject("profile_motto");
			if(tmotto!=null){
				tm.mScreenHeight = mScreenHeight;
				tmotto.visible = false;
				tmotto.x = (float) 0.31071427f;
				tmotto.h = (float) (0.075f*0.75f);
				tmotto.y = 0.98f-(tmotto.h+0.075f+0.065f*0.75f);
				// The motto goes through SetText rather than a direct text assignment. It was
				// created multiline, and its width here is bounded by max_width = 0.95 - 0.3107,
				// about 0.6393.
				tmotto.SetText(profile_motto);			
				// This w does not come from measured text. On a 1080-wide screen it is
				// 1080*0.65/2000 = 0.351.
				tmotto.w = (float) mScreenWidth*0.65f/2000.0f;
				tmotto.max_width = 0.95f-tmotto.x;
			}
			
			// Centre of the square image, whose near corner is at (0.015, 0.01) in fractions.
			profileImg.o_x = (float) (0.015f+m_w/2.0f);
			profileImg.o_y = (float) (0.01f+m_h/2.0f);
			
			profileImg.convertTextToTriangleInfo((float) (0.015f*mScreenWidth), (float) (0.01f*mScreenHeight), (float) (m_w*mScreenWidth), (float) (m_h*mScreenHeight), profileImg.s_x, profileImg.s_y, profileImg.s_w, profileImg.s_h, profileImg.color);
		}
		
		TextureObject camera = sceneSprite.texture_list.get("camera");
		if(camera!=null){
			if(menu_mode==true){
				camera.visible = true;
			}else{
				camera.visible = false;
			}
			float s_w = (float) (0.1f*mScreenWidth);
			float s_h = (float) (0.1f*mScreenWidth/mScreenHeight);
			// One slot below the gallery icon: f_y = 1 - 2*(0.01 + s_h), which is 0.8675 on
			// 1080x1920.
			float f_y = (float) (1.0f-(0.01f+s_h)*2.0f);
			camera.o_x = (float) (0.85f+0.1f/2.0f);
			camera.o_y = (float) (s_h/2.0f+f_y);

			camera.convertTextToTriangleInfo((float) (0.85f*mScreenWidth), (float) (f_y*mScreenHeight), (float) (s_w), (float) (s_h*mScreenHeight), camera.s_x, camera.s_y, camera.s_w, camera.s_h, camera.color);
		}
		
		// The six counter tiles (reward, post, follower, following, event, menu) follow one
		// pattern. Each is 0.13 of the width, squared up through s_h, and sits at y = 0.05, with x
		// stepping by 0.145 from 0 to about 0.725. Each tile is forced hidden here, and its label
		// and total copy that visibility.
		TextureObject reward = sceneSprite.texture_list.get("reward");
		if(reward!=null){
			reward.visible = false;
			// Switched off on every update; while the tile is in progress, the block below sets
			// angle directly instead.
			reward.enabled_animate_angle = false;
			float s_w = (float) (0.13f);
			float s_h = (float) (0.13f*mScreenWidth/mScreenHeight);
			TextObject text = tm.getObject("reward_label");
			if(text!=null){
				tm.mScreenHeight = mScreenHeight;
				text.visible = reward.visible;
				// The label sits above the total. On 1080x1920, s_h = 0.073125, so the label y is
				// 0.05 + 0.45*s_h ≈ 0.0829, the total y is 0.05 + 0.1*s_h ≈ 0.0573, and both
				// heights are 0.4*s_h = 0.02925.
				text.x = (float) 0.0f+0.03f*0.65f;
				text.y = (float) 0.05f+s_h*0.9f/2.0f;
				text.w = (float) 0.14f*0.65f;
				text.h = (float) s_h-s_h*0.6f;
			}
			text = tm.getObject("reward_total");
			if(text!=null){
				tm.mScreenHeight = mScreenHeight;
				text.visible = reward.visible;
				text.x = (float) 0.0f+0.05f*0.65f;
				text.y = (float) 0.05f+s_h*0.2f/2.0f;
				text.w = (float) 0.1f*0.65f;
				text.h = (float) s_h-s_h*0.6f;
				// The balance is a float, so it shows in float form, for example "0.0" or "12.5".
				text.text= String.valueOf(reward_balance);
			}
			reward.o_x = (float) (0.0f+s_w/2.0f);
			reward.o_y = (float) (0.05f+s_h/2.0f);
			// While in progress, the tile is tinted through color2 with opaque yellow (RGBA
			// 1,1,0,1).
			if(reward.vert_mirror){
				// spin the icon once every 300 ms while in progress mode
				reward.color2 = new float[]{1.0f,1.0f,0.0f,1.0f};
				loop_lapsed+= (float) loop;
				if(loop_lapsed>=300.0f){
					loop_lapsed=(float) 0.0f;
				}		
				// Converts the phase to radians, 2π*loop_lapsed/300; for example, 150 gives π.
				reward.angle = (float) loop_lapsed*((float)Math.PI)*360.0f/300.0f/180.0f;
			}else{
				// Clearing color2 removes the tint once progress mode is turned off.
				reward.color2 = null;
			}
			reward.convertTextToTriangleInfo((float) (0.0f*mScreenWidth), (float) (0.05f*mScreenHeight), (float) (s_w*mScreenWidth), (float) (s_h*mScreenHeight), reward.s_x, reward.s_y, reward.s_w, reward.s_h, reward.color);
		}
		
		TextureObject post = sceneSprite.texture_list.get("post");
		if(post!=null){
			post.visible = false;
			post.enabled_animate_angle = false;
			float s_w = (float) (0.13f);
			float s_h = (float) (0.13f*mScreenWidth/mScreenHeight);
			TextObject text = tm.getObject("post_label");
			if(text!=null){
				tm.mScreenHeight = mScreenHeight;
				text.visible = post.visible;
				text.x = (float) 0.145f+0.03f*0.65f;
				text.y = (float) 0.05f+s_h*0.9f/2.0f;
				text.w = (float) 0.14f*0.65f;
				text.h = (float) s_h-s_h*0.6f;
			}
			text = tm.getObject("post_total");			
			if(text!=null){
				tm.mScreenHeight = mScreenHeight;
				text.visible = post.visible;
				text.x = (float) 0.145f+0.05f*0.65f;
				text.y = (float) 0.05f+s_h*0.2f/2.0f;
				text.w = (float) 0.1f*0.65f;
				text.h = (float) s_h-s_h*0.6f;
				// this.post is required because the local TextureObject named post hides the int
				// field.
				text.text= String.valueOf(this.post);
			}
			post.o_x = (float) (0.145f+s_w/2.0f);
			post.o_y = (float) (0.05f+s_h/2.0f);
			// When several tiles are in progress in the same update, each adds loop to the shared
			// loop_lapsed, so the phase moves by loop times the number of spinning tiles.
			if(post.vert_mirror){
				post.color2 = new float[]{1.0f,1.0f,0.0f,1.0f};
				loop_lapsed+=(float) loop;
				if(loop_lapsed>=300.0f){
					loop_lapsed=(float) 0.0f;
				}		
				post.angle = (float) loop_lapsed*((float)Math.PI)*360.0f/300.0f/180.0f;
			}else{
				post.color2 = null;
			}
			post.convertTextToTriangleInfo((float) (0.145f*mScreenWidth), (float) (0.05f*mScreenHeight), (float) (s_w*mScreenWidth), (float) (s_h*mScreenHeight), post.s_x, post.s_y, post.s_w, post.s_h, post.color);
		}
		
		TextureObject follower = sceneSprite.texture_list.get("follower");
		if(follower!=null){
			follower.visible = false;
			follower.enabled_animate_angle = false;
			float s_w = (float) (0.13f);
			float s_h = (float) (0.13f*mScreenWidth/mScreenHeight);
			TextObject text = tm.getObject("follower_label");
			if(text!=null){
				tm.mScreenHeight = mScreenHeight;
				text.visible = follower.visible;
				text.x = (float) 0.29f+0.03f*0.65f;
				text.y = (float) 0.05f+s_h*0.9f/2.0f;
				text.w = (float) 0.14f*0.65f;
				text.h = (float) s_h-s_h*0.6f;
			}
			text = tm.getObject("follower_total");
			if(text!=null){
				tm.mScreenHeight = mScreenHeight;
				text.visible = follower.visible;
				text.x = (float) 0.29f+0.05f*0.65f;
				text.y = (float) 0.05f+s_h*0.2f/2.0f;
				text.w = (float) 0.1f*0.65f;
				text.h = (float) s_h-s_h*0.6f;
				// this.follower reads the int field, which the local TextureObject of the same
				// name hides.
				text.text= String.valueOf(this.follower);				
			}
			follower.o_x = (float) (0.29f+s_w/2.0f);
			follower.o_y = (float) (0.05f+s_h/2.0f);
			if(follower.vert_mirror){
				follower.color2 = new float[]{1.0f,1.0f,0.0f,1.0f};
				loop_lapsed+=(float) loop;
				if(loop_lapsed>=300.0f){
					loop_lapsed = (float) 0.0f;
				}		
				follower.angle = (float) loop_lapsed*((float)Math.PI)*360.0f/300.0f/180.0f;
			}else{
				follower.color2 = null;
			}
			follower.convertTextToTriangleInfo((float) (0.29f*mScreenWidth), (float) (0.05f*mScreenHeight), (float) (s_w*mScreenWidth), (float) (s_h*mScreenHeight), follower.s_x, follower.s_y, follower.s_w, follower.s_h, follower.color);
		}
		
		TextureObject following = sceneSprite.texture_list.get("following");
		if(following!=null){
			following.visible = false;
			following.enabled_animate_angle = false;
			float s_w = (float) (0.13f);
			float s_h = (float) (0.13f*mScreenWidth/mScreenHeight);			
			TextObject text = tm.getObject("following_label");
			if(text!=null){
				tm.mScreenHeight = mScreenHeight;
				text.visible = following.visible;
				text.x = (float) 0.435f+0.03f*0.65f;
				text.y = (float) 0.05f+s_h*0.9f/2.0f;
				text.w = (float) 0.14f*0.65f;
				text.h = (float) s_h-s_h*0.6f;
			}
			text = tm.getObject("following_total");
			if(text!=null){
				tm.mScreenHeight = mScreenHeight;
				text.visible = following.visible;
				text.x = (float) 0.435f+0.05f*0.65f;
				text.y = (float) 0.05f+s_h*0.2f/2.0f;
				text.w = (float) 0.1f*0.65f;
				text.h = (float) s_h-s_h*0.6f;
				// this.following reads the int field, which the local TextureObject of the same
				// name hides.
				text.text= String.valueOf(this.following);
			}
			following.o_x = (float) (0.435f+s_w/2.0f);
			following.o_y = (float) (0.05f+s_h/2.0f);
			if(following.vert_mirror){
				following.color2 = new float[]{1.0f,1.0f,0.0f,1.0f};
				loop_lapsed+=(float) loop;
				if(loop_lapsed>=300.0f){
					loop_lapsed = (float) 0.0f;
				}		
				following.angle = (float) loop_lapsed*((float)Math.PI)*360.0f/300.0f/180.0f;
			}else{
				following.color2 = null;			
			}
			following.convertTextToTriangleInfo((float) (0.435f*mScreenWidth), (float) (0.05f*mScreenHeight), (float) (s_w*mScreenWidth), (float) (s_h*mScreenHeight), following.s_x, following.s_y, following.s_w, following.s_h, following.color);
		}
		
		TextureObject event = sceneSprite.texture_list.get("event");
		if(event!=null){
			event.visible = false;
			event.enabled_animate_angle = false;
			float s_w = (float) (0.13f);
			float s_h = (float) (0.13f*mScreenWidth/mScreenHeight);
			TextObject text = tm.getObject("event_label");
			if(text!=null){
				tm.mScreenHeight = mScreenHeight;
				text.visible = event.visible;
				text.x = (float) 0.58f+0.03f*0.65f;
				// The event and menu labels sit a little higher (0.55*s_h) and are half as tall
				// (0.2*s_h ≈ 0.0146 on 1080x1920) as the other labels.
				text.y = (float) 0.05f+s_h*1.1f/2.0f;
				text.w = (float) 0.14f*0.65f;
				text.h = (float) s_h-s_h*0.8f;
			}
			text = tm.getObject("event_total");
			if(text!=null){
				tm.mScreenHeight = mScreenHeight;
				text.visible = event.visible;
				text.x = (float) 0.58f+0.05f*0.65f;
				text.y = (float) 0.05f+s_h*0.2f/2.0f;
				text.w = (float) 0.1f*0.65f;
				text.h = (float) s_h-s_h*0.6f;
				text.text= String.valueOf(event_shared);
			}
			event.o_x = (float) (0.58f+s_w/2.0f);
			event.o_y = (float) (0.05f+s_h/2.0f);
			if(event.vert_mirror){
				event.color2 = new float[]{1.0f,1.0f,0.0f,1.0f};
				loop_lapsed+=(float) loop;
				if(loop_lapsed>=300.0f){
					loop_lapsed = (float) 0.0f;
				}		
				event.angle = (float) loop_lapsed*((float)Math.PI)*360.0f/300.0f/180.0f;
			}else{
				event.color2 = null;
			}			
			event.convertTextToTriangleInfo((float) (0.58f*mScreenWidth), (float) (0.05f*mScreenHeight), (float) (s_w*mScreenWidth), (float) (s_h*mScreenHeight), event.s_x, event.s_y, event.s_w, event.s_h, event.color);
		}
		
		TextureObject menu = sceneSprite.texture_list.get("menu");
		if(menu!=null){
			menu.visible = false;
			menu.enabled_animate_angle = false;
			float s_w = (float) (0.13f);
			float s_h = (float) (0.13f*mScreenWidth/mScreenHeight);
			TextObject text = tm.getObject("menu_label");
			if(text!=null){
				tm.mScreenHeight = mScreenHeight;
				text.visible = menu.visible;
				text.x = (float) 0.72499996f+0.03f*0.65f;
				text.y = (float) 0.05f+s_h*1.1f/2.0f;
				text.w = (float) 0.14f*0.65f;
				text.h = (float) s_h-s_h*0.8f;
			}
			text = tm.getObject("menu_total");
			if(text!=null){
				tm.mScreenHeight = mScreenHeight;
				text.visible = menu.visible;
				text.x = (float) 0.72499996f+0.05f*0.65f;
				text.y = (float) 0.05f+s_h*0.2f/2.0f;
				text.w = (float) 0.1f*0.65f;
				text.h = (float) s_h-s_h*0.6f;
				text.text= String.valueOf(menu_shared);				
			}
			menu.o_x = (float) (0.72499996f+s_w/2.0f);
			menu.o_y = (float) (0.05f+s_h/2.0f);
			if(menu.vert_mirror){
				menu.color2 = new float[]{1.0f,1.0f,0.0f,1.0f};
				loop_lapsed+= (float) loop;
				if(loop_lapsed>=300.0f){
					loop_lapsed = (float) 0.0f;
				}	
				menu.angle = (float) loop_lapsed*((float)Math.PI)*360.0f/300.0f/180.0f;
			}else{
				menu.color2 = null;
			}			
			menu.convertTextToTriangleInfo((float) (0.72499996f*mScreenWidth), (float) (0.05f*mScreenHeight), (float) (s_w*mScreenWidth), (float) (s_h*mScreenHeight), menu.s_x, menu.s_y, menu.s_w, menu.s_h, menu.color);
		}
		
		TextureObject follow = sceneSprite.texture_list.get("follow");
		if(follow!=null){
			// m_w is 0.2932 of the width given as a height fraction, and f_y = 0.94 - (m_w + m_h).
			// On 1080x1920, m_w ≈ 0.1649 and f_y ≈ 0.6251.
			float m_h = (float) (0.15f);
			float m_w = (float) (0.2932143f*mScreenWidth/mScreenHeight);
			float f_y = (float) 0.94f-(m_w+m_h);
			
			follow.visible = follow_visible;
			float s_w = (float) (0.2932143f);
			float s_h = (float) (m_h);
			// x = 0.0065 of the width (about 7 px at 1080); the button is 0.2932 of the width and
			// 0.15 of the height.
			follow.convertTextToTriangleInfo((float) (0.0013f*5.0f*mScreenWidth), (float) (f_y*mScreenHeight), (float) (s_w*mScreenWidth), (float) (s_h*mScreenHeight), follow.s_x, follow.s_y, follow.s_w, follow.s_h, follow.color);
			TextObject text = tm.getObject("follow_label");
			if(text!=null){
				text.visible = follow_visible;
				text.x = (float) 0.050482146f;
				text.y = (float) (0.0675f+f_y);
				text.w = (float) 0.20525f;
				// Label height is 0.4*m_h = 0.06.
				text.h = m_h-m_h*0.6f;
				// This later value replaces the y set above, so the label ends at f_y + 0.04125,
				// about 0.6663 in the example.
				text.y = f_y+0.04125f;
			}				
		}
	}
	
	// vert_mirror doubles as the "in progress" flag that makes the icon spin
	public void set_progress_mode(String ID, boolean mode){
		// Unknown IDs are ignored. The flag stays set until it is passed false again, and
		// child_update reads it on each update to spin and tint the tile.
		TextureObject texture = sceneSprite.texture_list.get(ID);
		if(texture!=null){
			texture.vert_mirror = mode;
		}
	}
	
	/**
	 * Streams sourceFile into destFile through a 1024-byte buffer, creating or truncating
	 * destFile, and stops when read signals end of stream. IOExceptions from opening, reading or
	 * writing propagate to the caller.
	 */
	public void copy(File sourceFile, File destFile) throws IOException {
		InputStream in = new FileInputStream(sourceFile);
		OutputStream out = new FileOutputStream(destFile);
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0){
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}

	@Override
	protected void init_texture() {		
		// The local name hides the field, so the field is set explicitly and both carry the same
		// id below.
		String user_id = BravivexApplication.get_userid();
		this.user_id = user_id;
		
		// Logged before the metadata read further down, so this shows the motto's value from
		// before this call.
		Log.d("link",profile_motto);
		DatabaseHandler db = BravivexApplication.getHelper(mContext);				
		// An empty link means no custom background, and the else branch adds a full-screen sprite
		// from source rectangle (12,15,231,90) of texture 0. A non-empty link whose file does not
		// exist adds no background sprite at all.
		String link = db.get_meta_data("profile_img_backgnd",user_id);
		Log.d("link",link);
		if(link.length()>0){
			String path = db.get_link_file(link);
			File src_file = new File(path);
			if(src_file.exists()){
				File ext_path = BravivexApplication.get_external_path();
				File dest_file = new File(ext_path,"profile_backgnd.png");
				try {
					// Copying is skipped when the source already is the destination, because
					// FileOutputStream would truncate the file before it is read.
					if (!src_file.getAbsolutePath().equals(
							dest_file.getAbsolutePath())) {
						copy(src_file, dest_file);
					}
				} catch (IOException e) {
				}
				// A full-screen (0,0,1,1) sprite loaded from the copied file rather than a
				// resource, with z_order -1 so it is drawn behind the others.
				BitmapTexture texture = new BitmapTexture(null,"");				
				texture.x = (float) 0.0f;
				texture.y = (float) 0.0f;
				texture.w = (float) 1.0f;				
				texture.h = (float) 1.0f;
				texture.mode = 5;				
				texture.z_order = -1;
				texture.visible = true;
				texture.resource_file = false;
				texture.filename = "profile_backgnd.png";
				texture.ServiceID = "profile_backgnd";
				texture.touch_filtered = false;
				bitmap_list.add(texture);
			}
		}else{
			BitmapTexture texture = new BitmapTexture(null,"");
			texture.s_x = (float) 12.0f;
			texture.s_y = (float) 15.0f;
			texture.s_w = (float) 231.0f;
			texture.s_h = (float) 90.0f;
			texture.color = new float[]{0.0f,0.4f,0.0f,1.0f};
			texture.color2 = new float[]{0.0f,0.0f,0.45f,1.0f};
			texture.mode = 3;
			texture.x = (float) 0.0f;
			texture.y = (float) 0.0f;
			texture.w = (float) 1.0f;				
			texture.h = (float) 1.0f;
			texture.texture_index = 0;
			texture.z_order = -1;
			texture.visible = true;
			texture.ServiceID = "profile_backgnd";
			bitmap_list.add(texture);
		}
		
		// Gallery and camera start hidden. child_update shows them only in menu_mode and sets
		// their screen rectangles, so only the source rectangle, colour and z_order matter here.
		BitmapTexture texture = new BitmapTexture(null,"");
		texture.s_x = (float) 376.0f;
		texture.s_y = (float) 522.0f;
		texture.s_w = (float) 98.0f;
		texture.s_h = (float) 78.0f;				
		texture.color = new float[] {1.0f,0.0f,0.0f,1.0f};
		texture.mode = 3;
		texture.texture_index = 0;
		texture.z_order = 3;
		texture.visible = false;
		texture.ServiceID = "gallery";
		texture.touch_filtered = true;
		bitmap_list.add(texture);
		
		texture = new BitmapTexture(null,"");
		texture.s_x = (float) 375.0f;
		texture.s_y = (float) 410.0f;
		texture.s_w = (float) 98.0f;
		texture.s_h = (float) 98.0f;
		texture.color = new float[] {1.0f,0.0f,0.0f,1.0f};
		texture.mode = 3;
		texture.texture_index = 0;
		texture.z_order = 3;
		texture.visible = false;
		texture.ServiceID = "camera";
		texture.touch_filtered = true;
		bitmap_list.add(texture);
		
		// The post tile; event, menu, follower and following reuse the same source rectangle
		// (23,129,205,192) and colour.
		texture = new BitmapTexture(null,""); 
		texture.s_x = (float) 23.0f;
		texture.s_y = (float) 129.0f;
		texture.s_w = (float) 205.0f;
		texture.s_h = (float) 192.0f;
		texture.color = new float[] {0.0f,(float) (0.75),0.0f,(float) 0.95f};
		texture.mode = 3;
		texture.texture_index = 0;
		texture.z_order = 1;
		texture.visible = false;
		texture.ServiceID = "post";
		texture.touch_filtered = true;
		bitmap_list.add(texture);
		
		// Metadata comes back as strings: the names are used as they are, and the counters are
		// parsed with Float.valueOf and Integer.valueOf. An empty or non-numeric value throws, is
		// logged, and skips every later assignment; for example, a bad profile_follower leaves
		// following, post, event_shared and menu_shared at their previous values.
		try{
			this.profile_motto = db.get_meta_data("profile_motto",user_id);
			this.profile_name = db.get_meta_data("profile_name",user_id);
			this.profile_login = db.get_meta_data("profile_login",user_id);
			this.reward_balance = Float.valueOf(db.get_meta_data("profile_reward_balance",user_id)).floatValue();
			this.follower = Integer.valueOf(db.get_meta_data("profile_follower",user_id)).intValue();
			this.following = Integer.valueOf(db.get_meta_data("profile_following",user_id)).intValue();
			this.post = Integer.valueOf(db.get_meta_data("profile_post",user_id)).intValue();
			this.event_shared = Integer.valueOf(db.get_meta_data("profile_event",user_id)).intValue();
			this.menu_shared = Integer.valueOf(db.get_meta_data("profile_menu",user_id)).intValue();
		}catch(Exception ex){
			Log.d("Userprofile", String.valueOf(ex.getMessage()));
		}
		
		// Labels are registered only when tm_created is true, under the keys child_update looks
		// up. Totals start as "0" and name, login and motto start empty until child_update fills
		// them.
		if(tm_created==true){
			TextObject text = new TextObject("Post",new float[] {0.0f,0.0f,0.0f,0.65f});
			text.z_order = 2;
			text.visible = true;
			tm.addText("post_label",text);
						
			text = new TextObject("0",new float[] {1.0f,1.0f,1.0f,0.95f});			
			text.z_order = 2;
			text.visible =  true;
			tm.addText("post_total",text);
			
			text = new TextObject("",new float[] {1.0f,1.0f,1.0f,0.95f});
			text.z_order = 2;
			text.visible =  true;
			tm.addText("profile_name",text);
			
			text = new TextObject("",new float[] {1.0f,1.0f,1.0f,0.65f});
			text.z_order = 2;
			text.visible =  true;
			tm.addText("profile_login",text);
			
			// The motto's w, max_width and h set here are overwritten on every child_update.
			text = new TextObject("",new float[] {1.0f,1.0f,1.0f,0.85f});
			text.z_order = 2;
			text.visible =  true;
			text.multiline = true;
			text.w = 1.0f;
			text.max_width = 0.8f;
			text.h = 0.085f;
			tm.addText("profile_motto",text);
		}
		
		// Event tile, laid out at x = 0.58 by child_update.
		texture = new BitmapTexture(null,"");
		texture.s_x = (float) 23.0f;
		texture.s_y = (float) 129.0f;
		texture.s_w = (float) 205.0f;
		texture.s_h = (float) 192.0f;
		texture.color = new float[] {0.0f,(float) (0.75),0.0f,(float) 0.95f};
		texture.mode = 3;
		texture.texture_index = 0;
		texture.z_order = 1;
		texture.visible = false;
		texture.ServiceID = "event";
		texture.touch_filtered = true;
		bitmap_list.add(texture);
		if(tm_created==true){
			TextObject text = new TextObject("Event Shared",new float[] {0.0f,0.0f,0.0f,0.65f});
			text.z_order = 2;
			text.visible = true;
			tm.addText("event_label",text);
						
			text = new TextObject("0",new float[] {1.0f,1.0f,1.0f,0.95f});			
			text.z_order = 2;
			text.visible =  true;
			tm.addText("event_total",text);
		}
		
		// Menu tile, laid out at about x = 0.725 by child_update.
		texture = new BitmapTexture(null,"");		
		texture.s_x = (float) 23.0f;
		texture.s_y = (float) 129.0f;
		texture.s_w = (float) 205.0f;
		texture.s_h = (float) 192.0f;
		texture.color = new float[] {0.0f,(float) (0.75),0.0f,(float) 0.95f};
		texture.mode = 3;
		texture.texture_index = 0;
		texture.z_order = 1;
		texture.visible = false;
		texture.ServiceID = "menu";
		texture.touch_filtered = true;
		bitmap_list.add(texture);
		if(tm_created==true){
			TextObject text = new TextObject("Menu Shared",new float[] {0.0f,0.0f,0.0f,0.65f});
			text.z_order = 2;
			text.visible = true;
			tm.addText("menu_label",text);
						
			text = new TextObject("0",new float[] {1.0f,1.0f,1.0f,0.95f});			
			text.z_order = 2;
			text.visible =  true;
			tm.addText("menu_total",text);
		}
		
		// Follow button, using source rectangle (0,0,255,120); child_update sets its visibility
		// from follow_visible.
		texture = new BitmapTexture(null,"");
		texture.s_x = (float) 0.0f;
		texture.s_y = (float) 0.0f;
		texture.s_w = (float) 255.0f;
		texture.s_h = (float) 120.0f;
		texture.color = new float[] {0.0f,(float) (0.75),0.0f,(float) 1.0f};
		texture.mode = 3;
		texture.texture_index = 0;
		texture.z_order = 1;
		texture.visible = false;
		texture.ServiceID = "follow";
		texture.touch_filtered = true;
		bitmap_list.add(texture);
		
		if(tm_created==true){
			// White text, unlike the dark counter labels.
			TextObject text = new TextObject("Follow",new float[] {1.0f,1.0f,1.0f,1.0f});
			text.z_order = 2;
			text.visible = true;
			tm.addText("follow_label",text);
		}				
		
		// Follower tile, laid out at x = 0.29 by child_update.
		texture = new BitmapTexture(null,"");
		texture.s_x = (float) 23.0f;
		texture.s_y = (float) 129.0f;
		texture.s_w = (float) 205.0f;
		texture.s_h = (float) 192.0f;
		texture.color = new float[] {0.0f,(float) (0.75),0.0f,(float) 0.95f};
		texture.mode = 3;
		texture.texture_index = 0;
		texture.z_order = 1;
		texture.visible = false;
		texture.ServiceID = "follower";
		texture.touch_filtered = true;
		bitmap_list.add(texture);
		if(tm_created==true){
			TextObject text = new TextObject("Followers",new float[] {0.0f,0.0f,0.0f,0.65f});
			text.z_order = 2;
			text.visible = true;
			tm.addText("follower_label",text);
						
			text = new TextObject("0",new float[] {1.0f,1.0f,1.0f,0.95f});			
			text.z_order = 2;
			text.visible =  true;
			tm.addText("follower_total",text);
		}
		
		// Following tile, laid out at x = 0.435 by child_update.
		texture = new BitmapTexture(null,"");
		texture.s_x = (float) 23.0f;
		texture.s_y = (float) 129.0f;
		texture.s_w = (float) 205.0f;
		texture.s_h = (float) 192.0f;
		texture.color = new float[] {0.0f,(float) (0.75),0.0f,(float) 0.95f};
		texture.mode = 3;
		texture.texture_index = 0;
		texture.z_order = 1;
		texture.visible = false;
		texture.ServiceID = "following";
		texture.touch_filtered = true;
		bitmap_list.add(texture);
		if(tm_created==true){
			TextObject text = new TextObject("Followings",new float[] {0.0f,0.0f,0.0f,0.65f});
			text.z_order = 2;
			text.visible = true;
			tm.addText("following_label",text);
						
			text = new TextObject("0",new float[] {1.0f,1.0f,1.0f,0.95f});			
			text.z_order = 2;
			text.visible =  true;
			tm.addText("following_total",text);
		}
		
		// Follows the same copy-then-load flow as the background, using profile_img.png. The
		// loaded sprite spans the full width and y from 1 - 0.5625 to 1.
		link = db.get_meta_data("profile_img",user_id);
		Log.d("link",link);
		if(link.length()>0){
			String path = db.get_link_file(link);
			Log.d("path",path);
			File src_file = new File(path);
			if(src_file.exists()){
				File ext_path = BravivexApplication.get_external_path();
				File dest_file = new File(ext_path,"profile_img.png");
				try {
					if (!src_file.getAbsolutePath().equals(
							dest_file.getAbsolutePath())) {
						copy(src_file, dest_file);
					}
				} catch (IOException e) {
				}
				texture = new BitmapTexture(null,"");
				texture.h = (float) 0.5624993f;
				texture.y = (float) 1.0f-texture.h;				
				texture.x = (float) 0.0f;
				texture.w = (float) 1.0f;
				texture.mode = 5;				
				texture.z_order = 0;
				texture.visible = true;
				texture.resource_file = false;
				texture.filename = "profile_img.png";
				texture.ServiceID = "profile_img";
				texture.touch_filtered = false;
				bitmap_list.add(texture);
			}
		}else{
			// Without a stored image, a grey sprite is registered under the same key; it starts
			// hidden, but child_update sets profile_img visible on every update.
			texture = new BitmapTexture(null,"");			
			texture.s_x = (float) 0.0f;
			texture.s_y = (float) 0.0f;
			texture.s_w = (float) 255.0f;
			texture.s_h = (float) 120.0f;
			texture.color = new float[] {0.75f,0.75f,0.75f,(float) 1.0f};
			texture.mode = 3;
			texture.texture_index = 0;
			texture.z_order = 1;
			texture.visible = false;
			texture.ServiceID = "profile_img";
			texture.touch_filtered = true;
			bitmap_list.add(texture);
		}
	}

	@Override
	public void onPause() {
	}

	@Override
	protected void surface_changed() {
		// Queues two messages on mMsgHandler, what = 911 followed by 913, in that order.
		// sendMessage only enqueues them, so they run later on the handler's thread, which decides
		// what each code does.
		Message msg = new Message();
		msg.what = 911;		
		this.mMsgHandler.sendMessage(msg);
		
		msg = new Message();
		msg.what = 913;		
		this.mMsgHandler.sendMessage(msg);
 	}
	
	@Override
	protected void reset_param() {
		// Sends the same 911-then-913 pair as surface_changed.
		Message msg = new Message();
		msg.what = 911;		
		this.mMsgHandler.sendMessage(msg);
		
		msg = new Message();
		msg.what = 913;		
		this.mMsgHandler.sendMessage(msg);
	}

	@Override
	protected void reloadsettings() {
	}
}
