/*
 * Builds the vertex, color, texture-coordinate and index data for one textured, colored quad, and
 * animates it. The quad's rectangle, rotation angle, rotation origin and alpha move from stored
 * start values (xx, yy, ww, hh, animated_angle, o_xx, o_yy, alpha_color_value) toward the current
 * targets over max_move_lapse. convertTextToTriangleInfo sets the targets and builds the quad at
 * once. After that, update is called with the elapsed time and writes the quad into vecs, colors,
 * uvs and indices through AddCharRenderInformation. When a transition ends, the start values snap
 * to the targets, any pending visibility or inanimate change takes effect, and corePlugin is
 * notified.
 */
package com.bravivex.lib;

import android.graphics.PointF;
import android.util.Log;

public class TextureObject {
	
	public int texturenr;	
	public float mScreenWidth = 0;
	public float mScreenHeight = 0;
	
	public float x = 0;
	public float y = 0;
	public float w = 0;
	public float h = 0;
	
	public float aphavalue = 0;
	public float max_move_lapse = 0.5f; //half a secondo animation speed
	/**
	 * Starting at the maximum means no transition runs until a target differs from its start
	 * value.
	 */
	public float move_lapse = 0.5f;
	
	public float angle = 0f; 
	public float time_hold = 0;
	public float last_action = 0;
	
	public float s_x = 0; //start texture x coordinate
	public float s_y = 0; //start texture y coordinate
	/**
	 * Together with s_h, used in update as the right and bottom texture coordinates, not as sizes.
	 */
	public float s_w = 1.0f; //start texture width coordinate
	public float s_h = 1.0f; //start texture height coordinate
	
	/**
	 * Scaled by mScreenWidth and mScreenHeight in update, giving the pivot in screen units.
	 */
	public float o_x = 0.5f; //rotation factor x where 0.5 means center horizontal of the object 
	public float o_y = 0.5f; //rotation factor y where 0.5 means center vertical of the object 
	
	public float o_w = 0;
	public float o_h = 0;
	
	public float s_width = 100; //image width
	public float s_height = 100; //image height
	
	public int z_order = 0;
	
	public float s_ww = 0;
	public float s_hh = 0;
	public String id = "";
	
	public boolean visible = true;
	
	public int display_mode = 0;
	public boolean touch_filtered = false;
	public boolean prompted_texture = false;
	public int max_mode = 2;
	
	public boolean vert_mirror = false;
	public boolean horz_mirror = false;
	
	public float color[];
	public float[] color2 = null;
	
	/**
	 * Start values of the running transition; update blends from these toward x, y, w and h.
	 */
	public float xx = 0;
	public float yy = 0;
	public float ww = 0;
	public float hh = 0;
	
	public float o_xx = 0; //rotation factor x when animation is done
	public float o_yy = 0; //rotation factor y when animation is done

	/**
	 * Start alpha for color, and for color2 in the next field, blended toward the current color[3]
	 * and color2[3].
	 */
	public float alpha_color_value = 0;
	public float alpha_color_value2 = 0;
	
	
	/**
	 * Start angle of the rotation transition.
	 */
	public float animated_angle = 0f;
	
	/** Store the vertices here */ 	
	public float[] vecs;
	
	/** Store the indices here */
	public short[] indices;
	
	/** Store the uv coordinates here */
	public float[] uvs;
	
	/** Store the color coordinates here */
	public float[] colors;
	
	
	
	
	/**
	 * When false, update uses angle directly instead of blending from animated_angle.
	 */
	public boolean enabled_animate_angle = true;	
	public boolean go_invisible = false;
	private boolean go_visible = false;
	public boolean go_inanimate = false;
	public boolean origin_loc = true;
	/**
	 * When true, update writes its geometry to the debug log and turns this off once aphavalue is
	 * 0.
	 */
	public boolean logged = false;
	/**
	 * Set by the first convertTextToTriangleInfo call, which copies the targets into the start
	 * values.
	 */
	public boolean init = false;
	public float actual_len = 0;
	public boolean disable_animate = false;
	public boolean calc_when_invisible = false;
	public Object transitionObj = null;
	
	public CorePlugin corePlugin = null;
	
	/** The index position in the vertices array. */	
	
	private int index_indices;	
	private int index_uvs;	
	private int index_vecs;	
	private int index_colors;

	
	
	
	
	public void setVisible()
	{
		if (!go_visible)
		{
			this.move_lapse = 0f;
			visible = true;
			go_visible = true;
		}
	}
	
	/**
	 * Keeps the angle animating for the transition that starts now; update turns
	 * enabled_animate_angle off once that transition ends.
	 */
	public void setInanimate()
	{
		go_inanimate = true;
		enabled_animate_angle = true;
		this.move_lapse = 0f;
	}

	public void setInvisible()
	{
		if (!go_invisible)
		{
			this.move_lapse = 0f;
			go_invisible = true;
		}
	}
	
	public TextureObject(int texnum ,float ScreenWidth,float ScreenHeight ){
		
		this.mScreenWidth = ScreenWidth;
		this.mScreenHeight = ScreenHeight;
		this.texturenr= texnum;
		
		// room for a single quad: 4 vertices of x, y, z
		vecs = new float[30];
		
		// 16 of these entries are used per quad: four vertices times RGBA.
		colors = new float[40];
		
		uvs = new float[20]; 
		
		// Holds 10 entries, so only one six-index quad fits between cursor resets.
		indices = new short[10];
		
		
	}
	
	/**
	 * Sets the target geometry and texture coordinates, then builds the quad through update(0,
	 * 0f). On the first call the start values equal the targets and move_lapse is at its maximum,
	 * so the quad is drawn in place without animating. Later calls only move the targets, and the
	 * next update starts a transition toward them. color needs at least four entries, since
	 * color[3] is read as alpha.
	 */
	public void convertTextToTriangleInfo(
			float x, float y, 
			float w, float h, 
			float s_x, float s_y, 
			float s_w, float s_h, float[] color)
	{
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h; 
		this.s_x = s_x; 
		this.s_y = s_y; 
		this.s_w = s_w; 
		this.s_h = s_h; 
		this.alpha_color_value = alpha_color_value;
		this.alpha_color_value2 = alpha_color_value2;
		this.color = color;
		if (!init)
		{
			init = true;
			this.yy = y;
			this.xx = x;
			this.ww = w;
			this.hh = h;
			alpha_color_value = color[3];
			this.animated_angle = this.angle;
			this.o_xx = this.o_x;
			this.o_yy = this.o_y;
			
			aphavalue = 0;
			this.move_lapse = this.max_move_lapse;
		}
		
		this.update(0, 0f);
	} 
	
	/**
	 * Called once per frame with the elapsed seconds in lapse. now is only logged.
	 */
	public void update(long now, float lapse)
	{
		 
		index_vecs = 0;
		index_indices = 0;
		index_uvs = 0;
		index_colors = 0;
		 
		// When idle, any target that differs from its start value, including the alpha or the
		// angle, restarts the transition from 0.
		if (this.move_lapse >= this.max_move_lapse)
		{
			if ( (this.y != this.yy) || (this.x != this.xx )|| (this.w != this.ww || this.h != this.hh) || (alpha_color_value != this.color[3]) || (this.animated_angle != this.angle))
			{
				this.move_lapse = 0f;				 
			}
		}
		
		if (this.move_lapse < this.max_move_lapse)
		{	
			// aphavalue is the fraction done: with max_move_lapse 0.5 and lapse 0.1, it goes 0.2,
			// 0.4, 0.6, 0.8, and on the fifth frame move_lapse reaches 0.5 and the finish branch
			// runs.
			this.move_lapse += lapse; 
			aphavalue = this.move_lapse/this.max_move_lapse;
		}
		
		// On finish, or at once when disable_animate is set, the start values snap to the targets
		// and aphavalue is set to 0, so the quad below is drawn exactly at the targets.
		if ((this.move_lapse >= this.max_move_lapse) || this.disable_animate) 
		{
 
			this.move_lapse = this.max_move_lapse;
			// A pending hide wins over a pending show; both flags are cleared.
			if (this.go_invisible)
			{
				visible = false;
				go_invisible = false;
				if (go_visible)
				{
					go_visible = false;
				}
			}
			else if (go_visible)
			{
				visible = true;
				go_visible = false;
			}
			if (go_inanimate)
			{
				enabled_animate_angle = false;
				go_inanimate = false;
			}
			this.yy = y;
			this.xx = x;
			this.ww = w;
			this.hh = h;	
			this.alpha_color_value = color[3];
			if (this.color2 != null)
			{
				this.alpha_color_value2 = this.color2[3];
			}
			this.animated_angle = this.angle; 
			this.o_xx = this.o_x;
			this.o_yy = this.o_y;			
			aphavalue = 0;
			
			// Runs on every update that ends in this branch, including idle frames after a
			// transition, not only once.
			if (this.corePlugin != null)
			{
				this.corePlugin.onAnimationDone(this);
			}
			
		}
		
		
		float[] vec = new float[12];
		float[] uv = new float[8];
		
		// The pivot in screen units, blended between the old origin (o_xx, o_yy) and the new one
		// (o_x, o_y).
		float xorigin_factor = (aphavalue * this.o_x * this.mScreenWidth) + ((1 -aphavalue) * this.o_xx * this.mScreenWidth);
		float yorigin_factor = (aphavalue * this.o_y * this.mScreenHeight) + ((1 - aphavalue) * this.o_yy * this.mScreenHeight);
		
		
		
		// Corners are blended positions: one is (x, y+h), two is (x, y), three is (x+w, y) and
		// four is (x+w, y+h). For example, xx 0, x 100 and aphavalue 0.5 give an x of 50.
		PointF one = new PointF(
				(aphavalue*this.x) + (1 - aphavalue)*this.xx ,  
				(aphavalue * this.y) + (this.h * aphavalue) + (1 - aphavalue)*this.yy + (this.hh * (1 - aphavalue)));
		
		PointF two = new PointF( 
				(aphavalue*this.x) + (1 - aphavalue)*this.xx ,  
				(aphavalue * this.y) + (1 - aphavalue)*this.yy);
		
		PointF three = new PointF( 
				(aphavalue * this.x) + (this.w * aphavalue) + (1 - aphavalue)*this.xx + (this.ww * (1 - aphavalue)),  
				(aphavalue * this.y) + (1 - aphavalue)*this.yy );
		
		
		PointF four = new PointF( 
				(aphavalue*this.x) + (this.w * aphavalue) + (1 - aphavalue)*this.xx + (this.ww * (1 - aphavalue)),  
				(aphavalue * this.y) + (this.h * aphavalue) + (1 - aphavalue)*this.yy + (this.hh * (1 - aphavalue)));
		
		
		
		
		// Passed straight to Math.sin and Math.cos, so angle is in radians.
		float degree = (aphavalue * this.angle) + ((1 - aphavalue) * this.animated_angle);
		if (!enabled_animate_angle)
		{
			degree = this.angle;
		}
		
		
		
		float sin = (float)Math.sin(degree);
		float cos = (float)Math.cos(degree);	
		/*
		Rotation around the origin factor, which stays fixed while rotating:
		x = (CosValue * (p1x-x_origin_factor)) - (SinValue * (p1y-y_origin_factor)) + x_origin_factor;
		y = (SinValue * (p1x-x_origin_factor)) + (CosValue * (p1y-y_origin_factor)) + y_origin_factor;   */	
		 
		
		float temp_x = 0;
		float temp_y = 0;
		float temp_x2 = 0;
		float temp_y2 = 0;
		
		// Each corner is rotated about the blended pivot, using the formula in the comment above.
		temp_x = (cos * (one.x - xorigin_factor)) - (sin * (one.y - yorigin_factor)) + xorigin_factor;
		temp_y = (sin * (one.x - xorigin_factor)) + (cos * (one.y - yorigin_factor)) + yorigin_factor;
		one.x = temp_x;
		one.y = temp_y;


		temp_x2 = (cos * (two.x - xorigin_factor)) - (sin * (two.y - yorigin_factor)) + xorigin_factor;
		temp_y2 = (sin * (two.x - xorigin_factor)) + (cos * (two.y - yorigin_factor)) + yorigin_factor;
		two.x = temp_x2;
		two.y = temp_y2;
		
		
		temp_x = (cos * (three.x - xorigin_factor)) - (sin * (three.y - yorigin_factor)) + xorigin_factor;
		temp_y = (sin * (three.x - xorigin_factor)) + (cos * (three.y - yorigin_factor)) + yorigin_factor;
		three.x = temp_x;
		three.y = temp_y;
		
		
		temp_x = (cos * (four.x - xorigin_factor)) - (sin * (four.y - yorigin_factor)) + xorigin_factor;
		temp_y = (sin * (four.x - xorigin_factor)) + (cos * (four.y - yorigin_factor)) + yorigin_factor;
		four.x = temp_x;
		four.y = temp_y;
		
		
		if (logged)
		{
			Log.d("time", "now:" + now + " lapse:" + lapse*1000 );
			Log.d("angle", "angle:" + String.valueOf(this.angle) + " animated angle:" + String.valueOf(this.animated_angle));
			Log.d("cosin", "sin:" + String.valueOf(sin) + " cos:" + String.valueOf(cos));
			Log.d("origin", "xorigin_factor:" + String.valueOf(xorigin_factor) + " yorigin_factor:" + String.valueOf(yorigin_factor));
			Log.d("oxy", "x:" + String.valueOf(this.o_x) + " y:" + String.valueOf(this.o_y));
			Log.d("oxxyy", "y:" + String.valueOf(this.o_xx) + " h:" + String.valueOf(this.o_yy));
			Log.d("oxxyy", "s_height:" + String.valueOf(this.s_height) + " s_width:" + String.valueOf(this.s_width));
			
			Log.d("WH", "W:" + String.valueOf(mScreenWidth) + " H:" + String.valueOf(mScreenHeight));
			
			Log.d("xWyH", "xW:" + String.valueOf(this.x/this.mScreenWidth) + " yH:" + String.valueOf(this.y/this.mScreenHeight));
			Log.d("wWhH", "wW:" + String.valueOf(this.h/this.mScreenWidth) + " hH:" + String.valueOf(this.w/this.mScreenHeight));
			
			Log.d("xw", "x:" + String.valueOf(this.x) + " w:" + String.valueOf(this.w));
			Log.d("yh", "y:" + String.valueOf(this.y) + " h:" + String.valueOf(this.h));
			Log.d("one", "x:" + String.valueOf(one.x) + " y:" + String.valueOf(one.y));
			Log.d("two", "x:" + String.valueOf(two.x) + " y:" + String.valueOf(two.y));
			Log.d("three", "x:" + String.valueOf(three.x) + " y:" + String.valueOf(three.y));
			Log.d("four", "x:" + String.valueOf(four.x) + " y:" + String.valueOf(four.y));
			
			
			if (this.aphavalue == 0)
			{
				logged = false;
			}
		}
		
		// Every vertex gets the same depth, 0.99.
		float z_now = 1 - 0.01f;
		
		// Changing the corner order while keeping the texture coordinates fixed flips the image.
		// horz_mirror is checked first, so when both flags are set only it applies.
		if (this.horz_mirror)
		{
			vec[0] = two.x;
			vec[1] = two.y;
			vec[2] = z_now;
			vec[3] = one.x;
			vec[4] = one.y;
			vec[5] = z_now;
			vec[6] = four.x;
			vec[7] = four.y;
			vec[8] = z_now;
			vec[9] = three.x;
			vec[10] = three.y;
			vec[11] = z_now;
		}
		else if (this.vert_mirror)
		{
			vec[0] = four.x;
			vec[1] = four.y;
			vec[2] = z_now;
			vec[3] = three.x;
			vec[4] = three.y;
			vec[5] = z_now;
			vec[6] = two.x;
			vec[7] = two.y;
			vec[8] = z_now;
			vec[9] = one.x;
			vec[10] = one.y;
			vec[11] = z_now;
		}
		else
		{
			vec[0] = one.x;
			vec[1] = one.y;
			vec[2] = z_now;
			vec[3] = two.x;
			vec[4] = two.y;
			vec[5] = z_now;
			vec[6] = three.x;
			vec[7] = three.y;
			vec[8] = z_now;
			vec[9] = four.x;
			vec[10] = four.y;
			vec[11] = z_now;
		}
  
		
		// color2, if set, colors only the third vertex; the other three always use color.
		float[] over = color;
		if (color2 != null)
		{
			over = color2;
		}
		
		 
		// Alpha is blended like the geometry, from the stored start alpha to color[3].
		float top_color = (aphavalue * this.color[3]) + (1 - aphavalue)*this.alpha_color_value;
		float bottom_color = top_color;
		if (this.color2 != null)
		{
			bottom_color = (aphavalue * this.color2[3]) + (1 - aphavalue)*this.alpha_color_value2;
		}
		
		float[] use_color = {
				this.color[0], this.color[1], this.color[2], top_color, //r g b a
				this.color[0], this.color[1], this.color[2], top_color, //r g b a
				over[0], over[1], over[2], bottom_color, //r g b a
				this.color[0], this.color[1], this.color[2], top_color}; //r g b a
		
		
		// Vertex 0 gets (s_x, s_y), 1 gets (s_x, s_h), 2 gets (s_w, s_h) and 3 gets (s_w, s_y),
		// matching the order written into vec.
		float[] uv_texture = new float[]{ 
				s_x, s_y,
				s_x, s_h,
				s_w, s_h,
				s_w, s_y
		};
		
		
		
		// Two triangles, 0-1-2 and 0-2-3, cover the quad.
		short[] short_ind = { 0, 1, 2, 0, 2, 3 };
		
		AddCharRenderInformation(vec, use_color, uv_texture, short_ind);
		
	}
	
	
	/**
	 * Appends one quad's data at the current cursors. Indices are shifted by the number of
	 * vertices already written (index_vecs / 3), so a second quad would use indices 4 to 7. The
	 * buffer sizes set in the constructor cap how much fits; writing past them throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void AddCharRenderInformation(float[] vec, float[] cs, float[] uv, short[] indi)
	{
		short offset = (short)(index_vecs/3);
		short cur_indi = 0;
		
		int dens = 0;
		// dens and k always step together, so each loop copies the whole source array in order.
		for (int k=0; dens < vec.length; dens++, k++)
		{
			vecs[index_vecs] = vec[k];			
			index_vecs += 1;
		}
		dens = 0;
		for (int k=0; dens < cs.length; dens++, k++)
		{
			colors[index_colors] = cs[k];
			index_colors += 1;
		}
		
		dens = 0;
		for (int k=0; dens < uv.length; dens++, k++)
		{
			uvs[index_uvs] = uv[k];
			index_uvs += 1;
		}
		
		for (int k=0; k < indi.length; k++)
		{
			cur_indi = indi[k];
			cur_indi += offset;
			indices[index_indices] = cur_indi;
			index_indices += 1;
		}
		
		
	}
	
}
