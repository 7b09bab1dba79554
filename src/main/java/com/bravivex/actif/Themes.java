/*
 * Settings screen built from the settings preference XML that lets the user pick a location from
 * an area list or a map, choose a notification ringtone, and read stored values as summaries.
 * Click listeners on three preferences start child activities with request codes 800, 1800 and 2,
 * and onActivityResult writes each result into the default SharedPreferences and refreshes the
 * matching summaries. setSummary reads the countrycode field, so onCreate must load that field
 * before its setSummary calls. A first press of Back finishes the screen with RESULT_OK.
 */
package com.bravivex.actif;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.Toast;

import java.util.UUID;

public class Themes extends PreferenceActivity {

	/**
	 * Read once in onCreate from the "userid" preference, defaulting to an empty string.
	 */
	String userid;
	/**
	 * Defaults to "MY" when unset, which turns on the solat zone note that setSummary appends to
	 * LOC_CODE.
	 */
	String countrycode;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.settings);
		// Captured by the click listeners below, so they read current preference values when
		// clicked rather than values fixed at creation.
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		userid=settings.getString("userid", "");
		countrycode=settings.getString("countrycode", "MY");

		Preference item1=findPreference("MalaysiaLocation");
		if (null!=item1) item1.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// AUTOLOCATION defaults to true, so the area picker stays blocked until the user
				// has turned auto location off.
				if (settings.getBoolean("AUTOLOCATION", true))
					showMsg("Auto location must be disabled");
				else {
					Intent i = new Intent(Themes.this, MalaysiaArea.class);
					// Request code 800 routes the returned area, coordinates, height and code to
					// the first case of onActivityResult.
					startActivityForResult(i,800);
				}
				return true;
			}
		});

		Preference location=findPreference("Location");
		if (null!=location) location.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Same AUTOLOCATION rule as the area picker: the map search opens only when auto
				// location is off.
				if (settings.getBoolean("AUTOLOCATION", true))
					showMsg("Auto location must be disabled");
				else {
					Intent i = new Intent(Themes.this, SearchByMap.class);
					// The "geocode" extra is set to true on the map search request; its reply is
					// handled under request code 1800.
					i.putExtra("geocode", true);
					startActivityForResult(i,1800);
				}
				return true;
			}
		});
		
		Preference mosqueAlert = findPreference("NearbyMosqueRingTone");
		if (mosqueAlert != null) {
			mosqueAlert.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {

					String strRingtonePreferenceReal = settings.getString("NearbyMosqueRingTone","");

					Uri uri = null;

					// With no ringtone stored yet, the picker opens on the system default
					// notification sound; otherwise it opens on the saved URI string.
					if (strRingtonePreferenceReal.length()==0) 
					{
						uri =  RingtoneManager.getActualDefaultRingtoneUri( getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION); 
					} else {
						String fixedConver = strRingtonePreferenceReal;
						uri = Uri.parse(fixedConver);
					}
					Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,RingtoneManager.TYPE_NOTIFICATION);
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
					// Request code 2 makes onActivityResult store the picked URI under
					// NearbyMosqueRingTone.
					startActivityForResult(intent, 2);
					return true;
				}
			});
		}

		Preference deviceid = findPreference("DeviceId");
		// Shows the UUID that getUniqueID derives from the device identifiers.
		if (null!=deviceid) deviceid.setSummary(getUniqueID(Themes.this));

		// Each call copies a stored string into that preference's summary; LOC_CODE and VERSION
		// take the special paths in setSummary.
		setSummary("LAT");
		setSummary("LOC_CODE");
		setSummary("countrycode");
		setSummary("VERSION");
		setSummary("LONG");
		setSummary("GMT2");
		setSummary("HEIGHT2");
		setSummary("CITY");
		setSummary("UPDATEINTERVAL2");
	}

	/**
	 * Sets the summary of the preference named by PrefKey and does nothing if no such preference
	 * exists. For LOC_CODE when countrycode is "MY" it appends a zone report note, for VERSION it
	 * shows the package versionName, and for any other key it shows the stored string or an empty
	 * one.
	 */
	public void setSummary(String PrefKey) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		Preference pref = findPreference(PrefKey);		
		if (null!=pref) {
			if (countrycode.equals("MY") && PrefKey.equals("LOC_CODE")) {
				String newtext=settings.getString(PrefKey, "")+" [If this is not a correct solat zone, please report to us]";
				pref.setSummary(newtext);
			}
			else
			if (PrefKey.equals("VERSION")) {
				try {
					PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					pref.setSummary(pinfo.versionName);
				} catch (Exception e) { }
			}
			else
				pref.setSummary(settings.getString(PrefKey, ""));
		}
	}	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// Dispatches on the request codes set in onCreate: 800 for the area list, 1800 for the map
		// search and 2 for the ringtone picker; 1000 is accepted and ignored.
		switch (requestCode) {
		case 800:
			if (resultCode==RESULT_OK) {
				String area=intent.getStringExtra("AREA");
				String lat=intent.getStringExtra("LAT");
				String lng=intent.getStringExtra("LONG");
				String height=intent.getStringExtra("H");
				String code=intent.getStringExtra("CODE");	

				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Themes.this);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("CITY", area);
				// CODE is always written, but LOC_CODE is overwritten only by a non-empty code, so
				// an area with code "" keeps the previous zone.
				editor.putString("CODE", code);
				if (code.length()>0) editor.putString("LOC_CODE", code);
				editor.putString("LAT", lat);
				editor.putString("LONG", lng);
				editor.putString("HEIGHT2", height);
				// Committed before setSummary, which reads LOC_CODE back from preferences to build
				// its summary.
				editor.commit();

				setSummary("LOC_CODE");	

				findPreference("CITY").setSummary(area);
				findPreference("LAT").setSummary(lat);
				findPreference("LONG").setSummary(lng);
				findPreference("HEIGHT2").setSummary(height);
			}
			break;
		case 1800:
			if (resultCode==RESULT_OK) {

				// Coordinates arrive as doubles and are stored as strings, so a missing extra is
				// saved as "0.0".
				double lat=intent.getDoubleExtra("lat",0);
				double lng=intent.getDoubleExtra("lng",0);
				String geoCodeLocality=intent.getStringExtra("locality");
				// A missing locality is stored as an empty city rather than null.
				if (null==geoCodeLocality) geoCodeLocality="";

				//location provided by map search
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Themes.this);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("CITY", geoCodeLocality);
				editor.putString("LAT", String.valueOf(lat));
				editor.putString("LONG", String.valueOf(lng));
				editor.commit();
				findPreference("CITY").setSummary(geoCodeLocality);
				findPreference("LAT").setSummary(String.valueOf(lat));
				findPreference("LONG").setSummary(String.valueOf(lng));
			}
			break;
		case 1000:
			break;
		case 2:
			if (resultCode==RESULT_OK) {
				try {
					// Only a non-null picked URI is saved, so choosing nothing leaves the previous
					// ringtone in place.
					Uri uri=intent.getParcelableExtra(  RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
					if (uri !=null) {
						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("NearbyMosqueRingTone", uri.toString());
						editor.commit();
					}
				} catch (Exception e) {
					showMsg("get resultCode error!"); 
				}
				break;
			}
		}
	}

	/**
	 * Builds a UUID whose high 64 bits are the hash of ANDROID_ID and whose low 64 bits pack the
	 * device id hash into the upper 32 bits and the SIM serial hash into the lower 32. On API 23
	 * and above both telephony parts are fixed strings, so the result there varies only with
	 * ANDROID_ID.
	 */
	public static String getUniqueID(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String tmDevice = "";
		String tmSerial = "";
		if (Build.VERSION.SDK_INT >= 23) {
			tmDevice = "00000";
			tmSerial = "XXXXX";
		}
		else {
			// Concatenating with "" turns a null from the telephony calls into the text "null"
			// before hashing.
			tmDevice = "" + tm.getDeviceId();
			tmSerial = "" + tm.getSimSerialNumber();
		}
		String androidId = "" + Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// tmSerial.hashCode() is sign-extended when ORed in, so a negative serial hash sets all
		// upper 32 bits to 1 and hides the device id hash.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
		return deviceUuid.toString();
	}
	
	private void showMsg(String text) {
		Toast toast=Toast.makeText(Themes.this, text, Toast.LENGTH_LONG);
		// Centres the toast and halves its default x and y offsets.
		toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, toast.getXOffset()/2, toast.getYOffset()/2);
		toast.show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first, non-repeated Back press is handled here; it returns the launching intent
		// with RESULT_OK, and all other keys go to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			setResult(RESULT_OK,getIntent());
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
