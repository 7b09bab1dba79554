/*
 * Renders a set of textured quads with OpenGL ES 2.0, keyed by service id and layered by z_order,
 * with TextManager text layers between them. PrepareDraw creates or refreshes a TextureObject from
 * a BitmapTexture and turns its normalized rectangle into pixels. Draw then walks the whole map
 * once per z band, calling update on each object and, if it is visible, innerDraw. innerDraw
 * uploads the object's arrays into new direct buffers and issues one indexed triangle draw with
 * the riGraphicTools.sp_Text program. All GLES20 calls need a current GL context, so Draw belongs
 * on the GL thread.
 */
package com.bravivex.lib;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SceneSprite {
	private FloatBuffer vertexBuffer;
	private ShortBuffer drawListBuffer;
	private FloatBuffer textureBuffer;
	private FloatBuffer colorBuffer; 

    /**
     * Maps a service id to its TextureObject. Within one z band, objects are drawn in HashMap
     * iteration order, which is not defined.
     */
    public Map<String, TextureObject> texture_list = Collections.synchronizedMap(new HashMap<String, TextureObject>());  

	/**
	 * PrepareDraw multiplies normalized coordinates by these values: x 0.5 with width 320 gives
	 * 160 pixels.
	 */
	public float mScreenWidth = 320;
	public float mScreenHeight = 320;
	/**
	 * Only stored and returned by the accessors below.
	 */
	private float uniformscale;

	Calendar c = Calendar.getInstance();


    /**
     * On the first call for an id, it creates the object with the current screen size. Every call
     * then copies the display attributes again and resets move_lapse to 0, so a refreshed sprite
     * restarts its movement. The pixel rectangle, w1..h2 and the colour go to
     * convertTextToTriangleInfo, which rebuilds the geometry.
     */
    public void PrepareDraw(int texturenr, BitmapTexture atexture,float w1,float h1,float w2,float h2)  {
    	TextureObject texobj = (TextureObject)texture_list.get(atexture.ServiceID);
    	if(texobj==null) {	
    		texobj = new TextureObject(texturenr,mScreenWidth,mScreenHeight);
    		texobj.id = atexture.ServiceID;
        	texture_list.put(texobj.id, texobj);
    	}

    	texobj.texturenr = texturenr;
    	texobj.touch_filtered = atexture.touch_filtered;
    	texobj.z_order = atexture.z_order;
    	texobj.o_x = atexture.o_x; 
    	texobj.actual_len = atexture.actual_len; 
    	texobj.o_y = atexture.o_y; 
    	texobj.s_ww = atexture.s_w; 
    	texobj.s_hh = atexture.s_h; 
    	texobj.angle = atexture.angle;
		texobj.display_mode = atexture.display_mode;  
		texobj.visible = atexture.visible ;
		texobj.max_mode = atexture.max_mode ;
		texobj.horz_mirror = atexture.horz_mirror; 
		texobj.vert_mirror = atexture.vert_mirror; 
		texobj.color2 = atexture.color2 ; 
		texobj.s_width = atexture.s_width;
		texobj.s_height = atexture.s_height;
		texobj.move_lapse = 0;

		texobj.convertTextToTriangleInfo( atexture.x * mScreenWidth,atexture.y *mScreenHeight,atexture.w * mScreenWidth,atexture.h *mScreenHeight,w1,h1,w2,h2,atexture.color);
    	texobj.prompted_texture = atexture.prompted_texture;

		// Cleared after every refresh, once the geometry has been rebuilt.
		texobj.init = false;

    }
    /**
     * Builds new direct buffers on each call: 4 bytes per float and 2 per short index. Native byte
     * order is required for GL to read them correctly.
     */
    private void innerDraw(float[] m, TextureObject texobj) {		

		GLES20.glUseProgram(riGraphicTools.sp_Text);
		
		ByteBuffer vbb = ByteBuffer.allocateDirect( texobj.vecs.length * 4);
		vbb.order(ByteOrder.nativeOrder());
		vertexBuffer = vbb.asFloatBuffer();
		// Rewinding to position 0 lets GL read from the first element. The cast binds the call to
		// Buffer.position(int), which every runtime has.
		vertexBuffer.put(texobj.vecs);
		((Buffer) vertexBuffer).position(0);

		ByteBuffer cbb = ByteBuffer.allocateDirect(texobj.colors.length * 4);
		cbb.order(ByteOrder.nativeOrder());
		colorBuffer = cbb.asFloatBuffer();
		colorBuffer.put(texobj.colors);
		((Buffer) colorBuffer).position(0);

		ByteBuffer texturevbb = ByteBuffer.allocateDirect(texobj.uvs.length * 4);
		texturevbb.order(ByteOrder.nativeOrder());
		textureBuffer = texturevbb.asFloatBuffer();
		textureBuffer.put(texobj.uvs);
		((Buffer) textureBuffer).position(0);

		ByteBuffer dlb = ByteBuffer.allocateDirect(texobj.indices.length * 2);
		dlb.order(ByteOrder.nativeOrder());
		drawListBuffer = dlb.asShortBuffer();
		drawListBuffer.put(texobj.indices);
		((Buffer) drawListBuffer).position(0);
		
		int mPositionHandle = GLES20.glGetAttribLocation(riGraphicTools.sp_Text, "vPosition");
		GLES20.glEnableVertexAttribArray(mPositionHandle);
		// Three floats per vertex, so vecs holds 3n values for n vertices, uvs 2n and colors 4n,
		// matching the sizes given here.
		GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);

		int mTexCoordHandle = GLES20.glGetAttribLocation(riGraphicTools.sp_Text, "a_texCoord");
		GLES20.glVertexAttribPointer(mTexCoordHandle, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
		
		GLES20.glEnableVertexAttribArray(mPositionHandle);
		GLES20.glEnableVertexAttribArray(mTexCoordHandle);
		int	mColorHandle = GLES20.glGetAttribLocation(riGraphicTools.sp_Text, "a_Color");
		GLES20.glEnableVertexAttribArray(mColorHandle);
		// Prepare the vertex color data
		GLES20.glVertexAttribPointer(mColorHandle, 4, GLES20.GL_FLOAT, false,
				0, colorBuffer);

		int mtrxhandle = GLES20.glGetUniformLocation(riGraphicTools.sp_Text, "uMVPMatrix");
		GLES20.glUniformMatrix4fv(mtrxhandle, 1, false, m, 0);
		
		final int samplerLocation = GLES20.glGetUniformLocation(riGraphicTools.sp_Text, "s_texture");
		// The sampler takes a texture unit index, so texturenr must be the unit the texture is
		// bound to.
		GLES20.glUniform1i(samplerLocation,texobj.texturenr);
			
		// GL_UNSIGNED_SHORT indices limit a single object to vertices 0 through 65535.
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, texobj.indices.length,	GLES20.GL_UNSIGNED_SHORT, drawListBuffer);
			
		// Disabling the arrays keeps them from staying enabled into the next draw call.
		GLES20.glDisableVertexAttribArray(mPositionHandle);
		GLES20.glDisableVertexAttribArray(mTexCoordHandle);
		GLES20.glDisableVertexAttribArray(mColorHandle);
    }

    /**
     * Restarts movement, by setting move_lapse to 0, for every object whose prompted_texture
     * equals the argument and leaves the others alone.
     */
    public void ResetPosition( boolean prompted ) {
    	Set set1 = texture_list.keySet(); 
        Iterator iter = set1.iterator();    
        while(iter.hasNext()) {     
          String key = (String)iter.next();  
          TextureObject texobj = (TextureObject)texture_list.get(key);    

          if(texobj.prompted_texture == prompted )  {
        	  texobj.move_lapse  = 0;
          }   
        }   
    }
	/**
	 * Returns null when the source id is unknown. Otherwise it creates the target, or reuses one
	 * with that id, and copies the source's placement, size, z order and colours. It forces
	 * visible on, mirroring off, touch filtering off and animation off, and starts move_lapse at
	 * the source's max_move_lapse.
	 */
	public TextureObject replicate_texture( String source_srvid, String target_srvid ) {
    	TextureObject source_texobj = (TextureObject)texture_list.get(source_srvid);
    	if(source_texobj == null) {
    		return null;
    	}
    	TextureObject target_texobj = (TextureObject)texture_list.get(target_srvid);
    	if(target_texobj==null) {	
    		target_texobj = new TextureObject(source_texobj.texturenr, source_texobj.mScreenWidth, source_texobj.mScreenHeight);
    		target_texobj.id = target_srvid;
    		texture_list.put(target_texobj.id, target_texobj);
    	}

    	target_texobj.texturenr = source_texobj.texturenr;
    	target_texobj.touch_filtered = false;
    	target_texobj.z_order = source_texobj.z_order;
    	target_texobj.s_x = source_texobj.s_x; 
    	target_texobj.s_y = source_texobj.s_y; 
    	target_texobj.s_w = source_texobj.s_w; 
    	target_texobj.s_h = source_texobj.s_h; 
    	target_texobj.enabled_animate_angle = false; 
    	target_texobj.mScreenHeight = source_texobj.mScreenHeight;
    	target_texobj.mScreenWidth = source_texobj.mScreenWidth;


		target_texobj.visible = true;
		target_texobj.horz_mirror = false; 
		target_texobj.vert_mirror = false; 
		target_texobj.color2 = source_texobj.color2 ; 
		target_texobj.s_width = source_texobj.s_width;
		target_texobj.s_height = source_texobj.s_height;
		target_texobj.move_lapse = source_texobj.max_move_lapse;

		target_texobj.color = source_texobj.color;
    	target_texobj.disable_animate = true;
    	return target_texobj;
    }
	
	/**
	 * startTime is read as milliseconds: 2500 gives move_step 2.5. Bands are drawn from bottom to
	 * top: z <= -5, -4, -3, then text -2, sprites -2, text -1, sprites -1, and so on up to sprites
	 * 6, text 7, sprites with z > 6, and text 8 on top. Each text layer k is therefore drawn under
	 * the sprites of the same z.
	 */
	public void Draw(float[] m,long fr, long  startTime, boolean preview,TextManager text_manager1) {
		TextureObject texobj = null;
		float move_step = (float)startTime / 1000;

	    Set set1 = texture_list.keySet(); 
	    Iterator iter = set1.iterator();  

  	    while(iter.hasNext()) {     
  	          String key = (String)iter.next();  
  	          texobj = (TextureObject)texture_list.get(key);    
  	          // An object that is hidden but has calc_when_invisible set still gets update, so its
  	          // state keeps advancing; the check after update then keeps it from being drawn.
  	          if(!texobj.visible && !texobj.calc_when_invisible)
  	        	  continue;
	          // This first band takes every z_order at or below -5; the following loops each match
	          // one exact value.
	          if(  texobj.z_order > -5)
	        	   continue;
	          // update runs before the visibility check, so the visible value it leaves decides
	          // whether the object is drawn this frame.
	          texobj.update(fr, move_step );

	          if(!texobj.visible)
	         	  continue;
	        
	          innerDraw(m,texobj);
  	        
  	    } 	
  	    iter = set1.iterator();  
 	    while(iter.hasNext()) {     
	          String key = (String)iter.next();  
	          texobj = (TextureObject)texture_list.get(key);    
  	          if(!texobj.visible && !texobj.calc_when_invisible)
  	        	  continue;
	          if(  texobj.z_order != -4)
	        	   continue;
	          
	          texobj.update(fr, move_step );

	          if(!texobj.visible)
	         	  continue;

	          innerDraw(m,texobj);
  	        
 	    } 	
  	    iter = set1.iterator();  
	    while(iter.hasNext()) {     
	          String key = (String)iter.next();  
	          texobj = (TextureObject)texture_list.get(key);    
  	          if(!texobj.visible && !texobj.calc_when_invisible)
  	        	  continue;
	          if(  texobj.z_order != -3)
	        	   continue;
	          
	          texobj.update(fr, move_step);

	          if(!texobj.visible)
	         	  continue;
	          
	          innerDraw(m,texobj);
  	        
	    } 	
            
  	    // Only this first text preparation holds the TextManager mutex; the later PrepareDraw
  	    // calls run without it.
  	    text_manager1._mutex.lock();
	   	// Text layer -2 is drawn after sprites -3 and before sprites -2.
	   	text_manager1.PrepareDraw(move_step,-2);
	   	text_manager1._mutex.unlock();
	   	text_manager1.Draw(m);

  	    iter = set1.iterator();  
	    while(iter.hasNext()) {     
	          String key = (String)iter.next();  
	          texobj = (TextureObject)texture_list.get(key);    
  	          if(!texobj.visible && !texobj.calc_when_invisible)
  	        	  continue;
	          if(  texobj.z_order != -2)
	        	   continue;
	          
	          texobj.update(fr, move_step );

	          if(!texobj.visible)
	        	  continue;

	          
	          innerDraw(m,texobj);
  	        
	    } 	
	   	text_manager1.PrepareDraw(move_step,-1);
	   	text_manager1.Draw(m);

  	    iter = set1.iterator();  

	    while(iter.hasNext()) {     
	          String key = (String)iter.next();  
	          texobj = (TextureObject)texture_list.get(key);    
  	          if(!texobj.visible && !texobj.calc_when_invisible)
  	        	  continue;
	          if(  texobj.z_order != -1)
	        	   continue;
	          texobj.update(fr, move_step );

	          if(!texobj.visible)
	        	  continue;

	          innerDraw(m,texobj);
  	        
	    } 	
	    text_manager1.PrepareDraw(move_step,0);
	    text_manager1.Draw(m);

  	    iter = set1.iterator();  

	    while(iter.hasNext()) {     
	          String key = (String)iter.next();  
	          texobj = (TextureObject)texture_list.get(key);    
  	          if(!texobj.visible && !texobj.calc_when_invisible)
  	        	  continue;
	          if(  texobj.z_order != 0)
	        	   continue;
	          texobj.update(fr, move_step );

	          if(!texobj.visible)
	        	  continue;

	          innerDraw(m,texobj);
  	        
	    } 	
	    text_manager1.PrepareDraw(move_step,1);
	    text_manager1.Draw(m);

	    iter = set1.iterator();  
	    while(iter.hasNext()) {     
	          String key = (String)iter.next();  
	          texobj = (TextureObject)texture_list.get(key);    
  	          if(!texobj.visible && !texobj.calc_when_invisible)
  	        	  continue;
	          if(  texobj.z_order != 1)
	        	   continue;
	          texobj.update(fr, move_step );

	          if(!texobj.visible)
	        	  continue;

	          innerDraw(m,texobj);
  	        
	    } 	
	    text_manager1.PrepareDraw(move_step,2);
	    text_manager1.Draw(m);

	    iter = set1.iterator();  
	    while(iter.hasNext()) {     
	          String key = (String)iter.next();  
	          texobj = (TextureObject)texture_list.get(key);    
  	          if(!texobj.visible && !texobj.calc_when_invisible)
  	        	  continue;
	          if(  texobj.z_order != 2)
	        	   continue;
	          texobj.update(fr, move_step );

	          if(!texobj.visible)
	        	  continue;

	          innerDraw(m,texobj);
  	        
	    } 	
	    text_manager1.PrepareDraw(move_step,3);
	    text_manager1.Draw(m);

	    iter = set1.iterator();  
	    while(iter.hasNext()) {     
	          String key = (String)iter.next();  
	          texobj = (TextureObject)texture_list.get(key);    
  	          if(!texobj.visible && !texobj.calc_when_invisible)
  	        	  continue;
	          if(  texobj.z_order != 3)
	        	   continue;
	          texobj.update(fr, move_step );

	          if(!texobj.visible)
	        	  continue;

	          innerDraw(m,texobj);
  	        
	    } 	
	    text_manager1.PrepareDraw(move_step,4);
	    text_manager1.Draw(m);

	    iter = set1.iterator();  
	    while(iter.hasNext()) {     
	          String key = (String)iter.next();  
	          texobj = (TextureObject)texture_list.get(key);    
  	          if(!texobj.visible && !texobj.calc_when_invisible)
  	        	  continue;
	          if(  texobj.z_order != 4)
	        	   continue;
	          texobj.update(fr, move_step );

	          if(!texobj.visible)
	        	  continue;

	          innerDraw(m,texobj);
  	        
	    } 	
	    text_manager1.PrepareDraw(move_step,5);
	    text_manager1.Draw(m);
	    iter = set1.iterator();  
	    while(iter.hasNext()) {     
	          String key = (String)iter.next();  
	          texobj = (TextureObject)texture_list.get(key);    
  	          if(!texobj.visible && !texobj.calc_when_invisible)
  	        	  continue;
	          if(  texobj.z_order != 5)
	        	   continue;
	          texobj.update(fr, move_step );

	          if(!texobj.visible)
	        	  continue;

	          innerDraw(m,texobj);
  	        
	    } 	
	    text_manager1.PrepareDraw(move_step,6);
	    text_manager1.Draw(m);

	    iter = set1.iterator();  
	    while(iter.hasNext()) {     
	          String key = (String)iter.next();  
	          texobj = (TextureObject)texture_list.get(key);    
  	          if(!texobj.visible && !texobj.calc_when_invisible)
  	        	  continue;
	          if(  texobj.z_order != 6)
	        	   continue;
	          texobj.update(fr, move_step );

	          if(!texobj.visible)
	        	  continue;

	          innerDraw(m,texobj);
  	        
	    } 	
	    text_manager1.PrepareDraw(move_step,7);
	    text_manager1.Draw(m);
  	    iter = set1.iterator();  
	    while(iter.hasNext()) {     
	          String key = (String)iter.next();  
	          texobj = (TextureObject)texture_list.get(key);    
  	          if(!texobj.visible && !texobj.calc_when_invisible)
  	        	  continue;
	          // This last band takes every z_order above 6, so objects with a z_order above 6
	          // share one band.
	          if(  texobj.z_order <= 6)
	        	   continue;
	          texobj.update(fr, move_step);

	          if(!texobj.visible)
	        	  continue;

	          innerDraw(m,texobj);
  	        
	    } 	
	    // Text layer 8 is drawn last, above every sprite.
	    text_manager1.PrepareDraw(move_step,8);
	    text_manager1.Draw(m);
  	}

	public float getUniformscale() {
		return uniformscale;
	}


	public void setUniformscale(float uniformscale) {
		this.uniformscale = uniformscale;
	}

}
