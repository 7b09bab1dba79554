package com.bravivex.actif;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;

// For each prayer (and Friday's Jumaat), the minutes after the azan when the phone goes silent and
// how long it stays so: prefAutoSilentStart<prayer> and prefAutoRingerSilentMinute<prayer>, as
// AlarmReceiver and AzanPlayService read them. Opened from RingeModeSilent.
public class AutoSilentDuration extends PreferenceActivity {
	private static final String[] prayers = { "Subuh", "Zohor", "Asar", "Maghrib", "Isyak", "Jumaat" };

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
		setPreferenceScreen(screen);
		for (String prayer : prayers) {
			PreferenceCategory category = new PreferenceCategory(this);
			category.setTitle(prayer);
			screen.addPreference(category);
			add_minutes(category, "prefAutoSilentStart" + prayer, "Silent after (minutes)", "0");
			add_minutes(category, "prefAutoRingerSilentMinute" + prayer, "Silent for (minutes)", prayer.equals("Jumaat") ? "60" : "25");
		}
	}

	@SuppressWarnings("deprecation")
	private void add_minutes(PreferenceCategory category, String key, String title, String def) {
		EditTextPreference pref = new EditTextPreference(this);
		pref.setKey(key);
		pref.setTitle(title);
		pref.setDefaultValue(def);
		pref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (newValue.toString().length() == 0)
					return false;
				preference.setSummary(newValue.toString());
				return true;
			}
		});
		category.addPreference(pref);
		pref.setSummary(getPreferenceManager().getSharedPreferences().getString(key, def));
	}
}
