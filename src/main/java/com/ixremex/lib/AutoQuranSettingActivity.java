/*
 * Shows a full-width OpenGL view drawn by a GLNewWaktuSolat renderer, but only on devices that
 * report OpenGL ES 2.0 or higher, and keeps the screen dimly awake while the activity is resumed.
 * The renderer gets mUpdateHandler, so its messages reach activity_handleMessage, which currently
 * handles no message types. The wake lock is acquired in onResume and released in onPause, and the
 * GL view is paused and resumed with it.
 */
package com.ixremex.lib;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bravivex.lib.GLSurf;

public class AutoQuranSettingActivity extends simpleActivity {
	protected UpdateHandler mUpdateHandler = new UpdateHandler();	
	private PowerManager.WakeLock wl;	
	protected Vibrator vb = null;
		
	public GLSurf mGLView = null;
	public GLNewWaktuSolat mRenderer = null;
	
    protected void activity_handleMessage(Message msg) {
  		
 	   try {   		
 	       switch (msg.what) {	       
 	       }
       } catch (Exception e) {}    
       
 	}
    	
	/**
	 * Created in a field initializer, so it binds to the activity's thread and renderer messages
	 * are handled there.
	 */
	class UpdateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {  
        	activity_handleMessage(msg);
         }     			
	}	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play_quran);
	    
		vb = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);	    	    	    	    	    
	    		    	
		if(hasGLES20()){
			
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);;
			actionBar.hide();
			mGLView = new GLSurf(this);
			mRenderer =  new GLNewWaktuSolat(this);
			mGLView.mRenderer = mRenderer;
			mGLView.setRenderer(mRenderer);
	        mGLView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
	        mRenderer.mMsgHandler = mUpdateHandler;
	             
    	    LinearLayout top = (LinearLayout) findViewById(R.id.top_layout);
    	    final int px_dp = getResources().getDisplayMetrics().widthPixels;
    	    // Height is the screen width plus 13.5% of it; for 1080 px wide, 1080*0.135 = 145.8
    	    // truncates to 145, giving 1225 px.
    	    RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(px_dp,(int)(px_dp*0.135f) + px_dp);
    	    top.addView(mGLView,rlp);
    	    }
		
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);        
         // The lock is created once here, before onResume first acquires it.
         wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,"DoNjfdhotDimScreen");        
	}
	
	@Override
    protected void onPause() {
        super.onPause();
        
        if (mGLView != null) {
            mGLView.onPause();
        }
        // Paired with acquire in onResume, so the lock is held only while the activity is in the
        // foreground.
        wl.release();
        }

    @Override
	    protected void onResume() {
        super.onResume();        
        if (mGLView != null) {
            mGLView.onResume();
        }
        wl.acquire();
    }
    
    private boolean hasGLES20() {
        ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 means ES 2.0.
        return info.reqGlEsVersion >= 0x20000;
    }
}
