/*
 * Shows and edits the audio notification options for one prayer type and day, both taken from the
 * launching intent. Each checkbox on the screen has a plain key, but its value is stored under
 * that key with SolatType and DayType appended, so every type/day pair keeps its own settings;
 * onCreate copies stored values into the checkboxes and onSharedPreferenceChanged copies them
 * back. The audio file can be picked from the media store, reset to default, test-played through
 * AzanPlayService, or downloaded. A download runs in stages: AsyncDemo fetches a JSON list from
 * the server, renderAzanlist shows it in a dialog, a pick starts DownloadService, and the
 * broadcast receiver reports progress and completion. CurFile, CurKey and the progress dialog or
 * notification builder are shared between the item click and the receiver.
 */
package com.bravivex.actif;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

public class DailyAdvancedSetting extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * SolatType and DayType are combined into every stored key, e.g. the audio flag for type Zohor
	 * is kept under "prefDailyZohor" followed by DayType.
	 */
	private String SolatType;
	private String DayType;
	/**
	 * Base URL read once in onCreate; the list and download URLs append "bravivex/..." directly to
	 * it, so it must end with a slash.
	 */
	String download_svr;
	/**
	 * Name of the file last picked in the download dialog; the receiver uses it on completion to
	 * find the file on disk.
	 */
	public String CurFile = "";
	/**
	 * Set to the type code when an AsyncDemo is built; used in the list query and, with DayType,
	 * as the key passed to the download.
	 */
	public String CurKey = "";
	public String packageName = "";
	protected AQuery listAq;
	/**
	 * Backing list of the dialog's adapter; the item click reads it by position, so it must be the
	 * same list the adapter was given.
	 */
	private List<JSONObject> items;

	private Context mContext;
	private NotificationManager mNotifyManager;
	/**
	 * On API below 11 a progress dialog shows download progress; otherwise mBuilder and
	 * mNotifyManager post a notification. Both are created on item click and updated by the
	 * receiver.
	 */
	private ProgressDialog mProgressDialog = null;
	private NotificationCompat.Builder mBuilder = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// XXX Need to call before adding Preferences
		addPreferencesFromResource(R.xml.daily_advanced);
		// All setup, including the listener registration and every click handler, runs only when
		// the intent carries extras.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {

			mContext = getApplicationContext();
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(mContext);
			// Changes made through the checkboxes come back to onSharedPreferenceChanged, which
			// stores them under the suffixed keys.
			settings.registerOnSharedPreferenceChangeListener(this);

			packageName = getPackageName();
			download_svr = SolatApplication.getHelper(getApplicationContext()).get_download_svr();
			SolatType = extras.getString("SOLATTYPE");
			DayType = extras.getString("DAYTYPE");
			// Each branch compares SolatType with one fixed code; a code that matches none keeps
			// the activity's default title.
			if (SolatType.equals("PreZohor")) {
				this.setTitle(DayType + " Zuhr Early Audio Notification Options");
			}
			if (SolatType.equals("PreAsar")) {
				this.setTitle(DayType + " Asr Early Audio Notification Options");
			}
			if (SolatType.equals("PreMaghrib")) {
				this.setTitle(DayType + " Maghrib Early Audio Notification Options");
			}
			if (SolatType.equals("PreIsyak")) {
				this.setTitle(DayType + " Isya' Early Audio Notification Options");
			}
			if (SolatType.equals("PreImsak")) {
				this.setTitle(DayType + " Imsak Early Audio Notification Options");
			}
			if (SolatType.equals("PreSubuh")) {
				this.setTitle(DayType + " Fajr Early Audio Notification Options");
			}
			if (SolatType.equals("Tahajjud")) {
				this.setTitle(DayType + " Tahajjud Audio Notification Options");
			}
			if (SolatType.equals("Sahur")) {
				this.setTitle(DayType + " Sahur Audio Notification Options");
			}
			if (SolatType.equals("Subuh")) {
				this.setTitle(DayType + " Fajr Audio Notification Options");
			}
			if (SolatType.equals("Syuruk")) {
				this.setTitle(DayType + " Sunrise Audio Notification Options");
			}
			if (SolatType.equals("Dhuha")) {
				this.setTitle(DayType + " Dhuha Audio Notification Options");
			}
			if (SolatType.equals("Zohor")) {
				this.setTitle(DayType + " Zuhr Audio Notification Options");
			}
			if (SolatType.equals("Asar")) {
				this.setTitle(DayType + " Asr Audio Notification Options");
			}
			if (SolatType.equals("Maghrib")) {
				this.setTitle(DayType + " Maghrib Audio Notification Options");
			}
			if (SolatType.equals("Isyak")) {
				this.setTitle(DayType + " Isya' Audio Notification Options");
			}

			final Preference audioPref = findPreference("prefDaily");
			if (audioPref != null && audioPref instanceof CheckBoxPreference) {
				CheckBoxPreference prefCB = (CheckBoxPreference) audioPref;
				// The checkbox itself uses the plain key "prefDaily"; its shown state is loaded
				// from the suffixed key, defaulting to unchecked.
				boolean useAudio = settings.getBoolean("prefDaily" + SolatType + DayType, false);
				prefCB.setChecked(useAudio);
			}

			Preference audioTypePref = findPreference("prefDisableAzan");
			if (audioTypePref != null
					&& audioTypePref instanceof CheckBoxPreference) {
				CheckBoxPreference prefCB = (CheckBoxPreference) audioTypePref;
				boolean disableAzan = settings.getBoolean("prefDisableAzan" + SolatType + DayType, false);
				prefCB.setChecked(disableAzan);
			}

			audioTypePref = findPreference("prefDisableAutoSilent");
			if (audioTypePref != null) {
				if (audioTypePref instanceof CheckBoxPreference) {
					CheckBoxPreference prefCB = (CheckBoxPreference) audioTypePref;
					boolean disableAutoSilent = settings.getBoolean("prefDisableAutoSilent" + SolatType + DayType, false);
					prefCB.setChecked(disableAutoSilent);
				}				
				// The auto-silent option stays only for Subuh, Zohor, Asar, Maghrib and Isyak; for
				// "PreZohor" or "Tahajjud", for example, it is removed from the screen.
				if (!SolatType.equals("Subuh") && !SolatType.equals("Zohor") 
						&& !SolatType.equals("Asar") && !SolatType.equals("Maghrib") 
						&& !SolatType.equals("Isyak")) {
					getPreferenceScreen().removePreference(audioTypePref);
				}	
			}

			final Preference pref16 = findPreference("AZANFILE");
			if (pref16 != null) {
				// An empty stored path means the default sound; the summary then shows the
				// placeholder text.
				String azanFile = settings.getString(SolatType + DayType + "AZANFILE", "");
				if (azanFile.length() == 0) {
					azanFile = "Default (Customize)";
				}				
				pref16.setSummary(azanFile);
				pref16.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference arg0) {
						// The picker is started only on API 11 and later; its result returns to
						// onActivityResult with request code 1000.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							Intent intent = new Intent(
									Intent.ACTION_PICK,
									android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);

							startActivityForResult(intent, 1000);
						}
						
						return true;
					}
				});
			}

			final Preference pref99 = findPreference("DefaultAzan");
			if (pref99 != null) {
				pref99.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference arg0) {
						Context context = getApplicationContext();
						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
					   	SharedPreferences.Editor prefEditor = settings.edit();						
						// Storing an empty path restores the default sound, matching the empty
						// check used in onCreate and the test button.
						prefEditor.putString(SolatType + DayType + "AZANFILE", "");
						prefEditor.commit();
						Preference pref16 = findPreference("AZANFILE");
						pref16.setSummary("Default (Customize)");
						return true;
					}
				});
			}			
			
			final Preference pref161 = findPreference("Download");
			if (pref161 != null) {
				pref161.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference arg0) {

						// On API 11 and later the task runs on the thread pool rather than the
						// default serial executor, so it does not wait behind other AsyncTasks.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							new AsyncDemo(SolatType).executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR, DailyAdvancedSetting.this);
						} else {
							new AsyncDemo(SolatType).execute(DailyAdvancedSetting.this);
						}
						return true;
					}
				});
			}

			Preference TestAzan = findPreference("TestAzan");
			if (TestAzan != null)
			{
				TestAzan.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference arg0) {
						int mRepeat = 3;
						Context context = getApplicationContext();
						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
						String azanFile = settings.getString(SolatType + DayType + "AZANFILE", "");
						// The repeat count is shared by all days of a type: it is read from
						// SolatType + "Repeat" as a string, default "3", and parsed to an int.
						mRepeat = Integer.valueOf(
								settings.getString(SolatType + "Repeat", "3"))
								.intValue();
						
						File chkFile = new File(azanFile);
						Intent svcIntent = new Intent(DailyAdvancedSetting.this, AzanPlayService.class);
	
						// A path that does not name an existing file, including the empty default
						// value, sends TYPE 0; otherwise TYPE 1 with the path in FILE.
						if (!chkFile.exists()) {
							Log.d("WS", azanFile + " not exists!");
	
							svcIntent.putExtra("TYPE", 0);
						} else {
							Log.d("WS", azanFile + " exists!");
	
							svcIntent.putExtra("TYPE", 1);
							svcIntent.putExtra("FILE", azanFile);
						}
						// These flags mark the request as a test that plays immediately, with the
						// type code as every label.
						svcIntent.putExtra("TEST", true);
						svcIntent.putExtra("EMULATED", true);
						svcIntent.putExtra("DIRECT_PLAY", true);
						svcIntent.putExtra("WaktuSolat",SolatType);
						svcIntent.putExtra("WaktuStr",SolatType);
						svcIntent.putExtra("AzanStr",SolatType);
						svcIntent.putExtra("BEFORE_SOLAT", 0);
						svcIntent.putExtra("DOA_AFTER_ADZAN", false);
						svcIntent.putExtra("REPEAT", mRepeat);
	
						// For Tahajjud and Sahur the request is marked BEFORE_SOLAT 1 and also
						// carries TYPE1/FILE1, chosen by whether the stored file exists.
						if (SolatType.equals("Tahajjud")
								|| SolatType.equals("Sahur")) {
							mRepeat = Integer.valueOf(settings.getString(
									SolatType + "Repeat", "3")).intValue();
	
							svcIntent.putExtra("BEFORE_SOLAT", 1);
	
							svcIntent.putExtra("WaktuStr", SolatType);
							svcIntent.putExtra("AzanStr", SolatType);
							svcIntent.putExtra("REPEAT", mRepeat);
							String beforeSoundFile = settings.getString(SolatType + DayType + "AZANFILE", "");
							
							File sChkFile = new File(azanFile);
							if (sChkFile.exists()) {
								svcIntent.putExtra("TYPE1", 1);
								svcIntent.putExtra("FILE1", beforeSoundFile);
							}
							else {
								svcIntent.putExtra("TYPE1", 0);
								svcIntent.putExtra("FILE1", "");
							}
						}
						startService(svcIntent);
						return true;
					}
				});
			}			
		}
	}

	/**
	 * Resolves a picked content Uri to a file path by querying its DATA column and returning the
	 * first row; loadInBackground called directly runs on the calling thread, here the UI thread.
	 */
	private String getRealPathFromURI(Uri contentUri) {

		String[] proj = { MediaStore.Audio.Media.DATA };
		CursorLoader loader = new CursorLoader(mContext, contentUri, proj, null,
				null, null);
		Cursor cursor = loader.loadInBackground();
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cancelled or failed picks are ignored; only request code 1000 is handled.
		if ((resultCode != RESULT_OK)) {
			return;
		} else if (requestCode == 1000 && resultCode == RESULT_OK) {
			String result = null;

			// API 11 and later read the chosen Uri; older versions expect the path in a FILEPATH
			// extra.
			if (Build.VERSION.SDK_INT >= 11) {
				Uri selectedImageUri = data.getData();
				if (selectedImageUri != null) {
					result = getRealPathFromURI(selectedImageUri);
				}
			} else {
				result = data.getStringExtra("FILEPATH");
			}

			if (result != null) {
				Context context = getApplicationContext();
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(context);
				SharedPreferences.Editor prefEditor = settings.edit();
				// Saved under the same key that onCreate and the test button read, so the new file
				// takes effect at once.
				prefEditor.putString(SolatType + DayType + "AZANFILE", result);
				prefEditor.commit();

				findPreference("AZANFILE").setSummary(result);
			}
		}
	}

	/**
	 * Runs the download-list step: the constructor builds the dialog and its click handler on the
	 * UI thread, doInBackground fetches the list, and onPostExecute fills and shows the dialog.
	 */
	class AsyncDemo extends AsyncTask<Context, ProgressBar, JSONArray> {

		Dialog mydialog;
		View myView;
		String Code = null;
		Boolean cancelTask = true;

		AsyncDemo(String Code) {
			super();
			this.Code = Code;
			// Set here so the list query in doInBackground and the key sent with the download both
			// use the type that opened the dialog.
			CurKey = Code;

			mydialog = new Dialog(DailyAdvancedSetting.this);
			myView = LayoutInflater.from(DailyAdvancedSetting.this).inflate(R.layout.mp3list, null);
			mydialog.setContentView(myView);
			ListView lv = (ListView) mydialog.findViewById(R.id.listview_theme_list);

			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {

					// arg2 is the clicked row's position, which indexes items directly.
					JSONObject data = items.get(arg2);
					CurFile = data.optString("name");

					// Fewer than 15,000 usable bytes on the data directory stops the download
					// before anything is started.
					if (Environment.getDataDirectory().getUsableSpace() < 15 * 1000) {
						showMsg("Not enough space left!");
						return;
					}

					String size = data.optString("size");
					final String path = BravivexApplication.get_external_path().getAbsolutePath();

					// The path is built from the server-supplied name; the canonical check rejects
					// names that resolve outside the adzans folder, such as "../x.mp3".
					File asdCard = new File(path + "/adzans/" + CurFile);
					if (!isInsideFolder(new File(path + "/adzans/"), asdCard)) {
						showMsg("Invalid file name!");
						return;
					}
					boolean exists = asdCard.exists();
					// An existing file is not downloaded again; its path is stored as the chosen
					// sound under CurKey + DayType and shown as the summary.
					if (exists) {
						showMsg("File is already exist. Download cancelled!");
						Preference pref16 = findPreference("AZANFILE");
						if (pref16 != null) {
							String azanFile = asdCard.getAbsolutePath();
							if (azanFile.length() == 0) {
								azanFile = "Default (Customize)";
							}
							
							Context context1 = getApplicationContext();
							SharedPreferences settings1 = PreferenceManager.getDefaultSharedPreferences(context1);
							SharedPreferences.Editor prefEditor = settings1.edit();
							prefEditor.putString(CurKey + DayType + "AZANFILE", azanFile);
							prefEditor.commit();
							
							pref16.setSummary(azanFile);
						}
						
						mydialog.dismiss();
						mydialog = null;

					} else {
						mydialog.dismiss();
						mydialog = null;

						// Otherwise the file's name, size, key and URL go to DownloadService;
						// progress is handled by the receiver registered in onResume.
						Intent svcIntent = new Intent(DailyAdvancedSetting.this, DownloadService.class);
						svcIntent.putExtra("action_type", "get_azan_file");
						svcIntent.putExtra("filename", CurFile);
						svcIntent.putExtra("SIZE", size);
						svcIntent.putExtra("KEY", CurKey + DayType);
						svcIntent.putExtra("urlpath", download_svr + "bravivex/downloadclick.php?file=" + CurFile);
						startService(svcIntent);

						// Below API 11 a horizontal 0–100 progress dialog is shown; otherwise only
						// the notification builder is prepared, and the receiver posts it.
						if (Build.VERSION.SDK_INT < 11) {
							mProgressDialog = new ProgressDialog(
									DailyAdvancedSetting.this);
							mProgressDialog.setMessage("Downloading file...");
							mProgressDialog.setIndeterminate(false);
							mProgressDialog.setMax(100);
							mProgressDialog
									.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							mProgressDialog.setCancelable(true);
							mProgressDialog.show();
						} 
						else {
							mNotifyManager = (NotificationManager) DailyAdvancedSetting.this
									.getSystemService(NOTIFICATION_SERVICE);
							mBuilder = new NotificationCompat.Builder(mContext);
							mBuilder.setContentTitle("File Download")
									.setContentText("Download in progress")
									.setSmallIcon(R.drawable.ic_launcher2);
						}
					}
				}
			});

			mydialog.setTitle("Select file [more collections will come]");
			mydialog.setCancelable(true);

		}

		@Override
		protected JSONArray doInBackground(Context... params) {
			// The list is requested for CurKey, i.e. the type code, as the key query parameter.
			String urlstr = download_svr + "bravivex/listazanfiles.php?key="  + CurKey;

			Log.d("WS", urlstr);

			return get_post_method(urlstr, "");
		}

		/**
		 * Sends param2 as a form-encoded POST body to param1 and returns the response parsed as a
		 * JSON array; a non-200 status, an I/O error or bad JSON yields null. Redirects are not
		 * followed, so a 3xx reply also gives null.
		 */
		protected JSONArray get_post_method(String param1, String param2) {

			JSONArray jsonArray = null;
			HttpURLConnection con = null;

			try {

				// The body uses the platform default charset; with the empty body sent by
				// doInBackground, Content-Length is 0.
				byte[] postData = param2.getBytes();

				int postDataLength = postData.length;

				URL url = new URL(param1);
				con = (HttpURLConnection) url.openConnection();

				con.setDoOutput(true);
				con.setInstanceFollowRedirects(false);
				con.setRequestMethod("POST");
				con.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				con.setRequestProperty("charset", "utf-8");
				con.setRequestProperty("Content-Length",
						Integer.toString(postDataLength));
				con.setUseCaches(false);

				DataOutputStream wr = new DataOutputStream(
						con.getOutputStream());
				wr.write(postData);

				//Get the status codes and status message if required    
				int HttpResult = con.getResponseCode();

				Log.i("POST", "HTTP Response is : "
						+ con.getResponseMessage() + ": " + HttpResult);

				//Flush the data into wire and close the stream
				wr.flush();
				wr.close();

				if (HttpResult == HttpURLConnection.HTTP_OK) {
					StringBuilder sb = new StringBuilder();
					BufferedReader br = new BufferedReader(
							new InputStreamReader(con.getInputStream(), "utf-8"));
					String line = null;
					// Lines are rejoined with "\n" before parsing, so line breaks in the body are
					// kept.
					while ((line = br.readLine()) != null) {
						sb.append(line + "\n");
						Log.d("WS", line);
					}
					br.close();

					String f = sb.toString();
					Log.d("WS", "f=" + f);

					// A parse failure is logged and leaves jsonArray null.
					try {
						jsonArray = new JSONArray(f);
					} catch (JSONException e) {
						Log.e("log_tag", "Error parsing data " + e.toString());
					}

					System.out.println("" + sb.toString());
				} else {
					System.out.println(con.getResponseMessage());
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// The connection is disconnected on every path, including after exceptions.
				if (con != null) {
					con.disconnect();
				}
			}

			return jsonArray;
		}

		@Override
		protected void onPostExecute(JSONArray object) {

			// A null list means nothing is shown: the dialog built in the constructor is only
			// shown by renderAzanlist.
			if (object != null) {
				renderAzanlist(object, myView, mydialog);
			}
		}

		protected void stopIt() {
			cancelTask = false;
		}
	}

	/**
	 * Copies each entry of the server list into items1, skipping entries named "." or "..", and
	 * marks each with "file" = "true" or "false" depending on whether it already exists in the
	 * local adzans folder. An entry without a name throws JSONException, which is swallowed, and
	 * the entry is still added without the flag.
	 */
	private void addItems(JSONArray ja, List<JSONObject> items1) {
		for (int i = 0; i < ja.length(); i++) {
			JSONObject data1 = ja.optJSONObject(i);

			String curFile;
			try {
				if (data1.getString("name").equals(".")
						|| data1.getString("name").equals(".."))
					continue;

				curFile = data1.getString("name");
				File asdCard = new File(BravivexApplication.get_external_path()  + "/adzans/" + curFile);
				boolean exists = asdCard.exists();
				if (exists) {
					data1.put("file", "true");
				} else {
					data1.put("file", "false");
				}
			} catch (JSONException e) {

			}

			items1.add(data1);

		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver listens for the "service receiver" action only while the activity is in the
		// foreground; broadcasts sent while paused are not seen.
		registerReceiver(receiver, new IntentFilter("service receiver"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent i) {
			Bundle bundle = i.getExtras();

			if (bundle != null) {
				// result 300 means complete and 200 means progress; any other value, including 0
				// when the extra is missing, is shown as a failure.
				int res = bundle.getInt("result");
				int progress = bundle.getInt("PROGRESS");
				String key = bundle.getString("KEY");

				if (res == 300) {
					if ((android.os.Build.VERSION.SDK_INT < 11)) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					} else if (mBuilder != null) {
						mBuilder.setContentText("Download complete").setProgress(0,
								0, false);
						mNotifyManager.notify(0, mBuilder.build());
					}

					// Completion checks for CurFile, the last file picked; if it exists the
					// summary shows its path.
					File asdCard = new File(BravivexApplication.get_external_path()  + "/adzans/" + CurFile);
					boolean exists = asdCard.exists();
					if (exists) {
						Toast.makeText(
								DailyAdvancedSetting.this,
								"Download complete. Download URI: "
										+ asdCard.getAbsolutePath(),
								Toast.LENGTH_LONG).show();

						Preference pref16 = findPreference("AZANFILE");
						if (pref16 != null) {
							String azanFile = asdCard.getAbsolutePath();
							if (azanFile.length() == 0) {
								azanFile = "Default (Customize)";
							}
							pref16.setSummary(azanFile);
						}

					}
				} else if (res == 200) {
					if ((android.os.Build.VERSION.SDK_INT < 11)) {
						if (mProgressDialog != null) {
							mProgressDialog.setProgress(progress);
						}
					} else {
						if (mBuilder != null) {
							// Progress is on a 0–100 scale; each update reposts notification id 0.
							mBuilder.setProgress(100, progress, false);
							mNotifyManager.notify(0, mBuilder.build());
						}
					}
				} else {
					Toast.makeText(DailyAdvancedSetting.this,
							"Download failed", Toast.LENGTH_LONG).show();
				}

			}
		}
	};

	/**
	 * Formats a byte count with SI (1000) or binary (1024) units. Values below the unit print as
	 * bytes; otherwise exp is the whole power of the unit, e.g. 1500 with si gives exp 1 and "1.5
	 * kB", and 2048 without si gives "2.0 KiB". String.format uses the default locale, so the
	 * decimal mark can differ.
	 */
	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit)
			return bytes + " B";
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1)
				+ (si ? "" : "i");
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	/**
	 * Rebuilds items from the list on each call, binds it through an adapter to the dialog's
	 * ListView and shows the dialog.
	 */
	public void renderAzanlist(JSONArray ja, View rootView, Dialog mydialog) {
		if (ja == null)
			return;

		items = new ArrayList<JSONObject>();

		addItems(ja, items);

		listAq = new AQuery(rootView);

		ArrayAdapter<JSONObject> adapter = new ArrayAdapter<JSONObject>(this,
				R.layout.grid_item, items) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				// Recycled row views are reused; only new rows are inflated.
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(
							R.layout.grid_item, null);
				}

				JSONObject item = getItem(position);

				AQuery aq = new AQuery(convertView);
				(aq.id(R.id.tv_file_desc)).text(item.optString("name"));
				
				// The "size" field is a string of bytes, shown in SI units next to "desc".
				String fsize = humanReadableByteCount(
						Long.valueOf(item.optString("size")), true);
				String desc = item.optString("desc");

				(aq.id(R.id.tv_file_id)).text(fsize + " " + desc);

				// The row image URL depends on the "file" flag set in addItems: "link_downloaded"
				// for files already on disk, "link_undownloaded" otherwise.
				if (item.optString("file").equals("true")) {  // already exist locally
					String imgurl =  item.optString("link_downloaded"); 
					
					aq.id(R.id.mosque_image)
							.progress(null)
							.image(imgurl, true, true, 0, 0, null, 0, 1);

				} else {

					String imgurl =  item.optString("link_undownloaded"); 
					
					aq.id(R.id.mosque_image)
							.progress(null)
							.image(imgurl, true, true, 0, 0, null, 0, 1);
				}

				return convertView;

			}
		};
		listAq.id(R.id.listview_theme_list).adapter(adapter);

		mydialog.show();
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. The appended separator
	 * keeps a sibling such as ".../adzans2/x" from matching the base ".../adzans/". Any
	 * IOException counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Shows a long toast centered, with the default offsets halved.
	 */
	private void showMsg(String msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2,
				toast.getYOffset() / 2);
		toast.show();
	}

	/**
	 * Copies each checkbox's new state from its plain key to the suffixed key for this type and
	 * day. Writing the suffixed key calls this listener again, but that key matches none of the
	 * three checks, so nothing loops.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences arg0, String key) {
		// check if the key refer to prefDaily
		if (key.equals("prefDaily")) {
			Preference pref2 = findPreference(key);
			if (pref2 != null && pref2 instanceof CheckBoxPreference) {
				CheckBoxPreference prefCB = (CheckBoxPreference) pref2;
				Context context = getApplicationContext();
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor prefEditor = settings.edit();
				prefEditor.putBoolean("prefDaily" + SolatType + DayType, prefCB.isChecked());
				prefEditor.commit();
			}
		}

		// check if the key refer to prefDisableAzan
		if (key.equals("prefDisableAzan")) {
			Preference pref3 = findPreference(key);
			if (pref3 != null && pref3 instanceof CheckBoxPreference) {
				CheckBoxPreference prefCB = (CheckBoxPreference) pref3;

				Context context = getApplicationContext();
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor prefEditor = settings.edit();
				prefEditor.putBoolean("prefDisableAzan" + SolatType + DayType, prefCB.isChecked());
				prefEditor.commit();
			}
		}

		// check if the key refer to prefDisableAutoSilent
		if (key.equals("prefDisableAutoSilent")) {
			Preference pref3 = findPreference(key);
			if (pref3 != null && pref3 instanceof CheckBoxPreference) {
				CheckBoxPreference prefCB = (CheckBoxPreference) pref3;

				Context context = getApplicationContext();
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor prefEditor = settings.edit();
				prefEditor.putBoolean("prefDisableAutoSilent" + SolatType + DayType, prefCB.isChecked());
				prefEditor.commit();
			}
		}
	}
}
