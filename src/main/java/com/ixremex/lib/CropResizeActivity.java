/*
 * Lets the user frame an image shown on an OpenGL surface, then saves the framed region, a
 * renderer snapshot or the untouched file as event_backgnd_crop.png in the external path, and
 * returns its width/height ratio to the caller. onCreate reads the intent extras into fields and
 * copies them onto a GLCropResize renderer that reports through mUpdateHandler. Each save button
 * picks a path. The loader tasks send their bitmap back as message 920, where
 * activity_handleMessage writes the file, sets the result and finishes.
 */
package com.ixremex.lib;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.bravivex.lib.GLSurf;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.TextureObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * Crops or resizes an image file from the external path.
 * Intent extras: file, width_ratio, aspect_ratio, min_width_ratio, resize, resize_only,
 * resize_width, resize_height, transparent_adjust, crop_file.
 * The result is written to event_backgnd_crop.png and its width/height ratio is returned as "ratio".
 */

public class CropResizeActivity extends baseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
    /**
     * Both stay null when the device lacks OpenGL ES 2.0, so onProgressChanged, onPause and
     * onResume check them before use.
     */
    private GLSurf mGLView = null;
    private GLCropResize mRenderer = null;

    /**
     * Set when a snapshot save starts so that later save clicks only show a message; the crop-file
     * and no-crop paths leave it unchanged.
     */
    private boolean posting = false;
    /**
     * Fraction of the screen width the crop frame takes; aspect_ratio is frame width over height,
     * so 0.9 and 1.5 on a 1000 px wide screen give a 900x600 frame.
     */
    private float width_ratio = (float) 0.9;
    private float aspect_ratio = (float)1.0;
    public float min_width_ratio = 1;
    protected boolean resize = false;
    /**
     * Target output width for both loader tasks; the height target is recomputed there from the
     * image's own proportions, so resize_width alone decides the output size.
     */
    protected int resize_width = 400;
    protected int resize_height = 400;
    /**
     * When false, the transparency seek bar is hidden.
     */
    protected boolean transparent_adjust = true;
    /**
     * Chooses, on the crop button, cropping the source file here instead of asking the renderer
     * for a snapshot.
     */
    protected boolean crop_file = false;
	/**
	 * Hides the crop button and skips the square sizing of the GL area.
	 */
	protected boolean resize_only = false;

    @Override
    public void onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_resize);
        activate_ads();

		if (actionBar != null) {
			actionBar.setSubtitle("Crop/Resize");
		}
		
        this.findViewById(R.id.button_save).setOnClickListener(this) ;
        this.findViewById(R.id.button_save_nocrop).setOnClickListener(this) ;
        ((SeekBar)this.findViewById(R.id.seekBar)).setOnSeekBarChangeListener(this);
        SeekBar tmpSeekBar = (SeekBar)this.findViewById(R.id.seekBar);
        // The listener is already attached, so this calls onProgressChanged at once, but the
        // renderer does not exist yet and no texture changes.
        tmpSeekBar.setProgress(100) ;

        if (hasGLES20()){
			String filename ="";
			
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				filename = extras.getString("file", "");
				// With extras present, a missing width_ratio becomes 1 rather than the field's
				// 0.9; without extras every field keeps its initializer.
				width_ratio = extras.getFloat("width_ratio", (float) 1 );
				aspect_ratio = extras.getFloat("aspect_ratio", (float)1);
				min_width_ratio = extras.getFloat("min_width_ratio", (float) 1 );

				resize = extras.getBoolean("resize", false);
				resize_only = extras.getBoolean("resize_only", false);
				resize_width = extras.getInt("resize_width", 400);
				resize_height = extras.getInt("resize_height", 400);
				transparent_adjust = extras.getBoolean("transparent_adjust", true);
				crop_file = extras.getBoolean("crop_file", false);

				if (!transparent_adjust) {
					tmpSeekBar.setVisibility(View.GONE);
				}

				if (resize_only) {
					this.findViewById(R.id.button_save).setVisibility(View.GONE);
					if (actionBar != null) {
						actionBar.setSubtitle("Resize");
					}
				}
			}
			mGLView = new GLSurf(this);
			mRenderer = new GLCropResize(this, filename, crop_file);
			mRenderer.width_ratio = width_ratio;
			mRenderer.resize = resize;
			mRenderer.aspect_ratio = aspect_ratio;
            mRenderer.min_width_ratio = min_width_ratio;
            mRenderer.crop_file = crop_file;
			mGLView.mRenderer = mRenderer;
			mRenderer.resize_only = resize_only;
			
			mGLView.setRenderer(mRenderer);
			mGLView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
			// The renderer's messages reach this activity through this handler, the same one the
			// loader tasks post to.
			mRenderer.mMsgHandler = mUpdateHandler;
			
        LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
        View v = vi.inflate(R.layout.new_clock,null);
		LinearLayout ll = (LinearLayout) v.findViewById(R.id.opengl_clock_id);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		ll.addView(mGLView,params);
		// Outside resize-only mode the GL area is made square, as tall as the screen is wide, e.g.
		// 1080x1080 on a 1080 px wide screen.
		if (!resize_only) {
			DisplayMetrics  dm = getResources().getDisplayMetrics();
			int         w = dm.widthPixels;
			int         h = (int)((float)w);
			ll.setLayoutParams(new RelativeLayout.LayoutParams(w, h));
		}
		FrameLayout frame = (FrameLayout) this.findViewById(R.id.frame_container);
		frame.addView(v);
		}
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
    	
    	// Each level can still be null, since the seek bar is set before the renderer exists and
    	// the sprite and its textures belong to the renderer.
    	if(mRenderer == null)
    		return ;
    	if(mRenderer.sceneSprite == null)
    		return ;
    	if(mRenderer.sceneSprite.texture_list == null)
			return ;
		TextureObject object = (TextureObject) mRenderer.sceneSprite.texture_list.get("image");
		if (object != null) {
    		// Progress 0..100 becomes alpha 0.0..1.0, e.g. 40 gives 0.4, written into both colour
    		// arrays of the image texture.
    		float prog = ((float)progress) / 100.0f;
    		if (object.color != null) {
    			object.color[3] = prog;   //alpha
    		}
    		if (object.color2 != null) {
    			object.color2[3] = prog;
    		}
    	}
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
    	
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
    }
    
	public void onClick(final View v) {
		int id = v.getId();
		

		// Saves the source file unchanged: the task decodes it only for its proportions, and
		// message 920 with arg1 1 copies the file itself.
		if (id == R.id.button_save_nocrop){
			if (!posting) {
				File folder = BravivexApplication.get_external_path();
				File neww = new File(folder, mRenderer.filename);
				if (neww.exists()) {
					Log.d("cropping", "file exist:"+neww.getAbsolutePath());
		 			new LoadImageInternalFileTask(neww, mUpdateHandler).execute();
				} else {
					Log.d("cropping", "file not exist:"+neww.getAbsolutePath());
				}
			} else {
				mRenderer.showMsg("Saving in progress...");
			}
		}

		if (id == R.id.button_save) {
			if (!posting) {
				if (!crop_file) {
					// The renderer takes the snapshot; from here on posting turns further save
					// clicks into a message.
					mRenderer.Snapshot = true;
	
					posting = true;
				} else {
					File folder = BravivexApplication.get_external_path();
					File neww = new File(folder, mRenderer.filename);
					if (neww.exists()) {
						// Centred frame on screen: a 1000x1200 screen with width_ratio 0.9 and
						// aspect 1.5 gives xoffset 50, a 900x600 frame and yoffset 300.
						int xoffset = (int)((mRenderer.mScreenWidth - mRenderer.width_ratio * mRenderer.mScreenWidth) / 2.0f);
						int mWidth = (int)(mRenderer.mScreenWidth * mRenderer.width_ratio);
						int mHeight = (int)(mWidth / mRenderer.aspect_ratio ); 
						int yoffset = (int) ((mRenderer.mScreenHeight - mHeight)/2.0f);
						Bitmap bmp = BitmapFactory.decodeFile(neww.getAbsolutePath());

		          		Bitmap bmOverlay = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
		          		Canvas canvas = new Canvas(bmOverlay);
		   	         	TextureObject object = (TextureObject) mRenderer.sceneSprite.texture_list.get("image");
		   	         	if (object != null) {
		   	         		float xx, yy, w, h;
		   	         		float resize_img_w, resize_img_h, xscale, yscale;
		   	         		// xx and yy are where the frame starts inside the displayed image,
		   	         		// from its left and top edges; image y runs upward, so screen height
		   	         		// minus (y + h) is its top edge counted from the top. Image left at 20
		   	         		// and frame left at 50 give xx 30.
		   	         		xx = object.x > xoffset ? 0 : xoffset - object.x;
		   	         		yy = mRenderer.mScreenHeight - (object.y + object.h) < mRenderer.mScreenHeight - (mHeight + yoffset) ? (mRenderer.mScreenHeight - (mHeight + yoffset)) - (mRenderer.mScreenHeight - (object.y + object.h)): 0;
		   	         		// w and h are the frame's extent inside the image: the full frame size
		   	         		// when the image overhangs the far edge, otherwise what is left of the
		   	         		// image past xx or yy.
		   	         		w = object.x + object.w > xoffset + mWidth ? mWidth: object.w - xx;
		   	         		h = object.y < yoffset ? mHeight: object.h - yy;
		   	         		
		   	         		resize_img_w = object.w;  //what user saw
		   	         		resize_img_h = object.h;
		   	         		// Shown size over source size; dividing by these turns screen pixels
		   	         		// into source pixels, e.g. 960 shown for 1920 stored gives 0.5, so xx
		   	         		// 30 becomes 60.
		   	         		xscale = object.w / object.s_width;
			            	yscale = object.h / object.s_height;
			            	
		   	         		
							Log.d("actif", "yy:"+yy+" raw:("+xx+","+yy+","+w+","+h+")");
		            		xx = xx / xscale;
		            		yy = yy / yscale;
		            		w = w / xscale;
		            		Log.d("actif", "source:(xOffset:"+xoffset+",yOffset:"+yoffset+", mWidth:"+mWidth+", mHeight:"+mHeight+")");
		            		Log.d("actif", "imagesize:("+object.s_width+","+object.s_height+") resize_img("+resize_img_w+","+resize_img_h+") xscale:"+xscale+" yscale"+yscale);
		            		h = h / yscale;
		            		
		            		Log.d("actif", "result:("+xx+","+yy+","+w+","+h+")");
		   	         		Bitmap cnv = getBitmapAt(bmp, Math.round(xx), Math.round(yy), Math.round(w), Math.round(h));
			            	bmp.recycle();
			            	
			            	// Multiplying by xscale returns to screen size, e.g. 1800 source
			            	// pixels times 0.5 gives the 900 px frame; the height uses the same x
			            	// factor.
			            	Bitmap altered = resize_bitmap(cnv, xscale);
			            	// Drawn at the frame's origin; parts of the frame the image does not
			            	// cover stay transparent in the ARGB overlay.
			            	canvas.drawBitmap(altered, 0, 0, null);
			            	altered.recycle();
			            	// The frame-sized overlay, not the extracted region, goes on to
			            	// scaling and saving.
			            	handleImage(bmOverlay);
		   	         	}
					}
				}
			} else {
				mRenderer.showMsg("Saving in progress...");
			}
		}

    }

    /**
     * Scales bm to exactly newWidth x newHeight with a matrix, without filtering, and recycles bm,
     * so callers must not use the input afterwards.
     */
    public Bitmap getResizedBitmap2(Bitmap bm, int newWidth, int newHeight) {

	    int width = bm.getWidth();
	    int height = bm.getHeight();

	    // create a matrix for the manipulation

	    Matrix matrix = new Matrix();

	    // resize the bitmap

	    matrix.postScale(((float) newWidth / width), (((float) newHeight) / height));

	    Bitmap tempbmp = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
	    bm.recycle();

	    return tempbmp;

 	}

    /**
     * Both sides get the same factor, keeping the proportions; the input is recycled inside
     * getResizedBitmap2.
     */
    private Bitmap resize_bitmap(final Bitmap bmp, final float xscale ) {
    	int w = (int)((float)bmp.getWidth() * xscale);
    	int h = (int)((float)bmp.getHeight() * xscale);
    	Bitmap cnv = this.getResizedBitmap2(bmp, w, h);
    	return cnv;
    }
	
    /**
     * Copies the rectangle starting at (xOffset, yOffset) of src into a new mWidth x mHeight ARGB
     * bitmap, one source pixel per destination pixel.
     */
    private Bitmap getBitmapAt(final Bitmap src, final int xOffset, final int yOffset, final int mWidth, final int mHeight){
		Rect destRect = new Rect(0, 0, mWidth, mHeight);
	    Bitmap dest = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
	    Canvas c = new Canvas(dest);
	    
	    Rect srcRect = new Rect(xOffset, yOffset, xOffset + mWidth, yOffset + mHeight);

	    c.drawBitmap(src, srcRect, destRect, null);
	    return dest;
	}
    
    /**
     * LoadImageUriTask rescales the bitmap to resize_width off the UI thread and posts it back as
     * message 920 with arg1 0.
     */
    private void handleImage(final Bitmap bmp){
		new LoadImageUriTask(bmp, this.mUpdateHandler).execute();
	}
 
    /**
     * Streams src into dst in 1 KB chunks, overwriting dst; both streams are closed even when a
     * read or write throws.
     */
    public void copy(final File src, final File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {

            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
    
    @Override
    protected void activity_handleMessage(final Message msg){
		try {
			switch(msg.what){
				// 920 carries the final bitmap: arg1 1 copies the source file as it is, arg1 0
				// writes the bitmap as PNG.
				case 920:
					final Bitmap bmp = (Bitmap)msg.obj;
					File dir = BravivexApplication.get_external_path();
					if (dir.exists() ) {
						if (!dir.exists()) {
							if (!dir.exists()) {
								dir.mkdir();
							}
						}
						File neww = new File(dir, "event_backgnd_crop.png");
						// Any earlier result is removed first, so the output name always holds the
						// latest save.
						if(neww.exists()) {  //delete old
							neww.delete();
						}
						FileOutputStream fos;
						try {
							if (msg.arg1 == 1) {
								copy(new File(dir, mRenderer.filename), neww);
							} else {
								 fos = new FileOutputStream(neww);
								 bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
								 fos.flush();
								 fos.close();
							}
							Intent data = getIntent();
							// The ratio always comes from the bitmap, so in copy mode it is that
							// of the sampled decode, e.g. 444x333 gives about 1.33.
							float ratio = ((float)bmp.getWidth())/(float)bmp.getHeight();
							data.putExtra("ratio", ratio);
							data.putExtra("arg", msg.arg1);
							Log.d("cropping", neww.getAbsolutePath()+" ratio:"+ratio);
							// The result travels on the launch intent, with arg telling the caller
							// which mode produced the file.
							this.setResult(RESULT_OK, data);
							finish();
						} catch (IOException e) {
						}
					}
					// Recycled after writing, and also when the external directory is missing and
					// nothing was written.
					bmp.recycle();

					break;
				case 921:
					// 921 carries a bitmap that still needs scaling before it can be saved.
					handleImage((Bitmap)msg.obj);

					break;
			}
		} catch(Exception e){
		}
    }
    
	/**
	 * Decodes the source file at a reduced sample size off the UI thread and posts it as 920 with
	 * arg1 1; the handler copies the file, so the bitmap only supplies proportions.
	 */
	public class LoadImageInternalFileTask extends AsyncTask<Void, Void, Bitmap> {
    	private int mOutputWidth;
    	private int mOutputHeight;
    	private int mScaleType = 0;
    	private int CENTER_CROP = 0;
    	private Handler mHandler = null;
    	private final File file;
    	public LoadImageInternalFileTask(final File afile, final Handler thandler) {
			super();
			mHandler = thandler;
			this.file = afile;
			Log.d("cropping", "decoding starting:"+file.getAbsolutePath());
		}

		@Override
    	protected Bitmap doInBackground(final Void... arg0) {
	        this.mOutputWidth = resize_width;
	        this.mOutputHeight = resize_height;
	        Log.d("cropping", "w:"+mOutputWidth+" h:"+mOutputHeight);
		    return loadResizedImage();
		}

		@Override
		protected void onPostExecute(final Bitmap result) {
			super.onPostExecute(result);
			Message msg = new Message();
    		msg.what=920;
    		msg.obj = result;
    		msg.arg1 = 1;
    		mHandler.sendMessage(msg);
		}

	    private Bitmap loadResizedImage() {
	    	Log.d("cropping", "loadResizedImage");
	        final BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
	        decode(options);
	        final float ratio = (float) options.outHeight / (float) options.outWidth;
	        Log.d("cropping", ratio+" w:"+options.outWidth+","+mOutputWidth+" h:"+options.outHeight+","+mOutputHeight);
	        // Height target follows the file's proportions: 4000x3000 with resize_width 400 gives
	        // 300.
	        mOutputHeight = (int) (mOutputWidth * ratio); // keep the ratio the same as the original
	        int scale = 1;
	        // mScaleType and CENTER_CROP are both 0, so checkSize needs both sides above target;
	        // the loop stops at the first scale where one is not, and stepping back keeps the
	        // largest scale with both above. 4000x3000 against 400x300 stops at 10 and uses 9,
	        // about 444x333.
	        while (checkSize(options.outWidth / scale > mOutputWidth,
	                options.outHeight / scale > mOutputHeight)) {
	            scale++;
	        }
	        scale--;
	        if (scale < 1) {
	            scale = 1;
	        }
	        final BitmapFactory.Options options2 = new BitmapFactory.Options();
	        options2.inSampleSize = scale;
	        // RGB_565 drops alpha and uses half the memory of ARGB_8888.
	        options2.inPreferredConfig = Bitmap.Config.RGB_565;
	        options2.inPurgeable = true;
	        options2.inTempStorage = new byte[32768];
	        final Bitmap bmp = decode(options2);

	        // A failed decode gives null, which onPostExecute still posts.
	        if (bmp == null) {
	        	Log.d("cropping", "bmp = null");
	            return null;
	        }
	        
	        Log.d("cropping", "size1: w:"+bmp.getWidth()+","+mOutputWidth+" h:"+bmp.getHeight()+","+mOutputHeight);
	        Log.d("cropping", "size2: w:"+bmp.getWidth()+","+mOutputWidth+" h:"+bmp.getHeight()+","+mOutputHeight);
	        return bmp;
	        
	    }
	    
	    @SuppressWarnings("unused")
		private Bitmap scaleBitmap(final Bitmap bmp) {
	        final int[] finalSize = getScaleSize(bmp.getWidth(), bmp.getHeight());
	        final Bitmap temp = Bitmap.createScaledBitmap(bmp, finalSize[0], finalSize[1], true);
	        if (temp != bmp) {
	            bmp.recycle();
	        }
	        System.gc();
	        return temp;
	    }
	    
	    private int[] getScaleSize(final int w, final int h) {
	        final float factor = (float) mOutputWidth / w;
	        final int[] temp = new int[2];
	        temp[0] = Math.round(w * factor);
	        temp[1] = Math.round(h * factor);
	        return temp;
	    }
	    
	    private boolean checkSize(final boolean beyondX, final boolean beyondY) {
	        if (mScaleType == CENTER_CROP) {
	            return beyondX && beyondY;
	        } else {
	            return beyondX || beyondY;
	        }
	    }

	    /**
	     * Any decode exception yields null; the bounds-only pass ignores the return value and
	     * reads the sizes from options.
	     */
	    protected Bitmap decode(final BitmapFactory.Options options){
	    	try {
	    		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	    	}
	    	catch (Exception e) {
	    		Log.d("cropping", "decoding failed:"+e.getMessage());
	    		return null;
	    	}
	    }
	 }	    

    
	/**
	 * Feeds an in-memory bitmap into the LoadImageTaskOld steps; decode returns it whatever the
	 * options, so both decode passes get the same object.
	 */
	public class LoadImageUriTask extends LoadImageTaskOld {

	    private final Bitmap bmp;

	    public LoadImageUriTask(final Bitmap bm, final Handler UpdateHandler) {
			super(UpdateHandler);
			bmp = bm;
		}

	    @Override
	    protected Bitmap decode(final BitmapFactory.Options options){
	    	return bmp;
	    }
	 }	    
    
	/**
	 * Loads a bitmap through decode, then samples and scales it to resize_width keeping its
	 * proportions, and posts it as 920 with arg1 0; subclasses supply decode, which returns null
	 * here.
	 */
	private abstract class LoadImageTaskOld extends AsyncTask<Void, Void, Bitmap> {
    	private int mOutputWidth;
    	private int mOutputHeight;
    	private int mScaleType = 0;
    	private int CENTER_CROP = 0;
    	private Handler mHandler = null;
    	
    	public LoadImageTaskOld(final Handler thandler) {
			super();
			mHandler = thandler;
		}

		@Override
    	protected Bitmap doInBackground(final Void... arg0) {
	        this.mOutputWidth = resize_width;
	        this.mOutputHeight = resize_height;
	        Log.d("cropping", "w:"+mOutputWidth+" h:"+mOutputHeight);
		    return loadResizedImage();
		}

		@Override
		protected void onPostExecute(final Bitmap result) {
			super.onPostExecute(result);
			Message msg = new Message();
    		msg.what=920;
    		msg.obj = result;
    		msg.arg1 = 0;
    		mHandler.sendMessage(msg);
		}

	    private Bitmap loadResizedImage() {
	    	Log.d("cropping", "loadResizedImage");
	        final BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
	        decode(options);
	        final float ratio = (float) options.outHeight / (float) options.outWidth;
	        Log.d("cropping", ratio+" w:"+options.outWidth+" h:"+options.outHeight);
	        mOutputHeight = (int) (mOutputWidth * ratio); // keep the ratio to
	        // the same as the original
	        int scale = 1;
	        while (checkSize(options.outWidth / scale > mOutputWidth,
	                options.outHeight / scale > mOutputHeight)) {
	            scale++;
	        }
	        scale--;
	        if (scale < 1) {
	            scale = 1;
	        }
	        final BitmapFactory.Options options2 = new BitmapFactory.Options();
	        options2.inSampleSize = scale;
	        options2.inPreferredConfig = Bitmap.Config.RGB_565;
	        options2.inPurgeable = true;
	        options2.inTempStorage = new byte[32768];
	        final Bitmap bmp = decode(options2);

	        if (bmp == null) {
	        	Log.d("cropping", "bmp = null");
	            return null;
	        }
	        
	        // Unlike the file task, the result is scaled: 900x600 with resize_width 400 comes out
	        // 400x267.
	        return scaleBitmap(bmp);
	    }
	    
	    private Bitmap scaleBitmap(final Bitmap bmp) {
	        final int[] finalSize = getScaleSize(bmp.getWidth(), bmp.getHeight());
	        final Bitmap temp = Bitmap.createScaledBitmap(bmp, finalSize[0], finalSize[1], true);
	        if (temp != bmp) {
	            bmp.recycle();
	        }
	        System.gc();
	        return temp;
	    }
	    
	    private int[] getScaleSize(final int w, final int h) {
	        // The factor depends on the width alone, so the height keeps the source proportions.
	        final float factor = (float) mOutputWidth / w;
	        final int[] temp = new int[2];
	        temp[0] = Math.round(w * factor);
	        temp[1] = Math.round(h * factor);
	        return temp;
	    }
	    
	    private boolean checkSize(final boolean beyondX, final boolean beyondY) {
	        if (mScaleType == CENTER_CROP) {
	            return beyondX && beyondY;
	        } else {
	            return beyondX || beyondY;
	        }
	    }

	    protected Bitmap decode(final BitmapFactory.Options options){
	    	return null;
	    }
	 }	    
	 
	private boolean hasGLES20() {
        final ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 means OpenGL ES
        // 2.0.
        return info.reqGlEsVersion >= 0x20000;
    }
	
	@Override
    public void onPause(){
		super.onPause();
        if(mGLView != null){
            mGLView.onPause();
        } 
    }
    
    @Override
    public void onResume(){
        super.onResume();
        if(mGLView != null){
            mGLView.onResume();
        } 
  }	    

}
