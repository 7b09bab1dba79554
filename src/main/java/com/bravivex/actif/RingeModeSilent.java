/*
 * Shows the ring-mode preference screen from R.xml.ringmode. A click on the
 * AutoSilentRingModeDuration entry opens AutoSilentDuration. The back key closes the screen with
 * RESULT_OK and the launching intent.
 */
package com.bravivex.actif;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

public class RingeModeSilent extends PreferenceActivity {
    Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 addPreferencesFromResource(R.xml.ringmode);
	     mContext=getApplicationContext(); 	
	     Preference setDuration;
	     PreferenceManager.getDefaultSharedPreferences(mContext);
	  
	     setDuration = (Preference) findPreference("AutoSilentRingModeDuration");
	     // The lookup yields null when the XML has no entry with that key.
	     if(setDuration != null){
	     setDuration.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	    	@Override
	    	public boolean onPreferenceClick(Preference preference) {
		        Intent i = new Intent(RingeModeSilent.this,AutoSilentDuration.class);
		        startActivity(i);
		        // Returning true marks the click as handled.
		        return true;
	    	  }
	        });
	     }
	}
	
	public void setSummary(String key) {
	    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
	    Preference connectionPref = findPreference(key);
	    if(connectionPref != null){
	    	// An unset key shows an empty summary.
	    	String s = sharedPreferences.getString(key, "");
	    	connectionPref.setSummary(s);
	    }
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 means a held back key finishes the screen only once.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Intent intent = getIntent();
			setResult(RESULT_OK, intent);
			finish();
			return true;
			}
		return super.onKeyDown(keyCode, event); 
	}

}
