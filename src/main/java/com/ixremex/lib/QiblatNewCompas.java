/*
 * Lays out a compass screen on every frame by placing text labels and textures as fractions of the
 * screen, then handing each texture's rectangle to convertTextToTriangleInfo in pixels. Update
 * derives sizes from the screen dimensions and overall_scale. It then places a location readout at
 * the dial centre, a bearing-source caption, a distance box and a bearing box with their values,
 * the hint lines, and the dial with three needles that share the dial's centre as origin. Most
 * objects are fetched lazily: while a field is null the frame only looks it up, so the object is
 * drawn from the next Update on. The nested needles therefore appear over several successive
 * frames. sync and gps_always_on choose the captions and which hints show.
 */
package com.ixremex.lib;

import android.util.Log;

import com.bravivex.lib.CoreRender;
import com.bravivex.lib.TextManager;
import com.bravivex.lib.TextObject;
import com.bravivex.lib.TextureObject;

public class QiblatNewCompas extends CoreRender{
	
		/**
		 * When false the caption reads Map bearing and the hint line stays visible; when true the
		 * caption names the sensor or GPS, and the hint hides unless gps_always_on is set.
		 */
		public boolean  sync = true;
		
		public TextObject day_label = null;
		public TextObject location = null;
		
		
		public TextureObject compass = null;
		public TextureObject compass_direction = null;
		TextureObject compass_direction_child = null;
		TextureObject compass_pointer = null;
		
		
		public TextObject  lock_setting_label = null;
		public TextObject  hour_format_label = null;
		

		TextureObject degree = null;
		TextureObject degree2 = null;
		
		
		/**
		 * Switches the caption to GPS bearing, forces the hint line visible with the on-the-move
		 * text, and makes day_label read as an accuracy in metres.
		 */
		public boolean gps_always_on = false;
		
		
		@Override
		public void Update(TextManager textManager,long lapsed_ms) {

			if(mScreenHeight<mScreenWidth) {
				
			     wpix = (float) mScreenWidth;
				 y_pos = (float) ((1-(wpix/mScreenHeight))/2);
				 x_pos = 0;
				 float h = (float) (mScreenHeight);
				
			}
		     wpix = (float)(mScreenHeight);
			 y_pos = top_margin;
			 offset_xscale  = 0.06f;
						
			// move_time accumulates elapsed milliseconds but is clamped so it never passes
			// move_max_time.
			move_time+=lapsed_ms;
			if(move_time>move_max_time)move_time=move_max_time;
			x_offset = this.x_pos;
			y_offset = this.y_pos;		
							
			// clock_scale is overall_scale less the 0.06 margin; the needle sizes below are
			// fractions of half of it.
			clock_scale = overall_scale-offset_xscale;
			
			
					
			this.xxoffset = x_offset+(offset_xscale*wpix/(2*mScreenWidth));				
			yyoffset = (float) (y_offset+(offset_xscale*wpix/(2*mScreenHeight)));
			float xxoffset = this.xxoffset;	
			float yyoffset = (float)(1-this.yyoffset-((wpix*clock_scale)/mScreenHeight));
			float offset_x = xxoffset;
			float offset_y = yyoffset;		
			float miscales = 0.14f;
			// Both hold the same pixel length wpix*clock_scale, as a width fraction and as a
			// height fraction, so a realSize_w by realSize_h box is square on screen.
			float realSize_w = (wpix*clock_scale)/mScreenWidth;
			float realSize_h = (wpix*clock_scale)/mScreenHeight;	
			TextureObject wtext;
			
		
		
			if(this.location!=null){
				 TextObject t = location;
				 t.visible = true;
				
				 // The text box is 25% of that width and is centred horizontally; its y works out
				 // to half the dial height plus 0.14, which is the dial centre set as compass.o_y
				 // below.
				 t.h = realSize_h*0.1f;
				 t.w = realSize_w*0.25f;
				 t.x =  0.5f-t.w/2;
				 t.y = (overall_scale+0.095f)*wpix/mScreenHeight;
				 t.y = t.y/2;
				 t.y  +=0.14f;
				 t.color = new float[] {1.0f,1.0f,1.0f,1f};
				 double ffff=this.location.val;
				 // String.format uses the default locale, so the decimal separator can be a comma
				 // on some devices.
				 textManager.putText("location", String.format("%.2f", ffff));
				 
				 
				 // degree sign right after the location value
				 if(this.degree2 !=null){
					  // The degree sign starts at the label's right edge and 55% down its height,
					  // and is 0.015 of the screen width on both sides, so on a 1080 px wide
					  // screen it is a 16.2 px square.
					  float hu = this.location.y + (this.location.h * 0.55f);
					  float wu = this.location.x + this.location.w  ;
					   
					  float newSize_w = wu;
					  float newSize_h = (mScreenWidth*0.015f)/mScreenHeight;	
					  degree2.convertTextToTriangleInfo(newSize_w*mScreenWidth, hu*mScreenHeight, (mScreenWidth*0.015f), newSize_h*mScreenHeight, degree2.s_x, degree2.s_y, degree2.s_w, degree2.s_h, degree2.color);
				 }else
				    this.degree2 = texture_list.get("degree2");

			}else{
				// On this frame the object is only fetched; it is laid out from the next Update
				// on.
				this.location = textManager.getObject("location");
			}
			
			
			
			if(true){

				 // bearing source label
				 TextObject t = textManager.getObject("to_day");
				 if(t!=null){				
					 
					 t.visible = true;
					
					 t.x =0.35f;
					 t.y =0.045f;
					 t.w =0.30f;
					 t.h =0.06f;
					 
					
					 if(sync ==false){
						 textManager.putText("to_day", "Map bearing");
					 }
					 else {
						 String ste_to_day = "Sensor bearing"; 
						 if(this.gps_always_on)ste_to_day = "GPS bearing";
						 textManager.putText("to_day", ste_to_day);
						 
					 }
					 
					 
				 }
				 
				 
				
				 // distance box (km)
				 wtext = texture_list.get("distance_back");
				if(wtext!=null){				
					 // The box height is 12.5% of the screen width converted to a height fraction,
					 // so the box is square in pixels; for 1080x1920 that is 135 px, or hu =
					 // 0.0703.
					 float hu = mScreenWidth *0.125f ;
					 hu = hu/mScreenHeight;
					 float wu = 0.125f ;
					 
					 float newSize_w = 0.015f;
					 float newSize_h = 0.01f;
					 wtext.convertTextToTriangleInfo(newSize_w*mScreenWidth, newSize_h*mScreenHeight, wu*mScreenWidth, hu*mScreenHeight, wtext.s_x, wtext.s_y, wtext.s_w, wtext.s_h, wtext.color);
					 
					 
					   t = hour_format_label;
					  if(t!=null){
						 t.visible = true;
						
						 
						 t.x =  0.0225f;
						 // The label is 35% of the box height and is centred in it: with hu =
						 // 0.0703, y = 0.01 + 0.0352 - 0.0123 = 0.0329 and h = 0.0246.
						 t.y = 0.01f+(hu/2)-(hu*0.35f/2);
						 t.w = 0.11f;
						 t.h = hu*0.35f;;
						 t.color = new float[] {0.0f,0.0f,0.0f,1f};
						 double ff=this.hour_format_label.val;
						
						 // The distance is shown with three decimals followed by km.
						 textManager.putText("hour_format_label", String.format("%.3f", ff)+"km");
					  }else{
						 this.hour_format_label = textManager.getObject("hour_format_label");
					 }
				      				 
				 }
				 
				 // bearing box (degrees)
				  wtext = texture_list.get("direction_back");
				 if(wtext!=null){
					 float hu = mScreenWidth *0.125f ;
					 hu = hu/mScreenHeight;
					 float wu = 0.125f ;
					 
					 // At x 0.86 with width 0.125 the box ends at 0.985, mirroring the 0.015 left
					 // margin of the distance box.
					 float newSize_w = 0.86f;
					 float newSize_h = 0.01f;
					 wtext.convertTextToTriangleInfo(newSize_w*mScreenWidth, newSize_h*mScreenHeight, wu*mScreenWidth, hu*mScreenHeight, wtext.s_x, wtext.s_y, wtext.s_w, wtext.s_h, wtext.color);
					 
					  t = lock_setting_label;
					  if(t!=null){
						 
						 double ff=this.lock_setting_label.val;						
						 String ye = String.format("%.2f", ff);					 
						 
						 t.visible = true;	
						 // The label ends at 0.9725; the degree sign placed at its right edge is
						 // 0.01 of the width, so it ends at 0.9825, just inside the box edge at
						 // 0.985.
						 t.x =  0.8725f;
						 t.y = 0.01f+(hu/2)-(hu*0.35f/2);
						 t.w = 0.1f;
						 t.h = hu*0.35f;;
						 t.color = new float[] {0.0f,0.0f,0.0f,1f};					
						 textManager.putText("lock_setting_label", ye);	
						 
						 
						 if(this.degree!=null){
							  float huyyy = this.lock_setting_label.y + (this.lock_setting_label.h * 0.55f);
							  float wuyyy = this.lock_setting_label.x + this.lock_setting_label.w ;
							   
							  newSize_w = wuyyy;
							  newSize_h = (mScreenWidth*0.01f)/mScreenHeight;	
							  this.degree.convertTextToTriangleInfo(newSize_w*mScreenWidth, huyyy*mScreenHeight, (mScreenWidth*0.01f), newSize_h*mScreenHeight, this.degree.s_x, this.degree.s_y, this.degree.s_w, this.degree.s_h, this.degree.color);
						 }else{
							 this.degree = texture_list.get("degree");
						 }
						 
					  }else{
						 this.lock_setting_label = textManager.getObject("lock_setting_label");
					 }		 
				 }
		 
				 
			}
				
			
			
				TextObject t = textManager.getObject("imp_date_desc");
				if(t!=null){
					
					 t.x = offset_x+(realSize_w*miscales)/2;
					 t.y = offset_y+0.45f*realSize_h;
					 t.w = realSize_w-realSize_w*miscales;
					 t.h = realSize_h -0.45f*realSize_h;
					 t.visible = true;
					 
					 t.x = 0.15f;
					 t.y = 0.005f;
					 t.w = 0.70f;
					 t.h = 0.04f;
					 
					 
					 // The hint is hidden when sync is true, but gps_always_on turns it back on
					 // just below.
					 if(sync ==true)
						 t.visible = false;
					 
					 
					 if(this.gps_always_on){
						 t.visible = true;
						 textManager.putText("imp_date_desc","Accuracy increase when you are on the move.");	
						 
					 }else{						 
						 textManager.putText("imp_date_desc","Please rotate the map to match your surrounding.");
					 }						 
    				 
				}
				 // Everything after this lookup, including day_label and the whole compass, is
				 // laid out only when textManager has an imp_date_date object.
				 t = textManager.getObject("imp_date_date");
				// this label is always hidden
				if(t!=null){
					
					 t.visible = false;
					 if(sync==false)t.visible = false;
					 
					 if(this.gps_always_on){						 
						 t.visible = false;
					 }
					 
					 t.x = 0.01f;					
					 t.y = 0.130f;
					 t.w = 0.30f;
					 t.h = 0.06f;
					 t.color = new float[] {1.0f,1.0f,1.0f,1f};					
					 String fff =  "Sensor bearing offset";
					 
					 textManager.putText("imp_date_date", fff);
					 
					 if(this.day_label!=null){
					
						 t = day_label;
						 t.x = 0.110f;
						 t.y = 0.013f;
						 t.w = 0.085f;	
						 t.h= 0.080f;
						 t.visible = false;
						 t.color = new float[] {1.0f,1.0f,1.0f,1f};						
						 if(sync==false)t.visible = false;
						 
						 
						 // With GPS on, day_label moves to a wider slot, and its text below reads
						 // like Accuracy: 12.3m instead of a bare one-decimal number.
						 if(this.gps_always_on){						 
							 t.visible = false;
							 t.x = 0.010f;
							 t.y = 0.056f;
							 t.w = 0.20f;
							 t.h= 0.045f;
							
						 }
						 
						 double f =this.day_label.val;
						 if(!this.gps_always_on)
							 textManager.putText("day_label", String.format("%.1f", f));
						 else
							 textManager.putText("day_label", "Accuracy: "+String.format("%.1f", f)+"m");
					 }else{
						 day_label = textManager.getObject("day_label");
					 }
					 
					 // compass dial and its needles, all rotating around the dial centre
					 if(this.compass!=null){
						 
						 
						 // The dial's side is (overall_scale+0.095)*wpix; hu and wu express it as
						 // height and width fractions so the dial is square, and matL centres it
						 // horizontally.
						 float coff = (float)(overall_scale+0.095f)*wpix/mScreenHeight;
						 
						 float hu =(coff);
						float matT=hu;
						 float wu = (float)(overall_scale+0.095f)*wpix/mScreenWidth;
						 float make_center=wu/2;
						 float matL=(float)0.5f-make_center;
						 float cr_x = matL;
						 float cr_y = (float)0.14f;
						 
						 
						 
						 this.compass.max_move_lapse = 1;
						 // Pivot at the dial centre: o_x = matL + wu/2 = 0.5 exactly, and o_y =
						 // 0.14 + hu/2; if overall_scale were 0.8 with wpix equal to the screen
						 // height, hu = 0.895 and o_y = 0.5875.
						 this.compass.o_x = matL+wu/2;
						 this.compass.o_y = hu/2+0.14f;
						 // When the compass's logged flag is set, each frame logs the dial
						 // geometry, the screen size and the pivot.
						 if(this.compass.logged){
							   Log.d("p.xw", "x:"+String.valueOf(matL)+" w:"+String.valueOf(wu));
							   Log.d("p.yh", "y:"+String.valueOf(0.14f)+" h:"+String.valueOf(hu));
							   Log.d("p.WH", "W:"+String.valueOf(mScreenWidth)+" H:"+String.valueOf(mScreenHeight));
							   
							   Log.d("p.oxy", "o_x:"+String.valueOf(this.compass.o_x)+" o_y:"+String.valueOf(this.compass.o_y));
							   
						 }
						 
						 float newSize_ww = wu;
						 float newSize_hh = hu;
						 compass.convertTextToTriangleInfo(cr_x*mScreenWidth, cr_y*mScreenHeight, newSize_ww*mScreenWidth, newSize_hh*mScreenHeight, compass.s_x, compass.s_y, compass.s_w, compass.s_h, compass.color);
						 
						 
						 // compass direction
						 if(this.compass_direction!=null ){
							
							 // The needle height is 0.375 of clock_scale in wpix units, and its
							 // width keeps the texture's s_ww/s_hh aspect; for clock_scale 0.74,
							 // scale = 0.2775.
							 float scale = clock_scale/2;
							 scale = scale - clock_scale/2*0.25f;
							 coff = (float)wpix*scale/mScreenHeight;						
							 hu =(coff);						
							 wu = (float)scale*(compass_direction.s_ww/compass_direction.s_hh)*wpix/mScreenWidth;
							 make_center=wu/2;
							 
							 // Its top sits 0.06 below the dial's half height, and 0.5 -
							 // make_center centres it horizontally.
							 matT = (float)(overall_scale+0.095f)*wpix/mScreenHeight;
							 matT = matT/2;
							 matT+=0.06f;
							 
			
							 
							 // Sharing the dial's origin makes the needle pivot about the dial
							 // centre rather than about its own rectangle.
							 this.compass_direction.o_x = this.compass.o_x;;
							  
							 this.compass_direction.max_move_lapse = 0.75f;
							 this.compass_direction.o_y = this.compass.o_y;
							 
							 newSize_ww = wu;
							 newSize_hh = hu;
							 compass_direction.convertTextToTriangleInfo((0.5f-make_center)*mScreenWidth, matT*mScreenHeight, newSize_ww*mScreenWidth, newSize_hh*mScreenHeight, compass_direction.s_x, compass_direction.s_y, compass_direction.s_w, compass_direction.s_h, compass_direction.color);
							 
							 // compass direction child, follows the direction angle
							 if(this.compass_direction_child!=null ){							
								 // The child is drawn at a width scale of 0.275 and a height of
								 // 0.3125 of clock_scale.
								 scale = clock_scale/2;
								 scale = scale- clock_scale/2*0.45f;								
								 hu = (float)wpix*(clock_scale/2-clock_scale/2*0.375f)/mScreenHeight;						
								 wu = (float)scale*(compass_direction_child.s_ww/compass_direction.s_hh)*wpix/mScreenWidth;
								 make_center=wu/2;
								 matT = (float)(overall_scale+0.095f)*wpix/mScreenHeight;
								 matT = matT/2;								 
								 matT+=0.042f;
								 
				
								 
								 this.compass_direction_child.o_x = this.compass.o_x;;
								  // Copying the angle every frame keeps the child turning together
								  // with compass_direction.
								  this.compass_direction_child.angle = this.compass_direction.angle;
								
								 this.compass_direction_child.o_y = this.compass.o_y;
								 
								 newSize_ww = wu;
								 newSize_hh = hu;							
								 compass_direction_child.convertTextToTriangleInfo((0.5f-make_center)*mScreenWidth, matT*mScreenHeight, newSize_ww*mScreenWidth, newSize_hh*mScreenHeight, compass_direction_child.s_x, compass_direction_child.s_y, compass_direction_child.s_w, compass_direction_child.s_h, compass_direction_child.color);
								 
								 // compass pointer
								 if(this.compass_pointer!=null ){							
									 // The pointer uses a width scale of 0.475 and a height of
									 // 0.4725 of clock_scale; its top, half the dial height plus
									 // 0.14, equals o_y, so it extends from the pivot.
									 scale = clock_scale/2;
									 scale = scale- clock_scale/2*0.05f;					
									 hu = (float)wpix*(clock_scale/2-clock_scale/2*0.055f)/mScreenHeight;						
									 wu = (float)scale*(compass_pointer.s_ww/compass_pointer.s_hh)*wpix/mScreenWidth;
									 make_center=wu/2;
									 matT = (float)(overall_scale+0.095f)*wpix/mScreenHeight;
									 matT = matT/2;								 
									 matT+=0.14f;
									 
					
									
									 // The pointer also takes compass_direction's angle, so all
									 // three needles turn as one.
									 this.compass_pointer.angle = this.compass_direction.angle;
									 this.compass_pointer.o_x = this.compass.o_x;
									
									 this.compass_pointer.o_y = this.compass.o_y;
									 
									 newSize_ww = wu;
									 newSize_hh = hu;							
									 compass_pointer.convertTextToTriangleInfo((0.5f-make_center)*mScreenWidth, matT*mScreenHeight, newSize_ww*mScreenWidth, newSize_hh*mScreenHeight, compass_pointer.s_x, compass_pointer.s_y, compass_pointer.s_w, compass_pointer.s_h, compass_pointer.color);

								 }else
									 this.compass_pointer = texture_list.get("compass_pointer");
								 
							 }else
								 this.compass_direction_child = texture_list.get("compass_direction_child");
							 
						 }else
							 this.compass_direction = texture_list.get("compass_direction");
						 
					 }else
						this.compass = texture_list.get("compass");
					 
				}
				
		}
		
	

}
