package com.ixremex.lib;

import android.app.ActivityManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Display;
import android.widget.RemoteViews;

public class UpdateServiceCore extends Service {
	
	private static final String TAG = "updateServiceCore";
	static IntentFilter filter;
	static BroadcastReceiver mReceiver;
	public boolean screenOff=false;
	public boolean isRunning=false;
	private int off_counter=0;
	public boolean foreGroundstarted=false;
	public IntentFilter sIntentFilter;
	public boolean isScreenOn() {
		if (Build.VERSION.SDK_INT >= 20) {
			DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
			boolean screenOn = false;
			for (Display display : dm.getDisplays()) {
				// an unknown display state is treated as on
				if (display.getState() == Display.STATE_ON || display.getState() == Display.STATE_UNKNOWN)
				{
					screenOn = true;
				}
			}
			return screenOn;
		}

		if (Build.VERSION.SDK_INT >= 16) {
			ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
			ActivityManager.getMyMemoryState(myProcess);
			boolean isInBackground = (myProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
			return !isInBackground;
		}
		PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
		return pm.isScreenOn();
	}


	public String get_action_update(){
		return "";
	}

    @Override
    public void onCreate() {
        super.onCreate();
		sIntentFilter = new IntentFilter();
		sIntentFilter.addAction(Intent.ACTION_TIME_TICK);
		sIntentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		sIntentFilter.addAction(Intent.ACTION_TIME_CHANGED);
		sIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		sIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
		sIntentFilter.addAction(get_action_update());
        android.util.Log.i(TAG, "Service Created! Register mTimeChangedReceiver");
        registerReceiver(mTimeChangedReceiver, sIntentFilter);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundInServer(this);
		}
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        android.util.Log.i(TAG, "unregister mTimeChangedReceiver");
        unregisterReceiver(mTimeChangedReceiver);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			android.util.Log.d(TAG, "stopForeground");
			if (foreGroundstarted) {
				stopForeground(true);  // true will remove notification
				android.util.Log.d(TAG, "real stopForeground");
			}
		}
        isRunning=false;
		android.util.Log.i(TAG, "Service destroyed!");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        try {
        	android.util.Log.i(TAG, "Widget Start UpdateService");
        	if (intent!=null){
        		 android.util.Log.i(TAG, "intent != null isRunning:"+isRunning);
                 if (!isRunning){
                	isRunning=true;
	                boolean draw = intent.getBooleanExtra("draw",true); 
	                android.util.Log.i(TAG, "intent != null isRunning:"+isRunning+" draw:"+draw);
                    if (draw)
		            update(getApplicationContext());
                 }else{
                	 update(getApplicationContext());
                 }
	        }  
        } catch (Exception e) {
        	   android.util.Log.i(TAG, "OnStart();"+e.getMessage());
        }
        return START_STICKY;
    }

    private void update(Context mContext) {
		ComponentName thisWidget = getWidgetComponent(UpdateServiceCore.this); // get the
        // name of your widget
        AppWidgetManager manager = AppWidgetManager
	                .getInstance(UpdateServiceCore.this);
        int[] wids = manager.getAppWidgetIds(thisWidget);
        android.util.Log.i(TAG, "update....here length:"+wids.length);
        
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        final int N = wids.length;
        int count=0;
        for (int i=0; i<N; i++) {
        	  int widgetId = wids[i];
		      String isselected = "widget_bool_"+widgetId;
		      
		      boolean bool=pref.getBoolean(isselected, false);
		      if (!bool){
		     	 android.util.Log.i(TAG, isselected+"=false");			     	
		      }
              android.util.Log.i(TAG, isselected+"=true");			     	
		      
		   // update the layouts
	      RemoteViews remoteViews = getWidgetProvider();
           int code = pref.getInt("widget_style_"+widgetId,0);
           android.util.Log.i(TAG, "Update!widget_style_"+String.valueOf(widgetId)+"_draw_style_"+String.valueOf(code));
           Bitmap bm = null;
           try {
        	   WaktuSolatWidgetDraw wd=new WaktuSolatWidgetDraw(getApplicationContext(),false);
        	   Bitmap bmp=wd.drawwidget(code,0);
               bm=scaleDownBitmap(bmp,250,mContext);
           }catch (OutOfMemoryError e){
               android.util.Log.i(TAG, "OutOfMemoryError:"+e.getMessage());
           }

		      // register an on-click
		      // listener
		     if (bm!=null) {
                 try {
                     android.util.Log.i(TAG, "set widget intent!");
                     setWidgetIntent(UpdateServiceCore.this, remoteViews, manager, bm, widgetId);
                     android.util.Log.i(TAG, "set widget intent! done");
                     count++;
                 } catch (OutOfMemoryError err) {
                     android.util.Log.i(TAG, "OutOfMemoryError err:" + err.getMessage());
                 }catch (Exception err1){
                     android.util.Log.i(TAG, "Exception err:" + err1.getMessage());
                 }
             }
         }
		   // update the layouts
        android.util.Log.i(TAG, "update....here");
			ComponentName thisWidget2 = getWidgetListComponent(UpdateServiceCore.this); // get the
		      // name of your widget
		      AppWidgetManager manager2 = AppWidgetManager
		              .getInstance(UpdateServiceCore.this);
		      int[] wids2 = manager2.getAppWidgetIds(thisWidget2);
		   android.util.Log.i(TAG, "update....here...2 size:"+wids2.length);
		      for (int widgetId2 : wids2) {
				   String isselected = "widget2_bool_"+widgetId2;
			      pref.getBoolean(isselected, false);
             android.util.Log.i(TAG, "update....here...3");
					RemoteViews  remoteViews2 = getWidgetListProvider();

                int code2 = pref.getInt("widget2_style_"+widgetId2,0);
                Bitmap bmp2=null;
                try {
                    WaktuSolatWidgetDraw wda = new WaktuSolatWidgetDraw(UpdateServiceCore.this, false);
                    bmp2 = wda.drawwidget(code2, 1);
                    int w=250;
                    if (code2==6)
                        w=180;
                    bmp2 = scaleDownBitmap(bmp2, w, this);
                }catch (OutOfMemoryError e){}
             android.util.Log.i(TAG, "update....here...5");
                    if (bmp2!=null) {
                        try {
                            setWidgetListIntent(UpdateServiceCore.this, remoteViews2, manager2, bmp2, widgetId2);
                            count++;
                        } catch (OutOfMemoryError | Exception err) {
                        }
                    }
          android.util.Log.i(TAG, "update....here...20");
		      }

            android.util.Log.i(TAG, "update....here...40");
           if (count==0){
               android.util.Log.d(TAG, "count:"+count+" isScreenOn:"+isScreenOn()+ " stopSelf");
                stopSelf();
           }
    }

	private final BroadcastReceiver mTimeChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			android.util.Log.i(TAG,action);

			if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				screenOff = true;
				android.util.Log.i(TAG, "Screen off=true");
				if (foreGroundstarted) {
					com.ixremex.lib.UpdateServiceCore.this.off_counter++;
				}
			} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
				screenOff = false;
				off_counter = 0;
				update(context);
				android.util.Log.i(TAG, "Screen Off=false");
			}
			if ((action.equals(Intent.ACTION_TIME_CHANGED))||(action.equals(Intent.ACTION_TIMEZONE_CHANGED))||(
					action
					.equals(get_action_update()))||(action.equals(Intent.ACTION_TIME_TICK))||(action.equals(Intent.ACTION_SCREEN_ON))) {
				try {
						// stop the service after several updates with the screen off
						if (!isScreenOn()){
                            com.ixremex.lib.UpdateServiceCore.this.off_counter++;
                            if (com.ixremex.lib.UpdateServiceCore.this.off_counter >= 5) {
                                off_counter = 0;
                                android.util.Log.d(TAG, "Screen off=true:stopSelf");
                                stopSelf();
                            }
                        }
                        android.util.Log.i(TAG, "Widget mTimeChangedReceiver off_counter:"+off_counter);
				android.util.Log.i(TAG, "updated!");
					update(context);
				}catch(Exception err){
					 android.util.Log.d(TAG, "erro:"+err.getMessage());
				}
			}
			android.util.Log.i(TAG, "done:"+action);
			

		}
	};

	public ComponentName getWidgetComponent(Context context){
		return null;
	}

	public ComponentName getWidgetListComponent(Context context){
		return null;
	}

	public RemoteViews getWidgetProvider(){
		return null;
	}
	public RemoteViews getWidgetListProvider(){
		return null;
	}
	public void setWidgetIntent(Context context, RemoteViews views,
									AppWidgetManager manager, Bitmap bmOverlay, int widgetId){

	}
	public void setWidgetListIntent(Context context, RemoteViews views,
								AppWidgetManager manager, Bitmap bmOverlay, int widgetId){

	}

    public static Bitmap scaleDownBitmap(Bitmap photo, int newHeight, Context context) {

        final float densityMultiplier = context.getResources().getDisplayMetrics().density;


        int h;
        int w;
        if (photo!=null){
            h=photo.getHeight();
            w=photo.getWidth();
        }else{
            h=newHeight;
            w=newHeight;
            photo=Bitmap.createBitmap(h,h,Bitmap.Config.ARGB_8888);
        }
        int scaledH = (int) (newHeight*densityMultiplier);
        w=(int) ((double) (w*scaledH)/h);

        photo = Bitmap.createScaledBitmap(photo, w, scaledH, true);

        return photo;
    }

	public void startForegroundInServer(Context context){

	}
}
