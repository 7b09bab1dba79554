/*
 * Runs a screen that shows a prayer-time clock (WaktuSolatClock) while AzanPlayService plays. The
 * screen stops that service and closes when the user presses Back, picks the settings menu item,
 * or a MEDIA_STOP broadcast arrives. onCreate reads coordinates and display settings from the
 * default SharedPreferences and picks the storage directory and download_svr, which the receiver
 * and AsyncDemo need later. While resumed, DataUpdateReceiver handles broadcasts, and
 * RefreshHandler pushes the current fields into the clock through updateUI. A text line is fetched
 * from download_svr, saved as mutiarakata.txt in directory, decoded with OBase64 and given to the
 * clock through sethadithstr.
 */
package com.bravivex.actif;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.OBase64;
import com.ixremex.lib.WaktuSolatClock;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

public class PlayAzanCustom extends simpleActivity
{
	
	/**
	 * Static, so one handler is shared by every instance of this activity; onCreate replaces it,
	 * and onResume rebuilds it if it is null.
	 */
	public static RefreshHandler mRedrawHandler;	
	
    public int theme_type; 
	public boolean prefMutiaraKata;
	
	/**
	 * Filled from the AZANSTR preference, either when an AZANSTR broadcast arrives or on resume
	 * when azanstr_changed is true.
	 */
	public String WaktuStr;
	/**
	 * Holds mutiarakata.txt; it is the private "media" dir unless a folder named after the package
	 * exists on external storage.
	 */
	public File directory;
  	/**
  	 * Starts as the value of db.isActivate(), and onCreate may then clear it (random draw or point
  	 * total) or force it true for one specific user id.
  	 */
  	public boolean isNotActivate;
	/**
	 * Base URL read from the database in onCreate; AsyncDemo appends a script path to it, so it
	 * must be set before a fetch is started.
	 */
	public String download_svr;

	/**
	 * Stays null until setupWaktuSolat builds it; updateUI and the MUTIARAKATA handling check for
	 * null and skip when it is null.
	 */
	public WaktuSolatClock mWaktuSolatClock = null;
	public float GLT = 3.25F;
	public float GBT = 101.416664F;
	public float GMT = 8.0F;
	public float HGT = 0.0F;
	public String CurrCity = "";
	public String Locality = "";
	public boolean prefEnglish = false;
	public boolean prefAntiClockWise = false;
	public boolean prefAnimatedClock = true;
	public boolean pref24hrFormat = true;
	public boolean emulated = false;
	/**
	 * Set false in onResume and true in onPause, so it is false only while the screen is in the
	 * foreground.
	 */
	public boolean pause_sync = true;
	public String userid = null;
		
	/**
	 * Registered in onResume and unregistered in onPause, so broadcasts are handled only while the
	 * activity is in the foreground. Each action gets its own if, but an intent carries one
	 * action, so at most one branch runs.
	 */
	private class DataUpdateReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
  			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PlayAzanCustom.this);
  			// Reads the first line of the saved file, decodes it with OBase64 and shows it on the
  			// clock if the clock exists; a read failure is swallowed and leaves str_content null.
  			if (intent.getAction().equals("MUTIARAKATA")) 
			{
	          	File dirFile = new File(directory,"mutiarakata.txt");	
  			 	if(dirFile.exists())
  				{  						    	
  					String str_content=null;
  					BufferedReader br;
  					try 
  					{
  						br = new BufferedReader(new FileReader(dirFile));
  						str_content = br.readLine();
  					} catch (IOException e) 
  					{
  					}
  					byte[] data = OBase64.decode(str_content, 0);
  					String text = "";
 					try 
 					{
 						text = new String(data, "UTF-8");
 						if (mWaktuSolatClock != null)
 						mWaktuSolatClock.sethadithstr(text);
 					} catch (UnsupportedEncodingException e) 
 					{
 						e.printStackTrace();
 					}
  				}                                          						   							   					
			}  			
  			// The new AZANSTR value is read from preferences, not from the intent, so the sender
  			// has to store it there before it broadcasts.
  			if (intent.getAction().equals("AZANSTR")) 
			{
  				WaktuStr=prefs.getString("AZANSTR", "");
  				setbackgnd();
  			}          			
          			if (intent.getAction().equals("WAKTUSOLAT")) 
          			{
          				setbackgnd();
          			}          			
  			// Stopping the player before finish() keeps the service from playing on after the
  			// screen has closed.
  			if (intent.getAction().equals("MEDIA_STOP")) 
  			{
  				Log.d("WS","received broadcast media stop");
  				stopPlayer();
  			    finish();
  			}
  			
			// Takes coordinates from the intent extras and falls back to 3.25 / 101.42 when they
			// are absent. Locality becomes either the city name or a formatted coordinate pair.
			if (intent.getAction().equals("LOCATION_UPDATE")) 
			{
				SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(PlayAzanCustom.this);
				// Get the current location's latitude & longitude
 	          	GLT = (float) intent.getDoubleExtra("Latitude", 3.25);
 	            GBT = (float) intent.getDoubleExtra("Longitude", 101.42); 	            
 	            CurrCity = intent.getStringExtra("Locality");
 	            prefEnglish=intent.getBooleanExtra("prefEnglish",false);
 	            
 	            // An empty city name falls back to coordinates. A null extra gives a null
 	            // CurrCity, which fails this check and is copied to Locality unchanged.
 	            if ("".equals(CurrCity))
 	            {
 	            	// No city name: show coordinates as degrees and minutes
 	            	float Lat, Long;						    	
 	            	Lat=GLT;																
 	    			// The whole degrees come from floor, and the fraction times 60 is cut to whole
 	    			// minutes; for example, 3.25 gives "3° 15'" and 101.42 gives "101° 25'".
 	    			double intPart = Math.floor(Lat);	        
 	    			double decPart = (Lat - intPart) * 60.0;
 	    			double secPart = ((Lat - intPart) * 60.0 - decPart) * 60.0;									
 	    	    
 	    			String lt1;										    								
 	    			lt1 = String.valueOf((int)intPart) + "\u00B0 " 
 	    					+ String.valueOf((int)decPart) + "'";

 	    			Lat=GBT;																
 	    			intPart = Math.floor(Lat);	        
 	    			decPart = (Lat - intPart) * 60.0;
 	    			secPart = ((Lat - intPart) * 60.0 - decPart) * 60.0;									
 	    			lt1 = lt1 + ", "	    	+ String.valueOf((int)intPart) + "\u00B0 " 
 	    								+ String.valueOf((int)decPart) + "'";
 	    	        Locality=lt1;
 	            }
 	            else
 	            {
  	            	Locality=CurrCity;
 	            }
	            // Setting LastMinute to -1, a value outside the 0–59 minute range, and reloading
	            // the offsets lets the clock rework its times for the new position.
	            mWaktuSolatClock.LastMinute=-1;
	            mWaktuSolatClock.solatcalc.reloadOffset(); 	            	
 			}          			
		}
	}     

	/**
	 * Fetches a new text entry in the background and stores it. doInBackground does the HTTP POST,
	 * and onPostExecute writes the first entry's "mutiara" field to mutiarakata.txt and reloads it
	 * into the clock on the UI thread.
	 */
	class AsyncDemo extends AsyncTask<Context, ProgressBar, JSONArray>
	{
	    /**
	     * Sends querystr as a form-encoded POST body and returns the reply parsed as a JSONArray.
	     * It returns null on a non-200 status, a bad URL, an I/O error or a JSON parse failure,
	     * and it always disconnects in finally.
	     */
	    protected JSONArray get_post_method(String url, String querystr) 
	    {
	        StringBuilder sb = new StringBuilder();
	        byte[] query = querystr.getBytes();
	         int queryLen = query.length;
	         HttpURLConnection con=null;
	         JSONArray jsonObject = null;	         	        	         	        
	         
	         try
	         {
		         // On API level 20 and below, every "https" in the URL is replaced with "http"
		         // before connecting.
		         if (Build.VERSION.SDK_INT <= 20)
		         {	        		 
		        	 url = url.replace("https","http");
		        	 Log.e("api19","url:"  + url );
		         }	        		 

	          URL myurl = new URL(url);	          
	          con = (HttpURLConnection) myurl.openConnection();
	          con.setDoOutput(true);
	          // Redirects are not followed, so a 3xx reply is not 200 and yields null.
	          con.setInstanceFollowRedirects(false);
	          con.setRequestMethod("POST");
	          con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	          con.setRequestProperty("charset", "utf-8");
	          con.setRequestProperty("Content-Length", Integer.toString(queryLen));
	          con.setUseCaches( false );

            	DataOutputStream output = new DataOutputStream( con.getOutputStream());
            	output.write(query);
	         // getResponseCode sends the request and waits for the reply; the output stream is
	         // flushed and closed only after that.
	         int responseCode=con.getResponseCode();
	         Log.i("POST", "HTTP Response is : " + con.getResponseMessage() + ": " + responseCode);
	         output.flush();
	         output.close();

	         // Any status other than 200 returns the still-null jsonObject without reading the
	         // body.
	         if (responseCode!= 200) 
	         {
	            System.out.println(con.getResponseMessage());
	            return jsonObject;
	         } 
	         BufferedReader reader = new BufferedReader  (  new InputStreamReader (con.getInputStream(), "utf-8"));
	         String line = null;
	         while ((line = reader.readLine()) != null) 
	         {
	            sb.append(line + "\n");
	            Log.d("WS",line);
	         }
	         reader.close();	         

	          try 
	            {
	            	Log.d("WS","f="+sb.toString());
	                // Each line is rejoined with "\n", and the whole body must be one JSON array;
	                // an object or other text logs a parse error and returns null.
	                jsonObject = new JSONArray(sb.toString());
	            } catch (JSONException e) 
	            {
	                Log.e("log_tag", "Error parsing data " + e.toString());
	            }
	         System.out.println(""+sb.toString());        
	         
	         return jsonObject;
	          
	        } catch (MalformedURLException e) 
	        {
		           e.printStackTrace();	        	 
	        }  catch (IOException e) 
	        {
	            e.printStackTrace();
	        } finally 
	        {
	         if (con != null) 
	         {
	        	 con.disconnect();
	         } 
	        }	    	    
	        return jsonObject;	    	
		}

	    Boolean cancelTask = true;	    

	    /**
	     * Builds the URL from download_svr plus a lang parameter, "eng" when prefEnglish is true
	     * and "bm" otherwise. The query body is empty, so Content-Length is 0.
	     */
	    @Override
		protected JSONArray doInBackground(Context... params) 
		{
	    	String querystr="";
	        String url=download_svr + "bravivex/getnew_hadith.php?";	        
	        if (prefEnglish==true)
	        {
	        	url += "&lang=eng";
	        }
	        else
	        {
	        	url += "&lang=bm";
	        }
			Log.d("WS",url);
			JSONArray jobj = get_post_method(url, querystr);				 
	        return jobj;
		}	    
		/**
		 * Does nothing for a null or empty array. Otherwise it takes element 0's "mutiara" string,
		 * overwrites mutiarakata.txt and then reads and decodes the file again so the clock shows
		 * the new text.
		 */
		@Override
		protected void onPostExecute(JSONArray jobj) 
		{	        
	        try {
			  	if (jobj!=null)
			  	{
					if (jobj.length()>0)
					{
						// A missing "mutiara" key throws JSONException, which the outer catch
						// swallows, so the file is left unchanged.
						String mutiara = jobj.getJSONObject(0).getString("mutiara");
	          	        	            	
						File dirToSave = directory;
						File zipFile = new File(dirToSave,"mutiarakata.txt");            	            	        		
						try {
							// The old file is deleted first so the write starts from an empty
							// file.
							zipFile.delete();
							FileOutputStream fos = new FileOutputStream(zipFile);
							fos.write(mutiara.getBytes(), 0, mutiara.length());
							fos.close();                    	            
		                    File dirFile = new File(directory,"mutiarakata.txt");                    		                    
		            	    
		            	    if(dirFile.exists())
		            	    {		            	        					  						    	
		            	    	String str_content=null;
		            	    	BufferedReader br;
		            	    	try {
		            	    		br = new BufferedReader(new FileReader(dirFile));
		            	    		str_content = br.readLine();
		            	    	} catch (IOException e) {
		            	    	}	            	        					  					  		            	    		 
		            	        byte[] data;
		            	        try {	            	        	 
		            	        	data = OBase64.decode(str_content, 0);
		            	        	String text = "";
		            	        	try {
		            	        		text = new String(data, "UTF-8");
		            	        		// mWaktuSolatClock is not null-checked here; if it is
		            	        		// null, the inner catch(Exception) swallows the exception
		            	        		// and the text is saved but not shown.
		            	        		mWaktuSolatClock.sethadithstr(text);
		            	        	} catch (UnsupportedEncodingException e) {
		            	        		e.printStackTrace();
		            	        	}
		            	        	
		            	        } catch(Exception e) { }		
		            	            	       
		            	    }
						}catch (Exception e) {	                     
						}            	        	
					}
			  	}
	        } catch (JSONException e) {
			}	            	       	            	         	            	        	    	    
		}

		protected void stopIt(){
	        cancelTask = false;
		}		
	}	  
    
    private DataUpdateReceiver dataUpdateReceiver;
    /**
     * Order matters here: MEDIA_STOP is cleared, then directory is chosen, download_svr and the
     * activation flag are loaded, then coordinates and preferences are read. Everything sits in
     * one try, so an exception such as a bad number in LAT skips the rest and leaves the field
     * defaults.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);        

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        
        try 
        {
        	userid = settings.getString("user_id", "");	        
	    	// The preference key itself comes from another preference, "point_value_section",
	    	// which defaults to "point_value"; a missing value reads as 0.
	    	float point_value = settings.getFloat(settings.getString("point_value_section", "point_value"), 0);        		    	
	    	
	        SharedPreferences.Editor prefeditor = settings.edit();
	        // Clears a stale MEDIA_STOP flag; otherwise the check in onResume would finish this
	        // new screen as soon as it opened.
	        prefeditor.putBoolean("MEDIA_STOP", false);
	        prefeditor.commit();
	        
	        ContextWrapper cw = new ContextWrapper(this);
	        directory = cw.getDir("media", Context.MODE_PRIVATE);
	        

            try
            {
	            // If the package-named folder on external storage exists, it replaces the private
	            // dir as the place for mutiarakata.txt. Any failure keeps the private dir.
	            String strFilesDirectory = getPackageManager()
	                    .getPackageInfo(getPackageName(), 0).packageName;

	            // Controle du dossier
	            if (Environment.getExternalStorageDirectory().exists())
	            {
		            File directoryWithMedias = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + strFilesDirectory);
		            if (directoryWithMedias.exists())
		            {
		                directory = directoryWithMedias;
		            }
	            }
            }
            catch (Exception ex)
            {
            	
            }        
 		
 		// db.isActivate() is stored in isNotActivate as it is; the lines below only change that
 		// stored value.
 		DatabaseHandler db = SolatApplication.getHelper(this);
 		download_svr=db.get_download_svr();
 		isNotActivate=db.isActivate();

	 	if (userid.equals("user@mail.example"))
	 	{
 	 		isNotActivate=true; 
	        }	            	        
 		// As with point_value, the key is read through "user_id_section"; without LOGIN_OK the
 		// value is replaced by an empty string.
 		String iapikey = settings.getString(settings.getString("user_id_section", "user_id"), ""); 
		boolean register = settings.getBoolean("LOGIN_OK", false); 	 		
		if (register==false) iapikey="";            	  	        
		iapikey.length();
 		if (isNotActivate)
 		{
 			// A lower point_value gives a higher new_point, and new_point chooses a level band 30
 			// points wide. For example, point_value 0 gives new_point 500, which falls in
 			// [480,510), so level is 17. Values in [210,240) or at 510 and above match no band and
 			// keep the default of 17.
 			float new_point = 500 - point_value;
 		    int level=17; 		    
 			if (new_point < 30) level=1;
 			if (new_point < 60 & new_point >= 30) level=2;
 			if (new_point < 90 & new_point >= 60) level=3;
 			if (new_point < 120 & new_point >= 90) level=4;
 			if (new_point < 150 & new_point >= 120) level=5;
 			if (new_point < 180 & new_point >= 150) level=6;
 			if (new_point < 210 & new_point >= 180) level=7;
 			if (new_point < 270 & new_point >= 240) level=9;
 			if (new_point < 300 & new_point >= 270) level=10;
 			if (new_point < 330 & new_point >= 300) level=11;
 			if (new_point < 360 & new_point >= 330) level=12;
 			if (new_point < 390 & new_point >= 360) level=13;
 			if (new_point < 420 & new_point >= 390) level=14;
 			if (new_point < 450 & new_point >= 420) level=15;
 			if (new_point < 480 & new_point >= 450) level=16;
 			if (new_point < 510 & new_point >= 480) level=17;    				
 			Random rand = new Random();
 			int max = level;
 			int min = 1;
 			// jj is the middle of 1..level. The flag is cleared when the draw ii lands on jj-1, jj
 			// or jj+1. With level 17, jj is 9 and ii is uniform in 1..17, so 8, 9 or 10 clears it,
 			// a 3-in-17 chance. With level 2, jj is 1 and ii is 1 or 2, so it is always cleared.
 			int jj = (max + min) / 2;

 			int ii = rand.nextInt(max - min + 1) + min;
 			if ((isNotActivate) && (ii == jj-1 || ii == jj || ii == jj+1))
 			{
 				isNotActivate = false;        				 	
 			}        			
            // A point total of 500 or more clears the flag whatever the draw gave.
            if (point_value >= 500)
            {
     			isNotActivate = false;        				 	
            }        			        			
 		}
	        
	     	// Each value is stored as a String preference and parsed here. Non-numeric text
	     	// throws, and the outer catch then skips all the later settings.
	     	GLT=Float.valueOf(settings.getString("LAT","3.25"));
	     	GBT=Float.valueOf(settings.getString("LONG", "101.42"));
	        HGT=Float.valueOf(settings.getString("HEIGHT2", "0"));
	        GMT=Float.valueOf(settings.getString("GMT2", "8"));
	      	theme_type=Integer.valueOf(settings.getString("THEME2", "6"));
	        prefMutiaraKata = settings.getBoolean("prefMutiaraKata", true);        	           
	      	pref24hrFormat=settings.getBoolean("pref24hrFormat", true);
	     	prefEnglish=settings.getBoolean("prefEnglish", false);
	      	prefAnimatedClock=settings.getBoolean("prefAnimatedClock", false);
	        prefAntiClockWise=settings.getBoolean("prefAntiClockWise", true);
	        CurrCity=settings.getString("CITY", "");
	        // Same degrees-and-minutes format as the LOCATION_UPDATE branch; for example, GLT 3.25
	        // and GBT 101.42 give "3° 15', 101° 25'".
	        if ("".equals(CurrCity))
	        {
	            double intPart = Math.floor(GLT);
	            double decPart = (GLT - intPart) * 60.0;
	            double secPart = ((GLT - intPart) * 60.0 - decPart) * 60.0;
	            String lt1 = String.valueOf((int)intPart) + "\u00B0 " 
	            		   + String.valueOf((int)decPart) + "'";
	            intPart = Math.floor(GBT);
	            decPart = (GBT - intPart) * 60.0;
	            secPart = ((GBT - intPart) * 60.0 - decPart) * 60.0;
	            lt1 = lt1 + ", "+ String.valueOf((int)intPart) + "\u00B0 " 
						   + String.valueOf((int)decPart) + "'";
	            Locality=lt1;									        	
	        }
	        else
	        	Locality=CurrCity;
	        	        
        } catch(Exception e)
        {
        	
        }
        
		// A new handler replaces any shared instance, and updateUI pushes the loaded settings into
		// the clock if it exists yet.
		mRedrawHandler = new RefreshHandler();			
		updateUI();
    }
    
	/**
	 * Does nothing here; the AZANSTR and WAKTUSOLAT broadcasts call it.
	 */
	protected void setbackgnd(){}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
    	// R.id.setting_menu_id must exist in R.menu.menu, or findItem returns null and setVisible
    	// throws.
    	MenuItem SettingItem = menu.findItem(R.id.setting_menu_id);
		SettingItem.setVisible(true);

    	return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId()) 
        {
            case R.id.getnewhadith:
	            
	            // Starting with HONEYCOMB, execute runs tasks one at a time, so executeOnExecutor
	            // with THREAD_POOL_EXECUTOR lets the fetch run next to other tasks.
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
	            {
			        AsyncDemo task = new AsyncDemo();
			        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, PlayAzanCustom.this);	            	
		        } else 
		        {
			        AsyncDemo task = new AsyncDemo();
			        task.execute(PlayAzanCustom.this);	            	
		        }
		        return true;            	        
        
		// The settings item only stops playback and closes this screen.
		case R.id.setting_menu_id:
			stopPlayer();
			finish();
			return true;        	
			
            default:
                return super.onOptionsItemSelected(item);
        }
    }      


	@Override
	protected void onPause() 
	{
		super.onPause();
		pause_sync=true;		

		// The receiver is null until the first onResume, and onPause runs only after onResume, so
		// the unregister matches the registrations made there.
		if (dataUpdateReceiver!=null)
			unregisterReceiver(dataUpdateReceiver);

	}      


	@Override
	protected void onResume() 
	{
		super.onResume();
		pause_sync=false;
	    try 
	    {	    	
			// Schedules one updateUI about 200 ms later. If the static handler is null, the
			// NullPointerException path builds it and updates at once.
			mRedrawHandler.sleep(200);	        
		} catch (NullPointerException ne)
		{
        	mRedrawHandler = new RefreshHandler();			
    		updateUI();
		}
	    
	    if (dataUpdateReceiver==null)
        {
            dataUpdateReceiver = new DataUpdateReceiver();
        }

        // The same receiver instance is registered once for each of the five actions it handles in
        // onReceive.
        IntentFilter intentFilter = new IntentFilter("WAKTUSOLAT");
        registerReceiver(dataUpdateReceiver, intentFilter);

        intentFilter = new IntentFilter("MUTIARAKATA");
        registerReceiver(dataUpdateReceiver, intentFilter);

        intentFilter = new IntentFilter("LOCATION_UPDATE");
        registerReceiver(dataUpdateReceiver, intentFilter);

        intentFilter = new IntentFilter("MEDIA_STOP");
        registerReceiver(dataUpdateReceiver, intentFilter);
        
        intentFilter = new IntentFilter("AZANSTR");
        registerReceiver(dataUpdateReceiver, intentFilter);
        
	    SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(this);	    

        // Coordinates are reloaded on every resume so changes made in another screen apply. A
        // non-numeric value throws here, because this part has no try.
        GLT=Float.valueOf(prefs1.getString("LAT","3.25"));
     	GBT=Float.valueOf(prefs1.getString("LONG", "101.42"));
     	HGT=Float.valueOf(prefs1.getString("HEIGHT2", "0"));
     	GMT=Float.valueOf(prefs1.getString("GMT2", "8"));

        
        if (prefs1.getBoolean("azanstr_changed",false)==true)
        {
	    	WaktuStr=prefs1.getString("AZANSTR", "");
        }
        CurrCity=prefs1.getString("CITY", "");
        // Unlike onCreate, Locality is set to the raw city name, so an empty CITY gives an empty
        // Locality instead of coordinates.
        Locality=CurrCity;

        
    	if (mWaktuSolatClock!=null)
    	{
	        mWaktuSolatClock.solatcalc.reloadOffset(); 
    	}	        	        
        // If playback was stopped while this screen was in the background, it closes as soon as it
        // resumes.
        if (prefs1.getBoolean("MEDIA_STOP",false)==true)
        {
    		int ii=new Random().nextInt(3)+1;
    		if 	(isNotActivate)		    
    		{
    		}
    		finish();
        }
	}

	/**
	 * The answer depends only on mWaktuSolatClock.solatcalc.h_m and h_d, plus one name check. It
	 * is true when h_m is 10, or h_m is 12 and h_d is 10 to 13, or AzanString is "EidTakbeer". For
	 * example, h_d 11 with h_m 12 gives true for any name, and h_d 14 with h_m 12 with "Zohor"
	 * gives false. The clock must not be null.
	 */
	boolean get_eid_takbir(String AzanString)
	{
	         if (mWaktuSolatClock.solatcalc.h_m == 10)
	         {
        		 return true;	         		 
	         }
	         
	      	 // This check comes before any name test, so these dates return true whatever
	      	 // AzanString is.
	      	 if 	 ((mWaktuSolatClock.solatcalc.h_d==10 || 
	      			   mWaktuSolatClock.solatcalc.h_d==11 || 
	      			   mWaktuSolatClock.solatcalc.h_d==12 || 
	      			   mWaktuSolatClock.solatcalc.h_d==13)
	      			&& mWaktuSolatClock.solatcalc.h_m==12)	      		 
	      	{
	      		return true;
	      	}
	      	// A null AzanString throws here unless one of the date checks above has already
	      	// returned.
	      	if (AzanString.equals("EidTakbeer")) 
	      	{
              	return true;
	      	}

	      	// Tahajjud
	      	if (AzanString.equals("Tahajjud")) 
	      	{
	      	// Each per-name block below tests only h_d==1 with h_m==10 and the h_d 10–13 with
	      	// h_m==12 range, and both were already answered above. A name that reaches these
	      	// blocks therefore falls through to false.
	      	if (mWaktuSolatClock.solatcalc.h_d==1 && mWaktuSolatClock.solatcalc.h_m==10)
	      	{
              	return true;
	      	}

	      	if 	 ((mWaktuSolatClock.solatcalc.h_d==10 || 
	      			   mWaktuSolatClock.solatcalc.h_d==11 || 
	      			   mWaktuSolatClock.solatcalc.h_d==12 || 
	      			   mWaktuSolatClock.solatcalc.h_d==13)
	      			&& mWaktuSolatClock.solatcalc.h_m==12)	      		 
	      	{
	      		return true;
	      	}
	      	}
	      	
	      	// sahur
	      	if (AzanString.equals("Sahur")) 
	      	{
	      	if (mWaktuSolatClock.solatcalc.h_d==1 && mWaktuSolatClock.solatcalc.h_m==10)
	      	{
              	return true;
	      	}

	      	if 	 ((mWaktuSolatClock.solatcalc.h_d==10 || 
	      			   mWaktuSolatClock.solatcalc.h_d==11 || 
	      			   mWaktuSolatClock.solatcalc.h_d==12 || 
	      			   mWaktuSolatClock.solatcalc.h_d==13)
	      			&& mWaktuSolatClock.solatcalc.h_m==12)	      		 
	      	{
	      		return true;
	      	}
	      	}
	      	
	      	// Pre-Imsak
	      	if (AzanString.equals("PreImsak")) 
	      	{
	      	if (mWaktuSolatClock.solatcalc.h_d==1 && mWaktuSolatClock.solatcalc.h_m==10)
	      	{
              	return true;
	      	}

	      	if 	 ((mWaktuSolatClock.solatcalc.h_d==10 || 
	      			   mWaktuSolatClock.solatcalc.h_d==11 || 
	      			   mWaktuSolatClock.solatcalc.h_d==12 || 
	      			   mWaktuSolatClock.solatcalc.h_d==13)
	      			&& mWaktuSolatClock.solatcalc.h_m==12)	      		 
	      	{
	      		return true;
	      	}
	      	}

	      	// Pre-Subuh
	      	if (AzanString.equals("PreSubuh")) 
	      	{
	      	if (mWaktuSolatClock.solatcalc.h_d==1 && mWaktuSolatClock.solatcalc.h_m==10)
	      	{
              	return true;
	      	}

	      	if 	 ((mWaktuSolatClock.solatcalc.h_d==10 || 
	      			   mWaktuSolatClock.solatcalc.h_d==11 || 
	      			   mWaktuSolatClock.solatcalc.h_d==12 || 
	      			   mWaktuSolatClock.solatcalc.h_d==13)
	      			&& mWaktuSolatClock.solatcalc.h_m==12)	      		 
	      	{
	      		return true;
	      	}
	      	}

	      	// Subuh
	      	if (AzanString.equals("Subuh")) 
	      	{
	      	if (mWaktuSolatClock.solatcalc.h_d==1 && mWaktuSolatClock.solatcalc.h_m==10)
	      	{
              	return true;
	      	}

	      	if 	 ((mWaktuSolatClock.solatcalc.h_d==10 || 
	      			   mWaktuSolatClock.solatcalc.h_d==11 || 
	      			   mWaktuSolatClock.solatcalc.h_d==12 || 
	      			   mWaktuSolatClock.solatcalc.h_d==13)
	      			&& mWaktuSolatClock.solatcalc.h_m==12)	      		 
	      	{
	      		return true;
	      	}
	      	}

	      	// Syuruk
	      	if (AzanString.equals("Syuruk")) 
	      	{
	      	if (mWaktuSolatClock.solatcalc.h_d==1 && mWaktuSolatClock.solatcalc.h_m==10)
	      	{
              	return true;
	      	}

	      	if 	 ((mWaktuSolatClock.solatcalc.h_d==10 || 
	      			   mWaktuSolatClock.solatcalc.h_d==11 || 
	      			   mWaktuSolatClock.solatcalc.h_d==12 || 
	      			   mWaktuSolatClock.solatcalc.h_d==13)
	      			&& mWaktuSolatClock.solatcalc.h_m==12)	      		 
	      	{
	      		return true;
	      	}
	      	}

	      	// Duha
	      	if (AzanString.equals("Dhuha")) 
	      	{
	      	if (mWaktuSolatClock.solatcalc.h_d==1 && mWaktuSolatClock.solatcalc.h_m==10)
	      	{
              	return true;
	      	}

	      	if 	 ((mWaktuSolatClock.solatcalc.h_d==10 || 
	      			   mWaktuSolatClock.solatcalc.h_d==11 || 
	      			   mWaktuSolatClock.solatcalc.h_d==12 || 
	      			   mWaktuSolatClock.solatcalc.h_d==13)
	      			&& mWaktuSolatClock.solatcalc.h_m==12)	      		 
	      	{
	      		return true;
	      	}
	      	}

	      	// Pre-Zohor
	      	if (AzanString.equals("PreZohor")) 
	      	{	      		 
	      	if 	 ((mWaktuSolatClock.solatcalc.h_d==10 || 
	      			   mWaktuSolatClock.solatcalc.h_d==11 || 
	      			   mWaktuSolatClock.solatcalc.h_d==12 || 
	      			   mWaktuSolatClock.solatcalc.h_d==13)
	      			&& mWaktuSolatClock.solatcalc.h_m==12)	      		 
	      	{
	      		return true;
	      	}
	      	}

	      	
	      	
	      	// Zohor
	      	if (AzanString.equals("Zohor")) 
	      	{
	      	if 	 ((mWaktuSolatClock.solatcalc.h_d==10 || 
	      			   mWaktuSolatClock.solatcalc.h_d==11 || 
	      			   mWaktuSolatClock.solatcalc.h_d==12 || 
	      			   mWaktuSolatClock.solatcalc.h_d==13)
	      			&& mWaktuSolatClock.solatcalc.h_m==12)	      		 
	      	{
	      		return true;
	      	}
	      	}

	      	// Pre-Asar
	      	if (AzanString.equals("PreAsar")) 
	      	{	      		 
	      	if 	 ((mWaktuSolatClock.solatcalc.h_d==10 || 
	      			   mWaktuSolatClock.solatcalc.h_d==11 || 
	      			   mWaktuSolatClock.solatcalc.h_d==12 || 
	      			   mWaktuSolatClock.solatcalc.h_d==13)
	      			&& mWaktuSolatClock.solatcalc.h_m==12)	      		 
	      	{
	      		return true;
	      	}
	      	}

	      	// Asar
	      	if (AzanString.equals("Asar")) 
	      	{	      		 
	      	if 	 ((mWaktuSolatClock.solatcalc.h_d==10 || 
	      			   mWaktuSolatClock.solatcalc.h_d==11 || 
	      			   mWaktuSolatClock.solatcalc.h_d==12 || 
	      			   mWaktuSolatClock.solatcalc.h_d==13)
	      			&& mWaktuSolatClock.solatcalc.h_m==12)	      		 
	      	{
	      		return true;
	      	}
	      	}

	      	// Pre-Maghrib
	      	if (AzanString.equals("PreMaghrib")) 
	      	{
	      	// This block leaves out h_d 13, but the shared check above already returns true for
	      	// it.
	      	if 	 ((mWaktuSolatClock.solatcalc.h_d==10 || 
	      			   mWaktuSolatClock.solatcalc.h_d==11 || 
	      			   mWaktuSolatClock.solatcalc.h_d==12)
	      			&& mWaktuSolatClock.solatcalc.h_m==12)	      		 
	      	{
	      		return true;
	      	}
	      	}

	      	// Maghrib
	      	if (AzanString.equals("Maghrib")) 
	      	{
	      	if (mWaktuSolatClock.solatcalc.h_d==1 && mWaktuSolatClock.solatcalc.h_m==10)
	      	{
              	return true;
	      	}

	      	if 	 ((mWaktuSolatClock.solatcalc.h_d==10 || 
	      			   mWaktuSolatClock.solatcalc.h_d==11 || 
	      			   mWaktuSolatClock.solatcalc.h_d==12 || 
	      			   mWaktuSolatClock.solatcalc.h_d==13)
	      			&& mWaktuSolatClock.solatcalc.h_m==12)	      		 
	      	{
	      		return true;
	      	}
	      	}

	        // Pre-Isyak
	      	if (AzanString.equals("PreIsyak")) 
	      	{
	      	if (mWaktuSolatClock.solatcalc.h_d==1 && mWaktuSolatClock.solatcalc.h_m==10)
	      	{
              	return true;
	      	}

	      	if 	 ((mWaktuSolatClock.solatcalc.h_d==10 || 
	      			   mWaktuSolatClock.solatcalc.h_d==11 || 
	      			   mWaktuSolatClock.solatcalc.h_d==12 || 
	      			   mWaktuSolatClock.solatcalc.h_d==13)
	      			&& mWaktuSolatClock.solatcalc.h_m==12)	      		 
	      	{
	      		return true;
	      	}
	      	}

	      	// Isyak
	      	if (AzanString.equals("Isyak")) 
	      	{
	      	if (mWaktuSolatClock.solatcalc.h_d==1 && mWaktuSolatClock.solatcalc.h_m==10)
	      	{
              	return true;
	      	}

	      	if 	 ((mWaktuSolatClock.solatcalc.h_d==10 || 
	      			   mWaktuSolatClock.solatcalc.h_d==11 || 
	      			   mWaktuSolatClock.solatcalc.h_d==12 || 
	      			   mWaktuSolatClock.solatcalc.h_d==13)
	      			&& mWaktuSolatClock.solatcalc.h_m==12)	      		 
	      	{
	      		return true;
	      	}
	      	}
	         
	    	return false;
	     }	    
    
    /**
     * Runs updateUI on the main thread for each delayed message, unless the activity is finishing.
     * It does not post another message, so each sleep call gives one refresh.
     */
    class RefreshHandler extends Handler 
    {
    	  @Override
    	  public void handleMessage(Message msg) 
    	  {
    		  if (PlayAzanCustom.this.isFinishing() == false)
    		  {  	
	    		  updateUI();
    		  }
    	  }
    	
    	  public void sleep(long delayMillis) 
    	  {
    		  // Drops any pending refresh first, so repeated sleep calls within the delay lead to
    		  // a single updateUI.
    		  this.removeMessages(0);
    		  sendMessageDelayed(obtainMessage(0), delayMillis);
    	  }
    	
    };    

    public void showMsg(String str)
    {        
  		Toast toast = Toast.makeText(this, str, Toast.LENGTH_LONG);
  		// The toast is centred, with half of its default offsets applied.
  		toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
  		toast.show();
    } 

    public void updateUI()
    {
    	// Copies the current fields into the clock and recomputes the times; it does nothing until
    	// setupWaktuSolat has built the clock. GMT and HGT are set only in setupWaktuSolat.
    	if (mWaktuSolatClock!=null)
    	{
    		mWaktuSolatClock.solatcalc.calc_GLT = GLT;
    	    mWaktuSolatClock.solatcalc.calc_GBT = GBT;
    	    mWaktuSolatClock.prefInnerClockBackGnd = true;
    	    mWaktuSolatClock.CurrCity = CurrCity;
    	    mWaktuSolatClock.theme_type=theme_type;
    	    mWaktuSolatClock.solatcalc.format24hr=pref24hrFormat;
    		mWaktuSolatClock.prefAntiClockWise = prefAntiClockWise;
    	    mWaktuSolatClock.solatcalc.CalcSolatTime(prefEnglish, this, 0,0,0,"azan",false);
    	}	        
    }
    
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // A repeat count of 0 makes a held Back key act only once; Back stops playback as well as
	    // closing the screen.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
	    	stopPlayer();
			finish();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}		
	
	// 1 when the screen is wider than tall, otherwise 2
	public int getOrientation() {
	     if(getResources().getDisplayMetrics().widthPixels > getResources().getDisplayMetrics().heightPixels)
	     {
		     return 1;
		  }
		  else
		  {
			  return 2;
		  } 
	}
	
	/**
	 * True when getOrientation returns 2, which includes a square screen.
	 */
	private boolean notlandscape(){	    
	    return getOrientation() == 2;
	}    		
	
	/**
	 * Stops AzanPlayService with stopService; each exit path in this screen calls it before
	 * finish().
	 */
	public void stopPlayer()
	{
		stopService(new Intent(this, AzanPlayService.class));
		int ii=new Random().nextInt(3)+1;				
		if 	(isNotActivate)  
		{
		}		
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
	 
	 /**
	  * Asks for a garbage collection after the activity is destroyed.
	  */
	 private void Cleanup()
	 {
		 System.gc(); // non-deterministic .. might not even go ..

		 Runtime.getRuntime().gc();
	 }	

	 @Override
	 protected void onDestroy()
	 {	
		 	super.onDestroy();		 	
			Cleanup();
	 }

	/**
	 * Builds the clock, copies coordinates, time zone, height and display preferences into it,
	 * computes the times and draws it. Any exception leaves mWaktuSolatClock null, and later null
	 * checks then skip clock work. An OutOfMemoryError while drawing is swallowed but keeps the
	 * clock.
	 */
	public void setupWaktuSolat()
	{
        try 
        {
        	mWaktuSolatClock = new WaktuSolatClock(PlayAzanCustom.this, getResources());
      		mWaktuSolatClock.solatcalc.calc_GLT = GLT;
      		mWaktuSolatClock.solatcalc.calc_GBT = GBT;
      		mWaktuSolatClock.solatcalc.GMT = GMT;
      		mWaktuSolatClock.solatcalc.HGT = HGT;
      		mWaktuSolatClock.CurrCity = CurrCity;
      		mWaktuSolatClock.theme_type=theme_type;
      		mWaktuSolatClock.solatcalc.format24hr=pref24hrFormat;	        	
      		mWaktuSolatClock.prefAntiClockWise = prefAntiClockWise;
      		mWaktuSolatClock.solatcalc.CalcSolatTime(prefEnglish, this, 0,0,0,"azan",false);
					  		// A failed draw because of low memory keeps the built clock, so the
					  		// text can still be set below.
					  		try {
            	mWaktuSolatClock.DisplayWaktuSolat(false,false);
			  		} catch (OutOfMemoryError e) {
			  		}						  
        } catch(Exception e)
        {
        	mWaktuSolatClock=null;
        	Log.d("WS","PlayAzan " + e.getMessage());
        }			
 		// The saved text is loaded only when the prefMutiaraKata preference is on. Here a decode
 		// failure leaves data null and is skipped, where the receiver would let the exception out.
 		if (prefMutiaraKata)
 		{
        	File dirFile = new File(directory,"mutiarakata.txt");	
	 		if(dirFile.exists())
			{  						    	
			String str_content=null;
			BufferedReader br;
			try 
			{
			br = new BufferedReader(new FileReader(dirFile));
			str_content = br.readLine();
			} catch (IOException e) 
			{
			}
			
			byte[] data=null;
			try 
			{
			data = OBase64.decode(str_content, 0);
			} catch(Exception e) { }
			if (data !=null){
				String text = "";
			    try 
			    {
			    	text = new String(data, "UTF-8");
					if (mWaktuSolatClock != null)
					mWaktuSolatClock.sethadithstr(text);
				} catch (UnsupportedEncodingException e) 
				{
					e.printStackTrace();
				}
			
			}                          							   							   					
		}
 		}		
	}    
	
	
	/**
	 * Empty; nothing in this screen calls it.
	 */
	public void displayInterstitial()
	{	
	}		

	   
}
