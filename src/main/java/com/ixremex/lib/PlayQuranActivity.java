/*
 * Shows Quran recitation on an OpenGL surface and keeps the picture in step with a separate
 * PlayQuran service. onCreate reads preferences and the sura list, builds a GLQuranPlay renderer
 * inside a GLSurf view, and passes it mUpdateHandler so that drawing work comes back to
 * activity_handleMessage as numbered messages on the main thread. That method renders titles, ayah
 * text, translations and backgrounds into Bitmaps and appends them to the renderer's bitmap_list
 * while holding the renderer's _mutex. The playback position arrives in two ways: onResume reads
 * it from shared preferences, and DataUpdateReceiver receives it from broadcasts. Both look up the
 * Arabic text and the translation in the Quran database and post message 202. Menu touches arrive
 * as message 330; they send intents to the service, toggle renderer flags, or open the static
 * QuickSetting dialog that writes the auto-play preferences.
 */
package com.ixremex.lib;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.bravivex.lib.BitmapTexture;
import com.bravivex.lib.DSolatCalc;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.GLSurf;
import com.bravivex.lib.JSONfunctions;
import com.bravivex.lib.OBase64;
import com.bravivex.lib.QuranDBHandler;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.TextObject;
import com.bravivex.lib.TextureObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The suppression covers the deprecated platform calls used throughout, such as
 * android.preference.PreferenceManager and the StaticLayout constructor.
 */
@SuppressWarnings("deprecation")
public class PlayQuranActivity extends simpleActivity {
	/**
	 * Gives a 150 ms buzz after each menu touch handled in message 330.
	 */
	protected Vibrator vb = null;
	/**
	 * Created only when hasGLES20() passes, otherwise it stays null; onPause and onResume check
	 * for null before forwarding lifecycle calls to it.
	 */
	public GLSurf mGLView = null;

	/**
	 * Receives every texture built by activity_handleMessage; its _mutex is locked around each
	 * change to bitmap_list and to scene objects so the GL thread never sees a half-built set.
	 */
	public GLQuranPlay mRenderer = null;

	private boolean noAds = false;

	/**
	 * Set to true once AsyncDemo gets ayah data back instead of a hadith; it is then added to
	 * later fetch URLs and copied onto the renderer at each message 202.
	 */
	private boolean forced_quran = false;

	/**
	 * Static, so each onCreate replaces the instance left by the previous activity; its messages
	 * only call updateUI.
	 */
	private static RefreshHandler mRedrawHandler = null;
	private boolean bAntiWakelock = false;
	/**
	 * Acquired in onResume and released in onPause, so each resume and pause pair holds it exactly
	 * once.
	 */
	private PowerManager.WakeLock wl;
	public String download_svr;
	private QuranDBHandler mQuranDB;
	private DatabaseHandler mOpenHelper;
	public boolean prefMutiaraKata;
	/**
	 * Decided in onCreate by a points-based random draw and the login state; while it is true the
	 * ad flag noAds stays as stored in preferences.
	 */
	public boolean isNotActivate;
	public boolean bPause = false;
	SharedPreferences settings;
	protected DSolatCalc solatcalc;
	public String Locality = "";
	private String tag = "playQuranActivity";
	/**
	 * Created during instance construction on the main thread, so it uses the main Looper; the
	 * renderer can post to it from the GL thread and the work still runs where Android views may
	 * be touched.
	 */
	protected UpdateHandler mUpdateHandler = new UpdateHandler();
	/**
	 * DatabaseID of the translation rows in the quran table; the Arabic rows use DatabaseID 1. It
	 * defaults to 200 unless a non-empty quranic/lang_use value is stored.
	 */
	public int lang_use = 200;
	public boolean prefEnglish = false;
	public boolean prefAntiClockWise = false;
	public boolean prefAnimatedClock = true;
	public String CurrCity = "";
	private FirebaseAnalytics mFirebaseAnalytics;
	private String userid = "";
	/**
	 * Turned on after the first sura title is posted; the receiver reposts the title for every
	 * broadcast until then, and afterwards only when the sura changes or a new recitation starts
	 * (negative verse).
	 */
	private boolean quran_play_started = false;
	private DataUpdateReceiver dataUpdateReceiver = null;
	/**
	 * Indexed with suraID - 1; each element is expected to hold arabic_text and transliteration
	 * for message 203. It stays null if the stored JSON fails to parse.
	 */
	private JSONArray sura_list = null;
	/**
	 * Mirrors the QURAN_STARTED preference and is set by the receiver; while false, message 202
	 * drops every ayah except the one with AyahID -1.
	 */
	private boolean service_started = false;

	/**
	 * Sura numbers are 1-based here; every lookup into sura_list subtracts one.
	 */
	int suraID = 1;
	/**
	 * GLT, GBT, GMT and HGT hold defaults that the LAT, LONG, GMT2 and HEIGHT2 string preferences
	 * overwrite before they are copied into solatcalc.
	 */
	private float GLT = 3.1587f;
	private float GBT = 101.7f;
	private float GMT = 8f;
	private float HGT = 0.0f;
	private boolean pref24hrFormat = true;

	/**
	 * Comes from the launching intent's full_screen extra and chooses which window flags onCreate
	 * sets.
	 */
	private boolean full_screen = false;
	private boolean setting_setup = false;

	/**
	 * Builds the activity state in this order: databases and sura list, intent extras, location
	 * preferences, the points-based activation draw, the GL view and renderer, hiding the ad view,
	 * the wake lock, and finally the first sura title message.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play_quran);
		vb = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		mOpenHelper = BravivexApplication.getHelper(this);
		mQuranDB = BravivexApplication.getQuranDB(this);
		// The sura list is kept as JSON text in the Quran database metadata; if parsing fails,
		// sura_list stays null.
		String suraListJson = mQuranDB.get_meta_data("quranic", "sura_list");
		try {
			sura_list = new JSONArray(suraListJson);
		} catch (JSONException e) {
		}
		// The chosen sura is also written to preferences because onResume reads suraID back from
		// there, not from the intent.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			suraID = extras.getInt("suraID", 1);
			full_screen = extras.getBoolean("full_screen", false);
			SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
			prefs.putInt("suraID", suraID);
			prefs.commit();
		}
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Parsing stops at the first bad number, so fields read before it keep their parsed values
		// and later ones keep the defaults.
		try {
			GLT = Float.valueOf(settings.getString("LAT", "3.1597"));
			GBT = Float.valueOf(settings.getString("LONG", "101.70000"));
			HGT = Float.valueOf(settings.getString("HEIGHT2", "0"));
			GMT = Float.valueOf(settings.getString("GMT2", "8"));
		} catch (Exception e) {
		}
		// The calculator gets a copy of the values parsed just above; assigning the fields again
		// later does not change it.
		solatcalc = new DSolatCalc(this);
		solatcalc.calc_GLT = GLT;
		solatcalc.calc_GBT = GBT;
		solatcalc.GMT = GMT;
		solatcalc.HGT = HGT;
		solatcalc.day_cache = true;
		solatcalc.format24hr = pref24hrFormat;
		solatcalc.calc_GLT = GLT;
		solatcalc.calc_GBT = GBT;
		mRedrawHandler = new RefreshHandler();
		noAds = settings.getBoolean("NOADS", false);
		download_svr = mOpenHelper.get_download_svr();
		// These reads update only the activity fields; solatcalc already holds its own copies.
		GLT = Float.valueOf(settings.getString("LAT", "3.25"));
		GBT = Float.valueOf(settings.getString("LONG", "101.42"));
		HGT = Float.valueOf(settings.getString("HEIGHT2", "0"));
		GMT = Float.valueOf(settings.getString("GMT2", "8"));
		prefMutiaraKata = settings.getBoolean("prefMutiaraKata", true);
		pref24hrFormat = settings.getBoolean("pref24hrFormat", true);
		prefEnglish = settings.getBoolean("prefEnglish", false);
		prefAnimatedClock = settings.getBoolean("prefAnimatedClock", false);
		prefAntiClockWise = settings.getBoolean("prefAntiClockWise", true);
		float points = settings.getFloat("point_val", 0.0f);
		bAntiWakelock = settings.getBoolean("bAntiWakelock", true);
		isNotActivate = mOpenHelper.isActivate();
		// The saved user id is found in two steps: the preference "user_id_section" names the key,
		// defaulting to "user_id", and that key holds the id.
		String userIdKey = settings.getString("user_id_section", "user_id");
		String savedUserId = settings.getString(userIdKey, "");
		boolean loggedIn = settings.getBoolean("LOGIN_OK", false);
		CurrCity = settings.getString("CITY", "");
		userid = mOpenHelper.get_meta_data("profile", "user_id");
		String langUse = mOpenHelper.get_meta_data("quranic", "lang_use");
		// lang_use changes only when a non-empty value is stored, so a missing value keeps 200.
		if (langUse.length() > 0) {
			lang_use = Integer.valueOf(langUse);
		}
		Locality = CurrCity;
		// A LOGIN_OK flag without a saved user id is treated as logged out.
		if (loggedIn && savedUserId.length() == 0) {
			loggedIn = false;
		}
		// The remaining points pick a level that caps the draw range. For example, 80 points left
		// gives level 3, so range is 3, the pick is in 1..3, the middle is 2, and every pick falls
		// within one of the middle, which clears the flag. With 500 left the value lands in [480,
		// 510), so range stays 17 and only picks 8, 9 or 10 clear it (3 in 17). A value between
		// 210 and 240 matches no tier and keeps 17.
		if (isNotActivate) {
			// the fewer points remain, the smaller the random range
			float remaining = 500.0f - points;
			int range = 17;
			int level = remaining < 30.0f ? 1 : 17;
			if (remaining < 60.0f && remaining >= 30.0f)
				level = 2;
			if (remaining < 90.0f && remaining >= 60.0f)
				level = 3;
			if (remaining < 120.0f && remaining >= 90.0f)
				level = 4;
			if (remaining < 150.0f && remaining >= 120.0f)
				level = 5;
			if (remaining < 180.0f && remaining >= 150.0f)
				level = 6;
			if (remaining < 210.0f && remaining >= 180.0f)
				level = 7;
			if (remaining < 270.0f && remaining >= 240.0f)
				level = 9;
			if (remaining < 300.0f && remaining >= 270.0f)
				level = 10;
			if (remaining < 330.0f && remaining >= 300.0f)
				level = 11;
			if (remaining < 360.0f && remaining >= 330.0f)
				level = 12;
			if (remaining < 390.0f && remaining >= 360.0f)
				level = 13;
			if (remaining < 420.0f && remaining >= 390.0f)
				level = 14;
			if (remaining < 450.0f && remaining >= 420.0f)
				level = 15;
			if (remaining < 480.0f && remaining >= 450.0f)
				level = 16;
			if (!(remaining < 510.0f && remaining >= 480.0f))
				range = level;
			// nextInt(range) gives 0..range-1, so adding one yields 1..range.
			int pick = new Random().nextInt(range - 1 + 1) + 1;
			int middle = (range + 1) / 2;
			if (isNotActivate && (pick == middle - 1 || pick == middle || pick == middle + 1)) {
				isNotActivate = false;
			}
			// Holding 500 points or more clears the flag whatever the draw gave.
			if (points >= 500.0f) {
				isNotActivate = false;
			}
		}
		// Being logged out overrides the draw and the points.
		if (!loggedIn) {
			isNotActivate = true;
		}
		noAds = settings.getBoolean("NOADS", false);
		bAntiWakelock = settings.getBoolean("bAntiWakelock", true);
		if (!isNotActivate) {
			noAds = true;
		}
		// The renderer and the GL surface are built only when the device reports OpenGL ES 2.0 or
		// higher.
		if (hasGLES20()) {
			if (full_screen) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			if (actionBar != null) {
				actionBar.hide();
			}
			// The GL view is pointed at the renderer both through its own field and through
			// setRenderer.
			mGLView = new GLSurf(this);
			mRenderer = new GLQuranPlay(this);
			mRenderer.locality = Locality;
			mGLView.mRenderer = mRenderer;
			mGLView.setRenderer(mRenderer);
			// Continuous rendering redraws every frame, so textures added to bitmap_list appear
			// without any explicit render request.
			mGLView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
			// With this handler the renderer can post messages such as menu touches (330) or a
			// finished snapshot (920) into activity_handleMessage.
			mRenderer.mMsgHandler = mUpdateHandler;
			// The GL view is added to top_layout at full size, filling the area the layout gives
			// it.
			LinearLayout topLayout = (LinearLayout) findViewById(R.id.top_layout);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			topLayout.addView(mGLView, params);
		}
		if (mRenderer != null) {
			mRenderer.solatcalc = solatcalc;
		}
		noAds = true;
		// The ad banner is disabled, hidden and, when the background layout exists, removed from
		// it, so it takes no space.
		RelativeLayout backGround = (RelativeLayout) findViewById(R.id.azan_back_gnd);
		AdView adView = (AdView) findViewById(R.id.adView1);
		if (adView != null) {
			adView.setEnabled(false);
			adView.setVisibility(View.GONE);
			View adHolder = findViewById(R.id.adView1);
			if (backGround != null) {
				backGround.removeView(adHolder);
			}
		}
		// The wake lock is created once here; onResume acquires it and onPause releases it.
		wl = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(10, "sign:DoNjfdhotDimScreen");
		// Posts the first sura title. Because suraID is 1-based, sura 1 reads element 0; an index
		// out of range throws JSONException and no title is posted.
		try {
			Message msg = new Message();
			msg.what = 203;
			msg.obj = sura_list.getJSONObject(suraID - 1);
			mUpdateHandler.sendMessage(msg);
		} catch (JSONException e) {
		}
		// Copies the AutoQuranJumaat preference, on by default, to the renderer.
		boolean autoQuranJumaat = settings.getBoolean("AutoQuranJumaat", true);
		mRenderer.AutoQuranJumaat = autoQuranJumaat;
		updateUI();
	}

	/**
	 * Turns a renderer measure into a fraction of the screen width by dividing get_pixel(v) by
	 * mScreenWidth. The layout code in message 202 passes every margin through this so spacing
	 * follows the renderer's screen size.
	 */
	protected float readjust(float v) {
		return (mRenderer.get_pixel(v) / mRenderer.mScreenWidth);
	}

	/**
	 * Forwards every message to activity_handleMessage; no what value is filtered here.
	 */
	class UpdateHandler extends Handler {
		public void handleMessage(Message msg) {
			activity_handleMessage(msg);
		}
	}

	/**
	 * Each message it receives only calls updateUI.
	 */
	class RefreshHandler extends Handler {
		public void handleMessage(Message msg) {
			updateUI();
		}

		/**
		 * Removes any pending what-0 message before scheduling a new one, so at most one delayed
		 * refresh is queued and each call pushes the refresh back to delayMillis from now.
		 */
		public void sleep(long delayMillis) {
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	}

	/**
	 * Runs on the main thread and switches on msg.what. Each case builds Bitmaps or changes
	 * renderer state and takes _mutex around edits to bitmap_list and scene objects. One outer
	 * catch logs any exception, so a failure leaves that message's work half done but keeps the
	 * activity running.
	 */
	protected void activity_handleMessage(Message msg) {
		JSONArray items;
		Bitmap bmp;
		Canvas canvas;
		try {
			switch (msg.what) {
			case 910:// background image
				// onResume sends this message with a null obj; a non-null Bitmap is recycled
				// before the new background is chosen.
				bmp = (Bitmap) msg.obj;

				if (bmp != null)
					bmp.recycle();

				mRenderer._mutex.lock();
				BitmapTexture bm = new BitmapTexture(null, "");
				bm.y = 0.0f;
				bm.x = 0.0f;
				bm.w = 0.0f;
				bm.h = 0.0f;
				// Cuts a centred window with the screen's aspect ratio out of a 600 by 800 source
				// area. A 1080x1920 screen gives ratio 0.5625 and b_h 1066.7, which is over 800,
				// so b_w is 450, b_h is 800 and s_x is 75. A 1920x1080 screen gives b_h 337.5, b_w
				// 600 and s_y 231.25.
				float ratio = (float) mRenderer.mScreenWidth / (float) mRenderer.mScreenHeight;
				float b_h = 600f / ratio;
				float b_w;
				if (b_h > 800f) {
					b_w = ratio * 800f;
					b_h = 800f;
				} else {
					b_w = 600f;
				}
				bm.s_x = 0.0f;
				if (b_w < 600f)// limit width
					bm.s_x = (600f - b_w) / 2f;
				bm.s_y = 0.0f;
				if (b_h < 800f)// limit height
					bm.s_y = (800f - b_h) / 2f;
				bm.s_w = b_w;
				bm.s_h = b_h;
				Log.d("quran", "Screen ration:" + ratio + " pic ratio:" + 3f / 4f + " adjusted:" + (b_w / b_h));

				// z_order -1 is lower than the 1 and 2 given to the text textures built in
				// messages 202 and 203.
				bm.mode = 5;
				bm.z_order = -1;
				bm.color = new float[] { 1.0f, 1.0f, 1.0f, 0.65f };
				bm.visible = true;
				bm.filename = "flower_blur";
				// nextInt(10) yields 0..9; the first nine values pick a named image and 9 falls to
				// the default.
				Random t = new Random();
				int res = t.nextInt(10) + 0;
				switch (res) {
				case 0:
					bm.filename = "flower_blur";
					break;
				case 1:
					bm.filename = "senja";
					break;
				case 2:
					bm.filename = "maple_leaf";
					break;
				case 3:
					bm.filename = "water_drop";
					break;
				case 4:
					bm.filename = "wilayah_mosque_2";
					break;
				case 5:
					bm.filename = "masjid_wilayah_3";
					break;
				case 6:
					bm.filename = "bamboo";
					break;
				case 7:
					bm.filename = "green_wall";
					break;
				case 8:
					bm.filename = "leaf_2";
					break;
				default:
					bm.filename = "sandy_beach";
					break;
				}
				String prayer = "Sahur";
				t = new Random();
				// Values 1..8 pick a named prayer and 9 falls to the default, so each of the nine
				// names has the same chance.
				res = t.nextInt(9) + 1;
				switch (res) {
				case 1:
					prayer = "Subuh";
					break;
				case 2:
					prayer = "Syuruk";
					break;
				case 3:
					prayer = "Dhuha";
					break;
				case 4:
					prayer = "Zohor";
					break;
				case 5:
					prayer = "Asar";
					break;
				case 6:
					prayer = "Maghrib";
					break;
				case 7:
					prayer = "Isyak";
					break;
				case 8:
					prayer = "Tahajjud";
					break;
				default:
					prayer = "Sahur";
					break;
				}
				// sometimes use the user's own background for a random prayer
				if ((res = t.nextInt(6) + 0) == 0 || res == 3 || res == 5) {
					// The user's own image path for that prayer is stored under backgnd2/<prayer>;
					// an empty value means none is set, and the built-in image chosen above stays.
					String imgpath = mOpenHelper.get_meta_data("backgnd2", prayer);
					if (imgpath.length() > 0) {
						File destFile = null;

						// The copy is looked up as uploads/ plus the file name, so "/a/b/pic.jpg"
						// becomes "uploads/pic.jpg"; with no slash, lastIndexOf returns -1 and the
						// whole path is used.
						final String dest = "uploads/" + imgpath.substring(imgpath.lastIndexOf("/") + 1);
						destFile = new File(imgpath);
						File file = BravivexApplication.get_external_path();
						File internal_file = new File(file, dest);
						// When no copy exists under the external path, move2internal is asked to
						// make one, and the stored path is updated only if the copy then exists.
						if (!internal_file.exists()) {
							Log.d(tag, "not found imgpath:" + imgpath);

							BravivexApplication.move2internal(dest);
							if (internal_file.exists()) {
								mOpenHelper.save_meta_data("backgnd2", prayer, internal_file.getAbsolutePath());
							}
						}
						if (internal_file.exists()) {
							destFile = internal_file;
						}
						// The stored path and the copy are both acceptable; either one switches
						// the texture to the relative uploads name and marks it as not a bundled
						// resource.
						if (destFile.exists()) {
							bm.filename = dest;
							Log.d(tag, "file:" + bm.filename);
							bm.resource_file = false;
						}
					}
				}
				bm.ServiceID = "backgnd_img_1";
				bm.touch_filtered = false;
				// Each message adds another background texture with the same ServiceID; the lock
				// is released only after the add.
				mRenderer.bitmap_list.add(bm);
				mRenderer._mutex.unlock();
				break;
			case 205:
				// The renderer's reinit runs on the main thread when the 200 ms timer finishes,
				// which gives a short delay before it.
				new CountDownTimer(200, 500) {
					public void onTick(long millisUntilFinished) {
						// not used
					}

					public void onFinish() {
						mRenderer.reinit();
					}
				}.start();
				break;

			case 200:
				// The current Locality is copied to the renderer before gen_Location runs, so the
				// renderer works from the value set in onCreate.
				mRenderer.locality = Locality;
				mRenderer.gen_Location();
				break;

			case 201:
				String hadith = (String) msg.obj;
				// The pattern "\\r" in Java source is a backslash followed by r, so literal
				// backslash-r pairs in the text become spaces; real carriage returns are left as
				// they are.
				hadith = hadith.replace("\\r", " ");
				mRenderer.multiline = hadith;
				// start_split tells the renderer that multiline holds new text to process.
				mRenderer.start_split = true;
				Log.d("text0", (String) msg.obj);
				// After a hadith arrives, the next_hadith and bm_eng buttons are dimmed to grey at
				// 0.55 alpha, lose color2, and are set as touch-filtered.
				final TextureObject next_hadith = (TextureObject) mRenderer.sceneSprite.texture_list.get("next_hadith");
				if (next_hadith != null) {
					next_hadith.color = new float[] { 0.75f, 0.75f, 0.75f, 0.55f };
					next_hadith.color2 = null;
					next_hadith.touch_filtered = true;
					next_hadith.logged = false;
				}
				final TextureObject bm_english = (TextureObject) mRenderer.sceneSprite.texture_list.get("bm_eng");
				if (bm_english != null) {
					bm_english.color = new float[] { 0.75f, 0.75f, 0.75f, 0.55f };
					bm_english.color2 = null;
					bm_english.touch_filtered = true;
				}
				break;
			case 202:// ayah played
				// The translation is drawn when the user has display_translation on or when
				// playback is translation only.
				boolean isTranslation = mRenderer.display_translation;
				if (mRenderer.translation_only)
					isTranslation = true;

				try {
					if (mRenderer != null)
						mRenderer.forced_quran = forced_quran;

					items = (JSONArray) msg.obj;
					// Only items whose first object carries a quran key are drawn; anything else
					// leaves the screen unchanged.
					if (items.getJSONObject(0).has("quran")) {
						int ayahid = items.getJSONObject(0).optInt("AyahID");
						// optInt returns 0 for a missing AyahID. Before the service reports it has
						// started, only the AyahID -1 item sent by the receiver gets through;
						// break leaves the switch and also skips the final log.
						if (!service_started && ayahid != -1)
							break;

						// ww: bitmap height, hh: bitmap width
						float ww = 800f;
						// Portrait uses a 600-wide by 800-tall bitmap and landscape a 980-wide by
						// 600-tall one. new_h > ww therefore holds only in landscape, which later
						// picks the smaller text heights.
						float hh = 600f;
						if (mRenderer.mScreenWidth > mRenderer.mScreenHeight) {
							ww = 600f;
							hh = 980f;
						}
						float new_h = hh;

						int suraid = items.getJSONObject(0).optInt("SuraID");
						String quran = "";
						Bitmap alQuranBmp = null;
						Canvas alQuranCanvas = null;
						TextPaint alQuranTextPaint = null;
						if (!mRenderer.translation_only) {
							// ARGB_4444 keeps four bits per channel, half the memory of ARGB_8888,
							// for a bitmap that lives as a texture.
							alQuranBmp = Bitmap.createBitmap((int) hh, (int) ww, Bitmap.Config.ARGB_4444);
							alQuranCanvas = new Canvas(alQuranBmp);
							Typeface typeface = Typeface.createFromAsset(getResources().getAssets(),
									"Fonts/UthmanicHafs1.otf");

							alQuranTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
							alQuranTextPaint.setTypeface(typeface);
							alQuranTextPaint.setColor(Color.WHITE);
							quran = items.getJSONObject(0).optString("AyahText");
							// For ayah 1 of any sura after the first, a leading bismillah is cut
							// off together with the one character that follows it. The text must
							// be longer than the bismillah string for the cut to happen.
							if (ayahid == 1 && suraid > 1) {
								String bismillah = getResources().getString(R.string.bismillah);
								if (quran.length() > bismillah.length() && bismillah.equals(quran.substring(0, bismillah.length()))) {
									quran = quran.substring(bismillah.length() + 1);
								}
							}
						}

						// Margins are screen fractions passed through readjust; sura 2 ayah 282
						// gets its own smaller values for bwidth, b_width, f_text_width and
						// bbottom.
						float bwidth = readjust(0.165f);
						if (suraid == 2 && ayahid == 282)
							bwidth = readjust(0.08f);
						float b_width = bwidth - readjust(0.085f);
						if (suraid == 2 && ayahid == 282)
							b_width = bwidth - readjust(0.0175f);

						// text_width pixels are held back for the ayah number marker, so
						// quran_width = hh - text_width is the wrap width of the Arabic text.
						int text_width = (int) (bwidth * (float) hh);
						float f_text_width = (b_width - readjust(0.040f)) * hh;

						if (suraid == 2 && ayahid == 282)
							f_text_width = (b_width - readjust(0.035f)) * hh;

						int quran_width = (int) hh - text_width;
						// The Arabic text may be 414 px tall in portrait and 302 px in landscape.
						// Without a translation it gains (readjust(0.35) - (readjust(0.03) +
						// bbottom)) * ww pixels, the room the translation would have used.
						int text_height = 414;
						if (new_h > ww)
							text_height = 302;
						float bbottom = readjust(0.35f);
						if (!isTranslation) {
							bbottom = readjust(0.20f);
							if (suraid == 2 && ayahid == 282)
								bbottom = readjust(0.04f);
							text_height += (int) ((readjust(0.35f) - (readjust(0.03f) + bbottom)) * ww);
						}
						StaticLayout sl_quran = null;
						float min_size = 6.0f;
						float separator = 0.5f;
						float max_size = 78.0f;
						if (!mRenderer.translation_only) {
							// Tries sizes from 78 down to 6 in 0.5 steps, at most 145 layouts, and
							// keeps the first one whose height fits text_height. If none fits,
							// sl_quran is left as the 6.0 layout even though it is taller than the
							// limit.
							for (float f = max_size; f >= min_size; f -= separator) {

								alQuranTextPaint.setTextSize(f);
								alQuranTextPaint.setShadowLayer(5.0f, 2.0f, 2.0f, Color.rgb(15, 15, 15));
								sl_quran = new StaticLayout(quran, alQuranTextPaint, quran_width, Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
								if (sl_quran.getHeight() <= text_height) {
									break;
								}
							}
						}
						StaticLayout sl_translate = null;
						// The translation is fitted the same way from 36 down to 10, using hh - 4
						// as the width. The height limit is 260 px, or 570 px when translation
						// only, in portrait, and 200 or 345 px in landscape.
						if (isTranslation) {
							TextPaint alTranslateTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
							alTranslateTextPaint.setTypeface(Typeface.createFromAsset(getResources().getAssets(),
									"Fonts/PTF75F.ttf"));
							alTranslateTextPaint.setColor(Color.WHITE);
							alTranslateTextPaint.setTextSize(26.0f);
							alTranslateTextPaint.setShadowLayer(5.0f, 2.0f, 2.0f, Color.rgb(15, 15, 15));
							min_size = 10.0f;
							max_size = 36.0f;
							text_height = 260;
							if (mRenderer.translation_only)
								text_height = 570;
							if (new_h > ww) {
								text_height = 200;
								if (mRenderer.translation_only)
									text_height = 345;
							}
							for (float f = max_size; f >= min_size; f -= separator) {
								alTranslateTextPaint.setTextSize(f);
								alTranslateTextPaint.setShadowLayer(5.0f, 2.0f, 2.0f, Color.rgb(15, 15, 15));

								// Positive ayah ids get a "(sura:ayah) " prefix, such as "(2:255)
								// "; the bismillah and refuge items, with ids of 0 or below, show
								// plain text.
								if (ayahid > 0) {
									sl_translate = new StaticLayout("(" + suraid + ":" + ayahid + ") " + items.getJSONObject(0).optString("Translation"),
											alTranslateTextPaint, (int) hh - 4, Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
								} else {
									sl_translate = new StaticLayout(items.getJSONObject(0).optString("Translation"), alTranslateTextPaint, (int) hh - 4,
											Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
								}

								if (sl_translate.getHeight() <= text_height) {
									break;
								}
							}
						}
						// bbottom centres the block vertically in the space left after
						// readjust(0.131f). With ww 800, a 240 px Arabic block (0.3) and readjust
						// returning 0.131, it is (1 - 0.131 - 0.3) / 2, about 0.285.
						if (!isTranslation) {
							bbottom = (1.0f - readjust(0.131f) - (float) (sl_quran.getHeight()) / ww) / 2.0f;

						} else if (!mRenderer.translation_only) {
							// With a translation, bbottom first adds the translation height and
							// then centres both blocks together; the translation texture is later
							// placed at bbottom minus its own height, directly under the Arabic.
							bbottom = (float) sl_translate.getHeight() / ww;
							bbottom = bbottom + ((1.0f - readjust(0.131f) - (float) (sl_quran.getHeight() + sl_translate.getHeight()) / ww) / 2.0f);
						}

						// Translation-only layout reserves readjust(0.262f) in landscape and
						// readjust(0.131f) in portrait, and it is clamped at 0 so a tall
						// translation cannot start below the screen.
						if (mRenderer.translation_only) {
							if (new_h > ww) {
								bbottom = (float) sl_translate.getHeight() / ww;
								bbottom = bbottom + ((1.0f - readjust(0.262f) - (float) sl_translate.getHeight() / ww) / 2.0f);
							} else {
								bbottom = (float) sl_translate.getHeight() / ww;
								bbottom = bbottom + ((1.0f - readjust(0.131f) - (float) sl_translate.getHeight() / ww) / 2.0f);
							}
							if (bbottom < 0.0f)
								bbottom = 0.0f;
						}

						float xx = 0.0f, yy = 0.0f, hh1 = 0.0f;
						StaticLayout sl_number = null;
						if (!mRenderer.translation_only) {
							alQuranCanvas.save();
							// The Arabic layout is centred horizontally within the hh-wide bitmap
							// and drawn 2 px from the top.
							alQuranCanvas.translate((hh - sl_quran.getWidth()) / 2.0f, 2.0f);
							sl_quran.draw(alQuranCanvas);

							// ayah number in Arabic-Indic digits
							char[] arabicDigits = { '\u0660', '\u0661', '\u0662', '\u0663', '\u0664', '\u0665', '\u0666', '\u0667', '\u0668',
									'\u0669' };
							StringBuilder ayahNumber = new StringBuilder();
							String ayahStr = String.valueOf(ayahid);
							// Each ASCII digit maps to an Arabic-Indic digit by its offset from
							// '0'; other characters, such as the minus sign of -1, are copied as
							// they are.
							for (int n = 0; n < ayahStr.length(); n++) {
								if (Character.isDigit(ayahStr.charAt(n))) {
									ayahNumber.append(arabicDigits[ayahStr.charAt(n) - '0']);
								} else {
									ayahNumber.append(ayahStr.charAt(n));
								}
							}
							TextPaint numberPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
							numberPaint.setColor(Color.WHITE);
							// The number is shrunk from 52 in 0.5 steps until its first line is
							// narrower than f_text_width, so it fits inside the marker.
							for (float f = 52.0f; f >= 6.0f; f -= 0.5f) {
								numberPaint.setTextSize(f);
								numberPaint.setShadowLayer(5.0f, 2.0f, 2.0f, Color.rgb(15, 15, 15));
								sl_number = new StaticLayout(ayahNumber.toString(), numberPaint, 250, Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
								if (sl_number.getLineWidth(0) < f_text_width) {
									break;
								}
							}
							// xx places the marker just left of the centred last line: 0.5 minus
							// half that line's width as a fraction, minus the marker width and a
							// gap, clamped at 0. getHeight() / getLineCount() is integer division,
							// so 250 px over 3 lines gives 83 before halving.
							int lastLine = sl_quran.getLineCount() - 1;
							hh1 = mRenderer.mScreenWidth * b_width / mRenderer.mScreenHeight;
							yy = (sl_quran.getHeight() / sl_quran.getLineCount() / 2.0f - 20.0f) / ww + bbottom;
							xx = 0.5f - sl_quran.getLineWidth(lastLine) / (hh * 2.0f) - (b_width + readjust(0.016f));
							if (xx < 0.0f)
								xx = 0.0f;
							// The end marker is shown only for real ayahs (id above 0).
							final TextureObject endMark = (TextureObject) mRenderer.sceneSprite.texture_list.get("end");
							if (endMark != null) {
								endMark.visible = true;
								if (ayahid <= 0)
									endMark.visible = false;
							}
							alQuranCanvas.restore();
							alQuranCanvas.save();
							// The number is drawn into the same bitmap just below the Arabic
							// block, at y = text height + 2, so one bitmap carries both and the
							// number texture below cuts that region out.
							alQuranCanvas.translate(2.0f, sl_quran.getHeight() + 2);
							sl_number.draw(alQuranCanvas);
							alQuranCanvas.restore();
						}
						mRenderer.num_xx = xx;
						mRenderer.num_yy = yy;
						mRenderer.num_hh = hh1;
						mRenderer.num_ww = b_width;

						// The renderer's screen size is copied into tm and sceneSprite under the
						// lock before any of the new textures are added.
						mRenderer._mutex.lock();
						if (mRenderer.tm != null) {
							mRenderer.tm.mScreenHeight = mRenderer.mScreenHeight;
							mRenderer.tm.mScreenWidth = mRenderer.mScreenWidth;
						}
						if (mRenderer.sceneSprite != null) {
							mRenderer.sceneSprite.mScreenHeight = mRenderer.mScreenHeight;
							mRenderer.sceneSprite.mScreenWidth = mRenderer.mScreenWidth;
						}

						if (!mRenderer.translation_only) {
							// the ayah bitmap is split into two halves
							float quran_h = sl_quran.getHeight() / (ww - (float) 0f / (float) hh * ww) / 2.0f;

							// The bitmap is cut into four textures. quran_1 and quran_2 take the
							// left half (s_x 0) and start at x -0.5; quran_3 and quran_4 take the
							// right half (s_x hh / 2) and start at x 1.0. Each takes either the
							// lower source half (s_y = H/2 + 2) or the upper one (s_y 2).
							final BitmapTexture quran_1 = new BitmapTexture(null, "");
							quran_1.bmp = alQuranBmp;
							quran_1.y = readjust(0.01f) + bbottom;
							quran_1.x = -0.5f;
							quran_1.w = 0.5f;
							quran_1.h = quran_h;
							quran_1.mode = 5;

							quran_1.s_x = 0.0f;// left
							quran_1.s_y = sl_quran.getHeight() / 2.0f + 2.0f;
							quran_1.s_w = hh / 2.0f;
							quran_1.s_h = sl_quran.getHeight() / 2.0f;
							quran_1.z_order = 1;
							quran_1.color = new float[] { 1.0f, 1.0f, 1.0f, 0.85f };
							quran_1.visible = true;
							quran_1.resource_file = false;
							quran_1.filename = "quran_capture.png";
							quran_1.ServiceID = "quran_capture_1_1";
							quran_1.touch_filtered = false;
							quran_1.reinit = false;
							mRenderer.bitmap_list.add(quran_1);

							final BitmapTexture quran_2 = new BitmapTexture(null, "");
							// The upper source half is placed quran_h above the lower one, so the
							// two halves stack into the full block height.
							quran_2.y = readjust(0.01f) + bbottom + quran_h;
							quran_2.x = -0.5f;
							quran_2.w = 0.5f;
							quran_2.h = quran_h;
							quran_2.mode = 5;

							quran_2.s_x = 0.0f;// left
							quran_2.s_y = 2.0f;
							quran_2.s_w = hh / 2.0f;
							quran_2.s_h = sl_quran.getHeight() / 2.0f;
							quran_2.z_order = 1;
							quran_2.color = new float[] { 1.0f, 1.0f, 1.0f, 0.85f };
							quran_2.visible = true;
							quran_2.resource_file = false;
							quran_2.filename = "quran_capture.png";
							quran_2.ServiceID = "quran_capture_1_2";
							quran_2.touch_filtered = false;
							quran_2.reinit = false;
							mRenderer.bitmap_list.add(quran_2);

							// quran_2, quran_3 and quran_4 set no bmp of their own and name the
							// same filename as quran_1.
							final BitmapTexture quran_3 = new BitmapTexture(null, "");
							quran_3.y = readjust(0.01f) + bbottom;
							quran_3.x = 1.0f;
							quran_3.w = 0.5f;
							quran_3.h = quran_h;
							quran_3.mode = 5;

							quran_3.s_x = hh / 2.0f;// left
							quran_3.s_y = sl_quran.getHeight() / 2.0f + 2.0f;
							quran_3.s_w = hh / 2.0f;
							quran_3.s_h = sl_quran.getHeight() / 2.0f;
							quran_3.z_order = 1;
							quran_3.color = new float[] { 1.0f, 1.0f, 1.0f, 0.85f };
							quran_3.visible = true;
							quran_3.resource_file = false;
							quran_3.filename = "quran_capture.png";
							quran_3.ServiceID = "quran_capture_2_1";
							quran_3.touch_filtered = false;
							quran_3.reinit = false;
							mRenderer.bitmap_list.add(quran_3);

							final BitmapTexture quran_4 = new BitmapTexture(null, "");
							quran_4.y = readjust(0.01f) + bbottom + quran_h;
							quran_4.x = 1.0f;
							quran_4.w = 0.5f;
							quran_4.h = quran_h;
							quran_4.mode = 5;

							quran_4.s_x = hh / 2.0f;// left
							quran_4.s_y = 2.0f;
							quran_4.s_w = hh / 2.0f;
							quran_4.s_h = sl_quran.getHeight() / 2.0f;
							quran_4.z_order = 1;
							quran_4.color = new float[] { 1.0f, 1.0f, 1.0f, 0.85f };
							quran_4.visible = true;
							quran_4.resource_file = false;
							quran_4.filename = "quran_capture.png";
							quran_4.ServiceID = "quran_capture_2_2";
							quran_4.touch_filtered = false;
							quran_4.reinit = false;
							mRenderer.bitmap_list.add(quran_4);

							// ayah number, drawn below the ayah text
							BitmapTexture number = new BitmapTexture(null, "");
							// The source rectangle starts below the Arabic block and skips the
							// layout's top and bottom padding, so only the glyphs are sampled.
							number.s_x = 2.0f;
							number.s_y = sl_quran.getHeight() + 2.0f + sl_number.getTopPadding();
							number.s_w = sl_number.getLineWidth(0);
							number.s_h = sl_number.getHeight() - (sl_number.getBottomPadding() + sl_number.getTopPadding());
							mRenderer.num_w = (float) sl_number.getLineWidth(0) / (float) hh;
							mRenderer.num_h = (float) sl_number.getHeight() / (float) ww;
							// num_x and num_y centre the number inside the marker box: the box
							// origin (xx, yy), plus half the box size (b_width, hh1), minus half
							// the number size, with a further 3.5 px lift on y.
							mRenderer.num_x = xx + (b_width / 2f) - (mRenderer.num_w / 2f);
							mRenderer.num_y = yy + (hh1 / 2f) - (mRenderer.num_h / 2f) - (3.5f / ww);

							number.color = new float[] { 1.0f, 1.0f, 1.0f, 1.0f };
							number.mode = 5;
							number.z_order = 2;
							number.visible = true;
							// The number texture is hidden for the bismillah and refuge items,
							// just like the end marker.
							if (ayahid <= 0)
								number.visible = false;

							number.resource_file = false;
							number.filename = "quran_capture.png";
							number.ServiceID = "numeric";
							number.touch_filtered = false;
							number.reinit = false;
							mRenderer.bitmap_list.add(number);

						}

						if (isTranslation) {
							// The translation gets its own hh by ww bitmap and is drawn 2 px in
							// from the corner.
							Bitmap translateBmp = Bitmap.createBitmap((int) hh, (int) ww, Bitmap.Config.ARGB_4444);
							Canvas translateCanvas = new Canvas(translateBmp);

							translateCanvas.save();
							translateCanvas.translate(2.0f, 2.0f);
							sl_translate.draw(translateCanvas);
							translateCanvas.restore();

							final BitmapTexture mtranslate = new BitmapTexture(null, "");
							mtranslate.bmp = translateBmp;
							mtranslate.h = (float) sl_translate.getHeight() / (ww - 0.0f / hh * ww);
							// y is bbottom minus the texture height, so the translation ends where
							// the Arabic block starts.
							mtranslate.y = bbottom - mtranslate.h;
							mtranslate.x = 2.0f / hh;
							mtranslate.w = (hh - 20.0f) / hh;
							mtranslate.mode = 5;
							mtranslate.s_x = 0.0f;
							mtranslate.s_y = 2.0f;
							mtranslate.s_w = hh;
							mtranslate.s_h = sl_translate.getHeight();
							mtranslate.z_order = 2;
							// The white text is tinted (243, 218, 24) at full alpha by the texture
							// colour.
							mtranslate.color = new float[] { 243f / 255f, 218f / 255f, 24f / 255f, 1.0f };
							mtranslate.visible = true;
							mtranslate.resource_file = false;
							mtranslate.filename = "quran_translate.png";
							mtranslate.ServiceID = "quran_translate";
							mtranslate.touch_filtered = false;
							mtranslate.reinit = false;
							mRenderer.bitmap_list.add(mtranslate);
						}

						mRenderer._mutex.unlock();
						// display_translate is set after the lock is released, so the renderer
						// learns which mode the new textures were built for.
						mRenderer.display_translate = isTranslation;

					}

				} catch (JSONException ex) {
				}

				Log.d("dimen202", "w:" + mRenderer.mScreenWidth + " h:" + mRenderer.mScreenHeight);
				break;
			case 203:// sura title
				// Both lines of the title are drawn into one 600 by 800 bitmap: the Arabic name at
				// size 72, with the transliteration at size 32 directly below it.
				final float cmw_svg2 = 600f;
				final float cmh_svg2 = 800f;

				Bitmap bmp_quote = Bitmap.createBitmap((int) cmw_svg2, (int) cmh_svg2, Bitmap.Config.ARGB_4444);
				canvas = new Canvas(bmp_quote);

				Typeface typeface = Typeface.createFromAsset(getResources().getAssets(), "Fonts/UthmanicHafs1.otf");

				TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
				textPaint.setTypeface(typeface);
				textPaint.setColor(Color.WHITE);
				textPaint.setTextSize(72f);
				textPaint.setShadowLayer(5.0f, 2.0f, 2.0f, Color.rgb(15, 15, 15));
				TextPaint textPaint2 = new TextPaint(Paint.ANTI_ALIAS_FLAG);
				typeface = Typeface.createFromAsset(getResources().getAssets(), "Fonts/PTF75F.ttf");
				textPaint2.setTypeface(typeface);
				textPaint2.setColor(Color.WHITE);
				textPaint2.setTextSize(32f);
				textPaint2.setShadowLayer(5.0f, 2.0f, 2.0f, Color.rgb(15, 15, 15));
				JSONObject item = (JSONObject) msg.obj;
				String title = item.optString("arabic_text");
				StaticLayout sl = new StaticLayout(title, textPaint, (int) cmw_svg2 - 4, Alignment.ALIGN_CENTER,
						1.0f, 0.0f, false);
				canvas.save();
				canvas.translate(2.0f, 2.0f);
				sl.draw(canvas);
				canvas.restore();
				StaticLayout sl2 = new StaticLayout(item.optString("transliteration"), textPaint2, (int) cmw_svg2 - 4, Alignment.ALIGN_CENTER,
						1.0f, 0.0f, true);
				canvas.save();
				canvas.translate(2.0f, sl.getHeight() + 2);
				sl2.draw(canvas);
				canvas.restore();

				mRenderer._mutex.lock();
				BitmapTexture quran = new BitmapTexture(null, "");
				quran.bmp = bmp_quote;
				quran.reinit = false;
				// Heights are scaled by 0.75 / 773.3333; a 100 px Arabic line gives h1 of about
				// 0.097 and a y of 1 - 0.078, near the top edge. h1 and h2 are also handed to the
				// renderer.
				float h1 = ((float) sl.getHeight() * 0.75f) / 773.3333f;
				mRenderer.h1 = h1;
				// A 10 px margin on each side of the 600 px width gives x of about 0.0167 and w of
				// about 0.967.
				quran.x = 10.0f / 600.0f;
				quran.w = (600.0f - 10.0f * 2.0f) / 600.0f;
				quran.h = h1;
				quran.y = 1.0f - (quran.h * 0.8f);
				quran.mode = 5;
				quran.s_x = 0.0f;
				quran.s_y = 6.0f;
				quran.s_w = cmw_svg2;
				quran.s_h = sl.getHeight();
				quran.z_order = 1;
				quran.color = new float[] { 1.0f, 1.0f, 1.0f, 0.85f };
				quran.visible = true;
				quran.resource_file = false;
				quran.filename = "quran_sura.png";
				quran.ServiceID = "quran_sura_1";
				quran.touch_filtered = false;
				mRenderer.bitmap_list.add(quran);

				BitmapTexture translate = new BitmapTexture(null, "");
				translate.x = 10.0f / 600.0f;
				translate.w = (600.0f - 10.0f * 2.0f) / 600.0f;
				translate.h = ((float) sl2.getHeight() * 0.75f) / 773.3333f;
				mRenderer.h2 = translate.h;
				// The transliteration sits below the Arabic title: its y subtracts both heights
				// scaled by 0.76.
				translate.y = 1.0f - (translate.h + h1) * 0.76f;
				translate.mode = 5;
				translate.s_x = 0.0f;
				translate.s_y = sl.getHeight() + 6.0f;
				translate.s_w = cmw_svg2;
				translate.s_h = sl2.getHeight();
				translate.z_order = 1;
				translate.color = new float[] { 1.0f, 1.0f, 1.0f, 0.85f };
				translate.visible = true;
				translate.resource_file = false;
				translate.filename = "quran_sura.png";
				translate.ServiceID = "quran_sura_2";
				translate.touch_filtered = false;
				translate.reinit = false;
				mRenderer.bitmap_list.add(translate);
				mRenderer._mutex.unlock();

				break;
			case 204:
				// Reposts message 203 for the current suraID; index suraID - 1 out of range throws
				// JSONException, which the outer catch logs.
				JSONObject suraItem = sura_list.getJSONObject(suraID - 1);
				Message suraMsg = new Message();
				suraMsg.what = 203;
				suraMsg.obj = suraItem;
				mUpdateHandler.sendMessage(suraMsg);
				break;

			case 330:// touch event on a menu object
				final TextureObject mObject = (TextureObject) msg.obj;
				Log.d("330", mObject.id + " display_mode:" + mObject.display_mode);

				// zohor_auto and auto_play both open the settings dialog; auto_play also closes
				// the menu first.
				if (mObject.id.equals("zohor_auto"))//
				{
					QuickSetting(this);
				} else if (mObject.id.equals("auto_play"))//
				{
					mRenderer.menu_visible = false;
					QuickSetting(this);
				} else if (mObject.id.equals("share"))//
				{
					// Before the renderer takes a snapshot for sharing, every control and label is
					// hidden except disp_mode and label; message 920 restores them afterwards.
					mRenderer._mutex.lock();
					mRenderer.menu_visible = false;
					final TextureObject share = (TextureObject) mRenderer.sceneSprite.texture_list.get("share");
					if (share != null) {
						share.visible = false;
					}
					final TextureObject menu = (TextureObject) mRenderer.sceneSprite.texture_list.get("menu");
					if (menu != null) {
						menu.visible = false;
					}
					final TextureObject pause = (TextureObject) mRenderer.sceneSprite.texture_list.get("pause");
					if (pause != null) {
						pause.visible = false;
					}
					final TextureObject stop = (TextureObject) mRenderer.sceneSprite.texture_list.get("stop");
					if (stop != null) {
						stop.visible = false;
					}
					final TextureObject disp_mode = (TextureObject) mRenderer.sceneSprite.texture_list.get("disp_mode");
					if (disp_mode != null) {
						disp_mode.visible = true;
					}
					final TextureObject reset = (TextureObject) mRenderer.sceneSprite.texture_list.get("reset");
					if (reset != null) {
						reset.visible = false;
					}
					final TextureObject translation = (TextureObject) mRenderer.sceneSprite.texture_list.get("Translation");
					if (translation != null) {
						translation.visible = false;
					}
					TextObject translation_label = mRenderer.tm.getObject("Translation_label");
					if (translation_label != null) {
						translation_label.visible = false;
					}
					TextObject reset_label = mRenderer.tm.getObject("reset_label");
					if (reset_label != null) {
						reset_label.visible = false;
					}
					TextObject share_label = mRenderer.tm.getObject("share_label");
					if (share_label != null) {
						share_label.visible = false;
					}
					TextObject menu_label = mRenderer.tm.getObject("menu_label");
					if (menu_label != null) {
						menu_label.visible = false;
					}
					TextObject pause_label = mRenderer.tm.getObject("pause_label");
					if (pause_label != null) {
						pause_label.visible = false;
					}
					TextObject stop_label = mRenderer.tm.getObject("stop_label");
					if (stop_label != null) {
						stop_label.visible = false;
					}
					TextObject label = mRenderer.tm.getObject("label");
					if (label != null) {
						label.visible = true;
					}
					// Snapshot is set under the same lock so the renderer cannot capture a frame
					// with only some controls hidden.
					mRenderer.Snapshot = true;
					mRenderer._mutex.unlock();
				} else if (mObject.id.equals("stop"))//
				{
					Log.d("stop", "stop AzanPlayService");
					// Stops the service and closes the screen, the same as the back key.
					stopPlayer();
					finish();
				} else if (mObject.id.equals("pause"))//
				{
					// The renderer's paused flag is flipped and the new state is sent to PlayQuran
					// in a pause extra; the menu is toggled as well.
					if (mRenderer.paused == false) {
						mRenderer.paused = true;
						Intent intent = new Intent(this, PlayQuran.class);
						intent.putExtra("pause", true);
						startService(intent);
					} else {
						mRenderer.paused = false;
						Intent intent = new Intent(this, PlayQuran.class);
						intent.putExtra("pause", false);
						startService(intent);
					}
					mRenderer.menu_visible = !mRenderer.menu_visible;
				} else if (mObject.id.equals("menu"))//
				{
					// An open auto-play menu is closed first; only when it is already closed does
					// the main menu toggle.
					if (mRenderer.autoplay_menu_visible) {
						mRenderer.autoplay_menu_visible = !mRenderer.autoplay_menu_visible;
					} else
						mRenderer.menu_visible = !mRenderer.menu_visible;
				} else if (mObject.id.equals("reset"))//
				{
					Intent intent = new Intent(this, PlayQuran.class);
					intent.putExtra("reset", true);
					startService(intent);
					mRenderer.menu_visible = !mRenderer.menu_visible;

				} else if (mObject.id.equals("Translation"))//
				{
					// The translation choice is saved under display_translation and takes effect
					// when the next message 202 is drawn.
					mRenderer.display_translation = !mRenderer.display_translation;

					SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
					prefs.putBoolean("display_translation", mRenderer.display_translation);
					prefs.commit();
					mRenderer.menu_visible = !mRenderer.menu_visible;
				} else if (mObject.id.equals("delay"))//
				{
					// The delay_enabled toggle is flipped on the renderer and saved to
					// preferences.
					mRenderer.delay_enabled = !mRenderer.delay_enabled;

					SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
					prefs.putBoolean("delay_enabled", mRenderer.delay_enabled);
					prefs.commit();
					mRenderer.menu_visible = !mRenderer.menu_visible;
				} else if (mObject.id.equals("delay_info"))//
				{
					// A tap on the delay info asks the service for the next ayah only while the
					// renderer reports a delay, and it clears that flag.
					if (mRenderer.isDelayed) {
						mRenderer.isDelayed = false;
						Intent intent = new Intent(this, PlayQuran.class);
						intent.putExtra("next_ayah", true);
						startService(intent);
					}
				}

				// Every message 330 vibrates, including taps on ids not matched above.
				vb.vibrate(150L); // vibration for 150ms
				break;

			case 920:// snapshot taken, share it
				// The snapshot is written as a PNG to play_azan_share.png under the external path,
				// replacing any earlier file, and opened in ViewImageFull for sharing with any
				// app.
				bmp = (Bitmap) msg.obj;
				File destFile = null;

				File file = BravivexApplication.get_external_path();
				destFile = new File(file, "play_azan_share.png");

				if (destFile.exists()) {
					destFile.delete();
				}
				try {
					FileOutputStream out = new FileOutputStream(destFile);

					bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.flush();
					out.close();

					Log.d("save", destFile.getAbsolutePath());

					Intent i = new Intent(this, ViewImageFull.class);
					i.putExtra("url_link", destFile.getAbsolutePath());
					i.putExtra("whatsapp_only", false);// any app
					i.putExtra("userid", userid);
					startActivity(i);

				} catch (IOException e2) {
				}

				// The snapshot bitmap is recycled whether or not saving worked; the intent carries
				// only the file path.
				bmp.recycle();
				// Undoes the hiding done for the share case: menu and stop are shown, and
				// disp_mode and label are hidden again.
				mRenderer._mutex.lock();
				final TextureObject menu = (TextureObject) mRenderer.sceneSprite.texture_list.get("menu");
				if (menu != null) {
					menu.visible = true;
				}
				final TextureObject stop = (TextureObject) mRenderer.sceneSprite.texture_list.get("stop");
				if (stop != null) {
					stop.visible = true;
				}
				final TextureObject disp_mode = (TextureObject) mRenderer.sceneSprite.texture_list.get("disp_mode");
				if (disp_mode != null) {
					disp_mode.visible = false;
				}
				TextObject label = mRenderer.tm.getObject("label");
				if (label != null) {
					label.visible = false;
				}
				mRenderer._mutex.unlock();

				break;
			default:
				break;
			}
		} catch (Exception e) {
			Log.d("error", e.getMessage());
		}
	} /* End of handler */

	/**
	 * Stops the PlayQuran service; this activity then gets no further broadcasts from it.
	 */
	public void stopPlayer() {
		Intent intent = new Intent(this, PlayQuran.class);
		stopService(intent);
	}

	/**
	 * Only the first back press is handled, repeats are passed on; it stops the service and closes
	 * the screen, so leaving also ends playback.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			stopPlayer();
			finish();
			return true;// consume the event
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * reqGlEsVersion packs the major version into the upper 16 bits, so 0x20000 means OpenGL ES
	 * 2.0.
	 */
	private boolean hasGLES20() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = am.getDeviceConfigurationInfo();
		return info.reqGlEsVersion >= 0x20000;
	}

	/**
	 * Releases the wake lock and unregisters the receiver taken in onResume, so each pause matches
	 * one resume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (mGLView != null)
			mGLView.onPause();
		wl.release();

		if (dataUpdateReceiver != null)
			unregisterReceiver(dataUpdateReceiver);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// bPause is set when the activity is destroyed.
		bPause = true;
	}

	/**
	 * Resumes the GL view, takes the wake lock and posts a fresh random background (910). It then
	 * registers for the four broadcasts and either finishes, if QURAN_STOP was recorded, or
	 * restores timing, sura and verse from preferences and redraws the current ayah.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (mGLView != null)
			mGLView.onResume();

		// The receiver is made once and reused; each onPause unregisters it, so registering it
		// again here does not add a second copy.
		if (dataUpdateReceiver == null)
			dataUpdateReceiver = new DataUpdateReceiver();

		wl.acquire();
		Message msg = new Message();
		msg.what = 910;
		msg.obj = null;
		mUpdateHandler.sendMessage(msg);

		// The same receiver is registered once for each action; onReceive tells them apart by the
		// action string.
		IntentFilter intentFilter = new IntentFilter("QURAN_STOP");
		registerReceiver(dataUpdateReceiver, intentFilter);
		intentFilter = new IntentFilter("PLAY_QURAN");
		registerReceiver(dataUpdateReceiver, intentFilter);
		intentFilter = new IntentFilter("PLAY_TRANSLATION");
		registerReceiver(dataUpdateReceiver, intentFilter);
		intentFilter = new IntentFilter("QURAN_PAUSE");
		registerReceiver(dataUpdateReceiver, intentFilter);

		final SharedPreferences s_preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// A stop recorded while the screen was away is cleared first, then the activity finishes
		// without redrawing.
		if (s_preferences.getBoolean("QURAN_STOP", false)) {
			SharedPreferences.Editor prefs = s_preferences.edit();
			prefs.putBoolean("QURAN_STOP", false);
			prefs.commit();
			finish();// just stopped
		} else {
			final long play_start = s_preferences.getLong("PLAY_QURAN_START", 0);

			boolean bQuranPlayed = s_preferences.getBoolean("PLAY_QURAN", true);
			// Translation-only playback takes the recorded length minus the time since it ended.
			// For example, start 0 s, end 120 s and now 150 s gives 120 - 30 = 90 seconds.
			if (!bQuranPlayed)// translation only
			{
				if (play_start > 0) {
					long play_end = s_preferences.getLong("PLAY_QURAN_END", 0);
					if (play_end > 0) {
						long secs = (play_end - play_start) / 1000;
						long diff = (System.currentTimeMillis() - play_end) / 1000;
						mRenderer.play_duration = (float) (secs - diff);
					}
				}
				mRenderer.translation_only = true;
			} else {
				mRenderer.translation_only = false;
				mRenderer.play_duration = 0.0f;
				if (play_start > 0) {
					// Recitation playback takes the whole seconds since start, because the long
					// millisecond difference is divided by 1000 before it becomes a float; 95,500
					// ms gives 95.
					long time_diff = System.currentTimeMillis() - play_start;
					mRenderer.play_duration = time_diff / 1000;
				}
			}
			service_started = s_preferences.getBoolean("QURAN_STARTED", false);
			suraID = s_preferences.getInt("suraID", 1);
			int ayat = s_preferences.getInt("VerseID", 0);
			// Until the service reports it has started, the verse is forced to -1, which is the id
			// that message 202 lets through early.
			ayat = (service_started) ? ayat : -1;

			mRenderer.VerseID = ayat;
			mRenderer.suraID = suraID;
			try {
				Message suraMsg = new Message();
				suraMsg.what = 203;
				suraMsg.obj = (JSONObject) sura_list.getJSONObject(suraID - 1);
				mUpdateHandler.sendMessage(suraMsg);
			} catch (JSONException e2) {
			}
			quran_play_started = true;

			if (!service_started)
				Log.d("quran", "service not started");
			else
				Log.d("quran", "service started");

			// The ayah is rebuilt from the database only while the service runs. Arabic text comes
			// from DatabaseID 1 and the translation from lang_use; both branches post message 202,
			// with an empty translation when no row is found.
			if (service_started) {
				SQLiteDatabase db = mQuranDB.getReadableDB();
				String query = "Select AyahText from quran where DatabaseID='1' and SuraID='" + suraID + "' and VerseID='" + ayat + "'";

				JSONObject item = new JSONObject();
				try {
					item.put("quran", true);
					item.put("SuraID", suraID);
					item.put("AyahID", ayat);

					// For verse 0 the bismillah string is shown, with the translation of sura 1
					// verse 1.
					if (ayat > 0) {
						Cursor cursor = db.rawQuery(query, null);
						if (cursor.moveToFirst()) {
							item.put("AyahText", cursor.getString(cursor.getColumnIndex("AyahText")));
						}
						cursor.close();

						query = "Select AyahText from quran where DatabaseID='" + lang_use + "' and SuraID='" + suraID + "' and VerseID='" + ayat + "'";
						cursor = db.rawQuery(query, null);
						if (cursor.moveToFirst()) {
							item.put("Translation", cursor.getString(cursor.getColumnIndex("AyahText")));

							Message msg1 = new Message();
							msg1.what = 202;
							JSONArray items = new JSONArray();
							items.put(item);
							msg1.obj = (JSONArray) items;
							mUpdateHandler.sendMessage(msg1);
						} else {
							item.put("Translation", "");

							Message msg1 = new Message();
							msg1.what = 202;
							JSONArray items = new JSONArray();
							items.put(item);
							msg1.obj = (JSONArray) items;
							mUpdateHandler.sendMessage(msg1);
						}

						cursor.close();
					} else {
						item.put("AyahText", getResources().getString(R.string.bismillah));
						String query2 = "Select AyahText from quran where DatabaseID='" + lang_use + "' and SuraID='1' and VerseID='1'";

						Cursor cursor = db.rawQuery(query2, null);
						if (cursor.moveToFirst()) {
							item.put("Translation", cursor.getString(cursor.getColumnIndex("AyahText")));

							Message msg2 = new Message();
							msg2.what = 202;
							JSONArray items = new JSONArray();
							items.put(item);
							msg2.obj = (JSONArray) items;
							mUpdateHandler.sendMessage(msg2);
						} else {
							item.put("Translation", "");

							Message msg1 = new Message();
							msg1.what = 202;
							JSONArray items = new JSONArray();
							items.put(item);
							msg1.obj = (JSONArray) items;
							mUpdateHandler.sendMessage(msg1);
						}
						cursor.close();
					}

				} catch (JSONException ex) {
				}

			}
		}
	}

	// data update receiver
	private class DataUpdateReceiver extends BroadcastReceiver {

		/**
		 * Handles QURAN_STOP by closing the screen. PLAY_QURAN and PLAY_TRANSLATION update the
		 * renderer's verse, sura and mode, post a title when needed, and post message 202 with the
		 * ayah looked up in the database.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("QURAN_STOP")) {
				finish();
			} else if (intent.getAction().equals("PLAY_QURAN") || intent.getAction().equals("PLAY_TRANSLATION")) {
				// Missing extras default to sura 1 and verse 0, which shows the bismillah.
				int sura_id = intent.getIntExtra("suraID", 1);
				int AyatID = intent.getIntExtra("VerseID", 0);
				mRenderer.VerseID = AyatID;
				mRenderer.suraID = sura_id;
				boolean bTranslation = false;

				// PLAY_QURAN also resets play_duration to 0; PLAY_TRANSLATION leaves it as it is.
				if (intent.getAction().equals("PLAY_TRANSLATION")) {
					bTranslation = true;
					mRenderer.translation_only = bTranslation;
				} else {
					mRenderer.translation_only = bTranslation;
					mRenderer.play_duration = 0.0f;
				}
				intent.getBooleanExtra("isPaused", false);
				mRenderer.isDelayed = intent.getBooleanExtra("isDelayed", false);

				// Any play broadcast marks the service as started, so message 202 stops dropping
				// ayahs after this point.
				service_started = true;
				// The title is reposted for the first broadcast and whenever the verse is
				// negative; otherwise only when the sura number changes.
				if (!quran_play_started || AyatID < 0) {
					if (sura_id != suraID) {
						suraID = sura_id;
					}
					try {
						Message msg = new Message();
						msg.what = 203;
						msg.obj = (JSONObject) sura_list.getJSONObject(suraID - 1);
						mUpdateHandler.sendMessage(msg);
					} catch (JSONException e2) {
					}
					quran_play_started = true;

				} else {
					if (sura_id != suraID) {
						suraID = sura_id;
						try {
							Message msg = new Message();
							msg.what = 203;
							msg.obj = (JSONObject) sura_list.getJSONObject(suraID - 1);
							mUpdateHandler.sendMessage(msg);
						} catch (JSONException e2) {
						}
					}
				}

				SQLiteDatabase db = mQuranDB.getReadableDB();
				JSONObject item = new JSONObject();
				try {
					item.put("quran", true);
					item.put("SuraID", suraID);
					item.put("AyahID", AyatID);

					// A negative verse shows the auzubillah string, with the translation stored as
					// sura 1 verse 0 in lang_use, or the seek_refuge string if no row exists.
					if (AyatID < 0) {
						item.put("AyahText", getResources().getString(R.string.auzubillah));
						String query = "Select AyahText from quran where DatabaseID='" + lang_use + "' and SuraID='1' and VerseID='0'";
						Cursor cursor = db.rawQuery(query, null);
						if (cursor.moveToFirst()) {
							item.put("Translation", cursor.getString(cursor.getColumnIndex("AyahText")));

							Message msg1 = new Message();
							msg1.what = 202;
							JSONArray items = new JSONArray();
							items.put(item);
							msg1.obj = (JSONArray) items;
							mUpdateHandler.sendMessage(msg1);
						} else {
							item.put("Translation", getResources().getString(R.string.seek_refuge));

							Message msg1 = new Message();
							msg1.what = 202;
							JSONArray items = new JSONArray();
							items.put(item);
							msg1.obj = (JSONArray) items;
							mUpdateHandler.sendMessage(msg1);
						}

						cursor.close();
					} else if (AyatID > 0) {
						String query = "Select AyahText from quran where DatabaseID='1' and SuraID='" + suraID + "' and VerseID='" + AyatID + "'";
						Cursor cursor = db.rawQuery(query, null);
						if (cursor.moveToFirst()) {
							item.put("AyahText", cursor.getString(cursor.getColumnIndex("AyahText")));
						}
						cursor.close();

						query = "Select AyahText from quran where DatabaseID='" + lang_use + "' and SuraID='" + suraID + "' and VerseID='" + AyatID + "'";
						cursor = db.rawQuery(query, null);
						if (cursor.moveToFirst()) {
							item.put("Translation", cursor.getString(cursor.getColumnIndex("AyahText")));

							Message msg1 = new Message();
							msg1.what = 202;
							JSONArray items = new JSONArray();
							items.put(item);
							msg1.obj = (JSONArray) items;
							mUpdateHandler.sendMessage(msg1);
						} else {
							item.put("Translation", "");

							Message msg1 = new Message();
							msg1.what = 202;
							JSONArray items = new JSONArray();
							items.put(item);
							msg1.obj = (JSONArray) items;
							mUpdateHandler.sendMessage(msg1);
						}

						cursor.close();
					} else {
						item.put("AyahText", getResources().getString(R.string.bismillah));
						String query2 = "Select AyahText from quran where DatabaseID='" + lang_use + "' and SuraID='1' and VerseID='1'";

						Cursor cursor2 = db.rawQuery(query2, null);
						if (cursor2.moveToFirst()) {
							item.put("Translation", cursor2.getString(cursor2.getColumnIndex("AyahText")));

							Message msg2 = new Message();
							msg2.what = 202;
							JSONArray items = new JSONArray();
							items.put(item);
							msg2.obj = (JSONArray) items;
							mUpdateHandler.sendMessage(msg2);
						} else {
							item.put("Translation", "");

							Message msg1 = new Message();
							msg1.what = 202;
							JSONArray items = new JSONArray();
							items.put(item);
							msg1.obj = (JSONArray) items;
							mUpdateHandler.sendMessage(msg1);
						}
						cursor2.close();
					}
				} catch (JSONException ex) {
				}
			}
		}
	}

	class AsyncDemo extends AsyncTask<Context, ProgressBar, JSONArray> {

		Boolean cancelTask = true;

		// fetch the quote in background
		protected JSONArray doInBackground(Context... params) {
			// Builds the request from download_svr with the translation id, an eng or bm language
			// flag taken from prefEnglish, and forced_quran=1 once ayah data has been received;
			// JSONfunctions fetches it off the main thread.
			String file_url = download_svr + "apps/getnew_hadith.php?quran=1&translation=" + String.valueOf(lang_use);
			if (prefEnglish)
				file_url += "&lang=eng";
			else
				file_url += "&lang=bm";

			if (forced_quran)
				file_url += "&forced_quran=1";

			Log.d("WS", file_url);
			return JSONfunctions.getJSONfromURL(file_url);

		}

		protected void stopIt() {
			cancelTask = false;
		}

		/**
		 * On the main thread: a first object with a mutiara field is stored as metadata, read
		 * back, decoded with OBase64.decode to UTF-8 text and posted as message 201. Any other
		 * non-empty result turns on forced_quran and is drawn as ayah data through message 202. A
		 * null or empty result changes nothing.
		 */
		protected void onPostExecute(JSONArray result) {

			try {
				if (result != null && result.length() > 0) {
					Message msg;
					if (result.getJSONObject(0).has("mutiara")) {
						mOpenHelper.save_meta_data("mutiara", "hadith", result.getJSONObject(0).getString("mutiara"));
						String hadith = mOpenHelper.get_meta_data("mutiara", "hadith");
						try {
							byte[] data = OBase64.decode(hadith, 0);
							String text = new String(data, "UTF-8");
							msg = new Message();
							msg.what = 201;
							msg.obj = ((String) text);
							mUpdateHandler.sendMessage(msg);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					} else {
						forced_quran = true;
						msg = new Message();
						msg.what = 202;
						msg.obj = (JSONArray) result;
						mUpdateHandler.sendMessage(msg);
					}

				}
			} catch (JSONException e1) {
			}
		}
	}

	/**
	 * Static, so it needs only a Context; it builds an alert dialog from auto_quran_setting and
	 * adds one row for each prayer plus Friday sura rows. Every control writes its preference with
	 * commit as soon as it changes, so there is no save button and cancelling keeps the changes.
	 */
	public static void QuickSetting(final Context context) {
		AlertDialog.Builder builder = (new AlertDialog.Builder(context));
		builder.setTitle("Quran - Auto Play");
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = li.inflate(R.layout.auto_quran_setting, null);
		// The top switch stores QURAN_AUTO_PLAY, off by default.
		boolean bEnabled = pref.getBoolean("QURAN_AUTO_PLAY", false);
		Switch settingSwitch = (Switch) view.findViewById(R.id.audio_notification);
		settingSwitch.setChecked(bEnabled);
		settingSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				final SharedPreferences s_preferences = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor prefs = s_preferences.edit();
				prefs.putBoolean("QURAN_AUTO_PLAY", isChecked);
				prefs.commit();
			}
		});

		LinearLayout ll = (LinearLayout) view.findViewById(R.id.notify_list);
		View convertView = li.inflate(R.layout.quran_autoplay_duration, null);
		View onTimePre = convertView.findViewById(R.id.pre_notify);
		onTimePre.setVisibility(View.GONE);
		final String prayer = "Tahajjud";
		// Each prayer row uses two keys, AutoQuran<name>Duration for the bar value and
		// AutoQuran<name> for its switch, where name is the constant and not the shown label.
		int duration = pref.getInt("AutoQuran" + prayer + "Duration", 25);

		SeekBar seekBar = (SeekBar) convertView.findViewById(R.id.seekBar2);
		seekBar.setProgress(duration);
		TextView preDefined = (TextView) convertView.findViewById(R.id.notify_id);
		preDefined.setText(prayer + " (" + String.valueOf(duration) + ")");

		// The listener is attached after setProgress and setMax, so showing the stored value
		// writes nothing back.
		seekBar.setMax(45);
		seekBar.setTag(convertView);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Values below 10 snap the bar back to 10, and 10 is what gets shown and stored,
				// so the saved duration is never below 10.
				if (progress < 10) {
					seekBar.setProgress(10);
				}

				if (progress < 10)
					progress = 10;

				View view = (View) seekBar.getTag();
				TextView makeEvent = (TextView) view.findViewById(R.id.notify_id);
				makeEvent.setText(prayer + " (" + String.valueOf(progress) + ")");

				SharedPreferences s_preferences = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor prefs = s_preferences.edit();
				prefs.putInt("AutoQuran" + prayer + "Duration", progress);
				prefs.commit();
			}
		});

		final Switch settingSwitch2 = (Switch) convertView.findViewById(R.id.notify);
		bEnabled = pref.getBoolean("AutoQuran" + prayer, false);
		settingSwitch2.setChecked(bEnabled);
		settingSwitch2.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				final SharedPreferences s_preferences = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor prefs = s_preferences.edit();
				prefs.putBoolean("AutoQuran" + prayer, isChecked);
				prefs.commit();
			}
		});
		ll.addView(convertView);

		convertView = li.inflate(R.layout.quran_autoplay_duration, null);
		onTimePre = convertView.findViewById(R.id.pre_notify);
		onTimePre.setVisibility(View.GONE);
		final String prayer2 = "Sahur";
		duration = pref.getInt("AutoQuran" + prayer2 + "Duration", 25);

		seekBar = (SeekBar) convertView.findViewById(R.id.seekBar2);
		seekBar.setProgress(duration);

		preDefined = (TextView) convertView.findViewById(R.id.notify_id);
		// The label reads "Sahoor" but the keys use "Sahur".
		preDefined.setText("Sahoor (" + String.valueOf(duration) + ")");

		seekBar.setMax(45);
		seekBar.setTag(convertView);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (progress < 10) {
					seekBar.setProgress(10);
				}

				if (progress < 10)
					progress = 10;

				View view = (View) seekBar.getTag();
				TextView makeEvent = (TextView) view.findViewById(R.id.notify_id);
				makeEvent.setText("Sahoor (" + String.valueOf(progress) + ")");

				SharedPreferences s_preferences = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor prefs = s_preferences.edit();
				prefs.putInt("AutoQuran" + prayer2 + "Duration", progress);
				prefs.commit();
			}
		});

		final Switch settingSwitch3 = (Switch) convertView.findViewById(R.id.notify);
		bEnabled = pref.getBoolean("AutoQuran" + prayer2, false);
		settingSwitch3.setChecked(bEnabled);
		settingSwitch3.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				final SharedPreferences s_preferences = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor prefs = s_preferences.edit();
				prefs.putBoolean("AutoQuran" + prayer2, isChecked);
				prefs.commit();
			}
		});
		ll.addView(convertView);

		convertView = li.inflate(R.layout.quran_autoplay_duration, null);
		onTimePre = convertView.findViewById(R.id.pre_notify);
		onTimePre.setVisibility(View.GONE);
		// Imsak defaults to 15 with a maximum of 25.
		final String prayer3 = "Imsak";
		duration = pref.getInt("AutoQuran" + prayer3 + "Duration", 15);

		seekBar = (SeekBar) convertView.findViewById(R.id.seekBar2);
		seekBar.setProgress(duration);

		preDefined = (TextView) convertView.findViewById(R.id.notify_id);
		preDefined.setText(prayer3 + " (" + String.valueOf(duration) + ")");

		seekBar.setMax(25);
		seekBar.setTag(convertView);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (progress < 10) {
					seekBar.setProgress(10);
				}

				if (progress < 10)
					progress = 10;

				View view = (View) seekBar.getTag();
				TextView makeEvent = (TextView) view.findViewById(R.id.notify_id);
				makeEvent.setText(prayer3 + " (" + String.valueOf(progress) + ")");

				SharedPreferences s_preferences = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor prefs = s_preferences.edit();
				prefs.putInt("AutoQuran" + prayer3 + "Duration", progress);
				prefs.commit();
			}
		});

		final Switch settingSwitch4 = (Switch) convertView.findViewById(R.id.notify);
		bEnabled = pref.getBoolean("AutoQuran" + prayer3, false);
		settingSwitch4.setChecked(bEnabled);
		settingSwitch4.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				final SharedPreferences s_preferences = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor prefs = s_preferences.edit();
				prefs.putBoolean("AutoQuran" + prayer3, isChecked);
				prefs.commit();
			}
		});
		ll.addView(convertView);

		convertView = li.inflate(R.layout.quran_autoplay_duration, null);
		onTimePre = convertView.findViewById(R.id.pre_notify);
		onTimePre.setVisibility(View.GONE);
		// Syuruk defaults to 25 with a maximum of 15.
		final String prayer4 = "Syuruk";
		duration = pref.getInt("AutoQuran" + prayer4 + "Duration", 25);

		seekBar = (SeekBar) convertView.findViewById(R.id.seekBar2);
		seekBar.setProgress(duration);

		preDefined = (TextView) convertView.findViewById(R.id.notify_id);
		preDefined.setText(prayer4 + " (" + String.valueOf(duration) + ")");

		seekBar.setMax(15);
		seekBar.setTag(convertView);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (progress < 10) {
					seekBar.setProgress(10);
				}

				if (progress < 10)
					progress = 10;

				View view = (View) seekBar.getTag();
				TextView makeEvent = (TextView) view.findViewById(R.id.notify_id);
				makeEvent.setText(prayer4 + " (" + String.valueOf(progress) + ")");

				SharedPreferences s_preferences = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor prefs = s_preferences.edit();
				prefs.putInt("AutoQuran" + prayer4 + "Duration", progress);
				prefs.commit();
			}
		});

		final Switch settingSwitch5 = (Switch) convertView.findViewById(R.id.notify);
		bEnabled = pref.getBoolean("AutoQuran" + prayer4, false);
		settingSwitch5.setChecked(bEnabled);
		settingSwitch5.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				final SharedPreferences s_preferences = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor prefs = s_preferences.edit();
				prefs.putBoolean("AutoQuran" + prayer4, isChecked);
				prefs.commit();
			}
		});
		ll.addView(convertView);

		convertView = li.inflate(R.layout.quran_autoplay_duration, null);
		onTimePre = convertView.findViewById(R.id.pre_notify);
		onTimePre.setVisibility(View.GONE);
		final String prayer6 = "Zohor";
		duration = pref.getInt("AutoQuran" + prayer6 + "Duration", 15);

		seekBar = (SeekBar) convertView.findViewById(R.id.seekBar2);
		seekBar.setProgress(duration);

		preDefined = (TextView) convertView.findViewById(R.id.notify_id);
		// The label reads "Zuhr" while the keys use "Zohor"; likewise Asar shows "Asr" and Isyak
		// shows "Isya'".
		preDefined.setText("Zuhr (" + String.valueOf(duration) + ")");

		seekBar.setMax(45);
		seekBar.setTag(convertView);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (progress < 10) {
					seekBar.setProgress(10);
				}

				if (progress < 10)
					progress = 10;

				View view = (View) seekBar.getTag();
				TextView makeEvent = (TextView) view.findViewById(R.id.notify_id);
				makeEvent.setText("Zuhr (" + String.valueOf(progress) + ")");

				SharedPreferences s_preferences = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor prefs = s_preferences.edit();
				prefs.putInt("AutoQuran" + prayer6 + "Duration", progress);
				prefs.commit();
			}
		});

		final Switch settingSwitch6 = (Switch) convertView.findViewById(R.id.notify);
		bEnabled = pref.getBoolean("AutoQuran" + prayer6, false);
		settingSwitch6.setChecked(bEnabled);
		settingSwitch6.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				final SharedPreferences s_preferences = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor prefs = s_preferences.edit();
				prefs.putBoolean("AutoQuran" + prayer6, isChecked);
				prefs.commit();
			}
		});
		ll.addView(convertView);

		convertView = li.inflate(R.layout.quran_autoplay_duration, null);
		onTimePre = convertView.findViewById(R.id.pre_notify);
		onTimePre.setVisibility(View.GONE);
		final String prayer7 = "Asar";
		duration = pref.getInt("AutoQuran" + prayer7 + "Duration", 15);

		seekBar = (SeekBar) convertView.findViewById(R.id.seekBar2);
		seekBar.setProgress(duration);

		preDefined = (TextView) convertView.findViewById(R.id.notify_id);
		preDefined.setText("Asr (" + String.valueOf(duration) + ")");

		seekBar.setMax(45);
		seekBar.setTag(convertView);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (progress < 10) {
					seekBar.setProgress(10);
				}

				if (progress < 10)
					progress = 10;

				View view = (View) seekBar.getTag();
				TextView makeEvent = (TextView) view.findViewById(R.id.notify_id);
				makeEvent.setText("Asr (" + String.valueOf(progress) + ")");

				SharedPreferences s_preferences = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor prefs = s_preferences.edit();
				prefs.putInt("AutoQuran" + prayer7 + "Duration", progress);
				prefs.commit();
			}
		});

		final Switch settingSwitch7 = (Switch) convertView.findViewById(R.id.notify);
		bEnabled = pref.getBoolean("AutoQuran" + prayer7, false);
		settingSwitch7.setChecked(bEnabled);
		settingSwitch7.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				final SharedPreferences s_preferences = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor prefs = s_preferences.edit();
				prefs.putBoolean("AutoQuran" + prayer7, isChecked);
				prefs.commit();
			}
		});
		ll.addView(convertView);

		convertView = li.inflate(R.layout.quran_autoplay_duration, null);
		onTimePre = convertView.findViewById(R.id.pre_notify);
		onTimePre.setVisibility(View.GONE);
		final String prayer8 = "Maghrib";
		duration = pref.getInt("AutoQuran" + prayer8 + "Duration", 15);

		seekBar = (SeekBar) convertView.findViewById(R.id.seekBar2);
		seekBar.setProgress(duration);

		preDefined = (TextView) convertView.findViewById(R.id.notify_id);
		preDefined.setText(prayer8 + " (" + String.valueOf(duration) + ")");

		seekBar.setMax(45);
		seekBar.setTag(convertView);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (progress < 10) {
					seekBar.setProgress(10);
				}

				if (progress < 10)
					progress = 10;

				View view = (View) seekBar.getTag();
				TextView makeEvent = (TextView) view.findViewById(R.id.notify_id);
				makeEvent.setText(prayer8 + " (" + String.valueOf(progress) + ")");

				SharedPreferences s_preferences = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor prefs = s_preferences.edit();
				prefs.putInt("AutoQuran" + prayer8 + "Duration", progress);
				prefs.commit();
			}
		});

		final Switch settingSwitch8 = (Switch) convertView.findViewById(R.id.notify);
		bEnabled = pref.getBoolean("AutoQuran" + prayer8, false);
		settingSwitch8.setChecked(bEnabled);
		settingSwitch8.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				final SharedPreferences s_preferences = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor prefs = s_preferences.edit();
				prefs.putBoolean("AutoQuran" + prayer8, isChecked);
				prefs.commit();
			}
		});
		ll.addView(convertView);

		convertView = li.inflate(R.layout.quran_autoplay_duration, null);
		onTimePre = convertView.findViewById(R.id.pre_notify);
		onTimePre.setVisibility(View.GONE);
		final String prayer9 = "Isyak";
		duration = pref.getInt("AutoQuran" + prayer9 + "Duration", 15);

		seekBar = (SeekBar) convertView.findViewById(R.id.seekBar2);
		seekBar.setProgress(duration);

		preDefined = (TextView) convertView.findViewById(R.id.notify_id);
		preDefined.setText("Isya' (" + String.valueOf(duration) + ")");

		seekBar.setMax(25);
		seekBar.setTag(convertView);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (progress < 10) {
					seekBar.setProgress(10);
				}

				if (progress < 10)
					progress = 10;

				View view = (View) seekBar.getTag();
				TextView makeEvent = (TextView) view.findViewById(R.id.notify_id);
				makeEvent.setText("Isya' (" + String.valueOf(progress) + ")");

				SharedPreferences s_preferences = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor prefs = s_preferences.edit();
				prefs.putInt("AutoQuran" + prayer9 + "Duration", progress);
				prefs.commit();
			}
		});

		final Switch settingSwitch9 = (Switch) convertView.findViewById(R.id.notify);
		bEnabled = pref.getBoolean("AutoQuran" + prayer9, false);
		settingSwitch9.setChecked(bEnabled);
		settingSwitch9.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				final SharedPreferences s_preferences = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor prefs = s_preferences.edit();
				prefs.putBoolean("AutoQuran" + prayer9, isChecked);
				prefs.commit();
			}
		});
		ll.addView(convertView);

		convertView = li.inflate(R.layout.quran_autoplay_duration, null);
		onTimePre = convertView.findViewById(R.id.pre_notify);
		onTimePre.setVisibility(View.GONE);
		// Jumaat defaults to 20 with a maximum of 45.
		final String prayer10 = "Jumaat";
		duration = pref.getInt("AutoQuran" + prayer10 + "Duration", 20);

		seekBar = (SeekBar) convertView.findViewById(R.id.seekBar2);
		seekBar.setProgress(duration);

		preDefined = (TextView) convertView.findViewById(R.id.notify_id);
		preDefined.setText("Jumaat (" + String.valueOf(duration) + ")");

		seekBar.setMax(45);
		seekBar.setTag(convertView);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (progress < 10) {
					seekBar.setProgress(10);
				}

				if (progress < 10)
					progress = 10;

				View view = (View) seekBar.getTag();
				TextView makeEvent = (TextView) view.findViewById(R.id.notify_id);
				makeEvent.setText("Jumaat (" + String.valueOf(progress) + ")");

				SharedPreferences s_preferences = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor prefs = s_preferences.edit();
				prefs.putInt("AutoQuran" + prayer10 + "Duration", progress);
				prefs.commit();
			}
		});

		final Switch settingSwitch10 = (Switch) convertView.findViewById(R.id.notify);
		bEnabled = pref.getBoolean("AutoQuran" + prayer10, false);
		settingSwitch10.setChecked(bEnabled);
		settingSwitch10.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				final SharedPreferences s_preferences = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor prefs = s_preferences.edit();
				prefs.putBoolean("AutoQuran" + prayer10, isChecked);
				prefs.commit();
			}
		});
		ll.addView(convertView);

		// friday specific sura
		convertView = li.inflate(R.layout.auto_quran_setting, null);

		TextView desc = (TextView) convertView.findViewById(R.id.auto_play_desc);
		desc.setText("Play specific sura on Friday.");

		// The Friday switch stores QURAN_AUTO_PLAY_FRIDAY; the two rows after it choose which sura
		// plays.
		bEnabled = pref.getBoolean("QURAN_AUTO_PLAY_FRIDAY", false);
		settingSwitch = (Switch) convertView.findViewById(R.id.audio_notification);
		settingSwitch.setChecked(bEnabled);
		settingSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				final SharedPreferences s_preferences = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor prefs = s_preferences.edit();
				prefs.putBoolean("QURAN_AUTO_PLAY_FRIDAY", isChecked);
				prefs.commit();
			}
		});

		ll.addView(convertView);

		convertView = li.inflate(R.layout.auto_quran_specific_sura, null);
		// The Friday sura row stores an enabled flag under key1 and the sura number under key2,
		// default 67.
		final String key1 = "AutoQuranJummaatSuraEnabled";
		final String key2 = "AutoQuranJummaatSura";

		Switch settingSwitch11 = (Switch) convertView.findViewById(R.id.notify_enabled);
		boolean enabled = pref.getBoolean(key1, false);
		settingSwitch11.setChecked(enabled);
		settingSwitch11.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				final SharedPreferences s_preferences = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor prefs = s_preferences.edit();
				prefs.putBoolean(key1, isChecked);
				prefs.commit();
			}
		});

		TextView cityName = (TextView) convertView.findViewById(R.id.notify_id);
		cityName.setText("Jummaah");

		final EditText sura = (EditText) convertView.findViewById(R.id.notify);
		int specific_sura = pref.getInt(key2, 67);
		sura.setText(String.valueOf(specific_sura));
		sura.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {

				// The typed number is saved only when the field loses focus. Text that is not an
				// integer throws inside the try and leaves the stored value unchanged; any integer
				// is stored as typed.
				if (!hasFocus) {
					// save when the EditText loses focus
					EditText et = (EditText) v;

					try {
						int suraNumber = Integer.valueOf(et.getText().toString());
						SharedPreferences s_preferences = PreferenceManager.getDefaultSharedPreferences(context);
						SharedPreferences.Editor prefs = s_preferences.edit();
						prefs.putInt(key2, suraNumber);
						prefs.commit();
					} catch (Exception ex) {
					}
				}
			}
		});
		ll.addView(convertView);

		convertView = li.inflate(R.layout.auto_quran_specific_sura, null);
		// The Tahajjud sura row works the same way with its own keys, default sura 36.
		final String key3 = "AutoQuranJummaatTahajjudSuraEnabled";
		final String key4 = "AutoQuranJummaatTahajjudSura";

		TextView nama = (TextView) convertView.findViewById(R.id.notify_id);
		nama.setText("Tahajjud");

		boolean bChecked = pref.getBoolean(key3, false);
		Switch settingSwitch12 = (Switch) convertView.findViewById(R.id.notify_enabled);
		settingSwitch12.setChecked(bChecked);
		settingSwitch12.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				final SharedPreferences s_preferences = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor prefs = s_preferences.edit();
				prefs.putBoolean(key3, isChecked);
				prefs.commit();
			}
		});

		final EditText surat = (EditText) convertView.findViewById(R.id.notify);
		int surat_sura = pref.getInt(key4, 36);
		surat.setText(String.valueOf(surat_sura));
		surat.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {

				if (!hasFocus) {
					// save when the EditText loses focus
					EditText et = (EditText) v;

					try {
						int suraNumber = Integer.valueOf(et.getText().toString());
						SharedPreferences s_preferences = PreferenceManager.getDefaultSharedPreferences(context);
						SharedPreferences.Editor prefs = s_preferences.edit();
						prefs.putInt(key4, suraNumber);
						prefs.commit();
					} catch (Exception ex) {
					}
				}
			}
		});
		ll.addView(convertView);

		builder.setView(view);
		AlertDialog dialog = builder.create();
		// The dialog is anchored to the top-left corner of the screen.
		dialog.getWindow().getAttributes().gravity = Gravity.TOP | Gravity.LEFT;
		dialog.setOnKeyListener(keyListener);
		dialog.show();
	}

	// closes the dialog on back key
	private static DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
		// Dismisses the dialog on the back key but returns false, so the key event also continues
		// through default handling.
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

			if (keyCode == KeyEvent.KEYCODE_BACK) {
				dialog.dismiss();
			}
			return false;
		}
	};

	/**
	 * The body is empty, so the calls from onCreate and RefreshHandler have no effect in this
	 * class.
	 */
	public void updateUI() {
	}

}
