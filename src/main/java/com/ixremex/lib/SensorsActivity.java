/*
 * Turns accelerometer and magnetometer readings into a compass bearing in whole degrees and
 * publishes it with GlobalData.setBearing. onStart registers this activity as listener on the
 * first sensor of each type and reads the stored latitude, longitude, height and offset strings to
 * build a GeomagneticField; onStop unregisters both. Each onSensorChanged low-pass filters the new
 * reading into mGravity or mMagnetic, then derives the azimuth from the pair and corrects it by
 * the field's declination. Most sensor state is static and is shared by every instance. Helpers
 * keep a rolling history of orientation readings and average it.
 */
package com.ixremex.lib;

import android.content.SharedPreferences;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SensorsActivity extends CoreActivity implements SensorEventListener
{ 
    private static final String TAG = "SensorsActivity";
        public static final int MIN_TIME_REQUEST = 5000;
 

        public static LocationManager locationManager;

        // compute variables to save cpu circles

        public static final AtomicBoolean computing = new AtomicBoolean(false);

        /**
         * Receives the azimuth, pitch and roll from SensorManager.getOrientation. Azimuth is in
         * radians.
         */
        private static final float[] orientation = new float[3];   
        private static float[] smoothed = new float[3];
        
        static SharedPreferences settings;
        // Device sensor manager
        private static SensorManager sensorMgr = null;

        private static List<Sensor> sensors = null;

        private static Sensor sensorGrav = null;

        private static Sensor sensorMag = null;

        // used to correct the bearing from magnetic north to true north.
        public static GeomagneticField gmf = null;

        /**
         * The last bearing in degrees after declination and wrapping.
         */
        private static double floatBearing = 0;

        private float[] grav = new float[3];

        private float[] mag = new float[3];

        /**
         * Fallback latitude, longitude and height, kept until the stored preference strings parse.
         */
        public double GLT = 3.250000;

        public double GBT = 101.416664123535;

        public double HGT = 0;

        public float qiblat_offset = 0;
        
		/**
		 * A ring buffer of at most mHistoryMaxLength orientation copies. mRotHistIndex is the next
		 * slot to overwrite.
		 */
		private List<float[]> mRotHist = new ArrayList<float[]>();

		private int mRotHistIndex;

		private int mHistoryMaxLength = 20;

		float[] mGravity = new float[3];
		float[] mMagnetic = new float[3];
		float[] mRotationMatrix = new float[9];
		private boolean is_removed=true;
		/**
		 * The magnetometer check runs last, so its result decides the final value.
		 */
		public boolean sensor_enabled=true;

 		private float mFacing = 0f;
 		
    	Location userLoc=new Location("service Provider");
        
        @Override
        public void onCreate(Bundle savedInstanceState) 
    	{
    		super.onCreate(savedInstanceState);
    		settings = PreferenceManager.getDefaultSharedPreferences(this);

    		try
    		{
    			// Preferences hold these as strings. If a parse fails, the values assigned before
    			// it stay and the rest keep their defaults.
    			GLT = Float.valueOf(settings.getString("LAT", "3.1597")); 

    			GBT = Float.valueOf(settings.getString("LONG", "101.7")); 

    			qiblat_offset = Float.valueOf(settings.getString("QIBLAT_OFFSET", "0")); 
    			
            	HGT = Float.valueOf(settings.getString("HEIGHT2", "0")); 
    		}
    		catch(Exception e)
    		{

    		}
    	}
        
        
       
        public void onStart() 
        {
       	 super.onStart();

       	 try
       	 {

       		sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);   

       		sensors = sensorMgr.getSensorList(Sensor.TYPE_ACCELEROMETER);
       		// Only the first sensor of each type is used.
       		if (sensors.size() >0)
       		{
       			sensorGrav = (Sensor) sensors.get(0);
       			sensorMgr.registerListener(this, sensorGrav, SensorManager.SENSOR_DELAY_NORMAL);
       		 	 
       		}
       		else
       		{
       			showMsg("Accelerometer sensor does not exist!");
       			sensor_enabled=false;
       		}
       		 
       		 
       		sensors = sensorMgr.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);

       		if (sensors.size() >0)
       		{
       			sensorMag = (Sensor) sensors.get(0);
   			 
       			sensorMgr.registerListener(this, sensorMag, SensorManager.SENSOR_DELAY_NORMAL);
       			sensor_enabled=true;
       		}
       		else
       		{
       			sensor_enabled=false;
       			showMsg("Magnetic field sensor does not exist!");
       		}

       		settings = PreferenceManager.getDefaultSharedPreferences(this);
       		
       		 
       		try
       		{

       			GLT = Float.valueOf(settings.getString("LAT", "3.1597")); 

       			GBT = Float.valueOf(settings.getString("LONG", "101.7")); 

       			qiblat_offset = Float.valueOf(settings.getString("QIBLAT_OFFSET", "0")); 
       			 
       			HGT = Float.valueOf(settings.getString("HEIGHT2", "0")); 

       			// The field model is built for the stored position and the current time. If any
       			// parse above fails, gmf is not rebuilt and the bearing uses whatever gmf already
       			// holds.
       			gmf =	new GeomagneticField((float) GLT, (float) GBT, (float) HGT, System.currentTimeMillis());
                userLoc.setLongitude(GBT);
                userLoc.setLatitude(GLT); 
                userLoc.setAltitude(HGT);

       		}
       		catch(Exception e)
       		{
       			qiblat_offset = 0;
       		}

       	 }
       	 catch (Exception e) 
       	 {
       		 // If setup throws, both listeners are removed and sensorMgr is cleared.
       		 try {
				if (sensorMgr != null) 
					 {
					     sensorMgr.unregisterListener(this, sensorGrav);
					     sensorMgr.unregisterListener(this, sensorMag);
					     sensorMgr = null;
				     }
			} catch (Exception e1) 
			{
				e1.printStackTrace();
			}
       		 
       		 
       	 }

        }
        public void onStop() 
        {
       	 super.onStop();

       	 // Each listener is removed in its own try, so a failure on one still lets the other be
       	 // removed.
       	 try 
       	 {
       		 sensorMgr.unregisterListener(this, sensorGrav);
   	     }
   	     catch(Exception e)
   	     { 
   	    	 try
   	    	 {
   	    		 e.printStackTrace();
   	    	 }
   	    	 catch(Exception e1)
	    	 {
   	    		 e1.printStackTrace();
	    	 }
   	    	 
   	     }

   	     try 
   	  
   	   	 {
   	    	 try
   	    	 {
   	    		 sensorMgr.unregisterListener(this, sensorMag);   
   	    	 }
   	       	 catch(Exception e)
   	   	     {
   	       		 e.printStackTrace();
   	   	     }
   	   	   	sensorMgr = null;

   	    
	   	 } 
	   	 catch(Exception e)
	   	 { 
	   		e.printStackTrace();
	   		
	   	 }
   	 
        }
        
                
        @Override
        public void onSensorChanged(SensorEvent event) 
        {

          // Events that arrive while another is being processed are dropped; the flag is cleared
          // at the end.
          if (!computing.compareAndSet(false, true)) return;
          
        
          
          if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) 
          {
        	  
        	  // The filtered values are copied into mGravity, so the next call filters against
        	  // them.
        	  smoothed = LowPassFilter.filter(event.values, mGravity);
		      mGravity[0]=smoothed[0];
			  mGravity[1]=smoothed[1];
			  mGravity[2]=smoothed[2];
			 
        	 
          } 
          else if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) 
          {
			
		      smoothed = LowPassFilter.filter(event.values, mMagnetic);
		      
		      mMagnetic[0]=smoothed[0];
		      mMagnetic[1]=smoothed[1];
		      mMagnetic[2]=smoothed[2];

        	}

		  if( mGravity != null && mMagnetic != null) {

				// When no rotation matrix can be produced, the published bearing stays as it was.
				if(SensorManager.getRotationMatrix(mRotationMatrix, null, mGravity, mMagnetic)) {

					  SensorManager.getOrientation(mRotationMatrix, orientation);
					  mFacing = orientation[0];

					  // The azimuth is negated and turned into degrees. For example, -π/2 gives 90
					  // and π/2 gives -90, which the wrap below turns into 270.
					  floatBearing = (float) (-mFacing * 360 / (2 * Math.PI));
					  // Declination shifts magnetic north to true north.
					  if ( gmf != null ){ floatBearing += gmf.getDeclination(); }
					  if (floatBearing < 0 ) { floatBearing += 360; }
					  
					  // The cast truncates, so 271.8 is published as 271.
					  GlobalData.setBearing((int)floatBearing);
				 }
		  }
		  computing.set(false);
       	 
        }
        
    	private void clearRotHist() {
			mRotHist.clear();
			mRotHistIndex = 0;
		}

		/**
		 * Once the buffer holds 20 entries, the entry at the index is replaced. After 20 adds the
		 * index wraps to 0, so the 21st copy replaces slot 0 and the index becomes 1.
		 */
		private void setRotHist() {
			final float[] clone = orientation.clone();
			if(mRotHist.size() == mHistoryMaxLength) {
				mRotHist.remove(mRotHistIndex);
			}
			mRotHist.add(mRotHistIndex++, clone);
			mRotHistIndex %= mHistoryMaxLength;
		}

		private float findFacing() {
			final float[] average = average(mRotHist);
			return average[0];
		}

		/**
		 * Averages each of the three components separately. An empty list divides 0 by 0 and gives
		 * NaN.
		 */
		public float[] average(List<float[]> lst) {
			final float[] result = new float[3];
			for(float[] arr : lst) {
				for(int i = 0; i < 3; ++i) {
					result[i] += arr[i];
				}
			}
			for(int i = 0; i < 3; ++i) {
				result[i] /= lst.size();
			}
			return result;
		}

      
		public void onAccuracyChanged(Sensor sensor, int accuracy) 
		{
	        // Only unreliable magnetometer accuracy is logged; other changes are ignored.
	        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
	        {
	            if (accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE)
	            {
	                Log.w(TAG, "Compass data unreliable");
	            }
	        }        

		}
      
}
