/*
 * Shows the notification preference screen and makes each per-prayer "Advance" entry open
 * AdvanceNotificationSetting, passing the prayer type, a fixed per-type offset and a repeat count
 * as intent extras. onCreate loads the preference XML first, because findPreference only finds
 * keys after that; setNotificationFile then attaches one listener per type. A separate entry opens
 * TakbeerSetting, and the back key hands RESULT_OK to the caller.
 */
package com.bravivex.actif;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.Toast;

public class NotificationSettings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.notificationpreference);

		getApplicationContext();
		// Each call pairs a type name with its own OFFSET value; the name plus "Advance" must
		// match a key in the loaded XML, otherwise the call attaches nothing.
		setNotificationFile("PreImsak", 50, false);
		setNotificationFile("Subuh", 100, true);
		setNotificationFile("PreSubuh", 150, false);
		setNotificationFile("PreJumaat", 850, false);
		setNotificationFile("Zohor", 200, true);
		setNotificationFile("PreZohor", 250, false);
		setNotificationFile("Asar", 300, true);
		setNotificationFile("PreAsar", 350, false);
		setNotificationFile("Maghrib", 400, true);
		setNotificationFile("PreMaghrib", 450, false);
		setNotificationFile("Isyak", 500, true);
		setNotificationFile("PreIsyak", 550, false);
		setNotificationFile("Tahajjud", 600, false);
		setNotificationFile("Sahur", 650, false);
		setNotificationFile("Dhuha", 700, false);
		setNotificationFile("Syuruk", 750, false);

		// As with the per-type entries, this listener is attached only when the key exists in the
		// loaded XML.
		Preference pref = findPreference("EidTakbeerSetting");
	    if(pref != null) {
	    	pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
 					Intent i = new Intent(NotificationSettings.this,TakbeerSetting.class);
					startActivity(i);
					return true;
				}
	    	});
	    }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
 
	/**
	 * Looks up the preference keyed SolatType + "Advance" (e.g. "Zohor" becomes "ZohorAdvance")
	 * and, when found, attaches a listener that builds the intent at click time from the captured
	 * arguments.
	 */
	public void setNotificationFile(final String SolatType, final int ret, final boolean doa_after_adzan) {
		PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		
		Preference pref = findPreference(SolatType + "Advance");
		if(pref != null) {
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
 					Intent i = new Intent(NotificationSettings.this, AdvanceNotificationSetting.class);
					i.putExtra("OFFSET", ret);
					i.putExtra("SOLATTYPE",SolatType);
					// REPEAT starts at 5 and the checks below overwrite the same key, so the last
					// putExtra wins: Subuh, Zohor, Asar, Maghrib and Isyak get 1, PreImsak gets 2,
					// Tahajjud, Sahur, Syuruk and Dhuha get 3, and types such as PreJumaat or
					// PreZohor keep 5.
					i.putExtra("REPEAT", 5);
					if(SolatType.equals("Subuh"))
						i.putExtra("REPEAT", 1);
					if(SolatType.equals("Zohor"))
						i.putExtra("REPEAT", 1);
					if(SolatType.equals("Asar"))
						i.putExtra("REPEAT", 1);
					if(SolatType.equals("Maghrib"))
						i.putExtra("REPEAT", 1);
					if(SolatType.equals("Isyak"))
						i.putExtra("REPEAT", 1);
					if(SolatType.equals("PreImsak"))
						i.putExtra("REPEAT", 2);
					if(SolatType.equals("Tahajjud"))
						i.putExtra("REPEAT", 3);
					if(SolatType.equals("Sahur"))
						i.putExtra("REPEAT", 3);
					if(SolatType.equals("Syuruk"))
						i.putExtra("REPEAT", 3);
					if(SolatType.equals("Dhuha"))
						i.putExtra("REPEAT", 3);
					
					startActivity(i);
					return true;
				}
			});
		}
	}

	private void showMsg(String msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2,
				toast.getYOffset() / 2);
		toast.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Reacts only to the first down event of the back key, so holding it does not finish
	    // twice; the activity's own starting intent goes back as the result data.
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			 this.setResult(Activity.RESULT_OK, getIntent());
	    	finish();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
}
