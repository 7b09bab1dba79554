package com.ixremex.lib;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.JSONfunctions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;

// Background jobs of the app, by the intent's "action_type":
// get_azan_file - downloads an azan file into <external>/adzans and makes it the KEY's azan;
// check_jakim   - stores a new location (from LocationCore) and finds its JAKIM prayer zone.
// The app's subclasses supply what depends on the API level (foreground start, notifications).
public class NearbyCore extends IntentService {
	private static final String TAG = "nearbyCore";
	public static final String NOTIFICATION = "service receiver";
	public static final String RESULT = "result";
	public static final String FILEPATH = "filepath";

	public NearbyCore(String name) {
		super(name);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startFore();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopFore();
	}

	public void startFore() {
	}

	public void stopFore() {
	}

	public void subscribeTotopic(String topic) {
	}

	public void unsubscribeFromTopic(String topic) {
	}

	public void startForegroundService(Context context, Intent intent) {
		context.startService(intent);
	}

	public Notification.Builder buildNotification(Context context, String venue_type) {
		return new Notification.Builder(context);
	}

	public Notification.Builder buildNotification16(Context context, String venue_type) {
		return new Notification.Builder(context);
	}

	public Intent getMainIntent(Context context) {
		return null;
	}

	public Intent getAzanService(Context context) {
		return null;
	}

	public String getStringResourceByName(Context context, String aString) {
		String packageName = context.getPackageName();
		String result = "";
		try {
			int resId = context.getResources().getIdentifier(aString, "string", packageName);
			result = context.getString(resId);
		} catch (Exception e) {
		}
		return result;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String action_type = intent.getStringExtra("action_type");
		Log.d(TAG, "action_type:" + action_type);
		if ("get_azan_file".equals(action_type)) {
			get_azan_file(intent);
		} else if ("check_jakim".equals(action_type)) {
			check_jakim(intent);
		}
	}

	// result 200: progress (PROGRESS in percent), 300: done, anything else: failed
	private void publishResults(String key, String outputPath, int result, int progress) {
		Intent intent = new Intent(NOTIFICATION);
		intent.putExtra(FILEPATH, outputPath);
		intent.putExtra(RESULT, result);
		intent.putExtra("PROGRESS", progress);
		intent.putExtra("KEY", key);
		sendBroadcast(intent);
	}

	void get_azan_file(Intent intent) {
		String filename = intent.getStringExtra("filename");
		String key = intent.getStringExtra("KEY");
		String urlpath = intent.getStringExtra("urlpath");
		long size = 0;
		try {
			size = Long.valueOf(intent.getStringExtra("SIZE"));
		} catch (Exception e) {
		}

		File dir = new File(BravivexApplication.get_external_path(), "adzans");
		if (!dir.exists()) dir.mkdirs();
		File outfile = new File(dir, filename);
		File tmpfile = new File(dir, System.currentTimeMillis() + ".prefix");
		int result = 400;

		HttpURLConnection connection = null;
		InputStream input = null;
		OutputStream output = null;
		try {
			Log.d(TAG, "download " + urlpath);
			connection = (HttpURLConnection) new URL(urlpath).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				long length = connection.getContentLength();
				if (length <= 0) length = size;
				input = connection.getInputStream();
				output = new FileOutputStream(tmpfile);
				byte data[] = new byte[4096];
				long total = 0;
				int count, last_progress = -1;
				while ((count = input.read(data)) != -1) {
					output.write(data, 0, count);
					total += count;
					if (length > 0) {
						int progress = (int) Math.min(100, total * 100 / length);
						if (progress != last_progress) {
							last_progress = progress;
							publishResults(key, outfile.getAbsolutePath(), 200, progress);
						}
					}
				}
				output.close();
				output = null;
				if (outfile.exists()) outfile.delete();
				if (tmpfile.renameTo(outfile)) {
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor editor = settings.edit();
					editor.putString(key + "AZANFILE", outfile.getAbsolutePath());
					editor.commit();
					result = 300;
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "download failed:" + e.getMessage());
		} finally {
			try {
				if (input != null) input.close();
				if (output != null) output.close();
			} catch (IOException e) {
			}
			if (connection != null) connection.disconnect();
			if (tmpfile.exists()) tmpfile.delete();
		}
		publishResults(key, outfile.getAbsolutePath(), result, 100);
	}

	void check_jakim(Intent intent) {
		Context context = getApplicationContext();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		DatabaseHandler mOpenHelper = BravivexApplication.getHelper(context);

		double lat = intent.getDoubleExtra("LAT", 2.9);
		double lng = intent.getDoubleExtra("LONG", 101.7);
		String locality = intent.getStringExtra("locality");
		if (locality == null) locality = "";
		String country = intent.getStringExtra("country");
		if (country == null) country = "";
		String poscode = intent.getStringExtra("poscode");
		if (poscode == null) poscode = "";
		String countrycode = intent.getStringExtra("countrycode");
		if (countrycode == null) countrycode = "";
		boolean force_update = intent.getBooleanExtra("force_update", false);
		boolean force_config = intent.getBooleanExtra("force_config", false);

		// JAKIM zones exist for Malaysia only: the nearest zone known for this locality, else the server's
		String zone = "";
		boolean checked = true;
		if (countrycode.equals("MY")) {
			zone = mOpenHelper.GetNearbyAreaZone(locality, lat, lng, false);
			if (zone.length() == 0 || force_config) {
				String url = mOpenHelper.get_solat_svr() + "apps/sc_functions.php?function_id=" + ChkServer.GET_AREA_CODE
						+ "&lat=" + lat + "&lng=" + lng + "&countrycode=" + countrycode;
				try {
					url += "&locality=" + URLEncoder.encode(locality, "UTF-8");
				} catch (UnsupportedEncodingException e) {
				}
				JSONArray ja = JSONfunctions.getJSONfromURL(url);
				if (ja != null && ja.length() > 0 && ja.optJSONObject(0).optString("areacode").length() > 0) {
					zone = ja.optJSONObject(0).optString("areacode");
					mOpenHelper.AddZoneLog(zone, locality, (float) lat, (float) lng, lat, lng);
				} else if (zone.length() == 0) {
					checked = false;
				}
			}
		}
		Log.d(TAG, "check_jakim " + locality + " " + lat + "," + lng + " zone=" + zone + " checked=" + checked);

		SharedPreferences.Editor editor = settings.edit();
		editor.putString("LAT", String.valueOf(lat));
		editor.putString("LONG", String.valueOf(lng));
		if (locality.length() > 0) editor.putString("CITY", locality);
		editor.putString("poscode", poscode);
		editor.putString("country", country);
		editor.putString("countrycode", countrycode);
		if (checked) {
			editor.putString("LOC_CODE", zone);
			editor.putBoolean("jakimtime", zone.length() > 0);
		}
		// not settled: LocationCore forces the next update
		editor.putBoolean("force_update_failed", !checked && force_update);
		editor.putBoolean("force_config_failed", !checked && force_config);
		editor.commit();

		Intent update = new Intent("LOCATION_UPDATE");
		update.putExtra("Latitude", lat);
		update.putExtra("Longitude", lng);
		update.putExtra("Locality", locality);
		update.putExtra("prefEnglish", settings.getBoolean("prefEnglish", true));
		update.putExtra("checked", checked);
		sendBroadcast(update);

		// an azan being played takes the new place's times
		if (!settings.getBoolean("MEDIA_STOP", true)) {
			Intent azan = getAzanService(context);
			if (azan != null) {
				azan.putExtra("LOCATION_UPDATE", true);
				startForegroundService(context, azan);
			}
		}
	}
}
