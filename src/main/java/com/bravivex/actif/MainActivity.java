/*
 * Runs the home screen of a prayer-time and venue app. onCreate sets up the Firebase push token,
 * seeds first-run preferences, starts the permission chain, works out the login and activation
 * state, draws the prayer-label image and then calls setLoginState, which builds the layout and
 * the MyCafeFront object that most later code relies on. Later events arrive in two switches:
 * onActivityResult, keyed by request code, and activity_handleMessage, keyed by message code.
 * Several of these share state: lview holds the row being edited, userid and login_ok hold the
 * account, mCurrentPhotoPath holds the camera target, and the static settings holds the
 * preferences. Background images move from a pick or camera result to handleImage, then to a
 * GPUImageView, then through a delayed save, and end in message 5000.
 */
package com.bravivex.actif;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.JSONfunctions;
import com.bravivex.lib.OBase64;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.TextureObject;
import com.ixremex.lib.GPUImageFilterTools;
import com.ixremex.lib.ActivityGallery;
import com.ixremex.lib.BookmarkActivity;
import com.ixremex.lib.CheckinFragment;
import com.ixremex.lib.CompassActivity;
import com.ixremex.lib.CoreActivity;
import com.ixremex.lib.CreateNewEventActivity;
import com.ixremex.lib.CropResizeActivity;
import com.ixremex.lib.EWalletActivity;
import com.ixremex.lib.FindActivity;
import com.ixremex.lib.GLClockDesign;
import com.ixremex.lib.GetMenu;
import com.ixremex.lib.HijriCalendarActivity;
import com.ixremex.lib.LoginProcedure;
import com.ixremex.lib.MyProfileActivity;
import com.ixremex.lib.NearbyCafeActivity;
import com.ixremex.lib.NewEventActivity;
import com.ixremex.lib.NewQiblatDirection;
import com.ixremex.lib.NotificationActivity;
import com.ixremex.lib.QuranicSuraListActivity;
import com.ixremex.lib.VenueDetailActivity;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity also acts as the NFC reader callback and as the listener for IsoDepTransceiver
 * results. mUpdateHandler, mCurrentLocation, actionBar and stopLocationUpdates are not declared
 * here, so they come from CoreActivity. Every field that touches myCafeFront assumes setLoginState
 * has already run.
 */
public class MainActivity extends CoreActivity
        implements NavigationView.OnNavigationItemSelectedListener, IsoDepTransceiver.OnMessageReceived, NfcAdapter.ReaderCallback {

    /**
     * These codes go to startActivityForResult and come back in onActivityResult. They share
     * numbers with the permission codes below, but the two sets never meet, because permission
     * results arrive in onRequestPermissionsResult instead.
     */
    private static final int REQUEST_PICK_IMAGE = 1;
    private static final int REQUEST_PICK_CAMERA = 2;
    private static final int REQUEST_PICK_CROP_IMAGE = 3;

    /**
     * These codes are passed to requestPermissions. onRequestPermissionsResult chains them in the
     * order location, then storage, then camera, and each grant asks for the next permission that
     * is missing.
     */
    private static final int REQUEST_CODE_LOCATION = 2;
    private static final int REQUEST_CODE_EXTERNAL_STORAGE = 3;
    private static final int REQUEST_CODE_EXTERNAL_CAMERA = 4;

    /**
     * This preference key is read by getRegistrationId together with PROPERTY_APP_VERSION, so a
     * stored id only counts if it was saved under the current versionCode.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * This server root is passed to both LoginProcedure and MyCafeFront, so the login flow and the
     * venue front talk to the same host.
     */
    private static final String nearby_svr = "https://www.server.example/";
    private static final String TAG = "WAKTU_SOLAT";

    private SwipeRefreshLayout swipeContainer;
    private FloatingActionButton fab;

    /**
     * These are static, so every instance shares them. Several methods reassign settings to the
     * default preferences again before use, and every block that writes calls edit() afresh before
     * putting values into editor.
     */
    static SharedPreferences settings;
    static SharedPreferences.Editor editor;
    static String deviceId;
    static String sharedPrefDbName = "SOLAT";

    private static int UNIQUE_FRAGMENT_GROUP_ID = 1300;

    /**
     * lview holds the view being edited. Handler cases 300, 302, 303, 402, 403 and 700 set it
     * before opening a dialog or a picker. The dialog listener, result codes 150, 160 and 161, and
     * case 701 read its tag later. For cases 302, 303, 402, 403 and 700 the tag is the row's
     * JSONObject. For case 300 the tag is the row view, and that view's tag holds the JSONObject.
     */
    private View lview;
    private View active_ll;

    /**
     * These are filled only when the floating button opens the login form. Handler cases 44 to 46
     * dereference rl and login_view, and case 44 also uses loginbut and mPasswordView, so those
     * cases expect that form to have been shown first.
     */
    private View login_view;
    private EditText mPasswordView;
    private Button loginbut;
    private LoginProcedure loginProcedure;
    private LinearLayout rl;

    boolean bloading = false;
    private String userid = "";
    private String solat_svr = "https://www.server.example/";

    private LinearLayout ll_home;
    private LinearLayout ll_news;
    private LinearLayout ll_nearby;
    private LinearLayout ll_myvenue;
    private Location mLocation = null;

    private boolean login_ok;
    /**
     * This starts from mOpenHelper.isActivate() in onCreate and is then changed by the random draw
     * and the login check. onResume reads it to decide whether the session counter is reset.
     */
    private boolean isNotActivate = true;
    private String old_userid;
    /**
     * This remembers the bottom tile tapped last. It is only compared and reassigned, and it
     * always ends up pointing at the tile that was clicked.
     */
    private LinearLayout curll = null;

    /**
     * This stays null until setLoginState creates it. onPause, onResume and onLocationChanged
     * check it for null, but most other paths dereference it directly.
     */
    private MyCafeFront myCafeFront = null;
    private DatabaseHandler mOpenHelper;
    private GPUImageView mGPUImageView;

    /**
     * The receiver is created lazily in onResume, registered for six actions there, and
     * unregistered in onPause. The same instance is reused on every resume.
     */
    private DataUpdateReceiver dataUpdateReceiver = null;

    private final String PENDING_ACTION_BUNDLE_KEY = "bravivex.waktusolat.com:PendingAction";
    private boolean do_once = false;
    private boolean brated = false;
    private boolean auto_nearby_venue = true;
    /**
     * This debounces saves. Each call to sleep drops the pending message and queues a new one, so
     * saveImage runs only once, 2000 ms after the last image was loaded into the GPU view.
     */
    private SavingHandler mSavingHandler = new SavingHandler();
    /**
     * This is set when case 805 starts filtering a background and cleared in case 5000 once the
     * filtered file is stored. While it is true, repeated 805 messages are ignored.
     */
    private boolean backgnd_adjusting = false;
    private boolean ImsakEnabled = true;
    Vibrator vb = null;
    boolean prefAutoRingerSilent = true;

    /**
     * The Edit Menu dialog from case 300 uses this listener for both its Yes and No buttons, so
     * only the positive button does anything. It copies the edited fields into the row's JSON
     * under *_temp keys and asks MyCafeFront to run server action 47 with that row.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                View ll = (View) lview.getTag();
                JSONObject jobj = (JSONObject) ll.getTag();
                EditText menu_name = (EditText) lview.findViewById(R.id.menu_name);
                // An empty menu name leaves the JSON untouched and makes no server call.
                if (menu_name.getText().toString().length() > 0) {
                    try {
                        jobj.put("menu_name_temp", menu_name.getText().toString());
                        jobj.put("share", 1);
                        jobj.put("menu_desc_temp", ((EditText) lview.findViewById(R.id.menu_desc_id)).getText().toString());
                        jobj.put("sub_category_temp", ((EditText) lview.findViewById(R.id.sub_category)).getText().toString());
                        // The price must parse as a double. For example "4.50" is stored as 4.5,
                        // while "" or "abc" throws NumberFormatException. The exception is caught
                        // silently after the name, description and sub-category have already been
                        // written, so no server call is made.
                        jobj.put("price_unit_temp", Double.valueOf(((EditText) lview.findViewById(R.id.price_unit)).getText().toString()));

                        RadioGroup myRadioGroup = (RadioGroup) lview.findViewById(R.id.myRadioGroup);
                        // Any button other than food_id counts as DRINK, including the case where
                        // nothing is checked.
                        if (myRadioGroup.getCheckedRadioButtonId() == R.id.food_id)
                            jobj.put("menu_type_temp", "FOOD");
                        else
                            jobj.put("menu_type_temp", "DRINK");

                        // do_svr_action returns false when MyCafeFront is still busy with an
                        // earlier request, so the user sees "process busy!" and the edit is not
                        // sent.
                        if (!myCafeFront.do_svr_action(47, ll, null, true))
                            showMsg("process busy!");
                        else
                            showMsg("Wait...");
                    } catch (JSONException | NumberFormatException ex) {
                    }
                }
            }
        }
    };

    /**
     * The camera app may run while this activity is destroyed. Saving the target path lets
     * onCreate restore it, so the REQUEST_PICK_CAMERA result can still find the photo file.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
    }

    /**
     * The order matters here. State is restored, the push token and device id are recorded,
     * permissions are requested, preferences are seeded, the login and activation state is
     * resolved, the label image is drawn, and setLoginState comes last because it builds the views
     * and myCafeFront.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This restores the camera output path saved in onSaveInstanceState, so a camera result
        // delivered after recreation still points at the right file.
        if (savedInstanceState != null)
            mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation(0);
        }

        vb = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        FirebaseApp.initializeApp(this);
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);

        mOpenHelper = SolatApplication.getHelper(this);

        mOpenHelper.updateActivateOk("YES");

        // The token arrives asynchronously. On success it is stored in metadata as token/value,
        // and token/update is marked "ok". On failure the previous stored value is left as it is
        // and only a warning is logged.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        String token = task.getResult();
                        Log.d(TAG, "new method: token received");
                        DatabaseHandler db = BravivexApplication.getHelper(MainActivity.this);

                        db.save_meta_data("token", "value", token);
                        db.save_meta_data("token", "update", "ok");
                    }
                });

        // This local variable shadows the static deviceId field. The id is written to metadata
        // only when device/unique is still empty, so the first value recorded is the one that is
        // kept.
        String deviceId = BravivexApplication.getDeviceId(MainActivity.this);
        String _uniqueID = mOpenHelper.get_meta_data("device", "unique");
        if (_uniqueID.length() == 0)
            mOpenHelper.save_meta_data("device", "unique", deviceId);

        Log.d("deviceid", deviceId);
        isNotActivate = mOpenHelper.isActivate();

        settings = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);

        // From API 23 on, location is requested first. Camera is asked for here only when location
        // is already granted. Otherwise onRequestPermissionsResult continues the chain after the
        // user answers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.e("WS", "SDK_INT >= 23");
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.i("WS", "ACCESS_FINE_LOCATION NOT GRANTED");
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_LOCATION);
            } else {
                Log.i("WS", "ACCESS_FINE_LOCATION GRANTED");
                if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_EXTERNAL_CAMERA);
                } else {
                    Log.i("WS", "ACCESS_FINE_LOCATION GRANTED");
                }
            }
        }

        // TIMES_RUN counts launches and is capped at 100. On a fresh install it goes from 0 to 1,
        // the value is below 2, and the defaults below are written exactly once.
        int mytimes = settings.getInt("TIMES_RUN", 0);
        prefAutoRingerSilent = settings.getBoolean("prefAutoRingerSilent", true);

        Log.d("WW", "daylight=" + settings.getString("daylight", "0"));
        Log.d("WW", "Juristic=" + settings.getString("Juristic", "1.0"));

        mytimes++;
        if (mytimes > 100) mytimes = 100;

        editor = settings.edit();
        editor.putInt("TIMES_RUN", mytimes);

        // These first-run defaults are stored as strings because the settings screens read them as
        // string preferences. ImsakEnabled is seeded false here, so the Subuh clamp below does not
        // run on the first launch.
        if (mytimes < 2) {
            editor.putString("TAHAJUDTIME2", "60");
            editor.putString("TAHAJUDTIME3", "45");
            editor.putString("powerpercent", "55");

            editor.putString("PreImsakDuration", "10");
            editor.putBoolean("ImsakEnabled", false);
            editor.putString("PreSubuhDuration", "10");
            editor.putString("PreZohorDuration", "10");
            editor.putString("PreJumaatDuration", "30");
            editor.putString("PreAsarDuration", "10");
            editor.putString("PreMaghribDuration", "10");
            editor.putString("PreIsyakDuration", "10");

            editor.putString("prefAutoRingerSilentMinuteSubuh", "25");
            editor.putString("prefAutoRingerSilentMinuteZohor", "25");
            editor.putString("prefAutoRingerSilentMinuteAsar", "25");
            editor.putString("prefAutoRingerSilentMinuteMaghrib", "25");
            editor.putString("prefAutoRingerSilentMinuteIsyak", "25");
            editor.putString("prefAutoRingerSilentMinuteJumaat", "60");

        }
        editor.commit();

        // When Imsak is enabled, PreSubuhDuration is limited to 9 minutes. For example a stored
        // "10" becomes "9". The stored value must be an integer string, or Integer.valueOf throws
        // during onCreate.
        ImsakEnabled = settings.getBoolean("ImsakEnabled", true);
        if (ImsakEnabled) {
            int subuh_duration = Integer.valueOf(settings.getString("PreSubuhDuration", "9"));
            if (subuh_duration > 9) {
                editor = settings.edit();
                editor.putString("PreSubuhDuration", "9");
                editor.commit();
            }
        }
        float point_val = settings.getFloat("point_val", (float) 0.0);
        brated = settings.getBoolean("RATED", false);
        auto_nearby_venue = true;

        // The user id is looked up in metadata first. If it is missing, user_id_section names the
        // preference key that holds the id (default user_id_1), and the value found there is
        // copied back into metadata. If neither source has an id, the session counts as logged
        // out.
        login_ok = settings.getBoolean("LOGIN_OK", false);

        Log.d("actif", "0. startup userid:" + userid);
        if (login_ok) {
            userid = mOpenHelper.get_meta_data("profile", "user_id");
            Log.d("actif", "1. startup userid:" + userid);
            if (userid.length() == 0) {
                String section = settings.getString("user_id_section", "user_id_1");
                userid = settings.getString(section, "");
                Log.d("actif", "3. startup userid:" + userid);
                mOpenHelper.save_meta_data("profile", "user_id", userid);
            }

            if (userid.length() == 0) login_ok = false;

        }
        Log.d("actif", "4. startup userid:" + userid);

        // These values are defaults. When the activation branch below runs, rand, rspan and allow
        // are all recomputed.
        Random r = new Random();
        int rspan = 14;
        int low = 1;
        int rand = r.nextInt(rspan);
        int allow;

        // With span = 500 - point_val, allow grows in steps of 30 points. rand is drawn from 1 to
        // allow, and the activation flag clears when rand lands within one of the midpoint (allow
        // + 1) / 2. For example, point_val 0 gives span 500, allow 17 and midpoint 9, so a draw of
        // 8, 9 or 10 clears it, 3 chances in 17. point_val 475 gives span 25, allow 1, rand 1 and
        // midpoint 1, so it always clears.
        if (isNotActivate) {
            // the fewer points are missing to 500, the smaller the draw range
            float span = 500 - point_val;

            allow = span < 30 ? 1 : 14;
            if (span >= 30 && span < 60) allow = 2;
            if (span >= 60 && span < 90) allow = 3;
            if (span >= 90 && span < 120) allow = 4;
            if (span >= 120 && span < 150) allow = 5;
            if (span >= 150 && span < 180) allow = 6;
            if (span >= 180 && span < 210) allow = 7;
            if (span >= 240 && span < 270) allow = 9;
            if (span >= 270 && span < 300) allow = 10;
            if (span >= 300 && span < 330) allow = 11;
            if (span >= 330 && span < 360) allow = 12;
            if (span >= 360 && span < 390) allow = 13;
            if (span >= 390 && span < 420) allow = 14;
            if (span >= 420 && span < 450) allow = 15;
            if (span >= 450 && span < 480) allow = 16;
            if (span >= 480 && span < 510) allow = 17;

            rand = r.nextInt(allow) + low;
            rspan = (allow + 1) / 2;

            if (isNotActivate) {
                if (rand == rspan - 1 || rand == rspan || rand == rspan + 1) {
                    isNotActivate = false;
                }
            }
            // Reaching 500 points clears the flag no matter what was drawn.
            if (point_val >= 500) isNotActivate = false;
        }

        // A logged-out user is always treated as not activated, whatever the draw gave.
        if (!login_ok) isNotActivate = true;


        if (userid.equals("1"))
            loadRewardedVideoAd(true);
        else
            loadRewardedVideoAd(false);

        mCurrentLocation = null;

        // The image is generated before setLoginState replaces the content view. That way the
        // layout parameters saved to metadata exist before any view that might read them is
        // created.
        generate_imp_image();
        setLoginState();

    }

    /**
     * The platform calls this off the UI thread for each tag it discovers. The ISO-DEP exchange
     * runs on a new thread, and its results come back through onMessage or onError.
     */
    @Override
    public void onTagDiscovered(Tag tag) {
        IsoDep isoDep = IsoDep.get(tag);
        IsoDepTransceiver transceiver = new IsoDepTransceiver(isoDep, this);
        new Thread(transceiver).start();

    }

    @Override
    public void onMessage(final byte[] message) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String msg = new String(message);
                Log.d("APDU", msg);
            }
        });

    }

    @Override
    public void onError(Exception exception) {
        onMessage(exception.getMessage().getBytes());
    }

    /**
     * The result is a random 36-character UUID followed by "-2000", so each call gives a new
     * 41-character value.
     */
    public static String generateUniqueID() {
        UUID id = UUID.randomUUID();
        return id.toString() + "-2000";
    }

    /**
     * The translation is looked up by the key itself, and the key is returned unchanged when the
     * table is null or has no such entry. For example, with {"Subuh":"Fajr"}, "Subuh" gives "Fajr"
     * and "Asar" gives "Asar".
     */
    public String get_language(JSONObject jlang, String WaktuTimeStr, boolean english) {
        String val;

        if (jlang == null) return WaktuTimeStr;

        if (jlang.has(WaktuTimeStr)) val = jlang.optString(WaktuTimeStr);
        else return WaktuTimeStr;

        return val;
    }

    /**
     * The translated, upper-cased caption is drawn at xoffset, with its baseline at yoffset plus
     * the text's bottom and height. The method returns x, y, w, h and size, where h includes 10 px
     * of padding so the caller can stack the next label. A fontsize of 0 makes it search for a
     * size that fits. Any other value is used as it is, without the width limit.
     */
    JSONObject draw_solat_type(String solattype, JSONObject jlang, Canvas newcanvas, Paint paint, int yoffset, int fontsize, int xoffset) {
        int xpos = 0;
        int fsize = fontsize;

        String caption = get_language(jlang, solattype, true).toUpperCase();

        Rect bounds = new Rect();
        // The search counts down from 100 and keeps the first size whose right edge (left + width)
        // is under 200 px. If no size from 100 to 1 fits, fsize stays 0 and the last size tried is
        // left on the paint.
        if (fsize == 0) {
            for (int i = 100; i > 0; i--) {
                paint.setTextSize(i);
                paint.getTextBounds(caption, 0, caption.length(), bounds);
                xpos = bounds.left + bounds.width();
                if (xpos < 200) {
                    fsize = i;
                    break;
                }
            }
        } else {
            paint.setTextSize(fsize);
            paint.getTextBounds(caption, 0, caption.length(), bounds);
        }

        // The y position for drawText is a baseline. Adding bounds.bottom and bounds.height moves
        // the glyphs below yoffset, so each label's top sits near its slot position.
        newcanvas.drawText(caption, xoffset, yoffset + bounds.bottom + bounds.height(), paint);

        JSONObject param = new JSONObject();
        int vs = bounds.bottom + bounds.height() + 10;
        int hs = bounds.left + bounds.width();
        try {
            param.put("x", xoffset);
            param.put("y", yoffset);
            param.put("h", vs);
            param.put("w", hs);
            param.put("size", fsize);
            Log.i(solattype, param.toString());
        } catch (JSONException ex) {

        }

        return param;
    }

    /**
     * The imp_images drawable is copied into a mutable ARGB_8888 bitmap, and ten prayer labels in
     * the current language are drawn down a column at x = 405. Each label's position and size go
     * into a JSON object that is saved as language/draw_param. If the external directory exists,
     * the bitmap is also written there as imp_images.png.
     */
    void generate_imp_image() {
        MainActivity.settings = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        String lang_file = MainActivity.this.settings.getString("language", "english");
        JSONObject jlang = mOpenHelper.get_language(lang_file);

        int resID = getResources().getIdentifier("drawable/imp_images", null, getPackageName());
        Bitmap mutableBitmap = BitmapFactory.decodeResource(getResources(), resID).copy(Bitmap.Config.ARGB_8888, true);
        if (mutableBitmap == null) return;

        Paint textPaint = null;
        Canvas newcanvas = new Canvas(mutableBitmap);
        textPaint = new Paint();
        Rect bounds = new Rect();

        Typeface tf = Typeface.createFromAsset(getResources().getAssets(), "Fonts/impact.ttf");
        textPaint.setTypeface(tf);

        // One font size is chosen for every label: the largest size from 160 down whose right edge
        // for "TAHAJJUD" is under 270 px. Each label is then drawn at that size without being
        // fitted on its own.
        int fsize = 0;
        for (int i = 160; i > 0; i--) {
            textPaint.setTextSize(i);
            textPaint.getTextBounds("TAHAJJUD", 0, "TAHAJJUD".length(), bounds);
            if (bounds.left + bounds.width() < 270) {
                fsize = i;
                break;
            }
        }

        JSONObject jparam = new JSONObject();
        int xpos = 405;
        int ypos = 0;

        JSONObject param;
        String solattype;
        textPaint.setColor(Color.rgb(255, 255, 255));

        try {
            solattype = "Tahajjud";
            // Each following label starts at the previous y plus the returned h plus 10. For
            // example, a first label with h = 80 puts the second one at y = 90.
            param = draw_solat_type(solattype, jlang, newcanvas, textPaint, ypos, fsize, xpos);
            ypos = ypos + param.optInt("h") + 10;
            jparam.put("tahajud", param);

            solattype = "Sahur";
            param = draw_solat_type(solattype, jlang, newcanvas, textPaint, ypos, fsize, xpos);
            ypos = ypos + param.optInt("h") + 10;
            jparam.put("sahur", param);

            solattype = "Imsak";
            param = draw_solat_type(solattype, jlang, newcanvas, textPaint, ypos, fsize, xpos);
            ypos = ypos + param.optInt("h") + 10;
            jparam.put("imsak", param);

            solattype = "Subuh";
            param = draw_solat_type(solattype, jlang, newcanvas, textPaint, ypos, fsize, xpos);
            ypos = ypos + param.optInt("h") + 10;
            jparam.put("fajr", param);

            solattype = "Syuruk";
            param = draw_solat_type(solattype, jlang, newcanvas, textPaint, ypos, fsize, xpos);
            ypos = ypos + param.optInt("h") + 10;
            jparam.put("syuruk", param);

            solattype = "Dhuha";
            param = draw_solat_type(solattype, jlang, newcanvas, textPaint, ypos, fsize, xpos);
            ypos = ypos + param.optInt("h") + 10;
            jparam.put("dhuha", param);

            // Calendar.DAY_OF_WEEK 6 is Friday. On Fridays the midday slot shows "Jumaat" but is
            // still stored under the "zohor" key, so the image depends on the day it is generated.
            Calendar c = Calendar.getInstance();
            int dayofweek = c.get(Calendar.DAY_OF_WEEK);
            if (dayofweek == 6)
                solattype = "Jumaat";
            else
                solattype = "Zohor";

            param = draw_solat_type(solattype, jlang, newcanvas, textPaint, ypos, fsize, xpos);
            ypos = ypos + param.optInt("h") + 10;
            jparam.put("zohor", param);

            solattype = "Asar";
            param = draw_solat_type(solattype, jlang, newcanvas, textPaint, ypos, fsize, xpos);
            ypos = ypos + param.optInt("h") + 10;
            jparam.put("asar", param);

            solattype = "Maghrib";
            param = draw_solat_type(solattype, jlang, newcanvas, textPaint, ypos, fsize, xpos);
            ypos = ypos + param.optInt("h") + 10;
            jparam.put("maghrib", param);

            solattype = "Isyak";
            param = draw_solat_type(solattype, jlang, newcanvas, textPaint, ypos, fsize, xpos);
            jparam.put("isyak", param);

        } catch (JSONException ex) {

        }

        // This is saved even if a JSONException stopped the drawing partway, in which case the
        // stored JSON holds only the slots filled before the error.
        mOpenHelper.save_meta_data("language", "draw_param", jparam.toString());

        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            Log.d("packagename", info.packageName);

            // The PNG is written only when the path from get_external_path already exists.
            // Otherwise the method returns after saving the parameters.
            File dir = BravivexApplication.get_external_path();

            if (!dir.exists())
                return;

            dir = BravivexApplication.get_external_path();

            if (!dir.exists()) {
                if (!dir.exists()) {
                    dir.mkdir();
                }
            }

            Log.d("packagename", dir.getAbsolutePath());
            File myfile = new File(dir, "imp_images.png");

            try {
                FileOutputStream out = new FileOutputStream(myfile);
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                mutableBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
            } catch (IOException ex) {
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

    }

    /**
     * For each signing certificate of the package, a SHA digest (the "SHA" algorithm name maps to
     * SHA-1) is computed, Base64-encoded with OBase64 and printed to stdout and logcat. A missing
     * package or a missing algorithm is swallowed.
     */
    private void facebookHashKey() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String sign = OBase64.encodeToString(md.digest(), Base64.DEFAULT);
                System.out.println("Print the hashKey for Facebook :"
                        + sign);
                Log.d(
                        "KeyHash:",
                        OBase64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException ex) {
        } catch (NoSuchAlgorithmException ex) {
        }
    }

    /**
     * Builds the whole main layout and its listeners. It must run before any handler case, result
     * code or lifecycle call that touches swipeContainer, fab or myCafeFront.
     */
    void setLoginState() {
        setContentView(R.layout.activity_main);

        // The login layer starts hidden. Handler cases 16, 20, 20004, 31 and 61 make it visible
        // again once the front has loaded.
        findViewById(R.id.login_layer).setVisibility(View.GONE);

        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        // A pull-to-refresh only resets MyCafeFront's paging fields. fetchTimelineAsync also stops
        // the spinner right away.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchTimelineAsync(0);
            }
        });
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        facebookHashKey();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setElevation(0);
        }

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.hide();

        findViewById(R.id.fragment_scroll_id).setVisibility(View.GONE);
        findViewById(R.id.event_list_buttons33).setVisibility(View.GONE);

        // When MyCafeFront is logged in, tapping the button reloads through server action 20004
        // and shows the header spinner. Otherwise it inflates the login form into login_layer and
        // wires up its buttons. Either way the button is hidden after the tap.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutInflater inflater;

                if (myCafeFront.login_ok) {
                    myCafeFront.proceed = true;
                    myCafeFront.TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
                    myCafeFront.do_svr_action(20004, null, null, true);
                    view.setVisibility(View.GONE);
                    return;
                }

                inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                login_view = inflater.inflate(R.layout.activity_login, null);

                rl = (LinearLayout) findViewById(R.id.login_layer);
                rl.addView(login_view);

                view.setVisibility(View.GONE);

                // The login helper gets the shared handler, so its results come back through the
                // message switch in activity_handleMessage.
                loginProcedure = new LoginProcedure(MainActivity.this, nearby_svr, "cafe");
                loginProcedure.mHandler = mUpdateHandler;

                loginbut = (Button) login_view.findViewById(R.id.sign_in_button);
                loginbut.setTag(login_view);
                loginbut.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The button stays disabled until case 44 reports a failure and enables it
                        // again, which stops the same sign-in being sent twice.
                        loginbut.setEnabled(false);

                        // Both fields are found through the activity's whole view tree, and the
                        // password field is kept so case 44 can hide the keyboard from it.
                        EditText mUserNameView = (EditText) findViewById(R.id.email);
                        EditText mPasswordView = (EditText) findViewById(R.id.password);

                        MainActivity.this.mPasswordView = mPasswordView;

                        // The button's tag is the inflated login view. It is used here to swap the
                        // form for the status indicator while validate_identity runs.
                        View view_ID = (View) v.getTag();
                        view_ID.findViewById(R.id.login_status).setVisibility(View.VISIBLE);
                        view_ID.findViewById(R.id.login_form).setVisibility(View.GONE);

                        loginProcedure.validate_identity(mUserNameView.getText().toString(), mPasswordView.getText().toString());

                    }
                });

                Button btregister = (Button) login_view.findViewById(R.id.register_button);
                btregister.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        // Registration opens the site's sign-up page in a browser. No result comes
                        // back to this activity.
                        browserIntent.setData(Uri.parse(solat_svr + "apps/wp-login.php?action=register"));
                        startActivity(browserIntent);
                    }
                });

                Button btfacebook = (Button) login_view.findViewById(R.id.facebook_button);
                btfacebook.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // FaceBookLogin shares request code 1080 with SignUpActivity, so
                        // onActivityResult handles both outcomes the same way.
                        Intent intent = new Intent(MainActivity.this, FaceBookLogin.class);
                        startActivityForResult(intent, 1080);
                    }
                });
            }
        });

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        navigationView.getHeaderView(0);

        // The drawer header is filled only when onCreate resolved a logged-in user id.
        if (login_ok) {
            load_profile();
        }

        Log.d("WS", "enable_auto_nearby setting");
        // The home tile opens BookmarkActivity in mode 1 with the current user id.
        ll_home = (LinearLayout) findViewById(R.id.home_id);
        ll_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MainActivity.this, BookmarkActivity.class);
                i.putExtra("userid", userid);
                i.putExtra("mode", 1);
                i.putExtra("actif", true);
                startActivity(i);
            }
        });

        // ll_home is reused here for the news tile, so after setup the field holds the news tile,
        // not the home tile. Opening notifications hides the badge and sets the stored badge count
        // to 0.
        ll_home = (LinearLayout) findViewById(R.id.news_id);
        ll_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MainActivity.this, NotificationActivity.class);
                i.putExtra("userid", userid);

                startActivity(i);
                TextView tv = (TextView) findViewById(R.id.notify_display);
                tv.setVisibility(View.GONE);
                setBadge(MainActivity.this, 0);

            }
        });

        // Despite its name, ll_news is the nearby tile. It opens FindActivity with APP_ID "actif".
        ll_news = (LinearLayout) findViewById(R.id.nearby_id);
        curll = ll_news;
        ll_news.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ll_news != curll) {

                    curll = ll_news;
                }
                Intent i = new Intent(MainActivity.this, FindActivity.class);
                i.putExtra("userid", userid);
                i.putExtra("APP_ID", "actif");
                startActivity(i);


            }

        });

        // Your own id is passed as both userid and profile_id, which opens the profile screen in
        // edit mode for the signed-in user.
        ll_myvenue = (LinearLayout) findViewById(R.id.myvenue_id);
        ll_myvenue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ll_myvenue != curll) {
                    curll = ll_myvenue;
                }

                Log.d("actif", "userid:" + userid);
                Intent i = new Intent(MainActivity.this, MyProfileActivity.class);
                i.putExtra("userid", userid);
                i.putExtra("profile_id", userid);
                i.putExtra("edit", true);
                startActivity(i);
            }
        });

        // The settings screen is opened for result 9000. When it returns RESULT_OK,
        // onActivityResult finishes this activity.
        ll_nearby = (LinearLayout) findViewById(R.id.more_id);
        curll = ll_nearby;
        ll_nearby.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ll_nearby != curll) {
                    curll = ll_nearby;
                }
                Intent i = new Intent(MainActivity.this, SettingActivity.class);
                i.putExtra("userid", userid);
                i.putExtra("waktu_solat", true);
                startActivityForResult(i, 9000);
            }
        });

        // The badge starts hidden. onResume shows it again from the stored BADGE count.
        TextView tv = (TextView) findViewById(R.id.notify_display);
        tv.setVisibility(View.GONE);

        // The screen width in pixels is handed to MyCafeFront. Cards added later are sized from it
        // as three widths wide by one width high.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int viewWidth = metrics.widthPixels;

        myCafeFront = new MyCafeFront(MainActivity.this,
                findViewById(android.R.id.content), "", userid, nearby_svr, true, viewWidth, mUpdateHandler, false);

        // isProviderEnabled can throw, for example when a provider is missing, so each check has
        // its own try block and a failure counts as disabled.
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        // The location-settings prompt appears only while FIRST_TIME is 0 and both GPS and network
        // location are off. The LOCATION_UPDATE broadcast sets FIRST_TIME to 1.
        int firsttime = settings.getInt("FIRST_TIME", 0);
        if (firsttime == 0 && !gps_enabled && !network_enabled) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(this.getResources().getString(R.string.gps_network_not_enabled));
            dialog.setPositiveButton(this.getResources().getString(R.string.open_location_settings),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                            Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(myIntent);
                        }
                    });
            dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                }
            });
            dialog.show();

        }

        if (myCafeFront.opengl) {
            navigationView.getMenu();
        }

    }

    /**
     * The page argument is not used. mode is 0 when MyCafeFront has no tarikh and 1 otherwise, the
     * scroll counter is reset, and the spinner is stopped right away. No fetch is started from
     * here.
     */
    public void fetchTimelineAsync(int page) {
        Log.d("load", "new...");


        if (myCafeFront.tarikh.length() == 0)
            myCafeFront.mode = 0;
        else
            myCafeFront.mode = 1;

        myCafeFront.tcount_scroll = 0;



        swipeContainer.setRefreshing(false);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Each known drawer item maps to a screen that is started with the user id. Then, for every
     * tap, including unknown items, a user who has not rated gets the rating screen with a 1-in-5
     * chance: rand is drawn from 1 to 5, and the prompt shows when it equals 3.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Class<?> screen = null;
        switch (item.getItemId()) {
            case R.id.nav_quran: screen = QuranicSuraListActivity.class; break;
            case R.id.nav_hijri: screen = HijriCalendarActivity.class; break;
            case R.id.nav_world_solat: screen = WorldSolatActivity.class; break;
            case R.id.nav_compass: screen = CompassActivity.class; break;
            case R.id.nav_qibla: screen = NewQiblatDirection.class; break;
            case R.id.nav_ewallet: screen = EWalletActivity.class; break;
            case R.id.nav_nearby: screen = NearbyCafeActivity.class; break;
        }
        if (screen != null) {
            Intent i = new Intent(this, screen);
            i.putExtra("userid", userid);
            startActivity(i);
        }

        if (brated == false) {
            Random r = new Random();
            int rspan = 5;
            int low = 1;
            int rand = r.nextInt(rspan) + low;

            if (rand == 3) {
                Intent intent = new Intent(this, RegistrationRating.class);
                intent.putExtra("user_id", userid);
                intent.putExtra("deviceid", myCafeFront.UniqueID);
                startActivityForResult(intent, 5002);
            }
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    /**
     * The avatar source is the cached file linked as <userid>_profile when it still exists on
     * disk, and otherwise the profile_url preference. When both are empty, the header is not
     * touched at all.
     */
    private void load_profile() {
        String profile_url;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        profile_url = sharedPref.getString("profile_url", "");

        String filename = "";
        File dir;

        DatabaseHandler db = BravivexApplication.getHelper(MainActivity.this);

        dir = BravivexApplication.get_external_path();

        filename = db.get_link_file_by_id(userid + "_profile");
        if (filename.length() > 0) {
            File myfile = new File(dir, filename);

            if (myfile.exists())
                profile_url = myfile.getAbsolutePath();
            else
                profile_url = sharedPref.getString("profile_url", "");

        } else
            profile_url = sharedPref.getString("profile_url", "");

        if (profile_url.length() > 0) {

            final AQuery aq = new AQuery(MainActivity.this);

            // The name and email come from metadata keyed by user id. Empty values fall back to
            // the nickname and email preferences.
            String profile_name = db.get_meta_data("profile_name", userid);
            String profile_email = db.get_meta_data("profile_email", userid);

            String display_name;

            if (profile_name.length() == 0) {
                display_name = sharedPref.getString("nickname", "");
            } else {
                display_name = profile_name;
            }

            if (profile_email.length() == 0) {
                profile_email = sharedPref.getString("email", "");
            }

            // A logged-out header shows "SignIn/SignUp". Tapping the name or the avatar then opens
            // SignUpActivity for result 1080.
            if (login_ok == false) {
                display_name = "SignIn/SignUp";
            }

            (aq.id(R.id.textView)).text(profile_email);
            (aq.id(R.id.textView)).text("");
            (aq.id(R.id.display_name)).text(display_name);

            if (login_ok == false) {
                findViewById(R.id.display_name).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(MainActivity.this,
                                SignUpActivity.class);
                        i.putExtra("signup", true);
                        i.putExtra("venueid", "");
                        startActivityForResult(i, 1080);
                    }
                });

                findViewById(R.id.imageView).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(MainActivity.this,
                                SignUpActivity.class);
                        i.putExtra("signup", true);
                        i.putExtra("venueid", "");
                        startActivityForResult(i, 1080);
                    }
                });

            }

            // A downloaded or decoded avatar is cropped to a circle 240 px across. A null bitmap
            // leaves the ImageView unchanged.
            BitmapAjaxCallback cb = new BitmapAjaxCallback() {
                    @Override
                    public void callback(String url, ImageView iv, Bitmap bmp, AjaxStatus status) {
                        if (bmp == null) return;
                        iv.setImageBitmap(GLClockDesign.getCirclularBitmap(bmp, 240));
                }
            };

            cb.url(profile_url).animation(AQuery.FADE_IN).ratio(1.0f);
            aq.id(R.id.imageView).image(cb);

        }
    }

    /**
     * The method always returns true. Without fine location it requests the permission only when
     * the system would not show a rationale. The request's result then continues the work in
     * onRequestPermissionsResult. With the permission, it goes straight to continueGetLocation.
     */
    private boolean getLocationUpdate() {

        boolean bfine = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.e("WS", "SDK_INT >= 23");
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.d("WS", "ACCESS_FINE_LOCATION NOT GRANTED");
                bfine = false;

                if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_LOCATION);
                }
            } else {
                Log.d("WS", "ACCESS_FINE_LOCATION GRANTED");
                bfine = true;
            }
        } else {
            Log.e("WS", "SDK_INT < 23");
            bfine = true;
        }

        if (bfine) {
            continueGetLocation();
        }

        return true;
    }

    /**
     * Rate-limits forced location refreshes to one every 30 seconds. The WaitNotification2
     * preference holds the earliest time in milliseconds when the next refresh is allowed. Inside
     * that window the user is told how long to wait. Outside it, an exact wake-up alarm is set to
     * broadcast to LocationReceiver 5 seconds later.
     */
    private boolean continueGetLocation() {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        long ltime = System.currentTimeMillis();
        // A missing preference defaults to now, which gives 0 seconds and lets the refresh go
        // ahead. The stored value must be a number string.
        long lval = Long.valueOf(pref.getString("WaitNotification2", String.valueOf(ltime)));
        long dbg_sec = (lval - ltime) / 1000;

        if (dbg_sec > 0) {
            // The wait is capped at 30 seconds, and the stored time is rewritten to match, so a
            // clock moved backwards cannot lock refreshes for long. For example, now = 100000 and
            // stored = 160000 gives 60 s, so the stored value becomes 130000 and the message says
            // 30 seconds.
            if (dbg_sec > 30) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("WaitNotification2", String.valueOf(ltime + 30 * 1000));
                editor.commit();
                dbg_sec = 30;
            }

            int firsttime = pref.getInt("FIRST_TIME", 0);
            Log.d("base", "first time:" + firsttime);

            String str = "Please wait " + String.valueOf(dbg_sec) + " seconds";
            myCafeFront.showMsg(str);
            return false;
        } else {

            SharedPreferences.Editor editor = pref.edit();
            editor.putString("WaitNotification2", String.valueOf(ltime + 30 * 1000));
            editor.commit();
        }


        Calendar cal = Calendar.getInstance();
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.SECOND, 5);

        // Alarm PendingIntents match on component and request code and ignore extras. Cancelling
        // request 2001 therefore removes any earlier refresh alarm before the new one with
        // force_update and force_config is set.
        Intent cancelintent = new Intent(getApplicationContext(), LocationReceiver.class);
        PendingIntent cancelalarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 2001, cancelintent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgr.cancel(cancelalarmIntent);

        Intent newintent = new Intent(getApplicationContext(), LocationReceiver.class);
        newintent.putExtra("force_update", true);
        newintent.putExtra("force_config", true);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 2001, newintent, PendingIntent.FLAG_UPDATE_CURRENT);

        setExactAndAllowWhileIdle(alarmMgr, AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), alarmIntent);
        myCafeFront.showMsg("Please wait ...");

        return true;
    }

    /**
     * This continues the chain that onCreate and getLocationUpdate started. A grant moves on to
     * the next permission that is missing, and once none is missing it calls continueGetLocation.
     * A denial, or an empty result from a cancelled dialog, ends the chain.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case REQUEST_CODE_LOCATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // requestPermissions is only reached on API 23 and higher, so this check
                    // passes for every location result that gets here.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    REQUEST_CODE_EXTERNAL_STORAGE);
                        } else {
                            continueGetLocation();
                        }
                        break;
                    }
                }
                break;
            }

            case REQUEST_CODE_EXTERNAL_STORAGE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    try {
                        PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                        Log.d("packagename", info.packageName);

                        if (Environment.getDataDirectory().exists()) {

                            File dir = new File(Environment.getDataDirectory()
                                    .getAbsolutePath() + "/Files");

                            if (!dir.exists()) {
                                if (!dir.exists()) {
                                    dir.mkdir();
                                }
                            }

                        }
                    } catch (PackageManager.NameNotFoundException e) {

                    }

                    // The label image is drawn again once storage is granted, because
                    // generate_imp_image writes its PNG only when the external directory is
                    // usable.
                    generate_imp_image();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.CAMERA},
                                    REQUEST_CODE_EXTERNAL_CAMERA);
                        } else {
                            continueGetLocation();
                        }
                    }
                }
                break;
            }

            case REQUEST_CODE_EXTERNAL_CAMERA: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    continueGetLocation();

                }
                break;
            }

            default:
                break;

        }

    }

    /**
     * The alarm call is chosen by API level. From 23 on, setExactAndAllowWhileIdle also fires
     * during Doze. From 19 to 22, setExact is needed because set became inexact at 19. Below 19,
     * plain set was still exact.
     */
    @Override
    public void setExactAndAllowWhileIdle(AlarmManager mAlarmManager, int type, long triggerAtMillis, PendingIntent operation) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mAlarmManager.setExactAndAllowWhileIdle(type, triggerAtMillis, operation);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            mAlarmManager.set(type, triggerAtMillis, operation);
        } else {
            mAlarmManager.setExact(type, triggerAtMillis, operation);
        }
    }

    private SharedPreferences getGCMPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Setting the input type to 0 (TYPE_NULL) stops the field from asking for the keyboard again,
     * and then the window's keyboard is hidden.
     */
    protected void hideSoftKeyboard(EditText input) {
        input.setInputType(0);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }

    /**
     * Returns the installed versionCode. A missing own package is turned into a RuntimeException,
     * because the caller cannot carry on without it.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Derives a stable id for the device. The high 64 bits are the String hashCode of ANDROID_ID,
     * sign-extended, and the low 64 bits are a fixed constant. The same ANDROID_ID always gives
     * the same UUID. A null ANDROID_ID becomes the text "null" through the string concatenation.
     */
    public static String getUniqueID(Context caller) {

        final TelephonyManager tm = (TelephonyManager) caller.getSystemService(TELEPHONY_SERVICE);

        final String androidId;

        androidId = "" + android.provider.Settings.Secure.getString(caller.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        UUID deviceUuid = new UUID(androidId.hashCode(),
                ((long) 45806640 << 32) | 83978840);

        return deviceUuid.toString();


    }

    /**
     * A stored id is returned only when it is non-empty and was saved under the current
     * versionCode. The default Integer.MIN_VALUE never matches, so an id with no stored version,
     * or one saved before an upgrade, comes back as "".
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(getApplicationContext());
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }

        return registrationId;
    }

    /**
     * Copies in 1 KB chunks, overwriting dst. The nested finally blocks close the output and then
     * the input, even when a read or write throws.
     */
    public void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * createImageFile sets this path just before the camera starts. onSaveInstanceState carries it
     * across recreation, and the REQUEST_PICK_CAMERA result reads it.
     */
    String mCurrentPhotoPath;

    /**
     * Each result code matches the code used at launch. Some codes reuse numbers that also appear
     * as handler message codes, such as 2001 and 700, but the two switches are separate.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Intent i;

        switch (requestCode) {

            // The crop screen's output is expected as event_backgnd_crop.png in the external path.
            // It is copied to backgnd_img_1.png, and only a successful copy records that name in
            // the backgnd_img_1 preference.
            case REQUEST_PICK_CROP_IMAGE: {
                if (resultCode == RESULT_OK) {
                    try {
                        File dir2 = BravivexApplication.get_external_path();

                        File dest = new File(dir2, "backgnd_img_1.png");
                        File src = new File(dir2, "event_backgnd_crop.png");

                        try {
                            copy(src, dest);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString("backgnd_img_1", "backgnd_img_1.png");
                            editor.commit();

                        } catch (IOException ex) {

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                break;
            }

            // A gallery pick gives a content Uri, which handleImage passes to the GPU view through
            // the Uri overload.
            case REQUEST_PICK_IMAGE: {
                if (resultCode == RESULT_OK) {
                    handleImage(data.getData());
                }
                break;
            }

            case REQUEST_PICK_CAMERA: {
                if (resultCode == RESULT_OK) {
                    // The camera wrote into the temp file created before launch. Wrapping it as a
                    // file Uri makes handleImage take its File branch.
                    handleImage(Uri.fromFile(new File(mCurrentPhotoPath)));
                }
                break;
            }



            // Results 150, 160 and 161 come from GetMenu pickers launched by handler cases 302,
            // 303, 402 and 403. Each one writes the chosen id into the JSON tagged on lview, so
            // lview must still be the row that launched the picker.
            case 150: {
                try {
                    if (resultCode == RESULT_OK) {
                        if (data != null) {
                            String venueid = data.getStringExtra("venueid");
                            JSONObject jobj = (JSONObject) lview.getTag();
                            jobj.put("venueid", venueid);
                            myCafeFront.update_by_venue(lview);
                        }
                    }
                } catch (JSONException e) {
                    ;
                }
                break;
            }

            case 160: {
                try {
                    if (resultCode == RESULT_OK) {
                        if (data != null) {
                            String menuid = data.getStringExtra("menuid");
                            JSONObject jobj = (JSONObject) lview.getTag();
                            jobj.put("menuid", menuid);
                            myCafeFront.update_menu(lview);
                        }
                    }
                } catch (JSONException e) {
                    ;
                }
                break;
            }

            case 161: {
                try {
                    if (resultCode == RESULT_OK) {
                        if (data != null) {
                            String eventid = data.getStringExtra("eventid");
                            JSONObject jobj = (JSONObject) lview.getTag();
                            jobj.put("eventid", eventid);
                            myCafeFront.update_event(lview);
                        }
                    }
                } catch (JSONException e) {
                    ;
                }
                break;
            }

            // A latitude of exactly 0 is treated as no result, so no location is stored. Otherwise
            // a bare Location is built and message 1800 is sent to the handler.
            case 200: {
                if (resultCode == RESULT_OK && data != null) {
                    double mLatitude = data.getDoubleExtra("lat", 0);
                    double mLongitude = data.getDoubleExtra("lng", 0);
                    if (mLatitude != 0) {
                        mLocation = new Location("A");
                        mLocation.setLatitude(mLatitude);
                        mLocation.setLongitude(mLongitude);

                        Message msg = new Message();
                        msg.what = 1800;
                        mUpdateHandler.sendMessage(msg);
                    }
                }
                break;
            }

            // Both sign-in paths land here. The id is read back from metadata, the clock view is
            // taken out of the title bar, MyCafeFront switches to logged-in mode and reloads
            // through action 20004. myCafeFront.login_ok is set true whatever LOGIN_OK holds.
            case 1080:
                if (resultCode == RESULT_OK) {

                    settings = PreferenceManager.getDefaultSharedPreferences(this);
                    userid = mOpenHelper.get_meta_data("profile", "user_id");
                    Log.d("DB", "get result:" + userid);

                    login_ok = settings.getBoolean("LOGIN_OK", false);


                    myCafeFront.login_ok = true;
                    ((LinearLayout) myCafeFront.TitleView.findViewById(R.id.event_list_buttons0)).removeView(myCafeFront.ClockView);
                    myCafeFront.ClockView = null;

                    myCafeFront.userid = userid;
                    myCafeFront.proceed = true;
                    myCafeFront.TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
                    myCafeFront.LoginMode();
                    myCafeFront.do_svr_action(20004, null, null, true);

                }
                break;


            case 1200:
                Log.d("result", "ok");
                if (resultCode == RESULT_OK) {
                    Log.d("result", "ok2");
                    // The 200 ms timer is used as a short delay. When it finishes, message 307 is
                    // posted on the UI thread.
                    new CountDownTimer(200, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            Message msg = new Message();
                            msg.what = 307;
                            mUpdateHandler.sendMessage(msg);
                        }
                    }.start();
                }

                break;

            // A created venue comes back as JSON. It is tagged as owned by this user
            // (member_status 2) and added as the first card in hrl2, sized viewWidth * 3 by
            // viewWidth.
            case 2001:
                try {
                    if (resultCode == RESULT_OK) {

                        String result = data.getStringExtra("json");
                        if (result != null) {
                            JSONObject jobj = new JSONObject(result);
                            jobj.put("member_status", 2);
                            jobj.put("user_id", userid);

                            View ll = myCafeFront.add_nearby(jobj);
                            if (ll != null) {
                                ll.setLayoutParams(new ViewGroup.
                                        LayoutParams(myCafeFront.viewWidth * 3, myCafeFront.viewWidth));
                                myCafeFront.hrl2.addView(ll, 0);
                            }
                        }
                    }
                } catch (JSONException ex) {

                }
                break;

            case 9000: {
                if (resultCode == RESULT_OK) {
                    finish();
                }
            }
            break;

            // The returned JSON is parsed and serialised again before it is forwarded, so text
            // that is not valid JSON is dropped by the JSONException catch and no editor opens.
            case 2004:
                try {
                    if (resultCode == RESULT_OK) {
                        String result = data.getStringExtra("obj");
                        if (result != null) {
                            JSONObject jobj = new JSONObject(result);
                            i = new Intent(MainActivity.this, CreateNewEventActivity.class);
                            i.putExtra("obj", jobj.toString());
                            i.putExtra("userid", userid);
                            startActivity(i);
                        }
                    }
                } catch (JSONException ex) {

                }
                break;

            case 6000:

            {
                if (resultCode == RESULT_OK) {
                    getLocationUpdate();
                    break;
                }
            }

            break;

            case 700:
            {
                if (resultCode == RESULT_OK && data != null) {
                    data.getDoubleExtra("lat", 0);
                    data.getDoubleExtra("lng", 0);
                }
                break;
            }

            // MODE 0, which is also the value when the extra is missing, marks the app as rated,
            // stores the user id and opens the store listing. MODE 1 stores the user id and opens
            // an email draft. Both launches swallow the error when no app can handle the intent.
            case 5002: {
                if (resultCode == RESULT_OK) {
                    int mode = data.getIntExtra("MODE", 0);
                    if (mode == 0) {
                        brated = true;
                        editor = settings.edit();
                        editor.putBoolean("RATED", brated);
                        userid = data.getStringExtra("userid");
                        editor.putString("userid", userid);
                        editor.commit();

                        Intent intent1 = new Intent(Intent.ACTION_VIEW);
                        try {
                            intent1.setData(Uri.parse("market://details?id=" + getPackageName()));
                            startActivity(intent1);
                        } catch (Exception ex) {
                        }
                    }
                    if (mode == 1) {
                        editor = settings.edit();
                        userid = data.getStringExtra("userid");
                        editor.putString("userid", userid);
                        editor.commit();

                        Intent email = new Intent(Intent.ACTION_SEND);
                        email.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@support.example"});
                        email.putExtra(Intent.EXTRA_SUBJECT, "Needs Improvement!");

                        email.setType("plain/text");

                        try {
                            startActivity(email);
                        } catch (Exception ex) {
                        }
                    }
                }

            }

        }
    }

    /**
     * Sends the badge broadcast that some launchers read, naming this package's launcher activity,
     * and saves the count under BADGE so onResume can redraw it. Without a launcher activity,
     * nothing is sent or saved.
     */
    public void setBadge(Context context, int count) {
        String launcherClassName = getLauncherClassName(context);
        if (launcherClassName == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launcherClassName);
        context.sendBroadcast(intent);
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("BADGE", count);
        editor.commit();
    }

    /**
     * Returns the first launcher activity whose package matches this one, comparing without regard
     * to case, or null when there is none.
     */
    public static String getLauncherClassName(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resolveInfos) {
            String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
            if (pkgName.equalsIgnoreCase(context.getPackageName())) {
                String className = resolveInfo.activityInfo.name;
                return className;
            }
        }
        return null;
    }

    /**
     * Dispatches the message codes posted to mUpdateHandler by this class, MyCafeFront, login,
     * dialogs and image tasks. The single outer catch swallows every exception, so a failure
     * inside any case, such as a missing JSON key or a null view, quietly ends that message's
     * handling. A return inside a case has the same effect as its break.
     */
    @Override
    protected void activity_handleMessage(Message msg) {

        try {
            switch (msg.what) {
                case 6: {
                    if (msg.arg1 != 100) return;
                    JSONObject jobj = (JSONObject) msg.obj;

                }
                break;

                // Code 111 asks for sign-up. The result returns as request 1080.
                case 111: {
                    Intent i = new Intent(MainActivity.this,
                            SignUpActivity.class);
                    i.putExtra("signup", true);
                    i.putExtra("venueid", "");
                    startActivityForResult(i, 1080);
                    break;
                }

                // arg1 0 only stops the pull-to-refresh spinner. arg1 1 swaps the start layer for
                // the main layers, the same reveal used by codes 20, 20004 and 31.
                case 16: {
                    if (msg.arg1 == 0) {
                        swipeContainer.setRefreshing(false);
                    }
                    if (msg.arg1 == 1) {
                        findViewById(R.id.start_layer).setVisibility(View.GONE);
                        findViewById(R.id.login_layer).setVisibility(View.VISIBLE);
                        findViewById(R.id.fragment_scroll_id).setVisibility(View.VISIBLE);
                        break;
                    }
                    break;
                }

                case 20004: {
                    if (msg.arg1 == 1) {
                        findViewById(R.id.start_layer).setVisibility(View.GONE);
                        findViewById(R.id.login_layer).setVisibility(View.VISIBLE);
                        findViewById(R.id.fragment_scroll_id).setVisibility(View.VISIBLE);
                        break;
                    }
                }
                break;

                // The bitmap is stored as backgnd_img_1.png in the external path, and the name is
                // recorded in preferences only after a successful write. This case does not
                // recycle the bitmap.
                case 910: {
                    Bitmap bmp = (Bitmap) (msg.obj);

                    try {
                        try {
                            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                            Log.d("packagename", info.packageName);

                            if (Environment.getDataDirectory().exists()) {

                                File dir = BravivexApplication.get_external_path();

                                if (!dir.exists()) {
                                    if (!dir.exists()) {
                                        dir.mkdir();
                                    }
                                }

                                SharedPreferences mypreferences = PreferenceManager.getDefaultSharedPreferences(this);

                                Log.d("packagename", dir.getAbsolutePath());
                                File myfile = new File(dir, "backgnd_img_1.png");

                                try {
                                    FileOutputStream out = new FileOutputStream(myfile);
                                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                                    out.flush();
                                    out.close();

                                    SharedPreferences.Editor mpeditor = mypreferences.edit();
                                    mpeditor.putString("backgnd_img_1", "backgnd_img_1.png");
                                    mpeditor.commit();
                                } catch (IOException ex) {
                                }

                            }
                        } catch (PackageManager.NameNotFoundException e) {

                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
                break;

                // The bundle's id names the cached image linked in the database. The local userid
                // shadows the field, so the signed-in id is not changed. A null bitmap is loaded
                // from that cached file when it exists, and the original is recycled once a
                // separate circular copy is made.
                case 914: {
                    Bundle bundle = msg.getData();
                    if (bundle == null) return;

                    String userid = bundle.getString("id", "");
                    if (userid.length() == 0) return;

                    Bitmap bmp = (Bitmap) (msg.obj);

                    File dir = BravivexApplication.get_external_path();

                    String filename = mOpenHelper.get_link_file_by_id(userid);
                    File myfile = new File(dir, filename);
                    if (myfile.exists()) {
                        if (bmp == null)
                            bmp = BitmapFactory.decodeFile(myfile.getAbsolutePath());
                    }

                    if (bmp != null) {
                        Bitmap newbitmap = GLClockDesign.getCirclularBitmap(bmp);
                        if (newbitmap != bmp) {
                            bmp.recycle();
                        }
                    }

                }
                break;

                // The bitmap is written to crop_img.png in a folder named after the package at the
                // root of external storage, and the crop screen is then opened at 0.9 width ratio
                // and 1:1 aspect. Code 911 does the same but writes to get_external_path. The
                // bitmap is recycled after compressing, so callers must not use it again.
                case 912: {
                    Bitmap bmp = (Bitmap) (msg.obj);

                    try {
                        try {
                            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                            String packagename = info.packageName;
                            Log.d("packagename", packagename);

                            if (Environment.getExternalStorageDirectory().exists()) {

                                File dir = new File(Environment.getExternalStorageDirectory()
                                        .getAbsolutePath() + "/" + packagename);

                                if (!dir.exists()) {
                                    if (!dir.exists()) {
                                        dir.mkdir();
                                    }
                                }

                                PreferenceManager.getDefaultSharedPreferences(this);

                                Log.d("packagename", dir.getAbsolutePath());
                                File myfile = new File(dir, "crop_img.png");

                                try {
                                    FileOutputStream out = new FileOutputStream(myfile);
                                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                                    out.flush();
                                    out.close();

                                    Intent i = new Intent(MainActivity.this, CropResizeActivity.class);
                                    i.putExtra("file", "crop_img.png");
                                    i.putExtra("width_ratio", 0.9f);
                                    i.putExtra("aspect_ratio", 1.0f);
                                    startActivityForResult(i, REQUEST_PICK_CROP_IMAGE);
                                } catch (IOException ex) {
                                }

                            }
                        } catch (PackageManager.NameNotFoundException e) {
                        }
                        bmp.recycle();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }


                }
                break;

                // LoadImageTask sends this code with its decoded bitmap, so a loaded image leads
                // straight into the crop screen, whose result comes back as
                // REQUEST_PICK_CROP_IMAGE.
                case 911: {
                    Bitmap bmp = (Bitmap) (msg.obj);

                    try {
                        try {
                            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                            Log.d("packagename", info.packageName);

                            if (Environment.getDataDirectory().exists()) {

                                File dir = BravivexApplication.get_external_path();

                                if (!dir.exists()) {
                                    if (!dir.exists()) {
                                        dir.mkdir();
                                    }
                                }

                                PreferenceManager.getDefaultSharedPreferences(this);

                                Log.d("packagename", dir.getAbsolutePath());
                                File myfile = new File(dir, "crop_img.png");

                                try {
                                    FileOutputStream out = new FileOutputStream(myfile);
                                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                                    out.flush();
                                    out.close();

                                    Intent i = new Intent(MainActivity.this, CropResizeActivity.class);
                                    i.putExtra("file", "crop_img.png");
                                    i.putExtra("width_ratio", 0.9f);
                                    i.putExtra("aspect_ratio", 1.0f);
                                    startActivityForResult(i, REQUEST_PICK_CROP_IMAGE);
                                } catch (IOException ex) {
                                }

                            }
                        } catch (PackageManager.NameNotFoundException e) {
                        }
                        bmp.recycle();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
                break;


                // When a background file is already linked to the current venue, the incoming
                // bitmap is recycled and dropped. Only when nothing is linked is it written as
                // venue_backgnd_img.png. bready records whether a background is now on disk.
                case 915: {
                    Log.d("915", "venue_backgnd_img");
                    boolean bcheck = false;
                    Bitmap bmp = (Bitmap) (msg.obj);

                    DatabaseHandler db = BravivexApplication.getHelper(MainActivity.this);
                    Log.d("915", "venue_backgnd_img1");
                    File dir = BravivexApplication.get_external_path();
                    Log.d("915", "venue_backgnd_img2");
                    String filename = db.get_link_file_by_id(myCafeFront.venueid + "_backgnd");
                    Log.d("915", "venue_backgnd_img3");

                    Log.d("cache", filename);
                    Log.d("915", "venue_backgnd_img3");
                    if (filename.length() > 0)
                    {
                        File myfile = new File(dir, filename);
                        bcheck = myfile.exists();
                        if (bmp != null) {
                            Log.d("915", "venue_backgnd_img3.1");
                            bmp.recycle();
                            bmp = null;
                        }
                    }

                    Log.d("915", "venue_backgnd_img4");
                    boolean bready = bcheck;
                    if (!bcheck && bmp != null) {

                        File myfile = new File(dir, "venue_backgnd_img.png");
                        try {
                            FileOutputStream out = new FileOutputStream(myfile);
                            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.flush();
                            out.close();
                            bmp.recycle();
                            bready = true;
                        } catch (IOException ex) {

                        }
                    }

                    Log.d("915", "venue_backgnd_img5");
                    if (!bready) break;

                    Log.d("915", "venue_backgnd_img6");
                    try {
                        Log.d("915", "venue_backgnd_img7");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }


                }
                break;

                // This case turns the venue's profile picture into a circular copy. It uses the
                // incoming bitmap when there is one and otherwise decodes the file linked as
                // <venueid>_profile. The original is recycled when a separate copy is produced.
                case 916: {
                    Log.d("914", "venue_profile_img");
                    boolean bcheck = false;
                    Bitmap bmp = (Bitmap) (msg.obj);

                    DatabaseHandler db = BravivexApplication.getHelper(MainActivity.this);

                    File dir = BravivexApplication.get_external_path();

                    String filename = db.get_link_file_by_id(myCafeFront.venueid + "_profile");

                    Log.d("cache", filename);

                    if (filename.length() > 0) {
                        File myfile = new File(dir, filename);

                        bcheck = myfile.exists();
                        if (bmp == null) {
                            bmp = BitmapFactory.decodeFile(myfile.getAbsolutePath());
                            Log.d("size", "w:" + bmp.getWidth() + " h:" + bmp.getHeight());
                        }

                        Log.d("size2", "w:" + bmp.getWidth() + " h:" + bmp.getHeight());
                        Bitmap newbitmap = GLClockDesign.getCirclularBitmap(bmp);

                        if (newbitmap != bmp) {
                            Log.d("914", "recycled bmp");
                            bmp.recycle();
                            bmp = null;
                        }

                        Log.d("914", "set image circular 1");

                        if (bcheck) {
                            Log.d("914", "file exist");
                        } else {
                            Log.d("914", "file not exist");
                        }

                    } else {

                        if (bmp != null) {
                            Bitmap newbitmap = GLClockDesign.getCirclularBitmap(bmp);
                            if (newbitmap != bmp)
                                bmp.recycle();

                            Log.d("914", "set image circular 2");
                        }
                    }


                }
                break;

                case 1000: {

                    load_profile();
                }
                break;

                // access "OK" means the password was accepted. The id is stored under user_id_1,
                // with user_id_section pointing to it, which is the same indirection onCreate
                // reads. It is also written to metadata, the form is removed, and the front
                // reloads through action 20004. Any other access text is shown as a toast, and the
                // form is restored for another try.
                case 44:
                {
                    JSONObject jobj = (JSONObject) msg.obj;

                    String access = jobj.optString("access");
                    if (access.equals("OK")) {
                        userid = jobj.optString("ID");

                        editor = settings.edit();
                        editor.putString("point_value_section", "point_val");
                        editor.putString("user_id_section", "user_id_1");
                        editor.putString("user_id_1", userid);
                        editor.putBoolean("LOGIN_OK", true);
                        editor.commit();

                        mOpenHelper.save_meta_data("profile", "user_id", userid);


                        login_ok = true;
                        hideSoftKeyboard(mPasswordView);
                        rl.removeView(login_view);

                        myCafeFront.login_ok = true;
                        myCafeFront.userid = userid;
                        myCafeFront.proceed = true;
                        myCafeFront.TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
                        myCafeFront.do_svr_action(20004, null, null, true);

                    } else {
                        showMsg(jobj.optString("access"));
                        loginbut.setEnabled(true);
                        login_view.findViewById(R.id.login_status).setVisibility(View.GONE);
                        login_view.findViewById(R.id.login_form).setVisibility(View.VISIBLE);
                    }

                }
                break;

                // A result with a user_id signs in the same way as code 44, without the keyboard
                // step. A result without one asks the user to type an id and passes it to
                // create_fb_identity.
                case 45:
                {
                    JSONObject jobj = (JSONObject) msg.obj;

                    String tuserid = jobj.optString("user_id");
                    if (tuserid.length() > 0) {
                        userid = jobj.optString("user_id");
                        editor = settings.edit();
                        editor.putString("point_value_section", "point_val");
                        editor.putString("user_id_section", "user_id_1");
                        editor.putString("user_id_1", userid);
                        editor.putBoolean("LOGIN_OK", true);
                        editor.commit();

                        mOpenHelper.save_meta_data("profile", "user_id", userid);


                        login_ok = true;
                        rl.removeView(login_view);

                        myCafeFront.login_ok = true;
                        myCafeFront.userid = userid;
                        myCafeFront.proceed = true;
                        myCafeFront.TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
                        myCafeFront.do_svr_action(20004, null, null, true);

                    } else {
                        AlertDialog.Builder alert = new AlertDialog.Builder(this);
                        alert.setTitle("Enter userid:");

                        final EditText input = new EditText(this);
                        input.setInputType(InputType.TYPE_CLASS_TEXT);

                        alert.setView(input);

                        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                loginProcedure.create_fb_identity(input.getText().toString());
                                hideSoftKeyboard(input);
                                dialog.dismiss();
                            }
                        });

                        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        });

                        alert.show();
                    }

                }
                break;

                // This repeats the sign-in of code 45 and also uploads the profile image for the
                // new id. An empty user_id means the id is taken, so the prompt asks for a
                // different one.
                case 46:
                {
                    JSONObject jobj = (JSONObject) msg.obj;

                    String tuserid = jobj.optString("user_id");
                    if (tuserid.length() > 0) {
                        userid = jobj.optString("user_id");
                        editor = settings.edit();
                        editor.putString("point_value_section", "point_val");
                        editor.putString("user_id_section", "user_id_1");
                        editor.putString("user_id_1", userid);
                        editor.putBoolean("LOGIN_OK", true);
                        editor.commit();

                        mOpenHelper.save_meta_data("profile", "user_id", userid);

                        loginProcedure.upload_profile_img(userid);


                        login_ok = true;
                        rl.removeView(login_view);

                        myCafeFront.login_ok = true;
                        myCafeFront.userid = userid;
                        myCafeFront.proceed = true;
                        myCafeFront.TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
                        myCafeFront.do_svr_action(20004, null, null, true);

                    } else {
                        AlertDialog.Builder alert = new AlertDialog.Builder(this);
                        alert.setTitle("login id exist, enter a new one!");

                        final EditText input = new EditText(this);
                        input.setInputType(InputType.TYPE_CLASS_TEXT);

                        alert.setView(input);

                        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                loginProcedure.create_fb_identity(input.getText().toString());
                                hideSoftKeyboard(input);
                                dialog.dismiss();
                            }
                        });

                        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        });

                        alert.show();
                    }

                }
                break;


                // After the front loads, the main layers are shown, and the launcher badge and the
                // on-screen badge are set from unview_notification. Profile fields are cached only
                // when profile_url is present, and all three keys must exist, because getString
                // throws and the outer catch ends the case.
                case 61:
                {
                    JSONObject jobj = (JSONObject) msg.obj;

                    findViewById(R.id.start_layer).setVisibility(View.GONE);
                    findViewById(R.id.login_layer).setVisibility(View.VISIBLE);
                    findViewById(R.id.fragment_scroll_id).setVisibility(View.VISIBLE);
                    findViewById(R.id.event_list_buttons33).setVisibility(View.VISIBLE);
                    setBadge(this, jobj.optInt("unview_notification"));

                    if (jobj.optInt("unview_notification") > 0) {
                        TextView tv = (TextView) findViewById(R.id.notify_display);
                        tv.setText(jobj.optString("unview_notification"));
                        tv.setVisibility(View.VISIBLE);
                    } else {
                        TextView tv = (TextView) findViewById(R.id.notify_display);
                        tv.setVisibility(View.GONE);
                    }


                    if (jobj.has("profile_url")) {
                        mOpenHelper.save_meta_data("profile_name", userid, jobj.getString("nickname"));
                        mOpenHelper.save_meta_data("profile_login", userid, jobj.getString("user_login"));
                        mOpenHelper.save_meta_data("profile_email", userid, jobj.getString("user_email"));
                    }

                    jobj.has("new_news");
                }
                break;


                case 62:
                {
                    // User info is shown only when MyCafeFront's result array has entries and the
                    // message carries the EditText to fill.
                    if (myCafeFront.softnetclass.jarray.length() > 0 && msg.obj != null) {
                        EditText edEmail = (EditText) msg.obj;
                        myCafeFront.softnetclass.show_user_info(myCafeFront.softnetclass.jarray, edEmail);
                    }
                }
                break;

                case 3000:
                {
                    EditText edEmail = (EditText) msg.obj;
                    JSONArray jarray = (JSONArray) edEmail.getTag();
                    myCafeFront.softnetclass.show_user_info(jarray, edEmail);
                }
                break;

                // Fetches a venue's prayer parameters in a fixed order driven by myCafeFront.tag:
                // 1 Subuh, 2 Zohor, 3 Asar, 4 Maghrib, 5 Isyak, 6 Jumaat. arg1 0 delivers the
                // parameters for the current tag. arg1 1 moves the tag on and requests the next
                // prayer, stopping at 6.
                case 133:
                {
                    switch (msg.arg1) {
                        case 0:
                        {
                            JSONObject jobj = (JSONObject) msg.obj;
                            Log.d("actif", "tag:" + myCafeFront.tag + " param:" + jobj.toString());

                            // The parameters are used to fetch files and are also cached in
                            // metadata under section solat_param_<venueid>, keyed by prayer name.
                            // For example, tag 3 stores the Asar JSON.
                            switch (myCafeFront.tag) {
                                case 1:
                                    myCafeFront.get_solat_files(myCafeFront.venueid, jobj, "Subuh");
                                    mOpenHelper.save_meta_data("solat_param_" + myCafeFront.venueid, "Subuh", jobj.toString());
                                    break;

                                case 2:
                                    myCafeFront.get_solat_files(myCafeFront.venueid, jobj, "Zohor");
                                    mOpenHelper.save_meta_data("solat_param_" + myCafeFront.venueid, "Zohor", jobj.toString());
                                    break;

                                case 3:
                                    myCafeFront.get_solat_files(myCafeFront.venueid, jobj, "Asar");
                                    mOpenHelper.save_meta_data("solat_param_" + myCafeFront.venueid, "Asar", jobj.toString());
                                    break;

                                case 4:
                                    myCafeFront.get_solat_files(myCafeFront.venueid, jobj, "Maghrib");
                                    mOpenHelper.save_meta_data("solat_param_" + myCafeFront.venueid, "Maghrib", jobj.toString());
                                    break;

                                case 5:
                                    myCafeFront.get_solat_files(myCafeFront.venueid, jobj, "Isyak");
                                    mOpenHelper.save_meta_data("solat_param_" + myCafeFront.venueid, "Isyak", jobj.toString());
                                    break;

                                case 6:
                                    myCafeFront.get_solat_files(myCafeFront.venueid, jobj, "Jumaat");
                                    mOpenHelper.save_meta_data("solat_param_" + myCafeFront.venueid, "Jumaat", jobj.toString());
                                    break;

                                default:
                                    break;
                            }
                        }
                        break;

                        case 1:
                        {
                            // Tag 6 is the last step. Without this stop, tag 7 would match no case
                            // and be left in place.
                            if (myCafeFront.tag == 6) break;

                            myCafeFront.tag++;

                            switch (myCafeFront.tag) {
                                case 2:
                                    myCafeFront.get_solat_param(myCafeFront.venueid, "Zohor", myCafeFront.tag);
                                    break;

                                case 3:
                                    myCafeFront.get_solat_param(myCafeFront.venueid, "Asar", myCafeFront.tag);
                                    break;

                                case 4:
                                    myCafeFront.get_solat_param(myCafeFront.venueid, "Maghrib", myCafeFront.tag);
                                    break;

                                case 5:
                                    myCafeFront.get_solat_param(myCafeFront.venueid, "Isyak", myCafeFront.tag);
                                    break;

                                case 6:
                                    myCafeFront.get_solat_param(myCafeFront.venueid, "Jumaat", myCafeFront.tag);
                                    break;

                                default:
                                    break;

                            }
                        }
                        break;

                    }
                }
                break;

                case 149:
                {
                    JSONObject jobj = (JSONObject) msg.obj;
                    double result = jobj.getDouble("reward");
                    if (result > 0) {
                        myCafeFront.showMsg("You have earn " + String.valueOf(result) + " reward point(s)");
                    } else {
                        myCafeFront.showMsg(jobj.getString("reward_desc"));
                    }
                }
                break;

                case 20:
                    if (msg.arg1 == 1) {
                        findViewById(R.id.start_layer).setVisibility(View.GONE);
                        findViewById(R.id.login_layer).setVisibility(View.VISIBLE);
                        findViewById(R.id.fragment_scroll_id).setVisibility(View.VISIBLE);
                    }

                    break;

                // A logged-out front gets only the base layers. A logged-in one also shows the
                // button row and, when a venue is set, resets the parameter sequence to tag 1 so
                // code 133 starts from Subuh.
                case 31:
                {
                    if (myCafeFront.login_ok == false) {
                        findViewById(R.id.start_layer).setVisibility(View.GONE);
                        findViewById(R.id.login_layer).setVisibility(View.VISIBLE);
                        findViewById(R.id.fragment_scroll_id).setVisibility(View.VISIBLE);
                        break;
                    }

                    findViewById(R.id.start_layer).setVisibility(View.GONE);
                    findViewById(R.id.login_layer).setVisibility(View.VISIBLE);
                    findViewById(R.id.fragment_scroll_id).setVisibility(View.VISIBLE);
                    findViewById(R.id.event_list_buttons33).setVisibility(View.VISIBLE);

                    if (myCafeFront.venueid.length() > 0)
                        myCafeFront.tag = 1;

                }
                break;

                // Handles taps on textures in the GL view, identified by texobj.id. The action
                // ball either asks for sign-up or reloads through 20004 and turns green (RGBA 0,
                // 1, 0, 0.85). The previous and next items change display_style and start an image
                // task. Every tap ends with a 150 ms vibration.
                case 330:
                {
                    TextureObject texobj;
                    texobj = (TextureObject) msg.obj;
                    Log.d("330", texobj.id);

                    if (texobj.id.equals("more") || texobj.id.equals("active_event")) {

                    } else if (texobj.id.equals("action_ball")) {
                        if (myCafeFront.login_ok == false) {
                            Intent i = new Intent(MainActivity.this,
                                    SignUpActivity.class);
                            i.putExtra("signup", true);
                            i.putExtra("venueid", "");
                            startActivityForResult(i, 1080);
                        } else {
                            myCafeFront.proceed = true;
                            myCafeFront.TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
                            myCafeFront.do_svr_action(20004, null, null, true);
                            texobj.touch_filtered = false;
                            texobj.color2 = new float[]{0.0f, 1.0f, 0.0f, 0.85f};
                        }
                    } else if (texobj.id.equals("previous_item")) {
                        myCafeFront.display_style--;
                        new GenOldSolatImageTask(mUpdateHandler).execute();
                    } else if (texobj.id.equals("next_item")) {
                        myCafeFront.display_style++;
                        new GenOldSolatImageTask(mUpdateHandler).execute();
                    }


                    if (texobj.id.equals("asmaul_husna")) {
                        if (texobj.origin_loc) {
                            texobj.origin_loc = false;
                            texobj.time_hold = 0.0f;
                        }
                    }

                    vb.vibrate(150);
                }
                break;

                // The gallery opens only once a location fix exists, so this message does nothing
                // before onLocationChanged has run.
                case 345:
                {
                    if (mCurrentLocation != null) {
                        Intent intent = new Intent(MainActivity.this, ActivityGallery.class);
                        intent.putExtra("camera", false);
                        intent.putExtra("lat", mCurrentLocation.getLatitude());
                        intent.putExtra("lng", mCurrentLocation.getLongitude());
                        intent.putExtra("userid", userid);
                        startActivity(intent);
                    }
                }
                break;

                case 304: {
                    new GenOldSolatImageTask(mUpdateHandler).execute();
                }
                break;

                // Opens the menu-item picker for the row's own venue. The chosen menuid returns as
                // result 160 and is written into this row's JSON.
                case 302:
                {
                    lview = (View) msg.obj;
                    JSONObject jobj = (JSONObject) lview.getTag();

                    Intent intent = new Intent(MainActivity.this, GetMenu.class);

                    intent.putExtra("name", "");
                    intent.putExtra("lat", 0.0);
                    intent.putExtra("lng", 0.0);
                    intent.putExtra("checkin", true);
                    intent.putExtra("moduleid", "");
                    intent.putExtra("venueid", jobj.optString("venueid"));
                    intent.putExtra("subcategory", "VENUEITEM");
                    intent.putExtra("userid", userid);
                    intent.putExtra("click_done", true);
                    intent.putExtra("new_menu", true);

                    startActivityForResult(intent, 160);

                }
                break;

                // Opens a venue search at the current position. Restaurants come back as result
                // 150 (venue set on the row). Any other venue type comes back as 161 (new event).
                // A missing location or venue_type throws, and the outer catch ends the case.
                case 303:
                {
                    lview = (View) msg.obj;
                    JSONObject jobj = (JSONObject) lview.getTag();

                    Intent intent = new Intent(MainActivity.this, GetMenu.class);

                    intent.putExtra("name", "");
                    intent.putExtra("lat", mCurrentLocation.getLatitude());
                    intent.putExtra("lng", mCurrentLocation.getLongitude());
                    intent.putExtra("checkin", true);
                    intent.putExtra("moduleid", "");
                    intent.putExtra("venueid", "");
                    intent.putExtra("subcategory", "VENUE");
                    intent.putExtra("userid", userid);
                    intent.putExtra("click_done", true);

                    if (jobj.getString("venue_type").equals("restaurant")) {
                        intent.putExtra("new_menu", true);
                        startActivityForResult(intent, 150);
                    } else {
                        intent.putExtra("new_event", true);
                        startActivityForResult(intent, 161);
                    }

                }
                break;

                case 402:
                {
                    lview = (View) msg.obj;
                    JSONObject jobj = (JSONObject) lview.getTag();

                    Intent intent = new Intent(MainActivity.this, GetMenu.class);

                    intent.putExtra("name", "");
                    intent.putExtra("lat", 0.0);
                    intent.putExtra("lng", 0.0);
                    intent.putExtra("checkin", true);
                    intent.putExtra("moduleid", "");
                    intent.putExtra("venueid", jobj.optString("venueid"));
                    intent.putExtra("subcategory", "VENUEITEM");
                    intent.putExtra("userid", userid);
                    intent.putExtra("click_done", true);
                    intent.putExtra("new_event", true);

                    startActivityForResult(intent, 161);

                }
                break;

                case 403:
                {
                    lview = (View) msg.obj;
                    JSONObject jobj = (JSONObject) lview.getTag();

                    Intent intent = new Intent(MainActivity.this, GetMenu.class);

                    intent.putExtra("name", "");
                    intent.putExtra("lat", mCurrentLocation.getLatitude());
                    intent.putExtra("lng", mCurrentLocation.getLongitude());
                    intent.putExtra("checkin", true);
                    intent.putExtra("moduleid", "");
                    intent.putExtra("venueid", "");
                    intent.putExtra("subcategory", "VENUE");
                    intent.putExtra("userid", userid);
                    intent.putExtra("click_done", true);

                    intent.putExtra("new_event", true);
                    startActivityForResult(intent, 150);

                }
                break;

                // Builds a placeholder card for a new private venue from the bundle, with the icon
                // chosen by venue_type_id: 1, 2 or any other value. It is added as the first card
                // in the same size as the cards from result 2001.
                case 2001:
                {
                    String profile_url;
                    Bundle bundle = msg.getData();

                    if (bundle.getInt("venue_type_id") == 1)
                        profile_url = "https://www.server.example/cafe/images/ic_action_masjid_silhouette.png";
                    else if (bundle.getInt("venue_type_id") == 2)
                        profile_url = "https://www.server.example/cafe/images/ic_action_restaurant_icon.png";
                    else
                        profile_url = "https://www.server.example/cafe/images/mycafe512iconnew.png";

                    JSONObject jobj = new JSONObject();
                    jobj.put("venueid", bundle.getString("venueid"));
                    jobj.put("name", bundle.getString("name"));
                    jobj.put("lat", bundle.getDouble("lat"));
                    jobj.put("lng", bundle.getDouble("lng"));
                    jobj.put("isbookmark", false);
                    jobj.put("member_status", 0);
                    jobj.put("locality", "");
                    jobj.put("city", "");
                    jobj.put("venue_desc", "");
                    jobj.put("distance", 0.0);
                    jobj.put("url_link", profile_url);
                    jobj.put("user_id", userid);

                    jobj.put("public_status", "PRIVATE");

                    View ll = myCafeFront.add_nearby(jobj);
                    if (ll != null) {
                        ll.setLayoutParams(new ViewGroup.
                                LayoutParams(myCafeFront.viewWidth * 3, myCafeFront.viewWidth));
                        myCafeFront.hrl2.addView(ll, 0);
                    }

                }
                break;

                // Opens the event editor filled in from the row's JSON and sets save_id to 401, so
                // saving returns here as message 401 with the same row. start_date must be in
                // yyyy-MM-dd HH:mm:ss. Calendar months start at 0, hence the +1. An unparsable
                // date leaves the editor's date fields at their defaults.
                case 400:
                {
                    View ll = (View) msg.obj;
                    JSONObject jobj = (JSONObject) ll.getTag();

                    EventItemFragment editNameDialogFragment = new EventItemFragment();
                    editNameDialogFragment.mContext = MainActivity.this;
                    editNameDialogFragment.mHandler = mUpdateHandler;
                    editNameDialogFragment.ll = ll;
                    editNameDialogFragment.save_id = 401;
                    editNameDialogFragment.Eventname = jobj.optString("event_name");
                    editNameDialogFragment.event_desc = jobj.optString("event_desc");
                    editNameDialogFragment.speakers = jobj.optString("speakers");
                    editNameDialogFragment.Duration = jobj.optInt("duration");

                    final String START_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
                    editNameDialogFragment.venueid = jobj.optString("venueid");
                    editNameDialogFragment.eventid = jobj.optString("eventid");
                    editNameDialogFragment.userid = userid;

                    String tarikh = jobj.optString("start_date");
                    SimpleDateFormat ft = new SimpleDateFormat(START_DATE_FORMAT);
                    Date date;

                    try {
                        date = ft.parse(tarikh);
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);

                        editNameDialogFragment.mYear = cal.get(Calendar.YEAR);
                        editNameDialogFragment.mMonth = cal.get(Calendar.MONTH) + 1;
                        editNameDialogFragment.mDay = cal.get(Calendar.DAY_OF_MONTH);
                        editNameDialogFragment.mHour = cal.get(Calendar.HOUR_OF_DAY);
                        editNameDialogFragment.mMinute = cal.get(Calendar.MINUTE);
                    } catch (ParseException ex) {
                    }

                    editNameDialogFragment.show(getSupportFragmentManager(), "MyDF");

                }
                break;

                // The edited fields go back into the row's JSON, and the row's text is redrawn.
                // The date shows as HH:mm dd/MM/yyyy with zero padding, so 9:05 displays as
                // "09:05".
                case 401:
                {
                    View ll = (View) msg.obj;
                    Bundle bundle = msg.getData();

                    JSONObject jobj = (JSONObject) ll.getTag();
                    jobj.put("event_name", bundle.getString("event_name"));
                    jobj.put("event_desc", bundle.getString("event_desc"));
                    jobj.put("speakers", bundle.getString("speakers"));
                    jobj.put("duration", bundle.getInt("duration"));
                    jobj.put("start_date", bundle.getString("start_date"));

                    final String START_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
                    String tarikh = jobj.optString("start_date");
                    SimpleDateFormat ft = new SimpleDateFormat(START_DATE_FORMAT);
                    Date date;

                    AQuery aq = new AQuery(ll);
                    try {
                        date = ft.parse(tarikh);
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);
                        (aq.id(R.id.id_start_date)).text("Time/Date: " +
                                String.format("%02d:%02d %02d/%02d/%04d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1,
                                        cal.get(Calendar.YEAR)));
                        Log.d("DEBUG", "year:" + cal.get(Calendar.YEAR));
                    } catch (ParseException ex) {
                    }

                    (aq.id(R.id.id_event_name)).text(jobj.optString("event_name"));
                    (aq.id(R.id.id_event_desc)).text(jobj.optString("event_desc"));
                    (aq.id(R.id.id_speakers)).text("Speaker(s): " + jobj.optString("speakers"));
                    (aq.id(R.id.id_duration)).text(jobj.optString("duration") + " minute(s)");

                }
                break;

                case 1500:
                {
                    Intent intent = new Intent(MainActivity.this, NewEventActivity.class);
                    intent.putExtra("venueid", "");
                    intent.putExtra("userid", userid);
                    intent.putExtra("finish_on_done", true);
                    startActivityForResult(intent, 2004);
                }
                break;

                case 2000:
                {
                    Intent intent = new Intent(MainActivity.this, VenueDetailActivity.class);

                    intent.putExtra("venueid", "");

                    intent.putExtra("userid", userid);
                    intent.putExtra("finish_on_done", true);


                    startActivityForResult(intent, 2001);

                }
                break;

                case 306:
                {
                    SharedPreferences mypreferences = PreferenceManager.getDefaultSharedPreferences(this);
                    String filename = mypreferences.getString("backgnd_img_1", "");
                    if (filename.length() > 0) {
                        try {
                            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                            Log.d("packagename", info.packageName);

                            if (Environment.getDataDirectory().exists()) {

                                File dir = new File(Environment.getDataDirectory()
                                        .getAbsolutePath() + "/Files");

                                if (!dir.exists()) {
                                    if (!dir.exists()) {
                                        dir.mkdir();
                                    }
                                }

                                Log.d("packagename", dir.getAbsolutePath());
                                File myfile = new File(dir, filename);

                                if (myfile.exists()) {
                                    Log.i("path", myfile.getAbsolutePath());

                                }

                            }
                        } catch (PackageManager.NameNotFoundException e) {

                        }

                    }
                }
                break;

                // Resets the clock background. backgnd_img is cleared, and since the empty path
                // never exists the file checked is def_back_wide.PNG in MyCafeFront's directory,
                // which is deleted. The panel then gets the dark green colour resource.
                case 803:
                {
                    if (myCafeFront.ClockView != null) {
                        SharedPreferences mypreferences = PreferenceManager.getDefaultSharedPreferences(this);
                        SharedPreferences.Editor mpeditor = mypreferences.edit();
                        mpeditor.putString("backgnd_img", "");
                        mpeditor.commit();

                        String filename = mypreferences.getString("backgnd_img", "");
                        File myfile = new File(filename);
                        if (myfile.exists() == false) {
                            myfile = new File(myCafeFront.directory, "def_back_wide.PNG");
                        }

                        if (myfile.exists()) {
                            myfile.delete();
                        }

                        (new AQuery(myCafeFront.ClockView).id(R.id.clock_backgnd)).image(myfile, 300);
                        myCafeFront.ClockView.findViewById(R.id.solat_clock_id).setBackgroundResource(R.color.adarkgreen);

                    }
                }
                break;

                // This filter pass runs at most once per install. backgnd_adjust is set true
                // before the work starts, so later 805 messages skip it. The ImageView is swapped
                // for the GPU view, and the delayed save ends in case 5000.
                case 805:
                {
                    if (backgnd_adjusting) break;

                    SharedPreferences mypreferences = PreferenceManager.getDefaultSharedPreferences(this);
                    String filename = mypreferences.getString("backgnd_img", "");

                    if (mypreferences.getBoolean("backgnd_adjust", false) == false) {
                        SharedPreferences.Editor mpeditor = mypreferences.edit();
                        mpeditor.putBoolean("backgnd_adjust", true);
                        mpeditor.commit();

                        File myimg = new File(filename);
                        if (myimg.exists()) {

                            myCafeFront.ClockView.findViewById(R.id.gpuimage).setVisibility(View.VISIBLE);
                            ((ImageView) myCafeFront.ClockView.findViewById(R.id.clock_backgnd)).setImageBitmap(null);
                            myCafeFront.ClockView.findViewById(R.id.clock_backgnd).setVisibility(View.GONE);

                            mGPUImageView = (GPUImageView) myCafeFront.ClockView.findViewById(R.id.gpuimage);
                            if (mGPUImageView != null) {

                                backgnd_adjusting = true;
                                mGPUImageView.setImage(myimg);
                                mGPUImageView.setRatio(1);

                                mSavingHandler.sleep(2000);
                            }

                        }

                    }

                }
                break;

                case 806:
                {
                    Intent i = new Intent(MainActivity.this, NotificationActivity.class);
                    i.putExtra("userid", userid);
                    startActivity(i);
                    TextView tv = (TextView) findViewById(R.id.notify_display);
                    tv.setVisibility(View.GONE);
                    setBadge(this, 0);
                }
                break;

                // Finishes a background edit. msg.obj is expected to be the saved File. The GPU
                // view is cleared and hidden, the plain ImageView is shown on a transparent panel,
                // and the path is stored as backgnd_img with backgnd_adjust true. Clearing
                // backgnd_adjusting lets later edits run.
                case 5000:
                {
                    File myfile = (File) msg.obj;
                    if (mGPUImageView != null) {
                        mGPUImageView.setImage((Bitmap) null);
                    }
                    myCafeFront.ClockView.findViewById(R.id.gpuimage).setVisibility(View.GONE);
                    myCafeFront.ClockView.findViewById(R.id.clock_backgnd).setVisibility(View.VISIBLE);
                    myCafeFront.ClockView.findViewById(R.id.solat_clock_id).setBackgroundColor(Color.argb(0, 255, 255, 255));

                    SharedPreferences mypreferences1 = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor mpeditor1 = mypreferences1.edit();
                    Log.d("d", "saving...2" + myfile.getAbsolutePath());
                    mpeditor1.putString("backgnd_img", myfile.getAbsolutePath());
                    mpeditor1.putBoolean("backgnd_adjust", true);
                    mpeditor1.commit();

                    backgnd_adjusting = false;
                    AQuery aq = new AQuery(myCafeFront.ClockView);
                    aq.id(R.id.clock_backgnd).image(myfile, 300);


                }
                break;

                case 600:
                case 801:
                {
                    // take a photo with the camera into a temporary file
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                    } catch (IOException ex) {
                    }

                    if (photoFile != null) {
                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            takePictureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                    FileProvider.getUriForFile(this, getResources().getString(R.string.file_provider), photoFile));
                        } else {
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                        }
                        startActivityForResult(takePictureIntent, REQUEST_PICK_CAMERA);
                    }
                }
                break;

                case 802:
                {
                    Intent pickIntent = new Intent(Intent.ACTION_PICK);
                    pickIntent.setType("image/*");
                    startActivityForResult(pickIntent, REQUEST_PICK_IMAGE);

                }
                break;

                case 800:
                {
                    Intent i = new Intent(MainActivity.this, SolatTimeOffset.class);
                    startActivityForResult(i, 5001);
                }
                break;

                // Builds the Edit Menu dialog from the row's JSON. lview is the inflated form, and
                // its tag is the row view, which is what dialogClickListener expects.
                // menu_category FOOD checks the food button, and any other value checks drink.
                case 300:
                {
                    View ll = (View) msg.obj;
                    JSONObject jobj = (JSONObject) ll.getTag();

                    AlertDialog.Builder builder1 = new AlertDialog.Builder(MainActivity.this);
                    builder1.setMessage("Editing");

                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    lview = inflater.inflate(R.layout.menu_edit_layout, null);
                    lview.setTag(ll);

                    CheckBox cbshare = (CheckBox) lview.findViewById(R.id.id_share);

                    EditText menu_name = (EditText) lview.findViewById(R.id.menu_name);
                    menu_name.setText(jobj.optString("name"));

                    cbshare.setVisibility(View.GONE);

                    EditText menu_desc_id = (EditText) lview.findViewById(R.id.menu_desc_id);
                    if (menu_desc_id != null)
                        menu_desc_id.setText(jobj.optString("menu_desc"));

                    EditText sub_category = (EditText) lview.findViewById(R.id.sub_category);
                    if (sub_category != null)
                        sub_category.setText(jobj.optString("sub_category"));

                    RadioGroup myRadioGroup = (RadioGroup) lview.findViewById(R.id.myRadioGroup);
                    if (jobj.optString("menu_category").equals("FOOD"))
                        myRadioGroup.check(R.id.food_id);
                    else
                        myRadioGroup.check(R.id.drink_id);

                    EditText price_unit = (EditText) lview.findViewById(R.id.price_unit);
                    price_unit.setText(jobj.optString("price_unit"));

                    builder1.setView(lview);
                    builder1.setMessage("Edit Menu").setPositiveButton("Yes", dialogClickListener)
                            .setNegativeButton("No", dialogClickListener).show();
                }
                break;

                // Opens the check-in editor for the row's venue with save_id 701, so saving comes
                // back as case 701, which reads lview again.
                case 700:
                {
                    lview = (View) msg.obj;
                    JSONObject jobj = (JSONObject) lview.getTag();

                    CheckinFragment checkinFragment = new CheckinFragment();
                    checkinFragment.mContext = getApplicationContext();
                    checkinFragment.mHandler = mUpdateHandler;
                    checkinFragment.venueid = jobj.optString("venueid");
                    checkinFragment.save_id = 701;
                    checkinFragment.Venuename = jobj.optString("name");
                    checkinFragment.venue_desc = jobj.optString("venue_desc");
                    checkinFragment.City = jobj.optString("city");
                    checkinFragment.Locality = jobj.optString("locality");
                    checkinFragment.venue_type = jobj.optString("venue_type");
                    checkinFragment.venue_status = jobj.optString("venue_status");
                    checkinFragment.Latitude = jobj.optDouble("lat");
                    checkinFragment.Longitude = jobj.optDouble("lng");
                    checkinFragment.userid = userid;
                    checkinFragment.show(getSupportFragmentManager(), "MyDF");
                }
                break;

                // Copies the edited venue fields from the bundle into the JSON on lview and has
                // MyCafeFront update the venue. lview must still be the row set by case 700.
                case 701:
                {
                    Log.d("MM", "601:");
                    Bundle bundle = msg.getData();
                    JSONObject jobjnew = (JSONObject) lview.getTag();
                    jobjnew.put("name", bundle.getString("name"));
                    jobjnew.put("venue_desc", bundle.getString("venue_desc"));
                    jobjnew.put("venue_status", bundle.getString("venue_status"));
                    jobjnew.put("city", bundle.getString("city"));
                    jobjnew.put("locality", bundle.getString("locality"));
                    jobjnew.put("venue_type", bundle.getString("venue_type"));
                    jobjnew.put("lat", bundle.getDouble("lat"));
                    jobjnew.put("lng", bundle.getDouble("lng"));
                    Log.d("MM", "601:1");

                    myCafeFront.update_venue(lview);


                }
                break;
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Decodes the chosen image through its file descriptor and stores it as <millis>.png in the
     * package folder on external storage. The file named by backgnd_img_1 is deleted first, and
     * the new name is recorded only after a successful write.
     */
    private void uriToBitmap(Uri selectedFileUri) {
        try {
            ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(selectedFileUri, "r");
            Bitmap image = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor());

            try {
                String filename = System.currentTimeMillis() + ".png";
                try {
                    PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                    String packagename = info.packageName;
                    Log.d("packagename", packagename);

                    if (Environment.getExternalStorageDirectory().exists()) {

                        File dir = new File(Environment.getExternalStorageDirectory()
                                .getAbsolutePath() + "/" + packagename);

                        if (!dir.exists()) {
                            if (!dir.exists()) {
                                dir.mkdir();
                            }
                        }

                        Log.d("packagename", dir.getAbsolutePath());
                        SharedPreferences mypreferences = PreferenceManager.getDefaultSharedPreferences(this);
                        Log.d("packagename", dir.getAbsolutePath());

                        String oldfilename = mypreferences.getString("backgnd_img_1", "");
                        File oldfile = new File(dir, oldfilename);
                        if (oldfile.exists())
                            oldfile.delete();

                        File myfile = new File(dir, filename);
                        try {
                            FileOutputStream out = new FileOutputStream(myfile);
                            image.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.flush();
                            out.close();

                            SharedPreferences.Editor mpeditor = mypreferences.edit();
                            mpeditor.putString("backgnd_img_1", filename);
                            mpeditor.commit();
                        } catch (IOException ex) {
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            parcelFileDescriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The temp file goes into the app's own Pictures directory, named with the given prefix, a
     * random part and .jpg. Its absolute path is stored for the camera result.
     */
    private File createImageFile() throws IOException {
        File image = File.createTempFile("tempFileName", ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * The plain background is swapped for the GPU view. File Uris are loaded through the File
     * overload and other Uris through the Uri overload, at a 1:1 ratio. The save is scheduled 2 s
     * later, and a newer image resets that timer.
     */
    private void handleImage(final Uri selectedImage) {
        myCafeFront.ClockView.findViewById(R.id.gpuimage).setVisibility(View.VISIBLE);
        myCafeFront.ClockView.findViewById(R.id.clock_backgnd).setVisibility(View.GONE);

        mGPUImageView = (GPUImageView) myCafeFront.ClockView.findViewById(R.id.gpuimage);
        if (mGPUImageView != null) {
            if ("file".equals(selectedImage.getScheme()))
                mGPUImageView.setImage(new File(selectedImage.getPath()));
            else
                mGPUImageView.setImage(selectedImage);

            mGPUImageView.setRatio(1.0f);
            mSavingHandler.sleep(2000);
        }
    }

    /**
     * The file name is the current time in milliseconds, and completion is reported through
     * mUpdateHandler.
     */
    private void saveImage() {
        String fileName = System.currentTimeMillis() + ".png";
        GPUImageFilterTools.saveToPictures(mGPUImageView, fileName, null, mUpdateHandler);
    }

    /**
     * Decodes an image capped at about 1.2 million pixels. A bounds-only pass finds the smallest
     * integer scale s with w*h/s² at or under the cap. The image is decoded at s - 1 and then
     * resized exactly to the cap while keeping its aspect. Any IOException or OutOfMemoryError
     * returns null.
     */
    private Bitmap getBitmap(Uri uri) {
        try {
            final int IMAGE_MAX_SIZE = 1200000;
            InputStream in = getContentResolver().openInputStream(uri);

            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, o);
            in.close();

            // For example, 4000x3000 (12 MP) gives s = 4, since 3 still leaves 1.33 MP. The decode
            // asks for 3, which the decoder rounds down to 2, giving 2000x1500. y = sqrt(1200000 /
            // 1.333) ≈ 948.7 and x ≈ 1264.9, so the result is 1264x948.
            int scale = 1;
            while ((o.outWidth * o.outHeight) * (1 / Math.pow(scale, 2)) > IMAGE_MAX_SIZE) {
                scale++;
            }

            Bitmap b;
            in = getContentResolver().openInputStream(uri);
            if (scale > 1) {
                scale--;
                o = new BitmapFactory.Options();
                o.inSampleSize = scale;
                b = BitmapFactory.decodeStream(in, null, o);

                int height = b.getHeight();
                int width = b.getWidth();

                double y = Math.sqrt(IMAGE_MAX_SIZE / (((double) width) / height));
                double x = (y / height) * width;

                Bitmap scaledBitmap = Bitmap.createScaledBitmap(b, (int) x, (int) y, true);
                b.recycle();
                b = scaledBitmap;

                System.gc();
            } else {
                // An image already under the cap is decoded at full size with no rescaling.
                b = BitmapFactory.decodeStream(in);
            }
            in.close();

            return b;
        } catch (IOException | OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Reads an image Uri for LoadImageTask. http and https Uris are streamed over the network, and
     * any other scheme goes through the content resolver.
     */
    private class LoadImageUriTask extends LoadImageTask {
        private final Uri mUri;

        public LoadImageUriTask(Uri uri, Handler handler) {
            super(handler);
            mUri = uri;
        }

        @Override
        protected Bitmap decode(BitmapFactory.Options options) {
            try {

                InputStream is;
                if (mUri.getScheme().startsWith("http") || mUri.getScheme().startsWith("https")) {
                    URL url = new URL(mUri.toString());
                    is = url.openStream();
                } else
                    is = getContentResolver().openInputStream(mUri);

                return BitmapFactory.decodeStream(is, null, options);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * The MediaStore orientation column is used when the query returns exactly one row.
         * Otherwise EXIF is read from the Uri's path, and values 90, 180 and 270 are returned as
         * degrees, with everything else treated as 0.
         */
        @Override
        protected int getImageOrientation() throws IOException {


            Log.d("WS", "Get Image Orientation");
            Cursor cursor = getContentResolver().query(mUri,
                    new String[] { MediaStore.Images.ImageColumns.ORIENTATION },
                    null, null, null);
            if (cursor != null && cursor.getCount() == 1) {
                cursor.moveToFirst();
                return cursor.getInt(0);
            }

            Log.d("WS", "not found in MediaStore:"+mUri.getPath());
            ExifInterface exif = new ExifInterface(mUri.getPath());
            int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (exifOrientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }

        }
    }


    /**
     * Decodes, rotates and scales an image off the UI thread, then posts it to the handler as
     * message 911. A null bitmap is posted too. mScaleType and CENTER_CROP both start at 0 and are
     * never reassigned, so the center-crop branches are always the ones taken.
     */
    private abstract class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {

        private int CENTER_CROP = 0;
        private int mScaleType = 0;

        private Handler mHandler = null;

        private int mOutputWidth;
        private int mOutputHeight;

        public LoadImageTask(Handler handler) {
            mHandler = handler;
        }


        @Override
        protected Bitmap doInBackground(Void... params) {
            return loadResizedImage();
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {
            super.onPostExecute(bmp);
            Message msg = new Message();
            msg.what = 911;
            msg.obj = bmp;
            mHandler.sendMessage(msg);

        }

        /**
         * This is the decode pipeline: bounds first, then a target height from the aspect ratio
         * and orientation, then the largest sample size that keeps both sides at or above the
         * target, then a decode in RGB_565 (half the memory of ARGB_8888), a rotation and an exact
         * scale and crop.
         */
        private Bitmap loadResizedImage() {
            BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
            bmpFactoryOptions.inJustDecodeBounds = true;
            decode(bmpFactoryOptions);


            // For a 90 or 270 degree image, the output height uses the inverted aspect, because
            // width and height trade places after rotation.
            float aspectRatio = ((float) bmpFactoryOptions.outHeight)
                    / bmpFactoryOptions.outWidth;

            try {
                int orientation = getImageOrientation();
                if (orientation == 90 || orientation == 270) {
                    mOutputHeight = (int) (((float) mOutputWidth) / aspectRatio);
                } else {
                    mOutputHeight = (int) (aspectRatio * mOutputWidth);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }


            // The loop goes one step past the last size still above target in both sides, and the
            // decrement steps back. For example, 4000x3000 with a 1000x750 target stops at 4 (1000
            // is not above 1000), giving inSampleSize 3, which the decoder rounds down to 2.
            int inSampleSize = 1;
            while (checkSize(bmpFactoryOptions.outWidth / (inSampleSize) > mOutputWidth,
                    bmpFactoryOptions.outHeight / (inSampleSize) > mOutputHeight)) {
                inSampleSize++;
            }

            inSampleSize = inSampleSize - 1;
            if (inSampleSize < 1)
                inSampleSize = 1;

            bmpFactoryOptions = new BitmapFactory.Options();
            bmpFactoryOptions.inSampleSize = inSampleSize;
            bmpFactoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;

            bmpFactoryOptions.inPurgeable = true;
            bmpFactoryOptions.inTempStorage = new byte[32 * 1024];

            Bitmap scaledBMP = decode(bmpFactoryOptions);

            if (scaledBMP == null) {
                return null;
            }

            scaledBMP = rotateImage(scaledBMP);

            scaledBMP = scaleBitmap(scaledBMP);

            return scaledBMP;
        }

        protected abstract int getImageOrientation() throws IOException;

        protected abstract Bitmap decode(BitmapFactory.Options options);

        /**
         * Scales to cover the target and then crops the overflow evenly from both sides. The
         * source is recycled as soon as a new bitmap replaces it.
         */
        private Bitmap scaleBitmap(Bitmap srcBMP) {
            int[] newSize = getScaleSize(srcBMP.getWidth(), srcBMP.getHeight());
            Bitmap newBMP = Bitmap.createScaledBitmap(srcBMP, newSize[0], newSize[1], true);
            if (newBMP != srcBMP)
                srcBMP.recycle();

            System.gc();

            if (mScaleType == CENTER_CROP) {
                int widthDelta = newSize[0] - mOutputWidth;
                int heightDelta = newSize[1] - mOutputHeight;
                Bitmap croppedNewBMP = Bitmap.createBitmap(newBMP, widthDelta / 2, heightDelta / 2, newSize[0] - widthDelta, newSize[1] - heightDelta);
                if (croppedNewBMP != newBMP) {
                    newBMP.recycle();
                    newBMP = croppedNewBMP;
                }
            }

            return newBMP;
        }

        /**
         * For center crop the side with the smaller ratio is fitted, so the other side overflows
         * and gets cropped. For example, 2000x1200 into 1000x750 gives ratios 2 and 1.6, so height
         * is fitted: 1250x750, and 125 px are then cut from each side.
         */
        private int[] getScaleSize(int srcWidth, int srcHeight) {
            int[] result = new int[2];
            float scaleRatio;
            float widthRatio = ((float) srcWidth) / mOutputWidth;
            float heightRatio = ((float) srcHeight) / mOutputHeight;
            boolean scaleByHeight;

            if (mScaleType == CENTER_CROP) {
                scaleByHeight = widthRatio > heightRatio;
            } else {
                scaleByHeight = widthRatio < heightRatio;
            }

            if (scaleByHeight) {
                scaleRatio = ((float) mOutputHeight) / srcHeight;
                result[1] = mOutputHeight;
                result[0] = Math.round(scaleRatio * srcWidth);
            } else {
                scaleRatio = ((float) mOutputWidth) / srcWidth;
                result[0] = mOutputWidth;
                result[1] = Math.round(scaleRatio * srcHeight);
            }

            return result;
        }


        /**
         * Center crop keeps shrinking only while both sides exceed the target. Fit mode keeps
         * shrinking while either side does.
         */
        private boolean checkSize(boolean imgWidthBigger, boolean imgHeightBigger) {
            boolean passed = false;
            if (mScaleType == CENTER_CROP) {
                if (imgWidthBigger && imgHeightBigger) {
                    passed = true;
                }
            } else {
                if (imgWidthBigger || imgHeightBigger) {
                    passed = true;
                }
            }

            return passed;
        }

        /**
         * The orientation is queried again, and a rotated copy replaces the original, which is
         * then recycled. Orientation 0 or an IOException returns the bitmap as it is.
         */
        private Bitmap rotateImage(final Bitmap origImage) {
            if (origImage == null) {
                return null;
            }

            Bitmap returnBitmap = origImage;
            try {
                int orientation = getImageOrientation();
                Log.d("WS", "orientation:"+String.valueOf(orientation));
                if (orientation == 0) return origImage;

                Matrix matrix = new Matrix();
                matrix.postRotate(orientation);
                returnBitmap = Bitmap.createBitmap(origImage, 0, 0, origImage.getWidth(), origImage.getHeight(), matrix, true);
                origImage.recycle();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

            return returnBitmap;
        }
    }


    /**
     * Reverse-geocodes a position with the Google Maps Geocoding API. The download runs in the
     * background, and parsing and preference writes happen in onPostExecute. CITY, country and
     * countrycode end up in the default preferences, with cached values used when the lookup
     * fails.
     */
    class translateLocation extends
            AsyncTask<Context, ProgressBar, JSONObject> {
        private Context context;
        private boolean force_update = false;
        private String state = "";
        private String ErrorStr = "";
        private String countryname = "";
        private String countrycode = "";
        private String locality = "";
        private String postalcode = "";
        private boolean checked = true;

        private double Latitude = 0.0;
        private double Longitude = 0.0;

        translateLocation(Context ct, double lat, double along) {
            context = ct;
            // The constructor always sets force_update true, so the cached-preference branch in
            // onPostExecute always runs when the last success was 180 minutes ago or less.
            force_update = true;
            Latitude = lat;
            Longitude = along;
        }

        @Override
        protected JSONObject doInBackground(Context... arg0) {
            JSONObject jobj = null;
            String url;

            // checked starts true, so each new task performs the request. A failed download leaves
            // jobj null and sends onPostExecute into the error path.
            if (checked == true) {
                url = "https://maps.googleapis.com/maps/api/geocode/json?latlng="+String.valueOf(Latitude)+","
                        +String.valueOf(Longitude)+"&sensor=false";
                try {

                    Log.d("WS", url);

                    jobj = JSONfunctions
                            .getJSONObjectfromURL(url);
                } catch (Exception ex) {
                }

            }
            return jobj;
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(JSONObject jobject) {
            long currentTimeMillis = System.currentTimeMillis();
            SharedPreferences sharedPref = PreferenceManager
                    .getDefaultSharedPreferences(context.getApplicationContext());
            long timeSinceLastSuccess = sharedPref.getLong("TimeLastSuccess2", 0);
            if (jobject != null) {
                try {
                    JSONArray jresult = jobject.getJSONArray("results");
                    String llocality = "";
                    String lcountrycode = "", lcountryname = "";
                    String lpostalcode = "";
                    // Each result's address components are scanned. A component's types list reads
                    // like ["locality", "political"], and a type's meaning often depends on the
                    // one before it, which is why the previous entry is tracked.
                    for (int i = 0; i < jresult.length(); i++) {
                        JSONArray jcomponent = jresult.getJSONObject(i).getJSONArray("address_components");
                        for (int j = 0; j < jcomponent.length(); j++) {
                            String lname = "";
                            JSONObject obj = jcomponent.getJSONObject(j);
                            lname = obj.getString("long_name");
                            if (lname == null) lname = "";

                            String short_name = obj.getString("short_name");
                            if (short_name == null) short_name = "";

                            JSONArray jtype = obj.getJSONArray("types");

                            // stype holds the previous entry of the types list
                            String stype = "";
                            for (int tidx = 0; tidx < jtype.length(); tidx++) {
                                // A "political" type that follows "locality" fills llocality when
                                // it is still empty. When the task's countrycode is VN, it
                                // overwrites instead. For example, {long_name X, types [locality,
                                // political]} sets llocality to X.
                                if (stype.equals("locality") == true) {
                                    if (jtype.getString(tidx).equals("political") == true)
                                        if (lname.length() > 0) {
                                            if (llocality.length() == 0)
                                                llocality = lname;
                                            if (countrycode.equals("VN") == true) {
                                                llocality = lname;
                                            }
                                        }
                                }

                                if (countrycode.equals("VN") == true && stype.equals("administrative_area_level_2") == true) {
                                    if (jtype.getString(tidx).equals("political") == true) {
                                        if (lname.length() > 0)
                                            llocality = lname;
                                        if (short_name.length() > 0)
                                            llocality = short_name;

                                    }
                                }


                                // The administrative levels have different priorities. Levels 3
                                // and 4 overwrite with long_name, and short_name is used only when
                                // nothing is set. Level 1 fills only an empty llocality. Level 2
                                // matters only for VN.
                                if (stype.equals("administrative_area_level_3") == true) {
                                    if (jtype.getString(tidx).equals("political") == true) {
                                        if (lname.length() > 0)
                                            llocality = lname;
                                        if (short_name.length() > 0)
                                            if (llocality.length() == 0)
                                                llocality = short_name;

                                    }
                                }

                                if (stype.equals("administrative_area_level_1") == true) {
                                    if (jtype.getString(tidx).equals("political") == true) {
                                        if (lname.length() > 0)
                                            if (llocality.length() == 0)
                                                llocality = lname;
                                        if (short_name.length() > 0)
                                            if (llocality.length() == 0)
                                                llocality = short_name;

                                    }
                                }

                                if (stype.equals("administrative_area_level_4") == true) {
                                    if (jtype.getString(tidx).equals("political") == true) {
                                        if (lname.length() > 0)
                                            llocality = lname;
                                        if (short_name.length() > 0)
                                            if (llocality.length() == 0)
                                                llocality = short_name;
                                    }
                                }

                                if (stype.equals("country") == true) {
                                    if (jtype.getString(tidx).equals("political") == true) {
                                        if (lname.length() > 0)
                                            if (llocality.length() == 0)
                                                lcountryname = lname;
                                        if (short_name.length() > 0)
                                            if (llocality.length() == 0)
                                                lcountrycode = short_name;
                                    }
                                }

                                if (jtype.getString(tidx).equals("locality") == true) {
                                    if (lname.length() > 0)
                                        if (llocality.length() == 0)
                                            llocality = lname;
                                }

                                // A country component always updates both the name and the
                                // two-letter code. The earlier country branch only fills them
                                // while no locality has been found yet.
                                if (jtype.getString(tidx).equals("country") == true) {
                                    if (lname.length() > 0) {
                                        lcountryname = lname;
                                    }
                                    if (short_name.length() > 0) {
                                        lcountrycode = short_name;
                                    }
                                }

                                if (jtype.getString(tidx).equals("postal_code") == true) {
                                    if (lname.length() > 0)
                                        lpostalcode = lname;
                                }

                                stype = jtype.getString(tidx);

                            }

                            // While the task's own locality is still empty, a component typed
                            // administrative_area_level_3 replaces llocality outright, and level 2
                            // fills it only when nothing has been found.
                            if (locality.length() == 0) {
                                for (int k = 0; k < jtype.length(); k++) {
                                    if (jtype.getString(k).equals("administrative_area_level_3")) {
                                        llocality = lname;
                                        break;
                                    }
                                    if (jtype.getString(k).equals("administrative_area_level_2") && llocality.length() == 0)
                                        llocality = lname;
                                }
                            }

                            // enough found in this result, continue with the next one
                            if (llocality.length() > 0 && lcountryname.length() > 0 && lpostalcode.length() > 0)
                                break;
                        }
                    }

                    // A new, different locality marks force_update and replaces the stored one.
                    // CITY is written in either case, even when it is still empty.
                    if (llocality.length() > 0) {
                        if (llocality.equals(this.locality) == false) {
                            force_update = true;
                            this.locality = llocality;
                        }
                    }
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("CITY", this.locality);
                    editor.commit();
                    Log.d("update", "locality:" + llocality);

                    if (lcountryname.length() > 0)
                        if (countryname.equals(lcountryname) == false)
                            countryname = lcountryname;
                    if (lpostalcode.length() > 0)
                        if (postalcode.equals(lpostalcode) == false)
                            postalcode = lpostalcode;
                    if (lcountrycode.length() > 0)
                        if (countrycode.equals(lcountrycode) == false)
                            countrycode = lcountrycode;

                    // A successful parse clears checked and records the time in TimeLastSuccess2.
                    // A JSONException keeps checked true and saves the message with a "1]" prefix.
                    // A failed download saves the network error with a "2]" prefix.
                    checked = false;
                    SharedPreferences.Editor editor1 = sharedPref.edit();
                    editor1.putLong("TimeLastSuccess2", currentTimeMillis);
                    editor1.commit();

                } catch (JSONException ex) {

                    ex.printStackTrace();
                    ErrorStr = "1]" + ex.getMessage();
                    checked = true;
                }
            } else {
                ErrorStr = "2]" + JSONfunctions.ErrorStr;
            }

            // An empty locality counts as a failure. If more than 180 minutes have passed since
            // the last success, the cached preferences are reloaded, with "MY" as the default
            // country code and "My Place" as the default city, and the time is stamped. For
            // example, 240 minutes qualifies. Otherwise the same reload runs without a default
            // country code and without stamping.
            if (locality.length() == 0) checked = true;
            if (checked) {
                long minutes = ((currentTimeMillis - timeSinceLastSuccess) / 60000);
                if (minutes > 180) {
                    postalcode = sharedPref.getString("poscode", "");
                    countryname = sharedPref.getString("country", "");
                    countrycode = sharedPref.getString("countrycode", "MY");
                    locality = sharedPref.getString("CITY", "");
                    if (locality.length() == 0)
                        locality = "My Place";
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putLong("TimeLastSuccess2", currentTimeMillis);
                    editor.commit();
                } else if (force_update) {
                    postalcode = sharedPref.getString("poscode", "");
                    countryname = sharedPref.getString("country", "");
                    countrycode = sharedPref.getString("countrycode", "");
                    locality = sharedPref.getString("CITY", "");
                    if (locality.length() == 0)
                        locality = "My Place";
                }
            }

            Log.d("WS", ErrorStr + " " + locality + ";" + countryname + ";" + postalcode + ";" + countrycode);

            Log.d("WS", "3. country code=" + countrycode);

            // Country and code are written back every time, even when they are empty.
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("country", countryname);
            editor.putString("countrycode", countrycode);
            editor.commit();

            if (postalcode == null) postalcode = "";
            if (countryname == null) countryname = "";

        }
    }


    /**
     * When the background step returns a bitmap, it is posted to the handler as message 305. A
     * null result posts nothing.
     */
    private class GenOldSolatImageTask extends AsyncTask<Void, Void, Bitmap> {
        private Handler mHandler = null;

        public GenOldSolatImageTask(Handler handler) {
            mHandler = handler;
        }


        @Override
        protected Bitmap doInBackground(Void... params) {
            return null;
        }


        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            if (result != null) {
                Message msg = new Message();
                msg.what = 305;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        }

    }

    /**
     * Handles the app's broadcasts by action string. It is registered for six actions in onResume
     * and unregistered in onPause, so nothing is received while the activity is paused.
     */
    private class DataUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("UPLOAD_SERVICE"))
                myCafeFront.LoadTop();

            if (intent.getAction().equals("MEDIA_PLAY")) {
            }

            if (intent.getAction().equals("MEDIA_STOP")) {

            }

            // COUNT drives the on-screen badge: above 0 it is shown with the number, otherwise it
            // is hidden. NEWQUEUE optionally carries a JSON queue ticket to display.
            if (intent.getAction().equals("UPDATE_BADGE")) {

                int count = intent.getIntExtra("COUNT", 0);
                if (count > 0) {
                    TextView tv = (TextView) findViewById(R.id.notify_display);
                    tv.setText(String.valueOf(count));
                    tv.setVisibility(View.VISIBLE);
                } else {
                    TextView tv = (TextView) findViewById(R.id.notify_display);
                    tv.setVisibility(View.GONE);
                }

                String newqueue = intent.getStringExtra("NEWQUEUE");
                if (newqueue != null) {
                    if (newqueue.length() > 0) {
                        try {

                            // With a queue panel open, its big_frame is emptied and a single
                            // ticket card is added. That card appears even without meta_data and
                            // then shows only the closing "THANK YOU." line.
                            if (myCafeFront.queue_service_layout != null) {
                                JSONObject jobj = new JSONObject(newqueue);
                                LinearLayout big_frame = (LinearLayout) myCafeFront.queue_service_layout.findViewById(R.id.big_frame);
                                big_frame.removeAllViews();
                                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                View view = inflater.inflate(R.layout.notify_item, null);


                                view.findViewById(R.id.item_count).setVisibility(View.GONE);
                                view.findViewById(R.id.target_venue).setVisibility(View.GONE);
                                view.findViewById(R.id.action_img).setVisibility(View.GONE);
                                view.findViewById(R.id.lapse_id).setVisibility(View.GONE);

                                big_frame.addView(view);
                                AQuery aq = new AQuery(view);
                                (aq.id(R.id.action_name)).text("NEW TICKET");

                                String str_desc = "";
                                if (jobj.has("meta_data")) {
                                    String meta = jobj.optString("meta_data");
                                    Log.d("meta_data", meta);
                                    if (meta.length() > 6) {
                                        // meta_data is in PHP serialized form and is turned into a
                                        // MixedArray by Pherialize. The first entry holds the
                                        // ticket, and its fields become CRLF-separated lines, for
                                        // example "DATE:<date> <time>", an optional department,
                                        // "PLEASE BE SEATED." and the serving and waiting-time
                                        // lines.
                                        MixedArray array = Pherialize.unserialize(meta).toArray();
                                        if (array.size() > 0) {
                                            MixedArray posting = array.getArray(0);
                                            str_desc = "DATE:" + posting.getString("date") + " " + posting.getString("time");
                                            if (posting.containsKey("department"))
                                                str_desc = str_desc + "\r\n" + posting.getString("department") + "\r\nPLEASE BE SEATED.";
                                            else
                                                str_desc = str_desc + "\r\n" + "PLEASE BE SEATED.";

                                            (aq.id(R.id.action_type)).text(posting.getString("queue_no"));
                                            if (posting.containsKey("serving_queue")) {
                                                Log.d("meta_data", posting.getString("serving_queue"));
                                                str_desc = str_desc + "\r\n" + "WE ARE CURRENTLY SERVING NO:" + posting.getString("serving_queue");
                                                if (posting.containsKey("avg_wt"))
                                                    str_desc = str_desc + "\r\n" + "AVERAGE WAITING TIME: " + posting.getString("avg_wt");
                                                if (posting.containsKey("max_wt"))
                                                    str_desc = str_desc + "\r\n" + "MAX WAITING TIME: " + posting.getString("max_wt");
                                                if (posting.containsKey("min_wt"))
                                                    str_desc = str_desc + "\r\n" + "MIN WAITING TIME: " + posting.getString("min_wt");

                                            } else {
                                                Log.d("meta_data", "serving_queue:not exist!");
                                            }
                                        }
                                    }
                                }

                                str_desc = str_desc + "\r\n" + "THANK YOU.";
                                TextView actiontype = view.findViewById(R.id.action_type);
                                actiontype.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 42);
                                (aq.id(R.id.action_desc)).text(str_desc);

                                view.findViewById(R.id.accept_button).setVisibility(View.GONE);
                                view.findViewById(R.id.reject_button).setVisibility(View.GONE);
                                view.findViewById(R.id.block_button).setVisibility(View.GONE);



                            } else {

                                // Without a queue panel, a card is built only when the ticket has
                                // a queue_no. It replaces MyCafeFront's loading view and is
                                // inserted at index 2 of rl, with the same text layout as above.
                                JSONObject jobj = new JSONObject(newqueue);
                                if (jobj.has("meta_data")) {
                                    String meta = jobj.optString("meta_data");
                                    Log.d("meta_data", meta);
                                    if (meta.length() > 6) {
                                        MixedArray array = Pherialize.unserialize(meta).toArray();
                                        if (array.size() > 0) {
                                            MixedArray posting = array.getArray(0);
                                            if (posting.containsKey("queue_no")) {

                                                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                                View view = inflater.inflate(R.layout.notify_item, null);


                                                view.findViewById(R.id.item_count).setVisibility(View.GONE);
                                                view.findViewById(R.id.target_venue).setVisibility(View.GONE);
                                                view.findViewById(R.id.action_img).setVisibility(View.GONE);
                                                view.findViewById(R.id.lapse_id).setVisibility(View.GONE);

                                                if (myCafeFront.viewloading != null)
                                                    myCafeFront.rl.removeView(myCafeFront.viewloading);
                                                myCafeFront.viewloading = null;

                                                myCafeFront.rl.addView(view, 2);
                                                AQuery aq = new AQuery(view);
                                                (aq.id(R.id.action_name)).text("NEW TICKET");

                                                String str_desc = "";
                                                str_desc = "DATE:" + posting.getString("date") + " " + posting.getString("time");
                                                if (posting.containsKey("department"))
                                                    str_desc = str_desc + "\r\n" + posting.getString("department") + "\r\nPLEASE BE SEATED.";
                                                else
                                                    str_desc = str_desc + "\r\n" + "PLEASE BE SEATED.";

                                                (aq.id(R.id.action_type)).text(posting.getString("queue_no"));
                                                if (posting.containsKey("serving_queue")) {
                                                    Log.d("meta_data", posting.getString("serving_queue"));
                                                    str_desc = str_desc + "\r\n" + "WE ARE CURRENTLY SERVING NO:" + posting.getString("serving_queue");
                                                    if (posting.containsKey("avg_wt"))
                                                        str_desc = str_desc + "\r\n" + "AVERAGE WAITING TIME: " + posting.getString("avg_wt");
                                                    if (posting.containsKey("max_wt"))
                                                        str_desc = str_desc + "\r\n" + "MAX WAITING TIME: " + posting.getString("max_wt");
                                                    if (posting.containsKey("min_wt"))
                                                        str_desc = str_desc + "\r\n" + "MIN WAITING TIME: " + posting.getString("min_wt");

                                                } else {
                                                    Log.d("meta_data", "serving_queue:not exist!");
                                                }

                                                str_desc = str_desc + "\r\n" + "THANK YOU.";
                                                TextView actiontype = view.findViewById(R.id.action_type);
                                                actiontype.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 42);
                                                (aq.id(R.id.action_desc)).text(str_desc);

                                                view.findViewById(R.id.accept_button).setVisibility(View.GONE);
                                                view.findViewById(R.id.reject_button).setVisibility(View.GONE);
                                                view.findViewById(R.id.block_button).setVisibility(View.GONE);



                                            }
                                        }
                                    }
                                }

                            }

                        } catch (JSONException ex) {

                        }

                    }
                }

            }

            if (intent.getAction().equals("SILENT_MODE")) {
            }

            // A first launch or a database version other than 55 triggers one-time setup, but only
            // when the broadcast reports checked. Setup sets FIRST_TIME 1 and DATABASE_VERSION 55,
            // so it does not repeat.
            if (intent.getAction().equals("LOCATION_UPDATE")) {
                MainActivity.settings = PreferenceManager.getDefaultSharedPreferences(MainActivity.this.getApplicationContext());
                myCafeFront.first_time = MainActivity.settings.getInt(
                        "FIRST_TIME", 0);
                myCafeFront.DATABASE_VERSION = MainActivity.settings.getInt(
                        "DATABASE_VERSION", 0);

                intent.getBooleanExtra("prefEnglish", false);
                boolean checked = intent.getBooleanExtra("checked", false);


                boolean ok_initialize = false;
                if (myCafeFront.first_time == 0)	 ok_initialize = true;
                if (myCafeFront.DATABASE_VERSION != 55)  ok_initialize = true;

                if (ok_initialize && checked) {
                    myCafeFront.first_time = 1;
                    myCafeFront.DATABASE_VERSION = 55;
                    editor = MainActivity.settings.edit();
                    editor.putInt("FIRST_TIME", myCafeFront.first_time);
                    editor.putInt("DATABASE_VERSION", myCafeFront.DATABASE_VERSION);
                    boolean english = true;

                    // prefEnglish is true unless the device language is "ms" or "in". For example,
                    // "ms" stores false and "en" stores true.
                    english = Locale.getDefault().getLanguage().equals("ms");

                    if (english == false)
                        english = Locale.getDefault().getLanguage().equals("in");

                    english = !english;
                    editor.putBoolean("prefEnglish", english);

                    editor.commit();
                }
            }

        }

    }

    /**
     * Each fix is stored on the activity and in the lat and lng preferences, and is passed to
     * MyCafeFront. Updates then stop, so each request delivers a single fix. A reverse geocode
     * starts only after a move of more than 150 km from the last geocoded point.
     */
    @Override
    public void onLocationChanged(Location location) {
        mCurrentLocation = location;

        if (location != null) {
            Log.e(TAG, "position: " + location.getLatitude() + ", "
                    + location.getLongitude() + " accuracy: "
                    + location.getAccuracy());

            SharedPreferences sharedPref = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());

            // The stored point defaults to 0,0, so the first fix on a device is nearly always far
            // enough away to trigger a lookup.
            double llatitude = sharedPref.getFloat("LAST_LAT2", (float) 0.0);
            double llongitude = sharedPref.getFloat("LAST_LNG2", (float) 0.0);

            Location llocation = new Location("A");
            llocation.setLatitude(llatitude);
            llocation.setLongitude(llongitude);
            double lradius = 0;
            lradius = mCurrentLocation.distanceTo(llocation);
            lradius = lradius / 1000;
            if (lradius > 150) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putFloat("LAST_LAT2", (float) mCurrentLocation.getLatitude());
                editor.putFloat("LAST_LNG2", (float) mCurrentLocation.getLongitude());
                editor.commit();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // executeOnExecutor runs the lookup on the thread pool, so it does not wait
                    // behind other AsyncTasks on the default serial executor.
                    translateLocation ltrans = new translateLocation(MainActivity.this,
                            mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
                    ltrans.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MainActivity.this);
                } else {
                    translateLocation ltrans = new translateLocation(MainActivity.this,
                            mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
                    ltrans.execute(MainActivity.this);
                }
            }

            stopLocationUpdates();

            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());

            String countrycode = prefs.getString("countrycode",
                    "MY");

            Log.d("SC", "CountryCode=" + countrycode);

            editor = prefs.edit();
            editor.putFloat("lat", (float) mCurrentLocation.getLatitude());
            editor.putFloat("lng", (float) mCurrentLocation.getLongitude());
            editor.commit();

            if (myCafeFront != null)
                myCafeFront.LocationChanged(mCurrentLocation);

        }
    }


    /**
     * Pausing pauses MyCafeFront and unregisters the receiver. The object is kept, so onResume
     * registers the same instance again.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (myCafeFront != null) {
            myCafeFront.onPause();
        }

        if (dataUpdateReceiver != null) {
            unregisterReceiver(dataUpdateReceiver);
        }


    }

    /**
     * Registering the same receiver once per action adds each filter to it, and the single
     * unregisterReceiver in onPause removes all of them. The badge is redrawn from the stored
     * BADGE count.
     */
    @Override
    public void onResume() {
        super.onResume();


        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());

        if (myCafeFront != null) {
            myCafeFront.onResume();

            if (sharedPref.getInt("BADGE", 0) > 0) {

                TextView tv = (TextView) findViewById(R.id.notify_display);
                tv.setText(String.valueOf(sharedPref.getInt("BADGE", 0)));
                tv.setVisibility(View.VISIBLE);
            } else {
                TextView tv = (TextView) findViewById(R.id.notify_display);
                tv.setVisibility(View.GONE);
            }

        }

        if (dataUpdateReceiver == null)
            dataUpdateReceiver = new DataUpdateReceiver();
        IntentFilter intentFilter = new IntentFilter("UPLOAD_SERVICE");
        registerDataUpdateReceiver(intentFilter);

        intentFilter = new IntentFilter("UPDATE_BADGE");
        registerDataUpdateReceiver(intentFilter);

        intentFilter = new IntentFilter("LOCATION_UPDATE");
        registerDataUpdateReceiver(intentFilter);

        intentFilter = new IntentFilter("MEDIA_STOP");
        registerDataUpdateReceiver(intentFilter);

        intentFilter = new IntentFilter("MEDIA_PLAY");
        registerDataUpdateReceiver(intentFilter);

        intentFilter = new IntentFilter("SILENT_MODE");
        registerDataUpdateReceiver(intentFilter);



        // session_time_main counts resumes. For a user who is not activated it goes back to 0 once
        // it reaches 25; otherwise it keeps growing.
        int session_time = sharedPref.getInt("session_time_main", 0);
        session_time++;

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("session_time_main", session_time);
        editor.commit();

        if (isNotActivate) {
            if (session_time >= 25) {

                SharedPreferences.Editor editor2 = sharedPref.edit();
                editor2.putInt("session_time_main", 0);
                editor2.commit();
            }
        }


    }


    private void registerDataUpdateReceiver(IntentFilter intentFilter) {
        registerReceiver(dataUpdateReceiver, intentFilter);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(this);
        sharedPref.getBoolean("opengl", true);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Clearing the default venue blanks venue/default in metadata, takes the clock and nearby
     * views out of their parents when they exist, and empties venueid, so code 31 no longer starts
     * the parameter sequence.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int res_id = item.getItemId();
        if (res_id == R.id.clear_default_venue) {
            mOpenHelper.save_meta_data("venue", "default", "");

            if (myCafeFront.ClockView != null)
                ((LinearLayout) myCafeFront.TitleView.findViewById(R.id.event_list_buttons0)).removeView(myCafeFront.ClockView);

            if (myCafeFront.nearby_view != null)
                myCafeFront.rl.removeView(myCafeFront.nearby_view);

            myCafeFront.nearby_view = null;
            myCafeFront.ClockView = null;
            myCafeFront.venueid = "";

        }
        return super.onOptionsItemSelected(item);

    }


    @Override
    public void showMsg(String message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        // The toast is centred, and its default offsets are halved, which moves it towards the
        // middle of the screen.
        toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
        toast.show();
    }

    public void displayInterstitial() {
    }

    private void loadRewardedVideoAd(boolean btest) {

    }

    /**
     * Loads an image Uri into def_back_wide.PNG in MyCafeFront's directory and shows it as the
     * clock background. The orientation is read in the constructor, on the calling thread. The
     * background step always returns null, because its output is the file.
     */
    class SetBackGndTask extends AsyncTask<Context, ProgressBar, Drawable> {
        int rotate = 0;
        Uri selectedImage = null;
        String tracetxt = "";

        SetBackGndTask(Uri muri) {
            rotate = getOrientation(MainActivity.this, muri);
            selectedImage = muri;
        }

        @SuppressWarnings("deprecation")
        @Override
        protected Drawable doInBackground(Context... arg0) {

            tracetxt = tracetxt + "start,";
            tracetxt = tracetxt + "2,";

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            int screenheight = metrics.heightPixels;
            int screenwidth = metrics.widthPixels;

            Bitmap ret_val = null;
            // The image is first capped at about 1.2 MP. Only a rotated image (rotate > 0) is also
            // stretched to the screen size, while an upright one keeps its decoded size. A null
            // bitmap throws at compress and is caught, so no file is written.
            ret_val = getBitmap(selectedImage);

            if (rotate > 0) {
                ret_val = rotate(rotate, ret_val, screenwidth, screenheight);
            }

            tracetxt = tracetxt + "wideimg,";

            try {

                File f = new File(myCafeFront.directory, "def_back_wide.PNG");
                f.createNewFile();
                FileOutputStream fos = new FileOutputStream(f);

                ret_val.compress(Bitmap.CompressFormat.PNG, 100, fos);

                fos.close();

            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            } catch (OutOfMemoryError e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Drawable result) {
            super.onPostExecute(result);

            // The bare file name is tried first as a path. When it does not resolve, the copy
            // inside MyCafeFront's directory is loaded at a 300 px target width.
            if (myCafeFront.ClockView != null) {
                SharedPreferences mypreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                SharedPreferences.Editor mpeditor = mypreferences.edit();
                mpeditor.putString("backgnd_img", "def_back_wide.PNG");
                mpeditor.commit();

                String filename = mypreferences.getString("backgnd_img", "");

                File myfile = new File(filename);
                if (myfile.exists() == false) {
                    myfile = new File(myCafeFront.directory, "def_back_wide.PNG");
                }


                if (myfile.exists()) {
                    AQuery aq = new AQuery(myCafeFront.ClockView);
                    aq.id(R.id.clock_backgnd).image(myfile, 300);
                }
            }

        }
    }

    /**
     * Any message runs saveImage. sleep keeps at most one save pending by removing queued message
     * 0 before posting a new one.
     */
    class SavingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            saveImage();
        }

        public void sleep(long delayMillis) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
    }

    public static int getOrientation(Context context, Uri photoUri) {

        return getImageOrientation(context, photoUri);

    }

    /**
     * EXIF is read from the Uri's path first. A result of 0 or less (upright, undefined or
     * unreadable) falls back to the MediaStore column. For example, a content Uri whose path is
     * not a real file fails EXIF, gives -1, and is then looked up in MediaStore.
     */
    public static int getImageOrientation(Context context, Uri imageUri) {
        int orientation = getOrientationFromExif(new File(imageUri.
                getPath()).getAbsolutePath());
        if (orientation <= 0) {
            orientation = getOrientationFromMediaStore(context, imageUri);
        }
        return orientation;
    }

    /**
     * Maps the EXIF tag to degrees. -1 stands for undefined or unreadable, and the flip and
     * transpose values also stay -1 because no case matches them.
     */
    private static int getOrientationFromExif(String imagePath) {
        int orientation = -1;
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            int exifOrientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (exifOrientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation = 90;
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                    orientation = 0;
                    break;
                case ExifInterface.ORIENTATION_UNDEFINED:
                    orientation = -1;
                    break;
            }
        } catch (IOException e) {
            Log.e("WS", "Unable to get image exif orientation", e);
        }
        return orientation;
    }

    /**
     * Returns the orientation column of the first row, or -1 when the query gives no cursor or no
     * rows. The cursor is always closed.
     */
    private static int getOrientationFromMediaStore(Context context, Uri imageUri) {
        String[] projection = { MediaStore.Images.ImageColumns.ORIENTATION };
        Cursor cursor = context.getContentResolver().query(imageUri, projection, null, null, null);

        int orientation = -1;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                orientation = cursor.getInt(0);
            }
            cursor.close();
        }
        return orientation;
    }

    /**
     * Scales each axis on its own to the screen size, so the aspect is not kept, and then rotates.
     * For example, 2000x1500 on a 1080x1920 screen scales by 0.54 and 1.28 to 1080x1920, and a 90
     * degree turn makes it 1920x1080. An OutOfMemoryError returns null.
     */
    static Bitmap rotate(float angle, Bitmap bitmapOrg, int screenwidth, int screenheight) {
        int width = bitmapOrg.getWidth();
        int height = bitmapOrg.getHeight();
        float widthScale;
        float heightScale;

        Matrix matrix = new Matrix();

        widthScale = ((float) screenwidth) / width;
        heightScale = ((float) screenheight) / height;

        matrix.postScale(widthScale, heightScale);
        matrix.postRotate(angle);
        Bitmap resizedBitmap = null;
        try {
            resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0,
                    width, height, matrix, true);
        } catch (OutOfMemoryError err) {

        }

        return resizedBitmap;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
