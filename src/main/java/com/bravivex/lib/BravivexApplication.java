/*
 * Holds process-wide static state for the app: a lazily created DatabaseHandler and
 * QuranDBHandler, a device id kept in that database's "device" meta data, a user id, a sound flag
 * and the chosen ad network. attachBaseContext loads the server address from meta data. onCreate
 * registers the default notification channel on Android O and later, loads the device id, then
 * stores the context and package info that the static path helpers read. get_external_path,
 * move2internal and getExternalStoragePath dereference pInfo or mContext, so they need onCreate to
 * have run first.
 */
package com.bravivex.lib;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.multidex.MultiDex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BravivexApplication extends Application { 
	private static String tag = "bravivexApplication";
    private static DatabaseHandler instance = null;
	public static int targetSdkVersion = 30;
	private static QuranDBHandler quran_instance = null;
    /**
     * Empty until set_userid is called.
     */
    private static String profile_id = ""; //userID 

	private static boolean sound_playing = false;

	public static String serverIpAddress = "127.0.0.1";
	private static PackageInfo pInfo;
	/**
	 * Tells "never set" apart from "set to an empty id", so get_ads_network returns "admob" only
	 * until set_ads_network runs.
	 */
	static private boolean ads_network_init = false;
	static private String ads_network = ""; 

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
		// This creates the shared DatabaseHandler before onCreate runs, using this Application as
		// its context.
		serverIpAddress = getHelper(this).get_meta_data("client","ipaddress","127.0.0.1");
		// A stored "/host" becomes "host"; a lone "/" is kept, because the length must be above 1.
		if(serverIpAddress.length()>1 && serverIpAddress.charAt(0)=='/')
			serverIpAddress = serverIpAddress.substring(1);
	}
    public String getStringResourceByName(Context context,String aString)
    {
        String packageName = context.getPackageName();
        String result = "";
          try {
              // getIdentifier returns 0 for an unknown name, and getString(0) then throws
              // Resources.NotFoundException, which is caught here so the result is "".
              int resId = context.getResources().getIdentifier(aString, "string", packageName);
              result = context.getString(resId);
          } catch(Exception ex) {
              result = "";
          }
          return result;
    }

	@Override
    public void onCreate() {
        super.onCreate();
        try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				String notificationChannelId = getStringResourceByName(this,"default_notification_channel_id");
				if(notificationChannelId != null) {
					String name = getStringResourceByName(this,"app_name");
					NotificationChannel channel = new NotificationChannel(notificationChannelId, name, NotificationManager.IMPORTANCE_DEFAULT);
					NotificationManager manager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
					if (manager != null) {
						manager.createNotificationChannel(channel);
					}
				}
			}

			// Fills the static deviceId and cloud_id from the database, or creates and saves a new
			// id, before the log line reads it.
			getDeviceId(this);
			Log.d(tag,"deviceid:"+deviceId);

			mContext = this;
			// If getPackageInfo throws NameNotFoundException, the catch below skips
			// get_external_path.
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			BravivexApplication.get_external_path();
		} catch (PackageManager.NameNotFoundException e) {
            
        } 
    }
    public static synchronized String get_ads_network() {
    	if(ads_network_init)
    		return ads_network;
    	else
    		return "admob";
    }    
    public static synchronized void set_ads_network(String ads_id) {
    	ads_network = ads_id;
    	ads_network_init = true;
    }    
    /**
     * Returns the cached id when there is one; the first such call while last_granted is false
     * writes it back to meta data once. Otherwise it loads "id" and "cloud_id", turns an empty
     * cloud_id into "0", and replaces an empty id with a fresh UUID that is saved at once.
     */
    public static synchronized String getDeviceId(Context context) {
    	if(deviceId.length()>0) {
    		if(!last_granted) {
    			getHelper(context).save_meta_data("device", "id", deviceId);
    			last_granted = true;
    		}
    		return deviceId;
    	}
		last_granted = true;
   		DatabaseHandler helper = getHelper(context);
   		deviceId = helper.get_meta_data("device", "id");
   		cloud_id = helper.get_meta_data("device", "cloud_id");
   		if(cloud_id.length() == 0)
   			cloud_id = "0";
   		if(deviceId.length() == 0) {
   			deviceId = generateUniqueID();
   			helper.save_meta_data("device", "id", deviceId);
   		}
    	return deviceId;
    }
    /**
     * cloud_id is only read from the database inside getDeviceId, so this is false until that call
     * loads "1" or setCloudDeviceId runs.
     */
    public static synchronized boolean isCloudId() {
    	if(cloud_id.equals("1"))
    		return true;
    	return false;
    }
    // replaces the device id with the given one, keeping the old id as "oldid"
    public static synchronized void setCloudDeviceId(Context context,final String newdeviceid) {
    	// After the first swap cloud_id is "1", so any later call does nothing. The old id is
    	// saved before deviceId is overwritten.
    	if(cloud_id.equals("0")) { //ganti satu kali,
    		DatabaseHandler helper = getHelper(context);
    		helper.save_meta_data("device", "oldid", deviceId);
   			cloud_id = "1";
    		deviceId = newdeviceid;
   			helper.save_meta_data("device", "id", newdeviceid);
   			helper.save_meta_data("device", "cloud_id", "1");
    	}

    }
   
    public static String generateUniqueID() { 

        // A random version-4 UUID as a 36-character string.
        return UUID.randomUUID().toString(); 
    } 
    private static String cloud_id = "0";
    private static boolean last_granted = false;
	public static synchronized boolean get_sound_playing() {
		return sound_playing;
	}  
	public static synchronized void set_sound_playing(boolean bstatus) {
		sound_playing = bstatus;
	}  
    /**
     * Returns the cache as is, without loading it: "" until getDeviceId has run.
     */
    public static synchronized String getDeviceID() {
    	return deviceId;
    }
    private static Context mContext;
	private static String deviceId = "";

    public static synchronized Context getContext() {
    	return mContext;
    }
    public static synchronized void set_userid(final String userid) {
    	profile_id = userid;
	}  
    public static synchronized String get_userid()
    {
    	return profile_id;
    }

    /**
     * Returns the app's private files directory from getFilesDir, or null if it does not exist.
     */
    public static File get_external_path() {
    	String pckg = pInfo.packageName;
    	File sdCardRoot = mContext.getFilesDir();
    	Log.d(tag,"path:"+sdCardRoot.getAbsolutePath());
    	if(sdCardRoot.exists())
    	{
	    	File program_dir = new File(sdCardRoot.getAbsolutePath());
	    	if(program_dir.exists()) {
	    		Log.d(tag,program_dir.getAbsolutePath()+":exist");
	    	}
	    	else if(!program_dir.exists()) {
		    	Log.d(tag,program_dir.getAbsolutePath()+":!exist");
	    		boolean success = program_dir.mkdir();
	    		if(!success)
	    			Log.d(tag,"makedir failed!");
	    		else
	    			Log.d(tag,"makedir ok!");
	    	}
	    	return program_dir;
    	}
    	return null;
    }
    /**
     * Acts only when targetSdkVersion is 29. It moves file_name from <external storage>/<package
     * name> into the files directory, and skips the move when the source is missing or the
     * destination already exists.
     */
    public static void move2internal(String  file_name) {
		if(targetSdkVersion==29) {
			String pckg = pInfo.packageName ;
			String file_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + pckg;

			File s_dir = new File(file_path);
			File sdCardRootSource = new File(s_dir,file_name); //source

			if(sdCardRootSource.exists()) {
				File sdCardRootDestination = get_external_path();
				sdCardRootDestination = new File(sdCardRootDestination,file_name);
				if(!sdCardRootDestination.exists()) {
					// Nested names such as "a/b.db" need their parent folders made first, or both
					// the rename and the copy fail.
					if (!sdCardRootDestination.getParentFile().exists()) {
						file_path = sdCardRootDestination.getParent();
						String parent_dir = file_path + "/";
						File d_dir = new File(parent_dir);
						d_dir.mkdirs();
					}
					// A rename fails across file systems, so the copy is the fallback. The source
					// is deleted only if the destination exists afterwards, and an IOException
					// leaves the source in place.
					if (!sdCardRootSource.renameTo(sdCardRootDestination)) {//move source file to internal files dir
						Log.d(tag,"move:" + sdCardRootSource.getAbsolutePath() + ":" + sdCardRootDestination.getAbsolutePath() + ":failed");
						try {
							copy(sdCardRootSource,sdCardRootDestination);
							if(sdCardRootDestination.exists()) {
								sdCardRootSource.delete();
								Log.d(tag,"copy file ok");
							}
							else {
								Log.d(tag,"copy file failed!");
							}
						} catch (IOException e) {
						}
					} else {
						Log.d(tag,"move:" + sdCardRootSource.getAbsolutePath() + ":" + sdCardRootDestination.getAbsolutePath() + ":ok");
					}
				}
			}
		}
    }
	/**
	 * Copies in 1024-byte chunks and logs the running total about every 80 KiB. For example, 81
	 * full reads give total_len 82944 > 81920, so it logs "size:82944" and resets the counter. A
	 * read that returns 0 also ends the loop.
	 */
	public static void copy(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);

		// Transfer bytes from in to out
		byte[] buf = new byte[1024];
		int len;
		long total_len=0;
		long last_size = 0;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
			total_len+=len;
			if(total_len > 1024 * 80) {
				last_size += total_len;
				Log.d("sync_file","size:"+last_size);
				total_len = 0;
			}
		}
		in.close();
		out.close();
	}

    /**
     * Returns "/storage/ACTIF/<package name>" and tries to create the package folder if it is
     * missing. It returns that File even when mkdir fails, and returns null when the root folder
     * is absent.
     */
    public static File getExternalStoragePath() {
    	String pckg = pInfo.packageName;
    	Log.d(tag,"package:"+pckg);

    	String root_path = "/storage/ACTIF/";
    	File sdCardRoot = new File(root_path);
    	if(sdCardRoot.exists())
    	{
	    	File program_dir = new File(sdCardRoot.getAbsolutePath()+"/"+pckg);
	    	if(program_dir.exists()) {
	    		Log.d(tag,program_dir.getAbsolutePath()+":exist");
	    	}
	    	else if(!program_dir.exists()) {
		    	Log.d(tag,program_dir.getAbsolutePath()+":!exist");
	    		boolean success = program_dir.mkdir();
	    		if(!success)
	    			Log.d("actif","makedir failed!"+program_dir.getAbsolutePath());
	    	}
	    	return program_dir;
    	}
    	return null;
    }
    /**
     * Lazy singleton: the context matters only on the first call, and synchronized keeps two
     * threads from each creating a handler.
     */
    public static synchronized DatabaseHandler getHelper(Context context) 
	{
		if ( instance == null )
			instance = new DatabaseHandler(context);
		return instance;
    }

    /**
     * Clears the reference after closing, so the next getQuranDB opens a new handler.
     */
    public static synchronized void closeQuranDB() {
    	if(quran_instance!=null) {
    		quran_instance.close();
    		quran_instance = null;
    	}
    }
    public static synchronized QuranDBHandler getQuranDB(Context context) 
	{
		if ( quran_instance == null )
			quran_instance = new QuranDBHandler(context);
		return quran_instance;
    }

    public void showMsg(String str)
    {
	    Context context = this;
	    int duration = Toast.LENGTH_LONG;

	    Toast toast = Toast.makeText(context, str, duration);
	    // Centres the long toast, with half the default offsets.
	    toast.setGravity(Gravity.CENTER, 	toast.getXOffset() / 2, toast.getYOffset() / 2);
	    toast.show();
    }
}
