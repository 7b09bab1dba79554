/*
 * Lets the user choose the audio played for the Eid takbeer, stored under the EidTakbeerAZANFILE
 * preference, by picking device audio, resetting to the default, or downloading a file from the
 * server. A download starts with AsyncDemo, which fetches a JSON list of files and shows it in a
 * dialog through renderAzanlist. A tap on a list item either reuses a file already in the adzans
 * folder or asks DownloadService to fetch it. The service reports back through broadcasts caught
 * by the receiver, which is registered between onResume and onPause and updates a progress dialog
 * or a notification. CurFile and CurKey are shared by the dialog listener and the receiver, so the
 * file named on the last tap is the one checked when a download completes.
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
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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

public class TakbeerSetting extends PreferenceActivity {
	Context mContext;
	/**
	 * Set when a list item is tapped, and read by the receiver to build the downloaded file's
	 * path, so it must name the file of the most recent download request.
	 */
	public String CurFile = "";
	/**
	 * Set by the AsyncDemo constructor; used both as the list query key and as the KEY extra sent
	 * to DownloadService.
	 */
	public String CurKey = "";
	public String packageName = "";
	protected AQuery listAq;
	String download_svr;

	/**
	 * Holds the parsed list that the dialog's adapter displays; the item click listener indexes it
	 * by position, so both must share the same list.
	 */
	private List<JSONObject> items;

	/**
	 * The progress dialog is used only below API 11; at API 11 and above, progress is shown
	 * through mNotifyManager and mBuilder instead.
	 */
	private ProgressDialog mProgressDialog = null;
	private NotificationManager mNotifyManager;
	private NotificationCompat.Builder mBuilder = null;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.eidtakbeer);

		mContext = this.getApplicationContext();
		final SharedPreferences sprefeditor = PreferenceManager.getDefaultSharedPreferences(mContext);

		// Base URL of the server; the list and download paths are appended to it without a
		// separator, so it is expected to end with a slash.
		download_svr = SolatApplication.getHelper(this.getApplicationContext()).get_download_svr();
		packageName = getPackageName();

		Preference separuhSahPref = findPreference("EidTakbeerAZANFILE");
		if (separuhSahPref != null) {
			String sampleEntry = sprefeditor.getString("EidTakbeerAZANFILE", "");
			// An empty stored path means no custom file is set, so the default label is shown
			// instead.
			separuhSahPref.setSummary(sampleEntry.length() == 0 ? "Default (Customize)" : sampleEntry);

			separuhSahPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference arg0) {

					if (Build.VERSION.SDK_INT >= 11) {
						Intent MpListActivity = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
						// Request code 100 is what onActivityResult checks before it saves the
						// chosen track.
						startActivityForResult(MpListActivity, 100);
					}
					return true;
				}
			});
		}

		Preference testNotice = findPreference("TestTakbeer");
		if (testNotice != null) {
			testNotice.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					SharedPreferences sprefeditor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

					String sampleEntry = sprefeditor.getString("EidTakbeerAZANFILE", "");
					File fMp3File = new File(sampleEntry);

					// Integer.valueOf throws on a non-numeric value; the default "3" matches
					// RepeatStr.
					Integer repeat = Integer.valueOf(sprefeditor.getString("EidTakbeerRepeat", "3"));

					Intent msgIntent = new Intent(TakbeerSetting.this, AzanPlayService.class);
					// When the stored path does not name an existing file, including when nothing
					// was chosen, TYPE 0 is sent with no FILE extra; otherwise TYPE 1 carries the
					// path.
					if (fMp3File.exists() == false) {
						Log.d("WS", sampleEntry + " not exists!");
						msgIntent.putExtra("TYPE", 0);
					} else {
						Log.d("WS", sampleEntry + " exists!");
						msgIntent.putExtra("TYPE", 1);
						msgIntent.putExtra("FILE", sampleEntry);
					}

					msgIntent.putExtra("TEST", true);
					msgIntent.putExtra("EMULATED", true);
					msgIntent.putExtra("DIRECT_PLAY", true);

					msgIntent.putExtra("WaktuSolat", "EidTakbeer");

					msgIntent.putExtra("WaktuStr", "EidTakbeer");
					msgIntent.putExtra("AzanStr", "EidTakbeer");

					msgIntent.putExtra("BEFORE_SOLAT", 0);
					msgIntent.putExtra("DOA_AFTER_ADZAN", false);
					msgIntent.putExtra("REPEAT", repeat.intValue());

					startService(msgIntent);

					return true;
				}

			});
		}

		Preference defaultAzan = findPreference("DefaultAzan");
		if (defaultAzan != null) {
			defaultAzan.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					SharedPreferences sprefeditor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					Editor editor = sprefeditor.edit();
					// Clearing the path back to empty is what makes the test play and the summary
					// fall back to the default audio.
					editor.putString("EidTakbeerAZANFILE", "");
					editor.commit();

					Preference separuhSahPref = findPreference("EidTakbeerAZANFILE");
					separuhSahPref.setSummary("Default (Customize)");

					return true;
				}
			});
		}

		Preference Download = findPreference("EidTakbeerDownload");
		if (Download != null) {
			Download.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@SuppressWarnings("deprecation")
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// On API 11 and above, the list fetch runs on the thread pool so it is not
					// queued behind other AsyncTasks on the serial executor.
					if (Build.VERSION.SDK_INT >= 11) {
						new AsyncDemo("EidTakbeer").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, TakbeerSetting.this);
					} else {
						new AsyncDemo("EidTakbeer").execute(TakbeerSetting.this);
					}
					return true;
				}
			});
		}

		ListPreference emails = (ListPreference) findPreference("EidTakbeerRepeat");
		if (emails != null) {
			// RepeatStr is a field initializer, so it already holds "3" when onCreate runs, even
			// though it is declared below.
			emails.setValue(sprefeditor.getString("EidTakbeerRepeat", RepeatStr));
			emails.setSummary(emails.getEntry().toString());
			final ListPreference eme = emails;

			emails.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// The value is set and also committed explicitly, so the summary shows the new
					// entry at once and the stored string is updated.
					eme.setValue(newValue.toString());
					preference.setSummary(eme.getEntry());
					SharedPreferences sprefeditor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					Editor editor = sprefeditor.edit();
					editor.putString("EidTakbeerRepeat", newValue.toString());
					editor.commit();
					return true;
				}
			});
		}

	}

	private String RepeatStr = "3";

	/**
	 * Resolves a MediaStore content URI to a file path by reading the DATA column of the first row
	 * of a synchronous query.
	 */
	private String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Audio.Media.DATA };
		CursorLoader loader = new CursorLoader(mContext, contentUri, proj, null, null, null);
		Cursor cursor = loader.loadInBackground();
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode != RESULT_OK) {
			return;
		}

		if (requestCode == 100 && resultCode == RESULT_OK) {
			String selectedFilePath = null;
			// From API 11 the picker returns a content URI that has to be resolved to a path;
			// below that the path is read from the FILEPATH extra.
			if (Build.VERSION.SDK_INT >= 11) {
				Uri uri = intent.getData();

				if (uri != null) {
					selectedFilePath = getRealPathFromURI(uri);
				}
			} else {
				selectedFilePath = intent.getStringExtra("FILEPATH");
			}
			// The preference is only changed when a path was actually resolved, so a pick that
			// yields no URI leaves the previous choice in place.
			if (selectedFilePath != null) {
				SharedPreferences sprefeditor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				Editor editor = sprefeditor.edit();
				editor.putString("EidTakbeerAZANFILE", selectedFilePath);
				editor.commit();
				Preference separuhSahPref = findPreference("EidTakbeerAZANFILE");
				separuhSahPref.setSummary(selectedFilePath);

			}
		}
	}

	/**
	 * Fetches the file list in the background and then shows it in a dialog whose items start a
	 * download; one instance is built per tap of the download preference.
	 */
	class AsyncDemo extends AsyncTask<Context, ProgressBar, JSONArray> {
		Dialog mydialog;
		View myView;
		String Code = null;
		Boolean cancelTask = true;

		/**
		 * Runs on the UI thread, so the dialog and its views are built here before doInBackground
		 * starts; the dialog is only shown later by renderAzanlist.
		 */
		AsyncDemo(String code) {
			Code = code;
			CurKey = code;
			mydialog = new Dialog(TakbeerSetting.this);
			myView = LayoutInflater.from(TakbeerSetting.this).inflate(R.layout.mp3list, null);
			mydialog.setContentView(myView);
			ListView myList = (ListView) mydialog.findViewById(R.id.listview_theme_list);
			myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					JSONObject json = (JSONObject) items.get(position);
					CurFile = json.optString("name");
					String SIZE = json.optString("size");
					File f = new File(BravivexApplication.get_external_path().getAbsolutePath() + "/adzans/" + CurFile);
					// A file already present in the adzans folder is selected directly instead of
					// being downloaded again.
					if (f.exists()) {
						showMsg("File is already exist. Download cancelled!");
						Preference separuhSahPref = findPreference("EidTakbeerAZANFILE");
						if (separuhSahPref != null) {
							String sResultFile = f.getAbsolutePath();
							sResultFile = (sResultFile.length() == 0) ? "Default (Customize)" : sResultFile;

							SharedPreferences sprefeditor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
							Editor editor = sprefeditor.edit();
							editor.putString("EidTakbeerAZANFILE", sResultFile);
							editor.commit();

							separuhSahPref.setSummary(sResultFile);
						}

						mydialog.dismiss();
						// The dialog reference is cleared after dismissal, so this listener cannot
						// act on the same dialog twice.
						mydialog = null;

					} else {
						mydialog.dismiss();
						mydialog = null;
						Intent msgIntent = new Intent(TakbeerSetting.this, DownloadService.class);
						msgIntent.putExtra("action_type", "get_azan_file");
						msgIntent.putExtra("filename", CurFile);
						msgIntent.putExtra("SIZE", SIZE);
						msgIntent.putExtra("KEY", CurKey);
						msgIntent.putExtra("urlpath", download_svr + "bravivex/downloadclick.php?file=" + CurFile);
						startService(msgIntent);
						
						// Below API 11 a modal progress dialog tracks the download; otherwise a
						// notification builder is prepared, and the receiver later posts it.
						if (Build.VERSION.SDK_INT < 11) {
							mProgressDialog = new ProgressDialog(TakbeerSetting.this);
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
				}
			});
			mydialog.setTitle("Select file [more collections will come]");
			mydialog.setCancelable(true);
		}

		@Override
		protected JSONArray doInBackground(Context... params) {
			// CurKey is sent as a query parameter, while the POST body passed below is empty.
			String serverurl = download_svr+"bravivex/listazanfiles.php?key="+CurKey;
			Log.d("WS",serverurl);
			return get_post_method(serverurl,"");
		}

		/**
		 * Posts the key as the form body and parses the reply as a JSON array. It returns null on
		 * a non-200 reply, an I/O error or unparseable JSON. Redirects are not followed, so a 3xx
		 * reply also yields null.
		 */
		protected JSONArray get_post_method(String serverurl,String key) {
			JSONArray jArray = null;
			StringBuilder sb = new StringBuilder();
			HttpURLConnection connection = null;

			try {
				String sData = key;
			    int postDataLength = sData.getBytes().length;
			    URL url = new URL(serverurl);
			    connection = (HttpURLConnection) url.openConnection();
			    connection.setDoOutput(true);
			    connection.setInstanceFollowRedirects(false);
			    connection.setRequestMethod("POST");
			    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			    connection.setRequestProperty("charset", "utf-8");
			    connection.setRequestProperty("Content-Length", Integer.toString( postDataLength ));
			    connection.setUseCaches(false);

		    	DataOutputStream wr = new DataOutputStream( connection.getOutputStream());
			    wr.write(sData.getBytes());

		    	// Reading the response code sends the request; the body bytes were already written
		    	// to the stream above.
		    	int responseCode = connection.getResponseCode();
		    	Log.i("POST", "HTTP Response is : "+ connection.getResponseMessage() + ": " +responseCode);
		    	wr.flush();	
		    	wr.close();
		    	if (responseCode != HttpURLConnection.HTTP_OK) {
		    		System.out.println(connection.getResponseMessage());
		    	} else {			
		    		BufferedReader r = new BufferedReader(new InputStreamReader(connection.getInputStream(),"utf-8"));
		    		String trash = "";
		    		while ((trash = r.readLine()) != null) {
		    			sb.append(trash + "\n");
		    			Log.d("WS",trash);
		    		}
		    		r.close();
		    	    try {
		    	    	Log.d("WS", "f="+sb.toString());
		    	        jArray = new JSONArray(sb.toString());           

		    	    } catch (JSONException e) {
		    	        Log.e("log_tag", "Error parsing data "+e.toString());
		    	    }
		    	    System.out.println(""+sb.toString());
		    	}
			} catch (MalformedURLException e) {
			    e.printStackTrace();
			} catch (IOException e) {
			    e.printStackTrace();
			} finally {
			    if (connection != null) {
			        connection.disconnect(); 
			    }
			} 
			return jArray;
		}
		@Override
		protected void onPostExecute(JSONArray items) {
			// A null result, from any failure in get_post_method, leaves the dialog unshown, and
			// nothing else is shown to the user.
			if (items != null)
				renderAzanlist(items, myView, mydialog);
		}

		protected void stopIt() {
			cancelTask = false;
		}

	}

	/**
	 * Copies list entries into the list, skipping "." and ".." and any name whose canonical path
	 * leaves the adzans folder. Each kept entry gets a "file" flag of "true" or "false" depending
	 * on whether it already exists locally. If getString or put throws, the exception is ignored
	 * and the entry is still added.
	 */
	private void addItems(JSONArray items, List<JSONObject> list) {
		for (int i = 0; i < items.length(); i++) {
			JSONObject json = items.optJSONObject(i);
			try {
				if (json.getString("name").equals(".") || json.getString("name").equals(".."))
					continue;

				File adzanDir = new File(BravivexApplication.get_external_path().getAbsolutePath() + "/adzans");
				String CurFile = BravivexApplication.get_external_path().getAbsolutePath() + "/adzans/" + json.getString("name");
				File f = new File(CurFile);
				if (!isInsideFolder(adzanDir, f))
					continue;
				if (f.exists()) {
					json.put("file", "true");
				} else {
					json.put("file", "false");
				}
			} catch (JSONException e) {
			}

			list.add(json);
		}
	}

	private static boolean isInsideFolder(File base, File f) {
		try {
			// The trailing separator stops a sibling such as adzans2 from matching adzans, and
			// canonical paths resolve ".." segments. For example, a name of "../x.mp3" resolves
			// outside the folder and returns false.
			String basePath = base.getCanonicalPath() + File.separator;
			return f.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registration is paired with onPause, so broadcasts arriving while the screen is paused
		// are not handled.
		registerReceiver(receiver, new IntentFilter("service receiver"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() 	{
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle data = intent.getExtras();

			if (data != null) {
				int result = data.getInt("result");
				int progress = data.getInt("PROGRESS");
				data.getString("KEY");

				// 300: download finished, 200: progress update, anything else: failure
				if (result == 300) {
					// The path is rebuilt from the outer CurFile, which the dialog listener set
					// when it started this download.
					String CurFile = BravivexApplication.get_external_path().getAbsolutePath() + "/adzans/" + TakbeerSetting.this.CurFile;
					File f = new File(CurFile);

					if (Build.VERSION.SDK_INT < 11) {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
							mProgressDialog = null;
						}
					} else if (mBuilder != null) {
						mBuilder.setContentText("Download complete").setProgress(0, 0, false);
						// Notification id 0 is used for both the progress and the completion
						// updates, so the same notification is replaced.
						mNotifyManager.notify(0, mBuilder.build());
					}

					if (f.exists()) {
						Toast.makeText(TakbeerSetting.this, "Download complete. Download URI: " + f.getAbsolutePath(), Toast.LENGTH_LONG).show();
						Preference separuhSahPref = findPreference("EidTakbeerAZANFILE");
						if (separuhSahPref != null) {
							String sResultFile = f.getAbsolutePath();
							sResultFile = (sResultFile.length() == 0) ? "Default (Customize)" : sResultFile;
							separuhSahPref.setSummary(sResultFile);

						}

					}
				} else if (result == 200) {
					if (Build.VERSION.SDK_INT < 11) {
						if (mProgressDialog != null) {
							mProgressDialog.setProgress(progress);
						}
					} else {
						if (mBuilder != null) {
							mBuilder.setProgress(100, progress, false);
							mNotifyManager.notify(0, mBuilder.build());
						}
					}
				} else {
					Toast.makeText(TakbeerSetting.this, "Download failed", Toast.LENGTH_LONG).show();
				}
			}
		}
	};

	/**
	 * Picks the largest unit not exceeding the value from log base unit. For example, 1,500,000
	 * bytes with si gives exp = floor(log 1.5e6 / log 1000) = 2, so the prefix is 'M' and the
	 * result is "1.5 MB". With 2048 bytes and si false, exp = 1, giving "2.0 KiB".
	 */
	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit)
			return bytes + " B";
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	public void renderAzanlist(JSONArray items, View myView, final Dialog mydialog) {
		if (items == null)
			return;
		// A fresh list replaces the previous one, so the click listener's positions always refer
		// to the list shown by this adapter.
		this.items = new ArrayList<JSONObject>();
		addItems(items, this.items);

		listAq = new AQuery(myView);

		ArrayAdapter<JSONObject> adapter = new ArrayAdapter<JSONObject>(this, R.layout.grid_item, this.items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.grid_item, null);
				}
				JSONObject json = this.getItem(position);

				AQuery aq = new AQuery(convertView);
				aq.id(R.id.tv_file_desc).text(json.optString("name"));
				// The size arrives as a string and is parsed with Long.valueOf, which throws if it
				// is missing or not numeric.
				String SIZE = humanReadableByteCount(Long.valueOf(json.optString("size")), true);
				String DESC = json.optString("desc");
				aq.id(R.id.tv_file_id).text(SIZE + " " + DESC);
				// The "file" flag set by addItems chooses between the downloaded and
				// not-downloaded icon links.
				if (json.optString("file").equals("true")) {
					String icon = json.optString("link_downloaded");
					aq.id(R.id.mosque_image).progress(null).image(icon, true, true, 0, 0, null, 0, 1.0f);
				} else {
					String icon = json.optString("link_undownloaded");
					aq.id(R.id.mosque_image).progress(null).image(icon, true, true, 0, 0, null, 0, 1.0f);
				}

				return convertView;
			}
		};
		listAq.id(R.id.listview_theme_list).adapter(adapter);
		mydialog.show();
	}

	private void showMsg(String msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		// Halving the default offsets moves the centred toast slightly toward the default
		// position.
		toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
		toast.show();
	}

}
