/*
 * Shows the prayer-offset preference screen and labels each of eight offset entries with its
 * stored value followed by " minute(s)". A ResetOffset entry, when present, sets each offset seek
 * bar preference back to 0. setSummary reads straight from the default shared preferences and
 * looks keys up with findPreference. It must therefore run after addPreferencesFromResource has
 * put the preferences on the screen.
 */
package com.bravivex.actif;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.robobunny.SeekBarPreference;

public class SolatTimeOffset extends PreferenceActivity
{
	Context mContext;
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.solatoffset);
        mContext=getApplicationContext();
        PreferenceManager.getDefaultSharedPreferences(mContext);
        // Summaries are set once here, after the XML is loaded, so that findPreference can resolve
        // each key.
        setSummary("SubuhOffsetMinute");
        setSummary("SyurukOffsetMinute");
        setSummary("DhuhaOffsetMinute");
        setSummary("ZohorOffsetMinute");
        setSummary("JummahOffsetMinute");
        setSummary("AsarOffsetMinute");
        setSummary("MaghribOffsetMinute");
        setSummary("IsyakOffsetMinute");
		// If the XML has no ResetOffset entry, no reset listener is attached.
		Preference myPref = (Preference) findPreference("ResetOffset");
        if (myPref != null) {
                myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference)
                        {
                        	// Each key is looked up and zeroed only if present; returning true
                        	// reports the click as handled.
                        	SeekBarPreference subuh=(SeekBarPreference)findPreference("SubuhOffsetMinute");
                        	if (subuh!=null)
                        		subuh.setValue(0);
                        	SeekBarPreference syuruk=(SeekBarPreference)findPreference("SyurukOffsetMinute");
                        	if (syuruk!=null)
                        		syuruk.setValue(0);
                        	subuh=(SeekBarPreference)findPreference("SubuhOffsetMinute");
                        	if (subuh!=null)
                        		subuh.setValue(0);
                        	SeekBarPreference Dhuha=(SeekBarPreference)findPreference("DhuhaOffsetMinute");
                        	if (Dhuha!=null)
                        		Dhuha.setValue(0);
                        	SeekBarPreference Zohor =(SeekBarPreference)findPreference("ZohorOffsetMinute");
                        	if (Zohor!=null)
                        		Zohor.setValue(0);
                        	SeekBarPreference Jummah =(SeekBarPreference)findPreference("JummahOffsetMinute");
                        	if (Jummah!=null)
                        		Jummah.setValue(0);
                        	SeekBarPreference Asar =(SeekBarPreference)findPreference("AsarOffsetMinute");
                        	if (Asar!=null)
                        		Asar.setValue(0);
                        	SeekBarPreference Maghrib=(SeekBarPreference)findPreference("MaghribOffsetMinute");
                        	if (Maghrib!=null)
                        		Maghrib.setValue(0);
                        	SeekBarPreference Isyak=(SeekBarPreference)findPreference("IsyakOffsetMinute");
                        	if (Isyak!=null)
                        		Isyak.setValue(0);
                            return true;
                        }
                });
        }
    
	}
	  /**
	   * Reads the key as a string; with no stored value the summary is " minute(s)" alone, and a
	   * key that is not on the screen is skipped.
	   */
	  public void setSummary(String PrefKey)
	  {
		    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		    Preference pref = findPreference(PrefKey);

		    if(pref != null)
		    	pref.setSummary(sharedPrefs.getString(PrefKey, "")+" minute(s)");
    }
}
