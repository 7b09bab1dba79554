/*
 * Lets a user compose and send a post made of an image, a caption, optional body text, a linked
 * venue, menu or event, and a recipient. A chosen image is downsampled in a background task,
 * written out for CropResizeActivity, then shown in a GPUImageView where a filter and its strength
 * can be applied. On posting, postImage builds a form-encoded query and starts UploadService,
 * either with a ready file, with no file, or after rendering the filtered view to a PNG. Most
 * state changes arrive as messages in activity_handleMessage, keyed by numeric codes that match
 * the CheckIn actions, the image loader and the save path. Two text watchers look for an "@"
 * fragment after a one-second pause and offer matching users in a popup. Location updates geocode
 * a short address and request nearby venues.
 */
package com.ixremex.lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.BravivexApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own SeekBar listener and click listener. The seek bar drives the adjuster of the
 * current filter, and every view wired in onCreate is dispatched by its id in onClick.
 */
public class ActivityGallery extends baseActivity
        implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Becomes true after a crop result is copied into place or a 5000 message arrives. postImage
     * uses it to choose between uploading without a file and rendering the filtered view, and the
     * post button uses it to accept a post with no text.
     */
    private boolean image_loaded = false;
    /**
     * Request codes matched in onActivityResult. The venue, menu and event pickers use the literal
     * codes 150, 160 and 161 instead of constants.
     */
    private static final int REQUEST_PICK_IMAGE = 1;
    private static final int REQUEST_PICK_CAMERA = 2;
    private static final int REQUEST_PICK_CROP_IMAGE = 3;
    private static final int SAVE_POSTING = 20003;

    /**
     * Holds the filter currently applied to mGPUImageView. switchFilterTo replaces it only when
     * the class changes.
     */
    private GPUImageFilter mFilter;
    /**
     * Stays null until a filter is first chosen, so until then the seek bar only requests a
     * re-render.
     */
    private GPUImageFilterTools.FilterAdjuster mFilterAdjuster;
    private GPUImageView mGPUImageView;

    venueAdapter array_adapter;
    optionAdapter option_adapter;
    /**
     * Shared by linkOption and showNearbyVenue. Each call replaces it with a new dialog, and the
     * item and button listeners dismiss whichever dialog is current.
     */
    private Dialog list_dialog;

    /**
     * Created only when the launching intent carries extras. The text watchers, showNearbyVenue
     * and onLocationChanged read it without a null check, so those paths expect the activity to be
     * started with extras.
     */
    private CheckIn checkin = null;
    /**
     * Coordinates taken from the intent extras. They are passed on to GetMenu, while the upload
     * itself uses mCurrentLocation.
     */
    private double lat = 0;
    private double lng = 0;
    /**
     * Empty means no venue is known. It is set from the extras, the venue search result, the
     * nearby list and message 55. menu_search_btn requires it to be non-empty, and
     * onLocationChanged skips the nearby-venue request while it is set.
     */
    private String venueid = "";
    private String venue_name = "";
    /**
     * menuid and eventid exclude each other: a menu result clears eventid and an event result
     * clears menuid, so at most one of them carries a value in the upload query.
     */
    private String menuid = "";
    private String eventid = "";
    private String userid = "";
    private String target_id = "";
    /**
     * When set, a 100 message is forwarded to it after the post has been sent.
     */
    public Handler mHandler = null;
    private ProgressDialog mProgressDialog = null;
    /**
     * rating, commentid and post_ID are appended to the upload query exactly as they are held
     * here.
     */
    private int rating = 0;
    private String comment_str = "";
    private String commentid = "";
    private String post_ID = "";
    /**
     * Copied from the address label when message 99 is handled, then URL-encoded into the query.
     */
    private String post_locality = "";
    /**
     * Read from record 0 of the message 55 result and passed to GetMenu.
     */
    private int user_level = 0;
    /**
     * Makes sure the fallback nearby-venue request in onLocationChanged runs only once per
     * activity.
     */
    private boolean first_time = true;
    private File file = null;
    /**
     * Delays postImage by three seconds after the post button is pressed. Calling sleep again
     * restarts the delay, so one burst of calls produces one post.
     */
    private SavingHandler mSavingHandler = new SavingHandler();

    /**
     * Absolute path of the temporary camera file. It is saved in onSaveInstanceState so that the
     * REQUEST_PICK_CAMERA result can still open the file if the activity was recreated while the
     * camera app was running.
     */
    String mCurrentPhotoPath;

    /**
     * Local database used to count and store followings and to look up user logins for the "@"
     * popup.
     */
    private DatabaseHandler mOpenHelper;

    /**
     * Keeps the camera output path across activity recreation. onCreate reads it back before
     * REQUEST_PICK_CAMERA can be delivered.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
    }

    /**
     * Restores the camera path, wires every listener, and adjusts the controls to the extras. It
     * then builds the Direct Post dialog and, if an image path was passed, schedules that image to
     * be loaded.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Done first so that a camera result delivered after recreation finds the path.
        if (savedInstanceState != null)
            mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
        mOpenHelper = BravivexApplication.getHelper(this);

        setContentView(R.layout.activity_gallery);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        final SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(this);

        findViewById(R.id.id_filter).setOnClickListener(this);
        findViewById(R.id.id_post).setOnClickListener(this);
        findViewById(R.id.button_gallery).setOnClickListener(this);
        findViewById(R.id.button_camera).setOnClickListener(this);
        findViewById(R.id.search_btn).setOnClickListener(this);
        findViewById(R.id.menu_search_btn).setOnClickListener(this);
        findViewById(R.id.search_follower).setOnClickListener(this);
        findViewById(R.id.address_id).setVisibility(View.GONE);
        findViewById(R.id.location_id).setOnClickListener(this);
        findViewById(R.id.link2checkbox).setOnClickListener(this);
        findViewById(R.id.sharetopublic).setOnClickListener(this);
        ((EditText)findViewById(R.id.comment_id)).addTextChangedListener(filterTextWatcher);
        ((EditText)findViewById(R.id.id_content)).addTextChangedListener(filterTextWatcher2);


        mGPUImageView = (GPUImageView) findViewById(R.id.gpuimage);
        // The preview stays square until a crop result sets the ratio returned by the crop screen.
        mGPUImageView.setRatio(1.0F);//square by default
        Bundle extras = getIntent().getExtras();
        // Without extras every control stays visible and checkin is never created.
        if (extras != null) {
            image_path = extras.getString("image_path", "");
            extras.getBoolean("camera", false);

            lat = extras.getDouble("lat", 0);
            lng = extras.getDouble("lng", 0);
            venueid = extras.getString("venueid", "");
            target_id = extras.getString("target_id", "");
            // Every launch with extras starts with public sharing unchecked and with the
            // recipient, follower search, venue search, menu, caption and location controls
            // hidden. The two branches below only hide more or change check states.
            CheckBox cb = ((CheckBox)findViewById(R.id.sharetopublic));
            cb.setChecked(false);
            findViewById(R.id.link2checkbox).setVisibility(View.GONE);
            findViewById(R.id.id_post_to).setVisibility(View.GONE);
            findViewById(R.id.search_follower).setVisibility(View.GONE);
            findViewById(R.id.search_btn).setVisibility(View.GONE);
            findViewById(R.id.menu_id).setVisibility(View.GONE);
            findViewById(R.id.comment_id).setVisibility(View.GONE);
            TextView locView = (TextView) findViewById(R.id.location_id);
            locView.setVisibility(View.GONE);
            // A non-empty target_id means the post goes to that user. Both the public checkbox and
            // the venue-link checkbox are cleared so that postImage sends target_id and an empty
            // venueid.
            if (target_id.length() > 0) {
                //post to follower
                cb.setVisibility(View.GONE);
                cb.setChecked(false);
                cb = ((CheckBox)findViewById(R.id.link2checkbox));
                cb.setChecked(false);
            }
            // A venue passed in is linked at once: link2checkbox is checked so that postImage
            // appends venueid, and the venue name is placed in the location label.
            if (venueid.length() > 0) {
                cb.setVisibility(View.GONE);
                findViewById(R.id.link2checkbox).setVisibility(View.GONE);
                findViewById(R.id.id_post_to).setVisibility(View.GONE);
                findViewById(R.id.search_follower).setVisibility(View.GONE);
                findViewById(R.id.search_btn).setVisibility(View.GONE);
                findViewById(R.id.menu_id).setVisibility(View.GONE);
                cb.setChecked(false);
                venue_name = extras.getString("venue_name", "");
                // Looked up again because cb may still be sharetopublic or may already be
                // link2checkbox, depending on whether the target branch ran.
                cb = (CheckBox) findViewById(R.id.link2checkbox);
                cb.setChecked(true);
                locView.setText(venue_name);
            }
            userid = extras.getString("userid");
            // A missing userid becomes an empty string, so queries contain "userid=" rather than
            // "userid=null".
            if (userid == null) userid = "";
            checkin = new CheckIn(this,true, userid);

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Falls back to "MY" when no country code has been stored.
            checkin.country_code = pref.getString("countrycode", "MY");
            checkin.mHandler = mUpdateHandler;
        }
        // Entries of the Direct Post dialog. Choosing position 0 writes "@site_admin" into the
        // recipient view, which postImage turns into target_id 1; the second entry clears the
        // view.
        Item[] items = new Item[] {
                new Item("BravivexApps"   ,   R.drawable.ic_launcher3),
                new Item("..."   ,   0)
        };
        ArrayAdapter<Item> adapter = new ArrayAdapter<Item>(
                this,
                android.R.layout.select_dialog_item,
                android.R.id.text1,
                items){
            // Reuses the standard row and places the item's icon to the left of its text. An icon
            // id of 0 leaves the row without an image.
            public View getView(int position, View convertView, ViewGroup parent) {
                //Use super class to create the View
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView)v.findViewById(android.R.id.text1);

                //Put the image on the TextView
                tv.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);

                //Add margin between image and text (support various screen densities)
                int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
                tv.setCompoundDrawablePadding(dp5);

                return v;
            }
        };

        // Kept in a field because the search_follower click shows this dialog later.
        builder = new AlertDialog.Builder(this);
        builder.setTitle("Direct Post");
        builder.setAdapter( adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item ) {
                if (item == 0) {//bravivex admin
                    ((TextView) findViewById(R.id.id_post_to)).setText("@site_admin");
                } else {
                    ((TextView) findViewById(R.id.id_post_to)).setText("");
                }
            }
        });
        // Defers loading the passed image by 200 ms, until after onCreate has returned. Only
        // onFinish does any work.
        if (image_path.length() > 0) {
            new CountDownTimer(200, 1000) {
                public void onTick(long millisUntilFinished) {
                }
                public void onFinish() {
                    handleImage(Uri.fromFile(new File(image_path)),false);
                }
            }.start();
        }

    }
    /**
     * Position and width of the text change most recently reported by either watcher. The
     * background search loop widens them until they cover an "@" fragment, and show_user_info uses
     * them to replace that span.
     */
    private int start_index = 0;
    private int count_change = 0;

    String find_user_login(String str, int start_index, int count_change) {
        str = str.substring(start_index);
        int index = str.indexOf("@");
        if (index < 0 || index > count_change) return "";
        return str.substring(index, count_change);
    }

    /**
     * Debounce period: a search runs only once typing has paused for one second.
     */
    private final long DELAY = 1000; // milliseconds
    /**
     * Shared by both watchers, so a keystroke in either field cancels a search still pending from
     * the other.
     */
    private Timer timer = new Timer();

    private AlertDialog.Builder builder;

    /**
     * Watches the caption field and, after a pause, looks up the user login being typed after an
     * "@".
     */
    private TextWatcher filterTextWatcher = new TextWatcher() {

        public void onTextChanged(final CharSequence s, final int start,
                                  int before, int count) {
            // A cancelled Timer cannot schedule again, which is why afterTextChanged creates a new
            // one each time.
            if (timer != null)
                timer.cancel();
            start_index = start;
            count_change = count;
            Log.d("WW", "start=" + start + " before=" + before + " count=" + count);
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void afterTextChanged(final Editable s) {
            // An empty field schedules nothing.
            if (s.length() >= 1) {
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Walks start_index back one character and widens count_change by one on
                        // each pass until a fragment starting with "@" is found. It stops when
                        // start_index drops below 0 or the window grows past 7 characters.
                        do {
                            String start = find_user_login(s.toString(), start_index, count_change);
                            if (start.length() != 0) {
                                Log.d("ww", ">>>" + start.substring(1));
                                boolean search = false;
                                // No search is started while checkin reports that it is loading.
                                if (checkin.bloading == false) {
                                    int following = mOpenHelper.get_total_followings();
                                    // The length checks test the whole text, not the fragment. Any
                                    // text of two or more characters sends action 62 and clears
                                    // the flag, and zero followings sends action 5 and clears it.
                                    // So the local lookup runs only for one-character text with 1
                                    // to 19 followings.
                                    if (s.length() >= 1 && following < 20) search = true;
                                    if (s.length() >= 2 && following < 50) search = true;
                                    if (s.length() >= 3 && following < 100) search = true;
                                    if (following == 0) {
                                        // Action 5 is sent with this view. Case 5 of
                                        // activity_handleMessage stores every record of
                                        // checkin.json as a following and then shows the popup for
                                        // the view in the message.
                                        checkin.do_server_action(5, findViewById(R.id.comment_id), null);
                                        search = false;//delay to next time
                                    }
                                    if (s.length() >= 2) {
                                        // searchtxt has to be set before action 62 is started,
                                        // because it carries the fragment without the "@".
                                        checkin.searchtxt = start.substring(1);
                                        checkin.do_server_action(62, findViewById(R.id.comment_id), null);
                                        search = false;
                                    }
                                }
                                if (search) {
                                    // The matches are handed to checkin.mHandler as message 3000
                                    // rather than building the popup on the Timer thread. The
                                    // array travels in the view's tag, and case 3000 reads it back
                                    // from there.
                                    JSONArray json = mOpenHelper.query_user_login(start.substring(1));
                                    if (checkin.mHandler != null) {
                                        Message m = new Message();
                                        m.what = 3000;
                                        findViewById(R.id.comment_id).setTag(json);
                                        m.obj = findViewById(R.id.comment_id);
                                        checkin.mHandler.sendMessage(m);
                                    }
                                }
                                // Stops at the first fragment found, so each pause starts at most
                                // one search.
                                break;
                            }
                            start_index--;
                            count_change++;
                        } while (start_index >= 0 && count_change <= 7);
                        Log.d("WW", s.toString());
                    }
                }, DELAY);
            }
        }
    };
    /**
     * Same search logic as filterTextWatcher, applied to the content field. It shares the timer
     * and the two index fields with filterTextWatcher.
     */
    private TextWatcher filterTextWatcher2 = new TextWatcher() {

        public void onTextChanged(final CharSequence s, final int start,
                                  int before, int count) {
            if (timer != null)
                timer.cancel();
            start_index = start;
            count_change = count;
            Log.d("WW", "start=" + start + " before=" + before + " count=" + count);
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void afterTextChanged(final Editable s) {
            if (s.length() >= 1) {
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        do {
                            String start = find_user_login(s.toString(), start_index, count_change);
                            if (start.length() != 0) {
                                Log.d("ww", ">>>" + start.substring(1));
                                boolean search = false;
                                if (checkin.bloading == false) {
                                    int following = mOpenHelper.get_total_followings();
                                    if (s.length() >= 1 && following < 20) search = true;
                                    if (s.length() >= 2 && following < 50) search = true;
                                    if (s.length() >= 3 && following < 100) search = true;
                                    if (following == 0) {
                                        checkin.do_server_action(5, findViewById(R.id.id_content), null);
                                        search = false;//delay to next time
                                    }
                                    if (s.length() >= 2) {
                                        checkin.searchtxt = start.substring(1);
                                        checkin.do_server_action(62, findViewById(R.id.id_content), null);
                                        search = false;
                                    }
                                }
                                if (search) {
                                    JSONArray json = mOpenHelper.query_user_login(start.substring(1));
                                    if (checkin.mHandler != null) {
                                        Message m = new Message();
                                        m.what = 3000;
                                        findViewById(R.id.id_content).setTag(json);
                                        m.obj = findViewById(R.id.id_content);
                                        checkin.mHandler.sendMessage(m);
                                    }
                                }
                                break;
                            }
                            start_index--;
                            count_change++;
                        } while (start_index >= 0 && count_change <= 7);
                        Log.d("WW", s.toString());
                    }
                }, DELAY);
            }
        }
    };
    /**
     * Offers Event and Menu as link targets. Choosing Menu opens GetMenu with new_menu true under
     * request 160, and choosing Event opens it with new_event true under request 161.
     * onActivityResult stores the returned id.
     */
    void linkOption() {
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONObject json = new JSONObject();
        try {
            json.put("type", "Event");
            list.add(json);
        } catch (org.json.JSONException e) {
        }
        json = new JSONObject();
        try {
            json.put("type", "Menu");
            list.add(json);
        } catch (org.json.JSONException e) {
        }
        option_adapter = new optionAdapter(ActivityGallery.this,
                R.layout.venue_component, list);

        list_dialog = new Dialog(this);
        list_dialog.setTitle("Link to");
        list_dialog.setContentView(R.layout.list_dialog);

        ListView listView = (ListView) list_dialog.findViewById(R.id.component_list);
        listView.setAdapter(option_adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // arg2 is the list position. Its "type" value decides which request is started.
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                try {
                    if (option_adapter.getItem(arg2).getString("type").equals("Menu")) {
                        Intent i = new Intent(ActivityGallery.this, GetMenu.class);

                        i.putExtra("name", "");
                        i.putExtra("lat", lat);
                        i.putExtra("lng", lng);
                        i.putExtra("user_level", user_level);
                        i.putExtra("checkin", true);
                        i.putExtra("moduleid", "ucafe");
                        i.putExtra("venueid", venueid);
                        i.putExtra("subcategory", "VENUEITEM");
                        i.putExtra("userid", userid);
                        i.putExtra("click_done", true);
                        i.putExtra("new_menu", true);
                        i.putExtra("new_event", false);
                        startActivityForResult(i, 160);
                    }
                    else {
                        Intent i = new Intent(ActivityGallery.this, GetMenu.class);

                        i.putExtra("name", "");
                        i.putExtra("lat", lat);
                        i.putExtra("lng", lng);
                        i.putExtra("user_level", user_level);
                        i.putExtra("checkin", true);
                        i.putExtra("moduleid", "ucafe");
                        i.putExtra("venueid", venueid);
                        i.putExtra("subcategory", "VENUEITEM");
                        i.putExtra("userid", userid);
                        i.putExtra("click_done", true);
                        i.putExtra("new_menu", false);
                        i.putExtra("new_event", true);
                        startActivityForResult(i, 161);
                    }
                    // The dialog is dismissed only after an activity has been started, and not at
                    // all if reading "type" throws.
                    list_dialog.dismiss();

                } catch (org.json.JSONException e) {
                }
            }
        });

        // The positive button closes the dialog without choosing anything.
        Button done = ((Button) list_dialog.findViewById(R.id.positive_button));
        done.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                list_dialog.dismiss();
            }
        });

        list_dialog.show();

    }

    /**
     * Lists nearby venues from checkin.json, where record 0 holds the user's own data (see case
     * 55) and records from index 1 are venues. With three records the dialog shows two venues;
     * with two or fewer it does not open.
     */
    void showNearbyVenue() {
        if (checkin.json == null) return;
        if (checkin.json.length() <= 2) return;
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 1; i < checkin.json.length(); i++) {
            try {
                list.add(checkin.json.getJSONObject(i));
            } catch (org.json.JSONException e) {
            }
        }
        array_adapter = new venueAdapter(ActivityGallery.this,
                R.layout.venue_component, list);

        list_dialog = new Dialog(this);
        list_dialog.setTitle("Link to Venue");
        list_dialog.setContentView(R.layout.list_dialog);

        ListView listView = (ListView) list_dialog.findViewById(R.id.component_list);
        listView.setAdapter(array_adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                try {
                    TextView locView = (TextView) findViewById(R.id.location_id);
                    // List position arg2 maps to JSON index arg2 + 1 because record 0 was skipped
                    // when the list was built.
                    venueid = checkin.json.getJSONObject(arg2 + 1).optString("venueid");
                    // "%6.02f" pads to six characters with two decimals, so a distance of 0.123 is
                    // shown as "  0.12 km away".
                    locView.setText(checkin.json.getJSONObject(arg2 + 1).optString("name") + " [" + String.format("%6.02f km away", checkin.json.getJSONObject(arg2 + 1).optDouble("distance")) + "]");
                    ((CheckBox)findViewById(R.id.link2checkbox)).setChecked(true);
                    list_dialog.dismiss();
                } catch (org.json.JSONException e) {
                }
            }
        });

        Button done = ((Button) list_dialog.findViewById(R.id.positive_button));
        done.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                list_dialog.dismiss();
            }
        });

        list_dialog.show();

    }

    void show_user_info(final JSONArray json, final EditText v) {
        PopupMenu popup = new PopupMenu(this, v);
        for (int i = 0; i < json.length(); i++) {
            try {
                // A record without nickname or user_login is left out, but the ids of the
                // remaining items still equal their array indices.
                popup.getMenu().add(0, i, 0, json.getJSONObject(i).getString("nickname") + "@" + json.getJSONObject(i).getString("user_login"));
            } catch (org.json.JSONException e) {
            }
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                try {
                    String content = v.getText().toString();
                    String content1 = content.substring(0, start_index);
                    String content2 = content.substring(start_index + count_change);
                    String content3 = "@" + json.getJSONObject(item.getItemId()).getString("user_login");
                    String newComment = content1 + content3 + content2;
                    v.setText(newComment);
                    v.setSelection(v.getText().length());
                } catch (org.json.JSONException e) {
                }
                return true;
            }
        });

        popup.show();
    }
    /**
     * Dispatches on msg.what. Any exception thrown by a case is caught and logged together with
     * its code, so a malformed result drops that one message instead of ending the activity.
     */
    @Override
    protected void activity_handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case 5:
                    // Saves every returned record as a following before offering the popup. The
                    // popup is shown only when the message carries a view.
                    if (checkin.json.length() > 0) {
                        for (int i = 0; i < checkin.json.length(); i++) {
                            mOpenHelper.add_following(checkin.json.getJSONObject(i));
                        }
                        if (msg.obj != null)
                            show_user_info(checkin.json, (EditText) msg.obj);
                    }
                    break;
                case 62:
                    if (checkin.json.length() > 0 && msg.obj != null) {
                        show_user_info(checkin.json, (EditText) msg.obj);
                    }
                    break;
                // Record 0 supplies user_level and the subtitle in every case. When the user has
                // not already linked a venue, record 1 becomes the venue and the location label.
                // The link box is checked only when that venue is within 0.05 and is either the
                // only venue or the next one is farther than 0.05. Example: distances 0.03 and
                // 0.20 check it; 0.03 and 0.04 leave it unchecked.
                case 55:
                    CheckBox cb2 = (CheckBox)findViewById(R.id.link2checkbox);
                    if (!cb2.isChecked()) {
                        if (checkin.json.length() > 0) {
                            user_level = checkin.json.getJSONObject(0).optInt("user_level");
                            actionBar.setSubtitle(checkin.json.getJSONObject(0).optString("nickname") + "@" + checkin.json.getJSONObject(0).optString("user_login"));

                            if (checkin.json.length() > 1) {
                                TextView locView = (TextView) findViewById(R.id.location_id);
                                venueid = checkin.json.getJSONObject(1).optString("venueid");
                                locView.setText(checkin.json.getJSONObject(1).optString("name") + " [" + String.format("%6.02f km away", checkin.json.getJSONObject(1).optDouble("distance")) + "]");
                                if (checkin.json.getJSONObject(1).optDouble("distance") <= 0.05) {
                                    if (checkin.json.length() == 2) cb2.setChecked(true);
                                    else if (checkin.json.getJSONObject(2).optDouble("distance") > 0.05) {
                                        cb2.setChecked(true);
                                    }
                                }
                            }
                        }
                    }
                    else {
                        if (checkin.json.length() > 0) {
                            user_level = checkin.json.getJSONObject(0).optInt("user_level");
                            actionBar.setSubtitle(checkin.json.getJSONObject(0).optString("nickname") + "@" + checkin.json.getJSONObject(0).optString("user_login"));
                        }
                    }
                    break;
                case 3000: {
                    EditText editText = (EditText) msg.obj;
                    show_user_info((JSONArray) editText.getTag(), editText);
                }
                break;
                // Sends the post only when the caption is not empty, and then closes the activity.
                case 99:
                    comment_str = ((EditText) findViewById(R.id.comment_id)).getText().toString();
                    post_locality = ((TextView) findViewById(R.id.address_id)).getText().toString();
                    if (comment_str.length() > 0) {
                        postImage(true);
                        finish();
                    }
                    else showMsg("Please enter comments!");
                    break;
                // Receives the bitmap produced by LoadImageTask and writes it as crop_img.png in
                // the external directory. It then opens CropResizeActivity for that file. The
                // bitmap is recycled afterwards, because from here on the crop screen works from
                // the file. A null bitmap from a failed decode throws in this block and ends up in
                // the printStackTrace catch.
                case 911: {
                    Bitmap bm = (Bitmap) msg.obj;
                    try {
                        File imgBackgnd = BravivexApplication.get_external_path();
                        if (imgBackgnd.exists()) {
                            if (!imgBackgnd.exists()) {
                                if (!imgBackgnd.exists()) {
                                    imgBackgnd.mkdir();
                                }
                            }
                            PreferenceManager.getDefaultSharedPreferences(this);
                            Log.d("packagename", "" + imgBackgnd.getAbsolutePath());
                            File raw = new File(imgBackgnd, "crop_img.png");
                            FileOutputStream f = null;
                            try {
                                f = new FileOutputStream(raw);
                                // PNG is lossless, so the quality argument of 100 has no effect on
                                // the output.
                                bm.compress(Bitmap.CompressFormat.PNG, 100, f);
                                f.flush();
                                f.close();
                                Intent intent = new Intent(ActivityGallery.this, CropResizeActivity.class);
                                intent.putExtra("file", "crop_img.png");
                                intent.putExtra("width_ratio", 1.0f);
                                intent.putExtra("aspect_ratio", 1.0f);
                                intent.putExtra("min_width_ratio", 0.5f);

                                startActivityForResult(intent, REQUEST_PICK_CROP_IMAGE);
                            } catch (IOException e) {
                            }
                        }

                        bm.recycle();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
                // Re-enables the post button that onClick disabled, so the user can retry.
                case 5001:
                    findViewById(R.id.id_post).setEnabled(true);
                    showMsg("Failed! try again!");
                break;

                // Keeps the saved file and closes the activity.
                case 5000:
                    this.file = (File)msg.obj;
                    image_loaded = true;
                    findViewById(R.id.id_post).setEnabled(true);
                    finish();
                    break;

                // Sends the post, dismisses any progress dialog, closes the activity and then
                // passes a 100 message on to mHandler if one is set.
                case 100:
                    postImage(false);
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    finish();

                    Message message = new Message();
                    message.what = 100;
                    if (mHandler != null) mHandler.sendMessage(message);
                    break;


            }
        } catch (Exception e) {
            Log.e("CBACT", "Message Handler=" + Integer.toString(msg.what) + " err=" + e.getMessage());
        }
    }

    /**
     * Streams src into dst in 1 KB blocks. The nested finally blocks close both streams even if a
     * read or write throws, and the output is closed before the input.
     */
    public void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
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
     * Routes every picker result. Results with a code not listed here go to the base class.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        Log.d("WW", "Activity Result=" + Integer.toString(requestCode) + " result=" + Integer.toString(resultCode));
        switch (requestCode) {
            case REQUEST_PICK_IMAGE:
                if (resultCode == RESULT_OK) {
                    // The gallery result delivers a URI in the intent.
                    handleImage(data.getData(), true);
                }
                break;

            case REQUEST_PICK_CAMERA:
                if (resultCode == RESULT_OK) {
                    // The camera writes to the file created by createImageFile and returns no
                    // data, so the image is loaded from mCurrentPhotoPath.
                    handleImage(Uri.fromFile(new File(mCurrentPhotoPath)), false);
                }
                break;
            case REQUEST_PICK_CROP_IMAGE:
                // An "arg" of 1 sets nocrop, which makes postImage upload image_post.png directly
                // instead of rendering the filtered view. The ratio defaults to 1.0.
                if (resultCode == RESULT_OK) {
                    float ratio =data.getFloatExtra("ratio", 1.0f);
                    int arg =data.getIntExtra("arg",0);
                    if (arg == 1)
                        nocrop=true;
                    Log.d("cropping", "ratio:" + ratio);
                    try {
                        File imagePost = BravivexApplication.get_external_path();
                        if (imagePost.exists()) {
                            if (!imagePost.exists()) {
                                if (!imagePost.exists()) {
                                    imagePost.mkdir();
                                }
                            }
                            PreferenceManager.getDefaultSharedPreferences(this);
                            Log.d("packagename", "" + imagePost.getAbsolutePath());
                            File raw = new File(imagePost, "image_post.png");
                            File bg_raw = new File(imagePost, "event_backgnd_crop.png");
                            try {
                                // Copies event_backgnd_crop.png to image_post.png and shows that
                                // file. The preview ratio is set to the crop ratio so the preview
                                // keeps the same shape.
                                copy(bg_raw,raw);
                                image_loaded = true;
                                mGPUImageView.setImage(raw);
                                mGPUImageView.setRatio(ratio);
                            } catch (IOException e) {
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Result of the venue search started by search_btn. The returned venue is linked by
            // checking link2checkbox.
            case 150://venue search
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        venueid =data.getStringExtra("venueid");
                        TextView locView = (TextView) findViewById(R.id.location_id);
                        locView.setText(data.getStringExtra("name"));
                        CheckBox cb2 = (CheckBox) findViewById(R.id.link2checkbox);
                        cb2.setChecked(true);
                    }
                }
                break;
            // The menu and event results check link2checkbox and also disable it. The user can no
            // longer uncheck it, so venueid is always sent with the linked item.
            case 160://menu
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        menuid =data.getStringExtra("menuid");
                        eventid = "";//no event
                        TextView locView = (TextView) findViewById(R.id.menu_id);
                        locView.setText(data.getStringExtra("name"));
                        CheckBox cb2 = (CheckBox) findViewById(R.id.link2checkbox);
                        cb2.setChecked(true);
                        cb2.setEnabled(false);
                    }
                }
                break;
            case 161://event
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        eventid =data.getStringExtra("eventid");
                        menuid = "";//no menu
                        TextView locView = (TextView) findViewById(R.id.menu_id);
                        locView.setText(data.getStringExtra("event_name"));
                        CheckBox cb2 = (CheckBox) findViewById(R.id.link2checkbox);
                        cb2.setChecked(true);
                        cb2.setEnabled(false);
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private String image_path = "";
    /**
     * Creates a uniquely named temporary .jpg in the app's external pictures directory. The path
     * is recorded before returning so the camera result can find the file.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile("tempFileName", ".jpg", storageDir);

        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Set by the crop result when it returns arg 1, and read in postImage.
     */
    private boolean nocrop=false;
    @Override
    public void onClick(final View v) {

        int id = v.getId();
        // Stores the public-sharing choice in the preferences under "share2public". commit writes
        // it synchronously.
        if (id == R.id.sharetopublic) {
            boolean checked = ((CheckBox) findViewById(R.id.sharetopublic)).isChecked();
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("share2public", checked);
            editor.commit();
        } else if (id == R.id.link2checkbox) {
            // Checking the box opens the nearby-venue list. Unchecking it only drops venueid from
            // the next post.
            if (((CheckBox) findViewById(R.id.link2checkbox)).isChecked()) showNearbyVenue();
        } else if (id == R.id.location_id) {
            showNearbyVenue();
        } else if (id == R.id.search_follower) {
            builder.show();
        } else if (id == R.id.search_btn) {
            // Opens GetMenu as a venue search under request 150, passing an empty venueid.
            Intent i = new Intent(ActivityGallery.this, GetMenu.class);

            i.putExtra("name", "");
            i.putExtra("lat", lat);
            i.putExtra("lng", lng);
            i.putExtra("checkin", true);
            i.putExtra("user_level", user_level);
            i.putExtra("moduleid", "ucafe");
            i.putExtra("venueid", "");
            i.putExtra("subcategory", "VENUE");
            i.putExtra("userid", userid);
            i.putExtra("click_done", true);
            i.putExtra("new_menu", true);
            startActivityForResult(i, 150);
        } else if (id == R.id.menu_search_btn) {
            if (venueid.length() > 0)
                linkOption();
            else showMsg("Please select venue!");
        } else if (id == R.id.id_post) {
            comment_str = ((EditText) findViewById(R.id.comment_id)).getText().toString();
            EditText contentText = ((EditText)findViewById(R.id.id_content));
            String content = contentText.getText().toString();
            if (comment_str.length() <= 0 && content.length()<=0 && image_loaded == false) {
                showMsg("Please write a caption or a content!");
            } else {
                v.setEnabled(false);
                hideSoftKeyboard(contentText);
                showMsg("Wait....!");
                mSavingHandler.sleep(3000);
            }
        } else if (id == R.id.button_gallery) {
            final Intent gallery = new Intent(Intent.ACTION_PICK);
            gallery.setType("image/*");
            startActivityForResult(gallery, REQUEST_PICK_IMAGE);
        } else if (id == R.id.button_camera) {
            // If the temporary file cannot be created, no camera intent is started.
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File

            }
            // Continue only if the File was successfully created
            if (photoFile != null) {

                //use standard intent to capture an image
                Intent captureIntent =
                        new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    captureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri phototFileURI = FileProvider.getUriForFile(ActivityGallery.this, getResources().getString(R.string.file_provider), photoFile);
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, phototFileURI);
                } else {
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(photoFile));
                }
                //we will handle the returned data in onActivityResult
                startActivityForResult(captureIntent, REQUEST_PICK_CAMERA);
            }
        } else if (id == R.id.id_filter) {
            // Applies the chosen filter and asks the view to render again so the change shows at
            // once.
            GPUImageFilterTools.showDialog(this, new GPUImageFilterTools.OnGpuImageFilterChosenListener() {

                @Override
                public void onGpuImageFilterChosenListener(final GPUImageFilter filter) {
                    switchFilterTo(filter);
                    mGPUImageView.requestRender();
                }

            });
        }
    }

    /**
     * Sets the input type to TYPE_NULL, so the field stops bringing up the soft keyboard from then
     * on, and then hides the keyboard that is currently shown.
     */
    protected void hideSoftKeyboard(EditText input) {

        input.setInputType(InputType.TYPE_NULL); // disable soft input

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }

    /**
     * Builds the upload query and starts UploadService. Example, with no venue linked, public
     * sharing on, userid "7" and caption "hi there":
     * "venueid=&target_id=2&userid=7&commentid=&post_ID=&comment=hi+there&rate=0&menuid=&eventid=&post_locality=..."
     * followed by the content and location fields when present.
     */
    private void postImage(boolean done) {
        try {

            boolean post_venue = ((CheckBox) findViewById(R.id.link2checkbox)).isChecked();
            // "venueid=" is always sent. It gets a value only when link2checkbox is checked.
            String querystr = "venueid=";
            if (post_venue) {
                querystr += venueid;
            }
            TextView target_id_view = (TextView) findViewById(R.id.id_post_to);
            boolean share2public = ((CheckBox) findViewById(R.id.sharetopublic)).isChecked();
            // Public sharing takes precedence and sends target 2. Otherwise "@site_admin" in the
            // recipient view sends 1, and anything else sends target_id.
            if (share2public) {
                querystr += "&target_id=" + 2;
            }
            else if (target_id_view.getText().equals("@site_admin"))
                querystr += "&target_id=" + 1;
            else querystr += "&target_id=" + target_id;
            querystr += "&userid=" + userid;
            querystr += "&commentid=" + commentid;
            querystr += "&post_ID=" + post_ID;

            // Only the free-text fields are URL-encoded. The ids are appended as they are.
            querystr += "&comment=" + URLEncoder.encode(comment_str, "UTF-8");

            querystr += "&rate=" + String.valueOf(rating);
            querystr += "&menuid=" + menuid;
            querystr += "&eventid=" + eventid;
            querystr += "&post_locality=" + URLEncoder.encode(post_locality, "UTF-8");
            EditText contentText = ((EditText)findViewById(R.id.id_content));
            String content = contentText.getText().toString();
            if (content.length() > 0)
                querystr += "&post_content=" + URLEncoder.encode(content, "UTF-8");
            // Coordinates are added only once a location update has been received.
            if (mCurrentLocation != null) {
                querystr += "&lat=" + String.valueOf(mCurrentLocation.getLatitude());
                querystr += "&lng=" + String.valueOf(mCurrentLocation.getLongitude());
            }
            Intent intent = new Intent(ActivityGallery.this, UploadService.class);
            intent.putExtra("querystr", querystr);
            intent.putExtra("svr_url", "actif_functions.php?id=20003&");
            intent.putExtra("delete", true);
            intent.putExtra("title", comment_str);
            // There are three ways to send. With nocrop set, the cropped image_post.png is
            // uploaded and the activity closes. With no image loaded, an empty filename is sent
            // and the activity closes. Otherwise the filtered view is rendered to a PNG through
            // saveToPictures along with this intent and mUpdateHandler, and closing is left to
            // message handling such as case 5000.
            if(nocrop)
            {
                File imagePost = BravivexApplication.get_external_path();
                if (imagePost.exists()) {
                    if (!imagePost.exists()) {
                        if (!imagePost.exists()) {
                            imagePost.mkdir();
                        }
                    }
                    File raw = new File(imagePost, "image_post.png");
                    intent.putExtra("filename", raw.getAbsolutePath());
                    startService(intent);
                    finish();
                }
            }
            else if (image_loaded == false) {
                intent.putExtra("filename", "");
                startService(intent);
                finish();
            }
            else {
                // The file name is the current time in milliseconds followed by ".png".
                String filename = System.currentTimeMillis() + ".png";
                showMsg("Saving...");
                GPUImageFilterTools.saveToPictures(mGPUImageView, filename, intent, mUpdateHandler);
            }
        } catch (UnsupportedEncodingException e) {
            Log.d("WW", e.getMessage());
        }
    }
    /**
     * Replaces the filter only when none is set yet or when the new filter has a different class.
     * Choosing the same kind again keeps the current filter and its adjusted value. A new adjuster
     * is built together with each new filter.
     */
    private void switchFilterTo(final GPUImageFilter filter) {
        if (mFilter == null
                || (filter != null && !mFilter.getClass().equals(filter.getClass()))) {
            mFilter = filter;
            mGPUImageView.setFilter(mFilter);
            mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(mFilter);
        }
    }

    /**
     * Passes the slider position to the adjuster of the current filter, then requests a render in
     * every case.
     */
    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        if (mFilterAdjuster != null) {
            mFilterAdjuster.adjust(progress);
        }
        mGPUImageView.requestRender();
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {

    }

    /**
     * Saves the location in this activity and in checkin. When the device has moved more than 150
     * m and over 90 s have passed since the last stored fix, the address is reverse-geocoded and
     * nearby venues are requested. Otherwise the cached address is shown, and the first call sends
     * a nearby-venue request if none has returned yet.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            mCurrentLocation = location;
            checkin.mCurrentLocation = mCurrentLocation;
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // The last fix is stored as floats. Before any fix has been stored it reads as 0,0, so
            // the first real location is normally far enough away to trigger geocoding.
            double last_latitude = pref.getFloat("LAST_LAT4", 0);
            double last_longitude = pref.getFloat("LAST_LNG4", 0);
            long last_time = pref.getLong("LAST_TIME4", 0);

            Location last_location = new Location("A");
            last_location.setLatitude(last_latitude);
            last_location.setLongitude(last_longitude);
            double distance = mCurrentLocation.distanceTo(last_location);
            Log.d("SW", "distance=" + distance);
            long time = System.currentTimeMillis();
            List<Address> addresses = null;
            // 1000 * 90 = 90,000 ms. Both conditions must hold, and the new fix and time are saved
            // before the lookup starts.
            if (distance > 150.0 && time - last_time > 1000 * 90) {//90 seconds
                SharedPreferences.Editor editor = pref.edit();
                editor.putFloat("LAST_LAT4", (float) mCurrentLocation.getLatitude());
                editor.putFloat("LAST_LNG4", (float) mCurrentLocation.getLongitude());
                editor.putLong("LAST_TIME4", time);
                editor.commit();
                try {
                    Geocoder geocoder = new Geocoder(ActivityGallery.this, Locale.getDefault());
                    // Requests a single address. An I/O error or invalid coordinates leave
                    // addresses null, and the method then returns without updating the label or
                    // asking for venues.
                    addresses = geocoder.getFromLocation(
                            mCurrentLocation.getLatitude(),
                            mCurrentLocation.getLongitude(),
                            // get just a single address
                            1);
                } catch (IOException | IllegalArgumentException ioException) {
                }
                if (addresses == null || addresses.size() == 0) {
                    return;
                }
                else {
                    Address address = addresses.get(0);
                    ArrayList<String> addressFragments = new ArrayList<String>();

                    // Join the first two address lines
                    String fullAddress = "";
                    for(int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                        addressFragments.add(address.getAddressLine(i));
                        if (i == 1) {
                            fullAddress += ", " + address.getAddressLine(i);
                            break;
                        } else fullAddress = address.getAddressLine(i);
                        Log.d("SC",address.getAddressLine(i));
                    }
                    SharedPreferences.Editor editor2 = pref.edit();
                    editor2.putString("CUR_LOC", fullAddress);
                    editor2.commit();
                    ((TextView)findViewById(R.id.address_id)).setText(fullAddress);
                    // A venue that is already fixed is not replaced by a nearby search.
                    if (venueid.length() > 0) return;
                    if (checkin != null ) {
                        // Asks for action 55 within 0.3 of the current position, for example
                        // "function_id=55&userid=7&distance=0.3&lat=...&lng=...". Case 55 of
                        // activity_handleMessage reads the result.
                        checkin.querystr = "function_id=" + String.valueOf(55) + "&userid=" + userid + "&distance=0.3";
                        checkin.querystr += "&lat=" + String.valueOf(mCurrentLocation.getLatitude());
                        checkin.querystr += "&lng=" + String.valueOf(mCurrentLocation.getLongitude());
                        checkin.do_server_action(55, null, null);
                    }
                }
            }
            else {
                if (first_time) {
                    first_time = false;
                    if (checkin.json == null) {
                        checkin.querystr = "function_id=" + String.valueOf(55) + "&userid=" + userid + "&distance=0.3";
                        checkin.querystr += "&lat=" + String.valueOf(mCurrentLocation.getLatitude());
                        checkin.querystr += "&lng=" + String.valueOf(mCurrentLocation.getLongitude());
                        checkin.do_server_action(55, null, null);
                    }
                }
                // Shows the address cached by the last successful geocode, or an empty label if
                // there is none yet.
                String fullAddress = pref.getString("CUR_LOC", "");
                Log.d("SC", "CUR_LOC=" + fullAddress);
                ((TextView)findViewById(R.id.address_id)).setText(fullAddress);
            }
        }
    }

    /**
     * Every message it receives, whatever its code, sends the post.
     */
    class SavingHandler extends Handler {
        public void handleMessage(Message msg) {
            postImage(true);
        }

        public void sleep(long delayMillis) {
            // Removes any pending message 0 before queuing a new one, so calls made within the
            // delay restart the wait instead of posting twice.
            this.removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
    };

    /**
     * Deletes the previously saved file, if any, and then renders the filtered view again to a new
     * file name.
     */
    private void saveImage() {
        if (file != null) {
            if (file.exists())
                file.delete();
            file = null;
        }
        String filename = System.currentTimeMillis() + ".png";
        showMsg("Saving...");
        GPUImageFilterTools.saveToPictures(mGPUImageView, filename, null, mUpdateHandler);
    }

    private void handleImage(final Uri selectedImage, final boolean rescale) {
        Log.d("WW", "handleImage");
        new LoadImageUriTask(selectedImage,mUpdateHandler).execute();
    }

    /**
     * Decodes an image in two passes, first only its bounds and then a sampled bitmap. It rotates
     * the bitmap upright and scales it to fit a box as wide as the screen, then posts the result
     * as message 911 to the handler it was given.
     */
    private abstract class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {

        private static final int ROTATE_90 = 90;
        private static final int ROTATE_270 = 270;

        private int mOutputWidth;
        private int mOutputHeight;

        /**
         * With mScaleType 1, checkSize treats the image as too large when either side is over the
         * box, and getScaleSize fits the image inside the box.
         */
        private int mScaleType = 1;
        private int CENTER_CROP = 0;

        private Handler mHandler = null;

        public LoadImageTask(Handler handler) {
            mHandler = handler;
        }

        protected abstract Bitmap decode(BitmapFactory.Options options);

        protected abstract int getImageOrientation() throws IOException;

        @Override
        protected Bitmap doInBackground(Void... params) {
            // The box starts square at screen width. loadResizedImage then replaces the height
            // using the aspect ratio of the image.
            mOutputHeight = mOutputWidth = getResources().getDisplayMetrics().widthPixels;
            return loadResizedImage();
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {
            super.onPostExecute(bmp);
            Message message = new Message();
            message.what = 911;
            message.obj = bmp;
            mHandler.sendMessage(message);
        }

        /**
         * Example: a 4000x3000 image on a 1080-pixel-wide screen with orientation 0 gives ratio
         * 0.75 and an 810-pixel-high box. The loop stops at scale 4 (1000x750 fits), and the
         * decrement makes it 3. The decoder rounds that down to 2 and yields 2000x1500, which
         * scaleBitmap reduces to 1080x810.
         */
        private Bitmap loadResizedImage() {
            final BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            decode(o);

            final float ratio = (float) o.outHeight / o.outWidth;
            final int originalWidth = o.outWidth;
            final int originalHeight = o.outHeight;
            try {
                final int orientation = getImageOrientation();
                switch (orientation) {
                    case ROTATE_90:
                    case ROTATE_270:
                        // For 90 and 270 degrees the bounds still describe the unrotated image, so
                        // the ratio is inverted. The same 4000x3000 image then gets a box 1440
                        // pixels high.
                        mOutputHeight = (int) (mOutputWidth / ratio);
                        break;
                    default:
                        mOutputHeight = (int) (mOutputWidth * ratio);
                        break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            int scale = 1;
            while (checkSize(originalWidth / scale > mOutputWidth,
                    originalHeight / scale > mOutputHeight)) {
                scale++;
            }
            // Falls back to the last sample size at which the image still exceeded the box on at
            // least one side. The decoded bitmap is therefore never smaller than the box before
            // the final exact scaling.
            scale--;
            if (scale < 1) {
                scale = 1;
            }

            final BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            // RGB_565 uses two bytes per pixel and drops alpha, which halves the memory compared
            // with ARGB_8888.
            o2.inPreferredConfig = Bitmap.Config.RGB_565;
            o2.inPurgeable = true;
            o2.inTempStorage = new byte[32 * 1024];

            final Bitmap bm = decode(o2);
            if (bm == null) {
                return null;
            }
            // The image is rotated before it is scaled, so the scaling works on the upright
            // dimensions.
            return scaleBitmap(rotateImage(bm));
        }

        /**
         * createScaledBitmap can return the same instance when the size does not change, so the
         * source is recycled only when a new bitmap was made.
         */
        private Bitmap scaleBitmap(final Bitmap src) {
            int[] scaledSize = getScaleSize(src.getWidth(), src.getHeight());
            Bitmap dst = Bitmap.createScaledBitmap(src, scaledSize[0], scaledSize[1], true);
            if (dst != src) {
                src.recycle();
            } else {
                dst = src;
            }
            System.gc();

            if (mScaleType == CENTER_CROP) {
                final int width = scaledSize[0] - mOutputWidth;
                final int height = scaledSize[1] - mOutputHeight;
                Bitmap cropped = Bitmap.createBitmap(dst,
                        width / 2,
                        height / 2,
                        scaledSize[0] - width,
                        scaledSize[1] - height);
                if (cropped != dst) {
                    dst.recycle();
                } else {
                    cropped = dst;
                }
                return cropped;
            } else {
                return dst;
            }
        }

        /**
         * With mScaleType 1, a source relatively taller than the box is fitted to the box height,
         * and otherwise to its width. Example: 2000x1500 against 1080x810 gives equal ratios of
         * about 1.85, so the width becomes 1080 and the height (1080 / 2000) * 1500 = 810.
         */
        private int[] getScaleSize(final int srcWidth, final int srcHeight) {
            float widthRatio = ((float) srcWidth / mOutputWidth);
            float heightRatio = ((float) srcHeight / mOutputHeight);
            float scaledWidth;
            float scaledHeight;
            boolean isLarge = (mScaleType == CENTER_CROP)
                    ? widthRatio > heightRatio : widthRatio < heightRatio;
            if (isLarge) {
                scaledHeight = mOutputHeight;
                scaledWidth = (scaledHeight / srcHeight) * srcWidth;
            } else {
                scaledWidth = mOutputWidth;
                scaledHeight = (scaledWidth / srcWidth) * srcHeight;
            }
            return new int[]{Math.round(scaledWidth), Math.round(scaledHeight)};
        }

        /**
         * Returns true while the sampled image is still too large: both sides over for
         * center-crop, either side over otherwise.
         */
        private boolean checkSize(final boolean widthOver, final boolean heightOver) {
            return (mScaleType == CENTER_CROP) ? (widthOver && heightOver) : (widthOver || heightOver);
        }

        /**
         * Reads the orientation again and returns the bitmap unchanged at 0 degrees. Otherwise it
         * draws a filtered, rotated copy and recycles the source. If reading the orientation
         * fails, the source is returned as it is.
         */
        private Bitmap rotateImage(final Bitmap src) {
            if (src == null) {
                return null;
            }
            Bitmap dst = src;
            try {
                final int orientation = getImageOrientation();
                Log.d("WS","orientation:" + String.valueOf(orientation));
                if (orientation == 0) {
                    return src;
                }
                final Matrix matrix = new Matrix();
                matrix.postRotate(orientation);

                dst = Bitmap.createBitmap(src, 0, 0,
                        src.getWidth(), src.getHeight(),
                        matrix,
                        true);
                src.recycle();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return dst;
        }
    }

    /**
     * Loads through a URI. decode opens a new stream on every call because each of the two decode
     * passes consumes its stream.
     */
    private class LoadImageUriTask extends LoadImageTask {

        private final Uri mUri;

        public LoadImageUriTask(final Uri uri, final Handler handler) {
            super(handler);
            mUri = uri;
        }

        @Override
        protected Bitmap decode(final BitmapFactory.Options options) {
            try {
                final InputStream inputStream;
                if (mUri.getScheme().startsWith("http") || mUri.getScheme().startsWith("https")) {
                    inputStream = new URL(mUri.toString()).openStream();
                } else {
                    inputStream = getContentResolver().openInputStream(mUri);
                }
                return BitmapFactory.decodeStream(inputStream, null, options);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Uses the MediaStore orientation column when the query returns exactly one row. Otherwise
         * it reads the EXIF tag from the URI's path and maps the 90, 180 and 270 degree tags to
         * degrees; every other tag value yields 0.
         */
        @Override
        protected int getImageOrientation() throws IOException {
            Log.d("WS","Get Image Orientation");
            final String[] projection = {MediaStore.Images.Media.ORIENTATION};
            final Cursor cursor = getContentResolver().query(mUri, projection, null, null, null);
            if (cursor == null || cursor.getCount() != 1) {
                Log.d("WS","not found in MediaStore:" + mUri.getPath());
                final ExifInterface exif = new ExifInterface(mUri.getPath());
                final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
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
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    /**
     * One row of the Direct Post dialog: a label and a drawable id, where 0 means no icon.
     * toString supplies the label that ArrayAdapter puts into text1.
     */
    public static class Item {
        public final String text;
        public final int icon;
        public Item(String text, Integer icon) {
            this.text = text;
            this.icon = icon;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
