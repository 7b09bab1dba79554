/*
 * Shows a photo inside a centred crop frame on the GL renderer, lets the user drag and pinch it,
 * and captures the framed area as a bitmap. init_texture registers the photo, an optional
 * transparent backdrop, four translucent border bands and two hidden touch markers. child_update
 * then places them on each update from the shared fields xstart, ystart, scale and oldscale.
 * displacement and zoom write those fields from gestures under _mutex, and mode_none folds a
 * finished pinch into oldscale. takeScreenshot reads back only the frame rectangle.
 */
package com.ixremex.lib;

import android.content.Context;
import android.graphics.Bitmap;

import com.bravivex.lib.BitmapTexture;
import com.bravivex.lib.GLRenderer;
import com.bravivex.lib.TextureObject;

import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class GLCropResize extends GLRenderer { 
	String filename = "";
	/**
	 * scale is the factor of the pinch in progress and oldscale the product of earlier pinches, so
	 * the photo's drawn size is scale * oldscale * its source size. xstart and ystart hold the
	 * photo's lower-left corner in screen pixels, with y growing upward.
	 */
	float scale = 1.0f, xstart = 0.0f, ystart = 0.0f, oldscale = 1.0f;
	/**
	 * width_ratio is the frame width as a fraction of the screen width and aspect_ratio is frame
	 * width over height. min_width_ratio scales that frame down to the smaller area the photo is
	 * pushed or stretched to cover.
	 */
	public float min_width_ratio = 1.0f, width_ratio = 0.9f, aspect_ratio = 1.0f;
    /**
     * Finger positions last passed to zoom; child_update draws the start and end markers there.
     */
    protected float xpos0 = 0.0f, ypos0 = 0.0f, xpos1 = 0.0f, ypos1 = 0.0f;
    protected boolean first_loc = false, scale_set = false;
    
	/**
	 * crop_file adds the transparent backdrop in init_texture, and resize_only makes the four
	 * border bands fully transparent in child_update.
	 */
	public boolean crop_file = false, resize_only = false;

	@Override
	protected void init_texture() {
		// The photo is loaded from filename rather than from a resource. Its ID "image" is the key
		// child_update looks up, and its w and h are recomputed there from its source size.
		BitmapTexture background_texture = new BitmapTexture(null, filename);
        
        background_texture.x = 0.0f;
        background_texture.y = 0.0f;
        
        background_texture.color = new float[] { 1.0f, 1.0f, 1.0f, 1.0f };
        background_texture.mode = 5;
        background_texture.texture_index = 0;
        background_texture.z_order = 1;
        background_texture.visible = true;
        background_texture.ServiceID = "image";
        background_texture.resource_file = false;
        background_texture.touch_filtered = true;
        bitmap_list.add(background_texture);
        
        // The backdrop gets z_order 0 against the photo's 1, and its ID "backgnd" is never looked
        // up in this class.
        if (crop_file) {
	        BitmapTexture transparent_texture = new BitmapTexture(null, "");
	        
	        transparent_texture.x = 0.0f;
	        transparent_texture.y = 0.0f;
	        transparent_texture.w = 1.0f;
	        transparent_texture.h = 1.0f;
	        
	        transparent_texture.s_x = 0.0f;
	        transparent_texture.s_y = 0.0f;
	        transparent_texture.s_w = 400.0f;
	        transparent_texture.s_h = 400.0f;
	        
	        transparent_texture.color = new float[] { 1.0f, 1.0f, 1.0f, 1.0f };
	        transparent_texture.mode = 5;
	        transparent_texture.texture_index = 0;
	        transparent_texture.z_order = 0;
	        transparent_texture.visible = true;
	        transparent_texture.filename = "transparent_square";
	        transparent_texture.ServiceID = "backgnd";
	        transparent_texture.resource_file = true;
	        transparent_texture.touch_filtered = false;
	        bitmap_list.add(transparent_texture);
        }
        
        // The four border bands share one source rectangle and a 0.35 alpha and differ only in ID.
        // child_update overwrites their 1.0 positions and sizes with screen-based values.
        BitmapTexture top_border_texture = new BitmapTexture(null, "");
        
        top_border_texture.s_x = 12.0f;
        top_border_texture.s_y = 15.0f;
        top_border_texture.s_w = 231.0f;
        top_border_texture.s_h = 90.0f;
        top_border_texture.color = new float[] { 1.0f, 1.0f, 1.0f, 0.35f };
		top_border_texture.mode = 3;
		top_border_texture.x = 0.0f;
		top_border_texture.y = 0.0f;
        top_border_texture.w = 1.0f;
        top_border_texture.h = 1.0f;
		top_border_texture.texture_index = 0;
        top_border_texture.z_order = 2;
        top_border_texture.visible = true;
        top_border_texture.ServiceID = "top_border";
        top_border_texture.touch_filtered = false;
        bitmap_list.add(top_border_texture);
        
        // The start and end markers share a source rectangle and differ only in tint (red and
        // green). They start hidden until zoom shows them.
        BitmapTexture start_texture = new BitmapTexture(null, "");
        
        start_texture.s_x = 23.0f;
        start_texture.s_y = 129.0f;
        start_texture.s_w = 205.0f;
        start_texture.s_h = 192.0f;
        start_texture.color = new float[] { 1.0f, 0.0f, 0.0f, 1.0f };
		start_texture.mode = 3;
		start_texture.texture_index = 0;
        start_texture.z_order = 2;
        start_texture.visible = false;
        start_texture.ServiceID = "start";
        start_texture.touch_filtered = false;
        bitmap_list.add(start_texture);
        
        BitmapTexture end_texture = new BitmapTexture(null, "");
        
        end_texture.s_x = 23.0f;
        end_texture.s_y = 129.0f;
        end_texture.s_w = 205.0f;
        end_texture.s_h = 192.0f;
        end_texture.color = new float[] { 0.0f, 1.0f, 0.0f, 1.0f };
		end_texture.mode = 3;
		end_texture.texture_index = 0;
        end_texture.z_order = 2;
        end_texture.visible = false;
        end_texture.ServiceID = "end";
        end_texture.touch_filtered = false;
        bitmap_list.add(end_texture);
        
        BitmapTexture bottom_border_texture = new BitmapTexture(null, "");
        
        bottom_border_texture.s_x = 12.0f;
        bottom_border_texture.s_y = 15.0f;
        bottom_border_texture.s_w = 231.0f;
        bottom_border_texture.s_h = 90.0f;
        bottom_border_texture.color = new float[] { 1.0f, 1.0f, 1.0f, 0.35f };
		bottom_border_texture.mode = 3;
		bottom_border_texture.x = 0.0f;
		bottom_border_texture.y = 0.0f;
        bottom_border_texture.w = 1.0f;
        bottom_border_texture.h = 1.0f;
		bottom_border_texture.texture_index = 0;
        bottom_border_texture.z_order = 2;
        bottom_border_texture.visible = true;
        bottom_border_texture.ServiceID = "bottom_border";
        bottom_border_texture.touch_filtered = false;
        bitmap_list.add(bottom_border_texture);
        
        BitmapTexture left_border_texture = new BitmapTexture(null, "");
        
        left_border_texture.s_x = 12.0f;
        left_border_texture.s_y = 15.0f;
        left_border_texture.s_w = 231.0f;
        left_border_texture.s_h = 90.0f;
        left_border_texture.color = new float[] { 1.0f, 1.0f, 1.0f, 0.35f };
		left_border_texture.mode = 3;
		left_border_texture.x = 0.0f;
		left_border_texture.y = 0.0f;
        left_border_texture.w = 1.0f;
        left_border_texture.h = 1.0f;
		left_border_texture.texture_index = 0;
		left_border_texture.z_order = 2;
        left_border_texture.visible = true;
        left_border_texture.ServiceID = "left_border";
        left_border_texture.touch_filtered = false;
        bitmap_list.add(left_border_texture);
        
        BitmapTexture right_border_texture = new BitmapTexture(null, "");
        
        right_border_texture.s_x = 12.0f;
        right_border_texture.s_y = 15.0f;
        right_border_texture.s_w = 231.0f;
        right_border_texture.s_h = 90.0f;
        right_border_texture.color = new float[] { 1.0f, 1.0f, 1.0f, 0.35f };
		right_border_texture.mode = 3;
		right_border_texture.x = 0.0f;
		right_border_texture.y = 0.0f;
        right_border_texture.w = 1.0f;
        right_border_texture.h = 1.0f;
		right_border_texture.texture_index = 0;
		right_border_texture.z_order = 2;
        right_border_texture.visible = true;
        right_border_texture.ServiceID = "right_border";
        right_border_texture.touch_filtered = false;
        bitmap_list.add(right_border_texture);
	}
	
	/**
	 * Only stores settings; init_texture reads filename and crop_file later to build the sprites.
	 */
	public GLCropResize(Context context, String filename, boolean crop_file) {
		super(context);
		this.filename = filename;
		this.crop_file = crop_file;
	}

	@Override
	protected void reset_param() {

	}

	@Override
	protected void child_update(long currentTime, long elapsed_ms) {
        // Example: a 1000x1600 screen with width_ratio 0.9, min_width_ratio 1 and aspect_ratio 1
        // gives a 900x900 frame. That leaves border bands 50 wide at the sides and 350 high above
        // and below, and the minimum area equals the frame.
        float draw_area_width = width_ratio * mScreenWidth;
        float min_draw_area_width = min_width_ratio * draw_area_width;
        float draw_area_height = draw_area_width / aspect_ratio; 
        float min_draw_area_height = min_draw_area_width / aspect_ratio;
        float draw_area_border_height = (mScreenHeight - draw_area_height) / 2.0f;
        float min_draw_area_border_height = (mScreenHeight - min_draw_area_height) / 2.0f;
        float draw_area_border_width = (mScreenWidth - draw_area_width) / 2.0f;
        float min_draw_area_border_width = (mScreenWidth - min_draw_area_width) / 2.0f;

		TextureObject photo = (TextureObject) sceneSprite.texture_list.get("image");
        if (photo != null) {
        	// Capping xstart and ystart keeps the photo's left and bottom edges at or outside the
        	// minimum area, so dragging can never open a gap on those sides.
        	if (xstart > min_draw_area_border_width) {
        		xstart = min_draw_area_border_width;
        	}
        	if (ystart > min_draw_area_border_height) {
        		ystart = min_draw_area_border_height;
        	}
        	photo.x = xstart;
        	photo.y = ystart;

        	// The size comes from the current pinch factor times the accumulated one, so the photo
        	// follows the fingers live before mode_none folds the factor in.
        	photo.w = scale * oldscale * photo.s_width;
        	photo.h = scale * oldscale * photo.s_height;
        	// first_loc only records whether the inherited gesture mode equals 2 on this update.
        	if (mode == 2) {
        		first_loc = true;
        	}
        	else {
        		first_loc = false;
        	}
            if ((photo.x + photo.w) < (min_draw_area_border_width + min_draw_area_width)) {
            	// Shifts the photo right one pixel at a time while its left edge is still left of
            	// the minimum area, stopping once the right edge reaches that area. xstart is kept
            	// in step so the shift persists.
            	while ((photo.x < (min_draw_area_border_width)) && ((photo.x + photo.w) < (min_draw_area_border_width + min_draw_area_width))) {
            		photo.x++;
            		xstart = photo.x;
            	}
            	// still short of the minimum area: stretch the image to reach its right edge
            	if ((photo.x + photo.w) < (min_draw_area_border_width + min_draw_area_width)) {
            		// With the example numbers, an 800-wide source at x 50 and scale * oldscale 1
            		// ends at 850, short of 950. scale becomes (900 + 50 - 50) / 800 = 1.125, so w
            		// becomes 900. The new scale stays in the field and is used on later updates.
            		scale = ((min_draw_area_width + min_draw_area_border_width - photo.x)/(oldscale * photo.s_width));
            		photo.w = (scale * oldscale * photo.s_width);
            	}
            }
            // If the photo's top edge falls below the top of the minimum area (1250 in the
            // example), the photo is moved up so the two tops meet. The photo is never stretched
            // vertically.
            if ((photo.y + photo.h) < (mScreenHeight - min_draw_area_border_height)) {
            	photo.y = mScreenHeight - min_draw_area_border_height - photo.h;
            	ystart = photo.y;
            }
        }
        
        TextureObject start = (TextureObject)sceneSprite.texture_list.get("start"); 
        if (start != null)
        {
        	// The marker's y is mScreenHeight minus the stored position, flipping it onto the same
        	// bottom-up axis the borders and photo use. The 45-pixel size is fixed.
        	start.x = xpos0;
        	start.w = 45.0f;
        	start.y = mScreenHeight - ypos0;
        	start.h = 45.0f;
        	
        }
        
        TextureObject end = (TextureObject)sceneSprite.texture_list.get("end"); 
        if (end != null)
        {
        	end.x = xpos1;
        	end.w = 45.0f;
        	end.y = mScreenHeight - ypos1;
        	end.h = 45.0f;
        }
        
        TextureObject top_border = (TextureObject) sceneSprite.texture_list.get("top_border");
        if (top_border != null) {
        	top_border.x = 0.0f;
        	top_border.w = mScreenWidth;
        	// The top band runs from the frame's top edge to the top of the screen, across the
        	// full width.
        	top_border.y = mScreenHeight - draw_area_border_height;
        	top_border.h = draw_area_border_height;
        	
        	// Zeroing alpha hides the band but keeps it in the scene. It changes the band's own
        	// colour array, so the band stays transparent even if resize_only is later cleared.
        	if (resize_only) {
        		top_border.color[3] = 0.0f;
        	}
        }
        
        TextureObject bottom_border = (TextureObject)sceneSprite.texture_list.get("bottom_border"); 
        if (bottom_border != null)
        {
        	bottom_border.x = 0.0f;
        	bottom_border.w = mScreenWidth;
        	bottom_border.y = 0.0f;
        	bottom_border.h = draw_area_border_height;
        	
        	if (resize_only) {
        		bottom_border.color[3] = 0.0f;
        	}
        }
        
        TextureObject left_border = (TextureObject)sceneSprite.texture_list.get("left_border"); 
        if (left_border != null)
        {
        	left_border.x = 0.0f;
        	left_border.w = draw_area_border_width;
        	// The side bands fill only the height between the top and bottom bands, so the four
        	// bands do not overlap.
        	left_border.y = draw_area_border_height;
        	left_border.h = mScreenHeight - 2.0f * draw_area_border_height;
        	
        	if (resize_only) {
        		left_border.color[3] = 0.0f;
        	}
        }
        
        TextureObject right_border = (TextureObject)sceneSprite.texture_list.get("right_border"); 
        if (right_border != null)
        {
        	// Starts at the frame's right edge; with the example numbers that is 50 + 900 = 950,
        	// and it is 50 wide.
        	right_border.x = draw_area_border_width + draw_area_width;
        	right_border.w = draw_area_border_width;
        	right_border.y = draw_area_border_height;
        	right_border.h = mScreenHeight - 2.0f * draw_area_border_height;
        	
        	if (resize_only) {
        		right_border.color[3] = 0.0f;
        	}
        }
	}

	@Override
	protected void displacement(float xs, float ys) {
		// The mutex guards the position fields against concurrent updates from the rendering
		// thread.
		_mutex.lock();
		xstart += xs; 
		// ys is subtracted because the photo's y axis grows upward, so the drag's vertical
		// component is applied in the opposite sense to xs.
		ystart -= ys;
    	_mutex.unlock();
	}

	@Override
	public void reloadsettings() { 
	}

	@Override
	protected Bitmap takeScreenshot(GL10 mGL) {
		// Reads exactly the frame rectangle that child_update computes. With a 1000-pixel-wide
		// screen and width_ratio 0.9 it is 900 wide starting at x 50; with aspect_ratio 1 it is
		// 900 high, centred vertically.
		int x = (int)((mScreenWidth - (width_ratio * mScreenWidth))/2.0f);
        int dwidth = (int)(width_ratio * mScreenWidth);
        int dheight = (int)(dwidth/aspect_ratio);

        IntBuffer intBuffer2 = IntBuffer.allocate(dwidth*dheight);
        IntBuffer bitmapSource = IntBuffer.allocate(dwidth*dheight);

        mGL.glReadPixels(x, (int)((mScreenHeight - dheight)/2.0f), dwidth, dheight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, intBuffer2);
        // GL rows start at the bottom; flip them vertically for the bitmap
        int offset1, offset2;
        for (int i = 0; i < dheight; i++) {
            for (int j = 0; j < dwidth; j++) {
                offset1 = i * dwidth + j;
                // Row i of the GL read lands on row dheight - 1 - i. For example, row 0 becomes
                // the last row of the bitmap.
                offset2 = (dheight - i - 1) * dwidth + j;
                bitmapSource.put(offset2, intBuffer2.get(offset1));
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(dwidth, dheight, Bitmap.Config.ARGB_8888);
        // The bitmap size matches the buffer, so the whole dwidth * dheight pixel array is copied.
        bitmap.copyPixelsFromBuffer(bitmapSource);
        return bitmap;
	}
	
	@Override
	public void onPause() {
	}

	@Override
	protected void mode_none(int mode) {
        _mutex.lock();
    	// When a pinch ends (mode 2 after a zoom), the pinch factor is multiplied into oldscale
    	// and scale resets to 1. Example: an oldscale of 2 after a 1.5 pinch becomes 3, and the
    	// next pinch scales from that size. Without this the photo would snap back to its old
    	// size.
    	if ((mode == 2) && scale_set){
    		scale_set = false;
    		oldscale *= scale;
    		scale = 1.0f;
    	}
        
        TextureObject start = (TextureObject)sceneSprite.texture_list.get("start"); 
        if (start != null)
        {
        	// The markers are shown only while fingers are down.
        	start.setInvisible();
        }
        
        TextureObject end = (TextureObject)sceneSprite.texture_list.get("end"); 
        if (end != null)
        {
        	end.setInvisible();
        }
        _mutex.unlock();
	}

	@Override
	protected void zoom(float zoom, float xpos0i, float ypos0i, float xpos1i, float ypos1i) {
		_mutex.lock();
		// scale_set tells mode_none that a pinch really changed scale before it is folded into
		// oldscale. zoom is treated as the absolute factor for the current pinch and replaces
		// scale rather than multiplying it.
		scale_set = true;
    	scale = zoom;
    	xpos0 = xpos0i;
    	ypos0 = ypos0i;
    	xpos1 = xpos1i;
    	ypos1 = ypos1i;
    	
        TextureObject start = (TextureObject)sceneSprite.texture_list.get("start"); 
        if (start != null)
        {
        	start.setVisible();
        }
        
        TextureObject end = (TextureObject)sceneSprite.texture_list.get("end"); 
        if (end != null)
        {
        	end.setVisible();
        } 
        _mutex.unlock();
    }

}
