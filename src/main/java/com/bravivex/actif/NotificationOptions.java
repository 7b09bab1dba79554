/*
 * Shows the notification preference screen from the notification_options XML and wires four
 * entries by key. Two entries open other activities, one opens the system ringtone picker, and one
 * clears stored ringtone keys. The picker is started with request code 1, and onActivityResult
 * stores the chosen tone under ring_path. The RingTone entry reads that same value back to
 * preselect the current choice.
 */
package com.bravivex.actif;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.Toast;

public class NotificationOptions extends PreferenceActivity {
   
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.notification_options);
        
         // Captured as final so the RingTone listener can read ring_path when it is clicked.
         final SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        
        // Each preference is optional; a key missing from the XML just leaves that entry without a
        // listener.
        Preference reset=(Preference)findPreference("PowerSaving");
         if(reset!=null)
         reset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	            
	            @Override
	            public boolean onPreferenceClick(Preference preference) {
	            	 Intent returnIntent = new Intent(NotificationOptions.this,SmartPowerMode.class);
	            	startActivity(returnIntent);
	            	return true;
	            }

	        });
         Preference more=(Preference)findPreference("MoreSetting");
         if(more!=null)
         more.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	            
	            @Override
	            public boolean onPreferenceClick(Preference preference) {
	            	 Intent returnIntent = new Intent(NotificationOptions.this,NotificationSettings.class);
	            	startActivity(returnIntent);
	            	return true;
	            }

	        });
         Preference autoupdate=(Preference)findPreference("RingTone");
         if(autoupdate!=null)
       	 autoupdate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		            
		            @Override
		            public boolean onPreferenceClick(Preference preference) {
						// An empty path preselects the system default notification tone, "silent"
						// passes a null URI so the picker shows silence, and any other value is
						// parsed as a URI.
						String ring_path=settings.getString("ring_path", "");
						Uri uri=null;
						if(ring_path.length()==0) uri=RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION);
						else if(!ring_path.equals("silent")) uri = Uri.parse(ring_path);
		            	Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		            	intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,RingtoneManager.TYPE_NOTIFICATION);
		            	intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,uri);
		            	
		            	// Request code 1 is the only case onActivityResult handles.
		            	startActivityForResult(intent,1);

		            	return true;
		            }

		        });
         
         Preference resetring=(Preference)findPreference("ResetRingTone");
         if(resetring!=null)
       	 resetring.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		            
		            @Override
		            public boolean onPreferenceClick(Preference preference) {
		            	SharedPreferences settings =PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		            	SharedPreferences.Editor settingsEditor = settings.edit();
		         		// Sixteen keys are written as empty strings, which the RingTone entry
		         		// treats as the system default.
		         		settingsEditor.putString("ring_path", "");
		         		settingsEditor.putString("SubuhRingTone", "");
		         		settingsEditor.putString("SyurukRingTone", "");
		         		settingsEditor.putString("DhuhaRingTone", "");
		         		settingsEditor.putString("ZohorRingTone", "");
		         		settingsEditor.putString("AsarRingTone", "");
		         		settingsEditor.putString("MaghribRingTone", "");
		         		settingsEditor.putString("IsyakRingTone", "");
		         		settingsEditor.putString("TahajjudRingTone", "");
		         		settingsEditor.putString("SahurRingTone", "");
		         		settingsEditor.putString("PreImsakRingTone", "");
		         		settingsEditor.putString("PreSubuhRingTone", "");
		         		settingsEditor.putString("PreZohorRingTone", "");
		         		settingsEditor.putString("PreAsarRingTone", "");
		         		settingsEditor.putString("PreMaghribRingTone", "");
		         		settingsEditor.putString("PreIsyakRingTone", "");
		         		// commit writes synchronously, so the values are stored before the toast
		         		// appears.
		         		settingsEditor.commit();
		         		showMsg("Reset ok!");
		            	return true;
		            }

		        });
		
	}
	
	
	private void showMsg(String msg) {
	    int duration = Toast.LENGTH_LONG;
		   
	    Toast toast = Toast.makeText(this, msg,duration);

	    toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, toast.getXOffset() / 2, toast.getYOffset() / 2);

	    toast.show();
	}
    
    
	/**
	 * Shows the stored value with a unit suffix, so "15" appears as "15 minute(s)"; a missing
	 * preference is ignored.
	 */
	public void setSummary(String PrefKey) {
		 SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		 Preference updateTime = (Preference) findPreference(PrefKey);
		 if(updateTime!=null) {
			 String verString = settings.getString(PrefKey, "");
			
			 updateTime.setSummary(verString+" minute(s)");
			}
	}

	 @Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data) {
	        // A cancelled picker leaves ring_path unchanged.
	        if (resultCode == Activity.RESULT_OK) {
	            switch (requestCode) {
	            case 1:
	                try {
	                    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
	                    SharedPreferences settings =PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		            	SharedPreferences.Editor settingsEditor = settings.edit();
		                // A null pick is stored as "silent", which the RingTone entry turns back
		                // into a null existing URI.
		                settingsEditor.putString("ring_path", uri==null ? "silent":uri.toString());
		         		settingsEditor.commit();
		           
	                } catch (Exception e) {
	                	// Failures such as a null data intent are reported with a toast instead of
	                	// crashing.
	                	showMsg("get resultCode error!");
	                }
	               
	                break;
	            }
	        }
	        
	    }

}
