/*
 * Displays a compass showing a qibla angle computed from the current location next to the device
 * heading taken from the accelerometer and magnetometer. onSensorChanged normalises both readings,
 * gets an azimuth through SensorManager, corrects it for screen rotation and stores it with
 * GlobalData.setBearing. A RefreshHandler loop reads that bearing every 100 ms and calls
 * animate_bitmap, which redraws the compass bitmap and rotates the image view. onResume registers
 * the sensors and restarts the loop, and onPause unregisters them and removes the pending tick, so
 * the two must stay paired.
 */
package com.bravivex.actif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Surface;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixremex.lib.GlobalData;
import com.ixremex.lib.baseActivity;

public class QiblaDirection extends baseActivity implements SensorEventListener {
	/**
	 * Written to the accuracy fields by Register when no default sensor of that type exists.
	 */
	public static final int SENSOR_UNAVAILABLE = -1;
	SensorManager m_sm;

	float m_Norm_MagField;
	/**
	 * Unit-length copy of the latest magnetic reading; Unregister sets it to null, and orientation
	 * is skipped while either vector is null.
	 */
	float[] m_NormMagFieldValues;
	int m_MagneticFieldAccuracy;

	float m_Norm_Gravity;
	float[] m_NormGravityVector;
	int m_GravityAccuracy;

	float[] m_NormEastVector;
	float[] m_NormNorthVector;
	boolean m_OrientationOK;

	float m_pitch_axis_radians;
	float m_azimuth_radians;
	float m_pitch_radians;
	private ImageView image;
	TextView tvHeading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_qibla);
		image = (ImageView) this.findViewById(R.id.imageViewCompass);
		tvHeading = (TextView) findViewById(R.id.tvHeading);
		m_sm = (SensorManager) getSystemService(SENSOR_SERVICE);

		m_NormMagFieldValues = null;
		m_NormGravityVector = null;

		m_NormEastVector = new float[3];
		m_NormNorthVector = new float[3];
		m_OrientationOK = false;
		
		// Starts the redraw loop; sleep drops any pending tick first, so the later call in
		// onResume does not start a second loop.
		mRedrawHandler.sleep(100);
	}
	/**
	 * Registers this activity for the default accelerometer and magnetic field sensors at the
	 * given rate and returns how many were found, from 0 to 2; the readings are replaced by fresh
	 * zeroed arrays and each found sensor's accuracy starts at HIGH.
	 */
	public int Register(int SpeedDelay)
	{  // Method returns number of sensors it's listening to.
		int NinchesToTheFoot = 0;
		m_NormGravityVector = new float[3];
		m_NormMagFieldValues = new float[3];
		m_OrientationOK = false;

		Sensor GravSensor = m_sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (GravSensor != null)
		{
			m_sm.registerListener(this, GravSensor, SpeedDelay);
			m_GravityAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
			NinchesToTheFoot++;
		}
		else
			m_GravityAccuracy = SENSOR_UNAVAILABLE;

		Sensor MagSensor = m_sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		if (MagSensor != null)
		{
			m_sm.registerListener(this, MagSensor, SpeedDelay);
			m_MagneticFieldAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
			NinchesToTheFoot++;
		}
		else
			m_MagneticFieldAccuracy = SENSOR_UNAVAILABLE;

		return NinchesToTheFoot;
	}  // register
	public void Unregister()
	{
		m_NormMagFieldValues = null;
		m_NormGravityVector = null;
		m_OrientationOK = false;
		m_sm.unregisterListener(this);
	}  // Unregister
	Drawable drbackgnd = null;
	Drawable brface = null;
	Drawable brmatch = null;
	Drawable br = null;
	
	Drawable compasbr = null;
	Drawable compasbrpointer = null;
	/**
	 * Builds a bitmap the size of the face drawable, draws the background and face centred on it,
	 * then the pointer rotated by lastadegree1 degrees about the centre; save/restore around each
	 * layer keeps the rotation off the others. Example: a 200x200 face gives centre (100,100), and
	 * an 80-pixel-wide pointer gets bounds 60 to 140. The drawables are reloaded on every call.
	 */
	Bitmap CreateImag(double lastadegree1)
	{
		Resources res = getResources();
		brface = res.getDrawable(R.drawable.compassface);
		brmatch = res.getDrawable(R.drawable.compasssidearrowmatch);
		br = res.getDrawable(R.drawable.compasssidearrow);
		compasbr = res.getDrawable(R.drawable.compasbackgnd);
		compasbrpointer = res.getDrawable(R.drawable.compaspointer);
		Bitmap imgOne = Bitmap.createBitmap(brface.getIntrinsicWidth(), brface.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		int width = imgOne.getWidth();
		int height = imgOne.getHeight();
		//center of bitmap
		int centerx = width/2;
		int centery = height/2;
		//set up canvas
		Canvas picture = new Canvas(imgOne);
	
		picture.save();
		int w = compasbr.getIntrinsicWidth();
		int h = compasbr.getIntrinsicHeight();
		compasbr.setBounds(centerx-(w/2), centery-(h/2), centerx+(w/2), centery+(h/2));
		compasbr.draw(picture);
		picture.restore();
		
		picture.save();
		w = brface.getIntrinsicWidth();
		h = brface.getIntrinsicHeight();
		brface.setBounds(centerx-(w/2), centery-(h/2), centerx+(w/2), centery+(h/2));
		brface.draw(picture);
		picture.restore();
			
		picture.save();
		picture.rotate((float)lastadegree1, centerx, centery);
		w = compasbrpointer.getIntrinsicWidth();
		h = compasbrpointer.getIntrinsicHeight();
		compasbrpointer.setBounds(centerx-(w/2), centery-(h/2), centerx+(w/2), centery+(h/2));
		compasbrpointer.draw(picture);
		picture.restore();

		return imgOne;
	}
	@Override
	public void onLocationChanged(Location location) {
		mCurrentLocation = location;
		if (location!=null)
			stopLocationUpdates() ;
	}
	/**
	 * Returns the qibla angle in degrees for mCurrentLocation, or 0.0 with no fix. atan alone
	 * yields -90 to 90, so the signs of the numerator and denominator pick a quadrant shift that
	 * the +360 in animate_bitmap completes. Example: atan 30 with both positive gives 30 - 360 =
	 * -330, shown as 30; atan -40 with a positive numerator and negative denominator gives -220,
	 * shown as 140.
	 */
	public double KiraSudutKeMekah() {
		if ( mCurrentLocation!=null)
		{
			// Difference between the fixed constant and the device longitude, converted from
			// degrees to radians.
			double deltaLon = (39.8247489929199217 - mCurrentLocation.getLongitude()) * Math.PI / 180;
			// Formula to calculate the qibla azimuth angle
			double qibla_angle = Math.atan(Math.sin(deltaLon) / (Math.cos(mCurrentLocation.getLatitude() * Math.PI / 180)
					* Math.tan(0.37386697081390596) - Math.sin(mCurrentLocation.getLatitude() * Math.PI / 180)
					* Math.cos(deltaLon)))
					* 180 / Math.PI;

			// The fourth region keeps the raw atan result, as does any case where the numerator or
			// denominator is exactly zero, since no branch matches then.
			if (Math.sin(deltaLon) > 0	&& (Math.cos(mCurrentLocation.getLatitude() * Math.PI / 180)
					* Math.tan(0.37386697081390596) - Math.sin(mCurrentLocation.getLatitude() * Math.PI / 180)
					* Math.cos(deltaLon)) > 0)
				qibla_angle -= 360;// Value on Qiblah Angel on first region
			else if (Math.sin(deltaLon) > 0	&& (Math.cos(mCurrentLocation.getLatitude() * Math.PI / 180)
					* Math.tan(0.37386697081390596) - Math.sin(mCurrentLocation.getLatitude() * Math.PI / 180)
					* Math.cos(deltaLon)) < 0)
				qibla_angle -= 180;// Value on Qiblah Angel on second region
			else if (Math.sin(deltaLon) < 0	&& (Math.cos(mCurrentLocation.getLatitude() * Math.PI / 180)
					* Math.tan(0.37386697081390596) - Math.sin(mCurrentLocation.getLatitude() * Math.PI / 180)
					* Math.cos(deltaLon)) < 0)
				qibla_angle -= 180;// Value on Qiblah Angel on Third region
			else if (Math.sin(deltaLon) < 0	&& (Math.cos(mCurrentLocation.getLatitude() * Math.PI / 180)
					* Math.tan(0.37386697081390596) - Math.sin(mCurrentLocation.getLatitude() * Math.PI / 180)
					* Math.cos(deltaLon)) > 0)
				;// Value on Qiblah Angel on last region

			return qibla_angle;
		}
		return 0.0;
	}
	@Override
	protected void onResume() {
		super.onResume();
		Register(SensorManager.SENSOR_DELAY_NORMAL);
		// Restarts the redraw loop that onPause stopped.
		mRedrawHandler.sleep(100);
	}
	@Override
	public void showMsg(String msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2,
				toast.getYOffset() / 2);
		toast.show();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Stops sensor delivery and clears the readings; removing message 0 ends the loop, because
		// only handleMessage reposts it.
		Unregister();
		mRedrawHandler.removeMessages(0);
	}
	@Override
	public void onSensorChanged(SensorEvent evnt)
	{
		// Each branch copies three values and divides them by their length, so a reading of (0, 0,
		// 9.81) becomes (0, 0, 1).
		if (evnt.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
		{
			if (m_NormGravityVector == null)
				m_NormGravityVector = new float[3];

			System.arraycopy(evnt.values, 0, m_NormGravityVector, 0, m_NormGravityVector.length);

			m_Norm_Gravity =
				(float)Math.sqrt(
						m_NormGravityVector[0] * m_NormGravityVector[0]
						+ m_NormGravityVector[1] * m_NormGravityVector[1]
						+ m_NormGravityVector[2] * m_NormGravityVector[2]);
			for (int i = 0; i < m_NormGravityVector.length; i++)
				m_NormGravityVector[i] /= m_Norm_Gravity;
		}  // Gravity
		else if (evnt.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
		{
			if (m_NormMagFieldValues == null)
				m_NormMagFieldValues = new float[3];

			System.arraycopy(evnt.values, 0, m_NormMagFieldValues, 0, m_NormMagFieldValues.length);

			m_Norm_MagField =
				(float)Math.sqrt(
						m_NormMagFieldValues[0] * m_NormMagFieldValues[0]
						+ m_NormMagFieldValues[1] * m_NormMagFieldValues[1]
						+ m_NormMagFieldValues[2] * m_NormMagFieldValues[2]);
			for (int i = 0; i < m_NormMagFieldValues.length; i++)
				m_NormMagFieldValues[i] /= m_Norm_MagField;
		}  // Magnetic Field

		if ((m_NormGravityVector == null) || (m_NormMagFieldValues == null))
			return;
		float[] R = new float[9];
		float[] I = new float[9];

		// getRotationMatrix returns false when it cannot build a matrix from the two vectors; then
		// the stored bearing keeps its old value.
		if (SensorManager.getRotationMatrix(R, I,
				m_NormGravityVector, m_NormMagFieldValues))
		{
			float[] values = new float[3];
			SensorManager.getOrientation(R, values);

			float x_ax;
			// values[0] is the azimuth in radians from getOrientation.
			x_ax = values[0];

			int screenRotation = getWindowManager().getDefaultDisplay().getRotation();
			float argh = 0;
			// Adds a quarter turn for each step of screen rotation so the heading follows the
			// displayed orientation; any other value leaves argh at 0.
			switch (screenRotation)
			{
				case Surface.ROTATION_0:
					argh = 0;
					break;

				case Surface.ROTATION_90:
					argh = (float)Math.PI / 2;
					break;

				case Surface.ROTATION_180:
					argh = (float)Math.PI;
					break;

				case Surface.ROTATION_270:
					argh = 3 * (float)Math.PI / 2;
					break;
			}  // Screen Rotation Switch
			x_ax += argh;
			// Converts radians to degrees and negates, so an azimuth of π/2 at ROTATION_0 stores
			// about -90.
			float degrees =  -(((float)(x_ax) * 360 / (2 * 3.14159f)));
			GlobalData.setBearing(degrees);
		}  // Matrix-Get  Worked
	}  // onSensorChanged
	@Override
	public void onAccuracyChanged(Sensor snsr, int accuracy)
	{
		int type = snsr.getType();

		if (type == Sensor.TYPE_GRAVITY)
			m_GravityAccuracy = accuracy;
		else if (type == Sensor.TYPE_MAGNETIC_FIELD)
			m_MagneticFieldAccuracy = accuracy;
	}  // onAccuracyChanged
	private float currentDegree = 0f;
	private RefreshHandler mRedrawHandler = new RefreshHandler();   
	private GeomagneticField gmf = null;
	void animate_bitmap (float degree) {
		// Adding 360 moves every region of KiraSudutKeMekah into 0 to 360: the first region ends
		// in 0 to 90, the second in 90 to 180, the third in 180 to 270, the fourth in 270 to 360.
		// Without a fix this shows 360.
		double ann_bearing = KiraSudutKeMekah() + 360;
		// Splits the angle into whole degrees and minutes: 292.5 gives 292 and 0.5 × 60 = 30,
		// shown as "Qibla: 292° 30'".
		double ann_bearingr4degree = Math.floor(ann_bearing);
		double ann_bearingr4minuteraw = (ann_bearing - ann_bearingr4degree) *60;
		double ann_bearingr4minute = Math.floor(ann_bearingr4minuteraw);
		double ann_bearingr4second =  Math.floor((ann_bearingr4minuteraw - ann_bearingr4minute) *60);
		String bearingString ="Qibla: "+((int)ann_bearingr4degree)+"\u00b0 "+((int)ann_bearingr4minute)+"'";
		
		double ann_bearing1 = degree;
		// Same split for the heading; floor rounds negatives down, so -90.3 gives -91° and 42'.
		double ann_bearing1r4degree = Math.floor(ann_bearing1);
		double ann_bearing1r4minuteraw = (ann_bearing1 - ann_bearing1r4degree) *60;
		double ann_bearing1r4minute = Math.floor(ann_bearing1r4minuteraw);
		double ann_bearing1r4second =  Math.floor((ann_bearing1r4minuteraw - ann_bearing1r4minute) *60);
		String bearingString1 =", Heading: "+((int)ann_bearing1r4degree)+"\u00b0 "+((int)ann_bearing1r4minute)+"'";
		
		tvHeading.setText(bearingString+bearingString1);
		
		// The pointer inside the bitmap is drawn at the qibla angle, while the animation below
		// turns the whole image view by the heading.
		image.setImageBitmap(CreateImag(ann_bearing));
		
		// Rotates about the view's centre from the last heading to the new one over 210 ms;
		// fillAfter keeps the final angle, and saving currentDegree makes the next animation start
		// from it.
		RotateAnimation ra = new RotateAnimation(
				currentDegree,
				degree, 
				Animation.RELATIVE_TO_SELF, 0.5f, 
				Animation.RELATIVE_TO_SELF,
				0.5f);
		// how long the animation will take place
		ra.setDuration(210);
		ra.setFillAfter(true);
		image.startAnimation(ra);
		currentDegree = degree;
	}
	class RefreshHandler extends Handler {
		@Override 
		public void handleMessage(Message msg) { 
			// Each tick reads the bearing last stored by onSensorChanged, redraws, and schedules
			// the next tick 100 ms later.
			float degree = GlobalData.getBearing();
			animate_bitmap (degree);
			mRedrawHandler.sleep(100); 
		}
		public void sleep(long delayMillis) { 
			// Clearing pending what=0 messages before posting keeps at most one tick queued,
			// whether the call comes from onCreate, onResume or handleMessage.
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis); 
		} 
	}

}
