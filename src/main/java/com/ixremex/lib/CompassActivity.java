/*
 * Shows a compass screen. A full-screen custom view draws a chosen or default wallpaper behind a
 * rotating compass dial, a pointer toward a fixed target direction, and text boxes with position,
 * target bearing and heading. updateUI starts a Handler loop that reschedules itself every 150 ms
 * and invalidates the view, so onDraw keeps easing the drawn heading toward
 * GlobalData.getBearing(). onPause sets pause_sync, which stops the loop until onResume starts it
 * again. Location updates write GLT and GBT, which the target-angle calculation and the coordinate
 * text read, while the background bitmap is decoded once in the view's constructor.
 */
package com.ixremex.lib;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.bravivex.lib.BravivexApplication;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class CompassActivity extends SensorsActivity
{
	/**
	 * Static guard shared by every view instance. onDraw sets it on entry and clears it at the
	 * end, so an overlapping call returns without drawing.
	 */
	private static final AtomicBoolean drawing 				= new AtomicBoolean(false);
	private static PowerManager.WakeLock wakeLock			= null;
	public static  LocationManager 		locationManager;
	public   static final int   MIN_TIME_REQUEST			= 5000;
	private  		boolean  	is_removed					= false;
	/**
	 * Heading currently drawn, in degrees. onDraw moves it a few degrees per frame toward the
	 * sensor bearing, and a value of 0 is treated as unset and seeded with the bearing.
	 */
	private double lastadegree 								= 0;
	Drawable drbackgnd 										= null;
	Drawable brface											= null;
	Drawable brmatch										= null;
	Drawable br												= null;
	Drawable compasbr										= null;
	Drawable compasbrpointer								= null;
	CustomDrawableView mCustomDrawableView;
	public File directory;
	/**
	 * Set in onPause and cleared in onResume. While it is true, updateUI neither invalidates nor
	 * reschedules, which ends the redraw loop.
	 */
	private boolean pause_sync 								= false;
	/**
	 * Screen size in pixels, filled in onCreate before the view is built. onDraw uses it to size
	 * and place the compass and text.
	 */
	DisplayMetrics metrics;

	/**
	 * Screen size in density-independent units, set in onCreate. decodeFile uses the larger of the
	 * two as its target bitmap size.
	 */
	float dpHeight 											= 100;
	float dpWidth 											= 100;
	private static final String TAG 						= "WSCompassActivity";
	private static RefreshHandler mRedrawHandler;
	long LastSensorUpdate 									= 0
	;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        PowerManager pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "myapp:DoNotDimScreen");
		metrics = new DisplayMetrics();
        float density = this.getResources().getDisplayMetrics().density;
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Pixels divided by density give dp; for example, 1080 px at density 3 gives 360.
        dpHeight = metrics.heightPixels/density;
        dpWidth = metrics.widthPixels/density;



		// The view's constructor calls decodeFile, which reads dpWidth and dpHeight, so those must
		// be computed before this line.
		mCustomDrawableView = new CustomDrawableView(this);
		setContentView (mCustomDrawableView);
		mRedrawHandler = new RefreshHandler();
		updateUI();
	}
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.i(TAG,"onDestroy()");
	}
	@Override
	public void onStart()
	{
		super.onStart();
	}
	@Override
	public void onStop()
	{
		super.onStop();
	}
	@Override
	public void onLocationChanged(Location location)
	{
		mCurrentLocation = location;
		if (mCurrentLocation != null)
		{
			GLT = (float) location.getLatitude();
			GBT = (float) location.getLongitude();
			// The view is invalidated so the coordinate text redraws at once instead of waiting
			// for the next tick.
			gmf = new GeomagneticField((float)GLT, (float)GBT, (float) location.getAltitude(), System.currentTimeMillis());	
			mCustomDrawableView.invalidate();
		}
	}
	@Override
	public void onResume ()
	{
		super.onResume();
		pause_sync = false;
		// If updateUI throws a NullPointerException, a new handler is created and the call is
		// retried.
		try
		{
			updateUI();
		}
		catch(NullPointerException exe)
		{
			mRedrawHandler = new RefreshHandler();
			updateUI();
		}
	}
	@Override
	public void onPause()
	{
		super.onPause();
		pause_sync = true;
	}
	public void updateUI()
	{
		// Returning here without rescheduling is what stops the loop while paused.
		if(pause_sync) return;
		// Queues the next tick. handleMessage calls back into updateUI, so the view is invalidated
		// about every 150 ms.
		mRedrawHandler.sleep(150);						// update canvas
		mCustomDrawableView.invalidate();
	}
	class RefreshHandler extends Handler
    {
		@Override
		public void handleMessage(Message msg)
		{
			 // A finishing activity ends the loop instead of scheduling another tick.
			 if(isFinishing()) return;
			 updateUI();
		}
        public void sleep(long delayMillis) 
        {
            // Dropping any pending tick first keeps at most one message queued, so calls from both
            // onCreate and onResume do not multiply the redraw rate.
            this.removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
    };
	@Override
	public void onSensorChanged(SensorEvent event)
	{
		super.onSensorChanged(event);
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
		{
		}
		else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
		{
		}
	}
    /**
     * Decodes the image at fPath, downsampled toward the larger screen dimension in dp, and
     * returns an RGB_565 copy, or null if decoding fails. The first pass reads only the size, and
     * the sample factor is the smaller of the rounded height and width ratios. Example: a
     * 2000x1000 image with a 400x800 dp screen gives a target of 800, s1 = round(1.25) = 1 and s2
     * = round(2.5) = 3, so the scale is 1.
     */
    private Bitmap decodeFile(String fPath)
	{
        //Decode image size only
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		o.inDither = false;
		o.inPurgeable = true;
		o.inInputShareable = true;

        BitmapFactory.decodeFile(fPath,o);
        //Find the scale value that fits the larger screen dimension

		int REQUIRED_BITMAP = (int) dpWidth;
		if (dpHeight > dpWidth) REQUIRED_BITMAP = (int) dpHeight;
        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int scale = 1;
        // Images no larger than the target keep a scale of 1.
        if (height_tmp > REQUIRED_BITMAP || width_tmp > REQUIRED_BITMAP)
        {         
        	int s1 = Math.round((float)height_tmp / (float)REQUIRED_BITMAP);
        	int s2 = Math.round((float)width_tmp / (float)REQUIRED_BITMAP);
        	scale = s1;
        	if (s1 >= s2) scale = s2;
        }
        //Decode with inSampleSize
        o.inJustDecodeBounds = false;
        o.inSampleSize = scale;
        Bitmap okb = BitmapFactory.decodeFile(fPath, o);
        if (okb == null) return null;
        // RGB_565 stores 2 bytes per pixel and has no alpha channel.
        okb= okb.copy(Bitmap.Config.RGB_565,false);
        return okb;
	}
	/**
	 * Cuts a full-height window whose width matches the screen's width-to-height ratio, starting
	 * at the stored backgnd_offset. If the window would run past the right edge, it slides left
	 * one pixel at a time; if it cannot fit even at x 0, the full bitmap width is used. Example: a
	 * 1000x500 bitmap on a 720x1280 screen gives a width of 500*720/1280 = 281, and with offset
	 * 800 the window moves left to x 719. An IllegalArgumentException returns the input unchanged,
	 * and a null input returns null.
	 */
	private Bitmap cropBitmap1(Bitmap bitmapw)
	{
		try
		{
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int heightPixels = metrics.heightPixels;	
			int widthPixels = metrics.widthPixels;
			int sw = bitmapw.getHeight();
			int sw_last = sw *  widthPixels / heightPixels;
			int xcrop = 0;
			int ycrop = 0;
			Context context = this.getApplicationContext();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
  			int backgnd_offset = prefs.getInt("backgnd_offset",0);   
			// shift the crop window horizontally by the stored offset, keeping it inside the bitmap
			xcrop = backgnd_offset;
			int max = xcrop + sw_last;
			int widt_b = bitmapw.getWidth();
			if (max > widt_b)
			{
				while(true)
				{
					xcrop -= 1;
					if (xcrop < 0)
					{
						xcrop = 0;
						sw_last = widt_b;
						break;
					}
					else 
					{
						max = xcrop + sw_last;
						if (max <= widt_b) break;
					}                   	
				}
			}
			return Bitmap.createBitmap(bitmapw, xcrop,ycrop, sw_last, sw);
		}
		catch (IllegalArgumentException iae)
		{
			return bitmapw;
		}
		catch (NullPointerException npe)
		{
			return null;
		}
	} 
	/**
	 * The constructor sets the background once. Each onDraw then composes the compass into an
	 * offscreen bitmap and draws it scaled and centred, along with three outlined text boxes.
	 */
	public class CustomDrawableView extends View
	{
		Paint paint 										= new Paint();
		private final int[] verticesColors 					= new int[] 
		{
			Color.LTGRAY, Color.LTGRAY, Color.LTGRAY,Color.BLACK, Color.BLACK, Color.BLACK
		};
		public CustomDrawableView(Context context)
		{
			super(context);
			// A white 2 px outline with a drop shadow, used both for the text and for the rounded
			// boxes around it.
			paint.setColor(0xFFFFFFFF);
			paint.setStyle(Style.STROKE);
			paint.setStrokeWidth(2);
			paint.setAntiAlias(true);
			paint.setShadowLayer(10, 0, 2, 0xFF000000);

			new ContextWrapper(CompassActivity.this); 
			directory = BravivexApplication.get_external_path();
			File dir = directory;
			if (dir.exists() && dir.exists())
			{
				directory = dir;
			}
			int orientation = getScreenOrientation();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CompassActivity.this.getApplicationContext());
			// Path of a user-chosen background image. An empty or missing path falls through to
			// the default file; if that is also missing, the bundled raw image is used.
			String r_id = prefs.getString("backgnd_img", ""); 
			File imgFile = new  File(r_id);			
			if (!imgFile.exists())
			{
				// fall back to the default wallpaper in the external directory
				imgFile = new File(directory, "def_back_wide.PNG");
			}
			Resources res = getResources();
			Bitmap bitmap = null;
			if(imgFile.exists())
			{	
				try
				{
					bitmap = decodeFile(imgFile.getAbsolutePath());
					// Only portrait screens are cropped. The source is recycled only when
					// cropBitmap1 returned a different, non-null bitmap, because the same object
					// is returned on failure.
					if (orientation == Configuration.ORIENTATION_PORTRAIT)
					{
						Bitmap ws = cropBitmap1(bitmap);
						if (ws != null && ws != bitmap)
						{
							bitmap.recycle();
							bitmap = ws;
						}
					}
				}
				catch(OutOfMemoryError ome)
				{
					// On out-of-memory the view keeps no custom background.
					bitmap = null;
				}
				if (bitmap != null)
				{
					try
					{
						drbackgnd = new BitmapDrawable(getResources(),bitmap);
						this.setBackgroundDrawable(drbackgnd);
					}
					catch(OutOfMemoryError ome)
					{
					}
				}
			}
			else
			{
				try
				{
					// The raw resource is decoded at full size, without the downsampling that
					// decodeFile applies.
					bitmap = BitmapFactory.decodeResource(getResources(), R.raw.eid_mubarak);  
					if (orientation == Configuration.ORIENTATION_PORTRAIT)
					{
						Bitmap ws = cropBitmap1(bitmap);
						if (ws != null && ws != bitmap)
						{
							bitmap.recycle();
							bitmap = ws;
						}
					}
					drbackgnd = new BitmapDrawable(getResources(),bitmap);
					this.setBackgroundDrawable(drbackgnd);
				}
				catch(OutOfMemoryError ome)
				{
				}
			}
		}
		/**
		 * Returns the Configuration orientation constant, or 0 for any other value such as
		 * undefined.
		 */
		public int getScreenOrientation()
		{
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				return Configuration.ORIENTATION_PORTRAIT;
			}
			else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				return Configuration.ORIENTATION_LANDSCAPE;
			}
			else
			{
				return 0;
			}
		}
		/**
		 * Computes the initial great-circle bearing from GLT and GBT to a fixed target, using
		 * atan(sin dLon / (cos lat * tan targetLat - sin lat * cos dLon)).
		 */
		public double KiraSudutKeMekah()
		{
			// Longitude difference to the target, converted from degrees to radians. The constant
			// passed to tan on the next line is used directly in radians.
			double sudut1 = ((39.82474899291992 - GBT) * Math.PI) / 180;
			double atas   = Math.cos((GLT * Math.PI) / 180) * Math.tan(0.37386697081390596) - Math.sin((GLT * Math.PI) / 180) * Math.cos(sudut1);
			double bawah  = Math.sin(sudut1);
			// atan alone only gives values between -90 and 90, so the signs of the numerator and
			// denominator pick the quadrant below.
			double degree = (Math.atan(bawah/atas) * 180) / Math.PI;
			
			// Each branch turns the result into the clockwise bearing minus 360, so the value
			// returned lies between -360 and 0. For example, bawah = 1 and atas = 1 give atan 45
			// and return -315, while bawah = 1 and atas = -1 give -45 - 180 = -225, a bearing of
			// 135. When either part is exactly zero, no branch applies.
			if(bawah > 0 && atas > 0) 
			{
				degree -= 360;
			}
			if(bawah > 0  && atas < 0) 
			{ 
				degree -= 180;
			}
			if(bawah < 0 && atas < 0) 
			{ 
				degree -= 180;
			}
			if(bawah < 0  && atas > 0) 
			{ 
			}
			return degree;
			
		}
		@Override
		public void onDraw(Canvas canvas)
		{
			// Skips this frame if another draw is still in progress.
			if (!drawing.compareAndSet(false, true))
			{
				return;
			}
			Resources res = this.getResources();
	        
			// Drawables are reloaded on every frame. The offscreen bitmap takes the face's
			// intrinsic size, and every layer is centred on its midpoint.
			brface = res.getDrawable(R.drawable.compassface);
			brmatch = res.getDrawable(R.drawable.compasssidearrowmatch);
			br = res.getDrawable(R.drawable.compasssidearrow);
			compasbr = res.getDrawable(R.drawable.compasbackgnd);
			compasbrpointer = res.getDrawable(R.drawable.compaspointer);
			Bitmap bitmap = Bitmap.createBitmap(brface.getIntrinsicWidth(),brface.getIntrinsicHeight(),Bitmap.Config.ARGB_8888);
			int width = bitmap.getWidth();
	        int height = bitmap.getHeight();
	        int offw = width / 2;
	       	int offh = height / 2;
      
			float degree = GlobalData.getBearing();
		    // A zero heading is treated as unset and jumps straight to the sensor bearing.
		    if(lastadegree== 0) lastadegree = degree;
		    double  selisih	= lastadegree - degree;

			// The easing step grows with the gap: 1 degree, 2 beyond 15 and 4 beyond 30. Example:
			// drawn 100 and bearing 60 give a gap of 40, so the dial moves to 96 this frame; once
			// the gap is within the step, it snaps exactly to the bearing. Gaps within 0.0001
			// leave the heading unchanged.
			double step = 1;
			if(selisih < -15) step = 2;
			if(selisih > 15) step = 2;
			if(selisih < -30) step = 4;
			if(selisih > 30) step = 4;
		    if(selisih < -0.0001) 
		    { 
		    	if(selisih < -step )
		    	{
		        	lastadegree = lastadegree + step;
		    	}
		        else lastadegree = lastadegree - selisih;
		    }
		    if(selisih > 0.0001)    
		    {
		    	if(selisih > step)
		    	{
		    		lastadegree = lastadegree - step;
		    	}
		        else lastadegree = lastadegree - selisih;
		    }
			Canvas Bcanvas = new Canvas(bitmap);
			Bcanvas.save();
	        // Layers are drawn in order: fixed backdrop, dial rotated by the smoothed heading,
	        // four side arrows at the quarter turns, highlight arrows, then the pointer. Each
	        // save/restore pair confines a rotation to one layer.
	        int rw = compasbr.getIntrinsicWidth();
	        int rh = compasbr.getIntrinsicHeight();
	        compasbr.setBounds(offw - (rw / 2), offh - (rh / 2), offw + (rw / 2), offh + (rh / 2));
	        compasbr.draw(Bcanvas);
	        Bcanvas.restore();
	        Bcanvas.save();
	        rw = brface.getIntrinsicWidth();
	        rh = brface.getIntrinsicHeight();
	        Bcanvas.rotate((float)lastadegree,(float) offw,(float) offh);
	        brface.setBounds(offw - (rw / 2), offh - (rh / 2), offw + (rw / 2), offh + (rh / 2));
	        brface.draw(Bcanvas);
	        Bcanvas.restore();

	        Bcanvas.save();
	        rw = br.getIntrinsicWidth();
	        rh = br.getIntrinsicHeight();
	        br.setBounds(offw - (rw / 2), offh - (rh / 2), offw + (rw / 2), offh + (rh / 2));
	        br.draw(Bcanvas);
	        Bcanvas.restore();
	        
	        Bcanvas.save();
	        Bcanvas.rotate((float)90.0f,(float) offw,(float) offh);
	        rw = br.getIntrinsicWidth();
	        rh = br.getIntrinsicHeight();
	        br.setBounds(offw - (rw / 2), offh - (rh / 2), offw + (rw / 2), offh + (rh / 2));
	        br.draw(Bcanvas);
	        Bcanvas.restore();
	       
	        Bcanvas.save();
	        Bcanvas.rotate((float)180.0f,(float) offw,(float) offh);
	        rw = br.getIntrinsicWidth();
	        rh = br.getIntrinsicHeight();
	        br.setBounds(offw - (rw / 2), offh - (rh / 2), offw + (rw / 2), offh + (rh / 2));
	        br.draw(Bcanvas);
	        Bcanvas.restore();
	       
	        Bcanvas.save();
	        Bcanvas.rotate((float)270.0f,(float) offw,(float) offh);
	        rw = br.getIntrinsicWidth();
	        rh = br.getIntrinsicHeight();
	        br.setBounds(offw - (rw / 2), offh - (rh / 2), offw + (rw / 2), offh + (rh / 2));
	        br.draw(Bcanvas);
	        Bcanvas.restore();
	        
	        double mekahangle = KiraSudutKeMekah();
	        
	        // The pointer angle is the target angle plus qiblat_offset plus the drawn heading, so
	        // the pointer keeps a fixed angle relative to the dial as the dial turns.
	        float posangle = (float) mekahangle + qiblat_offset;
	        double dpiv = posangle + lastadegree;
	        // When the pointer lies within 0.75 degrees of a quarter turn, the highlight arrow is
	        // drawn over that side arrow. Since dpiv is not normalised, several equivalent angles
	        // are tested separately.
	        if(dpiv <= 00.75 && dpiv >=-00.75)
	        {
	        	Bcanvas.save();
	        	rw = brmatch.getIntrinsicWidth();
	        	rh = brmatch.getIntrinsicHeight();
	        	brmatch.setBounds(offw - (rw / 2), offh - (rh / 2), offw + (rw / 2), offh + (rh / 2));
	        	brmatch.draw(Bcanvas);
	        	Bcanvas.restore();
	        }
	        if(dpiv <= 90.75 && dpiv >= 89.25)
	        {
	        	Bcanvas.save();
	        	Bcanvas.rotate((float)90.0f,(float) offw,(float) offh);
	        	rw = brmatch.getIntrinsicWidth();
	        	rh = brmatch.getIntrinsicHeight();
	        	brmatch.setBounds(offw - (rw / 2), offh - (rh / 2), offw + (rw / 2), offh + (rh / 2));
	        	brmatch.draw(Bcanvas);
	        	Bcanvas.restore();
	        }
	        if(dpiv <= 180.75 && dpiv >= 179.25)
	        {
	        	Bcanvas.save();
	        	Bcanvas.rotate((float)180.0f,(float) offw,(float) offh);
	        	rw = brmatch.getIntrinsicWidth();
	        	rh = brmatch.getIntrinsicHeight();
	        	brmatch.setBounds(offw - (rw / 2), offh - (rh / 2), offw + (rw / 2), offh + (rh / 2));
	        	brmatch.draw(Bcanvas);
	        	Bcanvas.restore();
	        }
	        if(dpiv <= -179.25 && dpiv >= -180.75)
	        {
	        	Bcanvas.save();
	        	Bcanvas.rotate((float)-180.0f,(float) offw,(float) offh);
	        	rw = brmatch.getIntrinsicWidth();
	        	rh = brmatch.getIntrinsicHeight();
	        	brmatch.setBounds(offw - (rw / 2), offh - (rh / 2), offw + (rw / 2), offh + (rh / 2));
	        	brmatch.draw(Bcanvas);
	        	Bcanvas.restore();
	        }
	        if(dpiv <= -89.25 && dpiv >= -90.75)
	        {
	        	Bcanvas.save();
	        	Bcanvas.rotate((float)-90.0f,(float) offw,(float) offh);
	        	rw = brmatch.getIntrinsicWidth();
	        	rh = brmatch.getIntrinsicHeight();
	        	brmatch.setBounds(offw - (rw / 2), offh - (rh / 2), offw + (rw / 2), offh + (rh / 2));
	        	brmatch.draw(Bcanvas);
	        	Bcanvas.restore();
	        }
	        if(dpiv <= 270.75 && dpiv >= 269.25)
	        {
	        	Bcanvas.save();
	        	Bcanvas.rotate((float)270.0f,(float) offw,(float) offh);
	        	rw = brmatch.getIntrinsicWidth();
	        	rh = brmatch.getIntrinsicHeight();
	        	brmatch.setBounds(offw - (rw / 2), offh - (rh / 2), offw + (rw / 2), offh + (rh / 2));
	        	brmatch.draw(Bcanvas);
	        	Bcanvas.restore();
	        }
	        Bcanvas.save();
	        Bcanvas.rotate((float)(dpiv),(float) offw,(float) offh);
	        rw = compasbrpointer.getIntrinsicWidth();
	        rh = compasbrpointer.getIntrinsicHeight();
	        compasbrpointer.setBounds(offw - (rw / 2), offh - (rh / 2), offw + (rw / 2), offh + (rh / 2));
	        compasbrpointer.draw(Bcanvas);
	        Bcanvas.restore();  
	        
	        Point pdest0 = new Point();
         	Point pdest1 = new Point();
            Point pdest2 = new Point();
            	
            Paint sTrianglePainter = new Paint();
       	 
         	int fromColor = Color.rgb(32, 32, 32);
         	sTrianglePainter.setColor(fromColor);
         	sTrianglePainter.setStyle(Style.FILL);
         	Rect rect = new Rect();

            rect.top = 0;
        	rect.left = 0;
        	rect.right = bitmap.getWidth();
        	rect.bottom = bitmap.getHeight(); 

        	float vvwidth;
        	float vvheight;
        	// The compass is scaled to a square 25 px smaller than the shorter screen side and
        	// centred. For example, a 1080x1920 screen gives 1055 px, placed at x 12.5 and y
        	// 432.5.
        	if(metrics.heightPixels < metrics.widthPixels) 
        	{
        		vvwidth = metrics.heightPixels;
        	}
        	else vvwidth = metrics.widthPixels;
        	vvwidth = vvwidth-25;

        	vvheight = vvwidth;
        	float wfactor = vvwidth/rect.right;
        	float hfactor = vvheight/rect.bottom;	      
        	Matrix  matrix = new Matrix();
        	matrix.postScale(wfactor, hfactor);   
        	Bitmap scaledbitmap = Bitmap.createBitmap(bitmap, 0, 0, rect.right, rect.bottom, matrix, true);
        	// The unscaled bitmap is recycled right away; scaledbitmap is recycled only after all
        	// the text is drawn.
        	bitmap.recycle();
        	float xpos = metrics.widthPixels/2;
        	float ypos = metrics.heightPixels/2;
        	vvwidth = vvwidth/2;
        	xpos -= vvwidth;
        	ypos-= vvwidth;
        	canvas.drawBitmap(scaledbitmap, xpos,  ypos, sTrianglePainter);

	        
	        // Coordinates are shown as whole degrees and minutes of the absolute value, with the
	        // sign added in front; for example, -6.5 gives "Latitude: -6° 30'".
	        double LTTemp  = Math.floor(Math.abs(GLT));
	        double fLTTemp = Math.abs(GLT)  - LTTemp;
	        double MLTTemp = Math.floor(fLTTemp * 60);
	        double fMLTTemp = (fLTTemp * 60) - MLTTemp;
	        double SLTTemp = Math.floor(fMLTTemp  * 60 );
	        String LT = "Latitude: " + (GLT < 0 ? "-" : "") + (int)LTTemp + "° " + (int)MLTTemp + "'";

	        double BTTemp  = Math.floor(Math.abs(GBT));
	        double fBTTemp = Math.abs(GBT)  - BTTemp;
	        double MBTTemp = Math.floor(fBTTemp * 60);
	        double fMBTTemp = (fBTTemp * 60) - MBTTemp;
	        double SBTTemp = Math.floor(fMBTTemp  * 60 );
	        String BT = "Longitude: "+ (GBT < 0 ? "-" : "") + (int)BTTemp + "° " + (int)MBTTemp + "'";
	        	        
	        Rect rs = new Rect();
	        float fontSize = 46;

	        this.paint.setTextSize(fontSize);
	        this.paint.getTextBounds(LT, 0, LT.length(), rs);
			// text block starts just below the compass image
			float ysize = metrics.heightPixels/2 + vvwidth + 15;
			// The box is 15 px wider than the measured text on the right and 10 px taller, and the
			// text baseline sits 5 px above the box bottom.
			canvas.drawRoundRect (new RectF (15, ysize, 15+rs.width() + 15, 10 + ysize + rs.height()), 6, 6, this.paint);
			canvas.drawText(LT, 20, 5+rs.height() + ysize, this.paint);

	        // The next box starts 15 px below the bottom of the previous one.
	        ysize += 10 + rs.height() + 15;
	        
	        this.paint.getTextBounds(BT, 0, BT.length(), rs);

	        canvas.drawRoundRect (new RectF (15, ysize, 15+rs.width() + 15, 10 + ysize + rs.height()), 6, 6, this.paint);
	        canvas.drawText(BT, 20, -5+rs.height() + ysize, this.paint);
	        
	        // Adding 360 turns the angle back into a 0 to 360 bearing when the offset is zero,
	        // because KiraSudutKeMekah returns the bearing minus 360; for example, -315 becomes 45
	        // and shows as "Qibla: 45° 0'".
	        double QT = posangle + 360f;
	        double QTTemp  = Math.floor(QT);	        
	        double fQTTemp = QT  - QTTemp;
	        double MQTTemp = Math.floor(fQTTemp * 60);
	        double fMQTTemp = (fQTTemp * 60) - MQTTemp;
	        double SQTTemp = Math.floor(fMQTTemp  * 60 );
	        String QTT = "Qibla: " + (int)QTTemp + "° " + (int)MQTTemp + "'";
	        // The heading shows the smoothed dial angle, not the raw sensor bearing. Because floor
	        // rounds down, -0.5 shows as -1° 30'.
	        double HT = lastadegree;
	        double HTTemp  = Math.floor(HT);	        
	        double fHTTemp = HT  - HTTemp;
	        double MHTTemp = Math.floor(fHTTemp * 60);
	        double fMHTTemp = (fHTTemp * 60) - MHTTemp;
	        double SHTTemp = Math.floor(fMHTTemp  * 60 );
	        QTT +=  ", Heading: " + (int)HTTemp + "° " + (int)MHTTemp + "'";
	        this.paint.getTextBounds(QTT, 0, QTT.length(), rs);
	        
	        // This box is pinned to the top-left corner, above the compass.
	        canvas.drawRoundRect (new RectF (15, 5, 15+rs.width() + 15, 15+rs.height()), 6, 6, this.paint);
	        canvas.drawText(QTT, 20, 0+rs.height(), this.paint);
			scaledbitmap.recycle();
			// Releases the guard taken at the start of onDraw so the next frame can draw.
			drawing.set(false);
		}
	}
}
