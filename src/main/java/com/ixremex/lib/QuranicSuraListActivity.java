/*
 * Shows the list of suras, plays their recitation and tracks audio downloads. onCreate builds a
 * QuranicSuraListView from the cached sura list, or asks it to load one. It can also jump straight
 * to a searched verse. activity_handleMessage turns message codes into clear, download or play
 * actions on the sura whose JSON tag sits on the chosen row. A broadcast receiver that is
 * registered in onResume and removed in onPause passes download progress to the view. The last
 * file key it saw is kept in fileid so onResume can stop that row's progress display.
 */
package com.ixremex.lib;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.coreActivity;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuranicSuraListActivity extends coreActivity {
	/**
	 * Owns the sura rows and their databases; onCreate creates it only when the launch intent has
	 * extras, and the other methods use it without a null check.
	 */
	private QuranicSuraListView quranicview = null;
	private String userid = "";
	/**
	 * Server base URL handed to the view; onCreate may swap it for nearby_svr2 at random.
	 */
	private String nearby_svr = "https://www.server.example/";
	private String nearby_svr2 = "https://www.server.example/";
	private MenuItem quran_auto_play;
	/**
	 * Inflated search dialog layout, kept in a field so the dialog's OK listener can read its two
	 * text fields.
	 */
	private View search_ayah = null;
	private JSONObject jso;
	private FirebaseAnalytics mFirebaseAnalytics;
	/**
	 * Key of the file named in the latest DOWNLOAD_PROGRESS broadcast; empty until one arrives.
	 */
	private String fileid="";
	/**
	 * Taken from the launch extras and passed on to PlayQuran when playback starts.
	 */
	private boolean full_screen = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quranic_activity);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		toolbar.setSubtitle("Quran - Sura");

		activate_ads();

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			userid = bundle.getString("userid", "");
			full_screen = bundle.getBoolean("full_screen", false);
			final Random rand = new Random();
			// nextInt(2) gives 0 or 1, so each server string is picked with equal chance.
			int cur = 0 + rand.nextInt((1 - 0) + 1);
			if (cur == 1) {
				nearby_svr = nearby_svr2;
			}
			quranicview = new QuranicSuraListView(this,
					findViewById(android.R.id.content), userid, nearby_svr);
			quranicview.bfirst_loaded = false;
			quranicview.mHandler = mUpdateHandler;
			// A cached sura list is rendered at once through load_sura(response, 0, 20); if the
			// cache is empty the view gets init_cmd 154 and loads the list itself through
			// firstLoad.
			String response = quranicview.mQuranDB.get_meta_data("quranic",
					"sura_list");
			if (response.length() > 0) {
				quranicview.load_sura(response, 0, 20);
			} else {
				quranicview.init_cmd = 154;
				quranicview.firstLoad();
			}

			// A search launch opens the requested verse on top of this list. The JSON must carry
			// SuraID, VerseID and arabic_text; a malformed string is ignored and no screen opens.
			boolean bsearch_ayah = bundle.getBoolean("search", false);
			if (bsearch_ayah) {
				try {
					jso = new JSONObject(bundle.getString("jso", ""));
					// The interval is longer than the total, so the timer does nothing on ticks
					// and only opens QuranicActivity in onFinish, about 200 ms after onCreate.
					new CountDownTimer(200, 1000) {
						@Override
						public void onFinish() {
							final Intent handlerIntent = new Intent(
									QuranicSuraListActivity.this,
									QuranicActivity.class);
							handlerIntent.putExtra("userid", "");
							handlerIntent.putExtra("suraID",
									jso.optInt("SuraID"));
							handlerIntent.putExtra("verseID",
									jso.optInt("VerseID"));
							handlerIntent.putExtra("search", (boolean) true);
							handlerIntent.putExtra("translation",
									jso.optString("arabic_text"));

							startActivity(handlerIntent);

						}

						@Override
						public void onTick(long millisUntilFinished) {

						}

					}.start();
				} catch (JSONException je) {

				}
			}
		} else {
			Log.d("upper", "bundle null");
		}
	}

	/**
	 * Each case reads the sura's JSON tag: code 810 from the View in msg.obj, and the other codes
	 * from quranicview.selectedview. Any exception, such as a missing tag or an unparsable stored
	 * verse, is swallowed and the message is dropped.
	 */
	protected void activity_handleMessage(Message msg) {
		try {
			JSONObject kitabJSON;
			switch (msg.what) {
			case 801:
				kitabJSON = (JSONObject) quranicview.selectedview.getTag();
				quranicview.clear_voice_data(kitabJSON.optInt("suraID"));
				break;
			case 802:
				kitabJSON = (JSONObject) quranicview.selectedview.getTag();
				quranicview
						.clear_translation_data(kitabJSON.optInt("suraID"));
				break;
			case 803:
				kitabJSON = (JSONObject) quranicview.selectedview.getTag();
				// downloading_voice lets only one download start at a time. It is set here before
				// the service starts, and the download only starts when the tag has exist_sahih.
				if(!quranicview.downloading_voice) {
					if(kitabJSON.has("exist_sahih")) {
						quranicview.downloading_voice = true;
						Intent intentDownload = null;
						// From API 26 the foreground-service variant is used. Those versions limit
						// background services, and startForegroundService must match it.
						if (android.os.Build.VERSION.SDK_INT >= 26) {
							intentDownload = new Intent(this,DownloadQuran.class);
						} else {
							intentDownload = new Intent(this,DownloadQuranLollipop.class);
						}
						intentDownload.putExtra("total_size", kitabJSON.optLong("size_sahih"));
						intentDownload.putExtra("voice", "en_sahih");
						intentDownload.putExtra("filename", kitabJSON.optString("fileid"));
						intentDownload.putExtra("suraID", kitabJSON.optInt("suraID"));
						if (android.os.Build.VERSION.SDK_INT >= 26) {
							startForegroundService(intentDownload);
						} else {
							startService(intentDownload);
						}
						quranicview.selectedview.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
					}
				} else {
					quranicview.showMsg("Downloading in progress...");
				}
				break;
			case 810:
				kitabJSON = (JSONObject) ((View) msg.obj).getTag();
				// get verse exist
				{
					// Playback needs the count for content type 1 and for the current translation
					// (lang_use) to both be above zero; otherwise the user is asked to finish the
					// download.
					int total_cnt = quranicview.is_exist(1, kitabJSON.optInt("suraID"));

					int verse_id = 0;
					if (total_cnt > 0) {
						int target_cnt = quranicview.is_exist(quranicview.lang_use,
								kitabJSON.optInt("suraID"));
						if (target_cnt > 0) {

							// Resumes from the verse saved under voice_profile_1 for this sura. A
							// stored value below total_cnt is used, and any other value falls back
							// to 0. For example, a stored 5 with 7 verses starts at 5, but a
							// stored 9 with 7 verses starts at 0.
							String current_update_value = quranicview.mOpenHelper
									.get_meta_data("voice_profile_" + 1,
											kitabJSON.optString("suraID"));
							int verseid = 0;
							if (current_update_value.length() > 0) {
								verseid = Integer
										.valueOf(current_update_value);
							}
							verse_id = (verseid < total_cnt) ? verseid
									: verse_id;

							Intent intent = new Intent(
									QuranicSuraListActivity.this,
									PlayQuran.class);
							intent.putExtra("suraID", kitabJSON.optInt("suraID"));
							intent.putExtra("VerseID", (int) verse_id);
							intent.putExtra("TranslationID", (int) quranicview.lang_use);
							intent.putExtra("reciter", quranicview.reciter);
							intent.putExtra("full_screen", full_screen);
							startService(intent);
						} else {
							quranicview.showMsg("Please complete the download!");
						}
					} else {
						quranicview
								.showMsg("Please complete the download!");
					}
				}
				break;
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Pairs with the registration in onResume so the receiver is never left registered while
		// the activity is paused.
		if (dataUpdateReceiver != null) unregisterReceiver(dataUpdateReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Clears the progress display for the last reported file, because broadcasts sent while
		// paused were not received.
		if(fileid.length()>0){
			quranicview.update_view_stop(fileid);
		}
		// activeSura marks a sura opened from this list. If the saved translation (200 when unset)
		// differs from lang_use, every row is refreshed; otherwise only that sura is. It is then
		// reset to 0 so the refresh runs once per return.
		if (quranicview.activeSura > 0) {
			String val = quranicview.mOpenHelper.get_meta_data("quranic",
					"lang_use");
			int current_translation = 200;
			if (val.length() > 0) {
				current_translation = Integer.valueOf(val);
			}
			if (current_translation != quranicview.lang_use) {
				quranicview.update_sura_all();
			} else {
				quranicview.update_sura(quranicview.activeSura);
			}
			quranicview.activeSura = 0;
		}
		// A single receiver instance is reused, so the same object is registered and unregistered
		// on every resume and pause.
		if(dataUpdateReceiver==null){
			dataUpdateReceiver = new DataUpdateReceiver();
		}

		IntentFilter dataFilter = new IntentFilter("DOWNLOAD_PROGRESS");
		registerReceiver(dataUpdateReceiver, dataFilter);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Hides auto_play each time the menu is prepared, so it stays hidden even though the
		// search_ayah menu defines it.
		quran_auto_play = menu.findItem(R.id.auto_play);
		quran_auto_play.setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.search_ayah, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Builds one popup item per reciter and uses the array index as the item id, so the click
	 * handler can map the item straight back to its JSON entry. Only the entry matching the
	 * current reciter is shown checked. Choosing an entry saves it as def_voice and refreshes
	 * every row.
	 */
	void show_reciter_options(final JSONArray jarray) {
		View menuItemView = findViewById(R.id.toolbar); // popup anchored to the toolbar
		PopupMenu popupMenu = new PopupMenu(QuranicSuraListActivity.this,
				menuItemView);
		for (int i = 0; i < jarray.length(); i++) {
			try {
				MenuItem item = popupMenu.getMenu().add(0, i, 0,
						jarray.getJSONObject(i).getString("desc"));
				String current_reciter = quranicview.reciter;
				String reciter = jarray.getJSONObject(i).getString("reciter");
				if (current_reciter.equals(reciter)) {
					item.setCheckable(true);
					item.setChecked(true);
				}
			} catch (JSONException je) {
			}
		}
		popupMenu
				.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						try {
							quranicview.reciter = jarray.getJSONObject(
									item.getItemId()).getString("reciter");
							quranicview.mOpenHelper.save_meta_data("quranic",
									"def_voice", quranicview.reciter);

							quranicview.update_sura_all();
						} catch (JSONException je) {
						}
						return true;
					}
				});
		popupMenu.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemid = item.getItemId();
		// The reciter list is built here as JSON entries, each with a reciter key and a display
		// desc.
		if (itemid == R.id.reciter_id) {
			JSONArray jarray = new JSONArray();
			JSONObject kk;
			try {
				kk = new JSONObject();
				kk.put("reciter", "alafasy");
				kk.put("desc", "Mishary Rashid Alafasy");
				jarray.put(kk);
				kk = new JSONObject();
				kk.put("reciter", "ghamidi");
				kk.put("desc", "Saad Al Ghamidi");
				jarray.put(kk);
				show_reciter_options(jarray);
			} catch (JSONException e) {
			}
		} else if (itemid == R.id.auto_play) {
			PlayQuranActivity.QuickSetting(this);

		} else if (itemid == R.id.search_ayah) {
			// The OK handler opens QuranicActivity only when the typed sura number matches a
			// suraID in the cached sura list. Non-numeric input in either field throws
			// NumberFormatException and closes the dialog with no action; it returns after the
			// first match.
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			search_ayah = inflater
					.inflate(R.layout.search_ayah, null);

			alertDialog.setView(search_ayah);

			alertDialog
					.setTitle("Search Ayah")
					.setPositiveButton(
							android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									try {
										EditText sura_id = (EditText) search_ayah
												.findViewById(R.id.sura_id);
										int suraID = Integer
												.valueOf(sura_id.getText()
														.toString());
										String sura_txt = quranicview.mQuranDB
												.get_meta_data("quranic",
														"sura_list");
										if (sura_txt.length() > 0) {
											try {
												JSONArray jarray = new JSONArray(
														sura_txt);
												for(int k=0;k<jarray.length();k++){
													JSONObject jsura = (JSONObject)jarray.get(k);
													int _suraid = jsura.optInt("suraID");
													if(_suraid == suraID){
														Intent handlerIntent = new Intent(
																QuranicSuraListActivity.this,
																QuranicActivity.class);
														handlerIntent.putExtra("userid", "");
														handlerIntent.putExtra("suraID",
																(int) suraID);
														EditText ayah_id = (EditText) search_ayah
																.findViewById(R.id.ayah_id);
														handlerIntent.putExtra("verseID",
																(int) Integer.valueOf(ayah_id.getText().toString()));
														handlerIntent.putExtra("search",
																(boolean) true);

														handlerIntent.putExtra("translation",jsura.optString("arabic_text"));

														startActivity(handlerIntent);

														return;
													}
												}
											} catch (JSONException je) {
											}
										}
									} catch (NumberFormatException nfe) {
									}
								}
							})

					.setNegativeButton(
							android.R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							})
					.setIcon(R.drawable.ic_action_timeline_list_grid_list_icon)
					.show();
		} if (itemid == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Computes an ad slot count from the user's remaining points, then hides the ad view and
	 * removes it from its container whenever both exist.
	 */
	protected void activate_ads() {
		// check if it is activation
		boolean bval = BravivexApplication.getHelper(this).isActivate();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		float point_val = prefs.getFloat(prefs.getString(
				"point_value_section", "point_val"), 0);
		String user_id = prefs.getString(prefs.getString("user_id_section",
				"user_id"), "");
		boolean is_login = prefs.getBoolean("LOGIN_OK", false);

		String admin_ads = "";
		if (is_login) {
			admin_ads = user_id;
		}

		Random rand = new Random();
		int max = 14;

		int cur = rand.nextInt(14) + 1;

		if (max >= 14) {
			if (bval) {
				// remaining is 500 minus the stored points, and each 30-point band maps to one
				// max. For example, 450 points gives remaining 50 and max 2, while 0 points gives
				// remaining 500 and max 17.
				float remaining = (500 - (float) point_val);
				max = 14;
				if (remaining < 30) max = 1;
				else if (remaining < 60) max = 2;
				else if (remaining < 90) max = 3;
				else if (remaining < 120) max = 4;
				else if (remaining < 150) max = 5;
				else if (remaining < 180) max = 6;
				else if (remaining < 210) max = 7;
				else if (remaining < 270 && remaining >= 240) max = 9;
				else if (remaining < 300 && remaining >= 270) max = 10;
				else if (remaining < 330 && remaining >= 300) max = 11;
				else if (remaining < 360 && remaining >= 330) max = 12;
				else if (remaining < 390 && remaining >= 360) max = 13;
				else if (remaining < 420 && remaining >= 390) max = 14;
				else if (remaining < 450 && remaining >= 420) max = 15;
				else if (remaining < 480 && remaining >= 450) max = 16;
				else if (remaining < 510 && remaining >= 480) max = 17;

				// Draws cur from 1 to max. If it lands on middle or the slot just below it, it is
				// moved to middle + 1. With max 14, middle is 7, so a draw of 6 or 7 becomes 8.
				cur = (int) (rand.nextInt((max - 1) + 1) + 1);

				int middle = (1 + max) / 2;

				if (bval && (cur == (middle - 1) || cur == middle)) {
					cur = middle + 1;
				}
			}
		}

		Log.d("max", "ads:" + String.valueOf(max));

		LinearLayout event_list_buttons3 = (LinearLayout) findViewById(R.id.event_list_buttons3);
		if (event_list_buttons3 != null) {
			AdView mAdView1 = (AdView) findViewById(R.id.adView1);
			if (mAdView1 != null) {

				mAdView1.setEnabled(false);
				mAdView1.setVisibility(View.GONE);
				View button3 = (View) findViewById(R.id.adView1);
				if (event_list_buttons3 != null) {
					event_list_buttons3.removeView(button3);
					event_list_buttons3.setVisibility(View.GONE);
				}
			}
		}
	}
	/**
	 * Result 100 stops a row's progress, 150 updates it with the PROGRESS percent and 200 starts
	 * it. Each result is matched by the file KEY, and any other result only updates fileid.
	 */
	private class DataUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("DOWNLOAD_PROGRESS")){
				int result = intent.getIntExtra("result", 0);
				fileid = intent.getStringExtra("KEY");
				int downloadPercent = intent.getIntExtra("PROGRESS", 0);
				Log.d("rcv","fileid:"+fileid+" id:" + result);
				switch(result){
					case 100:
						quranicview.update_view_stop(fileid);
						break;
					case 150:
						quranicview.update_view(fileid,downloadPercent);
						break;
					case 200:
						quranicview.start_update_view(fileid);
						break;
				}
			}
		}
	}
	private DataUpdateReceiver dataUpdateReceiver=null;
}
