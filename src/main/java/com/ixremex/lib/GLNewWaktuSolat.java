/*
 * Draws an analog clock whose hands follow the device's local time. init_texture queues six
 * entries: face (clock_label), tinted backdrop (clock_color), hour, minute and second hands, and a
 * frame, giving the face a random colour that the backdrop repeats at alpha 0.23. child_update
 * looks each one up in sceneSprite.texture_list by its ServiceID, sizes it from the screen
 * dimensions around a shared anchor, and sets rotation angles from Calendar. Nothing is laid out
 * or rotated unless the clock_label entry exists, and onPause, reset_param and reloadsettings do
 * nothing.
 */
package com.ixremex.lib;

import android.content.Context;

import com.bravivex.lib.BitmapTexture;
import com.bravivex.lib.GLRenderer;
import com.bravivex.lib.TextureObject;

import java.util.Calendar;
import java.util.Random;

public class GLNewWaktuSolat extends GLRenderer {
	/**
	 * Anchor of the face's top-left corner in screen fractions; starts at 0 and becomes 0.08,
	 * 0.025 the first time the face is laid out.
	 */
	float x=0;
	float y=0;
	
	public GLNewWaktuSolat(Context context) {
		super(context);
	}
	
	@Override
	public void onPause()  {
		
	}

	@Override
	public void reset_param() {
		
	}
	

	@Override
	public void reloadsettings() {

	}
	
	
	protected void child_update(long now,long frame_time) {
		
		TextureObject clock_label = (TextureObject) sceneSprite.texture_list.get("clock_label");
		if (clock_label!=null) {
			// The face is a quarter of the screen width wide; bmp_height expresses that same pixel
			// length as a fraction of screen height, keeping the face square. On 1080x1920,
			// bmp_width is 270 px and bmp_height is 0.140625, which maps back to 270 px.
			float bmp_width=0.25f*this.mScreenWidth;
			float bmp_height=(bmp_width/this.mScreenHeight);
			
			// Face geometry is rebuilt only when its x differs from the anchor in pixels;
			// otherwise the face's own update runs with frame_time divided by 1000.
			if (clock_label.x!=(x*this.mScreenWidth)) {
				x=0.08f;
				y=0.025f;
				// The pivot is the face centre: x+0.125 is half of the 0.25 width.
				clock_label.o_x=x+0.125f;
				clock_label.o_y=y+(bmp_height/2.0f);

				clock_label.convertTextToTriangleInfo(x*this.mScreenWidth,y*this.mScreenHeight,0.25f*this.mScreenWidth,bmp_height*this.mScreenHeight,clock_label.s_x,clock_label.s_y,clock_label.s_w,clock_label.s_h,clock_label.color);
	
			} else {
				clock_label.update(now,frame_time/1000.0f);
			}

			TextureObject clock_color = (TextureObject) sceneSprite.texture_list.get("clock_color");
			if (clock_color!=null) {
				// The backdrop is square and 0.2625 of the width; its centre is cc_x+0.13125 =
				// x-0.00625+0.13125 = x+0.125, the same as the face, and cc_y centres it
				// vertically. Unlike the face, it is rebuilt on every call.
				float cc_width=0.21f*1.25f*this.mScreenWidth;
				float cc_height=(cc_width/this.mScreenHeight);
				float cc_x=x-0.05f/8.0f;
				float cc_y=y-(cc_height-bmp_height)/2.0f;

				clock_color.convertTextToTriangleInfo(cc_x*this.mScreenWidth,cc_y*this.mScreenHeight,0.21f*1.25f*this.mScreenWidth,(cc_width/this.mScreenHeight)*this.mScreenHeight,clock_color.s_x,clock_color.s_y,clock_color.s_w,clock_color.s_h,clock_color.color);

			}

			
			
			TextureObject clock_frame = (TextureObject) sceneSprite.texture_list.get("clock_frame");
			if (clock_frame!=null) {
				// Same centring with 0.2875 of the width: x-0.01875+0.14375 = x+0.125.
				float cc_width=0.23f*1.25f*this.mScreenWidth;
				float cc_height=(cc_width/this.mScreenHeight);
				float cc_x=x-(0.15f/8.0f);
				float cc_y=y-(cc_height-bmp_height)/2.0f;

				clock_frame.o_x=x+0.125f;
				clock_frame.o_y=y+(bmp_height/2.0f);
				

				clock_frame.convertTextToTriangleInfo(cc_x*this.mScreenWidth,cc_y*this.mScreenHeight,0.23f*1.25f*this.mScreenWidth,(cc_width/this.mScreenHeight)*this.mScreenHeight,clock_frame.s_x,clock_frame.s_y,clock_frame.s_w,clock_frame.s_h,clock_frame.color);

				
			}

			
			
			Calendar nowt = Calendar.getInstance();
			int hour=nowt.get(Calendar.HOUR_OF_DAY);
			int minute=nowt.get(Calendar.MINUTE);
			int second=nowt.get(Calendar.SECOND);
			int mili=nowt.get(Calendar.MILLISECOND);

			
			
			TextureObject hhour = (TextureObject) sceneSprite.texture_list.get("hour");
			if (hhour!=null) {
				
				// hh_width is the hand length as a fraction of screen height (0.65 of the face
				// radius) and is passed as the drawn height; hh_height scales it by s_ww/s_hh and
				// is passed as the width. hh_x centres the hand on x+0.125, and hh_y offsets it by
				// 84/s_hh of its length from the face centre.
				float hh_width=0.65f*bmp_height/2.0f;
				float hh_height=(hhour.s_ww/hhour.s_hh)*hh_width;
				float hh_x=x+0.125f-(hh_height/2.0f);
				float hh_y=y+(bmp_height/2.0f)-(84.0f/hhour.s_hh)*hh_width;

				float real_hour=(hour+(minute/60.0f)+(second/3600.0f));
				// Hour angle in radians, negated: the hour is folded into 0 to 12 at 30 degrees
				// per hour. At 15:30 real_hour is 15.5, folded to 3.5, giving 105 degrees, so
				// fangle is about -1.833.
				float fangle=-(float) ((real_hour>=12?real_hour-12:real_hour)*3.14159265358979323846*360.0/12.0)/180.0f;
				
				hhour.o_x=x+0.125f;
				hhour.o_y=y+(bmp_height/2.0f);
				hhour.angle=fangle;

				hhour.convertTextToTriangleInfo(hh_x*this.mScreenWidth,hh_y*this.mScreenHeight,hh_height*this.mScreenWidth,hh_width*this.mScreenHeight,hhour.s_x,hhour.s_y,hhour.s_w,hhour.s_h,hhour.color);

			}

			TextureObject hminute = (TextureObject) sceneSprite.texture_list.get("minute");
			if (hminute!=null) {
				
				// The minute and second hands use 0.90 and 1.0 of the face radius and offsets of
				// 150 and 55 source pixels.
				float hh_width=0.90f*bmp_height/2.0f;
				float hh_height=(hminute.s_ww/hminute.s_hh)*hh_width;
				float hh_x=x+0.125f-(hh_height/2.0f);
				float hh_y=y+(bmp_height/2.0f)-(150.0f/hminute.s_hh)*hh_width;

				float real_minute=(minute+(second/60.0f));
				// Six degrees per minute including seconds; at 30 minutes the angle is -pi.
				float fangle=-(float) (real_minute*3.14159265358979323846*360.0/60.0)/180.0f;

				hminute.o_x=x+0.125f;
				hminute.o_y=y+(bmp_height/2.0f);

				hminute.angle=fangle;

				hminute.convertTextToTriangleInfo(hh_x*this.mScreenWidth,hh_y*this.mScreenHeight,hh_height*this.mScreenWidth,hh_width*this.mScreenHeight,hminute.s_x,hminute.s_y,hminute.s_w,hminute.s_h,hminute.color);

			}

			TextureObject hsecond = (TextureObject) sceneSprite.texture_list.get("second");
			if (hsecond!=null) {
				float hh_width=1.0f*bmp_height/2.0f;
				float hh_height=(hsecond.s_ww/hsecond.s_hh)*hh_width;
				float hh_x=x+0.125f-(hh_height/2.0f);
				float hh_y=y+(bmp_height/2.0f)-(55.0f/hsecond.s_hh)*hh_width;
				
				// Whole seconds only, so this hand jumps once a second. The face and frame below
				// also use milliseconds, so they turn smoothly and in opposite directions.
				float real_second=(second);
				float fangle=-(float) (real_second*3.14159265358979323846f*360.0f/60.0f)/180.0f;
				
				hsecond.o_x=x+0.125f;
				hsecond.o_y=y+(bmp_height/2.0f);
				
				hsecond.enabled_animate_angle=false;
				
				hsecond.angle=fangle;
				// Face and frame rotations are set only inside this block, so they stop following
				// time when the "second" entry is missing. Their own angle animation is turned off
				// unless go_inanimate is set.
				if (clock_label!=null) {
					clock_label.angle=-(float) (((second+(mili/1000.0f)))*3.14159265358979323846f*360.0f/60.0f)/180.0f;
					if (clock_label.go_inanimate==false) clock_label.enabled_animate_angle=false;
				}
				
				if (clock_frame!=null) {
					clock_frame.angle=(float) (((second+(mili/1000.0f)))*3.14159265358979323846f*360.0f/60.0f)/180.0f;
					if (clock_frame.go_inanimate==false) clock_frame.enabled_animate_angle=false;
				}
				
				hsecond.convertTextToTriangleInfo(hh_x*this.mScreenWidth,hh_y*this.mScreenHeight,hh_height*this.mScreenWidth,hh_width*this.mScreenHeight,hsecond.s_x,hsecond.s_y,hsecond.s_w,hsecond.s_h,hsecond.color);

			}


		}

	}
	
	
	@Override
	protected void init_texture() {

		Random rand = new Random();
		// nextInt(8) gives 0 to 7; cases 0 to 6 pick a colour and 7 falls through to the white
		// default.
		int ix=rand.nextInt(8+0);
		
		BitmapTexture clock_color = new BitmapTexture(null,"");
		clock_color.s_x=23;
		clock_color.s_y=129;
		clock_color.s_w=205;
		clock_color.s_h=192;
		clock_color.color=new float[]{0.75f,0.75f,0.75f,0.5f};
		clock_color.mode=3;
		clock_color.texture_index=0;
		clock_color.z_order=1;
		clock_color.visible=true;
		clock_color.ServiceID="clock_color";
		clock_color.touch_filtered=false;

		
		
		BitmapTexture clock_label = new BitmapTexture(null,"");
		clock_label.x=0.05f;
		clock_label.w=0.30f;
		clock_label.y=0.05f;
		clock_label.h=0.15f;

		
		clock_label.s_x=0;
		clock_label.s_y=0;
		clock_label.s_w=400;
		clock_label.s_h=400;

		
		switch (ix) {
		case 0:
			clock_label.color=new float[]{1,0,0,1};
			break;

		case 1:
			clock_label.color=new float[]{0,1,0,1};
			break;

		case 2:
			clock_label.color=new float[]{0,0,1,1};
			break;

		case 3:
			clock_label.color=new float[]{0,0.5f,1,1};
			break;

		case 4:
			clock_label.color=new float[]{1,1,0,1};
			break;

		case 5:
			clock_label.color=new float[]{1,0,1,1};
			break;

		case 6:
			clock_label.color=new float[]{0,1,1,1};
			break;

		default:
			clock_label.color=new float[]{1,1,1,1};
			break;
		}
		
		// Replaces the grey set above, so the backdrop takes the face's RGB at alpha 0.23.
		clock_color.color=new float[]{clock_label.color[0],clock_label.color[1],clock_label.color[2],0.23f};

		
		clock_label.mode=5;
		clock_label.texture_index=0;
		clock_label.resource_file=false;
		clock_label.filename="imp_images.png";
		clock_label.ServiceID="clock_label";
		clock_label.z_order=2;
		clock_label.visible=true;

		
		bitmap_list.add(clock_label);

		bitmap_list.add(clock_color);

		
		
		BitmapTexture hhour = new BitmapTexture(null,"");
		hhour.s_x=329;
		hhour.s_y=3;
		hhour.s_w=154;
		hhour.s_h=362;
		hhour.color=new float[]{1.0f,0.75f,0.0f,0.75f};
		hhour.mode=3;
		hhour.texture_index=0;
		hhour.z_order=2;
		hhour.ServiceID="hour";
		hhour.visible=true;

		bitmap_list.add(hhour);

		BitmapTexture hminute = new BitmapTexture(null,"");
		hminute.s_x=728;
		hminute.s_y=83;
		hminute.s_w=68;
		hminute.s_h=515;
		hminute.color=new float[]{1.0f,0.85f,0.0f,0.75f};
		hminute.mode=3;
		hminute.texture_index=0;
		hminute.z_order=3;
		hminute.ServiceID="minute";
		hminute.visible=true;

		bitmap_list.add(hminute);

		BitmapTexture hsecond = new BitmapTexture(null,"");
		hsecond.s_x=618;
		hsecond.s_y=399;
		hsecond.s_w=23;
		hsecond.s_h=193;

		hsecond.color=new float[]{1.0f,0,0,1};
		hsecond.mode=3;
		hsecond.texture_index=0;
		hsecond.z_order=4;
		hsecond.ServiceID="second";
		hsecond.visible=true;

		bitmap_list.add(hsecond);

		

		// Like the face, the frame reads its rectangle from imp_images.png; it also carries a
		// second colour in color2.
		BitmapTexture clock_frame = new BitmapTexture(null,"");
		
		clock_frame.s_x=0;
		clock_frame.s_y=400;
		clock_frame.s_w=400;
		clock_frame.s_h=400;

		clock_frame.color=new float[]{0.75f,0.75f,0.75f,0.75f};
		clock_frame.color2=new float[]{0.95f,0.95f,0.0f,0.45f};
		clock_frame.mode=5;
		clock_frame.z_order=3;
		clock_frame.visible=true;
		clock_frame.texture_index=0;
		clock_frame.resource_file=false;
		clock_frame.filename="imp_images.png";
		clock_frame.ServiceID="clock_frame";
		clock_frame.angle=0.0f;
		

		
		bitmap_list.add(clock_frame);
	}
}
