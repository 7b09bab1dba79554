/*
 * Shows the settings screen defined in R.xml.smartpowermode; the preference framework saves
 * changes to the default shared preferences.
 */
package com.bravivex.actif;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class SmartPowerMode extends PreferenceActivity
{
	Context mContext;
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.smartpowermode);
        mContext=getApplicationContext();
        PreferenceManager.getDefaultSharedPreferences(mContext);

    }

}
