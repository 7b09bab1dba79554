package com.bravivex.actif;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.androidquery.AQuery;
import com.bravivex.lib.BravivexApplication;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvanceNotificationSetting extends PreferenceActivity implements OnSharedPreferenceChangeListener {
	private Preference	MondayAdvanced;
	private Preference	TuesdayAdvanced;
	private Preference	WednesdayAdvanced;
	private Preference	ThursdayAdvanced;
	private Preference	FridayAdvanced;
	private Preference	SaturdayAdvanced;
	private Preference	SundayAdvanced;
	private List<JSONObject> items;
	protected AQuery listAq;
	public String CurFile = "";
	public String CurKey = "";
	public String packageName = "";
	String download_svr;
	Context mContext;

	private ProgressDialog mProgressDialog = null;
	private NotificationManager mNotifyManager;
	private NotificationCompat.Builder mBuilder = null;
	String SolatType = "PreImsak";
	private int ret = 50;
	private	int	Repeat = 5;
	private	String RepeatStr = "5";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.advancesetting);

		Bundle bn = getIntent().getExtras();
		if (bn != null)		{
			ret = bn.getInt("OFFSET");
			SolatType = bn.getString("SOLATTYPE");
			Repeat = bn.getInt("REPEAT");
			if ( SolatType.equals("Tahajjud") )			setTitle("Tahajjud Notification Advanced Options");
			if ( SolatType.equals("Sahur") )			setTitle("Sahur Notification Advanced Options");
			if ( SolatType.equals("Syuruk") )			setTitle("Sunrise Notification Advanced Options");
			if ( SolatType.equals("Dhuha") )			setTitle("Dhuha Notification Advanced Options");

			if ( SolatType.equals("Subuh") )			setTitle("Fajr Notification Advanced Options");
			if ( SolatType.equals("Zohor") )			setTitle("Zuhr Notification Advanced Options");
			if ( SolatType.equals("Asar") )				setTitle("Asr Notification Advanced Options");
			if ( SolatType.equals("Maghrib") )			setTitle("Maghrib Notification Advanced Options");
			if ( SolatType.equals("Isyak") )			setTitle("Isya Notification Advanced Options");

			if ( SolatType.equals("PreImsak") )			setTitle("Imsak Early Notification Advanced Options");
			if ( SolatType.equals("PreSubuh") )			setTitle("Fajr Early Notification Advanced Options");
			if ( SolatType.equals("PreJumaat") )		setTitle("Jumuah Early Notification Advanced Options");
			if ( SolatType.equals("PreZohor") )			setTitle("Zuhr Early Notification Advanced Options");
			if ( SolatType.equals("PreAsar") )			setTitle("Asar Early Notification Advanced Options");
			if ( SolatType.equals("PreMaghrib") )		setTitle("Maghrib Early Notification Advanced Options");
			if ( SolatType.equals("PreIsyak") )			setTitle("Isyak Early Notification Advanced Options");
			if ( SolatType.equals("PreImsak") )			setTitle("Imsak Early Notification Advanced Options");
		}

		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext=getApplicationContext());
		settings.registerOnSharedPreferenceChangeListener(this);
		RepeatStr = settings.getString(SolatType+"Repeat", String.valueOf(Repeat));
		packageName = this.getPackageName(); 
		download_svr = SolatApplication.getHelper(getApplicationContext()).get_download_svr();
		
		Preference atapada=(Preference)findPreference("RingTone");
		if ( atapada!=null )	{
    		atapada.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Uri curUri = null;
					String CurRing = settings.getString(SolatType+"RingTone", "");
					if ( CurRing.length() == 0 )	{
						String defRing = settings.getString("ring_path", "");
						if ( defRing.length() == 0 )				curUri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION);
						else if ( defRing.equals("silent") )		curUri = null;
						else										curUri = Uri.parse(defRing);
					} else {
						if ( CurRing.equals("silent") )				curUri = null;
						else										curUri = Uri.parse(CurRing);
					}
					Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,RingtoneManager.TYPE_NOTIFICATION);
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,curUri);
					startActivityForResult(intent, 45+ret);
		        	return	true;
				}
			});		
		
		Preference button=(Preference)findPreference("AZANFILE");
		if ( button!=null )	{
			String ff = settings.getString(SolatType+"AZANFILE", "");
			if ( ff.length() == 0 )		ff = "Default (Customize)";
			button.setSummary(ff);
	        button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	            @TargetApi(Build.VERSION_CODES.HONEYCOMB) public boolean onPreferenceClick(Preference preference) {
	        		if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB )	{
	        			try {
		        			Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		    				startActivityForResult(intent, ret);
	        			}
				        catch (ActivityNotFoundException ex){
				            try{
				                Intent intent2 = new Intent();
				                intent2.setType("audio/*");
				                intent2.setAction(Intent.ACTION_GET_CONTENT);
				                startActivityForResult(Intent.createChooser(intent2, "Select Audio "),ret);
				            }
				            catch (ActivityNotFoundException ex2){
				            }
				        }
	        		}
					return	true;
	            }
	        });
		}
		
		Preference button2=(Preference)findPreference("Download");
		if ( button2!=null )	{
	        button2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	            @TargetApi(Build.VERSION_CODES.HONEYCOMB) 
	            public boolean onPreferenceClick(Preference preference) {
	        		if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )	{
	        			new AsyncDemo(SolatType).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AdvanceNotificationSetting.this);
	        		} else {
	        			new AsyncDemo(SolatType).execute(AdvanceNotificationSetting.this);
	        		}
					return	true;
	            }
	        });
		}
		Preference boolean1 = (Preference)findPreference("bMute"); 
		if ( boolean1 instanceof CheckBoxPreference )		{
			CheckBoxPreference checkbox1 = (CheckBoxPreference)boolean1;
			boolean b = settings.getBoolean("bMute"+SolatType, false);
			checkbox1.setChecked(b);
		}
		boolean1 = (Preference)findPreference("prefAutoSoundDownload"); 
		if ( boolean1 instanceof CheckBoxPreference )		{
			CheckBoxPreference checkbox1 = (CheckBoxPreference)boolean1;
			boolean b = settings.getBoolean("prefAutoSoundDownload"+SolatType, false);
			checkbox1.setChecked(b);
		}
		boolean1 = (Preference)findPreference("prefAutoImageDownload"); 
		if ( boolean1 instanceof CheckBoxPreference )		{
			CheckBoxPreference checkbox1 = (CheckBoxPreference)boolean1;
			boolean b = settings.getBoolean("prefAutoImageDownload"+SolatType, false);
			checkbox1.setChecked(b);
		}
		Preference DefaultAzan=(Preference)findPreference("DefaultAzan");
		if ( DefaultAzan!=null )	{
			DefaultAzan.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Context context = getApplicationContext();
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString(SolatType+"AZANFILE", "");
					editor.commit();
					Preference atapada = (Preference)findPreference("AZANFILE");   	
					atapada.setSummary("Default (Customize)");
					return	true;
				}			
			});
		}		

		Preference TestAzan=(Preference)findPreference("TestAzan");
		if ( TestAzan!=null )	{
			TestAzan.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Context context = getApplicationContext();
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
					String filepath = settings.getString(SolatType+"AZANFILE", "");
					int repeat = Integer.valueOf(settings.getString(SolatType+"Repeat", "1"));
					boolean repeatEnable = true;
					
					if ( SolatType.equals("PreSubuh") )		{ repeat = Integer.valueOf(settings.getString(SolatType+"Repeat", "5")); repeatEnable = false; }
					if ( SolatType.equals("PreJumaat") )	{ repeat = Integer.valueOf(settings.getString(SolatType+"Repeat", "5")); repeatEnable = false; }
					if ( SolatType.equals("PreZohor") )		{ repeat = Integer.valueOf(settings.getString(SolatType+"Repeat", "5")); repeatEnable = false; }
					if ( SolatType.equals("PreAsar") )		{ repeat = Integer.valueOf(settings.getString(SolatType+"Repeat", "5")); repeatEnable = false; }
					if ( SolatType.equals("PreMaghrib") )	{ repeat = Integer.valueOf(settings.getString(SolatType+"Repeat", "5")); repeatEnable = false; }
					if ( SolatType.equals("PreIsyak") )		{ repeat = Integer.valueOf(settings.getString(SolatType+"Repeat", "5")); repeatEnable = false; }
					if ( SolatType.equals("PreImsak") )		{ repeat = Integer.valueOf(settings.getString(SolatType+"Repeat", "2")); repeatEnable = false; }
					if ( SolatType.equals("Tahajjud") )		{ repeat = Integer.valueOf(settings.getString(SolatType+"Repeat", "3")); repeatEnable = false; }
					if ( SolatType.equals("Sahur") )		{ repeat = Integer.valueOf(settings.getString(SolatType+"Repeat", "3")); repeatEnable = false; }
					if ( SolatType.equals("Dhuha") )		{ repeat = Integer.valueOf(settings.getString(SolatType+"Repeat", "3")); repeatEnable = false; }
					if ( SolatType.equals("Syuruk") )		{ repeat = Integer.valueOf(settings.getString(SolatType+"Repeat", "3")); repeatEnable = false; }
					
					File file = new File(filepath);  
					Intent i = new Intent(AdvanceNotificationSetting.this, AzanPlayService.class);
					if ( !file.exists() ) 	{
						Log.d("WS", filepath+" not exists!");
						i.putExtra("TYPE",	0);
					} else {
						Log.d("WS", filepath+" exists!");
						i.putExtra("TYPE",	1);
						i.putExtra("FILE",  filepath);
					}
					i.putExtra("TEST", true);
					i.putExtra("EMULATED", true);
					i.putExtra("DIRECT_PLAY", true);
					if ( SolatType.equals("PreJumaat") ) {
						i.putExtra("WaktuSolat", "PreZohor");
						i.putExtra("WaktuStr", "PreZohor");
						i.putExtra("AzanStr", "PreZohor");
					} else {
						i.putExtra("WaktuSolat", SolatType);
						i.putExtra("WaktuStr", SolatType);
						i.putExtra("AzanStr", SolatType);
					}
					i.putExtra("BEFORE_SOLAT", 0);
					i.putExtra("DOA_AFTER_ADZAN", repeatEnable);
					i.putExtra("REPEAT", repeat);
					if ( SolatType.equals("Dhuha")
					|| SolatType.equals("Syuruk") ) {				
						i.putExtra("REPEAT", Integer.valueOf(settings.getString(SolatType+"Repeat", "3")).intValue());
					}
					if ( SolatType.equals("Tahajjud")
					|| SolatType.equals("Sahur") ) {				
						int nTimes = Integer.valueOf(settings.getString(SolatType+"Repeat", "3"));
						
						i.putExtra("BEFORE_SOLAT", 1);
						i.putExtra("WaktuStr", SolatType); i.putExtra("AzanStr", SolatType);
						i.putExtra("REPEAT", nTimes);

						String azanFile = settings.getString(SolatType+"AZANFILE", "");
						File azanF = new File(filepath);  
						if ( azanF.exists() ) {
							i.putExtra("TYPE1",	1);
							i.putExtra("FILE1",  azanFile);
						} else {
							i.putExtra("TYPE1", 0);
							i.putExtra("FILE1", "");
						}
					}
					startService(i);					
					return	true;
				}			
			});
		}		
		
		Preference button3=(Preference)findPreference("BACKGNDFILE");
		if ( button3!=null )	{
			String ff = settings.getString(SolatType+"WideBACKGNDFILE", "");
			if ( ff.length() == 0 )		ff = "Default (Customize)";
			button3.setSummary(ff);
	        button3.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	            public boolean onPreferenceClick(Preference preference) {
		        	if ( android.os.Build.VERSION.SDK_INT >= 11 )	{
		    			Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		    			startActivityForResult(intent, ret+10);
		        	}
					return	true;
	            }
	        });
		}
		
		Preference button4=(Preference)findPreference("DefaultBACKGNDFILE");
		if ( button4!=null )	{
			button4.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Context context = getApplicationContext();
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString(SolatType+"WideBACKGNDFILE", "");
					editor.commit();
					Preference atapada = (Preference)findPreference("BACKGNDFILE");   	
					atapada.setSummary("Default (Customize)");
					return	true;
				}			
			});
		}		
		
		MondayAdvanced = (Preference)findPreference("MondayPref");
		MondayAdvanced.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(AdvanceNotificationSetting.this, DailyAdvancedSetting.class);
                i.putExtra("SOLATTYPE", SolatType);
                i.putExtra("DAYTYPE", "Monday");
                startActivity(i);
            	return	true;
            }
        });		
		if ( SolatType.equals("PreJumaat") || SolatType.equals("Jumaat") )		this.getPreferenceScreen().removePreference(MondayAdvanced);
		
		TuesdayAdvanced = (Preference)findPreference("TuesdayPref");
		TuesdayAdvanced.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(AdvanceNotificationSetting.this, DailyAdvancedSetting.class);
                i.putExtra("SOLATTYPE", SolatType);
                i.putExtra("DAYTYPE", "Tuesday");
                startActivity(i);

            	return	true;
            }
        });		
		if ( SolatType.equals("PreJumaat") || SolatType.equals("Jumaat") )		this.getPreferenceScreen().removePreference(TuesdayAdvanced);
		
		WednesdayAdvanced = (Preference)findPreference("WednesdayPref");
		WednesdayAdvanced.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(AdvanceNotificationSetting.this, DailyAdvancedSetting.class);
                i.putExtra("SOLATTYPE", SolatType);
                i.putExtra("DAYTYPE", "Wednesday");
                startActivity(i);

            	return	true;
            }
        });		
		if ( SolatType.equals("PreJumaat") || SolatType.equals("Jumaat") )		this.getPreferenceScreen().removePreference(WednesdayAdvanced);
		
		ThursdayAdvanced = (Preference)findPreference("ThursdayPref");
		ThursdayAdvanced.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(AdvanceNotificationSetting.this, DailyAdvancedSetting.class);
                i.putExtra("SOLATTYPE", SolatType);
                i.putExtra("DAYTYPE", "Thursday");
                startActivity(i);

            	return	true;
            }
        });		
		if ( SolatType.equals("PreJumaat") || SolatType.equals("Jumaat") )		this.getPreferenceScreen().removePreference(ThursdayAdvanced);
		
		FridayAdvanced = (Preference)findPreference("FridayPref");
		FridayAdvanced.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(AdvanceNotificationSetting.this, DailyAdvancedSetting.class);
                i.putExtra("SOLATTYPE", SolatType);
                i.putExtra("DAYTYPE", "Friday");
                startActivity(i);

            	return	true;
            }
        });		
		if ( SolatType.equals("Zohor") || SolatType.equals("PreZohor") || SolatType.equals("PreJumaat") || SolatType.equals("Jumaat") )		this.getPreferenceScreen().removePreference(FridayAdvanced);
		
		SaturdayAdvanced = (Preference)findPreference("SaturdayPref");
		SaturdayAdvanced.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(AdvanceNotificationSetting.this, DailyAdvancedSetting.class);
                i.putExtra("SOLATTYPE", SolatType);
                i.putExtra("DAYTYPE", "Saturday");
                startActivity(i);

            	return	true;
            }
        });		
		if ( SolatType.equals("PreJumaat") || SolatType.equals("Jumaat") )		this.getPreferenceScreen().removePreference(SaturdayAdvanced);
		
		SundayAdvanced = (Preference)findPreference("SundayPref");
		SundayAdvanced.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(AdvanceNotificationSetting.this, DailyAdvancedSetting.class);
                i.putExtra("SOLATTYPE", SolatType);
                i.putExtra("DAYTYPE", "Sunday");
                startActivity(i);

            	return	true;
            }
        });		
		if ( SolatType.equals("PreJumaat") || SolatType.equals("Jumaat") )		this.getPreferenceScreen().removePreference(SundayAdvanced);
		
		final ListPreference listPreference = (ListPreference) findPreference("Repeat");
		if ( listPreference != null )	{
			listPreference.setValue(RepeatStr);
			listPreference.setSummary(listPreference.getEntry().toString());
			listPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			    @Override
			    public boolean onPreferenceChange(Preference preference, Object value) {
					listPreference.setValue(value.toString());
					preference.setSummary(listPreference.getEntry());
					Context context = getApplicationContext();
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor editor = settings.edit();
					if ( SolatType.equals("Subuh") )			editor.putString(SolatType+"Repeat", "1");
					else if ( SolatType.equals("Zohor") )		editor.putString(SolatType+"Repeat", "1");
					else if ( SolatType.equals("Asar") )		editor.putString(SolatType+"Repeat", "1");
					else if ( SolatType.equals("Maghrib") )		editor.putString(SolatType+"Repeat", "1");
					else if ( SolatType.equals("Isyak") )		editor.putString(SolatType+"Repeat", "1");
					else										editor.putString(SolatType+"Repeat", value.toString());
					editor.commit();
					return true;
			    }
			});
		}
		}

	}
    private String getRealPathFromURI(Uri contentUri) {
        String[] proj = { MediaStore.Audio.Media.DATA };
        CursorLoader loader = new CursorLoader(mContext, contentUri, proj, null, null, null);
        Cursor cursor = loader.loadInBackground();
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }
    @TargetApi(Build.VERSION_CODES.HONEYCOMB) @Override public void onActivityResult(final int requestCode, final int resultCode, final Intent returnedIntent) {
	    switch (resultCode) {
	    case Activity.RESULT_OK:
	    	if ( requestCode == ret-10 && resultCode == RESULT_OK )	{
	        	final String selectedAudio 	= returnedIntent.getStringExtra("FILEPATH");
	            if ( selectedAudio != null ) {
					Context context = getApplicationContext();
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString(SolatType+"AZANFILE", selectedAudio);
					editor.commit();
					Preference atapada = (Preference)findPreference("AZANFILE");   	
					atapada.setSummary(selectedAudio);
	            }
	    	} else if ( requestCode == ret && resultCode == RESULT_OK )	{
	        	String selectedAudio 	= null;
	    		if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB )	{
			        Uri uri = returnedIntent.getData();
			        if ( uri != null ) selectedAudio = getRealPathFromURI(uri);
	    		} else {
	    			selectedAudio 	= returnedIntent.getStringExtra("FILEPATH");
	    		}
	            if ( selectedAudio != null ) {
					Context context = getApplicationContext();
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString(SolatType+"AZANFILE", selectedAudio);
					editor.commit();					
					Preference atapada = (Preference)findPreference("AZANFILE");   	
					atapada.setSummary(selectedAudio);
	            }
	    	} else if ( requestCode == ret+10 && resultCode == RESULT_OK )	{
	        	String selectedAudio 	= null;
	    		if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB )	{
			        Uri uri = returnedIntent.getData();
			        if ( uri != null ) selectedAudio = getRealPathFromURI(uri);
	    		} else {
	    			selectedAudio 	= returnedIntent.getStringExtra("FILEPATH");
	    		}
	            if ( selectedAudio != null ) {
					Context context = getApplicationContext();
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString(SolatType+"WideBACKGNDFILE", selectedAudio);
					editor.commit();					
					Preference atapada = (Preference)findPreference("BACKGNDFILE");   	
					atapada.setSummary(selectedAudio);
	            }
	    	}			
	    	if ( requestCode == ret+45 && resultCode == RESULT_OK )	{
                Uri uri = returnedIntent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				Context context = getApplicationContext();
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = settings.edit();
                if (uri != null) {
                	editor.putString(SolatType+"RingTone", uri.toString());
                } else {
                    editor.putString(SolatType+"RingTone", "silent");
                }
				editor.commit();					
	    	}
	    	break;
	    default:
	    	break;
	    }
	}    
	private void addItems(final JSONArray ja, List<JSONObject> items) {
        for (int i = 0; i < ja.length(); i++) {
            JSONObject jo = ja.optJSONObject(i);
            try {
            	if ( jo.getString("name").equals(".") || jo.getString("name").equals("..") ) continue;
            	File file = new File(BravivexApplication.get_external_path() + "/adzans/" + jo.getString("name"));
			    if ( file.exists())		{
			    	jo.put("file", "true");
			    } else {
			    	jo.put("file", "false");
			    }
            } catch (JSONException e) {
            }
            items.add(jo);
        }

	}
	private BroadcastReceiver receiver = new BroadcastReceiver() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB) public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
            if ( extras != null )	{
        		int ret = extras.getInt("result");
        		int Progress = extras.getInt("PROGRESS");
        		String Key = extras.getString("KEY");
        		
        		if ( ret==300 )		{
        			if ( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB )   	{
        				mProgressDialog.dismiss();
        				mProgressDialog = null;
        			} else if ( mBuilder != null ) {
        				mBuilder.setContentText("Download complete")
        			    	// Removes the progress bar
        					.setProgress(0,0,false);
        				mNotifyManager.notify(0, mBuilder.build());
        			}
                	
                	File dstFile = new File(BravivexApplication.get_external_path() + "/adzans/" + CurFile);
				    if ( dstFile.exists())		{
				    	Toast.makeText(AdvanceNotificationSetting.this,"Download complete. Download URI: " + dstFile.getAbsolutePath(),Toast.LENGTH_LONG).show();
	        			Preference atapada = (Preference)findPreference("AZANFILE");
	        			if ( atapada != null ) {  	
	        				String SONG_SAVE_FULLPATH = dstFile.getAbsolutePath();
	        				if ( SONG_SAVE_FULLPATH.length() == 0 )		
	        					SONG_SAVE_FULLPATH = "Default (Customize)";
	        				atapada.setSummary(SONG_SAVE_FULLPATH);
	        			}
				    }
        		} else if ( ret==200 )		{
        			if ( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB )   {
            			if ( mProgressDialog != null )	mProgressDialog.setProgress(Progress);	
        			} else {
        				if ( mBuilder != null )		{
	        				mBuilder.setProgress(100, Progress, false);
	        				mNotifyManager.notify(0, mBuilder.build());
        				}
        			}
        		} else {
        			Toast.makeText(AdvanceNotificationSetting.this,"Download failed",Toast.LENGTH_LONG).show();
        		}
            }
        }
	};
	
	
	@Override
    protected void onResume() {
        super.onResume();
        registerReceiver(receiver, new IntentFilter(
                "service receiver"));
    }
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }	
	public void renderAzanlist(final JSONArray ja, View view, final Dialog adialog) {
        if (ja == null) {
            return;
        }
        items = new ArrayList<JSONObject>();
        addItems(ja, items);
        listAq = new AQuery(view);
        ArrayAdapter<JSONObject> adapter = new ArrayAdapter<JSONObject>(this, R.layout.grid_item, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) convertView = getLayoutInflater().inflate(R.layout.grid_item, null);
                JSONObject current = getItem(position);
                AQuery aq = new AQuery(convertView);
              	aq.id(R.id.tv_file_desc).text(current.optString("name"));
              	String file = humanReadableByteCount(Long.valueOf(current.optString("size")), true);
              	String desc = current.optString("desc");
              	aq.id(R.id.tv_file_id).text(file + " " + desc);
              	if ( current.optString("file").equals("true") )	{
              		String link = current.optString("link_downloaded");
              		aq.id(R.id.mosque_image).progress(null).image(link ,true, true, 0, 0, null, 0, 1.0f);
              	} else {
              		String link = current.optString("link_undownloaded");
              		aq.id(R.id.mosque_image).progress(null).image(link ,true, true, 0, 0, null, 0, 1.0f);
              	}
                return convertView;
            }
        };
        listAq.id(R.id.listview_theme_list).adapter(adapter);	        
        adialog.show();
	}	
	private void showMsg(String msg) {
        Toast toast = Toast.makeText(AdvanceNotificationSetting.this, msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER,
            toast.getXOffset() / 2, toast.getYOffset() / 2);
        toast.show();
	}
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if ( key.equals("bMute") )	{
			Preference boolean1 = (Preference)findPreference(key); 
			if ( boolean1 instanceof CheckBoxPreference )		{
				CheckBoxPreference checkbox1 = (CheckBoxPreference)boolean1;
				Context context = getApplicationContext();
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("bMute"+SolatType, checkbox1.isChecked());
				editor.commit();					
			}
        }
		if ( key.equals("prefAutoSoundDownload") )	{
			Preference boolean1 = (Preference)findPreference(key); 
			if ( boolean1 instanceof CheckBoxPreference )		{
				CheckBoxPreference checkbox1 = (CheckBoxPreference)boolean1;
				Context context = getApplicationContext();
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("prefAutoSoundDownload"+SolatType, checkbox1.isChecked());
				editor.commit();					
			}
        }
		if ( key.equals("prefAutoImageDownload") )	{
			Preference boolean1 = (Preference)findPreference(key); 
			if ( boolean1 instanceof CheckBoxPreference )		{
				CheckBoxPreference checkbox1 = (CheckBoxPreference)boolean1;
				Context context = getApplicationContext();
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("prefAutoImageDownload"+SolatType, checkbox1.isChecked());
				editor.commit();					
			}
        }
    }

	class AsyncDemo extends AsyncTask<Context, ProgressBar, JSONArray>	{
		String Code = null;
		View 	myView;
		Dialog 	mydialog;
		AsyncDemo(String Code){
			this.Code = Code;
			CurKey = Code;
			mydialog = new Dialog(AdvanceNotificationSetting.this);
			mydialog.setContentView(myView=LayoutInflater.from(AdvanceNotificationSetting.this).inflate(R.layout.mp3list, null));
			ListView listView = (ListView)mydialog.findViewById(R.id.listview_theme_list);

			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view,	final int position, long id) {
					JSONObject jo = items.get(position); 
					CurFile = jo.optString("name");
					
					long vrMemoryInfo =  Environment.getDataDirectory().getUsableSpace();
					long minSpace = 15000; 
					if ( vrMemoryInfo < minSpace )			{
						showMsg("Not enough space left!");
						return;				
					}		
					
					String size = jo.optString("size");
					
				    File dstFile = new File(BravivexApplication.get_external_path() + "/adzans/" + CurFile);
				    if ( dstFile.exists())		{
				    	showMsg("File is already exist. Download cancelled!");
					    Preference atapada = (Preference)findPreference("AZANFILE");
					    if ( atapada != null )	{  	
					    	String SONG_SAVE_FULLPATH = dstFile.getAbsolutePath();
					    	if ( SONG_SAVE_FULLPATH.length() == 0 )			SONG_SAVE_FULLPATH = "Default (Customize)";
							Context context = getApplicationContext();
							SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
							SharedPreferences.Editor editor = settings.edit();
							editor.putString(CurKey+"AZANFILE", SONG_SAVE_FULLPATH);
							editor.commit();
							atapada.setSummary(SONG_SAVE_FULLPATH);
					    }

		        		mydialog.dismiss();
				    	mydialog = null;			    	
				    	return;
				    } else {
		        		mydialog.dismiss();
				    	mydialog = null;			    	
				    }
					
					Intent msgIntent = new Intent(AdvanceNotificationSetting.this, DownloadService.class);
					msgIntent.putExtra("action_type", "get_azan_file");
					msgIntent.putExtra("filename", CurFile);
					msgIntent.putExtra("SIZE", size);
					msgIntent.putExtra("KEY", CurKey);
					msgIntent.putExtra("urlpath","" + download_svr + "bravivex/downloadclick.php?file="+CurFile);
					startService(msgIntent);
				    	
				    if ( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB )   	{
			       	 	mProgressDialog = new ProgressDialog(AdvanceNotificationSetting.this);
			       	 	mProgressDialog.setMessage("Downloading file...");
			       	 	mProgressDialog.setIndeterminate(false);
			       	 	mProgressDialog.setMax(100);
			       	 	mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			       	 	mProgressDialog.setCancelable(true);
			       	 	mProgressDialog.show();
			        } else {
	       	 			mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	       	 			mBuilder = new NotificationCompat.Builder(mContext);
	       	 			mBuilder.setContentTitle("File Download").setContentText("Download in progress").setSmallIcon(R.drawable.ic_launcher2);
	       	 		}		
				}
			});
			
			mydialog.setTitle("Select file [more collections will come]");
			mydialog.setCancelable(true);			
		}
		
		@Override
		protected JSONArray doInBackground(Context ... params) {
			Log.d("WS", download_svr + "bravivex/listazanfiles.php?key="+CurKey);			
			return	get_post_method( download_svr + "bravivex/listazanfiles.php", "key="+CurKey);
		}

		@Override
		protected void onPostExecute(JSONArray result) {
	        if ( result != null ) renderAzanlist(result, myView, mydialog);
		}
		
		protected void stopIt() {
			cancelTask = false;
		}
	    Boolean cancelTask = true;

	    protected JSONArray get_post_method(String uRL, String strQuery)   {
	    	HttpURLConnection conn = null;
			URL url;
	    	StringBuilder response = new StringBuilder();
			JSONArray myResult = null; 
			boolean http_readed = true;
	        try   {
	        	if ( android.os.Build.VERSION.SDK_INT <= 20 )		{
	        		uRL = uRL.replace("https", "http");					// force http access for https
	        		Log.e("api19", "url:"+uRL);				}
	        	byte[] postData;
    			postData = strQuery.getBytes();
	        	int postDataLength = postData.length;

	        	url = new URL(uRL);
	        	conn = (HttpURLConnection) url.openConnection();
	            conn.setDoOutput(true);
	            conn.setInstanceFollowRedirects(false);
	            conn.setRequestMethod("POST");
	            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	            conn.setRequestProperty("charset", "utf-8");
	            conn.setRequestProperty("Content-Length", Integer.toString( postDataLength ));
	            conn.setUseCaches( false );
	            DataOutputStream wr = new DataOutputStream(conn.getOutputStream()); 
	            wr.write( postData );

	            int HttpResult = conn.getResponseCode();
	            Log.i("POST", "HTTP Response is : " + conn.getResponseMessage() + ": " + HttpResult);
	        	wr.flush();
	        	wr.close();
	            if (HttpResult != 200)   {
	            	System.out.println(conn.getResponseMessage());
	                http_readed = false;
	            }	

	    		if ( http_readed && conn != null )			{
		            BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream()), "UTF-8"));   
		            String line;   
		            while ((line=br.readLine()) != null) {   
		            	response.append(line+"\n");
		                Log.d("WS", line);
		            }   
		            br.close();   
		            try {
		            	Log.d("WS", "f="+response.toString());
		            	myResult = new JSONArray(response.toString());
		            } catch (JSONException e) {
		            	Log.e("log_tag", "Error parsing data " + e.toString());
		            }
		            System.out.println(""+response.toString());
	    		}	
	        } catch (MalformedURLException e1) {
	            e1.printStackTrace();   
	        }   
	        catch (IOException e ){
	            e.printStackTrace();   
	        } finally {
	        	if (conn != null) {
	        		conn.disconnect();
	        	}
	        }
	        
	    	return myResult;
		}      

	}
}
